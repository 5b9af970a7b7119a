/*
 * Checks that the missed-call, declined-call and call-recording mails take their colours from the
 * recipient's palette, in two ways. The builder tests stub every static collaborator with Mockito
 * and verify that building a message calls MailPalette.bind exactly once, with the context
 * returned by TemplateContext.newChannelInstance and the recipient "root". The template tests read
 * the three gtmpl files from the sibling webapp module. They scan each file for hard-coded light
 * colours, then render it with Groovy under a dark palette and with no palette. When the template
 * files cannot be reached, the template tests are skipped rather than failed.
 */
package org.welvelix.webconferencing.notification.provider;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.model.ChannelKey;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.model.PluginKey;
import org.welvelix.commons.api.notification.plugin.NotificationPluginUtils;
import org.welvelix.commons.api.notification.service.template.TemplateContext;
import org.welvelix.commons.notification.mail.MailPalette;
import org.welvelix.commons.notification.template.TemplateUtils;
import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.container.xml.InitParams;
import org.welvelix.groovyscript.GroovyTemplate;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.notification.LinkProviderUtils;
import org.welvelix.webconferencing.notification.utils.DeclinedCallNotificationUtils;
import org.welvelix.webconferencing.notification.utils.MissedCallNotificationUtils;
import org.welvelix.webconferencing.notification.utils.NotificationConstants;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * The call mails bind the palette of their recipient: the colours the gtmpl
 * renders are read from {@code MAIL_PALETTE}, not written as literals.
 */
class WebConferencingMailPaletteTest {

  // The templates ship with the webapp module: the tests reading them are skipped where they are absent.
  private static final Path TEMPLATES = Paths.get(
                                                  "../webapp/src/main/webapp/WEB-INF/notification/templates/mail");

  // The light palette colours that a template must not write as literals.
  private static final Pattern PALETTE_LITERAL = Pattern.compile(
                                                                 "(?i)(bgcolor=\"|background-color:\\s*)#(ffffff|f1f1f1)|(?<![a-z-])"
                                                                     + "color:\\s*(#333333|#2f5e92)|"
                                                                     + "border[a-z-]*:\\s*\\d+px solid\\s*#(d8d8d8|c7c7c7|bbbbbb)");

  @Test
  void missedCallBuilderBindsThePaletteOfTheRecipient() {
    // This mock is what newChannelInstance returns below, so the final verify can match the bound
    // context by identity.
    TemplateContext templateContext = mock(TemplateContext.class);
    // The recipient set here is the user id the builder must pass to MailPalette.bind.
    NotificationInfo notification = NotificationInfo.instance()
                                                    .setTo("root")
                                                    .key(PluginKey.key("MissedCallPlugin"))
                                                    .with(NotificationConstants.CALLER_ID.getKey(), "john");
    NotificationContext ctx = mock(NotificationContext.class);
    when(ctx.getNotificationInfo()).thenReturn(notification);
    // The language is fixed to "en" so no user settings are looked up, and the non-null value
    // satisfies the anyString matcher stubbed on newChannelInstance.
    MissedCallTemplateBuilder builder = new MissedCallTemplateBuilder(ChannelKey.key("MAIL_CHANNEL")) {
      @Override
      protected String getLanguage(NotificationInfo notification) {
        return "en";
      }
    };
    // Static mocks live only inside this try-with-resources and are released when it closes, so
    // they cannot leak into other tests. TemplateUtils is mocked with default answers so no real
    // template processing runs. CALLS_REAL_METHODS keeps the real code of
    // MissedCallNotificationUtils except for the one method stubbed below.
    try (MockedStatic<TemplateContext> contexts = Mockito.mockStatic(TemplateContext.class);
        MockedStatic<TemplateUtils> utils = Mockito.mockStatic(TemplateUtils.class);
        MockedStatic<CommonsUtils> commons = Mockito.mockStatic(CommonsUtils.class);
        MockedStatic<LinkProviderUtils> links = Mockito.mockStatic(LinkProviderUtils.class);
        MockedStatic<MissedCallNotificationUtils> calls = Mockito.mockStatic(MissedCallNotificationUtils.class,
                                                                             Mockito.CALLS_REAL_METHODS);
        MockedStatic<MailPalette> palette = Mockito.mockStatic(MailPalette.class)) {
      // Any channel key and any two non-null strings return the same mock, whatever channel and
      // language the builder passes.
      contexts.when(() -> TemplateContext.newChannelInstance(any(ChannelKey.class), anyString(), anyString()))
              .thenReturn(templateContext);
      // A bare IdentityManager mock answers every lookup with Mockito defaults, so no identity or
      // profile data is needed.
      commons.when(() -> CommonsUtils.getService(IdentityManager.class)).thenReturn(mock(IdentityManager.class));
      links.when(() -> LinkProviderUtils.getUserAvatarUrl((Profile) any())).thenReturn("/avatar");
      links.when(LinkProviderUtils::getBaseUrl).thenReturn("https://platform.example");
      // The stub matches only this exact notification instance, which is the one the context hands
      // to the builder.
      calls.when(() -> MissedCallNotificationUtils.getAbsoluteCallLink(notification)).thenReturn("https://platform.example/call");

      builder.makeMessage(ctx);

      // Without an explicit mode, verify requires exactly one call with these arguments, so a
      // second bind or a different recipient fails the test.
      palette.verify(() -> MailPalette.bind(templateContext, "root"));
    }
  }

