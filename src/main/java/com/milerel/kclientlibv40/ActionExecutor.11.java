/*
 * Runs script commands on behalf of a form. Each handler splits the command's parameter on the
 * argument separator and evaluates the pieces against the command's variables. It then does the
 * work and either clears the command's error state or records an error code, message and location
 * through CDadosCarregados. Results go back into script variables through form.SetTarget. Dialog,
 * keyboard and some lock work is posted through CUtil.runOnUiThread, while the calling thread may
 * poll for the outcome. Critical-section IDs 1 to 10 map onto the shared
 * CDadosCarregados.portLocks array.
 */
package com.milerel.kclientlibv40;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.inputmethod.InputMethodManager;
import java.io.File;
import java.util.concurrent.TimeUnit;

// Script command handlers: synchronization configuration loading, a choice dialog,
// recursive file copying, script running, keyboard toggling and critical section locking.
public class ActionExecutor {

	/**
	 * Used as the dialog and system-service context, as the target setter for script variables and
	 * as the context passed to CUtil.copyFile.
	 */
	CMyFormDlg form;
	/**
	 * Passed to CUtil.runOnUiThread for every posted task and to the script compiler.
	 */
	Handler handler;
	ExpressionEvaluator helper;

	/**
	 * When true, lock and unlock run on the calling thread; otherwise they run inside a task
	 * posted with runOnUiThread. A lock belongs to the thread that took it, so a leave must run in
	 * the same mode as its enter.
	 */
	boolean pending = false;

	/**
	 * Separates the arguments inside a command parameter.
	 */
	final static String argSeparator = CDadosCarregados.startOfTextChar;
	/**
	 * Separates the entries of a choice list given as separate expressions.
	 */
	final static String itemSeparator = CDadosCarregados.endOfTransmitChar;

	@SuppressWarnings("resource")
	void loadSyncConfiguration(ScriptCommand c) {
		// The parameter holds SYN(number), two target variable names and an optional
		// PRJ(subproject), in that order.
		CMyToken tok = new CMyToken(getParameter(c), ActionExecutor.argSeparator);
		String sync = CUtil.extractBetween("SYN(", tok.GetNextToken(), ")");
		String varName1 = tok.GetNextToken();
		String varName2 = tok.GetNextToken();
		String subProj = CUtil.extractBetween("PRJ(", tok.GetNextToken(), ")");
		
		// An explicit PRJ equal to CDadosCarregados.tempPath means no table prefix. Any other name
		// becomes a prefix, so PRJ(ABC) reads ABC.MFSYN. Without PRJ, the prefix comes from
		// getSubProjectPrefix.
		if (!subProj.equals("")) {
			if (subProj.equals(CDadosCarregados.tempPath)) {
				subProj = "";
			}
			else {
				subProj += '.';
			}
		}
		else {
			subProj = getSubProjectPrefix(c);
		}
		
		StringHolder data = new StringHolder("");
		String query = "Select SYNDSC, SYNTIP, SYNPRT, SYNSRV, SYNTEL, SYNTMO, SYNTNT, " +
						"SYNTMW, SYNBDR, SYNPAR, SYNDTB, SYNSTB, SYNMPW, SYNENC From " + subProj + "MFSYN " +
						"Where SYNNUM = " + sync;
		// Every exit path after this point calls freeTable on the cursor.
		SqlResultSet Cur = new SqlResultSet(CDadosCarregados.mainDatabase);

		// A failed query is recorded as error -403 together with the cursor's error message.
		if (!Cur.execute(query)) {
			CDadosCarregados.setPrintCommand(getErrorState(c), -403, "Error reading synchronization configuration!\r\n" + Cur.errorMessage, "1.443", c.index);
			Cur.freeTable();
			return;
		}

		// Only the first matching row is used.
		Cur.moveToFirst();
		if (!Cur.isAtEnd()) {
			ScannerPool pool = new ScannerPool();
			// Column indexes follow the select list: 8 is SYNBDR, 9 SYNPAR, 10 SYNSTB, 11 SYNMPW,
			// 12 SYNDTB, 13 SYNENC.
			int dataB = CUtil.StringToInt(Cur.getString(8));
			String parity = Cur.getString(9);
			// Parity codes 1, 2 and 3 become NONE, EVEN and ODD; any other value is passed on
			// unchanged.
			if (parity.equals("1")) {
				parity = "NONE";
			}
			else if (parity.equals("2")) {
				parity = "EVEN";
			}
			else if (parity.equals("3")) {
				parity = "ODD";
			}
			// A SYNSTB code of 1 gives 7 and every other value gives 8.
			int stopB = CUtil.StringToInt(Cur.getString(10)) == 1 ? 7 : 8;
			// An empty return string means success, and the output is then in data. A non-empty
			// string is used as the error message. Column 12 is decoded with additiveDecode before
			// it is passed, and column 13 becomes a boolean by comparing it with 1.
			String s = pool.getErrorMessage(CUtil.StringToInt(Cur.getString(1)), CUtil.StringToInt(Cur.getString(2)),
											Cur.getString(3), Cur.getString(4), CUtil.StringToInt(Cur.getString(5)),
											CUtil.StringToInt(Cur.getString(6)), CUtil.StringToInt(Cur.getString(7)),
											CUtil.additiveDecode(Cur.getString(12), CDadosCarregados.itemSeparator, true),
											CUtil.StringToInt(Cur.getString(13)) == 1, dataB,
											parity, stopB, CUtil.StringToInt(Cur.getString(11)),
											"", CUtil.StringToInt(CDadosCarregados.terminalCode),
											CDadosCarregados.terminalDescription, data);
		
			if (!s.equals("")) {
				CDadosCarregados.setPrintCommand(getErrorState(c), -206, s, "1.445", c.index);
				Cur.freeTable();
				return;
			}
			
			// The output is split at character 8: "ABCDEFGHIJ" puts "ABCDEFGH" into the first
			// variable and "IJ" into the second.
			form.SetTarget(varName1, CUtil.left(data.value, 8), false, false, getVars(c));
			form.SetTarget(varName2, CUtil.substringFrom(data.value, 8), false, false, getVars(c));
			CDadosCarregados.clearPrintCommand(getErrorState(c));
			Cur.freeTable();
		}
		else {
			// A missing row is error -404, which is different from a failed query.
			CDadosCarregados.setPrintCommand(getErrorState(c), -404, "Synchronization configuration not found on the data base!", "1.444", c.index);
			Cur.freeTable();
			return;
		}
	}
	
