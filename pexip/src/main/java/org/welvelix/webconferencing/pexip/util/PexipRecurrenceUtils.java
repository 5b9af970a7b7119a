package org.welvelix.webconferencing.pexip.util;

import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.MonthDay;
import java.time.Year;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PexipRecurrenceUtils {

  public static final String BY_DAY = "byDay";

  public static final String BY_MONTH_DAY = "byMonthDay";

  public static final String BY_MONTH = "byMonth";

  public static final String FREQUENCY = "frequency";

  public static final String INTERVAL = "interval";

  public static final String UNTIL = "until";

  public static final String COUNT = "count";

  /**
   * The maximum span in years of a {@code COUNT} recurrence materialized into an end date: a longer
   * series gets no end date.
   */
  public static final int    MAX_SERIES_YEARS      = 100;

  /**
   * This map is used to map iCal weekday notation to OpenAPI general weekdays ones
   */
  private static final Map<String, String> WEEKDAYS_MAPPING = Map.of("MO",
                                                                   "monday",
                                                                   "TU",
                                                                   "tuesday",
                                                                   "WE",
                                                                   "wednesday",
                                                                   "TH",
                                                                   "thursday",
                                                                   "FR",
                                                                   "friday",
                                                                   "SA",
                                                                   "saturday",
                                                                   "SU",
                                                                   "sunday");

  // Maps iCal weekday notation to the days of the week
  private static final Map<String, DayOfWeek> DAYS_OF_WEEK  = Map.of("MO",
                                                                     DayOfWeek.MONDAY,
                                                                     "TU",
                                                                     DayOfWeek.TUESDAY,
                                                                     "WE",
                                                                     DayOfWeek.WEDNESDAY,
                                                                     "TH",
                                                                     DayOfWeek.THURSDAY,
                                                                     "FR",
                                                                     DayOfWeek.FRIDAY,
                                                                     "SA",
                                                                     DayOfWeek.SATURDAY,
                                                                     "SU",
                                                                     DayOfWeek.SUNDAY);

  private PexipRecurrenceUtils() {
  }

  public static JSONObject formatRecurrence(JSONObject recurrenceJson) {
    JSONObject resultRecurrence = new JSONObject();
    String type = recurrenceJson.getString(FREQUENCY).toLowerCase();
    resultRecurrence.put("type", type);
    resultRecurrence.put("interval", recurrenceJson.getInt(INTERVAL));

    if (hasValue(recurrenceJson, BY_DAY)) {
      JSONArray byDay = new JSONArray();
      for (int i = 0; i < recurrenceJson.getJSONArray(BY_DAY).length(); i++) {
        byDay.put(WEEKDAYS_MAPPING.get(recurrenceJson.getJSONArray(BY_DAY).getString(i)));
      }
      resultRecurrence.put("weekdays", byDay);
    }
    if (hasValue(recurrenceJson, BY_MONTH_DAY)
        && resultRecurrence.getString("type").equals("monthly")) {
      resultRecurrence.put("type", "monthly_by_day");
    }

    if (hasValue(recurrenceJson, BY_MONTH_DAY)
        && hasValue(recurrenceJson, BY_MONTH)
        && resultRecurrence.getString("type").equals("yearly")) {
      resultRecurrence.put("type", "yearly_by_month_and_day");
    }
    return resultRecurrence;
  }

  /**
   * Computes the inclusive end date of a recurrence limited by an {@code UNTIL} date or a {@code COUNT} occurrences
   * count.
   * 
   * @param recurrenceJson - the recurrence object of the OpenAPI schema
   * @param firstOccurrenceDate - the date of the first occurrence
   * @return the end date of the recurrence, or {@code null} when the recurrence is not bounded by a date, spans more
   *         than {@link #MAX_SERIES_YEARS} years or cannot be computed
   */
  public static LocalDate computeRecurrenceEndDate(JSONObject recurrenceJson, LocalDate firstOccurrenceDate) {
    int count = recurrenceJson.optInt(COUNT, 0);
    if (count <= 0) {
      // No occurrences count, bound the recurrence by the until date, when set
      return parseUntil(recurrenceJson.optString(UNTIL, null));
    }
    // Compute the date of the last (count)th occurrence counting the first one
    int interval = Math.max(1, recurrenceJson.optInt(INTERVAL, 1));
    String frequency = recurrenceJson.optString(FREQUENCY, "").toUpperCase();
    LocalDate horizon = firstOccurrenceDate.plusYears(MAX_SERIES_YEARS);
    try {
      LocalDate endDate = switch (frequency) {
      case "DAILY" -> firstOccurrenceDate.plusDays((long) (count - 1) * interval);
      case "WEEKLY" -> computeWeeklyEndDate(recurrenceJson, firstOccurrenceDate, count, interval);
      case "MONTHLY" -> computeMonthlyEndDate(firstOccurrenceDate, count, interval, horizon);
      case "YEARLY" -> computeYearlyEndDate(firstOccurrenceDate, count, interval, horizon);
      default -> null;
      };
      // A series spanning too many years gets no end date
      return endDate != null && ! endDate.isAfter(horizon) ? endDate : null;
    } catch (DateTimeException | ArithmeticException e) {
      return null;
    }
  }

  /**
   * Computes the date of the (count)th monthly occurrence counting the first one, skipping the months without
   * the day of the first occurrence; {@code null} when it falls after the horizon.
   */
  private static LocalDate computeMonthlyEndDate(LocalDate firstOccurrenceDate, int count, int interval, LocalDate horizon) {
    int dayOfMonth = firstOccurrenceDate.getDayOfMonth();
    YearMonth month = YearMonth.from(firstOccurrenceDate);
    YearMonth lastMonth = YearMonth.from(horizon);
    int occurrences = 1;
    while (occurrences < count) {
      month = month.plusMonths(interval);
      if (month.isAfter(lastMonth)) {
        return null;
      }
      if (month.isValidDay(dayOfMonth)) {
        occurrences ++;
      }
    }
    return month.atDay(dayOfMonth);
  }

  private static LocalDate computeYearlyEndDate(LocalDate firstOccurrenceDate, int count, int interval, LocalDate horizon) {
    MonthDay monthDay = MonthDay.from(firstOccurrenceDate);
    Year year = Year.from(firstOccurrenceDate);
    Year lastYear = Year.from(horizon);
    int occurrences = 1;
    while (occurrences < count) {
      year = year.plusYears(interval);
      if (year.isAfter(lastYear)) {
        return null;
      }
      if (monthDay.isValidYear(year.getValue())) {
        occurrences ++;
      }
    }
    return year.atMonthDay(monthDay);
  }

  private static LocalDate computeWeeklyEndDate(JSONObject recurrenceJson, LocalDate firstOccurrenceDate, int count, int interval) {
    Set<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
    if (hasValue(recurrenceJson, BY_DAY)) {
      JSONArray byDay = recurrenceJson.getJSONArray(BY_DAY);
      for (int i = 0; i < byDay.length(); i++) {
        DayOfWeek day = DAYS_OF_WEEK.get(byDay.getString(i));
        if (day != null) {
          days.add(day);
        }
      }
    }
    if (days.isEmpty()) {
      // The weekly recurrence occurs weekly on the occurrence day
      return firstOccurrenceDate.plusWeeks((long) (count - 1) * interval);
    }
    // The weekly recurrence occurs weekly on each occurrence day of the week
    List<DayOfWeek> weekDays = new ArrayList<>(days);
    List<DayOfWeek> firstWeekDays = weekDays.stream()
                                            .filter(day -> day.compareTo(firstOccurrenceDate.getDayOfWeek()) >= 0)
                                            .toList();
    LocalDate firstWeek = firstOccurrenceDate.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
    if (count <= firstWeekDays.size()) {
      // The occurrence index is in the first week
      return firstWeek.with(TemporalAdjusters.nextOrSame(firstWeekDays.get(count - 1)));
    } else {
      // The occurrence index is in a next week
      int remaining = count - firstWeekDays.size() - 1;
      long week = (long) (remaining / weekDays.size() + 1) * interval;
      DayOfWeek day = weekDays.get(remaining % weekDays.size());
      return firstWeek.plusWeeks(week).with(TemporalAdjusters.nextOrSame(day));
    }
  }

  private static LocalDate parseUntil(String until) {
    if (until == null || until.length() < 10) {
      return null;
    }
    try {
      // Only the date part of the UNTIL value is used
      return LocalDate.parse(until.substring(0, 10));
    } catch (DateTimeParseException e) {
      return null;
    }
  }

  private static boolean hasValue(JSONObject json, String key) {
    return json.has(key) && !json.isNull(key);
  }

}
