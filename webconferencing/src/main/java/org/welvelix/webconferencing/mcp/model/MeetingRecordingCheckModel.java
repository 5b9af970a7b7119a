package org.welvelix.webconferencing.mcp.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Existence-only answer for one conference of a batched check: a count, never a
 * document body. {@code reason} is absent when recordings exist.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record MeetingRecordingCheckModel(@JsonProperty("conference_url") String conferenceUrl, // NOSONAR
                                         @JsonProperty("recorded_from") String recordedFrom, // NOSONAR
                                         @JsonProperty("recorded_to") String recordedTo, // NOSONAR
                                         @JsonProperty("recording_count") int recordingCount, // NOSONAR
                                         String reason) { // NOSONAR
}
