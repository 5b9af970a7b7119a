/*
 * Unit tests that drive the recording features of WebConferencingService against Mockito mocks:
 * uploading a recording, checking the upload limit and notifying listeners, reading configuration
 * values, finding the call behind a meeting link, listing a call's recordings under access rules,
 * and choosing a recording's recipients and attendees. Each test builds a spied service with
 * newService, replaces its recording storage and space service, and stubs service methods such as
 * getCall on the spy. Helpers such as viewer, space and spaceEventCall add the stubs a test needs.
 * Shared helper stubs are lenient, because the strict stubbing of MockitoExtension would fail a
 * test that leaves them unused.
 */
package org.welvelix.webconferencing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.fileupload2.core.FileUploadException;
import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.PropertiesParam;
import org.welvelix.services.cms.link.LinkManager;
import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.core.ManageableRepository;
import org.welvelix.services.jcr.ext.app.SessionProviderService;
import org.welvelix.services.jcr.ext.common.SessionProvider;
import org.welvelix.services.jcr.ext.hierarchy.NodeHierarchyCreator;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.security.Authenticator;
import org.welvelix.services.security.IdentityRegistry;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.upload.UploadResource;
import org.welvelix.upload.UploadService;
import org.welvelix.wcm.ext.component.document.service.ShareDocumentService;
import org.welvelix.web.security.codec.CodecInitializer;
import org.welvelix.webconferencing.dao.CallDAO;
import org.welvelix.webconferencing.dao.InviteDAO;
import org.welvelix.webconferencing.dao.OriginDAO;
import org.welvelix.webconferencing.dao.ParticipantDAO;
import org.welvelix.webconferencing.domain.OriginEntity;
import org.welvelix.webconferencing.domain.ParticipantEntity;
import org.welvelix.webconferencing.model.ConferenceCall;
import org.welvelix.webconferencing.model.RecordingCall;
import org.welvelix.webconferencing.model.RecordingInfo;
import org.welvelix.webconferencing.storage.CallRecordingStorage;
import org.welvelix.webconferencing.util.Mp4Fixtures;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InOrder;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Unit tests for the recording-related methods of {@link WebConferencingService}: the upload limit,
 * the storage of the files and the listing of the recordings of a call.
 */
@ExtendWith(MockitoExtension.class)
class WebConferencingServiceRecordingsTest {

  /**
   * The call id shared by the space event tests. It also matches the first argument of uploadInfo,
   * so uploads and listings refer to the same call.
   */
  private static final String CALL_ID  = "g_42-0b6e1f0c9d3a4e2f";

  /**
   * The space group id. space() registers it with the space service mock, and the owner built by
   * spaceEventCall returns it from getGroupId.
   */
  private static final String GROUP_ID = "/spaces/sales";

  /**
   * The user id of the viewer. viewer() registers it with the identity registry, and uploadInfo
   * names it as the uploader.
   */
  private static final String VIEWER   = "john";

  @Mock
  private UploadService        uploadService;

  @Mock
  private IdentityRegistry     identityRegistry;

  @Mock
  private SpaceService         spaceService;

  @Mock
  private CallRecordingStorage recordingStorage;

  @Mock
  private ListenerService      listenerService;

  @Mock
  private RepositoryService    repositoryService;

  @Mock
  private SessionProviderService  sessionProviders;

  @Mock
  private NodeHierarchyCreator nodeCreator;

  @Mock
  private IdentityManager      identityManager;

  /**
   * A spy, so tests can replace getCall, getProvider and buildDocumentPreviewUrl with doReturn
   * while the real recording code runs. doReturn avoids calling the real method while stubbing.
   */
  private WebConferencingService service;

  @BeforeEach
  void setUp() {
    // Null arguments leave the upload limit and grace hours unset, so the service falls back to
    // its defaults of 0 MB and 12 hours.
    service = spy(newService(null, null));
  }

  @Test
  void theRecordingUploadIsUnlimitedByDefault() throws Exception {
    // With no upload-limit-mb property, the limit passed to the upload service is 0, which this
    // test treats as unlimited.
    uploadAndCheckLimit(service, 0);
  }

  @Test
  void theRecordingUploadTakesTheConfiguredLimit() throws Exception {
    // The configured 500 is passed unchanged to addUploadLimit, so the value is taken as megabytes
    // with no conversion.
    uploadAndCheckLimit(spy(newService("500", null)), 500);
  }

  @Test
  void aFailedUploadRemovesItsLimit() throws Exception {
    HttpServletRequest request = mock(HttpServletRequest.class);
    // The upload service fails while it builds the resource, so the service's cleanup runs on its
    // exception path.
    doThrow(new FileUploadException("broken")).when(uploadService)
                    .createUploadResource(anyString(), eq(request));

    // The upload failure reaches the caller as an UploadFileException, not as a
    // FileUploadException.
    assertThrows(UploadFileException.class, () -> service.uploadFile(uploadInfo(), request));

    // The id is captured from addUploadLimit so that the removal can be checked against the same
    // id. This proves that the limit registered before the failure is removed afterwards.
    ArgumentCaptor<String> uploadId = ArgumentCaptor.forClass(String.class);
    verify(uploadService).addUploadLimit(uploadId.capture(), eq(0));
    verify(uploadService).removeUploadLimit(uploadId.getValue());
  }