  @Test
  void declinedCallBuilderBindsThePaletteOfTheRecipient() {
    TemplateContext templateContext = mock(TemplateContext.class);
    // The decliner ids and the closed flag give the declined-call builder the values it reads
    // while building the message.
    NotificationInfo notification = NotificationInfo.instance()
                                                    .setTo("root")
                                                    .key(PluginKey.key("DeclinedCallPlugin"))
                                                    .with(NotificationConstants.DECLINER_IDS.getKey(), "mary,john")
                                                    .with(NotificationConstants.DECLINES_CLOSED.getKey(), "true");
    NotificationContext ctx = mock(NotificationContext.class);
    when(ctx.getNotificationInfo()).thenReturn(notification);
    DeclinedCallTemplateBuilder builder = new DeclinedCallTemplateBuilder(ChannelKey.key("MAIL_CHANNEL")) {
      @Override
      protected String getLanguage(NotificationInfo notification) {
        return "en";
      }
    };
    try (MockedStatic<TemplateContext> contexts = Mockito.mockStatic(TemplateContext.class);
        MockedStatic<TemplateUtils> utils = Mockito.mockStatic(TemplateUtils.class);
        MockedStatic<CommonsUtils> commons = Mockito.mockStatic(CommonsUtils.class);
        MockedStatic<LinkProviderUtils> links = Mockito.mockStatic(LinkProviderUtils.class);
        MockedStatic<DeclinedCallNotificationUtils> declines = Mockito.mockStatic(DeclinedCallNotificationUtils.class,
                                                                                  Mockito.CALLS_REAL_METHODS);
        MockedStatic<MailPalette> palette = Mockito.mockStatic(MailPalette.class)) {
      contexts.when(() -> TemplateContext.newChannelInstance(any(ChannelKey.class), anyString(), anyString()))
              .thenReturn(templateContext);
      // This builder reads the current domain instead of fetching the identity service, so that is
      // the CommonsUtils call stubbed here.
      commons.when(CommonsUtils::getCurrentDomain).thenReturn("https://platform.example");
      links.when(() -> LinkProviderUtils.getUserAvatarUrl((Profile) any())).thenReturn("/avatar");
      links.when(LinkProviderUtils::getBaseUrl).thenReturn("https://platform.example");
      declines.when(() -> DeclinedCallNotificationUtils.getAbsoluteDeclineLink(notification))
              .thenReturn("https://platform.example/call");

      builder.makeMessage(ctx);

      palette.verify(() -> MailPalette.bind(templateContext, "root"));
    }
  }

