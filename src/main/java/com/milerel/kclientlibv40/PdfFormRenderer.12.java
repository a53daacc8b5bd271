package com.milerel.kclientlibv40;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;

/**
 * Renders report command files and turns rendered page images into Zebra or PCL print streams.
 */
public class PdfFormRenderer {

	  PdfDocument pdfDocument = null;
	  RemoteSessionClient output;
	  PdfDocument.PageInfo pageInfo;
	  PdfDocument.Page page;
	  TextFileReader reader;
	  String basePath;
	  String basePath2;
	  CMyFormDlg formDialog;
	  String prefix;
	  double scale;
	  double offsetX;
	  double offsetY;
	  double pageWidth;
	  double pageHeight;
	  double topMargin;
	  double bottomMargin;
	  double leftMargin;
	  double topMargin2;
	  double baseTop;
	  double cursorY;
	  double xPosition;
	  double lineSpacing;
	  double baseY;
	  int pageCount;
	  int passState;
	  boolean active;
	  boolean pageOpen;
	  boolean drawn;
	  String dateFormat;
	  String timeFormat;
	  String decimalSeparator;
	  String groupSeparator;
	  boolean inPlaceholder;
	  String tagStack;
	  boolean aborted;
	  boolean testMode;
	  int repeatCount;
	  boolean suppressed;
	  boolean abortRequested;
	  int columnIndex;
	  boolean autoFooter;
	  String crlf;
	  String fontName;
	  double fontSize;
	  boolean bold;
	  boolean underline;
	  boolean italic;
	  boolean bold2;
	  boolean strikeThrough;
	  int fieldIndex;
	  int leftMargin2;
	  double lineSpacing2;
	  String imagePath;
	  int pageNumber;
	  byte[] dataBuffer;
	  int byteCount;
	  int lineCount;
	  int color2;


