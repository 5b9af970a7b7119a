/*
 * Stand-in for the platform's notification executor: runs the commands given to it on a context.
 */
package org.welvelix.commons.api.notification;

import org.welvelix.commons.api.notification.command.NotificationCommand;

/**
 * Sends notifications.
 */
public interface NotificationExecutor {

  /**
   * @param command a command to run
   * @return this executor
   */
  NotificationExecutor with(NotificationCommand command);

  /**
   * Runs the commands given, then forgets them.
   *
   * @param ctx the context the notifications are made from
   * @return true when a notification was sent
   */
  boolean execute(NotificationContext ctx);
}
