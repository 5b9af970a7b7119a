/*
 * Feeds missed-call events to the listener and checks the exact set of values it appends to the
 * notification context. The listener is a spy whose newNotificationContext returns a deep-stubbed
 * mock, and that mock's append records each key and value into a map. Group calls must add the
 * group's id, name and avatar, user calls must not, and an ended group call must carry CALL_ENDED.
 */
package org.welvelix.webconferencing.listeners;

import static org.welvelix.webconferencing.notification.utils.NotificationConstants.AVATAR_URL;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.CALLER_ID;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.CALL_ENDED;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.CALL_ID;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.CALL_OWNER;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.CALL_PARTICIPANTS;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.CALL_TYPE;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.OWNER_ID;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.PROVIDER_TYPE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.model.ArgumentLiteral;
import org.welvelix.commons.api.notification.model.PluginKey;
import org.welvelix.services.listener.Event;
import org.welvelix.webconferencing.CallInfo;
import org.welvelix.webconferencing.GroupInfo;
import org.welvelix.webconferencing.UserInfo;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A missed call is notified to its recipient: the context carries the group of a group call, and the end of
 * a group call when it has ended.
 */
class CallMissedNotificationListenerTest {

  private NotificationContext       ctx;

  private Map<String, Object>       appended;

  private CallMissedNotificationListener listener;

  @BeforeEach
  void setUp() {
    ctx = mock(NotificationContext.class, RETURNS_DEEP_STUBS);
    appended = new HashMap<>();
    // Returning ctx keeps chained appends on the same recorded mock; a repeated key keeps only its
    // last value.
    when(ctx.append(any(), any())).thenAnswer(invocation -> {
      appended.put(((ArgumentLiteral) invocation.getArgument(0)).getKey(), invocation.getArgument(1));
      return ctx;
    });
    // Spying keeps the real onEvent, while doReturn swaps in the mock context without calling the
    // real factory.
    listener = spy(new CallMissedNotificationListener());
    doReturn(ctx).when(listener).newNotificationContext();
  }

  @Test
  void aMissedGroupCallIsNotifiedWithItsGroup() throws Exception {
    GroupInfo space = group();
    space.setAvatarLink("/space-avatar");

    listener.onEvent(event(new CallInfo("g_marketing", "Marketing", space, "pexip")));

    // CALL_PARTICIPANTS holds only the event's user_id, john, as a one-item list, and CALLER_ID
    // comes from caller_id. OWNER_ID, CALL_OWNER and AVATAR_URL come from the group owner.
    assertEquals(Map.of(CALL_PARTICIPANTS.getKey(), List.of("john"),
                        CALLER_ID.getKey(), "root",
                        CALL_ID.getKey(), "g_marketing",
                        PROVIDER_TYPE.getKey(), "pexip",
                        CALL_TYPE.getKey(), "space",
                        OWNER_ID.getKey(), "marketing",
                        CALL_OWNER.getKey(), "Marketing",
                        AVATAR_URL.getKey(), "/space-avatar"),
                 appended);
    verify(ctx).makeCommand(PluginKey.key("MissedCallPlugin"));
  }

  @Test
  void aMissedUserCallIsNotifiedWithoutGroup() throws Exception {
    // A UserInfo owner gives CALL_TYPE user, and since the map is compared whole, no owner or
    // avatar keys may appear; the provider jitsi passes through unchanged.
    listener.onEvent(event(new CallInfo("p_call", "Root", new UserInfo("root", "Root", "Root"), "jitsi")));

    assertEquals(Map.of(CALL_PARTICIPANTS.getKey(), List.of("john"),
                        CALLER_ID.getKey(), "root",
                        CALL_ID.getKey(), "p_call",
                        PROVIDER_TYPE.getKey(), "jitsi",
                        CALL_TYPE.getKey(), "user"),
                 appended);
    verify(ctx).makeCommand(PluginKey.key("MissedCallPlugin"));
  }

  @Test
  void aMissedGroupCallThatEndedIsNotifiedAsEnded() throws Exception {
    // call_ended true must become CALL_ENDED as the string true. Only that key is checked, so this
    // test makes no claim about the other keys of a group without an avatar link.
    listener.onEvent(new Event<>("exo.webconferencing.callMissed",
                                 new CallInfo("g_marketing", "Marketing", group(), "pexip"),
                                 Map.of("user_id", "john", "caller_id", "root", "call_ended", "true")));

    assertEquals("true", appended.get(CALL_ENDED.getKey()));
  }

  /**
   * Events from this helper carry no call_ended entry, which keeps CALL_ENDED out of the exact
   * maps compared above.
   */
  private Event<CallInfo, Map<? extends String, ? extends String>> event(CallInfo call) {
    return new Event<>("exo.webconferencing.callMissed", call, Map.of("user_id", "john", "caller_id", "root"));
  }

  /**
   * getType is overridden to return space, the value expected as CALL_TYPE.
   */
  private GroupInfo group() {
    return new GroupInfo("marketing", "Marketing") {
      @Override
      public String getType() {
        return "space";
      }
    };
  }

}
