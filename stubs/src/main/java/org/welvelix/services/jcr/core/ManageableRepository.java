/*
 * Stand-in for the platform's repository type: a JCR repository that also tells its configuration.
 */
package org.welvelix.services.jcr.core;

import javax.jcr.Repository;

import org.welvelix.services.jcr.config.RepositoryEntry;

/**
 * A JCR repository with its configuration.
 */
public interface ManageableRepository extends Repository {

  /**
   * @return the configuration of the repository
   */
  RepositoryEntry getConfiguration();
}
