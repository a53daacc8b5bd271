package com.milerel.kclientlibv40;

import android.graphics.pdf.PdfDocument;
import java.io.FileOutputStream;

/**
 * PDF Forms Renderer class
 */

public class PdfFormRenderer {

    int lineCount;
    int columnIndex;
    PdfDocument.Page page;
    double leftMargin;
    double bottomMargin;
    double topMargin;
    double pageHeight;
    double pageWidth;
    String fontName;
    boolean inPlaceholder;
    int repeatCount;
    boolean active;
    boolean aborted;
    boolean abortRequested;
    int passState;
    PdfDocument.PageInfo pageInfo;
    double xPosition;
    double baseY;
    int pageNumber;
    int pendingCount;
    int rowIndex;
    boolean bold;
    boolean italic;
    boolean underline;
    int byteCount;
    PdfDocument pdfDocument;
    String basePath;
    String carriageReturn;
    String dateFormat;
    String timeFormat;
    String decimalSeparator;
    String groupSeparator;
    TextFileReader reader;
    boolean autoFooter;
    boolean suppressed;
    String tagStack;
    double baseTop;
    double yPosition;
    double topMargin2;
    double offsetX;
    double offsetY;
    double dotsPerUnit;
    boolean bold2;
    double fontSize;
    String outputBuffer;
    RemoteSessionClient output;
    CMyFormDlg formDialog;
    double lineHeight;
    byte[] dataBuffer;
    boolean testMode;
    boolean drawn;

