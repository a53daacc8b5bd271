package com.milerel.kclientlibv40;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ActionExecutor {
	static final String argSeparator = CDadosCarregados.startOfTextChar;

	ConnectionState helper;
	CMyFormDlg form;
	Handler handler;

	boolean pending = false; // when false, the main thread priority is changed too


	void runExportStructure(ScriptCommand cmd) {

		int endLevel;
		ScriptCommand[] stack;
		DataField[] dbFields;
		CMyToken item;
		int i;

		// splits the export items and builds a command stack
		i = CUtil.countChar(getParameter(cmd), '\1');
		stack = new ScriptCommand[i + 1];
		item = new CMyToken(getParameter(cmd), String.valueOf('\1'));
		i = 0;
		while (item.HasTokens()) {
			stack[i] = new ScriptCommand();
			stack[i].index = getOrder(cmd);
			stack[i].label = item.GetNextToken();
			stack[i].vars = getVars(cmd);
			i++;
		}
		endLevel = stack.length - 1;

		// creates an array to hold dbfields for nesting sql commands
		dbFields = new DataField[10]; // up to 10 levels
		for (i = 0; i < 10; i++) {
			dbFields[i] = new DataField();
			dbFields[i].value = null;
		}


		// runs all commands found in the export variable
		if (!exportLevel(stack, 0, endLevel, dbFields, 0, null)) {
			return;
		}


	}

	boolean exportLevel(ScriptCommand[] stack, int startPos, int endPos,
							DataField[] dbFields, int dbLevel, StringHolder singleResult) {
		String target, sql, rootElement, attributes,
				header, trailer, rowTemplate, fileData, decSeparator, prjPrefix, exportName;
		ScriptCommand command;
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

		exportName = CUtil.extractBetween("DBPRF(", t.GetNextToken(), ")");
		header = helper.evaluateString(t.GetNextToken(), getVars(command), 1, 1, null, true, false, "", dbFields, dbLevel, null, 0);
		rootElement = helper.evaluateString(t.GetNextToken(), getVars(command), 1, 1, null, true, false, "", dbFields, dbLevel, null, 0);
		attributes = t.GetNextToken();


		trailer = helper.evaluateString(t.GetNextToken(), getVars(command), 1, 1, null, true, false, "", dbFields, dbLevel, null, 0);
		decSeparator = helper.evaluateString(t.GetNextToken(), getVars(command), 1, 1, null, true, false, "", dbFields, dbLevel, null, 0);

		rowTemplate = t.GetNextToken();


		prjPrefix = CUtil.extractBetween("PRJ(", t.GetNextToken(), ")");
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

			errorCode = CUtil.openRecordSet(dbFields[dbLevel], dbHandle, sql, prjPrefix);
			if (!errorCode.equals("")) {
				CDadosCarregados.setPrintCommand(getErrorState(command), -1, "Error executing sql query!\r\n" + errorCode, "1.1495", command.index);
				return false;
			}
			CUtil.moveRecordFirst(dbFields[dbLevel]);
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
							rowData = rowData + CUtil.elementWithContent(colNode, colElementData);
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
									colData = CUtil.formatDateByPattern(colData, pattern);
								}
							} else if (dataType == 4) {
								if (!pattern.equals("")) {
									colData = CUtil.formatTimeByPattern(colData, pattern);
								}
							} else if (dataType == 5) {
								if (!pattern.equals("")) {
									colData = CUtil.formatDateTimeByPattern(colData, pattern);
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
					rowData = rowData + CUtil.elementWithContent(colNode, colElementData);
					colNode = null;
					colElementData = "";
				}
				// rowData is completed, append it to the document!

				if (rootElement.equals("")) {
					fileData = fileData + rowData;
				} else {
					fileData = fileData + CUtil.elementWithContent(root, rowData);
				}

				if (sql.equals("")) {
					break;
				}


				CUtil.moveRecordNext(dbFields[dbLevel]);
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
				filePath = CUtil.normalizePath(helper.evaluateString(target, getVars(command), 1, 1, null, true, false, "", dbFields, dbLevel, null, 0));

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
						randomFile.writeChar(CUtil.swapBytes16(0xfeff));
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
						randomFile.write(CUtil.stringToUtf8Bytes(fileData));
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
						outs.write(CUtil.stringToIso8859Bytes(fileData));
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


	void setThreadPriority(final ScriptCommand command) {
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


	void updateStoredPair(final ScriptCommand command) {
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
		if (CDadosCarregados.activeConnectionCount >= CDadosCarregados.maxConnections && !path.equals("")) {
			CDadosCarregados.maxConnections = CDadosCarregados.maxConnections * 2; // double the size of array			
		}

		// as connection names lists changes, we must create new arrays

		names = new String[CDadosCarregados.maxConnections];
		paths = new String[CDadosCarregados.maxConnections];

		// if we're deleting the name, rewrite the list without it
		if (path.equals("")) {
			j = 0;
			for (i = 0; i < CDadosCarregados.activeConnectionCount; i++) {
				if (!CDadosCarregados.connectionNames[i].equals(name)) {
					// copies name to new list
					names[j] = CDadosCarregados.connectionNames[i];
					paths[j] = CDadosCarregados.connectionPaths[i];
					j++;
				}
			}
			CDadosCarregados.activeConnectionCount = j;
		} else {
			// updates the name in the list
			found = false;
			j = 0;
			for (i = 0; i < CDadosCarregados.activeConnectionCount; i++) {
				if (CDadosCarregados.connectionNames[i].equals(name)) {
					// updates its path
					found = true;
					// copies name to new list
					names[j] = name;
					paths[j] = path;
					j++;
				} else {
					// copies name to new list
					names[j] = CDadosCarregados.connectionNames[i];
					paths[j] = CDadosCarregados.connectionPaths[i];
					j++;
				}
			}

			if (!found) {
				// copies name to new list
				names[j] = name;
				paths[j] = path;
				j++;
			}
			CDadosCarregados.activeConnectionCount = j;
		}

		// replaces the session arrays with the new arrays
		CDadosCarregados.connectionNames = names;
		CDadosCarregados.connectionPaths = paths;
	}

	String signData(String data) {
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
		dataBin = CUtil.stringToBytes8Bit(data);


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


	boolean verifySignature(String data, String signature) {
		byte[] dataBin;
		Signature sig; // rsa signature verifier object
		KeyFactory keyFactory;
		RSAPublicKey keyObj;
		byte[] keyByteArray;
		java.security.spec.X509EncodedKeySpec x509KeySpec;
		boolean signOk;

		// converts the data to 8 bit
		dataBin = CUtil.stringToBytes8Bit(data);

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

}
