/*
 * Tests a tool that lists the current user's call recordings for one conference link or for
 * several at once, using a mocked WebConferencingService and an optional RecordingOutlineReader
 * reached through a mocked ObjectProvider. Each behaviour test stubs the service for the user
 * "john", who is set as the current identity in setUp. It then calls getMeetingRecordings and
 * checks the returned model, its reason codes, the exceptions thrown and which collaborators were
 * or were not called. The remaining tests load the JSON tool definitions from the classpath and
 * compare them by reflection with the public methods and parameters of MeetingRecordingMcpTool, so
 * a renamed method or argument, or an edited schema, fails here.
 */
package org.welvelix.webconferencing.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.welvelix.webconferencing.WebConferencingService;
import org.welvelix.webconferencing.mcp.model.MeetingRecordingModel;
import org.welvelix.webconferencing.mcp.model.MeetingRecordingsModel;
import org.welvelix.webconferencing.mcp.model.RecordingChapterModel;
import org.welvelix.webconferencing.mcp.model.RecordingOutlineModel;
import org.welvelix.webconferencing.model.RecordingInfo;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.beans.factory.ObjectProvider;

import tools.jackson.databind.ObjectMapper;

@ExtendWith(MockitoExtension.class)
class MeetingRecordingMcpToolTest {

  /**
   * Conference link used by most tests. Stubs match it with the exact string, query part included,
   * so they only answer if the tool forwards the link unchanged to the service.
   */
  private static final String URL = "https://host/jitsi/meet/g_42-abc?inviteId=x";

  /**
   * Classpath resource read by definitions(). The definition tests cannot pass unless this file is
   * on the test classpath.
   */
  private static final String DEFINITIONS = "ai-tool-definitions.json";

  @Mock
  private WebConferencingService                        webConferencingService;

  /**
   * Mocked apart from the reader so each test chooses whether a reader is available. Left
   * unstubbed, getIfAvailable returns Mockito's default null, which is the case of no outline
   * reader at all.
   */
  @Mock
  private ObjectProvider<RecordingOutlineReader>        outlineReaderProvider;

  @Mock
  private RecordingOutlineReader                        outlineReader;

  /**
   * Rebuilt in setUp for every test, so no stubbing or state carries over from one test to the
   * next.
   */
  private MeetingRecordingMcpTool                       tool;

  @BeforeEach
  void setUp() {
    tool = new MeetingRecordingMcpTool(webConferencingService, outlineReaderProvider);
    // "john" is the user name every stub expects as its second argument. Tests of an
    // unauthenticated caller overwrite this with null before calling the tool.
    ConversationState.setCurrent(new ConversationState(new Identity("john")));
  }

  @AfterEach
  void tearDown() {
    // Clears the identity set in setUp so it does not remain current for code run after this test.
    ConversationState.setCurrent(null);
  }

  @Test
  void listsTheRecordingsAsTheAuthenticatedUser() throws Exception {
    // Seven-argument form carrying a duration of 3482 seconds, which the assertions below expect
    // back unchanged as durationSeconds.
    RecordingInfo recording = new RecordingInfo("doc1",
                                                "ACME demo – 2026-10-23 10:05",
                                                Date.from(Instant.parse("2026-10-23T10:05:00Z")),
                                                null,
                                                42L,
                                                "video/mp4",
                                                3482L);
    recording.setPreviewUrl("https://host/portal/dw/documents?documentPreviewId=doc1");
    // The exact dates in this stub also check the conversion: the start is a full date-time passed
    // through as is, while the bare end date must widen to the last millisecond of that day in
    // UTC, 23:59:59.999.
    when(webConferencingService.getCallRecordingsByConference(URL,
                                                              "john",
                                                              Date.from(Instant.parse("2026-10-23T09:00:00Z")),
                                                              Date.from(Instant.parse("2026-10-23T23:59:59.999Z"))))
                                                                                    .thenReturn(List.of(recording));

    // A null fourth argument selects the single-meeting form, whose answer fills recordings()
    // rather than meetings().
    MeetingRecordingsModel answer = tool.getMeetingRecordings(URL, "2026-10-23T09:00:00Z", "2026-10-23", null);

    // A null reason means recordings were found; reasons are only set when the list is empty or
    // the link could not be used.
    assertNull(answer.reason());
    assertEquals(1, answer.recordings().size());
    assertEquals("doc1", answer.recordings().get(0).documentId());
    // The recording date comes back as an ISO instant in UTC, not as the Date object held by
    // RecordingInfo.
    assertEquals("2026-10-23T10:05:00Z", answer.recordings().get(0).recordedDate());
    assertEquals(3482L, answer.recordings().get(0).durationSeconds());
    assertEquals("https://host/portal/dw/documents?documentPreviewId=doc1", answer.recordings().get(0).previewUrl());
  }

