/*
 * Stand-in for the platform's template helpers: renders a notification's subject (resource key
 * "Notification.subject.<plugin id>") and body (the template file of the plugin on the channel,
 * from the notification service) with Groovy's template engine. The variables are the context's
 * entries, the context itself as "_templateContext" and, as "_ctx", the resource strings of the
 * context's language.
 */
package org.welvelix.commons.notification.template;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.welvelix.commons.api.notification.service.template.TemplateContext;
import org.welvelix.commons.notification.impl.NotificationService;
import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.groovyscript.GroovyTemplate;
import org.welvelix.services.resources.ResourceBundleService;

/**
 * Renders notification templates.
 */
public final class TemplateUtils {

  private static final Map<String, GroovyTemplate> TEMPLATES = new ConcurrentHashMap<>();

  private TemplateUtils() {
  }

  /**
   * @param ctx the template context
   * @return the subject, or null (the error set on the context) when it can't be rendered
   */
  public static String processSubject(TemplateContext ctx) {
    return render(ctx, new Resources(ctx.getLanguage()).appRes("Notification.subject." + ctx.getPluginId()));
  }

  /**
   * @param ctx the template context
   * @return the body, or null (the error set on the context) when it can't be rendered
   */
  public static String processGroovy(TemplateContext ctx) {
    try {
      return render(ctx, CommonsUtils.getService(NotificationService.class).getTemplate(ctx.getChannelKey(), ctx.getPluginId()));
    } catch (Exception e) {
      ctx.setException(e);
      return null;
    }
  }

  private static String render(TemplateContext ctx, String text) {
    try {
      Map<String, Object> binding = new HashMap<>(ctx);
      binding.put("_ctx", new Resources(ctx.getLanguage()));
      binding.put("_templateContext", ctx);
      return TEMPLATES.computeIfAbsent(text, t -> new GroovyTemplate(ctx.getPluginId(), ctx.getPluginId(), t)).render(binding);
    } catch (Exception e) {
      ctx.setException(e);
      return null;
    }
  }

  /**
   * The resource strings a template reads, as "_ctx".
   */
  public static class Resources {

    private final Locale locale;

    Resources(String language) {
      this.locale = language == null ? Locale.ENGLISH : Locale.forLanguageTag(language);
    }

    /**
     * @param key a resource key
     * @param args the values of its placeholders {0}, {1}..., if any
     * @return the resource string, the key itself when there is none
     */
    public String appRes(String key, Object... args) {
      ResourceBundleService resourceBundleService = CommonsUtils.getService(ResourceBundleService.class);
      String text = resourceBundleService == null ? null : resourceBundleService.getSharedString(key, locale);
      if (text == null) {
        return key;
      }
      return args.length == 0 ? text : MessageFormat.format(text, args);
    }
  }
}
