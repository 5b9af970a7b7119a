/*
 * The web conferencing service: the calls, their owners and participants, their storage through
 * the DAOs, the missed-call and declined-call timer, the registered call providers and the call
 * recordings saved into the JCR repository. Participants are notified through the user call
 * listeners, the notifications through the events broadcast on the listener service.
 */
package org.welvelix.webconferencing;

import jakarta.persistence.EntityTransaction;
import jakarta.persistence.PersistenceException;
import jakarta.servlet.http.HttpServletRequest;

import java.io.FileInputStream;
import java.io.InputStream;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.fileupload2.core.FileUploadException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.container.PortalContainer;
import org.welvelix.container.component.RequestLifeCycle;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.PropertiesParam;
import org.welvelix.container.xml.ValueParam;
import org.welvelix.services.cms.link.LinkManager;
import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.core.ManageableRepository;
import org.welvelix.services.jcr.ext.app.SessionProviderService;
import org.welvelix.services.jcr.ext.common.SessionProvider;
import org.welvelix.services.jcr.ext.hierarchy.NodeHierarchyCreator;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.User;
import org.welvelix.services.security.Authenticator;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.welvelix.services.security.IdentityConstants;
import org.welvelix.services.security.IdentityRegistry;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.service.LinkProvider;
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
import org.welvelix.webconferencing.dao.StorageException;
import org.welvelix.webconferencing.domain.CallEntity;
import org.welvelix.webconferencing.domain.InviteEntity;
import org.welvelix.webconferencing.domain.OriginEntity;
import org.welvelix.webconferencing.domain.ParticipantEntity;
import org.welvelix.webconferencing.domain.ParticipantId;
import org.welvelix.webconferencing.model.ConferenceCall;
import org.welvelix.webconferencing.model.RecordingCall;
import org.welvelix.webconferencing.model.RecordingInfo;
import org.welvelix.webconferencing.storage.CallRecordingStorage;
import org.welvelix.webconferencing.util.Mp4DurationReader;

/**
 * The web conferencing service: calls, their participants, their providers and their recordings.
 */
public class WebConferencingService {

  /** Owner type of a space call. */
  public static final String  OWNER_TYPE_SPACE        = "space";

  /** Owner type of the call of a planned event. */
  public static final String  OWNER_TYPE_SPACEEVENT   = "space_event";

  /** Owner type of a chat room call. */
  public static final String  OWNER_TYPE_CHATROOM     = "chat_room";

  /** State of a running call. */
  public static final String  CALL_STATE_STARTED      = "started";

  /** State of an ended call. */
  public static final String  CALL_STATE_STOPPED      = "stopped";

  /** State of a participant in the call. */
  public static final String  USER_STATE_JOINED       = "joined";

  /** State of a participant out of the call. */
  public static final String  USER_STATE_LEAVED       = "leaved";

  /** State of a participant alerted of an incoming call. */
  public static final String  USER_STATE_INVITED      = "invited";

  /** State of a participant who did not answer an incoming call. */
  public static final String  USER_STATE_MISSED       = "missed";

  /** State of a participant who declined an incoming call. */
  public static final String  USER_STATE_DECLINED     = "declined";

  /** State of a decliner whose decline was reported to the caller. */
  public static final String  USER_STATE_DECLINED_NOTIFIED = "declined_notified";

  /** Event of a participant who missed a call. */
  public static final String  EVENT_CALL_MISSED       = "exo.webconferencing.callMissed";

  /** Event of a participant who declined a call. */
  public static final String  EVENT_CALL_DECLINED     = "exo.webconferencing.callDeclined";

  /** Event reporting the declines of a call to its caller once its alert is over. */
  public static final String  EVENT_CALL_DECLINES_CLOSED = "exo.webconferencing.callDeclinesClosed";

  /** Event of a stopped call. */
  public static final String  EVENT_CALL_STOPPED      = "exo.webconferencing.callStopped";

  /** Event of a saved (or failed) call recording. */
  public static final String  EVENT_CALL_RECORDED     = "exo.webconferencing.callRecorded";

  /** Social identity provider of the spaces. */
  static final String         SPACE_PROVIDER          = "space";

  /** Prefix of the recordings refusal codes. */
  static final String         RECORDINGS_CODE         = "webconferencing.recordings.";

  /** The most names listed as the attendees of a recording. */
  static final int            MAX_ATTENDEES           = 20;

  /** The longest grace, a week, added to the end of a recordings range. */
  static final int            MAX_GRACE_HOURS         = 168;

  private static final String NT_UNSTRUCTURED         = "nt:unstructured";

  private static final String NT_FOLDER               = "nt:folder";

  private static final Log    LOG                     = ExoLogger.getLogger(WebConferencingService.class);

  /** The providers registered, by type, in registration order. */
  final Map<String, CallProvider> providers           = new LinkedHashMap<>();

  /** Runs the missed-call checks and the declines reports out of the requests. */
  final ScheduledExecutorService missedCallTimer;

  private final Map<String, List<UserCallListener>> userListeners = new ConcurrentHashMap<>();

  private final OrganizationService organization;

  private IdentityManager         socialIdentityManager;

  private final ListenerService   listenerService;

  private final CallDAO           callStorage;

  private ParticipantDAO          participantsStorage;

  private OriginDAO               originsStorage;

  private final InviteDAO         inviteStorage;

  private final UploadService     uploadService;

  private RepositoryService       repositoryService;

  private SessionProviderService  sessionProviders;

  private NodeHierarchyCreator    nodeCreator;

  private final IdentityRegistry  identityRegistry;

  private CallRecordingStorage    recordingStorage;

  /** Found in the container when first needed. */
  private SpaceService            spaceService;

  private final int               incomingCallTimeout;

  private final long              leaveGraceTime;

  private final int               uploadLimitMb;

  private final int               recordingGraceHours;

  /**
   * Creates the service.
   *
   * @param organization the users
   * @param socialIdentityManager the social identities
   * @param listenerService the events broadcaster
   * @param settingService the settings
   * @param callStorage the calls storage
   * @param participantsStorage the participants storage
   * @param originsStorage the call origins storage
   * @param inviteStorage the invites storage
   * @param uploadService the uploads
   * @param repositoryService the JCR repository
   * @param sessionProviders the JCR session providers
   * @param nodeCreator the JCR folders of users and groups
   * @param identityRegistry the signed-in users
   * @param authenticator the authenticator
   * @param shareDocuments the documents sharing
   * @param params the configuration
   * @param linkManager the JCR links
   * @param codecInitializer the codec
   */
  public WebConferencingService(OrganizationService organization,
                                IdentityManager socialIdentityManager,
                                ListenerService listenerService,
                                SettingService settingService,
                                CallDAO callStorage,
                                ParticipantDAO participantsStorage,
                                OriginDAO originsStorage,
                                InviteDAO inviteStorage,
                                UploadService uploadService,
                                RepositoryService repositoryService,
                                SessionProviderService sessionProviders,
                                NodeHierarchyCreator nodeCreator,
                                IdentityRegistry identityRegistry,
                                Authenticator authenticator,
                                ShareDocumentService shareDocuments,
                                InitParams params,
                                LinkManager linkManager,
                                CodecInitializer codecInitializer) {
    this.organization = organization;
    this.socialIdentityManager = socialIdentityManager;
    this.listenerService = listenerService;
    this.callStorage = callStorage;
    this.participantsStorage = participantsStorage;
    this.originsStorage = originsStorage;
    this.inviteStorage = inviteStorage;
    this.uploadService = uploadService;
    this.repositoryService = repositoryService;
    this.sessionProviders = sessionProviders;
    this.nodeCreator = nodeCreator;
    this.identityRegistry = identityRegistry;
    this.incomingCallTimeout = readSeconds(params.getValueParam("incoming-call-timeout"), 1, 60);
    this.leaveGraceTime = readSeconds(params.getValueParam("leave-grace-time"), 0, 0);
    PropertiesParam jwt = params.getPropertiesParam("jwt-configuration");
    if (jwt == null || StringUtils.isBlank(jwt.getProperty("secret-key"))) {
      LOG.warn("No secret key configured in jwt-configuration");
    }
    PropertiesParam recording = params.getPropertiesParam("recording-configuration");
    this.uploadLimitMb = readNonNegativeInt(recording, "upload-limit-mb", 0);
    this.recordingGraceHours = Math.min(readNonNegativeInt(recording, "occurrence-grace-hours", 12), MAX_GRACE_HOURS);
    this.recordingStorage = new CallRecordingStorage(repositoryService,
                                                     nodeCreator,
                                                     linkManager,
                                                     readZone(recording, "recorder-time-zone"));
    this.missedCallTimer = Executors.newSingleThreadScheduledExecutor(task -> {
      Thread thread = new Thread(task, "webconferencing-missed-calls");
      thread.setDaemon(true);
      return thread;
    });
  }

  /**
   * Stops the missed-call timer.
   */
  public void stop() {
    missedCallTimer.shutdownNow();
  }