  /**
   * A saved recording is stamped with the call it was made from, before its folder is saved.
   */
  @Test
  void aSavedRecordingIsStampedWithItsCall() throws Exception {
    // The request is only handed on to the upload service mock, so it needs no stubbing.
    HttpServletRequest request = mock(HttpServletRequest.class);
    // The stored file is a small MP4 with a movie header. The duration given to stamp, 3482, is
    // that header's 3482000 divided by its 1000.
    File stored = Mp4Fixtures.write(
                                    Mp4Fixtures.ftyp(),
                                    Mp4Fixtures.mdat(64),
                                    Mp4Fixtures.box("moov", Mp4Fixtures.mvhdV0(1000, 3482000)));

    UploadResource resource = mock(UploadResource.class);
    when(uploadService.getUploadResource(anyString())).thenReturn(resource);
    // In this test, status 1 sends the upload down the storing path. The failure tests use 2
    // instead.
    when(resource.getStatus()).thenReturn(1);
    when(resource.getFileName()).thenReturn("g_42-0b6e1f0c9d3a4e2f_2026-10-23-10-00-00.mp4");
    when(resource.getStoreLocation()).thenReturn(stored.getAbsolutePath());

    // The call is served by the spy, so no call DAO lookup runs. The same instance must reach
    // stamp.
    CallInfo call = spaceEventCall();
    doReturn(call).when(service).getCall(CALL_ID);

    // The uploader's identity must be known to the registry for the upload to be stored.
    viewer();
    // Identity "42" comes from the second argument of uploadInfo. Its remote id, "sales", is used
    // to find the space by pretty name. Membership of the uploader in that space is stubbed to
    // true.
    Identity spaceIdentity = new Identity("space", "sales");
    when(identityManager.getIdentity("42")).thenReturn(spaceIdentity);
    Space space = space();
    space.setPrettyName("sales");
    when(spaceService.getSpaceByPrettyName("sales")).thenReturn(space);
    when(spaceService.isMember(space, VIEWER)).thenReturn(true);

    // Deep stubs let getConfiguration().getDefaultWorkspaceName() be stubbed in one chain. The
    // workspace name then picks the JCR session.
    ManageableRepository repository = mock(ManageableRepository.class, Mockito.RETURNS_DEEP_STUBS);
    when(repositoryService.getCurrentRepository()).thenReturn(repository);
    when(repository.getConfiguration().getDefaultWorkspaceName()).thenReturn("collaboration");

    SessionProvider sessionProvider = mock(SessionProvider.class);
    Session session = mock(Session.class);
    // Both the system and the user session provider return the same provider, so the test does not
    // depend on which one the service picks.
    when(sessionProviders.getSystemSessionProvider(null)).thenReturn(sessionProvider);
    when(sessionProviders.getSessionProvider(any())).thenReturn(sessionProvider);
    when(sessionProvider.getSession("collaboration", repository)).thenReturn(session);

    // The space folder path is the groups root followed by the group id: "/Groups" plus
    // "/spaces/sales" gives "/Groups/spaces/sales".
    when(nodeCreator.getJcrPath("groupsPath")).thenReturn("/Groups");
    Node spaceRoot = mock(Node.class);
    Node documents = mock(Node.class);
    Node recordingsFolder = mock(Node.class);
    Node fileNode = mock(Node.class);

    // The service reaches the space's Documents node from the space root. It then reads Documents
    // again through the session by its path.
    when(session.getItem("/Groups/spaces/sales")).thenReturn(spaceRoot);
    when(spaceRoot.getNode("Documents")).thenReturn(documents);
    when(documents.getPath()).thenReturn("/Groups/spaces/sales/Documents");
    when(session.getItem("/Groups/spaces/sales/Documents")).thenReturn(documents);
    // An existing "recordings" folder of type nt:unstructured is reused, so no folder is created
    // in this test.
    when(documents.hasNode("recordings")).thenReturn(true);
    when(documents.getNode("recordings")).thenReturn(recordingsFolder);
    // The file is added as nt:file under the name the upload resource reported, with an
    // nt:resource content child. Any other name or type would return null from the mock.
    when(recordingsFolder.isNodeType("nt:unstructured")).thenReturn(true);
    when(recordingsFolder.addNode("g_42-0b6e1f0c9d3a4e2f_2026-10-23-10-00-00.mp4",
                                  "nt:file")).thenReturn(fileNode);
    when(fileNode.addNode("jcr:content",
                          "nt:resource")).thenReturn(mock(Node.class));

    // The upload info is built fresh, with call id, identity "42", type space_event and the viewer
    // as the only user.
    service.uploadFile(uploadInfo(), request);

    // The order check covers only the storage mock and the Documents node. It shows that the stamp
    // is written before the save that persists it.
    InOrder order = inOrder(recordingStorage, documents);
    // stamp gets the new file node, the call id, the call object itself, the upload info, a
    // creation time and the duration in seconds worked out from the file.
    order.verify(recordingStorage).stamp(eq(fileNode),
                                         eq(CALL_ID),
                                         eq(call),
                                         any(UploadFileInfo.class),
                                         any(Calendar.class),
                                         eq(3482L));
    order.verify(documents).save();
  }

