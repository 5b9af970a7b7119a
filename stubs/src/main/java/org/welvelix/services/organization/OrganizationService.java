/*
 * Stand-in for the platform's organization service: the users of the platform, held in memory as
 * the host declares them in the kernel configuration. Init-param: properties-param "users", one
 * property per user, named by the user name, valued "first name,last name,email,password" (the
 * password last, so it may hold commas).
 */
package org.welvelix.services.organization;

import java.util.LinkedHashMap;
import java.util.Map;

import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.PropertiesParam;

/**
 * The organization: its users.
 */
public class OrganizationService {

  private final UserHandler userHandler;

  /**
   * @param params the init params declaring the users; null or without "users" gives no user
   */
  public OrganizationService(InitParams params) {
    Map<String, User> users = new LinkedHashMap<>();
    PropertiesParam declared = params == null ? null : params.getPropertiesParam("users");
    if (declared != null) {
      declared.getProperties().forEach((name, value) -> {
        String[] fields = value.split(",", 4);
        if (fields.length < 4) {
          throw new IllegalArgumentException("User " + name + " needs first name,last name,email,password");
        }
        users.put(name, new DeclaredUser(name, fields[3].trim(), fields[0].trim(), fields[1].trim(), fields[2].trim()));
      });
    }
    userHandler = new UserHandler(users);
  }

  public UserHandler getUserHandler() {
    return userHandler;
  }

  /**
   * A user declared in the configuration.
   */
  private record DeclaredUser(String userName, String password, String firstName, String lastName, String email)
      implements User {

    @Override
    public String getUserName() {
      return userName;
    }

    @Override
    public String getPassword() {
      return password;
    }

    @Override
    public String getFirstName() {
      return firstName;
    }

    @Override
    public String getLastName() {
      return lastName;
    }

    @Override
    public String getEmail() {
      return email;
    }
  }
}
