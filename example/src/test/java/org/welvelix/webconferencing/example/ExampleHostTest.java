/*
 * Starts the whole add-on once, as ExampleHost does, and checks each job of the start on the
 * running program: the recordings REST API, the MCP tool, the notifications, the Pexip part and the
 * providers. The alerted calls are started first: their missed-call check runs 70 seconds later and
 * is checked by the last test.
 */
package org.welvelix.webconferencing.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.util.FileSystemUtils;
import org.welvelix.commons.api.notification.model.PluginKey;
import org.welvelix.commons.api.notification.model.WebNotificationFilter;
import org.welvelix.commons.api.notification.service.WebNotificationService;
import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;
import org.welvelix.container.PortalContainer;
import org.welvelix.documents.service.DocumentFileService;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.welvelix.services.security.IdentityRegistry;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.webconferencing.CallInfo;
import org.welvelix.webconferencing.UploadFileInfo;
import org.welvelix.webconferencing.UserInfo;
import org.welvelix.webconferencing.WebConferencingService;
import org.welvelix.webconferencing.mcp.MeetingRecordingMcpTool;
import org.welvelix.webconferencing.mcp.model.MeetingRecordingModel;
import org.welvelix.webconferencing.mcp.model.MeetingRecordingsModel;
import org.welvelix.webconferencing.mcp.model.RecordingChapterModel;
import org.welvelix.webconferencing.pexip.PexipProvider;
import org.welvelix.webconferencing.util.Mp4Fixtures;