	int showChoiceDialog(final ScriptCommand b) {
		// -1 means "no answer yet" and keeps the polling loop below waiting.
		getVars(b).popup.selected = -1;
		
		String items = getParameter(b);
		final String items2[];
		
		// With no item separator, the parameter is one expression whose evaluated value is a
		// CR-separated list. Otherwise each separated item is evaluated on its own.
		int n = CUtil.countOccurrences(items, ActionExecutor.itemSeparator) + 1;
		
		if (n == 1) {
			items = evaluateString(items, getVars(b));
			// The array size is an upper bound. Empty lines are skipped, so n can end up smaller
			// than the array.
			items2 = new String[CUtil.countChar(items, '\r') + 1];
			
			DelimitedTextReader rd = new DelimitedTextReader(items);
			rd.setDelimiter("\r");
			
			n = 0;
			while (rd.hasNext()) {
				items = rd.nextItem();
				
				if (!items.equals("")) {
					items2[n] = items;
					n++;
				}
			}
		}
		else {
			items2 = new String[n];

			DelimitedTextReader rd = new DelimitedTextReader(items);
			rd.setDelimiter(ActionExecutor.itemSeparator);
			
			n = 0;
			while (rd.hasNext()) {
				items = evaluateString(rd.nextItem(), getVars(b));

				if (!items.equals("")) {
					items2[n] = items;
					n++;
				}
			}
		}
		
		// Only the n non-empty entries are copied, so the dialog never shows null rows. The final
		// array can be captured by the posted task.
		final CharSequence[] items3 = new CharSequence[n];

		for (int i = 0; i < n; i++) {
			items3[i] = items2[i];
		}
		
		CUtil.runOnUiThread(false, handler, new Refreshable() {
			@Override
			public void refresh() {
				AlertDialog.Builder builder = new AlertDialog.Builder(form);
				
				builder.setItems(items3, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						// Android's which is zero-based. Adding 1 makes the first item 1 and
						// leaves 0 free to mean cancel.
						getVars(b).popup.selected = which + 1;
					}
				});

				AlertDialog dialog = builder.create();
				dialog.setCancelable(true);
				
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						getVars(b).popup.selected = 0;
					}
				});

				dialog.show();
			}
		});
		
		// Wait until the dialog sets a selection (0 when cancelled)
		while (getVars(b).popup.selected < 0) {
			// Blocks the calling thread, checking every 250 ms, until one of the listeners sets a
			// value of 0 or more.
			CUtil.sleepMillis(250);
		}

		// Returns the 1-based item number, or 0 when the dialog was cancelled.
		return getVars(b).popup.selected;
	}

	boolean copyFilesCommand(ScriptCommand c) {
		boolean ret = false;
		// The parameter has the form source, separator, destination, separator, flag. Only the
		// final character decides the flag, so "x/SEPy/SEP1" gives overwrite as true.
		int p1 = getParameter(c).indexOf(ActionExecutor.argSeparator, 0);
		int p2 = getParameter(c).indexOf(ActionExecutor.argSeparator, p1 + 1);

		String sourcePath = CUtil.left(getParameter(c), p1);
		String destPath = CUtil.mid(getParameter(c), p1 + 1, p2 - p1 - 1);
		boolean overwrite = CUtil.right(getParameter(c), 1).equals("1");
		sourcePath = evaluateString(sourcePath, getVars(c));
		destPath = evaluateString(destPath, getVars(c));

		sourcePath = CUtil.normalizePath(sourcePath);
		destPath = CUtil.normalizePath(destPath);
		
		// A trailing slash copies a whole directory, a '*' copies matching entries, and anything
		// else copies one file. The inverted flag is forwarded unchanged as the helpers' overwrite
		// argument.
		if (sourcePath.endsWith("/")) {
			if (!copyDirectory(sourcePath, CUtil.withPathSeparator(destPath, false), !overwrite, true, c)) {
				return ret;
			}
		}
		else {
			if (sourcePath.indexOf('*') >= 0) {
				if (!copyMatchingFiles(sourcePath, CUtil.withPathSeparator(destPath, false), !overwrite, c)) {
					return ret;
				}
			}
			else {
				StringHolder err = new StringHolder("");
				
				if (!CUtil.copyFile(sourcePath, destPath, !overwrite, err, form)) {
					// A single-file failure uses c.index as its location, while the helpers use
					// getOrderIndex(c).
					CDadosCarregados.setPrintCommand(getErrorState(c), -501, err.value, "1.121", c.index);
					return ret;
				}
			}
		}
		
		CDadosCarregados.clearPrintCommand(getErrorState(c));
		return true;
	}
	
	boolean copyDirectory(String sourceDir, String destDir, boolean overwrite, boolean isDirectory, ScriptCommand c) {
		int n = -1;

		if (isDirectory) {
			do {
				n++;
				n = destDir.indexOf('/', n);
			} while (n >= 0);
		}

		// When isDirectory is false, sourceDir is used exactly as given.
		String sourceDirPath = (isDirectory ? CUtil.withPathSeparator(sourceDir, false) : sourceDir);
		String destDirPath = CUtil.withPathSeparator(destDir, false);
		File dir1 = new File(sourceDirPath);
		File dir2 = new File(destDirPath);
		
		// The return values of mkdirs and mkdir are not checked; a destination that cannot be
		// created shows up later as a copy error.
		dir2.mkdirs();
		dir2.mkdir();
		
		File fileArr[] = dir1.listFiles();
		
		for (n = 0; n < fileArr.length; n++) {
			// Skips the "." and ".." names.
			if (!fileArr[n].getName().equals(".") && !fileArr[n].getName().equals("..")) {
				if (fileArr[n].isDirectory()) {
					// Skip the destination folder when it lies inside the source
					if (!fileArr[n].getAbsolutePath().equalsIgnoreCase(dir2.getAbsolutePath())) {
						// Each subdirectory is copied into a same-named folder under the
						// destination. The first failure stops the whole copy and leaves already
						// copied files in place.
						if (!copyDirectory(CUtil.withPathSeparator(fileArr[n].getAbsolutePath(), false), 
								CUtil.withPathSeparator(destDirPath + fileArr[n].getName(), false), overwrite, true, c)) {
							return false;
						}
					}
				}
				else {
					StringHolder err = new StringHolder("");
					
					// Any copy error is recorded as -501 with the reason from err, and false
					// travels back up the recursion.
					if (!CUtil.copyFile(fileArr[n].getAbsolutePath(), destDirPath + fileArr[n].getName(), 
										overwrite, err, form)) {
						CDadosCarregados.setPrintCommand(getErrorState(c), -501, "Error copying file!\r\n" + err.value, "1.120", getOrderIndex(c));
						return false;
					}
				}
			}
		}

		return true;
	}
	
	boolean copyMatchingFiles(String filePath, String destDir, boolean overwrite, ScriptCommand c) {
		int p = -1;
		int p2 = p;
		
		while ((p2 = filePath.indexOf('/', p + 1)) != -1) {
			p = p2;
		}
		
		p++;
		String sourceDir = CUtil.left(filePath, p);
		int n = -1;

		do {
			n++;
			n = destDir.indexOf('/', n);
		} while (n != -1);

		String destDirPath = CUtil.withPathSeparator(destDir, false);
		File dir = new File(destDirPath);
		
		dir.mkdirs();
		dir.mkdir();
		// Turn the wildcard pattern into a regular expression
		filePath = filePath.replace("?", ".?").replace("*", ".*?");
		File fileArr[] = new File(sourceDir).listFiles();

		for (n = 0; n < fileArr.length; n++) {
			if (!fileArr[n].getName().equals(".") && !fileArr[n].getName().equals("..")) {
				if (fileArr[n].getAbsolutePath().matches(filePath)) {
					// A matching directory is copied recursively as a whole, skipping the
					// destination itself.
					if (fileArr[n].isDirectory()) {
						if (!fileArr[n].getAbsolutePath().equalsIgnoreCase(dir.getAbsolutePath())) {
							if (!copyDirectory(CUtil.withPathSeparator(fileArr[n].getAbsolutePath(), false), 
									CUtil.withPathSeparator(destDirPath + fileArr[n].getName(), false), overwrite, true, c)) {
								return false;
							}
						}
					}
					else {
						StringHolder err = new StringHolder("");
						
						if (!CUtil.copyFile(fileArr[n].getAbsolutePath(), destDirPath + fileArr[n].getName(), 
											overwrite, err, form)) {
							CDadosCarregados.setPrintCommand(getErrorState(c), -501, "Error copying file!\r\n" + err.value, "1.123", getOrderIndex(c));
							return false;
						}
					}
				}
			}
		}

		return true;
	}
	
	boolean runScript(ScriptCommand b) {
		CMyToken tok = new CMyToken(getParameter(b), ActionExecutor.argSeparator);
		// Token order: two ignored tokens, the target variable, the script text, then one ignored
		// token.
		tok.GetNextToken();
		tok.GetNextToken();
		String varName = tok.GetNextToken();
		String script = tok.GetNextToken();
		tok.GetNextToken();
		int p1 = -1, p2 = -1;
		
		// Text between char 6 markers is replaced by its evaluated value
		while (((p1 = script.indexOf(6)) != -1) &&
				((p2 = script.indexOf(6, p1 + 1)) != -1)) {
			String s = CUtil.mid(script, p1 + 1, p2 - p1 - 1);
			s = evaluateText(s, getVars(b));
			String s2 = CUtil.left(script, p1);
			s = s2 + s + CUtil.substringFrom(script, p2 + 1);
			script = s;
		}
		
		// Text between char 5 markers is replaced by its evaluated value in quotes
		while (((p1 = script.indexOf(5)) != -1) &&
				((p2 = script.indexOf(5, p1 + 1)) != -1)) {
			String s = CUtil.mid(script, p1 + 1, p2 - p1 - 1);
			s = evaluateString(s, getVars(b));
			String s2 = CUtil.left(script, p1);
			s = s2 + "\"" + s + "\"" + CUtil.substringFrom(script, p2 + 1);
			script = s;
		}

		// Rebuild the script from trimmed lines and make the last non-empty line
		// a return, unless it already is one.
		String commentRemoved = ""; 
		// Last non-empty line:
		String lastLine = "";
		// Combined result
		StringBuilder sb = new StringBuilder(script.length());
		
		// Each line is appended one pass late, so the final line can be handled on its own.
		// Tracing "a\r\nb": the first pass appends an empty line and holds "a"; the tail "b" then
		// appends "a" and becomes lastLine; the result is "\r\n\r\na\r\nreturn b\r\n".
		int lInd = script.indexOf("\r\n");
		while (lInd >= 0) {
			// Add previous line:
			sb.append("\r\n" + commentRemoved);
			// Get the trimmed line
			String line = CUtil.trimSpaces(CUtil.left(script, lInd));
			// Get the rest of the script
			script = CUtil.substringFrom(script, lInd + 2);

			// Remember the line if not empty
			if (!line.equals("")) lastLine = line;
			// Search for the line delimiter for the next line
			lInd = script.indexOf("\r\n");
		
			// Added on the next pass
			commentRemoved = line;
		}
		// Add the previous line and take the rest as the last line:
		if (!script.equals("")) {
			sb.append("\r\n" + commentRemoved);
			lastLine = CUtil.trimSpaces(script);
		}
		
		// The prefix test ignores case and needs the trailing space.
		if (CUtil.left(lastLine, 7).equalsIgnoreCase("return ")) {
			sb.append("\r\n" + lastLine);
		}
		else {
			sb.append("\r\nreturn " + lastLine);
		}
		
		script = sb.toString();
		script += "\r\n";
		
		StringHolder result = new StringHolder("");
		StringHolder error = new StringHolder("");
		boolean b2;
		
		// Shares one activityHelper with other callers, so only one script compiles at a time.
		synchronized (CDadosCarregados.activityHelper) {
			b2 = CDadosCarregados.activityHelper.compileScript(script, handler, result, error);
		}
		
		if (b2) {
			// The result is stored only when compilation succeeds; on failure, the compiler's
			// error text becomes error -1.
			form.SetTarget(varName, result.value, false, true, getVars(b));
			CDadosCarregados.clearPrintCommand(getErrorState(b));
		}
		else {
			CDadosCarregados.setPrintCommand(getErrorState(b), -1, error.value, "1.2030", b.index);
		}
		
		return b2;
	}
	
	void toggleKeyboard(final ScriptCommand b) {
		CUtil.runOnUiThread(true, handler, new Refreshable() {
			@Override
			public void refresh() {
				// Evaluated inside the posted task. A value of 1 shows the keyboard and any other
				// value hides it.
				int n = CUtil.StringToInt(evaluateText(getParameter(b), getVars(b)));
				InputMethodManager imm;
				
				imm = (InputMethodManager)form.getSystemService(Context.INPUT_METHOD_SERVICE);
				
				try {
					if (n == 1) {
						imm.showSoftInput(form.getCurrentFocus(), 0);
					}
					else {
						// Throwing sends the case of no focused view through the same error report
						// as a system failure.
						if (form.getCurrentFocus() == null) {
							throw new Exception("No view with active keyboard found to hide the keyboard!");
						}

						imm.hideSoftInputFromWindow(form.getCurrentFocus().getWindowToken(), 0);
					}
				}
				catch (Exception e) {
					CDadosCarregados.setPrintCommand(getErrorState(b), -1, "Error " + (n == 1 ? "showing" : "hidding") + " the software based input panel!\r\n" + e.getMessage(), "1.767", b.index);
					return;
				}
				
				CDadosCarregados.clearPrintCommand(getErrorState(b));
			}
		});
	}
	
	void enterCriticalSection(final ScriptCommand c) {
		CMyToken tok = new CMyToken(getParameter(c), ActionExecutor.argSeparator);
		// Script IDs start at 1 and slots at 0: CRIT_SEC(3) uses slot 2. IDs outside 1 to 10 are
		// rejected below.
		final int slot = CUtil.StringToInt(evaluateText(CUtil.extractBetween("CRIT_SEC(", tok.GetNextToken(), ")"), getVars(c))) - 1;
		// A timeout in milliseconds. 0 means wait without limit using lock().
		final long timeout = CUtil.StringToLong(evaluateText(tok.GetNextToken(), getVars(c)));
		
		if ((slot < 0) || (slot > 9)) {
			CDadosCarregados.setPrintCommand(getErrorState(c), -6, "Invalid critical section ID!", "1.882", c.index);
			return;
		}
		
		if (pending) {
			// Starts as success, which covers both an already held lock and a plain lock().
			Boolean b = true;

			// Re-entering from the owning thread does not take the lock again, so one leave
			// releases it.
			if (!CDadosCarregados.portLocks[slot].isHeldByCurrentThread()) {
				if (timeout == 0) {
					CDadosCarregados.portLocks[slot].lock();
				}
				else {
					try {
						b = CDadosCarregados.portLocks[slot].tryLock(timeout, TimeUnit.MILLISECONDS);
					}
					catch (InterruptedException e) {
						CDadosCarregados.setPrintCommand(getErrorState(c), -1, "Error entering critical section!\r\n" + e.getMessage(), "1.1738", c.index);
						return;
					}
				}
			}

			// A tryLock that returns false means the timeout expired before the lock came free.
			if (!b) {
				CDadosCarregados.setPrintCommand(getErrorState(c), -1, "Error entering critical section or timeout expired!", "1.883", c.index);
			}
			else {
				CDadosCarregados.clearPrintCommand(getErrorState(c));
			}
		}
		else {
			// Same steps as above, run inside the posted task, so the lock belongs to the thread
			// that runs that task.
			CUtil.runOnUiThread(true, handler, new Refreshable() {
				@Override
				public void refresh() {
					Boolean b = true;

					if (!CDadosCarregados.portLocks[slot].isHeldByCurrentThread()) {
						if (timeout == 0) {
							CDadosCarregados.portLocks[slot].lock();
						}
						else {
							try {
								b = CDadosCarregados.portLocks[slot].tryLock(timeout, TimeUnit.MILLISECONDS);
							}
							catch (InterruptedException e) {
								CDadosCarregados.setPrintCommand(getErrorState(c), -1, "Error entering critical section!\r\n" + e.getMessage(), "1.1740", c.index);
								return;
							}
						}
					}
					
					if (!b) {
						CDadosCarregados.setPrintCommand(getErrorState(c), -1, "Error entering critical section or timeout expired!", "1.1741", c.index);
					}
					else {
						CDadosCarregados.clearPrintCommand(getErrorState(c));
					}
				}
			});
		}
	}

	void leaveCriticalSection(final ScriptCommand c) {
		final int slot = CUtil.StringToInt(evaluateText(CUtil.extractBetween("CRIT_SEC(", getParameter(c), ")"), getVars(c))) - 1;
		
		if ((slot < 0) || (slot > 9)) {
			CDadosCarregados.setPrintCommand(getErrorState(c), -6, "Invalid critical section ID!", "1.884", c.index);
			return;
		}
		
		if (pending) {
			try {
				// Unlocking a lock this thread does not hold throws; the exception is reported as
				// error -1 instead of being passed on.
				CDadosCarregados.portLocks[slot].unlock();
			}
			catch (Exception e) {
				CDadosCarregados.setPrintCommand(getErrorState(c), -1, "Error leaving critical section!\r\n" + e.getMessage(), "1.885", c.index);
				return;
			}

			CDadosCarregados.clearPrintCommand(getErrorState(c));
		}
		else {
			CUtil.runOnUiThread(true, handler, new Refreshable() {
				@Override
				public void refresh() {
					try {
						CDadosCarregados.portLocks[slot].unlock();
					}
					catch (Exception e) {
						CDadosCarregados.setPrintCommand(getErrorState(c), -1, "Error leaving critical section!\r\n" + e.getMessage(), "1.1739", c.index);
						return;
					}

					CDadosCarregados.clearPrintCommand(getErrorState(c));
				}
			});
		}
	}

	void storeCriticalSectionState(ScriptCommand c) {
		CMyToken tok = new CMyToken(getParameter(c), ActionExecutor.argSeparator);
		int slot = CUtil.StringToInt(evaluateText(CUtil.extractBetween("CRIT_SEC(", tok.GetNextToken(), ")"), getVars(c))) - 1;
		String varName = tok.GetNextToken();
		
		if ((slot < 0) || (slot > 9)) {
			CDadosCarregados.setPrintCommand(getErrorState(c), -6, "Invalid critical section ID!", "1.886", c.index);
			return;
		}

		// isLocked is true if any thread holds the slot, not just the current one. The variable
		// receives "1" or "0".
		if (CDadosCarregados.portLocks[slot].isLocked()) {
			form.SetTarget(varName, "1", true, false, getVars(c));
		}
		else {
			form.SetTarget(varName, "0", true, false, getVars(c));
		}

		CDadosCarregados.clearPrintCommand(getErrorState(c));
	}

};
