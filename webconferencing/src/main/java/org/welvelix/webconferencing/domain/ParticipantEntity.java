/*
 * The stored form of a participant of a call, keyed by participant and call ids: its type, state
 * and clients. Its queries list the participants of a call, delete them, and move one participant
 * from one state to the next only while the call row meets the condition of that move, all in one
 * update statement so that concurrent moves can't both apply.
 */
package org.welvelix.webconferencing.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;

/**
 * A stored participant of a call.
 */
@Entity(name = "WebConfParticipant")
@Table(name = "WBC_PARTICIPANTS")
@IdClass(ParticipantId.class)
@NamedQuery(name = "WebConfCall.findCallParts", query = "SELECT p FROM WebConfParticipant p WHERE p.callId = :callId")
@NamedQuery(name = "WebConfCall.deleteCallParts", query = "DELETE FROM WebConfParticipant p WHERE p.callId = :callId")
@NamedQuery(name = "WebConfParticipant.markMissed",
    query = "UPDATE WebConfParticipant p SET p.state = 'missed' WHERE p.id = :participantId AND p.callId = :callId"
        + " AND p.state = 'invited' AND EXISTS (SELECT c.id FROM WebConfCall c WHERE c.id = :callId"
        + " AND c.state = 'started' AND c.lastDate <= :latestStart)")
@NamedQuery(name = "WebConfParticipant.markMissedAtStop",
    query = "UPDATE WebConfParticipant p SET p.state = 'missed' WHERE p.id = :participantId AND p.callId = :callId"
        + " AND p.state = 'invited' AND EXISTS (SELECT c.id FROM WebConfCall c WHERE c.id = :callId"
        + " AND c.state <> 'started' AND c.lastDate <= :latestStart)")
@NamedQuery(name = "WebConfParticipant.markDeclined",
    query = "UPDATE WebConfParticipant p SET p.state = 'declined', p.clientId = NULL WHERE p.id = :participantId"
        + " AND p.callId = :callId AND p.state = 'invited' AND EXISTS (SELECT c.id FROM WebConfCall c"
        + " WHERE c.id = :callId AND c.state = 'started')")
@NamedQuery(name = "WebConfParticipant.markDeclinedNotified",
    query = "UPDATE WebConfParticipant p SET p.state = 'declined_notified' WHERE p.id = :participantId"
        + " AND p.callId = :callId AND p.state = 'declined' AND EXISTS (SELECT c.id FROM WebConfCall c"
        + " WHERE c.id = :callId AND c.lastDate <= :latestStart)")
@NamedQuery(name = "WebConfParticipant.findDeclinedIds",
    query = "SELECT p.id FROM WebConfParticipant p WHERE p.callId = :callId AND p.state = 'declined' AND p.type = 'user'")
public class ParticipantEntity {

  @Id
  @Column(name = "ID")
  private String id;

  @Id
  @Column(name = "CALL_ID")
  private String callId;

  @Column(name = "TYPE")
  private String type;

  @Column(name = "STATE")
  private String state;

  @Column(name = "CLIENT_ID")
  private String clientId;

  /**
   * @return the participant id
   */
  public String getId() {
    return id;
  }

  /**
   * @param id the participant id
   */
  public void setId(String id) {
    this.id = id;
  }

  /**
   * @return the call id
   */
  public String getCallId() {
    return callId;
  }

  /**
   * @param callId the call id
   */
  public void setCallId(String callId) {
    this.callId = callId;
  }

  /**
   * @return the participant type
   */
  public String getType() {
    return type;
  }

  /**
   * @param type the participant type
   */
  public void setType(String type) {
    this.type = type;
  }

  /**
   * @return the participant state
   */
  public String getState() {
    return state;
  }

  /**
   * @param state the participant state
   */
  public void setState(String state) {
    this.state = state;
  }

  /**
   * @return the comma-separated client ids, or null
   */
  public String getClientId() {
    return clientId;
  }

  /**
   * @param clientId the comma-separated client ids
   */
  public void setClientId(String clientId) {
    this.clientId = clientId;
  }
}
