/*
 * Turns a missed-call event into a "MissedCallPlugin" notification. The event's data names the one
 * user who missed the call and the caller. The source call supplies the call id, provider type and
 * owner. Group calls also carry the owner's id, title and avatar.
 */
package org.welvelix.webconferencing.listeners;

import java.util.List;
import java.util.Map;

import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.model.PluginKey;
import org.welvelix.commons.notification.impl.NotificationContextImpl;
import org.welvelix.services.listener.Event;
import org.welvelix.services.listener.Listener;
import org.welvelix.webconferencing.CallInfo;
import org.welvelix.webconferencing.IdentityInfo;
import org.welvelix.webconferencing.notification.utils.NotificationConstants;

public class CallMissedNotificationListener extends Listener<CallInfo, Map<? extends String, ? extends String>> {

  @Override
  public void onEvent(Event<CallInfo, Map<? extends String, ? extends String>> event) throws Exception {
    CallInfo call = event.getSource();
    String userId = event.getData().get("user_id");
    String callerId = event.getData().get("caller_id");

    IdentityInfo owner = call.getOwner();

    NotificationContext ctx = newNotificationContext();
    // The participants entry is a one-element list holding only the user who missed the call, not
    // every call participant.
    ctx.append(NotificationConstants.CALL_PARTICIPANTS, List.of(userId));
    ctx.append(NotificationConstants.CALLER_ID, callerId);
    ctx.append(NotificationConstants.CALL_ID, call.getId());
    ctx.append(NotificationConstants.PROVIDER_TYPE, call.getProviderType());
    ctx.append(NotificationConstants.CALL_TYPE, owner.getType());
    // The ended flag is optional and passed on as the raw string. When the data has no
    // "call_ended" entry the context carries no such key at all.
    String ended = event.getData().get("call_ended");
    if (ended != null) {
      ctx.append(NotificationConstants.CALL_ENDED, ended);
    }
    if (owner.isGroup()) {
      ctx.append(NotificationConstants.OWNER_ID, owner.getId());
      ctx.append(NotificationConstants.CALL_OWNER, owner.getTitle());
      ctx.append(NotificationConstants.AVATAR_URL, owner.getAvatarLink());
    }

    ctx.getNotificationExecutor()
       .with(ctx.makeCommand(PluginKey.key("MissedCallPlugin")))
       .execute(ctx);
  }

  /**
   * A fresh context clone per event keeps one notification's values out of the next.
   */
  protected NotificationContext newNotificationContext() {
    return NotificationContextImpl.cloneInstance();
  }

}
