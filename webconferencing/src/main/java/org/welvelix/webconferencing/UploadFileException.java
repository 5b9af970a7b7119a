/*
 * Thrown when a file uploaded for a call, such as a recording, can't be received or saved.
 */
package org.welvelix.webconferencing;

/**
 * A call file upload failed.
 */
public class UploadFileException extends RuntimeException {

  private static final long serialVersionUID = 1188224473624153720L;

  /**
   * @param message the message
   * @param cause the cause
   */
  public UploadFileException(String message, Throwable cause) {
    super(message, cause);
  }
}
