/*
 * Checks how PexipEventSinkService authorizes incoming requests and applies JSON event payloads:
 * `isAuthorized` compares a Basic header with the username and password fields, and `handle` turns
 * conference and participant events into calls on the mocked WebConferencingService. Setup puts
 * credentials into the service by reflection, and the helpers at the end build CallInfo and
 * UserInfo mocks and JSON envelopes. Many tests stub `getCall` with a sequence of results, so each
 * time the handler reads the call again it sees the next state. That makes the number and order of
 * those reads part of what is checked. ConversationState is a per-thread current state that is
 * cleared around each test, so the tests can check which identity is active during a join or leave
 * and that the earlier state comes back.
 */
package org.welvelix.webconferencing.pexip.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.User;
import org.welvelix.services.organization.UserHandler;
import org.welvelix.services.security.Authenticator;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.welvelix.services.security.IdentityRegistry;
import org.welvelix.webconferencing.CallInfo;
import org.welvelix.webconferencing.GuestInfo;
import org.welvelix.webconferencing.IdentityInfo;
import org.welvelix.webconferencing.InvalidCallException;
import org.welvelix.webconferencing.UserInfo;
import org.welvelix.webconferencing.WebConferencingService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.mockito.stubbing.Answer;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * MockitoExtension uses strict stubs by default, so a stub that a test never uses fails that test;
 * this is why stubs that only some code paths reach are wrapped in `lenient()`.
 */
@ExtendWith(MockitoExtension.class)
class PexipEventSinkServiceTest {

  /**
   * Used both as the conference `name` or `conference` field in payloads and as the id expected by
   * `getCall`, `joinCall` and `leaveCall`, so the tests require the conference name to be used
   * directly as the call id.
   */
  private static final String CALL_ID = "call-id";

  /**
   * Sent as `display_name` in participant payloads and expected as the user id in `joinCall` and
   * `leaveCall`, so the display name is taken as the user name.
   */
  private static final String USER_ID = "john";

  /**
   * Sent as the participant `uuid`; participant events must pass it on as the client id in
   * `joinCall` and `leaveCall`.
   */
  private static final String UUID    = "pexip-participant-uuid";

  @Mock
  private WebConferencingService webConferencingService;

  @Mock
  private OrganizationService    organizationService;

  @Mock
  private UserHandler userHandler;

  @Mock
  private IdentityRegistry       identityRegistry;

  @Mock
  private Authenticator          authenticator;

  /**
   * Mockito builds the service and injects the mocks above by type; `username`, `password` and
   * `usernameAsDisplayName` are not mocks and are set through ReflectionTestUtils instead.
   */
  @InjectMocks
  private PexipEventSinkService service;

  @BeforeEach
  void setUp() {
    // The credentials are written straight into private fields, so these tests do not depend on
    // how the service is normally configured.
    ReflectionTestUtils.setField(service, "username", "pexip");
    ReflectionTestUtils.setField(service, "password", "s3cret");
    // Lenient because only participant events look users up; any path that calls `findUserByName`
    // gets the mocked handler.
    lenient().when(organizationService.getUserHandler()).thenReturn(userHandler);
    // Clears any state left on this thread, because several tests assert that the current state is
    // null after `handle` returns.
    ConversationState.setCurrent(null);
  }

  @AfterEach
  void tearDown() {
    // Clears the state again so that states set by a test, or by the code under test, do not leak
    // into the next test on the same thread.
    ConversationState.setCurrent(null);
  }

  @Test
  void testIsAuthorizedWithTheConfiguredCredentials() {
    // Both the capitalised and the lower-case scheme are accepted, so the scheme is matched
    // without regard to case.
    assertTrue(service.isAuthorized(basic("pexip:s3cret")));
    assertTrue(service.isAuthorized("basic " + encode("pexip:s3cret")));
  }

