/*
 * Exposes three read-only endpoints over WebConferencingService: the recordings of a call by id,
 * the recordings of the call behind a meeting link, and the call stamped on a recording file. The
 * two listing endpoints wrap their service call in a RecordingsLookup lambda and hand it to
 * answer. answer runs the lambda, converts each result through RecordingEntityBuilder and turns
 * exceptions into status codes; getRecordingCall does its own mapping. Every response, success or
 * refusal, carries no-store cache control. Refusals share one JSON shape built by refusal, holding
 * a localisation code under CODE_PREFIX. The request's remote user is the identity passed to every
 * service call.
 */
package org.welvelix.webconferencing.rest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.webconferencing.WebConferencingService;
import org.welvelix.webconferencing.model.RecordingCall;
import org.welvelix.webconferencing.rest.model.RecordingEntity;
import org.welvelix.webconferencing.rest.util.RecordingEntityBuilder;
import org.welvelix.webconferencing.rest.util.RecordingsLookup;
import org.welvelix.webconferencing.util.RecordingDateUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST endpoints for the call recordings users can open: the recordings of a call and the call
 * stamped onto a recording file.
 */
@RestController
@Tag(name = "call-recordings", description = "The recordings of a call that the user can open")
public class CallRecordingRest {

  /** The prefix of the localisation codes sent back by this controller. */
  public static final String CODE_PREFIX = "webconferencing.recordings.";

  /**
   * Fallback code for a 400 whose exception message is not itself a code under CODE_PREFIX.
   */
  public static final String INVALID_REQUEST = CODE_PREFIX + "invalidRequest";

  private static final Log LOG = ExoLogger.getLogger(CallRecordingRest.class);

  /**
   * Every endpoint delegates its lookup to this service, and the exceptions it throws decide the
   * refusal status.
   */
  private final WebConferencingService webConferencingService;

  @Autowired
  public CallRecordingRest(WebConferencingService webConferencingService) {
    this.webConferencingService = webConferencingService;
  }

  @GetMapping("calls/{callId}/recordings")
  @Secured("users")
  @Operation(
      summary = "List the recordings of a call",
      method = "GET",
      description = "Answers the recordings of the call that the user can open in Documents, newest first. "
          + "The user must be a member of the space owning a space or space-event call, or a participant of any "
          + "other call. The server adds its configured grace to the end of the range.")
  @ApiResponses(value = { @ApiResponse(responseCode = "200", description = "Request fulfilled"),
      @ApiResponse(responseCode = "400", description = "Invalid call id or date"),
      @ApiResponse(responseCode = "403", description = "The user may not read the recordings of this call"),
      @ApiResponse(responseCode = "404", description = "Call not found") })
  public ResponseEntity<?> getCallRecordings(HttpServletRequest request,
                                             @Parameter(description = "Call id") @PathVariable("callId") String callId,
                                             @Parameter(description = "Earliest recording date, ISO 8601") @RequestParam(name = "from",
                                                                                                                         required = false) String from,
                                             @Parameter(description = "End of the range, ISO 8601") @RequestParam(name = "to",
                                                                                                                       required = false) String to) {
    // The dates are parsed inside the lambda, so parsing happens only when answer runs it. Any
    // exception parseDate throws therefore lands in answer's catch blocks instead of escaping the
    // controller. "from" is parsed with false and "to" with true, the same pairing the other
    // listing endpoint uses.
    return answer(() -> webConferencingService.getCallRecordings(callId,
                                                                 request.getRemoteUser(),
                                                                 RecordingDateUtils.parseDate(from, false),
                                                                 RecordingDateUtils.parseDate(to, true)));
  }

  @GetMapping("recordings/byConference")
  @Secured("users")
  @Operation(
      summary = "List the recordings of the call behind a meeting link",
      method = "GET",
      description = "Reads the call id out of the link with the active providers, then answers as the call's "
          + "recordings list does. A link no active provider recognises answers 404 with the code "
          + "webconferencing.recordings.otherProvider.")
  @ApiResponses(value = { @ApiResponse(responseCode = "200", description = "Request fulfilled"),
      @ApiResponse(responseCode = "400", description = "Missing link or invalid date"),
      @ApiResponse(responseCode = "403", description = "The user may not read the recordings of this call"),
      @ApiResponse(responseCode = "404", description = "Call not found, or the link is held on another provider") })
  public ResponseEntity<?> getRecordingsByConference(HttpServletRequest request,
                                                     @Parameter(description = "Meeting link") @RequestParam(name = "url",
                                                                                                             required = false) String url,
                                                     @Parameter(description = "Earliest recording date, ISO 8601") @RequestParam(name = "from",
                                                                                                                                 required = false) String from,
                                                     @Parameter(description = "End of the range, ISO 8601") @RequestParam(name = "to",
                                                                                                                               required = false) String to) {
    // url is not required at binding, so a missing link reaches the service as null instead of
    // being rejected by Spring. The resulting status then comes from whatever the service throws,
    // as mapped by answer.
    return answer(() -> webConferencingService.getCallRecordingsByConference(url,
                                                                             request.getRemoteUser(),
                                                                             RecordingDateUtils.parseDate(from, false),
                                                                             RecordingDateUtils.parseDate(to, true)));
  }

