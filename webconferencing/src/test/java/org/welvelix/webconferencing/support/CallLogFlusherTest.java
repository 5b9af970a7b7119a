/*
 * Checks that the call log's private flush thread factory builds a daemon thread, calling it by
 * reflection on a fresh call log.
 */
package org.welvelix.webconferencing.support;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Reaches the private flush thread factory of the call log by reflection.
 */
class CallLogFlusherTest {

  @Test
  void testTheFlusherRunsOnADaemonThread() throws Exception {
    Method newThread = CallLog.class.getDeclaredMethod("newFlushThread");
    // Needed because newFlushThread is private; without it, invoke throws IllegalAccessException.
    newThread.setAccessible(true);

    Thread flusher = (Thread) newThread.invoke(new CallLog());
    Assertions.assertTrue(flusher.isDaemon());
  }
}