  @Test
  void anEmptyListSaysNoRecording() throws Exception {
    // isNull matchers prove that absent date arguments reach the service as null rather than as a
    // default range.
    when(webConferencingService.getCallRecordingsByConference(eq(URL),
                                                              eq("john"),
                                                              isNull(),
                                                              isNull())).thenReturn(List.of());

    MeetingRecordingsModel answer = tool.getMeetingRecordings(URL, null, null, null);

    assertTrue(answer.recordings().isEmpty());
    assertEquals("NO_RECORDING", answer.reason());
    // With nothing to outline, the provider is never asked for a reader, so an empty result costs
    // no outline lookup.
    verify(outlineReaderProvider, never()).getIfAvailable();
  }

  @Test
  void eachRecordingComesWithItsChaptersAndSpeakers() throws Exception {
    when(webConferencingService.getCallRecordingsByConference(eq(URL),
                                                              eq("john"),
                                                              isNull(),
                                                              isNull())).thenReturn(List.of(recording("doc1")));

    // The reader first turns the user name into identity id 7, and every outline is then read with
    // that id.
    when(outlineReaderProvider.getIfAvailable()).thenReturn(outlineReader);
    when(outlineReader.getIdentityId("john")).thenReturn(7L);
    RecordingOutlineModel outline = new RecordingOutlineModel(List.of(new RecordingChapterModel(0L, "00:00", "Welcome"),
                                                                      new RecordingChapterModel(1380L, "23:00", "Pricing")),
                                                              List.of("John Smith", "Speaker 2"));
    when(outlineReader.readOutline("doc1", 7L)).thenReturn(outline);

    MeetingRecordingModel recording = tool.getMeetingRecordings(URL, null, null, null).recordings().get(0);

    assertEquals(outline.chapters(), recording.chapters());
    assertEquals(List.of("John Smith", "Speaker 2"), recording.speakers());

    // The JSON check pins the serialized field names start, time and title in that order. Renaming
    // or reordering the chapter record's components would break this substring match.
    String json = new ObjectMapper().writeValueAsString(recording);
    assertTrue(json.contains("\"chapters\":[{\"start\":0,\"time\":\"00:00\",\"title\":\"Welcome\"}"), json);
    assertTrue(json.contains("\"speakers\":[\"John Smith\",\"Speaker 2\"]"), json);
  }

  @Test
  void aRecordingWithoutOutlineIsListedAsBefore() throws Exception {
    when(webConferencingService.getCallRecordingsByConference(eq(URL),
                                                              eq("john"),
                                                              isNull(),
                                                              isNull())).thenReturn(List.of(recording("doc1")));

    // First call with the provider unstubbed, so no reader exists. The second call below has a
    // reader that returns the EMPTY outline. Both must serialize with no chapters or speakers keys
    // at all, not with empty arrays.
    MeetingRecordingModel withoutDocuments = tool.getMeetingRecordings(URL, null, null, null).recordings().get(0);

    when(outlineReaderProvider.getIfAvailable()).thenReturn(outlineReader);
    when(outlineReader.getIdentityId("john")).thenReturn(7L);
    when(outlineReader.readOutline("doc1", 7L)).thenReturn(RecordingOutlineModel.EMPTY);

    MeetingRecordingModel withoutOutline = tool.getMeetingRecordings(URL, null, null, null).recordings().get(0);

    for (MeetingRecordingModel recording : List.of(withoutDocuments, withoutOutline)) {
      String json = new ObjectMapper().writeValueAsString(recording);
      assertFalse(json.contains("chapters"), json);
      assertFalse(json.contains("speakers"), json);
      assertTrue(json.contains("\"documentId\":\"doc1\""), json);
    }
  }

