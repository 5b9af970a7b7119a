/*
 * Receives the changes of the calls a user takes part in, for one client of that user.
 */
package org.welvelix.webconferencing;

/**
 * A listener of a user's calls.
 */
public abstract class UserCallListener {

  private final String userId;

  /**
   * @param userId the user listened for
   * @param clientId the client of the user that listens (not kept)
   */
  public UserCallListener(String userId, String clientId) {
    this.userId = userId;
  }

  /**
   * @return the user listened for
   */
  public String getUserId() {
    return userId;
  }

  /**
   * A call changed its state.
   *
   * @param callId the call id
   * @param providerType the provider type
   * @param callState the new state
   * @param ownerId the owner id
   * @param ownerType the owner type
   */
  public abstract void onCallStateChanged(String callId, String providerType, String callState, String ownerId, String ownerType);

  /**
   * A participant joined a call.
   *
   * @param callId the call id
   * @param providerType the provider type
   * @param ownerId the owner id
   * @param ownerType the owner type
   * @param partId the participant id
   */
  public abstract void onPartJoined(String callId, String providerType, String ownerId, String ownerType, String partId);

  /**
   * A participant left a call.
   *
   * @param callId the call id
   * @param providerType the provider type
   * @param ownerId the owner id
   * @param ownerType the owner type
   * @param partId the participant id
   */
  public abstract void onPartLeaved(String callId, String providerType, String ownerId, String ownerType, String partId);
}
