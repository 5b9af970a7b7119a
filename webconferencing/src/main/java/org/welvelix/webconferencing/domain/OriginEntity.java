/*
 * The stored origin of participants of a call: a user added by name ("user") or a space whose
 * members were added ("space"). Its queries list the origins of a call of one type and delete
 * the origins of a call.
 */
package org.welvelix.webconferencing.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;

/**
 * A stored origin of participants of a call.
 */
@Entity(name = "WebConfOrigin")
@Table(name = "WBC_ORIGINS")
@IdClass(OriginId.class)
@NamedQuery(name = "WebConfOrigin.findCallOrigins",
    query = "SELECT o FROM WebConfOrigin o WHERE o.callId = :callId AND o.type = :type")
@NamedQuery(name = "WebConfOrigin.deleteCallOrigins", query = "DELETE FROM WebConfOrigin o WHERE o.callId = :callId")
public class OriginEntity {

  @Id
  @Column(name = "ID")
  private String id;

  @Id
  @Column(name = "CALL_ID")
  private String callId;

  @Id
  @Column(name = "TYPE")
  private String type;

  /**
   * @return the origin id: a user id or a space pretty name
   */
  public String getId() {
    return id;
  }

  /**
   * @param id the origin id
   */
  public void setId(String id) {
    this.id = id;
  }

  /**
   * @param callId the call id
   */
  public void setCallId(String callId) {
    this.callId = callId;
  }

  /**
   * @param type the origin type
   */
  public void setType(String type) {
    this.type = type;
  }
}
