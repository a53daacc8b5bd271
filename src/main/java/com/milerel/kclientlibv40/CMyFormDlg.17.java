package com.milerel.kclientlibv40;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.JOINRF.CODQTD.KClientDlg;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;

/**
 * Each command handler splits the state's field name on tokenDelimiter and reads the tokens in a
 * fixed order, so the order of GetNextToken calls must match the layout of the command. Success is
 * reported with clearPrintCommand and failure with setPrintCommand, except where a handler returns
 * early without either.
 */
public class CMyFormDlg extends Activity {

	/**
	 * Command fields use tokenDelimiter between arguments, argSeparator between entries of a list
	 * argument, and cellDelimiter between the parts of one entry.
	 */
	static final String tokenDelimiter = CDadosCarregados.startOfTextChar;
	static final String argSeparator = CDadosCarregados.endOfTransmitChar;
	static final String cellDelimiter = CDadosCarregados.enquiryChar;

	CMyFormDlg parentForm;

	PageLayout controlList;

	String lastResult;

	ExpressionEvaluator calculator;

	Runnable pendingAction;
	int pendingIndex;
	int[] bufferQ;

	final Handler uiHandler;

	DeviceSettings2[] bindings;

	/**
	 * Token order is: DLL id, library name, function name, an ignored number, offsetArgs, runInfo,
	 * target variable name, function arguments, an ignored number, flags. The target name and the
	 * argument text are passed through as written, not evaluated.
	 */
	void runDllCommand(final StateSnapshot state) {
		final String dllName;
		String strME;
		final String functionName, functionArgs, targetVar;
		final int offsetArgs, runInfo, flags;

		String dllId;
		final long handle;

		String dllName1;
		boolean selfUnload;
		final StringHolder ret;

		CMyToken f1 = new CMyToken(CMyFormDlg.getFieldName(state),
				CMyFormDlg.tokenDelimiter);

		dllId = f1.GetNextToken();
		strME = f1.GetNextToken();
		dllName = CalculaExpressaoStr(strME, CMyFormDlg.getVars(state));

		strME = f1.GetNextToken();
		functionName = CalculaExpressaoStr(strME, CMyFormDlg.getVars(state));

		// evaluated, but the value is not used
		strME = f1.GetNextToken();
		CUtil.StringToInt(CalculaExpressaoNum(strME,
				CMyFormDlg.getVars(state)));

		strME = f1.GetNextToken();
		offsetArgs = CUtil.StringToInt(CalculaExpressaoNum(strME,
				CMyFormDlg.getVars(state)));

		strME = f1.GetNextToken();
		runInfo = CUtil.StringToInt(CalculaExpressaoNum(strME,
				CMyFormDlg.getVars(state)));

		targetVar = f1.GetNextToken();
		functionArgs = f1.GetNextToken();

		// evaluated, but the value is not used
		strME = f1.GetNextToken();
		CUtil.StringToInt(CalculaExpressaoNum(strME,
				CMyFormDlg.getVars(state)));

		strME = f1.GetNextToken();
		flags = CUtil.StringToInt(CalculaExpressaoNum(strME,
				CMyFormDlg.getVars(state)));

		dllName1 = CUtil.normalizePath(dllName);

		// Stays -1 when no DLL id is given, which later selects the load-call-free path.
		int asmSlotIndex = -1;
		if (!dllId.equals("")) {
			strME = CUtil.stripEnclosing("DLL(", dllId, ")");
			asmSlotIndex = CUtil.StringToInt(CalculaExpressaoNum(strME,
					CMyFormDlg.getVars(state)));
			// IDs run from 1 to 10 and map to libraryHandles slots 0 to 9, so "DLL(3)" uses slot
			// 2.
			if (asmSlotIndex < 1 || asmSlotIndex > 10) {
				CDadosCarregados.setPrintCommand(
						CMyFormDlg.getErrorState(state), -6,
						"Invalid DLL ID!\r\nID: "
								+ CUtil.intToString(asmSlotIndex), "1.802",
						state.index);
				return;
			}
			asmSlotIndex = asmSlotIndex - 1;
			if (CDadosCarregados.libraryHandles[asmSlotIndex] == 0) {
				CDadosCarregados
						.setPrintCommand(
								CMyFormDlg.getErrorState(state),
								-803,
								"DLL not loaded!\r\nID: "
										+ CUtil.intToString((asmSlotIndex + 1)),
								"1.803", state.index);
				return;
			}
		}

		// without a DLL id the library is loaded here and freed after the call
		if (asmSlotIndex >= 0) {
			handle = CDadosCarregados.libraryHandles[asmSlotIndex];
		} else {
			handle = NativeDll.LoadLibrary(dllName1);
			if (handle == 0) {
				CDadosCarregados.setPrintCommand(
						CMyFormDlg.getErrorState(state), -801,
						"Error Loading DLL!\r\n" + NativeDll.GetLastError(),
						"1.804", state.index);
				return;
			}
		}
		ret = new StringHolder("");
		// ret and handle2 are final so the anonymous Refreshable can capture them.
		final long handle2 = handle;
		CUtil.runOnUiThread(true, uiHandler, new Refreshable() {

			@Override
			public void refresh() {
				ret.value = NativeDll.DllRun(CMyFormDlg.this,
						CMyFormDlg.getVars(state), handle2, functionName,
						functionArgs, flags, offsetArgs, runInfo, targetVar);
			}
		});
		// The library is freed before the result is examined, so it is unloaded even when the
		// function call reports an error.
		if (asmSlotIndex < 0) {
			if (!NativeDll.FreeLibrary(handle)) {
				CDadosCarregados.setPrintCommand(
						CMyFormDlg.getErrorState(state), -802,
						"Error Unlading DLL!\r\n" + NativeDll.GetLastError(),
						"1.801", state.index);
				// When the free fails, the -802 error is kept unless the result check below
				// replaces it, because clearPrintCommand is then skipped.
				selfUnload = true;
			} else {
				selfUnload = false;
			}
		} else {
			selfUnload = false;
		}

		// "0:" must be tested before the bare "0" prefix, since "0:" also starts with "0". For
		// "0:not found", the message gets "not found", the text after the first two characters.
		if (ret.value.startsWith("0:")) {
			CDadosCarregados.setPrintCommand(CMyFormDlg.getErrorState(state),
					-804,
					"Error loading function from dll!\r\n"
							+ CUtil.substringFrom(ret.value, 2), "1.805",
					state.index);
			return;
		}
		// A result that starts with "0" but has no colon carries no text, so the native last-error
		// string is reported instead.
		if (ret.value.startsWith("0") ) {
			CDadosCarregados.setPrintCommand(CMyFormDlg.getErrorState(state),
					-804,
					"Error loading function from dll!\r\n"
							+ NativeDll.GetLastError(), "1.806", state.index);
			return;
		}
		if (!selfUnload) {
			CDadosCarregados.clearPrintCommand(CMyFormDlg.getErrorState(state));
			return;
		}
	}

