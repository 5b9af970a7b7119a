/*
 * Stand-in for the platform's kernel configuration: the base of a component's init parameters.
 */
package org.welvelix.container.xml;

/**
 * A named init parameter.
 */
public class Parameter {

  private String name;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
