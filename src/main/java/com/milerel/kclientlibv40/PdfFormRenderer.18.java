package com.milerel.kclientlibv40;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileInputStream;

/** Translates form tags into printer command output. */
public class PdfFormRenderer {

    PdfDocument.PageInfo pageInfo;
    PdfDocument.Page page;
    CMyFormDlg formDialog;
    PrinterDevice printerDevice;
    PdfDocument pdfDocument;
    String serialNumber;
    String basePath;
    boolean debugMode;
    TextFileReader reader;
    String basePath2;
    int fieldCount;
    HPDFDOC hpdfDoc;
    String sourceText;
    String targetName;
    String targetPath;
    String dateFormat;
    String timeFormat;
    int tempFileCounter;
    boolean appending;
    boolean inPlaceholder;
    boolean suppressed;
    double reservedHeight;
    String tagStack;
    int passState;
    int reservedPass;
    int pageNumber;
    double xPosition;
    double baseY;
    boolean active;
    boolean autoFooter;
    int repeatCount;
    String accumulatedText;
    String fontName;
    double fontSize;
    double currentLineHeight;
    double dotsPerUnit;
    double leftMargin;
    double lineSpacing2;
    boolean underline;
    boolean bold;
    int pageTotal;
    int[] indexedPassState;
    String[] destNames;
    int[] recordLoopState;
    String[] backTexts;
    double[] sectionHeights;
    boolean[] listActive;
    boolean[] appendToText;
    RecordCursor[] recordCursors;
    StringHolder destRef;
    StringHolder detailHolder;

