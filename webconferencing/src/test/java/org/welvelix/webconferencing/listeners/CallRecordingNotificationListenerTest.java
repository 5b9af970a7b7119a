/*
 * Exercises the recording listener across the event types space_event, space, chat_room and user.
 * For each, it checks who is notified and which title, owner, avatar, start date and file link go
 * into each notification. Every newNotificationContext call yields a fresh deep-stubbed mock kept
 * in contexts, so the list's size is the number of notifications sent, and each entry is read back
 * through appended. Space recordings are filtered through getRecordingRecipients, while chat-room
 * and one-to-one recordings send one notification per participant.
 */
package org.welvelix.webconferencing.listeners;

import static org.welvelix.webconferencing.notification.utils.NotificationConstants.AVATAR_URL;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.CALL_OWNER;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.CALL_PARTICIPANTS;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.CALL_START_DATE;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.CALL_TITLE;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.RECORDED_FILE_URL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.model.ArgumentLiteral;
import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.services.listener.Event;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.webconferencing.CallInfo;
import org.welvelix.webconferencing.GuestInfo;
import org.welvelix.webconferencing.UserInfo;
import org.welvelix.webconferencing.WebConferencingService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * The recording of a space call is sent to the space members among its participants only, while the
 * recording of other calls is sent to every participant.
 */
@ExtendWith(MockitoExtension.class)
class CallRecordingNotificationListenerTest {

  /**
   * Returned as the current domain. The expected RECORDED_FILE_URL is the stubbed url with this
   * prefix removed, so DOMAIN followed by /portal/dw/documents?documentPreviewId=1 leaves only the
   * path.
   */
  private static final String       DOMAIN        = "http://localhost:8080";

  /**
   * Identity id sent as the event's identity for space_event recordings; the identity manager
   * resolves it to either a space or a user identity.
   */
  private static final String       SPACE_IDENTITY = "12";

  /**
   * File name sent in every event and matched by the getRecordingUrl stubs.
   */
  private static final String       FILE_NAME     = "g_1234_20261022.mp4";

  /**
   * When a call has a last date, CALL_START_DATE is expected to be that value as a string, even if
   * a planned start date is also set.
   */
  private static final long         LAST_DATE     = 1_792_764_000_000L;

  /**
   * Expected as CALL_START_DATE only when no last date is set, as in the space recording test.
   */
  private static final long         PLANNED_DATE  = 1_792_760_400_000L;

  @Mock
  private IdentityManager           identityManager;

  @Mock
  private WebConferencingService    webConferencingService;

  @Mock
  private SpaceService              spaceService;

  /**
   * Opened before and closed after each test, because a static mock stays bound to its thread
   * until it is closed.
   */
  private MockedStatic<CommonsUtils> commonsUtilsStatic;

  /**
   * Holds one entry per notification context created, in creation order, so its size counts the
   * notifications sent.
   */
  private final List<NotificationContext> contexts = new ArrayList<>();

  private CallRecordingNotificationListener listener;

  @BeforeEach
  void setUp() {
    commonsUtilsStatic = mockStatic(CommonsUtils.class);
    commonsUtilsStatic.when(CommonsUtils::getCurrentDomain).thenReturn(DOMAIN);

    // An anonymous subclass replaces the context factory; each call makes a new deep-stubbed mock,
    // so separate notifications can be told apart.
    listener = new CallRecordingNotificationListener(identityManager, webConferencingService, spaceService) {
      @Override
      protected NotificationContext newNotificationContext() {
        NotificationContext ctx = mock(NotificationContext.class, RETURNS_DEEP_STUBS);
        contexts.add(ctx);
        return ctx;
      }
    };
  }

  @AfterEach
  void tearDown() {
    // Without this close, the next test's mockStatic on the same thread would fail because
    // CommonsUtils would still be mocked.
    commonsUtilsStatic.close();
  }

  @Test
  void spaceEventRecordingNotifiesOnlySpaceMembers() throws Exception {
    Space space = mockSpaceEvent();
    // The recipients are requested with every participant in call order, guest included. Only the
    // returned members, alice and carol, end up in the single notification.
    when(webConferencingService.getRecordingRecipients(space, List.of("alice", "bob", "guest@mail.example", "carol")))
                                                                                                                     .thenReturn(List.of("alice",
                                                                                                                                         "carol"));
    CallInfo call = call("Demo ACME", "alice", "bob", "guest@mail.example", "carol");
    call.setLastDate(new Date(LAST_DATE));
    call.setStartDate(new Date(PLANNED_DATE));

    listener.onEvent(recordedEvent(call, "space_event", SPACE_IDENTITY));

    assertEquals(1, contexts.size());
    NotificationContext ctx = contexts.get(0);
    assertEquals(List.of("alice", "carol"), appended(ctx, CALL_PARTICIPANTS));
    assertEquals("Demo ACME", appended(ctx, CALL_TITLE));
    // Both dates are set, and the last date is the one expected.
    assertEquals(String.valueOf(LAST_DATE), appended(ctx, CALL_START_DATE));
    // The owner name and avatar come from the space, not from any participant.
    assertEquals("Sales team", appended(ctx, CALL_OWNER));
    assertEquals("/avatar/sales_team", appended(ctx, AVATAR_URL));
  }

