/*
 * One call recording of a conference as the meeting recordings MCP tool answers it: the stored
 * file's facts with its dates as ISO text, and the outline (chapters, speakers) when one was read.
 * Null fields are left out of the JSON, and so are empty chapters and speakers.
 */
package org.welvelix.webconferencing.mcp.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * A call recording listed by the meeting recordings MCP tool, with its outline
 * when one is stored for it.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record MeetingRecordingModel(String documentId, // NOSONAR
                                    String title, // NOSONAR
                                    String recordedDate, // NOSONAR
                                    String startedDate, // NOSONAR
                                    long sizeBytes, // NOSONAR
                                    String mimeType, // NOSONAR
                                    Long durationSeconds, // NOSONAR
                                    String previewUrl, // NOSONAR
                                    @JsonInclude(JsonInclude.Include.NON_EMPTY) List<RecordingChapterModel> chapters, // NOSONAR
                                    @JsonInclude(JsonInclude.Include.NON_EMPTY) List<String> speakers) { // NOSONAR
}
