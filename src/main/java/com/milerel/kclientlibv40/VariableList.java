package com.milerel.kclientlibv40;

/**
 * Lets lookupVariableArrays hand back the variable values array it picks.
 */
public class VariableList {
  String[] value;
  public VariableList(String[] v) { value = v; }
}
