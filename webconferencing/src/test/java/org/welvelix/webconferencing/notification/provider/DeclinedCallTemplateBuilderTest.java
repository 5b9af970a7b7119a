/*
 * Checks when DeclinedCallTemplateBuilder turns a declined-call notification into an email, and
 * which values it puts into the template. Every test runs makeMessage on a mocked
 * NotificationContext whose notification comes from the notification helper. For the cases
 * expected to yield null, the static collaborators are replaced by MockedStatics. For the others,
 * buildEmail wires one shared TemplateContext mock so the test can verify each put afterwards.
 * Each path opens its own static mocks and closes them before returning, so the two never overlap
 * in one thread.
 */
package org.welvelix.webconferencing.notification.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.model.ChannelKey;
import org.welvelix.commons.api.notification.model.MessageInfo;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.model.PluginKey;
import org.welvelix.commons.api.notification.service.template.TemplateContext;
import org.welvelix.commons.notification.template.TemplateUtils;
import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.commons.utils.HTMLEntityEncoder;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.notification.LinkProviderUtils;
import org.welvelix.webconferencing.notification.utils.DeclinedCallNotificationUtils;
import org.welvelix.webconferencing.notification.utils.NotificationConstants;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

/**
 * The "participants declined your call" email, built only once the declines
 * are closed.
 */
class DeclinedCallTemplateBuilderTest {

  private DeclinedCallTemplateBuilder builder;

  private NotificationContext          ctx;

  @BeforeEach
  void setUp() {
    // The anonymous subclass fixes getLanguage to "en", so every build sees that language whatever
    // the notification holds.
    builder = new DeclinedCallTemplateBuilder(ChannelKey.key("MAIL_CHANNEL")) {
      @Override
      protected String getLanguage(NotificationInfo notification) {
        return "en";
      }
    };
    // ctx is recreated before each test, so stubbing done in one test never leaks into another.
    ctx = mock(NotificationContext.class);
  }

  @Test
  void aSingleDeclineBuildsNoEmail() {
    // The helper leaves DECLINES_CLOSED absent when closed is false, which this case relies on.
    // The static mocks are still opened so that any collaborator the builder reaches returns
    // canned values instead of running real code.
    when(ctx.getNotificationInfo()).thenReturn(notification("john", false));

    try (MockedStatics mocks = new MockedStatics()) {
      assertNull(builder.makeMessage(ctx));
    }
  }

  @Test
  void closedDeclinesWithoutDeclinerBuildNoEmail() {
    // The declines are closed but DECLINER_IDS is the empty string, so there is no decliner to
    // report.
    when(ctx.getNotificationInfo()).thenReturn(notification("", true));

    try (MockedStatics mocks = new MockedStatics()) {
      assertNull(builder.makeMessage(ctx));
    }
  }

  @Test
  void aSingleClosedDeclineBuildsTheEmailNamingTheParticipantWithTheirAvatar() {
    NotificationInfo notification = notification("mary", true);
    // buildEmail closes its static mocks before returning, but the TemplateContext it hands back
    // is an ordinary instance mock, so verifying its puts afterwards still works.
    TemplateContext templateContext = buildEmail(notification);

    // The decliner is named and shown with their avatar
    verify(templateContext).put("DECLINER_NAME", "Mary Williams");
    // Mary's profile is stubbed in buildEmail to answer "/avatar/mary", and the builder is
    // expected to pass that URL through the HTML entity encoder before putting it.
    verify(templateContext).put("DECLINER_AVATAR",
                                HTMLEntityEncoder.getInstance().encode("/avatar/mary"));
    // The count is expected as the string "1", from the one id in DECLINER_IDS.
    verify(templateContext).put("DECLINERS_COUNT", "1");
    verify(templateContext).put("CALL_LINK",
                                HTMLEntityEncoder.getInstance().encode("https://portal.example/space"));
    // USER comes from the recipient set by setTo("root") in the notification helper.
    verify(templateContext).put("USER", "root");
  }

