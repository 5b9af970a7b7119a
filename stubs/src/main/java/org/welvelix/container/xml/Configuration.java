/*
 * Stand-in for the platform's kernel configuration: the components and component plugins a
 * configuration file declares.
 */
package org.welvelix.container.xml;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A read configuration file.
 */
public class Configuration {

  private final Map<String, Component> components = new LinkedHashMap<>();

  private final List<ComponentPlugin> componentPlugins;

  private final String xml;

  /**
   * @param components the declared components; a later one of the same key replaces an earlier one
   * @param componentPlugins the declared plugins of external components
   * @param xml the configuration as XML
   */
  public Configuration(List<Component> components, List<ComponentPlugin> componentPlugins, String xml) {
    components.forEach(component -> this.components.put(component.getKey(), component));
    this.componentPlugins = componentPlugins;
    this.xml = xml;
  }

  /**
   * @param key a component key, or its type when it was declared without key
   * @return the component, or null
   */
  public Component getComponent(String key) {
    return components.get(key);
  }

  /**
   * @return the declared components, in file order
   */
  public Collection<Component> getComponents() {
    return components.values();
  }

  /**
   * @return the declared plugins of external components, in file order
   */
  public List<ComponentPlugin> getComponentPlugins() {
    return componentPlugins;
  }

  /**
   * @return the configuration as XML
   */
  public String toXML() {
    return xml;
  }
}
