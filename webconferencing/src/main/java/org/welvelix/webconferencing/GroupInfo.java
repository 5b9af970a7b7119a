/*
 * A group identity owning a call, such as a space, a space event or a chat room, with its members
 * kept by user id in the order they were added.
 */
package org.welvelix.webconferencing;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A group of users; subclasses give its type.
 */
public abstract class GroupInfo extends IdentityInfo {

  private final Map<String, UserInfo> members = new LinkedHashMap<>();

  /**
   * @param id the group id
   * @param title the group title
   */
  public GroupInfo(String id, String title) {
    super(id, title);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isGroup() {
    return true;
  }

  /**
   * @return the members by user id, in the order they were added
   */
  public Map<String, UserInfo> getMembers() {
    return members;
  }

  /**
   * @param user a member, replacing one of the same id
   */
  public void addMember(UserInfo user) {
    members.put(user.getId(), user);
  }
}
