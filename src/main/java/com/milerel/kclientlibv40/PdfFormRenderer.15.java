package com.milerel.kclientlibv40;

import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.util.Arrays;

// Lays out forms as PDF pages and prints them as ESC printer graphics.
public class PdfFormRenderer {

    PdfDocument.PageInfo pageInfo;
    PdfDocument.Page pdfPage;
    CMyFormDlg formDlg;
    FormContext formContext;
    PdfDocument pdfDocument;
    boolean documentOpen;
    boolean pageOpen;
    String basePath;
    TextFileReader textFile;
    String templateName;
    int fieldCount;
    String[] fieldNames;
    String[] fieldValues;
    HPDFDOC pdfDoc;
    String outputFileName;
    String imagePath;
    int pageCount;
    double fixedLength;
    String tagStack;
    int passState;
    int reservedState;
    int pageNumber;
    double xPosition;
    double baseY;
    boolean active;
    boolean autoFooter;
    int repeatCount;
    String fontName;
    double fontSize;
    double pageHeight;
    double pageWidth;
    double topMargin;
    double bottomMargin;
    double lineSpacing2;
    boolean italic;
    boolean bold2;
    boolean underline;
    boolean strikeThrough;
    int color;
    double scale;
    boolean aborted;
    boolean abortRequested;
    int[] blockStates;
    int[] backPositions;
    double[] sectionHeights;
    Section[] sections;
    int byteCount;
    String pdfFileName;


    boolean createPage() {
        // Page size goes to the PDF multiplied by scale; measureTextWidth divides by scale to get
        // back to layout units.
        return pdfDoc.NewPDFPage(pageWidth * scale, pageHeight * scale, fontSize);
    }


    float measureTextWidth(String text) {
        return (float)(pdfDoc.GetTextWidth(text) / scale);
    }


    // Removes from the buffer and returns the next line that fits in maxWidth.
    String takeLine(StringHolder buffer, float maxWidth) {
        boolean  bFits;
        String   line;
        float    wordWidth;
        int      pos;


        // An empty buffer gives an empty line.
        if (buffer.value.equals(""))
            line = "";
        else {
            // A carriage return ends the line only when the text before it fits; otherwise the
            // text is wrapped at spaces and the return stays in the buffer.
            pos = buffer.value.indexOf('\r');
            if (pos < 0 || measureTextWidth(CUtil.left(buffer.value, pos)) > maxWidth) {
                pos = buffer.value.indexOf(' ');
                if (pos < 0) {
                    // With no space left, the text is cut to the width and the rest of the buffer
                    // is dropped.
                    line = truncateToWidth(buffer.value, maxWidth);
                    buffer.value = "";
                } else {
                    line = CUtil.left(buffer.value, pos);
                    buffer.value = CUtil.mid(buffer.value, pos + 1);
                    // A first word wider than maxWidth is cut to fit and its cut-off part is lost;
                    // the following words stay in the buffer.
                    bFits = !(measureTextWidth(line) > maxWidth);
                    if (bFits) {
                        // add words while they fit:
                        while (true) {
                            pos = buffer.value.indexOf(' ');
                            if (pos < 0)
                                wordWidth = measureTextWidth(line + " " + buffer.value);
                            else
                                wordWidth = measureTextWidth(line + " " + CUtil.left(buffer.value, pos));
                            if (wordWidth > maxWidth) {
                                // The word that does not fit stays in the buffer for the next
                                // line.
                                return line;
                            } else if (pos < 0) {
                                line = line + " " + buffer.value;
                                buffer.value = "";
                                return line;
                            } else {
                                line = line + " " + CUtil.left(buffer.value, pos);
                                buffer.value = CUtil.mid(buffer.value, pos + 1);
                            }
                        }
                    } else
                        line = truncateToWidth(line, maxWidth);
                }
            } else {
                line = CUtil.left(buffer.value, pos);
                buffer.value = CUtil.mid(buffer.value, pos + 1);
            }
        }
        return line;

    }


