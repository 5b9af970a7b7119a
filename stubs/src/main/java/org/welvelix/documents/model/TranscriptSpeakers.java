/*
 * Stand-in for the platform's documents transcription helpers: formats a moment of a recording as
 * clock text and names a transcript speaker from the document's speaker map.
 */
package org.welvelix.documents.model;

import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * Speakers and moments of a transcript.
 */
public final class TranscriptSpeakers {

  /** Prefix of a speaker map value that is the speaker's name itself. */
  private static final String NAME_PREFIX = "name:";

  private TranscriptSpeakers() {
  }

  /**
   * @param seconds a moment, in seconds from the start
   * @return the whole seconds as {@code mm:ss} below an hour, {@code h:mm:ss} from an hour
   */
  public static String formatMoment(double seconds) {
    long total = (long) Math.floor(seconds);
    long hours = total / 3600;
    long minutes = total % 3600 / 60;
    return hours > 0 ? "%d:%02d:%02d".formatted(hours, minutes, total % 60) : "%02d:%02d".formatted(minutes, total % 60);
  }

  /**
   * @param label the speaker label of the transcript
   * @param speakers the speaker map of the document: label to {@code name:<name>} or to an
   *          identity id
   * @param identityIdToName resolves an identity id to a name, null when it can't
   * @return the speaker's name, else {@code "Speaker <label>"}
   */
  public static String speakerName(String label, Map<String, String> speakers, Function<String, String> identityIdToName) {
    String value = speakers == null ? null : speakers.get(label);
    String name = null;
    if (value != null) {
      name = value.startsWith(NAME_PREFIX) ? value.substring(NAME_PREFIX.length()) : identityIdToName.apply(value);
    }
    return StringUtils.isBlank(name) ? "Speaker " + label : name.trim();
  }
}
