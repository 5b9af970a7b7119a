/*
 * Drives the conference service against real data-access objects whose only backing is a mocked
 * entity manager, so each test can make one persistence call throw and check which exception the
 * service surfaces. setUp wires the persistence mocks through the current container and gives the
 * transaction mock an active flag. It then wraps a real service in a spy so that user, space, call
 * and provider lookups can be stubbed per test. Direct reads and writes are expected to raise a
 * StorageException whose cause is the very exception injected. Call lifecycle operations are
 * expected to raise an InvalidCallException that wraps that StorageException.
 */
package org.welvelix.webconferencing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityTransaction;
import jakarta.persistence.PersistenceException;
import jakarta.persistence.RollbackException;
import jakarta.persistence.TypedQuery;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.container.ExoContainer;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.PropertiesParam;
import org.welvelix.services.cms.link.LinkManager;
import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.ext.app.SessionProviderService;
import org.welvelix.services.jcr.ext.hierarchy.NodeHierarchyCreator;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.security.Authenticator;
import org.welvelix.services.security.IdentityRegistry;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.upload.UploadService;
import org.welvelix.wcm.ext.component.document.service.ShareDocumentService;
import org.welvelix.web.security.codec.CodecInitializer;
import org.welvelix.webconferencing.dao.CallDAO;
import org.welvelix.webconferencing.dao.InviteDAO;
import org.welvelix.webconferencing.dao.OriginDAO;
import org.welvelix.webconferencing.dao.ParticipantDAO;
import org.welvelix.webconferencing.dao.StorageException;
import org.welvelix.webconferencing.domain.CallEntity;
import org.welvelix.webconferencing.domain.InviteEntity;
import org.welvelix.webconferencing.domain.ParticipantEntity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * Checks that {@link WebConferencingService} reports a failure of its storage as such. {@link CallDAO} and {@link ParticipantDAO}
 * really run, and only the mocked {@link EntityManager} is made to throw, one operation at a time.
 */
@ExtendWith(MockitoExtension.class)
class WebConferencingServiceStorageErrorTest {

  /**
   * Call id used by most tests; the short returnOnQuery overload binds it as the callId query
   * parameter.
   */
  private static final String         CALL_ID   = "p2p_john_mary";

  private static final String         PROVIDER  = "jitsi";

  /**
   * Shared user fixtures. Where a user is added to a call, room or space, the tests build a new
   * UserInfo from these fields instead of passing the constant itself.
   */
  private static final UserInfo       JOHN      = new UserInfo("john", "John", "Smith");

  private static final UserInfo       MARY      = new UserInfo("mary", "Mary", "Williams");

  /**
   * Only the persistence chain is held as mock fields: the container yields the entity manager
   * service, which yields the entity manager, which yields the transaction.
   */
  @Mock
  private ExoContainer                container;

  @Mock
  private EntityManagerService        entityManagerService;

  @Mock
  private EntityManager               entityManager;

  @Mock
  private EntityTransaction           transaction;

  /**
   * A spy around a real instance: unstubbed methods run real code, while userInfo, getCall,
   * spaceInfo and getProvider can be replaced per test with doReturn.
   */
  private WebConferencingService      service;

  @BeforeEach
  void setUp() {
    // The mocked transaction keeps its active state, as a real one would.
    lenient().when(container.getComponentInstanceOfType(EntityManagerService.class)).thenReturn(entityManagerService);
    // lenient() is needed because not every test uses every stubbing, and MockitoExtension's
    // strict stubs would otherwise fail a test over an unused stub.
    lenient().when(entityManagerService.getEntityManager()).thenReturn(entityManager);
    lenient().when(entityManager.getTransaction()).thenReturn(transaction);

    // One flag shared by the answers below: begin sets it, commit and rollback clear it, and
    // isActive reads it, so begin, commit and rollback are reflected in what isActive reports.
    AtomicBoolean active = new AtomicBoolean();
    lenient().when(transaction.isActive()).thenAnswer(invocation -> active.get());
    lenient().doAnswer(invocation -> {
      active.set(true);
      return null;
    }).when(transaction).begin();
    // Without this answer commit would do nothing and the flag would stay true after a successful
    // write.
    lenient().doAnswer(invocation -> {
      active.set(false);
      return null;
    }).when(transaction).commit();
    lenient().doAnswer(invocation -> {
      active.set(false);
      return null;
    }).when(transaction).rollback();

    // The entity manager service mock is passed to no constructor, so it is reachable only through
    // this current container.
    ExoContainerContext.setCurrentContainer(container);

    InitParams initParams = mock(InitParams.class);
    // Every properties lookup gets an empty PropertiesParam rather than the mock default of null.
    when(initParams.getPropertiesParam(anyString())).thenReturn(new PropertiesParam());

    // The four DAOs are real objects created with new; the other collaborators are plain mocks.
    this.service = spy(new WebConferencingService(mock(OrganizationService.class),
                                                  mock(IdentityManager.class),
                                                  mock(ListenerService.class),
                                                  mock(SettingService.class),
                                                  new CallDAO(),
                                                  new ParticipantDAO(),
                                                  new OriginDAO(),
                                                  new InviteDAO(),
                                                  mock(UploadService.class),
                                                  mock(RepositoryService.class),
                                                  mock(SessionProviderService.class),
                                                  mock(NodeHierarchyCreator.class),
                                                  mock(IdentityRegistry.class),
                                                  mock(Authenticator.class),
                                                  mock(ShareDocumentService.class),
                                                  initParams,
                                                  mock(LinkManager.class),
                                                  mock(CodecInitializer.class)));
  }

