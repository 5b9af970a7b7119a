/*
 * Unit tests for the plugin that tells call participants they missed a call, built from context
 * values alone with no other services. The `values` map answers every `ctx.value` lookup.
 * `stubGroupCall` fills it with a complete missed call, and the tests check the resulting
 * recipients, sender and copied parameters, and which missing values make `isValid` fail.
 */
package org.welvelix.webconferencing.notification.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.model.ArgumentLiteral;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.container.xml.InitParams;
import org.welvelix.webconferencing.notification.utils.NotificationConstants;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Unit Tests for MissedCallPlugin class
 */
class MissedCallPluginTest {

  private MissedCallPlugin    plugin;

  private NotificationContext ctx;

  private Map<String, Object> values;

  @BeforeEach
  void setUp() {
    // A plain instance is enough, as these tests need no service getters stubbed.
    plugin = new MissedCallPlugin(mock(InitParams.class));
    ctx = mock(NotificationContext.class);
    values = new HashMap<>();
    // Context values come from `values` by literal key, so an absent key reads as null.
    when(ctx.value(any())).thenAnswer(invocation -> values.get(((ArgumentLiteral<?>) invocation.getArgument(0)).getKey()));
  }

  @Test
  void theNotificationGoesToTheUserWhoMissedTheCallFromTheCaller() {
    stubGroupCall();

    NotificationInfo notification = plugin.makeNotification(ctx);

    // Recipients come from the participants list and the sender from the caller id; every other
    // call value is expected back as an owner parameter with the same string.
    assertEquals(List.of("john"), notification.getSendToUserIds());
    assertEquals("root", notification.getFrom());
    assertEquals("MissedCallPlugin", notification.getKey().getId());

    assertEquals("call-1", notification.getValueOwnerParameter(NotificationConstants.CALL_ID.getKey()));
    assertEquals("pexip", notification.getValueOwnerParameter(NotificationConstants.PROVIDER_TYPE.getKey()));
    assertEquals("root", notification.getValueOwnerParameter(NotificationConstants.CALLER_ID.getKey()));
    assertEquals("space", notification.getValueOwnerParameter(NotificationConstants.CALL_TYPE.getKey()));
    assertEquals("marketing", notification.getValueOwnerParameter(NotificationConstants.OWNER_ID.getKey()));
    assertEquals("Marketing", notification.getValueOwnerParameter(NotificationConstants.CALL_OWNER.getKey()));
    assertEquals("/avatar", notification.getValueOwnerParameter(NotificationConstants.AVATAR_URL.getKey()));
    assertEquals("true", notification.getValueOwnerParameter(NotificationConstants.CALL_ENDED.getKey()));
  }

  @Test
  void aCompleteMissedCallIsValid() {
    stubGroupCall();

    assertTrue(plugin.isValid(ctx));
  }

  @Test
  void aMissedCallWithoutRecipientCallerOrCallIsNotValid() {
    // Each case starts again from a complete call, because `stubGroupCall` puts every key back and
    // so undoes the previous removal.
    stubGroupCall();
    values.remove(NotificationConstants.CALL_PARTICIPANTS.getKey());
    assertFalse(plugin.isValid(ctx));

    stubGroupCall();
    // A caller id of only whitespace fails validation just as a missing one would.
    values.put(NotificationConstants.CALLER_ID.getKey(), " ");
    assertFalse(plugin.isValid(ctx));

    stubGroupCall();
    values.remove(NotificationConstants.CALL_ID.getKey());
    assertFalse(plugin.isValid(ctx));
  }

  private void stubGroupCall() {
    // Participants are a list of user ids, unlike the single string values around it; here only
    // "john" missed the call.
    values.put(NotificationConstants.CALL_PARTICIPANTS.getKey(), List.of("john"));
    values.put(NotificationConstants.CALLER_ID.getKey(), "root");
    values.put(NotificationConstants.CALL_ID.getKey(), "call-1");
    values.put(NotificationConstants.PROVIDER_TYPE.getKey(), "pexip");
    values.put(NotificationConstants.CALL_TYPE.getKey(), "space");
    values.put(NotificationConstants.OWNER_ID.getKey(), "marketing");
    values.put(NotificationConstants.CALL_OWNER.getKey(), "Marketing");
    values.put(NotificationConstants.AVATAR_URL.getKey(), "/avatar");
    values.put(NotificationConstants.CALL_ENDED.getKey(), "true");
  }

}
