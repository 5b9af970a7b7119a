/*
 * Exercises how WebConferencingService tracks a participant who is in a call from several clients
 * at once, through leaveCall, leaveCallFromClient, joinCall and startCall. The participant's
 * clients are kept as one comma-joined client id string. Each test builds a call with startedCall,
 * which stubs getCall on a spied service so every lookup by CALL_ID returns the same in-memory
 * CallInfo, then drives the service and asserts the participant's state and client list on that
 * object. Storage writes and call stopping are stubbed on the spy, so verifying updateParticipant
 * and stopCall shows whether the service would write or end the call without doing either.
 * Listeners for the three user ids record each onPartLeaved into leavedEvents, which shows
 * whether, and to whom, a leave was notified.
 */
package org.welvelix.webconferencing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.List;

import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.PropertiesParam;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.web.security.codec.CodecInitializer;
import org.welvelix.webconferencing.dao.ParticipantDAO;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The leave of a call from a client can only stop the call for its user when the user does not stay in
 * it from another client (browser tab or device). While he does, the leave is applied to its state and
 * the call stops only for the last joined client, or when the user with no client is left in no call.
 */
class WebConferencingServiceMultiClientTest {
  
  /**
   * Every service call must use this id, because startedCall stubs getCall only for it.
   */
  private static final String CALL_ID    = "pexip-call-1";
  
  /**
   * CALLER, CALLEE and OTHER each get a recording listener in setUp, so a leave can be notified to
   * each of them when they are participants.
   */
  private static final String CALLER     = "root";
  
  private static final String CALLEE     = "john";
  
  private static final String OTHER      = "mary";
  
  /** Phone and laptop are two devices of the same user. */
  private static final String PHONE      = "phone-uuid";
  
  /**
   * Tests join these ids with a comma, as in PHONE + "," + LAPTOP, which is the form a
   * participant's client list takes.
   */
  private static final String LAPTOP     = "laptop-uuid";
  
  /**
   * A Mockito spy: methods that are not stubbed run the real service code, and the tests replace
   * only storage, stopping and scheduling.
   */
  private WebConferencingService service;
  
  /** The <code>left</code> events notified, as "leaved &lt;- notified". */
  private List<String>          leavedEvents;
  
