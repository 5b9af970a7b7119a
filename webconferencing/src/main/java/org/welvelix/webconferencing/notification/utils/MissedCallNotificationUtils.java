/*
 * Reads the call details stored as owner parameters of a missed-call notification: whether the
 * call went to a group, whether it ended, and where its link should point. getCallLink picks the
 * caller profile for user calls, or a space link for space calls, looking the space up by the
 * owner id as a pretty name. getAbsoluteCallLink prefixes that link with the current domain, or
 * falls back to the base URL when getCallLink gives null.
 */
package org.welvelix.webconferencing.notification.utils;

import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.social.core.service.LinkProvider;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.social.notification.LinkProviderUtils;

/**
 * Utils class for the notifications of missed calls.
 */
public final class MissedCallNotificationUtils {
  private MissedCallNotificationUtils() {
  }

  /**
   * Tells whether the call of this notification is a group call, that is any call not made
   * to a single user.
   *
   * @param notification the notification
   * @return {@code true} when the call was made to a group
   */
  public static boolean isGroupCall(NotificationInfo notification) {
    // Any call type other than "user", including a missing one, counts as a group call.
    return !"user".equals(notification.getValueOwnerParameter(NotificationConstants.CALL_TYPE.getKey()));
  }

  /**
   * Tells whether the call of this notification is marked as ended.
   *
   * @param notification the notification
   * @return {@code true} when the call ended
   */
  public static boolean isEndedCall(NotificationInfo notification) {
    // A missing flag reads as false; only "true" in any letter case reads as true.
    return Boolean.parseBoolean(notification.getValueOwnerParameter(NotificationConstants.CALL_ENDED.getKey()));
  }

  /**
   * Answers the link of the call of this notification.
   *
   * @param notification the notification
   * @return the link of the user who called, the link of the called space, {@code null} when
   *         no such link can be found
   */
  public static String getCallLink(NotificationInfo notification) {
    String callType = notification.getValueOwnerParameter(NotificationConstants.CALL_TYPE.getKey());
    if ("user".equals(callType)) {
      return LinkProvider.getUserProfileUri(notification.getValueOwnerParameter(NotificationConstants.CALLER_ID.getKey()));
    }
    if ("space".equals(callType)) {
      Space space =
                  CommonsUtils.getService(SpaceService.class)
                              .getSpaceByPrettyName(notification.getValueOwnerParameter(NotificationConstants.OWNER_ID.getKey()));
      // A pretty name that matches no space, a space whose link throws ObjectNotFoundException,
      // and any call type other than "user" or "space" all end in null.
      if (space != null) {
        try {
          return LinkProvider.getSpaceLink(space.getId());
        } catch (ObjectNotFoundException e) {
          return null;
        }
      }
    }
    return null;
  }

  /**
   * Answers the absolute link of the call of this notification.
   *
   * @param notification the notification
   * @return the URL, the base URL when no call link exists
   */
  public static String getAbsoluteCallLink(NotificationInfo notification) {
    String link = getCallLink(notification);
    return link == null ? LinkProviderUtils.getBaseUrl() : CommonsUtils.getCurrentDomain() + link;
  }
}
