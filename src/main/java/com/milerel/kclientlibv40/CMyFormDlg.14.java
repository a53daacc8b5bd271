package com.milerel.kclientlibv40;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.os.Handler;
import android.view.KeyEvent;

public class CMyFormDlg extends Activity {
    static final String tokenDelimiter = CDadosCarregados.startOfTextChar;
    static final String argSeparator = CDadosCarregados.endOfTransmitChar;
    public int formId;
    private final BroadcastReceiver bluetoothReceiver;
    final Handler uiHandler;
    KeyEvent lastKeyEvent;
    /**
     * runRepeatedCommand alternates between entries 0 and 1, so this array needs at least two
     * entries.
     */
    int counters[];
    /**
     * Number of color switches runRepeatedCommand performs. Any value of zero or less is stored as
     * -1, which repeats until stopped.
     */
    int lastError;
    /**
     * Milliseconds the repeat worker sleeps between color switches.
     */
    int pendingIndex;
    /**
     * Stop flag for runRepeatedCommand, checked once per step. It must be false before the worker
     * starts, or the loop exits at once.
     */
    boolean busy3;
    /**
     * Set by configureScanSlot. While it is false, stopRepeatedCommand does nothing.
     */
    boolean cancelled;
    /**
     * Set by runRepeatedCommand while its loop runs; stopRepeatedCommand polls it and returns only
     * after the worker clears it.
     */
    boolean closing2;
    int backgroundColor;
    boolean isVisibleOnStart;
    CMyFormDlg parentForm;
    volatile boolean resultDone;
    PageLayout controlList;
    volatile TextOptions currentResult;
    boolean paused;
    boolean showHints;
    boolean cellSelectionMode;
    boolean editable;
    private BroadcastReceiver dataReceiver;
    volatile int pendingCode;
    boolean started;
    boolean active2;
    Runnable pendingAction;
    int errorCount;
    ConnectionState calculator;
    boolean finishing;
    boolean restarted;
    boolean launchPending;
    boolean pendingReset;
    boolean dataLoaded;
    boolean editText;
    int addedViewCount;
    boolean checkedState;
    boolean dataReady;
    boolean dirty;
    boolean visible2;
    boolean layoutStarted;
    int coordIndex;
    boolean isLocked;
    boolean resumed;

