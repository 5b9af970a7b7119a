/*
 * Stand-in for the platform's listener event: what a broadcast hands to each listener of its name.
 */
package org.welvelix.services.listener;

/**
 * An event: its name, the object it is about and its data.
 *
 * @param <S> the source type
 * @param <D> the data type
 */
public class Event<S, D> {

  private final String name;

  private final S      source;

  private final D      data;

  /**
   * @param name the event name
   * @param source the object the event is about
   * @param data the event data
   */
  public Event(String name, S source, D data) {
    this.name = name;
    this.source = source;
    this.data = data;
  }

  public String getEventName() {
    return name;
  }

  public S getSource() {
    return source;
  }

  public D getData() {
    return data;
  }
}
