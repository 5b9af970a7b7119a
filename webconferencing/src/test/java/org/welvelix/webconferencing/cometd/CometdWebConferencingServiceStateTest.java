/*
 * Tests drive CometdWebConferencingService against a mocked WebConferencingService and a mocked
 * EXoContinuationBayeux, and check the results by what reaches the web conferencing mock. The
 * grace-time tests pass a CountDownLatch as the task, so an asynchronous run can be seen from the
 * test thread. The channel-removal tests give a stubbed call a state and a last date relative to
 * REMOVED_AT, then call either stopCallOfRemovedChannel or the
 * recordChannelRemoval/stopCallAfterChannelRemoval pair on the inner service. The subscription
 * tests register clients with addCallClient, capture the channel context, and then end one
 * session's subscription.
 */
package org.welvelix.webconferencing.cometd;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.welvelix.services.cache.CacheService;
import org.welvelix.webconferencing.CallInfo;
import org.welvelix.webconferencing.GroupInfo;
import org.welvelix.webconferencing.IdentityInfo;
import org.welvelix.webconferencing.ParticipantNotFoundException;
import org.welvelix.webconferencing.UserInfo;
import org.welvelix.webconferencing.WebConferencingService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mortbay.cometd.continuation.EXoContinuationBayeux;

/**
 * Tests of the {@link CometdWebConferencingService} state: the tasks run after the leave grace time, the updatable call
 * state handling (incl. the decline state), the call stopped when its CometD channel is removed, and the call left
 * when its CometD subscription ends.
 */
class CometdWebConferencingServiceStateTest {

  private static final String CALL_ID         = "pexip-call-1";

  private static final String USER_ID         = "john";

  private static final String CLIENT_ID       = "client-1";

  private static final String SESSION_ID      = "session-1";

  private static final String OTHER_USER_ID   = "mary";

  private static final long   REMOVED_AT      = 1800000000000L;

  /**
   * Built from CALL_ID, so the channel and the stubbed call refer to the same call in the removal
   * and subscription tests.
   */
  private static final String CHANNEL_ID      = "/eXo/Application/WebConferencing/call/" + CALL_ID;

  private WebConferencingService    webConferencing;

  private EXoContinuationBayeux     exoBayeux;

  private CometdWebConferencingService cometdService;

  @BeforeEach
  void setUp() {
    webConferencing = mock(WebConferencingService.class);
    exoBayeux = mock(EXoContinuationBayeux.class);
    // Only the web conferencing and bayeux mocks are stubbed and verified; the other collaborators
    // are null or an unstubbed cache mock.
    cometdService = new CometdWebConferencingService(null, null, webConferencing, exoBayeux, mock(CacheService.class), null);
  }

  @AfterEach
  void tearDown() {
    // Stopping the service after each test shuts down its command threads, as the stop test
    // checks, so that no work started by one test runs on into the next.
    cometdService.stop();
  }

  @Test
  void aTaskAfterTheLeaveGraceRunsOnceTheGraceTimePassed() throws Exception {
    // A grace time of 0 means the task is due at once; the latch gives it up to 5 seconds to run.
    when(webConferencing.getLeaveGraceTime()).thenReturn(0L);
    CountDownLatch ran = new CountDownLatch(1);

    cometdService.afterLeaveGrace(ran::countDown);

    assertTrue(ran.await(5, TimeUnit.SECONDS));
  }

  @Test
  void aTaskAfterTheLeaveGraceDoesNotRunBeforeTheGraceTimePassed() throws Exception {
    // With a grace of 60 the latch must stay closed for the whole 300 ms wait; this proves only
    // that the task did not run that early.
    when(webConferencing.getLeaveGraceTime()).thenReturn(60L);
    CountDownLatch ran = new CountDownLatch(1);

    cometdService.afterLeaveGrace(ran::countDown);

    assertFalse(ran.await(300, TimeUnit.MILLISECONDS));
  }

