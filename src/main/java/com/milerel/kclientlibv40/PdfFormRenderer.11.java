package com.milerel.kclientlibv40;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileInputStream;

//======================================================================
public class PdfFormRenderer
//======================================================================
{
    //------------------------------------------------------------------
    PdfDocument.PageInfo pageInfo;
    PdfDocument.Page page;
    CMyFormDlg formDialog;
    PrinterOutput output;
    PdfDocument pdfDocument;
    String sourceText;
    boolean drawn;                // set by <FC> and <IM>
    boolean debugMode;
    String basePath;              // base folder of the KPrinter_Temp folder
    boolean autoFooter;
    String basePath2;             // base folder of relative image paths
    int fieldCount;
    String charSet;
    String dateFormat;            // <DA>
    String timeFormat;            // <HA>
    int lineCount;                // number of the next temporary barcode file
    boolean bold;                 // text is being collected between <AP> and </AP>
    boolean inPlaceholder;        // in a <PH>?
    /**
     * While true, only the special tags at the end of renderCommand run; drawing and state tags
     * return true untouched.
     */
    boolean suppressed;
    /**
     * </PH> trims this back through its last "<".
     */
    String tagStack;
    int pendingRow;
    int resetRow;
    int pageNumber;               // <PN>
    /**
     * The current vertical position in layout units, despite the name. Every placed item sets or
     * advances it: y = -1 reuses it and y = -2 adds lineSpacing2 first.
     */
    double xPosition;
    /**
     * The vertical origin added to non-negative y positions. It is reset to 0 by <EP> and <PF>,
     * and advanced by each extra line of <CM> autoscroll text.
     */
    double baseY;
    /**
     * While false, every tag other than /IF and EL returns true without effect.
     */
    boolean active;
    boolean testMode;
    int repeatCount;              // <DN>
    String accumulatedText;       // <AP> ... </AP>
    String fontName;              // <FN>
    double fontSize;              // <FS>
    /**
     * Pixel offsets added after scaling, so they are not multiplied by scale.
     */
    double offsetX;
    double offsetY;
    double lineSpacing2;          // height of the last item, used by <BR> and relative placement
    boolean underline;            // <UN>
    boolean bold2;                // <BD>
    boolean italic;               // <IT>
    boolean strikeThrough;        // <ST>
    int color;                    // <FC>
    /**
     * The factor from layout units to device pixels. Heights are divided by it again so that
     * lineSpacing2 and xPosition stay in layout units.
     */
    double scale;
    /**
     * When set, drawing is skipped but positions, spacing and page handling still run.
     */
    boolean aborted;
    int pageTotal;                // <PT>
    /**
     * Indexed by the zero-based number from <PD>, like appendToText.
     */
    String[] destNames;
    /**
     * Indexed by the zero-based number from <LP>, like sectionHeights and listActive.
     */
    String[] backTexts;
    double[] sectionHeights;
    boolean[] listActive;
    boolean[] appendToText;
    /**
     * A field list of open <PD> indices. </PD> takes the index to close from it with
     * splitFirstField.
     */
    StringRef destRef;
    /**
     * A field list of open <LP> indices, consumed by </LP> the same way destRef is by </PD>.
     */
    StringRef detailHolder;
    String prefix;

    //==================================================================
    boolean renderCommand(StringRef commandPtr, String[] argPtr, IntRef argCountPtr, DrawContext patternPtr, boolean referenceOnly, boolean isPreview, boolean skipPP)
    //==================================================================
    {
        // Runs one layout tag. It returns false after logging whenever a tag has the wrong
        // argument count or a step fails, and true otherwise, including for tags it does not know.
        // When referenceOnly is true, positions and spacing still advance but nothing is drawn.
        StringRef text;
        StringRef errorText;

        text     = new StringRef("");
        errorText = new StringRef("");

        PrintRect rect;
        double yPlacement;

        // parseTag splits the tag into its name, its arguments and the enclosed text. Every branch
        // below reads text.value only after this call.
        if (parseTag(commandPtr, argPtr, argCountPtr, text) == false)
            return false;

        //.................................................................
        // go ahead with conditional  tags!

        //.................................................................
        if (commandPtr.value.equalsIgnoreCase("/IF")  ||
            commandPtr.value.equalsIgnoreCase("EL")) {
            // /IF and EL are evaluated before the active check. Without this order an inactive
            // branch could never be closed or switched, because every other tag is skipped while
            // active is false.
            return evaluateCondition(commandPtr, argPtr, argCountPtr);
        }
        //.................................................................

        if (this.active == false)
            return true;

        //.................................................................
        // Before the "PP" only "NI", "PR" and "PP" itself may run.
        //.................................................................

        if (skipPP == true &&
            (commandPtr.value.equalsIgnoreCase("NI")  == false) &&
            (commandPtr.value.equalsIgnoreCase("PR") == false) &&
            (commandPtr.value.equalsIgnoreCase("PP")  == false)) {
            logError(572, "Only \"NI\" or \"PR\" can be executed before the \"PP\"!");
            return false;
        }

        boolean hasOutput = false;

        if (this.output != null)
            hasOutput = true;

        // outputOpen is true only when an output is attached and the job is not aborted. When
        // aborted, font and colour tags update patternPtr.paint instead, and every drawing call is
        // skipped by its own aborted check.
        boolean outputOpen = false;

        if (this.aborted == false)
            if (hasOutput == true)
                outputOpen = true;

        //.................................................................
        // Drawing tags only run while output is not suppressed and no field is selected.
        //.................................................................

        if (this.suppressed == false && anyFieldSelected() == false) {

            //.................................................................
            if (commandPtr.value.equalsIgnoreCase("IF")  ||
                commandPtr.value.equalsIgnoreCase("IA")  ||
                commandPtr.value.equalsIgnoreCase("IO")) {
                // IF, IA and IO are only evaluated while drawing is allowed. /IF and EL above are
                // evaluated regardless.
                return evaluateCondition(commandPtr, argPtr, argCountPtr);
            }
            //.................................................................
            if (commandPtr.value.equalsIgnoreCase("SQ") ||
                commandPtr.value.equalsIgnoreCase("DM") ||
                commandPtr.value.equalsIgnoreCase("HM") ||
                commandPtr.value.equalsIgnoreCase("DS") ||
                commandPtr.value.equalsIgnoreCase("TS") ||
                commandPtr.value.equalsIgnoreCase("NL") ||
                commandPtr.value.equalsIgnoreCase("MM") ||
                commandPtr.value.equalsIgnoreCase("SP") ||
                commandPtr.value.equalsIgnoreCase("CR") ||
                commandPtr.value.equalsIgnoreCase("PI")) {
                // These tags also need the enclosed text, so applyCommand receives text as well as
                // the arguments.
                return applyCommand(commandPtr, argPtr, argCountPtr, text);
            }
            //.................................................................
            if (commandPtr.value.equalsIgnoreCase("EP")) {

                if (argCountPtr.value != 0) {
                    logError(670, CDadosCarregados.buildPrinterMessage(5, "EP", -1, ""));
                    return false;
                }

                // In test mode, or when resetRow is non-negative, the pending content is not
                // flushed before the page break.
                if (testMode == false && this.resetRow < 0)
                    if (renderRemaining(patternPtr, referenceOnly, isPreview) == false)
                        return false;

                // With an output attached the device starts the page. Otherwise emitPage finishes
                // the canvas page.
                if (outputOpen == true) {
                    if (this.output.hdcNewPage(errorText) != 0) {
                        logError(729, errorText.value);
                        return false;
                    }
                }
                else {
                    if (emitPage(patternPtr, referenceOnly, isPreview, true) == false)
                        return false;
                }

                this.baseY        = 0.0;
                this.xPosition    = 0.0;
                // The page number is raised only after the old page is emitted, so sections
                // rendered for the new page already show the new number.
                this.pageNumber   = pageNumber + 1;

                // Sections are laid out again from the top of the new page, because baseY and
                // xPosition were just reset to 0.
                return renderAllSections(patternPtr, referenceOnly, isPreview);
            }
            //.................................................................
            if (commandPtr.value.equalsIgnoreCase("BD")) {              // <BD>

                if (argCountPtr.value != 1) {
                    logError(573, CDadosCarregados.buildPrinterMessage(5, "BD", -1, ""));
                    return false;
                }

                // Any non-zero integer turns the style on and "0" turns it off. The same rule
                // applies to <IT>, <UN> and <ST>.
                this.bold2 = (CUtil.StringToInt(argPtr[0]) != 0);

                if (outputOpen == true) {
                    if (this.output.hdcSetFont(this.fontSize, this.bold2, this.italic, this.underline, this.fontName, errorText) != 0) {
                        logError(730, errorText.value);
                        return false;
                    }
                }
                else
                    patternPtr.paint.setFakeBoldText(this.bold2);

                return true;
            }
            //.................................................................
            if (commandPtr.value.equalsIgnoreCase("IT")) {              // <IT>

                if (argCountPtr.value != 1) {
                    logError(574, CDadosCarregados.buildPrinterMessage(5, "IT", -1, ""));
                    return false;
                }

                this.italic = (CUtil.StringToInt(argPtr[0])  != 0);
                // Without an output, only the field changes here. The paint is not updated for
                // italic.
                if (outputOpen == true) {
                    if (this.output.hdcSetFont(this.fontSize, this.bold2, this.italic, this.underline, this.fontName, errorText) != 0) {
                        logError(731, errorText.value);
                        return false;
                    }
                }
                return true;
            }
            //.................................................................
            if (commandPtr.value.equalsIgnoreCase("UN")) {              // <UN>

                if (argCountPtr.value != 1) {
                    logError(575, CDadosCarregados.buildPrinterMessage(5, "UN", -1, ""));
                    return false;
                }

                this.underline = (CUtil.StringToInt(argPtr[0])  != 0);
                if (outputOpen == true) {
                    if (this.output.hdcSetFont(this.fontSize, this.bold2, this.italic, this.underline, this.fontName, errorText) != 0) {
                        logError(732, errorText.value);
                        return false;
                    }
                }
                else
                    patternPtr.paint.setUnderlineText(this.underline);

                return true;
            }
            //.................................................................
            if (commandPtr.value.equalsIgnoreCase("ST")) {              // <ST>

                if (argCountPtr.value != 1) {
                    logError(576, CDadosCarregados.buildPrinterMessage(5, "ST", -1, ""));
                    return false;
                }

                this.strikeThrough = (CUtil.StringToInt(argPtr[0]) != 0);
                if (outputOpen == true) {
                    if (this.output.hdcSetFont(this.fontSize, this.bold2, this.italic, this.underline, this.fontName, errorText) != 0) {
                        logError(733, errorText.value);
                        return false;
                    }
                }
                else
                    patternPtr.paint.setStrikeThruText(this.strikeThrough);

                return true;
            }
            //.................................................................
            if (commandPtr.value.equalsIgnoreCase("FN")) {              // <FN>

                if (argCountPtr.value != 1) {
                    logError(577, CDadosCarregados.buildPrinterMessage(5, "FN", -1, ""));
                    return false;
                }

                this.fontName = argPtr[0];
                if (outputOpen == true) {
                    if (this.output.hdcSetFont(this.fontSize, this.bold2, this.italic, this.underline, this.fontName, errorText) != 0) {
                        logError(734, errorText.value);
                        return false;
                    }
                }
                else {
                    Typeface newFont = CUtil.createTypeface(this.fontName, Typeface.NORMAL);
                    patternPtr.paint.setTypeface(newFont);
                }

                return true;
            }
            //.................................................................
            if (commandPtr.value.equalsIgnoreCase("FS")) {              // <FS>

                if (argCountPtr.value != 1) {
                    logError(578, CDadosCarregados.buildPrinterMessage(5, "FS", -1, ""));
                    return false;
                }

                // The argument is cut to an int before conversion, so "10.7" gives the same size
                // as "10".
                int fontSizeTwips = (int) CUtil.StringToDouble(argPtr[0]);

                this.fontSize = CUtil.toPixels(fontSizeTwips, (int) CUtil.inchesToMm(this.scale));
                // A negative size argument yields the same positive text size.
                this.fontSize = Math.abs(this.fontSize);

                if (outputOpen == true) {
                    if (this.output.hdcSetFont(this.fontSize, this.bold2, this.italic, this.underline, this.fontName, errorText) != 0) {
                        logError(735, errorText.value);
                        return false;
                    }
                }
                else
                    patternPtr.paint.setTextSize((float)this.fontSize);

                return true;
            }
            //.................................................................
            if (commandPtr.value.equalsIgnoreCase("FC")) {              // <FC>

                if (argCountPtr.value != 1) {
                    logError(579, CDadosCarregados.buildPrinterMessage(5, "FC", -1, ""));
                    return false;
                }

                // The argument holds three digits per channel, read as characters 0-2, 3-5 and
                // 6-8. For example, "255000128" gives red 255, green 0 and blue 128.
                this.color = Color.rgb(CUtil.StringToInt(CUtil.left(argPtr[0], 3)),
                                       CUtil.StringToInt(CUtil.mid(argPtr[0], 3, 3)),
                                       CUtil.StringToInt(CUtil.mid(argPtr[0], 6, 3)));

                if (outputOpen == true) {
                    // The output receives the raw digit string, not the packed colour.
                    if (this.output.hdcSetFontName(argPtr[0], errorText) != 0) {
                        logError(736, errorText.value);
                        return false;
                    }
                }

                else
                    patternPtr.paint.setColor(this.color);

                this.drawn = true;
                return true;
            }
            //.................................................................
            if (commandPtr.value.equalsIgnoreCase("IM")) {             // <IM>

                if (argCountPtr.value != 5) {
                    logError(580, CDadosCarregados.buildPrinterMessage(5, "IM", -1, ""));
                    return false;
                }

                // Arguments are x, y, width, height and override flag. The file path is the
                // enclosed text.
                yPlacement = CUtil.StringToDouble(argPtr[1]);

                double imWidth = CUtil.StringToDouble(argPtr[2]);
                double imHeight = CUtil.StringToDouble(argPtr[3]);
                String overRide = argPtr[4];


                //.............................................................
                // Android full-path flag is "/".
                //.............................................................

                String absoluteFilePath = CUtil.normalizePath(text.value);

                // A path that does not start with "/" is taken as relative to basePath2. For
                // example, "logo.png" becomes basePath2 + "/logo.png".
                if (absoluteFilePath.startsWith("/") == false) {
                    absoluteFilePath = this.basePath2 + "/" + absoluteFilePath;
                }

                // With override 2 or 3, an empty path or a missing file draws nothing. The tag
                // returns true and lineSpacing2 is left unchanged.
                if (overRide.equals("2") || overRide.equals("3")) {
                    if (text.value.length() == 0)
                        return true;

                    if (CUtil.fileExists(absoluteFilePath) == false) {
                        return true;
                    }
                }

                Bitmap bitmap;
                int imageWidth;
                int imageHeight;

                try {
                    BitmapFactory.Options imageOptions = new BitmapFactory.Options();
                    // The first decode reads only the pixel size, without allocating pixels. This
                    // gives fitSize and the zero-size defaults real dimensions even when nothing
                    // will be drawn.
                    imageOptions.inJustDecodeBounds = true;

                    BitmapFactory.decodeFile(absoluteFilePath,  imageOptions);

                    imageHeight = imageOptions.outHeight;
                    imageWidth = imageOptions.outWidth;

                    bitmap = null;

                    // Pixels are decoded only for canvas drawing. The output path is given the
                    // file path instead.
                    if (outputOpen == false  && referenceOnly == false  &&  this.aborted == false) {
                        imageOptions.inMutable = true;
                        imageOptions.inJustDecodeBounds = false;
                        bitmap = BitmapFactory.decodeFile(absoluteFilePath, imageOptions);
                    }
                }
                catch (Exception ex) {
                    logError(581, "Unable to load image file!\r\n" + ex.getMessage());
                    return false;
                }


                //.............................................................
                // The "OVERRIDE" flags determine how the image is resized, if at all.
                //.............................................................

                double newWidth;
                double newHeight;

                // Override 1 or 3 with both sizes 0 is treated as 0, so no fitting is attempted.
                if ((overRide.equals("1") || overRide.equals("3")) && imWidth == 0.0 && imHeight == 0.0)
                    overRide = "0";

                newWidth  = imWidth  * this.scale;
                newHeight = imHeight * this.scale;

                // fitSize receives the image's pixel size and the requested box and returns the
                // adjusted width and height.
                if (overRide.equals("1") || overRide.equals("3")) {
                    DoubleRef adjustedWidth = new DoubleRef(newWidth);
                    DoubleRef adjustedHeight = new DoubleRef(newHeight);
                    fitSize(imageWidth, imageHeight, newWidth, newHeight, adjustedWidth, adjustedHeight);
                    newWidth = adjustedWidth.value;
                    newHeight = adjustedHeight.value;
                }

                // A size still 0 here falls back to the image's own pixel size, unscaled.
                if (newWidth == 0.0)
                    newWidth = imageWidth;

                if (newHeight == 0.0)
                    newHeight = imageHeight;

                // The height is passed in layout units, so newHeight is divided back by scale.
                if (ensureSpace(yPlacement, newHeight / this.scale, patternPtr, referenceOnly, isPreview) == false)
                    return false;

                // A non-negative y is relative to baseY and becomes the current position. -1 keeps
                // the current position. -2 first advances by the last item's height. Any other
                // negative value is used as given.
                if (yPlacement >= 0.0)
                    yPlacement = this.xPosition = this.baseY + yPlacement;
                else
                    if (yPlacement == -1.0)
                        yPlacement = this.xPosition;
                    else
                        if (yPlacement == -2.0) {
                            // get the spacing from the last line
                            this.xPosition += this.lineSpacing2;
                            yPlacement = this.xPosition;
                        }

                if (outputOpen == true) {
                    if (referenceOnly == false  &&  this.aborted == false) {
                        if (this.output.hdcDrawImage(absoluteFilePath, (int) (this.offsetX + CUtil.StringToInt(argPtr[0])*this.scale), (int) (this.offsetY + yPlacement*this.scale), (int) newWidth, (int) newHeight, errorText) != 0) {
                            logError(737, errorText.value);
                            return false;
                        }
                    }
                }
                else {
                    if (referenceOnly == false  &&  this.aborted == false) {
                        Canvas cnv = patternPtr.canvas;
                        Rect src = new Rect(0, 0, imageWidth, imageHeight);
                        // The destination rectangle is the scaled x and y plus offsets, sized by
                        // newWidth and newHeight in pixels. For example, x 10, y 20, scale 2 and
                        // zero offsets put the top-left at 20,40.
                        Rect dest = new Rect((int) (this.offsetX + CUtil.StringToInt(argPtr[0])*this.scale), (int) (this.offsetY + yPlacement*this.scale), (int) (this.offsetX + CUtil.StringToInt(argPtr[0])*this.scale + newWidth), (int) (this.offsetY + yPlacement*this.scale + newHeight));
                        cnv.drawBitmap(bitmap, src, dest, patternPtr.paint);
                    }
                }


                // The next relative item is spaced by this image's height in layout units.
                this.lineSpacing2 = newHeight / this.scale;

                this.drawn = true;
                return true;
            }

            //.................................................................
            if (commandPtr.value.equalsIgnoreCase("IB")) {             // <IB>

                if (argCountPtr.value != 14) {
                    logError(689, CDadosCarregados.buildPrinterMessage(5, "IB", -1, ""));
                    return false;
                }

                // The field is formatted with the fixed arguments "N" and "-1" before the
                // character map is applied. An empty result draws nothing and does not use a
                // temporary file number.
                String fld = applyCharMap(formatFieldValue(argPtr[0], argPtr[1], "N", "-1"));

                if (fld.equals(""))
                    return true;


                // The KPrinter_Temp folder is created on every call. mkdirs leaves an existing
                // folder as it is.
                String temp_dir = CUtil.withPathSeparator(this.basePath, false) + "KPrinter_Temp";
                File temp = new File(temp_dir);
                temp.mkdirs();

                // The backslash is turned into the platform separator by normalizePath. lineCount
                // makes each barcode file distinct, for example KPrinter_TempFile_0.bmp and then
                // KPrinter_TempFile_1.bmp.
                String filename = CUtil.withPathSeparator(this.basePath, false) + "KPrinter_Temp\\KPrinter_TempFile_" + CUtil.intToString(this.lineCount) + ".bmp";
                filename = CUtil.normalizePath(filename);
                this.lineCount++;

                int symb        = CUtil.StringToInt(argPtr[2]);
                double xLoc     = CUtil.StringToInt(argPtr[3]);
                double yLoc     = CUtil.StringToInt(argPtr[4]);

                double width    = CUtil.StringToDouble(argPtr[5]);
                double height   = CUtil.StringToDouble(argPtr[6]);

                boolean showHRI = (argPtr[7].equals("1")  ||  argPtr[7].equals("Y"));
                int khold       = CUtil.StringToInt(argPtr[8]);
                double narrow   = CUtil.StringToDouble(argPtr[9]);
                int degrees     = CUtil.StringToInt(argPtr[10]);
                boolean fontOn  = (argPtr[11].equals("1")  ||  argPtr[11].equals("Y"));
                int barborder   = CUtil.StringToInt(argPtr[12]);
                boolean onTop   = (argPtr[13].equals("1")  ||  argPtr[13].equals("Y"));

                // Values of 1 or less are raised to 2 before renderBarcode is called.
                if (khold <= 1)
                    khold = 2;

                int mag = 1;

                // Only 90, 180 and 270 are passed through. Any other rotation is drawn at 0.
                if (degrees != 90  &&  degrees != 180  &&  degrees != 270)
                    degrees = 0;

                // The barcode is generated at width*scale by height*scale pixels. A non-empty
                // returned string is the error text.
                String errorMessage = renderBarcode(filename, fld, symb, (int) (width * this.scale), (int) (height * this.scale), showHRI, khold, narrow, degrees, barborder, fontOn, mag);
                if (! errorMessage.equals("")) {
                    logError(690, CDadosCarregados.getPrinterMessage(23) + "\r\n" + errorMessage);
                    return false;
                }



                Bitmap bitmap;
                try {
                    bitmap = BitmapFactory.decodeStream(new FileInputStream(filename));
                }
                catch (Exception ex) {
                    logError(691, "Unable to load image file!\r\n" + ex.getMessage());
                    return false;
                }

                // Sizes are cut to whole layout units before reserving space and scaling.
                height = (int) height;

                if (width != 0)
                    width  = (int) width;

                // A height of 0 reserves the generated bitmap's height converted back to layout
                // units.
                boolean reserved = ensureSpace(yLoc, height==0 ? bitmap.getHeight()/this.scale : height, patternPtr, referenceOnly, isPreview);
                if (reserved == false)
                    return false;


                if (yLoc >= 0.0)
                    yLoc = this.xPosition = this.baseY + yLoc;
                else
                    if (yLoc == -1.0)
                        yLoc = this.xPosition;
                    else {
                        if (yLoc == -2.0) {
                            // get the spacing from the last line
                            this.xPosition += this.lineSpacing2;
                            yLoc = this.xPosition;
                        }
                    }

                // Size 0 uses the bitmap's own pixels. Otherwise the truncated layout size is
                // scaled.
                int drawWidth  = (width  == 0 ? bitmap.getWidth()  : (int) ( ((int) width)  * this.scale));
                int drawHeight = (height == 0 ? bitmap.getHeight() : (int) ( ((int) height) * this.scale));


                if (outputOpen == true) {
                    if (this.aborted == false  &&  referenceOnly == false) {
                        if (this.output.hdcDrawImage(filename, (int) (this.offsetX + CUtil.StringToInt(argPtr[3])*this.scale), (int) (this.offsetY + yLoc*this.scale), drawWidth, drawHeight, errorText) != 0) {
                            logError(737, errorText.value);
                            return false;
                        }
                    }
                }
                else {
                    if (this.aborted == false  &&  referenceOnly == false) {
                        Canvas cnv = patternPtr.canvas;
                        Rect src = new Rect(0, 0,  bitmap.getWidth(),  bitmap.getHeight());
                        // On the canvas the file is drawn at its own pixel size, which
                        // renderBarcode already produced from width*scale and height*scale.
                        // drawWidth and drawHeight only reach the output and lineSpacing2.
                        Rect dest = new Rect((int) (this.offsetX + CUtil.StringToInt(argPtr[3])*this.scale), (int) (this.offsetY + yLoc*this.scale), (int) (this.offsetX + CUtil.StringToInt(argPtr[3])*this.scale +  bitmap.getWidth()), (int) (this.offsetY + yLoc*this.scale + bitmap.getHeight()));
                        cnv.drawBitmap(bitmap, src, dest, patternPtr.paint);
                    }
                }


                // Unlike <IM>, this tag does not set the drawn flag.
                this.lineSpacing2 = drawHeight / this.scale;
                return true;
            }


            //.................................................................
            // Load box rectangle.
            //.................................................................

            if (commandPtr.value.equalsIgnoreCase("CX")) {              // <CX>
                if (argCountPtr.value != 5) {
                    logError(583, CDadosCarregados.buildPrinterMessage(5, "CX", -1, ""));
                    return false;
                }

                // Arguments are left, top, right, bottom and thickness. With a non-negative top,
                // bottom is a y on the same base. With a negative top, bottom is a height below
                // the resolved top.
                double top = CUtil.StringToDouble(argPtr[1]);
                double bottom = CUtil.StringToDouble(argPtr[3]);

                // An absolute top reserves the box height bottom - top. Otherwise the relative
                // bottom itself is the height.
                if (top >= 0.0) {
                    if (ensureSpace(top, (bottom - top), patternPtr, referenceOnly, isPreview) == false)
                        return false;
                }
                else {
                    if (ensureSpace(top, bottom, patternPtr, referenceOnly, isPreview) == false)
                        return false;
                }

                // For example, top 10, bottom 30 and baseY 100 give a box from 110 to 130.
                if (top >= 0.0) {
                    top = this.xPosition = this.baseY + top;
                    bottom += this.baseY;
                }
                else if (top == -1.0) {
                    // For example, top -1, bottom 20 and xPosition 100 give a box from 100 to 120.
                    top = this.xPosition;
                    bottom += this.xPosition;
                }
                else if (top < -1.0) {
                    // Every top below -1 advances by the last item's height first, not just -2.
                    this.xPosition += this.lineSpacing2;
                    top = this.xPosition;
                    bottom += this.xPosition;
                }

                // The same box is kept both as a PrintRect for the output and as an integer Rect
                // for the canvas.
                rect = new PrintRect(this.offsetX + CUtil.StringToInt(argPtr[0]) * this.scale, this.offsetY + top * this.scale, this.offsetX + CUtil.StringToInt(argPtr[2]) * this.scale, this.offsetY + bottom * this.scale);

                int left = (int) (this.offsetX + CUtil.StringToInt(argPtr[0]) * this.scale);
                int topPx = (int) (this.offsetY + top * this.scale);
                int right = (int) (this.offsetX + CUtil.StringToInt(argPtr[2]) * this.scale);
                int bottomPx = (int) (this.offsetY + bottom * this.scale);
                Rect cx = new Rect(left, topPx, right, bottomPx);


                // Draw it!

                if (referenceOnly == false  &&  this.aborted == false) {
                    if (outputOpen == true) {
                        if (this.output.hdcDrawRect(rect, errorText) != 0) {
                            logError(739, errorText.value);
                            return false;
                        }
                    }
                    else {
                        // Anti-aliasing is turned off so one-pixel edges stay sharp. The paint is
                        // shared by later tags, so style and anti-aliasing are put back right
                        // after drawing.
                        patternPtr.paint.setAntiAlias(false);
                        patternPtr.paint.setStyle(Paint.Style.STROKE);
                        patternPtr.canvas.drawRect(cx, patternPtr.paint);
                        patternPtr.paint.setStyle(Paint.Style.FILL_AND_STROKE);
                        patternPtr.paint.setAntiAlias(true);
                    }
                }

                // a thick box is drawn as nested one-pixel boxes

                int tiles = 1;          // for normal boxes

                // Thickness is in layout units and is scaled to a count of nested one-pixel boxes.
                // For example, thickness 2 at scale 3 gives 6 outlines.
                if (CUtil.StringToInt(argPtr[4]) != 0)
                    tiles = (int) (CUtil.StringToInt(argPtr[4]) * this.scale);

                for (int i = 1;  i < tiles; ++i) {
                    // Each pass shrinks the box by one pixel per side. The loop stops early once
                    // the box has no width or height left.
                    rect.deflate(1, 1, 1, 1);
                    if (rect.height() <= 0  ||  rect.width() <= 0)
                        break;
                    {
                        if (referenceOnly == false  &&  this.aborted == false) {
                            cx.set((int) rect.left(), (int) rect.top(), (int) rect.right(), (int) rect.bottom());

                            if (outputOpen == true) {
                                if (this.output.hdcDrawRect(rect, errorText) != 0) {
                                    logError(740, errorText.value);
                                    return false;
                                }
                            }
                            else {
                                patternPtr.paint.setAntiAlias(false);
                                patternPtr.paint.setStyle(Paint.Style.STROKE);
                                patternPtr.canvas.drawRect(cx, patternPtr.paint);
                                patternPtr.paint.setStyle(Paint.Style.FILL_AND_STROKE);
                                patternPtr.paint.setAntiAlias(true);
                            }
                        }
                    }
                }     // for tiled boxes

                // Relative items that follow are spaced by the box height.
                this.lineSpacing2 = bottom-top;
                return true;
            }

            //.................................................................
            // Circle
            //.................................................................
            if (commandPtr.value.equalsIgnoreCase("CF")) {              // <CF>
                if (argCountPtr.value != 4) {
                    logError(584, CDadosCarregados.buildPrinterMessage(5, "CF", -1, ""));
                    return false;
                }

                // Arguments are centre x, centre y, radius and thickness, all in layout units.
                double yPosition = CUtil.StringToDouble(argPtr[1]);

                // The reserved height is the radius cut to an int, not the full diameter.
                if (ensureSpace(yPosition, CUtil.StringToInt(argPtr[2]), patternPtr, referenceOnly, isPreview) == false)
                    return false;

                // Positions below -1 all advance by lineSpacing2, as in <CX>.
                if (yPosition >= 0.0)
                    yPosition = this.xPosition = yPosition + this.baseY;
                else
                    if (yPosition == -1.0)
                        yPosition = this.xPosition;
                    else
                        if (yPosition < -1.0) {
                            this.xPosition += this.lineSpacing2;
                            yPosition = this.xPosition;
                        }

                // The bounding box spans centre ± radius. For example, centre 50,50 with radius 10
                // at scale 2 covers pixels 80..120 on both axes.
                double radius = CUtil.StringToDouble(argPtr[2]);
                double x0 = this.offsetX + (CUtil.StringToDouble(argPtr[0]) - radius) * this.scale;
                double y0 = this.offsetY + (yPosition - radius) * this.scale;
                double x1 = this.offsetX + (CUtil.StringToDouble(argPtr[0]) + radius) * this.scale;
                double y1 = this.offsetY + (yPosition + radius) * this.scale;

                PrintRect rect2 = new PrintRect(x0,y0,x1,y1);

                float left = rect2.left();
                float top = rect2.top();
                float right = rect2.right();
                float bottom = rect2.bottom();
                RectF cf = new RectF(left, top, right, bottom);

                if (referenceOnly == false  &&  this.aborted == false) {
                    if (outputOpen == true) {
                        if (this.output.hdcDrawEllipse(rect2, errorText) != 0) {
                            logError(741, errorText.value);
                            return false;
                        }
                    }

                    else {
                        patternPtr.paint.setStyle(Paint.Style.STROKE);
                        patternPtr.canvas.drawOval(cf, patternPtr.paint);
                        patternPtr.paint.setStyle(Paint.Style.FILL_AND_STROKE);

                    }
                }

                // a thick circle is drawn as nested one-pixel circles

                int tiles = 1;          // for normal circles

                // As with <CX>, thickness times scale gives the number of nested outlines, each
                // one pixel smaller per side.
                if (CUtil.StringToInt(argPtr[3]) != 0)
                    tiles = (int) (CUtil.StringToDouble(argPtr[3])*this.scale);

                for (int i = 1;  i < tiles;  ++i) {
                    rect2.deflate(1, 1, 1, 1);
                    if (rect2.height() <= 0  ||  rect2.width() <= 0)
                        break;

                    if (referenceOnly == false  &&  this.aborted == false) {
                        cf.set(rect2.left(), rect2.top(), rect2.right(), rect2.bottom());
                        if (outputOpen == true) {
                            if (this.output.hdcDrawEllipse(rect2, errorText) != 0) {
                                logError(741, errorText.value);
                                return false;
                            }
                        }

                        else {
                            patternPtr.paint.setStyle(Paint.Style.STROKE);
                            patternPtr.canvas.drawOval(cf, patternPtr.paint);
                            patternPtr.paint.setStyle(Paint.Style.FILL_AND_STROKE);
                        }
                    }
                }



                // The spacing for the next relative item is the diameter.
                this.lineSpacing2 = 2.0 * radius;

                return true;
            }

            //.................................................................
            if (commandPtr.value.equalsIgnoreCase("LN")) {              // <LN>
                if (argCountPtr.value != 5) {
                    logError(585, CDadosCarregados.buildPrinterMessage(5, "LN", -1, ""));
                    return false;
                }

                // Arguments are x1, y1, x2, y2 and stroke. A leading "-" on the stroke marks the
                // line as dashed, and its magnitude is still the width.
                double fm = CUtil.StringToDouble(argPtr[1]);
                double to = CUtil.StringToDouble(argPtr[3]);

                boolean isDashed = (CUtil.left(argPtr[4], 1).equals("-"));

                double strokeWidth;

                // A stroke of 0 gives one device pixel, not scaled. Any other value is its
                // absolute value times scale.
                if (CUtil.StringToDouble(argPtr[4]) == 0)
                    strokeWidth = 1;
                else
                    strokeWidth = (Math.abs(CUtil.StringToDouble(argPtr[4])) * this.scale);


                // An absolute start reserves the span between both y values, whichever is larger.
                if (fm >= 0.0) {
                    if (fm < to) {
                        if (ensureSpace(fm, (to - fm), patternPtr, referenceOnly, isPreview) == false)
                            return false;
                    }
                    else {
                        if (ensureSpace(to, (fm - to), patternPtr, referenceOnly, isPreview) == false)
                            return false;
                    }
                    fm = this.xPosition = this.baseY + fm;
                    to += this.baseY;
                }
                else if (fm == -1.0) {
                    // With a relative start, y2 is an offset below the resolved start. For
                    // example, -1 with y2 15 and xPosition 40 draws from 40 down to 55.
                    if (ensureSpace(fm, to, patternPtr, referenceOnly, isPreview) == false)
                        return false;
                    fm = this.xPosition;
                    to += fm;
                }
                else if (fm < -1.0) {
                    if (ensureSpace(fm, to, patternPtr, referenceOnly, isPreview) == false)
                        return false;
                    this.xPosition += this.lineSpacing2;
                    fm = this.xPosition;
                    to += fm;
                }


                if (referenceOnly == false  &&  this.aborted == false) {
                    // These pixel coordinates exclude offsetX and offsetY, which are added when
                    // drawing.
                    int left = (int) (CUtil.StringToDouble(argPtr[0]) * this.scale);
                    int top = (int) (fm * this.scale);
                    int right = (int) (CUtil.StringToDouble(argPtr[2]) * this.scale);
                    int bottom = (int) (to * this.scale);

                    if (isDashed) {
                        // A vertical dashed line is moved right to (x1 + ceil(stroke/scale))*scale
                        // - stroke. For example, x1 10, stroke 3 and scale 2 give 21 instead of
                        // 20. The horizontal case moves y the same way.
                        if (left == right) {
                            // vertical dashed line
                            right = (int) ((CUtil.StringToDouble(argPtr[0]) + Math.ceil(strokeWidth / this.scale)) * this.scale) - (int) strokeWidth;
                            left = right;
                        }
                        else if (top == bottom) {
                            // horizontal dashed line
                            bottom = (int) ((Math.ceil(strokeWidth / this.scale) + fm) * this.scale) - (int) strokeWidth;
                            top = bottom;
                        }
                    }

                    if (outputOpen == true) {
                        if (this.output.hdcDrawLine((int) (this.offsetX + left), (int) (this.offsetY + top), (int) (this.offsetX + right), (int) (bottom + this.offsetY), (int) strokeWidth, errorText) != 0) {
                            logError(742, errorText.value);
                            return false;
                        }
                    }

                    else {
                        int x0, x1, y0, y1;

                        if (left == right) {                          // a vertical line
                            // The paint centres a stroke on its path. Shifting by half the width
                            // keeps a thick straight line on one side of its coordinate, for
                            // example stroke 4 at x 20 covers 20..24.
                            x0 = (int) Math.floor(strokeWidth / 2) + left;
                            x1 = x0;

                            y0 = top;
                            y1 = bottom;

                        }
                        else if (top == bottom) {                     // a horizontal line
                            y0 = y1 = (int) Math.floor(strokeWidth / 2) + top;
                            x0 = left;
                            x1 = right;

                        }
                        else {
                            y0 = top;
                            x0 = left;
                            y1 = bottom;
                            x1 = right;
                        }


                        // Anti-aliasing, style, cap and width are changed only for this draw and
                        // put back afterwards. patternPtr.paint is shared with every later tag.
                        patternPtr.paint.setAntiAlias(false);
                        patternPtr.paint.setStyle(Paint.Style.STROKE);
                        // BUTT caps keep the line from running past its end points by half the
                        // stroke width.
                        Paint.Cap strokeCap = patternPtr.paint.getStrokeCap();
                        patternPtr.paint.setStrokeCap(Paint.Cap.BUTT);

                        // Set the width of the actual line you're drawing
                        float oldStrokeWidth =  patternPtr.paint.getStrokeWidth();

                        patternPtr.paint.setStrokeWidth((int) strokeWidth);


                        patternPtr.canvas.drawLine((float)(this.offsetX + x0),  (float)(this.offsetY + y0),  (float)(this.offsetX + x1),  (float)(y1 + this.offsetY),  patternPtr.paint);

                        patternPtr.paint.setStrokeWidth(oldStrokeWidth);

                        // Revert stroke cap back to its previous value
                        patternPtr.paint.setStrokeCap(strokeCap);
                        patternPtr.paint.setStyle(Paint.Style.FILL_AND_STROKE);
                        patternPtr.paint.setAntiAlias(true);
                    }
                }   // line output

                // The spacing can be negative when y2 is above y1.
                this.lineSpacing2 = to - fm;

                return true;
            }
            //.................................................................
            if (commandPtr.value.equalsIgnoreCase("CT")) {              // <CT>

                if (argCountPtr.value != 4) {
                    logError(586, CDadosCarregados.buildPrinterMessage(5, "CT", -1, ""));
                    return false;
                }

                // Arguments are alignment, x, y and width. The text comes from between the tags.
                text.value = applyCharMap(text.value);

                // Between <AP> and </AP>, the text is only collected and is placed later by </AP>.
                // The same check appears in every text tag.
                if (this.bold == true) {
                    this.accumulatedText = this.accumulatedText + text.value;
                    return true;
                }

                double let = CUtil.StringToDouble(argPtr[2]);
                double rowh = 0;

                rect = new PrintRect();

                // The row height is measured in pixels and then stored in layout units. It is
                // measured before placement because ensureSpace needs it.
                if (outputOpen == true) {
                    IntRef widthPtr = new IntRef(0);
                    if (this.output.hdcCalcTextHeight(text.value, 1056, widthPtr, errorText) != 0) {
                        logError(743, errorText.value);
                        return false;
                    }
                    rowh = widthPtr.value / this.scale;
                }
                else {
                    rowh = measureLineHeight(patternPtr, text.value) / this.scale;
                }


                // A row takes its text height plus 40%. For example, a 10-unit text height
                // reserves and spaces 14.
                if (ensureSpace(let, (rowh * 1.4), patternPtr, referenceOnly, isPreview) == false)
                    return false;

                // Every negative y other than -1 advances by lineSpacing2, not only -2.
                if (let >= 0.0)
                    let = this.xPosition = this.baseY + let;
                else
                    if (let == -1.0)
                        let = this.xPosition;
                    else {
                        this.xPosition += this.lineSpacing2;
                        let = this.xPosition;
                    }

                int alignment;                                  // bit 2 = right, bit 1 = centre

                if (argPtr[0].equalsIgnoreCase("R"))
                    alignment = 34;
                else
                    if (argPtr[0].equalsIgnoreCase("C"))
                        alignment = 33;
                    else
                        alignment = 32;

                // The rectangle is as wide as the width argument and as tall as one text row. For
                // example, x 5, width 40 and scale 2 give pixels 10..90 plus offsetX.
                rect.setBounds(this.offsetX + CUtil.StringToDouble(argPtr[1])*this.scale, this.offsetY + let*this.scale, this.offsetX + (CUtil.StringToDouble(argPtr[1]) + CUtil.StringToDouble(argPtr[3]))*this.scale, this.offsetY + (let + rowh)*this.scale);

                if (referenceOnly == false  &&  this.aborted == false) {
                    if (outputOpen == true) {
                        if (this.output.hdcDrawText(text.value, rect, alignment, errorText) != 0) {
                            logError(744, errorText.value);
                            return false;
                        }
                    }

                    else {
                        // On the canvas, text that does not fit the width is cut to the characters
                        // breakText says fit.
                        int numberOf = patternPtr.paint.breakText(text.value, true, (float) rect.width(), null);
                        text.value = CUtil.left(text.value, numberOf);        // Just need first value from breakText

                        if ((alignment & 2) != 0) {
                            patternPtr.paint.setTextAlign(Paint.Align.RIGHT);
                            float right2 = (float) rect.right();
                            float bottom2 = (float) (rect.top() + rowh*this.scale);
                            // drawText places the baseline at y, so the baseline is put one row
                            // height below the top.
                            patternPtr.canvas.drawText(text.value, right2, bottom2, patternPtr.paint);
                        }
                        else
                            if ((alignment & 1) != 0) {
                                patternPtr.paint.setTextAlign(Paint.Align.CENTER);
                                float center2 = (float) (rect.left() + rect.width()/2);
                                float bottom2 = (float) (rect.top() +  rowh*this.scale);

                                patternPtr.canvas.drawText(text.value, center2, bottom2, patternPtr.paint);
                            }
                            else {
                                patternPtr.paint.setTextAlign(Paint.Align.LEFT);
                                float left2 = (float) rect.left();
                                float bottom2 = (float) (rect.top() + rowh*this.scale);

                                patternPtr.canvas.drawText(text.value, left2, bottom2, patternPtr.paint);
                            }
                    }
                }

                this.lineSpacing2 = (rowh * 1.4);

                return true;
            }
            //.................................................................
            if (commandPtr.value.equalsIgnoreCase("CA")) {              // <CA>
                if (argCountPtr.value != 8) {
                    logError(587, CDadosCarregados.buildPrinterMessage(5, "CA", -1, ""));
                    return false;
                }

                // Arguments 0, 1, 2 and 7 choose and format the field value. Argument 3 is the
                // alignment, 4 is x, 5 is y and 6 is width.
                text.value = formatFieldValue(argPtr[0], argPtr[1], argPtr[2], argPtr[7]);
                text.value = applyCharMap(text.value);

                if (this.bold == true) {
                    this.accumulatedText = this.accumulatedText + text.value;
                    return true;
                }
                double let = CUtil.StringToDouble(argPtr[5]);

                rect = new PrintRect();
                double rowh = 0;

                if (outputOpen == true) {
                    IntRef widthPtr = new IntRef(0);
                    if (this.output.hdcCalcTextHeight(text.value, 1056, widthPtr, errorText) != 0) {
                        logError(745, errorText.value);
                        return false;
                    }
                    rowh = widthPtr.value / this.scale;
                }
                else {
                    rowh = measureLineHeight(patternPtr, text.value) / this.scale;
                }


                if (ensureSpace(let, (rowh * 1.4), patternPtr, referenceOnly, isPreview) == false)
                    return false;

                if (let >= 0.0)
                    let = this.xPosition = this.baseY + let;
                else {
                    if (let == -1.0)
                        let = this.xPosition;
                    else {
                        this.xPosition += this.lineSpacing2;
                        let = this.xPosition;
                    }
                }

                int alignment;
                if (argPtr[3].equalsIgnoreCase("R"))
                    alignment = 34;
                else
                    if (argPtr[3].equalsIgnoreCase("C"))
                        alignment = 33;
                    else
                        alignment = 32;

                rect.setBounds((this.offsetX + CUtil.StringToDouble(argPtr[4]) * this.scale), (this.offsetY + let*this.scale), (this.offsetX + (CUtil.StringToDouble(argPtr[4]) + CUtil.StringToDouble(argPtr[6])) * this.scale), (this.offsetY + (let + rowh) * this.scale));

                if (referenceOnly == false  &&  this.aborted == false) {
                    if (outputOpen == true) {
                        if (this.output.hdcDrawText(text.value, rect, alignment, errorText) != 0) {
                            logError(746, errorText.value);
                            return false;
                        }
                    }
                    else {
                        int numberOf = patternPtr.paint.breakText(text.value, true, (float) rect.width(), null);
                        text.value = CUtil.left(text.value, numberOf);    // Just need first value from breakText

                        if ((alignment & 2) != 0) {
                            patternPtr.paint.setTextAlign(Paint.Align.RIGHT);
                            float right = (float) rect.right();
                            float bottom = (float) (rect.top() + rowh*this.scale);
                            patternPtr.canvas.drawText(text.value, right, bottom, patternPtr.paint);
                        }
                        else
                            if ((alignment & 1) != 0) {
                                patternPtr.paint.setTextAlign(Paint.Align.CENTER);
                                float center = (float) (rect.left() + rect.width()/2);
                                float bottom = (float) (rect.top() +  rowh * this.scale);
                                patternPtr.canvas.drawText(text.value, center, bottom, patternPtr.paint);
                            }
                            else {
                                patternPtr.paint.setTextAlign(Paint.Align.LEFT);
                                float left = (float) rect.left();
                                float bottom = (float) (rect.top() + rowh*this.scale);
                                patternPtr.canvas.drawText(text.value, left, bottom, patternPtr.paint);
                            }
                    }
                }

                // An empty value, or one cut to nothing on the canvas, keeps the previous spacing.
                // A following -2 item then advances by the earlier item's height.
                if (text.value.equals("") == false)
                    this.lineSpacing2 = (rowh * 1.4);

                return true;
            }
            //.................................................................
            if (commandPtr.value.equalsIgnoreCase("CM")) {              // <CM>

                if (argCountPtr.value != 9) {
                    logError(588, CDadosCarregados.buildPrinterMessage(5, "CM", -1, ""));
                    return false;
                }

                String wrkText = formatFieldValue(argPtr[0], argPtr[1], argPtr[2], argPtr[7]);

                double boxHeight = CUtil.StringToDouble(argPtr[8]);

                wrkText = applyCharMap(wrkText);

                if (this.bold == true) {
                    this.accumulatedText = this.accumulatedText + wrkText;
                    return true;
                }

                //.............................................................
                // boxHeight >= 0 means the text is wrapped inside a box of that height
                //.............................................................

                if (boxHeight >= 0.0) {
                    // In box mode the whole box height is reserved at once, however many lines are
                    // actually printed.
                    double let = CUtil.StringToDouble(argPtr[5]);
                    if (ensureSpace(let, boxHeight, patternPtr, referenceOnly, isPreview) == false)
                        return false;

                    if (let >= 0.0)
                        let = this.xPosition = this.baseY + let;
                    else
                        if (let == -1.0)
                            let = this.xPosition;
                        else {
                            this.xPosition += this.lineSpacing2;
                            let = this.xPosition;
                        }

                    int alignment;

                    if (argPtr[3].equalsIgnoreCase("R"))
                        alignment = 18;
                    else
                        if (argPtr[3].equalsIgnoreCase("C"))
                            alignment = 17;
                        else
                            alignment = 16;

                    rect = new PrintRect();
                    rect.setBounds((this.offsetX + CUtil.StringToDouble(argPtr[4])*this.scale), (this.offsetY + let*this.scale), (this.offsetX + (CUtil.StringToDouble(argPtr[4]) + CUtil.StringToDouble(argPtr[6])) * this.scale), (let * this.scale + this.offsetY + this.scale * boxHeight));

                    if (referenceOnly == false  &&  this.aborted == false) {
                        // The canvas wraps the text line by line. The output receives the whole
                        // text with box alignment flags.
                        if (outputOpen == false) {
                            double usedHeight = 0.0;

                            while (! wrkText.equals("")) {
                                int numberOf = patternPtr.paint.breakText(wrkText, true, (float) rect.width(), null);

                                // a line ends at the first line break inside the fitting part
                                String line;
                                // A line break inside the part that fits ends the line early. CRLF
                                // is tried first so it is consumed as one break, then a lone CR,
                                // then LF.
                                int crlf = wrkText.indexOf("\r\n");
                                if (crlf >= 0 && crlf < numberOf) {
                                    line = CUtil.left(wrkText, crlf);
                                    wrkText = CUtil.tail(wrkText, crlf + 2);
                                }
                                else {
                                    int cr = wrkText.indexOf("\r");
                                    if (cr >= 0 && cr < numberOf) {
                                        line = CUtil.left(wrkText, cr);
                                        wrkText = CUtil.tail(wrkText, cr + 1);
                                    }
                                    else {
                                        int lf = wrkText.indexOf("\n");
                                        if (lf >= 0 && lf < numberOf) {
                                            line = CUtil.left(wrkText, lf);
                                            wrkText = CUtil.tail(wrkText, lf + 1);
                                        }
                                        else {
                                            line = CUtil.left(wrkText, numberOf);
                                            wrkText = CUtil.tail(wrkText, numberOf);
                                        }
                                    }
                                }

                                double lineHeight = measureLineHeight(patternPtr, line) / this.scale;
                                // When the next line would overflow the box height, the remaining
                                // text is dropped without notice.
                                if (1.4 * lineHeight + usedHeight > boxHeight)
                                    break;

                                if ((alignment & 2) != 0) {
                                    patternPtr.paint.setTextAlign(Paint.Align.RIGHT);
                                    float right  = (float) rect.right();
                                    float bottom = (float) (rect.top() + (usedHeight + lineHeight)*this.scale);
                                    patternPtr.canvas.drawText(line, right, bottom, patternPtr.paint);
                                }
                                else
                                    if ((alignment & 1) != 0) {
                                        patternPtr.paint.setTextAlign(Paint.Align.CENTER);
                                        float center = (float) (rect.left() + rect.width()/2);
                                        float bottom = (float) (rect.top() + (usedHeight + lineHeight)*this.scale);
                                        patternPtr.canvas.drawText(line, center, bottom, patternPtr.paint);
                                    }
                                    else {
                                        patternPtr.paint.setTextAlign(Paint.Align.LEFT);
                                        float left = (float) rect.left();
                                        float bottom = (float) (rect.top() + (usedHeight + lineHeight)*this.scale);
                                        patternPtr.canvas.drawText(line, left, bottom, patternPtr.paint);
                                    }

                                // Each drawn line moves down by its own height plus 40%.
                                usedHeight += lineHeight * 1.4;
                            }
                        }
                        else if (this.output.hdcDrawText(wrkText, rect, alignment, errorText) != 0) {
                            logError(748, errorText.value);
                            return false;
                        }
                    }

                    // The spacing is the box height, not the height of the lines actually drawn.
                    this.lineSpacing2 = boxHeight;

                    return true;
                }
                else {
                    //.............................................................
                    // "Autoscroll" text!
                    //.............................................................

                    wrkText = normalizeNewlines(wrkText);

                    // Autoscroll mode: wrkLine takes one line that fits the width from the buffer
                    // per pass, and each line is placed as a separate row.
                    double width = CUtil.StringToDouble(argPtr[6]);
                    StringRef wrkTextBuffer = new StringRef(wrkText);

                    boolean isFirstTime = true;

                    String str = wrkLine(outputOpen, patternPtr, wrkTextBuffer, width);
                    // The loop ends only when both the current line and the remaining buffer are
                    // empty. An empty line taken from the middle of the text is still laid out as
                    // a blank row.
                    while (! (str.equals("") && wrkTextBuffer.value.equals(""))) {
                        double let = CUtil.StringToDouble(argPtr[5]);

                        if (isFirstTime)
                            isFirstTime = false;
                        else {
                            // A -1 position on lines after the first is turned into -2, so each
                            // new line advances by lineSpacing2 instead of reusing the first
                            // line's position.
                            if (let == -1.0)
                                let = -2.0;     /* prevent positioning a second line over the first one */

                            // Each wrapped line after the first moves baseY down by the previous
                            // line's spacing, and baseY is not restored afterwards. Later tags
                            // with a non-negative y are therefore placed relative to the shifted
                            // origin.
                            this.baseY += this.lineSpacing2;
                        }

                        rect = new PrintRect();

                        double rowh = 0;

                        if (outputOpen == true) {
                            IntRef widthPtr = new IntRef(0);
                            if (this.output.hdcCalcTextHeight(str, 1056, widthPtr, errorText) != 0) {
                                logError(1007, errorText.value);
                                return false;
                            }
                            rowh = widthPtr.value / this.scale;
                        }
                        else {
                            rowh = measureLineHeight(patternPtr, str) / this.scale;
                        }


                        if (ensureSpace(let, (rowh * 1.4), patternPtr, referenceOnly, isPreview) == false)
                            return false;

                        if (let >= 0.0)
                            let = this.xPosition = this.baseY + let;
                        else
                            if (let == -1.0) let = this.xPosition;
                            else {
                                this.xPosition += this.lineSpacing2;
                                let = this.xPosition;
                            }

                        int alignment;

                        if (argPtr[3].equalsIgnoreCase("R"))
                            alignment = 34;
                        else
                            if (argPtr[3].equalsIgnoreCase("C"))
                                alignment = 33;
                            else
                                alignment = 32;

                        rect.setBounds(this.offsetX + CUtil.StringToDouble(argPtr[4])*this.scale, this.offsetY + let*this.scale, this.offsetX + (CUtil.StringToDouble(argPtr[4]) + CUtil.StringToDouble(argPtr[6]))*this.scale, this.offsetY + (let + rowh)*this.scale);

                        if (referenceOnly == false  &&  this.aborted == false) {
                            if (outputOpen == true) {
                                if (this.output.hdcDrawText(str, rect, alignment, errorText) != 0) {
                                    logError(1006, errorText.value);
                                    return false;
                                }
                            }
                            else {
                                String str1 = CUtil.left(str,  patternPtr.paint.breakText(str, true, (float) rect.width(), null)); // Just need first value from breakText
                                if ((alignment & 2) != 0) {
                                    patternPtr.paint.setTextAlign(Paint.Align.RIGHT);
                                    float right = (float) rect.right();
                                    float bottom = (float) (rect.top() + rowh*this.scale);
                                    patternPtr.canvas.drawText(str1, right, bottom, patternPtr.paint);
                                }
                                else
                                    if ((alignment & 1) != 0) {
                                        patternPtr.paint.setTextAlign(Paint.Align.CENTER);
                                        float center = (float) (rect.left() + rect.width()/2);
                                        float bottom = (float) (rect.top() +  rowh * this.scale);
                                        patternPtr.canvas.drawText(str1, center, bottom, patternPtr.paint);
                                    }
                                    else {
                                        patternPtr.paint.setTextAlign(Paint.Align.LEFT);
                                        float left = (float) rect.left();
                                        float bottom = (float) (rect.top() + rowh*this.scale);
                                        patternPtr.canvas.drawText(str1, left, bottom, patternPtr.paint);
                                    }
                            }
                        }

                        this.lineSpacing2 = (rowh * 1.4);

                        str = wrkLine(outputOpen, patternPtr, wrkTextBuffer, CUtil.StringToDouble(argPtr[6]));
                    } // while str != ""

                    return true;
                } // boxHeight < 0.0
            }  // <CM>
            //.................................................................
            if (commandPtr.value.equalsIgnoreCase("DN")) {              //<DN>

                if (argCountPtr.value != 5) {
                    logError(589, CDadosCarregados.buildPrinterMessage(5, "DN", -1, ""));
                    return false;
                }

                // Only the entry whose index equals repeatCount is drawn. Any other index returns
                // true without touching position or spacing.
                if (this.repeatCount != CUtil.StringToInt(argPtr[0]))
                    return true;

                text.value = applyCharMap(text.value);

                if (this.bold == true) {
                    this.accumulatedText = this.accumulatedText + text.value;
                    return true;
                }

                double let = CUtil.StringToDouble(argPtr[3]);

                rect = new PrintRect();
                double rowh = 0;

                if (outputOpen == true) {
                    IntRef widthPtr = new IntRef(0);
                    if (this.output.hdcCalcTextHeight(text.value, 1056, widthPtr, errorText) != 0) {
                        logError(749, errorText.value);
                        return false;
                    }
                    rowh = widthPtr.value / this.scale;
                }
                else {
                    rowh = measureLineHeight(patternPtr, text.value) / this.scale;
                }


                if (ensureSpace(let, (rowh * 1.4), patternPtr, referenceOnly, isPreview) == false)
                    return false;

                if (let >= 0.0)
                    let = this.xPosition = this.baseY + let;
                else {
                    if (let == -1.0)
                        let = this.xPosition;
                    else {
                        // get the spacing from the last line
                        this.xPosition += this.lineSpacing2;
                        let = this.xPosition;
                    }
                }

                int alignment;

                if (argPtr[1].equalsIgnoreCase("R"))
                    alignment = 34;
                else
                    if (argPtr[1].equalsIgnoreCase("C"))
                        alignment = 33;
                    else
                        alignment = 32;

                // Arguments are index, alignment, x, y and width. The right edge uses integer x
                // and width while the left edge uses the decimal x.
                rect.setBounds(this.offsetX + CUtil.StringToDouble(argPtr[2])*this.scale, this.offsetY + let*this.scale, this.offsetX + CUtil.StringToInt(argPtr[2])*this.scale + CUtil.StringToInt(argPtr[4])*this.scale, this.offsetY + (let + rowh)*this.scale);

                if (referenceOnly == false  &&  this.aborted == false) {
                    if (outputOpen == true) {
                        if (this.output.hdcDrawText(text.value, rect, alignment, errorText) != 0) {
                            logError(750, errorText.value);
                            return false;
                        }
                    }
                    else {
                        int numberOf = patternPtr.paint.breakText(text.value, true, (float) rect.width(), null);
                        text.value = CUtil.left(text.value, numberOf);                 // Just need first value from breakText

                        if ((alignment & 2) != 0) {
                            patternPtr.paint.setTextAlign(Paint.Align.RIGHT);
                            float right = (float) rect.right();
                            float bottom = (float) (rect.top() + rowh*this.scale);
                            patternPtr.canvas.drawText(text.value, right, bottom, patternPtr.paint);
                        }
                        else
                            if ((alignment & 1) != 0) {
                                patternPtr.paint.setTextAlign(Paint.Align.CENTER);
                                float center = (float) (rect.left() + rect.width()/2);
                                float bottom = (float) (rect.top() +  rowh*this.scale);
                                patternPtr.canvas.drawText(text.value, center, bottom, patternPtr.paint);
                            }
                            else {
                                patternPtr.paint.setTextAlign(Paint.Align.LEFT);
                                float left = (float) rect.left();
                                float bottom = (float) (rect.top() + rowh*this.scale);
                                patternPtr.canvas.drawText(text.value, left, bottom, patternPtr.paint);
                            }
                    }
                }

                this.lineSpacing2 = (rowh * 1.4);

                return true;
            }

            //.................................................................
            if (commandPtr.value.equalsIgnoreCase("AP")) {              //<AP>
                if (argCountPtr.value != 0) {
                    logError(590, CDadosCarregados.buildPrinterMessage(5, "AP", -1, ""));
                    return false;
                }

                // Starts collecting. Text gathered by an earlier unclosed <AP> is discarded.
                this.accumulatedText = "";
                this.bold = true;

                return true;
            }

            //.................................................................
            if (commandPtr.value.equalsIgnoreCase("/AP")) {              //</AP>

                if (argCountPtr.value != 4) {
                    logError(591, CDadosCarregados.buildPrinterMessage(5, "/AP", -1, ""));
                    return false;
                }

                // Collecting stops before anything that can fail, so an error here does not leave
                // later text tags appending.
                this.bold = false;

                double yPositon = CUtil.StringToDouble(argPtr[2]);
                rect = new PrintRect();
                double h;

                if (outputOpen == true) {
                    IntRef widthPtr = new IntRef(0);
                    if (this.output.hdcCalcTextHeight(this.accumulatedText, 1056, widthPtr, errorText) != 0) {
                        logError(753, errorText.value);
                        return false;
                    }
                    h = widthPtr.value / this.scale;
                }
                else {
                    h = measureLineHeight(patternPtr, this.accumulatedText) / this.scale;
                }

                // The collected text, including CRLFs added by <BR>, is measured and placed as one
                // row. On the canvas only what fits the width is drawn.
                String text2 = this.accumulatedText;
                if (ensureSpace(yPositon, (h * 1.4), patternPtr, referenceOnly, isPreview) == false)
                    return false;

                if (yPositon >= 0.0)
                    yPositon = this.xPosition = this.baseY + yPositon;
                else
                    if (yPositon == -1.0) yPositon = this.xPosition;
                    else {
                        // get the spacing from the last line
                        this.xPosition += this.lineSpacing2;
                        yPositon = this.xPosition;
                    }

                int alignment;
                if (argPtr[0].equalsIgnoreCase("R"))
                    alignment = 34;
                else
                    if (argPtr[0].equalsIgnoreCase("C"))
                        alignment = 33;
                    else
                        alignment = 32;

                rect.setBounds(this.offsetX + CUtil.StringToDouble(argPtr[1])*this.scale, this.offsetY + yPositon*this.scale, (this.offsetX + (CUtil.StringToDouble(argPtr[1]) + CUtil.StringToDouble(argPtr[3]))*this.scale), (this.offsetY + (yPositon + h)*this.scale));

                if (referenceOnly == false  &&  this.aborted == false) {
                    if (outputOpen == true) {
                        if (this.output.hdcDrawText(text2, rect, alignment, errorText) != 0) {
                            logError(754, errorText.value);
                            return false;
                        }
                    }
                    else {
                        String text3 = CUtil.left(text2, patternPtr.paint.breakText(text2, true, (float) rect.width(), null)); // Just need first value from breakText

                        if ((alignment & 2) != 0) {
                            patternPtr.paint.setTextAlign(Paint.Align.RIGHT);
                            float right = (float) rect.right();
                            float bottom = (float) (rect.top() + h*this.scale);
                            patternPtr.canvas.drawText(text3, right, bottom, patternPtr.paint);
                        }
                        else
                            if ((alignment & 1) != 0) {
                                patternPtr.paint.setTextAlign(Paint.Align.CENTER);
                                float center = (float) (rect.left() + rect.width()/2);
                                float bottom = (float) (rect.top() +  h * this.scale);
                                patternPtr.canvas.drawText(text3, center, bottom, patternPtr.paint);
                            }
                            else {
                                patternPtr.paint.setTextAlign(Paint.Align.LEFT);
                                float left = (float) rect.left();
                                float bottom = (float) (rect.top() + h*this.scale);
                                patternPtr.canvas.drawText(text3, left, bottom, patternPtr.paint);
                            }
                    }
                }

                this.lineSpacing2 = (h * 1.4);

                return true;
            }

            //.................................................................
            if (commandPtr.value.equalsIgnoreCase("BR")) {               // <BR>

                if ((argCountPtr.value != 0) && (argCountPtr.value != 1)) {
                    logError(592, CDadosCarregados.buildPrinterMessage(5, "BR", -1, ""));
                    return false;
                }

                // Inside <AP> a break only adds CRLF to the collected text. Nothing moves.
                if (this.bold == true) {
                    this.accumulatedText = this.accumulatedText + "\r\n";
                    return true;
                }

                double let;
                // With no argument the break advances by the last item's spacing. Otherwise it
                // advances by the given amount in layout units.
                if (argCountPtr.value == 0)
                    let = this.lineSpacing2;
                else
                    let = CUtil.StringToDouble(argPtr[0]);

                // The current position is already absolute, so it is passed as is, not relative to
                // baseY.
                if (ensureSpace(this.xPosition, let, patternPtr, referenceOnly, isPreview) == false)
                    return false;

                this.xPosition += let;
                if (outputOpen == true) {
                    IntRef widthPtr = new IntRef(0);
                    if (this.output.hdcCalcTextHeight("X", 1056, widthPtr, errorText) != 0) {
                        logError(755, errorText.value);
                        return false;
                    }
                    // After a break, the spacing becomes one "X" row. On the output the measured
                    // height is used as is, while the canvas adds 40%. For example, two bare <BR>
                    // tags advance first by the last item, then by one such row.
                    this.lineSpacing2 = widthPtr.value;

                    this.lineSpacing2 /= this.scale;
                }
                else {
                    this.lineSpacing2 = (measureLineHeight(patternPtr, "X") * 1.4) / this.scale;
                }

                return true;
            }

            //.................................................................
            if (commandPtr.value.equalsIgnoreCase("DA")) {                // <DA>
                if (argCountPtr.value != 4) {
                    logError(593, CDadosCarregados.buildPrinterMessage(5, "DA", - 1, ""));
                    return false;
                }

                StringRef dateInfo = new StringRef("");

                // The date comes from the current clock and is reformatted with dateFormat. The
                // time part is not used here.
                CUtil.fillNowDateTime(dateInfo, new StringRef(""));
                dateInfo.value = CUtil.formatDateByPattern(dateInfo.value, this.dateFormat);
                text = dateInfo;

                if (this.bold == true) {
                    this.accumulatedText = this.accumulatedText + text.value;
                    return true;
                }

                double let = CUtil.StringToDouble(argPtr[2]);

                rect = new PrintRect();
                double rowh = 0;

                if (outputOpen == true) {
                    IntRef widthPtr = new IntRef(0);
                    if (this.output.hdcCalcTextHeight(text.value, 1056, widthPtr, errorText) != 0) {
                        logError(756, errorText.value);
                        return false;
                    }
                    rowh = widthPtr.value / this.scale;
                }
                else {
                    rowh = measureLineHeight(patternPtr, text.value) / this.scale;
                }


                if (ensureSpace(let, (rowh * 1.4), patternPtr, referenceOnly, isPreview) == false)
                    return false;

                if (let >= 0.0)
                    let = this.xPosition = this.baseY + let;
                else
                    if (let == -1.0)  let = this.xPosition;
                    else {
                        // get the spacing from the last line
                        this.xPosition += this.lineSpacing2;
                        let = this.xPosition;
                    }

                int alignment;

                if (argPtr[0].equalsIgnoreCase("R"))
                    alignment = 34;
                else
                    if (argPtr[0].equalsIgnoreCase("C"))
                        alignment = 33;
                    else
                        alignment = 32;

                rect.setBounds(this.offsetX + CUtil.StringToDouble(argPtr[1])*this.scale, this.offsetY + let*this.scale, this.offsetX + (CUtil.StringToDouble(argPtr[1]) + CUtil.StringToDouble(argPtr[3]))*this.scale, this.offsetY + (let + rowh)*this.scale);

                if (referenceOnly == false  &&  this.aborted == false) {
                    if (outputOpen == true) {
                        if (this.output.hdcDrawText(text.value, rect, alignment, errorText) != 0) {
                            logError(757, errorText.value);
                            return false;
                        }
                    }
                    else {
                        int n = patternPtr.paint.breakText(text.value, true, (float) rect.width(), null);
                        text.value = CUtil.left(text.value, n);                  // Just need first value from breakText

                        if ((alignment & 2) != 0) {
                            patternPtr.paint.setTextAlign(Paint.Align.RIGHT);
                            float right = (float) rect.right();
                            float bottom = (float) (rect.top() + rowh*this.scale);
                            patternPtr.canvas.drawText(text.value, right, bottom, patternPtr.paint);
                        }
                        else
                            if ((alignment & 1) != 0) {
                                patternPtr.paint.setTextAlign(Paint.Align.CENTER);
                                float center = (float) (rect.left() + rect.width()/2);
                                float bottom = (float) (rect.top() +  rowh * this.scale);
                                patternPtr.canvas.drawText(text.value, center, bottom, patternPtr.paint);
                            }
                            else {
                                patternPtr.paint.setTextAlign(Paint.Align.LEFT);
                                float left = (float) rect.left();
                                float bottom = (float) (rect.top() + rowh*this.scale);
                                patternPtr.canvas.drawText(text.value, left, bottom, patternPtr.paint);
                            }
                    }
                }

                this.lineSpacing2 = (rowh * 1.4);

                return true;
            }

            //.................................................................
            if (commandPtr.value.equalsIgnoreCase("HA")) {              // <HA>
                if (argCountPtr.value != 4) {
                    logError(594, CDadosCarregados.buildPrinterMessage(5, "HA", -1, ""));
                    return false;
                }

                StringRef dummyText  = new StringRef( "");
                StringRef timetext   = new StringRef("");

                // Only the time part is used, formatted with timeFormat.
                CUtil.fillNowDateTime(dummyText, timetext);

                timetext.value = CUtil.formatTimeByPattern(timetext.value, this.timeFormat);
                text = timetext;

                if (this.bold == true) {
                    this.accumulatedText = this.accumulatedText + text.value;
                    return true;
                }

                double let = CUtil.StringToDouble(argPtr[2]);

                double rowh = 0;
                rect = new PrintRect();

                if (outputOpen == true) {
                    IntRef widthPtr = new IntRef(0);
                    if (this.output.hdcCalcTextHeight(text.value, 1056, widthPtr, errorText) != 0) {
                        logError(758, errorText.value);
                        return false;
                    }
                    rowh = widthPtr.value / this.scale;
                }
                else {
                    rowh = measureLineHeight(patternPtr, text.value) / this.scale;
                }


                if (ensureSpace(let, (rowh * 1.4), patternPtr, referenceOnly, isPreview) == false)
                    return false;

                if (let >= 0.0)
                    let = this.xPosition = this.baseY + let;
                else
                    if (let == -1.0)
                        let = this.xPosition;
                    else {
                        this.xPosition += this.lineSpacing2;
                        let = this.xPosition;
                    }

                int alignment;

                if (argPtr[0].equalsIgnoreCase("R"))
                    alignment = 34;
                else
                    if (argPtr[0].equalsIgnoreCase("C"))
                        alignment = 33;
                    else
                        alignment = 32;

                rect.setBounds(this.offsetX + CUtil.StringToDouble(argPtr[1])*this.scale, this.offsetY + let*this.scale, this.offsetX + (CUtil.StringToDouble(argPtr[1]) + CUtil.StringToDouble(argPtr[3]))*this.scale, this.offsetY + (let + rowh)*this.scale);

                if (referenceOnly == false  &&  this.aborted == false) {
                    if (outputOpen == true) {
                        if (this.output.hdcDrawText(text.value, rect, alignment, errorText) != 0) {
                            logError(759, errorText.value);
                            return false;
                        }
                    }
                    else {
                        int n = patternPtr.paint.breakText(text.value, true, (float) rect.width(), null);
                        text.value = CUtil.left(text.value, n);                  // Just need first value from breakText

                        if ((alignment & 2) != 0) {
                            patternPtr.paint.setTextAlign(Paint.Align.RIGHT);
                            float right = (float) rect.right();
                            float bottom = (float) (rect.top() + rowh*this.scale);
                            patternPtr.canvas.drawText(text.value, right, bottom, patternPtr.paint);
                        }
                        else
                            if ((alignment & 1) != 0) {
                                patternPtr.paint.setTextAlign(Paint.Align.CENTER);
                                float center = (float) (rect.left() + rect.width()/2);
                                float bottom = (float) (rect.top() +  rowh * this.scale);
                                patternPtr.canvas.drawText(text.value, center, bottom, patternPtr.paint);
                            }
                            else {
                                patternPtr.paint.setTextAlign(Paint.Align.LEFT);
                                float left = (float) rect.left();
                                float bottom = (float) (rect.top() + rowh*this.scale);
                                patternPtr.canvas.drawText(text.value, left, bottom, patternPtr.paint);
                            }
                    }
                }

                this.lineSpacing2 = (rowh * 1.4);
                return true;
            }

            //.................................................................
            if (commandPtr.value.equalsIgnoreCase("PN")) {              // <PN>
                if (argCountPtr.value != 4) {
                    logError(595, CDadosCarregados.buildPrinterMessage(5, "PN", -1, ""));
                    return false;
                }

                // This prints the current page number, which <EP> raises after each page.
                String text2 = CUtil.intToString(this.pageNumber);

                if (this.bold == true) {
                    this.accumulatedText = this.accumulatedText + text2;
                    return true;
                }

                double let = CUtil.StringToDouble(argPtr[2]);

                rect = new PrintRect();

                double rowh = 0;

                if (outputOpen == true) {
                    IntRef widthPtr = new IntRef(0);
                    if (this.output.hdcCalcTextHeight(text2, 1056, widthPtr, errorText) != 0) {
                        logError(760, errorText.value);
                        return false;
                    }
                    rowh = widthPtr.value / this.scale;
                }
                else {
                    rowh = measureLineHeight(patternPtr, text2) / this.scale;
                }


                if (ensureSpace(let, (rowh * 1.4), patternPtr, referenceOnly, isPreview) == false)
                    return false;

                if (let >= 0.0)
                    let = this.xPosition = this.baseY + let;
                else
                    if (let == -1.0)
                        let = this.xPosition;
                    else {
                        this.xPosition += this.lineSpacing2;
                        let = this.xPosition;
                    }

                int alignment;

                if (argPtr[0].equalsIgnoreCase("R"))
                    alignment = 34;
                else
                    if (argPtr[0].equalsIgnoreCase("C"))
                        alignment = 33;
                    else
                        alignment = 32;

                rect.setBounds(this.offsetX + CUtil.StringToDouble(argPtr[1])*this.scale, this.offsetY + let*this.scale, this.offsetX + (CUtil.StringToDouble(argPtr[1]) + CUtil.StringToDouble(argPtr[3]))*this.scale, this.offsetY + (let + rowh)*this.scale);

                if (referenceOnly == false  &&  this.aborted == false) {
                    if (outputOpen == true) {
                        if (this.output.hdcDrawText(text2, rect, alignment, errorText) != 0) {
                            logError(761, errorText.value);
                            return false;
                        }
                    }
                    else {
                        int n = patternPtr.paint.breakText(text2, true, (float) rect.width(), null);
                        text2 = CUtil.left(text2, n);                      // Just need first value from breakText

                        if ((alignment & 2) != 0) {
                            patternPtr.paint.setTextAlign(Paint.Align.RIGHT);
                            float right = (float) rect.right();
                            float bottom = (float) (rect.top() + rowh*this.scale);
                            patternPtr.canvas.drawText(text2, right, bottom, patternPtr.paint);
                        }
                        else
                            if ((alignment & 1) != 0) {
                                patternPtr.paint.setTextAlign(Paint.Align.CENTER);
                                float center = (float) (rect.left() + rect.width()/2);
                                float bottom = (float) (rect.top() +  rowh * this.scale);
                                patternPtr.canvas.drawText(text2, center, bottom, patternPtr.paint);
                            }
                            else {
                                patternPtr.paint.setTextAlign(Paint.Align.LEFT);
                                float left = (float) rect.left();
                                float bottom = (float) (rect.top() + rowh*this.scale);
                                patternPtr.canvas.drawText(text2, left, bottom, patternPtr.paint);
                            }
                    }
                }

                this.lineSpacing2 = (rowh * 1.4);
                return true;
            }

            //.................................................................
            if (commandPtr.value.equalsIgnoreCase("PT")) {              // <PT>
            // Page Total

                if (argCountPtr.value != 4) {
                    logError(880, CDadosCarregados.buildPrinterMessage(5, "PT", -1, ""));
                    return false;
                }

                // This prints pageTotal as it stands when the tag runs.
                String text2 = CUtil.intToString(this.pageTotal);

                if (this.bold == true) {
                    this.accumulatedText = this.accumulatedText + text2;
                    return true;
                }

                double let = CUtil.StringToDouble(argPtr[2]);

                rect = new PrintRect();
                double rowh = 0;

                if (outputOpen == true) {
                    IntRef widthPtr = new IntRef(0);
                    if (this.output.hdcCalcTextHeight(text2, 1056, widthPtr, errorText) != 0) {
                        logError(760, errorText.value);
                        return false;
                    }
                    rowh = widthPtr.value / this.scale;
                }
                else {
                    rowh = measureLineHeight(patternPtr, text2) / this.scale;
                }


                if (ensureSpace(let, (rowh * 1.4), patternPtr, referenceOnly, isPreview) == false)
                    return false;

                if (let >= 0.0)
                    let = this.xPosition = this.baseY + let;
                else
                    if (let == -1.0)
                        let = this.xPosition;
                    else {
                        this.xPosition += this.lineSpacing2;
                        let = this.xPosition;
                    }

                int alignment;

                if (argPtr[0].equalsIgnoreCase("R"))
                    alignment = 34;
                else
                    if (argPtr[0].equalsIgnoreCase("C"))
                        alignment = 33;
                    else
                        alignment = 32;

                rect.setBounds(this.offsetX + CUtil.StringToDouble(argPtr[1])*this.scale, this.offsetY + let*this.scale, this.offsetX + (CUtil.StringToDouble(argPtr[1]) + CUtil.StringToDouble(argPtr[3]))*this.scale, this.offsetY + (let + rowh)*this.scale);

                if (referenceOnly == false  &&  this.aborted == false) {
                    if (outputOpen == true) {
                        if (this.output.hdcDrawText(text2, rect, alignment, errorText) != 0) {
                            logError(761, errorText.value);
                            return false;
                        }
                    }
                    else {
                        int n = patternPtr.paint.breakText(text2, true, (float) rect.width(), null);
                        text2 = CUtil.left(text2, n);                      // Just need first value from breakText
                        if ((alignment & 2) != 0) {
                            patternPtr.paint.setTextAlign(Paint.Align.RIGHT);
                            float right = (float) rect.right();
                            float bottom = (float) (rect.top() + rowh*this.scale);
                            patternPtr.canvas.drawText(text2, right, bottom, patternPtr.paint);
                        }
                        else
                            if ((alignment & 1) != 0) {
                                patternPtr.paint.setTextAlign(Paint.Align.CENTER);
                                float center = (float) (rect.left() + rect.width()/2);
                                float bottom = (float) (rect.top() +  rowh * this.scale);
                                patternPtr.canvas.drawText(text2, center, bottom, patternPtr.paint);
                            }
                            else {
                                patternPtr.paint.setTextAlign(Paint.Align.LEFT);
                                float left = (float) rect.left();
                                float bottom = (float) (rect.top() + rowh*this.scale);
                                patternPtr.canvas.drawText(text2, left, bottom, patternPtr.paint);
                            }
                    }
                }

                this.lineSpacing2 = (rowh * 1.4);
                return true;
            }

            //.................................................................
            if (commandPtr.value.equalsIgnoreCase("TP")) {              // <TP>
                if (argCountPtr.value != 0) {
                    logError(596, CDadosCarregados.buildPrinterMessage(5, "TP", -1, ""));
                    return false;
                }
                // Only the argument count is checked; the tag has no other effect here.
                return true;
            }
        }

        //.................................................................
        // SPECIAL TAGS
        //.................................................................
        if (commandPtr.value.equalsIgnoreCase("PH")) {              // <PH>
            // The special tags below run even while drawing tags are suppressed or a field is
            // selected, but only while active.
            this.inPlaceholder = true;
            return true;
        }
        //.................................................................
        if (commandPtr.value.equalsIgnoreCase("/PH")) {             //</PH>
            this.inPlaceholder = false;

            if (this.tagStack.equals(""))
                return true;

            // Removes characters from the end up to and including the last "<". For example,
            // "<A<B" becomes "<A".
            while (this.tagStack.endsWith("<") == false)
                this.tagStack = CUtil.left(tagStack, tagStack.length()-1);        // Pop off characters one at a time back to "<"

            this.tagStack = CUtil.left(tagStack, tagStack.length()-1);
            return true;
        }

        //.................................................................
        if (commandPtr.value.equalsIgnoreCase("PF")) {                // <PF>
            // Test mode makes the next <EP> skip flushing pending content and restarts the
            // vertical origin at 0.
            this.testMode = true;
            this.baseY   = 0;
            return true;
        }

        //.................................................................
        if (commandPtr.value.equalsIgnoreCase("/PF")) {               //</PF>
            return true;
        }

        //.................................................................
        // <PD>
        //.................................................................
        if (commandPtr.value.equalsIgnoreCase("PD"))  {                 // <PD>
            if (argCountPtr.value != 1) {
                logError(724, CDadosCarregados.buildPrinterMessage(5, "PD", -1, ""));
                return false;
            }

            // The argument is 1-based and ensureFieldCapacity returns the index actually used. For
            // example, "1" marks entry 0.
            int n = ensureFieldCapacity(CUtil.StringToInt(argPtr[0]) - 1);
            this.appendToText[n] = true;
            this.destNames[n] = "";
            CUtil.appendField(this.destRef, CUtil.intToString(n));

            return true;
        }


        //.................................................................
        // </PD>
        //.................................................................
        if (commandPtr.value.equalsIgnoreCase("/PD")) {                // EndPrintDestination
            // The index to close comes from destRef. No argument is read, so the count is not
            // checked.
            StringRef n2 = new StringRef("0");
            CUtil.splitFirstField(this.destRef, n2);
            int n = CUtil.StringToInt(n2.value);
            this.appendToText[n] = false;

            if (this.destNames[n].equals(""))
                return true;

            // The name is trimmed back through its last "<", as with tagStack in </PH>.
            while (this.destNames[n].endsWith("<") == false)
                this.destNames[n] = CUtil.left(this.destNames[n], this.destNames[n].length()-1);    // Pop off characters one at a time back to "<"
            this.destNames[n] = CUtil.left(this.destNames[n], this.destNames[n].length()-1);
            return true;
        }

        //.................................................................
        if (commandPtr.value.equalsIgnoreCase("LP")) {                  // <LP>
            if (argCountPtr.value != 2) {
                logError(597, CDadosCarregados.buildPrinterMessage(5, "LP", -1, ""));
                return false;
            }

            // Start list processing

            int n = CUtil.StringToInt(argPtr[0]) - 1;
            // The list number is 1-based. Argument 2 is stored as that list's section height.
            n = ensureFieldCapacity(n);
            this.sectionHeights[n] = CUtil.StringToDouble(argPtr[1]);
            this.listActive[n] = true;

            this.backTexts[n] = "";

            CUtil.appendField(this.detailHolder, CUtil.intToString(n));

            return true;
        }

        //.................................................................
        if (commandPtr.value.equalsIgnoreCase("/LP")) {
            StringRef n2 = new StringRef("0");
            CUtil.splitFirstField(this.detailHolder, n2);
            int n = CUtil.StringToInt(n2.value);

            this.listActive[n] = false;

            if (this.backTexts[n].equals(""))
                return true;

            // Unlike </PH> and </PD>, trimming also stops on an empty string, so text without "<"
            // ends up empty.
            while ((!this.backTexts[n].endsWith("<")) && (!this.backTexts[n].equals("")))
                this.backTexts[n] = CUtil.left(this.backTexts[n], this.backTexts[n].length()-1);       // Pop off characters one at a time back to "<"

            this.backTexts[n] = CUtil.left(this.backTexts[n], this.backTexts[n].length()-1);           // Pull off "<"


            // The finished list section is laid out at once, unless a field is selected.
            if (anyFieldSelected() == false)
                if (renderSectionFlow(n, patternPtr, referenceOnly, isPreview) == false)
                    return false;

            return true;
        }
        // Tags not matched above, and drawing tags skipped by suppression, end here with true.
        return true;
    }   // renderCommand
}
