/*
 * Stand-in for the platform's session provider: opens, keeps and closes the JCR sessions of one user
 * (or of the system), one per workspace. The stand-in repository leaves access checks to the
 * add-on's code: a user's session signs in as that user with full rights, the system's as admin.
 */
package org.welvelix.services.jcr.ext.common;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.welvelix.services.jcr.core.ManageableRepository;
import org.welvelix.services.security.ConversationState;

/**
 * Provides the sessions of a user, one per workspace, until closed.
 */
public class SessionProvider {

  private static final String SYSTEM_USER = "admin";

  private final String userId;

  private final Map<String, Session> sessions = new HashMap<>();

  /**
   * @param state the conversation state of the user the sessions work for
   */
  public SessionProvider(ConversationState state) {
    this(state.getIdentity().getUserId());
  }

  private SessionProvider(String userId) {
    this.userId = userId;
  }

  /**
   * @return a provider of sessions working as the system
   */
  public static SessionProvider createSystemProvider() {
    return new SessionProvider(SYSTEM_USER);
  }

  /**
   * @param workspace the workspace name
   * @param repository the repository
   * @return the session of this provider on that workspace, opened at the first call
   * @throws RepositoryException when the session can't be opened
   */
  public synchronized Session getSession(String workspace, ManageableRepository repository) throws RepositoryException {
    Session session = sessions.get(workspace);
    if (session == null || !session.isLive()) {
      session = repository.login(new SimpleCredentials(userId, new char[0]), workspace);
      sessions.put(workspace, session);
    }
    return session;
  }

  /**
   * Logs out every session this provider opened.
   */
  public synchronized void close() {
    sessions.values().forEach(Session::logout);
    sessions.clear();
  }
}
