/*
 * Identifies one origin row by its origin id, call id and origin type.
 */
package org.welvelix.webconferencing.domain;

import java.io.Serializable;

/**
 * Origin ID model object.
 *
 * @param id the origin id: a user id or a space pretty name
 * @param callId the call id
 * @param type the origin type
 */
public record OriginId(String id, String callId, String type) implements Serializable {
}