    void dispatchCommand(StateSnapshot command) {
        // Dispatches on the stored numeric mode. Any value not listed takes the symbology-listing
        // branch.
        if (CDadosCarregados.errorCount == 1) {
            readEmdkStrings(command);
        } else if (CDadosCarregados.errorCount == 2) {
            readPeripheralStrings(command);
        } else if (CDadosCarregados.errorCount == 4) {
            collectValues(command);
        } else if (CDadosCarregados.errorCount == 6) {
            readNetworkValues(command);
        } else if (CDadosCarregados.errorCount == 7) {
            readDatalogicStrings(command);
        } else if (CDadosCarregados.errorCount == 10) {
            readSerialValues(command);
        } else if (CDadosCarregados.errorCount == 11) {
            readAllCodes(command);
        } else if (CDadosCarregados.errorCount == 12) {
            readScannerValues(command);
        } else if (CDadosCarregados.errorCount == 14) {
            rejectSerialUnsupported3(command);
        } else if (CDadosCarregados.errorCount == 15) {
            readTcpValues(command);
        } else if (CDadosCarregados.errorCount == 16) {
            runGetStrings(command);
        } else {
            // Lists the codes of the enabled barcode symbologies
            CMyToken st = new CMyToken(getFieldName(command), tokenDelimiter);
            String n = st.GetNextToken();
            String num = st.GetNextToken();
            String sepStr = CalculaExpressaoStr(st.GetNextToken(), getVars(command));
            sepStr = CUtil.unescape(sepStr);
            // An empty separator expression falls back to a carriage return.
            if (sepStr.equals(""))
                sepStr = "\r";

            // Formats are matched as substrings of this string.
            String symbs = CDadosCarregados.currentMenu;
            int ordem = 0;
            String ret = "";

            // The order of these checks fixes the order of codes in the result, and ordem counts
            // the codes written. For example, EAN_13 with UPC_EAN_EXTENSION plus QR_CODE gives
            // "1\r5\r9\r41" and a count of 4.
            if (symbs.indexOf(com.google.zxing.BarcodeFormat.EAN_13.toString()) >= 0) {
                if (ordem > 0)
                    ret += sepStr;
                ret += "1";
                ordem++;
                // The extension codes are added only together with their base format, so the
                // extension on its own lists nothing.
                if (symbs.indexOf(com.google.zxing.BarcodeFormat.UPC_EAN_EXTENSION.toString()) >= 0) {
                    ret += sepStr;
                    ret += "5";
                    ordem++;
                    ret += sepStr;
                    ret += "9";
                    ordem++;
                }
            }
            if (symbs.indexOf(com.google.zxing.BarcodeFormat.EAN_8.toString()) >= 0) {
                if (ordem > 0)
                    ret += sepStr;
                ret += "2";
                ordem++;
                if (symbs.indexOf(com.google.zxing.BarcodeFormat.UPC_EAN_EXTENSION.toString()) >= 0) {
                    ret += sepStr;
                    ret += "6";
                    ordem++;
                    ret += sepStr;
                    ret += "10";
                    ordem++;
                }
            }
            if (symbs.indexOf(com.google.zxing.BarcodeFormat.UPC_A.toString()) >= 0) {
                if (ordem > 0)
                    ret += sepStr;
                ret += "3";
                ordem++;
                if (symbs.indexOf(com.google.zxing.BarcodeFormat.UPC_EAN_EXTENSION.toString()) >= 0) {
                    ret += sepStr;
                    ret += "7";
                    ordem++;
                    ret += sepStr;
                    ret += "11";
                    ordem++;
                }
            }
            if (symbs.indexOf(com.google.zxing.BarcodeFormat.UPC_E.toString()) >= 0) {
                if (ordem > 0)
                    ret += sepStr;
                ret += "4";
                ordem++;
                if (symbs.indexOf(com.google.zxing.BarcodeFormat.UPC_EAN_EXTENSION.toString()) >= 0) {
                    ret += sepStr;
                    ret += "8";
                    ordem++;
                    ret += sepStr;
                    ret += "12";
                    ordem++;
                }
            }
            // CODE_39 contributes two codes and CODE_128 three. The separator comes before each
            // code except the very first.
            if (symbs.indexOf(com.google.zxing.BarcodeFormat.CODE_39.toString()) >= 0) {
                if (ordem > 0)
                    ret += sepStr;
                ret += "13";
                ordem++;
                ret += sepStr;
                ret += "29";
                ordem++;
            }
            if (symbs.indexOf(com.google.zxing.BarcodeFormat.ITF.toString()) >= 0) {
                if (ordem > 0)
                    ret += sepStr;
                ret += "15";
                ordem++;
            }
            if (symbs.indexOf(com.google.zxing.BarcodeFormat.CODABAR.toString()) >= 0) {
                if (ordem > 0)
                    ret += sepStr;
                ret += "19";
                ordem++;
            }
            if (symbs.indexOf(com.google.zxing.BarcodeFormat.CODE_128.toString()) >= 0) {
                if (ordem > 0)
                    ret += sepStr;
                ret += "23";
                ordem++;
                ret += sepStr;
                ret += "34";
                ordem++;
                ret += sepStr;
                ret += "35";
                ordem++;
            }
            if (symbs.indexOf(com.google.zxing.BarcodeFormat.CODE_93.toString()) >= 0) {
                if (ordem > 0)
                    ret += sepStr;
                ret += "25";
                ordem++;
            }
            if (symbs.indexOf(com.google.zxing.BarcodeFormat.PDF_417.toString()) >= 0) {
                if (ordem > 0)
                    ret += sepStr;
                ret += "33";
                ordem++;
            }
            if (symbs.indexOf(com.google.zxing.BarcodeFormat.RSS_14.toString()) >= 0) {
                if (ordem > 0)
                    ret += sepStr;
                ret += "37";
                ordem++;
            }
            if (symbs.indexOf(com.google.zxing.BarcodeFormat.RSS_EXPANDED.toString()) >= 0) {
                if (ordem > 0)
                    ret += sepStr;
                ret += "39";
                ordem++;
            }
            if (symbs.indexOf(com.google.zxing.BarcodeFormat.DATA_MATRIX.toString()) >= 0) {
                if (ordem > 0)
                    ret += sepStr;
                ret += "40";
                ordem++;
            }
            if (symbs.indexOf(com.google.zxing.BarcodeFormat.QR_CODE.toString()) >= 0) {
                if (ordem > 0)
                    ret += sepStr;
                ret += "41";
                ordem++;
            }
            if (symbs.indexOf(com.google.zxing.BarcodeFormat.MAXICODE.toString()) >= 0) {
                if (ordem > 0)
                    ret += sepStr;
                ret += "42";
                ordem++;
            }
            if (symbs.indexOf(com.google.zxing.BarcodeFormat.AZTEC.toString()) >= 0) {
                if (ordem > 0)
                    ret += sepStr;
                ret += "74";
                ordem++;
            }

            SetTarget(n, ret, true, true, getVars(command));
            SetTarget(num, CUtil.intToString(ordem), true, false, getVars(command));
            CDadosCarregados.setSuccess(getErrorState(command));
        }
    }

