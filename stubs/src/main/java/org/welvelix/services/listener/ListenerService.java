/*
 * Stand-in for the platform's listener service: listeners are registered per event name (as
 * component plugins, set-method addListener) and a broadcast calls each listener of that name, in
 * the order they were registered, on the broadcasting thread.
 */
package org.welvelix.services.listener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;

/**
 * Broadcasts events to their listeners.
 */
public class ListenerService {

  private static final Log                        LOG       = ExoLogger.getLogger(ListenerService.class);

  private final Map<String, List<Listener<?, ?>>> listeners = new ConcurrentHashMap<>();

  /**
   * @param listener a listener, registered under its name
   */
  public void addListener(Listener<?, ?> listener) {
    listeners.computeIfAbsent(listener.getName(), name -> new CopyOnWriteArrayList<>()).add(listener);
  }

  /**
   * Calls each listener of the event name with a new event; a failing listener is logged and the
   * next one still called.
   *
   * @param name the event name
   * @param source the object the event is about
   * @param data the event data
   * @throws Exception never thrown by the stand-in, declared as the platform does
   */
  @SuppressWarnings("unchecked")
  public <S, D> void broadcast(String name, S source, D data) throws Exception {
    Event<S, D> event = new Event<>(name, source, data);
    for (Listener<?, ?> listener : listeners.getOrDefault(name, List.of())) {
      try {
        ((Listener<S, D>) listener).onEvent(event);
      } catch (Exception e) {
        LOG.error("Listener {} of event {} failed", listener.getClass().getName(), name, e);
      }
    }
  }
}