 /**
  * Renders a report command file to the remote session when output is set and not aborted, to a
  * bitmap when pdfDocument is null, or else to a PDF page. Every failure is logged and returns
  * false, and the reader is closed on each exit after it opens.
  */
 boolean printDocument(String reportFileName, boolean firstPass, boolean singleCopy, boolean color, double scaleFactor, boolean forceSevenDots, String description){

    boolean devModeChanged = output!=null;

    if (aborted) {
        forceSevenDots = false;
        devModeChanged = false;
    }

    pageOpen = false;
    leftMargin2 = 0;
    lineSpacing2 = 0;


    String[] tokens = new String[60];
    StringHolder tokenValueHolder = new StringHolder("");
    StringHolder errorMsg = new StringHolder("");
    IntHolder argcHolder = new IntHolder(0);

    TextFileReader textReader = new TextFileReader(500);

    textReader.keyed = testMode;
    if (textReader.keyed) {
        textReader.key = "xpto";
    }


    boolean bomDetected = textReader.openDetectBom(reportFileName);

    if (!bomDetected) {


        logError(555, CDadosCarregados.buildPrinterMessage(0, reportFileName, 1, ""));
        return false;
    }

    reader = textReader;

    // Header commands are optional, but each one must come in this order: NI, then PR, then PP.
    // Each consumes the command after it.
    boolean commandFound = renderCommand(tokenValueHolder, tokens, argcHolder, null, firstPass, color, true);

    if (!commandFound) {


        logError(556, CDadosCarregados.getPrinterMessage(4));
        textReader.close2();
        return false;
    }

    if (tokenValueHolder.value.equalsIgnoreCase("NI")) {



        if (argcHolder.value != 1) {


            logError(557, CDadosCarregados.buildPrinterMessage(5, "NI", -1, ""));
            textReader.close2();
            return false;
        }




        // The count is read from the file only while negative, so the recursive copies below,
        // which decrement it, keep their remaining count.
        if (repeatCount < 0) {

            repeatCount = CUtil.StringToInt(tokens[0]);
        }

        commandFound = renderCommand(tokenValueHolder, tokens, argcHolder, null, firstPass, color, true);

        if (!commandFound) {


            logError(558, CDadosCarregados.getPrinterMessage(4));
            textReader.close2();
            return false;
        }
    }

    if (scaleFactor != 0) {
        scale = scaleFactor;
    } else {
        scale = 4;
    }

    if (tokenValueHolder.value.equalsIgnoreCase("PR")) {



        if (argcHolder.value != 1) {


            logError(599, CDadosCarregados.buildPrinterMessage(5, "PR", -1, ""));
            textReader.close2();
            return false;
        }


        scale = CUtil.StringToDouble(tokens[0]);

        commandFound = renderCommand(tokenValueHolder, tokens, argcHolder, null, firstPass, color, true);

        if (!commandFound) {


            logError(559, CDadosCarregados.getPrinterMessage(4));
            textReader.close2();
            return false;
        }
    }

    offsetX = 0;
    offsetY = 0;

    if (tokenValueHolder.value.equalsIgnoreCase("PP")) {


        if (argcHolder.value != 6) {


            logError(560, CDadosCarregados.buildPrinterMessage(5, "PP", -1, ""));
            textReader.close2();
            return false;
        }

        pageWidth = CUtil.StringToDouble(tokens[0]);
        pageHeight = CUtil.StringToDouble(tokens[1]);
        leftMargin = CUtil.StringToDouble(tokens[2]);
        topMargin = CUtil.StringToDouble(tokens[3]);
        topMargin2 = CUtil.StringToDouble(tokens[4]);
        bottomMargin = CUtil.StringToDouble(tokens[5]);
        baseTop = pageHeight;

    } else {


        pageWidth = 210;
        pageHeight = 297;
        leftMargin = 0;
        topMargin = 0;
        topMargin2 = 0;
        bottomMargin = 0;
    }

    if (CDadosCarregados.printerModel == -23) {




        // One unit is trimmed only on the real pass, and only when both values are positive, so
        // the measuring pass sees the full size.
        if (!firstPass) {

            if (pageHeight > 0 && topMargin > 0) {
                pageHeight = pageHeight - 1;
                topMargin = topMargin - 1;
            }

            if (pageWidth > 0 && leftMargin > 0) {
                pageWidth = pageWidth - 1;
                leftMargin = leftMargin - 1;
            }

        }


    } else if (CDadosCarregados.printerModel == -27) {


        // Only 72 mm or 104 mm wide paper; narrower content is centred
        if (pageWidth <= 72) {

            if (pageWidth < 72) {
                // Example: width 60 adds 6 to leftMargin and becomes 72; width 80 adds 12 and
                // becomes 104. Wider pages are clamped to 104 with the margin unchanged.
                leftMargin += (72 - pageWidth) / 2;
            }
            pageWidth = 72;

        } else {

            if (pageWidth < 104) {
                leftMargin += (104 - pageWidth) / 2;
            }
            pageWidth = 104;
        }
    }

    if (pageHeight == 0 && aborted) {


        pageNumber = 1;
        textReader.close2();
        return true;
    }

    PageGraphics graphicsObj = null;



    // Variable page height: run a measuring pass first
    if (pageHeight == 0 && !firstPass) {


        PdfDocument docBackup = null;

        if (Build.VERSION.SDK_INT >= 19) {
            docBackup = pdfDocument;
            pdfDocument = null;
        }

        printDocument(reportFileName, true, singleCopy, color, scaleFactor, false, "");

        if (Build.VERSION.SDK_INT >= 19) {
            pdfDocument = docBackup;
        }

        reader = textReader;

        pageOpen = true;
        leftMargin2 = 0;
    }

    cursorY = 250;
    pageNumber = 1;
    lineSpacing2 = 0;
    xPosition = 0;

    active = true;
    bold = false;
    inPlaceholder = false;
    suppressed = false;
    autoFooter = false;
    tagStack = "";

    baseY = 0;



    abortRequested = false;
    lineCount = 0;

    passState = -1;

    fieldIndex = -1;

    columnIndex = 0;

    dateFormat = "YYYY-MM-DD";
    timeFormat = "HH:MM:SS";

    decimalSeparator = ".";
    groupSeparator = "";

    strikeThrough = false;
    underline = false;
    italic = false;
    bold2 = false;

    fontName = "Courier New";
    fontSize = 16;
    lineSpacing = 16;

    color2 = Color.BLACK;

    drawn = false;




    Paint paint = null;
    String bitmapConfig = null;

    if (devModeChanged) {

        if (firstPass) {

            bitmapConfig = "K_DETERMINE_HEIGHT_K";
        } else {

            bitmapConfig = description;
        }



        if (output.hdcStartDocument(bitmapConfig, errorMsg) != 0) {


            logError(727, errorMsg.value);
            textReader.close2();
            return false;
        }

        IntHolder widthHolder = new IntHolder(0);
        IntHolder numCopiesHolder = new IntHolder(0);
        IntHolder physOffHorzHolder = new IntHolder(0);
        IntHolder physOffVertHolder = new IntHolder(0);

        int commandResult = output.hdcGetDeviceCaps(widthHolder, numCopiesHolder,
                physOffHorzHolder, physOffVertHolder, errorMsg);

        if (commandResult != 0) {


            logError(725, errorMsg.value);
            textReader.close2();
            return false;
        }

        // When the caller gives no scale, the device value replaces both the default 4 and any PR
        // value.
        if (scaleFactor == 0) {
            scale = CUtil.mmToInches(numCopiesHolder.value);
        }

        // Margins are scaled to device units minus the printable-area offsets. Example: 5 * 8 - 20
        // = 20.
        offsetX = leftMargin * scale - physOffHorzHolder.value;
        offsetY = topMargin * scale - physOffVertHolder.value;

    } else if (pdfDocument == null) {


        Bitmap bmp = null;

        try {


            // The fifth PP value is subtracted from the width here. With variable height, cursorY
            // (250) stands in for the page height. Example: (210 - 10 - 10) * 4 = 760 pixels wide.
            // A size of zero or less throws and is logged as 561.
            bmp = Bitmap.createBitmap((int) ((pageWidth - leftMargin - topMargin2) * scale), (int) ((((pageHeight > 0) ? pageHeight : cursorY)
                    - topMargin - bottomMargin) * scale), Bitmap.Config.ARGB_8888);

        } catch (Exception e) {


            logError(561, CDadosCarregados.getPrinterMessage(16));
            textReader.close2();
            return false;
        }

        // The measuring pass leaves the bitmap unerased; only real output is painted white.
        if (!firstPass && !aborted) {

            bmp.eraseColor(Color.WHITE);
        }

        Canvas canvas = new Canvas();
        canvas.setBitmap(bmp);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeJoin(Paint.Join.BEVEL);
        paint.setStrokeCap(Paint.Cap.SQUARE);

        graphicsObj = new PageGraphics();
        graphicsObj.bitmap = bmp;
        graphicsObj.canvas = canvas;
        graphicsObj.paint = paint;

    } else {


        if (Build.VERSION.SDK_INT >= 19) {

            pageInfo = new PdfDocument.PageInfo.Builder((int) (pageWidth * scale), (int) (pageHeight * scale), 1).create();
            page = pdfDocument.startPage(pageInfo);

            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeJoin(Paint.Join.BEVEL);
            paint.setStrokeCap(Paint.Cap.SQUARE);

            graphicsObj = new PageGraphics();
            graphicsObj.bitmap = null;
            graphicsObj.canvas = page.getCanvas();
            // The PDF page spans the whole sheet, and the translation puts drawing coordinates at
            // the content origin. Below SDK 19, graphicsObj stays null.
            graphicsObj.canvas.translate((float) (leftMargin * scale), (float) (topMargin * scale));
            graphicsObj.paint = paint;
        }
    }

    copyDefaultLabels();



    // The holder still holds PP, so the command after it is read now that graphics exist. Without
    // PP, the holder already holds the first body command.
    if (tokenValueHolder.value.equalsIgnoreCase("PP")) {

        commandFound = renderCommand(tokenValueHolder, tokens, argcHolder, graphicsObj,
                firstPass, color, false);

        if (!commandFound) {


            logError(564, CDadosCarregados.getPrinterMessage(4));
            textReader.close2();
            return false;
        }
    }

    while (!tokenValueHolder.value.equalsIgnoreCase("EF")) {


        if (!active) {



            commandFound = renderCommand(tokenValueHolder, tokens, argcHolder,
                    graphicsObj, firstPass, color, false);

            if (!commandFound) {


                logError(569, CDadosCarregados.getPrinterMessage(10));
                textReader.close2();
                return false;
            }

            continue;


        } else {



            commandFound = renderCommand(tokenValueHolder, tokens, argcHolder,
                    graphicsObj, firstPass, color, false);

            if (!commandFound) {


                logError(571, CDadosCarregados.getPrinterMessage(10));
                textReader.close2();
                return false;
            }

            continue;
        }
    }


    if (pageHeight == 0) {

        cursorY = xPosition + lineSpacing2 + baseY;
    }

    if (devModeChanged) {

        int commandResult = output.hdcFinishDocument(errorMsg);

        if (commandResult != 0) {


            logError(726, errorMsg.value);
            textReader.close2();
            return false;
        }

    } else {

        if (!emitPage(graphicsObj, firstPass, color, false)) {
            textReader.close2();
            return false;
        }
    }

    textReader.close2();




    // The measuring pass stores the content height plus margins for the real pass. Example:
    // xPosition 120, lineSpacing2 4 and margins 5 and 5 give 134. It returns before copy handling,
    // so repeatCount stays unchanged.
    if (firstPass || aborted) {

        pageHeight = xPosition + lineSpacing2 + topMargin + bottomMargin;

        return true;
    }

    if (singleCopy) {
        return true;
    }

    // Each recursion prints one more copy: a count of 3 means this call and two more.
    repeatCount--;

    if (repeatCount > 0) {

        return printDocument(reportFileName, false, singleCopy, color,
                scaleFactor, forceSevenDots, description);
    }

    return true;
}

