/*
 * Stand-in for the platform's event listener: a kernel component plugin of the ListenerService,
 * whose plugin name is the name of the event it listens to.
 */
package org.welvelix.services.listener;

/**
 * Listens to the events of its name.
 *
 * @param <S> the source type
 * @param <D> the data type
 */
public abstract class Listener<S, D> {

  private String name;

  /**
   * @return the name of the event listened to
   */
  public String getName() {
    return name;
  }

  /**
   * @param name the name of the event listened to (the plugin name in the kernel configuration)
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * @param event an event of this listener's name
   * @throws Exception when the event cannot be handled
   */
  public abstract void onEvent(Event<S, D> event) throws Exception;
}