  @Test
  void onlyTheNewestRecordingsAreOutlined() throws Exception {
    List<RecordingInfo> found = new ArrayList<>();
    // Twelve recordings, two more than the number that get an outline, so the limit is visible in
    // the assertions below.
    for (int i = 0; i < 12; i++) {
      found.add(recording("doc" + i));
    }
    when(webConferencingService.getCallRecordingsByConference(eq(URL),
                                                              eq("john"),
                                                              isNull(),
                                                              isNull())).thenReturn(found);

    when(outlineReaderProvider.getIfAvailable()).thenReturn(outlineReader);
    when(outlineReader.getIdentityId("john")).thenReturn(7L);
    RecordingOutlineModel outline = new RecordingOutlineModel(List.of(new RecordingChapterModel(0L, "00:00", "Welcome")),
                                                              List.of());
    when(outlineReader.readOutline(anyString(), eq(7L))).thenReturn(outline);

    List<MeetingRecordingModel> recordings = tool.getMeetingRecordings(URL, null, null, null).recordings();

    assertEquals(12, recordings.size());
    // Exactly ten outline reads for twelve recordings: the first ten in the service's order are
    // outlined. Index 9 carries chapters, while index 10 and later are still listed with an empty
    // chapter list, not null.
    verify(outlineReader, times(10)).readOutline(anyString(), anyLong());
    assertEquals(outline.chapters(), recordings.get(9).chapters());
    verify(outlineReader, never()).readOutline("doc10", 7L);
    assertTrue(recordings.get(10).chapters().isEmpty());
  }

  @Test
  void aUserWithoutIdentityReadsNoOutline() throws Exception {
    when(webConferencingService.getCallRecordingsByConference(eq(URL),
                                                              eq("john"),
                                                              isNull(),
                                                              isNull())).thenReturn(List.of(recording("doc1")));

    when(outlineReaderProvider.getIfAvailable()).thenReturn(outlineReader);
    // An identity id of 0 is treated as having no identity. The recording is still listed, but no
    // outline is read for it.
    when(outlineReader.getIdentityId("john")).thenReturn(0L);

    assertEquals(1, tool.getMeetingRecordings(URL, null, null, null).recordings().size());
    verify(outlineReader, never()).readOutline(anyString(), anyLong());
  }

  @Test
  void anUnknownLinkOrCallSaysWhy() throws Exception {
    // The message key of ObjectNotFoundException decides the reason code: the other-provider key
    // becomes OTHER_PROVIDER, and the call-not-found key becomes NO_RECORDING, the same code as an
    // empty list.
    when(webConferencingService.getCallRecordingsByConference(eq("https://teams/x"), anyString(), any(), any()))
                                                                                                                .thenThrow(new ObjectNotFoundException("webconferencing.recordings.otherProvider"));
    when(webConferencingService.getCallRecordingsByConference(eq(URL), anyString(), any(), any()))
                                                                                                  .thenThrow(new ObjectNotFoundException("webconferencing.recordings.callNotFound"));

    assertEquals("OTHER_PROVIDER", tool.getMeetingRecordings("https://teams/x", null, null, null).reason());
    assertEquals("NO_RECORDING", tool.getMeetingRecordings(URL, null, null, null).reason());
  }

