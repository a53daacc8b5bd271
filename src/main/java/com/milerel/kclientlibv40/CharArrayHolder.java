/*
 * Wraps a char array in a mutable field, so a method can hand one back through an argument.
 */
package com.milerel.kclientlibv40;

public class CharArrayHolder {
  char[] chars;
  public CharArrayHolder(char[] c) { chars = c; }
}
