/*
 * Stand-in for the platform's social profile: the named properties of an identity.
 */
package org.welvelix.social.core.identity.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The profile of an identity.
 */
public class Profile {

  /** The property of the full name. */
  public static final String        FULL_NAME  = "fullName";

  private final Map<String, Object> properties = new HashMap<>();

  private String                    avatarUrl;

  /**
   * @param identity the identity this profile belongs to (its owner sets it with setProfile)
   */
  public Profile(Identity identity) {
    // The stand-in reads nothing of the identity from its profile.
  }

  /**
   * @param name a property name, e.g. {@link #FULL_NAME}
   * @param value its value
   */
  public void setProperty(String name, Object value) {
    properties.put(name, value);
  }

  /**
   * @return the {@link #FULL_NAME} property, or null
   */
  public String getFullName() {
    Object fullName = properties.get(FULL_NAME);
    return fullName == null ? null : fullName.toString();
  }

  public String getAvatarUrl() {
    return avatarUrl;
  }

  public void setAvatarUrl(String avatarUrl) {
    this.avatarUrl = avatarUrl;
  }
}
