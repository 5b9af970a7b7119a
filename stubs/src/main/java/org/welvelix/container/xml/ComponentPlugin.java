/*
 * Stand-in for the platform's kernel configuration: a plugin of an external-component-plugins
 * declaration, added to its target component through the target's set-method.
 */
package org.welvelix.container.xml;

/**
 * A declared component plugin.
 */
public class ComponentPlugin extends Component {

  private final String targetComponent;

  private final String name;

  private final String setMethod;

  /**
   * @param targetComponent the key of the component the plugin is added to
   * @param name the plugin name, or null
   * @param setMethod the method of the target that takes the plugin
   * @param type the class name of the plugin
   * @param initParams its init parameters, or null
   */
  public ComponentPlugin(String targetComponent, String name, String setMethod, String type, InitParams initParams) {
    super(null, type, initParams);
    this.targetComponent = targetComponent;
    this.name = name;
    this.setMethod = setMethod;
  }

  /**
   * @return the key of the target component
   */
  public String getTargetComponent() {
    return targetComponent;
  }

  /**
   * @return the plugin name, or null
   */
  public String getName() {
    return name;
  }

  /**
   * @return the method of the target that takes the plugin
   */
  public String getSetMethod() {
    return setMethod;
  }
}