    String alignRight(String line, float width) {
        double textWidth;
        int invalIdx;


        // A negative width is treated as 0.
        if (width < 0)
            width = 0;

        textWidth = pdfDoc.GetTextWidth(line) / scale;


        if (textWidth > width) {
            while (textWidth > width) {
                invalIdx = line.length() - 1;
                line = CUtil.left(line, invalIdx);
                textWidth = pdfDoc.GetTextWidth(line) / scale;
            }
        } else if (textWidth < width) {
            // Pads on the left until the width is reached, then drops one space, so the result
            // never overshoots but may fall up to one space short.
            while (textWidth < width) {
                line = " " + line;
                textWidth = pdfDoc.GetTextWidth(line) / scale;
            }
            line = CUtil.right(line, line.length() - 1);
        }
        return line;
    }


    String truncateToWidth(String line, float width) {
        double textWidth;

        if (width < 0)
            width = 0;

        textWidth = pdfDoc.GetTextWidth(line) / scale;

        if (textWidth > width) {
            while (textWidth > width) {
                int invalIdx = line.length() - 1;
                line = CUtil.left(line, invalIdx);
                textWidth = pdfDoc.GetTextWidth(line) / scale;
            }
        }
        return line;
    }


    String centerText(String line, float width) {
        double textWidth;


        if (width < 0)
            width = 0;

        textWidth = pdfDoc.GetTextWidth(line) / scale;

        if (textWidth > width) {
            while (textWidth > width) {
                int invalIdx = line.length() - 1;
                line = CUtil.left(line, invalIdx);
                textWidth = pdfDoc.GetTextWidth(line) / scale;
            }
        } else if (textWidth < width) {
            while (textWidth < width) {
                // One space is added on each side per step; the two trims below take one off each
                // end, keeping the text centred.
                line = " " + line + " ";
                textWidth = pdfDoc.GetTextWidth(line) / scale;
            }
            line = CUtil.right(line, line.length() - 1);
            line = CUtil.left(line, line.length() - 1);
        }
        return line;
    }


    boolean layoutItems() {
        StringHolder tag;
        String[] args;


        // Parse layout items:

        tag = new StringHolder("");
        args = new String[60];
        IntHolder nbrArgs = new IntHolder(0);

        passState = 0;
        while (processCommand2(tag, args, nbrArgs)) {
        }
        passState = -1;

        // Lay out items:

        for (int i = 0; i < fieldCount; i++) {
            // Only items with backPositions 0 or more, that is sections renderRow is in the middle
            // of, are laid out again.
            if (backPositions[i] >= 0)
                if (!layoutItem(i))
                    return false;
        }

        return true;
    }


    boolean layoutItem(int idx) {
        StringHolder tag;
        String[] args;


        // Lay out one item:

        tag = new StringHolder("");
        args = new String[60];
        IntHolder nbrArgs = new IntHolder(0);

        blockStates[idx] = 0;

        while (processCommand2(tag, args, nbrArgs)) {
        }

        blockStates[idx] = -1;
        return true;
    }


    boolean layoutFooter() {
        StringHolder tag;
        String[] args;


        // A fixedLength of 0 means no footer.
        if (fixedLength == 0)
            return true;

        // Layout footer:

        tag = new StringHolder("");
        args = new String[60];
        IntHolder nbrArgs = new IntHolder(0);

        reservedState = 0;
        baseY = 0;

        while (processCommand2(tag, args, nbrArgs)) {
        }

        reservedState = -1;
        return true;
    }


