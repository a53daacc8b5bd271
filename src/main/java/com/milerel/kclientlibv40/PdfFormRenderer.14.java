package com.milerel.kclientlibv40;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileInputStream;

// Draws the tags of a print layout onto PDF pages.
public class PdfFormRenderer {
   PdfDocument.PageInfo pageInfo;
   PdfDocument.Page page;
   CMyFormDlg formDialog;
   LangRenderUtil langRenderUtil;
   PdfDocument pdfDocument;
   String sourceText;
   String formFilePath;
   boolean debugMode;
   String basePath;
   int fieldCount;
   String[] cellTexts;
   String[] bookmarkNames;
   HPDFDOC pdfDoc;
   String charSet;
   String dateFormat;
   String timeFormat;
   int lineCount;
   boolean appendMode;
   boolean inPlaceholder;
   boolean suppressed;
   String tagStack;
   int passState;
   int pageNumber;
   /**
    * Vertical cursor in layout units: the y of the current line, moved by drawing tags and BR.
    */
   double xPosition;
   /**
    * Offset added to y values of 0 or more. It is 0 at each new page and at PF, and is moved by
    * pinning and by wrapped CM lines.
    */
   double baseY;
   boolean active;
   boolean autoFooter;
   int repeatCount;
   /**
    * Text collected between AP and /AP.
    */
   String accumulatedText;
   String fontName;
   double fontSize;
   double pageHeight;
   double leftMargin;
   double topMargin;
   /**
    * Height of the last drawn element in layout units. A y of -2 and a BR without a parameter move
    * by it.
    */
   double lineSpacing2;
   boolean underline;
   boolean bold2;
   boolean italic;
   boolean strikeThrough;
   int color;
   double scale;
   int pageTotal;
   /**
    * When set, the next drawing tag is pinned to the current baseY and the flag is cleared.
    */
   boolean abortRequested;
   String[] destNames;
   String[] backTexts;
   double[] sectionHeights;
   boolean[] listActive;
   boolean[] appendToText;
   StringHolder destRef;
   StringHolder detailHolder;

