/*
 * Stand-in for the platform's web notification filter: which stored web notifications of a user a
 * lookup matches.
 */
package org.welvelix.commons.api.notification.model;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A lookup of web notifications.
 */
public class WebNotificationFilter {

  private final String              userId;

  private final List<PluginKey>     pluginKeys;

  private final Pair<String, String> parameter;

  private final Boolean             isRead;

  private final boolean             onPopover;

  /**
   * @param userId the recipient
   * @param pluginKeys the plugins matched, all when null
   * @param parameter an owner parameter name and value matched, any when null
   * @param isRead the read state matched, any when null
   * @param onPopover whether only the notifications shown in the popover match
   */
  public WebNotificationFilter(String userId,
                               List<PluginKey> pluginKeys,
                               Pair<String, String> parameter,
                               Boolean isRead,
                               boolean onPopover) {
    this.userId = userId;
    this.pluginKeys = pluginKeys;
    this.parameter = parameter;
    this.isRead = isRead;
    this.onPopover = onPopover;
  }

  public String getUserId() {
    return userId;
  }

  public List<PluginKey> getPluginKeys() {
    return pluginKeys;
  }

  public Pair<String, String> getParameter() {
    return parameter;
  }

  public Boolean getIsRead() {
    return isRead;
  }

  public boolean isOnPopover() {
    return onPopover;
  }
}
