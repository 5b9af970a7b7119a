/*
 * Stand-in for the platform's push notification service: makes the push message of a stored web
 * notification with the push plugin of the container that handles its plugin, and keeps the
 * messages of each user in memory.
 */
package io.meeds.pwa.service;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.plugin.NotificationPluginUtils;
import org.welvelix.commons.api.notification.service.WebNotificationService;
import org.welvelix.container.ExoContainer;
import org.welvelix.services.resources.LocaleConfig;

import io.meeds.pwa.model.PwaNotificationMessage;
import io.meeds.pwa.plugin.PwaNotificationPlugin;

/**
 * Push notifications.
 */
public class PwaNotificationService {

  private final Map<String, List<PwaNotificationMessage>> messages = new ConcurrentHashMap<>();

  private final WebNotificationService                    webNotificationService;

  private final ExoContainer                              container;

  /**
   * @param webNotificationService the web notifications pushed
   * @param container the container holding the push plugins
   */
  public PwaNotificationService(WebNotificationService webNotificationService, ExoContainer container) {
    this.webNotificationService = webNotificationService;
    this.container = container;
  }

  /**
   * @param notificationId the id of a stored web notification
   * @return its push message, kept for its recipient; null when no push plugin handles it
   */
  public PwaNotificationMessage create(long notificationId) {
    NotificationInfo notification = webNotificationService.getNotificationInfo(String.valueOf(notificationId));
    if (notification == null) {
      throw new IllegalArgumentException("No web notification " + notificationId);
    }
    PwaNotificationPlugin plugin = container.getComponentInstancesOfType(PwaNotificationPlugin.class)
                                            .stream()
                                            .filter(p -> p.getId().equals(notification.getKey().getId()))
                                            .findFirst()
                                            .orElse(null);
    if (plugin == null) {
      return null;
    }
    Locale locale = Locale.forLanguageTag(NotificationPluginUtils.getLanguage(notification.getTo()));
    PwaNotificationMessage message = plugin.process(notification, new LocaleConfig(locale));
    messages.computeIfAbsent(notification.getTo(), userId -> new CopyOnWriteArrayList<>()).add(message);
    return message;
  }

  /**
   * @param userId a user
   * @return the push messages made for the user, oldest first
   */
  public List<PwaNotificationMessage> getMessages(String userId) {
    return messages.getOrDefault(userId, List.of());
  }
}