    boolean printBmp(String fileName) {

        TextFileReader reader = new TextFileReader(1000);
        if (!reader.openRaw(fileName)) {

            logError(991, "Error opening temporary image file for printing!");
            return false;
        }

        ByteHolder inputBuffer = new ByteHolder((byte) 0);
        StringHolder field = new StringHolder("");
        StringHolder fileSize = new StringHolder("");
        StringHolder headerSize = new StringHolder("");
        StringHolder nw = new StringHolder("");
        StringHolder nh = new StringHolder("");

        if (reader.readString(2, field) != 2) {

            logError(992, "Invalid BMP file format!");
            reader.close2();
            return false;
        }

        if (!field.value.equals("BM")) {

            logError(993, "Invalid BMP file format!");
            reader.close2();
            return false;
        }

        if (reader.readString(8, field) != 8) {

            logError(994, "Invalid BMP file format!");
            reader.close2();
            return false;
        }

        if (reader.readString(4, fileSize) != 4) {

            logError(995, "Invalid BMP file format!");
            reader.close2();
            return false;
        }

        if (reader.readString(4, headerSize) != 4) {

            logError(996, "Invalid BMP file format!");
            reader.close2();
            return false;
        }

        if (reader.readString(4, nw) != 4) {

            logError(997, "Invalid BMP file format!");
            reader.close2();
            return false;
        }

        if (reader.readString(4, nh) != 4) {

            logError(998, "Invalid BMP file format!");
            reader.close2();
            return false;
        }

        if (reader.readString(2, field) != 2) {

            logError(999, "Invalid BMP file format!");
            reader.close2();
            return false;
        }

        if (reader.readString(2, field) != 2) {

            logError(1000, "Invalid BMP file format!");
            reader.close2();
            return false;
        }

        // Only 1 bit per pixel images are supported
        if (!field.value.equals(String.valueOf((char) 1) + String.valueOf((char) 0))) {

            logError(1000, "Invalid BMP file format!");
            reader.close2();
            return false;
        }

        int c2 = (int) readLittleEndian(headerSize.value, 4);

        // Sixteen bytes of the info header have already been read: its size, width, height, planes
        // and bit count. The rest of the header is skipped.
        if (reader.readString(c2 - 16, field) != (c2 - 16)) {

            logError(1001, "Invalid BMP file format!");
            reader.close2();
            return false;
        }

        if (reader.readString(1, field) != 1) {

            logError(1002, "Invalid BMP file format!");
            reader.close2();
            return false;
        }

        // The first byte of palette entry 0 decides polarity: when it is 0, every pixel byte is
        // inverted before packing.
        boolean invert = field.value.charAt(0) == 0;

        int c3 = (int) readLittleEndian(fileSize.value, 4);
        // The four bytes read into fileSize sit at offset 10, which in the BMP layout is where
        // pixel data begins. This difference is therefore the palette length, less the one palette
        // byte already read. With a 40-byte header and a two-entry palette, 62 - 14 - 40 - 1 = 7
        // bytes are skipped.
        int imageSize = c3 - 14 - c2;
        imageSize--;

        if (reader.readString(imageSize, field) != imageSize) {

            logError(1003, "Invalid BMP file format!");
            reader.close2();
            return false;
        }

        int nRow = (int) readLittleEndian(nw.value, 4);
        int nCol = (int) readLittleEndian(nh.value, 4);
        // Bytes per line at 1 bit per pixel; a width of 100 gives 13.
        double rasterSize = Math.ceil((double) nRow / 8.0);
        int nRowSize = (int) rasterSize;
        double total = (double) nCol * rasterSize;
        int nRowSizeBytes = (int) Math.ceil(rasterSize / 4.0) * 4;

        final int lGroupSize = 255;
        String startGroupSequence = String.valueOf((char) 27);
        byte[] dataLineBytes = new byte[128];

        byte lastByte = 0;
        boolean over = false;

        // Each group of up to 255 lines is sent run-length packed: runs of equal bytes
        // and literal blocks of up to 128 bytes each
        groupLoop:
        while (nCol > 0) {

            // Each group starts with ESC 'v', the line count capped at 255 and the bytes per line.
            // The cap matches lGroupSize, so the header count equals the lines sent.
            String s = startGroupSequence + "v" + String.valueOf((char) ((nCol > 255) ? 255 : nCol)) + String.valueOf((char) nRowSize);
            appendText(s);
            boolean sameSequence = true;
            int sameCount = 0;
            int dataLineSize = 0;
            int dataLineCount = 0;

            while (true) {

                for (int col = 0; col < nRowSize; col++) {

                    if (!reader.readByte(inputBuffer)) {

                        // A short read ends the image. The partial line still counts, and pending
                        // blocks are flushed before leaving.
                        over = true;
                        break;
                    }

                    if (invert) {

                        inputBuffer.value = (byte) ~CUtil.byteToChar(inputBuffer.value);
                    }

                    if (sameSequence) {

                        sameSequence = false;
                        sameCount = 0;
                        dataLineBytes[0] = inputBuffer.value;
                        dataLineSize = 1;
                        lastByte = inputBuffer.value;

                    } else if (inputBuffer.value == lastByte) {

                        // The previous literal byte equals this one, so it leaves the literal and
                        // becomes the first byte of the run. The literal is flushed only if bytes
                        // remain in it.
                        if (dataLineSize > 1) {

                            dataLineSize--;
                            String s2 = String.valueOf((char) (dataLineSize - 1));
                            appendText(s2);
                            appendBytes(dataLineBytes, dataLineSize);
                        }
                        dataLineSize = 0;

                        // sameCount counts copies after the first byte, so a run of sameCount + 1
                        // bytes is sent as 256 - sameCount followed by the byte. Three equal bytes
                        // give 254.
                        sameCount++;

                        final int lMaxPackSize = 128;

                        // A run of 128 repeats is flushed, and sameSequence makes the next byte
                        // open a fresh block.
                        if (sameCount >= lMaxPackSize) {

                            String s2 = String.valueOf((char) (256 - sameCount));
                            appendText(s2);
                            appendByte(inputBuffer.value);
                            sameCount = 0;
                            sameSequence = true;
                        }

                    } else {

                        if (sameCount > 0) {

                            String s2 = String.valueOf((char) (256 - sameCount));
                            appendText(s2);
                            appendByte(lastByte);
                            sameCount = 0;
                        }

                        dataLineBytes[dataLineSize] = inputBuffer.value;
                        dataLineSize++;

                        final int lMaxPackSize = 128;

                        if (dataLineSize >= lMaxPackSize) {

                            // Literal blocks are headed by their length minus one, so a full block
                            // of 128 bytes sends 127.
                            String  s2 = String.valueOf((char) (dataLineSize - 1));
                            appendText(s2);
                            appendBytes(dataLineBytes, dataLineSize);
                            dataLineSize = 0;
                            sameSequence = true;
                        }

                        lastByte = inputBuffer.value;
                    }
                }

                // Runs and literal blocks carry on across line ends. They are flushed only when
                // the group reaches 255 lines or input ends.
                dataLineCount++;

                if ((dataLineCount < lGroupSize) && (!over)) {

                    continue;
                }

                if (sameCount > 0) {

                    String s2 = String.valueOf((char) (256 - sameCount));
                    appendText(s2);
                    appendByte(lastByte);
                }

                if (dataLineSize > 0) {

                    String s2 = String.valueOf((char) (dataLineSize - 1));
                    appendText(s2);
                    appendBytes(dataLineBytes, dataLineSize);
                }

                if (over) {

                    break groupLoop;
                }

                nCol -= dataLineCount;
                continue groupLoop;
            }
        }

        reader.close2();
        return true;
    }

