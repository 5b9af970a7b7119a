package org.welvelix.webconferencing.pexip;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.micrometer.common.util.StringUtils;

import jakarta.annotation.PostConstruct;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;

import lombok.Getter;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.webconferencing.pexip.util.PexipRecurrenceUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@SuppressWarnings("nls")
public class PexipService {

  private static final Log      LOG                 = ExoLogger.getLogger(PexipService.class);

  public static final DateTimeFormatter DATE_FORMATTER         = DateTimeFormatter.ofPattern("yyyy-MM-dd");

  public static final DateTimeFormatter TIME_FORMATTER         = DateTimeFormatter.ofPattern("HH:mm:ss");

  public static final String         COUNT               = "count";

  public static final String         RESULTS             = "results";

  public static final String         PEXIP_SERVICE        = "PexipService";

  public static final String         BREAKOUT_ROOMS_MODE = "breakout_rooms_mode";

  public static final String         BREAKOUT_ROOMS_MODE_OFF = "OFF";

  @Value("${exo.pexip.scheduler.server.url:}")
  private String              pexipSchedulerServerUrl;

  @Getter
  @Value("${exo.pexip.conference.server.url:}")
  private String              pexipConferenceServerUrl;

  @Getter
  @Value("${exo.pexip.usernameAsDisplayName:false}")
  private boolean             usernameAsDisplayName;

  // JWT Authentication
  @Value("${exo.pexip.clientId:}")
  private String              clientId;

  @Value("${exo.pexip.privateKey:}")
  private String              privateKey;

  private HttpClient          httpClient;

  private static final int    DEFAULT_POOL_CONNECTION      = 50;

  private String              accessToken         = "";

  private long                accessTokenExpiration        = -1;

  private final String        hostRoleName          = "host";

  private final String        participantName         = "participant";

  private int                 participantId         = -1;

  private int                 roleId         = -1;

  private final ZoneId        zid                 = ZoneId.systemDefault();

  private SecureRandom        secureRandom;

  @PostConstruct
  public void init() {
    this.secureRandom = new SecureRandom();

    if (StringUtils.isBlank(pexipSchedulerServerUrl)) {
      LOG.error("Pexip server URL is not configured. Please set 'exo.pexip.scheduler.server.url' property.");
    }
    if (StringUtils.isBlank(clientId)) {
      LOG.error("Pexip clientId is not configured. Please set 'exo.pexip.clientId' property.");
    }
    if (StringUtils.isBlank(privateKey)) {
      LOG.error("Pexip privateKey is not configured. Please set 'exo.pexip.privateKey' property.");
    }

    PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
    connectionManager.setDefaultMaxPerRoute(DEFAULT_POOL_CONNECTION);

    httpClient = HttpClients.custom()
                            .useSystemProperties()
                            .setConnectionManager(connectionManager)
                            .setConnectionReuseStrategy(new DefaultConnectionReuseStrategy())
                            .setMaxConnPerRoute(DEFAULT_POOL_CONNECTION)
                            .build();

    //Create pexip participant and role if they don't exist
    createInitialRole();
    createInitialParticipant();
  }

  private synchronized void createInitialParticipant() {
    //Check if the participant exists
    JSONObject existingParticipant = doGet(this.pexipSchedulerServerUrl + "/api/participant?display_name=" + participantName);
    if (existingParticipant != null && existingParticipant.has(COUNT) && existingParticipant.getInt(COUNT) > 0) {
      participantId = existingParticipant.getJSONArray(RESULTS).getJSONObject(0).getInt("id");
    } else if (existingParticipant != null) {
      LOG.debug("Default participant '{}' does not exist. Creating it.", participantName);
      JSONObject participantData = new JSONObject();
      participantData.put("display_name", participantName);
      participantData.put("authentication_method", "");

      JSONObject newParticipant = doPost(pexipSchedulerServerUrl + "/api/participant/", participantData);
      if (newParticipant == null) {
        LOG.error("Failed to create default participant '{}'", participantName);
        return;
      }
      participantId = newParticipant.getInt("id");
    }
  }

  private synchronized void createInitialRole() {
    //Check if the role exists
    JSONObject existingRoles = doGet(this.pexipSchedulerServerUrl + "/api/role?name=" + hostRoleName);
    if (existingRoles != null && existingRoles.has(COUNT) && existingRoles.getInt(COUNT) > 0) {
      roleId = existingRoles.getJSONArray(RESULTS).getJSONObject(0).getInt("id");
    } else if (existingRoles != null) {
      LOG.debug("Default host role '{}' does not exist. Creating it.", hostRoleName);
      JSONObject roleData = new JSONObject();
      roleData.put("name", hostRoleName);
      roleData.put("host", true);

      JSONObject newRole = doPost(pexipSchedulerServerUrl + "/api/role/", roleData);
      if (newRole == null) {
        LOG.error("Failed to create default role '{}'", hostRoleName);
        return;
      }
      roleId = newRole.getInt("id");
    }
  }

