/*
 * Checks that a call start, given as epoch milliseconds in text, is rendered in the reader's
 * language as a date and time ending with the zone's short name. It also checks that absent or
 * unusable input yields an empty string.
 */
package org.welvelix.webconferencing.notification.utils;

import static org.welvelix.webconferencing.notification.utils.RecordingNotificationUtils.formatCallStartDate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.ZoneId;
import java.time.ZoneOffset;

import org.junit.jupiter.api.Test;

/**
 * The tests of the recording notifications utilities.
 *
 */
class RecordingNotificationUtilsTest {

  /** 2026-10-23T14:00:00Z. */
  private static final String START = "1792764000000";

  @Test
  void formatsDateTimeWithZone() {
    // In UTC the start falls at 2:00 PM, so the English text must contain "2:00".
    var english = formatCallStartDate(START, "en", ZoneOffset.UTC);
    assertTrue(english.startsWith("Oct 23, 2026"), english);
    assertTrue(english.contains("2:00"), english);
    // UTC may be rendered either as "Z" or as "UTC"
    assertTrue(english.endsWith(" Z") || english.endsWith(" UTC"), english);

    // On this date Paris is two hours ahead of UTC under summer time, hence 16:00 and CEST.
    var french = formatCallStartDate(START, "fr", ZoneId.of("Europe/Paris"));
    assertTrue(french.startsWith("23 oct. 2026"), french);
    assertTrue(french.contains("16:00"), french);
    assertTrue(french.endsWith(" CEST"), french);
  }

  @Test
  void readsUnderscoreLanguage() {
    // "pt_BR" uses an underscore instead of a hyphen, and the Portuguese month abbreviation "out"
    // shows that the language was still applied.
    var brazilian = formatCallStartDate(START, "pt_BR", ZoneOffset.UTC);

    assertTrue(brazilian.contains("2026"), brazilian);
    assertTrue(brazilian.contains("out"), brazilian);
  }

  @Test
  void absentOrMalformedDateGivesEmptyText() {
    assertEquals("", formatCallStartDate(null, "en", ZoneOffset.UTC));
    assertEquals("", formatCallStartDate(" ", "en", ZoneOffset.UTC));
    // Text that is not a number is treated the same as a missing date.
    assertEquals("", formatCallStartDate("tomorrow", "en", ZoneOffset.UTC));
  }

}
