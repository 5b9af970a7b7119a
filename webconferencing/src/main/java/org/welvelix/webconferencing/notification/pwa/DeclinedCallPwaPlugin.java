/*
 * Makes the push message of a declined-call notification: the one decliner by name, leading to
 * their profile, or the number of decliners, leading to the portal home.
 */
package org.welvelix.webconferencing.notification.pwa;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;

import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.services.resources.LocaleConfig;
import org.welvelix.services.resources.ResourceBundleService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.webconferencing.notification.plugin.DeclinedCallPlugin;
import org.welvelix.webconferencing.notification.utils.DeclinedCallNotificationUtils;

import io.meeds.pwa.model.PwaNotificationMessage;
import io.meeds.pwa.plugin.PwaNotificationPlugin;

/**
 * The push of declined calls.
 */
public class DeclinedCallPwaPlugin implements PwaNotificationPlugin {

  private final ResourceBundleService resourceBundleService;

  private final IdentityManager       identityManager;

  /**
   * @param resourceBundleService the strings of the message
   * @param identityManager the identities of the decliners
   */
  public DeclinedCallPwaPlugin(ResourceBundleService resourceBundleService, IdentityManager identityManager) {
    this.resourceBundleService = resourceBundleService;
    this.identityManager = identityManager;
  }

  @Override
  public String getId() {
    return DeclinedCallPlugin.ID;
  }

  @Override
  public PwaNotificationMessage process(NotificationInfo notification, LocaleConfig localeConfig) {
    Locale locale = localeConfig.getLocale();
    List<String> declinerIds = DeclinedCallNotificationUtils.getDeclinerIds(notification);
    PwaNotificationMessage message = new PwaNotificationMessage();
    if (declinerIds.size() == 1) {
      Identity decliner = identityManager.getOrCreateUserIdentity(declinerIds.get(0));
      message.setTitle(MessageFormat.format(resourceBundleService.getSharedString("pwa.notification.webconferencing.declinedcall.one",
                                                                                  locale),
                                            decliner == null ? declinerIds.get(0) : decliner.getProfile().getFullName()));
    } else {
      message.setTitle(MessageFormat.format(resourceBundleService.getSharedString("pwa.notification.webconferencing.declinedcall.several",
                                                                                  locale),
                                            String.valueOf(declinerIds.size())));
    }
    String link = DeclinedCallNotificationUtils.getDeclineLink(notification);
    message.setUrl(link == null ? "/portal" : link);
    return message;
  }
}
