/*
 * Turns a file path into a whole-second duration. It opens the file read-only and scans the
 * top-level boxes for moov. It then scans inside moov's payload for mvhd and reads the timescale
 * and duration from that header. findBox returns a two-element array holding the payload start and
 * the box end, and that array becomes the next search range, so the nested lookup stays inside its
 * parent box. A missing box, an inconsistent size, an unknown version or a zero value gives null,
 * and I/O failures are logged at debug level and also give null.
 */
package org.welvelix.webconferencing.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;

/**
 * Reads an approximate duration (in seconds) from the MP4 (ISO BMFF) header
 * box: {@code moov/mvhd} contains the movie timescale and duration
 * (ISO/IEC 14496-12). It walks only box headers before reading
 * {@code mvhd}, so it returns without parsing the media data.
 */
public final class Mp4DurationReader {

  /**
   * Hard cap on the number of boxes inspected per level, to keep work bounded on
   * malformed files (in addition to terminating on EOF / failed reads).
   */
  static final int MAX_BOXES = 1024;

  private static final Log LOG = ExoLogger.getLogger(Mp4DurationReader.class);

  private Mp4DurationReader() {
    // utility class
  }

  /**
   * @param location local filesystem path of the MP4 recording
   * @return duration in seconds, or {@code null} if it cannot be determined
   */
  public static Long readSeconds(String location) {
    if (location == null) {
      return null;
    }
    try {
      try (RandomAccessFile raf = new RandomAccessFile(new File(location), "r")) {
        // The file length bounds the top-level scan, so a box claiming to run past the end of the
        // file is rejected.
        return readSeconds(raf, raf.length());
      }
    } catch (IOException e) {
      // A read failure is reported to callers the same way as an unparseable file, as null.
      LOG.debug("Cannot read the duration of the media file {}", location, e);
      return null;
    }
  }

  static Long readSeconds(RandomAccessFile raf, long fileLength) throws IOException {
    long[] moov = findBox(raf, 0L, fileLength, "moov");
    if (moov == null) {
      return null;
    }
    long[] mvhd = findBox(raf, moov[0], moov[1], "mvhd");
    if (mvhd == null) {
      return null;
    }
    return readMovieHeader(raf, mvhd[0], mvhd[1]);
  }

  /**
   * Find a box ({@code wantedType}) within {@code [start, end)}.
   *
   * @return the box payload range {@code [payloadStart, boxEnd)}, or {@code null}
   */
  private static long[] findBox(RandomAccessFile raf, long start, long end, String wantedType) throws IOException {
    long pos = start;
    // Each pass needs a full 8-byte header (size plus type) inside the range, and the cap stops
    // the loop even when sizes keep it inside the range.
    for (int i = 0; i < MAX_BOXES && pos + 8 <= end; i++) {
      raf.seek(pos);
      // The size is read as unsigned, so a 32-bit size with the high bit set stays positive
      // instead of wrapping negative.
      long size = Integer.toUnsignedLong(raf.readInt());
      byte[] typeBytes = new byte[4];
      raf.readFully(typeBytes);
      long headerSize = 8;
      if (size == 1) {
        // extended (64-bit) size
        if (pos + 16 > end) {
          return null;
        }
        // readLong is signed, so a negative 64-bit size is caught by the size check below.
        size = raf.readLong();
        headerSize = 16;
      } else if (size == 0) {
        // box extends to the end of the enclosing scope
        size = end - pos;
      }
      // A size smaller than its own header would not move pos past the current header, and a size
      // past end would leave the parent box, so both stop the search.
      if (size < headerSize || pos + size > end) {
        return null;
      }
      // ISO-8859-1 maps each byte to exactly one char, so the four type bytes compare directly
      // with a four-letter type.
      if (wantedType.equals(new String(typeBytes, StandardCharsets.ISO_8859_1))) {
        return new long[] { pos + headerSize, pos + size };
      }
      // The next sibling starts right after this box: a box at offset 0 with size 24 puts the next
      // header at 24.
      pos += size;
    }
    return null;
  }

  private static Long readMovieHeader(RandomAccessFile raf, long start, long end) throws IOException {
    raf.seek(start);
    // The version byte selects between the 64-bit and 32-bit field layouts.
    int version = raf.readUnsignedByte();
    raf.skipBytes(3); // flags
    long timescale;
    long duration;
    if (version == 1) {
      // version=1: creation_time(8) modification_time(8) timescale(4) duration(8)
      if (start + 32 > end) {
        return null;
      }
      // This skips the two 8-byte times, and the bound above counts 4 version/flag bytes plus 16
      // plus 4 plus 8, which is 32.
      raf.skipBytes(16);
      timescale = Integer.toUnsignedLong(raf.readInt());
      duration = raf.readLong();
    } else if (version == 0) {
      // version=0: creation_time(4) modification_time(4) timescale(4) duration(4)
      if (start + 20 > end) {
        return null;
      }
      raf.skipBytes(8);
      timescale = Integer.toUnsignedLong(raf.readInt());
      long duration32 = Integer.toUnsignedLong(raf.readInt());
      // The all-ones 32-bit value is mapped to -1, so the check below returns null for it.
      duration = duration32 == 0xFFFFFFFFL ? -1 : duration32;
    } else {
      return null;
    }
    // A zero timescale would divide by zero, and a negative 64-bit duration read from version 1 is
    // also rejected here.
    if (timescale == 0 || duration <= 0) {
      return null;
    }
    // Rounds to the nearest second: a duration of 90500 at timescale 1000 is 90.5, which becomes
    // 91.
    return Math.round((double) duration / (double) timescale);
  }
}
