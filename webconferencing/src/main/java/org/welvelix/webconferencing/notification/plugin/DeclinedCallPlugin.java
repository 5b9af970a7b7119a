/*
 * Makes the declined-call notification of the caller. Each decline updates the caller's one web
 * notification of the call start (found by its decline key), naming the newest decliner first,
 * and pushes it again; the first decline creates it. When the call's declines are closed, the
 * notification of all the decliners goes on by mail only. The returned notification is read and
 * off the popover, so the web channel leaves it out.
 */
package org.welvelix.webconferencing.notification.plugin;

import static org.welvelix.commons.api.notification.NotificationMessageUtils.READ_PORPERTY;
import static org.welvelix.commons.api.notification.NotificationMessageUtils.SHOW_POPOVER_PROPERTY;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.AVATAR_URL;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.CALLER_ID;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.CALL_ID;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.CALL_OWNER;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.CALL_TYPE;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.DECLINER_IDS;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.DECLINES_CLOSED;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.DECLINE_KEY;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.OWNER_ID;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.PROVIDER_TYPE;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.model.ArgumentLiteral;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.model.UserSetting;
import org.welvelix.commons.api.notification.model.WebNotificationFilter;
import org.welvelix.commons.api.notification.plugin.BaseNotificationPlugin;
import org.welvelix.commons.api.notification.service.WebNotificationService;
import org.welvelix.commons.api.notification.service.setting.PluginSettingService;
import org.welvelix.commons.api.notification.service.setting.UserSettingService;
import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.container.xml.InitParams;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.webconferencing.notification.utils.DeclinedCallNotificationUtils;

import io.meeds.pwa.service.PwaNotificationService;

/**
 * The notification of declined calls.
 */
public class DeclinedCallPlugin extends BaseNotificationPlugin {

  /** The plugin id. */
  public static final String  ID          = "DeclinedCallPlugin";

  private static final Log    LOG         = ExoLogger.getLogger(DeclinedCallPlugin.class);

  private static final String WEB_CHANNEL = "WEB_CHANNEL";

  /**
   * @param initParams the kernel init params
   */
  public DeclinedCallPlugin(InitParams initParams) {
    super(initParams);
  }

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public boolean isValid(NotificationContext ctx) {
    return StringUtils.isNoneBlank(ctx.value(CALLER_ID), ctx.value(CALL_ID), ctx.value(DECLINE_KEY), ctx.value(DECLINER_IDS));
  }

  @Override
  public NotificationInfo makeNotification(NotificationContext ctx) {
    String callerId = ctx.value(CALLER_ID);
    List<String> declinerIds = DeclinedCallNotificationUtils.split(ctx.value(DECLINER_IDS));
    if (!Boolean.parseBoolean(ctx.value(DECLINES_CLOSED)) && isWebActive(callerId)) {
      List<NotificationInfo> previous =
                                      getWebNotificationService().getNotificationInfos(new WebNotificationFilter(callerId,
                                                                                                                 List.of(getKey()),
                                                                                                                 Pair.of(DECLINE_KEY.getKey(),
                                                                                                                         ctx.value(DECLINE_KEY)),
                                                                                                                 null,
                                                                                                                 false),
                                                                                       0,
                                                                                       1);
      if (previous.isEmpty()) {
        getWebNotificationService().save(notification(ctx, callerId, declinerIds));
      } else {
        update(previous.get(0), declinerIds);
      }
    }
    NotificationInfo notification = notification(ctx, callerId, declinerIds);
    notification.setRead(true);
    notification.setOnPopOver(false);
    return notification;
  }

  protected WebNotificationService getWebNotificationService() {
    return CommonsUtils.getService(WebNotificationService.class);
  }

  protected PwaNotificationService getPwaNotificationService() {
    return CommonsUtils.getService(PwaNotificationService.class);
  }

  protected UserSettingService getUserSettingService() {
    return CommonsUtils.getService(UserSettingService.class);
  }

  protected PluginSettingService getPluginSettingService() {
    return CommonsUtils.getService(PluginSettingService.class);
  }

  private boolean isWebActive(String userId) {
    UserSetting setting = getUserSettingService().get(userId);
    return setting.isEnabled() && setting.isChannelGloballyActive(WEB_CHANNEL) && setting.isActive(WEB_CHANNEL, ID)
        && getPluginSettingService().isActive(WEB_CHANNEL, ID);
  }

  /**
   * A new notification to the caller, from the first decliner, unread and shown in the popover.
   */
  private NotificationInfo notification(NotificationContext ctx, String callerId, List<String> declinerIds) {
    NotificationInfo notification = NotificationInfo.instance()
                                                    .key(getKey())
                                                    .setTo(callerId)
                                                    .setFrom(declinerIds.isEmpty() ? null : declinerIds.get(0))
                                                    .to(List.of(callerId));
    for (ArgumentLiteral<String> argument : List.of(CALLER_ID,
                                                    DECLINER_IDS,
                                                    DECLINE_KEY,
                                                    DECLINES_CLOSED,
                                                    CALL_ID,
                                                    PROVIDER_TYPE,
                                                    CALL_TYPE,
                                                    OWNER_ID,
                                                    CALL_OWNER,
                                                    AVATAR_URL)) {
      notification.with(argument.getKey(), ctx.value(argument));
    }
    return notification;
  }

  /**
   * Puts the new decliners first in the stored notification, unread again in the popover, and
   * pushes it again.
   */
  private void update(NotificationInfo notification, List<String> declinerIds) {
    List<String> stored = DeclinedCallNotificationUtils.split(notification.getValueOwnerParameter(DECLINER_IDS.getKey()));
    notification.with(DECLINER_IDS.getKey(),
                      Stream.concat(declinerIds.stream(), stored.stream()).distinct().collect(Collectors.joining(",")));
    notification.setFrom(declinerIds.get(0));
    notification.setUpdate(true);
    notification.setRead(false);
    notification.setOnPopOver(true);
    notification.with(READ_PORPERTY.getKey(), "false");
    notification.with(SHOW_POPOVER_PROPERTY.getKey(), "true");
    getWebNotificationService().update(notification, true);
    try {
      getPwaNotificationService().create(Long.parseLong(notification.getId()));
    } catch (Exception e) {
      LOG.warn("Cannot push again the declines of notification {}", notification.getId(), e);
    }
  }
}
