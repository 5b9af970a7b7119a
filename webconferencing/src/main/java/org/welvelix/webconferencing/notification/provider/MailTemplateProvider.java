/*
 * The mail templates of the call notifications: the missed-call, declined-call and recording
 * builders of the mail channel. The recording builder fills the recording mail with the status,
 * the file and its absolute link, and the call's title (the owner's name when it has none), owner
 * (with its avatar, the default one when it has none) and start in the recipient's language.
 */
package org.welvelix.webconferencing.notification.provider;

import java.time.ZoneId;
import java.util.Objects;

import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.channel.template.AbstractTemplateBuilder;
import org.welvelix.commons.api.notification.channel.template.TemplateProvider;
import org.welvelix.commons.api.notification.model.ArgumentLiteral;
import org.welvelix.commons.api.notification.model.MessageInfo;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.model.PluginKey;
import org.welvelix.commons.api.notification.service.template.TemplateContext;
import org.welvelix.commons.notification.mail.MailPalette;
import org.welvelix.commons.notification.template.TemplateUtils;
import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.commons.utils.HTMLEntityEncoder;
import org.welvelix.container.xml.InitParams;
import org.welvelix.social.notification.LinkProviderUtils;
import org.welvelix.social.notification.plugin.SocialNotificationUtils;
import org.welvelix.webconferencing.notification.plugin.CallRecordingPlugin;
import org.welvelix.webconferencing.notification.plugin.DeclinedCallPlugin;
import org.welvelix.webconferencing.notification.plugin.MissedCallPlugin;
import org.welvelix.webconferencing.notification.utils.NotificationConstants;
import org.welvelix.webconferencing.notification.utils.RecordingNotificationUtils;

/**
 * The mail templates of the call notifications.
 */
public class MailTemplateProvider extends TemplateProvider {

  /**
   * @param initParams the channel id and the template paths
   */
  public MailTemplateProvider(InitParams initParams) {
    super(initParams);
    templateBuilders.put(PluginKey.key(MissedCallPlugin.ID), new MissedCallTemplateBuilder(getChannelKey()));
    templateBuilders.put(PluginKey.key(DeclinedCallPlugin.ID), new DeclinedCallTemplateBuilder(getChannelKey()));
    templateBuilders.put(PluginKey.key(CallRecordingPlugin.ID), new AbstractTemplateBuilder() {
      @Override
      protected MessageInfo makeMessage(NotificationContext ctx) {
        NotificationInfo notification = ctx.getNotificationInfo();
        String language = getLanguage(notification);
        HTMLEntityEncoder encoder = HTMLEntityEncoder.getInstance();
        TemplateContext templateContext = TemplateContext.newChannelInstance(getChannelKey(),
                                                                             notification.getKey().getId(),
                                                                             language);
        MailPalette.bind(templateContext, notification.getTo());

        String owner = parameter(notification, NotificationConstants.CALL_OWNER);
        String title = parameter(notification, NotificationConstants.CALL_TITLE);
        String startDate = parameter(notification, NotificationConstants.CALL_START_DATE);
        templateContext.put("USER", encoder.encode(notification.getTo()));
        templateContext.put("RECORDING_STATUS", encoder.encode(parameter(notification, NotificationConstants.RECORDING_STATUS)));
        templateContext.put("FILE_NAME", encoder.encode(parameter(notification, NotificationConstants.FILE_NAME)));
        templateContext.put("FILE_URL", encoder.encode(absolute(parameter(notification, NotificationConstants.RECORDED_FILE_URL))));
        String avatarUrl = parameter(notification, NotificationConstants.AVATAR_URL);
        templateContext.put("AVATAR_URL", encoder.encode(avatarUrl.isBlank() ? LinkProviderUtils.getUserAvatarUrl(null) : absolute(avatarUrl)));
        templateContext.put("CALL_OWNER", encoder.encode(owner));
        templateContext.put("CALL_TITLE", encoder.encode(title.isBlank() ? owner : title));
        // The start is shown in the recipient's language, in the zone of the platform
        templateContext.put("CALL_START_DATE",
                            startDate.isBlank() ? ""
                                                : encoder.encode(RecordingNotificationUtils.formatCallStartDate(startDate,
                                                                                                                language,
                                                                                                                ZoneId.systemDefault())));

        templateContext.put("NOTIFICATION_ID", notification.getId());
        templateContext.put("COMPANY_LINK", LinkProviderUtils.getBaseUrl());
        SocialNotificationUtils.addFooterAndFirstName(notification.getTo(), templateContext);
        String subject = TemplateUtils.processSubject(templateContext);
        String body = TemplateUtils.processGroovy(templateContext);
        ctx.setException(templateContext.getException());
        return new MessageInfo().subject(subject).body(body).end();
      }
    });
  }

  /**
   * A missing parameter reads as empty.
   */
  private static String parameter(NotificationInfo notification, ArgumentLiteral<String> argument) {
    return Objects.toString(notification.getValueOwnerParameter(argument.getKey()), "");
  }

  /**
   * A path becomes a link of the current domain.
   */
  private static String absolute(String url) {
    return url.startsWith("/") ? CommonsUtils.getCurrentDomain() + url : url;
  }
}