  private synchronized void checkOrRefreshAccessToken() {
    if (StringUtils.isBlank(accessToken) || isAccessTokenExpired()) {
      long now = System.currentTimeMillis();
      long expiration = now + 60*60*1000; // 1 hour
      try {
        byte[] keyBytes = Base64.getDecoder().decode(privateKey.replaceAll("-----[^-]+-----|\\s", ""));
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory kf = KeyFactory.getInstance("EC");
        PrivateKey localPrivateKey = kf.generatePrivate(keySpec);

        String jwtToken = Jwts.builder()
          .setSubject(clientId)
          .setIssuer(clientId)
          .setAudience(pexipSchedulerServerUrl+"/oauth/token/")
          .setIssuedAt(new Date(now))
          .setExpiration(new Date(expiration))
          .setId(generateJti())
          .setHeaderParam("typ", "JWT")
          .setHeaderParam("alg", "ES256")
          .signWith(localPrivateKey, SignatureAlgorithm.ES256)
          .compact();

        long startTime = System.currentTimeMillis();
        String responseString = "";
        try {
          HttpPost httpSessionRequest = new HttpPost(this.pexipSchedulerServerUrl + "/oauth/token/");
          httpSessionRequest.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");


          List<NameValuePair> params = new ArrayList<>(5);
          params.add(new BasicNameValuePair("grant_type", "client_credentials"));
          params.add(new BasicNameValuePair("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer"));
          params.add(new BasicNameValuePair("client_assertion", jwtToken));
          try {
            httpSessionRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
          } catch (UnsupportedEncodingException e) {
            LOG.error("Error while encoding params for access token request", e);
          }

          HttpResponse httpResponse = httpClient.execute(httpSessionRequest);
          responseString = new BasicResponseHandler().handleResponse(httpResponse);
          EntityUtils.consume(httpResponse.getEntity());
          LOG.debug("remote_service={} operation={} parameters=\"uri={}, status=ok duration_ms={}\"",
            PEXIP_SERVICE,
            "doPostToken",
            this.pexipSchedulerServerUrl + "/oauth/token/",
            System.currentTimeMillis() - startTime);

          JSONObject responseJson = new JSONObject(responseString);
          this.accessToken = responseJson.getString("access_token");
          this.accessTokenExpiration = System.currentTimeMillis() +  (responseJson.getLong("expires_in") - 60) * 1000; // 1 minute safety margin
        } catch (HttpResponseException e) {
          LOG.error("remote_service={} operation={} parameters=\"uri={}, status=ko duration_ms={} error_msg=\"{}, status : {} \"",
            PEXIP_SERVICE,
            "doPostToken",
            this.pexipSchedulerServerUrl + "/oauth/token/",
            System.currentTimeMillis() - startTime,
            e.getReasonPhrase(),
            e.getStatusCode());
        } catch (Exception e) {
          LOG.error("Error while making doPost request", e);
        }
      } catch (InvalidKeySpecException | NoSuchAlgorithmException | IllegalArgumentException e) {
        LOG.error("Error while generating JWT access token", e);
      }
    }
  }

  private boolean isAccessTokenExpired() {
    return accessTokenExpiration < System.currentTimeMillis();
  }

  private JSONObject doPost(String url, JSONObject data) {
    checkOrRefreshAccessToken();
    long startTime = System.currentTimeMillis();
    try {
      HttpPost httpSessionRequest = new HttpPost(url);
      httpSessionRequest.setHeader("Authorization", "Bearer " + this.accessToken);
      httpSessionRequest.setHeader("Content-Type", "application/json");

      httpSessionRequest.setEntity(new StringEntity(data.toString(), StandardCharsets.UTF_8));

      HttpResponse httpResponse = httpClient.execute(httpSessionRequest);
      String responseString = new BasicResponseHandler().handleResponse(httpResponse);
      EntityUtils.consume(httpResponse.getEntity());
      LOG.debug("remote_service={} operation={} parameters=\"uri={}, status=ok duration_ms={} result={}\"",
        PEXIP_SERVICE,
        "doPost",
        url,
        System.currentTimeMillis() - startTime,
        responseString);

      return new JSONObject(responseString);
    } catch (HttpResponseException e) {
      LOG.error("remote_service={} operation={} parameters=\"uri={}, data={}, status=ko duration_ms={} error_msg=\"{}, status : {} \"",
        PEXIP_SERVICE,
        "doPost",
        url,
        data.toString(),
        System.currentTimeMillis() - startTime,
        e.getReasonPhrase(),
        e.getStatusCode());
    } catch (Exception e) {
      LOG.error("Error while making doPost request", e);
    }
    return null;
  }

