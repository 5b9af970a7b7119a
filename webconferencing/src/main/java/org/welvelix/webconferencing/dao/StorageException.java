/*
 * Thrown when the storage of calls fails, its cause being the persistence failure itself.
 */
package org.welvelix.webconferencing.dao;

/**
 * A failure of the call storage.
 */
public class StorageException extends RuntimeException {

  private static final long serialVersionUID = -3391851802256633547L;

  /**
   * @param message the message
   * @param cause the cause
   */
  public StorageException(String message, Throwable cause) {
    super(message, cause);
  }
}
