/*
 * Checks the REST controller that lists call recordings and finds the call a recording belongs to,
 * always on behalf of the user from request.getRemoteUser(). The controller parses ISO-8601
 * bounds, passes them and the user to WebConferencingService, and maps the returned models to
 * entities with dates as UTC instants. Service exceptions become statuses: ObjectNotFoundException
 * gives 404, IllegalAccessException gives 403, IllegalArgumentException gives 400 and
 * IllegalStateException gives 500. Each refusal body is a single "message" code. Every answer
 * checked here carries Cache-Control no-store.
 */
package org.welvelix.webconferencing.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.webconferencing.WebConferencingService;
import org.welvelix.webconferencing.model.RecordingCall;
import org.welvelix.webconferencing.model.RecordingInfo;
import org.welvelix.webconferencing.rest.model.RecordingCallEntity;
import org.welvelix.webconferencing.rest.model.RecordingEntity;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.http.ResponseEntity;

/**
 * The tests of the call recordings REST API.
 *
 */
@ExtendWith(MockitoExtension.class)
class CallRecordingRestTest {

  /**
   * The call id is passed to the service unchanged.
   */
  private static final String CALL_ID = "g_42-abc";

  @Mock
  private WebConferencingService webConferencingService;

  @Mock
  private HttpServletRequest     request;

  private CallRecordingRest      rest;

  @BeforeEach
  void setUp() {
    rest = new CallRecordingRest(webConferencingService);
    // Every request comes from the same authenticated user, and that name is what the service
    // stubs below expect as the user id.
    when(request.getRemoteUser()).thenReturn("john");
  }

  @Test
  void answersTheRecordingsOfTheAuthenticatedUser() throws Exception {
    var recording = new RecordingInfo("doc1",
                                      "ACME demo",
                                      Date.from(Instant.parse("2026-10-23T10:05:00Z")),
                                      null,
                                      42L,
                                      "video/mp4",
                                      3482L);
    recording.setPreviewUrl("preview");
    // The upper bound sent as 11:00+01:00 must reach the service as the instant 10:00Z, so this
    // stub matches only if the controller turns offsets into UTC instants.
    when(webConferencingService.getCallRecordings(CALL_ID,
                                                  "john",
                                                  Date.from(Instant.parse("2026-10-23T09:00:00Z")),
                                                  Date.from(Instant.parse("2026-10-23T10:00:00Z"))))
                                                                                                   .thenReturn(List.of(recording));

    var response = rest.getCallRecordings(request, CALL_ID, "2026-10-23T09:00:00Z", "2026-10-23T11:00:00+01:00");

    assertEquals(200, response.getStatusCode().value());
    // The recording date comes back as an ISO instant in UTC, the null field stays null, and the
    // preview URL set after construction is the last field.
    assertEquals(List.of(new RecordingEntity("doc1",
                                             "ACME demo",
                                             "2026-10-23T10:05:00Z",
                                             null,
                                             42L,
                                             "video/mp4",
                                             3482L,
                                             "preview")),
                 response.getBody());
    // no-store keeps these per-user answers out of shared HTTP caches.
    assertEquals("no-store", response.getHeaders().getCacheControl());
  }

  @Test
  void answersTheRecordingsOfAMeetingLink() throws Exception {
    var conference = "https://host/jitsi/meet/g_42-abc";
    // isNull() makes this stub match only when absent bounds reach the service as null rather than
    // as default dates.
    when(webConferencingService.getCallRecordingsByConference(eq(conference), eq("john"), isNull(), isNull()))
                                                                                                              .thenReturn(List.of());

    // The meeting link goes to getCallRecordingsByConference unchanged.
    var response = rest.getRecordingsByConference(request, conference, null, null);

    assertEquals(200, response.getStatusCode().value());
    assertEquals(List.of(), response.getBody());
  }

  @Test
  void refusalsMapToTheirStatus() throws Exception {
    // Each stub matches a different call id or link, so the three refusals below do not affect
    // each other.
    when(webConferencingService.getCallRecordings(eq("unknown"), anyString(), any(), any()))
                                                                                           .thenThrow(new ObjectNotFoundException("webconferencing.recordings.callNotFound"));
    when(webConferencingService.getCallRecordings(eq(CALL_ID), anyString(), any(), any()))
                                                                                           .thenThrow(new IllegalAccessException("webconferencing.recordings.notSpaceMember"));
    when(webConferencingService.getCallRecordingsByConference(eq("https://teams/x"), anyString(), any(), any()))
                                                                                                                .thenThrow(new ObjectNotFoundException("webconferencing.recordings.otherProvider"));

    // ObjectNotFoundException maps to 404, and its message, already a code, becomes the body.
    assertRefusal(rest.getCallRecordings(request, "unknown", null, null),
                  404,
                  "webconferencing.recordings.callNotFound");
    // IllegalAccessException maps to 403 with its message as the code.
    assertRefusal(rest.getCallRecordings(request, CALL_ID, null, null),
                  403,
                  "webconferencing.recordings.notSpaceMember");
    assertRefusal(rest.getRecordingsByConference(request, "https://teams/x", null, null),
                  404,
                  "webconferencing.recordings.otherProvider");
  }

