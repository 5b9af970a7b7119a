/*
 * Stand-in for the platform's notification: its plugin, sender, recipients, owner parameters and
 * web state (read, shown in the popover, updated).
 */
package org.welvelix.commons.api.notification.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A notification.
 */
public class NotificationInfo {

  private final Map<String, String> ownerParameter = new LinkedHashMap<>();

  private List<String>              sendToUserIds  = new ArrayList<>();

  private String                    id;

  private String                    to;

  private String                    from;

  private PluginKey                 key;

  private boolean                   read;

  private boolean                   onPopOver      = true;

  private boolean                   update;

  /**
   * @return a new notification, unread and shown in the popover
   */
  public static NotificationInfo instance() {
    return new NotificationInfo();
  }

  /**
   * @param to the recipient
   * @return this notification
   */
  public NotificationInfo setTo(String to) {
    this.to = to;
    return this;
  }

  /**
   * @param from the sender
   * @return this notification
   */
  public NotificationInfo setFrom(String from) {
    this.from = from;
    return this;
  }

  /**
   * @param key the plugin
   * @return this notification
   */
  public NotificationInfo key(PluginKey key) {
    this.key = key;
    return this;
  }

  /**
   * @param id the plugin id
   * @return this notification
   */
  public NotificationInfo key(String id) {
    return key(PluginKey.key(id));
  }

  /**
   * @param name an owner parameter name
   * @param value its value; a null value leaves the parameter out
   * @return this notification
   */
  public NotificationInfo with(String name, String value) {
    if (value != null) {
      ownerParameter.put(name, value);
    }
    return this;
  }

  /**
   * @param userIds the recipients
   * @return this notification
   */
  public NotificationInfo to(List<String> userIds) {
    this.sendToUserIds = new ArrayList<>(userIds);
    return this;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getTo() {
    return to;
  }

  public String getFrom() {
    return from;
  }

  public PluginKey getKey() {
    return key;
  }

  /**
   * @param name an owner parameter name
   * @return its value, or null
   */
  public String getValueOwnerParameter(String name) {
    return ownerParameter.get(name);
  }

  /**
   * @return the owner parameters, by name
   */
  public Map<String, String> getOwnerParameter() {
    return ownerParameter;
  }

  public List<String> getSendToUserIds() {
    return sendToUserIds;
  }

  public boolean isRead() {
    return read;
  }

  public void setRead(boolean read) {
    this.read = read;
  }

  public boolean isOnPopOver() {
    return onPopOver;
  }

  public void setOnPopOver(boolean onPopOver) {
    this.onPopOver = onPopOver;
  }

  public boolean isUpdate() {
    return update;
  }

  public void setUpdate(boolean update) {
    this.update = update;
  }
}
