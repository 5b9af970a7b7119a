/*
 * Renders a call start time as localized text for a recipient's language and time zone. The start
 * time arrives as a string of epoch milliseconds, and blank or non-numeric input gives an empty
 * string rather than an exception.
 */
package org.welvelix.webconferencing.notification.utils;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class RecordingNotificationUtils {

  private RecordingNotificationUtils() {
    throw new IllegalStateException("Utility class");
  }

  /**
   * Formats a call start timestamp in the given language and time zone: a locale-aware date-time
   * followed by the zone name.
   *
   * @param callStartDate the call start timestamp in milliseconds as a string
   * @param language the recipient language, e.g. "fr" or "en-US", English when blank
   * @param zoneId the recipient time zone, e.g. ZoneId.of("Europe/Paris")
   * @return the formatted date and time, or an empty string when no valid start date is available
   */
  public static String formatCallStartDate(String callStartDate, String language, ZoneId zoneId) {
    if (StringUtils.isBlank(callStartDate)) {
      return "";
    }
    long epochMillis;
    try {
      epochMillis = Long.parseLong(callStartDate.trim());
    } catch (NumberFormatException e) {
      return "";
    }
    // Underscore tags such as "fr_FR" are rewritten to "fr-FR" because forLanguageTag reads
    // hyphen-separated tags. A blank language falls back to English.
    Locale locale = StringUtils.isBlank(language) ? Locale.ENGLISH : Locale.forLanguageTag(language.replace('_', '-'));
    ZonedDateTime dateTime = Instant.ofEpochMilli(epochMillis).atZone(zoneId);
    // Prints a MEDIUM date with a SHORT time, then the zone name from pattern "z". zoneId must not
    // be null, since atZone rejects null.
    return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withLocale(locale).format(dateTime)
        + " " + DateTimeFormatter.ofPattern("z", locale).format(dateTime);
  }

}
