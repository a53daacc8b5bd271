/*
 * Implements script commands that read, list and delete messages over the mail connection in
 * CDadosCarregados.sshKeyStore, parse raw message text, send an SMS and start location updates.
 * Every command splits its parameter string on argSeparator. It evaluates value arguments against
 * the state's variables and keeps the other tokens as names of variables that form.SetTarget fills
 * later. Each failure records a code and message through CDadosCarregados.setPrintCommand and
 * returns at once, while success ends with clearPrintCommand. Server commands first require
 * sshKeyStore to be non-null. A message looked up by unique ID is resolved to a list position
 * before the index-based call.
 */
package com.milerel.kclientlibv40;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Handler;
import android.telephony.SmsManager;
import java.io.IOException;
import java.io.Reader;
import java.util.concurrent.atomic.AtomicInteger;

public class ViewUpdater {

	/**
	 * Splits a command's parameter string into positional arguments; the order of GetNextToken
	 * calls in each method fixes which argument is which.
	 */
	static final String argSeparator = CDadosCarregados.startOfTextChar;
	/**
	 * Activity that owns the script variables written by SetTarget, registers the SMS receiver and
	 * supplies the location service.
	 */
	CMyFormDlg form;
	/**
	 * Carries the location setup onto the UI thread in startLocation.
	 */
	Handler handler;
	ConnectionState helper;

	/**
	 * Fetches a whole message by index or unique ID, parses it and stores sender, date, subject,
	 * body, plain body and optionally the unique ID into the named variables, then may save the
	 * message to a file. Variables already written stay written when a later step fails.
	 */
	void readMessage(final StateSnapshot state) {
		CMyToken token = new CMyToken(getParameter(state), argSeparator);
		String idx = evaluateText(token.GetNextToken(), getVars(state));
		String uid = evaluateString(token.GetNextToken(), getVars(state));
		String fromVar = token.GetNextToken();
		String dateVar = token.GetNextToken();
		String subjectVar = token.GetNextToken();
		String bodyVar = token.GetNextToken();
		String uidVar = token.GetNextToken();
		String plainBodyVar = token.GetNextToken();
		// The media directory is passed to getBody; an empty saveFileName means the message is not
		// written to disk.
		String mediaDir = CUtil.prepareText(evaluateString(token.GetNextToken(),
				getVars(state)));
		String saveFileName = CUtil.prepareText(evaluateString(token.GetNextToken(),
				getVars(state)));

		// The connection check comes before any server call; -1502 marks the not-connected case
		// and -1503 every later server or parse failure.
		if (CDadosCarregados.sshKeyStore == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1502,
					"Not connected!", "1.540", state.index);
			return;
		}