    /**
     * Runs one tag per call and returns false on a parse or command error; the pass loops call it
     * until it returns false. Tags that match no branch return true without doing anything. A
     * printing tag met while output is suppressed or a field is selected also returns true without
     * doing anything.
     */
    boolean executeCommand(StringHolder tag, String[] tagArgs, IntHolder argCount) {

    //cstart: parse tag and args, bail on error

        StringHolder tagText = new StringHolder("");

        // A parse failure ends the calling pass loop.
        if (parseTag(tag, tagArgs, argCount, tagText) == false) {
            return false;
        }

    //cconditional command processing

        if ((tag.value.equalsIgnoreCase("/IF")) || (tag.value.equalsIgnoreCase("EL"))) {
            // Closing and else tags are evaluated before the active check, so a skipped branch can
            // still be closed or switched back on.
            return evaluateCondition(tag, tagArgs, argCount);
        }
        // Inside an inactive branch every other tag is consumed without effect.
        if (active == false) {
            return true;
        }

        String esc = String.valueOf('\u001b');

    //cprinting commands only run while output is not suppressed

        if ((suppressed == false) && (anyFieldSelected() == false)) {

            // Opening conditions are evaluated only when output is not suppressed. Otherwise they
            // fall through and return true.
            if ((tag.value.equalsIgnoreCase("IF")) ||
                (tag.value.equalsIgnoreCase("IA")) ||
                (tag.value.equalsIgnoreCase("IO"))) {
                return evaluateCondition(tag, tagArgs, argCount);
            }

            if ((tag.value.equalsIgnoreCase("SQ")) || (tag.value.equalsIgnoreCase("DM")) ||
                (tag.value.equalsIgnoreCase("HM")) || (tag.value.equalsIgnoreCase("DS")) ||
                (tag.value.equalsIgnoreCase("TS")) || (tag.value.equalsIgnoreCase("NL")) ||
                (tag.value.equalsIgnoreCase("MM")) || (tag.value.equalsIgnoreCase("SP")) ||
                (tag.value.equalsIgnoreCase("CR")) ||
                (tag.value.equalsIgnoreCase("PI"))) {
                return applyCommand(tag, tagArgs, argCount, tagText);
            }

            // Ends the page, then starts the next page pass.
            if (tag.value.equalsIgnoreCase("EP")) {

                if (argCount.value != 0) {
                    logError(956, CDadosCarregados.buildPrinterMessage(5, "EP", -1, ""));
                    return false;
                }

                // The reserved pass runs only while no footer tag has been seen. It also runs only
                // when no reserved pass is in progress, since runReservedPass sets reservedPass to
                // 0. That keeps an EP met during the reserved pass from starting it again.
                if (autoFooter == false) {
                    if (reservedPass < 0) {
                        if (runReservedPass() == false) {
                            return false;
                        }
                    }
                }

                appendText("\n");
                // xPosition holds the vertical position on the page, so a new page starts again at
                // 0.
                xPosition = 0.0;
                pageNumber++;

                return runPass();
            }

            if (tag.value.equalsIgnoreCase("BD")) {

                if (argCount.value != 1) {
                    logError(957, CDadosCarregados.buildPrinterMessage(5, "BD", -1, ""));
                    return false;
                }

                // Any nonzero integer turns the style on, and 0 turns it off. The style is resent
                // at once, not at the next text.
                bold = (CUtil.StringToInt(tagArgs[0]) != 0);
                applyFontStyle();
                return true;
            }

            if (tag.value.equalsIgnoreCase("UN")) {

                if (argCount.value != 1) {
                    logError(958, CDadosCarregados.buildPrinterMessage(5, "UN", -1, ""));
                    return false;
                }

                underline = (CUtil.StringToInt(tagArgs[0]) != 0);
                applyFontStyle();
                return true;
            }

            if (tag.value.equalsIgnoreCase("FN")) {

                if (argCount.value != 1) {
                    logError(959, CDadosCarregados.buildPrinterMessage(5, "FN", -1, ""));
                    return false;
                }

                fontName = tagArgs[0];
                applyFontStyle();
                return true;
            }

            if (tag.value.equalsIgnoreCase("FS")) {

                if (argCount.value != 1) {
                    logError(960, CDadosCarregados.buildPrinterMessage(5, "FS", -1, ""));
                    return false;
                }

                fontSize = CUtil.StringToDouble(tagArgs[0]);
                applyFontStyle();
                return true;
            }

            // Arguments are left, top, width, height and mode. Width, height and top are in the
            // units that dotsPerUnit converts to dots.
            if (tag.value.equalsIgnoreCase("IM")) {

                if (argCount.value != 5) {
                    logError(961, CDadosCarregados.buildPrinterMessage(5, "IM", -1, ""));
                    return false;
                }

                String imagePath = CUtil.normalizePath(tagText.value);
                if (imagePath.startsWith("/") == false) {
                    imagePath = basePath2 + "/" + imagePath;
                }

                String mode = tagArgs[4];
                // Modes 2 and 3 skip silently when the name is blank or the file is missing. Modes
                // 0 and 1 report an open error instead.
                if ((mode.equals("2")) || (mode.equals("3"))) {
                    //cflag 2 or 3: skip silently when the name is blank or the file is missing
                    if (tagText.value.length() == 0) {
                        return true;
                    }

                    if (CUtil.fileExists(imagePath) == false) {
                        return true;
                    }
                }

                Bitmap bitmap;
                try {
                    bitmap = BitmapFactory.decodeStream(new FileInputStream(imagePath));
                } catch (Exception ex) {
                    logError(810, "Error opening image file for printing!\r\n" + ex.getMessage());
                    return false;
                }

                double top = CUtil.StringToDouble(tagArgs[1]);
                int width = CUtil.StringToInt(tagArgs[2]);
                int height = CUtil.StringToInt(tagArgs[3]);

                // Fitting into a 0 by 0 box is meaningless, so the image falls back to its natural
                // size.
                if (((mode.equals("1")) || (mode.equals("3"))) && (width == 0) && (height == 0)) {
                    mode = "0";
                }

                if ((mode.equals("1")) || (mode.equals("3"))) {
                    DoubleHolder fitWidth = new DoubleHolder(width);
                    DoubleHolder fitHeight = new DoubleHolder(height);
                    // The natural size in units is pixels divided by dotsPerUnit. With 400 pixels
                    // and dotsPerUnit 8, that is 50 units.
                    fitSize((bitmap.getWidth() / dotsPerUnit), (bitmap.getHeight() / dotsPerUnit), fitWidth.value, fitHeight.value, fitWidth, fitHeight);
                    width = (int) fitWidth.value;
                    height = (int) fitHeight.value;
                }

                if (width == 0) {
                    width = (int) (bitmap.getWidth() / dotsPerUnit);
                }
                if (height == 0) {
                    height = (int) (bitmap.getHeight() / dotsPerUnit);
                }

                // Rescales only when the requested size differs from the natural size. The new
                // pixel size is units times dotsPerUnit.
                if ((width != (bitmap.getWidth() / dotsPerUnit)) || (height != (bitmap.getHeight() / dotsPerUnit))) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) (width * dotsPerUnit), (int) (height * dotsPerUnit), true);
                }

