/*
 * A call named by a conference link: the provider that recognised the link and the call id it
 * read from it.
 */
package org.welvelix.webconferencing.model;

/**
 * A call of a provider.
 *
 * @param providerType the provider type
 * @param callId the call id
 */
public record ConferenceCall(String providerType, String callId) {
}
