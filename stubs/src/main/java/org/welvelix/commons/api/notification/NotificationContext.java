/*
 * Stand-in for the platform's notification context: the values a notification is made of, the
 * notification being sent and the executor that sends it.
 */
package org.welvelix.commons.api.notification;

import org.welvelix.commons.api.notification.command.NotificationCommand;
import org.welvelix.commons.api.notification.model.ArgumentLiteral;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.model.PluginKey;

/**
 * The context of one notification.
 */
public interface NotificationContext {

  /**
   * @return the notification being sent, or null before a plugin made it
   */
  NotificationInfo getNotificationInfo();

  /**
   * @param notification the notification being sent
   */
  void setNotificationInfo(NotificationInfo notification);

  /**
   * @param argument the argument
   * @return its value, or null when not appended
   */
  <T> T value(ArgumentLiteral<T> argument);

  /**
   * @param argument the argument
   * @param value its value
   * @return this context
   */
  NotificationContext append(ArgumentLiteral<?> argument, Object value);

  /**
   * @param exception the error met while rendering the notification, or null
   */
  void setException(Exception exception);

  /**
   * @return the error met while rendering the notification, or null
   */
  Exception getException();

  /**
   * @return the executor sending the commands of this context
   */
  NotificationExecutor getNotificationExecutor();

  /**
   * @param key the plugin of the notification
   * @return the command sending that plugin's notification
   */
  NotificationCommand makeCommand(PluginKey key);
}
