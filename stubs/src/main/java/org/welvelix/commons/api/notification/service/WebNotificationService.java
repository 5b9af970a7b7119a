/*
 * Stand-in for the platform's web notification store: keeps the web notifications of the users in
 * memory, newest first, and sends a push message for each one saved to show in the popover.
 */
package org.welvelix.commons.api.notification.service;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.model.WebNotificationFilter;
import org.welvelix.commons.utils.CommonsUtils;

import io.meeds.pwa.service.PwaNotificationService;

/**
 * The web notifications of the users.
 */
public class WebNotificationService {

  private final List<NotificationInfo> notifications = new ArrayList<>();

  private final AtomicLong             ids           = new AtomicLong();

  /**
   * Stores a new web notification under a new id; one shown in the popover is pushed too.
   *
   * @param notification a notification to one user
   */
  public void save(NotificationInfo notification) {
    notification.setId(String.valueOf(ids.incrementAndGet()));
    synchronized (notifications) {
      notifications.add(0, notification);
    }
    PwaNotificationService pwaNotificationService = CommonsUtils.getService(PwaNotificationService.class);
    if (notification.isOnPopOver() && pwaNotificationService != null) {
      pwaNotificationService.create(Long.parseLong(notification.getId()));
    }
  }

  /**
   * @param notification a stored notification, changed
   * @param moveTop whether it becomes the newest
   */
  public void update(NotificationInfo notification, boolean moveTop) {
    synchronized (notifications) {
      int index = notifications.indexOf(getNotificationInfo(notification.getId()));
      if (index >= 0) {
        notifications.remove(index);
      }
      notifications.add(moveTop || index < 0 ? 0 : index, notification);
    }
  }

  /**
   * @param filter what the notifications match
   * @param offset the number of matching notifications skipped, newest first
   * @param limit the most notifications returned
   * @return the matching notifications, newest first
   */
  public List<NotificationInfo> getNotificationInfos(WebNotificationFilter filter, int offset, int limit) {
    synchronized (notifications) {
      return notifications.stream()
                          .filter(n -> filter.getUserId().equals(n.getTo()))
                          .filter(n -> filter.getPluginKeys() == null || filter.getPluginKeys().contains(n.getKey()))
                          .filter(n -> filter.getParameter() == null
                              || filter.getParameter().getValue().equals(n.getValueOwnerParameter(filter.getParameter().getKey())))
                          .filter(n -> filter.getIsRead() == null || filter.getIsRead() == n.isRead())
                          .filter(n -> !filter.isOnPopover() || n.isOnPopOver())
                          .skip(offset)
                          .limit(limit)
                          .toList();
    }
  }

  /**
   * @param id a notification id
   * @return the stored notification of that id, or null
   */
  public NotificationInfo getNotificationInfo(String id) {
    synchronized (notifications) {
      return notifications.stream().filter(n -> n.getId().equals(id)).findFirst().orElse(null);
    }
  }
}