  @AfterEach
  void tearDown() {
    // The current container is static state, so clearing it keeps this test's mock from reaching
    // later tests in the same JVM.
    ExoContainerContext.setCurrentContainer(null);
  }

  @Test
  void addParticipantReportsAFailedReadAsAStorageError() throws Exception {
    // Stubbing userInfo resolves Mary without the mocked organization service; the read of her
    // ParticipantEntity is the step that fails.
    doReturn(MARY).when(service).userInfo(MARY.getId());

    PersistenceException failure = failOnFind(ParticipantEntity.class);

    StorageException error = assertThrows(StorageException.class, () -> service.addParticipant(CALL_ID, MARY.getId()));
    // assertSame requires the exact injected instance as cause, not merely an exception of the
    // same type or message.
    assertSame(failure, error.getCause());
  }

  @Test
  void addGuestReportsAFailedReadAsAStorageError() throws Exception {
    // A null userInfo means no registered user matches this address.
    doReturn(null).when(service).userInfo("guest@company.example");
    // The call itself comes from the stub, so the call read never reaches the entity manager and
    // only the participant find can fail.
    doReturn(newCall()).when(service).getCall(CALL_ID);

    PersistenceException failure = failOnFind(ParticipantEntity.class);

    StorageException error = assertThrows(StorageException.class, () -> service.addGuest(CALL_ID, "guest@company.example"));
    assertSame(failure, error.getCause());
  }

  @Test
  void updateInvitesReportsAFailedSaveAsAStorageError() throws Exception {
    doReturn(newCall()).when(service).getCall(CALL_ID);
    // An invite already saved for the call.
    returnOnQuery("WebConfInvite.findCallInvites", InviteEntity.class, List.of(new InviteEntity(CALL_ID, MARY.getId(), UserInfo.TYPE_NAME, "invitation")));

    PersistenceException failure = new PersistenceException("Database unavailable");
    // Any invite persist throws, including one for Mary, whose invite the query already returns;
    // the expected cause shows the save is still attempted.
    doThrow(failure).when(entityManager).persist(any(InviteEntity.class));

    StorageException error =
                           assertThrows(StorageException.class,
                                        () -> service.updateInvites(CALL_ID, List.of(new InvitedIdentity(MARY.getId(), UserInfo.TYPE_NAME))));
    assertSame(failure, error.getCause());
  }

  @Test
  void updateParticipantsReportsAFailedReadAsAStorageError() throws Exception {
    doReturn(MARY).when(service).userInfo(MARY.getId());

    // Here the failing read is the CallEntity, not a participant.
    PersistenceException failure = failOnFind(CallEntity.class);

    StorageException error = assertThrows(StorageException.class, () -> service.updateParticipants(CALL_ID, List.of(MARY.getId())));
    assertSame(failure, error.getCause());
  }

  @Test
  void startCallReportsAFailedReadOfTheCallAsAnInvalidCall() {
    PersistenceException failure = failOnFind(CallEntity.class);

    // Lifecycle operations add one more wrapper, so the chain is InvalidCallException, then
    // StorageException, then the injected PersistenceException.
    InvalidCallException error = assertThrows(InvalidCallException.class, () -> service.startCall(CALL_ID, "client"));
    assertInstanceOf(StorageException.class, error.getCause());
    assertSame(failure, error.getCause().getCause());
  }

