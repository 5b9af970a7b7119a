/*
 * Verifies how createOwner and spaceEventInfo build a SpaceEventInfo for a "space_event" owner,
 * depending on the provider of the host identity. A user identity should take its profile link
 * from LinkProvider and its avatar from the Profile, and have no group id. A space identity should
 * take the group id and the Space URL. A space identity with no Space should throw
 * IllegalStateException. The member tests check that a user host ignores a space with the same
 * name, while a space host adds that space's members. The static LinkProvider is mocked only
 * inside try-with-resources blocks.
 */
package org.welvelix.webconferencing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;
import static org.springframework.test.util.ReflectionTestUtils.setField;

import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.service.LinkProvider;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

class WebConferencingServiceSpaceEventOwnerTest {

  private static final String OWNER_ID = "5";

  private WebConferencingService webConferencing;

  private IdentityManager       identityManager;

  private SpaceService          spaceService;

  @BeforeEach
  void setUp() {
    // Only the identity manager and space service are injected, so these tests reach only code
    // paths that need those two collaborators plus the stubbed userInfo and LinkProvider calls.
    webConferencing = mock(WebConferencingService.class, CALLS_REAL_METHODS);

    identityManager = mock(IdentityManager.class);
    spaceService = mock(SpaceService.class);

    setField(webConferencing, "socialIdentityManager", identityManager);
    setField(webConferencing, "spaceService", spaceService);
  }

  @Test
  void testCreateOwnerOfPersonalEventTakesTheUserProfile() throws Exception {
    Identity userIdentity = new Identity("organization", "john");
    userIdentity.setId(OWNER_ID);
    Profile profile = new Profile(userIdentity);
    profile.setAvatarUrl("/avatar/john");
    userIdentity.setProfile(profile);
    when(identityManager.getIdentity(OWNER_ID)).thenReturn(userIdentity);

    // Each value on this space differs from the user's (display name, avatar, URL), so every
    // assertion below would show it if data from the space leaked into the user owner.
    Space homonymSpace = new Space();
    homonymSpace.setPrettyName("john");
    homonymSpace.setDisplayName("John Space");
    homonymSpace.setAvatarUrl("/avatar/john_space");
    homonymSpace.setUrl("john");
    homonymSpace.setGroupId("/spaces/john");
    when(spaceService.getSpaceByPrettyName("john")).thenReturn(homonymSpace);

    // mockStatic stays active only until the try block closes it. Closing restores the real
    // LinkProvider, so the stub cannot leak into other tests.
    try (MockedStatic<LinkProvider> linkProvider = mockStatic(LinkProvider.class)) {
      linkProvider.when(() -> LinkProvider.getUserProfileUri("john")).thenReturn("/portal/dw/profile/john");

      IdentityInfo owner = createSpaceEventOwner();
      WebConferencingService.SpaceEventInfo spaceEvent = assertInstanceOf(WebConferencingService.SpaceEventInfo.class,
                                                                          owner);
      assertEquals(OWNER_ID, spaceEvent.getId());
      assertEquals("space_event", spaceEvent.getType());
      assertEquals("/portal/dw/profile/john", spaceEvent.getProfileLink());
      assertEquals("/avatar/john", spaceEvent.getAvatarLink());
      // A null group id is how this test tells a personal event from a space event.
      assertNull(spaceEvent.getGroupId());
    }
  }

  @Test
  void testCreateOwnerOfSpaceEventTakesTheSpace() throws Exception {
    Identity spaceIdentity = new Identity("space", "sales_team");
    spaceIdentity.setId(OWNER_ID);

    Space space = new Space();
    space.setPrettyName("sales_team");
    space.setUrl("sales_team");
    space.setGroupId("/spaces/sales_team");

    when(identityManager.getIdentity(OWNER_ID)).thenReturn(spaceIdentity);
    when(spaceService.getSpaceByPrettyName("sales_team")).thenReturn(space);

    IdentityInfo owner = createSpaceEventOwner();

    WebConferencingService.SpaceEventInfo spaceEvent = assertInstanceOf(WebConferencingService.SpaceEventInfo.class,
                                                                        owner);
    assertEquals("/spaces/sales_team", spaceEvent.getGroupId());
    // The expected profile link is the Space URL itself, "sales_team", not a LinkProvider profile
    // URI.
    assertEquals(space.getUrl(), spaceEvent.getProfileLink());
  }