  @Test
  void aRefusalIsNotAnEmptyList() throws Exception {
    // In the single-meeting form a refusal propagates as IllegalAccessException instead of
    // becoming an empty list, so a caller can tell "not allowed" from "nothing recorded".
    when(webConferencingService.getCallRecordingsByConference(eq(URL), eq("john"), any(), any()))
                                                                                                 .thenThrow(new IllegalAccessException("webconferencing.recordings.notSpaceMember"));

    assertThrows(IllegalAccessException.class, () -> tool.getMeetingRecordings(URL, null, null, null));
  }

  @Test
  void invalidArgumentsAreRefused() throws Exception {
    // A blank link and an unreadable date are both rejected before any service call, as the verify
    // below checks.
    assertThrows(IllegalArgumentException.class, () -> tool.getMeetingRecordings(" ", null, null, null));
    assertThrows(IllegalArgumentException.class, () -> tool.getMeetingRecordings(URL, "yesterday", null, null));
    verify(webConferencingService, never()).getCallRecordingsByConference(anyString(), anyString(), any(), any());
  }

  @Test
  void anUnreadableDateTellsTheModelHowToCallAgain() {
    // The message names the argument by its snake_case schema name and tells the model to resolve
    // relative dates itself before retrying. The whole text is compared, so any wording change
    // must be made here too.
    String fromMessage = assertThrows(IllegalArgumentException.class,
                                      () -> tool.getMeetingRecordings(URL, "yesterday", null, null)).getMessage();
    assertEquals("Invalid 'recorded_from' value 'yesterday'. "
        + "Provide an RFC3339 date-time (e.g. 2026-10-23T09:00:00Z) "
        + "or a date yyyy-MM-dd (e.g. 2026-10-23), in UTC. "
        + "Resolve a relative expression such as 'yesterday' or 'last week' into such a date yourself "
        + "before calling the tool again.", fromMessage);

    String toMessage = assertThrows(IllegalArgumentException.class,
                                    () -> tool.getMeetingRecordings(URL, "2026-10-22", "last week", null)).getMessage();
    // The end date is checked separately; its message names recorded_to and quotes the rejected
    // value.
    assertTrue(toMessage.startsWith("Invalid 'recorded_to' value 'last week'."), toMessage);
  }

  @Test
  void theAcceptedDateFormatsAreRead() throws Exception {
    // Matchers accept anything, so both calls below succeed with an empty list and only the
    // converted arguments are verified.
    when(webConferencingService.getCallRecordingsByConference(any(), any(), any(), any())).thenReturn(List.of());

    // A +02:00 offset moves 09:00 local to 07:00 UTC. A date-time with no offset is read as UTC,
    // so 10:00 stays 10:00.
    tool.getMeetingRecordings(URL, "2026-10-22T09:00:00+02:00", "2026-10-22T10:00:00", null);
    verify(webConferencingService).getCallRecordingsByConference(URL,
                                                                 "john",
                                                                 Date.from(Instant.parse("2026-10-22T07:00:00Z")),
                                                                 Date.from(Instant.parse("2026-10-22T10:00:00Z")));

    // The same bare date for both ends yields a whole-day range: 00:00:00 at the start and
    // 23:59:59.999 at the end, both in UTC.
    tool.getMeetingRecordings(URL, "2026-10-22", "2026-10-22", null);
    verify(webConferencingService).getCallRecordingsByConference(URL,
                                                                 "john",
                                                                 Date.from(Instant.parse("2026-10-22T00:00:00Z")),
                                                                 Date.from(Instant.parse("2026-10-22T23:59:59.999Z")));
  }

  @Test
  void theDateArgumentsDescribeTheirFormat() {
    // definitions() returns one map per tool; the one named get_meeting_recordings is picked, and
    // orElseThrow fails the test if it is missing.
    Map<String, Object> definition = definitions().stream()
                                                  .filter(tool -> "get_meeting_recordings".equals(tool.get("name")))
                                                  .findFirst()
                                                  .orElseThrow();
    @SuppressWarnings("unchecked")
    Map<String, Map<String, Object>> properties =
        (Map<String, Map<String, Object>>) ((Map<String, Object>) definition.get("input_schema")).get("properties");
    // Both date arguments must describe both accepted formats and tell the model to resolve
    // relative expressions, matching the error text tested above.
    for (String argument : List.of("recorded_from", "recorded_to")) {
      String description = (String) properties.get(argument).get("description");
      assertTrue(description.contains("RFC3339 date-time (2026-10-23T"), description);
      assertTrue(description.contains("yyyy-MM-dd (2026-10-23"), description);
      assertTrue(description.contains("resolve a relative expression such as 'yesterday'"), description);
    }
  }