  /**
   * A failed upload is still broadcast to the listeners, with a "ko" status.
   */
  @Test
  void aFailedUploadNotifiesItsFailure() throws Exception {
    // No JCR stubs are set up here, so the test also shows that a failed upload never reaches the
    // repository.
    HttpServletRequest request = mock(HttpServletRequest.class);
    UploadResource resource = mock(UploadResource.class);
    when(uploadService.getUploadResource(anyString())).thenReturn(resource);
    // Status 2 makes the service treat the upload as failed. The test then expects a "ko"
    // broadcast instead of a stored file.
    when(resource.getStatus()).thenReturn(2);
    // An estimated size of exactly one megabyte is reported. Only the status, type and identity
    // entries are checked below.
    when(resource.getEstimatedSize()).thenReturn(1_048_576d);

    // The owner is a plain user here. The "space_event" type in the broadcast therefore comes from
    // the upload info, not from the call's owner.
    CallInfo call = new CallInfo(CALL_ID, "ACME demo", new UserInfo(VIEWER, "John", "Smith"), "jitsi");
    doReturn(call).when(service).getCall(CALL_ID);

    // No exception is expected: a failed transfer is reported through the listener, not thrown.
    service.uploadFile(uploadInfo(), request);

    // The raw Map class is captured, so the generic captor needs an unchecked assignment.
    ArgumentCaptor<Map<String, String>> info = ArgumentCaptor.forClass(Map.class);
    // The event carries the call as source and a string map as data. The map's "type" and
    // "identity" come from the second and third arguments of uploadInfo.
    verify(listenerService).broadcast(eq("exo.webconferencing.callRecorded"), eq(call), info.capture());
    assertEquals("ko", info.getValue().get("status"));
    assertEquals("space_event", info.getValue().get("type"));
    assertEquals("42", info.getValue().get("identity"));
  }

  @Test
  void aMalformedSettingFallsBackToItsDefault() {
    // The values cover a negative number, a non-number and a number with surrounding spaces.
    PropertiesParam params = new PropertiesParam();
    params.setProperty("a", "-3");
    params.setProperty("b", "abc");
    params.setProperty("c", " 7 ");

    // Negative and non-numeric values give the default of 12, a padded " 7 " is trimmed to 7, and
    // a missing key or null params also give the default.
    assertEquals(12, WebConferencingService.readNonNegativeInt(params, "a", 12));
    assertEquals(12, WebConferencingService.readNonNegativeInt(params, "b", 12));
    assertEquals(7, WebConferencingService.readNonNegativeInt(params, "c", 12));
    assertEquals(12, WebConferencingService.readNonNegativeInt(params, "missing", 12));
    assertEquals(12, WebConferencingService.readNonNegativeInt(null, "a", 12));
  }

  /**
   * An unknown or missing time zone falls back to UTC.
   */
  @Test
  void theRecordersTimeZoneFallsBackToUtc() {
    // One zone id is valid but padded, the other is not a known region.
    PropertiesParam params = new PropertiesParam();
    params.setProperty("paris", " Europe/Paris ");
    params.setProperty("bad", "Mars/Olympus");

    // The padded value is trimmed before it is parsed. An unknown region, a missing key and null
    // params all give ZoneOffset.UTC, not an exception.
    assertEquals(ZoneId.of("Europe/Paris"), WebConferencingService.readZone(params, "paris"));
    assertEquals(ZoneOffset.UTC, WebConferencingService.readZone(params, "bad"));
    assertEquals(ZoneOffset.UTC, WebConferencingService.readZone(params, "missing"));
    assertEquals(ZoneOffset.UTC, WebConferencingService.readZone(null, "paris"));
  }

  /**
   * Only active providers are asked to read a meeting link.
   */
  @Test
  void aMeetingLinkIsReadByAnActiveProvider() {
    // Both providers would recognise the call id if asked. The inactive one is registered first,
    // so it would be reached first if activity were not checked.
    CallProvider inactive = provider("other", false, CALL_ID);
    CallProvider jitsi = provider("jitsi", true, CALL_ID);
    service.providers.put("other", inactive);
    service.providers.put("jitsi", jitsi);

    // The link has a query string after the call id. The active provider's findCallId gives the
    // id, and the result pairs the provider type with it.
    ConferenceCall conferenceCall = service.findCallByUrl("https://host/jitsi/meet/" + CALL_ID + "?inviteId=x");

    assertEquals(new ConferenceCall("jitsi", CALL_ID), conferenceCall);
    // Never asking the inactive provider shows that activity is checked before the link is read.
    verify(inactive, never()).findCallId(anyString());
  }

  /**
   * A link no active provider recognises belongs to another provider.
   */
  @Test
  void aLinkNoProviderRecognisesIsAnotherProvider() {
    // The only provider is active but recognises nothing, since findCallId returns null.
    service.providers.put("jitsi", provider("jitsi", true, null));

    // findCallByUrl gives null rather than throwing when no provider recognises the link.
    assertNull(service.findCallByUrl("https://teams.microsoft.com/l/meetup-join/x"));

    // getCallRecordingsByConference turns that null into an ObjectNotFoundException. Its message
    // is a code, which lets callers tell this apart from an unknown call.
    ObjectNotFoundException e = assertThrows(ObjectNotFoundException.class,
                                             () -> service.getCallRecordingsByConference("https://teams.microsoft.com/x",
                                                                                         VIEWER,
                                                                                         null,
                                                                                         null));
    assertEquals("webconferencing.recordings.otherProvider", e.getMessage());
  }

