/*
 * Stand-in for the platform's setting context: whose settings a value belongs to.
 */
package org.welvelix.commons.api.settings.data;

/**
 * The context of a setting.
 */
public enum Context {
  /** Settings of the whole platform. */
  GLOBAL
}
