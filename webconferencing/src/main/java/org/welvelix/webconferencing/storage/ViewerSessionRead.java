/*
 * Callback that readAs runs with the viewer's session provider and an open session, returning the
 * value read.
 */
package org.welvelix.webconferencing.storage;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.welvelix.services.jcr.ext.common.SessionProvider;

/**
 * A read run on a repository session of a viewer.
 */
@FunctionalInterface
interface ViewerSessionRead<T> {

  T read(SessionProvider sessionProvider, Session session) throws RepositoryException;

}
