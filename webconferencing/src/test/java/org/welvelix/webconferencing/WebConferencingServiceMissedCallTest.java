/*
 * Exercises the missed-call and declines-closed notifications of WebConferencingService in plain
 * Mockito. Each test runs against a spied service whose ListenerService and ParticipantDAO are
 * mocks. Tests stub the neighbouring service methods with doReturn or doNothing so that only the
 * path under test runs. They then verify the storage marks, the timer scheduling and the
 * broadcasts, sometimes in a strict order. Helpers build in-memory calls and make getCall return
 * that same instance, so any state the service changes on it can be asserted directly. Timer tests
 * use the service's real scheduler with Mockito timeout verification, and tearDown stops the
 * service after every test.
 */
package org.welvelix.webconferencing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyMap;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import jakarta.persistence.PersistenceException;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.welvelix.container.PortalContainer;
import org.welvelix.container.component.RequestLifeCycle;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.PropertiesParam;
import org.welvelix.container.xml.ValueParam;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.services.security.IdentityConstants;
import org.welvelix.web.security.codec.CodecInitializer;
import org.welvelix.webconferencing.dao.ParticipantDAO;
import org.welvelix.webconferencing.dao.StorageException;
import org.welvelix.webconferencing.domain.CallEntity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.InOrder;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * Unit tests of {@link WebConferencingService missed incoming calls} notification,
 * pure Mockito without container.
 * <p>
 * The notification flow is: {@link WebConferencingService#startCall start} of an
 * {@code alerted} call stores the call and its participants, notifies the other
 * participants with the {@code invited} state and schedules a background check
 * delayed by the {@code incoming-call-timeout} setup parameter plus a margin;
 * {@link WebConferencingService#notifyMissedCall the check} marks the still
 * {@code invited} participants as {@code missed} and broadcasts the
 * {@code exo.webconferencing.callMissed} event with the caller id in the value.
 */
class WebConferencingServiceMissedCallTest {

  /**
   * Call id carried by every helper-built call; every storage stub and verification expects this
   * exact id.
   */
  private static final String  CALL_ID     = "pexip-call-1";

  /**
   * Starts every call in these tests, is the expected caller_id of the broadcasts, and owns the
   * user calls built by removedUserCall.
   */
  private static final String  CALLER      = "root";

  /**
   * The participant usually left in the invited state, so it is the one expected to be marked
   * missed or reported as a decliner.
   */
  private static final String  CALLEE      = "john";

  /**
   * A third participant whose outcome differs from the callee's, showing that marks and
   * notifications are handled per participant.
   */
  private static final String  OTHER       = "mary";

  /** The caller client id used by the pure notification scenarios. */
  private static final String  CLIENT_ID   = "client-1";

  /**
   * A Mockito spy, rebuilt for each test in setUp, so that stubs from one test never leak into
   * another.
   */
  private WebConferencingService service;

  /**
   * Mock whose broadcast calls are the only observable notifications; each newService call
   * replaces it, so it always belongs to the most recently built service.
   */
  private ListenerService        listenerService;

  /**
   * Mock storage whose mark methods return an updated-row count, stubbed to 1 (marked here) or 0
   * (already changed). Unstubbed int calls return Mockito's default 0 and list calls an empty
   * list, so unmatched arguments look like a no-op.
   */
  private ParticipantDAO       participantsStorage;

  /**
   * Passes no timeout, so the incoming-call timeout keeps its 60 s default, as
   * theIncomingCallTimeoutIsConfigurable asserts.
   */
  @BeforeEach
  void setUp() {
    service = newService(null);
  }

  /**
   * Stopping the service shuts down its missed-call timer, as
   * stoppingTheServiceStopsTheMissedCallTimer asserts, so a task scheduled by one test does not
   * outlive it.
   */
  @AfterEach
  void tearDown() {
    service.stop();
  }

  /**
   * An alerted start sets the caller to joined and resets every other participant to invited, even
   * one that had declined an earlier start. It also records the caller id and hands the start date
   * to the scheduler.
   */
  @Test
  void anAlertedCallStartInvitesTheOtherParticipantsAndSchedulesTheCheck() throws Exception {
    // A call alerting its participants: the caller joins, the others are invited
    CallInfo call = call(space(), participant(CALLER, "leaved"), participant(CALLEE, "leaved"),
        participant(OTHER, "declined"));

    // Replaces persistence and the real scheduling with no-ops, so scheduleMissedCall is only
    // recorded and no timer task starts.
    stubStorage();

    // The final true asks for an alert; aCallStartedWithoutAlertingInvitesNobody passes false.
    service.startCall(call, CALLER, CLIENT_ID, true);

    assertEquals("joined", stateOf(call, CALLER));
    assertEquals("invited", stateOf(call, CALLEE));
    // OTHER had declined before this start; the new alerted start invites it again.
    assertEquals("invited", stateOf(call, OTHER));
    assertEquals(CALLER, call.getCallerId());

    // The check runs once the incoming call alert timed out
    verify(service).scheduleMissedCall(CALL_ID, CALLER, call.getLastDate());
  }

  @Test
  void aCreatedAndStartedUserCallInvitesThePeerAndSchedulesTheCheck() throws Exception {
    // The creation of a started user call with alert invites its peer
    UserInfo caller = participant(CALLER, "leaved");
    // These exact instances are returned by the createParticipants stub below, so their states can
    // be read after the call is created.
    UserInfo callee = participant(CALLEE, "leaved");

    // Current user, group call lookup, invalidation, origins, storage and scheduling are all
    // stubbed, so createCall runs only its own invitation logic.
    stubCallCreation();

    // The owner of the user call is the caller
    doReturn(new UserInfo(CALLER, "Root", "Root")).when(service).createOwner(CALLER, "user", "Call", true, false, false, false);
    // Matching the exact provider and id list ties this stub to the arguments that
    // createStartedCall passes.
    doReturn(new LinkedHashSet<>(java.util.List.of(caller, callee))).when(service).createParticipants("pexip", java.util.List.of(CALLER, CALLEE));
    // The call state notifications are out of this test scope
    doNothing().when(service).notifyUserCallStateChanged(any(CallInfo.class), anyString(), anyString());

    // Unlike startCall, creation leaves the caller leaved (asserted next) while still inviting the
    // peer.
    CallInfo call = createStartedCall("user", CALLER);

    assertEquals("invited", callee.getState());
    assertEquals("leaved", caller.getState());
    assertEquals(CALLER, call.getCallerId());

    // The check runs once the incoming call alert timed out
    verify(service).scheduleMissedCall(CALL_ID, CALLER, call.getLastDate());
  }

  /**
   * For a space owner, the participants come from the members of the owner group, and the test
   * expects every member except the current user to be invited.
   */
  @Test
  void aCreatedAndStartedSpaceCallInvitesTheMembersButTheCaller() throws Exception {
    // A space call invites the space members but the caller
    UserInfo caller = participant(CALLER, null);
    UserInfo callee = participant(CALLEE, null);
    // A mocked SpaceInfo whose members map holds the same caller and callee instances, so state
    // changes made on the members show up on these variables.
    WebConferencingService.SpaceInfo space = groupOwner(WebConferencingService.SpaceInfo.class, "space", caller, callee);

    stubCallCreation();

    // The id matches the owner id passed by createStartedCall and the id that groupOwner gives the
    // mock.
    doReturn(space).when(service).spaceInfo("space1", CALL_ID);

    CallInfo call = createStartedCall("space", "space1");

    assertEquals("invited", callee.getState());
    assertEquals("leaved", caller.getState());
    assertEquals(CALLER, call.getCallerId());

    verify(service).scheduleMissedCall(CALL_ID, CALLER, call.getLastDate());
  }

  /**
   * A space_event owner produces a call that alerts nobody: the callee keeps its state, no caller
   * is recorded and no check is scheduled.
   */
  @Test
  void aCreatedAndStartedPlannedEventCallInvitesNobody() throws Exception {
    // A planned event call is not alerted, nobody is invited
    UserInfo callee = participant(CALLEE, null);
    WebConferencingService.SpaceEventInfo event = groupOwner(WebConferencingService.SpaceEventInfo.class, "space_event",
                                      participant(CALLER, null),
                                      callee);

    stubCallCreation();

    // The two array arguments are matched loosely because the test does not depend on their
    // content.
    doReturn(event).when(service).spaceEventInfo(eq("space1"), eq(CALL_ID), any(String[].class), any(String[].class));

    CallInfo call = createStartedCall("space_event", "space1");

    assertEquals("leaved", callee.getState());
    assertNull(call.getCallerId());

    verify(service, never()).scheduleMissedCall(anyString(), anyString(), any(Date.class));
  }

  /**
   * A caller id is set beforehand so the test proves that a start without alert clears it, rather
   * than merely leaving it unset.
   */
  @Test
  void aCallStartedWithoutAlertingInvitesNobody() throws Exception {
    CallInfo call = call(space(), participant(CALLER, "leaved"), participant(CALLEE, "leaved"));
    call.setCallerId(OTHER);

    stubStorage();

    // A start without alert invites nobody and clears the caller
    service.startCall(call, CALLER, CLIENT_ID, false);

    assertEquals("leaved", stateOf(call, CALLEE));
    assertNull(call.getCallerId());

    verify(service, never()).scheduleMissedCall(anyString(), anyString(), any(Date.class));
  }

  /**
   * Same alerted start as the first test, but the owner type space_event keeps every participant's
   * state unchanged.
   */
  @Test
  void aPlannedEventCallStartInvitesNobody() throws Exception {
    // A planned event call is not alerted, nobody is invited
    CallInfo call = call(group("space_event"),
                         participant(CALLER, "leaved"),
                         participant(CALLEE, "leaved"));

    stubStorage();

    service.startCall(call, CALLER, CLIENT_ID, true);

    assertEquals("leaved", stateOf(call, CALLEE));

    verify(service, never()).scheduleMissedCall(anyString(), anyString(), any(Date.class));
  }

  /**
   * A GuestInfo participant keeps its leaved state through an alerted start that would invite a
   * UserInfo in its place.
   */
  @Test
  void aGuestIsNeverInvited() throws Exception {
    // A guest is never invited by an incoming call alert
    UserInfo guest = new GuestInfo("guest-1", "Guest", "One");
    guest.setState("leaved");

    CallInfo call = call(space(), participant(CALLER, "leaved"), guest);

    stubStorage();

    service.startCall(call, CALLER, CLIENT_ID, true);

    assertEquals("leaved", guest.getState());
  }

  /**
   * Scheduling goes through the real timer; only the delay and the check itself are replaced.
   */
  @Test
  void theCheckRunsOnceTheIncomingCallAlertTimedOut() {
    Date startedAt = new Date();

    // Overrides the real delay to keep the test fast
    doReturn(1000l).when(service).getMissedCallCheckDelay();
    // The check is stubbed so the test only observes when and with what arguments the timer calls
    // it.
    doNothing().when(service).checkMissedCall(anyString(), anyString(), any(Date.class));

    service.scheduleMissedCall(CALL_ID, CALLER, startedAt);

    // The check must not run before the incoming call alert timed out
    verify(service, never()).checkMissedCall(anyString(), anyString(), any(Date.class));

    // Waits up to 3 s for exactly one call carrying the same id, caller and start date, which
    // shows the task carries its own arguments rather than reading them back later.
    verify(service, timeout(3000).times(1)).checkMissedCall(CALL_ID, CALLER, startedAt);
  }

  /**
   * The storage mark is conditional: a return of 1 means this check moved the participant from
   * invited to missed. The service then updates the in-memory participant and broadcasts
   * callMissed for that user.
   */
  @Test
  void aStillInvitedParticipantMissedTheCall() throws Exception {
    Date startedAt = new Date();
    CallInfo call = startedCall(startedAt, participant(CALLER, "joined"),
                                participant(CALLEE, "invited"),
                                participant(OTHER, "joined"));

    // The still invited participant is marked missed
    when(participantsStorage.markParticipantMissed(CALL_ID, CALLEE, latestStart(startedAt))).thenReturn(1);

    service.notifyMissedCall(CALL_ID, CALLER, startedAt);

    assertEquals("missed", stateOf(call, CALLEE));
    verify(listenerService).broadcast("exo.webconferencing.callMissed",
                                      call,
                                      Map.of("user_id", CALLEE, "caller_id", CALLER, "status", "ok"));
    // A joined participant is not passed to the storage marking
    verify(participantsStorage, never()).markParticipantMissed(eq(CALL_ID), eq(OTHER), any(Date.class));
  }

  /**
   * A mark returning 0 means the participant's stored row changed after the call was loaded, for
   * example because it answered. The in-memory state then stays invited and no event is sent.
   */
  @Test
  void aParticipantUpdatedMeanwhileIsNotNotified() throws Exception {
    Date startedAt = new Date();
    CallInfo call = startedCall(startedAt, participant(CALLER, "joined"),
                                participant(CALLEE, "invited"));

    // The invited participant was updated meanwhile, the storage marking is a no-op
    when(participantsStorage.markParticipantMissed(CALL_ID, CALLEE, latestStart(startedAt))).thenReturn(0);

    service.notifyMissedCall(CALL_ID, CALLER, startedAt);

    assertEquals("invited", stateOf(call, CALLEE));
    verifyNoMissedCallBroadcast();
  }

  /**
   * With nobody in the invited state, the check makes no storage call at all.
   */
  @Test
  void aParticipantWhoAnsweredOrDeclinedIsNotNotified() throws Exception {
    Date startedAt = new Date();
    startedCall(startedAt, participant(CALLER, "leaved"),
                participant(CALLEE, "declined"),
                participant(OTHER, "leaved"));

    service.notifyMissedCall(CALL_ID, CALLER, startedAt);

    verify(participantsStorage, never()).markParticipantMissed(anyString(), anyString(), any(Date.class));
    verifyNoMissedCallBroadcast();
  }

  /**
   * The check acts only on a call still in the started state; a call that was stopped is ignored
   * before any mark.
   */
  @Test
  void nobodyIsNotifiedOfACallStoppedMeanwhile() throws Exception {
    Date startedAt = new Date();
    CallInfo call = startedCall(startedAt, participant(CALLER, "leaved"),
                                participant(CALLEE, "invited"));

    // The call was stopped before the timeout
    call.setState("stopped");

    service.notifyMissedCall(CALL_ID, CALLER, startedAt);

    verify(participantsStorage, never()).markParticipantMissed(anyString(), anyString(), any(Date.class));
    verifyNoMissedCallBroadcast();
  }

  /**
   * The scheduled start is 1700000000600 ms, while the stored start reads back 400 ms later as
   * 1700000001000 ms. The test expects this to count as the same start, whereas later tests treat
   * a start 5 s or 30 s later as a new one.
   */
  @Test
  void aStartDateReadRoundedUpFromTheStorageIsTheSameStart() throws Exception {
    Date startedAt = new Date(1700000000600l);

    // The call read back from the storage carries its start rounded up to the second
    CallInfo call = startedCall(new Date(1700000001000l),
                                participant(CALLER, "joined"),
                                participant(CALLEE, "invited"));

    // The callee was invited by this start of the call
    when(participantsStorage.markParticipantMissed(CALL_ID, CALLEE, latestStart(startedAt))).thenReturn(1);

    // The mark bound is latestStart(startedAt), 1700000000600 + 1000 = 1700000001600, which is not
    // earlier than the stored 1700000001000.
    service.notifyMissedCall(CALL_ID, CALLER, startedAt);

    assertEquals("missed", stateOf(call, CALLEE));
  }

  /**
   * A failing mark for one participant is absorbed per participant: that participant stays invited
   * and gets no event, while the next one is still marked and notified.
   */
  @Test
  void aParticipantWhoseMarkFailsIsNotNotifiedAndTheOthersAre() throws Exception {
    Date startedAt = new Date();
    CallInfo call = startedCall(startedAt, participant(CALLER, "joined"),
                                participant(CALLEE, "invited"),
                                participant(OTHER, "invited"));

    // PersistenceException is a runtime exception, so thenThrow is accepted for this stubbed DAO
    // call.
    when(participantsStorage.markParticipantMissed(CALL_ID, CALLEE, latestStart(startedAt)))
                                                                                                    .thenThrow(new PersistenceException("down"));
    when(participantsStorage.markParticipantMissed(CALL_ID, OTHER, latestStart(startedAt))).thenReturn(1);

    service.notifyMissedCall(CALL_ID, CALLER, startedAt);

    assertEquals("invited", stateOf(call, CALLEE));
    assertEquals("missed", stateOf(call, OTHER));

    // Only the missed participant is notified with the already stored call
    verify(listenerService, never()).broadcast(eq("exo.webconferencing.callMissed"), eq(call), argThat((Map<String, String> info) -> CALLEE.equals(info.get("user_id"))));
    verify(listenerService).broadcast(eq("exo.webconferencing.callMissed"), eq(call), argThat((Map<String, String> info) -> OTHER.equals(info.get("user_id"))));
  }

  /**
   * When the call can no longer be loaded, the check ends without notifying anyone.
   */
  @Test
  void nobodyIsNotifiedOfACallRemovedMeanwhile() throws Exception {
    doReturn(null).when(service).getCall(CALL_ID);

    service.notifyMissedCall(CALL_ID, CALLER, new Date());

    verifyNoMissedCallBroadcast();
  }

  /**
   * The scheduled start is 30 s before the stored start, so the check belongs to an earlier start
   * of the call and leaves the new start's invitations alone.
   */
  @Test
  void theCheckOfAnEarlierStartOfACallStartedAgainDoesNothing() throws Exception {
    Date startedAt = new Date(System.currentTimeMillis() - 30000);

    // The call was started again later
    startedCall(new Date(), participant(CALLER, "joined"), participant(CALLEE, "invited"));

    service.notifyMissedCall(CALL_ID, CALLER, startedAt);

    verify(participantsStorage, never()).markParticipantMissed(anyString(), anyString(), any(Date.class));
    verifyNoMissedCallBroadcast();
  }

  /**
   * When the caller, the only joined participant, leaves, the call is expected to stop. Invited
   * and missed participants do not count as present.
   */
  @Test
  void aGroupCallStopsWhenItsLastJoinedParticipantLeavesAndTheOthersWereInvitedOrMissedIt() throws Exception {
    // Invited participants and participants who missed the call do not hold it open
    CallInfo call = startedCall(new Date(), participant(CALLER, "joined"),
                                participant(CALLEE, "invited"),
                                participant(OTHER, "missed"));

    doNothing().when(service).updateParticipant(anyString(), any(UserInfo.class));
    // The three-argument stopCall is stubbed so the test verifies only the decision to stop and
    // its arguments, not the stop itself.
    doNothing().when(service).stopCall(any(CallInfo.class), anyString(), anyBoolean());

    service.leaveCall(CALL_ID, CALLER, CLIENT_ID);

    verify(service).stopCall(call, CALLER, false);
  }

  /**
   * The two-argument stopCall resolves who stops the call before delegating. The callStopped
   * broadcast verified afterwards has to come from the two-argument stopCall itself, because
   * callerStartedCall stubs the three-argument stopCall as a no-op.
   */
  @Test
  void aStopWithNoCurrentUserIsAttributedToTheCaller() throws Exception {
    CallInfo call = callerStartedCall(CALLER);

    doReturn(null).when(service).currentUserId();

    service.stopCall(CALL_ID, false);

    // With no current user, the caller is the stopper
    verify(service).stopCall(call, CALLER, false);
    verifyStoppedBroadcastBy(CALLER);
  }

  /**
   * IdentityConstants.ANONIM as the current user is treated like no user: the stop is attributed
   * to the recorded caller.
   */
  @Test
  void aStopAsTheAnonymousUserIsAttributedToTheCaller() throws Exception {
    CallInfo call = callerStartedCall(CALLER);

    doReturn(IdentityConstants.ANONIM).when(service).currentUserId();

    // The anonymous current user is not the stopper
    service.stopCall(CALL_ID, true);

    verify(service).stopCall(call, CALLER, true);
    verifyStoppedBroadcastBy(CALLER);
  }

  /**
   * A real current user takes precedence over the recorded caller.
   */
  @Test
  void aStopByAUserIsAttributedToThatUserNotToTheCaller() throws Exception {
    CallInfo call = callerStartedCall(CALLER);

    doReturn(OTHER).when(service).currentUserId();

    service.stopCall(CALL_ID, false);

    verify(service).stopCall(call, OTHER, false);
    verifyStoppedBroadcastBy(OTHER);
  }

  /**
   * With neither a current user nor a caller, the stopper passed on and the user_id in the event
   * are both null.
   */
  @Test
  void aStopWithNoCurrentUserNorCallerIsAttributedToNobody() throws Exception {
    // A call with no caller
    CallInfo call = callerStartedCall(null);

    doReturn(null).when(service).currentUserId();

    service.stopCall(CALL_ID, false);

    verify(service).stopCall(call, null, false);
    verifyStoppedBroadcastBy(null);
  }

  /**
   * Stopping a group call collects the participants still invited and hands them to the timer. The
   * joined and leaved participants are left out, and the final false marks the call as not
   * removed.
   */
  @Test
  void aStoppedCallNotifiesItsStillInvitedParticipantsOutOfTheRequest() throws Exception {
    CallInfo call = startedCall(new Date(),
                                participant(CALLER, "leaved"),
                                participant(CALLEE, "invited"),
                                participant(OTHER, "joined"));
    call.setCallerId(CALLER);

    stubStop();

    service.stopCall(call, CALLER, false);

    verify(service).scheduleStoppedMissedCall(call, List.of(CALLEE), false);
  }

  /**
   * A user call is removed at its stop, so its still-invited peer must be marked before txStopCall
   * deletes the rows the mark updates. InOrder checks that sequence.
   */
  @Test
  void aRemovedUserCallMarksItsStillInvitedPeerBeforeTheRemovalAndNotifiesIt() throws Exception {
    // A user call is removed at its stop, its still invited peer is marked before
    CallInfo call = removedUserCall();

    // The bound is derived from the call's lastDate, since no separate start date exists on this
    // path.
    when(participantsStorage.markParticipantMissed(CALL_ID, CALLEE, latestStart(call.getLastDate()))).thenReturn(1);

    stubStop();

    service.stopCall(call, CALLER, true);

    InOrder order = inOrder(participantsStorage, service);
    order.verify(participantsStorage).markParticipantMissed(CALL_ID, CALLEE, latestStart(call.getLastDate()));
    order.verify(service).txStopCall(call, true);

    verify(service).scheduleStoppedMissedCall(call, List.of(CALLEE), true);
  }

  /**
   * The peer was already marked before the removal failed, so its notification is scheduled
   * anyway, while the failure reaches the caller as a StorageException.
   */
  @Test
  void theMarkedPeerOfAUserCallIsNotifiedEvenWhenItsRemovalFails() throws Exception {
    // Only the peer marked missed before the call is removed gets the missed call notification
    CallInfo call = removedUserCall();

    when(participantsStorage.markParticipantMissed(CALL_ID, CALLEE, latestStart(call.getLastDate()))).thenReturn(1);

    stubStop();
    // The failure comes from the transaction, after the mark has succeeded.
    doThrow(new PersistenceException("down")).when(service).txStopCall(call, true);

    assertThrows(StorageException.class, () -> service.stopCall(call, CALLER, true));

    verify(service).scheduleStoppedMissedCall(call, List.of(CALLEE), true);
  }

  /**
   * For a group call the marks happen later on the timer, so when the stop transaction fails
   * nothing is scheduled and the participants stay invited.
   */
  @Test
  void aGroupCallWhoseStopFailsNotifiesNobody() throws Exception {
    CallInfo call = startedCall(new Date(),
                                participant(CALLER, "leaved"),
                                participant(CALLEE, "invited"));
    call.setCallerId(CALLER);

    stubStop();

    doThrow(new PersistenceException("down")).when(service).txStopCall(call, false);

    assertThrows(StorageException.class, () -> service.stopCall(call, CALLER, false));

    verify(service, never()).scheduleStoppedMissedCall(any(CallInfo.class), any(), anyBoolean());
  }

  /**
   * An update that only renames the call must keep the recorded caller id on the returned call.
   */
  @Test
  void updatingACallKeepsItsCaller() throws Exception {
    CallInfo current = startedCall(new Date(), participant(CALLER, "joined"),
                                   participant(CALLEE, "invited"));
    current.setCallerId(CALLER);

    doReturn(new LinkedHashSet<UserInfo>()).when(service).createOrigins(anyString(), any(), any());
    doNothing().when(service).updateCallAndOrigins(any(CallInfo.class));

    // Only the title is changed; the null and empty arguments leave the rest of the call as loaded
    // by getCall.
    CallInfo updated = service.updateCall(CALL_ID, null, null, "Renamed", null, java.util.List.of(), java.util.List.of(), null, null);

    assertEquals(CALLER, updated.getCallerId());
  }

  /**
   * A mark returning 0 for the peer means the timer's check already marked it as missed, and
   * notified it, so the stop schedules nothing to avoid a second event.
   */
  @Test
  void aRemovedUserCallWhosePeerTheCheckAlreadyMarkedNotifiesNobody() throws Exception {
    CallInfo call = removedUserCall();

    when(participantsStorage.markParticipantMissed(CALL_ID, CALLEE, latestStart(call.getLastDate()))).thenReturn(0);

    stubStop();

    service.stopCall(call, CALLER, true);

    verify(service, never()).scheduleStoppedMissedCall(any(CallInfo.class), any(), anyBoolean());
  }

  /**
   * A missed participant is not collected again, so with nobody invited no notification is
   * scheduled.
   */
  @Test
  void aCallStoppedWithNobodyInvitedNotifiesNobody() throws Exception {
    CallInfo call = startedCall(new Date(),
                                participant(CALLER, "leaved"),
                                participant(CALLEE, "missed"),
                                participant(OTHER, "leaved"));
    call.setCallerId(CALLER);

    stubStop();

    service.stopCall(call, CALLER, false);

    verify(service, never()).scheduleStoppedMissedCall(any(CallInfo.class), any(), anyBoolean());
  }

  /**
   * No caller id is set here, which the test treats as a call whose caller was never stored, so no
   * notification is scheduled for it.
   */
  @Test
  void aCallStartedBeforeTheCallerWasStoredNotifiesNobodyWhenStopped() throws Exception {
    // Nobody is notified of a call whose caller is unknown
    CallInfo call = startedCall(new Date(), participant(CALLER, "leaved"),
                                participant(CALLEE, "invited"));

    stubStop();

    service.stopCall(call, CALLER, false);

    verify(service, never()).scheduleStoppedMissedCall(any(CallInfo.class), any(), anyBoolean());
  }

  /**
   * The stopped-call notification goes through the real timer; only the final check is stubbed.
   */
  @Test
  void theParticipantsOfAStoppedCallAreNotifiedOnTheMissedCallTimer() throws Exception {
    CallInfo call = startedCall(new Date(), participant(CALLEE, "invited"));

    doNothing().when(service).checkStoppedMissedCall(any(CallInfo.class), any(), anyBoolean());

    service.scheduleStoppedMissedCall(call, java.util.List.of(CALLEE), false);

    // The missed-call check delay is left at its 70 s default, yet the call is expected within 3
    // s, so this task does not wait that delay.
    verify(service, timeout(3000).times(1)).checkStoppedMissedCall(call, java.util.List.of(CALLEE), false);
  }

  /**
   * For a stopped group call the participants are marked with markParticipantMissedAtStop. Each
   * one marked gets a callMissed event with call_ended set to true.
   */
  @Test
  void aStillInvitedParticipantOfAStoppedGroupCallMissedACallThatEnded() throws Exception {
    Date startedAt = new Date();
    CallInfo call = startedCall(startedAt, participant(CALLEE, "invited"),
                                participant(OTHER, "invited"));
    call.setCallerId(CALLER);

    // Each participant has its own stubbed count: CALLEE is marked (1), while OTHER returns 0
    // because its row changed meanwhile.
    when(participantsStorage.markParticipantMissedAtStop(CALL_ID, CALLEE, latestStart(startedAt))).thenReturn(1);
    when(participantsStorage.markParticipantMissedAtStop(CALL_ID, OTHER, latestStart(startedAt))).thenReturn(0);

    service.notifyStoppedMissedCall(call, java.util.List.of(CALLEE, OTHER), false);

    // The marked participant gets the callMissed event with the call ended flag.
    verify(listenerService).broadcast("exo.webconferencing.callMissed",
                                      call,
                                      Map.of("user_id", CALLEE, "caller_id", CALLER, "call_ended", "true", "status", "ok"));
    // The participant whose mark is a no-op is never notified.
    verify(listenerService, never()).broadcast(eq("exo.webconferencing.callMissed"), eq(call), argThat((Map<String, String> info) -> OTHER.equals(info.get("user_id"))));
  }

  /**
   * For a removed user call the peer was marked before removal, so the notification skips the
   * storage. It also sends no call_ended entry, unlike the group case.
   */
  @Test
  void theStillInvitedPeerOfARemovedUserCallIsNotifiedWithoutAMark() throws Exception {
    CallInfo call = call(new UserInfo(CALLER, CALLER, CALLER), participant(CALLEE, "invited"));
    call.setLastDate(new Date());
    call.setCallerId(CALLER);

    service.notifyStoppedMissedCall(call, java.util.List.of(CALLEE), true);

    // The peer is still invited once the call is removed. Its missed call is not
    // stored but still notified
    verify(participantsStorage, never()).markParticipantMissedAtStop(anyString(), anyString(), any(Date.class));
    verify(listenerService).broadcast("exo.webconferencing.callMissed", call, Map.of("user_id", CALLEE, "caller_id", CALLER, "status", "ok"));
  }

  /**
   * A failed stop mark is absorbed per participant, exactly as in the timer's check.
   */
  @Test
  void aParticipantOfAStoppedCallWhoseMarkFailsIsNotNotifiedAndTheOthersAre() throws Exception {
    Date startedAt = new Date();
    CallInfo call = startedCall(startedAt, participant(CALLEE, "invited"),
                                participant(OTHER, "invited"));
    call.setCallerId(CALLER);

    when(participantsStorage.markParticipantMissedAtStop(CALL_ID, CALLEE, latestStart(startedAt))).thenThrow(new PersistenceException("down"));
    when(participantsStorage.markParticipantMissedAtStop(CALL_ID, OTHER, latestStart(startedAt))).thenReturn(1);

    service.notifyStoppedMissedCall(call, java.util.List.of(CALLEE, OTHER), false);

    // Only the missed participant is notified with the already stored call
    verify(listenerService, never()).broadcast(eq("exo.webconferencing.callMissed"), eq(call), argThat((Map<String, String> info) -> CALLEE.equals(info.get("user_id"))));
    verify(listenerService).broadcast(eq("exo.webconferencing.callMissed"), eq(call), argThat((Map<String, String> info) -> OTHER.equals(info.get("user_id"))));
  }

  /**
   * The caller id travels both ways between CallInfo and CallEntity: syncCallEntity writes it and
   * readCallEntity restores it.
   */
  @Test
  void theCallerIsStoredWithTheCallAndReadBack() throws Exception {
    CallInfo call = call(new UserInfo(CALLER, CALLER, CALLER), participant(CALLER, "joined"));
    call.setState("started");
    call.setLastDate(new Date());
    call.setCallerId(CALLER);

    CallEntity entity = new CallEntity();
    entity.setId(CALL_ID);

    service.syncCallEntity(call, entity);

    assertEquals(CALLER, entity.getCallerId());

    // The owner and the invite are read with the call
    doReturn(new UserInfo(CALLER, CALLER, CALLER)).when(service).userInfo(CALLER);
    // readCallEntity resolves the owner and the invite id, so both are stubbed before the read.
    doReturn(null).when(service).getInviteId(CALL_ID);

    // The caller is read back from the entity
    assertEquals(CALLER, service.readCallEntity(entity, false).getCallerId());
  }

  /**
   * Only a positive integer whose millisecond value fits in an int is accepted; anything else
   * falls back to 60 s.
   */
  @Test
  void theIncomingCallTimeoutIsConfigurable() {
    assertEquals(60, service.getIncomingCallTimeout());
    assertEquals(120, timeoutOf("120"));
    // A non numeric, non positive or too large value is ignored
    assertEquals(60, timeoutOf("not-a-number"));
    assertEquals(60, timeoutOf("0"));
    // 2147483647 / 1000 = 2147483, the largest value accepted.
    assertEquals(2147483, timeoutOf(String.valueOf(Integer.MAX_VALUE / 1000)));
    // 2147484 s is 2147484000 ms, beyond Integer.MAX_VALUE, so it falls back to the default.
    assertEquals(60, timeoutOf(String.valueOf(Integer.MAX_VALUE / 1000 + 1)));
  }

  /**
   * With the 60 s default, 70000 ms means the check waits 10 s past the moment the alert times
   * out.
   */
  @Test
  void theCheckRunsAMarginAfterTheIncomingCallTimeout() {
    // The real delay is the incoming-call-timeout setup parameter plus a margin
    assertEquals(70000l, service.getMissedCallCheckDelay());
  }

  @Test
  void stoppingTheServiceStopsTheMissedCallTimer() {
    service.stop();

    // missedCallTimer is read directly, so it must stay visible to this package.
    assertTrue(service.missedCallTimer.isShutdown());
  }

  /**
   * Every mark stub and verification goes through this helper. If the service passed a different
   * bound, Mockito would return the default 0 and the participant would look already handled. For
   * example, a start at 1700000000600 gives a bound of 1700000001600.
   */
  private Date latestStart(Date startedAt) {
    // The latest start date matched by the marks: one second after the given start
    return new Date(startedAt.getTime() + 1000l);
  }

  /**
   * Builds a separate service only to read its parsed timeout. newService also replaces the shared
   * mock fields, and the finally block stops that service's timer even when the read throws.
   */
  private long timeoutOf(String value) {
    WebConferencingService other = newService(value);
    try {
      return other.getIncomingCallTimeout();
    } finally {
      other.stop();
    }
  }

  /**
   * The timer task runs the missed-call check first and the declines report after it, in that
   * order.
   */
  @Test
  void theTimerChecksTheMissedCallsThenReportsTheDeclines() throws Exception {
    Date startedAt = new Date();

    doNothing().when(service).notifyMissedCall(CALL_ID, CALLER, startedAt);
    doNothing().when(service).notifyDeclinesClosed(CALL_ID, CALLER, startedAt);

    // PortalContainer and RequestLifeCycle are mocked statically because the task sets up its own
    // container request, and the test verifies that it ends that request.
    try (MockedStatic<PortalContainer> container = Mockito.mockStatic(PortalContainer.class);
         MockedStatic<RequestLifeCycle> lifecycle = Mockito.mockStatic(RequestLifeCycle.class)) {
      service.checkMissedCall(CALL_ID, CALLER, startedAt);

      InOrder order = inOrder(service);
      order.verify(service).notifyMissedCall(CALL_ID, CALLER, startedAt);
      order.verify(service).notifyDeclinesClosed(CALL_ID, CALLER, startedAt);

      lifecycle.verify(RequestLifeCycle::end);
    }
  }

  /**
   * An exception from the missed-call check does not prevent the declines report that follows.
   */
  @Test
  void theTimerReportsTheDeclinesEvenWhenTheMissedCallCheckFails() throws Exception {
    Date startedAt = new Date();

    doThrow(new InvalidCallException("down")).when(service).notifyMissedCall(CALL_ID, CALLER, startedAt);
    doNothing().when(service).notifyDeclinesClosed(CALL_ID, CALLER, startedAt);

    try (MockedStatic<PortalContainer> container = Mockito.mockStatic(PortalContainer.class);
         MockedStatic<RequestLifeCycle> lifecycle = Mockito.mockStatic(RequestLifeCycle.class)) {
      service.checkMissedCall(CALL_ID, CALLER, startedAt);

      verify(service).notifyDeclinesClosed(CALL_ID, CALLER, startedAt);
    }
  }

  /**
   * The declines report reads the decliners from storage, marks each one against the start bound,
   * then sends the caller a single callDeclinesClosed event. That event lists the ids marked,
   * comma-joined in the order the storage returned them: john,mary.
   */
  @Test
  void theTimerReportsTheDeclinesOfItsStartToTheCaller() throws Exception {
    Date startedAt = new Date();
    CallInfo call = startedCall(startedAt, participant(CALLER, "joined"),
                                participant(CALLEE, "declined"),
                                participant(OTHER, "declined"),
                                participant("paul", "invited"));

    when(participantsStorage.findDeclinedParticipantIds(CALL_ID)).thenReturn(java.util.List.of(CALLEE, OTHER));
    // anyString lets one stub answer 1 for every decliner the storage returns.
    when(participantsStorage.markParticipantDeclinedNotified(eq(CALL_ID), anyString(), eq(latestStart(startedAt))))
                                                                                                                   .thenReturn(1);

    service.notifyDeclinesClosed(CALL_ID, CALLER, startedAt);

    // The caller is notified of all of his declines with a single broadcast carrying the call
    verify(listenerService).broadcast("exo.webconferencing.callDeclinesClosed",
                                      call,
                                      Map.of("user_id", CALLER, "decliner_ids", CALLEE + "," + OTHER, "status", "ok"));
    // A still invited participant is never marked hence never reported
    verify(participantsStorage, never()).markParticipantDeclinedNotified(eq(CALL_ID), eq("paul"), any(Date.class));
  }

  /**
   * The decline list comes from storage, not from the loaded call, so a decline saved after the
   * call was loaded is still reported.
   */
  @Test
  void theTimerReportsADeclineSavedAfterThisRequestLoadedTheCall() throws Exception {
    Date startedAt = new Date();
    // The call is loaded with no decline, yet a decline just saved must still be reported: the
    // storage is the source of the declines
    CallInfo call = startedCall(startedAt, participant(CALLER, "joined"),
                                participant(CALLEE, "invited"));

    when(participantsStorage.findDeclinedParticipantIds(CALL_ID)).thenReturn(java.util.List.of(CALLEE));
    when(participantsStorage.markParticipantDeclinedNotified(CALL_ID, CALLEE, latestStart(startedAt))).thenReturn(1);

    service.notifyDeclinesClosed(CALL_ID, CALLER, startedAt);

    verify(listenerService).broadcast(eq("exo.webconferencing.callDeclinesClosed"),
                                      eq(call),
                                      argThat((Map<String, String> event) -> CALLEE.equals(event.get("decliner_ids"))));
  }

  /**
   * Only the decliners whose mark returns 1 appear in decliner_ids; CALLEE's 0 leaves the report
   * to OTHER alone.
   */
  @Test
  void theTimerReportsOnlyTheDeclinesItMarked() throws Exception {
    Date startedAt = new Date();
    // A decline marked meanwhile must not be reported
    CallInfo call = startedCall(startedAt, participant(CALLER, "joined"),
                                participant(CALLEE, "declined"),
                                participant(OTHER, "declined"));

    when(participantsStorage.findDeclinedParticipantIds(CALL_ID)).thenReturn(java.util.List.of(CALLEE, OTHER));
    when(participantsStorage.markParticipantDeclinedNotified(CALL_ID, CALLEE, latestStart(startedAt))).thenReturn(0);
    when(participantsStorage.markParticipantDeclinedNotified(CALL_ID, OTHER, latestStart(startedAt))).thenReturn(1);

    service.notifyDeclinesClosed(CALL_ID, CALLER, startedAt);

    verify(listenerService).broadcast(eq("exo.webconferencing.callDeclinesClosed"),
                                      eq(call),
                                      argThat((Map<String, String> event) -> OTHER.equals(event.get("decliner_ids"))));
  }

  /**
   * findDeclinedParticipantIds is unstubbed and returns an empty list, so nothing is marked or
   * sent.
   */
  @Test
  void theTimerReportsNothingWhenNobodyDeclined() throws Exception {
    Date startedAt = new Date();

    startedCall(startedAt, participant(CALLER, "joined"), participant(CALLEE, "missed"));

    service.notifyDeclinesClosed(CALL_ID, CALLER, startedAt);

    verify(participantsStorage, never()).markParticipantDeclinedNotified(anyString(), anyString(), any(Date.class));
    verifyNoDeclinesClosedBroadcast();
  }

  /**
   * If every mark is a no-op, no empty report is sent.
   */
  @Test
  void theTimerReportsNothingWhenEveryDeclineWasMarkedMeanwhile() throws Exception {
    Date startedAt = new Date();

    startedCall(startedAt, participant(CALLER, "joined"), participant(CALLEE, "declined"));

    when(participantsStorage.findDeclinedParticipantIds(CALL_ID)).thenReturn(java.util.List.of(CALLEE));
    // The decline was marked meanwhile, the mark is a no-op
    when(participantsStorage.markParticipantDeclinedNotified(CALL_ID, CALLEE, latestStart(startedAt))).thenReturn(0);

    service.notifyDeclinesClosed(CALL_ID, CALLER, startedAt);

    verifyNoDeclinesClosedBroadcast();
  }

  /**
   * A stored start 5 s after the scheduled one marks a new start, so the old task reports nothing.
   */
  @Test
  void theTimerOfAnEarlierStartOfACallStartedAgainReportsNothing() throws Exception {
    Date startedAt = new Date();

    // The call was started again later
    startedCall(new Date(startedAt.getTime() + 5000l), participant(CALLER, "joined"),
                participant(CALLEE, "declined"));

    service.notifyDeclinesClosed(CALL_ID, CALLER, startedAt);

    verify(participantsStorage, never()).markParticipantDeclinedNotified(anyString(), anyString(), any(Date.class));
    verifyNoDeclinesClosedBroadcast();
  }

  @Test
  void theTimerReportsNothingForACallRemovedMeanwhile() throws Exception {
    doReturn(null).when(service).getCall(CALL_ID);

    service.notifyDeclinesClosed(CALL_ID, CALLER, new Date());

    verifyNoDeclinesClosedBroadcast();
  }

  /**
   * A stopped call's declines are reported by its stop path, so the timer skips any call no longer
   * started.
   */
  @Test
  void theTimerLeavesTheDeclinesOfACallStoppedMeanwhileToItsStop() throws Exception {
    Date startedAt = new Date();

    CallInfo call = startedCall(startedAt, participant(CALLER, "leaved"),
                                participant(CALLEE, "declined"));

    // A call stopped before the timeout is no longer "started" hence not reported by the timer
    call.setState("stopped");

    service.notifyDeclinesClosed(CALL_ID, CALLER, startedAt);

    verify(participantsStorage, never()).markParticipantDeclinedNotified(anyString(), anyString(), any(Date.class));
    verifyNoDeclinesClosedBroadcast();
  }

  /**
   * For a user call removed at stop, the declines are marked before txStopCall, for the same
   * reason as the missed marks. Those marked are then handed to the timer.
   */
  @Test
  void aStoppedCallMarksItsDeclinesBeforeTheStopAndReportsThem() throws Exception {
    CallInfo call = removedUserCall();

    when(participantsStorage.findDeclinedParticipantIds(CALL_ID)).thenReturn(java.util.List.of(CALLEE));
    when(participantsStorage.markParticipantDeclinedNotified(CALL_ID, CALLEE, latestStart(call.getLastDate())))
                                                                                                               .thenReturn(1);

    stubStop();

    service.stopCall(call, CALLER, true);

    // The mark runs before the stop and its transaction, which removes the user call
    InOrder order = inOrder(participantsStorage, service);
    order.verify(participantsStorage).markParticipantDeclinedNotified(CALL_ID, CALLEE, latestStart(call.getLastDate()));
    order.verify(service).txStopCall(call, true);

    verify(service).scheduleStoppedDeclinesClosed(call, java.util.List.of(CALLEE));
  }

  /**
   * Declines marked before a removal that fails are still reported, mirroring the missed-call
   * case.
   */
  @Test
  void theMarkedDeclinesOfARemovedCallAreReportedEvenWhenItsRemovalFails() throws Exception {
    CallInfo call = removedUserCall();

    when(participantsStorage.findDeclinedParticipantIds(CALL_ID)).thenReturn(java.util.List.of(CALLEE));
    when(participantsStorage.markParticipantDeclinedNotified(CALL_ID, CALLEE, latestStart(call.getLastDate())))
                                                                                                               .thenReturn(1);

    stubStop();
    doThrow(new PersistenceException("down")).when(service).txStopCall(call, true);

    assertThrows(StorageException.class, () -> service.stopCall(call, CALLER, true));

    verify(service).scheduleStoppedDeclinesClosed(call, java.util.List.of(CALLEE));
  }

  /**
   * For a group call that is kept, the sequence is stop, then read the declines, then mark them,
   * then schedule the report.
   */
  @Test
  void aStoppedCallMarksItsDeclinesOnceStoppedAndReportsThem() throws Exception {
    CallInfo call = startedCall(new Date(),
                                participant(CALLER, "leaved"),
                                participant(CALLEE, "invited"));
    call.setCallerId(CALLER);

    when(participantsStorage.findDeclinedParticipantIds(CALL_ID)).thenReturn(java.util.List.of(CALLEE));
    when(participantsStorage.markParticipantDeclinedNotified(CALL_ID, CALLEE, latestStart(call.getLastDate()))).thenReturn(1);

    stubStop();

    service.stopCall(call, CALLER, false);

    // The mark runs once the call is stopped
    InOrder order = inOrder(service, participantsStorage);
    order.verify(service).txStopCall(call, false);
    order.verify(participantsStorage).findDeclinedParticipantIds(CALL_ID);
    order.verify(participantsStorage).markParticipantDeclinedNotified(CALL_ID, CALLEE, latestStart(call.getLastDate()));
    order.verify(service).scheduleStoppedDeclinesClosed(call, java.util.List.of(CALLEE));
  }

  /**
   * If the group stop fails, the declines are neither read nor scheduled, so the started call's
   * own timer can still report them.
   */
  @Test
  void aCallWhoseStopFailsLeavesItsDeclinesToTheTimer() throws Exception {
    CallInfo call = startedCall(new Date(),
                                participant(CALLER, "leaved"),
                                participant(CALLEE, "declined"));
    call.setCallerId(CALLER);

    stubStop();

    doThrow(new PersistenceException("down")).when(service).txStopCall(call, false);

    assertThrows(StorageException.class, () -> service.stopCall(call, CALLER, false));

    verify(participantsStorage, never()).findDeclinedParticipantIds(anyString());
    verify(service, never()).scheduleStoppedDeclinesClosed(any(CallInfo.class), any());
  }

  /**
   * Without a caller id there is nobody to report declines to, so the storage is not even read.
   */
  @Test
  void aStoppedCallThatAlertedNobodyReportsNoDecline() throws Exception {
    CallInfo call = startedCall(new Date(), participant(CALLER, "leaved"),
                                participant(CALLEE, "declined"));

    stubStop();

    service.stopCall(call, CALLER, false);

    verify(participantsStorage, never()).findDeclinedParticipantIds(anyString());
    verify(service, never()).scheduleStoppedDeclinesClosed(any(CallInfo.class), any());
  }

  /**
   * markDeclinesClosedOnStop returns only the ids it marked, taken from the storage list rather
   * than from participant states.
   */
  @Test
  void theDeclinesOfAStoppedCallAreReadFromTheStorageAndMarked() throws Exception {
    CallInfo call = startedCall(new Date(), participant(CALLER, "leaved"),
                                participant(CALLEE, "invited"));
    call.setCallerId(CALLER);

    // The stored participants are the source of the declines
    when(participantsStorage.findDeclinedParticipantIds(CALL_ID)).thenReturn(java.util.List.of(CALLEE));
    when(participantsStorage.markParticipantDeclinedNotified(CALL_ID, CALLEE, latestStart(call.getLastDate()))).thenReturn(1);

    assertEquals(java.util.List.of(CALLEE), service.markDeclinesClosedOnStop(call));

    // A participant not reported by the storage is not marked
    verify(participantsStorage, never()).markParticipantDeclinedNotified(eq(CALL_ID), eq(OTHER), any(Date.class));
  }

  /**
   * A failed read of the declines is absorbed after the stop transaction, so the stop still
   * completes and no report is scheduled.
   */
  @Test
  void aStoppedCallWhoseDeclinesCannotBeReadStaysStopped() throws Exception {
    CallInfo call = startedCall(new Date(), participant(CALLER, "leaved"),
                                participant(CALLEE, "declined"));
    call.setCallerId(CALLER);

    // A failed read of the declines must not fail the stop
    when(participantsStorage.findDeclinedParticipantIds(CALL_ID)).thenThrow(new PersistenceException("down"));

    stubStop();

    service.stopCall(call, CALLER, false);

    verify(service).txStopCall(call, false);
    verify(service, never()).scheduleStoppedDeclinesClosed(any(CallInfo.class), any());
  }

  /**
   * Even when the declines cannot be read, a removed user call still completes its removal and
   * notifies the peer it marked missed.
   */
  @Test
  void aRemovedCallWhoseDeclinesCannotBeReadIsRemovedAndNotifiesWhoMissedIt() throws Exception {
    CallInfo call = removedUserCall();

    when(participantsStorage.markParticipantMissed(CALL_ID, CALLEE, latestStart(call.getLastDate())))
                                                                                                           .thenReturn(1);

    // A failed read of the declines must not fail the removal
    when(participantsStorage.findDeclinedParticipantIds(CALL_ID)).thenThrow(new PersistenceException("down"));

    stubStop();

    service.stopCall(call, CALLER, true);

    verify(service).txStopCall(call, true);
    verify(service).scheduleStoppedMissedCall(call, java.util.List.of(CALLEE), true);
    verify(service, never()).scheduleStoppedDeclinesClosed(any(CallInfo.class), any());
  }

  /**
   * An empty storage list yields an empty result and no mark calls.
   */
  @Test
  void aStoppedCallWithoutDeclineReportsNothing() throws Exception {
    CallInfo call = startedCall(new Date(), participant(CALLER, "leaved"),
                                participant(CALLEE, "missed"));
    call.setCallerId(CALLER);

    when(participantsStorage.findDeclinedParticipantIds(CALL_ID)).thenReturn(java.util.List.of());

    assertEquals(java.util.List.of(), service.markDeclinesClosedOnStop(call));

    verify(participantsStorage, never()).markParticipantDeclinedNotified(anyString(), anyString(), any(Date.class));
  }

  /**
   * The report is scheduled through the real timer and the real broadcast, expected within 3 s
   * with the caller as user_id.
   */
  @Test
  void theDeclinesOfAStoppedCallAreReportedOnTheMissedCallTimer() throws Exception {
    CallInfo call = removedUserCall();

    service.scheduleStoppedDeclinesClosed(call, java.util.List.of(CALLEE));

    verify(listenerService, timeout(3000)).broadcast("exo.webconferencing.callDeclinesClosed",
                                                     call,
                                                     Map.of("user_id", CALLER, "decliner_ids", CALLEE, "status", "ok"));
  }

  /**
   * A failing decline mark is skipped, so only OTHER appears in the report.
   */
  @Test
  void aMarkThatFailsLeavesTheOtherDeclinesReported() throws Exception {
    Date startedAt = new Date();
    CallInfo call = startedCall(startedAt, participant(CALLER, "joined"),
                                participant(CALLEE, "declined"),
                                participant(OTHER, "declined"));

    when(participantsStorage.findDeclinedParticipantIds(CALL_ID)).thenReturn(java.util.List.of(CALLEE, OTHER));
    when(participantsStorage.markParticipantDeclinedNotified(CALL_ID, CALLEE, latestStart(startedAt)))
                                                                                                      .thenThrow(new PersistenceException("down"));
    when(participantsStorage.markParticipantDeclinedNotified(CALL_ID, OTHER, latestStart(startedAt))).thenReturn(1);

    service.notifyDeclinesClosed(CALL_ID, CALLER, startedAt);

    verify(listenerService).broadcast(eq("exo.webconferencing.callDeclinesClosed"),
                                      eq(call),
                                      argThat((Map<String, String> event) -> OTHER.equals(event.get("decliner_ids"))));
  }

  /**
   * Matches any call and any map, so the test fails on any declines report at all.
   */
  private void verifyNoDeclinesClosedBroadcast() throws Exception {
    verify(listenerService, never()).broadcast(eq("exo.webconferencing.callDeclinesClosed"), any(CallInfo.class), anyMap());
  }

  /**
   * Looks up a participant by id and fails the test if it is absent.
   */
  private UserInfo participant(CallInfo call, String id) {
    return call.getParticipants().stream().filter(p -> p.getId().equals(id)).findFirst().orElseThrow();
  }

  /**
   * Builds the service under test from mocked init params, with an incoming-call-timeout value
   * only when one is given. Otherwise getValueParam on the mock returns null and the default
   * applies.
   */
  private WebConferencingService newService(String timeout) {
    InitParams initParams = mock(InitParams.class);

    PropertiesParam jwtParams = new PropertiesParam();
    // The constructor is given a jwt-configuration properties param with a secret key.
    jwtParams.setProperty("secret-key", "secret");
    when(initParams.getPropertiesParam("jwt-configuration")).thenReturn(jwtParams);

    if (timeout != null) {
      ValueParam timeoutParam = new ValueParam();
      timeoutParam.setValue(timeout);
      when(initParams.getValueParam("incoming-call-timeout")).thenReturn(timeoutParam);
    }

    // The fields are reassigned on every call, so they always refer to the mocks of the last
    // service built.
    this.listenerService = mock(ListenerService.class);
    this.participantsStorage = mock(ParticipantDAO.class);

    // Wrapping in a spy lets tests replace single service methods while the rest runs for real.
    // The positional nulls leave every other collaborator unset.
    return spy(new WebConferencingService(null,
                                          null,
                                          listenerService,
                                          null,
                                          null,
                                          participantsStorage,
                                          null,
                                          null,
                                          null,
                                          null,
                                          null,
                                          null,
                                          null,
                                          null,
                                          null,
                                          initParams,
                                          null,
                                          mock(CodecInitializer.class)));
  }

  /**
   * Stubs the creation path down to its invitation logic. The current user is the caller, no
   * existing group call is found, and storage and scheduling do nothing.
   */
  private void stubCallCreation() throws Exception {
    doReturn(CALLER).when(service).currentUserId();
    doReturn(null).when(service).findGroupCallId(anyString());
    doNothing().when(service).invalidateCall(anyString(), anyBoolean());

    // The origins and the call storage are out of this test scope
    doReturn(new LinkedHashSet<UserInfo>()).when(service).createOrigins(anyString(), any(), any());
    doNothing().when(service).createCall(any(CallInfo.class));

    // The check scheduling is only verified here
    doNothing().when(service).scheduleMissedCall(anyString(), anyString(), any(Date.class));
  }

  /**
   * Creates a call between CALLER and CALLEE with no guests. The true argument is what the
   * created-and-started tests rely on to start the call with an alert.
   */
  private CallInfo createStartedCall(String ownerType, String ownerId) throws Exception {
    return service.createCall(CALL_ID,
                              ownerId,
                              ownerType,
                              "Call",
                              "pexip",
                              java.util.List.of(CALLER, CALLEE),
                              java.util.List.of(),
                              true,
                              null,
                              null);
  }

  /**
   * Mocks a group owner of the given subtype, with its members keyed by id in insertion order. The
   * id is always space1, matching the spaceInfo and spaceEventInfo stubs.
   */
  private <T extends GroupInfo> T groupOwner(Class<T> type, String ownerType, UserInfo... members) {
    T group = mock(type);
    Map<String, UserInfo> byId = new LinkedHashMap<>();
    for (UserInfo member : members) {
      byId.put(member.getId(), member);
    }
    when(group.getMembers()).thenReturn(byId);
    when(group.getType()).thenReturn(ownerType);
    when(group.isGroup()).thenReturn(true);
    when(group.getId()).thenReturn("space1");
    when(group.getTitle()).thenReturn("Space 1");
    return group;
  }

  /**
   * A UserInfo owner makes this a user call, which stopCall removes when its flag is true. It is
   * started with a caller, and CALLEE is still invited, so both the missed and the declines paths
   * are taken.
   */
  private CallInfo removedUserCall() {
    CallInfo call = call(new UserInfo(CALLER, CALLER, CALLER),
                         participant(CALLER, "leaved"),
                         participant(CALLEE, "invited"));
    call.setState("started");
    call.setLastDate(new Date());
    call.setCallerId(CALLER);
    return call;
  }

  /**
   * Cuts the stop down to its own decisions, so tests can verify what gets marked and what gets
   * scheduled, and in what order.
   */
  private void stubStop() throws Exception {
    // The stop transaction, the call state notifications and the scheduled missed calls
    // notification are out of the scope of the stop tests
    doNothing().when(service).txStopCall(any(CallInfo.class), anyBoolean());
    doNothing().when(service).fireUserCallStateChanged(anyString(),
                                                        anyString(),
                                                        anyString(),
                                                        anyString(),
                                                        anyString(),
                                                        anyString());
    doNothing().when(service).notifyUserCallStateChanged(any(CallInfo.class), anyString(), anyString());
    doNothing().when(service).scheduleStoppedMissedCall(any(CallInfo.class), any(), anyBoolean());
    // The decline reporting is checked by its own tests
    doNothing().when(service).scheduleStoppedDeclinesClosed(any(CallInfo.class), any());
  }

  /**
   * Lets startCall run its state changes without persisting anything or starting a timer.
   */
  private void stubStorage() throws Exception {
    // The storage scope operations are out of the notification scope
    doNothing().when(service).syncMembersAndParticipants(any(CallInfo.class));
    doNothing().when(service).updateCallAndParticipants(any(CallInfo.class));
    doNothing().when(service).scheduleMissedCall(anyString(), anyString(), any(Date.class));
  }

  /**
   * Loads a started call with the given caller, possibly null, and stubs the three-argument
   * stopCall so that only the stopper chosen by the two-argument overload is observed.
   */
  private CallInfo callerStartedCall(String callerId) throws Exception {
    CallInfo call = startedCall(new Date(), participant(CALLER, "leaved"),
                                participant(CALLEE, "invited"));
    call.setCallerId(callerId);

    // The transaction and the notifications are out of the notification scope
    doNothing().when(service).stopCall(any(CallInfo.class), any(), anyBoolean());

    return call;
  }

  /**
   * Objects.equals lets an expected null match an event whose user_id is null or absent.
   */
  private void verifyStoppedBroadcastBy(String userId) throws Exception {
    verify(listenerService).broadcast(eq("exo.webconferencing.callStopped"),
                                      any(CallInfo.class),
                                      argThat((Map<String, String> info) -> Objects.equals(userId, info.get("user_id"))));
  }

  private void verifyNoMissedCallBroadcast() throws Exception {
    verify(listenerService, never()).broadcast(eq("exo.webconferencing.callMissed"), any(CallInfo.class), anyMap());
  }

  /**
   * Wires getCall to return this very instance, so any state the service sets on the call can be
   * asserted afterwards.
   */
  private CallInfo startedCall(Date lastDate, UserInfo... participants) throws Exception {
    CallInfo call = call(space(), participants);
    call.setState("started");
    call.setLastDate(lastDate);

    doReturn(call).when(service).getCall(CALL_ID);
    return call;
  }

  /**
   * The owner decides the kind of call: a GroupInfo gives a space or event call, a UserInfo a user
   * call.
   */
  private CallInfo call(IdentityInfo owner, UserInfo... participants) {
    CallInfo call = new CallInfo(CALL_ID, "Call", owner, "pexip");
    for (UserInfo participant : participants) {
      call.addParticipant(participant);
    }
    return call;
  }

  /**
   * Builds a participant whose id, first name and last name are all the id, in the given state,
   * which may be null.
   */
  private UserInfo participant(String id, String state) {
    UserInfo participant = new UserInfo(id, id, id);
    participant.setState(state);
    return participant;
  }

  private GroupInfo space() {
    return group("space");
  }

  /**
   * An anonymous subclass overrides getType, so the same group can act as a space or as a
   * space_event owner.
   */
  private GroupInfo group(String type) {
    return new GroupInfo("space1", "Space 1") {
      @Override
      public String getType() {
        return type;
      }
    };
  }

  /**
   * Reads the state from the call's own participant set, failing the test if the id is absent.
   */
  private String stateOf(CallInfo call, String id) {
    return call.getParticipants().stream().filter(p -> p.getId().equals(id)).findFirst().orElseThrow().getState();
  }
}