  /**
   * Reads a number of seconds whose milliseconds fit an int.
   */
  private static int readSeconds(ValueParam param, int min, int defaultValue) {
    int seconds = NumberUtils.toInt(param == null ? null : StringUtils.trim(param.getValue()), -1);
    return seconds >= min && seconds <= Integer.MAX_VALUE / 1000 ? seconds : defaultValue;
  }

  /**
   * Reads a non-negative integer property.
   *
   * @param params the properties, or {@code null}
   * @param key the property name
   * @param defaultValue the value of a missing, malformed or negative property
   * @return the property value
   */
  static int readNonNegativeInt(PropertiesParam params, String key, int defaultValue) {
    int value = NumberUtils.toInt(params == null ? null : StringUtils.trim(params.getProperty(key)), -1);
    return value >= 0 ? value : defaultValue;
  }

  /**
   * Reads a time zone property.
   *
   * @param params the properties, or {@code null}
   * @param key the property name
   * @return the time zone, UTC if missing or unknown
   */
  static ZoneId readZone(PropertiesParam params, String key) {
    String zone = params == null ? null : StringUtils.trimToNull(params.getProperty(key));
    if (zone != null) {
      try {
        return ZoneId.of(zone);
      } catch (DateTimeException e) {
        LOG.warn("Unknown time zone {}, UTC used", zone);
      }
    }
    return ZoneOffset.UTC;
  }

  /**
   * @return the seconds an incoming call alerts its participants
   */
  int getIncomingCallTimeout() {
    return incomingCallTimeout;
  }

  /**
   * @return the milliseconds after a call start its missed-call check runs
   */
  long getMissedCallCheckDelay() {
    return (incomingCallTimeout + 10) * 1000L;
  }

  /**
   * @return the seconds a call waits, after a leave, before it stops
   */
  public long getLeaveGraceTime() {
    return leaveGraceTime;
  }

  /**
   * @return the hours added to the end of a recordings range
   */
  public int getRecordingGraceHours() {
    return recordingGraceHours;
  }

  // ---------------------------------------------------------------- providers

  /**
   * Registers a call provider.
   *
   * @param plugin the provider
   */
  public void addPlugin(CallProvider plugin) {
    providers.put(plugin.getType(), plugin);
  }

  /**
   * @param type the provider type
   * @return the provider registered for the type, or {@code null}
   */
  public CallProvider getProvider(String type) {
    return providers.get(type);
  }

  /**
   * Finds the call of a meeting link with the active providers.
   *
   * @param url the meeting link
   * @return the call found, or {@code null}
   */
  public ConferenceCall findCallByUrl(String url) {
    for (String type : new ArrayList<>(providers.keySet())) {
      CallProvider provider = getProvider(type);
      if (provider != null && provider.isActive()) {
        String callId = provider.findCallId(url);
        if (callId != null) {
          return new ConferenceCall(type, callId);
        }
      }
    }
    return null;
  }

  // ---------------------------------------------------------------- owners

  /**
   * @return the current user id, or {@code null}
   */
  String currentUserId() {
    ConversationState state = ConversationState.getCurrent();
    return state == null || state.getIdentity() == null ? null : state.getIdentity().getUserId();
  }

  /**
   * Reads a user.
   *
   * @param id the user id
   * @return the user, or {@code null} if not a user (a guest)
   */
  UserInfo userInfo(String id) {
    User user;
    try {
      user = organization.getUserHandler().findUserByName(id);
    } catch (Exception e) {
      throw new IllegalStateException("Cannot read the user " + id, e);
    }
    if (user == null) {
      return null;
    }
    UserInfo info = new UserInfo(user.getUserName(), user.getFirstName(), user.getLastName());
    Profile profile = socialIdentityManager.getOrCreateUserIdentity(id).getProfile();
    info.setAvatarLink(profile == null ? null : profile.getAvatarUrl());
    info.setProfileLink(LinkProvider.getUserProfileUri(id));
    return info;
  }

  /**
   * Reads a space with its members.
   *
   * @param spaceId the space pretty name
   * @param callId the call of the space, or {@code null}
   * @return the space, or {@code null} if not found
   */
  SpaceInfo spaceInfo(String spaceId, String callId) {
    Space space = spaceService().getSpaceByPrettyName(spaceId);
    if (space == null) {
      LOG.warn("Space {} of call {} not found", spaceId, callId);
      return null;
    }
    SpaceInfo info = new SpaceInfo(space);
    addMembers(info, space.getMembers());
    return info;
  }

  /**
   * Reads the owner of the call of a planned event, its host, with its members: the given participants, the
   * members of the given spaces and, for an event of a space, the members of that space.
   *
   * @param ownerId the social identity id of the host
   * @param callId the call id
   * @param participants the participants the event was planned with
   * @param spaces the spaces (pretty names) the event was planned with
   * @return the owner
   */
  SpaceEventInfo spaceEventInfo(String ownerId, String callId, String[] participants, String[] spaces) {
    SpaceEventInfo event = spaceEventOwner(ownerId, null, true);
    event.origins = createOrigins(callId, participants, spaces);
    addMembers(event, participants);
    for (String spaceId : spaces) {
      Space space = spaceService().getSpaceByPrettyName(spaceId);
      if (space != null) {
        addMembers(event, space.getMembers());
      }
    }
    return event;
  }

  private void addMembers(GroupInfo group, String[] userIds) {
    for (String userId : userIds == null ? new String[0] : userIds) {
      UserInfo user = userInfo(userId);
      if (user != null) {
        group.addMember(user);
      }
    }
  }

  /**
   * Builds the host of a planned event, a user or a space found by its social identity, with the members of
   * a host space if asked.
   */
  private SpaceEventInfo spaceEventOwner(String ownerId, String title, boolean withMembers) {
    org.welvelix.social.core.identity.model.Identity host = socialIdentityManager.getIdentity(ownerId);
    if (host == null) {
      throw new IllegalStateException("Host " + ownerId + " of the event not found");
    }
    if (SPACE_PROVIDER.equals(host.getProviderId())) {
      Space space = spaceService().getSpaceByPrettyName(host.getRemoteId());
      if (space == null) {
        throw new IllegalStateException("Space " + host.getRemoteId() + " of the event not found");
      }
      SpaceEventInfo event = new SpaceEventInfo(ownerId, StringUtils.defaultIfBlank(title, space.getDisplayName()), space.getGroupId());
      event.setProfileLink(space.getUrl());
      event.setAvatarLink(space.getAvatarUrl());
      if (withMembers) {
        addMembers(event, space.getMembers());
      }
      return event;
    }
    Profile profile = host.getProfile();
    SpaceEventInfo event = new SpaceEventInfo(ownerId,
                                              StringUtils.defaultIfBlank(title, profile == null ? null : profile.getFullName()),
                                              null);
    event.setProfileLink(LinkProvider.getUserProfileUri(host.getRemoteId()));
    event.setAvatarLink(profile == null ? null : profile.getAvatarUrl());
    return event;
  }

  /**
   * Builds the owner of a call.
   *
   * @param ownerId the owner id
   * @param ownerType the owner type
   * @param title the call title
   * @param isUser a user owner
   * @param isSpace a space owner
   * @param isSpaceEvent a planned event owner
   * @param isChatRoom a chat room owner
   * @return the owner, or {@code null} if not found
   */
  IdentityInfo createOwner(String ownerId,
                           String ownerType,
                           String title,
                           boolean isUser,
                           boolean isSpace,
                           boolean isSpaceEvent,
                           boolean isChatRoom) {
    if (isUser) {
      return userInfo(ownerId);
    } else if (isSpace) {
      return spaceInfo(ownerId, null);
    } else if (isSpaceEvent) {
      return spaceEventOwner(ownerId, title, false);
    } else if (isChatRoom) {
      return new RoomInfo(ownerId, title);
    }
    throw new IllegalArgumentException("Unknown owner type " + ownerType);
  }

  /**
   * Builds the origins of a planned event: the users and spaces it was planned with.
   *
   * @param callId the call id
   * @param users the users
   * @param spaces the spaces (pretty names)
   * @return the origins
   */
  Set<OriginEntity> createOrigins(String callId, String[] users, String[] spaces) {
    Set<OriginEntity> origins = new LinkedHashSet<>();
    addOrigins(origins, callId, users, UserInfo.TYPE_NAME);
    addOrigins(origins, callId, spaces, OWNER_TYPE_SPACE);
    return origins;
  }

  private static void addOrigins(Set<OriginEntity> origins, String callId, String[] ids, String type) {
    for (String id : ids == null ? new String[0] : ids) {
      OriginEntity origin = new OriginEntity();
      origin.setId(id);
      origin.setCallId(callId);
      origin.setType(type);
      origins.add(origin);
    }
  }

  /**
   * Builds the participants of a call.
   *
   * @param providerType the provider of the call
   * @param participants the ids of the participants, users or guests
   * @return the participants
   * @throws InvalidCallException if the provider is not registered
   */
  Set<UserInfo> createParticipants(String providerType, List<String> participants) throws InvalidCallException {
    if (getProvider(providerType) == null) {
      throw new InvalidCallException("Unknown call provider " + providerType);
    }
    Set<UserInfo> parts = new LinkedHashSet<>();
    for (String id : participants) {
      UserInfo user = userInfo(id);
      parts.add(user != null ? user : new GuestInfo(id));
    }
    return parts;
  }

