/*
 * Stand-in for the platform's mail palette: the colours a mail is rendered in, the recipient's own
 * (from the user's notification settings, bound to the template context under "MAIL_PALETTE") over
 * the light ones.
 */
package org.welvelix.commons.notification.mail;

import java.util.HashMap;
import java.util.Map;

import org.welvelix.commons.api.notification.model.UserSetting;
import org.welvelix.commons.api.notification.service.setting.UserSettingService;
import org.welvelix.commons.api.notification.service.template.TemplateContext;
import org.welvelix.commons.utils.CommonsUtils;

/**
 * The colours of a mail.
 */
public final class MailPalette {

  /** The template context key of the bound palette. */
  private static final String             KEY   = "MAIL_PALETTE";

  private static final Map<String, String> LIGHT = Map.of("surface", "#ffffff",
                                                          "background", "#f1f1f1",
                                                          "text", "#333333",
                                                          "secondaryText", "#999999",
                                                          "link", "#2f5e92",
                                                          "border", "#d8d8d8",
                                                          "primary", "#2f5e92",
                                                          "mode", "light");

  private MailPalette() {
  }

  /**
   * Binds the recipient's colours, if any, to the template context.
   *
   * @param ctx the template context of a mail
   * @param userId the recipient
   */
  public static void bind(TemplateContext ctx, String userId) {
    UserSettingService userSettingService = CommonsUtils.getService(UserSettingService.class);
    UserSetting setting = userSettingService == null ? null : userSettingService.get(userId);
    if (setting != null && setting.getMailPalette() != null && !setting.getMailPalette().isEmpty()) {
      ctx.put(KEY, Map.copyOf(setting.getMailPalette()));
    }
  }

  /**
   * @param templateContext the variables of a mail template
   * @return the bound colours over the light ones, by name (surface, background, text,
   *         secondaryText, link, border, primary, mode)
   */
  public static Map<String, String> of(Map<String, ?> templateContext) {
    Map<String, String> palette = new HashMap<>(LIGHT);
    if (templateContext.get(KEY) instanceof Map<?, ?> bound) {
      bound.forEach((name, value) -> {
        if (value != null) {
          palette.put(name.toString(), value.toString());
        }
      });
    }
    return palette;
  }
}
