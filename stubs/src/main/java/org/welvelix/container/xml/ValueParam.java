/*
 * Stand-in for the platform's kernel configuration: an init parameter holding one value.
 */
package org.welvelix.container.xml;

/**
 * A value-param.
 */
public class ValueParam extends Parameter {

  private String value;

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
