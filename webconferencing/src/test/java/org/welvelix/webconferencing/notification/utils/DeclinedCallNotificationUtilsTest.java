/*
 * Checks the helpers that group declined-call notifications and build their links, feeding them
 * only NotificationInfo maps made by notification(). A decline key is built from the owner and the
 * call start. The decliner text is split into distinct ids. A single decliner gives a profile
 * link, while several or none give null, which stands for the home page. Static mocks of
 * LinkProvider and CommonsUtils are opened before each test and closed after it, so stubs never
 * carry over between tests; LinkProviderUtils is mocked only inside the tests that need a base
 * URL.
 */
package org.welvelix.webconferencing.notification.utils;

import static org.welvelix.webconferencing.notification.utils.DeclinedCallNotificationUtils.getAbsoluteDeclineLink;
import static org.welvelix.webconferencing.notification.utils.DeclinedCallNotificationUtils.getDeclineLink;
import static org.welvelix.webconferencing.notification.utils.DeclinedCallNotificationUtils.isClosed;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.CALL_TYPE;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.DECLINER_IDS;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.OWNER_ID;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mockStatic;

import java.util.Date;
import java.util.List;

import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.social.core.service.LinkProvider;
import org.welvelix.social.notification.LinkProviderUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

/**
 * The tests of the notification grouping utilities.
 *
 */
class DeclinedCallNotificationUtilsTest {

  /**
   * Static mock of profile URIs; an unstubbed String method of a static mock answers null, so each
   * test stubs the exact profile it expects.
   */
  private MockedStatic<LinkProvider> links;

  /**
   * Static mock that supplies the current domain, which is put in front of relative links for
   * emails.
   */
  private MockedStatic<CommonsUtils> services;

  @BeforeEach
  void setUp() {
    links = mockStatic(LinkProvider.class);
    services = mockStatic(CommonsUtils.class);
  }

  @AfterEach
  void tearDown() {
    // Static mocks are bound to the thread, so leaving one open would make the next mockStatic of
    // the same class fail.
    links.close();
    services.close();
  }

  @Test
  void theDeclinesAreGroupedPerCallStart() {
    // The key joins the owner id and the start in epoch milliseconds with "@"; a missing start
    // becomes 0, so all declines of an owner that have no start share one key.
    assertEquals("g_marketing@1700000000000",
                 DeclinedCallNotificationUtils.getDeclineKey("g_marketing", new Date(1700000000000L)));
    assertEquals("g_marketing@0", DeclinedCallNotificationUtils.getDeclineKey("g_marketing", null));
  }

  @Test
  void theDeclinersAreReadInOrderOnceEach() {
    // Items are trimmed, blank items are dropped and a repeated id keeps only its first position,
    // so this text of four items yields two ids.
    assertEquals(List.of("mary", "john"), DeclinedCallNotificationUtils.split("mary, john,,mary"));
    // Blank and null input both give an empty list rather than null.
    assertEquals(List.of(), DeclinedCallNotificationUtils.split(" "));
    assertEquals(List.of(), DeclinedCallNotificationUtils.split(null));
  }

  @Test
  void onlyTheClosedDeclinesAreClosed() {
    // The flag is read from the plain "DECLINES_CLOSED" key, which notification() never sets, so
    // its absence means not closed.
    assertTrue(isClosed(notification("user", "john").with("DECLINES_CLOSED", "true")));
    assertFalse(isClosed(notification("user", "john")));
  }

  @Test
  void aSingleDeclineLeadsToTheProfileOfTheParticipant() {
    // The single-decline link is the relative profile URI exactly as LinkProvider returns it.
    links.when(() -> LinkProvider.getUserProfileUri("john")).thenReturn("/portal/dw/profile/john");

    assertEquals("/portal/dw/profile/john", getDeclineLink(notification("space", "john")));
  }

  @Test
  void severalDeclinesLeadToTheHomePage() {
    // An empty decliner list takes the same null path as several decliners.
    assertNull(getDeclineLink(notification("space", "mary,john")));
    assertNull(getDeclineLink(notification("user", "")));
  }

  @Test
  void anEmailOfSeveralDeclinesLinksTheHomePage() {
    // try-with-resources closes this extra static mock at the end of the test, separately from the
    // ones closed in tearDown.
    try (MockedStatic<LinkProviderUtils> baseUrls = mockStatic(LinkProviderUtils.class)) {
      baseUrls.when(LinkProviderUtils::getBaseUrl).thenReturn("https://host/portal");

      // With several decliners the absolute link is the portal base URL itself, with no domain
      // added.
      assertEquals("https://host/portal", getAbsoluteDeclineLink(notification("space", "mary,john")));
    }
  }

  @Test
  void anEmailLinksThePageOnTheServerDomain() {
    links.when(() -> LinkProvider.getUserProfileUri("john")).thenReturn("/portal/dw/profile/john");
    services.when(CommonsUtils::getCurrentDomain).thenReturn("https://host");

    assertEquals("https://host/portal/dw/profile/john", getAbsoluteDeclineLink(notification("user", "john")));
  }

  /**
   * Every notification has the owner "marketing"; only the call type and the decliner text vary
   * between tests.
   */
  private NotificationInfo notification(String callType, String declinerIds) {
    return NotificationInfo.instance()
                           .with(CALL_TYPE.getKey(), callType)
                           .with(OWNER_ID.getKey(), "marketing")
                           .with(DECLINER_IDS.getKey(), declinerIds);
  }

}