  @Test
  void declinedIsAnUpdatableState() {
    assertTrue(CometdWebConferencingService.isUpdatableState("declined"));
    // A state outside the updatable set, such as "rejected", is not accepted.
    assertFalse(CometdWebConferencingService.isUpdatableState("rejected"));
  }

  @Test
  void declinedStateDeclinesTheCallForTheSessionUser() throws Exception {
    CallInfo declined = mock(CallInfo.class);
    // The session is subscribed for USER_ID, so the user counts as the session user and the
    // decline goes through.
    when(exoBayeux.isSubscribed(USER_ID, SESSION_ID)).thenReturn(true);
    when(webConferencing.declineCall(CALL_ID, USER_ID, CLIENT_ID)).thenReturn(declined);

    assertSame(declined, cometdService.updateCallState(CALL_ID, "declined", USER_ID, CLIENT_ID, SESSION_ID));

    verify(webConferencing).declineCall(CALL_ID, USER_ID, CLIENT_ID);
    // declineCall must be the only call on the web conferencing mock; the state update adds no
    // other work.
    verifyNoMoreInteractions(webConferencing);
  }

  @Test
  void declinedStateForAnotherUserThanTheSessionOneIsRefused() throws Exception {
    when(exoBayeux.isSubscribed(USER_ID, SESSION_ID)).thenReturn(true);
    // OTHER_USER_ID is not subscribed on the session, so the decline is refused before the web
    // conferencing service is reached.
    when(exoBayeux.isSubscribed(OTHER_USER_ID, SESSION_ID)).thenReturn(false);

    assertThrows(ParticipantNotFoundException.class,
                 () -> cometdService.updateCallState(CALL_ID, "declined", OTHER_USER_ID, CLIENT_ID, SESSION_ID));

    verify(exoBayeux).isSubscribed(OTHER_USER_ID, SESSION_ID);
    verifyNoMoreInteractions(webConferencing);
  }

  @Test
  void anUnknownStateIsRefused() {
    // "rejected" is not an updatable state, so it is refused with an IllegalArgumentException
    // rather than ignored.
    assertThrows(IllegalArgumentException.class,
                 () -> cometdService.updateCallState(CALL_ID, "rejected", USER_ID, CLIENT_ID, SESSION_ID));
  }

  @Test
  void aRunningGroupCallIsStoppedWhenItsChannelIsRemoved() throws Exception {
    // A call owned by a space is a group call, so stopCall gets false, while the user-owned call
    // in the next test gets true.
    CallInfo conference = callOwnedBy(space(), "started");
    when(webConferencing.getCall(CALL_ID)).thenReturn(conference);

    cometdService.stopCallOfRemovedChannel(CALL_ID, REMOVED_AT);

    verify(webConferencing).stopCall(CALL_ID, false);
  }

  @Test
  void aRunningP2PCallIsRemovedWhenItsChannelIsRemoved() throws Exception {
    CallInfo p2pCall = callOwnedBy(new UserInfo(USER_ID, "John", "Smith"), "started");
    when(webConferencing.getCall(CALL_ID)).thenReturn(p2pCall);

    cometdService.stopCallOfRemovedChannel(CALL_ID, REMOVED_AT);

    verify(webConferencing).stopCall(CALL_ID, true);
  }

  @Test
  void aStoppedCallIsNotStoppedAgainWhenItsChannelIsRemoved() throws Exception {
    // A call already in the "stopped" state gets no second stopCall.
    CallInfo stopped = callOwnedBy(space(), "stopped");
    when(webConferencing.getCall(CALL_ID)).thenReturn(stopped);

    cometdService.stopCallOfRemovedChannel(CALL_ID, REMOVED_AT);

    verify(webConferencing, never()).stopCall(anyString(), anyBoolean());
  }

