/*
 * Stand-in for the platform's user notification settings: keeps each user's settings in memory,
 * every channel and plugin on.
 */
package org.welvelix.commons.api.notification.service.setting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.welvelix.commons.api.notification.model.UserSetting;

/**
 * The notification settings of the users.
 */
public class UserSettingService {

  private final Map<String, UserSetting> settings = new ConcurrentHashMap<>();

  /**
   * @param userId a user
   * @return the user's settings
   */
  public UserSetting get(String userId) {
    return settings.computeIfAbsent(userId, id -> new UserSetting());
  }
}
