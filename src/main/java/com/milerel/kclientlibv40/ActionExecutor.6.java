/*
 * Runs script actions that write to or read from numbered connection slots, assign script
 * variables, and read or change project parameters and synchronization settings in the main
 * database. Every action takes a ScriptCommand, splits its parameter string into tokens, and
 * evaluates each token against that command's variables. Connection slots live in shared arrays on
 * CDadosCarregados: portHandles holds the kind of each slot, and the tcpSockets, udpSockets or
 * bluetoothConnections array holds the matching object. Each action ends by recording an error on
 * the command's error state or clearing it, and read results reach script variables through
 * form.SetTarget.
 */
package com.milerel.kclientlibv40;
import android.os.Handler;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class ActionExecutor {
    /**
     * Splits the top-level arguments of most actions here; the marker is a control character taken
     * from CDadosCarregados, so it cannot clash with ordinary text.
     */
    static final String argSeparator = CDadosCarregados.startOfTextChar;
    /**
     * assignTargets uses this separator to split its list into items, and fieldSeparator to split
     * each item into an index and an expression.
     */
    static final String itemSeparator = CDadosCarregados.endOfTransmitChar;
    static final String fieldSeparator = CDadosCarregados.enquiryChar;

    boolean pending = false;

    Handler handler;
    /**
     * Receives values read by actions through SetTarget, which stores them into the script
     * variables named by the command.
     */
    CMyFormDlg form;
    ConnectionState helper;


    /**
     * Sends text on slot SOCK(n) and returns false after recording an error; on success it clears
     * the error state, except that empty text sends nothing and returns true without touching it.
     * Slot kind 1 writes to the TCP output stream, kind 2 sends one datagram, and kind 3 writes to
     * the Bluetooth output stream.
     */
    boolean socketWrite(ScriptCommand c) {
        boolean retVal = true, binary = false;

        // The tokens are read in a fixed order: SOCK(n), the binary flag, the text, two ignored
        // tokens, the host and the port. The two skips keep the host and the port aligned with
        // their positions.
        CMyToken tok = new CMyToken(getParameter(c), argSeparator);
        int socketNumber = CUtil.StringToInt(evaluateText(CUtil.extractBetween("SOCK(", tok.GetNextToken(), ")"), getVars(c)));
        binary = evaluateText(tok.GetNextToken(), getVars(c)).equals("1");
        String text = evaluateString(tok.GetNextToken(), getVars(c));
        // two arguments not used by this action
        tok.GetNextToken();
        tok.GetNextToken();
        // The host and the port are used only by the UDP branch.
        String ipAddress = evaluateString(tok.GetNextToken(), getVars(c));
        int port = CUtil.StringToInt(evaluateText(tok.GetNextToken(), getVars(c)));

        InetSocketAddress addr = null;

        // Script slot numbers run from 1 to 10 and map to array indexes 0 to 9, so SOCK(3) uses
        // index 2.
        if (socketNumber < 1 || socketNumber > 10) {
            CDadosCarregados.setError(getErrorState(c), -701, "Invalid socket number!", "1.337", c.commandId);
            return false;
        } else {
            --socketNumber;
            // Any kind other than 1, 2 or 3 is written back to the shared array as 0, so later
            // checks only need to handle the four known values.
            if (CDadosCarregados.portHandles[socketNumber] != 1 && CDadosCarregados.portHandles[socketNumber] != 2 && CDadosCarregados.portHandles[socketNumber] != 3)
                CDadosCarregados.portHandles[socketNumber] = 0;
            // Rejects a slot that has no kind, or whose kind points to a null object in the
            // matching array.
            if (CDadosCarregados.portHandles[socketNumber] == 0 || // no socket connection open for the specified name
                    (CDadosCarregados.portHandles[socketNumber] == 1 && CDadosCarregados.tcpSockets[socketNumber] == null) ||
                    (CDadosCarregados.portHandles[socketNumber] == 2 && CDadosCarregados.udpSockets[socketNumber] == null) ||
                    (CDadosCarregados.portHandles[socketNumber] == 3 && CDadosCarregados.bluetoothConnections[socketNumber] == null)
            ) {
                CDadosCarregados.setError(getErrorState(c), -706, "Invalid socket or socket not connected!", "1.338", c.commandId);
                return false;
            } else {
                // In binary mode the text holds escaped control characters, and they are turned
                // back into raw characters before the text is converted to 8-bit bytes.
                if (binary)
                    text = CUtil.unescapeControlChars(text);
                int intVal = text.length();
                // intVal counts characters, and it equals the byte count because stringToBytes8Bit
                // is assumed to give one byte per character.
                if (intVal > 0) {
                    byte[] data = CUtil.stringToBytes8Bit(text);
                    String errorKind = "";
                    if (CDadosCarregados.portHandles[socketNumber] == 1) {
                        OutputStream clStream = null;
                        try {
                            clStream = CDadosCarregados.tcpSockets[socketNumber].getOutputStream();
                        } catch (IOException e) {
                            CDadosCarregados.setError(getErrorState(c), -707, "Unable to retrieve socket Output Stream!\r\n" + e.getMessage(), "1.1649", c.commandId);
                            return false;
                        }
                        try {
                            // Writes exactly intVal bytes of data. A failure here returns false at
                            // once, before the shared error check at the end.
                            clStream.write(data, 0, intVal);
                        } catch (Exception e) {
                            errorKind = "Error writing to socket!\r\n" + e.getMessage();
                            return false;
                        }
                        // A failed flush is ignored, so the write still counts as a success.
                        try {
                            clStream.flush();
                        } catch (IOException e) {
                        }
                    } else if (CDadosCarregados.portHandles[socketNumber] == 2) {
                        // A non-empty host is parsed by hand as a dotted IPv4 literal, and any
                        // part that is not a valid literal falls back to a name lookup. An empty
                        // host sends to the socket's own connected peer.
                        boolean gotAddress = false;
                        if (!ipAddress.equals("")) {
                            byte bArr[] = new byte[4];
                            int dotpos = ipAddress.indexOf('.');
                            if (dotpos > 0) {
                                String s1 = CUtil.left(ipAddress, dotpos);
                                if (!s1.equals("") && CUtil.isDigits(s1, s1.length()) && CUtil.StringToInt(s1) >= 0 && CUtil.StringToInt(s1) <= 255) {
                                    bArr[0] = (byte) CUtil.StringToInt(s1);
                                    int dotpos2 = ipAddress.indexOf('.', dotpos + 1);
                                    if (dotpos2 > 0) {
                                        s1 = CUtil.mid(ipAddress, dotpos + 1, dotpos2 - dotpos - 1);
                                        if (!s1.equals("") && CUtil.isDigits(s1, s1.length()) && CUtil.StringToInt(s1) >= 0 && CUtil.StringToInt(s1) <= 255) {
                                            bArr[1] = (byte) CUtil.StringToInt(s1);
                                            int dotpos3 = ipAddress.indexOf('.', dotpos2 + 1);
                                            if (dotpos3 > 0) {
                                                s1 = CUtil.mid(ipAddress, dotpos2 + 1, dotpos3 - dotpos2 - 1);
                                                if (!s1.equals("") && CUtil.isDigits(s1, s1.length()) && CUtil.StringToInt(s1) >= 0 && CUtil.StringToInt(s1) <= 255) {
                                                    bArr[2] = (byte) CUtil.StringToInt(s1);
                                                    // Everything after the third dot becomes the last
                                                    // part, so "10.0.0.1.5" leaves "1.5", which is not
                                                    // all digits, and the host is then looked up by name
                                                    // instead.
                                                    s1 = CUtil.substringFrom(ipAddress, dotpos3 + 1);
                                                    if (!s1.equals("") && CUtil.isDigits(s1, s1.length()) && CUtil.StringToInt(s1) >= 0 && CUtil.StringToInt(s1) <= 255) {
                                                        bArr[3] = (byte) CUtil.StringToInt(s1);
                                                        gotAddress = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (gotAddress) {
                                try {
                                    // getByAddress takes the four raw bytes directly, so no DNS
                                    // lookup happens for a literal address.
                                    addr = new InetSocketAddress(InetAddress.getByAddress(bArr), port);
                                } catch (UnknownHostException e) {
                                    CDadosCarregados.setError(getErrorState(c), -702, "Unable to connect to host!\r\n" + e.getMessage(), "1.1654", c.commandId);
                                    return false;
                                }
                            } else {
                                try {
                                    // Resolves host names, and also any string that failed the
                                    // literal parse; an unresolvable name reports -702.
                                    addr = new InetSocketAddress(InetAddress.getByName(ipAddress), port);
                                } catch (UnknownHostException e) {
                                    CDadosCarregados.setError(getErrorState(c), -702, "Unable to connect to host!\r\n" + e.getMessage(), "1.332", c.commandId);
                                    return false;
                                }
                            }
                        } else {
                            try {
                                // For an unconnected DatagramSocket, getPort returns -1, which the
                                // InetSocketAddress constructor rejects, so that case lands in the
                                // general catch as -702.
                                addr = new InetSocketAddress(CDadosCarregados.udpSockets[socketNumber].getInetAddress(), CDadosCarregados.udpSockets[socketNumber].getPort());
                            } catch (Exception e) {
                                CDadosCarregados.setError(getErrorState(c), -702, "Unable to connect to host!\r\n" + e.getMessage(), "1.1655", c.commandId);
                                return false;
                            }
                        }
                        DatagramPacket dgram = null;
                        try {
                            // keeps the handler valid where the constructor declares no checked exception
                            if (false) {
                                throw (SocketException) null;
                            }
                            // The packet sends the first intVal bytes of data to addr.
                            dgram = new DatagramPacket(data, intVal, addr);
                        } catch (SocketException e) {
                            CDadosCarregados.setError(getErrorState(c), -702, "Unable to create datagram packet!\r\n" + e.getMessage(), "1.1656", c.commandId);
                            return false;
                        }
                        try {
                            // A failed send does not return here; it sets errorKind, which the
                            // shared check below turns into error -707 and a false result.
                            CDadosCarregados.udpSockets[socketNumber].send(dgram);
                            errorKind = "";
                        } catch (IOException e) {
                            errorKind = "Error writing to socket!\r\n" + e.getMessage();
                        }
                    } else if (CDadosCarregados.portHandles[socketNumber] == 3) {
                        OutputStream clStream = null;
                        try {
                            clStream = CDadosCarregados.bluetoothConnections[socketNumber].getOutputStream();
                        } catch (Exception e) {
                            CDadosCarregados.setError(getErrorState(c), -707, "Port not open or not available\r\n" + e.getMessage(), "1.1762", c.commandId);
                            return false;
                        }
                        try {
                            // This branch writes the whole converted text with no explicit length
                            // and no flush.
                            clStream.write(CUtil.stringToBytes8Bit(text));
                        } catch (Exception e) {
                            CDadosCarregados.setError(getErrorState(c), -707, "Error writing to port!\r\n" + e.getMessage(), "1.1767", c.commandId);
                            return false;
                        }
                    }
                    // errorKind can only be non-empty at this point through the UDP send path,
                    // because the other branches return before reaching this check.
                    if (!errorKind.equals("")) {
                        CDadosCarregados.setError(getErrorState(c), -707, errorKind, "1.339", c.commandId);
                        retVal = false;
                    } else {
                        CDadosCarregados.clearError(getErrorState(c));
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Reads from slot SOCK(n) into the script variable named by the fourth token, and returns
     * false after recording an error. When the result is true, the target variable is assigned
     * even if nothing was read, in which case it receives an empty string.
     */
    boolean socketRead(ScriptCommand c) {
        boolean retVal = true, binary;

        CMyToken tok = new CMyToken(getParameter(c), argSeparator);
        // The tokens are read in order: SOCK(n), the binary flag, the wait time in milliseconds,
        // the target variable, and two optional variable names that receive the UDP sender's
        // address and port.
        int socketNumber = CUtil.StringToInt(evaluateText(CUtil.extractBetween("SOCK(", tok.GetNextToken(), ")"), getVars(c)));
        binary = evaluateText(tok.GetNextToken(), getVars(c)).equals("1");
        int waitTime = CUtil.StringToInt(evaluateText(tok.GetNextToken(), getVars(c)));
        String targetVar = tok.GetNextToken();
        String ipAddressVar = tok.GetNextToken();
        String portVar = tok.GetNextToken();

        if (socketNumber < 1 || socketNumber > 10) {
            CDadosCarregados.setError(getErrorState(c), -701, "Invalid socket number!", "1.341", c.commandId);
            return false;
        } else {
            --socketNumber;
            if (CDadosCarregados.portHandles[socketNumber] != 1 && CDadosCarregados.portHandles[socketNumber] != 2 && CDadosCarregados.portHandles[socketNumber] != 3)
                CDadosCarregados.portHandles[socketNumber] = 0;
            if (CDadosCarregados.portHandles[socketNumber] == 0 || // no socket connection open for the specified name
                    (CDadosCarregados.portHandles[socketNumber] == 1 && CDadosCarregados.tcpSockets[socketNumber] == null) ||
                    (CDadosCarregados.portHandles[socketNumber] == 2 && CDadosCarregados.udpSockets[socketNumber] == null) ||
                    (CDadosCarregados.portHandles[socketNumber] == 3 && CDadosCarregados.bluetoothConnections[socketNumber] == null)
            ) {
                CDadosCarregados.setError(getErrorState(c), -706, "Invalid socket or socket not connected!", "1.342", c.commandId);
                return false;
            } else {
                String readText = "";
                int bytesRead = 1;
                // A single read or datagram takes at most 8192 bytes, and longer TCP or Bluetooth
                // input is collected over several loop passes.
                final int MAX_RECBUFF = 8192;
                byte[] recData = new byte[MAX_RECBUFF];
                // startTicks sets the start of the whole wait window, and every remaining-time
                // calculation below is measured from it.
                long startTicks = CUtil.uptimeMillis(), endTicks = CUtil.uptimeMillis();
                if (CDadosCarregados.portHandles[socketNumber] == 1) {
                    InputStream clStream = null;
                    try {
                        clStream = CDadosCarregados.tcpSockets[socketNumber].getInputStream();
                    } catch (IOException e) {
                        CDadosCarregados.setError(getErrorState(c), -707, "Unable to retrieve socket Input Stream!\r\n" + e.getMessage(), "1.1650", c.commandId);
                        return false;
                    }
                    // count holds consecutive reads that brought no data, through a timeout, end
                    // of stream or error. Receiving data resets it to 0, and two empty reads in a
                    // row after data has arrived end the loop.
                    int count = 0;
                    retVal = true;
                    do {
                        // The loop keeps reading while nothing has been received, while the last
                        // read brought data, or while fewer than two empty reads have happened.
                        // For example, with a 3000 ms wait and data arriving at 500 ms, the next
                        // two reads each time out after 250 ms, and then the loop stops at about
                        // 1000 ms.
                        if (readText.length() == 0 || bytesRead > 0 || count < 2) {
                            // (Re-)Try additional read
                            try {
                                // The socket timeout is the time left in the window. With a wait
                                // time of 0 or less, this comes out at 0 or less and is clamped to
                                // 1 ms.
                                long millis = (long) waitTime - (CUtil.uptimeMillis() - startTicks);
                                if (millis <= 0) millis = 1; // read timeout must be greater than 0 (it means infinity)
                                // Until the first data arrives, a read may use the full remaining
                                // time; after that, each read waits at most 250 ms so that
                                // trailing data is gathered without holding for the whole window.
                                if (readText.equals(""))
                                    CDadosCarregados.tcpSockets[socketNumber].setSoTimeout((int) millis);
                                else
                                    CDadosCarregados.tcpSockets[socketNumber].setSoTimeout(Math.min(250, (int) millis));
                                bytesRead = clStream.read(recData, 0, MAX_RECBUFF);
                                // End of stream before any data counts as a lost connection
                                // (-710). After data has arrived it is treated as an empty read,
                                // so the text collected so far is still returned.
                                if (bytesRead == -1) {
                                    if (readText.length() == 0) {
                                        CDadosCarregados.setError(getErrorState(c), -710, "Connection lost!\r\nThe connection was closed by the peer!", "1.1431", c.commandId);
                                        return false;
                                    } else // connection was closed
                                    {
                                        bytesRead = 0;
                                        ++count;
                                    }
                                }
                            } catch (SocketTimeoutException e) {
                                // A timeout is not an error; it only counts toward the two empty
                                // reads that end the collection.
                                ++count;
                                bytesRead = 0;
                            } catch (Exception e) {
                                // For any other failure, a second consecutive error while nothing
                                // has been received reports -708. Once some data is held, errors
                                // only count toward ending the loop.
                                bytesRead = 0;
                                if (++count > 1 && readText.equals("")) {
                                    CDadosCarregados.setError(getErrorState(c), -708, "Connection lost or read error!\r\n" + e.getMessage(), "1.1432", c.commandId);
                                    return false;
                                }
                            }
                            // Binary mode escapes the raw bytes into text, and text mode converts
                            // them directly into a string.
                            if (bytesRead > 0) {
                                if (binary)
                                    readText += CUtil.escapeBytes(recData, bytesRead);
                                else
                                    readText += CUtil.bytesToString(recData, bytesRead);
                                count = 0;
                            }
                        } else
                            break;
                    } while (waitTime <= 0 || CUtil.uptimeMillis() - startTicks <= waitTime);
                } else if (CDadosCarregados.portHandles[socketNumber] == 2) {
                    // UDP takes exactly one datagram, waiting up to waitTime milliseconds. In Java
                    // a timeout of 0 means the receive waits with no limit.
                    bytesRead = 0;
                    DatagramPacket dgram = new DatagramPacket(recData, MAX_RECBUFF);
                    retVal = true;
                    try {
                        CDadosCarregados.udpSockets[socketNumber].setSoTimeout(waitTime);
                        CDadosCarregados.udpSockets[socketNumber].receive(dgram);
                        // A timeout or other IOException skips this line and leaves bytesRead at
                        // 0, so the target receives an empty string and the action still succeeds.
                        bytesRead = dgram.getLength();
                    } catch (IOException e) {
                    }
                    if (retVal && bytesRead > 0) {
                        if (binary)
                            readText += CUtil.escapeBytes(dgram.getData(), bytesRead);
                        else
                            readText += CUtil.bytesToString(dgram.getData(), bytesRead);
                        // The sender's address and port are stored only when their variable names
                        // were given. The port is passed with false as the fourth argument, where
                        // the address and the text pass true.
                        if (!ipAddressVar.equals("")) form.SetTarget(ipAddressVar, dgram.getAddress().getHostAddress(), true, true, getVars(c));
                        if (!portVar.equals("")) form.SetTarget(portVar, CUtil.intToString(dgram.getPort()), true, false, getVars(c));
                    } else readText = "";
                } else if (CDadosCarregados.portHandles[socketNumber] == 3) {
                    // The Bluetooth stream is polled instead of read with a timeout, so the wait
                    // window and the break test below decide when to stop.
                    InputStream clStream = null;
                    try {
                        clStream = CDadosCarregados.bluetoothConnections[socketNumber].getInputStream();
                    } catch (Exception e) {
                        CDadosCarregados.setError(getErrorState(c), -708, "Socket not open or not available\r\n" + e.getMessage(), "1.1763", c.commandId);
                        return false;
                    }
                    int count = 0;
                    retVal = true;
                    bytesRead = 1;
                    do {
                        // Stops once data has been received and a poll finds no more data, or
                        // after two consecutive errors.
                        if ((!readText.equals("") && bytesRead <= 0) || count >= 2) break;
                        // (Re-)Try additional read
                        try {
                            // read is called only when available() reports buffered bytes.
                            // Otherwise the loop sleeps 100 ms, so an idle wait checks the stream
                            // about ten times a second.
                            if (clStream.available() > 0)
                                bytesRead = clStream.read(recData, 0, MAX_RECBUFF);
                            else {
                                bytesRead = 0;
                                CUtil.sleepMillis(100);
                            }
                        } catch (Exception e) {
                            // A first error waits 250 ms and tries again. A second consecutive
                            // error reports -708 whether or not data was already received, which
                            // differs from the TCP path.
                            ++count;
                            if (count == 1) {
                                CUtil.sleepMillis(250);
                                bytesRead = 0;
                            } else {
                                if (count > 1) {
                                    CDadosCarregados.setError(getErrorState(c), -708, "Error reading from a socket!\r\n" + e.getMessage(), "1.164", c.commandId);
                                    return false;
                                }
                                bytesRead = 0;
                            }
                        }
                        if (bytesRead > 0) {
                            if (binary)
                                readText += CUtil.escapeBytes(recData, bytesRead);
                            else
                                readText += CUtil.bytesToString(recData, bytesRead);
                            count = 0;
                        }
                    } while (waitTime <= 0 || CUtil.uptimeMillis() - startTicks <= waitTime);
                }
                // retVal stays true on every branch that reaches this point, because failures
                // return earlier.
                if (retVal) {
                    form.SetTarget(targetVar, readText, true, true, getVars(c));
                    CDadosCarregados.clearError(getErrorState(c));
                }
            }
        }
        return retVal;
    }

    /**
     * Sets script variables directly from a list of items. Each item holds a 1-based variable
     * number and an expression that is evaluated as a string.
     */
    void assignTargets(ScriptCommand c) {
        CMyToken tok = new CMyToken(getParameter(c), itemSeparator);
        while (tok.HasTokens()) {
            String s = tok.GetNextToken();
            CMyToken tok1 = new CMyToken(s, fieldSeparator);
            // The script numbers variables from 1 while setVariableValue takes a 0-based index, so
            // an item numbered 3 writes slot 2.
            int idx = CUtil.StringToInt(tok1.GetNextToken()) - 1;
            String value = evaluateString(tok1.GetNextToken(), getVars(c));
            CDadosCarregados.setVariableValue(idx, value);
        }
    }


    /**
     * Saves a project parameter to the main database. After a successful save, it also updates the
     * in-memory copy of that parameter, where one exists, so the new setting takes effect without
     * a reload.
     */
    void setProjectParameter(ScriptCommand c) {
        CMyToken tok = new CMyToken(getParameter(c), argSeparator);
        String parameter = tok.GetNextToken();

        String value;

        // Only CURRENCY_DECIMAL_PLACES and PRJ_IDLE_TIME are evaluated with evaluateText, and
        // every other parameter is evaluated as a string.
        boolean isNumeric = false;
        if (parameter.equalsIgnoreCase("CURRENCY_DECIMAL_PLACES"))
            isNumeric = true;
        else if (parameter.equalsIgnoreCase("PRJ_IDLE_TIME")) isNumeric = true;

        if (isNumeric)
            value = evaluateText(tok.GetNextToken(), getVars(c));
        else value = evaluateString(tok.GetNextToken(), getVars(c));

        DbCursor cursor = new DbCursor(CDadosCarregados.mainDatabase);

        // On a failed save the cursor's lastError is added to the message, and none of the
        // in-memory values are changed.
        if (!CUtil.saveParameter(cursor, parameter, value, true)) {
            CDadosCarregados.setError(getErrorState(c), -1, "Error setting project parameter!\r\n" + cursor.lastError, "1.1791", c.commandId);
        } else {
            if (parameter.equalsIgnoreCase("MIS_PRODUCT_CODE"))  // update terminal model
            {
                // The terminal model is reloaded from the database only when the command belongs
                // to the main project, and an empty stored code falls back to "KC40".
                if (getSubProjectPrefix(c).equals("")) { // only for the main project
                    CDadosCarregados.terminalModel = CUtil.loadParameter(cursor, "MIS_PRODUCT_CODE", null);
                    if (CDadosCarregados.terminalModel.equals("")) CDadosCarregados.terminalModel = "KC40";
                }
            } else if (parameter.toUpperCase().startsWith("PUSH_NOTIFICATION"))
                CDadosCarregados.previousDialog.refreshPushNotifications();
            else if (parameter.equalsIgnoreCase("DECIMAL_SEPARATOR"))
                CDadosCarregados.decimalSeparator = value;
            else if (parameter.equalsIgnoreCase("THOUSAND_SEPARATOR"))
                CDadosCarregados.thousandSeparator = value;
            else if (parameter.equalsIgnoreCase("CURRENCY_SYMBOL"))
                CDadosCarregados.currencySymbol = value;
            else if (parameter.equalsIgnoreCase("CURRENCY_DECIMAL_PLACES"))
                CDadosCarregados.currencyDecimalPlaces = CUtil.StringToInt(value);
            else if (parameter.equalsIgnoreCase("PRJ_IDLE_TIME"))
                CDadosCarregados.projectIdleTime = CUtil.StringToInt(value);
            // The error is cleared after any successful save, including parameters that have no
            // in-memory copy.
            CDadosCarregados.clearError(getErrorState(c));
        }
    }


    /**
     * Loads one parameter from the synchronization configuration into a script variable. The
     * optional third token PRJ(name) picks which project's table is read.
     */
    void readSyncConfig(ScriptCommand c) {
        CMyToken tok = new CMyToken(getParameter(c), argSeparator);
        String parameter = tok.GetNextToken();
        String targetVar = tok.GetNextToken();

        // The main project's name maps to the empty prefix, and any other name becomes "name." for
        // use before the table name. With no PRJ token, the prefix stays empty, unlike in
        // updateSyncConfig.
        String subProjectPrefix = CUtil.extractBetween("PRJ(", tok.GetNextToken(), ")");
        if (!subProjectPrefix.equals("")) {
            // Convert the project name to the sub-project prefix
            if (subProjectPrefix.equals(CDadosCarregados.mainProjectName))
                subProjectPrefix = "";
            else
                subProjectPrefix += ".";
        }

        boolean isNumeric = false;
        if (parameter.equalsIgnoreCase("CURRENCY_DECIMAL_PLACES")) isNumeric = true;
        else if (parameter.equalsIgnoreCase("PRJ_IDLE_TIME")) isNumeric = true;

        // loadParameterFromTable sets result.value to true on failure, so a true value here means
        // an error.
        BoolRef result = new BoolRef(false);
        DbCursor cursor = new DbCursor(CDadosCarregados.mainDatabase);
        String value = CUtil.loadParameterFromTable(cursor, parameter, subProjectPrefix, result);
        if (result.value) {
            CDadosCarregados.setError(getErrorState(c), -1, "Error reading synchronization configuration!\r\n" + cursor.lastError, "1.1792", c.commandId);
        } else {
            // The fourth argument is false only for the two numeric parameters.
            form.SetTarget(targetVar, value, true, isNumeric == false, getVars(c));
            CDadosCarregados.clearError(getErrorState(c));
        }
    }


    /**
     * Changes one field of a synchronization configuration row. The tokens are SYN(key), the field
     * number from 1 to 16, the value expression and an optional PRJ(name). The numeric check runs
     * before any database access; the existence check, update, commit, new exclusive transaction
     * and timestamp follow in that order.
     */
    void updateSyncConfig(ScriptCommand c) {
        CMyToken tok = new CMyToken(getParameter(c), argSeparator);
        String synKey = CUtil.extractBetween("SYN(", tok.GetNextToken(), ")");
        int field = CUtil.StringToInt(tok.GetNextToken());
        String value = tok.GetNextToken();

        // numType 1 marks a numeric value that goes into the SQL unquoted, and 0 marks a string
        // that is quoted.
        int numType = 0;
        // Without PRJ, the prefix comes from the command's own project, so the update goes to the
        // table that project uses.
        String subProjectPrefix = CUtil.extractBetween("PRJ(", tok.GetNextToken(), ")");
        if (!subProjectPrefix.equals("")) {
            // Convert the project name to the sub-project prefix
            if (subProjectPrefix.equals(CDadosCarregados.mainProjectName))
                subProjectPrefix = "";
            else
                subProjectPrefix += ".";
        } else
            subProjectPrefix = getSubProjectPrefix(c);

        switch (field) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 11:
            case 12:
            case 13:
            case 15:
            case 16:
                numType = 1;
                value = evaluateText(value, getVars(c));
                // An empty numeric value becomes "0" rather than failing the pattern check.
                if (value.equals("")) value = "0";
                // Accepts an optionally signed decimal with at most one dot, such as "-12", "3.5"
                // or ".5". Forms such as "1e3" or "5." are rejected with -103 before the database
                // is touched.
                if (!value.matches("[-+]?[0-9]*\\.?[0-9]+")) {
                    CDadosCarregados.setError(getErrorState(c), -103, "Error updating synchronization configuration!\r\nInvalid numeric value!", "1.437", c.commandId);
                    return;
                }
                break;
            default:
                // Fields 10 and 14 are decoded with the user name before evaluation and encoded
                // again after it, so the stored value keeps the encoded form.
                value = evaluateString(field == 10 || field == 14 ? CUtil.additiveDecode(value, CDadosCarregados.userName, true) : value, getVars(c));
                if (field == 10 || field == 14) value = CUtil.additiveEncode(value, CDadosCarregados.userName, true);
        }

        // This query only checks that row SYNNUM = key exists before the update, and it reports
        // -404 when the row is missing.
        String sql = "Select SYNDSC From " + subProjectPrefix + "MFSYN Where SYNNUM = " + synKey;
        DbCursor cursor = new DbCursor(CDadosCarregados.mainDatabase);
        if (!cursor.execute(sql))
            CDadosCarregados.setError(getErrorState(c), -403, "Error reading synchronization configuration!\r\n" + cursor.lastError, "1.435", c.commandId);
        else {
            cursor.moveFirst();
            if (cursor.isEof())
                CDadosCarregados.setError(getErrorState(c), -404, "Synchronization configuration not found on the data base!", "1.436", c.commandId);
            else {
                // Maps the field number to its MFSYN column. For example, 11 maps to SYNTMO, and
                // it is one of the numeric fields checked above.
                String fieldName = "";
                switch (field) {
                    case 1:
                        fieldName = "SYNPRT";
                        break;
                    case 2:
                        fieldName = "SYNBDR";
                        break;
                    case 3:
                        fieldName = "SYNPAR";
                        break;
                    case 4:
                        fieldName = "SYNDTB";
                        break;
                    case 5:
                        fieldName = "SYNSTB";
                        break;
                    case 6:
                        fieldName = "SYNSRV";
                        break;
                    case 7:
                        fieldName = "SYNNOM";
                        break;
                    case 8:
                        fieldName = "SYNTEL";
                        break;
                    case 9:
                        fieldName = "SYNUSR";
                        break;
                    case 10:
                        fieldName = "SYNPWD";
                        break;
                    case 11:
                        fieldName = "SYNTMO";
                        break;
                    case 12:
                        fieldName = "SYNTNT";
                        break;
                    case 13:
                        fieldName = "SYNTMW";
                        break;
                    case 14:
                        fieldName = "SYNMPW";
                        break;
                    case 15:
                        fieldName = "SYNCMG";
                        break;
                    case 16:
                        fieldName = "SYNENC";
                        break;
                }
                // For string values, single quotes are doubled, so O'Hara is written as 'O''Hara'.
                if (!cursor.execute("Update " + subProjectPrefix + "MFSYN Set " + fieldName + "=" + (numType == 0 ? "'" + value.replace("'", "''") + "'" : value) + " Where SYNNUM = " + synKey))
                    CDadosCarregados.setError(getErrorState(c), -103, "Error updating synchronization configuration!\r\n" + cursor.lastError, "1.437", c.commandId);
                else if (!cursor.commit())
                    CDadosCarregados.setError(getErrorState(c), -106, "Error commiting transaction!\r\n" + cursor.lastError, "1.438", c.commandId);
                else if (!cursor.beginExclusiveTransaction())
                    CDadosCarregados.setError(getErrorState(c), -105, "Error initializing exclusive transaction on project database!\r\n" + cursor.lastError, "1.439", c.commandId);
                else {
                    StringRef d = new StringRef(""), t = new StringRef("");
                    CUtil.fillNowDateTime(d, t);
                    // The timestamp is the current date string followed directly by the time
                    // string from fillNowDateTime, and it is set only after every database step
                    // has succeeded.
                    CDadosCarregados.syncConfigTimestamp = d.value + t.value;
                    CDadosCarregados.clearError(getErrorState(c));
                }
            }
        }
        // Every path that creates the cursor reaches this close. Only the invalid-number return
        // leaves earlier, before any cursor exists.
        cursor.close();
    }

}