  /**
   * With from at 09:00 and to at 10:00, the storage must be queried up to 22:00. The default 12
   * grace hours are added to the end of the range only, and the start is passed unchanged.
   */
  @Test
  void aMemberListsTheSpaceRecordingsWithTheGraceAdded() throws Exception {
    org.welvelix.services.security.Identity viewer = viewer();
    Space space = space();
    when(spaceService.isMember(space, VIEWER)).thenReturn(true);
    doReturn(spaceEventCall()).when(service).getCall(CALL_ID);
    // The preview URL builder is stubbed, so the test only checks that each returned recording
    // gets one.
    doReturn("preview").when(service).buildDocumentPreviewUrl(anyString());

    // A mutable list is returned so that the service may fill in preview URLs on the same list.
    List<RecordingInfo> found = new ArrayList<>(List.of(new RecordingInfo("doc1", "t", new Date(), 1L, "video/mp4")));
    Date from = Date.from(Instant.parse("2026-10-23T09:00:00Z"));
    Date to = Date.from(Instant.parse("2026-10-23T10:00:00Z"));
    // The query is made as the registered viewer identity, with the call id and the space group
    // id. The strict stub means any other argument would return an empty default instead.
    when(recordingStorage.findRecordings(viewer,
                                         CALL_ID,
                                         GROUP_ID,
                                         from,
                                         Date.from(Instant.parse("2026-10-23T22:00:00Z")))).thenReturn(found);

    List<RecordingInfo> recordings = service.getCallRecordings(CALL_ID, VIEWER, from, to);

    // assertSame shows that the storage's list is returned as it is, not copied.
    assertSame(found, recordings);
    assertEquals("preview", recordings.get(0).getPreviewUrl());
  }

  @Test
  void noRangeStaysOpen() throws Exception {
    // Null bounds are passed on as null, with no grace added, so the storage gets an open range.
    org.welvelix.services.security.Identity viewer = viewer();
    when(spaceService.isMember(space(), VIEWER)).thenReturn(true);
    doReturn(spaceEventCall()).when(service).getCall(CALL_ID);
    when(recordingStorage.findRecordings(viewer,
                                         CALL_ID,
                                         GROUP_ID,
                                         null,
                                         null)).thenReturn(new ArrayList<>());

    assertEquals(List.of(), service.getCallRecordings(CALL_ID, VIEWER, null, null));
  }

  /**
   * A participant of a space call who is not a member of the space is refused.
   */
  @Test
  void aNonMemberOfTheSpaceIsRefused() throws Exception {
    // Being added as a participant of the call does not help: for a space call only space
    // membership or super manager rights count.
    viewer();
    Space space = space();
    when(spaceService.isMember(space, VIEWER)).thenReturn(false);
    when(spaceService.isSuperManager(VIEWER)).thenReturn(false);

    CallInfo call = spaceEventCall();
    call.addParticipant(new UserInfo(VIEWER, "John", "Smith"));
    doReturn(call).when(service).getCall(CALL_ID);

    IllegalAccessException e = assertThrows(IllegalAccessException.class,
                                            () -> service.getCallRecordings(CALL_ID, VIEWER, null, null));
    assertEquals("webconferencing.recordings.notSpaceMember", e.getMessage());

    // The access check fails before any storage query is made.
    verify(recordingStorage, never()).findRecordings(any(), anyString(), any(), any(), any());
  }

  /**
   * A super manager of spaces is let through even when not a member of the space.
   */
  @Test
  void aSpaceAdministratorIsLetThrough() throws Exception {
    // Membership is false but super manager rights are true, and the storage is still queried with
    // the space's group id.
    org.welvelix.services.security.Identity viewer = viewer();
    Space space = space();
    when(spaceService.isMember(space, VIEWER)).thenReturn(false);
    when(spaceService.isSuperManager(VIEWER)).thenReturn(true);

    doReturn(spaceEventCall()).when(service).getCall(CALL_ID);
    when(recordingStorage.findRecordings(viewer,
                                         CALL_ID,
                                         GROUP_ID,
                                         null,
                                         null)).thenReturn(new ArrayList<>());

    assertEquals(List.of(), service.getCallRecordings(CALL_ID, VIEWER, null, null));
  }

  /**
   * Only the given users who are members of the space receive a space recording.
   */
  @Test
  void aSpaceRecordingGoesToTheParticipantsWhoAreMembers() {
    // A bare Space is enough here, because membership is only asked of the space service mock.
    Space space = new Space();
    when(spaceService.isMember(space, "alice")).thenReturn(true);
    when(spaceService.isMember(space, "carol")).thenReturn(true);
    when(spaceService.isMember(space, "bob")).thenReturn(false);

    // A super manager who is not a member is left out, so super manager rights grant access to the
    // listing but not a share of the recording.
    when(spaceService.isMember(space, "root")).thenReturn(false);
    // Lenient, because the method may never ask about super manager rights for recipients.
    lenient().when(spaceService.isSuperManager("root")).thenReturn(true);

    // An email-like guest id is only excluded because membership is false. The method has no
    // separate guest rule here.
    when(spaceService.isMember(space, "guest@acme.com")).thenReturn(false);

    // The blank entry is skipped and the input order is kept. From six candidates only the two
    // members remain.
    assertEquals(List.of("alice", "carol"),
                 service.getRecordingRecipients(space, Arrays.asList("alice", "bob", " ", "root", "guest@acme.com", "carol")));
    // An empty candidate list or a null space gives an empty list, never null.
    assertEquals(List.of(), service.getRecordingRecipients(space, List.of()));
    assertEquals(List.of(), service.getRecordingRecipients(null, List.of("alice")));
  }