  @Test
  void severalClosedDeclinesBuildTheEmailCountingThemWithTheGroupAvatarAndNamingNobody() {
    NotificationInfo notification = notification("mary,john", true);
    notification.with(NotificationConstants.AVATAR_URL.getKey(), "/space/avatar");
    TemplateContext templateContext = buildEmail(notification);

    // The email gives the number of decliners, not who they are, and shows the
    // group avatar instead of an individual one
    verify(templateContext).put("DECLINER_NAME", "");
    verify(templateContext).put("DECLINER_AVATAR",
                                HTMLEntityEncoder.getInstance().encode("https://portal.example/space/avatar"));
    // The two comma-separated ids "mary,john" give "2". john has no identity stubbed and gets null
    // from the IdentityManager mock.
    verify(templateContext).put("DECLINERS_COUNT", "2");
    // Guards against the single-decliner name showing up in the group case, even though mary does
    // resolve to a full name here.
    verify(templateContext, never()).put(eq("DECLINER_NAME"), eq("Mary Williams"));
  }

  @Test
  void severalClosedDeclinesOfACallWithoutGroupAvatarShowTheDefaultAvatar() {
    // No AVATAR_URL is set, so the expected value is the one stubbed for getUserAvatarUrl(null).
    TemplateContext templateContext = buildEmail(notification("mary,john", true));

    verify(templateContext).put("DECLINER_AVATAR",
                                HTMLEntityEncoder.getInstance().encode("/avatar/default"));
  }

  /**
   * Runs makeMessage with a full set of static stubs and returns the TemplateContext mock that
   * received the puts. It asserts that the subject and body come back unchanged from
   * TemplateUtils, so every caller also checks that a non-null MessageInfo was built.
   */
  private TemplateContext buildEmail(NotificationInfo notification) {
    when(ctx.getNotificationInfo()).thenReturn(notification);

    TemplateContext templateContext = mock(TemplateContext.class);
    IdentityManager identityManager = mock(IdentityManager.class);

    Identity mary = new Identity("2");
    Profile profile = new Profile(mary);
    profile.setProperty("fullName", "Mary Williams");
    mary.setProfile(profile);
    // Only "mary" resolves to an identity; any other id gets null from the mock.
    when(identityManager.getOrCreateUserIdentity("mary")).thenReturn(mary);

    // These static mocks live only inside this try block and each one is closed on exit. Mockito
    // needs that before the same class can be mocked statically again in this thread.
    try (MockedStatic<TemplateContext> templateContexts = mockStatic(TemplateContext.class);
        MockedStatic<TemplateUtils> templateUtils = mockStatic(TemplateUtils.class);
        MockedStatic<CommonsUtils> commonsUtils = mockStatic(CommonsUtils.class);
        MockedStatic<LinkProviderUtils> links = mockStatic(LinkProviderUtils.class);
        MockedStatic<DeclinedCallNotificationUtils> utils = mockStatic(DeclinedCallNotificationUtils.class,
                                                                       CALLS_REAL_METHODS)) {
      // Whatever channel, key and language the builder asks for, it gets the one template mock
      // that the caller later verifies.
      templateContexts.when(() -> TemplateContext.newChannelInstance(any(ChannelKey.class),
                                                                     anyString(),
                                                                     anyString()))
                      .thenReturn(templateContext);
      templateUtils.when(() -> TemplateUtils.processSubject(templateContext))
                   .thenReturn("Your call was declined");
      templateUtils.when(() -> TemplateUtils.processGroovy(templateContext)).thenReturn("body");
      commonsUtils.when(() -> CommonsUtils.getService(IdentityManager.class))
                  .thenReturn(identityManager);
      // getCurrentDomain and getBaseUrl both return the same domain, so the absolute avatar and
      // link expectations hold whichever one the builder uses.
      commonsUtils.when(CommonsUtils::getCurrentDomain).thenReturn("https://portal.example");
      // Matches only this exact profile, the one attached to mary's identity.
      links.when(() -> LinkProviderUtils.getUserAvatarUrl(profile)).thenReturn("/avatar/mary");
      // Stubbed for a null profile, which is the case the default-avatar test relies on.
      links.when(() -> LinkProviderUtils.getUserAvatarUrl(null)).thenReturn("/avatar/default");
      links.when(LinkProviderUtils::getBaseUrl).thenReturn("https://portal.example");
      // CALLS_REAL_METHODS keeps every other DeclinedCallNotificationUtils method real. Only the
      // absolute decline link is replaced, matched by equality to this notification.
      utils.when(() -> DeclinedCallNotificationUtils.getAbsoluteDeclineLink(notification))
           .thenReturn("https://portal.example/space");

      MessageInfo message = builder.makeMessage(ctx);

      assertEquals("Your call was declined", message.getSubject());
      assertEquals("body", message.getBody());
    }
    return templateContext;
  }

