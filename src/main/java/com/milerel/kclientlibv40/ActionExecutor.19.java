/*
 * Runs script actions against three kinds of device handler: the shared scanner handler, the
 * shared serial handler and a reader session kept in CDadosCarregados.terminalSession. Each action
 * splits its parameter string on argSeparator, evaluates each token against the item's variables,
 * and calls the handler, which returns "" on success or an error message. Every path ends by
 * either recording an error code, message and tag on the item's error state through
 * setPrintCommand, or clearing it with clearPrintCommand. Results go back into the form with
 * SetTarget. The reader actions need openReader to have stored a session first, and closeReader
 * discards it.
 */
package com.milerel.kclientlibv40;
import android.os.Handler;

public class ActionExecutor {

	/**
	 * Token delimiter for every action's parameter string, so each action's tokens must be written
	 * in the order its method reads them.
	 */
	private static final String argSeparator = CDadosCarregados.startOfTextChar;
	Handler handler;
	/**
	 * Dialog that receives result values through SetTarget and is handed to the scanner, serial
	 * and speech calls. It must be set before any action that writes a target runs.
	 */
	CMyFormDlg form;
	ConnectionState helper;
	
	//sets a value and/or a number of decimal places on the scanner handler
	public void formatField(ScriptCommand item) {
		//parse action command
		CMyToken tkPar = new CMyToken(getParameter(item), argSeparator);
		// Both tokens are optional. An empty token skips its step entirely rather than setting a
		// zero.
		String sValue = tkPar.GetNextToken();
		String sDecimalPlaces = tkPar.GetNextToken();
		//perform function
		String res = SpeechOutput.createTts(form);
		// A non-empty result from this prerequisite call stops the action before the scanner
		// handler is touched.
		if (!res.equals(""))
			CDadosCarregados.setPrintCommand(getErrorState(item), -1, res, "1.2160", item.index);
		else {
			// The value is evaluated as text and converted to a double, so a token evaluating to
			// "2.5" passes 2.5 to setValue.
			if (!sValue.equals("")) {//use it to set Value value
				String sValValues = evaluateText(sValue, getVars(item));
				double newValue = CUtil.StringToDouble(sValValues);
				String result = CDadosCarregados.scannerHandler.setValue(newValue);
				// Returning here means a failed value never reaches the decimal-places step, so
				// the decimal places stay as they were.
				if (!result.equals("")) {
					CDadosCarregados.setPrintCommand(getErrorState(item), -1, result, "1.2161", item.index);
					return;
				}
			}
			// Runs only when the value step succeeded or was skipped.
			if (!sDecimalPlaces.equals("")) {//use it to set DecimalPlaces
				String sValValues = evaluateText(sDecimalPlaces, getVars(item));
				int decimalPlaces = CUtil.StringToInt(sValValues);
				String result = CDadosCarregados.scannerHandler.setDecimalPlaces(form, decimalPlaces);
				if (!result.equals("")) {
					CDadosCarregados.setPrintCommand(getErrorState(item), -1, result, "1.2162", item.index);
					return;
				}
			}
			// Reached only when every requested step succeeded, so a previous error on this item
			// is cleared just once.
			CDadosCarregados.clearPrintCommand(getErrorState(item));
		}
	}
	
	//reads the current item through the scanner handler
	public void readCurrentItem(ScriptCommand item) {
		//perform function
		String res = SpeechOutput.createTts(form);
		if (!res.equals(""))
			CDadosCarregados.setPrintCommand(getErrorState(item), -1, res, "1.2163", item.index);
		else {
			// Takes no parameters, so the item's parameter string is never parsed here.
			res = CDadosCarregados.scannerHandler.readCurrent();
			// Unlike most actions, the error is tagged with getOrder(item) rather than item.index.
			if (!res.equals(""))
				CDadosCarregados.setPrintCommand(getErrorState(item), -1, res, "1.2164", getOrder(item));
			else
				CDadosCarregados.clearPrintCommand(getErrorState(item));
		}
	}
	
	//runs the query held by the scanner handler, if there is one
	public void queryRecord(ScriptCommand item) {
		//perform function
		String res = SpeechOutput.createTts(form);
		// When the handler holds an empty queryText, nothing runs and the error state is neither
		// set nor cleared, so it keeps its earlier value.
		if (!res.equals(""))
			CDadosCarregados.setPrintCommand(getErrorState(item), -1, res, "1.2165", item.index);
		else if (!CDadosCarregados.scannerHandler.queryText.equals("")) {
			// Uses the query text and both arguments already stored on the handler, not anything
			// taken from this item's parameters.
			res = CDadosCarregados.scannerHandler.runQuery(CDadosCarregados.scannerHandler.queryText, CDadosCarregados.scannerHandler.queryArg1, CDadosCarregados.scannerHandler.queryArg2);
			if (!res.equals(""))
				CDadosCarregados.setPrintCommand(getErrorState(item), -1, res, "1.2168", item.index);
			else
				CDadosCarregados.clearPrintCommand(getErrorState(item));
		}
	}
	
