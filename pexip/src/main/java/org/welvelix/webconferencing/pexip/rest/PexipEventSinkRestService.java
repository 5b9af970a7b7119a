package org.welvelix.webconferencing.pexip.rest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.welvelix.webconferencing.pexip.service.PexipEventSinkService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST endpoint that receives the Pexip Infinity Event Sink notifications
 * (conference and participant status changes) and applies them to the eXo Web Conferencing calls.
 *
 * <p>The caller is authorized by the Basic credentials configured for the Event Sink
 * (see {@link PexipEventSinkService}) rather than by an eXo conversation state.
 */
@RestController
@RequestMapping("pexip")
public class PexipEventSinkRestService {

  @Autowired
  private PexipEventSinkService eventSinkService;

  /**
   * Receives a Pexip Event Sink notification with its payload and applies it to the eXo calls.
   * 
   * @param request - current HTTP request
   * @return current HTTP answer to the caller
   * @throws IOException - when the request payload cannot be read
   */
  @PostMapping(path = "eventsink")
  @Operation(
      summary = "Receive Pexip Event Sink events",
      method = "POST",
      description = "Applies Pexip conference and participant events to the Web Conferencing calls")
  @ApiResponses(value = { @ApiResponse(responseCode = "200", description = "Events received"),
      @ApiResponse(responseCode = "400", description = "Payload is not a JSON object"),
      @ApiResponse(responseCode = "401", description = "Missing or wrong Event Sink credentials, or none configured") })
  public ResponseEntity<String> receiveEvents(HttpServletRequest request) throws IOException {
    if (! eventSinkService.isAuthorized(request.getHeader(HttpHeaders.AUTHORIZATION))) {
      return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                           .header(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"pexip-eventsink\"")
                           .build();
    }
    try {
      eventSinkService.handle(StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8));
    } catch (IllegalArgumentException e) {
      return ResponseEntity.badRequest().body(e.getMessage());
    }
    return ResponseEntity.ok().build();
  }

}
