package org.welvelix.webconferencing.pexip.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.security.Authenticator;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.welvelix.services.security.IdentityRegistry;
import org.welvelix.webconferencing.CallInfo;
import org.welvelix.webconferencing.CallNotFoundException;
import org.welvelix.webconferencing.IdentityInfo;
import org.welvelix.webconferencing.UserInfo;
import org.welvelix.webconferencing.WebConferencingService;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * eXo service applying the Pexip Event Sink notifications (conference and participant status changes)
 * to the eXo Web Conferencing calls.
 *
 * <p>A status-change message is a JSON document like the following:
 *
 * <pre>{@code
 * {
 *   "event": "participant_connected",
 *   "data": {
 *     "conference": "node01-team-room",
 *     "display_name": "jdoe",
 *     "uuid": "2f38bca6-04fc-4d8d-a27d-0324d5b0b522",
 *     "is_idp_authenticated": true,
 *     "role": "chair"
 *   }
 * }
 * }</pre>
 *
 * several status-change messages can be aggregated in a single payload with an {@code event}
 * of the {@code eventsink_bulk} value and a list of messages in {@code data}, so every status-change
 * message is handled on its own.
 */
@Service
public class PexipEventSinkService {

  public static final String           EVENT_BULK                     = "eventsink_bulk";

  public static final String           EVENT_CONFERENCE_ENDED         = "conference_ended";

  public static final String           EVENT_PARTICIPANT_CONNECTED    = "participant_connected";

  public static final String           EVENT_PARTICIPANT_DISCONNECTED = "participant_disconnected";

  /** Pexip signals a guest participant by this role. */
  public static final String           ROLE_GUEST                     = "guest";

  /**
   * Error key of the message returned to the callers of a received request with invalid payload.
   */
  public static final String           INVALID_PAYLOAD                = "pexip.eventsink.payload.invalid";

  private static final Log             LOG                            = ExoLogger.getLogger(PexipEventSinkService.class);

  private static final String          BASIC_SCHEME                   = "Basic ";

  private static final Object[]        CALL_LOCKS                     = IntStream.range(0, 64)
                                                                                .mapToObj(i -> new Object())
                                                                                .toArray();

  /** The username Pexip uses to call the Event Sink endpoint; empty means no caller is authorized. */
  @Value("${exo.pexip.eventsink.username:}")
  private String                       username;

  /** The password Pexip uses to call the Event Sink endpoint; empty means no caller is authorized. */
  @Value("${exo.pexip.eventsink.password:}")
  private String                       password;

  /**
   * When true, participants not authenticated by the Identity Provider are accepted too, their
   * {@code display_name} being taken as the eXo username.
   */
  @Value("${exo.pexip.usernameAsDisplayName:false}")
  private boolean                      usernameAsDisplayName;

  @Autowired
  private WebConferencingService       webConferencingService;

  @Autowired
  private OrganizationService          organizationService;

  @Autowired
  private IdentityRegistry             identityRegistry;

  @Autowired
  private Authenticator                authenticator;