	//looks up a record from a path and a position
	public void findRecordByKey(ScriptCommand item) {
		//parse action command
		CMyToken tkPar = new CMyToken(getParameter(item), argSeparator);
		String filePath = tkPar.GetNextToken();
		String sRow = tkPar.GetNextToken();
		//evaluation
		filePath = evaluateString(filePath, getVars(item));
		// The path is evaluated as a string, while the row is evaluated as text and converted to
		// an int. For example, a row token evaluating to "7" gives position 7.
		String sValValues = evaluateText(sRow, getVars(item));
		int int_file_position = CUtil.StringToInt(sValValues);
		//perform function
		String res = SpeechOutput.createTts(form);
		if (!res.equals(""))
			CDadosCarregados.setPrintCommand(getErrorState(item), -1, res, "1.2166", item.index);
		else {
			// The failure below is also tagged with getOrder(item) rather than item.index.
			res = CDadosCarregados.scannerHandler.findRecord(filePath, int_file_position);
			if (!res.equals(""))
				CDadosCarregados.setPrintCommand(getErrorState(item), -1, res, "1.2167", getOrder(item));
			else
				CDadosCarregados.clearPrintCommand(getErrorState(item));
		}
	}
	
	//runs a calculation; in mode 1 the results are written to the two targets
	public void runCalculation(ScriptCommand item) {
		//parse action command
		CMyToken tkPar = new CMyToken(getParameter(item), argSeparator);
		// Seven positional tokens. sCommandName and sVar are not evaluated because they name the
		// two targets written in the delay == 1 branch.
		String sCommandName = tkPar.GetNextToken();
		String sVar = tkPar.GetNextToken();
		String sValue = tkPar.GetNextToken();
		String sDelay = tkPar.GetNextToken();
		String sOption = tkPar.GetNextToken();
		String sExpectedAnswer = tkPar.GetNextToken();
		String sDecimalPlaces = tkPar.GetNextToken();
		//evaluation
		String sValValues = evaluateText(sValue, getVars(item));
		double value = CUtil.StringToDouble(sValValues);
		sValValues = evaluateText(sDelay, getVars(item));
		int delay = CUtil.StringToInt(sValValues);
		sValValues = evaluateText(sOption, getVars(item));
		// Only an evaluated value of exactly 1 turns the option on. Both 0 and 2 give false.
		boolean option = CUtil.StringToInt(sValValues) == 1;
		sExpectedAnswer = evaluateString(sExpectedAnswer, getVars(item));
		sValValues = evaluateText(sDecimalPlaces, getVars(item));
		int decimalPlaces = CUtil.StringToInt(sValValues);
		//perform function
		String res = LhSpeechInputPlaceholder.createRecognizer(form);
		if (!res.equals(""))
			CDadosCarregados.setPrintCommand(getErrorState(item), -1, res, "1.2197", item.index);
		else {
			// delay == 1 computes into local holders and writes the targets here. Any other delay
			// value, including 0 or an empty token, lets calculateToTargets write them itself.
			if (delay == 1) {
				StringHolder sAnswer = new StringHolder("");
				DoubleHolder dAnswer = new DoubleHolder(0.0);
				res = CDadosCarregados.serialHandler.calculate(form, option, decimalPlaces, value, sExpectedAnswer, sAnswer, dAnswer);
				if (!res.equals(""))
					CDadosCarregados.setPrintCommand(getErrorState(item), -1, res, "1.2198", item.index);
				else {
					// The string answer goes to the target named by sCommandName. The double
					// answer is formatted by DoubleToString with the arguments 12 and 2 and goes
					// to the target named by sVar.
					form.SetTarget(sCommandName, sAnswer.value, true, true, null);
					form.SetTarget(sVar, CUtil.DoubleToString(dAnswer.value, 12, 2), true, true, null);
					CDadosCarregados.clearPrintCommand(getErrorState(item));
				}
			} else {
				// In this branch, decimalPlaces, the option and sExpectedAnswer are evaluated but
				// not passed.
				res = CDadosCarregados.serialHandler.calculateToTargets(form, sCommandName, sVar, value);
				if (!res.equals(""))
					CDadosCarregados.setPrintCommand(getErrorState(item), -1, res, "1.2199", item.index);
				else
					CDadosCarregados.clearPrintCommand(getErrorState(item));
			}
		}
	}
	
	//reads the status through the serial handler
	public void readStatus(ScriptCommand item) {
		//perform function
		String res = LhSpeechInputPlaceholder.createRecognizer(form);
		// Same prerequisite check as runCalculation. Its failure is reported before readStatus is
		// attempted.
		if (!res.equals(""))
			CDadosCarregados.setPrintCommand(getErrorState(item), -1, res, "1.2200", item.index);
		else {
			// The status call takes only the form, so any values it reads are handled inside the
			// serial handler.
			res = CDadosCarregados.serialHandler.readStatus(form);
			if (!res.equals(""))
				CDadosCarregados.setPrintCommand(getErrorState(item), -1, res, "1.2201", item.index);
			else
				CDadosCarregados.clearPrintCommand(getErrorState(item));
		}
	}
	
	//applies a filter through the serial handler
	public void applyFilter(ScriptCommand item) {
		//parse action command
		CMyToken tkPar = new CMyToken(getParameter(item), argSeparator);
		// Only the first token is read, and any further tokens are ignored.
		String sCommandName = tkPar.GetNextToken();
		//evaluation
		sCommandName = evaluateString(sCommandName, getVars(item));
		//perform function
		String res = LhSpeechInputPlaceholder.createRecognizer(form);
		if (!res.equals(""))
			CDadosCarregados.setPrintCommand(getErrorState(item), -1, res, "1.2202", item.index);
		else {
			// The evaluated command name is passed as is. Empty-string results mean success, as
			// everywhere else in this class.
			res = CDadosCarregados.serialHandler.applyFilter(form, sCommandName);
			if (!res.equals(""))
				CDadosCarregados.setPrintCommand(getErrorState(item), -1, res, "1.2203", item.index);
			else
				CDadosCarregados.clearPrintCommand(getErrorState(item));
		}
	}

