/*
 * The arguments of the call notifications: each names a value that the listeners append to a
 * notification context and the plugins copy into the notification's owner parameters.
 */
package org.welvelix.webconferencing.notification.utils;

import java.util.List;

import org.welvelix.commons.api.notification.model.ArgumentLiteral;

/**
 * The arguments of the call notifications.
 */
@SuppressWarnings("rawtypes")
public final class NotificationConstants {

  /** The user who started the call. */
  public static final ArgumentLiteral<String> CALLER_ID         = new ArgumentLiteral<>(String.class, "CALLER_ID");

  /** The call id. */
  public static final ArgumentLiteral<String> CALL_ID           = new ArgumentLiteral<>(String.class, "CALL_ID");

  /** The call id and start that group the declines of one call start. */
  public static final ArgumentLiteral<String> DECLINE_KEY       = new ArgumentLiteral<>(String.class, "DECLINE_KEY");

  /** The users who declined, comma separated. */
  public static final ArgumentLiteral<String> DECLINER_IDS      = new ArgumentLiteral<>(String.class, "DECLINER_IDS");

  /** "true" when the declines of the call are closed. */
  public static final ArgumentLiteral<String> DECLINES_CLOSED   = new ArgumentLiteral<>(String.class, "DECLINES_CLOSED");

  /** The provider type of the call. */
  public static final ArgumentLiteral<String> PROVIDER_TYPE     = new ArgumentLiteral<>(String.class, "PROVIDER_TYPE");

  /** The owner type of the call: user, space, chat_room or space_event. */
  public static final ArgumentLiteral<String> CALL_TYPE         = new ArgumentLiteral<>(String.class, "CALL_TYPE");

  /** The id of the group owning the call. */
  public static final ArgumentLiteral<String> OWNER_ID          = new ArgumentLiteral<>(String.class, "OWNER_ID");

  /** The title of the call owner. */
  public static final ArgumentLiteral<String> CALL_OWNER        = new ArgumentLiteral<>(String.class, "CALL_OWNER");

  /** The avatar of the call owner. */
  public static final ArgumentLiteral<String> AVATAR_URL        = new ArgumentLiteral<>(String.class, "AVATAR_URL");

  /** "true" when the call has ended. */
  public static final ArgumentLiteral<String> CALL_ENDED        = new ArgumentLiteral<>(String.class, "CALL_ENDED");

  /** The users notified. */
  public static final ArgumentLiteral<List>   CALL_PARTICIPANTS = new ArgumentLiteral<>(List.class, "CALL_PARTICIPANTS");

  /** The recording status: ok or ko. */
  public static final ArgumentLiteral<String> RECORDING_STATUS  = new ArgumentLiteral<>(String.class, "RECORDING_STATUS");

  /** The path of the recorded file. */
  public static final ArgumentLiteral<String> RECORDED_FILE_URL = new ArgumentLiteral<>(String.class, "RECORDED_FILE_URL");

  /** The name of the recorded file. */
  public static final ArgumentLiteral<String> FILE_NAME         = new ArgumentLiteral<>(String.class, "FILE_NAME");

  /** The title of the recorded call. */
  public static final ArgumentLiteral<String> CALL_TITLE        = new ArgumentLiteral<>(String.class, "CALL_TITLE");

  /** The start of the recorded call, in epoch milliseconds. */
  public static final ArgumentLiteral<String> CALL_START_DATE   = new ArgumentLiteral<>(String.class, "CALL_START_DATE");

  private NotificationConstants() {
  }
}