    // Scales width and height by the same factor so that they fit the available size
    public static void fitSize(double width, double height, double availableWidth, double availableHeight, DoubleHolder w2, DoubleHolder h2) {

        // Each ratio is the share to remove so that side fits, and a negative one means that side
        // has room to grow. A zero width or height makes a ratio infinite or NaN.
        double widthRatio = (width - availableWidth) / width;
        double heightRatio = (height - availableHeight) / height;

        // A zero available size leaves that side unbounded: with no width the height's own ratio
        // is used, and with no height the width ratio is used. Otherwise the larger ratio always
        // wins, so the result fits both sides and touches at least one.
        if (availableWidth != 0) {

            if (availableHeight == 0) {

                heightRatio = widthRatio;

            } else if (widthRatio < 0.0) {

                if (heightRatio < 0.0) {

                    if (widthRatio > heightRatio) {

                        heightRatio = widthRatio;
                    }
                }

            } else if (heightRatio < 0.0) {

                heightRatio = widthRatio;

            } else if (widthRatio > heightRatio) {

                heightRatio = widthRatio;
            }
        }

        // For example, 200 by 100 into 100 by 100 gives ratios 0.5 and 0, so the result is 100 by
        // 50.
        w2.value = width * (1.0 - heightRatio);
        h2.value = height * (1.0 - heightRatio);
    }

