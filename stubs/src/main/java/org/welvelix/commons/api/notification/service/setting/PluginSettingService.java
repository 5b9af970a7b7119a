/*
 * Stand-in for the platform's notification plugin settings: which plugins the platform sends on
 * which channel, all of them until switched off.
 */
package org.welvelix.commons.api.notification.service.setting;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The platform's switches of the notification plugins per channel.
 */
public class PluginSettingService {

  private final Set<String> inactive = ConcurrentHashMap.newKeySet();

  /**
   * @param channelId a channel
   * @param pluginId a plugin
   * @return whether the platform sends that plugin's notifications on that channel
   */
  public boolean isActive(String channelId, String pluginId) {
    return !inactive.contains(channelId + "/" + pluginId);
  }

  /**
   * @param channelId a channel
   * @param pluginId a plugin
   * @param active whether the platform sends that plugin's notifications on that channel
   */
  public void setActive(String channelId, String pluginId, boolean active) {
    if (active) {
      inactive.remove(channelId + "/" + pluginId);
    } else {
      inactive.add(channelId + "/" + pluginId);
    }
  }
}