  /**
   * A space call is checked against the membership of its space.
   */
  @Test
  void aSpaceCallIsCheckedAgainstItsSpace() throws Exception {
    // isSuperManager is not stubbed, so the mock returns false and the non-member is refused.
    viewer();
    Space space = space();
    when(spaceService.isMember(space, VIEWER)).thenReturn(false);

    // A plain SpaceInfo owner, not a space event, shows that every space-owned call is checked
    // against its group's membership.
    WebConferencingService.SpaceInfo owner = mock(WebConferencingService.SpaceInfo.class);
    when(owner.getGroupId()).thenReturn(GROUP_ID);
    doReturn(new CallInfo(CALL_ID, "Sales", owner, "jitsi")).when(service).getCall(CALL_ID);

    // The refusal uses the same exception type as for space events.
    assertThrows(IllegalAccessException.class,
                 () -> service.getCallRecordings(CALL_ID, VIEWER, null, null));
  }

  /**
   * A call owned by a user is queried with a null group id, so the storage looks up recordings by
   * call id alone.
   */
  @Test
  void aUserCallIsListedForItsParticipantsOnly() throws Exception {
    org.welvelix.services.security.Identity viewer = viewer();
    UserInfo owner = new UserInfo("mary", "Mary", "Doe");
    CallInfo call = new CallInfo("p_john-mary", "John and Mary", owner, "jitsi");
    call.addParticipant(new UserInfo(VIEWER, "John", "Smith"));
    doReturn(call).when(service).getCall("p_john-mary");
    // isNull matchers are needed because strict eq matching of null bounds and group id would be
    // less explicit.
    when(recordingStorage.findRecordings(eq(viewer),
                                         eq("p_john-mary"),
                                         isNull(),
                                         isNull(),
                                         isNull())).thenReturn(new ArrayList<>());

    // The viewer is listed as a participant and is let through.
    assertEquals(List.of(), service.getCallRecordings("p_john-mary", VIEWER, null, null));

    // Not one of its participants: refused.
    CallInfo strangers = new CallInfo("p_ann-mary", "Ann and Mary", owner, "jitsi");
    strangers.addParticipant(new UserInfo("ann", "Ann", "Lee"));
    doReturn(strangers).when(service).getCall("p_ann-mary");

    // Here the viewer is neither the owner nor a participant, so the refusal carries the
    // notParticipant code.
    IllegalAccessException e = assertThrows(IllegalAccessException.class,
                                            () -> service.getCallRecordings("p_ann-mary", VIEWER, null, null));
    assertEquals("webconferencing.recordings.notParticipant", e.getMessage());
  }

  /**
   * The owner of a user call may list its recordings without being one of its participants.
   */
  @Test
  void theOwnerOfAUserCallIsLetThrough() throws Exception {
    // The call has no participants at all, so access here comes only from owning the call.
    org.welvelix.services.security.Identity viewer = viewer();
    CallInfo call = new CallInfo("p_john-mary", "John and Mary", new UserInfo(VIEWER, "John", "Smith"), "jitsi");
    doReturn(call).when(service).getCall("p_john-mary");
    when(recordingStorage.findRecordings(eq(viewer),
                                         eq("p_john-mary"),
                                         isNull(),
                                         isNull(),
                                         isNull())).thenReturn(new ArrayList<>());

    assertEquals(List.of(), service.getCallRecordings("p_john-mary", VIEWER, null, null));
  }

  @Test
  void refusalsCarryTheirCodes() throws Exception {
    viewer();

    // A null call from getCall is reported as not found with its own code.
    doReturn(null).when(service).getCall(CALL_ID);
    assertEquals("webconferencing.recordings.callNotFound",
                 assertThrows(ObjectNotFoundException.class,
                              () -> service.getCallRecordings(CALL_ID, VIEWER, null, null)).getMessage());

    // An InvalidCallException from the lookup is also turned into ObjectNotFoundException, so
    // callers see one exception type for both cases.
    doThrow(new InvalidCallException("broken")).when(service).getCall("broken");
    assertThrows(ObjectNotFoundException.class,
                 () -> service.getCallRecordings("broken", VIEWER, null, null));
    // A null user id is refused before the call is looked up.
    assertEquals("webconferencing.recordings.noIdentity",
                 assertThrows(IllegalAccessException.class,
                              () -> service.getCallRecordings(CALL_ID, null, null, null)).getMessage());

    // An empty call id gives an IllegalArgumentException with its own code.
    assertEquals("webconferencing.recordings.invalidCallId",
                 assertThrows(IllegalArgumentException.class, () -> service.getCallRecordings("", VIEWER, null, null)).getMessage());

    // A from after its to is refused as an invalid range instead of giving an empty result.
    Date later = Date.from(Instant.parse("2026-10-24T00:00:00Z"));
    Date earlier = Date.from(Instant.parse("2026-10-23T00:00:00Z"));
    assertEquals("webconferencing.recordings.invalidRange",
                 assertThrows(IllegalArgumentException.class,
                              () -> service.getCallRecordings(CALL_ID, VIEWER, later, earlier)).getMessage());
  }

