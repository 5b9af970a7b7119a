/*
 * Stand-in for the platform's space service: the spaces of the platform, held in memory as the
 * host declares them in the kernel configuration. Init-params: properties-param "spaces", one
 * property per space, named by its pretty name, valued "display name;member,member,..."; optional
 * value-param "super-managers", the comma-separated user names who manage every space. Spaces get
 * the ids "1", "2", ... in the order declared, the group id "/spaces/<pretty name>" and their
 * pretty name as URL.
 */
package org.welvelix.social.core.space.spi;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.PropertiesParam;
import org.welvelix.container.xml.ValueParam;
import org.welvelix.social.core.space.model.Space;

/**
 * Finds spaces and tells who belongs to them.
 */
public class SpaceService {

  private final Map<String, Space> spaces = new LinkedHashMap<>();

  private final List<String>       superManagers;

  /**
   * @param params the init params declaring the spaces; null gives no space
   */
  public SpaceService(InitParams params) {
    PropertiesParam declared = params == null ? null : params.getPropertiesParam("spaces");
    if (declared != null) {
      declared.getProperties().forEach((prettyName, value) -> {
        int separator = value.lastIndexOf(';');
        Space space = new Space();
        space.setId(String.valueOf(spaces.size() + 1));
        space.setPrettyName(prettyName);
        space.setDisplayName((separator < 0 ? value : value.substring(0, separator)).trim());
        space.setUrl(prettyName);
        space.setGroupId("/spaces/" + prettyName);
        space.setMembers(separator < 0 ? new String[0] : split(value.substring(separator + 1)));
        spaces.put(prettyName, space);
      });
    }
    ValueParam managers = params == null ? null : params.getValueParam("super-managers");
    superManagers = Arrays.asList(split(managers == null ? null : managers.getValue()));
  }

  /**
   * @param prettyName a pretty name
   * @return the space of that pretty name, or null
   */
  public Space getSpaceByPrettyName(String prettyName) {
    return prettyName == null ? null : spaces.get(prettyName);
  }

  /**
   * @param groupId a group id, "/spaces/" followed by the pretty name
   * @return the space of that group, or null
   */
  public Space getSpaceByGroupId(String groupId) {
    return groupId == null ? null : spaces.values().stream().filter(s -> groupId.equals(s.getGroupId())).findFirst().orElse(null);
  }

  /**
   * @param id a space id
   * @return the space of that id, or null
   */
  public Space getSpaceById(String id) {
    return id == null ? null : spaces.values().stream().filter(s -> id.equals(s.getId())).findFirst().orElse(null);
  }

  /**
   * @param space a space
   * @param userId a user name
   * @return whether the user is a member of the space
   */
  public boolean isMember(Space space, String userId) {
    return space != null && space.getMembers() != null && Arrays.asList(space.getMembers()).contains(userId);
  }

  /**
   * @param userId a user name
   * @return whether the user manages every space
   */
  public boolean isSuperManager(String userId) {
    return superManagers.contains(userId);
  }

  private static String[] split(String names) {
    return names == null ? new String[0] : Arrays.stream(names.split(",")).map(String::trim).filter(name -> !name.isEmpty()).toArray(String[]::new);
  }
}
