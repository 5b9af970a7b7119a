/*
 * Stand-in for the platform's notification link helpers: the portal's base URL and the absolute
 * avatar URL of a profile.
 */
package org.welvelix.social.notification;

import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.social.core.identity.model.Profile;

/**
 * Links put into notifications.
 */
public final class LinkProviderUtils {

  private static final String DEFAULT_AVATAR = "/portal/images/avatar.png";

  private LinkProviderUtils() {
  }

  /**
   * @param profile a profile, or null
   * @return the absolute URL of its avatar, the default avatar when it has none
   */
  public static String getUserAvatarUrl(Profile profile) {
    String url = profile == null || profile.getAvatarUrl() == null ? DEFAULT_AVATAR : profile.getAvatarUrl();
    return url.startsWith("/") ? CommonsUtils.getCurrentDomain() + url : url;
  }

  /**
   * @return the absolute URL of the portal
   */
  public static String getBaseUrl() {
    return CommonsUtils.getCurrentDomain() + "/portal";
  }
}