    boolean renderRow(int idx) {
        StringHolder tag;
        String[] args;


        // Render the rows of one section:

        tag = new StringHolder("");
        args = new String[60];
        IntHolder nbrArgs = new IntHolder(0);

        // backPositions stays 0 while the section's records are rendered, which makes layoutItems
        // repeat the section on each new page; -1 at the end stops that.
        backPositions[idx] = 0;
        abortRequested = false;

        // loop over the section's records:
        while (!sections[idx].isValid) {
            // make sure we don't overlap the rest of the page:
            if (sectionHeights[idx] > 0)
                ensureSpace(-2, sectionHeights[idx], tagStack.equals(""));
            while (processCommand2(tag, args, nbrArgs)) {
            }
            baseY += sectionHeights[idx];
            backPositions[idx] = 0;
            CUtil.advance(sections[idx]);
        }

        abortRequested = false;
        // After n records baseY ends n - 1 heights below its start: 3 records of 10 give +20.
        baseY -= sectionHeights[idx];
        backPositions[idx] = -1;
        return true;
    }



    @SuppressWarnings("ConstantConditions")
    boolean ensureSpace(double bottomY, double height, boolean bSupressable) {
        double limitY, usableY;

        // This routine ensures that a proposed rectangle will fit on the
        // current page. If it would not, it lays out the footer, creates a
        // new page, lays out the page items again and restores the font
        // settings. Returns FALSE only when one of these steps fails.

        // bottomY = a Y value (from top of page) that one does not
        //    want to go beyond, or:
        //      -1 to check xPosition + height instead
        //      -2 to check xPosition + height + lineSpacing2 instead (used for table headers)
        // height = the height of the object.
        //      (baseY + bottomY + height is checked otherwise)
        // bSupressable: stored in abortRequested while the new page is laid out

        if (pageHeight <= 0)
            return true; // no page limit defined


        // determine limit Y:

        usableY = pageHeight - topMargin - bottomMargin;

        // The fixed length applies only outside the footer; while the footer is laid out
        // (reservedState 0) the whole usable height is the limit.
        if (!autoFooter && fixedLength != 0 && reservedState < 0)
            limitY = fixedLength;
        else
            limitY = usableY;

        limitY += 0.1; // adjust for imperfect measurements and rounding


        // see if there's enough space:

        if (bottomY == -1) {
            // check for X:
            if (limitY >= xPosition + height)
                return true; // there is enough space.
        } else if (bottomY == -2) {
            // check for X + lineSpacing:
            if (limitY >= xPosition + height + lineSpacing2)
                return true; // there is enough space.
        } else {
            // check for bottomY:
            if (limitY >= baseY + bottomY + height)
                return true; // there is enough space.
        }

        // going beyond limitY: create new page:

        // save current font and formatting settings for later restoration if necessary:

        boolean theBold = bold2;
        boolean theUnderline = underline;
        boolean theItalic = italic;
        boolean theStrikeThrough = strikeThrough;
        String theFontName = fontName;
        double theFontSize = fontSize;
        int theColor = color;

        // The footer is not laid out while already inside it, so a break during the footer does
        // not start a second footer.
        if (!autoFooter && reservedState < 0)
            if (!layoutFooter())
                return false;

        if (!createPage()) {
            logError(700, "ERROR: cannot create pdf page!");
            return false;
        }

        baseY = 0;
        xPosition = 0;
        pageNumber++;

        abortRequested = bSupressable;

        // layoutItems may change the font settings; the values saved above are put back
        // afterwards.
        if (!layoutItems())
            return false;


        // restore PDF font settings:

        if (bold2 != theBold)
            bold2 = theBold;

        if (underline != theUnderline)
            underline = theUnderline;

        if (italic != theItalic)
            italic = theItalic;

        if (strikeThrough != theStrikeThrough)
            strikeThrough = theStrikeThrough;

        // Only a name or size change needs applyFont; the style flags above are restored as fields
        // only.
        if (!fontName.equals(theFontName) || fontSize != theFontSize) {
            fontName = theFontName;
            fontSize = theFontSize;
            applyFont();
        }

        if (color != theColor) {
            color = theColor;
            pdfDoc.SetForeColor(Color.red(color), Color.green(color), Color.blue(color));
        }
        return true;
    }