  @Test
  void stopCallReportsAFailedReadOfTheCallAsAnInvalidCall() {
    PersistenceException failure = failOnFind(CallEntity.class);

    InvalidCallException error = assertThrows(InvalidCallException.class, () -> service.stopCall(CALL_ID, false));
    assertInstanceOf(StorageException.class, error.getCause());
    assertSame(failure, error.getCause().getCause());
  }

  @Test
  void removeCallReportsAFailedReadOfTheCallAsAnInvalidCall() {
    PersistenceException failure = failOnFind(CallEntity.class);

    // stopCall with true is the removing variant, which is why this test is named after
    // removeCall.
    InvalidCallException error = assertThrows(InvalidCallException.class, () -> service.stopCall(CALL_ID, true));
    assertInstanceOf(StorageException.class, error.getCause());
    assertSame(failure, error.getCause().getCause());
  }

  @Test
  void joinCallReportsAFailedReadOfTheCallAsAnInvalidCall() {
    PersistenceException failure = failOnFind(CallEntity.class);

    InvalidCallException error = assertThrows(InvalidCallException.class, () -> service.joinCall(CALL_ID, MARY.getId(), "client"));
    assertInstanceOf(StorageException.class, error.getCause());
    assertSame(failure, error.getCause().getCause());
  }

  @Test
  void joinCallOfANewSpaceMemberReportsAFailedReadOfItsParticipantAsAnInvalidCall() throws Exception {
    // Mary is a member of the space but not yet a participant of its call.
    CallEntity savedCall = new CallEntity();
    // A started group call owned by the space weekly; the find stubbing below matches only the id
    // g_weekly.
    savedCall.setId("g_weekly");
    savedCall.setTitle("Weekly sync");
    savedCall.setProviderType(PROVIDER);
    savedCall.setOwnerId("weekly");
    savedCall.setOwnerType("space");
    savedCall.setIsGroup(true);
    savedCall.setState("started");
    // This CallEntity stubbing is separate from the later failOnFind, which covers
    // ParticipantEntity only, so the call read succeeds.
    when(entityManager.find(eq(CallEntity.class), eq("g_weekly"))).thenReturn(savedCall);

    // John is already a joined participant and comes back from the named query, not from a find,
    // so his record is unaffected by the failing find.
    ParticipantEntity joined = new ParticipantEntity();
    joined.setId(JOHN.getId());
    joined.setCallId("g_weekly");
    joined.setType(UserInfo.TYPE_NAME);
    joined.setState("joined");
    returnOnQuery("WebConfCall.findCallParts", ParticipantEntity.class, List.of(joined), "g_weekly");
    returnOnQuery("WebConfInvite.findCallInvites",
                  InviteEntity.class,
                  List.of(new InviteEntity("g_weekly", JOHN.getId(), UserInfo.TYPE_NAME, "invitation")),
                  "g_weekly");

    // Only John's userInfo is stubbed; Mary is known to the test only as a space member.
    doReturn(new UserInfo(JOHN.getId(), JOHN.getFirstName(), JOHN.getLastName())).when(service).userInfo(JOHN.getId());
    Space socialSpace = new Space();
    socialSpace.setPrettyName("weekly");
    socialSpace.setDisplayName("Weekly");
    // SpaceInfo is an inner class of the service, hence construction through service.new.
    WebConferencingService.SpaceInfo space = service.new SpaceInfo(socialSpace);
    space.addMember(new UserInfo(JOHN.getId(), JOHN.getFirstName(), JOHN.getLastName()));
    space.addMember(new UserInfo(MARY.getId(), MARY.getFirstName(), MARY.getLastName()));
    // Stubbed for this exact pretty name and call id, so the space lists both John and Mary as
    // members.
    doReturn(space).when(service).spaceInfo("weekly", "g_weekly");

    // The failure surfaces on Mary's new participant, not on someone already part of the call.
    PersistenceException failure = failOnFind(ParticipantEntity.class);

    // The failing find of Mary's participant is expected to surface from joinCall in the same
    // double wrapping as a failed call read.
    InvalidCallException error = assertThrows(InvalidCallException.class, () -> service.joinCall("g_weekly", MARY.getId(), "client"));
    assertInstanceOf(StorageException.class, error.getCause());
    assertSame(failure, error.getCause().getCause());
  }

  @Test
  void leaveCallReportsAFailedReadOfTheCallAsAnInvalidCall() {
    PersistenceException failure = failOnFind(CallEntity.class);

    InvalidCallException error = assertThrows(InvalidCallException.class, () -> service.leaveCall(CALL_ID, MARY.getId(), "client"));
    assertInstanceOf(StorageException.class, error.getCause());
    assertSame(failure, error.getCause().getCause());
  }