  @Test
  void callRecordingBuilderBindsThePaletteOfTheRecipient() {
    TemplateContext templateContext = mock(TemplateContext.class);
    // The recording notification carries a status, file name, file URL, avatar and owner, and the
    // recording builder reads each of them.
    NotificationInfo notification = NotificationInfo.instance()
                                                    .setTo("root")
                                                    .key(PluginKey.key("CallRecordingPlugin"))
                                                    .with(NotificationConstants.RECORDING_STATUS.getKey(), "ok")
                                                    .with(NotificationConstants.FILE_NAME.getKey(), "recording.mp4")
                                                    .with(NotificationConstants.RECORDED_FILE_URL.getKey(), "/file")
                                                    .with(NotificationConstants.AVATAR_URL.getKey(), "/avatar")
                                                    .with(NotificationConstants.CALL_OWNER.getKey(), "space");
    NotificationContext ctx = mock(NotificationContext.class);
    when(ctx.getNotificationInfo()).thenReturn(notification);
    // The recording mail has no dedicated builder here, so its builder is taken from a
    // MailTemplateProvider built with empty init params.
    MailTemplateProvider provider = new MailTemplateProvider(new InitParams());
    try (MockedStatic<TemplateContext> contexts = Mockito.mockStatic(TemplateContext.class);
        MockedStatic<TemplateUtils> utils = Mockito.mockStatic(TemplateUtils.class);
        MockedStatic<LinkProviderUtils> links = Mockito.mockStatic(LinkProviderUtils.class);
        MockedStatic<NotificationPluginUtils> plugins = Mockito.mockStatic(NotificationPluginUtils.class);
        MockedStatic<MailPalette> palette = Mockito.mockStatic(MailPalette.class)) {
      // The third argument uses any() instead of anyString() so a null value also matches.
      contexts.when(() -> TemplateContext.newChannelInstance(any(), anyString(), (String) any()))
              .thenReturn(templateContext);
      // The recording builder resolves the language through NotificationPluginUtils for the
      // recipient, so the stub is keyed on "root".
      plugins.when(() -> NotificationPluginUtils.getLanguage("root")).thenReturn("en");
      // After the base URL stub, buildMessage is called directly on the builder registered under
      // CallRecordingPlugin.
      links.when(LinkProviderUtils::getBaseUrl).thenReturn("https://platform.example");

      provider.getTemplateBuilder().get(PluginKey.key("CallRecordingPlugin")).buildMessage(ctx);

      palette.verify(() -> MailPalette.bind(templateContext, "root"));
    }
  }

  @Test
  void everyMailTemplateKeepsNoPaletteColourAsALiteral() throws Exception {
    for (String name : new String[] { "MissedCallPlugin", "DeclinedCallPlugin", "CallRecordingPlugin" }) {
      String text = read(name);
      // The pattern is case-insensitive and has three branches: bgcolor or background-color with
      // #ffffff or #f1f1f1; color with #333333 or #2f5e92; and any border property with a pixel
      // width, solid, and one of three greys. The lookbehind stops the color branch from matching
      // the tail of background-color, and find() fails on any single occurrence anywhere in the
      // file.
      assertFalse(PALETTE_LITERAL.matcher(text).find(), name + " keeps a palette colour as a literal");
      // This checks for the literal call text, so a template that reaches the palette by another
      // expression fails this check.
      assertTrue(text.contains("MailPalette.of(_templateContext)"), name + " reads the palette");
    }
  }

