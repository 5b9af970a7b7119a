/*
 * Tests how declineCall, joinCall, leaveCall and isGone change a call's participants, running the
 * real service code inside a Mockito spy. setUp builds the service with a mocked listener service,
 * a mocked participant DAO and three recording listeners. Each test then calls startedCall, which
 * makes the spy's getCall return an in-memory CallInfo, so participant states can be asserted
 * directly on that object. updateParticipant and stopCall are usually stubbed with doNothing, so
 * the verified calls and the recorded leave events show what the service decided without any
 * storage work.
 */
package org.welvelix.webconferencing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyMap;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import jakarta.persistence.PersistenceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.PropertiesParam;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.web.security.codec.CodecInitializer;
import org.welvelix.webconferencing.dao.ParticipantDAO;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.InOrder;

/**
 * Specifies what {@code WebConferencingService#declineCall} changes : a call is not ended only because one of its participants declined.
 *
 * The other participants stay where they are while one of them declines:
 * <ul>
 * <li>a peer-to-peer call stays started for its caller;</li>
 * <li>a group call keeps running for the participants still in it.</li>
 * </ul>
 *
 * The decline is still sent to the clients of the declining participant only.
 */
class WebConferencingServiceDeclineTest {

  /**
   * The one call id used both to build every call and to stub getCall, so each service call finds
   * the call built by startedCall.
   */
  private static final String CALL_ID    = "pexip-call-1";

  /**
   * User id of the participant who starts joined and, in the alert tests, is set as the call's
   * caller.
   */
  private static final String CALLER     = "root";

  /**
   * User id of the participant who declines in almost every test.
   */
  private static final String CALLEE     = "john";

  /**
   * Third participant of the group calls, and a user who is not a participant in the peer-to-peer
   * refusal test.
   */
  private static final String OTHER      = "mary";

  /** The client the declines arrive from. */
  private static final String CLIENT_ID  = "client-1";

  /**
   * The spied subject. Its {@code getCall} is stubbed by each test to return
   * the call under test.
   */
  private WebConferencingService        service;

  /**
   * One "partId <- userId" entry per onPartLeaved delivered to a recording listener; it is rebuilt
   * in setUp, so each test starts empty.
   */
  private List<String>                  leavedEvents;

  /**
   * Mocked, so callDeclined broadcasts are only verified and never delivered.
   */
  private ListenerService               listenerService;

  /**
   * Mocked DAO; unless a test stubs it, Mockito makes markParticipantDeclined return 0.
   */
  private ParticipantDAO participantsStorage;