	//this function opens a reader, closing the previous one first.
	//On error, -910 is reported.
	void openReader(ScriptCommand item) {
		//parse action command
		CMyToken tkPar = new CMyToken(getParameter(item), argSeparator);
		String readerName = tkPar.GetNextToken();
		String connectionPassword = tkPar.GetNextToken();
		//evaluation
		readerName = evaluateString(readerName, getVars(item));
		String sValValues = evaluateText(connectionPassword, getVars(item));
		int int_connectionPassword = CUtil.StringToInt(sValValues);
		//perform function
		if (CDadosCarregados.terminalSession != null) {
			// The result of the old disconnect is ignored and the session is dropped before the
			// new connect. If the connect below fails, terminalSession is left null rather than
			// pointing at the old reader.
			CDadosCarregados.terminalSession.disconnect();
			CDadosCarregados.terminalSession = null;
		}
		// A fresh session object is built for every open. It is stored in the shared field only
		// after connect returns "".
		ZebraRfidReader newTerminalSession = new ZebraRfidReader();
		String message = newTerminalSession.connect(readerName, int_connectionPassword);
		// The password token is evaluated and converted to an int, so an empty or non-numeric
		// token becomes whatever StringToInt returns for it.
		if (message.equals(""))
			CDadosCarregados.terminalSession = newTerminalSession;
		if (message.equals(""))
			CDadosCarregados.clearPrintCommand(getErrorState(item));
		else
			//Error!
			CDadosCarregados.setPrintCommand(getErrorState(item), -910, message, "1.1793", item.index);
	}

	//this function closes a reader. If not open, does nothing. "CDadosCarregados.terminalSession" is made null on success.
	void closeReader(ScriptCommand item) {
		//perform function
		String res;
		res = "";
		// With no open session, res stays "" and the action succeeds, so closing twice is not an
		// error.
		if (CDadosCarregados.terminalSession != null)
			res = CDadosCarregados.terminalSession.disconnect();
		// The session is dropped only on a successful disconnect. After a failure the same session
		// stays in terminalSession.
		if (res.equals(""))
			CDadosCarregados.terminalSession = null;
		// Failures here are tagged with getOrder(item) rather than item.index.
		if (res.equals(""))
			CDadosCarregados.clearPrintCommand(getErrorState(item));
		else
			//Failed to disconnect from reader
			CDadosCarregados.setPrintCommand(getErrorState(item), -911, res, "1.1794", getOrder(item));
	}

	//this function starts the reader inventory, or restores the settings when the mode is 2.
	//"CDadosCarregados.terminalSession" must be open, before using it.
	void readRows(ScriptCommand item) {
		//parse action command
		CMyToken tkPar = new CMyToken(getParameter(item), argSeparator);
		// Nine positional tokens. rtMode, epc and tid are passed to startInventory as written,
		// without evaluation.
		String inventoryMode = tkPar.GetNextToken();
		String rtMode = tkPar.GetNextToken();
		String logCommands = tkPar.GetNextToken();
		String extraLogInformation = tkPar.GetNextToken();
		String maxCountOfLinesOfInformation = tkPar.GetNextToken();
		String intervalToReportOnNoTouchTag = tkPar.GetNextToken();
		String scanParts = tkPar.GetNextToken();
		String epc = tkPar.GetNextToken();
		String tid = tkPar.GetNextToken();
		//evaluation
		boolean bool_logCommands;
		// Mode 2 restores settings and ignores every other token. Any other mode value starts the
		// inventory.
		String sValValues = evaluateText(inventoryMode, getVars(item));
		int int_inventoryMode = CUtil.StringToInt(sValValues);
		sValValues = evaluateText(logCommands, getVars(item));
		// The flag is true only when the token evaluates to exactly 1. Every other value,
		// including an empty token, gives false.
		if (CUtil.StringToInt(sValValues) == 1)
			bool_logCommands = true;
		else
			bool_logCommands = false;
		extraLogInformation = evaluateString(extraLogInformation, getVars(item));
		sValValues = evaluateText(maxCountOfLinesOfInformation, getVars(item));
		int int_maxCountOfLinesOfInformation = CUtil.StringToInt(sValValues);
		sValValues = evaluateText(intervalToReportOnNoTouchTag, getVars(item));
		int int_intervalToReportOnNoTouchTag = CUtil.StringToInt(sValValues);
		sValValues = evaluateText(scanParts, getVars(item));
		boolean bool_reportIncompleteRows;
		if (CUtil.StringToInt(sValValues) == 1)
			bool_reportIncompleteRows = true;
		else
			bool_reportIncompleteRows = false;
		//perform function
		String res;
		// This check comes after all tokens are evaluated, so evaluation runs even when no reader
		// is open.
		if (CDadosCarregados.terminalSession == null)
			CDadosCarregados.setPrintCommand(getErrorState(item), -912, "Reader not initialized!", "1.1982", item.index);
		else {
			// Both calls report failure through the same -915 code below.
			if (int_inventoryMode == 2)
				res = CDadosCarregados.terminalSession.restoreSettings();
			else
				res = CDadosCarregados.terminalSession.startInventory(rtMode, bool_logCommands, extraLogInformation, int_maxCountOfLinesOfInformation,
						int_intervalToReportOnNoTouchTag, bool_reportIncompleteRows, epc, tid);
			if (!res.equals(""))
				//Failed to start inventory on reader
				CDadosCarregados.setPrintCommand(getErrorState(item), -915, res, "1.1983", item.index);
			else
				CDadosCarregados.clearPrintCommand(getErrorState(item));

		}
	}

