/*
 * Stand-in for the platform's link manager: resolves an exo:symlink node to the node its exo:uuid
 * property names, in the link's workspace.
 */
package org.welvelix.services.cms.link;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

/**
 * Resolves links between documents.
 */
public class LinkManager {

  /**
   * @param link an exo:symlink node
   * @return the node it points to
   * @throws javax.jcr.ItemNotFoundException when the target is gone
   * @throws RepositoryException when the link can't be read
   */
  public Node getTarget(Node link) throws RepositoryException {
    return link.getSession().getNodeByIdentifier(link.getProperty("exo:uuid").getString());
  }
}
