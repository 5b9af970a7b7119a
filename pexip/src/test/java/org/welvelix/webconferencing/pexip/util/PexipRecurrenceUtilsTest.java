/*
 * Tests the static recurrence helper. computeRecurrenceEndDate turns a JSON rule and a start date
 * into the date of the last occurrence, or null when the series has no end. formatRecurrence maps
 * a rule into a JSON object with a lowercase type, the interval and full weekday names. Each test
 * starts from the recurrence helper, which sets only frequency and interval, then chains put calls
 * for until, count, byDay, byMonthDay or byMonth. The expected values fix several rules: count
 * takes precedence over until, a start that matches the rule is the first occurrence, months or
 * years lacking the requested day are skipped, and counts too large to finish give null within a
 * second.
 */
package org.welvelix.webconferencing.pexip.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class PexipRecurrenceUtilsTest {

  // A monday and the days following it.
  private static final LocalDate MONDAY     = LocalDate.of(2026, 10, 5);

  /**
   * These are derived by adding days, so they are correct only while MONDAY really falls on a
   * Monday.
   */
  private static final LocalDate TUESDAY    = MONDAY.plusDays(1);

  private static final LocalDate WEDNESDAY  = MONDAY.plusDays(2);

  @Test
  void testSeriesWithoutEndHasNoEndDate() {
    assertNull(PexipRecurrenceUtils.computeRecurrenceEndDate(recurrence("DAILY", 1), MONDAY));
  }

  @Test
  void testSeriesWithNullUntilAndEmptyCountHasNoEndDate() {
    // A JSON null until and an empty-string count must both count as absent rather than cause a
    // parse error.
    JSONObject recurrence = recurrence("WEEKLY", 1).put("until", JSONObject.NULL).put("count", "");

    assertNull(PexipRecurrenceUtils.computeRecurrenceEndDate(recurrence, MONDAY));
  }

  @Test
  void testUntilGivesTheEndDate() {
    // Only the date part of until is kept, so 23:59:59 on the 30th gives the 30th.
    JSONObject recurrence = recurrence("DAILY", 1).put("until", "2026-10-30T23:59:59");

    assertEquals(LocalDate.of(2026, 10, 30), PexipRecurrenceUtils.computeRecurrenceEndDate(recurrence, MONDAY));
  }

  @Test
  void testUntilWithOffsetGivesItsDay() {
    // The offset does not move the day: the date written in the string is returned as is.
    JSONObject recurrence = recurrence("DAILY", 1).put("until", "2026-10-30T23:59:59+02:00");

    assertEquals(LocalDate.of(2026, 10, 30), PexipRecurrenceUtils.computeRecurrenceEndDate(recurrence, MONDAY));
  }

  @Test
  void testCountWinsOverUntil() {
    // Daily with count 3 from the 5th gives the 5th, 6th and 7th. That ends before the 30th from
    // until, so count decides.
    JSONObject recurrence = recurrence("DAILY", 1).put("until", "2026-10-30T23:59:59").put("count", 3);

    assertEquals(LocalDate.of(2026, 10, 7), PexipRecurrenceUtils.computeRecurrenceEndDate(recurrence, MONDAY));
  }

  @Test
  void testDailyCount() {
    JSONObject recurrence = recurrence("DAILY", 2).put("count", 3);

    // occurrences on the 5th, the 7th and the 9th.
    assertEquals(LocalDate.of(2026, 10, 9), PexipRecurrenceUtils.computeRecurrenceEndDate(recurrence, MONDAY));
  }

  @Test
  void testCountSentAsString() {
    // A count sent as the string "5" is read as a number: five daily occurrences from the 5th end
    // on the 9th.
    JSONObject recurrence = recurrence("DAILY", 1).put("count", "5");

    assertEquals(LocalDate.of(2026, 10, 9), PexipRecurrenceUtils.computeRecurrenceEndDate(recurrence, MONDAY));
  }

  @Test
  void testWeeklyCountWithoutDays() {
    // With no byDay, the start's own weekday stands in for it.
    JSONObject recurrence = recurrence("WEEKLY", 1).put("count", 4);

    // occurrences on tuesdays : the 6th, the 13th, the 20th and the 27th.
    assertEquals(LocalDate.of(2026, 10, 27), PexipRecurrenceUtils.computeRecurrenceEndDate(recurrence, TUESDAY));
  }

  @Test
  void testWeeklyCountOnSeveralDays() {
    JSONObject recurrence = recurrence("WEEKLY", 1).put("byDay", new JSONArray().put("MO").put("WE")).put("count", 5);

    // occurrences on mondays and wednesdays : 5, 7, 12, 14 and 19.
    assertEquals(LocalDate.of(2026, 10, 19), PexipRecurrenceUtils.computeRecurrenceEndDate(recurrence, MONDAY));
  }

  @Test
  void testWeeklyCountWithinTheFirstWeek() {
    // From Wednesday the 7th, the two occurrences are the 7th and Friday the 9th, both in the
    // start's week.
    JSONObject recurrence = recurrence("WEEKLY", 1).put("byDay", new JSONArray().put("MO").put("WE").put("FR")).put("count",
                                                                                                                   2);

    // the start is included when it matches a byday.
    assertEquals(LocalDate.of(2026, 10, 9), PexipRecurrenceUtils.computeRecurrenceEndDate(recurrence, WEDNESDAY));
  }

  @Test
  void testWeeklyCountSkipsTheDaysBeforeTheFirstOccurrence() {
    // From Wednesday the 7th the occurrences are the 7th, the 9th and Monday the 12th, because
    // Monday the 5th falls before the start and is not counted.
    JSONObject recurrence = recurrence("WEEKLY", 1).put("byDay", new JSONArray().put("MO").put("WE").put("FR")).put("count",
                                                                                                                   3);

    // monday the 5th has already happened.
    assertEquals(LocalDate.of(2026, 10, 12), PexipRecurrenceUtils.computeRecurrenceEndDate(recurrence, WEDNESDAY));
  }

  @Test
  void testWeeklyCountWithInterval() {
    // Every second week from Tuesday the 6th gives Tuesday the 6th, Thursday the 8th, then Tuesday
    // the 20th after skipping the week of the 13th.
    JSONObject recurrence = recurrence("WEEKLY", 2).put("byDay", new JSONArray().put("TU").put("TH")).put("count", 3);

    // a week is skipped.
    assertEquals(LocalDate.of(2026, 10, 20), PexipRecurrenceUtils.computeRecurrenceEndDate(recurrence, TUESDAY));
  }

  @Test
  void testMonthlyCount() {
    // Monthly with count 3 from the 5th of October gives October, November and December, ending on
    // the 5th of December.
    JSONObject recurrence = recurrence("MONTHLY", 1).put("count", 3);

    assertEquals(LocalDate.of(2026, 12, 5), PexipRecurrenceUtils.computeRecurrenceEndDate(recurrence, MONDAY));
  }

  @Test
  void testYearlyCount() {
    // Two yearly occurrences are the start and the same day one year later.
    JSONObject recurrence = recurrence("YEARLY", 1).put("count", 2);

    assertEquals(LocalDate.of(2027, 10, 5), PexipRecurrenceUtils.computeRecurrenceEndDate(recurrence, MONDAY));
  }

  @Test
  void testMonthlyCountSkipsMonthsWithoutTheDay() {
    // byMonthDay is given as a string array, so the utility must parse the strings into numbers.
    JSONObject recurrence = recurrence("MONTHLY", 1).put("byMonthDay", new JSONArray().put("31")).put("count", 3);

    // february and april have no 31st : occurrences in january, march and may.
    assertEquals(LocalDate.of(2027, 5, 31), PexipRecurrenceUtils.computeRecurrenceEndDate(recurrence,
                                                                                          LocalDate.of(2027, 1, 31)));
  }

  @Test
  void testYearlyCountSkipsYearsWithoutTheDay() {
    // Starting on a leap day, the next 29th of February comes four years later.
    JSONObject recurrence = recurrence("YEARLY", 1).put("byMonth", new JSONArray().put("2"))
                                                   .put("byMonthDay", new JSONArray().put("29"))
                                                   .put("count", 2);

    // 2029, 2030 and 2031 have no 29th of february.
    assertEquals(LocalDate.of(2032, 2, 29), PexipRecurrenceUtils.computeRecurrenceEndDate(recurrence,
                                                                                          LocalDate.of(2028, 2, 29)));
  }

  @Test
  void testHugeCountIsASeriesWithoutEnd() {
    // A count too large to reach an end is treated as a series without end,
    // and must be answered quickly.
    LocalDate   thirtyFirst = LocalDate.of(2026, 1, 31);
    LocalDate   leapDay     = LocalDate.of(2028, 2, 29);

    int count = Integer.MAX_VALUE;

    // assertTimeoutPreemptively aborts the block after one second, so code that walks through each
    // occurrence fails instead of hanging the build.
    assertTimeoutPreemptively(Duration.ofSeconds(1), () -> {
      assertNull(PexipRecurrenceUtils.computeRecurrenceEndDate(recurrence("MONTHLY", 1).put("count", count),
                                                               thirtyFirst));
      assertNull(PexipRecurrenceUtils.computeRecurrenceEndDate(recurrence("YEARLY", 1).put("count", count),
                                                               leapDay));

      // An interval large enough to overflow the computation of the date.
      assertNull(PexipRecurrenceUtils.computeRecurrenceEndDate(recurrence("MONTHLY", 1000000000).put("count", count),
                                                               thirtyFirst));
      // Steps of Integer.MAX_VALUE days or weeks are each millions of years long, and each case
      // must still give null rather than throw.
      assertNull(PexipRecurrenceUtils.computeRecurrenceEndDate(recurrence("DAILY", Integer.MAX_VALUE).put("count", count),
                                                               MONDAY));
      assertNull(PexipRecurrenceUtils.computeRecurrenceEndDate(recurrence("WEEKLY", Integer.MAX_VALUE).put("count", count),
                                                               MONDAY));
      // This weekly case goes through byDay, so the huge-count handling is checked on that branch
      // too.
      assertNull(PexipRecurrenceUtils.computeRecurrenceEndDate(recurrence("WEEKLY", 1).put("byDay", new JSONArray().put("MO"))
                                                                                      .put("count", count),
                                                               MONDAY));
    });
  }

  @Test
  void testSeriesEndingWithinTheHorizonKeepsItsEndDate() {
    // the 1200th occurrence falls 1199 months after the start.
    JSONObject recurrence = recurrence("MONTHLY", 1).put("count", 1200);

    // 1199 months is 99 years and 11 months, so from October 2026 it lands on the 5th of September
    // 2126. Any cut-off that turns large counts into null must therefore sit above this count.
    assertEquals(LocalDate.of(2126, 9, 5), PexipRecurrenceUtils.computeRecurrenceEndDate(recurrence, MONDAY));
  }

  @Test
  void testFormatWeeklyRecurrence() {
    // The type is lowercased and "MO" and "FR" become full names in the same order. Because until
    // and count are absent from the input, they must be left out of the output rather than set to
    // null.
    JSONObject result = PexipRecurrenceUtils.formatRecurrence(recurrence("WEEKLY",
                                                                         2).put("byDay", new JSONArray().put("MO")
                                                                                                        .put("FR")));

    assertEquals("weekly", result.getString("type"));
    assertEquals(2, result.getInt("interval"));
    assertEquals("monday", result.getJSONArray("weekdays").getString(0));
    assertEquals("friday", result.getJSONArray("weekdays").getString(1));
    assertFalse(result.has("until"));
    assertFalse(result.has("count"));
  }

  @Test
  void testFormatMonthlyByDayRecurrence() {
    // A monthly rule with byMonthDay is reported as monthly_by_day.
    JSONObject result = PexipRecurrenceUtils.formatRecurrence(recurrence("MONTHLY",
                                                                         1).put("byMonthDay", new JSONArray().put("5")));

    assertEquals("monthly_by_day", result.getString("type"));
  }

  @Test
  void testFormatYearlyByMonthAndDayRecurrence() {
    // A yearly rule with both byMonth and byMonthDay is reported as yearly_by_month_and_day.
    JSONObject result = PexipRecurrenceUtils.formatRecurrence(recurrence("YEARLY",
                                                                         1).put("byMonthDay", new JSONArray().put("5"))
                                                                           .put("byMonth", new JSONArray().put("10")));

    assertEquals("yearly_by_month_and_day", result.getString("type"));
  }

  /**
   * JSONObject.put returns the same object, so callers chain extra fields onto this base rule.
   */
  private JSONObject recurrence(String frequency, int interval) {
    return new JSONObject().put("frequency", frequency).put("interval", interval);
  }
}