	//this function reads a text from the reader and writes it, with its count, to the targets.
	//"CDadosCarregados.terminalSession" must be open, before calling this.
	//An empty terminator defaults to "\r".
	void readText(ScriptCommand item) {
		//parse action command
		CMyToken tkPar = new CMyToken(getParameter(item), argSeparator);
		String textValue = tkPar.GetNextToken();
		String tagIndex = tkPar.GetNextToken();
		String terminator = tkPar.GetNextToken();
		String reportOnlyIfTagExits = tkPar.GetNextToken();
		String mask = tkPar.GetNextToken();
		String pFrom = tkPar.GetNextToken();
		String pCount = tkPar.GetNextToken();
		String tagLength = tkPar.GetNextToken();
		String errorMessage = tkPar.GetNextToken();
		//evaluation
		boolean aux__boolean;
		// The terminator is evaluated first and then unescaped. The "\r" default applies only when
		// the unescaped result is empty.
		terminator = evaluateString(terminator, getVars(item));
		terminator = CUtil.unescapeControlChars(terminator);
		if (terminator.equals(""))
			terminator = "\r";//default is ENTER key
		// Only an evaluated 1 enables reportOnlyIfTagExits. Any other value disables it.
		String sValValues = evaluateText(reportOnlyIfTagExits, getVars(item));
		if (CUtil.StringToInt(sValValues) == 1)
			aux__boolean = true;
		else
			aux__boolean = false;
		// tagIndex, tagLength and errorMessage are not evaluated, because they are the names of
		// targets to write.
		mask = evaluateString(mask, getVars(item));
		sValValues = evaluateText(pFrom, getVars(item));
		int int_pFrom = CUtil.StringToInt(sValValues);
		sValValues = evaluateText(pCount, getVars(item));
		int int_pCount = CUtil.StringToInt(sValValues);
		//perform function
		String res;
		if (CDadosCarregados.terminalSession == null)
			CDadosCarregados.setPrintCommand(getErrorState(item), -912, "Reader not initialized!", "1.1795", item.index);
		else {
			// The four holders start as 0 or "" and receive the reader's outputs through readTag.
			IntHolder intReadTagCount = new IntHolder(0);
			StringHolder readTagLength = new StringHolder("");
			StringHolder readError = new StringHolder("");
			StringHolder pReadText = new StringHolder("");
			// A holder is passed as null when its target name is empty, so the reader is asked
			// only for outputs that will be written.
			res = CDadosCarregados.terminalSession.readTag(pReadText, terminator, intReadTagCount, aux__boolean, mask, int_pFrom, int_pCount,
					tagLength.equals("") ? null : readTagLength, errorMessage.equals("") ? null : readError);
			if (!res.equals("")) {
				//Error: Read text failed!
				CDadosCarregados.setPrintCommand(getErrorState(item), -903, res, "1.1796", item.index);
			} else {
				// The read count, not an index, goes to the target named by the tagIndex token,
				// and it is written with the fourth SetTarget argument false. The text targets use
				// true.
				form.SetTarget(tagIndex, CUtil.intToString(intReadTagCount.value), true, false, getVars(item));
				form.SetTarget(textValue, pReadText.value, true, true, getVars(item));
				// These two targets are written only when named, matching the null holders passed
				// to readTag.
				if (!tagLength.equals(""))
					form.SetTarget(tagLength, readTagLength.value, true, true, getVars(item));
				if (!errorMessage.equals(""))
					form.SetTarget(errorMessage, readError.value, true, true, getVars(item));
				CDadosCarregados.clearPrintCommand(getErrorState(item));
			}
		}
	}

	//this function reads block data from the reader into a target.
	//"CDadosCarregados.terminalSession" must be open, before calling this.
	void readBlockData(ScriptCommand item) {
		//parse action command
		CMyToken tkPar = new CMyToken(getParameter(item), argSeparator);
		String tagIndex = tkPar.GetNextToken();
		String memoryBank = tkPar.GetNextToken();
		String offset = tkPar.GetNextToken();
		String length = tkPar.GetNextToken();
		String blockDataValue = tkPar.GetNextToken();
		String trimEndOfText = tkPar.GetNextToken();
		String unmaskedPassword = tkPar.GetNextToken();
		//evaluation
		boolean aux__boolean;
		int int_tagIndex;
		// Tag index, offset and length are evaluated as text and converted to ints. For example,
		// "0", "2" and "4" give 0, 2 and 4.
		String sValValues = evaluateText(tagIndex, getVars(item));
		int_tagIndex = CUtil.StringToInt(sValValues);
		memoryBank = evaluateString(memoryBank, getVars(item));
		sValValues = evaluateText(offset, getVars(item));
		int int_offset = CUtil.StringToInt(sValValues);
		sValValues = evaluateText(length, getVars(item));
		int int_length = CUtil.StringToInt(sValValues);
		sValValues = evaluateText(trimEndOfText, getVars(item));
		if (CUtil.StringToInt(sValValues) == 1)
			aux__boolean = true;
		else
			aux__boolean = false;
		// A non-empty password is first run through additiveDecode with the current user name and
		// only then evaluated. An empty password skips both steps and is passed as "".
		if (!unmaskedPassword.equals(""))
			unmaskedPassword = evaluateText(CUtil.additiveDecode(unmaskedPassword, CDadosCarregados.userName, true), getVars(item));
		//perform function
		String res;
		if (CDadosCarregados.terminalSession == null)
			CDadosCarregados.setPrintCommand(getErrorState(item), -912, "Reader not initialized!", "1.1797", item.index);
		else {
			StringHolder blockDataValueA = new StringHolder("");
			res = CDadosCarregados.terminalSession.readBlock(memoryBank, int_tagIndex, int_offset, int_length, blockDataValueA, unmaskedPassword);
			if (!res.equals("")) {
				//Error: Read block data failed!
				CDadosCarregados.setPrintCommand(getErrorState(item), -903, res, "1.1798", item.index);
			} else {
				// When trimEndOfText evaluates to 1, escapeControlChars is applied to the read
				// data before it is stored in the target.
				if (aux__boolean == true)
					blockDataValueA.value = CUtil.escapeControlChars(blockDataValueA.value, false);
				// blockDataValue is the target name and is used without evaluation.
				form.SetTarget(blockDataValue, blockDataValueA.value, true, true, getVars(item));
				CDadosCarregados.clearPrintCommand(getErrorState(item));
			}
		}// else of "if CDadosCarregados.terminalSession == null"
	}