                // A top of 0 or more feeds down to that position. A top of -1 stays on the current
                // line, and any other negative top starts a new line.
                if (top >= 0.0) {
                    // A target above the current position gives no backward feed; the gap is
                    // clamped to 0.
                    double gap = Math.floor(top - xPosition);
                    if (gap < 0.0) {
                        gap = 0.0;
                    }
                    if (gap > 0.0) {
                        //cfeed down in steps of at most 255 dots (ESC 3 n), then restore default spacing (ESC 2)
                        while (gap > 0.0) {
                            // Each ESC 3 n step must keep n at 255 or below. With dotsPerUnit 8, a
                            // step is at most floor(255/8) = 31 units, which is 248 dots. A gap of
                            // 70 feeds 31, 31 and then 8 units.
                            double step = Math.min(Math.floor(255.0 / dotsPerUnit), gap);
                            appendText(esc + "3" + encodeShort((int) (dotsPerUnit * step)) + "\n");
                            gap = gap - step;
                            xPosition = step + xPosition;
                        }
                        appendText(esc + "2");
                    }
                } else if (top != -1.0) {
                    appendText("\n");
                }

                // A following barcode whose top is below -1 advances by this height.
                lineSpacing2 = height;

                int pixelWidth = bitmap.getWidth();
                int pixelHeight = bitmap.getHeight();

                Math.ceil(pixelWidth / 8.0);

                if ((pixelWidth != 0) && (pixelHeight != 0) && (bitmap != null)) {

                    // From here on the bitmap that gets printed is the saved temporary file, not
                    // the source image.
                    imagePath = basePath2 + "/K_PRINT_TEMP.BMP";

                    try {
                        CUtil.saveBitmap(bitmap, CDadosCarregados.modeSerial, true, imagePath, false);
                    } catch (Exception ex) {
                    }

                }

                // The line spacing is set to 24 dots while the bitmap rows are printed, and ESC 2
                // restores the default afterwards.
                appendText(esc + "3" + String.valueOf('\u0018'));

                boolean printed = printBmpFile(imagePath, (CUtil.StringToDouble(tagArgs[0]) + leftMargin) * dotsPerUnit);

                appendText(esc + "2");

