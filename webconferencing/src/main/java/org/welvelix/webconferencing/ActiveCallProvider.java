/*
 * A call provider as listed for a space: its type and title, an optional description, whether it
 * is active and whether it is configured for the space.
 */
package org.welvelix.webconferencing;

/**
 * A provider available for a space.
 */
public class ActiveCallProvider {

  private final String  type;

  private final String  title;

  private final String  description;

  private final boolean active;

  private final boolean configured;

  /**
   * @param type the provider type
   * @param title the provider title
   * @param description the description, or null
   * @param active whether the provider is active
   * @param configured whether the provider is configured for the space
   */
  public ActiveCallProvider(String type, String title, String description, boolean active, boolean configured) {
    this.type = type;
    this.title = title;
    this.description = description;
    this.active = active;
    this.configured = configured;
  }

  /**
   * @return the provider type
   */
  public String getType() {
    return type;
  }

  /**
   * @return the provider title
   */
  public String getTitle() {
    return title;
  }

  /**
   * @return the description, or null
   */
  public String getDescription() {
    return description;
  }

  /**
   * @return whether the provider is active
   */
  public boolean isActive() {
    return active;
  }

  /**
   * @return whether the provider is configured for the space
   */
  public boolean isConfigured() {
    return configured;
  }
}
