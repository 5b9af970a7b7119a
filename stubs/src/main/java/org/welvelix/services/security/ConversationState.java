/*
 * Stand-in for the platform's conversation state: the identity the current thread works as.
 */
package org.welvelix.services.security;

import java.util.HashMap;
import java.util.Map;

/**
 * The state of the current user's conversation, held per thread.
 */
public class ConversationState {

  private static final ThreadLocal<ConversationState> CURRENT = new ThreadLocal<>();

  private final Identity identity;

  private final Map<String, Object> attributes = new HashMap<>();

  public ConversationState(Identity identity) {
    this.identity = identity;
  }

  /**
   * @return the state of the current thread, or null
   */
  public static ConversationState getCurrent() {
    return CURRENT.get();
  }

  /**
   * @param state the state of the current thread, or null to clear it
   */
  public static void setCurrent(ConversationState state) {
    CURRENT.set(state);
  }

  public Identity getIdentity() {
    return identity;
  }

  /**
   * @param name an attribute name
   * @param value its value, null allowed
   */
  public void setAttribute(String name, Object value) {
    attributes.put(name, value);
  }
}