  /**
   * Builds a notification to "root" under the DeclinedCallPlugin key. DECLINES_CLOSED is written
   * as "true" only when closed is set; otherwise the key is absent altogether.
   */
  private NotificationInfo notification(String declinerIds, boolean closed) {
    NotificationInfo notification = NotificationInfo.instance().setTo("root")
                                                    .with(NotificationConstants.DECLINER_IDS.getKey(),
                                                          declinerIds)
                                                    .key(PluginKey.key("DeclinedCallPlugin"));
    if (closed) {
      notification.with(NotificationConstants.DECLINES_CLOSED.getKey(), "true");
    }
    return notification;
  }

  /**
   * The static collaborators the build needs, mocked in one place.
   */
  private static class MockedStatics implements AutoCloseable {
    /**
     * Each field opens its static mock as the instance is created, so constructing MockedStatics
     * registers all five at once. close must run before anything opens them again.
     */
    private final MockedStatic<TemplateContext>               templateContexts =
                                                                               mockStatic(TemplateContext.class);

    private final MockedStatic<TemplateUtils>                 templateUtils    =
                                                                            mockStatic(TemplateUtils.class);

    private final MockedStatic<CommonsUtils>                  commonsUtils     =
                                                                           mockStatic(CommonsUtils.class);

    private final MockedStatic<LinkProviderUtils>             links            =
                                                                    mockStatic(LinkProviderUtils.class);

    private final MockedStatic<DeclinedCallNotificationUtils> utils            =
                                                                    mockStatic(DeclinedCallNotificationUtils.class,
                                                                               CALLS_REAL_METHODS);

    /**
     * Loose any() stubs, because the null-result tests only need collaborators to answer something
     * harmless if reached. getCurrentDomain is left unstubbed and returns null from the mock.
     */
    MockedStatics() {
      templateContexts.when(() -> TemplateContext.newChannelInstance(any(ChannelKey.class),
                                                                     anyString(),
                                                                     anyString()))
                      .thenReturn(mock(TemplateContext.class));
      templateUtils.when(() -> TemplateUtils.processSubject(any()))
                   .thenReturn("subject");
      templateUtils.when(() -> TemplateUtils.processGroovy(any()))
                   .thenReturn("body");
      commonsUtils.when(() -> CommonsUtils.getService(IdentityManager.class))
                  .thenReturn(mock(IdentityManager.class));
      links.when(() -> LinkProviderUtils.getUserAvatarUrl(any())).thenReturn("/avatar");
      links.when(LinkProviderUtils::getBaseUrl).thenReturn("https://portal.example");
      utils.when(() -> DeclinedCallNotificationUtils.getAbsoluteDeclineLink(any()))
           .thenReturn("https://portal.example");
    }

    @Override
    public void close() {
      // Every mock is closed; one left open would make the next mockStatic of that class in this
      // thread fail.
      templateContexts.close();
      templateUtils.close();
      commonsUtils.close();
      links.close();
      utils.close();
    }
  }

}
