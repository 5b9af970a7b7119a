/*
 * A user taking part in a call, with the state of the participation and the clients (browser
 * pages, windows, devices) the user is in the call from. The clients are kept as one string of
 * comma-separated ids, stored as is in a 255 character column: the client a call was started
 * from is listed with a leading * until the user joins from it, an id that could break the list
 * is not listed, and the oldest entries are dropped when the list would outgrow the column.
 */
package org.welvelix.webconferencing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A user identity and participant of a call.
 */
public class UserInfo extends IdentityInfo {

  /** The type of a user identity. */
  public static final String  TYPE_NAME        = "user";

  private static final String SEPARATOR        = ",";

  private static final String STARTER_MARK     = "*";

  private static final int    CLIENT_ID_LENGTH = 255;

  /**
   * An instant messaging account of a user, as a call provider describes it.
   */
  public interface IMInfo {
  }

  private final String firstName;

  private final String lastName;

  private String       state;

  private String       clientId;

  /**
   * @param id the user id
   * @param firstName the first name
   * @param lastName the last name
   */
  public UserInfo(String id, String firstName, String lastName) {
    super(id, fullName(id, firstName, lastName));
    this.firstName = firstName;
    this.lastName = lastName;
  }

  private static String fullName(String id, String firstName, String lastName) {
    String name = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
    return name.isEmpty() ? id : name;
  }

  /**
   * @return the first name
   */
  public String getFirstName() {
    return firstName;
  }

  /**
   * @return the last name
   */
  public String getLastName() {
    return lastName;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getType() {
    return TYPE_NAME;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isGroup() {
    return false;
  }

  /**
   * @return the participant state in the call, or null
   */
  public String getState() {
    return state;
  }

  /**
   * @param state the participant state in the call
   */
  public void setState(String state) {
    this.state = state;
  }

  /**
   * @return the comma-separated ids of the clients, or null when there is none
   */
  public String getClientId() {
    return clientId;
  }

  /**
   * @param clientId the comma-separated ids of the clients, as stored
   */
  public void setClientId(String clientId) {
    this.clientId = clientId == null || clientId.isEmpty() ? null : clientId;
  }

  /**
   * Lists a client the user joined the call from. A client listed as the starter becomes joined in
   * its place; an id that can't be listed is ignored.
   *
   * @param id the client id
   */
  public void addClientId(String id) {
    if (isListable(id)) {
      List<String> ids = clientIds();
      int starter = ids.indexOf(STARTER_MARK + id);
      if (starter >= 0) {
        ids.set(starter, id);
      } else if (!ids.contains(id)) {
        ids.add(id);
        while (String.join(SEPARATOR, ids).length() > CLIENT_ID_LENGTH) {
          ids.remove(0);
        }
      }
      setClientIds(ids);
    }
  }

  /**
   * Replaces the listed clients by the client the call was started from, not joined yet.
   *
   * @param id the client id, not listed when it can't be
   */
  public void setStarterClientId(String id) {
    this.clientId = isListable(id) ? STARTER_MARK + id : null;
  }

  /**
   * @param id the client id
   * @return true when the client was listed, joined or as the starter, and is removed
   */
  public boolean removeClientId(String id) {
    List<String> ids = clientIds();
    if (id != null && (ids.remove(id) || ids.remove(STARTER_MARK + id))) {
      setClientIds(ids);
      return true;
    }
    return false;
  }

  /**
   * @param id the client id
   * @return true when the client is listed, joined or as the starter
   */
  public boolean hasSameClientId(String id) {
    List<String> ids = clientIds();
    return id != null && (ids.contains(id) || ids.contains(STARTER_MARK + id));
  }

  /**
   * @return true when at least one listed client has joined the call
   */
  public boolean hasJoinedClientIds() {
    return clientIds().stream().anyMatch(id -> !id.startsWith(STARTER_MARK));
  }

  private static boolean isListable(String id) {
    return id != null && !id.isEmpty() && !id.contains(SEPARATOR) && !id.contains(STARTER_MARK)
        && id.length() + STARTER_MARK.length() <= CLIENT_ID_LENGTH;
  }

  private List<String> clientIds() {
    return clientId == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(clientId.split(SEPARATOR)));
  }

  private void setClientIds(List<String> ids) {
    this.clientId = ids.isEmpty() ? null : String.join(SEPARATOR, ids);
  }

  /**
   * Users are equal by their type and id, whatever their participation.
   */
  @Override
  public boolean equals(Object obj) {
    return obj instanceof UserInfo other && Objects.equals(getType(), other.getType()) && Objects.equals(getId(), other.getId());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    return Objects.hash(getType(), getId());
  }
}
