/*
 * Stand-in for the platform's social identity manager: makes, in memory, the identities of the
 * users of the OrganizationService (provider "organization", full name from the user's first and
 * last names) and of the spaces of the SpaceService (provider "space", full name the display
 * name), each on its first request, with the numeric string ids "1", "2", ...
 */
package org.welvelix.social.core.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.User;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;

/**
 * Finds and makes social identities.
 */
public class IdentityManager {

  /** The provider of user identities. */
  private static final String         USER_PROVIDER  = "organization";

  /** The provider of space identities. */
  private static final String         SPACE_PROVIDER = "space";

  private final OrganizationService   organizationService;

  private final SpaceService          spaceService;

  private final Map<String, Identity> byId           = new ConcurrentHashMap<>();

  private final Map<String, Identity> byRemote       = new ConcurrentHashMap<>();

  /**
   * @param organizationService the users
   * @param spaceService the spaces
   */
  public IdentityManager(OrganizationService organizationService, SpaceService spaceService) {
    this.organizationService = organizationService;
    this.spaceService = spaceService;
  }

  /**
   * @param id an identity id
   * @return the identity of that id, or null when none was made
   */
  public Identity getIdentity(String id) {
    return id == null ? null : byId.get(id);
  }

  /**
   * @param id an identity id
   * @return the identity of that id, or null when none was made
   */
  public Identity getIdentity(long id) {
    return getIdentity(String.valueOf(id));
  }

  /**
   * @param userId a user name
   * @return the identity of that user, or null when the user is unknown
   */
  public Identity getOrCreateUserIdentity(String userId) {
    return getOrCreateIdentity(USER_PROVIDER, userId);
  }

  /**
   * @param providerId "organization" or "space"
   * @param remoteId the user name or the space pretty name
   * @return the identity, made on first request; null when no such user or space exists
   */
  public synchronized Identity getOrCreateIdentity(String providerId, String remoteId) {
    String key = providerId + ":" + remoteId;
    Identity identity = byRemote.get(key);
    if (identity == null) {
      String fullName = fullName(providerId, remoteId);
      if (fullName == null) {
        return null;
      }
      identity = new Identity(providerId, remoteId);
      identity.setId(String.valueOf(byId.size() + 1));
      Profile profile = new Profile(identity);
      profile.setProperty(Profile.FULL_NAME, fullName);
      identity.setProfile(profile);
      byId.put(identity.getId(), identity);
      byRemote.put(key, identity);
    }
    return identity;
  }

  /**
   * @return the full name of the user or space, or null when it does not exist
   */
  private String fullName(String providerId, String remoteId) {
    if (USER_PROVIDER.equals(providerId)) {
      User user;
      try {
        user = organizationService.getUserHandler().findUserByName(remoteId);
      } catch (Exception e) {
        throw new IllegalStateException("Cannot read user " + remoteId, e);
      }
      return user == null ? null : (user.getFirstName() + " " + user.getLastName()).trim();
    }
    Space space = SPACE_PROVIDER.equals(providerId) ? spaceService.getSpaceByPrettyName(remoteId) : null;
    return space == null ? null : space.getDisplayName();
  }
}
