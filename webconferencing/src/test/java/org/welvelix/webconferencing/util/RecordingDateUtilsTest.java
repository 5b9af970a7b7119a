/*
 * Checks RecordingDateUtils.parseDate, which reads ISO-style strings into Dates with a flag
 * choosing a lower or upper bound. Also checks formatDate, which writes a Date back as a UTC
 * instant.
 */
package org.welvelix.webconferencing.util;

import java.time.Instant;
import java.util.Date;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class RecordingDateUtilsTest {

  @Test
  void readsTheAcceptedForms() {
    // The +02:00 offset is removed, so 10:00 local becomes 08:00 UTC. For a full timestamp the
    // bound flag changes nothing.
    Assertions.assertEquals(Date.from(Instant.parse("2026-10-23T08:00:00Z")),
                 RecordingDateUtils.parseDate("2026-10-23T10:00:00+02:00", false));
    Assertions.assertEquals(Date.from(Instant.parse("2026-10-23T10:00:00Z")),
                 RecordingDateUtils.parseDate("2026-10-23T10:00:00Z", true));
    // A date and time without zone is UTC.
    Assertions.assertEquals(Date.from(Instant.parse("2026-10-23T10:00:00Z")),
                 RecordingDateUtils.parseDate("2026-10-23T10:00:00", false));

    // A bare date starts at midnight, or ends at its last millisecond for an upper bound.
    Assertions.assertEquals(Date.from(Instant.parse("2026-10-23T00:00:00Z")),
                 RecordingDateUtils.parseDate("2026-10-23", false));
    // With the upper-bound flag, a bare date ends one millisecond before the next midnight.
    Assertions.assertEquals(Date.from(Instant.parse("2026-10-23T23:59:59.999Z")),
                 RecordingDateUtils.parseDate("2026-10-23", true));

    // Blank and null input give null instead of an exception.
    Assertions.assertNull(RecordingDateUtils.parseDate(" ", false));
    Assertions.assertNull(RecordingDateUtils.parseDate(null, true));
  }

  @Test
  void refusesAnythingElse() {
    IllegalArgumentException e =
        Assertions.assertThrows(IllegalArgumentException.class,
                     () -> RecordingDateUtils.parseDate("yesterday", false));
    // The message is compared verbatim, so it must stay exactly this string.
    Assertions.assertEquals("webconferencing.recordings.invalidDate", e.getMessage());
  }

  @Test
  void writesAnInstant() {
    // Seconds are written even when they are zero.
    Assertions.assertEquals("2026-10-23T10:05:00Z",
                 RecordingDateUtils.formatDate(Date.from(Instant.parse("2026-10-23T10:05:00Z"))));
    Assertions.assertNull(RecordingDateUtils.formatDate(null));
  }
}
