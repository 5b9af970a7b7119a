/*
 * Converts recording filter text to java.util.Date and formats Date values back to text. parseDate
 * tries, in order, an offset date-time, a local date-time read as UTC, and a bare date, catching
 * each parse failure to fall through to the next format. Only the last failure escapes, wrapped in
 * an IllegalArgumentException whose message is the message key constant. formatDate writes a UTC
 * instant ending in Z, which the first branch of parseDate accepts again.
 */
package org.welvelix.webconferencing.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Shared helpers for parsing and formatting recording date filters.
 */
public final class RecordingDateUtils {

  /** Message key used when a filter date cannot be parsed. */
  public static final String RECORDINGS_INVALID_DATE = "webconferencing.recordings.invalidDate";

  private RecordingDateUtils() {
    // utility class
  }

  /**
   * Parses a recording date filter.
   * <p>
   * Accepts (in order): ISO-8601 {@link OffsetDateTime} (e.g. {@code 2024-05-01T00:00:00Z}),
   * ISO-8601 {@link LocalDateTime} (interpreted as UTC), or {@link LocalDate}. A bare {@link LocalDate}
   * is interpreted as the start of that day in UTC and used as a lower bound ({@code endOfDay = false}),
   * or as the end of that day in UTC and used as an upper bound ({@code endOfDay = true}, i.e.
   * next-day 00:00 UTC minus 1ms) so the calendar day is inclusive.
   *
   * @param value date text, or {@code null}/blank to mean "no bound"
   * @param endOfDay when parsing a {@link LocalDate}, {@code false} treats it as the start of the day
   *          and {@code true} as the end of the day; ignored for full date-times
   * @return a {@link Date}, or {@code null} for blank input
   * @throws IllegalArgumentException if the text is non-blank but cannot be parsed
   */
  public static Date parseDate(String value, boolean endOfDay) {
    if (StringUtils.isBlank(value)) {
      return null;
    }
    // Surrounding whitespace is removed because the java.time parsers reject it.
    String text = value.trim();
    try {
      // The offset in the text is applied, so 02:00 at +02:00 and 00:00 at Z on the same day give
      // the same Date.
      return Date.from(OffsetDateTime.parse(text).toInstant());
    } catch (DateTimeParseException fullDateTimeFailed) {
      // try the next format
    }
    try {
      // Text without an offset, such as a date with time 10:15, is taken as 10:15 UTC, and
      // endOfDay has no effect here.
      return Date.from(LocalDateTime.parse(text).toInstant(ZoneOffset.UTC));
    } catch (DateTimeParseException dateTimeFailed) {
      // try the next format
    }
    try {
      LocalDate date = LocalDate.parse(text);
      Instant base = date.atStartOfDay(ZoneOffset.UTC).toInstant();
      // For a given day with endOfDay true, this takes midnight UTC of the following day minus one
      // millisecond, which is 23:59:59.999 UTC of the given day.
      return Date.from(endOfDay ? date.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().minusMillis(1) : base);
    } catch (DateTimeParseException dateFailed) {
      // Only the bare-date failure is kept as the cause, even though all three formats were tried.
      throw new IllegalArgumentException(RECORDINGS_INVALID_DATE, dateFailed);
    }
  }

  /**
   * Formats a {@link Date} as an ISO-8601 instant (e.g. {@code 2024-05-01T00:00:00Z}).
   *
   * @param date timestamp, may be {@code null}
   * @return ISO-8601 string, or {@code null} for {@code null} input
   */
  public static String formatDate(Date date) {
    // Instant.toString prints fractional seconds only when they are nonzero, so an end-of-day
    // bound prints as 23:59:59.999Z.
    return date == null ? null : date.toInstant().toString();
  }
}
