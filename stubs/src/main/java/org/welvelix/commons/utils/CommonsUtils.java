/*
 * Stand-in for the platform's common helpers: finds a service in the current kernel container and
 * tells the domain the platform is reached at (system property "platform.domain", by default
 * http://localhost:8080).
 */
package org.welvelix.commons.utils;

import org.welvelix.container.ExoContainer;
import org.welvelix.container.ExoContainerContext;

/**
 * Common helpers.
 */
public final class CommonsUtils {

  private CommonsUtils() {
  }

  /**
   * @param type the service type
   * @return the service of the current container, or null when there is no container or service
   */
  public static <T> T getService(Class<T> type) {
    ExoContainer container = ExoContainerContext.getCurrentContainer();
    return container == null ? null : container.getComponentInstanceOfType(type);
  }

  /**
   * @return the scheme, host and port the platform is reached at, without a trailing slash
   */
  public static String getCurrentDomain() {
    return System.getProperty("platform.domain", "http://localhost:8080");
  }
}
