package com.milerel.kclientlibv40;

/**
 * Mutable byte box, as readers fill it with the next byte read.
 */
public class ByteHolder {
  byte value;
  public ByteHolder(byte b) { value = b; }
}
