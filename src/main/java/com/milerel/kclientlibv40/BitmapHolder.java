/*
 * Wraps one Bitmap in a public mutable field, so a method can hand one back through an argument.
 */
package com.milerel.kclientlibv40;

import android.graphics.Bitmap;

public class BitmapHolder {
  public Bitmap bitmap;
  public BitmapHolder(Bitmap bmp) { bitmap = bmp; }
}
