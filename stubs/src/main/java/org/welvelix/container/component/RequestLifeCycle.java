/*
 * Stand-in for the platform's request life cycle: a piece of work done outside an HTTP request (a
 * timer task) runs between begin and end, on the given container.
 */
package org.welvelix.container.component;

import org.welvelix.container.ExoContainer;
import org.welvelix.container.ExoContainerContext;

/**
 * Begins and ends a request on a container.
 */
public final class RequestLifeCycle {

  private RequestLifeCycle() {
  }

  /**
   * @param container the container of the request; null keeps the current one
   */
  public static void begin(ExoContainer container) {
    if (container != null) {
      ExoContainerContext.setCurrentContainer(container);
    }
  }

  /**
   * Ends the request begun last.
   */
  public static void end() {
    // The stand-in's container lives as long as the program: nothing to release.
  }
}
