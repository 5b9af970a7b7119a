/*
 * Stand-in for the platform's template builder: renders a notification into the message of one
 * channel.
 */
package org.welvelix.commons.api.notification.channel.template;

import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.model.MessageInfo;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.plugin.NotificationPluginUtils;

/**
 * Renders the notification of a context into a message.
 */
public abstract class AbstractTemplateBuilder {

  /**
   * @param ctx the context holding the notification
   * @return the message, or null when the notification gives none
   */
  protected abstract MessageInfo makeMessage(NotificationContext ctx);

  /**
   * @param notification a notification
   * @return the language of its recipient
   */
  protected String getLanguage(NotificationInfo notification) {
    return NotificationPluginUtils.getLanguage(notification.getTo());
  }

  /**
   * @param ctx the context holding the notification
   * @return the message, or null when the notification gives none
   */
  public MessageInfo buildMessage(NotificationContext ctx) {
    return makeMessage(ctx);
  }
}
