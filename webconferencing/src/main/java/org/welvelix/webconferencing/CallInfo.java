/*
 * A call: its owner (a user for a one-to-one call, a group otherwise), its provider, its state and
 * dates, the user whose start alerted the others, and its participants in the order they were
 * added.
 */
package org.welvelix.webconferencing;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A call of a provider.
 */
public class CallInfo {

  private final String        id;

  private final String        title;

  private final IdentityInfo  owner;

  private final String        providerType;

  private final Set<UserInfo> participants = new LinkedHashSet<>();

  private String              state;

  private Date                lastDate;

  private Date                startDate;

  private Date                endDate;

  private String              callerId;

  private String              inviteId;

  /**
   * @param id the call id
   * @param title the call title
   * @param owner the owner, or null when unknown
   * @param providerType the type of the call provider
   */
  public CallInfo(String id, String title, IdentityInfo owner, String providerType) {
    this.id = id;
    this.title = title;
    this.owner = owner;
    this.providerType = providerType;
  }

  /**
   * @return the call id
   */
  public String getId() {
    return id;
  }

  /**
   * @return the call title
   */
  public String getTitle() {
    return title;
  }

  /**
   * @return the owner, or null
   */
  public IdentityInfo getOwner() {
    return owner;
  }

  /**
   * @return the type of the call provider
   */
  public String getProviderType() {
    return providerType;
  }

  /**
   * @return the participants, in the order they were added
   */
  public Set<UserInfo> getParticipants() {
    return participants;
  }

  /**
   * @param participant a participant
   */
  public void addParticipant(UserInfo participant) {
    participants.add(participant);
  }

  /**
   * @return the call state, such as started or stopped
   */
  public String getState() {
    return state;
  }

  /**
   * @param state the call state
   */
  public void setState(String state) {
    this.state = state;
  }

  /**
   * @return when the call was last started
   */
  public Date getLastDate() {
    return lastDate;
  }

  /**
   * @param lastDate when the call was last started
   */
  public void setLastDate(Date lastDate) {
    this.lastDate = lastDate;
  }

  /**
   * @return the planned start, or null
   */
  public Date getStartDate() {
    return startDate;
  }

  /**
   * @param startDate the planned start
   */
  public void setStartDate(Date startDate) {
    this.startDate = startDate;
  }

  /**
   * @return the planned end, or null
   */
  public Date getEndDate() {
    return endDate;
  }

  /**
   * @param endDate the planned end
   */
  public void setEndDate(Date endDate) {
    this.endDate = endDate;
  }

  /**
   * @return the user whose start alerted the participants, or null when none was alerted
   */
  public String getCallerId() {
    return callerId;
  }

  /**
   * @param callerId the user whose start alerted the participants
   */
  public void setCallerId(String callerId) {
    this.callerId = callerId;
  }

  /**
   * @return the id of the invitation to the call, or null
   */
  public String getInviteId() {
    return inviteId;
  }

  /**
   * @param inviteId the id of the invitation to the call
   */
  public void setInviteId(String inviteId) {
    this.inviteId = inviteId;
  }
}
