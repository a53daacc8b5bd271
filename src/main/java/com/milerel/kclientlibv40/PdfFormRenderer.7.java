package com.milerel.kclientlibv40;

import android.graphics.pdf.PdfDocument;
import java.io.FileOutputStream;

// Converts a form script into printer commands.

public class PdfFormRenderer
   {
   PdfDocument.PageInfo pageInfo;
   CMyFormDlg formDialog;
   RemoteSessionClient output;       	// where to send command output
   PdfDocument pdfDocument;
   String sourceText;
   boolean debugMode;
   boolean testMode;
   String basePath;
   boolean previewMode;
   TextFileReader reader;
   int fieldCount;
   String charSet;
   int columnIndex;				// table column for current field, etc (0, 1, ..)
   String dateFormat;
   String timeFormat;
   String decimalSeparator;
   String groupSeparator;
   String carriageReturn;
   String commandEnd;
   int lineCount;
   boolean bold;
   boolean inPlaceholder;
   boolean suppressed;
   double fixedLength;
   String tagStack;
   int passState;				// -1: normal pass; 0: page count pass
   int rowPassState;				// -1: normal pass; 0: measuring pass
   int pageNumber;					// page number of current output page, starting at 1
   double xPosition;
   double baseY;
   boolean active;
   boolean autoFooter;
   int repeatCount;    // number of times to repeat
   String outputBuffer;			// output text
   String fontName;    	// font to use
   double fontSize;
   double lineHeight;
   double dotsPerUnit;    		// dots per measurement unit
   double pageHeight;
   double baseTop;
   double pageWidth;
   double leftMargin;
   double topMargin;
   double rightMargin;
   double bottomMargin;
   double offsetX;
   double offsetY;
   double lineSpacing2;
   boolean underline;
   boolean bold2;
   boolean italic;
   boolean strikeThrough;
   int color;
   boolean aborted;
   boolean abortRequested;			// request to abort
   int[] blockStates;
   int[] backPositions;
   double[] sectionHeights;
   CellState[] sections;
   int byteCount;
   byte[] dataBuffer;			// output file byte buffer

   double computeLineHeight()
// compute the height of a line in final output units (i.e., dots/dotsPerUnit)
// the current fontName and fontSize must already be setup
      {
      double result;

      if(CDadosCarregados.errorCode == -4)
         result = -1.0;
      else
         {
         // A size not listed for a known font keeps 450. For font "0" that becomes 458 once
         // spacing is added.
         double fontHeight = 450.0;

         if(fontName.equals("0"))
            {
            if(fontSize == 0.0)
               fontHeight = 9.0;
            if(fontSize == 1.0)
               fontHeight = 9.0;
            if(fontSize == 2.0)
               fontHeight = 18.0;
            if(fontSize == 3.0)
               fontHeight = 18.0;
            if(fontSize == 4.0)
               fontHeight = 18.0;
            if(fontSize == 5.0)
               fontHeight = 36.0;
            if(fontSize == 6.0)
               fontHeight = 36.0;
            fontHeight += 8.0;        // the approximate spacing between lines
            }
         else if(fontName.equals("1"))
            fontHeight = 48.0;
         else if(fontName.equals("2"))
            {
            if(fontSize == 0.0)
               fontHeight = 12.0;
            if(fontSize == 1.0)
               fontHeight = 24.0;
            }
         else if(fontName.equals("4"))
            {
            if(fontSize == 0.0)
               fontHeight = 47.0;
            if(fontSize == 1.0)
               fontHeight = 94.0;
            if(fontSize == 2.0)
               fontHeight = 45.0;
            if(fontSize == 3.0)
               fontHeight = 90.0;
            if(fontSize == 4.0)
               fontHeight = 180.0;
            if(fontSize == 5.0)
               fontHeight = 270.0;
            if(fontSize == 6.0)
               fontHeight = 360.0;
            if(fontSize == 7.0)
               fontHeight = 450.0;
            }
         else if(fontName.equals("5"))
            {
            if(fontSize == 0.0)
               fontHeight = 24.0 + 4.0;
            if(fontSize == 1.0)
               fontHeight = 48.0 + 4.0;
            if(fontSize == 2.0)
               fontHeight = 46.0;
            if(fontSize == 3.0)
               fontHeight = 92.0;
            }
         else if(fontName.equals("6"))
            fontHeight = 27.0;
         else if(fontName.equals("7"))
            {
            if(fontSize == 0.0)
               fontHeight = 24.0;
            if(fontSize == 1.0)
               fontHeight = 48.0;
            }
         else
            fontHeight = dotsPerUnit;

         // Font "0" at size 3 gives (18 + 8) / 8 = 3.25 units at 8 dots per unit. An unknown font
         // always gives 1.0.
         result = fontHeight / dotsPerUnit;
         }

      return(result);
      }

   boolean convertFile(String fileName,String outputFileName)
// convert this file to printer commands
// return true for success, false if a file parsing error
      {
      // pb receives up to 60 fields of the current command, and lastFieldCount says how many were
      // filled.
      String[] pb = new String[60];
      TextFileReader rr = new TextFileReader(500);
      rr.keyed = testMode;
      if(rr.keyed)
         rr.key = "xpto";

      // All pass state is reset here because each repeat re-enters convertFile from the top.
      pageNumber = 1;
      xPosition = 0.0;
      active = true;
      bold = false;
      inPlaceholder = false;
      suppressed = false;
      autoFooter = false;
      tagStack = "";
      baseY = 0.0;
      abortRequested = false;
      lineCount = 0;
      lineSpacing2 = 0.0;
      passState = -1;
      rowPassState = -1;
      columnIndex = 0;
      dateFormat = "YYYY-MM-DD";
      timeFormat = "HH:MM";
      decimalSeparator = ".";
      groupSeparator = "";
      byteCount = 0;

      if(CDadosCarregados.errorCode == -4)
         {
         fontName = "D";
         fontSize = 1.25;
         lineHeight = 2.25;
         }
      else
         {
         fontName = "0";
         fontSize = 3.0;
         lineHeight = computeLineHeight();
         }

      StringHolder e = new StringHolder("");
      IntHolder lastFieldCount = new IntHolder(0);
      boolean result;

      if(!rr.openDetectBom(fileName))
         {
         logError(180,CDadosCarregados.buildPrinterMessage(0,fileName,1,""));
         result = false;
         }
      else
         {
         reader = rr;
         // Header commands are recognised only in the order NI, PR, PP, each one directly after
         // the previous. Anything else falls through to the main loop.
         if(dispatchCommand(e,pb,lastFieldCount))
            {
            // if first command is "NI" then it gives the repeat count
            if(e.value.equalsIgnoreCase("NI"))
               {
               if(lastFieldCount.value != 1)
                  {
                  logError(182,CDadosCarregados.buildPrinterMessage(5,"NI",-1,""));
                  rr.close2();
                  return(false);
                  }
               // A non-negative repeatCount set before the call wins over NI. This also stops the
               // recursive repeats from reloading it.
               if(repeatCount < 0)
                  repeatCount = CUtil.StringToInt(pb[0]);
               if(!dispatchCommand(e,pb,lastFieldCount))
                  {
                  logError(183,CDadosCarregados.getPrinterMessage(4));
                  rr.close2();
                  return(false);
                  }
               }
            // This is reset on every run. PR, if present, overrides it before PP and the font
            // setup use it.
            dotsPerUnit = 8.0; // used when the file doesn't supply it
            if(e.value.equalsIgnoreCase("PR"))
               {
               if(lastFieldCount.value != 1)
                  {
                  logError(184,CDadosCarregados.buildPrinterMessage(5,"PR",-1,""));
                  rr.close2();
                  return(false);
                  }
               dotsPerUnit = CUtil.StringToInt(pb[0]);
               if(!dispatchCommand(e,pb,lastFieldCount))
                  {
                  logError(185,CDadosCarregados.getPrinterMessage(4));
                  rr.close2();
                  return(false);
                  }
               }

            copyDefaultLabels();

            offsetX = 0.0;
            offsetY = 0.0;

            if(e.value.equalsIgnoreCase("PP"))
               {
               if(lastFieldCount.value != 6)
                  {
                  logError(186,CDadosCarregados.buildPrinterMessage(5,"PP",-1,""));
                  rr.close2();
                  return(false);
                  }
               if(!pb[1].equals("0"))
                  {
                  String pageLengthText = pb[1];
                  }

               // The PP fields, in order, are width, height, left, top, right and bottom margin,
               // all in measurement units.
               pageWidth = CUtil.StringToDouble(pb[0]);
               pageHeight = CUtil.StringToDouble(pb[1]);
               leftMargin = CUtil.StringToDouble(pb[2]);
               topMargin = CUtil.StringToDouble(pb[3]);
               rightMargin = CUtil.StringToDouble(pb[4]);
               bottomMargin = CUtil.StringToDouble(pb[5]);

               baseTop = pageHeight;

               // A placeholder is written instead of the page start because with pageHeight 0 the
               // length is only known after the last line.
               appendText("[PAPEL]");

               if(CDadosCarregados.errorCode == -3)
                  baseY = topMargin;

               // The -4 branch emits its font command only after the placeholder, so the font
               // command lands inside the page.
               if(CDadosCarregados.errorCode == -4)
                  setFont();

               if(!dispatchCommand(e,pb,lastFieldCount))
                  {
                  logError(187,CDadosCarregados.getPrinterMessage(4));
                  rr.close2();
                  return(false);
                  }
               }

            // Every command up to EF is dispatched. Any failure ends the conversion with an error,
            // and the error number tells whether output was inactive at the time.
            while(!e.value.equalsIgnoreCase("EF"))
               {
               if(!active)
                  {
                  if(!dispatchCommand(e,pb,lastFieldCount))
                     {
                     logError(192,CDadosCarregados.getPrinterMessage(10));
                     rr.close2();
                     return(false);
                     }
                  }
               else if(!dispatchCommand(e,pb,lastFieldCount))
                  {
                  logError(194,CDadosCarregados.getPrinterMessage(10));
                  rr.close2();
                  return(false);
                  }
               }

            // After the closing command the last placeholder is filled. With pageHeight 0 the -4
            // length is (topMargin + xPosition + lineHeight) * dotsPerUnit + 1, e.g. (2 + 40 +
            // 3.25) * 8 + 1 = 363 dots. The other form uses (xPosition + lineHeight + 1) *
            // dotsPerUnit, giving 354 with the same numbers.
            if(CDadosCarregados.errorCode == -4)
               appendText("^XZ");
            else
               appendText("PRINT" + carriageReturn + commandEnd);

            // the paper placeholder gets the page start command now that the page length is known
            replaceInBuffer("[PAPEL]",
              (CDadosCarregados.errorCode == -4) ?
                ((pageHeight == 0.0) ?
                  ("^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString((topMargin + xPosition + lineHeight) * dotsPerUnit + 1.0,12,0) + "^LH"
                  + CUtil.DoubleToString(leftMargin * dotsPerUnit,12,0) + "," + CUtil.DoubleToString(topMargin * dotsPerUnit,12,0)) :
                  ("^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString(pageHeight * dotsPerUnit,12,0) + "^LH"
                  + CUtil.DoubleToString(leftMargin * dotsPerUnit,12,0) + "," + CUtil.DoubleToString(topMargin * dotsPerUnit,12,0)))
              :
                ((pageHeight == 0.0) ?
                  ("! " + CUtil.DoubleToString(leftMargin * dotsPerUnit,12,3) + " 200 200 "
                  + CUtil.DoubleToString((xPosition + lineHeight + 1.0) * dotsPerUnit,12,3) + " 1" + carriageReturn + commandEnd) :
                  ("! " + CUtil.DoubleToString(leftMargin * dotsPerUnit,12,3) + " 200 200 "
                  + CUtil.DoubleToString(pageHeight * dotsPerUnit,12,3) + " 1" + carriageReturn + commandEnd)));
            rr.close2();

            // An aborted run reports success but writes nothing, sends nothing and does no
            // repeats.
            if(aborted)
               return(true);

            // output to the desired file name, or send it

            if(!outputFileName.equals(""))
               {
               FileOutputStream stream;
               try
                  { stream = new FileOutputStream(outputFileName);    }
               catch(Exception e2)
                  {
                  logError(715,"Unable to open output file!");
                  rr.close2();
                  return(false);
                  }
               // The file write takes its bytes from dataBuffer and byteCount.
               CUtil.stringToBytes8Bit(outputBuffer);
               try
                  { stream.write(dataBuffer,0,byteCount);   }
               catch(Exception e2)
                  {
                  logError(716,"Unable to write to output file!");
                  // Errors on close are ignored, since the write error is already logged.
                  try { stream.close();    }
                  catch(Exception e3) { }
                  rr.close2();
                  return(false);
                  }
               try
                  { stream.close();    }
               catch(Exception e3)     { }
               }
            else if(!sendBuffered(512,(CDadosCarregados.bytesSent <= 0) ? 10 : CDadosCarregados.bytesSent))
               return(false);

            // A repeatCount of 3 gives three full conversions. A repeatCount of 0, or none from
            // NI, still gives exactly one.
            repeatCount --;
            return((repeatCount > 0) ? convertFile(fileName,outputFileName) : true);
            }
         logError(181,CDadosCarregados.getPrinterMessage(4));
         rr.close2();
         result = false;
         }

      return(result);
      }

   boolean processSection(int n)
// process the specified section
      {
      StringHolder e = new StringHolder("");
      String[] pb = new String[60];
      IntHolder lastFieldCount = new IntHolder(0);
      boolean rf;

      // blockStates[n] is 0 while the section runs and -1 afterwards. The method always returns
      // true.
      blockStates[n] = 0;

      rf = dispatchCommand(e,pb,lastFieldCount);
      while(rf)
         {
         if(!active)
            rf = dispatchCommand(e,pb,lastFieldCount);
         else
            rf = dispatchCommand(e,pb,lastFieldCount);
         }

      blockStates[n] = -1;

      return(true);
      }

   boolean countPages()
// run the page count pass, then the sections that are still pending
      {
      StringHolder e = new StringHolder("");
      String[] pb = new String[60];
      IntHolder lastFieldCount = new IntHolder(0);
      boolean rf;
      int i;

      // passState is 0 only while the page-count pass runs.
      passState = 0;

      rf = dispatchCommand(e,pb,lastFieldCount);
      while(rf)
         {
         if(!active)
            rf = dispatchCommand(e,pb,lastFieldCount);
         else
            rf = dispatchCommand(e,pb,lastFieldCount);
         }

      passState = -1;

      // Every section whose backPositions entry is non-negative is rerun. processBlock keeps its
      // entry at 0 while working and sets it to -1 when done.
      for(i = 0; i < fieldCount; i ++)
         {
         if(backPositions[i] < 0) continue;
         if(!processSection(i)) return(false);
         }

      return(true);
      }

   boolean measureAllLines()
// do a pass to measure all lines, but don't do any actual output
      {
      // Measuring is done only for a fixed length. Without one, ensureSpace compares against the
      // page area directly.
      if(fixedLength != 0.0)
         {
         StringHolder e = new StringHolder("");
         String[] pb = new String[60];
         IntHolder lastFieldCount = new IntHolder(0);
         boolean rf;

         rowPassState = 0;

         // Measuring starts from the top, so the baseY value in effect before the pass is not
         // kept.
         baseY = 0.0;

         rf = dispatchCommand(e,pb,lastFieldCount);
         while(rf)
            {
            if(!active)
               rf = dispatchCommand(e,pb,lastFieldCount);
            else
               rf = dispatchCommand(e,pb,lastFieldCount);
            }

         rowPassState = -1;
         }

      return(true);
      }

   boolean processBlock(int n)
// process the specified block once for each of its records
      {
      StringHolder e = new StringHolder("");
      String[] pb = new String[60];
      IntHolder lastFieldCount = new IntHolder(0);
      boolean rf;

      backPositions[n] = 0;

      while(!sections[n].isValid)
         {
         rf = dispatchCommand(e,pb,lastFieldCount);
         while(rf)
            {
            if(!active)
               rf = dispatchCommand(e,pb,lastFieldCount);
            else
               rf = dispatchCommand(e,pb,lastFieldCount);
            }

         // Each record advances baseY by the section height before moving to the next record.
         baseY += sectionHeights[n];
         backPositions[n] = 0;
         CUtil.moveRecordNext(sections[n]);
         }

      baseY -= sectionHeights[n];

      // -1 marks the block as finished, so countPages no longer reruns it.
      backPositions[n] = -1;

      return(true);
      }

   boolean ensureSpace(double delta,double nextLineIncrement)
// force overflow to new page if space isn't available
      {
      boolean result;

      // A page height of zero or less never forces a break. The page length is then worked out
      // from the content when the last placeholder is filled at the end of convertFile.
      if(pageHeight <= 0.0)
         result = true;
      else
         {
         // a loose comparison to account for rounding
         double pageBottom = ((!autoFooter && (fixedLength != 0.0) && (rowPassState < 0)) ?
           fixedLength : pageHeight - topMargin - bottomMargin) + 0.1;

         // if the current text fits on page, we're done early

         if(delta == -1.0)
            {
            // A delta of -1 measures from xPosition instead of baseY. A delta of -2 does the same
            // and also reserves lineSpacing2. Any other delta is added to baseY. For example, with
            // pageHeight 100 and both margins 5, pageBottom is 90.1, so xPosition 85 plus an
            // increment of 5 still fits.
            if(pageBottom >= xPosition + nextLineIncrement)
               return(true);
            }
         else if(delta == -2.0)
            {
            if(pageBottom >= xPosition + nextLineIncrement + lineSpacing2)
               return(true);
            }
         else if(pageBottom >= baseY + delta + nextLineIncrement)
            return(true);

         // otherwise have to issue a page break

         boolean saveBold = bold2;
         // The text attributes are saved because countPages below re-runs the pending sections,
         // and those can change them. They are put back once it returns.
         boolean saveItalic = italic;
         boolean saveUnderline = underline;
         boolean saveStrikeThrough = strikeThrough;
         String saveFontName = fontName;
         double saveFontSize = fontSize;
         int saveColor = color;

         // This is skipped when autoFooter is set or during the measuring pass. rowPassState is 0
         // throughout measureAllLines, so the call cannot come back through here.
         if(!autoFooter && (rowPassState < 0) && !measureAllLines())
            result = false;
         else
            {
            String pageStart;
            if(CDadosCarregados.errorCode == -4)
               {
               // In the -4 branch the page-start command carries the top margin as its home
               // offset, so baseY restarts at 0. The other branch adds topMargin to baseY instead.
               appendText("^XZ");
               baseY = 0.0;
               pageStart = "^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString(pageHeight * dotsPerUnit,12,0) + "^LH"
                 + CUtil.DoubleToString(leftMargin * dotsPerUnit,12,0) + "," + CUtil.DoubleToString(topMargin * dotsPerUnit,12,0);
               }
            else
               {
               appendText("PRINT" + carriageReturn + commandEnd);
               baseY = topMargin;
               pageStart = "! " + CUtil.DoubleToString(leftMargin * dotsPerUnit,12,3) + " 200 200 " + CUtil.DoubleToString(pageHeight * dotsPerUnit,12,3)
                 + " 1" + carriageReturn + commandEnd;
               }

            // The order matters. The current page is closed first, then its pending placeholder
            // gets a fixed-length page start. A fresh placeholder is then appended for the new
            // page, so only one placeholder is ever pending.
            replaceInBuffer("[PAPEL]",pageStart);
            appendText("[PAPEL]");
            xPosition = 0.0;
            // The page number is bumped before countPages, so the sections rerun on the new page
            // see it.
            pageNumber ++;

            if(!countPages())
               result = false;
            else
               {
               // restore the text attributes that were in effect before the page break
               if(bold2 != saveBold)
                  bold2 = saveBold;
               if(italic != saveItalic)
                  italic = saveItalic;
               if(underline != saveUnderline)
                  {
                  underline = saveUnderline;
                  // Only the -3 branch re-emits an underline command. The other attributes are
                  // restored as fields only.
                  if(CDadosCarregados.errorCode == -3)
                     {
                     if(saveUnderline)
                        appendText("UNDERLINE ON" + carriageReturn + commandEnd);
                     else
                        appendText("UNDERLINE OFF" + carriageReturn + commandEnd);
                     }
                  }
               if(strikeThrough != saveStrikeThrough)
                  strikeThrough = saveStrikeThrough;
               if(!fontName.equals(saveFontName) || (fontSize != saveFontSize))
                  {
                  fontName = saveFontName;
                  fontSize = saveFontSize;
                  // In the -4 branch setFont both recomputes lineHeight and emits the font command
                  // for the new page.
                  if(CDadosCarregados.errorCode == -4)
                     setFont();
                  else
                     lineHeight = computeLineHeight();
                  }
               if(color != saveColor)
                  color = saveColor;
               result = true;
               }
            }
         }

      return(result);
      }

   String buildBarcode(String data,int barcodeSymbology,int barcodeX,int barcodeY,int barcodeInt,int height,boolean barcodeWWhite,int narrow,double wide,int rotation,boolean showDigits,int quietZones)
// build the printer command string for a barcode
      {
      String f = "";

      if(CDadosCarregados.errorCode == -4)
         {
         String orientation = "N";
         if(rotation == 90)
            orientation = "R";
         else if(rotation == 180)
            orientation = "I";
         else if(rotation == 270)
            orientation = "B";

         // Positions are converted from units to dots and truncated, e.g. barcodeX 10 at 8 dots
         // per unit gives 80.
         String origin = "^FO" + CUtil.intToString((int) (barcodeX * dotsPerUnit)) + "," + CUtil.intToString((int) (barcodeY * dotsPerUnit));

         // The wide ratio is clamped to 2..3 and then truncated, so 2.5 is sent as 2.
         if(wide < 2.0)
            wide = 2.0;
         else if(wide > 3.0)
            wide = 3.0;

         String z;
         if(barcodeSymbology == 1)
            {
            String prefix = origin + "^BY" + CUtil.intToString(narrow) + "," + CUtil.intToString((int) wide) + "," + CUtil.intToString((int) (height * dotsPerUnit));
            z = prefix + "^BC" + orientation + "," + CUtil.intToString((int) (height * dotsPerUnit)) +
                    ",N,N," + (showDigits ? "Y" : "N") + ",A";
            }
         else if(barcodeSymbology == 2)
            {
            data = cloneString(barcodeSymbology,data);
            String prefix = origin + "^BY" + CUtil.intToString(narrow) + "," + CUtil.intToString((int) wide) + "," + CUtil.intToString((int) (height * dotsPerUnit));
            z = prefix + "^B3" + orientation + "," + (showDigits ? "Y" : "N") + "," +
                    CUtil.intToString((int) (height * dotsPerUnit)) + ",N,N";
            }
         else if(barcodeSymbology == 3)
            {
            data = cloneString(barcodeSymbology,data);
            String prefix = origin + "^BY" + CUtil.intToString(narrow) + "," + CUtil.intToString((int) wide) + "," + CUtil.intToString((int) (height * dotsPerUnit));
            z = prefix + "^BA" + orientation + "," + CUtil.intToString((int) (height * dotsPerUnit)) +
                    ",N,N," + (showDigits ? "Y" : "N");
            }
         else if(barcodeSymbology == 4)
            {
            String prefix = origin + "^BY" + CUtil.intToString(narrow) + "," + CUtil.intToString((int) wide) + "," + CUtil.intToString((int) (height * dotsPerUnit));
            z = prefix + "^B2" + orientation + "," + CUtil.intToString((int) (height * dotsPerUnit)) +
                    ",N,N," + (showDigits ? "Y" : "N");
            }
         else if(barcodeSymbology == 5)
            {
            String prefix = origin + "^BY" + CUtil.intToString(narrow) + "," + CUtil.intToString((int) wide) + "," + CUtil.intToString((int) (height * dotsPerUnit));
            z = prefix + "^BK" + orientation + "," + (showDigits ? "Y" : "N") + "," +
                    CUtil.intToString((int) (height * dotsPerUnit)) + ",N,N";
            }
         else if(barcodeSymbology == 6)
            {
            // Negative quiet zones become 4, and anything above 8 becomes 8.
            if(quietZones < 0)
               quietZones = 4;
            else if(quietZones > 8)
               quietZones = 8;
            String prefix = origin + "^BY" + CUtil.intToString(narrow) + "," + CUtil.intToString((int) wide) + "," + CUtil.intToString((int) (height * dotsPerUnit));
            z = prefix + "^B7" + orientation + ",," + CUtil.intToString(quietZones) + ",,,";
            }
         else if(barcodeSymbology == 7)
            {
            String prefix = origin + "^BY" + CUtil.intToString(narrow) + "," + CUtil.intToString((int) wide) + "," + CUtil.intToString((int) (height * dotsPerUnit));
            z = prefix + "^BX" + orientation + "," + CUtil.intToString(narrow) + ",200,,,,";
            }
         else if(barcodeSymbology == 8)
            {
            // quietZones 0 to 3 selects the error level L, M, Q or H. Any other value keeps M.
            String level = "M";
            if(quietZones == 0)
               level = "L";
            else if(quietZones == 1)
               level = "M";
            else if(quietZones == 2)
               level = "Q";
            else if(quietZones == 3)
               level = "H";
            // This symbology ignores rotation, height and the wide ratio. The level is carried as
            // a prefix of the data.
            z = origin + "^BQ,2," + CUtil.intToString(narrow);
            data = level + "A," + data;
            }
         else
            {
            // An unsupported symbology yields an empty string.
            if(barcodeSymbology != 9)
               return("");
            data = cloneString(barcodeSymbology,data);
            String prefix = origin + "^BY" + CUtil.intToString(narrow) + "," + CUtil.intToString((int) wide) + "," + CUtil.intToString((int) (height * dotsPerUnit));
            z = prefix + "^BE" + orientation + "," + CUtil.intToString((int) (height * dotsPerUnit)) + ",N,N";
            }

         f = z + "^FD" + data + "^FS";
         }
      else
         {
         if((barcodeSymbology != 1) && (barcodeSymbology != 2) && (barcodeSymbology != 3) &&
            (barcodeSymbology != 4) && (barcodeSymbology != 5) && (barcodeSymbology != 9))
            {
            if(barcodeSymbology == 6)
               {
               if(quietZones < 0)
                  quietZones = 4;
               else if(quietZones > 8)
                  quietZones = 8;
               f = "B PDF-417 " + CUtil.intToString((int) (barcodeX * dotsPerUnit)) + " " + CUtil.intToString((int) (barcodeY * dotsPerUnit)) +
                       " " + CUtil.intToString(narrow) + " " + CUtil.intToString(narrow) + " 3 " + CUtil.intToString(quietZones) +
                       " " + carriageReturn + commandEnd + data + carriageReturn + commandEnd + "ENDPDF";
               // Only 90 and 270 rotate, by prefixing "V". A rotation of 180 is printed unrotated
               // in this branch.
               if((rotation == 90) || (rotation == 270))
                  f = "V" + f;
               }
            else if(barcodeSymbology == 8)
               {
               String level = "M";
               if(quietZones == 0)
                  level = "L";
               else if(quietZones == 1)
                  level = "M";
               else if(quietZones == 2)
                  level = "Q";
               else if(quietZones == 3)
                  level = "H";
               f = "B QR " + CUtil.intToString((int) (barcodeX * dotsPerUnit)) + " " + CUtil.intToString((int) (barcodeY * dotsPerUnit)) +
                       " 2 " + CUtil.intToString(narrow) + " " + carriageReturn + commandEnd + level + "A," + data +
                       carriageReturn + commandEnd + "ENDQR";
               if((rotation == 90) || (rotation == 270))
                  f = "V" + f;
               }
            }
         else
            {
            String barcodeText = "128";
            if(barcodeSymbology == 1)
               barcodeText = "128";
            else if(barcodeSymbology == 2)
               barcodeText = showDigits ? "F39C" : "F39";
            else if(barcodeSymbology == 3)
               barcodeText = "93";
            else if(barcodeSymbology == 4)
               barcodeText = "I2OF5";
            else if(barcodeSymbology == 5)
               {
               barcodeText = showDigits ? "CODABAR16" : "CODABAR";
               // add the start and stop characters when missing
               if(!data.startsWith("A") && !data.startsWith("B") && !data.startsWith("C") && !data.startsWith("D"))
                  data = "A" + data;
               if(!data.endsWith("A") && !data.endsWith("B") && !data.endsWith("C") && !data.endsWith("D"))
                  data = data + "B";
               }
            else if(barcodeSymbology == 9)
               barcodeText = "EAN13";

            // Exact ratios 1.5 to 3.5 map to codes 0 to 4. Other values within 2..3 become ten
            // times the ratio, e.g. 2.2 gives "22", and anything else stays "3".
            String ratio = "3";
            if(wide == 1.5)
               ratio = "0";
            else if(wide == 2.0)
               ratio = "1";
            else if(wide == 2.5)
               ratio = "2";
            else if(wide == 3.0)
               ratio = "3";
            else if(wide == 3.5)
               ratio = "4";
            else if((wide >= 2.0) && (wide <= 3.0))
               ratio = CUtil.intToString((int) (10.0 * wide));

            f = "B " + barcodeText + " " + CUtil.intToString(narrow) + " " + ratio + " " + CUtil.intToString((int) (height * dotsPerUnit)) + " " +
                    CUtil.intToString((int) (barcodeX * dotsPerUnit)) + " " + CUtil.intToString((int) (barcodeY * dotsPerUnit)) + " " + data;
            if((rotation == 90) || (rotation == 270))
               f = "V" + f;
            }

         // An empty command gets no line terminator, so unsupported symbologies add nothing to the
         // output.
         if(!f.equals(""))
            f = f + carriageReturn + commandEnd;
         }

      return(f);
      }

   String cloneString(int barcodeSymbology,String c)
// copy the barcode text character by character
      {
      int length = c.length();
      String f = "";

      for(int i = 0; i < length; i ++)
         {
         c.charAt(i);
         f = f + c.charAt(i);
         }

      return(f);
      }

   void setFont()
// snap the font size to the font's cell height, update the line height and output the font command
      {
      double cellHeight = 5.0;
      double lineSpacing = 1.8;
      double requestedDots = fontSize * dotsPerUnit;

      if(!fontName.equalsIgnoreCase("A"))
         {
         if(fontName.equalsIgnoreCase("B"))
            {
            cellHeight = 17.0;
            lineSpacing = 0.647;
            }
         else if(fontName.equalsIgnoreCase("C"))
            cellHeight = 10.0;
         else if(fontName.equalsIgnoreCase("D"))
            cellHeight = 10.0;
         else if(fontName.equalsIgnoreCase("E"))
            {
            cellHeight = 15.0;
            lineSpacing = 1.86667;
            }
         else if(fontName.equalsIgnoreCase("F"))
            {
            lineSpacing = 2.0;
            cellHeight = 13.0;
            }
         else if(fontName.equalsIgnoreCase("G"))
            {
            cellHeight = 40.0;
            lineSpacing = 1.5;
            }
         else if(fontName.equalsIgnoreCase("H"))
            {
            lineSpacing = 1.615;
            cellHeight = 13.0;
            }
         }

      // The requested size is rounded down to a whole number of cells. A request smaller than one
      // cell keeps one cell rather than zero.
      double roundedDots = Math.floor(requestedDots / cellHeight) * cellHeight;
      if(roundedDots != 0.0)
         cellHeight = roundedDots;

      // With font D, fontSize 1.25 and 8 dots per unit, the request is 10 dots and the cell stays
      // 10. That gives lineHeight 1.8 * 10 / 8 * 1.1 = 2.475 and fontSize 1.25 again.
      lineHeight = lineSpacing * cellHeight / dotsPerUnit * 1.1;
      fontSize = cellHeight / dotsPerUnit;

      appendText("^CF" + fontName + ",," + CUtil.DoubleToString(cellHeight,12,0));
      }

   }
