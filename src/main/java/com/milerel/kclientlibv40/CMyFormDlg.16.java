package com.milerel.kclientlibv40;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.os.Handler;

/**
 * Form activity whose command handlers each unpack their arguments from the field name (split on
 * tokenDelimiter). Each one ends by clearing the error state on success, or by setting it with a
 * code, a message and a location tag on failure. Scanner handlers report -912 when their session
 * is null.
 */
public class CMyFormDlg extends Activity
{

	/**
	 * Separates the arguments packed into a command's field name; every handler below splits on
	 * it.
	 */
	static final String tokenDelimiter = CDadosCarregados.startOfTextChar;
	static final String argSeparator = CDadosCarregados.endOfTransmitChar;



	int backgroundMode;

	ConnectionState calculator;

	public int formId;

	CMyFormDlg parentForm;
	Runnable pendingAction;
	/**
	 * Volatile so a value written on one thread is seen by reads on another.
	 */
	volatile TextOptions currentResult;

	boolean busy2;
	final Handler uiHandler;
	private BroadcastReceiver dataReceiver;
	private final BroadcastReceiver bluetoothReceiver;

	/**
	 * Reads a line-separated list of integers from the second argument and enables those ids on
	 * configHolder.
	 */
	void runSetIntArray(StateSnapshot state)
	{
		String arrayValue;
		CMyToken token;
		int i;
		int count;
		int errorId;
		int[] availableItems;

		token = new CMyToken(getFieldName(state), tokenDelimiter);
		// The first argument is skipped; only the second is evaluated.
		token.GetNextToken();
		arrayValue = CalculaExpressaoStr(token.GetNextToken(), getVars(state));
		// The list holds one integer per line
		count = CUtil.countChar(arrayValue, '\r') + 1;
		// One slot per line is an upper bound. Blank lines are skipped, so i can end below count.
		// For "3\r\r7", count is 3, the array holds 3 and 7, and i ends at 2.
		availableItems = new int[count];

		token = new CMyToken(arrayValue, "\r");
		i = 0;
		// The i < count guard keeps the loop inside the array even if the tokenizer yields more
		// non-empty pieces than there are line breaks plus one.
		while (token.HasTokens() && i < count)
		{
			arrayValue = token.GetNextToken();
			if (!arrayValue.equals(""))
			{
				availableItems[i] = CUtil.StringToInt(arrayValue);
				i++;
			}
		}

		// Only the first i entries are meant; an empty or all-blank list passes 0.
		errorId = CDadosCarregados.configHolder.enableSymbologies(availableItems, i);
		if (errorId != 0)
			CDadosCarregados.setPrintCommand(getErrorState(state), errorId, CDadosCarregados.configHolder.properties,
					"1.2230", state.index);
		else
			CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Writes the enabled ids, joined by a separator, to the first variable, and their number to
	 * the second.
	 */
	void runGetStrings(StateSnapshot state)
	{
		CMyToken token;
		String symbolName;
		String varCount;
		String varArray;
		String separator;
		IntArrayHolder availableItems;
		IntHolder itemCount;
		int errorId;
		int i;
		int index;

		token = new CMyToken(getFieldName(state), tokenDelimiter);
		varArray = token.GetNextToken();
		varCount = token.GetNextToken();
		separator = CUtil.unescapeControlChars(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));
		// An empty separator falls back to "\r", the break runSetIntArray splits on, so the joined
		// text can be fed back to it unchanged.
		if (separator.equals(""))
			separator = "\r";

		availableItems = new IntArrayHolder(null);
		itemCount = new IntHolder(0);
		errorId = CDadosCarregados.configHolder.getEnabledSymbologies(availableItems, itemCount);
		if (errorId != 0)
		{
			CDadosCarregados.setPrintCommand(getErrorState(state), errorId, CDadosCarregados.configHolder.properties,
					"1.2231", state.index);
		}
		else
		{
			symbolName = "";
			index = 0;

			// Join the non-zero entries with the separator
			for (i = 0; i < itemCount.value; i++)
			{
				// Zero entries are dropped, so index counts only written ids, not itemCount. For
				// [5, 0, 9] with ";", the text is "5;9" and the count is 2.
				if (availableItems.value[i] != 0)
				{
					if (index > 0)
						symbolName += separator;
					symbolName += CUtil.intToString(availableItems.value[i]);
					index++;
				}
			}

			SetTarget(varArray, symbolName, true, true, getVars(state));
			SetTarget(varCount, CUtil.intToString(index), true, false, getVars(state));
			CDadosCarregados.clearPrintCommand(getErrorState(state));
		}
	}