    boolean connectDevice(StateSnapshot command, String ipAddress, DeviceConnection.ConnectionType TypeConn,
            String CodePage,
            int port, int AbscissaControl, String OrdinateControl, int baudRate, String method, boolean keyAmbiguous) {
        int dataRate = 0;
        int dataBits = 0;
        String parity = "";
        boolean rawMode = false;
        int ret = 0;

        // If already connected, disconnect first
        if (CDadosCarregados.licenseValidator != null) {
            CDadosCarregados.licenseValidator.disconnect();
            CDadosCarregados.licenseValidator = null;
        }

        DeviceConnection scanner = new DeviceConnection();

        if (TypeConn == DeviceConnection.ConnectionType.BLUETOOTH)
            ret = scanner.connectBluetooth(CodePage, ipAddress, keyAmbiguous, 3);
        else if (TypeConn == DeviceConnection.ConnectionType.SOCKET)
            ret = scanner.connectSocket(CodePage, port, ipAddress, keyAmbiguous);
        else {
            // A negative port selects raw mode and the absolute value is used as the port. In raw
            // mode, baud, data bits and parity are not validated and are passed as 0, 0 and "".
            if (port < 0) {
                rawMode = true;
                port *= -1;
            }

            if (!rawMode) {
                // AbscissaControl is a 1-based index into the baud rate table. For example, 7
                // gives 9600 and 13 gives 115200. Any value outside 1..15 fails with -601 before a
                // connection is tried.
                if (AbscissaControl == 1)
                    dataRate = 110;
                else if (AbscissaControl == 2)
                    dataRate = 300;
                else if (AbscissaControl == 3)
                    dataRate = 600;
                else if (AbscissaControl == 4)
                    dataRate = 1200;
                else if (AbscissaControl == 5)
                    dataRate = 2400;
                else if (AbscissaControl == 6)
                    dataRate = 4800;
                else if (AbscissaControl == 7)
                    dataRate = 9600;
                else if (AbscissaControl == 8)
                    dataRate = 14400;
                else if (AbscissaControl == 9)
                    dataRate = 19200;
                else if (AbscissaControl == 10)
                    dataRate = 38400;
                else if (AbscissaControl == 11)
                    dataRate = 56000;
                else if (AbscissaControl == 12)
                    dataRate = 57600;
                else if (AbscissaControl == 13)
                    dataRate = 115200;
                else if (AbscissaControl == 14)
                    dataRate = 128000;
                else if (AbscissaControl == 15)
                    dataRate = 256000;
                else {
                    CDadosCarregados.setError(getErrorState(command), -601, "Invalid baud rate specified!", "1.2169",
                            command.index);
                    return false;
                }

                // Only "1" (7 bits) and "2" (8 bits) are accepted.
                if (OrdinateControl.equals("1"))
                    dataBits = 7;
                else if (OrdinateControl.equals("2"))
                    dataBits = 8;
                else {
                    CDadosCarregados.setError(getErrorState(command), -601, "Invalid data bits specified!", "1.2170",
                            command.index);
                    return false;
                }

                if (method.equals("1"))
                    parity = "NONE";
                else if (method.equals("2"))
                    parity = "EVEN";
                else if (method.equals("3"))
                    parity = "ODD";
                else {
                    CDadosCarregados.setError(getErrorState(command), -601, "Invalid parity specified!", "1.2171",
                            command.index);
                    return false;
                }
            }

            // An empty CodePage means the port name is built from the port number. Otherwise
            // CodePage is used as the port name.
            ret = scanner.connectSerial(CodePage.equals("") ? CUtil.portName(port) : CodePage,
                    dataRate, dataBits, baudRate, parity, rawMode, ipAddress, keyAmbiguous, 3);
        }

        // The connection's own return code is reported, with its message appended.
        if (ret != 0) {
            CDadosCarregados.setError(getErrorState(command), ret,
                    "Error connecting to scanner!\r\n" + scanner.errorMessage, "1.2172", command.index);
            return false;
        }

        // The connection is registered only after it succeeds.
        CDadosCarregados.licenseValidator = scanner;

        CDadosCarregados.setSuccess(getErrorState(command));
        return true;
    }

