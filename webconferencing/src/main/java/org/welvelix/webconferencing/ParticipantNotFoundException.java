/*
 * Thrown when a user asked for is not a participant of the call.
 */
package org.welvelix.webconferencing;

/**
 * A participant was not found in a call.
 */
public class ParticipantNotFoundException extends RuntimeException {

  private static final long serialVersionUID = 2609364471175836108L;

  /**
   * @param message the message
   */
  public ParticipantNotFoundException(String message) {
    super(message);
  }
}
