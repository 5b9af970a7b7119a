/*
 * Stand-in for the platform's repository configuration: names the workspace sessions open by
 * default.
 */
package org.welvelix.services.jcr.config;

/**
 * The configuration of a repository.
 */
public class RepositoryEntry {

  private final String defaultWorkspaceName;

  /**
   * @param defaultWorkspaceName the workspace sessions open by default
   */
  public RepositoryEntry(String defaultWorkspaceName) {
    this.defaultWorkspaceName = defaultWorkspaceName;
  }

  public String getDefaultWorkspaceName() {
    return defaultWorkspaceName;
  }
}