    void drawText(double x, double y, String text) {
        byte[] data = CUtil.toBytes(text);
        byte[] buf = new byte[data.length + 1];
        System.arraycopy(data, 0, buf, 0, data.length);
        // A zero byte ends the copy passed to DrawText with the string.
        buf[data.length] = 0;
        pdfDoc.DrawText(text, buf, x, y + fontSize * .15); // adjustment for apparent position on printer;
    }


    void drawTextInBox(double left, double top, double right, double bottom, String align, String text) {
        byte[] data = CUtil.toBytes(text);
        byte[] buf = new byte[data.length + 1];
        System.arraycopy(data, 0, buf, 0, data.length);
        buf[data.length] = 0;
        // adjustment for apparent position on printer:
        pdfDoc.DrawText2(text, buf, left, top + fontSize * .15, right, bottom + fontSize * .15, align);
    }


    boolean printEscGraphics(String filename) {
        String bmpFile, prefix;

        prefix = Character.toString((char) 27);

        (new File(CUtil.getFolderPath(basePath, false) + "KPrinter_Temp")).mkdirs();
        imagePath = CUtil.fixPath(CUtil.getFolderPath(basePath, false) + "KPrinter_Temp\\KPrinter_ESC.BMP");

        pageCount = 1;

        if (!printDocument(filename, false, true, true, 8, false, ""))
            return false;

        if (!aborted) {
            // Pages run from 1 to pageCount - 1, so nothing is printed unless printDocument raises
            // pageCount above 1; with pageCount 3, pages 1 and 2 are sent.
            for (int page = 1; page < pageCount; ++page) {
                byteCount = 0;

                bmpFile = CUtil.fixPath(CUtil.getFolderPath(basePath, false) + "KPrinter_Temp\\KPrinter_ESC_" + CUtil.formatNumber(page, 3) + ".BMP");


                // Init printer:

                appendText(prefix + "3" + Character.toString((char) 24) + "\r\r"); // set line spacing

                if (!printBmpFile(bmpFile, 0))
                    return false;

                appendText(prefix + "@");

                if (!sendBuffered(512, CDadosCarregados.BYTES_SENT))
                    return false;
            }

            // Repeat printing if requested:

            repeatCount--;
            if (repeatCount > 0)
                return printEscGraphics(filename);
        }
        return true;
    }


