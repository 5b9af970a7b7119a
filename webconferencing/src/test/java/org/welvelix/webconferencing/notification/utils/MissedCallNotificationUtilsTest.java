/*
 * Checks the helpers that build the link of a missed-call notification and classify the call. A
 * user call links to the caller's profile. A space call looks up the space by the pretty name held
 * in OWNER_ID and links to it by its id. Any other call type, or a space whose link cannot be
 * resolved, yields null, which stands for the home page. SpaceService is reached through
 * CommonsUtils.getService, so setUp stubs it on the same static mock that supplies the domain.
 */
package org.welvelix.webconferencing.notification.utils;

import static org.welvelix.webconferencing.notification.utils.MissedCallNotificationUtils.getAbsoluteCallLink;
import static org.welvelix.webconferencing.notification.utils.MissedCallNotificationUtils.getCallLink;
import static org.welvelix.webconferencing.notification.utils.MissedCallNotificationUtils.isEndedCall;
import static org.welvelix.webconferencing.notification.utils.MissedCallNotificationUtils.isGroupCall;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.CALLER_ID;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.CALL_ENDED;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.CALL_TYPE;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.OWNER_ID;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.social.core.service.LinkProvider;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.social.notification.LinkProviderUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

/**
 * The tests of the missed calls utilities.
 *
 */
class MissedCallNotificationUtilsTest {

  private MockedStatic<LinkProvider> links;

  private MockedStatic<CommonsUtils> services;

  /**
   * Plain mock handed out by the static lookup; a pretty name that is not stubbed answers null.
   */
  private SpaceService               spaceService;

  @BeforeEach
  void setUp() {
    links = mockStatic(LinkProvider.class);
    services = mockStatic(CommonsUtils.class);

    spaceService = mock(SpaceService.class);
    // The space tests depend on this stub to hand their mocked SpaceService to the code under
    // test.
    services.when(() -> CommonsUtils.getService(SpaceService.class)).thenReturn(spaceService);
  }

  @AfterEach
  void tearDown() {
    links.close();
    services.close();
  }

  @Test
  void aMissedUserCallLeadsToTheCallerProfile() {
    // The profile comes from CALLER_ID ("root"), not from OWNER_ID.
    links.when(() -> LinkProvider.getUserProfileUri("root")).thenReturn("/portal/dw/profile/root");

    assertEquals("/portal/dw/profile/root", getCallLink(notification("user")));
  }

  @Test
  void aMissedSpaceCallLeadsToTheSpace() {
    var space = new Space();
    space.setId("12");
    // The owner id "marketing" is looked up as a pretty name, and the link is then built from the
    // space id "12", not from the name.
    when(spaceService.getSpaceByPrettyName("marketing")).thenReturn(space);
    links.when(() -> LinkProvider.getSpaceLink("12")).thenReturn("/portal/s/12");

    assertEquals("/portal/s/12", getCallLink(notification("space")));
  }

  @Test
  void aMissedCallOfARemovedSpaceLeadsToTheHomePage() {
    var space = new Space();
    space.setId("12");
    when(spaceService.getSpaceByPrettyName("marketing")).thenReturn(space);
    // A removed space shows up as ObjectNotFoundException from getSpaceLink; the expected null
    // below shows the exception is caught rather than thrown to the caller.
    links.when(() -> LinkProvider.getSpaceLink("12")).thenThrow(new ObjectNotFoundException("removed"));

    assertNull(getCallLink(notification("space")));
    // "chat_room" has no link of its own, so it takes the same null path as a removed space.
    assertNull(getCallLink(notification("chat_room")));
  }

  @Test
  void anEmailLinksThePageOnTheServerDomain() {
    links.when(() -> LinkProvider.getUserProfileUri("root")).thenReturn("/portal/dw/profile/root");
    services.when(CommonsUtils::getCurrentDomain).thenReturn("https://host");

    assertEquals("https://host/portal/dw/profile/root", getAbsoluteCallLink(notification("user")));
  }

  @Test
  void anEmailLinksThePortalHomePageByDefault() {
    try (MockedStatic<LinkProviderUtils> baseUrls = mockStatic(LinkProviderUtils.class)) {
      // When there is no relative link, the absolute link falls back to the portal base URL
      // instead of a path on the domain.
      baseUrls.when(LinkProviderUtils::getBaseUrl).thenReturn("https://host/portal");

      assertEquals("https://host/portal", getAbsoluteCallLink(notification("chat_room")));
    }
  }

  @Test
  void onlyAUserCallIsNotAGroupCall() {
    // Only "user" is one-to-one; every other call type counts as a group call.
    assertFalse(isGroupCall(notification("user")));
    assertTrue(isGroupCall(notification("space")));
    assertTrue(isGroupCall(notification("chat_room")));
  }

  @Test
  void onlyACallNotifiedAsEndedHasEnded() {
    var notification = notification("space");

    // Without a CALL_ENDED value the call has not ended.
    assertFalse(isEndedCall(notification));

    // with() changes the same NotificationInfo, so the second check sees the flag on the object
    // built above.
    notification.with(CALL_ENDED.getKey(), "true");
    assertTrue(isEndedCall(notification));
  }

  /**
   * The caller "root" and the owner "marketing" are fixed; only the call type varies.
   */
  private NotificationInfo notification(String callType) {
    return NotificationInfo.instance()
                           .with(CALLER_ID.getKey(), "root")
                           .with(CALL_TYPE.getKey(), callType)
                           .with(OWNER_ID.getKey(), "marketing");
  }

}
