package com.milerel.kclientlibv40;

import android.graphics.Rect;

public class EanBarcodeRenderer extends BarcodeRenderer
{
  int extraHeight;

  public EanBarcodeRenderer()
  {
    barcodeType = 5;
  }

  // Set up the barcode renderer.

  void configure(String data, double xr, double yr, int eh, BarcodeData bd, BitmapHolder bitmapHolder, int screenOrPrinter, int nbw, int wbw, int px, int py, int rotation, double scaleFactor)
  {
    extraHeight = eh;

    super.layoutBarcode(data, xr, yr, bd, bitmapHolder, screenOrPrinter, nbw, wbw, px, py, rotation, scaleFactor);
  }

  // check digit routine

  int computeCheckDigit()
  {
    int i, sumodd;

    sumodd = 0;
    for (i=text.length(); i>=1; i--)
    {
      if ((i % 2) != 0)
      {
        sumodd = sumodd + (text.charAt(i-1) - 0x30) * 1;
      }
      else
      {
        sumodd = sumodd + (text.charAt(i-1) - 0x30) * 3;
      }
    }
    return((10 - (sumodd % 10)) % 10);
  }

  // get an 7 bar pattern for an odd parity digit

  String oddPattern(int dv)
  {
    String s = "";

    switch(dv)
    {
      case 0x0: s = "sssbbsb";
                break;

      case 0x1: s = "ssbbssb";
                break;

      case 0x2: s = "ssbssbb";
                break;

      case 0x3: s = "sbbbbsb";
                break;

      case 0x4: s = "sbsssbb";
                break;

      case 0x5: s = "sbbsssb";
                break;

      case 0x6: s = "sbsbbbb";
                break;

      case 0x7: s = "sbbbsbb";
                break;

      case 0x8: s = "sbbsbbb";
                break;

      case 0x9: s = "sssbsbb";
                break;
    }
    return(s);
  }

  // get a 7 bar pattern for an even parity digit

  String evenPattern(int dv)
  {
    String s = "";

    switch(dv)
    {
      case 0x0: s = "sbssbbb";
                break;

      case 0x1: s = "sbbssbb";
                break;

      case 0x2: s = "ssbbsbb";
                break;

      case 0x3: s = "sbssssb";
                break;

      case 0x4: s = "ssbbbsb";
                break;

      case 0x5: s = "sbbbssb";
                break;

      case 0x6: s = "ssssbsb";
                break;

      case 0x7: s = "ssbsssb";
                break;

      case 0x8: s = "sssbssb";
                break;

      case 0x9: s = "ssbsbbb";
                break;
    }
    return(s);
  }

  // get a 7 bar pattern for a right hand half digit

  String rightPattern(int dv)
  {
    String s = "";

    switch(dv)
    {
      case 0x0: s = "bbbssbs";
                break;

      case 0x1: s = "bbssbbs";
                break;

      case 0x2: s = "bbsbbss";
                break;

      case 0x3: s = "bssssbs";
                break;

      case 0x4: s = "bsbbbss";
                break;

      case 0x5: s = "bssbbbs";
                break;

      case 0x6: s = "bsbssss";
                break;

      case 0x7: s = "bsssbss";
                break;

      case 0x8: s = "bssbsss";
                break;

      case 0x9: s = "bbbsbss";
                break;
    }
    return(s);
  }

  // get the parity pattern for the first half of the barcode (as per EAN-13 standards)

  String parityPattern(int dv)
  {
    String s = "";

    switch(dv)
    {
      case 0x0: s = "OOOOO";
                break;

      case 0x1: s = "OEOEE";
                break;

      case 0x2: s = "OEEOE";
                break;

      case 0x3: s = "OEEEO";
                break;

      case 0x4: s = "EOOEE";
                break;

      case 0x5: s = "EEOOE";
                break;

      case 0x6: s = "EEEOO";
                break;

      case 0x7: s = "EOEOE";
                break;

      case 0x8: s = "EOEEO";
                break;

      case 0x9: s = "EEOEO";
                break;
    }
    return(s);
  }

  void drawSymbol(char c)
  {
    // digit text is not drawn
  }

  // draw one narrow bar per pattern character, black for 'b' and white otherwise

  @Override
  void encode(String s)
  {
    int i;
    Rect r;

    for (i=0; i<s.length(); i++)
    {
      paint.setColor((s.charAt(i) == 'b') ? 0xff000000 : 0xffffffff);
      r = new Rect(marginX, marginY, marginX + narrowBar, marginY + barHeight + extraHeight);
      canvas.drawRect(r, paint);
      marginX = marginX + narrowBar;
    }
  }

  @Override
  void draw()
  {
  }

  // draw the barcode

  void drawBarcode()
  {
    int i;
    int exh;
    String s;

    // start character

    exh = extraHeight;
    extraHeight = 0;
    drawSymbol(text.charAt(0));
    extraHeight = exh;
    encode("bsb");

    // left side of barcode minus first character

    drawSymbol(text.charAt(1));
    s = parityPattern(text.charAt(0) - 0x30); // the first character selects the parity of the 3rd through 7th character
    exh = extraHeight;
    extraHeight = 0;
    encode(oddPattern(text.charAt(1) - 0x30));

    for (i=2; i<7; i++)
    {
      drawSymbol(text.charAt(i));
      if (s.charAt(i-2) == 'O')
      {
        encode(oddPattern(text.charAt(i) - 0x30));
      }
      if (s.charAt(i-2) == 'E')
      {
        encode(evenPattern(text.charAt(i) - 0x30));
      }
    }
    extraHeight = exh;

    // middle character

    encode("sbsbs");

    // right side of barcode plus check digit

    exh = extraHeight;
    extraHeight = 0;
    for (i=7; i<12; i++)
    {
      drawSymbol(text.charAt(i));
      encode(rightPattern(text.charAt(i) - 0x30));
    }
    drawSymbol((char)(0x30 + computeCheckDigit()));
    encode(rightPattern(computeCheckDigit()));
    extraHeight = exh;

    // end character

    encode("bsb");

  }
}
