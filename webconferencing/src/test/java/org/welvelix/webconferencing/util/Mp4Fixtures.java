/*
 * Builds MP4 byte layouts for tests out of nested boxes, each a big-endian size and a
 * four-character type followed by its payload, and writes them to temporary files. Helpers nest by
 * passing the output of one as the payload of another. concat joins parts in the order given, so a
 * test controls exact byte positions.
 */
package org.welvelix.webconferencing.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Builds MP4 files box by box, so the order and the duration fields are exactly the
 * ones a test intends to have on disk.
 */
public final class Mp4Fixtures {

  private Mp4Fixtures() { }

  /** A box of the given type and payload, with its size written in front of it. */
  public static byte[] box(String type, byte[]... payload) {
    byte[] content = concat(payload);
    // The size counts the 8-byte header too, so an empty payload gives an 8-byte box. The type
    // must encode to exactly four bytes, or the buffer overflows or the layout shifts.
    return ByteBuffer.allocate(8 + content.length)
                     .putInt(8 + content.length)
                     .put(type.getBytes(StandardCharsets.ISO_8859_1))
                     .put(content)
                     .array();
  }

  /** A box carrying its size in the 64-bit field, as anything larger than 4 GiB does. */
  public static byte[] largeBox(String type, byte[]... payload) {
    byte[] content = concat(payload);
    // Size 1 in the 32-bit field means the real size follows the type as 64 bits. The header is 16
    // bytes, so a 32-byte payload gives 48.
    return ByteBuffer.allocate(16 + content.length)
                     .putInt(1)
                     .put(type.getBytes(StandardCharsets.ISO_8859_1))
                     .putLong(16 + content.length)
                     .put(content)
                     .array();
  }

  /** A movie header, version 0: the duration is written as 32 bits. */
  public static byte[] mvhdV0(int timeScale, int duration) {
    // Only the first 20 bytes of the 96-byte payload are written and the rest stay zero, giving a
    // 104-byte box with the duration at payload offset 16.
    return box("mvhd",
               ByteBuffer.allocate(96)
                         .putInt(0) // version and flags
                         .putInt(0) // creation time
                         .putInt(0) // modification time
                         .putInt(timeScale)
                         .putInt(duration)
                         .array());
  }

  /** A movie header, version 1: the duration is written as 64 bits. */
  public static byte[] mvhdV1(int timeScale, long duration) {
    // The creation and modification times take 8 bytes each, so the time scale moves to payload
    // offset 20 and the duration to offset 24, inside a 116-byte box.
    return box("mvhd",
               ByteBuffer.allocate(108)
                         .putInt(1 << 24) // version 1 in the version field
                         .putLong(0)      // creation time
                         .putLong(0)      // modification time
                         .putInt(timeScale)
                         .putLong(duration)
                         .array());
  }

  /** The file type box with the isom brand. */
  public static byte[] ftyp() {
    // The payload is the brand followed by four zero bytes, which makes a 16-byte box.
    return box("ftyp", "isom".getBytes(StandardCharsets.ISO_8859_1), new byte[4]);
  }

  /** Media data of the given size, zero filled. */
  public static byte[] mdat(int size) {
    return box("mdat", new byte[size]);
  }

  /** Writes the parts into a temporary file and returns it. */
  public static File write(byte[]... parts) throws IOException {
    File file = File.createTempFile("recording", ".mp4");
    // Files are removed only when the JVM exits, so each call leaves one file on disk for the rest
    // of the test run.
    file.deleteOnExit();
    Files.write(file.toPath(), concat(parts));
    return file;
  }

  /**
   * Joins parts in argument order; passing no parts gives an empty array.
   */
  public static byte[] concat(byte[]... parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] part : parts) {
      out.writeBytes(part);
    }
    return out.toByteArray();
  }
}