  /**
   * Runs before each test, so every test gets a fresh spy and an empty event list, and verify
   * counts never carry over between tests.
   */
  @BeforeEach
  void setUp() throws Exception {
    // Only the jwt-configuration properties param is stubbed on this mock; any other lookup on it
    // returns null, as with any Mockito mock.
    InitParams initParams = mock(InitParams.class);
    PropertiesParam jwtParams = new PropertiesParam();
    jwtParams.setProperty("secret-key", "secret");
    when(initParams.getPropertiesParam("jwt-configuration")).thenReturn(jwtParams);
    
    // Partial mock: the participant update and the call stop are stubbed out.
    service = spy(new WebConferencingService(null,
                                             null,
                                             mock(ListenerService.class),
                                             null,
                                             null,
                                             mock(ParticipantDAO.class),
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
    
    // Created before the listeners are registered, because their onPartLeaved writes into it.
    leavedEvents = new ArrayList<>();
    // The tests that expect events list them in the order CALLER, CALLEE, OTHER.
    service.addUserCallListener(recordingListener(CALLER));
    service.addUserCallListener(recordingListener(CALLEE));
    service.addUserCallListener(recordingListener(OTHER));
    
    // On a spy, the doNothing().when(service) form is needed: it stubs without running the real
    // method, which when(service.method(...)) would do during stubbing.
    doNothing().when(service).updateParticipant(anyString(), any(UserInfo.class));
    // With stopCall stubbed, the tests can still verify its arguments: the call, the id of the
    // user who left, and true.
    doNothing().when(service).stopCall(any(CallInfo.class), anyString(), anyBoolean());
  }
  
  /**
   * CALLEE is in the call from two clients and leaves from the first of them.
   */
  @Test
  void leavingAP2PCallFromOneDeviceKeepsTheUserInItFromTheOther() throws Exception {
    CallInfo call = startedCall(new UserInfo(CALLER, "Root", "Root"),
                                participant(CALLER, "joined", "caller-client"),
                                participant(CALLEE, "joined", PHONE + "," + LAPTOP));
    
    // Leaves the call from the Phone.
    service.leaveCall(CALL_ID, CALLEE, PHONE);
    
    UserInfo callee = participantOf(call, CALLEE);
    // The user stays in the call, only its Phone client is gone !
    assertEquals("joined", callee.getState());
    // The list "phone-uuid,laptop-uuid" loses PHONE and keeps only LAPTOP, with no comma left
    // over.
    assertEquals(LAPTOP, callee.getClientId());
    // The state stored in the back-end is updated.
    verify(service).updateParticipant(CALL_ID, callee);
    // The P2P call is not stopped while the user stays in it!
    verify(service, never()).stopCall(any(CallInfo.class), anyString(), anyBoolean());
    // Nobody left the call, so no listener got onPartLeaved.
    assertTrue(leavedEvents.isEmpty());
  }
  
  /**
   * CALLEE is in the call from LAPTOP alone, so leaving from it removes the last client.
   */
  @Test
  void leavingAP2PCallFromTheLastDeviceEndsItAsBefore() throws Exception {
    CallInfo call = startedCall(new UserInfo(CALLER, "Root", "Root"),
                                participant(CALLER, "joined", "caller-client"),
                                participant(CALLEE, "joined", LAPTOP));
    
    // Leaves the call from the last Laptop.
    service.leaveCall(CALL_ID, CALLEE, LAPTOP);
    
    UserInfo callee = participantOf(call, CALLEE);
    // The user left the call and has no other device in it.
    assertEquals("leaved", callee.getState());
    // With no client left, the client id is cleared to null rather than to an empty list.
    assertNull(callee.getClientId());
    // The P2P call is stopped, the leave is notified to both its users.
    verify(service).stopCall(call, CALLEE, true);
    // stopCall is stubbed to do nothing, yet these events are recorded, so the leave notification
    // comes from the leaveCall path itself. OTHER gets nothing because OTHER is not a participant
    // of this call.
    assertEquals(List.of(CALLEE + " <- " + CALLER, CALLEE + " <- " + CALLEE), leavedEvents);
  }
  
  /**
   * A space-owned call in which only CALLEE is joined, from two clients, and the leave comes from
   * the second one.
   */
  @Test
  void leavingAGroupCallFromOneDeviceKeepsItGoingForTheLastJoinedUser() throws Exception {
    CallInfo call = startedCall(space(),
                                participant(CALLER, "leaved", null),
                                participant(CALLEE, "joined", PHONE + "," + LAPTOP),
                                participant(OTHER, "leaved", null));
    
    // Leaves the call from the Laptop.
    service.leaveCall(CALL_ID, CALLEE, LAPTOP);
    
    // The user stays in the call from his Phone.
    assertEquals("joined", participantOf(call, CALLEE).getState());
    // Removing the last entry of "phone-uuid,laptop-uuid" leaves PHONE.
    assertEquals(PHONE, participantOf(call, CALLEE).getClientId());
    // The call is not stopped, a group conversation lives without its other members!
    verify(service, never()).stopCall(any(CallInfo.class), anyString(), anyBoolean());
    assertTrue(leavedEvents.isEmpty());
  }
  
  @Test
  void aLeaveFromAClientNotInTheCallChangesNothingWhileTheUserIsInItFromAnother() throws Exception {
    CallInfo call = startedCall(new UserInfo(CALLER, "Root", "Root"),
                                participant(CALLER, "joined", "caller-client"),
                                participant(CALLEE, "joined", LAPTOP));
    
    // Leaves the call from a client that is not in it.
    service.leaveCall(CALL_ID, CALLEE, "unjoined-tab");
    
    // The user stays in the call from its Laptop, nothing has changed.
    assertEquals("joined", participantOf(call, CALLEE).getState());
    assertEquals(LAPTOP, participantOf(call, CALLEE).getClientId());
    // With nothing to change, not even the stored participant is written.
    verify(service, never()).updateParticipant(anyString(), any(UserInfo.class));
    verify(service, never()).stopCall(any(CallInfo.class), anyString(), anyBoolean());
    assertTrue(leavedEvents.isEmpty());
  }
  
  /**
   * A null client stands for every client, so both PHONE and LAPTOP are dropped together.
   */
  @Test
  void aLeaveWithNoClientLeavesFromAllTheClients() throws Exception {
    CallInfo call = startedCall(new UserInfo(CALLER, "Root", "Root"),
                                participant(CALLER, "joined", "caller-client"),
                                participant(CALLEE, "joined", PHONE + "," + LAPTOP));
    
    // Leaves the call from no client at all.
    service.leaveCall(CALL_ID, CALLEE, null);
    
    // The user leaved from all his clients, even if it means the end of the P2P call.
    UserInfo callee = participantOf(call, CALLEE);
    assertEquals("leaved", callee.getState());
    assertNull(callee.getClientId());
    // In this call with an owner user, the leave stops the call, as when the last client leaves.
    verify(service).stopCall(call, CALLEE, true);
  }
  
  /**
   * A space call where CALLER and OTHER stay joined, so the first leave from the only client makes
   * CALLEE leaved.
   */
  @Test
  void aRepeatedLeaveFromAClientChangesNothing() throws Exception {
    CallInfo call = startedCall(space(),
                                participant(CALLER, "joined", "caller-client"),
                                participant(CALLEE, "joined", LAPTOP),
                                participant(OTHER, "joined", "other-client"));
    
    // Leaves the call from the Laptop.
    service.leaveCall(CALL_ID, CALLEE, LAPTOP);
    // Events from the first leave are discarded, so only what the second leave notified is
    // checked.
    leavedEvents.clear();
    
    // Leaves the call again from the Laptop: it is not in the call anymore.
    service.leaveCall(CALL_ID, CALLEE, LAPTOP);
    
    // The user leaved from its Laptop with the first leave and nothing has changed for the second.
    assertEquals("leaved", participantOf(call, CALLEE).getState());
    // A single write in total proves that the second leave, from a client no longer listed, stored
    // nothing.
    verify(service, times(1)).updateParticipant(CALL_ID, participantOf(call, CALLEE));
    assertTrue(leavedEvents.isEmpty());
  }
  
  /**
   * CALLEE has already left and has no client, so a leave with a null client still reaches every
   * participant's listener.
   */
  @Test
  void aLeaveWithNoClientOfAUserWhoLeftIsAppliedAsBefore() throws Exception {
    startedCall(space(),
                participant(CALLER, "joined", "caller-client"),
                participant(CALLEE, "leaved", null),
                participant(OTHER, "joined", "other-client"));
    
    // Leaves the call from no client at all.
    service.leaveCall(CALL_ID, CALLEE, null);
    
    // The leave is notified to each participant.
    assertEquals(List.of(CALLEE + " <- " + CALLER, CALLEE + " <- " + CALLEE, CALLEE + " <- " + OTHER),
                 leavedEvents);
  }
  
  /**
   * The connection-end path removes the ending client the same way an explicit leave does; here it
   * is the first entry of "laptop-uuid,phone-uuid".
   */
  @Test
  void aLeaveFromAClientWhoseConnectionEndedAppliesWhenTheUserIsInTheCallFromIt() throws Exception {
    CallInfo call = startedCall(new UserInfo(CALLER, "Root", "Root"),
                                participant(CALLER, "joined", "caller-client"),
                                participant(CALLEE, "joined", LAPTOP + "," + PHONE));
    
    // The connection from the Laptop ended.
    service.leaveCallFromClient(CALL_ID, CALLEE, LAPTOP);
    
    // The user is still in the call from its Phone.
    assertEquals(PHONE, participantOf(call, CALLEE).getClientId());
    assertEquals("joined", participantOf(call, CALLEE).getState());
  }
  
  /**
   * CALLEE is only invited, with no client, as after the call was started again, so a connection
   * end from an old client does not apply.
   */
  @Test
  void aLeaveFromAClientWhoseConnectionEndedChangesNothingOnACallStartedAgain() throws Exception {
    CallInfo call = startedCall(new UserInfo(CALLER, "Root", "Root"),
                                participant(CALLER, "joined", "caller-client"),
                                participant(CALLEE, "invited", null));
    
    // The connection from the Laptop ended, after the call was started again.
    service.leaveCallFromClient(CALL_ID, CALLEE, LAPTOP);
    
    // The user stays invited, nothing has changed.
    assertEquals("invited", participantOf(call, CALLEE).getState());
    verify(service, never()).updateParticipant(anyString(), any(UserInfo.class));
    verify(service, never()).stopCall(any(CallInfo.class), anyString(), anyBoolean());
  }
  
  /**
   * Participants here have no client list at all, unlike the test where LAPTOP was listed.
   */
  @Test
  void aLeaveOfAUserInTheCallFromNoClientLeavesAsBefore() throws Exception {
    CallInfo call = startedCall(space(),
                                participant(CALLER, "joined", null),
                                participant(CALLEE, "invited", null),
                                participant(OTHER, "joined", null));
    
    // The user is in the call from no listed client: the leave applies as before.
    service.leaveCall(CALL_ID, CALLEE, "unjoined-tab");
    
    // With no listed clients, a leave from any client id makes the user leaved.
    assertEquals("leaved", participantOf(call, CALLEE).getState());
    verify(service).updateParticipant(CALL_ID, participantOf(call, CALLEE));
  }
  
  /**
   * CALLER starts the call from one client id, then joins from another.
   */
  @Test
  void aCallerLeavesWithTheClientTheyJoinedFromNotTheOneTheyStartedFrom() throws Exception {
    CallInfo call = startedCall(new UserInfo(CALLER, "Root", "Root"),
                                participant(CALLER, "leaved", null),
                                participant(CALLEE, "joined", PHONE));
    // Storage updates and the missed call schedule are stubbed out.
    doNothing().when(service).syncMembersAndParticipants(any(CallInfo.class));
    // startCall reaches these methods in this path, so they are stubbed to keep it in memory.
    doNothing().when(service).updateCallAndParticipants(any(CallInfo.class));
    doNothing().when(service).scheduleMissedCall(anyString(), anyString(), any());
    
    // The user starts the call from the caller page.
    service.startCall(call, CALLER, "caller-page", true);
    // The Callee accepts the call.
    participantOf(call, CALLEE).setState("joined");
    
    // The user joins the call from the Laptop, then leaves it from the Laptop.
    service.joinCall(CALL_ID, CALLER, LAPTOP);
    // Leaving from LAPTOP alone ends CALLER's presence, so the start client "caller-page" was not
    // kept in the client list.
    service.leaveCall(CALL_ID, CALLER, LAPTOP);
    
    // The user left the call from the client he joined from.
    assertEquals("leaved", participantOf(call, CALLER).getState());
    // Cleared to null, as for any user left with no client.
    assertNull(participantOf(call, CALLER).getClientId());
    // The P2P call is stopped.
    verify(service).stopCall(call, CALLER, true);
  }
  
  /**
   * Same sequence as the previous test, but the leave comes from the start client instead of the
   * joined one.
   */
  @Test
  void theLeaveOfThePageACallWasStartedFromKeepsTheCallerInItFromTheJoinedClient() throws Exception {
    CallInfo call = startedCall(new UserInfo(CALLER, "Root", "Root"),
                                participant(CALLER, "leaved", null),
                                participant(CALLEE, "joined", PHONE));
    // Storage updates and the missed call schedule are stubbed out.
    doNothing().when(service).syncMembersAndParticipants(any(CallInfo.class));
    doNothing().when(service).updateCallAndParticipants(any(CallInfo.class));
    doNothing().when(service).scheduleMissedCall(anyString(), anyString(), any());
    
    // The user starts the call from the caller page.
    service.startCall(call, CALLER, "caller-page", true);
    // The Callee accepts the call.
    participantOf(call, CALLEE).setState("joined");
    
    // The user joins the call from the Laptop, then the page he started the call from leaves it.
    service.joinCall(CALL_ID, CALLER, LAPTOP);
    // "caller-page" is not on the client list after the join from LAPTOP, so this leave must not
    // end CALLER's presence.
    service.leaveCall(CALL_ID, CALLER, "caller-page");
    
    // The user is still in the call from his Laptop.
    UserInfo caller = participantOf(call, CALLER);
    assertEquals("joined", caller.getState());
    assertEquals(LAPTOP, caller.getClientId());
    // Counts every write of the caller participant made by startCall, joinCall and leaveCall
    // together; two were made across the whole sequence.
    verify(service, times(2)).updateParticipant(CALL_ID, caller);
    // The call is not stopped.
    verify(service, never()).stopCall(any(CallInfo.class), anyString(), anyBoolean());
  }
  
  /**
   * Both participants have left, so this startCall acts as a first join rather than the start of a
   * call from a caller page.
   */
  @Test
  void aCallStartedByAJoinFromAClientThatCannotBeListedKeepsNoClient() throws Exception {
    CallInfo call = startedCall(space(), participant(CALLER, "leaved", null), participant(CALLEE, "leaved", null));
    doNothing().when(service).syncMembersAndParticipants(any(CallInfo.class));
    doNothing().when(service).updateCallAndParticipants(any(CallInfo.class));
    
    // The user joins the call for the first time, from a client id that cannot be listed.
    service.startCall(call, CALLER, "*forged", false);
    
    // The user is in the call, with no client kept.
    assertEquals("joined", participantOf(call, CALLER).getState());
    // The user is joined with no client kept, so a later leave from any client applies as for a
    // user with no client list.
    assertNull(participantOf(call, CALLER).getClientId());
  }
  
  /**
   * Same first join as the previous test, but from a client id that is kept.
   */
  @Test
  void aCallStartedByAJoinKeepsItsClientAsOneTheUserIsInTheCallFrom() throws Exception {
    CallInfo call = startedCall(space(), participant(CALLER, "leaved", null), participant(CALLEE, "leaved", null));
    doNothing().when(service).syncMembersAndParticipants(any(CallInfo.class));
    doNothing().when(service).updateCallAndParticipants(any(CallInfo.class));
    
    // The user joins the call for the first time, from the Laptop.
    service.startCall(call, CALLER, LAPTOP, false);
    // The user joins it from his Phone, then leaves it from the Phone.
    service.joinCall(CALL_ID, CALLER, PHONE);
    // PHONE was appended by joinCall and is removed here, which leaves only LAPTOP.
    service.leaveCall(CALL_ID, CALLER, PHONE);
    
    // The user stays in the call from the Laptop.
    assertEquals("joined", participantOf(call, CALLER).getState());
    assertEquals(LAPTOP, participantOf(call, CALLER).getClientId());
    // The call goes on because CALLER is still in it from LAPTOP.
    verify(service, never()).stopCall(any(CallInfo.class), anyString(), anyBoolean());
  }
  
  /**
   * A join from a new client appends it to the end of the list.
   */
  @Test
  void joiningFromAnotherDeviceAddsItsClient() throws Exception {
    CallInfo call = startedCall(space(),
                                participant(CALLER, "joined", "caller-client"),
                                participant(CALLEE, "joined", PHONE));
    
    // Joins the call from the Laptop while the Phone stays in it.
    service.joinCall(CALL_ID, CALLEE, LAPTOP);
    
    // The user is in the call from both of his devices.
    assertEquals("joined", participantOf(call, CALLEE).getState());
    // The list grows from "phone-uuid" to "phone-uuid,laptop-uuid", in join order.
    assertEquals(PHONE + "," + LAPTOP, participantOf(call, CALLEE).getClientId());
  }
  
  /**
   * Builds a started call with given participants and stubs it in the service.
   */
  private CallInfo startedCall(IdentityInfo owner, UserInfo... participants) throws Exception {
    // The owner passed in decides the kind of call: a UserInfo owner gives the calls the tests
    // treat as P2P, and space() gives a group call.
    CallInfo call = new CallInfo(CALL_ID, "Call", owner, "pexip");
    // Every test begins from a started call, whatever its participants' states.
    call.setState("started");
    for (UserInfo participant : participants) {
      call.addParticipant(participant);
    }
    // doReturn avoids running the real getCall while stubbing, and returning the same object lets
    // the tests see the service's changes on it.
    doReturn(call).when(service).getCall(CALL_ID);
    return call;
  }
  
  /**
   * clientIds is set as given: null for no client, one id, or a comma-joined list.
   */
  private UserInfo participant(String id, String state, String clientIds) {
    UserInfo participant = new UserInfo(id, id, id);
    participant.setState(state);
    participant.setClientId(clientIds);
    return participant;
  }
  
  /**
   * An anonymous GroupInfo whose only change is to report the type "space".
   */
  private GroupInfo space() {
    return new GroupInfo("space1", "Space 1") {
      @Override
      public String getType() {
        return "space";
      }
    };
  }
  
  /**
   * orElseThrow fails the test with NoSuchElementException if the id is not a participant of the
   * call.
   */
  private UserInfo participantOf(CallInfo call, String id) {
    return call.getParticipants().stream().filter(part -> part.getId().equals(id)).findFirst().orElseThrow();
  }
  
  /**
   * Each listener belongs to one user id and uses a fixed client id; only leaves are recorded, as
   * "leaving part id <- listener's user id".
   */
  private UserCallListener recordingListener(String userId) {
    return new UserCallListener(userId, "listener-client") {
      @Override
      public void onCallStateChanged(String callId, String providerType, String callState, String ownerId, String ownerType) {
      }
      
      @Override
      public void onPartJoined(String callId, String providerType, String ownerId, String ownerType, String partId) {
      }
      
      @Override
      public void onPartLeaved(String callId, String providerType, String ownerId, String ownerType, String partId) {
        leavedEvents.add(partId + " <- " + getUserId());
      }
    };
  }
}
