/*
 * Stand-in for the platform's HTML encoder: escapes the HTML special characters of a text with
 * Spring's HtmlUtils, leaving letters, digits and spaces as they are.
 */
package org.welvelix.commons.utils;

import org.springframework.web.util.HtmlUtils;

/**
 * Encodes text for HTML.
 */
public class HTMLEntityEncoder {

  private static final HTMLEntityEncoder INSTANCE = new HTMLEntityEncoder();

  public static HTMLEntityEncoder getInstance() {
    return INSTANCE;
  }

  /**
   * @param text a text, or null
   * @return the text with &amp;, &lt;, &gt; and quotes escaped; "" for null
   */
  public String encode(String text) {
    return text == null ? "" : HtmlUtils.htmlEscape(text, "UTF-8");
  }
}
