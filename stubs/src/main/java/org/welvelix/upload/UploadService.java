/*
 * Stand-in for the platform's upload service: parses a multipart request with commons-fileupload2,
 * stores its file in a temporary folder under the upload id and keeps what it tells about the upload
 * until removed. An upload over the limit set for its id ends as a failed upload.
 */
package org.welvelix.upload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.fileupload2.core.DiskFileItem;
import org.apache.commons.fileupload2.core.FileUploadException;
import org.apache.commons.fileupload2.core.FileUploadSizeException;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletDiskFileUpload;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Receives uploaded files.
 */
public class UploadService {

  private static final long MEGABYTE = 1024L * 1024L;

  private final Path folder;

  private final Map<String, Integer> limits = new ConcurrentHashMap<>();

  private final Map<String, UploadResource> resources = new ConcurrentHashMap<>();

  /**
   * @throws IOException when the temporary folder can't be made
   */
  public UploadService() throws IOException {
    folder = Files.createTempDirectory("uploads");
  }

  /**
   * @param uploadId an upload id
   * @param limitMb the largest request accepted for it, in megabytes, 0 for no limit
   */
  public void addUploadLimit(String uploadId, int limitMb) {
    limits.put(uploadId, limitMb);
  }

  /**
   * @param uploadId an upload id
   */
  public void removeUploadLimit(String uploadId) {
    limits.remove(uploadId);
  }

  /**
   * Stores the file of a multipart request; a request over the limit, or without a file, gives a failed
   * upload.
   *
   * @param uploadId the upload id
   * @param request the multipart request
   * @throws FileUploadException when the request can't be read
   */
  public void createUploadResource(String uploadId, HttpServletRequest request) throws FileUploadException {
    JakartaServletDiskFileUpload upload = new JakartaServletDiskFileUpload();
    int limitMb = limits.getOrDefault(uploadId, 0);
    if (limitMb > 0) {
      upload.setSizeMax(limitMb * MEGABYTE);
    }
    double size = request.getContentLengthLong();
    UploadResource resource = new UploadResource(UploadResource.FAILED_STATUS, null, null, size, null);
    try {
      for (DiskFileItem item : upload.parseRequest(request)) {
        if (!item.isFormField() && resource.getStoreLocation() == null) {
          Path file = folder.resolve(uploadId);
          item.write(file);
          resource = new UploadResource(UploadResource.UPLOADED_STATUS, item.getName(), file.toString(), size,
                                        item.getContentType());
        }
        item.delete();
      }
    } catch (FileUploadSizeException e) {
      // over the limit: a failed upload
    } catch (IOException e) {
      throw new FileUploadException("Cannot store upload " + uploadId, e);
    }
    resources.put(uploadId, resource);
  }

  /**
   * @param uploadId an upload id
   * @return what is known of that upload, or null
   */
  public UploadResource getUploadResource(String uploadId) {
    return resources.get(uploadId);
  }

  /**
   * Forgets an upload and deletes its stored file.
   *
   * @param uploadId an upload id
   */
  public void removeUploadResource(String uploadId) {
    UploadResource resource = resources.remove(uploadId);
    if (resource != null && resource.getStoreLocation() != null) {
      try {
        Files.deleteIfExists(Path.of(resource.getStoreLocation()));
      } catch (IOException e) {
        Path.of(resource.getStoreLocation()).toFile().deleteOnExit();
      }
    }
  }
}
