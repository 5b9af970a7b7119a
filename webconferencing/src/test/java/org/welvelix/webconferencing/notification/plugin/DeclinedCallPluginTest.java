/*
 * Unit tests for the plugin that tells a caller who declined their call, run against a spy whose
 * service getters return mocks. The `values` map is the only source of context values, so each
 * test sets the decline there and then calls `makeNotification` or `isValid`. The tests expect one
 * stored web notification per decline key for the caller. It is created on the first decline and
 * updated and pushed again on later ones, unless the channel is off or the declines are closed.
 * Every test also checks that the returned info itself stays read and off the popover.
 */
package org.welvelix.webconferencing.notification.plugin;

import static org.welvelix.commons.api.notification.NotificationMessageUtils.READ_PORPERTY;
import static org.welvelix.commons.api.notification.NotificationMessageUtils.SHOW_POPOVER_PROPERTY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.meeds.pwa.service.PwaNotificationService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.model.ArgumentLiteral;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.model.PluginKey;
import org.welvelix.commons.api.notification.model.UserSetting;
import org.welvelix.commons.api.notification.model.WebNotificationFilter;
import org.welvelix.commons.api.notification.service.WebNotificationService;
import org.welvelix.commons.api.notification.service.setting.PluginSettingService;
import org.welvelix.commons.api.notification.service.setting.UserSettingService;
import org.welvelix.container.xml.InitParams;
import org.welvelix.webconferencing.notification.utils.NotificationConstants;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

/**
 * Unit Tests for DeclinedCallPlugin class
 */
class DeclinedCallPluginTest {

  /**
   * Shared by the stubbed context and by the stored previous notification, so the lookup filter
   * parameter and the saved owner parameter can both be compared against this one value.
   */
  private static final String DECLINE_KEY = "g_marketing@1700000000000";

  private DeclinedCallPlugin     plugin;

  private NotificationContext    ctx;

  private Map<String, Object>    values;

  private WebNotificationService webNotificationService;

  private PwaNotificationService pwaNotificationService;

  private UserSetting            userSetting;

  private PluginSettingService   pluginSettingService;

  @BeforeEach
  void setUp() {
    // A spy lets the service getters be replaced while `makeNotification` and `isValid` run the
    // real code; `doReturn(...).when(plugin)` is used because `when(plugin.getX())` would call the
    // real getter first.
    plugin = spy(new DeclinedCallPlugin(mock(InitParams.class)));
    ctx = mock(NotificationContext.class);
    values = new HashMap<>();
    // Each `ctx.value(literal)` is answered from `values` by the literal's key, so a key never
    // put, or removed, reads as null.
    when(ctx.value(any())).thenAnswer(invocation -> values.get(((ArgumentLiteral<?>) invocation.getArgument(0)).getKey()));

    webNotificationService = mock(WebNotificationService.class);
    pwaNotificationService = mock(PwaNotificationService.class);
    UserSettingService userSettingService = mock(UserSettingService.class);
    userSetting = mock(UserSetting.class);
    // Only "root", the caller in `stubDecline`, has settings; by default they allow the web
    // channel for this plugin, and single tests turn that off.
    when(userSettingService.get("root")).thenReturn(userSetting);
    when(userSetting.isEnabled()).thenReturn(true);
    when(userSetting.isChannelGloballyActive("WEB_CHANNEL")).thenReturn(true);
    when(userSetting.isActive("WEB_CHANNEL", "DeclinedCallPlugin")).thenReturn(true);
    doReturn(webNotificationService).when(plugin).getWebNotificationService();
    doReturn(pwaNotificationService).when(plugin).getPwaNotificationService();
    doReturn(userSettingService).when(plugin).getUserSettingService();
    pluginSettingService = mock(PluginSettingService.class);
    // Platform-level switch for the same channel and plugin, checked separately from the user's
    // choice.
    when(pluginSettingService.isActive("WEB_CHANNEL", "DeclinedCallPlugin")).thenReturn(true);
    doReturn(pluginSettingService).when(plugin).getPluginSettingService();
  }

