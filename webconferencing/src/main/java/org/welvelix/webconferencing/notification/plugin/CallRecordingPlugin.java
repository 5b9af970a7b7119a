/*
 * Makes the recording notification: sent to the participants of a recorded call, with the
 * recording status, the file, and the call's title, owner and start as owner parameters.
 */
package org.welvelix.webconferencing.notification.plugin;

import static org.welvelix.webconferencing.notification.utils.NotificationConstants.AVATAR_URL;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.CALL_OWNER;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.CALL_PARTICIPANTS;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.CALL_START_DATE;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.CALL_TITLE;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.FILE_NAME;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.RECORDED_FILE_URL;
import static org.welvelix.webconferencing.notification.utils.NotificationConstants.RECORDING_STATUS;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.model.ArgumentLiteral;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.plugin.BaseNotificationPlugin;
import org.welvelix.container.xml.InitParams;

/**
 * The notification of a call recording.
 */
public class CallRecordingPlugin extends BaseNotificationPlugin {

  /** The plugin id. */
  public static final String ID = "CallRecordingPlugin";

  /**
   * @param initParams the kernel init params
   */
  public CallRecordingPlugin(InitParams initParams) {
    super(initParams);
  }

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public boolean isValid(NotificationContext ctx) {
    List<?> participants = ctx.value(CALL_PARTICIPANTS);
    return participants != null && !participants.isEmpty() && StringUtils.isNotBlank(ctx.value(FILE_NAME));
  }

  @Override
  @SuppressWarnings("unchecked")
  public NotificationInfo makeNotification(NotificationContext ctx) {
    NotificationInfo notification = NotificationInfo.instance().key(getKey()).to(ctx.value(CALL_PARTICIPANTS));
    // A call without title or start date leaves them out
    for (ArgumentLiteral<String> argument : List.of(RECORDING_STATUS,
                                                    RECORDED_FILE_URL,
                                                    FILE_NAME,
                                                    AVATAR_URL,
                                                    CALL_OWNER,
                                                    CALL_TITLE,
                                                    CALL_START_DATE)) {
      String value = ctx.value(argument);
      if (StringUtils.isNotBlank(value)) {
        notification.with(argument.getKey(), value);
      }
    }
    return notification;
  }
}