  @Test
  void everyToolHasADefinitionAndEveryDefinitionATool() {
    // Public methods written in the class are collected, skipping synthetic ones, and each name is
    // turned to snake_case. The set must equal the set of tool names in the definitions file, so
    // adding a public method without a definition fails here. TreeSet keeps both sides sorted,
    // which makes a mismatch easy to read.
    Set<String> declared = Stream.of(MeetingRecordingMcpTool.class.getDeclaredMethods())
                                 .filter(method -> Modifier.isPublic(method.getModifiers()))
                                 .filter(method -> !method.isSynthetic())
                                 .map(Method::getName)
                                 .map(MeetingRecordingMcpToolTest::toSnakeCase)
                                 .collect(Collectors.toCollection(TreeSet::new));

    Set<String> defined = definitions().stream()
                                       .map(definition -> (String) definition.get("name"))
                                       .collect(Collectors.toCollection(TreeSet::new));

    assertEquals(declared, defined);
  }

  @Test
  void theToolIsDeclaredAsARead() {
    Map<String, Object> definition = definitions().stream()
                                                  .filter(tool -> "get_meeting_recordings".equals(tool.get("name")))
                                                  .findFirst()
                                                  .orElseThrow();

    @SuppressWarnings("unchecked")
    Map<String, Object> annotations = (Map<String, Object>) definition.get("annotations");
    // The tool must be marked read-only and non-destructive, and require_approval may only be
    // absent or false.
    assertEquals(Boolean.TRUE, annotations.get("readOnlyHint"));
    assertEquals(Boolean.FALSE, annotations.get("destructiveHint"));

    assertTrue(definition.get("require_approval") == null || Boolean.FALSE.equals(definition.get("require_approval")));

    @SuppressWarnings("unchecked")
    Map<String, Object> schema = (Map<String, Object>) definition.get("input_schema");
    @SuppressWarnings("unchecked")
    Map<String, Object> properties = (Map<String, Object>) schema.get("properties");
    // Exactly these four arguments exist and no required list is present, so every argument is
    // optional. One link with dates and a meetings list are alternative ways to call the same
    // tool.
    assertEquals(Set.of("conference_url", "recorded_from", "recorded_to", "meetings"), properties.keySet());
    assertNull(schema.get("required"));
  }

  @Test
  void parameterNamesAreKept() throws Exception {
    // Parameter.getName gives the declared names only when they are kept in the class file, and
    // otherwise returns arg0, arg1 and so on. This test fails in that case, since the names shown
    // must line up with the schema arguments.
    Method method =
                  MeetingRecordingMcpTool.class.getMethod("getMeetingRecordings",
                                                          String.class,
                                                          String.class,
                                                          String.class,
                                                          List.class);

    assertEquals(List.of("conferenceUrl", "recordedFrom", "recordedTo", "meetings"),
                 Stream.of(method.getParameters()).map(Parameter::getName).toList());
  }