	/**
	 * Tokens are CTRL(id), the script expression and a target variable name. An unknown control id
	 * returns without touching the error state.
	 */
	void runScriptCommand(StateSnapshot state) {
		String strME;
		int controlId;
		HtmlViewControl ctl;
		String output, targetVar;
		StringHolder result;

		CMyToken f1 = new CMyToken(CMyFormDlg.getFieldName(state),
				CMyFormDlg.tokenDelimiter);

		strME = f1.GetNextToken();
		controlId = CUtil.StringToInt(CUtil.stripEnclosing("CTRL(", strME, ")"));
		strME = f1.GetNextToken();
		output = CalculaExpressaoStr(strME, CMyFormDlg.getVars(state));

		strME = f1.GetNextToken();
		targetVar = strME;

		ctl = null;
		// Takes the first control whose viewId matches. The same search is used by
		// fetchControlValue and navigateControl.
		for (int iControl = 0; iControl < controlList.frameCount; ++iControl) {
			if (controlList.frameControls[iControl].viewId == controlId) {
				ctl = controlList.frameControls[iControl];
				break;
			}
		}
		if (ctl == null) {
			return;
		}
		// With no target name the script's result is discarded and only its error text is used.
		if (targetVar.equals("")) {
			strME = ctl.runScript(output, null);
		} else {
			result = new StringHolder("");
			strME = ctl.runScript(output, result);
			// An empty string from runScript means success, so the target is written only then.
			// Any other text is the error message.
			if (strME.equals("")) {
				SetTarget(targetVar, result.value, true, true,
						CMyFormDlg.getVars(state));
			}
		}
		if (!strME.equals("")) {
			CDadosCarregados.setPrintCommand(CMyFormDlg.getErrorState(state),
					-1, "Script execution error!\r\n" + strME, "1.2119",
					state.index);
			return;
		}
		CDadosCarregados.clearPrintCommand(CMyFormDlg.getErrorState(state));
		return;
	}