  SpaceService spaceService() {
    if (spaceService == null) {
      spaceService = CommonsUtils.getService(SpaceService.class);
    }
    return spaceService;
  }

  /**
   * @return the owner type, told by class for the space owners
   */
  private static String ownerType(IdentityInfo owner) {
    if (owner instanceof SpaceEventInfo) {
      return OWNER_TYPE_SPACEEVENT;
    }
    return owner instanceof SpaceInfo ? OWNER_TYPE_SPACE : owner.getType();
  }

  private static boolean isGroup(IdentityInfo owner) {
    return owner instanceof GroupInfo;
  }

  private static UserInfo participant(CallInfo call, String userId) {
    return call.getParticipants().stream().filter(part -> part.getId().equals(userId)).findFirst().orElse(null);
  }

  private static List<String> idsInState(CallInfo call, String state) {
    return call.getParticipants().stream().filter(part -> state.equals(part.getState())).map(UserInfo::getId).toList();
  }

  // ---------------------------------------------------------------- calls

  /**
   * Reads a call.
   *
   * @param id the call id
   * @return the call, or {@code null} if not found
   * @throws InvalidCallException if the storage fails
   */
  public CallInfo getCall(String id) throws InvalidCallException {
    try {
      CallEntity entity = callStorage.find(id);
      return entity == null ? null : readCallEntity(entity, true);
    } catch (PersistenceException e) {
      throw invalidCall(id, new StorageException("Cannot read call " + id, e));
    }
  }

  private CallInfo requireCall(String id) {
    CallInfo call = getCall(id);
    if (call == null) {
      throw new CallNotFoundException("Call " + id + " not found");
    }
    return call;
  }

  private static UserInfo requireParticipant(CallInfo call, String userId) {
    UserInfo part = participant(call, userId);
    if (part == null) {
      throw new ParticipantNotFoundException("User " + userId + " is not a participant of call " + call.getId());
    }
    return part;
  }

  private static InvalidCallException invalidCall(String id, StorageException e) {
    return new InvalidCallException("Storage error of call " + id, e);
  }

  /**
   * Runs a storage work of a call: a {@link StorageException} is an {@link InvalidCallException}.
   */
  private static void stored(String id, Runnable work) {
    try {
      work.run();
    } catch (StorageException e) {
      throw invalidCall(id, e);
    }
  }

  /**
   * Creates a call.
   *
   * @param id the call id
   * @param ownerId the owner id
   * @param ownerType the owner type
   * @param title the title
   * @param providerType the provider type
   * @param participants the participants of a user or chat room call, the invitees of a planned event
   * @param spaces the spaces of a planned event
   * @param startedCall start the call, alerting its participants
   * @param startDate the planned start
   * @param endDate the planned end
   * @return the call
   * @throws InvalidCallException if the owner or the provider is not found
   */
  public CallInfo createCall(String id,
                             String ownerId,
                             String ownerType,
                             String title,
                             String providerType,
                             List<String> participants,
                             List<String> spaces,
                             boolean startedCall,
                             Date startDate,
                             Date endDate) throws InvalidCallException {
    IdentityInfo owner;
    Collection<UserInfo> parts;
    if (UserInfo.TYPE_NAME.equals(ownerType)) {
      invalidateCall(id, false);
      owner = createOwner(ownerId, ownerType, title, true, false, false, false);
      parts = createParticipants(providerType, participants);
    } else {
      String groupCallId = findGroupCallId(ownerId);
      if (groupCallId != null) {
        invalidateCall(groupCallId, true);
      }
      if (OWNER_TYPE_SPACE.equals(ownerType)) {
        owner = spaceInfo(ownerId, id);
      } else if (OWNER_TYPE_SPACEEVENT.equals(ownerType)) {
        owner = spaceEventInfo(ownerId, id, toArray(participants), toArray(spaces));
      } else {
        GroupInfo room = (GroupInfo) createOwner(ownerId, ownerType, title, false, false, false, true);
        createParticipants(providerType, participants).forEach(room::addMember);
        owner = room;
      }
      parts = owner == null ? null : ((GroupInfo) owner).getMembers().values();
    }
    if (owner == null) {
      throw new InvalidCallException("Owner " + ownerId + " of call " + id + " not found");
    }
    CallInfo call = new CallInfo(id, title, owner, providerType);
    call.setStartDate(startDate);
    call.setEndDate(endDate);
    call.setLastDate(new Date());
    call.setState(startedCall ? CALL_STATE_STARTED : CALL_STATE_STOPPED);
    String callerId = startedCall && !OWNER_TYPE_SPACEEVENT.equals(ownerType) ? currentUserId() : null;
    for (UserInfo part : parts) {
      if (part.getState() == null) {
        part.setState(USER_STATE_LEAVED);
      }
      if (callerId != null && !callerId.equals(part.getId()) && !(part instanceof GuestInfo)) {
        part.setState(USER_STATE_INVITED);
      }
      call.addParticipant(part);
    }
    call.setCallerId(callerId);
    createCall(call);
    if (callerId != null) {
      scheduleMissedCall(id, callerId, call.getLastDate());
    }
    notifyUserCallStateChanged(call, callerId, call.getState());
    return call;
  }

  private static String[] toArray(List<String> ids) {
    return ids == null ? new String[0] : ids.toArray(new String[0]);
  }

  /**
   * Finds the stored call of a group owner.
   *
   * @param ownerId the owner id
   * @return the call id, or {@code null}
   */
  String findGroupCallId(String ownerId) {
    CallEntity call = storage(() -> callStorage.findGroupCallByOwnerId(ownerId));
    return call == null ? null : call.getId();
  }

  /**
   * Removes the stored call a new call replaces, a failure is logged.
   *
   * @param id the call id
   * @param isGroup a group call
   */
  void invalidateCall(String id, boolean isGroup) {
    try {
      if (callStorage.find(id) != null) {
        tx(() -> deleteCall(id));
        LOG.info("The stored {} call {} is replaced by a new one", isGroup ? "group" : "user", id);
      }
    } catch (PersistenceException | StorageException e) {
      LOG.warn("Cannot check the existing call {}", id, e);
    }
  }

  /**
   * Stores a new call with its participants and origins.
   *
   * @param call the call
   */
  void createCall(CallInfo call) {
    syncMembersAndParticipants(call);
    tx(() -> {
      saveParticipants(call, () -> {
        CallEntity entity = new CallEntity();
        entity.setId(call.getId());
        syncCallEntity(call, entity);
        callStorage.create(entity);
      });
      saveOrigins(call);
    });
  }

  /**
   * Updates a call: an empty value keeps the current one.
   *
   * @param id the call id
   * @param ownerId the owner id
   * @param ownerType the owner type
   * @param title the title
   * @param providerType the provider type
   * @param participants the participants of a user or chat room call, the invitees of a planned event
   * @param spaces the spaces of a planned event
   * @param startDate the planned start
   * @param endDate the planned end
   * @return the updated call
   * @throws InvalidCallException if the call cannot be read or stored
   */
  public CallInfo updateCall(String id,
                             String ownerId,
                             String ownerType,
                             String title,
                             String providerType,
                             List<String> participants,
                             List<String> spaces,
                             Date startDate,
                             Date endDate) throws InvalidCallException {
    CallInfo current = requireCall(id);
    IdentityInfo owner = current.getOwner();
    String type = StringUtils.defaultIfEmpty(ownerType, ownerType(owner));
    String provider = StringUtils.defaultIfEmpty(providerType, current.getProviderType());
    boolean newParticipants = participants != null && !participants.isEmpty();
    if (OWNER_TYPE_SPACEEVENT.equals(type) && (newParticipants || spaces != null && !spaces.isEmpty())) {
      owner = spaceEventInfo(StringUtils.defaultIfEmpty(ownerId, owner.getId()), id, toArray(participants), toArray(spaces));
    }
    CallInfo call = new CallInfo(id, StringUtils.defaultIfEmpty(title, current.getTitle()), owner, provider);
    call.setState(current.getState());
    call.setLastDate(current.getLastDate());
    call.setCallerId(current.getCallerId());
    call.setInviteId(current.getInviteId());
    call.setStartDate(startDate != null ? startDate : current.getStartDate());
    call.setEndDate(endDate != null ? endDate : current.getEndDate());
    Collection<UserInfo> parts = newParticipants && !isGroup(owner) ? createParticipants(provider, participants)
                                                                    : current.getParticipants();
    for (UserInfo part : parts) {
      UserInfo existing = participant(current, part.getId());
      part.setState(existing != null ? existing.getState() : USER_STATE_LEAVED);
      part.setClientId(existing != null ? existing.getClientId() : null);
      call.addParticipant(part);
    }
    stored(id, () -> updateCallAndOrigins(call));
    return call;
  }

