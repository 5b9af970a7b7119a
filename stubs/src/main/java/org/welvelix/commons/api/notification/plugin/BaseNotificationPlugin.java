/*
 * Stand-in for the platform's notification plugin: makes the notification of its kind from a
 * context. Registered with the notification service as a kernel component plugin (set-method
 * addPlugin).
 */
package org.welvelix.commons.api.notification.plugin;

import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.model.PluginKey;
import org.welvelix.container.xml.InitParams;

/**
 * A kind of notification.
 */
public abstract class BaseNotificationPlugin {

  /**
   * @param initParams the kernel init params of the plugin, may be empty
   */
  protected BaseNotificationPlugin(InitParams initParams) {
    // The stand-in reads no plugin configuration.
  }

  /**
   * @return the plugin id
   */
  public abstract String getId();

  /**
   * @return the key of this plugin
   */
  public PluginKey getKey() {
    return PluginKey.key(getId());
  }

  /**
   * @param ctx the context
   * @return the notification, with its recipients
   */
  public abstract NotificationInfo makeNotification(NotificationContext ctx);

  /**
   * @param ctx the context
   * @return whether the context holds what the notification needs
   */
  public abstract boolean isValid(NotificationContext ctx);
}
