/*
 * Stand-in for the Pexip scheduler server: an HTTP server on localhost that issues bearer tokens for
 * client assertions signed ES256 by the configured client (checked with its public key), and keeps
 * roles, participants and encounters in memory for the scheduler API calls.
 */
package org.welvelix.pexip.scheduler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.Jwts;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;

/**
 * The scheduler server. {@code POST /oauth/token/} takes a client credentials grant with a JWT client
 * assertion; the API answers only a valid bearer token: {@code GET /api/<kind>?<field>=<value>} lists
 * the objects of a kind with these field values ({@code count}, {@code results}),
 * {@code POST /api/<kind>/} creates one (an encounter only with known participants and roles),
 * {@code PATCH /api/<kind>/<id>/} updates its fields and {@code DELETE /api/<kind>/<id>/} removes it.
 * Kinds are {@code role}, {@code participant} and {@code encounter}; encounter ids are strings, the
 * others numbers. Requests are served one at a time, on the server's thread.
 */
public class PexipSchedulerServer {

  private static final Log                              LOG           = ExoLogger.getLogger(PexipSchedulerServer.class);

  private static final String                           JWT_BEARER    = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer";

  private static final long                             TOKEN_SECONDS = 3600;

  private final HttpServer                              server;

  private final String                                  clientId;

  private final PublicKey                               publicKey;

  private final SecureRandom                            random        = new SecureRandom();

  private final Map<String, Long>                       tokens        = new HashMap<>();

  private final Map<String, Map<String, JSONObject>>    objects       = Map.of("role",
                                                                               new LinkedHashMap<>(),
                                                                               "participant",
                                                                               new LinkedHashMap<>(),
                                                                               "encounter",
                                                                               new LinkedHashMap<>());

  private int                                           lastId;

  /**
   * Makes the server, not started yet.
   * 
   * @param port the port it listens to on localhost
   * @param clientId the id of the client allowed to get tokens
   * @param publicKey Base64 of the X.509 DER form of the client's EC public key
   * @throws IOException when the port can't be bound
   * @throws GeneralSecurityException when the key can't be read
   */
  private PexipSchedulerServer(int port, String clientId, String publicKey) throws IOException, GeneralSecurityException {
    this.clientId = clientId;
    this.publicKey = KeyFactory.getInstance("EC")
                               .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey.trim())));
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/oauth/token/", this::token);
    server.createContext("/api/", this::api);
  }

  /**
   * Makes and starts the server.
   * 
   * @param port the port it listens to on localhost
   * @param clientId the id of the client allowed to get tokens
   * @param publicKey Base64 of the X.509 DER form of the client's EC public key
   * @return the running server
   * @throws IOException when the port can't be bound
   * @throws GeneralSecurityException when the key can't be read
   */
  public static PexipSchedulerServer start(int port, String clientId, String publicKey) throws IOException,
                                                                                        GeneralSecurityException {
    PexipSchedulerServer scheduler = new PexipSchedulerServer(port, clientId, publicKey);
    scheduler.server.start();
    LOG.info("Pexip scheduler stand-in listening on http://localhost:{}", port);
    return scheduler;
  }

  private void token(HttpExchange exchange) throws IOException {
    Map<String, String> form = params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    if (!"POST".equals(exchange.getRequestMethod()) || !"client_credentials".equals(form.get("grant_type"))
        || !JWT_BEARER.equals(form.get("client_assertion_type"))) {
      send(exchange, 400, new JSONObject().put("error", "invalid_request"));
      return;
    }
    try {
      Jwts.parser()
          .verifyWith(publicKey)
          .requireSubject(clientId)
          .requireIssuer(clientId)
          .requireAudience("http://" + exchange.getRequestHeaders().getFirst("Host") + "/oauth/token/")
          .build()
          .parseSignedClaims(form.get("client_assertion"));
    } catch (RuntimeException e) {
      LOG.warn("Client assertion refused: {}", e.getMessage());
      send(exchange, 401, new JSONObject().put("error", "invalid_client"));
      return;
    }
    byte[] bytes = new byte[32];
    random.nextBytes(bytes);
    String token = HexFormat.of().formatHex(bytes);
    tokens.put(token, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
    send(exchange, 200, new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", TOKEN_SECONDS));
  }

  private void api(HttpExchange exchange) throws IOException {
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    Long expiry = authorization != null && authorization.startsWith("Bearer ") ? tokens.get(authorization.substring(7)) : null;
    if (expiry == null || expiry < System.currentTimeMillis()) {
      send(exchange, 401, new JSONObject().put("detail", "Invalid or missing bearer token"));
      return;
    }
    String[] path = exchange.getRequestURI().getPath().substring("/api/".length()).split("/");
    Map<String, JSONObject> kind = objects.get(path[0]);
    String id = path.length > 1 ? path[1] : null;
    JSONObject object = id == null || kind == null ? null : kind.get(id);
    if (kind == null || id != null && object == null) {
      send(exchange, 404, new JSONObject().put("detail", "Not found"));
      return;
    }
    try {
      switch (exchange.getRequestMethod() + (id == null ? "" : " id")) {
      case "GET" -> {
        Map<String, String> filter = params(exchange.getRequestURI().getRawQuery());
        JSONArray results = new JSONArray();
        kind.values()
            .stream()
            .filter(o -> filter.entrySet().stream().allMatch(f -> f.getValue().equals(String.valueOf(o.opt(f.getKey())))))
            .forEach(results::put);
        send(exchange, 200, new JSONObject().put("count", results.length()).put("results", results));
      }
      case "POST" -> {
        object = body(exchange);
        JSONArray links = object.optJSONArray("encounter_participants", new JSONArray());
        for (int i = 0; i < links.length(); i++) {
          if (!objects.get("participant").containsKey(String.valueOf(links.getJSONObject(i).opt("participant")))
              || !objects.get("role").containsKey(String.valueOf(links.getJSONObject(i).opt("role")))) {
            send(exchange, 400, new JSONObject().put("detail", "Unknown participant or role"));
            return;
          }
        }
        int number = ++lastId;
        object.put("id", "encounter".equals(path[0]) ? String.valueOf(number) : number);
        kind.put(String.valueOf(number), object);
        LOG.info("Pexip scheduler: {} {} created: {}", path[0], number, object);
        send(exchange, 201, object);
      }
      case "PATCH id" -> {
        JSONObject changes = body(exchange);
        for (String field : changes.keySet()) {
          if (!"id".equals(field)) {
            object.put(field, changes.get(field));
          }
        }
        LOG.info("Pexip scheduler: {} {} updated: {}", path[0], id, object);
        send(exchange, 200, object);
      }
      case "DELETE id" -> {
        kind.remove(id);
        LOG.info("Pexip scheduler: {} {} deleted", path[0], id);
        send(exchange, 204, null);
      }
      default -> send(exchange, 405, new JSONObject().put("detail", "Method not allowed"));
      }
    } catch (JSONException e) {
      send(exchange, 400, new JSONObject().put("detail", e.getMessage()));
    }
  }

  private static JSONObject body(HttpExchange exchange) throws IOException {
    return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
  }

  private static Map<String, String> params(String text) {
    Map<String, String> params = new HashMap<>();
    if (text != null && !text.isEmpty()) {
      for (String pair : text.split("&")) {
        int eq = pair.indexOf('=');
        params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                   eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return params;
  }

  private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
    byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, body == null ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
