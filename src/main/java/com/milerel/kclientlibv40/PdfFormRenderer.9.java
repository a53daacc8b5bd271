package com.milerel.kclientlibv40;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileInputStream;

public class PdfFormRenderer
{
    PdfDocument.PageInfo pageInfo;
    PdfDocument.Page page;
    CMyFormDlg formDlg;
    FormData formData;
    PdfDocument pdfDocument;
    String formFileName;
    boolean pageStarted;
    boolean printToPdf;
    String basePath;
    boolean previewOnly;
    PrinterLink printerLink;
    String basePath2;
    int copyCount;
    String printerName;
    String dateFormat;
    String timeFormat;
    String lineEnd;
    String commandEnd;
    int lineCount;
    /**
     * True between AP and /AP, when text tags add to accumulatedText instead of drawing.
     */
    boolean bold;
    boolean inPlaceholder;
    boolean suppressed;
    String tagStack;
    int columnCount;
    int rowPosition;
    int pageNumber;
    /**
     * Despite the name, this is the vertical cursor that relative Y values and breaks move.
     */
    double xPosition;
    double baseY;
    boolean active;
    boolean autoFooter;
    int repeatCount;
    String accumulatedText;
    String fontName;
    double fontSize;
    double lineHeight;
    double dotsPerUnit;
    double pageHeight;
    double leftMargin;
    double topMargin;
    double bottomMargin;
    /**
     * Height of the last item placed. Y values below -1 advance the cursor by it.
     */
    double lineSpacing2;
    boolean underline;
    int pageTotal;
    String[] destNames;
    String[] backTexts;
    double[] sectionHeights;
    boolean[] listActive;
    boolean[] appendToText;
    StringHolder destRef;
    StringHolder detailHolder;

