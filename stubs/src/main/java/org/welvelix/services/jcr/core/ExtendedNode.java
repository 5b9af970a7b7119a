/*
 * Stand-in for the platform's node type: the stand-in repository hands out every node as one (see
 * JcrProxy).
 */
package org.welvelix.services.jcr.core;

import javax.jcr.Node;

/**
 * A JCR node of the platform, telling its identifier ({@link #getIdentifier()}).
 */
public interface ExtendedNode extends Node {
}
