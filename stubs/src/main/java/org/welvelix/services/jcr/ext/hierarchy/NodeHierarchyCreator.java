/*
 * Stand-in for the platform's node hierarchy creator: the folder layout of the repository, groups
 * under /Groups (a space's documents in /Groups/spaces/<pretty name>/Documents) and users under
 * /Users, each user's home holding a Private folder. A user's folders are made when first asked
 * for; the folders of the spaces the space service holds (ids "1", "2", ...) are made at start, as
 * the platform makes them when a space is created.
 */
package org.welvelix.services.jcr.ext.hierarchy;

import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.core.ManageableRepository;
import org.welvelix.services.jcr.ext.common.SessionProvider;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;

/**
 * Knows the paths of the platform's folders and makes them.
 */
public class NodeHierarchyCreator {

  private static final String USERS_PATH = "/Users";

  private static final String FOLDER = "nt:unstructured";

  private static final Map<String, String> PATHS = Map.of("groupsPath", "/Groups", "userPrivate", "Private");

  private final RepositoryService repositoryService;

  private final SpaceService spaceService;

  /**
   * @param repositoryService the repository holding the folders
   * @param spaceService the spaces whose folders are made at start
   */
  public NodeHierarchyCreator(RepositoryService repositoryService, SpaceService spaceService) {
    this.repositoryService = repositoryService;
    this.spaceService = spaceService;
  }

  /**
   * Makes the Documents folder of each space, under its group's folder, when missing.
   *
   * @throws RepositoryException when the repository can't be written
   */
  public void start() throws RepositoryException {
    Space space;
    for (int id = 1; (space = spaceService.getSpaceById(String.valueOf(id))) != null; id++) {
      makeFolders(getJcrPath("groupsPath") + space.getGroupId() + "/Documents");
    }
  }

  /**
   * @param alias a path alias: groupsPath (absolute), userPrivate (relative to a user's home)
   * @return the path, or null for an unknown alias
   */
  public String getJcrPath(String alias) {
    return PATHS.get(alias);
  }

  /**
   * @param sessionProvider the provider of the session the node is read in
   * @param userId a user name
   * @return the home folder of the user, made with its private folder when missing
   * @throws Exception when the repository can't be read or written
   */
  public Node getUserNode(SessionProvider sessionProvider, String userId) throws Exception {
    String home = USERS_PATH + "/" + userId;
    makeFolders(home + "/" + getJcrPath("userPrivate"));
    return (Node) session(sessionProvider).getItem(home);
  }

  /**
   * Makes the folders of a path that are missing, in a system session.
   */
  private void makeFolders(String path) throws RepositoryException {
    SessionProvider systemProvider = SessionProvider.createSystemProvider();
    try {
      Node node = session(systemProvider).getRootNode();
      for (String name : path.substring(1).split("/")) {
        node = node.hasNode(name) ? node.getNode(name) : node.addNode(name, FOLDER);
      }
      node.getSession().save();
    } finally {
      systemProvider.close();
    }
  }

  private Session session(SessionProvider sessionProvider) throws RepositoryException {
    ManageableRepository repository = repositoryService.getCurrentRepository();
    return sessionProvider.getSession(repository.getConfiguration().getDefaultWorkspaceName(), repository);
  }
}