  @Test
  void severalMeetingsAreCheckedAtOnceWithTheUsersRights() throws Exception {
    // A second meeting with no recordings, and a private meeting of another user that john may not
    // read.
    String other = "https://host/jitsi/meet/g_43-def";
    String someoneElses = "https://host/jitsi/meet/u_mary-private";
    // Only the first meeting gets explicit dates, stubbed exactly, so the per-entry dates must
    // reach the service converted just as in the single form.
    when(webConferencingService.getCallRecordingsByConference(URL,
                                                              "john",
                                                              Date.from(Instant.parse("2026-11-16T09:00:00Z")),
                                                              Date.from(Instant.parse("2026-11-16T10:00:00Z"))))
                                                                                .thenReturn(List.of(recording("d1"),
                                                                                                    recording("d2")));
    when(webConferencingService.getCallRecordingsByConference(eq(other), eq("john"), any(), any())).thenReturn(List.of());
    when(webConferencingService.getCallRecordingsByConference(eq("https://teams/x"), eq("john"), any(), any())).thenThrow(new ObjectNotFoundException("webconferencing.recordings.otherProvider"));
    // In the several-meetings form this refusal does not abort the call: the assertions expect it
    // reported as NO_RECORDING for that entry, unlike the single form tested in
    // aRefusalIsNotAnEmptyList.
    when(webConferencingService.getCallRecordingsByConference(eq(someoneElses), eq("john"), any(), any())).thenThrow(new IllegalAccessException("webconferencing.recordings.notSpaceMember"));

    MeetingRecordingsModel checked = tool.getMeetingRecordings(null,
                                                               null,
                                                               null,
                                                               List.of(Map.of("conference_url",
                                                                              URL,
                                                                              "recorded_from",
                                                                              "2026-11-16T09:00:00Z",
                                                                              "recorded_to",
                                                                              "2026-11-16T10:00:00Z"),
                                                                       Map.of("conference_url", other),
                                                                       Map.of("conference_url", "https://teams/x"),
                                                                       Map.of("conference_url", someoneElses)));

    // The several-meetings form leaves recordings null and reports per meeting. Counts are 2, 0, 0
    // and 0, and reasons are null, NO_RECORDING, OTHER_PROVIDER and NO_RECORDING, in the order the
    // entries were given.
    assertNull(checked.recordings());
    assertEquals(List.of(2, 0, 0, 0), checked.meetings().stream().map(meeting -> meeting.recordingCount()).toList());
    assertEquals(Arrays.asList(null, "NO_RECORDING", "OTHER_PROVIDER", "NO_RECORDING"),
                 checked.meetings().stream().map(meeting -> meeting.reason()).toList());
    // The start date is echoed back per meeting in the same text it was given.
    assertEquals("2026-11-16T09:00:00Z", checked.meetings().get(0).recordedFrom());
    // No outlines are read when several meetings are checked.
    verify(outlineReaderProvider, never()).getIfAvailable();
  }

  @Test
  void severalMeetingsWithNoAuthenticatedUserAreRefused() throws Exception {
    // With no current identity the tool refuses before any service call, in both the
    // several-meetings form and the single form below.
    ConversationState.setCurrent(null);
    assertThrows(IllegalAccessException.class,
                 () -> tool.getMeetingRecordings(null, null, null, List.of(Map.of("conference_url", URL))));
    verify(webConferencingService, never()).getCallRecordingsByConference(any(), any(), any(), any());
  }

  @Test
  void aMeetingWithNoAuthenticatedUserIsRefused() throws Exception {
    ConversationState.setCurrent(null);
    assertThrows(IllegalAccessException.class, () -> tool.getMeetingRecordings(URL, null, null, null));
    verify(webConferencingService, never()).getCallRecordingsByConference(any(), any(), any(), any());
  }

  @Test
  void severalMeetingsForAUserWithNoIdentityAreRefused() throws Exception {
    // A refusal whose key is noIdentity is not turned into a per-meeting reason like
    // notSpaceMember above: it fails the whole call. The message key is therefore what decides how
    // a refusal is handled.
    when(webConferencingService.getCallRecordingsByConference(eq(URL), eq("john"), any(), any())).thenThrow(new IllegalAccessException("webconferencing.recordings.noIdentity"));
    assertThrows(IllegalAccessException.class,
                 () -> tool.getMeetingRecordings(null, null, null, List.of(Map.of("conference_url", URL))));
  }

