/*
 * Stand-in for the platform's locale configuration: the locale a user reads the platform in.
 */
package org.welvelix.services.resources;

import java.util.Locale;

/**
 * A locale of the platform.
 */
public class LocaleConfig {

  private final Locale locale;

  /**
   * @param locale the locale
   */
  public LocaleConfig(Locale locale) {
    this.locale = locale;
  }

  public Locale getLocale() {
    return locale;
  }
}
