/*
 * Checks how Mp4DurationReader.readSeconds turns an MP4 file path into whole seconds, using the
 * duration and time scale of the mvhd box inside moov. Each test builds the file on disk with
 * Mp4Fixtures and places the boxes in a chosen order, so the reader must walk the top-level boxes
 * and descend into moov wherever it sits. Every malformed, missing, zero or unknown case is
 * expected to return null rather than throw, including a null path and a file that does not exist.
 */
package org.welvelix.webconferencing.util;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class Mp4DurationReaderTest {

  @Test
  void readsTheMovieHeaderWrittenAfterTheMedia() throws Exception {
    // The media comes before the movie header, which carries the duration.
    File mp4 =
        Mp4Fixtures.write(Mp4Fixtures.ftyp(),
              Mp4Fixtures.mdat(4096),
              Mp4Fixtures.box("moov", Mp4Fixtures.box("udta"), Mp4Fixtures.mvhdV0(1000, 3482400)));
    // 3482400 units at 1000 per second is 3482.4 seconds, which comes back as 3482. The reader has
    // to skip the 4104-byte mdat by its size, then the empty udta inside moov.
    Assertions.assertEquals(3482L, Mp4DurationReader.readSeconds(mp4.getAbsolutePath()));
  }

  @Test
  void readsTheMovieHeaderWrittenFirst() throws Exception {
    // The movie header comes before the media.
    File mp4 =
        Mp4Fixtures.write(Mp4Fixtures.ftyp(),
              Mp4Fixtures.box("moov", Mp4Fixtures.mvhdV0(600, 10500)),
              Mp4Fixtures.mdat(16));
    // 10500 / 600 is 17.5 seconds and the expected value is 18, so the result is rounded rather
    // than truncated.
    Assertions.assertEquals(18L, Mp4DurationReader.readSeconds(mp4.getAbsolutePath()));
  }

  @Test
  void readsAVersionOneHeaderAfterALargeBox() throws Exception {
    // The version picks between a 32-bit and a 64-bit duration and moves every field
    // after it: the wrong choice would shift the time scale or split the duration in two.
    File mp4 =
        Mp4Fixtures.write(Mp4Fixtures.ftyp(),
              Mp4Fixtures.largeBox("mdat", new byte[32]),
              Mp4Fixtures.box("moov", Mp4Fixtures.mvhdV1(90000, 486000000)));
    // largeBox writes size 1 and then a 64-bit size of 48 (a 16-byte header plus 32 bytes), which
    // the reader must use to step past it. 486000000 / 90000 is exactly 5400.
    Assertions.assertEquals(5400L, Mp4DurationReader.readSeconds(mp4.getAbsolutePath()));
  }

  @Test
  void readsAnUnsignedDuration() throws Exception {
    // A long take does not fit into a signed 32-bit field.
    File mp4 = Mp4Fixtures.write(Mp4Fixtures.ftyp(),
                     Mp4Fixtures.box("moov", Mp4Fixtures.mvhdV0(1000000, (int) 3000000000L)));
    // Cast to int, 3000000000 is negative, so only an unsigned read gives 3000000000 / 1000000 =
    // 3000 seconds.
    Assertions.assertEquals(3000L, Mp4DurationReader.readSeconds(mp4.getAbsolutePath()));
  }

  @Test
  void aZeroOrUnknownDurationIsNoLength() throws Exception {
    // A duration of zero or all ones reads as no length.
    Assertions.assertNull(Mp4DurationReader.readSeconds(Mp4Fixtures.write(Mp4Fixtures.ftyp(),
                                                   Mp4Fixtures.box("moov",
                                                                   Mp4Fixtures.mvhdV0(1000, 0)))
                                                   .getAbsolutePath()));
    // -1 fills the 32-bit field with ones, and the next case does the same with the 64-bit field
    // of a version 1 header.
    Assertions.assertNull(Mp4DurationReader.readSeconds(Mp4Fixtures.write(Mp4Fixtures.ftyp(),
                                                   Mp4Fixtures.box("moov",
                                                                   Mp4Fixtures.mvhdV0(1000, -1)))
                                                   .getAbsolutePath()));
    Assertions.assertNull(Mp4DurationReader.readSeconds(Mp4Fixtures.write(Mp4Fixtures.ftyp(),
                                                   Mp4Fixtures.box("moov",
                                                                   Mp4Fixtures.mvhdV1(1000, -1)))
                                                   .getAbsolutePath()));
    // A zero time scale would divide by zero.
    Assertions.assertNull(Mp4DurationReader.readSeconds(Mp4Fixtures.write(Mp4Fixtures.ftyp(),
                                                   Mp4Fixtures.box("moov",
                                                                   Mp4Fixtures.mvhdV0(0, 1000)))
                                                   .getAbsolutePath()));
  }

  /**
   * The first case puts a complete mvhd at the top level, outside any moov, so it must be ignored.
   */
  @Test
  void aMissingHeaderIsNoLength() throws Exception {
    // Without the movie header inside a moov box the duration is unknown.
    Assertions.assertNull(Mp4DurationReader.readSeconds(Mp4Fixtures.write(Mp4Fixtures.ftyp(),
                                                   Mp4Fixtures.mvhdV0(1000, 60000),
                                                   Mp4Fixtures.mdat(8))
                                                   .getAbsolutePath()));
    // A moov whose only child is an empty trak holds no mvhd.
    Assertions.assertNull(Mp4DurationReader.readSeconds(Mp4Fixtures.write(Mp4Fixtures.ftyp(),
                                                   Mp4Fixtures.box("moov",
                                                                   Mp4Fixtures.box("trak")))
                                                   .getAbsolutePath()));
    // There is no moov at all, so the walk reaches the end of the file after mdat.
    Assertions.assertNull(Mp4DurationReader.readSeconds(Mp4Fixtures.write(Mp4Fixtures.ftyp(), Mp4Fixtures.mdat(64))
                                                   .getAbsolutePath()));
  }

  @Test
  void aBrokenFileIsNoLength() throws Exception {
    // The full layout is ftyp (16 bytes), then mdat (4104 bytes), then moov. Cutting at 2048 bytes
    // ends inside mdat, whose declared size runs past the end of the file.
    byte[] wholeFile = Mp4Fixtures.concat(Mp4Fixtures.ftyp(),
                                          Mp4Fixtures.mdat(4096),
                                          Mp4Fixtures.box("moov",
                                                          Mp4Fixtures.mvhdV0(1000, 60000)));

    // A file cut off in the middle of the media never reaches the header.
    Assertions.assertNull(Mp4DurationReader.readSeconds(Mp4Fixtures.write(Arrays.copyOf(wholeFile, 2048))
                                                   .getAbsolutePath()));
    // A box declaring a size smaller than its own header must not be followed.
    byte[] overrun = Mp4Fixtures.concat(Mp4Fixtures.ftyp(),
                                        new byte[] { 0, 0, 0, 4, 'm', 'd', 'a', 't' });
    // This mdat declares 4 bytes, half of its own 8-byte header, and it is the last box in the
    // file.
    Assertions.assertNull(Mp4DurationReader.readSeconds(Mp4Fixtures.write(overrun).getAbsolutePath()));
    // A header too short to contain the duration must read as no length, not throw.
    byte[] shortMvhd = Mp4Fixtures.box("moov",
                                       Mp4Fixtures.box("mvhd", new byte[12]));
    // The 12-byte payload holds only version and flags, creation time and modification time, and
    // stops before the time scale and duration.
    Assertions.assertNull(Mp4DurationReader.readSeconds(Mp4Fixtures.write(Mp4Fixtures.ftyp(), shortMvhd)
                                                   .getAbsolutePath()));
    // A file that is not MP4 at all must not make it throw.
    byte[] vtt = "WEBVTT\n\n00:00.000 --> 00:01.000\nhello\n".getBytes(StandardCharsets.UTF_8);
    // Read as a box header, the first eight bytes of this text give a size far beyond the file
    // length.
    Assertions.assertNull(Mp4DurationReader.readSeconds(Mp4Fixtures.write(vtt).getAbsolutePath()));
    // A path to a file that does not exist gives null, and so does a null path.
    Assertions.assertNull(Mp4DurationReader.readSeconds(new File("does-not-exist.mp4").getAbsolutePath()));
    Assertions.assertNull(Mp4DurationReader.readSeconds(null));
  }

  @Test
  void aBoxOverrunningItsParentIsNoLength() throws Exception {
    // The mvhd declares 64 bytes more than its parent moov holds.
    byte[] mvhd = Mp4Fixtures.mvhdV0(1000, 60000);
    // Overwrites the mvhd size field in its first four bytes: 104 becomes 168, which reaches 64
    // bytes past the end of moov.
    ByteBuffer.wrap(mvhd).putInt(mvhd.length + 64);
    File mp4 = Mp4Fixtures.write(Mp4Fixtures.ftyp(), Mp4Fixtures.box("moov", mvhd), Mp4Fixtures.mdat(64));
    // The trailing 72-byte mdat makes the file long enough to hold those extra bytes, so only a
    // check against the bounds of the parent moov can reject the box.
    Assertions.assertNull(Mp4DurationReader.readSeconds(mp4.getAbsolutePath()));
  }

}
