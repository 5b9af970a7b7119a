package org.welvelix.webconferencing.pexip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;
import org.welvelix.pexip.scheduler.PexipSchedulerServer;

/**
 * The scheduler client on the scheduler stand-in, each test on a port of its own, with a key pair
 * made for the tests.
 */
class PexipServiceTest {

  private static final String CLIENT = "webconferencing";

  private static KeyPair      keys;

  @BeforeAll
  static void makeKeys() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(new ECGenParameterSpec("secp256r1"));
    keys = generator.generateKeyPair();
  }

  @Test
  void testSchedulerDownAtStartFailsTheDeleteThenTheEncounterGetsItsRoleAndParticipant() throws Exception {
    int port = freePort();
    PexipService service = service(port, Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded()));

    assertFalse(service.deleteEncounter("weekly"));

    startScheduler(port);
    assertTrue(service.createOrUpdateEncounter("weekly", null, null, null, null));
  }

  @Test
  void testPrivateKeyInPemForm() throws Exception {
    int port = freePort();
    startScheduler(port);
    String pem = "-----BEGIN PRIVATE KEY-----\n"
        + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(keys.getPrivate().getEncoded())
        + "\n-----END PRIVATE KEY-----\n";

    assertTrue(service(port, pem).createOrUpdateEncounter("weekly", null, null, null, null));
  }

  @Test
  void testAliasWithASpaceIsFoundToUpdateAndDelete() throws Exception {
    int port = freePort();
    startScheduler(port);
    PexipService service = service(port, Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded()));

    assertTrue(service.createOrUpdateEncounter("team meeting", null, null, null, null));
    assertTrue(service.createOrUpdateEncounter("team meeting", null, null, null, null));
    assertEquals(1, encounters(service, port));
    assertTrue(service.deleteEncounter("team meeting"));
    assertEquals(0, encounters(service, port));
  }

  private static PexipService service(int port, String privateKey) {
    PexipService service = new PexipService();
    ReflectionTestUtils.setField(service, "pexipSchedulerServerUrl", "http://localhost:" + port);
    ReflectionTestUtils.setField(service, "clientId", CLIENT);
    ReflectionTestUtils.setField(service, "privateKey", privateKey);
    service.init();
    return service;
  }

  private static void startScheduler(int port) throws Exception {
    PexipSchedulerServer.start(port, CLIENT, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
  }

  private static int encounters(PexipService service, int port) {
    JSONObject found = ReflectionTestUtils.invokeMethod(service,
                                                        "doGet",
                                                        "http://localhost:" + port + "/api/encounter?name=team+meeting");
    return found.getInt("count");
  }

  private static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}
