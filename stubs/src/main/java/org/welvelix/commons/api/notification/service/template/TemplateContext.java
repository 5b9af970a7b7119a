/*
 * Stand-in for the platform's template context: the variables a notification template is rendered
 * with, for one channel, plugin and language, and the error met rendering it.
 */
package org.welvelix.commons.api.notification.service.template;

import java.util.HashMap;

import org.welvelix.commons.api.notification.model.ChannelKey;

/**
 * The variables of a template, by name.
 */
public class TemplateContext extends HashMap<String, Object> {

  private static final long serialVersionUID = 1L;

  private final ChannelKey  channelKey;

  private final String      pluginId;

  private final String      language;

  private Exception         exception;

  /**
   * @param channelKey the channel
   * @param pluginId the plugin
   * @param language the language of the recipient
   */
  public TemplateContext(ChannelKey channelKey, String pluginId, String language) {
    this.channelKey = channelKey;
    this.pluginId = pluginId;
    this.language = language;
  }

  /**
   * @param channelKey the channel
   * @param pluginId the plugin
   * @param language the language of the recipient
   * @return a new context
   */
  public static TemplateContext newChannelInstance(ChannelKey channelKey, String pluginId, String language) {
    return new TemplateContext(channelKey, pluginId, language);
  }

  public ChannelKey getChannelKey() {
    return channelKey;
  }

  public String getPluginId() {
    return pluginId;
  }

  public String getLanguage() {
    return language;
  }

  public Exception getException() {
    return exception;
  }

  public void setException(Exception exception) {
    this.exception = exception;
  }
}
