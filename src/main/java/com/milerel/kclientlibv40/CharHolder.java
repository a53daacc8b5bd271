/*
 * Wraps one char in a mutable field, so a method can hand one back through an argument.
 */
package com.milerel.kclientlibv40;

public class CharHolder {
  char value = '\0';
  public CharHolder(char c) { value = c; }
}
