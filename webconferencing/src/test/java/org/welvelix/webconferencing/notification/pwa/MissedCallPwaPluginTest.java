/*
 * Checks the title, body and tap URL of the push that MissedCallPwaPlugin builds for a missed
 * call. The caller's full name and the call owner fill a localized template, chosen by whether the
 * call is one-to-one or a group call. A separate template becomes the body once CALL_ENDED is set,
 * and the URL comes from MissedCallNotificationUtils.getCallLink. Each test opens a static mock of
 * those utilities through mockLink inside try-with-resources, and builds its notification with the
 * notification helper.
 */
package org.welvelix.webconferencing.notification.pwa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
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
import org.welvelix.webconferencing.notification.utils.MissedCallNotificationUtils;
import org.welvelix.webconferencing.notification.utils.NotificationConstants;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

/**
 * The push of a missed call, and the one case where the tap does not follow the
 * call link: an ended chat room call.
 */
class MissedCallPwaPluginTest {

  private MissedCallPwaPlugin plugin;

  private LocaleConfig        localeConfig;

  @BeforeEach
  void setUp() {
    ResourceBundleService resourceBundleService = mock(ResourceBundleService.class);
    // The ".user" template takes only the caller name, ".group" takes the caller as {0} and the
    // call owner as {1}, and ".ended" has no placeholders.
    when(resourceBundleService.getSharedString("pwa.notification.webconferencing.missedcall.user",
                                               Locale.ENGLISH)).thenReturn("{0} has tried to call you");
    when(resourceBundleService.getSharedString("pwa.notification.webconferencing.missedcall.group",
                                               Locale.ENGLISH)).thenReturn("{0} has started a group call in {1}");
    when(resourceBundleService.getSharedString("pwa.notification.webconferencing.missedcall.ended",
                                               Locale.ENGLISH)).thenReturn("The call has ended");

    IdentityManager identityManager = mock(IdentityManager.class);
    Identity caller = new Identity("1");
    Profile profile = new Profile(caller);
    profile.setProperty("fullName", "Root Root");
    caller.setProfile(profile);
    // CALLER_ID is "root" in every notification built here, so each title names "Root Root".
    when(identityManager.getOrCreateUserIdentity("root")).thenReturn(caller);

    plugin = new MissedCallPwaPlugin(resourceBundleService, identityManager);

    localeConfig = mock(LocaleConfig.class);
    when(localeConfig.getLocale()).thenReturn(Locale.ENGLISH);
  }

  @Test
  void aMissedUserCallNamesTheCaller() {
    // CALL_TYPE "user" makes the stubbed isGroupCall false. No CALL_OWNER is written because
    // callOwner is null.
    NotificationInfo notification = notification("user", null);

    try (MockedStatic<MissedCallNotificationUtils> utils =
                                                           mockLink(notification, "/portal/dw/profile/root")) {
      PwaNotificationMessage message = plugin.process(notification, localeConfig);

      assertEquals("Root Root has tried to call you", message.getTitle());
      assertEquals("/portal/dw/profile/root", message.getUrl());
    }
  }

  @Test
  void aMissedGroupCallNamesTheCallerAndTheGroup() {
    // CALL_TYPE "space" makes isGroupCall true, so {1} is filled with the owner "Marketing".
    NotificationInfo notification = notification("space", "Marketing");

    try (MockedStatic<MissedCallNotificationUtils> utils = mockLink(notification, "/portal/s/1")) {
      PwaNotificationMessage message = plugin.process(notification, localeConfig);

      assertEquals("Root Root has started a group call in Marketing", message.getTitle());
      assertEquals("/portal/s/1", message.getUrl());
      // The call has not ended: no body
      assertNull(message.getBody());
    }
  }

  @Test
  void aMissedGroupCallThatEndedSaysSo() {
    NotificationInfo notification = notification("space", "Marketing");
    // Only the body changes with this flag; the group title stays the same as in the call that has
    // not ended.
    notification.with(NotificationConstants.CALL_ENDED.getKey(), "true");

    try (MockedStatic<MissedCallNotificationUtils> utils = mockLink(notification, "/portal/s/1")) {
      PwaNotificationMessage message = plugin.process(notification, localeConfig);

      assertEquals("Root Root has started a group call in Marketing", message.getTitle());
      assertEquals("The call has ended", message.getBody());
    }
  }

  @Test
  void anEndedChatRoomCallSaysSoAndOpensTheHomePage() {
    // Chat room calls count as group calls under the stubbed isGroupCall, since only "user" is
    // excluded.
    NotificationInfo notification = notification("chat_room", "Weekly sync");
    notification.with(NotificationConstants.CALL_ENDED.getKey(), "true");

    // A null call link is the case where the plugin is expected to fall back to "/portal".
    try (MockedStatic<MissedCallNotificationUtils> utils = mockLink(notification, null)) {
      PwaNotificationMessage message = plugin.process(notification, localeConfig);

      assertEquals("Root Root has started a group call in Weekly sync", message.getTitle());
      assertEquals("The call has ended", message.getBody());
      // Without a call link, the push opens the home page
      assertEquals("/portal", message.getUrl());
    }
  }

  @Test
  void thePushHandlesTheMissedCallNotification() {
    assertEquals("MissedCallPlugin", plugin.getId());
  }

  /**
   * Unlike the declined-call test, this static mock is created without CALLS_REAL_METHODS, so
   * unstubbed utilities return defaults such as null or false.
   */
  private MockedStatic<MissedCallNotificationUtils> mockLink(NotificationInfo notification,
                                                             String link) {
    MockedStatic<MissedCallNotificationUtils> utils = mockStatic(MissedCallNotificationUtils.class);
    // isGroupCall is computed once, when the stub is made, from CALL_TYPE: "user" gives false,
    // while "space" and "chat_room" give true.
    utils.when(() -> MissedCallNotificationUtils.isGroupCall(notification))
         .thenReturn(!"user".equals(notification.getValueOwnerParameter(NotificationConstants.CALL_TYPE.getKey())));
    utils.when(() -> MissedCallNotificationUtils.getCallLink(notification)).thenReturn(link);
    // isEndedCall runs its real code against the notification, so the CALL_ENDED flag a test sets
    // decides the body.
    utils.when(() -> MissedCallNotificationUtils.isEndedCall(notification)).thenCallRealMethod();
    return utils;
  }

  /**
   * Builds a MissedCallPlugin notification from "root" with the given CALL_TYPE. CALL_OWNER is
   * written only when non-null, so user calls carry no owner.
   */
  private NotificationInfo notification(String callType, String callOwner) {
    NotificationInfo notification = NotificationInfo.instance().key("MissedCallPlugin")
                                                    .with(NotificationConstants.CALLER_ID.getKey(),
                                                          "root")
                                                    .with(NotificationConstants.CALL_TYPE.getKey(),
                                                          callType);
    if (callOwner != null) {
      notification.with(NotificationConstants.CALL_OWNER.getKey(), callOwner);
    }
    return notification;
  }

}