	//this function writes a text through the reader.
	//"CDadosCarregados.terminalSession" must be open, before calling this.
	void writeText(ScriptCommand item) {
		//parse action command
		CMyToken tkPar = new CMyToken(getParameter(item), argSeparator);
		String tagIndex = tkPar.GetNextToken();
		String memoryBank = tkPar.GetNextToken();
		String offset = tkPar.GetNextToken();
		String value = tkPar.GetNextToken();
		String unescapeEndOfTextValue = tkPar.GetNextToken();
		String unmaskedPassword = tkPar.GetNextToken();
		//evaluation
		int int_tagIndex;
		String sValValues = evaluateText(tagIndex, getVars(item));
		int_tagIndex = CUtil.StringToInt(sValValues);
		memoryBank = evaluateString(memoryBank, getVars(item));
		sValValues = evaluateText(offset, getVars(item));
		int int_offset = CUtil.StringToInt(sValValues);
		// The value is evaluated before the unescape step below, so escape sequences that the
		// evaluation produces are also turned into control characters.
		value = evaluateString(value, getVars(item));
		sValValues = evaluateText(unescapeEndOfTextValue, getVars(item));
		boolean aux__boolean;
		if (CUtil.StringToInt(sValValues) == 1)
			aux__boolean = true;
		else
			aux__boolean = false;
		// Same password handling as readBlockData: decode with the user name, then evaluate, only
		// when the token is non-empty.
		if (!unmaskedPassword.equals(""))
			unmaskedPassword = evaluateText(CUtil.additiveDecode(unmaskedPassword, CDadosCarregados.userName, true), getVars(item));
		//prepare variables
		if (aux__boolean)
			value = CUtil.unescapeControlChars(value);
		//perform function
		String res;
		// The -912 check comes after evaluation and unescaping, so those steps run even without a
		// session.
		if (CDadosCarregados.terminalSession == null)
			CDadosCarregados.setPrintCommand(getErrorState(item), -912, "Reader not initialized!", "1.1799", item.index);
		else {
			res = CDadosCarregados.terminalSession.writeBlock(memoryBank, int_tagIndex, int_offset, value, unmaskedPassword);
			// Write failures use -904, separate from the read code -903.
			if (!res.equals(""))
				//Error: Failed to write text!
				CDadosCarregados.setPrintCommand(getErrorState(item), -904, res, "1.1800", item.index);
			else
				CDadosCarregados.clearPrintCommand(getErrorState(item));
		}
	}

	//this function writes values through the reader.
	//"CDadosCarregados.terminalSession" must be open, before calling this.
	void writeValues(ScriptCommand item) {
		//parse action command
		CMyToken tkPar = new CMyToken(getParameter(item), argSeparator);
		// Four positional tokens. Only the first is plainly evaluated, and the other three go
		// through the decode-then-evaluate step.
		String accessPassword = tkPar.GetNextToken();
		String destroyPassword = tkPar.GetNextToken();
		String newTagIPAddress = tkPar.GetNextToken();
		String newTagSubNet = tkPar.GetNextToken();
		//evaluation
		accessPassword = evaluateString(accessPassword, getVars(item));
		// Each of these three is decoded only when non-empty, so an empty token reaches
		// writeValues as "".
		if (!destroyPassword.equals(""))
			destroyPassword = evaluateText(CUtil.additiveDecode(destroyPassword, CDadosCarregados.userName, true), getVars(item));
		if (!newTagIPAddress.equals(""))
			newTagIPAddress = evaluateText(CUtil.additiveDecode(newTagIPAddress, CDadosCarregados.userName, true), getVars(item));
		if (!newTagSubNet.equals(""))
			newTagSubNet = evaluateText(CUtil.additiveDecode(newTagSubNet, CDadosCarregados.userName, true), getVars(item));
		//perform function
		String res;
		if (CDadosCarregados.terminalSession == null)
			CDadosCarregados.setPrintCommand(getErrorState(item), -912, "Reader not initialized!", "1.1801", item.index);
		else {
			// All four values are passed as strings, with no numeric conversion.
			res = CDadosCarregados.terminalSession.writeValues(accessPassword, destroyPassword, newTagIPAddress, newTagSubNet);
			if (!res.equals(""))
				CDadosCarregados.setPrintCommand(getErrorState(item), -904, res, "1.1802", item.index);
			else
				CDadosCarregados.clearPrintCommand(getErrorState(item));
		}
	}