  /**
   * Shared by the two limit tests. Status 2 ends the upload early, so only the limit handling is
   * exercised.
   */
  private void uploadAndCheckLimit(WebConferencingService webConferencing,
                                   int expectedLimit) throws Exception {
    HttpServletRequest request = mock(HttpServletRequest.class);
    UploadResource resource = mock(UploadResource.class);
    when(uploadService.getUploadResource(anyString())).thenReturn(resource);
    when(resource.getStatus()).thenReturn(2);

    CallInfo call = new CallInfo(CALL_ID, "ACME demo", new UserInfo(VIEWER, "John", "Smith"), "jitsi");
    // The call is stubbed on the given instance, which may be a spy other than the shared service.
    doReturn(call).when(webConferencing).getCall(CALL_ID);

    webConferencing.uploadFile(uploadInfo(), request);

    // The upload id is not known in advance, so it is captured from the first call and reused to
    // check the later ones.
    ArgumentCaptor<String> uploadId = ArgumentCaptor.forClass(String.class);
    InOrder order = inOrder(uploadService);
    order.verify(uploadService).addUploadLimit(uploadId.capture(), eq(expectedLimit));
    // A UUID string that parses and prints back unchanged is in the canonical UUID form.
    assertEquals(uploadId.getValue(), UUID.fromString(uploadId.getValue()).toString(),
                 "the upload id is a random UUID");
    // The order shows the limit is registered before the resource is created and removed after it.
    // Without this order the limit would not apply to the upload.
    order.verify(uploadService).createUploadResource(uploadId.getValue(), request);
    order.verify(uploadService).removeUploadLimit(uploadId.getValue());
  }

  /**
   * The attendees of a one-to-one call are its owner, then its other users; guests are left out.
   */
  @Test
  void theAttendeesOfAOneToOneCallAreItsOwnerAndItsUsers() throws Exception {
    // The document id "one-to-one" is mapped to its call id by the recording storage's stamp.
    when(recordingStorage.findCallId("one-to-one")).thenReturn("p_john-mary");
    // The owner is also among the stored participants, yet appears once, first, in the result.
    doReturn(new CallInfo("p_john-mary", "John and Mary", new UserInfo("mary", "Mary", "Doe"), "jitsi"))
                                                                                                      .when(service)
                                                                                                      .getCall("p_john-mary");
    // Participants are read from the participant DAO. The guest is dropped by its type, not by its
    // id.
    when(participants().findCallParts("p_john-mary")).thenReturn(List.of(part("john", UserInfo.TYPE_NAME),
                                                                         part("mary", UserInfo.TYPE_NAME),
                                                                         part("guest@example.com", GuestInfo.TYPE_NAME)));

    // Owner first, then the other user participants in stored order, with no duplicates.
    assertEquals(List.of("mary", "john"), service.getRecordingAttendees("one-to-one"));
  }

  /**
   * A room's attendees are its stored participants, a meeting's are its stored user origins.
   */
  @Test
  void theAttendeesOfARoomOrAMeetingAreThoseItStores() throws Exception {
    // A room is a group call whose type is neither space nor space_event.
    when(recordingStorage.findCallId("room")).thenReturn("g_room");
    GroupInfo room = mock(GroupInfo.class);
    when(room.getType()).thenReturn("chat_room");
    CallInfo roomCall = new CallInfo("g_room", "Team room", room, "jitsi");
    // This in-memory participant is not in the result, which shows that the DAO is read instead of
    // the CallInfo's list.
    roomCall.addParticipant(new UserInfo("everyone", "Every", "One"));
    doReturn(roomCall).when(service).getCall("g_room");
    // Users are listed in the DAO's order.
    when(participants().findCallParts("g_room")).thenReturn(List.of(part("john", UserInfo.TYPE_NAME),
                                                                    part("ann", UserInfo.TYPE_NAME)));

    assertEquals(List.of("john", "ann"), service.getRecordingAttendees("room"));

    // A space event call is read through its origins, not its participants.
    when(recordingStorage.findCallId("meeting")).thenReturn("g_meeting");
    GroupInfo event = mock(GroupInfo.class);
    when(event.getType()).thenReturn("space_event");
    CallInfo meeting = new CallInfo("g_meeting", "Weekly", event, "jitsi");
    meeting.addParticipant(new UserInfo("space-member", "Space", "Member"));
    doReturn(meeting).when(service).getCall("g_meeting");
    // No space origins means the meeting was not shared with a whole space, so its user origins
    // form the list.
    when(origins().findCallOrigins("g_meeting", "space")).thenReturn(List.of());
    // The ids of the user origins are returned in stored order. The call's in-memory participant
    // is again ignored.
    when(origins().findCallOrigins("g_meeting", "user")).thenReturn(List.of(origin("john"), origin("ann")));

    assertEquals(List.of("john", "ann"), service.getRecordingAttendees("meeting"));
  }

  /**
   * No attendee list is given when the call is unknown or unreadable, is a space call, is a meeting
   * with a space among its origins, or has no users.
   */
  @Test
  void aRecordingGivesNoAttendeesWithoutAClearList() throws Exception {
    // Not stamped with a call.
    when(recordingStorage.findCallId("unstamped")).thenReturn(null);
    assertNull(service.getRecordingAttendees("unstamped"));

    // A storage failure.
    when(recordingStorage.findCallId("broken")).thenThrow(new RepositoryException("down"));
    // A RepositoryException from the storage gives null instead of propagating.
    assertNull(service.getRecordingAttendees("broken"));

    // The call id is found but the call cannot be read, which also gives null.
    when(recordingStorage.findCallId("lost")).thenReturn("g_lost");
    doThrow(new InvalidCallException("lost")).when(service).getCall("g_lost");
    assertNull(service.getRecordingAttendees("lost"));

    // A call of type "space" gives null at once, with no participant or origin lookup.
    when(recordingStorage.findCallId("space")).thenReturn("g_42");
    GroupInfo space = mock(GroupInfo.class);
    when(space.getType()).thenReturn("space");
    doReturn(new CallInfo("g_42", "Sales", space, "jitsi")).when(service).getCall("g_42");
    assertNull(service.getRecordingAttendees("space"));

    // A meeting with any space origin gives null, since its audience is a whole space.
    when(recordingStorage.findCallId("all-hands")).thenReturn("g_all");
    GroupInfo event = mock(GroupInfo.class);
    when(event.getType()).thenReturn("space_event");
    doReturn(new CallInfo("g_all", "All hands", event, "jitsi")).when(service).getCall("g_all");
    // Only the space origins are stubbed, so the user origins are never needed to reach this
    // result.
    when(origins().findCallOrigins("g_all", "space")).thenReturn(List.of(origin("sales")));
    assertNull(service.getRecordingAttendees("all-hands"));

    // A room with guests only.
    when(recordingStorage.findCallId("empty-room")).thenReturn("g_empty");
    // With guests only, no user is left, so null is returned instead of an empty list.
    GroupInfo room = mock(GroupInfo.class);
    when(room.getType()).thenReturn("chat_room");
    doReturn(new CallInfo("g_empty", "Empty", room, "jitsi")).when(service).getCall("g_empty");
    when(participants().findCallParts("g_empty")).thenReturn(List.of(part("guest@example.com",
                                                                          GuestInfo.TYPE_NAME)));
    assertNull(service.getRecordingAttendees("empty-room"));
  }

