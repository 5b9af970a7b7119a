/*
 * Stand-in for the platform's Groovy template: a gtmpl text (scriptlets <% %>, expressions <%= %>
 * and ${}) compiled and rendered by Groovy's SimpleTemplateEngine.
 */
package org.welvelix.groovyscript;

import java.util.Map;

import groovy.text.SimpleTemplateEngine;
import groovy.text.Template;

/**
 * A compiled template.
 */
public class GroovyTemplate {

  private final Template template;

  /**
   * @param id the template id
   * @param name the template name
   * @param text the template text
   */
  public GroovyTemplate(String id, String name, String text) {
    try {
      this.template = new SimpleTemplateEngine().createTemplate(text);
    } catch (Exception e) {
      throw new IllegalArgumentException("Template " + id + " (" + name + ") does not compile", e);
    }
  }

  /**
   * @param binding the template variables, by name
   * @return the rendered text
   */
  public String render(Map<String, Object> binding) {
    return template.make(binding).toString();
  }
}
