/*
 * Stand-in for the platform's setting service: keeps setting values in memory by context, scope
 * and key.
 */
package org.welvelix.commons.api.settings;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;

/**
 * Stores and reads settings.
 */
public class SettingService {

  private final Map<List<Object>, SettingValue<?>> settings = new ConcurrentHashMap<>();

  /**
   * @param context the context
   * @param scope the scope
   * @param key the setting key
   * @param value the value, replacing any earlier one
   */
  public void set(Context context, Scope scope, String key, SettingValue<?> value) {
    settings.put(List.of(context, scope, key), value);
  }

  /**
   * @param context the context
   * @param scope the scope
   * @param key the setting key
   * @return the value set last, or null
   */
  public SettingValue<?> get(Context context, Scope scope, String key) {
    return settings.get(List.of(context, scope, key));
  }
}
