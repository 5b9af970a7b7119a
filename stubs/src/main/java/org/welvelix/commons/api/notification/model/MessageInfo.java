/*
 * Stand-in for the platform's rendered notification message: a subject and a body.
 */
package org.welvelix.commons.api.notification.model;

/**
 * A message rendered for one channel.
 */
public class MessageInfo {

  private String subject;

  private String body;

  /**
   * @param subject the subject
   * @return this message
   */
  public MessageInfo subject(String subject) {
    this.subject = subject;
    return this;
  }

  /**
   * @param body the body
   * @return this message
   */
  public MessageInfo body(String body) {
    this.body = body;
    return this;
  }

  /**
   * @return this message, complete
   */
  public MessageInfo end() {
    return this;
  }

  public String getSubject() {
    return subject;
  }

  public String getBody() {
    return body;
  }
}