  @Test
  void theBoundPaletteReachesEveryRenderedMail() throws Exception {
    // Every value differs from the light literals, so any colour that ignores the palette shows up
    // as a mismatch below.
    Map<String, String> palette = new HashMap<>();
    palette.put("surface", "#1E2328");
    palette.put("background", "#14181B");
    palette.put("text", "#E6EAEE");
    palette.put("secondaryText", "#9AA4AD");
    palette.put("link", "#5FA9AC");
    palette.put("border", "#3A4148");
    palette.put("primary", "#3F8487");
    palette.put("mode", "dark");
    for (String name : new String[] { "MissedCallPlugin", "DeclinedCallPlugin", "CallRecordingPlugin" }) {
      String html = render(name, palette);
      // The surface value must come out as the table bgcolor and the text value as an inline
      // color. The fixed class pair must also be present.
      assertTrue(html.contains("bgcolor=\"#1E2328\""), name + ": " + html);
      assertTrue(html.contains("color:#E6EAEE"), name + ": " + html);
      assertTrue(html.contains("class=\"mail-surface mail-text\""), name + ": " + html);
      // The check is case-sensitive against the lowercase literal.
      assertFalse(html.contains("#ffffff"), name + ": " + html);
    }
  }

  @Test
  void aContextWithoutPaletteRendersInTheLightColours() throws Exception {
    for (String name : new String[] { "MissedCallPlugin", "DeclinedCallPlugin", "CallRecordingPlugin" }) {
      // Without a bound palette the templates fall back to the light colours.
      String html = render(name, null).toLowerCase();
      assertTrue(html.contains("bgcolor=\"#ffffff\""), name + ": " + html);
      // The word "null" in the output would mean a palette lookup or a binding variable was
      // printed without a value.
      assertFalse(html.contains("null"), name + ": " + html);
    }
  }

  private String read(String name) throws Exception {
    Path file = TEMPLATES.resolve(name + ".gtmpl");
    // A missing file turns into a skipped test through a failed assumption, not a failure.
    Assumptions.assumeTrue(Files.exists(file),
                           "The mail templates of the webapp module are not reachable from this module");
    return Files.readString(file, StandardCharsets.UTF_8);
  }

  /**
   * A null palette leaves MAIL_PALETTE out of the map entirely instead of mapping it to null,
   * which is the case the light fallback must handle.
   */
  private String render(String name, Map<String, String> palette) throws Exception {
    Map<String, Object> templateContext = new HashMap<>();
    if (palette != null) {
      templateContext.put("MAIL_PALETTE", palette);
    }
    Map<String, Object> binding = new HashMap<>();
    // The stub replaces the real template context so resource lookups, escaping and includes need
    // no container.
    binding.put("_ctx", new TemplateContextStub());
    binding.put("_templateContext", templateContext);
    // One binding serves all three templates, so it holds the union of their variables and each
    // template ignores the ones it does not use.
    binding.put("USER", "Alice");
    binding.put("CALLER_NAME", "John");
    binding.put("CALLER_AVATAR", "/avatar");
    binding.put("IS_GROUP", "false");
    binding.put("IS_ENDED", "false");
    binding.put("CALL_OWNER", "Space");
    binding.put("CALL_LINK", "https://platform.example/call");
    binding.put("HAS_CALL_PAGE", "true");
    binding.put("DECLINER_NAME", "Mary");
    binding.put("DECLINER_AVATAR", "/avatar");
    binding.put("DECLINERS_COUNT", "1");
    binding.put("RECORDING_STATUS", "ok");
    binding.put("FILE_URL", "https://platform.example/file");
    binding.put("FILE_NAME", "recording.mp4");
    binding.put("AVATAR_URL", "/avatar");
    binding.put("CALL_TITLE", "Demo ACME");
    // The start date is empty and not null, so a template that prints it adds nothing and "null"
    // never appears in the output.
    binding.put("CALL_START_DATE", "");
    // The template name is used for both identifiers, and the source text comes from read, so a
    // missing file skips the test here too.
    return new GroovyTemplate(name, name, read(name)).render(binding);
  }

  public static class TemplateContextStub {
    public String appRes(String key, Object... args) {
      // Each message key is echoed in brackets, so the output stays readable and free of "null"
      // without any resource bundle.
      return "[" + key + "]";
    }

    public String escapeHTML(String text) {
      return text;
    }

    /**
     * Includes do nothing, so only the markup of the rendered template itself is checked.
     */
    public void include(String path, Object templateContext) {
    }
  }

}