	/**
	 * Reads barcodes through configHolder; the third and fourth arguments are evaluated as
	 * numbers.
	 */
	void runReadAndCount(StateSnapshot state)
	{
		CMyToken token;
		String varValue;
		String varCount;
		String arg1;
		String arg2;
		int arg1Value;
		boolean arg2Value;
		StringHolder barcodes;
		IntHolder count;
		int errorId;

		token = new CMyToken(getFieldName(state), tokenDelimiter);
		varValue = token.GetNextToken();
		varCount = token.GetNextToken();
		arg1 = CalculaExpressaoNum(token.GetNextToken(), getVars(state));
		arg2 = CalculaExpressaoNum(token.GetNextToken(), getVars(state));
		arg1Value = CUtil.StringToInt(arg1);
		// Only a value of exactly 1 gives true; any other number, including 2, gives false.
		arg2Value = (CUtil.StringToInt(arg2) == 1);

		barcodes = new StringHolder("");
		count = new IntHolder(0);
		errorId = CDadosCarregados.configHolder.readBarcode(arg1Value, arg2Value, barcodes, count);
		if (errorId != 0)
		{
			CDadosCarregados.setPrintCommand(getErrorState(state), errorId, CDadosCarregados.configHolder.properties,
					"1.2229", state.index);
			return;
		}

		SetTarget(varValue, barcodes.value, true, true, getVars(state));
		SetTarget(varCount, CUtil.intToString(count.value), true, false, getVars(state));
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Replaces the shared printer session with a new scanner session and connects it on this
	 * activity's handler.
	 */
	void initDatalogicApi(StateSnapshot state)
	{
		int errorId;

		// The old session is disconnected before replacement, and its result is ignored. If
		// construction then fails, the field still refers to that disconnected session.
		if (CDadosCarregados.printerSession != null)
			CDadosCarregados.printerSession.disconnect();

		try
		{
			CDadosCarregados.printerSession = new BarcodeScanner2();
		}
		catch (Exception e)
		{
			CDadosCarregados.setPrintCommand(getErrorState(state), -908,
					"Error initializing Datalogic API!\r\n" + CUtil.exceptionMessage(e), "1.1404", state.index);
			return;
		}
		catch (Error e)
		{
			CDadosCarregados.setPrintCommand(getErrorState(state), -908,
					"Error initializing Datalogic API!\r\n" + CUtil.errorMessage(e), "1.2229", state.index);
			return;
		}

		errorId = CDadosCarregados.printerSession.connect(this, uiHandler);
		if (errorId != 0)
		{
			CDadosCarregados.setPrintCommand(getErrorState(state), errorId,
					CDadosCarregados.printerSession.errorMessage, "1.1403", state.index);
		}
		else
		{
			CDadosCarregados.clearPrintCommand(getErrorState(state));
		}
	}

	/**
	 * The session is cleared only when disconnect succeeds; on failure it stays set, so a later
	 * close can retry.
	 */
	static void closeDatalogicApi(StateSnapshot state)
	{
		int errorId;

		if (CDadosCarregados.printerSession != null)
		{
			errorId = CDadosCarregados.printerSession.disconnect();
			if (errorId != 0)
			{
				CDadosCarregados.setPrintCommand(getErrorState(state), errorId,
						CDadosCarregados.printerSession.errorMessage, "1.1405", state.index);
			}
			else
			{
				CDadosCarregados.printerSession = null;
				CDadosCarregados.clearPrintCommand(getErrorState(state));
			}
		}
		else
			CDadosCarregados.setPrintCommand(getErrorState(state), -912, "Scanner not connected!", "1.1406", state.index);
	}

	void startDatalogicScan(StateSnapshot state)
	{
		CMyToken token;
		int errorId;

		token = new CMyToken(getFieldName(state), tokenDelimiter);

		if (CDadosCarregados.printerSession != null)
		{
			// Both names are stored as written, not evaluated. They are set before keys are
			// enabled, so the session already has them when enabling runs.
			CDadosCarregados.printerSession.dataName = token.GetNextToken();
			CDadosCarregados.printerSession.dataTag = token.GetNextToken();
			errorId = CDadosCarregados.printerSession.enableKeys(true);
			if (errorId != 0)
			{
				CDadosCarregados.setPrintCommand(getErrorState(state), errorId,
						CDadosCarregados.printerSession.errorMessage, "1.1407", state.index);
			}
			else
				CDadosCarregados.clearPrintCommand(getErrorState(state));
		}
		else
			CDadosCarregados.setPrintCommand(getErrorState(state), -912, "Scanner not connected!", "1.2230", state.index);
	}

	void stopDatalogicScan(StateSnapshot state)
	{
		int errorId;

		if (CDadosCarregados.printerSession != null)
		{
			errorId = CDadosCarregados.printerSession.enableKeys(false);
			if (errorId != 0)
			{
				CDadosCarregados.setPrintCommand(getErrorState(state), errorId,
						CDadosCarregados.printerSession.errorMessage, "1.1408", state.index);
			}
			else
				CDadosCarregados.clearPrintCommand(getErrorState(state));
		}
		else
			CDadosCarregados.setPrintCommand(getErrorState(state), -912, "Scanner not connected!", "1.2231", state.index);
	}

	void setDatalogicIntArray(StateSnapshot state)
	{
		CMyToken token;
		String arrayValue;
		int i;
		int count;
		int errorId;
		int[] availableItems;

		token = new CMyToken(getFieldName(state), tokenDelimiter);
		token.GetNextToken();
		// The expression is evaluated before the session check, so it runs even when the scanner
		// is not connected.
		arrayValue = CalculaExpressaoStr(token.GetNextToken(), getVars(state));

		if (CDadosCarregados.printerSession != null)
		{
			count = CUtil.countChar(arrayValue, '\r') + 1;
			availableItems = new int[count];

			token = new CMyToken(arrayValue, "\r");
			i = 0;
			while (token.HasTokens() && i < count)
			{
				arrayValue = token.GetNextToken();
				if (!arrayValue.equals(""))
				{
					availableItems[i] = CUtil.StringToInt(arrayValue);
					i++;
				}
			}

			errorId = CDadosCarregados.printerSession.enableSymbologies(availableItems, i);
			if (errorId != 0)
				CDadosCarregados.setPrintCommand(getErrorState(state), errorId,
						CDadosCarregados.printerSession.errorMessage, "1.1410", state.index);
			else
				CDadosCarregados.clearPrintCommand(getErrorState(state));
		}
		else
			CDadosCarregados.setPrintCommand(getErrorState(state), -912, "Scanner not connected!", "1.2232", state.index);
	}

	void readDatalogicStrings(StateSnapshot state)
	{
		CMyToken token;
		String symbolName;
		String varCount;
		String varArray;
		String separator;
		IntArrayHolder availableItems;
		IntHolder itemCount;
		int errorId;
		int i;
		int index;

		token = new CMyToken(getFieldName(state), tokenDelimiter);
		varArray = token.GetNextToken();
		varCount = token.GetNextToken();
		separator = CUtil.unescapeControlChars(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));
		if (separator.equals(""))
			separator = "\r";

		if (CDadosCarregados.printerSession != null)
		{
			availableItems = new IntArrayHolder(null);
			itemCount = new IntHolder(0);
			errorId = CDadosCarregados.printerSession.getEnabledSymbologies(availableItems, itemCount);
			if (errorId != 0)
			{
				CDadosCarregados.setPrintCommand(getErrorState(state), errorId,
						CDadosCarregados.printerSession.errorMessage, "1.1411", state.index);
			}
			else
			{
				symbolName = "";
				index = 0;

				for (i = 0; i < itemCount.value; i++)
				{
					if (availableItems.value[i] != 0)
					{
						if (index > 0)
							symbolName += separator;
						symbolName += CUtil.intToString(availableItems.value[i]);
						index++;
					}
				}

				SetTarget(varArray, symbolName, true, true, getVars(state));
				SetTarget(varCount, CUtil.intToString(index), true, false, getVars(state));
				CDadosCarregados.clearPrintCommand(getErrorState(state));
			}
		}
		else
			CDadosCarregados.setPrintCommand(getErrorState(state), -912, "Scanner not connected!", "1.2233", state.index);
	}