  /**
   * Checks if the caller of the Event Sink endpoint provided the configured credentials.
   * 
   * @param authorizationHeader - value of the {@code Authorization} header of the request, can be {@code null}
   * @return {@code true} when credentials are configured and the provided ones match them
   */
  public boolean isAuthorized(String authorizationHeader) {
    if (StringUtils.isBlank(username)
        || StringUtils.isBlank(password)
        || authorizationHeader == null
        || ! authorizationHeader.regionMatches(true, 0, BASIC_SCHEME, 0, BASIC_SCHEME.length())) {
      return false;
    }
    byte[] expected = Base64.getEncoder().encode((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    byte[] provided = authorizationHeader.substring(BASIC_SCHEME.length())
                                         .trim()
                                         .getBytes(StandardCharsets.UTF_8);
    return MessageDigest.isEqual(expected, provided);
  }

  /**
   * Parses a received Event Sink payload and applies it to the eXo calls.
   * 
   * @param payload - the JSON payload of the received HTTP request, can contain one status-change
   *          message or a bulk of them
   */
  public void handle(String payload) {
    LOG.debug("Pexip Event Sink payload received: {}", payload);
    if (StringUtils.isBlank(payload)) {
      throw new IllegalArgumentException(INVALID_PAYLOAD);
    }

    JSONObject message;
    try {
      message = new JSONObject(payload);
    } catch (JSONException e) {
      throw new IllegalArgumentException(INVALID_PAYLOAD, e);
    }
    if (EVENT_BULK.equals(message.optString("event"))) {
      JSONArray events = message.optJSONArray("data");
      if (events != null) {
        for (int i = 0; i < events.length(); i++) {
          JSONObject event = events.optJSONObject(i);
          if (event != null) {
            handleEvent(event);
          }
        }
      }
    } else {
      // A single status-change message
      handleEvent(message);
    }
  }

  /**
   * Applies a single status-change event of the received payload to the eXo calls. Processing errors
   * are caught so they don't fail the whole payload.
   * 
   * @param event - a JSON document received from Pexip
   */
  private void handleEvent(JSONObject event) {
    String type = event.optString("event");
    JSONObject data = event.optJSONObject("data");
    if (data == null) {
      LOG.debug("Pexip event without data ignored: {}", type);
      return;
    }
    String callId = switch (type) {
    case EVENT_CONFERENCE_ENDED -> data.optString("name");
    case EVENT_PARTICIPANT_CONNECTED, EVENT_PARTICIPANT_DISCONNECTED -> data.optString("conference");
    default -> null;
    };
    if (callId == null) {
      LOG.debug("Pexip event ignored: {}", type);
      return;
    }
    // Serialize the events of a same call to be processed in the order they are received
    synchronized (callLock(callId)) {
      try {
        switch (type) {
        case EVENT_CONFERENCE_ENDED -> stopCall(callId);
        case EVENT_PARTICIPANT_CONNECTED -> updateParticipant(data, true);
        default -> updateParticipant(data, false);
        }
      } catch (CallNotFoundException e) {
        LOG.debug("Pexip event {} does not apply to its call: {}", type, e.getMessage());
      } catch (Exception e) {
        LOG.warn("Error applying the Pexip event {}", type, e);
      }
    }
  }

  private static Object callLock(String callId) {
    return CALL_LOCKS[Math.floorMod(callId.hashCode(), CALL_LOCKS.length)];
  }

  /**
   * Stops the eXo call whose Pexip conference ended. The joined users of a group call are left first,
   * then the call is stopped if it is still active.
   */
  private void stopCall(String callId) throws Exception {
    CallInfo call = StringUtils.isBlank(callId) ? null : webConferencingService.getCall(callId);
    if (call == null) {
      LOG.debug("Pexip conference ended for a call unknown to Web Conferencing: {}", callId);
    } else if ("stopped".equals(call.getState())) {
      LOG.debug("Pexip conference ended for an already stopped call: {}", callId);
    } else {
      // Leaving a participant may update or stop the call, so iterate over fresh values.
      List<String> joinedIds = call.getOwner().isGroup() ?
                                                         joinedUsers(call).map(IdentityInfo::getId).toList() :
                                                         List.of();
      for (String partId : joinedIds) {
        try {
          call = webConferencingService.getCall(callId);
          if (call == null || "stopped".equals(call.getState())) {
            break;
          }
          if (joinedUsers(call).anyMatch(joined -> partId.equals(joined.getId()))) {
            leaveCall(callId, partId, null);
          }
        } catch (Exception e) {
          LOG.warn("Error leaving the user {} from the ended Pexip call {}", partId, callId, e);
        }
      }
      call = webConferencingService.getCall(callId);
      if (call != null && ! "stopped".equals(call.getState())) {
        // The call was not stopped by the leaves: stop it
        webConferencingService.stopCall(callId, false);
        LOG.trace("Pexip conference ended: call {} stopped", callId);
      }
    }
  }

  private static Stream<UserInfo> joinedUsers(CallInfo call) {
    return call.getParticipants().stream().filter(part -> UserInfo.TYPE_NAME.equals(part.getType())
        && "joined".equals(part.getState()));
  }

  /**
   * Reflects the status of a received Pexip participant in the eXo call it is attributed to. The participant
   * is attributed to the eXo user whose name equals its {@code display_name}.
   */
  private void updateParticipant(JSONObject data, boolean joined) throws Exception {
    String role = data.optString("role");
    String callId = data.optString("conference");
    String userId = data.optString("display_name");
    String clientId = data.optString("uuid");
    if (ROLE_GUEST.equals(role)) {
      LOG.debug("Pexip guest participant ignored in call {}", callId);
    } else if (! usernameAsDisplayName && ! data.optBoolean("is_idp_authenticated")) {
      LOG.debug("Pexip participant {} not authenticated by the Identity Provider, ignored in call {}", userId, callId);
    } else if (StringUtils.isAnyBlank(callId, userId, clientId)) {
      LOG.debug("Pexip participant event without conference, display name or uuid ignored: {}", data);
    } else if (organizationService.getUserHandler().findUserByName(userId) == null) {
      LOG.debug("Pexip participant {} is not an eXo user, ignored in call {}", userId, callId);
    } else if (webConferencingService.getCall(callId) == null) {
      LOG.debug("Pexip participant {} in a call unknown to Web Conferencing: {}", userId, callId);
    } else if (joined) {
      ConversationState previousState = ConversationState.getCurrent();
      try {
        ConversationState.setCurrent(conversationState(userId));
        webConferencingService.joinCall(callId, userId, clientId);
        LOG.trace("Pexip participant {} ({}) joined call {}", userId, clientId, callId);
      } finally {
        ConversationState.setCurrent(previousState);
      }
    } else {
      leaveCall(callId, userId, clientId);
    }
  }

  private void leaveCall(String callId, String userId, String clientId) throws Exception {
    ConversationState previousState = ConversationState.getCurrent();
    try {
      ConversationState.setCurrent(conversationState(userId));
      webConferencingService.leaveCall(callId, userId, clientId);
      LOG.trace("Pexip participant {} ({}) left call {}", userId, clientId, callId);
    } finally {
      ConversationState.setCurrent(previousState);
    }
  }

  private ConversationState conversationState(String userId) throws Exception {
    Identity identity = identityRegistry.getIdentity(userId);
    if (identity == null) {
      identity = authenticator.createIdentity(userId);
    }
    ConversationState state = new ConversationState(identity);
    state.setAttribute("subject", identity.getSubject());
    return state;
  }

}
