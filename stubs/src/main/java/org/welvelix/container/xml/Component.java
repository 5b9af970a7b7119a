/*
 * Stand-in for the platform's kernel configuration: a component declared in a configuration file,
 * with its key, its type and its init parameters.
 */
package org.welvelix.container.xml;

/**
 * A declared component.
 */
public class Component {

  private final String key;

  private final String type;

  private final InitParams initParams;

  /**
   * @param key the key the component is found by; null for its type
   * @param type the class name of the component
   * @param initParams its init parameters, or null
   */
  public Component(String key, String type, InitParams initParams) {
    this.key = key != null ? key : type;
    this.type = type;
    this.initParams = initParams;
  }

  /**
   * @return the key, the type when none was given
   */
  public String getKey() {
    return key;
  }

  /**
   * @return the class name of the component
   */
  public String getType() {
    return type;
  }

  /**
   * @return the init parameters, or null
   */
  public InitParams getInitParams() {
    return initParams;
  }
}
