/*
 * Stand-in for the platform's logger factory: gives a Log over the SLF4J logger of a class.
 */
package org.welvelix.services.log;

import org.slf4j.LoggerFactory;

/**
 * Factory of loggers.
 */
public final class ExoLogger {

  private ExoLogger() {
  }

  /**
   * @param type the class that logs
   * @return its logger
   */
  public static Log getLogger(Class<?> type) {
    return new Log(LoggerFactory.getLogger(type));
  }
}