  @Test
  void aCallStartedAgainSinceItsChannelWasRemovedIsNotStopped() throws Exception {
    // The call's last date is 5000 ms after the removal, so the call counts as started again and
    // is left running.
    CallInfo reStarted = callOwnedBy(new UserInfo(USER_ID, "John", "Smith"), "started", REMOVED_AT + 5000);
    when(webConferencing.getCall(CALL_ID)).thenReturn(reStarted);

    cometdService.stopCallOfRemovedChannel(CALL_ID, REMOVED_AT);

    verify(webConferencing, never()).stopCall(anyString(), anyBoolean());
  }

  @Test
  void aCallStartedWithinTheDatePrecisionOfItsChannelRemovalIsNotStopped() throws Exception {
    // The last date of REMOVED_AT - 999 still falls within the date precision of the removal, so
    // the call counts as started again; the default helper date, 60000 ms earlier, is far enough
    // back to be stopped.
    CallInfo reStarted = callOwnedBy(space(), "started", REMOVED_AT - 999);
    when(webConferencing.getCall(CALL_ID)).thenReturn(reStarted);

    cometdService.stopCallOfRemovedChannel(CALL_ID, REMOVED_AT);

    verify(webConferencing, never()).stopCall(anyString(), anyBoolean());
  }

  @Test
  void aCallGoneIsNotStoppedWhenItsChannelIsRemoved() throws Exception {
    // getCall is not stubbed here, so the mock returns null and there is no call to stop.
    cometdService.stopCallOfRemovedChannel(CALL_ID, REMOVED_AT);

    verify(webConferencing, never()).stopCall(anyString(), anyBoolean());
  }

  @Test
  void theCallOfAChannelRemovedAndNotSubscribedAgainIsStopped() throws Exception {
    when(webConferencing.getCall(CALL_ID)).thenReturn(callOwnedBy(space(), "started"));

    // The object returned by recordChannelRemoval marks this removal; handing it back lets the
    // stop check whether the channel has been subscribed again or removed again since then.
    Object removal = cometdService.service.recordChannelRemoval(CHANNEL_ID);
    cometdService.service.stopCallAfterChannelRemoval(CHANNEL_ID, CALL_ID, removal, REMOVED_AT);

    verify(webConferencing).stopCall(CALL_ID, false);
  }

  @Test
  void theCallOfAChannelSubscribedAgainIsNotStopped() throws Exception {
    when(webConferencing.getCall(CALL_ID)).thenReturn(callOwnedBy(space(), "started"));

    Object removal = cometdService.service.recordChannelRemoval(CHANNEL_ID);
    // A client subscribing between the removal and the deferred stop cancels the stop.
    cometdService.service.addCallClient(CHANNEL_ID, "portal", "session-2", USER_ID, "client-2");
    cometdService.service.stopCallAfterChannelRemoval(CHANNEL_ID, CALL_ID, removal, REMOVED_AT);

    verify(webConferencing, never()).stopCall(anyString(), anyBoolean());
  }

  @Test
  void onlyTheLatestRemovalOfAChannelStopsItsCall() throws Exception {
    when(webConferencing.getCall(CALL_ID)).thenReturn(callOwnedBy(space(), "started"));

    Object firstRemoval = cometdService.service.recordChannelRemoval(CHANNEL_ID);
    // A second removal supersedes the first, so the first removal's object no longer leads to a
    // stop.
    Object secondRemoval = cometdService.service.recordChannelRemoval(CHANNEL_ID);

    cometdService.service.stopCallAfterChannelRemoval(CHANNEL_ID, CALL_ID, firstRemoval, REMOVED_AT);
    verify(webConferencing, never()).stopCall(anyString(), anyBoolean());

    cometdService.service.stopCallAfterChannelRemoval(CHANNEL_ID, CALL_ID, secondRemoval, REMOVED_AT);
    verify(webConferencing).stopCall(CALL_ID, false);
  }