  /**
   * Stores a changed call with its participants and origins.
   *
   * @param call the call
   */
  void updateCallAndOrigins(CallInfo call) {
    syncMembersAndParticipants(call);
    tx(() -> {
      List<String> ids = call.getParticipants().stream().map(UserInfo::getId).toList();
      participantsStorage.findCallParts(call.getId())
                         .stream()
                         .filter(part -> !ids.contains(part.getId()))
                         .forEach(participantsStorage::delete);
      saveParticipants(call, () -> updateCallEntity(call));
      saveOrigins(call);
    });
  }

  /**
   * Adds the members of a group owner that are not yet participants of its call.
   *
   * @param call the call
   */
  void syncMembersAndParticipants(CallInfo call) {
    if (call.getOwner() instanceof GroupInfo group) {
      for (UserInfo member : group.getMembers().values()) {
        if (participant(call, member.getId()) == null) {
          if (member.getState() == null) {
            member.setState(USER_STATE_LEAVED);
          }
          call.addParticipant(member);
        }
      }
    }
  }

  /**
   * Stores a started call with its participants.
   *
   * @param call the call
   */
  void updateCallAndParticipants(CallInfo call) {
    tx(() -> saveParticipants(call, () -> updateCallEntity(call)));
  }

  /**
   * Adds a user to a call, if not already in it.
   *
   * @param callId the call id
   * @param participantId the user id
   * @throws ParticipantNotFoundException if not a user
   */
  public void addParticipant(String callId, String participantId) throws ParticipantNotFoundException {
    UserInfo user = userInfo(participantId);
    if (user == null) {
      throw new ParticipantNotFoundException("User " + participantId + " not found");
    }
    user.setState(USER_STATE_LEAVED);
    tx(() -> saveParticipant(callId, user, false));
  }

  /**
   * Adds a guest, someone who is not a user, to a call, if not already in it.
   *
   * @param callId the call id
   * @param guestId the guest id
   * @throws InvalidCallException if the call is not found or cannot be read
   */
  public void addGuest(String callId, String guestId) throws InvalidCallException {
    if (userInfo(guestId) != null) {
      throw new InvalidCallException(guestId + " is a user, not a guest");
    }
    requireCall(callId);
    GuestInfo guest = new GuestInfo(guestId);
    guest.setState(USER_STATE_LEAVED);
    tx(() -> saveParticipant(callId, guest, false));
  }

  /**
   * Replaces the invites of a call.
   *
   * @param callId the call id
   * @param invites the identities invited
   * @throws InvalidCallException if the call is not found or cannot be read
   */
  public void updateInvites(String callId, List<InvitedIdentity> invites) throws InvalidCallException {
    CallInfo call = requireCall(callId);
    String inviteId = StringUtils.defaultIfEmpty(call.getInviteId(), UUID.randomUUID().toString());
    tx(() -> {
      inviteStorage.findCallInvites(callId).forEach(inviteStorage::delete);
      entityManager().flush();
      for (InvitedIdentity invite : invites) {
        inviteStorage.create(new InviteEntity(callId, invite.getIdentity(), invite.getType(), inviteId));
      }
    });
    call.setInviteId(inviteId);
  }

  /**
   * Replaces the participants of a call.
   *
   * @param callId the call id
   * @param participantIds the ids of the participants, users or guests
   * @throws CallNotFoundException if the call is not found
   */
  public void updateParticipants(String callId, List<String> participantIds) throws CallNotFoundException {
    List<UserInfo> parts = new ArrayList<>();
    for (String id : participantIds) {
      UserInfo user = userInfo(id);
      UserInfo part = user != null ? user : new GuestInfo(id);
      part.setState(USER_STATE_LEAVED);
      parts.add(part);
    }
    if (storage(() -> callStorage.find(callId)) == null) {
      throw new CallNotFoundException("Call " + callId + " not found");
    }
    tx(() -> {
      participantsStorage.findCallParts(callId)
                         .stream()
                         .filter(part -> !participantIds.contains(part.getId()))
                         .forEach(participantsStorage::delete);
      for (UserInfo part : parts) {
        saveParticipant(callId, part, false);
      }
    });
  }

  /**
   * Stores a participant of a call.
   *
   * @param callId the call id
   * @param participant the participant
   */
  void updateParticipant(String callId, UserInfo participant) {
    tx(() -> saveParticipant(callId, participant, true));
  }

  /**
   * Starts a call for the current user, with no alert.
   *
   * @param id the call id
   * @param clientId the client the user starts it from
   * @return the call
   * @throws InvalidCallException if the call is not found or cannot be read or stored
   */
  public CallInfo startCall(String id, String clientId) throws InvalidCallException {
    CallInfo call = requireCall(id);
    return startCall(call, currentUserId(), clientId, false);
  }

  /**
   * Starts a call: the user joins it and, on alert, the other participants are invited.
   *
   * @param call the call
   * @param userId the user who starts it
   * @param clientId the client the user starts it from
   * @param alert alert the other participants
   * @return the call
   * @throws InvalidCallException if the call cannot be stored
   */
  public CallInfo startCall(CallInfo call, String userId, String clientId, boolean alert) throws InvalidCallException {
    call.setLastDate(new Date());
    call.setState(CALL_STATE_STARTED);
    boolean alerting = alert && !OWNER_TYPE_SPACEEVENT.equals(ownerType(call.getOwner()));
    syncMembersAndParticipants(call);
    for (UserInfo part : call.getParticipants()) {
      if (part.getId().equals(userId)) {
        part.setState(USER_STATE_JOINED);
        if (alert) {
          part.setStarterClientId(clientId);
        } else {
          part.addClientId(clientId);
        }
      } else if (alerting && !(part instanceof GuestInfo)) {
        part.setState(USER_STATE_INVITED);
        part.setClientId(null);
      }
    }
    call.setCallerId(alerting ? userId : null);
    stored(call.getId(), () -> updateCallAndParticipants(call));
    if (alerting) {
      scheduleMissedCall(call.getId(), userId, call.getLastDate());
    }
    notifyUserCallStateChanged(call, userId, CALL_STATE_STARTED);
    return call;
  }

  /**
   * A user joins a call, starting it if needed.
   *
   * @param id the call id
   * @param userId the user id
   * @param clientId the client the user joins from
   * @return the call
   * @throws InvalidCallException if the call or the participant is not found, or the storage fails
   */
  public CallInfo joinCall(String id, String userId, String clientId) throws InvalidCallException {
    CallInfo call = requireCall(id);
    UserInfo part = participant(call, userId);
    if (part == null && isGroup(call.getOwner())) {
      part = ((GroupInfo) call.getOwner()).getMembers().get(userId);
      if (part != null) {
        call.addParticipant(part);
      }
    }
    if (part == null) {
      throw new ParticipantNotFoundException("User " + userId + " is not a participant of call " + id);
    }
    if (!CALL_STATE_STARTED.equals(call.getState())) {
      return startCall(call, userId, clientId, false);
    }
    part.setState(USER_STATE_JOINED);
    part.addClientId(clientId);
    try {
      updateParticipant(id, part);
    } catch (StorageException e) {
      throw invalidCall(id, e);
    }
    for (UserInfo other : call.getParticipants()) {
      for (UserCallListener listener : listeners(other.getId())) {
        listener.onPartJoined(id, call.getProviderType(), call.getOwner().getId(), ownerType(call.getOwner()), userId);
      }
    }
    return call;
  }

  /**
   * A user leaves a call from a client, or from every client when none is given. The call stops when it
   * is a user call, or when nobody stays in a group call.
   *
   * @param id the call id
   * @param userId the user id
   * @param clientId the client the user leaves from, or {@code null}
   * @return the call
   * @throws InvalidCallException if the call or the participant is not found, or the storage fails
   */
  public CallInfo leaveCall(String id, String userId, String clientId) throws InvalidCallException {
    CallInfo call = requireCall(id);
    UserInfo part = requireParticipant(call, userId);
    try {
      if (clientId != null) {
        if (part.hasSameClientId(clientId)) {
          part.removeClientId(clientId);
          if (part.hasJoinedClientIds()) {
            updateParticipant(id, part);
            return call;
          }
        } else if (part.getClientId() != null || USER_STATE_LEAVED.equals(part.getState())) {
          return call;
        }
      }
      part.setState(USER_STATE_LEAVED);
      part.setClientId(null);
      updateParticipant(id, part);
      for (UserInfo other : call.getParticipants()) {
        fireLeaved(other.getId(), call, userId);
      }
      if (isToStop(call)) {
        if (leaveGraceTime > 0) {
          missedCallTimer.schedule(() -> inRequest(() -> stopLeftCall(id, userId)), leaveGraceTime, TimeUnit.SECONDS);
        } else {
          stopCall(call, userId, !isGroup(call.getOwner()));
        }
      }
    } catch (StorageException e) {
      throw invalidCall(id, e);
    }
    return call;
  }

  /**
   * @return {@code true} for a user call, or a group call nobody is in
   */
  private static boolean isToStop(CallInfo call) {
    return !isGroup(call.getOwner()) || idsInState(call, USER_STATE_JOINED).isEmpty();
  }

  /**
   * Stops a call left a grace time ago, unless its user came back.
   */
  private void stopLeftCall(String id, String userId) {
    CallInfo call = getCall(id);
    UserInfo part = call == null ? null : participant(call, userId);
    if (part != null && CALL_STATE_STARTED.equals(call.getState()) && !USER_STATE_JOINED.equals(part.getState())
        && isToStop(call)) {
      stopCall(call, userId, !isGroup(call.getOwner()));
    }
  }

