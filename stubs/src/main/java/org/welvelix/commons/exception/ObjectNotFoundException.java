/*
 * Stand-in for the platform's "object not found" error.
 */
package org.welvelix.commons.exception;

/**
 * An object asked for does not exist.
 */
public class ObjectNotFoundException extends Exception {

  private static final long serialVersionUID = 1L;

  public ObjectNotFoundException(String message) {
    super(message);
  }
}
