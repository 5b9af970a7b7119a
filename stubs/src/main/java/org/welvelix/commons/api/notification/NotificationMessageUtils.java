/*
 * Stand-in for the platform's notification message helpers: the names of the web notification
 * properties.
 */
package org.welvelix.commons.api.notification;

import org.welvelix.commons.api.notification.model.ArgumentLiteral;

/**
 * Web notification properties.
 */
public final class NotificationMessageUtils {

  /** Whether the notification was read ("true" or "false"). */
  public static final ArgumentLiteral<String> READ_PORPERTY         = new ArgumentLiteral<>(String.class, "read");

  /** Whether the notification shows in the popover ("true" or "false"). */
  public static final ArgumentLiteral<String> SHOW_POPOVER_PROPERTY = new ArgumentLiteral<>(String.class, "showPopover");

  private NotificationMessageUtils() {
  }
}
