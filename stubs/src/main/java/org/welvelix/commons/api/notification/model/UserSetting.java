/*
 * Stand-in for the platform's notification settings of a user: whether notifications are on, per
 * channel and per plugin (all on until switched off), and the colours of the user's mails.
 */
package org.welvelix.commons.api.notification.model;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The notification settings of a user.
 */
public class UserSetting {

  private final Set<String>         inactive    = ConcurrentHashMap.newKeySet();

  private final Map<String, String> mailPalette = new ConcurrentHashMap<>();

  private volatile boolean          enabled     = true;

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * @param channelId a channel
   * @return whether the user gets notifications on that channel
   */
  public boolean isChannelGloballyActive(String channelId) {
    return !inactive.contains(channelId);
  }

  /**
   * @param channelId a channel
   * @param pluginId a plugin
   * @return whether the user gets that plugin's notifications on that channel
   */
  public boolean isActive(String channelId, String pluginId) {
    return !inactive.contains(channelId + "/" + pluginId);
  }

  /**
   * @param channelId a channel
   * @param pluginId a plugin, or null to switch the whole channel
   * @param active whether the user gets the notifications
   */
  public void setActive(String channelId, String pluginId, boolean active) {
    String key = pluginId == null ? channelId : channelId + "/" + pluginId;
    if (active) {
      inactive.remove(key);
    } else {
      inactive.add(key);
    }
  }

  /**
   * @return the colours of the user's mails by name (surface, text, ...), empty for the light ones
   */
  public Map<String, String> getMailPalette() {
    return mailPalette;
  }
}
