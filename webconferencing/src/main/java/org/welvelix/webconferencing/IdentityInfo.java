/*
 * The common base of the identities a call deals with: users, guests and groups such as spaces.
 * An identity has an id and a display title, and may have an avatar and a profile link.
 */
package org.welvelix.webconferencing;

/**
 * An identity taking part in, or owning, a call.
 */
public abstract class IdentityInfo {

  private final String id;

  private final String title;

  private String       avatarLink;

  private String       profileLink;

  /**
   * @param id the identity id
   * @param title the display title
   */
  protected IdentityInfo(String id, String title) {
    this.id = id;
    this.title = title;
  }

  /**
   * @return the identity id
   */
  public String getId() {
    return id;
  }

  /**
   * @return the display title
   */
  public String getTitle() {
    return title;
  }

  /**
   * @return the type of the identity, such as {@link UserInfo#TYPE_NAME}
   */
  public abstract String getType();

  /**
   * @return true when the identity is a group of users
   */
  public abstract boolean isGroup();

  /**
   * @return the avatar link, or null
   */
  public String getAvatarLink() {
    return avatarLink;
  }

  /**
   * @param avatarLink the avatar link
   */
  public void setAvatarLink(String avatarLink) {
    this.avatarLink = avatarLink;
  }

  /**
   * @return the profile link, or null
   */
  public String getProfileLink() {
    return profileLink;
  }

  /**
   * @param profileLink the profile link
   */
  public void setProfileLink(String profileLink) {
    this.profileLink = profileLink;
  }
}