  @Test
  void updateCallReportsAFailedReadOfTheCallAsAnInvalidCall() {
    PersistenceException failure = failOnFind(CallEntity.class);

    InvalidCallException error =
                               assertThrows(InvalidCallException.class,
                                            () -> service.updateCall(CALL_ID, null, null, "John and Mary weekly", null, null, null, null, null));
    assertInstanceOf(StorageException.class, error.getCause());
    assertSame(failure, error.getCause().getCause());
  }

  @Test
  void createCallReportsAFailedReadAsAStorageError() throws Exception {
    // RoomInfo is likewise an inner class; the room holds Mary as its only member.
    WebConferencingService.RoomInfo room = service.new RoomInfo("room", "Weekly sync");
    room.addMember(new UserInfo(MARY.getId(), MARY.getFirstName(), MARY.getLastName()));

    CallInfo call = new CallInfo("g_room", "Weekly sync", room, PROVIDER);
    call.setState("started");

    // With the CallInfo overload the failing step is the read of Mary's ParticipantEntity.
    PersistenceException failure = failOnFind(ParticipantEntity.class);

    StorageException error = assertThrows(StorageException.class, () -> service.createCall(call));
    assertSame(failure, error.getCause());
  }

  @Test
  void createCallToleratesAFailedCheckOfAnExistingCall() throws Exception {
    // A failed check of an existing call does not fail the creation.
    doReturn(JOHN).when(service).userInfo(JOHN.getId());
    doReturn(MARY).when(service).userInfo(MARY.getId());
    // A mock provider lets creation proceed past the provider lookup.
    doReturn(mock(CallProvider.class)).when(service).getProvider(PROVIDER);

    // The returned exception is unused: every CallEntity find throws, yet the test expects
    // creation to continue.
    failOnFind(CallEntity.class);

    CallInfo call = service.createCall(CALL_ID, JOHN.getId(), "user", "John and Mary", PROVIDER, List.of(JOHN.getId(), MARY.getId()), null, false, null, null);
    assertEquals(CALL_ID, call.getId());

    // verify with no mode means exactly one CallEntity persist is expected.
    verify(entityManager).persist(any(CallEntity.class));
  }

  @Test
  void addParticipantReportsAFailedCommitAsAStorageError() throws Exception {
    doReturn(MARY).when(service).userInfo(MARY.getId());

    // The read is not the broken part here: the failure surfaces when the transaction commits.
    RollbackException failure = new RollbackException("Commit failed");
    // Replaces the commit answer from setUp, so the flag stays true after the failed commit and
    // isActive then reports an open transaction.
    doThrow(failure).when(transaction).commit();

    StorageException error = assertThrows(StorageException.class, () -> service.addParticipant(CALL_ID, MARY.getId()));
    assertSame(failure, error.getCause());
  }

  /**
   * A call owned by John with John and Mary as participants, returned by the stubbed getCall.
   */
  private CallInfo newCall() {
    CallInfo call = new CallInfo(CALL_ID, "John and Mary", JOHN, PROVIDER);
    call.addParticipant(new UserInfo(JOHN.getId(), JOHN.getFirstName(), JOHN.getLastName()));
    call.addParticipant(new UserInfo(MARY.getId(), MARY.getFirstName(), MARY.getLastName()));
    return call;
  }

  /** Makes the entity manager throw on a find of the given entity type and returns that exception. */
  private <T> PersistenceException failOnFind(Class<T> entityType) {
    PersistenceException failure = new PersistenceException("Database unavailable");
    // eq on the type with any() for the id makes every find of that type throw the same instance
    // whatever the id; finds of other types keep the mock default of null.
    when(entityManager.find(eq(entityType), any())).thenThrow(failure);
    return failure;
  }

  private <T> void returnOnQuery(String name, Class<T> type, List<T> result) {
    // Binds CALL_ID as the query's callId parameter.
    returnOnQuery(name, type, result, CALL_ID);
  }

  @SuppressWarnings("unchecked")
  private <T> void returnOnQuery(String name, Class<T> type, List<T> result, String callId) {
    // setParameter returns the same query mock so chained calls reach getResultList; only a callId
    // equal to the given id matches, and createNamedQuery must match both name and type.
    TypedQuery<T> query = mock(TypedQuery.class);
    when(entityManager.createNamedQuery(name, type)).thenReturn(query);
    when(query.setParameter("callId", callId)).thenReturn(query);
    when(query.getResultList()).thenReturn(result);
  }

}
