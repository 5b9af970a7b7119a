/*
 * Turns a call recording event into "CallRecordingPlugin" notifications. The recording of a space
 * call (or of a space event) goes in one notification to the space members among the call's
 * participants, named after the space; the recording of a personal event goes to every
 * participant, named after its host. Chat room and one-to-one recordings go in one notification
 * per participant. Each carries the call title (the owner's name when it has none), its start, the
 * recording status and the path of the recorded file.
 */
package org.welvelix.webconferencing.listeners;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.model.PluginKey;
import org.welvelix.commons.notification.impl.NotificationContextImpl;
import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.services.listener.Event;
import org.welvelix.services.listener.Listener;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.webconferencing.CallInfo;
import org.welvelix.webconferencing.UserInfo;
import org.welvelix.webconferencing.WebConferencingService;
import org.welvelix.webconferencing.notification.plugin.CallRecordingPlugin;
import org.welvelix.webconferencing.notification.utils.NotificationConstants;

/**
 * Listens to the recordings of calls.
 */
public class CallRecordingNotificationListener extends Listener<CallInfo, Map<? extends String, ? extends String>> {

  private final IdentityManager        identityManager;

  private final WebConferencingService webConferencingService;

  private final SpaceService           spaceService;

  /**
   * @param identityManager the identities of the recordings' owners
   * @param webConferencingService the recipients and links of the recordings
   * @param spaceService the spaces of the recordings
   */
  public CallRecordingNotificationListener(IdentityManager identityManager,
                                           WebConferencingService webConferencingService,
                                           SpaceService spaceService) {
    this.identityManager = identityManager;
    this.webConferencingService = webConferencingService;
    this.spaceService = spaceService;
  }

  @Override
  public void onEvent(Event<CallInfo, Map<? extends String, ? extends String>> event) throws Exception {
    CallInfo call = event.getSource();
    if (call == null) {
      return;
    }
    Map<? extends String, ? extends String> data = event.getData();
    String type = data.get("type");
    String identityId = data.get("identity");
    List<String> participantIds = call.getParticipants().stream().map(UserInfo::getId).toList();
    List<List<String>> eachParticipant = participantIds.stream().map(List::of).toList();
    if ("space_event".equals(type)) {
      Identity identity = identityManager.getIdentity(identityId);
      if (identity == null) {
        throw new IllegalStateException("No identity " + identityId + " for the recording");
      }
      if ("space".equals(identity.getProviderId())) {
        notifySpace(call, data, space(identity.getRemoteId()), participantIds);
      } else {
        // A personal event, named after its host
        send(call, data, List.of(participantIds), identity.getProfile().getFullName(), identity.getProfile().getAvatarUrl(), call.getTitle());
      }
    } else if ("space".equals(type)) {
      notifySpace(call, data, space(identityId), participantIds);
    } else if ("user".equals(type)) {
      // A one-to-one call is named after the user it was with
      Identity identity = identityManager.getOrCreateIdentity("organization", identityId);
      String owner = identity == null ? identityId : identity.getProfile().getFullName();
      send(call, data, eachParticipant, owner, identity == null ? null : identity.getProfile().getAvatarUrl(), owner);
    } else {
      send(call, data, eachParticipant, call.getTitle(), null, call.getTitle());
    }
  }

  /**
   * Each event gets its own contexts, because the appended values are per notification.
   */
  protected NotificationContext newNotificationContext() {
    return NotificationContextImpl.cloneInstance();
  }

  private Space space(String prettyName) {
    Space space = spaceService.getSpaceByPrettyName(prettyName);
    if (space == null) {
      throw new IllegalStateException("No space " + prettyName + " for the recording");
    }
    return space;
  }

  /**
   * The recording of a space call goes to the space members among the participants.
   */
  private void notifySpace(CallInfo call, Map<? extends String, ? extends String> data, Space space, List<String> participantIds) {
    List<String> recipients = webConferencingService.getRecordingRecipients(space, participantIds);
    if (!recipients.isEmpty()) {
      send(call, data, List.of(recipients), space.getDisplayName(), space.getAvatarUrl(), call.getTitle());
    }
  }

  /**
   * Sends one notification to each group of recipients; a blank title becomes the owner's name.
   */
  private void send(CallInfo call,
                    Map<? extends String, ? extends String> data,
                    List<List<String>> recipientGroups,
                    String owner,
                    String avatarUrl,
                    String title) {
    Date startDate = call.getLastDate() != null ? call.getLastDate() : call.getStartDate();
    String fileUrl = StringUtils.removeStart(webConferencingService.getRecordingUrl(data.get("identity"),
                                                                                    data.get("file_name"),
                                                                                    data.get("type")),
                                             CommonsUtils.getCurrentDomain());
    for (List<String> recipients : recipientGroups) {
      NotificationContext ctx = newNotificationContext();
      ctx.append(NotificationConstants.CALL_PARTICIPANTS, recipients);
      ctx.append(NotificationConstants.CALL_TITLE, StringUtils.isBlank(title) ? owner : title);
      ctx.append(NotificationConstants.CALL_OWNER, owner);
      ctx.append(NotificationConstants.AVATAR_URL, avatarUrl);
      ctx.append(NotificationConstants.CALL_START_DATE, startDate == null ? null : String.valueOf(startDate.getTime()));
      ctx.append(NotificationConstants.RECORDED_FILE_URL, fileUrl);
      ctx.append(NotificationConstants.RECORDING_STATUS, data.get("status"));
      ctx.append(NotificationConstants.FILE_NAME, data.get("file_name"));
      ctx.getNotificationExecutor().with(ctx.makeCommand(PluginKey.key(CallRecordingPlugin.ID))).execute(ctx);
    }
  }
}
