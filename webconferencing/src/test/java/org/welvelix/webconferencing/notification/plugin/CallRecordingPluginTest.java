/*
 * Checks that CallRecordingPlugin.makeNotification copies a recording call's values from a
 * NotificationContext into the notification's owner parameters and recipients. The context is a
 * Mockito mock backed by a plain map, so each test decides exactly what the plugin reads, and the
 * plugin is built with empty InitParams. One test covers a call with a title and start date, and
 * the other covers a call with neither.
 */
package org.welvelix.webconferencing.notification.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.model.ArgumentLiteral;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.container.xml.InitParams;
import org.welvelix.webconferencing.notification.utils.NotificationConstants;
import org.junit.jupiter.api.Test;

class CallRecordingPluginTest {

  @Test
  void makeNotificationCarriesTitleAndStartDate() {
    NotificationContext ctx = context("Demo ACME", "1792764000000");
    CallRecordingPlugin plugin = new CallRecordingPlugin(new InitParams());

    NotificationInfo notification = plugin.makeNotification(ctx);

    // The title, owner and start date are passed through as the same strings, so the millisecond
    // date is not parsed or reformatted.
    assertEquals("Demo ACME",
                 notification.getValueOwnerParameter(NotificationConstants.CALL_TITLE.getKey()));
    assertEquals("1792764000000",
                 notification.getValueOwnerParameter(NotificationConstants.CALL_START_DATE.getKey()));
    assertEquals("Sales team",
                 notification.getValueOwnerParameter(NotificationConstants.CALL_OWNER.getKey()));
    // The participant list from the context becomes the send-to user ids.
    assertEquals(List.of("alice"), notification.getSendToUserIds());
  }

  @Test
  void makeNotificationOmitsMissingTitleAndStartDate() {
    // Optional values come back null or blank when the call had none : they must be
    // omitted from the notification parameters.
    NotificationContext ctx = context(null, " ");
    CallRecordingPlugin plugin = new CallRecordingPlugin(new InitParams());

    NotificationInfo notification = plugin.makeNotification(ctx);

    // The check uses containsKey, so storing a null or blank value under the key would also fail
    // it.
    assertFalse(notification.getOwnerParameter().containsKey(NotificationConstants.CALL_TITLE.getKey()));
    assertFalse(notification.getOwnerParameter().containsKey(NotificationConstants.CALL_START_DATE.getKey()));
  }

  /**
   * Builds a context holding every value the plugin reads, where only the title and start date
   * vary. A HashMap is used because the title may be null, which Map.of rejects.
   */
  private NotificationContext context(String title, String startDate) {
    Map<String, Object> values = new HashMap<>();
    values.put(NotificationConstants.RECORDING_STATUS.getKey(), "ok");
    values.put(NotificationConstants.RECORDED_FILE_URL.getKey(), "/doc");
    values.put(NotificationConstants.FILE_NAME.getKey(), "g_1234_20261022.mp4");
    values.put(NotificationConstants.AVATAR_URL.getKey(), "/avatar");
    values.put(NotificationConstants.CALL_OWNER.getKey(), "Sales team");
    values.put(NotificationConstants.CALL_TITLE.getKey(), title);
    values.put(NotificationConstants.CALL_START_DATE.getKey(), startDate);
    values.put(NotificationConstants.CALL_PARTICIPANTS.getKey(), List.of("alice"));

    NotificationContext ctx = mock(NotificationContext.class);
    // Each value() call is answered by looking up the ArgumentLiteral's key in the map, so a key
    // that was never put returns null.
    when(ctx.value(any()))
                          .thenAnswer(invocation -> values.get(((ArgumentLiteral<?>) invocation.getArgument(0)).getKey()));
    return ctx;
  }

}
