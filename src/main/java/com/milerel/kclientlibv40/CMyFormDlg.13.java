package com.milerel.kclientlibv40;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.os.Handler;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Script-driven form activity. Each scanner command below either records a failure with
 * setPrintCommand or clears the error state with clearPrintCommand on success. The connected
 * scanner kind is kept in CDadosCarregados.errorCount and is shared by all forms.
 */
public class CMyFormDlg extends Activity
{
	static final String tokenDelimiter = CDadosCarregados.fieldSeparator; // delimiter for command arguments
	static final String argSeparator = CDadosCarregados.valueSeparator;
	ScriptCommand[] commands;
	int[] commandLines;
	int[] jumpTargets;
	volatile int runState;
	volatile boolean stopRequested;
	int currentLine;
	boolean running;
	FormState formState;
	CMyFormDlg dialog;
	Runnable finishAction;
	int commandCount;
	public final FormHelper formHelper;
	ProgressDialog progressDialog;
	ReentrantLock executionLock;
	Runnable refreshAction;
	boolean[] controlFlags;
	boolean paused;
	boolean destroyed;
	int resultCode;
	FormControl[] controls;
	boolean keyboardVisible;
	final Handler handler;
	boolean finishing;
	boolean receiverRegistered;
	BroadcastReceiver broadcastReceiver;
	private final BroadcastReceiver localReceiver;
	boolean showTitle;
	boolean showMenu;
	boolean fullScreen;
	boolean keepScreenOn;
	boolean allowBack;
	boolean allowRotation;
	boolean soundEnabled;
	boolean vibrationEnabled;
	boolean autoSubmit;
	boolean readOnly;
	boolean modified;
	boolean loaded;
	boolean visible;
	boolean firstShow;
	boolean waiting;
	boolean canceled;
	boolean closing;
	boolean refreshing;
	boolean scrolling;
	boolean editing;
	boolean dragging;
	boolean locked;