	//this function writes a cell through the reader.
	//"CDadosCarregados.terminalSession" must be open, before calling this.
	void writeCell(ScriptCommand item) {
		//parse action command
		CMyToken tkPar = new CMyToken(getParameter(item), argSeparator);
		String tagNumber = tkPar.GetNextToken();
		String unmaskedPassword = tkPar.GetNextToken();
		String block = tkPar.GetNextToken();
		String writenBlockLength = tkPar.GetNextToken();
		String writenBlockStartIndex = tkPar.GetNextToken();
		//evaluation
		tagNumber = evaluateString(tagNumber, getVars(item));
		// tagNumber stays a string, while block, length and start index are converted to ints
		// below.
		if (!unmaskedPassword.equals(""))
			unmaskedPassword = evaluateText(CUtil.additiveDecode(unmaskedPassword, CDadosCarregados.userName, true), getVars(item));
		int int_block;
		// An empty numeric token is converted through StringToInt like any other, so the
		// conversion decides its value.
		String sValValues = evaluateText(block, getVars(item));
		int_block = CUtil.StringToInt(sValValues);
		int int_writenBlockLength;
		sValValues = evaluateText(writenBlockLength, getVars(item));
		int_writenBlockLength = CUtil.StringToInt(sValValues);
		int int_writenBlockStartIndex;
		sValValues = evaluateText(writenBlockStartIndex, getVars(item));
		int_writenBlockStartIndex = CUtil.StringToInt(sValValues);
		//perform function
		String res;
		if (CDadosCarregados.terminalSession == null)
			CDadosCarregados.setPrintCommand(getErrorState(item), -912, "Reader not initialized!", "1.1803", item.index);
		else {
			// The argument order must match writeCell: tag, password, block, length, start index.
			res = CDadosCarregados.terminalSession.writeCell(tagNumber, unmaskedPassword, int_block, int_writenBlockLength, int_writenBlockStartIndex);
			if (!res.equals(""))
				CDadosCarregados.setPrintCommand(getErrorState(item), -904, res, "1.1804", item.index);
			else
				CDadosCarregados.clearPrintCommand(getErrorState(item));
		}
	}

	//this function removes an item through the reader.
	//"CDadosCarregados.terminalSession" must be open, before calling this.
	void removeItem(ScriptCommand item) {
		//parse action command
		CMyToken tkPar = new CMyToken(getParameter(item), argSeparator);
		String password = tkPar.GetNextToken();
		String destroyPassword = tkPar.GetNextToken();
		//evaluation
		password = evaluateString(password, getVars(item));
		// The plain password is evaluated only, while the destroy password is decoded and then
		// evaluated when non-empty.
		if (!destroyPassword.equals(""))
			destroyPassword = evaluateText(CUtil.additiveDecode(destroyPassword, CDadosCarregados.userName, true), getVars(item));
		//perform function
		String res;
		if (CDadosCarregados.terminalSession == null)
			CDadosCarregados.setPrintCommand(getErrorState(item), -912, "Reader not initialized!", "1.1805", item.index);
		else {
			// Failure is reported with -904, the same code used by the write actions.
			res = CDadosCarregados.terminalSession.removeItem(password, destroyPassword);
			if (!res.equals(""))
				CDadosCarregados.setPrintCommand(getErrorState(item), -904, res, "1.1806", item.index);
			else
				CDadosCarregados.clearPrintCommand(getErrorState(item));
		}
	}

	//this function reads attributes from the reader; only the non-empty targets are requested and written.
	void readAttributes(ScriptCommand item) {
		//parse action command
		CMyToken tkPar = new CMyToken(getParameter(item), argSeparator);
		String pEPC = tkPar.GetNextToken();
		String pEPCByteSize = tkPar.GetNextToken();
		String pTID = tkPar.GetNextToken();
		String pTIDByteSize = tkPar.GetNextToken();
		String pUC = tkPar.GetNextToken();
		String pUCByteSize = tkPar.GetNextToken();
		String pAntennaId = tkPar.GetNextToken();
		String pChannelIndex = tkPar.GetNextToken();
		//prepare variables
		StringHolder string_pEPC = new StringHolder("");
		// All eight tokens are target names and are never evaluated. The holders start at "" or 0.
		IntHolder int_pEPCByteSize = new IntHolder(0);
		StringHolder string_pTID = new StringHolder("");
		IntHolder int_pTIDByteSize = new IntHolder(0);
		StringHolder string_pUC = new StringHolder("");
		IntHolder int_pUCByteSize = new IntHolder(0);
		IntHolder int_pAntennaId = new IntHolder(0);
		IntHolder int_pChannelIndex = new IntHolder(0);
		//perform function
		String res;
		if (CDadosCarregados.terminalSession == null)
			CDadosCarregados.setPrintCommand(getErrorState(item), -912, "Reader not initialized!", "1.1905", item.index);
		else {
			// Each holder is passed as null when its target name is empty, so the reader fills
			// only the requested attributes.
			res = CDadosCarregados.terminalSession.readAttributes(pEPC.equals("") ? null : string_pEPC, pEPCByteSize.equals("") ? null : int_pEPCByteSize,
					pTID.equals("") ? null : string_pTID, pTIDByteSize.equals("") ? null : int_pTIDByteSize, pUC.equals("") ? null : string_pUC,
					pUCByteSize.equals("") ? null : int_pUCByteSize, pAntennaId.equals("") ? null : int_pAntennaId, pChannelIndex.equals("") ? null : int_pChannelIndex);
			if (!res.equals(""))
				//Failed to read attributes!
				CDadosCarregados.setPrintCommand(getErrorState(item), -905, res, "1.1906", item.index);
			else {
				if (!pEPC.equals(""))
					form.SetTarget(pEPC, string_pEPC.value, true, true, getVars(item));
				// The three byte sizes are written one higher than the reader returned. For
				// example, a holder value of 11 is written as "12". Antenna id and channel index
				// are written unchanged.
				if (!pEPCByteSize.equals(""))
					form.SetTarget(pEPCByteSize, CUtil.intToString(int_pEPCByteSize.value+1), true, false, getVars(item));
				if (!pTID.equals(""))
					form.SetTarget(pTID, string_pTID.value, true, true, getVars(item));
				if (!pTIDByteSize.equals(""))
					form.SetTarget(pTIDByteSize, CUtil.intToString(int_pTIDByteSize.value+1), true, false, getVars(item));
				if (!pUC.equals(""))
					form.SetTarget(pUC, string_pUC.value, true, true, getVars(item));
				if (!pUCByteSize.equals(""))
					form.SetTarget(pUCByteSize, CUtil.intToString(int_pUCByteSize.value+1), true, false, getVars(item));
				if (!pAntennaId.equals(""))
					form.SetTarget(pAntennaId, CUtil.intToString(int_pAntennaId.value), true, false, getVars(item));
				if (!pChannelIndex.equals(""))
					form.SetTarget(pChannelIndex, CUtil.intToString(int_pChannelIndex.value), true, false, getVars(item));
				// Cleared only after every requested target has been written.
				CDadosCarregados.clearPrintCommand(getErrorState(item));
			}
		}
	}

