/*
 * Creates one CallLog on construction and returns that same instance.
 */
package org.welvelix.webconferencing.support;

public class CallLogService {
  private final CallLog log;

  public CallLogService() {
    this.log = new CallLog();
  }

  public CallLog getLog() {
    return log;
  }
}
