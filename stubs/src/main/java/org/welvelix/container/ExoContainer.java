/*
 * Stand-in for the platform's kernel container: reads the kernel configuration files, creates the
 * components they declare by constructor injection, adds the declared plugins through their target's
 * set-method, starts and stops the components, and finds one by its type.
 */
package org.welvelix.container;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.welvelix.container.configuration.ConfigurationException;
import org.welvelix.container.configuration.ConfigurationUnmarshaller;
import org.welvelix.container.xml.Component;
import org.welvelix.container.xml.ComponentPlugin;
import org.welvelix.container.xml.Configuration;
import org.welvelix.container.xml.InitParams;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;

/**
 * A container of components, keyed by the key (or type) they were declared under.
 */
public class ExoContainer {

  private static final Log LOG = ExoLogger.getLogger(ExoContainer.class);

  private final Map<String, Object> components = new ConcurrentHashMap<>();

  private final Map<String, Component> declared = new LinkedHashMap<>();

  private final Set<String> creating = new HashSet<>();

  private final List<Object> created = new ArrayList<>();

  /**
   * @param type the type asked for
   * @return the component registered under that type, else one of that type, else null
   */
  public <T> T getComponentInstanceOfType(Class<T> type) {
    Object component = components.get(type.getName());
    if (component == null) {
      component = components.values().stream().filter(type::isInstance).findFirst().orElse(null);
    }
    return type.cast(component);
  }

  /**
   * @param type the type asked for
   * @return every component of that type
   */
  public <T> List<T> getComponentInstancesOfType(Class<T> type) {
    return components.values().stream().filter(type::isInstance).map(type::cast).toList();
  }

  /**
   * Reads the configuration files (a later component of the same key replaces an earlier one),
   * creates every declared component, in dependency order, then every plugin, calling the target's
   * set-method with it, then calls each component's start() if it has one.
   *
   * @param configurations the kernel configuration files
   * @throws Exception when a file can't be read, a class is missing, a component can't be created
   *           or a plugin can't be added
   */
  public void configure(List<URL> configurations) throws Exception {
    List<ComponentPlugin> plugins = new ArrayList<>();
    for (URL url : configurations) {
      Configuration configuration = new ConfigurationUnmarshaller().unmarshall(url);
      configuration.getComponents().forEach(component -> declared.put(component.getKey(), component));
      plugins.addAll(configuration.getComponentPlugins());
    }
    for (Component component : declared.values()) {
      create(component);
    }
    for (ComponentPlugin plugin : plugins) {
      Object target = components.get(plugin.getTargetComponent());
      if (target == null) {
        target = getComponentInstanceOfType(load(plugin.getTargetComponent()));
      }
      Object instance = instantiate(load(plugin.getType()), plugin.getInitParams());
      if (plugin.getName() != null) {
        call(instance, "setName", plugin.getName());
      }
      if (target == null || !call(target, plugin.getSetMethod(), instance)) {
        throw new ConfigurationException("Cannot add " + plugin.getType() + " to " + plugin.getTargetComponent() + " by "
            + plugin.getSetMethod());
      }
    }
    for (Object component : created) {
      call(component, "start");
    }
  }

  /**
   * Calls each created component's stop() if it has one, in the reverse order of their creation.
   */
  public synchronized void stop() {
    for (int i = created.size() - 1; i >= 0; i--) {
      try {
        call(created.remove(i), "stop");
      } catch (Exception e) {
        LOG.warn("Error stopping a component", e);
      }
    }
  }

  private Object create(Component component) throws Exception {
    Object instance = components.get(component.getKey());
    if (instance == null) {
      if (!creating.add(component.getKey())) {
        throw new ConfigurationException("Dependency cycle through " + component.getKey());
      }
      instance = instantiate(load(component.getType()), component.getInitParams());
      components.put(component.getKey(), instance);
      created.add(instance);
      creating.remove(component.getKey());
    }
    return instance;
  }

  private Object instantiate(Class<?> type, InitParams params) throws Exception {
    Constructor<?> constructor = null;
    for (Constructor<?> candidate : type.getConstructors()) {
      boolean provided = true;
      for (Class<?> parameter : candidate.getParameterTypes()) {
        provided &= parameter == InitParams.class || provide(parameter, false) != null;
      }
      if (provided && (constructor == null || candidate.getParameterCount() > constructor.getParameterCount())) {
        constructor = candidate;
      }
    }
    if (constructor == null) {
      throw new ConfigurationException("No public constructor of " + type.getName() + " takes what the container holds");
    }
    Class<?>[] parameters = constructor.getParameterTypes();
    Object[] arguments = new Object[parameters.length];
    for (int i = 0; i < parameters.length; i++) {
      if (parameters[i] == InitParams.class) {
        arguments[i] = params != null ? params : new InitParams();
      } else {
        arguments[i] = provide(parameters[i], true);
      }
    }
    return constructor.newInstance(arguments);
  }

  /**
   * @param type a constructor parameter type
   * @param create whether a declared component of that type is created, else only found
   * @return this container, a component of that type, or (not creating) its declaration; else null
   */
  private Object provide(Class<?> type, boolean create) throws Exception {
    if (type.isInstance(this)) {
      return this;
    }
    Component component = declared.get(type.getName());
    if (component == null) {
      Object instance = getComponentInstanceOfType(type);
      if (instance != null) {
        return instance;
      }
      for (Component other : declared.values()) {
        if (component == null && type.isAssignableFrom(load(other.getType()))) {
          component = other;
        }
      }
    }
    return component == null || !create ? component : create(component);
  }

  private static boolean call(Object target, String name, Object... arguments) throws Exception {
    for (Method method : target.getClass().getMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == arguments.length
          && (arguments.length == 0 || method.getParameterTypes()[0].isInstance(arguments[0]))) {
        method.invoke(target, arguments);
        return true;
      }
    }
    return false;
  }

  private static Class<?> load(String name) throws ClassNotFoundException {
    return Class.forName(name, true, Thread.currentThread().getContextClassLoader());
  }
}
