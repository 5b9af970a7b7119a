/*
 * An identity invited to a call: a user, or a group whose members are invited.
 */
package org.welvelix.webconferencing;

/**
 * An invited identity and its type.
 */
public class InvitedIdentity {

  private final String identity;

  private final String type;

  /**
   * @param identity the identity id
   * @param type the identity type, such as {@link UserInfo#TYPE_NAME}
   */
  public InvitedIdentity(String identity, String type) {
    this.identity = identity;
    this.type = type;
  }

  /**
   * @return the identity id
   */
  public String getIdentity() {
    return identity;
  }

  /**
   * @return the identity type
   */
  public String getType() {
    return type;
  }
}
