/*
 * Stand-in for the platform's kernel container: holds the components of the running program and
 * finds one by its type.
 */
package org.welvelix.container;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A container of components, keyed by the type they were registered under.
 */
public class ExoContainer {

  private final Map<Class<?>, Object> components = new ConcurrentHashMap<>();

  /**
   * @param key the type the component is found by
   * @param component the component
   */
  public void registerComponentInstance(Class<?> key, Object component) {
    components.put(key, component);
  }

  /**
   * @param type the type asked for
   * @return the component registered under that type, else one of that type, else null
   */
  public <T> T getComponentInstanceOfType(Class<T> type) {
    Object component = components.get(type);
    if (component == null) {
      component = components.values().stream().filter(type::isInstance).findFirst().orElse(null);
    }
    return type.cast(component);
  }
}
