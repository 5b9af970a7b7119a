/*
 * Stand-in for the platform's link provider: the portal paths of a user's profile and of a space.
 */
package org.welvelix.social.core.service;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.social.core.space.spi.SpaceService;

/**
 * Links to social pages.
 */
public final class LinkProvider {

  private LinkProvider() {
  }

  /**
   * @param remoteId a user name
   * @return the path of the user's profile page
   */
  public static String getUserProfileUri(String remoteId) {
    return "/portal/dw/profile/" + remoteId;
  }

  /**
   * @param spaceId a space id
   * @return the path of the space's home page
   * @throws ObjectNotFoundException when the current container's SpaceService knows no such space
   */
  public static String getSpaceLink(String spaceId) throws ObjectNotFoundException {
    SpaceService spaceService = CommonsUtils.getService(SpaceService.class);
    if (spaceService == null || spaceService.getSpaceById(spaceId) == null) {
      throw new ObjectNotFoundException("Space not found: " + spaceId);
    }
    return "/portal/s/" + spaceId;
  }
}
