/*
 * Identifies one participant row by the pair of a participant id and a call id, with equality and
 * hashing over both fields.
 */
package org.welvelix.webconferencing.domain;

import java.io.Serializable;
import java.util.Objects;

/**
 * Participant ID model object
 */
public class ParticipantId implements Serializable {
  private static final long serialVersionUID = 3264523406925743178L;

  protected String id;

  protected String callId;

  /**
   * For JPA.
   */
  public ParticipantId() {
  }

  /**
   * @param id the participant id
   * @param callId the call id
   */
  public ParticipantId(String id, String callId) {
    this.id = id;
    this.callId = callId;
  }

  /**
   * @return the participant id
   */
  public String getId() {
    return id;
  }

  /**
   * @return the call id
   */
  public String getCallId() {
    return callId;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    return Objects.hash(id, callId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object obj) {
    return obj instanceof ParticipantId other && Objects.equals(id, other.getId()) && Objects.equals(callId, other.getCallId());
  }
}
