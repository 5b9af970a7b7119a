/*
 * Stand-in for the platform's session provider service: gives the session provider of the current
 * user, kept for the thread while its conversation state stays current (the one before is closed
 * then, as the platform closes it at the end of a request), or the one working as the system.
 */
package org.welvelix.services.jcr.ext.app;

import java.util.Map;

import org.welvelix.services.jcr.ext.common.SessionProvider;
import org.welvelix.services.security.ConversationState;

/**
 * Gives session providers.
 */
public class SessionProviderService {

  private final SessionProvider                                          systemProvider = SessionProvider.createSystemProvider();

  private final ThreadLocal<Map.Entry<ConversationState, SessionProvider>> userProvider   = new ThreadLocal<>();

  /**
   * @param key unused, the system provider is shared
   * @return the provider of system sessions
   */
  public SessionProvider getSystemSessionProvider(Object key) {
    return systemProvider;
  }

  /**
   * @param key unused, the provider is the current conversation state's
   * @return the provider of sessions of the current user, or null when no user is current
   */
  public SessionProvider getSessionProvider(Object key) {
    ConversationState state = ConversationState.getCurrent();
    Map.Entry<ConversationState, SessionProvider> provider = userProvider.get();
    if (provider != null && provider.getKey() != state) {
      provider.getValue().close();
      provider = null;
    }
    if (provider == null && state != null) {
      provider = Map.entry(state, new SessionProvider(state));
    }
    userProvider.set(provider);
    return provider == null ? null : provider.getValue();
  }
}
