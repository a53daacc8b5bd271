package com.milerel.kclientlibv40;

/**
 * Mutable boolean box used to return a flag through a parameter.
 */
public class BoolResult {
  boolean value;
  public BoolResult(boolean b) { value = b; }
}
