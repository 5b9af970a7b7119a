/*
 * A recording file of a call: its document, title, dates, size, type and duration, and the link
 * to its preview once known.
 */
package org.welvelix.webconferencing.model;

import java.util.Date;

/**
 * The metadata of a call recording.
 */
public class RecordingInfo {

  private final String documentId;

  private final String title;

  private final Date   recordedDate;

  private final Date   startedDate;

  private final long   sizeBytes;

  private final String mimeType;

  private final Long   durationSeconds;

  private String       previewUrl;

  /**
   * @param documentId the document id
   * @param title the title
   * @param recordedDate when it was recorded
   * @param sizeBytes the size in bytes
   * @param mimeType the MIME type
   */
  public RecordingInfo(String documentId, String title, Date recordedDate, long sizeBytes, String mimeType) {
    this(documentId, title, recordedDate, null, sizeBytes, mimeType, null);
  }

  /**
   * @param documentId the document id
   * @param title the title
   * @param recordedDate when it was recorded
   * @param startedDate the planned start of the call, or null
   * @param sizeBytes the size in bytes
   * @param mimeType the MIME type
   * @param durationSeconds the duration in seconds, or null when unknown
   */
  public RecordingInfo(String documentId,
                       String title,
                       Date recordedDate,
                       Date startedDate,
                       long sizeBytes,
                       String mimeType,
                       Long durationSeconds) {
    this.documentId = documentId;
    this.title = title;
    this.recordedDate = recordedDate;
    this.startedDate = startedDate;
    this.sizeBytes = sizeBytes;
    this.mimeType = mimeType;
    this.durationSeconds = durationSeconds;
  }

  /**
   * @return the document id
   */
  public String getDocumentId() {
    return documentId;
  }

  /**
   * @return the title
   */
  public String getTitle() {
    return title;
  }

  /**
   * @return when it was recorded
   */
  public Date getRecordedDate() {
    return recordedDate;
  }

  /**
   * @return the planned start of the call, or null
   */
  public Date getStartedDate() {
    return startedDate;
  }

  /**
   * @return the size in bytes
   */
  public long getSizeBytes() {
    return sizeBytes;
  }

  /**
   * @return the MIME type
   */
  public String getMimeType() {
    return mimeType;
  }

  /**
   * @return the duration in seconds, or null when unknown
   */
  public Long getDurationSeconds() {
    return durationSeconds;
  }

  /**
   * @return the link to the preview, or null
   */
  public String getPreviewUrl() {
    return previewUrl;
  }

  /**
   * @param previewUrl the link to the preview
   */
  public void setPreviewUrl(String previewUrl) {
    this.previewUrl = previewUrl;
  }
}
