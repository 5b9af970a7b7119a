/*
 * Stand-in for the platform's security identity: the signed-in user a piece of work runs as.
 */
package org.welvelix.services.security;

import javax.security.auth.Subject;

/**
 * The identity of a user.
 */
public class Identity {

  private final String userId;

  public Identity(String userId) {
    this.userId = userId;
  }

  public String getUserId() {
    return userId;
  }

  /**
   * @return the JAAS subject; the stand-in signs in without JAAS, so null
   */
  public Subject getSubject() {
    return null;
  }
}