 boolean printZebra(String reportFileName) {

    boolean success = false;



    File tmpDir = new File(CUtil.withPathSeparator(basePath, false) + "KPrinter_Temp");
    tmpDir.mkdirs();



    imagePath = CUtil.normalizePath(CUtil.withPathSeparator(basePath, false) + "KPrinter_Temp\\KPrinter_ZEBRA.PCX");


    pageCount = 1;

    // singleCopy is true, so printDocument renders once and this method handles copies itself.
    if (!printDocument(reportFileName, false, true, true, 8, false, "")) {
        return false;
    }

    if (aborted) {

        success = true;

        return success;
    }


    // pageCount starts at 1 and is treated as one past the last page file. Example: pageCount 3
    // sends pages 1 and 2.
    for (int page = 1; page < pageCount; page++) {


        byteCount = 0;

        String imageFile = CUtil.normalizePath(CUtil.withPathSeparator(
                basePath, false)
                + "KPrinter_Temp\\KPrinter_ZEBRA_"
                + CUtil.padInt(page, 3) + ".PCX");

        appendText("DOWNLOAD F,\"KalipsoT.PCX\"," + CUtil.LongToString(CUtil.fileLength(imageFile))
                + ",");


        dataBuffer[byteCount] = (byte) 0;

        int bytesRead;


        FileInputStream fileInput = null;

        try {
            fileInput = new FileInputStream(imageFile);

        } catch (Exception e) {
            logError(259, "Error opening image file for printing!\r\n" + e.getMessage());
            return false;
        }

        while (true) {


            // Room for 8192 more bytes is ensured at byteCount before each read; read returns -1
            // at end of file.
            ensureBufferCapacity(8192);

            try {
                bytesRead = fileInput.read(dataBuffer, byteCount, 8192);

            } catch (Exception e) {
                logError(260, "Error reading image file for printing!");

                try {
                    fileInput.close();
                } catch (Exception e2) {
                }

                return false;
            }

            if (bytesRead <= 0) {
                break;
            }

            byteCount += bytesRead;

        }

        try {
            fileInput.close();
        } catch (Exception e) {
        }

        appendText("SIZE " + CUtil.DoubleToString(pageWidth, 12, 0) + " mm,"
                + CUtil.DoubleToString(pageHeight, 12, 0) + " mm" + crlf);


        // baseTop is set only from the PP height, so zero here means a variable-height page.
        if (baseTop == 0) {
            appendText("GAP 0,0" + crlf);
        }

        appendText("CLS" + crlf);
        appendText("PUTPCX 0,0,\"KalipsoT.PCX\"" + crlf);
        appendText("PRINT 1,1" + crlf);

        // There is one send per page; a failure skips the remaining pages and copies.
        if (!sendBuffered(512, CDadosCarregados.printerTarget)) {
            return false;
        }
    }



    // Copies re-render everything, and pageCount is reset to 1 on each recursion.
    repeatCount--;

    if (repeatCount > 0) {
        success = printZebra(reportFileName);

    } else {
        success = true;
    }

    return success;
}

