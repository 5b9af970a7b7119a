/*
 * Identifies one invite by the pair of a call id and an identity, with equality and hashing over
 * both fields so instances can be used as set entries and map keys. The no-argument constructor
 * and setters fill the fields after construction.
 */
package org.welvelix.webconferencing.domain;

import java.io.Serializable;
import java.util.Objects;

/**
 * Invite ID model object
 */
public class InviteId implements Serializable {
  private static final long serialVersionUID = -6212210915304512100L;

  protected String callId;

  protected String identity;

  public InviteId() {
  }

  public InviteId(String callId, String identity) {
    this.callId = callId;
    this.identity = identity;
  }

  public String getCallId() {
    return callId;
  }

  public void setCallId(String callId) {
    this.callId = callId;
  }

  public String getIdentity() {
    return identity;
  }

  public void setIdentity(String identity) {
    this.identity = identity;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Null fields hash as 0, which matches equals treating two nulls as equal.
    result = prime * result + ((callId == null) ? 0 : callId.hashCode());
    return prime * result + ((identity == null) ? 0 : identity.hashCode());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object obj) {
    // isAssignableFrom accepts subclasses too, so a subclass instance with the same call id and
    // identity compares equal to an InviteId.
    if (obj == null || !InviteId.class.isAssignableFrom(obj.getClass())) {
      return false;
    } else {
      InviteId other = InviteId.class.cast(obj);
      return Objects.equals(callId, other.getCallId()) && Objects.equals(identity, other.getIdentity());
    }
  }

}
