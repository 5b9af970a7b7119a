/*
 * Stand-in for the platform's portal container: the container of the portal the add-on runs in.
 */
package org.welvelix.container;

/**
 * The portal container.
 */
public class PortalContainer extends ExoContainer {

  /**
   * @return the current container when it is the portal container, else null
   */
  public static PortalContainer getInstance() {
    return ExoContainerContext.getCurrentContainer() instanceof PortalContainer portal ? portal : null;
  }
}