    boolean printScript(String filePath, String outputFilePath) {

        String[] arg = new String[60];
        StringHolder cmd = new StringHolder("");
        IntHolder argQuantity = new IntHolder(0);

        TextFileReader reader = new TextFileReader(500);
        reader.keyed = testMode;

        if (reader.keyed) {

            reader.key = "xpto";
        }

        // All layout and format state is reset here because every repeat pass re-enters this
        // method.
        pageNumber = 1;
        xPosition = 0.0;
        active = true;
        bold = false;
        inPlaceholder = false;
        suppressed = false;
        autoFooter = false;
        tagStack = "";
        baseY = 0.0;
        drawn = false;

        lineCount = 0;
        yPosition = 0.0;
        passState = -1;
        columnIndex = -1;
        pendingCount = 0;

        dateFormat = "YYYY-MM-DD";
        timeFormat = "HH:MM";
        decimalSeparator = ".";
        groupSeparator = "";
        byteCount = 0;

        fontName = "A";
        fontSize = 1.0;
        lineHeight = 3.75;
        bold2 = false;
        underline = false;
        italic = false;

        if (!reader.openDetectBom(filePath)) {

            logError(938, CDadosCarregados.formatMessage(0, filePath, 1, ""));
            reader.close2();
            return false;
        }

        this.reader = reader;

        // ESC @ initialises the printer at the start of every pass.
        appendText(String.valueOf((char) 27) + "@");

        if (!executeCommand(cmd, arg, argQuantity)) {

            logError(939, CDadosCarregados.getMessage(4));
            reader.close2();
            return false;
        }

        // The optional header commands NI, PR and PP are each checked once here, and only in that
        // order.
        if (cmd.value.equalsIgnoreCase("NI")) {

            if (argQuantity.value != 1) {

                logError(940, CDadosCarregados.formatMessage(5,"NI", -1, ""));
                reader.close2();
                return false;
            }

            // Only a negative count is replaced, so later passes keep the decremented value
            // instead of rereading it.
            if (repeatCount < 0) {

                repeatCount = CUtil.StringToInt(arg[0]);
            }

            if (!executeCommand(cmd, arg, argQuantity)) {

                logError(941, CDadosCarregados.getMessage(4));
                reader.close2();
                return false;
            }
        }

        // Default used when no PR command is given.
        dotsPerUnit = 8;

        if (cmd.value.equalsIgnoreCase("PR")) {

            if (argQuantity.value != 1) {

                logError(942, CDadosCarregados.formatMessage(5, "PR", -1, ""));
                reader.close2();
                return false;
            }

            dotsPerUnit = CUtil.StringToInt(arg[0]);

            if (!executeCommand(cmd, arg, argQuantity)) {

                logError(943, CDadosCarregados.getMessage(4));
                reader.close2();
                return false;
            }
        }

        copyDefaultLabels();

        offsetX = 0;
        offsetY = 0;

        if (cmd.value.equalsIgnoreCase("PP")) {

            if (argQuantity.value != 6) {

                logError(944, CDadosCarregados.formatMessage(5, "PP", -1, ""));
                reader.close2();
                return false;
            }

            if (!arg[1].equals("0")) {

                String sw = arg[1];
            }

            pageWidth = CUtil.StringToDouble(arg[0]);
            pageHeight = CUtil.StringToDouble(arg[1]);
            leftMargin = CUtil.StringToDouble(arg[2]);
            topMargin = CUtil.StringToDouble(arg[3]);
            topMargin2 = CUtil.StringToDouble(arg[4]);
            bottomMargin = CUtil.StringToDouble(arg[5]);
            // baseTop starts at the full page height.
            baseTop = pageHeight;

            if (!executeCommand(cmd, arg, argQuantity)) {

                logError(945, CDadosCarregados.getMessage(4));
                reader.close2();
                return false;
            }
        }

        while (true) {

            if (cmd.value.equalsIgnoreCase("EF")) {

                break;
            }

            if (!active) {

                if (!executeCommand(cmd, arg, argQuantity)) {

                    logError(946, CDadosCarregados.getMessage(10));
                    reader.close2();
                    return false;
                }

            } else {

                if (!executeCommand(cmd, arg, argQuantity)) {

                    logError(947, CDadosCarregados.getMessage(10));
                    reader.close2();
                    return false;
                }
            }
        }

        appendText("\n");
        reader.close2();

        // An aborted run returns success without writing output or starting further passes.
        if (aborted) {

            return true;
        }

        FileOutputStream fos = null;

        if (!outputFilePath.equals("")) {

            try {

                fos = new FileOutputStream(outputFilePath);

            } catch (Exception e2) {

                logError(953, "Unable to open output file!");
                reader.close2();
                return false;
            }

            CUtil.stringToBytes8Bit(outputBuffer);

            try {

                fos.write(dataBuffer, 0, byteCount);

            } catch (Exception e3) {

                logError(954, "Unable to write to output file!");

                try {

                    fos.close();

                } catch (Exception e4) {
                }

                reader.close2();
                return false;
            }

            try {

                fos.close();

            } catch (Exception e5) {
            }

        } else {

            // Without an output file, the buffer is sent instead; a configured line count of zero
            // or less falls back to 10.
            int flushIntervalLines = CDadosCarregados.printBufferLines;
            if (flushIntervalLines <= 0) flushIntervalLines = 10;

            if (!sendBuffered(512, flushIntervalLines)) {

                return false;
            }
        }

        // Each pass prints once and recurses while passes remain, so NI with 3 prints three times
        // and nests two calls deep.
        repeatCount--;

        if (repeatCount > 0) {

            return printScript(filePath, outputFilePath);
        }

        return true;
    }
}