  @Test
  void spaceEventRecordingWithoutMemberParticipantNotifiesNobody() throws Exception {
    Space space = mockSpaceEvent();
    // No member is among the participants, so nothing is sent, and the never check shows the file
    // url is not even built.
    when(webConferencingService.getRecordingRecipients(space, List.of("bob"))).thenReturn(List.of());
    CallInfo call = call("Demo ACME", "bob");

    listener.onEvent(recordedEvent(call, "space_event", SPACE_IDENTITY));

    assertTrue(contexts.isEmpty());
    verify(webConferencingService, never()).getRecordingUrl(anyString(), anyString(), anyString());
  }

  @Test
  void personalEventRecordingNamesTheHostUserAndNotifiesEveryParticipant() throws Exception {
    Identity userIdentity = new Identity("organization", "john");
    Profile profile = new Profile(userIdentity);
    profile.setProperty("fullName", "John Smith");
    profile.setAvatarUrl("/avatar/john");
    userIdentity.setProfile(profile);
    // The identity behind this id is an organization user, so the event is treated as personal
    // even though its type is space_event.
    when(identityManager.getIdentity(SPACE_IDENTITY)).thenReturn(userIdentity);
    // A space is named exactly like the host user: the event must not be treated as a space event.
    Space homonymSpace = new Space();
    homonymSpace.setPrettyName("john");
    homonymSpace.setDisplayName("John Space");
    // This stub is lenient because the strict MockitoExtension would otherwise fail on it staying
    // unused, which is exactly what the final never check requires.
    lenient().when(spaceService.getSpaceByPrettyName("john")).thenReturn(homonymSpace);
    when(webConferencingService.getRecordingUrl(SPACE_IDENTITY, FILE_NAME, "space_event"))
                                                                                          .thenReturn(DOMAIN
                                                                                              + "/doc");
    // The title is blank, so the host's full name is expected as the title as well as the owner.
    CallInfo call = call(" ", "john", "bob", "guest@mail.example");

    listener.onEvent(recordedEvent(call, "space_event", SPACE_IDENTITY));

    assertEquals(1, contexts.size());
    NotificationContext ctx = contexts.get(0);
    // All three participants, guest included, share one notification with no member filtering.
    assertEquals(List.of("john", "bob", "guest@mail.example"), appended(ctx, CALL_PARTICIPANTS));
    assertEquals("John Smith", appended(ctx, CALL_OWNER));
    assertEquals("/avatar/john", appended(ctx, AVATAR_URL));
    assertEquals("John Smith", appended(ctx, CALL_TITLE));
    verify(spaceService, never()).getSpaceByPrettyName(anyString());
  }

  @Test
  void spaceEventRecordingOfAGoneSpaceFails() {
    // A space identity whose space is not stubbed: the mock service returns null for it, and the
    // listener is expected to throw IllegalStateException before creating any context.
    when(identityManager.getIdentity(SPACE_IDENTITY)).thenReturn(new Identity("space", "sales_team"));
    CallInfo call = call("Demo ACME", "alice");

    assertThrows(IllegalStateException.class,
                 () -> listener.onEvent(recordedEvent(call, "space_event", SPACE_IDENTITY)));

    assertTrue(contexts.isEmpty());
  }

  @Test
  void spaceRecordingNotifiesOnlySpaceMembersAndFallsBackToSpaceName() throws Exception {
    Space space = new Space();
    space.setPrettyName("sales_team");
    space.setDisplayName("Sales team");
    // For type space, the event's identity is the space's pretty name and is looked up directly.
    when(spaceService.getSpaceByPrettyName("sales_team")).thenReturn(space);
    when(webConferencingService.getRecordingRecipients(space, List.of("bob", "alice"))).thenReturn(List.of("alice"));
    when(webConferencingService.getRecordingUrl("sales_team",
                                                FILE_NAME,
                                                "space")).thenReturn(DOMAIN
                                                    + "/portal/dw/documents?documentPreviewId=1");
    // The blank title should fall back to the space's display name, and with no last date the
    // planned date becomes the start date.
    CallInfo call = call(" ", "bob", "alice");
    call.setStartDate(new Date(PLANNED_DATE));

    listener.onEvent(recordedEvent(call, "space", "sales_team"));

    assertEquals(1, contexts.size());
    NotificationContext ctx = contexts.get(0);
    assertEquals(List.of("alice"), appended(ctx, CALL_PARTICIPANTS));
    assertEquals("Sales team", appended(ctx, CALL_TITLE));
    assertEquals(String.valueOf(PLANNED_DATE), appended(ctx, CALL_START_DATE));
    // The domain prefix is dropped from the stubbed url, leaving only a path.
    assertEquals("/portal/dw/documents?documentPreviewId=1", appended(ctx, RECORDED_FILE_URL));
  }

