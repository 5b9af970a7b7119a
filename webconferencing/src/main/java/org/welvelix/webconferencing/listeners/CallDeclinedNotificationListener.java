/*
 * Turns a call decline event into a "DeclinedCallPlugin" notification. The event's source call
 * supplies the call id, provider type, owner type and owner details. The data map supplies the
 * caller and the decliners. The event name decides which of two forms the notification takes. A
 * single decline carries one decliner. The closing of a call's declines carries the whole decliner
 * list and a flag. Both forms share a decline key derived from the call id and last date.
 */
package org.welvelix.webconferencing.listeners;

import java.util.Map;

import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.model.PluginKey;
import org.welvelix.commons.notification.impl.NotificationContextImpl;
import org.welvelix.services.listener.Event;
import org.welvelix.services.listener.Listener;
import org.welvelix.webconferencing.CallInfo;
import org.welvelix.webconferencing.IdentityInfo;
import org.welvelix.webconferencing.notification.utils.DeclinedCallNotificationUtils;
import org.welvelix.webconferencing.notification.utils.NotificationConstants;

/**
 * Listens to a decline event occurred in some open call, for example a decline of the call invite.
 *
 */
public class CallDeclinedNotificationListener extends Listener<CallInfo, Map<? extends String, ? extends String>> {

  @Override
  public void onEvent(Event<CallInfo, Map<? extends String, ? extends String>> event) throws Exception {
    CallInfo call = event.getSource();
    Map<? extends String, ? extends String> data = event.getData();
    // Any other event name is handled as one decline, so this listener serves both the
    // single-decline event and the declines-closed event.
    boolean closed = "exo.webconferencing.callDeclinesClosed".equals(event.getEventName());

    // The owner decides the call type and, for a group call, the extra owner fields below, so a
    // call without an owner cannot be processed here.
    IdentityInfo owner = call.getOwner();

    NotificationContext ctx = newNotificationContext();
    ctx.append(NotificationConstants.CALLER_ID, data.get("user_id"));
    // For single decline we use the provided `decliner_id`, for closed declines we use `decliner_ids`
    ctx.append(NotificationConstants.DECLINER_IDS, closed ? data.get("decliner_ids") : data.get("decliner_id"));
    // Produce a decline key from the call's last date, so the call declines are grouped in one notification
    ctx.append(NotificationConstants.DECLINE_KEY, DeclinedCallNotificationUtils.getDeclineKey(call.getId(), call.getLastDate()));
    ctx.append(NotificationConstants.CALL_ID, call.getId());
    ctx.append(NotificationConstants.PROVIDER_TYPE, call.getProviderType());
    ctx.append(NotificationConstants.CALL_TYPE, owner.getType());
    if (closed) {
      // Just inform that notification is about the call decline closing with a decline key
      ctx.append(NotificationConstants.DECLINES_CLOSED, Boolean.TRUE.toString());
    }
    if (owner.isGroup()) {
      // For group call there is additional info
      ctx.append(NotificationConstants.OWNER_ID, owner.getId());
      ctx.append(NotificationConstants.CALL_OWNER, owner.getTitle());
      ctx.append(NotificationConstants.AVATAR_URL, owner.getAvatarLink());
    }

    // The command is built from the context it runs with, so every value appended above travels
    // with the notification.
    ctx.getNotificationExecutor()
       .with(ctx.makeCommand(PluginKey.key("DeclinedCallPlugin")))
       .execute(ctx);
  }

  /**
   * Each event gets its own context clone rather than a shared instance, because the appended
   * values are per event.
   */
  protected NotificationContext newNotificationContext() {
    return NotificationContextImpl.cloneInstance();
  }

}
