/*
 * Stand-in for the platform's codec initializer. The add-on only holds it (the constructor of
 * WebConferencingService takes one) and calls nothing on it.
 */
package org.welvelix.web.security.codec;

/**
 * Sets up the platform's codecs.
 */
public class CodecInitializer {
}