 boolean printPcl(String reportFileName) {

    boolean success = false;



    File tmpDir = new File(CUtil.withPathSeparator(basePath, false) + "KPrinter_Temp");
    tmpDir.mkdirs();



    imagePath = CUtil.normalizePath(CUtil.withPathSeparator(basePath, false) + "KPrinter_Temp\\KPrinter_PCL.PCX");


    pageCount = 1;

    // This scale is derived from 150, the same resolution sent in the *t150R command.
    double dpi = CUtil.mmToInches(150);

    if (!printDocument(reportFileName, false, true, true, dpi, false, "")) {
        return false;
    }

    if (aborted) {

        success = true;

        return success;
    }


    String escChar = String.valueOf((char) 27);

    for (int page = 1; page < pageCount; page++) {


        byteCount = 0;

        String imageFile = CUtil.normalizePath(CUtil.withPathSeparator(basePath, false) + "KPrinter_Temp\\KPrinter_PCL_" + CUtil.padInt(page, 3) + ".PCX");


        long fileSize = CUtil.fileLength(imageFile);

        FileInputStream fileInput = null;

        try {
            fileInput = new FileInputStream(imageFile);

        } catch (Exception e) {

            logError(813, "Error opening image file for printing!");
            return false;
        }


        byte[] buffer = new byte[128];

        int bytesRead;

        try {
            bytesRead = fileInput.read(buffer, 0, 128);

        } catch (Exception e) {

            logError(814, "Error reading image file header for printing!\r\n" + e.getMessage());
            return false;
        }

        // Files shorter than the 128-byte PCX header are rejected before any PCL is queued.
        if (bytesRead != 128) {

            logError(817, "Error reading image file header for printing!");
            return false;
        }


        // PCX header: Xmax, Ymax and bytes per scan line (little endian)
        int imgWidth = CUtil.byteToChar(buffer[9]) * 256 + CUtil.byteToChar(buffer[8]) + 1;

        int imgHeight = CUtil.byteToChar(buffer[11]) * 256 + CUtil.byteToChar(buffer[10]) + 1;

        int numBytesPerLine = CUtil.byteToChar(buffer[67]) * 256 + CUtil.byteToChar(buffer[66]);


        appendText(escChar + "E");
        appendText(escChar + "&l0O");
        appendText(escChar + "&l0U");
        appendText(escChar + "&l0Z");
        appendText(escChar + "&a0L");
        appendText(escChar + "&a0M");
        appendText(escChar + "&l0E");
        appendText(escChar + "&a0H");
        appendText(escChar + "&a0V");
        appendText(escChar + "*r0F");
        appendText(escChar + "*t150R");
        appendText(escChar + "*r" + CUtil.LongToString(imgHeight) + "T");
        appendText(escChar + "*r" + CUtil.LongToString(imgWidth) + "S");
        appendText(escChar + "*r1A");
        appendText(escChar + "*r1U");



        // Each output pair is a count byte and a data byte, so a row needs at most twice the PCX
        // bytes per line.
        buffer = new byte[numBytesPerLine * 2];

        byte[] inputBuf = new byte[1];

        // One byte of lookahead is kept: inputBuf always holds the byte at file offset i, which
        // starts just after the 128-byte header.
        try {
            bytesRead = fileInput.read(inputBuf, 0, 1);

        } catch (Exception e) {

            logError(815, "Error reading image file for printing!\r\n" + e.getMessage());
            return false;
        }

        if (bytesRead != 1) {

            logError(818, "Error reading image file for printing!");
            return false;
        }

        // Re-encode each PCX RLE scan line as an inverted PCL run-length row
        for (int i = 128; i < fileSize; ) {


            int j = 0;
            int lineLength = 0;
            int bitPosition = 0;

            for (int k = 0; k < numBytesPerLine && i < fileSize; ) {

                byte b = inputBuf[0];

                // A byte whose top two bits are not both set is a literal pixel byte. Its bits are
                // inverted, because a set bit in a PCL raster prints a dot.
                if ((CUtil.byteToChar(b) & 192) == 0 || (CUtil.byteToChar(b) & 192) != 192) {


                    byte pixelValue = CUtil.charToByte((char) ~CUtil.byteToChar(b));
                    // A count of 0 emits the data byte once under PCL compression mode 1.
                    buffer[j] = 0;
                    buffer[j + 1] = pixelValue;

                    i++;

                    try {
                        bytesRead = fileInput.read(inputBuf, 0, 1);

                    } catch (Exception e) {
                    }

                    k++;
                    bitPosition += 8;

                    // Bits past the image width are cleared so PCX row padding does not print.
                    // Example: width 830 and bitPosition 832 give 2 overflow bits and mask 252.
                    if (bitPosition > imgWidth) {
                        int overflowBits = bitPosition - imgWidth;

                        if (overflowBits == 1) {
                            buffer[j + 1] = CUtil.charToByte((char) (CUtil.byteToChar(buffer[j + 1]) & 254));

                        } else if (overflowBits == 2) {
                            buffer[j + 1] = CUtil.charToByte((char) (CUtil.byteToChar(buffer[j + 1]) & 252));

                        } else if (overflowBits == 3) {
                            buffer[j + 1] = CUtil.charToByte((char) (CUtil.byteToChar(buffer[j + 1]) & 248));

                        } else if (overflowBits == 4) {
                            buffer[j + 1] = CUtil.charToByte((char) (CUtil.byteToChar(buffer[j + 1]) & 240));

                        } else if (overflowBits == 5) {
                            buffer[j + 1] = CUtil.charToByte((char) (CUtil.byteToChar(buffer[j + 1]) & 224));

                        } else if (overflowBits == 6) {
                            buffer[j + 1] = CUtil.charToByte((char) (CUtil.byteToChar(buffer[j + 1]) & 192));

                        } else if (overflowBits == 7) {
                            buffer[j + 1] = CUtil.charToByte((char) (CUtil.byteToChar(buffer[j + 1]) & 128));

                        } else {
                            // byte lies wholly past the image width
                            continue;
                        }

                    }

                    j += 2;
                    lineLength += 2;
                    continue;
                }

                if ((CUtil.byteToChar(b) & 192) == 192) {


                    byte runLength;
                    int compressedByte;
                    byte uncompressedByte;

                    // A run byte carries the count in its low 6 bits, so 0 to 63. The next file
                    // byte is the value to repeat, and k advances by the whole count.
                    runLength = CUtil.charToByte((char) (CUtil.byteToChar(b) & 63));
                    k += CUtil.byteToChar(runLength);

                    i++;
                    try {
                        bytesRead = fileInput.read(inputBuf, 0, 1);

                    } catch (Exception e) {
                    }

                    compressedByte = CUtil.byteToChar(inputBuf[0]);
                    uncompressedByte = CUtil.charToByte((char) ~compressedByte);
                    i++;

                    try {
                        bytesRead = fileInput.read(inputBuf, 0, 1);

                    } catch (Exception e) {
                    }

                    bitPosition += CUtil.byteToChar(runLength) * 8;

                    int paddingBits;
                    if (bitPosition > imgWidth) {
                        // paddingBits counts whole bytes of this run that lie past the image
                        // width, rounded up. Example: width 830, bitPosition 800 before a run of
                        // 5, so 840 after; ceil(10 / 8) gives 2, so the run pair repeats 3 bytes
                        // and one masked byte follows.
                        paddingBits = (int) Math.ceil((bitPosition - imgWidth) / 8.0);
                    } else {
                        paddingBits = 0;
                    }

                    if (paddingBits < CUtil.byteToChar(runLength)) {

                        // A PCL mode 1 count byte means repeats minus one, so a run of 5 with 2
                        // padding bytes becomes a count of 2, giving 3 copies.
                        int lengthPrefix = CUtil.byteToChar(runLength) - 1 - paddingBits;
                        buffer[j] = CUtil.charToByte((char) lengthPrefix);
                        buffer[j + 1] = uncompressedByte;

                        j += 2;
                        lineLength += 2;
                    }

                    if (bitPosition > imgWidth) {

                        buffer[j] = 0;
                        buffer[j + 1] = uncompressedByte;

                        // The last partial byte keeps only the bits inside the width. In the
                        // example, bits 824 to 829 are valid, the excess is 2, and mask 252 clears
                        // the two low bits.
                        int excessBits = (bitPosition - imgWidth) % 8;

                        if (excessBits == 1) {
                            buffer[j + 1] = CUtil.charToByte((char) (CUtil.byteToChar(buffer[j + 1]) & 254));

                        } else if (excessBits == 2) {
                            buffer[j + 1] = CUtil.charToByte((char) (CUtil.byteToChar(buffer[j + 1]) & 252));

                        } else if (excessBits == 3) {
                            buffer[j + 1] = CUtil.charToByte((char) (CUtil.byteToChar(buffer[j + 1]) & 248));

                        } else if (excessBits == 4) {
                            buffer[j + 1] = CUtil.charToByte((char) (CUtil.byteToChar(buffer[j + 1]) & 240));

                        } else if (excessBits == 5) {
                            buffer[j + 1] = CUtil.charToByte((char) (CUtil.byteToChar(buffer[j + 1]) & 224));

                        } else if (excessBits == 6) {
                            buffer[j + 1] = CUtil.charToByte((char) (CUtil.byteToChar(buffer[j + 1]) & 192));

                        } else if (excessBits == 7) {
                            buffer[j + 1] = CUtil.charToByte((char) (CUtil.byteToChar(buffer[j + 1]) & 128));

                        } else {
                            // no partial byte at the end of the row
                            continue;
                        }

                        j += 2;
                        lineLength += 2;
                    }
                }


            }

            if (buffer[0] == '1' && buffer[1] == 0) {

                appendText(escChar + "*b1Y");

            } else {

                // Mode 1 row: only the first lineLength bytes of the reused buffer are sent.
                appendText(escChar + "*b1m" + CUtil.LongToString(lineLength) + "W");

                for (int m = 0; m < lineLength; m++) {
                    appendByte(buffer[m]);
                }
            }
        }

        try {
            fileInput.close();
        } catch (Exception e) {
        }

        // The raster is ended and the printer reset before the page buffer is sent.
        appendText(escChar + "*rC");
        appendText(escChar + "E");

        dataBuffer[byteCount] = (byte) 0;

        if (!sendBuffered(512, CDadosCarregados.printerTarget)) {
            return false;
        }
    }



    repeatCount--;

    if (repeatCount > 0) {
        success = printPcl(reportFileName);

    } else {
        success = true;
    }

    return success;
}

}
