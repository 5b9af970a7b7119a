/*
 * Answers an MCP tool call about the call recordings of a conference, in one of two modes chosen
 * by whether a meetings list is given. With no list, it parses the optional date window and lists
 * the current user's recordings of one conference from WebConferencingService. It then attaches a
 * stored outline to at most the first MAX_OUTLINED recordings through an optional
 * RecordingOutlineReader. With a list, it validates every entry and its dates first, then runs one
 * count query per entry and returns counts and reasons, never outlines. Both modes read the user
 * from the current ConversationState and map a provider-side ObjectNotFoundException to an
 * OTHER_PROVIDER or NO_RECORDING reason.
 */
package org.welvelix.webconferencing.mcp;

import io.meeds.mcp.server.plugin.McpToolPlugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.services.security.ConversationState;
import org.welvelix.webconferencing.WebConferencingService;
import org.welvelix.webconferencing.mcp.model.MeetingRecordingCheckModel;
import org.welvelix.webconferencing.mcp.model.MeetingRecordingModel;
import org.welvelix.webconferencing.mcp.model.MeetingRecordingsModel;
import org.welvelix.webconferencing.mcp.model.RecordingOutlineModel;
import org.welvelix.webconferencing.model.RecordingInfo;
import org.welvelix.webconferencing.util.RecordingDateUtils;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * MCP tool returning the call recordings attached to a conference (the
 * {@code conferenceUrl} returned by {@code get_event_conference} or
 * {@code get_agenda_events}), enriched with a stored recording outline when
 * available. A list of meetings can be passed instead, to check several
 * conferences for recordings in one call.
 */
@Service
@Profile("mcp-server")
public class MeetingRecordingMcpTool implements McpToolPlugin {

  /** {@code reason} value when no recording was found. */
  public static final String NO_RECORDING = "NO_RECORDING";

  /** {@code reason} value when the conference has a recording on another provider. */
  public static final String OTHER_PROVIDER = "OTHER_PROVIDER";

  /** Message template for an unparsable date argument. */
  public static final String INVALID_DATE = "Invalid '%s' value '%s'. Provide an RFC3339 date-time (e.g. 2026-10-23T09:00:00Z) "
      + "or a date yyyy-MM-dd (e.g. 2026-10-23), in UTC. Resolve a relative expression such as 'yesterday' or 'last week' into such a date yourself before calling the tool again.";

  /** At most this many recordings per conference get their stored outline loaded. */
  public static final int MAX_OUTLINED = 10;

  /** At most this many conferences per batched existence check. */
  public static final int MAX_MEETINGS = 20;

  private final WebConferencingService webConferencingService;

  /**
   * Resolved on each call with getIfAvailable, so the tool still answers, without outlines, when
   * no RecordingOutlineReader bean exists.
   */
  private final ObjectProvider<RecordingOutlineReader> outlineReader;

  @Autowired
  public MeetingRecordingMcpTool(WebConferencingService webConferencingService,
                                 ObjectProvider<RecordingOutlineReader> outlineReader) {
    this.webConferencingService = webConferencingService;
    this.outlineReader = outlineReader;
  }

  /**
   * A non-empty meetings list takes precedence, and conferenceUrl and the two dates are then
   * ignored. An IllegalAccessException from the service is not caught here and reaches the caller,
   * unlike in the batch mode.
   */
  public MeetingRecordingsModel getMeetingRecordings(String conferenceUrl,
                                                     String recordedFrom,
                                                     String recordedTo,
                                                     List<Object> meetings) throws IllegalAccessException {

    if (meetings != null && !meetings.isEmpty()) {
      return checkMeetings(meetings);
    }

    if (StringUtils.isBlank(conferenceUrl)) {
      throw new IllegalArgumentException("conference_url is mandatory, or meetings: pass the url get_event_conference "
          + "or get_agenda_events returns");
    }

    // The upper bound is parsed as the end of its range
    Date from = parseDateArgument("recorded_from", recordedFrom, false);
    Date to = parseDateArgument("recorded_to", recordedTo, true);

    try {
      // The identity is read after date parsing, so a malformed date is reported even to a caller
      // without identity.
      String username = currentUserNameOrNull();

      if (StringUtils.isBlank(username)) {
        throw new IllegalAccessException("webconferencing.recordings.noIdentity");
      }

      List<RecordingInfo> found = webConferencingService.getCallRecordingsByConference(conferenceUrl,
                                                                                       username,
                                                                                       from,
                                                                                       to);
      // No reader lookup happens when nothing was found. getIfAvailable gives null when no bean is
      // available, and a null reader makes identityId 0, which turns every outline off.
      RecordingOutlineReader reader = found.isEmpty() ? null : outlineReader.getIfAvailable();
      long identityId = reader == null ? 0L : reader.getIdentityId(username);
      List<MeetingRecordingModel> recordings = new ArrayList<>(found.size());
      for (RecordingInfo recording : found) {
        // Cap the outline reads per conference
        boolean outlined = identityId > 0 && recordings.size() < MAX_OUTLINED;
        // The recordings list grows by one per pass, so the size test reads outlines for the first
        // MAX_OUTLINED recordings only. With 13 found, the first 10 get readOutline and the last 3
        // get RecordingOutlineModel.EMPTY. An identity id of 0 or below also yields EMPTY for all
        // of them.
        RecordingOutlineModel outline = outlined ? reader.readOutline(recording.getDocumentId(), identityId)
                                                 : RecordingOutlineModel.EMPTY;
        recordings.add(toModel(recording, outline));
      }
      // reason is set only for an empty list; when recordings exist it stays null and is left out
      // of the JSON.
      return new MeetingRecordingsModel(recordings, recordings.isEmpty() ? NO_RECORDING : null);
    } catch (ObjectNotFoundException e) { // NOSONAR
      // Empty list plus a reason telling whether the recording belongs to
      // another provider
      String reason = "webconferencing.recordings.otherProvider".equals(e.getMessage()) ? OTHER_PROVIDER
                                                                                         : NO_RECORDING;
      // List.of() is non-null, so the answer still carries an empty recordings array next to the
      // reason.
      return new MeetingRecordingsModel(List.of(), reason);
    }
  }