	void readDatalogicValues(StateSnapshot state)
	{
		CMyToken token;
		String varValue;
		String varCount;
		String arg1;
		String arg2;
		int arg1Value;
		boolean arg2Value;
		StringHolder barcodes;
		IntHolder count;
		int errorId;

		token = new CMyToken(getFieldName(state), tokenDelimiter);
		varValue = token.GetNextToken();
		varCount = token.GetNextToken();
		arg1 = CalculaExpressaoNum(token.GetNextToken(), getVars(state));
		arg2 = CalculaExpressaoNum(token.GetNextToken(), getVars(state));
		arg1Value = CUtil.StringToInt(arg1);
		arg2Value = (CUtil.StringToInt(arg2) == 1);

		if (CDadosCarregados.printerSession != null)
		{
			barcodes = new StringHolder("");
			count = new IntHolder(0);
			errorId = CDadosCarregados.printerSession.readBarcode(arg1Value, arg2Value, barcodes, count);
			if (errorId != 0)
			{
				CDadosCarregados.setPrintCommand(getErrorState(state), errorId,
						CDadosCarregados.printerSession.errorMessage, "1.1409", state.index);
			}
			else
			{
				SetTarget(varValue, barcodes.value, true, true, getVars(state));
				SetTarget(varCount, CUtil.intToString(count.value), true, false, getVars(state));
				CDadosCarregados.clearPrintCommand(getErrorState(state));
			}
		}
		else
			CDadosCarregados.setPrintCommand(getErrorState(state), -912, "Scanner not connected!", "1.2234", state.index);
	}

