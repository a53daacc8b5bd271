package com.milerel.kclientlibv40;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.print.PrintManager;
import android_serialport_api.SerialPort;
import com.StarMicronics.jasura.JAPrinter;
import com.google.zxing.common.BitMatrix;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Holds the state of one print job and the byte buffer it builds. It sends that buffer to a
 * printer over TCP, Bluetooth or a serial port.
 */
public class PdfFormRenderer {

    CMyFormDlg formDialog = null;
    /**
     * where to send command output
     */
    RemoteSessionClient output = null;
    PdfDocument pdfDocument = null;
    boolean pageOpen = false;
    PdfDocument.PageInfo pageInfo;
    PdfDocument.Page page;

    String charSet = "";
    /**
     * set by <FC> and <IM>
     */
    boolean drawn = false;
    boolean testMode = false;
    /**
     * base folder of the KPrinter_Temp folder
     */
    String basePath = "";
    boolean debugMode = true;

    TextFileReader reader = null;
    /**
     * base folder of relative image paths
     */
    String basePath2 = "";

    int fieldCount = 20;
    /**
     * Bookmark slots filled by MM and read by the [MM], [<MM] and [<RVAR] operands. The code
     * indexes them 0 to 99.
     */
    String[] bookmarkNames = new String[100];
    String[] cellTexts = new String[100];

    HPDFDOC pdfDoc = null;

    String bmpPath = "";
    String sourceText = "";
    String serialNumber = "";
    String numberText = "";

    int leftMarginValue = 0;
    /**
     * table column for current field, etc (0, 1, ..)
     */
    int columnIndex = 0;

    /**
     * Rows 0 and 1 hold code pairs added by CR, and columnIndex is the next column to fill.
     */
    int[][] charMap = new int[2][260];
    /**
     * <DA>
     */
    String dateFormat = "YYYY-MM-DD";
    /**
     * <HA>
     */
    String timeFormat = "HH:MM:SS";
    String decimalSeparator = ".";
    String groupSeparator = "";

    String carriageReturn = "\r";
    String commandEnd = "\n";
    String crlf = "\r\n";
    String lineEnding = "\r\n";

    /**
     * number of the next temporary barcode file
     */
    int lineCount = 0;
    String imagePath = "";
    int pageCount = 1;
    /**
     * set between AP and /AP: text is collected in accumulatedText
     *
     * True between AP and /AP, when text tags add to accumulatedText instead of drawing.
     *
     * text is being collected between <AP> and </AP>
     */
    boolean bold = false;
    /**
     * in a <PH>?
     */
    boolean inPlaceholder = false;
    /**
     * While true, only the special tags at the end of renderCommand run; drawing and state tags
     * return true untouched.
     */
    boolean suppressed = false;
    double fixedLength = 0;
    /**
     * </PH> trims this back through its last "<".
     */
    String tagStack = "";
    /**
     * The footer text, recorded by ReadChr while suppressed is set.
     */
    String fontStyle = "";
    /**
     * -1: normal pass; 0: page count pass
     */
    int passState = -1;
    /**
     * -1, or the read position in fontStyle while the footer is replayed.
     */
    int selectedRow = -1;
    /**
     * page number of current output page, starting at 1
     *
     * <PN>
     */
    int pageNumber = 1;
    /**
     * Despite the name, this is the vertical cursor that relative Y values and breaks move.
     *
     * The current vertical position in layout units, despite the name. Every placed item sets or
     * advances it: y = -1 reuses it and y = -2 adds lineSpacing2 first.
     *
     * Vertical cursor in layout units: the y of the current line, moved by drawing tags and BR.
     */
    double xPosition = 0.0;
    /**
     * The vertical origin added to non-negative y positions. It is reset to 0 by <EP> and <PF>,
     * and advanced by each extra line of <CM> autoscroll text.
     *
     * Offset added to y values of 0 or more. It is 0 at each new page and at PF, and is moved by
     * pinning and by wrapped CM lines.
     */
    double baseY = 0.0;
    /**
     * Set by IF, IA, IO, EL and /IF.
     *
     * While false, every tag other than /IF and EL returns true without effect.
     */
    boolean active = true;
    boolean autoFooter = false;
    int colorMode = 0;
    /**
     * set by CO
     *
     * number of times to repeat
     *
     * <DN>
     */
    int repeatCount = -1;
    /**
     * output text
     */
    String outputBuffer = "";
    /**
     * <AP> ... </AP>
     *
     * Text collected between AP and /AP.
     */
    String accumulatedText = "";
    /**
     * Compared with equals against the single-digit names "0", "1", "2", "4", "5", "6" and "7". It
     * must not be null, or getCharWidth throws a NullPointerException at its first test.
     *
     * font to use
     *
     * <FN>
     */
    String fontName = "";
    String jobName = "";
    /**
     * Matched with exact == tests against whole values, so a fractional size such as 2.5 matches
     * none of the size tests.
     *
     * <FS>
     */
    double fontSize = 10.0;
    double lineSpacing = 10.0;
    /**
     * current line on the page
     */
    double columnPosition = 10.0;
    /**
     * width used for fonts without a table of their own
     *
     * dots per measurement unit
     */
    double dotsPerUnit = 8.0;

    double lineHeight = 0.0;
    /**
     * lines per page, set by PP
     */
    double pageHeight = 0.0;
    double baseTop = 0.0;
    double pageWidth = 0.0;
    double leftMargin = 0.0;
    double topMargin = 0.0;
    double topMargin2 = 0.0;
    double bottomMargin = 0.0;
    /**
     * Pixel offsets added after scaling, so they are not multiplied by scale.
     */
    double offsetX = 0.0;
    double offsetY = 0.0;
    /**
     * Height of the last item placed. Y values below -1 advance the cursor by it.
     *
     * height of the last item, used by <BR> and relative placement
     *
     * Height of the last drawn element in layout units. A y of -2 and a BR without a parameter move
     * by it.
     */
    double lineSpacing2 = 0.0;

    /**
     * <UN>
     */
    boolean underline = false;
    /**
     * <BD>
     */
    boolean bold2 = false;
    /**
     * <IT>
     */
    boolean italic = false;
    /**
     * <ST>
     */
    boolean strikeThrough = false;
    /**
     * <FC>
     */
    int color = 0xFF000000;
    /**
     * The factor from layout units to device pixels. Heights are divided by it again so that
     * lineSpacing2 and xPosition stay in layout units.
     */
    double scale = 8.0;
    double cursorY = 0.0;
    /**
     * When set, drawing is skipped but positions, spacing and page handling still run.
     */
    boolean aborted = false;
    /**
     * <PT>
     */
    int pageTotal = 0;
    boolean hasPrintTag = false;
    /**
     * request to abort
     *
     * When set, the next drawing tag is pinned to the current baseY and the flag is cleared.
     */
    boolean abortRequested = false;

    /**
     * These arrays take their length from fieldCount when the object is built, so fieldCount must
     * stay declared above them. Java runs field initializers in source order, and moving it below
     * would size every array 0. The same holds for bufCapacity and byteBufferSize above their
     * buffers.
     */
    int[] blockStates = new int[fieldCount];
    /**
     * Indexed by the zero-based number from <PD>, like appendToText.
     */
    String[] destNames = new String[fieldCount];
    int[] backPositions = new int[fieldCount];
    /**
     * Indexed by the zero-based number from <LP>, like sectionHeights and listActive.
     */
    String[] backTexts = new String[fieldCount];
    double[] sectionHeights = new double[fieldCount];
    boolean[] listActive = new boolean[fieldCount];
    boolean[] appendToText = new boolean[fieldCount];
    CellState[] sections = new CellState[fieldCount];

    int bufLength = 0;
    int bufCapacity = 8192;
    char[] charBuffer = new char[bufCapacity];

    /**
     * stack of the open PD indices
     *
     * A field list of open <PD> indices. </PD> takes the index to close from it with
     * popItem (the last one added).
     */
    StringHolder destRef = new StringHolder("");
    /**
     * stack of the open LP indices
     *
     * A field list of open <LP> indices, consumed by </LP> the same way destRef is by </PD>.
     */
    StringHolder detailHolder = new StringHolder("");

    int byteBufferSize = 8192;
    /**
     * Number of valid bytes in dataBuffer. The array length is byteBufferSize.
     */
    int byteCount = 0;
    /**
     * output file byte buffer
     */
    byte[] dataBuffer = new byte[byteBufferSize];

    /**
     * Number of retries after the first connection attempt.
     */
    int maxRetries = 3;

    Socket tcpSocket = null;
    BluetoothSocket bluetoothSocket = null;
    OutputStream socketOutput = null;
    InputStream socketInput = null;

    BluetoothSocket btPortSocket = null;
    OutputStream btPortOutput = null;
    SerialPort serialPort = null;
    String prefix;

    public PdfFormRenderer(String basePath, boolean debugMode, RemoteSessionClient output, CMyFormDlg dialog) {
        for (int i = 0; i < fieldCount; i++) {
            sections[i] = new CellState();
            sections[i].value = null;
            // -1 in backPositions and blockStates marks a section slot as unused.
            backPositions[i] = -1;
            sectionHeights[i] = 0.0;
            listActive[i] = false;
            backTexts[i] = "";
            blockStates[i] = -1;
            appendToText[i] = false;
            destNames[i] = "";
        }
        for (int i = 0; i < 100; i++) {
            bookmarkNames[i] = "";
            cellTexts[i] = "";
        }
        this.basePath = basePath;
        this.debugMode = debugMode;
        this.output = output;
        this.formDialog = dialog;
        this.prefix = "";
    }

    /**
     * Copies the 100 cellTexts entries into bookmarkNames by index.
     */
    void copyDefaultLabels() {
        for (int i = 0; i < 100; i++) {
            bookmarkNames[i] = cellTexts[i];
        }
    }

    void logError(int rc, String message) {
        // charSet collects the error text. Only the first error of a job is shown in debug mode;
        // later ones are appended after a CRLF.
        if (charSet.equals("")) {
            charSet = CUtil.IntToString(rc) + ":" + message;
            if (debugMode) {
                CUtil.showMessageNoTitle(charSet, formDialog);
            }
        } else {
            charSet = charSet + "\r\n" + CUtil.IntToString(rc) + ":" + message;
        }
    }

    boolean printJob(String path, String label, String caption, String source, String bitmap, StringHolder redrawLabel, boolean repeat, boolean autoPrint, String forcePrinter, String command) {
        // The error text restarts with every call, the nested counting pass included.
        charSet = "";
        if (!aborted) {
            drawn = false;
            hasPrintTag = false;
            pageTotal = 1;
            if (!parseFormTags(path)) {
                return false;
            }
            // A print tag needs a first pass to count the pages
            if (hasPrintTag) {
                // While aborted is true the nested call skips this block, so the recursion goes
                // only one level deep. That pass counts pages with pageTotal held at 99, and its
                // pageNumber then becomes the real total for the pass that prints.
                aborted = true;
                pageTotal = 99;
                if (!printJob(path, label, caption, source, bitmap, redrawLabel, repeat, autoPrint, forcePrinter, command)) {
                    return false;
                }
                aborted = false;
                pageTotal = pageNumber;
            }
        }
        bmpPath = label;
        sourceText = caption;
        serialNumber = source;
        numberText = bitmap;
        pageOpen = false;
        leftMarginValue = 0;
        lineSpacing2 = 0.0;
        int lastSlash = path.lastIndexOf('/');
        if (lastSlash < 0) {
            basePath2 = "";
        } else {
            basePath2 = CUtil.left(path, lastSlash);
        }
        boolean result;
        // An output client takes priority over every printer type. A repeat or type -7 always
        // produces a PDF.
        if (output != null) {
            result = printDocument(path, false, false, false, 0.0, true, forcePrinter);
        } else if (repeat || CDadosCarregados.printerModel == -7) {
            result = generatePdf(path, redrawLabel, repeat, autoPrint);
        } else if (CDadosCarregados.printerModel == -1 || CDadosCarregados.printerModel == -21) {
            result = printForm(0, path, command);
        } else if (CDadosCarregados.printerModel == -11 || CDadosCarregados.printerModel == -12
                || CDadosCarregados.printerModel == -13 || CDadosCarregados.printerModel == -14) {
            pageCount = 1;
            StringHolder dateHolder = new StringHolder("");
            StringHolder timeHolder = new StringHolder("");
            CUtil.getNow(dateHolder, timeHolder);
            // A name from the caller overrides the default file name for the image type.
            if (redrawLabel != null) {
                imagePath = redrawLabel.value;
            } else if (CDadosCarregados.printerModel == -11) {
                imagePath = "UNDEFINED.BMP";
            } else if (CDadosCarregados.printerModel == -12) {
                imagePath = "UNDEFINED.JPG";
            } else if (CDadosCarregados.printerModel == -13) {
                imagePath = "UNDEFINED.GIF";
            } else if (CDadosCarregados.printerModel == -14) {
                imagePath = "UNDEFINED.PCX";
            }
            imagePath = imagePath.replace("[<DATE>]", dateHolder.value);
            imagePath = imagePath.replace("[<TIME>]", timeHolder.value);
            imagePath = imagePath.replace("[<EXR>]", bmpPath);
            imagePath = imagePath.replace("[<TIP>]", sourceText);
            // TIP and TPD both expand to the caption text.
            imagePath = imagePath.replace("[<TPD>]", sourceText);
            imagePath = imagePath.replace("[<SER>]", serialNumber);
            imagePath = imagePath.replace("[<NUM>]", numberText);
            imagePath = imagePath.replace("[<PRINTER_TYPE>]", CUtil.IntToString(CDadosCarregados.printerModel));
            imagePath = CUtil.toForwardSlashes(imagePath);
            // The resolved file name is handed back through redrawLabel.
            if (redrawLabel != null) {
                redrawLabel.value = imagePath;
            }
            result = printDocument(path, false, false, false, 0.0, false, "");
        } else if (CDadosCarregados.printerModel == -3) {
            result = convertFile(path, command);
        } else if (CDadosCarregados.printerModel == -4) {
            result = convertFile(path, command);
        } else if (CDadosCarregados.printerModel == -5) {
            result = convertFile(path, command);
        } else if (CDadosCarregados.printerModel == -15) {
            result = printZebraPages(path);
        } else if (CDadosCarregados.printerModel == -16) {
            result = printZebraPages(path);
        } else if (CDadosCarregados.printerModel == -17) {
            result = printZebraPages(path);
        } else if (CDadosCarregados.printerModel == -18) {
            result = printNative(path, forcePrinter);
        } else if (CDadosCarregados.printerModel == -20) {
            result = printZebra(path);
        } else if (CDadosCarregados.printerModel == -23) {
            result = printPcl(path);
        } else if (CDadosCarregados.printerModel == -24) {
            result = printEscGraphics(path);
        } else if (CDadosCarregados.printerModel == -25 || CDadosCarregados.printerModel == -29) {
            result = printEscRaster(path);
        } else if (CDadosCarregados.printerModel == -26) {
            result = printBitmapJAsura(path);
        } else if (CDadosCarregados.printerModel == -27) {
            result = printBitmapEsc(path);
        } else if (CDadosCarregados.printerModel == -30) {
            result = printScript(path, command);
        } else if (CDadosCarregados.printerModel == -31) {
            result = printEscBitmap(path);
        } else {
            result = true;
        }
        return result;
    }

    boolean openConnection(StringHolder error) {
        if (CDadosCarregados.printerConnectionType == 5) {
            BluetoothAdapter adapter = CDadosCarregados.bluetoothAdapter;
            if (adapter == null) {
                error.value = "Error retrieving Bluetooth Adapter instance!";
                return false;
            }
            if (!adapter.isEnabled()) {
                error.value = "Bluetooth Adapter is disabled!";
                return false;
            }
            // checkBluetoothAddress accepts only upper-case colon-separated hex, so '-' separators
            // and lower case are normalized first.
            String mac = CDadosCarregados.printerAddress.replace('-', ':').toUpperCase().trim();
            if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
                error.value = "Invalid Bluetooth MAC address!";
                return false;
            }
            BluetoothDevice device = adapter.getRemoteDevice(mac);
            if (device == null) {
                error.value = "Error connecting to Bluetooth device!";
                return false;
            }
            BluetoothSocket socket = CUtil.connectBluetooth(adapter, device, CDadosCarregados.SPP_UUID, error);
            if (socket == null) {
                error.value = "Error connecting to Bluetooth device!\r\n" + error.value;
                return false;
            }
            bluetoothSocket = socket;
            try {
                socketOutput = bluetoothSocket.getOutputStream();
            } catch (Exception e) {
                closeConnections();
                error.value = "Error retrieving outputstream!\r\n" + e.getMessage();
                return false;
            }
            try {
                socketInput = bluetoothSocket.getInputStream();
            } catch (Exception e) {
                try {
                    socketOutput.close();
                } catch (Exception e2) {
                }
                closeConnections();
                error.value = "Error retrieving inputstream!\r\n" + e.getMessage();
                return false;
            }
        } else {
            InetSocketAddress addr;
            byte[] addressBytes = new byte[4];
            String hostname = CDadosCarregados.printerAddress;
            int port = CUtil.StringToInt(CDadosCarregados.printerPort);
            // Parse a dotted IPv4 address; anything else is resolved by name
            boolean valid = false;
            int dotPos = hostname.indexOf('.');
            if (dotPos > 0) {
                String part = CUtil.left(hostname, dotPos);
                if (!part.equals("") && CUtil.isDigits(part, part.length())
                        && CUtil.StringToInt(part) >= 0 && CUtil.StringToInt(part) <= 255) {
                    addressBytes[0] = (byte) CUtil.StringToInt(part);
                    int dotPos2 = hostname.indexOf('.', dotPos + 1);
                    if (dotPos2 > 0) {
                        part = CUtil.mid(hostname, dotPos + 1, dotPos2 - dotPos - 1);
                        if (!part.equals("") && CUtil.isDigits(part, part.length())
                                && CUtil.StringToInt(part) >= 0 && CUtil.StringToInt(part) <= 255) {
                            addressBytes[1] = (byte) CUtil.StringToInt(part);
                            dotPos = hostname.indexOf('.', dotPos2 + 1);
                            if (dotPos > 0) {
                                part = CUtil.mid(hostname, dotPos2 + 1, dotPos - dotPos2 - 1);
                                if (!part.equals("") && CUtil.isDigits(part, part.length())
                                        && CUtil.StringToInt(part) >= 0 && CUtil.StringToInt(part) <= 255) {
                                    addressBytes[2] = (byte) CUtil.StringToInt(part);
                                    dotPos++;
                                    part = CUtil.substringFrom(hostname, dotPos);
                                    if (!part.equals("") && CUtil.isDigits(part, part.length())
                                            && CUtil.StringToInt(part) >= 0 && CUtil.StringToInt(part) <= 255) {
                                        addressBytes[3] = (byte) CUtil.StringToInt(part);
                                        valid = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (valid) {
                try {
                    // getByAddress only wraps the four bytes and does no lookup.
                    addr = new InetSocketAddress(InetAddress.getByAddress(addressBytes), port);
                } catch (UnknownHostException e) {
                    error.value = "Unable to connect to host!\r\n" + e.getMessage();
                    return false;
                }
            } else {
                try {
                    addr = new InetSocketAddress(InetAddress.getByName(hostname), port);
                } catch (UnknownHostException e) {
                    error.value = "Unable to connect to host!\r\n" + e.getMessage();
                    return false;
                }
            }
            tcpSocket = new Socket();
            try {
                // The connect attempt gives up after 10 seconds.
                tcpSocket.connect(addr, 10000);
            } catch (Exception e) {
                tcpSocket = null;
                error.value = "Error connecting the socket!\r\n" + e.getMessage();
                return false;
            }
            try {
                // With linger on, close waits up to 10 seconds for unsent data. Reads time out
                // after 10 seconds.
                tcpSocket.setSoLinger(true, 10);
                tcpSocket.setSoTimeout(10000);
            } catch (Exception e) {
                closeConnections();
                error.value = "Error configuring the socket!\r\n" + e.getMessage();
                return false;
            }
            try {
                socketOutput = tcpSocket.getOutputStream();
            } catch (IOException e) {
                closeConnections();
                error.value = "Error retrieving outputstream!\r\n" + e.getMessage();
                return false;
            }
            try {
                socketInput = tcpSocket.getInputStream();
            } catch (IOException e) {
                try {
                    socketOutput.close();
                } catch (IOException e2) {
                }
                closeConnections();
                error.value = "Error retrieving inputstream!\r\n" + e.getMessage();
                return false;
            }
        }
        return true;
    }

    boolean closeConnections() {
        // Nothing is done when neither a TCP nor a Bluetooth socket is held.
        if (tcpSocket == null && bluetoothSocket == null) {
            return true;
        }
        // Output is flushed before close so buffered bytes still reach the device. All close
        // errors are ignored, and the method always reports true.
        if (socketOutput != null) {
            try {
                socketOutput.flush();
                socketOutput.close();
            } catch (Exception e) {
            }
            socketOutput = null;
        }
        if (socketInput != null) {
            try {
                socketInput.close();
            } catch (Exception e) {
            }
            socketInput = null;
        }
        if (tcpSocket != null) {
            try {
                tcpSocket.shutdownInput();
            } catch (Exception e) {
            }
            try {
                tcpSocket.shutdownOutput();
            } catch (Exception e) {
            }
            try {
                tcpSocket.close();
            } catch (Exception e) {
            }
            tcpSocket = null;
        }
        if (bluetoothSocket != null) {
            try {
                bluetoothSocket.close();
            } catch (Exception e) {
            }
            bluetoothSocket = null;
        }
        return true;
    }

    boolean writeText(String text) {
        byte[] bytes = CUtil.stringToBytes(text);
        // The length passed is the char count, so each char must convert to exactly one byte.
        return writeBytes(bytes, 0, text.length());
    }

    boolean writeBytes(byte[] data, int offset, int length) {
        boolean success = false;
        // Any failure returns false, including a null socketOutput when no connection is open.
        try {
            socketOutput.write(data, offset, length);
            success = true;
        } catch (Exception e) {
        }
        return success;
    }

    boolean openPort(StringHolder error) {
        // Connection types 4 and 5 use the network path in openConnection. Everything else is a
        // serial or Bluetooth port opened here.
        if (CDadosCarregados.printerConnectionType == 4 || CDadosCarregados.printerConnectionType == 5) {
            return openConnection(error);
        }
        // Any port left open by an earlier job is closed first.
        closePort();
        String portPath = CDadosCarregados.serialPortName;
        // A port name with five colons is a Bluetooth MAC address
        boolean isMacAddress = CUtil.countChar(portPath, ':') == 5;
        if (isMacAddress) {
            if (btPortSocket != null) {
                try {
                    btPortSocket.close();
                } catch (Exception e) {
                }
                btPortSocket = null;
            }
            BluetoothAdapter adapter = CDadosCarregados.bluetoothAdapter;
            if (adapter == null) {
                error.value = "Error retrieving Bluetooth Adapter instance!";
                return false;
            }
            if (!adapter.isEnabled()) {
                error.value = "Bluetooth Adapter is disabled!";
                return false;
            }
            String mac = portPath.toUpperCase().replace('-', ':').toUpperCase().trim();
            if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
                error.value = "Invalid Bluetooth MAC address!";
                return false;
            }
            BluetoothDevice device = adapter.getRemoteDevice(mac);
            if (device == null) {
                error.value = "Error connecting to Bluetooth device!";
                return false;
            }
            StringHolder socketError = new StringHolder("");
            BluetoothSocket socket = CUtil.connectBluetooth(adapter, device, CDadosCarregados.SPP_UUID, socketError);
            if (socket == null) {
                error.value = "Error connecting to Bluetooth device!\r\n" + socketError.value;
                return false;
            }
            btPortOutput = null;
            try {
                btPortOutput = socket.getOutputStream();
            } catch (Exception e) {
                error.value = "Port not open or not available\r\n" + e.getMessage();
                try {
                    socket.close();
                } catch (Exception e2) {
                }
                return false;
            }
            // The socket is kept only once its output stream was obtained. Otherwise it is closed
            // and btPortSocket stays null.
            btPortSocket = socket;
        } else {
            // A baudRateIndex of 0 or out of range falls back to 9600.
            int baudRate = 9600;
            if (CDadosCarregados.baudRateIndex == 1) {
                baudRate = 1200;
            } else if (CDadosCarregados.baudRateIndex == 2) {
                baudRate = 2400;
            } else if (CDadosCarregados.baudRateIndex == 3) {
                baudRate = 4800;
            } else if (CDadosCarregados.baudRateIndex == 4) {
                baudRate = 9600;
            } else if (CDadosCarregados.baudRateIndex == 5) {
                baudRate = 14400;
            } else if (CDadosCarregados.baudRateIndex == 6) {
                baudRate = 19200;
            } else if (CDadosCarregados.baudRateIndex == 7) {
                baudRate = 38400;
            } else if (CDadosCarregados.baudRateIndex == 8) {
                baudRate = 57600;
            } else if (CDadosCarregados.baudRateIndex == 9) {
                baudRate = 115200;
            }
            // An empty port name is looked up from the number in printerPort.
            if (portPath.equals("")) {
                portPath = CUtil.getSerialPortPath(CUtil.StringToInt(CDadosCarregados.printerPort));
            }
            try {
                serialPort = new SerialPort(new File(portPath), baudRate, 0);
            } catch (Exception e) {
                error.value = "Error opening port!\r\n" + e.getMessage();
                serialPort = null;
                return false;
            }
        }
        return true;
    }

    boolean closePort() {
        if (CDadosCarregados.printerConnectionType == 4 || CDadosCarregados.printerConnectionType == 5) {
            return closeConnections();
        }
        // If a close fails, this returns false at once, leaving that field set and the serial port
        // untouched.
        if (btPortSocket != null) {
            try {
                btPortSocket.close();
            } catch (Exception e) {
                return false;
            }
            btPortSocket = null;
        }
        if (serialPort != null) {
            try {
                serialPort.close();
            } catch (Exception e) {
                return false;
            }
            serialPort = null;
        }
        return true;
    }

    boolean writePortBytes(byte[] data, int offset, int length, StringHolder error) {
        if (length > 0) {
            // An open serial port takes precedence over a Bluetooth port stream. A length of 0 or
            // less succeeds without writing.
            if (serialPort != null) {
                try {
                    serialPort.getOutputStream().write(data, offset, length);
                } catch (Exception e) {
                    error.value = "Error writing to port!\r\n" + e.getMessage();
                    return false;
                }
            } else if (btPortOutput == null) {
                error.value = "Port not open!";
                return false;
            } else {
                try {
                    btPortOutput.write(data, offset, length);
                } catch (Exception e) {
                    error.value = "Error writing to port!\r\n" + e.getMessage();
                    return false;
                }
            }
        }
        return true;
    }

    boolean sendBuffered(int chunkSize, int delayMs) {
        StringHolder error;
        // Connect, retrying every 3 seconds up to maxRetries times
        for (int attempt = 0; attempt <= maxRetries; attempt++) {
            // There are maxRetries + 1 attempts in all, 4 with the default of 3. A 3 second pause
            // follows every failed attempt except the last.
            if (CDadosCarregados.printerConnectionType == 4 || CDadosCarregados.printerConnectionType == 5) {
                error = new StringHolder("");
                if (openConnection(error)) {
                    break;
                } else if (attempt >= maxRetries) {
                    logError(195, CDadosCarregados.getPrinterMessage(15) + "\r\n" + error.value);
                    return false;
                }
            } else {
                error = new StringHolder("");
                if (openPort(error)) {
                    break;
                } else if (attempt >= maxRetries) {
                    logError(601, CDadosCarregados.getPrinterMessage(15) + "\r\n" + error);
                    return false;
                }
            }
            CUtil.sleepMillis(3000);
        }
        // This write stays in range because ensureBufferCapacity always leaves 10 spare bytes past
        // byteCount.
        dataBuffer[byteCount] = 0;
        int offset = 0;
        while (true) {
            if (offset >= byteCount) {
                if (CDadosCarregados.printerConnectionType == 4 || CDadosCarregados.printerConnectionType == 5) {
                    // Waits postSendDelay, or 5 seconds when it is not set, before closing, so the
                    // device has time to take the last bytes.
                    if (CDadosCarregados.postSendDelay > 0) {
                        CUtil.sleepMillis(CDadosCarregados.postSendDelay);
                    } else {
                        CUtil.sleepMillis(5000);
                    }
                    closeConnections();
                } else {
                    if (CDadosCarregados.postSendDelay > 0) {
                        CUtil.sleepMillis(CDadosCarregados.postSendDelay);
                    } else {
                        CUtil.sleepMillis(5000);
                    }
                    closePort();
                }
                return true;
            }
            // The last chunk may be short. For example, 1000 bytes with chunkSize 256 go out as
            // 256, 256, 256 and 232. chunkSize must be positive: with 0, offset never advances and
            // the loop never ends.
            int remaining = Math.min(chunkSize, byteCount - offset);
            if (CDadosCarregados.printerConnectionType == 4 || CDadosCarregados.printerConnectionType == 5) {
                if (!writeBytes(dataBuffer, offset, remaining)) {
                    logError(198, CDadosCarregados.getPrinterMessage(21));
                    closeConnections();
                    return false;
                }
            } else {
                error = new StringHolder("");
                if (!writePortBytes(dataBuffer, offset, remaining, error)) {
                    logError(602, CDadosCarregados.getPrinterMessage(21) + "\r\n" + error.value);
                    closePort();
                    return false;
                }
            }
            // A pause follows every chunk, at least 10 ms when no delay is given.
            if (delayMs > 0) {
                CUtil.sleepMillis(delayMs);
            } else {
                CUtil.sleepMillis(10);
            }
            offset += remaining;
        }
    }

    void appendText(String text) {
        byte[] bytes = CUtil.stringToBytes(text);
        appendBytes(bytes, bytes.length);
    }

    void appendBytes(byte[] data, int length) {
        ensureBufferCapacity(length);
        System.arraycopy(data, 0, dataBuffer, byteCount, length);
        byteCount += length;
    }

    void appendByte(byte value) {
        ensureBufferCapacity(1);
        dataBuffer[byteCount] = value;
        byteCount++;
    }

    void appendChar(char c) {
        ensureBufferCapacity(1);
        dataBuffer[byteCount] = CUtil.charToByte(c);
        byteCount++;
    }

    void ensureBufferCapacity(int needed) {
        // Reserves 10 bytes beyond what is needed for the trailing zero that sendBuffered writes.
        // The size doubles until that fits. For example, size 8192, count 8000 and needed 500
        // gives 8510, so the size becomes 16384.
        if (byteCount + needed + 10 > byteBufferSize) {
            int newSize = byteBufferSize * 2;
            while (byteCount + needed + 10 > newSize) {
                newSize *= 2;
            }
            byte[] newBuffer = new byte[newSize];
            System.arraycopy(dataBuffer, 0, newBuffer, 0, byteCount);
            dataBuffer = newBuffer;
            byteBufferSize = newSize;
            System.gc();
        }
    }

    void replaceInBuffer(String search, String replace) {
        // An empty search would match at every position, so it is ignored.
        if (search.equals("")) {
            return;
        }
        byte[] searchBytes = CUtil.stringToBytes(search);
        int searchLen = search.length();
        byte[] replaceBytes = CUtil.stringToBytes(replace);
        int replaceLen = replace.length();
        // Lengths come from the String lengths, which assumes one byte per char. For example, "AB"
        // replaced by "XYZ" gives diff 1, and each match grows byteCount by 1. A negative diff
        // shrinks it.
        int diff = replaceLen - searchLen;
        if (diff > 0) {
            ensureBufferCapacity(diff);
        }
        int pos = CUtil.indexOfBytes(dataBuffer, byteCount, searchBytes, searchLen);
        // The search restarts from the start of the buffer after each replacement, so replace must
        // not contain search or the loop never ends.
        while (pos >= 0) {
            // Each match rebuilds the whole content in a new array of the current size. Capacity
            // for diff more bytes was reserved before the copy, so the longer text fits.
            byte[] newBuffer = new byte[byteBufferSize];
            if (pos > 0) {
                System.arraycopy(dataBuffer, 0, newBuffer, 0, pos);
            }
            System.arraycopy(replaceBytes, 0, newBuffer, pos, replaceLen);
            if (byteCount - pos - searchLen > 0) {
                System.arraycopy(dataBuffer, pos + searchLen, newBuffer, pos + replaceLen, byteCount - pos - searchLen);
            }
            dataBuffer = newBuffer;
            byteCount += diff;
            if (diff > 0) {
                ensureBufferCapacity(diff);
            }
            pos = CUtil.indexOfBytes(dataBuffer, byteCount, searchBytes, searchLen);
        }
    }

    // ==========================================================================
    // Fields
    // ==========================================================================
    PdfFormRenderer layout;

    String scaleAndFormat(String value) {
        return CUtil.DoubleToString(CUtil.StringToDouble(value) * dotsPerUnit, 12, 3);
    }


    boolean parseFormTags(String fileName) {
        TextFileReader file = new TextFileReader(500);
        file.keyed = testMode;
        if (file.keyed) {
            file.key = "xpto";
        }

        if (!file.openDetectBom(fileName)) {
            logError(697, CDadosCarregados.buildPrinterMessage(0, fileName, 1, ""));
            return false;
        } else {
            reader = file;

            bold = false;
            inPlaceholder = false;
            suppressed = false;
            fixedLength = 0.0;
            tagStack = "";
            fontStyle = "";

            String[] tokens = new String[60];
            StringHolder line = new StringHolder("");
            StringHolder tagText = new StringHolder("");
            IntHolder depth = new IntHolder(0);

            do {
                if (!ldCmd(line, tokens, depth, tagText) || line.value.equalsIgnoreCase("EF")) {
                    file.close2();
                    return true;
                }

                if (line.value.equalsIgnoreCase("FC")) {
                    if (depth.value != 1) {
                        logError(787, CDadosCarregados.buildPrinterMessage(5, "FC", -1, ""));
                        file.close2();
                        return false;
                    }

                    if (CUtil.StringToInt(tokens[0]) != 0) {
                        drawn = true;
                    }
                }

                if (line.value.equalsIgnoreCase("PT")) {
                    hasPrintTag = true;
                }

                if (line.value.equalsIgnoreCase("PF")) {
                    if (depth.value != 1) {
                        logError(698, CDadosCarregados.buildPrinterMessage(5, "PF", -1, ""));
                        file.close2();
                        return false;
                    }

                    suppressed = true;
                    fixedLength = CUtil.StringToDouble(tokens[0]);
                }
            } while (!line.value.equalsIgnoreCase("/PF"));

            if (depth.value != 0) {
                logError(699, CDadosCarregados.buildPrinterMessage(5, "/PF", -1, ""));
                file.close2();
                return false;
            }

            suppressed = false;
            if (fontStyle.equals("")) {
                file.close2();
                return true;
            }

            while (!fontStyle.endsWith("<")) {
                fontStyle = CUtil.left(fontStyle, fontStyle.length() - 1);
            }

            fontStyle = CUtil.left(fontStyle, fontStyle.length() - 1);
            file.close2();
            return true;
        }
    }

    String fitToWidth(String text, double width) {
        if (width < 0.0) {
            width = 0.0;
        }

        double len;
        if (CDadosCarregados.printerModel == -1 || CDadosCarregados.printerModel == -2 || CDadosCarregados.printerModel == -6 || CDadosCarregados.printerModel == -22 || CDadosCarregados.printerModel == -9 || CDadosCarregados.printerModel == -21 || CDadosCarregados.printerModel == -5) {
            len = text.length();
        } else if (CDadosCarregados.printerModel == -3) {
            text = fitToWidthTrimmed(text, width);
            return text;
        } else if (CDadosCarregados.printerModel == -4) {
            return text;
        } else {
            if (CDadosCarregados.printerModel == -30) {
                text = fitToWidthTrimmed(text, width);
                return text;
            }
            len = 0.0;
        }

        if (len > width) {
            while (len > width) {
                text = CUtil.left(text, text.length() - 1);
                if (CDadosCarregados.printerModel == -1 || CDadosCarregados.printerModel == -2 || CDadosCarregados.printerModel == -6 || CDadosCarregados.printerModel == -22 || CDadosCarregados.printerModel == -9 || CDadosCarregados.printerModel == -21 || CDadosCarregados.printerModel == -5) {
                    len = text.length();
                }
            }
        } else if (len < width) {
            // Right-align by padding on the left
            while (len < width) {
                text = " " + text;
                if (CDadosCarregados.printerModel == -1 || CDadosCarregados.printerModel == -2 || CDadosCarregados.printerModel == -6 || CDadosCarregados.printerModel == -22 || CDadosCarregados.printerModel == -9 || CDadosCarregados.printerModel == -21 || CDadosCarregados.printerModel == -5) {
                    len = text.length();
                }
            }
            if (!(CDadosCarregados.printerModel == -1 || CDadosCarregados.printerModel == -2 || CDadosCarregados.printerModel == -6 || CDadosCarregados.printerModel == -22 || CDadosCarregados.printerModel == -9 || CDadosCarregados.printerModel == -21 || CDadosCarregados.printerModel == -5)) {
                text = CUtil.right(text, text.length() - 1);
            }
        }

        return text;
    }

    String fitToWidthTrimmed(String text, double width) {
        if (width < 0.0) {
            width = 0.0;
        }

        double len;
        if (CDadosCarregados.printerModel == -1 || CDadosCarregados.printerModel == -2 || CDadosCarregados.printerModel == -6 || CDadosCarregados.printerModel == -22 || CDadosCarregados.printerModel == -9 || CDadosCarregados.printerModel == -21) {
            len = text.length();
        } else if (CDadosCarregados.printerModel == -3) {
            len = measureText(text);
        } else if (CDadosCarregados.printerModel == -4) {
            return text;
        } else {
            len = CDadosCarregados.printerModel == -30 ? estimateTextWidth(text) : 0.0;
        }

        if (len > width) {
            while (len > width) {
                text = CUtil.left(text, text.length() - 1);
                if (CDadosCarregados.printerModel == -1 || CDadosCarregados.printerModel == -2 || CDadosCarregados.printerModel == -6 || CDadosCarregados.printerModel == -22 || CDadosCarregados.printerModel == -9 || CDadosCarregados.printerModel == -21) {
                    len = text.length();
                } else if (CDadosCarregados.printerModel == -3) {
                    len = measureText(text);
                } else if (CDadosCarregados.printerModel == -30) {
                    len = estimateTextWidth(text);
                }
            }
        } else if (len < width && (CDadosCarregados.printerModel == -1 || CDadosCarregados.printerModel == -2)) {
            while (len < width) {
                text = text + " ";
                len = text.length();
            }
        }

        return text;
    }

    String centerToWidth(String text, double width) {
        if (width < 0.0) {
            width = 0.0;
        }

        double len;
        if (CDadosCarregados.printerModel == -1 || CDadosCarregados.printerModel == -2 || CDadosCarregados.printerModel == -6 || CDadosCarregados.printerModel == -22 || CDadosCarregados.printerModel == -9 || CDadosCarregados.printerModel == -21 || CDadosCarregados.printerModel == -5) {
            len = text.length();
        } else if (CDadosCarregados.printerModel == -3) {
            text = fitToWidthTrimmed(text, width);
            return text;
        } else if (CDadosCarregados.printerModel == -4) {
            return text;
        } else {
            if (CDadosCarregados.printerModel == -30) {
                text = fitToWidthTrimmed(text, width);
                return text;
            }
            len = 0.0;
        }

        if (len > width) {
            while (len > width) {
                text = CUtil.left(text, text.length() - 1);
                if (CDadosCarregados.printerModel == -1 || CDadosCarregados.printerModel == -2 || CDadosCarregados.printerModel == -6 || CDadosCarregados.printerModel == -22 || CDadosCarregados.printerModel == -9 || CDadosCarregados.printerModel == -21 || CDadosCarregados.printerModel == -5) {
                    len = text.length();
                }
            }
        } else if (len < width) {
            while (len < width) {
                text = " " + text + " ";
                if (CDadosCarregados.printerModel == -1 || CDadosCarregados.printerModel == -2 || CDadosCarregados.printerModel == -6 || CDadosCarregados.printerModel == -22 || CDadosCarregados.printerModel == -9 || CDadosCarregados.printerModel == -21 || CDadosCarregados.printerModel == -5) {
                    len = text.length();
                }
            }
            if (len > width) {
                text = CUtil.left(text, text.length() - 1);
                if ((CDadosCarregados.printerModel == -1 || CDadosCarregados.printerModel == -2 || CDadosCarregados.printerModel == -6 || CDadosCarregados.printerModel == -22 || CDadosCarregados.printerModel == -9 || CDadosCarregados.printerModel == -21 || CDadosCarregados.printerModel == -5 ? text.length() : len) > width) {
                    text = CUtil.substringFrom(text, 1);
                }
            }
        }

        return text;
    }

    String normalizeNewlines(String text) {
        return text.replace("\r\n", "\r").replace('\n', '\r');
    }

    String wrapLine(StringHolder text, int width) {
        String result;
        if (text.value.equals("")) {
            result = "";
        } else {
            int crPos = text.value.indexOf('\r');
            if (crPos >= 0 && CUtil.left(text.value, crPos).length() <= width) {
                result = CUtil.left(text.value, crPos);
                text.value = CUtil.substringFrom(text.value, crPos + 1);
            } else {
                int brkPos = text.value.indexOf(32);
                if (brkPos < 0) {
                    result = CUtil.left(text.value, width);
                    text.value = "";
                } else {
                    result = CUtil.left(text.value, brkPos);
                    text.value = CUtil.substringFrom(text.value, brkPos + 1);
                    if ((double) result.length() > width) {
                        result = CUtil.left(result, width);
                    } else {
                        do {
                            brkPos = text.value.indexOf(32);
                            double len;
                            if (brkPos < 0) {
                                len = (result + " " + text.value).length();
                            } else {
                                len = (result + " " + CUtil.left(text.value, brkPos)).length();
                            }
                            if (len > width) {
                                break;
                            }
                            if (brkPos < 0) {
                                result = result + " " + text.value;
                                text.value = "";
                                return result;
                            }

                            result = result + " " + CUtil.left(text.value, brkPos);
                            text.value = CUtil.substringFrom(text.value, brkPos + 1);
                        } while (!((double) result.length() > width));
                    }
                }
            }
        }

        return result;
    }

    String applyCharMap(String text) {
        for (int i = 0; i < columnIndex; ++i) {
            text = text.replace((char) this.charMap[0][i], (char) this.charMap[1][i]);
        }

        return text;
    }

    boolean anyFieldSelected() {
        boolean found = false;
        for (int i = 0; i < fieldCount; ++i) {
            if (listActive[i]) {
                found = true;
                break;
            }
        }
        return found;
    }

    String evaluateFormula(CellState cell, String formula) {
        double result = 0.0;
        String pendingOp = "";
        double prevResult = 0.0;
        boolean firstTerm = true;
        int searchStart = 0;

        while (searchStart != -1) {
            if (searchStart == 0) {
                searchStart = -1;
            }

            int tokenStart = searchStart + 1;
            String currentOp;
            String termStr;
            double nextResult;

            int plusPos = formula.indexOf('+', searchStart + 1);
            int minusPos = formula.indexOf('-', searchStart + 1);
            int starPos = formula.indexOf('*', searchStart + 1);
            int slashPos = formula.indexOf('/', searchStart + 1);

            if (plusPos == -1) {
                plusPos = 100000;
            }

            if (minusPos == -1) {
                minusPos = 100000;
            }

            if (starPos == -1) {
                starPos = 100000;
            }

            if (slashPos == -1) {
                slashPos = 100000;
            }

            if (plusPos < minusPos && plusPos < starPos && plusPos < slashPos) {
                currentOp = "+";
            } else if (minusPos < starPos && minusPos < slashPos) {
                currentOp = "-";
                plusPos = minusPos;
            } else if (starPos < slashPos) {
                currentOp = "*";
                plusPos = starPos;
            } else {
                currentOp = "/";
                plusPos = slashPos;
            }

            if (plusPos == 100000) {
                searchStart = -1;
            } else {
                searchStart = plusPos;
            }

            if (searchStart != -1) {
                termStr = CUtil.mid(formula, tokenStart, searchStart - tokenStart);
            } else {
                termStr = CUtil.mid(formula, tokenStart, formula.length());
            }

            String fieldIndexStr;
            String fieldText;
            if (firstTerm) {
                fieldIndexStr = "";
                if (CUtil.left(termStr, 4).equalsIgnoreCase("[RC]")) {
                    nextResult = cell.left;
                } else if (termStr.startsWith("[")) {
                    fieldIndexStr = CUtil.left(termStr, termStr.length() - 1);
                    fieldIndexStr = CUtil.right(fieldIndexStr, fieldIndexStr.length() - 1);
                    if (CUtil.left(fieldIndexStr, 2).equalsIgnoreCase("MM")) {
                        int mmIdx = CUtil.StringToInt(CUtil.substringFrom(fieldIndexStr, 2));
                        nextResult = mmIdx >= 0 && mmIdx < 100 ? CUtil.StringToDouble(bookmarkNames[mmIdx]) : 1.0;
                    } else if (CUtil.left(fieldIndexStr, 3).equalsIgnoreCase("<MM")) {
                        String mmRef = CUtil.extractBetween("<MM", fieldIndexStr, ">", false);
                        int mmIdx = CUtil.StringToInt(mmRef);
                        nextResult = mmIdx >= 0 && mmIdx < 100 ? CUtil.StringToDouble(bookmarkNames[mmIdx]) : 1.0;
                    } else if (CUtil.left(fieldIndexStr, 5).equalsIgnoreCase("<RVAR")) {
                        int idxVal;
                        if (CUtil.left(fieldIndexStr, 6).equalsIgnoreCase("<RVAR(")) {
                            String idxStr = CUtil.extractBetween("<RVAR(", fieldIndexStr, ")>", false);
                            idxVal = CUtil.StringToInt(idxStr);
                        } else {
                            String idxStr = CUtil.extractBetween("<RVAR", fieldIndexStr, ">", false);
                            idxVal = CUtil.StringToInt(idxStr);
                        }
                        nextResult = idxVal >= 0 && idxVal < 100 ? CUtil.StringToDouble(bookmarkNames[idxVal]) : 1.0;
                    } else {
                        nextResult = CUtil.StringToDouble(fieldIndexStr);
                    }
                } else {
                    int dotPos = termStr.indexOf('.');
                    if (dotPos > 0) {
                        fieldIndexStr = CUtil.getField(termStr, 1, '.');
                        termStr = CUtil.getField(termStr, 0, '.');
                    }

                    if (cell != null) {
                        int fieldIdx = CUtil.StringToInt(termStr);
                        fieldText = CUtil.getCell(cell, fieldIdx);
                    } else {
                        int underlineIdx = CUtil.StringToInt(termStr);
                        fieldText = underlineIdx >= 0 && CUtil.StringToInt(termStr) <= 9 ? bookmarkNames[CUtil.StringToInt(termStr)] : "1";
                    }

                    if (!fieldIndexStr.equals("")) {
                        int subIdx = CUtil.StringToInt(fieldIndexStr);
                        fieldText = CUtil.getField(fieldText, subIdx, (char) 7);
                    }

                    nextResult = CUtil.StringToDouble(fieldText);
                }

                firstTerm = false;
                pendingOp = currentOp;
                prevResult = nextResult;
                result = nextResult;
            } else {
                fieldIndexStr = "";
                if (CUtil.left(termStr, 4).equalsIgnoreCase("[RC]")) {
                    nextResult = cell.left;
                } else if (termStr.startsWith("[")) {
                    fieldIndexStr = CUtil.left(termStr, termStr.length() - 1);
                    fieldIndexStr = CUtil.right(fieldIndexStr, fieldIndexStr.length() - 1);
                    if (CUtil.left(fieldIndexStr, 2).equalsIgnoreCase("MM")) {
                        int mmIdx = CUtil.StringToInt(CUtil.substringFrom(fieldIndexStr, 2));
                        nextResult = mmIdx >= 0 && mmIdx < 100 ? CUtil.StringToDouble(bookmarkNames[mmIdx]) : 1.0;
                    } else if (CUtil.left(fieldIndexStr, 3).equalsIgnoreCase("<MM")) {
                        String mmRef = CUtil.extractBetween("<MM", fieldIndexStr, ">", false);
                        int mmIdx = CUtil.StringToInt(mmRef);
                        nextResult = mmIdx >= 0 && mmIdx < 100 ? CUtil.StringToDouble(bookmarkNames[mmIdx]) : 1.0;
                    } else if (CUtil.left(fieldIndexStr, 5).equalsIgnoreCase("<RVAR")) {
                        int idxVal;
                        if (CUtil.left(fieldIndexStr, 6).equalsIgnoreCase("<RVAR(")) {
                            String idxStr = CUtil.extractBetween("<RVAR(", fieldIndexStr, ")>", false);
                            idxVal = CUtil.StringToInt(idxStr);
                        } else {
                            String idxStr = CUtil.extractBetween("<RVAR", fieldIndexStr, ">", false);
                            idxVal = CUtil.StringToInt(idxStr);
                        }
                        nextResult = idxVal >= 0 && idxVal < 100 ? CUtil.StringToDouble(bookmarkNames[idxVal]) : 1.0;
                    } else {
                        nextResult = CUtil.StringToDouble(fieldIndexStr);
                    }
                } else {
                    int dotPos = termStr.indexOf('.');
                    if (dotPos > 0) {
                        fieldIndexStr = CUtil.getField(termStr, 1, '.');
                        termStr = CUtil.getField(termStr, 0, '.');
                    }

                    if (cell != null) {
                        int fieldIdx = CUtil.StringToInt(termStr);
                        fieldText = CUtil.getCell(cell, fieldIdx);
                    } else {
                        int underlineIdx = CUtil.StringToInt(termStr);
                        fieldText = underlineIdx >= 0 && CUtil.StringToInt(termStr) <= 9 ? bookmarkNames[CUtil.StringToInt(termStr)] : "1";
                    }

                    if (!fieldIndexStr.equals("")) {
                        int subIdx = CUtil.StringToInt(fieldIndexStr);
                        fieldText = CUtil.getField(fieldText, subIdx, (char) 7);
                    }

                    nextResult = CUtil.StringToDouble(fieldText);
                }

                if (pendingOp.equals("+")) {
                    result = nextResult + prevResult;
                } else if (pendingOp.equals("-")) {
                    result = prevResult - nextResult;
                } else if (pendingOp.equals("*")) {
                    result = nextResult * prevResult;
                } else if (pendingOp.equals("/")) {
                    result = prevResult / nextResult;
                }

                pendingOp = currentOp;
                prevResult = result;
            }
        }

        return CUtil.DoubleToString(result, 12, 5);
    }

    String formatFieldValue(String fieldNumberStr, String fieldSpec, String mode, String decimalsStr) {
        String formatCode = CUtil.left(fieldSpec, 1);
        if (formatCode.equalsIgnoreCase("D") || formatCode.equalsIgnoreCase("H") || formatCode.equalsIgnoreCase("M") || formatCode.equalsIgnoreCase("Y") || formatCode.equalsIgnoreCase("A")) {
            fieldSpec = CUtil.substringFrom(fieldSpec, 1);
        }

        int fieldNumber = CUtil.StringToInt(fieldNumberStr);
        String subIndex = "";

        if (!mode.equalsIgnoreCase("C")) {
            int dotPos = fieldSpec.indexOf('.');
            if (dotPos > 0) {
                subIndex = CUtil.getField(fieldSpec, 1, '.');
                fieldSpec = CUtil.getField(fieldSpec, 0, '.');
            }
        }

        int fieldIdx = CUtil.StringToInt(fieldSpec);
        String result = "";
        if (fieldNumber == 0) {
            if (fieldIdx >= 0 && fieldIdx < 100) {
                result = bookmarkNames[fieldIdx];
            }
        } else {
            int sectionIdx = ensureFieldCapacity(fieldNumber - 1);
            CellState cell = sections[sectionIdx];
            if (mode.equalsIgnoreCase("C")) {
                result = evaluateFormula(cell, fieldSpec);
            } else {
                result = CUtil.getCell(cell, fieldIdx);
            }
        }

        if (!subIndex.equals("")) {
            int subIdx = CUtil.StringToInt(subIndex);
            result = CUtil.getField(result, subIdx, '\u0007');
        }

        int decimals = CUtil.StringToInt(decimalsStr);
        if (decimals >= 0) {
            double numVal = CUtil.StringToDouble(result);
            double rounded = CUtil.roundTo(numVal, decimals);
            result = CUtil.DoubleToString(rounded, 12, decimals);
            result = padDecimals(result, decimals);
            result = result.replace(".", decimalSeparator);
            result = addThousandsSeparators(result);
        }

        if (formatCode.equalsIgnoreCase("D")) {
            if (!result.equals("")) {
                result = CUtil.formatDate(result, dateFormat);
            }
        } else if (formatCode.equalsIgnoreCase("H")) {
            if (!result.equals("")) {
                result = CUtil.formatTime(result, timeFormat);
            }
        } else if (formatCode.equalsIgnoreCase("M")) {
            result = CUtil.left(result, 4) + "-" + CUtil.mid(result, 4, 2);
        } else if (formatCode.equalsIgnoreCase("Y")) {
            result = CUtil.left(result, 4);
        } else if (formatCode.equalsIgnoreCase("A")) {
            result = CUtil.mid(result, 0, 1) + CUtil.mid(result, 10, 1) + CUtil.mid(result, 20, 1) + CUtil.mid(result, 30, 1);
        }

        return result;
    }

    String addThousandsSeparators(String number) {
        if (!groupSeparator.equals("")) {
            String fraction = "";
            int dotPos = number.indexOf(decimalSeparator);
            if (dotPos >= 0) {
                String intPart = CUtil.left(number, dotPos);
                fraction = CUtil.substringFrom(number, dotPos);
                number = intPart;
            }

            String intResult = "";
            while (!number.equals("")) {
                if (number.length() > 3) {
                    intResult = groupSeparator + CUtil.right(number, 3) + intResult;
                    number = CUtil.left(number, number.length() - 3);
                } else {
                    intResult = number + intResult;
                    number = "";
                }
            }

            if (CUtil.left(intResult, groupSeparator.length() + 1).equals("-" + groupSeparator)) {
                intResult = intResult.replace("-" + groupSeparator, "-");
            }

            number = intResult + fraction;
        }

        return number;
    }

    String padDecimals(String numberStr, int decimals) {
        if (decimals != 0) {
            int dotPos = numberStr.indexOf('.');
            if (dotPos < 0) {
                numberStr = numberStr + ".";
            } else {
                decimals -= numberStr.length() - dotPos - 1;
            }

            for (int i = 0; i < decimals; ++i) {
                numberStr = numberStr + "0";
            }
        }

        return numberStr;
    }

    int ensureFieldCapacity(int index) {
        int indexIdx;
        if (index < 0) {
            indexIdx = 0;
        } else {
            if (index > 99) {
                index = 99;
            }

            indexIdx = index;
            if (index >= fieldCount) {
                int newCount = index + 1;
                CellState[] newSections = new CellState[newCount];
                int[] newBackPositions = new int[newCount];
                double[] newSectionHeights = new double[newCount];
                boolean[] newListActive = new boolean[newCount];
                String[] newBackTexts = new String[newCount];
                int[] newBlockStates = new int[newCount];
                boolean[] newAppendToText = new boolean[newCount];
                String[] newDestNames = new String[newCount];

                for (int i = 0; i < fieldCount; ++i) {
                    newSections[i] = new CellState();
                    newSections[i].left = sections[i].left;
                    newSections[i].top = sections[i].top;
                    newSections[i].width = sections[i].width;
                    newSections[i].value = sections[i].value;
                    newSections[i].isSet = sections[i].isSet;
                    newSections[i].isValid = sections[i].isValid;
                    newBackPositions[i] = backPositions[i];
                    newSectionHeights[i] = sectionHeights[i];
                    newListActive[i] = listActive[i];
                    newBackTexts[i] = backTexts[i];
                    newBlockStates[i] = blockStates[i];
                    newAppendToText[i] = appendToText[i];
                    newDestNames[i] = destNames[i];
                }

                for (int i = fieldCount; i < newCount; ++i) {
                    newSections[i] = new CellState();
                    newSections[i].value = null;
                    newBackPositions[i] = -1;
                    newSectionHeights[i] = 0.0;
                    newListActive[i] = false;
                    newBackTexts[i] = "";
                    newBlockStates[i] = -1;
                    newAppendToText[i] = false;
                    newDestNames[i] = "";
                }

                sections = newSections;
                backPositions = newBackPositions;
                sectionHeights = newSectionHeights;
                listActive = newListActive;
                backTexts = newBackTexts;
                blockStates = newBlockStates;
                appendToText = newAppendToText;
                destNames = newDestNames;
                fieldCount = newCount;
                System.gc();
            }
        }

        return indexIdx;
    }

	/* Renders a PDF form. */
	String workPath;

	/**Returns true if successful; false on error.*/
	boolean evaluateCondition(StringHolder command, String[] params, IntHolder paramCount)
	{
		// Handles IF, IA, IO, EL and /IF through the single active flag. There is no nesting: /IF
		// always sets active to true, and EL inverts whatever the last test left. Returns false
		// only on a wrong parameter count, and then active is not changed.
		boolean success = true;

		if (command.value.equalsIgnoreCase("IF"))
		{
			if (paramCount.value != 4)
			{
				logError(19, CDadosCarregados.buildPrinterMessage(5, "IF", -1, ""));
				success = false;
			}
			else
			{
				// The left operand is the formatted value of the field given by params[0] and
				// params[1]. params[2] is the operator and params[3] the right operand.
				String leftExpression = formatFieldValue(params[0], params[1], "N", "-1");
				String rightExpression = params[3];
				
				if (rightExpression.startsWith("'"))
				{
					// A right operand starting with a single quote loses its first and last
					// characters, so "'12'" is compared as "12". Only the leading quote is
					// checked, so "'12" also loses its last character.
					String r = CUtil.left(rightExpression, rightExpression.length() - 1);
					rightExpression = CUtil.right(r, r.length() - 1);
				}

				if (CUtil.left(rightExpression, 3).equalsIgnoreCase("[MM"))
				{
					String r = CUtil.left(rightExpression, rightExpression.length() - 1);
					// "[MM7]" loses its trailing character and its three-character prefix, leaving
					// 7, and is replaced by bookmarkNames[7]. An index outside 0 to 99 gives "".
					int bookmarkIndex = CUtil.StringToInt(CUtil.right(r, r.length() - 3));
					
					if (bookmarkIndex >= 0 && bookmarkIndex < 100)
						rightExpression = bookmarkNames[bookmarkIndex];
					else
						rightExpression = "";
				}

				// These checks run one after another on the updated value, so a slot whose text
				// itself starts with "[<MM" or "[<RVAR" is looked up again.
				if (CUtil.left(rightExpression, 4).equalsIgnoreCase("[<MM"))
				{
					// "[<MM7>]" loses two trailing characters and its four-character prefix.
					String r = CUtil.left(rightExpression, rightExpression.length() - 2);
					int bookmarkIndex = CUtil.StringToInt(CUtil.right(r, r.length() - 4));
					
					if (bookmarkIndex >= 0 && bookmarkIndex < 100)
						rightExpression = bookmarkNames[bookmarkIndex];
					else
						rightExpression = "";
				}

				if (CUtil.left(rightExpression, 6).equalsIgnoreCase("[<RVAR"))
				{
					int bookmarkIndex;
					
					// "[<RVAR(7)>]" loses three trailing and seven leading characters. Without the
					// parenthesis, "[<RVAR7>]" loses two and six. Both forms read the same slots
					// as MM.
					if (CUtil.left(rightExpression, 7).equalsIgnoreCase("[<RVAR("))
					{
						String r = CUtil.left(rightExpression, rightExpression.length() - 3);
						bookmarkIndex = CUtil.StringToInt(CUtil.right(r, r.length() - 7));
					}
					else
					{
						String r = CUtil.left(rightExpression, rightExpression.length() - 2);
						bookmarkIndex = CUtil.StringToInt(CUtil.right(r, r.length() - 6));
					}
					
					if (bookmarkIndex >= 0 && bookmarkIndex < 100)
						rightExpression = bookmarkNames[bookmarkIndex];
					else
						rightExpression = "";
				}

				// A to F compare both sides as numbers: greater, less, equal, greater or equal,
				// less or equal, not equal. G and H compare the text exactly. Any other code
				// leaves active as it was.
				if (params[2].equalsIgnoreCase("A"))
					active = (CUtil.StringToDouble(leftExpression) > CUtil.StringToDouble(rightExpression));
				else if (params[2].equalsIgnoreCase("B"))
					active = (CUtil.StringToDouble(leftExpression) < CUtil.StringToDouble(rightExpression));
				else if (params[2].equalsIgnoreCase("C"))
					active = (CUtil.StringToDouble(leftExpression) == CUtil.StringToDouble(rightExpression));
				else if (params[2].equalsIgnoreCase("D"))
					active = (CUtil.StringToDouble(leftExpression) >= CUtil.StringToDouble(rightExpression));
				else if (params[2].equalsIgnoreCase("E"))
					active = (CUtil.StringToDouble(leftExpression) <= CUtil.StringToDouble(rightExpression));
				else if (params[2].equalsIgnoreCase("F"))
					active = (CUtil.StringToDouble(leftExpression) != CUtil.StringToDouble(rightExpression));
				else if (params[2].equalsIgnoreCase("G"))
					active = leftExpression.equals(rightExpression);
				else if (params[2].equalsIgnoreCase("H"))
					active = leftExpression.equals(rightExpression) == false;
			}
		}

		else if (command.value.equalsIgnoreCase("IA"))
		{
			if (paramCount.value != 8)
			{
				logError(20, CDadosCarregados.buildPrinterMessage(5, "IA", -1, ""));
				success = false;
			}
			else
			{
				String l1 = formatFieldValue(params[0], params[1], "N", "-1");
				String r1 = params[3];

				if (r1.startsWith("'"))
				{
					String r = CUtil.left(r1, r1.length() - 1);
					r1 = CUtil.right(r, r.length() - 1);
				}

				if (CUtil.left(r1, 3).equalsIgnoreCase("[MM"))
				{
					String r = CUtil.left(r1, r1.length() - 1);
					int x = CUtil.StringToInt(CUtil.right(r, r.length() - 3));
					
					if (x >= 0 && x < 100)
						r1 = bookmarkNames[x];
					else 
						r1 = "";
				}

				if (CUtil.left(r1, 4).equals("[<MM"))
				{
					String r = CUtil.left(r1, r1.length() - 2);
					int x = CUtil.StringToInt(CUtil.right(r, r.length() - 4));
					
					if (x >= 0 && x < 100)
						r1 = bookmarkNames[x];
					else 
						r1 = "";
				}

				if (CUtil.left(r1, 6).equals("[<RVAR"))
				{
					int x;
					
					if (CUtil.left(r1, 7).equals("[<RVAR("))
					{
						String r = CUtil.left(r1, r1.length() - 3);
						x = CUtil.StringToInt(CUtil.right(r, r.length() - 7));
					}
					else
					{
						String r = CUtil.left(r1, r1.length() - 2);
						x = CUtil.StringToInt(CUtil.right(r, r.length() - 6));
					}
					
					if (x >= 0 && x < 100)
						r1 = bookmarkNames[x];
					else 
						r1 = "";
				}

				// An unknown operator code counts as true here. In IA the other test alone then
				// decides, and in IO the result is true.
				boolean a1 = true;

				if (params[2].equalsIgnoreCase("A"))
					a1 = (CUtil.StringToDouble(l1) > CUtil.StringToDouble(r1));
				else if (params[2].equalsIgnoreCase("B"))
					a1 = (CUtil.StringToDouble(l1) < CUtil.StringToDouble(r1));
				else if (params[2].equalsIgnoreCase("C"))
					a1 = (CUtil.StringToDouble(l1) == CUtil.StringToDouble(r1));
				else if (params[2].equalsIgnoreCase("D"))
					a1 = (CUtil.StringToDouble(l1) >= CUtil.StringToDouble(r1));
				else if (params[2].equalsIgnoreCase("E"))
					a1 = (CUtil.StringToDouble(l1) <= CUtil.StringToDouble(r1));
				else if (params[2].equalsIgnoreCase("F"))
					a1 = (CUtil.StringToDouble(l1) != CUtil.StringToDouble(r1));
				else if (params[2].equalsIgnoreCase("G"))
					a1 = l1.equals(r1);
				else if (params[2].equalsIgnoreCase("H"))
					a1 = l1.equals(r1) == false;

				String l2 = formatFieldValue(params[4], params[5], "N", "-1");
				String r2 = params[7];

				if (r2.startsWith("'"))
				{
					String r = CUtil.left(r2, r2.length() - 1);
					r2 = CUtil.right(r, r.length() - 1);
				}

				if (CUtil.left(r2, 3).equalsIgnoreCase("[MM"))
				{
					String r = CUtil.left(r2, r2.length() - 1);
					int x = CUtil.StringToInt(CUtil.right(r, r.length() - 3));
					
					if (x >= 0 && x < 100)
						r2 = bookmarkNames[x];
					else
						r2 = "";
				}

				if (CUtil.left(r2, 4).equalsIgnoreCase("[<MM"))
				{
					String r = CUtil.left(r2, r2.length() - 2);
					int x = CUtil.StringToInt(CUtil.right(r, r.length() - 4));
					
					if (x >= 0 && x < 100)
						r2 = bookmarkNames[x];
					else
						r2 = "";
				}

				if (CUtil.left(r2, 6).equalsIgnoreCase("[<RVAR"))
				{
					int x;
					
					if (CUtil.left(r2, 7).equalsIgnoreCase("[<RVAR("))
					{
						String r = CUtil.left(r2, r2.length() - 3);
						x = CUtil.StringToInt(CUtil.right(r, r.length() - 7));
					}
					else
					{
						String r = CUtil.left(r2, r2.length() - 2);
						x = CUtil.StringToInt(CUtil.right(r, r.length() - 6));
					}
					
					if (x >= 0 && x < 100)						
						r2 = bookmarkNames[x];
					else
						r2 = "";
				}

				boolean a2 = true;

				if (params[6].equalsIgnoreCase("A"))
					a2 = (CUtil.StringToDouble(l2) > CUtil.StringToDouble(r2));
				else if (params[6].equalsIgnoreCase("B"))
					a2 = (CUtil.StringToDouble(l2) < CUtil.StringToDouble(r2));
				else if (params[6].equalsIgnoreCase("C"))
					a2 = (CUtil.StringToDouble(l2) == CUtil.StringToDouble(r2));
				else if (params[6].equalsIgnoreCase("D"))
					a2 = (CUtil.StringToDouble(l2) >= CUtil.StringToDouble(r2));
				else if (params[6].equalsIgnoreCase("E"))
					a2 = (CUtil.StringToDouble(l2) <= CUtil.StringToDouble(r2));
				else if (params[6].equalsIgnoreCase("F"))
					a2 = (CUtil.StringToDouble(l2) != CUtil.StringToDouble(r2));
				else if (params[6].equalsIgnoreCase("G"))
					a2 = l2.equals(r2);
				else if (params[6].equalsIgnoreCase("H"))
					a2 = l2.equals(r2) == false;

				// IA is true only when both tests hold.
				active = (a1 && a2);
			}
		}

		else if (command.value.equalsIgnoreCase("IO"))
		{
			if (paramCount.value != 8)
			{
				logError(21, CDadosCarregados.buildPrinterMessage(5, "IO", -1, ""));
				success = false;
			}
			else
			{
				String l1 = formatFieldValue(params[0], params[1], "N", "-1");
				String r1 = params[3];
				
				if (r1.startsWith("'"))
				{
					String r = CUtil.left(r1, r1.length() - 1);
					r1 = CUtil.right(r, r.length() - 1);
				}

				if (CUtil.left(r1, 3).equalsIgnoreCase("[MM"))
				{
					String r = CUtil.left(r1, r1.length() - 1);
					int x = CUtil.StringToInt(CUtil.right(r, r.length() - 3));
					
					if (x >= 0 && x < 100)
						r1 = bookmarkNames[x];
					else
						r1 = "";
				}

				if (CUtil.left(r1, 4).equals("[<MM"))
				{
					String r = CUtil.left(r1, r1.length() - 2);
					int x = CUtil.StringToInt(CUtil.right(r, r.length() - 4));
					
					if (x >= 0 && x < 100)
						r1 = bookmarkNames[x];
					else
						r1 = "";
				}

				if (CUtil.left(r1, 6).equals("[<RVAR"))
				{
					int x;
					
					if (CUtil.left(r1, 7).equals("[<RVAR("))
					{
						String r = CUtil.left(r1, r1.length() - 3);
						x = CUtil.StringToInt(CUtil.right(r, r.length() - 7));
					}
					else
					{
						String r = CUtil.left(r1, r1.length() - 2);
						x = CUtil.StringToInt(CUtil.right(r, r.length() - 6));
					}
					
					if (x >= 0 && x < 100)
						r1 = bookmarkNames[x];
					else
						r1 = "";
				}

				boolean a1 = true;

				if (params[2].equalsIgnoreCase("A"))
					a1 = (CUtil.StringToDouble(l1) > CUtil.StringToDouble(r1));
				else if (params[2].equalsIgnoreCase("B"))
					a1 = (CUtil.StringToDouble(l1) < CUtil.StringToDouble(r1));
				else if (params[2].equalsIgnoreCase("C"))
					a1 = (CUtil.StringToDouble(l1) == CUtil.StringToDouble(r1));
				else if (params[2].equalsIgnoreCase("D"))
					a1 = (CUtil.StringToDouble(l1) >= CUtil.StringToDouble(r1));
				else if (params[2].equalsIgnoreCase("E"))
					a1 = (CUtil.StringToDouble(l1) <= CUtil.StringToDouble(r1));
				else if (params[2].equalsIgnoreCase("F"))
					a1 = (CUtil.StringToDouble(l1) != CUtil.StringToDouble(r1));
				else if (params[2].equalsIgnoreCase("G"))
					a1 = l1.equals(r1);
				else if (params[2].equalsIgnoreCase("H"))
					a1 = l1.equals(r1) == false;

				String l2 = formatFieldValue(params[4], params[5], "N", "-1");
				String r2 = params[7];
				
				if (r2.startsWith("'"))
				{
					String r = CUtil.left(r2, r2.length() - 1);
					r2 = CUtil.right(r, r.length() - 1);
				}

				if (CUtil.left(r2, 3).equalsIgnoreCase("[MM"))
				{
					String r = CUtil.left(r2, r2.length() - 1);
					int x = CUtil.StringToInt(CUtil.right(r, r.length() - 3));
					
					if (x >= 0 && x < 100)
						r2 = bookmarkNames[x];
					else 
						r2 = "";
				}

				if (CUtil.left(r2, 4).equalsIgnoreCase("[<MM"))
				{
					String r = CUtil.left(r2, r2.length() - 2);
					int x = CUtil.StringToInt(CUtil.right(r, r.length() - 4));
					
					if (x >= 0 && x < 100)
						r2 = bookmarkNames[x];
					else
						r2 = "";
				}

				if (CUtil.left(r2, 6).equalsIgnoreCase("[<RVAR"))
				{
					int x;
					
					if (CUtil.left(r2, 7).equalsIgnoreCase("[<RVAR("))
					{
						String r = CUtil.left(r2, r2.length() - 3);
						x = CUtil.StringToInt(CUtil.right(r, r.length() - 7));
					}
					else
					{
						String r = CUtil.left(r2, r2.length() - 2);
						x = CUtil.StringToInt(CUtil.right(r, r.length() - 6));
					}
					
					if (x >= 0 && x < 100)
						r2 = bookmarkNames[x];
					else
						r2 = "";
				}

				boolean a2 = true;

				if (params[6].equalsIgnoreCase("A"))
					a2 = (CUtil.StringToDouble(l2) > CUtil.StringToDouble(r2));
				else if (params[6].equalsIgnoreCase("B"))
					a2 = (CUtil.StringToDouble(l2) < CUtil.StringToDouble(r2));
				else if (params[6].equalsIgnoreCase("C"))
					a2 = (CUtil.StringToDouble(l2) == CUtil.StringToDouble(r2));
				else if (params[6].equalsIgnoreCase("D"))
					a2 = (CUtil.StringToDouble(l2) >= CUtil.StringToDouble(r2));
				else if (params[6].equalsIgnoreCase("E"))
					a2 = (CUtil.StringToDouble(l2) <= CUtil.StringToDouble(r2));
				else if (params[6].equalsIgnoreCase("F"))
					a2 = (CUtil.StringToDouble(l2) != CUtil.StringToDouble(r2));
				else if (params[6].equalsIgnoreCase("G"))
					a2 = l2.equals(r2);
				else if (params[6].equalsIgnoreCase("H"))
					a2 = l2.equals(r2) == false;
				
				// IO is true when either test holds.
				active = (a1 || a2);
			}
		}

		else if (command.value.equalsIgnoreCase("EL"))
		{
			if (paramCount.value != 0)
			{
				logError(1005, CDadosCarregados.buildPrinterMessage(5, "EL", -1, ""));
				success = false;
			}
			else
				active = (active == false);
		}

		else if (command.value.equalsIgnoreCase("/IF"))
		{
			if (paramCount.value != 0)
			{
				logError(22, CDadosCarregados.buildPrinterMessage(5, "/IF", -1, ""));
				success = false;
			}
			else
				active = true;
		}

		return success;
	}

	/** Returns true to continue; False if unsuccessful.*/
	boolean applyCommand(StringHolder command, String[] params, IntHolder paramCount, StringHolder cellContent) 
	{
		// Starts false, so every parameter-count or load error returns false. Unrecognised
		// commands reach the last branch and return true.
		boolean success = false;

		if (command.value.equalsIgnoreCase("SQ"))
		{
			StringHolder query = new StringHolder("");

			if (paramCount.value != 1 && paramCount.value != 2)
				logError(43, CDadosCarregados.buildPrinterMessage(5, "SQ", -1, ""));
			else
			{
				// The cell number in the script is 1-based. An optional second parameter picks the
				// connection and defaults to 0.
				int cell = CUtil.StringToInt(params[0]) - 1;
				cell = ensureFieldCapacity(cell);
				
				// Merge tags are expanded in query, and the expanded text is what gets run and
				// shown in the error message.
				query.value = cellContent.value;
				int connectionIndex = (paramCount.value == 2) ? CUtil.StringToInt(params[1]) : 0;

				if (CmME(query) == false)
					logError(44, CDadosCarregados.getPrinterMessage(7));
				else
				{
					String errorMessage = loadSegment(sections[cell], connectionIndex, query.value);
					
					if (errorMessage.equals("") == false)
						logError(46, CDadosCarregados.getPrinterMessage(8) + "\r\n" + query.value + "\r\n" + errorMessage);
					else
					{
						// After a successful load, the result is positioned on its first record.
						CUtil.moveFirst(sections[cell]);
						success = true;
					}
				}
			}
		}

		else if (command.value.equalsIgnoreCase("DM"))
		{
			if (paramCount.value != 1)
				logError(35, CDadosCarregados.buildPrinterMessage(5, "DM", -1, ""));
			else
			{
				dateFormat = params[0];
				success = true;
			}
		}

		else if (command.value.equalsIgnoreCase("HM"))
		{
			if (paramCount.value != 1)
				logError(36, CDadosCarregados.buildPrinterMessage(5, "HM", -1, ""));
			else
			{
				timeFormat = params[0];
				success = true;
			}
		}

		else if (command.value.equalsIgnoreCase("DS"))
		{
			if (paramCount.value != 1)
				logError(37, CDadosCarregados.buildPrinterMessage(5, "DS", -1, ""));
			else
			{
				decimalSeparator = params[0];
				success = true;
			}
		}

		else if (command.value.equalsIgnoreCase("TS"))
		{
			if (paramCount.value != 1)
				logError(37, CDadosCarregados.buildPrinterMessage(5, "TS", -1, ""));
			else
			{
				groupSeparator = params[0];
				success = true;
			}
		}

		else if (command.value.equalsIgnoreCase("NL"))
		{
			if (paramCount.value != 2)
				logError(37, CDadosCarregados.buildPrinterMessage(5, "NL", -1, ""));
			else
			{
				// The parameters are character codes, so "13" and "10" give "\r\n". A code of 0
				// leaves that character out, so 0 and 0 clear the line ending.
				char c1 = (char)CUtil.StringToInt(params[0]);
				char c2 = (char)CUtil.StringToInt(params[1]);
				
				if (c1 > 0)
				{
					if (c2 > 0)
						lineEnding = String.valueOf(c1) + String.valueOf(c2);
					else
						lineEnding = String.valueOf(c1);
				}
				else
				{
					if (c2 > 0)
						lineEnding = String.valueOf(c2);
					else
						lineEnding = "";
				}
				
				success = true;
			}
		}

		else if (command.value.equalsIgnoreCase("MM"))
		{
			if (paramCount.value != 3 && paramCount.value != 5)
				logError(42, CDadosCarregados.buildPrinterMessage(5, "MM", -1, ""));
			else
			{
				int slotNumber = CUtil.StringToInt(params[0]);
				if (slotNumber >= 0 && slotNumber < 100)
				{
					// The slot is cleared first, so a lookup that finds nothing leaves it empty. A
					// slot number outside 0 to 99 is ignored but still returns success.
					bookmarkNames[slotNumber] = "";
					
					int cell = CUtil.StringToInt(params[1]);
					int fieldIndex = CUtil.StringToInt(params[2]);

					// Cell 0 copies another bookmark slot, numbered 0 to 99. Any other value is a
					// 1-based cell whose record field is read.
					if (cell == 0)
					{
						if (fieldIndex >= 0 && fieldIndex < 100)
							bookmarkNames[slotNumber] = bookmarkNames[fieldIndex];
					}
					else
					{
						cell--;
						cell = ensureFieldCapacity(cell);
						bookmarkNames[slotNumber] = CUtil.getCell(sections[cell], fieldIndex);
					}

					if (paramCount.value == 5)
					{
						// With five parameters, only element params[3] is kept. The split uses the
						// character whose code is params[4].
						int elementNumber = CUtil.StringToInt(params[3]);
						char separatorChar = (char)CUtil.StringToInt(params[4]);

						bookmarkNames[slotNumber] = CUtil.getFieldBySeparator(bookmarkNames[slotNumber], elementNumber, String.valueOf(separatorChar));
					}
				}

				success = true;
			}
		}

		else if (command.value.equalsIgnoreCase("SP"))
		{
			if (paramCount.value != 1)
				logError(61, CDadosCarregados.buildPrinterMessage(5, "SP", -1, ""));
			else
			{
				int sleepPeriod = CUtil.StringToInt(params[0]);
				// Blocks the calling thread for the given number of milliseconds.
				CUtil.sleepMillis(sleepPeriod);
				success = true;
			}
		}
		
		else if (command.value.equalsIgnoreCase("CR"))
		{
			if (paramCount.value != 2)
				logError(34, CDadosCarregados.buildPrinterMessage(5, "CR", -1, ""));
			else
			{
				// Each CR adds one pair in the next column: row 0 takes the first code and row 1
				// the second.
				charMap[0][columnIndex] = CUtil.StringToInt(params[0]);
				charMap[1][columnIndex] = CUtil.StringToInt(params[1]);
				columnIndex++;
				success = true;
			}
		}
		
		else if (command.value.equalsIgnoreCase("PI"))
		{
			if (paramCount.value != 1)
				logError(936, CDadosCarregados.buildPrinterMessage(5, "PI", -1, ""));
			else
			{
				prefix = params[0];
				// A non-empty prefix gets a dot appended, so "DB" becomes "DB.". A prefix equal to
				// CDadosCarregados.tempPath is cleared instead. loadSegment passes this prefix to
				// loadOdbcConfig.
				if (prefix.equals("") == false)
					if (prefix.equals(CDadosCarregados.tempPath))
						prefix = "";
					else
						prefix += ".";
				success = true;
			}
		}
		else
			success = true;
		
		return success;
	}

	/** Runs the query and loads its result into the given cell.
	 * Returns "" on success, otherwise the error message.
	 */
	String loadSegment(CellState cell, int cellIndex, String query)
	{
		String errorMessage;

		// Any earlier result in the cell is dropped first. Only a result from a local connection
		// (isSet false) holds a cursor that is freed here.
		if (cell.value != null)
		{
			if (cell.isSet == false)
				//libera o cursor anterior
				((SqlResultSet)cell.value).freeTable();
			
			cell.value = null;
		}
		
		OdbcConnection connection = new OdbcConnection();
		// cellIndex carries the connection number chosen by SQ and is passed to the configuration
		// lookup as text.
		if (connection.loadOdbcConfig(prefix, CUtil.IntToString(cellIndex), "", true) == false)
		{
			errorMessage = CDadosCarregados.getPrinterMessage(18);
		}
		else
		{
			if (connection.executeQuery(query) == false)
			{
				errorMessage = connection.errorMessage;
			}
			else
			{
				cell.isSet = connection.isLocal == false;
				// With no records, value stays null, and readers must allow for that. left and top
				// hold the record and field counts, and width is reset to -1.
				if (connection.getRecordCount() > 0)
					cell.value = connection.getCursor();
				
				cell.left = connection.getRecordCount();
				cell.top = connection.getFieldCount();
				cell.width = -1;

				// The cursor now belongs to the cell, so the connection's own reference is cleared
				// before it disconnects.
				connection.localCursor = null;
				connection.disconnect();
				errorMessage = "";
			}
		}
		
		return errorMessage;
	}

	/*
	 * Renders a form file of <XX ...> commands into printer text, then sends it in chunks to a printer
	 * or writes it to a file.
	 */
	/**
	 * Also bounds the MMFields indices used in tag expansion.
	 */
	final static int PW_TOTAL_PAGES_MAX = 100;
	
	
	CMyFormDlg printContext;
	boolean encryptedFiles;
	int repeats;
	String[] MMFields;
	int currentColumn;
	String DataQ;
	String HoraQ;
	String NumDec;
	String NumMil;
	String TerminalLine;
	boolean SkipCurrChar;
	boolean inVarArea;
	boolean DontEdit;
	String NextCurString;
	String Bfr;
	int NextCurIt;
	int BfrIt;
	double XO;
	double YO;
	boolean expandVariables;
	boolean ReplayNextCur;
	int extraLineFeeds;
	int copiesLeft;
	String outputText;
	double C0;
	double currentLine;
	double initialPageHeight;
	double rightMargin;
	double cursorX;
	boolean page1;
	int[] ItUp;
	String[] RegionTx;
	int[] ItTP;
	String[] NextBackCurString;
	boolean[] InRegion;
	boolean[] InRegionTx;
	int twb;
	// TxtEz doubles tel, so it must start positive.
	int tel = 16;
	char[] tez = new char[tel];
	int MaxRetry;
	String prefixo;

	
	/**
	 * Replaces [<...>] tags in the command in place. Returns true only when the command was
	 * rewritten.
	 */
	boolean CmME(StringHolder cmd)
	{
		boolean expanded = false;
		String value = "";
		String upper = cmd.value.toUpperCase();
	
		// only commands with a SELECT or a '{' get their [<...>] tags replaced
		if ((upper.indexOf("SELECT")>=0) || (upper.indexOf('{')>=0))
		{
			String Cd = "";
		
			for(int i=0; i<cmd.value.length(); i++)
			{
				char c = cmd.value.charAt(i);
				// Text outside [...] is copied as it is. The brackets are dropped together with
				// the tag.
				if (c!='[')
				{
					Cd+=String.valueOf(c);
					continue;
				}
				
		
				i++;
		
				String tag = "";
				for(; i<cmd.value.length(); i++)
				{
					c = cmd.value.charAt(i);
					if (c==']') 
						break;
		
					tag+=String.valueOf(c);
				}
				
				// A '[' with no closing ']' ends the scan with cmd unchanged, and false is
				// returned.
				if (c!=']')
					return expanded;
		
				if (tag.equalsIgnoreCase("<DA>"))
				{
					StringHolder dateStr = new StringHolder("");
					CUtil.getNow(dateStr, new StringHolder(""));

					value = dateStr.value;
				}
				else
				if (tag.equalsIgnoreCase("<HA>"))
				{
					StringHolder dateStr = new StringHolder("");
					
					StringHolder timeStr = new StringHolder("");
					CUtil.getNow(dateStr, timeStr);

					value = timeStr.value;
				}
				else
				if (tag.equalsIgnoreCase("<EXR>"))
				{	
					value = bmpPath;
				}
				else
				if (tag.equalsIgnoreCase("<TIP>"))
				{
					value = sourceText;
				}
				else
				if (tag.equalsIgnoreCase("<TPD>"))
				{
					value = sourceText;
				}
				else
				if (tag.equalsIgnoreCase("<SER>"))
				{
					value = serialNumber;
				}
				else
				if (tag.equalsIgnoreCase("<NUM>"))
				{
					value = numberText;
				}
				else
				if (tag.equalsIgnoreCase("<PRINTER_TYPE>"))
				{
					value = CUtil.IntToString(CDadosCarregados.printerModel); 
				}
				else
				if ( (CUtil.left(tag, 3).equals("<MM")) && (CUtil.right(tag, 1).equals(">")) )
				{
					// <MMn>, <RVARn> and <RVAR(n)> index bookmarkNames. An index outside 0..99 gives an
					// empty value.
					int idx = CUtil.StringToInt(CUtil.extractBetween("<MM", tag, ">", false));
					if ((idx>=0) && (idx<PW_TOTAL_PAGES_MAX))
						value = bookmarkNames[idx];
					else
						value = "";
				}
				else
				if ( (CUtil.left(tag, 5).equalsIgnoreCase("<RVAR")) && (CUtil.right(tag, 1).equals(">")) )
				{
					int idx;
					
					if ((CUtil.left(tag, 6).equalsIgnoreCase("<RVAR(")) && (CUtil.right(tag, 2).equals(")>")))
						idx = CUtil.StringToInt(CUtil.extractBetween("<RVAR(", tag, ")>", false));
					else
						idx = CUtil.StringToInt(CUtil.extractBetween("<RVAR", tag, ">", false));
					
					if ((idx>=0) && (idx<PW_TOTAL_PAGES_MAX))
						value = bookmarkNames[idx];
					else
						value = "";
				}
				
		
				Cd+=value;
			}
			
			cmd.value = Cd;
			expanded = true;
		}
		
		return expanded;
	}
	
	/**
	 * Skips text up to the next '<', reads one command with its parameters and body, and passes it
	 * to applyCommand2. Returns false on malformed or truncated input.
	 */
	boolean ldCmd(StringHolder cmd, String[] tokens, IntHolder nt, StringHolder BfrTemp)
	{
		boolean ok = false;
		
		CharHolder hldCh = new CharHolder('\0');
		if (!ReadChr(hldCh))
			return ok;
		
		do
		{
			if (hldCh.value!='<')
				continue;
			
			// A command name is exactly two characters, optionally after '/', such as "CT" or
			// "/CT". A '>' or a space in these positions fails the read.
			cmd.value = "";
			if (!ReadChr(hldCh) || (hldCh.value=='>') || (hldCh.value==' '))
				return ok;
			
			cmd.value = String.valueOf(hldCh.value);
			if (hldCh.value=='/')
			{
				if (!ReadChr(hldCh) || (hldCh.value=='>') || (hldCh.value==' '))
					return ok;
				cmd.value += String.valueOf(hldCh.value);
			}
			
			if (!ReadChr(hldCh) || (hldCh.value=='>') || (hldCh.value==' '))
				return ok;
			
			cmd.value += String.valueOf(hldCh.value);
		
			nt.value = 0;
			
			if (!ReadChr(hldCh))
				return ok;
			
			// A command without parameters goes straight to applyCommand2 with nt 0.
			if (hldCh.value=='>')
			{
				applyCommand2(cmd, tokens, nt, BfrTemp);	
				return true;
			}
			
			if (hldCh.value!=' ')
				return ok;
			
			// read the space separated parameters up to the closing '>'
			while (hldCh.value!='>')
			{
				if (!ReadChr(hldCh))
					return ok;
				
				twb = 0;
				boolean fItemQuoted;
				
				readItem:
				for(;;)
				{
					if ((hldCh.value=='>') || (hldCh.value==' ')) 
					{
						fItemQuoted = false;
						break;
					}

					// The quotes are removed, and spaces and '>' inside them do not end the item.
					// Input that ends before the closing quote fails the command.
					if (hldCh.value=='"')
					{
						if (ReadChr(hldCh))
						{
							do
							{
								if (hldCh.value=='"')
								{
									fItemQuoted = true;
									break readItem;
								}
								TxtEz(1);
								tez[twb] = hldCh.value;
								twb++;
							}
							while (ReadChr(hldCh));
						}
						return ok;
					}
					
					if (hldCh.value=='\'')  
					{
						if (ReadChr(hldCh))
						{
							do
							{
								if (hldCh.value=='\'')
								{
									fItemQuoted = true;
									break readItem;
								}
								TxtEz(1);
								tez[twb] = hldCh.value;
								twb++;
							}
							while (ReadChr(hldCh));
						}
						return ok;
					}
					
					// a nested <...> is copied whole into the parameter
					innerTag:
					{
						if (hldCh.value=='<')
						{
							TxtEz(1);
							tez[twb] = hldCh.value;
							twb++;
							if (ReadChr(hldCh))
							{
								do
								{
									// Breaking here leaves hldCh at '>', and the code below
									// appends it, so the whole nested tag, both brackets included,
									// goes into the parameter.
									if (hldCh.value=='>')
										break innerTag;
									TxtEz(1);
									tez[twb] = hldCh.value;
									twb++;
								}
								while (ReadChr(hldCh));
							}
							return ok;
						}
					}
					
					TxtEz(1);
					tez[twb] = hldCh.value;
					twb++;
					if (!ReadChr(hldCh))
						return ok;
				}
				
				tokens[nt.value] = String.valueOf(tez, 0, twb);
				// Runs of spaces give empty unquoted items, which are dropped. A quoted "" is kept
				// as an empty parameter.
				if (!fItemQuoted && tokens[nt.value].equals(""))
					continue;
				
				nt.value++;
			}
		
		
			// CT and DN take the text up to the next '<' as their body. That '<' must start the
			// closing tag in exact upper case, for example "</CT>".
			if (cmd.value.equalsIgnoreCase("CT"))
			{
				twb = 0;
		
				while (hldCh.value!='<')
				{
					if (!ReadChr(hldCh))
						return ok;
					
					if (hldCh.value!='<')
					{
						TxtEz(1);
						tez[twb] = hldCh.value;
						twb++;
					}
				}

				BfrTemp.value = String.valueOf(tez, 0, twb);
		
				if (!ReadChr(hldCh) || (hldCh.value!='/') || !ReadChr(hldCh) || (hldCh.value!='C') || !ReadChr(hldCh)
						|| (hldCh.value!='T') || !ReadChr(hldCh) || (hldCh.value!='>'))
					return ok;
			}
		
			
			if (cmd.value.equalsIgnoreCase("DN"))
			{
				twb = 0;
		
				while (hldCh.value!='<')
				{
					if (!ReadChr(hldCh))
						return ok;
					
					if (hldCh.value!='<')
					{
						TxtEz(1);
						tez[twb] = hldCh.value;
						twb++;
					}
				}
		
				BfrTemp.value = String.valueOf(tez, 0, twb);

				if (!ReadChr(hldCh) || (hldCh.value!='/') || !ReadChr(hldCh) || (hldCh.value!='D') || !ReadChr(hldCh)
						|| (hldCh.value!='N') || !ReadChr(hldCh) || (hldCh.value!='>'))
					return ok;
			}
		
			
			// The body runs up to </SQ> and keeps its quotes. Variables in it are expanded only
			// while active is set.
			if (cmd.value.equalsIgnoreCase("SQ"))
			{
				twb = 0;
				boolean fOtk = false;
		
				// a '<' inside double quotes does not end the text
				while ((hldCh.value!='<') || (fOtk))
				{
					if (!ReadChr(hldCh))
						return ok;
					
					if ((hldCh.value!='<') || (fOtk))
					{
						TxtEz(1);
						tez[twb] = hldCh.value;
						twb++;
					}
		
					if (hldCh.value=='"')
					{
						if (!fOtk)
						{
							fOtk=true;
							continue;
						}
						fOtk=false;
					}
				}
				
				BfrTemp.value = String.valueOf(tez, 0, twb);
				
				if (!ReadChr(hldCh) || (hldCh.value!='/') || !ReadChr(hldCh) || (hldCh.value!='S') || !ReadChr(hldCh)
						|| (hldCh.value!='Q') || !ReadChr(hldCh) || (hldCh.value!='>'))
					return ok;
				
				if (active)
					BfrTemp.value = expandVars(BfrTemp.value);
			}
		
			
			if (cmd.value.equalsIgnoreCase("IM"))
			{
				// With six parameters the first one is the image text and is always expanded. The
				// rest move down one slot, so both forms leave five parameters.
				if (nt.value==6)
				{
					BfrTemp.value = expandVars(tokens[0]);
				
					tokens[0] = tokens[1];
					tokens[1] = tokens[2];
					tokens[2] = tokens[3];
					tokens[3] = tokens[4];
					tokens[4] = tokens[5];
					
					nt.value = 5;
				} 
				else
				if (nt.value==5)
				{
					twb = 0;
					boolean fOtk = false;
			
					while ((hldCh.value!='<') || (fOtk))
					{
						if (!ReadChr(hldCh))
							return ok;
						
						if ((hldCh.value!='<') || (fOtk))
						{
							TxtEz(1);
							tez[twb] = hldCh.value;
							twb++;
						}
			
						if (hldCh.value=='"')
						{
							if (!fOtk)
							{
								fOtk=true;
								continue;
							}
							
							fOtk=false;
						}
					}
					
					BfrTemp.value = String.valueOf(tez, 0, twb);
					
					if (!ReadChr(hldCh) || (hldCh.value!='/') || !ReadChr(hldCh) || (hldCh.value!='I') || !ReadChr(hldCh)
							|| (hldCh.value!='M') || !ReadChr(hldCh) || (hldCh.value!='>'))
						return ok;
					
					if (active)
						BfrTemp.value = expandVars(BfrTemp.value);
				}
			}

			
			applyCommand2(cmd, tokens, nt, BfrTemp);
			
			return true;
		}
		while (ReadChr(hldCh));
		
		return ok;
	}

	boolean ReadChr(CharHolder sOt)
	{
		boolean ok = false;
		
		// Sources are tried in a fixed order: the page header (tagStack) replay, then the footer
		// (fontStyle) replay, then the PD (destNames) and LP (backTexts) replays, and the file only
		// when nothing is replaying. A replay that runs out returns false instead of falling
		// through to the file.
		if (passState>=0)
		{
			// replaying tagStack
			if (passState<tagStack.length())
			{
				sOt.value = tagStack.charAt(passState);
				passState++;
				ok = true;
			}
			return ok;
		}
		
		if (selectedRow<0)
		{
			// Only the lowest level with an active cursor is replayed.
			for(int i=0; i<fieldCount; i++)
			{
				if (blockStates[i]>=0)
				{
					if (blockStates[i]<destNames[i].length())
					{
						sOt.value = destNames[i].charAt(blockStates[i]);
						blockStates[i]++;
						ok = true;
					}
					return ok;
				}
			}
			
			// Back buffers are searched from the deepest level down.
			for(int i=fieldCount-1; i>=0; i--)
			{
				if (backPositions[i]>=0)
				{
					if (backPositions[i]<backTexts[i].length())
					{
						sOt.value = backTexts[i].charAt(backPositions[i]);
						backPositions[i]++;
						
						// deeper levels keep recording the replayed characters
						i++;
						for(; i<fieldCount; i++)
						{
							if (listActive[i])  
								backTexts[i] += String.valueOf(sOt.value);
							if (appendToText[i])  
								destNames[i] += String.valueOf(sOt.value);
						}
						ok = true;
					}
					return ok;
				}	
			}


			// A character read from the file is appended to every buffer that is recording, so it
			// can be replayed later.
			boolean read = reader.readChar(sOt);
			if (read)
			{
				if (suppressed)
					fontStyle += String.valueOf(sOt.value);

				if (inPlaceholder)
					tagStack += String.valueOf(sOt.value);

				for(int i=0; i<fieldCount; i++)
				{
					if (listActive[i])  
						backTexts[i] += String.valueOf(sOt.value);

					if (appendToText[i])  
						destNames[i] += String.valueOf(sOt.value);
				}
			}
			return read;
		}
		
		// replaying fontStyle
		if (selectedRow<fontStyle.length())
		{
			sOt.value = fontStyle.charAt(selectedRow);
			selectedRow++;
			ok = true;
		}
		
		return ok;
	}

	void applyCommand2(StringHolder cmd, String[] tokens, IntHolder nt, StringHolder BfrTemp)
	{
		if (cmd.value.equalsIgnoreCase("S1"))
		{
			// The level number goes in front as tokens[0] and the last original parameter becomes
			// the SQL text, so nt ends where it began. For example <S1 a b> becomes SQ with tokens
			// "1","a", nt 1 and BfrTemp "b". tokens must hold one more entry than nt.
			for(int i=nt.value; i>0; i--)
				tokens[i] = tokens[i-1];
			
			tokens[0] = "1";
			cmd.value = "SQ";
			nt.value = nt.value + 1;
		
			BfrTemp.value = tokens[(nt.value-1)];
			
			nt.value = nt.value - 1;
		}	
		else
		if (cmd.value.equalsIgnoreCase("S2"))
		{
	
			for(int i=nt.value; i>0; i--)
				tokens[i] = tokens[i-1];
			
			tokens[0] = "2";
			cmd.value = "SQ";
			nt.value = nt.value + 1;
	
			BfrTemp.value = tokens[(nt.value-1)];
			
			nt.value = nt.value - 1;
		}
		else
		if (cmd.value.equalsIgnoreCase("S3"))
		{
	
			for(int i=nt.value; i>0; i--)
				tokens[i] = tokens[i-1];
			
			tokens[0] = "3";
			cmd.value = "SQ";
			nt.value = nt.value + 1;
		
			BfrTemp.value = tokens[(nt.value-1)];  
			
			nt.value = nt.value - 1;
		}	
		else
		if (cmd.value.equalsIgnoreCase("PD"))
		{
	
			// PD with no parameters gets the default parameter "2".
			if (nt.value==0)
			{
				tokens[0] = "2";
				nt.value = nt.value + 1;
			}
		}
		else
		if (cmd.value.equalsIgnoreCase("DT"))
		{
		
			// DT and D2 become LP with "2" or "3" put in front. Their closing tags map to /LP.
			tokens[1] = tokens[0];
			tokens[0] = "2";
			cmd.value = "LP";
			nt.value = nt.value + 1;
		}
	
		else
		if (cmd.value.equalsIgnoreCase("/DT"))
		{
			cmd.value = "/LP";
		}
	
		else
		if (cmd.value.equalsIgnoreCase("D2"))
		{

			tokens[1] = tokens[0];
			tokens[0] = "3";
			cmd.value = "LP";
			nt.value = nt.value + 1;
		}
	
		else
		if (cmd.value.equalsIgnoreCase("/D2"))
		{
			cmd.value = "/LP";
		}
	}

	// makes room in tez for "extra" more characters
	void TxtEz(int extra)
	{
		// Keeps at least 10 spare slots past twb+extra by doubling. With tel 16, twb 6 and extra
		// 1, 17 > 16, so tez grows to 32 and its first 6 chars are copied. The doubling loop ends
		// only when tel is positive.
		if (twb+extra+10>tel)
		{
			int newLength = tel*2;
			while(twb+extra+10>newLength)
				newLength = newLength*2;

			char[] newArray = new char[newLength];
			System.arraycopy(tez,0, newArray,0, twb);
			tez = newArray;
			tel = newLength;
		}
	}

	String expandVars(String value)
	{
		String result;
		
		// Without a form dialog the only change is removing double quotes. Predefined tags are
		// replaced in both cases.
		if (formDialog==null)
		{			
			result = value.replace("\"", "");
		}
		else
		{
			TempVars tempVars = new TempVars();
				
			tempVars.errorState = new TextOptions();
			tempVars.errorState.maxLength = 0;
			tempVars.errorState.align = 0;
			tempVars.errorState.prefix = "";
			tempVars.errorState.suffix = "";
			
			tempVars.recordCount = new IntHolder(0);
			tempVars.popup = new IntHolder(0);
			
			tempVars.subProjectPrefix = prefix;
			
			VariableList varDouble = new VariableList(null);
			BarCanvas rStrVars = new BarCanvas(null);
			
			CDadosCarregados.lookupVariableArrays(prefix, varDouble, rStrVars);
			
			tempVars.variaveisProject = varDouble.value;
			tempVars.variaveisStringProject = rStrVars.value;
						
			result = formDialog.calculator.evaluateString(value, tempVars, 1, 1, null, true, false, "", null, 0, bookmarkNames, PW_TOTAL_PAGES_MAX);
		}
		
		return expandPredefinedVars(result);
	}
	
	String expandPredefinedVars(String s)
	{
		String value = s.replace("[<EXR>]", bmpPath);
		value = value.replace("[<TIP>]", sourceText);
		value = value.replace("[<TPD>]", sourceText);		
		value = value.replace("[<SER>]", serialNumber);
		value = value.replace("[<NUM>]", numberText);

		value = value.replace("[<PRINTER_TYPE>]", CUtil.IntToString(CDadosCarregados.printerModel));
	
		for(int i=0; i<PW_TOTAL_PAGES_MAX; i++)
		{
			// Stops once no "[<" remains, so most strings skip the 100 index passes. Tags must
			// match exactly, for example "[<MM5>]".
			if (value.indexOf("[<")<0)
				break;

			value = value.replace("[<MM"+CUtil.IntToString(i)+">]", bookmarkNames[i]);
		
			value = value.replace("[<RVAR"+CUtil.IntToString(i)+">]", bookmarkNames[i]);
			value = value.replace("[<RVAR("+CUtil.IntToString(i)+")>]", bookmarkNames[i]);
		}
		
		return value;
	}
	
	/**
	 * Returns true when finished or aborted. On failure it calls logError and returns false.
	 */
	boolean printForm(int mode, String fileName, String outputFile)
	{
		pageNumber = 1;
		XO = 0.0;
		active = true;
		SkipCurrChar = false;
		inPlaceholder = false;
		suppressed = false;
		ReplayNextCur = false;
		tagStack = "";
		YO = 0.0;
		page1 = false;
		passState = -1;
		selectedRow = -1;
		currentColumn = 0;
		dateFormat = "YYYY-MM-DD";
		timeFormat = "HH:MM:SS";
		decimalSeparator = ".";
		groupSeparator = "";
		extraLineFeeds = 0;
		outputBuffer = "";
		String[] tokens = new String[60];
		StringHolder cmd = new StringHolder("");
		new StringHolder("");
		IntHolder nt = new IntHolder(0);
		columnPosition = 1.0;
		pageHeight = 0.0;
		
		TextFileReader fileReader = new TextFileReader(500);
		fileReader.keyed = testMode;
		if (fileReader.keyed)
			fileReader.key = "xpto";
		
		if (!fileReader.openDetectBom(fileName))
		{
			logError(199, CDadosCarregados.buildPrinterMessage(0, fileName, 1, ""));
			return false;
		}
		
		reader = fileReader;
		// The header is an optional NI (copies), then an optional PR, then an optional PP (page
		// size and margins), in that order. Commands are then read up to EF.
		if (!processCommand(cmd, tokens, nt))
		{
			logError(200, CDadosCarregados.getPrinterMessage(4));
			return false;
		}
		
		if (cmd.value.equalsIgnoreCase("NI"))
		{
			if (nt.value!=1)
			{
				logError(201, CDadosCarregados.buildPrinterMessage(5, "NI", -1, ""));
				return false;
			}
			
			// Only the first pass takes the copy count from NI. Later recursive passes find
			// repeatCount already set and keep counting it down.
			if (repeatCount<0)
				repeatCount = CUtil.StringToInt(tokens[0]);
			
			if (!processCommand(cmd, tokens, nt))
			{
				logError(202, CDadosCarregados.getPrinterMessage(4));
				return false;
			}
		}
		
		if (cmd.value.equalsIgnoreCase("PR") && !processCommand(cmd, tokens, nt))
		{
			logError(203, CDadosCarregados.getPrinterMessage(4));
			return false;
		}
		
		copyDefaultLabels();
		cursorX = 0.0;
		cursorY = 0.0;
		
		if (cmd.value.equalsIgnoreCase("PP"))
		{
			pageWidth = CUtil.StringToDouble(tokens[0]);
			pageHeight = CUtil.StringToDouble(tokens[1]);
			leftMargin = CUtil.StringToDouble(tokens[2]);
			topMargin = CUtil.StringToDouble(tokens[3]);
			rightMargin = CUtil.StringToDouble(tokens[4]);
			bottomMargin = CUtil.StringToDouble(tokens[5]);
			initialPageHeight = pageHeight;
			
			// Each top margin line is a space plus a line end. The left margin adds one space per
			// whole unit.
			if (topMargin>0.0)
			{
				for(int l=0; l<topMargin; l++)
					outputBuffer = outputBuffer + " " + lineEnding;
			}
			
			if (leftMargin>0.0)
				outputBuffer = outputBuffer + CUtil.replicate(" ", (int) leftMargin);
			
			if (!processCommand(cmd, tokens, nt))
			{
				logError(204, CDadosCarregados.getPrinterMessage(4));
				return false;
			}
		}
		
		while (!cmd.value.equalsIgnoreCase("EF"))
		{
			if (!active)
			{
				if (!processCommand(cmd, tokens, nt))
				{
					logError(209, CDadosCarregados.getPrinterMessage(10));
					return false;
				}
			}
			else
			if (!processCommand(cmd, tokens, nt))
			{
				logError(211, CDadosCarregados.getPrinterMessage(10));
				return false;
			}
		}
		
		// fill the rest of the page with empty lines
		if (pageHeight>0.0)
		{
			// Pads with line ends up to the page height less the top margin. With pageHeight 60,
			// topMargin 3 and columnPosition 1, 56 line ends are added.
			while (columnPosition<pageHeight-topMargin)
			{
				outputBuffer = outputBuffer + lineEnding;
				columnPosition += 1.0;
			}
		}
		
		for(int l=0; l<extraLineFeeds; l++)
			outputBuffer = outputBuffer + lineEnding;
		
		outputBuffer = outputBuffer + CDadosCarregados.printEndSequence;
		
		// An aborted form sends nothing and returns true without counting a copy.
		if (aborted)
		{
			fileReader.close2();
			return true;
		}
		
		if (outputFile.equals(""))
		{
			int retries = 0;
			while (true)
			{
				// Connection types 4 and 5 use the text printer. Other types use the byte printer,
				// and only in mode 0.
				if ((CDadosCarregados.printerConnectionType!=4) && (CDadosCarregados.printerConnectionType!=5))
				{
					if (mode==0)
					{
						StringHolder err = new StringHolder("");
						if (!openPort(err))
						{
							// Opening is retried every 3 seconds, so up to maxRetries+1 attempts are
							// made before failing.
							if (retries>=maxRetries)
							{
								logError(214, CDadosCarregados.getPrinterMessage(15) + "\r\n" + err.value);
								fileReader.close2();
								return false;
							}
							CUtil.sleepMillis(3000);
							retries++;
							continue;
						}
					}
				}
				else
				{
					StringHolder err = new StringHolder("");
					if (!openConnection(err))
					{
						if (retries>=maxRetries)
						{
							logError(212, CDadosCarregados.getPrinterMessage(15) + "\r\n" + err.value);
							fileReader.close2();
							return false;
						}
						CUtil.sleepMillis(3000);
						retries++;
						continue;
					}
				}
				
				// send the output in blocks of 100 characters
				int chunk = 0;
				int passes = 0;
				while (true)
				{
					passes++;
					// For example 250 characters go out as 100, 100 and 50. The empty part after
					// them closes the printer.
					String part = CUtil.mid(outputBuffer, chunk*100, 100);
					if (part.equals(""))
					{
						if ((CDadosCarregados.printerConnectionType!=4) && (CDadosCarregados.printerConnectionType!=5))
						{
							if (mode==0)
							{
								// Each send and the close wait printDelay milliseconds, or 250
								// when printDelay is not positive.
								if (CDadosCarregados.printDelay<=0)
									CUtil.sleepMillis(250);
								else
									CUtil.sleepMillis(CDadosCarregados.printDelay);
								closePort();
							}
							break;
						}
						
						if (CDadosCarregados.printDelay<=0)
							CUtil.sleepMillis(250);
						else
							CUtil.sleepMillis(CDadosCarregados.printDelay);
						closeConnections();
						break;
					}
					
					if ((CDadosCarregados.printerConnectionType!=4) && (CDadosCarregados.printerConnectionType!=5))
					{
						if (mode==0)
						{
							StringHolder err = new StringHolder("");
							if (!writePortBytes(CUtil.stringToBytes(part), 0, part.length(), err))
							{
								logError(603, CDadosCarregados.getPrinterMessage(21) + "\r\n" + err);
								fileReader.close2();
								closePort();
								return false;
							}
							
							if (CDadosCarregados.printDelay<=0)
								CUtil.sleepMillis(250);
							else
								CUtil.sleepMillis(CDadosCarregados.printDelay);
						}
					}
					else
					{
						if (!writeText(part))
						{
							logError(213, CDadosCarregados.getPrinterMessage(21));
							closeConnections();
							fileReader.close2();
							return false;
						}
						
						if (CDadosCarregados.printDelay<=0)
							CUtil.sleepMillis(250);
						else
							CUtil.sleepMillis(CDadosCarregados.printDelay);
					}
					chunk++;
				}
				break;
			}
		}
		else
		{
			FileOutputStream stream;
			try
			{
				stream = new FileOutputStream(outputFile);
			}
			catch (Exception e)
			{
				logError(717, "Unable to open output file!");
				fileReader.close2();
				return false;
			}
			
			// File output gets the whole text in one write, with no chunks or delays.
			byte[] data = CUtil.stringToBytes(outputBuffer);
			try
			{
				stream.write(data);
			}
			catch (Exception e)
			{
				logError(718, "Unable to write to output file!");
				try
				{
					stream.close();
				}
				catch (Exception e1) {}
				fileReader.close2();
				return false;
			}
			
			try
			{
				stream.close();
			}
			catch (Exception e) {}
		}
		
		fileReader.close2();
		repeatCount--;
		// Each remaining copy re-opens and re-renders the whole form file through a recursive
		// call, so N copies nest N calls.
		return repeatCount>0 ? printForm(mode, fileName, outputFile) : true;
	}

    /*
     * Writes a text form into outputBuffer, driven by the tag commands of the template. columnPosition
     * and pageHeight count lines, topMargin and bottomMargin are in lines, and leftMargin is an indent
     * of spaces.
     */
    int rowIndex;
    int repeatIndex; // DN only prints when its argument matches this

    //------------------------------------------------------------------------------------------------------------------
    // Drawing
    //------------------------------------------------------------------------------------------------------------------

    // Starts a page: leading lines, top margin and indent, then all commands and the pending blocks.

    boolean renderDocument()
    {
        int i;
        StringHolder text = new StringHolder("");
        String[] dependencies = new String[60];
        IntHolder cellType = new IntHolder(0);

        // passState is 0 while the template runs and -1 while deferred blocks are drawn.
        passState = 0;

        // Write CO leading line breaks

        for (i = 0; i < repeatCount; i++)
        {
            outputBuffer = outputBuffer + " " + lineEnding;
        }

        // Write top margin
        
        if (topMargin > 0)
        {
            // The loop compares an int to a double, so a fractional margin rounds up: topMargin
            // 2.5 writes 3 lines, whereas advanceLine truncates it to 2.
            for (i = 0; i < topMargin; i++)
            {
                outputBuffer = outputBuffer + " " + lineEnding;
            }
        }

        // Indented

        if (leftMargin > 0)
        {
            outputBuffer = outputBuffer + CUtil.padRight (" ", (int)leftMargin);
        }

        // Process each command in the forms text

        boolean rd = processCommand (text, dependencies, cellType);
        while (rd)
        {
            if (!active)
                rd = processCommand (text, dependencies, cellType);
            else
                rd = processCommand (text, dependencies, cellType);
        }

        // Draw deferred blocks

        passState = -1;

        // Only indices whose backPositions is 0 or above are drawn. renderQueuedRow sets -1 when
        // it finishes.
        for (i = 0; i < fieldCount; i++)
        {
            if (backPositions[i] >= 0)
            {
                if (!renderBlock (i))
                    return false;
            }
        }

        return true;
    }

    /**
     * Does work only with a fixed length. It runs the template once to draw the non-repeating
     * parts, then pads to the end of the page, and always returns true.
     */
    boolean finishPage()
    {
        // Finish off page, and re-emit data

        if (fixedLength != 0)
        {
            StringHolder text = new StringHolder("");
            String[] dependencies = new String[60];
            IntHolder cellType = new IntHolder(0);

            // With selectedRow at 0 during this pass, advanceLine uses the full body height and never
            // calls finishPage again. selectedRow is set back to -1 before padding.
            selectedRow = 0;

            baseY = 0;

            // Render non-repeating elements

            boolean rd = processCommand (text, dependencies, cellType);
            while (rd)
            {
                if (!active)
                    rd = processCommand (text, dependencies, cellType);
                else
                    rd = processCommand (text, dependencies, cellType);
            }

            // Skip to the end of the page

            selectedRow = -1;

            // Padding writes bare line endings with no indent and no page check, e.g. pageHeight
            // 66 and topMargin 3 fill up to line 63.
            while (columnPosition < pageHeight - topMargin)
            {
                outputBuffer = outputBuffer + lineEnding;
                columnPosition++;
            }
        }

        return true;
    }

    boolean renderBlock(int blockIndex)
    {
        StringHolder text = new StringHolder("");
        String[] dependencies = new String[60];
        IntHolder cellType = new IntHolder(0);

        // blockStates is 0 while the block's commands run and -1 afterwards. This method always
        // returns true.
        blockStates[blockIndex] = 0;

        // Process block lines

        boolean rd = processCommand (text, dependencies, cellType);
        while (rd)
        {
            if (!active)
                rd = processCommand (text, dependencies, cellType);
            else
                rd = processCommand (text, dependencies, cellType);
        }

        blockStates[blockIndex] = -1;

        return true;
    }

    /**
     * Runs the template once per record of sections[rowIndex] until eof. The parameter hides the
     * rowIndex field, so the field is left unchanged.
     */
    boolean renderQueuedRow(int rowIndex)
    {
        StringHolder text = new StringHolder("");
        String[] dependencies = new String[60];
        IntHolder cellType = new IntHolder(0);

        backPositions[rowIndex] = 0;

        // Process rows

        while (sections[rowIndex].isValid == false)
        {
            boolean rd = processCommand (text, dependencies, cellType);
            while (rd)
            {
                if (!active)
                    rd = processCommand (text, dependencies, cellType);
                else
                    rd = processCommand (text, dependencies, cellType);
            }

            // Each record moves baseY down by the section height. After the loop one height is
            // taken back, so 3 rows of height 2 starting at 0 leave baseY at 4, the start of the
            // last row. With no rows, baseY ends one height below where it started.
            baseY = baseY + sectionHeights[rowIndex];

            // backPositions stays 0 for the whole loop and is set to -1 after it.
            backPositions[rowIndex] = 0;
            CUtil.moveNext(sections[rowIndex]);
        }

        baseY = baseY - sectionHeights[rowIndex];
        backPositions[rowIndex] = -1;

        return true;
    }

    /**
     * Moves to the next line, first breaking the page when the next line would not fit. With
     * pageHeight 0 there is never a break. It returns false only if finishPage or renderDocument
     * fails.
     */
    boolean advanceLine()
    {
        if (pageHeight > 0)
        {
            int thisPageHeight;

            if ((autoFooter) || (fixedLength == 0) || (selectedRow >= 0))
            {
                // Lines available for body text. With autoFooter, with no fixed length, or while
                // selectedRow is 0 or above, it is pageHeight less both margins, e.g. 66 - 3 - 3 =
                // 60. Otherwise fixedLength applies, so with fixedLength 55 the page breaks after
                // line 55 and finishPage prints the rest.
                thisPageHeight = (int)(pageHeight - topMargin - bottomMargin);
            }
            else
            {
                thisPageHeight = (int)fixedLength;
            }

            if (columnPosition + 1 > thisPageHeight)
            {
                // finishPage is skipped once an auto footer exists or while selectedRow is 0 or
                // above. This keeps finishPage's own command pass from re-entering it through
                // advanceLine.
                if (autoFooter || (selectedRow >= 0))
                {}
                else if (!finishPage())
                    return false;

                // The new page starts at line 1, and the shared increment below then counts the
                // line being advanced to as 2.
                columnPosition = 1;
                pageNumber++;

                outputBuffer = outputBuffer + lineEnding;

                // Top margin

                for (int i = 0; i < (int)topMargin; i++)
                {
                    outputBuffer = outputBuffer + " " + lineEnding;
                }

                // Indented

                if (leftMargin > 0)
                {
                    outputBuffer = outputBuffer + CUtil.padRight (" ", (int)leftMargin);
                }

                // renderDocument writes its own CO leading lines, top margin and indent after the
                // ones written here, then runs the template again.
                if (!renderDocument())
                    return false;
            }
        }

        columnPosition = columnPosition + 1;

        outputBuffer = outputBuffer + lineEnding;

        // Indented

        if (leftMargin > 0)
        {
            outputBuffer = outputBuffer + CUtil.padRight (" ", (int)leftMargin);
        }

        return true;
    }

    // Processes the next command of the template; returns false when processing stops.

    boolean processCommand(StringHolder text, String[] dependencies, IntHolder cellType)
    {
        String tag;

        StringHolder lastTag = new StringHolder("");

        // False from ldCmd ends the template. Callers loop until false, so to them an error and
        // the normal end look the same.
        if (!ldCmd(text, dependencies, cellType, lastTag))
        {
            return false;
        }
        else
        {
            tag = text.value;

            // /IF and EL are evaluated even when active is false, so an inactive branch can still
            // be closed or switched. Every other tag is ignored while inactive.
            if ((tag.equalsIgnoreCase("/IF")) || (tag.equalsIgnoreCase("EL")))
            {
                if (!evaluateCondition(text, dependencies, cellType))
                    return false;
            }
            else if (!active)
            {}
            else
            {
                // Output commands run only when not suppressed and no field is selected. The
                // structural tags further down (PH, PD, LP, PF) are handled whenever active is
                // true.
                if ((!suppressed) && (!anyFieldSelected()))
                {
                    if ((tag.equalsIgnoreCase("IF")) || (tag.equalsIgnoreCase("IA")) || (tag.equalsIgnoreCase("IO")))
                    {
                        if (!evaluateCondition(text, dependencies, cellType))
                            return false;
                    }
                    else if ((tag.equalsIgnoreCase("SQ")) || (tag.equalsIgnoreCase("DM")) || (tag.equalsIgnoreCase("HM")) ||
                             (tag.equalsIgnoreCase("DS")) || (tag.equalsIgnoreCase("TS")) ||
                             (tag.equalsIgnoreCase("NL")) || (tag.equalsIgnoreCase("MM")) || (tag.equalsIgnoreCase("SP")) ||
                             (tag.equalsIgnoreCase("CR")) || (tag.equalsIgnoreCase("PI")))
                    {
                        if (!applyCommand(text, dependencies, cellType, lastTag))
                            return false;
                    }
                    else if (tag.equalsIgnoreCase("PP"))
                    {
                        // PP takes six numbers in this order. They take effect at the next
                        // advanceLine or page start.
                        pageWidth = CUtil.StringToDouble(dependencies[0]);
                        pageHeight = CUtil.StringToDouble(dependencies[1]);
                        leftMargin = CUtil.StringToDouble(dependencies[2]);
                        topMargin = CUtil.StringToDouble(dependencies[3]);
                        topMargin2 = CUtil.StringToDouble(dependencies[4]);
                        bottomMargin = CUtil.StringToDouble(dependencies[5]);
                    }
                    else if (tag.equalsIgnoreCase("EP"))
                    {
                        if (cellType.value != 0)
                        {
                            logError(668, CDadosCarregados.buildPrinterMessage(5, "EP", -1, ""));

                            return false;
                        }

                        if (!autoFooter && (selectedRow < 0))
                        {
                            if (!finishPage())
                                return false;
                        }

                        // With pageHeight 0 there is no paging, so EP only finishes the page.
                        if (pageHeight == 0)
                            return true;

                        // EP pads up to pageHeight itself and bypasses advanceLine, so no page
                        // break or template rerun happens.
                        while (columnPosition < pageHeight - 0)
                        {
                            columnPosition = columnPosition + 1;
                            outputBuffer = outputBuffer + lineEnding;

                            if (leftMargin > 0)
                            {
                                outputBuffer = outputBuffer + CUtil.padRight (" ", (int)leftMargin);
                            }
                        }
                    }
                    else if (tag.equalsIgnoreCase("CT"))
                    {
                        if (cellType.value != 4)
                        {
                            logError(226, CDadosCarregados.buildPrinterMessage(5, "CT", -1, ""));
                            return false;
                        }

                        lastTag.value = applyCharMap(lastTag.value);

                        // Between AP and /AP the mapped text is collected unaligned. Alignment and
                        // width are applied once to the whole text at /AP.
                        if (bold)
                        {
                            accumulatedText = accumulatedText + lastTag.value;
                            return true;
                        }

                        // R uses fitToWidth, C uses centerToWidth, and anything else uses
                        // fitToWidthTrimmed, with the width from dependencies[3]. The tags below
                        // repeat this pattern with their own argument positions.
                        if (dependencies[0].equalsIgnoreCase("R"))
                        {
                            lastTag.value = fitToWidth (lastTag.value, CUtil.StringToDouble(dependencies[3]));
                        }
                        else if (dependencies[0].equalsIgnoreCase("C"))
                        {
                            lastTag.value = centerToWidth (lastTag.value, CUtil.StringToDouble(dependencies[3]));
                        }
                        else
                        {
                            lastTag.value = fitToWidthTrimmed (lastTag.value, CUtil.StringToDouble(dependencies[3]));
                        }

                        // A spacing argument of -2 starts a new line before the text is written.
                        // Any other value writes on the current line.
                        if (CUtil.StringToDouble(dependencies[2]) == -2)
                        {
                            if (!advanceLine())
                                return false;
                        }

                        outputBuffer = outputBuffer + lastTag.value;
                    }
                    else if (tag.equalsIgnoreCase("CA"))
                    {
                        if (cellType.value != 8)
                        {
                            logError(227, CDadosCarregados.buildPrinterMessage(5, "CA", -1, ""));
                            return false;
                        }

                        lastTag.value = formatFieldValue(dependencies[0], dependencies[1], dependencies[2],
                                                         dependencies[7]);

                        lastTag.value = applyCharMap(lastTag.value);

                        if (bold)
                        {
                            accumulatedText = accumulatedText + lastTag.value;
                            return true;
                        }

                        if (dependencies[3].equalsIgnoreCase("R"))
                        {
                            lastTag.value = fitToWidth (lastTag.value, CUtil.StringToDouble(dependencies[6]));
                        }
                        else if (dependencies[3].equalsIgnoreCase("C"))
                        {
                            lastTag.value = centerToWidth (lastTag.value, CUtil.StringToDouble(dependencies[6]));
                        }
                        else
                        {
                            lastTag.value = fitToWidthTrimmed (lastTag.value, CUtil.StringToDouble(dependencies[6]));
                        }

                        if (CUtil.StringToDouble(dependencies[5]) == -2)
                        {
                            if (!advanceLine())
                                return false;
                        }

                        outputBuffer = outputBuffer + lastTag.value;
                    }
                    else if (tag.equalsIgnoreCase("CM"))
                    {
                        if (cellType.value != 9)
                        {
                            logError(228, CDadosCarregados.buildPrinterMessage(5, "CM", -1, ""));
                            return false;
                        }

                        lastTag.value = formatFieldValue(dependencies[0], dependencies[1], dependencies[2],
                                                         dependencies[7]);

                        int maximumLines = CUtil.StringToInt(dependencies[8]);
                        double lineSpacing = CUtil.StringToDouble(dependencies[5]);

                        lastTag.value = applyCharMap(lastTag.value);

                        if (bold)
                        {
                            accumulatedText = accumulatedText + lastTag.value;
                            return true;
                        }

                        // A negative maximum means no limit. With a limit, text beyond that many
                        // wrapped lines is dropped, and a limit of 0 prints nothing.
                        if (maximumLines >= 0)
                        {
                            // Up to n lines

                            lastTag.value = normalizeNewlines(lastTag.value);

                            String s = wrapLine (lastTag, CUtil.StringToInt(dependencies[6]));

                            int count = 0, first = 1;

                            // The first line goes on the current line unless spacing is -2, and
                            // each later line advances first. These lines are written as wrapLine
                            // returns them, without alignment.
                            while (!s.equals("") && (count < maximumLines))
                            {
                                if ((lineSpacing == -2) || (first == 0))
                                {
                                    if (!advanceLine())
                                        return false;
                                }

                                outputBuffer = outputBuffer + s;

                                first = 0;

                                s = wrapLine (lastTag, CUtil.StringToInt(dependencies[6]));

                                count++;
                            }
                        }
                        else
                        {
                            // Unlimited lines

                            lastTag.value = normalizeNewlines (lastTag.value);

                            String head = wrapLine (lastTag, CUtil.StringToInt(dependencies[6]));

                            boolean first = true;

                            // In unlimited mode every wrapped line is aligned with the same width
                            // used for wrapping.
                            while ((head != "") || (lastTag.value != ""))
                            {
                                String out;

                                if (dependencies[3].equalsIgnoreCase("R"))
                                {
                                    out = fitToWidth (head, CUtil.StringToDouble(dependencies[6]));
                                }
                                else if (dependencies[3].equalsIgnoreCase("C"))
                                {
                                    out = centerToWidth (head, CUtil.StringToDouble(dependencies[6]));
                                }
                                else
                                {
                                    out = fitToWidthTrimmed (head, CUtil.StringToDouble(dependencies[6]));
                                }

                                if ((CUtil.StringToDouble(dependencies[5]) == -2) || (!first))
                                {
                                    if (!advanceLine())
                                        return false;
                                }

                                outputBuffer = outputBuffer + out;

                                head = wrapLine(lastTag, CUtil.StringToInt(dependencies[6]));

                                if (first)
                                    first = false;
                            }
                        }
                    }
                    else if (tag.equalsIgnoreCase("DN"))
                    {
                        if (cellType.value != 5)
                        {
                            logError(229, CDadosCarregados.buildPrinterMessage(5, "DN", -1, ""));
                            return false;
                        }

                        // DN prints only when its first argument equals repeatIndex. Other values
                        // are skipped without an error.
                        if (repeatIndex != CUtil.StringToInt(dependencies[0]))
                            return true;

                        lastTag.value = applyCharMap(lastTag.value);

                        if (bold)
                        {
                            accumulatedText = accumulatedText + lastTag.value;
                            return true;
                        }

                        if (dependencies[1].equalsIgnoreCase("R"))
                        {
                            lastTag.value = fitToWidth (lastTag.value, CUtil.StringToDouble(dependencies[4]));
                        }
                        else if (dependencies[1].equalsIgnoreCase("C"))
                        {
                            lastTag.value = centerToWidth (lastTag.value, CUtil.StringToDouble(dependencies[4]));
                        }
                        else
                        {
                            lastTag.value = fitToWidthTrimmed (lastTag.value, CUtil.StringToDouble(dependencies[4]));
                        }

                        if (CUtil.StringToDouble(dependencies[3]) == -2)
                        {
                            if (!advanceLine())
                                return false;
                        }

                        outputBuffer = outputBuffer + lastTag.value;
                    }
                    else if (tag.equalsIgnoreCase("AP"))
                    {
                        if (cellType.value != 0)
                        {
                            logError(243, CDadosCarregados.buildPrinterMessage(5, "AP", -1, ""));
                            return false;
                        }

                        accumulatedText = "";

                        bold = true;
                    }
                    else if (tag.equalsIgnoreCase("/AP"))
                    {
                        if (cellType.value != 4)
                        {
                            logError(244, CDadosCarregados.buildPrinterMessage(5, "/AP", -1, ""));
                            return false;
                        }

                        bold = false;

                        if (dependencies[0].equalsIgnoreCase("R"))
                        {
                            accumulatedText = fitToWidth (accumulatedText, CUtil.StringToDouble(dependencies[3]));
                        }
                        else if (dependencies[0].equalsIgnoreCase("C"))
                        {
                            accumulatedText = centerToWidth (accumulatedText, CUtil.StringToDouble(dependencies[3]));
                        }
                        else
                        {
                            accumulatedText = fitToWidthTrimmed (accumulatedText, CUtil.StringToDouble(dependencies[3]));
                        }

                        String line = accumulatedText;

                        if (CUtil.StringToDouble(dependencies[2]) == -2)
                        {
                            if (!advanceLine())
                                return false;
                        }

                        outputBuffer = outputBuffer + line;
                    }
                    else if (tag.equalsIgnoreCase("BR"))
                    {
                        if ((cellType.value != 0) && (cellType.value != 1))
                        {
                            logError(245, CDadosCarregados.buildPrinterMessage(5, "BR", -1, ""));
                            return false;
                        }

                        int blanks = 1;

                        // The count is truncated from a double, and a count of 0 or below writes
                        // no line.
                        if (cellType.value == 1)
                            blanks = (int)CUtil.StringToDouble(dependencies[0]);

                        // Inside AP the breaks go into the collected text instead of advancing, so
                        // columnPosition does not move.
                        if (bold)
                        {
                            for (int i = 0; i < blanks; i++)
                            {
                                accumulatedText = accumulatedText + lineEnding;
                            }

                            return true;
                        }

                        for (int i = 0; i < blanks; i++)
                        {
                            if (!advanceLine())
                                return false;
                        }
                    }
                    else if (tag.equalsIgnoreCase("DA"))
                    {
                        if (cellType.value != 4)
                        {
                            logError(246, CDadosCarregados.buildPrinterMessage(5, "DA", -1, ""));
                            return false;
                        }

                        StringHolder date = new StringHolder("");
                        StringHolder time = new StringHolder("");

                        CUtil.getNow(date, time);
                        // DA, HA, PN and PT values are not passed through applyCharMap.
                        date.value = CUtil.formatDate(date.value, dateFormat);

                        if (bold)
                        {
                            accumulatedText = accumulatedText + date.value;
                            return true;
                        }

                        if (dependencies[0].equalsIgnoreCase("R"))
                        {
                            date.value = fitToWidth(date.value, CUtil.StringToDouble(dependencies[3]));
                        }
                        else if (dependencies[0].equalsIgnoreCase("C"))
                        {
                            date.value = centerToWidth(date.value, CUtil.StringToDouble(dependencies[3]));
                        }
                        else
                        {
                            date.value = fitToWidthTrimmed(date.value, CUtil.StringToDouble(dependencies[3]));
                        }

                        if (CUtil.StringToDouble(dependencies[2]) == -2)
                        {
                            if (!advanceLine())
                                return false;
                        }

                        outputBuffer = outputBuffer + date.value;
                    }
                    else if (tag.equalsIgnoreCase("HA"))
                    {
                        if (cellType.value != 4)
                        {
                            logError(247, CDadosCarregados.buildPrinterMessage(5, "HA", -1, ""));
                            return false;
                        }

                        StringHolder date = new StringHolder("");
                        StringHolder time = new StringHolder("");

                        CUtil.getNow(date, time);
                        time.value = CUtil.formatTime(time.value, timeFormat);

                        if (bold)
                        {
                            accumulatedText = accumulatedText + time.value;
                            return true;
                        }

                        if (dependencies[0].equalsIgnoreCase("R"))
                        {
                            time.value = fitToWidth(time.value, CUtil.StringToDouble(dependencies[3]));
                        }
                        else if (dependencies[0].equalsIgnoreCase("C"))
                        {
                            time.value = centerToWidth(time.value, CUtil.StringToDouble(dependencies[3]));
                        }
                        else
                        {
                            time.value = fitToWidthTrimmed(time.value, CUtil.StringToDouble(dependencies[3]));
                        }

                        if (CUtil.StringToDouble(dependencies[2]) == -2)
                        {
                            if (!advanceLine())
                                return false;
                        }

                        outputBuffer = outputBuffer + time.value;
                    }
                    else if (tag.equalsIgnoreCase("PN"))
                    {
                        if (cellType.value != 4)
                        {
                            logError(248, CDadosCarregados.buildPrinterMessage(5, "PN", -1, ""));
                            return false;
                        }

                        String line = CUtil.IntToString (pageNumber);

                        if (bold)
                        {
                            accumulatedText = accumulatedText + line;
                            return true;
                        }

                        if (dependencies[0].equalsIgnoreCase("R"))
                        {
                            line = fitToWidth (line, CUtil.StringToDouble(dependencies[3]));
                        }
                        else if (dependencies[0].equalsIgnoreCase("C"))
                        {
                            line = centerToWidth (line, CUtil.StringToDouble(dependencies[3]));
                        }
                        else
                        {
                            line = fitToWidthTrimmed (line, CUtil.StringToDouble(dependencies[3]));
                        }

                        if (CUtil.StringToDouble(dependencies[2]) == -2)
                        {
                            if (!advanceLine())
                                return false;
                        }

                        outputBuffer = outputBuffer + line;
                    }
                    else if (tag.equalsIgnoreCase("PT"))
                    {
                        if (cellType.value != 4)
                        {
                            logError(881, CDadosCarregados.buildPrinterMessage(5, "PT", -1, ""));
                            return false;
                        }

                        String line = CUtil.IntToString (pageTotal);

                        if (bold)
                        {
                            accumulatedText = accumulatedText + line;
                            return true;
                        }

                        if (dependencies[0].equalsIgnoreCase("R"))
                        {
                            line = fitToWidth (line, CUtil.StringToDouble(dependencies[3]));
                        }
                        else if (dependencies[0].equalsIgnoreCase("C"))
                        {
                            line = centerToWidth (line, CUtil.StringToDouble(dependencies[3]));
                        }
                        else
                        {
                            line = fitToWidthTrimmed (line, CUtil.StringToDouble(dependencies[3]));
                        }

                        if (CUtil.StringToDouble(dependencies[2]) == -2)
                        {
                            if (!advanceLine())
                                return false;
                        }

                        outputBuffer = outputBuffer + line;
                    }
                    else if (tag.equalsIgnoreCase("CO"))
                    {
                        if (cellType.value != 1)
                        {
                            logError(250, CDadosCarregados.buildPrinterMessage(5, "CO", -1, ""));
                            return false;
                        }

                        // repeatCount becomes the number of blank lines renderDocument writes at
                        // the start of each page.
                        repeatCount = CUtil.StringToInt(dependencies[0]);
                    }
                    else if (tag.equalsIgnoreCase("TP"))
                    {
                        int position;

                        if ((cellType.value != 0) && (cellType.value != 1))
                        {
                            logError(251, CDadosCarregados.buildPrinterMessage(5, "TP", -1, ""));

                            return false;
                        }

                        if (cellType.value == 0)
                        {
                            position = 0;
                        }
                        else
                        {
                            position = CUtil.StringToInt(dependencies[0]);
                        }

                        if (pageHeight == 0)
                            return true;

                        // With no argument TP pads to the end of the page directly. It writes line
                        // endings and indents without page checks, so no new page is started.
                        if (position == 0) // pad to the end of the page
                        {
                            while (columnPosition < pageHeight - position)
                            {
                                columnPosition = columnPosition + 1;
                                outputBuffer = outputBuffer + lineEnding;

                                if (leftMargin > 0)
                                {
                                    outputBuffer = outputBuffer + CUtil.padRight (" ", (int)leftMargin);
                                }
                            }
                        }
                        else
                        {
                            // With an argument n, lines advance through advanceLine, which may
                            // break pages, until columnPosition is n lines before the height at
                            // which advanceLine breaks the page. For example, pageHeight 66 with
                            // top and bottom margins of 3 and TP 3 stop at line 57.
                            while (columnPosition != (((autoFooter) || (fixedLength == 0) || (selectedRow >= 0)) ? (int)(pageHeight - topMargin - bottomMargin) : (int)fixedLength) - position)
                            {
                                advanceLine();
                            }
                        }
                    }
                }

                if (tag.equalsIgnoreCase("PH"))
                {
                    inPlaceholder = true;
                }
                else if (tag.equalsIgnoreCase("/PH"))
                {
                    inPlaceholder = false;

                    // With an empty tagStack, /PH changes nothing. Otherwise it removes everything
                    // back to and including the last "<".
                    if (tagStack.equals(""))
                        return true;

                    while (tagStack.endsWith("<") == false)
                    {
                        tagStack = CUtil.left(tagStack, tagStack.length() - 1);
                    }

                    tagStack = CUtil.left(tagStack, tagStack.length() - 1); // delete "<"
                }
                else if (tag.equalsIgnoreCase("PD"))
                {
                    if (cellType.value != 1)
                    {
                        logError(721, CDadosCarregados.buildPrinterMessage(5, "PD", -1, ""));
                        return false;
                    }

                    // The tag's index is 1-based. ensureFieldCapacity takes the 0-based index and
                    // returns the slot that is used.
                    int fieldIndex = ensureFieldCapacity(CUtil.StringToInt(dependencies[0]) - 1);

                    appendToText[fieldIndex] = true;
                    destNames[fieldIndex] = "";

                    // PD indices nest, and /PD pops the most recent one, so PD and /PD must pair
                    // in last-in, first-out order.
                    CUtil.appendItem(destRef, CUtil.IntToString(fieldIndex));
                }
                else if (tag.equalsIgnoreCase("/PD"))
                {
                    StringHolder dummy = new StringHolder("0");
                    CUtil.popItem(destRef, dummy);
                    int fieldIndex = CUtil.StringToInt(dummy.value);

                    appendToText[fieldIndex] = false;

                    if (destNames[fieldIndex].equals(""))
                        return true;

                    // Trims destNames back to and including the last "<".
                    while (destNames[fieldIndex].endsWith("<") == false)
                    {
                        destNames[fieldIndex] = CUtil.left(destNames[fieldIndex], destNames[
                                fieldIndex].length() - 1);
                    }

                    destNames[fieldIndex] = CUtil.left(destNames[fieldIndex], destNames[fieldIndex].length() - 1);
                }
                else if (tag.equalsIgnoreCase("PF"))
                {
                    // Advances until the current line reaches fixedLength; from line 40 with
                    // fixedLength 55 this adds 15 lines. After that, auto footer mode makes
                    // advanceLine use the full body height and stop calling finishPage.
                    while (true)
                    {
                        if (columnPosition < fixedLength)
                        {}
                        else
                        {
                            break;
                        }

                        if (!advanceLine())
                            return false;
                    }

                    autoFooter = true;

                    baseY = 0;
                }
                else if (tag.equalsIgnoreCase("/PF"))
                {}
                else if (tag.equalsIgnoreCase("LP"))
                {
                    if (cellType.value != 2)
                    {
                        logError(252, CDadosCarregados.buildPrinterMessage(5, "LP", -1, ""));
                        return false;
                    }

                    // The section index is 1-based, as with PD. dependencies[1] is the height
                    // added to baseY for each row.
                    int sectionIndex = ensureFieldCapacity(CUtil.StringToInt(dependencies[0]) - 1);
                    sectionHeights[sectionIndex] = CUtil.StringToDouble(dependencies[1]);

                    listActive[sectionIndex] = true;

                    backTexts[sectionIndex] = "";

                    CUtil.appendItem(detailHolder, CUtil.IntToString(sectionIndex));
                }
                else if (tag.equalsIgnoreCase("/LP"))
                {
                    StringHolder dummy = new StringHolder("0");

                    CUtil.popItem(detailHolder, dummy);

                    int sectionIndex = CUtil.StringToInt(dummy.value);

                    listActive[sectionIndex] = false;

                    if (backTexts[sectionIndex].equals(""))
                        return true;

                    // Trimming stops early if backTexts becomes empty before a "<" is found.
                    while (backTexts[sectionIndex].endsWith("<") == false)
                    {
                        if (backTexts[sectionIndex].equals(""))
                            break;
                        backTexts[sectionIndex] = CUtil.left(backTexts[sectionIndex],
                                                             backTexts[sectionIndex].length() - 1);
                    }

                    backTexts[sectionIndex] = CUtil.left(backTexts[sectionIndex],
                                                         backTexts[sectionIndex].length() - 1);

                    // Rows are rendered at /LP only when no field is selected.
                    if (!anyFieldSelected())
                    {
                        if (!renderQueuedRow(sectionIndex)) return false;
                    }
                }
            }
        }

        return true;
    }

    // Width of the given text in the current font

    double measureText(String text)
    {
        double width;

        if (fontName.equals("0"))
        {
            // Fonts 0, 2, 6 and 7 are measured as monospaced, as length times the space width. For
            // example, 10 characters with space width 12 and dotsPerUnit 8 give 15. Other fonts
            // sum the width of each character.
            width = ((double) text.length() * getCharWidth(' ')) / dotsPerUnit;
        }
        else if (fontName.equals("2"))
        {
            width = ((double) text.length() * getCharWidth(' ')) / dotsPerUnit;
        }
        else if (fontName.equals("6"))
        {
            width = ((double) text.length() * getCharWidth(' ')) / dotsPerUnit;
        }
        else if (fontName.equals("7"))
        {
            width = ((double) text.length() * getCharWidth(' ')) / dotsPerUnit;
        }
        else
        {
            width = 0;
            for (int i = 0; i < text.length(); i++)
            {
                width = width + getCharWidth(text.charAt(i));
            }

            // The division is done in double, so dotsPerUnit 0 yields Infinity or NaN rather than
            // an exception.
            width = width / dotsPerUnit;
        }

        return width;
    }

    /*
     * Holds the font state that getCharWidth reads. The result depends only on fontName, fontSize
     * and, for names without a branch, dotsPerUnit.
     */
    /**
     * Returns the width of c for the current font and size. Each branch first sets a default and
     * then overrides it for the characters it lists. The tests are independent ifs, so their order
     * does not matter as long as each character appears once per table. Characters a table does
     * not list keep that table's default.
     */
    double getCharWidth(char c)
    {
        // This starting value survives only for font "0" at size 5, because every other branch
        // assigns ret.
        double ret = 16;

        if (fontName.equals("0"))
        {
            // this font has one width for all characters, chosen by the size
            double sizeWidth = 8;
            // Font "0" ignores c. Sizes 0 and 2 give 8, 1 and 3 give 16, and 4 gives 32. Any other
            // size keeps 8 here.
            if (fontSize == 0) sizeWidth = 8;
            if (fontSize == 1) sizeWidth = 16;
            if (fontSize == 2) sizeWidth = 8;
            if (fontSize == 3) sizeWidth = 16;
            if (fontSize == 4) sizeWidth = 32;
            // Size 5 skips this assignment, so it returns the initial 16 from above.
            if (fontSize != 5) ret = sizeWidth;
            // Size 6 first gets 8 from the line above and is then overridden to 32, so this line
            // must stay after it.
            if (fontSize == 6) ret = 32;
        } // end if font "0"
        else if (fontName.equals("1"))
        {
            // Every printable ASCII character from space to '~' has an entry below, so 24 applies
            // only to characters outside that range other than (char) 155.
            ret = 24;
            if (c == ' ') ret = 15;
            if (c == '!') ret = 17;
            if (c == '\"') ret = 19;
            if (c == '#') ret = 21;
            if (c == '$') ret = 21;
            if (c == '%') ret = 23;
            if (c == '&') ret = 23;
            if (c == '\'') ret = 10;
            if (c == '(') ret = 14;
            if (c == ')') ret = 19;
            if (c == '*') ret = 17;
            if (c == '+') ret = 18;
            if (c == ',') ret = 10;
            if (c == '-') ret = 20;
            if (c == '.') ret = 10;
            if (c == '/') ret = 17;
            if (c == '0') ret = 19;
            if (c == '1') ret = 16;
            if (c == '2') ret = 23;
            if (c == '3') ret = 20;
            if (c == '4') ret = 20;
            if (c == '5') ret = 23;
            if (c == '6') ret = 21;
            if (c == '7') ret = 22;
            if (c == '8') ret = 21;
            if (c == '9') ret = 19;
            if (c == ':') ret = 8;
            if (c == ';') ret = 13;
            if (c == '<') ret = 19;
            if (c == '=') ret = 21;
            if (c == '>') ret = 18;
            if (c == '?') ret = 19;
            if (c == '@') ret = 22;
            if (c == 'A') ret = 26;
            if (c == 'B') ret = 26;
            if (c == 'C') ret = 20;
            if (c == 'D') ret = 25;
            if (c == 'E') ret = 22;
            if (c == 'F') ret = 20;
            if (c == 'G') ret = 18;
            if (c == 'H') ret = 23;
            if (c == 'I') ret = 16;
            if (c == 'J') ret = 21;
            if (c == 'K') ret = 24;
            if (c == 'L') ret = 17;
            if (c == 'M') ret = 28;
            if (c == 'N') ret = 26;
            if (c == 'O') ret = 23;
            if (c == 'P') ret = 26;
            if (c == 'Q') ret = 26;
            if (c == 'R') ret = 26;
            if (c == 'S') ret = 23;
            if (c == 'T') ret = 28;
            if (c == 'U') ret = 25;
            if (c == 'V') ret = 23;
            if (c == 'W') ret = 28;
            if (c == 'X') ret = 25;
            if (c == 'Y') ret = 20;
            if (c == 'Z') ret = 25;
            if (c == '[') ret = 16;
            if (c == '\\') ret = 26;
            if (c == ']') ret = 12;
            if (c == '^') ret = 27;
            if (c == '_') ret = 24;
            if (c == '`') ret = 29;
            if (c == 'a') ret = 17;
            if (c == 'b') ret = 16;
            if (c == 'c') ret = 15;
            if (c == 'd') ret = 19;
            if (c == 'e') ret = 14;
            if (c == 'f') ret = 12;
            if (c == 'g') ret = 17;
            if (c == 'h') ret = 16;
            if (c == 'i') ret = 9;
            if (c == 'j') ret = 8;
            if (c == 'k') ret = 16;
            if (c == 'l') ret = 11;
            if (c == 'm') ret = 26;
            if (c == 'n') ret = 17;
            if (c == 'o') ret = 15;
            if (c == 'p') ret = 15;
            if (c == 'q') ret = 15;
            if (c == 'r') ret = 11;
            if (c == 's') ret = 16;
            if (c == 't') ret = 12;
            if (c == 'u') ret = 18;
            if (c == 'v') ret = 16;
            if (c == 'w') ret = 23;
            if (c == 'x') ret = 16;
            if (c == 'y') ret = 18;
            if (c == 'z') ret = 17;
            if (c == '{') ret = 13;
            if (c == '|') ret = 14;
            if (c == '}') ret = 13;
            if (c == '~') ret = 13;
            if (c == (char) 155) ret = 14;
        } // end if font "1"
        else if (fontName.equals("2"))
        {
            // Font "2" uses one width for every character and every size.
            ret = 20;
        } // end if font "2"
        else if (fontName.equals("4"))
        {
            // Sizes 0 and 1 use the narrower table in the else branch. Every other size, including
            // negative or fractional ones, uses the wider table below.
            if (fontSize != 0 && fontSize != 1)
            {
                // The wide table lists only punctuation, so all letters and digits measure 51. For
                // example, 'A' and 'm' both give 51 at size 2.
                ret = 51;
                if (c == ' ') ret = 26;
                if (c == '!') ret = 31;
                if (c == '\"') ret = 44;
                if (c == '$') ret = 40;
                if (c == '%') ret = 82;
                if (c == '\'') ret = 22;
                if (c == '(') ret = 31;
                if (c == ')') ret = 31;
                if (c == '*') ret = 36;
                if (c == '+') ret = 54;
                if (c == ',') ret = 26;
                if (c == '-') ret = 31;
                if (c == '.') ret = 26;
                if (c == '/') ret = 26;
                if (c == ':') ret = 31;
                if (c == ';') ret = 31;
                if (c == '<') ret = 54;
                if (c == '=') ret = 54;
                if (c == '>') ret = 54;
                if (c == '?') ret = 56;
                if (c == '`') ret = 31;
                if (c == '|') ret = 26;
                if (c == (char) 155) ret = 40;
            }
            else
            {
                // Digits, '#', '$', '_' and the letters not listed here, such as 'L', 'e', 'h',
                // 'n' and 'u', fall back to 23.
                ret = 23;
                if (c == ' ') ret = 12;
                if (c == '!') ret = 13;
                if (c == '\"') ret = 15;
                if (c == '%') ret = 37;
                if (c == '&') ret = 28;
                if (c == '\'') ret = 8;
                if (c == '(') ret = 14;
                if (c == ')') ret = 14;
                if (c == '*') ret = 17;
                if (c == '+') ret = 25;
                if (c == ',') ret = 11;
                if (c == '-') ret = 14;
                if (c == '.') ret = 11;
                if (c == '/') ret = 12;
                if (c == ':') ret = 11;
                if (c == ';') ret = 11;
                if (c == '<') ret = 25;
                if (c == '=') ret = 25;
                if (c == '>') ret = 25;
                if (c == '?') ret = 24;
                if (c == '@') ret = 43;
                if (c == 'A') ret = 28;
                if (c == 'B') ret = 29;
                if (c == 'C') ret = 30;
                if (c == 'D') ret = 30;
                if (c == 'E') ret = 28;
                if (c == 'F') ret = 26;
                if (c == 'G') ret = 32;
                if (c == 'H') ret = 30;
                if (c == 'I') ret = 12;
                if (c == 'J') ret = 21;
                if (c == 'K') ret = 28;
                if (c == 'M') ret = 35;
                if (c == 'N') ret = 31;
                if (c == 'O') ret = 32;
                if (c == 'P') ret = 28;
                if (c == 'Q') ret = 32;
                if (c == 'R') ret = 30;
                if (c == 'S') ret = 27;
                if (c == 'T') ret = 26;
                if (c == 'U') ret = 29;
                if (c == 'V') ret = 27;
                if (c == 'W') ret = 39;
                if (c == 'X') ret = 27;
                if (c == 'Y') ret = 28;
                if (c == 'Z') ret = 25;
                if (c == '[') ret = 12;
                if (c == '\\') ret = 12;
                if (c == ']') ret = 12;
                if (c == '^') ret = 21;
                if (c == '`') ret = 14;
                if (c == 'a') ret = 24;
                if (c == 'b') ret = 24;
                if (c == 'c') ret = 22;
                if (c == 'd') ret = 21;
                if (c == 'f') ret = 13;
                if (c == 'g') ret = 24;
                if (c == 'i') ret = 10;
                if (c == 'j') ret = 10;
                if (c == 'k') ret = 22;
                if (c == 'l') ret = 10;
                if (c == 'm') ret = 35;
                if (c == 'o') ret = 24;
                if (c == 'p') ret = 24;
                if (c == 'q') ret = 24;
                if (c == 'r') ret = 15;
                if (c == 's') ret = 21;
                if (c == 't') ret = 13;
                if (c == 'v') ret = 21;
                if (c == 'w') ret = 30;
                if (c == 'x') ret = 21;
                if (c == 'y') ret = 21;
                if (c == 'z') ret = 20;
                if (c == '{') ret = 14;
                if (c == '|') ret = 12;
                if (c == '}') ret = 14;
                if (c == '~') ret = 25;
            }
        } // end if font "4"
        else if (fontName.equals("5"))
        {
            // Same size split as font "4": sizes 0 and 1 take the narrow table, all others the
            // wide one.
            if (fontSize != 0 && fontSize != 1)
            {
                // Digits, '#', '$', '*', '_' and the lowercase letters 'k', 'o', 'v', 'x' and 'y'
                // are not listed and measure 21.
                ret = 21;
                if (c == ' ') ret = 12;
                if (c == '!') ret = 14;
                if (c == '\"') ret = 17;
                if (c == '%') ret = 35;
                if (c == '&') ret = 33;
                if (c == '\'') ret = 10;
                if (c == '(') ret = 14;
                if (c == ')') ret = 14;
                if (c == '+') ret = 24;
                if (c == ',') ret = 11;
                if (c == '-') ret = 14;
                if (c == '.') ret = 11;
                if (c == '/') ret = 12;
                if (c == ':') ret = 12;
                if (c == ';') ret = 12;
                if (c == '<') ret = 24;
                if (c == '=') ret = 24;
                if (c == '>') ret = 24;
                if (c == '?') ret = 19;
                if (c == '@') ret = 39;
                if (c == 'A') ret = 30;
                if (c == 'B') ret = 28;
                if (c == 'C') ret = 28;
                if (c == 'D') ret = 30;
                if (c == 'E') ret = 26;
                if (c == 'F') ret = 23;
                if (c == 'G') ret = 30;
                if (c == 'H') ret = 31;
                if (c == 'I') ret = 15;
                if (c == 'J') ret = 17;
                if (c == 'K') ret = 30;
                if (c == 'L') ret = 26;
                if (c == 'M') ret = 37;
                if (c == 'N') ret = 30;
                if (c == 'O') ret = 30;
                if (c == 'P') ret = 23;
                if (c == 'Q') ret = 30;
                if (c == 'R') ret = 28;
                if (c == 'S') ret = 23;
                if (c == 'T') ret = 25;
                if (c == 'U') ret = 30;
                if (c == 'V') ret = 30;
                if (c == 'W') ret = 40;
                if (c == 'X') ret = 30;
                if (c == 'Y') ret = 30;
                if (c == 'Z') ret = 26;
                if (c == '[') ret = 14;
                if (c == '\\') ret = 12;
                if (c == ']') ret = 14;
                if (c == '^') ret = 20;
                if (c == '`') ret = 14;
                if (c == 'a') ret = 20;
                if (c == 'b') ret = 22;
                if (c == 'c') ret = 18;
                if (c == 'd') ret = 22;
                if (c == 'e') ret = 19;
                if (c == 'f') ret = 14;
                if (c == 'g') ret = 20;
                if (c == 'h') ret = 22;
                if (c == 'i') ret = 12;
                if (c == 'j') ret = 12;
                if (c == 'l') ret = 11;
                if (c == 'm') ret = 33;
                if (c == 'n') ret = 22;
                if (c == 'p') ret = 22;
                if (c == 'q') ret = 22;
                if (c == 'r') ret = 15;
                if (c == 's') ret = 16;
                if (c == 't') ret = 13;
                if (c == 'u') ret = 22;
                if (c == 'w') ret = 30;
                if (c == 'z') ret = 18;
                if (c == '{') ret = 20;
                if (c == '|') ret = 8;
                if (c == '}') ret = 20;
                if (c == '~') ret = 22;
            }
            else
            {
                // This table lists every printable ASCII character from space to '~', so the
                // default 16 applies only to characters outside that range.
                ret = 16;
                if (c == ' ') ret = 6;
                if (c == '!') ret = 8;
                if (c == '\"') ret = 12;
                if (c == '#') ret = 13;
                if (c == '$') ret = 12;
                if (c == '%') ret = 19;
                if (c == '&') ret = 21;
                if (c == '\'') ret = 7;
                if (c == '(') ret = 8;
                if (c == ')') ret = 8;
                if (c == '*') ret = 13;
                if (c == '+') ret = 14;
                if (c == ',') ret = 10;
                if (c == '-') ret = 16;
                if (c == '.') ret = 10;
                if (c == '/') ret = 7;
                if (c == '0') ret = 12;
                if (c == '1') ret = 12;
                if (c == '2') ret = 12;
                if (c == '3') ret = 12;
                if (c == '4') ret = 12;
                if (c == '5') ret = 12;
                if (c == '6') ret = 12;
                if (c == '7') ret = 12;
                if (c == '8') ret = 12;
                if (c == '9') ret = 12;
                if (c == ':') ret = 8;
                if (c == ';') ret = 8;
                if (c == '<') ret = 14;
                if (c == '=') ret = 14;
                if (c == '>') ret = 14;
                if (c == '?') ret = 12;
                if (c == '@') ret = 23;
                if (c == 'A') ret = 18;
                if (c == 'B') ret = 16;
                if (c == 'C') ret = 18;
                if (c == 'D') ret = 18;
                if (c == 'E') ret = 17;
                if (c == 'F') ret = 15;
                if (c == 'G') ret = 19;
                if (c == 'H') ret = 19;
                if (c == 'I') ret = 10;
                if (c == 'J') ret = 12;
                if (c == 'K') ret = 19;
                if (c == 'L') ret = 16;
                if (c == 'M') ret = 24;
                if (c == 'N') ret = 18;
                if (c == 'O') ret = 19;
                if (c == 'P') ret = 15;
                if (c == 'Q') ret = 19;
                if (c == 'R') ret = 18;
                if (c == 'S') ret = 14;
                if (c == 'T') ret = 16;
                if (c == 'U') ret = 18;
                if (c == 'V') ret = 18;
                if (c == 'W') ret = 24;
                if (c == 'X') ret = 18;
                if (c == 'Y') ret = 18;
                if (c == 'Z') ret = 17;
                if (c == '[') ret = 8;
                if (c == '\\') ret = 7;
                if (c == ']') ret = 8;
                if (c == '^') ret = 10;
                if (c == '_') ret = 12;
                if (c == '`') ret = 8;
                if (c == 'a') ret = 12;
                if (c == 'b') ret = 13;
                if (c == 'c') ret = 11;
                if (c == 'd') ret = 14;
                if (c == 'e') ret = 11;
                if (c == 'f') ret = 8;
                if (c == 'g') ret = 12;
                if (c == 'h') ret = 14;
                if (c == 'i') ret = 7;
                if (c == 'j') ret = 7;
                if (c == 'k') ret = 15;
                if (c == 'l') ret = 7;
                if (c == 'm') ret = 21;
                if (c == 'n') ret = 14;
                if (c == 'o') ret = 13;
                if (c == 'p') ret = 14;
                if (c == 'q') ret = 14;
                if (c == 'r') ret = 11;
                if (c == 's') ret = 10;
                if (c == 't') ret = 8;
                if (c == 'u') ret = 14;
                if (c == 'v') ret = 12;
                if (c == 'w') ret = 18;
                if (c == 'x') ret = 12;
                if (c == 'y') ret = 12;
                if (c == 'z') ret = 11;
                if (c == '{') ret = 10;
                if (c == '|') ret = 5;
                if (c == '}') ret = 10;
                if (c == '~') ret = 20;
                if (c == (char) 155) ret = 14;
            }
        } // end if font "5"
        else
        {
            // Name "6" gives 28 and "7" gives 12 for every character and size. "3" and any other
            // unmatched name fall through to dotsPerUnit.
            ret = fontName.equals("6") ? 28 : fontName.equals("7") ? 12 : dotsPerUnit;
        }

        return ret;

    } // end getCharWidth

   // Converts a form script into printer commands.
   boolean previewMode;
   int rowPassState;				// -1: normal pass; 0: measuring pass

   double computeLineHeight()
// compute the height of a line in final output units (i.e., dots/dotsPerUnit)
// the current fontName and fontSize must already be setup
      {
      double result;

      if(CDadosCarregados.printerModel == -4)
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
      selectedRow = -1;
      columnIndex = 0;
      dateFormat = "YYYY-MM-DD";
      timeFormat = "HH:MM";
      decimalSeparator = ".";
      groupSeparator = "";
      byteCount = 0;

      if(CDadosCarregados.printerModel == -4)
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

               if(CDadosCarregados.printerModel == -3)
                  baseY = topMargin;

               // The -4 branch emits its font command only after the placeholder, so the font
               // command lands inside the page.
               if(CDadosCarregados.printerModel == -4)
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
            if(CDadosCarregados.printerModel == -4)
               appendText("^XZ");
            else
               appendText("PRINT" + carriageReturn + commandEnd);

            // the paper placeholder gets the page start command now that the page length is known
            replaceInBuffer("[PAPEL]",
              (CDadosCarregados.printerModel == -4) ?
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
               CUtil.stringToBytes(outputBuffer);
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

         selectedRow = 0;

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

         selectedRow = -1;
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
         CUtil.moveNext(sections[n]);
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
         double pageBottom = ((!autoFooter && (fixedLength != 0.0) && (selectedRow < 0)) ?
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

         // This is skipped when autoFooter is set or during the measuring pass. selectedRow is 0
         // throughout measureAllLines, so the call cannot come back through here.
         if(!autoFooter && (selectedRow < 0) && !measureAllLines())
            result = false;
         else
            {
            String pageStart;
            if(CDadosCarregados.printerModel == -4)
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
                  if(CDadosCarregados.printerModel == -3)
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
                  if(CDadosCarregados.printerModel == -4)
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

      if(CDadosCarregados.printerModel == -4)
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
         String origin = "^FO" + CUtil.IntToString((int) (barcodeX * dotsPerUnit)) + "," + CUtil.IntToString((int) (barcodeY * dotsPerUnit));

         // The wide ratio is clamped to 2..3 and then truncated, so 2.5 is sent as 2.
         if(wide < 2.0)
            wide = 2.0;
         else if(wide > 3.0)
            wide = 3.0;

         String z;
         if(barcodeSymbology == 1)
            {
            String prefix = origin + "^BY" + CUtil.IntToString(narrow) + "," + CUtil.IntToString((int) wide) + "," + CUtil.IntToString((int) (height * dotsPerUnit));
            z = prefix + "^BC" + orientation + "," + CUtil.IntToString((int) (height * dotsPerUnit)) +
                    ",N,N," + (showDigits ? "Y" : "N") + ",A";
            }
         else if(barcodeSymbology == 2)
            {
            data = cloneString(barcodeSymbology,data);
            String prefix = origin + "^BY" + CUtil.IntToString(narrow) + "," + CUtil.IntToString((int) wide) + "," + CUtil.IntToString((int) (height * dotsPerUnit));
            z = prefix + "^B3" + orientation + "," + (showDigits ? "Y" : "N") + "," +
                    CUtil.IntToString((int) (height * dotsPerUnit)) + ",N,N";
            }
         else if(barcodeSymbology == 3)
            {
            data = cloneString(barcodeSymbology,data);
            String prefix = origin + "^BY" + CUtil.IntToString(narrow) + "," + CUtil.IntToString((int) wide) + "," + CUtil.IntToString((int) (height * dotsPerUnit));
            z = prefix + "^BA" + orientation + "," + CUtil.IntToString((int) (height * dotsPerUnit)) +
                    ",N,N," + (showDigits ? "Y" : "N");
            }
         else if(barcodeSymbology == 4)
            {
            String prefix = origin + "^BY" + CUtil.IntToString(narrow) + "," + CUtil.IntToString((int) wide) + "," + CUtil.IntToString((int) (height * dotsPerUnit));
            z = prefix + "^B2" + orientation + "," + CUtil.IntToString((int) (height * dotsPerUnit)) +
                    ",N,N," + (showDigits ? "Y" : "N");
            }
         else if(barcodeSymbology == 5)
            {
            String prefix = origin + "^BY" + CUtil.IntToString(narrow) + "," + CUtil.IntToString((int) wide) + "," + CUtil.IntToString((int) (height * dotsPerUnit));
            z = prefix + "^BK" + orientation + "," + (showDigits ? "Y" : "N") + "," +
                    CUtil.IntToString((int) (height * dotsPerUnit)) + ",N,N";
            }
         else if(barcodeSymbology == 6)
            {
            // Negative quiet zones become 4, and anything above 8 becomes 8.
            if(quietZones < 0)
               quietZones = 4;
            else if(quietZones > 8)
               quietZones = 8;
            String prefix = origin + "^BY" + CUtil.IntToString(narrow) + "," + CUtil.IntToString((int) wide) + "," + CUtil.IntToString((int) (height * dotsPerUnit));
            z = prefix + "^B7" + orientation + ",," + CUtil.IntToString(quietZones) + ",,,";
            }
         else if(barcodeSymbology == 7)
            {
            String prefix = origin + "^BY" + CUtil.IntToString(narrow) + "," + CUtil.IntToString((int) wide) + "," + CUtil.IntToString((int) (height * dotsPerUnit));
            z = prefix + "^BX" + orientation + "," + CUtil.IntToString(narrow) + ",200,,,,";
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
            z = origin + "^BQ,2," + CUtil.IntToString(narrow);
            data = level + "A," + data;
            }
         else
            {
            // An unsupported symbology yields an empty string.
            if(barcodeSymbology != 9)
               return("");
            data = cloneString(barcodeSymbology,data);
            String prefix = origin + "^BY" + CUtil.IntToString(narrow) + "," + CUtil.IntToString((int) wide) + "," + CUtil.IntToString((int) (height * dotsPerUnit));
            z = prefix + "^BE" + orientation + "," + CUtil.IntToString((int) (height * dotsPerUnit)) + ",N,N";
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
               f = "B PDF-417 " + CUtil.IntToString((int) (barcodeX * dotsPerUnit)) + " " + CUtil.IntToString((int) (barcodeY * dotsPerUnit)) +
                       " " + CUtil.IntToString(narrow) + " " + CUtil.IntToString(narrow) + " 3 " + CUtil.IntToString(quietZones) +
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
               f = "B QR " + CUtil.IntToString((int) (barcodeX * dotsPerUnit)) + " " + CUtil.IntToString((int) (barcodeY * dotsPerUnit)) +
                       " 2 " + CUtil.IntToString(narrow) + " " + carriageReturn + commandEnd + level + "A," + data +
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
               ratio = CUtil.IntToString((int) (10.0 * wide));

            f = "B " + barcodeText + " " + CUtil.IntToString(narrow) + " " + ratio + " " + CUtil.IntToString((int) (height * dotsPerUnit)) + " " +
                    CUtil.IntToString((int) (barcodeX * dotsPerUnit)) + " " + CUtil.IntToString((int) (barcodeY * dotsPerUnit)) + " " + data;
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

	/// PdfFormRenderer
	///
	/// Lays out form text fields and emits them as printer text commands.
	/// Positions are given in form units and scaled by dotsPerUnit.
	///
	RemoteSessionClient	printTarget;
	
	/// fitText
	/// Truncates the text so that it fits the given width, using the
	/// character width of the current font.
	/// @param text		The text to fit.
	/// @param width	The available width.
	/// @return The text, truncated if needed.
	///
	String fitText( String text, double width )
	{
		// A font name not listed below keeps a width of 1.0 per character, so the width is taken
		// as a character count.
		double charWidth = 1.0;

		if ( fontName.equalsIgnoreCase("A") ) {
			charWidth = fontSize == 0.0 ? 6.0 / (float) dotsPerUnit : (1.0 + fontSize * dotsPerUnit) / (float) dotsPerUnit;
		}
		else if ( fontName.equalsIgnoreCase("B") ) {
			charWidth = fontSize == 0.0 ? 9.0 / (float) dotsPerUnit : (fontSize * dotsPerUnit + 2.0) / (float) dotsPerUnit;
		}
		else if ( fontName.equalsIgnoreCase("C") ) {
			charWidth = fontSize == 0.0 ? 12.0 / (float) dotsPerUnit : (fontSize * dotsPerUnit + 2.0) / (float) dotsPerUnit;
		}
		else if ( fontName.equalsIgnoreCase("D") ) {
			charWidth = fontSize == 0.0 ? 12.0 / (float) dotsPerUnit : (fontSize * dotsPerUnit + 2.0) / (float) dotsPerUnit;
		}
		else if ( fontName.equalsIgnoreCase("E") ) {
			charWidth = fontSize == 0.0 ? 20.0 / (float) dotsPerUnit : (fontSize * dotsPerUnit + 5.0) / (float) dotsPerUnit;
		}
		else if ( fontName.equalsIgnoreCase("F") ) {
			charWidth = fontSize == 0.0 ? 16.0 / (float) dotsPerUnit : (fontSize * dotsPerUnit + 3.0) / (float) dotsPerUnit;
		}
		else if ( fontName.equalsIgnoreCase("G") ) {
			charWidth = fontSize == 0.0 ? 48.0 / (float) dotsPerUnit : (fontSize * dotsPerUnit + 8.0) / (float) dotsPerUnit;
		}
		else if ( fontName.equalsIgnoreCase("H") ) {
			charWidth = fontSize == 0.0 ? 19.0 / (float) dotsPerUnit : (fontSize * dotsPerUnit + 6.0) / (float) dotsPerUnit;
		}

		// One character is kept back as a margin. For example, width 100 and charWidth 12 give
		// floor(8.33) - 1 = 7 characters.
		int maxChars = (int) Math.floor( width / charWidth ) - 1;
		return text.length() > maxChars ? CUtil.left( text, maxChars ) : text;
	}

	/// writeTextField
	/// Emits the printer commands for the specified text field.
	/// @param text				The text to print.
	/// @param align			The requested alignment ("R", "C" or other for left).
	/// @param printerXPos		The X coordinate.
	/// @param printerYPos		A Y coordinate; -1 keeps the current line, other negative values move to the next line.
	/// @param widthOrOptions	The field width.
	/// @return true
	///
	boolean writeTextField( String text, String align, String printerXPos, String printerYPos, String widthOrOptions)
	{
        boolean retVal = false;
        int yPos;
        String formatString;

        // When errorCode is -4, fields are written as ZPL, and the text is cut by font width
        // rather than aligned by padding.
        if ( CDadosCarregados.printerModel == -4 ) {
            formatString = fitText( text, CUtil.StringToDouble( widthOrOptions ) );
        }
        else if (align.equalsIgnoreCase("R")) 
            formatString = fitToWidth(text, (double) CUtil.StringToInt(widthOrOptions)); 
        else 	
            if (align.equalsIgnoreCase("C")) 
                formatString = centerToWidth(text, (double) CUtil.StringToInt(widthOrOptions)); 
            else 
                formatString = fitToWidthTrimmed(text, (double) CUtil.StringToInt(widthOrOptions)); 

        yPos = CUtil.StringToInt(printerYPos);

        ensureSpace( CUtil.StringToDouble( printerYPos ), lineHeight + 1.0 );

        if ( CDadosCarregados.printerModel == -3 ) {

            if (align.equalsIgnoreCase("C")) {
                // The position is sent in printer dots: (x + width + leftMargin) * dotsPerUnit.
                double cX = (CUtil.StringToDouble( printerXPos ) + CUtil.StringToDouble( widthOrOptions ) + leftMargin)*dotsPerUnit;

                appendText( "CENTER " + CUtil.DoubleToString(cX, 12, 0) + carriageReturn + commandEnd );
            }
            else
            {
                if (align.equalsIgnoreCase("R")) {
                    double cX = (CUtil.StringToDouble( printerXPos ) + CUtil.StringToDouble( widthOrOptions ) + leftMargin)*dotsPerUnit;

                    appendText( "RIGHT " + CUtil.DoubleToString(cX, 12, 0) + carriageReturn + commandEnd );
                }
        	}
        }

        if (yPos >= 0) {
            if ( CDadosCarregados.printerModel == -4 ) { 
                //ZPL field commands
                appendText( "^FO" + scaleAndFormat( printerXPos ) + "," + CUtil.DoubleToString( (yPos + baseY ) * dotsPerUnit, 12, 0 ) + 
                "^FB" + scaleAndFormat( widthOrOptions ) + ",1,0," + align + "^FD" + formatString + "^FS");
            }
            else { 
                //TEXT commands
                appendText( "TEXT " + fontName + " " + CUtil.DoubleToString( fontSize, 12, 0 ) + " " + scaleAndFormat( printerXPos ) + 
                " " + scaleAndFormat( CUtil.DoubleToString( yPos + baseY, 12, 3 ) ) + " " + formatString + carriageReturn + commandEnd );
            }
            // xPosition holds the Y of the last written line in form units, including baseY, so
            // that later fields with a Y of -1 or below can follow it.
            xPosition = yPos + baseY;
        }
        else {
            if (yPos == -1) {
                if ( CDadosCarregados.printerModel == -4 ) { 
                    //ZPL field commands
                    appendText( "^FO" + scaleAndFormat( printerXPos ) + "," + CUtil.DoubleToString( xPosition * dotsPerUnit, 12, 0 ) + 
                    "^FB" + scaleAndFormat( widthOrOptions ) + ",1,0," + align + "^FD" + formatString + "^FS");
                }
                else {
                    //TEXT commands
                    appendText( "TEXT " + fontName + " " + CUtil.DoubleToString( fontSize, 12, 0 ) + " " + scaleAndFormat( printerXPos ) + 
                    " " + scaleAndFormat( CUtil.DoubleToString( xPosition, 12, 3 ) ) + " " + formatString + carriageReturn + commandEnd );
                }
            }
            else {
                // Any negative Y other than -1 moves down by lineSpacing2 before writing. The
                // reset at the end of this method makes that step equal to lineHeight from the
                // second field on.
                xPosition += lineSpacing2;
                if ( CDadosCarregados.printerModel == -4 ) { 
                    //ZPL field commands
                    appendText( "^FO" + scaleAndFormat( printerXPos ) + "," + CUtil.DoubleToString( xPosition * dotsPerUnit, 12, 0 ) + 
                    "^FB" + scaleAndFormat( widthOrOptions ) + ",1,0," + align + "^FD" + formatString + "^FS");
                }
                else {
                    //TEXT commands
                    appendText( "TEXT " + fontName + " " + CUtil.DoubleToString( fontSize, 12, 0 ) + " " + scaleAndFormat( printerXPos ) + 
                    " " + scaleAndFormat( CUtil.DoubleToString( xPosition, 12, 3 ) ) + " " + formatString + carriageReturn + commandEnd );
                }
            }
        }

        // CENTER and RIGHT stay in force on the printer, so LEFT is sent after each centered or
        // right-aligned field so that later fields are left-aligned again.
        if ( ( CDadosCarregados.printerModel == -3 ) && ( ( align.equalsIgnoreCase("C") ) || ( align.equalsIgnoreCase("R") ) ) ) {
            appendText( "LEFT" + carriageReturn + commandEnd );
        }

        retVal = true;

        // The next "next line" move uses the current lineHeight, whatever lineSpacing2 was before.
        lineSpacing2 = lineHeight;
		return retVal;
	}

	/// wrapText
	/// Takes from the buffer the next line of text that fits within the specified width.
	/// @param buffer	The text to render; the returned line is removed from it.
	/// @param width	The width to fit the text within.
	/// @return The text fitted
	///
	String wrapText( StringHolder buffer, int width )
	{
		String	retVal;
		int		t = 0;
		int		t1 = 0;
		
		int cr = 13;

        double len;

        // An empty buffer gives an empty line and is left unchanged.
        if ( buffer.value.equals("")) 
            retVal = "";
        else {

		t = buffer.value.indexOf(cr);

        // A carriage return (13) ends the line only if the text before it fits. Otherwise the text
        // is split at spaces, and the carriage return stays inside a word.
        if ( ( t >= 0 ) && ( ( CDadosCarregados.printerModel == -3 ? measureText( CUtil.left( buffer.value, t ) ) : CUtil.left( buffer.value, t ).length() ) <= width ) ) {
            retVal = CUtil.left(buffer.value,t);
            buffer.value = CUtil.substringFrom( buffer.value, t+1 );
        }
        else {

   			t1 = buffer.value.indexOf( ' ' ); 
				
			// With no space left, the whole rest of the buffer becomes the last line, cut to fit,
			// and the buffer is emptied.
			if ( t1 < 0 ) {
                retVal = fitToWidthTrimmed( buffer.value, (double) width );
                buffer.value = "";
            } 
            else {

                retVal = CUtil.left( buffer.value, t1 );
                buffer.value = CUtil.substringFrom( buffer.value, t1+1 );

                // The word has already been removed from buffer, so when a single word is too
                // long, the part cut off here is not kept.
                if ( ( (CDadosCarregados.printerModel==-3)?measureText( retVal ):retVal.length() ) > width) {
                    retVal = fitToWidthTrimmed( retVal, (double) width );
                } 
                else {

                    // add words while the line still fits
                    while ( true ) {

                        t = buffer.value.indexOf( ' ' );

                        len = ( t < 0 ) ? 
                              ( ( CDadosCarregados.printerModel == -3 ? measureText( retVal+" "+buffer.value ) :
                                  ( retVal+" "+buffer.value ).length()) ) :
                              ( ( CDadosCarregados.printerModel == -3 ? measureText( retVal+" "+CUtil.left( buffer.value, t ) ) : (retVal+" "+CUtil.left( buffer.value, t ) ).length()) );

                        // The word that would overflow stays in buffer for the next call. For
                        // example, with width 10, "ab cd efgh" gives "ab", then "ab cd" (5), then
                        // "ab cd efgh" (10 <= 10), and returns the whole text.
                        if ( len > width ) {
                            return retVal;
                        }
                        if ( t < 0 ) {
                            retVal = retVal + " " + buffer.value;
                            buffer.value = "";
                            return retVal;
                        }
                        retVal = retVal + " " + CUtil.left( buffer.value, t );
                        buffer.value = CUtil.substringFrom( buffer.value, t+1 );
                    }
                }  
            }
        }
		
			
		}
		
		return retVal;
	}

    DataRecord formData;
    String formFileName;
    boolean pageStarted;
    boolean printToPdf;
    boolean previewOnly;
    DeviceConnection printerLink;
    int copyCount;
    String printerName;
    String lineEnd = "\r";
    int columnCount;
    int rowPosition;

    // Printer language codes in CDadosCarregados.printerModel: -4 is ZPL, any other value uses the CPCL-style commands
    boolean dispatchCommand(StringHolder tagName, String[] fields, IntHolder fieldCount)
    {
      StringHolder tagData = new StringHolder("");

      if (ldCmd(tagName, fields, fieldCount, tagData) == false)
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

          if (CDadosCarregados.printerModel == -4)
          {
            // ZPL darkness is reset with -60 and then set to the field value plus 30. A field of
            // "5" emits "^MD-60^MD35".
            appendText("^MD-60^MD" + CUtil.IntToString(CUtil.StringToInt(fields[0]) + 30));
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

          if (autoFooter == false && selectedRow < 0)
          {
            if (measureAllLines() == false)
            {
              return false;
            }
          }

          String theCommand;

          if (CDadosCarregados.printerModel == -4)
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

          if (CDadosCarregados.printerModel == -3)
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

          if (CDadosCarregados.printerModel == -4)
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

          if (CDadosCarregados.printerModel == -4)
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

          imageFileName = CUtil.toForwardSlashes(tagData.value); // Get file name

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

            if (CDadosCarregados.printerModel == -4)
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

            if (CDadosCarregados.printerModel == -4) // Write graphics header
            {
              // ^GFB is given height * rowbytes twice, as both the byte count and the field count,
              // and rowbytes as the bytes per row. All three must match the packed data that
              // follows.
              appendText("^FO" + scaleAndFormat(fields[0]) + "," + scaleAndFormat(CUtil.DoubleToString(Ypos, 12, 3)) + "^GFB," + CUtil.DoubleToString(height * rowbytes, 12, 0) + "," + CUtil.DoubleToString(height * rowbytes, 12, 0) + "," + CUtil.DoubleToString(rowbytes, 12, 0) + ",");
            }
            else // Header for the other printer language
            {
              appendText("CG " + CUtil.DoubleToString(rowbytes, 12, 0) + " " + CUtil.IntToString(height) + " " + scaleAndFormat(fields[0]) + " " + scaleAndFormat(CUtil.DoubleToString(Ypos, 12, 3)) + " ");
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

                if (CUtil.isDark(pixel) == true)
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
          if (CDadosCarregados.printerModel != -4)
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

          new File(CUtil.normalizeDirPath(basePath, false) + "KPrinter_Temp").mkdirs();

          // Now we assign a filename in the temp directory
          fileName = CUtil.toForwardSlashes(CUtil.normalizeDirPath(basePath, false) + "KPrinter_Temp\\KPrinter_TempFile_" + CUtil.IntToString(lineCount) + ".bmp");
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

          if (CDadosCarregados.printerModel == -4) // Write graphics header
          {
            appendText("^FO" + scaleAndFormat(fields[3]) + "," + scaleAndFormat(CUtil.DoubleToString(Ypos, 12, 3)) + "^GFB," + CUtil.DoubleToString(height2 * rowbytes, 12, 0) + "," + CUtil.DoubleToString(height2 * rowbytes, 12, 0) + "," + CUtil.DoubleToString(rowbytes, 12, 0) + ",");
          }
          else // Header for the other printer language
          {
            appendText("CG " + CUtil.DoubleToString(rowbytes, 12, 0) + " " + CUtil.IntToString(height2) + " " + scaleAndFormat(fields[3]) + " " + scaleAndFormat(CUtil.DoubleToString(Ypos, 12, 3)) + " ");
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

              if (CUtil.isDark(pixel2) == true)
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

          if (CDadosCarregados.printerModel != -4)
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
          else if (CDadosCarregados.printerModel == -4)
          {
            lineStyle = fields[4];
          }
          else
          {
            lineStyle = CUtil.DoubleToString(CUtil.StringToDouble(fields[4]) * dotsPerUnit, 12, 0);
          }

          if (CDadosCarregados.printerModel == -4)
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

          if (CDadosCarregados.printerModel == -4)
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

          if (CUtil.StringToDouble(fields[3]) == 0)
          {
            lineSize = "1";
          }
          else
          {
            lineSize = CUtil.DoubleToString(CUtil.StringToDouble(fields[3]) * dotsPerUnit, 12, 0);
          }

          // fields[2] is a radius, so the circle's top-left origin is the center minus the radius
          // and ^GC gets the diameter. For example, radius 5 at 8 dots per unit gives 80.
          p = CUtil.StringToDouble(fields[2]);
          x = CUtil.StringToDouble(fields[0]) - p;
          yPos -= p;

          if (CDadosCarregados.printerModel == -4)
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

            if (CDadosCarregados.printerModel == -4)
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

          CUtil.getNow(date, time);
          date.value = CUtil.formatDate(date.value, dateFormat);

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

          CUtil.getNow(date, time);
          time.value = CUtil.formatTime(time.value, timeFormat);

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

          String tmpstr = CUtil.IntToString(pageNumber);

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

          String tmpstr = CUtil.IntToString(pageTotal);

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

          if (CDadosCarregados.printerModel == -4)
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
        CUtil.appendItem(destRef, CUtil.IntToString(pos));
        return true;
      }

      else if (tagName.value.equalsIgnoreCase("/PD") == true) // Handle end of data group tag
      {
        StringHolder fName = new StringHolder("0");
        int pos;

        // The end tag takes the last index held in destRef, which the start tag added with
        // appendItem.
        CUtil.popItem(destRef, fName);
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
        CUtil.appendItem(detailHolder, CUtil.IntToString(pos));
        return true;
      }

      else if (tagName.value.equalsIgnoreCase("/LP") == true) // Handle end of list tag
      {
        StringHolder listNumber = new StringHolder("0");
        int pos;

        CUtil.popItem(detailHolder, listNumber);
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

    /*
     * Renders form commands onto pages, either into a PdfDocument, into a bitmap saved as numbered
     * image files, or through a remote output client.
     */
    int footerState;

    boolean renderSection(int nIdx, PageGraphics g, boolean enhanced, boolean maxDetail)
    {
        StringHolder cmdText = new StringHolder("");
        String[] cmdArgs = new String[60];
        IntHolder cmdCount = new IntHolder(0);

        // blockStates marks this section as rendering (0) and then as finished (-1).
        blockStates[nIdx] = 0;

        boolean more = renderCommand(cmdText, cmdArgs, cmdCount, g, enhanced, maxDetail, false);
        while (more) {
            more = !active ? renderCommand(cmdText, cmdArgs, cmdCount, g, enhanced, maxDetail, false)
                    : renderCommand(cmdText, cmdArgs, cmdCount, g, enhanced, maxDetail, false);
        }

        blockStates[nIdx] = -1;
        return true;
    }

    boolean renderAllSections(PageGraphics g, boolean enhanced, boolean maxDetail)
    {
        StringHolder cmdText = new StringHolder("");
        String[] cmdArgs = new String[60];
        IntHolder cmdCount = new IntHolder(0);

        passState = 0;

        boolean more = renderCommand(cmdText, cmdArgs, cmdCount, g, enhanced, maxDetail, false);
        while (more) {
            more = !active ? renderCommand(cmdText, cmdArgs, cmdCount, g, enhanced, maxDetail, false)
                    : renderCommand(cmdText, cmdArgs, cmdCount, g, enhanced, maxDetail, false);
        }

        passState = -1;

        // Render all named sections in order
        for (int idx = 0; idx < fieldCount; idx++) {
            // Only sections whose flow is in progress have backPositions at 0 or above.
            // renderSectionFlow sets it to 0 while looping and to -1 when done, so those sections
            // are drawn again on each new page.
            if (backPositions[idx] >= 0) {
                if (!renderSection(idx, g, enhanced, maxDetail)) return false;
            }
        }

        return true;
    }

    boolean renderRemaining(PageGraphics g, boolean enhanced, boolean maxDetail)
    {
        // This pass runs only when a fixed length is set. baseY restarts at 0 so its commands are
        // placed from the top of that area.
        if (fixedLength != 0.0) {
            StringHolder cmdText = new StringHolder("");
            String[] cmdArgs = new String[60];
            IntHolder cmdCount = new IntHolder(0);

            selectedRow = 0;
            baseY = 0;

            boolean more = renderCommand(cmdText, cmdArgs, cmdCount, g, enhanced, maxDetail, false);
            while (more) {
                more = !active ? renderCommand(cmdText, cmdArgs, cmdCount, g, enhanced, maxDetail, false)
                        : renderCommand(cmdText, cmdArgs, cmdCount, g, enhanced, maxDetail, false);
            }

            selectedRow = -1;
        }

        return true;
    }

    boolean renderSectionFlow(int nIdx, PageGraphics g, boolean enhanced, boolean maxDetail)
    {
        StringHolder cmdText = new StringHolder("");
        String[] cmdArgs = new String[60];
        IntHolder cmdCount = new IntHolder(0);

        backPositions[nIdx] = 0;

        while (true) {
            // Records are rendered until isValid is set on the section, so a section that is
            // already valid renders nothing.
            if (sections[nIdx].isValid) break;

            // Page-break guard: if section won't fit, advance to next page
            if (sectionHeights[nIdx] > 0) {
                ensureSpace(-2, sectionHeights[nIdx], g, enhanced, maxDetail);
            }

            boolean more = renderCommand(cmdText, cmdArgs, cmdCount, g, enhanced, maxDetail, false);
            while (more) {
                more = !active ? renderCommand(cmdText, cmdArgs, cmdCount, g, enhanced, maxDetail, false)
                        : renderCommand(cmdText, cmdArgs, cmdCount, g, enhanced, maxDetail, false);
            }

            baseY += sectionHeights[nIdx];
            backPositions[nIdx] = 0;
            CUtil.moveNext(sections[nIdx]);
        }

        // The loop adds one section height per record, so one height is taken back once the loop
        // ends.
        baseY -= sectionHeights[nIdx];
        backPositions[nIdx] = -1;
        return true;
    }

    // Finishes the current page: closes the PDF page, or saves the page bitmap as a numbered image
    boolean emitPage(PageGraphics g, boolean enhanced, boolean maxDetail, boolean fBeforeStart)
    {
        // Enhanced rendering and aborted jobs produce no page here.
        if (enhanced) return true;
        if (aborted) return true;
        if (pdfDocument != null) {
            // PDF output: close current page, start the next one
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                pdfDocument.finishPage(page);
                if (fBeforeStart) {
                    page = pdfDocument.startPage(pageInfo);
                    g.canvas = page.getCanvas();
                    // A new page canvas starts untransformed, so the margin offset has to be
                    // applied again on every page.
                    g.canvas.translate((float)(leftMargin * scale), (float)(topMargin2 * scale));
                }
            }
            return true;
        }

        // Image format for the selected printer type
        int nStatFmt;
        if (CDadosCarregados.printerModel == -11) {
            nStatFmt = CDadosCarregados.g_nImgFmtBmp;
        } else if (CDadosCarregados.printerModel == -12) {
            nStatFmt = CDadosCarregados.g_nImgFmtJpeg;
        } else if (CDadosCarregados.printerModel == -13) {
            nStatFmt = CDadosCarregados.g_nImgFmtGif;
        } else if (CDadosCarregados.printerModel == -14) {
            nStatFmt = CDadosCarregados.g_nImgFmtPcx;
        } else if (CDadosCarregados.printerModel == -6) {
            nStatFmt = CDadosCarregados.g_nImgFmtBmp;
        } else if (CDadosCarregados.printerModel == -7) {
            nStatFmt = CDadosCarregados.g_nImgFmtPng;
        } else if (CDadosCarregados.printerModel == -3 || CDadosCarregados.printerModel == -15) {
            nStatFmt = CDadosCarregados.g_nImgFmtPcx;
        } else if (CDadosCarregados.printerModel == -4 || CDadosCarregados.printerModel == -17) {
            nStatFmt = CDadosCarregados.g_nImgFmtBmp;
        } else if (CDadosCarregados.printerModel == -5 || CDadosCarregados.printerModel == -17) {
            nStatFmt = CDadosCarregados.g_nImgFmtPcx;
        } else if (CDadosCarregados.printerModel == -1) {
            nStatFmt = CDadosCarregados.g_nImgFmtBmp;
        } else if (CDadosCarregados.printerModel == -20) {
            nStatFmt = CDadosCarregados.g_nImgFmtPcx;
        } else if (CDadosCarregados.printerModel == -22) {
            nStatFmt = CDadosCarregados.g_nImgFmtBmp;
        } else if (CDadosCarregados.printerModel == -23) {
            nStatFmt = CDadosCarregados.g_nImgFmtPcx;
        } else if (CDadosCarregados.printerModel == -24) {
            nStatFmt = CDadosCarregados.g_nImgFmtBmp;
        } else if (CDadosCarregados.printerModel == -25) {
            nStatFmt = CDadosCarregados.g_nImgFmtBmp;
        } else if (CDadosCarregados.printerModel == -26) {
            nStatFmt = CDadosCarregados.g_nImgFmtBmp;
        } else if (CDadosCarregados.printerModel == -27) {
            nStatFmt = CDadosCarregados.g_nImgFmtBmp;
        } else if (CDadosCarregados.printerModel == -29) {
            nStatFmt = CDadosCarregados.g_nImgFmtBmp;
        } else if (CDadosCarregados.printerModel == -31) {
            nStatFmt = CDadosCarregados.g_nImgFmtBmp;
        } else {
            nStatFmt = CDadosCarregados.g_nImgFmtBmp;
        }

        boolean fFirst = maxDetail || !drawn;
        if (nStatFmt != CDadosCarregados.g_nImgFmtJpeg && nStatFmt != CDadosCarregados.g_nImgFmtGif
                && nStatFmt != CDadosCarregados.g_nImgFmtPcx && nStatFmt != CDadosCarregados.g_nImgFmtPng) {
        }

        // Page file name: base name + "_NNN" before the extension
        String sBasePath = imagePath;
        // For example, imagePath "out.png" with pageCount 7 gives "out_007.png", and "out" without
        // a dot gives "out_007".
        int nDot = sBasePath.lastIndexOf('.');
        String sFileName;
        if (nDot < 0) {
            sFileName = sBasePath + "_" + CUtil.padNumber(pageCount, 3);
        } else {
            sFileName = CUtil.left(sBasePath, nDot) + "_" + CUtil.padNumber(pageCount, 3) + CUtil.substringFrom(sBasePath, nDot);
        }
        sFileName = CUtil.toForwardSlashes(sFileName);

        // This writes the field, so the narrower width stays in effect for later pages too.
        if (CDadosCarregados.printerModel == -6 && pageWidth > 72 * scale) {
            pageWidth = 72 * scale;
        }
        int croppedWidth  = (int)((pageWidth  - leftMargin - topMargin2)  * scale);
        int croppedHeight = (int)(((pageHeight > 0 ? pageHeight : cursorY) - topMargin - bottomMargin) * scale);

        int nStatPrinter = CDadosCarregados.printerModel;
        try {
            Bitmap cropped = g.bitmap;
            // When any margin is set, the page bitmap is copied onto a white bitmap of the full
            // page width, offset by the left and top margins.
            if (leftMargin > 0 || topMargin > 0 || topMargin2 > 0 || bottomMargin > 0) {
                int newW = (int)(pageWidth * scale);
                int newH = (int)(croppedHeight + topMargin * scale + bottomMargin * scale);
                cropped = Bitmap.createBitmap(newW, newH, Bitmap.Config.ARGB_8888);
                // -1 is 0xFFFFFFFF, which is opaque white.
                cropped.eraseColor(-1);
                int[] pixels = new int[g.bitmap.getWidth() * g.bitmap.getHeight()];
                g.bitmap.getPixels(pixels, 0, g.bitmap.getWidth(), 0, 0, g.bitmap.getWidth(), g.bitmap.getHeight());
                cropped.setPixels(pixels, 0, g.bitmap.getWidth(), (int)(leftMargin * scale), (int)(topMargin * scale), g.bitmap.getWidth(), g.bitmap.getHeight());
            }
            // Landscape pages are rotated 90 degrees for this printer type
            if (CDadosCarregados.printerModel == -23
                    && pageWidth > 0 && pageHeight > 0 && pageWidth > pageHeight) {
                String errBmp;
                try {
                    Matrix mRotate = new Matrix();
                    mRotate.postRotate(90.0F);
                    cropped = Bitmap.createBitmap(cropped, 0, 0, cropped.getWidth(), cropped.getHeight(), mRotate, true);
                    errBmp = "";
                } catch (Exception ex) {
                    errBmp = ex.getMessage();
                } catch (OutOfMemoryError ex2) {
                    errBmp = ex2.getMessage();
                }
                // An empty message marks success, and any other value stops the page save.
                if (!errBmp.equals("")) {
                    logError(862, "Error rotating image to landscape!\r\n" + errBmp);
                    return false;
                }
            }
            CUtil.saveBitmap(cropped, nStatFmt, fFirst, sFileName,
                    CDadosCarregados.printerModel == -29 || CDadosCarregados.printerModel == -31);
        } catch (Exception ex) {
            logError(696, "Error creating image from memory!\r\n" + ex.getMessage());
            return false;
        } catch (OutOfMemoryError oom) {
            logError(846, "Error creating image from memory!\r\nOut of memory!\r\n" + oom.getMessage());
        }

        // Clear canvas for the next page
        if (fBeforeStart) {
            g.canvas.drawColor((Color.WHITE));
        }

        // The numbered file name comes from pageCount, so it advances once per emitted page.
        pageCount++;
        return true;
    }

    boolean ensureSpace(double ytop, double height, PageGraphics g, boolean enhanced, boolean maxDetail)
    {
        if (pageHeight <= 0) return true; // no page height — no auto page-break

        // Usable height: the fixed length while the footer is pending, else the page minus margins.
        // +0.1 is a small tolerance for floating-point error.
        double maxY = (!autoFooter && fixedLength != 0.0 && selectedRow < 0) ? fixedLength : (pageHeight - topMargin - bottomMargin);
        maxY += 0.1;

        // A ytop of -1 measures from xPosition, and -2 does the same but also reserves
        // lineSpacing2. Any other value is an offset from baseY.
        if (ytop == -1) {
            if (maxY >= xPosition + height) return true;
        } else if (ytop == -2) {
            if (maxY >= xPosition + height + lineSpacing2) return true;
        } else {
            if (maxY >= baseY + ytop + height) return true;
        }

        // Save font/color state so it can be restored after the page break
        boolean savedBold = bold2, savedItalic = italic, savedUnderline = underline, savedStrikeThrough = strikeThrough;
        String savedFontName = fontName;
        double savedFontSize = fontSize;
        int savedColor = color;

        // Render the remaining footer before breaking the page
        if (!autoFooter && selectedRow < 0) {
            if (!renderRemaining(g, enhanced, maxDetail)) return false;
        }

        int fFinalTypeDummy = 0;
        // When aborted, no page is emitted, but the position reset and the section rendering below
        // still run.
        boolean fFinalType = output != null; // remote output client present
        if (aborted) fFinalType = false;

        StringHolder err = new StringHolder("");
        if (!aborted) {
            if (fFinalType) {
                // new page command via output client
                if (output.hdcNewPage(err) != 0) {
                    logError(728, err.value);
                    return false;
                }
            } else {
                if (!emitPage(g, enhanced, maxDetail, true)) {
                    return false;
                }
            }
        }

        // Both vertical positions restart at the top of the new page.
        baseY = 0;
        xPosition = 0;

        pageNumber++;

        if (!renderAllSections(g, enhanced, maxDetail)) return false;

        // Restore saved font/color state so the overflowing content renders on the new page with the correct values
        if (bold2 != savedBold || italic != savedItalic || underline != savedUnderline || strikeThrough != savedStrikeThrough || !fontName.equals(savedFontName) || fontSize != savedFontSize) {
            bold2 = savedBold; italic = savedItalic; underline = savedUnderline; strikeThrough = savedStrikeThrough;
            fontName = savedFontName; fontSize = savedFontSize;
            if (fFinalType) {
                if (output.hdcSetFont(fontSize, bold2, italic, underline, fontName, err) != 0) {
                    logError(788, err.value);
                    return false;
                }
            } else {
                g.paint.setFakeBoldText(bold2);
                g.paint.setUnderlineText(underline);
                g.paint.setStrikeThruText(strikeThrough);
                Typeface tf = CUtil.createTypeface(fontName, Typeface.NORMAL);
                g.paint.setTypeface(tf);
            }
        }
        if (color != savedColor) {
            color = savedColor;
            if (fFinalType) {
                // font color as RRRGGGBBB
                String sClr2 = CUtil.padNumber(Color.red(color), 3)
                        + CUtil.padNumber(Color.green(color), 3)
                        + CUtil.padNumber(Color.blue(color), 3);
                if (output.hdcSetFontName(sClr2, err) != 0) {
                    logError(789, err.value);
                    return false;
                }
            } else {
                g.paint.setColor(color);
            }
        }
        return true;
    }

    double measureWidth(boolean enhanced, PageGraphics g, String sText)
    {
        if (enhanced) {
            IntHolder retW = new IntHolder(0);
            StringHolder err = new StringHolder("");
            if (output.hdcGetTextWidth(sText, 1056, retW, err) == 0) {
                // The width comes back in device units, and dividing by scale gives layout units,
                // so 100 with a scale of 2 is 50.
                return retW.value / scale;
            }
            // A failed measurement counts as zero width.
            return 0;
        } else {
            // Paint measures in pixels, so the result is scaled back to layout units the same way.
            double txtWidth = g.paint.measureText(sText) / scale;
            return txtWidth;
        }
    }

    /**
     * Takes the next line that fits in width2 from the front of txtPos and removes it, along with
     * the '\r' or space that ends it.
     */
    String wrapLine(boolean enhanced, PageGraphics g, StringHolder txtPos, double width2)
    {
        String sLine;

        // Empty input returns an empty line and leaves txtPos unchanged.
        if (txtPos.value.equals("")) { return ""; }

        // Check for explicit line break
        int pos = txtPos.value.indexOf(13); // '\r'
        // The '\r' break is used only when the text before it fits. Otherwise the line is
        // word-wrapped and the '\r' stays in the remaining text.
        if (pos >= 0 && measureWidth(enhanced, g, CUtil.left(txtPos.value, pos)) <= width2) {
            sLine = CUtil.left(txtPos.value, pos);
            txtPos.value = CUtil.substringFrom(txtPos.value, pos + 1);
            return sLine;
        }

        // No space left: the rest of the text is one line
        pos = txtPos.value.indexOf(32); // first space
        if (pos < 0) {
            sLine = txtPos.value;
            txtPos.value = "";
            return sLine;
        }

        // Always take the first word (at least 1 word per line)
        sLine = CUtil.left(txtPos.value, pos);
        txtPos.value = CUtil.substringFrom(txtPos.value, pos + 1);

        double lineWidth = measureWidth(enhanced, g, sLine);
        if (lineWidth > width2) {
            // First word alone exceeds width — return it anyway (overflow)
            return sLine;
        }

        // Words are appended greedily while the line with the next word still fits, and the space
        // before each taken word is consumed.
        while (true) {
            int nextPos = txtPos.value.indexOf(32);
            String sTest;
            if (nextPos < 0) {
                sTest = sLine + " " + txtPos.value;
            } else {
                sTest = sLine + " " + CUtil.left(txtPos.value, nextPos);
            }
            lineWidth = measureWidth(enhanced, g, sTest);
            if (lineWidth > width2) { break; }
            if (nextPos < 0) {
                sLine += (" " + txtPos.value);
                txtPos.value = "";
                break;
            } else {
                sLine += (" " + CUtil.left(txtPos.value, nextPos));
                txtPos.value = CUtil.substringFrom(txtPos.value, nextPos + 1);
            }
        }
        return sLine;
    }

    double measureLineHeight(PageGraphics g, String sCode)
    {
        // Height of a sample text with tall and descending glyphs
        Rect bounds = new Rect();
        // The sample mixes capitals, a digit and a bar, so the height depends only on the current
        // paint settings.
        g.paint.getTextBounds("XI1|", 0, "XI1|".length(), bounds);
        double based = bounds.height();
        return based;
    }

    int pendingRow;
    int resetRow;

    //==================================================================
    boolean renderCommand(StringHolder commandPtr, String[] argPtr, IntHolder argCountPtr, PageGraphics patternPtr, boolean referenceOnly, boolean isPreview, boolean skipPP)
    //==================================================================
    {
        // Runs one layout tag. It returns false after logging whenever a tag has the wrong
        // argument count or a step fails, and true otherwise, including for tags it does not know.
        // When referenceOnly is true, positions and spacing still advance but nothing is drawn.
        StringHolder text;
        StringHolder errorText;

        text     = new StringHolder("");
        errorText = new StringHolder("");

        IntRect rect;
        double yPlacement;

        // ldCmd splits the tag into its name, its arguments and the enclosed text. Every branch
        // below reads text.value only after this call.
        if (ldCmd(commandPtr, argPtr, argCountPtr, text) == false)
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

                // With an auto footer, or while selectedRow is non-negative, the pending content is not
                // flushed before the page break.
                if (autoFooter == false && this.selectedRow < 0)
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

                this.fontSize = CUtil.pointsToPixels(fontSizeTwips, (int) CUtil.inchesToMm(this.scale));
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

                String absoluteFilePath = CUtil.toForwardSlashes(text.value);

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
                    DoubleHolder adjustedWidth = new DoubleHolder(newWidth);
                    DoubleHolder adjustedHeight = new DoubleHolder(newHeight);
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
                String temp_dir = CUtil.normalizeDirPath(this.basePath, false) + "KPrinter_Temp";
                File temp = new File(temp_dir);
                temp.mkdirs();

                // The backslash is turned into the platform separator by toForwardSlashes. lineCount
                // makes each barcode file distinct, for example KPrinter_TempFile_0.bmp and then
                // KPrinter_TempFile_1.bmp.
                String filename = CUtil.normalizeDirPath(this.basePath, false) + "KPrinter_Temp\\KPrinter_TempFile_" + CUtil.IntToString(this.lineCount) + ".bmp";
                filename = CUtil.toForwardSlashes(filename);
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

                // The same box is kept both as an IntRect for the output and as a Rect
                // for the canvas.
                rect = new IntRect(this.offsetX + CUtil.StringToInt(argPtr[0]) * this.scale, this.offsetY + top * this.scale, this.offsetX + CUtil.StringToInt(argPtr[2]) * this.scale, this.offsetY + bottom * this.scale);

                int left = (int) (this.offsetX + CUtil.StringToInt(argPtr[0]) * this.scale);
                int topPx = (int) (this.offsetY + top * this.scale);
                int right = (int) (this.offsetX + CUtil.StringToInt(argPtr[2]) * this.scale);
                int bottomPx = (int) (this.offsetY + bottom * this.scale);
                Rect cx = new Rect(left, topPx, right, bottomPx);


                // Draw it!

                if (referenceOnly == false  &&  this.aborted == false) {
                    if (outputOpen == true) {
                        if (this.output.hdcFrameRect(rect, errorText) != 0) {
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
                    if (rect.getHeight() <= 0  ||  rect.getWidth() <= 0)
                        break;
                    {
                        if (referenceOnly == false  &&  this.aborted == false) {
                            cx.set(rect.getLeft(), rect.getTop(), rect.getRight(), rect.getBottom());

                            if (outputOpen == true) {
                                if (this.output.hdcFrameRect(rect, errorText) != 0) {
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

                IntRect rect2 = new IntRect(x0,y0,x1,y1);

                float left = rect2.getLeft();
                float top = rect2.getTop();
                float right = rect2.getRight();
                float bottom = rect2.getBottom();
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
                    if (rect2.getHeight() <= 0  ||  rect2.getWidth() <= 0)
                        break;

                    if (referenceOnly == false  &&  this.aborted == false) {
                        cf.set(rect2.getLeft(), rect2.getTop(), rect2.getRight(), rect2.getBottom());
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

                rect = new IntRect();

                // The row height is measured in pixels and then stored in layout units. It is
                // measured before placement because ensureSpace needs it.
                if (outputOpen == true) {
                    IntHolder widthPtr = new IntHolder(0);
                    if (this.output.hdcGetTextHeight(text.value, 1056, widthPtr, errorText) != 0) {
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
                rect.setBoundsFromDoubles(this.offsetX + CUtil.StringToDouble(argPtr[1])*this.scale, this.offsetY + let*this.scale, this.offsetX + (CUtil.StringToDouble(argPtr[1]) + CUtil.StringToDouble(argPtr[3]))*this.scale, this.offsetY + (let + rowh)*this.scale);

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
                        int numberOf = patternPtr.paint.breakText(text.value, true, (float) rect.getWidth(), null);
                        text.value = CUtil.left(text.value, numberOf);        // Just need first value from breakText

                        if ((alignment & 2) != 0) {
                            patternPtr.paint.setTextAlign(Paint.Align.RIGHT);
                            float right2 = (float) rect.getRight();
                            float bottom2 = (float) (rect.getTop() + rowh*this.scale);
                            // drawText places the baseline at y, so the baseline is put one row
                            // height below the top.
                            patternPtr.canvas.drawText(text.value, right2, bottom2, patternPtr.paint);
                        }
                        else
                            if ((alignment & 1) != 0) {
                                patternPtr.paint.setTextAlign(Paint.Align.CENTER);
                                float center2 = (float) (rect.getLeft() + rect.getWidth()/2);
                                float bottom2 = (float) (rect.getTop() +  rowh*this.scale);

                                patternPtr.canvas.drawText(text.value, center2, bottom2, patternPtr.paint);
                            }
                            else {
                                patternPtr.paint.setTextAlign(Paint.Align.LEFT);
                                float left2 = (float) rect.getLeft();
                                float bottom2 = (float) (rect.getTop() + rowh*this.scale);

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

                rect = new IntRect();
                double rowh = 0;

                if (outputOpen == true) {
                    IntHolder widthPtr = new IntHolder(0);
                    if (this.output.hdcGetTextHeight(text.value, 1056, widthPtr, errorText) != 0) {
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

                rect.setBoundsFromDoubles((this.offsetX + CUtil.StringToDouble(argPtr[4]) * this.scale), (this.offsetY + let*this.scale), (this.offsetX + (CUtil.StringToDouble(argPtr[4]) + CUtil.StringToDouble(argPtr[6])) * this.scale), (this.offsetY + (let + rowh) * this.scale));

                if (referenceOnly == false  &&  this.aborted == false) {
                    if (outputOpen == true) {
                        if (this.output.hdcDrawText(text.value, rect, alignment, errorText) != 0) {
                            logError(746, errorText.value);
                            return false;
                        }
                    }
                    else {
                        int numberOf = patternPtr.paint.breakText(text.value, true, (float) rect.getWidth(), null);
                        text.value = CUtil.left(text.value, numberOf);    // Just need first value from breakText

                        if ((alignment & 2) != 0) {
                            patternPtr.paint.setTextAlign(Paint.Align.RIGHT);
                            float right = (float) rect.getRight();
                            float bottom = (float) (rect.getTop() + rowh*this.scale);
                            patternPtr.canvas.drawText(text.value, right, bottom, patternPtr.paint);
                        }
                        else
                            if ((alignment & 1) != 0) {
                                patternPtr.paint.setTextAlign(Paint.Align.CENTER);
                                float center = (float) (rect.getLeft() + rect.getWidth()/2);
                                float bottom = (float) (rect.getTop() +  rowh * this.scale);
                                patternPtr.canvas.drawText(text.value, center, bottom, patternPtr.paint);
                            }
                            else {
                                patternPtr.paint.setTextAlign(Paint.Align.LEFT);
                                float left = (float) rect.getLeft();
                                float bottom = (float) (rect.getTop() + rowh*this.scale);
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

                    rect = new IntRect();
                    rect.setBoundsFromDoubles((this.offsetX + CUtil.StringToDouble(argPtr[4])*this.scale), (this.offsetY + let*this.scale), (this.offsetX + (CUtil.StringToDouble(argPtr[4]) + CUtil.StringToDouble(argPtr[6])) * this.scale), (let * this.scale + this.offsetY + this.scale * boxHeight));

                    if (referenceOnly == false  &&  this.aborted == false) {
                        // The canvas wraps the text line by line. The output receives the whole
                        // text with box alignment flags.
                        if (outputOpen == false) {
                            double usedHeight = 0.0;

                            while (! wrkText.equals("")) {
                                int numberOf = patternPtr.paint.breakText(wrkText, true, (float) rect.getWidth(), null);

                                // a line ends at the first line break inside the fitting part
                                String line;
                                // A line break inside the part that fits ends the line early. CRLF
                                // is tried first so it is consumed as one break, then a lone CR,
                                // then LF.
                                int crlf = wrkText.indexOf("\r\n");
                                if (crlf >= 0 && crlf < numberOf) {
                                    line = CUtil.left(wrkText, crlf);
                                    wrkText = CUtil.substringFrom(wrkText, crlf + 2);
                                }
                                else {
                                    int cr = wrkText.indexOf("\r");
                                    if (cr >= 0 && cr < numberOf) {
                                        line = CUtil.left(wrkText, cr);
                                        wrkText = CUtil.substringFrom(wrkText, cr + 1);
                                    }
                                    else {
                                        int lf = wrkText.indexOf("\n");
                                        if (lf >= 0 && lf < numberOf) {
                                            line = CUtil.left(wrkText, lf);
                                            wrkText = CUtil.substringFrom(wrkText, lf + 1);
                                        }
                                        else {
                                            line = CUtil.left(wrkText, numberOf);
                                            wrkText = CUtil.substringFrom(wrkText, numberOf);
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
                                    float right  = (float) rect.getRight();
                                    float bottom = (float) (rect.getTop() + (usedHeight + lineHeight)*this.scale);
                                    patternPtr.canvas.drawText(line, right, bottom, patternPtr.paint);
                                }
                                else
                                    if ((alignment & 1) != 0) {
                                        patternPtr.paint.setTextAlign(Paint.Align.CENTER);
                                        float center = (float) (rect.getLeft() + rect.getWidth()/2);
                                        float bottom = (float) (rect.getTop() + (usedHeight + lineHeight)*this.scale);
                                        patternPtr.canvas.drawText(line, center, bottom, patternPtr.paint);
                                    }
                                    else {
                                        patternPtr.paint.setTextAlign(Paint.Align.LEFT);
                                        float left = (float) rect.getLeft();
                                        float bottom = (float) (rect.getTop() + (usedHeight + lineHeight)*this.scale);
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

                    // Autoscroll mode: wrapLine takes one line that fits the width from the buffer
                    // per pass, and each line is placed as a separate row.
                    double width = CUtil.StringToDouble(argPtr[6]);
                    StringHolder wrkTextBuffer = new StringHolder(wrkText);

                    boolean isFirstTime = true;

                    String str = wrapLine(outputOpen, patternPtr, wrkTextBuffer, width);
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

                        rect = new IntRect();

                        double rowh = 0;

                        if (outputOpen == true) {
                            IntHolder widthPtr = new IntHolder(0);
                            if (this.output.hdcGetTextHeight(str, 1056, widthPtr, errorText) != 0) {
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

                        rect.setBoundsFromDoubles(this.offsetX + CUtil.StringToDouble(argPtr[4])*this.scale, this.offsetY + let*this.scale, this.offsetX + (CUtil.StringToDouble(argPtr[4]) + CUtil.StringToDouble(argPtr[6]))*this.scale, this.offsetY + (let + rowh)*this.scale);

                        if (referenceOnly == false  &&  this.aborted == false) {
                            if (outputOpen == true) {
                                if (this.output.hdcDrawText(str, rect, alignment, errorText) != 0) {
                                    logError(1006, errorText.value);
                                    return false;
                                }
                            }
                            else {
                                String str1 = CUtil.left(str,  patternPtr.paint.breakText(str, true, (float) rect.getWidth(), null)); // Just need first value from breakText
                                if ((alignment & 2) != 0) {
                                    patternPtr.paint.setTextAlign(Paint.Align.RIGHT);
                                    float right = (float) rect.getRight();
                                    float bottom = (float) (rect.getTop() + rowh*this.scale);
                                    patternPtr.canvas.drawText(str1, right, bottom, patternPtr.paint);
                                }
                                else
                                    if ((alignment & 1) != 0) {
                                        patternPtr.paint.setTextAlign(Paint.Align.CENTER);
                                        float center = (float) (rect.getLeft() + rect.getWidth()/2);
                                        float bottom = (float) (rect.getTop() +  rowh * this.scale);
                                        patternPtr.canvas.drawText(str1, center, bottom, patternPtr.paint);
                                    }
                                    else {
                                        patternPtr.paint.setTextAlign(Paint.Align.LEFT);
                                        float left = (float) rect.getLeft();
                                        float bottom = (float) (rect.getTop() + rowh*this.scale);
                                        patternPtr.canvas.drawText(str1, left, bottom, patternPtr.paint);
                                    }
                            }
                        }

                        this.lineSpacing2 = (rowh * 1.4);

                        str = wrapLine(outputOpen, patternPtr, wrkTextBuffer, CUtil.StringToDouble(argPtr[6]));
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

                rect = new IntRect();
                double rowh = 0;

                if (outputOpen == true) {
                    IntHolder widthPtr = new IntHolder(0);
                    if (this.output.hdcGetTextHeight(text.value, 1056, widthPtr, errorText) != 0) {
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
                rect.setBoundsFromDoubles(this.offsetX + CUtil.StringToDouble(argPtr[2])*this.scale, this.offsetY + let*this.scale, this.offsetX + CUtil.StringToInt(argPtr[2])*this.scale + CUtil.StringToInt(argPtr[4])*this.scale, this.offsetY + (let + rowh)*this.scale);

                if (referenceOnly == false  &&  this.aborted == false) {
                    if (outputOpen == true) {
                        if (this.output.hdcDrawText(text.value, rect, alignment, errorText) != 0) {
                            logError(750, errorText.value);
                            return false;
                        }
                    }
                    else {
                        int numberOf = patternPtr.paint.breakText(text.value, true, (float) rect.getWidth(), null);
                        text.value = CUtil.left(text.value, numberOf);                 // Just need first value from breakText

                        if ((alignment & 2) != 0) {
                            patternPtr.paint.setTextAlign(Paint.Align.RIGHT);
                            float right = (float) rect.getRight();
                            float bottom = (float) (rect.getTop() + rowh*this.scale);
                            patternPtr.canvas.drawText(text.value, right, bottom, patternPtr.paint);
                        }
                        else
                            if ((alignment & 1) != 0) {
                                patternPtr.paint.setTextAlign(Paint.Align.CENTER);
                                float center = (float) (rect.getLeft() + rect.getWidth()/2);
                                float bottom = (float) (rect.getTop() +  rowh*this.scale);
                                patternPtr.canvas.drawText(text.value, center, bottom, patternPtr.paint);
                            }
                            else {
                                patternPtr.paint.setTextAlign(Paint.Align.LEFT);
                                float left = (float) rect.getLeft();
                                float bottom = (float) (rect.getTop() + rowh*this.scale);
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
                rect = new IntRect();
                double h;

                if (outputOpen == true) {
                    IntHolder widthPtr = new IntHolder(0);
                    if (this.output.hdcGetTextHeight(this.accumulatedText, 1056, widthPtr, errorText) != 0) {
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

                rect.setBoundsFromDoubles(this.offsetX + CUtil.StringToDouble(argPtr[1])*this.scale, this.offsetY + yPositon*this.scale, (this.offsetX + (CUtil.StringToDouble(argPtr[1]) + CUtil.StringToDouble(argPtr[3]))*this.scale), (this.offsetY + (yPositon + h)*this.scale));

                if (referenceOnly == false  &&  this.aborted == false) {
                    if (outputOpen == true) {
                        if (this.output.hdcDrawText(text2, rect, alignment, errorText) != 0) {
                            logError(754, errorText.value);
                            return false;
                        }
                    }
                    else {
                        String text3 = CUtil.left(text2, patternPtr.paint.breakText(text2, true, (float) rect.getWidth(), null)); // Just need first value from breakText

                        if ((alignment & 2) != 0) {
                            patternPtr.paint.setTextAlign(Paint.Align.RIGHT);
                            float right = (float) rect.getRight();
                            float bottom = (float) (rect.getTop() + h*this.scale);
                            patternPtr.canvas.drawText(text3, right, bottom, patternPtr.paint);
                        }
                        else
                            if ((alignment & 1) != 0) {
                                patternPtr.paint.setTextAlign(Paint.Align.CENTER);
                                float center = (float) (rect.getLeft() + rect.getWidth()/2);
                                float bottom = (float) (rect.getTop() +  h * this.scale);
                                patternPtr.canvas.drawText(text3, center, bottom, patternPtr.paint);
                            }
                            else {
                                patternPtr.paint.setTextAlign(Paint.Align.LEFT);
                                float left = (float) rect.getLeft();
                                float bottom = (float) (rect.getTop() + h*this.scale);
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
                    IntHolder widthPtr = new IntHolder(0);
                    if (this.output.hdcGetTextHeight("X", 1056, widthPtr, errorText) != 0) {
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

                StringHolder dateInfo = new StringHolder("");

                // The date comes from the current clock and is reformatted with dateFormat. The
                // time part is not used here.
                CUtil.getNow(dateInfo, new StringHolder(""));
                dateInfo.value = CUtil.formatDate(dateInfo.value, this.dateFormat);
                text = dateInfo;

                if (this.bold == true) {
                    this.accumulatedText = this.accumulatedText + text.value;
                    return true;
                }

                double let = CUtil.StringToDouble(argPtr[2]);

                rect = new IntRect();
                double rowh = 0;

                if (outputOpen == true) {
                    IntHolder widthPtr = new IntHolder(0);
                    if (this.output.hdcGetTextHeight(text.value, 1056, widthPtr, errorText) != 0) {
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

                rect.setBoundsFromDoubles(this.offsetX + CUtil.StringToDouble(argPtr[1])*this.scale, this.offsetY + let*this.scale, this.offsetX + (CUtil.StringToDouble(argPtr[1]) + CUtil.StringToDouble(argPtr[3]))*this.scale, this.offsetY + (let + rowh)*this.scale);

                if (referenceOnly == false  &&  this.aborted == false) {
                    if (outputOpen == true) {
                        if (this.output.hdcDrawText(text.value, rect, alignment, errorText) != 0) {
                            logError(757, errorText.value);
                            return false;
                        }
                    }
                    else {
                        int n = patternPtr.paint.breakText(text.value, true, (float) rect.getWidth(), null);
                        text.value = CUtil.left(text.value, n);                  // Just need first value from breakText

                        if ((alignment & 2) != 0) {
                            patternPtr.paint.setTextAlign(Paint.Align.RIGHT);
                            float right = (float) rect.getRight();
                            float bottom = (float) (rect.getTop() + rowh*this.scale);
                            patternPtr.canvas.drawText(text.value, right, bottom, patternPtr.paint);
                        }
                        else
                            if ((alignment & 1) != 0) {
                                patternPtr.paint.setTextAlign(Paint.Align.CENTER);
                                float center = (float) (rect.getLeft() + rect.getWidth()/2);
                                float bottom = (float) (rect.getTop() +  rowh * this.scale);
                                patternPtr.canvas.drawText(text.value, center, bottom, patternPtr.paint);
                            }
                            else {
                                patternPtr.paint.setTextAlign(Paint.Align.LEFT);
                                float left = (float) rect.getLeft();
                                float bottom = (float) (rect.getTop() + rowh*this.scale);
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

                StringHolder dummyText  = new StringHolder( "");
                StringHolder timetext   = new StringHolder("");

                // Only the time part is used, formatted with timeFormat.
                CUtil.getNow(dummyText, timetext);

                timetext.value = CUtil.formatTime(timetext.value, this.timeFormat);
                text = timetext;

                if (this.bold == true) {
                    this.accumulatedText = this.accumulatedText + text.value;
                    return true;
                }

                double let = CUtil.StringToDouble(argPtr[2]);

                double rowh = 0;
                rect = new IntRect();

                if (outputOpen == true) {
                    IntHolder widthPtr = new IntHolder(0);
                    if (this.output.hdcGetTextHeight(text.value, 1056, widthPtr, errorText) != 0) {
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

                rect.setBoundsFromDoubles(this.offsetX + CUtil.StringToDouble(argPtr[1])*this.scale, this.offsetY + let*this.scale, this.offsetX + (CUtil.StringToDouble(argPtr[1]) + CUtil.StringToDouble(argPtr[3]))*this.scale, this.offsetY + (let + rowh)*this.scale);

                if (referenceOnly == false  &&  this.aborted == false) {
                    if (outputOpen == true) {
                        if (this.output.hdcDrawText(text.value, rect, alignment, errorText) != 0) {
                            logError(759, errorText.value);
                            return false;
                        }
                    }
                    else {
                        int n = patternPtr.paint.breakText(text.value, true, (float) rect.getWidth(), null);
                        text.value = CUtil.left(text.value, n);                  // Just need first value from breakText

                        if ((alignment & 2) != 0) {
                            patternPtr.paint.setTextAlign(Paint.Align.RIGHT);
                            float right = (float) rect.getRight();
                            float bottom = (float) (rect.getTop() + rowh*this.scale);
                            patternPtr.canvas.drawText(text.value, right, bottom, patternPtr.paint);
                        }
                        else
                            if ((alignment & 1) != 0) {
                                patternPtr.paint.setTextAlign(Paint.Align.CENTER);
                                float center = (float) (rect.getLeft() + rect.getWidth()/2);
                                float bottom = (float) (rect.getTop() +  rowh * this.scale);
                                patternPtr.canvas.drawText(text.value, center, bottom, patternPtr.paint);
                            }
                            else {
                                patternPtr.paint.setTextAlign(Paint.Align.LEFT);
                                float left = (float) rect.getLeft();
                                float bottom = (float) (rect.getTop() + rowh*this.scale);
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
                String text2 = CUtil.IntToString(this.pageNumber);

                if (this.bold == true) {
                    this.accumulatedText = this.accumulatedText + text2;
                    return true;
                }

                double let = CUtil.StringToDouble(argPtr[2]);

                rect = new IntRect();

                double rowh = 0;

                if (outputOpen == true) {
                    IntHolder widthPtr = new IntHolder(0);
                    if (this.output.hdcGetTextHeight(text2, 1056, widthPtr, errorText) != 0) {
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

                rect.setBoundsFromDoubles(this.offsetX + CUtil.StringToDouble(argPtr[1])*this.scale, this.offsetY + let*this.scale, this.offsetX + (CUtil.StringToDouble(argPtr[1]) + CUtil.StringToDouble(argPtr[3]))*this.scale, this.offsetY + (let + rowh)*this.scale);

                if (referenceOnly == false  &&  this.aborted == false) {
                    if (outputOpen == true) {
                        if (this.output.hdcDrawText(text2, rect, alignment, errorText) != 0) {
                            logError(761, errorText.value);
                            return false;
                        }
                    }
                    else {
                        int n = patternPtr.paint.breakText(text2, true, (float) rect.getWidth(), null);
                        text2 = CUtil.left(text2, n);                      // Just need first value from breakText

                        if ((alignment & 2) != 0) {
                            patternPtr.paint.setTextAlign(Paint.Align.RIGHT);
                            float right = (float) rect.getRight();
                            float bottom = (float) (rect.getTop() + rowh*this.scale);
                            patternPtr.canvas.drawText(text2, right, bottom, patternPtr.paint);
                        }
                        else
                            if ((alignment & 1) != 0) {
                                patternPtr.paint.setTextAlign(Paint.Align.CENTER);
                                float center = (float) (rect.getLeft() + rect.getWidth()/2);
                                float bottom = (float) (rect.getTop() +  rowh * this.scale);
                                patternPtr.canvas.drawText(text2, center, bottom, patternPtr.paint);
                            }
                            else {
                                patternPtr.paint.setTextAlign(Paint.Align.LEFT);
                                float left = (float) rect.getLeft();
                                float bottom = (float) (rect.getTop() + rowh*this.scale);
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
                String text2 = CUtil.IntToString(this.pageTotal);

                if (this.bold == true) {
                    this.accumulatedText = this.accumulatedText + text2;
                    return true;
                }

                double let = CUtil.StringToDouble(argPtr[2]);

                rect = new IntRect();
                double rowh = 0;

                if (outputOpen == true) {
                    IntHolder widthPtr = new IntHolder(0);
                    if (this.output.hdcGetTextHeight(text2, 1056, widthPtr, errorText) != 0) {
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

                rect.setBoundsFromDoubles(this.offsetX + CUtil.StringToDouble(argPtr[1])*this.scale, this.offsetY + let*this.scale, this.offsetX + (CUtil.StringToDouble(argPtr[1]) + CUtil.StringToDouble(argPtr[3]))*this.scale, this.offsetY + (let + rowh)*this.scale);

                if (referenceOnly == false  &&  this.aborted == false) {
                    if (outputOpen == true) {
                        if (this.output.hdcDrawText(text2, rect, alignment, errorText) != 0) {
                            logError(761, errorText.value);
                            return false;
                        }
                    }
                    else {
                        int n = patternPtr.paint.breakText(text2, true, (float) rect.getWidth(), null);
                        text2 = CUtil.left(text2, n);                      // Just need first value from breakText
                        if ((alignment & 2) != 0) {
                            patternPtr.paint.setTextAlign(Paint.Align.RIGHT);
                            float right = (float) rect.getRight();
                            float bottom = (float) (rect.getTop() + rowh*this.scale);
                            patternPtr.canvas.drawText(text2, right, bottom, patternPtr.paint);
                        }
                        else
                            if ((alignment & 1) != 0) {
                                patternPtr.paint.setTextAlign(Paint.Align.CENTER);
                                float center = (float) (rect.getLeft() + rect.getWidth()/2);
                                float bottom = (float) (rect.getTop() +  rowh * this.scale);
                                patternPtr.canvas.drawText(text2, center, bottom, patternPtr.paint);
                            }
                            else {
                                patternPtr.paint.setTextAlign(Paint.Align.LEFT);
                                float left = (float) rect.getLeft();
                                float bottom = (float) (rect.getTop() + rowh*this.scale);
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
            // An auto footer makes <EP> skip flushing pending content. PF also restarts the
            // vertical origin at 0.
            this.autoFooter = true;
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
            CUtil.appendItem(this.destRef, CUtil.IntToString(n));

            return true;
        }


        //.................................................................
        // </PD>
        //.................................................................
        if (commandPtr.value.equalsIgnoreCase("/PD")) {                // EndPrintDestination
            // The index to close comes from destRef. No argument is read, so the count is not
            // checked.
            StringHolder n2 = new StringHolder("0");
            CUtil.popItem(this.destRef, n2);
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

            CUtil.appendItem(this.detailHolder, CUtil.IntToString(n));

            return true;
        }

        //.................................................................
        if (commandPtr.value.equalsIgnoreCase("/LP")) {
            StringHolder n2 = new StringHolder("0");
            CUtil.popItem(this.detailHolder, n2);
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

	  /*
	   * Renders report command files and turns rendered page images into Zebra or PCL print streams.
	   */
	  int fieldIndex;
	  int leftMargin2;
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



    File tmpDir = new File(CUtil.normalizeDirPath(basePath, false) + "KPrinter_Temp");
    tmpDir.mkdirs();



    imagePath = CUtil.toForwardSlashes(CUtil.normalizeDirPath(basePath, false) + "KPrinter_Temp\\KPrinter_ZEBRA.PCX");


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

        String imageFile = CUtil.toForwardSlashes(CUtil.normalizeDirPath(
                basePath, false)
                + "KPrinter_Temp\\KPrinter_ZEBRA_"
                + CUtil.padNumber(page, 3) + ".PCX");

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
        if (!sendBuffered(512, CDadosCarregados.bytesSent)) {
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



    File tmpDir = new File(CUtil.normalizeDirPath(basePath, false) + "KPrinter_Temp");
    tmpDir.mkdirs();



    imagePath = CUtil.toForwardSlashes(CUtil.normalizeDirPath(basePath, false) + "KPrinter_Temp\\KPrinter_PCL.PCX");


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

        String imageFile = CUtil.toForwardSlashes(CUtil.normalizeDirPath(basePath, false) + "KPrinter_Temp\\KPrinter_PCL_" + CUtil.padNumber(page, 3) + ".PCX");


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

        if (!sendBuffered(512, CDadosCarregados.bytesSent)) {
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

	/*
	 * Turns a form print job into printer output: raw label data for Zebra printers, an Android print
	 * job, a PDF file, or a barcode image file. Rendering itself is done by printDocument; the scale
	 * passed to it sets the output unit per millimetre.
	 */
	boolean printZebraPages(String _KPrinter_FileName){
		int pageIndex;
		String filePathName;
		boolean result;
		FileInputStream fileStream;
		int readBytes;
		String imagePathName;
		
		result = false;
		// make sure the temporary folder exists
		imagePathName = CUtil.normalizeDirPath(basePath, false) + "KPrinter_Temp";
		(new File(imagePathName)).mkdirs();
		// Printer types -3, -15, -5 and -17 take monochrome PCX page images. All other types take
		// BMP images sent as inline graphics.
		if(CDadosCarregados.printerModel == -3 || CDadosCarregados.printerModel == -15 ||
			CDadosCarregados.printerModel == -5 || CDadosCarregados.printerModel == -17) imagePath = CUtil.toForwardSlashes(CUtil.normalizeDirPath(basePath, false)
			+ "KPrinter_Temp\\KPrinter_ZEBRA.PCX"); else imagePath = CUtil.toForwardSlashes(CUtil.normalizeDirPath(basePath, false)
			+ "KPrinter_Temp\\KPrinter_ZEBRA.BMP");

		// printDocument numbers the page images from 1 and leaves pageCount one past the last
		// page, so the loop below runs from 1 to pageCount - 1.
		pageCount = 1;
		// A scale of 8 gives dot units (about 8 dots per millimetre), which is what the pageWidth
		// * scale and pageHeight * scale values in the label commands expect.
		if(!printDocument(_KPrinter_FileName, false, true, true, 8, false, "")) return result;
		// An aborted job counts as success even though nothing is sent.
		if(aborted) return true;
		
		// each page was rendered into its own numbered image file
		for(pageIndex = 1; pageIndex < pageCount; pageIndex++){
			byteCount = 0;
			if(CDadosCarregados.printerModel == -3 || CDadosCarregados.printerModel == -15 ||
				CDadosCarregados.printerModel == -5 || CDadosCarregados.printerModel == -17){
				// Page files use a three-digit number, so page 7 reads KPrinter_ZEBRA_007.PCX.
				filePathName = CUtil.toForwardSlashes(CUtil.normalizeDirPath(basePath, false)
					+ "KPrinter_Temp\\KPrinter_ZEBRA_" + CUtil.padNumber(pageIndex, 3) + ".PCX");
				// Types -5 and -17 upload the image into printer memory and then recall it. Types
				// -3 and -15 send it inline after a label header.
				if(CDadosCarregados.printerModel != -3 && CDadosCarregados.printerModel != -15){
					// store the PCX image in printer memory
					appendText(commandEnd + "N" + commandEnd);
					appendText("GK\"MIS_TEMP\"" + commandEnd);
					appendText("GK\"MIS_TEMP\"" + commandEnd);
					// The length sent with GM must be the exact size of the PCX file, because the
					// raw file bytes follow straight after this command.
					appendText("GM\"MIS_TEMP\"" + CUtil.LongToString(CUtil.fileLength(filePathName)) + commandEnd);
				}else{
					// label header followed by the PCX image
					appendText("! " + CUtil.DoubleToString(leftMargin * scale, 12, 0) + " 200 200 "
						+ CUtil.DoubleToString(pageHeight * scale, 12, 0) + " 1" + carriageReturn + commandEnd);
					appendText("PCX 0 0" + carriageReturn + commandEnd);
				}
				// stream image contents from file into byte buffer
				dataBuffer[byteCount] = (byte)0;
				try{
					fileStream = new FileInputStream(filePathName);
				}catch(Exception ex){
					logError(259, "Error opening image file for printing!" + ex.getMessage());
					return result;
				}
				while(true){
					// Room for a full 8192-byte read at byteCount must exist before every read.
					ensureBufferCapacity(8192);
					try{
						readBytes = fileStream.read(dataBuffer, byteCount, 8192);
					}catch(Exception ex){
						logError(811, "Error reading image file for printing!");
						try{
							fileStream.close();
						}catch(Exception ex_){
						}
						return result;
					}
					if(readBytes <= 0) break;
					byteCount = readBytes + byteCount;
				}
				try{
					fileStream.close();
				}catch(Exception ex){
				}

				// The commands that place and print the stored image must come after the image
				// bytes. The GK pair then deletes the stored image again.
				if(CDadosCarregados.printerModel != -3 && CDadosCarregados.printerModel != -15){
					appendText("q" + CUtil.DoubleToString(pageWidth * scale, 12, 0) + commandEnd); // width of label
					appendText("Q1,0" + commandEnd);
					appendText("R0,0" + commandEnd); // offset from left 0 and top 0
					appendText("GG0,0,\"MIS_TEMP\"" + commandEnd); // reference to the image stored in memory
					appendText("P1" + commandEnd); // print one copy
					appendText("GK\"MIS_TEMP\"" + commandEnd);
					appendText("GK\"MIS_TEMP\"" + commandEnd);
				}else appendText("PRINT" + carriageReturn + commandEnd);
			}else{
				filePathName = CUtil.toForwardSlashes(CUtil.normalizeDirPath(basePath, false)
					+ "KPrinter_Temp\\KPrinter_ZEBRA_" + CUtil.padNumber(pageIndex, 3) + ".BMP");
				appendText("^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString(pageHeight * scale, 12, 0));
				// The graphic is written between ^XA and ^XZ, so a failure here leaves an
				// unterminated label in the buffer and aborts the job.
				if(!sendBmpGraphic(filePathName)) return result;
				appendText("^XZ");
			}
			// The buffer is flushed once per page, so only one page image is held in memory at a
			// time.
			if(!sendBuffered(512, CDadosCarregados.bytesSent)) return result;
		}

		// Each extra copy re-renders and re-sends the whole job through recursion. A repeatCount
		// of 1 or less still prints once.
		repeatCount--;

		return ((repeatCount > 0) ? printZebraPages(_KPrinter_FileName) : true);
	}

	/**
	 * Converts a 1-bit BMP file into a binary ^GF graphic appended to dataBuffer. Returns false
	 * after logging if the header does not match.
	 */
	boolean sendBmpGraphic(String currentBmpImagePath){
		boolean result;
		TextFileReader stream;
		ByteHolder ch;
		StringHolder stringBuf, imgOffsetBuf, imgHeaderLenBuf, imgWidthBuf, imgHeightBuf;
		int readLen;
		int compressedMode;
		byte[]maskingBytes;
		int imgHeaderLen, infoLen, paletteLen, imgWidth, imgHeight;
		double bytesPerLine, imgDataLen;
		int lineStride, endPosition, linePosition, raster, lineByte;
		
		result = false;
		stream = new TextFileReader(1000);
		if(!stream.openRaw(currentBmpImagePath)){
			logError(819, "Error opening temporary image file for printing!");
			return result;
		}
		ch = new ByteHolder((byte)0);
		stringBuf = new StringHolder("");
		imgOffsetBuf = new StringHolder("");
		imgHeaderLenBuf = new StringHolder("");
		imgWidthBuf = new StringHolder("");
		imgHeightBuf = new StringHolder("");
		
		while(true){
			// read bitmap Id
			readLen = stream.readString(2, stringBuf);
			if(readLen != 2){
				logError(135, "Invalid BMP file format!");
				stream.close2();
				break;
			}
			if(!stringBuf.value.equals("BM")){
				logError(136, "Invalid BMP file format!");
				stream.close2();
				break;
			}
			// read size of bitmap and reserved bytes
			readLen = stream.readString(8, stringBuf);
			if(readLen != 8){
				logError(137, "Invalid BMP file format!");
				stream.close2();
				break;
			}
			// read offset of image data
			readLen = stream.readString(4, imgOffsetBuf);
			if(readLen != 4){
				logError(138, "Invalid BMP file format!");
				stream.close2();
				break;
			}
			// read length of image header
			readLen = stream.readString(4, imgHeaderLenBuf);
			if(readLen != 4){
				logError(139, "Invalid BMP file format!");
				stream.close2();
				break;
			}
			// read width of image
			readLen = stream.readString(4, imgWidthBuf);
			if(readLen != 4){
				logError(140, "Invalid BMP file format!");
				stream.close2();
				break;
			}
			// read height of image
			readLen = stream.readString(4, imgHeightBuf);
			if(readLen != 4){
				logError(141, "Invalid BMP file format!");
				stream.close2();
				break;
			}
			// read number of planes
			readLen = stream.readString(2, stringBuf);
			if(readLen != 2){
				logError(142, "Invalid BMP file format!");
				stream.close2();
				break;
			}
			// read bits per pixel, only monochrome images are accepted
			readLen = stream.readString(2, stringBuf);
			if((readLen != 2) || !stringBuf.value.equals("" + (char)1 + (char)0)){
				logError(143, "Invalid BMP file format!");
				stream.close2();
				break;
			}
			// skip the rest of the image header
			imgHeaderLen = (int)readLittleEndian(imgHeaderLenBuf.value, 4);
			infoLen = imgHeaderLen - 16;
			readLen = stream.readString(infoLen, stringBuf);
			if(readLen != infoLen){
				logError(144, "Invalid BMP file format!");
				stream.close2();
				break;
			}

			// first palette byte tells whether the bits must be inverted
			readLen = stream.readString(1, stringBuf);
			if(readLen != 1){
				logError(143, "Invalid BMP file format!");
				stream.close2();
				break;
			}
			// A zero first palette byte means colour 0 is dark, and then every data byte is
			// inverted before sending.
			compressedMode = (stringBuf.value.charAt(0) == (char)0) ? 1 : 0;
			// skip the rest of the palette up to the image data
			paletteLen = (int)readLittleEndian(imgOffsetBuf.value, 4) - 14 - imgHeaderLen - 1;
			readLen = stream.readString(paletteLen, stringBuf);
			if(readLen != paletteLen){
				logError(144, "Invalid BMP file format!");
				stream.close2();
				break;
			}
			// send bitmap graphics information
			imgWidth = (int)readLittleEndian(imgWidthBuf.value, 4);
			imgHeight = (int)readLittleEndian(imgHeightBuf.value, 4);
			// A width of 203 pixels gives 26 bytes per line and a file stride of 28 bytes. The
			// last byte keeps 203 - 25 * 8 = 3 pixels, so the mask index is 26 * 8 - 203 = 5,
			// which selects 0xE0.
			bytesPerLine = Math.ceil(imgWidth / 8.0);
			imgDataLen = imgHeight * bytesPerLine;
			// lines of a BMP file are padded to a multiple of 4 bytes
			lineStride = (int)Math.ceil(bytesPerLine / 4.0) * 4;
			maskingBytes = new byte[] {(byte)0xFF, (byte)0xFE, (byte)0xFC, (byte)0xF8, (byte)0xF0, (byte)0xE0, (byte)0xC0, (byte)0x80, (byte)0x00};
			appendText("^GFB," + CUtil.DoubleToString(imgDataLen, 12, 0) + "," + CUtil.DoubleToString(imgDataLen, 12, 0) + "," + CUtil.DoubleToString(bytesPerLine, 12, 0) + ",");
			// This must run before byteCount is moved ahead into the image area.
			ensureBufferCapacity((int)(imgDataLen));
			// BMP lines are stored bottom up, so the buffer is filled from its last line
			endPosition = (int)(imgDataLen + byteCount);
			linePosition = (int)(endPosition - bytesPerLine);
			byteCount = linePosition;
			raster = 0;
			lineByte = 0;
			while(stream.readByte(ch)){
				// File bytes past bytesPerLine on a line are the BMP padding. They are read but
				// never appended.
				if(lineByte < bytesPerLine - 1.0){
					if(compressedMode != 0) ch.value = (byte)~CUtil.byteToChar(ch.value);
					appendByte(ch.value);
				}else if(lineByte == bytesPerLine - 1.0){
					if(compressedMode != 0) ch.value = (byte)~CUtil.byteToChar(ch.value);
					// clear the padding bits after the last pixel of the line
					ch.value = (byte)(CUtil.byteToChar(ch.value) & CUtil.byteToChar(maskingBytes[(int)bytesPerLine * 8 - imgWidth]));
					appendByte(ch.value);
				}
				raster = raster + 1;
				lineByte = lineByte + 1;
				if(raster < lineStride) continue;
				raster = 0;
				lineByte = 0;
				linePosition = (int)(linePosition - bytesPerLine);
				byteCount = linePosition;
			}
			// restore buffer position
			byteCount = endPosition;
			stream.close2();
			result = true;
			break;
		}
		return result;
	}

	/**
	 * Each char is taken as one byte value, and char K is weighted by 256^K. For example,
	 * "(\0\0\0" (0x28 first) gives 40. The result is held in a long so that four bytes never
	 * overflow.
	 */
	long readLittleEndian(String readLittleEndian_StringBuf, int readLittleEndian_IntLow){
		int K;
		long DoubleWord;
		long Result;
		long n_;

		K = 0;
		Result = 0;
		while(K < readLittleEndian_IntLow){
			DoubleWord = ((int)readLittleEndian_StringBuf.charAt(K));
			n_ = 0;
			while(n_ < K){
				DoubleWord = DoubleWord * (long)256;
				n_ = n_ + 1;
			}
			K = K + 1;
			Result = Result + DoubleWord;
		}
		return Result;
	}
	
	/**
	 * Returns "" on success and an error message otherwise. BarcodeType selects the symbology, and
	 * ImageFormatAs selects the file format written.
	 */
	String renderBarcode(String filePathName, String BarcodeText, int BarcodeType, int BarcodeWidth, int BarcodeHeight, boolean proportionalWidth, int PrintGap, double Ratio, int rotation, int INVERTED, boolean TextAtBottom, int ImageFormatAs){
		int K;
		String s;
		Bitmap barcodeImage;
		int imageWidth;
		int imageHeight;
		boolean linearBarcode;
		boolean fitProportionally;
		EanBarcodeRenderer ean;
		
		// Width and height are swapped here so that, after the final rotation, the image fits the
		// requested box.
		if((rotation == 90) || (rotation == 270)){
			K = BarcodeWidth;
			BarcodeWidth = BarcodeHeight;
			BarcodeHeight = K;
		}
		barcodeImage = null;
		BitmapHolder barcodeImageHolder = new BitmapHolder(barcodeImage);
		
		if(BarcodeType == 1){
			Code128Renderer code128 = new Code128Renderer();
			code128.layoutBarcode(BarcodeText, PrintGap, BarcodeHeight, null, barcodeImageHolder, ImageFormatAs, 0, 0, 0, BarcodeHeight, false, '\u001d');
			imageWidth = code128.getWidth();
			code128.draw();
			imageHeight = BarcodeHeight;
			linearBarcode = true;
			fitProportionally = false;
		}else if(BarcodeType == 2){
			Code39Encoder code39 = new Code39Encoder();
			code39.layoutBarcode(BarcodeText, PrintGap, BarcodeHeight, null, barcodeImageHolder, ImageFormatAs, 0, 0, 0, BarcodeHeight, -1, Ratio);
			imageWidth = code39.getWidth();
			code39.draw();
			imageHeight = BarcodeHeight;
			linearBarcode = true;
			fitProportionally = false;
		}else if(BarcodeType == 3){
			Code93Encoder code93 = new Code93Encoder();
			code93.layoutBarcode(BarcodeText, PrintGap, BarcodeHeight, null, barcodeImageHolder, ImageFormatAs, 0, 0, 0, BarcodeHeight, -1, 3.0);
			imageWidth = code93.getWidth();
			code93.draw();
			imageHeight = BarcodeHeight;
			linearBarcode = true;
			fitProportionally = false;
		}else if(BarcodeType == 4){
			InterleavedBarcodeRenderer interleaved = new InterleavedBarcodeRenderer();
			interleaved.layoutBarcode(BarcodeText, PrintGap, BarcodeHeight, null, barcodeImageHolder, ImageFormatAs, 0, 0, 0, BarcodeHeight, -1, Ratio);
			imageWidth = interleaved.getWidth();
			interleaved.draw();
			imageHeight = BarcodeHeight;
			linearBarcode = true;
			fitProportionally = false;
		}else if(BarcodeType == 5){
			CodabarBarRenderer codabar = new CodabarBarRenderer();
			codabar.layoutBarcode(BarcodeText, PrintGap, BarcodeHeight, null, barcodeImageHolder, ImageFormatAs, 0, 0, 0, BarcodeHeight, -1, Ratio);
			imageWidth = codabar.getWidth();
			codabar.draw();
			imageHeight = BarcodeHeight;
			linearBarcode = true;
			fitProportionally = false;
		}else if(BarcodeType == 6){
			imageHeight = 0;
			try{
				com.google.zxing.BarcodeFormat barcodeFormat = com.google.zxing.BarcodeFormat.PDF_417;
				com.google.zxing.pdf417.PDF417Writer barcodeWriter = new com.google.zxing.pdf417.PDF417Writer();
				// The first encode at size 0 gives the natural module count. The second encode
				// asks for PrintGap times that size, so the writer itself scales each module.
				BitMatrix bitMatrix = barcodeWriter.encode(BarcodeText, barcodeFormat, 0, 0, null);
				bitMatrix = barcodeWriter.encode(BarcodeText, barcodeFormat, bitMatrix.getWidth() * PrintGap, bitMatrix.getHeight() * PrintGap, null);
				int WIDTH = bitMatrix.getWidth();
				int HEIGHT = bitMatrix.getHeight();
				int[] pixels = new int[WIDTH * HEIGHT];
				for(int y = 0; y < HEIGHT; y++){
					int offset = y * WIDTH;
					for(int x = 0; x < WIDTH; x++) pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
				Bitmap image = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
				image.setPixels(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
				imageWidth = WIDTH;
				imageHeight = HEIGHT;
				// start creating bitmap
				try{
					barcodeImageHolder.bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
					barcodeImageHolder.bitmap.eraseColor(Color.WHITE); // initialize as white
					Canvas barcodeCanvas = new Canvas(barcodeImageHolder.bitmap);
					barcodeCanvas.drawBitmap(image, new Rect(0, 0, WIDTH, HEIGHT), new Rect(0, 0, 0 + WIDTH, 0 + HEIGHT), null);
				}catch(Exception ex){
				}
			}catch(Exception e){
				// If encoding throws, the bitmap stays null and the call returns "Image was not
				// generated!".
				imageWidth = 0;
			}
			linearBarcode = false;
			fitProportionally = false;
		}else if(BarcodeType == 7){
			imageHeight = 0;
			try{
				com.google.zxing.BarcodeFormat barcodeFormat = com.google.zxing.BarcodeFormat.DATA_MATRIX;
				com.google.zxing.datamatrix.DataMatrixWriter barcodeWriter = new com.google.zxing.datamatrix.DataMatrixWriter();
				BitMatrix bitMatrix = barcodeWriter.encode(BarcodeText, barcodeFormat, 0, 0, null);
				int WIDTH = bitMatrix.getWidth();
				int HEIGHT = bitMatrix.getHeight();
				int[] pixels = new int[WIDTH * HEIGHT];
				for(int y = 0; y < HEIGHT; y++){
					int offset = y * WIDTH;
					for(int x = 0; x < WIDTH; x++) pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
				Bitmap image = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
				image.setPixels(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
				// Data Matrix is encoded only once. It is enlarged by drawing the natural bitmap
				// into a bitmap PrintGap times larger.
				imageWidth = WIDTH * PrintGap;
				imageHeight = HEIGHT * PrintGap;
				// start creating bitmap
				try{
					barcodeImageHolder.bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
					barcodeImageHolder.bitmap.eraseColor(Color.WHITE); // initialize as white
					Canvas barcodeCanvas = new Canvas(barcodeImageHolder.bitmap);
					barcodeCanvas.drawBitmap(image, new Rect(0, 0, WIDTH, HEIGHT), new Rect(0, 0, 0 + (WIDTH * PrintGap), 0 + (HEIGHT * PrintGap)), null);
				}catch(Exception ex){
				}
			}catch(Exception e){
				imageWidth = 0;
			}
			linearBarcode = false;
			fitProportionally = true;
		}else if(BarcodeType == 8){
			imageHeight = 0;
			try{
				com.google.zxing.BarcodeFormat barcodeFormat = com.google.zxing.BarcodeFormat.QR_CODE;
				com.google.zxing.qrcode.QRCodeWriter barcodeWriter = new com.google.zxing.qrcode.QRCodeWriter();
				BitMatrix bitMatrix = barcodeWriter.encode(BarcodeText, barcodeFormat, 0, 0, null);
				bitMatrix = barcodeWriter.encode(BarcodeText, barcodeFormat, bitMatrix.getWidth() * PrintGap, bitMatrix.getHeight() * PrintGap, null);
				int WIDTH = bitMatrix.getWidth();
				int HEIGHT = bitMatrix.getHeight();
				int[] Pixels = new int[WIDTH * HEIGHT];
				for(int y = 0; y < HEIGHT; y++){
					int offset = y * WIDTH;
					for(int x = 0; x < WIDTH; x++) Pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
				Bitmap image = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
				image.setPixels(Pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
				imageWidth = WIDTH;
				imageHeight = HEIGHT;
				// start creating bitmap
				try{
					barcodeImageHolder.bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
					barcodeImageHolder.bitmap.eraseColor(Color.WHITE); // initialize as white
					Canvas barcodeCanvas = new Canvas(barcodeImageHolder.bitmap);
					barcodeCanvas.drawBitmap(image, new Rect(0, 0, WIDTH, HEIGHT), new Rect(0, 0, 0 + WIDTH, 0 + HEIGHT), null);
				}catch(Exception ex){
				}
			}catch(Exception e){
				imageWidth = 0;
			}
			linearBarcode = false;
			fitProportionally = true;
		}else if(BarcodeType == 9){
			// Only the first 12 characters are passed to the EAN renderer.
			s = CUtil.left(BarcodeText, 12);
			ean = new EanBarcodeRenderer();
			ean.configure(s, PrintGap, BarcodeHeight, 0, null, barcodeImageHolder, ImageFormatAs, 0, 0, 0, BarcodeHeight, -1, Ratio);
			imageWidth = ean.getWidth();
			ean.drawBarcode();
			imageHeight = BarcodeHeight;
			linearBarcode = true;
			fitProportionally = false;
		}else
			return "Invalid barcode type or barcode type not supported in current printer engine!";
		barcodeImage = barcodeImageHolder.bitmap;
		if(barcodeImage == null) return "Image was not generated!";
		if(linearBarcode){
			// Linear barcodes keep their natural width unless proportionalWidth is set and a
			// positive width is given.
			if(proportionalWidth && (BarcodeWidth > 0))
				barcodeImage = Bitmap.createScaledBitmap(barcodeImage, BarcodeWidth, BarcodeHeight, true);
		}else if(fitProportionally){
			if((BarcodeWidth > 0) && (BarcodeHeight > 0)){
				// fit image into specified width and height maintaining proportion
				double DimensionFactor = (double)BarcodeWidth / imageWidth;
				double KF = (double)BarcodeHeight / imageHeight;
				if(!(DimensionFactor < KF)) DimensionFactor = KF;
				barcodeImage = Bitmap.createScaledBitmap(barcodeImage, (int)(imageWidth * DimensionFactor), (int)(DimensionFactor * imageHeight), true);
			}
		}else{
			// PDF417 is always stretched to BarcodeHeight, and its width comes from BarcodeWidth
			// only when proportionalWidth is set.
			int scaledWidth = !proportionalWidth ? imageWidth : BarcodeWidth;
			barcodeImage = Bitmap.createScaledBitmap(barcodeImage, scaledWidth, BarcodeHeight, true);
		}
		if(rotation != 0){
			Matrix rotationMatrix = new Matrix();
			rotationMatrix.postRotate(rotation);
			barcodeImage = Bitmap.createBitmap(barcodeImage, 0, 0, barcodeImage.getWidth(), barcodeImage.getHeight(), rotationMatrix, true);
		}
		// write output according to the indicated graphic format
		switch(ImageFormatAs){
			case 1:
				// Save as BMP
				try{
					CUtil.saveBmp(barcodeImage, filePathName, false, false);
				}catch(Exception ex){
					return "Unable to save destination file image or conversion error!\r\n" + ex.getMessage();
				}catch(OutOfMemoryError ex){
					return "Unable to save destination file image or conversion error!\r\nOut of memory!\r\n" + ex.getMessage();
				}
				break;
			case 2:
				// save as JPEG
				try{
					File file = new File(filePathName);
					file.createNewFile();
					FileOutputStream outputStream = new FileOutputStream(file);
					barcodeImage.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
					outputStream.flush();
					outputStream.close();
				}catch(Exception ex){
					return "Unable to save destination file image or conversion error!\r\n" + ex.getMessage();
				}catch(OutOfMemoryError ex){
					return "Unable to save destination file image or conversion error!\r\nOut of memory!\r\n" + ex.getMessage();
				}
				break;
			case 5:
				// save as PNG
				try{
					File file = new File(filePathName);
					file.createNewFile();

					FileOutputStream outputStream = new FileOutputStream(file);
					barcodeImage.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
					outputStream.flush();
					outputStream.close();
				}catch(Exception ex){
					return "Unable to save destination file image or conversion error!\r\n" + ex.getMessage();
				}catch(OutOfMemoryError ex){
					return "Unable to save destination file image or conversion error!\r\nOut of memory!\r\n" + ex.getMessage();
				}
				break;
			case 4:
				// save as PCX
				try{
					CUtil.savePcx(barcodeImage, filePathName);
				}catch(Exception ex){
					return "Unable to save destination file image or conversion error!\r\n" + ex.getMessage();
				}catch(OutOfMemoryError ex){
					return "Unable to save destination file image or conversion error!\r\nOut of memory!\r\n" + ex.getMessage();
				}
				break;
			// Formats without a case write no file and still return "".
			case 3:
				// save as GIF
				return "Unable to save destination file image or conversion error!\r\nUnsupported file format GIF on Android!";
		}

		return "";
	}
	
	boolean printNative(String KPrinter_FileName, String PaperSize){
		boolean success = false;
		// PrintManager and PdfDocument need API level 19.
		if(android.os.Build.VERSION.SDK_INT >= 19){ // api level 19: 4.4 kitkat
			try{
				PrintManager printManager = (PrintManager)formDialog.getSystemService(Context.PRINT_SERVICE);
				if(printManager == null){
			 		logError(985, "Error accessing PrintManager service!");
			 		return false;
				}
				
				pdfDocument = new PdfDocument();
				// scale in points per millimetre
				if(!printDocument(KPrinter_FileName, false, false, false, 2.834645669291339, false, "")){
					pdfDocument = null;
					return false;
				}
				if(!aborted){
					KPrinter_FileName = CUtil.toForwardSlashes(KPrinter_FileName);
					int lastSlashPosition = KPrinter_FileName.lastIndexOf('/');
					if(lastSlashPosition >= 0) KPrinter_FileName = CUtil.substringFrom(KPrinter_FileName, lastSlashPosition + 1);
					// The job name is the file name without its folder and extension, so
					// ".../invoice.frm" becomes "invoice Document".
					String jobName = CUtil.substringBefore(KPrinter_FileName, ".") + " Document";
					printManager.print(jobName, new PdfPrintAdapter(formDialog, pdfDocument, jobName), null);
				}
				// Only this field is cleared here. The document itself is still used by the print
				// adapter.
				pdfDocument = null;
				success = true;
			}catch(Exception ex){
		 		logError(986, "Error executing print job!\r\n" + CUtil.describeException(ex));
		 		pdfDocument = null;
		 		return false;
			}
		}else{
	 		logError(987, "Native printing not supported on this Android version!");
		}

		return success;
	}

	boolean saveAsPdf(String KPrinter_FileName, StringHolder ResultantPathName, boolean PreserveDocument, boolean PDFquality){
		boolean success = false;
		if(android.os.Build.VERSION.SDK_INT >= 19){ // api level 19: 4.4 kitkat
			try{
				pdfDocument = new PdfDocument();
				// scale in points per millimetre
	 		 	if(!printDocument(KPrinter_FileName, false, false, false, 2.834645669291339, false, "")){
	 		 		pdfDocument = null;
	 		 		return false;
	 		 	}
	 		 	// On abort, the open page is finished and the document is closed without writing a
	 		 	// file. The call still reports success.
	 		 	if(aborted){
	 		 		try{
	 		 			pdfDocument.finishPage(page);
		 		 	}catch(Exception ex){
		 		 	}
	 		 	}else{
	 		 		StringHolder CurrentTime = new StringHolder("");
	 		 		StringHolder CurrentDate = new StringHolder("");
					CUtil.getNow(CurrentDate, CurrentTime);
					// With no ResultantPathName, the file is written to the literal path
					// "UNDEFINED".
					String PDFsaveAsPathName = (ResultantPathName == null) ? "UNDEFINED" : ResultantPathName.value;
					PDFsaveAsPathName = PDFsaveAsPathName.replace("[<DATE>]", CurrentDate.value);
					PDFsaveAsPathName = PDFsaveAsPathName.replace("[<TIME>]", CurrentTime.value);
					PDFsaveAsPathName = PDFsaveAsPathName.replace("[<EXR>]", bmpPath);			
					PDFsaveAsPathName = PDFsaveAsPathName.replace("[<TIP>]", sourceText);
					PDFsaveAsPathName = PDFsaveAsPathName.replace("[<TPD>]", sourceText);
					PDFsaveAsPathName = PDFsaveAsPathName.replace("[<SER>]", serialNumber);
					PDFsaveAsPathName = PDFsaveAsPathName.replace("[<NUM>]", numberText);
					PDFsaveAsPathName = PDFsaveAsPathName.replace("[<PRINTER_TYPE>]", CUtil.IntToString(CDadosCarregados.printerModel));
					PDFsaveAsPathName = CUtil.toForwardSlashes(PDFsaveAsPathName);
					// The expanded path is handed back so the caller knows where the file was
					// written.
					if(ResultantPathName != null) ResultantPathName.value = PDFsaveAsPathName;
	 				// Passing false overwrites any existing file at that path.
	 				FileOutputStream fileOutputStream = new FileOutputStream(PDFsaveAsPathName, false);
					pdfDocument.writeTo(fileOutputStream);
					fileOutputStream.close();
				}

	 		 	pdfDocument.close();
	 		 	pdfDocument = null;
				success = true;
			}catch(Exception ex){
		 		logError(983, "Error creating PDF file!\r\n" + CUtil.describeException(ex));
			 	pdfDocument = null;
			}
		}else{
	 		logError(984, "Native PDF not supported on this Android version!");
		}

		return success;
	}

   // Draws the tags of a print layout onto PDF pages.
   PdfFormRenderer langRenderUtil;
   String formFilePath;
   boolean appendMode;

   /**
    * Handles one parsed tag. ldCmd fills text with the tag's text argument, and a false from
    * it ends the tag. A wrong parameter count is logged under that tag's own error number and
    * returns false; unknown tags return true. Drawing tags read y as follows: 0 or more is an
    * offset added to baseY, -1 stays on the current line, -2 moves down by the last element's
    * height. Page positions are (value + margin) * scale, with y flipped as pageHeight - (y +
    * topMargin).
    */
   boolean processTag(StringHolder tag, String[] params, IntHolder paramCount) {
      StringHolder text = new StringHolder("");
      boolean result;
      if (!ldCmd(tag, params, paramCount, text)) {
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

                  // Styles are captured first because createPage or layoutItems may change them;
                  // whatever they changed is put back before the next tag.
                  if (!createPage()) {
                     logError(669, "ERROR: cannot create pdf page!");
                     return false;
                  }
                  // A new page restarts the vertical cursor and the baseY offset at the top.
                  baseY = 0.0;
                  xPosition = 0.0;
                  pageNumber++;
                  if (!layoutItems()) {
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
                  String filePath = CUtil.toForwardSlashes(text.value);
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
                        CUtil.saveBitmap(bmp, CDadosCarregados.g_nImgFmtJpeg, false, path1, false);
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
                  String barcodeText = applyCharMap(formatFieldValue(params[0], params[1], "N", "-1"));
                  if (barcodeText.equals("")) {
                     return true;
                  }
                  // The image goes to a KPrinter_Temp folder beside the form file. lineCount
                  // numbers the files, so each barcode in a run gets its own name.
                  new File(CUtil.getFolderPath(this.formFilePath, false) + "KPrinter_Temp").mkdirs();
                  String filePath = CUtil.toForwardSlashes(CUtil.getFolderPath(this.formFilePath, false) + "KPrinter_Temp\\KPrinter_TempFile_" + CUtil.IntToString(lineCount)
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
                  pdfDoc.DrawRectangle(CUtil.StringToFloat(params[4]) * scale, (CUtil.StringToFloat(params[0]) + leftMargin) * scale, (pageHeight - (topMargin + y2)) * scale,
                          (CUtil.StringToFloat(params[2]) - CUtil.StringToFloat(params[0])) * scale, (y2 - y1) * scale);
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
                  pdfDoc.DrawCircle(CUtil.StringToFloat(params[3]) * scale, (CUtil.StringToFloat(params[0]) + leftMargin) * scale, (pageHeight - (y1 + topMargin)) * scale,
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
                     text.value = alignRight(text.value, CUtil.StringToFloat(params[3]));
                  } else if (params[0].equalsIgnoreCase("C")) {
                     text.value = centerText(text.value, CUtil.StringToFloat(params[3]));
                  } else {
                     text.value = truncateToWidth(text.value, CUtil.StringToFloat(params[3]));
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
                  drawText((CUtil.StringToFloat(params[1]) + leftMargin) * scale, (pageHeight - (xPosition + topMargin) - lineHeight) * scale, text.value);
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
                     String aligned = params[3].equalsIgnoreCase("R") ? alignRight(value, CUtil.StringToFloat(params[6]))
                             : params[3].equalsIgnoreCase("C") ? centerText(value, CUtil.StringToFloat(params[6])) : truncateToWidth(value, CUtil.StringToFloat(params[6]));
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
                     drawText((CUtil.StringToFloat(params[4]) + leftMargin) * scale, (pageHeight - (xPosition + topMargin) - lineHeight) * scale, aligned);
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
                        String line = takeLine(cellTextHolder, CUtil.StringToFloat(params[6]));
                        boolean firstLine = true;
                        // The loop ends only when the line and the remaining text are both empty,
                        // so an empty line inside the value still takes a line.
                        for (; !line.equals("") || !cellTextHolder.value.equals(""); line = takeLine(cellTextHolder, CUtil.StringToFloat(params[6]))) {
                           double lineY = CUtil.StringToFloat(params[5]);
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
                           String aligned = params[3].equalsIgnoreCase("R") ? alignRight(line, CUtil.StringToFloat(params[6]))
                                   : params[3].equalsIgnoreCase("C") ? centerText(line, CUtil.StringToFloat(params[6]))
                                   : truncateToWidth(line, CUtil.StringToFloat(params[6]));
                           double lineHeight = CUtil.roundTo(fontSize * 1.15 / scale, 3);
                           ensureSpace(lineY, lineHeight, false);
                           if (lineY >= 0.0) {
                              xPosition = lineY + baseY;
                           } else if (lineY == -1.0) {
                              // stays on the current line
                           } else {
                              xPosition += this.lineSpacing2;
                           }
                           drawText((CUtil.StringToFloat(params[4]) + leftMargin) * scale, (pageHeight - (xPosition + topMargin) - lineHeight) * scale, aligned);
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
                     drawTextInBox((CUtil.StringToFloat(params[4]) + leftMargin) * scale, (pageHeight - (xPosition + topMargin)) * scale,
                             (CUtil.StringToFloat(params[4]) + CUtil.StringToFloat(params[6]) + leftMargin) * scale, (pageHeight - (xPosition + topMargin) - boxHeight) * scale, params[3], value);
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
                     text.value = alignRight(text.value, CUtil.StringToFloat(params[4]));
                  } else if (params[1].equalsIgnoreCase("C")) {
                     text.value = centerText(text.value, CUtil.StringToFloat(params[4]));
                  } else {
                     text.value = truncateToWidth(text.value, CUtil.StringToFloat(params[4]));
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
                  drawText((CUtil.StringToFloat(params[2]) + leftMargin) * scale, (pageHeight - (xPosition + topMargin) - lineHeight) * scale, text.value);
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
                     this.accumulatedText = alignRight(this.accumulatedText, CUtil.StringToFloat(params[3]));
                  } else if (params[0].equalsIgnoreCase("C")) {
                     this.accumulatedText = centerText(this.accumulatedText, CUtil.StringToFloat(params[3]));
                  } else {
                     this.accumulatedText = truncateToWidth(this.accumulatedText, CUtil.StringToFloat(params[3]));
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
                  drawText((CUtil.StringToFloat(params[1]) + leftMargin) * scale, (pageHeight - (xPosition + topMargin) - lineHeight) * scale, collected);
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
                  CUtil.getNow(dateTemp, null);
                  dateTemp.value = CUtil.formatDate(dateTemp.value, this.dateFormat);
                  if (appendMode) {
                     this.accumulatedText = this.accumulatedText + dateTemp.value;
                     return true;
                  }
                  if (params[0].equalsIgnoreCase("R")) {
                     dateTemp.value = alignRight(dateTemp.value, CUtil.StringToFloat(params[3]));
                  } else if (params[0].equalsIgnoreCase("C")) {
                     dateTemp.value = centerText(dateTemp.value, CUtil.StringToFloat(params[3]));
                  } else {
                     dateTemp.value = truncateToWidth(dateTemp.value, CUtil.StringToFloat(params[3]));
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
                  drawText((CUtil.StringToFloat(params[1]) + leftMargin) * scale, (pageHeight - (xPosition + topMargin) - lineHeight) * scale, dateTemp.value);
                  this.lineSpacing2 = lineHeight;
                  return true;
               }
               if (tag.value.equalsIgnoreCase("HA")) {
                  if (paramCount.value != 4) {
                     logError(367, CDadosCarregados.buildPrinterMessage(5, "HA", -1, ""));
                     return false;
                  }
                  StringHolder timeTemp = new StringHolder("");
                  CUtil.getNow(null, timeTemp);
                  timeTemp.value = CUtil.formatTime(timeTemp.value, timeFormat);
                  if (appendMode) {
                     this.accumulatedText = this.accumulatedText + timeTemp.value;
                     return true;
                  }
                  if (params[0].equalsIgnoreCase("R")) {
                     timeTemp.value = alignRight(timeTemp.value, CUtil.StringToFloat(params[3]));
                  } else if (params[0].equalsIgnoreCase("C")) {
                     timeTemp.value = centerText(timeTemp.value, CUtil.StringToFloat(params[3]));
                  } else {
                     timeTemp.value = truncateToWidth(timeTemp.value, CUtil.StringToFloat(params[3]));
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
                  drawText((CUtil.StringToFloat(params[1]) + leftMargin) * scale, (pageHeight - (xPosition + topMargin) - lineHeight) * scale, timeTemp.value);
                  this.lineSpacing2 = lineHeight;
                  return true;
               }
               if (tag.value.equalsIgnoreCase("PN")) {
                  if (paramCount.value != 4) {
                     logError(369, CDadosCarregados.buildPrinterMessage(5, "PN", -1, ""));
                     return false;
                  }
                  // PN prints pageNumber, which EP increments.
                  String pageText = CUtil.IntToString(pageNumber);
                  if (appendMode) {
                     this.accumulatedText = this.accumulatedText + pageText;
                     return true;
                  }
                  String aligned = params[0].equalsIgnoreCase("R") ? alignRight(pageText, CUtil.StringToFloat(params[3]))
                          : params[0].equalsIgnoreCase("C") ? centerText(pageText, CUtil.StringToFloat(params[3])) : truncateToWidth(pageText, CUtil.StringToFloat(params[3]));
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
                  drawText((CUtil.StringToFloat(params[1]) + leftMargin) * scale, (pageHeight - (xPosition + topMargin) - lineHeight) * scale, aligned);
                  this.lineSpacing2 = lineHeight;
                  return true;
               }
               if (tag.value.equalsIgnoreCase("PT")) {
                  if (paramCount.value != 4) {
                     logError(882, CDadosCarregados.buildPrinterMessage(5, "PT", -1, ""));
                     return false;
                  }
                  // PT prints pageTotal as it stands when this tag runs.
                  String totalText = CUtil.IntToString(pageTotal);
                  if (appendMode) {
                     this.accumulatedText = this.accumulatedText + totalText;
                     return true;
                  }
                  String aligned = params[0].equalsIgnoreCase("R") ? alignRight(totalText, CUtil.StringToFloat(params[3]))
                          : params[0].equalsIgnoreCase("C") ? centerText(totalText, CUtil.StringToFloat(params[3])) : truncateToWidth(totalText, CUtil.StringToFloat(params[3]));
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
                  drawText((CUtil.StringToFloat(params[1]) + leftMargin) * scale, (pageHeight - (xPosition + topMargin) - lineHeight) * scale, aligned);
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
                  CUtil.appendItem(destRef, CUtil.IntToString(index));
                  result = true;
               }
            } else if (tag.value.equalsIgnoreCase("/PD")) {
               StringHolder indexText = new StringHolder("0");
               CUtil.popItem(destRef, indexText);
               // indexText starts as "0", so slot 0 is used if popItem leaves it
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
                  CUtil.appendItem(detailHolder, CUtil.IntToString(index));
                  result = true;
               }
            } else if (tag.value.equalsIgnoreCase("/LP")) {
               StringHolder indexText = new StringHolder("0");
               CUtil.popItem(detailHolder, indexText);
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

    // Lays out forms as PDF pages and prints them as ESC printer graphics.
    PdfDocument.Page pdfPage;
    android.graphics.Canvas formContext;
    boolean documentOpen;
    TextFileReader textFile;
    String templateName;
    String[] fieldNames;
    String[] fieldValues;
    String outputFileName;
    int reservedState;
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
                    buffer.value = CUtil.substringFrom(buffer.value, pos + 1);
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
                                buffer.value = CUtil.substringFrom(buffer.value, pos + 1);
                            }
                        }
                    } else
                        line = truncateToWidth(line, maxWidth);
                }
            } else {
                line = CUtil.left(buffer.value, pos);
                buffer.value = CUtil.substringFrom(buffer.value, pos + 1);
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
        while (processTag(tag, args, nbrArgs)) {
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

        while (processTag(tag, args, nbrArgs)) {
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

        selectedRow = 0;
        baseY = 0;

        while (processTag(tag, args, nbrArgs)) {
        }

        selectedRow = -1;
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
            while (processTag(tag, args, nbrArgs)) {
            }
            baseY += sectionHeights[idx];
            backPositions[idx] = 0;
            CUtil.moveNext(sections[idx]);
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
        // (selectedRow 0) the whole usable height is the limit.
        if (!autoFooter && fixedLength != 0 && selectedRow < 0)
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
        if (!autoFooter && selectedRow < 0)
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
        byte[] data = CUtil.stringToBytes(text);
        byte[] buf = new byte[data.length + 1];
        System.arraycopy(data, 0, buf, 0, data.length);
        // A zero byte ends the copy passed to DrawText with the string.
        buf[data.length] = 0;
        pdfDoc.DrawText(text, buf, x, y + fontSize * .15); // adjustment for apparent position on printer;
    }


    void drawTextInBox(double left, double top, double right, double bottom, String align, String text) {
        byte[] data = CUtil.stringToBytes(text);
        byte[] buf = new byte[data.length + 1];
        System.arraycopy(data, 0, buf, 0, data.length);
        buf[data.length] = 0;
        // adjustment for apparent position on printer:
        pdfDoc.DrawTextInBox(text, buf, left, top + fontSize * .15, right, bottom + fontSize * .15, align);
    }


    boolean printEscGraphics(String filename) {
        String bmpFile, prefix;

        prefix = Character.toString((char) 27);

        (new File(CUtil.getFolderPath(basePath, false) + "KPrinter_Temp")).mkdirs();
        imagePath = CUtil.toForwardSlashes(CUtil.getFolderPath(basePath, false) + "KPrinter_Temp\\KPrinter_ESC.BMP");

        pageCount = 1;

        if (!printDocument(filename, false, true, true, 8, false, ""))
            return false;

        if (!aborted) {
            // Pages run from 1 to pageCount - 1, so nothing is printed unless printDocument raises
            // pageCount above 1; with pageCount 3, pages 1 and 2 are sent.
            for (int page = 1; page < pageCount; ++page) {
                byteCount = 0;

                bmpFile = CUtil.toForwardSlashes(CUtil.getFolderPath(basePath, false) + "KPrinter_Temp\\KPrinter_ESC_" + CUtil.padNumber(page, 3) + ".BMP");


                // Init printer:

                appendText(prefix + "3" + Character.toString((char) 24) + "\r\r"); // set line spacing

                if (!printBmpFile(bmpFile, 0))
                    return false;

                appendText(prefix + "@");

                if (!sendBuffered(512, CDadosCarregados.bytesSent))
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
        imagePath = CUtil.toForwardSlashes(CUtil.getFolderPath(basePath, false) + "KPrinter_Temp\\KPrinter_ESC.BMP");

        pageCount = 1;

        if (!printDocument(filename, false, true, true, 8, false, ""))
            return false;

        if (!aborted) {
            for (int page = 1; page < pageCount; ++page) {
                byteCount = 0;

                bmpFile = CUtil.toForwardSlashes(CUtil.getFolderPath(basePath, false) + "KPrinter_Temp\\KPrinter_ESC_" + CUtil.padNumber(page, 3) + ".BMP");


                // Init printer:

                appendText(prefix + "@");


                // Bitmap:
                if (!printBmpRaster(bmpFile))
                    return false;

                // Reset to defaults:

                appendText(prefix + "@");

                // Send file:

                if (!sendBuffered(512, CDadosCarregados.bytesSent))
                    return false;
            }

            // Repeat printing if requested:

            repeatCount--;
            if (repeatCount > 0)
                return printEscRaster(filename);
        }

        return true;
    }

	// Sends BMP and ESC-style bitmap output to the printer, in several encodings, and drives the
	// printing passes for those formats.
	boolean printBmpRaster(String imagePath) {
		TextFileReader reader = new TextFileReader(1000);
		if (!reader.openRaw(imagePath)) {
			logError(849, "Error opening temporary image file for printing!");
			return false;
		}
		ByteHolder byteHolder = new ByteHolder((byte) 0);
		StringHolder stringHolder = new StringHolder("");
		StringHolder lengthHolder = new StringHolder("");
		StringHolder holder1 = new StringHolder("");
		StringHolder holder2 = new StringHolder("");
		StringHolder holder3 = new StringHolder("");
		if (reader.readString(2, stringHolder) != 2) {
			logError(850, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		if (!stringHolder.value.equals("BM")) {
			logError(851, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		if (reader.readString(8, stringHolder) != 8) {
			logError(852, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		if (reader.readString(4, lengthHolder) != 4) {
			logError(853, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		if (reader.readString(4, holder1) != 4) {
			logError(854, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		if (reader.readString(4, holder2) != 4) {
			logError(858, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		if (reader.readString(4, holder3) != 4) {
			logError(856, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		if (reader.readString(2, stringHolder) != 2) {
			logError(857, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		if (reader.readString(2, stringHolder) != 2
				|| !stringHolder.value.equals(String.valueOf('\u0001') + String.valueOf('\u0000'))) {
			logError(858, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		int headerLength = (int) readLittleEndian(holder1.value, 4);
		int bytesToRead = headerLength - 16;
		if (reader.readString(bytesToRead, stringHolder) != bytesToRead) {
			logError(859, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		if (reader.readString(1, stringHolder) != 1) {
			logError(860, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		boolean invertColor = stringHolder.value.charAt(0) == 0;
		int totalSize = (int) readLittleEndian(lengthHolder.value, 4);
		bytesToRead = totalSize - 14 - headerLength - 1;
		if (reader.readString(bytesToRead, stringHolder) != bytesToRead) {
			logError(861, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		int imageWidthPx = (int) readLittleEndian(holder2.value, 4);
		int imageHeightPx = (int) readLittleEndian(holder3.value, 4);
		double imageWidthBytes = Math.ceil((double) imageWidthPx / 8.0);
		double totalImageBytes = (double) imageHeightPx * imageWidthBytes;
		int imageWidthLineBytes = (int) (Math.ceil(imageWidthBytes / 4.0) * 4.0);
		byte[] lastByteMask = {(byte) 255, (byte) 254, (byte) 252, (byte) 248, (byte) 240, (byte) 224, (byte) 192,
				(byte) 128, 0};
		String escChar = String.valueOf('\u001b');
		int bufferSize = CDadosCarregados.bytesReceived;
		if (CDadosCarregados.printerModel == -29) {
			int linesPerBatch = 248;
			if (imageHeightPx > 248) {
				int remainingBytesToSend = imageHeightPx / 248;
				if (imageHeightPx % 248 > 0) {
					remainingBytesToSend++;
				}
			} else {
				linesPerBatch = imageHeightPx;
			}
			byte previousByte = 0;
			int totalLinesRemaining = 0;
			while (totalLinesRemaining < imageHeightPx) {
				int batchLine = Math.min(linesPerBatch, imageHeightPx - totalLinesRemaining);
				double batchBytes = (double) (batchLine) * imageWidthBytes;
				appendText(
						escChar + "X3" + String.valueOf((char) (int) imageWidthBytes) + String.valueOf((char) batchLine));
				String packBuffer = "";
				int prevColor = -1;
				int packedLineBytes = 0;
				int remainingWidthBytes = 0;
				int linesPerBatchRemaining = 0;
				while (true) {
					if (!reader.readByte(byteHolder)) {
						break;
					}
					if (remainingWidthBytes < imageWidthBytes - 1) {
						if (invertColor) {
							byteHolder.value = (byte) ~CUtil.byteToChar(byteHolder.value);
						}
					} else if (remainingWidthBytes == imageWidthBytes - 1) {
						if (invertColor) {
							byteHolder.value = (byte) ~CUtil.byteToChar(byteHolder.value);
						}
						byteHolder.value = (byte) (CUtil.byteToChar(byteHolder.value)
								& CUtil.byteToChar(lastByteMask[(int) imageWidthBytes * 8 - imageWidthPx]));
					}
					if (prevColor == -1) {
						packBuffer = String.valueOf((char) byteHolder.value);
						previousByte = byteHolder.value;
						prevColor = 0;
					} else {
						if (previousByte == byteHolder.value) {
							prevColor++;
							packBuffer = packBuffer + String.valueOf((char) byteHolder.value);
						} else if (prevColor < 2) {
							packBuffer = packBuffer + String.valueOf((char) byteHolder.value);
							previousByte = byteHolder.value;
							prevColor = 0;
						} else {
							if (packBuffer.length() > prevColor + 1) {
								appendText(String.valueOf((char) (128 + packBuffer.length() - (prevColor + 1)))
										+ CUtil.left(packBuffer, packBuffer.length() - (prevColor + 1)));
							}
							appendText(String.valueOf((char) (192 + prevColor + 1)) + CUtil.right(packBuffer, 1));
							packBuffer = String.valueOf((char) byteHolder.value);
							previousByte = byteHolder.value;
							prevColor = 0;
						}
						if (packBuffer.length() >= 62 && prevColor < 2 || prevColor + 1 >= 62) {
							if (prevColor < 2) {
								appendText(String.valueOf((char) (128 + packBuffer.length()))
										+ CUtil.left(packBuffer, packBuffer.length()));
							} else {
								if (packBuffer.length() > prevColor + 1) {
									appendText(String.valueOf((char) (128 + packBuffer.length() - (prevColor + 1)))
											+ CUtil.left(packBuffer, packBuffer.length() - (prevColor + 1)));
								}
								appendText(String.valueOf((char) (192 + prevColor + 1)) + CUtil.right(packBuffer, 1));
							}
							packBuffer = "";
							prevColor = -1;
						}
					}
					packedLineBytes++;
					remainingWidthBytes++;
					if (packedLineBytes >= imageWidthLineBytes) {
						if (packBuffer.length() > 0) {
							if (prevColor < 2) {
								appendText(String.valueOf((char) (128 + packBuffer.length()))
										+ CUtil.left(packBuffer, packBuffer.length()));
							} else {
								if (packBuffer.length() > prevColor + 1) {
									appendText(String.valueOf((char) (128 + packBuffer.length() - (prevColor + 1)))
											+ CUtil.left(packBuffer, packBuffer.length() - (prevColor + 1)));
								}
								appendText(String.valueOf((char) (192 + prevColor + 1)) + CUtil.right(packBuffer, 1));
							}
							packBuffer = "";
							prevColor = -1;
						}
						packedLineBytes = 0;
						remainingWidthBytes = 0;
						totalLinesRemaining++;
						linesPerBatchRemaining++;
					}
					if (linesPerBatchRemaining >= linesPerBatch) {
						break;
					}
				}
				appendText(escChar + "X2" + String.valueOf((char) batchLine));
			}
		} else {
			int linesPerBatch = 0;
			int printerCommandType;
			if (bufferSize > 0) {
				bufferSize -= 100;
				linesPerBatch = (bufferSize <= 0 ? 1028 : bufferSize) / imageWidthLineBytes;
				if (imageHeightPx > linesPerBatch) {
					printerCommandType = 1;
				} else {
					printerCommandType = 0;
				}
			} else {
				printerCommandType = 0;
			}
			int remainingBytesToSend;
			if (printerCommandType == 1) {
				remainingBytesToSend = imageHeightPx / linesPerBatch;
				if (imageHeightPx % linesPerBatch > 0) {
					remainingBytesToSend++;
				}
			} else {
				remainingBytesToSend = 1;
				linesPerBatch = imageHeightPx;
			}
			ensureBufferCapacity((int) (totalImageBytes + (double) (remainingBytesToSend * 8)));
			int totalLinesRemaining = byteCount + (int) (totalImageBytes) + remainingBytesToSend * 8;
			int linesPerBatchRemaining = 0;
			// Batches are laid out from the end of the buffer backwards, since BMP rows are stored bottom-up
			int batchStart = totalLinesRemaining;
			while (linesPerBatchRemaining < imageHeightPx) {
				int linesThisBatch = Math.min(linesPerBatch, imageHeightPx - linesPerBatchRemaining);
				double batchBytes = imageWidthBytes * (double) linesThisBatch;
				byteCount = batchStart - ((int) (batchBytes) + 8);
				batchStart = byteCount;
				String headerCmd = String.valueOf('\u001d') + "v0" + String.valueOf('\u0000')
						+ String.valueOf((char) ((int) imageWidthBytes % 256))
						+ String.valueOf((char) ((int) imageWidthBytes / 256)) + String.valueOf((char) (linesThisBatch % 256))
						+ String.valueOf((char) (linesThisBatch / 256));
				appendText(headerCmd);
				int writePosition = byteCount + ((int) batchBytes) - (int) imageWidthBytes;
				byteCount = writePosition;
				int batchLine = 0;
				int bytesInLine = 0;
				int remainingWidthBytes = 0;
				for (; ; ) {
					if (!reader.readByte(byteHolder)) {
						break;
					}
					if (remainingWidthBytes < imageWidthBytes - 1) {
						if (invertColor) {
							byteHolder.value = (byte) ~CUtil.byteToChar(byteHolder.value);
						}
					} else if (remainingWidthBytes == imageWidthBytes - 1) {
						if (invertColor) {
							byteHolder.value = (byte) ~CUtil.byteToChar(byteHolder.value);
						}
						byteHolder.value = (byte) (CUtil.byteToChar(byteHolder.value)
								& CUtil.byteToChar(lastByteMask[(int) imageWidthBytes * 8 - imageWidthPx]));
					}
					appendByte(byteHolder.value);
					bytesInLine++;
					remainingWidthBytes++;
					if (bytesInLine >= imageWidthLineBytes) {
						bytesInLine = 0;
						remainingWidthBytes = 0;
						writePosition -= imageWidthBytes;
						byteCount = writePosition;
						linesPerBatchRemaining++;
						batchLine++;
					}
					if (batchLine >= linesPerBatch) {
						break;
					}
				}
			}
			byteCount = totalLinesRemaining;
		}
		appendText("\r");

		reader.close2();
		return true;
	}

	boolean printBitmapJAsura(String imagePath) {
		File dir = new File(CUtil.normalizeDirPath(basePath, false) + "KPrinter_Temp");
		dir.mkdirs();
		this.imagePath = CUtil.toForwardSlashes(CUtil.normalizeDirPath(basePath, false) + "KPrinter_Temp\\KPrinter_ASURA.BMP");
		pageCount = 1;
		if (!printDocument(imagePath, false, true, false, 8.0, false, "")) {
			return false;
		}
		JAPrinter printer;
		int limit = 3000;
		try {
			printer = new JAPrinter();
			printer.a();
			printer.b(16);
		} catch (Exception e) {
			logError(863, "Error connecting to printer!\r\n" + e.getMessage());
			return false;
		} catch (Error er) {
			logError(866, "Error connecting to printer!\r\n" + er.getMessage());
			return false;
		}
		for (int i = 1; i < pageCount; i++) {
			String pageFilePath = CUtil.toForwardSlashes(
					CUtil.normalizeDirPath(basePath, false) + "KPrinter_Temp\\KPrinter_ASURA_" + CUtil.padNumber(i, 3) + ".BMP");
			try {
				if (printer.c().o) {
					logError(867, "Error printing!\r\nNo paper detected!");
					try {
						printer.b();
					} catch (Exception ignored) {
						/* ignored */
					}
					return false;
				}
				if (printer.c().b) {
					logError(868, "Error printing!\r\nPrinter is offline!");
					try {
						printer.b();
					} catch (Exception ignored) {
						/* ignored */
					}
					return false;
				}
				Bitmap bitmap = BitmapFactory.decodeFile(pageFilePath);
				if (bitmap.getHeight() <= 3000) {
					printer.a(bitmap);
				} else {
					int remaining;
					for (int startingPos = 0; startingPos < bitmap.getHeight(); ) {
						remaining = Math.min(limit, bitmap.getHeight() - startingPos);
						int width = bitmap.getWidth();
						Bitmap subBmp = Bitmap.createBitmap(bitmap, 0, startingPos, width, remaining);
						printer.a(subBmp);
						startingPos += remaining;
					}
				}
				printer.a(true);
				CUtil.sleepMillis(250);
				if (printer.c().o) {
					logError(869, "Error printing!\r\nNo paper detected!");
					try {
						printer.b();
					} catch (Exception ignored) {
						/* ignored */
					}
					return false;
				}
			} catch (Exception ex) {
				logError(864, "Error sending data to printer!\r\n" + ex.getMessage());
				try {
					printer.b();
				} catch (Exception ignored) {
					/* ignored */
				}
				return false;
			}
		}
		try {
			printer.b();
		} catch (Exception ex) {
			logError(865, "Error disconnecting from printer!\r\n" + ex.getMessage());
			return false;
		}
		repeatCount--;
		if (repeatCount > 0) {
			return printBitmapJAsura(imagePath);
		}
		return true;
	}

	boolean printBitmapEsc(String imagePath) {
		File dir = new File(CUtil.normalizeDirPath(basePath, false) + "KPrinter_Temp");
		dir.mkdirs();
		this.imagePath = CUtil.toForwardSlashes(CUtil.normalizeDirPath(basePath, false) + "KPrinter_Temp\\KPrinter_ESC.BMP");
		pageCount = 1;
		if (!printDocument(imagePath, false, true, true, 8.0, false, "")) {
			return false;
		}
		if (aborted) {
			return true;
		}
		String escChar = String.valueOf('\u001b');
		for (int i = 1; i < pageCount; i++) {
			byteCount = 0;
			String pageFilePath = CUtil.toForwardSlashes(
					CUtil.normalizeDirPath(basePath, false) + "KPrinter_Temp\\KPrinter_ESC_" + CUtil.padNumber(i, 3) + ".BMP");
			ensureBufferCapacity(500);
			byte[] buffer = dataBuffer;
			Arrays.fill(buffer, 0, 350, (byte) 0);
			byteCount = 350;
			appendText(escChar + "@");
			appendText(escChar + "ia" + String.valueOf('\u0001'));
			appendText(escChar + "iUw" + String.valueOf('\u0001') + "?" + String.valueOf('\u0003') + "h"
					+ String.valueOf('\u0000') + String.valueOf('\u0000') + "f" + String.valueOf('\u0016')
					+ String.valueOf('\u0000') + "?" + String.valueOf('\u0003'));
			byte[] buffer2 = dataBuffer;
			Arrays.fill(buffer2, byteCount, byteCount + 117, (byte) 0);
			byteCount += 117;
			if (!sendCompressedBitmap(pageFilePath)) {
				return false;
			}
			appendText(String.valueOf('\u001a'));
			appendText(escChar + "@");
			if (!sendBuffered(512, CDadosCarregados.bytesSent)) {
				return false;
			}
		}
		repeatCount--;
		if (repeatCount > 0) {
			return printBitmapEsc(imagePath);
		}
		return true;
	}

	boolean sendCompressedBitmap(String imagePath) {
		TextFileReader reader = new TextFileReader(1000);
		if (!reader.openRaw(imagePath)) {
			logError(885, "Error opening temporary image file for printing!");
			return false;
		}
		ByteHolder byteHolder = new ByteHolder((byte) 0);
		StringHolder stringHolder = new StringHolder("");
		StringHolder lengthHolder = new StringHolder("");
		StringHolder holder1 = new StringHolder("");
		StringHolder holder2 = new StringHolder("");
		StringHolder holder3 = new StringHolder("");
		if (reader.readString(2, stringHolder) != 2) {
			logError(886, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		if (!stringHolder.value.equals("BM")) {
			logError(887, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		if (reader.readString(8, stringHolder) != 8) {
			logError(888, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		if (reader.readString(4, lengthHolder) != 4) {
			logError(889, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		if (reader.readString(4, holder1) != 4) {
			logError(890, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		if (reader.readString(4, holder2) != 4) {
			logError(891, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		if (reader.readString(4, holder3) != 4) {
			logError(892, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		if (reader.readString(2, stringHolder) != 2) {
			logError(893, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		if (reader.readString(2, stringHolder) != 2
				|| !stringHolder.value.equals(String.valueOf('\u0001') + String.valueOf('\u0000'))) {
			logError(894, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		int headerLength = (int) readLittleEndian(holder1.value, 4);
		int bytesToRead = headerLength - 16;
		if (reader.readString(bytesToRead, stringHolder) != bytesToRead) {
			logError(895, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		if (reader.readString(1, stringHolder) != 1) {
			logError(896, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		boolean invertColor = stringHolder.value.charAt(0) == 0;
		int totalSize = (int) readLittleEndian(lengthHolder.value, 4);
		bytesToRead = totalSize - 14 - headerLength - 1;
		if (reader.readString(bytesToRead, stringHolder) != bytesToRead) {
			logError(897, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		int imageWidthPx = (int) readLittleEndian(holder2.value, 4);
		int imageHeightPx = (int) readLittleEndian(holder3.value, 4);
		double imageWidthBytes = Math.ceil((double) imageWidthPx / 8.0);
		int imageWidthBytesInt = (int) imageWidthBytes;
		double totalImageBytes = (double) imageHeightPx * imageWidthBytes;
		int imageWidthLineBytes = (int) (Math.ceil(imageWidthBytes / 4.0) * 4);
		String escChar = String.valueOf('\u001b');
		appendText(escChar + "iz" + String.valueOf('\u0086') + String.valueOf('\n') + String.valueOf('f')
				+ String.valueOf('\u0000'));
		// Image height as a little-endian 32-bit value
		byte[] dwordResult = ByteBuffer.allocate(4).putInt(imageHeightPx).array();
		byte[] addBuffer = {dwordResult[3], dwordResult[2], dwordResult[1], dwordResult[0]};
		appendBytes(addBuffer, 4);
		appendText(String.valueOf('\u0000') + String.valueOf('\u0000'));
		appendText(escChar + "id" + String.valueOf('\u0000') + String.valueOf('\u0000'));
		appendText("M" + String.valueOf('\u0002'));
		byte[] buffer = new byte[imageWidthBytesInt * 2 + 3];
		buffer[0] = (byte) 103;
		buffer[1] = (byte) 0;
		buffer[2] = (byte) 0;
		byte previousByte = (byte) (0);
		int flagBytePosition = 0;
		boolean done = false;
		// Each line is sent as one run-length compressed raster row
		for (; ; ) {
			boolean isFirstInRun = true;
			byte numBytesSinceFlag = 0;
			int writeIndex = 3;
			int sameColorCount = 0;
			for (int i = 0; i < imageWidthBytesInt; i++) {
				if (!reader.readByte(byteHolder)) {
					done = true;
					break;
				}
				if (invertColor) {
					byteHolder.value = (byte) ~CUtil.byteToChar(byteHolder.value);
				}
				byte nextSameColorCount;
				if (isFirstInRun) {
					isFirstInRun = false;
					previousByte = byteHolder.value;
					nextSameColorCount = 0;
				} else if (byteHolder.value == previousByte) {
					sameColorCount++;
					nextSameColorCount = (byte) sameColorCount;
					if (numBytesSinceFlag > 0) {
						buffer[flagBytePosition] = (byte) (numBytesSinceFlag - 1);
						flagBytePosition = 0;
						numBytesSinceFlag = 0;
					}
				} else {
					if (sameColorCount == 0) {
						if (numBytesSinceFlag == 0) {
							flagBytePosition = writeIndex;
							writeIndex++;
							buffer[flagBytePosition] = (byte) (0);
						}
						buffer[writeIndex] = previousByte;
						numBytesSinceFlag++;
						writeIndex++;
					} else {
						buffer[writeIndex] = (byte) (sameColorCount * -1);
						writeIndex++;
						buffer[writeIndex] = previousByte;
						writeIndex++;
						numBytesSinceFlag = 0;
						flagBytePosition = 0;
					}
					previousByte = byteHolder.value;
					nextSameColorCount = 0;
				}
				sameColorCount = nextSameColorCount;
			}
			if (!isFirstInRun) {
				if (sameColorCount == 0) {
					if (numBytesSinceFlag == 0) {
						buffer[writeIndex] = (byte) (0);
						writeIndex++;
					} else {
						buffer[flagBytePosition] = numBytesSinceFlag;
					}
					buffer[writeIndex] = previousByte;
					writeIndex++;
				} else {
					buffer[writeIndex] = (byte) (sameColorCount * -1);
					writeIndex++;
					buffer[writeIndex] = previousByte;
					writeIndex++;
				}
				buffer[2] = (byte) (writeIndex - 3);
				appendBytes(buffer, writeIndex);
			}
			if (done)
				break;
		}
		reader.close2();
		return true;
	}

	boolean printEscBitmap(String imagePath) {
		File dir = new File(CUtil.normalizeDirPath(basePath, false) + "KPrinter_Temp");
		dir.mkdirs();
		this.imagePath = CUtil.toForwardSlashes(CUtil.normalizeDirPath(basePath, false) + "KPrinter_Temp\\KPrinter_ESC.BMP");
		pageCount = 1;
		if (!printDocument(imagePath, false, true, true, 8.0, false, "")) {
			return false;
		}
		if (aborted) {
			return true;
		}
		for (int i = 1; i < pageCount; i++) {
			byteCount = 0;
			String pageFilePath = CUtil.toForwardSlashes(
					CUtil.normalizeDirPath(basePath, false) + "KPrinter_Temp\\KPrinter_ESC_" + CUtil.padNumber(i, 3) + ".BMP");
			if (!printBmp(pageFilePath)) {
				return false;
			}
			if (!sendBuffered(512, CDadosCarregados.bytesSent)) {
				return false;
			}
		}
		repeatCount--;
		if (repeatCount > 0) {
			return printEscBitmap(imagePath);
		}
		return true;
	}

    /*
     * PDF Forms Renderer class
     */
    int pendingCount;
    double yPosition;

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

                // Each BMP line is padded to a multiple of 4 bytes; the padding is not printed.
                if (!over) {

                    reader.readString(nRowSizeBytes - nRowSize, field);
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
        columnIndex = 0;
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

            logError(938, CDadosCarregados.buildPrinterMessage(0, filePath, 1, ""));
            reader.close2();
            return false;
        }

        this.reader = reader;

        // ESC @ initialises the printer at the start of every pass.
        appendText(String.valueOf((char) 27) + "@");

        if (!executeCommand(cmd, arg, argQuantity)) {

            logError(939, CDadosCarregados.getPrinterMessage(4));
            reader.close2();
            return false;
        }

        // The optional header commands NI, PR and PP are each checked once here, and only in that
        // order.
        if (cmd.value.equalsIgnoreCase("NI")) {

            if (argQuantity.value != 1) {

                logError(940, CDadosCarregados.buildPrinterMessage(5,"NI", -1, ""));
                reader.close2();
                return false;
            }

            // Only a negative count is replaced, so later passes keep the decremented value
            // instead of rereading it.
            if (repeatCount < 0) {

                repeatCount = CUtil.StringToInt(arg[0]);
            }

            if (!executeCommand(cmd, arg, argQuantity)) {

                logError(941, CDadosCarregados.getPrinterMessage(4));
                reader.close2();
                return false;
            }
        }

        // Default used when no PR command is given.
        dotsPerUnit = 8;

        if (cmd.value.equalsIgnoreCase("PR")) {

            if (argQuantity.value != 1) {

                logError(942, CDadosCarregados.buildPrinterMessage(5, "PR", -1, ""));
                reader.close2();
                return false;
            }

            dotsPerUnit = CUtil.StringToInt(arg[0]);

            if (!executeCommand(cmd, arg, argQuantity)) {

                logError(943, CDadosCarregados.getPrinterMessage(4));
                reader.close2();
                return false;
            }
        }

        copyDefaultLabels();

        offsetX = 0;
        offsetY = 0;

        if (cmd.value.equalsIgnoreCase("PP")) {

            if (argQuantity.value != 6) {

                logError(944, CDadosCarregados.buildPrinterMessage(5, "PP", -1, ""));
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

                logError(945, CDadosCarregados.getPrinterMessage(4));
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

                    logError(946, CDadosCarregados.getPrinterMessage(10));
                    reader.close2();
                    return false;
                }

            } else {

                if (!executeCommand(cmd, arg, argQuantity)) {

                    logError(947, CDadosCarregados.getPrinterMessage(10));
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

            CUtil.stringToBytes(outputBuffer);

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
            int flushIntervalLines = CDadosCarregados.bytesSent;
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

    /* Translates form tags into printer command output. */
    DeviceConnection printerDevice;
    HPDFDOC hpdfDoc;
    String targetName;
    String targetPath;
    int tempFileCounter;
    boolean appending;
    double reservedHeight;
    int reservedPass;
    double currentLineHeight;
    int[] indexedPassState;
    int[] recordLoopState;
    CellState[] recordCursors;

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
        if (ldCmd(tag, tagArgs, argCount, tagText) == false) {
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
                // when no reserved pass is in progress, since runReservedPass sets selectedRow to
                // 0. That keeps an EP met during the reserved pass from starting it again.
                if (autoFooter == false) {
                    if (selectedRow < 0) {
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

                String imagePath = CUtil.toForwardSlashes(tagText.value);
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
                        CUtil.saveBitmap(bitmap, CDadosCarregados.g_nImgFmtBmp, true, imagePath, false);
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
                    new File(CUtil.normalizeDirPath(basePath, false) + "KPrinter_Temp").mkdirs();
                } catch (Exception ex) {}
                // The counter gives every fallback bitmap in this render its own file name.
                String tempFile = CUtil.toForwardSlashes(CUtil.normalizeDirPath(basePath, false) + "KPrinter_Temp\\KPrinter_TempFile_" + CUtil.IntToString(tempFileCounter) + ".bmp");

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
                CUtil.getNow(dateText, new StringHolder(""));
                dateText.value = CUtil.formatDate(dateText.value, dateFormat);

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
                CUtil.getNow(dateText, timeText);
                timeText.value = CUtil.formatTime(timeText.value, timeFormat);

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

                String s = CUtil.IntToString(pageNumber);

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

                String s = CUtil.IntToString(pageTotal);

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
                CUtil.appendItem(destRef, CUtil.IntToString(index));
                returnValue = true;
            }

        } else if (tag.value.equalsIgnoreCase("/PD")) {

            StringHolder indexText = new StringHolder("0");
            CUtil.popItem(destRef, indexText);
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
                CUtil.appendItem(detailHolder, CUtil.IntToString(index));
                returnValue = true;
            }

        } else if (tag.value.equalsIgnoreCase("/LP")) {

            StringHolder indexText = new StringHolder("0");
            CUtil.popItem(detailHolder, indexText);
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
            if ((backPositions[i] >= 0) && (runIndexedPass(i) == false)) {
                return result;
            }
        }

        result = true;
        return result;
    }

    /**
     * Always returns true. It does nothing when fixedLength is 0. baseY restarts at 0 for the
     * reserved area.
     */
    boolean runReservedPass() {

        if (fixedLength != 0.0) {

            StringHolder tag = new StringHolder("");
            String[] tagParams = new String[60];
            IntHolder tagParamCount = new IntHolder(0);

            selectedRow = 0;
            baseY = 0.0;

            boolean tempCommand = executeCommand(tag, tagParams, tagParamCount);

            while (tempCommand == true) {
                if (active == false) {
                    tempCommand = executeCommand(tag, tagParams, tagParamCount);
                } else {
                    tempCommand = executeCommand(tag, tagParams, tagParamCount);
                }
            }

            selectedRow = -1;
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

        backPositions[listIndex] = 0;

        while (sections[listIndex].isValid == false) {

            boolean tempCommand = executeCommand(tag, tagParams, tagParamCount);

            while (tempCommand == true) {
                if (active == false) {
                    tempCommand = executeCommand(tag, tagParams, tagParamCount);
                } else {
                    tempCommand = executeCommand(tag, tagParams, tagParamCount);
                }
            }

            baseY += sectionHeights[listIndex];
            backPositions[listIndex] = 0;
            CUtil.moveNext(sections[listIndex]);
        }

        baseY -= sectionHeights[listIndex];
        backPositions[listIndex] = -1;

        return true;
    }

    /**
     * Always returns true; blockStates is 0 only while the pass runs.
     */
    boolean runIndexedPass(int backStream) {

        StringHolder tag = new StringHolder("");
        String[] tagParams = new String[60];
        IntHolder tagParamCount = new IntHolder(0);

        blockStates[backStream] = 0;

        boolean tempCommand = executeCommand(tag, tagParams, tagParamCount);

        while (tempCommand == true) {
            if (active == false) {
                tempCommand = executeCommand(tag, tagParams, tagParamCount);
            } else {
                tempCommand = executeCommand(tag, tagParams, tagParamCount);
            }
        }

        blockStates[backStream] = -1;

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

    /*
     * Builds a printer command stream using ESC/POS-style escape sequences. All positions are kept in
     * units and converted to printer dots through dotsPerUnit.
     */
    /**
     * Returns the line height in units: a base dot height chosen by font, scaled by size,
     * converted to units, plus one. For example, font "1", size 4 and 8 dots per unit give
     * 17*3/8+1 = 7.375.
     */
    double getLineHeight() {
        // Get the height of a line (in units)

        double retval;

        if (fontName.startsWith("1") || fontName.startsWith("b") || fontName.startsWith("B")) {
            retval = 17;
        } else if (fontName.startsWith("2")) {
            retval = 24;
        } else if (fontName.startsWith("3")) {
            retval = 17;
        } else {
            retval = 24;
        }

        // This overwrites the fontSize field, so later estimateTextWidth calls use the clamped and
        // floored size.
        if (fontSize < 1) {
            fontSize = 1;
        } else if (fontSize > 8) {
            fontSize = 1;
        }

        fontSize = Math.floor(fontSize);

        if (fontSize == 2) {
            retval = 2 * retval;
        } else if (fontSize == 3) {
            retval = 2 * retval;
        } else if (fontSize == 4) {
            retval = 3 * retval;
        } else if (fontSize == 5) {
            retval = 4 * retval;
        } else if (fontSize == 6) {
            retval = 5 * retval;
        } else if (fontSize == 7) {
            retval = 6 * retval;
        } else if (fontSize == 8) {
            retval = 7 * retval;
        }

        return retval / dotsPerUnit + 1;
    }

    /**
     * Fits, aligns and positions one cell, first feeding vertically when barCodeHeight asks for
     * it. Every argument arrives as a string and is parsed here. Always returns true.
     */
    boolean printCell(String cellText, String align, String left, String barCodeHeight, String cellWidth) {

        /* Fit the cell text to the cell width, align it (right, center or left) and print it at the
        cell's absolute horizontal position */

        String fittedText;
        double currentLineHeight;
        double newXPos;
        double newYPos;
        double myLeft = 0;

        // -------------------
        if (align.equalsIgnoreCase("R")) {

            fittedText = fitToWidth(cellText, CUtil.StringToInt(cellWidth));
            // myLeft is the spare width in dots. For a width of 40 units, text of 30 units and 8
            // dots per unit, it is 80.
            myLeft = (CUtil.StringToDouble(cellWidth) - estimateTextWidth(fittedText)) * dotsPerUnit;

            if (myLeft > 0) {
                if ((myLeft + (CUtil.StringToDouble(left) * dotsPerUnit)) < 0) {
                    myLeft = 0;
                }
            }

        } else if (align.equalsIgnoreCase("C")) {

            fittedText = centerToWidth(cellText, CUtil.StringToInt(cellWidth));
            myLeft = (CUtil.StringToDouble(cellWidth) - estimateTextWidth(fittedText)) * dotsPerUnit;

            if (myLeft > 0) {
                if ((myLeft + (CUtil.StringToDouble(left) * dotsPerUnit)) < 0) {
                    myLeft = 0;
                }
            }

            // Half of the spare width centres the text, so the example above gives 40 dots.
            myLeft = myLeft / 2;

        } else {
            fittedText = fitToWidthTrimmed(cellText, CUtil.StringToInt(cellWidth));
        }

        String escapeChar = String.valueOf((char)27);

        int barcodeHeight;

        barcodeHeight = CUtil.StringToInt(barCodeHeight);

        // Zero or more feeds down to that position, -1 stays on the current line, and any other
        // negative value starts a new line.
        if (barcodeHeight >= 0) {
            newYPos = Math.floor(CUtil.StringToDouble(barCodeHeight) + baseY - xPosition);

            if (newYPos < 0) {
                newYPos = 0;
            }
            if (newYPos > 0) {

                while (newYPos > 0) {
                    // ESC 3 takes a single byte, so each feed is capped at 255 dots. At 8 dots per
                    // unit that is 31 units per step, so 70 units are fed as 31, 31 and 8.
                    currentLineHeight = Math.floor(255 / dotsPerUnit);
                    currentLineHeight = Math.min(currentLineHeight, newYPos);
                    appendText(escapeChar + "3" + encodeShort((int)(currentLineHeight * dotsPerUnit)) + "\n"); // set the offset
                    newYPos = newYPos -currentLineHeight;
                    // xPosition tracks the vertical distance already fed, so later cells feed only
                    // the remainder.
                    xPosition = xPosition + currentLineHeight;
                }

                appendText(escapeChar + "2"); // return offset back to default
            }

        } else if (barcodeHeight != -1) { // any other negative value advances to the next line

            appendText("\n");
        }

        // Set the cell absolute position

        newXPos = myLeft + ((CUtil.StringToDouble(left) + leftMargin) * dotsPerUnit);


        // ESC $ sets the absolute horizontal position in dots, sent as two bytes.
        appendText(escapeChar + "$" + encodeShort((int) newXPos));

        appendText(fittedText);

        return true;
    }

    /**
     * Emits the horizontal position immediately but returns the height, width and barcode commands
     * for the caller to send. Unsupported label types still emit the position.
     */
    String formatLabel(String labelText, int label, int xPos, int width, int yPos, int height, boolean readable, int correction, float magW, int magH, boolean shift, int boost) {

        String escapeChar = String.valueOf((char)27);
        String charGS = String.valueOf((char)29);

        // Set bar code height
        int barHeight = (int)(height * dotsPerUnit);

        // Each parameter is sent as a single char byte, so it is held within 255.
        if (barHeight < 0) {
            barHeight = 1;
        } else if (barHeight > 255) {
            barHeight = 255;
        }

        // Set bar code width
        if (correction < 1) {
            correction = 1;
        } else if (correction > 255) {
            correction = 255;
        }

        appendText(escapeChar + "$" + encodeShort((int)((xPos + leftMargin) * dotsPerUnit)));

        String headerString = charGS + "h" +  String.valueOf((char)barHeight);

        headerString = headerString + charGS + "w" + String.valueOf((char)correction);

        // The data length goes out as one byte, which limits the data to 255 characters.
        if (labelText.length() > 255) {
            labelText = CUtil.left(labelText, 255);
        }

        // GS k barcode command; types without a command print nothing
        switch (label) {

            case 1:
                return headerString + charGS + "k" + String.valueOf('I') + String.valueOf((char) labelText.length()) + labelText;

            case 2:
                return headerString + charGS + "k" + String.valueOf('E') + String.valueOf((char) labelText.length()) + labelText;

            case 3:
                return headerString + charGS + "k" + String.valueOf('H') + String.valueOf((char) labelText.length()) + labelText;

            case 4:
                return headerString + charGS + "k" + String.valueOf('F') + String.valueOf((char) labelText.length()) + labelText;

            case 5:
                return headerString + charGS + "k" + String.valueOf('G') + String.valueOf((char) labelText.length()) + labelText;

            case 9:
                return headerString + charGS + "k" + String.valueOf('C') + String.valueOf((char) labelText.length()) + labelText;

            default:
                return "";
        }
    }

    /**
     * Estimates text width in units as 9 or 12 dots per character times fontSize. "ABCD" in font B
     * at 8 dots per unit and size 2 gives 4*9/8*2 = 9.
     */
    double estimateTextWidth(String measureString) {

        double retval;

        if (this.fontName.startsWith("1") || this.fontName.startsWith("b") || this.fontName.startsWith("B")) {
            retval = 9;
        } else {
            retval = 12;
        }

        double retval2 = (measureString.length() * retval / this.dotsPerUnit) * this.fontSize;

        return retval2;
    }

    /**
     * Only values 0 to 65535 round-trip; 300 becomes bytes 44 and 1.
     */
    String encodeShort(int intVar) {
        // Low byte first, then high byte
        return String.valueOf((char)(intVar % 256)) + String.valueOf((char)(intVar / 256));
    }

    /**
     * Removes and returns from sText one line no wider than pageWidth units. A carriage return is
     * preferred when the text before it fits. Empty input returns "".
     */
    String nextLine(StringHolder sText, int pageWidth) {

        String reply;

        int nextMarker;
        int nextCR;
        int nextSpace;

        boolean crBreak;

        if (sText.value.equals("")) {
            reply = "";
        } else {

            nextCR = sText.value.indexOf(13);

            if ((nextCR >= 0) && (estimateTextWidth(CUtil.left(sText.value, nextCR)) <= pageWidth)) {

                reply = CUtil.left(sText.value, nextCR);
                sText.value = CUtil.substringFrom(sText.value, nextCR+1);

            } else {

                // The word wrap below keeps any carriage return inside the text still waiting to
                // be split.
                nextSpace = sText.value.indexOf(' ');

                if (nextSpace < 0) {

                    // No more spaces

                    reply = fitToWidthTrimmed(sText.value, pageWidth);
                    sText.value = "";

                } else {

                    reply = CUtil.left(sText.value, nextSpace);
                    sText.value = CUtil.substringFrom(sText.value, nextSpace+1);

                    if (estimateTextWidth(reply) > pageWidth) {

                        // A single word is wider than the page: cut it to fit

                        reply = fitToWidthTrimmed(reply, pageWidth);

                    } else {

                        // ------------------------------------
                        while (true) {

                            // Get next marker

                            nextMarker = sText.value.indexOf(' ');

                            // Greedily appends whole words until the next one would exceed
                            // pageWidth.
                            if (nextMarker < 0) {
                                crBreak = (estimateTextWidth(reply + " " + sText.value) > pageWidth);
                            } else {
                                crBreak = (estimateTextWidth(reply + " " + CUtil.left(sText.value, nextMarker)) > pageWidth);
                            }

                            if (crBreak) {

                                // CR break
                                break;
                                
                            } else {
                                
                                if (nextMarker < 0) {
                                    reply = reply + " " + sText.value;  // whole rest of string
                                    sText.value = "";
                                    break;
                                } else {
                                    reply = reply + " " + CUtil.left(sText.value, nextMarker);
                                    sText.value = CUtil.substringFrom(sText.value, nextMarker+1);
                                }
                            }
                        }
                    }
                }
            }
        }

        return reply;
    }

	// Writes a print layout to a PDF file through HPDFDOC.
	String fontPath;
	boolean bSublinhado;
	boolean bPintarReservado;
	boolean bPintarReservado2;
	boolean lSuprimirTags;
	int intReservado;
	String sLetraApar;
	double requestedPageLength;

	boolean generatePdf(String sFileEcf, StringHolder pdfPathOut, boolean firstPage, boolean exportImagem)
	{
		// From KitKat onward saveAsPdf does all the work, so everything below runs only on older
		// API levels.
		if   (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
			 return saveAsPdf(sFileEcf,pdfPathOut,firstPage,exportImagem);

        xPosition=0.0;
        active=true;
        bSublinhado=false;
        bPintarReservado=false;
        bPintarReservado2=false;
        lSuprimirTags=false;
        tagStack="";
        columnIndex=0;
        dateFormat="YYYY-MM-DD";
        timeFormat="HH:MM:SS";
        decimalSeparator=".";
        groupSeparator="";
		baseY=0.0;
		abortRequested=false;
		pageNumber=1;
		intReservado=0;
		lineSpacing2=0.0;
		passState=-1;
		selectedRow=-1;
		fontName="Times-Roman";
		italic=false;
		bold2=false;
		sLetraApar="";
		fontSize=10.0;
		color=-16777216;
		// Millimetres to PDF points (72 / 25.4): a 210 mm width becomes about 595.3 pt. A PR
		// command can replace it.
		scale=2.834645669291339;
		lineSpacing2=0.0;

        // Holds the arguments of one command, up to 60.
        String[] tokenArgs = new String[60];
        StringHolder commandOut = new StringHolder("");
        IntHolder argCount = new IntHolder(0);

        TextFileReader ecfReader = new TextFileReader(500);
        ecfReader.keyed=testMode;
        if (ecfReader.keyed) ecfReader.key ="xpto";

        if (!ecfReader.openDetectBom(sFileEcf))
        {
            logError(681,CDadosCarregados.buildPrinterMessage(0,sFileEcf,1,""));
            return false;
        }
        reader =ecfReader;

		StringHolder stringHolderNovoNome=new StringHolder("");
		StringHolder stringHolderNewTime=new StringHolder("");
		CUtil.getNow(stringHolderNovoNome,stringHolderNewTime);

		// With no output holder the placeholders are expanded in "UNDEFINED". The final path is
		// written back so the caller sees what was saved.
		String pdfPath2 =(pdfPathOut!=null?pdfPathOut.value:"UNDEFINED");

		pdfPath2 =pdfPath2.replace("[<DATE>]", stringHolderNovoNome.value );
		pdfPath2 =pdfPath2.replace("[<TIME>]", stringHolderNewTime.value);
		pdfPath2 =pdfPath2.replace("[<EXR>]", bmpPath );
		pdfPath2 =pdfPath2.replace("[<TIP>]", sourceText);
		pdfPath2 =pdfPath2.replace("[<TPD>]", sourceText);
		pdfPath2 =pdfPath2.replace("[<SER>]", serialNumber);
		pdfPath2 =pdfPath2.replace("[<NUM>]", numberText);
		pdfPath2 =pdfPath2.replace("[<PRINTER_TYPE>]", CUtil.IntToString(CDadosCarregados.printerModel));

        pdfPath2 =CUtil.toForwardSlashes(pdfPath2);

		if (pdfPathOut!=null) pdfPathOut.value= pdfPath2;

        pdfDoc = new HPDFDOC();
        if (!pdfDoc.Init())
        {
            logError(304,"ERROR: cannot create pdf object!");
            pdfDoc.Free();
            return false;
        }

        if (!pdfDoc.CreateFirstPage())
        {
            logError(305,"ERROR: cannot create pdf page!");
            pdfDoc.Free();
            return false;
        }

        applyFont();

        // The header commands are optional but only recognised in the order NI, PR, PP. Each one
        // that matches reads the next command.
        if (!processTag(commandOut,tokenArgs, argCount))
        {
            logError(306,CDadosCarregados.getPrinterMessage(4));
            pdfDoc.Free();
            return false;
        }

        // NI: number of copies
        if (commandOut.value.equalsIgnoreCase("NI"))
        {
            if (argCount.value!=1)
            {
                logError(307,CDadosCarregados.buildPrinterMessage(5,"NI",-1,""));
                pdfDoc.Free();
                return false;
            }
            // Only a negative count is taken from NI, so recursive calls for further copies keep
            // the decremented count instead of resetting it.
            if (repeatCount<0) repeatCount=CUtil.StringToInt(tokenArgs[0]);
            if (!processTag(commandOut,tokenArgs, argCount))
            {
                logError(308,CDadosCarregados.getPrinterMessage(4));
                pdfDoc.Free();
                return false;
            }
        }

        // A first-page run always produces exactly one copy; see the early return after saving.
        if (firstPage) repeatCount=1;

        // PR: unit conversion factor
        if (    commandOut.value.equalsIgnoreCase("PR")   )
        {
            // PR must come before PP, because PP multiplies its sizes by this factor.
            scale       =CUtil.StringToDouble(tokenArgs[0]);
            if (!processTag(commandOut,tokenArgs, argCount))
            {
                logError(309,CDadosCarregados.getPrinterMessage(4));
                pdfDoc.Free();
                return false;
            }
        }

        copyDefaultLabels();

        cursorX=0.0;
        cursorY=0.0;

        // PP: page size and margins
    	if (commandOut.value.equalsIgnoreCase("PP"))
    	{
            if (argCount.value!=6)
            {
                logError(310,CDadosCarregados.buildPrinterMessage(5,"PP",-1,""));
                pdfDoc.Free();
                return false;
            }
    		double dAux1=CUtil.StringToDouble(tokenArgs[0]);
    		double dAux2=CUtil.StringToDouble(tokenArgs[1]);
    		requestedPageLength   =dAux2;
            // A zero length is kept as requested but replaced by 560 for layout and page size.
            pageHeight            =(dAux2==0.0?560.0:dAux2);
    		pageWidth             =dAux1;
    		leftMargin      =CUtil.StringToDouble(tokenArgs[2]);
    		topMargin      =CUtil.StringToDouble(tokenArgs[3]);
            bottomMargin      =CUtil.StringToDouble(tokenArgs[5]);
            // Sizes are in millimetres: 210 x 297 with the default factor gives about 595.3 x
            // 841.9 pt.
            pdfDoc.SetPageSize( pageWidth*scale, pageHeight*scale);

            // The font is set again after the page size changes.
            applyFont();

            if (!processTag(commandOut,tokenArgs, argCount))
            {
                logError(311,CDadosCarregados.getPrinterMessage(4));
                pdfDoc.Free();
                return false;
            }
    	}
    	else
    	{
            // Without PP the page is A4 portrait with no margins.
            pageHeight=297.0;
            pageWidth=210.0;
            leftMargin=0.0;
            topMargin=0.0;
            bottomMargin=0.0;
            pdfDoc.SetPageSize( pageWidth*scale, pageHeight*scale);
            applyFont();
    	}

        // process commands until the end-of-file command
        while (!commandOut.value.equalsIgnoreCase("EF"))
        {

            if (!active)
            {

                if (!processTag(commandOut,tokenArgs, argCount))
                {
                    logError(316,CDadosCarregados.getPrinterMessage(10));
                    pdfDoc.Free();
                    return false;
                }
            }
            else
            {
                if (!processTag(commandOut,tokenArgs, argCount))
                {
                    logError(318,CDadosCarregados.getPrinterMessage(10));
                    pdfDoc.Free();
                    return false;
                }
            }

        }

        // When finalizing, the document is released without saving and the run counts as
        // successful.
        if (aborted)
        {
            pdfDoc.Free();
            pdfDoc=null;
            ecfReader.close2();
            return true;
        }

        if (!pdfDoc.Save(pdfPath2))
        {
            logError(319,"Error creating PDF file!");
            pdfDoc.Free();
            pdfDoc=null;
            ecfReader.close2();
            return false;
        }

        pdfDoc.Free();
        pdfDoc=null;
        ecfReader.close2();

		if (firstPage) return true;

        // generate the remaining copies
        repeatCount--;
        if (repeatCount>0) return generatePdf(sFileEcf,pdfPathOut,firstPage,exportImagem);

        return true;
	}

	// maps the font family and bold/italic flags to a standard PDF base font name
	void updateBaseFont()
	{
		String sUpper = fontName.toUpperCase();
		if (sUpper.indexOf("COURIER") >= 0) {
			if (bold2) {
				if (italic) {
					fontName = "Courier-BoldOblique";
				} else {
					fontName = "Courier-Bold";
				}
			} else if (italic) {
				fontName = "Courier-Oblique";
			} else {
				fontName = "Courier";
			}
		} else if (sUpper.indexOf("HELVETICA") < 0 && sUpper.indexOf("ARIAL") < 0) {
			if (sUpper.indexOf("TIMES") >= 0) {
				if (bold2) {
					if (italic) {
						fontName = "Times-BoldItalic";
					} else {
						fontName = "Times-Bold";
					}
				} else if (italic) {
					fontName = "Times-Italic";
				} else {
					fontName = "Times-Roman";
				}
			} else if (sUpper.indexOf("SYMBOL") >= 0) {
				fontName = "Symbol";
			} else if (sUpper.indexOf("ZAP") >= 0 || sUpper.indexOf("DINGBATS") >= 0) {
				fontName = "ZapfDingbats";
			}
		} else if (bold2) {
			if (italic) {
				fontName = "Helvetica-BoldOblique";
			} else {
				fontName = "Helvetica-Bold";
			}
		} else if (italic) {
			fontName = "Helvetica-Oblique";
		} else {
			fontName = "Helvetica";
		}
	}

	void applyFont()
	{
		// The bold and italic flags only take effect through this call.
		updateBaseFont();
		pdfDoc.SetPDFFont(fontPath, fontName, fontSize);
	}
}
