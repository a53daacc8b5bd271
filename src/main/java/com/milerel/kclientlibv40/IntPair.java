/*
 * Holds a width and a height as ints, both starting at zero.
 */
package com.milerel.kclientlibv40;

public class IntPair { 
  int width = 0; 
  int height = 0; 
}
