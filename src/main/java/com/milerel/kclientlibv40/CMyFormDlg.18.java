package com.milerel.kclientlibv40;

import android.app.Activity;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Handler;

import com.milerel.kclientlibv40.SensorMonitor.SensorType;

// Form dialog activity: sensor, NFC and Bluetooth command handlers.
public class CMyFormDlg extends Activity {

	/**
	 * This parses the sensor type and stops that sensor through printerController. Each exit calls
	 * exactly one of setPrintCommand, on error, or clearPrintCommand, on success. The other
	 * commands in this class follow the same rule.
	 */
	public void checkSensor(final StateSnapshot state) {
		// The first token names the sensor type and is evaluated as a numeric expression before it
		// is mapped to a SensorType.
		CMyToken token = new CMyToken(getFieldName(state), CMyFormDlg.tokenDelimiter);
		String sensorType = token.GetNextToken();

		//Starts checks
		SensorType sType = SensorMonitor.toSensorType(CUtil.StringToInt(CalculaExpressaoNum(sensorType, getVars(state))));
		// Without a controller nothing is stopped, not even an UNDEFINED type is checked, and the
		// command still finishes as successful.
		if (CDadosCarregados.printerController != null) {
			String result = "";
			//Switch by sensor type
			if (sType == SensorType.UNDEFINED) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Unrecognized Sensor Type parameter!", "1.2069", state.index);
				return;
			}
			if (sType == SensorType.Accelerometer) {
				if (!(result = CDadosCarregados.printerController.stopAccelerometer()).equals("")) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -1, result, "1.2070", state.index);
					return;
				}
			}
			else if (sType == SensorType.Gyroscope) {
				if (!(result = CDadosCarregados.printerController.stopGyroscope()).equals("")) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -1, result, "1.2071", state.index);
					return;
				}
			}
			else if (sType == SensorType.Magnetic) {
				if (!(result = CDadosCarregados.printerController.stopMagnetometer()).equals("")) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -1, result, "1.2072", state.index);
					return;
				}
			}
			else if (sType == SensorType.Orientation) {
				if (!(result = CDadosCarregados.printerController.stopOrientation()).equals("")) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -1, result, "1.2073", state.index);
					return;
				}
			}
			else if (sType == SensorType.Proximity) {
				if (!(result = CDadosCarregados.printerController.stopProximity()).equals("")) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -1, result, "1.2074", state.index);
					return;
				}
			}
			else if (sType == SensorType.AmbientTemperature) {
				if (!(result = CDadosCarregados.printerController.stopAmbientTemperature()).equals("")) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -1, result, "1.2075", state.index);
					return;
				}
			}
			else if (sType == SensorType.Light) {
				if (!(result = CDadosCarregados.printerController.stopLight()).equals("")) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -1, result, "1.2076", state.index);
					return;
				}
			}
			else if (sType == SensorType.AtmosphericPressure) {
				if (!(result = CDadosCarregados.printerController.stopPressure()).equals("")) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -1, result, "1.2077", state.index);
					return;
				}
			}
			else if (sType == SensorType.RelativeHumidity) {
				if (!(result = CDadosCarregados.printerController.stopHumidity()).equals("")) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -1, result, "1.2078", state.index);
					return;
				}
			}
			else if (sType == SensorType.Activity) {
				if (!(result = CDadosCarregados.printerController.stopActivityRecognition()).equals("")) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -1, result, "1.2079", state.index);
					return;
				}
			}
			else if (sType == SensorType.Pedometer) {
				if (!(result = CDadosCarregados.printerController.stopPedometer()).equals("")) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -1, result, "1.2080", state.index);
					return;
				}
			}
		}


		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}
	
	
	//Connects Nfc
	public void connectNfc(final StateSnapshot state) {
		// NFC start and stop run through uiHandler, unlike the other NFC commands, which run on
		// the calling thread.
		CUtil.runOnUiThread(true, uiHandler, new Refreshable() {
			@Override
			public void refresh() {
				CMyToken token = new CMyToken(getFieldName(state), CMyFormDlg.tokenDelimiter);
				String action = token.GetNextToken();

				//Disconnects if previous connection exists
				if (CDadosCarregados.printEngine != null) CDadosCarregados.printEngine.stopNfc();

				//Creates connection object
				CDadosCarregados.printEngine = new NfcTagManager();
				//Starts detection
				String error = CDadosCarregados.printEngine.startNfc(CMyFormDlg.this, action);
				if (!error.equals("")) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Error connecting to NFC device!\r\n"+error, "1.2080", state.index);
					return;
				}


				//Finishes command execution
				CDadosCarregados.clearPrintCommand(getErrorState(state));
			}
		});
	}
	
	
	//Disconnects Nfc
	public void disconnectNfc(final StateSnapshot state) {
		CUtil.runOnUiThread(true, uiHandler, new Refreshable() {
			@Override
			public void refresh() {
				String error = "";
				//Disconnects if previous connection exists
				if (CDadosCarregados.printEngine != null) {
					// printEngine is cleared only when stopNfc succeeds. After a failure the
					// manager stays set, so a later disconnect can try again. With no manager the
					// command simply succeeds.
					error = CDadosCarregados.printEngine.stopNfc();
					if (!error.equals("")) {
						CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Error disconnecting from NFC device!\r\n"+error, "1.2081", state.index);
						return;
					}
					CDadosCarregados.printEngine = null;
				}


				//Finishes command execution
				CDadosCarregados.clearPrintCommand(getErrorState(state));
			}
		});
	}
	
	
	//Publishes Nfc enabled device Ndef message
	public void publishNfcMessage(StateSnapshot state) {
		String error = "";

		CMyToken token = new CMyToken(getFieldName(state), CMyFormDlg.tokenDelimiter);
		// All arguments are evaluated before the connection check, so expression side effects
		// happen even when not connected.
		int action = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state)));
		int messageType = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state)));
		String message = CalculaExpressaoStr(token.GetNextToken(), getVars(state));

		//Checks connection state
		if (CDadosCarregados.printEngine == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Not connected to NFC device!", "1.2083", state.index);
			return;
		}


		
		//Starts command execution
		//Stop publish
		if (action == 2) {
			if (!(error = CDadosCarregados.printEngine.resetPushState()).equals("")) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Error stoping message publishing!\r\n"+error, "1.2084", state.index);
				return;
			}
		}
		//Start publish
		else {
			if (messageType == 2) error = CDadosCarregados.printEngine.setWriteMessage(message);
			else error = CDadosCarregados.printEngine.pushMessage(message);
			if (!error.equals("")) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Error publishing message!\r\n"+error, "1.2085", state.index);
				return;
			}
		}


		//Finishes command execution
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}
	
	
	//Create Ndef message
	public void createNdefMessage(StateSnapshot state) {
		CMyToken token = new CMyToken(getFieldName(state), CMyFormDlg.tokenDelimiter);
		int sourceType = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state)));
		String sourceMessage = CalculaExpressaoStr(token.GetNextToken(), getVars(state));
		// This is the name of the destination, so it is taken as a raw token and not evaluated as
		// an expression.
		String messageHolder = token.GetNextToken();
		int recordType = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state)));
				
		//Creates previous Ndef message if required
		NdefMessage msg = null;
		// With sourceType 2 the new record is appended to a message decoded from 8-bit characters.
		// Any other value starts a new one-record message.
		if (sourceType == 2) try {msg = new NdefMessage(CUtil.stringToBytes8Bit(sourceMessage));} catch (Exception e) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Error loading source message!\r\n"+CUtil.exceptionMessage(e), "1.2086", state.index);
			return;
		}
		
		
		//Creates Ndef record type
		NdefRecord rec = null;
		try {
			//General type
			if (recordType == 1) {
				int tnf = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state)));
				// TNF is a 3-bit field in NDEF, so only 0 to 7 can be encoded.
				if ((tnf < 0)||(tnf > 7)) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Invalid TNF type specifyed!", "1.2087", state.index);
					return;
				}
				final byte[] type = CUtil.stringToBytes8Bit(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));
				final byte[] id = CUtil.stringToBytes8Bit(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));
				final byte[] payload = CUtil.stringToBytes8Bit(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));

				rec = new NdefRecord((short)tnf, type, payload, id);
			}
			//Url
			else if (recordType == 2) {
				String url = CalculaExpressaoStr(token.GetNextToken(), getVars(state));

				rec = NdefRecord.createUri(url);

				final byte[] id = CUtil.stringToBytes8Bit(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));

				//Adds Id if required
				if (id != null) {
					NdefRecord tmp = rec;
					rec = new NdefRecord(tmp.getTnf(), tmp.getType(), id, tmp.getPayload());
				}
			}
			//Simple text
			else if (recordType == 3) {
				String langCode = CalculaExpressaoStr(token.GetNextToken(), getVars(state));
				String text = CalculaExpressaoStr(token.GetNextToken(), getVars(state));
				byte[] type;
				type = CUtil.stringToBytes8Bit("T");
				final byte[] id = CUtil.stringToBytes8Bit(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));

				// lang
				byte[] textBytes;
				byte[] langBytes;
				langBytes = CUtil.stringToUtf8Bytes(langCode);
				textBytes = CUtil.stringToUtf8Bytes(text);

				// create payload
				byte[] payload = new byte[langBytes.length + 1 + textBytes.length];

				// first byte of payload 6 bits indicate the length of the lang code
				// the 7th bit (even in little endian escription) indicates if lang is
				// in UTF-8 (set 0)
				// invert the 7th bit to indicate UTF-16 (set 1)
				payload[0] = 0; // don't need to clear
				payload[0] &= (0x7F); // clear bit 7 to indicate UTF-8
				// Only the low 6 bits of the language length are stored. For langCode "en" and
				// text "Hi" the payload is [0x02,'e','n','H','i'], which is 5 bytes: 2 + 1 + 2.
				payload[0] |= (byte) ((byte) langBytes.length & 0x3F);

				// copy lang
				System.arraycopy(langBytes, 0, payload, 1, langBytes.length);
				// copy text
				System.arraycopy(textBytes, 0, payload, 1 + langBytes.length, textBytes.length);

				rec = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, type, id, payload);
			}
			//Mime
			else if (recordType == 4) {
				String mime = CalculaExpressaoStr(token.GetNextToken(), getVars(state));
				final byte[] payload = CUtil.stringToBytes8Bit(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));

				rec = NdefRecord.createMime(mime, payload);

				final byte[] id = CUtil.stringToBytes8Bit(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));


				//Adds Id if required
				if (id != null) {
					NdefRecord tmp = rec;
					rec = new NdefRecord(tmp.getTnf(), tmp.getType(), id, tmp.getPayload());
				}
			}
			//Smart Poster
			else if (recordType == 5) {
				final byte[] type = CUtil.stringToBytes8Bit("Sp");
				final byte[] id = CUtil.stringToBytes8Bit(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));
				final byte[] payload = CUtil.stringToBytes8Bit(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));

				rec = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, type, payload, id);
			}
			//External
			else if (recordType == 6) {
				String externalDomain = CalculaExpressaoStr(token.GetNextToken(), getVars(state));
				String externalTag = CalculaExpressaoStr(token.GetNextToken(), getVars(state));
				final byte[] payload = CUtil.stringToBytes8Bit(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));

				//Assembles Ndef record
				rec = NdefRecord.createExternal(externalDomain, externalTag, payload);

				final byte[] id = CUtil.stringToBytes8Bit(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));

				//Adds Id if required
				if (id != null) {
					NdefRecord tmp = rec;
					rec = new NdefRecord(tmp.getTnf(), tmp.getType(), id, tmp.getPayload());
				}
			}
			//Does not recognize message type
			else {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Invalid message type parameter!", "1.2088", state.index);
				return;
			}
		}
		catch (Exception e) {
			// Exceptions from building any record type, such as an invalid MIME type, URI or
			// external domain, are reported as 1.2089.
			CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Error creating Ndef record!\r\n"+CUtil.exceptionMessage(e), "1.2089", state.index);
			return;
		}
		try {
			// Records are only ever appended, never inserted. A new array is built because the
			// record list is copied out and a fresh message is made from it. The result always
			// holds at least one record.
			if (msg == null) msg = new NdefMessage(new NdefRecord[] {rec});
			else {
				NdefRecord[] lst = msg.getRecords();
				NdefRecord[] tmp = new NdefRecord[lst.length + 1];
				//Copies original records
				System.arraycopy(lst, 0, tmp, 0, lst.length);
				//Adds current record
				tmp[lst.length] = rec;
				//Creates complete message
				msg = new NdefMessage(tmp);
			}
		}
		catch (Exception ee) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Error adding Ndef record to Ndef message!\r\n"+CUtil.exceptionMessage(ee), "1.2092", state.index);
			return;
		}
		
		
		
		//Sets target with new Ndef Message
		SetTarget(messageHolder, CUtil.bytesToString(msg.toByteArray()), true, true, getVars(state));


		//Finishes command execution
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	
	//Read Ndef message info
	public void readNdefMessage(StateSnapshot state) {
		CMyToken token = new CMyToken(getFieldName(state), CMyFormDlg.tokenDelimiter);
		String sourceMessage = CalculaExpressaoStr(token.GetNextToken(), getVars(state));
		int action = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state)));

		//Creates NdefMessage instance
		NdefMessage msg = null;
		try {msg = new NdefMessage(CUtil.stringToBytes8Bit(sourceMessage));}
		catch (Exception e) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Error loading message!\r\n"+CUtil.exceptionMessage(e), "1.2093", state.index);
			return;
		}

		
		//Gets message record count
		if (action == 0) {
			// Action 0 only needs the destination for the record count. No record number is read.
			String dest = token.GetNextToken();
			SetTarget(dest, CUtil.intToString(msg.getRecords().length), true, false, getVars(state));
		}
		//Reads message records
		else {
			//Gets current record, validates record index
			int index = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state))) - 1;
			NdefRecord[] records = msg.getRecords();
			if ((index < 0)||(index >= records.length)) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Invalid record index!", "1.2094", state.index);
				return;
			}
			NdefRecord msgRec = records[index];
						
			
			
			//Read record root info
			if (action == 1) {
				//Reads all 4 destinations from command call
				String tnf = token.GetNextToken();
				String type = token.GetNextToken();
				String payload = token.GetNextToken();
				String id = token.GetNextToken();

				SetTarget(tnf, CUtil.intToString(msgRec.getTnf()), true, false, getVars(state));
				SetTarget(type, CUtil.bytesToString(msgRec.getType()), true, true, getVars(state));
				SetTarget(payload, CUtil.bytesToString(msgRec.getPayload()), true, true, getVars(state));
				SetTarget(id, CUtil.bytesToString(msgRec.getId()), true, true, getVars(state));
			}
			//Reads Uri from record
			else if (action == 2) {
				//Reads both destinations from command call
				String uri = token.GetNextToken();
				String id = token.GetNextToken();
				
				
				//Reads contents
				try {
					Uri tmp = msgRec.toUri();
					// toUri returns null for records it does not recognise as URIs. That case is
					// turned into an exception so it shares the 1.2095 error path.
					if (tmp == null) throw new Exception("Message does not contain recognized Uri record type!");
					
					//Updates caller destinations
					SetTarget(uri, tmp.toString(), true, true, getVars(state));
					SetTarget(id, CUtil.bytesToString(msgRec.getId()), true, true, getVars(state));
				}
				catch (Exception e) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Error parsing record for Uri or it is not an URI record!\r\n"+CUtil.exceptionMessage(e), "1.2095", state.index);
					return;
				}
			}
			//Reads Text record contents
			else if (action == 3) {
				//Reads all 3 destinations from command call
				String locale = token.GetNextToken();
				String text = token.GetNextToken();
				String id = token.GetNextToken();
				
				
				//Reads contents
				try {
					//Message does not correspond to a Text type
					if (msgRec.getTnf() != NdefRecord.TNF_WELL_KNOWN) throw new Exception("Message is not TNF Well known type");
					//Message does not correspond to a Text type
					if (!CUtil.bytesToString(msgRec.getType()).equalsIgnoreCase("T")) throw new Exception("Message RTD type is not \"T\"!");
					
					//First byte is status byte
					byte status = msgRec.getPayload()[0];

					//Status byte bit 7 is encoding (0x0 or 0x1)
					String textEncoding = ((status & 0x80) == 0) ? "UTF-8" : "UTF-16";

					//Lower 6 bits are the language code length
					int languageCodeLength = status & 0x3F;
					String languageCode = new String(msgRec.getPayload(), 1, languageCodeLength, "UTF-8");
					
					
					//Reads text
					String tmpText = new String(msgRec.getPayload(), languageCodeLength + 1, msgRec.getPayload().length - languageCodeLength - 1, textEncoding);


					//Updates caller destinations
					SetTarget(locale, languageCode, true, true, getVars(state));
					SetTarget(text, tmpText, true, true, getVars(state));
					SetTarget(id, CUtil.bytesToString(msgRec.getId()), true, true, getVars(state));
				}
				catch (Exception e) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Error parsing record for Text or it is not a Text record!\r\n"+CUtil.exceptionMessage(e), "1.2096", state.index);
					return;
				}
			}
			//Reads Mime record type and contents
			else if (action == 4) {
				//Reads all 3 destinations from command call
				String mime = token.GetNextToken();
				String payload = token.GetNextToken();
				String id = token.GetNextToken();
				
				
				//Reads contents
				try {
					String tmp = msgRec.toMimeType();
					// A null from toMimeType is routed to the same error path as a parse
					// exception.
					if (tmp == null) throw new Exception("Message cannot be parsed to a mime type!");
					
					//Updates caller destinations
					SetTarget(mime, tmp, true, true, getVars(state));
					SetTarget(payload, CUtil.bytesToString(msgRec.getPayload()), true, true, getVars(state));
					SetTarget(id, CUtil.bytesToString(msgRec.getId()), true, true, getVars(state));
				}
				catch (Exception e) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Error parsing record for Mime!\r\n"+CUtil.exceptionMessage(e), "1.2097", state.index);
					return;
				}
			}
			//Reads Smart Poster record contents
			else if (action == 5) {
				//Reads all 2 destinations from command call
				String payload = token.GetNextToken();
				String id = token.GetNextToken();
				
				
				//Reads contents
				try {
					//Message is not a well known type
					if (msgRec.getTnf() != NdefRecord.TNF_WELL_KNOWN) throw new Exception("Message is not TNF Well known type");
					//Message does not correspond to a Smart Poster type
					if (!CUtil.bytesToString(msgRec.getType()).equalsIgnoreCase("Sp")) throw new Exception("Message RTD type is not \"Sp\"!");
					
					
					//Updates caller destinations
					SetTarget(payload, CUtil.bytesToString(msgRec.getPayload()), true, true, getVars(state));
					SetTarget(id, CUtil.bytesToString(msgRec.getId()), true, true, getVars(state));
				}
				catch (Exception e) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Error parsing record for Smart Poster or it is not a Smart Poster record!\r\n"+CUtil.exceptionMessage(e), "1.2098", state.index);
					return;
				}
			}
			//Reads External Type record type and contents
			else if (action == 6) {
				//Reads all 4 destinations from command call
				String domain = token.GetNextToken();
				String type = token.GetNextToken();
				String payload = token.GetNextToken();
				String id = token.GetNextToken();
				
				
				//Reads contents
				try {
					//Message does not correspond to an External type
					if (msgRec.getTnf() != NdefRecord.TNF_EXTERNAL_TYPE) throw new Exception("Message is not TNF External type");
					//Splits domain and type
					String msgType = CUtil.bytesToString(msgRec.getType());
					// The external type is split around ':'. For "example.com:mytype" the domain
					// is "example.com" and the type is "mytype". A type with only a '.' goes
					// wholly to domain, and anything else goes wholly to type. The unused target
					// is still set to "".
					if (msgType.indexOf(':') >= 0) {
						SetTarget(domain, CUtil.substringBefore(msgType, ":"), true, true, getVars(state));
						SetTarget(type, CUtil.substringAfter(msgType, ":"), true, true, getVars(state));
					}
					//Message has a domain? treats as domain
					else if (msgType.indexOf('.') >= 0) {
						SetTarget(domain, msgType, true, true, getVars(state));
						SetTarget(type, "", true, true, getVars(state));
					}
					//Message does not have a domain, treats as type alone
					else {
						SetTarget(domain, "", true, true, getVars(state));
						SetTarget(type, msgType, true, true, getVars(state));
					}
					
					//Updates caller destinations
					SetTarget(payload, CUtil.bytesToString(msgRec.getPayload()), true, true, getVars(state));
					SetTarget(id, CUtil.bytesToString(msgRec.getId()), true, true, getVars(state));
				}
				catch (Exception e) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Error parsing record for External Type!\r\n"+CUtil.exceptionMessage(e), "1.2099", state.index);
					return;
				}
			}
			else {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Invalid option parameter!", "1.2100", state.index);
				return;
			}
		}

		
				
		
		//Finishes command execution
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}


	//Detects NFC Tag compatibility
	public void getNfcTagType(StateSnapshot state) {
		CMyToken token = new CMyToken(getFieldName(state), CMyFormDlg.tokenDelimiter);
		String tagType = token.GetNextToken();
		
		//Checks connection state
		if (CDadosCarregados.printEngine == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Not connected to NFC device!", "1.2101", state.index);
			return;
		}


		//Starts command execution
		IntHolder recognizedType = new IntHolder(0);
		String error = "";
		if (!(error = CDadosCarregados.printEngine.detectTagType(recognizedType)).equals("")) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Error retrieving tag type!\r\n"+error, "1.2102", state.index);
			return;
		}
		else SetTarget(tagType, CUtil.intToString(recognizedType.value), true, false, getVars(state));
		
		
		//Finishes command execution
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}


	//Reads data from an NFC tag, using proper tag API
	public void readNfcTag(StateSnapshot state) {
		String error = "";

		CMyToken token = new CMyToken(getFieldName(state), CMyFormDlg.tokenDelimiter);
		int tagType = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state)));
		int mode = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state)));
		int parameter1 = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state)));
		int parameter2 = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state)));
		String dest = token.GetNextToken();
		// process is true only when the evaluated value is exactly 1.
		boolean process = CUtil.StringToLong(CalculaExpressaoNum(token.GetNextToken(), getVars(state))) == 1;

		//Checks connection state
		if (CDadosCarregados.printEngine == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Not connected to NFC device!", "1.2103", state.index);
			return;
		}


		//Reads tag, starts data read
		StringHolder data = new StringHolder("");
		//Data read
		if (mode == 2) {
			error = CDadosCarregados.printEngine.readTagData(tagType, parameter1, parameter2, data);
			if (!error.equals("")) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Error reading tag data!\r\n"+error, "1.2104", state.index);
				return;
			}
			
			//Unescapes data, if escaped data on tag
			if (process) data.value = CUtil.escapeControlChars(data.value, false);
		}
		//Read serial Ids
		else {
			error = CDadosCarregados.printEngine.readTagId(tagType, data);
			if (!error.equals("")) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Error reading tag ID!\r\n"+error, "1.2105", state.index);
				return;
			}
		}


		//Sends results to caller destination
		SetTarget(dest, data.value, true, true, getVars(state));


		//Finishes command execution
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}
	
	
	//Writes data to an NFC tag, using proper tag API
	public void writeNfcTag(StateSnapshot state) {
		String error = "";

		CMyToken token = new CMyToken(getFieldName(state), CMyFormDlg.tokenDelimiter);
		int tagType = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state)));
		int mode = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state)));
		String dataToWrite = CalculaExpressaoStr(token.GetNextToken(), getVars(state));
		boolean process = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state))) == 1;
		
		//Checks connection state
		if (CDadosCarregados.printEngine == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Not connected to NFC device!", "1.2106", state.index);
			return;
		}


		//Starts data write
		if (process) dataToWrite = CUtil.unescapeControlChars(dataToWrite);
		if (!(error = CDadosCarregados.printEngine.writeTagData(tagType, mode, dataToWrite)).equals("")) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Error writing tag data!\r\n"+error, "1.2107", state.index);
			return;
		}


		//Finishes command execution
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}
	
	
	//Starts scanning process of available paired Bluetooth devices
	public void startBluetoothDiscovery(StateSnapshot state) {
		CMyToken token = new CMyToken(getFieldName(state), CMyFormDlg.tokenDelimiter);
		// The filters and connections are passed as raw tokens and are not evaluated as
		// expressions.
		String filter1 = token.GetNextToken();
		String filter2 = token.GetNextToken();
		String connections = token.GetNextToken();

		// Any running scan is cancelled and dropped first, so only one BluetoothScanner is held at
		// a time. The cancel result is ignored here.
		if (CDadosCarregados.printJob != null) {
			CDadosCarregados.printJob.cancelScan();
			CDadosCarregados.printJob = null;
		}

		//Bluetooth discovery, start
		CDadosCarregados.printJob = new BluetoothScanner();
		if (CDadosCarregados.printJob.startScan(filter1, filter2, connections) != 0) {
			// errorMessage is read before printJob is cleared. Swapping the two lines would
			// dereference null.
			CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Error starting bluetooth device disconvery!\r\n"+CDadosCarregados.printJob.errorMessage, "1.2181", state.index);
			CDadosCarregados.printJob = null;
			return;
		}


		//Ends scan process
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}
	
	
	//Stops scanning process of available paired Bluetooth devices
	public void stopBluetoothDiscovery(StateSnapshot state) {
		//Bluetooth discovery, cancels
		if (CDadosCarregados.printJob != null) {
			if (CDadosCarregados.printJob.cancelScan() != 0) {
				// printJob is dropped even when cancelling fails, after its errorMessage has been
				// copied into the error. With no scan running the command succeeds.
				CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Error stoping bluetooth device disconvery!\r\n"+CDadosCarregados.printJob.errorMessage, "1.2182", state.index);
				CDadosCarregados.printJob = null;
				return;
			}

			CDadosCarregados.printJob = null;
		}


		//Ends scan process
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}
	
	
	//Command parameter delimiter
	static final String tokenDelimiter = CDadosCarregados.startOfTextChar;
	static final String argSeparator = CDadosCarregados.endOfTransmitChar;

	/**
	 * This is volatile so that writes are visible to other threads without locking.
	 */
	volatile int executionState;
	public int formIndex;
	DialogData dialogData;
	CMyFormDlg parentDialog;
	/**
	 * This posts work to the UI thread, as connectNfc and disconnectNfc do through
	 * CUtil.runOnUiThread.
	 */
	final Handler uiHandler;
}