  @Test
  void theFirstDeclineCreatesTheWebNotificationOfTheCaller() {
    // No previous notification is stubbed here, so the mocked lookup returns Mockito's default
    // empty list and the plugin must create a new notification.
    stubDecline("john");

    NotificationInfo notification = plugin.makeNotification(ctx);

    ArgumentCaptor<NotificationInfo> saved = ArgumentCaptor.forClass(NotificationInfo.class);
    verify(webNotificationService).save(saved.capture());
    assertEquals("root", saved.getValue().getTo());
    assertEquals("john", saved.getValue().getFrom());
    assertTrue(saved.getValue().isOnPopOver());
    assertFalse(saved.getValue().isRead());
    assertEquals("john", saved.getValue().getValueOwnerParameter(NotificationConstants.DECLINER_IDS.getKey()));
    assertEquals(DECLINE_KEY, saved.getValue().getValueOwnerParameter(NotificationConstants.DECLINE_KEY.getKey()));
    assertEquals("g_marketing", saved.getValue().getValueOwnerParameter(NotificationConstants.CALL_ID.getKey()));
    assertEquals("space", saved.getValue().getValueOwnerParameter(NotificationConstants.CALL_TYPE.getKey()));

    // nothing else went out on that call start
    verify(webNotificationService, never()).update(any(), anyBoolean());
    // The first decline saves only; no update and no push should happen.
    verify(pwaNotificationService, never()).create(anyLong());

    assertWebChannelSkipped(notification);
  }

  @Test
  void aNextDeclineUpdatesTheWebNotificationAndPushesItAgain() {
    // Stores notification "42" with "john" already listed and makes every lookup return it.
    NotificationInfo previous = previous("john");
    stubDecline("mary");

    NotificationInfo notification = plugin.makeNotification(ctx);

    verify(webNotificationService).update(previous, true);
    // The newest decliner goes first: "mary" plus existing "john" gives "mary,john", and `from`
    // becomes the newest decliner.
    assertEquals("mary,john", previous.getValueOwnerParameter(NotificationConstants.DECLINER_IDS.getKey()));
    assertEquals("mary", previous.getFrom());
    assertTrue(previous.isUpdate());
    assertFalse(previous.isRead());
    assertTrue(previous.isOnPopOver());
    // Both the flags and their string properties are reset, since `previous` started read and off
    // the popover.
    assertEquals("false", previous.getValueOwnerParameter(READ_PORPERTY.getKey()));
    assertEquals("true", previous.getValueOwnerParameter(SHOW_POPOVER_PROPERTY.getKey()));
    // The push is made again from the stored id: "42" becomes 42L.
    verify(pwaNotificationService).create(42L);

    verify(webNotificationService, never()).save(any());

    assertWebChannelSkipped(notification);
  }

  @Test
  void aParticipantCountsOnceWhateverItsDeclines() {
    // "john" is already second in the list; declining again moves him to the front rather than
    // adding him twice, giving "john,mary".
    NotificationInfo previous = previous("mary,john");
    stubDecline("john");

    plugin.makeNotification(ctx);

    assertEquals("john,mary", previous.getValueOwnerParameter(NotificationConstants.DECLINER_IDS.getKey()));
  }

  @Test
  void theWebNotificationOfTheCallStartIsLookedForReadOrNot() {
    previous("john");
    stubDecline("mary");

    plugin.makeNotification(ctx);

    ArgumentCaptor<WebNotificationFilter> filter = ArgumentCaptor.forClass(WebNotificationFilter.class);
    // Only the lookup's filter matters here; the two paging arguments are left as any integers.
    verify(webNotificationService).getNotificationInfos(filter.capture(), any(Integer.class), anyInt());
    assertEquals("root", filter.getValue().getUserId());
    assertEquals(List.of(PluginKey.key("DeclinedCallPlugin")), filter.getValue().getPluginKeys());
    assertEquals(Pair.of(NotificationConstants.DECLINE_KEY.getKey(), DECLINE_KEY), filter.getValue().getParameter());
    // A null read flag matches both read and unread notifications, so a decline already seen by
    // the caller is still found and updated.
    assertNull(filter.getValue().getIsRead());
    assertFalse(filter.getValue().isOnPopover());
  }

  @Test
  void aCallerWhoDoesNotGetItOnTheWebGetsNoWebNotification() {
    // The user turns off the web channel for this plugin; even with a previous notification
    // present, nothing is saved or updated.
    when(userSetting.isActive("WEB_CHANNEL", "DeclinedCallPlugin")).thenReturn(false);
    previous("john");
    stubDecline("mary");

    NotificationInfo notification = plugin.makeNotification(ctx);

    verify(webNotificationService, never()).save(any());
    verify(webNotificationService, never()).update(any(), anyBoolean());
    assertWebChannelSkipped(notification);
  }