   /**
    * Handles one parsed tag. prepareTag fills text with the tag's text argument, and a false from
    * it ends the tag. A wrong parameter count is logged under that tag's own error number and
    * returns false; unknown tags return true. Drawing tags read y as follows: 0 or more is an
    * offset added to baseY, -1 stays on the current line, -2 moves down by the last element's
    * height. Page positions are (value + margin) * scale, with y flipped as pageHeight - (y +
    * topMargin).
    */
   boolean processTag(StringHolder tag, String[] params, IntHolder paramCount) {
      StringHolder text = new StringHolder("");
      boolean result;
      if (!prepareTag(tag, params, paramCount, text)) {
         result = false;
      } else if (!tag.value.equalsIgnoreCase("/IF") && !tag.value.equalsIgnoreCase("EL")) {
         if (!active) {
            result = true;
         } else {
            // Drawing and styling tags run only when nothing is suppressed and no field is
            // selected. In any other state they fall through to the structural tags below and end
            // in the final else, which accepts them without drawing.
            if (!suppressed && !anyFieldSelected()) {
               if (tag.value.equalsIgnoreCase("IF") || tag.value.equalsIgnoreCase("IA") || tag.value.equalsIgnoreCase("IO")) {
                  return evaluateCondition(tag, params, paramCount);
               }
               if (tag.value.equalsIgnoreCase("SQ") || tag.value.equalsIgnoreCase("DM")
                       || tag.value.equalsIgnoreCase("HM") || tag.value.equalsIgnoreCase("DS")
                       || tag.value.equalsIgnoreCase("TS") || tag.value.equalsIgnoreCase("NL")
                       || tag.value.equalsIgnoreCase("MM") || tag.value.equalsIgnoreCase("SP")
                       || tag.value.equalsIgnoreCase("CR") || tag.value.equalsIgnoreCase("PI")) {
                  return applyCommand(tag, params, paramCount, text);
               }
               if (tag.value.equalsIgnoreCase("EP")) {
                  if (paramCount.value != 0) {
                     logError(1004, CDadosCarregados.buildPrinterMessage(5, "EP", -1, ""));
                     return false;
                  }

                  // save the styling variables...
                  boolean boldSaved = this.bold2;
                  boolean italicSaved = this.italic;
                  boolean underlineSaved = this.underline;
                  boolean strikeThruSaved = this.strikeThrough;
                  String curFontSaved = this.fontName;
                  double fontSizeSaved = this.fontSize;
                  int colorSaved = this.color;

                  // Styles are captured first because createPageOk or layOutOk may change them;
                  // whatever they changed is put back before the next tag.
                  if (!createPageOk()) {
                     logError(669, "ERROR: cannot create pdf page!");
                     return false;
                  }
                  // A new page restarts the vertical cursor and the baseY offset at the top.
                  baseY = 0.0;
                  xPosition = 0.0;
                  pageNumber++;
                  if (!layOutOk()) {
                     return false;
                  }

                  // restore the styling variables on the new page
                  if (this.bold2 != boldSaved) {
                     this.bold2 = boldSaved;
                     applyFont();
                  }
                  if (this.italic != italicSaved) {
                     this.italic = italicSaved;
                     applyFont();
                  }
                  if (this.underline != underlineSaved) {
                     this.underline = underlineSaved;
                  }
                  if (this.strikeThrough != strikeThruSaved) {
                     this.strikeThrough = strikeThruSaved;
                  }
                  if (!this.fontName.equals(curFontSaved) || this.fontSize != fontSizeSaved) {
                     this.fontName = curFontSaved;
                     this.fontSize = fontSizeSaved;
                     applyFont();
                  }
                  if (this.color != colorSaved) {
                     this.color = colorSaved;
                     pdfDoc.SetForeColor(Color.red(this.color), Color.green(this.color), Color.blue(this.color));
                  }
                  return true;
               }
               if (tag.value.equalsIgnoreCase("BD")) {
                  if (paramCount.value != 1) {
                     logError(324, CDadosCarregados.buildPrinterMessage(5, "BD", -1, ""));
                     return false;
                  }
                  // Any nonzero integer turns the style on; 0 turns it off.
                  this.bold2 = CUtil.StringToInt(params[0]) != 0;
                  applyFont();
                  return true;
               }
               if (tag.value.equalsIgnoreCase("IT")) {
                  if (paramCount.value != 1) {
                     logError(325, CDadosCarregados.buildPrinterMessage(5, "IT", -1, ""));
                     return false;
                  }
                  this.italic = CUtil.StringToInt(params[0]) != 0;
                  applyFont();
                  return true;
               }
               if (tag.value.equalsIgnoreCase("FN")) {
                  if (paramCount.value != 1) {
                     logError(328, CDadosCarregados.buildPrinterMessage(5, "FN", -1, ""));
                     return false;
                  }
                  this.fontName = params[0];
                  applyFont();
                  return true;
               }
               if (tag.value.equalsIgnoreCase("FS")) {
                  if (paramCount.value != 1) {
                     logError(329, CDadosCarregados.buildPrinterMessage(5, "FS", -1, ""));
                     return false;
                  }
                  this.fontSize = CUtil.StringToDouble(params[0]);
                  applyFont();
                  return true;
               }
               if (tag.value.equalsIgnoreCase("FC")) {
                  // Color is given as "RRRGGGBBB"
                  if (paramCount.value != 1) {
                     logError(330, CDadosCarregados.buildPrinterMessage(5, "FC", -1, ""));
                     return false;
                  }
                  // Each three-digit group is a decimal component, so "255000128" gives red 255,
                  // green 0 and blue 128.
                  this.color = Color.rgb(CUtil.StringToInt(CUtil.left(params[0], 3)),
                          CUtil.StringToInt(CUtil.mid(params[0], 3, 3)),
                          CUtil.StringToInt(CUtil.mid(params[0], 6, 3)));
                  pdfDoc.SetForeColor(Color.red(this.color), Color.green(this.color), Color.blue(this.color));
                  return true;
               }
               if (tag.value.equalsIgnoreCase("IM")) {
                  if (paramCount.value != 5) {
                     logError(331, CDadosCarregados.buildPrinterMessage(5, "IM", -1, ""));
                     return false;
                  }
                  // IM parameters: 0 x, 1 y, 2 width, 3 height, 4 scale mode. The text holds the
                  // image path.
                  double yPos = CUtil.StringToDouble(params[1]);
                  // When abortRequested is set, the element is pinned to the current baseY. baseY
                  // drops by yPos, so yPos + baseY lands on the old baseY. With baseY 100 and yPos
                  // 20, baseY becomes 80 and the image is drawn at 100. The flag is cleared, so
                  // only one element is pinned.
                  if (abortRequested) {
                     baseY -= yPos;
                     abortRequested = false;
                  }
                  DoubleHolder width = new DoubleHolder(CUtil.StringToDouble(params[2]));
                  DoubleHolder height = new DoubleHolder(CUtil.StringToDouble(params[3]));
                  String scaleValue = params[4];
                  String filePath = CUtil.normalizePath(text.value);
                  // Relative paths are resolved against basePath.
                  if (!filePath.startsWith("/")) {
                     filePath = basePath + "/" + filePath;
                  }
                  // modes 2 and 3 silently skip a missing image
                  if (scaleValue.equals("2") || scaleValue.equals("3")) {
                     // In these modes an empty path or a missing file returns before lineSpacing2
                     // is touched, so a following -2 still steps from the previous element.
                     if (text.value.length() == 0) {
                        return true;
                     }
                     if (!CUtil.fileExists(filePath)) {
                        return true;
                     }
                  }
                  Bitmap bmp = null;
                  try {
                     // A file that cannot be decoded leaves bmp null. Nothing is drawn, yet the
                     // tag still returns true and sets lineSpacing2 below.
                     bmp = BitmapFactory.decodeStream(new FileInputStream(filePath));
                  } catch (Exception | Error ex) {
                  }
                  if (bmp != null) {
                     // Every image is re-encoded into one shared file under basePath, which the
                     // next IM overwrites. DrawImage reads that file, not the source.
                     String path1 = basePath + "/K_PRINT_TEMP.JPG";
                     try {
                        CUtil.saveBitmap(bmp, 2, false, path1, false);
                     } catch (Exception ex) {
                     }
                     // Modes 1 and 3 fit the bitmap into the given box; with no box at all they
                     // fall back to mode 0 and the natural size.
                     if ((scaleValue.equals("1") || scaleValue.equals("3")) && width.value == 0.0 && height.value == 0.0) {
                        scaleValue = "0";
                     }
                     // Scaling happens before fitting, so fitSize works in page units. A zero side
                     // is then replaced by the bitmap's pixel size, which is not multiplied by
                     // scale.
                     width.value *= scale;
                     height.value *= scale;
                     if (scaleValue.equals("1") || scaleValue.equals("3")) {
                        fitSize(bmp.getWidth(), bmp.getHeight(), width.value, height.value, width, height);
                     }
                     if (width.value == 0.0) {
                        width.value = bmp.getWidth();
                     }
                     if (height.value == 0.0) {
                        height.value = bmp.getHeight();
                     }
                     // ensureSpace takes heights in layout units, hence the division by scale; a
                     // false result ends the run.
                     if (!ensureSpace(yPos, height.value / scale, false)) {
                        return false;
                     }
                     if (yPos >= 0.0) {
                        yPos = baseY + yPos;
                        // A y of 0 or more also moves the vertical cursor, so a following -1
                        // shares this line.
                        xPosition = yPos;
                     } else if (yPos == -1.0) {
                        yPos = xPosition;
                     } else if (yPos == -2.0) {
                        xPosition += this.lineSpacing2;
                        yPos = xPosition;
                     }
                     try {
                        // The y passed is the image's lower edge: its top sits at yPos below the
                        // top margin and it hangs down by its height.
                        pdfDoc.DrawImage(path1, (CUtil.StringToDouble(params[0]) + leftMargin) * scale,
                                (pageHeight - (yPos + topMargin)) * scale - height.value, width.value, height.value);
                     } catch (Exception ex) {
                     }
                  }
                  this.lineSpacing2 = height.value / scale;
                  return true;
               }
               if (tag.value.equalsIgnoreCase("IB")) {
                  if (paramCount.value != 14) {
                     logError(693, CDadosCarregados.buildPrinterMessage(5, "IB", -1, ""));
                     return false;
                  }
                  // Barcode parameters: 0 and 1 go to formatFieldValue, 2 type, 3 x, 4 y, 5 width,
                  // 6 height, 7 human-readable flag, 8 check digit, 9 narrow line thickness, 10
                  // rotation, 11 text flag, 12 render mode, 13 borders flag. An empty result draws
                  // nothing and leaves the cursor and lineSpacing2 as they were.
                  String barcodeText = cleanText(formatFieldValue(params[0], params[1], "N", "-1"));
                  if (barcodeText.equals("")) {
                     return true;
                  }
                  // The image goes to a KPrinter_Temp folder beside the form file. lineCount
                  // numbers the files, so each barcode in a run gets its own name.
                  new File(CUtil.extractFolder(this.formFilePath, false) + "KPrinter_Temp").mkdirs();
                  String filePath = CUtil.normalizePath(CUtil.extractFolder(this.formFilePath, false) + "KPrinter_Temp\\KPrinter_TempFile_" + CUtil.intToString(lineCount)
                          + ".jpg");
                  lineCount++;
                  int typeCode = CUtil.StringToInt(params[2]);
                  double xPos = CUtil.StringToDouble(params[3]);
                  double yPos = CUtil.StringToDouble(params[4]);
                  double widthX = CUtil.StringToDouble(params[5]);
                  double heightY = CUtil.StringToDouble(params[6]);
                  // Flags accept "1" or "Y" in any case; anything else is off.
                  boolean drawHumanReadable = params[7].equals("1") || params[7].equalsIgnoreCase("Y");
                  int checkDigit = CUtil.StringToInt(params[8]);
                  double narrowLineThickness = CUtil.StringToDouble(params[9]);
                  int rotation = CUtil.StringToInt(params[10]);
                  boolean renderText = params[11].equals("1") || params[11].equalsIgnoreCase("Y");
                  int renderMode = CUtil.StringToInt(params[12]);
                  boolean outputBorders = params[13].equals("1") || params[13].equalsIgnoreCase("Y");
                  if (abortRequested) {
                     baseY -= yPos;
                     abortRequested = false;
                  }
                  ensureSpace(yPos, heightY, false);
                  if (yPos >= 0.0) {
                     yPos = xPosition = yPos + baseY;
                  } else if (yPos == -1.0) {
                     yPos = xPosition;
                  } else if (yPos == -2.0) {
                     xPosition += this.lineSpacing2;
                     yPos = xPosition;
                  }
                  // Check digit values of 1 or less become 2.
                  int barcodeCheckDigit = checkDigit <= 1 ? 2 : checkDigit;
                  // only right angles are supported
                  int barcodeRotation = rotation != 90 && rotation != 180 && rotation != 270 ? 0 : rotation;
                  // The bitmap is requested at four times the page size and drawn at a quarter of
                  // its pixels. Width 50 at scale 1.5 asks for 300 pixels and is drawn 75 wide,
                  // which is 50 * 1.5.
                  String errorText = renderBarcode(filePath, barcodeText, typeCode, (int) (widthX * 4.0 * scale), (int) (heightY * 4.0 * scale),
                          drawHumanReadable, barcodeCheckDigit, narrowLineThickness, barcodeRotation, renderMode, renderText, 2);
                  if (!errorText.equals("")) {
                     // renderBarcode returns an empty string on success; any other text is
                     // reported after the printer message and stops the run.
                     logError(694, CDadosCarregados.getPrinterMessage(23) + "\r\n" + errorText);
                     return false;
                  }
                  Bitmap bmp = null;
                  try {
                     bmp = BitmapFactory.decodeStream(new FileInputStream(filePath));
                  } catch (Exception | Error ex) {
                  }
                  if (bmp != null) {
                     // the barcode is rendered at four times the page resolution
                     pdfDoc.DrawImage(filePath, (leftMargin + xPos) * scale, (pageHeight - (topMargin + yPos + bmp.getHeight() / 4.0 / scale)) * scale,
                             bmp.getWidth() / 4.0, bmp.getHeight() / 4.0);
                     // The step comes from the rendered bitmap rather than heightY, so it follows
                     // what renderBarcode produced.
                     this.lineSpacing2 = bmp.getHeight() / 4.0 / scale;
                  }
               }
               if (tag.value.equalsIgnoreCase("CX")) {
                  if (paramCount.value != 5) {
                     logError(333, CDadosCarregados.buildPrinterMessage(5, "CX", -1, ""));
                     return false;
                  }
                  // Rectangle parameters: 0 x1, 1 y1, 2 x2, 3 y2, 4 line width. With y1 of 0 or
                  // more, y2 is a second offset from baseY; with a negative y1, y2 is the height
                  // below the cursor.
                  double y1 = CUtil.StringToDouble(params[1]);
                  double y2 = CUtil.StringToDouble(params[3]);
                  if (abortRequested) {
                     // Pins whichever edge is higher to baseY.
                     baseY -= Math.min(y1, y2);
                     abortRequested = false;
                  }
                  if (y1 >= 0.0) {
                     ensureSpace(y1, y2 - y1, false);
                  } else {
                     ensureSpace(y1, y2, false);
                  }
                  if (y1 >= 0.0) {
                     y1 += baseY;
                     y2 = baseY + y2;
                     xPosition = y1;
                  } else if (y1 == -1.0) {
                     y1 = xPosition;
                     y2 = y1 + y2;
                  } else if (y1 < -1.0) {
                     // Any y1 below -1, not only -2, moves down by the last element's height.
                     xPosition += this.lineSpacing2;
                     y1 = xPosition;
                     y2 = y1 + y2;
                  }
                  // DrawRectangle receives line width, left, lower edge, width and height, all in
                  // page units.
                  pdfDoc.DrawRectangle(CUtil.stringToFloat(params[4]) * scale, (CUtil.stringToFloat(params[0]) + leftMargin) * scale, (pageHeight - (topMargin + y2)) * scale,
                          (CUtil.stringToFloat(params[2]) - CUtil.stringToFloat(params[0])) * scale, (y2 - y1) * scale);
                  this.lineSpacing2 = y2 - y1;
                  return true;
               }
               if (tag.value.equalsIgnoreCase("CF")) {
                  if (paramCount.value != 4) {
                     logError(335, CDadosCarregados.buildPrinterMessage(5, "CF", -1, ""));
                     return false;
                  }
                  // Circle parameters: 0 centre x, 1 centre y, 2 radius, 3 line width.
                  double y1 = CUtil.StringToDouble(params[1]);
                  if (abortRequested) {
                     // Pinning here aims at the top of the circle. baseY drops by y1 minus the
                     // radius: with baseY 100, y1 30 and radius 10, baseY becomes 80, the centre
                     // lands at 110 and the top edge at 100.
                     baseY -= y1 - CUtil.StringToDouble(params[2]);
                     abortRequested = false;
                  }
                  ensureSpace(y1, CUtil.StringToDouble(params[2]), false);
                  if (y1 >= 0.0) {
                     y1 = xPosition = y1 + baseY;
                  } else if (y1 == -1.0) {
                     y1 = xPosition;
                  } else if (y1 < -1.0) {
                     xPosition += this.lineSpacing2;
                     y1 = xPosition;
                  }
                  pdfDoc.DrawCircle(CUtil.stringToFloat(params[3]) * scale, (CUtil.stringToFloat(params[0]) + leftMargin) * scale, (pageHeight - (y1 + topMargin)) * scale,
                          CUtil.StringToDouble(params[2]) * scale);
                  // The radius, read as an integer, is the step for a following -2.
                  this.lineSpacing2 = CUtil.StringToInt(params[2]);
                  return true;
               }
               if (tag.value.equalsIgnoreCase("LN")) {
                  if (paramCount.value != 5) {
                     logError(337, CDadosCarregados.buildPrinterMessage(5, "LN", -1, ""));
                     return false;
                  }
                  // Line parameters: 0 x1, 1 y1, 2 x2, 3 y2, 4 thickness. y2 follows the same rule
                  // as for rectangles.
                  double linePosY1 = CUtil.StringToDouble(params[1]);
                  double linePosY2 = CUtil.StringToDouble(params[3]);
                  if (abortRequested) {
                     baseY -= Math.min(linePosY1, linePosY2);
                     abortRequested = false;
                  }
                  // ensureSpace gets the upper end and the span, whichever end is higher.
                  if (linePosY1 > 0.0) {
                     if (linePosY1 <= linePosY2) {
                        ensureSpace(linePosY1, linePosY2 - linePosY1, false);
                     } else {
                        ensureSpace(linePosY2, linePosY1 - linePosY2, false);
                     }
                  } else {
                     ensureSpace(linePosY1, linePosY2, false);
                  }
                  if (linePosY1 >= 0.0) {
                     linePosY1 += baseY;
                     linePosY2 = baseY + linePosY2;
                     xPosition = linePosY1;
                  } else if (linePosY1 == -1.0) {
                     linePosY1 = xPosition;
                     linePosY2 = linePosY1 + linePosY2;
                  } else if (linePosY1 < -1.0) {
                     xPosition += this.lineSpacing2;
                     linePosY1 = xPosition;
                     linePosY2 = linePosY1 + linePosY2;
                  }
                  double sbpp;
                  double width;
                  if (CUtil.StringToDouble(params[4]) == 0.0) {
                     // a zero thickness draws a hairline
                     sbpp = 0.0020000000949949026;
                     width = 0.0;
                  } else {
                     width = Math.abs(CUtil.StringToDouble(params[4])) * scale;
                     sbpp = width;
                  }
                  // a negative thickness grows the line to the other side
                  boolean bBackward = CUtil.left(params[4], 1).equals("-");
                  double lineX1 = (CUtil.StringToDouble(params[0]) + leftMargin) * scale;
                  double lineY1 = (pageHeight - (topMargin + linePosY1)) * scale;
                  double lineX2 = (CUtil.StringToDouble(params[2]) + leftMargin) * scale;
                  double lineY2 = (pageHeight - (topMargin + linePosY2)) * scale;
                  // This shift applies only to exactly vertical or horizontal lines. It places the
                  // stroke so its far edge sits ceil(thickness / scale) layout units from the
                  // given coordinate. Example: a vertical line at x 10, thickness -1.5, scale 1
                  // and no margin covers 10.5 to 12 instead of 10 to 11.5.
                  if (bBackward) {
                     if (lineX1 == lineX2) {
                        lineX2 = (CUtil.StringToDouble(params[0]) + Math.ceil(sbpp / scale) + leftMargin) * scale - sbpp;
                        lineX1 = lineX2;
                     } else if (lineY1 == lineY2) {
                        lineY2 = (pageHeight - (Math.ceil(sbpp / scale) + linePosY1 + topMargin)) * scale + sbpp;
                        lineY1 = lineY2;
                     }
                  }
                  // Exactly vertical lines move right and exactly horizontal ones move down by
                  // half the stroke, so the stroke lies beside the coordinate instead of centred
                  // on it.
                  if (lineX1 == lineX2) {
                     lineX2 = lineX1 + sbpp / 2.0;
                     lineX1 = lineX2;
                  } else if (lineY1 == lineY2) {
                     lineY2 = lineY1 - sbpp / 2.0;
                     lineY1 = lineY2;
                  }
                  pdfDoc.DrawLine(width, lineX1, lineY1, lineX2, lineY2);
                  // This is negative when the line rises, which then moves a following -2 upward.
                  this.lineSpacing2 = linePosY2 - linePosY1;
                  return true;
               }
               // CT parameters: 0 alignment (R, C, or anything else for left), 1 x, 2 y, 3 width.
               // The text goes through alignRight, centerText or truncateToWidth with that width.
               if (tag.value.equalsIgnoreCase("CT")) {
                  if (paramCount.value != 4) {
                     logError(339, CDadosCarregados.buildPrinterMessage(5, "CT", -1, ""));
                     return false;
                  }
                  // Inside AP only the text is collected; alignment and position come from /AP.
                  if (appendMode) {
                     this.accumulatedText = this.accumulatedText + text.value;
                     return true;
                  }
                  if (params[0].equalsIgnoreCase("R")) {
                     text.value = alignRight(text.value, CUtil.stringToFloat(params[3]));
                  } else if (params[0].equalsIgnoreCase("C")) {
                     text.value = centerText(text.value, CUtil.stringToFloat(params[3]));
                  } else {
                     text.value = truncateToWidth(text.value, CUtil.stringToFloat(params[3]));
                  }
                  double yPos = CUtil.StringToDouble(params[2]);
                  if (abortRequested) {
                     baseY -= yPos;
                     abortRequested = false;
                  }
                  // One text line is 1.15 times the font size, in layout units rounded to three
                  // places: size 10 at scale 2 gives 5.75.
                  double lineHeight = CUtil.roundTo(fontSize * 1.15 / scale, 3);
                  ensureSpace(yPos, lineHeight, false);
                  if (yPos >= 0.0) {
                     xPosition = baseY + yPos;
                  } else if (yPos == -1.0) {
                     // stays on the current line
                  } else {
                     xPosition += this.lineSpacing2;
                  }
                  // The y passed is the lower edge of the line box.
                  drawText((CUtil.stringToFloat(params[1]) + leftMargin) * scale, (pageHeight - (xPosition + topMargin) - lineHeight) * scale, text.value);
                  this.lineSpacing2 = lineHeight;
                  return true;
               }
               if (tag.value.equalsIgnoreCase("CA")) {
                  if (paramCount.value != 8) {
                     logError(341, CDadosCarregados.buildPrinterMessage(5, "CA", -1, ""));
                     return false;
                  }
                  // CA parameters: 0, 1, 2 and 7 go to formatFieldValue; 3 alignment, 4 x, 5 y, 6
                  // width.
                  String value = formatFieldValue(params[0], params[1], params[2], params[7]);
                  if (appendMode) {
                     this.accumulatedText = this.accumulatedText + value;
                  } else {
                     String aligned = params[3].equalsIgnoreCase("R") ? alignRight(value, CUtil.stringToFloat(params[6]))
                             : params[3].equalsIgnoreCase("C") ? centerText(value, CUtil.stringToFloat(params[6])) : truncateToWidth(value, CUtil.stringToFloat(params[6]));
                     double yPos = CUtil.StringToDouble(params[5]);
                     if (abortRequested) {
                        baseY -= yPos;
                        abortRequested = false;
                     }
                     double lineHeight = CUtil.roundTo(fontSize * 1.15 / scale, 3);
                     ensureSpace(yPos, lineHeight, false);
                     if (yPos >= 0.0) {
                        xPosition = baseY + yPos;
                     } else if (yPos == -1.0) {
                        // stays on the current line
                     } else {
                        xPosition += this.lineSpacing2;
                     }
                     drawText((CUtil.stringToFloat(params[4]) + leftMargin) * scale, (pageHeight - (xPosition + topMargin) - lineHeight) * scale, aligned);
                     this.lineSpacing2 = lineHeight;
                  }
                  return true;
               }
               if (tag.value.equalsIgnoreCase("CM")) {
                  // CM uses the same layout as CA plus parameter 8, the box height.
                  if (paramCount.value != 9) {
                     logError(786, CDadosCarregados.buildPrinterMessage(5, "CM", -1, ""));
                     return false;
                  }
                  String value = formatFieldValue(params[0], params[1], params[2], params[7]);
                  if (appendMode) {
                     this.accumulatedText = this.accumulatedText + value;
                  } else {
                     double yPos = CUtil.StringToDouble(params[5]);
                     if (abortRequested) {
                        baseY -= yPos;
                        abortRequested = false;
                     }
                     double boxHeight = CUtil.StringToDouble(params[8]);
                     // A negative box height wraps the value to the width; 0 or more draws it once
                     // inside a box.
                     if (!(boxHeight >= 0.0)) {
                        // without a box height the text is wrapped and drawn line by line
                        StringHolder cellTextHolder = new StringHolder(normalizeNewlines(value));
                        String line = wrapLine(cellTextHolder, CUtil.stringToFloat(params[6]));
                        boolean firstLine = true;
                        // The loop ends only when the line and the remaining text are both empty,
                        // so an empty line inside the value still takes a line.
                        for (; !line.equals("") || !cellTextHolder.value.equals(""); line = wrapLine(cellTextHolder, CUtil.stringToFloat(params[6]))) {
                           double lineY = CUtil.stringToFloat(params[5]);
                           if (firstLine) {
                              firstLine = false;
                           } else {
                              // Later lines never reuse -1, which would overprint the first line.
                              if (lineY == -1.0) {
                                 lineY = -2.0;
                              }
                              // Each later line also pushes baseY down for good. Lines with a y of
                              // 0 or more therefore stack, and every later tag with such a y is
                              // shifted by the extra lines.
                              baseY += this.lineSpacing2;
                           }
                           if (abortRequested) {
                              baseY -= lineY;
                              abortRequested = false;
                           }
                           String aligned = params[3].equalsIgnoreCase("R") ? alignRight(line, CUtil.stringToFloat(params[6]))
                                   : params[3].equalsIgnoreCase("C") ? centerText(line, CUtil.stringToFloat(params[6]))
                                   : truncateToWidth(line, CUtil.stringToFloat(params[6]));
                           double lineHeight = CUtil.roundTo(fontSize * 1.15 / scale, 3);
                           ensureSpace(lineY, lineHeight, false);
                           if (lineY >= 0.0) {
                              xPosition = lineY + baseY;
                           } else if (lineY == -1.0) {
                              // stays on the current line
                           } else {
                              xPosition += this.lineSpacing2;
                           }
                           drawText((CUtil.stringToFloat(params[4]) + leftMargin) * scale, (pageHeight - (xPosition + topMargin) - lineHeight) * scale, aligned);
                           this.lineSpacing2 = lineHeight;
                        }
                        return true;
                     }
                     // In box mode the whole box height is reserved and becomes the step for a
                     // following -2.
                     ensureSpace(yPos, boxHeight, false);
                     if (yPos >= 0.0) {
                        xPosition = baseY + yPos;
                     } else if (yPos == -1.0) {
                        // stays on the current line
                     } else {
                        xPosition += this.lineSpacing2;
                     }
                     // The box runs from its top-left to its bottom-right corner in page units;
                     // params[3] carries the alignment to drawTextInBox.
                     drawTextInBox((CUtil.stringToFloat(params[4]) + leftMargin) * scale, (pageHeight - (xPosition + topMargin)) * scale,
                             (CUtil.stringToFloat(params[4]) + CUtil.stringToFloat(params[6]) + leftMargin) * scale, (pageHeight - (xPosition + topMargin) - boxHeight) * scale, params[3], value);
                     this.lineSpacing2 = boxHeight;
                  }
                  return true;
               }
               if (tag.value.equalsIgnoreCase("DN")) {
                  if (paramCount.value != 5) {
                     logError(345, CDadosCarregados.buildPrinterMessage(5, "DN", -1, ""));
                     return false;
                  }
                  // DN draws only when params[0] equals repeatCount; any other value is accepted
                  // silently. Parameters: 1 alignment, 2 x, 3 y, 4 width.
                  if (repeatCount != CUtil.StringToInt(params[0])) {
                     return true;
                  }
                  if (appendMode) {
                     this.accumulatedText = this.accumulatedText + text.value;
                     return true;
                  }
                  if (params[1].equalsIgnoreCase("R")) {
                     text.value = alignRight(text.value, CUtil.stringToFloat(params[4]));
                  } else if (params[1].equalsIgnoreCase("C")) {
                     text.value = centerText(text.value, CUtil.stringToFloat(params[4]));
                  } else {
                     text.value = truncateToWidth(text.value, CUtil.stringToFloat(params[4]));
                  }
                  double yPos = CUtil.StringToDouble(params[3]);
                  if (abortRequested) {
                     baseY -= yPos;
                     abortRequested = false;
                  }
                  double lineHeight = CUtil.roundTo(fontSize * 1.15 / scale, 3);
                  ensureSpace(yPos, lineHeight, false);
                  if (yPos >= 0.0) {
                     xPosition = baseY + yPos;
                  } else if (yPos == -1.0) {
                     // stays on the current line
                  } else {
                     xPosition += this.lineSpacing2;
                  }
                  drawText((CUtil.stringToFloat(params[2]) + leftMargin) * scale, (pageHeight - (xPosition + topMargin) - lineHeight) * scale, text.value);
                  this.lineSpacing2 = lineHeight;
                  return true;
               }
               if (tag.value.equalsIgnoreCase("AP")) {
                  if (paramCount.value != 0) {
                     logError(360, CDadosCarregados.buildPrinterMessage(5, "AP", -1, ""));
                     return false;
                  }
                  // start collecting text until /AP
                  this.accumulatedText = "";
                  appendMode = true;
                  return true;
               }
               if (tag.value.equalsIgnoreCase("/AP")) {
                  if (paramCount.value != 4) {
                     logError(361, CDadosCarregados.buildPrinterMessage(5, "/AP", -1, ""));
                     return false;
                  }
                  // /AP parameters: 0 alignment, 1 x, 2 y, 3 width. The collected text is drawn as
                  // one line.
                  appendMode = false;
                  if (params[0].equalsIgnoreCase("R")) {
                     this.accumulatedText = alignRight(this.accumulatedText, CUtil.stringToFloat(params[3]));
                  } else if (params[0].equalsIgnoreCase("C")) {
                     this.accumulatedText = centerText(this.accumulatedText, CUtil.stringToFloat(params[3]));
                  } else {
                     this.accumulatedText = truncateToWidth(this.accumulatedText, CUtil.stringToFloat(params[3]));
                  }
                  double yPos = CUtil.StringToDouble(params[2]);
                  if (abortRequested) {
                     baseY -= yPos;
                     abortRequested = false;
                  }
                  double lineHeight = CUtil.roundTo(fontSize * 1.15 / scale, 3);
                  String collected = this.accumulatedText;
                  ensureSpace(yPos, lineHeight, false);
                  if (yPos >= 0.0) {
                     xPosition = baseY + yPos;
                  } else if (yPos == -1.0) {
                     // stays on the current line
                  } else {
                     xPosition += this.lineSpacing2;
                  }
                  drawText((CUtil.stringToFloat(params[1]) + leftMargin) * scale, (pageHeight - (xPosition + topMargin) - lineHeight) * scale, collected);
                  this.lineSpacing2 = lineHeight;
                  return true;
               }
               if (tag.value.equalsIgnoreCase("BR")) {
                  if (paramCount.value != 0 && paramCount.value != 1) {
                     logError(363, CDadosCarregados.buildPrinterMessage(5, "BR", -1, ""));
                     return false;
                  }
                  // Inside AP a break becomes CRLF in the collected text instead of moving the
                  // cursor.
                  if (appendMode) {
                     this.accumulatedText = this.accumulatedText + "\r\n";
                     return true;
                  }
                  double advance;
                  // With no parameter the cursor moves by the height of the last element.
                  if (paramCount.value == 0) {
                     advance = this.lineSpacing2;
                  } else {
                     advance = CUtil.StringToDouble(params[0]);
                  }
                  ensureSpace(xPosition, advance, false);
                  xPosition += advance;
                  // After a break the step for -2 is one text line, whatever was drawn before.
                  this.lineSpacing2 = CUtil.roundTo(fontSize * 1.15 / scale, 3);
                  return true;
               }
               if (tag.value.equalsIgnoreCase("DA")) {
                  if (paramCount.value != 4) {
                     logError(365, CDadosCarregados.buildPrinterMessage(5, "DA", -1, ""));
                     return false;
                  }
                  // DA and HA share the text layout: 0 alignment, 1 x, 2 y, 3 width.
                  StringHolder dateTemp = new StringHolder("");
                  CUtil.fillNowDateTime(dateTemp, null);
                  dateTemp.value = CUtil.formatDateByPattern(dateTemp.value, this.dateFormat);
                  if (appendMode) {
                     this.accumulatedText = this.accumulatedText + dateTemp.value;
                     return true;
                  }
                  if (params[0].equalsIgnoreCase("R")) {
                     dateTemp.value = alignRight(dateTemp.value, CUtil.stringToFloat(params[3]));
                  } else if (params[0].equalsIgnoreCase("C")) {
                     dateTemp.value = centerText(dateTemp.value, CUtil.stringToFloat(params[3]));
                  } else {
                     dateTemp.value = truncateToWidth(dateTemp.value, CUtil.stringToFloat(params[3]));
                  }
                  double yPos = CUtil.StringToDouble(params[2]);
                  if (abortRequested) {
                     baseY -= yPos;
                     abortRequested = false;
                  }
                  double lineHeight = CUtil.roundTo(fontSize * 1.15 / scale, 3);
                  ensureSpace(yPos, lineHeight, false);
                  if (yPos >= 0.0) {
                     xPosition = yPos + baseY;
                  } else if (yPos == -1.0) {
                     // stays on the current line
                  } else {
                     xPosition += this.lineSpacing2;
                  }
                  drawText((CUtil.stringToFloat(params[1]) + leftMargin) * scale, (pageHeight - (xPosition + topMargin) - lineHeight) * scale, dateTemp.value);
                  this.lineSpacing2 = lineHeight;
                  return true;
               }
               if (tag.value.equalsIgnoreCase("HA")) {
                  if (paramCount.value != 4) {
                     logError(367, CDadosCarregados.buildPrinterMessage(5, "HA", -1, ""));
                     return false;
                  }
                  StringHolder timeTemp = new StringHolder("");
                  CUtil.fillNowDateTime(null, timeTemp);
                  timeTemp.value = CUtil.formatTimeByPattern(timeTemp.value, timeFormat);
                  if (appendMode) {
                     this.accumulatedText = this.accumulatedText + timeTemp.value;
                     return true;
                  }
                  if (params[0].equalsIgnoreCase("R")) {
                     timeTemp.value = alignRight(timeTemp.value, CUtil.stringToFloat(params[3]));
                  } else if (params[0].equalsIgnoreCase("C")) {
                     timeTemp.value = centerText(timeTemp.value, CUtil.stringToFloat(params[3]));
                  } else {
                     timeTemp.value = truncateToWidth(timeTemp.value, CUtil.stringToFloat(params[3]));
                  }
                  double yPos = CUtil.StringToDouble(params[2]);
                  if (abortRequested) {
                     baseY -= yPos;
                     abortRequested = false;
                  }
                  double lineHeight = CUtil.roundTo(fontSize * 1.15 / scale, 3);
                  ensureSpace(yPos, lineHeight, false);
                  if (yPos >= 0.0) {
                     xPosition = yPos + baseY;
                  } else if (yPos == -1.0) {
                     // stays on the current line
                  } else {
                     xPosition += this.lineSpacing2;
                  }
                  drawText((CUtil.stringToFloat(params[1]) + leftMargin) * scale, (pageHeight - (xPosition + topMargin) - lineHeight) * scale, timeTemp.value);
                  this.lineSpacing2 = lineHeight;
                  return true;
               }
               if (tag.value.equalsIgnoreCase("PN")) {
                  if (paramCount.value != 4) {
                     logError(369, CDadosCarregados.buildPrinterMessage(5, "PN", -1, ""));
                     return false;
                  }
                  // PN prints pageNumber, which EP increments.
                  String pageText = CUtil.intToString(pageNumber);
                  if (appendMode) {
                     this.accumulatedText = this.accumulatedText + pageText;
                     return true;
                  }
                  String aligned = params[0].equalsIgnoreCase("R") ? alignRight(pageText, CUtil.stringToFloat(params[3]))
                          : params[0].equalsIgnoreCase("C") ? centerText(pageText, CUtil.stringToFloat(params[3])) : truncateToWidth(pageText, CUtil.stringToFloat(params[3]));
                  double yPos = CUtil.StringToDouble(params[2]);
                  if (abortRequested) {
                     baseY -= yPos;
                     abortRequested = false;
                  }
                  double lineHeight = CUtil.roundTo(fontSize * 1.15 / scale, 3);
                  ensureSpace(yPos, lineHeight, false);
                  if (yPos >= 0.0) {
                     xPosition = baseY + yPos;
                  } else if (yPos == -1.0) {
                     // stays on the current line
                  } else {
                     xPosition += this.lineSpacing2;
                  }
                  drawText((CUtil.stringToFloat(params[1]) + leftMargin) * scale, (pageHeight - (xPosition + topMargin) - lineHeight) * scale, aligned);
                  this.lineSpacing2 = lineHeight;
                  return true;
               }
               if (tag.value.equalsIgnoreCase("PT")) {
                  if (paramCount.value != 4) {
                     logError(882, CDadosCarregados.buildPrinterMessage(5, "PT", -1, ""));
                     return false;
                  }
                  // PT prints pageTotal as it stands when this tag runs.
                  String totalText = CUtil.intToString(pageTotal);
                  if (appendMode) {
                     this.accumulatedText = this.accumulatedText + totalText;
                     return true;
                  }
                  String aligned = params[0].equalsIgnoreCase("R") ? alignRight(totalText, CUtil.stringToFloat(params[3]))
                          : params[0].equalsIgnoreCase("C") ? centerText(totalText, CUtil.stringToFloat(params[3])) : truncateToWidth(totalText, CUtil.stringToFloat(params[3]));
                  double yPos = CUtil.StringToDouble(params[2]);
                  if (abortRequested) {
                     baseY -= yPos;
                     abortRequested = false;
                  }
                  double lineHeight = CUtil.roundTo(fontSize * 1.15 / scale, 3);
                  ensureSpace(yPos, lineHeight, false);
                  if (yPos >= 0.0) {
                     xPosition = baseY + yPos;
                  } else if (yPos == -1.0) {
                     // stays on the current line
                  } else {
                     xPosition += this.lineSpacing2;
                  }
                  drawText((CUtil.stringToFloat(params[1]) + leftMargin) * scale, (pageHeight - (xPosition + topMargin) - lineHeight) * scale, aligned);
                  this.lineSpacing2 = lineHeight;
                  return true;
               }
               if (tag.value.equalsIgnoreCase("TP")) {
                  if (paramCount.value != 0) {
                     logError(372, CDadosCarregados.buildPrinterMessage(5, "TP", -1, ""));
                     return false;
                  }
                  // TP only checks that it has no parameters.
                  return true;
               }
            }
            // The structural tags below run whether or not drawing is suppressed, so the lists
            // their open and close tags push and pop stay in step.
            if (tag.value.equalsIgnoreCase("PH")) {
               inPlaceholder = true;
               result = true;
            } else if (tag.value.equalsIgnoreCase("/PH")) {
               inPlaceholder = false;
               // A non-empty tagStack must hold a "<", since this loop has no other stop.
               if (tagStack.equals("")) {
                  result = true;
               } else {
                  // drop everything up to and including the last "<"
                  while (!CUtil.right(tagStack, 1).equals("<")) {
                     tagStack = CUtil.left(tagStack, tagStack.length() - 1);
                  }
                  tagStack = CUtil.left(tagStack, tagStack.length() - 1);
                  result = true;
               }
            } else if (tag.value.equalsIgnoreCase("PF")) {
               autoFooter = true;
               // PF also restarts the baseY offset at 0.
               baseY = 0.0;
               result = true;
            } else if (tag.value.equalsIgnoreCase("/PF")) {
               result = true;
            } else if (tag.value.equalsIgnoreCase("PD")) {
               if (paramCount.value != 1) {
                  logError(722, CDadosCarregados.buildPrinterMessage(5, "PD", -1, ""));
                  result = false;
               } else {
                  // The tag number is 1-based. ensureFieldCapacity is given the 0-based index, and
                  // its return value is the slot used.
                  int index = ensureFieldCapacity(CUtil.StringToInt(params[0]) - 1);
                  appendToText[index] = true;
                  destNames[index] = "";
                  // The index is recorded in destRef so that /PD can find the slot again.
                  CUtil.appendField(destRef, CUtil.intToString(index));
                  result = true;
               }
            } else if (tag.value.equalsIgnoreCase("/PD")) {
               StringHolder indexText = new StringHolder("0");
               CUtil.splitFirstField(destRef, indexText);
               // indexText starts as "0", so slot 0 is used if splitFirstField leaves it
               // unchanged.
               int index = CUtil.StringToInt(indexText.value);
               appendToText[index] = false;
               if (destNames[index].equals("")) {
                  result = true;
               } else {
                  // Same rule as for tagStack: a non-empty destNames entry must contain "<".
                  while (!destNames[index].endsWith("<")) {
                     destNames[index] = CUtil.left(destNames[index], destNames[index].length() - 1);
                  }
                  destNames[index] = CUtil.left(destNames[index], destNames[index].length() - 1);
                  result = true;
               }
            } else if (tag.value.equalsIgnoreCase("LP")) {
               if (paramCount.value != 2) {
                  logError(373, CDadosCarregados.buildPrinterMessage(5, "LP", -1, ""));
                  result = false;
               } else {
                  int index = ensureFieldCapacity(CUtil.StringToInt(params[0]) - 1);
                  // Stores the section height for this block and starts a fresh back text for it.
                  sectionHeights[index] = CUtil.StringToDouble(params[1]);
                  listActive[index] = true;
                  backTexts[index] = "";
                  CUtil.appendField(detailHolder, CUtil.intToString(index));
                  result = true;
               }
            } else if (tag.value.equalsIgnoreCase("/LP")) {
               StringHolder indexText = new StringHolder("0");
               CUtil.splitFirstField(detailHolder, indexText);
               int index = CUtil.StringToInt(indexText.value);
               listActive[index] = false;
               if (backTexts[index].equals("")) {
                  result = true;
               } else {
                  // Unlike the loops above, this one also stops when the text runs out.
                  while (!backTexts[index].endsWith("<") && !backTexts[index].equals("")) {
                     backTexts[index] = CUtil.left(backTexts[index], backTexts[index].length() - 1);
                  }
                  backTexts[index] = CUtil.left(backTexts[index], backTexts[index].length() - 1);
                  // nested blocks are rendered by the outermost one
                  result = !anyFieldSelected() ? renderRow(index) : true;
               }
            } else {
               result = true;
            }
         }
      } else {
         result = evaluateCondition(tag, params, paramCount);
      }
      return result;
   }
}