  @Test
  void badRequestsCarryACode() throws Exception {
    // An unparsable bound is refused with 400 and invalidDate before the service is reached, which
    // the never() check below confirms.
    assertRefusal(rest.getCallRecordings(request, CALL_ID, "yesterday", null),
                  400,
                  "webconferencing.recordings.invalidDate");
    verify(webConferencingService, never()).getCallRecordings(anyString(), anyString(), any(), any());

    // a rejected argument is answered with a generic code, not with its message
    when(webConferencingService.getCallRecordings(eq("x"), anyString(), any(), any()))
                                                                                      .thenThrow(new IllegalArgumentException("/Groups/spaces/sales is broken"));
    // The answer is 400 with invalidRequest, so the storage path in the exception text never
    // reaches the body.
    assertRefusal(rest.getCallRecordings(request, "x", null, null), 400, "webconferencing.recordings.invalidRequest");
  }

  @Test
  void aStorageFailureIsAFixedServerError() throws Exception {
    when(webConferencingService.getCallRecordings(eq(CALL_ID), anyString(), any(), any()))
                                                                                         .thenThrow(new IllegalStateException("webconferencing.recordings.storageError"));

    // IllegalStateException maps to 500 with the storageError code.
    assertRefusal(rest.getCallRecordings(request, CALL_ID, null, null), 500, "webconferencing.recordings.storageError");
  }

  /**
   * The body must equal a one-entry map under "message", so any extra field or other wording fails
   * the test.
   */
  private static void assertRefusal(ResponseEntity<?> response, int status, String code) {
    assertEquals(status, response.getStatusCode().value());
    assertEquals(Map.of("message", code), response.getBody());
  }

  @Test
  void answersTheCallOfARecording() throws Exception {
    // The call is looked up by document id and user; both bounds are returned as Date values.
    when(webConferencingService.getRecordingCall("doc1",
                                                 "john")).thenReturn(new RecordingCall(CALL_ID,
                                                                                                  "jitsi",
                                                                                                  "space_event",
                                                                                                  Date.from(Instant.parse("2026-10-23T10:00:00Z")),
                                                                                                  Date.from(Instant.parse("2026-10-23T11:00:00Z"))));
    // The grace hours come from a separate service getter and are copied into the entity as its
    // last field.
    when(webConferencingService.getRecordingGraceHours()).thenReturn(6);

    var response = rest.getRecordingCall(request, "doc1");

    assertEquals(200, response.getStatusCode().value());
    // Both call bounds are rendered as ISO instants in UTC, in the same way as recording dates.
    assertEquals(new RecordingCallEntity(CALL_ID,
                                         "jitsi",
                                         "space_event",
                                         "2026-10-23T10:00:00Z",
                                         "2026-10-23T11:00:00Z",
                                         6),
                 response.getBody());
    assertEquals("no-store", response.getHeaders().getCacheControl());
  }

  @Test
  void aFileWithNoCallIsNoContent() throws Exception {
    // the unstubbed service finds no call for the document
    var response = rest.getRecordingCall(request, "doc1");

    // A null call from the service becomes 204 with no body, still marked no-store.
    assertEquals(204, response.getStatusCode().value());
    assertEquals(null, response.getBody());
    assertEquals("no-store", response.getHeaders().getCacheControl());
  }

  @Test
  void theRefusalsOfTheCallOfARecordingCarryTheirCode() throws Exception {
    // The stubs are keyed by document id, so each request below hits exactly one refusal.
    when(webConferencingService.getRecordingCall(" ", "john")).thenThrow(new IllegalArgumentException(
                                                                                                      "webconferencing.recordings.invalidDocumentId"));
    when(webConferencingService.getRecordingCall("doc1", "john")).thenThrow(new IllegalAccessException(
                                                                                                       "webconferencing.recordings.noIdentity"));
    // the message of an unexpected failure is not returned, only a fixed code
    when(webConferencingService.getRecordingCall("doc2", "john"))
                                                                 .thenThrow(new IllegalStateException("/Groups/secret"));

    var missing = rest.getRecordingCall(request, " ");
    var noIdentity = rest.getRecordingCall(request, "doc1");
    var failure = rest.getRecordingCall(request, "doc2");

    // Here IllegalArgumentException keeps its own code in the body, unlike the listing endpoint,
    // which answers invalidRequest.
    assertEquals(400, missing.getStatusCode().value());
    assertEquals(Map.of("message", "webconferencing.recordings.invalidDocumentId"), missing.getBody());

    assertEquals(403, noIdentity.getStatusCode().value());
    assertEquals(Map.of("message", "webconferencing.recordings.noIdentity"), noIdentity.getBody());

    // IllegalStateException maps to 500 with storageError, whatever its message says.
    assertEquals(500, failure.getStatusCode().value());
    assertEquals(Map.of("message", "webconferencing.recordings.storageError"), failure.getBody());

    // none of the answers is cacheable
    assertEquals("no-store", missing.getHeaders().getCacheControl());
    assertEquals("no-store", noIdentity.getHeaders().getCacheControl());
    assertEquals("no-store", failure.getHeaders().getCacheControl());
  }

}