  /**
   * Runs before each test, so every test gets a fresh spy, fresh listeners and an empty event
   * list.
   */
  @BeforeEach
  void setUp() throws Exception {
    // the constructor reads the JWT secret key from its init params
    InitParams initParams = mock(InitParams.class);
    // The mock returns this holder only for "jwt-configuration"; every other getter of the mocked
    // InitParams returns null, so the leave-grace-time is unset here.
    PropertiesParam jwtParams = new PropertiesParam();
    jwtParams.setProperty("secret-key", "secret");
    when(initParams.getPropertiesParam("jwt-configuration")).thenReturn(jwtParams);

    listenerService = mock(ListenerService.class);
    participantsStorage = mock(ParticipantDAO.class);
    // The spy lets declineCall run its real code while single methods such as getCall,
    // updateParticipant and stopCall are stubbed per test; only the listener service, the DAO, the
    // init params and the codec initializer are supplied, and every other constructor argument is
    // null.
    service = spy(new WebConferencingService(null,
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

    // Each listener records the user it was built for, and all three share CLIENT_ID, so
    // leavedEvents shows whose clients got each event.
    leavedEvents = new ArrayList<>();
    service.addUserCallListener(recordingListener(CALLER));
    service.addUserCallListener(recordingListener(CALLEE));
    service.addUserCallListener(recordingListener(OTHER));
  }

  @Test
  void declineKeepsAP2PCallStartedForTheCaller() throws Exception {
    // A call owned by a user rather than a group is the peer-to-peer case; CALLEE starts as
    // "leaved", so no alert path is taken.
    CallInfo call = startedCall(new UserInfo(CALLER, "Root", "Root"), // identity
                                participant(CALLER, "joined"),
                                participant(CALLEE, "leaved"));

    // doNothing is required on a spy, since when(...) would call the real updateParticipant while
    // stubbing it.
    doNothing().when(service).updateParticipant(anyString(), any(UserInfo.class));

    service.declineCall(CALL_ID, CALLEE, CLIENT_ID);

    // The service changed the state on the very participant object held by the call, which is why
    // it can be read back here.
    assertEquals("declined", stateOf(call, CALLEE));
    // only the decliner's line is written, the call keeps running
    assertEquals("joined", stateOf(call, CALLER));
    assertEquals("started", call.getState());
    // participantOf returns the object from the call, so this checks that the written participant
    // is the one whose state became declined.
    verify(service).updateParticipant(CALL_ID, participantOf(call, CALLEE));
    // the decline does not stop the call
    verify(service, never()).stopCall(any(CallInfo.class), anyString(), anyBoolean());
  }

  @Test
  void declineKeepsAGroupCallStarted() throws Exception {
    // A group call owned by space(), with two other participants, both "leaved".
    CallInfo call = startedCall(space(), // identity
                                participant(CALLER, "joined"),
                                participant(CALLEE, "leaved"),
                                participant(OTHER, "leaved"));

    doNothing().when(service).updateParticipant(anyString(), any(UserInfo.class));

    service.declineCall(CALL_ID, CALLEE, CLIENT_ID);

    assertEquals("declined", stateOf(call, CALLEE));
    // the other participants remain : the call is not stopped
    assertEquals("leaved", stateOf(call, OTHER));
    assertEquals("started", call.getState());
    verify(service, never()).stopCall(any(CallInfo.class), anyString(), anyBoolean());
  }

  @Test
  void declineIsSentToTheDeclinerClientsOnly() throws Exception {
    // The returned call is not needed; only the events recorded by the listeners are checked.
    startedCall(space(), // identity
                participant(CALLER, "joined"),
                participant(CALLEE, "leaved"),
                participant(OTHER, "leaved"));

    doNothing().when(service).updateParticipant(anyString(), any(UserInfo.class));

    // Three listeners are registered, but the expected list holds one entry: CALLEE's leave,
    // delivered to CALLEE's own listener only.
    service.declineCall(CALL_ID, CALLEE, CLIENT_ID);

    // the event is carried to every client of the declining participant only, not to the other participants' clients
    assertEquals(List.of(CALLEE + " <- " + CALLEE), leavedEvents);
  }

  @Test
  void declineByANonParticipantIsRefused() throws Exception {
    // OTHER is not among this call's participants.
    CallInfo call = startedCall(new UserInfo(CALLER, "Root", "Root"), // identity
                                participant(CALLER, "joined"),
                                participant(CALLEE, "leaved"));

    // The decline is refused before any state is touched, as the checks below confirm.
    assertThrows(ParticipantNotFoundException.class,
                 () -> service.declineCall(CALL_ID, OTHER, CLIENT_ID));

    // the check rejected the decline : nothing written, no state changed, no alert sent
    assertEquals("leaved", stateOf(call, CALLEE));
    verify(service, never()).updateParticipant(anyString(), any(UserInfo.class));
    assertTrue(leavedEvents.isEmpty());
  }

  @Test
  void declineOfAnUnknownCallIsRefused() throws Exception {
    // doReturn keeps the real getCall from running while stubbing; a null call must be refused
    // with CallNotFoundException.
    doReturn(null).when(service).getCall(CALL_ID);

    assertThrows(CallNotFoundException.class, () -> service.declineCall(CALL_ID, CALLEE, CLIENT_ID));
  }

  @Test
  void declineAfterAJoinFromAnotherClientKeepsTheUserJoined() throws Exception {
    // CALLEE is already joined, which stands for an answer from another client.
    CallInfo call = startedCall(new UserInfo(CALLER, "Root", "Root"), // identity
                                participant(CALLER, "joined"),
                                participant(CALLEE, "joined"));

    doNothing().when(service).updateParticipant(anyString(), any(UserInfo.class));

    // a late decline from another client of a joined user : silently dropped, their clients are not notified
    service.declineCall(CALL_ID, CALLEE, CLIENT_ID);

    // The state stays joined, no write is made and no leave event is sent.
    assertEquals("joined", stateOf(call, CALLEE));
    verify(service, never()).updateParticipant(anyString(), any(UserInfo.class));
    assertTrue(leavedEvents.isEmpty());
  }

  @Test
  void declineOfACallNoLongerStartedChangesNothing() throws Exception {
    // Both participants left, and the next line marks the call stopped after startedCall has set
    // it started.
    CallInfo call = startedCall(new UserInfo(CALLER, "Root", "Root"), // identity
                                participant(CALLER, "leaved"),
                                participant(CALLEE, "leaved"));
    // the call was stopped before the decline arrived
    call.setState("stopped");

    doNothing().when(service).updateParticipant(anyString(), any(UserInfo.class));

    // Because the call is no longer started, the decline neither writes nor notifies.
    service.declineCall(CALL_ID, CALLEE, CLIENT_ID);

    assertEquals("leaved", stateOf(call, CALLEE));
    verify(service, never()).updateParticipant(anyString(), any(UserInfo.class));
    assertTrue(leavedEvents.isEmpty());
  }

  @Test
  void aUserWhoDeclinedCanStillJoinTheCall() throws Exception {
    // A decline does not bar a later join: CALLEE goes from "declined" to "joined".
    CallInfo call = startedCall(space(), // identity
                                participant(CALLER, "joined"),
                                participant(CALLEE, "declined"));

    doNothing().when(service).updateParticipant(anyString(), any(UserInfo.class));

    service.joinCall(CALL_ID, CALLEE, CLIENT_ID);

    assertEquals("joined", stateOf(call, CALLEE));
  }

  @Test
  void aGroupCallStopsWhenItsLastJoinedParticipantLeavesAndTheOthersDeclined() throws Exception {
    // CALLER is the only joined participant; the two declined ones count as gone, so CALLER
    // leaving empties the call.
    CallInfo call = startedCall(space(), // identity
                                participant(CALLER, "joined"),
                                participant(CALLEE, "declined"),
                                participant(OTHER, "declined"));

    doNothing().when(service).updateParticipant(anyString(), any(UserInfo.class));
    // stopCall is stubbed so the real teardown does not run; only its arguments are verified.
    doNothing().when(service).stopCall(any(CallInfo.class), anyString(), anyBoolean());

    service.leaveCall(CALL_ID, CALLER, CLIENT_ID);

    // the last participant who ended the call has to stop it
    verify(service).stopCall(call, CALLER, false);
  }

  @Test
  void aGroupCallGoesOnWhileAParticipantIsStillInIt() throws Exception {
    // OTHER stays joined, so CALLER leaving still leaves someone in the call.
    startedCall(space(), // identity
                participant(CALLER, "joined"),
                participant(CALLEE, "declined"),
                participant(OTHER, "joined"));

    doNothing().when(service).updateParticipant(anyString(), any(UserInfo.class));

    service.leaveCall(CALL_ID, CALLER, CLIENT_ID);

    // the decliner is gone from the call, but OTHER is still in, so no teardown
    verify(service, never()).stopCall(any(CallInfo.class), anyString(), anyBoolean());
  }

  @Test
  void aDeclinedP2PCallEndsWhenTheCallerLeavesIt() throws Exception {
    // Peer-to-peer call where the callee already declined.
    CallInfo call = startedCall(new UserInfo(CALLER, "Root", "Root"), // identity
                                participant(CALLER, "joined"),
                                participant(CALLEE, "declined"));

    doNothing().when(service).updateParticipant(anyString(), any(UserInfo.class));
    doNothing().when(service).stopCall(any(CallInfo.class), anyString(), anyBoolean());

    service.leaveCall(CALL_ID, CALLER, CLIENT_ID);

    // the call stops right away
    verify(service).stopCall(call, CALLER, true);
  }

  @Test
  void theFirstDeclineOfAnAlertedCallIsReportedToItsCaller() throws Exception {
    // Two invited participants stand for an alerted call, and setCallerId names who is told of the
    // decline.
    CallInfo call = startedCall(space(), // identity
                                participant(CALLER, "joined"),
                                participant(CALLEE, "invited"),
                                participant(OTHER, "invited"));
    call.setCallerId(CALLER);

    // Returning 1, one row changed, is what makes this the first decline and triggers the report;
    // the test further down stubs 0 for a decline already marked.
    when(participantsStorage.markParticipantDeclined(CALL_ID, CALLEE)).thenReturn(1);

    service.declineCall(CALL_ID, CALLEE, CLIENT_ID);

    // the decline is kept : the other participants still remain, the call is not stopped
    assertEquals("declined", stateOf(call, CALLEE));
    // the decline is written by markParticipantDeclined, not through updateParticipant
    verify(service, never()).updateParticipant(anyString(), any(UserInfo.class));

    // InOrder over both mocks checks that the DAO write comes before the broadcast.
    InOrder order = inOrder(participantsStorage, listenerService);
    // first the decline is made durable, and only then it is reported to the caller
    order.verify(participantsStorage).markParticipantDeclined(CALL_ID, CALLEE);
    // The broadcast map must equal exactly these three entries: the caller's id, the decliner's id
    // and status "ok".
    order.verify(listenerService).broadcast(eq("exo.webconferencing.callDeclined"),
                                            eq(call),
                                            eq(Map.of("user_id",
                                                      CALLER,
                                                      "decliner_id",
                                                      CALLEE,
                                                      "status",
                                                      "ok")));
  }

  @Test
  void aDeclineFromAnotherClientOfAParticipantWhoDeclinedIsNotReportedAgain() throws Exception {
    // CALLEE is already "declined" before this decline arrives.
    CallInfo call = startedCall(space(), // identity
                                participant(CALLER, "joined"),
                                participant(CALLEE, "declined"));
    call.setCallerId(CALLER);

    doNothing().when(service).updateParticipant(anyString(), any(UserInfo.class));

    // the second decline is dropped : the participant is already declined
    service.declineCall(CALL_ID, CALLEE, CLIENT_ID);

    assertEquals("declined", stateOf(call, CALLEE));
    // nothing is written again, and the caller is not notified again
    verify(service, never()).updateParticipant(anyString(), any(UserInfo.class));
    verifyNoDeclineBroadcast();
    // the carried event still fires : the other clients of the decliner settle their own alert
    assertEquals(List.of(CALLEE + " <- " + CALLEE), leavedEvents);
  }

  @Test
  void aDeclineFromAnotherClientKeepsTheDeclineTheCallerWasNotifiedOf() throws Exception {
    // the caller was already notified of this decline
    CallInfo call = startedCall(space(), // identity
                                participant(CALLER, "joined"),
                                participant(CALLEE, "declined_notified"));
    call.setCallerId(CALLER);

    doNothing().when(service).updateParticipant(anyString(), any(UserInfo.class));

    service.declineCall(CALL_ID, CALLEE, CLIENT_ID);

    // the decline keeps its notified state
    assertEquals("declined_notified", stateOf(call, CALLEE));
    verify(service, never()).updateParticipant(anyString(), any(UserInfo.class));
    verifyNoDeclineBroadcast();
  }

  @Test
  void aDeclineOfACallThatAlertedNobodyIsNotReported() throws Exception {
    // No caller id is set and CALLEE is "leaved", so no participant was alerted.
    CallInfo call = startedCall(space(), // identity
                                participant(CALLER, "joined"),
                                participant(CALLEE, "leaved"));

    doNothing().when(service).updateParticipant(anyString(), any(UserInfo.class));

    service.declineCall(CALL_ID, CALLEE, CLIENT_ID);

    // The decline is recorded, but nothing is broadcast.
    assertEquals("declined", stateOf(call, CALLEE));
    verifyNoDeclineBroadcast();
  }

  @Test
  void aDeclineOfAJoinedParticipantIsNotReported() throws Exception {
    // A joined participant had no invitation to refuse, so no DAO marking and no broadcast happen.
    CallInfo call = startedCall(space(), // identity
                                participant(CALLER, "joined"),
                                participant(CALLEE, "joined"));
    call.setCallerId(CALLER);

    // no marking happens : there was no invitation to refuse
    service.declineCall(CALL_ID, CALLEE, CLIENT_ID);

    verifyNoDeclineBroadcast();
  }

  @Test
  void aDeclineWhoseWriteFailsIsNotReported() throws Exception {
    CallInfo call = startedCall(space(), // identity
                                participant(CALLER, "joined"),
                                participant(CALLEE, "invited"));
    call.setCallerId(CALLER);

    // A storage failure during marking reaches the test as InvalidCallException.
    when(participantsStorage.markParticipantDeclined(CALL_ID, CALLEE)).thenThrow(new PersistenceException("down"));

    assertThrows(InvalidCallException.class, () -> service.declineCall(CALL_ID, CALLEE, CLIENT_ID));

    // a decline that was not written is not reported
    verifyNoDeclineBroadcast();
  }

  @Test
  void aDeclineMarkedFirstByAnotherWriterIsNotReported() throws Exception {
    CallInfo call = startedCall(space(), // identity
                                participant(CALLER, "joined"),
                                participant(CALLEE, "invited"));
    call.setCallerId(CALLER);

    // another writer marked the decline first : the marking changes no row
    when(participantsStorage.markParticipantDeclined(CALL_ID, CALLEE)).thenReturn(0);

    service.declineCall(CALL_ID, CALLEE, CLIENT_ID);

    // The in-memory state stays "invited" because the DAO reported no change.
    assertEquals("invited", stateOf(call, CALLEE));
    // only the first writer reports the decline, the decliner's clients still get the event
    verifyNoDeclineBroadcast();
    assertEquals(List.of(CALLEE + " <- " + CALLEE), leavedEvents);
  }

  @Test
  void aDeclineOfACallThatAlertedNobodyIsWrittenAsBefore() throws Exception {
    CallInfo call = startedCall(space(), // identity
                                participant(CALLER, "joined"),
                                participant(CALLEE, "leaved"));

    doNothing().when(service).updateParticipant(anyString(), any(UserInfo.class));

    service.declineCall(CALL_ID, CALLEE, CLIENT_ID);

    // without an alert, the decline is written through updateParticipant
    verify(service).updateParticipant(CALL_ID, participantOf(call, CALLEE));
    verify(participantsStorage, never()).markParticipantDeclined(anyString(), anyString());
  }

  @Test
  void aDeclineOfAParticipantWhoMissedTheCallChangesNothingButTheAlert() throws Exception {
    CallInfo call = startedCall(space(), // identity
                                participant(CALLER, "joined"),
                                participant(CALLEE, "missed"));
    call.setCallerId(CALLER);

    doNothing().when(service).updateParticipant(anyString(), any(UserInfo.class));

    service.declineCall(CALL_ID, CALLEE, CLIENT_ID);

    // they answered too late : their state is kept, only the alert is settled
    assertEquals("missed", stateOf(call, CALLEE));
    // A missed participant keeps that state: no write and no broadcast, only the leave event
    // below.
    verify(service, never()).updateParticipant(anyString(), any(UserInfo.class));
    verifyNoDeclineBroadcast();
    assertEquals(List.of(CALLEE + " <- " + CALLEE), leavedEvents);
  }

  @Test
  void aDeclineOfAParticipantWhoLeftTheCallChangesNothingButTheAlert() throws Exception {
    // CALLER is set as the caller, yet CALLEE was never alerted, being already "leaved".
    CallInfo call = startedCall(space(), // identity
                                participant(CALLER, "joined"),
                                participant(CALLEE, "leaved"));
    call.setCallerId(CALLER);

    doNothing().when(service).updateParticipant(anyString(), any(UserInfo.class));

    service.declineCall(CALL_ID, CALLEE, CLIENT_ID);

    // A participant who left keeps that state, and nothing is written or broadcast.
    assertEquals("leaved", stateOf(call, CALLEE));
    verify(service, never()).updateParticipant(anyString(), any(UserInfo.class));
    verifyNoDeclineBroadcast();
  }

  @Test
  void aParticipantWhoDeclinedIsNotInTheCall() {
    // declined and declined_notified both mean the participant abandoned the call
    assertTrue(service.isGone(participant(CALLEE, "declined")));
    assertTrue(service.isGone(participant(CALLEE, "declined_notified")));
    // A joined participant is not gone.
    assertFalse(service.isGone(participant(CALLEE, "joined")));
  }

  /** Verifies that no decline was broadcast. */
  private void verifyNoDeclineBroadcast() throws Exception {
    // Matches only the callDeclined event name, with any call and any map, so other broadcasts do
    // not count.
    verify(listenerService, never()).broadcast(eq("exo.webconferencing.callDeclined"),
                                               any(CallInfo.class),
                                               anyMap());
  }

  /** A started call : {@code getCall} of the spy returns it. */
  private CallInfo startedCall(IdentityInfo owner, UserInfo... participants) throws Exception {
    // The call starts "started" because a call no longer started takes no decline; the last
    // constructor argument is the provider type.
    CallInfo call = new CallInfo(CALL_ID, "Call", owner, "pexip");
    call.setState("started");
    for (UserInfo participant : participants) {
      call.addParticipant(participant);
    }
    // doReturn makes getCall return this object to every service method under test, so changes
    // stay visible to the test.
    doReturn(call).when(service).getCall(CALL_ID);
    return call;
  }

  private UserInfo participant(String id, String state) {
    // The id also serves as both name arguments.
    UserInfo participant = new UserInfo(id, id, id);
    participant.setState(state);
    return participant;
  }

  private GroupInfo space() {
    // Anonymous subclass whose getType returns "space", which makes the call a group call.
    return new GroupInfo("space1", "Space 1") {
      @Override
      public String getType() {
        return "space";
      }
    };
  }

  private UserInfo participantOf(CallInfo call, String id) {
    // orElseThrow fails the test with NoSuchElementException when the id is not a participant,
    // rather than returning null.
    return call.getParticipants().stream().filter(part -> part.getId().equals(id)).findFirst().orElseThrow();
  }

  private String stateOf(CallInfo call, String id) {
    return participantOf(call, id).getState();
  }

  /**
   * A recording {@link UserCallListener} : it records the {@code onPartLeaved} events it receives (with the id of the participant and of the user it listens for), and discards the other notifications.
   *
   * @return the listener
   */
  private UserCallListener recordingListener(String userId) {
    // Every listener uses CLIENT_ID; getUserId returns the user passed here, which becomes the
    // right side of each recorded entry.
    return new UserCallListener(userId, CLIENT_ID) {
      @Override
      public void onCallStateChanged(String callId,
                                     String providerType,
                                     String callState,
                                     String ownerId,
                                     String ownerType) {
        // not used by the decline
      }

      @Override
      public void onPartJoined(String callId,
                               String providerType,
                               String ownerId,
                               String ownerType,
                               String partId) {
        // not used by the decline
      }

      @Override
      public void onPartLeaved(String callId,
                               String providerType,
                               String ownerId,
                               String ownerType,
                               String partId) {
        leavedEvents.add(partId + " <- " + getUserId());
      }
    };
  }
}
