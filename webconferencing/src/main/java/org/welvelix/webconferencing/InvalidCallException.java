/*
 * Thrown when a call can't be read or changed as asked, its cause telling why (a storage failure, for one).
 */
package org.welvelix.webconferencing;

/**
 * A call operation failed.
 */
public class InvalidCallException extends RuntimeException {

  private static final long serialVersionUID = -7366620532740911402L;

  /**
   * @param message the message
   */
  public InvalidCallException(String message) {
    super(message);
  }

  /**
   * @param message the message
   * @param cause the cause
   */
  public InvalidCallException(String message, Throwable cause) {
    super(message, cause);
  }
}