  /**
   * A user leaves a call from a client whose connection ended, if the user is in the call from it.
   *
   * @param id the call id
   * @param userId the user id
   * @param clientId the client
   * @return the call
   * @throws InvalidCallException if the call or the participant is not found, or the storage fails
   */
  public CallInfo leaveCallFromClient(String id, String userId, String clientId) throws InvalidCallException {
    CallInfo call = getCall(id);
    UserInfo part = call == null ? null : participant(call, userId);
    return part != null && part.hasSameClientId(clientId) ? leaveCall(id, userId, clientId) : call;
  }

  /**
   * A user declines an incoming call: the caller is told of a first decline, the other clients of the
   * user stop alerting.
   *
   * @param id the call id
   * @param userId the user id
   * @param clientId the client the user declines from
   * @return the call
   * @throws InvalidCallException if the call or the participant is not found, or the storage fails
   */
  public CallInfo declineCall(String id, String userId, String clientId) throws InvalidCallException {
    CallInfo call = requireCall(id);
    UserInfo part = requireParticipant(call, userId);
    if (!CALL_STATE_STARTED.equals(call.getState()) || USER_STATE_JOINED.equals(part.getState())) {
      return call;
    }
    if (!isGone(part)) {
      if (call.getCallerId() == null) {
        part.setState(USER_STATE_DECLINED);
        stored(id, () -> updateParticipant(id, part));
      } else if (USER_STATE_INVITED.equals(part.getState())) {
        int marked;
        try {
          marked = participantsStorage.markParticipantDeclined(id, userId);
        } catch (PersistenceException e) {
          throw invalidCall(id, new StorageException("Cannot save the decline of " + userId, e));
        }
        if (marked == 1) {
          part.setState(USER_STATE_DECLINED);
          notifyEvent(EVENT_CALL_DECLINED,
                      call,
                      Map.of("user_id", call.getCallerId(), "decliner_id", userId, "status", "ok"));
        }
      }
    }
    fireLeaved(userId, call, userId);
    return call;
  }

  /**
   * @param participant a participant
   * @return {@code true} if the participant declined the call
   */
  boolean isGone(UserInfo participant) {
    return USER_STATE_DECLINED.equals(participant.getState()) || USER_STATE_DECLINED_NOTIFIED.equals(participant.getState());
  }

  /**
   * Stops a call, stopped by the current user or else by its caller.
   *
   * @param id the call id
   * @param remove remove the call from the storage
   * @return the call
   * @throws InvalidCallException if the call is not found, or the storage fails
   */
  public CallInfo stopCall(String id, boolean remove) throws InvalidCallException {
    CallInfo call = requireCall(id);
    String current = currentUserId();
    String stopper = current == null || IdentityConstants.ANONIM.equals(current) ? call.getCallerId() : current;
    stored(id, () -> stopCall(call, stopper, remove));
    Map<String, String> data = new HashMap<>();
    data.put("user_id", stopper);
    broadcast(EVENT_CALL_STOPPED, call, data);
    return call;
  }

  /**
   * Stops a call and hands its still invited participants and its decliners to the timer. A removed call
   * is marked before its removal.
   *
   * @param call the call
   * @param userId the user who stops it, or {@code null}
   * @param remove remove the call from the storage
   */
  void stopCall(CallInfo call, String userId, boolean remove) {
    List<String> invited = idsInState(call, USER_STATE_INVITED);
    String callerId = call.getCallerId();
    call.setState(CALL_STATE_STOPPED);
    for (UserInfo part : call.getParticipants()) {
      if (USER_STATE_JOINED.equals(part.getState())) {
        part.setState(USER_STATE_LEAVED);
        part.setClientId(null);
      }
    }
    if (remove) {
      List<String> missed = new ArrayList<>();
      List<String> decliners = List.of();
      if (callerId != null) {
        Date bound = latestStart(call.getLastDate());
        for (String id : invited) {
          if (mark(() -> participantsStorage.markParticipantMissed(call.getId(), id, bound), id)) {
            missed.add(id);
          }
        }
        decliners = markDeclinesClosedOnStop(call);
      }
      try {
        txStopCall(call, true);
      } catch (PersistenceException e) {
        throw new StorageException("Cannot remove call " + call.getId(), e);
      } finally {
        if (!missed.isEmpty()) {
          scheduleStoppedMissedCall(call, missed, true);
        }
        if (!decliners.isEmpty()) {
          scheduleStoppedDeclinesClosed(call, decliners);
        }
      }
    } else {
      try {
        txStopCall(call, false);
      } catch (PersistenceException e) {
        throw new StorageException("Cannot stop call " + call.getId(), e);
      }
      if (callerId != null) {
        if (!invited.isEmpty()) {
          scheduleStoppedMissedCall(call, invited, false);
        }
        List<String> decliners = markDeclinesClosedOnStop(call);
        if (!decliners.isEmpty()) {
          scheduleStoppedDeclinesClosed(call, decliners);
        }
      }
    }
    notifyUserCallStateChanged(call, userId, CALL_STATE_STOPPED);
  }

  /**
   * Stores a stopped call, or removes it.
   *
   * @param call the call
   * @param remove remove the call
   */
  void txStopCall(CallInfo call, boolean remove) {
    tx(() -> {
      if (remove) {
        deleteCall(call.getId());
      } else {
        saveParticipants(call, () -> updateCallEntity(call));
      }
    });
  }

  /**
   * Marks as notified the decliners of a call, read from the storage.
   *
   * @param call the call
   * @return the ids marked
   */
  List<String> markDeclinesClosedOnStop(CallInfo call) {
    return markDeclines(call.getId(), latestStart(call.getLastDate()));
  }

  private List<String> markDeclines(String callId, Date bound) {
    List<String> marked = new ArrayList<>();
    List<String> decliners;
    try {
      decliners = participantsStorage.findDeclinedParticipantIds(callId);
    } catch (PersistenceException e) {
      LOG.warn("Cannot read the declines of call {}", callId, e);
      return marked;
    }
    for (String id : decliners) {
      if (mark(() -> participantsStorage.markParticipantDeclinedNotified(callId, id, bound), id)) {
        marked.add(id);
      }
    }
    return marked;
  }

  /**
   * @return {@code true} if the storage mark changed the participant
   */
  private static boolean mark(Supplier<Integer> mark, String participantId) {
    try {
      return mark.get() == 1;
    } catch (PersistenceException e) {
      LOG.warn("Cannot mark the participant {}", participantId, e);
      return false;
    }
  }

  /**
   * @return the latest start a check or a mark applies to: a second after the given one
   */
  private static Date latestStart(Date startedAt) {
    return new Date(startedAt.getTime() + 1000);
  }

  // ---------------------------------------------------------------- missed calls

  /**
   * Schedules the missed-call check of a call start, once the incoming call alert timed out.
   *
   * @param callId the call id
   * @param callerId the caller id
   * @param startedAt the call start
   */
  void scheduleMissedCall(String callId, String callerId, Date startedAt) {
    missedCallTimer.schedule(() -> checkMissedCall(callId, callerId, startedAt),
                             getMissedCallCheckDelay(),
                             TimeUnit.MILLISECONDS);
  }

  /**
   * Notifies the participants who missed a call start, then reports its declines to the caller.
   *
   * @param callId the call id
   * @param callerId the caller id
   * @param startedAt the call start
   */
  void checkMissedCall(String callId, String callerId, Date startedAt) {
    inRequest(() -> {
      try {
        notifyMissedCall(callId, callerId, startedAt);
      } catch (Exception e) {
        LOG.warn("Cannot notify the missed call {}", callId, e);
      }
      notifyDeclinesClosed(callId, callerId, startedAt);
    });
  }

  /**
   * Marks missed and notifies the participants still invited by a call start.
   *
   * @param callId the call id
   * @param callerId the caller id
   * @param startedAt the call start
   * @throws InvalidCallException if the call cannot be read
   */
  void notifyMissedCall(String callId, String callerId, Date startedAt) throws InvalidCallException {
    CallInfo call = startedCall(callId, startedAt);
    if (call != null) {
      Date bound = latestStart(startedAt);
      for (UserInfo part : call.getParticipants()) {
        if (USER_STATE_INVITED.equals(part.getState())
            && mark(() -> participantsStorage.markParticipantMissed(callId, part.getId(), bound), part.getId())) {
          part.setState(USER_STATE_MISSED);
          notifyEvent(EVENT_CALL_MISSED, call, Map.of("user_id", part.getId(), "caller_id", callerId, "status", "ok"));
        }
      }
    }
  }

  /**
   * Reports to the caller the declines of a call start.
   *
   * @param callId the call id
   * @param callerId the caller id
   * @param startedAt the call start
   * @throws InvalidCallException if the call cannot be read
   */
  void notifyDeclinesClosed(String callId, String callerId, Date startedAt) throws InvalidCallException {
    CallInfo call = startedCall(callId, startedAt);
    if (call != null) {
      List<String> decliners = markDeclines(callId, latestStart(startedAt));
      if (!decliners.isEmpty()) {
        notifyDeclinesClosed(call, callerId, decliners);
      }
    }
  }

