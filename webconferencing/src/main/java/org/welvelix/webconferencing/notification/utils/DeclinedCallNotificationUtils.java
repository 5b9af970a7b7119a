/*
 * Turns the decline details stored as owner parameters of a call notification into values for
 * rendering. getDeclinerIds parses the decliner list with split, and getDeclineLink uses that list
 * to build a profile link only when exactly one user declined. getAbsoluteDeclineLink makes that
 * link absolute, or returns the base URL when there is no single decliner. getDeclineKey pairs a
 * call id with its start time, and isClosed reads the closed flag.
 */
package org.welvelix.webconferencing.notification.utils;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.social.core.service.LinkProvider;
import org.welvelix.social.notification.LinkProviderUtils;

/**
 * Utils class for the notifications of declined calls.
 */
public final class DeclinedCallNotificationUtils {
  private DeclinedCallNotificationUtils() {
  }

  /**
   * Identifies a call together with the moment it started.
   *
   * @param callId the call identifier
   * @param startedAt the moment the call started
   * @return the key disambiguating the decline notifications of this call
   */
  public static String getDeclineKey(String callId, Date startedAt) {
    // A null start time is written as 0. Call "c1" started at epoch millisecond 1500 gives
    // "c1@1500", and with no start time it gives "c1@0", so the same call id restarted later gets
    // a different key.
    return callId + "@" + (startedAt == null ? 0 : startedAt.getTime());
  }

  /**
   * Splits a comma separated list of user identifiers, ignoring empty entries.
   *
   * @param userIds the comma separated list
   * @return the distinct user identifiers, order preserved, empty when none is found
   */
  public static List<String> split(String userIds) {
    if (StringUtils.isBlank(userIds)) {
      return List.of();
    }
    // Each entry is trimmed, blank entries are dropped and repeats are removed keeping the first,
    // so " a, b,,a " gives [a, b]. The list from Stream.toList is unmodifiable, as is List.of
    // above.
    return Arrays.stream(userIds.split(",")).map(String::trim).filter(StringUtils::isNotBlank).distinct().toList();
  }

  /**
   * Answers who declined the call of this notification.
   *
   * @param notification the notification
   * @return the identifiers of the users who declined
   */
  public static List<String> getDeclinerIds(NotificationInfo notification) {
    return split(notification.getValueOwnerParameter(NotificationConstants.DECLINER_IDS.getKey()));
  }

  /**
   * Tells whether the declines of this notification are marked as closed.
   *
   * @param notification the notification
   * @return {@code true} when the declines of this notification are closed
   */
  public static boolean isClosed(NotificationInfo notification) {
    // parseBoolean yields false for a missing parameter and true only for "true" in any letter
    // case.
    return Boolean.parseBoolean(notification.getValueOwnerParameter(NotificationConstants.DECLINES_CLOSED.getKey()));
  }

  /**
   * Answers the link of the decliner of this notification, when a single one declined.
   *
   * @param notification the notification
   * @return the link of the decliner profile, {@code null} unless exactly one user declined
   */
  public static String getDeclineLink(NotificationInfo notification) {
    List<String> declinerIds = getDeclinerIds(notification);
    // Zero or several decliners give null.
    return declinerIds.size() == 1 ? LinkProvider.getUserProfileUri(declinerIds.get(0)) : null;
  }

  /**
   * Answers the absolute link of the decliner of this notification.
   *
   * @param notification the notification
   * @return the URL, the base URL unless exactly one user declined
   */
  public static String getAbsoluteDeclineLink(NotificationInfo notification) {
    String link = getDeclineLink(notification);
    // The relative profile path is prefixed with the current domain. With no single decliner, the
    // platform base URL is returned instead.
    return link == null ? LinkProviderUtils.getBaseUrl() : CommonsUtils.getCurrentDomain() + link;
  }
}
