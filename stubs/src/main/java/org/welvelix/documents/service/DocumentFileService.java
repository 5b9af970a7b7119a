/*
 * Stand-in for the platform's documents service, as far as the transcription data of a document:
 * keeps, in memory, the chapters and segments (JSON text) and the speaker map stored for each
 * document, and answers them. The host stores them with storeTranscription.
 */
package org.welvelix.documents.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Documents service: the transcription data of documents.
 */
public class DocumentFileService {

  private final Map<String, Transcription> transcriptions = new ConcurrentHashMap<>();

  /**
   * Stores the transcription data of a document, replacing what was stored for it.
   *
   * @param documentId the document id
   * @param chapters the chapters, a JSON array of objects with {@code start} (seconds) and
   *          {@code title}, or null
   * @param segments the transcript segments, a JSON array of objects with {@code start},
   *          {@code end}, {@code text} and an optional {@code speaker} label, or null
   * @param speakers the speaker labels mapped to an identity id or to {@code name:<name>}, or null
   */
  public void storeTranscription(String documentId, String chapters, String segments, Map<String, String> speakers) {
    transcriptions.put(documentId, new Transcription(chapters, segments, speakers == null ? Map.of() : Map.copyOf(speakers)));
  }

  /**
   * @param documentId the document id
   * @param identityId the identity id of the reader
   * @return the chapters JSON stored for the document, or null
   * @throws IllegalAccessException when the reader may not read the document
   */
  public String getTranscriptionChapters(String documentId, long identityId) throws IllegalAccessException {
    Transcription transcription = read(documentId, identityId);
    return transcription == null ? null : transcription.chapters();
  }

  /**
   * @param documentId the document id
   * @param identityId the identity id of the reader
   * @return the segments JSON stored for the document, or null
   * @throws IllegalAccessException when the reader may not read the document
   */
  public String getTranscriptionSegments(String documentId, long identityId) throws IllegalAccessException {
    Transcription transcription = read(documentId, identityId);
    return transcription == null ? null : transcription.segments();
  }

  /**
   * @param documentId the document id
   * @param identityId the identity id of the reader
   * @return the speaker map stored for the document, empty when none
   * @throws IllegalAccessException when the reader may not read the document
   */
  public Map<String, String> getTranscriptionSpeakers(String documentId, long identityId) throws IllegalAccessException {
    Transcription transcription = read(documentId, identityId);
    return transcription == null ? Map.of() : transcription.speakers();
  }

  private Transcription read(String documentId, long identityId) throws IllegalAccessException {
    if (identityId <= 0) {
      throw new IllegalAccessException("No identity " + identityId);
    }
    return transcriptions.get(documentId);
  }

  private record Transcription(String chapters, String segments, Map<String, String> speakers) {
  }
}
