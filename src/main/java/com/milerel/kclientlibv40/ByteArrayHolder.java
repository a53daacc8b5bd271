package com.milerel.kclientlibv40;

/**
 * Wraps a byte array so a callee can replace it (a grown buffer, an encrypted result).
 */
public class ByteArrayHolder {
  byte[] value;
  public ByteArrayHolder(byte[] b) { value = b; }
}
