/*
 * Stand-in for the platform's setting scope: what a setting applies to, e.g. one space.
 */
package org.welvelix.commons.api.settings.data;

/**
 * A scope: its name and, once given, the id of the object it applies to.
 *
 * @param name the scope name
 * @param id the id of the object, or null
 */
public record Scope(String name, String id) {

  /** The scope of a space. */
  public static final Scope SPACE = new Scope("SPACE", null);

  /**
   * @param id the id of the object
   * @return this scope applied to that object
   */
  public Scope id(String id) {
    return new Scope(name, id);
  }
}