  @Test
  void chatRoomRecordingNotifiesEveryParticipant() throws Exception {
    // Any identity is accepted for chat_room, so only the file name and type are pinned.
    when(webConferencingService.getRecordingUrl(anyString(), eq(FILE_NAME), eq("chat_room")))
                                                                                             .thenReturn(DOMAIN
                                                                                                 + "/doc");
    CallInfo call = call("Weekly sync", "alice", "bob");
    call.setLastDate(new Date(LAST_DATE));

    listener.onEvent(recordedEvent(call, "chat_room", "room1"));

    // One notification per participant, in participant order, each listing just that participant.
    assertEquals(2, contexts.size());
    assertEquals(List.of("alice"), appended(contexts.get(0), CALL_PARTICIPANTS));
    assertEquals(List.of("bob"), appended(contexts.get(1), CALL_PARTICIPANTS));
    assertEquals("Weekly sync", appended(contexts.get(1), CALL_TITLE));
    assertEquals(String.valueOf(LAST_DATE), appended(contexts.get(1), CALL_START_DATE));
    // Chat-room recordings are never filtered through space membership.
    verify(webConferencingService, never()).getRecordingRecipients(any(Space.class), any());
  }

  @Test
  void oneToOneRecordingNamesTheConversation() throws Exception {
    Identity identity = new Identity("organization", "alice");
    Profile profile = new Profile(identity);
    profile.setProperty("fullName", "Alice Martin");
    identity.setProfile(profile);
    // The full name is read through getOrCreateIdentity with the organization provider and the id
    // alice.
    when(identityManager.getOrCreateIdentity("organization", "alice")).thenReturn(identity);
    when(webConferencingService.getRecordingUrl(anyString(),
                                                eq(FILE_NAME),
                                                eq("user"))).thenReturn(DOMAIN
                                                    + "/doc");
    CallInfo call = call("alice", "alice", "bob");

    listener.onEvent(recordedEvent(call, "user", "alice"));

    assertEquals(2, contexts.size());
    // Only the equality of title and owner is checked, not the name itself.
    assertEquals(appended(contexts.get(0), CALL_OWNER), appended(contexts.get(0), CALL_TITLE));
    // appended requires exactly one matching call, so null here means the start date is appended
    // with a null value when neither date is set.
    assertNull(appended(contexts.get(0), CALL_START_DATE));
    verify(webConferencingService, never()).getRecordingRecipients(any(Space.class), any());
  }

  @Test
  void recordingWithoutCallNotifiesNobody() throws Exception {
    // A recorded event without a call is expected to end without any notification.
    listener.onEvent(recordedEvent(null, "space_event", SPACE_IDENTITY));

    assertTrue(contexts.isEmpty());
  }

  private Space mockSpaceEvent() throws Exception {
    // A space identity with remote id sales_team, the pretty name under which the space is stubbed
    // below.
    Identity spaceIdentity = new Identity("space", "sales_team");
    when(identityManager.getIdentity(SPACE_IDENTITY)).thenReturn(spaceIdentity);
    Space space = new Space();
    space.setPrettyName("sales_team");
    space.setDisplayName("Sales team");
    space.setAvatarUrl("/avatar/sales_team");
    when(spaceService.getSpaceByPrettyName("sales_team")).thenReturn(space);
    // Only reached when at least one participant is a member: lenient so that a notification to strangers
    // never builds the file url.
    lenient().when(webConferencingService.getRecordingUrl(SPACE_IDENTITY, FILE_NAME, "space_event"))
                                                                                                   .thenReturn(DOMAIN
                                                                                                       + "/portal/dw/documents?documentPreviewId=1");
    return space;
  }

  private CallInfo call(String title, String... participantIds) {
    // Every call shares the id g_1234 and the provider jitsi and has no owner, so any owner name
    // or avatar the tests expect comes from the event's identity.
    CallInfo call = new CallInfo("g_1234", title, null, "jitsi");
    for (String participantId : participantIds) {
      // Ids containing an @ become guests; the others become users whose id doubles as both first
      // and last name.
      call.addParticipant(participantId.contains("@") ? new GuestInfo(participantId) : new UserInfo(participantId,
                                                                                                   participantId,
                                                                                                   participantId));
    }
    return call;
  }

  private Event<CallInfo, Map<? extends String, ? extends String>> recordedEvent(CallInfo call, String type, String identity) {
    // Event data holds the status ok, the file name, the recording type and the identity the
    // recording belongs to.
    Map<String, String> info = new HashMap<>();
    info.put("status", "ok");
    info.put("file_name", FILE_NAME);
    info.put("type", type);
    info.put("identity", identity);
    return new Event<>("exo.webconferencing.callRecorded", call, info);
  }

  private Object appended(NotificationContext ctx, ArgumentLiteral<?> argument) {
    ArgumentCaptor<Object> captor = ArgumentCaptor.forClass(Object.class);
    // Only appends made on ctx itself count, and verify fails unless exactly one append has this
    // key. The null check keeps the matcher from failing on a null literal.
    verify(ctx).append(argThat((ArgumentLiteral<?> literal) -> literal != null
        && argument.getKey().equals(literal.getKey())), captor.capture());
    return captor.getValue();
  }

}
