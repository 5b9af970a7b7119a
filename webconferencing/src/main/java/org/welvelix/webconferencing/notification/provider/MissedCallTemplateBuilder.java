/*
 * Renders the missed-call notification for one channel into a subject and a body. Unlike the
 * declined-call builder, makeMessage always produces a message. It looks up the caller named in
 * the notification parameters, then fills the template with the caller's name and avatar, the
 * group and ended flags, the call owner and both call-link values. Values are HTML-encoded, then
 * the subject and Groovy body are processed, and any template error is passed back through the
 * notification context.
 */
package org.welvelix.webconferencing.notification.provider;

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
import org.welvelix.webconferencing.notification.utils.MissedCallNotificationUtils;
import org.welvelix.webconferencing.notification.utils.NotificationConstants;

public class MissedCallTemplateBuilder extends AbstractTemplateBuilder {

  /**
   * Selects which channel's template is used; it is fixed per builder instance.
   */
  private final ChannelKey channelKey; // NOSONAR

  public MissedCallTemplateBuilder(ChannelKey channelKey) {
    this.channelKey = channelKey;
  }

  @Override
  protected MessageInfo makeMessage(NotificationContext ctx) {
    NotificationInfo notification = ctx.getNotificationInfo();
    HTMLEntityEncoder encoder = HTMLEntityEncoder.getInstance();
    TemplateContext templateContext = TemplateContext.newChannelInstance(channelKey,
                                                                         notification.getKey().getId(),
                                                                         getLanguage(notification));
    MailPalette.bind(templateContext, notification.getTo());

    // The caller and the call owner both come from the notification's owner parameters.
    String callerId = notification.getValueOwnerParameter(NotificationConstants.CALLER_ID.getKey());
    IdentityManager identityManager = CommonsUtils.getService(IdentityManager.class);
    Identity callerIdentity = identityManager.getOrCreateUserIdentity(callerId);
    // Without an identity, the raw caller id is shown as the name and the avatar lookup gets null.
    String callerName = callerIdentity == null ? callerId : callerIdentity.getProfile().getFullName();
    String callOwner = notification.getValueOwnerParameter(NotificationConstants.CALL_OWNER.getKey());

    templateContext.put("USER", encoder.encode(notification.getTo()));
    templateContext.put("CALLER_NAME", encoder.encode(callerName));
    templateContext.put("CALLER_AVATAR", encoder.encode(LinkProviderUtils.getUserAvatarUrl(callerIdentity == null ? null
                                                                                                                  : callerIdentity.getProfile())));
    // The flags are passed as the strings true or false.
    templateContext.put("IS_GROUP", String.valueOf(MissedCallNotificationUtils.isGroupCall(notification)));
    templateContext.put("IS_ENDED", String.valueOf(MissedCallNotificationUtils.isEndedCall(notification)));
    // A missing call owner becomes an empty string rather than null.
    templateContext.put("CALL_OWNER", encoder.encode(callOwner == null ? "" : callOwner));
    templateContext.put("CALL_LINK", encoder.encode(MissedCallNotificationUtils.getAbsoluteCallLink(notification)));
    // HAS_CALL_PAGE tests the raw link from getCallLink, while CALL_LINK carries the absolute form
    // from getAbsoluteCallLink.
    templateContext.put("HAS_CALL_PAGE",
                        String.valueOf(MissedCallNotificationUtils.getCallLink(notification) != null));

    templateContext.put("NOTIFICATION_ID", notification.getId());
    templateContext.put("COMPANY_LINK", LinkProviderUtils.getBaseUrl());
    SocialNotificationUtils.addFooterAndFirstName(notification.getTo(), templateContext);
    String subject = TemplateUtils.processSubject(templateContext);
    String body = TemplateUtils.processGroovy(templateContext);
    // A template exception is recorded on ctx, while the message is still returned.
    ctx.setException(templateContext.getException());
    return new MessageInfo().subject(subject).body(body).end();
  }

}
