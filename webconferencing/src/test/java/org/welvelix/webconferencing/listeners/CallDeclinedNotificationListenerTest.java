/*
 * Drives the decline listener with a plain decline event and a closed-declines event, and compares
 * everything it appends to the notification context against an exact map. The real onEvent runs on
 * a spy whose newNotificationContext returns a deep-stubbed mock. That mock's append is wired to
 * record each argument by key, so the whole set of appended values can be asserted at once. The
 * final makeCommand call shows which plugin was chosen.
 */
package org.welvelix.webconferencing.listeners;

import static org.welvelix.webconferencing.notification.utils.NotificationConstants.AVATAR_URL;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.CALLER_ID;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.CALL_ID;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.CALL_OWNER;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.CALL_TYPE;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.DECLINER_IDS;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.DECLINES_CLOSED;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.DECLINE_KEY;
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

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.model.ArgumentLiteral;
import org.welvelix.commons.api.notification.model.PluginKey;
import org.welvelix.services.listener.Event;
import org.welvelix.webconferencing.CallInfo;
import org.welvelix.webconferencing.GroupInfo;
import org.welvelix.webconferencing.IdentityInfo;
import org.welvelix.webconferencing.UserInfo;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A decline is sent to the caller: the group of a group call is sent with it, and the closed declines of a
 * call are sent to the caller too.
 */
class CallDeclinedNotificationListenerTest {

  /**
   * Every call gets this fixed last date; its millisecond value is what follows the @ in the
   * expected decline keys, as in g_marketing@1700000000000.
   */
  private static final Date         STARTED_AT = new Date(1_700_000_000_000L);

  private NotificationContext       ctx;

  private Map<String, Object>       appended;

  private CallDeclinedNotificationListener listener;

  @BeforeEach
  void setUp() {
    // Deep stubs make calls chained after makeCommand return mocks instead of null, so the
    // listener can finish sending without extra stubbing.
    ctx = mock(NotificationContext.class, RETURNS_DEEP_STUBS);
    appended = new HashMap<>();
    // append returns ctx itself, so chained appends keep landing on the recorded mock; a key
    // appended twice keeps only its last value.
    when(ctx.append(any(), any())).thenAnswer(invocation -> {
      appended.put(((ArgumentLiteral) invocation.getArgument(0)).getKey(), invocation.getArgument(1));
      return ctx;
    });
    // doReturn stubs the spy without running the real newNotificationContext, which a when(...)
    // call on a spy would invoke.
    listener = spy(new CallDeclinedNotificationListener());
    doReturn(ctx).when(listener).newNotificationContext();
  }

  @Test
  void aDeclineOfAGroupCallIsSentToTheCallerWithItsGroup() throws Exception {
    GroupInfo space = group();
    space.setAvatarLink("/space-avatar");

    listener.onEvent(new Event<>("exo.webconferencing.callDeclined",
                                 call("g_marketing", space),
                                 Map.of("user_id", "root", "decliner_id", "john")));

    // Comparing the exact map also fails on any extra key. The group owner adds OWNER_ID,
    // CALL_OWNER and AVATAR_URL, CALL_TYPE space comes from the overridden getType, and a plain
    // decline carries no DECLINES_CLOSED.
    assertEquals(Map.of(CALLER_ID.getKey(), "root",
                        DECLINER_IDS.getKey(), "john",
                        DECLINE_KEY.getKey(), "g_marketing@1700000000000",
                        CALL_ID.getKey(), "g_marketing",
                        PROVIDER_TYPE.getKey(), "pexip",
                        CALL_TYPE.getKey(), "space",
                        OWNER_ID.getKey(), "marketing",
                        CALL_OWNER.getKey(), "Marketing",
                        AVATAR_URL.getKey(), "/space-avatar"),
                 appended);
    verify(ctx).makeCommand(PluginKey.key("DeclinedCallPlugin"));
  }

  @Test
  void theClosedDeclinesOfAUserCallAreSentToTheCaller() throws Exception {
    // The closed-declines event uses decliner_ids instead of decliner_id. The user-owned call must
    // yield CALL_TYPE user with no owner or avatar keys, plus DECLINES_CLOSED as the string true.
    listener.onEvent(new Event<>("exo.webconferencing.callDeclinesClosed",
                                 call("p_call", new UserInfo("root", "Root", "Root")),
                                 Map.of("user_id", "root", "decliner_ids", "john")));

    assertEquals(Map.of(CALLER_ID.getKey(), "root",
                        DECLINER_IDS.getKey(), "john",
                        DECLINE_KEY.getKey(), "p_call@1700000000000",
                        CALL_ID.getKey(), "p_call",
                        PROVIDER_TYPE.getKey(), "pexip",
                        CALL_TYPE.getKey(), "user",
                        DECLINES_CLOSED.getKey(), "true"),
                 appended);
    verify(ctx).makeCommand(PluginKey.key("DeclinedCallPlugin"));
  }

  /**
   * All calls share one last date, so the expected decline keys stay fixed.
   */
  private CallInfo call(String callId, IdentityInfo owner) {
    CallInfo call = new CallInfo(callId, "Call", owner, "pexip");
    call.setLastDate(STARTED_AT);
    return call;
  }

  /**
   * An anonymous subclass lets getType report space without any other setup.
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
