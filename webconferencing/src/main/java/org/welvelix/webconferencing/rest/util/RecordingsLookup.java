package org.welvelix.webconferencing.rest.util;

import java.util.List;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.webconferencing.model.RecordingInfo;

/**
 * Loads a list of recordings.
 */
@FunctionalInterface
public interface RecordingsLookup {

  /**
   * @return the recordings found
   * @throws ObjectNotFoundException if the looked up target is not found
   * @throws IllegalAccessException if the caller may not read the looked up target
   */
  List<RecordingInfo> get() throws ObjectNotFoundException, IllegalAccessException;

}
