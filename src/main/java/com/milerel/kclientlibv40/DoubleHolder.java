/*
 * Wraps one double in a mutable field, so a method can hand one back through an argument.
 */
package com.milerel.kclientlibv40;

public class DoubleHolder {
  double value;
  public DoubleHolder(double d) { value = d; }
}
