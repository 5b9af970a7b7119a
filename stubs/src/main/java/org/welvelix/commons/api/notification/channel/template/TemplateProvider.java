/*
 * Stand-in for the platform's template provider: the template builders of one channel, by plugin,
 * and the template file of each plugin (init params: value-param "channel-id", properties-param
 * "template-paths" mapping a plugin id to its file, "war:/..." meaning the host's webapp folder).
 */
package org.welvelix.commons.api.notification.channel.template;

import java.util.HashMap;
import java.util.Map;

import org.welvelix.commons.api.notification.model.ChannelKey;
import org.welvelix.commons.api.notification.model.PluginKey;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.PropertiesParam;
import org.welvelix.container.xml.ValueParam;

/**
 * The templates of one channel.
 */
public abstract class TemplateProvider {

  /** The builders, by plugin; filled by the subclass. */
  protected final Map<PluginKey, AbstractTemplateBuilder> templateBuilders = new HashMap<>();

  private final ChannelKey                                channelKey;

  private final PropertiesParam                           templatePaths;

  /**
   * @param initParams the channel id and the template paths, both optional
   */
  protected TemplateProvider(InitParams initParams) {
    ValueParam channelId = initParams == null ? null : initParams.getValueParam("channel-id");
    this.channelKey = channelId == null ? null : ChannelKey.key(channelId.getValue());
    this.templatePaths = initParams == null ? null : initParams.getPropertiesParam("template-paths");
  }

  /**
   * @return the channel, or null when not configured
   */
  public ChannelKey getChannelKey() {
    return channelKey;
  }

  /**
   * @return the builders, by plugin
   */
  public Map<PluginKey, AbstractTemplateBuilder> getTemplateBuilder() {
    return templateBuilders;
  }

  /**
   * @param pluginId a plugin
   * @return the path of its template file, or null
   */
  public String getTemplatePath(String pluginId) {
    return templatePaths == null ? null : templatePaths.getProperty(pluginId);
  }
}