  private JSONObject doPatch(String url, JSONObject data) {
    checkOrRefreshAccessToken();
    long startTime = System.currentTimeMillis();
    try {
      HttpPatch httpSessionRequest = new HttpPatch(url);
      httpSessionRequest.setHeader("Authorization", "Bearer " + this.accessToken);
      httpSessionRequest.setHeader("Content-Type", "application/json");

      httpSessionRequest.setEntity(new StringEntity(data.toString(), StandardCharsets.UTF_8));

      HttpResponse httpResponse = httpClient.execute(httpSessionRequest);
      String responseString = new BasicResponseHandler().handleResponse(httpResponse);
      EntityUtils.consume(httpResponse.getEntity());
      LOG.debug("remote_service={} operation={} parameters=\"uri={}, status=ok duration_ms={} result={}\"",
        PEXIP_SERVICE,
        "doPatch",
        url,
        System.currentTimeMillis() - startTime,
        responseString);

      return new JSONObject(responseString);
    } catch (HttpResponseException e) {
      LOG.error("remote_service={} operation={} parameters=\"uri={}, data={}, status=ko duration_ms={} error_msg=\"{}, status : {} \"",
        PEXIP_SERVICE,
        "doPatch",
        url,
        data.toString(),
        System.currentTimeMillis() - startTime,
        e.getReasonPhrase(),
        e.getStatusCode());
    } catch (Exception e) {
      LOG.error("Error while making doPatch request", e);
    }
    return null;
  }

  private JSONObject doDelete(String uri) {
    checkOrRefreshAccessToken();
    long startTime = System.currentTimeMillis();
    try {
      HttpDelete httpDelete = new HttpDelete(uri);
      httpDelete.setHeader("Authorization", "Bearer " + this.accessToken);
      HttpResponse httpResponse = httpClient.execute(httpDelete);
      String responseString = new BasicResponseHandler().handleResponse(httpResponse);
      EntityUtils.consume(httpResponse.getEntity());
      LOG.debug("remote_service={} operation={} parameters=\"uri={}, status=ok duration_ms={} result={}\"",
        PEXIP_SERVICE,
        "doDelete",
        uri,
        System.currentTimeMillis() - startTime,
        responseString
      );
      return new JSONObject();
    } catch (HttpResponseException e) {
      LOG.error("remote_service={} operation={} parameters=\"uri={}, status=ko duration_ms={} error_msg=\"{}, status : {} \"",
        PEXIP_SERVICE,
        "doDelete",
        uri,
        System.currentTimeMillis() - startTime,
        e.getReasonPhrase(),
        e.getStatusCode()
      );
    } catch (Exception e) {
      LOG.error("Error while making doDelete request", e);
    }
    return null;
  }

  private JSONObject doGet(String uri) {
    checkOrRefreshAccessToken();
    long startTime = System.currentTimeMillis();
    try {
      HttpGet httpGet = new HttpGet(uri);
      httpGet.setHeader("Authorization", "Bearer " + this.accessToken);
      HttpResponse httpResponse = httpClient.execute(httpGet);
      String responseString = new BasicResponseHandler().handleResponse(httpResponse);
      EntityUtils.consume(httpResponse.getEntity());
      LOG.debug("remote_service={} operation={} parameters=\"uri={}, status=ok duration_ms={} result={}\"",
        PEXIP_SERVICE,
        "doGet",
        uri,
        System.currentTimeMillis() - startTime,
        responseString
      );
      return new JSONObject(responseString);
    } catch (HttpResponseException e) {
      LOG.error("remote_service={} operation={} parameters=\"uri={}, status=ko duration_ms={} error_msg=\"{}, status : {} \"",
        PEXIP_SERVICE,
        "doGet",
        uri,
        System.currentTimeMillis() - startTime,
        e.getReasonPhrase(),
        e.getStatusCode()
      );
    } catch (Exception e) {
      LOG.error("Error while making doGet request", e);
    }
    return null;
  }