	/**
	 * Tokens are CTRL(id) and a target variable name. An unknown id returns silently, and this
	 * handler never sets or clears the error state.
	 */
	void fetchControlValue(StateSnapshot state) {
		String strME;
		int controlId;
		HtmlViewControl ctl;
		String targetVar;
		final StringHolder result;
		final HtmlViewControl ctl1;

		CMyToken f1 = new CMyToken(CMyFormDlg.getFieldName(state),
				CMyFormDlg.tokenDelimiter);

		strME = f1.GetNextToken();
		controlId = CUtil.StringToInt(CUtil.stripEnclosing("CTRL(", strME, ")"));

		strME = f1.GetNextToken();
		targetVar = strME;

		ctl = null;
		for (int iControl = 0; iControl < controlList.frameCount; ++iControl) {
			if (controlList.frameControls[iControl].viewId == controlId) {
				ctl = controlList.frameControls[iControl];
				break;
			}
		}
		if (ctl == null) {
			return;
		}
		result = new StringHolder("");
		ctl1 = ctl;
		// The HTML is read through uiHandler, like the DLL call, and result.value is copied to the
		// target right after this call.
		CUtil.runOnUiThread(true, uiHandler, new Refreshable() {

			@Override
			public void refresh() {
				result.value = ctl1.getHtml();
			}
		});

		SetTarget(targetVar, result.value, true, true, CMyFormDlg.getVars(state));
		return;
	}

	/**
	 * Option 1 loads an address and is the only option that reads further tokens. Options 2 to 5
	 * are back, forward, stop and reload. Any other value leaves strME empty and is reported as
	 * success.
	 */
	void navigateControl(StateSnapshot state) {
		String strME;
		int controlId;
		HtmlViewControl ctl;

		CMyToken f1;
		int option, method;
		String address, verifyString;

		HttpEntity requestBody2;

		f1 = new CMyToken(CMyFormDlg.getFieldName(state),
				CMyFormDlg.tokenDelimiter);
		strME = f1.GetNextToken();
		controlId = CUtil.StringToInt(CUtil.stripEnclosing("CTRL(", strME, ")"));

		strME = f1.GetNextToken();
		option = CUtil.StringToInt(CalculaExpressaoNum(strME,
				CMyFormDlg.getVars(state)));

		ctl = null;
		for (int iControl = 0; iControl < controlList.frameCount; ++iControl) {
			if (controlList.frameControls[iControl].viewId == controlId) {
				ctl = controlList.frameControls[iControl];
				break;
			}
		}
		if (ctl == null) {
			return;
		}
		strME = "";
		if (option == 1) {
			strME = f1.GetNextToken();
			method = CUtil.StringToInt(CalculaExpressaoNum(strME,
					CMyFormDlg.getVars(state)));

			strME = f1.GetNextToken();
			address = CalculaExpressaoStr(strME, CMyFormDlg.getVars(state));

			strME = f1.GetNextToken();
			verifyString = CalculaExpressaoStr(strME,
					CMyFormDlg.getVars(state));

			// from here on, option holds the request body encoding
			strME = f1.GetNextToken();
			option = CUtil.StringToInt(CalculaExpressaoNum(strME,
					CMyFormDlg.getVars(state)));

			strME = f1.GetNextToken(); // requestBody
			strME = CalculaExpressaoStr(strME, CMyFormDlg.getVars(state));

			// Only method 2 sends a body. Encodings are 2 UTF-7, 3 ISO-8859, 4 StringEntity's own
			// default, 5 8-bit, and anything else UTF-8.
			if (method == 2) {
				if (option == 2) {
					requestBody2 = new ByteArrayEntity(
							CUtil.stringToUtf7Bytes(strME));
				} else if (option == 3) {
					requestBody2 = new ByteArrayEntity(
							CUtil.stringToIso8859Bytes(strME));
				} else if (option == 4) {
					try {
						requestBody2 = new StringEntity(strME);
					} catch (UnsupportedEncodingException e) {
						// Returns without setting or clearing the error state.
						return;
					}
				} else if (option == 5) {
					requestBody2 = new ByteArrayEntity(
							CUtil.stringToBytes8Bit(strME));
				} else {
					requestBody2 = new ByteArrayEntity(
							CUtil.stringToUtf8Bytes(strME));
				}
				strME = ctl.loadAddress(2, address, verifyString, requestBody2);
			} else {
				strME = ctl.loadAddress(1, address, verifyString, null);
			}
		} else {
			if (option == 2) {
				strME = ctl.goBack();
			} else if (option == 3) {
				strME = ctl.goForward();
			} else if (option == 4) {
				strME = ctl.stopPageLoad();
			} else if (option == 5) {
				strME = ctl.reloadPage();
			}
		}
		if (!strME.equals("")) {
			CDadosCarregados.setPrintCommand(CMyFormDlg.getErrorState(state),
					-1, "Navigation error!\r\n" + strME, "1.2056", state.index);
			return;
		}
		CDadosCarregados.clearPrintCommand(CMyFormDlg.getErrorState(state));
		return;
	}

