/*
 * Renders the declined-call notification for one channel into a subject and a body. makeMessage
 * returns no message unless the call is closed and has at least one decliner. It then fills the
 * template context with the recipient, the decliner name and avatar, the decliner count and the
 * absolute decline link. One decliner is named from his social identity, while several share a
 * group avatar taken from the notification parameters. HTML-encoded values feed the subject and
 * Groovy body templates, and a template error is handed back through the notification context.
 */
package org.welvelix.webconferencing.notification.provider;

import java.util.List;

import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.channel.template.AbstractTemplateBuilder;
import org.welvelix.commons.api.notification.model.ChannelKey;
import org.welvelix.commons.api.notification.model.MessageInfo;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.service.template.TemplateContext;
import org.welvelix.commons.notification.mail.MailPalette;
import org.welvelix.commons.notification.template.TemplateUtils;
import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.commons.utils.HTMLEntityEncoder;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.notification.LinkProviderUtils;
import org.welvelix.social.notification.plugin.SocialNotificationUtils;
import org.welvelix.webconferencing.notification.utils.DeclinedCallNotificationUtils;
import org.welvelix.webconferencing.notification.utils.NotificationConstants;

public class DeclinedCallTemplateBuilder extends AbstractTemplateBuilder {

  /**
   * Selects which channel's template is used; it is fixed at construction, one builder per
   * channel.
   */
  private final ChannelKey channelKey; // NOSONAR

  public DeclinedCallTemplateBuilder(ChannelKey channelKey) {
    this.channelKey = channelKey;
  }

  @Override
  protected MessageInfo makeMessage(NotificationContext ctx) {
    NotificationInfo notification = ctx.getNotificationInfo();

    // Only for a closed call with at least one decliner
    List<String> declinerIds = DeclinedCallNotificationUtils.getDeclinerIds(notification);
    // Returning null produces no message for an open call or for one that nobody declined.
    if (!DeclinedCallNotificationUtils.isClosed(notification) || declinerIds.isEmpty()) {
      return null;
    }

    HTMLEntityEncoder encoder = HTMLEntityEncoder.getInstance();
    TemplateContext templateContext = TemplateContext.newChannelInstance(channelKey,
                                                                         notification.getKey().getId(),
                                                                         getLanguage(notification));
    MailPalette.bind(templateContext, notification.getTo());

    // A single decliner gets named with his avatar, several share the group
    // avatar
    String declinerName = "";
    String declinerAvatar;
    if (declinerIds.size() == 1) {
      IdentityManager identityManager = CommonsUtils.getService(IdentityManager.class);
      Identity declinerIdentity = identityManager.getOrCreateUserIdentity(declinerIds.get(0));
      // With no identity, the raw id is shown as the name and getUserAvatarUrl receives null.
      declinerName = declinerIdentity == null ? declinerIds.get(0) : declinerIdentity.getProfile().getFullName();
      declinerAvatar = LinkProviderUtils.getUserAvatarUrl(declinerIdentity == null ? null : declinerIdentity.getProfile());
    } else {
      // Several decliners leave DECLINER_NAME empty.
      declinerAvatar = getGroupAvatarUrl(notification);
    }

    templateContext.put("USER", encoder.encode(notification.getTo()));
    templateContext.put("DECLINER_NAME", encoder.encode(declinerName));
    templateContext.put("DECLINER_AVATAR", encoder.encode(declinerAvatar));
    // The count is plain digits, so it is not encoded.
    templateContext.put("DECLINERS_COUNT", String.valueOf(declinerIds.size()));
    templateContext.put("CALL_LINK", encoder.encode(DeclinedCallNotificationUtils.getAbsoluteDeclineLink(notification)));

    templateContext.put("NOTIFICATION_ID", notification.getId());
    templateContext.put("COMPANY_LINK", LinkProviderUtils.getBaseUrl());
    SocialNotificationUtils.addFooterAndFirstName(notification.getTo(), templateContext);
    String subject = TemplateUtils.processSubject(templateContext);
    String body = TemplateUtils.processGroovy(templateContext);
    // Any template exception is passed to ctx, yet the message is still returned.
    ctx.setException(templateContext.getException());
    return new MessageInfo().subject(subject).body(body).end();
  }

  /**
   * A missing or blank parameter gives the default avatar. A path starting with / is prefixed with
   * the current domain, so /a.png becomes that domain followed by /a.png. Anything else is used
   * unchanged.
   */
  private String getGroupAvatarUrl(NotificationInfo notification) {
    String avatarUrl = notification.getValueOwnerParameter(NotificationConstants.AVATAR_URL.getKey());
    return avatarUrl == null || avatarUrl.isBlank() ? LinkProviderUtils.getUserAvatarUrl(null)
                                                    : avatarUrl.startsWith("/") ? CommonsUtils.getCurrentDomain() + avatarUrl
                                                                                : avatarUrl;
  }

}