  /**
   * At most 20 attendees are listed; beyond that no list is given at all.
   */
  @Test
  void aRecordingGivesItsAttendeesUpToTheMostACallMayList() throws Exception {
    // Exactly at the limit: 20 names, one of them the owner.
    when(recordingStorage.findCallId("full")).thenReturn("p_full");
    // The owner counts toward the limit: one owner plus 19 participants makes exactly 20 names.
    doReturn(new CallInfo("p_full", "Full", new UserInfo("mary", "Mary", "Doe"), "jitsi")).when(service).getCall("p_full");
    // The same participant list is reused below with one more entry to pass the limit.
    List<ParticipantEntity> full = new ArrayList<>();
    List<String> expected = new ArrayList<>(List.of("mary"));
    for (int i = 0; i < 19; i++) {
      full.add(part("user" + i, UserInfo.TYPE_NAME));
      expected.add("user" + i);
    }
    when(participants().findCallParts("p_full")).thenReturn(full);
    assertEquals(expected, service.getRecordingAttendees("full"));

    // One too many: no list at all, not a truncated one.
    when(recordingStorage.findCallId("crowd")).thenReturn("p_crowd");
    doReturn(new CallInfo("p_crowd", "Everyone", new UserInfo("mary", "Mary", "Doe"), "jitsi")).when(service).getCall("p_crowd");
    // A copy, so adding the 21st name leaves the first test's list unchanged.
    List<ParticipantEntity> crowd = new ArrayList<>(full);
    crowd.add(part("one-more", UserInfo.TYPE_NAME));
    when(participants().findCallParts("p_crowd")).thenReturn(crowd);
    // Twenty-one attendees give null, not the first twenty.
    assertNull(service.getRecordingAttendees("crowd"));
  }

  /**
   * Reaches the participant DAO mock that newService passed to the constructor, so tests can stub
   * it after the spy is made.
   */
  private ParticipantDAO participants() {
    return (ParticipantDAO) org.springframework.test.util.ReflectionTestUtils.getField(service, "participantsStorage");
  }

  /**
   * Same for the origin DAO mock, read from the originsStorage field.
   */
  private OriginDAO origins() {
    return (OriginDAO) org.springframework.test.util.ReflectionTestUtils.getField(service, "originsStorage");
  }

  /**
   * Builds a participant entity with only an id and a type, the two fields the attendee logic is
   * tested on.
   */
  private static ParticipantEntity part(String id, String type) {
    ParticipantEntity participant = new ParticipantEntity();
    participant.setId(id);
    participant.setType(type);
    return participant;
  }

  /**
   * Builds an origin entity with only an id, the value listed as an attendee.
   */
  private static OriginEntity origin(String id) {
    OriginEntity origin = new OriginEntity();
    origin.setId(id);
    return origin;
  }

  /**
   * Builds an unspied service from the shared mocks, with optional upload limit and grace hours.
   * Null leaves a property out so that the service's default applies.
   */
  private WebConferencingService newService(String uploadLimit, String graceHours) {
    InitParams params = new InitParams();
    // The JWT settings are always given, with a secret key, since the constructor reads them along
    // with the recording settings.
    PropertiesParam jwt = new PropertiesParam();
    jwt.setName("jwt-configuration");
    jwt.setProperty("secret-key", "secret");
    params.addParameter(jwt);

    // The recording parameters are always added, even when empty, so only the two optional
    // properties change between tests.
    PropertiesParam recording = new PropertiesParam();
    recording.setName("recording-configuration");
    if (uploadLimit != null) {
      recording.setProperty("upload-limit-mb", uploadLimit);
    }
    if (graceHours != null) {
      recording.setProperty("occurrence-grace-hours", graceHours);
    }
    params.addParameter(recording);

    // The DAOs and other collaborators not named as fields are fresh mocks. The DAOs can be
    // reached later through participants() and origins().
    WebConferencingService webConferencing = new WebConferencingService(mock(OrganizationService.class),
                                                                         identityManager,
                                                                         listenerService,
                                                                         mock(SettingService.class),
                                                                         mock(CallDAO.class),
                                                                         mock(ParticipantDAO.class),
                                                                         mock(OriginDAO.class),
                                                                         mock(InviteDAO.class),
                                                                         uploadService,
                                                                         repositoryService,
                                                                         sessionProviders,
                                                                         nodeCreator,
                                                                         identityRegistry,
                                                                         mock(Authenticator.class),
                                                                         mock(ShareDocumentService.class),
                                                                         params,
                                                                         mock(LinkManager.class),
                                                                         mock(CodecInitializer.class));

    // Replace the service's recording storage and space service with the mocks.
    org.springframework.test.util.ReflectionTestUtils.setField(webConferencing, "recordingStorage", recordingStorage);
    // Both fields are replaced after construction, so the shared mocks are used whatever the
    // constructor put there.
    org.springframework.test.util.ReflectionTestUtils.setField(webConferencing, "spaceService", spaceService);
    return webConferencing;
  }

