/*
 * Stand-in for the platform's kernel configuration: the init parameters of a component or plugin.
 */
package org.welvelix.container.xml;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Init parameters, found by name.
 */
public class InitParams {

  private final Map<String, Parameter> parameters = new LinkedHashMap<>();

  /**
   * @param parameter a parameter; one of the same name is replaced
   */
  public void addParameter(Parameter parameter) {
    parameters.put(parameter.getName(), parameter);
  }

  /**
   * @param name the parameter name
   * @return the properties-param of that name, or null
   */
  public PropertiesParam getPropertiesParam(String name) {
    return parameters.get(name) instanceof PropertiesParam param ? param : null;
  }

  /**
   * @param name the parameter name
   * @return the value-param of that name, or null
   */
  public ValueParam getValueParam(String name) {
    return parameters.get(name) instanceof ValueParam param ? param : null;
  }
}
