/*
 * Loads the webconferencing XML configuration files with the eXo kernel's
 * ConfigurationUnmarshaller and checks that they parse and declare what the service needs. That
 * means the WebConferencingService component with its incoming-call-timeout and leave-grace-time
 * parameters, the missed-call notification plugin, and the PWA plugin with the missed-call
 * listener in the portal configuration. Each test reads its file afresh through the shared read
 * helper.
 */
package org.welvelix.webconferencing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.welvelix.container.configuration.ConfigurationUnmarshaller;
import org.welvelix.container.xml.Component;
import org.welvelix.container.xml.Configuration;
import org.welvelix.webconferencing.listeners.CallMissedNotificationListener;
import org.welvelix.webconferencing.notification.pwa.MissedCallPwaPlugin;
import org.junit.jupiter.api.Test;

/**
 * Unit test for webconferencing configuration files.
 */
class WebConferencingConfigurationTest {

  /**
   * Relative paths are resolved against the working directory, so the tests expect to run from
   * this module's directory with the webapp module as a sibling reached through ".."; the portal
   * file below lies inside this module.
   */
  private static final Path CONFIGURATION =
                                          Path.of("..",
                                                  "webapp",
                                                  "src",
                                                  "main",
                                                  "webapp",
                                                  "WEB-INF",
                                                  "conf",
                                                  "webconferencing",
                                                  "configuration.xml");

  private static final Path NOTIFICATION_CONFIGURATION =
                                                       Path.of("..",
                                                               "webapp",
                                                               "src",
                                                               "main",
                                                               "webapp",
                                                               "WEB-INF",
                                                               "conf",
                                                               "webconferencing",
                                                               "notification-configuration.xml");

  private static final Path PORTAL_CONFIGURATION = Path.of("src", "main", "resources", "conf", "portal", "configuration.xml");

  @Test
  void theServiceConfigurationIsReadByTheKernelWithItsIncomingCallTimeout() throws Exception {
    Configuration configuration = read(CONFIGURATION);

    Component service = configuration.getComponent(WebConferencingService.class.getName());
    assertNotNull(service);
    // Init parameters are compared as the text written in the XML, so "60" must match exactly, not
    // as a number.
    assertEquals("60", service.getInitParams().getValueParam("incoming-call-timeout").getValue());
  }

  @Test
  void theServiceConfigurationGivesALeaveGraceTimeOf0Seconds() throws Exception {
    Configuration configuration = read(CONFIGURATION);

    Component service = configuration.getComponent(WebConferencingService.class.getName());
    assertEquals("0", service.getInitParams().getValueParam("leave-grace-time").getValue());
  }

  @Test
  void theMissedCallNotificationConfigurationIsReadByTheKernel() throws Exception {
    // The notification file is only searched as serialized XML for the plugin name, not looked up
    // as a component.
    assertTrue(read(NOTIFICATION_CONFIGURATION).toXML().contains("MissedCallPlugin"));

    Configuration configuration = read(PORTAL_CONFIGURATION);
    assertNotNull(configuration.getComponent(MissedCallPwaPlugin.class.getName()));
    // The listener is checked by its fully qualified class name anywhere in the serialized XML, so
    // any declaration containing it passes.
    assertTrue(configuration.toXML().contains(CallMissedNotificationListener.class.getName()));
  }

  private Configuration read(Path path) throws Exception {
    // The path is turned into a file URL because the unmarshaller reads from a URL; a fresh
    // unmarshaller is created for each call.
    return new ConfigurationUnmarshaller().unmarshall(path.toUri().toURL());
  }

}