    // Printer language codes in CDadosCarregados.errorCode: -4 is ZPL, any other value uses the CPCL-style commands
    boolean dispatchCommand(StringHolder tagName, String[] fields, IntHolder fieldCount)
    {
      StringHolder tagData = new StringHolder("");

      if (parseTag(tagName, fields, fieldCount, tagData) == false)
      {
        return false;
      }

      // End-if and else are evaluated before the active check, so a conditional block can close
      // even while output is inactive.
      if (tagName.value.equalsIgnoreCase("/IF") == true || tagName.value.equalsIgnoreCase("EL") == true) // Handle end-if and else
      {
        if (evaluateCondition(tagName, fields, fieldCount) == false)
        {
          return false;
        }
        return true;
      }

      // While inactive every other tag is skipped, including the header, data group and list
      // bookkeeping below.
      if (active == false)
      {
        return true;
      }

      // While suppressed or while a field is selected, drawing tags are skipped, but the
      // structural tags below are still tracked.
      if (suppressed == false && anyFieldSelected() == false)
      {
        if (tagName.value.equalsIgnoreCase("IF") == true || tagName.value.equalsIgnoreCase("IA") == true || tagName.value.equalsIgnoreCase("IO") == true) // Handle conditionals
        {
          if (evaluateCondition(tagName, fields, fieldCount) == false)
          {
            return false;
          }
          return true;
        }

        else if
        (
          tagName.value.equalsIgnoreCase("SQ") == true || tagName.value.equalsIgnoreCase("DM") == true ||
          tagName.value.equalsIgnoreCase("HM") == true || tagName.value.equalsIgnoreCase("DS") == true ||
          tagName.value.equalsIgnoreCase("TS") == true || tagName.value.equalsIgnoreCase("NL") == true ||
          tagName.value.equalsIgnoreCase("MM") == true || tagName.value.equalsIgnoreCase("SP") == true ||
          tagName.value.equalsIgnoreCase("CR") == true || tagName.value.equalsIgnoreCase("PI") == true
        )
        {
          if (applyCommand(tagName, fields, fieldCount, tagData) == false)
          {
            return false;
          }
          return true;
        }

        else if (tagName.value.equalsIgnoreCase("MD") == true) // Handle media darkness tag
        {
          if (fieldCount.value != 1) // Check parameters
          {
            logError(90, CDadosCarregados.buildPrinterMessage(5, "MD", -1, ""));
            return false;
          }

          if (CDadosCarregados.errorCode == -4)
          {
            // ZPL darkness is reset with -60 and then set to the field value plus 30. A field of
            // "5" emits "^MD-60^MD35".
            appendText("^MD-60^MD" + CUtil.intToString(CUtil.StringToInt(fields[0]) + 30));
          }

          return true;
        }

        else if (tagName.value.equalsIgnoreCase("EP") == true) // Handle end-of-page command
        {
          if (fieldCount.value != 0) // Check parameters
          {
            logError(667, CDadosCarregados.buildPrinterMessage(5, "EP", -1, ""));
            return false;
          }

          if (autoFooter == false && rowPosition < 0)
          {
            if (measureAllLines() == false)
            {
              return false;
            }
          }

          String theCommand;

          if (CDadosCarregados.errorCode == -4)
          {
            appendText("^XZ");
            baseY = 0;

            if (pageHeight == 0)
            {
              // With pageHeight 0 the label length follows the content: (topMargin + cursor +
              // lineHeight) * dotsPerUnit + 1. For example, top 10, cursor 100, line 20 at 8 dots
              // per unit gives 1041.
              theCommand = "^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString((topMargin + xPosition + lineHeight) * dotsPerUnit + 1, 12, 0) + "^LH" + CUtil.DoubleToString(leftMargin * dotsPerUnit, 12, 0) + "," + CUtil.DoubleToString(topMargin * dotsPerUnit, 12, 0);
            }
            else
            {
              theCommand = "^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString(pageHeight * dotsPerUnit, 12, 0) + "^LH" + CUtil.DoubleToString(leftMargin * dotsPerUnit, 12, 0) + "," + CUtil.DoubleToString(topMargin * dotsPerUnit, 12, 0);
            }
          }
          else
          {
            appendText("PRINT" + lineEnd + commandEnd);
            baseY = topMargin;

            if (pageHeight == 0)
            {
              theCommand = "! " + CUtil.DoubleToString(leftMargin * dotsPerUnit, 12, 3) + " 200 200 " + CUtil.DoubleToString((xPosition + lineHeight + 1) * dotsPerUnit, 12, 3) + " 1" + lineEnd + commandEnd;
            }
            else
            {
              theCommand = "! " + CUtil.DoubleToString(leftMargin * dotsPerUnit, 12, 3) + " 200 200 " + CUtil.DoubleToString(pageHeight * dotsPerUnit, 12, 3) + " 1" + lineEnd + commandEnd;
            }
          }

          // The placeholder appended at the last page break is swapped for the header built here.
          // That lets a variable-length page (pageHeight 0) use the final cursor height as its
          // length. A fresh placeholder then stands in for the next page's header until that page
          // ends.
          replaceInBuffer("[PAPEL]", theCommand);
          appendText("[PAPEL]");
          xPosition = 0;
          pageNumber++;

          if (countPages() == false)
          {
            return false;
          }

          return true;
        }

        else if (tagName.value.equalsIgnoreCase("UN") == true) // Handle Underline command
        {
          if (fieldCount.value != 1) // Check parameters
          {
            logError(131, CDadosCarregados.buildPrinterMessage(5, "UN", -1, ""));
            return false;
          }

          underline = (CUtil.StringToInt(fields[0]) != 0);

          if (CDadosCarregados.errorCode == -3)
          {
            if (fields[0].equals("Y") == true || fields[0].equals("1") == true)
            {
              appendText("UNDERLINE ON" + lineEnd + commandEnd);
            }
            else
            {
              appendText("UNDERLINE OFF" + lineEnd + commandEnd);
            }
          }

          return true;
        }

        else if (tagName.value.equalsIgnoreCase("FN") == true) // Handle set font Name
        {
          if (fieldCount.value != 1) // Check parameters
          {
            logError(132, CDadosCarregados.buildPrinterMessage(5, "FN", -1, ""));
            return false;
          }

          fontName = fields[0];

          if (CDadosCarregados.errorCode == -4)
          {
            setFont();
          }
          else
          {
            lineHeight = computeLineHeight();
          }

          return true;
        }

        else if (tagName.value.equalsIgnoreCase("FS") == true) // Handle set font size
        {
          if (fieldCount.value != 1) // Check parameters
          {
            logError(133, CDadosCarregados.buildPrinterMessage(5, "FS", -1, ""));
            return false;
          }

          fontSize = CUtil.StringToDouble(fields[0]);

          if (CDadosCarregados.errorCode == -4)
          {
            setFont();
          }
          else
          {
            lineHeight = computeLineHeight();
          }

          return true;
        }

        else if (tagName.value.equalsIgnoreCase("IM") == true) // Handle set image tag
        {
          if (fieldCount.value != 5) // Ensure we have the correct number of parameters
          {
            logError(134, CDadosCarregados.buildPrinterMessage(5, "IM", -1, ""));
            return false;
          }

          String errorString;
          Bitmap theBitmap;
          String imageFileName;
          double Xposition;
          double Ypos;
          int requestedWidth;
          int requestedHeight;

          imageFileName = CUtil.normalizePath(tagData.value); // Get file name

          // "[LOADED]" names an image already stored on the printer. Only the name after the
          // 8-character prefix is sent, and its requested height is reserved.
          if (CUtil.left(imageFileName, 8).equalsIgnoreCase("[LOADED]") == true) // Handle bitmap previously loaded on the printer
          {
            Xposition = CUtil.StringToDouble(fields[1]);
            requestedWidth = CUtil.StringToInt(fields[2]);
            requestedHeight = CUtil.StringToInt(fields[3]);

            if (ensureSpace(Xposition, requestedHeight) == false)
            {
              return false;
            }

            // A Y value chooses one of three placement modes. A value of 0 or more is taken from
            // baseY, the top of the usable area. Exactly -1 reuses the current cursor, so the item
            // shares the previous item's line. Any other negative value first moves the cursor
            // down by lineSpacing2, the height of the previous item. CX, LN, CF, BC and IB follow
            // the same rule.
            if (Xposition >= 0)
            {
              Ypos = Xposition + baseY;
            }
            else if (Xposition == -1)
            {
              Ypos = xPosition;
            }
            else
            {
              xPosition += lineSpacing2;
              Ypos = xPosition;
            }

            // The next relative item advances by this image's height.
            lineSpacing2 = requestedHeight;

            if (CDadosCarregados.errorCode == -4)
            {
              appendText("^FO" + scaleAndFormat(fields[0]) + "," + scaleAndFormat(CUtil.DoubleToString(Ypos, 12, 3)) + "^XG" + CUtil.substringFrom(imageFileName, 8) + ",1,1");
            }
            else
            {
              appendText("PCX " + scaleAndFormat(fields[0]) + " " + scaleAndFormat(CUtil.DoubleToString(Ypos, 12, 3)) + " !<" + CUtil.substringFrom(imageFileName, 8));
            }
          }
          else
          {
            // If we reach this point then we have to load the file and print it
            String contolFlag;

            if (imageFileName.startsWith("/") == false)
            {
              imageFileName = basePath2 + "/" + imageFileName;
            }

            contolFlag = fields[4]; // Get size adjustment flag

            // Flags 2 and 3 quietly skip an empty or missing file. Flags 0 and 1 go on and report
            // error 810.
            if (contolFlag.equals("2") == true || contolFlag.equals("3") == true)
            {
              if (tagData.value.length() == 0) // If an empty file name is specified we just don't print the image
              {
                return true;
              }

              if (CUtil.fileExists(imageFileName) == false) // If we don't find the specified file we just don't print it
              {
                return true;
              }
            }

            try // Since we may need to load the file we need to handle load-errors
            {
              if (CUtil.fileExists(imageFileName) == false)
              {
                throw new Exception("Image file not found!");
              }

              if ((theBitmap = BitmapFactory.decodeStream(new FileInputStream(imageFileName))) == null)
              {
                throw new Exception("Error loading image file!");
              }
            }
            catch (Exception ex) // Error loading file
            {
              errorString = "Error opening image file for printing!\r\n";
              errorString += ex.getMessage();
              logError(810, errorString);
              return false;
            }

            // If we reach this point then theBitmap holds the image we need to print
            Xposition = CUtil.StringToDouble(fields[1]);
            requestedWidth = CUtil.StringToInt(fields[2]);
            requestedHeight = CUtil.StringToInt(fields[3]);

            if (contolFlag.equals("1") == true || contolFlag.equals("3") == true) // Check for size adjustment flag values to determine if we need to adjust the size
            {
              // Flags 1 and 3 rescale keeping the image proportions. When both sizes are 0 the
              // natural size is used.
              if (requestedWidth == 0 && requestedHeight == 0)
              {
                contolFlag = "0"; // If no parameters where supplied, just print the image at its default size
              }
              else // If we get there then we have to adjust the printing size!
              {
                double oldWidth;
                double oldHeight;
                DoubleHolder cx = new DoubleHolder(requestedWidth);
                DoubleHolder cy = new DoubleHolder(requestedHeight);

                // Pixels are divided by dotsPerUnit, so 400 pixels at 8 dots per unit is 50 units.
                oldWidth = theBitmap.getWidth() / dotsPerUnit; // Change dots to points
                oldHeight = theBitmap.getHeight() / dotsPerUnit; // Change dots to points

                fitSize(oldWidth, oldHeight, cx.value, cy.value, cx, cy); // If one dimension is defined then we need to compute the other (preserving proportions)

                requestedWidth = (int) cx.value;
                requestedHeight = (int) cy.value;
              }
            }

            // A size still 0 falls back to the natural size truncated to whole units.
            if (requestedWidth == 0)
            {
              requestedWidth = (int) (theBitmap.getWidth() / dotsPerUnit);
            }

            if (requestedHeight == 0)
            {
              requestedHeight = (int) (theBitmap.getHeight() / dotsPerUnit);
            }

            // If we reach this point we have the requested height and width

            // If we still have to adjust the image size we do it right now
            if (requestedWidth != theBitmap.getWidth() / dotsPerUnit || requestedHeight != theBitmap.getHeight() / dotsPerUnit)
            {
              // The natural size in units can be fractional while the request is a whole number. A
              // 403-pixel image at 8 dots per unit is 50.375 units, compares unequal to 50, and is
              // rescaled to 400 pixels.
              theBitmap = Bitmap.createScaledBitmap(theBitmap, (int) (requestedWidth * dotsPerUnit), (int) (requestedHeight * dotsPerUnit), true);
            }

            // If we reach this point we have scaled the image (if necessary), so we can process it
            if (ensureSpace(Xposition, requestedHeight) == false)
            {
              return false;
            }

            if (Xposition >= 0)
            {
              Ypos = baseY + Xposition;
            }
            else if (Xposition == -1)
            {
              Ypos = xPosition;
            }
            else
            {
              xPosition += lineSpacing2;
              Ypos = xPosition;
            }

            lineSpacing2 = requestedHeight;

            // If we reach this point, we can print the file since we have set XPosition, YPosition and [if needed] have adjusted its size
            int width = theBitmap.getWidth();
            int height = theBitmap.getHeight();
            int pixel;
            // Rows are padded to whole bytes, so a 403-pixel-wide image takes ceil(403 / 8) = 51
            // bytes per row.
            double rowbytes = Math.ceil(width / 8.0);

            if (CDadosCarregados.errorCode == -4) // Write graphics header
            {
              // ^GFB is given height * rowbytes twice, as both the byte count and the field count,
              // and rowbytes as the bytes per row. All three must match the packed data that
              // follows.
              appendText("^FO" + scaleAndFormat(fields[0]) + "," + scaleAndFormat(CUtil.DoubleToString(Ypos, 12, 3)) + "^GFB," + CUtil.DoubleToString(height * rowbytes, 12, 0) + "," + CUtil.DoubleToString(height * rowbytes, 12, 0) + "," + CUtil.DoubleToString(rowbytes, 12, 0) + ",");
            }
            else // Header for the other printer language
            {
              appendText("CG " + CUtil.DoubleToString(rowbytes, 12, 0) + " " + CUtil.intToString(height) + " " + scaleAndFormat(fields[0]) + " " + scaleAndFormat(CUtil.DoubleToString(Ypos, 12, 3)) + " ");
            }

            // If we reach this point we can start sending the image
            int pixelCount = 0;
            int char_value;
            int pix_count;
            int[] pixels = new int[theBitmap.getWidth() * theBitmap.getHeight()];

            theBitmap.getPixels(pixels, 0, theBitmap.getWidth(), 0, 0, theBitmap.getWidth(), theBitmap.getHeight());

            // Pack the pixels one bit each, most significant bit first
            int[] mapMask = new int[8];

            mapMask[7] = 1;
            mapMask[6] = 2;
            mapMask[5] = 4;
            mapMask[4] = 8;
            mapMask[3] = 16;
            mapMask[2] = 32;
            mapMask[1] = 64;
            mapMask[0] = 128;

            // Each dark pixel sets one bit, with the leftmost pixel in bit 7. A partly filled byte
            // is flushed at the end of every row, so each row is exactly rowbytes long. For a
            // 10-pixel row that is 2 bytes, and the second byte holds 2 pixels in its top bits.
            for (int h = 0; h < height; h++)
            {
              // One line of pixels
              pix_count = 0;
              char_value = 0;

              for (int w = 0; w < width; w++)
              {
                pixel = pixels[pixelCount];

                if (CUtil.isDarkColor(pixel) == true)
                {
                  char_value = char_value | mapMask[pix_count];
                }

                pixelCount++;
                pix_count++;

                if (pix_count >= 8)
                {
                  pix_count = 0;
                  // char_value never exceeds 255, so each appended char carries exactly one byte
                  // of pixel data.
                  appendChar((char) char_value);
                  char_value = 0;
                }
              }

              if (pix_count != 0)
              {
                appendChar((char) char_value);
              }
            }

            // For any negative Y, including -1, the cursor moves below the image so following
            // items do not overlap it.
            if (CUtil.StringToDouble(fields[1]) < 0)
            {
              xPosition += height / dotsPerUnit;
            }
          }

          // Only the non-ZPL commands need the line and command terminators. The ZPL output here
          // carries none.
          if (CDadosCarregados.errorCode != -4)
          {
            appendText(lineEnd + commandEnd);
          }

          return true;
        }

        else if (tagName.value.equalsIgnoreCase("IB") == true) // Handle set 1D-Barcode tag
        {
          if (fieldCount.value != 14) // Ensure we have the correct number of parameters
          {
            logError(686, CDadosCarregados.buildPrinterMessage(5, "IB", -1, ""));
            return false;
          }

          // An empty formatted value prints nothing and leaves the cursor and spacing untouched.
          String barcodeString = formatFieldValue(fields[0], fields[1], "N", "-1");

          barcodeString = applyCharMap(barcodeString);

          if (barcodeString.equals("") == true) // Nothing to print
          {
            return true;
          }

          String errorString;
          Bitmap theBitmap;
          String fileName;
          double xPos;
          double yPos;
          double width;
          int barcodeType;
          int barcodeX;
          boolean addChkDigit;
          int quietZone;
          double barRatio;
          int rotAngle;
          boolean hri;
          int textLoc;
          boolean print2Raster;
          double Xposition;
          String imageFile;

          barcodeType = CUtil.StringToInt(fields[2]);
          barcodeX = CUtil.StringToInt(fields[3]);
          xPos = CUtil.StringToDouble(fields[4]);
          yPos = CUtil.StringToDouble(fields[5]);
          width = CUtil.StringToDouble(fields[6]);
          // Boolean fields accept "1" or "Y". Anything else is false.
          addChkDigit = fields[7].equals("1") || fields[7].equals("Y");
          quietZone = CUtil.StringToInt(fields[8]);
          barRatio = CUtil.StringToDouble(fields[9]);
          rotAngle = CUtil.StringToInt(fields[10]);
          hri = fields[11].equals("1") || fields[11].equals("Y");
          textLoc = CUtil.StringToInt(fields[12]);
          print2Raster = fields[13].equals("1") || fields[13].equals("Y");

          if (ensureSpace(xPos, width) == false)
          {
            return false;
          }

          if (xPos >= 0)
          {
            Xposition = xPos + baseY;
          }
          else if (xPos == -1)
          {
            Xposition = xPosition;
          }
          else
          {
            xPosition += lineSpacing2;
            Xposition = xPosition;
          }

          lineSpacing2 = width;

          if (print2Raster == true) // Attempt to print barcode using native printer code
          {
            // An empty result means the barcode could not be built as printer commands, so it is
            // rendered to a bitmap below.
            imageFile = buildBarcode(barcodeString, barcodeType, barcodeX, (int) Xposition, (int) yPos, (int) width, addChkDigit, quietZone, barRatio, rotAngle, hri, textLoc);

            if (imageFile.equals("") == false)
            {
              appendText(imageFile);
              return true;
            }
          }

          // If we reach this point we have to render the barcode and print it as a bitmap
          // We first create a temp directory for the file, if that directory does not exists

          new File(CUtil.withPathSeparator(basePath, false) + "KPrinter_Temp").mkdirs();

          // Now we assign a filename in the temp directory
          fileName = CUtil.normalizePath(CUtil.withPathSeparator(basePath, false) + "KPrinter_Temp\\KPrinter_TempFile_" + CUtil.intToString(lineCount) + ".bmp");
          // The counter gives every rendered barcode a distinct temp file name within this
          // renderer.
          lineCount++;

          // Now we check the rotation parameter
          if (rotAngle != 90 && rotAngle != 180 && rotAngle != 270)
          {
            // Unsupported angles are drawn unrotated rather than rejected.
            rotAngle = 0; // All other rotations are just defaulted to 0
          }

          // We now render the barcode into the file

          String result = renderBarcode(fileName, barcodeString, barcodeType, (int) (yPos * dotsPerUnit), (int) (width * dotsPerUnit), addChkDigit, quietZone, barRatio, rotAngle, textLoc, hri, 1);

          // renderBarcode returns an empty string on success and an error text otherwise.
          if (result.equals("") == false)
          {
            errorString = CDadosCarregados.getPrinterMessage(23) + "\r\n";
            errorString += result;

            logError(687, errorString);
            return false;
          }

          // If we reach this point the barcode was rendered into the file named by fileName and we can now load it and print it as an image
          try
          {
            theBitmap = BitmapFactory.decodeStream(new FileInputStream(fileName));
          }
          catch (Exception ex) // Error loading file
          {
            errorString = "Error opening image file for printing!\r\n";
            errorString += ex.getMessage();
            logError(605, errorString);
            return false;
          }

          // From now on it's just a copy and paste from the IM tag...

          Xposition = CUtil.StringToDouble(fields[4]);
          // The sizes are the rendered image's natural size truncated to whole units. The bitmap
          // is rescaled to that size unless one of them truncates to 0.
          int requestedWidth = (int) (theBitmap.getWidth() / dotsPerUnit);
          int requestedHeight = (int) (theBitmap.getHeight() / dotsPerUnit);

          if (requestedWidth == 0 || requestedHeight == 0)
          {
            requestedWidth = (int) (theBitmap.getWidth() / dotsPerUnit);
            requestedHeight = (int) (theBitmap.getHeight() / dotsPerUnit);
          }
          else
          {
            theBitmap = Bitmap.createScaledBitmap(theBitmap, (int) (requestedWidth * dotsPerUnit), (int) (requestedHeight * dotsPerUnit), true);
          }

          if (ensureSpace(Xposition, requestedHeight) == false)
          {
            return false;
          }

          double Ypos;

          if (Xposition >= 0)
          {
            Ypos = Xposition + baseY;
          }
          else if (Xposition == -1)
          {
            Ypos = xPosition;
          }
          else
          {
            xPosition += lineSpacing2;
            Ypos = xPosition;
          }

          lineSpacing2 = requestedHeight;

          int width2 = theBitmap.getWidth();
          int height2 = theBitmap.getHeight();
          int pixel2;
          double rowbytes = Math.ceil(width2 / 8.0);

          if (CDadosCarregados.errorCode == -4) // Write graphics header
          {
            appendText("^FO" + scaleAndFormat(fields[3]) + "," + scaleAndFormat(CUtil.DoubleToString(Ypos, 12, 3)) + "^GFB," + CUtil.DoubleToString(height2 * rowbytes, 12, 0) + "," + CUtil.DoubleToString(height2 * rowbytes, 12, 0) + "," + CUtil.DoubleToString(rowbytes, 12, 0) + ",");
          }
          else // Header for the other printer language
          {
            appendText("CG " + CUtil.DoubleToString(rowbytes, 12, 0) + " " + CUtil.intToString(height2) + " " + scaleAndFormat(fields[3]) + " " + scaleAndFormat(CUtil.DoubleToString(Ypos, 12, 3)) + " ");
          }

          // If we reach this point we can start sending the image
          int pixelCount2 = 0;
          int char_value2;
          int pix_count2;
          int[] pixels2 = new int[theBitmap.getWidth() * theBitmap.getHeight()];

          theBitmap.getPixels(pixels2, 0, theBitmap.getWidth(), 0, 0, theBitmap.getWidth(), theBitmap.getHeight());

          // Pack the pixels one bit each, most significant bit first
          int[] mapMask2 = new int[8];

          mapMask2[7] = 1;
          mapMask2[6] = 2;
          mapMask2[5] = 4;
          mapMask2[4] = 8;
          mapMask2[3] = 16;
          mapMask2[2] = 32;
          mapMask2[1] = 64;
          mapMask2[0] = 128;

          for (int h = 0; h < height2; h++)
          {
            // One line of pixels
            pix_count2 = 0;
            char_value2 = 0;

            for (int w = 0; w < width2; w++)
            {
              pixel2 = pixels2[pixelCount2];

              if (CUtil.isDarkColor(pixel2) == true)
              {
                char_value2 = char_value2 | mapMask2[pix_count2];
              }

              pixelCount2++;
              pix_count2++;

              if (pix_count2 >= 8)
              {
                pix_count2 = 0;
                appendChar((char) char_value2);
                char_value2 = 0;
              }
            }

            if (pix_count2 != 0)
            {
              appendChar((char) char_value2);
            }
          }

          if (CUtil.StringToDouble(fields[4]) < 0)
          {
            xPosition += height2 / dotsPerUnit;
          }

          if (CDadosCarregados.errorCode != -4)
          {
            appendText(lineEnd + commandEnd);
          }

          return true;
        }

        else if (tagName.value.equalsIgnoreCase("CX") == true) // Handle draw-Box tag
        {
          if (fieldCount.value != 5) // Check parameters
          {
            logError(145, CDadosCarregados.buildPrinterMessage(5, "CX", -1, ""));
            return false;
          }

          double x;
          double yFrom;
          double xLen;
          double yLen;
          String theCommand;

          x = CUtil.StringToDouble(fields[0]);
          yFrom = CUtil.StringToDouble(fields[1]);
          xLen = CUtil.StringToDouble(fields[2]);
          yLen = CUtil.StringToDouble(fields[3]);

          // With an absolute start, fields[3] is the end Y, so the height is end minus start. With
          // a relative start it is the height itself.
          if (yFrom >= 0)
          {
            if (ensureSpace(yFrom, yLen - yFrom) == false)
            {
              return false;
            }
          }
          else
          {
            if (ensureSpace(yFrom, yLen) == false)
            {
              return false;
            }
          }

          // After this both yFrom and yLen are absolute page positions.
          if (yFrom >= 0)
          {
            yFrom += baseY;
            yLen += baseY;
            xPosition = yFrom;
          }
          else if (yFrom == -1)
          {
            yFrom = xPosition;
            yLen += yFrom;
          }
          else
          {
            xPosition += lineSpacing2;
            yFrom = xPosition;
            yLen += yFrom;
          }

          lineSpacing2 = yLen - yFrom;

          String lineStyle;

          // A thickness of 0 becomes 1. ZPL gets the thickness as given, and the other language
          // gets it converted to dots.
          if (CUtil.StringToDouble(fields[4]) == 0)
          {
            lineStyle = "1"; // If the user didn't set any thickness for the box borders, use the minimum border thickness
          }
          else if (CDadosCarregados.errorCode == -4)
          {
            lineStyle = fields[4];
          }
          else
          {
            lineStyle = CUtil.DoubleToString(CUtil.StringToDouble(fields[4]) * dotsPerUnit, 12, 0);
          }

          if (CDadosCarregados.errorCode == -4)
          {
            // ^GB takes a width and height, so the start is subtracted from the end. BOX takes the
            // two corners directly.
            theCommand = "^FO" + scaleAndFormat(fields[0]) + "," + scaleAndFormat(CUtil.DoubleToString(yFrom, 12, 0)) + "^GB" + scaleAndFormat(CUtil.DoubleToString(xLen - x, 12, 2)) + "," + scaleAndFormat(CUtil.DoubleToString(yLen - yFrom, 12, 2)) + "," + lineStyle + "^FS";
          }
          else
          {
            theCommand = "BOX " + scaleAndFormat(fields[0]) + " " + scaleAndFormat(CUtil.DoubleToString(yFrom, 12, 3)) + " " + scaleAndFormat(fields[2]) + " " + scaleAndFormat(CUtil.DoubleToString(yLen, 12, 3)) + " " + lineStyle + lineEnd + commandEnd;
          }

          appendText(theCommand);
          return true;
        }

        else if (tagName.value.equalsIgnoreCase("LN") == true) // Handle draw-Line tag
        {
          if (fieldCount.value != 5) // Check parameters
          {
            logError(146, CDadosCarregados.buildPrinterMessage(5, "LN", -1, ""));
            return false;
          }

          double x;
          double yFrom;
          double xLen;
          double yLen;
          double lineSize;
          String theCommand;
          double p1x;
          double p1y;
          double p2x;
          double p2y;
          boolean adjustToLineSize;

          x = CUtil.StringToDouble(fields[0]);
          yFrom = CUtil.StringToDouble(fields[1]);
          xLen = CUtil.StringToDouble(fields[2]);
          yLen = CUtil.StringToDouble(fields[3]);

          // ensureSpace always receives the upper end and a positive height, whichever way the
          // line goes.
          if (yFrom >= 0)
          {
            if (yFrom < yLen)
            {
              if (ensureSpace(yFrom, yLen - yFrom) == false)
              {
                return false;
              }
            }
            else
            {
              if (ensureSpace(yLen, yFrom - yLen) == false)
              {
                return false;
              }
            }
          }
          else
          {
            if (ensureSpace(yFrom, yLen) == false)
            {
              return false;
            }
          }

          if (yFrom >= 0)
          {
            yFrom += baseY;
            yLen += baseY;
            // The cursor is set to the upper end of the line.
            xPosition = Math.min(yFrom, yLen);
          }
          else if (yFrom == -1)
          {
            yFrom = xPosition;
            yLen += yFrom;
          }
          else
          {
            xPosition += lineSpacing2;
            yFrom = xPosition;
            yLen += yFrom;
          }

          lineSpacing2 = Math.abs(yLen - yFrom);

          // Only the sign marks the inward adjustment. The thickness itself uses the absolute
          // value.
          adjustToLineSize = (CUtil.left(fields[4], 1).equals("-") == true); // If line size starts with a '-' the line is moved so it stays inside the given area

          if (CUtil.StringToDouble(fields[4]) == 0)
          {
            lineSize = 1;
          }
          else
          {
            lineSize = Math.abs(CUtil.StringToDouble(fields[4])) * dotsPerUnit;
          }

          p1x = CUtil.StringToDouble(fields[0]) * dotsPerUnit;
          p1y = yFrom * dotsPerUnit;
          p2x = CUtil.StringToDouble(fields[2]) * dotsPerUnit;
          p2y = yLen * dotsPerUnit;

          if (adjustToLineSize == true)
          {
            if (p1x == p2x) // Vertical Line
            {
              // With a '-' size the stroke is pulled back so it ends on the next whole unit past
              // the given X. For example, X 10 and a 12-dot line at 8 dots per unit: ceil(1.5) =
              // 2, (10 + 2) * 8 - 12 = 84. The line then covers dots 84 to 96.
              p2x = (CUtil.StringToDouble(fields[0]) + Math.ceil(lineSize / dotsPerUnit)) * dotsPerUnit - lineSize; // Adjust left side so we don't draw outside the desired area
              p1x = p2x;
            }
            else if (p1y == p2y) // Horizontal Line
            {
              // Same adjustment along Y for horizontal lines, measured from the already absolute
              // yFrom.
              p2y = (Math.ceil(lineSize / dotsPerUnit) + yFrom) * dotsPerUnit - lineSize; // Adjust top side so we don't draw outside the desired area
              p1y = p2y;
            }
          }

          if (CDadosCarregados.errorCode == -4)
          {
            // ^GD is drawn from its top-left origin. A line going up therefore starts at the lower
            // Y value (p2y) and leans the other way (R) than a line going down (L).
            if (yLen < yFrom) // The line is being drawn up
            {
              theCommand = "^FO" + CUtil.DoubleToString(p1x, 12, 3) + "," + CUtil.DoubleToString(p2y, 12, 0) + "^GD" + CUtil.DoubleToString(p2x - p1x, 12, 2) + "," + CUtil.DoubleToString(p1y - p2y, 12, 0) + "," + CUtil.DoubleToString(lineSize, 12, 0) + ",B,R^FS";
            }
            else
            {
              theCommand = "^FO" + CUtil.DoubleToString(p1x, 12, 3) + "," + CUtil.DoubleToString(p1y, 12, 0) + "^GD" + CUtil.DoubleToString(p2x - p1x, 12, 2) + "," + CUtil.DoubleToString(p2y - p1y, 12, 0) + "," + CUtil.DoubleToString(lineSize, 12, 0) + ",B,L^FS";
            }
          }
          else
          {
            theCommand = "L " + CUtil.DoubleToString(p1x, 12, 3) + " " + CUtil.DoubleToString(p1y, 12, 3) + " " + CUtil.DoubleToString(p2x, 12, 3) + " " + CUtil.DoubleToString(p2y, 12, 3) + " " + CUtil.DoubleToString(lineSize, 12, 0) + lineEnd + commandEnd;
          }

          appendText(theCommand);
          return true;
        }

        else if (tagName.value.equalsIgnoreCase("CF") == true) // Handle draw Filled Circle tag
        {
          if (fieldCount.value != 4) // Check parameters
          {
            logError(210, CDadosCarregados.buildPrinterMessage(5, "CF", -1, ""));
            return false;
          }

          double p;
          double yPos;
          double x;
          String lineSize;

          yPos = CUtil.StringToDouble(fields[1]);

          if (ensureSpace(yPos, CUtil.StringToDouble(fields[2])) == false)
          {
            return false;
          }

          if (yPos >= 0)
          {
            yPos += baseY;
            xPosition = yPos;
          }
          else if (yPos == -1)
          {
            yPos = xPosition;
          }
          else if (yPos < -1)
          {
            xPosition += lineSpacing2;
            yPos = xPosition;
          }

          lineSpacing2 = CUtil.StringToDouble(fields[2]);

          if (CUtil.StringToDouble(fields[4]) == 0)
          {
            lineSize = "1";
          }
          else
          {
            lineSize = CUtil.DoubleToString(CUtil.StringToDouble(fields[4]) * dotsPerUnit, 12, 0);
          }

          // fields[2] is a radius, so the circle's top-left origin is the center minus the radius
          // and ^GC gets the diameter. For example, radius 5 at 8 dots per unit gives 80.
          p = CUtil.StringToDouble(fields[2]);
          x = CUtil.StringToDouble(fields[0]) - p;
          yPos -= p;

          if (CDadosCarregados.errorCode == -4)
          {
            appendText("^FO" + scaleAndFormat(CUtil.DoubleToString(x, 12, 0)) + "," + scaleAndFormat(CUtil.DoubleToString(yPos, 12, 0)) + "^GC" + CUtil.DoubleToString(p * dotsPerUnit * 2, 12, 0) + "," + lineSize + ",B^FS");
          }

          return true;
        }

        else if (tagName.value.equalsIgnoreCase("CT") == true) // Handle draw text tag
        {
          if (fieldCount.value != 4) // Check parameters
          {
            logError(151, CDadosCarregados.buildPrinterMessage(5, "CT", -1, ""));
            return false;
          }

          tagData.value = applyCharMap(tagData.value);

          // Text tags check bold in the same way, so everything between AP and /AP is joined and
          // written once by /AP.
          if (bold == true) // Within AP tag the text is only accumulated
          {
            accumulatedText += tagData.value;
            return true;
          }

          return writeTextField(tagData.value, fields[0], fields[1], fields[2], fields[3]);
        }

        else if (tagName.value.equalsIgnoreCase("CA") == true) // Handle draw content tag
        {
          if (fieldCount.value != 8) // Check parameters
          {
            logError(152, CDadosCarregados.buildPrinterMessage(5, "CA", -1, ""));
            return false;
          }

          tagData.value = formatFieldValue(fields[0], fields[1], fields[2], fields[7]);

          if (bold == true) // Within AP tag the text is only accumulated
          {
            accumulatedText += tagData.value;
            return true;
          }

          return writeTextField(tagData.value, fields[3], fields[4], fields[5], fields[6]);
        }

        else if (tagName.value.equalsIgnoreCase("CM") == true) // Handle draw multi-line content tag
        {
          if (fieldCount.value != 9) // Check parameters
          {
            logError(153, CDadosCarregados.buildPrinterMessage(5, "CM", -1, ""));
            return false;
          }

          StringHolder r = new StringHolder(formatFieldValue(fields[0], fields[1], fields[2], fields[7]));
          double theHeight;

          theHeight = CUtil.StringToDouble(fields[8]);
          r.value = applyCharMap(r.value);

          if (bold == true) // Within AP tag the text is only accumulated
          {
            accumulatedText += r.value;
            return true;
          }

          // Fixed height: the region ends theHeight below the cursor, and wrapped lines are
          // written only while a whole line still fits. After the first line, alignment "-2" makes
          // each further line move down.
          if (theHeight >= 0) // Fixed height: write lines only while they fit in it
          {
            double yStart = xPosition + theHeight;
            String token;

            r.value = normalizeNewlines(r.value);

            token = wrapText(r, (int) CUtil.StringToDouble(fields[6]));

            String atalign = fields[5];

            // When nothing fits or there is no text, an empty field is still written with the
            // given position.
            if (token.equals("") == true || xPosition + lineHeight >= yStart) // Nothing to do
            {
              return writeTextField("", fields[3], fields[4], fields[5], fields[6]);
            }

            while (token.equals("") != true && xPosition + lineHeight < yStart)
            {
              if (token.equals("") != true)
              {
                if (writeTextField(token, fields[3], fields[4], atalign, fields[6]) == false)
                {
                  return false;
                }
              }

              token = wrapText(r, (int) CUtil.StringToDouble(fields[6]));
              atalign = "-2";
            }
          }
          else
          {
            // Unlimited height. The loop runs until both the next wrapped piece and the remaining
            // text are empty, because wrapText consumes r. From the second line on, "-1" becomes
            // "-2" and baseY moves down one item, so absolute Y values fall on successive lines.
            String token;
            boolean skipy = true;

            r.value = normalizeNewlines(r.value);

            token = wrapText(r, (int) CUtil.StringToDouble(fields[6]));

            while (token.equals("") != true || r.value.equals("") != true)
            {
              if (skipy == false)
              {
                if (fields[5].equals("-1") == true)
                {
                  fields[5] = "-2";
                }

                baseY += lineSpacing2;
              }
              else
              {
                skipy = false;
              }

              if (writeTextField(token, fields[3], fields[4], fields[5], fields[6]) == false)
              {
                return false;
              }

              token = wrapText(r, (int) CUtil.StringToDouble(fields[6]));
            }
          }

          return true;
        }

        else if (tagName.value.equalsIgnoreCase("BC") == true) // Handle draw linear barcode tag
        {
          if (fieldCount.value != 9) // Check parameters
          {
            logError(154, CDadosCarregados.buildPrinterMessage(5, "BC", -1, ""));
            return false;
          }

          double y;
          String theCommand;
          String tmpstr = formatFieldValue(fields[0], fields[1], "N", "-1");

          y = CUtil.StringToDouble(fields[4]);

          if (y >= 0)
          {
            y += baseY;
            xPosition = y;
          }
          else if (y == -1)
          {
            y = xPosition;
          }
          else
          {
            // A stacked barcode advances the cursor by its height (fields[7]) plus one unit.
            xPosition += CUtil.StringToDouble(fields[7]) + 1;
            y = xPosition;
          }

          // "Y" in fields[8] prints readable text using the current font and size, and it is
          // switched off right after the barcode.
          if (fields[8].equals("Y") == true)
          {
            theCommand = "BT " + fontName + " " + CUtil.DoubleToString(fontSize, 12, 0) + " 1" + lineEnd + commandEnd;
            appendText(theCommand);
          }

          theCommand = "B " + fields[2] + " " + fields[5] + " " + fields[6] + " " + fields[7] + " " + scaleAndFormat(fields[3]) + " " + scaleAndFormat(CUtil.DoubleToString(y, 12, 2)) + " " + tmpstr + lineEnd + commandEnd;
          appendText(theCommand);

          if (fields[8].equals("Y") == true)
          {
            theCommand = "BT OFF" + lineEnd + commandEnd;
            appendText(theCommand);
          }

          return true;
        }

        else if (tagName.value.equalsIgnoreCase("DN") == true) // Handle conditional text tag
        {
          if (fieldCount.value != 5) // Check parameters
          {
            logError(155, CDadosCarregados.buildPrinterMessage(5, "DN", -1, ""));
            return false;
          }

          // The text is written only when repeatCount matches fields[0].
          if (repeatCount != CUtil.StringToInt(fields[0])) // Not for this value, skip it
          {
            return true;
          }

          tagData.value = applyCharMap(tagData.value);

          if (bold == true) // Within AP tag the text is only accumulated
          {
            accumulatedText += tagData.value;
            return true;
          }

          return writeTextField(tagData.value, fields[1], fields[2], fields[3], fields[4]);
        }

        else if (tagName.value.equalsIgnoreCase("AP") == true) // Handle start of appended text tag
        {
          if (fieldCount.value != 0) // Check parameters
          {
            logError(169, CDadosCarregados.buildPrinterMessage(5, "AP", -1, ""));
            return false;
          }

          accumulatedText = ""; // Prepare for fresh text
          bold = true; // Accumulate all text
          return true;
        }

        else if (tagName.value.equalsIgnoreCase("/AP") == true) // Handle end of appended text tag
        {
          if (fieldCount.value != 4) // Check parameters
          {
            logError(170, CDadosCarregados.buildPrinterMessage(5, "/AP", -1, ""));
            return false;
          }

          bold = false;

          return writeTextField(accumulatedText, fields[0], fields[1], fields[2], fields[3]);
        }

        else if (tagName.value.equalsIgnoreCase("BR") == true) // Handle break tag
        {
          if (fieldCount.value != 0 && fieldCount.value != 1) // Check parameters
          {
            logError(171, CDadosCarregados.buildPrinterMessage(5, "BR", -1, ""));
            return false;
          }

          if (bold == true)
          {
            // Inside AP a break becomes a line break in the accumulated text instead of moving the
            // cursor.
            accumulatedText += "\r\n";
            return true;
          }

          double height;

          if (fieldCount.value == 0)
          {
            height = lineSpacing2;
          }
          else
          {
            height = CUtil.StringToDouble(fields[0]);
          }

          // A break that would reach the bottom margin starts a new page first. For example, page
          // 300, bottom 20, cursor 270, height 10: 280 < 281 breaks. pageHeight 0 never breaks.
          if (pageHeight - bottomMargin < xPosition + height + 1 && pageHeight != 0) // Text is outside the area, create a new page
          {
            String theCommand;

            if (CDadosCarregados.errorCode == -4)
            {
              appendText("^XZ");
              // pageHeight is non-zero here, so the new page always has the fixed length.
              theCommand = "^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString(pageHeight * dotsPerUnit, 12, 0) + "^LH" + CUtil.DoubleToString(leftMargin * dotsPerUnit, 12, 0) + "," + CUtil.DoubleToString(topMargin * dotsPerUnit, 12, 0);
              baseY = 0;
            }
            else
            {
              appendText("PRINT" + lineEnd + commandEnd);
              baseY = topMargin;
              theCommand = "! " + CUtil.DoubleToString(leftMargin * dotsPerUnit, 12, 3) + " 200 200 " + CUtil.DoubleToString(pageHeight * dotsPerUnit, 12, 3) + " 1" + lineEnd + commandEnd;
            }

            replaceInBuffer("[PAPEL]", theCommand);
            appendText("[PAPEL]");

            xPosition = 0;
            pageNumber++;

            if (countPages() == false)
            {
              return false;
            }
          }

          // After a page break the cursor was reset to 0, so the break height is applied from the
          // top of the new page.
          xPosition = height + xPosition;
          // The next relative item advances by one text line, not by the height of the break.
          lineSpacing2 = lineHeight;
          return true;
        }

        else if (tagName.value.equalsIgnoreCase("DA") == true) // Handle system date tag
        {
          if (fieldCount.value != 4) // Check parameters
          {
            logError(172, CDadosCarregados.buildPrinterMessage(5, "DA", -1, ""));
            return false;
          }

          StringHolder date = new StringHolder("");
          StringHolder time = new StringHolder("");

          CUtil.fillNowDateTime(date, time);
          date.value = CUtil.formatDateByPattern(date.value, dateFormat);

          if (bold == true) // Within AP tag the text is only accumulated
          {
            accumulatedText += date.value;
            return true;
          }

          return writeTextField(date.value, fields[0], fields[1], fields[2], fields[3]);
        }

        else if (tagName.value.equalsIgnoreCase("HA") == true) // Handle system time tag
        {
          if (fieldCount.value != 4) // Check parameters
          {
            logError(173, CDadosCarregados.buildPrinterMessage(5, "HA", -1, ""));
            return false;
          }

          StringHolder date = new StringHolder("");
          StringHolder time = new StringHolder("");

          CUtil.fillNowDateTime(date, time);
          time.value = CUtil.formatTimeByPattern(time.value, timeFormat);

          if (bold == true) // Within AP tag the text is only accumulated
          {
            accumulatedText += time.value;
            return true;
          }

          return writeTextField(time.value, fields[0], fields[1], fields[2], fields[3]);
        }

        else if (tagName.value.equalsIgnoreCase("PN") == true) // Handle page number tag
        {
          if (fieldCount.value != 4) // Check parameters
          {
            logError(174, CDadosCarregados.buildPrinterMessage(5, "PN", -1, ""));
            return false;
          }

          String tmpstr = CUtil.intToString(pageNumber);

          if (bold == true) // Within AP tag the text is only accumulated
          {
            accumulatedText += tmpstr;
            return true;
          }

          return writeTextField(tmpstr, fields[0], fields[1], fields[2], fields[3]);
        }

        else if (tagName.value.equalsIgnoreCase("PT") == true) // Handle page total tag
        {
          if (fieldCount.value != 4) // Check parameters
          {
            logError(879, CDadosCarregados.buildPrinterMessage(5, "PT", -1, ""));
            return false;
          }

          String tmpstr = CUtil.intToString(pageTotal);

          if (bold == true) // Within AP tag the text is only accumulated
          {
            accumulatedText += tmpstr;
            return true;
          }

          return writeTextField(tmpstr, fields[0], fields[1], fields[2], fields[3]);
        }

        else if (tagName.value.equalsIgnoreCase("TP") == true) // Handle throw page tag
        {
          if (fieldCount.value != 0) // Check parameters
          {
            logError(176, CDadosCarregados.buildPrinterMessage(5, "TP", -1, ""));
            return false;
          }

          String theCommand;

          if (CDadosCarregados.errorCode == -4)
          {
            appendText("^XZ");
            baseY = 0;

            if (pageHeight == 0)
            {
              theCommand = "^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString((topMargin + xPosition + lineHeight) * dotsPerUnit + 1, 12, 0) + "^LH" + CUtil.DoubleToString(leftMargin * dotsPerUnit, 12, 0) + "," + CUtil.DoubleToString(topMargin * dotsPerUnit, 12, 0);
            }
            else
            {
              theCommand = "^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString(pageHeight * dotsPerUnit, 12, 0) + "^LH" + CUtil.DoubleToString(leftMargin * dotsPerUnit, 12, 0) + "," + CUtil.DoubleToString(topMargin * dotsPerUnit, 12, 0);
            }
          }
          else
          {
            appendText("PRINT" + lineEnd + commandEnd);
            baseY = topMargin;

            if (pageHeight == 0)
            {
              theCommand = "! " + CUtil.DoubleToString(leftMargin * dotsPerUnit, 12, 3) + " 200 200 " + CUtil.DoubleToString((xPosition + lineHeight + 1) * dotsPerUnit, 12, 3) + " 1" + lineEnd + commandEnd;
            }
            else
            {
              theCommand = "! " + CUtil.DoubleToString(leftMargin * dotsPerUnit, 12, 3) + " 200 200 " + CUtil.DoubleToString(pageHeight * dotsPerUnit, 12, 3) + " 1" + lineEnd + commandEnd;
            }
          }

          replaceInBuffer("[PAPEL]", theCommand);
          appendText("[PAPEL]");

          xPosition = 0;
          pageNumber++;

          if (countPages() == false)
          {
            return false;
          }

          return true;
        }
      }

      // The tags below are handled even while output is suppressed
      if (tagName.value.equalsIgnoreCase("PH") == true) // Handle page header tag
      {
        inPlaceholder = true;
        return true;
      }

      else if (tagName.value.equalsIgnoreCase("/PH") == true) // Handle end of page header tag
      {
        inPlaceholder = false;

        if (tagStack.equals("") == true)
        {
          return true;
        }

        // Drops everything back to and including the last '<'. A non-empty tagStack must contain
        // one.
        while (tagStack.endsWith("<") == false)
        {
          tagStack = CUtil.left(tagStack, tagStack.length() - 1);
        }

        tagStack = CUtil.left(tagStack, tagStack.length() - 1);
        return true;
      }

      else if (tagName.value.equalsIgnoreCase("PF") == true) // Handle page footer tag
      {
        // Footer positions are taken from the top of the page, so baseY is reset to 0.
        autoFooter = true;
        baseY = 0;
        return true;
      }

      else if (tagName.value.equalsIgnoreCase("/PF") == true) // Handle end of page footer tag
      {
        return true;
      }

      else if (tagName.value.equalsIgnoreCase("PD") == true) // Handle data group tag
      {
        if (fieldCount.value != 1) // Check parameters
        {
          logError(720, CDadosCarregados.buildPrinterMessage(5, "PD", -1, ""));
          return false;
        }

        // Group numbers are 1-based. ensureFieldCapacity may adjust the index, so its returned
        // value is the one used.
        int pos = CUtil.StringToInt(fields[0]) - 1;

        pos = ensureFieldCapacity(pos);
        appendToText[pos] = true;
        destNames[pos] = "";
        CUtil.appendField(destRef, CUtil.intToString(pos));
        return true;
      }

      else if (tagName.value.equalsIgnoreCase("/PD") == true) // Handle end of data group tag
      {
        StringHolder fName = new StringHolder("0");
        int pos;

        // The end tag takes the first index held in destRef, which the start tag added with
        // appendField.
        CUtil.splitFirstField(destRef, fName);
        pos = CUtil.StringToInt(fName.value);
        appendToText[pos] = false;

        if (destNames[pos].equals("") == true)
        {
          return true;
        }

        while (destNames[pos].endsWith("<") == false)
        {
          destNames[pos] = CUtil.left(destNames[pos], destNames[pos].length() - 1);
        }

        destNames[pos] = CUtil.left(destNames[pos], destNames[pos].length() - 1);
        return true;
      }

      else if (tagName.value.equalsIgnoreCase("LP") == true) // Handle start of list tag
      {
        if (fieldCount.value != 2) // Check for needed amount of parameters
        {
          logError(177, CDadosCarregados.buildPrinterMessage(5, "LP", -1, ""));
          return false;
        }

        // Same 1-based numbering as PD. fields[1] sets the section height for this list.
        int pos = CUtil.StringToInt(fields[0]) - 1;

        pos = ensureFieldCapacity(pos);
        sectionHeights[pos] = CUtil.StringToDouble(fields[1]);
        listActive[pos] = true;
        backTexts[pos] = "";
        CUtil.appendField(detailHolder, CUtil.intToString(pos));
        return true;
      }

      else if (tagName.value.equalsIgnoreCase("/LP") == true) // Handle end of list tag
      {
        StringHolder listNumber = new StringHolder("0");
        int pos;

        CUtil.splitFirstField(detailHolder, listNumber);
        pos = CUtil.StringToInt(listNumber.value);
        listActive[pos] = false;

        if (backTexts[pos].equals("") == true)
        {
          return true;
        }

        // Strip the text back to the last '<'
        while (backTexts[pos].endsWith("<") == false && backTexts[pos].equals("") != true)
        {
          // Unlike the other trims, this loop also stops at an empty string.
          backTexts[pos] = CUtil.left(backTexts[pos], backTexts[pos].length() - 1);
        }

        backTexts[pos] = CUtil.left(backTexts[pos], backTexts[pos].length() - 1);

        // Process the list block
        if (anyFieldSelected() == false)
        {
          // The list block is processed only when no field is selected.
          if (processBlock(pos) == false)
          {
            return false;
          }
        }

        return true;
      }

      return true;
    }

}