  @Test
  void aClientWhoseSubscriptionEndedLeavesTheCall() throws Exception {
    when(webConferencing.getCall(CALL_ID)).thenReturn(callOwnedBy(space(), "started"));
    cometdService.service.addCallClient(CHANNEL_ID, "portal", SESSION_ID, USER_ID, CLIENT_ID);
    // The context captured at subscription time stands for the subscription that later ends.
    CometdWebConferencingService.CallService.CallChannelContext context = cometdService.service.getCallChannelContext(CHANNEL_ID);

    cometdService.service.leaveCallOfEndedSubscription(CHANNEL_ID, CALL_ID, context, SESSION_ID);

    verify(webConferencing).leaveCallFromClient(CALL_ID, USER_ID, CLIENT_ID);
  }

  @Test
  void aClientReconnectedToItsCallDoesNotLeaveIt() throws Exception {
    when(webConferencing.getCall(CALL_ID)).thenReturn(callOwnedBy(space(), "started"));
    cometdService.service.addCallClient(CHANNEL_ID, "portal", SESSION_ID, USER_ID, CLIENT_ID);
    CometdWebConferencingService.CallService.CallChannelContext context = cometdService.service.getCallChannelContext(CHANNEL_ID);
    // The same user and client id come back under a new session, which counts as a reconnection,
    // so no leave is sent.
    cometdService.service.addCallClient(CHANNEL_ID, "portal", "session-2", USER_ID, CLIENT_ID);

    cometdService.service.leaveCallOfEndedSubscription(CHANNEL_ID, CALL_ID, context, SESSION_ID);

    verify(webConferencing, never()).leaveCallFromClient(anyString(), anyString(), anyString());
  }

  @Test
  void theFormerClientOfAReloadedWindowLeavesTheCall() throws Exception {
    when(webConferencing.getCall(CALL_ID)).thenReturn(callOwnedBy(space(), "started"));
    cometdService.service.addCallClient(CHANNEL_ID, "portal", SESSION_ID, USER_ID, CLIENT_ID);
    CometdWebConferencingService.CallService.CallChannelContext context = cometdService.service.getCallChannelContext(CHANNEL_ID);
    // A new client id for the same user does not keep the old client in the call, so the old
    // client leaves.
    cometdService.service.addCallClient(CHANNEL_ID, "portal", "session-2", USER_ID, "client-2");

    cometdService.service.leaveCallOfEndedSubscription(CHANNEL_ID, CALL_ID, context, SESSION_ID);

    verify(webConferencing).leaveCallFromClient(CALL_ID, USER_ID, CLIENT_ID);
  }

  @Test
  void anotherUsersClientDoesNotKeepAUserInTheCall() throws Exception {
    when(webConferencing.getCall(CALL_ID)).thenReturn(callOwnedBy(space(), "started"));
    cometdService.service.addCallClient(CHANNEL_ID, "portal", SESSION_ID, USER_ID, CLIENT_ID);
    CometdWebConferencingService.CallService.CallChannelContext context = cometdService.service.getCallChannelContext(CHANNEL_ID);
    // The same client id under another user does not keep USER_ID in the call.
    cometdService.service.addCallClient(CHANNEL_ID, "portal", "session-2", OTHER_USER_ID, CLIENT_ID);

    cometdService.service.leaveCallOfEndedSubscription(CHANNEL_ID, CALL_ID, context, SESSION_ID);

    verify(webConferencing).leaveCallFromClient(CALL_ID, USER_ID, CLIENT_ID);
  }

  private CallInfo callOwnedBy(IdentityInfo owner, String state) {
    // Call started a minute before the channel removal
    return callOwnedBy(owner, state, REMOVED_AT - 60000);
  }

  /**
   * The state and last date are the only call fields the removal and subscription logic is stubbed
   * with here.
   */
  private CallInfo callOwnedBy(IdentityInfo owner, String state, long callTime) {
    CallInfo call = new CallInfo(CALL_ID, "Call", owner, "jitsi");
    call.setState(state);
    call.setLastDate(new Date(callTime));
    return call;
  }

  private GroupInfo space() {
    // The anonymous subclass returns the type "space", which makes the call a group call owned by
    // a space.
    return new GroupInfo("space1", "Space 1") {
      @Override
      public String getType() {
        return "space";
      }
    };
  }

}
