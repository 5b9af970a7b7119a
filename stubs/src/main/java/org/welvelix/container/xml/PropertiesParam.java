/*
 * Stand-in for the platform's kernel configuration: an init parameter holding named properties.
 */
package org.welvelix.container.xml;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A properties-param.
 */
public class PropertiesParam extends Parameter {

  private final Map<String, String> properties = new LinkedHashMap<>();

  /**
   * @param name a property name
   * @return its value, or null when absent
   */
  public String getProperty(String name) {
    return properties.get(name);
  }

  public void setProperty(String name, String value) {
    properties.put(name, value);
  }

  /**
   * @return all properties, by name, in the order they were set
   */
  public Map<String, String> getProperties() {
    return Collections.unmodifiableMap(properties);
  }
}
