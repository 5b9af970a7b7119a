/*
 * Stand-in for the platform's plugin key: the id of a notification plugin.
 */
package org.welvelix.commons.api.notification.model;

import java.util.Objects;

/**
 * The key of a notification plugin, equal by id.
 */
public final class PluginKey {

  private final String id;

  private PluginKey(String id) {
    this.id = id;
  }

  /**
   * @param id the id
   * @return the key of that id
   */
  public static PluginKey key(String id) {
    return new PluginKey(id);
  }

  public String getId() {
    return id;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof PluginKey key && Objects.equals(id, key.id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }

  @Override
  public String toString() {
    return id;
  }
}