  @Test
  void invalidMeetingsAreRefusedBeforeAnyLookup() throws Exception {
    // The loop runs from 0 through 20 inclusive, giving 21 entries, a count the tool must refuse.
    List<Object> tooMany = new ArrayList<>();
    for (int i = 0; i <= 20; i++) {
      tooMany.add(Map.of("conference_url", URL));
    }
    assertThrows(IllegalArgumentException.class, () -> tool.getMeetingRecordings(null, null, null, tooMany));

    // An entry without conference_url is refused with a message that starts with its index, here
    // meetings[0].
    String noLink = assertThrows(IllegalArgumentException.class,
                                 () -> tool.getMeetingRecordings(null,
                                                                 null,
                                                                 null,
                                                                 List.of(Map.of("recorded_from", "2026-11-16"))))
                                                                                .getMessage();
    assertTrue(noLink.startsWith("meetings[0]"), noLink);

    // The first entry is valid and the second has an unreadable date. The error names
    // meetings[1].recorded_from, and the verify below shows that no entry was looked up, so every
    // entry is validated before any lookup starts.
    String badDate = assertThrows(IllegalArgumentException.class,
                                  () -> tool.getMeetingRecordings(null,
                                                                  null,
                                                                  null,
                                                                  List.of(Map.of("conference_url", URL),
                                                                          Map.of("conference_url",
                                                                                 URL,
                                                                                 "recorded_from",
                                                                                 "yesterday"))))
                                                                                .getMessage();
    assertTrue(badDate.startsWith("Invalid 'meetings[1].recorded_from' value 'yesterday'"), badDate);

    verify(webConferencingService, never()).getCallRecordingsByConference(anyString(), anyString(), any(), any());
  }

  @Test
  void theDefinitionUpgradeListsTheReplacedDefinitions() throws Exception {
    // Try-with-resources closes the stream. The null check gives a clear failure if the upgrades
    // file is not shipped, before Jackson tries to read it.
    try (InputStream stream =
                            getClass().getClassLoader().getResourceAsStream("ai-tool-definition-upgrades.json")) {
      assertTrue(stream != null, "ai-tool-definition-upgrades.json is shipped");

      @SuppressWarnings("unchecked")
      List<Map<String, Object>> upgrades =
          (List<Map<String, Object>>) new ObjectMapper().readValue(stream, Map.class).get("tools");
      Map<String, Object> upgrade = upgrades.stream()
                                            .filter(tool -> "get_meeting_recordings".equals(tool.get("name")))
                                            .findFirst()
                                            .orElseThrow();

      @SuppressWarnings("unchecked")
      List<String> replaced = (List<String>) upgrade.get("replaced_definitions");
      // The upgrade entry must list exactly three replaced definitions, and the value checked
      // below must not be among them.
      assertEquals(3, replaced.size());
      assertFalse(replaced.contains("7626b7ca6eefdf01af02f3a09edfe50f7b42bb15d455fee1226701d95d16d0d9"),
                  "the shipped definition replaces nothing");
    }
  }

  /**
   * Five-argument form with no preview link and no duration. Every recording built here shares the
   * same recorded time and differs only by document id.
   */
  private static RecordingInfo recording(String documentId) {
    return new RecordingInfo(documentId,
                             "ACME demo",
                             Date.from(Instant.parse("2026-10-23T10:05:00Z")),
                             42L,
                             "video/mp4");
  }

  /**
   * Reads and parses the resource on every call. IOException is wrapped in IllegalStateException
   * so that tests without a throws clause, such as theDateArgumentsDescribeTheirFormat, can call
   * this method.
   */
  @SuppressWarnings("unchecked")
  private static List<Map<String, Object>> definitions() {
    try (InputStream input = MeetingRecordingMcpToolTest.class.getClassLoader().getResourceAsStream(DEFINITIONS)) {
      Map<String, Object> root = new ObjectMapper().readValue(input, Map.class);
      return (List<Map<String, Object>>) root.get("tools");
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Inserts an underscore where a lowercase letter or digit meets an uppercase letter, then
   * lowercases everything: getMeetingRecordings becomes get_meeting_recordings. A run of capitals
   * only splits at its first boundary, so getURL would become get_url.
   */
  private static String toSnakeCase(String name) {
    return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
  }
}