	/**
	 * The only token is the name of the variable that receives the token ID. The parameter
	 * PUSH_NOTIFICATION_ENABLED must be exactly 1.
	 */
	void registerPushToken(StateSnapshot state) {
		String strME;
		String result;
		int flags;

		CMyToken f1 = new CMyToken(CMyFormDlg.getFieldName(state),
				CMyFormDlg.tokenDelimiter);
		strME = f1.GetNextToken();
		result = strME;
		strME = CUtil.loadParameterFromTable(new SqlResultSet(
				CDadosCarregados.mainDatabase),
				"PUSH_NOTIFICATION_ENABLED", null);
		flags = CUtil.StringToInt(strME);
		if (flags != 1) {
			CDadosCarregados.setPrintCommand(CMyFormDlg.getErrorState(state),
					-1, "Push Notifications are not active!", "1.2050",
					state.index);
			return;
		}
		CDadosCarregados.previousDialog.registerForPush();
		// wait until the registration has finished or failed
		for (;;) {
			SharedPreferences prefs1 = this.getSharedPreferences("KClient",
					MODE_PRIVATE);
			// GMC_REGISTERED is 0 while pending, -1 on failure with text in
			// GMC_REGISTER_TOKEN_ERROR, and any other value on success. This thread blocks,
			// polling every 250 ms, until it becomes non-zero.
			flags = prefs1.getInt("GMC_REGISTERED", 0);
			if (flags != 0) {
				SharedPreferences prefs2 = this.getSharedPreferences("KClient",
						MODE_PRIVATE);
				if (flags == -1) {
					strME = prefs2.getString("GMC_REGISTER_TOKEN_ERROR", "");
					CDadosCarregados.setPrintCommand(
							CMyFormDlg.getErrorState(state),
							-1,
							"Error retrieving token ID!\r\n"
									+ strME, "1.2051",
							state.index);
					return;
				}
				SetTarget(result, prefs2.getString("GMC_REGISTER_TOKEN", ""),
						true, true, CMyFormDlg.getVars(state));

				CDadosCarregados.clearPrintCommand(CMyFormDlg
						.getErrorState(state));
				return;
			}
			CUtil.sleepMillis(250);
		}
	}

	/**
	 * Tokens are the result variable name, the bundle mapping list, two skipped tokens, and the
	 * operation. Only operation 1 sets ready to true.
	 */
	void loadNotificationMessage(StateSnapshot state) {
		String strME;
		String result, extraInfo;
		int operation;
		boolean isReady;

		CMyToken f1 = new CMyToken(CMyFormDlg.getFieldName(state),
				CMyFormDlg.tokenDelimiter);
		strME = f1.GetNextToken();
		result = strME;
		strME = f1.GetNextToken();
		extraInfo = strME;
		strME = f1.GetNextToken();
		strME = f1.GetNextToken();

		strME = f1.GetNextToken();
		operation = CUtil.StringToInt(CalculaExpressaoNum(strME,
				CMyFormDlg.getVars(state)));

		isReady = (operation == 1);
		if (CDadosCarregados.lastError == null) {
			CDadosCarregados.setPrintCommand(
					CMyFormDlg.getErrorState(state),
					-1,
					"Error retrieving notification message!\r\nNo message found!",
					"1.2052", state.index);
		} else {
			SetTarget(result, CDadosCarregados.lastError, true, true,
					CMyFormDlg.getVars(state));
			// The bundle mapping is applied only when a saved bundle exists. The message itself is
			// set either way.
			if (CDadosCarregados.savedState != null) {
				applyBundleToTargets(CDadosCarregados.savedState, extraInfo,
						state);
			}
			CDadosCarregados.ready = isReady;
			CDadosCarregados.clearPrintCommand(CMyFormDlg
					.getErrorState(state));
		}

	}
	
