/*
 * Stand-in for the platform's session type: the stand-in repository hands out every session as
 * one (see JcrProxy).
 */
package org.welvelix.services.jcr.core;

import javax.jcr.Session;

/**
 * A JCR session of the platform, finding nodes by identifier ({@link #getNodeByIdentifier(String)}).
 */
public interface ExtendedSession extends Session {
}
