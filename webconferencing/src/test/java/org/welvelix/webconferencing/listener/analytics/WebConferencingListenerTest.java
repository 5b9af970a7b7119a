/*
 * Checks that a declined-call event is turned into one analytics record for the caller.
 * AnalyticsUtils is mocked statically, so the identity lookup can be stubbed and the record passed
 * to addStatisticData can be captured and inspected. The listener is built directly and fed the
 * event, with no container around it.
 */
package org.welvelix.webconferencing.listener.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.meeds.analytics.model.StatisticData;
import io.meeds.analytics.utils.AnalyticsUtils;

import java.util.Map;

import org.welvelix.services.listener.Event;
import org.welvelix.webconferencing.CallInfo;
import org.welvelix.webconferencing.UserInfo;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * A declined call is tracked for the caller, with the type of the call.
 */
class WebConferencingListenerTest {

  @Test
  void aDeclineIsTrackedForTheCallerWithTheCallType() throws Exception {
    // The owner is the user root, and the fourth argument, pexip, is the provider that the record
    // is expected to report as its module.
    CallInfo call = new CallInfo("p_call", "Call", new UserInfo("root", "Root", "Root"), "pexip");
    UserInfo callee = new UserInfo("john", "John", "Smith");
    callee.setState("declined");
    call.addParticipant(callee);

    // The static mock lives only inside this try block and is released when the block closes, so
    // its stubbing cannot leak into other tests.
    try (MockedStatic<AnalyticsUtils> analytics = Mockito.mockStatic(AnalyticsUtils.class)) {
      analytics.when(() -> AnalyticsUtils.getUserIdentityId("root")).thenReturn(7L);

      // user_id names the caller and decliner_id the callee, so the record's user comes from root:
      // that is why only root is stubbed and 7 is expected.
      new WebConferencingListener(null).onEvent(new Event<>("exo.webconferencing.callDeclined", call, Map.of("user_id",
                                                                                                             "root",
                                                                                                             "decliner_id",
                                                                                                             "john",
                                                                                                             "status",
                                                                                                             "ok")));

      ArgumentCaptor<StatisticData> data = ArgumentCaptor.forClass(StatisticData.class);
      // verify without a count expects exactly one call, so a second record for the same event
      // would also fail here.
      analytics.verify(() -> AnalyticsUtils.addStatisticData(data.capture()));
      assertEquals("callDeclined", data.getValue().getOperation());
      assertEquals(7L, data.getValue().getUserId());
      // A UserInfo owner yields the call type user, and the status ok in the event data becomes
      // StatisticStatus.OK.
      assertEquals("user", data.getValue().getParameters().get("callType"));
      assertEquals("pexip", data.getValue().getModule());
      assertEquals(StatisticData.StatisticStatus.OK, data.getValue().getStatus());
    }
  }

}