  private void notifyDeclinesClosed(CallInfo call, String callerId, List<String> decliners) {
    notifyEvent(EVENT_CALL_DECLINES_CLOSED,
                call,
                Map.of("user_id", callerId, "decliner_ids", String.join(",", decliners), "status", "ok"));
  }

  /**
   * @return the call still started by the given start, or {@code null}
   */
  private CallInfo startedCall(String callId, Date startedAt) throws InvalidCallException {
    CallInfo call = getCall(callId);
    return call != null && CALL_STATE_STARTED.equals(call.getState())
        && !call.getLastDate().after(latestStart(startedAt)) ? call : null;
  }

  /**
   * Schedules at once the notification of the participants still invited when a call stopped.
   *
   * @param call the call
   * @param participantIds the participants
   * @param removed the call was removed
   */
  void scheduleStoppedMissedCall(CallInfo call, List<String> participantIds, boolean removed) {
    missedCallTimer.execute(() -> checkStoppedMissedCall(call, participantIds, removed));
  }

  /**
   * Notifies, in a request, the participants still invited when a call stopped.
   *
   * @param call the call
   * @param participantIds the participants
   * @param removed the call was removed
   */
  void checkStoppedMissedCall(CallInfo call, List<String> participantIds, boolean removed) {
    inRequest(() -> notifyStoppedMissedCall(call, participantIds, removed));
  }

  /**
   * Notifies the participants still invited when a call stopped: those of a kept call once marked, those of
   * a removed call, marked before, at once.
   *
   * @param call the call
   * @param participantIds the participants
   * @param removed the call was removed
   */
  void notifyStoppedMissedCall(CallInfo call, List<String> participantIds, boolean removed) {
    Date bound = latestStart(call.getLastDate());
    for (String id : participantIds) {
      if (removed) {
        notifyEvent(EVENT_CALL_MISSED, call, Map.of("user_id", id, "caller_id", call.getCallerId(), "status", "ok"));
      } else if (mark(() -> participantsStorage.markParticipantMissedAtStop(call.getId(), id, bound), id)) {
        notifyEvent(EVENT_CALL_MISSED,
                    call,
                    Map.of("user_id", id, "caller_id", call.getCallerId(), "call_ended", "true", "status", "ok"));
      }
    }
  }

  /**
   * Schedules at once the report to the caller of the declines of a stopped call.
   *
   * @param call the call
   * @param declinerIds the decliners
   */
  void scheduleStoppedDeclinesClosed(CallInfo call, List<String> declinerIds) {
    missedCallTimer.execute(() -> inRequest(() -> notifyDeclinesClosed(call, call.getCallerId(), declinerIds)));
  }

  /**
   * Runs a task in a container request, logging its failure.
   */
  private static void inRequest(Task task) {
    RequestLifeCycle.begin(PortalContainer.getInstance());
    try {
      task.run();
    } catch (Exception e) {
      LOG.warn("Web conferencing task failed", e);
    } finally {
      RequestLifeCycle.end();
    }
  }

  /**
   * A task that may fail.
   */
  @FunctionalInterface
  private interface Task {
    void run() throws Exception;
  }

  // ---------------------------------------------------------------- listeners and events

  /**
   * Adds the listener of the calls of a user.
   *
   * @param listener the listener
   */
  void addUserCallListener(UserCallListener listener) {
    userListeners.computeIfAbsent(listener.getUserId(), userId -> new CopyOnWriteArrayList<>()).add(listener);
  }

  private List<UserCallListener> listeners(String userId) {
    return userListeners.getOrDefault(userId, List.of());
  }

  private void fireLeaved(String userId, CallInfo call, String partId) {
    for (UserCallListener listener : listeners(userId)) {
      listener.onPartLeaved(call.getId(), call.getProviderType(), call.getOwner().getId(), ownerType(call.getOwner()), partId);
    }
  }

  /**
   * Tells the listeners of a user that a call state changed.
   *
   * @param userId the user id
   * @param callId the call id
   * @param providerType the provider type
   * @param callState the call state
   * @param ownerId the owner id
   * @param ownerType the owner type
   */
  void fireUserCallStateChanged(String userId,
                                String callId,
                                String providerType,
                                String callState,
                                String ownerId,
                                String ownerType) {
    for (UserCallListener listener : listeners(userId)) {
      listener.onCallStateChanged(callId, providerType, callState, ownerId, ownerType);
    }
  }

  /**
   * Tells the participants, but the one who changed it, that a call state changed.
   *
   * @param call the call
   * @param initiatorId the user who changed the state, or {@code null}
   * @param callState the call state
   */
  void notifyUserCallStateChanged(CallInfo call, String initiatorId, String callState) {
    for (UserInfo part : call.getParticipants()) {
      if (!part.getId().equals(initiatorId)) {
        fireUserCallStateChanged(part.getId(),
                                 call.getId(),
                                 call.getProviderType(),
                                 callState,
                                 call.getOwner().getId(),
                                 ownerType(call.getOwner()));
      }
    }
  }

  /**
   * Broadcasts a notification event of a call that has an owner.
   */
  private void notifyEvent(String event, CallInfo call, Map<String, String> data) {
    if (call.getOwner() != null) {
      broadcast(event, call, data);
    }
  }

  private void broadcast(String event, CallInfo call, Map<String, String> data) {
    try {
      listenerService.broadcast(event, call, data);
    } catch (Exception e) {
      LOG.warn("Cannot broadcast {} of call {}", event, call == null ? null : call.getId(), e);
    }
  }

  // ---------------------------------------------------------------- storage

  /**
   * Copies a call into its entity.
   *
   * @param call the call
   * @param entity the entity
   */
  void syncCallEntity(CallInfo call, CallEntity entity) {
    entity.setTitle(call.getTitle());
    entity.setProviderType(call.getProviderType());
    entity.setOwnerId(call.getOwner().getId());
    entity.setOwnerType(ownerType(call.getOwner()));
    entity.setIsGroup(isGroup(call.getOwner()));
    entity.setState(call.getState());
    entity.setLastDate(call.getLastDate());
    entity.setStartDate(call.getStartDate());
    entity.setEndDate(call.getEndDate());
    entity.setCallerId(call.getCallerId());
  }

  /**
   * Builds a call out of its entity.
   *
   * @param entity the entity
   * @param withParticipants read its participants too
   * @return the call
   */
  CallInfo readCallEntity(CallEntity entity, boolean withParticipants) {
    String id = entity.getId();
    String ownerId = entity.getOwnerId();
    IdentityInfo owner = switch (entity.getOwnerType()) {
    case OWNER_TYPE_SPACE -> spaceInfo(ownerId, id);
    case OWNER_TYPE_SPACEEVENT -> spaceEventInfo(ownerId, id, originIds(id, UserInfo.TYPE_NAME), originIds(id, OWNER_TYPE_SPACE));
    case OWNER_TYPE_CHATROOM -> new RoomInfo(ownerId, entity.getTitle());
    default -> userInfo(ownerId);
    };
    CallInfo call = new CallInfo(id, entity.getTitle(), owner, entity.getProviderType());
    call.setState(entity.getState());
    call.setLastDate(entity.getLastDate());
    call.setStartDate(entity.getStartDate());
    call.setEndDate(entity.getEndDate());
    call.setCallerId(entity.getCallerId());
    if (withParticipants) {
      for (ParticipantEntity stored : participantsStorage.findCallParts(id)) {
        UserInfo part = UserInfo.TYPE_NAME.equals(stored.getType()) ? userInfo(stored.getId()) : new GuestInfo(stored.getId());
        if (part != null) {
          part.setState(stored.getState());
          part.setClientId(stored.getClientId());
          call.addParticipant(part);
          if (owner instanceof RoomInfo room) {
            room.addMember(part);
          }
        }
      }
    }
    call.setInviteId(getInviteId(id));
    return call;
  }

  private String[] originIds(String callId, String type) {
    return originsStorage.findCallOrigins(callId, type).stream().map(OriginEntity::getId).toArray(String[]::new);
  }

  /**
   * Reads the invite id of a call, the key of its guest links.
   *
   * @param callId the call id
   * @return the invite id, or {@code null}
   */
  String getInviteId(String callId) {
    List<InviteEntity> invites = inviteStorage.findCallInvites(callId);
    return invites.isEmpty() ? null : invites.get(0).getInvitationId();
  }

  private void updateCallEntity(CallInfo call) {
    CallEntity entity = callStorage.find(call.getId());
    if (entity == null) {
      throw new PersistenceException("Call " + call.getId() + " not stored");
    }
    syncCallEntity(call, entity);
    callStorage.update(entity);
  }

  private void deleteCall(String id) {
    participantsStorage.deleteCallParts(id);
    originsStorage.deleteCallOrigins(id);
    inviteStorage.deleteCallInvites(id);
    CallEntity entity = callStorage.find(id);
    if (entity != null) {
      callStorage.delete(entity);
    }
  }

