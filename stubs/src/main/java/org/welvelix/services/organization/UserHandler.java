/*
 * Stand-in for the platform's user handler: finds the users the host declared to the
 * OrganizationService.
 */
package org.welvelix.services.organization;

import java.util.Map;

/**
 * Finds users by name.
 */
public class UserHandler {

  private final Map<String, User> users;

  /**
   * @param users the users, by user name
   */
  UserHandler(Map<String, User> users) {
    this.users = users;
  }

  /**
   * @param userName a user name
   * @return that user, or null when unknown
   * @throws Exception declared as the platform does
   */
  public User findUserByName(String userName) throws Exception {
    return userName == null ? null : users.get(userName);
  }
}
