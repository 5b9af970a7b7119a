/*
 * A chapter of a recording: its start in whole seconds, that moment as clock text, and its title.
 */
package org.welvelix.webconferencing.mcp.model;

/**
 * A titled chapter of a recording, starting {@code start} seconds in, shown as
 * {@code time}.
 */
public record RecordingChapterModel(long start, String time, String title) { // NOSONAR
}