  public boolean createOrUpdateEncounter(String alias, Long startTimeStamp, Long endTimeStamp, LocalDate allDayDate, JSONObject recurrenceJson) {
    //Check if the encounter already exists
    JSONObject existingEncounter = doGet(this.pexipSchedulerServerUrl + "/api/encounter?name=" + URLEncoder.encode(alias, StandardCharsets.UTF_8));
    if (existingEncounter != null && existingEncounter.has(COUNT) && existingEncounter.getInt(COUNT) > 0) {
      String encounterId = existingEncounter.getJSONArray(RESULTS).getJSONObject(0).getString("id");
      return updateEncounter(encounterId, startTimeStamp, endTimeStamp, allDayDate, recurrenceJson);
    } else if (existingEncounter != null) {
      return createEncounter(alias, startTimeStamp, endTimeStamp, allDayDate, recurrenceJson);
    }
    return false;
  }

  public boolean updateEncounter(String id, Long startTimeStamp, Long endTimeStamp, LocalDate allDayDate, JSONObject recurrenceJson) {
    JSONObject encounter = buildEncounterSchedule(startTimeStamp, endTimeStamp, allDayDate, recurrenceJson);

    return doPatch(this.pexipSchedulerServerUrl + "/api/encounter/" + id + "/", encounter) != null;
  }

  public boolean deleteEncounter(String alias) {
    JSONObject existingEncounter = doGet(this.pexipSchedulerServerUrl + "/api/encounter?name=" + URLEncoder.encode(alias, StandardCharsets.UTF_8));
    if (existingEncounter != null && existingEncounter.has(COUNT) && existingEncounter.getInt(COUNT) > 0) {
      String encounterId = existingEncounter.getJSONArray(RESULTS).getJSONObject(0).getString("id");
      return doDelete(this.pexipSchedulerServerUrl + "/api/encounter/" + encounterId + "/") != null;
    }
    return existingEncounter != null;
  }

  public boolean createEncounter(String alias, Long startTimeStamp, Long endTimeStamp, LocalDate allDayDate, JSONObject recurrenceJson) {
    JSONObject encounter = buildEncounterSchedule(startTimeStamp, endTimeStamp, allDayDate, recurrenceJson);
    encounter.put("name", alias);
    encounter.put("vmr", alias);
    if (roleId < 0) {
      createInitialRole();
    }
    if (participantId < 0) {
      createInitialParticipant();
    }

    // Add participant to encounter
    JSONObject encounterParticipant = new JSONObject();
    encounterParticipant.put("participant", participantId);
    encounterParticipant.put("role", roleId);
    encounterParticipant.put("long_alias", alias);

    JSONArray encounterParticipants = new JSONArray();
    encounterParticipants.put(encounterParticipant);
    encounter.put("encounter_participants", encounterParticipants);

    return doPost(this.pexipSchedulerServerUrl + "/api/encounter/", encounter) != null;
  }

  JSONObject buildEncounterSchedule(Long startTimestamp,
                                    Long endTimestamp,
                                    LocalDate allDayDate,
                                    JSONObject recurrenceJson) {
    JSONObject encounter = new JSONObject();
    encounter.put("timezone", zid.getId());
    encounter.put(BREAKOUT_ROOMS_MODE, BREAKOUT_ROOMS_MODE_OFF);

    LocalDate startDate;

    if (allDayDate != null) {
      startDate = allDayDate;
      encounter.put("all_day", true);
      encounter.put("start_date", startDate.format(DATE_FORMATTER));
    } else {
      LocalDateTime now = LocalDateTime.now(zid);
      LocalDateTime startDateTime = startTimestamp == null ? now : toLocalDateTime(startTimestamp);
      LocalDateTime endDateTime = endTimestamp == null ? now.plusMinutes(60) : toLocalDateTime(endTimestamp);
      startDate = startDateTime.toLocalDate();

      encounter.put("all_day", false);
      encounter.put("start_date", startDate.format(DATE_FORMATTER));
      encounter.put("start_time", startDateTime.format(TIME_FORMATTER));
      encounter.put("end_time", endDateTime.format(TIME_FORMATTER));
    }

    if (recurrenceJson != null) {
      encounter.put("recurrence", PexipRecurrenceUtils.formatRecurrence(recurrenceJson));
      LocalDate recurrenceEndDate = PexipRecurrenceUtils.computeRecurrenceEndDate(recurrenceJson, startDate);
      encounter.put("end_date",
                    recurrenceEndDate == null ? JSONObject.NULL : recurrenceEndDate.format(DATE_FORMATTER));
    }
    return encounter;
  }

  private LocalDateTime toLocalDateTime(long timeStamp) {
    return LocalDateTime.ofInstant(Instant.ofEpochMilli(timeStamp), zid);
  }

  private String generateJti() {
    byte[] bytes = new byte[36];
    this.secureRandom.nextBytes(bytes);

    return HexFormat.of().formatHex(bytes);
  }

}
