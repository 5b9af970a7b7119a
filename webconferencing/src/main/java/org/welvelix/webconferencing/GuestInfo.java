/*
 * A guest of a call: someone taking part who is not a user of the platform, such as an external
 * attendee known by an email address.
 */
package org.welvelix.webconferencing;

/**
 * A guest participant of a call.
 */
public class GuestInfo extends UserInfo {

  /** The type of a guest identity. */
  public static final String TYPE_NAME = "guest";

  /**
   * @param id the guest id
   * @param firstName the first name
   * @param lastName the last name
   */
  public GuestInfo(String id, String firstName, String lastName) {
    super(id, firstName, lastName);
  }

  /**
   * @param id the guest id, also its title
   */
  public GuestInfo(String id) {
    this(id, null, null);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getType() {
    return TYPE_NAME;
  }
}