	/**
	 * Each entry of operationInfo is "key expression, type code, variable name", split by
	 * cellDelimiter. A missing key yields 0, false or an empty string, and unknown type codes are
	 * skipped.
	 */
	void applyBundleToTargets(Bundle bundle, String operationInfo, StateSnapshot state) {
		CMyToken f1, f2;

		String strVar, varName, keyName;

		String strME;
		int flags1;

		f1 = new CMyToken(operationInfo, CMyFormDlg.argSeparator);
		while (f1.HasTokens()) {
			strVar = f1.GetNextToken();
			f2 = new CMyToken(strVar, CMyFormDlg.cellDelimiter);
			strME = f2.GetNextToken();
			keyName = CalculaExpressaoStr(strME, CMyFormDlg.getVars(state));

			strME = f2.GetNextToken();
			strME = CalculaExpressaoNum(strME, CMyFormDlg.getVars(state));
			flags1 = CUtil.StringToInt(strME);

			strME = f2.GetNextToken();
			varName = strME;

			// Numeric codes 1 to 6 call SetTarget with false as the fourth argument, while the
			// text codes 100 to 104 and 10 pass true.
			if (flags1 == 1) {
				SetTarget(varName,
						CUtil.intToString(bundle.getInt(keyName, 0)), true,
						false, CMyFormDlg.getVars(state));
			} else if (flags1 == 2) {
				SetTarget(varName,
						CUtil.LongToString(bundle.getLong(keyName, 0)), true,
						false, CMyFormDlg.getVars(state));
			} else if (flags1 == 3) {
				SetTarget(varName,
						CUtil.intToString(bundle.getShort(keyName, (short) 0)),
						true, false, CMyFormDlg.getVars(state));
			} else if (flags1 == 4) {
				// Booleans become "1" or "0".
				SetTarget(varName, CUtil.intToString(
						bundle.getBoolean(keyName, false) ? 1 : 0), true, false,
						CMyFormDlg.getVars(state));
			} else if (flags1 == 5) {
				// Floats and doubles are both formatted with the arguments 15 and 6.
				SetTarget(varName,
						CUtil.DoubleToString(bundle.getFloat(keyName, 0), 15, 6),
						true, false, CMyFormDlg.getVars(state));
			} else if (flags1 == 6) {
				SetTarget(varName,
						CUtil.DoubleToString(bundle.getDouble(keyName, 0), 15, 6),
						true, false, CMyFormDlg.getVars(state));
			} else if (flags1 == 100) {
				// Codes 100 and 101 behave the same way.
				strME = bundle.getString(keyName);
				if (strME == null) {
					strME = "";
				}
				SetTarget(varName, strME, true, true, CMyFormDlg.getVars(state));
			} else if (flags1 == 101) {
				strME = bundle.getString(keyName);
				if (strME == null) {
					strME = "";
				}
				SetTarget(varName, strME, true, true, CMyFormDlg.getVars(state));
			} else if (flags1 == 102) {
				strME = (String) bundle.getCharSequence(keyName);
				if (strME == null) {
					strME = "";
				}
				SetTarget(varName, strME, true, true, CMyFormDlg.getVars(state));
			} else if (flags1 == 103) {
				// A missing key gives a one-character string holding char 0, not an empty string.
				strME = String.valueOf(bundle.getChar(keyName, (char) 0));
				SetTarget(varName, strME, true, true, CMyFormDlg.getVars(state));
			} else if (flags1 == 104) {
				// String.valueOf(byte) prints the signed decimal value, so a byte 0xFF becomes
				// "-1".
				strME = String.valueOf(bundle.getByte(keyName, (byte) 0));
				SetTarget(varName, strME, true, true, CMyFormDlg.getVars(state));
			} else if (flags1 == 10) {
				Bundle bundle1 = bundle.getBundle(keyName);
				strME = "";
				if (bundle1 != null) {
					// A nested bundle is stored as its toString() text.
					strME = bundle1.toString();
				}
				SetTarget(varName, strME, true, true, CMyFormDlg.getVars(state));
			}
		}
	}

