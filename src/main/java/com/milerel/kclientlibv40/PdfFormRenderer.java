package com.milerel.kclientlibv40;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.pdf.PdfDocument;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Holds the state of one print job and the byte buffer it builds. It sends that buffer to a
 * printer over TCP, Bluetooth or a serial port.
 */
public class PdfFormRenderer {

    CMyFormDlg formDialog = null;
    RemoteSessionClient output = null;
    PdfDocument pdfDocument = null;
    boolean pageOpen = false;
    PdfDocument.PageInfo pageInfo;
    PdfDocument.Page page;

    String charSet = "";
    boolean drawn = false;
    boolean testMode = false;
    String basePath = "";
    boolean debugMode = true;

    TextFileReader reader = null;
    String basePath2 = "";

    int fieldCount = 20;
    String[] bookmarkNames = new String[100];
    String[] cellTexts = new String[100];

    HPDFDOC pdfDoc = null;

    String bmpPath = "";
    String sourceText = "";
    String serialNumber = "";
    String numberText = "";

    int leftMarginValue = 0;
    int columnIndex = 0;

    int[][] charMap = new int[2][260];
    String dateFormat = "YYYY-MM-DD";
    String timeFormat = "HH:MM:SS";
    String decimalSeparator = ".";
    String groupSeparator = "";

    String carriageReturn = "\r";
    String commandEnd = "\n";
    String crlf = "\r\n";
    String lineEnding = "\r\n";

    int lineCount = 0;
    String imagePath = "";
    int pageCount = 1;
    boolean bold = false;
    boolean inPlaceholder = false;
    boolean suppressed = false;
    double fixedLength = 0;
    String tagStack = "";
    String fontStyle = "";
    int passState = -1;
    int selectedRow = -1;
    int pageNumber = 1;
    double xPosition = 0.0;
    double baseY = 0.0;
    boolean active = true;
    boolean autoFooter = false;
    int colorMode = 0;
    int repeatCount = -1;
    String outputBuffer = "";
    String accumulatedText = "";
    String fontName = "";
    String jobName = "";
    double fontSize = 10.0;
    double lineSpacing = 10.0;
    double columnPosition = 10.0;
    double dotsPerUnit = 8.0;

    double lineHeight = 0.0;
    double pageHeight = 0.0;
    double baseTop = 0.0;
    double pageWidth = 0.0;
    double leftMargin = 0.0;
    double topMargin = 0.0;
    double topMargin2 = 0.0;
    double bottomMargin = 0.0;
    double offsetX = 0.0;
    double offsetY = 0.0;
    double lineSpacing2 = 0.0;

    boolean underline = false;
    boolean bold2 = false;
    boolean italic = false;
    boolean strikeThrough = false;
    int color = 0xFF000000;
    double scale = 8.0;
    double cursorY = 0.0;
    boolean aborted = false;
    int pageTotal = 0;
    boolean hasPrintTag = false;
    boolean abortRequested = false;

    /**
     * These arrays take their length from fieldCount when the object is built, so fieldCount must
     * stay declared above them. Java runs field initializers in source order, and moving it below
     * would size every array 0. The same holds for bufCapacity and byteBufferSize above their
     * buffers.
     */
    int[] blockStates = new int[fieldCount];
    String[] destNames = new String[fieldCount];
    int[] backPositions = new int[fieldCount];
    String[] backTexts = new String[fieldCount];
    double[] sectionHeights = new double[fieldCount];
    boolean[] listActive = new boolean[fieldCount];
    boolean[] appendToText = new boolean[fieldCount];
    DataField[] sections = new DataField[fieldCount];

    int bufLength = 0;
    int bufCapacity = 8192;
    char[] charBuffer = new char[bufCapacity];

    StringHolder destRef = new StringHolder("");
    StringHolder detailHolder = new StringHolder("");