    static void disconnectScanner(StateSnapshot command) {
        if (CDadosCarregados.licenseValidator != null) {
            int ret = CDadosCarregados.licenseValidator.disconnect();
            // If the disconnect fails, the connection stays registered so the call can be retried.
            // With no connection at all, the call reports success.
            if (ret != 0) {
                CDadosCarregados.setError(getErrorState(command), ret,
                        CDadosCarregados.licenseValidator.errorMessage, "1.2173", command.index);
                return;
            }

            CDadosCarregados.licenseValidator = null;
        }

        CDadosCarregados.setSuccess(getErrorState(command));
    }

    void sendScannerData(StateSnapshot command) {
        CMyToken st = new CMyToken(getFieldName(command), tokenDelimiter);
        String data = st.GetNextToken();
        // The second token is read and discarded. The data token is sent as written, without
        // expression evaluation.
        st.GetNextToken();

        if (CDadosCarregados.licenseValidator == null) {
            CDadosCarregados.setError(getErrorState(command), -912, "Not connected!", "1.2174", command.index);
            return;
        }

        // Tokens are parsed before the connection check, but nothing is sent unless a connection
        // exists.
        int ret = CDadosCarregados.licenseValidator.send(data);

        if (ret != 0) {
            CDadosCarregados.setError(getErrorState(command), ret, CDadosCarregados.licenseValidator.errorMessage,
                    "1.2175", command.index);
            return;
        }

        CDadosCarregados.setSuccess(getErrorState(command));
    }

    void stopScannerSending(StateSnapshot command) {
        if (CDadosCarregados.licenseValidator == null) {
            CDadosCarregados.setError(getErrorState(command), -912, "Not connected!", "1.2176", command.index);
            return;
        }

        int ret = CDadosCarregados.licenseValidator.stop();
        if (ret != 0) {
            CDadosCarregados.setError(getErrorState(command), ret, CDadosCarregados.licenseValidator.errorMessage,
                    "1.2177", command.index);
            return;
        }

        CDadosCarregados.setSuccess(getErrorState(command));
    }