  private void saveOrigins(CallInfo call) {
    if (call.getOwner() instanceof SpaceEventInfo event && event.origins != null) {
      originsStorage.deleteCallOrigins(call.getId());
      event.origins.forEach(originsStorage::create);
    }
  }

  /**
   * Stores the participants of a call: the stored ones are updated, then the call is written and the new
   * ones are created.
   */
  private void saveParticipants(CallInfo call, Runnable writeCall) {
    List<ParticipantEntity> created = new ArrayList<>();
    for (UserInfo part : call.getParticipants()) {
      ParticipantEntity stored = participantsStorage.find(new ParticipantId(part.getId(), call.getId()));
      ParticipantEntity entity = syncParticipantEntity(call.getId(), part, stored);
      if (stored == null) {
        created.add(entity);
      } else {
        participantsStorage.update(entity);
      }
    }
    writeCall.run();
    created.forEach(participantsStorage::create);
  }

  private void saveParticipant(String callId, UserInfo participant, boolean update) {
    ParticipantEntity stored = participantsStorage.find(new ParticipantId(participant.getId(), callId));
    if (stored == null) {
      participantsStorage.create(syncParticipantEntity(callId, participant, null));
    } else if (update) {
      participantsStorage.update(syncParticipantEntity(callId, participant, stored));
    }
  }

  /**
   * Copies a participant into its stored entity, or into a new one when none is given.
   */
  private static ParticipantEntity syncParticipantEntity(String callId, UserInfo participant, ParticipantEntity stored) {
    ParticipantEntity entity = stored;
    if (entity == null) {
      entity = new ParticipantEntity();
      entity.setId(participant.getId());
      entity.setCallId(callId);
    }
    entity.setType(participant.getType());
    entity.setState(participant.getState());
    entity.setClientId(participant.getClientId());
    return entity;
  }

  private static jakarta.persistence.EntityManager entityManager() {
    return ExoContainerContext.getCurrentContainer()
                              .getComponentInstanceOfType(EntityManagerService.class)
                              .getEntityManager();
  }

  /**
   * Runs a storage work in a transaction begun unless one is active: a failure is a {@link StorageException}.
   */
  private static void tx(Runnable work) {
    EntityTransaction transaction = entityManager().getTransaction();
    boolean begun = !transaction.isActive();
    if (begun) {
      transaction.begin();
    }
    try {
      work.run();
      if (begun) {
        transaction.commit();
      }
    } catch (RuntimeException e) {
      if (begun && transaction.isActive()) {
        transaction.rollback();
      }
      throw e instanceof PersistenceException ? new StorageException("Storage error: " + e.getMessage(), e) : e;
    }
  }

  /**
   * Runs a storage read: a failure is a {@link StorageException}.
   */
  private static <T> T storage(Supplier<T> read) {
    try {
      return read.get();
    } catch (PersistenceException e) {
      throw new StorageException("Storage error: " + e.getMessage(), e);
    }
  }

  // ---------------------------------------------------------------- recordings

  /**
   * Saves an uploaded call recording in the folder of the call owner, stamped with its call, then
   * broadcasts the outcome.
   *
   * @param info the recording
   * @param request the upload request
   * @throws UploadFileException if the upload or the saving fails
   */
  public void uploadFile(UploadFileInfo info, HttpServletRequest request) throws UploadFileException {
    String uploadId = UUID.randomUUID().toString();
    uploadService.addUploadLimit(uploadId, uploadLimitMb);
    try {
      uploadService.createUploadResource(uploadId, request);
    } catch (FileUploadException e) {
      throw new UploadFileException("Cannot upload the recording of call " + info.getCallId(), e);
    } finally {
      uploadService.removeUploadLimit(uploadId);
    }
    UploadResource resource = uploadService.getUploadResource(uploadId);
    Map<String, String> data = new HashMap<>();
    data.put("type", info.getType());
    data.put("identity", info.getIdentity());
    data.put("status", "ko");
    CallInfo call = null;
    try {
      call = getCall(info.getCallId());
      if (resource.getStatus() == UploadResource.UPLOADED_STATUS) {
        saveRecording(info, resource, call);
        data.put("status", "ok");
        data.put("file_name", resource.getFileName());
      } else {
        LOG.warn("The recording upload of call {} failed, {} bytes", info.getCallId(), resource.getEstimatedSize());
      }
    } catch (Exception e) {
      throw new UploadFileException("Cannot save the recording of call " + info.getCallId(), e);
    } finally {
      broadcast(EVENT_CALL_RECORDED, call, data);
      uploadService.removeUploadResource(uploadId);
    }
  }

  private void saveRecording(UploadFileInfo info, UploadResource resource, CallInfo call) throws Exception {
    Identity uploader = identityRegistry.getIdentity(info.getUser());
    if (uploader == null || call == null) {
      throw new IllegalAccessException("Unknown uploader " + info.getUser() + " or call " + info.getCallId());
    }
    checkRecordingsAccess(call, info.getUser());
    Node rootFolder = getRootFolderNode(info.getIdentity(), info.getType());
    ManageableRepository repository = repositoryService.getCurrentRepository();
    ConversationState previous = ConversationState.getCurrent();
    ConversationState.setCurrent(new ConversationState(uploader));
    try (InputStream content = new FileInputStream(resource.getStoreLocation())) {
      Session session = sessionProviders.getSessionProvider(null)
                                        .getSession(repository.getConfiguration().getDefaultWorkspaceName(), repository);
      Node documents = (Node) session.getItem(rootFolder.getPath());
      Node folder;
      if (documents.hasNode(CallRecordingStorage.RECORDINGS_FOLDER)) {
        folder = documents.getNode(CallRecordingStorage.RECORDINGS_FOLDER);
        if (!folder.isNodeType(NT_UNSTRUCTURED) && !folder.isNodeType(NT_FOLDER)) {
          throw new RepositoryException("The recordings folder of " + rootFolder.getPath() + " is not a folder");
        }
      } else {
        folder = documents.addNode(CallRecordingStorage.RECORDINGS_FOLDER, NT_UNSTRUCTURED);
      }
      Node file = folder.addNode(resource.getFileName(), "nt:file");
      Node fileContent = file.addNode("jcr:content", "nt:resource");
      Calendar now = Calendar.getInstance();
      fileContent.setProperty("jcr:data", content);
      fileContent.setProperty("jcr:mimeType", StringUtils.defaultIfBlank(resource.getMimeType(), "video/mp4"));
      fileContent.setProperty("jcr:lastModified", now);
      Long duration = Mp4DurationReader.readSeconds(resource.getStoreLocation());
      recordingStorage.stamp(file, info.getCallId(), call, info, now, duration);
      documents.save();
    } finally {
      ConversationState.setCurrent(previous);
    }
  }

  /**
   * Gets the folder holding the recordings of a call owner: the Documents of a space, or the private folder
   * of a user.
   *
   * @param identity the owner: a social identity id for a planned event, a space pretty name for a space, a
   *          user id otherwise
   * @param type the owner type
   * @return the folder, read with a system session
   * @throws RepositoryException if the folder is not found
   */
  Node getRootFolderNode(String identity, String type) throws RepositoryException {
    ManageableRepository repository = repositoryService.getCurrentRepository();
    SessionProvider provider = sessionProviders.getSystemSessionProvider(null);
    Session session = provider.getSession(repository.getConfiguration().getDefaultWorkspaceName(), repository);
    String spaceName = OWNER_TYPE_SPACE.equals(type) ? identity : null;
    String userId = identity;
    if (OWNER_TYPE_SPACEEVENT.equals(type)) {
      org.welvelix.social.core.identity.model.Identity host = socialIdentityManager.getIdentity(identity);
      if (host == null) {
        throw new RepositoryException("Host " + identity + " not found");
      }
      spaceName = SPACE_PROVIDER.equals(host.getProviderId()) ? host.getRemoteId() : null;
      userId = host.getRemoteId();
    }
    if (spaceName != null) {
      Space space = spaceService().getSpaceByPrettyName(spaceName);
      if (space == null) {
        throw new RepositoryException("Space " + spaceName + " not found");
      }
      return ((Node) session.getItem(nodeCreator.getJcrPath("groupsPath") + space.getGroupId())).getNode("Documents");
    }
    try {
      return nodeCreator.getUserNode(provider, userId).getNode(nodeCreator.getJcrPath("userPrivate"));
    } catch (RepositoryException e) {
      throw e;
    } catch (Exception e) {
      throw new RepositoryException("Cannot read the folder of user " + userId, e);
    }
  }

  /**
   * Lists the recordings of the call of a meeting link.
   *
   * @param url the meeting link
   * @param userId the user listing them
   * @param from the earliest recording date, or {@code null}
   * @param to the end of the range, or {@code null}
   * @return the recordings
   * @throws ObjectNotFoundException if no active provider knows the link, or the call is not found
   * @throws IllegalAccessException if the user may not read them
   */
  public List<RecordingInfo> getCallRecordingsByConference(String url,
                                                           String userId,
                                                           Date from,
                                                           Date to) throws ObjectNotFoundException,
                                                                    IllegalAccessException {
    if (StringUtils.isBlank(url)) {
      throw new IllegalArgumentException(RECORDINGS_CODE + "invalidUrl");
    }
    ConferenceCall conference = findCallByUrl(url);
    if (conference == null) {
      throw new ObjectNotFoundException(RECORDINGS_CODE + "otherProvider");
    }
    return getCallRecordings(conference.callId(), userId, from, to);
  }

