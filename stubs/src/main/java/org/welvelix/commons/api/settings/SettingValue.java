/*
 * Stand-in for the platform's setting value.
 */
package org.welvelix.commons.api.settings;

/**
 * The value of a setting.
 *
 * @param <T> the value type
 */
public class SettingValue<T> {

  private final T value;

  public SettingValue(T value) {
    this.value = value;
  }

  public T getValue() {
    return value;
  }
}
