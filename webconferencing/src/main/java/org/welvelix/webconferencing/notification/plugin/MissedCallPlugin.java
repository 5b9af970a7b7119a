/*
 * Makes the missed-call notification: sent by the caller to the users who missed the call, with
 * the call, its owner and whether it ended as owner parameters.
 */
package org.welvelix.webconferencing.notification.plugin;

import static org.welvelix.webconferencing.notification.utils.NotificationConstants.AVATAR_URL;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.CALLER_ID;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.CALL_ENDED;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.CALL_ID;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.CALL_OWNER;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.CALL_PARTICIPANTS;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.CALL_TYPE;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.OWNER_ID;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.PROVIDER_TYPE;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.model.ArgumentLiteral;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.plugin.BaseNotificationPlugin;
import org.welvelix.container.xml.InitParams;

/**
 * The notification of a missed call.
 */
public class MissedCallPlugin extends BaseNotificationPlugin {

  /** The plugin id. */
  public static final String ID = "MissedCallPlugin";

  /**
   * @param initParams the kernel init params
   */
  public MissedCallPlugin(InitParams initParams) {
    super(initParams);
  }

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public boolean isValid(NotificationContext ctx) {
    List<?> participants = ctx.value(CALL_PARTICIPANTS);
    return participants != null && !participants.isEmpty() && StringUtils.isNotBlank(ctx.value(CALLER_ID))
        && StringUtils.isNotBlank(ctx.value(CALL_ID));
  }

  @Override
  @SuppressWarnings("unchecked")
  public NotificationInfo makeNotification(NotificationContext ctx) {
    NotificationInfo notification = NotificationInfo.instance()
                                                    .key(getKey())
                                                    .setFrom(ctx.value(CALLER_ID))
                                                    .to(ctx.value(CALL_PARTICIPANTS));
    for (ArgumentLiteral<String> argument : List.of(CALL_ID, PROVIDER_TYPE, CALLER_ID, CALL_TYPE, OWNER_ID, CALL_OWNER, AVATAR_URL, CALL_ENDED)) {
      notification.with(argument.getKey(), ctx.value(argument));
    }
    return notification;
  }
}
