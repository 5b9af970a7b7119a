/*
 * Stand-in for the platform's notification plugin helpers: the language a user is notified in.
 */
package org.welvelix.commons.api.notification.plugin;

import java.util.Locale;

/**
 * Notification plugin helpers.
 */
public final class NotificationPluginUtils {

  private NotificationPluginUtils() {
  }

  /**
   * @param userId a user
   * @return the user's language: the stand-in platform has one, English
   */
  public static String getLanguage(String userId) {
    return Locale.ENGLISH.getLanguage();
  }
}