    int byteBufferSize = 8192;
    /**
     * Number of valid bytes in dataBuffer. The array length is byteBufferSize.
     */
    int byteCount = 0;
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
            sections[i] = new DataField();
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
            charSet = CUtil.intToString(rc) + ":" + message;
            if (debugMode) {
                CUtil.showMessage(charSet, formDialog);
            }
        } else {
            charSet = charSet + "\r\n" + CUtil.intToString(rc) + ":" + message;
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
        } else if (repeat || CDadosCarregados.printerType == -7) {
            result = generatePdf(path, redrawLabel, repeat, autoPrint);
        } else if (CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -21) {
            result = processTemplate(0, path, command);
        } else if (CDadosCarregados.printerType == -11 || CDadosCarregados.printerType == -12
                || CDadosCarregados.printerType == -13 || CDadosCarregados.printerType == -14) {
            pageCount = 1;
            StringHolder dateHolder = new StringHolder("");
            StringHolder timeHolder = new StringHolder("");
            CUtil.fillNowDateTime(dateHolder, timeHolder);
            // A name from the caller overrides the default file name for the image type.
            if (redrawLabel != null) {
                imagePath = redrawLabel.value;
            } else if (CDadosCarregados.printerType == -11) {
                imagePath = "UNDEFINED.BMP";
            } else if (CDadosCarregados.printerType == -12) {
                imagePath = "UNDEFINED.JPG";
            } else if (CDadosCarregados.printerType == -13) {
                imagePath = "UNDEFINED.GIF";
            } else if (CDadosCarregados.printerType == -14) {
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
            imagePath = imagePath.replace("[<PRINTER_TYPE>]", CUtil.intToString(CDadosCarregados.printerType));
            imagePath = CUtil.normalizePath(imagePath);
            // The resolved file name is handed back through redrawLabel.
            if (redrawLabel != null) {
                redrawLabel.value = imagePath;
            }
            result = printDocument(path, false, false, false, 0.0, false, "");
        } else if (CDadosCarregados.printerType == -3) {
            result = convertFile(path, command);
        } else if (CDadosCarregados.printerType == -4) {
            result = convertFile(path, command);
        } else if (CDadosCarregados.printerType == -5) {
            result = convertFile(path, command);
        } else if (CDadosCarregados.printerType == -15) {
            result = printZebraPages(path);
        } else if (CDadosCarregados.printerType == -16) {
            result = printZebraPages(path);
        } else if (CDadosCarregados.printerType == -17) {
            result = printZebraPages(path);
        } else if (CDadosCarregados.printerType == -18) {
            result = printNative(path, forcePrinter);
        } else if (CDadosCarregados.printerType == -20) {
            result = printZebra(path);
        } else if (CDadosCarregados.printerType == -23) {
            result = printPcl(path);
        } else if (CDadosCarregados.printerType == -24) {
            result = printEscGraphics(path);
        } else if (CDadosCarregados.printerType == -25 || CDadosCarregados.printerType == -29) {
            result = printEscRaster(path);
        } else if (CDadosCarregados.printerType == -26) {
            result = printBitmapJAsura(path);
        } else if (CDadosCarregados.printerType == -27) {
            result = printBitmapEsc(path);
        } else if (CDadosCarregados.printerType == -30) {
            result = printScript(path, command);
        } else if (CDadosCarregados.printerType == -31) {
            result = printEscBitmap(path);
        } else {
            result = true;
        }
        return result;
    }

    boolean openConnection(StringHolder error) {
        if (CDadosCarregados.connectionType == 5) {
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
            BluetoothSocket socket = CUtil.connectBluetoothSocket(adapter, device, CDadosCarregados.bluetoothConnectOption, error);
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
        byte[] bytes = CUtil.stringToBytes8Bit(text);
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
        if (CDadosCarregados.connectionType == 4 || CDadosCarregados.connectionType == 5) {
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
            BluetoothSocket socket = CUtil.connectBluetoothSocket(adapter, device, CDadosCarregados.bluetoothConnectOption, socketError);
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
                portPath = CUtil.findSerialPortPath(CUtil.StringToInt(CDadosCarregados.printerPort));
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
        if (CDadosCarregados.connectionType == 4 || CDadosCarregados.connectionType == 5) {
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
            if (CDadosCarregados.connectionType == 4 || CDadosCarregados.connectionType == 5) {
                error = new StringHolder("");
                if (openConnection(error)) {
                    break;
                } else if (attempt >= maxRetries) {
                    logError(195, CDadosCarregados.getText(15) + "\r\n" + error.value);
                    return false;
                }
            } else {
                error = new StringHolder("");
                if (openPort(error)) {
                    break;
                } else if (attempt >= maxRetries) {
                    logError(601, CDadosCarregados.getText(15) + "\r\n" + error);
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
                if (CDadosCarregados.connectionType == 4 || CDadosCarregados.connectionType == 5) {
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
            if (CDadosCarregados.connectionType == 4 || CDadosCarregados.connectionType == 5) {
                if (!writeBytes(dataBuffer, offset, remaining)) {
                    logError(198, CDadosCarregados.getText(21));
                    closeConnections();
                    return false;
                }
            } else {
                error = new StringHolder("");
                if (!writePortBytes(dataBuffer, offset, remaining, error)) {
                    logError(602, CDadosCarregados.getText(21) + "\r\n" + error.value);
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
        byte[] bytes = CUtil.stringToBytes8Bit(text);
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
        byte[] searchBytes = CUtil.stringToBytes8Bit(search);
        int searchLen = search.length();
        byte[] replaceBytes = CUtil.stringToBytes8Bit(replace);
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

}