  @Test
  void testIsNotAuthorizedWithWrongOrMissingCredentials() {
    // Null and empty headers are rejected rather than raising an error.
    assertFalse(service.isAuthorized(null));
    assertFalse(service.isAuthorized(""));
    // A wrong password and a wrong user name are rejected in the same way.
    assertFalse(service.isAuthorized(basic("pexip:wrong")));
    assertFalse(service.isAuthorized(basic("other:s3cret")));
    // The right credentials under another scheme, or with no scheme at all, are still rejected.
    assertFalse(service.isAuthorized("Bearer " + encode("pexip:s3cret")));
    assertFalse(service.isAuthorized(encode("pexip:s3cret")));
  }

  @Test
  void testIsNotAuthorizedWhenNoCredentialsAreConfigured() {
    // a broken configuration must close the sink, not open it
    ReflectionTestUtils.setField(service, "username", "");
    // With both fields empty, the header ":" decodes to an empty user and an empty password, which
    // would match if empty settings were compared like any others.
    ReflectionTestUtils.setField(service, "password", "");
    assertFalse(service.isAuthorized(basic(":")));

    ReflectionTestUtils.setField(service, "username", "pexip");
    // Only the password is empty here; the decoded pair would match the fields, yet it must still
    // be refused.
    assertFalse(service.isAuthorized(basic("pexip:")));

    ReflectionTestUtils.setField(service, "username", "");
    ReflectionTestUtils.setField(service, "password", "s3cret");
    // Only the username is empty; the match would be exact, and it is still refused.
    assertFalse(service.isAuthorized(basic(":s3cret")));
  }

  @Test
  void testHandleRefusesAPayloadThatIsNotAJsonObject() {
    // Payload text that is not JSON fails with this message key instead of a parse exception.
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                                              () -> service.handle("not json"));
    assertEquals("pexip.eventsink.payload.invalid", e.getMessage());

