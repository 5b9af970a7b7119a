/*
 * Stand-in for the platform's push notification plugin: turns the web notifications of one plugin
 * into push messages. Declared as a kernel component; the push service finds it in the container.
 */
package io.meeds.pwa.plugin;

import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.services.resources.LocaleConfig;

import io.meeds.pwa.model.PwaNotificationMessage;

/**
 * The push messages of one notification plugin.
 */
public interface PwaNotificationPlugin {

  /**
   * @return the id of the notification plugin handled
   */
  String getId();

  /**
   * @param notification a web notification of that plugin
   * @param localeConfig the recipient's locale
   * @return its push message
   */
  PwaNotificationMessage process(NotificationInfo notification, LocaleConfig localeConfig);
}