	/**
	 * Lists the available scanners, with names and class names joined by the separator, plus their
	 * count. It uses a static call, so it works without an open EMDK session.
	 */
	void readEmdkRecords(StateSnapshot state)
	{
		CMyToken token;
		String nomeCampo;
		String campoComandos;
		String fieldContents;
		String separador;
		StringHolder scanners;
		StringHolder classNames;
		IntHolder count;
		StringHolder outError;
		int errorId;

		token = new CMyToken(getFieldName(state), tokenDelimiter);
		nomeCampo = token.GetNextToken();
		campoComandos = token.GetNextToken();
		fieldContents = token.GetNextToken();
		separador = CUtil.unescapeControlChars(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));
		// An empty separator falls back to "\r".
		if (separador.length() == 0)
			separador = "\r";

		scanners = new StringHolder("");
		classNames = new StringHolder("");
		count = new IntHolder(0);
		outError = new StringHolder("");
		errorId = EmdkScanner.listScanners(this, scanners, classNames, count, separador, outError);

		if (errorId != 0)
			CDadosCarregados.setPrintCommand(getErrorState(state), errorId, outError.value, "1.1402", state.index);
		else
		{
			SetTarget(nomeCampo, scanners.value, true, true, getVars(state));
			SetTarget(campoComandos, classNames.value, true, true, getVars(state));
			SetTarget(fieldContents, CUtil.intToString(count.value), true, false, getVars(state));
			CDadosCarregados.clearPrintCommand(getErrorState(state));
		}
	}

	void initEmdkApi(StateSnapshot state)
	{
		CMyToken token;
		String nomeLeitor;
		int errorId;

		token = new CMyToken(getFieldName(state), tokenDelimiter);
		nomeLeitor = CalculaExpressaoStr(token.GetNextToken(), getVars(state));
		// Any existing handler is disposed before a new one is created; its result is ignored.
		if (CDadosCarregados.commHandler != null)
			CDadosCarregados.commHandler.disposeScanner();

		try
		{
			CDadosCarregados.commHandler = new EmdkScanner();
		}
		catch (Exception e)
		{
			CDadosCarregados.setPrintCommand(getErrorState(state), -908,
					"Error initializing EMDK API!\r\n" + CUtil.exceptionMessage(e), "1.1958", state.index);
			return;
		}
		catch (Error e)
		{
			CDadosCarregados.setPrintCommand(getErrorState(state), -908,
					"Error initializing EMDK API!\r\n" + CUtil.errorMessage(e), "1.1403", state.index);
			return;
		}

		errorId = CDadosCarregados.commHandler.initScanner(this, nomeLeitor);
		if (errorId != 0)
			CDadosCarregados.setPrintCommand(getErrorState(state), errorId, CDadosCarregados.commHandler.lastError,
					"1.1404", state.index);
		else
			CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Unlike closeDatalogicApi, the handler is dropped whether or not disposal succeeds, so the
	 * next init always starts from null.
	 */
	static void closeEmdkApi(StateSnapshot state)
	{
		int errorId;

		if (CDadosCarregados.commHandler != null)
		{
			errorId = CDadosCarregados.commHandler.disposeScanner();
			if (errorId != 0)
			{
				CDadosCarregados.setPrintCommand(getErrorState(state), errorId, CDadosCarregados.commHandler.lastError,
						"1.1405", state.index);
				CDadosCarregados.commHandler = null;
			}
			else
			{
				CDadosCarregados.commHandler = null;
				CDadosCarregados.clearPrintCommand(getErrorState(state));
			}
		}
		else
			CDadosCarregados.setPrintCommand(getErrorState(state), -912, "Scanner not connected!", "1.1406", state.index);
	}

	void startEmdkScan(StateSnapshot state)
	{
		CMyToken token;
		int errorId;

		token = new CMyToken(getFieldName(state), tokenDelimiter);

		if (CDadosCarregados.commHandler != null)
		{
			// Both names are stored as written and set before continuous reading is turned on.
			CDadosCarregados.commHandler.scanTag = token.GetNextToken();
			CDadosCarregados.commHandler.scanSource = token.GetNextToken();
			errorId = CDadosCarregados.commHandler.setContinuousRead(true);
			if (errorId != 0)
			{
				CDadosCarregados.setPrintCommand(getErrorState(state), errorId,
						CDadosCarregados.commHandler.lastError, "1.1407", state.index);
			}
			else
				CDadosCarregados.clearPrintCommand(getErrorState(state));
		}
		else
			CDadosCarregados.setPrintCommand(getErrorState(state), -912, "Scanner not connected!", "1.1959", state.index);
	}

	void stopEmdkScan(StateSnapshot state)
	{
		int errorId;

		if (CDadosCarregados.commHandler != null)
		{
			errorId = CDadosCarregados.commHandler.setContinuousRead(false);
			if (errorId != 0)
			{
				CDadosCarregados.setPrintCommand(getErrorState(state), errorId,
						CDadosCarregados.commHandler.lastError, "1.1408", state.index);
			}
			else
				CDadosCarregados.clearPrintCommand(getErrorState(state));
		}
		else
			CDadosCarregados.setPrintCommand(getErrorState(state), -912, "Scanner not connected!", "1.1960", state.index);
	}

	void setEmdkIntArray(StateSnapshot state)
	{
		CMyToken token;
		String arrayValue;
		int i;
		int count;
		int errorId;
		int[] availableItems;

		// Here the argument is evaluated only when a session exists, unlike setDatalogicIntArray.
		if (CDadosCarregados.commHandler != null)
		{
			token = new CMyToken(getFieldName(state), tokenDelimiter);
			token.GetNextToken();
			arrayValue = CalculaExpressaoStr(token.GetNextToken(), getVars(state));
			count = CUtil.countChar(arrayValue, '\r') + 1;
			availableItems = new int[count];

			token = new CMyToken(arrayValue, "\r");
			i = 0;
			while (token.HasTokens() && i < count)
			{
				arrayValue = token.GetNextToken();
				if (!arrayValue.equals(""))
				{
					availableItems[i] = CUtil.StringToInt(arrayValue);
					i++;
				}
			}

			errorId = CDadosCarregados.commHandler.enableSymbologies(availableItems, i);
			if (errorId != 0)
				CDadosCarregados.setPrintCommand(getErrorState(state), errorId, CDadosCarregados.commHandler.lastError,
						"1.1410", state.index);
			else
				CDadosCarregados.clearPrintCommand(getErrorState(state));
		}
		else
			CDadosCarregados.setPrintCommand(getErrorState(state), -912, "Scanner not connected!", "1.1961", state.index);
	}

	void readEmdkStrings(StateSnapshot state)
	{
		CMyToken token;
		String symbolName;
		String varCount;
		String varArray;
		String separator;
		IntArrayHolder availableItems;
		IntHolder itemCount;
		int errorId;
		int i;
		int index;

		if (CDadosCarregados.commHandler != null)
		{
			token = new CMyToken(getFieldName(state), tokenDelimiter);
			varArray = token.GetNextToken();
			varCount = token.GetNextToken();
			separator = CUtil.unescapeControlChars(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));
			if (separator.equals(""))
				separator = "\r";

			availableItems = new IntArrayHolder(null);
			itemCount = new IntHolder(0);
			errorId = CDadosCarregados.commHandler.getEnabledSymbologies(availableItems, itemCount);
			if (errorId != 0)
			{
				CDadosCarregados.setPrintCommand(getErrorState(state), errorId, CDadosCarregados.commHandler.lastError,
						"1.1411", state.index);
			}
			else
			{
				symbolName = "";
				index = 0;

				for (i = 0; i < itemCount.value; i++)
				{
					if (availableItems.value[i] != 0)
					{
						if (index > 0)
							symbolName += separator;
						symbolName += CUtil.intToString(availableItems.value[i]);
						index++;
					}
				}

				SetTarget(varArray, symbolName, true, true, getVars(state));
				SetTarget(varCount, CUtil.intToString(index), true, false, getVars(state));
				CDadosCarregados.clearPrintCommand(getErrorState(state));
			}
		}
		else
			CDadosCarregados.setPrintCommand(getErrorState(state), -912, "Scanner not connected!", "1.1962", state.index);
	}

	void readEmdkValues(StateSnapshot state)
	{
		CMyToken token;
		String varValue;
		String varCount;
		String arg1;
		String arg2;
		int arg1Value;
		boolean arg2Value;
		StringHolder barcodes;
		IntHolder count;
		int errorId;

		if (CDadosCarregados.commHandler != null)
		{
			token = new CMyToken(getFieldName(state), tokenDelimiter);
			varValue = token.GetNextToken();
			varCount = token.GetNextToken();
			arg1 = CalculaExpressaoNum(token.GetNextToken(), getVars(state));
			arg2 = CalculaExpressaoNum(token.GetNextToken(), getVars(state));
			arg1Value = CUtil.StringToInt(arg1);
			arg2Value = (CUtil.StringToInt(arg2) == 1);

			barcodes = new StringHolder("");
			count = new IntHolder(0);
			// Same argument rules as readEmdkValues' peers: only 1 in the second number gives
			// true.
			errorId = CDadosCarregados.commHandler.softScan(arg1Value, arg2Value, barcodes, count);
			if (errorId != 0)
			{
				CDadosCarregados.setPrintCommand(getErrorState(state), errorId, CDadosCarregados.commHandler.lastError,
						"1.1409", state.index);
			}
			else
			{
				SetTarget(varValue, barcodes.value, true, true, getVars(state));
				SetTarget(varCount, CUtil.intToString(count.value), true, false, getVars(state));
				CDadosCarregados.clearPrintCommand(getErrorState(state));
			}
		}
		else
			CDadosCarregados.setPrintCommand(getErrorState(state), -912, "Scanner not connected!", "1.1963", state.index);
	}

	void connectPeripheral(StateSnapshot state)
	{
		CMyToken token;
		int errorId;

		token = new CMyToken(getFieldName(state), tokenDelimiter);
		// The argument is evaluated, but its value is not used
		CalculaExpressaoStr(token.GetNextToken(), getVars(state));

		errorId = CDadosCarregados.portMonitor.connect(this);
		if (errorId != 0)
			CDadosCarregados.setPrintCommand(getErrorState(state), errorId, CDadosCarregados.portMonitor.errorMessage,
					"1.1421", state.index);
		else
			CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	static void disconnectPeripheral(StateSnapshot state)
	{
		int errorId;

		errorId = CDadosCarregados.portMonitor.disconnect();
		if (errorId != 0)
			CDadosCarregados.setPrintCommand(getErrorState(state), errorId, CDadosCarregados.portMonitor.errorMessage,
					"1.1424", state.index);
		else
			CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Sets the address and name filters, then enables the peripheral.
	 */
	void enablePeripheral(StateSnapshot state)
	{
		CMyToken token;
		String address;
		String filter;
		int errorId;

		token = new CMyToken(getFieldName(state), tokenDelimiter);
		address = token.GetNextToken();
		filter = token.GetNextToken();

		// Filters are assigned before enabling, so they are in place when setEnabled(true) runs.
		// They are stored as raw tokens, not evaluated.
		CDadosCarregados.portMonitor.filterAddress = address;
		CDadosCarregados.portMonitor.filterName = filter;
		errorId = CDadosCarregados.portMonitor.setEnabled(true);
		if (errorId != 0)
			CDadosCarregados.setPrintCommand(getErrorState(state), errorId, CDadosCarregados.portMonitor.errorMessage,
					"1.1425", state.index);
		else
			CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	void disablePeripheral(StateSnapshot state)
	{
		int errorId;

		errorId = CDadosCarregados.portMonitor.setEnabled(false);
		if (errorId != 0)
			CDadosCarregados.setPrintCommand(getErrorState(state), errorId, CDadosCarregados.portMonitor.errorMessage,
					"1.1426", state.index);
		else
			CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	void setPeripheralIntArray(StateSnapshot state)
	{
		CMyToken token;
		String arrayValue;
		int i;
		int count;
		int errorId;
		int[] availableItems;

		token = new CMyToken(getFieldName(state), tokenDelimiter);
		token.GetNextToken();
		arrayValue = CalculaExpressaoStr(token.GetNextToken(), getVars(state));

		// Same parsing as runSetIntArray: count is an upper bound, and i is the number of
		// non-blank lines.
		count = CUtil.countChar(arrayValue, '\r') + 1;
		availableItems = new int[count];

		token = new CMyToken(arrayValue, "\r");
		i = 0;
		while (token.HasTokens() && i < count)
		{
			arrayValue = token.GetNextToken();
			if (!arrayValue.equals(""))
			{
				availableItems[i] = CUtil.StringToInt(arrayValue);
				i++;
			}
		}

		errorId = CDadosCarregados.portMonitor.enableSymbologies(availableItems, i);
		if (errorId != 0)
			CDadosCarregados.setPrintCommand(getErrorState(state), errorId, CDadosCarregados.portMonitor.errorMessage,
					"1.1428", state.index);
		else
			CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	void readPeripheralStrings(StateSnapshot state)
	{
		CMyToken token;
		String symbolName;
		String varCount;
		String varArray;
		String separator;
		IntArrayHolder availableItems;
		IntHolder itemCount;
		int errorId;
		int i;
		int index;

		token = new CMyToken(getFieldName(state), tokenDelimiter);
		varArray = token.GetNextToken();
		varCount = token.GetNextToken();
		separator = CUtil.unescapeControlChars(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));
		if (separator.equals(""))
			separator = "\r";

		availableItems = new IntArrayHolder(null);
		itemCount = new IntHolder(0);
		errorId = CDadosCarregados.portMonitor.readStrings(availableItems, itemCount);
		if (errorId != 0)
		{
			CDadosCarregados.setPrintCommand(getErrorState(state), errorId, CDadosCarregados.portMonitor.errorMessage,
					"1.1429", state.index);
		}
		else
		{
			symbolName = "";
			index = 0;

			// Zero entries are dropped, and index counts what was written.
			for (i = 0; i < itemCount.value; i++)
			{
				if (availableItems.value[i] != 0)
				{
					if (index > 0)
						symbolName += separator;
					symbolName += CUtil.intToString(availableItems.value[i]);
					index++;
				}
			}

			SetTarget(varArray, symbolName, true, true, getVars(state));
			SetTarget(varCount, CUtil.intToString(index), true, false, getVars(state));
			CDadosCarregados.clearPrintCommand(getErrorState(state));
		}
	}

	void readPeripheralValues(StateSnapshot state)
	{
		CMyToken token;
		String varValue;
		String varCount;
		String arg1;
		String arg2;
		int arg1Value;
		boolean arg2Value;
		StringHolder barcodes;
		IntHolder count;
		int errorId;

		token = new CMyToken(getFieldName(state), tokenDelimiter);
		varValue = token.GetNextToken();
		varCount = token.GetNextToken();
		arg1 = CalculaExpressaoNum(token.GetNextToken(), getVars(state));
		arg2 = CalculaExpressaoNum(token.GetNextToken(), getVars(state));
		arg1Value = CUtil.StringToInt(arg1);
		arg2Value = (CUtil.StringToInt(arg2) == 1);

		barcodes = new StringHolder("");
		count = new IntHolder(0);
		errorId = CDadosCarregados.portMonitor.readValues(arg1Value, arg2Value, barcodes, count);
		if (errorId != 0)
		{
			CDadosCarregados.setPrintCommand(getErrorState(state), errorId, CDadosCarregados.portMonitor.errorMessage,
					"1.1427", state.index);
		}
		else
		{
			SetTarget(varValue, barcodes.value, true, true, getVars(state));
			SetTarget(varCount, CUtil.intToString(count.value), true, false, getVars(state));
			CDadosCarregados.clearPrintCommand(getErrorState(state));
		}
	}

	/**
	 * Queues applyLayout on the UI thread through uiHandler, then clears busy2 on the calling
	 * thread.
	 */
	void postAndResetBusy(StateSnapshot state)
	{
		CUtil.runOnUiThread(true, uiHandler, new Refreshable()
		{
			@Override
			public void refresh()
			{
				CMyFormDlg.this.applyLayout();
			}
		});
		busy2 = false;
	}

	/**
	 * Loads a native library into one of ten shared slots, chosen by the DLL(n) prefix of the
	 * first argument.
	 */
	void loadDllCmd(StateSnapshot state)
	{
		CMyToken token;
		String internalId;
		String dllPath;
		int intId;
		String errorMsg;

		token = new CMyToken(getFieldName(state), tokenDelimiter);
		// Takes the text between "DLL(" and ")" and evaluates it as a number, so the id may be an
		// expression.
		internalId = CUtil.extractBetween("DLL(", token.GetNextToken(), ")");
		intId = CUtil.StringToInt(CalculaExpressaoNum(internalId, getVars(state)));
		// The path is evaluated as a string expression, then normalized.
		dllPath = CUtil.normalizePath(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));

		// Library slots are numbered 1 to 10
		if (intId < 1 || intId > 10)
			CDadosCarregados.setPrintCommand(getErrorState(state), -6, "Invalid DLL ID!\r\nID: " + CUtil.intToString(intId),
					"1.798", state.index);
		else
		{
			// Converts the 1-based id to an array index: DLL(1) uses slot 0, and DLL(10) uses slot
			// 9.
			intId--;

			// The slot is written before the check, so a failed load leaves it at 0. A handle of 0
			// marks failure.
			CDadosCarregados.libraryHandles[intId] = NativeDll.LoadLibrary(dllPath);
			if (CDadosCarregados.libraryHandles[intId] == 0L)
			{
				errorMsg = NativeDll.GetLastError();
				CDadosCarregados.setPrintCommand(getErrorState(state), -801, "Error Loading DLL!\r\n" + errorMsg, "1.799",
						state.index);
			}
			else
				CDadosCarregados.clearPrintCommand(getErrorState(state));
		}
	}

	/**
	 * Frees the library in the slot named by DLL(n). Here the whole field name holds the id, with
	 * no token split.
	 */
	void unloadDllCmd(StateSnapshot state)
	{
		String arg0;
		String errorMsg;
		int intId;

		arg0 = CUtil.extractBetween("DLL(", getFieldName(state), ")");
		intId = CUtil.StringToInt(CalculaExpressaoNum(arg0, getVars(state)));

		if (intId < 1 || intId > 10)
			CDadosCarregados.setPrintCommand(getErrorState(state), -6, "Invalid DLL ID!\r\nID: " + CUtil.intToString(intId),
					"1.800", state.index);
		else
		{
			intId--;

			if (!NativeDll.FreeLibrary(CDadosCarregados.libraryHandles[intId]))
			{
				errorMsg = NativeDll.GetLastError();
				CDadosCarregados.setPrintCommand(getErrorState(state), -802, "Error Unloading DLL!\r\n" + errorMsg, "1.801",
						state.index);
			}
			else
				CDadosCarregados.clearPrintCommand(getErrorState(state));

			// The slot is reset to 0 whether or not FreeLibrary succeeded.
			CDadosCarregados.libraryHandles[intId] = 0;
		}
	}

}
