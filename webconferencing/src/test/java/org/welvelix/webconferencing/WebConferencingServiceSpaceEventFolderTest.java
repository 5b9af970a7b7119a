/*
 * Checks which JCR node getRootFolderNode returns as the recording folder for a "space_event"
 * owner. A user host should get the Private folder under its user node, a space host should get
 * the Documents node of its space group, and a space identity with no matching Space should raise
 * RepositoryException. setUp makes a partial mock that runs the real service code and injects
 * mocked collaborators into it by field name. The repository chain always yields one shared
 * session, so each test only stubs the identity, the space and the nodes on that path. Group paths
 * are the groups alias plus the group id, e.g. "/Groups" + "/spaces/john" gives
 * "/Groups/spaces/john".
 */
package org.welvelix.webconferencing;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.springframework.test.util.ReflectionTestUtils.setField;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.core.ManageableRepository;
import org.welvelix.services.jcr.ext.app.SessionProviderService;
import org.welvelix.services.jcr.ext.common.SessionProvider;
import org.welvelix.services.jcr.ext.hierarchy.NodeHierarchyCreator;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WebConferencingServiceSpaceEventFolderTest {

  private static final String   HOST_ID = "5";

  private WebConferencingService webConferencing;

  private IdentityManager       identityManager;

  private SpaceService          spaceService;

  private NodeHierarchyCreator  nodeCreator;

  private SessionProvider       sessionProvider;

  private Session               session;

  @BeforeEach
  void setUp() throws Exception {
    // CALLS_REAL_METHODS runs the real methods but skips the constructor, so every collaborator
    // field stays null until setField fills it. The names given to setField must match the
    // service's field names or injection fails.
    webConferencing = mock(WebConferencingService.class, CALLS_REAL_METHODS);

    identityManager = mock(IdentityManager.class);
    spaceService = mock(SpaceService.class);
    nodeCreator = mock(NodeHierarchyCreator.class);

    RepositoryService repositoryService = mock(RepositoryService.class);
    SessionProviderService sessionProviders = mock(SessionProviderService.class);

    sessionProvider = mock(SessionProvider.class);
    session = mock(Session.class);
    // Deep stubs let the next lines stub the whole getConfiguration().getDefaultWorkspaceName()
    // chain in one call instead of mocking the configuration object separately.
    ManageableRepository repository = mock(ManageableRepository.class, RETURNS_DEEP_STUBS);
    when(repositoryService.getCurrentRepository()).thenReturn(repository);
    when(repository.getConfiguration().getDefaultWorkspaceName()).thenReturn("collaboration");
    when(sessionProviders.getSystemSessionProvider(any())).thenReturn(sessionProvider);
    // Any workspace name and repository yield the same session mock, so the tests stub their node
    // paths directly on that session.
    when(sessionProvider.getSession(anyString(), (ManageableRepository) any())).thenReturn(session);

    // These aliases give the groups root and the name of the user's private child folder that the
    // service is expected to resolve.
    when(nodeCreator.getJcrPath("groupsPath")).thenReturn("/Groups");
    when(nodeCreator.getJcrPath("userPrivate")).thenReturn("Private");

    setField(webConferencing, "socialIdentityManager", identityManager);
    setField(webConferencing, "spaceService", spaceService);
    setField(webConferencing, "nodeCreator", nodeCreator);
    setField(webConferencing, "repositoryService", repositoryService);
    setField(webConferencing, "sessionProviders", sessionProviders);
  }

  @Test
  void testPersonalEventRecordingFolderIsTheHostUserPrivateFolder() throws Exception {
    Identity userIdentity = new Identity("organization", "john");
    userIdentity.setId(HOST_ID);
    when(identityManager.getIdentity(HOST_ID)).thenReturn(userIdentity);

    // A space sharing the user's pretty name is fully stubbed down to its Documents node, so
    // assertSame fails if the service treats the user host as a space.
    Space homonymSpace = new Space();
    homonymSpace.setPrettyName("john");
    homonymSpace.setGroupId("/spaces/john");
    when(spaceService.getSpaceByPrettyName("john")).thenReturn(homonymSpace);

    Node homonymSpaceRoot = mock(Node.class);
    when(session.getItem("/Groups/spaces/john")).thenReturn(homonymSpaceRoot);
    Node homonymDocuments = mock(Node.class);
    when(homonymSpaceRoot.getNode("Documents")).thenReturn(homonymDocuments);

    Node userNode = mock(Node.class);
    Node privateFolder = mock(Node.class);
    when(nodeCreator.getUserNode(sessionProvider, "john")).thenReturn(userNode);
    when(userNode.getNode("Private")).thenReturn(privateFolder);

    // assertSame checks object identity, so the result must be the exact mocked folder and not
    // just an equal node.
    Node node = webConferencing.getRootFolderNode(HOST_ID, "space_event");
    assertSame(privateFolder, node);
  }

  @Test
  void testSpaceEventRecordingFolderIsTheHostSpaceDocuments() throws Exception {
    Identity spaceIdentity = new Identity("space", "sales_team");
    spaceIdentity.setId(HOST_ID);
    when(identityManager.getIdentity(HOST_ID)).thenReturn(spaceIdentity);

    Space space = new Space();
    space.setPrettyName("sales_team");
    space.setGroupId("/spaces/sales_team");
    when(spaceService.getSpaceByPrettyName("sales_team")).thenReturn(space);

    Node spaceRoot = mock(Node.class);
    Node documents = mock(Node.class);
    when(session.getItem("/Groups/spaces/sales_team")).thenReturn(spaceRoot);
    when(spaceRoot.getNode("Documents")).thenReturn(documents);

    Node node = webConferencing.getRootFolderNode(HOST_ID, "space_event");
    assertSame(documents, node);
  }

  @Test
  void testSpaceEventOfAGoneSpaceHasNoRecordingFolder() throws Exception {
    Identity spaceIdentity = new Identity("space", "sales_team");
    spaceIdentity.setId(HOST_ID);
    when(identityManager.getIdentity(HOST_ID)).thenReturn(spaceIdentity);

    // The user-folder path is stubbed as well, so the test fails if a space identity falls back to
    // the user branch. getSpaceByPrettyName is not stubbed here, so the Mockito mock returns null
    // for the space.
    Node userNode = mock(Node.class);
    when(nodeCreator.getUserNode(sessionProvider, "sales_team")).thenReturn(userNode);
    when(userNode.getNode("Private")).thenReturn(mock(Node.class));

    assertThrows(RepositoryException.class,
                 () -> webConferencing.getRootFolderNode(HOST_ID,
                                                         "space_event"));
  }
}
