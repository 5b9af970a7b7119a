/*
 * Stand-in for the platform's notification service: holds the notification plugins (set-method
 * addPlugin) and the channels' template providers (set-method registerTemplateProvider), and sends
 * a notification to each of its recipients on the channels their settings and the platform's keep
 * on: the mail channel renders it with the template provider's builder and writes the mail
 * (recipient, subject, HTML body) as a file into the folder of value-param "mail-folder"; the web
 * channel stores it in the web notification store, which pushes it. Value-param "webapp-folder" is
 * the folder that "war:/" template paths are read from.
 */
package org.welvelix.commons.notification.impl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.channel.template.AbstractTemplateBuilder;
import org.welvelix.commons.api.notification.channel.template.TemplateProvider;
import org.welvelix.commons.api.notification.model.ChannelKey;
import org.welvelix.commons.api.notification.model.MessageInfo;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.model.PluginKey;
import org.welvelix.commons.api.notification.model.UserSetting;
import org.welvelix.commons.api.notification.plugin.BaseNotificationPlugin;
import org.welvelix.commons.api.notification.service.WebNotificationService;
import org.welvelix.commons.api.notification.service.setting.PluginSettingService;
import org.welvelix.commons.api.notification.service.setting.UserSettingService;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValueParam;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;

/**
 * Sends notifications.
 */
public class NotificationService {

  private static final Log                               LOG       = ExoLogger.getLogger(NotificationService.class);

  private static final String                            MAIL      = "MAIL_CHANNEL";

  private static final String                            WEB       = "WEB_CHANNEL";

  private final Map<PluginKey, BaseNotificationPlugin>   plugins   = new ConcurrentHashMap<>();

  private final Map<ChannelKey, TemplateProvider>        providers = new ConcurrentHashMap<>();

  private final AtomicLong                               mails     = new AtomicLong();

  private final WebNotificationService                   webNotificationService;

  private final UserSettingService                       userSettingService;

  private final PluginSettingService                     pluginSettingService;

  private final Path                                     mailFolder;

  private final Path                                     webappFolder;

  /**
   * @param initParams value-params "mail-folder" (by default "mails" in the temporary folder) and
   *          "webapp-folder" (by default the working folder)
   * @param webNotificationService the web channel's store
   * @param userSettingService the users' settings
   * @param pluginSettingService the platform's settings
   */
  public NotificationService(InitParams initParams,
                             WebNotificationService webNotificationService,
                             UserSettingService userSettingService,
                             PluginSettingService pluginSettingService) {
    this.webNotificationService = webNotificationService;
    this.userSettingService = userSettingService;
    this.pluginSettingService = pluginSettingService;
    ValueParam mailFolderParam = initParams.getValueParam("mail-folder");
    ValueParam webappFolderParam = initParams.getValueParam("webapp-folder");
    this.mailFolder = mailFolderParam == null ? Path.of(System.getProperty("java.io.tmpdir"), "mails")
                                              : Path.of(mailFolderParam.getValue());
    this.webappFolder = Path.of(webappFolderParam == null ? "" : webappFolderParam.getValue());
  }

  /**
   * @param plugin a notification plugin, found by its key
   */
  public void addPlugin(BaseNotificationPlugin plugin) {
    plugins.put(plugin.getKey(), plugin);
  }

  /**
   * @param provider the template provider of its channel
   */
  public void registerTemplateProvider(TemplateProvider provider) {
    providers.put(provider.getChannelKey(), provider);
  }

  /**
   * Makes the notification with the plugin of the key and sends it to each recipient.
   *
   * @param ctx the context the notification is made from
   * @param key the plugin
   * @return false when no plugin of that key takes the context
   */
  public boolean send(NotificationContext ctx, PluginKey key) {
    BaseNotificationPlugin plugin = plugins.get(key);
    if (plugin == null || !plugin.isValid(ctx)) {
      LOG.warn("No notification {}: no such plugin, or not valid", key);
      return false;
    }
    NotificationInfo notification = plugin.makeNotification(ctx);
    for (String userId : notification.getSendToUserIds()) {
      NotificationInfo message = NotificationInfo.instance().setTo(userId).setFrom(notification.getFrom()).key(key);
      notification.getOwnerParameter().forEach(message::with);
      message.setRead(notification.isRead());
      message.setOnPopOver(notification.isOnPopOver());
      if (isActive(userId, MAIL, key)) {
        mail(ctx, message);
      }
      // A notification made read and off the popover was left out of the web by its plugin
      if (isActive(userId, WEB, key) && (!message.isRead() || message.isOnPopOver())) {
        webNotificationService.save(message);
      }
    }
    return true;
  }

  /**
   * @param channelKey a channel
   * @param pluginId a plugin
   * @return the text of the plugin's template on that channel
   * @throws IOException when there is no such template or it can't be read
   */
  public String getTemplate(ChannelKey channelKey, String pluginId) throws IOException {
    TemplateProvider provider = providers.get(channelKey);
    String path = provider == null ? null : provider.getTemplatePath(pluginId);
    if (path == null) {
      throw new IOException("No template of " + pluginId + " on " + channelKey);
    }
    return Files.readString(path.startsWith("war:/") ? webappFolder.resolve(path.substring(5)) : Path.of(path),
                            StandardCharsets.UTF_8);
  }

  private boolean isActive(String userId, String channelId, PluginKey key) {
    UserSetting setting = userSettingService.get(userId);
    return pluginSettingService.isActive(channelId, key.getId()) && setting.isEnabled()
        && setting.isChannelGloballyActive(channelId) && setting.isActive(channelId, key.getId());
  }

  private void mail(NotificationContext ctx, NotificationInfo notification) {
    TemplateProvider provider = providers.get(ChannelKey.key(MAIL));
    AbstractTemplateBuilder builder = provider == null ? null : provider.getTemplateBuilder().get(notification.getKey());
    if (builder == null) {
      return;
    }
    ctx.setNotificationInfo(notification);
    MessageInfo message = builder.buildMessage(ctx);
    if (ctx.getException() != null) {
      LOG.warn("Mail of {} to {} failed to render", notification.getKey(), notification.getTo(), ctx.getException());
    }
    if (message == null) {
      return;
    }
    String name = String.format("%05d-%s-%s.eml", mails.incrementAndGet(), notification.getKey(), notification.getTo());
    try {
      Files.createDirectories(mailFolder);
      Files.writeString(mailFolder.resolve(name),
                        "To: " + notification.getTo() + "\nSubject: " + message.getSubject()
                            + "\nContent-Type: text/html; charset=UTF-8\n\n" + message.getBody(),
                        StandardCharsets.UTF_8);
    } catch (IOException e) {
      LOG.error("Cannot write the mail {}", name, e);
    }
  }
}