		// A non-empty unique ID takes precedence: the index from the first argument is discarded
		// and replaced by the matching list position.
		if (!uid.equals("")) {
			// Parameter is a Unique ID.
			// Get the Unique IDs list.
			org.apache.commons.net.pop3.POP3MessageInfo[] uids;

			try {
				uids = CDadosCarregados.sshKeyStore.listUniqueIdentifiers();
			} catch (IOException e1) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1503,
						"Error retrieving messages unique id list!\r\n"
								+ (e1.getMessage()), "1.1709", state.index);
				return;
			}

			if (uids == null) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1503,
						"Error retrieving messages unique id list!\r\n"
								+ (CDadosCarregados.sshKeyStore.getReplyString()),
						"1.1710", state.index);
				return;
			}

			// Find message with supplied Unique ID.
			idx = "";

			// The linear scan keeps the first match, and idx becomes its zero-based array
			// position, so a match in the third entry gives "2".
			for (int i = 0; i < uids.length; i++) {
				if (uids[i].identifier.equals(uid)) {
					idx = CUtil.intToString(i);
					break;
				}
			}

			if (idx.equals("")) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1503,
						"Message with Unique ID \"" + uid + "\" not found!",
						"1.1711", state.index);
				return;
			}
		}

		Reader rdr = null;

		try {
			rdr = CDadosCarregados.sshKeyStore.retrieveMessage(CUtil
					.StringToInt(idx));
		} catch (Exception e1) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1503,
					"Error retrieving message!\r\n" + (e1.getMessage()),
					"1.1712", state.index);
			return;
		}

		if (rdr == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1503,
					"Error retrieving message!\r\n"
							+ CDadosCarregados.sshKeyStore.getReplyString(),
					"1.541", state.index);
			return;
		}

		// Parse the message.
		MailMessage msg = new MailMessage();

		// readFromReader returns an empty string on success and an error text otherwise; the
		// reader is closed before that text is checked, so a parse failure still releases it.
		String error = msg.readFromReader(rdr);

		try {
			// The retrieved reader must be closed before the connection accepts its next command,
			// such as listUniqueIdentifier below; a close failure is ignored because the message
			// has already been read.
			rdr.close();
		} catch (Exception e) {
			// DoNothing.
		}

		if (!error.equals("")) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1503,
					"Error parsing message!\r\n" + error, "1.1713",
					state.index);
			return;
		}

		// Store results in supplied variables.
		form.SetTarget(fromVar, msg.getFrom(), true, true, getVars(state));
		form.SetTarget(dateVar, msg.getDate(), true, true, getVars(state));
		form.SetTarget(subjectVar, msg.getSubject(), true, true, getVars(state));

		// getBody fills plainBody.value as a second result, so plainBody must be read only after
		// this call.
		StringHolder plainBody = new StringHolder("");
		form.SetTarget(bodyVar, msg.getBody(plainBody, mediaDir), true, true,
				getVars(state));

		// An empty uidVar skips the unique ID output; when the ID came in as an argument it is
		// echoed back without another server round trip.
		if (!uidVar.equals("")) {
			// Should return the Unique ID.
			if (!uid.equals("")) {
				// Store the Unique ID supplied as the parameter.
				form.SetTarget(uidVar, uid, true, true, getVars(state));
			} else {
				org.apache.commons.net.pop3.POP3MessageInfo uid2;

				try {
					// Asked from the server for this one message when the caller gave only an
					// index.
					uid2 = CDadosCarregados.sshKeyStore.listUniqueIdentifier(CUtil
							.StringToInt(idx));
				} catch (Exception e) {
					CDadosCarregados.setPrintCommand(getErrorState(state),
							-1503, "Error reading message unique identifier!\r\n"
									+ (error), "1.1714", state.index);
					return;
				}

				if (uid2 == null) {
					CDadosCarregados.setPrintCommand(getErrorState(state),
							-1503, "Error reading message unique identifier!\r\n"
									+ (error), "1.1715", state.index);
					return;
				}

				// Store the Unique ID provided by the server.
				form.SetTarget(uidVar, uid2.identifier, true, true, getVars(state));
			}
		}

		// Written after the unique ID block, so a failure there leaves plainBodyVar unchanged
		// while the earlier variables are already set.
		form.SetTarget(plainBodyVar, plainBody.value, true, true, getVars(state));

		// The file save runs last; its failure is reported even though every variable has already
		// been filled.
		if (!saveFileName.equals("")) {
			String error2 = msg.saveMessageToFile(saveFileName);

			if (!error2.equals("")) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1503, error2,
						"1.1716", state.index);
				return;
			}
		}

		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Fetches only the headers and first lines of a message, chosen by index or unique ID as in
	 * readMessage, and stores the parsed fields; no plain body, media directory or file save is
	 * involved.
	 */
	void readMessagePart(final StateSnapshot state) {
		CMyToken token = new CMyToken(getParameter(state), argSeparator);
		String idx = evaluateText(token.GetNextToken(), getVars(state));
		String uid = evaluateString(token.GetNextToken(), getVars(state));
		String fromVar = token.GetNextToken();
		String ccVar = token.GetNextToken();
		String subjectVar = token.GetNextToken();
		String bodyVar = token.GetNextToken();
		String uidVar = token.GetNextToken();
		// Line count for the partial retrieval below.
		String sectionOffset = evaluateText(token.GetNextToken(), getVars(state));

		if (CDadosCarregados.sshKeyStore == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1502,
					"Not connected!", "1.1236", state.index);
			return;
		}

		if (!uid.equals("")) {
			// Parameter is a Unique ID.
			// Get the Unique IDs list.
			org.apache.commons.net.pop3.POP3MessageInfo[] uids;

			try {
				uids = CDadosCarregados.sshKeyStore.listUniqueIdentifiers();
			} catch (IOException e1) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1503,
						"Error retrieving messages unique id list!\r\n"
								+ (e1.getMessage()), "1.1702", state.index);
				return;
			}

			if (uids == null) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1503,
						"Error retrieving messages unique id list!\r\n"
								+ (CDadosCarregados.sshKeyStore.getReplyString()),
						"1.1703", state.index);
				return;
			}

			// Find message with supplied Unique ID.
			idx = "";

			for (int i = 0; i < uids.length; i++) {
				if (uids[i].identifier.equals(uid)) {
					idx = CUtil.intToString(i);
					break;
				}
			}

			if (idx.equals("")) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1503,
						"Message with Unique ID \"" + uid + "\" not found!",
						"1.1704", state.index);
				return;
			}
		}

		Reader rdr = null;

		try {
			// retrieveMessageTop returns the headers followed by the given number of body lines,
			// so a sectionOffset of 0 gives just the headers.
			rdr = CDadosCarregados.sshKeyStore.retrieveMessageTop(CUtil
					.StringToInt(idx), CUtil.StringToInt(sectionOffset));
		} catch (Exception e1) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1503,
					"Error retrieving message!\r\n" + (e1.getMessage()),
					"1.1705", state.index);
			return;
		}

		if (rdr == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1503,
					"Error retrieving message!\r\n"
							+ CDadosCarregados.sshKeyStore.getReplyString(),
					"1.1237", state.index);
			return;
		}

		// Parse the message.
		MailMessage msg = new MailMessage();

		String error = msg.readFromReader(rdr);

		try {
			rdr.close();
		} catch (Exception e) {
			// DoNothing.
		}

		if (!error.equals("")) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1503,
					"Error parsing message!\r\n" + error, "1.1706",
					state.index);
			return;
		}

		// Store results in supplied variables.
		form.SetTarget(fromVar, msg.getFrom(), true, true, getVars(state));
		form.SetTarget(ccVar, msg.getDate(), true, true, getVars(state));
		form.SetTarget(subjectVar, msg.getSubject(), true, true, getVars(state));
		// getBody gets no holder and an empty media directory here, so no plain body is collected.
		form.SetTarget(bodyVar, msg.getBody(null, ""), true, true, getVars(state));

		if (!uidVar.equals("")) {
			// Should return the Unique ID.
			if (!uid.equals("")) {
				// Store the Unique ID supplied as the parameter.
				form.SetTarget(uidVar, uid, true, true, getVars(state));
			} else {
				org.apache.commons.net.pop3.POP3MessageInfo uid2;

				try {
					uid2 = CDadosCarregados.sshKeyStore.listUniqueIdentifier(CUtil
							.StringToInt(idx));
				} catch (Exception e) {
					CDadosCarregados.setPrintCommand(getErrorState(state),
							-1503, "Error reading message unique identifier!\r\n"
									+ (error), "1.1707", state.index);
					return;
				}

				if (uid2 == null) {
					CDadosCarregados.setPrintCommand(getErrorState(state),
							-1503, "Error reading message unique identifier!\r\n"
									+ (error), "1.1708", state.index);
					return;
				}

				// Store the Unique ID provided by the server.
				form.SetTarget(uidVar, uid2.identifier, true, true, getVars(state));
			}
		}

		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Stores the mailbox message count from the server's status reply in the variable named by the
	 * only argument.
	 */
	void getMailboxStatus(final StateSnapshot state) {
		CMyToken token = new CMyToken(getParameter(state), argSeparator);
		String dstVar = token.GetNextToken();

		if (CDadosCarregados.sshKeyStore == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1502,
					"Not connected!", "1.542", state.index);
			return;
		}

		org.apache.commons.net.pop3.POP3MessageInfo status = null;

		try {
			status = CDadosCarregados.sshKeyStore.status();
		} catch (IOException e1) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1503,
					"Error retrieving mailbox status!\r\n" + e1.getMessage(),
					"1.1700", state.index);
			return;
		}

		if (status == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1503,
					"Error retrieving mailbox status!\r\n"
							+ CDadosCarregados.sshKeyStore.getReplyString(),
					"1.543", state.index);
			return;
		}

		// status.number is the message count; the size field of the same reply is not used.
		form.SetTarget(dstVar, CUtil.intToString(status.number), true, false,
				getVars(state));
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Joins every message's unique ID with a separator and stores the list and the count; both
	 * variable names come before the separator argument.
	 */
	void listMessageIds(final StateSnapshot state) {
		CMyToken token = new CMyToken(getParameter(state), argSeparator);
		String dstVar = token.GetNextToken();
		String dstMsgCount = token.GetNextToken();
		String lineBreak = CUtil.prepareSeparator(evaluateString(token.GetNextToken(),
				getVars(state)));

		// An empty separator falls back to a carriage return.
		if (lineBreak.equals("")) {
			lineBreak = "\r";
		}

		if (CDadosCarregados.sshKeyStore == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1502,
					"Not connected!", "1.1238", state.index);
			return;
		}

		// Get the Unique IDs list.
		org.apache.commons.net.pop3.POP3MessageInfo[] uids;

		try {
			uids = CDadosCarregados.sshKeyStore.listUniqueIdentifiers();
		} catch (IOException e1) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1503,
					"Error retrieving messages unique id list!\r\n"
							+ (e1.getMessage()), "1.1701", state.index);
			return;
		}

		if (uids == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1503,
					"Error retrieving messages unique id list!\r\n"
							+ (CDadosCarregados.sshKeyStore.getReplyString()),
					"1.1239", state.index);
			return;
		}

		// Build the structure.
		String list = "";

		// The separator goes only between entries: IDs A, B, C with "\r" give "A\rB\rC", and an
		// empty mailbox stores an empty string with count "0".
		for (int i = 0; i < uids.length; i++) {
			if (i == 0)
				list = uids[i].identifier;
			else
				list += lineBreak + uids[i].identifier;
		}

		// Store...
		form.SetTarget(dstVar, list, true, true, getVars(state));
		form.SetTarget(dstMsgCount, CUtil.intToString(uids.length),
				true, false, getVars(state));
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Deletes one message chosen by index or unique ID; the unique ID lookup matches readMessage.
	 */
	void deleteMessage(final StateSnapshot state) {
		CMyToken token = new CMyToken(getParameter(state), argSeparator);
		String idx = evaluateText(token.GetNextToken(), getVars(state));
		String uid = evaluateString(token.GetNextToken(), getVars(state));

		if (CDadosCarregados.sshKeyStore == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1502,
					"Not connected!", "1.544", state.index);
			return;
		}

		if (!uid.equals("")) {
			// Parameter is a Unique ID.
			// Get the Unique IDs list.
			org.apache.commons.net.pop3.POP3MessageInfo[] uids;

			try {
				uids = CDadosCarregados.sshKeyStore.listUniqueIdentifiers();
			} catch (IOException e1) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1503,
						"Error retrieving messages unique id list!\r\n"
								+ (e1.getMessage()), "1.1717", state.index);
				return;
			}

			if (uids == null) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1503,
						"Error retrieving messages unique id list!\r\n"
								+ (CDadosCarregados.sshKeyStore.getReplyString()),
						"1.1718", state.index);
				return;
			}

			// Find message with supplied Unique ID.
			idx = "";

			for (int i = 0; i < uids.length; i++) {
				if (uids[i].identifier.equals(uid)) {
					idx = CUtil.intToString(i);
					break;
				}
			}

			if (idx.equals("")) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1503,
						"Message with Unique ID \"" + uid + "\" not found!",
						"1.1719", state.index);
				return;
			}
		}

		try {
			// A false return is a negative server reply, reported with the reply text, while an
			// exception is reported with its own message.
			if (!CDadosCarregados.sshKeyStore.deleteMessage(CUtil
					.StringToInt(idx))) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1503,
						"Error deleting message!\r\n"
								+ (CDadosCarregados.sshKeyStore.getReplyString()),
						"1.545", state.index);
				return;
			}
		} catch (Exception e) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1503,
					"Error deleting message!\r\n" + (e.getMessage()),
					"1.1720", state.index);
			return;
		}

		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Parses message text already held in a variable rather than fetched from the server, so no
	 * connection check is needed; stores the same fields as readMessage except the unique ID.
	 */
	void parseMessageText(final StateSnapshot state) {
		CMyToken token = new CMyToken(getParameter(state), argSeparator);
		String text = CUtil.prepareText(evaluateString(token.GetNextToken(),
				getVars(state)));
		String fromVar = token.GetNextToken();
		String dateVar = token.GetNextToken();
		String subjectVar = token.GetNextToken();
		String bodyVar = token.GetNextToken();
		String plainBodyVar = token.GetNextToken();
		String mediaDir = CUtil.prepareText(evaluateString(token.GetNextToken(),
				getVars(state)));

		// Parse the message.
		MailMessage msg = new MailMessage();

		// rawMessageParse returns an empty string on success; on failure its text becomes the
		// error message unchanged.
		String error = msg.rawMessageParse(text);

		if (!error.equals("")) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1503, error, "1.599",
					state.index);
			return;
		}

		// Store results in supplied variables.
		form.SetTarget(fromVar, msg.getFrom(), true, true, getVars(state));
		form.SetTarget(dateVar, msg.getDate(), true, true, getVars(state));
		form.SetTarget(subjectVar, msg.getSubject(), true, true, getVars(state));

		StringHolder plainBody = new StringHolder("");
		form.SetTarget(bodyVar, msg.getBody(plainBody, mediaDir), true, true,
				getVars(state));
		form.SetTarget(plainBodyVar, plainBody.value, true, true, getVars(state));

		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Sends one SMS and blocks until the system reports the send result or a timeout passes,
	 * reporting any failure with code -1.
	 */
	void sendSms(final StateSnapshot state) {
		CMyToken token = new CMyToken(getParameter(state), argSeparator);
		String number = evaluateString(token.GetNextToken(), getVars(state));
		CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(state)));
		String message = evaluateString(token.GetNextToken(), getVars(state));

		try {
			// The pending intent broadcasts the SMS_SENT action that the receiver registered below
			// filters on.
			Intent intent = new Intent("SMS_SENT");
			PendingIntent sentPI = PendingIntent.getBroadcast(form, 0, intent,
					0);

			// A receiver left from an earlier call is unregistered first, so this call does not
			// leave a second one registered through form.scanReceiver.
			if (form.scanReceiver != null) {
				try {
					form.unregisterReceiver(form.scanReceiver);
				} catch (Exception e) {
					// ignore.
				}
			}

			// Shared with the receiver: 0 means still waiting, 1 sent, -1 failed with error.value
			// set and -2 timed out.
			final AtomicInteger sentResult = new AtomicInteger(0);
			final StringHolder error = new StringHolder("");
			form.scanReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent1) {
					// getResultCode carries the outcome that was set on the sent broadcast.
					switch (getResultCode()) {
					case Activity.RESULT_OK:
						sentResult.set(1);
						return;
					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
						error.value = "Generic failure!";
						break;
					case SmsManager.RESULT_ERROR_RADIO_OFF:
						error.value = "Radio off.";
						break;
					case SmsManager.RESULT_ERROR_NULL_PDU:
						error.value = "Null PDU.";
						break;
					case SmsManager.RESULT_ERROR_NO_SERVICE:
						error.value = "No service.";
						break;
					default:
						error.value = "Unspecifyed error.";
					}

					sentResult.set(-1);
				}
			};

			// Registered before sending so the result broadcast cannot arrive unobserved. Without
			// a handler argument, onReceive runs on the main thread, so the wait below only sees a
			// result when this method runs on another thread.
			form.registerReceiver(form.scanReceiver, new IntentFilter("SMS_SENT"));

			SmsManager smsManager = SmsManager.getDefault();

			// Send SMS.
			smsManager.sendTextMessage(number, null, message, sentPI, null);

			// Wait for result.
			int cnt = 0;
			// Polls every 200 ms; cnt passes 100 after 100 sleeps, so the timeout is about 20
			// seconds.
			while (sentResult.get() == 0) {
				cnt++;

				if (cnt > 100) {
					error.value = "Timeout waiting for SMS sent result!";
					sentResult.set(-2);
					break;
				}

				CUtil.sleepMillis(200);
			}

			try {
				// The receiver is removed on every outcome, including timeout, and the field is
				// cleared so the next call does not unregister it again.
				form.unregisterReceiver(form.scanReceiver);
				form.scanReceiver = null;
			} catch (Exception e) {
				// ignore.
			}

			// Negative results become an exception so that failure and timeout share the catch
			// block's reporting.
			if (sentResult.get() < 0) {
				// Error.
				throw (new Exception(error.value));
			}
		} catch (Exception e) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1,
					"Unable to send SMS!\r\n" + e.getMessage(), "1.613",
					state.index);
			return;
		}

		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Starts location updates from GPS, the network provider or both, and publishes the listeners
	 * in CDadosCarregados once registration succeeds; errors are reported from the posted action.
	 */
	void startLocation(final StateSnapshot state) {
		CMyToken token = new CMyToken(getParameter(state), argSeparator);
		int updateTime = CUtil.StringToInt(evaluateText(token.GetNextToken(),
				getVars(state)));
		String minDistance = evaluateText(token.GetNextToken(), getVars(state));
		String minAngle = evaluateText(token.GetNextToken(), getVars(state));
		String minSpeed = evaluateText(token.GetNextToken(), getVars(state));
		int minAccuracy = CUtil.StringToInt(evaluateText(token.GetNextToken(),
				getVars(state)));
		String altRefresh = evaluateString(token.GetNextToken(), getVars(state));
		int mode = CUtil.StringToInt(evaluateText(token.GetNextToken(),
				getVars(state)));

		// Any mode other than 2 or 3 becomes 1, so 0 or 7 select GPS only; 2 is network only and 3
		// is both.
		mode = (mode == 2 || mode == 3) ? mode : 1;
		// Stored in a static before posting because the posted code reads the mode from
		// CDadosCarregados, not from this local.
		CDadosCarregados.cursorMode = mode;

		// Do everything on the UI thread.
		CUtil.runOnUiThread(true, handler, new Action() {
			@Override
			public void refresh() {
				LocationManager lm = (LocationManager) form
						.getSystemService(Context.LOCATION_SERVICE);

				if (lm == null) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -1,
							"LOCATION_SERVICE service not found!", "1.553",
							state.index);
					return;
				}

				GpsNmeaListener nmea = null;
				GpsLocationListener gpsListener = null;
				GpsLocationListener networkListener = null;

				// Modes 1 and 3 register the GPS and NMEA listeners.
				if (CDadosCarregados.cursorMode == 1 || CDadosCarregados.cursorMode == 3) {
					// Create listeners.
					gpsListener = new GpsLocationListener();
					nmea = new GpsNmeaListener();

					// Attempt to register listeners.
					try {
						lm.addNmeaListener(nmea);
						// 100 is the minimum time between updates in milliseconds and 0.0f the
						// minimum distance in metres, so updates are not filtered by movement.
						lm.requestLocationUpdates(
								LocationManager.GPS_PROVIDER, 100, 0.0f,
								gpsListener);

						// Only GPS-only mode fails on a disabled GPS provider; mode 3 checks both
						// providers together below.
						if (CDadosCarregados.cursorMode == 1 && !lm.isProviderEnabled("gps")) {
							CDadosCarregados.setPrintCommand(getErrorState(state), -1,
							"GPS is disabled!", "1.554", state.index);
							return;
						}
					} catch (Exception e) {
						CDadosCarregados.setPrintCommand(getErrorState(state), -1,
								"Error connecting to GPS procider!\r\n"
										+ e.getMessage(), "1.555", state.index);
						return;
					}
				}

				// Modes 2 and 3 add a separate listener for the network provider.
				if (CDadosCarregados.cursorMode == 2 || CDadosCarregados.cursorMode == 3) {
					// Create listeners.
					networkListener = new GpsLocationListener();

					// Attempt to register listeners.
					try {
						lm.requestLocationUpdates(
								LocationManager.NETWORK_PROVIDER, 100, 0.0f,
								networkListener);

						if (CDadosCarregados.cursorMode == 2 && !lm.isProviderEnabled("network")) {
							CDadosCarregados.setPrintCommand(getErrorState(state), -1,
									"Network location is disabled!", "1.2021", state.index);
							return;
						}
					} catch (Exception e) {
						CDadosCarregados.setPrintCommand(getErrorState(state), -1,
								"Error connecting to GPS procider!\r\n"
										+ e.getMessage(), "1.555", state.index);
						return;
					}
				}

				// In combined mode the command fails only when neither provider is enabled.
				if (CDadosCarregados.cursorMode == 3) {
					if (!lm.isProviderEnabled("gps") && !lm.isProviderEnabled("network")) {
						CDadosCarregados.setPrintCommand(getErrorState(state), -1,
								"GPS and network location are disabled!", "1.2022", state.index);
						return;
					}
				}

				// Refresh the listeners reference.
				CDadosCarregados.locationManager = lm;
				CDadosCarregados.gpsListener = gpsListener;
				CDadosCarregados.networkListener = networkListener;
				// screenState holds the NMEA listener, which is null in network-only mode.
				CDadosCarregados.screenState = nmea;

				CDadosCarregados.clearPrintCommand(getErrorState(state));
			}
		});
	}
}
