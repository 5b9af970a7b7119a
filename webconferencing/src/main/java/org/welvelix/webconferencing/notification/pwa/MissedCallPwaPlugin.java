/*
 * Makes the push message of a missed-call notification: who called (and in which group), whether
 * the call has ended, and the call's page, the portal home when it has none.
 */
package org.welvelix.webconferencing.notification.pwa;

import java.text.MessageFormat;
import java.util.Locale;

import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.services.resources.LocaleConfig;
import org.welvelix.services.resources.ResourceBundleService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.webconferencing.notification.plugin.MissedCallPlugin;
import org.welvelix.webconferencing.notification.utils.MissedCallNotificationUtils;
import org.welvelix.webconferencing.notification.utils.NotificationConstants;

import io.meeds.pwa.model.PwaNotificationMessage;
import io.meeds.pwa.plugin.PwaNotificationPlugin;

/**
 * The push of a missed call.
 */
public class MissedCallPwaPlugin implements PwaNotificationPlugin {

  private final ResourceBundleService resourceBundleService;

  private final IdentityManager       identityManager;

  /**
   * @param resourceBundleService the strings of the message
   * @param identityManager the identities of the callers
   */
  public MissedCallPwaPlugin(ResourceBundleService resourceBundleService, IdentityManager identityManager) {
    this.resourceBundleService = resourceBundleService;
    this.identityManager = identityManager;
  }

  @Override
  public String getId() {
    return MissedCallPlugin.ID;
  }

  @Override
  public PwaNotificationMessage process(NotificationInfo notification, LocaleConfig localeConfig) {
    Locale locale = localeConfig.getLocale();
    String callerId = notification.getValueOwnerParameter(NotificationConstants.CALLER_ID.getKey());
    Identity caller = identityManager.getOrCreateUserIdentity(callerId);
    String callerName = caller == null ? callerId : caller.getProfile().getFullName();
    PwaNotificationMessage message = new PwaNotificationMessage();
    message.setTitle(MissedCallNotificationUtils.isGroupCall(notification)
        ? MessageFormat.format(resourceBundleService.getSharedString("pwa.notification.webconferencing.missedcall.group", locale),
                               callerName,
                               notification.getValueOwnerParameter(NotificationConstants.CALL_OWNER.getKey()))
        : MessageFormat.format(resourceBundleService.getSharedString("pwa.notification.webconferencing.missedcall.user", locale),
                               callerName));
    message.setBody(MissedCallNotificationUtils.isEndedCall(notification)
        ? resourceBundleService.getSharedString("pwa.notification.webconferencing.missedcall.ended", locale)
        : null);
    String link = MissedCallNotificationUtils.getCallLink(notification);
    message.setUrl(link == null ? "/portal" : link);
    return message;
  }
}
