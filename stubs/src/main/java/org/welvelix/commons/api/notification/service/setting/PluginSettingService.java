/*
 * Stand-in for the platform's notification plugin settings: which plugins the platform sends on
 * which channel, all of them (the running program switches none off).
 */
package org.welvelix.commons.api.notification.service.setting;

/**
 * The platform's switches of the notification plugins per channel.
 */
public class PluginSettingService {

  /**
   * @param channelId a channel
   * @param pluginId a plugin
   * @return whether the platform sends that plugin's notifications on that channel: always, nothing
   *         switches one off
   */
  public boolean isActive(String channelId, String pluginId) {
    return true;
  }
}