import io.meeds.pwa.service.PwaNotificationService;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExampleHostTest {

  private static final String     RECORDINGS = "http://localhost:" + ExampleHost.SERVICES_PORT + "/webconferencing/rest/";

  private static final String     PEXIP      = "http://localhost:" + ExampleHost.PEXIP_PORT + "/pexip/rest/pexip/";

  private static final String     MEETING    = "https://localhost/jitsi/meet/g_sales_team";

  private static final HttpClient HTTP       = HttpClient.newHttpClient();

  private static PortalContainer  container;

  private static WebConferencingService service;

  private static String           documentId;

  @BeforeAll
  static void start() throws Exception {
    FileSystemUtils.deleteRecursively(Path.of("target/mails"));
    container = ExampleHost.start();
    service = container.getComponentInstanceOfType(WebConferencingService.class);
    // john calls mary, who won't answer, and paul, who declines
    for (String callee : List.of("mary", "paul")) {
      CallInfo call = service.createCall("john-" + callee, "john", "user", null, "jitsi", List.of("john", callee),
                                         null, false, null, null);
      service.startCall(call, "john", "john-client", true);
    }
    service.declineCall("john-paul", "paul", "paul-client");

    // john, signed in, saves a recording of 3482 seconds of the sales team's call
    container.getComponentInstanceOfType(IdentityRegistry.class).register(new Identity("john"));
    service.createCall("g_sales_team", "sales_team", "space", "Weekly", "jitsi", null, null, false, null, null);
    MockHttpServletRequest upload = new MockHttpServletRequest("POST", "/upload");
    upload.setContentType("multipart/form-data; boundary=b");
    upload.setContent(Mp4Fixtures.concat(("--b\r\nContent-Disposition: form-data; name=\"file\"; "
        + "filename=\"g_sales_team_2026-10-23-10-00-00.mp4\"\r\nContent-Type: video/mp4\r\n\r\n").getBytes(),
                                         Mp4Fixtures.ftyp(),
                                         Mp4Fixtures.box("moov", Mp4Fixtures.mvhdV0(1000, 3482000)),
                                         "\r\n--b--\r\n".getBytes()));
    service.uploadFile(new UploadFileInfo("g_sales_team", "sales_team", "space", "john", List.of("john")), upload);
    documentId = service.getCallRecordings("g_sales_team", "john", null, null).get(0).getDocumentId();
  }

  @Test
  void theRecordingsAreAnsweredOverHttp() throws Exception {
    HttpResponse<String> listed = send("GET", RECORDINGS + "calls/g_sales_team/recordings", "john:john-pass", null);
    assertEquals(200, listed.statusCode());
    JSONObject recording = new JSONArray(listed.body()).getJSONObject(0);
    assertEquals(List.of(documentId, 3482, "2026-10-23T10:00:00Z"),
                 List.of(recording.get("documentId"), recording.get("durationSeconds"), recording.get("startedDate")));
    String at = recording.getString("recordedDate");
    for (String path : List.of("calls/g_sales_team/recordings?from=" + at + "&to=" + at,
                               "recordings/byConference?url=" + MEETING)) {
      assertTrue(recording.similar(new JSONArray(send("GET", RECORDINGS + path, "john:john-pass", null).body()).get(0)), path);
    }
    assertEquals("[]", send("GET", RECORDINGS + "calls/g_sales_team/recordings?to=2000-01-01", "john:john-pass", null).body());
    JSONObject call = new JSONObject(send("GET", RECORDINGS + "recordings/documents/" + documentId + "/call",
                                          "john:john-pass", null).body());
    assertEquals(List.of("g_sales_team", "jitsi", "space"),
                 List.of(call.get("callId"), call.get("providerType"), call.get("ownerType")));

    assertRefused(403, "notSpaceMember", send("GET", RECORDINGS + "calls/g_sales_team/recordings", "paul:paul-pass", null));
    assertRefused(400, "invalidDate", send("GET", RECORDINGS + "calls/g_sales_team/recordings?from=yesterday",
                                           "john:john-pass", null));
    assertRefused(404, "otherProvider", send("GET", RECORDINGS + "recordings/byConference?url=https://teams/x",
                                             "john:john-pass", null));
    assertEquals(204, send("GET", RECORDINGS + "recordings/documents/nodoc/call", "john:john-pass", null).statusCode());
  }

  @Test
  void theMcpToolAnswersAConferenceAndABatch() throws Exception {
    IdentityManager identities = container.getComponentInstanceOfType(IdentityManager.class);
    container.getComponentInstanceOfType(DocumentFileService.class)
             .storeTranscription(documentId,
                                 "[{\"start\":0,\"title\":\"Welcome\"}]",
                                 "[{\"start\":0,\"end\":4,\"text\":\"Hello\",\"speaker\":\"1\"}]",
                                 Map.of("1", identities.getOrCreateUserIdentity("john").getId()));
    MeetingRecordingMcpTool tool = ExampleHost.services().getBean(MeetingRecordingMcpTool.class);
    ConversationState.setCurrent(new ConversationState(new Identity("john")));
    try {
      MeetingRecordingModel recording = tool.getMeetingRecordings(MEETING, null, null, null).recordings().get(0);
      assertEquals(documentId, recording.documentId());
      assertEquals(List.of(new RecordingChapterModel(0, "00:00", "Welcome")), recording.chapters());
      assertEquals(List.of("John Smith"), recording.speakers());

      MeetingRecordingsModel batch = tool.getMeetingRecordings(null, null, null,
                                                               List.of(Map.of("conference_url", MEETING),
                                                                       Map.of("conference_url", "https://teams/x")));
      assertEquals(1, batch.meetings().get(0).recordingCount());
      assertEquals(MeetingRecordingMcpTool.OTHER_PROVIDER, batch.meetings().get(1).reason());
    } finally {
      ConversationState.setCurrent(null);
    }
  }

  @Test
  void thePexipPartReachesTheSchedulerAndAppliesTheEventSink() throws Exception {
    assertEquals(200, send("POST", PEXIP + "createMeeting?alias=weekly", "mary:mary-pass", "").statusCode());
    assertEquals(200, send("DELETE", PEXIP + "deleteMeeting?alias=weekly", "mary:mary-pass", null).statusCode());

    Properties pexip = new Properties();
    try (InputStream in = getClass().getResourceAsStream("/pexip.properties")) {
      pexip.load(in);
    }
    String sink = pexip.getProperty("exo.pexip.eventsink.username") + ":" + pexip.getProperty("exo.pexip.eventsink.password");
    service.createCall("room", "room", "chat_room", "Room", "pexip", List.of("john", "mary"), null, false, null, null);
    for (String user : List.of("john", "mary")) {
      assertEquals(200, send("POST", PEXIP + "eventsink", sink, participant("participant_connected", user)).statusCode());
    }
    assertEquals(List.of("started", "john=joined", "mary=joined"), states("room"));
    send("POST", PEXIP + "eventsink", sink, participant("participant_disconnected", "mary"));
    assertEquals(List.of("started", "john=joined", "mary=leaved"), states("room"));
    send("POST", PEXIP + "eventsink", sink, "{\"event\":\"conference_ended\",\"data\":{\"name\":\"room\"}}");
    assertEquals(List.of("stopped", "john=leaved", "mary=leaved"), states("room"));

    assertEquals(401, send("POST", PEXIP + "eventsink", "pexip:wrong", participant("participant_connected", "john"))
        .statusCode());
    assertEquals("stopped", service.getCall("room").getState());
  }

  @Test
  void theProvidersAreRegisteredAndTheSpaceSettingsKept() {
    assertEquals("jitsi", service.getProvider("jitsi").getType());
    PexipProvider pexip = (PexipProvider) service.getProvider("pexip");
    String spaceId = container.getComponentInstanceOfType(SpaceService.class).getSpaceByPrettyName("sales_team").getId();
    pexip.setConfiguredForIdentity(spaceId, false);
    assertEquals("false", container.getComponentInstanceOfType(SettingService.class)
                                   .get(Context.GLOBAL, Scope.SPACE.id(spaceId), "pexip")
                                   .getValue()
                                   .toString());
    assertFalse(pexip.isConfiguredForIdentity("sales_team"));
  }

  @Test
  @Order(Integer.MAX_VALUE)
  void theCallsAndTheRecordingAreNotified() throws Exception {
    assertEquals("invited", service.getCall("john-mary").getParticipants().stream()
                                   .filter(part -> "mary".equals(part.getId())).findFirst().orElseThrow().getState());
    // The recording mail went to the space members among the call's participants at once
    assertMail("CallRecordingPlugin", "mary", "Subject: Recording of Weekly");
    assertNotification("john", "DeclinedCallPlugin", "has declined your call");
    // The missed-call check runs 70 seconds after the start
    for (int wait = 0; wait < 120
        && (mail("MissedCallPlugin", "mary") == null || mail("DeclinedCallPlugin", "john") == null); wait++) {
      Thread.sleep(1000);
    }
    assertMail("MissedCallPlugin", "mary", "has tried to call you.");
    assertNotification("mary", "MissedCallPlugin", "has tried to call you");
    assertMail("DeclinedCallPlugin", "john", "has declined your call.");
  }

  private static HttpResponse<String> send(String method, String url, String credentials, String body) throws Exception {
    return HTTP.send(HttpRequest.newBuilder(URI.create(url))
                                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()))
                                .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                                                             : HttpRequest.BodyPublishers.ofString(body))
                                .build(),
                     HttpResponse.BodyHandlers.ofString());
  }

  private static void assertRefused(int status, String code, HttpResponse<String> answer) {
    assertEquals(status, answer.statusCode());
    assertEquals("webconferencing.recordings." + code, new JSONObject(answer.body()).get("message"));
  }

  private static String participant(String event, String user) {
    return new JSONObject().put("event", event)
                           .put("data", Map.of("conference", "room", "display_name", user, "uuid", user + "-pexip",
                                               "is_idp_authenticated", true, "role", "chair"))
                           .toString();
  }

  private static List<String> states(String callId) {
    CallInfo call = service.getCall(callId);
    return Stream.concat(Stream.of(call.getState()),
                         call.getParticipants()
                             .stream()
                             .sorted(Comparator.comparing(UserInfo::getId))
                             .map(part -> part.getId() + "=" + part.getState()))
                 .toList();
  }

  private static Path mail(String plugin, String user) throws Exception {
    try (Stream<Path> mails = Files.list(Path.of("target/mails"))) {
      return mails.filter(mail -> mail.getFileName().toString().matches("\\d{5}-" + plugin + "-" + user + "\\.eml"))
                  .findFirst()
                  .orElse(null);
    }
  }

  private static void assertMail(String plugin, String user, String text) throws Exception {
    Path mail = mail(plugin, user);
    assertNotNull(mail, plugin + " mail to " + user);
    assertTrue(Files.readString(mail).contains(text), mail.toString());
  }

  /** The user has the plugin's web notification and a push message telling it. */
  private static void assertNotification(String user, String plugin, String text) {
    assertFalse(container.getComponentInstanceOfType(WebNotificationService.class)
                         .getNotificationInfos(new WebNotificationFilter(user, List.of(PluginKey.key(plugin)), null, null, false),
                                               0, 1)
                         .isEmpty(), plugin + " web notification to " + user);
    assertTrue(container.getComponentInstanceOfType(PwaNotificationService.class)
                        .getMessages(user)
                        .stream()
                        .anyMatch(message -> (message.getTitle() + " " + message.getBody()).contains(text)),
               plugin + " push message to " + user);
  }
}
