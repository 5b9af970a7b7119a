/*
 * Turns the recording and recorded-call storage models into their REST records. Every field is
 * copied as is, except the dates, which go through RecordingDateUtils.formatDate. The two static
 * toEntity overloads are picked by argument type and keep no state between calls.
 */
package org.welvelix.webconferencing.rest.util;

import org.welvelix.webconferencing.model.RecordingCall;
import org.welvelix.webconferencing.model.RecordingInfo;
import org.welvelix.webconferencing.rest.model.RecordingCallEntity;
import org.welvelix.webconferencing.rest.model.RecordingEntity;
import org.welvelix.webconferencing.util.RecordingDateUtils;

/**
 * Maps recording storage models to their REST view, with their dates as ISO 8601 strings.
 */
public final class RecordingEntityBuilder {

  /**
   * Private, so the class only ever serves its static mappers.
   */
  private RecordingEntityBuilder() {
  }

  /**
   * Builds the REST view of a recording.
   *
   * @param recording the recording metadata
   * @return the REST view
   */
  public static RecordingEntity toEntity(RecordingInfo recording) {
    // The arguments follow the RecordingEntity component order: the recorded date before the
    // started date, and the preview URL last. A null recording throws NullPointerException on the
    // first getter.
    return new RecordingEntity(recording.getDocumentId(),
                               recording.getTitle(),
                               RecordingDateUtils.formatDate(recording.getRecordedDate()),
                               RecordingDateUtils.formatDate(recording.getStartedDate()),
                               recording.getSizeBytes(),
                               recording.getMimeType(),
                               recording.getDurationSeconds(),
                               recording.getPreviewUrl());
  }

  /**
   * Builds the REST view of a recorded call found on a recording file.
   *
   * @param call the recorded call found on the file
   * @param graceHours grace period passed along with the call
   * @return the REST view
   */
  public static RecordingCallEntity toEntity(RecordingCall call, int graceHours) {
    // graceHours is not read from the call; the caller's value is passed through unchanged into
    // the last component.
    return new RecordingCallEntity(call.callId(),
                                   call.providerType(),
                                   call.ownerType(),
                                   RecordingDateUtils.formatDate(call.startedDate()),
                                   RecordingDateUtils.formatDate(call.recordedDate()),
                                   graceHours);
  }

}
