/*
 * Saves a call recording through uploadFile on the in-memory Jackrabbit repository of the JCR
 * stand-in, then reads it back as a member and as a non-member of the call's space.
 */
package org.welvelix.webconferencing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;

import java.time.Instant;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.ReflectionTestUtils;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.PropertiesParam;
import org.welvelix.services.cms.link.LinkManager;
import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.ext.app.SessionProviderService;
import org.welvelix.services.jcr.ext.hierarchy.NodeHierarchyCreator;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.services.security.Identity;
import org.welvelix.services.security.IdentityRegistry;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.upload.UploadService;
import org.welvelix.webconferencing.model.RecordingCall;
import org.welvelix.webconferencing.model.RecordingInfo;
import org.welvelix.webconferencing.util.Mp4Fixtures;

class WebConferencingServiceSavedRecordingTest {

  @Test
  void aSavedSpaceRecordingIsListedToTheSpaceMembersOnly() throws Exception {
    InitParams spaces = new InitParams();
    PropertiesParam sales = new PropertiesParam();
    sales.setName("spaces");
    sales.setProperty("sales", "Sales;john");
    spaces.addParameter(sales);
    SpaceService spaceService = new SpaceService(spaces);
    RepositoryService repository = new RepositoryService();
    NodeHierarchyCreator nodeCreator = new NodeHierarchyCreator(repository, spaceService);
    nodeCreator.start();
    IdentityRegistry identityRegistry = new IdentityRegistry();
    identityRegistry.register(new Identity("john"));
    identityRegistry.register(new Identity("mary"));
    WebConferencingService service = spy(new WebConferencingService(null, null, mock(ListenerService.class), null,
                                                                    null, null, null, null, new UploadService(),
                                                                    repository, new SessionProviderService(),
                                                                    nodeCreator, identityRegistry, null, null,
                                                                    new InitParams(), new LinkManager(), null));
    ReflectionTestUtils.setField(service, "spaceService", spaceService);
    CallInfo call = new CallInfo("g_sales", "Weekly", service.new SpaceInfo(spaceService.getSpaceByPrettyName("sales")), "jitsi");
    doReturn(call).when(service).getCall("g_sales");
    try {
      // A multipart request holding a recording of 3482 seconds, started at 10:00 UTC
      MockHttpServletRequest request = new MockHttpServletRequest("POST", "/upload");
      request.setContentType("multipart/form-data; boundary=b");
      request.setContent(Mp4Fixtures.concat(("--b\r\nContent-Disposition: form-data; name=\"file\"; "
          + "filename=\"g_sales_2026-10-23-10-00-00.mp4\"\r\nContent-Type: video/mp4\r\n\r\n").getBytes(),
                                            Mp4Fixtures.ftyp(),
                                            Mp4Fixtures.box("moov", Mp4Fixtures.mvhdV0(1000, 3482000)),
                                            "\r\n--b--\r\n".getBytes()));
      service.uploadFile(new UploadFileInfo("g_sales", "sales", "space", "john", List.of("john")), request);

      List<RecordingInfo> recordings = service.getCallRecordings("g_sales", "john", null, null);
      assertEquals(1, recordings.size());
      RecordingInfo recording = recordings.get(0);
      assertEquals(3482L, recording.getDurationSeconds());
      assertEquals(Date.from(Instant.parse("2026-10-23T10:00:00Z")), recording.getStartedDate());
      assertNotNull(recording.getRecordedDate());
      RecordingCall recorded = service.getRecordingCall(recording.getDocumentId(), "john");
      assertEquals(List.of("g_sales", "space"), List.of(recorded.callId(), recorded.ownerType()));
      assertEquals("webconferencing.recordings.notSpaceMember",
                   assertThrows(IllegalAccessException.class,
                                () -> service.getCallRecordings("g_sales", "mary", null, null)).getMessage());
    } finally {
      service.stop();
      repository.stop();
    }
  }
}
