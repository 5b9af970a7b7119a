/*
 * Stand-in for the platform's organization user: a user the host declared.
 */
package org.welvelix.services.organization;

/**
 * A user of the platform.
 */
public interface User {

  String getUserName();

  /**
   * @return the password the user signs in with
   */
  String getPassword();

  String getFirstName();

  String getLastName();

  String getEmail();
}
