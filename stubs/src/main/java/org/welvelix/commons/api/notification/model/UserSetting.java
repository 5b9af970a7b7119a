/*
 * Stand-in for the platform's notification settings of a user: whether notifications are on, per
 * channel and per plugin (always: the running program switches none off), and the colours of the
 * user's mails.
 */
package org.welvelix.commons.api.notification.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The notification settings of a user.
 */
public class UserSetting {

  private final Map<String, String> mailPalette = new ConcurrentHashMap<>();

  /**
   * @return whether the user gets notifications: always, nothing switches them off
   */
  public boolean isEnabled() {
    return true;
  }

  /**
   * @param channelId a channel
   * @return whether the user gets notifications on that channel: always, nothing switches one off
   */
  public boolean isChannelGloballyActive(String channelId) {
    return true;
  }

  /**
   * @param channelId a channel
   * @param pluginId a plugin
   * @return whether the user gets that plugin's notifications on that channel: always, nothing
   *         switches one off
   */
  public boolean isActive(String channelId, String pluginId) {
    return true;
  }

  /**
   * @return the colours of the user's mails by name (surface, text, ...), empty for the light ones
   */
  public Map<String, String> getMailPalette() {
    return mailPalette;
  }
}