	// Reads all stored barcodes into the first target and their count into the second.
	void readAllCodes(ScriptCommand command)
	{
		CMyToken btok = new CMyToken(getFieldName(command), tokenDelimiter);
		String optTargetStr = btok.GetNextToken();
		String optTargetNum = btok.GetNextToken();
		String optIdSeparator = CalculaExpressaoStr(btok.GetNextToken(), getVars(command));
		optIdSeparator = CUtil.unescapeControlChars(optIdSeparator); // unescape any control characters
		// An empty separator falls back to a carriage return, so the joined list is never glued
		// together.
		if (optIdSeparator.equals("")) optIdSeparator = "\r";

		if (CDadosCarregados.syncSettings == null)
		{
			CDadosCarregados.setPrintCommand(getErrorState(command), -912, "Not connected!", "1.1938", command.index);
		}
		else
		{
			ScanBuffer scanBuff = new ScanBuffer(null);
			IntHolder count = new IntHolder(0);
			String barcodesStr;
			int err = CDadosCarregados.syncSettings.readBarcodes(scanBuff, count, this);

			// A nonzero result from readBarcodes is reported as it is, and neither target is
			// written.
			if (err != 0)
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), err, CDadosCarregados.syncSettings.lastError, "1.1939", command.index);
			}
			else
			{
				barcodesStr = "";
				int numBar = 0;
				// Get barcodes
				for (int i = 0; i < count.value; i++)
				{
					// Zero entries are dropped, so the count target holds the number of codes
					// written, not count.value. For example, codes 12, 0, 34 with count 3 give
					// "12\r34" and a count of 2.
					if (scanBuff.codes[i] == 0) continue; // skip empty entries
					if (numBar > 0) barcodesStr += optIdSeparator;
					barcodesStr += CUtil.intToString(scanBuff.codes[i]);
					numBar++;
				}
				SetTarget(optTargetStr, barcodesStr, true, true, getVars(command));
				SetTarget(optTargetNum, CUtil.intToString(numBar), true, false, getVars(command));
				CDadosCarregados.clearPrintCommand(getErrorState(command));
			}
		}
	}

	// Connect to the Star Micronics scanner.
	void connectScanner3(ScriptCommand command)
	{
		// Connect
		try
		{
			// The driver is stored before the calls below, so the catch blocks must reset it to
			// null. Otherwise a half-opened driver would pass the "not connected" checks.
			CDadosCarregados.printerDriver = new com.StarMicronics.jasura.b();

			CDadosCarregados.printerDriver.a();

			// An existing listener is reused across reconnects rather than replaced.
			if (CDadosCarregados.documentBuilder == null) CDadosCarregados.documentBuilder = new ScanListener();
			CDadosCarregados.printerDriver.a(CDadosCarregados.documentBuilder);

		}
		catch (Exception ex)
		{
			CDadosCarregados.printerDriver = null;
			CDadosCarregados.setPrintCommand(getErrorState(command), -910, "Error connecting to scanner!\r\n" + ex.getMessage(), "1.1893", command.index);
			return;
		}
		catch (Error e)
		{
			CDadosCarregados.printerDriver = null;
			CDadosCarregados.setPrintCommand(getErrorState(command), -910, "Error connecting to scanner!\r\n" + e.getMessage(), "1.1894", command.index);
			return;
		}
		CDadosCarregados.clearPrintCommand(getErrorState(command));
	}

	// Disconnect from the scanner device.
	static void disconnectScanner3(ScriptCommand command)
	{
		// If not connected then report an error
		if (CDadosCarregados.printerDriver == null)
		{
			CDadosCarregados.setPrintCommand(getErrorState(command), -912, "Not connected!", "1.1895", command.index);
			return;
		}

		// Disconnect
		try
		{
			// The driver reference is dropped even when the disconnect call throws, so later
			// commands report -912 instead of reusing it.
			CDadosCarregados.printerDriver.b();
			CDadosCarregados.printerDriver = null;
			CDadosCarregados.documentBuilder = null;
		}
		catch (Exception ex)
		{
			CDadosCarregados.printerDriver = null;
			CDadosCarregados.setPrintCommand(getErrorState(command), -911, "Error disconnecting from scanner!\r\n" + ex.getMessage(), "1.1896", command.index);
			return;
		}
		CDadosCarregados.clearPrintCommand(getErrorState(command));
	}

	// Switch the scanner to automatic barcode mode.
	void enableScanner2(ScriptCommand command)
	{
		// If not connected then report an error
		if (CDadosCarregados.printerDriver == null)
		{
			CDadosCarregados.setPrintCommand(getErrorState(command), -912, "Not connected!", "1.1897", command.index);
			return;
		}

		CMyToken token = new CMyToken(getFieldName(command), tokenDelimiter);
		// These two tokens are stored before the mode switch, so they keep their new values even
		// if enabling fails.
		CDadosCarregados.serverHost = token.GetNextToken();
		CDadosCarregados.serverPath = token.GetNextToken();

		// Start scanning
		try
		{
			CDadosCarregados.printerDriver.a(com.StarMicronics.jasura.b.a_2.JABARCODE_MODE_AUTO);
		}
		catch (Exception ex)
		{
			CDadosCarregados.setPrintCommand(getErrorState(command), -905, "Error enabling scanner!\r\n" + ex.getMessage(), "1.1898", command.index);
			return;
		}
		CDadosCarregados.clearPrintCommand(getErrorState(command));
		return;
	}

	// Switch scanner off.
	void disableScanner2(ScriptCommand command)
	{
		// If not connected then report an error
		if (CDadosCarregados.printerDriver == null)
		{
			CDadosCarregados.setPrintCommand(getErrorState(command), -912, "Not connected!", "1.1899", command.index);
			return;
		}

		// Stop scanning
		try
		{
			CDadosCarregados.printerDriver.a(com.StarMicronics.jasura.b.a_2.JABARCODE_MODE_OFF);
		}
		catch (Exception ex)
		{
			CDadosCarregados.setPrintCommand(getErrorState(command), -905, "Error disabling scanner!\r\n" + ex.getMessage(), "1.1900", command.index);
			return;
		}
		CDadosCarregados.clearPrintCommand(getErrorState(command));
		return;
	}

	// Read one barcode from the scanner, waiting at most the given timeout.
	void readBarcodeWithTimeout(ScriptCommand command)
	{
		CMyToken token = new CMyToken(getFieldName(command), tokenDelimiter);
		String optTargetStr = token.GetNextToken();
		String optTargetNum = token.GetNextToken();
		// A negative timeout makes Object.wait throw IllegalArgumentException once the 100 ms
		// margin is added. That lands in the -903 branch. A zero timeout still waits up to 100 ms.
		String optTimeoutMillis = CalculaExpressaoNum(token.GetNextToken(), getVars(command));
		int timeoutMillis = CUtil.StringToInt(optTimeoutMillis);
		boolean alignScreen = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(command))) == 1;
		if (alignScreen) { }

		// If not connected then report an error
		if (CDadosCarregados.printerDriver == null)
		{
			CDadosCarregados.setPrintCommand(getErrorState(command), -912, "Not connected!", "1.1901", command.index);
			return;
		}

		// Config timeout
		try
		{
			CDadosCarregados.printerDriver.a(timeoutMillis);
		}
		catch (Exception ex)
		{
			CDadosCarregados.setPrintCommand(getErrorState(command), -912, "Error configuring timeout!\r\n" + ex.getMessage(), "1.1902", command.index);
			return;
		}

		// Read barcode
		CDadosCarregados.documentBuilder.barcodeRead = false;
		// Both flags are set before the mode switch, so a read arriving right after it is already
		// expected. Every exit below clears them again, so the next read starts fresh.
		CDadosCarregados.documentBuilder.waiting = true;
		try
		{
			// The current mode is captured first so that it can be restored on both the timeout
			// path and the success path.
			com.StarMicronics.jasura.b.a_2 prevMode = CDadosCarregados.printerDriver.d();
			CDadosCarregados.printerDriver.a(com.StarMicronics.jasura.b.a_2.JABARCODE_MODE_SCAN_ONCE);

			// Wait for the scanner to read the barcode
			synchronized (CDadosCarregados.documentBuilder.lock)
			{
				// The extra 100 ms gives the device its own timeout before this wait gives up. For
				// example, 3000 gives a wait of up to 3100 ms. The wait can also end early, so
				// barcodeRead, not the wait, decides the outcome.
				CDadosCarregados.documentBuilder.lock.wait(timeoutMillis + 100);
			}

			// On timeout report an error
			if (!CDadosCarregados.documentBuilder.barcodeRead)
			{
				CDadosCarregados.printerDriver.a(prevMode);

				CDadosCarregados.setPrintCommand(getErrorState(command), -916, "Timeout reading the barcode!", "1.1903", command.index);

				CDadosCarregados.documentBuilder.barcodeRead = false;
				CDadosCarregados.documentBuilder.waiting = false;
				return;
			}

			// Read barcode
			String barcode = CDadosCarregados.printerDriver.c();
			if (barcode == null) barcode = "";
			CDadosCarregados.documentBuilder.barcodeRead = false;
			CDadosCarregados.documentBuilder.waiting = false;
			CDadosCarregados.printerDriver.a(prevMode);
			SetTarget(optTargetStr, barcode, true, true, getVars(command));
			// This command has no count to report, so the second target is set to an empty string.
			SetTarget(optTargetNum, "", true, false, getVars(command));
			CDadosCarregados.clearPrintCommand(getErrorState(command));
		}
		catch (Exception ex)
		{
			CDadosCarregados.setPrintCommand(getErrorState(command), -903, "Error reading the barcode!\r\n" + ex.getMessage(), "1.1904", command.index);
			CDadosCarregados.documentBuilder.barcodeRead = false;
			CDadosCarregados.documentBuilder.waiting = false;
			return;
		}
	}

	// Connects to the requested device, or to the first supported scanner that answers.
	void connectDevice(ScriptCommand command)
	{
		int i;
		// Any scanner already marked active is closed first. runConnectStep always leaves
		// errorCount at 0.
		if (CDadosCarregados.errorCount > 0) runConnectStep(command);

		CMyToken btok = new CMyToken(getFieldName(command), tokenDelimiter);
		int optMode = CUtil.StringToInt(CalculaExpressaoNum(btok.GetNextToken(), getVars(command)));
		// Any mode outside 1 to 3, including negatives, falls through to auto-detection.
		if (optMode > 3) optMode = 0;

		//  Connect to specific device
		if (optMode > 0)
		{
			DeviceConnection.ConnectionType type = DeviceConnection.ConnectionType.UNDEFINED;
			if (optMode == 1) type = DeviceConnection.ConnectionType.SERIAL;
			else if (optMode == 2) type = DeviceConnection.ConnectionType.BLUETOOTH;
			else if (optMode == 3) type = DeviceConnection.ConnectionType.SOCKET;

			// The connection fields are read in a fixed token order, so the script must supply
			// them in this order.
			String optAddress = CalculaExpressaoStr(btok.GetNextToken(), getVars(command));
			boolean optSecured = CUtil.StringToInt(CalculaExpressaoNum(btok.GetNextToken(), getVars(command))) == 1;
			String optPortOrPath = CalculaExpressaoStr(btok.GetNextToken(), getVars(command));
			i = CUtil.StringToInt(CalculaExpressaoNum(btok.GetNextToken(), getVars(command)));
			int optDataSize = CUtil.StringToInt(CalculaExpressaoNum(btok.GetNextToken(), getVars(command)));
			String optSeparator = CalculaExpressaoNum(btok.GetNextToken(), getVars(command));
			int optParity = CUtil.StringToInt(CalculaExpressaoNum(btok.GetNextToken(), getVars(command)));
			String optBaudRatePath = CalculaExpressaoNum(btok.GetNextToken(), getVars(command));

			if (connectDirect(command, optAddress, type, optPortOrPath, i, optDataSize, optSeparator, optParity, optBaudRatePath, optSecured))
			{
				// 14 marks the direct connection. runConnectStep, runEnableStep, runDisableStep
				// and setBarcodeTypes all dispatch on the same numbers, so a value changed here
				// must change in all of them. A failed direct connection does not update
				// errorCount.
				CDadosCarregados.errorCount = 14;
				return;
			}
			return;
		}

		// Try each supported scanner until one connects
		ScriptCommand connectCommand = command.copy();
		connectCommand.label = "";
		initEmdkApi(connectCommand);
		// An align of 0 after a probe is taken as a successful connection. The first success wins,
		// so the probe order decides which scanner is used when several are present.
		if (getErrorState(connectCommand).align == 0)
		{
			CDadosCarregados.errorCount = 1;
			return;
		}
		connectPeripheral(connectCommand);
		if (getErrorState(connectCommand).align == 0)
		{
			CDadosCarregados.errorCount = 2;
			return;
		}
		connectLegacyScanner(connectCommand);
		if (getErrorState(connectCommand).align == 0)
		{
			CDadosCarregados.errorCount = 4;
			return;
		}
		connectNetworkReader(connectCommand);
		if (getErrorState(connectCommand).align == 0)
		{
			CDadosCarregados.errorCount = 6;
			return;
		}
		initDatalogicApi(connectCommand);
		if (getErrorState(connectCommand).align == 0)
		{
			CDadosCarregados.errorCount = 7;
			return;
		}
		connectScanner3(connectCommand);
		if (getErrorState(connectCommand).align == 0)
		{
			CDadosCarregados.errorCount = 8;
			return;
		}
		connectSerialReader(connectCommand);
		if (getErrorState(connectCommand).align == 0)
		{
			CDadosCarregados.errorCount = 10;
			return;
		}
		connectScanner(connectCommand);
		if (getErrorState(connectCommand).align == 0)
		{
			CDadosCarregados.errorCount = 11;
			return;
		}
		connectScanner2(connectCommand);
		if (getErrorState(connectCommand).align == 0)
		{
			CDadosCarregados.errorCount = 12;
			return;
		}
		connectTcpReader(connectCommand);
		if (getErrorState(connectCommand).align == 0)
		{
			CDadosCarregados.errorCount = 15;
			return;
		}
		connectUsbReader(connectCommand);
		if (getErrorState(connectCommand).align == 0)
		{
			CDadosCarregados.errorCount = 16;
			return;
		}
		CDadosCarregados.setPrintCommand(getErrorState(command), -910, "No supported scanner found or error connecting to scanner!", "1.1452", command.index);
	}

	// Disconnect from scanner device.
	static void runConnectStep(ScriptCommand command)
	{
		// Each known code closes its own scanner. Every branch resets errorCount to 0, even when
		// that disconnect reports an error.
		if (CDadosCarregados.errorCount == 1) { closeEmdkApi(command); CDadosCarregados.errorCount = 0; }
		else if (CDadosCarregados.errorCount == 2) { disconnectPeripheral(command); CDadosCarregados.errorCount = 0; }
		else if (CDadosCarregados.errorCount == 4) { disconnectLegacyScanner(command); CDadosCarregados.errorCount = 0; }
		else if (CDadosCarregados.errorCount == 6) { disconnectNetworkReader(command); CDadosCarregados.errorCount = 0; }
		else if (CDadosCarregados.errorCount == 7) { closeDatalogicApi(command); CDadosCarregados.errorCount = 0; }
		else if (CDadosCarregados.errorCount == 8) { disconnectScanner3(command); CDadosCarregados.errorCount = 0; }
		else if (CDadosCarregados.errorCount == 10) { disconnectSerialReader(command); CDadosCarregados.errorCount = 0; }
		else if (CDadosCarregados.errorCount == 11) { disconnectScanner(command); CDadosCarregados.errorCount = 0; }
		else if (CDadosCarregados.errorCount == 12) { disconnectScanner2(command); CDadosCarregados.errorCount = 0; }
		else if (CDadosCarregados.errorCount == 14) { disconnectDirect(command); CDadosCarregados.errorCount = 0; }
		else if (CDadosCarregados.errorCount == 15) { disconnectTcpReader(command); CDadosCarregados.errorCount = 0; }
		else if (CDadosCarregados.errorCount == 16) { disconnectUsbReader(command); CDadosCarregados.errorCount = 0; }
		else
		{
			// An unrecognised code, including 0, is reported as not connected.
			CDadosCarregados.errorCount = 0;
			CDadosCarregados.setPrintCommand(getErrorState(command), -912, "Not connected!", "1.1453", command.index);
		}
	}

	// Start scanning by the active scanner.
	void runEnableStep(ScriptCommand command)
	{
		if (CDadosCarregados.errorCount == 1) startEmdkScan(command);
		else if (CDadosCarregados.errorCount == 2) enablePeripheral(command);
		else if (CDadosCarregados.errorCount == 4) enableLegacyScanner(command);
		else if (CDadosCarregados.errorCount == 6) configureNetworkReader(command);
		else if (CDadosCarregados.errorCount == 7) startDatalogicScan(command);
		else if (CDadosCarregados.errorCount == 8) enableScanner2(command);
		else if (CDadosCarregados.errorCount == 10) configureSerialReader(command);
		else if (CDadosCarregados.errorCount == 11) startScanner(command);
		else if (CDadosCarregados.errorCount == 12) enableScanner(command);
		else if (CDadosCarregados.errorCount == 14) enableDirect(command);
		else if (CDadosCarregados.errorCount == 15) configureTcpReader(command);
		else if (CDadosCarregados.errorCount == 16) configureUsbReader(command);
		else CDadosCarregados.setPrintCommand(getErrorState(command), -912, "Not connected!", "1.1454", command.index);
	}

	// Stops scanning by the active scanner.
	void runDisableStep(ScriptCommand command)
	{
		if (CDadosCarregados.errorCount == 1) stopEmdkScan(command);
		else if (CDadosCarregados.errorCount == 2) disablePeripheral(command);
		else if (CDadosCarregados.errorCount == 4) disableLegacyScanner(command);
		else if (CDadosCarregados.errorCount == 6) resetNetworkReader(command);
		else if (CDadosCarregados.errorCount == 7) stopDatalogicScan(command);
		else if (CDadosCarregados.errorCount == 8) disableScanner2(command);
		else if (CDadosCarregados.errorCount == 10) resetSerialReader(command);
		else if (CDadosCarregados.errorCount == 11) stopScanner(command);
		else if (CDadosCarregados.errorCount == 12) disableScanner(command);
		else if (CDadosCarregados.errorCount == 14) disableDirect(command);
		else if (CDadosCarregados.errorCount == 15) resetTcpReader(command);
		else if (CDadosCarregados.errorCount == 16) resetUsbReader(command);
		else CDadosCarregados.setPrintCommand(getErrorState(command), -912, "Not connected!", "1.1460", command.index);
	}

	// Sets the barcode types on the active scanner; otherwise stores the matching ZXing format list.
	void setBarcodeTypes(ScriptCommand command)
	{
		// Every errorCount value without a branch here, including 0 and 8, ends in the else block.
		// There the selection is turned into a comma-separated format-name list and stored in
		// CDadosCarregados.currentMenu.
		if (CDadosCarregados.errorCount == 1) setEmdkIntArray(command);
		else if (CDadosCarregados.errorCount == 2) setPeripheralIntArray(command);
		else if (CDadosCarregados.errorCount == 4) sendNumbers(command);
		else if (CDadosCarregados.errorCount == 6) sendNetworkNumbers(command);
		else if (CDadosCarregados.errorCount == 7) setDatalogicIntArray(command);
		else if (CDadosCarregados.errorCount == 10) sendSerialNumbers(command);
		else if (CDadosCarregados.errorCount == 11) setScannerBarcodeTypes(command);
		else if (CDadosCarregados.errorCount == 12) sendScanBuffer(command);
		else if (CDadosCarregados.errorCount == 14) setDirectBarcodeTypes(command);
		else if (CDadosCarregados.errorCount == 15) sendTcpNumbers(command);
		else if (CDadosCarregados.errorCount == 16) runSetIntArray(command);
		else
		{
			int j;
			String scanOptions = "";
			CMyToken btok = new CMyToken(getFieldName(command), tokenDelimiter);
			// The first token is skipped. The second holds the selected type numbers, separated by
			// carriage returns.
			btok.GetNextToken();
			String optSelect = CalculaExpressaoStr(btok.GetNextToken(), getVars(command));
			int n = CUtil.countChar(optSelect, '\r');
			// n carriage returns give at most n + 1 entries, so this array cannot overflow.
			int[] selectArray = new int[n + 1];
			int lastSelect = 0;

			CMyToken stok = new CMyToken(optSelect, "\r");
			while (stok.HasTokens())
			{
				optSelect = stok.GetNextToken();
				optSelect = optSelect.trim();
				// Blank entries are skipped, so lastSelect may end below the array length.
				if (optSelect.equals("")) continue;

				selectArray[lastSelect] = CUtil.StringToInt(optSelect);
				lastSelect++;
			}

			String setOn = "";
			String extOn = "";
			for (j = 0; j < lastSelect; j++)
			{
				setOn = "";
				extOn = "";

				// Several numbers map to the same format, and numbers not listed add nothing. For
				// example, selection "1\r5\r23" yields "EAN_13,UPC_EAN_EXTENSION,CODE_128": EAN_13
				// appears once, and 5 adds only the extension.
				if (selectArray[j] == 1) setOn = com.google.zxing.BarcodeFormat.EAN_13.toString();
				else if (selectArray[j] == 2) setOn = com.google.zxing.BarcodeFormat.EAN_8.toString();
				else if (selectArray[j] == 3) setOn = com.google.zxing.BarcodeFormat.UPC_A.toString();
				else if (selectArray[j] == 4) setOn = com.google.zxing.BarcodeFormat.UPC_E.toString();
				else if (selectArray[j] == 5) { setOn = com.google.zxing.BarcodeFormat.EAN_13.toString(); extOn = com.google.zxing.BarcodeFormat.UPC_EAN_EXTENSION.toString(); }
				else if (selectArray[j] == 6) { setOn = com.google.zxing.BarcodeFormat.EAN_8.toString(); extOn = com.google.zxing.BarcodeFormat.UPC_EAN_EXTENSION.toString(); }
				else if (selectArray[j] == 7) { setOn = com.google.zxing.BarcodeFormat.UPC_A.toString(); extOn = com.google.zxing.BarcodeFormat.UPC_EAN_EXTENSION.toString(); }
				else if (selectArray[j] == 8) { setOn = com.google.zxing.BarcodeFormat.UPC_E.toString(); extOn = com.google.zxing.BarcodeFormat.UPC_EAN_EXTENSION.toString(); }
				else if (selectArray[j] == 9) { setOn = com.google.zxing.BarcodeFormat.EAN_13.toString(); extOn = com.google.zxing.BarcodeFormat.UPC_EAN_EXTENSION.toString(); }
				else if (selectArray[j] == 10) { setOn = com.google.zxing.BarcodeFormat.EAN_8.toString(); extOn = com.google.zxing.BarcodeFormat.UPC_EAN_EXTENSION.toString(); }
				else if (selectArray[j] == 11) { setOn = com.google.zxing.BarcodeFormat.UPC_A.toString(); extOn = com.google.zxing.BarcodeFormat.UPC_EAN_EXTENSION.toString(); }
				else if (selectArray[j] == 12) { setOn = com.google.zxing.BarcodeFormat.UPC_E.toString(); extOn = com.google.zxing.BarcodeFormat.UPC_EAN_EXTENSION.toString(); }
				else if (selectArray[j] == 13) setOn = com.google.zxing.BarcodeFormat.CODE_39.toString();
				else if (selectArray[j] == 15) setOn = com.google.zxing.BarcodeFormat.ITF.toString();
				else if (selectArray[j] == 19) setOn = com.google.zxing.BarcodeFormat.CODABAR.toString();
				else if (selectArray[j] == 23) setOn = com.google.zxing.BarcodeFormat.CODE_128.toString();
				else if (selectArray[j] == 25) setOn = com.google.zxing.BarcodeFormat.CODE_93.toString();
				else if (selectArray[j] == 29) setOn = com.google.zxing.BarcodeFormat.CODE_39.toString();
				else if (selectArray[j] == 33) setOn = com.google.zxing.BarcodeFormat.PDF_417.toString();
				else if (selectArray[j] == 34) setOn = com.google.zxing.BarcodeFormat.CODE_128.toString();
				else if (selectArray[j] == 35) setOn = com.google.zxing.BarcodeFormat.CODE_128.toString();
				else if (selectArray[j] == 37) setOn = com.google.zxing.BarcodeFormat.RSS_14.toString();
				else if (selectArray[j] == 39) setOn = com.google.zxing.BarcodeFormat.RSS_EXPANDED.toString();
				else if (selectArray[j] == 40) setOn = com.google.zxing.BarcodeFormat.DATA_MATRIX.toString();
				else if (selectArray[j] == 41) setOn = com.google.zxing.BarcodeFormat.QR_CODE.toString();
				else if (selectArray[j] == 42) setOn = com.google.zxing.BarcodeFormat.MAXICODE.toString();
				else if (selectArray[j] == 74) setOn = com.google.zxing.BarcodeFormat.AZTEC.toString();

				if (!setOn.equals(""))
				{
					if (scanOptions.equals("") == false)
					{
						// Compare whole list entries so that e.g. UPC_E is not matched inside UPC_EAN_EXTENSION
						if (("," + scanOptions + ",").indexOf("," + setOn + ",") < 0) scanOptions += "," + setOn;
					}
					else
					{
						scanOptions = setOn;
					}
				}
				if (!extOn.equals(""))
				{
					// The extension is added at most once, however many selections ask for it.
					if (scanOptions.equals("")) scanOptions = extOn;
					else if (scanOptions.indexOf(extOn) < 0) scanOptions += "," + extOn;
				}
			}

			// An empty selection stores an empty list and still clears the error state.
			CDadosCarregados.currentMenu = scanOptions;
			CDadosCarregados.clearPrintCommand(getErrorState(command));
		}
	}

}