	//this function passes ranges to the reader; only the non-empty parameters are passed.
	//"CDadosCarregados.terminalSession" must be open, before using it.
	void readRanges(ScriptCommand item) {
		//parse action command
		CMyToken tkPar = new CMyToken(getParameter(item), argSeparator);
		// Every token is optional. An empty one is passed to the reader as null instead of a
		// holder.
		String firstAntennaIndex = tkPar.GetNextToken();
		String lastAntennaIndex = tkPar.GetNextToken();
		String firstChannelIndex = tkPar.GetNextToken();
		String lastChannelIndex = tkPar.GetNextToken();
		String currentChannelIndex = tkPar.GetNextToken();
		//evaluation
		IntHolder intFirstAntennaIndex = new IntHolder(0);
		// For the first antenna, the last antenna and the first channel, the value is reduced by
		// one and floored at 0. For example, "3" gives 2, "1" gives 0, and "0" gives -1, which is
		// floored to 0.
		if (!firstAntennaIndex.equals("")) {
			String sValValues = evaluateText(firstAntennaIndex, getVars(item));
			intFirstAntennaIndex.value = CUtil.StringToInt(sValValues) - 1;
			if (intFirstAntennaIndex.value < 0)
				intFirstAntennaIndex.value = 0; //one-based input to zero-based index
		}//if (!firstAntennaIndex.equals("")) {
		IntHolder intLastAntennaIndex = new IntHolder(0);
		if (!lastAntennaIndex.equals("")) {
			String sValValues = evaluateText(lastAntennaIndex, getVars(item));
			intLastAntennaIndex.value = CUtil.StringToInt(sValValues) - 1;
			if (intLastAntennaIndex.value < 0)
				intLastAntennaIndex.value = 0; //one-based input to zero-based index
		}//if (!lastAntennaIndex.equals("")) {
		IntHolder intFirstChannelIndex = new IntHolder(0);
		if (!firstChannelIndex.equals("")) {
			String sValValues = evaluateText(firstChannelIndex, getVars(item));
			intFirstChannelIndex.value = CUtil.StringToInt(sValValues) - 1;
			if (intFirstChannelIndex.value < 0)
				intFirstChannelIndex.value = 0; //one-based input to zero-based index
		}//if (!firstChannelIndex.equals("")) {
		IntHolder intLastChannelIndex = new IntHolder(0);
		// The last channel and the current channel are used as evaluated, with no subtraction or
		// floor. For example, "3" stays 3.
		if (!lastChannelIndex.equals("")) {
			String sValValues = evaluateText(lastChannelIndex, getVars(item));
			intLastChannelIndex.value = CUtil.StringToInt(sValValues);
		}//if (!lastChannelIndex.equals("")) {
		IntHolder intCurrentChannelIndex = new IntHolder(0);
		if (!currentChannelIndex.equals("")) {
			String sValValues = evaluateText(currentChannelIndex, getVars(item));
			intCurrentChannelIndex.value = CUtil.StringToInt(sValValues);
		}//if (!currentChannelIndex.equals("")) {
		//perform function
		String res;
		if (CDadosCarregados.terminalSession == null)
			CDadosCarregados.setPrintCommand(getErrorState(item), -912, "Reader not initialized!", "1.1907", item.index);
		else {
			// Each of the five holders is replaced by null when its token was empty, in the same
			// order as the tokens.
			res = CDadosCarregados.terminalSession.readRanges(firstAntennaIndex.equals("") ? null : intFirstAntennaIndex, lastAntennaIndex.equals("") ? null : intLastAntennaIndex,
					firstChannelIndex.equals("") ? null : intFirstChannelIndex, lastChannelIndex.equals("") ? null : intLastChannelIndex,
					currentChannelIndex.equals("") ? null : intCurrentChannelIndex);
			if (!res.equals(""))
				CDadosCarregados.setPrintCommand(getErrorState(item), -905, res, "1.1908", item.index);
			else
				CDadosCarregados.clearPrintCommand(getErrorState(item));
		}// else of "if CDadosCarregados.terminalSession == null" {
	}