	/**
	 * Only the first token, the message, is evaluated. Title, ticker and details are variable
	 * names, and tokens four and five are skipped.
	 */
	void readGcmNotification(StateSnapshot state) {
		String strME;
		String extraInfo;
		String message, title, ticker, details;
		Bundle bundle;

		CMyToken f1 = new CMyToken(CMyFormDlg.getFieldName(state),
				CMyFormDlg.tokenDelimiter);
		strME = f1.GetNextToken();
		strME = CalculaExpressaoStr(strME, CMyFormDlg.getVars(state));
		message = strME;

		strME = f1.GetNextToken();
		title = strME;
		strME = f1.GetNextToken();
		extraInfo = strME;
		strME = f1.GetNextToken();
		strME = f1.GetNextToken();
		strME = f1.GetNextToken();
		ticker = strME;
		strME = f1.GetNextToken();
		details = strME;

		StringHolder outTitle = new StringHolder("");
		StringHolder outTicker = new StringHolder("");
		StringHolder outText = new StringHolder("");
		bundle = MyGcmListenerService.parseNotification(message, outTitle, outTicker,
				outText);

		if (bundle == null) {
			CDadosCarregados.setPrintCommand(CMyFormDlg.getErrorState(state),
					-1, "Error retrieving notification message!\r\nNo message found!",
					"1.2053", state.index);
		} else {
			SetTarget(title, outTitle.value, true, true, CMyFormDlg.getVars(state));
			SetTarget(ticker, outTicker.value, true, true, CMyFormDlg.getVars(state));
			SetTarget(details, outText.value, true, true, CMyFormDlg.getVars(state));
			applyBundleToTargets(bundle, extraInfo, state);

			CDadosCarregados.clearPrintCommand(CMyFormDlg
					.getErrorState(state));
		}
	}

	/**
	 * Command 2 deletes the named message, command 3 clears all of them, and any other value
	 * deletes with an empty name, ignoring the evaluated argument. It always reports success.
	 */
	void manageGcmTopic(StateSnapshot state) {
		String strME;
		int cmd;

		CMyToken f1 = new CMyToken(CMyFormDlg.getFieldName(state),
				CMyFormDlg.tokenDelimiter);
		strME = f1.GetNextToken();
		cmd = CUtil.StringToInt(CalculaExpressaoNum(strME,
				CMyFormDlg.getVars(state)));

		strME = f1.GetNextToken();
		strME = CalculaExpressaoStr(strME, CMyFormDlg.getVars(state));
		if (cmd == 2) {
			MyGcmListenerService.deleteLostMessage(strME);
		} else if (cmd == 3) {
			MyGcmListenerService.clearLostMessages();
		} else {
			MyGcmListenerService.deleteLostMessage("");
		}

		CDadosCarregados.clearPrintCommand(CMyFormDlg.getErrorState(state));
	}

	/**
	 * Tokens are the result variable name, the count variable name and a delimiter expression.
	 * This handler never touches the error state.
	 */
	void runGcmOperation(StateSnapshot state) {
		String strME;
		String result, buf;
		String delimiter;
		StringHolder msg;
		int flags;

		CMyToken f1 = new CMyToken(CMyFormDlg.getFieldName(state),
				CMyFormDlg.tokenDelimiter);
		strME = f1.GetNextToken();
		result = strME;
		strME = f1.GetNextToken();
		buf = strME;
		strME = f1.GetNextToken();
		strME = CalculaExpressaoStr(strME, CMyFormDlg.getVars(state));
		delimiter = strME;
		// An empty delimiter defaults to a carriage return.
		if (delimiter.length() == 0) {
			delimiter = "\r";
		}

		msg = new StringHolder("");
		flags = MyGcmListenerService.splitIntoCells(msg, delimiter);

		SetTarget(result, msg.value, true, true, CMyFormDlg.getVars(state));
		SetTarget(buf, CUtil.intToString(flags), true, false, CMyFormDlg.getVars(state));
	}

