/*
 * Stand-in for the platform's start of a module's Spring application within the portal: runs the
 * module's Spring Boot application as its own web application on localhost, with an embedded server,
 * its REST servlet under /<web app>/rest (application-common.properties).
 */
package io.meeds.spring.kernel;

import java.util.Arrays;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Superclass of a module's Spring application; its static members start one.
 */
public class PortalApplicationContextInitializer {

  /**
   * Starts the Spring application of a module on localhost.
   * 
   * @param application the module's application class
   * @param webApp the name of its web application, the context path of its URLs
   * @param port the HTTP port
   * @param args Spring Boot arguments, e.g. {@code --name=value} properties
   * @return the running application context
   */
  public static ConfigurableApplicationContext start(Class<? extends PortalApplicationContextInitializer> application,
                                                     String webApp,
                                                     int port,
                                                     String... args) {
    return new SpringApplicationBuilder(application).main(application)
                                                    .properties("server.port=" + port,
                                                                "server.servlet.context-path=/" + webApp)
                                                    .run(args);
  }

  /**
   * Starts the Spring application of a module on localhost.
   * 
   * @param args the application class name, the web application name, the HTTP port, then Spring
   *          Boot arguments
   * @throws ClassNotFoundException when the application class is not found
   */
  public static void main(String[] args) throws ClassNotFoundException {
    start(Class.forName(args[0]).asSubclass(PortalApplicationContextInitializer.class),
          args[1],
          Integer.parseInt(args[2]),
          Arrays.copyOfRange(args, 3, args.length));
  }
}
