package org.welvelix.webconferencing.rest.model;

/**
 * REST view of a {@link org.welvelix.webconferencing.model.RecordingInfo}. The dates are ISO 8601
 * strings; {@code recordedDate} is the value the recordings are ordered by, newest first.
 */
public record RecordingEntity(String documentId, String title, String recordedDate, String startedDate,
                              long sizeBytes, String mimeType, Long durationSeconds, String previewUrl) {

}
