/*
 * Stand-in for the platform's security constants.
 */
package org.welvelix.services.security;

/**
 * Security constants.
 */
public final class IdentityConstants {

  /** The id of the anonymous user. */
  public static final String ANONIM = "__anonim";

  private IdentityConstants() {
  }
}