	/**
	 * Posts a notification in the notification tray, optionally with the
	 * default notification sound.
	 */
	void showNotification(StateSnapshot state) {
		CMyToken f1;
		String notificationId;
		String message, title;
		String eventInfo;
		NotificationCompat.Builder builder;
		NotificationManager lm;

		f1 = new CMyToken(CMyFormDlg.getFieldName(state), CMyFormDlg.tokenDelimiter);

		eventInfo = f1.GetNextToken();
		notificationId = CalculaExpressaoStr(eventInfo, CMyFormDlg.getVars(state));

		eventInfo = f1.GetNextToken();
		title = CalculaExpressaoStr(eventInfo, CMyFormDlg.getVars(state));

		eventInfo = f1.GetNextToken();
		message = CalculaExpressaoStr(eventInfo, CMyFormDlg.getVars(state));

		eventInfo = f1.GetNextToken();
		eventInfo = CalculaExpressaoNum(eventInfo, CMyFormDlg.getVars(state));
		// Sound plays only for exactly 1.
		boolean playSound = (CUtil.StringToInt(eventInfo) == 1);

		Uri uri = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		builder = new NotificationCompat.Builder(
				this);
		builder.setSmallIcon(com.JOINRF.CODQTD.R.drawable.ic_launcher_k);
		builder.setContentTitle(title);
		builder.setContentText(message);
		if (playSound) {
			builder.setSound(uri);
		}
		builder.setAutoCancel(true);

		Intent i = new Intent(this, KClientDlg.class);
		PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);
		builder.setContentIntent(pi);

		lm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// notify replaces an existing notification with the same tag and id 0, so an empty id gets
		// an uptime-based tag that makes each such notification separate.
		if (notificationId.equals("")) {
			notificationId = CUtil.LongToString(CUtil.uptimeMillis());
		}

