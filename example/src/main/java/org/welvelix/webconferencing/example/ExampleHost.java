/*
 * The host's part, which the platform does when it loads the add-on: starts the kernel on the
 * configuration files of the platform stand-ins, of the services, of the webapp, of the Jitsi part and
 * of the host itself (its users, spaces and folders), then the Pexip scheduler stand-in, then the
 * Spring parts of the services and of Pexip, all on localhost.
 */
package org.welvelix.webconferencing.example;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.springframework.context.ConfigurableApplicationContext;
import org.welvelix.container.PortalContainer;
import org.welvelix.pexip.scheduler.PexipSchedulerServer;
import org.welvelix.webconferencing.WebConferencingApplication;
import org.welvelix.webconferencing.pexip.PexipApplication;

import io.meeds.spring.kernel.PortalApplicationContextInitializer;

/**
 * Starts the whole add-on.
 */
public final class ExampleHost {

  /** HTTP port of the services: http://localhost:8080/webconferencing/rest/... */
  public static final int SERVICES_PORT = 8080;

  /** HTTP port of the Pexip part: http://localhost:8081/pexip/rest/... */
  public static final int PEXIP_PORT    = 8081;

  private static ConfigurableApplicationContext services;

  private ExampleHost() {
  }

  /**
   * @return the Spring context of the running services (REST, MCP tool), null before the start
   */
  public static ConfigurableApplicationContext services() {
    return services;
  }

  /**
   * Starts everything, from the project folder or one of its modules.
   *
   * @return the running kernel container, whose components (WebConferencingService...) can be used
   * @throws Exception when a part cannot start
   */
  public static PortalContainer start() throws Exception {
    Path root = Path.of("").toAbsolutePath();
    if (!Files.isDirectory(root.resolve("webapp"))) {
      root = root.getParent();
    }
    System.setProperty("host.root", root.toString());
    ClassLoader loader = ExampleHost.class.getClassLoader();
    List<URL> configurations = new ArrayList<>();
    configurations.add(loader.getResource("conf/platform/configuration.xml"));
    configurations.addAll(Collections.list(loader.getResources("conf/portal/configuration.xml")));
    Path webapp = root.resolve("webapp/src/main/webapp/WEB-INF/conf/webconferencing");
    configurations.add(webapp.resolve("configuration.xml").toUri().toURL());
    configurations.add(webapp.resolve("notification-configuration.xml").toUri().toURL());
    configurations.add(loader.getResource("conf/host-configuration.xml"));
    PortalContainer container = PortalContainer.start(configurations);

    Properties scheduler = new Properties();
    try (InputStream in = loader.getResourceAsStream("pexip-scheduler.properties")) {
      scheduler.load(in);
    }
    PexipSchedulerServer.start(Integer.parseInt(scheduler.getProperty("port")),
                               scheduler.getProperty("clientId"),
                               scheduler.getProperty("publicKey"));
    services = PortalApplicationContextInitializer.start(WebConferencingApplication.class,
                                                         "webconferencing",
                                                         SERVICES_PORT,
                                                         "--spring.profiles.active=mcp-server");
    PortalApplicationContextInitializer.start(PexipApplication.class, "pexip", PEXIP_PORT);
    return container;
  }

  /**
   * @param args none
   * @throws Exception when a part cannot start
   */
  public static void main(String[] args) throws Exception {
    start();
    System.out.println("Services: http://localhost:" + SERVICES_PORT + "/webconferencing/rest/...");
    System.out.println("Pexip:    http://localhost:" + PEXIP_PORT + "/pexip/rest/pexip/...");
  }
}
