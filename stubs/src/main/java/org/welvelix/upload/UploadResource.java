/*
 * Stand-in for the platform's upload resource: what the upload service tells about one upload, the
 * file it stored or the failure.
 */
package org.welvelix.upload;

/**
 * An upload and its stored file.
 */
public class UploadResource {

  public static final int UPLOADED_STATUS = 1;

  static final int FAILED_STATUS = 2;

  private final int status;

  private final String fileName;

  private final String storeLocation;

  private final double estimatedSize;

  private final String mimeType;

  UploadResource(int status, String fileName, String storeLocation, double estimatedSize, String mimeType) {
    this.status = status;
    this.fileName = fileName;
    this.storeLocation = storeLocation;
    this.estimatedSize = estimatedSize;
    this.mimeType = mimeType;
  }

  /**
   * @return 1 when the file is uploaded, 2 when the upload failed
   */
  public int getStatus() {
    return status;
  }

  /**
   * @return the file name the client gave
   */
  public String getFileName() {
    return fileName;
  }

  /**
   * @return the path of the stored file, null when the upload failed
   */
  public String getStoreLocation() {
    return storeLocation;
  }

  /**
   * @return the size of the request, in bytes
   */
  public double getEstimatedSize() {
    return estimatedSize;
  }

  /**
   * @return the MIME type the client gave
   */
  public String getMimeType() {
    return mimeType;
  }
}