                return printed;
            }

            // Fourteen arguments are needed. Argument 13 chooses printer-native barcode commands
            // over a rendered bitmap.
            if (tag.value.equalsIgnoreCase("IB")) {

                if (argCount.value != 14) {
                    logError(962, CDadosCarregados.buildPrinterMessage(5, "IB", -1, ""));
                    return false;
                }

                String barcodeText = applyCharMap(formatFieldValue(tagArgs[0], tagArgs[1], "N", "-1"));

                // An empty barcode value prints nothing and still counts as success.
                if (barcodeText.equals("")) {
                    return true;
                }

                int barcodeType = CUtil.StringToInt(tagArgs[2]);
                int left = CUtil.StringToInt(tagArgs[3]);
                double top = CUtil.StringToDouble(tagArgs[4]);
                double barcodeWidth = CUtil.StringToDouble(tagArgs[5]);
                double barcodeHeight = CUtil.StringToDouble(tagArgs[6]);
                boolean showText = ((tagArgs[7].equals("1")) || (tagArgs[7].equals("Y")));
                int barcodeParam = CUtil.StringToInt(tagArgs[8]);
                double barcodeSize = CUtil.StringToDouble(tagArgs[9]);
                int rotation = CUtil.StringToInt(tagArgs[10]);
                boolean barcodeFlag = ((tagArgs[11].equals("1")) || (tagArgs[11].equals("Y")));
                int barcodeOptions = CUtil.StringToInt(tagArgs[12]);
                boolean useNative = ((tagArgs[13].equals("1")) || (tagArgs[13].equals("Y")));

                double y;
                // A top of 0 or more is relative to baseY. A top of -1 reuses the current
                // position. Any other negative top first advances by the height of the previous
                // image or barcode.
                if (top >= 0.0) {
                    y = top + baseY;
                } else if (top == -1.0) {
                    y = xPosition;
                } else {
                    xPosition = xPosition + lineSpacing2;
                    y = xPosition;
                }

                lineSpacing2 = barcodeHeight;

                if (useNative) {

                    String commands = buildBarcode(barcodeText, barcodeType, (int) (left + leftMargin), (int) y, (int) barcodeWidth, (int) barcodeHeight, showText, barcodeParam, (int) barcodeSize, rotation, barcodeFlag, barcodeOptions);

                    if (commands != "") {

                        appendText(commands);

                        return true;
                    }

                }

                //cfall back to rendering the barcode into a bitmap file

                try {
                    new File(CUtil.withPathSeparator(basePath, false) + "KPrinter_Temp").mkdirs();
                } catch (Exception ex) {}
                // The counter gives every fallback bitmap in this render its own file name.
                String tempFile = CUtil.normalizePath(CUtil.withPathSeparator(basePath, false) + "KPrinter_Temp\\KPrinter_TempFile_" + CUtil.intToString(tempFileCounter) + ".bmp");

                tempFileCounter++;

                // The bitmap renderer only gets quarter turns, and any other angle is rendered
                // unrotated.
                int bitmapRotation = ((rotation != 90) && (rotation != 180) && (rotation != 270)) ? 0 : rotation;

                String error = renderBarcode(tempFile, barcodeText, barcodeType, (int) (dotsPerUnit * barcodeWidth), (int) (dotsPerUnit * barcodeHeight), showText, barcodeParam, barcodeSize, bitmapRotation, barcodeOptions, barcodeFlag, 1);

                if (error.equals("") == false) {
                    logError(963, CDadosCarregados.getPrinterMessage(23) + "\r\n" + error);
                    return false;
                }

                appendText(esc + "3" + String.valueOf('\u0018'));

                boolean printed = printBmpFile(tempFile, (left + leftMargin) * dotsPerUnit);

                appendText(esc + "2");

                return printed;
            }

            if (tag.value.equalsIgnoreCase("CT")) {

                if (argCount.value != 4) {
                    logError(964, CDadosCarregados.buildPrinterMessage(5, "CT", -1, ""));
                    return false;
                }

                // While appending, text is collected for /AP to print, not printed here.
                tagText.value = applyCharMap(tagText.value);

                if (appending == true) {
                    accumulatedText = accumulatedText + tagText.value;
                    return true;
                }

                return printCell(tagText.value, tagArgs[0], tagArgs[1], tagArgs[2], tagArgs[3]);
            }

            if (tag.value.equalsIgnoreCase("CA")) {

                if (argCount.value != 8) {
                    logError(965, CDadosCarregados.buildPrinterMessage(5, "CA", -1, ""));
                    return false;
                }

                // Arguments 0, 1, 2 and 7 select and format the value. Arguments 3 to 6 position
                // the cell.
                String s = applyCharMap(formatFieldValue(tagArgs[0], tagArgs[1], tagArgs[2], tagArgs[7]));

                if (appending == true) {
                    accumulatedText = accumulatedText + s;
                    return true;
                }

                return printCell(s, tagArgs[3], tagArgs[4], tagArgs[5], tagArgs[6]);
            }

            // This is a multi-line cell. Argument 6 is the wrap width passed to nextLine, and
            // argument 8 is the maximum height.
            if (tag.value.equalsIgnoreCase("CM")) {

                if (argCount.value != 9) {
                    logError(966, CDadosCarregados.buildPrinterMessage(5, "CM", -1, ""));
                    return false;
                }

                StringHolder cellText = new StringHolder(formatFieldValue(tagArgs[0], tagArgs[1], tagArgs[2], tagArgs[7]));

                double maxHeight = CUtil.StringToDouble(tagArgs[8]);

                cellText.value = applyCharMap(cellText.value);

                if (appending == true) {
                    accumulatedText = accumulatedText + cellText.value;
                    return true;
                }

                if (maxHeight >= 0.0) {

                    // The limit is fixed from the position at the start. Each printed line moves
                    // xPosition toward it.
                    double limit = xPosition + maxHeight;

                    cellText.value = normalizeNewlines(cellText.value);

                    String line = nextLine(cellText, (int) (CUtil.StringToDouble(tagArgs[6])));

                    String lineTop = tagArgs[5];

                    //cprint lines only while they fit within the given height
                    if ((line.equals("") == false) && !(xPosition + currentLineHeight >= limit)) {

                        while ((line.equals("") == false) && (xPosition + currentLineHeight < limit)) {

                            if ((line.equals("") == false) && (printCell(line, tagArgs[3], tagArgs[4], lineTop, tagArgs[6]) == false)) {
                                return false;
                            }

                            line = nextLine(cellText, (int) (CUtil.StringToDouble(tagArgs[6])));

                            // Lines after the first use top -2, so each one goes below the
                            // previous line.
                            lineTop = "-2";
                        }

                        return true;
                    }

                    // If not even the first line fits, an empty cell is printed in its place.
                    return printCell("", tagArgs[3], tagArgs[4], tagArgs[5], tagArgs[6]);
                }

                //cprint until all text is printed

                cellText.value = normalizeNewlines(cellText.value);

                String line = nextLine(cellText, (int) (CUtil.StringToDouble(tagArgs[6])));

                boolean firstLine = true;

                while ((line.equals("") == false) || (cellText.value.equals("") == false)) {

                    if (firstLine == true) {
                        firstLine = false;
                    } else {

                        if (tagArgs[5].equals("-1")) {
                            // This writes into the caller's argument array, so later reads of
                            // argument 5 see -2.
                            tagArgs[5] = "-2";
                        }

                        baseY += getLineHeight();
                    }

                    if (printCell(line, tagArgs[3], tagArgs[4], tagArgs[5], tagArgs[6]) == false) {
                        return false;
                    }

                    line = nextLine(cellText, (int) (CUtil.StringToDouble(tagArgs[6])));

                }

                return true;
            }

            if (tag.value.equalsIgnoreCase("DN")) {

                if (argCount.value != 5) {
                    logError(967, CDadosCarregados.buildPrinterMessage(5, "DN", -1, ""));
                    return false;
                }

                // The text is printed only on the repeat matching argument 0; other repeats return
                // true and print nothing.
                if (repeatCount != CUtil.StringToInt(tagArgs[0])) {
                    return true;
                }

                tagText.value = applyCharMap(tagText.value);

                if (appending == true) {
                    accumulatedText = accumulatedText + tagText.value;
                    return true;
                }

                return printCell(tagText.value, tagArgs[1], tagArgs[2], tagArgs[3], tagArgs[4]);
            }

            if (tag.value.equalsIgnoreCase("AP")) {

                if (argCount.value != 0) {
                    logError(971, CDadosCarregados.buildPrinterMessage(5, "AP", -1, ""));
                    return false;
                }

                // Starts a fresh accumulation. Text added by CT, CA, CM, DN, BR, DA, HA, PN and PT
                // is held until /AP.
                accumulatedText = "";
                appending = true;

                return true;
            }

            if (tag.value.equalsIgnoreCase("/AP")) {

                if (argCount.value != 4) {
                    logError(972, CDadosCarregados.buildPrinterMessage(5, "/AP", -1, ""));
                    return false;
                }

                // Appending stops before printing, so the accumulated text goes to printCell and
                // not back into accumulatedText.
                appending = false;

                return printCell(accumulatedText, tagArgs[0], tagArgs[1], tagArgs[2], tagArgs[3]);
            }

            if (tag.value.equalsIgnoreCase("BR")) {

                if ((argCount.value != 0) && (argCount.value != 1)) {
                    logError(973, CDadosCarregados.buildPrinterMessage(5, "BR", -1, ""));
                    return false;
                }

                int breakCount = 1;

                if (argCount.value == 1) {
                    // A fractional count is truncated, so 2.7 gives 2 breaks. A count of 0 or less
                    // adds no breaks.
                    breakCount = (int) CUtil.StringToDouble(tagArgs[0]);
                }

                if (appending == true) {
                    for (int n = 0; n < breakCount; n++) {
                        accumulatedText = accumulatedText + "\n";
                    }

                    return true;
                }

                for (int n = 0; n < breakCount; n++) {
                    appendText("\n");
                }

                return true;
            }

            if (tag.value.equalsIgnoreCase("DA")) {

                if (argCount.value != 4) {
                    logError(974, CDadosCarregados.buildPrinterMessage(5, "DA", -1, ""));
                    return false;
                }

                StringHolder dateText = new StringHolder("");
                CUtil.fillNowDateTime(dateText, new StringHolder(""));
                dateText.value = CUtil.formatDateByPattern(dateText.value, dateFormat);

                if (appending == true) {
                    accumulatedText = accumulatedText + dateText.value;
                    return true;
                }

                return printCell(dateText.value, tagArgs[0], tagArgs[1], tagArgs[2], tagArgs[3]);
            }

            if (tag.value.equalsIgnoreCase("HA")) {

                if (argCount.value != 4) {
                    logError(975, CDadosCarregados.buildPrinterMessage(5, "HA", -1, ""));
                    return false;
                }

                StringHolder dateText = new StringHolder("");
                StringHolder timeText = new StringHolder("");
                CUtil.fillNowDateTime(dateText, timeText);
                timeText.value = CUtil.formatTimeByPattern(timeText.value, timeFormat);

                if (appending == true) {
                    accumulatedText = accumulatedText + timeText.value;
                    return true;
                }

                return printCell(timeText.value, tagArgs[0], tagArgs[1], tagArgs[2], tagArgs[3]);
            }

            if (tag.value.equalsIgnoreCase("PN")) {

                if (argCount.value != 4) {
                    logError(976, CDadosCarregados.buildPrinterMessage(5, "PN", -1, ""));
                    return false;
                }

                String s = CUtil.intToString(pageNumber);

                if (appending == true) {
                    accumulatedText = accumulatedText + s;
                    return true;
                }

                return printCell(s, tagArgs[0], tagArgs[1], tagArgs[2], tagArgs[3]);
            }

            if (tag.value.equalsIgnoreCase("PT")) {

                if (argCount.value != 4) {
                    logError(977, CDadosCarregados.buildPrinterMessage(5, "PT", -1, ""));
                    return false;
                }

                String s = CUtil.intToString(pageTotal);

                if (appending == true) {
                    accumulatedText = accumulatedText + s;
                    return true;
                }

                return printCell(s, tagArgs[0], tagArgs[1], tagArgs[2], tagArgs[3]);
            }

            if (tag.value.equalsIgnoreCase("NC")) {

                if (argCount.value != 0) {
                    logError(978, CDadosCarregados.buildPrinterMessage(5, "NC", -1, ""));
                    return false;
                }

                // The text is passed through raw, without the character map the other text tags
                // apply.
                appendText(tagText.value);

                return true;
            }

            if (tag.value.equalsIgnoreCase("TP")) {

                if (argCount.value != 0) {
                    logError(980, CDadosCarregados.buildPrinterMessage(5, "TP", -1, ""));
                    return false;
                }

                // Same page change as EP, but it never runs the reserved pass. After the pass it
                // continues into the tag chain below, which returns true.
                appendText("\n");
                xPosition = 0.0;
                pageNumber++;

                if (runPass() == false) {
                    return false;
                }

            }
        }

    //cpage header, footer, destination and list tags

        boolean returnValue;

        if (tag.value.equalsIgnoreCase("PH")) {

            inPlaceholder = true;

            returnValue = true;

        } else if (tag.value.equalsIgnoreCase("/PH")) {

            inPlaceholder = false;

            if (tagStack.equals("")) {
                returnValue = true;
            } else {
                // This drops the trailing characters up to and including the last "<".
                while (tagStack.endsWith("<") == false) {
                    tagStack = CUtil.left(tagStack, tagStack.length() - 1);
                }
                tagStack = CUtil.left(tagStack, tagStack.length() - 1);
                returnValue = true;
            }

        } else if (tag.value.equalsIgnoreCase("PF")) {

            // From now on EP no longer runs the reserved pass.
            autoFooter = true;

            baseY = 0.0;

            returnValue = true;

        } else if (tag.value.equalsIgnoreCase("/PF")) {

            returnValue = true;

        } else if (tag.value.equalsIgnoreCase("PD")) {

            if (argCount.value != 1) {
                logError(981, CDadosCarregados.buildPrinterMessage(5, "PD", -1, ""));
                returnValue = false;
            } else {
                // The tag argument is 1-based, while the arrays are 0-based. The index is recorded
                // in destRef so that /PD reads it back.
                int index = ensureFieldCapacity(CUtil.StringToInt(tagArgs[0]) - 1);
                appendToText[index] = true;
                destNames[index] = "";
                CUtil.appendField(destRef, CUtil.intToString(index));
                returnValue = true;
            }

        } else if (tag.value.equalsIgnoreCase("/PD")) {

            StringHolder indexText = new StringHolder("0");
            CUtil.splitFirstField(destRef, indexText);
            int index = CUtil.StringToInt(indexText.value);
            appendToText[index] = false;
            if (destNames[index].equals("")) {
                returnValue = true;
            } else {
                while (destNames[index].endsWith("<") == false) {
                    destNames[index] = CUtil.left(destNames[index], destNames[index].length() - 1);
                }
                destNames[index] = CUtil.left(destNames[index], destNames[index].length() - 1);
                returnValue = true;
            }

        } else if (tag.value.equalsIgnoreCase("LP")) {

            if (argCount.value != 2) {
                logError(177, CDadosCarregados.buildPrinterMessage(5, "LP", -1, ""));
                returnValue = false;
            } else {
                // Argument 1 is the section height that runRecordLoop adds to baseY for each
                // record.
                int index = ensureFieldCapacity(CUtil.StringToInt(tagArgs[0]) - 1);
                sectionHeights[index] = CUtil.StringToDouble(tagArgs[1]);
                listActive[index] = true;
                backTexts[index] = "";
                CUtil.appendField(detailHolder, CUtil.intToString(index));
                returnValue = true;
            }

        } else if (tag.value.equalsIgnoreCase("/LP")) {

            StringHolder indexText = new StringHolder("0");
            CUtil.splitFirstField(detailHolder, indexText);
            int index = CUtil.StringToInt(indexText.value);
            listActive[index] = false;
            if (backTexts[index].equals("")) {
                returnValue = true;
            } else {
                while ((backTexts[index].endsWith("<") == false) && (backTexts[index].equals("") == false)) {
                    backTexts[index] = CUtil.left(backTexts[index], backTexts[index].length() - 1);
                }
                backTexts[index] = CUtil.left(backTexts[index], backTexts[index].length() - 1);
                //crun the record loop unless a field is selected
                returnValue = (anyFieldSelected() == false) ? runRecordLoop(index) : true;
            }

        } else {

            returnValue = true;

        }

        return returnValue;
    }

    /**
     * Runs one page pass with passState 0, then one indexed pass for each field whose record loop
     * state is 0 or more. The loop ending on a false from executeCommand is not reported as
     * failure; only a failed indexed pass returns false.
     */
    boolean runPass() {

        boolean result = false;
        StringHolder tag = new StringHolder("");
        String[] tagParams = new String[60];
        IntHolder tagParamCount = new IntHolder(0);

        passState = 0;

        boolean tempCommand = executeCommand(tag, tagParams, tagParamCount);

        while (tempCommand == true) {
            if (active == false) {
                tempCommand = executeCommand(tag, tagParams, tagParamCount);
            } else {
                tempCommand = executeCommand(tag, tagParams, tagParamCount);
            }
        }

        passState = -1;

        for (int i = 0; i < fieldCount; i++) {
            if ((recordLoopState[i] >= 0) && (runIndexedPass(i) == false)) {
                return result;
            }
        }

        result = true;
        return result;
    }

    /**
     * Always returns true. It does nothing when reservedHeight is 0. baseY restarts at 0 for the
     * reserved area.
     */
    boolean runReservedPass() {

        if (reservedHeight != 0.0) {

            StringHolder tag = new StringHolder("");
            String[] tagParams = new String[60];
            IntHolder tagParamCount = new IntHolder(0);

            reservedPass = 0;
            baseY = 0.0;

            boolean tempCommand = executeCommand(tag, tagParams, tagParamCount);

            while (tempCommand == true) {
                if (active == false) {
                    tempCommand = executeCommand(tag, tagParams, tagParamCount);
                } else {
                    tempCommand = executeCommand(tag, tagParams, tagParamCount);
                }
            }

            reservedPass = -1;
        }

        return true;
    }

    /**
     * Runs the tags once per record until the cursor reports end of data, moving baseY down by the
     * section height after each record. The final subtraction leaves baseY one section short. For
     * 3 records of height 10, that is +30 and then -10, a net 20. With no records, the net move is
     * -10.
     */
    boolean runRecordLoop(int listIndex) {

        StringHolder tag = new StringHolder("");
        String[] tagParams = new String[60];
        IntHolder tagParamCount = new IntHolder(0);

        recordLoopState[listIndex] = 0;

        while (recordCursors[listIndex].endOfData == false) {

            boolean tempCommand = executeCommand(tag, tagParams, tagParamCount);

            while (tempCommand == true) {
                if (active == false) {
                    tempCommand = executeCommand(tag, tagParams, tagParamCount);
                } else {
                    tempCommand = executeCommand(tag, tagParams, tagParamCount);
                }
            }

            baseY += sectionHeights[listIndex];
            recordLoopState[listIndex] = 0;
            CUtil.moveNext(recordCursors[listIndex]);
        }

        baseY -= sectionHeights[listIndex];
        recordLoopState[listIndex] = -1;

        return true;
    }

    /**
     * Always returns true; indexedPassState is 0 only while the pass runs.
     */
    boolean runIndexedPass(int backStream) {

        StringHolder tag = new StringHolder("");
        String[] tagParams = new String[60];
        IntHolder tagParamCount = new IntHolder(0);

        indexedPassState[backStream] = 0;

        boolean tempCommand = executeCommand(tag, tagParams, tagParamCount);

        while (tempCommand == true) {
            if (active == false) {
                tempCommand = executeCommand(tag, tagParams, tagParamCount);
            } else {
                tempCommand = executeCommand(tag, tagParams, tagParamCount);
            }
        }

        indexedPassState[backStream] = -1;

        return true;

    }

    /**
     * Builds the ESC ! print mode from the font name, bold and underline. Sizes above 2 also get a
     * GS ! character size.
     */
    void applyFontStyle() {

        byte printMode = 0;
        // A name starting with 1, b or B gives mode 1, 2 gives 2, 3 gives 3, and anything else
        // gives 0.
        if (!fontName.startsWith("1") && !fontName.startsWith("b") && !fontName.startsWith("B")) {
            if (fontName.startsWith("2")) {
                printMode = (byte) 2;
            } else if (fontName.startsWith("3")) {
                printMode = (byte) 3;
            }
        } else {
            printMode = (byte) 1;
        }
        if (bold) {
            printMode |= 8;
        }
        if (underline) {
            printMode |= 0x80;
        }
        // Sizes outside 1 to 8 reset to 1, including sizes above 8. The clamped and floored value
        // is stored back into fontSize.
        if (fontSize < 1.0) {
            fontSize = 1.0;
        } else if (fontSize > 8.0) {
            fontSize = 1.0;
        }
        fontSize = Math.floor(fontSize);
        // Size 2 uses the ESC ! double height and double width bits, 0x10 and 0x20.
        if (fontSize == 2.0) {
            printMode = (byte) ((byte) (printMode | 0x10) | 0x20);
        }

        //cESC ! selects the print mode, GS ! the character size
        String esc = String.valueOf('\u001b');
        String gs = String.valueOf('\u001d');
        appendText(esc + "!" + String.valueOf((char) printMode));
        // For GS !, the high nibble is the width multiplier minus 1 and the low nibble is the
        // height multiplier minus 1. So 34 is 0x22, three times each way, and 119 is 0x77, eight
        // times.
        if (fontSize > 2.0) {
            if (fontSize == 3.0) {
                printMode = 34;
            } else if (fontSize == 4.0) {
                printMode = 51;
            } else if (fontSize == 5.0) {
                printMode = 68;
            } else if (fontSize == 6.0) {
                printMode = 85;
            } else if (fontSize == 7.0) {
                printMode = 102;
            } else if (fontSize == 8.0) {
                printMode = 119;
            }
            appendText(gs + "!" + String.valueOf((char) printMode));
        }
    }

}
