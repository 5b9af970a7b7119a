/*
 * Stand-in for the platform's logger: hands every message on to SLF4J, which fills the "{}"
 * placeholders and logs a trailing Throwable argument as such.
 */
package org.welvelix.services.log;

import org.slf4j.Logger;

/**
 * A logger of one class.
 */
public class Log {

  private final Logger logger;

  /**
   * @param logger the SLF4J logger messages go to
   */
  public Log(Logger logger) {
    this.logger = logger;
  }

  public void trace(String format, Object... args) {
    logger.trace(format, args);
  }

  public void debug(String format, Object... args) {
    logger.debug(format, args);
  }

  public void info(String format, Object... args) {
    logger.info(format, args);
  }

  public void warn(String format, Object... args) {
    logger.warn(format, args);
  }

  public void error(String format, Object... args) {
    logger.error(format, args);
  }
}
