/*
 * Exposes REST endpoints under "pexip" for callers in the "users" role to create or delete a
 * meeting identified by an alias. Each endpoint passes its work to PexipService. createMeeting
 * first turns its string inputs into typed values, and a bad all-day date is rejected before the
 * service is called. The boolean returned by the service decides between a success response and a
 * 500.
 */
package org.welvelix.webconferencing.pexip;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("pexip")
public class PexipRestService {

  @Autowired
  private PexipService pexipService;

  @PostMapping(path = "createMeeting")
  @Secured("users")
  @Operation(
    summary = "Create Pexip Meeting",
    method = "POST",
    description = "Create Pexip Meeting")
  @ApiResponses(
    value = {
      @ApiResponse(responseCode = "204", description = "Request fulfilled"),
      @ApiResponse(responseCode = "400", description = "Invalid allDayDate, expected yyyy-MM-dd"),
      @ApiResponse(responseCode = "404", description = "Object not found"),
      @ApiResponse(responseCode = "403", description = "Unauthorized operation")
    })
  @ResponseStatus(HttpStatus.NO_CONTENT)
  public ResponseEntity createMeeting(@RequestParam(value = "alias") String alias,
                                      @RequestParam(value = "startTimeStamp", required = false) String startTimeStamp,
                                      @RequestParam(value = "endTimeStamp", required = false) String endTimeStamp,
                                      @Parameter(description = "Day of an all-day meeting, yyyy-MM-dd; the timestamps are then ignored")
                                      @RequestParam(value = "allDayDate", required = false) String allDayDate,
                                      @RequestBody(required = false) String recurrence) {

    // Stays null unless allDayDate is given, and the service then receives null for the all-day
    // date.
    LocalDate allDay = null;
    try {
      if (allDayDate != null) {
        // LocalDate.parse accepts only the ISO form yyyy-MM-dd.
        allDay = LocalDate.parse(allDayDate);
      }
    } catch (DateTimeParseException e) {
      // Text in another form, such as "31/12", makes this return a 400 with a message key as the
      // body, and no meeting is created.
      return ResponseEntity.badRequest().body("pexip.allDayDate.invalid");
    }
    // The optional request body is parsed as a JSON object for the recurrence; without a body,
    // null is passed on.
    JSONObject recurrenceJson = recurrence != null ? new JSONObject(recurrence) : null;
    // Each timestamp present is parsed as a long; any absent one is passed as null, and the
    // service's true or false result picks the response.
    if (pexipService.createOrUpdateEncounter(alias,
                                             startTimeStamp != null ? Long.parseLong(startTimeStamp) : null,
                                             endTimeStamp != null ? Long.parseLong(endTimeStamp) : null,
                                             allDay,
                                             recurrenceJson)) {
      // ok() sends status 200 with an empty body.
      return ResponseEntity.ok().build();
    } else {
      // A false result from the service becomes a bodiless 500, which gives no further detail on
      // why it failed.
      return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
    }
  }

  @DeleteMapping(path = "deleteMeeting")
  @Secured("users")
  @Operation(
    summary = "Delete Pexip Meeting",
    method = "DELETE",
    description = "Delete Pexip Meeting")
  @ApiResponses(
    value = {
      @ApiResponse(responseCode = "204", description = "Request fulfilled"),
      @ApiResponse(responseCode = "404", description = "Object not found"),
      @ApiResponse(responseCode = "403", description = "Unauthorized operation")
    })
  @ResponseStatus(HttpStatus.NO_CONTENT)
  public ResponseEntity deleteMeeting(@RequestParam(value = "alias") String alias) {
    // Uses the same mapping as createMeeting: true gives 200 and false gives 500, both with an
    // empty body.
    if (pexipService.deleteEncounter(alias)) {
      return ResponseEntity.ok().build();
    } else {
      return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
    }
  }
}
