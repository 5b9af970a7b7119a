/*
 * The call a recording file belongs to, as its stamp tells: the call, its provider and owner type,
 * its planned start and when the recording was made.
 */
package org.welvelix.webconferencing.model;

import java.util.Date;

/**
 * The recorded call of a file.
 *
 * @param callId the call id
 * @param providerType the provider type
 * @param ownerType the owner type
 * @param startedDate the planned start of the call, or null
 * @param recordedDate when the recording was made
 */
public record RecordingCall(String callId, String providerType, String ownerType, Date startedDate, Date recordedDate) {
}