  @GetMapping("recordings/documents/{documentId}/call")
  @Secured("users")
  @Operation(
      summary = "Get the call a recording file was made in",
      method = "GET",
      description = "Reads the file in the user's own session and answers the call its recording stamp holds. A "
          + "file the user cannot read, a file in the trash, or a file with no stamp, such as any other file or a "
          + "recording saved before recordings were stamped, answers 204.")
  @ApiResponses(value = { @ApiResponse(responseCode = "200", description = "The call of the recording"),
      @ApiResponse(responseCode = "204", description = "The file is not a stamped recording the user can read"),
      @ApiResponse(responseCode = "400", description = "Missing file identifier"),
      @ApiResponse(responseCode = "403", description = "The user has no identity") })
  public ResponseEntity<?> getRecordingCall(HttpServletRequest request,
                                            @Parameter(description = "File identifier") @PathVariable("documentId") String documentId) {
    try {
      RecordingCall call = webConferencingService.getRecordingCall(documentId, request.getRemoteUser());
      // A null call answers 204 with no body. A found call is built with the configured grace
      // hours, unlike the listing path, which uses the single-argument toEntity.
      return call == null ? ResponseEntity.noContent().cacheControl(CacheControl.noStore()).build()
                          : ResponseEntity.ok()
                                          .cacheControl(CacheControl.noStore())
                                          .body(RecordingEntityBuilder.toEntity(call,
                                                                                webConferencingService.getRecordingGraceHours()));
    } catch (IllegalAccessException e) {
      // The exception message is sent back unchanged as the code.
      return refusal(HttpStatus.FORBIDDEN, e.getMessage());
    } catch (IllegalArgumentException e) {
      LOG.debug("Recording call request refused", e);
      // Only messages already under CODE_PREFIX are passed through, so
      // "webconferencing.recordings.x" reaches the client while a plain parser message becomes
      // INVALID_REQUEST. This catch must stay before the RuntimeException one:
      // IllegalArgumentException is its subclass, and Java rejects the reverse order.
      return refusal(HttpStatus.BAD_REQUEST, StringUtils.startsWith(e.getMessage(), CODE_PREFIX) ? e.getMessage()
                                                                                                 : INVALID_REQUEST);
    } catch (RuntimeException e) {
      // Any other runtime failure is logged at warn level and answered 500 with the storageError
      // code, so the exception text never reaches the client.
      LOG.warn("Cannot read the call of a recording", e);
      return refusal(HttpStatus.INTERNAL_SERVER_ERROR, CODE_PREFIX + "storageError");
    }
  }

  /**
   * Runs one of the call recordings listing lookups, and translates its outcome into a response.
   */
  private ResponseEntity<?> answer(RecordingsLookup lookup) {
    try {
      // Each item the lookup returns is converted with the single-argument toEntity, keeping the
      // order the service gave.
      List<RecordingEntity> recordings = lookup.get()
                                               .stream()
                                               .map(RecordingEntityBuilder::toEntity)
                                               .toList();
      return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(recordings);
    } catch (ObjectNotFoundException e) {
      // Maps to 404 with the exception message as the code. Per the byConference description, this
      // carries webconferencing.recordings.otherProvider for a link no active provider recognises.
      return refusal(HttpStatus.NOT_FOUND, e.getMessage());
    } catch (IllegalAccessException e) {
      return refusal(HttpStatus.FORBIDDEN, e.getMessage());
    } catch (IllegalArgumentException e) {
      LOG.debug("Recordings request refused", e);
      // Same prefix rule as in getRecordingCall: a message under CODE_PREFIX is returned as the
      // code, and anything else becomes INVALID_REQUEST.
      return refusal(HttpStatus.BAD_REQUEST, StringUtils.startsWith(e.getMessage(), CODE_PREFIX) ? e.getMessage()
                                                                                                 : INVALID_REQUEST);
    } catch (RuntimeException e) {
      LOG.warn("Cannot list the recordings of a call", e);
      return refusal(HttpStatus.INTERNAL_SERVER_ERROR, CODE_PREFIX + "storageError");
    }
  }

  private static ResponseEntity<Map<String, String>> refusal(HttpStatus status, String code) {
    // Every refusal body is a single-entry JSON object {"message": code}, marked no-store like the
    // successful responses.
    return ResponseEntity.status(status).cacheControl(CacheControl.noStore()).body(Map.of("message", code));
  }

}