  /**
   * Lists the recordings of a call a user may read, newest first, the grace added to the end of the range.
   *
   * @param callId the call id
   * @param userId the user listing them
   * @param from the earliest recording date, or {@code null}
   * @param to the end of the range, or {@code null}
   * @return the recordings
   * @throws ObjectNotFoundException if the call is not found
   * @throws IllegalAccessException if the user may not read them
   */
  public List<RecordingInfo> getCallRecordings(String callId,
                                               String userId,
                                               Date from,
                                               Date to) throws ObjectNotFoundException, IllegalAccessException {
    if (StringUtils.isBlank(callId)) {
      throw new IllegalArgumentException(RECORDINGS_CODE + "invalidCallId");
    }
    if (from != null && to != null && from.after(to)) {
      throw new IllegalArgumentException(RECORDINGS_CODE + "invalidRange");
    }
    Identity viewer = viewer(userId);
    CallInfo call;
    try {
      call = getCall(callId);
    } catch (InvalidCallException e) {
      LOG.warn("Cannot read call {}", callId, e);
      call = null;
    }
    if (call == null) {
      throw new ObjectNotFoundException(RECORDINGS_CODE + "callNotFound");
    }
    String groupId = checkRecordingsAccess(call, userId);
    List<RecordingInfo> recordings;
    try {
      recordings = recordingStorage.findRecordings(viewer,
                                                   callId,
                                                   groupId,
                                                   from,
                                                   to == null ? null : new Date(to.getTime() + recordingGraceHours * 3600000L));
    } catch (RepositoryException e) {
      LOG.warn("Cannot read the recordings of call {}", callId, e);
      throw new IllegalStateException(RECORDINGS_CODE + "storageError");
    }
    for (RecordingInfo recording : recordings) {
      recording.setPreviewUrl(buildDocumentPreviewUrl(recording.getDocumentId()));
    }
    return recordings;
  }

  private Identity viewer(String userId) throws IllegalAccessException {
    Identity viewer = userId == null ? null : identityRegistry.getIdentity(userId);
    if (viewer == null) {
      throw new IllegalAccessException(RECORDINGS_CODE + "noIdentity");
    }
    return viewer;
  }

  /**
   * Checks a user may read the recordings of a call: a member of its space, or else a participant.
   *
   * @return the group id of the space of the call, or {@code null}
   */
  private String checkRecordingsAccess(CallInfo call, String userId) throws IllegalAccessException {
    IdentityInfo owner = call.getOwner();
    String groupId = owner instanceof SpaceInfo space ? space.getGroupId()
                                                      : owner instanceof SpaceEventInfo event ? event.getGroupId() : null;
    if (groupId != null) {
      Space space = spaceService().getSpaceByGroupId(groupId);
      if (spaceService().isMember(space, userId) || spaceService().isSuperManager(userId)) {
        return groupId;
      }
      throw new IllegalAccessException(RECORDINGS_CODE + "notSpaceMember");
    }
    if (userId.equals(owner.getId()) || participant(call, userId) != null) {
      return null;
    }
    throw new IllegalAccessException(RECORDINGS_CODE + "notParticipant");
  }

  /**
   * Reads the call a recording file was made in, as a user.
   *
   * @param documentId the file id
   * @param userId the user
   * @return the call, or {@code null} if the file is not a stamped recording the user may read
   * @throws IllegalAccessException if the user has no identity
   */
  public RecordingCall getRecordingCall(String documentId, String userId) throws IllegalAccessException {
    if (StringUtils.isBlank(documentId)) {
      throw new IllegalArgumentException(RECORDINGS_CODE + "invalidDocumentId");
    }
    Identity viewer = viewer(userId);
    try {
      return recordingStorage.findRecordingCall(viewer, documentId);
    } catch (RepositoryException e) {
      LOG.warn("Cannot read the call of recording {}", documentId, e);
      throw new IllegalStateException(RECORDINGS_CODE + "storageError");
    }
  }

  /**
   * Lists the users who attended the call of a recording: the owner and users of a user call, the users of a
   * room, the users a planned event was shared with.
   *
   * @param documentId the recording file id
   * @return the user ids, or {@code null} when there is no clear list: a space audience, an unknown call,
   *         no users or more than {@value #MAX_ATTENDEES}
   */
  public List<String> getRecordingAttendees(String documentId) {
    String callId;
    CallInfo call;
    try {
      callId = recordingStorage.findCallId(documentId);
      call = callId == null ? null : getCall(callId);
    } catch (RepositoryException | InvalidCallException e) {
      LOG.warn("Cannot read the call of recording {}", documentId, e);
      return null;
    }
    if (call == null) {
      return null;
    }
    IdentityInfo owner = call.getOwner();
    String type = isGroup(owner) ? ownerType(owner) : UserInfo.TYPE_NAME;
    Set<String> attendees = new LinkedHashSet<>();
    if (OWNER_TYPE_SPACE.equals(type)) {
      return null;
    } else if (OWNER_TYPE_SPACEEVENT.equals(type)) {
      if (!originsStorage.findCallOrigins(callId, OWNER_TYPE_SPACE).isEmpty()) {
        return null;
      }
      originsStorage.findCallOrigins(callId, UserInfo.TYPE_NAME).forEach(origin -> attendees.add(origin.getId()));
    } else {
      if (!isGroup(owner)) {
        attendees.add(owner.getId());
      }
      participantsStorage.findCallParts(callId)
                         .stream()
                         .filter(part -> UserInfo.TYPE_NAME.equals(part.getType()))
                         .forEach(part -> attendees.add(part.getId()));
    }
    return attendees.isEmpty() || attendees.size() > MAX_ATTENDEES ? null : new ArrayList<>(attendees);
  }

  /**
   * Keeps the users, members of a space, a space recording goes to.
   *
   * @param space the space
   * @param userIds the users
   * @return the members, in the given order
   */
  public List<String> getRecordingRecipients(Space space, List<String> userIds) {
    if (space == null || userIds == null) {
      return new ArrayList<>();
    }
    return userIds.stream().filter(id -> StringUtils.isNotBlank(id) && spaceService().isMember(space, id)).toList();
  }

  /**
   * Builds the absolute URL of a saved recording.
   *
   * @param identity the owner of the call, as in {@link #getRootFolderNode(String, String)}
   * @param fileName the recording file name
   * @param type the owner type
   * @return the URL, or {@code null} if the recording is not found
   */
  public String getRecordingUrl(String identity, String fileName, String type) {
    try {
      Node file = getRootFolderNode(identity, type).getNode(CallRecordingStorage.RECORDINGS_FOLDER + "/" + fileName);
      return buildDocumentPreviewUrl(file.getIdentifier());
    } catch (RepositoryException e) {
      LOG.warn("Cannot find the recording {} of {}", fileName, identity, e);
      return null;
    }
  }

  /**
   * Builds the absolute URL of the preview of a document.
   *
   * @param documentId the document id
   * @return the URL
   */
  String buildDocumentPreviewUrl(String documentId) {
    return CommonsUtils.getCurrentDomain() + "/portal/dw/documents?documentPreviewId=" + documentId;
  }

  // ---------------------------------------------------------------- owner types

  /**
   * A space owning a call.
   */
  public class SpaceInfo extends GroupInfo {

    private final String groupId;

    /**
     * @param space the space
     */
    public SpaceInfo(Space space) {
      super(space.getPrettyName(), space.getDisplayName());
      this.groupId = space.getGroupId();
      setAvatarLink(space.getAvatarUrl());
      setProfileLink(space.getUrl());
    }

    @Override
    public String getType() {
      return OWNER_TYPE_SPACE;
    }

    /**
     * @return the group id of the space
     */
    public String getGroupId() {
      return groupId;
    }
  }

  /**
   * The host, a space or a user, of a planned event owning a call.
   */
  public class SpaceEventInfo extends GroupInfo {

    private final String     groupId;

    /** The users and spaces the event was planned with, when known. */
    private Set<OriginEntity> origins;

    /**
     * @param id the social identity id of the host
     * @param title the title
     * @param groupId the group id of the host space, or {@code null} for a user host
     */
    public SpaceEventInfo(String id, String title, String groupId) {
      super(id, title);
      this.groupId = groupId;
    }

    @Override
    public String getType() {
      return OWNER_TYPE_SPACEEVENT;
    }

    /**
     * @return the group id of the host space, or {@code null} for a personal event
     */
    public String getGroupId() {
      return groupId;
    }
  }

  /**
   * A chat room owning a call.
   */
  public class RoomInfo extends GroupInfo {

    /**
     * @param id the room id
     * @param title the room title
     */
    public RoomInfo(String id, String title) {
      super(id, title);
    }

    @Override
    public String getType() {
      return OWNER_TYPE_CHATROOM;
    }
  }
}
