/*
 * Runs a form's scripted actions, which are rows of a MFACT table selected by page, control and
 * event name, mostly on CDadosCarregados.threadPool. The public entry points queue a worker task
 * that calls executeActionsForEvent or executeActions and brackets it with beginUpdateBlock(false)
 * on the caller, then beginUpdateBlock(true) and endUpdateBlock on the worker. Action parameters
 * are token strings split by the separators below; runPresetAction calls a named action set with
 * its own TempVars, and scheduleTimer/postTimerAction keep up to ten repeating timers in
 * form.actionQueue, posted on form.uiHandler. The pending flag keeps a nested executor running on
 * its current thread.
 */
package com.milerel.kclientlibv40;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android_serialport_api.SerialPort;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BufferedHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.CharArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ActionExecutor {
	/**
	 * Shared with CDadosCarregados: argSeparator splits action arguments, itemSeparator splits
	 * list entries and fieldSeparator splits the parts of one entry.
	 *
	 * Token separator.
	 *
	 * Arguments nest three levels deep: argSeparator splits the top-level arguments, itemSeparator
	 * splits list items inside one argument, and fieldSeparator splits the fields inside one item.
	 *
	 * Splits the top-level arguments of most actions here; the marker is a control character taken
	 * from CDadosCarregados, so it cannot clash with ordinary text.
	 *
	 * CMyToken splits each action's parameter on this separator, and each action reads the pieces
	 * in a fixed order.
	 *
	 * argSeparator splits a command's top-level arguments, itemSeparator splits the recipient and
	 * attachment lists in sendMail, and fieldSeparator splits each recipient item into type, names
	 * and addresses.
	 *
	 * Character that separates the arguments packed into an action's parameter string; it is taken
	 * from CDadosCarregados so the code that builds parameter strings and this parser agree.
	 *
	 * Delimiter between positional tokens in every parameter string; runSynWithTwoOutputs also
	 * swaps it out of the remote response for the caller's own separator.
	 *
	 * Separates the arguments inside a command parameter.
	 *
	 * Separates the positional arguments inside the action's parameter string.
	 *
	 * Delimiter between the arguments packed into one command parameter, used by every method that
	 * takes more than one argument.
	 *
	 * The three separators nest. argSeparator splits a parameter into fields, itemSeparator splits
	 * a value-list field into items, and fieldSeparator splits an item into its slot, mode flag
	 * and expression. They are copied from CDadosCarregados when the class is initialized, so
	 * later reassignments there are not seen here.
	 *
	 * Separates the arguments of a command's parameter string; each GetNextToken call yields the
	 * next argument in order.
	 *
	 * Token delimiter for every action's parameter string, so each action's tokens must be written
	 * in the order its method reads them.
	 */
	static final String argSeparator = CDadosCarregados.STX;
	/**
	 * Items-in-Token separator.
	 *
	 * assignTargets uses this separator to split its list into items, and fieldSeparator to split
	 * each item into an index and an expression.
	 *
	 * Separates the entries of a choice list given as separate expressions.
	 *
	 * Separates the entries of the response map in sendHttpRequest2.
	 */
	static final String itemSeparator = CDadosCarregados.EOT;
	/**
	 * Fields-in-Item separator.
	 *
	 * Separates the path, target variable and string flag within one response-map entry.
	 */
	static final String fieldSeparator = CDadosCarregados.ENQ;

	/**
	 * Receives every result of these actions through SetTarget.
	 *
	 * Receives values read by actions through SetTarget, which stores them into the script
	 * variables named by the command.
	 *
	 * Receives the joined file list and the file count produced by listSftpFiles.
	 *
	 * Form the actions run for: it receives results through SetTarget and serves as the Android
	 * Context for system services.
	 *
	 * Receives every SetTarget write; openFileInApp also starts activities through it.
	 *
	 * Used as the dialog and system-service context, as the target setter for script variables and
	 * as the context passed to CUtil.copyFile.
	 *
	 * context
	 *
	 * Receives every result through SetTarget. It is also passed to CustomHttpClient and
	 * SyncEngine.
	 *
	 * Receives the text collected by readPort through SetTarget.
	 *
	 * Receives outputs through SetTarget and is passed to PdfFormRenderer and CUtil.showMessage.
	 * readDeviceInfo and the JSON actions dereference it directly, so it must be assigned before
	 * they run.
	 *
	 * Receives results through SetTarget and supplies the package manager and activity start used
	 * to launch the navigation app.
	 *
	 * Dialog that receives result values through SetTarget and is handed to the scanner, serial
	 * and speech calls. It must be set before any action that writes a target runs.
	 */
	CMyFormDlg form;
	/**
	 * Posts UI-thread work for the form this executor acts on.
	 *
	 * Handed to each new SyncEngine along with form.
	 *
	 * Passed to CUtil.runOnUiThread for every posted task and to the script compiler.
	 *
	 * Passed to each SyncEngine built for a remote request.
	 *
	 * Passed to CUtil.runOnUiThread so that the navigator calls are made on the UI thread.
	 */
	Handler handler;
	/**
	 * When true, lock and unlock run on the calling thread; otherwise they run inside a task
	 * posted with runOnUiThread. A lock belongs to the thread that took it, so a leave must run in
	 * the same mode as its enter.
	 *
	 * when false, the main thread priority is changed too
	 */
	boolean pending = false;
	boolean busy = false;
	/**
	 * Keeps the busy state that beginUpdateBlock enters and endUpdateBlock leaves, so both must
	 * go through the same instance.
	 */
	ViewUpdater updater;

	/**
	 * The helper evaluator is bound to this form, so every evaluate method resolves against its
	 * state.
	 */
	public ActionExecutor(Handler handler, CMyFormDlg form) {
		this.handler = handler;
		this.form = form;
		pending = false;
		helper = new ExpressionEvaluator(form);
		updater = new ViewUpdater(handler, form);
	}

	// pending is read at each call, because callers set it after construction.
	void beginUpdateBlock(boolean allowCancel) {
		updater.pending = pending;
		updater.enterBusyState(allowCancel);
	}

	void endUpdateBlock() {
		updater.pending = pending;
		updater.leaveBusyState();
	}

	/**
	 * The result holder starts at 1, so the method returns true unless the holder already holds 0
	 * when the return is read.
	 */
	public boolean runAction(final int pageId, final int controlId, final String eventName) {
		final IntHolder result = new IntHolder(1);
		beginUpdateBlock(false);
		CDadosCarregados.threadPool.execute(new Runnable() {
			public void run() {
				beginUpdateBlock(true);
				result.value = executeActionsForEvent(pageId, controlId, eventName, false, (TempVars)null);
				endUpdateBlock();
			}
		});
		return result.value != 0;
	}

	boolean runActionWithCallback(final int pageId, final int controlId, final String eventName, final Refreshable callback) {
		final IntHolder result = new IntHolder(1);
		beginUpdateBlock(false);
		CDadosCarregados.threadPool.execute(new Runnable() {
			public void run() {
				beginUpdateBlock(true);
				result.value = executeActionsForEvent(pageId, controlId, eventName, false, (TempVars)null);
				if (callback != null) {
					callback.refresh();
				}
				endUpdateBlock();
			}
		});
		return result.value != 0;
	}

	/**
	 * Returns true at once, doing nothing, when the form is closing. vars must be non-null,
	 * because its subProjectPrefix is read when the timer is re-posted.
	 */
	boolean runIfSlotCurrent(final int pageId, final int controlId, final String eventName, final int slot, final long delayMs, final String actionName, final boolean persist, final TempVars vars) {
		if (form.closing) {
			return true;
		}
		// The Runnable in the slot now is captured so the worker can later tell whether the timer
		// was cancelled (slot set to null) or replaced while this run was in progress.
		final Runnable action = form.actionQueue[slot];
		beginUpdateBlock(false);
		CDadosCarregados.threadPool.execute(new Runnable() {
			public void run() {
				beginUpdateBlock(true);
				executeActionsForEvent(pageId, controlId, eventName, persist, vars);
				endUpdateBlock();
				if (form.actionQueue[slot] == action) {
					// Only the latest occurrence of a timer requests the scheduling of the next iteration.
					postTimerAction(slot, delayMs, actionName, persist, vars.subProjectPrefix);
				}
			}
		});
		return true;
	}

	/**
	 * Each keys[i] is assigned values[i] with numeric flag nums[i] before the event runs, so
	 * values and nums must be at least as long as keys.
	 */
	boolean runActionWithTargets(final int pageId, final int controlId, final String eventName, final String[] keys, final String[] values, final boolean[] nums, final TempVars vars) {
		final IntHolder result = new IntHolder(1);
		beginUpdateBlock(false);
		CDadosCarregados.threadPool.execute(new Runnable() {
			public void run() {
				beginUpdateBlock(true);
				if (keys != null) {
					for (int i = 0; i < keys.length; i++) {
						form.SetTarget(keys[i], values[i], true, nums[i], vars);
					}
				}
				result.value = executeActionsForEvent(pageId, controlId, eventName, false, (TempVars)null);
				endUpdateBlock();
			}
		});
		return result.value != 0;
	}

	boolean runActionWithFallback(final int pageId, final int controlId, final String eventName, final String fallbackEventName) {
		beginUpdateBlock(false);
		CDadosCarregados.threadPool.execute(new Runnable() {
			public void run() {
				beginUpdateBlock(true);
				executeActionsForEvent(pageId, controlId, eventName, false, (TempVars)null);
				// The fallback event runs only if the first event left the keyboard inactive.
				if (!form.keyboardActive) {
					executeActionsForEvent(pageId, controlId, fallbackEventName, false, (TempVars)null);
				}
				endUpdateBlock();
			}
		});
		return true;
	}

	boolean processPendingActions() {
		beginUpdateBlock(false);
		CDadosCarregados.threadPool.execute(new Runnable() {
			public void run() {
				beginUpdateBlock(true);
				boolean restoreValues = false;
				// The page is recorded before the start event X4 so that the title is refreshed only
				// when that event did not switch pages.
				int oldPage = form.activePage;
				if (form.handlesX4) {
					executeActionsForEvent(form.formId, -2, "X4", false, (TempVars)null);
				}
				if (form.cellSelectionMode) {
					if (oldPage == form.activePage && !form.keyboardActive) {
						// Page 0 refreshes the title without restoring values; any other page
						// restores them.
						if (oldPage == 0) {
							restoreValues = false;
						} else {
							restoreValues = true;
						}
						updater.refreshTitle(restoreValues);
					}
				}
				// keyboardActive is read again here, after the earlier events may have changed it.
				if (!form.keyboardActive && form.handlesX13) {
					executeActionsForEvent(form.formId, -2, "X13", false, (TempVars)null);
				}
				endUpdateBlock();
			}
		});
		return true;
	}

	String evaluateString(String expression, TempVars vars) {
		return helper.evaluateString(expression, vars, 1, 1, null, true, false, "", null, 0, null, 0);
	}

	String evaluateText(String expression, TempVars vars) {
		return helper.evaluateArithmetic(expression, vars, 1, 2, null, 0, null, 0);
	}

	boolean checkCondition(String expression, TempVars vars) {
		return helper.evaluateLogical(expression, vars, 1, null, 0, null, 0);
	}

	/**
	 * The first token is either a control reference in the form "CTRL(id)" or any other text, and
	 * the second token is the event to run. forcedExecution is not read.
	 */
	int runControlAction(StateSnapshot target, boolean forcedExecution) {
		int mResult = 0;
		boolean invokeControlAction = false;
		String arg1 = "";
		int controlId = 0;
		String sProc = "";

		CMyToken myToken = new CMyToken(getParameter(target),  argSeparator);
		arg1 = myToken.GetNextToken();  // Control reference (CTRL(<controlId>))
		sProc = myToken.GetNextToken(); // Action procedure (event)

		invokeControlAction = CUtil.left(arg1, 4).equalsIgnoreCase("CTRL");

		if (invokeControlAction) {
			// Invoking a control's action (CTRL(<controlId>))
			arg1 = CUtil.mid(arg1, 5, arg1.length() - 6); // arg1 should be: <controlId>
			controlId = CUtil.StringToInt(arg1); // controlId (an Integer)
			mResult = executeActionsForEvent(form.formId, controlId, sProc, false, (TempVars)null);
		} else {
			// Invoking a form's action
			mResult = executeActionsForEvent(form.formId, -2, sProc, false, (TempVars)null); // forms (current form)
		}
		return mResult;
	}

	boolean runActions(int numbers, StateSnapshot[] params, int[] indexes, int controlId, int stateCounter, int[] stateFields, TempVars vars) {
		final IntHolder result = new IntHolder(1);
		beginUpdateBlock(false);
		final TempVars finalVars = vars;
		final int numbersF = numbers;
		final int stateCounterF = stateCounter;
		final int controlIdF = controlId;
		final int[] stateFieldsF = stateFields;
		final StateSnapshot[] actions = params;
		final int[] locs = indexes;
		CDadosCarregados.threadPool.execute(new Runnable() {
			public void run() {
				beginUpdateBlock(true);
				result.value = executeActions(numbersF, actions, locs, controlIdF, stateCounterF, stateFieldsF, false, finalVars, null);
				endUpdateBlock();
			}
		});
		return result.value != 0;
	}

	/**
	 * Calls an action set in a new variable context. Tokens: set reference, background flag, ARS
	 * inputs, XRS outputs, PRJ project. sPreset is passed on as the page id of the set ("-1"
	 * selects GASET, the global sets), and aNumber as the control id. Returns 0 for background
	 * calls.
	 */
	int runPresetAction(StateSnapshot pAction, String sPreset, int aIndex, int aNumber) {
		int mResult = 0;
		String sTmpArg = "";
		int iIndex = 0;
		boolean aPersistent = false;

		CMyToken myToken = new CMyToken(getParameter(pAction),  argSeparator);
		sTmpArg = myToken.GetNextToken(); // Action set reference
		// Obtain the action name
		if (sPreset.equals("-1")) {
			sTmpArg = CUtil.extractEnclosed("GASET(", sTmpArg, ")"); // Action set name
		} else {
			sTmpArg = CUtil.extractEnclosed("ASET(", sTmpArg, ")"); // Action set name
		}
		// Procedure rows are stored under "P_" plus the upper-cased set name, so "ASET(save)"
		// becomes "P_SAVE".
		sTmpArg = "P_" + sTmpArg;
		sTmpArg = sTmpArg.toUpperCase();
		final String actionName = sTmpArg;

		// Background execution flag (1 - run in the background)
		sTmpArg = myToken.GetNextToken();
		iIndex = CUtil.StringToInt(evaluateText(sTmpArg, getVars(pAction)));
		aPersistent = iIndex == 1;
		final boolean persist = aPersistent;

		// Tag that maps form values to the action set variables (ARS)
		sTmpArg = myToken.GetNextToken();
		final String arsTargets_local = sTmpArg;

		// Tag that sets the returning action parameters into form variables (XRS)
		sTmpArg = myToken.GetNextToken();
		final String xrsTargets_local = sTmpArg;

		// Target project ID
		sTmpArg = myToken.GetNextToken();
		sTmpArg = CUtil.extractEnclosed("PRJ(", sTmpArg, ")");
		// With no PRJ the caller's prefix is reused; PRJ equal to tempPath maps to the empty
		// prefix, and any other name gets a dot, so "PRJ(sales)" makes the query read
		// "sales.MFACT".
		if (sTmpArg.equals(""))
			// No project defined - assume the same project running the action
			sTmpArg = getSubProjectPrefix(pAction);
		else {
			// Compute a sub-project prefix
			if (sTmpArg.equals(CDadosCarregados.tempPath)) sTmpArg = "";
			else sTmpArg = sTmpArg + ".";
		}
		final String prefix = sTmpArg;

		// Initialize a control record for this operation
		final TempVars vars = new TempVars();
		vars.errorState = null;
		vars.recordCount = null;
		vars.popup = null;
		vars.subProjectPrefix = prefix;

		// Locate the variable values for the project
		VariableList variaveis_local = new VariableList(null);
		BarCanvas variaveisString_local = new BarCanvas(null);
		CDadosCarregados.lookupVariableArrays(prefix, variaveis_local, variaveisString_local);
		vars.variaveisProject = variaveis_local.value;
		vars.variaveisStringProject = variaveisString_local.value;

		// Initialize the local variables of the action set
		for (int iTmpArg = 0; iTmpArg < 100; iTmpArg++) {
			vars.m_variaveis[iTmpArg] = "";
			vars.m_variaveisString[iTmpArg] = true;
		}

		// Now, handle the variables passed as parameters in ARS($...)
		if (!arsTargets_local.equals("")) {
			CMyToken myTargets = new CMyToken(arsTargets_local, itemSeparator);
			sTmpArg = myTargets.GetNextToken();
			// Each ARS item is "name", "type flag", "expression" split by fieldSeparator. Flag "1"
			// evaluates the expression as a string and marks the target as a string; any other
			// flag evaluates it arithmetically. The expression is evaluated in the caller's
			// variables, and the result is stored in the new context.
			while (!sTmpArg.equals("")) {
				// Obtain the parcels of an argument of the call statement (ARS)
				CMyToken myTargetArgument = new CMyToken(sTmpArg, fieldSeparator);
				String swName = myTargetArgument.GetNextToken(); // Variable name

				// Retrieve the data type flag ("1" - string, otherwise arithmetic/text)
				int iTmpArgument = myTargetArgument.GetNextToken().equals("1") ? 1 : 0;
				if (iTmpArgument != 0) {
					// The variable receives a string value
					form.SetTarget(swName, evaluateString(myTargetArgument.GetNextToken(), getVars(pAction)), true, iTmpArgument == 1, vars);
				} else {
					// The variable receives an arithmetic/text value - evaluate before transfer
					form.SetTarget(swName, evaluateText(myTargetArgument.GetNextToken(), getVars(pAction)), true, iTmpArgument == 1, vars);
				}
				sTmpArg = myTargets.GetNextToken();
			}
		}

		// Now the call will be executed either in the current context, or in a background task.
		if (aPersistent) {
			// Launch into the background - must not wait for thread exit.
			CDadosCarregados.threadPool.execute(new Runnable() {
				public void run() {
					// Dispatch the procedure
					ActionExecutor executor = new ActionExecutor(handler, form);
					executor.pending = true;
					executor.executeActionSet(actionName, sPreset, aNumber, persist, vars, null);
				}
			});
			mResult = 0;
		} else {
			// Launch a new action set in a new context - retrieve the returned values
			ArrayBundle stateReturn = new ArrayBundle();
			stateReturn.values = null;
			stateReturn.flags = null;
			stateReturn.count = 0;
			mResult = executeActionSet(actionName, sPreset, aNumber, aPersistent, vars, stateReturn);

			// Finally, handle the variables passed as parameters in XRS($...)
			if (!xrsTargets_local.equals("")) {
				CMyToken myTargets = new CMyToken(xrsTargets_local, itemSeparator);
				sTmpArg = myTargets.GetNextToken();
				iIndex = 0;
				// Outputs are matched to XRS names by position; names past stateReturn.count
				// receive an empty string with a different flag, so surplus names are still
				// written.
				while (!sTmpArg.equals("")) {
					if (iIndex >= stateReturn.count)
						form.SetTarget(sTmpArg, "", false, true, getVars(pAction));
					else
						form.SetTarget(sTmpArg, stateReturn.values[iIndex], true,
								stateReturn.flags[iIndex], getVars(pAction));
					sTmpArg = myTargets.GetNextToken();
					iIndex++;
				}
			}
		}
		return mResult;
	}

	/**
	 * Tokens: "TIMER(n)", delay expression in milliseconds, action reference, background flag, PRJ
	 * project. The project prefix is resolved the same way as in runPresetAction.
	 */
	boolean scheduleTimer(StateSnapshot pAction) {
		CMyToken myToken = new CMyToken(getParameter(pAction),  argSeparator);
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		// Timer ID
		String sTmpArg = myToken.GetNextToken();
		sTmpArg = CUtil.extractEnclosed("TIMER(", sTmpArg, ")");
		// Timers are numbered from 1 in the parameter, so "TIMER(3)" uses slot 2.
		final int slot = CUtil.StringToInt(sTmpArg) - 1;

		// Timer idle time (milliseconds)
		sTmpArg = myToken.GetNextToken();
		final long delayMs = CUtil.StringToLong(evaluateText(sTmpArg, getVars(pAction)));

		// Action name associated with this timer control
		sTmpArg = myToken.GetNextToken();
		final String actionName = sTmpArg;

		// Background execution flag (1 - run in the background)
		sTmpArg = myToken.GetNextToken();
		int iTmpArg = CUtil.StringToInt(evaluateText(sTmpArg, getVars(pAction)));
		final boolean persist = iTmpArg == 1;

		// Asynchronous task target project ID
		sTmpArg = myToken.GetNextToken();
		sTmpArg = CUtil.extractEnclosed("PRJ(", sTmpArg, ")");
		if (sTmpArg.equals("")) {
			// No project defined - assume the same project running the action
			sTmpArg = getSubProjectPrefix(pAction);
		} else {
			// Compute a sub-project prefix
			if (sTmpArg.equals(CDadosCarregados.tempPath)) {
				sTmpArg = "";
			} else {
				sTmpArg = sTmpArg + ".";
			}
		}
		final String prefix = sTmpArg;

		// Verify the timer index for validity
		if (slot < 0 || slot > 9) {
			return false;
		}

		return postTimerAction(slot, delayMs, actionName, persist, prefix);
	}

	/**
	 * Replaces whatever timer sits in the slot and posts the new one on form.uiHandler. When it
	 * fires, it builds fresh variables and hands off to runIfSlotCurrent, which runs the set on a
	 * worker and then calls this method again, so the timer repeats every delayMs until cancelled
	 * or replaced. Returns the result of postDelayed.
	 */
	boolean postTimerAction(final int slot, final long delayMs, final String actionName, final boolean persist, final String prefix) {
		// Verify if there is an action for the scheduled execution, and abort any pending one
		if (form.actionQueue[slot] != null) {
			// Removing the old callback first keeps two runnables from firing for one slot.
			form.uiHandler.removeCallbacks(form.actionQueue[slot]);
		}

		// Prepare the delayed action
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		form.actionQueue[slot] = new Runnable() {
			@Override
			public void run() {
				// Compose the procedure name
				int pageId;
				String procName;
				// A GASET reference runs in the global context, page -1; anything else runs in
				// this form's page. The name is not upper-cased, which the NOCASE match in the
				// query tolerates.
				if (CUtil.left(actionName, 5).equalsIgnoreCase("GASET")) {
					pageId = -1; // global context
					procName = "P_" + CUtil.extractEnclosed("GASET(", actionName, ")"); // Action set name
				} else {
					pageId = form.formId; // local context
					procName = "P_" + CUtil.extractEnclosed("ASET(", actionName, ")"); // Action set name
				}

				// Create a temporary set of variables to support the event (procedure)
				TempVars vars = new TempVars();
				vars.errorState = null;
				vars.recordCount = null;
				vars.popup = null;
				vars.subProjectPrefix = prefix;

				// Locate the variable values for the project
				VariableList variaveis_local = new VariableList(null);
				BarCanvas variaveisString_local = new BarCanvas(null);
				CDadosCarregados.lookupVariableArrays(prefix, variaveis_local, variaveisString_local);
				vars.variaveisProject = variaveis_local.value;
				vars.variaveisStringProject = variaveisString_local.value;

				// Initialize this memory block(s)
				for (int kk = 0; kk < 100; kk++) {
					vars.m_variaveis[kk] = "";
					vars.m_variaveisString[kk] = true;
				}

				// Schedule the action for execution in a new task
				ActionExecutor executor = new ActionExecutor(handler, form);
				// The timer's background flag becomes pending, so a background timer runs its
				// actions on the worker thread that runIfSlotCurrent already uses.
				executor.pending = persist;
				executor.runIfSlotCurrent(pageId, 0, procName, slot, delayMs, actionName, persist, vars);
			}
		};
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

		return form.uiHandler.postDelayed(form.actionQueue[slot], delayMs);
	}

	/**
	 * The whole parameter is searched for "TIMER(n)". Clearing the slot both removes a queued run
	 * and makes a run already in progress skip re-posting, because its identity check then fails.
	 */
	boolean cancelTimer(StateSnapshot pAction) {
		// Timer ID
		String sTmpArg = CUtil.extractEnclosed("TIMER(", getParameter(pAction), ")");
		int slot = CUtil.StringToInt(sTmpArg) - 1;

		// Verify the timer index for validity
		if (slot < 0 || slot > 9) {
			return false;
		}

		// Verify if there is an action for the scheduled execution, and abort any pending one
		if (form.actionQueue[slot] != null) {
			form.uiHandler.removeCallbacks(form.actionQueue[slot]);
		}

		// Cancel the timer
		form.actionQueue[slot] = null;

		return true;
	}

	/**
	 * Loads the actions for one page, control and event, ordered by ACTORD, and runs them. Returns
	 * 0 when the dialog is not locked, the query fails (an alert is posted) or no rows match. The
	 * table prefix comes from vars or, if vars is null, from the form.
	 */
	int executeActionsForEvent(int pageId, int controlId, String eventName, boolean persist, TempVars vars) {
		int count;
		if (!form.dialogLocked) {
			return 0;
		}
		final String sql = "Select ACTACT, ACTPAR, ACTORD, ACTIDA From " + (vars == null ? form.dbPrefix : vars.subProjectPrefix) + "MFACT Where ACTIDJ = " + String.valueOf(pageId) + " And ACTIDC = " + String.valueOf(controlId) + " And ACTEVN = '" + eventName + "' COLLATE NOCASE Order By ACTORD Asc";
		DbCursor CActions = new DbCursor(CDadosCarregados.mainDatabase);
		if (!CActions.execute(sql)) {
			CUtil.postMessage("", "Error reading the actions of the page!\r\n" + CActions.errorMessage, form, form.uiHandler);
			CActions.freeTable();
			return 0;
		}
		count = CActions.getRowCount();
		if (count == 0) {
			CActions.freeTable();
			return 0;
		}
		StateSnapshot[] actions = new StateSnapshot[count];
		int[] locs = new int[count];
		CActions.moveToFirst();
		int i = 0;
		// Column 0 (ACTACT) fills locs, column 1 (ACTPAR) becomes the parameter string and column
		// 3 (ACTIDA) the index; ACTORD is used only for ordering.
		while (!CActions.isAtEnd()) {
			actions[i] = new StateSnapshot();
			actions[i].label = CActions.getString(1);
			actions[i].index = CUtil.StringToInt(CActions.getString(3));
			actions[i].vars = null;
			locs[i] = CUtil.StringToInt(CActions.getString(0));
			CActions.moveNext();
			i++;
		}
		int numbers = count;
		int result = executeActions(numbers, actions, locs, controlId, 0, null, persist, vars, null);
		// The cursor is freed only after the actions have run, unlike in executeActionSet, which
		// frees it first.
		CActions.freeTable();
		return result;
	}

	/**
	 * Idle timeout is cancelled while the actions run and rescheduled afterwards, even when the
	 * dispatcher returns 0.
	 */
	int executeActions(int numbers, StateSnapshot[] actions, int[] locs, int controlId, int stateCounter, int[] stateFields, boolean persist, TempVars vars, ArrayBundle stateReturn) {
		if (!form.dialogLocked) {
			return 0;
		}
		if (numbers == 0) {
			return 0;
		}
		form.beginBusy();
		ActionSetExecutor dispatcher = new ActionSetExecutor(this, form, handler, numbers, actions, locs, controlId, stateCounter, stateFields, vars, stateReturn);
		// A new thread is requested only when commState is not 2 and neither this call nor the
		// executor is marked persistent/pending.
		boolean aNewThread = CDadosCarregados.commState != 2 && !persist && !pending;
		int result = dispatcher.execute(aNewThread);
		form.endBusy();
		return result;
	}

	/**
	 * Unlike executeActionsForEvent, the query does not filter by control, so every matching row
	 * of the page runs. pageId is spliced in as text, and vars must be non-null because its prefix
	 * names the table.
	 */
	int executeActionSet(String eventName, String pageId, int controlId, boolean persist, TempVars vars, ArrayBundle stateReturn) {
		int i = 0;
		String sql = "Select ACTACT, ACTPAR, ACTORD, ACTIDA From " + vars.subProjectPrefix + "MFACT Where ACTIDJ = " + pageId
				+ " And ACTEVN = '" + eventName + "' COLLATE NOCASE Order By ACTORD Asc";
		DbCursor CActions = new DbCursor(CDadosCarregados.mainDatabase);
		if (!CActions.execute(sql)) {
			CUtil.postMessage("", "Error reading the actions of the actionset!\r\n" + CActions.errorMessage, form, form.uiHandler);
			CActions.freeTable();
			return 0;
		}
		CActions.moveToFirst();
		int count = CActions.getRowCount();
		if (count == 0) {
			CActions.freeTable();
			return 0;
		}
		StateSnapshot[] actions = new StateSnapshot[count];
		int[] locs = new int[count];
		while (!CActions.isAtEnd()) {
			actions[i] = new StateSnapshot();
			actions[i].label = CActions.getString(1);
			actions[i].index = CUtil.StringToInt(CActions.getString(3));
			actions[i].vars = null;
			locs[i] = CUtil.StringToInt(CActions.getString(0));
			CActions.moveNext();
			i++;
		}
		CActions.freeTable();
		return executeActions(count, actions, locs, controlId, 0, null, persist, vars, stateReturn);
	}

	/**
	 * Only endIndex 3 or 4 with required set treats the payload as a DbCursor and frees its table;
	 * every other case just drops the reference. Always clears payload and returns true.
	 */
	boolean releaseHolder(DataRecord holder) {
		if (holder.endIndex == 2) {
			if (holder.payload != null) {
				holder.payload = null;
			}
		} else if (holder.endIndex == 3 || holder.endIndex == 4) {
		    if (holder.required) {
		        if (holder.payload != null) {
                    ((DbCursor)holder.payload).freeTable();
                    holder.payload = null;
                }
            } else {
                if (holder.payload != null) {
                    holder.payload = null;
                }
            }
		} else if (holder.endIndex == 5) {
		    // nothing to release
        } else if (holder.endIndex == 6) {
		    // nothing to release
        } else if (holder.endIndex == 7) {
		    // nothing to release
        } else if (holder.endIndex == 8) {
		    // nothing to release
        }
		holder.payload = null;
		return true;
	}

	String getParameter(StateSnapshot pAction) {
		return pAction.label;
	}

	int getOrder(StateSnapshot pAction) {
		return pAction.index;
	}

	TempVars getVars(StateSnapshot pAction) {
		return pAction.vars;
	}

	/**
	 * Actions loaded from the database carry null vars, so they fall back to the form's own
	 * prefix.
	 */
	String getSubProjectPrefix(StateSnapshot pAction) {
		return pAction.vars == null ? form.dbPrefix : pAction.vars.subProjectPrefix;
	}

	TextOptions getErrorState(StateSnapshot pAction) {
		return pAction.vars == null ? null : pAction.vars.errorState;
	}

	/**
	 * Built once in the constructor and used by the three evaluate wrappers.
	 *
	 * Evaluates the string and arithmetic expressions used by executeExport, using the command's
	 * variables and the data fields of a given level.
	 */
	ExpressionEvaluator helper;

	/*
	 * Runs a form script's loop, navigation, session and keyboard actions: it steps loop sources row
	 * by row into variables, opens a child form and waits for its results, closes the current form
	 * with return values, switches sessions and injects key events. Each action's parameter string is
	 * split on argSeparator, then itemSeparator, then fieldSeparator. Each piece is evaluated against
	 * the snapshot's variables before form.SetTarget assigns it. Anything that touches views or the
	 * activity is posted to the UI thread through handler. Values pass between forms as the Intent
	 * extras RESULT_COUNT, RESULT_VALUES and RESULT_IS_STRING.
	 */
	/*
	 * Bound to one form and the handler that reaches its UI thread; returnFromForm builds a fresh
	 * instance against the active form when the call has to be redone there.
	 */
	// Assigns the current row of a loop source to its target variables and advances to the next row.
	boolean executeStep(DataRecord plStk, TempVars vars)
	{
		 ChartControl cc;
		 boolean moreRecs=true;
		 if (plStk == null)
			 return false;
		 else 
        if (plStk.payload == null)
        	return false;
        else
        if (plStk.columnIndex<plStk.maxValue) 
    	{
    		// endIndex selects the kind of loop source. payload holds that source: a chart
    		// control, a String array of rows, a result set, the remaining text, an XML Document
    		// or a JSONArray. columnIndex is the zero-based current row and is advanced by the
    		// common tail unless a case returns first.
    		switch (plStk.endIndex)
    		{
    		case 1:
    			cc=(ChartControl)(plStk.payload);
    			// The row is selected here, but the adapter refresh and scroll touch the list
    			// view, so they are posted to the UI thread.
    			cc.selectRow(plStk.columnIndex, false, false);
    			// Final copies so the anonymous Refreshable can capture them.
    			final DataRecord plStk2=plStk;
    			final ChartControl ccf=cc;
    	        CUtil.runOnUiThread(false, handler,
        		new Refreshable()
        		{
    				@Override
    				public void refresh()
    				{
                        ResultGridAdapter vg = (ResultGridAdapter)ccf.listView.getAdapter();
					    if (vg != null)
					    	vg.notifyDataSetChanged();
					    ccf.listView.setSelection(plStk2.columnIndex);
    				};
        		});
    	         // Stores the one-based row number; columnIndex 0 gives "1".
    	         form.SetTarget(plStk.prefix, CUtil.IntToString(plStk.columnIndex+1), true, false, vars);
    			break;
    			
    		case 2:
    		{
			   // prefix lists the target variables, defaultValue the parallel masks and
			   // description the parallel patterns; all three are consumed in step, and field j of
			   // the current row (fields separated by \005) goes to the j-th variable.
			   CMyToken tk=new CMyToken(plStk.prefix, itemSeparator);
	           CMyToken tTM=new CMyToken(plStk.defaultValue, itemSeparator);
			   CMyToken tTR=new CMyToken(plStk.description, itemSeparator);
			   int j=0;
			   while (tk.HasTokens())
			   {
				   String getstr=CUtil.getField(((String[])(plStk.payload))[plStk.columnIndex], j, '\005');
				   String mask=tTM.GetNextToken();
				   String trTbl=tTR.GetNextToken();
				   // Masks 3, 4 and 8 reparse the field with the pattern as a date, a time or a
				   // date-time; an empty pattern leaves the raw text.
				   if (mask.equals("3") && !trTbl.equals(""))
				     getstr=CUtil.parseDate(getstr, trTbl);
				   else
				   if (mask.equals("4") && !trTbl.equals(""))
				     getstr=CUtil.parseTime(getstr, trTbl);
				   else
				   if (mask.equals("8") && !trTbl.equals(""))
				     getstr=CUtil.parseDateTime(getstr, trTbl);
				   String varName=tk.GetNextToken();
			       // Mask 0 clears the third flag and masks 2 and 3 clear the fourth; any other
			       // mask passes true for both.
			       form.SetTarget(varName, getstr, !mask.equals("0"), !mask.equals("2") && !mask.equals("3"), vars);
			       j++;
			   }
    		}
	   	  	    break;
    			
		    case 3:
		    case 4:
		       
			    CMyToken tk=new CMyToken(plStk.prefix, itemSeparator);
		        CMyToken tTM=new CMyToken(plStk.defaultValue, itemSeparator);
			    CMyToken tTR=new CMyToken(plStk.description, itemSeparator);
			    // mask stays GENERIC for type 4 because only type 3 reads masks, so both SetTarget
			    // flags are true there.
			    String mask="GENERIC";
			    String fieldStringVal="";
			    int j=0;
			    DbCursor tmpRS;
			    while (tk.HasTokens())
			    {
		    	   // With required the payload is a SqlResultSet read at column j of row
		    	   // columnIndex, and a null set or a failed move yields an empty string;
		    	   // otherwise it is a String array split as in type 2.
		    	   if (plStk.required)
		    	   {
			    	   	tmpRS=(DbCursor) (plStk.payload);
			    	   	if (tmpRS==null)
			    	   		fieldStringVal="";
			    	   	else
					    if (tmpRS.moveTo(plStk.columnIndex))
					     	fieldStringVal=tmpRS.getString(j);
					    else
			    	  	    fieldStringVal="";
		    	   }
		    	   else
		    	       fieldStringVal=CUtil.getField(((String[])(plStk.payload))[plStk.columnIndex], j, '\005');
			       String fName=tk.GetNextToken();
			       // Only the text before fieldSeparator names the variable, so "A" +
			       // fieldSeparator + "B" targets A.
			       if (fName.indexOf(fieldSeparator)>=0)
			           fName=CUtil.left(fName, fName.indexOf(fieldSeparator));
			       // Only type 3 applies masks and patterns; type 4 assigns the raw values.
			       if (plStk.endIndex==3)
			       {
				       mask=tTM.GetNextToken();
				       String trTbl=tTR.GetNextToken();
				       if (mask.equals("3") && !trTbl.equals(""))
				         fieldStringVal=CUtil.parseDate(fieldStringVal, trTbl);
				       else
				       if (mask.equals("4") && !trTbl.equals(""))
				         fieldStringVal=CUtil.parseTime(fieldStringVal, trTbl);
				       else
				       if (mask.equals("8") && !trTbl.equals(""))
				         fieldStringVal=CUtil.parseDateTime(fieldStringVal, trTbl);
			       }
			       form.SetTarget(fName, fieldStringVal, !mask.equals("0"), !mask.equals("2") && !mask.equals("3"), vars);
			       j++;
			    }
			    break;
			    
		    case 5:  // split
		    	   // Split: payload is the unconsumed text and unit the delimiter. Each step
		    	   // assigns the text before the first delimiter and keeps the rest; for example
		    	   // "a,b" with "," assigns "a" and leaves "b".
		    	   int ssPos=((String)(plStk.payload)).indexOf(plStk.unit);
		    	   // Without a delimiter the whole remainder is the last piece, so payload becomes
		    	   // empty and columnIndex is set to 1.
		    	   if (ssPos<0)
		    	   {
			    	   form.SetTarget(plStk.prefix, (String)(plStk.payload), true, true, vars);
			    	   plStk.payload="";
			    	   plStk.columnIndex=1;
		    	   }
		    	   else
		    	   {
				    	   form.SetTarget(plStk.prefix, CUtil.left(((String)(plStk.payload)), ssPos), true, true, vars);
				    	   plStk.payload=CUtil.substringFrom(((String)(plStk.payload)), ssPos+plStk.unit.length());
		    	   }
		    	   // Returns directly, so the common tail does not advance columnIndex for splits.
		    	   return true;
			    	
		    case 6: // xml
		    	   // XML: the root's child chosen by columnIndex, unit and isValid supplies the
		    	   // text for prefix.
		    	   Document _dom=(Document)(plStk.payload);
		    	   Element root=_dom.getDocumentElement();
		    	   if (root == null)
		    	   {
	    			 // A missing root records error -1002 and pushes columnIndex to maxValue, so
	    			 // any later step returns false straight away.
	    			 CDadosCarregados.setPrintCommand(vars.errorState, -1002, "Error loading root element from XML structure!", "1.318", plStk.precision);
		    		 plStk.columnIndex=plStk.maxValue;
		    		 return false;
		    	   }
		    	   
		    	   Element ce=CUtil.findChildElement(root, plStk.columnIndex, plStk.unit, plStk.isValid, true);
		    	   if (ce==null)
		    	   {
		    		   // No matching child ends the loop the same way.
		    		   plStk.columnIndex=plStk.maxValue;
		    		   return false;
		    	   }
		    	   
			       form.SetTarget(plStk.prefix, CUtil.innerXml(ce), true, true, vars);

		    	   
		    	   // label lists attribute mappings, each an attribute-name expression and a
		    	   // variable name joined by fieldSeparator. An entry with an empty name or
		    	   // variable is skipped, and an absent attribute sets its variable to an empty
		    	   // string.
		    	   if (!plStk.label.equals(""))
			       {
			           tk=new CMyToken(plStk.label, itemSeparator);
			       	   while (tk.HasTokens())
			       	   {
			       		   String fInfo=tk.GetNextToken();
			       		   if (!fInfo.equals(""))
			       		   {
						       CMyToken tt2=new CMyToken(fInfo, fieldSeparator);
						       String attName=evaluateString(tt2.GetNextToken(), vars);
						       String varName=tt2.GetNextToken();
						       if (!attName.equals("") && !varName.equals(""))
						       {
					    		   Attr att=CUtil.findAttribute(ce, attName);
					    		   if (att==null)
					   			      form.SetTarget(varName, "", true, true, vars);
					    		   else
							       form.SetTarget(varName, CUtil.attributeValue(att), true, true, vars);
						       }
			       		   }
			       	   }
			       }
		    	   break;
			    	
		    case 7:
		    	   // Conditional loop: the first call (columnIndex 0) only moves columnIndex to 1
		    	   // and assigns nothing. Later calls assign unit, evaluated as a string when
		    	   // defaultValue is "1" and as text otherwise.
		    	   if (plStk.columnIndex>0)
		    	   {
			    	   if (plStk.defaultValue.equals("1"))
				          form.SetTarget(plStk.prefix, evaluateString(plStk.unit, vars), true, true, vars); 
			    	   else
  				          form.SetTarget(plStk.prefix, evaluateText(plStk.unit, vars), true, false, vars); 
		    	   }
		    	   else
		    		   plStk.columnIndex++;
		    	   
		    	   // The loop continues while the format condition holds; this case returns
		    	   // directly, so columnIndex stays at 1 after the first call.
		    	   moreRecs=checkCondition(plStk.format, vars);
		    	   
		    	   return moreRecs;
		    	   
		    case 8:  // JSON
		    	   JSONArray jResp;
		    	   Object jObj=null;
                   // JSON: a null array ends the loop at once.
                   jResp=(JSONArray)(plStk.payload);
                   if (jResp==null)
                   {
  		    		   plStk.columnIndex=plStk.maxValue;
  		    		   return false;
                   }

                   // An index past the end, or any other exception from get, leaves jObj null,
                   // which ends the loop.
                   try
                   {
                      jObj=jResp.get(plStk.columnIndex);
                   } catch (Exception throwAway) { }
                   
    		      if (jObj==null)
    		      {
    		    	   plStk.columnIndex=plStk.maxValue;
    		           return false;
    		      }
    		      
    		      // jsonValueToString reports a type code in ih. Codes 2 and 5 clear the fourth
    		      // flag, and the code itself is stored in the variable named by defaultValue.
    		      IntHolder ih=new IntHolder(0);
    	          String jVal=CUtil.jsonValueToString(jObj, ih);
                  form.SetTarget(plStk.prefix, jVal, true, ih.value != 2 && ih.value != 5, vars);
                  form.SetTarget(plStk.defaultValue, CUtil.IntToString(ih.value), true, false, vars);
		    }
    	}
        else
        	return false;
        // Common tail for types 1 to 4, 6 and 8, and for any unmatched endIndex: move to the next
        // row.
        plStk.columnIndex++;    	
        return true;		    
	}
	
	/**
	 * Arguments in order: FORM(n), the input list, the output list, the starting plane (optionally
	 * wrapped in PLANE()) and PRJ(name). Returns the child's result code when it is 5 to 9, and 0
	 * otherwise, including for code 10.
	 */
	int launchForm(final StateSnapshot state)
	{
		CMyToken args=new CMyToken(getParameter(state), argSeparator);
		final String pagIdJ=args.GetNextToken();
		final String pars=args.GetNextToken();
		final String rets=args.GetNextToken();
		String planeCounter=args.GetNextToken();
		if (CUtil.left(planeCounter, 6).compareToIgnoreCase("PLANE(")==0)
			planeCounter=CUtil.extractEnclosed("PLANE(" , planeCounter , ")");
		int startingPlane=CUtil.StringToInt(evaluateText(planeCounter, getVars(state)));
		
		String sToken=args.GetNextToken();
		sToken=CUtil.extractEnclosed("PRJ(" , sToken , ")");
		// An empty PRJ keeps the caller's sub-project prefix, and the main project name maps to an
		// empty prefix. Any other name gets a trailing dot, so PRJ(abc) gives "abc.".
		String subProject=(sToken.length()>0 ? (sToken.equals(CDadosCarregados.mainProjectName) ? "" : sToken + ".") : getSubProjectPrefix(state));
		int _pagIndex=CUtil.StringToInt(CUtil.extractEnclosed("FORM(" , pagIdJ , ")"));
		
		final Intent a = new Intent(form, CMyFormDlg.class);
		a.putExtra("m_lauchTimeStamp", CDadosCarregados.launchTimeStamp);
		a.putExtra("PAGIDJ", _pagIndex);
		a.putExtra("START_PLANE", startingPlane);
		a.putExtra("SUB_PROJECT", subProject);
		if (!pars.equals(""))
		{
			// Inputs are stored in the slot numbered by LVAR(n), so unused slots stay null. Each
			// entry is LVAR(n), a string flag that counts only when it is "1", and an expression.
			String[] _reloadVarInputValues = new String [100];
			boolean[] _reloadVarInputIsString = new boolean [100];
			for (int i=0; i<100; i++)
				_reloadVarInputValues[i]=null;
			CMyToken rl=new CMyToken(pars, itemSeparator);
			String sp=rl.GetNextToken();
		    // The token loop stops at the first empty token.
		    while (!sp.equals(""))
		    {
				CMyToken tt=new CMyToken(sp, fieldSeparator);
				String varIndexToken=tt.GetNextToken();
				int vIndex=CUtil.StringToInt(CUtil.extractEnclosed("LVAR(" , varIndexToken , ")"));
				_reloadVarInputIsString[vIndex]=(tt.GetNextToken()).equals("1");
				if (_reloadVarInputIsString[vIndex])
			  	   _reloadVarInputValues[vIndex]=evaluateString(tt.GetNextToken(), getVars(state));
				else
				   _reloadVarInputValues[vIndex]=evaluateText(tt.GetNextToken(), getVars(state));
		        sp=rl.GetNextToken();
			}
			a.putExtra("VARS_VALUES", _reloadVarInputValues);
		    a.putExtra("VARS_IS_STRING", _reloadVarInputIsString);
		}
    	// Cleared before launching so the code and Intent read after the wait come from this child
    	// alone; the wait loop below exits only once layoutDone is true.
    	form.pendingCode = 0;
	    form.pendingIntent = null;
	    form.layoutDone = false;
    	Runnable runLayout=new Runnable()
		{
			@Override
			public void run()
			{
				try
				{                      
					form.startActivityForResult(a, 2);
				}
				catch (Exception e)
				{
					// On a failed launch the catch block sets layoutDone itself and notifies
					// waitLock, so the blocked caller is released.
					CUtil.showMessageNoTitle(e.getMessage(), form);      
					form.layoutDone = true;
					synchronized (form.waitLock)
					{
						form.waitLock.notify();
					}  
				}
			}
		};      
		handler.post(runLayout);
		// Waits in one-second slices, so a missed notify only delays the next check; interrupts
		// are swallowed and the loop keeps waiting.
		while (!form.layoutDone)
		{
		   	synchronized (form.waitLock) {
		   		try
		   		{
				    form.waitLock.wait(1000);
		   		} catch (InterruptedException e)
		   		{
		       }
			}
		}
		final int retVal=form.pendingCode;
		final int resCount;
		final String[] _resultValues;
		final boolean[] _resultIsString;
 		// Without a result Intent resCount is 0, which makes every output variable empty below.
 		if (form.pendingIntent == null)
		{
 			resCount=0;
 			_resultValues=null;
 			_resultIsString=null;
 		}
		else
		{
			resCount=form.pendingIntent.getIntExtra("RESULT_COUNT", 0);
			if (resCount>0)
			{
 		        _resultValues=form.pendingIntent.getStringArrayExtra("RESULT_VALUES");
 		        _resultIsString=form.pendingIntent.getBooleanArrayExtra("RESULT_IS_STRING");
			} 
			else
			{
	 			_resultValues=null;
	 			_resultIsString=null;
			
			}
		}

		// Output variables take results by position; any output beyond resCount is set to an empty
		// string with the third flag false.
		if (!rets.equals(""))
		{
			CMyToken rl=new CMyToken(rets, itemSeparator);
			String sp=rl.GetNextToken();
			int index=0;
			while (!sp.equals(""))
			{
				if (index>=resCount)
				  form.SetTarget(sp, "", false, true, getVars(state));
				else
				  form.SetTarget(sp, _resultValues[index], true, _resultIsString[index], getVars(state));
			  sp=rl.GetNextToken();
	          index++;
			}
		}
        // Result 10 closes this form as well, with the same values, unless targetForm and
        // targetSubProject name this form; in that case the form stays open and 0 is returned.
        if (retVal == 10) {
        	if (CUtil.StringToInt(CDadosCarregados.targetForm) != form.formId || !CDadosCarregados.targetSubProject.equals(form.dbPrefix))
        		CUtil.runOnUiThread(false, handler,
        			new Refreshable()
        			{
        				@Override
        				public void refresh() 
        				{ 
	                       endUpdateBlock();
      					   updater.hideProgress(0);
	                       Intent intent = new Intent();
	                       intent.putExtra("RESULT_COUNT", resCount);
						   if (resCount>0)
						   {
				             intent.putExtra("RESULT_VALUES", _resultValues);
	                         intent.putExtra("RESULT_IS_STRING", _resultIsString);
						   }
                           // A queued pendingAction is removed from uiHandler before the form
                           // finishes.
                           if (form.pendingAction != null)
                           {
                        	   form.uiHandler.removeCallbacks(form.pendingAction);
                        	   form.pendingAction = null;
                           }
                           form.setResult(10, intent);
                           form.closing=true;
                           form.beginBusy();
		                   form.finish();
        				}            					
        			});
        }
        else
	    if (retVal == 5 || retVal == 6 || retVal == 7 || retVal == 8 ||
	    	retVal == 9 || retVal == 10)
        	return retVal;
        
        return 0;
	}
	
	/**
	 * Stops every control and panel and cancels both panel tasks before clearing the control list.
	 * It then builds return values from the first argument's item list. Only when finishActivity
	 * is true does it finish the form, with result 0, on the UI thread.
	 */
	void finishWithResults(boolean finishActivity, final StateSnapshot state)
	{
	   int c;	
       form.stopRepeatedCommand();
       for (c=0; c<form.controlList.controlCount; c++)
       {
       	   // stopped is set even on controls that are not running; startPolling(false, ...) is
       	   // called only on running ones.
       	   form.controlList.controls[c].stopped=true;
       	   if (form.controlList.controls[c].running)
       		  form.controlList.controls[c].startPolling(false, "", "", 0, 0);
       }
       
       for (c=0; c<form.controlList.frameCount; c++)
       {
       	  form.controlList.frameControls[c].stopped=true;
       	  if (form.controlList.frameControls[c].running)
       		form.controlList.frameControls[c].startPolling(false, "", "", 0, 0);
       	  if (form.controlList.frameControls[c].primaryTask!=null)
       	  {
       		  form.controlList.frameControls[c].primaryTask.cancel();
       		  form.controlList.frameControls[c].primaryTask=null;
       	  }
       	  if (form.controlList.frameControls[c].secondaryTask != null)
       	  {
       		  form.controlList.frameControls[c].secondaryTask.cancel();
       		  form.controlList.frameControls[c].secondaryTask = null;
       	  }
       }	       
		form.controlList.finishControls();
	  	
	  	form.keyboardActive=true;

       final int resCount;
		final String[] _resultValues;
		final boolean[] _resultIsString;
		String inRets=getParameter(state);
		if (inRets.equals(""))
		{
 			resCount=0;
 			_resultValues=null;
 			_resultIsString=null;
		}
		else
		{
           String sToken= (new CMyToken(inRets, argSeparator)).GetNextToken();
		   if (sToken.equals(""))
		   {
			   resCount=0;
			   _resultValues=null;
			   _resultIsString=null;
		   }
		   else
		   {
				// Two passes: the first counts items up to the first empty token to size the
				// arrays, and the second splits each item into a string flag and an expression and
				// evaluates it.
				CMyToken rl=new CMyToken(sToken, itemSeparator);
				String sp=rl.GetNextToken();
				c=0;
				while (!sp.equals(""))
				{
				  sp=rl.GetNextToken();
				  c++;
				}
				if (c>0)
				{
					resCount=c;
					_resultValues=new String [resCount];
					_resultIsString=new boolean [resCount];
					
					rl=new CMyToken(sToken, itemSeparator);
					sp=rl.GetNextToken();
					c=0;
					while (!sp.equals(""))
					{
       				    CMyToken tt=new CMyToken(sp, fieldSeparator);
		        		_resultIsString[c]=(tt.GetNextToken()).equals("1");
				        if (_resultIsString[c])
                           _resultValues[c]=evaluateString(tt.GetNextToken(), getVars(state));
				        else
                           _resultValues[c]=evaluateText(tt.GetNextToken(), getVars(state)); 
			            sp=rl.GetNextToken();
			            c++;
					}
				}
				else
				{
					resCount=0;
					_resultValues=null;
					_resultIsString=null;
				}
		   }
		}

		// With handlesX5 set, event X5 of this form runs before the form closes.
		if (form.handlesX5)
			executeActionsForEvent(form.formId, -2, "X5", false, null);
       
	   if (finishActivity)
		   CUtil.runOnUiThread(false, handler,
	          new Refreshable()
	          {
				@Override
				public void refresh() 
				{ 
                 endUpdateBlock();
				 updater.hideProgress(0);
				 Intent intent = new Intent();
                 intent.putExtra("RESULT_COUNT", resCount);
				 if (resCount>0)
				 {
                  intent.putExtra("RESULT_VALUES", _resultValues);
                  intent.putExtra("RESULT_IS_STRING", _resultIsString);
				 }
                  if (form.pendingAction != null){
                      form.uiHandler.removeCallbacks(form.pendingAction);
                      form.pendingAction = null;
                  }
			      form.setResult(0, intent);
                  form.closing=true;
                  form.beginBusy();
			      form.finish(); 
				 
				};
	          });
	}
	

	/**
	 * Arguments: FORM(expr), the value list and PRJ(name). The target form and sub-project go into
	 * globals, and finishWithResults runs with an empty snapshot to clean up without returning
	 * values or finishing. The form then finishes with result 10 carrying this method's own
	 * values.
	 */
	void finishWithProjectVars(final StateSnapshot state)
	{
	   int c;	
       form.stopRepeatedCommand();
	   
       final int resCount;
		final String[] _resultValues;
		final boolean[] _resultIsString;
	    CMyToken args=new CMyToken(getParameter(state), argSeparator);
	    final String form2Invoke=evaluateText(CUtil.extractEnclosed("FORM(" , args.GetNextToken() , ")"), getVars(state));
        String pars=args.GetNextToken();
	    boolean _isVarString;
	    String sToken=args.GetNextToken();
		sToken=CUtil.extractEnclosed("PRJ(" , sToken , ")");
	    String subProject=(sToken.length()>0 ? (sToken.equals(CDadosCarregados.mainProjectName) ? "" : sToken + ".") : getSubProjectPrefix(state));	        
	        
		if (pars.equals(""))
		{
			resCount=0;
			_resultValues=null;
			_resultIsString=null;
		}
		else
		{
			CMyToken rl=new CMyToken(pars, itemSeparator);
			String sp=rl.GetNextToken();
			c=0;
			while (!sp.equals(""))
			{
			  sp=rl.GetNextToken();
			  c++;
			}
			if (c>0)
			{
				resCount=c;
				_resultValues=new String [c];
				_resultIsString=new boolean [c];
				
				rl=new CMyToken(pars, itemSeparator);
				sp=rl.GetNextToken();
				c=0;
				while (!sp.equals(""))
				{
   				    CMyToken tt=new CMyToken(sp, fieldSeparator);
	        		_isVarString=_resultIsString[c]=(tt.GetNextToken()).equals("1");
                    if (_isVarString)
                       _resultValues[c]=evaluateString(tt.GetNextToken(), getVars(state));
                    else
                       _resultValues[c]=evaluateText(tt.GetNextToken(), getVars(state));
                    sp=rl.GetNextToken();
		            c++;
				}
			}
			else
			{
				resCount=0;
				_resultValues=null;
				_resultIsString=null;
			}
		}
				
   		StateSnapshot ss=new StateSnapshot();
   		ss.index=0;
   		ss.label="";
   		ss.vars=null;
        // A launchForm that receives result 10 reads these two globals to decide whether its own
        // form closes too.
        CDadosCarregados.targetSubProject=subProject;
        CDadosCarregados.targetForm=form2Invoke;
        finishWithResults(false, ss);
   		
        CUtil.runOnUiThread(false, handler,
               new Refreshable()
               {
        		@Override
        		public void refresh() 
        		{ 
                  endUpdateBlock();
				  updater.hideProgress(0);
                  Intent intent = new Intent();
                  intent.putExtra("RESULT_COUNT", resCount);
    			  if (resCount>0)
    			  {
                  intent.putExtra("RESULT_VALUES", _resultValues);
                  intent.putExtra("RESULT_IS_STRING", _resultIsString);
    			  }
                  if (form.pendingAction != null)
                  {
                	   form.uiHandler.removeCallbacks(form.pendingAction);
                	   form.pendingAction = null;
                  }
                  form.setResult(10, intent);
                  form.closing=true;
                  form.beginBusy();
    			  form.finish(); 
        		};
               });
	}

	
	/**
	 * Fills _vba from the first argument's item list with the same count-then-evaluate passes as
	 * finishWithResults. It returns without touching _vba when the parameter, the list or _vba
	 * itself is empty or null.
	 */
	void loadResultVars(final StateSnapshot state, ArrayBundle _vba)
	{
	   int c;	
       
		if (getParameter(state).equals(""))
 			return;
           String sToken= (new CMyToken(getParameter(state), argSeparator)).GetNextToken();
		   if (sToken.equals("") || _vba==null)
			   return ;
		   
		    // count is reset before counting; when it ends at 0, the previous values and flags
		    // arrays are left in place.
		    _vba.count=0;
				CMyToken rl=new CMyToken(sToken, itemSeparator);
				String sp=rl.GetNextToken();
				c=0;
				while (!sp.equals(""))
				{
					_vba.count++;
					sp=rl.GetNextToken();
				}
				if (_vba.count>0)
				{
					_vba.values=new String [_vba.count];
					_vba.flags=new boolean [_vba.count];
					
					rl=new CMyToken(sToken, itemSeparator);
					sp=rl.GetNextToken();
					c=0;
					while (!sp.equals(""))
					{
       				    CMyToken tt=new CMyToken(sp, fieldSeparator);
		        		_vba.flags[c]=(tt.GetNextToken()).equals("1");
			            if (_vba.flags[c])
                          _vba.values[c]=evaluateString(tt.GetNextToken(), getVars(state));
			            else
                          _vba.values[c]=evaluateText(tt.GetNextToken(), getVars(state)); 
			            sp=rl.GetNextToken();
			            c++;
					}
				}
	}
	
	
	void returnFromForm(final int code, final StateSnapshot state)
	{
		
		// Only the active form finishes itself. For any other form, the call is repeated on the UI
		// thread by a new executor bound to the active form, with the same code and state.
		if (form == CDadosCarregados.currentForm)
		{
			// An empty snapshot makes finishWithResults return no values and leaves finishing to
			// the Refreshable below.
			StateSnapshot ss=new StateSnapshot();
			ss.index=0;
			ss.label="";
		    ss.vars=null;
			finishWithResults(false, ss);
			
			
            CUtil.runOnUiThread(false, handler,
                   new Refreshable()
                   {
            	    @Override
            	    public void refresh() 
            	    { 
            	      endUpdateBlock();
    				  updater.hideProgress(0);
                      Intent intent = new Intent();
                      intent.putExtra("RESULT_COUNT", 0);
                      
                      if (form.pendingAction != null)
                      {
                   	      form.uiHandler.removeCallbacks(form.pendingAction);
                   	      form.pendingAction = null;
                      }
                      form.setResult(code, intent);
                      form.closing=true;
                      form.beginBusy();
            	      form.finish(); 
            	    };
                   });
		}
		else
		{
            CUtil.runOnUiThread(true, handler,
                    new Refreshable()
                    {
     				   @Override
     				   public void refresh() 
     				   { 
      				     new ActionExecutor(new Handler(),CDadosCarregados.currentForm).returnFromForm(code, state); 
     				   };
                    });
		}
	}
	

	/**
	 * Arguments: a session label, a keep flag and a preferExt flag. Labels are appended to
	 * sessionLabels, the error state is cleared, variables may be blanked, and the form closes
	 * with code 8.
	 */
	void startSession(StateSnapshot state)
	{
		CMyToken args=new CMyToken(getParameter(state), argSeparator);
		
		  String uSessionLabel=evaluateString(args.GetNextToken(), getVars(state));
	      boolean keepSess=CUtil.StringToInt(evaluateText(args.GetNextToken(), getVars(state))) == 1;
	      boolean preferExt=CUtil.StringToInt(evaluateText(args.GetNextToken(), getVars(state))) == 1;
	      
	      // With keepSess 1 the main project name is appended before the new label, each preceded
	      // by argSeparator.
	      if (keepSess)
	    	  CDadosCarregados.sessionLabels=CDadosCarregados.sessionLabels+argSeparator+CDadosCarregados.mainProjectName;
	      CDadosCarregados.sessionLabels=CDadosCarregados.sessionLabels+argSeparator+uSessionLabel;
	      CDadosCarregados.clearPrintCommand(getErrorState(state));
	      
	      // Unless preferExt is 1, variables 0 to 999 of the current sub-project are reset to
	      // empty strings.
	      if (!preferExt)
	      {
	    	  for (int i=0; i<1000; i++)
	    		  CDadosCarregados.setVariableValue(null, null, i, "", true, true, getSubProjectPrefix(state));
	      }
	    
          returnFromForm(8, state);
	}
	
	
	/**
	 * Stores the evaluated parameter as the global sessionKey and closes the form with code 9.
	 */
	void  setSessionKey(StateSnapshot state)
	{
		  String code=evaluateString(getParameter(state), getVars(state));
	      CDadosCarregados.sessionKey=code;
          returnFromForm(9, state);
	}
	

	/**
	 * Arguments: the mapped flag, isVirtual text, keyText and the event type, all sent to the
	 * active form's focused view. Each keyText character is pressed in order, then the isVirtual
	 * keys are sent, then the keyText keys are released in reverse order, so they stay down around
	 * the others.
	 */
	void sendKeyEvents(final StateSnapshot state)
	{
		CMyToken args=new CMyToken(getParameter(state), argSeparator);
		
		boolean mapped=evaluateText(args.GetNextToken(), getVars(state)).equals("1");
		String isVirtual=evaluateString(args.GetNextToken(), getVars(state));
		String keyText=evaluateString(args.GetNextToken(), getVars(state));
		final int eventType=CUtil.StringToInt(evaluateText(args.GetNextToken(), getVars(state)));
		
		if (mapped)
		{ 
		   // With mapped "1", both texts are passed through unescapeControlChars before any key is
		   // sent.
		   isVirtual=CUtil.unescapeControlChars(isVirtual);
		   keyText=CUtil.unescapeControlChars(keyText);
		}
		
		View focusedField=null;
		// Any exception while reading the focus, such as no active form, drops the whole request.
		try
		{
		    focusedField = CDadosCarregados.currentForm.getWindow().getCurrentFocus();
		}
		catch (Exception e)
		{
			return;
		}
		// Only type 3 falls back to the decor view when nothing has focus; other types then send
		// nothing.
		if (focusedField==null && eventType == 3)
		     focusedField = CDadosCarregados.currentForm.getWindow().getDecorView();
        if (focusedField != null)
        {

          // event type 3 sends the characters as raw key codes, the others map them through KeyCodeTable
          final BaseInputConnection inConn=new BaseInputConnection(focusedField, false);
          for (int i=0; i<keyText.length(); i++)
          {
        	  final char code=keyText.charAt(i);

        	  inConn.sendKeyEvent(eventType == 3 ? new KeyEvent(0,0,KeyEvent.ACTION_DOWN,code,0,0,0,0,KeyEvent.FLAG_VIRTUAL_HARD_KEY):       	  
        	      new KeyEvent(0,0,KeyEvent.ACTION_DOWN,KeyCodeTable.mapKey(code),0,0,0,0,KeyEvent.FLAG_VIRTUAL_HARD_KEY));       	  
          }
          // Type 2 sends isVirtual as one multi-character KeyEvent; other types press and release
          // each character and skip those whose code is 0.
          if (eventType != 2)
          {
              for (int i=0; i<isVirtual.length(); i++)
              {
            	  int code;
            	  // Type 3 uses the character itself as the key code; other types look it up with
            	  // unmapKey.
            	  if (eventType == 3)
            		  code=isVirtual.charAt(i);
            	  else
            		  code=KeyCodeTable.unmapKey(isVirtual.charAt(i));
            	  
            	  if (code!=0)
            	  {
	            	  inConn.sendKeyEvent(
	            			  new KeyEvent(0,0,KeyEvent.ACTION_DOWN,code,0,0,0,0,KeyEvent.FLAG_VIRTUAL_HARD_KEY));
	            	  inConn.sendKeyEvent(
	            			  new KeyEvent(0,0,KeyEvent.ACTION_UP,code,0,0,0,0,KeyEvent.FLAG_VIRTUAL_HARD_KEY)); 
            	  }
              }
          }      
          else
        	  inConn.sendKeyEvent(new KeyEvent(0,isVirtual,0,KeyEvent.FLAG_SOFT_KEYBOARD));       	  
          
          for (int i=keyText.length()-1; i>=0; i--)
          {
        	  final char code=keyText.charAt(i);
        	  
        	  inConn.sendKeyEvent(eventType == 3 ? new KeyEvent(0,0,KeyEvent.ACTION_UP,code,0,0,0,0,KeyEvent.FLAG_VIRTUAL_HARD_KEY):       	  
        		  new KeyEvent(0,0,KeyEvent.ACTION_UP,KeyCodeTable.mapKey(code),0,0,0,0,KeyEvent.FLAG_VIRTUAL_HARD_KEY));       	  
          }

        }
	}

  // ---------------------------------------------------------------------------------
  // constants
  // ---------------------------------------------------------------------------------

  // ---------------------------------------------------------------------------------
  // members
  // ---------------------------------------------------------------------------------

  void showDialog(StateSnapshot scriptCommand)
  {
    // show a dialog
    // -----------------

    // get initial values ...
    final CMyToken param = new CMyToken(getParameter(scriptCommand), argSeparator);

    // get initial values ...
    String title = evaluateString(param.GetNextToken(), getVars(scriptCommand));
    String icon = evaluateString(param.GetNextToken(), getVars(scriptCommand));
    int buttonSet = CUtil.StringToInt( evaluateText(param.GetNextToken(), getVars(scriptCommand)) );
    int defaultButton = CUtil.StringToInt( evaluateText(param.GetNextToken(), getVars(scriptCommand)) );
    CUtil.StringToInt( evaluateText(param.GetNextToken(), getVars(scriptCommand)) );
    String targetName = param.GetNextToken();

    // ----------------------------------
    // show dialog box and return result ...
    // ----------------------------------

    // declarations ...
    final AlertDialog.Builder builder;
    final IntHolder result = new IntHolder( 0 );
    final Object lock = new Object();
    final AtomicBoolean done = new AtomicBoolean(false);

    // build dialog object
    builder = new AlertDialog.Builder(CDadosCarregados.currentForm);
    if(buttonSet == 1) {
      builder.setIcon(0);
    } else if(buttonSet == 2) {
      builder.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
    } else if(buttonSet == 3) {
      builder.setIcon(android.R.drawable.ic_menu_help);
    } else if(buttonSet == 4) {
      builder.setIcon(android.R.drawable.ic_dialog_alert);
    } else if(buttonSet == 5) {
      builder.setIcon(android.R.drawable.ic_dialog_info);
    } else {
      builder.setIcon(android.R.drawable.ic_dialog_info);
    }
    if(title.equals("") && buttonSet != 1) {
      builder.setTitle(" ");
    } else {
      builder.setTitle(title);
    }
    builder.setMessage(icon);
    builder.setCancelable(false);

    // prepare default button ...
    if(defaultButton != 2
       && defaultButton != 3
       && defaultButton != 4
       && defaultButton != 5
       && defaultButton != 6) {
      defaultButton = 1;
    }

    // prepare buttons ...
    if(defaultButton == 1
       || defaultButton == 3) {
      builder.setPositiveButton(CDadosCarregados.connectionMessages[48],
                                new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dialog, int id) {
                                    result.value = 1;
                                    done.set(true);
                                    synchronized (lock) { lock.notify(); }
                                  }
                                }
      );
    }
    if(defaultButton == 2) {
      builder.setNegativeButton(CDadosCarregados.connectionMessages[49],
                                new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dialog, int id) {
                                    result.value = 2;
                                    done.set(true);
                                    synchronized (lock) { lock.notify(); }
                                  }
                                }
      );
    }
    if(defaultButton == 3
       || defaultButton == 4
       || defaultButton == 6) {
      builder.setNeutralButton(CDadosCarregados.connectionMessages[50],
                               new DialogInterface.OnClickListener() {
                                 public void onClick(DialogInterface dialog, int id) {
                                   result.value = 3;
                                   done.set(true);
                                   synchronized (lock) { lock.notify(); }
                                 }
                               }
      );
    }
    if(defaultButton == 2) {
      builder.setNeutralButton(CDadosCarregados.connectionMessages[51],
                               new DialogInterface.OnClickListener() {
                                 public void onClick(DialogInterface dialog, int id) {
                                   result.value = 4;
                                   done.set(true);
                                   synchronized (lock) { lock.notify(); }
                                 }
                               }
      );
    }
    if(defaultButton == 5
       || defaultButton == 6) {
      builder.setNegativeButton(CDadosCarregados.connectionMessages[52],
                                new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dialog, int id) {
                                    result.value = 5;
                                    done.set(true);
                                    synchronized (lock) { lock.notify(); }
                                  }
                                }
      );
    }
    if(defaultButton == 2
       || defaultButton == 4) {
      builder.setPositiveButton(CDadosCarregados.connectionMessages[53],
                                new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dialog, int id) {
                                    result.value = 6;
                                    done.set(true);
                                    synchronized (lock) { lock.notify(); }
                                  }
                                }
      );
    }
    if(defaultButton == 5
       || defaultButton == 6) {
      builder.setPositiveButton(CDadosCarregados.connectionMessages[54],
                                new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dialog, int id) {
                                    result.value = 7;
                                    done.set(true);
                                    synchronized (lock) { lock.notify(); }
                                  }
                                }
      );
    }

    // show dialog box ...
    done.set(false);
    handler.post(new Runnable() {
      // this will run on the UI thread
      public void run() {
        builder.show();
      }
    }
    );

    // wait for result ...
    while(!done.get()) {
      synchronized (lock) {
        try {
          lock.wait(1000);
        }
        catch(InterruptedException e) { }
      }
    }

    // store result value
    form.SetTarget(targetName, CUtil.IntToString(result.value), true, false, getVars(scriptCommand));
  }

  void pause(StateSnapshot scriptCommand)
  {
    // variables ...
    long endTime = 0, currentTime;

    // get parameters ...
    CMyToken param = new CMyToken(getParameter(scriptCommand), argSeparator);

    // get parameters ...
    int p1 = CUtil.StringToInt( evaluateText(param.GetNextToken(), getVars(scriptCommand)) );
    boolean busyPause = (CUtil.StringToInt( evaluateText(param.GetNextToken(), getVars(scriptCommand)) ) == 1);

    // --------------------------------------------------
    // wait ...
    // --------------------------------------------------

    // not a busy wait
    if(!busyPause) {
      CUtil.sleepMillis(p1);
      return;
    }

    // get current time
    endTime = CUtil.uptimeMillis();

    // set sleep time ...
    long sleepTime;
    if(p1 < 10) {
      sleepTime = 5;
    } else if(p1 < 100) {
      sleepTime = 10;
    } else if(p1 < 1000) {
      sleepTime = 100;
    } else {
      sleepTime = 250;
    }

    // sleep loop ...
    while(true) {

      // check if we finished ...
      currentTime = CUtil.uptimeMillis();
      if(currentTime < endTime) { // handle overflow
        break;
      }
      if((currentTime - endTime) >= p1) {
        break;
      }
      if((currentTime + sleepTime - endTime) > p1) {
        CUtil.sleepMillis((int)(p1 - (currentTime - endTime)));
        break;
      }

      // sleep
      CUtil.sleepMillis((int)sleepTime);

    }
  }

  void assignTargets(StateSnapshot scriptCommand, int ctrl_id)
  {
    // assign targets
    //------------------

    // get entire paramater ...
    CMyToken param = new CMyToken(getParameter(scriptCommand), argSeparator);

    // get target, literal flag and value ...
    String name = param.GetNextToken();
    boolean literal = (param.GetNextToken().compareToIgnoreCase("1") == 0);
    String value = param.GetNextToken();

    // get value to assign ...
    if(literal) {
      value = evaluateString(value, getVars(scriptCommand));
    } else {
      value = evaluateText(value, getVars(scriptCommand));
    }

    // one user target ...
    if(!name.contains(itemSeparator)) {

      if(name.equalsIgnoreCase("CURRENTCTRL")) {
        name = "CTRL(" + CUtil.IntToString(ctrl_id) + ")";
      }
      form.SetTarget(name, value, true, literal, getVars(scriptCommand));

      // multiple user targets ...
    } else {

      CMyToken x = new CMyToken(name, itemSeparator);
      String y = x.GetNextToken();
      while(!y.equals("")) {
        if(y.equalsIgnoreCase("CURRENTCTRL")) {
          y = "CTRL(" + CUtil.IntToString(ctrl_id) + ")";
        }
        form.SetTarget(y, value, true, literal, getVars(scriptCommand));
        y = x.GetNextToken();
      }
    }

  }

  boolean executeProcedure(StateSnapshot scriptCommand)
  {
    // get entire paramater ...
    CMyToken param = new CMyToken(getParameter(scriptCommand), argSeparator);

	String p1 = param.GetNextToken();
 
    // declarations
    String storedName;
    storedName = CUtil.extractEnclosed("SPRC(", p1, ")");

	// skip unused token
	param.GetNextToken();

	// get all the arguments and store in an array
	String js = param.GetNextToken();
	String ms = param.GetNextToken();

	// decode preparms
	boolean dateTrim = CUtil.StringToInt(param.GetNextToken()) == 1;
	boolean dateNoQuotes = CUtil.StringToInt(param.GetNextToken()) == 1;
	boolean pushDefault = CUtil.StringToInt(param.GetNextToken()) == 1;

	// get project name
	String path = CUtil.extractEnclosed("PRJ(", param.GetNextToken(), ")");

	// get proper path to resource ...
	if(!path.equals("")) {
	  if(path.equals(CDadosCarregados.tempPath)) {
		path = "";
	  } else {
		path = path + ".";
	  }
	} else {
	  path = getSubProjectPrefix(scriptCommand);
	}

	String[] odbcToVerifyVars = null;
	String[] columnToVerifyVars = null;
	String[] targetVariablesVerify = null;

	// do we have multiple targets ?
	int arraySize = 0;
	if(!ms.equals("")) {

	  // get array size
	  int pos = 0;
	  do {
		pos++;
		pos = ms.indexOf(itemSeparator, pos);
		arraySize++;
	  }
	  while(pos != -1);

	  // create arrays ...
	  odbcToVerifyVars = new String[arraySize];
	  columnToVerifyVars = new String[arraySize];
	  targetVariablesVerify = new String[arraySize];

	  // load arrays ...
	  CMyToken arrayPtr = new CMyToken(ms, itemSeparator);
	  int count = 0;
	  while(arrayPtr.HasTokens()) {
		CMyToken x = new CMyToken(arrayPtr.GetNextToken(), fieldSeparator);
		// read each entry: type, format and target
		targetVariablesVerify[count] = x.GetNextToken();
		odbcToVerifyVars[count] = x.GetNextToken();
		columnToVerifyVars[count] = x.GetNextToken();
		count++;
	  }
	}

	// do we have at least one field ?
	boolean singleField = !js.equals("");

	// create a temporary session
	OdbcConnection WO = new OdbcConnection();

	// alocate session ...
	if(!WO.loadStoredProcConfig(path, storedName, true)) {
	  CDadosCarregados.setPrintCommand(getErrorState(scriptCommand), WO.errorCode, WO.errorMessage, "1.142", scriptCommand.index);
	  WO.disconnect();
	  return(false);
	}

	// ----------------------------------------------------------------------

	// allocate message ...
	String text;
	if(WO.useAutoQuery) {
	  text = "{CALL " + WO.tablePrefix + "\"" + WO.procedureName + "\" ";
	} else {
	  text = "{CALL " + WO.tablePrefix + WO.procedureName + " ";
	}

	if(singleField) {

	  // get total of columns to load ...
	  int paramCount = CUtil.countChar(js, '\u0004');
	  paramCount += 1;

	  // create arrays ...
	  int[] fieldType = new int[paramCount];
	  String[] fieldParameter = new String[paramCount];
	  String[] fieldName = new String[paramCount];

	  // load field types, formats and values ...
	  int index = 0;
	  CMyToken param1 = new CMyToken(js, itemSeparator);
	  while(param1.HasTokens()) {
		CMyToken x1 = new CMyToken(param1.GetNextToken(), fieldSeparator);
		fieldType[index] = CUtil.StringToInt(x1.GetNextToken());
		fieldParameter[index] = x1.GetNextToken();
		fieldName[index] = x1.GetNextToken();

		// evaluate expressions ...
		if(fieldType[index] == 2) {
		  fieldName[index] = evaluateText(fieldName[index], getVars(scriptCommand));

		  // formatted fields, an empty value inside a function call becomes "null" ...
		} else if(!dateTrim && fieldType[index] == 3
				  && !fieldParameter[index].equals("")) {
		  fieldName[index] = CUtil.formatDate(
			evaluateString(fieldName[index], getVars(scriptCommand)), fieldParameter[index]);
		  if(fieldParameter[index].indexOf('(') < 0 || fieldParameter[index].indexOf(')') < 0) {
			fieldName[index] = fieldName[index].replace("'", "''");
			fieldName[index] = "'" + fieldName[index] + "'";
		  } else {
			if(fieldName[index].equals("")) {
			  fieldName[index] = "null";
			} else {
			  fieldName[index] = fieldName[index];
			}
		  }
		} else if(!dateTrim && fieldType[index] == 4
				  && !fieldParameter[index].equals("")) {
		  fieldName[index] = CUtil.formatTime(
			evaluateString(fieldName[index], getVars(scriptCommand)), fieldParameter[index]);
		  if(fieldParameter[index].indexOf('(') < 0 || fieldParameter[index].indexOf(')') < 0) {
			fieldName[index] = fieldName[index].replace("'", "''");
			fieldName[index] = "'" + fieldName[index] + "'";
		  } else {
			if(fieldName[index].equals("")) {
			  fieldName[index] = "null";
			} else {
			  fieldName[index] = fieldName[index];
			}
		  }
		} else if(!dateTrim && fieldType[index] == 8
				  && !fieldParameter[index].equals("")) {
		  fieldName[index] = CUtil.formatDateTime(
			evaluateString(fieldName[index], getVars(scriptCommand)), fieldParameter[index]);
		  if(fieldParameter[index].indexOf('(') < 0 || fieldParameter[index].indexOf(')') < 0) {
			fieldName[index] = fieldName[index].replace("'", "''");
			fieldName[index] = "'" + fieldName[index] + "'";
		  } else {
			if(fieldName[index].equals("")) {
			  fieldName[index] = "null";
			} else {
			  fieldName[index] = fieldName[index];
			}
		  }
		} else {
		  fieldName[index] = evaluateString(fieldName[index], getVars(scriptCommand));
		  fieldName[index] = fieldName[index].replace("'", "''");
		  fieldName[index] = "'" + fieldName[index] + "'";
		}

		// next ...
		index++;
	  }

	  // build sector of query ....
	  if(paramCount > 0) {
		text += "(";
	  }

	  // append parameters ...
	  for(int n = 0; n < paramCount; n++) {
		if(n == 0) {
		  text += fieldName[n];
		} else {
		  text += ", " + fieldName[n];
		}
	  }

	  if(paramCount > 0) {
		text += ")";
	  }

	}

	// close it ...
	text += "}";

	// send command through odbc bridge ...
	if(!WO.executeQuery(text)) {

	  // abort ...
	  CDadosCarregados.setPrintCommand(getErrorState(scriptCommand), -203, "Error executing a procedure in a remote database!\r\n" + WO.errorMessage, "1.145", scriptCommand.index);
	  WO.disconnect();
	  return(false);
	}

	// set record count ...
	getVars(scriptCommand).recordCount.value = WO.getRecordCount();

	// rows returned or defaults must be pushed ...
	if(pushDefault || getVars(scriptCommand).recordCount.value > 0) {

	  // update each target one by one
	  for(int xIm = 0; xIm < arraySize; xIm++) {

		String x = "";

		if(getVars(scriptCommand).recordCount.value > 0) {
		  x = WO.getColumnValue(xIm);
		}

		if(!dateTrim && targetVariablesVerify[xIm].equals("3") && !odbcToVerifyVars[xIm].equals("")) {
		  x = CUtil.parseDate(x, odbcToVerifyVars[xIm]);
		} else if(!dateTrim && targetVariablesVerify[xIm].equals("4") && !odbcToVerifyVars[xIm].equals("")) {
		  x = CUtil.parseTime(x, odbcToVerifyVars[xIm]);
		} else if(!dateTrim && targetVariablesVerify[xIm].equals("8") && !odbcToVerifyVars[xIm].equals("")) {
		  x = CUtil.parseDateTime(x, odbcToVerifyVars[xIm]);
		}

		form.SetTarget(columnToVerifyVars[xIm], x, !targetVariablesVerify[xIm].equals("0"), !targetVariablesVerify[xIm].equals("2"), getVars(scriptCommand));
	  }
	}

	// disconnect ...
	WO.disconnect();

	CDadosCarregados.clearPrintCommand(getErrorState(scriptCommand));

	return(true);
  }

  boolean executeQuery(StateSnapshot scriptCommand)
  {
    // declarations
    String s, s1, s2;

    // get entire paramater ...
    DelimitedTextReader param = new DelimitedTextReader(getParameter(scriptCommand));
    param.setDelimiter(argSeparator);

    // get database profile, query and targets ...
    s = CUtil.extractEnclosed("DBPRF(", param.nextItem(), ")");
    s1 = param.nextItem();
    s2 = param.nextItem();
    boolean update = CUtil.StringToLong(param.nextItem()) == 1;

    // get project ...
    String projectDatabase = CUtil.extractEnclosed("PRJ(", param.nextItem(), ")");

    // set project to use main or sub form ...
    if(!projectDatabase.equals("")) {
      if(projectDatabase.equals(CDadosCarregados.tempPath)) {
        projectDatabase = "";
      } else {
        projectDatabase = projectDatabase + ".";
      }
    } else {
      projectDatabase = getSubProjectPrefix(scriptCommand);
    }

    // create a temporary session
    OdbcConnection ODBCessao = new OdbcConnection();

    // alocate session ...
    if(!ODBCessao.loadOdbcConfig(projectDatabase, s, "", true)) {
      CDadosCarregados.setPrintCommand(getErrorState(scriptCommand), ODBCessao.errorCode, ODBCessao.errorMessage, "1.170", scriptCommand.index);
      return(false);
    }

    // ----------------------------------------------------------------------

    // allocate message ...
    s1 = CUtil.trimLeft(evaluateString(s1, getVars(scriptCommand)));

    // send command through odbc bridge ...
    if(!ODBCessao.executeQuery(s1)) {

      // abort ...
      CDadosCarregados.setPrintCommand(getErrorState(scriptCommand), ODBCessao.errorCode, "Error executing an SQL query!\r\n" + ODBCessao.errorMessage, "1.174", scriptCommand.index);
      ODBCessao.disconnect();
      return(false);
    }

    // set record count ...
    getVars(scriptCommand).recordCount.value = ODBCessao.getRecordCount();

    ODBCessao.isEmpty();
    if(update || !ODBCessao.isEnd()) {

      // read each field and update it's value
      int count = 0;
      CMyToken x = new CMyToken(s2, itemSeparator);
      while(x.HasTokens()) {
        s = x.GetNextToken();
        if(!s.equals("")) {
          if(s.indexOf(fieldSeparator) >= 0) {
            s = CUtil.left(s, s.indexOf(fieldSeparator));
          }
          form.SetTarget(s, ODBCessao.getColumnValue(count), false, true,
                         getVars(scriptCommand));
          count++;
        }
      }
    }

    // disconnect ...
    ODBCessao.disconnect();

    CDadosCarregados.clearPrintCommand(getErrorState(scriptCommand));

    return(true);
  }

	/*
	 * Builds and runs an SQL statement from the action parameters.
	 * Operation: 1 = insert, 2 = update, 3 = select into targets, 4 = delete.
	 */
	boolean executeSql(StateSnapshot snap) {
		CMyToken tokens = new CMyToken(getParameter(snap), argSeparator);
		String sql = "";
		String version = tokens.GetNextToken();
		int operation = CUtil.StringToInt(tokens.GetNextToken());
		String table = tokens.GetNextToken();
		OdbcConnection query = new OdbcConnection();
		String tableRef;
		if (operation == 3) {
			tableRef = CUtil.extractEnclosed("TBL(", CUtil.substringBefore(table, fieldSeparator), ")");
		} else {
			tableRef = CUtil.extractEnclosed("TBL(", table, ")");
		}
		boolean ok;
		if (!query.loadOdbcConfig(getSubProjectPrefix(snap), "", tableRef, true)) {
			CDadosCarregados.setPrintCommand(getErrorState(snap), query.errorCode, query.errorMessage, "1.125", snap.index);
			ok = false;
		} else {
			String selectList = "";
			String filter;
			int skipFormat;
			int setWhenEmpty;
			String columnFormats;
			String columnTypes;
			String targetNames;
			int escapeQuotes;
			String columns;
			String fromList;
			if (operation != 1 && operation != 2) {
				if (operation == 3) {
					filter = tokens.GetNextToken();
					skipFormat = CUtil.StringToInt(tokens.GetNextToken()) != 1 && !query.isLocal ? 0 : 1;
					setWhenEmpty = CUtil.StringToInt(tokens.GetNextToken()) == 1 ? 1 : 0;
					CMyToken tableTokens = new CMyToken(table, itemSeparator);
					columnFormats = "";
					columnTypes = "";
					targetNames = "";
					columns = "";
					selectList = "";
					fromList = "";
					while (tableTokens.HasTokens()) {
						CMyToken fieldTokens = new CMyToken(tableTokens.GetNextToken(), fieldSeparator);
						table = CUtil.extractEnclosed("TBL(", fieldTokens.GetNextToken(), ")");
						columns = fieldTokens.GetNextToken();
						String types = fieldTokens.GetNextToken();
						String formats = fieldTokens.GetNextToken();
						String aggregates = fieldTokens.GetNextToken();
						String targets = fieldTokens.GetNextToken();
						if (targetNames.equals("")) {
							targetNames = targets;
						} else {
							targetNames = new StringBuilder().append(targetNames).append(",").append(targets).toString();
						}
						if (columnTypes.equals("")) {
							columnTypes = types;
						} else {
							columnTypes = columnTypes + "," + types;
						}
						if (columnFormats.equals("")) {
							columnFormats = formats;
						} else {
							columnFormats = columnFormats + "," + formats;
						}
						if (fromList.equals("")) {
							if (query.useAutoQuery) {
								if (query.noLock) {
									fromList = query.tablePrefix + "\"" + table + "\"(nolock)";
								} else {
									fromList = query.tablePrefix + "\"" + table + "\"";
								}
							} else if (query.noLock) {
								fromList = query.tablePrefix + table + "(nolock)";
							} else {
								fromList = query.tablePrefix + table;
							}
						} else if (query.useAutoQuery) {
							if (query.noLock) {
								fromList = fromList + ", " + query.tablePrefix + "\"" + table + "\"(nolock)";
							} else {
								fromList = fromList + ", " + query.tablePrefix + "\"" + table + "\"";
							}
						} else if (query.noLock) {
							fromList = fromList + ", " + query.tablePrefix + table + "(nolock)";
						} else {
							fromList = fromList + ", " + query.tablePrefix + table;
						}
						DelimitedTextReader columnList = new DelimitedTextReader(columns);
						columnList.setDelimiter(",");
						DelimitedTextReader aggregateList = new DelimitedTextReader(aggregates);
						aggregateList.setDelimiter(",");
						while (columnList.hasNext()) {
							String column = CUtil.extractEnclosed("COL(", columnList.nextItem(), ")");
							String aggregate = aggregateList.nextItem();
							if (selectList.equals("")) {
								String prefix = new StringBuilder().append(selectList).append("Select ").append(aggregate).toString();
								if (query.useAutoQuery) {
									String qualifiedTable = new StringBuilder().append(query.tablePrefix).append("\"").append(table).append("\"")
											.toString();
									if (!aggregate.equals("")) {
										selectList = new StringBuilder().append(prefix).append("(").append(qualifiedTable).append(".\"")
												.append(column).append("\")").toString();
										continue;
									}
									selectList = new StringBuilder().append(prefix).append(qualifiedTable).append(".\"").append(column)
											.append("\"").toString();
									continue;
								}
								String qualifiedTable = new StringBuilder().append(query.tablePrefix).append(table).toString();
								if (!aggregate.equals("")) {
									selectList = new StringBuilder().append(prefix).append("(").append(qualifiedTable).append(".").append(column)
											.append(")").toString();
									continue;
								}
								selectList = new StringBuilder().append(prefix).append(qualifiedTable).append(".").append(column).toString();
								continue;
							}
							String prefix = new StringBuilder().append(selectList).append(", ").append(aggregate).toString();
							if (query.useAutoQuery) {
								String qualifiedTable = new StringBuilder().append(query.tablePrefix).append("\"").append(table).append("\"")
										.toString();
								if (!aggregate.equals("")) {
									selectList = new StringBuilder().append(prefix).append("(").append(qualifiedTable).append(".\"")
											.append(column).append("\")").toString();
									continue;
								}
								selectList = new StringBuilder().append(prefix).append(qualifiedTable).append(".\"").append(column).append("\"")
										.toString();
								continue;
							}
							String qualifiedTable = new StringBuilder().append(query.tablePrefix).append(table).toString();
							if (!aggregate.equals("")) {
								selectList = new StringBuilder().append(prefix).append("(").append(qualifiedTable).append(".").append(column)
										.append(")").toString();
								continue;
							}
							selectList = new StringBuilder().append(prefix).append(qualifiedTable).append(".").append(column).toString();
						}
					}
					escapeQuotes = 1;
				} else if (operation == 4) {
					filter = tokens.GetNextToken();
					skipFormat = 0;
					setWhenEmpty = 1;
					columnFormats = "";
					columnTypes = "";
					targetNames = "";
					escapeQuotes = 1;
					columns = "";
					table = tableRef;
					fromList = "";
				} else {
					skipFormat = 0;
					setWhenEmpty = 1;
					fromList = "";
					columnFormats = "";
					columnTypes = "";
					targetNames = "";
					escapeQuotes = 1;
					filter = "";
					columns = "";
				}
			} else {
				columns = tokens.GetNextToken();
				if (operation == 2) {
					filter = tokens.GetNextToken();
				} else {
					filter = "";
				}
				skipFormat = CUtil.StringToInt(tokens.GetNextToken()) != 1 && !query.isLocal ? 0 : 1;
				escapeQuotes = CUtil.StringToInt(tokens.GetNextToken()) == 1 ? 1 : 0;
				setWhenEmpty = 1;
				columnFormats = "";
				columnTypes = "";
				targetNames = "";
				table = tableRef;
				fromList = "";
			}
			if (operation == 1) {
				// Local databases other than SQLite keep a sync flag column.
				String insertHead = query.isLocal && query.connectionType != CDadosCarregados.DbDriver.SQLITE
						? "Insert Into " + query.tablePrefix + "\"" + table + "\" (M_SYN, "
						: query.useAutoQuery ? "Insert Into " + query.tablePrefix + "\"" + table + "\" (" : "Insert Into " + query.tablePrefix + table + " (";
				String columnNames = "";
				String values = query.isLocal && query.connectionType != CDadosCarregados.DbDriver.SQLITE
						? new StringBuilder().append(" Values(").append("'N', ").toString() : " Values(";
				CMyToken columnTokens = new CMyToken(columns, itemSeparator);
				int first = 1;
				while (columnTokens.HasTokens()) {
					String item = columnTokens.GetNextToken();
					if (item.equals("")) {
						break;
					}
					CMyToken fieldTokens = new CMyToken(item, fieldSeparator);
					String column = CUtil.extractEnclosed("COL(", fieldTokens.GetNextToken(), ")");
					String valueType = fieldTokens.GetNextToken();
					String format = fieldTokens.GetNextToken();
					String expression = fieldTokens.GetNextToken();
					if (first != 0) {
						first = 0;
					} else {
						columnNames = columnNames + ", ";
						values = values + ", ";
					}
					if (query.useAutoQuery) {
						columnNames = columnNames + "\"" + column + "\"";
					} else {
						columnNames = columnNames + column;
					}
					if (valueType.equals("2")) {
						values = values + evaluateText(expression, getVars(snap));
						continue;
					}
					if (skipFormat == 0 && valueType.equals("3") && !format.equals("")) {
						String value = CUtil.formatDate(evaluateString(expression, getVars(snap)), format);
						// A format with parentheses yields an SQL expression, not a literal.
						if (format.indexOf('(') >= 0 && format.indexOf(')') >= 0) {
							if (value.equals("")) {
								values = values + "null";
								continue;
							}
							values = values + value;
							continue;
						}
						if (escapeQuotes != 0) {
							value = value.replace("'", "''");
						}
						values = values + "'" + value + "'";
						continue;
					}
					if (skipFormat == 0 && valueType.equals("4") && !format.equals("")) {
						String value = CUtil.formatTime(evaluateString(expression, getVars(snap)), format);
						if (format.indexOf('(') >= 0 && format.indexOf(')') >= 0) {
							if (value.equals("")) {
								values = values + "null";
								continue;
							}
							values = values + value;
							continue;
						}
						if (escapeQuotes != 0) {
							value = value.replace("'", "''");
						}
						values = values + "'" + value + "'";
						continue;
					}
					if (skipFormat == 0 && valueType.equals("8") && !format.equals("")) {
						String value = CUtil.formatDateTime(evaluateString(expression, getVars(snap)), format);
						if (format.indexOf('(') >= 0 && format.indexOf(')') >= 0) {
							if (value.equals("")) {
								values = values + "null";
								continue;
							}
							values = values + value;
							continue;
						}
						if (escapeQuotes != 0) {
							value = value.replace("'", "''");
						}
						values = values + "'" + value + "'";
						continue;
					}
					String value = evaluateString(expression, getVars(snap));
					if (escapeQuotes != 0) {
						value = value.replace("'", "''");
					}
					values = values + "'" + value + "'";
				}
				String columnPart = columnNames + ")";
				String valuePart = values + ")";
				sql = insertHead + columnPart + valuePart;
			} else if (operation == 2) {
				String updateHead = query.useAutoQuery ? "Update  " + query.tablePrefix + "\"" + table + "\" " : "Update  " + query.tablePrefix + table + " ";
				String setList = query.isLocal && query.connectionType != CDadosCarregados.DbDriver.SQLITE
						? new StringBuilder().append(" Set ").append("M_SYN  = 'N', ").toString() : " Set ";
				CMyToken columnTokens = new CMyToken(columns, itemSeparator);
				int first = 1;
				while (columnTokens.HasTokens()) {
					String item = columnTokens.GetNextToken();
					if (item.equals("")) {
						break;
					}
					CMyToken fieldTokens = new CMyToken(item, fieldSeparator);
					String column = CUtil.extractEnclosed("COL(", fieldTokens.GetNextToken(), ")");
					String valueType = fieldTokens.GetNextToken();
					String format = fieldTokens.GetNextToken();
					String expression = fieldTokens.GetNextToken();
					if (first != 0) {
						first = 0;
					} else {
						setList = setList + ", ";
					}
					String assignment;
					if (query.useAutoQuery) {
						assignment = setList + "\"" + column + "\" = ";
					} else {
						assignment = setList + column + " = ";
					}
					if (valueType.equals("2")) {
						setList = assignment + evaluateText(expression, getVars(snap));
						continue;
					}
					if (skipFormat == 0 && valueType.equals("3") && !format.equals("")) {
						String value = CUtil.formatDate(evaluateString(expression, getVars(snap)), format);
						if (format.indexOf('(') >= 0 && format.indexOf(')') >= 0) {
							if (value.equals("")) {
								setList = assignment + "null";
								continue;
							}
							setList = assignment + value;
							continue;
						}
						if (escapeQuotes != 0) {
							value = value.replace("'", "''");
						}
						setList = assignment + "'" + value + "'";
						continue;
					}
					if (skipFormat == 0 && valueType.equals("4") && !format.equals("")) {
						String value = CUtil.formatTime(evaluateString(expression, getVars(snap)), format);
						if (format.indexOf('(') >= 0 && format.indexOf(')') >= 0) {
							if (value.equals("")) {
								setList = assignment + "null";
								continue;
							}
							setList = assignment + value;
							continue;
						}
						if (escapeQuotes != 0) {
							value = value.replace("'", "''");
						}
						setList = assignment + "'" + value + "'";
						continue;
					}
					if (skipFormat == 0 && valueType.equals("8") && !format.equals("")) {
						String value = CUtil.formatDateTime(evaluateString(expression, getVars(snap)), format);
						if (format.indexOf('(') >= 0 && format.indexOf(')') >= 0) {
							if (value.equals("")) {
								setList = assignment + "null";
								continue;
							}
							setList = assignment + value;
							continue;
						}
						if (escapeQuotes != 0) {
							value = value.replace("'", "''");
						}
						setList = assignment + "'" + value + "'";
						continue;
					}
					String value = evaluateString(expression, getVars(snap));
					if (escapeQuotes != 0) {
						value = value.replace("'", "''");
					}
					setList = assignment + "'" + value + "'";
				}
				sql = updateHead + setList;
				if (!filter.equals("")) {
					filter = CUtil.trimBoth(version.equals("2.4") ? helper.buildSqlExpression(filter, null, query.useAutoQuery, query.noLock, query.tablePrefix, getVars(snap))
							: helper.evaluateString(filter, getVars(snap), 1, 1, null, query.useAutoQuery, false, query.tablePrefix, null, 0, null, 0));
					if (!filter.equals("")) {
						sql = sql + " Where " + filter;
					}
				}
				// Optionally refuse updates without a filter.
				if (filter.equals("")) {
					if (query.isLocal) {
						if (CDadosCarregados.blockOfflineUnfilteredWrites) {
							CDadosCarregados.setPrintCommand(getErrorState(snap), -104,
									"Error executing an SQL query!\r\nThis is a safety feature from Kalipso to prevent an update statment offline without a filter!\r\nPlease contact your software vendor!",
									"1.129", snap.index);
							query.disconnect();
							return false;
						}
					} else if (CDadosCarregados.blockOnlineUnfilteredWrites) {
						CDadosCarregados.setPrintCommand(getErrorState(snap), -204,
								"Error executing an SQL query!\r\nThis is a safety feature from Kalipso to prevent an update statment online without a filter!\r\nPlease contact your software vendor!",
								"1.130", snap.index);
						query.disconnect();
						return false;
					}
				}
			} else if (operation == 3) {
				if (!filter.equals("")) {
					if (version.equals("2.4")) {
						// Add the tables referenced by FIELD(table,column) in the filter to the From list.
						DelimitedTextReader words = new DelimitedTextReader(filter);
						words.setDelimiter(" ");
						words.quotePrefix = "FIELD(";
						words.quoteSuffix = ")";
						while (words.hasNext()) {
							String word = words.nextItem();
							if (CUtil.left(word, 5).compareToIgnoreCase("FIELD") == 0) {
								String fieldTable = CUtil.mid(word, 6, word.indexOf(',') - 6);
								String tableName;
								if (query.useAutoQuery) {
									if (query.noLock) {
										tableName = query.tablePrefix + "\"" + fieldTable + "\"(nolock)";
									} else {
										tableName = query.tablePrefix + "\"" + fieldTable + "\"";
									}
								} else if (query.noLock) {
									tableName = query.tablePrefix + fieldTable + "(nolock)";
								} else {
									tableName = query.tablePrefix + fieldTable;
								}
								if (fromList.indexOf(',') == -1) {
									if (fromList.compareToIgnoreCase(tableName) != 0) {
										fromList = fromList + ", " + tableName;
									}
									continue;
								}
								int missing = 1;
								DelimitedTextReader fromItems = new DelimitedTextReader(fromList);
								fromItems.setDelimiter(",");
								while (fromItems.hasNext()) {
									if (CUtil.trimLeft(fromItems.nextItem()).compareToIgnoreCase(tableName) == 0) {
										missing = 0;
									}
								}
								if (missing != 0) {
									fromList = fromList + ", " + tableName;
								}
							}
						}
						String baseSelect = selectList + " From " + fromList;
						if (!filter.equals("")) {
							String withWhere = baseSelect + " Where ";
							StringHolder statement = new StringHolder(withWhere);
							String condition = helper.buildSqlExpression(filter, statement, query.useAutoQuery, query.noLock, query.tablePrefix, getVars(snap));
							sql = statement.value + condition;
							if (CUtil.right(CUtil.trimBoth(sql), 6).equalsIgnoreCase(" Where")) {
								sql = baseSelect;
							}
						} else {
							sql = baseSelect;
						}
					} else {
						String baseSelect = selectList + " From " + fromList;
						StringHolder statement = new StringHolder(baseSelect);
						String condition = helper.evaluateString(filter, getVars(snap), 1, 1, statement, query.useAutoQuery, query.noLock, query.tablePrefix, null, 0, null, 0);
						sql = statement.value;
						if (!condition.equals("")) {
							sql = sql + " Where " + condition;
						}
					}
				} else {
					sql = selectList + " From " + fromList;
				}
			} else if (operation == 4) {
				if (query.useAutoQuery) {
					sql = "Delete From  " + query.tablePrefix + "\"" + table + "\" ";
				} else {
					sql = "Delete From  " + query.tablePrefix + table + " ";
				}
				if (!filter.equals("")) {
					if (version.equals("2.4")) {
						filter = CUtil.trimBoth(helper.buildSqlExpression(filter, null, query.useAutoQuery, query.noLock, query.tablePrefix, getVars(snap)));
						if (!filter.equals("")) {
							sql = sql + " Where " + filter;
						}
					} else {
						filter = CUtil.trimBoth(helper.evaluateString(filter, getVars(snap), 1, 1, null, query.useAutoQuery, query.noLock, query.tablePrefix, null, 0, null, 0));
						if (!filter.equals("")) {
							sql = sql + " Where " + filter;
						}
					}
				}
				// Optionally refuse deletes without a filter.
				if (filter.equals("")) {
					if (query.isLocal) {
						if (CDadosCarregados.blockOfflineUnfilteredWrites) {
							CDadosCarregados.setPrintCommand(getErrorState(snap), -104,
									"Error executing an SQL query!\r\nThis is a safety feature from Kalipso to prevent a delete statment offline without a filter!\r\nPlease contact your software vendor!",
									"1.131", snap.index);
							query.disconnect();
							return false;
						}
					} else if (CDadosCarregados.blockOnlineUnfilteredWrites) {
						CDadosCarregados.setPrintCommand(getErrorState(snap), -204,
								"Error executing an SQL query!\r\nThis is a safety feature from Kalipso to prevent a delete statment online without a filter!\r\nPlease contact your software vendor!",
								"1.132", snap.index);
						query.disconnect();
						return false;
					}
				}
			}
			ok = query.executeQuery(sql);
			if (!ok) {
				CDadosCarregados.setPrintCommand(getErrorState(snap), query.errorCode, "Error executing an SQL query!\r\n" + query.errorMessage, "1.133", snap.index);
				query.disconnect();
				ok = false;
			} else {
				if (operation == 3) {
					getVars(snap).recordCount.value = query.getRecordCount();
					query.isEmpty();
					// Copy the first row's columns into their targets.
					if (setWhenEmpty != 0 || !query.isEnd()) {
						DelimitedTextReader targetList = new DelimitedTextReader(targetNames);
						targetList.setDelimiter(",");
						DelimitedTextReader typeList = new DelimitedTextReader(columnTypes);
						typeList.setDelimiter(",");
						DelimitedTextReader formatList = new DelimitedTextReader(columnFormats);
						formatList.setDelimiter(",");
						int column = 0;
						while (targetList.hasNext()) {
							String target = targetList.nextItem();
							String type = typeList.nextItem();
							String format = formatList.nextItem();
							String value = query.getColumnValue(column);
							if (skipFormat == 0 && type.equals("3") && !format.equals("")) {
								value = CUtil.parseDate(value, format);
							} else if (skipFormat == 0 && type.equals("4") && !format.equals("")) {
								value = CUtil.parseTime(value, format);
							} else if (skipFormat == 0 && type.equals("8") && !format.equals("")) {
								value = CUtil.parseDateTime(value, format);
							}
							form.SetTarget(target, value, !type.equals("0"), !type.equals("2"), getVars(snap));
							column++;
						}
					}
				}
				query.disconnect();
				CDadosCarregados.clearPrintCommand(getErrorState(snap));
			}
		}
		return ok;
	}

	void executeSyn(StateSnapshot snap) {
		CMyToken tokens = new CMyToken(getParameter(snap), argSeparator);
		int type = CUtil.StringToInt(tokens.GetNextToken());
		String synName = CUtil.extractEnclosed("SYN(", tokens.GetNextToken(), ")");
		boolean enabled = CUtil.StringToInt(evaluateText(tokens.GetNextToken(), getVars(snap))) == 1;
		String firstParam = tokens.GetNextToken();
		String secondParam = tokens.GetNextToken();
		String project = CUtil.extractEnclosed("PRJ(", tokens.GetNextToken(), ")");
		// The current project needs no prefix; no project means the action's own prefix.
		String projectPrefix = !project.equals("") ? project.equals(CDadosCarregados.mainProjectName) ? "" : project + "." : getSubProjectPrefix(snap);
		String value = evaluateString(tokens.GetNextToken(), getVars(snap));
		SyncEngine command = new SyncEngine(form, handler);
		command.syncNumber = synName;
		command.syncMode = type;
		command.exportTables = firstParam;
		command.importTables = secondParam;
		command.cancelled = enabled;
		command.runSync(projectPrefix, value);
		if (command.errorCode != 0) {
			CDadosCarregados.setPrintCommand(getErrorState(snap), command.errorCode, command.errorMessage, "1.117;" + command.errorCodeText, snap.index);
		} else {
			CDadosCarregados.clearPrintCommand(getErrorState(snap));
		}
	}

  /*
   * Runs script actions for a form: it reads INI settings into form targets, splits a data string
   * into fields by id and stores each field in the targets tied to that id, builds an output string
   * from fields, and opens, connects and closes numbered TCP, UDP or Bluetooth channels. Each method
   * splits getParameter(state) by argSeparator, splits lists inside it by itemSeparator and
   * fieldSeparator, evaluates the pieces against getVars(state) and writes results through
   * form.SetTarget. The socket methods share the static slot arrays in CDadosCarregados; socketTypes
   * records each slot's mode (1 TCP, 2 UDP, 3 Bluetooth) so that closeSocket knows which array to
   * close. Errors are reported with setPrintCommand, and a successful socket call clears them with
   * clearPrintCommand.
   */
  //*****************************************************************************

  boolean readOrWriteIniValue(StateSnapshot state)
  {
    boolean ret = true;
    CMyToken tok = new CMyToken(getParameter(state), argSeparator);
    // When get1 is true the arguments after the path are section, key, target and default. In the
    // list form the second argument holds one such four-field group per item.
    boolean get1 = getParameter(state).indexOf((char) 5) < 0; // char 5 marks a list of settings
    // The INI path is evaluated and normalized once, and both branches use it.
    String iniFile = CUtil.toForwardSlashes(evaluateString(tok.GetNextToken(), getVars(state)));
    if (!get1)
    {
      String arraySpec = tok.GetNextToken();
      tok = new CMyToken(arraySpec, itemSeparator);
      while (tok.HasTokens())
      {
        String spec = tok.GetNextToken();
        // An empty item, such as one left by a trailing itemSeparator, ends the list early.
        if (spec.equals(""))
          break;
        CMyToken ntok = new CMyToken(spec, fieldSeparator);
        String section = evaluateString(ntok.GetNextToken(), getVars(state));
        String key = evaluateString(ntok.GetNextToken(), getVars(state));
        // The target name is passed to SetTarget as written, without evaluation; only section, key
        // and the default are evaluated.
        String dependencies = ntok.GetNextToken();
        String str2 = evaluateString(ntok.GetNextToken(), getVars(state));
        // Each item gets its own IniFile with the same path, so one lookup keeps no state for the
        // next.
        IniFile ini = new IniFile();
        ini.setFilePath(iniFile);
        // The fourth field goes to getValue in the same position as defValue in the single-setting
        // branch.
        String value = ini.getValue(section, key, str2);
        form.SetTarget(dependencies, value, true, true, getVars(state));
      }
    }
    else
    {
      String section = evaluateString(tok.GetNextToken(), getVars(state));
      String key = evaluateString(tok.GetNextToken(), getVars(state));
      String dependencies = tok.GetNextToken();
      String defValue = evaluateString(tok.GetNextToken(), getVars(state));
      IniFile ini = new IniFile();
      ini.setFilePath(iniFile);
      String value = ini.getValue(section, key, defValue);
      form.SetTarget(dependencies, value, true, true, getVars(state));
    }
    // ret is never changed, so this action always reports success.
    return ret;
  }

  //*****************************************************************************
  // returns false if the data holds an unknown field id

  boolean parseDataRecords(StateSnapshot state)
  {
    //guess the number of tokens
    int count = 1;
    // Counts itemSeparator occurrences in the whole parameter, starting the search at index 1, and
    // count is one more than that total. For example a parameter containing two separators gives
    // 3. That number sizes both arrays below.
    int pos = 0;
    while (true)
    {
      pos = getParameter(state).indexOf(itemSeparator, pos + 1);
      if (pos == -1)
        break;
      count++;
    }

    if (count == 0)
      return false;
    String[] dependencies = new String[count];
    String[] dataRecords = new String[count];
    int index = 0;
    // The parameter holds three arguments: the input data, the list of target/field-id pairs, and
    // the separator character code.
    CMyToken item = new CMyToken(getParameter(state), argSeparator);
    String inputList = item.GetNextToken();
    String dependency = item.GetNextToken();
    String separators = evaluateText(item.GetNextToken(), getVars(state));
    int nSep = CUtil.StringToInt(separators);
    char fsep = nSep < 1 || nSep > 255 ? '\u001d' : (char)nSep;
    FrameDecoder frameDecoder = new FrameDecoder(fsep);
    //parse each dependency condition
    item = new CMyToken(dependency, itemSeparator);
    while (item.HasTokens())
    {
      // Each item has the form target<fieldSeparator>fieldId. The part before the first
      // fieldSeparator goes into dataRecords and is the target that SetTarget writes, and the rest
      // goes into dependencies and is the id matched below.
      String str = item.GetNextToken();
      int sIndex = str.indexOf(fieldSeparator);
      dataRecords[index] = CUtil.left(str, sIndex);
      dependencies[index] = CUtil.substringFrom(str, sIndex + 1);
      // A field id that starts with a letter or other non-digit is treated as an expression and
      // replaced by its evaluated value.
      if (!Character.isDigit(dependencies[index].charAt(0))) //eval target name if needed
        dependencies[index] = evaluateString(dependencies[index], getVars(state));
      index++;
    }

    //parse each data field
    String data = "";
    // The prefix is checked on the raw text before evaluateString runs, so a prefix that only
    // appears after evaluation is kept. "C9]C1" strips 5 characters and "]C1" strips 3.
    if (CUtil.left(inputList, 5).equals("C9]C1"))
      data = CUtil.substringFrom(inputList, 5);
    else if (CUtil.left(inputList, 3).equals("]C1"))
      data = CUtil.substringFrom(inputList, 3);
    else
      data = inputList;
    data = evaluateString(data, getVars(state));

    BoolResult hasSep = new BoolResult(false);
    IntHolder tag = new IntHolder(0);
    IntHolder skip = new IntHolder(0);
    // Each pass consumes one field from the front of data, so the loop ends once the input is used
    // up.
    while (!data.equals(""))
    {
      // Leading separators are skipped. If only separators remain, data becomes empty and the
      // check below ends the loop.
      while (data.charAt(0) == fsep) // remove all separators
      {
        data = CUtil.substringFrom(data, 1);
        if (data.equals(""))
          break;
      }

      if (data.equals("")) // no trailing separators on input pipe
        break;

      int fflen = 1;
      int ffid = -1;

      // The format holders are reset on every pass so that one field's format cannot carry over to
      // the next.
      hasSep.value = false;
      skip.value = 0;
      tag.value = 0;

      // field ids are 2 to 4 characters long
      while (ffid == -1 && ++fflen <= 4)
        ffid = frameDecoder.findField(CUtil.left(data, fflen));
      // Returning here leaves every target already set by earlier passes in place.
      if (ffid == -1)
        return false; // invalid package

      String ffield = CUtil.left(data, fflen);
      data = CUtil.substringFrom(data, fflen);
      // getFieldFormat fills hasSep, tag and skip for this id. The branches below use skip as the
      // maximum length of a field that ends at a separator, and tag as the fixed length of a field
      // when hasSep is set.
      frameDecoder.getFieldFormat(ffid, hasSep, tag, skip);

      // One digit n gives the value length 2n+1. For example "3" takes the next 7 characters.
      // Targets match on the first two characters of their id.
      if (ffield.equals("23"))
      {
        String cnt = CUtil.left(data, 1);
        data = CUtil.substringFrom(data, 1);
        int n = CUtil.StringToInt(cnt);
        int off = (n * 2) + 1;
        String rec2 = CUtil.left(data, off);
        data = CUtil.substringFrom(data, off);
        for (int i=0; i<count; ++i)
        {
          if (CUtil.left(dependencies[i],2).equalsIgnoreCase(ffield))
          {
            form.SetTarget(dataRecords[i], rec2, true, true, getVars(state));
          }
        }
      }
      else if (ffield.compareToIgnoreCase("310") >= 0 && ffield.compareToIgnoreCase("369") <= 0)
      {
        String indicator = CUtil.left(data, 1);
        data = CUtil.substringFrom(data, 1);
        int decPlaces = CUtil.StringToInt(indicator);
        String rec2 = CUtil.left(data, 6 - decPlaces) + "." + CUtil.mid(data, 6 - decPlaces, decPlaces);
        data = CUtil.substringFrom(data, 6);
        for (int i=0; i<count; ++i)
        {
          if (CUtil.left(dependencies[i],3).equalsIgnoreCase(ffield))
          {
            form.SetTarget(dataRecords[i], rec2, true, true, getVars(state));
          }
        }
      }
      else if (ffield.compareToIgnoreCase("390") >= 0 && ffield.compareToIgnoreCase("393") <= 0)
      {
        String indicator = CUtil.left(data, 1);
        data = CUtil.substringFrom(data, 1);
        int decPlaces = CUtil.StringToInt(indicator);
        String rec2 = "";
        String rec3 = "";
        int found = data.indexOf(fsep);
        if (found != -1 && found <= skip.value) // no need to process next field if it is in the same record
        {
          rec2 = CUtil.left(data, found);
          rec3 = CUtil.substringFrom(data, found);
          if (rec3.indexOf(fsep) == 0)
            rec3 = CUtil.substringFrom(rec3, 1);
        }
        else
        {
          rec2 = CUtil.left(data, skip.value);
          rec3 = CUtil.substringFrom(data, skip.value);
        }
        String rec4 = CUtil.left(rec2, rec2.length() - decPlaces) + "." + CUtil.mid(rec2, rec2.length() - decPlaces, decPlaces);
        data = rec3;
        for (int i=0; i<count; ++i)
        {
          if (CUtil.left(dependencies[i],3).equalsIgnoreCase(ffield))
          {
            form.SetTarget(dataRecords[i], rec4, true, true, getVars(state));
          }
        }
      }
      else if (ffield.equalsIgnoreCase("703"))
      {
        String indicator = CUtil.left(data, 1);
        data = CUtil.substringFrom(data, 1);
        int found = data.indexOf(fsep);
        String rec2 = "";
        if (found != -1 && found <= skip.value) // no need to process next field if it is in the same record
        {
          rec2 = CUtil.left(data, found);
          data = CUtil.substringFrom(data, found);
          if (data.indexOf(fsep) == 0)
            data = CUtil.substringFrom(data, 1);
        }
        else
        {
          rec2 = CUtil.left(data, skip.value);
          data = CUtil.substringFrom(data, skip.value);
        }
        for (int i=0; i<count; ++i)
        {
          if (dependencies[i].equalsIgnoreCase(ffield + indicator))
          {
            form.SetTarget(dataRecords[i], rec2, true, true, getVars(state));
          }
          else if (dependencies[i].equalsIgnoreCase("703") || dependencies[i].equalsIgnoreCase("703y"))
          {
            form.SetTarget(dataRecords[i], rec2, true, true, getVars(state));
          }
        }
      }
      else if (!hasSep.value) // just read one record
      {
        String rec2 = "";
        int found = data.indexOf(fsep);
        if (found != -1 && found <= skip.value) // no need to process next field if it is in the same record
        {
          rec2 = CUtil.left(data, found);
          data = CUtil.substringFrom(data, found);
          if (data.indexOf(fsep) == 0)
            data = CUtil.substringFrom(data, 1);
        }
        else
        {
          rec2 = CUtil.left(data, skip.value);
          data = CUtil.substringFrom(data, skip.value);
        }
        for (int i=0; i<count; ++i)
        {
          if (dependencies[i].equalsIgnoreCase(ffield))
          {
            form.SetTarget(dataRecords[i], rec2, true, true, getVars(state));
          }
        }
      }
      else // just read one record
      {
        // When hasSep is set, the field is exactly tag characters long and no separator is
        // consumed after it.
        String rec2 = CUtil.left(data, tag.value);
        data = CUtil.substringFrom(data, tag.value);
        for (int i=0; i<count; ++i)
        {
          if (dependencies[i].equalsIgnoreCase(ffield))
          {
            form.SetTarget(dataRecords[i], rec2, true, true, getVars(state));
          }
        }
      }
    }
    // Reached only when every field in data was recognized.
    return true;
  }

  //*****************************************************************************

  void buildOutputString(StateSnapshot state)
  {
    // Takes the same three arguments as parseDataRecords, but each input item here is
    // fieldId<fieldSeparator>content<fieldSeparator>padLength. The content and the pad length are
    // evaluated.
    CMyToken item = new CMyToken(getParameter(state), argSeparator);
    String inputList = item.GetNextToken();
    String dependency = item.GetNextToken();
    String separators = evaluateText(item.GetNextToken(), getVars(state));
    int nSep = CUtil.StringToInt(separators);
    char fsep = nSep < 1 || nSep > 255 ? '\u001d' : (char)nSep;
    FrameDecoder frameDecoder = new FrameDecoder(fsep);
    CMyToken tok = new CMyToken(inputList, itemSeparator);
    BoolResult hasSep = new BoolResult(false);
    String outputStr = "";
    // Despite its name, first is true only when the previously written field had hasSep set. A
    // separator is then written before the next field. So with fields A (hasSep) and B the output
    // is "A<sep>B", otherwise "AB", and nothing is ever added after the last field.
    boolean first = false;
    while (tok.HasTokens())
    {
      String field = tok.GetNextToken();
      if (!field.equals(""))
      {
        String ffield  = CUtil.getFieldBySeparator(field, 0, fieldSeparator);
        String content = CUtil.getFieldBySeparator(field, 1, fieldSeparator);
        content = evaluateString(content, getVars(state));
        String plen    = CUtil.getFieldBySeparator(field, 2, fieldSeparator);
        plen = evaluateText(plen, getVars(state));
        int pad = CUtil.StringToInt(plen);
        String rec = frameDecoder.encodeField(ffield, content, pad, hasSep);
        // A field whose encoding is empty is left out and does not change whether the next field
        // gets a separator.
        if (!rec.equals(""))
        {
          if (first)
            outputStr += fsep;
          outputStr += rec;
          first = hasSep.value;
        }
      }
    }
    // The result goes to the target named by the second argument even when no field produced
    // output.
    form.SetTarget(dependency, outputStr, true, true, getVars(state));
  }

  //*****************************************************************************

  void openSocket(StateSnapshot state)
  {
    // The arguments are the handle as SOCK(expr), the local port, the access mode, the timeout and
    // the name of the target that receives the client address.
    CMyToken tok = new CMyToken(getParameter(state), argSeparator);
    String strHandle = tok.GetNextToken();
    strHandle = CUtil.extractEnclosed("SOCK(", strHandle, ")");
    strHandle = evaluateText(strHandle, getVars(state));
    int handle = CUtil.StringToInt(strHandle);
    String strLocalPort = evaluateText(tok.GetNextToken(), getVars(state));
    int localPort = CUtil.StringToInt(strLocalPort);
    String strAccessMode = evaluateText(tok.GetNextToken(), getVars(state));
    int accessMode = CUtil.StringToInt(strAccessMode);
    String strTimeout = evaluateText(tok.GetNextToken(), getVars(state));
    int timeout = CUtil.StringToInt(strTimeout);
    String host = tok.GetNextToken();

    // Handles 1 to 10 map to array slots 0 to 9. Any other value returns with only the error set.
    if (handle < 1 || handle > 10)
    {
      CDadosCarregados.setPrintCommand(getErrorState(state), -701, "Invalid socket number!", "1.319", state.index);
      return;
    }
    handle--; // use 0-based array
    // Any mode other than 2 is treated as TCP.
    if (accessMode != 2) // 1 = TCP, 2 = UDP
      accessMode = 1;
    // The mode is recorded before the socket is created, so a failed open still leaves the slot
    // marked with this mode and its socket entry null.
    CDadosCarregados.socketTypes[handle] = accessMode;
    // In TCP mode the code listens on the local port, waits for one client, and keeps only that
    // accepted connection.
    if (accessMode == 1)
    {
      ServerSocket server = null;
      int millis;
      try
      {
        server = new ServerSocket(localPort);
        // The accept timeout is given in seconds and converted to milliseconds, so 30 becomes
        // 30000. A value of 0 makes accept wait without a limit.
        millis = timeout * 1000;
      }
      catch (Exception e1)
      {
        CDadosCarregados.tcpSockets[handle] = null;
        CDadosCarregados.setPrintCommand(getErrorState(state), -702, "Error creating/binding the socket!\r\n" + e1.getMessage(), "1.320", state.index);
        return;
      }

      try
      {
        server.setSoTimeout(millis);
      }
      catch (Exception e1)
      {
        CDadosCarregados.tcpSockets[handle] = null;
        CDadosCarregados.setPrintCommand(getErrorState(state), -704, "Error configuring the socket accept timeouts!\r\n" + e1.getMessage(), "1.1646", state.index);
        try
        {
          server.close();
        }
        catch (Exception e1b)
        {
        }
        return;
      }

      Socket socket = null;
      try
      {
        // Blocks the calling thread until a client connects or the accept timeout expires.
        socket = server.accept();
      }
      catch (Exception e2)
      {
        CDadosCarregados.tcpSockets[handle] = null;
        CDadosCarregados.setPrintCommand(getErrorState(state), -703, "Error accepting the client socket connection!\r\n" + e2.getMessage(), "1.326", state.index);
        try
        {
          server.close();
        }
        catch (Exception e2b)
        {
        }
        return;
      }

      try
      {
        // The listener is closed once a client is accepted, so no further clients can connect on
        // this port. A failure to close is ignored.
        server.close();
      }
      catch (Exception e3)
      {
      }

      try
      {
        // Closing this socket will linger for up to 2 seconds so that unsent data can be
        // delivered.
        socket.setSoLinger(true, 2);
        socket.setSoTimeout(timeout);
      }
      catch (SocketException e3)
      {
        CDadosCarregados.tcpSockets[handle] = null;
        CDadosCarregados.setPrintCommand(getErrorState(state), -704, "Error configuring the socket timeouts!", "1.322", state.index);
        return;
      }

      // The socket is stored only after all setup steps have succeeded.
      CDadosCarregados.tcpSockets[handle] = socket;

      InetSocketAddress remote = (InetSocketAddress)socket.getRemoteSocketAddress();
      // The client's numeric IP address is written to the target named by the fifth argument,
      // which is not evaluated.
      form.SetTarget(host, remote.getAddress().getHostAddress(), true, true, getVars(state));
    }
    else
    {
      // In UDP mode the socket is only bound to the local port and has no fixed peer.
      DatagramSocket socket = null;
      try
      {
        socket = new DatagramSocket(localPort);
      }
      catch (Exception e1)
      {
        CDadosCarregados.udpSockets[handle] = null;
        CDadosCarregados.setPrintCommand(getErrorState(state), -702, "Error creating/binding the socket!\r\n" + e1.getMessage(), "1.321", state.index);
        return;
      }
      try
      {
        socket.setSoTimeout(timeout);
      }
      catch (SocketException e2)
      {
        // Closing here frees the bound port before the error is reported.
        socket.close();
        CDadosCarregados.udpSockets[handle] = null;
        CDadosCarregados.setPrintCommand(getErrorState(state), -704, "Error configuring the socket timeouts!", "1.1657", state.index);
        return;
      }
      CDadosCarregados.udpSockets[handle] = socket;
    }
    // Reached only on success, because every failure path returns before this line.
    CDadosCarregados.clearPrintCommand(getErrorState(state));
  }

  //*****************************************************************************

  boolean connectSocket(StateSnapshot state)
  {
    boolean ret = true;
    // The arguments are the handle as SOCK(expr), the host (evaluated as a string), the remote
    // port, the mode and the timeout in seconds.
    CMyToken tok = new CMyToken(getParameter(state), argSeparator);
    String strHandle = tok.GetNextToken();
    strHandle = CUtil.extractEnclosed("SOCK(", strHandle, ")");
    strHandle = evaluateText(strHandle, getVars(state));
    int handle = CUtil.StringToInt(strHandle);
    String host = evaluateString(tok.GetNextToken(), getVars(state));
    String strPort = evaluateText(tok.GetNextToken(), getVars(state));
    int port = CUtil.StringToInt(strPort);
    String strAccessMode = evaluateText(tok.GetNextToken(), getVars(state));
    int accessMode = CUtil.StringToInt(strAccessMode);
    String strTimeout = evaluateText(tok.GetNextToken(), getVars(state));
    int timeout = CUtil.StringToInt(strTimeout);
    // Any mode other than 2 or 3 is treated as TCP.
    if (!(accessMode == 2 || accessMode == 3)) // 1 = TCP, 2 = UDP, 3 = Bluetooth
      accessMode = 1;
    if (handle < 1 || handle > 10)
    {
      CDadosCarregados.setPrintCommand(getErrorState(state), -701, "Invalid socket number!", "1.328", state.index);
      ret = false;
    }
    else
    {
      handle--; // use 0 based array
      // The slot is reset before connecting. TCP and UDP entries are cleared, and an open
      // Bluetooth connection is closed first, so a failed connect leaves the slot empty with the
      // new mode recorded.
      CDadosCarregados.socketTypes[handle] = accessMode;
      CDadosCarregados.tcpSockets[handle] = null;
      CDadosCarregados.udpSockets[handle] = null;
      if (CDadosCarregados.bluetoothSockets[handle] != null)
      {
        try
        {
          CDadosCarregados.bluetoothSockets[handle].close();
        }
        catch (Exception eb)
        {
        }
        CDadosCarregados.bluetoothSockets[handle] = null;
      }
      if (accessMode == 3)
      {
        // A null shared adapter means the device has no Bluetooth adapter to use.
        BluetoothAdapter bt = CDadosCarregados.bluetoothAdapter;
        if (bt == null)
        {
          CDadosCarregados.setPrintCommand(getErrorState(state), -702, "Error retrieving Bluetooth Adapter instance!", "1.1761", state.index);
          return false;
        }
        if (!bt.isEnabled())
        {
          CDadosCarregados.setPrintCommand(getErrorState(state), -703, "Bluetooth Adapter is disabled!", "1.1762", state.index);
          return false;
        }
        // Converts an address written with '-' or in lower case, such as "aa-bb-cc-dd-ee-ff", into
        // the upper-case, colon-separated form "AA:BB:CC:DD:EE:FF" that checkBluetoothAddress
        // accepts.
        String hostmac = host.replace('-', ':').toUpperCase().trim();
        if (!BluetoothAdapter.checkBluetoothAddress(hostmac))
        {
          CDadosCarregados.setPrintCommand(getErrorState(state), -703, "Invalid Bluetooth MAC address!", "1.1763", state.index);
          return false;
        }
        BluetoothDevice btDevice = bt.getRemoteDevice(hostmac);
        if (btDevice == null)
        {
          CDadosCarregados.setPrintCommand(getErrorState(state), -703, "Error connecting to Bluetooth device!", "1.1764", state.index);
          return false;
        }
        StringHolder err = new StringHolder("");
        // Uses the shared UUID. On failure err.value holds the reason, which is appended to the
        // error text.
        BluetoothSocket btSocket = CUtil.connectBluetooth(bt, btDevice, CDadosCarregados.SPP_UUID, err);
        if (btSocket == null)
        {
          CDadosCarregados.setPrintCommand(getErrorState(state), -703, "Error connecting to Bluetooth device!\r\n" + err.value, "1.1766", state.index);
          return false;
        }
        else
        {
          CDadosCarregados.bluetoothSockets[handle] = btSocket;
        }
      }
      else
      {
        InetSocketAddress address = null;
        // TCP always resolves the remote address, UDP only when a host is given
        if (accessMode == 1 || !host.equals(""))
        {
          int octetValue = 0;
          boolean valid = true;
          byte[] rawIpAddress = new byte[4];

          // try to extract a valid ip address
          // field 1
          int pos = host.indexOf('.');
          if (pos > 0) {
            String octetStr = CUtil.left(host, pos);
            if (!octetStr.equals("") && CUtil.isDigits(octetStr, octetStr.length())) {
              octetValue = CUtil.StringToInt(octetStr);
              if (octetValue >= 0 && octetValue <= 255) {
                // Octets from 128 to 255 wrap to negative byte values, and getByAddress reads them
                // by their bit pattern.
                rawIpAddress[0] = (byte) octetValue;
              } else valid = false;
            } else valid = false;
          } else valid = false;
          // pos1 keeps the position of the previous dot, and each later octet is read between pos1
          // and the next dot.
          int pos1 = pos;

          // field 2
          pos = host.indexOf('.', pos1 + 1);
          if (pos > 0) {
            String octetStr = CUtil.mid(host, pos1 + 1, pos - pos1 - 1);
            if (!octetStr.equals("") && CUtil.isDigits(octetStr, octetStr.length())) {
              octetValue = CUtil.StringToInt(octetStr);
              if (octetValue >= 0 && octetValue <= 255) {
                rawIpAddress[1] = (byte) octetValue;
              } else valid = false;
            } else valid = false;
          } else valid = false;
          pos1 = pos;

          // field 3
          pos = host.indexOf('.', pos1 + 1);
          if (pos > 0) {
            String octetStr = CUtil.mid(host, pos1 + 1, pos - pos1 - 1);
            if (!octetStr.equals("") && CUtil.isDigits(octetStr, octetStr.length())) {
              octetValue = CUtil.StringToInt(octetStr);
              if (octetValue >= 0 && octetValue <= 255) {
                rawIpAddress[2] = (byte) octetValue;
              } else valid = false;
            } else valid = false;
          } else valid = false;
          // If the third dot is missing, pos is -1 and the last octet is read from index 0. valid
          // is already false in that case, so the result is not used.
          pos1 = pos + 1;

          String octetStr = CUtil.substringFrom(host, pos1);
          if (!octetStr.equals("") && CUtil.isDigits(octetStr, octetStr.length())) {
            octetValue = CUtil.StringToInt(octetStr);
            if (octetValue < 0 || octetValue > 255)
              valid = false;
            else
              rawIpAddress[3] = (byte)octetValue;
          } else valid = false;

          if (valid)
          {
            try {
              InetAddress ia = InetAddress.getByAddress(rawIpAddress);
              address = new InetSocketAddress(ia, port);
            }
            catch (UnknownHostException e1) {
              CDadosCarregados.setPrintCommand(getErrorState(state), -702, "Unable to connect to host!\r\n" + e1.getMessage(), "1.1647", state.index);
              return false;
            }
          }
          else {
            try {
              InetAddress ia = InetAddress.getByName(host);
              address = new InetSocketAddress(ia, port);
            }
            catch (UnknownHostException e1) {
              CDadosCarregados.setPrintCommand(getErrorState(state),-702, "Unable to connect to host!\r\n" + e1.getMessage(), "1.1648", state.index);
              return false;
            }
          }
        }
        if (accessMode == 1)
        {
          Socket tcpClient = new Socket();

          try
          {
            // The connect timeout is given in seconds and multiplied by 1000. A value of 0 or less
            // makes connect block without a limit.
            if (timeout > 0)
              tcpClient.connect(address, timeout * 1000);
            else
              tcpClient.connect(address);
          }
          catch(Exception e1)
          {
            CDadosCarregados.setPrintCommand(getErrorState(state),-703, "Error connecting the socket!\r\n" + e1.getMessage(), "1.333", state.index);
            return false;
          }

          // Linger and the read timeout are set only when a positive timeout was given.
          if (timeout > 0)
          {
            try
            {
              tcpClient.setSoLinger(true, 2);
              tcpClient.setSoTimeout(timeout);
            }
            catch (SocketException e)
            {
              CDadosCarregados.setPrintCommand(getErrorState(state),-704, "Error configuring the socket!\r\n" + e.getMessage(), "1.334", state.index);
              try
              {
                tcpClient.close();
              }
              catch (Exception e1)
              {
              }
              return false;
            }
          }

          CDadosCarregados.tcpSockets[handle] = tcpClient;
        }
        else
        {
          DatagramSocket udpClient = null;
          try
          {
            // The client is bound to a port the system picks, and connect below restricts it to
            // the resolved remote address; with no host it stays unconnected.
            udpClient = new DatagramSocket();
          }
          catch (Exception e1)
          {
            CDadosCarregados.udpSockets[handle] = null;
            CDadosCarregados.setPrintCommand(getErrorState(state), -702, "Error creating/binding the socket!\r\n" + e1.getMessage(), "1.330", state.index);
            return false;
          }

          try
          {
            if (address != null)
              udpClient.connect(address);
          }
          catch (Exception e2)
          {
            CDadosCarregados.setPrintCommand(getErrorState(state), -703, "Error connecting the socket!", "1.1651", state.index);
            return false;
          }

          if (timeout > 0)
          {
            // The timeout in seconds is converted to milliseconds, so 5 becomes 5000.
            int ms = timeout * 1000;
            try
            {
              udpClient.setSoTimeout(ms);
            }
            catch (SocketException e)
            {
              CDadosCarregados.setPrintCommand(getErrorState(state),-704, "Error configuring the socket!", "1.1652", state.index);
              udpClient.close();
              return false;
            }
          }
          CDadosCarregados.udpSockets[handle] = udpClient;
        }
      }
      // Reached only when the connection was set up; every failure above returns false with its
      // error still set.
      CDadosCarregados.clearPrintCommand(getErrorState(state));
    }
    return ret;
  }

  //*****************************************************************************

  boolean closeSocket(StateSnapshot state)
  {
    boolean ret = true;
    // The whole parameter is the handle written as SOCK(expr).
    String strHandle = getParameter(state);
    strHandle = CUtil.extractEnclosed("SOCK(", strHandle, ")");
    strHandle = evaluateText(strHandle, getVars(state));
    int handle = CUtil.StringToInt(strHandle);
    if (handle < 1 || handle > 10)
    {
      CDadosCarregados.setPrintCommand(getErrorState(state), -701, "Invalid socket number!", "1.335", state.index);
      ret = false;
    }
    else
    {
      handle--; // use 0-based array
      // The mode stored by openSocket or connectSocket decides which slot array is closed.
      if (CDadosCarregados.socketTypes[handle] == 1)
      {
        try
        {
          // Both directions are shut down before close, and failures in either shutdown are
          // ignored.
          CDadosCarregados.tcpSockets[handle].shutdownInput();
        }
        catch (Exception e)
        {
        }
        try
        {
          CDadosCarregados.tcpSockets[handle].shutdownOutput();
        }
        catch (Exception e)
        {
        }
        try
        {
          CDadosCarregados.tcpSockets[handle].close();
        }
        catch (Exception e1)
        {
          // A failed close still clears the slot, so the handle can be opened again.
          CDadosCarregados.setPrintCommand(getErrorState(state),-705, "Error closing the socket connection!", "1.336", state.index);
          CDadosCarregados.tcpSockets[handle] = null;
          return false;
        }
        CDadosCarregados.tcpSockets[handle] = null;
      }
      else if (CDadosCarregados.socketTypes[handle] == 2)
      {
        try
        {
          CDadosCarregados.udpSockets[handle].close();
        }
        catch (Exception e1)
        {
          CDadosCarregados.setPrintCommand(getErrorState(state),-705, "Error closing the socket connection!", "1.1653", state.index);
          CDadosCarregados.udpSockets[handle] = null;
          return false;
        }
        CDadosCarregados.udpSockets[handle] = null;
      }
      else if (CDadosCarregados.socketTypes[handle] == 3)
      {
        try
        {
          CDadosCarregados.bluetoothSockets[handle].close();
        }
        catch (Exception e1)
        {
          CDadosCarregados.setPrintCommand(getErrorState(state),-705, "Error closing Bluetooth port!\r\n" + e1.getMessage(), "1.1765", state.index);
        }
        // The Bluetooth slot is cleared whether or not close succeeded.
        CDadosCarregados.bluetoothSockets[handle] = null;
      }
      CDadosCarregados.clearPrintCommand(getErrorState(state));
    }
    // ret is false only for a handle outside 1 to 10; the TCP and UDP close failures return false
    // directly.
    return ret;
  }

    /*
     * Runs script actions that write to or read from numbered connection slots, assign script
     * variables, and read or change project parameters and synchronization settings in the main
     * database. Every action takes a StateSnapshot, splits its parameter string into tokens, and
     * evaluates each token against that command's variables. Connection slots live in shared arrays on
     * CDadosCarregados: socketTypes holds the kind of each slot, and the tcpSockets, udpSockets or
     * bluetoothSockets array holds the matching object. Each action ends by recording an error on
     * the command's error state or clearing it, and read results reach script variables through
     * form.SetTarget.
     */
    /**
     * Sends text on slot SOCK(n) and returns false after recording an error; on success it clears
     * the error state, except that empty text sends nothing and returns true without touching it.
     * Slot kind 1 writes to the TCP output stream, kind 2 sends one datagram, and kind 3 writes to
     * the Bluetooth output stream.
     */
    boolean socketWrite(StateSnapshot c) {
        boolean retVal = true, binary = false;

        // The tokens are read in a fixed order: SOCK(n), the binary flag, the text, two ignored
        // tokens, the host and the port. The two skips keep the host and the port aligned with
        // their positions.
        CMyToken tok = new CMyToken(getParameter(c), argSeparator);
        int socketNumber = CUtil.StringToInt(evaluateText(CUtil.extractEnclosed("SOCK(", tok.GetNextToken(), ")"), getVars(c)));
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
            CDadosCarregados.setPrintCommand(getErrorState(c), -701, "Invalid socket number!", "1.337", c.index);
            return false;
        } else {
            --socketNumber;
            // Any kind other than 1, 2 or 3 is written back to the shared array as 0, so later
            // checks only need to handle the four known values.
            if (CDadosCarregados.socketTypes[socketNumber] != 1 && CDadosCarregados.socketTypes[socketNumber] != 2 && CDadosCarregados.socketTypes[socketNumber] != 3)
                CDadosCarregados.socketTypes[socketNumber] = 0;
            // Rejects a slot that has no kind, or whose kind points to a null object in the
            // matching array.
            if (CDadosCarregados.socketTypes[socketNumber] == 0 || // no socket connection open for the specified name
                    (CDadosCarregados.socketTypes[socketNumber] == 1 && CDadosCarregados.tcpSockets[socketNumber] == null) ||
                    (CDadosCarregados.socketTypes[socketNumber] == 2 && CDadosCarregados.udpSockets[socketNumber] == null) ||
                    (CDadosCarregados.socketTypes[socketNumber] == 3 && CDadosCarregados.bluetoothSockets[socketNumber] == null)
            ) {
                CDadosCarregados.setPrintCommand(getErrorState(c), -706, "Invalid socket or socket not connected!", "1.338", c.index);
                return false;
            } else {
                // In binary mode the text holds escaped control characters, and they are turned
                // back into raw characters before the text is converted to 8-bit bytes.
                if (binary)
                    text = CUtil.unescapeControlChars(text);
                int intVal = text.length();
                // intVal counts characters, and it equals the byte count because stringToBytes
                // is assumed to give one byte per character.
                if (intVal > 0) {
                    byte[] data = CUtil.stringToBytes(text);
                    String errorKind = "";
                    if (CDadosCarregados.socketTypes[socketNumber] == 1) {
                        OutputStream clStream = null;
                        try {
                            clStream = CDadosCarregados.tcpSockets[socketNumber].getOutputStream();
                        } catch (IOException e) {
                            CDadosCarregados.setPrintCommand(getErrorState(c), -707, "Unable to retrieve socket Output Stream!\r\n" + e.getMessage(), "1.1649", c.index);
                            return false;
                        }
                        try {
                            // Writes exactly intVal bytes of data. A failure here returns false at
                            // once, before the shared error check at the end.
                            clStream.write(data, 0, intVal);
                        } catch (Exception e) {
                            CDadosCarregados.setPrintCommand(getErrorState(c), -707, "Error writing to socket!\r\n" + e.getMessage(), "1.339", c.index);
                            return false;
                        }
                        // A failed flush is ignored, so the write still counts as a success.
                        try {
                            clStream.flush();
                        } catch (IOException e) {
                        }
                    } else if (CDadosCarregados.socketTypes[socketNumber] == 2) {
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
                                    CDadosCarregados.setPrintCommand(getErrorState(c), -702, "Unable to connect to host!\r\n" + e.getMessage(), "1.1654", c.index);
                                    return false;
                                }
                            } else {
                                try {
                                    // Resolves host names, and also any string that failed the
                                    // literal parse; an unresolvable name reports -702.
                                    addr = new InetSocketAddress(InetAddress.getByName(ipAddress), port);
                                } catch (UnknownHostException e) {
                                    CDadosCarregados.setPrintCommand(getErrorState(c), -702, "Unable to connect to host!\r\n" + e.getMessage(), "1.332", c.index);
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
                                CDadosCarregados.setPrintCommand(getErrorState(c), -702, "Unable to connect to host!\r\n" + e.getMessage(), "1.1655", c.index);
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
                            CDadosCarregados.setPrintCommand(getErrorState(c), -702, "Unable to create datagram packet!\r\n" + e.getMessage(), "1.1656", c.index);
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
                    } else if (CDadosCarregados.socketTypes[socketNumber] == 3) {
                        OutputStream clStream = null;
                        try {
                            clStream = CDadosCarregados.bluetoothSockets[socketNumber].getOutputStream();
                        } catch (Exception e) {
                            CDadosCarregados.setPrintCommand(getErrorState(c), -707, "Port not open or not available\r\n" + e.getMessage(), "1.1762", c.index);
                            return false;
                        }
                        try {
                            // This branch writes the whole converted text with no explicit length
                            // and no flush.
                            clStream.write(CUtil.stringToBytes(text));
                        } catch (Exception e) {
                            CDadosCarregados.setPrintCommand(getErrorState(c), -707, "Error writing to port!\r\n" + e.getMessage(), "1.1767", c.index);
                            return false;
                        }
                    }
                    // errorKind can only be non-empty at this point through the UDP send path,
                    // because the other branches return before reaching this check.
                    if (!errorKind.equals("")) {
                        CDadosCarregados.setPrintCommand(getErrorState(c), -707, errorKind, "1.339", c.index);
                        retVal = false;
                    } else {
                        CDadosCarregados.clearPrintCommand(getErrorState(c));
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
    boolean socketRead(StateSnapshot c) {
        boolean retVal = true, binary;

        CMyToken tok = new CMyToken(getParameter(c), argSeparator);
        // The tokens are read in order: SOCK(n), the binary flag, the wait time in milliseconds,
        // the target variable, and two optional variable names that receive the UDP sender's
        // address and port.
        int socketNumber = CUtil.StringToInt(evaluateText(CUtil.extractEnclosed("SOCK(", tok.GetNextToken(), ")"), getVars(c)));
        binary = evaluateText(tok.GetNextToken(), getVars(c)).equals("1");
        int waitTime = CUtil.StringToInt(evaluateText(tok.GetNextToken(), getVars(c)));
        String targetVar = tok.GetNextToken();
        String ipAddressVar = tok.GetNextToken();
        String portVar = tok.GetNextToken();

        if (socketNumber < 1 || socketNumber > 10) {
            CDadosCarregados.setPrintCommand(getErrorState(c), -701, "Invalid socket number!", "1.341", c.index);
            return false;
        } else {
            --socketNumber;
            if (CDadosCarregados.socketTypes[socketNumber] != 1 && CDadosCarregados.socketTypes[socketNumber] != 2 && CDadosCarregados.socketTypes[socketNumber] != 3)
                CDadosCarregados.socketTypes[socketNumber] = 0;
            if (CDadosCarregados.socketTypes[socketNumber] == 0 || // no socket connection open for the specified name
                    (CDadosCarregados.socketTypes[socketNumber] == 1 && CDadosCarregados.tcpSockets[socketNumber] == null) ||
                    (CDadosCarregados.socketTypes[socketNumber] == 2 && CDadosCarregados.udpSockets[socketNumber] == null) ||
                    (CDadosCarregados.socketTypes[socketNumber] == 3 && CDadosCarregados.bluetoothSockets[socketNumber] == null)
            ) {
                CDadosCarregados.setPrintCommand(getErrorState(c), -706, "Invalid socket or socket not connected!", "1.342", c.index);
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
                if (CDadosCarregados.socketTypes[socketNumber] == 1) {
                    InputStream clStream = null;
                    try {
                        clStream = CDadosCarregados.tcpSockets[socketNumber].getInputStream();
                    } catch (IOException e) {
                        CDadosCarregados.setPrintCommand(getErrorState(c), -707, "Unable to retrieve socket Input Stream!\r\n" + e.getMessage(), "1.1650", c.index);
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
                                        CDadosCarregados.setPrintCommand(getErrorState(c), -710, "Connection lost!\r\nThe connection was closed by the peer!", "1.1431", c.index);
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
                                    CDadosCarregados.setPrintCommand(getErrorState(c), -708, "Connection lost or read error!\r\n" + e.getMessage(), "1.1432", c.index);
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
                } else if (CDadosCarregados.socketTypes[socketNumber] == 2) {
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
                        if (!portVar.equals("")) form.SetTarget(portVar, CUtil.IntToString(dgram.getPort()), true, false, getVars(c));
                    } else readText = "";
                } else if (CDadosCarregados.socketTypes[socketNumber] == 3) {
                    // The Bluetooth stream is polled instead of read with a timeout, so the wait
                    // window and the break test below decide when to stop.
                    InputStream clStream = null;
                    try {
                        clStream = CDadosCarregados.bluetoothSockets[socketNumber].getInputStream();
                    } catch (Exception e) {
                        CDadosCarregados.setPrintCommand(getErrorState(c), -708, "Socket not open or not available\r\n" + e.getMessage(), "1.1763", c.index);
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
                                    CDadosCarregados.setPrintCommand(getErrorState(c), -708, "Error reading from a socket!\r\n" + e.getMessage(), "1.164", c.index);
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
                    CDadosCarregados.clearPrintCommand(getErrorState(c));
                }
            }
        }
        return retVal;
    }

    /**
     * Sets script variables directly from a list of items. Each item holds a 1-based variable
     * number and an expression that is evaluated as a string.
     */
    void assignTargets(StateSnapshot c) {
        CMyToken tok = new CMyToken(getParameter(c), itemSeparator);
        while (tok.HasTokens()) {
            String s = tok.GetNextToken();
            CMyToken tok1 = new CMyToken(s, fieldSeparator);
            // The script numbers variables from 1 while setVariableValue takes a 0-based index, so
            // an item numbered 3 writes slot 2.
            int idx = CUtil.StringToInt(tok1.GetNextToken()) - 1;
            String value = evaluateString(tok1.GetNextToken(), getVars(c));
            CDadosCarregados.setVariableValue(null, null, idx, value, false, true, getSubProjectPrefix(c));
        }
    }


    /**
     * Saves a project parameter to the main database. After a successful save, it also updates the
     * in-memory copy of that parameter, where one exists, so the new setting takes effect without
     * a reload.
     */
    void setProjectParameter(StateSnapshot c) {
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

        // On a failed save the cursor's errorMessage is added to the message, and none of the
        // in-memory values are changed.
        if (!CUtil.setTerminalParameter(cursor, parameter, value, true)) {
            CDadosCarregados.setPrintCommand(getErrorState(c), -1, "Error setting project parameter!\r\n" + cursor.errorMessage, "1.1791", c.index);
        } else {
            if (parameter.equalsIgnoreCase("MIS_PRODUCT_CODE"))  // update terminal model
            {
                // The terminal model is reloaded from the database only when the command belongs
                // to the main project, and an empty stored code falls back to "KC40".
                if (getSubProjectPrefix(c).equals("")) { // only for the main project
                    CDadosCarregados.appPrefix = CUtil.getTerminalParameter(cursor, "MIS_PRODUCT_CODE", null);
                    if (CDadosCarregados.appPrefix.equals("")) CDadosCarregados.appPrefix = "KC40";
                }
            } else if (parameter.toUpperCase().startsWith("PUSH_NOTIFICATION"))
                CDadosCarregados.previousForm.registerPushReceiver();
            else if (parameter.equalsIgnoreCase("DECIMAL_SEPARATOR"))
                CDadosCarregados.decimalSeparator = value;
            else if (parameter.equalsIgnoreCase("THOUSAND_SEPARATOR"))
                CDadosCarregados.thousandsSeparator = value;
            else if (parameter.equalsIgnoreCase("CURRENCY_SYMBOL"))
                CDadosCarregados.currencySymbol = value;
            else if (parameter.equalsIgnoreCase("CURRENCY_DECIMAL_PLACES"))
                CDadosCarregados.currencyDecimalPlaces = CUtil.StringToInt(value);
            else if (parameter.equalsIgnoreCase("PRJ_IDLE_TIME"))
                CDadosCarregados.projectIdleTime = CUtil.StringToInt(value);
            // The error is cleared after any successful save, including parameters that have no
            // in-memory copy.
            CDadosCarregados.clearPrintCommand(getErrorState(c));
        }
    }


    /**
     * Loads one parameter from the synchronization configuration into a script variable. The
     * optional third token PRJ(name) picks which project's table is read.
     */
    void readSyncConfig(StateSnapshot c) {
        CMyToken tok = new CMyToken(getParameter(c), argSeparator);
        String parameter = tok.GetNextToken();
        String targetVar = tok.GetNextToken();

        // The main project's name maps to the empty prefix, and any other name becomes "name." for
        // use before the table name. With no PRJ token, the prefix stays empty, unlike in
        // updateSyncConfig.
        String subProjectPrefix = CUtil.extractEnclosed("PRJ(", tok.GetNextToken(), ")");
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

        // getTerminalParameterFrom sets result.value to true on failure, so a true value here means
        // an error.
        BoolResult result = new BoolResult(false);
        DbCursor cursor = new DbCursor(CDadosCarregados.mainDatabase);
        String value = CUtil.getTerminalParameterFrom(cursor, parameter, subProjectPrefix, result);
        if (result.value) {
            CDadosCarregados.setPrintCommand(getErrorState(c), -1, "Error reading synchronization configuration!\r\n" + cursor.errorMessage, "1.1792", c.index);
        } else {
            // The fourth argument is false only for the two numeric parameters.
            form.SetTarget(targetVar, value, true, isNumeric == false, getVars(c));
            CDadosCarregados.clearPrintCommand(getErrorState(c));
        }
    }


    /**
     * Changes one field of a synchronization configuration row. The tokens are SYN(key), the field
     * number from 1 to 16, the value expression and an optional PRJ(name). The numeric check runs
     * before any database access; the existence check, update, commit, new exclusive transaction
     * and timestamp follow in that order.
     */
    void updateSyncConfig(StateSnapshot c) {
        CMyToken tok = new CMyToken(getParameter(c), argSeparator);
        String synKey = CUtil.extractEnclosed("SYN(", tok.GetNextToken(), ")");
        int field = CUtil.StringToInt(tok.GetNextToken());
        String value = tok.GetNextToken();

        // numType 1 marks a numeric value that goes into the SQL unquoted, and 0 marks a string
        // that is quoted.
        int numType = 0;
        // Without PRJ, the prefix comes from the command's own project, so the update goes to the
        // table that project uses.
        String subProjectPrefix = CUtil.extractEnclosed("PRJ(", tok.GetNextToken(), ")");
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
                    CDadosCarregados.setPrintCommand(getErrorState(c), -103, "Error updating synchronization configuration!\r\nInvalid numeric value!", "1.437", c.index);
                    return;
                }
                break;
            default:
                // Fields 10 and 14 are decoded with the user name before evaluation and encoded
                // again after it, so the stored value keeps the encoded form.
                value = evaluateString(field == 10 || field == 14 ? CUtil.decode(value, CDadosCarregados.userName, true) : value, getVars(c));
                if (field == 10 || field == 14) value = CUtil.encode(value, CDadosCarregados.userName, true);
        }

        // This query only checks that row SYNNUM = key exists before the update, and it reports
        // -404 when the row is missing.
        String sql = "Select SYNDSC From " + subProjectPrefix + "MFSYN Where SYNNUM = " + synKey;
        DbCursor cursor = new DbCursor(CDadosCarregados.mainDatabase);
        if (!cursor.execute(sql))
            CDadosCarregados.setPrintCommand(getErrorState(c), -403, "Error reading synchronization configuration!\r\n" + cursor.errorMessage, "1.435", c.index);
        else {
            cursor.moveToFirst();
            if (cursor.isAtEnd())
                CDadosCarregados.setPrintCommand(getErrorState(c), -404, "Synchronization configuration not found on the data base!", "1.436", c.index);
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
                    CDadosCarregados.setPrintCommand(getErrorState(c), -103, "Error updating synchronization configuration!\r\n" + cursor.errorMessage, "1.437", c.index);
                else if (!cursor.commitTransaction())
                    CDadosCarregados.setPrintCommand(getErrorState(c), -106, "Error commiting transaction!\r\n" + cursor.errorMessage, "1.438", c.index);
                else if (!cursor.beginExclusiveTransaction())
                    CDadosCarregados.setPrintCommand(getErrorState(c), -105, "Error initializing exclusive transaction on project database!\r\n" + cursor.errorMessage, "1.439", c.index);
                else {
                    StringHolder d = new StringHolder(""), t = new StringHolder("");
                    CUtil.getNow(d, t);
                    // The timestamp is the current date string followed directly by the time
                    // string from getNow, and it is set only after every database step
                    // has succeeded.
                    CDadosCarregados.syncConfigTimestamp = d.value + t.value;
                    CDadosCarregados.clearPrintCommand(getErrorState(c));
                }
            }
        }
        // Every path that creates the cursor reaches this close. Only the invalid-number return
        // leaves earlier, before any cursor exists.
        cursor.freeTable();
    }

    /*
     * Runs file-transfer actions described by a StateSnapshot against a single connection held in
     * static fields of CDadosCarregados. The actions are connect, disconnect, change directory,
     * download, upload, existence check, create directory, delete and rename. connect stores either an
     * SSHFTPClient in sshFtpClient (sslMode 4, 5 or 6) or an FTPSClient or FTPClient
     * in ftpClient, and records a path style in ftpMode. Every other action reads its parameter,
     * evaluates it against the snapshot's variables, and rewrites remote separators to match ftpMode.
     * It then goes to SSHFTPClient when sshFtpClient is set, and to ftpClient otherwise. Each action
     * ends with either setPrintCommand carrying a code and message or clearPrintCommand, so connect
     * must run first and disconnect releases both fields.
     */
    /*
     * form must be set before connect or fileExists run, because both write their results through
     * form.SetTarget.
     */
    Refreshable callbackTarget;

    /**
     * Builds a factory for the default algorithm, initialises it with a null KeyStore (which by
     * the JSSE contract means the platform's default trusted certificates) and returns its first
     * trust manager for the sslMode 2 and 3 connection.
     */
    private static TrustManager defaultTrustManager() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        return tmf.getTrustManagers()[0];
    }

    /**
     * Reads ten tokens in fixed order: host, port, user, encoded password, transfer mode, sslMode,
     * key file or passphrase, host key check, result variable name and expected host key. Moving
     * or dropping one shifts every later field. On any failure the field for the chosen branch is
     * left null and code -1301 is recorded.
     */
    void connect(StateSnapshot snapshot) {
        // if we have already an open session then close it
        if (CDadosCarregados.ftpClient != null) {
            try {
                // Close errors are ignored so that a broken earlier session cannot block the new
                // one, and the field is cleared either way.
                CDadosCarregados.ftpClient.disconnect();
            } catch (Exception e) {}
            CDadosCarregados.ftpClient = null;
        }
        if (CDadosCarregados.sshFtpClient != null) {
            // The previous secure session is released through static calls, Disconnect then Free,
            // before the field is reset.
            SSHFTPClient.Disconnect();
            SSHFTPClient.Free();
            CDadosCarregados.sshFtpClient = null;
        }
        String parameter = getParameter(snapshot);
        CMyToken tk = new CMyToken(parameter, argSeparator);
        String hostName = evaluateString(tk.GetNextToken(), getVars(snapshot));
        String strPort = evaluateText(tk.GetNextToken(), getVars(snapshot));
        // The port and the other numeric fields are read with evaluateText and converted with
        // CUtil.StringToInt.
        int port = CUtil.StringToInt(strPort);
        String userName = evaluateString(tk.GetNextToken(), getVars(snapshot));
        // The password token passes through CUtil.decode with the current user name before
        // variable evaluation, so evaluation runs on the decoded text.
        String pw = CUtil.decode(tk.GetNextToken(), CDadosCarregados.userName, true);
        pw = evaluateString(pw, getVars(snapshot));
        String strTransfMode = evaluateText(tk.GetNextToken(), getVars(snapshot));
        // Only the value 2 changes behaviour later: it selects enterLocalPassiveMode() instead of
        // enterLocalActiveMode() once login and the type check have passed.
        int transferType = CUtil.StringToInt(strTransfMode);
        String strSslMode = evaluateText(tk.GetNextToken(), getVars(snapshot));
        // sslMode 2 and 3 select FTPSClient, with 3 passing true to its constructor. 4, 5
        // and 6 select SSHFTPClient, and any other value falls through to FTPClient.
        int sslMode = CUtil.StringToInt(strSslMode);
        // SSH key file (mode 5) or SSH key passphrase (mode 6)
        String strSshKey = evaluateString(tk.GetNextToken(), getVars(snapshot));
        String strSshHostKeyCheck = evaluateText(tk.GetNextToken(), getVars(snapshot));
        // Only 1 reaches SSHFTPClient.Connect as 1; any other value, for example 0 or 3, is passed
        // as 2.
        int nSshHostKeyCheck = CUtil.StringToInt(strSshHostKeyCheck);
        // The result variable name is taken as written, without evaluation. It is written only on
        // the SSHFTPClient path, with whatever Connect leaves in errorBuffer.
        String resultVarName = tk.GetNextToken();
        String strSshHostKey = evaluateString(tk.GetNextToken(), getVars(snapshot));

        try {
            if ((sslMode == 2) || (sslMode == 3)) {
                // Use SSL / TLS
                org.apache.commons.net.ftp.FTPSClient ftps;

                ftps = new org.apache.commons.net.ftp.FTPSClient("SSL", sslMode == 3);
                // The object goes into ftpClient before any call on it, so the catch block below
                // can release it if a later call throws.
                CDadosCarregados.ftpClient = ftps;
                ftps.setTrustManager(defaultTrustManager());
                ftps.setDefaultTimeout(20000);
                ftps.connect(hostName, port);
            }
            else if ((sslMode == 4) || (sslMode == 5) || (sslMode == 6)) {
             // Using Secure FileTransferProtocol
             CDadosCarregados.sshFtpClient = new SSHFTPClient();
             // Init runs before Connect. On failure, Free is called and sshFtpClient is reset so
             // that the other actions still report no active connection.
             SSHFTPClient.Init();
             String useCerts = "";
             String passPhrase = "";
             // Mode 5 turns the token into a local key path, mode 6 keeps it as the passphrase
             // given to CUtil.unescapeControlChars, and mode 4 passes both as empty strings.
             if (sslMode == 5) {
                      useCerts = CUtil.toForwardSlashes(strSshKey);
                  }
             else if (sslMode == 6) {
                      passPhrase = strSshKey;
                  }

             // The one-element array lets Connect hand back a message; it starts empty so that the
             // result variable gets an empty string if nothing is written.
             String errorBuffer[] = new String[1];
             errorBuffer[0] = "";
             boolean bConnect = SSHFTPClient.Connect(
                 hostName,port,userName,pw,useCerts,CUtil.unescapeControlChars(passPhrase),
                     nSshHostKeyCheck == 1 ? 1 : 2,errorBuffer,strSshHostKey);
             if (!bConnect) {
                      // The result variable gets errorBuffer[0], while the recorded -1301 error
                      // carries GetLastErrorMsg instead.
                      form.SetTarget(resultVarName, errorBuffer[0], true, true, getVars(snapshot));
                      CDadosCarregados.setPrintCommand(getErrorState(snapshot),-1301,SSHFTPClient.GetLastErrorMsg(),"1.2235",snapshot.index);
                      SSHFTPClient.Free();
                      CDadosCarregados.sshFtpClient = null;
                      return;
                  }
              // On success ftpMode is fixed at 2, so later remote paths always use forward
              // slashes. The return skips every step below, since they act only on ftpClient.
              form.SetTarget(resultVarName, errorBuffer[0], true, true, getVars(snapshot));
              CDadosCarregados.ftpMode = 2;
              CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
              return;
            }
            // else use plain FTP
            else {
              // The value 20000 is passed to setDataTimeout both before and after connect(hostName, port), so the
              // call is repeated once the connection exists.
              CDadosCarregados.ftpClient = new org.apache.commons.net.ftp.FTPClient();
              org.apache.commons.net.ftp.FTPClient client = CDadosCarregados.ftpClient;
              client.setDefaultTimeout(20000);
              client.setConnectTimeout(20000);
              client.setDataTimeout(20000);
              client.connect(hostName, port);
              client.setDataTimeout(20000);
            }
            // From here both ftpClient branches share the same sequence of checks. Each failing
            // step closes the session, clears the field and records -1301 with its own message.
            int reply = CDadosCarregados.ftpClient.getReplyCode();
            if(!org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(reply)) {
                try {CDadosCarregados.ftpClient.disconnect();} catch (Exception e) {}
                CDadosCarregados.ftpClient = null;
                CDadosCarregados.setPrintCommand(getErrorState(snapshot),-1301,"Error connecting to FTP server!\r\nFTP server refused connection.","1.422",snapshot.index);
                return;
            }
            if (!CDadosCarregados.ftpClient.login(userName, pw))  {
                CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1301,"Error connecting to FTP server!\r\nLogin error.\r\n" + CDadosCarregados.ftpClient.getReplyString(), "1.1663", snapshot.index);
                try {CDadosCarregados.ftpClient.disconnect();} catch (Exception e) {}
                CDadosCarregados.ftpClient = null;
                return;
            }
            // For sslMode 2 and 3, two more replies must pass the same isPositiveCompletion test as the first
            // reply, after execPBSZ(0L) and after execPROT("P"). The error messages name these steps PBSZ 0 and
            // PROT P.
            if ((sslMode == 2) || (sslMode == 3)){
                org.apache.commons.net.ftp.FTPSClient ftps = (org.apache.commons.net.ftp.FTPSClient) CDadosCarregados.ftpClient;
                ftps.execPBSZ(0L);
                reply = ftps.getReplyCode();
                if (!org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(reply)) {
                    try {ftps.disconnect();} catch (Exception e) {}
                    CDadosCarregados.ftpClient = null;
                    CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1301,"Error connecting to FTP server!\r\nFTP server refused PBSZ 0 command.","1.1940",snapshot.index);
                    return;
                }
                ftps.execPROT("P");
                reply = ftps.getReplyCode();
                if (!org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(reply)) {
                    try {ftps.disconnect();} catch (Exception e) {}
                    CDadosCarregados.ftpClient = null;
                    CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1301,"Error connecting to FTP server!\r\nFTP server refused PROT P command.","1.1941",snapshot.index);
                    return;
                }
            }
            // A false result from setFileType(2) is reported as the binary transfer type error, and the
            // session is dropped.
            if (!CDadosCarregados.ftpClient.setFileType(2)) {
                CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1301,"Error connecting to FTP server!\r\nError setting transfer type to binary.\r\n" + CDadosCarregados.ftpClient.getReplyString(), "1.1664", snapshot.index);
                try {CDadosCarregados.ftpClient.disconnect();} catch (Exception e) {}
                CDadosCarregados.ftpClient = null;
                return;
            }
            if (transferType == 2) {
                CDadosCarregados.ftpClient.enterLocalPassiveMode();
            }
            else
               CDadosCarregados.ftpClient.enterLocalActiveMode();
        } catch (Exception e) {
            // Any exception thrown in the try block, from any branch, lands here. disconnect() is wrapped
            // in its own try so that a null ftpClient does not throw again.
            CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1301,"Error connecting to FTP server!\r\n" +
                e.getMessage(), "1.421", snapshot.index);
            try {CDadosCarregados.ftpClient.disconnect();} catch (Exception e2) {}
            CDadosCarregados.ftpClient = null;
            return;
        }
        String systStr = "";
        try {
            // getSystemType() can throw after a successful login; in that case the session is still discarded
            // so no half-ready connection remains.
            systStr = CDadosCarregados.ftpClient.getSystemType();
        } catch (Exception e) {
            CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1301,"Error connecting to FTP server!\r\n" + e.getMessage(), "1.1191", snapshot.index);
            try {CDadosCarregados.ftpClient.disconnect();} catch (Exception e2) {}
            CDadosCarregados.ftpClient = null;
            return;
        }
        if (systStr == null) {
            CDadosCarregados.ftpMode = 0;   // unknown FTP server type
        } else {
            // The backslash test runs first, so a string holding both characters gives ftpMode 1.
            // One holding only a slash gives 2, and neither character or null gives 0, which
            // leaves later paths unchanged.
            if (systStr.indexOf('\\') >= 0) {
                CDadosCarregados.ftpMode = 1;
            } else if (systStr.indexOf('/') >= 0) {
                CDadosCarregados.ftpMode = 2;
            }
            else
                CDadosCarregados.ftpMode = 0;   // unknown FTP server type
        }
        // The error state is cleared only after ftpMode is known, so a reported success always
        // comes with a path style.
        CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
    }

    /**
     * logout() is tried before disconnect(), each in its own try so that a failure of the first still lets the
     * second run. Both connection fields end null, and calling this with no connection does
     * nothing.
     */
    void disconnect(int exitReason) {
        if (CDadosCarregados.ftpClient != null) {
            try {
                CDadosCarregados.ftpClient.logout();
            } catch (Exception e) {}
            try {
                CDadosCarregados.ftpClient.disconnect();
            } catch (Exception e) {}
            CDadosCarregados.ftpClient = null;
        }
        if (CDadosCarregados.sshFtpClient != null) {
            // force disconnection
            SSHFTPClient.Disconnect();
            SSHFTPClient.Free();
            CDadosCarregados.sshFtpClient = null;
        }
    }

    /**
     * The whole parameter is one evaluated path, not tokens. With ftpMode 1, "a/b" becomes "a\b";
     * with 2, "a\b" becomes "a/b"; with 0 it stays as given.
     */
    void changeDirectory(StateSnapshot snapshot) {
        if ((CDadosCarregados.ftpClient == null) && (CDadosCarregados.sshFtpClient==null)) {
            CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1303, "No active connection!", "1.423", snapshot.index);
            return;
        }
        String parameter = getParameter(snapshot);
        parameter = evaluateString(parameter, getVars(snapshot));
        if (CDadosCarregados.ftpMode == 1) {
            parameter = parameter.replace('/','\\');
        } else if (CDadosCarregados.ftpMode == 2) {
            parameter = parameter.replace('\\','/');
        }
        if (CDadosCarregados.sshFtpClient != null) {
           // On the SSHFTPClient path, failures record -1304 with GetLastErrorMsg and the
           // ftpClient code below is never reached.
           if (!SSHFTPClient.ChangeDirectory(parameter)) {
                  String errmsg = SSHFTPClient.GetLastErrorMsg();
                  CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, errmsg, "1.2236", snapshot.index);
                  return;
              }
          CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
          return;
        }
        // else it is using plain FTP
        try {
            // A false result records -1304 with the text from getReplyString(), and an IOException records the
            // same code with its own message.
            if (!CDadosCarregados.ftpClient.changeWorkingDirectory(parameter)) {
                CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, "Error defining current working directory!\r\n" + CDadosCarregados.ftpClient.getReplyString(), "1.424", snapshot.index);
                return;
            }
        } catch (IOException e) {
            CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, "Error defining current working directory!\r\n" + e.getMessage(), "1.1665", snapshot.index);
            return;
        }
        CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
    }

    /**
     * Tokens are remote source, local destination and overwrite mode. Only the source gets the
     * separator rewrite; the destination goes through CUtil.toForwardSlashes.
     */
    void downloadFile(StateSnapshot snapshot) {
        if ((CDadosCarregados.ftpClient == null) && (CDadosCarregados.sshFtpClient==null)) {
            CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1303, "No active connection!", "1.425", snapshot.index);
            return;
        }
        String parameter = getParameter(snapshot);
        CMyToken tk = new CMyToken(parameter, argSeparator);
        String sourceFileName = evaluateString(tk.GetNextToken(), getVars(snapshot));
        String destinationFileName = evaluateString(tk.GetNextToken(), getVars(snapshot));
        String overwriteMode = evaluateText(tk.GetNextToken(), getVars(snapshot));
        if (CDadosCarregados.ftpMode == 1) {
            sourceFileName = sourceFileName.replace('/','\\');
        } else if (CDadosCarregados.ftpMode == 2) {
            sourceFileName = sourceFileName.replace('\\','/');
        }
        destinationFileName = CUtil.toForwardSlashes(destinationFileName);
        // Only the exact text "1" means overwrite, so values such as "true" keep this check. The
        // check runs for both connection types before any transfer starts.
        if (!overwriteMode.equals("1")) { // if don't force even if file exists
            if (new File(destinationFileName).exists()) {
                CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, "Destination file already exists!", "1.1666", snapshot.index);
                return;
            }
        }
        if (CDadosCarregados.sshFtpClient != null) {
              // SSHFTPClient also receives the overwrite flag, although an existing local file has
              // already stopped the call unless the mode is "1".
              if (!SSHFTPClient.GetFile(sourceFileName,destinationFileName,overwriteMode.equals("1"))) {
                  String errmsg = SSHFTPClient.GetLastErrorMsg();
                  CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, errmsg, "1.2237", snapshot.index);
                  return;
              }
           CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
           return;
        }
        FileOutputStream fout = null;
        try {
            // FileOutputStream truncates an existing file, so when the mode is "1" the old
            // contents are gone before the transfer starts.
            fout = new FileOutputStream(destinationFileName);
        } catch (FileNotFoundException e) {
            CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, "Error opening destiation file!\r\n" + e.getMessage(), "1.1667", snapshot.index);
            return;
        }
       // defines 1 mb of buffer
        try {
          // A failure here is ignored and the transfer goes ahead.
          CDadosCarregados.ftpClient.setBufferSize(1024*1024);
        } catch (Exception e) {}
        try {
            // On a false result or an exception the stream is closed and the destination deleted,
            // so a failed download leaves no file, even one that existed before with overwrite
            // set.
            if (!CDadosCarregados.ftpClient.retrieveFile(sourceFileName, fout)) {
                CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, "Error retrieving file from FTP server!\r\n" + CDadosCarregados.ftpClient.getReplyString(), "1.426", snapshot.index);
                try {fout.close();} catch (Exception e) {}
                (new File(destinationFileName)).delete();
                return;
            }
        } catch (Exception e) {
            CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, "Error retrieving file from FTP server!\r\n" + e.getMessage(), "1.1668", snapshot.index);
            try {fout.close();} catch (Exception e2) {}
            (new File(destinationFileName)).delete();
            return;
        }
        try {
            // A failure while flushing or closing is reported with -1304, but the downloaded file
            // is kept.
            fout.flush();
            fout.close();
        } catch (Exception e) {
            CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, "Error closing destination file!\r\n" + e.getMessage(), "1.1669", snapshot.index);
            return;
        }
        CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
    }

    /**
     * Mirrors downloadFile with the roles swapped: the remote destination gets the separator
     * rewrite, and the local source goes through CUtil.toForwardSlashes.
     */
    void uploadFile(StateSnapshot snapshot) {
        if ((CDadosCarregados.ftpClient == null) && (CDadosCarregados.sshFtpClient == null)) {
            CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1303, "No active connection!", "1.427", snapshot.index);
            return;
        }
        String parameter = getParameter(snapshot);
        CMyToken tk = new CMyToken(parameter, argSeparator);
        String sourceFileName = evaluateString(tk.GetNextToken(), getVars(snapshot));
        String destinationFileName = evaluateString(tk.GetNextToken(), getVars(snapshot));
        String overwriteMode = evaluateText(tk.GetNextToken(), getVars(snapshot));
        if (CDadosCarregados.ftpMode == 1) {
            destinationFileName = destinationFileName.replace('/','\\');
        } else if (CDadosCarregados.ftpMode == 2) {
            destinationFileName = destinationFileName.replace('\\','/');
        }
        sourceFileName = CUtil.toForwardSlashes(sourceFileName);
        if (CDadosCarregados.sshFtpClient != null) {
              if (!SSHFTPClient.PutFile(sourceFileName,destinationFileName,overwriteMode.equals("1"))) {
                  String errmsg = SSHFTPClient.GetLastErrorMsg();
                  CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, errmsg, "1.2238", snapshot.index);
                  return;
              }
         CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
         return;
        }
        // control star for sending only if file not exists
        if (!overwriteMode.equals("1")) {
            CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
            org.apache.commons.net.ftp.FTPFile[] existingFiles = null;
            try {
                // If listing the destination throws, the upload is abandoned with -1304 before the
                // local file is opened.
                existingFiles = CDadosCarregados.ftpClient.listFiles(destinationFileName);
            } catch (Exception e) {
                CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, "Error checking if destination file already exists!\r\n" + e.getMessage(), "1.1670", snapshot.index);
                return;
            }
            // A non-empty array from listFiles() counts as an existing file and blocks the upload. A null
            // or empty array lets it proceed.
            if ((existingFiles != null) && (existingFiles.length > 0)) {
                CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, "File already exists!", "1.428", snapshot.index);
                return;
            }
        }
        FileInputStream fin = null;
        try {
            // Failing to open the local source is reported before any remote change, so nothing is
            // sent.
            fin = new FileInputStream(sourceFileName);
        } catch (Exception e) {
            CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, "Error opening source file!\r\n" + e.getMessage(), "1.1671", snapshot.index);
            return;
        }
        try {
          CDadosCarregados.ftpClient.setBufferSize(1024*1024);
        } catch (Exception e) {}
        try {
            // On failure only the local stream is closed; nothing on the server is removed.
            if (!CDadosCarregados.ftpClient.storeFile(destinationFileName, fin)) {
                CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, "Error sending file to server!\r\n" + CDadosCarregados.ftpClient.getReplyString(), "1.429", snapshot.index);
                try {fin.close();} catch (Exception e) {}
                return;
            }
        } catch (Exception e) {
            CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, "Error sending file to server!\r\n" + e.getMessage(), "1.1672", snapshot.index);
            try {fin.close();} catch (Exception e2) {}
            return;
        }
        try {
            // Close errors after a successful send are ignored, and success is still recorded.
            fin.close();
        } catch (Exception e) {}
        CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
    }

    /**
     * Returns true when the check itself ran, whatever the answer, after writing "1" or "0" to the
     * variable named by the second token. That name is used without evaluation. Returns false when
     * an error was recorded, leaving the variable untouched.
     */
    boolean fileExists(StateSnapshot snapshot) {
        if ((CDadosCarregados.ftpClient == null) && (CDadosCarregados.sshFtpClient==null)) {
            CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1303, "No active connection!", "1.430", snapshot.index);
            return false;
        }
        String parameter = getParameter(snapshot);
        CMyToken tk = new CMyToken(parameter, argSeparator);
        String remoteFileName = evaluateString(tk.GetNextToken(), getVars(snapshot));
        String varName = tk.GetNextToken();
        if (CDadosCarregados.ftpMode == 1) {
            remoteFileName = remoteFileName.replace('/','\\');
        } else if (CDadosCarregados.ftpMode == 2) {
            remoteFileName = remoteFileName.replace('\\','/');
        }
        if (CDadosCarregados.sshFtpClient != null) {
           // FileExists reports the answer through bEx[0]; its return value only tells whether the
           // check ran.
           boolean bEx[] = new boolean[1];
           if (!SSHFTPClient.FileExists(remoteFileName,bEx)) {
                  String errmsg = SSHFTPClient.GetLastErrorMsg();
                  CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, errmsg, "1.1945", snapshot.index);
                  return false;
              }
              String fileExists = "0";
              if (bEx[0]) {
                  fileExists = "1";
              }
              form.SetTarget(varName, fileExists, false, false, getVars(snapshot));
              CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
              return true;
          }
       // otherwise it is using plain FTP connection
        org.apache.commons.net.ftp.FTPFile[] existingFiles;
        try {
            existingFiles = CDadosCarregados.ftpClient.listFiles(remoteFileName);
        } catch (Exception e) {
            CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, "Error checking if file exists!\r\n" + e.getMessage(), "1.432", snapshot.index);
            return false;
        }
        String fileExists = "0";
        // As in uploadFile, a non-empty listing means the file exists, and a null or empty one
        // gives "0".
        if ((existingFiles != null) && (existingFiles.length > 0)) {
            fileExists = "1";
        }
        form.SetTarget(varName, fileExists, false, false, getVars(snapshot));
        CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
        return true;
    }

    /**
     * Takes one evaluated path like changeDirectory, with the same separator rewrite, then calls
     * MyCreateDirectory on SSHFTPClient or makeDirectory() on ftpClient.
     */
    void createFtpDirectory(StateSnapshot snapshot) {
        if ((CDadosCarregados.ftpClient == null) && (CDadosCarregados.sshFtpClient==null)) {
            CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1303, "No active connection!", "1.447", snapshot.index);
            return;
        }
        String parameter = getParameter(snapshot);
        parameter = evaluateString(parameter, getVars(snapshot));
        if (CDadosCarregados.ftpMode == 1) {
            parameter = parameter.replace('/','\\');
        } else if (CDadosCarregados.ftpMode == 2) {
            parameter = parameter.replace('\\','/');
        }
        if (CDadosCarregados.sshFtpClient != null) {
           if (!SSHFTPClient.MyCreateDirectory(parameter)) {
                  String errmsg = SSHFTPClient.GetLastErrorMsg();
                  CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, errmsg, "1.2239", snapshot.index);
                  return;
              }
          CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
          return;
        }
        // else it is using plain FTP
        try {
            if (!CDadosCarregados.ftpClient.makeDirectory(parameter)) {
                CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, "Error creating directory in FTP server!\r\n" + CDadosCarregados.ftpClient.getReplyString(), "1.448", snapshot.index);
                return;
            }
        } catch (Exception e) {
            CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, "Error creating directory in FTP server!\r\n" + e.getMessage(), "1.1673", snapshot.index);
            return;
        }
        CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
    }

    /**
     * The path goes through CUtil.toForwardSlashes before the separator rewrite. On SSHFTPClient,
     * files and directories share one call; on ftpClient, a trailing separator picks directory
     * removal.
     */
    void deleteFtpFile(StateSnapshot snapshot) {
        if ((CDadosCarregados.ftpClient == null) && (CDadosCarregados.sshFtpClient == null)) {
            CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1303, "No active connection!", "1.449", snapshot.index);
            return;
        }
        String parameter = getParameter(snapshot);
        parameter = evaluateString(parameter, getVars(snapshot));
        parameter = CUtil.toForwardSlashes(parameter);
        if (CDadosCarregados.ftpMode == 1) {
            parameter = parameter.replace('/','\\');
        } else if (CDadosCarregados.ftpMode == 2) {
            parameter = parameter.replace('\\','/');
        }
        if (CDadosCarregados.sshFtpClient != null) {
           if (!SSHFTPClient.DeleteFileDirectory(parameter)) {
                  String errmsg = SSHFTPClient.GetLastErrorMsg();
                  CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, errmsg, "1.2240", snapshot.index);
                  return;
              }
          CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
            return;
        }
        // else it is using plain FTP; a trailing separator means a directory
        if (((CDadosCarregados.ftpMode == 2) && parameter.endsWith("/")) ||
            ((CDadosCarregados.ftpMode != 2) && parameter.endsWith("\\"))) {
            // The trailing-separator test depends on ftpMode. For example, with ftpMode 2, "docs/"
            // takes the directory branch; with ftpMode 0, "docs/" is not rewritten and does not
            // end in a backslash, so it takes the file branch.
            try {
                if (!CDadosCarregados.ftpClient.removeDirectory(parameter)) {
                    CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, "Error removing directory in FTP server!\r\n" + CDadosCarregados.ftpClient.getReplyString(), "1.450", snapshot.index);
                    return;
                }
            } catch (Exception e) {
                CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, "Error removing directory in FTP server!\r\n" + e.getMessage(), "1.1674", snapshot.index);
                return;
            }
        } else {
            try {
                // This branch handles every path without a trailing separator, and its errors use
                // the file-removal message.
                if (!CDadosCarregados.ftpClient.deleteFile(parameter)) {
                    CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, "Error removing file in FTP server!\r\n" + CDadosCarregados.ftpClient.getReplyString(), "1.451", snapshot.index);
                    return;
                }
            } catch (Exception e) {
                CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, "Error removing file in FTP server!\r\n" + e.getMessage(), "1.1675", snapshot.index);
                return;
            }
        }
        CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
    }

    /**
     * Tokens are the old and new paths. Both get the same separator rewrite so they share one
     * style, then RenameFile or rename(from, to) performs the rename.
     */
    void renameFtpFile(StateSnapshot snapshot) {
        if ((CDadosCarregados.ftpClient == null) && (CDadosCarregados.sshFtpClient == null)) {
            CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1303, "No active connection!", "1.452", snapshot.index);
            return;
        }
        String parameter = getParameter(snapshot);
        CMyToken tk = new CMyToken(parameter, argSeparator);
        String from = evaluateString(tk.GetNextToken(), getVars(snapshot));
        String to = evaluateString(tk.GetNextToken(), getVars(snapshot));
        if (CDadosCarregados.ftpMode == 1) {
            from = from.replace('/','\\');
            to = to.replace('/','\\');
        } else if (CDadosCarregados.ftpMode == 2) {
            from = from.replace('\\','/');
            to = to.replace('\\','/');
        }
        if (CDadosCarregados.sshFtpClient != null) {
           if (!SSHFTPClient.RenameFile(from,to)) {
                  String errmsg = SSHFTPClient.GetLastErrorMsg();
                  CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, errmsg, "1.2241", snapshot.index);
                  return;
              }
           CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
           return;
        }
        // else it is using plain FTP
        try {
            // A false result records -1304 with getReplyString() text, and an exception records the same code
            // with its message. Success clears the error state.
            if (!CDadosCarregados.ftpClient.rename(from, to)) {
                CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, "Error renaming file in FTP server!\r\n" + CDadosCarregados.ftpClient.getReplyString(), "1.453", snapshot.index);
                return;
            }
        } catch (Exception e) {
            CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, "Error renaming file in FTP server!\r\n" + e.getMessage(), "1.1676", snapshot.index);
            return;
        }
        CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
    }

/*
 * Runs script commands that list remote files, open and close SMTP and POP3 sessions, and send
 * mail, and reports each outcome through the print-command error state that CDadosCarregados keeps
 * for the command. Each command method splits its parameter string on argSeparator and evaluates
 * the tokens against the command's variables. It then works on static connection fields shared in
 * CDadosCarregados: ftpClient or sshFtpClient for listings, smtpClient for the SMTP client and
 * pop3Client for the POP3 client. connectSmtp must store a client in smtpClient before sendMail
 * can use it, and disconnectSmtp clears it; connectPop3 and disconnectPop3 manage pop3Client the
 * same way. Listing results go back to the script through form targets.
 */
/**
 * Reads five arguments in order: directory mask, recursion flag, target for the joined names,
 * target for the count, and the text placed between names (held in sFilesToIgnore). Only the
 * targets and the count are left unevaluated, because SetTarget resolves them itself. If
 * collectFiles fails it has already recorded the error, so neither target is written.
 */
void listSftpFiles(StateSnapshot command)
{
   CMyToken args;
   String sDirectory, sTargetFile, sTargetCount, sFilesToIgnore;
   StringHolder sCommand;
   IntHolder nFileCount;
   boolean bSubdirs;
   
   // Either connection kind is enough here; collectFiles prefers sshFtpClient when both are set.
   if (CDadosCarregados.ftpClient == null && CDadosCarregados.sshFtpClient == null) {
      CDadosCarregados.setPrintCommand(getErrorState(command),-1303,"No active connection!","1.774",command.index);
   } else {
      args = new CMyToken(getParameter(command),argSeparator);
      sDirectory = evaluateString(args.GetNextToken(),getVars(command));
      // Recursion is enabled only when the flag evaluates to exactly 1.
      bSubdirs = (CUtil.StringToLong(evaluateText(args.GetNextToken(),getVars(command))) == 1);
      sTargetFile = args.GetNextToken();
      sTargetCount = args.GetNextToken();
      sFilesToIgnore = CUtil.unescapeControlChars(evaluateString(args.GetNextToken(),getVars(command)));
      // An empty separator becomes a carriage return, so that names stay apart: files a and b then
      // join as "a\rb".
      if (sFilesToIgnore.equals("")) {
         sFilesToIgnore = "\r";
      }
      sCommand = new StringHolder("");
      nFileCount = new IntHolder(0);
      // ftpMode picks the path style: 1 turns forward slashes into backslashes, 2 turns
      // backslashes into forward slashes, and any other value leaves the directory as typed.
      if (CDadosCarregados.ftpMode == 1) {
         sDirectory = sDirectory.replace('/', '\\');
      } else if (CDadosCarregados.ftpMode == 2) {
         sDirectory = sDirectory.replace('\\', '/');
      }
      // The holders start at 0 and empty because every recursive level of collectFiles adds to the
      // same two objects.
      if (collectFiles(nFileCount, sCommand, sDirectory, "", bSubdirs, sFilesToIgnore, command)) {
         form.SetTarget(sTargetFile,sCommand.value,true,true,getVars(command));
         form.SetTarget(sTargetCount,CUtil.IntToString(nFileCount.value),true,false,getVars(command));
         CDadosCarregados.clearPrintCommand(getErrorState(command));
      }
   }
}

/**
 * Appends each matching file name, prefixed with sPrefix (the relative path of the current
 * subdirectory), to sCommand and bumps nFileCount, then recurses into subdirectories when bSubdirs
 * is set. The first listing failure records error -1304 and returns false, which makes every
 * enclosing level return false too. Names gathered before the failure stay in the holders.
 */
boolean collectFiles(IntHolder nFileCount, StringHolder sCommand, String sDirectory, String sPrefix, 
      boolean bSubdirs, String sFilesToIgnore, StateSnapshot command)
{
  if (CDadosCarregados.sshFtpClient != null) {
     // ListFiles reports through one-element arrays; the loop below reads sFiles[0] as a
     // '*'-separated list holding nFiles[0] names.
     int[] nFiles = new int[1];
     nFiles[0] = 0;
     String[] sFiles = new String[1];
     sFiles[0] = "";
     int[] nSubdirs = new int[1];
     nSubdirs[0] = 0;
     String[] sSubdirs = new String[1];
     sSubdirs[0] = "";
     if (!SSHFTPClient.ListFiles(sDirectory,sFiles,nFiles,sSubdirs,nSubdirs,"*")) {
        CDadosCarregados.setPrintCommand(getErrorState(command), -1304,"Error listing files!\r\n" + SSHFTPClient.GetLastErrorMsg(), "1.2242",getOrder(command));
        return false;
     }
     for (int i = 0; i < nFiles[0]; i++) {
        nFileCount.value += 1;
        // The first name is stored with no leading separator and later ones follow sFilesToIgnore.
        // With prefix "sub/", files x and y and separator \r, the text becomes "sub/x" and then
        // "sub/x\rsub/y".
        if (nFileCount.value == 1) {
           sCommand.value = (sPrefix + CUtil.getField(sFiles[0], i, '*'));
        } else {
           sCommand.value = (sCommand.value + sFilesToIgnore + sPrefix + CUtil.getField(sFiles[0], i, '*'));
        }
     }
     if (bSubdirs) {
        sFiles = new String[1];
        sFiles[0] = "";
        nFiles = new int[1];
        nFiles[0] = 0;
        // sFiles and nFiles are reset and passed in the positions that took subdirectory data in
        // the first call; the loop below treats what they return as subdirectory names.
        if (!SSHFTPClient.ListFiles(sPrefix,sSubdirs,nSubdirs,sFiles,nFiles,"*")) {
           CDadosCarregados.setPrintCommand(getErrorState(command), -1304,"Error listing files!\r\n" + SSHFTPClient.GetLastErrorMsg(), "1.2243",getOrder(command));
           return false;
        }
        for (int k = 0; k < nFiles[0]; k++) {
           String sSubdir = CUtil.getField(sFiles[0], k, '*');
           String sSubPrefix;
           if (sSubdir != "") {
              int nSeparator;
              if (CDadosCarregados.ftpMode == 2) {
                 nSeparator = sDirectory.lastIndexOf('/');
              } else {
                 nSeparator = sDirectory.lastIndexOf('\\');
              }
              // When the mask contains a path separator, the subdirectory name is spliced in after
              // it. The result is CUtil.left up to and including that separator, then the name,
              // then the rest from nSeparator on.
              if (nSeparator >= 0) {
                 if (CDadosCarregados.ftpMode == 2) {
                    sSubPrefix = (sPrefix + sSubdir + "/");
                 } else {
                    sSubPrefix = (sPrefix + sSubdir + "\\");
                 }
                 if (!collectFiles(nFileCount,sCommand, CUtil.left(sDirectory,nSeparator + 1) + sSubdir + CUtil.substringFrom(sDirectory,nSeparator), sSubPrefix, bSubdirs, sFilesToIgnore, command)) {
                    return false;
                 }
              } else {
                 String sSubDirectory;
                 if (CDadosCarregados.ftpMode == 2) {
                    sSubDirectory = (sSubdir + "/" + sDirectory);
                    sSubPrefix = (sPrefix + sSubdir + "/");
                 } else {
                    sSubDirectory = (sSubdir + "\\" + sDirectory);
                    sSubPrefix = (sPrefix + sSubdir + "\\");
                 }
                 if (!collectFiles(nFileCount,sCommand, sSubDirectory, sSubPrefix, bSubdirs, sFilesToIgnore, command)) {
                    return false;
                 }
              }
           }
        }
     }
  } else {
    // Taken only when sshFtpClient is null; this branch lists the path in sPrefix and uses
    // sDirectory purely as the name mask.
    org.apache.commons.net.ftp.FTPFile[] files;
     try {
        files = CDadosCarregados.ftpClient.listFiles(sPrefix);
     } catch (Exception ex) {
        CDadosCarregados.setPrintCommand(getErrorState(command), -1304,"Error listing files!\r\n" + ex.getMessage(), "1.772",getOrder(command));
        return false;
     }
     // Turn the wildcard mask into a regular expression
     String sPattern = sDirectory.replace("?",".?");
     // '?' must be replaced before '*', because the '*' replacement adds a '?' that would
     // otherwise be rewritten again. For example, "*.t?t" becomes "*.t.?t" and then ".*?.t.?t".
     // String.matches must match the whole name.
     sPattern = sPattern.replace("*",".*?");
     if (files != null) {
        for (int i = 0; i < files.length; i++) {
           // The "." and ".." entries never count, even when the mask would match them.
           if ((files[i].isFile()) && (!files[i].getName().equals("."))) {
              if (!files[i].getName().equals("..")) {
                 try {
                    // If the mask holds characters that make the pattern invalid, matches throws,
                    // and the empty catch leaves that name uncounted.
                    if (files[i].getName().matches(sPattern)) {
                       nFileCount.value += 1;
                       if (nFileCount.value == 1) {
                          sCommand.value = (sPrefix + files[i].getName());
                       } else {
                          sCommand.value = (sCommand.value + sFilesToIgnore + sPrefix + files[i].getName());
                       }
                    }
                 } catch (Exception localException1) {}
              }
           }
        }
     }
     // Recursion keeps the same sDirectory mask and only extends sPrefix, so the mask is tested
     // against plain names at every depth. For example, subdir "a" under prefix "" with ftpMode 2
     // recurses with prefix "a/".
     if (bSubdirs) {
       org.apache.commons.net.ftp.FTPFile[] subdirs;
        try {
           subdirs = CDadosCarregados.ftpClient.listDirectories(sPrefix);
        } catch (Exception ex) {
           CDadosCarregados.setPrintCommand(getErrorState(command), -1304,"Error listing directories!\r\n" + ex.getMessage(), "1.773",getOrder(command));
           return false;
        }
        if (subdirs != null) {
           for (int i = 0; i < subdirs.length; i++) {
              // Skipping "." and ".." keeps the recursion from revisiting the current or parent
              // directory without end.
              if ((subdirs[i].isDirectory()) && (!subdirs[i].getName().equals(".")) && (!subdirs[i].getName().equals(".."))) {
                 String sSubPrefix;
                 if (CDadosCarregados.ftpMode == 2) {
                    sSubPrefix = (sPrefix + subdirs[i].getName() + "/");
                 } else {
                    sSubPrefix = (sPrefix + subdirs[i].getName() + "\\");
                 }
                 if (!collectFiles(nFileCount,sCommand, sDirectory, sSubPrefix, bSubdirs, sFilesToIgnore, command)) {
                    return false;
                 }
              }
           }
        }
     }
  }
  return true;
}

/**
 * Opens an SMTP session from six arguments: host, port, user name, encoded password, a TLS flag
 * and bTlsStart. Each flag is true only for the text "1". On success the client is stored in
 * smtpClient and the error state is cleared; every failure reports -1401 with the server reply or
 * the exception message.
 */
void connectSmtp(StateSnapshot command)
{
   String sHost, sUsername, sPassword;
   CMyToken args;
   int nCode, order, nPort;
   org.apache.commons.net.smtp.AuthenticatingSMTPClient sslSmtp;
   
   org.apache.commons.net.smtp.SMTPClient smtp;
   boolean bTls;
   if (CDadosCarregados.smtpClient != null) {
      try {
         CDadosCarregados.smtpClient.logout();
      } catch (Exception localException) {}
      try {
         CDadosCarregados.smtpClient.disconnect();
      } catch (Exception localException1) {}
      // smtpClient is cleared before connecting and assigned only on success, so a failed connect
      // always leaves it null.
      CDadosCarregados.smtpClient = null;
   }
   smtp = null;
   order = command.index;
   args = new CMyToken(getParameter(command),argSeparator);
   sHost = evaluateString(args.GetNextToken(),getVars(command));
   nPort = CUtil.StringToInt(evaluateText(args.GetNextToken(),getVars(command)));
   sUsername = evaluateString(args.GetNextToken(),getVars(command));
   // The raw password token goes through CUtil.decode with the current userName before it
   // is evaluated.
   sPassword = evaluateString(CUtil.decode(args.GetNextToken(), CDadosCarregados.userName, true),getVars(command));
   bTls = (evaluateText(args.GetNextToken(),getVars(command)).equals("1"));
   boolean bTlsStart = (evaluateText(args.GetNextToken(),getVars(command)).equals("1"));
   // A port of 0 falls back to 25 in every mode, unlike connectPop3, which picks its default by
   // TLS flag.
   if (nPort == 0) {
      nPort = 25;
   }
   if (bTls) {
      // With TLS but no credentials a plain SMTPSClient is used and no login is made; with any
      // credential the AuthenticatingSMTPClient branch logs in with LOGIN.
      if ((sUsername.equals("")) && (sPassword.equals(""))) {
         org.apache.commons.net.smtp.SMTPSClient plainChannel = new org.apache.commons.net.smtp.SMTPSClient();
         try {
            plainChannel.setDefaultTimeout(10000);
            plainChannel.connect(sHost,nPort);
            nCode = plainChannel.getReplyCode();
            if (!org.apache.commons.net.smtp.SMTPReply.isPositiveCompletion(nCode)) {
               plainChannel.disconnect();
               CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\nSMTP server refused connection.\r\n" + plainChannel.getReplyString(),"1.1682",order);
               return;
            }
            if (!plainChannel.login("localhost")) {
               plainChannel.disconnect();
               CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\nError sending hello.\r\n" + plainChannel.getReplyString(),"1.1683",order);
               return;
            }
            // execTLS() is called only when bTlsStart is set, and a false result closes the client and
            // reports a TLS error.
            if ((bTlsStart) && (!plainChannel.execTLS())) {
               plainChannel.disconnect();
               CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\nError in TLS.\r\n" + plainChannel.getReplyString(),"1.1684",order);
               return;
            }
         } catch (Exception ex) {
            try {
               plainChannel.disconnect();
            } catch (Exception localException2) {}
            CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\n" + ex.getMessage(),"1.1685",order);
            return;
         }
         CDadosCarregados.smtpClient = plainChannel;
      }
      else {
         try {
            // With bTlsStart the client is built without implicit TLS and later runs execTLS();
            // otherwise the ("TLS", true) constructor makes it implicit, so TLS starts during
            // connect.
            if (bTlsStart) {
               sslSmtp = new org.apache.commons.net.smtp.AuthenticatingSMTPClient();
            } else {
               sslSmtp = new org.apache.commons.net.smtp.AuthenticatingSMTPClient("TLS",true);
            }
         } catch (Exception ex) {
            CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\n" + ex.getMessage(),"1.1677",order);
            return;
         }
         try {
            sslSmtp.setConnectTimeout(15000);
            sslSmtp.setDefaultTimeout(15000);
            sslSmtp.connect(sHost,nPort);
            nCode = sslSmtp.getReplyCode();
            if (!org.apache.commons.net.smtp.SMTPReply.isPositiveCompletion(nCode)) {
               CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\nSMTP server refused connection.\r\n" + sslSmtp.getReplyString(),"1.1678",order);
               sslSmtp.disconnect();
               return;
            }
            nCode = sslSmtp.ehlo("localhost");
            // Hello must return exactly 250. In the bTlsStart path it is sent a second time after
            // execTLS() succeeds, before auth.
            if (nCode != 250) {
               CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\nError sending hello.\r\n" + sslSmtp.getReplyString(),"1.1679",order);
               sslSmtp.disconnect();
               return;
            }
            if (bTlsStart) {
               if (!sslSmtp.execTLS()) {
                  CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\nError in TLS.\r\n" + sslSmtp.getReplyString(),"1.1681",order);
                  sslSmtp.disconnect();
                  return;
               }

               nCode = sslSmtp.ehlo("localhost");
               if (nCode != 250) {
                  CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\nError sending hello.\r\n" + sslSmtp.getReplyString(),"1.1923",order);
                  sslSmtp.disconnect();
                  return;
               }
            }
            if (!sslSmtp.auth(org.apache.commons.net.smtp.AuthenticatingSMTPClient.AUTH_METHOD.LOGIN,sUsername,sPassword)) {
               CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\nLogin error.\r\n" + sslSmtp.getReplyString(),"1.1680",order);
               sslSmtp.disconnect();
               return;
            }
         } catch (Exception ex) {
            try {
               sslSmtp.disconnect();
            } catch (Exception localException3) {}
            CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\n" + ex.getMessage(),"1.535",order);
            return;
         }
         CDadosCarregados.smtpClient = sslSmtp;
      }
   } else {
      // Without TLS, an empty user name and password give a plain SMTPClient and no login.
      // Otherwise smtp and sslSmtp refer to the same AuthenticatingSMTPClient, so the shared
      // connect code serves both cases and only the login branch uses sslSmtp.
      try {
         boolean bLogin;
         if ((sUsername.equals("")) && (sPassword.equals(""))) {
            bLogin = false;
            smtp = new org.apache.commons.net.smtp.SMTPClient();
            sslSmtp = null;
         } else {
            bLogin = true;
            sslSmtp = new org.apache.commons.net.smtp.AuthenticatingSMTPClient();
            smtp = sslSmtp;
         }
         smtp.setDefaultTimeout(10000);
         smtp.connect(sHost,nPort);
         nCode = smtp.getReplyCode();
         if (!org.apache.commons.net.smtp.SMTPReply.isPositiveCompletion(nCode)) {
            CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\nSMTP server refused connection.\r\n" + smtp.getReplyString(),"1.1686",order);
            smtp.disconnect();
            return;
         }
         if (!bLogin) {
            if (!smtp.login("localhost")) {
               CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\nError sending hello.\r\n" + smtp.getReplyString(),"1.1687",order);
               smtp.disconnect();
               return;
            }
         } else {
            nCode = sslSmtp.ehlo("localhost");
            if (nCode != 250) {
               CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\nError sending hello.\r\n" + sslSmtp.getReplyString(),"1.1919",order);
               sslSmtp.disconnect();
               return;
            }
            if (!sslSmtp.auth(org.apache.commons.net.smtp.AuthenticatingSMTPClient.AUTH_METHOD.LOGIN,sUsername,sPassword)) {
               CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\nLogin error.\r\n" + sslSmtp.getReplyString(),"1.1920",order);
               sslSmtp.disconnect();
               return;
            }
         }
      } catch (Exception ex) {
         // smtp is still null if building the client threw, hence the check before closing it.
         if (smtp != null) {
            try {
               smtp.disconnect();
            } catch (Exception localException5) {}
         }
         CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\n" + ex.getMessage(),"1.1688",order);
         return;
      }
      CDadosCarregados.smtpClient = smtp;
  }
   CDadosCarregados.clearPrintCommand(getErrorState(command));
}

/**
 * Sends one message over smtpClient, reading sender name, sender address, recipient list,
 * attachment list (held in sCcList), subject and body. Each recipient address is given to the
 * channel through addRecipient() and also added to an OutgoingMailMessage. The attachments are added,
 * the message is written through the writer from sendMessageData(), and completePendingCommand()
 * must return true at the end. Error codes: -1402 for not connected or a rejected address, -1404
 * for no recipients or an exception, -1403 for writer and final-step errors.
 */
void sendMail(StateSnapshot command)
{
  int nRecipients;
   String sSender;
   String sSenderAddress;
   String sToList;
   String sCcList;
   String sSubject;
   String sBody;
   CMyToken args;
   Writer writer;
   writer = null;
   
   args = new CMyToken(getParameter(command),argSeparator);
   sSender = evaluateString(args.GetNextToken(),getVars(command));
   sSenderAddress = evaluateString(args.GetNextToken(),getVars(command));
   // The recipient and attachment lists are not evaluated as a whole, because their parts are
   // evaluated one by one below.
   sToList = args.GetNextToken();
   sCcList = args.GetNextToken();
    sSubject = evaluateString(args.GetNextToken(),getVars(command));
   sBody = evaluateString(args.GetNextToken(),getVars(command));
   char c1 = '\004';
   char c2 = '\005';
   sToList.replace(c1,',').replace(c2,':');
   sCcList.replace(c1,',');
   if (CDadosCarregados.smtpClient == null) {
      CDadosCarregados.setPrintCommand(getErrorState(command), -1402,"Not connected!","1.536",command.index);
   } else {
      OutgoingMailMessage msg = new OutgoingMailMessage();
      try
      {
         if (!CDadosCarregados.smtpClient.setSender(sSenderAddress)) {
            CDadosCarregados.setPrintCommand(getErrorState(command), -1402,"Error sending e-mail!\r\nError setting sender address!\r\n" + CDadosCarregados.smtpClient.getReplyString(),"1.1689",command.index);
            return;
         }
         msg.setFrom(sSender, sSenderAddress);
         nRecipients = 0;
         
         // Each recipient item holds a type, names and addresses split by fieldSeparator. Type 2
         // makes the addresses Cc and any other value makes them To. Names and addresses are
         // parallel '\r'-separated lists, so names "N1\rN2" with addresses "A1\rA2" pair N1 with
         // A1.
         CMyToken args1 = new CMyToken(sToList,itemSeparator);
         while (args1.HasTokens())
         {
            String sRecipient = args1.GetNextToken();
            if (sRecipient.equals(""))
            {
               // An empty item ends the whole recipient list; later items are never read.
               break;
            }
            CMyToken args2 = new CMyToken(sRecipient,fieldSeparator);
            
            int nType = CUtil.StringToInt(evaluateText(args2.GetNextToken(),getVars(command)));
            String sNames = evaluateString(args2.GetNextToken(),getVars(command));
            String sAddresses = evaluateString(args2.GetNextToken(),getVars(command));
            if (!sAddresses.equals(""))
            {
               // Runs until the i-th address field is empty, so an empty entry in the middle also
               // drops every address after it.
               for (int i = 0;; i++)
               {
                  String sAddress = CUtil.getField(sAddresses, i, '\r');
                  if (sAddress.equals(""))
                  {
                     break;
                  }
                  // The first address the channel rejects aborts the send before the message is
                  // written.
                  if (!CDadosCarregados.smtpClient.addRecipient(sAddress))
                  {
                     CDadosCarregados.setPrintCommand(getErrorState(command),-1402,"Error sending e-mail!\r\nError setting recipient address!\r\n" + CDadosCarregados.smtpClient.getReplyString(),"1.1690",command.index);
                     return;
                  }
                  if (nType == 2)
                  {
                     msg.addCc(CUtil.getField(sNames, i, '\r'), sAddress);
                  }
                  else {
                     msg.addTo(CUtil.getField(sNames, i, '\r'), sAddress);
                  }
                  nRecipients++;
               }
            }
         }
         // Items whose address string is empty add no recipients, so a list made only of those
         // stops here with -1404.
         if (nRecipients == 0)
         {
            CDadosCarregados.setPrintCommand(getErrorState(command),-1404,"No message recipients found!","1.537",command.index);
            return;
         }
         msg.setSubject(sSubject);
         msg.setBody(sBody);
         
         // Each attachment item is evaluated, split on '\r', and each part is passed through
         // CUtil.toForwardSlashes before being attached; an empty item or part ends that loop.
         args1 = new CMyToken(sCcList,itemSeparator);
         while (args1.HasTokens())
         {
            String sNames = evaluateString(args1.GetNextToken(),getVars(command));
            if (sNames.equals("")) {
               break;
            }
            for (int i = 0;; i++)
            {
               String sName = CUtil.toForwardSlashes(CUtil.getField(sNames, i, '\r'));
               if (sName.equals("")) {
                  break;
               }
               msg.addAttachment(sName);
            }
         }
         writer = CDadosCarregados.smtpClient.sendMessageData();
         // A null writer is reported as a DATA command error and nothing of the message is
         // written.
         if (writer == null)
         {
            CDadosCarregados.setPrintCommand(getErrorState(command),-1403,"Error sending e-mail!\r\nError executing DATA command.\r\n" + CDadosCarregados.smtpClient.getReplyString(),"1.1691",command.index);
            return;
         }
         // writeMessage returns an empty string on success and error text otherwise; on error the
         // writer is closed and reset() is called on the channel before returning.
         String sResponse = msg.writeMessage(writer);
         if (!sResponse.equals(""))
         {
            writer.close();
            // writer is set to null after each close so that the exception handler below never
            // closes it a second time.
            writer = null;
            CDadosCarregados.setPrintCommand(getErrorState(command),-1403,"Error sending e-mail!\r\nError executing DATA command.\r\n" + sResponse,"1.1692",command.index);
            CDadosCarregados.smtpClient.reset();
            return;
         }
         writer.close();
         writer = null;
         if (!CDadosCarregados.smtpClient.completePendingCommand())
         {
            CDadosCarregados.setPrintCommand(getErrorState(command),-1403,"Error sending e-mail!\r\n" + CDadosCarregados.smtpClient.getReplyString(),"1.538",command.index);
            return;
         }
      }
      catch (Exception ex)
      {
         // Any exception, including one from writer.close, reports -1404, and any writer still
         // open is then closed with its own errors ignored.
         CDadosCarregados.setPrintCommand(getErrorState(command), -1404,"Error sending e-mail!\r\n" + ex.getMessage(),"1.1693",command.index);
         if (writer != null)
         {
            try
            {
               writer.close();
            }
            catch (Exception localException4) {}
         }
         return;
      }
      CDadosCarregados.clearPrintCommand(getErrorState(command));
   }
}

/**
 * Calls logout() and then disconnect() on smtpClient, each in its own try so that a failure in the first does
 * not skip the second, and always clears the field. The error state is not touched.
 */
void disconnectSmtp(int order)
{
   if (CDadosCarregados.smtpClient != null) {
      try {
         CDadosCarregados.smtpClient.logout();
      } catch (Exception localException) {}
      try {
         CDadosCarregados.smtpClient.disconnect();
      } catch (Exception localException1) {}
      CDadosCarregados.smtpClient = null;
   }
}

/**
 * Opens a POP3 session from the same six arguments as connectSmtp and stores the client in
 * pop3Client, closing any earlier client first with its errors ignored. As in connectSmtp,
 * pop3Client stays null after any failure.
 */
void connectPop3(StateSnapshot command)
{
   String sHost, sUsername, sPassword;
   CMyToken args;
   int order, nPort;
   org.apache.commons.net.pop3.POP3SClient sslPop3;
   
   org.apache.commons.net.pop3.POP3Client pop3;
   
   if (CDadosCarregados.pop3Client != null) {
      try {
         CDadosCarregados.pop3Client.logout();
      } catch (Exception localException) {}
      try {
         CDadosCarregados.pop3Client.disconnect();
      } catch (Exception localException1) {}
      CDadosCarregados.pop3Client = null;
   }
   order = command.index;
   args = new CMyToken(getParameter(command),argSeparator);
   sHost = evaluateString(args.GetNextToken(),getVars(command));
   nPort = CUtil.StringToInt(evaluateText(args.GetNextToken(),getVars(command)));
   sUsername = evaluateString(args.GetNextToken(),getVars(command));
   sPassword = evaluateString(CUtil.decode(args.GetNextToken(), CDadosCarregados.userName, true),getVars(command));
   boolean bTls = (evaluateText(args.GetNextToken(),getVars(command)).equals("1"));
   boolean bTlsStart = (evaluateText(args.GetNextToken(),getVars(command)).equals("1"));
   // A port of 0 defaults to 995 with the TLS flag and 110 without it.
   if (nPort == 0) {
      if (bTls) {
         nPort = 995;
      } else {
         nPort = 110;
      }
   }
   if (bTls) {
      // With true the client uses implicit TLS, so the handshake belongs to connect and its
      // failures land in the first catch.
      sslPop3 = new org.apache.commons.net.pop3.POP3SClient(true);
      try {
         sslPop3.setDefaultTimeout(10000);
         sslPop3.connect(sHost,nPort);
      } catch (Exception ex) {
         try {
            sslPop3.disconnect();
         } catch (Exception localException2) {}
         CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\n" + ex.getMessage(),"1.539",order);
         return;
      }
      // Connect and login sit in separate try blocks so each failure gets its own location code,
      // but both close the client before reporting.
      try {
         if (!sslPop3.login(sUsername,sPassword))
         {
            CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\nLogin error.\r\n" + sslPop3.getReplyString(),"1.1695",order);
            sslPop3.disconnect();
            return;
         }
      } catch (Exception ex) {
         try {
            sslPop3.disconnect();
         } catch (Exception localException3) {}
         CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\n" + ex.getMessage(),"1.1696",order);
         return;
      }
      CDadosCarregados.pop3Client = sslPop3;
   }
   else
   {
      pop3 = new org.apache.commons.net.pop3.POP3Client();
      
      try
      {
         pop3.setDefaultTimeout(10000);
         pop3.connect(sHost,nPort);
      }
      catch (Exception ex) {
         try {
            pop3.disconnect();
         } catch (Exception localException4) {}
         CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\n" + ex.getMessage(),"1.1697",order);
         return;
      }
      try
      {
         if (!pop3.login(sUsername,sPassword))
         {
            CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\nLogin error.\r\n" + pop3.getReplyString(),"1.1698",order);
            pop3.disconnect();
            return;
         }
      } catch (Exception ex) {
         try {
            pop3.disconnect();
         } catch (Exception localException5) {}
         CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\n" + ex.getMessage(),"1.1699",order);
         return;
      }
      CDadosCarregados.pop3Client = pop3;
   }
   CDadosCarregados.clearPrintCommand(getErrorState(command));
}

/**
 * Calls logout() and then disconnect() on pop3Client, each in its own try so that a failure in the first does
 * not skip the second, and always sets the field to null; the error state is left as it is.
 */
void disconnectPop3(int order)
{
   if (CDadosCarregados.pop3Client != null) {
      try {
         CDadosCarregados.pop3Client.logout();
      } catch (Exception localException) {}
      try {
         CDadosCarregados.pop3Client.disconnect();
      } catch (Exception localException1) {}
      CDadosCarregados.pop3Client = null;
   }
}

    /*
     * Carries out script actions for a form: zipping and unzipping files, listing archive entries,
     * reading and switching the database language, running utility commands, and reading or changing
     * mobile data, Bluetooth and Wifi state. Each action method takes a StateSnapshot, splits its
     * parameter string on argSeparator and evaluates each argument against the snapshot's variables.
     * Results go back to script variables through form.SetTarget. Every action ends by recording an
     * error code, message and pattern on the snapshot's error state with
     * CDadosCarregados.setPrintCommand and returning, or by clearing that state with clearPrintCommand
     * on success. State shared between actions lives in the form, the main database and static
     * CDadosCarregados fields such as tokenList, bluetoothAdapter, userLanguage and serverSettings.
     */
    /**
     * Zip files
     */
    void zipFiles(StateSnapshot ptr) {

        int error;
        String padrao;
        // Two arguments: the archive path and the list of files to add, separated by carriage
        // returns.
        CMyToken tk = new CMyToken(getParameter(ptr), argSeparator);
        String zipNameTemp = tk.GetNextToken();
        String fileList = tk.GetNextToken();

        zipNameTemp = evaluateString(zipNameTemp, getVars(ptr));
        fileList = evaluateString(fileList, getVars(ptr));

        // Backslashes become forward slashes, so a path written as "data\out.zip" is opened as
        // "data/out.zip".
        String zipName = zipNameTemp.replace('\\', '/').replace('/', '/');
        fileList = fileList.replace('\\', '/').replace('/', '/');
        // Zip Output
        ZipOutputStream zos;
        // Create new temp zip file
        try {
            // All writing goes to a sibling ".TMP" file, so the original archive stays untouched
            // until the new one is complete and renamed over it.
            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipName + ".TMP")));
        } catch (Exception e) {
            error = -503;
            String errMsg = "Error creating zip file!\r\n" + e.getMessage();
            padrao = "1.1111";
            CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errMsg, padrao, ptr.index);
            return;
        }
        // Copy old files to temp zip file
        try {
            // Existing entries are copied before the new files, so each call adds to the archive
            // rather than replacing its contents.
            CommandProcessor.copyExistingZipEntries(zos, zipName);
        } catch (Exception e) {
            error = -514;
            String errMsg = "Error trasnfering old files to new zip file!\r\n" + e.getMessage();
            padrao = "1.1112";
            CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errMsg, padrao, ptr.index);
            // Close errors are ignored here because an error is already being reported and the
            // temp file is discarded anyway.
            try {
                zos.close();
            } catch (Exception e1) {
            }
            // Deleting the temp file leaves no half-built archive behind; the original archive is
            // unchanged.
            new File(zipName + ".TMP").delete();
            return;
        }
        // Add new files
        CMyToken fileNames = new CMyToken(fileList, "\r");
        String fullName;
        String entryName;
        while (fileNames.HasTokens()) {
            fullName = fileNames.GetNextToken();
            // Empty tokens, such as one left by a trailing "\r", are skipped rather than treated
            // as a file.
            if (fullName.equals("")) {
                continue;
            }
            // Only the last path component becomes the entry name, so "/sdcard/a/report.txt" is
            // stored as "report.txt"; two files with the same name from different folders give a
            // duplicate entry, which ZipOutputStream rejects with an exception, ending in error
            // -508.
            entryName = new File(fullName).getName();
            // Create File input stream.
            InputStream in = null;

            // Process new entry
            try {
                // open current file
                in = new FileInputStream(fullName);
                // entry
                ZipEntry entry = new ZipEntry(entryName);
                // deflate
                entry.setMethod(ZipEntry.DEFLATED);
                // new entry
                zos.putNextEntry(entry);
                // Transfer input bytes to the output file
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of file, so the loop stops there; 1024-byte chunks keep
                // memory use fixed whatever the file size.
                while ((len = in.read(buf)) > 0) {
                    zos.write(buf, 0, len);
                }
                zos.closeEntry();
                in.close();
            } catch (Exception e) {
                // One failing file aborts the whole call: no partial archive is kept, and the
                // original archive stays as it was.
                error = -508;
                String errMsg = "Error adding file to zip!\r\n" + e.getMessage();
                padrao = "1.1113";
                CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errMsg, padrao, ptr.index);
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ex) {
                    }
                }
                try {
                    zos.close();
                } catch (Exception ex1) {
                }
                new File(zipName + ".TMP").delete();
                return;
            }
        }
        // Close the ZIP file
        try {
            // Closing writes the archive's central directory; without it the temp file is not a
            // readable zip, so a failure here discards it.
            zos.close();
        } catch (Exception e) {
            error = -504;
            String errMsg = "Error closing zip file!\r\n" + e.getMessage();
            padrao = "1.1114";
            CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errMsg, padrao, ptr.index);
            new File(zipName + ".TMP").delete();
            return;
        }
        // remove original file
        boolean moved;
        // The original is removed first so the rename has a free target name; the delete result is
        // ignored because on a first call no original exists.
        new File(zipName).delete();
        // rename zip temp file to original file name
        moved = new File(zipName + ".TMP").renameTo(new File(zipName));
        // On this path the original has already been deleted and the new archive stays under its
        // ".TMP" name.
        if (!moved) {
            error = -514;
            String errMsg = "Error renaming zip file!";
            padrao = "1.1115";
            CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errMsg, padrao, ptr.index);
            return;
        }
        // The error state is cleared only after the rename, so success means the archive is in
        // place under its final name.
        CDadosCarregados.clearPrintCommand(getErrorState(ptr));
    }

    /**
     * Unzip file
     */
    void unzipEntry(StateSnapshot ptr) {
        boolean entryFound;
        int error, currIndex;
        int durr;
        ZipInputStream in;
        ZipEntry currEntry;
        BufferedOutputStream bos;
        byte[] buf = new byte[1024];
        String padrao;
        // Four arguments: archive path, 1-based entry index, name to match and destination path.
        CMyToken tk = new CMyToken(getParameter(ptr), argSeparator);
        String zipNameT = tk.GetNextToken();
        String indexT = tk.GetNextToken();
        String fileName = tk.GetNextToken();
        String newName = tk.GetNextToken();

        zipNameT = evaluateString(zipNameT, getVars(ptr));
        // A positive index selects the entry by position; zero or a negative value switches to
        // matching by name.
        durr = CUtil.StringToInt(evaluateText(indexT, getVars(ptr)));
        fileName = evaluateString(fileName, getVars(ptr));
        newName = evaluateString(newName, getVars(ptr));

        String zipName = zipNameT.replace('\\', '/').replace('/', '/');
        newName = newName.replace('\\', '/').replace('/', '/');
        // open zip file for reading
        try {
            in = new ZipInputStream(new FileInputStream(zipName));
        } catch (Exception e) {
            error = -503;
            String errMsg = "Error opening zip file!\r\n" + e.getMessage();
            padrao = "1.1116";
            CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errMsg, padrao, ptr.index);
            return;
        }
        // try to find file
        entryFound = false;
        // Entries are counted from 1, so an index of 3 extracts the third entry in archive order.
        currIndex = 0;
        bos = null;
        try {
            currEntry = in.getNextEntry();
            while (currEntry != null) {
                // increment index
                currIndex++;
                // current entry name
                String entryName = currEntry.getName();
                // match by index, or by name when no index is given
                if (durr > 0) {
                    if (durr == currIndex) {
                        entryFound = true;
                    }
                } else {
                    // Case-insensitive suffix match: "a.txt" matches "docs/A.TXT" but also
                    // "data.txt"; the first matching entry in archive order wins.
                    if (entryName.toUpperCase().endsWith(fileName.toUpperCase())) {
                        entryFound = true;
                    }
                }
                if (entryFound) {
                    // The destination is created only after a match, so a not-found result leaves
                    // no empty output file.
                    bos = new BufferedOutputStream(new FileOutputStream(newName));
                    break;
                }
                // get next
                currEntry = in.getNextEntry();
            }
            // not found?
            if (!entryFound) {
                // Reached when the index is larger than the number of entries or no name matches.
                error = -509;
                String errMsg = "Error unzipping file! File not found!";
                padrao = "1.1117";
                CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errMsg, padrao, ptr.index);
                in.close();
                return;
            }
            // copy content to file
            int len;
            // After getNextEntry positions the stream, read returns only the current entry's bytes
            // and ends at that entry's boundary.
            while ((len = in.read(buf)) > 0) {
                bos.write(buf, 0, len);
            }
            bos.flush();
            bos.close();
            in.close();
            CDadosCarregados.clearPrintCommand(getErrorState(ptr));
        } catch (Exception e) {
            // Covers read errors and failure to create the destination file; both streams are
            // closed before returning.
            error = -507;
            String errMsg = "Error unzipping file!\r\n" + e.getMessage();
            padrao = "1.1118";
            CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errMsg, padrao, ptr.index);
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception e1) {
                }
            }
            try {
                in.close();
            } catch (Exception e1) {
            }
            return;
        }
    }

    /**
     * Get Zip Files
     */
    void listZipEntries(StateSnapshot ptr) {

        ZipInputStream in;
        int error, count;
        ZipEntry currEntry;
        String padrao;
        // Four arguments: archive path, name of the variable for the list, name of the variable
        // for the count, and the separator.
        CMyToken tk = new CMyToken(getParameter(ptr), argSeparator);
        String zipNameT = tk.GetNextToken();
        String fileListVarName = tk.GetNextToken();
        String countVarName = tk.GetNextToken();
        String separator = tk.GetNextToken();

        zipNameT = evaluateString(zipNameT, getVars(ptr));
        // Escape sequences in the separator are converted by CUtil.unescapeControlChars; an empty result
        // falls back to "\r".
        separator = CUtil.unescapeControlChars(evaluateString(separator, getVars(ptr)));
        if (separator.equals("")) {
            separator = "\r";
        }

        String zipName = zipNameT.replace('\\', '/').replace('/', '/');
        // open zip file for reading
        try {
            in = new ZipInputStream(new FileInputStream(zipName));
        } catch (Exception e) {
            error = -503;
            String errMsg = "Error opening zip file!\r\n" + e.getMessage();
            padrao = "1.1119";
            CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errMsg, padrao, ptr.index);
            return;
        }
        // collect entry names
        String fileList = "";
        count = 0;
        try {
            // Names appear in archive order and include any folder path stored in the entry.
            for (currEntry = in.getNextEntry(); currEntry != null; currEntry = in.getNextEntry()) {
                count++;
                // The separator goes only between names: entries a, b, c give "a" + sep + "b" +
                // sep + "c" and a count of 3; an empty archive gives "" and 0.
                if (count == 1) {
                    fileList = currEntry.getName();
                } else {
                    fileList += separator + currEntry.getName();
                }
            }
            in.close();
            // finally, set vars
            form.SetTarget(fileListVarName, fileList, true, true, getVars(ptr));
            form.SetTarget(countVarName, CUtil.IntToString(count), true, false, getVars(ptr));
            CDadosCarregados.clearPrintCommand(getErrorState(ptr));
        } catch (Exception e) {
            error = -507;
            String errMsg = "Error reading ZIP file!\r\n" + e.getMessage();
            padrao = "1.1725";
            CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errMsg, padrao, ptr.index);
            try {
                in.close();
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Retrieve ID from the default language code
     */
    void loadDefaultLanguage(StateSnapshot ptr) {

        // One argument, used as is without evaluation: the name of the variable that receives the
        // language ID.
        CMyToken tk = new CMyToken(getParameter(ptr), argSeparator);
        String vr = tk.GetNextToken();
        DbCursor d = new DbCursor(CDadosCarregados.mainDatabase);
        String ln;

        // Execute query
        boolean query = (d.execute("Select TERVAL From MFTER Where TERPAR='DEF_LANG'"));
        if (!query) {
            int padrao1 = -103;
            String mens2 = "Error reading default language ID!\r\n" + d.errorMessage;
            String padrao = "1.927";
            CDadosCarregados.setPrintCommand(getErrorState(ptr), padrao1, mens2, padrao, ptr.index);
            d.freeTable();
            return;
        }

        d.moveToFirst();
        if (!d.isAtEnd()) {
            ln = d.getString(0);
        } else {
            // With no DEF_LANG row the result is "0"; passing that to setLanguage would select
            // language 1, because non-positive IDs fall back to 1 there.
            ln = "0";
        }
        form.SetTarget(vr, ln, true, false, getVars(ptr));
        CDadosCarregados.clearPrintCommand(getErrorState(ptr));
        d.freeTable();
    }

    /**
     * Set current language in use
     */
    void setLanguage(StateSnapshot ptr) {

        DbCursor q, ref;
        String whereClause, sql, cod, vr, val;
        CMyToken tk = new CMyToken(getParameter(ptr), argSeparator);
        // One argument: the language ID, evaluated as text.
        String id = tk.GetNextToken();
        // Retrieve language ID
        id = evaluateText(id, getVars(ptr));
        // The ID is parsed and rebuilt from the number before it goes into SQL, so "007" becomes
        // "7"; zero or a negative value becomes "1".
        long languageId = CUtil.StringToLong(id);
        if (languageId <= 0) {
            id = "1"; // default
        } else {
            id = String.valueOf(languageId);
        }
        // Two cursors are needed: q walks the label rows and holds the transaction, while ref runs
        // the updates, because a statement run on q would replace the rows being iterated.
        q = new DbCursor(CDadosCarregados.mainDatabase);
        ref = new DbCursor(CDadosCarregados.mainDatabase);
        // set transaction 
        boolean query = (q.beginTransaction("_ZK_SetLanguage_KZ_"));
        if (!query) {
            int padrao1 = -105;
            String mens2 = "Error initializing transaction!\r\n" + q.errorMessage;
            String padrao = "1.918";
            CDadosCarregados.setPrintCommand(getErrorState(ptr), padrao1, mens2, padrao, ptr.index);
            q.freeTable();
            ref.freeTable();
            return;
        }
        // Get list of table prefixes
        CMyToken refL = new CMyToken(CDadosCarregados.tokenList, ";");
        // Finally, do the deed!
        String prefix = "";
        while (true) {
            // Each loop pass runs five label queries; the LBLIDC, LBLPTD, LBLPGR and LBLPLN
            // conditions decide which target table a label row belongs to: forms (MFPAG), controls
            // (MFPGD), table columns (MFPTD), fixed values (MFPGR) and planes (MFPLN).
            whereClause = "Where LBLIDL=" + id + " And LBLIDJ>0 And LBLIDC<=0 And LBLPLN<0";
            sql = "Select LBLVAL, LBLFLD, LBLIDJ From " + prefix + "MFLBL " + whereClause;
            query = (q.execute(sql));
            if (!query) {
                int padrao1 = -415;
                String mens2 = "Error reading database language labels!\r\n" + q.errorMessage;
                String padrao = "1.919";
                CDadosCarregados.setPrintCommand(getErrorState(ptr), padrao1, mens2, padrao, ptr.index);
                q.rollbackSavepoint("_ZK_SetLanguage_KZ_");
                q.freeTable();
                ref.freeTable();
                return;
            }
            for (q.moveToFirst(); !q.isAtEnd(); q.moveNext()) {
                // Retrieve label
                val = q.getString(0).replace("'", "''");
                vr = q.getString(1);
                whereClause = "Where PAGIDJ=" + q.getString(2);
                // LBLFLD names the column to overwrite and LBLIDJ picks the form row by PAGIDJ.
                sql = "Update " + prefix + "MFPAG Set " + vr + "='" + val + "' " + whereClause;
                query = (ref.execute(sql));
                if (!query) {
                    int padrao1 = -103;
                    String mens2 = "Error updating form labels!\r\n" + ref.errorMessage;
                    String padrao = "1.920";
                    CDadosCarregados.setPrintCommand(getErrorState(ptr), padrao1, mens2, padrao, ptr.index);
                    // Every failure rolls back the named transaction, so the tables keep the
                    // labels of the previous language.
                    q.rollbackSavepoint("_ZK_SetLanguage_KZ_");
                    q.freeTable();
                    ref.freeTable();
                    return;
                }
            }
            whereClause = "Where LBLIDL=" + id + " And LBLIDJ>0 And LBLIDC>0 And LBLPTD<=0 And LBLPGR<=0";
            query = (q.execute("Select LBLVAL, LBLFLD, LBLIDJ, LBLIDC From " + prefix + "MFLBL " + whereClause));
            if (!query) {
                int padrao1 = -415;
                String mens2 = "Error reading database language labels!\r\n" + q.errorMessage;
                String padrao = "1.921";
                CDadosCarregados.setPrintCommand(getErrorState(ptr), padrao1, mens2, padrao, ptr.index);
                q.rollbackSavepoint("_ZK_SetLanguage_KZ_");
                q.freeTable();
                ref.freeTable();
                return;
            }
            for (q.moveToFirst(); !q.isAtEnd(); q.moveNext()) {
                // Retrieve label
                vr = q.getString(0).replace("'", "''");
                val = q.getString(1);
                cod = q.getString(2);
                // Controls are keyed by form ID and control ID together, e.g. "12 And PGDIDC=4"
                // appended after PGDIDJ=.
                cod += " And PGDIDC=" + q.getString(3);
                sql = "Update " + prefix + "MFPGD Set " + val + "='" + vr + "' Where PGDIDJ=" + cod;
                query = (ref.execute(sql));
                if (!query) {
                    int padrao1 = -103;
                    String mens2 = "Error updating control labels!\r\n" + ref.errorMessage;
                    String padrao = "1.922";
                    CDadosCarregados.setPrintCommand(getErrorState(ptr), padrao1, mens2, padrao, ptr.index);
                    q.rollbackSavepoint("_ZK_SetLanguage_KZ_");
                    q.freeTable();
                    ref.freeTable();
                    return;
                }
            }
            whereClause = "Where LBLIDL=" + id + " And LBLIDJ>0 And LBLIDC>0 And LBLPTD>0 And LBLPGR<=0";
            query = (q.execute("Select LBLVAL, LBLFLD, LBLIDJ, LBLIDC, LBLPTD From " + prefix + "MFLBL " + whereClause));
            if (!query) {
                int padrao1 = -415;
                String mens2 = "Error reading database language labels!\r\n" + q.errorMessage;
                String padrao = "1.923";
                CDadosCarregados.setPrintCommand(getErrorState(ptr), padrao1, mens2, padrao, ptr.index);
                q.rollbackSavepoint("_ZK_SetLanguage_KZ_");
                q.freeTable();
                ref.freeTable();
                return;
            }
            for (q.moveToFirst(); !q.isAtEnd(); q.moveNext()) {
                // Retrieve label
                vr = q.getString(0).replace("'", "''");
                val = q.getString(1);
                // Column labels are keyed by control ID (LBLIDC) and column order (LBLPTD); the
                // form ID is selected but not used in the update.
                cod = q.getString(3);
                cod += " And PTDORD=" + q.getString(4);
                sql = "Update " + prefix + "MFPTD Set " + val + "='" + vr + "' Where PTDIDC=" + cod;
                query = (ref.execute(sql));
                if (!query) {
                    int padrao1 = -103;
                    String mens2 = "Error updating table columns labels!\r\n" + ref.errorMessage;
                    String padrao = "1.924";
                    CDadosCarregados.setPrintCommand(getErrorState(ptr), padrao1, mens2, padrao, ptr.index);
                    q.rollbackSavepoint("_ZK_SetLanguage_KZ_");
                    q.freeTable();
                    ref.freeTable();
                    return;
                }
            }
            whereClause = "Where LBLIDL=" + id + " And LBLIDJ>0 And LBLIDC>0 And LBLPTD<=0 And LBLPGR>0";
            query = (q.execute("Select LBLVAL, LBLFLD, LBLIDJ, LBLIDC, LBLPGR From " + prefix + "MFLBL " + whereClause));
            if (!query) {
                int padrao1 = -415;
                String mens2 = "Error reading database language labels!\r\n" + q.errorMessage;
                String padrao = "1.925";
                CDadosCarregados.setPrintCommand(getErrorState(ptr), padrao1, mens2, padrao, ptr.index);
                q.rollbackSavepoint("_ZK_SetLanguage_KZ_");
                q.freeTable();
                ref.freeTable();
                return;
            }
            for (q.moveToFirst(); !q.isAtEnd(); q.moveNext()) {
                // Retrieve label
                vr = q.getString(0).replace("'", "''");
                val = q.getString(1);
                cod = q.getString(2);
                // Fixed values need three key parts: form ID, control ID and position.
                cod += " And PGRIDC=" + q.getString(3);
                cod += " And PGRPOS=" + q.getString(4);
                sql = "Update " + prefix + "MFPGR Set " + val + "='" + vr + "' Where PGRIDJ=" + cod;
                query = (ref.execute(sql));
                if (!query) {
                    int padrao1 = -103;
                    String mens2 = "Error updating control fixed values labels!\r\n" + ref.errorMessage;
                    String padrao = "1.926";
                    CDadosCarregados.setPrintCommand(getErrorState(ptr), padrao1, mens2, padrao, ptr.index);
                    q.rollbackSavepoint("_ZK_SetLanguage_KZ_");
                    q.freeTable();
                    ref.freeTable();
                    return;
                }
            }

            // Plane titles are chosen by LBLPLN>=0, which the first query excluded with LBLPLN<0,
            // so no label row updates both tables.
            whereClause = "Where LBLIDL=" + id + " And LBLIDJ>0 And LBLPLN>=0";
            query = (q.execute("Select LBLVAL, LBLFLD, LBLIDJ, LBLPLN From " + prefix + "MFLBL " + whereClause));
            if (!query) {
                int error = -415;
                String errMsg = "Error reading database language labels!\r\n" + q.errorMessage;
                String padrao = "1.2108";
                CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errMsg, padrao, ptr.index);
                q.rollbackSavepoint("_ZK_SetLanguage_KZ_");
                q.freeTable();
                ref.freeTable();
                return;
            }
            for (q.moveToFirst(); !q.isAtEnd(); q.moveNext()) {
                vr = q.getString(0).replace("'", "''");
                val = q.getString(1);
                cod = q.getString(2);
                // Planes are keyed by form ID and plane ID taken from LBLPLN.
                cod += " And PLNIDV=" + q.getString(3);
                // Update title
                sql = "Update " + prefix + "MFPLN Set " + val + "='" + vr + "' Where PLNIDJ=" + cod;
                query = (ref.execute(sql));
                if (!query) {
                    int error = -103;
                    String errMsg = "Error updating planes titles!\r\n" + ref.errorMessage;
                    String padrao = "1.2109";
                    CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errMsg, padrao, ptr.index);
                    q.rollbackSavepoint("_ZK_SetLanguage_KZ_");
                    q.freeTable();
                    ref.freeTable();
                    return;
                }
            }
            // An empty token ends the loop, which happens once every prefix in tokenList has been
            // used.
            prefix = refL.GetNextToken();
            if (prefix.length() == 0) {
                break;
            }
            // Add prefix
            prefix += ".";
        }
        // Finally, update default language value
        query = (CUtil.setTerminalParameter(q, "DEF_LANG", id, false));
        if (!query) {
            int padrao1 = -103;
            String mens2 = "Error updating default language ID!\r\n" + q.errorMessage;
            String padrao = "1.927";
            CDadosCarregados.setPrintCommand(getErrorState(ptr), padrao1, mens2, padrao, ptr.index);
            q.rollbackSavepoint("_ZK_SetLanguage_KZ_");
            q.freeTable();
            ref.freeTable();
            return;
        }
        // Ending the named transaction and then committing the database are separate steps; both
        // must succeed for the labels to persist.
        query = (q.commitSavepoint("_ZK_SetLanguage_KZ_"));
        if (!query) {
            int padrao1 = -106;
            String mens2 = "Error commiting transaction!\r\n" + q.errorMessage;
            String padrao = "1.928";
            CDadosCarregados.setPrintCommand(getErrorState(ptr), padrao1, mens2, padrao, ptr.index);
            q.freeTable();
            ref.freeTable();
            return;
        }
        query = (q.commitTransaction());
        if (!query) {
            int padrao1 = -106;
            String mens2 = "Error commiting transaction!\r\n" + q.errorMessage;
            String padrao = "1.929";
            CDadosCarregados.setPrintCommand(getErrorState(ptr), padrao1, mens2, padrao, ptr.index);
            q.freeTable();
            ref.freeTable();
            return;
        }
        // An exclusive transaction is started again after the commit; if that fails, the new
        // labels are already committed but the error is still reported.
        query = (q.beginExclusiveTransaction());
        if (!query) {
            int padrao1 = -105;
            String mens2 = "Error initializing exclusive transaction on project database!\r\n" + q.errorMessage;
            String padrao = "1.930";
            CDadosCarregados.setPrintCommand(getErrorState(ptr), padrao1, mens2, padrao, ptr.index);
            q.freeTable();
            ref.freeTable();
            return;
        }
        // userLanguage is set to the new language ID only after every database step has succeeded.
        CDadosCarregados.userLanguage = id;
        CDadosCarregados.clearPrintCommand(getErrorState(ptr));
        q.freeTable();
        ref.freeTable();
    }

    /**
     * Run utility command
     */
    void runUtilityAction(StateSnapshot ptr) {

        String ln = getParameter(ptr);
        ln = evaluateText(ln, getVars(ptr));
        // IDs 1 to 5 run the matching power-manager helper of CUtil (1 reboots the device); any
        // other value does nothing, and this action never sets or clears the error state.
        int c = CUtil.StringToInt(ln); // get command ID
        if (c == 1) {
            CUtil.reboot(form);
        } else if (c == 2) {
            CUtil.probePowerManager(form);
        } else if (c == 3) {
            CUtil.idle(form);
        } else if (c == 4) {
            CUtil.pollPowerManager(form);
        } else if (c == 5) {
            CUtil.queryPowerManager(form);
        }
    }

    /**
     * Change network state
     */
    void setNetworkState(StateSnapshot ptr) {

        // Two arguments: network type and requested state.
        CMyToken tk = new CMyToken(getParameter(ptr), argSeparator);
        int type, state;
        Object obj;
        Method method;
        String netyp = tk.GetNextToken();
        String state1 = tk.GetNextToken();
        // Get data
        type = CUtil.StringToInt(evaluateText(netyp, getVars(ptr)));
        state = CUtil.StringToInt(evaluateText(state1, getVars(ptr)));
        int error;
        if (type == 1) {
            TelephonyManager tm = (TelephonyManager) form.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                error = -1;
                String errmsg = "Error retrieving Telephony service!";
                String padrao = "1.1063";
                CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errmsg, padrao, ptr.index);
                return;
            }
            // Change mobile data state using reflection on the internal telephony interface
            try {
                // getITelephony is a declared, non-public TelephonyManager method reached through
                // reflection; any lookup, access or invocation failure lands in the catch below as
                // error -1.
                method = Class.forName(tm.getClass().getName()).getDeclaredMethod("getITelephony");
                method.setAccessible(true); // make it accessible to modify current value
                obj = method.invoke(tm);
                if (state == 1) {
                    method = Class.forName(obj.getClass().getName()).getDeclaredMethod("enableDataConnectivity");
                } else {
                    method = Class.forName(obj.getClass().getName()).getDeclaredMethod("disableDataConnectivity");
                }
                method.setAccessible(true); // make it accessible to modify current value
                method.invoke(obj);
            } catch (Exception e) {
                error = -1;
                String errmsg = "Error changing MobileData state!";
                String padrao = "1.1064";
                CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errmsg, padrao, ptr.index);
                return;
            }
        } else if (type == 2) {
            // Enable or disable Bluetooth
            BluetoothAdapter ba = CDadosCarregados.bluetoothAdapter;
            if (ba == null) {
                error = -1;
                String errmsg = "Error retrieving Bluetooth Adapter instance!";
                String padrao = "1.1065";
                CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errmsg, padrao, ptr.index);
                return;
            }
            if (state == 1) {
                // enable and disable return false when the request cannot start; true means the
                // change has started, which can finish later.
                if (!ba.enable()) {
                    error = -1;
                    String errmsg = "Error enabling Bluetooth!";
                    String padrao = "1.1066";
                    CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errmsg, padrao, ptr.index);
                    return;
                }
            } else {
                if (!ba.disable()) {
                    error = -1;
                    String errmsg = "Error disabling Bluetooth!";
                    String padrao = "1.1067";
                    CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errmsg, padrao, ptr.index);
                    return;
                }
            }
        } else {
            // The Wifi service is taken from the application context rather than the form.
            WifiManager wfm = (WifiManager) form.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wfm == null) {
                error = -1;
                String errmsg = "Error retrieving Wifi service!";
                String padrao = "1.1068";
                CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errmsg, padrao, ptr.index);
                return;
            }
            // setWifiEnabled returns false when the request is refused, e.g. 1 turns Wifi on, any
            // other state value turns it off.
            if (!wfm.setWifiEnabled(state == 1)) { // request change
                error = -1;
                String errmsg = "Error changing Wifi state!";
                String padrao = "1.1726";
                CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errmsg, padrao, ptr.index);
                return;
            }
        }
        CDadosCarregados.clearPrintCommand(getErrorState(ptr));
    }

    /**
     * Get network state
     */
    void getNetworkState(StateSnapshot ptr) {

        // Two arguments: network type, evaluated, and the target variable name, used as is.
        CMyToken tk = new CMyToken(getParameter(ptr), argSeparator);
        String vr;
        int type;
        String netyp = tk.GetNextToken();
        vr = tk.GetNextToken();
        // Get data
        type = CUtil.StringToInt(evaluateText(netyp, getVars(ptr)));
        int error;
        String ln;
        // Same type mapping as setNetworkState; the result is "1" when on or connected and "2"
        // otherwise.
        if (type == 1) {
            TelephonyManager tm = (TelephonyManager) form.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                error = -1;
                String errmsg = "Error retrieving Telephony service!";
                String padrao = "1.1069";
                CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errmsg, padrao, ptr.index);
                return;
            }
            // Only DATA_CONNECTED counts as on; connecting, suspended or disconnected data all
            // give "2".
            if (tm.getDataState() == TelephonyManager.DATA_CONNECTED) {
                ln = "1";
            } else {
                ln = "2";
            }
        } else if (type == 2) {
            BluetoothAdapter ba = CDadosCarregados.bluetoothAdapter;
            if (ba == null) {
                error = -1;
                String errmsg = "Error retrieving Bluetooth Adapter instance!";
                String padrao = "1.1070";
                CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errmsg, padrao, ptr.index);
                return;
            }
            if (ba.isEnabled()) {
                ln = "1";
            } else {
                ln = "2";
            }
        } else {
            WifiManager wfm = (WifiManager) form.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wfm == null) {
                error = -1;
                String errmsg = "Error retrieving Wifi service!";
                String padrao = "1.1071";
                CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errmsg, padrao, ptr.index);
                return;
            }
            if (wfm.isWifiEnabled()) {
                ln = "1";
            } else {
                ln = "2";
            }
        }
        // The variable is written only when the service lookup succeeded; each early return leaves
        // it unchanged.
        form.SetTarget(vr, ln, true, false, getVars(ptr));
        CDadosCarregados.clearPrintCommand(getErrorState(ptr));
    }

    /**
     * Releases resources held by the server settings
     */
    void releaseResources(int index) {
        // Releases the shared serverSettings held in CDadosCarregados, so the release affects
        // every user of that static object.
        CDadosCarregados.serverSettings.releaseAll();
    }

    /*
     * Runs scripted form actions, each driven by one parameter string taken from a StateSnapshot and
     * split on argSeparator into positional tokens that are evaluated against the snapshot's
     * variables. Each action then does one of three things: calls a SyncEngine remote operation, opens
     * a RemoteSessionClient session configured from one MFSYN row, or launches an Android Intent.
     * Results are written back through form.SetTarget. Each method's normal paths end by either
     * recording an error with CDadosCarregados.setPrintCommand or resetting it with clearPrintCommand,
     * so the error state always reflects the most recent action. Every SYN-based action resolves its
     * table prefix from an optional PRJ(...) token in the same way.
     */
    /**
     * Expects the tokens SYN(n), an encoded command, target1, target2, a separator and an optional
     * PRJ(...), in that order. Fetches remote data with the command and writes the response text
     * to target1 and the returned count to target2.
     */
    void runSynWithTwoOutputs(StateSnapshot snap)
    {
        CMyToken token = new CMyToken(getParameter(snap), argSeparator);
        // The text between "SYN(" and ")" becomes engine.syncNumber unchanged; a token shaped like
        // SYN(4) yields "4".
        String syncNum = CUtil.extractEnclosed("SYN(", token.GetNextToken(), ")");
        // The stored command is first run through decode keyed on userName and only then
        // evaluated, so variable substitution applies to the decoded text, not the stored form.
        String cmd = evaluateString(CUtil.decode(token.GetNextToken(), CDadosCarregados.userName, true), getVars(snap));
        String target1 = token.GetNextToken();
        String target2 = token.GetNextToken();
        // Control-character escapes are unescaped after evaluation; an empty result falls back to
        // a carriage return so the rows of the response stay separated.
        String sep = CUtil.unescapeControlChars(evaluateString(token.GetNextToken(), getVars(snap)));
        if (sep.equals(""))
            sep = "\r";
        // Table prefix: explicit project, none for the current one, else the default
        String source = CUtil.extractEnclosed("PRJ(", token.GetNextToken(), ")");
    	String prefix;
        // A non-empty PRJ value equal to tempPath gives no prefix; any other value gets a trailing
        // dot, so PRJ(P2) yields "P2." in front of table names; with no PRJ token the snapshot's
        // project prefix is used.
        if (!source.equals(""))
            if (source.equals(CDadosCarregados.tempPath))
                prefix = "";
            else
        	    prefix = source + ".";
        else
            prefix = getSubProjectPrefix(snap);

        // A fresh engine is built per action; syncNumber and cancelled must be set before the
        // remote call, and every SYN method here sets cancelled to true first.
        SyncEngine engine = new SyncEngine(form, handler);
        engine.syncNumber = syncNum;
        engine.cancelled = true;

		// Output holders that fetchRemoteData fills with the response text and the count.
		StringHolder response = new StringHolder("");
		IntHolder cnt = new IntHolder(0);
		// On failure the engine's code and message are recorded against snap.index, with "1.1447;"
		// placed before the engine's code text; the early return leaves both targets untouched.
		if(!engine.runRemoteStatement(cmd, response, cnt, prefix)) {
			CDadosCarregados.setPrintCommand(getErrorState(snap), engine.errorCode, engine.errorMessage, "1.1447;" + engine.errorCodeText, snap.index);
			return;
        }

        // Replaces each argSeparator in the response with sep, so "A", separator, "B" becomes
        // "A\rB" when the separator token is empty.
        response.value = response.value.replace(String.valueOf(argSeparator), sep);
		// An empty target name skips that write, so either output can be left out; the count goes
		// out as text through IntToString.
		if (!target1.equals(""))
			form.SetTarget(target1, response.value, true, true, getVars(snap));
		if (!target2.equals(""))
            form.SetTarget(target2, CUtil.IntToString(cnt.value), true, false, getVars(snap));
        // Reached only after a successful fetch and any target writes.
        CDadosCarregados.clearPrintCommand(getErrorState(snap));
    }

    /**
     * Expects SYN(n), an encoded table name, an index name, seventeen target names and an optional
     * PRJ(...), making PRJ the twenty-first token. Reads one remote record into seventeen values
     * and copies them in order to the targets.
     */
    void runSynWithSeventeenOutputs(StateSnapshot snap)
    {
        CMyToken token = new CMyToken(getParameter(snap), argSeparator);
        String syncNum = CUtil.extractEnclosed("SYN(", token.GetNextToken(), ")");
        // Same order as the command in runSynWithTwoOutputs: decode with userName, then evaluate.
        String table = evaluateString(CUtil.decode(token.GetNextToken(), CDadosCarregados.userName, true), getVars(snap));
        String indexName = evaluateString(token.GetNextToken(), getVars(snap));
        String trg1 = token.GetNextToken();
        String trg2 = token.GetNextToken();
        String trg3 = token.GetNextToken();
        String trg4 = token.GetNextToken();
        String trg5 = token.GetNextToken();
        String trg6 = token.GetNextToken();
        String trg7 = token.GetNextToken();
        String trg8 = token.GetNextToken();
        String trg9 = token.GetNextToken();
        String trg10 = token.GetNextToken();
        String trg11 = token.GetNextToken();
        String trg12 = token.GetNextToken();
        String trg13 = token.GetNextToken();
        String trg14 = token.GetNextToken();
        String trg15 = token.GetNextToken();
        String trg16 = token.GetNextToken();
        String trg17 = token.GetNextToken();
        // Prefix rule matches the other actions: tempPath means no prefix, another name gets a
        // dot, and no token means the project prefix.
        String source = CUtil.extractEnclosed("PRJ(", token.GetNextToken(), ")");
    	String prefix;
        if (!source.equals(""))
            if (source.equals(CDadosCarregados.tempPath))
            	prefix = "";
            else
        	    prefix = source + ".";
        else
            prefix = getSubProjectPrefix(snap);

        SyncEngine engine = new SyncEngine(form, handler);
        engine.syncNumber = syncNum;
        engine.cancelled = true;

		// Start empty; runRemoteRead fills them positionally, key1 to key17.
		StringHolder key1 = new StringHolder("");
		StringHolder key2 = new StringHolder("");
		StringHolder key3 = new StringHolder("");
		StringHolder key4 = new StringHolder("");
		StringHolder key5 = new StringHolder("");
		StringHolder key6 = new StringHolder("");
		StringHolder key7 = new StringHolder("");
		StringHolder key8 = new StringHolder("");
		StringHolder key9 = new StringHolder("");
		StringHolder key10 = new StringHolder("");
		StringHolder key11 = new StringHolder("");
		StringHolder key12 = new StringHolder("");
		StringHolder key13 = new StringHolder("");
		StringHolder key14 = new StringHolder("");
		StringHolder key15 = new StringHolder("");
		StringHolder key16 = new StringHolder("");
		StringHolder key17 = new StringHolder("");
		// Failure records code text "1.1448;" plus the engine's code and returns before any target
		// is written, so a failed read never partly updates the form.
		if(!engine.readRemoteRecord(table, indexName, key1, key2, key3, key4, key5, key6, key7, key8, key9,
		        key10, key11, key12, key13, key14, key15, key16, key17, prefix)) {
			CDadosCarregados.setPrintCommand(getErrorState(snap), engine.errorCode, engine.errorMessage, "1.1448;" + engine.errorCodeText, snap.index);
			return;
        }

		// Unlike the two-output action, empty target names are not filtered here, so all seventeen
		// writes always happen. The fourth flag is false for positions 6, 7, 11, 12, 16 and 17,
		// the same positions that runSynWithInputFlags evaluates with evaluateText.
		form.SetTarget(trg1, key1.value, true, true, getVars(snap));
		form.SetTarget(trg2, key2.value, true, true, getVars(snap));
		form.SetTarget(trg3, key3.value, true, true, getVars(snap));
		form.SetTarget(trg4, key4.value, true, true, getVars(snap));
		form.SetTarget(trg5, key5.value, true, true, getVars(snap));
		form.SetTarget(trg6, key6.value, true, false, getVars(snap));
		form.SetTarget(trg7, key7.value, true, false, getVars(snap));
		form.SetTarget(trg8, key8.value, true, true, getVars(snap));
		form.SetTarget(trg9, key9.value, true, true, getVars(snap));
		form.SetTarget(trg10, key10.value, true, true, getVars(snap));
		form.SetTarget(trg11, key11.value, true, false, getVars(snap));
		form.SetTarget(trg12, key12.value, true, false, getVars(snap));
		form.SetTarget(trg13, key13.value, true, true, getVars(snap));
		form.SetTarget(trg14, key14.value, true, true, getVars(snap));
		form.SetTarget(trg15, key15.value, true, true, getVars(snap));
		form.SetTarget(trg16, key16.value, true, false, getVars(snap));
		form.SetTarget(trg17, key17.value, true, false, getVars(snap));
        // Error state is reset only after all seventeen writes.
        CDadosCarregados.clearPrintCommand(getErrorState(snap));
    }

	/**
	 * Uses the same token layout as runSynWithSeventeenOutputs, but the seventeen tokens are input
	 * values sent to writeRemoteRecord instead of targets. It writes no target, and only the error
	 * state changes.
	 */
	void runSynWithInputFlags(StateSnapshot snap)
	{
		CMyToken token = new CMyToken(getParameter(snap), argSeparator);
		String syncNum = CUtil.extractEnclosed("SYN(", token.GetNextToken(), ")");
		String table = evaluateString(CUtil.decode(token.GetNextToken(), CDadosCarregados.userName, true), getVars(snap));
		String indexName = evaluateString(token.GetNextToken(), getVars(snap));
		
		String fld1 = token.GetNextToken();
		String fld2 = token.GetNextToken();
		String fld3 = token.GetNextToken();
		String fld4 = token.GetNextToken();
		String fld5 = token.GetNextToken();
		String fld6 = token.GetNextToken();
		String fld7 = token.GetNextToken();
		String fld8 = token.GetNextToken();
		String fld9 = token.GetNextToken();
		String fld10 = token.GetNextToken();
		String fld11 = token.GetNextToken();
		String fld12 = token.GetNextToken();
		String fld13 = token.GetNextToken();
		String fld14 = token.GetNextToken();
		String fld15 = token.GetNextToken();
		String fld16 = token.GetNextToken();
		String fld17 = token.GetNextToken();

		String source = CUtil.extractEnclosed("PRJ(", token.GetNextToken(), ")");
    	String prefix;
		if (!source.equals(""))
			if (source.equals(CDadosCarregados.tempPath))
				prefix = "";
			else
				prefix = source + ".";
		else
			prefix = getSubProjectPrefix(snap);

		SyncEngine engine = new SyncEngine(form, handler);
		engine.syncNumber = syncNum;
		engine.cancelled = true;

		// each field: whether it is given, then its evaluated value
		if(!engine.writeRemoteRecord(table, indexName, !fld1.equals(""), evaluateString(fld1, getVars(snap)),
			     !fld2.equals(""), evaluateString(fld2, getVars(snap)),
			     !fld3.equals(""), evaluateString(fld3, getVars(snap)),
			     !fld4.equals(""), evaluateString(fld4, getVars(snap)),
			     !fld5.equals(""), evaluateString(fld5, getVars(snap)),
			     !fld6.equals(""), evaluateText(fld6, getVars(snap)),
			     !fld7.equals(""), evaluateText(fld7, getVars(snap)),
			     !fld8.equals(""), evaluateString(fld8, getVars(snap)),
			     !fld9.equals(""), evaluateString(fld9, getVars(snap)),
			     !fld10.equals(""), evaluateString(fld10, getVars(snap)),
			     !fld11.equals(""), evaluateText(fld11, getVars(snap)),
			     !fld12.equals(""), evaluateText(fld12, getVars(snap)),
			     !fld13.equals(""), evaluateString(fld13, getVars(snap)),
			     !fld14.equals(""), evaluateString(fld14, getVars(snap)),
			     !fld15.equals(""), evaluateString(fld15, getVars(snap)),
			     !fld16.equals(""), evaluateText(fld16, getVars(snap)),
			     !fld17.equals(""), evaluateText(fld17, getVars(snap)),
			     prefix))
		{
			// Failure is recorded with code text "1.1449;" plus the engine's code text.
			CDadosCarregados.setPrintCommand(getErrorState(snap), engine.errorCode, engine.errorMessage, "1.1449;" + engine.errorCodeText, snap.index);
		}
		else
		{
			CDadosCarregados.clearPrintCommand(getErrorState(snap));
		}
	}

    /**
     * Expects SYN(n), an encoded table, an index name, two alternative key tokens, one target and
     * an optional PRJ(...). Sends one key to countRemoteRecords and writes the integer result to the
     * target.
     */
    void runSynWithOneOutput(StateSnapshot snap)
    {
        CMyToken token = new CMyToken(getParameter(snap), argSeparator);
        String syncNum = CUtil.extractEnclosed("SYN(", token.GetNextToken(), ")");
        String table = evaluateString(CUtil.decode(token.GetNextToken(), CDadosCarregados.userName, true), getVars(snap));
        String indexName = evaluateString(token.GetNextToken(), getVars(snap));
        String keyvarT = token.GetNextToken();
        String keyvarS = token.GetNextToken();
        String target = token.GetNextToken();
        String source = CUtil.extractEnclosed("PRJ(", token.GetNextToken(), ")");
    	String prefix;
        if (!source.equals(""))
            if (source.equals(CDadosCarregados.tempPath))
                prefix = "";
            else
                prefix = source + ".";
        else
            prefix = getSubProjectPrefix(snap);

        // The key type follows whichever key token is filled: an empty keyvarT gives type "S" with
        // evaluateString of keyvarS, and otherwise type "T" with evaluateText of keyvarT. If both
        // are given, keyvarT wins and keyvarS is ignored; with tokens "" and "ABC" the type is
        // "S".
        String xtype, key = "";
        if (keyvarT.equals("")) {
            xtype = "S";
            key = evaluateString(keyvarS, getVars(snap));
        } else {
            xtype = "T";
            key = evaluateText(keyvarT, getVars(snap));
        }

        SyncEngine engine = new SyncEngine(form, handler);
        engine.syncNumber = syncNum;
        engine.cancelled = true;

        // Filled by countRemoteRecords; it reaches the target only when the insert succeeds.
        IntHolder result = new IntHolder(0);
        if (!engine.countRemoteRecords(table, indexName, xtype, key, result, prefix)) {
            // Failure records "1.1450;" with the engine's code text, and the target keeps its old
            // value.
            CDadosCarregados.setPrintCommand(getErrorState(snap), engine.errorCode, engine.errorMessage, "1.1450;" + engine.errorCodeText, snap.index);
        }
        else
        {
            form.SetTarget(target, CUtil.IntToString(result.value), true, false, getVars(snap));
            CDadosCarregados.clearPrintCommand(getErrorState(snap));
        }
    }

    /**
     * Expects SYN(n), two string parameters, two integer tokens and an optional PRJ(...). Only the
     * first integer reaches runRemoteProgram.
     */
    void runSynWithIntParams(StateSnapshot snap)
    {
        CMyToken token = new CMyToken(getParameter(snap), argSeparator);
        String syncNum = CUtil.extractEnclosed("SYN(", token.GetNextToken(), ")");
        String param1 = evaluateString(token.GetNextToken(), getVars(snap));
        String param2 = evaluateString(token.GetNextToken(), getVars(snap));
        // The integer token is evaluated as text and then converted with StringToInt, so an
        // expression such as a variable holding "12" yields 12.
        String intOne = evaluateText(token.GetNextToken(), getVars(snap));
        int intParam1 = CUtil.StringToInt(intOne);
        // the second integer parameter is evaluated but not passed on
        CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(snap)));
        String source = CUtil.extractEnclosed("PRJ(", token.GetNextToken(), ")");
    	String prefix;
        if (!source.equals(""))
            if (source.equals(CDadosCarregados.tempPath))
                prefix = "";
            else
                prefix = source + ".";
        else
            prefix = getSubProjectPrefix(snap);

        SyncEngine engine = new SyncEngine(form, handler);
        engine.syncNumber = syncNum;
        engine.cancelled = true;

        if (!engine.runRemoteProgram(param1, param2, intParam1, prefix)) {
            // Failure is recorded with code text "1.600;" plus the engine's code text.
            CDadosCarregados.setPrintCommand(getErrorState(snap), engine.errorCode, engine.errorMessage, "1.600;" + engine.errorCodeText, snap.index);
        }
        else
        {
            CDadosCarregados.clearPrintCommand(getErrorState(snap));
        }
    }

    /**
     * Expects SYN(n), a command, its parameters, a start flag, an error value, a target and an
     * optional PRJ(...). Loads the MFSYN row for that number, opens a session with those settings
     * to run the command, and writes the session response to the target.
     */
    void startSynApplication(StateSnapshot snap)
    {
        CMyToken token = new CMyToken(getParameter(snap), argSeparator);
        String syncNum = CUtil.extractEnclosed("SYN(", token.GetNextToken(), ")");
        String command = evaluateString(token.GetNextToken(), getVars(snap));
        String params = evaluateString(token.GetNextToken(), getVars(snap));
        // xpcStart is later sent as true only when it equals 1; xpcErr is passed on as an integer.
        int xpcStart = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(snap)));
        int xpcErr = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(snap)));
        String target = token.GetNextToken();
        String source = CUtil.extractEnclosed("PRJ(", token.GetNextToken(), ")");
    	String prefix;
        if (!source.equals(""))
            if (source.equals(CDadosCarregados.tempPath))
                prefix = "";
            else
                prefix = source + ".";
        else
            prefix = getSubProjectPrefix(snap);

        SqlResultSet rs = new SqlResultSet(CDadosCarregados.mainDatabase);
        // The getString indexes below follow this select list from SYNTIP as 0 to SYNENC as 13, so
        // reordering or inserting a column shifts every index in this method and in the three
        // sibling methods.
        String sql = "Select SYNTIP, SYNPRT, SYNBDR, SYNPAR, SYNDTB, SYNSTB, SYNFLX, SYNTMO, SYNTNT, SYNTMW, SYNSRV, SYNTEL, SYNMPW, SYNENC From " +
                prefix + "MFSYN Where SYNNUM = " + syncNum;
        // A failed query gives -403 and a missing row gives -404. Every branch calls freeTable,
        // including both error branches.
        if (!rs.execute(sql))
        {
            CDadosCarregados.setPrintCommand(getErrorState(snap), -403, "Error reading synchronization configuration!", "1.590", snap.index);
            rs.freeTable();
        }
        else if (!rs.moveToFirst())
        {
            CDadosCarregados.setPrintCommand(getErrorState(snap), -404, "Synchronization configuration not found on the data base!", "1.591", snap.index);
            rs.freeTable();
        }
        else {
            // Column 3 maps 2 to "EVEN", 3 to "ODD" and any other value to "NONE"; a row holding
            // "3" gives "ODD".
            String parity = (CUtil.StringToLong(rs.getString(3)) == 2) ? "EVEN" : (CUtil.StringToLong(rs.getString(3)) == 3) ? "ODD" : "NONE";
            // Column 12 is stored encoded and is decoded with the same userName key used for
            // encoded tokens.
            String wpassA = CUtil.decode(rs.getString(12), CDadosCarregados.userName, true);
            // Encryption is on only when column 13 equals 1.
            boolean encr = (CUtil.StringToInt(rs.getString(13)) == 1);
            RemoteSessionClient session = new RemoteSessionClient();
            StringHolder response = new StringHolder("");
            // Arguments are taken from columns 0, 1, 10, 11, 7, 8 and 9, then the decoded column
            // 12 and the encryption flag, then column 2, the parity, and data bits (7 when column
            // 4 equals 1, else 8). Column 5, an empty string, the terminal code as an integer and
            // the terminal description follow. Command and parameters are joined with one space,
            // so an empty parameter string leaves a trailing space.
            int res = session.startSessionCrypt(CUtil.StringToInt(rs.getString(0)),
                    CUtil.StringToInt(rs.getString(1)),
                    rs.getString(10),
                    rs.getString(11),
                    CUtil.StringToInt(rs.getString(7)),
                    CUtil.StringToInt(rs.getString(8)),
                    CUtil.StringToInt(rs.getString(9)),
                    wpassA,
                    encr,
                    CUtil.StringToInt(rs.getString(2)),
                    parity,
                    (CUtil.StringToInt(rs.getString(4)) == 1) ? 7 : 8,
                    CUtil.StringToInt(rs.getString(5)),
                    "",
                    CUtil.StringToInt(CDadosCarregados.terminalCode),
                    CDadosCarregados.terminalDescription,
                    (xpcStart == 1), xpcErr, command + " " + params, response);
            // A zero result means success and the response goes to the target; any other result is
            // placed in front of the error message with the response text appended.
            if (res == 0)
            {
                form.SetTarget(target, response.value, true, false, getVars(snap));
                CDadosCarregados.clearPrintCommand(getErrorState(snap));
                rs.freeTable();
            }
            else
            {
                CDadosCarregados.setPrintCommand(getErrorState(snap), -206,
                        CUtil.IntToString(res) + ":Error executing application!\r\n" + response.value, "1.592", snap.index);
                rs.freeTable();
            }
        }
    }

	/**
	 * Reads the same MFSYN row as startSynApplication, calls startSessionAlt with the evaluated
	 * filter, and writes the response to the target on success. Its error code texts are "1.596"
	 * to "1.598".
	 */
	void listRunningApplications(StateSnapshot snap)
	{
		CMyToken token = new CMyToken(getParameter(snap), argSeparator);
		String syncNum = CUtil.extractEnclosed("SYN(", token.GetNextToken(), ")");
		String filterApplications = evaluateString(token.GetNextToken(), getVars(snap));
		String target = token.GetNextToken();
		String source = CUtil.extractEnclosed("PRJ(", token.GetNextToken(), ")");
		String prefix;
		if (!source.equals(""))
			if (source.equals(CDadosCarregados.tempPath))
				prefix = "";
			else
				prefix = source + ".";
		else
			prefix = getSubProjectPrefix(snap);

		SqlResultSet rs = new SqlResultSet(CDadosCarregados.mainDatabase);
		String sql = "Select SYNTIP, SYNPRT, SYNBDR, SYNPAR, SYNDTB, SYNSTB, SYNFLX, SYNTMO, SYNTNT, SYNTMW, SYNSRV, SYNTEL, SYNMPW, SYNENC From " +
				prefix + "MFSYN Where SYNNUM = " + syncNum;
		if (!rs.execute(sql))
		{
			CDadosCarregados.setPrintCommand(getErrorState(snap), -403, "Error reading synchronization configuration!", "1.596", snap.index);
			rs.freeTable();
		}
		else if (!rs.moveToFirst())
		{
			CDadosCarregados.setPrintCommand(getErrorState(snap), -404, "Synchronization configuration not found on the data base!", "1.597", snap.index);
			rs.freeTable();
		}
		else {
			// Same parity mapping as startSynApplication, parsed here with StringToInt rather than
			// StringToLong.
			String parity = (CUtil.StringToInt(rs.getString(3)) == 2) ? "EVEN" : (CUtil.StringToInt(rs.getString(3)) == 3) ? "ODD" : "NONE";
			String wpassA = CUtil.decode(rs.getString(12), CDadosCarregados.userName, true);
			boolean encr = (CUtil.StringToInt(rs.getString(13)) == 1);
			RemoteSessionClient session = new RemoteSessionClient();
			StringHolder response = new StringHolder("");
			int res = session.startSessionAlt(CUtil.StringToInt(rs.getString(0)),
					CUtil.StringToInt(rs.getString(1)),
					rs.getString(10),
					rs.getString(11),
					CUtil.StringToInt(rs.getString(7)),
					CUtil.StringToInt(rs.getString(8)),
					CUtil.StringToInt(rs.getString(9)),
					wpassA,
					encr,
					CUtil.StringToInt(rs.getString(2)),
					parity,
					(CUtil.StringToInt(rs.getString(4)) == 1) ? 7 : 8,
					CUtil.StringToInt(rs.getString(5)),
					"",
					CUtil.StringToInt(CDadosCarregados.terminalCode),
					CDadosCarregados.terminalDescription,
					filterApplications,  response);
			// Only a zero result writes the target; otherwise the numeric result and the response
			// text form the error message.
			if (res == 0)
			{
				form.SetTarget(target, response.value, true, false, getVars(snap));
				CDadosCarregados.clearPrintCommand(getErrorState(snap));
				rs.freeTable();
			}
			else
			{
				CDadosCarregados.setPrintCommand(getErrorState(snap), -206,
						CUtil.IntToString(res) + ":Error listing running applications!\r\n" + response.value, "1.598", snap.index);
				rs.freeTable();
			}
		}
	}

    /**
     * Expects SYN(n), a command, an id token and an optional PRJ(...). Opens a session from the
     * MFSYN row with startSessionWithQuery, passing only the command. It writes no target.
     */
    void terminateSynApplication(StateSnapshot snap)
    {
        CMyToken token = new CMyToken(getParameter(snap), argSeparator);
        String syncNum = CUtil.extractEnclosed("SYN(", token.GetNextToken(), ")");
        String command = evaluateString(token.GetNextToken(), getVars(snap));
        long xpcID = CUtil.StringToLong(evaluateText(token.GetNextToken(), getVars(snap)));
        String source = CUtil.extractEnclosed("PRJ(", token.GetNextToken(), ")");
    	String prefix;
        if (!source.equals(""))
            if (source.equals(CDadosCarregados.tempPath))
                prefix = "";
            else
                prefix = source + ".";
        else
            prefix = getSubProjectPrefix(snap);

        SqlResultSet rs = new SqlResultSet(CDadosCarregados.mainDatabase);
        String sql = "Select SYNTIP, SYNPRT, SYNBDR, SYNPAR, SYNDTB, SYNSTB, SYNFLX, SYNTMO, SYNTNT, SYNTMW, SYNSRV, SYNTEL, SYNMPW, SYNENC From " +
                prefix + "MFSYN Where SYNNUM = " + syncNum;
        if (!rs.execute(sql))
        {
            CDadosCarregados.setPrintCommand(getErrorState(snap), -403, "Error reading synchronization configuration!", "1.593", snap.index);
            rs.freeTable();
        }
        else if (!rs.moveToFirst())
        {
            CDadosCarregados.setPrintCommand(getErrorState(snap), -404, "Synchronization configuration not found on the data base!", "1.594", snap.index);
            rs.freeTable();
        }
        else {
            // Same column-to-argument mapping as the other session actions, so changes to the
            // select list must be made in all four.
            String parity = (CUtil.StringToInt(rs.getString(3)) == 2) ? "EVEN" : (CUtil.StringToInt(rs.getString(3)) == 3) ? "ODD" : "NONE";
            String wpass = CUtil.decode(rs.getString(12), CDadosCarregados.userName, true);
            boolean encr = (CUtil.StringToInt(rs.getString(13)) == 1);
            RemoteSessionClient session = new RemoteSessionClient();
            StringHolder response = new StringHolder("");
            int res = session.startSessionWithQuery(CUtil.StringToInt(rs.getString(0)),
                    CUtil.StringToInt(rs.getString(1)),
                    rs.getString(10),
                    rs.getString(11),
                    CUtil.StringToInt(rs.getString(7)),
                    CUtil.StringToInt(rs.getString(8)),
                    CUtil.StringToInt(rs.getString(9)),
                    wpass,
                    encr,
                    CUtil.StringToInt(rs.getString(2)),
                    parity,
                    (CUtil.StringToInt(rs.getString(4)) == 1) ? 7 : 8,
                    CUtil.StringToInt(rs.getString(5)),
                    "",
                    CUtil.StringToInt(CDadosCarregados.terminalCode),
                    CDadosCarregados.terminalDescription,
                    command, response);
            // The int result is widened for LongToString in the error message; zero clears the
            // error state.
            if (res != 0)
            {
                CDadosCarregados.setPrintCommand(getErrorState(snap), -206,
                        CUtil.LongToString(res) + ":Error terminating application!\r\n" + response.value, "1.595", snap.index);
                rs.freeTable();
            }
            else
            {
                CDadosCarregados.clearPrintCommand(getErrorState(snap));
                rs.freeTable();
            }
        }
    }

    /**
     * Expects a file name or URI string, an optional MIME type, an optional action and one more
     * token. Builds an Intent from them and starts it on the form, recording any exception as an
     * error.
     */
    void openFileInApp(StateSnapshot snap)
    {
        CMyToken token = new CMyToken(getParameter(snap), argSeparator);
        String filename = CUtil.toForwardSlashes(evaluateString(token.GetNextToken(), getVars(snap)));
        String mimetyp = evaluateString(token.GetNextToken(), getVars(snap));
        String action = evaluateString(token.GetNextToken(), getVars(snap));
        String targetName = evaluateString(token.GetNextToken(), getVars(snap));

        // Matching is case-insensitive: empty or OPEN gives ACTION_VIEW, EDIT gives ACTION_EDIT
        // and FIND gives ACTION_SEARCH. Any other text is used verbatim as the intent action
        // string.
        action = action.equals("")
                ? Intent.ACTION_VIEW
                : action.equalsIgnoreCase("EDIT")
                    ? Intent.ACTION_EDIT
                    : action.equalsIgnoreCase("FIND")
                        ? Intent.ACTION_SEARCH
                        : action.equalsIgnoreCase("OPEN")
                            ? Intent.ACTION_VIEW
                            : action;
        try
        {
            File f = new File(filename);
            Intent intent = new Intent(action);

            // no MIME type given: derive it from the file extension
            if (mimetyp.equals(""))
            {
                // Field 1 of the file's name split on '.' is taken as the extension, and a name with
                // no such field gives an empty extension and no MIME type.
                String ext = CUtil.getField(f.getName(), 1, '.');
                if (!ext.equals(""))
                {
                    mimetyp = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                    // The exact-case lookup is tried first and retried in lower case only when it
                    // returns null, so "PDF" still resolves when only "pdf" is known.
                    if (mimetyp == null)
                    {
                        String lowerExt = ext.toLowerCase();
                        mimetyp = MimeTypeMap.getSingleton().getMimeTypeFromExtension(lowerExt);
                    }
                }
                else
                {
                    mimetyp = "";
                }
            }

            // Both lookups can return null; normalising to "" lets the equals test below run
            // without a null check.
            if (mimetyp == null)
                mimetyp = "";

            // An existing path becomes a file URI; anything else is parsed as a URI string as
            // given.
            Uri uri = f.exists()
                    ? Uri.fromFile(f)
                    : Uri.parse(filename);

            // With Android Intents, setData clears any type and setType clears any data, so the
            // combined call is needed whenever a type is known.
            if (!mimetyp.equals(""))
            {
                intent.setDataAndType(uri, mimetyp);
            }
            else
            {
                intent.setData(uri);
            }

            // setFlags replaces all flags; NO_HISTORY keeps the launched activity out of the back
            // stack once the user leaves it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            form.startActivity(intent);
        }
        catch (Exception ex)
        {
            CDadosCarregados.setPrintCommand(getErrorState(snap), -4, "Error executing shell command!\r\n" + ex.toString(), "1.1442", snap.index);
            return;
        }

        CDadosCarregados.clearPrintCommand(getErrorState(snap));
    }

	/**
	 * Expects SYN(n), four input tokens and an optional PRJ(...). Opens a session from the MFSYN
	 * row with startSessionWithCredentials, passing the four evaluated inputs. No target is
	 * written, and the response appears only in the error message.
	 */
	void executeShellCommand(StateSnapshot snap)
	{
		CMyToken token = new CMyToken(getParameter(snap), argSeparator);
		String syncNum = CUtil.extractEnclosed("SYN(", token.GetNextToken(), ")");
		String inputOne = evaluateString(token.GetNextToken(), getVars(snap));
		String inputTwo = evaluateString(token.GetNextToken(), getVars(snap));
		String inputThree = evaluateString(token.GetNextToken(), getVars(snap));
		String inputFour = evaluateString(token.GetNextToken(), getVars(snap));
		String source = CUtil.extractEnclosed("PRJ(", token.GetNextToken(), ")");
		String prefix;
		if (!source.equals(""))
			if (source.equals(CDadosCarregados.tempPath))
				prefix = "";
			else
				prefix = source + ".";
		else
			prefix = getSubProjectPrefix(snap);

		SqlResultSet rs = new SqlResultSet(CDadosCarregados.mainDatabase);
		String sql = "Select SYNTIP, SYNPRT, SYNBDR, SYNPAR, SYNDTB, SYNSTB, SYNFLX, SYNTMO, SYNTNT, SYNTMW, SYNSRV, SYNTEL, SYNMPW, SYNENC From " +
				prefix + "MFSYN Where SYNNUM = " + syncNum;
		if (!rs.execute(sql))
		{
			CDadosCarregados.setPrintCommand(getErrorState(snap), -403, "Error reading synchronization configuration!", "1.1443", snap.index);
			rs.freeTable();
		}
		else if (!rs.moveToFirst())
		{
			CDadosCarregados.setPrintCommand(getErrorState(snap), -404, "Synchronization configuration not found on the data base!", "1.1444", snap.index);
			rs.freeTable();
		}
		else {
			String parity = (CUtil.StringToInt(rs.getString(3)) == 2) ? "EVEN" : (CUtil.StringToInt(rs.getString(3)) == 3) ? "ODD" : "NONE";
			String wpassA = CUtil.decode(rs.getString(12), CDadosCarregados.userName, true);
			boolean encr = (CUtil.StringToInt(rs.getString(13)) == 1);
			RemoteSessionClient session = new RemoteSessionClient();
			StringHolder response = new StringHolder("");
			// The settings from the row are mapped exactly as in startSynApplication, with the
			// four inputs appended in token order before the response holder.
			int res = session.startSessionWithCredentials(CUtil.StringToInt(rs.getString(0)),
					CUtil.StringToInt(rs.getString(1)),
					rs.getString(10),
					rs.getString(11),
					CUtil.StringToInt(rs.getString(7)),
					CUtil.StringToInt(rs.getString(8)),
					CUtil.StringToInt(rs.getString(9)),
					wpassA,
					encr,
					CUtil.StringToInt(rs.getString(2)),
					parity,
					(CUtil.StringToInt(rs.getString(4)) == 1) ? 7 : 8,
					CUtil.StringToInt(rs.getString(5)),
					"",
					CUtil.StringToInt(CDadosCarregados.terminalCode),
					CDadosCarregados.terminalDescription,
					inputOne, inputTwo, inputThree, inputFour, response);
			// Zero clears the error state; otherwise the result code and response text are
			// recorded with -206 and "1.1445".
			if (res == 0)
			{
				CDadosCarregados.clearPrintCommand(getErrorState(snap));
				rs.freeTable();
			}
			else
			{
				CDadosCarregados.setPrintCommand(getErrorState(snap), -206,
						CUtil.IntToString(res) + ":Error executing shell command!\r\n" + response.value, "1.1445", snap.index);
				rs.freeTable();
			}
		}
	}

	/*
	 * Runs script commands on behalf of a form. Each handler splits the command's parameter on the
	 * argument separator and evaluates the pieces against the command's variables. It then does the
	 * work and either clears the command's error state or records an error code, message and location
	 * through CDadosCarregados. Results go back into script variables through form.SetTarget. Dialog,
	 * keyboard and some lock work is posted through CUtil.runOnUiThread, while the calling thread may
	 * poll for the outcome. Critical-section IDs 1 to 10 map onto the shared
	 * CDadosCarregados.resourceLocks array.
	 */
	// Script command handlers: synchronization configuration loading, a choice dialog,
	// recursive file copying, script running, keyboard toggling and critical section locking.
	@SuppressWarnings("resource")
	void readServerDateTime(StateSnapshot c) {
		// The parameter holds SYN(number), two target variable names and an optional
		// PRJ(subproject), in that order.
		CMyToken tok = new CMyToken(getParameter(c), ActionExecutor.argSeparator);
		String sync = CUtil.extractEnclosed("SYN(", tok.GetNextToken(), ")");
		String varName1 = tok.GetNextToken();
		String varName2 = tok.GetNextToken();
		String subProj = CUtil.extractEnclosed("PRJ(", tok.GetNextToken(), ")");
		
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
			// string is used as the error message. Column 12 is decoded with decode before
			// it is passed, and column 13 becomes a boolean by comparing it with 1.
			String s = pool.getErrorMessage(CUtil.StringToInt(Cur.getString(1)), CUtil.StringToInt(Cur.getString(2)),
											Cur.getString(3), Cur.getString(4), CUtil.StringToInt(Cur.getString(5)),
											CUtil.StringToInt(Cur.getString(6)), CUtil.StringToInt(Cur.getString(7)),
											CUtil.decode(Cur.getString(12), CDadosCarregados.userName, true),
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
	
	int showChoiceDialog(final StateSnapshot b) {
		// -1 means "no answer yet" and keeps the polling loop below waiting.
		getVars(b).popup.value = -1;
		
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
						getVars(b).popup.value = which + 1;
					}
				});

				AlertDialog dialog = builder.create();
				dialog.setCancelable(true);
				
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						getVars(b).popup.value = 0;
					}
				});

				dialog.show();
			}
		});
		
		// Wait until the dialog sets a selection (0 when cancelled)
		while (getVars(b).popup.value < 0) {
			// Blocks the calling thread, checking every 250 ms, until one of the listeners sets a
			// value of 0 or more.
			CUtil.sleepMillis(250);
		}

		// Returns the 1-based item number, or 0 when the dialog was cancelled.
		return getVars(b).popup.value;
	}

	boolean copyFilesCommand(StateSnapshot c) {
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

		sourcePath = CUtil.toForwardSlashes(sourcePath);
		destPath = CUtil.toForwardSlashes(destPath);
		
		// A trailing slash copies a whole directory, a '*' copies matching entries, and anything
		// else copies one file. The inverted flag is forwarded unchanged as the helpers' overwrite
		// argument.
		if (sourcePath.endsWith("/")) {
			if (!copyDirectory(sourcePath, CUtil.normalizeDirPath(destPath, false), !overwrite, true, c)) {
				return ret;
			}
		}
		else {
			if (sourcePath.indexOf('*') >= 0) {
				if (!copyMatchingFiles(sourcePath, CUtil.normalizeDirPath(destPath, false), !overwrite, c)) {
					return ret;
				}
			}
			else {
				StringHolder err = new StringHolder("");
				
				if (!CUtil.copyFile(sourcePath, destPath, !overwrite, err, form)) {
					// A single-file failure uses c.index as its location, while the helpers use
					// getOrder(c).
					CDadosCarregados.setPrintCommand(getErrorState(c), -501, err.value, "1.121", c.index);
					return ret;
				}
			}
		}
		
		CDadosCarregados.clearPrintCommand(getErrorState(c));
		return true;
	}
	
	boolean copyDirectory(String sourceDir, String destDir, boolean overwrite, boolean isDirectory, StateSnapshot c) {
		int n = -1;

		if (isDirectory) {
			do {
				n++;
				n = destDir.indexOf('/', n);
			} while (n >= 0);
		}

		// When isDirectory is false, sourceDir is used exactly as given.
		String sourceDirPath = (isDirectory ? CUtil.normalizeDirPath(sourceDir, false) : sourceDir);
		String destDirPath = CUtil.normalizeDirPath(destDir, false);
		File dir1 = new File(sourceDirPath);
		File dir2 = new File(destDirPath);
		
		// The return values of mkdirs and mkdir are not checked; a destination that cannot be
		// created shows up later as a copy error.
		dir2.mkdirs();
		dir2.mkdir();
		
		File fileArr[] = dir1.listFiles();
		
		// A source folder that does not exist or can't be read is a copy error
		if (fileArr == null) {
			CDadosCarregados.setPrintCommand(getErrorState(c), -501, "Error copying file!", "1.120", getOrder(c));
			return false;
		}
		
		for (n = 0; n < fileArr.length; n++) {
			// Skips the "." and ".." names.
			if (!fileArr[n].getName().equals(".") && !fileArr[n].getName().equals("..")) {
				if (fileArr[n].isDirectory()) {
					// Skip the destination folder when it lies inside the source
					if (!fileArr[n].getAbsolutePath().equalsIgnoreCase(dir2.getAbsolutePath())) {
						// Each subdirectory is copied into a same-named folder under the
						// destination. The first failure stops the whole copy and leaves already
						// copied files in place.
						if (!copyDirectory(CUtil.normalizeDirPath(fileArr[n].getAbsolutePath(), false), 
								CUtil.normalizeDirPath(destDirPath + fileArr[n].getName(), false), overwrite, true, c)) {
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
						CDadosCarregados.setPrintCommand(getErrorState(c), -501, "Error copying file!\r\n" + err.value, "1.120", getOrder(c));
						return false;
					}
				}
			}
		}

		return true;
	}
	
	boolean copyMatchingFiles(String filePath, String destDir, boolean overwrite, StateSnapshot c) {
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

		String destDirPath = CUtil.normalizeDirPath(destDir, false);
		File dir = new File(destDirPath);
		
		dir.mkdirs();
		dir.mkdir();
		// Turn the wildcard pattern into a regular expression
		filePath = java.util.regex.Pattern.quote(filePath).replace("?", "\\E.?\\Q").replace("*", "\\E.*?\\Q");
		File fileArr[] = new File(sourceDir).listFiles();

		if (fileArr == null) {
			CDadosCarregados.setPrintCommand(getErrorState(c), -501, "Error copying file!", "1.123", getOrder(c));
			return false;
		}

		for (n = 0; n < fileArr.length; n++) {
			if (!fileArr[n].getName().equals(".") && !fileArr[n].getName().equals("..")) {
				if (fileArr[n].getAbsolutePath().matches(filePath)) {
					// A matching directory is copied recursively as a whole, skipping the
					// destination itself.
					if (fileArr[n].isDirectory()) {
						if (!fileArr[n].getAbsolutePath().equalsIgnoreCase(dir.getAbsolutePath())) {
							if (!copyDirectory(CUtil.normalizeDirPath(fileArr[n].getAbsolutePath(), false), 
									CUtil.normalizeDirPath(destDirPath + fileArr[n].getName(), false), overwrite, true, c)) {
								return false;
							}
						}
					}
					else {
						StringHolder err = new StringHolder("");
						
						if (!CUtil.copyFile(fileArr[n].getAbsolutePath(), destDirPath + fileArr[n].getName(), 
											overwrite, err, form)) {
							CDadosCarregados.setPrintCommand(getErrorState(c), -501, "Error copying file!\r\n" + err.value, "1.123", getOrder(c));
							return false;
						}
					}
				}
			}
		}

		return true;
	}
	
	boolean runScript(StateSnapshot b) {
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
			String line = CUtil.trimBoth(CUtil.left(script, lInd));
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
			lastLine = CUtil.trimBoth(script);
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
			b2 = CDadosCarregados.activityHelper.evaluate(script, handler, result, error);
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
	
	void toggleKeyboard(final StateSnapshot b) {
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
	
	void enterCriticalSection(final StateSnapshot c) {
		CMyToken tok = new CMyToken(getParameter(c), ActionExecutor.argSeparator);
		// Script IDs start at 1 and slots at 0: CRIT_SEC(3) uses slot 2. IDs outside 1 to 10 are
		// rejected below.
		final int slot = CUtil.StringToInt(evaluateText(CUtil.extractEnclosed("CRIT_SEC(", tok.GetNextToken(), ")"), getVars(c))) - 1;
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
			if (!CDadosCarregados.resourceLocks[slot].isHeldByCurrentThread()) {
				if (timeout == 0) {
					CDadosCarregados.resourceLocks[slot].lock();
				}
				else {
					try {
						b = CDadosCarregados.resourceLocks[slot].tryLock(timeout, TimeUnit.MILLISECONDS);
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

					if (!CDadosCarregados.resourceLocks[slot].isHeldByCurrentThread()) {
						if (timeout == 0) {
							CDadosCarregados.resourceLocks[slot].lock();
						}
						else {
							try {
								b = CDadosCarregados.resourceLocks[slot].tryLock(timeout, TimeUnit.MILLISECONDS);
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

	void leaveCriticalSection(final StateSnapshot c) {
		final int slot = CUtil.StringToInt(evaluateText(CUtil.extractEnclosed("CRIT_SEC(", getParameter(c), ")"), getVars(c))) - 1;
		
		if ((slot < 0) || (slot > 9)) {
			CDadosCarregados.setPrintCommand(getErrorState(c), -6, "Invalid critical section ID!", "1.884", c.index);
			return;
		}
		
		if (pending) {
			try {
				// Unlocking a lock this thread does not hold throws; the exception is reported as
				// error -1 instead of being passed on.
				CDadosCarregados.resourceLocks[slot].unlock();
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
						CDadosCarregados.resourceLocks[slot].unlock();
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

	void storeCriticalSectionState(StateSnapshot c) {
		CMyToken tok = new CMyToken(getParameter(c), ActionExecutor.argSeparator);
		int slot = CUtil.StringToInt(evaluateText(CUtil.extractEnclosed("CRIT_SEC(", tok.GetNextToken(), ")"), getVars(c))) - 1;
		String varName = tok.GetNextToken();
		
		if ((slot < 0) || (slot > 9)) {
			CDadosCarregados.setPrintCommand(getErrorState(c), -6, "Invalid critical section ID!", "1.886", c.index);
			return;
		}

		// isLocked is true if any thread holds the slot, not just the current one. The variable
		// receives "1" or "0".
		if (CDadosCarregados.resourceLocks[slot].isLocked()) {
			form.SetTarget(varName, "1", true, false, getVars(c));
		}
		else {
			form.SetTarget(varName, "0", true, false, getVars(c));
		}

		CDadosCarregados.clearPrintCommand(getErrorState(c));
	}

	void sendHttpRequest(StateSnapshot state)
	{
		CMyToken tk = new CMyToken(getParameter(state), argSeparator);
		String url = evaluateString(tk.GetNextToken(), getVars(state));
		String servletPath = evaluateString(tk.GetNextToken(), getVars(state));
		int port = CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(state)));
		boolean https = false;
		if (CUtil.left(url, 8).equalsIgnoreCase("https://")) 
		{
			https = true;
			if (port==0) port = 443;
		} else // default to http
		{
			if (port==0) port = 80;
		}
		int bodyFmt = CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(state)));
		String user = evaluateString(tk.GetNextToken(), getVars(state));
		String pwd = evaluateString(CUtil.decode(tk.GetNextToken(), CDadosCarregados.userName, true), getVars(state));  // decode password
		int method = CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(state)));
		String headers = evaluateString(tk.GetNextToken(), getVars(state));
		String body = evaluateString(tk.GetNextToken(), getVars(state));
		if (headers.endsWith("\r\n"))
		{   // remove trailing cr/lf
			headers = CUtil.left(headers, headers.length()-2);
		}

		String httpResponseVar = tk.GetNextToken();
		int syncNumber = CUtil.StringToInt(CUtil.extractEnclosed("SYN(", tk.GetNextToken(), ")"));
		int cancel = CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(state)));
		String headerVar = tk.GetNextToken();
		String statusCodeVar = tk.GetNextToken();
		String statusTextVar = tk.GetNextToken();
		boolean errorWhenHTTPStatusNotOK = CUtil.StringToLong(evaluateText(tk.GetNextToken(), getVars(state)))==1;		
		int timeoutSeconds = CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(state)));		
		boolean ignoreSSLErrors = CUtil.StringToLong(evaluateText(tk.GetNextToken(), getVars(state)))==1;
		String prjOfSDT = CUtil.extractEnclosed("PRJ(", tk.GetNextToken(), ")");
		String delim = "";
        if (prjOfSDT.equals("") == false) {
            if (prjOfSDT.equals(CDadosCarregados.tempPath)) 
            	delim = "";
            else 
            	delim = prjOfSDT + ".";
        } else {
            delim = getSubProjectPrefix(state);
        }		
		String httpMethod = "GET";
		if (method == 2) httpMethod = "POST";
		else if (method == 3) httpMethod = "PUT";
		else if (method == 4)	httpMethod = "DELETE";
		else if (method == 5)	httpMethod = "PATCH";
		else if (method == 6)	httpMethod = "HEAD";
		else if (method == 7)	httpMethod = "CONNECT";
		else if (method == 8)	httpMethod = "OPTIONS";
		else if (method == 9)	httpMethod = "TRACE";
		else if (method == -2) {
			// Clear
			CDadosCarregados.clearPrintCommand(this.getErrorState(state));
			return;
		}
		
		String responseBody = "";
		String responseHeaders = "";
		int responseCode = 0;
		String responseMessage = "";
		
		if (method==7) {
			CDadosCarregados.setPrintCommand(this.getErrorState(state), -10, "HTTP CONNECT request is not support in this Kalipso client!", "1.2129", state.index);
			return;			
		}
		
		// fix URL if it is not correct
		if (CUtil.left(url, 7).equalsIgnoreCase("http://")) 
		{
			url = CUtil.substringFrom(url, 7);
		} else
		if (CUtil.left(url, 8).equalsIgnoreCase("https://")) 
		{
			url = CUtil.substringFrom(url, 8);
		}
		// remove end / on url and beg of / on servlet path 
		if (CUtil.right(url, 1).equals("/")) url = CUtil.left(url, url.length()-1);
		if (CUtil.left(servletPath, 1).equals("/")) servletPath = CUtil.substringFrom(servletPath, 1);
		String fullUrl;
		if(port==80) {
			fullUrl = url+"/"+servletPath;
		}else {
			fullUrl = url+":"+CUtil.IntToString(port)+"/"+servletPath;
		}
		if (syncNumber>0) // through the sync engine
		{
			if (CUtil.left(url,7).equalsIgnoreCase("http://")) {
				url = CUtil.substringFrom(url, 7); // remove leading http, SyncEngine
			} else if (CUtil.left(url,8).equalsIgnoreCase("https://")) {
				url = CUtil.substringFrom(url, 8); // remove leading https, SyncEngine
			}
			SyncEngine engine = new SyncEngine(this.form, this.handler);
			engine.syncNumber = CUtil.IntToString(syncNumber);
			engine.cancelled = cancel==1;
			int actionBodyFmt;
			if (bodyFmt==2) {
				actionBodyFmt = 2;
			} else if (bodyFmt==3) {
				actionBodyFmt = 0;
			} else if (bodyFmt==4) {
				actionBodyFmt = 3;
			} else {
				actionBodyFmt = 1;
			}
			StringHolder respBodyHolder = new StringHolder("");
			StringHolder respHeadersHolder = new StringHolder("");
			IntHolder respCodeHolder = new IntHolder(0);
			StringHolder respMsgHolder = new StringHolder("");
			boolean success = engine.runRemoteHttpRequest(url, servletPath, port, user, pwd, httpMethod, headers, body, actionBodyFmt, https, timeoutSeconds, 
					respBodyHolder,
					respHeadersHolder, respCodeHolder, respMsgHolder,delim);

			if (success==false)
			{
				CDadosCarregados.setPrintCommand(this.getErrorState(state), engine.errorCode, engine.errorMessage, "1.917;"+engine.errorCodeText, state.index);
				return;
			}

			responseBody = respBodyHolder.value;
			responseHeaders = respHeadersHolder.value;
			responseCode = respCodeHolder.value;
			responseMessage = respMsgHolder.value;
		} else
		{
			if (CUtil.left(fullUrl, 7).equalsIgnoreCase("http://")==false && CUtil.left(fullUrl, 8).equalsIgnoreCase("https://")==false) 
			{
				if (https==true)
				{
					fullUrl = "https://"+fullUrl;
				} else 
				{
					fullUrl = "http://"+fullUrl;
				}
			}
			
			// create http client
	        HttpClient client;
	        if (ignoreSSLErrors)
	        {
	        	if (timeoutSeconds==0)
	        	{
	        		client = new TrustAllHttpClient(form);	
	        	} else
	        	{
	        		HttpParams httpParameters = new BasicHttpParams();
	        		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSeconds);	    	        		
	        		client = new TrustAllHttpClient(form,httpParameters);	
	        	}	        	
	        } else
	        {
	        	if (timeoutSeconds==0)
	        	{
	        		client = new DefaultHttpClient();
	        	} else
	        	{
	    	        HttpParams httpParameters = new BasicHttpParams();
	    	        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSeconds);	    	        
	        		client = new DefaultHttpClient(httpParameters);
	        	}
	        }	     	        
	        String urlCorrected = fullUrl.replace("|", "%7C");
	        
	        // create request with correct method
	        HttpUriRequest httpRequest;
	        try
	        {
		        if (method==2)
		        {
		        	httpRequest = new HttpPost(urlCorrected);
		        } else
		    	if (method==3)
		        {
		        	httpRequest = new HttpPut(urlCorrected);
		        } else
		    	if (method==4)
		        {
		        	if (body.length()>0)
		        	{   // use custom
		        		httpRequest = new HttpDeleteWithBody(urlCorrected);
		        	} else
		        	{   // no body, plain delete
		        		httpRequest = new HttpDelete(urlCorrected);
		        	}
		        } else
		    	if (method==5)
		        {
		        	httpRequest = new HttpPatch(urlCorrected);
		        } else
		    	if (method==6)
		        {
		        	httpRequest = new HttpHead(urlCorrected);
		        } else
		    	if (method==7)
		        {
		        	httpRequest = new HttpPost(urlCorrected);
		        } else
		    	if (method==8)
		        {
		        	httpRequest = new HttpOptions(urlCorrected);
		        } else
		    	if (method==9)
		        {
		        	httpRequest = new HttpTrace(urlCorrected);
		        } else // default to get
		        {
		        	httpRequest = new HttpGet(urlCorrected);
		        }
	        } catch (Exception e)
	        {
				CDadosCarregados.setPrintCommand(this.getErrorState(state), -1901, "Error creating request!\r\n"+e.getMessage(), "1.912", state.index);
				return;        	
	        }
	        
	        // add headers - add Accept if it is missing
	        if (headers.equals(""))
	        {
	        	headers = "Accept: */*";
	        } else
	        if (headers.toUpperCase().indexOf("ACCEPT:")<0)
	        {
	        	headers += "\r\nAccept: */*";
	        }
	        if (headers.equals("") == false) 
	        {
	        	// one header a line: the served HttpCore sends no line breaks inside a header
	        	for (String line : headers.split("\r\n")) {
	        		CharArrayBuffer buf = new CharArrayBuffer(line.length());
	        		buf.append(line);

	        		httpRequest.addHeader(new BufferedHeader(buf));
	        	}
	        }
	        // optionally add basic auth
	        if (user.equals("")==false || pwd.equals("")==false) 
	        {
	        	String usrPass = user+":"+pwd;
	        	String authorization = "Basic "+Base64.encodeToString(usrPass.getBytes(), Base64.NO_WRAP);
	        	httpRequest.addHeader("Authorization",authorization);
	        }
	        if (method==2 || method==3 || (method==4 && body.length()>0) || method==5 || method==7)
	        {	        	
	        	HttpEntity httpEntity = null;
	        	
	        	if (bodyFmt==2)
	        	{	        		
	        		httpEntity = new ByteArrayEntity(CUtil.toUtf7Bytes(body));
	        	} else
	        	if (bodyFmt==3)
	        	{
	        		httpEntity = new ByteArrayEntity(CUtil.toLatin1Bytes(body));
	        	} else
	        	if (bodyFmt==4)
	        	{	        		
	        		try
	        		{
	        			httpEntity = new StringEntity(body);	        			
	        		} catch (UnsupportedEncodingException e)
	        		{
	    				CDadosCarregados.setPrintCommand(this.getErrorState(state), -1901, "Error creating request entity!\r\n"+e.getMessage(), "1.913", state.index);
	    				return;        		        			
	        		}        		
	        	} else
	        	if (bodyFmt==5)
	        	{	        		
	        		httpEntity = new ByteArrayEntity(CUtil.stringToBytes(body));	        		
	        	} else
	        	{
	        		httpEntity = new ByteArrayEntity(CUtil.toUtf8Bytes(body));
	        	}
	        	if (httpEntity!=null)
	        	{
	        		if (method==2)
	        		{
	        			((HttpPost)httpRequest).setEntity(httpEntity);	        			
	        		} else
	        		if (method==3)
	        		{
	        			((HttpPut)httpRequest).setEntity(httpEntity);	        			
	        		} else
	        		if (method==4)
	        		{
	        			((HttpDeleteWithBody)httpRequest).setEntity(httpEntity);	        			
	        		} else
	        		if (method==5)
	        		{
	        			((HttpPatch)httpRequest).setEntity(httpEntity);	        			
	        		} else
	        		if (method==7)
	        		{
	        			((HttpPost)httpRequest).setEntity(httpEntity);	        			
	        		}
	        	}
	        }
	        HttpResponse response;
	        try 
	        {
	        	// send and get response
	        	response = client.execute(httpRequest);
	        	// decode response 
				HttpEntity entity = response.getEntity();
				if (entity==null)
				{
					responseBody = "";					
				}
				else
				if (bodyFmt==2)
				{
					responseBody = CUtil.utf7BytesToString(EntityUtils.toByteArray(entity));
				} else
				if (bodyFmt==3)
				{
					responseBody = CUtil.latin1BytesToString(EntityUtils.toByteArray(entity));
				} else
				if (bodyFmt==4)
				{	
					byte[] bts = EntityUtils.toByteArray(entity);
					responseBody = CUtil.utf16LeToString(bts, 0, bts.length);
				} else
				if (bodyFmt==5)
				{
					byte[] bts = EntityUtils.toByteArray(entity);
					responseBody = CUtil.bytesToString(bts, bts.length);
				} else
				{
					responseBody = CUtil.utf8BytesToString(EntityUtils.toByteArray(entity));
				}
				Header[] headers2 = response.getAllHeaders();
	        	responseHeaders = response.getStatusLine().toString();
	        	for (int i=0;i<headers2.length;i++) responseHeaders+="\r\n"+headers2[i].toString();
	        	responseCode = response.getStatusLine().getStatusCode();
	        	responseMessage = response.getStatusLine().getReasonPhrase();
			} catch (Exception e)
			{
				CDadosCarregados.setPrintCommand(this.getErrorState(state), -1903, "Error executing request!\r\n"+e.getMessage(), "1.914", state.index);
				return;        								
			}
		}

		// save response 
		form.SetTarget(
				httpResponseVar,
				responseBody, 
				true, true, getVars(state));

		form.SetTarget(
				headerVar,
				responseHeaders,
				true, true, getVars(state));
		
		form.SetTarget(
				statusCodeVar,
				CUtil.IntToString(responseCode),
				true, false, getVars(state));

		form.SetTarget(
				statusTextVar,
				responseMessage,
				true, true, getVars(state));

		if (errorWhenHTTPStatusNotOK && (responseCode<200 || responseCode>299))
		{
			CDadosCarregados.setPrintCommand(this.getErrorState(state), -1904, "Server answered with an error!\r\n"+CUtil.IntToString(responseCode)+": "+responseMessage, "1.1746", state.index);
			return;
		} else
		{
			// clear error state
			CDadosCarregados.clearPrintCommand(this.getErrorState(state));
		}				
	}

	/*
	 * Runs scripted form actions: one sends an HTTP request and stores its results, and the others
	 * parse an XML string and copy one piece of it into target variables. Each method reads positional
	 * arguments from getParameter(state), split on argSeparator, and evaluates most of them against
	 * getVars(state). Every result goes to the shared form through SetTarget. On failure a method
	 * calls CDadosCarregados.setPrintCommand with a negative code and returns at once, so targets
	 * already written stay written. On success it ends with clearPrintCommand on the same error state.
	 */
	/*
	 * Each method handles one action for the current state and reads everything it needs from that
	 * StateSnapshot, so calls to different methods do not depend on each other.
	 */
	// Sends an HTTP request (locally or through a sync) and maps the response to variables.
	void sendHttpRequest2(StateSnapshot state) {
		String p;
		int method, bodyType;
		String url, urlUsername, urlPassword;
		String headers, requestBody, resultBody, resultHeaders;
		String resultStatus, resultStatusMessage;
		String resultMap, defaultValue;
		int port;
		boolean ssl;
		int syncNumber;
		boolean cancelSync;
		int receiveTimeout;
		int errorOnStatus;
		String projectPrefix;
		String fullUrl;

		// Arguments are read strictly by position, so every GetNextToken below consumes one slot,
		// including the skipped ones. Removing or reordering a read shifts every later argument.
		p = getParameter(state);
		CMyToken token = new CMyToken(p, argSeparator);

		// First parameter is not used.
		token.GetNextToken();

		// Obtain method.
		method = CUtil.StringToInt(token.GetNextToken());

		// Unused parameter.
		token.GetNextToken();

		// Obtain URL.
		url = evaluateString(token.GetNextToken(), getVars(state));

		// Obtain port.
		port = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(state)));
		ssl = false;
		if (CUtil.left(url, 8).equalsIgnoreCase("https://")) {
			ssl = true;
			if (port == 0)
				port = 443;
		}
		else {
			if (port == 0)
				port = 80;
		}

		// Obtain request body type.
		bodyType = CUtil.StringToInt(token.GetNextToken());

		// Obtain URL authorization data.
		urlUsername = evaluateString(token.GetNextToken(), getVars(state));
		// The password token passes through CUtil.decode, keyed by
		// CDadosCarregados.userName, before it is evaluated. The username token is only evaluated.
		urlPassword= evaluateString(CUtil.decode(token.GetNextToken(), CDadosCarregados.userName, true), getVars(state));

		// Obtain and evaluate headers.
		headers = evaluateString(token.GetNextToken(), getVars(state));

		// Obtain and evaluate request body.
		requestBody = evaluateString(token.GetNextToken(), getVars(state));

		// Obtain map between XML response and output variables.
		resultMap = token.GetNextToken();

		// Obtain result body variable.
		resultBody = token.GetNextToken();

		// Obtain and evaluate the value set when a mapped entry is not found.
		defaultValue = evaluateString(token.GetNextToken(), getVars(state));

		// Unused parameters.
		token.GetNextToken();
		// These three reads only advance the tokenizer so that the sync token lands in the right
		// slot.
		token.GetNextToken();
		token.GetNextToken();

		// Obtain sync number.
		syncNumber = CUtil.StringToInt(CUtil.extractEnclosed("SYN(", token.GetNextToken(), ")"));

		// Obtain cancel flag.
		cancelSync = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(state))) == 1;

		// Obtain result headers variable.
		resultHeaders = token.GetNextToken();

		// Obtain receive status target.
		resultStatus = token.GetNextToken();

		// Obtain receive status message target.
		resultStatusMessage = token.GetNextToken();

		// Obtain error if status not 2xx.
		errorOnStatus = CUtil.StringToLong(evaluateText(token.GetNextToken(), getVars(state))) == 1 ? 1 : 0;

		// Obtain receive timeout.
		receiveTimeout = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(state)));

		// Obtain custom HTTP client
		int customHttpClient = CUtil.StringToLong(evaluateText(token.GetNextToken(), getVars(state))) == 1 ? 1 : 0;

		// Obtain SOAP project.
		String projectOverride = CUtil.extractEnclosed("PRJ(", token.GetNextToken(), ")");

		// A token of the form "PRJ(name)" picks the project. An empty name falls back to
		// getSubProjectPrefix, a name equal to CDadosCarregados.tempPath gives no prefix, and any
		// other name becomes "name.", so "PRJ(Sales)" yields "Sales.".
		if (projectOverride.equals(""))
			projectPrefix = getSubProjectPrefix(state);
		else
			projectPrefix = projectOverride.equals(CDadosCarregados.tempPath) ? "" : projectOverride + ".";

		// The next parameter holds a project too; its prefix replaces the one above.
		projectOverride = CUtil.extractEnclosed("PRJ(", token.GetNextToken(), ")");

		// projectPrefix is read only by runRemoteHttpRequest, so it affects only requests sent through
		// a sync.
		if (projectOverride.equals(""))
			projectPrefix = getSubProjectPrefix(state);
		else
			projectPrefix = projectOverride.equals(CDadosCarregados.tempPath) ? "" : projectOverride + ".";

		// ------------------------------------------------------------------------------------------------
		// Param finished - build request

		// Define HTTP method.
		final String httpMethod;
		// Method 2 is the only value that gives GET; every other value, including 3 and 4, gives
		// POST. This string only reaches the remote path, because the local path checks method ==
		// 2 again by itself.
		if (method == 2)
			httpMethod = "GET";
		else if (method == 3 || method == 4)
			httpMethod = "POST";
		else
			httpMethod = "POST";

		// Strip the protocol and split the URL into host and path.
		if (CUtil.left(url, 7).equalsIgnoreCase("http://"))
			url = CUtil.substringFrom(url, 7);
		else if (CUtil.left(url, 8).equalsIgnoreCase("https://"))
			url = CUtil.substringFrom(url, 8);

		int p1 = url.indexOf('/');

		String host, path;
		if (p1 < 0) {
			host = url;
			path = "";
		}
		else {
			host = CUtil.left(url, p1);
			path = CUtil.substringFrom(url, p1);
		}

		if (CUtil.right(host, 1).equals("/"))
			host = CUtil.left(host, host.length() - 1);
		// The leading slash is dropped because fullUrl always joins host and path with its own
		// "/".
		if (CUtil.left(path, 1).equals("/"))
			path = CUtil.substringFrom(path, 1);

		// Only port 80 is left out of the URL. An https URL with port 0 therefore becomes
		// "srv:443/api/items".
		if (port == 80)
			fullUrl = host + "/" + path;
		else
			fullUrl = host + ":" + CUtil.IntToString(port) + "/" + path;

		// Execute request(either locally or remotely) and obtain results.
		String resultBodyValue;
		String resultHeadersValue;
		int responseStatus;
		String responseStatusMessage;

		// The sync number comes from a "SYN(n)" token. A missing or non-positive number sends the
		// request from this device instead of through SyncEngine.
		if (syncNumber <= 0) { // Local request
			// If still not containing protocol(http:// or https://), add it based on condition "ssl".
			if (!CUtil.left(fullUrl, 7).equalsIgnoreCase("http://") && !CUtil.left(fullUrl, 8).equalsIgnoreCase("https://")) {
				if (ssl)
					fullUrl = "https://" + fullUrl;
				else
					fullUrl = "http://" + fullUrl;
			}

			org.apache.http.client.HttpClient httpClient;
			// The flag chooses CustomHttpClient (built with form) or DefaultHttpClient. A
			// receiveTimeout of 0 keeps the client's default parameters; any other value sets the
			// socket read timeout, which HttpConnectionParams treats as milliseconds.
			if (customHttpClient != 0) {
				if (receiveTimeout == 0) {
					httpClient = new TrustAllHttpClient(form);
				}
				else {
					BasicHttpParams httpParameters = new BasicHttpParams();

					// Set the receive timeout.
					HttpConnectionParams.setSoTimeout(httpParameters, receiveTimeout);

					httpClient = new TrustAllHttpClient(form, httpParameters);
				}
			}
			else {
				if (receiveTimeout == 0) {
					httpClient = new DefaultHttpClient();
				}
				else {
					BasicHttpParams httpParameters = new BasicHttpParams();

					// Set the receive timeout.
					HttpConnectionParams.setSoTimeout(httpParameters, receiveTimeout);

					httpClient = new DefaultHttpClient(httpParameters);
				}
			}

			// Setup the request
			fullUrl = fullUrl.replace("|", "%7C");
			// HttpGet and HttpPost parse the string into a URI, which would reject a raw "|";
			// hence the escape just above. Any remaining parse failure is reported as -1901.
			org.apache.http.client.methods.HttpRequestBase requestBase;
			try {
				if (method == 2)
					requestBase = new org.apache.http.client.methods.HttpGet(fullUrl);
				else
					requestBase = new org.apache.http.client.methods.HttpPost(fullUrl);
			}
			catch (Exception e) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1901, "Error creating request!\r\n" + e.getMessage(), "1.887", state.index);
				return;
			}

			// Headers.
			if (!headers.equals("")) {
				// Parse headers.
				for (String line : headers.split("\r\n")) {
					CharArrayBuffer cab = new CharArrayBuffer(line.length());
					cab.append(line);
					requestBase.addHeader(new BufferedHeader(cab));
				}
			}

			// URL authorization(if both user and password are empty, ignore authorization).
			if (urlUsername.equals("") == false || urlPassword.equals("") == false)
				requestBase.addHeader("Authorization", "Basic " + Base64.encodeToString((urlUsername + ":" + urlPassword).getBytes(), Base64.NO_WRAP));

			// Request body(only if not a GET method).
			if (method != 2) {
				// Encode request body according to its type.
				HttpEntity httpEntity = null;
				// Body encodings by bodyType: 2 UTF-7, 3 ISO-8859-1, 4 a StringEntity with
				// HttpCore's default charset, 5 CUtil.stringToBytes, and any other value
				// UTF-8.
				if (bodyType == 2)
					httpEntity = new ByteArrayEntity(CUtil.toUtf7Bytes(requestBody));
				else if (bodyType == 3)
					httpEntity = new ByteArrayEntity(CUtil.toLatin1Bytes(requestBody));
				else if (bodyType == 4) {
					try {
						httpEntity = new StringEntity(requestBody);
					}
					catch (UnsupportedEncodingException e) {
						CDadosCarregados.setPrintCommand(getErrorState(state), -1901, "Error creating request entity!\r\n" + e.getMessage(), "1.888", state.index);
						return;
					}
				}
				else if (bodyType == 5)
					httpEntity = new ByteArrayEntity(CUtil.stringToBytes(requestBody));
				else
					httpEntity = new ByteArrayEntity(CUtil.toUtf8Bytes(requestBody));

				// The cast holds because every method other than 2 built an HttpPost above.
				if (httpEntity != null)
					((org.apache.http.client.methods.HttpPost)requestBase).setEntity(httpEntity);

			}

			// A failure while connecting, executing or reading the body is reported as -1903, and
			// no target is written.
			try {
				// Execute request.
				HttpResponse httpResponse = httpClient.execute(requestBase);

				// The body bytes are always decoded as UTF-8, whatever charset the response
				// declares; a response with no body, such as 204, gives an empty body.
				resultBodyValue = httpResponse.getEntity() == null ? "" : CUtil.utf8BytesToString(EntityUtils.toByteArray(httpResponse.getEntity()));

				// Calculate response headers to a string.
				Header[] headersArray = httpResponse.getAllHeaders();
				// The headers text starts with the status line, followed by each header on its own
				// CRLF-separated line, for example "HTTP/1.1 200 OK\r\nContent-Type: text/xml".
				resultHeadersValue = httpResponse.getStatusLine().toString();
				for (int cnt = 0; cnt < headersArray.length; cnt++)
					resultHeadersValue += "\r\n" + headersArray[cnt].toString();

				responseStatus = httpResponse.getStatusLine().getStatusCode();
				responseStatusMessage = httpResponse.getStatusLine().getReasonPhrase();
			}
			catch (Exception e) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1903, "Error executing request!\r\n" + CUtil.describeException(e), "1.889", state.index);
				return;
			}
		}
		else { // Remote request
			// usHost is host with any leading scheme removed; the scheme travels separately as
			// sslSync.
			String usHost = (CUtil.left(host, 7).equalsIgnoreCase("http://")) ? CUtil.substringFrom(host, 7) :
					(CUtil.left(host, 8).equalsIgnoreCase("https://") ? CUtil.substringFrom(host, 8) : host);
			// Run the request through the sync engine.
			SyncEngine se = new SyncEngine(form, handler);
			se.syncNumber = CUtil.IntToString(syncNumber);
			// The cancel flag is copied onto the engine before runRemoteHttpRequest starts.
			se.cancelled = (cancelSync == true ? true : false);
			StringHolder bh = new StringHolder("");
			StringHolder hh = new StringHolder("");
			IntHolder sh = new IntHolder(0);
			StringHolder smh = new StringHolder("");

			boolean sslSync = (ssl == true ? true : false);
			// runRemoteHttpRequest fills the four holders with body, headers, status and status
			// message. On false, the engine's errorCode, errorMessage and errorCodeText are passed
			// on unchanged.
			if (!se.runRemoteHttpRequest(usHost, path, port, urlUsername, urlPassword, httpMethod, headers, requestBody, 1, sslSync, receiveTimeout, bh, hh, sh, smh, projectPrefix)) {
				CDadosCarregados.setPrintCommand(getErrorState(state), se.errorCode, se.errorMessage, "1.892;" + se.errorCodeText, state.index);
				return;
			}

			resultBodyValue = bh.value;
			resultHeadersValue = hh.value;
			responseStatus = sh.value;
			responseStatusMessage = smh.value;
		}

		// The four targets are written before the status check, so a script still sees the body,
		// headers and status when the request then fails with -1904. The status is the only one
		// written with the fourth flag false, the same position that mapped values fill from
		// stringTarget.
		form.SetTarget(resultBody, resultBodyValue, true, true, getVars(state));
		form.SetTarget(resultHeaders, resultHeadersValue, true, true, getVars(state));
		form.SetTarget(resultStatus, CUtil.IntToString(responseStatus), true, false, getVars(state));
		form.SetTarget(resultStatusMessage, responseStatusMessage, true, true, getVars(state));

		// Only applies when the flag is set. For example a 404 with "Not Found" gives -1904 and
		// "404: Not Found", while 204 passes and mapping continues.
		if (errorOnStatus != 0 && (responseStatus < 200 || responseStatus > 299)) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1904, "Server answered with an error!\r\n" + CUtil.IntToString(responseStatus) + ": " + responseStatusMessage, "1.1747", state.index);
			return;
		}

		// At this point, a request was made and result is on "resultBodyValue" and "resultHeadersValue".
		// Now apply the map between the XML response and the output variables.
		if (!resultMap.equals("")) {
			StringHolder error = new StringHolder("");
			// The map runs only when resultMap is not empty, and then the body must parse as XML,
			// or the action fails with -1001.
			org.w3c.dom.Document doc = CUtil.parseXml(resultBodyValue, error);
			if (doc == null) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1001, error.value, "1.1742", state.index);
				return;
			}
			org.w3c.dom.Element element = doc.getDocumentElement();

			int targetElements;
			// For methods other than 2 and 3, the walk descends through first child elements until
			// it meets an element named Envelope or one with no child elements. A root
			// <a><b><c/></b></a> ends at c, while <Envelope> stays put.
			if (method != 2 && method != 3) {
				// Descend to the "Envelope" element, or to the first element without children.
				String startingTarget = CUtil.getElementName(element, true);
				while (!startingTarget.equalsIgnoreCase("Envelope") && CUtil.countChildElements(element) != 0) {
					element = CUtil.firstChildElement(element);
					startingTarget = CUtil.getElementName(element, true);
				}

				// getChildNodes counts text nodes too. When the count is 0, no map entry is
				// applied, and the targets keep their previous values instead of taking
				// defaultValue.
				targetElements = element.getChildNodes().getLength();
			}
			else
				targetElements = 1;

			if (targetElements > 0) {
				String entry = "";

				// Each entry is "path, fieldSeparator, target, fieldSeparator, flag". The path is
				// a comma list of "WS_PARN(name);n" or "WS_PARNC(name);n" steps, optionally ending
				// in "WS_ATTN(attr)". For example "WS_PARN(Body);1,WS_PARNC(Price);2" finds the
				// first Body child, then its second Price child, and stores that element's text.
				CMyToken dest = new CMyToken(resultMap, itemSeparator);
				while (dest.HasTokens()) {
					// Each map holds the element path, the target variable and the target flag.
					CMyToken tk = new CMyToken(dest.GetNextToken(), fieldSeparator);
					String pa = tk.GetNextToken();
					String targetEntry = tk.GetNextToken();
					boolean stringTarget = CUtil.StringToInt(tk.GetNextToken()) == 1;

					// Walk the path, one element per parameter.
					CMyToken te = new CMyToken(pa, String.valueOf(','));
					org.w3c.dom.Element elementContext = element;
					boolean firstEntry = true;
					while (te.HasTokens()) {
						String parameter = te.GetNextToken();
						entry = CUtil.substringBefore(parameter, ";");
						// The one-based number after ";" is turned into the zero-based precedence
						// that findChildElement takes, so ";2" passes 1.
						int parameterPrecedence = CUtil.StringToInt(CUtil.substringAfter(parameter, ";")) - 1;

						// Attributes are read from the element found so far.
						if (CUtil.left(entry, 7).equalsIgnoreCase("WS_ATTN"))
							break;

						String parameterName;
						// WS_PARNC must be tested before WS_PARN, because "WS_PARN" is a prefix of
						// "WS_PARNC" and would otherwise match it.
						if (CUtil.left(entry, 8).equalsIgnoreCase("WS_PARNC")) {
							parameterName = CUtil.extractEnclosed("WS_PARNC(", entry, ")");
						}
						else {
							// Any other step stops the walk. The last step read then reaches the
							// final else below and takes defaultValue.
							if (!CUtil.left(entry, 7).equalsIgnoreCase("WS_PARN"))
								break;
							parameterName = CUtil.extractEnclosed("WS_PARN(", entry, ")");
						}

						// For GET and POST the first entry may name the root element itself.
						if (firstEntry && (method == 2 || method == 3)) {
							if (!parameterName.equals(CUtil.getElementName(elementContext, true)))
								elementContext = CUtil.findChildElement(elementContext, parameterPrecedence, parameterName, true, false);
						}
						else
							elementContext = CUtil.findChildElement(elementContext, parameterPrecedence, parameterName, true, false);

						// Breaking with a null context makes the entry take defaultValue below.
						if (elementContext == null)
							break;

						firstEntry = false;
					}

					// The kind of the last step read decides the output: an attribute value, the
					// element's text for WS_PARNC, or the element serialized as XML for WS_PARN.
					if (elementContext == null) {
						form.SetTarget(targetEntry, defaultValue, true, stringTarget, getVars(state));
					}
					else if (CUtil.left(entry, 7).equalsIgnoreCase("WS_ATTN")) {
						// The attribute is looked up on the element reached by the steps before
						// the WS_ATTN step.
						org.w3c.dom.Attr attr = CUtil.findAttribute(elementContext, CUtil.extractEnclosed("WS_ATTN(", entry, ")"));
						if (attr == null)
							form.SetTarget(targetEntry, defaultValue, true, stringTarget, getVars(state));
						else
							form.SetTarget(targetEntry, CUtil.attributeValue(attr), true, stringTarget, getVars(state));
					}
					else if (CUtil.left(entry, 8).equalsIgnoreCase("WS_PARNC")) {
						form.SetTarget(targetEntry, CUtil.innerXml(elementContext), true, stringTarget, getVars(state));
					}
					else if (CUtil.left(entry, 7).equalsIgnoreCase("WS_PARN")) {
						form.SetTarget(targetEntry, CUtil.outerXml(elementContext), true, stringTarget, getVars(state));
					}
					else {
						form.SetTarget(targetEntry, defaultValue, true, stringTarget, getVars(state));
					}
				}
			}
		}

		// Clear error message on success.
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Finds one element below the root of an XML string and stores either its text (result type 2)
	 * or its XML. Precedence is one-based and passed minus one. The subtree and trim flags go
	 * straight to findChildElement. Failures are -1001 for a parse error, -1002 for no root and
	 * -1003 for no match.
	 */
	void readXmlElement(StateSnapshot state) {
		String elementName, targetVar;
		int elementType;
		boolean useSubTree;
		int precedence;
		boolean trim;
		String resultVar;

		// Obtain parameters XML data, node name, target variable and return data type.
		CMyToken token = new CMyToken(getParameter(state), argSeparator);
		resultVar = evaluateString(token.GetNextToken(), getVars(state)); // XML
		elementName = evaluateString(token.GetNextToken(), getVars(state)); // Element name
		precedence = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(state))); // Precedence
		useSubTree = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(state))) == 1; // Additional children
		// Each flag is true only for the value 1; any other number counts as false.
		trim = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(state))) == 1; // Trim
		targetVar = token.GetNextToken(); // Target variable

		// Result type.
		elementType = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(state))) == 2 ? 1 : 0;

		// Load XML block and check for error.
		StringHolder error = new StringHolder("");
		org.w3c.dom.Document doc = CUtil.parseXml(resultVar, error);
		if (doc == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1001, error.value, "1.893", state.index);
			return;
		}

		// Load root element.
		org.w3c.dom.Element element = doc.getDocumentElement();
		if (element == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1002, "Error loading root element from XML structure!", "1.894", state.index);
			return;
		}

		// Find required element.
		element = CUtil.findChildElement(element, precedence - 1, elementName, useSubTree, trim);
		if (element == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1003, "Element not found!", "1.895", state.index);
			return;
		}

		// Get result.
		if (elementType == 1)
			resultVar = CUtil.innerXml(element);
		else
			resultVar = CUtil.outerXml(element);

		// Set result target.
		form.SetTarget(targetVar, resultVar, true, true, getVars(state));

		// Clear error message on success.
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Lists the tag names of the root's child elements, joined by a separator, and stores how many
	 * there are. For example, with separator "," and root <r><a/><b/></r>, the target gets "a,b"
	 * and the count target gets "2".
	 */
	void readXmlChildElements(StateSnapshot state) {
		String resultVar;
		String targetVar, targetSubElements;
		boolean wrap;
		String separator;

		// Obtain parameters XML data, flag, target variable, count target and separator.
		CMyToken token = new CMyToken(getParameter(state), argSeparator);
		resultVar = evaluateString(token.GetNextToken(), getVars(state)); // XML
		// The flag is passed to getElementName for each child.
		wrap = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(state))) == 1; // With text
		targetVar = token.GetNextToken(); // Target variable
		targetSubElements = token.GetNextToken(); // Target sub-elements
		// The separator passes through unescapeControlChars, and an empty separator becomes "\r"
		// just below.
		separator = CUtil.unescapeControlChars(evaluateString(token.GetNextToken(), getVars(state))); // Separator

		// Turn blank separator into carriage return.
		if (separator.equals(""))
			separator = "\r";

		// Load XML block and check for error.
		StringHolder error = new StringHolder("");
		org.w3c.dom.Document doc = CUtil.parseXml(resultVar, error);
		if (doc == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1001, error.value, "1.896", state.index);
			return;
		}
		// Load root element.
		org.w3c.dom.Element element = doc.getDocumentElement();
		if (element == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1002, "Error loading root element from XML structure!", "1.897", state.index);
			return;
		}

		// Get list of children.
		int numChildren = CUtil.countChildElements(element);

		// String holding result.
		resultVar = "";

		// Exit if nothing to do.
		if (numChildren > 0) {
			// Get node list.
			NodeList nl = element.getChildNodes();
			int cnt;

			// Get child nodes.
			for (cnt = 0; cnt < nl.getLength(); cnt++) {
				// Only element nodes add a name; text and other nodes are skipped.
				if (nl.item(cnt).getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) { // Must be an element but not a text.
					// The first name is stored without a leading separator, so the separator only
					// ever sits between names.
					if (resultVar.equals(""))
						resultVar = CUtil.getElementName((org.w3c.dom.Element) nl.item(cnt), wrap);
					else
						resultVar += separator + CUtil.getElementName((org.w3c.dom.Element) nl.item(cnt), wrap);
				}
			}
		}

		// Set result target.
		form.SetTarget(targetVar, resultVar, true, true, getVars(state));

		// Set sub-elements number.
		form.SetTarget(targetSubElements, CUtil.IntToString(numChildren), true, false, getVars(state));

		// Clear error message on success.
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Reads one attribute of the root element and stores its value. A missing attribute fails with
	 * -1004, and nested elements are never searched.
	 */
	void readXmlAttribute(StateSnapshot state) {
		String resultVar;
		String resultAttr, targetSubElements;
		org.w3c.dom.Attr attr;

		// Obtain parameters XML data, attribute name and target variable.
		CMyToken token = new CMyToken(getParameter(state), argSeparator);
		resultVar = evaluateString(token.GetNextToken(), getVars(state)); // XML
		resultAttr = evaluateString(token.GetNextToken(), getVars(state)); // Name
		targetSubElements = token.GetNextToken(); // Target variable

		// Load XML block and check for error.
		StringHolder error = new StringHolder("");
		org.w3c.dom.Document doc = CUtil.parseXml(resultVar, error);
		if (doc == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1001, error.value, "1.898", state.index);
			return;
		}
		// Load root element.
		org.w3c.dom.Element element = doc.getDocumentElement();
		if (element == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1002, "Error loading root element from XML structure!", "1.899", state.index);
			return;
		}

		attr = CUtil.findAttribute(element, resultAttr);
		if (attr == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1004, "Attribute not found!", "1.900", state.index);
			return;
		}

		resultAttr = CUtil.attributeValue(attr);

		// Set result target.
		form.SetTarget(targetSubElements, resultAttr, true, true, getVars(state));

		// Clear error message on success.
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Stores the text of the root element as given by CUtil.innerXml, with no element lookup.
	 */
	void readXmlRootValue(StateSnapshot state) {
		String resultVar;
		String targetSubElements;

		// Obtain parameters XML data and target variable.
		CMyToken token = new CMyToken(getParameter(state), argSeparator);
		resultVar = evaluateString(token.GetNextToken(), getVars(state)); // XML
		targetSubElements = token.GetNextToken(); // Target variable

		// Load XML block and check for error.
		StringHolder error = new StringHolder("");
		org.w3c.dom.Document doc = CUtil.parseXml(resultVar, error);
		if (doc == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1001, error.value, "1.901", state.index);
			return;
		}
		// Load root element.
		org.w3c.dom.Element element = doc.getDocumentElement();
		if (element == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1002, "Error loading root element from XML structure!", "1.902", state.index);
			return;
		}

		// Get element text.
		resultVar = CUtil.innerXml(element);

		// Set result target.
		form.SetTarget(targetSubElements, resultVar, true, true, getVars(state));

		// Clear error message on success.
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Joins the root element's attribute names with the separator and stores their count. A DOM
	 * NamedNodeMap keeps its items in no particular order, so the order of the names is not
	 * guaranteed.
	 */
	void readXmlAttributes(StateSnapshot state) {
		String resultVar;
		String targetSubElements, targetSubElementsNumber;
		String separator;

		// Obtain parameters XML data, target variable, count target and separator.
		CMyToken token = new CMyToken(getParameter(state), argSeparator);
		resultVar = evaluateString(token.GetNextToken(), getVars(state)); // XML
		targetSubElements = token.GetNextToken(); // Target variable
		targetSubElementsNumber = token.GetNextToken(); // Target number of attributes
		separator = CUtil.unescapeControlChars(evaluateString(token.GetNextToken(), getVars(state))); // Separator

		// Turn blank separator into carriage return.
		if (separator.equals(""))
			separator = "\r";

		// Load XML block and check for error.
		StringHolder error = new StringHolder("");
		org.w3c.dom.Document doc = CUtil.parseXml(resultVar, error);
		if (doc == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1001, error.value, "1.903", state.index);
			return;
		}

		// Load root element.
		org.w3c.dom.Element element = doc.getDocumentElement();
		if (element == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1002, "Error loading root element from XML structure!", "1.904", state.index);
			return;
		}

		// Get number of attributes.
		int numChildren = element.getAttributes().getLength();

		// String holding result.
		resultVar = "";

		// Exit if nothing to do.
		if (numChildren > 0) {
			// Get node attributes list.
			org.w3c.dom.NamedNodeMap nl = element.getAttributes();
			int cnt;

			// Get attribute names.
			for (cnt = 0; cnt < numChildren; cnt++) {
				if (resultVar.equals(""))
					resultVar = CUtil.attributeName((org.w3c.dom.Attr) nl.item(cnt));
				else
					resultVar += separator + CUtil.attributeName((org.w3c.dom.Attr) nl.item(cnt));
			}
		}

		// Set result target.
		form.SetTarget(targetSubElements, resultVar, true, true, getVars(state));

		// Set sub-attribute number.
		form.SetTarget(targetSubElementsNumber, CUtil.IntToString(numChildren), true, false, getVars(state));

		// Clear error message on success.
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Stores what CUtil.getElementName returns for the root element, with the evaluated flag
	 * passed through as its second argument.
	 */
	void readXmlRootContent(StateSnapshot state) {
		String resultVar;
		boolean wrap;
		String targetSubElements;

		// Obtain parameters XML data, flag and target variable.
		CMyToken token = new CMyToken(getParameter(state), argSeparator);
		resultVar = evaluateString(token.GetNextToken(), getVars(state)); // XML
		wrap = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(state))) == 1; // With text
		targetSubElements = token.GetNextToken(); // Target variable

		// Load XML block and check for error.
		StringHolder error = new StringHolder("");
		org.w3c.dom.Document doc = CUtil.parseXml(resultVar, error);
		if (doc == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1001, error.value, "1.905", state.index);
			return;
		}

		// Load root element.
		org.w3c.dom.Element element = doc.getDocumentElement();
		if (element == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1002, "Error loading root element from XML structure!", "1.906", state.index);
			return;
		}

		// Get result.
		resultVar = CUtil.getElementName(element, wrap);

		// Set result target.
		form.SetTarget(targetSubElements, resultVar, true, true, getVars(state));

		// Clear error message on success.
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}



	/**
	 * Works like readXmlElement, with the same arguments and the codes -1001 to -1003. The only
	 * difference is that the XML text first passes through CUtil.unescapeXmlText before it is
	 * parsed.
	 */
	void readXmlElementFromText(StateSnapshot state) {
		String elementName, targetVar;
		int elementType;
		boolean useSubTree;
		int precedence;
		boolean trim;
		String resultVar;

		// Obtain parameters XML data, node name, target variable and return data type.
		CMyToken token = new CMyToken(getParameter(state), argSeparator);
		resultVar = evaluateString(token.GetNextToken(), getVars(state)); // XML
		elementName = evaluateString(token.GetNextToken(), getVars(state)); // Element name
		precedence = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(state))); // Precedence
		useSubTree = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(state))) == 1; // Additional children
		trim = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(state))) == 1; // Trim
		targetVar = token.GetNextToken(); // Target variable

		// Result type.
		elementType = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(state))) == 2 ? 1 : 0;

		// The text is unescaped before parseXml sees it, so a parse error here reflects the
		// converted text and not the raw argument.
		resultVar = CUtil.unescapeXmlText(resultVar);

		// Load XML block and check for error.
		StringHolder error = new StringHolder("");
		org.w3c.dom.Document doc = CUtil.parseXml(resultVar, error);
		if (doc == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1001, error.value, "1.907", state.index);
			return;
		}

		// Load root element.
		org.w3c.dom.Element element = doc.getDocumentElement();
		if (element == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1002, "Error loading root element from XML structure!", "1.908", state.index);
			return;
		}

		// Find required element.
		element = CUtil.findChildElement(element, precedence - 1, elementName, useSubTree, trim);
		if (element == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1003, "Element not found!", "1.909", state.index);
			return;
		}

		// Get result.
		if (elementType == 1)
			resultVar = CUtil.innerXml(element);
		else
			resultVar = CUtil.outerXml(element);

		// Set result target.
		form.SetTarget(targetVar, resultVar, true, true, getVars(state));

		// Clear error message on success.
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	void exportXml(StateSnapshot cmd) {

		int endLevel;
		StateSnapshot[] stack;
		CellState[] dbFields;
		CMyToken item;
		int i;

		// splits the export items and builds a command stack
		i = CUtil.countChar(getParameter(cmd), '\1');
		stack = new StateSnapshot[i + 1];
		item = new CMyToken(getParameter(cmd), String.valueOf('\1'));
		i = 0;
		while (item.HasTokens()) {
			stack[i] = new StateSnapshot();
			stack[i].index = getOrder(cmd);
			stack[i].label = item.GetNextToken();
			stack[i].vars = getVars(cmd);
			i++;
		}
		endLevel = stack.length - 1;

		// creates an array to hold dbfields for nesting sql commands
		dbFields = new CellState[10]; // up to 10 levels
		for (i = 0; i < 10; i++) {
			dbFields[i] = new CellState();
			dbFields[i].value = null;
		}


		// runs all commands found in the export variable
		if (!exportLevel(stack, 0, endLevel, dbFields, 0, null)) {
			return;
		}


	}

	boolean exportLevel(StateSnapshot[] stack, int startPos, int endPos,
							CellState[] dbFields, int dbLevel, StringHolder singleResult) {
		String target, sql, rootElement, attributes,
				header, trailer, rowTemplate, fileData, decSeparator, prjPrefix, exportName;
		StateSnapshot command;
		CMyToken t, t1, item;
		int j, dbHandle, type, format;
		String filePath;
		RandomAccessFile randomFile;
		FileOutputStream outs;
		String errorCode, lastError;
		Document xmlDoc;
		Element root, colNode;
		String rowData, colItem, colTag, colData, colElementData;
		int colType;
		int dataType;
		String pattern;
		DocumentBuilderFactory docBuilderFactory;
		DocumentBuilder docBuilder;


		command = stack[startPos];

		// reads export path parameters
		t = new CMyToken(getParameter(command), argSeparator);
		type = CUtil.StringToInt(helper.evaluateArithmetic(t.GetNextToken(), getVars(command), 1, 2, dbFields, dbLevel, null, 0));
		format = CUtil.StringToInt(helper.evaluateArithmetic(t.GetNextToken(), getVars(command), 1, 2, dbFields, dbLevel, null, 0));
		target = t.GetNextToken();
		sql = helper.evaluateString(t.GetNextToken(), getVars(command), 1, 1, null, true, false, "", dbFields, dbLevel, null, 0);

		exportName = CUtil.extractEnclosed("DBPRF(", t.GetNextToken(), ")");
		header = helper.evaluateString(t.GetNextToken(), getVars(command), 1, 1, null, true, false, "", dbFields, dbLevel, null, 0);
		rootElement = helper.evaluateString(t.GetNextToken(), getVars(command), 1, 1, null, true, false, "", dbFields, dbLevel, null, 0);
		attributes = t.GetNextToken();


		trailer = helper.evaluateString(t.GetNextToken(), getVars(command), 1, 1, null, true, false, "", dbFields, dbLevel, null, 0);
		decSeparator = helper.evaluateString(t.GetNextToken(), getVars(command), 1, 1, null, true, false, "", dbFields, dbLevel, null, 0);

		rowTemplate = t.GetNextToken();


		prjPrefix = CUtil.extractEnclosed("PRJ(", t.GetNextToken(), ")");
		if (!prjPrefix.equals("")) {
			if (prjPrefix.equals(CDadosCarregados.tempPath)) {
				prjPrefix = "";
			} else {
				prjPrefix = prjPrefix + ".";
			}
		} else {
			prjPrefix = getSubProjectPrefix(command);
		}

		// defines export format
		if (format != 1 && format != 3) {
			format = 2;
		}

		if (dbLevel >= 10) {
			CDadosCarregados.setPrintCommand(getErrorState(command), -1, "Too many sublevels in export structure!", "1.1496", command.index);
			return false;
		}

		// executes sql query
		errorCode = "";
		if (!sql.equals("")) {
			dbHandle = CUtil.StringToInt(exportName);

			errorCode = CUtil.openCells(dbFields[dbLevel], dbHandle, sql, prjPrefix);
			if (!errorCode.equals("")) {
				CDadosCarregados.setPrintCommand(getErrorState(command), -1, "Error executing sql query!\r\n" + errorCode, "1.1495", command.index);
				return false;
			}
			CUtil.moveFirst(dbFields[dbLevel]);
		}

		// INITIALIZES AN XML DOCUMENT
		docBuilderFactory = DocumentBuilderFactory.newInstance();

		try {
			docBuilder = docBuilderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			lastError = "Error creating XML document!\r\n" + e.getMessage();
			CDadosCarregados.setPrintCommand(getErrorState(command), -1001, lastError, "1.1745", command.index);
			return false;
		}


		xmlDoc = docBuilder.newDocument();

		// builds the full export document
		try {
			fileData = "";
			root = null;
			if (!rootElement.equals("")) {
				root = xmlDoc.createElement(rootElement);
			}

			// split item attributes
			String rowSplitter = String.valueOf('\4');
			String fieldSplitter = String.valueOf('\5');
			t = new CMyToken(attributes, rowSplitter);
			while (t.HasTokens()) {
				rowData = t.GetNextToken();

				if (!rowData.equals("")) {
					item = new CMyToken(rowData, fieldSplitter);
					colTag = helper.evaluateString(item.GetNextToken(), getVars(command), 1, 1, null, true, false, "", dbFields, dbLevel + 1, null, 0);
					colData = helper.evaluateString(item.GetNextToken(), getVars(command), 1, 1, null, true, false, "", dbFields, dbLevel + 1, null, 0);

					if (!colTag.equals("")) {
						root.setAttribute(colTag, colData);
					}
				}
			}

			// now repeat for each row in the dataset (if there is none, this loop will only run once)

			colNode = null;
			colElementData = "";
			// stops at the end of the record set
			while (!dbFields[dbLevel].isValid || sql.equals("")) {
				rowData = "";

				// splits the export items in record set
				t1 = new CMyToken(rowTemplate, rowSplitter);
				while (t1.HasTokens()) {
					colItem = t1.GetNextToken();

					if (!colItem.equals("")) {

						item = new CMyToken(colItem, fieldSplitter);

						colType = CUtil.StringToInt(item.GetNextToken());
						colTag = helper.evaluateString(item.GetNextToken(), getVars(command), 1, 1, null, true, false, "", dbFields, dbLevel + 1, null, 0);
						dataType = CUtil.StringToInt(item.GetNextToken());
						colData = item.GetNextToken();
						j = CUtil.StringToInt(helper.evaluateArithmetic(item.GetNextToken(), getVars(command), 1, 2, dbFields, dbLevel + 1, null, 0));
						pattern = helper.evaluateString(item.GetNextToken(), getVars(command), 1, 1, null, true, false, "", dbFields, dbLevel + 1, null, 0);

						// if not adding an attribute to current col node, adds it now
						if (colType != 2 && colNode != null) {
							rowData = rowData + CUtil.replaceInnerXml(colNode, colElementData);
							colNode = null;
							colElementData = "";
						}

						// adds new column
						if (colType == 1 || colType == 2) {
							if (dataType == 2) {
								colData = helper.evaluateArithmetic(colData, getVars(command), 1, 2, dbFields, dbLevel + 1, null, 0);
							} else {
								colData = helper.evaluateString(colData, getVars(command), 1, 1, null, true, false, "", dbFields, dbLevel + 1, null, 0);
							}

							// formats column
							if (dataType == 3) {
								if (!pattern.equals("")) {
									colData = CUtil.formatDate(colData, pattern);
								}
							} else if (dataType == 4) {
								if (!pattern.equals("")) {
									colData = CUtil.formatTime(colData, pattern);
								}
							} else if (dataType == 5) {
								if (!pattern.equals("")) {
									colData = CUtil.formatDateTime(colData, pattern);
								}
							}

							// clipp data to maximum length
							if (dataType != 2) {
								if (j >= 0) {
									colData = CUtil.left(colData, j);
								}
							} else if (dataType == 2 && !decSeparator.equals("")) {
								colData = colData.replace(".", decSeparator);
							}

						}

						if (colType == 1) {
							colNode = xmlDoc.createElement(colTag);
							colNode.appendChild(xmlDoc.createTextNode(colData));
						} else if (colType == 2) {
							colNode.setAttribute(colTag, colData);
						} else if (colType == 3) {

							colNode = xmlDoc.createElement(colTag);

							j = CUtil.StringToInt(colData) - 1;
							if (j < 0 || j > endPos) {
								CDadosCarregados.setPrintCommand(getErrorState(command), -1, "Error parsing action!\r\nAction index " + colData + " out of bounds." + errorCode, "1.1497", command.index);
								// cleanup
								if (dbFields[dbLevel].value != null) {
									if (!dbFields[dbLevel].isSet && dbFields[dbLevel].value != null) {
										((DbCursor) dbFields[dbLevel].value).freeTable();
									}
									dbFields[dbLevel].value = null;
								}
								return false;
							}
							StringHolder holder = new StringHolder(colData);
							if (!exportLevel(stack, j, endPos, dbFields, dbLevel + 1, holder)) {
								// cleanup
								if (dbFields[dbLevel].value != null) {
									if (!dbFields[dbLevel].isSet && dbFields[dbLevel].value != null) {
										((DbCursor) dbFields[dbLevel].value).freeTable();
									}
									dbFields[dbLevel].value = null;
								}
								return false;
							}
							colElementData = holder.value;
						} else if (colType == 4) {
							colNode = xmlDoc.createElement(colTag);

							j = CUtil.StringToInt(colData) - 1;
							if (j < 0 || j > endPos) {
								CDadosCarregados.setPrintCommand(getErrorState(command), -1, "Error parsing action!\r\nAction index " + colData + " out of bounds." + errorCode, "1.1497", command.index);
								// cleanup
								if (dbFields[dbLevel].value != null) {
									if (!dbFields[dbLevel].isSet && dbFields[dbLevel].value != null) {
										((DbCursor) dbFields[dbLevel].value).freeTable();
									}
									dbFields[dbLevel].value = null;
								}
								return false;
							}
							StringHolder holder = new StringHolder(colData);
							if (!exportLevel(stack, j, endPos, dbFields, dbLevel, holder)) {
								// cleanup
								if (!dbFields[dbLevel].isSet && dbFields[dbLevel].value != null) {
									((DbCursor) dbFields[dbLevel].value).freeTable();
								}
								dbFields[dbLevel].value = null;
								return false;
							}
							colElementData = holder.value;

						}
					}
				}

				if (colNode != null) {
					rowData = rowData + CUtil.replaceInnerXml(colNode, colElementData);
					colNode = null;
					colElementData = "";
				}
				// rowData is completed, append it to the document!

				if (rootElement.equals("")) {
					fileData = fileData + rowData;
				} else {
					fileData = fileData + CUtil.replaceInnerXml(root, rowData);
				}

				if (sql.equals("")) {
					break;
				}


				CUtil.moveNext(dbFields[dbLevel]);
			}

			// cleanup
			if (!sql.equals("")) {
				if (!dbFields[dbLevel].isSet && dbFields[dbLevel].value != null) {
					((DbCursor) dbFields[dbLevel].value).freeTable();
				}
				dbFields[dbLevel].value = null;
			}

		} catch (Exception e) {
			lastError = "Error creating XML document!\r\n" + e.getMessage();
			CDadosCarregados.setPrintCommand(getErrorState(command), -1001, lastError, "1.1745", command.index);
			return false;
		}

		// handles output of the document

		fileData = header + fileData + trailer;

		if (singleResult != null) {
			singleResult.value = fileData;
		} else {

			if (type == 1) // writes data to seperate file
			{
				filePath = CUtil.toForwardSlashes(helper.evaluateString(target, getVars(command), 1, 1, null, true, false, "", dbFields, dbLevel, null, 0));

				// erases existing file first
				try {
					File f = new File(filePath);
					f.delete();
				} catch (Exception e) {
				}

				if (format == 1) // unicode
				{
					try {
						randomFile = new RandomAccessFile(filePath, "rws");
					} catch (Exception e) {
						CDadosCarregados.setPrintCommand(getErrorState(command), -503, "Error opening file!\r\n" + e.getMessage(), "1.1512", command.index);
						return false;
					}

					try {
						// writes the unicode file marker
						randomFile.writeChar(CUtil.swapBytes(0xfeff));
					} catch (Exception e) {
						CDadosCarregados.setPrintCommand(getErrorState(command), -508, "Error writing unicode marker in file!\r\n" + e.getMessage(), "1.1513", command.index);
						return false;
					}

					try {
						// writes actual file data
						randomFile.writeChars(CUtil.swapStringBytes(fileData));
						randomFile.close();
					} catch (Exception e) {
						CDadosCarregados.setPrintCommand(getErrorState(command), -508, "Error writing to file!\r\n" + e.getMessage(), "1.1514", command.index);
						try {
							randomFile.close();
						} catch (Exception ex) {
						}
						return false;
					}

				} else if (format == 3) // utf8
				{
					try {
						randomFile = new RandomAccessFile(filePath, "rws");
					} catch (Exception e) {
						CDadosCarregados.setPrintCommand(getErrorState(command), -503, "Error opening file!\r\n" + e.getMessage(), "1.1979", command.index);
						return false;
					}
					try {
						// writes actual file data
						randomFile.write(CUtil.toUtf8Bytes(fileData));
						randomFile.close();
					} catch (Exception e) {
						CDadosCarregados.setPrintCommand(getErrorState(command), -508, "Error writing to file!\r\n" + e.getMessage(), "1.1978", command.index);
						try {
							randomFile.close();
						} catch (Exception ex) {
						}
						return false;
					}


				} else // ansi8859
				{
					// Opens the file for writing
					try {
						outs = new FileOutputStream(filePath, false);
					} catch (Exception e) {
						CDadosCarregados.setPrintCommand(getErrorState(command), -503, "Error opening file!\r\n" + e.getMessage(), "1.1744", command.index);
						return false;
					}

					try {
						// writes actual file data
						outs.write(CUtil.toLatin1Bytes(fileData));
						outs.close();
					} catch (Exception e) {
						CDadosCarregados.setPrintCommand(getErrorState(command), -508, "Error writing to file!\r\n" + e.getMessage(), "1.1515", command.index);
						// cleanup
						try {
							outs.close();
						} catch (Exception ex) {
						}
						return false;
					}

				}

			} else // sets the value of a certain variable or actif
			{
				form.SetTarget(target, fileData, true, true, getVars(command));
			}
			CDadosCarregados.clearPrintCommand(getErrorState(command));

		}

		return true;
	}


	void setThreadPriority(final StateSnapshot command) {
		int priority;

		priority = CUtil.StringToInt(evaluateText(getParameter(command), getVars(command)));
		priority = 5 - (priority - 4); // android priority levels from 1 to 10

		try {
			Thread.currentThread().setPriority(priority);
		} catch (IllegalArgumentException e) {
			CDadosCarregados.setPrintCommand(getErrorState(command), -1, "Error setting thread priority!\r\n" + e.getMessage(), "1.1378", command.index);
			return;
		}
		if (!pending) {
			try {
				Looper.getMainLooper().getThread().setPriority(priority);
			} catch (IllegalArgumentException e) {
				CDadosCarregados.setPrintCommand(getErrorState(command), -1, "Error setting main thread priority!\r\n" + e.getMessage(), "1.1379", command.index);
				return;
			}
		}
		CDadosCarregados.clearPrintCommand(getErrorState(command));
	}


	void updateStoredPair(final StateSnapshot command) {
		CMyToken t;
		boolean found;
		String name, path;
		int i, j;
		String[] names;
		String[] paths;

		t = new CMyToken(getParameter(command), argSeparator);
		name = evaluateString(t.GetNextToken(), getVars(command));
		path = evaluateString(t.GetNextToken(), getVars(command));

		// checks if we need to increase array size
		if (CDadosCarregados.historyCount >= CDadosCarregados.historySize && !path.equals("")) {
			CDadosCarregados.historySize = CDadosCarregados.historySize * 2; // double the size of array			
		}

		// as connection names lists changes, we must create new arrays

		names = new String[CDadosCarregados.historySize];
		paths = new String[CDadosCarregados.historySize];

		// if we're deleting the name, rewrite the list without it
		if (path.equals("")) {
			j = 0;
			for (i = 0; i < CDadosCarregados.historyCount; i++) {
				if (!CDadosCarregados.historyForms[i].equals(name)) {
					// copies name to new list
					names[j] = CDadosCarregados.historyForms[i];
					paths[j] = CDadosCarregados.historyParams[i];
					j++;
				}
			}
			CDadosCarregados.historyCount = j;
		} else {
			// updates the name in the list
			found = false;
			j = 0;
			for (i = 0; i < CDadosCarregados.historyCount; i++) {
				if (CDadosCarregados.historyForms[i].equals(name)) {
					// updates its path
					found = true;
					// copies name to new list
					names[j] = name;
					paths[j] = path;
					j++;
				} else {
					// copies name to new list
					names[j] = CDadosCarregados.historyForms[i];
					paths[j] = CDadosCarregados.historyParams[i];
					j++;
				}
			}

			if (!found) {
				// copies name to new list
				names[j] = name;
				paths[j] = path;
				j++;
			}
			CDadosCarregados.historyCount = j;
		}

		// replaces the session arrays with the new arrays
		CDadosCarregados.historyForms = names;
		CDadosCarregados.historyParams = paths;
	}

	static String signData(String data) {
		byte[] dataBin;
		String signature;
		String signatureString;
		Signature sig; // rsa signature generator object
		byte[] signatureBin;
		KeyFactory keyFactory;
		RSAPrivateKey keyObj;
		byte[] keyByteArray;
		java.security.spec.PKCS8EncodedKeySpec pkcs8KeySpec;


		// converts the data to 8 bit
		dataBin = CUtil.stringToBytes(data);


		signatureString = "";
		try {
			// decodes the base 64 of our key
			keyByteArray = Base64.decode(CDadosCarregados.deviceId.getBytes("utf-8"), Base64.DEFAULT);

			pkcs8KeySpec = new PKCS8EncodedKeySpec(keyByteArray);
			keyFactory = KeyFactory.getInstance("RSA");
			keyObj = (RSAPrivateKey) keyFactory.generatePrivate(pkcs8KeySpec);
			if (keyObj == null) {
				return ""; // cancel signature
			}

			// creates a sha1 signature
			sig = Signature.getInstance("SHA1withRSA");
			sig.initSign(keyObj);
			sig.update(dataBin);
			signatureBin = sig.sign();
			if (signatureBin == null) {
				return ""; // cancel signature
			}

		} catch (Exception e) {
			// cancel signature
			return signatureString;
		}

		// encodes the signature in base 64
		signatureBin = Base64.encode(signatureBin, Base64.NO_WRAP);
		signature = CUtil.bytesToString(signatureBin, signatureBin.length);

		// ensures the signature can be verified with the public key
		if (!verifySignature(data, signature)) {
			signatureString = "";  // cancel signature
		} else {
			signatureString = signature;
		}
		return signatureString;
	}


	static boolean verifySignature(String data, String signature) {
		byte[] dataBin;
		Signature sig; // rsa signature verifier object
		KeyFactory keyFactory;
		RSAPublicKey keyObj;
		byte[] keyByteArray;
		java.security.spec.X509EncodedKeySpec x509KeySpec;
		boolean signOk;

		// converts the data to 8 bit
		dataBin = CUtil.stringToBytes(data);

		signOk = false;
		try {
			// decodes the base 64 of the public key
			keyByteArray = Base64.decode(CDadosCarregados.password.getBytes("utf-8"), Base64.DEFAULT);

			x509KeySpec = new X509EncodedKeySpec(keyByteArray);
			keyFactory = KeyFactory.getInstance("RSA");
			keyObj = (RSAPublicKey) keyFactory.generatePublic(x509KeySpec);
			if (keyObj == null) {
				return false; // cancel verification
			}

			// verifies the sha1 signature
			sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(keyObj);
			sig.update(dataBin);
			signOk = sig.verify(Base64.decode(signature, Base64.DEFAULT));

		} catch (Exception e) {
		}
		return signOk;
	}

	/*
	 * Runs script commands that convert or scale image files and that open, close, write, read and
	 * flush numbered COM or LPT ports, where a negative number selects the LPT port of the same
	 * absolute value. Each method splits the command parameter on argSeparator, takes the arguments in
	 * a fixed order, and evaluates them against the command's variables. Open ports are kept in the
	 * shared CDadosCarregados.bluetoothPortSockets and serialPorts arrays, indexed by port number.
	 * openPort must therefore fill a slot before writePort, readPort, flushPort or closePort can use
	 * it. Every failure records a negative code and a message through setPrintCommand with
	 * command.index and returns, and only a full success reaches clearPrintCommand.
	 */
	/**
	 * Loads the source file into a Bitmap, rotates it into a new Bitmap, then writes that Bitmap
	 * in the chosen format, reporting a distinct code for each stage that fails (-14 load, -16
	 * rotate, -15 save, -5 out of memory).
	 */
	void convertImage(StateSnapshot command) {
		// Converts/copies an image, rotating it
		// Parameter is argSeparator delimited:
		//		source filepath, source compression (not used), dest filepath, dest format, rotation, dest quality
		// Dest format is 1=bmp, 2=jpg, 3=gif, 4=pcx, 5=png; any other value takes the format from the dest file extension
		
		CMyToken arg = new CMyToken(getParameter(command), argSeparator);
		String srcFilePath = evaluateString(arg.GetNextToken(), getVars(command));
		srcFilePath = CUtil.toForwardSlashes(srcFilePath);
		
		// Source compression, not used
		CUtil.StringToInt(evaluateText(arg.GetNextToken(), getVars(command)));

		String destFilePath = evaluateString(arg.GetNextToken(), getVars(command));
		destFilePath = CUtil.toForwardSlashes(destFilePath);
		
		int destFormat = CUtil.StringToInt(evaluateText(arg.GetNextToken(), getVars(command)));
		double rot = CUtil.StringToDouble(evaluateText(arg.GetNextToken(), getVars(command)));
		int destCompression = CUtil.StringToInt(evaluateText(arg.GetNextToken(), getVars(command)));

		// Bitmap decoding and creation can throw OutOfMemoryError, which is an Error and not an
		// Exception, so the inner catch blocks miss it and this outer try turns it into code -5.
		try
		{
			// Ensure/adjust parameters
			if (destCompression <= 0)
				destCompression = 100;
			else if (destCompression > 100)
				destCompression = 100;

			// Read and decode the file into a bitmap
			Bitmap srcBmp = null;
			try (FileInputStream in = new FileInputStream(srcFilePath))
			{
				srcBmp = BitmapFactory.decodeStream(in);
			}
			catch (Exception ex)
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), -14, "Unable to load source file image!\r\n" + ex.getMessage(), "1.881", command.index);
				return;
			}

			Bitmap destBmp = null;
			try
			{
				Matrix matrix = new Matrix();
				matrix.postRotate((float) rot); // positive is clockwise
				// With a rotating matrix the new Bitmap takes the bounds of the rotated image, so
				// turning a 100x50 image by 90 degrees gives 50x100, and an angle such as 45 gives
				// a larger box. The final true enables filtering while pixels are resampled.
				destBmp = Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getHeight(), matrix, true);
			}
			catch (Exception ex)
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), -16, "Error rotating image!\r\n" + ex.getMessage(), "1.879", command.index);
				return;
			}

			// Save the converted/copied image to file
			try
			{
				File imageFile = new File(destFilePath);
	
				// Check return format and adapt
				if ((destFormat < 1) || (destFormat > 5))
				{
					// Only an out-of-range format falls back to the file extension; for example
					// "out.jpeg" gives 2 from its last four letters, "out.PNG" gives 5, and an
					// unrecognised extension such as "out.dat" gives 1 (BMP).
					if ((CUtil.right(destFilePath, 3).compareToIgnoreCase("JPG") == 0) || (CUtil.right(destFilePath, 4).compareToIgnoreCase("JPEG") == 0))
						destFormat = 2;
					else if (CUtil.right(destFilePath, 3).compareToIgnoreCase("GIF") == 0)
						destFormat = 3;
					else if (CUtil.right(destFilePath, 3).compareToIgnoreCase("PCX") == 0)
						destFormat = 4;
					else if (CUtil.right(destFilePath, 3).compareToIgnoreCase("PNG") == 0)
						destFormat = 5;
					else
						destFormat = 1;
				}

				FileOutputStream fileOutputStream;
				// JPEG and PNG use Bitmap.compress on a stream opened here, while BMP and PCX are
				// written by CUtil helpers that take the path directly.
				switch (destFormat)
				{
					case 2:
						imageFile.createNewFile();
						fileOutputStream = new FileOutputStream(imageFile);

						// JPEG is lossy, so destCompression (1 to 100 after clamping) sets the
						// size and quality trade-off.
						destBmp.compress(Bitmap.CompressFormat.JPEG, destCompression, fileOutputStream);

						fileOutputStream.flush();
						fileOutputStream.close();
						break;
					case 5:
						imageFile.createNewFile();
						fileOutputStream = new FileOutputStream(imageFile);

						// PNG is lossless, so Bitmap.compress ignores the quality value here.
						destBmp.compress(Bitmap.CompressFormat.PNG, destCompression, fileOutputStream);

						fileOutputStream.flush();
						fileOutputStream.close();
						break;
					case 1:
						CUtil.saveBmp(destBmp, destFilePath, false, false);
						break;
					case 4:
						CUtil.savePcx(destBmp, destFilePath);
						break;
					case 3:
						// GIF is recognised only to be rejected, because Bitmap.compress has no
						// GIF encoder.
						CDadosCarregados.setPrintCommand(getErrorState(command), -15, "Unable to save destination file image or conversion error!\r\nUnsupported file format GIF on Android!", "1.1755", command.index);
						return;
				}
			}
			catch (Exception ex)
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), -15, "Unable to save destination file image or conversion error!\r\n" + ex.getMessage(), "1.880", command.index);
				return;
			}
		}
		catch (OutOfMemoryError err)
		{
			CDadosCarregados.setPrintCommand(getErrorState(command), -5, "Out of memory!\r\n" + err.getMessage(), "1.1757", command.index);
			return;
		}
		
		// Reached only when loading, rotating and saving all succeeded.
		CDadosCarregados.clearPrintCommand(getErrorState(command));
	}

	/**
	 * Follows the same load, transform and save path as convertImage, but scales instead of
	 * rotating; the target size comes either from explicit width and height or from a percentage
	 * of the source size.
	 */
	void resizeImage(StateSnapshot command) {
		// Copies an image scaled to the given width and height
		// Parameter is argSeparator delimited:
		//		source filepath, source compression (not used), dest filepath, dest format, percent, dest width, dest height, dest quality
		// When a percent is given, width and height are that percentage of the source size
	 
		CMyToken arg = new CMyToken(getParameter(command), argSeparator);
		String srcFilePath = evaluateString(arg.GetNextToken(), getVars(command));
		srcFilePath = CUtil.toForwardSlashes(srcFilePath);
		
		// Source compression, not used
		CUtil.StringToInt(evaluateText(arg.GetNextToken(), getVars(command)));

		String destFilePath = evaluateString(arg.GetNextToken(), getVars(command));
		destFilePath = CUtil.toForwardSlashes(destFilePath);
		
		int destFormat = CUtil.StringToInt(evaluateText(arg.GetNextToken(), getVars(command)));
		// The percent token is kept unevaluated so that an empty token can be told apart from one
		// given as a value; the empty case leaves the explicit width and height in force.
		String percentAsText = arg.GetNextToken();
		int destWidth = CUtil.StringToInt(evaluateText(arg.GetNextToken(), getVars(command)));
		int destHeight = CUtil.StringToInt(evaluateText(arg.GetNextToken(), getVars(command)));
		int destQuality = CUtil.StringToInt(evaluateText(arg.GetNextToken(), getVars(command)));

		// Ensure/adjust parameters
		if (destQuality <= 0)
			destQuality = 100;
		else if (destQuality > 100)
			destQuality = 100; 

		// Default used only when percent is empty, and in that case it is never applied to the
		// size.
		double percent = 100.0;
		if (!percentAsText.equals(""))
			percent = CUtil.StringToDouble(evaluateText(percentAsText, getVars(command)));

		try
		{
			// Read and decode the file into a bitmap
			Bitmap srcBmp = null;
			Exception storeEx = null;
			
			try (FileInputStream in = new FileInputStream(srcFilePath))
			{
				srcBmp = BitmapFactory.decodeStream(in);
			}
			catch (Exception ex)
			{
				storeEx = ex;
			}

			// decodeStream returns null for data it cannot decode without throwing, so both that
			// case and an exception during opening end here with code -14.
			if (srcBmp == null)
			{
				// The exception text is appended only when one was caught, so an undecodable file
				// reports the bare message.
				String message = (storeEx != null) ? "\r\n" + storeEx.getMessage() : "";

				CDadosCarregados.setPrintCommand(getErrorState(command), -14, "Unable to load source file image!" + message, "1.607", command.index);
				return;
			}

			// Size relative to the source when a percent is given
			if (!percentAsText.equals(""))
			{
				// A given percent replaces the explicit size; for example a 333x200 source at 50
				// gives 166x100, because the (int) cast drops the fraction of 166.5.
				destHeight = (int)(srcBmp.getHeight() * percent / 100.0);
				destWidth = (int)(srcBmp.getWidth() * percent / 100.0);
			}

			// Save the resized image to file
			try
			{
				// Scale to the given width and height
				Bitmap destBmp = null;
				try
				{
					// A width or height of 0 or less makes createScaledBitmap throw
					// IllegalArgumentException, which is reported as -16; this happens, for
					// example, when a tiny percent truncates to 0.
					destBmp = Bitmap.createScaledBitmap(srcBmp, destWidth, destHeight, true);
				}
				catch (Exception ex)
				{
					CDadosCarregados.setPrintCommand(getErrorState(command), -16, "Error resizing image!\r\n" + ex.getMessage(), "1.605", command.index);
					return;
				}

				File imageFile = new File(destFilePath);
	
				// Check return format and adapt
				if ((destFormat < 1) || (destFormat > 5))
				{
					// Same extension fallback as in convertImage: "a.jpg" gives 2, and a path with
					// no known extension is saved as BMP.
					if ((CUtil.right(destFilePath, 3).compareToIgnoreCase("JPG") == 0) || (CUtil.right(destFilePath, 4).compareToIgnoreCase("JPEG") == 0))
						destFormat = 2;
					else if (CUtil.right(destFilePath, 3).compareToIgnoreCase("GIF") == 0)
						destFormat = 3;
					else if (CUtil.right(destFilePath, 3).compareToIgnoreCase("PCX") == 0)
						destFormat = 4;
					else if (CUtil.right(destFilePath, 3).compareToIgnoreCase("PNG") == 0)
						destFormat = 5;
					else
						destFormat = 1;
				}

				FileOutputStream fileOutputStream;
				switch (destFormat)
				{
					case 2:
						imageFile.createNewFile();
						fileOutputStream = new FileOutputStream(imageFile);

						destBmp.compress(Bitmap.CompressFormat.JPEG, destQuality, fileOutputStream);

						fileOutputStream.flush();
						fileOutputStream.close();
						break;
					case 5:
						imageFile.createNewFile();
						fileOutputStream = new FileOutputStream(imageFile);

						// PNG output ignores destQuality, so only JPEG output is affected by it.
						destBmp.compress(Bitmap.CompressFormat.PNG, destQuality, fileOutputStream);

						fileOutputStream.flush();
						fileOutputStream.close();
						break;
					case 1:
						CUtil.saveBmp(destBmp, destFilePath, false, false);
						break;
					case 4:
						CUtil.savePcx(destBmp, destFilePath);
						break;
					case 3:
						CDadosCarregados.setPrintCommand(getErrorState(command), -15, "Unable to save destination file image or conversion error!\r\nUnsupported file format GIF on Android!", "1.1755", command.index);
						return;
				}
			}
			catch (Exception ex)
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), -15, "Unable to save destination file image or conversion error!\r\n" + ex.getMessage(), "1.606", command.index);
				return;
			}
			
		} 
		catch (OutOfMemoryError oomEx)
		{
			// Catches OutOfMemoryError from decoding or scaling large images, which the Exception
			// handlers above do not catch.
			CDadosCarregados.setPrintCommand(getErrorState(command), -5, "Out of memory!\r\n" + oomEx.getMessage(), "1.1760", command.index);
			return;
		}			 
	
		CDadosCarregados.clearPrintCommand(getErrorState(command));
	}

	/**
	 * Validates the port number and serial settings, then either opens a Bluetooth RFCOMM
	 * connection when the path argument looks like a MAC address, or opens a serial device file.
	 * An earlier connection in the same slot is always closed and cleared first.
	 */
	void openPort(StateSnapshot command) {
		// Open a COM or LPT port 
	 
		CMyToken t = new CMyToken(getParameter(command), argSeparator); 
		// A negative number selects LPT; for example -3 becomes LPT port 3 and uses array slot 3,
		// the same slot as COM 3.
		int port = CUtil.StringToInt(evaluateText(t.GetNextToken(), getVars(command)));
		boolean isLpt = false;
		if (port < 0)
		{
			port *= -1;
			isLpt = true;
		}

		if (isLpt)
		{
			// The port < 0 test still matters after negation, because Integer.MIN_VALUE times -1
			// stays negative and would otherwise index the arrays below zero.
			if ((port < 0) || (port > 9))
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), -601, "Invalid LPT port specified!", "1.525", command.index);
				return;
			}
		}
		else if ((port < 0) || (port > 39))
		{
			CDadosCarregados.setPrintCommand(getErrorState(command), -601, "Invalid COM port specified!", "1.148", command.index);
			return;
		}         

		int baudRateSpecified = CUtil.StringToInt(evaluateText(t.GetNextToken(), getVars(command)));
		// Remains 0 for LPT ports, because the baud table is used only for COM ports.
		int baudRate = 0;

		if (! isLpt)
		{
			// The argument is an index into a fixed table of rates, not the rate itself; for
			// example 7 selects 9600 and 13 selects 115200, while 0 or 16 is rejected as invalid.
			if (baudRateSpecified == 1)
				baudRate = 110;
			else if (baudRateSpecified == 2)
				baudRate = 300;
			else if (baudRateSpecified == 3)
				baudRate = 600;
			else if (baudRateSpecified == 4)
				baudRate = 1200;
			else if (baudRateSpecified == 5)
				baudRate = 2400;
			else if (baudRateSpecified == 6)
				baudRate = 4800;
			else if (baudRateSpecified == 7)
				baudRate = 9600;
			else if (baudRateSpecified == 8)
				baudRate = 14400;
			else if (baudRateSpecified == 9)
				baudRate = 19200;
			else if (baudRateSpecified == 10)
				baudRate = 38400;
			else if (baudRateSpecified == 11)
				baudRate = 56000;
			else if (baudRateSpecified == 12)
				baudRate = 57600;
			else if (baudRateSpecified == 13)
				baudRate = 115200;
			else if (baudRateSpecified == 14)
				baudRate = 128000;
			else if (baudRateSpecified == 15)
				baudRate = 256000;
			else 
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), -601, "Invalid baud rate specified!", "1.149", command.index);
				return;
			}
		}

		// Only the codes "1" and "2" pass for COM ports; the value is checked but not used
		// afterwards.
		String dataBits = evaluateText(t.GetNextToken(), getVars(command));
		if (! isLpt)
			if (!( (dataBits.equals("1")) || (dataBits.equals("2")) ))
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), -601, "Invalid data bits specified!", "1.150", command.index);
				return;
			} 

		// Stop bits, not used
		CUtil.StringToInt(evaluateText(t.GetNextToken(), getVars(command)));
		// The codes "1" to "3" are accepted for COM ports; like dataBits, the value is only
		// validated.
		String parity = evaluateText(t.GetNextToken(), getVars(command));
		if (! isLpt)
		{
			if (!((parity.equals("1")) || (parity.equals("2")) || (parity.equals("3"))))
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), -601, "Invalid parity specified!", "1.151", command.index);
				return;
			}
		}
		
		// Timeout and the next argument are not used
		CUtil.StringToInt(evaluateText(t.GetNextToken(), getVars(command)));
		// Skipped without evaluation, so only its position matters.
		t.GetNextToken();
		// The ninth argument is either a Bluetooth MAC address or a serial device path; when it is
		// empty, a path is looked up from the port number further down.
		String comPortPath = evaluateString(t.GetNextToken(), getVars(command));

		// A Bluetooth MAC address has five separators
		if (CUtil.countChar(comPortPath, ':') == 5)
		{
			// Closes the Bluetooth socket before opening up a new one
			if (CDadosCarregados.bluetoothPortSockets[port] != null)
			{
				try
				{
					// A failure while closing the old socket is ignored, and the finally block
					// still empties the slot, so a new connection never sits on top of a stale
					// socket.
					CDadosCarregados.bluetoothPortSockets[port].close();
				}
				catch (Exception ex)
				{
					// Ignore errors
				}
				finally
				{
					CDadosCarregados.bluetoothPortSockets[port] = null;
				}
			} 
			
			// Get a reference to a Bluetooth adapter
			BluetoothAdapter bluetoothAdapter = CDadosCarregados.bluetoothAdapter;
			if (bluetoothAdapter == null)
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), -603, "Error retrieving Bluetooth Adapter instance!", "1.1761", command.index);
				return;
			}
			else if (! bluetoothAdapter.isEnabled())
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), -603, "Bluetooth Adapter is disabled!", "1.1762", command.index);
				return;
			}
			else
			{
				// Hyphens become colons and letters are uppercased, because
				// BluetoothAdapter.checkBluetoothAddress accepts only uppercase, colon-separated
				// addresses.
				String address = comPortPath.toUpperCase().replace('-', ':');
				address = address.toUpperCase().trim();

				if (! BluetoothAdapter.checkBluetoothAddress(address))
				{
					CDadosCarregados.setPrintCommand(getErrorState(command), -603, "Invalid Bluetooth MAC address!", "1.1763", command.index);
					return;
				}
				
				BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
				if (device == null)
				{
					CDadosCarregados.setPrintCommand(getErrorState(command), -602, "Error connecting to Bluetooth device!", "1.1764", command.index);
					return;
				}
				else 
				{
					StringHolder exMess = new StringHolder("");
					// On failure the helper returns null and leaves its error text in exMess,
					// which is added to the -703 message; on success the socket is stored in the
					// port's slot.
					BluetoothSocket socket = CUtil.connectBluetooth(bluetoothAdapter, device, CDadosCarregados.SPP_UUID, exMess);
					if (null == socket)
					{
						CDadosCarregados.setPrintCommand(getErrorState(command), -703, "Error connecting to Bluetooth device!\r\n" + exMess.value, "1.152", command.index);
						return;
					}
					else
						CDadosCarregados.bluetoothPortSockets[port] = socket;
				}
			}
		}
		else
		{
			// No port name obtained from "ComPortPath" parameter, so use specified com number
			if (comPortPath.equals(""))
				comPortPath = CUtil.getSerialPortPath(port);

			// A serial port was already open, so close it
			SerialPort serialPort = CDadosCarregados.serialPorts[port];
			if (serialPort != null)
			{
				try
				{
					serialPort.close();
				}
				catch (Exception ex)
				{
					// Ignore errors
				}
				finally
				{
					CDadosCarregados.serialPorts[port] = null;
				}
			} 
			
			try
			{
				// Opens the device file with the mapped baud rate, or 0 for LPT, and flags 0; any
				// failure leaves the slot null and is reported as -602 with the device path.
				CDadosCarregados.serialPorts[port] = new SerialPort(new File(comPortPath), baudRate, 0);
			}
			catch (Exception ex)
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), -602, "Error opening port " + comPortPath + "!\r\n" + CUtil.describeException(ex), "1.152", command.index);
				return;
			}
		}
		
		CDadosCarregados.clearPrintCommand(getErrorState(command));
	}

	/**
	 * Closes whatever the slot holds and clears it; a slot with neither a socket nor a serial port
	 * is reported as -605 rather than treated as success.
	 */
	void closePort(StateSnapshot command) {
		// Close COM port
	 
		int port = CUtil.StringToInt(evaluateText(getParameter(command), getVars(command)));
		boolean isLpt = false;
		if (port < 0)
		{
			isLpt = true;
			port *= -1;
		}

		if (isLpt)
		{
			if ((port < 0) || (port > 9))
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), -601, "Invalid LPT port specified!", "1.526", command.index);
				return;
			}
		}
		else
		{
			if ((port < 0) || (port > 39))
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), -601, "Invalid COM port specified!", "1.155", command.index);
				return;
			}
		}

		try
		{
			// A Bluetooth socket is checked before the serial port, matching the order that
			// writePort, readPort and flushPort use to pick a stream.
			if (CDadosCarregados.bluetoothPortSockets[port] != null)
				CDadosCarregados.bluetoothPortSockets[port].close();
			else if (CDadosCarregados.serialPorts[port] != null)
			{
				CDadosCarregados.serialPorts[port].close();
				CDadosCarregados.serialPorts[port] = null;
			}
			else
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), -605, "Port not open!", "1.157", command.index);
				return;
			}
		}
		catch (Exception ex)
		{
			CDadosCarregados.setPrintCommand(getErrorState(command), -604, "Error closing port!\r\n" + ex.getMessage(), "1.156", command.index);
			return;
		}

		// Clears the Bluetooth slot on every successful path; on the serial path it is already
		// null, so this is harmless there. Error paths return before this line, so a socket that
		// fails to close stays in its slot.
		CDadosCarregados.bluetoothPortSockets[port] = null;

		CDadosCarregados.clearPrintCommand(getErrorState(command));
	}

	void writePort(StateSnapshot command) {
		// Write to a COM port

		CMyToken t = new CMyToken(getParameter(command), argSeparator);
		int port = CUtil.StringToInt(evaluateText(t.GetNextToken(), getVars(command)));
		// Hex mode is on only for the exact text "1"; any other value sends the text as given.
		boolean encodedInHex = evaluateText(t.GetNextToken(), getVars(command)).equals("1");
		String asciiStrToSend = evaluateString(t.GetNextToken(), getVars(command));
		boolean isLpt = false;
		if (port < 0)
		{
			isLpt = true;
			port *= -1;
		}

		// Decode the text first when it is sent encoded
		String strToSend = encodedInHex ? CUtil.unescapeControlChars(asciiStrToSend) : asciiStrToSend;

		OutputStream outputStream = null;

		// For LPT numbers no stream is looked up here, so outputStream stays null and the check
		// below reports the port as not open.
		if (isLpt)
		{
			if ((port < 0) || (port > 9))
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), -601, "Invalid LPT port specified!", "1.527", command.index);
				return;
			}
		}
		else
		{
			if ((port < 0) || (port > 39))
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), -601, "Invalid COM port specified!", "1.158", command.index);
				return;
			}
			else if (CDadosCarregados.bluetoothPortSockets[port] != null)
			{
				try
				{
					outputStream = CDadosCarregados.bluetoothPortSockets[port].getOutputStream();
				}
				catch (Exception ex)
				{
					CDadosCarregados.setPrintCommand(getErrorState(command), -605, "Port not open or not available\r\n" + ex.getMessage(), "1.2043", command.index);
					return;
				}
			} 
			else if (CDadosCarregados.serialPorts[port] != null) {
				try
				{
					outputStream = CDadosCarregados.serialPorts[port].getOutputStream();
				}
				catch (Exception ex)
				{
					CDadosCarregados.setPrintCommand(getErrorState(command), -605, "Port not open or not available\r\n" + ex.getMessage(), "1.2044", command.index);
					return;
				}
			}
		}
		
		// Also catches a valid COM number whose slot holds neither a socket nor a serial port.
		if (outputStream == null)
		{
			CDadosCarregados.setPrintCommand(getErrorState(command), -605, "Port not open!", "1.159", command.index);
			return;
		}
		else if (strToSend.length() <= 0)
			; // Nothing to send
		else
		{
			try
			{
				// Each character becomes one byte of an 8-bit encoding, so the bytes written match
				// the characters one to one.
				byte[] bc = CUtil.stringToBytes(strToSend);
				outputStream.write(bc);
			}
			catch (Exception ex)
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), -606, "Error writing to port!\r\n" + ex.getMessage(), "1.160", command.index);
				return;
			}
		}
		
		CDadosCarregados.clearPrintCommand(getErrorState(command));
	}

	/**
	 * Polls the port's input stream, collecting bytes until some data has arrived and a later poll
	 * finds nothing more, or until the timeout runs out, then hands the text to the form through
	 * otherParams.
	 */
	void readPort(StateSnapshot command) {
		// Read from a COM port

		CMyToken arg = new CMyToken(getParameter(command), argSeparator);
		int port = CUtil.StringToInt(evaluateText(arg.GetNextToken(), getVars(command)));
		boolean readOnHexMode = evaluateText(arg.GetNextToken(), getVars(command)).equals("1");
		int timeout = CUtil.StringToInt(evaluateText(arg.GetNextToken(), getVars(command)));
		// Passed unevaluated to SetTarget, which decides where the read text is stored.
		String otherParams = arg.GetNextToken();

		boolean isLpt = false;
		if (port < 0)
		{
			isLpt = true;
			port *= -1;
		}

		// LPT ports are write only
		if (isLpt)
		{
			if ((port < 0) || (port > 9))
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), -601, "Invalid LPT port specified!", "1.528", command.index);
				return;
			}

			// Any valid LPT number ends here, because LPT ports are never read.
			CDadosCarregados.setPrintCommand(getErrorState(command), -605, "Port not open!", "1.163", command.index);
			return;
		}

		if ((port < 0) || (port > 39))
		{
			CDadosCarregados.setPrintCommand(getErrorState(command), -601, "Invalid COM port specified!", "1.162", command.index);
			return;
		}

		String readData = "";
		InputStream inputStream = null;

		if (CDadosCarregados.bluetoothPortSockets[port] != null) {
			try
			{
				inputStream = CDadosCarregados.bluetoothPortSockets[port].getInputStream();
			}
			catch (Exception ex) 
			{
				// The error is recorded without returning; the null inputStream then leads to the
				// "Port not open!" report below.
				CDadosCarregados.setPrintCommand(getErrorState(command), -605, "Port not open or not available\r\n" + ex.getMessage(), "1.2045", command.index);
			}
		}
		else if (CDadosCarregados.serialPorts[port] != null) {
			try
			{
				inputStream = CDadosCarregados.serialPorts[port].getInputStream();
			}
			catch (Exception ex)
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), -605, "Port not open or not available\r\n" + ex.getMessage(), "1.2046", command.index);
			}
		}

		if (inputStream == null)
		{
			CDadosCarregados.setPrintCommand(getErrorState(command), -605, "Port not open!", "1.163", command.index);
			return;
		}
		else
		{
			// totalRead starts at 1 so the loop runs at least once. With timeout 0 the loop waits
			// in 100 ms steps until the first bytes arrive and then stops at the first poll that
			// finds none; for example, chunks of 20 and 10 bytes followed by an empty poll end
			// with 30 bytes of text.
			int totalRead = 1;
			int readAttempts = 0;
			long startTime = CUtil.uptimeMillis();
			int bufferLimit = 8192;
			byte[] buffer = new byte[bufferLimit];
			// Read until something was received and no more data arrives
			while (((readData.equals("")) || (totalRead > 0)) && (readAttempts < 2))
			{
				try
				{
					// Bytes are read only when available() reports some, so read() does not block,
					// and each read takes at most 8192 bytes.
					if (inputStream.available() > 0)
					{
						totalRead = inputStream.read(buffer, 0, bufferLimit);
					}
					else
					{
						totalRead = 0;
						CUtil.sleepMillis(100);
					}
				}
				catch (Exception ex) 
				{
					// One failure is retried after a short pause, a second one is reported
					if (++readAttempts == 1)
					{
						// After a first failure, totalRead is set to 0 and the loop waits 250 ms;
						// if data has already been collected, the loop then ends with what it has.
						// A second failure in a row is reported as -607.
						totalRead = 0;
						CUtil.sleepMillis(250);
					}
					else if (readAttempts > 1)
					{
						CDadosCarregados.setPrintCommand(getErrorState(command), -607, "Error reading from a COM port!\r\n" + ex.getMessage(), "1.164", command.index);
						return;
					}
				}

				if (totalRead > 0)
				{
					// Any successful read resets the failure count, so only consecutive failures
					// are fatal.
					readAttempts = 0;
					
					if (readOnHexMode)
						readData += CUtil.escapeBytes(buffer, totalRead);
					else
						readData += CUtil.bytesToString(buffer, totalRead);
				}

				// Wait only for desired time
				if (timeout > 0)
					if (CUtil.uptimeMillis() - startTime > timeout)
						break;
			}
		}
		
		// Called even when nothing arrived before the timeout, so the target then receives an
		// empty string.
		form.SetTarget(otherParams, readData, true, true, getVars(command));
		
		CDadosCarregados.clearPrintCommand(getErrorState(command));
	}

	/**
	 * Finds the port's output stream the same way writePort does and flushes it, so an LPT number
	 * or an empty slot is reported as not open.
	 */
	void flushPort(StateSnapshot command) {
		// Flush the contents of a COM or LPT port buffer
		 
		int port = CUtil.StringToInt(evaluateText(getParameter(command), getVars(command)));
		boolean isLpt = false;
		if (port < 0)
		{
			isLpt = true;
			port *= -1;
		}

		OutputStream outputStream = null;
		
		if (isLpt) 
		{
			if ((port < 0) || (port > 9))
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), -601, "Invalid LPT port specified!", "1.529", command.index);
				return;
			}
		}
		else
		{
			if ((port < 0) || (port > 39))
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), -601, "Invalid COM port specified!", "1.165", command.index);
				return;
			}
			else if (CDadosCarregados.bluetoothPortSockets[port] != null)
			{
				try
				{
					outputStream = CDadosCarregados.bluetoothPortSockets[port].getOutputStream();
				}
				catch (Exception ex)
				{
					CDadosCarregados.setPrintCommand(getErrorState(command), -605, "Port not open or not available\r\n" + ex.getMessage(), "1.2047", command.index);
					return;
				}
			} 
			else if (CDadosCarregados.serialPorts[port] != null) {
				try
				{
					outputStream = CDadosCarregados.serialPorts[port].getOutputStream();
				}
				catch (Exception ex)
				{
					CDadosCarregados.setPrintCommand(getErrorState(command), -605, "Port not open or not available\r\n" + ex.getMessage(), "1.2048", command.index);
					return;
				}
			}
		}

		if (outputStream == null)
		{
			CDadosCarregados.setPrintCommand(getErrorState(command), -605, "Port not open!", "1.166", command.index);
			return;
		}
		else
		{
			// An IOException from flush is ignored, so once a stream is found the command always
			// ends as a success.
			try {
				outputStream.flush();
			} catch (IOException e) {
				// Just ignore all 
			} 

			CDadosCarregados.clearPrintCommand(getErrorState(command));
		}
	}

    /*
     * Runs scripted form actions: printing a report, running a synchronization job over a remote
     * session, reading device information, backing up or restoring a local database, querying JSON,
     * and splitting a parameter into several entries. Each method tokenizes its snapshot's parameter
     * with argSeparator and reads the fields strictly in order, so a field added or missing shifts
     * every field after it. Field values are evaluated against getVars(state), and results are written
     * into named targets through form.SetTarget. Most actions end by calling
     * CDadosCarregados.clearPrintCommand or setPrintCommand with a negative code, a message, a reference
     * string and state.index.
     */
    /**
     * Parameter order is PRT(number), report path, data, then either one value list or ten plain
     * values, then a flag field, an encoded field, job text, print-to-file flag, file name,
     * PRJ(project) and test-mode flag. Returns false when print-to-file has no file name, or when
     * the printer row can't be read or found. The last two cases only show a message and report
     * nothing. Returns true once printJob has run, even if the engine left a message.
     */
    boolean printDocument(StateSnapshot state) {
        PdfFormRenderer renderer = new PdfFormRenderer(CDadosCarregados.appDataPath, false, null, form);
        // With 14 separators the first ten values are passed as plain fields instead of a variable list
        boolean fixedValues = CUtil.countOccurrences(getParameter(state), argSeparator) == 14;
        // This tokenizes the parameter again from the start. The branch below decides how many
        // tokens the value section uses, and the trailing fields are read from wherever that
        // leaves the tokenizer.
        CMyToken token = new CMyToken(getParameter(state), argSeparator);
        // The text inside PRT(...) is placed unchanged into the MFPRT query's WHERE clause.
        String printerNumber = CUtil.extractEnclosed("PRT(", token.GetNextToken(), ")");
        String reportPath = CUtil.toForwardSlashes(evaluateString(token.GetNextToken(), getVars(state)));
        StringHolder data = new StringHolder(evaluateString(token.GetNextToken(), getVars(state)));
        // These hold copies of cells 0 to 3, which printJob receives separately. Any of these
        // slots that the parameter never sets stays "".
        String cellText0;
        String cellText1;
        String cellText2;
        String cellText3;
        if (!fixedValues) {
            // List mode reads a single field whose items are split by itemSeparator. Each item is
            // "RVAR(n)", a mode flag and an expression. An empty item ends the list even if more
            // items follow.
            String valueList = token.GetNextToken();
            CMyToken listToken = new CMyToken(valueList, itemSeparator);
            cellText3 = "";
            cellText2 = "";
            cellText1 = "";
            cellText0 = "";
            while (listToken.HasTokens()) {
                String item = listToken.GetNextToken();
                if (item.equals(""))
                    break;
                CMyToken itemToken = new CMyToken(item, fieldSeparator);
                // For example, the item RVAR(7), "1", expr stores evaluateString(expr) in
                // cellTexts[7]. Any mode other than "1" uses evaluateText instead. The mode token
                // is always consumed before the expression.
                int slot = CUtil.StringToInt(CUtil.extractEnclosed("RVAR(", itemToken.GetNextToken(), ")"));
                String value = itemToken.GetNextToken().equals("1")
                        ? evaluateString(itemToken.GetNextToken(), getVars(state))
                        : evaluateText(itemToken.GetNextToken(), getVars(state));
                // A slot outside 0 to 99 is still evaluated, but its value is discarded. The
                // cellText copies below only look at slots 0 to 3.
                if (slot >= 0 && slot < 100)
                    renderer.cellTexts[slot] = value;
                if (slot == 0)
                    cellText0 = renderer.cellTexts[slot];
                else if (slot == 1)
                    cellText1 = renderer.cellTexts[slot];
                else if (slot == 2)
                    cellText2 = renderer.cellTexts[slot];
                else if (slot == 3)
                    cellText3 = renderer.cellTexts[slot];
            }
        } else {
            cellText2 = "";
            cellText1 = "";
            cellText0 = "";
            cellText3 = "";
            // Fixed mode fills cells 0 to 9 from the next ten fields in order, always through
            // evaluateString. When the tokenizer runs out, the remaining cells are set to ""
            // rather than left with earlier values.
            for (int slot = 0; slot < 10; slot++) {
                if (token.HasTokens())
                    renderer.cellTexts[slot] = evaluateString(token.GetNextToken(), getVars(state));
                else
                    renderer.cellTexts[slot] = "";
                if (slot == 0)
                    cellText0 = renderer.cellTexts[slot];
                else if (slot == 1)
                    cellText1 = renderer.cellTexts[slot];
                else if (slot == 2)
                    cellText2 = renderer.cellTexts[slot];
                else if (slot == 3)
                    cellText3 = renderer.cellTexts[slot];
            }
        }
        if (CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(state))) == 1) {
        }
        String decodedParameter = evaluateString(CUtil.decode(token.GetNextToken(), CDadosCarregados.userName, true), getVars(state));
        String jobText = evaluateString(token.GetNextToken(), getVars(state));
        // Only a field that evaluates to the number 1 selects printing to a file. Any other value
        // prints normally, and fileName is then cleared at the check below.
        boolean printToFile = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(state))) == 1;
        String fileName = evaluateString(token.GetNextToken(), getVars(state));
        // The table prefix is resolved here, and printOnServer, backupDatabase and restoreDatabase
        // use the same rule. An empty PRJ() falls back to getSubProjectPrefix(state), and naming
        // the main project gives no prefix. Any other name, for example P2, gives "P2.", so the
        // query reads P2.MFPRT.
        String project = CUtil.extractEnclosed("PRJ(", token.GetNextToken(), ")");
        String prefix;
        if (!project.equals("")) {
            if (project.equals(CDadosCarregados.mainProjectName))
                prefix = "";
            else
                prefix = project + ".";
        } else {
            prefix = getSubProjectPrefix(state);
        }
        // The test-mode field takes effect only while CDadosCarregados.testModeEnabled or
        // designModeEnabled is set. Otherwise the next line forces it off.
        renderer.testMode = token.GetNextToken().equals("1");
        if (!CDadosCarregados.testModeEnabled && !CDadosCarregados.designModeEnabled)
            renderer.testMode = false;
        // This is the only failure detected before the database is touched. It reports code -3 and
        // returns false without querying MFPRT.
        if (!printToFile) {
            fileName = "";
        } else if (fileName.equals("")) {
            CDadosCarregados.setPrintCommand(getErrorState(state), -3, "Error printing!\r\nSelected print to file option but the file name was not specifyed.", "1.1451", state.index);
            return false;
        }
        SqlResultSet resultSet = new SqlResultSet(CDadosCarregados.mainDatabase);
        boolean result;
        // The getString indices below follow this column list: index 0 is PRTPRT, 2 is PRTCOM, 7
        // is PRTSRV and 10 is PRTACL.
        if (!resultSet.execute("Select PRTPRT, PRTCTP, PRTCOM, PRTBDR, PRTDTB, PRTSTB, PRTPAR, PRTSRV, PRTTMW, PRTMIS, PRTACL From " + prefix + "MFPRT Where PRTNUM = " + printerNumber)) {
            CUtil.showMessageNoTitle("Error reading printer configuration!", form);
            result = false;
        } else {
            // moveToFirst followed by isAtEnd separates "no row for this printer number" from a
            // failed query. Both paths show a message through the form and return false.
            resultSet.moveToFirst();
            if (resultSet.isAtEnd()) {
                CUtil.showMessageNoTitle("Printer configuration not found!", form);
                result = false;
            } else {
                // Printer configuration is kept globally for the print engine
                CDadosCarregados.printerModel = CUtil.StringToInt(resultSet.getString(0));
                // The configuration is copied into CDadosCarregados fields before printing. Index
                // 2 (PRTCOM) is stored twice, as a number in processedCount and as raw text in
                // defaultValue.
                CDadosCarregados.statusCode = CUtil.StringToInt(resultSet.getString(6));
                CDadosCarregados.sentCount = CUtil.StringToInt(resultSet.getString(5));
                CDadosCarregados.receivedCount = CUtil.StringToInt(resultSet.getString(4));
                CDadosCarregados.baudRateIndex = CUtil.StringToInt(resultSet.getString(3));
                CDadosCarregados.processedCount = CUtil.StringToInt(resultSet.getString(2));
                CDadosCarregados.printerConnectionType = CUtil.StringToInt(resultSet.getString(1));
                CDadosCarregados.printerPort = resultSet.getString(2);
                CDadosCarregados.printerAddress = resultSet.getString(7);
                CDadosCarregados.bytesSent = CUtil.StringToInt(resultSet.getString(8));
                CDadosCarregados.bytesReceived = CUtil.StringToInt(resultSet.getString(9));
                CDadosCarregados.lastReceived = CUtil.getField(resultSet.getString(10), 0, '\002');
                String path = CUtil.toForwardSlashes(reportPath);
                String outputFile = CUtil.toForwardSlashes(fileName);
                String fullPath;
                // A report path with no '/' is taken relative to CDadosCarregados.logPath. For
                // example, "inv.rpt" becomes logPath + "/inv.rpt", while "/sdcard/inv.rpt" is
                // used as given.
                if (path.indexOf('/') < 0)
                    fullPath = CDadosCarregados.logPath + "/" + path;
                else
                    fullPath = path;
                if (!decodedParameter.equals("")) {
                }
                // printJob's return value is not examined. The outcome is judged afterwards from
                // renderer.charSet.
                renderer.printJob(fullPath, cellText0, cellText1, cellText2, cellText3, data, false, false, jobText, outputFile);
                // An empty charSet after the job counts as success. Any text in it is the print
                // engine's message and is reported with code -3, but the method still returns
                // true.
                if (renderer.charSet.equals(""))
                    CDadosCarregados.clearPrintCommand(getErrorState(state));
                else
                    CDadosCarregados.setPrintCommand(getErrorState(state), -3, "Error printing!\r\nPrint engine message:\r\n" + renderer.charSet, "1.146", state.index);
                result = true;
            }
        }
        return result;
    }

    /**
     * Parameter order is SYN(number), report path, job text, value list and PRJ(project). The
     * MFSYN row configures a RemoteSessionClient, and the report is then rendered by a
     * PdfFormRenderer built with that session. Failures report -403 when the query fails, -404
     * when no row is found, -206 when the connection status is non-zero and -3 for an engine
     * message. Nothing is returned.
     */
    void printOnServer(StateSnapshot state) {
        if (CUtil.countOccurrences(getParameter(state), argSeparator) == 14) {
        }
        CMyToken token = new CMyToken(getParameter(state), argSeparator);
        String syncNumber = CUtil.extractEnclosed("SYN(", token.GetNextToken(), ")");
        String reportPath = CUtil.toForwardSlashes(evaluateString(token.GetNextToken(), getVars(state)));
        String jobText = evaluateString(token.GetNextToken(), getVars(state));
        String valueList = token.GetNextToken();
        String project = CUtil.extractEnclosed("PRJ(", token.GetNextToken(), ")");
        String prefix;
        if (!project.equals("")) {
            if (project.equals(CDadosCarregados.mainProjectName))
                prefix = "";
            else
                prefix = project + ".";
        } else {
            prefix = getSubProjectPrefix(state);
        }
        String fullPath;
        if (reportPath.indexOf('/') < 0)
            fullPath = CDadosCarregados.logPath + "/" + reportPath;
        else
            fullPath = reportPath;
        SqlResultSet resultSet = new SqlResultSet(CDadosCarregados.mainDatabase);
        // The getString indices below follow this column list: index 0 is SYNTIP, 3 is SYNPAR, 12
        // is SYNMPW and 13 is SYNENC.
        if (!resultSet.execute("Select SYNTIP, SYNPRT, SYNBDR, SYNPAR, SYNDTB, SYNSTB, SYNFLX, SYNTMO, SYNTNT, SYNTMW, SYNSRV, SYNTEL, SYNMPW, SYNENC From " + prefix + "MFSYN Where SYNNUM = " + syncNumber)) {
            CDadosCarregados.setPrintCommand(getErrorState(state), -403, "Error reading synchronization configuration!", "1.1487", state.index);
            return;
        }
        if (!resultSet.moveToFirst()) {
            CDadosCarregados.setPrintCommand(getErrorState(state), -404, "Synchronization configuration not found on the data base!", "1.1488", state.index);
            return;
        }
        // SYNPAR 2 gives "EVEN" and 3 gives "ODD". Any other value, including one that doesn't
        // parse, keeps "NONE".
        String parity = "NONE";
        if (CUtil.StringToInt(resultSet.getString(3)) == 2)
            parity = "EVEN";
        else if (CUtil.StringToInt(resultSet.getString(3)) == 3)
            parity = "ODD";
        RemoteSessionClient session = new RemoteSessionClient();
        StringHolder message = new StringHolder("");
        // The arguments are taken in this order: SYNTIP, SYNPRT, SYNSRV, SYNTEL, SYNTMO, SYNTNT,
        // SYNTMW, SYNMPW decoded with the shared key, a flag that is true when SYNENC is 1,
        // SYNBDR, parity, 7 when SYNDTB is 1 and otherwise 8, SYNSTB, then the CDadosCarregados
        // device number, id and key. message collects the connection text used in the -206 report.
        int status = session.startSessionLegacy(CUtil.StringToInt(resultSet.getString(0)), CUtil.StringToInt(resultSet.getString(1)), resultSet.getString(10), resultSet.getString(11), CUtil.StringToInt(resultSet.getString(7)), CUtil.StringToInt(resultSet.getString(8)), CUtil.StringToInt(resultSet.getString(9)), CUtil.decode(resultSet.getString(12), CDadosCarregados.userName, true), CUtil.StringToInt(resultSet.getString(13)) == 1, CUtil.StringToInt(resultSet.getString(2)), parity, CUtil.StringToInt(resultSet.getString(4)) == 1 ? 7 : 8, CUtil.StringToInt(resultSet.getString(5)), "", "KC40", CUtil.StringToInt(CDadosCarregados.terminalCode), CDadosCarregados.terminalDescription, CDadosCarregados.certifiedDocConfig, message);
        // The result set is released once its columns have been passed to the call, before the
        // status is checked.
        resultSet.freeTable();
        if (status != 0) {
            CDadosCarregados.setPrintCommand(getErrorState(state), -206, CUtil.IntToString(status) + ":Error connetcting tom MISCommunicator!\r\n" + message.value, "1.1489", state.index);
            return;
        }
        // The renderer receives the open session. Unlike printDocument, the four separate cells
        // passed to printJob are empty and data is null, so only cellTexts carries values.
        PdfFormRenderer renderer = new PdfFormRenderer(CDadosCarregados.appDataPath, false, session, form);
        // Items use the same format as list mode in printDocument: RVAR(slot), a mode flag with
        // "1" selecting evaluateString, and an expression. An empty item stops the loop, and slots
        // outside 0 to 99 are dropped.
        CMyToken listToken = new CMyToken(valueList, itemSeparator);
        while (listToken.HasTokens()) {
            String item = listToken.GetNextToken();
            if (item.equals(""))
                break;
            CMyToken itemToken = new CMyToken(item, fieldSeparator);
            int slot = CUtil.StringToInt(CUtil.extractEnclosed("RVAR(", itemToken.GetNextToken(), ")"));
            String value = itemToken.GetNextToken().equals("1")
                    ? evaluateString(itemToken.GetNextToken(), getVars(state))
                    : evaluateText(itemToken.GetNextToken(), getVars(state));
            if (slot >= 0 && slot < 100)
                renderer.cellTexts[slot] = value;
        }
        renderer.printJob(fullPath, "", "", "", "", null, false, false, jobText, "");
        // The session is closed before the outcome is reported, whether charSet holds a message or
        // not.
        session.closeHdc();
        if (renderer.charSet.equals(""))
            CDadosCarregados.clearPrintCommand(getErrorState(state));
        else
            CDadosCarregados.setPrintCommand(getErrorState(state), -3, "Error printing!\r\nPrint engine message:\r\n" + renderer.charSet, "1.1490", state.index);
    }

    /**
     * Eight target names are read in order: SDK level, release major, minor and patch, CPU code,
     * manufacturer, model and serial. Each is filled from android.os.Build. The method always ends
     * by reporting success.
     */
    void readDeviceInfo(StateSnapshot state) {
        CMyToken token = new CMyToken(getParameter(state), argSeparator);
        String sdkTarget = token.GetNextToken();
        String majorTarget = token.GetNextToken();
        String minorTarget = token.GetNextToken();
        String patchTarget = token.GetNextToken();
        String cpuTarget = token.GetNextToken();
        String manufacturerTarget = token.GetNextToken();
        String modelTarget = token.GetNextToken();
        String serialTarget = token.GetNextToken();
        // The SDK level is offset by 1000, so SDK_INT 28 is written as "1028". The fourth
        // SetTarget argument is false for the numeric outputs here and true for the three text
        // outputs at the end.
        form.SetTarget(sdkTarget, CUtil.IntToString(Build.VERSION.SDK_INT + 1000), true, false, getVars(state));
        String patch = "0";
        String major;
        String minor;
        int firstDot = Build.VERSION.RELEASE.indexOf('.');
        if (firstDot >= 0) {
            major = CUtil.left(Build.VERSION.RELEASE, firstDot);
            int secondDot = Build.VERSION.RELEASE.indexOf('.', firstDot + 1);
            if (secondDot >= 0) {
                minor = CUtil.mid(Build.VERSION.RELEASE, firstDot + 1, secondDot - firstDot - 1);
                patch = CUtil.substringFrom(Build.VERSION.RELEASE, secondDot + 1);
            } else {
                minor = CUtil.substringFrom(Build.VERSION.RELEASE, firstDot + 1);
            }
        } else {
            major = Build.VERSION.RELEASE;
            patch = "0";
            minor = "0";
        }
        form.SetTarget(majorTarget, major, true, false, getVars(state));
        form.SetTarget(minorTarget, minor, true, false, getVars(state));
        form.SetTarget(patchTarget, patch, true, false, getVars(state));
        // The substring tests run in order: arm gives 1001, mips 1002, x86 1003, x64 1004 and
        // anything else 0. Because "x86" is tested before "x64", an ABI such as "x86_64" maps to
        // 1003.
        if (Build.CPU_ABI.indexOf("arm") >= 0)
            form.SetTarget(cpuTarget, "1001", true, false, getVars(state));
        else if (Build.CPU_ABI.indexOf("mips") >= 0)
            form.SetTarget(cpuTarget, "1002", true, false, getVars(state));
        else if (Build.CPU_ABI.indexOf("x86") >= 0)
            form.SetTarget(cpuTarget, "1003", true, false, getVars(state));
        else if (Build.CPU_ABI.indexOf("x64") >= 0)
            form.SetTarget(cpuTarget, "1004", true, false, getVars(state));
        else
            form.SetTarget(cpuTarget, "0", true, false, getVars(state));
        form.SetTarget(manufacturerTarget, Build.MANUFACTURER, true, true, getVars(state));
        form.SetTarget(modelTarget, Build.MODEL, true, true, getVars(state));
        form.SetTarget(serialTarget, Build.SERIAL, true, true, getVars(state));
        CDadosCarregados.clearPrintCommand(getErrorState(state));
    }

    /**
     * The first field must evaluate to 1, or -6 is reported and nothing else is read. Next come
     * DBPRF(profile), the backup file path and PRJ(project). The profile's connection must load
     * and be local before copyDatabase runs with the flags true and false.
     */
    void backupDatabase(StateSnapshot state) {
        CMyToken token = new CMyToken(getParameter(state), argSeparator);
        if (CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(state))) == 1) {
            String profile = CUtil.extractEnclosed("DBPRF(", token.GetNextToken(), ")");
            String backupFile = CUtil.toForwardSlashes(evaluateString(token.GetNextToken(), getVars(state)));
            String project = CUtil.extractEnclosed("PRJ(", token.GetNextToken(), ")");
            String prefix;
            if (!project.equals("")) {
                if (project.equals(CDadosCarregados.mainProjectName))
                    prefix = "";
                else
                    prefix = project + ".";
            } else {
                prefix = getSubProjectPrefix(state);
            }
            OdbcConnection connection = new OdbcConnection();
            // The checks stop at the first failure. A config load failure reports the connection's
            // own code and message, a non-local connection reports -6 and a failed copy reports
            // -103.
            if (!connection.loadOdbcConfig(prefix, profile, "", false))
                CDadosCarregados.setPrintCommand(getErrorState(state), connection.errorCode, "Error reading ODBC configuration from the database!\r\n" + connection.errorMessage, "1.1810", state.index);
            else if (!connection.isLocal)
                CDadosCarregados.setPrintCommand(getErrorState(state), -6, "Backup is only for local SQlite databases!", "1.1812", state.index);
            else if (!CDadosCarregados.attachmentDatabase.copyDatabase(connection.databaseName, backupFile, true, false))
                CDadosCarregados.setPrintCommand(getErrorState(state), -103, "Error making database backup!", "1.1814", state.index);
            else
                CDadosCarregados.clearPrintCommand(getErrorState(state));
        } else {
            CDadosCarregados.setPrintCommand(getErrorState(state), -6, "Invalid parameter received in \"BackupType\"!", "1.1809", state.index);
        }
    }

    /**
     * Uses the same parameter layout and checks as backupDatabase. Only the copyDatabase flags
     * (false, true), the error message and the reference strings differ.
     */
    void restoreDatabase(StateSnapshot state) {
        CMyToken token = new CMyToken(getParameter(state), argSeparator);
        if (CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(state))) == 1) {
            String profile = CUtil.extractEnclosed("DBPRF(", token.GetNextToken(), ")");
            String backupFile = CUtil.toForwardSlashes(evaluateString(token.GetNextToken(), getVars(state)));
            String project = CUtil.extractEnclosed("PRJ(", token.GetNextToken(), ")");
            String prefix;
            if (!project.equals("")) {
                if (project.equals(CDadosCarregados.mainProjectName))
                    prefix = "";
                else
                    prefix = project + ".";
            } else {
                prefix = getSubProjectPrefix(state);
            }
            OdbcConnection connection = new OdbcConnection();
            if (!connection.loadOdbcConfig(prefix, profile, "", false))
                CDadosCarregados.setPrintCommand(getErrorState(state), connection.errorCode, "Error reading ODBC configuration from the database!\r\n" + connection.errorMessage, "1.1816", state.index);
            else if (!connection.isLocal)
                CDadosCarregados.setPrintCommand(getErrorState(state), -6, "Backup is only for local SQlite databases!", "1.1818", state.index);
            else if (!CDadosCarregados.attachmentDatabase.copyDatabase(connection.databaseName, backupFile, false, true))
                CDadosCarregados.setPrintCommand(getErrorState(state), -103, "Error restoring database backup!", "1.1820", state.index);
            else
                CDadosCarregados.clearPrintCommand(getErrorState(state));
        } else {
            CDadosCarregados.setPrintCommand(getErrorState(state), -6, "Invalid parameter received in \"BackupType\"!", "1.1815", state.index);
        }
    }

    /**
     * Fields are JSON text, item path, find flag, value target and type target. The path lookup is
     * delegated to CUtil.jsonFind with the flag set when its field evaluates to 1.
     */
    public void jsonGetItem(StateSnapshot state) {
        CMyToken token = new CMyToken(getParameter(state), argSeparator);
        String json = evaluateString(token.GetNextToken(), getVars(state));
        String itemPath = evaluateString(token.GetNextToken(), getVars(state));
        boolean findFlag = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(state))) == 1;
        String valueTarget = token.GetNextToken();
        String typeTarget = token.GetNextToken();
        Object parsed;
        try {
            // nextValue parses only the first JSON value in the text, and any parse exception is
            // reported as -2001.
            parsed = new JSONTokener(json).nextValue();
        } catch (Exception ex) {
            CDadosCarregados.setPrintCommand(getErrorState(state), -2001, "Error loading JSON!\r\n" + CUtil.describeException(ex), "1.2031", state.index);
            return;
        }
        Object item;
        // A top-level JSON null is reported as "Item not found" (-2002), not as a type error.
        // Arrays, strings and numbers report -2005.
        if (parsed == JSONObject.NULL) {
            item = null;
        } else {
            if (!(parsed instanceof JSONObject)) {
                CDadosCarregados.setPrintCommand(getErrorState(state), -2005, "JSON is not an object!", "1.2040", state.index);
                return;
            }
            item = CUtil.jsonFind((JSONObject) parsed, itemPath, findFlag);
        }
        if (item == null) {
            CDadosCarregados.setPrintCommand(getErrorState(state), -2002, "Item not found!", "1.2032", state.index);
            return;
        }
        IntHolder valueType = new IntHolder(0);
        String value = CUtil.jsonValueToString(item, valueType);
        // Type codes 2 and 5 are written with the fourth SetTarget argument false and every other
        // type with true. The type code itself always goes to the type target.
        boolean numeric = valueType.value == 2 || valueType.value == 5;
        form.SetTarget(valueTarget, value, true, !numeric, getVars(state));
        form.SetTarget(typeTarget, CUtil.IntToString(valueType.value), true, false, getVars(state));
        CDadosCarregados.clearPrintCommand(getErrorState(state));
    }

    /**
     * Fields are JSON text and length target. A top-level JSON null yields length 0 and success,
     * any value other than an array reports -2003, and a parse failure reports -2001.
     */
    public void jsonArrayLength(StateSnapshot state) {
        CMyToken token = new CMyToken(getParameter(state), argSeparator);
        String json = evaluateString(token.GetNextToken(), getVars(state));
        String lengthTarget = token.GetNextToken();
        Object parsed;
        try {
            parsed = new JSONTokener(json).nextValue();
        } catch (Exception ex) {
            CDadosCarregados.setPrintCommand(getErrorState(state), -2001, "Error loading JSON!\r\n" + CUtil.describeException(ex), "1.2033", state.index);
            return;
        }
        int length;
        if (parsed == JSONObject.NULL) {
            length = 0;
        } else {
            if (!(parsed instanceof JSONArray)) {
                CDadosCarregados.setPrintCommand(getErrorState(state), -2003, "JSON is not an array!", "1.2034", state.index);
                return;
            }
            length = ((JSONArray) parsed).length();
        }
        form.SetTarget(lengthTarget, CUtil.IntToString(length), true, false, getVars(state));
        CDadosCarregados.clearPrintCommand(getErrorState(state));
    }

    /**
     * Fields are JSON text, position, value target and type target. The item is converted and
     * written exactly as in jsonGetItem.
     */
    public void jsonArrayGet(StateSnapshot state) {
        CMyToken token = new CMyToken(getParameter(state), argSeparator);
        String json = evaluateString(token.GetNextToken(), getVars(state));
        int position = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(state)));
        String valueTarget = token.GetNextToken();
        String typeTarget = token.GetNextToken();
        Object parsed;
        try {
            parsed = new JSONTokener(json).nextValue();
        } catch (Exception ex) {
            CDadosCarregados.setPrintCommand(getErrorState(state), -2001, "Error loading JSON!\r\n" + CUtil.describeException(ex), "1.2035", state.index);
            return;
        }
        Object item;
        if (parsed == JSONObject.NULL) {
            item = null;
        } else {
            if (!(parsed instanceof JSONArray)) {
                CDadosCarregados.setPrintCommand(getErrorState(state), -2003, "JSON is not an array!", "1.2036", state.index);
                return;
            }
            item = null;
            // Positions are 1-based
            try {
                // Position 1 reads element 0. Position 0, a negative position or one past the end
                // makes get throw, which leaves item null and reports -2004. The same code is used
                // for a top-level JSON null.
                item = ((JSONArray) parsed).get(position - 1);
            } catch (Exception ex) {
            }
        }
        if (item == null) {
            CDadosCarregados.setPrintCommand(getErrorState(state), -2004, "Index out of bounds!", "1.2037", state.index);
            return;
        }
        IntHolder valueType = new IntHolder(0);
        String value = CUtil.jsonValueToString(item, valueType);
        boolean numeric = valueType.value == 2 || valueType.value == 5;
        form.SetTarget(valueTarget, value, true, !numeric, getVars(state));
        form.SetTarget(typeTarget, CUtil.IntToString(valueType.value), true, false, getVars(state));
        CDadosCarregados.clearPrintCommand(getErrorState(state));
    }

    /**
     * Fields are JSON text, keys target, count target and separator. For example, {"a":1,"b":2}
     * with separator "," writes "a,b" and 2, in the order JSONObject.keys returns them. A
     * top-level JSON null writes "" and 0.
     */
    public void jsonObjectKeys(StateSnapshot state) {
        CMyToken token = new CMyToken(getParameter(state), argSeparator);
        String json = evaluateString(token.GetNextToken(), getVars(state));
        String keysTarget = token.GetNextToken();
        String countTarget = token.GetNextToken();
        // The separator is evaluated first, then unescapeControlChars is applied. An empty result
        // falls back to a carriage return.
        String separator = CUtil.unescapeControlChars(evaluateString(token.GetNextToken(), getVars(state)));
        if (separator.length() == 0)
            separator = "\r";
        Object parsed;
        try {
            parsed = new JSONTokener(json).nextValue();
        } catch (Exception ex) {
            CDadosCarregados.setPrintCommand(getErrorState(state), -2001, "Error loading JSON!\r\n" + CUtil.describeException(ex), "1.2038", state.index);
            return;
        }
        String keys;
        int count;
        if (parsed == JSONObject.NULL) {
            keys = "";
            count = 0;
        } else {
            if (!(parsed instanceof JSONObject)) {
                CDadosCarregados.setPrintCommand(getErrorState(state), -2005, "JSON is not an object!", "1.2039", state.index);
                return;
            }
            keys = "";
            count = 0;
            for (Iterator<String> iterator = ((JSONObject) parsed).keys(); iterator.hasNext();) {
                String key = iterator.next();
                if (count != 0)
                    keys = keys + separator + key;
                else
                    keys = key;
                count++;
            }
        }
        form.SetTarget(keysTarget, keys, true, true, getVars(state));
        form.SetTarget(countTarget, CUtil.IntToString(count), true, false, getVars(state));
        CDadosCarregados.clearPrintCommand(getErrorState(state));
    }

    /**
     * The parameter is split on \001 into one StateSnapshot per entry. Each entry gets
     * getOrder(state) as its index and getVars(state) as its vars, and all entries go to
     * importJsonRecords together with a ten-slot results array.
     */
    public void importJson(StateSnapshot state) {
        // The parameter holds several entries separated by \001
        int count = CUtil.countChar(getParameter(state), '\001') + 1;
        // The array is sized as the number of \001 characters plus one. For example, "a\001b\001c"
        // gives 3 entries with parameters a, b and c.
        StateSnapshot[] entries = new StateSnapshot[count];
        CMyToken token = new CMyToken(getParameter(state), String.valueOf('\001'));
        int position = 0;
        while (token.HasTokens()) {
            entries[position] = new StateSnapshot();
            entries[position].index = getOrder(state);
            entries[position].label = token.GetNextToken();
            entries[position].vars = getVars(state);
            position++;
        }
        Object[] results = new Object[10];
        // After the decrement, count is the last entry's position, so the example above passes 2
        // as the end of the range that starts at 0.
        count--;
        importJsonRecords(entries, 0, count, results, 0, false, null, null, null);
    }

  // tableArgs: the values bound to the ?s of tableValues (null: the values are written into it)
  boolean importJsonRecords(StateSnapshot[] states, int curState, int stateCount, Object[] structures, int curStruct, boolean quoteNames, StringHolder tableFields,
                             StringHolder tableValues, java.util.List<String> tableArgs)
  {
    Object elem,child;
    int code;
    int i;


    CMyToken token = new CMyToken(getParameter(states[curState]), argSeparator);
    int type = CUtil.StringToInt(evaluateText(token.GetNextToken(),getVars(states[curState])));
    String structure = token.GetNextToken();
    structure = evaluateString(structure,getVars(states[curState]));
    String table = CUtil.extractEnclosed("TBL(", token.GetNextToken(), ")");
    String parents = token.GetNextToken();
    String itemRoot = token.GetNextToken();
    itemRoot = evaluateString(itemRoot,getVars(states[curState]));
    String decimalSeparator = CUtil.unescapeControlChars(evaluateString(token.GetNextToken(),getVars(states[curState])));
    boolean errorAbort = (CUtil.StringToInt(evaluateText(token.GetNextToken(),getVars(states[curState])))==1);
    boolean emptyIsNull = (CUtil.StringToInt(evaluateText(token.GetNextToken(),getVars(states[curState])))==1);
    boolean replaceExisting = (CUtil.StringToInt(evaluateText(token.GetNextToken(),getVars(states[curState])))==1);
    String itemList = token.GetNextToken();
    String defaultList = token.GetNextToken();


    if (curStruct>=10)
    {
      CDadosCarregados.setPrintCommand(getErrorState(states[curState]), -1, "Too many sublevels in import structure!\r\n", "1.2130", states[curState].index);
      return false;
    }


    IntHolder type2=new IntHolder(0);

    if (curStruct>0)
    {
      structure=CUtil.jsonValueToString(structures[curStruct], type2);
    }
    else
    {


      if (type==1)
      {
        String filename;
        byte bytes[];
        char chars[];
        int size;
        int binary, skip, j2;

        filename = CUtil.toForwardSlashes(structure);
        size =  (int)CUtil.fileLength(filename);

        binary = 2;
        if (CUtil.hasUnicodeBom(filename))
          binary = 1;
        else
        if (CUtil.hasUtf8Bom(filename))
          binary = 3;

        if (binary==1)
        {
          chars = new char[(size / 2) - 1];
          if (chars.length > 0)
          {
            try
            {
              RandomAccessFile raf = new RandomAccessFile(filename, "r");
              raf.skipBytes(2);
              for (j2 = 0; j2 < chars.length; j2++)
              {
                chars[j2] =(char) CUtil.swapBytes(raf.readChar());
              }

              raf.close();
            }

            catch (Exception err)
            {
              CDadosCarregados.setPrintCommand(getErrorState(states[curState]), -507,
                      "Error reading source file!\r\n" + err.getMessage(), "1.2132", states[curState].index);
              return false;
            }

            structure=String.valueOf(chars);
          }
          else
            structure="";

        }
        else if (binary==3)
        {
          skip = 3;
          bytes = new byte[size - skip];
          try
          {
            RandomAccessFile raf = new RandomAccessFile(filename, "r");
            raf.skipBytes(skip);
            raf.read(bytes, 0, bytes.length);

            raf.close();
          }

          catch (Exception err)
          {
            CDadosCarregados.setPrintCommand(getErrorState(states[curState]), -507,
                    "Error reading source file!\r\n" + err.getMessage(), "1.2133", states[curState].index);
            return false;
          }

          structure=CUtil.utf8BytesToString(bytes);
        }
        else
        {
          bytes = new byte[size];
          try
          {
            FileInputStream fis = new FileInputStream(filename);
            fis.read(bytes, 0, bytes.length);
            fis.close();
          }

          catch (Exception err)
          {
            CDadosCarregados.setPrintCommand(getErrorState(states[curState]), -507,
                    "Error reading source file!\r\n" + err.getMessage(), "1.2134", states[curState].index);
            return false;
          }

          structure=CUtil.bytesToString(bytes,bytes.length);
        }

      }
      else
      {
        structure=evaluateString(structure,getVars(states[curState]));

      }
    }

    OdbcConnection con = new OdbcConnection();

    code=0;

    if (!con.loadOdbcConfig(getSubProjectPrefix(states[curState]), "", table, true))
    {
      CDadosCarregados.setPrintCommand(getErrorState(states[curState]), con.errorCode,
              con.errorMessage, "1.2135", states[curState].index);
      return false;
    }

    if ((con.isLocal)&&(curStruct==0))
    {
      if (!con.beginTransaction("K_INTERNAL_JSONImportToTable"))
      {
        CDadosCarregados.setPrintCommand(getErrorState(states[curState]), -105,
                "Error beggining transaction!\r\n" + con.errorMessage, "1.2136", states[curState].index);
        con.disconnect();
        return false;
      }

    }

    if (!table.equals(""))
      quoteNames=con.useAutoQuery;

    if ((curStruct!=0)&&(structure.equals("")))
      structure="null";

    JSONTokener tokener;
    try
    {
      tokener = new JSONTokener(structure);
      elem=tokener.nextValue();
    }
    catch (Exception err)
    {
      CDadosCarregados.setPrintCommand(getErrorState(states[curState]), -2001,
              "Error loading JSON structure!\r\n" + CUtil.describeException(err), "1.2137", states[curState].index);

      if ((con.isLocal)&&(curStruct==0))
        con.commitTransaction("K_INTERNAL_JSONImportToTable");
      con.disconnect();
      return false;
    }

    String tabSeparator=String.valueOf('\u0004');
    String colSeparator=String.valueOf('\u0005');
    String itemSep=String.valueOf('\u0007');

    if (!parents.equals(""))
    {
      CMyToken parentsToken = new CMyToken(parents,tabSeparator);
      while (parentsToken.HasTokens())
      {
        String parent=evaluateString(parentsToken.GetNextToken(),getVars(states[curState]));
        if (!parent.equals(""))
        {
          elem=CUtil.jsonFindIn(elem,  parent, false);
          if (elem==null)
          {
            CDadosCarregados.setPrintCommand(getErrorState(states[curState]), -2002,
                    "Parent item \"" + parent + "\"" + "not found!", "1.2139", states[curState].index);

            if ((con.isLocal)&&(curStruct==0))
              con.commitTransaction("K_INTERNAL_JSONImportToTable");
            con.disconnect();
            return false;
          }

        }

      }

    }


    int itemCount=CUtil.countOccurrences(itemList,tabSeparator)+1;
    int itemTypes[]=new int[itemCount];
    String itemValue[]=new String[itemCount];
    int itemIndex[]=new int[itemCount];
    int itemFormat[]=new int[itemCount];
    int itemTarget[]=new int[itemCount];
    String itemColumn[]=new String[itemCount];
    int itemLength[]=new int[itemCount];
    String itemSourceType[]=new String[itemCount];

    token = new CMyToken(itemList,tabSeparator);
    itemCount=0;
    while (token.HasTokens())
    {
      String item=token.GetNextToken();
      if (!item.equals(""))
      {
        CMyToken itemToken = new CMyToken(item, colSeparator);
        itemTypes[itemCount] = CUtil.StringToInt(itemToken.GetNextToken());
        itemValue[itemCount] = evaluateString(itemToken.GetNextToken(),getVars(states[curState]));
        itemIndex[itemCount] = CUtil.StringToInt(evaluateText(itemToken.GetNextToken(),getVars(states[curState])));
        itemFormat[itemCount] = CUtil.StringToInt(itemToken.GetNextToken());
        itemTarget[itemCount] = CUtil.StringToInt(itemToken.GetNextToken());
        itemColumn[itemCount] = itemToken.GetNextToken();
        itemLength[itemCount] = CUtil.StringToInt(evaluateText(itemToken.GetNextToken(),getVars(states[curState])));
        itemSourceType[itemCount] = evaluateString(itemToken.GetNextToken(),getVars(states[curState]));

        if (itemIndex[itemCount] > 0)
          itemIndex[itemCount]--;

        itemCount++;
      }
    }


    int defaultCount=CUtil.countOccurrences(defaultList,tabSeparator)+1;
    int defTypes[]=new int[defaultCount];
    int defSource[]=new int[defaultCount];
    String defSrcString[]=new String[defaultCount];
    int defIndex[]=new int[defaultCount];
    int defFormat[]=new int[defaultCount];
    int defTarget[]=new int[defaultCount];
    String defDestColumn[]=new String[defaultCount];
    int defLength[]=new int[defaultCount];
    String defSourceType[]=new String[defaultCount];



    token = new CMyToken(defaultList,tabSeparator);
    defaultCount=0;
    while (token.HasTokens())
    {
      String item=token.GetNextToken();
      if (!item.equals(""))
      {
        CMyToken itemToken = new CMyToken(item, colSeparator);
        defTypes[defaultCount] = CUtil.StringToInt(itemToken.GetNextToken());
        defSource[defaultCount] = CUtil.StringToInt(itemToken.GetNextToken())-1;
        defSrcString[defaultCount] = itemToken.GetNextToken();
        defIndex[defaultCount] = CUtil.StringToInt(evaluateText(itemToken.GetNextToken(),getVars(states[curState])));
        defFormat[defaultCount] = CUtil.StringToInt(itemToken.GetNextToken());
        defTarget[defaultCount] = CUtil.StringToInt(itemToken.GetNextToken());
        defDestColumn[defaultCount] = itemToken.GetNextToken();
        defLength[defaultCount] = CUtil.StringToInt(evaluateText(itemToken.GetNextToken(),getVars(states[curState])));
        defSourceType[defaultCount] = evaluateString(itemToken.GetNextToken(),getVars(states[curState]));

        if (defIndex[defaultCount] > 0)
          defIndex[defaultCount]--;

        defaultCount++;
      }
    }


    int contIndex = 0;
    int targValue;
    String fieldValue;
    String errMessage = "";
    String errorPosition = "";


    Object data;

    if (!itemRoot.equals(""))
    {
      elem=CUtil.jsonFindIn(elem,itemRoot,false);
    }


    if (elem==JSONObject.NULL)
    {
      data=null;
    } else if (elem instanceof JSONArray)
    {
      try
      {
        data=((JSONArray)elem).get(contIndex);
      }
      catch (Exception err)
      {
        data=null;
      }
    }
    else
    {
      data=elem;
    }

    while (data!=null)
    {
      structures[curStruct]=data;

      String script="",scriptAux="";
      // a local table takes the JSON values of its unquoted columns bound to their ?s
      java.util.List<String> args = table.equals("") ? tableArgs : (con.isLocal ? new java.util.ArrayList<String>() : null);
      if (!table.equals(""))
      {
        if ((con.isLocal) && (con.connectionType != CDadosCarregados.DbDriver.SQLITE))
        {
          if (quoteNames)
          {
            if (replaceExisting)
            {
              script = "Insert Or Replace Into " + con.tablePrefix + "\"" + table + "\"(M_SYN,";
              scriptAux = "Values('N',";
            }
            else
            {
              script = "Insert Into " + con.tablePrefix + "\"" + table + "\"(M_SYN,";
              scriptAux = "Values('N',";
            }

          }
          else
          {
            if (replaceExisting)
            {
              script = "Insert Or Replace Into " + con.tablePrefix + table + "(M_SYN,";
              scriptAux = "Values('N',";
            }
            else
            {
              script = "Insert Into " + con.tablePrefix + table + "(M_SYN,";
              scriptAux = "Values('N',";
            }

          }

        }
        else
        {
          if (quoteNames)
          {
            if (con.isLocal&&replaceExisting)
            {
              script = "Insert Or Replace Into " + con.tablePrefix + "\"" + table + "\"(";
              scriptAux = "Values(";
            }
            else
            {
              script = "Insert Into " + con.tablePrefix + "\"" + table + "\"(";
              scriptAux = "Values(";
            }
          }
          else
          {
            if (con.isLocal&&replaceExisting)
            {
              script = "Insert Or Replace Into " + con.tablePrefix + table + "(";
              scriptAux = "Values(";
            }
            else
            {
              script = "Insert Into " + con.tablePrefix + table + "(";
              scriptAux = "Values(";
            }

          }

        }
      }



      String tmp;


      for (i = 0; i < itemCount; i++)
      {
        if (itemTypes[i] == 1)
        {
          child = CUtil.jsonFindAt(data, itemIndex[i], itemValue[i], false);
          fieldValue = "";

          if (child != null)
          {
            tmp = CUtil.extractEnclosed("COL(", itemColumn[i], ")");
            if (!tmp.equals(""))
            {
              fieldValue = CUtil.jsonValueToString(child, type2);
            }
          }
          else
            tmp = "";
        }
        else
        if (itemTypes[i] == 3)
        {
          // Nested structure imported by the referenced action
          child = data;
          if (!itemValue[i].equals(""))
          {
            child = CUtil.jsonFindAt(data, itemIndex[i], itemValue[i], false);
          }

          if (child != null)
          {
            structures[curStruct + 1] = child;
            int actionIndex = CUtil.StringToInt(itemColumn[i]) - 1;
            if ((actionIndex < 0) || (actionIndex > stateCount))
            {
              CDadosCarregados.setPrintCommand(getErrorState(states[curState]), -1,
                      "Error parsing action!\r\nAction index  out of bounds." + errMessage,
                      "1.2140", states[curState].index);

              if ((con.isLocal)&&(curStruct==0))
                con.commitTransaction("K_INTERNAL_JSONImportToTable");
              con.disconnect();
              return false;
            }

              if (!importJsonRecords(states, actionIndex, stateCount, structures, curStruct + 1, quoteNames, null, null, null))
              {
                if ((con.isLocal)&&(curStruct==0))
                  con.commitTransaction("K_INTERNAL_JSONImportToTable");
                con.disconnect();
                return false;
              }
              tmp = "";
          }
          else
            tmp = "";
          fieldValue = "";
        }
        else
        if (itemTypes[i] == 4)
        {
          // Nested structure whose columns are added to this record
          child = CUtil.jsonFindAt(data, itemIndex[i], itemValue[i], false);
          if (child != null)
          {
            structures[curStruct + 1] = child;
            int actionIndex = CUtil.StringToInt(itemColumn[i]) - 1;
            if ((actionIndex < 0) || (actionIndex > stateCount))
            {
              CDadosCarregados.setPrintCommand(getErrorState(states[curState]), -1,
                      "Error parsing action!\r\nAction index  out of bounds." + errMessage,
                      "1.2141", states[curState].index);


              if ((con.isLocal)&&(curStruct==0))
                con.commitTransaction("K_INTERNAL_JSONImportToTable");
              con.disconnect();
              return false;
            }


            StringHolder fieldsHolder = new StringHolder(script);

            StringHolder valuesHolder = new StringHolder(scriptAux);
            if (!importJsonRecords(states, actionIndex, stateCount, structures, curStruct + 1,  quoteNames, fieldsHolder, valuesHolder, args))
            {
              if ((con.isLocal)&&(curStruct==0))
                con.commitTransaction("K_INTERNAL_JSONImportToTable");
              con.disconnect();
              return false;
            }

            script = fieldsHolder.value;
            scriptAux = valuesHolder.value;
            tmp = "";

          }
          else
            tmp = "";
          fieldValue = "";
        }
        else
        if (itemTypes[i] == 5)
        {
          tmp = CUtil.extractEnclosed("COL(", itemColumn[i], ")");

          if (data != null)
          {
            fieldValue = CUtil.jsonValueToString(data, type2);
          }
          else
            fieldValue = "";
        }
        else
        {

          tmp = "";
          fieldValue = "";
        }

        if (
                (
                        (itemTypes[i] == 1) ||
                                (itemTypes[i] == 2)
                                || (itemTypes[i] == 5)
                ) && (!tmp.equals("")))
        {
          switch (itemFormat[i])
          {
            case 1: // Text
              if (emptyIsNull)
              {
                fieldValue = CUtil.emptyToNull(fieldValue);
              }
              if (itemLength[i] > 0)
              {

                fieldValue = CUtil.left(fieldValue, itemLength[i]);
              }
              break;

            case 2: // Number
              if (fieldValue.equals(""))
                fieldValue = "0";
              else if (!decimalSeparator.equals(""))
                fieldValue = fieldValue.replace(decimalSeparator, ".");
              break;

            case 3: // Date


              if (!itemSourceType[i].equals(""))
                fieldValue = CUtil.parseDate(fieldValue, itemSourceType[i]);

              if (itemLength[i] > 0)
                fieldValue = CUtil.left(fieldValue, itemLength[i]);

              break;

            case 4: // Time


              if (!itemSourceType[i].equals(""))
                fieldValue = CUtil.parseTime(fieldValue, itemSourceType[i]);

              if (itemLength[i] > 0)
                fieldValue = CUtil.left(fieldValue, itemLength[i]);

              break;

            case 5: // Date/time


              if (!itemSourceType[i].equals(""))
                fieldValue = CUtil.parseDateTime(fieldValue, itemSourceType[i]);

              if (itemLength[i] > 0)
                fieldValue = CUtil.left(fieldValue, itemLength[i]);

              break;
          }

          if (((itemTarget[i] == 2) || (itemTarget[i] == 3)) && (args != null))
          {
            // the null of an empty value (emptyToNull) stays NULL
            args.add(emptyIsNull && fieldValue.equals("null") ? null : fieldValue);
            fieldValue = "?";
          }

          fieldValue = fieldValue.replace("'", "''");

              if (quoteNames)
                script = script + "\"" + tmp + "\"" + ",";
              else
                script = script + tmp + ",";


              if ((itemTarget[i] == 2) || (itemTarget[i] == 3))
                scriptAux = scriptAux + fieldValue + ",";
              else
                scriptAux = scriptAux + "'" + fieldValue + "',";

        }

      }

      for (i = 0; i < defaultCount; i++)
      {
        fieldValue = "";

        if (defTypes[i] == 1)
        {
          if (defFormat[i] == 2)
            fieldValue=evaluateText(defSrcString[i],getVars(states[curState]));
          else
            fieldValue=evaluateString(defSrcString[i],getVars(states[curState]));
        }
        else if (defTypes[i] == 2)
        {
          if (defSource[i] < 0 || defSource[i] > curStruct)
          {
            CDadosCarregados.setPrintCommand(getErrorState(states[curState]), -1,
                    "Error parsing default item!\r\nTable index " + CUtil.IntToString(defSource[i]) +
                            " out of bounds." + errMessage,
                    "1.2142", states[curState].index);


            if ((con.isLocal)&&(curStruct==0))
              con.commitTransaction("K_INTERNAL_JSONImportToTable");
            con.disconnect();
            return false;
          }

          child = structures[defSource[i]];
          targValue = defIndex[i];
          CMyToken valueToken= new CMyToken(defSrcString[i], itemSep);

          while (valueToken.HasTokens())
          {
            String fromJson=evaluateString(valueToken.GetNextToken(),getVars(states[curState]));
            if (!fromJson.equals(""))
            {
              child = CUtil.jsonFindAt(child, targValue, fromJson, false);
              if (child == null)
                break;
            }

            targValue = 0;
          }

          if (child != null)
            fieldValue = CUtil.jsonValueToString(child, type2);
          else
            fieldValue= "";
        }


        tmp = CUtil.extractEnclosed("COL(", defDestColumn[i], ")");
        if (!tmp.equals(""))
        {
          switch (defFormat[i])
          {

            case 1:
              if (emptyIsNull)
                fieldValue = CUtil.emptyToNull(fieldValue);
              if (defLength[i] > 0)
                fieldValue = CUtil.left(fieldValue, defLength[i]);
              break;

            case 2:
              if (fieldValue.equals(""))
                fieldValue="0";
              else if (!decimalSeparator.equals(""))
                fieldValue = fieldValue.replace(decimalSeparator, ".");
              break;

            case 3: // Date


              if (!defSourceType[i].equals(""))
                fieldValue = CUtil.parseDate(fieldValue, defSourceType[i]);

              if (defLength[i] > 0)
                fieldValue = CUtil.left(fieldValue, defLength[i]);

              break;

            case 4: // Time


              if (!defSourceType[i].equals(""))
                fieldValue = CUtil.parseTime(fieldValue, defSourceType[i]);

              if (defLength[i] > 0)
                fieldValue = CUtil.left(fieldValue, defLength[i]);

              break;

            case 5: // Date/time


              if (!defSourceType[i].equals(""))
                fieldValue = CUtil.parseDateTime(fieldValue, defSourceType[i]);

              if (defLength[i] > 0)
                fieldValue = CUtil.left(fieldValue, defLength[i]);

              break;
          }

          if (((defTarget[i] == 2) || (defTarget[i] == 3)) && (defTypes[i] == 2) && (args != null))
          {
            // the null of an empty value (emptyToNull) stays NULL
            args.add(emptyIsNull && fieldValue.equals("null") ? null : fieldValue);
            fieldValue = "?";
          }

          fieldValue = fieldValue.replace("'", "''");

              if (quoteNames)
               script = script + "\"" + tmp + "\"" + ",";
            else
                script = script + tmp + ",";


            if ((defTarget[i] == 2) || (defTarget[i] == 3))
              scriptAux = scriptAux + fieldValue + ",";
            else
              scriptAux = scriptAux + "'" + fieldValue + "',";

        }


      }

      if (!table.equals(""))
      {

        String sql = CUtil.left(script, script.length() - 1) + ") "
                + CUtil.left(scriptAux, scriptAux.length() - 1) + ")";

        if (!con.executeQuery(sql, args))
        {
          if (errorAbort)
          {
            CDadosCarregados.setPrintCommand(getErrorState(states[curState]), -103,
                    "Error inserting record into database!\r\n" + con.errorMessage + "\r\n" +
                            sql, "1.2143", states[curState].index);
            if ((con.isLocal)&&(curStruct==0))
              con.commitTransaction("K_INTERNAL_JSONImportToTable");
            con.disconnect();
            return false;

          }
          else
          {

            errMessage += "Error inserting record into database!\r\n" + con.errorMessage +
                    "\r\n" + sql + "\r\n\r\n";
            code = -103;
            errorPosition = "1.2145";
          }
        }
      }
      else
      {
        if (tableFields!=null)
        {
          tableFields.value+=script;
        }
        if (tableValues!=null)
        {
          tableValues.value+=scriptAux;
        }

      }




      contIndex++;

      if ((elem==JSONObject.NULL)||(!(elem instanceof JSONArray)))
        break;

      data=null;
      try
      {
        data=((JSONArray)elem).get(contIndex);
      }
      catch (Exception err)
      {
      }


    }

    if ((con.isLocal) && (curStruct == 0) && !con.commitTransaction("K_INTERNAL_JSONImportToTable"))
    {
      CDadosCarregados.setPrintCommand(getErrorState(states[curState]), -106,
              "Error commiting transaction!\r\n" + con.errorMessage, "1.2144", states[curState].index);
      con.disconnect();
      return false;
    }




  con.disconnect();

    if (code==0)
    {
      CDadosCarregados.clearPrintCommand(getErrorState(states[curState]));
      return true;
    }
    else
    {
      CDadosCarregados.setPrintCommand(getErrorState(states[curState]), code, errMessage,
              errorPosition, states[curState].index);
      return false;
    }
  }

  public void exportJson(StateSnapshot state)
  {
    StateSnapshot[] states = new StateSnapshot[CUtil.countChar(
            getParameter(state), (char) 1) + 1];
    CMyToken token = new CMyToken(getParameter(state),
            String.valueOf((char) 1));
    int i = 0;
    while (token.HasTokens())
    {
      states[i] = new StateSnapshot();
      states[i].index = getOrder(state);
      states[i].label = token.GetNextToken();
      states[i].vars = getVars(state);
      i++;
    }

    CellState values[] = new CellState[10];
    for (i = 0; i < 10; i++)
    {
      values[i] = new CellState();
      values[i].value = null;
    }

    executeExport(states, 0, states.length - 1, values, 0, null);
  }

    /*
     * Runs script actions for the client form: building JSON exports from data fields and record sets,
     * driving a navigation app through a shared navigator client, and sending text to the scanner
     * handler's output. Each action reads its arguments from the command's parameter string, split on
     * argSeparator, and evaluates them against the command's variables. It reports through
     * CDadosCarregados, setting an error with a code on failure and clearing it on success.
     * executeExport calls itself for nested export actions, passes their results back through a
     * StringHolder, and uses exportDataFields as one slot per nesting level. initTomTom must succeed
     * before the navigation methods, which all need CDadosCarregados.navAppClient to be non-null.
     */
    /*
     * Holds the collaborators the actions need; the methods keep no state of their own between calls,
     * apart from the static navigator in CDadosCarregados.
     */
    // Builds the JSON output of an export action; nested export actions are run recursively.
    // When directOutput is set, the output is returned there instead of being written to a file or variable.
	boolean executeExport(StateSnapshot[] scripts, int index, int scriptLength, CellState[] exportDataFields, int level, StringHolder directOutput)
	{
        // Arguments are read in a fixed order: output type, charset, target name, select
        // condition, DBPRF(db), prefix, name, object type, separator, field list, PRJ(project).
        // Moving any GetNextToken call shifts every later argument.
        CMyToken commandTokens = new CMyToken(getParameter(scripts[index]), argSeparator);
        // An outputType of 1 writes a file; any other value stores the result through
        // form.SetTarget.
        int outputType = CUtil.StringToInt( helper.evaluateArithmetic(commandTokens.GetNextToken(), getVars(scripts[index]), 1, 2, exportDataFields, level, null, 0) );
        int outputCharset = CUtil.StringToInt( helper.evaluateArithmetic(commandTokens.GetNextToken(), getVars(scripts[index]), 1, 2, exportDataFields, level, null, 0) );
        // Left unevaluated here: it is evaluated as a file name only when outputType is 1, and is
        // passed raw as the target name otherwise.
        String variableOrFileName = commandTokens.GetNextToken();
        // A non-empty result is run as a SQL select on this level's data field; an empty result
        // means a single pass with no record set.
        String conditionExpression = helper.evaluateString(commandTokens.GetNextToken(), getVars(scripts[index]), 1, 1, null, true, false, "", exportDataFields, level, null, 0);
        String tempDbNumber = commandTokens.GetNextToken();
        // Only the text inside DBPRF( ... ) is kept; it is later read as the database number when
        // the select is opened.
        tempDbNumber = CUtil.extractEnclosed("DBPRF(", tempDbNumber, ")");
        String prefix = helper.evaluateString(commandTokens.GetNextToken(), getVars(scripts[index]), 1, 1, null, true, false, "", exportDataFields, level, null, 0);
        String name = helper.evaluateString(commandTokens.GetNextToken(), getVars(scripts[index]), 1, 1, null, true, false, "", exportDataFields, level, null, 0);
        // A value of 1 outputs an array of objects, one per record; 2 outputs a flat array of
        // unnamed values; any other value outputs one object built from the first record.
        int objectType = CUtil.StringToInt( helper.evaluateArithmetic(commandTokens.GetNextToken(), getVars(scripts[index]), 1, 2, exportDataFields, level, null, 0) );
        String separatorChar = helper.evaluateString(commandTokens.GetNextToken(), getVars(scripts[index]), 1, 1, null, true, false, "", exportDataFields, level, null, 0);
        // Kept raw and parsed again for every record below, so its expressions are evaluated
        // against each row.
        String exportList = commandTokens.GetNextToken();
        String tempProjectNumber = commandTokens.GetNextToken();
        tempProjectNumber = CUtil.extractEnclosed("PRJ(", tempProjectNumber, ")");
        // Builds the project prefix for the select: PRJ(P) becomes "P.", a project equal to the
        // temp path becomes empty, and no project falls back to the command's own sub-project
        // prefix.
        String tempSubProject = tempProjectNumber;
        if (!tempSubProject.equals(""))
        {
        	if (tempSubProject.equals(CDadosCarregados.tempPath))
        		tempSubProject = "";
        	else
        		tempSubProject += ".";
        } else {
        	tempSubProject = getSubProjectPrefix(scripts[index]);
        }
        // Charset 1 writes UTF-16 with a byte order mark and 3 writes UTF-8. Every other value,
        // including 0, is normalised to 2 and written as ISO-8859 bytes.
        if ((outputCharset != 1) && (outputCharset != 3))
        	outputCharset = 2;
        // To begin export level
        if (level >= 10)
        {
            // Levels 0 to 9 are allowed, and each nested type 3 field adds one. A deeper chain
            // returns false here, before any record set is opened.
            CDadosCarregados.setPrintCommand(getErrorState(scripts[index]), -1, "Too many sublevels in export structure!", "1.2146", scripts[index].index);
        	return false;
        }
    	String openSqlErr = "";
		if (!conditionExpression.equals("")) // If it is a select
		{
			// Opens the record set into exportDataFields[level]. From here on, every early return
			// releases it, as the error paths below do.
			openSqlErr = CUtil.openCells(exportDataFields[level], CUtil.StringToInt(tempDbNumber), conditionExpression, tempSubProject);
			if (!openSqlErr.equals("")) // openSqlErr empty means success
			{
	            CDadosCarregados.setPrintCommand(getErrorState(scripts[index]), -1, "Error executing sql query!\r\n" + openSqlErr, "1.2147", scripts[index].index);
	            return false;
			}
			// Positions on the first record so that the first loop pass reads it.
			CUtil.moveFirst(exportDataFields[level]);
		}
        // Control characters split the field list: char 4 separates field entries, and char 5
        // separates the seven attributes inside an entry.
        String tokenSeparator = String.valueOf((char)4);
        String dataSeparator = String.valueOf((char)5);
        String nameQuote = "\"";
        String dataString = ""; // Output of the current record
        String dataList = ""; // Output of the records already processed
     	// Makes one pass per record. Without a select it runs once; with a select it adds each
     	// record to dataList until isValid is set on this level's field.
     	while (true)
        {
     		// Stops once the record set of a select is done
     		if (exportDataFields[level].isValid && !conditionExpression.equals(""))
     		{
     			// dataList already holds every record processed, joined with commas, so it becomes
     			// the result.
     			dataString = dataList;
     			break;
     		}
            
	        CMyToken tokens = new CMyToken(exportList, tokenSeparator);
	        String newDataString = ""; // Fields of the current record output before the last one
	        while (tokens.HasTokens())
	        {
	        	String token = tokens.GetNextToken();
	        	// Empty entries, such as the one after a trailing char 4, are skipped.
	        	if (token.equals(""))
	        		continue;
	
	            CMyToken fields = new CMyToken(token, dataSeparator);
	            // get field info
	            int fieldType = CUtil.StringToInt(fields.GetNextToken());
	            String fieldName = helper.evaluateString(fields.GetNextToken(), getVars(scripts[index]), 1, 1, null, true, false, "", exportDataFields, level + 1, null, 0); // Export object name
	            int objType = CUtil.StringToInt(fields.GetNextToken()); // This is valid only when fieldtype=1
	            String fieldExpr = fields.GetNextToken();
	            int fieldSize = CUtil.StringToInt(helper.evaluateArithmetic(fields.GetNextToken(), getVars(scripts[index]), 1, 2, exportDataFields, level + 1, null, 0)); // Export object optional size; this is valid only when fieldtype=1
	            String fieldFormat = helper.evaluateString(fields.GetNextToken(), getVars(scripts[index]), 1, 1, null, true, false, "", exportDataFields, level + 1, null, 0); // Export object optional format
	            // A value of 2 inserts the result raw, 5 as a JSON boolean, 6 as null, and
	            // anything else as a quoted JSON string.
	            int nonexistent = CUtil.StringToInt(fields.GetNextToken()); // Output kind of the value; this is valid only when fieldtype=1
    	        // Field types other than 1, 3 and 4 insert fieldExpr unchanged as literal JSON
    	        // text.
    	        String temp = fieldExpr;
    	    	// Folds the previous field into the running list. After fields a and b,
    	    	// newDataString is "a" and dataString is "b"; this step makes dataString "a,b"
    	    	// before the current field replaces it. Empty values are left out of the join.
    	    	if (!dataString.equals(""))
    	    	{
    	    		if (!newDataString.equals(""))
    	    			dataString = newDataString + "," + dataString;
    	    	} else {
    	    		dataString = newDataString;
    	    	}
    	    	if (fieldType == 1) // Data field / expression
    	    	{
        	        if (!fieldExpr.equals(""))
        	        {
        	        	// Numeric values use the arithmetic evaluator; every other object type,
        	        	// dates and times included, is first evaluated as a string.
        	        	if (objType == 2) // Numeric value
        	        	{
        	        		temp = helper.evaluateArithmetic( fieldExpr, getVars(scripts[index]), 1, 2, exportDataFields, level + 1, null, 0 );
        	        	} else { // String or JSON value
                			temp = helper.evaluateString( fieldExpr, getVars(scripts[index]), 1, 1, null, true, false, "", exportDataFields, level + 1, null, 0 );
        	        	}
        	        	// With an empty format, the evaluated text passes through unchanged.
        	        	if (objType == 3) // Date; pattern is stored in fieldFormat
        	        	{
        		        	if (!fieldFormat.equals("")) // Format pattern is set
        		        	{
        	        			temp = CUtil.formatDate(temp, fieldFormat);
        		        	}
        	        	} else if (objType == 4) // Time; pattern is stored in fieldFormat
        	        	{
        		        	if (!fieldFormat.equals("")) // Format pattern is set
        		        	{
        	        			temp = CUtil.formatTime(temp, fieldFormat);
        		        	}
        	        	} else if (objType == 5) // DateTime; pattern is stored in fieldFormat
        	        	{
        		        	if (!fieldFormat.equals("")) // Format pattern is set
        		        	{
        	        			temp = CUtil.formatDateTime(temp, fieldFormat);
        		        	}
        	        	}
    	    			// Truncation to fieldSize characters applies to every non-numeric value,
    	    			// after any date or time formatting; numeric values keep their full text.
    	    			if (objType != 2)
    	        			if (fieldSize >= 0) // Field size is set
    	        			{
    	        				temp = CUtil.left(temp, fieldSize);
    	        			}
    		            // Value 2 leaves temp unquoted, so a number or embedded JSON is output as
    		            // it is.
    		            if (nonexistent != 2)
    		            {
			            	if (nonexistent == 5) // Boolean type
			            	{
			            		// Word forms are checked first. For example, "Yes" gives true and
			            		// "no" gives false, while "7" falls through to the integer test
			            		// and gives true.
			            		if (temp.equalsIgnoreCase("TRUE") || temp.equalsIgnoreCase("YES") || temp.equalsIgnoreCase("1"))
		        		            temp = "true";
			            		else if (temp.equalsIgnoreCase("FALSE") || temp.equalsIgnoreCase("NO") || temp.equalsIgnoreCase("0"))
		        		            temp = "false";
			            		else if (CUtil.StringToInt(temp) != 0)
		        		            temp = "true";
			            		else
		        		            temp = "false";
		            		} else if (nonexistent == 6) // Null
			            	{
	    		                temp = "null";
		            		} else // Quoted string
		            		{
	    		                // Only the content goes through jsonEscape; the surrounding quotes
	    		                // are added here, the same way field names are wrapped below.
	    		                temp = nameQuote + CUtil.jsonEscape(temp) + nameQuote;
		            		}
    		            }
        	        } else { // Null data field
        	        	// An empty expression always gives JSON null, whatever the object type or
        	        	// output kind.
        	        	temp = "null";
        	        }
    	    	} else if (fieldType == 3) // Output of another export action, one level deeper
    	        {
    	    		// fieldExpr holds a one-based action number, so "3" refers to scripts[2].
    	    		int targetScriptIndex = CUtil.StringToInt(fieldExpr) - 1;
    	        	if ((targetScriptIndex < 0) || (targetScriptIndex > scriptLength))
    	        	{
    		            CDadosCarregados.setPrintCommand(getErrorState(scripts[index]), -1, "Error parsing action!\r\nAction index " + fieldExpr + " out of bounds." + openSqlErr, "1.2148", scripts[index].index);
    	                // Releases this level's record set before failing. For a field marked
    	                // isSet, only the value reference is cleared and freeTable is not called.
    	                if (exportDataFields[level].value != null) // Free the record set
    	                {
    	                	if (!exportDataFields[level].isSet)
    	                	{
       	    	                if (exportDataFields[level].value != null)
    	    	    	    		((DbCursor)exportDataFields[level].value).freeTable();
    	                	}
	    			    	exportDataFields[level].value = null;
    	                }
    		            return false;
    	        	}
    	        	// The initial value is replaced by the nested call, which stores the target
    	        	// action's prefix, JSON and separator here instead of writing a file or
    	        	// variable.
    	        	StringHolder subDirectOutput = new StringHolder(fieldExpr);
    	        	// Passing level + 1 gives the nested action its own exportDataFields slot, so
    	        	// any select it opens does not move the cursor this loop is walking.
    	        	if (!executeExport(scripts, targetScriptIndex, scriptLength, exportDataFields, level + 1, subDirectOutput)) // Run the target action into subDirectOutput
    	        	{
    	                if (exportDataFields[level].value != null) // Free the record set
    	                {
    	                	if (!exportDataFields[level].isSet)
    	                	{
       	    	                if (exportDataFields[level].value != null)
    	    	    	    		((DbCursor)exportDataFields[level].value).freeTable();
    	                	}
	    			    	exportDataFields[level].value = null;
    	                }
    	        		return false;
    	        	}
    	    		// The nested text, including its own prefix and separator, is inserted raw as
    	    		// this field's value.
    	    		temp = subDirectOutput.value;
    	        } else if (fieldType == 4) // Output of another export action, same level
    	        {
    	    		// Uses the same one-based lookup and bounds check as type 3.
    	    		int targetScriptIndex = CUtil.StringToInt(fieldExpr) - 1;
    	        	if ((targetScriptIndex < 0) || (targetScriptIndex > scriptLength))
    	        	{
    		            CDadosCarregados.setPrintCommand(getErrorState(scripts[index]), -1, "Error parsing action!\r\nAction index " + fieldExpr + " out of bounds." + openSqlErr, "1.2149", scripts[index].index);
    	                if (exportDataFields[level].value != null) // Free the record set
    	                {
    	                	if (!exportDataFields[level].isSet)
    	                	{
       	    	                if (exportDataFields[level].value != null)
    	    	    	    		((DbCursor)exportDataFields[level].value).freeTable();
    	                	}
	    			    	exportDataFields[level].value = null;
    	                }
    		            return false;
    	        	}
    	        	StringHolder subDirectOutput = new StringHolder(fieldExpr);
    	        	// Uses the same level index, so the target shares exportDataFields[level] with
    	        	// this action instead of taking the next slot.
    	        	if (!executeExport(scripts, targetScriptIndex, scriptLength, exportDataFields, level, subDirectOutput)) // Run the target action into subDirectOutput
    	        	{
    	                if (exportDataFields[level].value != null) // Free the record set
    	                {
    	                	if (!exportDataFields[level].isSet)
    	                	{
       	    	                if (exportDataFields[level].value != null)
    	    	    	    		((DbCursor)exportDataFields[level].value).freeTable();
    	                	}
	    			    	exportDataFields[level].value = null;
    	                }
    	        		return false;
    	        	}
    	    		temp = subDirectOutput.value;
    	        }
    	        // Every object type except 2 produces name:value pairs; for example, field name nm
    	        // with value "A" becomes "nm":"A". Type 2 keeps bare values for an array.
    	        if (objectType != 2) // Include field name for items on the list
        	        temp = nameQuote + CUtil.jsonEscape(fieldName) + nameQuote + ":" + temp;
    	        // Shifts the window: the list of earlier fields moves to newDataString, and the
    	        // current value waits in dataString until the next field or the join below.
    	        newDataString = dataString;
    	        dataString = temp;
	        }
	        // Final join for the record; with fields a, b and c this gives "a,b,c".
	        if (!dataString.equals(""))
	        {
	    		if (!newDataString.equals(""))
	    			dataString = newDataString + "," + dataString;
	        } else {
	        	dataString = newDataString;
	        }
	        // With {"id":1} already in dataList, the next record appends to give
	        // {"id":1},{"id":2}.
	        if (objectType == 1) // Each record represented as an object
	        {
	        	if (dataList.equals(""))
	        		dataString = "{" + dataString + "}";
	        	else
	        		dataString = dataList + ",{" + dataString + "}";
	        } else
	        {
	        	// Any object type other than 1 or 2 stops after the first record; the record set
	        	// is still released after the loop.
	        	if (objectType != 2) // A single object only takes the first record
	        		break;
	        	// Appends the record's values directly, so two records with values 1 and 2 give
	        	// 1,2, and the array below becomes [1,2].
	        	if (!dataList.equals(""))
	        		dataString = dataList + "," + dataString;
            }
        	// Without a select there is only the one pass.
        	if (conditionExpression.equals(""))
                break;
        	// Advances before saving the text built so far. The next pass then either adds a
        	// record or, if isValid is now set, ends with dataList as the result.
        	CUtil.moveNext(exportDataFields[level]);
        	dataList = dataString;
        	dataString = "";
        }
        // Types 1 and 2 become a JSON array, [] when empty. Any other type becomes one object, or
        // null when no fields were produced.
        if (objectType == 1)
        {
        	if (dataString.equals(""))
        		dataList = "[]";
        	else
        		dataList = "[" + dataString + "]";
        } else if (objectType == 2)
        {
        	if (dataString.equals(""))
        		dataList = "[]";
        	else
        		dataList = "[" + dataString + "]";
        } else
        {
        	if (dataString.equals(""))
        		dataList = "null";
        	else
        		dataList = "{" + dataString + "}";
        }
		// A non-empty name turns the value into a member, such as "rows":[...], for use inside an
		// enclosing object.
		if (!name.equals(""))
			dataList = nameQuote + CUtil.jsonEscape(name) + nameQuote + ":" + dataList;
        // The record set is released only when this call opened one; a call without a select
        // leaves exportDataFields[level] untouched.
        if (!conditionExpression.equals("")) // A record set was opened at this level
            if (exportDataFields[level].value != null) // Free the record set
            {
            	if (!exportDataFields[level].isSet)
            	{
   	                if (exportDataFields[level].value != null)
		    	    	((DbCursor)exportDataFields[level].value).freeTable();
		    	}
		    	exportDataFields[level].value = null;
            }
		// Export output
		String exportString = prefix + dataList + separatorChar;
		// Calls given a holder return here without writing anything and without clearing the error
		// state.
		if (directOutput != null)
		{
			directOutput.value = exportString;
		} else {
	        if (outputType == 1)
	        {
	            String exportFile = helper.evaluateString(variableOrFileName, getVars(scripts[index]), 1, 1, null, true, false, "", exportDataFields, level, null, 0);
	            // Delete any previous export file
	            exportFile = CUtil.toForwardSlashes(exportFile);
	            // The old file is deleted first because RandomAccessFile does not truncate an
	            // existing file, so a shorter export would keep old trailing bytes. A failed
	            // delete is ignored; opening the file reports any real problem.
	            try {
	              File f = new File(exportFile);
	              f.delete();
	            } catch(Exception e2) {
	            }
	            if (outputCharset == 1)
	            {
		            RandomAccessFile f = null;
		            try {
		              // Mode "rws" writes content and metadata to storage synchronously on every
		              // update.
		              f = new RandomAccessFile(exportFile, "rws");
		            } catch(Exception e3) {
		                // Failures to open use -503 and failures to write use -508, each with its
		                // own message code.
		                CDadosCarregados.setPrintCommand(getErrorState(scripts[index]), -503, "Error opening file!\r\n" + e3.getMessage(), "1.2150", scripts[index].index);
	                    return false;
		            }
		            try {
		                // writeChar and writeChars always emit the high byte first. The swap
		                // helpers are applied to both the marker and the text so that both come
		                // out in one byte order.
		                f.writeChar(CUtil.swapBytes(0xFEFF)); // Write utf-16 BOM
		            } catch (Exception e3_1) {
		                CDadosCarregados.setPrintCommand(getErrorState(scripts[index]), -508, "Error writing unicode marker in file!\r\n" + e3_1.getMessage(), "1.2151", scripts[index].index);
		                return false;
		            }
		            try {
		            	f.writeChars(CUtil.swapStringBytes(exportString)); // Write utf-16 data
		            	f.close();
		            } catch (Exception e3_2) {
		                CDadosCarregados.setPrintCommand(getErrorState(scripts[index]), -508, "Error writing to file!\r\n" + e3_2.getMessage(), "1.2152", scripts[index].index);
		            	try
		            	{
		            		f.close();
		            	} catch (Exception e2) {
		                }
		                return false;
		            }
		        } else if (outputCharset == 3)
	            {
		            RandomAccessFile f = null;
		            try {
		              // Follows the same delete-then-open sequence as UTF-16, but writes the
		              // converted bytes in one call with no byte order mark.
		              f = new RandomAccessFile(exportFile, "rws");
		            } catch(Exception e3) {
		                CDadosCarregados.setPrintCommand(getErrorState(scripts[index]), -503, "Error opening file!\r\n" + e3.getMessage(), "1.2153", scripts[index].index);
	                    return false;
		            }
		            try
		            {
		                f.write(CUtil.toUtf8Bytes(exportString));
		                f.close();
		            } catch (Exception e3) {
		                CDadosCarregados.setPrintCommand(getErrorState(scripts[index]), -508, "Error writing to file!\r\n" + e3.getMessage(), "1.2155", scripts[index].index);
		            	try
		            	{
		            		f.close();
		            	} catch (Exception e2) {
		                }
		                return false;
		            }
	            } else
	            {
		            FileOutputStream f = null;
		            try {
		              // With append set to false, the stream truncates any file left after the
		              // delete.
		              f = new FileOutputStream(exportFile, false);
		            } catch(Exception e3) {
		                CDadosCarregados.setPrintCommand(getErrorState(scripts[index]), -503, "Error opening file!\r\n" + e3.getMessage(), "1.2156", scripts[index].index);
	                    return false;
		            }
		            try
		            {
		                f.write(CUtil.toLatin1Bytes(exportString));
		                f.close();
		            } catch (Exception e3) {
		                CDadosCarregados.setPrintCommand(getErrorState(scripts[index]), -508, "Error writing to file!\r\n" + e3.getMessage(), "1.2157", scripts[index].index);
		            	try
		            	{
		            		f.close();
		            	} catch (Exception e2) {
		                }
		                return false;
		            }
	            	
	            }
	        } else
	        {
	            // Stores the text in the target named by the raw token, through the form, using
	            // the command's variables.
	            form.SetTarget(variableOrFileName, exportString, true, true, getVars(scripts[index]));
	        }
            // File errors above return before this point, so the error state is cleared only after
            // a successful write or store.
            CDadosCarregados.clearPrintCommand(getErrorState(scripts[index]));
		}
		return true;
	}

    /// <summary>
    /// Initialize navigation library.
    /// </summary>
    public void initTomTom(StateSnapshot scr)
    {
        try
        {
            // Creates the navigator client from the form with an empty callback. The result is
            // kept in the static CDadosCarregados.navAppClient, which every other navigation method
            // reads.
            com.obsatro.navapi.NavAppClient client = com.obsatro.navapi.NavAppClient.Factory.create(form, new com.obsatro.navapi.NavAppListener() {});

            if (client != null)
            {
                CDadosCarregados.navAppClient = client;
            }
            else
            {
                // A null client is turned into an exception so that it is reported by the same
                // catch block as a failure of the call itself.
                throw new Exception("Error initializing TomTom API!\r\nNull Nav App Client handler was returned!");
            }
        }
        catch (Exception e)
        {
            // On failure, any previously stored navigator is left unchanged, because the
            // assignment only happens for a non-null client.
            CDadosCarregados.setPrintCommand(getErrorState(scr), -1, CUtil.describeException(e), "1.549", getOrder(scr));
            return;
        }

        CDadosCarregados.clearPrintCommand(getErrorState(scr));
    }

    /// <summary>
    /// Launch Navigation Application.
    /// </summary>
    public void navigateTo(StateSnapshot scr)
    {
        // Arguments are the destination type, followed by one of three sets: text, address, city
        // and post code for type 2; text, address and city for type 3; or latitude, longitude and
        // description for any other type.
        CMyToken tokens = new CMyToken(getParameter(scr), argSeparator);
        String type = evaluateText(tokens.GetNextToken(), getVars(scr));

        try
        {
            if (CDadosCarregados.navAppClient != null)
            {
                //Prepare Route Request.
                ObjectHolder point = new ObjectHolder(null);
                com.obsatro.navapi.GeoPoint destinationPoint;

                if (CUtil.StringToInt(type) == 2)
                {
                    String text = evaluateString(tokens.GetNextToken(), getVars(scr));
                    String address = evaluateString(tokens.GetNextToken(), getVars(scr));
                    String city = evaluateString(tokens.GetNextToken(), getVars(scr));
                    String postCode = evaluateString(tokens.GetNextToken(), getVars(scr));
                    // With city C, address A, post code P and text T, the search string is "C A P,
                    // T". Empty parts are left out together with their separators.
                    String fullAddress = "";

                    //Prepare full address searchPattern.
                    if (city.length() != 0) { fullAddress += city + " "; }
                    if (address.length() != 0) { fullAddress += address; }
                    if (postCode.length() != 0) { fullAddress += " " + postCode; }
                    if (text.length() != 0) { fullAddress += ", " + text; }

                    final IntHolder flag = new IntHolder(0);
                    final String destination = fullAddress;
                    
                    // The lookup call is made on the UI thread through handler; this method then
                    // polls below for the result in point.
                    CUtil.runOnUiThread(false, handler, new Refreshable() {
                        @Override
                        public void refresh() {
                            //Geocode address.
                            CDadosCarregados.navAppClient.getCallbacks().requestWithOptions(destination, 1, new com.obsatro.navapi.GeoPoint.Options() {
                                @Override
                                public void onGeocode(com.obsatro.navapi.GeoPoint found) {
                                    point.value = found;
                                    flag.value = 1;
                                }
                            });
                        }
                    });

                    //Wait up to 30 seconds for the response.
                    for (int i = 0; i < 300 && flag.value == 0; i++)
                    {
                        // Polling stops early once flag is non-zero; otherwise 300 sleeps of 100
                        // ms give the 30 second limit.
                        CUtil.sleepMillis(100);
                    }

                    //Get the result.
                    destinationPoint = (com.obsatro.navapi.GeoPoint) point.value;
                }
                else if (CUtil.StringToInt(type) == 3)
                {
                    String text = evaluateString(tokens.GetNextToken(), getVars(scr));
                    String address = evaluateString(tokens.GetNextToken(), getVars(scr));
                    String city = evaluateString(tokens.GetNextToken(), getVars(scr));
                    // Unlike type 2, there is no post code, and the address gets a leading space
                    // of its own; text is still appended after a comma.
                    String fullAddress = "";

                    //Prepare full address searchPattern.
                    if (city.length() != 0) { fullAddress += city + " "; }
                    if (address.length() != 0) { fullAddress += " " + address; }
                    if (text.length() != 0) { fullAddress += ", " + text; }

                    final IntHolder flag = new IntHolder(0);
                    final String destination = fullAddress;
                    
                    CUtil.runOnUiThread(false, handler, new Refreshable() {
                        @Override
                        public void refresh() {
		                    //Geocode address.
                            CDadosCarregados.navAppClient.getCallbacks().requestWithOptions(destination, 1, new com.obsatro.navapi.GeoPoint.Options() {
                                @Override
                                public void onGeocode(com.obsatro.navapi.GeoPoint found) {
                                    point.value = found;
                                    flag.value = 1;
                                }
                            });
                        }
                    });

                    //Wait up to 30 seconds for the response.
                    for (int i = 0; i < 300 && flag.value == 0; i++)
                    {
                        CUtil.sleepMillis(100);
                    }

                    //Get the result.
                    destinationPoint = (com.obsatro.navapi.GeoPoint) point.value;
                }
                else
                {
                    // Coordinates arrive scaled by gpsAccuracy and are divided back, the inverse of
                    // the multiplication in getCurrentLocation. createPoint takes latitude
                    // before longitude.
                    double lat = CUtil.StringToDouble(evaluateText(tokens.GetNextToken(), getVars(scr))) / CDadosCarregados.gpsAccuracy;
                    double lng = CUtil.StringToDouble(evaluateText(tokens.GetNextToken(), getVars(scr))) / CDadosCarregados.gpsAccuracy;
                    String description = evaluateString(tokens.GetNextToken(), getVars(scr));

                    destinationPoint = CDadosCarregados.navAppClient.createPoint(lat, lng);
                }

                //if there is valid geoPoint object.
                if (destinationPoint != null)
                {
                    //Request for calculation of a route.
                    CDadosCarregados.navAppClient.getSession().requestRoute(destinationPoint, new com.obsatro.navapi.RouteRequest.RouteCallback() {});

                    // Once the request is sent, the app is started by package name.
                    // getLaunchIntentForPackage returns null when the package is missing or has no
                    // launch activity, and that is reported as an error.
                    PackageManager manager = form.getPackageManager();
                    Intent intent = manager.getLaunchIntentForPackage("com.obsatro.navpad.navapp");

                    //Start the Nav App.
                    if (intent != null)
                    {
                        form.startActivity(intent);
                    }
                    else
                    {
                        throw new Exception("No intent found to start navapp!");
                    }
                }
                else
                {
                    // A null point covers both a coordinate lookup that returned nothing and a
                    // geocoding wait that ended without a result.
                    throw new Exception("Specified destination not found!");
                }
            }
            else
            {
                throw new Exception("TomTom not initialized!");
            }
        }
        catch (Exception e)
        {
            // Every failure, including a navigator that was never set up, is reported with code -1
            // and returns before the state is cleared.
            CDadosCarregados.setPrintCommand(getErrorState(scr), -1, CUtil.describeException(e), "1.441", scr.index);
            return;
        }

        CDadosCarregados.clearPrintCommand(getErrorState(scr));
    }

    /// <summary>
    /// Calculate Route to the destination.
    /// </summary>
    public void routeTo(StateSnapshot scr)
    {
        // Takes the same arguments as navigateTo, except that the coordinate form has no
        // description. Only the request made once a point is found differs.
        CMyToken tokens = new CMyToken(getParameter(scr), argSeparator);
        String type = evaluateText(tokens.GetNextToken(), getVars(scr));

        try
        {
            if (CDadosCarregados.navAppClient != null)
            {
                //Prepare Route Request.
                ObjectHolder point = new ObjectHolder(null);
                com.obsatro.navapi.GeoPoint destinationPoint;

                if (CUtil.StringToInt(type) == 2)
                {
                    String text = evaluateString(tokens.GetNextToken(), getVars(scr));
                    String address = evaluateString(tokens.GetNextToken(), getVars(scr));
                    String city = evaluateString(tokens.GetNextToken(), getVars(scr));
                    String postCode = evaluateString(tokens.GetNextToken(), getVars(scr));
                    String fullAddress = "";

                    //Prepare full address searchPattern.
                    if (city.length() != 0) { fullAddress += city + " "; }
                    if (address.length() != 0) { fullAddress += address; }
                    if (postCode.length() != 0) { fullAddress += " " + postCode; }
                    if (text.length() != 0) { fullAddress += ", " + text; }

                    final IntHolder flag = new IntHolder(0);
                    final String destination = fullAddress;
                    
                    CUtil.runOnUiThread(false, handler, new Refreshable() {
                        @Override
                        public void refresh() {
		                    //Geocode address.
                            CDadosCarregados.navAppClient.getCallbacks().requestWithOptions(destination, 1, new com.obsatro.navapi.GeoPoint.Options() {
                                @Override
                                public void onGeocode(com.obsatro.navapi.GeoPoint found) {
                                    point.value = found;
                                    flag.value = 1;
                                }
                            });
                        }
                    });

                    //Wait up to 30 seconds for the response.
                    for (int i = 0; i < 300 && flag.value == 0; i++)
                    {
                        // Uses the same 300 rounds of 100 ms as the address lookup in type 2.
                        CUtil.sleepMillis(100);
                    }

                    //Get the result.
                    destinationPoint = (com.obsatro.navapi.GeoPoint) point.value;
                }
                else if (CUtil.StringToInt(type) == 3)
                {
                    String text = evaluateString(tokens.GetNextToken(), getVars(scr));
                    String address = evaluateString(tokens.GetNextToken(), getVars(scr));
                    String city = evaluateString(tokens.GetNextToken(), getVars(scr));
                    String fullAddress = "";

                    //Prepare full address searchPattern.
                    if (city.length() != 0) { fullAddress += city + " "; }
                    if (address.length() != 0) { fullAddress += " " + address; }
                    if (text.length() != 0) { fullAddress += ", " + text; }

                    final IntHolder flag = new IntHolder(0);
                    final String destination = fullAddress;
                    
                    CUtil.runOnUiThread(false, handler, new Refreshable() {
                        @Override
                        public void refresh() {
		                    //Geocode address.
                            CDadosCarregados.navAppClient.getCallbacks().requestWithOptions(destination, 1, new com.obsatro.navapi.GeoPoint.Options() {
                                @Override
                                public void onGeocode(com.obsatro.navapi.GeoPoint found) {
                                    point.value = found;
                                    flag.value = 1;
                                }
                            });
                        }
                    });

                    //Wait up to 30 seconds for the response.
                    for (int i = 0; i < 300 && flag.value == 0; i++)
                    {
                        CUtil.sleepMillis(100);
    	            }

                    //Get the result.
                    destinationPoint = (com.obsatro.navapi.GeoPoint) point.value;
                }
                else
                {
                    // Uses the same scaling as navigateTo: values are divided by gpsAccuracy before
                    // the client call, which takes latitude first.
                    double lat = CUtil.StringToDouble(evaluateText(tokens.GetNextToken(), getVars(scr))) / CDadosCarregados.gpsAccuracy;
                    double lng = CUtil.StringToDouble(evaluateText(tokens.GetNextToken(), getVars(scr))) / CDadosCarregados.gpsAccuracy;

                    destinationPoint = CDadosCarregados.navAppClient.createPoint(lat, lng);
                }

                //if there is valid geoPoint object.
                if (destinationPoint != null)
                {
                    //Request for calculation of a route.
                    CDadosCarregados.navAppClient.getService().startRequestWithResult(destinationPoint, "", new com.obsatro.navapi.NavAppService.Result() {});

                    //Launch Navigation App.
                    PackageManager manager = form.getPackageManager();
                    // The app is launched only after the route request call has been made.
                    Intent intent = manager.getLaunchIntentForPackage("com.obsatro.navpad.navapp");

                    //Start the Nav App.
                    if (intent != null)
                    {
                        form.startActivity(intent);
                    }
                    else
                    {
                        throw new Exception("No intent found to start navapp!");
                    }
                }
                else
                {
                    throw new Exception("Specified destination not found!");
                }
            }
            else
            {
                throw new Exception("TomTom not initialized!");
            }
        }
        catch (Exception e)
        {
            // Errors use code "1.442", which sets them apart from navigateTo's "1.441".
            CDadosCarregados.setPrintCommand(getErrorState(scr), -1, CUtil.describeException(e), "1.442", scr.index);
            return;
        }

        CDadosCarregados.clearPrintCommand(getErrorState(scr));
    }

    /// <summary>
    /// Launch Navigation Application.
    /// </summary>
    public void launchNavApp(StateSnapshot scr)
    {
        try
        {
            // The navigator must be set up even though only the package launch is used here, so
            // calling this before initTomTom always reports an error.
            if (CDadosCarregados.navAppClient != null)
            {
                PackageManager manager = form.getPackageManager();
                Intent intent = manager.getLaunchIntentForPackage("com.obsatro.navpad.navapp");

                //Start the Nav App.
                if (intent != null)
                {
                    form.startActivity(intent);
                }
                else
                {
                    throw new Exception("No intent found to start navapp!");
                }
            }
            else
            {
                throw new Exception("TomTom not initialized!");
            }
        }
        catch (Exception e)
        {
            CDadosCarregados.setPrintCommand(getErrorState(scr), -1, CUtil.describeException(e), "1.551", scr.index);
            return;
        }

        CDadosCarregados.clearPrintCommand(getErrorState(scr));
    }

    /// <summary>
    /// Get Current Location.
    /// </summary>
    public void getCurrentLocation(StateSnapshot scr)
    {
        // The first two arguments are target names, kept unevaluated because they name where
        // SetTarget stores the results; a third argument is evaluated.
        CMyToken tokens = new CMyToken(getParameter(scr), argSeparator);
        String outLng = tokens.GetNextToken();
        String outLat = tokens.GetNextToken();
        String inDM = evaluateText(tokens.GetNextToken(), getVars(scr));

        if (inDM == "1") { }

        try
        {
            if (CDadosCarregados.navAppClient != null)
            {
                final IntHolder flag = new IntHolder(0);
                ObjectHolder point = new ObjectHolder(null);
                
                // The position request is made on the UI thread; point and flag are then read by
                // the polling loop.
                CUtil.runOnUiThread(false, handler, new Refreshable() {
                    @Override
                    public void refresh() {
		                //Get application's current position.
                        CDadosCarregados.navAppClient.getService().startRequest(new com.obsatro.navapi.GeoPoint.RequestHandler() {
                            @Override
                            public void onPosition(com.obsatro.navapi.GeoPoint position) {
                                point.value = position;
                                flag.value = 1;
                            }
                        });
                    }
                });
                //Wait up to 30 seconds for the response.
                for (int i = 0; i < 300 && flag.value == 0; i++)
                {
                    // Polls every 100 ms for up to 300 rounds, about 30 seconds.
                    CUtil.sleepMillis(100);
                }

                //Get the result.
                com.obsatro.navapi.GeoPoint location = (com.obsatro.navapi.GeoPoint) point.value;

                //if there is valid geoPoint object.
                if (location != null)
                {
                    // Multiplying by gpsAccuracy gives the scaled form that navigateTo and routeTo
                    // divide back.
                    String lng = CUtil.DoubleToString(location.getLongitude() * CDadosCarregados.gpsAccuracy, 15, 8);
                    String lat = CUtil.DoubleToString(location.getLatitude() * CDadosCarregados.gpsAccuracy, 15, 8);

                    // Longitude is written before latitude, matching the order of the two target
                    // arguments.
                    form.SetTarget(outLng, lng, true, false, getVars(scr));
                    form.SetTarget(outLat, lat, true, false, getVars(scr));
                    // The error state is cleared only after both targets are set.
                    CDadosCarregados.clearPrintCommand(getErrorState(scr));
                }
                else
                {
                    throw new Exception("Unable to determine current location!");
                }
            }
            else
            {
                throw new Exception("TomTom not initialized!");
            }
        }
        catch (Exception e)
        {
            // Uses the same code "1.551" as launchNavApp.
            CDadosCarregados.setPrintCommand(getErrorState(scr), -1, CUtil.describeException(e), "1.551", scr.index);
            return;
        }
    }

    public void speakText(StateSnapshot scr)
	{
        // Arguments in order are text, output method, wait flag, beep flag and target path. The
        // path is normalised every time but used only when methodId is 2.
        CMyToken tokens = new CMyToken(getParameter(scr), argSeparator);
        String text = evaluateString(tokens.GetNextToken(), getVars(scr));
        int methodId = CUtil.StringToInt(evaluateText(tokens.GetNextToken(), getVars(scr)));

        boolean flushTts = (CUtil.StringToInt(evaluateText(tokens.GetNextToken(), getVars(scr))) == 1);
        boolean beep = (CUtil.StringToInt(evaluateText(tokens.GetNextToken(), getVars(scr))) == 1);
        String target = CUtil.toForwardSlashes(evaluateString(tokens.GetNextToken(), getVars(scr)));

        // A beep is only possible together with the wait flag (it sounds once speaking has ended),
        // so a beep requested without it is dropped.
        if (!flushTts)
        {
            beep = false;
        }

        // Any non-empty result is reported as the error message, and no text is output.
        String tts = SpeechOutput.createTts(form);
        if (!tts.equals(""))
        {
            CDadosCarregados.setPrintCommand(getErrorState(scr), -1, tts, "1.2158", scr.index);
        }
        else
        {

	        // A methodId of 2 writes the spoken text to the target file; every other value speaks
	        // it with the wait and beep flags.
	        if (methodId == 2) // output to the target file
	        {
		        // An empty string means success, and any other text is reported as the error, as
		        // with speak below.
		        String ss = CDadosCarregados.speechOutput.synthesizeToFile(text, target);
		        if (!ss.equals(""))
		        {
		            CDadosCarregados.setPrintCommand(getErrorState(scr), -1, ss, "1.2245", scr.index);
		            return;
		        }
	        } else {
		        String ss = CDadosCarregados.speechOutput.speak(text, flushTts, beep);
		        if (!ss.equals(""))
		        {
		            CDadosCarregados.setPrintCommand(getErrorState(scr), -1, ss, "1.2159", scr.index);
		            return;
		        }

		        //gerar bip.
		        if (beep)
		        {
		            // The tone plays only after speak succeeds. Volume 100 is the top of
		            // ToneGenerator's 0 to 100 range, on the system stream.
		            ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
		            toneG.startTone(ToneGenerator.TONE_PROP_BEEP);
		        }
        	}
        }

        CDadosCarregados.clearPrintCommand(getErrorState(scr));
	}

	/*
	 * Runs script actions against three kinds of device handler: the shared speech output, the
	 * shared speech input and a reader session kept in CDadosCarregados.rfidReader. Each action
	 * splits its parameter string on argSeparator, evaluates each token against the item's variables,
	 * and calls the handler, which returns "" on success or an error message. Every path ends by
	 * either recording an error code, message and tag on the item's error state through
	 * setPrintCommand, or clearing it with clearPrintCommand. Results go back into the form with
	 * SetTarget. The reader actions need openReader to have stored a session first, and closeReader
	 * discards it.
	 */
	//sets the speech rate and/or the volume of the speech output
	public void setSpeechRateAndVolume(StateSnapshot item) {
		//parse action command
		CMyToken tkPar = new CMyToken(getParameter(item), argSeparator);
		// Both tokens are optional. An empty token skips its step entirely rather than setting a
		// zero.
		String sValue = tkPar.GetNextToken();
		String sDecimalPlaces = tkPar.GetNextToken();
		//perform function
		String res = SpeechOutput.createTts(form);
		// A non-empty result from this prerequisite call stops the action before the speech
		// output is touched.
		if (!res.equals(""))
			CDadosCarregados.setPrintCommand(getErrorState(item), -1, res, "1.2160", item.index);
		else {
			// The rate is evaluated as text and converted to a double, so a token evaluating to
			// "2.5" passes 2.5 to setRate.
			if (!sValue.equals("")) {//use it to set the rate
				String sValValues = evaluateText(sValue, getVars(item));
				double newValue = CUtil.StringToDouble(sValValues);
				String result = CDadosCarregados.speechOutput.setRate(newValue);
				// Returning here means a failed rate never reaches the volume step, so the volume
				// stays as it was.
				if (!result.equals("")) {
					CDadosCarregados.setPrintCommand(getErrorState(item), -1, result, "1.2161", item.index);
					return;
				}
			}
			// Runs only when the rate step succeeded or was skipped.
			if (!sDecimalPlaces.equals("")) {//use it to set the volume (percent)
				String sValValues = evaluateText(sDecimalPlaces, getVars(item));
				int decimalPlaces = CUtil.StringToInt(sValValues);
				String result = CDadosCarregados.speechOutput.setVolume(form, decimalPlaces);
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
	
	//stops the speech output
	public void stopSpeech(StateSnapshot item) {
		//perform function
		String res = SpeechOutput.createTts(form);
		if (!res.equals(""))
			CDadosCarregados.setPrintCommand(getErrorState(item), -1, res, "1.2163", item.index);
		else {
			// Takes no parameters, so the item's parameter string is never parsed here.
			res = CDadosCarregados.speechOutput.stopSpeaking();
			// Unlike most actions, the error is tagged with getOrder(item) rather than item.index.
			if (!res.equals(""))
				CDadosCarregados.setPrintCommand(getErrorState(item), -1, res, "1.2164", getOrder(item));
			else
				CDadosCarregados.clearPrintCommand(getErrorState(item));
		}
	}
	
	//speaks the last text again, if there is one
	public void repeatSpeech(StateSnapshot item) {
		//perform function
		String res = SpeechOutput.createTts(form);
		// When the speech output holds an empty lastText, nothing runs and the error state is
		// neither set nor cleared, so it keeps its earlier value.
		if (!res.equals(""))
			CDadosCarregados.setPrintCommand(getErrorState(item), -1, res, "1.2165", item.index);
		else if (!CDadosCarregados.speechOutput.lastText.equals("")) {
			// Uses the text and both flags of the last speak call, not anything taken from this
			// item's parameters.
			res = CDadosCarregados.speechOutput.speak(CDadosCarregados.speechOutput.lastText, CDadosCarregados.speechOutput.waitAfterSpeak, CDadosCarregados.speechOutput.lastFlag);
			if (!res.equals(""))
				CDadosCarregados.setPrintCommand(getErrorState(item), -1, res, "1.2168", item.index);
			else
				CDadosCarregados.clearPrintCommand(getErrorState(item));
		}
	}
	
	//selects the speech language (e.g. en-US) and the voice flag
	public void setSpeechLanguage(StateSnapshot item) {
		//parse action command
		CMyToken tkPar = new CMyToken(getParameter(item), argSeparator);
		String filePath = tkPar.GetNextToken();
		String sRow = tkPar.GetNextToken();
		//evaluation
		filePath = evaluateString(filePath, getVars(item));
		// The language is evaluated as a string, while the flag is evaluated as text and converted
		// to an int.
		String sValValues = evaluateText(sRow, getVars(item));
		int int_file_position = CUtil.StringToInt(sValValues);
		//perform function
		String res = SpeechOutput.createTts(form);
		if (!res.equals(""))
			CDadosCarregados.setPrintCommand(getErrorState(item), -1, res, "1.2166", item.index);
		else {
			// The failure below is also tagged with getOrder(item) rather than item.index.
			res = CDadosCarregados.speechOutput.setLanguage(filePath, int_file_position);
			if (!res.equals(""))
				CDadosCarregados.setPrintCommand(getErrorState(item), -1, res, "1.2167", getOrder(item));
			else
				CDadosCarregados.clearPrintCommand(getErrorState(item));
		}
	}
	
	//recognizes speech; in mode 1 it waits and writes the text and confidence to the two targets,
	//otherwise it starts dictation into them
	public void listenForSpeech(StateSnapshot item) {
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
		String res = SpeechInput.createRecognizer(form);
		if (!res.equals(""))
			CDadosCarregados.setPrintCommand(getErrorState(item), -1, res, "1.2197", item.index);
		else {
			// delay == 1 recognizes into local holders and writes the targets here. Any other delay
			// value, including 0 or an empty token, starts dictation, which writes them itself.
			if (delay == 1) {
				StringHolder sAnswer = new StringHolder("");
				DoubleHolder dAnswer = new DoubleHolder(0.0);
				res = CDadosCarregados.speechInput.recognizeSpeech(form, option, decimalPlaces, value, sExpectedAnswer, sAnswer, dAnswer);
				if (!res.equals(""))
					CDadosCarregados.setPrintCommand(getErrorState(item), -1, res, "1.2198", item.index);
				else {
					// The recognized text goes to the target named by sCommandName. The confidence
					// is formatted by DoubleToString with the arguments 12 and 2 and goes to the
					// target named by sVar.
					form.SetTarget(sCommandName, sAnswer.value, true, true, getVars(item));
					form.SetTarget(sVar, CUtil.DoubleToString(dAnswer.value, 12, 2), true, true, getVars(item));
					CDadosCarregados.clearPrintCommand(getErrorState(item));
				}
			} else {
				// In this branch, the timeout (decimalPlaces), the popup option and the prompt
				// (sExpectedAnswer) are evaluated but not passed.
				res = CDadosCarregados.speechInput.startDictation(form, sCommandName, sVar, value);
				if (!res.equals(""))
					CDadosCarregados.setPrintCommand(getErrorState(item), -1, res, "1.2199", item.index);
				else
					CDadosCarregados.clearPrintCommand(getErrorState(item));
			}
		}
	}
	
	//stops listening (ends dictation) on the speech input
	public void stopListening(StateSnapshot item) {
		//perform function
		String res = SpeechInput.createRecognizer(form);
		// Same prerequisite check as listenForSpeech. Its failure is reported before
		// cancelListening is attempted.
		if (!res.equals(""))
			CDadosCarregados.setPrintCommand(getErrorState(item), -1, res, "1.2200", item.index);
		else {
			res = CDadosCarregados.speechInput.cancelListening(form);
			if (!res.equals(""))
				CDadosCarregados.setPrintCommand(getErrorState(item), -1, res, "1.2201", item.index);
			else
				CDadosCarregados.clearPrintCommand(getErrorState(item));
		}
	}
	
	//selects the recognition language of the speech input
	public void setRecognitionLanguage(StateSnapshot item) {
		//parse action command
		CMyToken tkPar = new CMyToken(getParameter(item), argSeparator);
		// Only the first token is read, and any further tokens are ignored.
		String sCommandName = tkPar.GetNextToken();
		//evaluation
		sCommandName = evaluateString(sCommandName, getVars(item));
		//perform function
		String res = SpeechInput.createRecognizer(form);
		if (!res.equals(""))
			CDadosCarregados.setPrintCommand(getErrorState(item), -1, res, "1.2202", item.index);
		else {
			// The evaluated language name is passed as is. Empty-string results mean success, as
			// everywhere else in this class.
			res = CDadosCarregados.speechInput.selectLanguage(form, sCommandName);
			if (!res.equals(""))
				CDadosCarregados.setPrintCommand(getErrorState(item), -1, res, "1.2203", item.index);
			else
				CDadosCarregados.clearPrintCommand(getErrorState(item));
		}
	}

	//this function opens a reader, closing the previous one first.
	//On error, -910 is reported.
	void openReader(StateSnapshot item) {
		//parse action command
		CMyToken tkPar = new CMyToken(getParameter(item), argSeparator);
		String readerName = tkPar.GetNextToken();
		String connectionPassword = tkPar.GetNextToken();
		//evaluation
		readerName = evaluateString(readerName, getVars(item));
		String sValValues = evaluateText(connectionPassword, getVars(item));
		int int_connectionPassword = CUtil.StringToInt(sValValues);
		//perform function
		if (CDadosCarregados.rfidReader != null) {
			// The result of the old disconnect is ignored and the session is dropped before the
			// new connect. If the connect below fails, rfidReader is left null rather than
			// pointing at the old reader.
			CDadosCarregados.rfidReader.disconnect();
			CDadosCarregados.rfidReader = null;
		}
		// A fresh session object is built for every open. It is stored in the shared field only
		// after connect returns "".
		ZebraRfidReader newTerminalSession = new ZebraRfidReader();
		String message = newTerminalSession.connect(readerName, int_connectionPassword);
		// The password token is evaluated and converted to an int, so an empty or non-numeric
		// token becomes whatever StringToInt returns for it.
		if (message.equals(""))
			CDadosCarregados.rfidReader = newTerminalSession;
		if (message.equals(""))
			CDadosCarregados.clearPrintCommand(getErrorState(item));
		else
			//Error!
			CDadosCarregados.setPrintCommand(getErrorState(item), -910, message, "1.1793", item.index);
	}

	//this function closes a reader. If not open, does nothing. "CDadosCarregados.rfidReader" is made null on success.
	void closeReader(StateSnapshot item) {
		//perform function
		String res;
		res = "";
		// With no open session, res stays "" and the action succeeds, so closing twice is not an
		// error.
		if (CDadosCarregados.rfidReader != null)
			res = CDadosCarregados.rfidReader.disconnect();
		// The session is dropped only on a successful disconnect. After a failure the same session
		// stays in rfidReader.
		if (res.equals(""))
			CDadosCarregados.rfidReader = null;
		// Failures here are tagged with getOrder(item) rather than item.index.
		if (res.equals(""))
			CDadosCarregados.clearPrintCommand(getErrorState(item));
		else
			//Failed to disconnect from reader
			CDadosCarregados.setPrintCommand(getErrorState(item), -911, res, "1.1794", getOrder(item));
	}

	//this function starts the reader inventory, or restores the settings when the mode is 2.
	//"CDadosCarregados.rfidReader" must be open, before using it.
	void startRfidInventory(StateSnapshot item) {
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
		if (CDadosCarregados.rfidReader == null)
			CDadosCarregados.setPrintCommand(getErrorState(item), -912, "Reader not initialized!", "1.1982", item.index);
		else {
			// Both calls report failure through the same -915 code below.
			if (int_inventoryMode == 2)
				res = CDadosCarregados.rfidReader.restoreSettings();
			else
				res = CDadosCarregados.rfidReader.startInventory(rtMode, bool_logCommands, extraLogInformation, int_maxCountOfLinesOfInformation,
						int_intervalToReportOnNoTouchTag, bool_reportIncompleteRows, epc, tid);
			if (!res.equals(""))
				//Failed to start inventory on reader
				CDadosCarregados.setPrintCommand(getErrorState(item), -915, res, "1.1983", item.index);
			else
				CDadosCarregados.clearPrintCommand(getErrorState(item));

		}
	}

	//this function reads a text from the reader and writes it, with its count, to the targets.
	//"CDadosCarregados.rfidReader" must be open, before calling this.
	//An empty terminator defaults to "\r".
	void runRfidInventory(StateSnapshot item) {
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
		if (CDadosCarregados.rfidReader == null)
			CDadosCarregados.setPrintCommand(getErrorState(item), -912, "Reader not initialized!", "1.1795", item.index);
		else {
			// The four holders start as 0 or "" and receive the reader's outputs through readTag.
			IntHolder intReadTagCount = new IntHolder(0);
			StringHolder readTagLength = new StringHolder("");
			StringHolder readError = new StringHolder("");
			StringHolder pReadText = new StringHolder("");
			// A holder is passed as null when its target name is empty, so the reader is asked
			// only for outputs that will be written.
			res = CDadosCarregados.rfidReader.runInventory(pReadText, terminator, intReadTagCount, aux__boolean, mask, int_pFrom, int_pCount,
					tagLength.equals("") ? null : readTagLength, errorMessage.equals("") ? null : readError);
			if (!res.equals("")) {
				//Error: Read text failed!
				CDadosCarregados.setPrintCommand(getErrorState(item), -903, res, "1.1796", item.index);
			} else {
				// The read count, not an index, goes to the target named by the tagIndex token,
				// and it is written with the fourth SetTarget argument false. The text targets use
				// true.
				form.SetTarget(tagIndex, CUtil.IntToString(intReadTagCount.value), true, false, getVars(item));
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
	//"CDadosCarregados.rfidReader" must be open, before calling this.
	void readRfidTagData(StateSnapshot item) {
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
		// A non-empty password is first run through decode with the current user name and
		// only then evaluated. An empty password skips both steps and is passed as "".
		if (!unmaskedPassword.equals(""))
			unmaskedPassword = evaluateText(CUtil.decode(unmaskedPassword, CDadosCarregados.userName, true), getVars(item));
		//perform function
		String res;
		if (CDadosCarregados.rfidReader == null)
			CDadosCarregados.setPrintCommand(getErrorState(item), -912, "Reader not initialized!", "1.1797", item.index);
		else {
			StringHolder blockDataValueA = new StringHolder("");
			res = CDadosCarregados.rfidReader.readTagData(memoryBank, int_tagIndex, int_offset, int_length, blockDataValueA, unmaskedPassword);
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
		}// else of "if CDadosCarregados.rfidReader == null"
	}

	//this function writes a text through the reader.
	//"CDadosCarregados.rfidReader" must be open, before calling this.
	void writeRfidTagData(StateSnapshot item) {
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
		// Same password handling as readRfidTagData: decode with the user name, then evaluate, only
		// when the token is non-empty.
		if (!unmaskedPassword.equals(""))
			unmaskedPassword = evaluateText(CUtil.decode(unmaskedPassword, CDadosCarregados.userName, true), getVars(item));
		//prepare variables
		if (aux__boolean)
			value = CUtil.unescapeControlChars(value);
		//perform function
		String res;
		// The -912 check comes after evaluation and unescaping, so those steps run even without a
		// session.
		if (CDadosCarregados.rfidReader == null)
			CDadosCarregados.setPrintCommand(getErrorState(item), -912, "Reader not initialized!", "1.1799", item.index);
		else {
			res = CDadosCarregados.rfidReader.writeTagData(memoryBank, int_tagIndex, int_offset, value, unmaskedPassword);
			// Write failures use -904, separate from the read code -903.
			if (!res.equals(""))
				//Error: Failed to write text!
				CDadosCarregados.setPrintCommand(getErrorState(item), -904, res, "1.1800", item.index);
			else
				CDadosCarregados.clearPrintCommand(getErrorState(item));
		}
	}

	//this function writes values through the reader.
	//"CDadosCarregados.rfidReader" must be open, before calling this.
	void writeRfidTagPasswords(StateSnapshot item) {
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
		// writeTagPasswords as "".
		if (!destroyPassword.equals(""))
			destroyPassword = evaluateText(CUtil.decode(destroyPassword, CDadosCarregados.userName, true), getVars(item));
		if (!newTagIPAddress.equals(""))
			newTagIPAddress = evaluateText(CUtil.decode(newTagIPAddress, CDadosCarregados.userName, true), getVars(item));
		if (!newTagSubNet.equals(""))
			newTagSubNet = evaluateText(CUtil.decode(newTagSubNet, CDadosCarregados.userName, true), getVars(item));
		//perform function
		String res;
		if (CDadosCarregados.rfidReader == null)
			CDadosCarregados.setPrintCommand(getErrorState(item), -912, "Reader not initialized!", "1.1801", item.index);
		else {
			// All four values are passed as strings, with no numeric conversion.
			res = CDadosCarregados.rfidReader.writeTagPasswords(accessPassword, destroyPassword, newTagIPAddress, newTagSubNet);
			if (!res.equals(""))
				CDadosCarregados.setPrintCommand(getErrorState(item), -904, res, "1.1802", item.index);
			else
				CDadosCarregados.clearPrintCommand(getErrorState(item));
		}
	}

	//this function writes a cell through the reader.
	//"CDadosCarregados.rfidReader" must be open, before calling this.
	void lockRfidTag(StateSnapshot item) {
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
			unmaskedPassword = evaluateText(CUtil.decode(unmaskedPassword, CDadosCarregados.userName, true), getVars(item));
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
		if (CDadosCarregados.rfidReader == null)
			CDadosCarregados.setPrintCommand(getErrorState(item), -912, "Reader not initialized!", "1.1803", item.index);
		else {
			// The argument order must match lockTag: tag, password, block, length, start index.
			res = CDadosCarregados.rfidReader.lockTag(tagNumber, unmaskedPassword, int_block, int_writenBlockLength, int_writenBlockStartIndex);
			if (!res.equals(""))
				CDadosCarregados.setPrintCommand(getErrorState(item), -904, res, "1.1804", item.index);
			else
				CDadosCarregados.clearPrintCommand(getErrorState(item));
		}
	}

	//this function removes an item through the reader.
	//"CDadosCarregados.rfidReader" must be open, before calling this.
	void killRfidTag(StateSnapshot item) {
		//parse action command
		CMyToken tkPar = new CMyToken(getParameter(item), argSeparator);
		String password = tkPar.GetNextToken();
		String destroyPassword = tkPar.GetNextToken();
		//evaluation
		password = evaluateString(password, getVars(item));
		// The plain password is evaluated only, while the destroy password is decoded and then
		// evaluated when non-empty.
		if (!destroyPassword.equals(""))
			destroyPassword = evaluateText(CUtil.decode(destroyPassword, CDadosCarregados.userName, true), getVars(item));
		//perform function
		String res;
		if (CDadosCarregados.rfidReader == null)
			CDadosCarregados.setPrintCommand(getErrorState(item), -912, "Reader not initialized!", "1.1805", item.index);
		else {
			// Failure is reported with -904, the same code used by the write actions.
			res = CDadosCarregados.rfidReader.killTag(password, destroyPassword);
			if (!res.equals(""))
				CDadosCarregados.setPrintCommand(getErrorState(item), -904, res, "1.1806", item.index);
			else
				CDadosCarregados.clearPrintCommand(getErrorState(item));
		}
	}

	//this function reads attributes from the reader; only the non-empty targets are requested and written.
	void getRfidReaderSettings(StateSnapshot item) {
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
		if (CDadosCarregados.rfidReader == null)
			CDadosCarregados.setPrintCommand(getErrorState(item), -912, "Reader not initialized!", "1.1905", item.index);
		else {
			// Each holder is passed as null when its target name is empty, so the reader fills
			// only the requested attributes.
			res = CDadosCarregados.rfidReader.getReaderSettings(pEPC.equals("") ? null : string_pEPC, pEPCByteSize.equals("") ? null : int_pEPCByteSize,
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
					form.SetTarget(pEPCByteSize, CUtil.IntToString(int_pEPCByteSize.value+1), true, false, getVars(item));
				if (!pTID.equals(""))
					form.SetTarget(pTID, string_pTID.value, true, true, getVars(item));
				if (!pTIDByteSize.equals(""))
					form.SetTarget(pTIDByteSize, CUtil.IntToString(int_pTIDByteSize.value+1), true, false, getVars(item));
				if (!pUC.equals(""))
					form.SetTarget(pUC, string_pUC.value, true, true, getVars(item));
				if (!pUCByteSize.equals(""))
					form.SetTarget(pUCByteSize, CUtil.IntToString(int_pUCByteSize.value+1), true, false, getVars(item));
				if (!pAntennaId.equals(""))
					form.SetTarget(pAntennaId, CUtil.IntToString(int_pAntennaId.value), true, false, getVars(item));
				if (!pChannelIndex.equals(""))
					form.SetTarget(pChannelIndex, CUtil.IntToString(int_pChannelIndex.value), true, false, getVars(item));
				// Cleared only after every requested target has been written.
				CDadosCarregados.clearPrintCommand(getErrorState(item));
			}
		}
	}

	//this function passes ranges to the reader; only the non-empty parameters are passed.
	//"CDadosCarregados.rfidReader" must be open, before using it.
	void setRfidReaderSettings(StateSnapshot item) {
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
		if (CDadosCarregados.rfidReader == null)
			CDadosCarregados.setPrintCommand(getErrorState(item), -912, "Reader not initialized!", "1.1907", item.index);
		else {
			// Each of the five holders is replaced by null when its token was empty, in the same
			// order as the tokens.
			res = CDadosCarregados.rfidReader.setReaderSettings(firstAntennaIndex.equals("") ? null : intFirstAntennaIndex, lastAntennaIndex.equals("") ? null : intLastAntennaIndex,
					firstChannelIndex.equals("") ? null : intFirstChannelIndex, lastChannelIndex.equals("") ? null : intLastChannelIndex,
					currentChannelIndex.equals("") ? null : intCurrentChannelIndex);
			if (!res.equals(""))
				CDadosCarregados.setPrintCommand(getErrorState(item), -905, res, "1.1908", item.index);
			else
				CDadosCarregados.clearPrintCommand(getErrorState(item));
		}// else of "if CDadosCarregados.rfidReader == null" {
	}

	//this is a dispatcher of reader operations, selected by the first parameter (1 to 5)
	//"CDadosCarregados.rfidReader" must be open, before using it.
	void dispatchReaderOp(StateSnapshot item) {
		//perform function
		String res;
		// Unlike the other reader actions, the session is checked before any token is parsed or
		// evaluated.
		if (CDadosCarregados.rfidReader == null) {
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
				res = CDadosCarregados.rfidReader.setGpo(int_antennaId, bool_value);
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
				res = CDadosCarregados.rfidReader.getGpi(int_antennaId, boolResult, iholder);
				if (!res.equals("")) {
					CDadosCarregados.setPrintCommand(getErrorState(item), -915, res, "1.1953", item.index);
					return;
				}
				form.SetTarget(stateTarget, CUtil.BoolToString(boolResult.value), true, false, getVars(item));
				form.SetTarget(countTarget, CUtil.IntToString(iholder.value), true, false, getVars(item));
			} else if (int_operation == 3) {
				// Operation 3 takes no inputs. Its two tokens only name the targets for the two
				// counts returned by getCounts.
				String antennaIds = tkPar.GetNextToken();
				String occupiedChannels = tkPar.GetNextToken();
				//perform the function
				IntHolder iholder1 = new IntHolder(0);
				IntHolder iholder2 = new IntHolder(0);
				res = CDadosCarregados.rfidReader.getGpiState(iholder1, iholder2);
				if (!res.equals("")) {
					CDadosCarregados.setPrintCommand(getErrorState(item), -915, res, "1.1954", item.index);
					return;
				}
				form.SetTarget(antennaIds, CUtil.IntToString(iholder1.value), true, false, getVars(item));
				form.SetTarget(occupiedChannels, CUtil.IntToString(iholder2.value), true, false, getVars(item));
			} else if (int_operation == 4) {
				// Same as operation 1, except the setting goes through applySecondarySetting.
				String antennaId = tkPar.GetNextToken();
				sValValues = evaluateText(antennaId, getVars(item));
				int int_antennaId = CUtil.StringToInt(sValValues);
				String sValue = tkPar.GetNextToken();
				sValValues = evaluateText(sValue, getVars(item));
				boolean bool_value = !(CUtil.StringToInt(sValValues) == 0);
				//perform the function
				res = CDadosCarregados.rfidReader.setGpoState(int_antennaId, bool_value);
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
				res = CDadosCarregados.rfidReader.getGpiStatus(int_timeoutInSeconds, boolResult);
				if (!res.equals("")) {
					CDadosCarregados.setPrintCommand(getErrorState(item), -915, res, "1.1956", item.index);
					return;
				}
				form.SetTarget(resultTarget, CUtil.BoolToString(boolResult.value), true, false, getVars(item));
			} else {
				// Any other number, including 0 from an empty or non-numeric token, is rejected
				// with -915 and the number in the message.
				CDadosCarregados.setPrintCommand(getErrorState(item), -915, "Invalid operation type (" + CUtil.IntToString(int_operation) + ") specifyed!", "1.1957",
						item.index);
				return;
			}
			// Shared success exit for operations 1 to 5. It is reached only when their calls
			// returned "".
			CDadosCarregados.clearPrintCommand(getErrorState(item));
		}
	}

} // class ActionExecutor
