/*
 * What comes with a file uploaded for a call, such as its recording: the call, where the file
 * goes (a space event by its social identity id, a space by its pretty name, a chat room or a
 * user), who uploads it and who took part.
 */
package org.welvelix.webconferencing;

import java.util.List;

/**
 * The description of a call file upload.
 */
public class UploadFileInfo {

  private final String       callId;

  private final String       identity;

  private final String       type;

  private final String       user;

  private final List<String> participants;

  /**
   * @param callId the call id
   * @param identity the identity the file goes to
   * @param type the identity type: space_event, space, chat_room or user
   * @param user the uploading user
   * @param participants the participants of the call
   */
  public UploadFileInfo(String callId, String identity, String type, String user, List<String> participants) {
    this.callId = callId;
    this.identity = identity;
    this.type = type;
    this.user = user;
    this.participants = participants;
  }

  /**
   * @return the call id
   */
  public String getCallId() {
    return callId;
  }

  /**
   * @return the identity the file goes to
   */
  public String getIdentity() {
    return identity;
  }

  /**
   * @return the identity type
   */
  public String getType() {
    return type;
  }

  /**
   * @return the uploading user
   */
  public String getUser() {
    return user;
  }

  /**
   * @return the participants of the call
   */
  public List<String> getParticipants() {
    return participants;
  }
}