  /** Batched existence check: at most {@link #MAX_MEETINGS} window queries, no outlines. */
  private MeetingRecordingsModel checkMeetings(List<Object> meetings) throws IllegalAccessException {
    // The size limit is checked before the identity, so an oversized list is rejected even without
    // a user.
    if (meetings.size() > MAX_MEETINGS) {
      throw new IllegalArgumentException("meetings: at most " + MAX_MEETINGS + " in one call; check the latest first");
    }
    String username = currentUserNameOrNull();
    if (StringUtils.isBlank(username)) {
      throw new IllegalAccessException("webconferencing.recordings.noIdentity");
    }

    // Validate everything BEFORE any provider round trip: one malformed entry
    // rejects the call without wasted queries against other conferences.
    List<MeetingRequest> requests = new ArrayList<>(meetings.size());
    for (int i = 0; i < meetings.size(); i++) {
      // Each entry must be a Map whose conference_url is a non-blank String; the error names the
      // entry index, for example meetings[3].
      if (!(meetings.get(i) instanceof Map<?, ?> meeting)
          || !(meeting.get("conference_url") instanceof String url)
          || StringUtils.isBlank(url)) {
        throw new IllegalArgumentException("meetings[" + i + "]: an object with conference_url, recorded_from and recorded_to");
      }
      // A recorded_from or recorded_to value that is not a String is treated as absent rather than
      // rejected.
      String from = meeting.get("recorded_from") instanceof String fromText ? fromText : null;
      String to = meeting.get("recorded_to") instanceof String toText ? toText : null;
      // Dates are parsed here, so a bad date in the last entry still fails the whole call. The raw
      // strings are kept next to the parsed dates to be echoed in the answer.
      requests.add(new MeetingRequest(url,
                                      from,
                                      to,
                                      parseDateArgument("meetings[" + i + "].recorded_from", from, false),
                                      parseDateArgument("meetings[" + i + "].recorded_to", to, true)));
    }

    List<MeetingRecordingCheckModel> checks = new ArrayList<>(requests.size());
    for (MeetingRequest request : requests) {
      String url = request.url();
      String from = request.from();
      String to = request.to();
      // count stays 0 whenever the query throws, so a failed entry reports zero together with a
      // reason.
      int count = 0;
      String reason;
      try {
        count = webConferencingService.getCallRecordingsByConference(url,
                                                                     username,
                                                                     request.fromDate(),
                                                                     request.toDate()).size();
        reason = count == 0 ? NO_RECORDING : null;
      } catch (ObjectNotFoundException e) { // NOSONAR — per-entry outcome, the batch goes on
        reason = "webconferencing.recordings.otherProvider".equals(e.getMessage()) ? OTHER_PROVIDER : NO_RECORDING;
      } catch (IllegalAccessException e) { // NOSONAR
        // Other access errors count as no recording, the no-identity case is
        // re-thrown
        if ("webconferencing.recordings.noIdentity".equals(e.getMessage())) {
          // A missing identity concerns the whole batch rather than one entry, so it aborts the
          // call instead of becoming a reason.
          throw e;
        }
        reason = NO_RECORDING;
      }
      // Answers keep the request order and echo the caller's raw date strings, not the parsed
      // Dates.
      checks.add(new MeetingRecordingCheckModel(url, from, to, count, reason));
    }
    // recordings and reason stay null, so only the meetings list is serialized.
    return new MeetingRecordingsModel(null, null, checks);
  }

  private static String currentUserNameOrNull() {
    ConversationState state = ConversationState.getCurrent();
    // Null when there is no current conversation state or it carries no identity; both callers
    // turn null into the noIdentity IllegalAccessException.
    return state == null || state.getIdentity() == null ? null : state.getIdentity().getUserId();
  }

  /** A batch entry, with its dates parsed and validated up front. */
  private record MeetingRequest(String url, String from, String to, Date fromDate, Date toDate) {} // NOSONAR

  /** Parses a tool argument, turning a malformed value into an actionable error. */
  private static Date parseDateArgument(String name, String value, boolean endOfRange) {
    try {
      return RecordingDateUtils.parseDate(value, endOfRange);
    } catch (IllegalArgumentException e) { // NOSONAR — re-thrown as an actionable tool error
      // The message names the argument, such as meetings[2].recorded_to, and echoes the rejected
      // value; the original exception is kept as the cause.
      throw new IllegalArgumentException(INVALID_DATE.formatted(name, value), e);
    }
  }

  /**
   * Dates go through RecordingDateUtils.formatDate. Chapters and speakers come from the outline,
   * which is RecordingOutlineModel.EMPTY beyond the outline cap or when no reader is available.
   */
  private static MeetingRecordingModel toModel(RecordingInfo recording, RecordingOutlineModel outline) {
    return new MeetingRecordingModel(recording.getDocumentId(),
                                     recording.getTitle(),
                                     RecordingDateUtils.formatDate(recording.getRecordedDate()),
                                     RecordingDateUtils.formatDate(recording.getStartedDate()),
                                     recording.getSizeBytes(),
                                     recording.getMimeType(),
                                     recording.getDurationSeconds(),
                                     recording.getPreviewUrl(),
                                     outline.chapters(),
                                     outline.speakers());
  }

}
