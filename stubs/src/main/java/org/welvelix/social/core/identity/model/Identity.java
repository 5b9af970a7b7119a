/*
 * Stand-in for the platform's social identity: a user (provider "organization") or a space
 * (provider "space"), with a numeric string id and a profile.
 */
package org.welvelix.social.core.identity.model;

/**
 * A social identity.
 */
public class Identity {

  private String  id;

  private String  providerId;

  private String  remoteId;

  private Profile profile;

  /**
   * @param providerId "organization" for a user, "space" for a space
   * @param remoteId the user name or the space pretty name
   */
  public Identity(String providerId, String remoteId) {
    this.providerId = providerId;
    this.remoteId = remoteId;
  }

  /**
   * @param id the identity id
   */
  public Identity(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getProviderId() {
    return providerId;
  }

  public String getRemoteId() {
    return remoteId;
  }

  /**
   * @return false: the stand-in deletes no identity
   */
  public boolean isDeleted() {
    return false;
  }

  public Profile getProfile() {
    return profile;
  }

  public void setProfile(Profile profile) {
    this.profile = profile;
  }
}