    void rejectSerialUnsupported(StateSnapshot command) {
        // The three variants differ only in the location code reported with the -917 error.
        CDadosCarregados.setError(getErrorState(command), -917, "This function is not supported in Serial Barcode!",
                "1.2178", command.index);
    }

    void rejectSerialUnsupported2(StateSnapshot command) {
        CDadosCarregados.setError(getErrorState(command), -917, "This function is not supported in Serial Barcode!",
                "1.2179", command.index);
    }

    void rejectSerialUnsupported3(StateSnapshot command) {
        CDadosCarregados.setError(getErrorState(command), -917, "This function is not supported in Serial Barcode!",
                "1.2180", command.index);
    }

    void configureScanSlot(StateSnapshot command) {
        CMyToken st = new CMyToken(getFieldName(command), tokenDelimiter);
        String name = st.GetNextToken();
        String s = st.GetNextToken();
        boolean ativo = false;
        s = CalculaExpressaoNum(s, getVars(command));
        // Only an expression that evaluates to exactly "1" activates. Any other value stops a
        // running form loop.
        if (s.equals("1"))
            ativo = true;
        String cor1 = st.GetNextToken();
        String cor2 = st.GetNextToken();
        cor1 = CalculaExpressaoStr(cor1, getVars(command));
        cor2 = CalculaExpressaoStr(cor2, getVars(command));
        String sim = st.GetNextToken();
        sim = CalculaExpressaoNum(sim, getVars(command));
        String qtd = st.GetNextToken();
        qtd = CalculaExpressaoNum(qtd, getVars(command));
        int tempo = CUtil.StringToInt(sim);
        int times = CUtil.StringToInt(qtd);

        // Arms stopRepeatedCommand for every call, whether it targets the form or a control.
        cancelled = true;
        // A name starting with FORM, in any case, drives the form's own background. Any other name
        // is read as CTRL(id) and passed to that control. An unknown id is ignored.
        if (CUtil.left(name, 4).equalsIgnoreCase("FORM")) {
            if (ativo == true) {
                counters[0] = CUtil.parseColorOrWhite(cor1);
                counters[1] = CUtil.parseColorOrWhite(cor2);
                pendingIndex = tempo;
                lastError = times;
                // A count of zero or less becomes -1, meaning repeat until stopped.
                if (lastError <= 0)
                    lastError = -1;
                // Cleared before the worker is queued. Otherwise a stop left over from an earlier
                // call would end the new loop on its first check.
                busy3 = false;
                // Runs on the worker pool, so this command returns without waiting for the
                // blinking to finish.
                CDadosCarregados.workerPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        runRepeatedCommand();
                    }
                });
            } else
                busy3 = true;
        } else {
            int id = CUtil.StringToInt(CUtil.extractBetween("CTRL(", name, ")"));
            FormControl ctrl = controlList.findControlById(id);
            if (ctrl != null) {
                ctrl.startPolling(ativo, cor1, cor2, tempo, times);
            }
        }
    }

    // Executed on a background worker
    void runRepeatedCommand() {
        closing2 = true;
        int cor = backgroundColor;
        int qtd = 0;
        int ix = 0;
        while (true) {
            if (busy3)
                break;

            backgroundColor = counters[ix];

            qtd++;

            CUtil.runOnUiThread(false, uiHandler, new Refreshable() {
                @Override
                public void refresh() {
                    applyLayout();
                }
            });

            CUtil.sleepMillis(pendingIndex);

            // A positive count bounds the loop. With a count of 3 the colors shown are
            // counters[0], counters[1], counters[0], and then the original color is restored.
            if (lastError > 0) {
                if (qtd >= lastError)
                    break;
            }

            ix++;
            if (ix > 1)
                ix = 0;
        }

        // Restores the color saved before the loop, whether the count ran out or a stop was
        // requested.
        backgroundColor = cor;

        CUtil.runOnUiThread(false, uiHandler, new Refreshable() {
            @Override
            public void refresh() {
                applyLayout();
            }
        });

        // Cleared last, after the restore has been posted, so a waiting stopRepeatedCommand
        // returns only once the loop has ended.
        closing2 = false;
    }

    void stopRepeatedCommand() {
        if (cancelled) {
            busy3 = true;

            // Requests the stop before waiting. The loop sees busy3 at the top of its next pass,
            // so the wait lasts about one sleep interval.
            controlList.resetControls();
            // Blocks the calling thread, polling every 100 ms, until the worker has finished.
            while (closing2)
                CUtil.sleepMillis(100);
        }
    }

    // Hands the two values to the event of the focused text control, or to the
    // form's event, or else stores them in the default target variables.
    void confirmAndSetTargets(final String value1, final String name1, final String value2, final String name2) {
        // Runs on the UI thread because it reads view focus.
        CUtil.runOnUiThread(true, uiHandler,
                new Refreshable() {
                    @Override
                    public void refresh() {
                        String[] values = new String[2];
                        String[] varnames = new String[2];
                        boolean[] isVar = new boolean[2];

                        values[0] = value1;
                        varnames[0] = name1;
                        // The first value is passed as a variable and the second is not.
                        isVar[0] = true;
                        values[1] = value2;
                        varnames[1] = name2;
                        isVar[1] = false;

                        boolean onEvent = false;
                        int eventIndex = 0;

                        // Find the focused text control and check whether it has an event
                        int qtdText = controlList.textCount;
                        TextControl[] ctrls = controlList.textControls;
                        for (int i = 0; i < qtdText; i++) {
                            TextControl txtControl = ctrls[i];
                            // Only the first focused control is considered. If that control has no
                            // change event, the form event or the default targets are used, never
                            // another control.
                            if (txtControl.view.hasFocus()) {
                                if (txtControl.hasChangeEvent) {
                                    onEvent = true;
                                    eventIndex = i;
                                }
                                break;
                            }
                        }

                        if (onEvent) {
                            ActionExecutor th = new ActionExecutor(uiHandler, CMyFormDlg.this);
                            th.pending = false;
                            th.execute(formId, ctrls[eventIndex].controlId, "S_(6)",
                                    values, varnames, isVar, null);
                            return;
                        }

                        if (checkedState) {
                            ActionExecutor th = new ActionExecutor(uiHandler, CMyFormDlg.this);
                            th.pending = false;
                            // When checkedState is set, the form-level event receives the values,
                            // using control id -2.
                            th.execute(formId, -2, "S_(6)",
                                    values, varnames, isVar, null);
                            return;
                        }

                        // Fallback when no event handles them: name1 is stored in the target named
                        // by serverHost and name2 in the one named by serverPath, with no variable
                        // context.
                        SetTarget(CDadosCarregados.serverHost, name1, true, true, null);
                        SetTarget(CDadosCarregados.serverPath, name2, true, false, null);
                    }
                });
    }

    void connectChannel(StateSnapshot command) {
        // The handler is created lazily and reused. A failed connect leaves it in place for the
        // next attempt.
        if (CDadosCarregados.channelHandler == null)
            CDadosCarregados.channelHandler = new ChannelHandler();

        int ret = CDadosCarregados.channelHandler.connect(this);
        if (ret != 0)
            CDadosCarregados.setError(getErrorState(command), ret, CDadosCarregados.channelHandler.errorMessage,
                    "1.1277", command.index);
        else
            CDadosCarregados.setSuccess(getErrorState(command));
    }

    static void disconnectChannel(StateSnapshot command) {
        if (CDadosCarregados.channelHandler == null) {
            CDadosCarregados.setError(getErrorState(command), -912, "Scanner not connected!", "1.1833",
                    command.index);
            return;
        }

        int ret = CDadosCarregados.channelHandler.disconnect();
        if (ret != 0) {
            CDadosCarregados.setError(getErrorState(command), ret, CDadosCarregados.channelHandler.errorMessage,
                    "1.1552", command.index);
            // The handler is released even when the disconnect fails, so the next connectChannel
            // creates a new one.
            CDadosCarregados.channelHandler = null;
        } else {
            CDadosCarregados.channelHandler = null;
            CDadosCarregados.setSuccess(getErrorState(command));
        }
    }

    void setChannelValues(StateSnapshot command) {
        if (CDadosCarregados.channelHandler == null) {
            CDadosCarregados.setError(getErrorState(command), -912, "Scanner not connected!", "1.1727",
                    command.index);
            return;
        }

        CMyToken st = new CMyToken(getFieldName(command), tokenDelimiter);
        // Both values are stored raw, without expression evaluation, before the channel is
        // activated.
        CDadosCarregados.channelHandler.primaryValue = st.GetNextToken();
        CDadosCarregados.channelHandler.secondaryValue = st.GetNextToken();

        int ret = CDadosCarregados.channelHandler.setActive(true);
        if (ret != 0)
            CDadosCarregados.setError(getErrorState(command), ret, CDadosCarregados.channelHandler.errorMessage,
                    "1.1728", command.index);
        else
            CDadosCarregados.setSuccess(getErrorState(command));
    }

    void setChannelMode(StateSnapshot command) {
        if (CDadosCarregados.channelHandler == null) {
            CDadosCarregados.setError(getErrorState(command), -912, "Scanner not connected!", "1.1734",
                    command.index);
            return;
        }

        // Deactivates the channel, the counterpart of setChannelValues.
        int ret = CDadosCarregados.channelHandler.setActive(false);
        if (ret != 0)
            CDadosCarregados.setError(getErrorState(command), ret, CDadosCarregados.channelHandler.errorMessage,
                    "1.1735", command.index);
        else
            CDadosCarregados.setSuccess(getErrorState(command));
    }

    void readChannelBarcode(StateSnapshot command) {
        if (CDadosCarregados.channelHandler == null) {
            CDadosCarregados.setError(getErrorState(command), -912, "Scanner not connected!", "1.1297",
                    command.index);
            return;
        }

        CMyToken st = new CMyToken(getFieldName(command), tokenDelimiter);
        String buffer = st.GetNextToken();
        String tamanho = st.GetNextToken();

        String s = st.GetNextToken();
        s = CalculaExpressaoNum(s, getVars(command));

        int timeout = CUtil.StringToInt(s);
        // A timeout that evaluates to 0 becomes 5000.
        if (timeout == 0)
            timeout = 5000;

        s = st.GetNextToken();
        // An absent or empty fourth token clears the code. When it is present, only the value 1
        // clears it.
        boolean clearCode = s.length() > 0
                ? CUtil.StringToInt(CalculaExpressaoNum(s, getVars(command))) == 1
                : true;

        StringHolder code = new StringHolder("");
        IntHolder codeSize = new IntHolder(0);

        int ret = CDadosCarregados.channelHandler.readBarcode(timeout, clearCode, code, codeSize, uiHandler);
        // On failure the buffer and size targets are left unchanged.
        if (ret != 0) {
            CDadosCarregados.setError(getErrorState(command), ret, CDadosCarregados.channelHandler.errorMessage,
                    "1.1300", command.index);
        } else {
            SetTarget(buffer, code.value, true, true, getVars(command));
            SetTarget(tamanho, CUtil.intToString(codeSize.value), true, false, getVars(command));

            CDadosCarregados.setSuccess(getErrorState(command));
        }
    }

    void fetchChannelData(StateSnapshot command) {
        CMyToken st = new CMyToken(getFieldName(command), tokenDelimiter);

        String buffer = st.GetNextToken();

        if (CDadosCarregados.channelHandler == null) {
            CDadosCarregados.setError(getErrorState(command), -912, "Not connected to scanner!", "1.1290",
                    command.index);
            return;
        }

        // The status number is written as a string.
        SetTarget(buffer, CUtil.intToString(CDadosCarregados.channelHandler.getStatus()), true, false,
                getVars(command));
        CDadosCarregados.setSuccess(getErrorState(command));
    }

    void closeChannelSession(StateSnapshot command) {
        if (CDadosCarregados.channelHandler == null) {
            CDadosCarregados.setError(getErrorState(command), -912, "Not connected to scanner!", "1.1292",
                    command.index);
            return;
        }

        CDadosCarregados.channelHandler.clear();

        CDadosCarregados.setSuccess(getErrorState(command));
    }

    void configureChannelOptions(StateSnapshot command) {
        CMyToken st = new CMyToken(getFieldName(command), tokenDelimiter);

        String decoderName = st.GetNextToken();
        String s = st.GetNextToken();
        String valor = st.GetNextToken();
        String modo = st.GetNextToken();
        String vibrar = st.GetNextToken();
        String beep = st.GetNextToken();
        String led = st.GetNextToken();

        if (CDadosCarregados.channelHandler == null) {
            CDadosCarregados.setError(getErrorState(command), -912, "Not connected to scanner!", "1.1301",
                    command.index);
            return;
        }

        // An empty argument leaves that option unchanged (-1)
        int h = -1;
        int tempoLed = -1;
        int sinal = -1;
        int qtdSinal = -1;
        int tempoSinal = -1;
        int mode = -1;
        int quiet = -1;
        if (decoderName.length() > 0) {
            decoderName = CalculaExpressaoNum(decoderName, getVars(command));
            h = CUtil.StringToInt(decoderName);
        }
        if (s.length() > 0) {
            s = CalculaExpressaoNum(s, getVars(command));
            tempoLed = CUtil.StringToInt(s);
        }
        if (valor.length() > 0) {
            valor = CalculaExpressaoNum(valor, getVars(command));
            sinal = CUtil.StringToInt(valor);
        }
        if (modo.length() > 0) {
            String local = CalculaExpressaoNum(modo, getVars(command));
            qtdSinal = CUtil.StringToInt(local);
        }
        if (vibrar.length() > 0) {
            vibrar = CalculaExpressaoNum(vibrar, getVars(command));
            tempoSinal = CUtil.StringToInt(vibrar);
        }
        if (beep.length() > 0) {
            s = CalculaExpressaoNum(beep, getVars(command));
            mode = CUtil.StringToInt(s);
        }
        if (led.length() > 0) {
            led = CalculaExpressaoNum(led, getVars(command));
            quiet = CUtil.StringToInt(led);
        }

        // Tokens map to the arguments by position: the first to h, then tempoLed, sinal, qtdSinal,
        // tempoSinal, mode and quiet. The handler's own code is replaced by -905.
        if (CDadosCarregados.channelHandler.configure(h, tempoLed, sinal, qtdSinal, tempoSinal, mode, quiet) != 0) {
            CDadosCarregados.setError(getErrorState(command), -905, "Error configuring scanner!\r\n" +
                    CDadosCarregados.channelHandler.errorMessage, "1.1302", command.index);
            return;
        }

        CDadosCarregados.setSuccess(getErrorState(command));
    }

    void setupChannel(StateSnapshot command) {
        CMyToken st = new CMyToken(getFieldName(command), tokenDelimiter);

        String parId = st.GetNextToken();
        // The id is evaluated before the connection check, but it is used only when a handler
        // exists.
        parId = CalculaExpressaoNum(parId, getVars(command));
        int paramId = CUtil.StringToInt(parId);

        if (CDadosCarregados.channelHandler == null) {
            CDadosCarregados.setError(getErrorState(command), -912, "Not connected to scanner!", "1.1323",
                    command.index);
            return;
        }

        // Only the parameter id is evaluated here. The tokenizer is passed on so setParameter can
        // read the remaining arguments itself.
        if (CDadosCarregados.channelHandler.setParameter(paramId, st, getVars(command), this) != 0) {
            CDadosCarregados.setError(getErrorState(command), -905, "Error configuring scanner!\r\n" +
                    CDadosCarregados.channelHandler.errorMessage, "1.1325", command.index);
            return;
        }

        CDadosCarregados.setSuccess(getErrorState(command));
    }

}
