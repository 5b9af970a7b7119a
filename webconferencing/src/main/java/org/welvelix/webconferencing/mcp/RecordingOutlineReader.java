/*
 * Builds a recording's outline from the documents service's transcription data for one user
 * identity. Chapters come from a JSON payload of entries with a title and a numeric start.
 * Speakers are collected from the transcript segments and then mapped to names through the speaker
 * map and social identity full names. Each part is read independently and falls back to an empty
 * list on any exception. A recording with neither part yields the shared EMPTY outline. The bean
 * exists only under the mcp-server profile and when the documents service class is on the
 * classpath.
 */
package org.welvelix.webconferencing.mcp;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.welvelix.documents.model.TranscriptSpeakers;
import org.welvelix.documents.service.DocumentFileService;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.webconferencing.mcp.model.RecordingChapterModel;
import org.welvelix.webconferencing.mcp.model.RecordingOutlineModel;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Reads the outline of a recording: its chapters and its speakers by name, both from the
 * documents-service transcription metadata.
 *
 * <p>Any failure, the service not answering or the payload being corrupted, leaves the field empty:
 * chapters and speakers are an enrichment of the listing and must not turn a recorded meeting into an
 * absent one.</p>
 */
@Component
@Profile("mcp-server")
@ConditionalOnClass(name = "org.welvelix.documents.service.DocumentFileService")
public class RecordingOutlineReader {

  private static final Log LOG = ExoLogger.getLogger(RecordingOutlineReader.class);

  /**
   * Plain mapper for the chapters and segments payloads.
   */
  private static final ObjectMapper MAPPER = JsonMapper.builder().build();

  private final DocumentFileService documentFileService;

  private final IdentityManager identityManager;

  @Autowired
  public RecordingOutlineReader(DocumentFileService documentFileService, IdentityManager identityManager) {
    this.documentFileService = documentFileService;
    this.identityManager = identityManager;
  }

  /**
   * Resolves the identity id the documents service is addressed with, once, rather than once per
   * outline read.
   *
   * @return the identity id of the user, or {@code 0} when it cannot be resolved
   */
  public long getIdentityId(String username) {
    Identity identity = identityManager.getOrCreateUserIdentity(username);
    // The identity's string id is parsed as a long, and a null identity maps to 0, which callers
    // treat as unresolved.
    return identity == null ? 0 : Long.parseLong(identity.getId());
  }

  /**
   * @param identityId the identity id the documents service expects, see {@link #getIdentityId}
   * @return the outline of the recording, {@link RecordingOutlineModel#EMPTY} when it bears none
   */
  public RecordingOutlineModel readOutline(String documentId, long identityId) {
    List<RecordingChapterModel> chapters = readChapters(documentId, identityId);
    List<String> speakers = readSpeakers(documentId, identityId);
    // Returning the shared EMPTY when both lists are empty lets callers get the same instance
    // whether no outline exists or none was read.
    return chapters.isEmpty() && speakers.isEmpty() ? RecordingOutlineModel.EMPTY
                                                    : new RecordingOutlineModel(chapters, speakers);
  }

  /**
   * Reads the titled chapters, each with the moment it starts; entries without a title or a valid
   * start are skipped.
   */
  private List<RecordingChapterModel> readChapters(String documentId, long identityId) {
    try {
      String payload = documentFileService.getTranscriptionChapters(documentId, identityId);
      if (StringUtils.isBlank(payload)) {
        return List.of();
      }
      List<RecordingChapterModel> chapters = new ArrayList<>();
      for (JsonNode entry : MAPPER.readTree(payload)) {
        String title = entry.hasNonNull("title") ? StringUtils.trimToNull(entry.get("title").asString()) : null;
        // Missing, null or non-numeric starts become -1 so the check below rejects them. For
        // example, "start": "12" (a string) is skipped, while 75.9 yields a chapter stored at 75
        // seconds because the cast truncates.
        double start = entry.hasNonNull("start") && entry.get("start").isNumber() ? entry.get("start").asDouble() : -1;
        // isFinite rejects NaN and infinite values, which the non-negative check alone would not
        // catch for NaN.
        if (title != null && Double.isFinite(start) && start >= 0) {
          chapters.add(new RecordingChapterModel((long) start, TranscriptSpeakers.formatMoment(start), title));
        }
      }
      return chapters;
    } catch (Exception e) { // NOSONAR
      LOG.debug("The chapters of recording {} cannot be read, it is listed without them", documentId, e);
      return List.of();
    }
  }

  /**
   * The speaker list is reduced to the speakers found in the transcript segments, each mapped to its
   * name.
   */
  private List<String> readSpeakers(String documentId, long identityId) {
    try {
      String segmentsPayload = documentFileService.getTranscriptionSegments(documentId, identityId);
      if (StringUtils.isBlank(segmentsPayload)) {
        return List.of();
      }
      // Insertion order is kept and duplicates are dropped, so segments with speakers "1", "2",
      // "1" give the speaker list "1", "2" in first-spoken order.
      Set<String> speakerNumbers = new LinkedHashSet<>();
      for (JsonNode node : MAPPER.readTree(segmentsPayload)) {
        JsonNode speaker = node.get("speaker");
        if (speaker != null && speaker.isString() && StringUtils.isNotBlank(speaker.asString())) {
          speakerNumbers.add(speaker.asString());
        }
      }
      // With no speakers in the segments, the speaker map is never fetched, saving a service call.
      if (speakerNumbers.isEmpty()) {
        return List.of();
      }
      Map<String, String> speakers = documentFileService.getTranscriptionSpeakers(documentId, identityId);
      // Names are deduplicated too, so two speaker numbers that resolve to the same name appear
      // once.
      Set<String> names = new LinkedHashSet<>();
      for (String number : speakerNumbers) {
        // getFullName is passed as the resolver used by speakerName to turn an identity id into a
        // display name.
        names.add(TranscriptSpeakers.speakerName(number, speakers, this::getFullName));
      }
      // Returns an unmodifiable copy so callers cannot alter the outline's list.
      return List.copyOf(names);
    } catch (Exception e) { // NOSONAR
      LOG.debug("The speakers of recording {} cannot be read, it is listed without them", documentId, e);
      return List.of();
    }
  }

  /**
   * Reads the full name of a social identity, or {@code null} when the id is invalid or the identity
   * is missing, deleted or without profile.
   */
  private String getFullName(String identityId) {
    // A non-numeric or absent id parses to 0, which is rejected with negatives, so no identity
    // lookup happens for it.
    long id = NumberUtils.toLong(identityId, 0L);
    if (id <= 0) {
      return null;
    }
    Identity identity = identityManager.getIdentity(id);
    if (identity == null || identity.isDeleted() || identity.getProfile() == null) {
      return null;
    }
    // Blank reads as unresolvable
    return StringUtils.trimToNull(identity.getProfile().getFullName());
  }
}
