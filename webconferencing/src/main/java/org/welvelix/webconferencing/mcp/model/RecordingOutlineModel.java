/*
 * The outline of a recording read from its transcription: chapters with their start, and the
 * speakers by name. EMPTY is the shared outline of a recording that bears none.
 */
package org.welvelix.webconferencing.mcp.model;

import java.util.List;

/**
 * Chapters and speakers of a recording.
 */
public record RecordingOutlineModel(List<RecordingChapterModel> chapters, List<String> speakers) { // NOSONAR

  /** The outline of a recording without chapters or speakers. */
  public static final RecordingOutlineModel EMPTY = new RecordingOutlineModel(List.of(), List.of());
}
