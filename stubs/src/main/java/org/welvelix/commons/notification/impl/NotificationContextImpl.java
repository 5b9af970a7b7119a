/*
 * Stand-in for the platform's notification context: holds the appended values, and its executor
 * hands each command to the notification service of the current container, which makes the
 * notification with the plugin of the command's key and sends it on the mail and web channels.
 */
package org.welvelix.commons.notification.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.NotificationExecutor;
import org.welvelix.commons.api.notification.command.NotificationCommand;
import org.welvelix.commons.api.notification.model.ArgumentLiteral;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.model.PluginKey;
import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;

/**
 * A notification context.
 */
public class NotificationContextImpl implements NotificationContext {

  private static final Log          LOG    = ExoLogger.getLogger(NotificationContextImpl.class);

  private final Map<String, Object> values = new HashMap<>();

  private NotificationInfo          notificationInfo;

  private Exception                 exception;

  /**
   * @return a new, empty context
   */
  public static NotificationContext cloneInstance() {
    return new NotificationContextImpl();
  }

  @Override
  public NotificationInfo getNotificationInfo() {
    return notificationInfo;
  }

  @Override
  public void setNotificationInfo(NotificationInfo notificationInfo) {
    this.notificationInfo = notificationInfo;
  }

  @Override
  public <T> T value(ArgumentLiteral<T> argument) {
    return argument.cast(values.get(argument.getKey()));
  }

  @Override
  public NotificationContext append(ArgumentLiteral<?> argument, Object value) {
    values.put(argument.getKey(), value);
    return this;
  }

  @Override
  public void setException(Exception exception) {
    this.exception = exception;
  }

  @Override
  public Exception getException() {
    return exception;
  }

  @Override
  public NotificationExecutor getNotificationExecutor() {
    List<NotificationCommand> commands = new ArrayList<>();
    return new NotificationExecutor() {
      @Override
      public NotificationExecutor with(NotificationCommand command) {
        commands.add(command);
        return this;
      }

      @Override
      public boolean execute(NotificationContext ctx) {
        NotificationService notificationService = CommonsUtils.getService(NotificationService.class);
        if (notificationService == null) {
          LOG.warn("No notification service to send {}", commands);
          return false;
        }
        boolean sent = false;
        for (NotificationCommand command : commands) {
          sent |= notificationService.send(ctx, command.getPluginKey());
        }
        commands.clear();
        return sent;
      }
    };
  }

  @Override
  public NotificationCommand makeCommand(PluginKey key) {
    return new NotificationCommand(key);
  }
}
