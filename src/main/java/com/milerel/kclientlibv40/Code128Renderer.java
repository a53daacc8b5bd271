package com.milerel.kclientlibv40;

import android.graphics.Rect;
import com.google.zxing.oned.Code128Writer;

/**
 * Draws a Code 128 symbol, one module per pattern character: the start character, the text in
 * the code sets A, B and C as zxing's Code128Writer chooses them, the modulo 103 check character
 * and the stop character.
 */
public class Code128Renderer extends BarcodeRenderer
{
  // the symbol as 'b' (bar) and 's' (space) modules; "" when the text has characters beyond
  // ASCII, which Code 128 cannot encode
  String modules;

  public Code128Renderer()
  {
    barcodeType = 4;
  }

  /**
   * Encodes code and lays it out as BarcodeRenderer.layoutBarcode does. Every fnc1 character in
   * code is drawn as the FNC1 function character (callers pass ASCII 29, the GS1 field
   * separator), and gs1 also puts an FNC1 first, making the symbol GS1-128.
   */
  void layoutBarcode(String code, double moduleWidth, double barHeight,
                     BarcodeData barcode, BitmapHolder bitmapHolder,
                     int barcodeType,
                     int marginX, int marginY,
                     int cellWidth, int cellHeight,
                     boolean gs1, char fnc1)
  {
    // zxing's Code128Writer takes U+00F1 for FNC1.
    String data = code.replace(fnc1, '\u00f1');
    if (gs1)
      data = '\u00f1' + data;

    StringBuilder s = new StringBuilder();
    try
    {
      for (boolean bar : new Code128Writer().encode(data))
        s.append(bar ? 'b' : 's');
    }
    catch (IllegalArgumentException e)
    {
      s.setLength(0);
    }
    modules = s.toString();

    // The start and check characters (11 modules each) and the stop character (13) come on top
    // of 11 modules per character of the text.
    super.layoutBarcode(code, moduleWidth, barHeight, barcode, bitmapHolder, barcodeType,
            marginX, marginY, cellWidth, cellHeight, (modules.length() - 35) / 11, 1.0);
  }

  @Override
  void draw()
  {
    encode(modules);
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
