/*
 * Stand-in for the platform's social notification helpers: the recipient's name and the link to
 * the notification settings that end a mail.
 */
package org.welvelix.social.notification.plugin;

import org.welvelix.commons.api.notification.service.template.TemplateContext;
import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.commons.utils.HTMLEntityEncoder;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.notification.LinkProviderUtils;

/**
 * Social notification helpers.
 */
public final class SocialNotificationUtils {

  private SocialNotificationUtils() {
  }

  /**
   * Puts FIRSTNAME (the recipient's name, the id when unknown) and FOOTER_LINK (the notification
   * settings page) into the template context.
   *
   * @param userId the recipient
   * @param templateContext the template context of a mail
   */
  public static void addFooterAndFirstName(String userId, TemplateContext templateContext) {
    IdentityManager identityManager = CommonsUtils.getService(IdentityManager.class);
    Identity identity = identityManager == null ? null : identityManager.getOrCreateUserIdentity(userId);
    String name = identity == null || identity.getProfile() == null ? null : identity.getProfile().getFullName();
    templateContext.put("FIRSTNAME", HTMLEntityEncoder.getInstance().encode(name == null ? userId : name));
    templateContext.put("FOOTER_LINK", LinkProviderUtils.getBaseUrl() + "/settings");
  }
}
