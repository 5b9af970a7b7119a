/*
 * Stand-in for the platform's ISO 8601 formatter: hands on to Jackrabbit's, which writes the form
 * JCR queries read in TIMESTAMP literals.
 */
package org.welvelix.commons.utils;

import java.util.Calendar;

/**
 * ISO 8601 dates.
 */
public final class ISO8601 {

  private ISO8601() {
  }

  /**
   * @param calendar a date in its time zone
   * @return the date as yyyy-MM-ddTHH:mm:ss.SSS with its zone (Z for UTC)
   */
  public static String format(Calendar calendar) {
    return org.apache.jackrabbit.util.ISO8601.format(calendar);
  }
}