  @Test
  void testCreateOwnerOfSpaceEventWhoseSpaceIsGoneFails() {
    Identity spaceIdentity = new Identity("space", "sales_team");
    spaceIdentity.setId(OWNER_ID);
    when(identityManager.getIdentity(OWNER_ID)).thenReturn(spaceIdentity);

    // The user-profile URI is stubbed for the space name, so a fallback to the user branch would
    // still succeed. The expected IllegalStateException must then come from the Space being
    // absent, since getSpaceByPrettyName is unstubbed and returns null.
    try (MockedStatic<LinkProvider> linkProvider = mockStatic(LinkProvider.class)) {
      linkProvider.when(() -> LinkProvider.getUserProfileUri("sales_team"))
                  .thenReturn("/portal/dw/profile/sales_team");

      assertThrows(IllegalStateException.class, this::createSpaceEventOwner);
    }
  }

  @Test
  void testPersonalEventMembersSkipASpaceNamedLikeTheHost() throws Exception {
    Identity userIdentity = new Identity("organization", "john");
    userIdentity.setId(OWNER_ID);
    userIdentity.setProfile(new Profile(userIdentity));
    when(identityManager.getIdentity(OWNER_ID)).thenReturn(userIdentity);

    Space homonymSpace = new Space();
    homonymSpace.setPrettyName("john");
    // The same-name space has "mary" as a member, and userInfo("mary") is stubbed too. If the
    // service merged those members, the map would hold two entries and the size check would fail.
    homonymSpace.setMembers(new String[] { "mary" });
    when(spaceService.getSpaceByPrettyName("john")).thenReturn(homonymSpace);

    // doReturn is used because the service is a partial mock. when(...userInfo(...)) would run the
    // real userInfo while stubbing, and these stubs keep the tests off the unset user lookups.
    doReturn(new UserInfo("mary", "Mary", "Smith")).when(webConferencing).userInfo("mary");
    doReturn(new UserInfo("paul", "Paul", "Smith")).when(webConferencing).userInfo("paul");

    try (MockedStatic<LinkProvider> linkProvider = mockStatic(LinkProvider.class)) {
      linkProvider.when(() -> LinkProvider.getUserProfileUri("john")).thenReturn("/portal/dw/profile/john");

      // The host id is passed with call id "call1", the single participant "paul" and an empty
      // fourth array. The expected result is exactly one member, keyed "paul".
      WebConferencingService.SpaceEventInfo spaceEvent = webConferencing.spaceEventInfo(OWNER_ID,
                                                                                        "call1",
                                                                                        new String[] { "paul" },
                                                                                        new String[] {});

      assertEquals(1, spaceEvent.getMembers().size());
      assertTrue(spaceEvent.getMembers().containsKey("paul"));
    }
  }

  @Test
  void testSpaceEventMembersIncludeTheHostSpaceMembers() throws Exception {
    Identity spaceIdentity = new Identity("space", "sales_team");
    spaceIdentity.setId(OWNER_ID);

    Space space = new Space();
    space.setPrettyName("sales_team");
    space.setGroupId("/spaces/sales_team");
    // The participant arrays below are empty, so "mary" can only reach the members map through the
    // host space's member list.
    space.setMembers(new String[] { "mary" });
    when(identityManager.getIdentity(OWNER_ID)).thenReturn(spaceIdentity);
    when(spaceService.getSpaceByPrettyName("sales_team")).thenReturn(space);

    doReturn(new UserInfo("mary", "Mary", "Smith")).when(webConferencing).userInfo("mary");

    WebConferencingService.SpaceEventInfo spaceEvent = webConferencing.spaceEventInfo(OWNER_ID,
                                                                                      "call1",
                                                                                      new String[] {},
                                                                                      new String[] {});

    assertTrue(spaceEvent.getMembers().containsKey("mary"));
  }

  /**
   * All three owner tests share this call, with fixed call id "event1" and the same boolean flags,
   * so only the stubbed identity and space differ between them.
   */
  private IdentityInfo createSpaceEventOwner() throws Exception {
    return webConferencing.createOwner(OWNER_ID, "space_event", "event1", false, false, true, false);
  }

}
