/*
 * Stand-in for the platform's authenticator: makes the identity of a user known to the platform.
 */
package org.welvelix.services.security;

/**
 * Creates identities.
 */
public class Authenticator {

  /**
   * @param userId a user id
   * @return a new identity of that user
   * @throws Exception when the identity cannot be made
   */
  public Identity createIdentity(String userId) throws Exception {
    return new Identity(userId);
  }
}