  /**
   * The grace is read at construction: no value gives 12, 168 is kept and 500 is lowered to 168.
   */
  @Test
  void theGraceIsCappedAtAWeek() {
    // 12 hours by default.
    assertEquals(12, newService(null, null).getRecordingGraceHours());
    // A week is accepted.
    assertEquals(168, newService(null, "168").getRecordingGraceHours());
    // Anything longer is capped at a week.
    assertEquals(168, newService(null, "500").getRecordingGraceHours());
  }

  /**
   * The recording's call is looked up as the registered identity of the viewer, and the storage
   * result is returned as it is.
   */
  @Test
  void theCallOfARecordingIsReadAsTheViewer() throws Exception {
    // This RecordingCall carries the call id, provider, owner type, a null value and a date.
    org.welvelix.services.security.Identity viewer = viewer();
    RecordingCall call = new RecordingCall(CALL_ID, "jitsi", "space_event", null, new Date());
    when(recordingStorage.findRecordingCall(viewer, "doc1")).thenReturn(call);

    assertSame(call, service.getRecordingCall("doc1", VIEWER));
  }

  /**
   * A blank document id, an unregistered user and a null user are all refused before the storage
   * is read.
   */
  @Test
  void theCallOfARecordingNeedsAFileAndAViewer() throws Exception {
    // A document id of a single space counts as blank.
    assertEquals("webconferencing.recordings.invalidDocumentId",
                 assertThrows(IllegalArgumentException.class, () -> service.getRecordingCall(" ", VIEWER)).getMessage());

    // "nobody" has no identity in the registry, because the mock returns null for unstubbed ids.
    assertEquals("webconferencing.recordings.noIdentity",
                 assertThrows(IllegalAccessException.class, () -> service.getRecordingCall("doc1", "nobody")).getMessage());
    assertEquals("webconferencing.recordings.noIdentity",
                 assertThrows(IllegalAccessException.class, () -> service.getRecordingCall("doc1", null)).getMessage());

    // The storage is never read in any of these cases.
    verify(recordingStorage, never()).findRecordingCall(any(), anyString());
  }

  /**
   * A RepositoryException is wrapped as an IllegalStateException with a code message. The
   * repository's own message, a node path, does not reach the caller.
   */
  @Test
  void aRepositoryFailureIsAStorageError() throws Exception {
    org.welvelix.services.security.Identity viewer = viewer();
    when(recordingStorage.findRecordingCall(viewer, "doc1")).thenThrow(new RepositoryException("/Groups/spaces/sales"));

    assertEquals("webconferencing.recordings.storageError",
                 assertThrows(IllegalStateException.class, () -> service.getRecordingCall("doc1", VIEWER)).getMessage());
  }

  /**
   * Registers a security identity for the viewer and returns it, so storage stubs can match the
   * exact instance the service passes.
   */
  private org.welvelix.services.security.Identity viewer() {
    org.welvelix.services.security.Identity viewer = new org.welvelix.services.security.Identity(VIEWER);
    // Lenient, because some tests refuse the request before the registry is read.
    lenient().when(identityRegistry.getIdentity(VIEWER)).thenReturn(viewer);
    return viewer;
  }

  /**
   * Registers a space with the shared group id, so the service's group-id lookup finds it. It also
   * returns the space for membership stubs.
   */
  private Space space() {
    Space space = new Space();
    space.setGroupId(GROUP_ID);
    // Not lenient: every test that calls this helper must look the space up by group id.
    when(spaceService.getSpaceByGroupId(GROUP_ID)).thenReturn(space);
    return space;
  }

  /**
   * Builds a call owned by a mocked space event whose group id is the shared one. The owner's type
   * is left unstubbed.
   */
  private CallInfo spaceEventCall() {
    WebConferencingService.SpaceEventInfo owner = mock(WebConferencingService.SpaceEventInfo.class);
    // Lenient, because some tests never read the owner's group id.
    lenient().when(owner.getGroupId()).thenReturn(GROUP_ID);
    return new CallInfo(CALL_ID, "ACME demo", owner, "jitsi");
  }

  /**
   * Builds a provider mock of the given type, activity and recognised call id. It also makes the
   * spied service return it for that type.
   */
  private CallProvider provider(String type, boolean active, String callId) {
    CallProvider provider = mock(CallProvider.class);
    lenient().when(provider.getType()).thenReturn(type);
    lenient().when(provider.isActive()).thenReturn(active);
    lenient().when(provider.findCallId(anyString())).thenReturn(callId);
    // getProvider is stubbed on the spy, so that lookup does not go through the registered
    // provider map.
    doReturn(provider).when(service).getProvider(type);
    return provider;
  }

  /**
   * Upload info for the shared call, with identity "42", type space_event and the viewer as sole
   * user.
   */
  private static UploadFileInfo uploadInfo() {
    return new UploadFileInfo(CALL_ID, "42", "space_event", "john", List.of("john"));
  }

}