    // Empty and null payloads fail with the same exception type.
    assertThrows(IllegalArgumentException.class, () -> service.handle(""));
    assertThrows(IllegalArgumentException.class, () -> service.handle(null));
  }

  @Test
  void testConferenceEndedStopsTheCall() throws Exception {
    // The single-argument helper makes a group-owned call; its participant set is Mockito's
    // default empty set, so nobody leaves and the call is stopped.
    CallInfo started = call("started");
    when(webConferencingService.getCall(CALL_ID)).thenReturn(started);

    // A conference_ended event carries the call id in `name`.
    service.handle(event("conference_ended", "{\"name\":\"" + CALL_ID + "\"}"));

    verify(webConferencingService).stopCall(CALL_ID, false);
  }

  @Test
  void testConferenceEndedMakesTheUsersStillInTheCallLeaveIt() throws Exception {
    CallInfo started = call("started");
    // The client id holds two comma-separated ids, yet john gets a single leave with a null client
    // id, so `conference_ended` removes the user and not one client.
    UserInfo john = participant(UserInfo.TYPE_NAME, "john", "joined", UUID + ",john-phone-uuid");
    UserInfo mary = participant(UserInfo.TYPE_NAME, "mary", "joined", "mary-uuid");
    // A user in state "leaved" must be skipped.
    UserInfo gone = participant(UserInfo.TYPE_NAME, "root", "leaved", null);
    // Guest-typed participants must be skipped even while they are joined.
    UserInfo guest = participant(GuestInfo.TYPE_NAME, "guest@example.com", "joined", "guest-uuid");
    // The LinkedHashSet fixes the iteration order as john, root, guest, mary, and the order
    // assertion on `leavingUsers` relies on it.
    when(started.getParticipants()).thenReturn(new LinkedHashSet<>(List.of(john, gone, guest, mary)));
    CallInfo stopped = call("stopped");
    // The four reads trace as follows: the first gathers participants, the second and third are
    // rereads before john and mary, and the fourth sees "stopped", so `stopCall` is skipped. If
    // root or guest triggered a reread, mary would see "stopped" and not leave, so only joined
    // users are reread.
    when(webConferencingService.getCall(CALL_ID)).thenReturn(started, started, started, stopped);
    // Each identity carries the requested user id, so the recorded ids show whose identity was
    // active.
    when(identityRegistry.getIdentity(anyString())).thenAnswer(inv -> new Identity(inv.getArgument(0)));

    // records, per user, the identity removing them from the call
    List<String> leavingUsers = new ArrayList<>();
    // Captures the user id of the state that is current at the moment of each leave.
    doAnswer(inv -> {
      leavingUsers.add(ConversationState.getCurrent().getIdentity().getUserId());
      return null;
    }).when(webConferencingService).leaveCall(eq(CALL_ID), anyString(), any());

    service.handle(event("conference_ended", "{\"name\":\"" + CALL_ID + "\"}"));

    // each joined user leaves the call, one by one
    verify(webConferencingService).leaveCall(CALL_ID, "john", null);
    verify(webConferencingService).leaveCall(CALL_ID, "mary", null);
    // the user who already left and the guest are not asked to leave
    verify(webConferencingService, never()).leaveCall(eq(CALL_ID), eq("root"), any());
    verify(webConferencingService, never()).leaveCall(eq(CALL_ID), eq("guest@example.com"), any());
    // the users leave under their own identity, and the call stopped by the last
    // leave is not stopped again
    assertEquals(List.of("john", "mary"), leavingUsers);
    verify(webConferencingService, never()).stopCall(anyString(), anyBoolean());
    // No state was set before `handle`, so after it none is left.
    assertEquals(null, ConversationState.getCurrent());
  }

  @Test
  void testConferenceEndedStopsTheCallTheLeavesDidNotStop() throws Exception {
    CallInfo started = call("started");
    UserInfo john = participant(UserInfo.TYPE_NAME, "john", "joined", UUID);
    UserInfo mary = participant(UserInfo.TYPE_NAME, "mary", "joined", "mary-uuid");
    when(started.getParticipants()).thenReturn(new LinkedHashSet<>(List.of(john, mary)));
    // Every read returns "started", so the final check after the leaves still finds a live call
    // and stops it.
    when(webConferencingService.getCall(CALL_ID)).thenReturn(started);
    when(identityRegistry.getIdentity(anyString())).thenAnswer(inv -> new Identity(inv.getArgument(0)));
    // the leave itself may fail
    doThrow(new InvalidCallException("cannot leave")).when(webConferencingService)
                                                     .leaveCall(CALL_ID, "john", null);

    service.handle(event("conference_ended", "{\"name\":\"" + CALL_ID + "\"}"));

    // the failing leave does not prevent the other users from leaving
    verify(webConferencingService).leaveCall(CALL_ID, "mary", null);
    // the call still started is stopped
    verify(webConferencingService).stopCall(CALL_ID, false);
  }

  @Test
  void testConferenceEndedRereadsEachUserBeforeMakingThemLeave() throws Exception {
    CallInfo started = call("started");
    UserInfo john = participant(UserInfo.TYPE_NAME, "john", "joined", UUID);
    UserInfo mary = participant(UserInfo.TYPE_NAME, "mary", "joined", "mary-uuid");
    when(started.getParticipants()).thenReturn(new LinkedHashSet<>(List.of(john, mary)));
    // john leaves by itself while the handler is gathering the call's actual members
    CallInfo johnLeft = call("started");
    UserInfo johnGone = participant(UserInfo.TYPE_NAME, "john", "leaved", null);
    when(johnLeft.getParticipants()).thenReturn(new LinkedHashSet<>(List.of(johnGone, mary)));
    // then the call gets stopped, and further reads keep returning it
    CallInfo stopped = call("stopped");
    // Lenient because the loop may stop on the "stopped" state without reading its participants.
    lenient().when(stopped.getParticipants()).thenReturn(new LinkedHashSet<>(List.of(johnGone, mary)));
    when(webConferencingService.getCall(CALL_ID)).thenReturn(started, johnLeft, stopped);
    // Lenient because no leave happens here, so no identity may ever be looked up.
    lenient().when(identityRegistry.getIdentity(anyString())).thenAnswer(inv -> new Identity(inv.getArgument(0)));

    service.handle(event("conference_ended", "{\"name\":\"" + CALL_ID + "\"}"));

    // john was read as a joined user, yet has left the call by the time it is his
    // turn, and the call is stopped by mary's turn, so nobody is asked to leave
    verify(webConferencingService, never()).leaveCall(anyString(), anyString(), any());
    verify(webConferencingService, never()).stopCall(anyString(), anyBoolean());
  }

  @Test
  void testConferenceEndedStopsMakingUsersLeaveOnceALeaveStoppedTheCall() throws Exception {
    CallInfo started = call("started");
    UserInfo john = participant(UserInfo.TYPE_NAME, "john", "joined", UUID);
    UserInfo mary = participant(UserInfo.TYPE_NAME, "mary", "joined", "mary-uuid");
    when(started.getParticipants()).thenReturn(new LinkedHashSet<>(List.of(john, mary)));
    // john's leave stops the call
    CallInfo stopped = call("stopped");
    // Lenient because the handler may stop at the "stopped" state without reading its
    // participants.
    lenient().when(stopped.getParticipants()).thenReturn(new LinkedHashSet<>(List.of(mary)));
    // Reads: the first gathers participants, the second is john's reread (still started, so he
    // leaves), and the third is mary's reread, which sees "stopped" and ends the loop with no
    // further stop.
    when(webConferencingService.getCall(CALL_ID)).thenReturn(started, started, stopped);
    when(identityRegistry.getIdentity(anyString())).thenAnswer(inv -> new Identity(inv.getArgument(0)));

    service.handle(event("conference_ended", "{\"name\":\"" + CALL_ID + "\"}"));

    verify(webConferencingService).leaveCall(CALL_ID, "john", null);
    // mary is not asked to leave the stopped call, and the call is not stopped again
    verify(webConferencingService, never()).leaveCall(eq(CALL_ID), eq("mary"), any());
    verify(webConferencingService, never()).stopCall(anyString(), anyBoolean());
  }

  @Test
  void testConferenceEndedGoesOnWhenACallCannotBeReadAgain() throws Exception {
    CallInfo started = call("started");
    UserInfo john = participant(UserInfo.TYPE_NAME, "john", "joined", UUID);
    UserInfo mary = participant(UserInfo.TYPE_NAME, "mary", "joined", "mary-uuid");
    when(started.getParticipants()).thenReturn(new LinkedHashSet<>(List.of(john, mary)));
    CallInfo stopped = call("stopped");
    // The exception hits john's reread, so john is skipped without a leave. Mary's reread then
    // sees "started" and she leaves. The last read sees "stopped", so the call is not stopped
    // again.
    when(webConferencingService.getCall(CALL_ID)).thenReturn(started)
                                                 .thenThrow(new IllegalStateException("storage unavailable"))
                                                 .thenReturn(started, stopped);
    when(identityRegistry.getIdentity(anyString())).thenAnswer(inv -> new Identity(inv.getArgument(0)));

    service.handle(event("conference_ended", "{\"name\":\"" + CALL_ID + "\"}"));

    // USER_ID is "john", whose reread failed.
    verify(webConferencingService, never()).leaveCall(eq(CALL_ID), eq(USER_ID), any());
    verify(webConferencingService).leaveCall(CALL_ID, "mary", null);
    verify(webConferencingService, never()).stopCall(anyString(), anyBoolean());
  }

  @Test
  void testConferenceEndedStopsA1To1CallWithoutMakingItsUsersLeave() throws Exception {
    // The second argument makes the owner a non-group identity, which the handler treats as a
    // 1-to-1 call.
    CallInfo started = call("started", false);
    // Lenient because a 1-to-1 call is stopped without looking at its participants or their
    // identities.
    lenient().when(identityRegistry.getIdentity(anyString())).thenAnswer(inv -> new Identity(inv.getArgument(0)));
    UserInfo john = participant(UserInfo.TYPE_NAME, "john", "joined", UUID);
    UserInfo mary = participant(UserInfo.TYPE_NAME, "mary", "joined", "mary-uuid");
    // Lenient for the same reason: the participant list of a 1-to-1 call may never be read.
    lenient().when(started.getParticipants()).thenReturn(new LinkedHashSet<>(List.of(john, mary)));
    when(webConferencingService.getCall(CALL_ID)).thenReturn(started);

    service.handle(event("conference_ended", "{\"name\":\"" + CALL_ID + "\"}"));

    // a 1-to-1 call is stopped without its users being asked to leave it
    verify(webConferencingService, never()).leaveCall(anyString(), anyString(), any());
    verify(webConferencingService).stopCall(CALL_ID, false);
  }

  @Test
  void testConferenceEndedDoesNotStopACallTheLeavesRemoved() throws Exception {
    CallInfo started = call("started");
    UserInfo john = participant(UserInfo.TYPE_NAME, "john", "joined", UUID);
    when(started.getParticipants()).thenReturn(new LinkedHashSet<>(List.of(john)));
    // The last read returns null: the call was removed after john left, so the final check does
    // not stop it.
    when(webConferencingService.getCall(CALL_ID)).thenReturn(started, started, (CallInfo) null);
    // Only USER_ID is stubbed, because john is the only participant to leave.
    when(identityRegistry.getIdentity(USER_ID)).thenReturn(new Identity(USER_ID));

    service.handle(event("conference_ended", "{\"name\":\"" + CALL_ID + "\"}"));

    verify(webConferencingService).leaveCall(CALL_ID, USER_ID, null);
    verify(webConferencingService, never()).stopCall(anyString(), anyBoolean());
  }

  @Test
  void testConferenceEndedIgnoresAnUnknownOrStoppedCall() throws Exception {
    // Covers both cases in which the event is ignored: `getCall` returns null, or the state is
    // already "stopped".
    when(webConferencingService.getCall("unknown")).thenReturn(null);
    CallInfo stopped = call("stopped");
    when(webConferencingService.getCall(CALL_ID)).thenReturn(stopped);

    // the call was already removed, or already stopped
    service.handle(event("conference_ended", "{\"name\":\"unknown\"}"));
    service.handle(event("conference_ended", "{\"name\":\"" + CALL_ID + "\"}"));

    verify(webConferencingService, never()).stopCall(anyString(), anyBoolean());
  }

  @Test
  void testParticipantConnectedJoinsTheCallUnderTheUserIdentity() throws Exception {
    Identity identity = new Identity(USER_ID);
    // A previous state is set so the test can show that it is replaced during the join and put
    // back after it.
    ConversationState previous = new ConversationState(new Identity("previous"));
    ConversationState.setCurrent(previous);
    // A non-null user marks USER_ID as a known user; a null lookup makes the event be ignored.
    when(userHandler.findUserByName(USER_ID)).thenReturn(mock(User.class));
    CallInfo joinable = call("started");
    when(webConferencingService.getCall(CALL_ID)).thenReturn(joinable);
    // The registry's identity is used as is; `assertSame` below checks that it is the same
    // instance that was active during the join.
    when(identityRegistry.getIdentity(USER_ID)).thenReturn(identity);
    // records the conversation state active while joining the call, i.e. under the
    // user identity
    AtomicReference<ConversationState> stateDuringJoin = new AtomicReference<>();
    doAnswer(inv -> {
      stateDuringJoin.set(ConversationState.getCurrent());
      return null;
    }).when(webConferencingService).joinCall(CALL_ID, USER_ID, UUID);

    // The role "chair" is accepted as a regular participant.
    service.handle(event("participant_connected", participant("chair")));

    verify(webConferencingService).joinCall(CALL_ID, USER_ID, UUID);
    assertSame(identity, stateDuringJoin.get().getIdentity());
    // the previous conversation state is restored
    assertSame(previous, ConversationState.getCurrent());
  }

  @Test
  void testParticipantDisconnectedLeavesTheCallUnderTheUserIdentity() throws Exception {
    when(userHandler.findUserByName(USER_ID)).thenReturn(mock(User.class));
    CallInfo leavable = call("started");
    when(webConferencingService.getCall(CALL_ID)).thenReturn(leavable);
    // no identity for the user in the registry: one is created by the authenticator
    when(identityRegistry.getIdentity(USER_ID)).thenReturn(null);
    // The authenticator's identity is used only because the registry returned null for this user.
    when(authenticator.createIdentity(USER_ID)).thenReturn(new Identity(USER_ID));
    AtomicReference<ConversationState> stateDuringLeave = new AtomicReference<>();
    doAnswer(inv -> {
      stateDuringLeave.set(ConversationState.getCurrent());
      return null;
    }).when(webConferencingService).leaveCall(CALL_ID, USER_ID, UUID);

    // A role other than "guest", here "unknown", is still applied.
    service.handle(event("participant_disconnected", participant("unknown")));

    verify(webConferencingService).leaveCall(CALL_ID, USER_ID, UUID);
    assertEquals(USER_ID, stateDuringLeave.get().getIdentity().getUserId());
    // The state is put back to what it was before, which here is nothing.
    assertEquals(null, ConversationState.getCurrent());
  }

  @Test
  void testTheConversationStateIsRestoredWhenJoiningFails() throws Exception {
    ConversationState previous = new ConversationState(new Identity("previous"));
    ConversationState.setCurrent(previous);
    when(userHandler.findUserByName(USER_ID)).thenReturn(mock(User.class));
    CallInfo failing = call("started");
    when(webConferencingService.getCall(CALL_ID)).thenReturn(failing);
    when(identityRegistry.getIdentity(USER_ID)).thenReturn(new Identity(USER_ID));
    // The join fails with InvalidCallException, yet `handle` returns normally with the previous
    // state restored.
    doThrow(new InvalidCallException("not a member")).when(webConferencingService)
                                                     .joinCall(CALL_ID, USER_ID, UUID);

    // the failure of the join does not reach the caller
    service.handle(event("participant_connected", participant("chair")));
    assertSame(previous, ConversationState.getCurrent());
  }

  @Test
  void testGuestParticipantIsIgnored() throws Exception {
    CallInfo call = call("started");
    // All stubs are lenient because a guest event returns before any lookup.
    lenient().when(userHandler.findUserByName(USER_ID)).thenReturn(mock(User.class));
    lenient().when(webConferencingService.getCall(CALL_ID)).thenReturn(call);
    lenient().when(identityRegistry.getIdentity(USER_ID)).thenReturn(new Identity(USER_ID));

    // The same participant with role "guest" is ignored on both connect and disconnect.
    service.handle(event("participant_connected", participant("guest")));
    service.handle(event("participant_disconnected", participant("guest")));

    verify(webConferencingService, never()).joinCall(anyString(), anyString(), anyString());
    verify(webConferencingService, never()).leaveCall(anyString(), anyString(), anyString());
  }

  @Test
  void testParticipantNotAuthenticatedByTheIdentityProviderIsIgnored() throws Exception {
    lenient().when(userHandler.findUserByName(USER_ID)).thenReturn(mock(User.class));
    CallInfo call = call("started");
    lenient().when(webConferencingService.getCall(CALL_ID)).thenReturn(call);
    lenient().when(identityRegistry.getIdentity(USER_ID)).thenReturn(new Identity(USER_ID));

    // `is_idp_authenticated` is false, so both events are ignored under the default settings.
    service.handle(event("participant_connected", unauthenticatedParticipant()));
    service.handle(event("participant_disconnected", unauthenticatedParticipant()));

    verify(webConferencingService, never()).joinCall(anyString(), anyString(), anyString());
    verify(webConferencingService, never()).leaveCall(anyString(), anyString(), anyString());
  }

  @Test
  void testParticipantNotAuthenticatedIsAppliedWhenTheUsernameIsTheDisplayName() throws Exception {
    // With this flag set, a participant that is not authenticated is accepted and its display name
    // is taken as the user name.
    ReflectionTestUtils.setField(service, "usernameAsDisplayName", true);
    when(userHandler.findUserByName(USER_ID)).thenReturn(mock(User.class));
    CallInfo call = call("started");
    when(webConferencingService.getCall(CALL_ID)).thenReturn(call);
    when(identityRegistry.getIdentity(USER_ID)).thenReturn(new Identity(USER_ID));

    service.handle(event("participant_connected", unauthenticatedParticipant()));

    verify(webConferencingService).joinCall(CALL_ID, USER_ID, UUID);
  }

  @Test
  void testParticipantWhoIsNotAnExoUserIsIgnored() throws Exception {
    CallInfo call = call("started");
    // A null user lookup means the display name matches no known user, so nothing is joined.
    when(userHandler.findUserByName(USER_ID)).thenReturn(null);
    lenient().when(webConferencingService.getCall(CALL_ID)).thenReturn(call);
    lenient().when(identityRegistry.getIdentity(USER_ID)).thenReturn(new Identity(USER_ID));

    service.handle(event("participant_connected", participant("chair")));

    verify(webConferencingService, never()).joinCall(anyString(), anyString(), anyString());
  }

  @Test
  void testParticipantOfAnUnknownCallIsIgnored() throws Exception {
    when(userHandler.findUserByName(USER_ID)).thenReturn(mock(User.class));
    // With no such call, the participant event stops after the user lookup.
    when(webConferencingService.getCall(CALL_ID)).thenReturn(null);

    service.handle(event("participant_connected", participant("chair")));

    verify(webConferencingService, never()).joinCall(anyString(), anyString(), anyString());
  }

  @Test
  void testParticipantEventWithoutUuidIsIgnored() throws Exception {
    // Same payload as the helper, but with no `uuid` field.
    String payload = "{\"conference\":\"" + CALL_ID + "\",\"display_name\":\"" + USER_ID + "\",\"role\":\"chair\"}";

    service.handle(event("participant_connected", payload));

    verify(webConferencingService, never()).joinCall(anyString(), anyString(), anyString());
  }

  @Test
  void testOtherEventsAreIgnored() throws Exception {
    // Other event types are dropped before any call is read.
    service.handle(event("conference_started", "{\"name\":\"" + CALL_ID + "\"}"));
    service.handle(event("participant_updated", participant("chair")));

    verify(webConferencingService, never()).getCall(anyString());
  }

  @Test
  void testEventsOfACallAreAppliedOneAtATime() throws Exception {
    when(userHandler.findUserByName(USER_ID)).thenReturn(mock(User.class));
    CallInfo call = call("started");
    when(webConferencingService.getCall(CALL_ID)).thenReturn(call);
    when(identityRegistry.getIdentity(USER_ID)).thenReturn(new Identity(USER_ID));
    // both calls to the service are slowed down: when the sink applies the events
    // concurrently, the second call starts before the first one is over
    AtomicInteger running = new AtomicInteger();
    AtomicInteger maxRunning = new AtomicInteger();
    // The 200 ms sleep widens the window, so that two events applied at the same time would
    // overlap and push `maxRunning` to 2.
    Answer<Object> slowUpdate = inv -> {
      maxRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
      Thread.sleep(200);
      running.decrementAndGet();
      return null;
    };
    doAnswer(slowUpdate).when(webConferencingService).leaveCall(CALL_ID, USER_ID, UUID);
    // The call mock has no participants, so `conference_ended` reaches only `stopCall`, and the
    // disconnect reaches only `leaveCall`.
    doAnswer(slowUpdate).when(webConferencingService).stopCall(CALL_ID, false);

    // the two firings are applied from two threads at once
    CountDownLatch start = new CountDownLatch(1);
    // Two threads let both events be handled at once, one per thread.
    ExecutorService executor = Executors.newFixedThreadPool(2);
    try {
      executor.submit(() -> {
        start.await();
        service.handle(event("participant_disconnected", participant("chair")));
        return null;
      });
      executor.submit(() -> {
        start.await();
        service.handle(event("conference_ended", "{\"name\":\"" + CALL_ID + "\"}"));
        return null;
      });
      // Releases both tasks together to make them run at the same time.
      start.countDown();
    } finally {
      executor.shutdown();
      // Exceptions thrown inside the tasks stay in their discarded Futures, so the verifications
      // below are what show that each event was applied.
      assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
    }

    // each event is applied as announced
    verify(webConferencingService).leaveCall(CALL_ID, USER_ID, UUID);
    verify(webConferencingService).stopCall(CALL_ID, false);
    // and only one of them at a time
    assertEquals(1, maxRunning.get());
  }

  @Test
  void testBulkEventsAreAllApplied() throws Exception {
    CallInfo firstCall = call("started");
    when(webConferencingService.getCall(CALL_ID)).thenReturn(firstCall);
    CallInfo otherCall = call("started");
    when(webConferencingService.getCall("other-call")).thenReturn(otherCall);
    // A bulk envelope carries an array of complete event envelopes in `data`, and each one is
    // applied on its own.
    String bulk = "{\"event\":\"eventsink_bulk\",\"node\":\"127.0.0.1\",\"seq\":0,\"version\":2,"
        + "\"data\":[" + event("conference_ended", "{\"name\":\"" + CALL_ID + "\"}") + ","
        + event("conference_ended", "{\"name\":\"other-call\"}") + "]}";

    service.handle(bulk);

    verify(webConferencingService).stopCall(CALL_ID, false);
    verify(webConferencingService).stopCall("other-call", false);
  }

  @Test
  void testBulkEventsGoOnAfterAFailingEvent() throws Exception {
    CallInfo firstCall = call("started");
    when(webConferencingService.getCall(CALL_ID)).thenReturn(firstCall);
    CallInfo otherCall = call("started");
    when(webConferencingService.getCall("other-call")).thenReturn(otherCall);
    // The first stop throws, but the second event must still be applied, and `handle` itself must
    // not throw.
    doThrow(new IllegalStateException("storage")).when(webConferencingService).stopCall(CALL_ID, false);
    String bulk = "{\"event\":\"eventsink_bulk\",\"data\":["
        + event("conference_ended", "{\"name\":\"" + CALL_ID + "\"}") + ","
        + event("conference_ended", "{\"name\":\"other-call\"}") + "]}";

    // The bulk here has only `event` and `data`, so the other envelope fields are not required.
    service.handle(bulk);

    verify(webConferencingService).stopCall("other-call", false);
  }

  /**
   * Defaults to a group owner, which sends `conference_ended` down the path where users are made
   * to leave.
   */
  private static CallInfo call(String state) {
    return call(state, true);
  }

  /**
   * Every stub is lenient because each test reads only some of the state, the owner and the group
   * flag.
   */
  private static CallInfo call(String state, boolean group) {
    CallInfo call = mock(CallInfo.class);
    lenient().when(call.getState()).thenReturn(state);
    IdentityInfo owner = mock(IdentityInfo.class);
    lenient().when(owner.isGroup()).thenReturn(group);
    lenient().when(call.getOwner()).thenReturn(owner);
    return call;
  }

  /**
   * The type separates users from guests, the state "joined" or "leaved" selects who must leave,
   * and the client id may be null or hold several ids.
   */
  private static UserInfo participant(String type, String id, String state, String clientId) {
    UserInfo part = mock(UserInfo.class);
    lenient().when(part.getType()).thenReturn(type);
    lenient().when(part.getId()).thenReturn(id);
    lenient().when(part.getState()).thenReturn(state);
    lenient().when(part.getClientId()).thenReturn(clientId);
    return part;
  }

  /**
   * Builds a participant payload for CALL_ID, USER_ID and UUID with the given role, marked as
   * authenticated by the identity provider.
   */
  private static String participant(String role) {
    return "{\"conference\":\"" + CALL_ID + "\",\"display_name\":\"" + USER_ID + "\",\"uuid\":\"" + UUID + "\","
        + "\"role\":\"" + role + "\",\"is_idp_authenticated\":true}";
  }

  /**
   * The same payload with role "chair" but `is_idp_authenticated` set to false.
   */
  private static String unauthenticatedParticipant() {
    return "{\"conference\":\"" + CALL_ID + "\",\"display_name\":\"" + USER_ID + "\",\"uuid\":\"" + UUID + "\","
        + "\"role\":\"chair\",\"is_idp_authenticated\":false}";
  }

  /**
   * Wraps the data in an event envelope; `data` is inserted as raw JSON, so it can be an object or
   * an array.
   */
  private static String event(String type, String data) {
    return "{\"event\":\"" + type + "\",\"node\":\"10.0.0.1\",\"seq\":1,\"time\":1760346000.0,\"version\":2,"
        + "\"data\":" + data + "}";
  }

  /**
   * Builds an Authorization value with the capitalised Basic scheme.
   */
  private static String basic(String credentials) {
    return "Basic " + encode(credentials);
  }

  /**
   * Encodes the UTF-8 bytes of "user:password" with standard Base64, as a Basic header carries
   * them.
   */
  private static String encode(String credentials) {
    return Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
  }

}
