/*
 * Checks the push message that DeclinedCallPwaPlugin builds for a caller whose call was declined.
 * The title comes from a localized template chosen by the number of decliners, and the tap URL
 * comes from DeclinedCallNotificationUtils.getDeclineLink. The resource bundle, identity lookup
 * and locale are mocks prepared before each test. Each process call runs inside a static mock of
 * the utilities that replaces only the decline link.
 */
package org.welvelix.webconferencing.notification.pwa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import io.meeds.pwa.model.PwaNotificationMessage;

import java.util.Locale;

import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.services.resources.LocaleConfig;
import org.welvelix.services.resources.ResourceBundleService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.webconferencing.notification.utils.DeclinedCallNotificationUtils;
import org.welvelix.webconferencing.notification.utils.NotificationConstants;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

/**
 * The push sent to a caller when one or several participants declined the call.
 */
class DeclinedCallPwaPluginTest {

  private DeclinedCallPwaPlugin plugin;

  private LocaleConfig          localeConfig;

  @BeforeEach
  void setUp() {
    ResourceBundleService resourceBundleService = mock(ResourceBundleService.class);
    // Both templates are stubbed for Locale.ENGLISH only, to match localeConfig below; any other
    // locale would get null from the mock.
    when(resourceBundleService.getSharedString("pwa.notification.webconferencing.declinedcall.one",
                                               Locale.ENGLISH)).thenReturn("{0} has declined your call");
    when(resourceBundleService.getSharedString("pwa.notification.webconferencing.declinedcall.several",
                                               Locale.ENGLISH)).thenReturn("{0} participants have declined your call");

    IdentityManager identityManager = mock(IdentityManager.class);
    Identity john = new Identity("1");
    Profile profile = new Profile(john);
    profile.setProperty("fullName", "John Smith");
    john.setProfile(profile);
    // Only "john" resolves to a full name; other ids get null from the mock.
    when(identityManager.getOrCreateUserIdentity("john")).thenReturn(john);

    plugin = new DeclinedCallPwaPlugin(resourceBundleService, identityManager);

    localeConfig = mock(LocaleConfig.class);
    when(localeConfig.getLocale()).thenReturn(Locale.ENGLISH);
  }

  @Test
  void itIsThePushOfTheDeclinedCallNotification() {
    assertEquals("DeclinedCallPlugin", plugin.getId());
  }

  @Test
  void aSingleDeclineNamesTheParticipantAndLeadsToTheirProfile() {
    // One id selects the ".one" template, whose {0} is filled with the resolved full name "John
    // Smith".
    NotificationInfo notification = notification("john");

    try (MockedStatic<DeclinedCallNotificationUtils> utils =
                                                           mockLink(notification,
                                                                    "/portal/dw/profile/john")) {
      PwaNotificationMessage message = plugin.process(notification, localeConfig);

      assertEquals("John Smith has declined your call", message.getTitle());
      // One decliner: the push leads to their profile
      assertEquals("/portal/dw/profile/john", message.getUrl());
    }
  }

  @Test
  void severalDeclinesAreCountedWithoutNamingTheParticipants() {
    // Three ids select the ".several" template with {0} set to 3. mary and paul have no stubbed
    // identity, so the title cannot come from their names.
    NotificationInfo notification = notification("mary,john,paul");

    try (MockedStatic<DeclinedCallNotificationUtils> utils =
                                                           mockLink(notification,
                                                                    "/portal/s/1")) {
      PwaNotificationMessage message = plugin.process(notification, localeConfig);

      assertEquals("3 participants have declined your call", message.getTitle());
      assertEquals("/portal/s/1", message.getUrl());
    }
  }

  /**
   * Returns the static mock still open, so callers close it with try-with-resources.
   * CALLS_REAL_METHODS keeps the other utility methods real, and only getDeclineLink for this
   * notification is replaced.
   */
  private MockedStatic<DeclinedCallNotificationUtils> mockLink(NotificationInfo notification,
                                                               String link) {
    MockedStatic<DeclinedCallNotificationUtils> utils = mockStatic(DeclinedCallNotificationUtils.class,
                                                                   CALLS_REAL_METHODS);
    utils.when(() -> DeclinedCallNotificationUtils.getDeclineLink(notification)).thenReturn(link);
    return utils;
  }

  /**
   * Recipient "root", with the comma-separated ids under DECLINER_IDS; no plugin key or closed
   * flag is set here.
   */
  private NotificationInfo notification(String declinerIds) {
    return NotificationInfo.instance().setTo("root")
                           .with(NotificationConstants.DECLINER_IDS.getKey(), declinerIds);
  }

}
