/*
 * Stand-in for the platform's kernel configuration error.
 */
package org.welvelix.container.configuration;

/**
 * A component's configuration is wrong.
 */
public class ConfigurationException extends Exception {

  private static final long serialVersionUID = 1L;

  public ConfigurationException(String message) {
    super(message);
  }
}
