/*
 * The stored invitation of an identity (a user or a group) to a call, with the id of the
 * invitation link it was given. Its queries list the invites of a call and delete them.
 */
package org.welvelix.webconferencing.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;

/**
 * A stored invite to a call.
 */
@Entity(name = "WebConfInvite")
@Table(name = "WBC_INVITES")
@IdClass(InviteId.class)
@NamedQuery(name = "WebConfInvite.findCallInvites", query = "SELECT i FROM WebConfInvite i WHERE i.callId = :callId")
@NamedQuery(name = "WebConfInvite.deleteCallInvites", query = "DELETE FROM WebConfInvite i WHERE i.callId = :callId")
public class InviteEntity {

  @Id
  @Column(name = "CALL_ID")
  private String callId;

  @Id
  @Column(name = "IDENTITY")
  private String identity;

  @Column(name = "IDENTITY_TYPE")
  private String identityType;

  @Column(name = "INVITATION_ID")
  private String invitationId;

  /**
   * For JPA.
   */
  public InviteEntity() {
  }

  /**
   * @param callId the call id
   * @param identity the invited identity
   * @param identityType the type of the invited identity
   * @param invitationId the id of the invitation link
   */
  public InviteEntity(String callId, String identity, String identityType, String invitationId) {
    this.callId = callId;
    this.identity = identity;
    this.identityType = identityType;
    this.invitationId = invitationId;
  }

  /**
   * @return the id of the invitation link
   */
  public String getInvitationId() {
    return invitationId;
  }
}
