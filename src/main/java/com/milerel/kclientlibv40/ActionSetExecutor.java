/*
 * Runs a batch as a flat program whose blocks exist only in the order of the codes. run() moves an
 * index i forward through the rows, and the flow codes move it: skip() jumps forward past a
 * matching close code, and loopStart() finds the LOOP that an END LOOP closes so that i can go
 * back to it. The loops array, one slot per row, is the state these steps share. A LOOP row stores
 * its open data source there, END LOOP steps that source or releases it, and stop() releases every
 * slot still set; each return of run() goes through stop(). A result from 5 to 10 ends the batch
 * at once and is passed back through execute().
 */
package com.milerel.kclientlibv40;

import android.os.Handler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Runs one batch of a form's scripted actions: the MFACT rows of an event, of an action set or
 * of the form's key table. locs[i] is row i's action code (ACTACT) and actions[i] its parameters
 * (ACTPAR in label, ACTIDA in index). Codes 1 to 99 are the script's flow (conditions, loops,
 * action-set calls and returns, timers, forms and sessions), run here; every other code runs one
 * handler of ActionExecutor, ViewUpdater, CMyFormDlg or CommandProcessor, as the table in
 * dispatch() lists them. When stateFields is given, only the rows whose stateFields entry equals
 * stateCounter run: the key table of CMyFormDlg.handleKey, filtered by the key pressed.
 */
public class ActionSetExecutor {
	// Script flow codes
	static final int IF = 1;
	static final int ELSE = 2;
	static final int END_IF = 3;
	static final int LOOP = 4;
	static final int END_LOOP = 5;
	static final int EXIT = 6;
	static final int RETURN = 7;
	static final int CALL = 8;
	static final int EVENT = 9;
	static final int TIMER = 10;
	static final int CANCEL_TIMER = 11;
	static final int OPEN_FORM = 12;
	static final int CLOSE_FORM = 13;
	static final int UPDATE_PROJECT = 14;
	static final int GO_BACK = 15;
	static final int NEW_SESSION = 16;
	static final int SESSION_KEY = 17;

	/**
	 * Runs every handler that is not a flow code, either directly or through its updater field.
	 */
	ActionExecutor executor;
	CMyFormDlg form;
	Handler handler;
	/**
	 * Count of rows to run. loops is sized by it, and run() indexes actions, locs and stateFields
	 * up to it, so those arrays need at least this many entries.
	 */
	int numbers;
	StateSnapshot[] actions;
	int[] locs;
	/**
	 * Passed on to CALL and to the handlers that take a control id (129 to 131, 133, 300).
	 */
	int controlId;
	/**
	 * Key value compared with each stateFields entry when stateFields is not null.
	 */
	int stateCounter;
	int[] stateFields;
	/**
	 * May be null; run() then builds a context of its own.
	 */
	TempVars vars;
	/**
	 * Receives the result variables of a RETURN row through loadResultVars.
	 */
	ArrayBundle stateReturn;
	/**
	 * Created on first use by processor(), which only codes 425 and 426 call.
	 */
	CommandProcessor commandProcessor = null;
	// The data source of the loop opened at each row, while it runs
	DataRecord[] loops;

	/**
	 * Only stores its arguments. loops stays null until run() starts, which is why execute()
	 * checks it before calling stop().
	 */
	ActionSetExecutor(ActionExecutor executor, CMyFormDlg form, Handler handler, int numbers, StateSnapshot[] actions, int[] locs, int controlId, int stateCounter, int[] stateFields, TempVars vars, ArrayBundle stateReturn) {
		this.executor = executor;
		this.form = form;
		this.handler = handler;
		this.numbers = numbers;
		this.actions = actions;
		this.locs = locs;
		this.controlId = controlId;
		this.stateCounter = stateCounter;
		this.stateFields = stateFields;
		this.vars = vars;
		this.stateReturn = stateReturn;
	}