		lm.notify(notificationId, 0, builder.build());
	}

	/**
	 * Tokens are the sensor type, the placement and the alert flag, which counts only when it is
	 * exactly 1, followed by tokens specific to the sensor type.
	 */
	public void readSensor(StateSnapshot state) {
		final CMyToken f1;
		SensorMonitor.SensorType sensorType;

		String strME;

		double sensorInterval;
		boolean emitAlerts;

		f1 = new CMyToken(CMyFormDlg.getFieldName(state), CMyFormDlg.tokenDelimiter);

		strME = f1.GetNextToken();
		strME = CalculaExpressaoNum(strME, CMyFormDlg.getVars(state));
		final int recordType = CUtil.StringToInt(strME);
		sensorType = SensorMonitor.toSensorType(recordType);

		strME = f1.GetNextToken();
		strME = CalculaExpressaoNum(strME, CMyFormDlg.getVars(state));
		final int sensorPlacement = CUtil.StringToInt(strME);

		strME = f1.GetNextToken();
		strME = CalculaExpressaoNum(strME, CMyFormDlg.getVars(state));
		strME = (CUtil.StringToInt(strME) == 1) ? "1" : "";
		emitAlerts = "1".equals(strME);

		// The controller is created before the type is validated, so it exists even after an
		// "Unrecognized" error.
		if (CDadosCarregados.printerController == null) {
			CDadosCarregados.printerController = new SensorMonitor();
		}

		if (sensorType == SensorMonitor.SensorType.UNDEFINED) {
			CDadosCarregados.setPrintCommand(CMyFormDlg
					.getErrorState(state), -1,
					"Unrecognized Sensor Type parameter!", "1.2057",
					state.index);
			return;
		}

		if (sensorType == SensorMonitor.SensorType.Accelerometer) {
			strME = f1.GetNextToken();
			strME = CalculaExpressaoNum(strME, CMyFormDlg.getVars(state));
			// Only the accelerometer reads a numeric interval before its six name tokens.
			sensorInterval = CUtil.StringToDouble(strME);

			// Java evaluates arguments left to right, so the GetNextToken calls consume tokens in
			// parameter order.
			String tempResult = CDadosCarregados.printerController
					.startAccelerometer(this, sensorPlacement, emitAlerts,
							sensorInterval, f1.GetNextToken(),
							f1.GetNextToken(), f1.GetNextToken(),
							f1.GetNextToken(), f1.GetNextToken(),
							f1.GetNextToken());

			if (!tempResult.equals("")) {
				CDadosCarregados.setPrintCommand(
						CMyFormDlg.getErrorState(state), -1,
						tempResult, "1.2058", state.index);
				return;
			}
		} else if (sensorType == SensorMonitor.SensorType.Gyroscope) {
			String tempResult = CDadosCarregados.printerController
					.startGyroscope(this, sensorPlacement, emitAlerts,
							f1.GetNextToken(), f1.GetNextToken(),
							f1.GetNextToken());

			if (!tempResult.equals("")) {
				CDadosCarregados.setPrintCommand(
						CMyFormDlg.getErrorState(state), -1,
						tempResult, "1.2059", state.index);
				return;
			}
		} else if (sensorType == SensorMonitor.SensorType.Magnetic) {
			String tempResult = CDadosCarregados.printerController
					.startMagnetometer(this, sensorPlacement, emitAlerts,
							f1.GetNextToken(), f1.GetNextToken(),
							f1.GetNextToken());

			if (!tempResult.equals("")) {
				CDadosCarregados.setPrintCommand(
						CMyFormDlg.getErrorState(state), -1,
						tempResult, "1.2060", state.index);
			}
			return;
		} else if (sensorType == SensorMonitor.SensorType.Orientation) {

			String tempResult = CDadosCarregados.printerController.startOrientation(
					this, sensorPlacement, emitAlerts,
					f1.GetNextToken(), f1.GetNextToken(), f1.GetNextToken());

			if (!tempResult.equals("")) {
				CDadosCarregados.setPrintCommand(
						CMyFormDlg.getErrorState(state), -1,
						tempResult, "1.2061", state.index);
				return;
			}
		} else if (sensorType == SensorMonitor.SensorType.Proximity) {
			String tempResult = CDadosCarregados.printerController.startProximity(this,
					sensorPlacement, f1.GetNextToken());

			if (!tempResult.equals("")) {
				CDadosCarregados.setPrintCommand(
						CMyFormDlg.getErrorState(state), -1,
						tempResult, "1.2062", state.index);
				return;
			}
		} else if (sensorType == SensorMonitor.SensorType.AmbientTemperature) {
			String tempResult = CDadosCarregados.printerController
					.startAmbientTemperature(this, sensorPlacement,
							f1.GetNextToken());

			if (!tempResult.equals("")) {
				CDadosCarregados.setPrintCommand(
						CMyFormDlg.getErrorState(state), -1,
						tempResult, "1.2063", state.index);
				return;
			}
		} else if (sensorType == SensorMonitor.SensorType.Light) {
			String tempResult = CDadosCarregados.printerController.startLight(this,
					sensorPlacement, f1.GetNextToken());

			if (!tempResult.equals("")) {
				CDadosCarregados.setPrintCommand(
						CMyFormDlg.getErrorState(state), -1,
						tempResult, "1.2064", state.index);
				return;
			}
		} else if (sensorType == SensorMonitor.SensorType.AtmosphericPressure) {
			String tempResult = CDadosCarregados.printerController.startPressure(this,
					sensorPlacement, f1.GetNextToken());

			if (!tempResult.equals("")) {
				CDadosCarregados.setPrintCommand(
						CMyFormDlg.getErrorState(state), -1,
						tempResult, "1.2065", state.index);
				return;
			}
		} else if (sensorType == SensorMonitor.SensorType.RelativeHumidity) {
			String tempResult = CDadosCarregados.printerController.startHumidity(this,
					sensorPlacement, f1.GetNextToken());

			if (!tempResult.equals("")) {
				CDadosCarregados.setPrintCommand(
						CMyFormDlg.getErrorState(state), -1,
						tempResult, "1.2066", state.index);
				return;
			}
		} else if (sensorType == SensorMonitor.SensorType.Activity) {
			String tempResult = CDadosCarregados.printerController
					.startActivityRecognition(this, sensorPlacement,
							f1.GetNextToken(), f1.GetNextToken());

			if (!tempResult.equals("")) {
				CDadosCarregados.setPrintCommand(
						CMyFormDlg.getErrorState(state), -1,
						tempResult, "1.2067", state.index);
				return;
			}
		} else if (sensorType == SensorMonitor.SensorType.Pedometer) {
			String tempResult = CDadosCarregados.printerController.startPedometer(this,
					sensorPlacement, f1.GetNextToken());

			if (!tempResult.equals("")) {
				CDadosCarregados.setPrintCommand(
						CMyFormDlg.getErrorState(state), -1,
						tempResult, "1.2068", state.index);
				return;
			}
		}

		CDadosCarregados.clearPrintCommand(CMyFormDlg.getErrorState(state));
	}
}
