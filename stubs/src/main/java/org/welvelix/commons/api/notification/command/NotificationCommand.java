/*
 * Stand-in for the platform's notification command: sends the notification of one plugin.
 */
package org.welvelix.commons.api.notification.command;

import org.welvelix.commons.api.notification.model.PluginKey;

/**
 * A command naming the plugin that makes the notification.
 */
public class NotificationCommand {

  private final PluginKey pluginKey;

  /**
   * @param pluginKey the plugin that makes the notification
   */
  public NotificationCommand(PluginKey pluginKey) {
    this.pluginKey = pluginKey;
  }

  public PluginKey getPluginKey() {
    return pluginKey;
  }
}
