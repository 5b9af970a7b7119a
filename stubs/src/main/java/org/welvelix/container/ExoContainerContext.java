/*
 * Stand-in for the platform's holder of the current kernel container.
 */
package org.welvelix.container;

/**
 * Holds the container that the running program uses; null before the host starts one.
 */
public final class ExoContainerContext {

  private static volatile ExoContainer current;

  private ExoContainerContext() {
  }

  /**
   * @param container the current container, or null
   */
  public static void setCurrentContainer(ExoContainer container) {
    current = container;
  }

  /**
   * @return the current container, or null
   */
  public static ExoContainer getCurrentContainer() {
    return current;
  }
}
