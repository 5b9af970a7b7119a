/*
 * Stand-in for the platform's channel key: the id of a notification channel (MAIL_CHANNEL, WEB_CHANNEL).
 */
package org.welvelix.commons.api.notification.model;

import java.util.Objects;

/**
 * The key of a notification channel (MAIL_CHANNEL, WEB_CHANNEL), equal by id.
 */
public final class ChannelKey {

  private final String id;

  private ChannelKey(String id) {
    this.id = id;
  }

  /**
   * @param id the id
   * @return the key of that id
   */
  public static ChannelKey key(String id) {
    return new ChannelKey(id);
  }

  public String getId() {
    return id;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof ChannelKey key && Objects.equals(id, key.id);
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
