/*
 * The stored form of a call, in table WBC_CALLS: its owner, provider, state and dates, and the
 * user whose start alerted the participants. The group-call query finds the call of a group owner.
 */
package org.welvelix.webconferencing.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;

import java.util.Date;

/**
 * A stored call.
 */
@Entity(name = "WebConfCall")
@Table(name = "WBC_CALLS")
@NamedQuery(name = "WebConfCall.findGroupCallByOwnerId",
    query = "SELECT c FROM WebConfCall c WHERE c.ownerId = :ownerId AND c.isGroup = true")
public class CallEntity {

  @Id
  @Column(name = "ID")
  private String  id;

  @Column(name = "TITLE")
  private String  title;

  @Column(name = "PROVIDER_TYPE")
  private String  providerType;

  @Column(name = "OWNER_TYPE")
  private String  ownerType;

  @Column(name = "OWNER_ID")
  private String  ownerId;

  @Column(name = "IS_GROUP")
  private boolean isGroup;

  @Column(name = "STATE")
  private String  state;

  @Column(name = "LAST_DATE")
  private Date    lastDate;

  @Column(name = "START_DATE")
  private Date    startDate;

  @Column(name = "END_DATE")
  private Date    endDate;

  @Column(name = "CALLER_ID")
  private String  callerId;

  /**
   * @return the call id
   */
  public String getId() {
    return id;
  }

  /**
   * @param id the call id
   */
  public void setId(String id) {
    this.id = id;
  }

  /**
   * @return the title
   */
  public String getTitle() {
    return title;
  }

  /**
   * @param title the title
   */
  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * @return the provider type
   */
  public String getProviderType() {
    return providerType;
  }

  /**
   * @param providerType the provider type
   */
  public void setProviderType(String providerType) {
    this.providerType = providerType;
  }

  /**
   * @return the owner type
   */
  public String getOwnerType() {
    return ownerType;
  }

  /**
   * @param ownerType the owner type
   */
  public void setOwnerType(String ownerType) {
    this.ownerType = ownerType;
  }

  /**
   * @return the owner id
   */
  public String getOwnerId() {
    return ownerId;
  }

  /**
   * @param ownerId the owner id
   */
  public void setOwnerId(String ownerId) {
    this.ownerId = ownerId;
  }

  /**
   * @param isGroup whether the owner is a group
   */
  public void setIsGroup(boolean isGroup) {
    this.isGroup = isGroup;
  }

  /**
   * @return the call state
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
   * @return the user whose start alerted the participants, or null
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
}
