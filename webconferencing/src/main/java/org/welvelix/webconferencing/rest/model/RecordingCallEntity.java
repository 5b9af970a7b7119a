package org.welvelix.webconferencing.rest.model;

/**
 * REST view of the recorded call a file belongs to. The dates are ISO 8601 strings; {@code graceHours} is
 * the grace period passed along with the call.
 */
public record RecordingCallEntity(String callId, String providerType, String ownerType,
                                  String startedDate, String recordedDate, int graceHours) {
}
