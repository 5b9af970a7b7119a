/*
 * Tests that the event sink endpoint asks the mocked service to authorize the Authorization
 * header, passes the request body to the service's handle method when authorized, and turns each
 * outcome into an HTTP status. The service is a Mockito mock stubbed per test, and requests come
 * from a helper that builds a MockHttpServletRequest with one header and a UTF-8 body. The three
 * outcomes checked are: acceptance gives 200, refusal gives 401 with a Basic challenge and no body
 * read, and an IllegalArgumentException from handle gives 400 with the exception message as the
 * body.
 */
package org.welvelix.webconferencing.pexip.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.welvelix.webconferencing.pexip.service.PexipEventSinkService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;

@ExtendWith(MockitoExtension.class)
class PexipEventSinkRestServiceTest {

  /**
   * The endpoint only uses this value through the stubbed isAuthorized call, so any string works
   * as long as the stub and the request use the same one.
   */
  private static final String AUTHORIZATION = "Basic cGV4aXA6czNjcmV0";

  /**
   * handle is verified with this exact string, so the endpoint must pass the body on unchanged,
   * with no parsing or trimming.
   */
  private static final String PAYLOAD       = "{\"event\":\"conference_ended\",\"data\":{\"name\":\"call-id\"}}";

  @Mock
  private PexipEventSinkService  eventSinkService;

  /**
   * Mockito builds the REST service and injects the mocked eventSinkService into it.
   */
  @InjectMocks
  private PexipEventSinkRestService restService;

  @Test
  void testAuthorizedEventsAreHandled() throws IOException {
    when(eventSinkService.isAuthorized(AUTHORIZATION)).thenReturn(true);

    ResponseEntity<String> response = restService.receiveEvents(request(AUTHORIZATION, PAYLOAD));

    assertEquals(HttpStatus.OK, response.getStatusCode());
    verify(eventSinkService).handle(PAYLOAD);
  }

  @Test
  void testUnauthorizedRequestIsRefusedBeforeReadingThePayload() throws IOException {
    // A bare Mockito request returns null for every header, so the endpoint asks about a null
    // header. Under MockitoExtension's strict stubbing an unused stub fails the test, so this also
    // proves that isAuthorized is called.
    when(eventSinkService.isAuthorized(null)).thenReturn(false);
    // A plain mock is used instead of MockHttpServletRequest so that getInputStream calls can be
    // verified.
    HttpServletRequest request = mock(HttpServletRequest.class);

    ResponseEntity<String> response = restService.receiveEvents(request);

    assertEquals(HttpStatus.UNAUTHORIZED, response.getStatusCode());
    assertEquals("Basic realm=\"pexip-eventsink\"", response.getHeaders().getFirst(HttpHeaders.WWW_AUTHENTICATE));
    // A refused request must never reach the payload or the event sink.
    verify(request, never()).getInputStream();
    verify(eventSinkService, never()).handle(any());
  }

  @Test
  void testInvalidPayloadIsABadRequest() throws IOException {
    when(eventSinkService.isAuthorized(AUTHORIZATION)).thenReturn(true);
    // handle is made to throw for this exact body, and the test expects the exception message to
    // come back as the response body.
    doThrow(new IllegalArgumentException("pexip.eventsink.payload.invalid")).when(eventSinkService).handle("not json");

    ResponseEntity<String> response = restService.receiveEvents(request(AUTHORIZATION, "not json"));

    assertEquals(HttpStatus.BAD_REQUEST, response.getStatusCode());
    assertEquals("pexip.eventsink.payload.invalid", response.getBody());
  }

  /**
   * Builds a request carrying the given Authorization header and payload.
   * 
   * @param authorization the Authorization header value
   * @param payload       the request body
   * @return a mock servlet request
   */
  private static HttpServletRequest request(String authorization, String payload) {
    // receiveEvents is called directly, so the method and path are never routed and only make the
    // request look realistic.
    MockHttpServletRequest request = new MockHttpServletRequest("POST", "/pexip/rest/pexip/eventsink");
    request.addHeader(HttpHeaders.AUTHORIZATION, authorization);
    request.setContent(payload.getBytes(StandardCharsets.UTF_8));
    return request;
  }
}