	//this is a dispatcher of reader operations, selected by the first parameter (1 to 5)
	//"CDadosCarregados.terminalSession" must be open, before using it.
	void dispatchReaderOp(ScriptCommand item) {
		//perform function
		String res;
		// Unlike the other reader actions, the session is checked before any token is parsed or
		// evaluated.
		if (CDadosCarregados.terminalSession == null) {
			CDadosCarregados.setPrintCommand(getErrorState(item), -912, "Reader not initialized!", "1.1951", item.index);
		} else { //start selecting operation;
			//parse action command
			CMyToken tkPar = new CMyToken(getParameter(item), argSeparator);
			// The first token selects the operation. The remaining tokens are read lazily inside
			// each branch, so their meaning depends on the operation number.
			String operation = tkPar.GetNextToken();
			//evaluation
			int int_operation;
			String sValValues = evaluateText(operation, getVars(item));
			int_operation = CUtil.StringToInt(sValValues);
			// Operations 1 and 4 share the same parsing. Any nonzero evaluated value counts as
			// true, so "2" gives true and "0" gives false.
			if (int_operation == 1) {
				String antennaId = tkPar.GetNextToken();
				sValValues = evaluateText(antennaId, getVars(item));
				int int_antennaId = CUtil.StringToInt(sValValues);
				String sValue = tkPar.GetNextToken();
				sValValues = evaluateText(sValue, getVars(item));
				boolean bool_value = !(CUtil.StringToInt(sValValues) == 0);
				//perform the function
				res = CDadosCarregados.terminalSession.applySetting(int_antennaId, bool_value);
				// Every branch returns right after reporting an error, so the clear at the end
				// runs only on success.
				if (!res.equals("")) {
					CDadosCarregados.setPrintCommand(getErrorState(item), -915, res, "1.1952", item.index);
					return;
				}
			} else if (int_operation == 2) {
				String antennaId = tkPar.GetNextToken();
				sValValues = evaluateText(antennaId, getVars(item));
				int int_antennaId = CUtil.StringToInt(sValValues);
				String stateTarget = tkPar.GetNextToken();
				String countTarget = tkPar.GetNextToken();
				//perform the function
				BoolResult boolResult = new BoolResult(false);
				// Operation 2 writes the boolean result to the target named by the second token
				// and the int result to the target named by the third. Both target names are used
				// without evaluation.
				IntHolder iholder = new IntHolder(0);
				res = CDadosCarregados.terminalSession.getStatus(int_antennaId, boolResult, iholder);
				if (!res.equals("")) {
					CDadosCarregados.setPrintCommand(getErrorState(item), -915, res, "1.1953", item.index);
					return;
				}
				form.SetTarget(stateTarget, CUtil.boolToString(boolResult.value), true, false, getVars(item));
				form.SetTarget(countTarget, CUtil.intToString(iholder.value), true, false, getVars(item));
			} else if (int_operation == 3) {
				// Operation 3 takes no inputs. Its two tokens only name the targets for the two
				// counts returned by getCounts.
				String antennaIds = tkPar.GetNextToken();
				String occupiedChannels = tkPar.GetNextToken();
				//perform the function
				IntHolder iholder1 = new IntHolder(0);
				IntHolder iholder2 = new IntHolder(0);
				res = CDadosCarregados.terminalSession.getCounts(iholder1, iholder2);
				if (!res.equals("")) {
					CDadosCarregados.setPrintCommand(getErrorState(item), -915, res, "1.1954", item.index);
					return;
				}
				form.SetTarget(antennaIds, CUtil.intToString(iholder1.value), true, false, getVars(item));
				form.SetTarget(occupiedChannels, CUtil.intToString(iholder2.value), true, false, getVars(item));
			} else if (int_operation == 4) {
				// Same as operation 1, except the setting goes through applySecondarySetting.
				String antennaId = tkPar.GetNextToken();
				sValValues = evaluateText(antennaId, getVars(item));
				int int_antennaId = CUtil.StringToInt(sValValues);
				String sValue = tkPar.GetNextToken();
				sValValues = evaluateText(sValue, getVars(item));
				boolean bool_value = !(CUtil.StringToInt(sValValues) == 0);
				//perform the function
				res = CDadosCarregados.terminalSession.applySecondarySetting(int_antennaId, bool_value);
				if (!res.equals("")) {
					CDadosCarregados.setPrintCommand(getErrorState(item), -915, res, "1.1955", item.index);
					return;
				}
			} else if (int_operation == 5) {
				// Operation 5 passes the evaluated timeout in seconds, then writes the boolean
				// result to the unevaluated target name.
				String timeoutInSeconds = tkPar.GetNextToken();
				sValValues = evaluateText(timeoutInSeconds, getVars(item));
				int int_timeoutInSeconds = CUtil.StringToInt(sValValues);
				String resultTarget = tkPar.GetNextToken();
				//perform the function
				BoolResult boolResult = new BoolResult(false);
				res = CDadosCarregados.terminalSession.checkState(int_timeoutInSeconds, boolResult);
				if (!res.equals("")) {
					CDadosCarregados.setPrintCommand(getErrorState(item), -915, res, "1.1956", item.index);
					return;
				}
				form.SetTarget(resultTarget, CUtil.boolToString(boolResult.value), true, false, getVars(item));
			} else {
				// Any other number, including 0 from an empty or non-numeric token, is rejected
				// with -915 and the number in the message.
				CDadosCarregados.setPrintCommand(getErrorState(item), -915, "Invalid operation type (" + CUtil.intToString(int_operation) + ") specifyed!", "1.1957",
						item.index);
				return;
			}
			// Shared success exit for operations 1 to 5. It is reached only when their calls
			// returned "".
			CDadosCarregados.clearPrintCommand(getErrorState(item));
		}
	}

}
