/*
 * Thrown when a call asked for does not exist.
 */
package org.welvelix.webconferencing;

/**
 * A call was not found.
 */
public class CallNotFoundException extends RuntimeException {

  private static final long serialVersionUID = 4815706283401551531L;

  /**
   * @param message the message
   */
  public CallNotFoundException(String message) {
    super(message);
  }
}
