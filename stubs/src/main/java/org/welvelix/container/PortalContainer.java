/*
 * Stand-in for the platform's portal container: the container of the portal the add-on runs in,
 * started by the host on the kernel configuration files.
 */
package org.welvelix.container;

import java.net.URL;
import java.util.List;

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

  /**
   * Makes a new portal container the current one, creates, joins and starts the components of the
   * configuration files (see {@link #configure(List)}), and stops them when the program ends.
   *
   * @param configurations the kernel configuration files
   * @return the started container
   * @throws Exception when a component can't be created, joined or started
   */
  public static PortalContainer start(List<URL> configurations) throws Exception {
    PortalContainer container = new PortalContainer();
    ExoContainerContext.setCurrentContainer(container);
    container.configure(configurations);
    Runtime.getRuntime().addShutdownHook(new Thread(container::stop));
    return container;
  }
}
