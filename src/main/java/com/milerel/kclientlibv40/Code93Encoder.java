package com.milerel.kclientlibv40;

import android.graphics.Rect;
import com.google.zxing.oned.Code93Writer;

/**
 * Draws a Code 93 symbol, one module per pattern character: the start character, the text, the
 * check characters C and K, the stop character and the closing termination bar. Every character
 * is 9 modules across. Characters outside the 47 of Code 93 are drawn in Full ASCII, two
 * characters each. The modules come from zxing's Code93Writer.
 */
public class Code93Encoder extends BarcodeRenderer
{
  public Code93Encoder()
  {
    barcodeType = 6;
  }

  // number of 9-module characters drawn for text, start, checks and stop included

  static int symbolCount(String text)
  {
    return modules(text).length() / 9;
  }

  // the symbol as 'b' (bar) and 's' (space) modules, or "" when the text cannot be encoded
  // (characters beyond ASCII, or more than 80 characters after the Full ASCII form)

  static String modules(String text)
  {
    StringBuilder s = new StringBuilder();
    try
    {
      for (boolean bar : new Code93Writer().encode(text))
        s.append(bar ? 'b' : 's');
    }
    catch (IllegalArgumentException e)
    {
      s.setLength(0);
    }
    return s.toString();
  }

  @Override
  void draw()
  {
    encode(modules(text));
  }

  // draw one narrow module per pattern character, black for 'b' and white otherwise

  @Override
  void encode(String s)
  {
    for (int i=0; i<s.length(); i++)
    {
      paint.setColor((s.charAt(i) == 'b') ? 0xff000000 : 0xffffffff);
      canvas.drawRect(new Rect(marginX, marginY, marginX + narrowBar, marginY + barHeight), paint);
      marginX = marginX + narrowBar;
    }
  }
}
