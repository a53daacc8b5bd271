package com.milerel.kclientlibv40;

/**
 * Lets lookupVariableArrays hand back the variable flags array that goes with a VariableList.
 */
public class BarCanvas {
  boolean[] value;
  public BarCanvas(boolean[] v) { value = v; }
}
