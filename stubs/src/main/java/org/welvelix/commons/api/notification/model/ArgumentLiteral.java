/*
 * Stand-in for the platform's notification argument: a typed key of a notification context value.
 */
package org.welvelix.commons.api.notification.model;

/**
 * A typed key of a context value.
 *
 * @param <T> the value type
 */
public class ArgumentLiteral<T> {

  private final Class<T> type;

  private final String   key;

  /**
   * @param type the value type
   * @param key the key
   */
  public ArgumentLiteral(Class<T> type, String key) {
    this.type = type;
    this.key = key;
  }

  public String getKey() {
    return key;
  }

  /**
   * @param value a value stored under this key
   * @return the value as this argument's type
   */
  public T cast(Object value) {
    return type.cast(value);
  }
}
