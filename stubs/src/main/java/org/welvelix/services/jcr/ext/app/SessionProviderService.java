/*
 * Stand-in for the platform's session provider service: gives the session provider of the current
 * user, or one working as the system.
 */
package org.welvelix.services.jcr.ext.app;

import org.welvelix.services.jcr.ext.common.SessionProvider;
import org.welvelix.services.security.ConversationState;

/**
 * Gives session providers.
 */
public class SessionProviderService {

  private final SessionProvider systemProvider = SessionProvider.createSystemProvider();

  /**
   * @param key unused, the system provider is shared
   * @return the provider of system sessions
   */
  public SessionProvider getSystemSessionProvider(Object key) {
    return systemProvider;
  }

  /**
   * @param key unused, the provider is per call
   * @return a provider of sessions of the current user, or null when no user is current
   */
  public SessionProvider getSessionProvider(Object key) {
    ConversationState state = ConversationState.getCurrent();
    return state == null ? null : new SessionProvider(state);
  }
}