	/**
	 * With aNewThread the batch runs on CDadosCarregados.threadPool while the caller waits for
	 * it. Returns 0, or the result (5 to 10) that the form closes with when that ended the batch.
	 */
	int execute(boolean aNewThread) {
		// Without a new thread the batch runs on the caller's thread, and any exception from run()
		// reaches the caller.
		if (!aNewThread) {
			return run();
		}
		try {
			// get() blocks the caller until run() finishes on the pool and then unboxes its
			// result.
			return CDadosCarregados.threadPool.submit(new Callable<Integer>() {
				public Integer call() {
					return run();
				}
			}).get();
		} catch (ExecutionException e) {
			// An exception thrown inside run() skips its stop(), so any loop sources still open
			// are released here; loops is null only if run() failed before allocating it.
			if (loops != null) {
				stop(0);
			}
			return 0;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Each row gets the context built here, and control moves only through i. skip() and
	 * loopStart() scan locs for every row, including rows that the stateFields filter would pass
	 * over.
	 */
	int run() {
		TempVars context = vars;
		if (context == null) {
			// Rows read from MFACT carry no variables: the batch gets its own, so that the
			// handlers report their errors to it and TVAR(n) starts empty.
			context = new TempVars();
			context.errorState = new TextOptions();
			context.recordCount = new IntHolder(0);
			context.popup = new IntHolder(0);
			context.subProjectPrefix = form.dbPrefix;
			VariableList values = new VariableList(null);
			BarCanvas flags = new BarCanvas(null);
			CDadosCarregados.lookupVariableArrays(form.dbPrefix, values, flags);
			context.variaveisProject = values.value;
			context.variaveisStringProject = flags.value;
			// Gives all 100 local variables an empty string and sets their m_variaveisString flag
			// to true.
			for (int k = 0; k < 100; k++) {
				context.m_variaveis[k] = "";
				context.m_variaveisString[k] = true;
			}
		} else if (context.recordCount == null) {
			// The variables of an action set or a timer come without the record count and the
			// choice that the handlers write (RECORDCOUNT, POPUP): the batch gets its own.
			context.recordCount = new IntHolder(0);
			context.popup = new IntHolder(0);
		}
		// A new array on each run, so a second run on the same instance starts with no loop open.
		loops = new DataRecord[numbers];
		int i = 0;
		while (i < numbers) {
			// Checked before every row, including rows entered again by an END LOOP, so a form
			// that is closing also ends a loop that is still running.
			if (form.closing) {
				return stop(0);
			}
			// A filtered row only advances i. Example: with stateFields {1, 2, 1} and stateCounter
			// 1, rows 0 and 2 run and row 1 is passed over.
			if (stateFields != null && stateFields[i] != stateCounter) {
				i++;
				continue;
			}
			// The handler gets a copy() of the row with vars set to the batch context, not the
			// stored actions[i].
			StateSnapshot s = actions[i].copy();
			s.vars = context;
			// i already points to the next row while the case runs; row keeps this row's index for
			// locs and loops.
			int row = i++;
			int result;
			switch (locs[row]) {
			case IF:
				// A false condition resumes after the first ELSE or END_IF at the same depth.
				// Example: rows IF, A, ELSE, B, END_IF; when the condition is false, skip(1)
				// returns 3, so B runs and the END_IF does nothing.
				if (!executor.checkCondition(s.label, context)) {
					i = skip(i, IF, END_IF, true);
				}
				break;
			case ELSE:
				// An ELSE is only reached after the IF branch has run, so its own branch is passed
				// over up to the matching END_IF. In the example above, after A the ELSE at row 2
				// gives skip(3) = 5.
				i = skip(i, IF, END_IF, false);
				break;
			case END_IF:
				break;
			case LOOP:
				// The loop stays open only when executeCommand and the first executeStep both
				// return true; if either returns false, the source is released and run resumes
				// after the matching END LOOP.
				DataRecord source = new DataRecord();
				// executeStep reports the source's errors with this action id
				source.precision = s.index;
				if (executor.updater.executeCommand(s, source) && executor.executeStep(source, context)) {
					loops[row] = source;
				} else {
					executor.releaseHolder(source);
					i = skip(i, LOOP, END_LOOP, false);
				}
				break;
			case END_LOOP:
				int start = loopStart(row);
				// An END LOOP with no matching LOOP, or whose source was already released, does
				// nothing. Example: rows LOOP, A, END_LOOP; each successful step sets i to 1, so A
				// runs again without running the LOOP row again.
				if (start >= 0 && loops[start] != null) {
					if (executor.executeStep(loops[start], context)) {
						i = start + 1;
					} else {
						// Clearing the slot keeps stop() from releasing this source a second time.
						executor.releaseHolder(loops[start]);
						loops[start] = null;
					}
				}
				break;
			case EXIT:
				// Ends the whole batch, including every loop still open, not only the innermost
				// block.
				return stop(0);
			case RETURN:
				executor.loadResultVars(s, stateReturn);
				return stop(0);
			case CALL:
				// A label starting with GASET( in any case passes "-1" as the form argument
				// instead of this form's formId.
				result = executor.runPresetAction(s, CUtil.startsWithIgnoreCase(s.label, "GASET(") ? "-1" : String.valueOf(form.formId), s.index, controlId);
				// Only results 5 to 10 end the batch; any other value, 0 included, moves on to the
				// next row.
				if (result >= 5 && result <= 10) {
					return stop(result);
				}
				break;
			case EVENT:
				// Handled like CALL: a result from 5 to 10 is passed up and ends the batch.
				result = executor.runControlAction(s, false);
				if (result >= 5 && result <= 10) {
					return stop(result);
				}
				break;
			case TIMER:
				executor.scheduleTimer(s);
				break;
			case CANCEL_TIMER:
				executor.cancelTimer(s);
				break;
			case OPEN_FORM:
				result = executor.launchForm(s);
				// A child's 5 to 9 closes this form too, so that it reaches the start; a 10 closes
				// the forms by itself.
				if (result >= 5 && result <= 9) {
					executor.returnFromForm(result, s);
				}
				// Results 5 to 9, already passed to returnFromForm, and 10 all end the batch with
				// the child's value; any other result continues with the next row.
				if (result >= 5 && result <= 10) {
					return stop(result);
				}
				break;
			case CLOSE_FORM:
				// Ends the batch with 0 after finishWithResults(true, s), unlike the fixed results
				// below.
				executor.finishWithResults(true, s);
				return stop(0);
			case UPDATE_PROJECT:
				// true ends the batch with 0; false continues with the next row.
				if (executor.updater.updateProject(s)) {
					return stop(0);
				}
				break;
			case GO_BACK:
				executor.finishWithProjectVars(s);
				// GO BACK, NEW SESSION and SESSION KEY end the batch with the fixed results 10, 8
				// and 9 that execute() returns to the caller.
				return stop(10);
			case NEW_SESSION:
				executor.startSession(s);
				return stop(8);
			case SESSION_KEY:
				executor.setSessionKey(s);
				return stop(9);
			default:
				// Every code outside 1 to 17 goes to dispatch(), including codes it has no case
				// for.
				dispatch(locs[row], s);
			}
		}
		// Reached when i passes the last row, after a skip() that found no close row, for example.
		return stop(0);
	}

	/**
	 * Index after the row that ends the block starting before from: the matching close code, or
	 * with orElse also an ELSE of the same IF. Nested blocks of the same kind are passed over.
	 */
	int skip(int from, int open, int close, boolean orElse) {
		// depth counts blocks of the same kind that open between from and j. Example: from 1 over
		// rows IF, IF, END_IF, END_IF: the IF at 1 gives depth 1, the END_IF at 2 brings it back
		// to 0, and the END_IF at 3 returns 4. An ELSE counts only at depth 0, so the ELSE of a
		// nested IF is passed over.
		int depth = 0;
		for (int j = from; j < numbers; j++) {
			if (locs[j] == open) {
				depth++;
			} else if (locs[j] == close) {
				if (depth == 0) {
					return j + 1;
				}
				depth--;
			} else if (orElse && depth == 0 && locs[j] == ELSE) {
				return j + 1;
			}
		}
		// With no closing row it returns numbers, which ends run()'s loop.
		return numbers;
	}

	// Row of the LOOP that the END LOOP at row end closes, or -1
	int loopStart(int end) {
		// Scans backward and counts END LOOP rows as nested loops. Example: rows LOOP, LOOP,
		// END_LOOP, END_LOOP with end 3: row 2 raises depth to 1, the LOOP at row 1 brings it back
		// to 0, and the LOOP at row 0 is returned.
		int depth = 0;
		for (int j = end - 1; j >= 0; j--) {
			if (locs[j] == END_LOOP) {
				depth++;
			} else if (locs[j] == LOOP) {
				if (depth == 0) {
					return j;
				}
				depth--;
			}
		}
		// run() then treats the END LOOP as a row that does nothing.
		return -1;
	}

	// Frees the sources of the loops still open and returns result
	int stop(int result) {
		// Needs loops allocated by run(). Each slot is cleared once released, so a second call
		// releases nothing.
		for (int j = 0; j < numbers; j++) {
			if (loops[j] != null) {
				executor.releaseHolder(loops[j]);
				loops[j] = null;
			}
		}
		return result;
	}

	CommandProcessor processor() {
		// Built with this batch's handler and form and reused by the later 425 and 426 rows of the
		// same batch.
		if (commandProcessor == null) {
			commandProcessor = new CommandProcessor(handler, form);
		}
		return commandProcessor;
	}

	/**
	 * The action codes, one per handler, by area. README.md lists the same table.
	 */
	void dispatch(int code, StateSnapshot s) {
		// Each case calls exactly one handler, grouped by hundreds as the section comments show; a
		// code with no case does nothing, and codes 1 to 17 never get here because run() handles
		// them first.
		switch (code) {
		// ---- Script flow (1-99): handled in run()
		// 1 IF
		// 2 ELSE
		// 3 END IF
		// 4 LOOP
		// 5 END LOOP
		// 6 EXIT
		// 7 RETURN
		// 8 CALL
		// 9 EVENT
		// 10 TIMER
		// 11 CANCEL TIMER
		// 12 OPEN FORM
		// 13 CLOSE FORM
		// 14 UPDATE PROJECT
		// 15 GO BACK
		// 16 NEW SESSION
		// 17 SESSION KEY
		// ---- Forms, planes and controls (100-199)
		case 100: executor.updater.activatePlane(s); break;
		case 101: executor.updater.setFocus(s); break;
		case 102: form.focusControl(s); break;
		case 103: executor.updater.activateControl(s); break;
		case 104: executor.updater.refreshControls(s); break;
		case 105: executor.updater.refreshGroupControls(s); break;
		case 106: executor.updater.storeControlIndex(s); break;
		case 107: executor.updater.selectRecord(s); break;
		case 108: form.markControl(s); break;
		case 109: form.setControlContent(s); break;
		case 110: form.executeControlCommand(s); break;
		case 111: form.setTargetEnabled(s); break;
		case 112: form.fetchControlValue(s); break;
		case 113: form.runScriptCommand(s); break;
		case 114: form.navigateControl(s); break;
		case 115: form.scrollToPosition(s); break;
		case 116: form.openInputScreen(s); break;
		case 117: executor.showDialog(s); break;
		case 118: executor.showChoiceDialog(s); break;
		case 119: executor.updater.showProgress(s); break;
		case 120: executor.updater.toggleProgressDialog(s); break;
		case 121: executor.sendKeyEvents(s); break;
		case 122: executor.toggleKeyboard(s); break;
		case 123: executor.updater.setOrientation(s); break;
		case 124: executor.updater.getScreenSize(s); break;
		case 125: executor.updater.getTouchPosition(s); break;
		case 126: form.postAndResetBusy(s); break;
		case 127: executor.pause(s); break;
		case 128: executor.setThreadPriority(s); break;
		// Codes 129, 130, 131 and 133 also receive the batch's controlId.
		case 129: form.executeSetCommand(s, controlId); break;
		case 130: form.executeGetCommand(s, controlId); break;
		case 131: form.readControlCaption(s, controlId); break;
		// Calls readRowCount with a fixed false for its second argument.
		case 132: form.readRowCount(s, false); break;
		case 133: form.setControlCaption(s, controlId); break;
		// ---- Tables, lists and drawing controls (200-299)
		case 200: form.setCellText(s); break;
		case 201: form.assignCellCoordinates(s); break;
		case 202: form.selectCellRow(s); break;
		case 203: form.setTableColumnWidth(s); break;
		case 204: form.getTableColumnWidth(s); break;
		case 205: form.setColumnIndexes(s); break;
		case 206: form.insertRowWithValues(s); break;
		case 207: form.deleteLine(s); break;
		case 208: form.getCellValue(s); break;
		case 209: form.setCellValue(s); break;
		case 210: form.validateCell(s); break;
		case 211: form.findRowIndex(s); break;
		case 212: form.selectRow(s); break;
		case 213: form.setCellColor(s); break;
		case 214: form.getCellColor(s); break;
		case 215: form.insertListRow(s); break;
		case 216: form.deleteListLine(s); break;
		case 217: form.drawRectangle(s); break;
		case 218: form.drawFormattedText(s); break;
		case 219: form.drawStyledText(s); break;
		case 220: form.drawTextLine(s); break;
		case 221: form.drawLabel(s); break;
		case 222: form.saveDraw(s); break;
		case 223: form.saveDrawToControl(s); break;
		// ---- Variables, parameters and the system (300-399)
		case 300: executor.assignTargets(s, controlId); break;
		case 301: executor.assignTargets(s); break;
		case 302: executor.updater.selectControlChoice(s); break;
		case 303: executor.updater.writeDeviceId(s); break;
		case 304: executor.updater.computeHash(s); break;
		case 305: executor.setProjectParameter(s); break;
		case 306: executor.importJson(s); break;
		case 307: executor.readOrWriteIniValue(s); break;
		case 308: executor.updater.writeIniFile(s); break;
		case 309: executor.parseDataRecords(s); break;
		case 310: executor.buildOutputString(s); break;
		case 311: executor.runScript(s); break;
		case 312: executor.updater.importXml(s); break;
		case 313: executor.loadDefaultLanguage(s); break;
		case 314: executor.setLanguage(s); break;
		case 315: executor.updater.saveTerminalCode(s); break;
		case 316: executor.updater.readTerminalCode(s); break;
		case 317: executor.enterCriticalSection(s); break;
		case 318: executor.leaveCriticalSection(s); break;
		case 319: executor.storeCriticalSectionState(s); break;
		case 320: executor.updateStoredPair(s); break;
		case 321: executor.updater.copyToClipboard(s); break;
		case 322: executor.updater.pasteFromClipboard(s); break;
		case 323: executor.readDeviceInfo(s); break;
		case 324: executor.updater.readBatteryStatus(s); break;
		case 325: executor.updater.readAvailableMemory(s); break;
		case 326: executor.updater.setSystemDate(s); break;
		case 327: executor.updater.setSystemTime(s); break;
		case 328: executor.runUtilityAction(s); break;
		// ---- Data: tables, SQL and databases (400-499)
		case 400: executor.executeSql(s); break;
		case 401: executor.executeQuery(s); break;
		case 402: executor.executeProcedure(s); break;
		case 403: executor.updater.executeSqlUpdate(s); break;
		case 404: executor.updater.deleteTableRows(s); break;
		case 405: form.insertRecord(s); break;
		case 406: form.insertUniqueRecord(s); break;
		case 407: form.updateRecord(s); break;
		case 408: form.deleteRecord(s); break;
		case 409: form.findFirst(s); break;
		case 410: form.moveNext(s); break;
		case 411: form.movePrevious(s); break;
		case 412: form.moveLast(s); break;
		case 413: form.findByKey(s); break;
		case 414: form.reopenTable(s); break;
		case 415: form.setTableSettings(s); break;
		case 416: executor.updater.beginTransaction(s); break;
		case 417: executor.updater.commitTransaction(s); break;
		case 418: executor.updater.rollbackTransaction(s); break;
		case 419: executor.updater.connectSqlite(s); break;
		case 420: executor.updater.disconnectSqlite(s); break;
		case 421: executor.backupDatabase(s); break;
		case 422: executor.restoreDatabase(s); break;
		case 423: executor.updater.updateDatabaseConnection(s); break;
		case 424: executor.updater.readDatabaseConnection(s); break;
		// Codes 425 and 426 are the only users of the CommandProcessor that processor() builds.
		case 425: processor().importFileToTable(s); break;
		case 426: processor().exportTableToFile(s); break;
		case 427: executor.exportJson(s); break;
		case 428: executor.exportXml(s); break;
		case 429: executor.readSyncConfig(s); break;
		case 430: executor.updateSyncConfig(s); break;
		case 431: executor.updater.loadSyncConfig(s); break;
		case 432: executor.readServerDateTime(s); break;
		// ---- Files, archives, XML, JSON, crypto and images (500-599)
		case 500: executor.updater.openFile(s); break;
		case 501: executor.updater.readFromFile(s); break;
		case 502: executor.updater.writeToFile(s); break;
		case 503: executor.updater.closeFile(s); break;
		case 504: executor.updater.deleteFile(s); break;
		case 505: executor.updater.renameFile(s); break;
		case 506: executor.updater.createDirectory(s); break;
		case 507: executor.updater.listDirectory(s); break;
		case 508: executor.updater.readFileIntoTarget(s); break;
		case 509: executor.updater.writeFileFromSource(s); break;
		case 510: executor.updater.checkFileExists(s); break;
		case 511: executor.copyFilesCommand(s); break;
		case 512: executor.zipFiles(s); break;
		case 513: executor.unzipEntry(s); break;
		case 514: executor.listZipEntries(s); break;
		case 515: executor.readXmlElement(s); break;
		case 516: executor.readXmlElementFromText(s); break;
		case 517: executor.readXmlChildElements(s); break;
		case 518: executor.readXmlAttribute(s); break;
		case 519: executor.readXmlAttributes(s); break;
		case 520: executor.readXmlRootValue(s); break;
		case 521: executor.readXmlRootContent(s); break;
		case 522: executor.updater.listXmlElementNames(s); break;
		case 523: executor.jsonGetItem(s); break;
		case 524: executor.jsonArrayLength(s); break;
		case 525: executor.jsonArrayGet(s); break;
		case 526: executor.jsonObjectKeys(s); break;
		// Codes 527 and 528 are handled by the updater, while the XML and JSON reads before them
		// call the executor directly.
		case 527: executor.updater.handleEncryptCommand(s); break;
		case 528: executor.updater.handleDecryptCommand(s); break;
		case 529: executor.convertImage(s); break;
		case 530: executor.resizeImage(s); break;
		case 531: executor.updater.convertImageFormat(s); break;
		case 532: executor.updater.readImageSize(s); break;
		// ---- Printing and barcodes (600-699)
		case 600: executor.printDocument(s); break;
		case 601: executor.updater.updatePrinterConfig(s); break;
		case 602: executor.updater.readPrinterConfig(s); break;
		// The barcode draw in 603 is run by the form, not by the executor.
		case 603: form.drawBarcode(s); break;
		// ---- Devices (700-799)
		case 700: form.connectDevice(s); break;
		case 701: form.runDisconnectStep(s); break;
		case 702: form.runEnableStep(s); break;
		case 703: form.runDisableStep(s); break;
		case 704: form.setBarcodeTypes(s); break;
		case 705: form.dispatchScan(s); break;
		case 706: form.getBarcodeTypes(s); break;
		case 707: form.listEmdkScanners(s); break;
		// The scanner and channel steps from 700 to 713 are all run by the form.
		case 708: form.configureScanSlot(s); break;
		case 709: form.setupChannel(s); break;
		case 710: form.configureChannelOptions(s); break;
		case 711: form.fetchChannelData(s); break;
		case 712: form.closeChannelSession(s); break;
		case 713: form.captureMedia(s); break;
		case 714: executor.openPort(s); break;
		case 715: executor.closePort(s); break;
		case 716: executor.writePort(s); break;
		case 717: executor.readPort(s); break;
		case 718: executor.flushPort(s); break;
		case 719: executor.openSocket(s); break;
		case 720: executor.connectSocket(s); break;
		case 721: executor.closeSocket(s); break;
		case 722: executor.socketWrite(s); break;
		case 723: executor.socketRead(s); break;
		case 724: executor.getNetworkState(s); break;
		case 725: executor.setNetworkState(s); break;
		case 726: executor.updater.getWifiSignal(s); break;
		case 727: executor.updater.getNetworkAddresses(s); break;
		case 728: executor.updater.startLocation(s); break;
		case 729: executor.updater.fetchGpsFix(s); break;
		case 730: executor.updater.stopLocationUpdates(s); break;
		case 731: executor.updater.calculateDistanceAndBearing(s); break;
		case 732: executor.updater.readTrackPoints(s); break;
		case 733: form.startSensor(s); break;
		case 734: form.stopSensor(s); break;
		case 735: form.connectNfc(s); break;
		case 736: form.disconnectNfc(s); break;
		case 737: form.publishNfcMessage(s); break;
		case 738: form.createNdefMessage(s); break;
		case 739: form.readNdefMessage(s); break;
		case 740: form.getNfcTagType(s); break;
		case 741: form.readNfcTag(s); break;
		case 742: form.writeNfcTag(s); break;
		case 743: form.startBluetoothDiscovery(s); break;
		case 744: form.stopBluetoothDiscovery(s); break;
		case 745: form.pairBluetooth(s); break;
		case 746: form.checkBluetoothPairing(s); break;
		case 747: executor.speakText(s); break;
		case 748: executor.setSpeechRateAndVolume(s); break;
		case 749: executor.stopSpeech(s); break;
		case 750: executor.repeatSpeech(s); break;
		case 751: executor.setSpeechLanguage(s); break;
		case 752: executor.listenForSpeech(s); break;
		case 753: executor.stopListening(s); break;
		case 754: executor.setRecognitionLanguage(s); break;
		case 755: executor.openReader(s); break;
		case 756: executor.closeReader(s); break;
		case 757: executor.startRfidInventory(s); break;
		case 758: executor.runRfidInventory(s); break;
		case 759: executor.readRfidTagData(s); break;
		case 760: executor.writeRfidTagData(s); break;
		case 761: executor.writeRfidTagPasswords(s); break;
		case 762: executor.lockRfidTag(s); break;
		case 763: executor.killRfidTag(s); break;
		case 764: executor.getRfidReaderSettings(s); break;
		case 765: executor.setRfidReaderSettings(s); break;
		case 766: executor.dispatchReaderOp(s); break;
		case 767: form.startPhoneCall(s); break;
		case 768: executor.updater.sendSms(s); break;
		case 769: executor.updater.playSound(s); break;
		case 770: form.launchIntent(s); break;
		case 771: executor.openFileInApp(s); break;
		case 772: form.loadDllCmd(s); break;
		case 773: form.unloadDllCmd(s); break;
		case 774: form.runDllCommand(s); break;
		// ---- Servers: synchronization, HTTP, FTP, mail, push and navigation (800-899)
		case 800: executor.printOnServer(s); break;
		// Codes 801 to 806 are separate executor handlers for Syn calls, which differ only in
		// their inputs and outputs.
		case 801: executor.executeSyn(s); break;
		case 802: executor.runSynWithTwoOutputs(s); break;
		case 803: executor.runSynWithSeventeenOutputs(s); break;
		case 804: executor.runSynWithInputFlags(s); break;
		case 805: executor.runSynWithOneOutput(s); break;
		case 806: executor.runSynWithIntParams(s); break;
		case 807: executor.startSynApplication(s); break;
		case 808: executor.listRunningApplications(s); break;
		case 809: executor.terminateSynApplication(s); break;
		case 810: executor.executeShellCommand(s); break;
		case 811: executor.updater.sendServerFile(s); break;
		case 812: executor.updater.receiveServerFile(s); break;
		case 813: executor.updater.listServerFiles(s); break;
		case 814: executor.updater.serverFileExists(s); break;
		case 815: executor.updater.getFileAttributes(s); break;
		case 816: executor.sendHttpRequest(s); break;
		// 816 and 817 call two separate HTTP handlers.
		case 817: executor.sendHttpRequest2(s); break;
		case 818: executor.connect(s); break;
		case 819: executor.changeDirectory(s); break;
		case 820: executor.downloadFile(s); break;
		case 821: executor.uploadFile(s); break;
		case 822: executor.fileExists(s); break;
		case 823: executor.createFtpDirectory(s); break;
		case 824: executor.deleteFtpFile(s); break;
		case 825: executor.renameFtpFile(s); break;
		case 826: executor.listSftpFiles(s); break;
		case 827: executor.connectSmtp(s); break;
		case 828: executor.sendMail(s); break;
		case 829: executor.connectPop3(s); break;
		case 830: executor.updater.readMessage(s); break;
		case 831: executor.updater.readMessagePart(s); break;
		case 832: executor.updater.getMailboxStatus(s); break;
		case 833: executor.updater.listMessageIds(s); break;
		case 834: executor.updater.deleteMessage(s); break;
		case 835: executor.updater.parseMessageText(s); break;
		case 836: form.registerPushToken(s); break;
		case 837: form.loadNotificationMessage(s); break;
		case 838: form.readGcmNotification(s); break;
		case 839: form.deletePushMessages(s); break;
		case 840: form.listPushMessages(s); break;
		case 841: form.showNotification(s); break;
		case 842: executor.initTomTom(s); break;
		case 843: executor.navigateTo(s); break;
		case 844: executor.routeTo(s); break;
		case 845: executor.launchNavApp(s); break;
		// Last code in the table; every code above 846 falls through the switch and does nothing.
		case 846: executor.getCurrentLocation(s); break;
		}
	}
}
