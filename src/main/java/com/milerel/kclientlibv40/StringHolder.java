package com.milerel.kclientlibv40;

/**
 * Mutable String box used to return text through a parameter.
 */
public class StringHolder {
  String value;
  public StringHolder(String s) { value = s; }
}