    // Sends a BMP file to the printer as ESC bit image bands of 24 dots.
    boolean printBmpFile(String sFilename, double offset) {

        // open image file:

        boolean result = false;
        boolean isMonochrome;
        int width, height, endpos;
        int nbrBandColumns, nbrBands, maxBandBytes;
        short columnsValue;
        String prefix;

        TextFileReader file = new TextFileReader(1000);

        if (!file.openRaw(sFilename)) {
            logError(823, "Error opening temporary image file for printing!");
            return false;
        } else {
            ByteHolder ch = new ByteHolder((byte) 0);
            StringHolder s = new StringHolder("");
            StringHolder bmpSize = new StringHolder("");
            StringHolder bmpHeaderSize = new StringHolder("");
            StringHolder bmpWidth = new StringHolder("");
            StringHolder bmpHeight = new StringHolder("");

            do {
                if (file.readString(2, s) != 2) {
                    logError(824, "Invalid BMP file format!");
                    break;
                }
                if (!(s.value.equals("BM"))) {
                    logError(825, "Invalid BMP file format!");
                    break;
                }
                if (file.readString(8, s) != 8) {
                    logError(826, "Invalid BMP file format!");
                    break;
                }
                // These 4 bytes sit at offset 10 of the file, where BMP keeps the start of the
                // pixel data; the skip before the pixels uses the value as that offset.
                if (file.readString(4, bmpSize) != 4) {
                    logError(827, "Invalid BMP file format!");
                    break;
                }
                if (file.readString(4, bmpHeaderSize) != 4) {
                    logError(828, "Invalid BMP file format!");
                    break;
                }
                if (file.readString(4, bmpWidth) != 4) {
                    logError(829, "Invalid BMP file format!");
                    break;
                }
                if (file.readString(4, bmpHeight) != 4) {
                    logError(830, "Invalid BMP file format!");
                    break;
                }
                if (file.readString(2, s) != 2) {
                    logError(831, "Invalid BMP file format!");
                    break;
                }
                if (file.readString(2, s) != 2) {
                    logError(832, "Invalid BMP file format!");
                    break;
                }
                // Bits per pixel must be 1 (bytes 1, 0 little-endian); any other depth is
                // rejected, since each pixel is read below as a single bit.
                if (!(s.value.equals(Character.toString((char) 1) + Character.toString((char) 0)))) {
                    logError(832, "Invalid BMP file format!");
                    break;
                }

                int headerSize = (int) readLittleEndian(bmpHeaderSize.value, 4);
                // The 16 info-header bytes already read (size, width, height, planes, bit count)
                // are subtracted, so only the rest of the info header is skipped.
                endpos = headerSize - 16;
                if (file.readString(endpos, s) != endpos) {
                    logError(833, "Invalid BMP file format!");
                    break;
                }
                if (file.readString(1, s) != 1) {
                    logError(834, "Invalid BMP file format!");
                    break;
                }
                // The first byte of palette entry 0 decides polarity: when it is 0, a clear bit
                // prints as a dot, otherwise a set bit does.
                isMonochrome = (s.value.charAt(0) == 0);

                // skip the rest up to the pixel data:
                endpos = (int) readLittleEndian(bmpSize.value, 4) - 14 - headerSize - 1;
                // Skips to the pixel data: the offset minus the 14-byte file header, the info
                // header and the one palette byte already read. An offset of 62 with a 40-byte
                // header skips 7 bytes.
                if (file.readString(endpos, s) != endpos) {
                    logError(835, "Invalid BMP file format!");
                    break;
                }

                result = true; // got through beginning of file loading
                width = (int) readLittleEndian(bmpWidth.value, 4);
                height = (int) readLittleEndian(bmpHeight.value, 4);

                columnsValue = (short) width;
                // Example: width 100 needs 13 bytes per row, padded to 16.
                nbrBandColumns = (int) (Math.ceil(Math.ceil(width / 8.0) / 4.0) * 4.0); // row bytes, padded to 4
                // Example: height 100 gives 5 bands.
                nbrBands = (int) Math.ceil(height / 24.0);

                // Each column sends 3 bytes (24 dots), plus 12 for the command bytes of a band;
                // width 100 gives 312.
                maxBandBytes = width * 3 + 12;
                endpos = maxBandBytes * nbrBands + maxBandBytes;
                ensureBufferCapacity(endpos);

                int b1[] = new int[width];
                int b2[] = new int[width];
                int b3[] = new int[width];

                int[][] b = new int[3][];
                b[0] = b1;
                b[1] = b2;
                b[2] = b3;

                prefix = Character.toString((char) 27);
                int bytesSent = nbrBands * maxBandBytes;
                // byteCount rises here by nbrBands - 1 bands, drops by two bands per band sent and
                // rises by nbrBands + 1 bands at the end, so a complete image leaves it unchanged:
                // 5 bands of 312 give +1248, -3120, +1872.
                byteCount += bytesSent - maxBandBytes;

                int y, yy, n;
                int byteInc, bit, mask = 1;

                // the first band may be only partly filled:

                yy = 3 - 1;
                n = height % 24;
                // When height is not a multiple of 24, the first band starts n/8 bytes earlier and
                // n%8 bits higher, with n = height % 24.
                if (n > 0) {
                    yy -= n / 8;      // byte position
                    mask <<= n % 8;   // bit position
                }
                for (y = 1 - 1; y < height; ++y) {
                    // empty the cache for the current band:

                    Arrays.fill(b1, 0);
                    Arrays.fill(b2, 0);
                    Arrays.fill(b3, 0);

                    // process the lines of one band (up to 24 lines)

                    do {
                        // byteInc counts the bytes read for this row, so the padding loop below
                        // reads only what remains up to the padded row length.
                        byteInc = 0;
                        bit = 0;
                        for (n = 0; n < width; n += 8) {
                            file.readByte(ch);
                            ++byteInc;
                            // endpos is reused as the bit mask, from 128 down to 1, so pixels are
                            // taken most significant bit first.
                            endpos = 128;
                            for (int i1 = 0; i1 < 8; ++i1) {
                                // Bits past the image width in the last byte of a row are ignored.
                                if ((n + i1) < width)
                                {
                                    if (isMonochrome) {  // handle (invert) color table
                                        if ((CUtil.toUnsigned(ch.value) & endpos) == 0)
                                            b[yy][bit] |= mask;
                                    } else if ((CUtil.toUnsigned(ch.value) & endpos) != 0)
                                        b[yy][bit] |= mask;

                                    endpos >>= 1;
                                    ++bit;
                                }
                            }
                        }

                        // the next 4 byte boundary:
                        for (n = byteInc; n < nbrBandColumns; ++n)
                            file.readByte(ch);

                        if (mask == 128) {       // next byte position and bit position
                            mask = 1;
                            --yy;
                        } else
                            mask <<= 1;

                    } while ((yy >= 0) && (3 - 1 - yy) * 8 + y <= height);


                    // send:

                    appendText(
                            prefix + "$" + encodeShort((int) offset) // set absolute position
                                    + prefix + "*" // bit image

                                    + "!"

                                    + Character.toString((char) (columnsValue % 256)) // width
                                    + Character.toString((char) (columnsValue / 256)));

                    // Three bytes per column, in the order the band was built; the column count
                    // sent just before goes low byte first, so 600 is sent as 88 then 2.
                    for (n = 1 - 1; n < columnsValue; ++n) {
                        appendChar((char) b[0][n]);
                        appendChar((char) b[1][n]);
                        appendChar((char) b[2][n]);
                    }

                    // ESC J with 0 ends the band without feeding paper.
                    appendText(prefix + "J" + Character.toString((char) 0));

                    byteCount -= maxBandBytes * 2;

                    // With the ++y of the for loop, y moves on 24 rows per band.
                    y += 24 - 1;
                    yy = 3 - 1;
                    mask = 1;
                }
                byteCount += (nbrBands + 1) * maxBandBytes;
            } while (false);
            // The do/while(false) lets any header error break out with result still false; the
            // file is closed either way.
            file.close2();
        }
        return result;
    }


