/*
 * Checks the per-user access rule in JitsiContextResource.isContextAllowed and the context
 * endpoint built on it. The current user comes from the static ConversationState, which setUp and
 * tearDown both clear so no identity carries between tests. The OrganizationService mock hands out
 * the UserHandler that the resource asks when it judges guest ids. Each endpoint test mocks the
 * static Utils inside try-with-resources, so a test can stub getCurrentContext or prove it was
 * never touched.
 */
package org.welvelix.webconferencing.jitsi.rest;

import static javax.ws.rs.core.Response.Status.FORBIDDEN;
import static javax.ws.rs.core.Response.Status.OK;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import jakarta.servlet.http.HttpServletRequest;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Response;

import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.User;
import org.welvelix.services.organization.UserHandler;
import org.welvelix.services.organization.UserStatus;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.welvelix.services.security.IdentityConstants;
import org.welvelix.webconferencing.ContextInfo;
import org.welvelix.webconferencing.Utils;
import org.welvelix.webconferencing.WebConferencingService;
import org.welvelix.webconferencing.client.ErrorInfo;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

/**
 * The Jitsi app context is per user. These tests pin that authorization: a
 * signed-in user is served their own context and nobody else's; a request
 * without a signed-in identity (guest) is served only context ids that no
 * real account uses.
 */
class JitsiContextResourceTest {

  /**
   * Kept as a field so each guest test can stub findUserByName after setUp has wired it into the
   * organization mock.
   */
  private UserHandler        userHandler;

  private JitsiContextResource resource;

  @BeforeEach
  void setUp() {
    WebConferencingService webconferencing = mock(WebConferencingService.class);
    OrganizationService organization = mock(OrganizationService.class);
    userHandler = mock(UserHandler.class);
    when(organization.getUserHandler()).thenReturn(userHandler);
    resource = new JitsiContextResource(webconferencing, null, null, organization);
    // Each test starts with no signed-in identity, and the guest tests rely on that without
    // calling signIn.
    ConversationState.setCurrent(null);
  }

  @AfterEach
  void tearDown() {
    // The current state is static, so leaving an identity here would make later tests on the same
    // thread look signed in.
    ConversationState.setCurrent(null);
  }

  @Test
  void aSignedInUserGetsTheirOwnContextOnly() {
    signIn("john");

    assertTrue(resource.isContextAllowed("john"));
    assertFalse(resource.isContextAllowed("mary"));
    // An id shaped like a guest id is still refused to a signed-in user, who may only read their
    // own id.
    assertFalse(resource.isContextAllowed("guest-ann-lee-1"));
  }

  /**
   * A signed-in user asking for someone else's context is refused with 403,
   * marked private, no-store and no-cache, without reading any context.
   */
  @Test
  void anotherUsersContextIsRefusedWithForbiddenAndNotStored() {
    signIn("john");
    HttpServletRequest request = mock(HttpServletRequest.class);

    try (MockedStatic<Utils> utils = mockStatic(Utils.class)) {
      // verifyNoInteractions below proves the refusal comes before any call into Utils, so no
      // context is read.
      Response response = resource.context(request, "mary");

      assertEquals(FORBIDDEN.getStatusCode(), response.getStatus());
      // The Cache-Control entry holds the CacheControl object itself, so it is cast and its flags
      // are checked directly.
      CacheControl cacheControl = (CacheControl) response.getMetadata().getFirst("Cache-Control");
      assertTrue(cacheControl.isNoStore());
      assertTrue(cacheControl.isNoCache());
      assertTrue(cacheControl.isPrivate());
      ErrorInfo error = (ErrorInfo) response.getEntity();
      assertEquals("ACCESS_ERROR", error.getCode());
      assertEquals("Access denied", error.getMessage());
      utils.verifyNoInteractions();
    }
  }

  @Test
  void theOwnContextIsReturnedAndNotStored() {
    signIn("john");
    HttpServletRequest request = mock(HttpServletRequest.class);
    ContextInfo context = mock(ContextInfo.class);

    try (MockedStatic<Utils> utils = mockStatic(Utils.class)) {
      // eq("john") ties the lookup to the requested id, and any() accepts whatever the resource
      // passes as the second argument.
      utils.when(() -> Utils.getCurrentContext(eq("john"), any())).thenReturn(context);

      Response response = resource.context(request, "john");

      assertEquals(OK.getStatusCode(), response.getStatus());
      assertEquals(context, response.getEntity());
      CacheControl cacheControl = (CacheControl) response.getMetadata().getFirst("Cache-Control");
      assertTrue(cacheControl.isNoStore());
      assertTrue(cacheControl.isNoCache());
      assertTrue(cacheControl.isPrivate());
    }
  }

  @Test
  void aRequestWithoutSignedInUserGetsAGuestContextOnly() throws Exception {
    // "guest-john" is given a real account, so a guest-shaped id is refused once an account uses
    // it. The unstubbed "guest-ann-lee-1" gets null from the mock and is allowed.
    when(userHandler.findUserByName("guest-john", UserStatus.ANY)).thenReturn(mock(User.class));

    assertTrue(resource.isContextAllowed("guest-ann-lee-1"));
    assertFalse(resource.isContextAllowed("john"));
    assertFalse(resource.isContextAllowed("guest-john"));
  }

  @Test
  void anAnonymousStateIsTreatedAsNoSignedInUser() {
    // The anonymous identity counts as no signed-in user, so the guest rules apply instead of the
    // own-id rule.
    signIn(IdentityConstants.ANONIM);

    assertTrue(resource.isContextAllowed("guest-ann-lee-1"));
    assertFalse(resource.isContextAllowed("john"));
  }

  @Test
  void aGuestContextIsRefusedWhenUsersCannotBeRead() throws Exception {
    // When the account lookup throws, the guest id is refused and the exception is not passed on
    // to the caller.
    when(userHandler.findUserByName("guest-ann-lee-1", UserStatus.ANY))
        .thenThrow(new IllegalStateException("unavailable"));

    assertFalse(resource.isContextAllowed("guest-ann-lee-1"));
  }

  private void signIn(String userId) {
    // The Identity carries only the user id and no groups or roles.
    ConversationState.setCurrent(new ConversationState(new Identity(userId)));
  }
}
