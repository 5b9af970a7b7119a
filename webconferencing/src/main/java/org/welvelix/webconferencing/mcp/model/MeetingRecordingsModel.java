/*
 * Carries either one conference's recordings with an optional reason, or a batch of per-conference
 * checks. With NON_NULL inclusion, null fields are omitted but empty lists are still written.
 */
package org.welvelix.webconferencing.mcp.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * JSON answer of the meeting recordings MCP tool: the matching call recordings
 * of a conference, or a {@code reason} when none ({@code NO_RECORDING} or
 * {@code OTHER_PROVIDER}). Batched checks instead fill {@code meetings}, one
 * answer per conference. Unused fields stay absent from the serialized content.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record MeetingRecordingsModel(List<MeetingRecordingModel> recordings, String reason, // NOSONAR
                                     List<MeetingRecordingCheckModel> meetings) { // NOSONAR

  /** Single-call convenience: recordings or a reason, no batch answer. */
  public MeetingRecordingsModel(List<MeetingRecordingModel> recordings, String reason) { // NOSONAR
    // Leaves meetings null, so a single-conference answer never serializes a meetings key.
    this(recordings, reason, null);
  }
}
