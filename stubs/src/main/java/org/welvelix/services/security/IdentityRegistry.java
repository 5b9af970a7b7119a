/*
 * Stand-in for the platform's identity registry: the identities of the users signed in.
 */
package org.welvelix.services.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of signed-in identities, by user id.
 */
public class IdentityRegistry {

  private final Map<String, Identity> identities = new ConcurrentHashMap<>();

  /**
   * @param identity the identity of a user who signed in
   */
  public void register(Identity identity) {
    identities.put(identity.getUserId(), identity);
  }

  /**
   * @param userId a user id
   * @return the identity of that user, or null when not signed in
   */
  public Identity getIdentity(String userId) {
    return identities.get(userId);
  }
}