    boolean printEscRaster(String filename) {
        String bmpFile, prefix;

        prefix = Character.toString((char) 27);

        // determine page count and get image file:

        (new File(CUtil.getFolderPath(basePath, false) + "KPrinter_Temp")).mkdirs();
        imagePath = CUtil.fixPath(CUtil.getFolderPath(basePath, false) + "KPrinter_Temp\\KPrinter_ESC.BMP");

        pageCount = 1;

        if (!printDocument(filename, false, true, true, 8, false, ""))
            return false;

        if (!aborted) {
            for (int page = 1; page < pageCount; ++page) {
                byteCount = 0;

                bmpFile = CUtil.fixPath(CUtil.getFolderPath(basePath, false) + "KPrinter_Temp\\KPrinter_ESC_" + CUtil.formatNumber(page, 3) + ".BMP");


                // Init printer:

                appendText(prefix + "@");


                // Bitmap:
                if (!printBmpRaster(bmpFile))
                    return false;

                // Reset to defaults:

                appendText(prefix + "@");

                // Send file:

                if (!sendBuffered(512, CDadosCarregados.BYTES_SENT))
                    return false;
            }

            // Repeat printing if requested:

            repeatCount--;
            if (repeatCount > 0)
                return printEscRaster(filename);
        }

        return true;
    }
    
    
}
