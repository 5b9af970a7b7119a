/*
 * Stand-in for the platform's space: a group of members with a pretty name (its URL name), a
 * display name and the group id "/spaces/<pretty name>".
 */
package org.welvelix.social.core.space.model;

/**
 * A space.
 */
public class Space {

  private String   id;

  private String   prettyName;

  private String   displayName;

  private String   avatarUrl;

  private String   url;

  private String   groupId;

  private String[] members;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getPrettyName() {
    return prettyName;
  }

  public void setPrettyName(String prettyName) {
    this.prettyName = prettyName;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getAvatarUrl() {
    return avatarUrl;
  }

  public void setAvatarUrl(String avatarUrl) {
    this.avatarUrl = avatarUrl;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getGroupId() {
    return groupId;
  }

  public void setGroupId(String groupId) {
    this.groupId = groupId;
  }

  /**
   * @return the user names of the members, or null
   */
  public String[] getMembers() {
    return members;
  }

  public void setMembers(String[] members) {
    this.members = members;
  }
}