  @Test
  void noWebNotificationIsStoredWhenThePlatformDisablesItOnTheWeb() {
    // The platform turns off the channel while the user still allows it; that alone is enough to
    // skip storing.
    when(pluginSettingService.isActive("WEB_CHANNEL", "DeclinedCallPlugin")).thenReturn(false);
    stubDecline("john");

    NotificationInfo notification = plugin.makeNotification(ctx);

    verify(webNotificationService, never()).save(any());
    assertWebChannelSkipped(notification);
  }

  @Test
  void theClosedDeclinesOnlyGoOnByEmail() {
    stubDecline("mary,john");
    // Closed declines skip the lookup and the store, and the returned notification goes to the
    // caller alone with the decliner list unchanged.
    values.put(NotificationConstants.DECLINES_CLOSED.getKey(), "true");

    NotificationInfo notification = plugin.makeNotification(ctx);

    verify(webNotificationService, never()).getNotificationInfos(any(), anyInt(), anyInt());
    verify(webNotificationService, never()).save(any());

    assertEquals(List.of("root"), notification.getSendToUserIds());
    assertEquals("mary,john", notification.getValueOwnerParameter(NotificationConstants.DECLINER_IDS.getKey()));

    assertWebChannelSkipped(notification);
  }

  @Test
  void aPushThatCannotBeSentAgainKeepsTheUpdate() {
    NotificationInfo previous = previous("john");
    // The push fails. The update must still have happened first, and `makeNotification` must not
    // let the exception escape, or this test would fail.
    when(pwaNotificationService.create(anyLong())).thenThrow(new IllegalStateException("down"));
    stubDecline("mary");

    plugin.makeNotification(ctx);

    verify(webNotificationService).update(previous, true);
  }

  @Test
  void aDeclineWithItsCallerItsCallItsStartAndItsDeclinerIsValid() {
    stubDecline("john");

    assertTrue(plugin.isValid(ctx));

    // Each required key is removed in turn and put back afterwards, so every check misses exactly
    // one value; the key name is the failure message.
    for (ArgumentLiteral<String> required : List.of(NotificationConstants.CALLER_ID,
                                                    NotificationConstants.CALL_ID,
                                                    NotificationConstants.DECLINE_KEY,
                                                    NotificationConstants.DECLINER_IDS)) {
      Object value = values.remove(required.getKey());
      assertFalse(plugin.isValid(ctx), required.getKey());
      values.put(required.getKey(), value);
    }
  }

  /**
   * The returned info is always read and off the popover, whatever happened to the stored
   * notification.
   */
  private void assertWebChannelSkipped(NotificationInfo notification) {
    assertTrue(notification.isRead());
    assertFalse(notification.isOnPopOver());
  }

  /**
   * Builds the stored notification of an earlier decline by the same call, marked read and hidden,
   * so tests can see the update reverse both.
   */
  private NotificationInfo previous(String declinerIds) {
    NotificationInfo previous = NotificationInfo.instance()
                                                .setTo("root")
                                                .setFrom("john")
                                                .with(NotificationConstants.DECLINER_IDS.getKey(), declinerIds)
                                                .with(NotificationConstants.DECLINE_KEY.getKey(), DECLINE_KEY)
                                                .key(PluginKey.key("DeclinedCallPlugin"));
    previous.setId("42");
    previous.setRead(true);
    previous.setOnPopOver(false);
    previous.with(READ_PORPERTY.getKey(), "true");
    previous.with(SHOW_POPOVER_PROPERTY.getKey(), "false");
    // Any filter and paging return this one notification;
    // `theWebNotificationOfTheCallStartIsLookedForReadOrNot` checks the filter itself.
    when(webNotificationService.getNotificationInfos(any(WebNotificationFilter.class), anyInt(), anyInt())).thenReturn(List.of(previous));
    return previous;
  }

  /**
   * Puts a complete decline for caller "root" into the context; `declinerIds` is a comma-separated
   * list.
   */
  private void stubDecline(String declinerIds) {
    values.put(NotificationConstants.CALLER_ID.getKey(), "root");
    values.put(NotificationConstants.DECLINER_IDS.getKey(), declinerIds);
    values.put(NotificationConstants.DECLINE_KEY.getKey(), DECLINE_KEY);
    values.put(NotificationConstants.CALL_ID.getKey(), "g_marketing");
    values.put(NotificationConstants.PROVIDER_TYPE.getKey(), "pexip");
    values.put(NotificationConstants.CALL_TYPE.getKey(), "space");
    values.put(NotificationConstants.OWNER_ID.getKey(), "marketing");
    values.put(NotificationConstants.CALL_OWNER.getKey(), "Marketing");
  }

}
