/*
 * Stand-in for the platform's push message: the title, body and link a push notification shows.
 */
package io.meeds.pwa.model;

/**
 * A push message.
 */
public class PwaNotificationMessage {

  private String title;

  private String body;

  private String url;

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getBody() {
    return body;
  }

  public void setBody(String body) {
    this.body = body;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }
}
