/*
 * Carries out script commands against the device: it reads a sync setting from the database, plays
 * a sound or tone, works with numbered files, and lists, deletes, renames or creates files and
 * directories. Each command method splits its parameter string at argSeparator with CMyToken and
 * evaluates the tokens against the state's variables. It writes results into the form through
 * SetTarget. It reports failure with CDadosCarregados.setPrintCommand and success with
 * clearPrintCommand on the same error state. openFile, readFromFile, writeToFile and closeFile
 * share the static CDadosCarregados.openFiles and fileEncodings arrays, so a file must be opened
 * before it is read, written or closed.
 */
package com.milerel.kclientlibv40;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ViewUpdater {

	/**
	 * Marks the boundary between one command argument and the next in every tokenized parameter
	 * string below.
	 */
	static final String argSeparator = CDadosCarregados.startOfTextChar;
	boolean pending = false;
	ConnectionState helper;
	Handler handler;
	/**
	 * Receives every result through SetTarget and serves as the context for MediaPlayer.create.
	 */
	CMyFormDlg form;

	/**
	 * Looks up one column of the MFSYN row numbered by SYN(n) and stores its value in the target
	 * variable; the second token picks the column.
	 */
	void loadSyncConfig (StateSnapshot state) {
		CMyToken tk;
		String entry;
		String target;
		int index;
		String syn;
		String tableName;
		boolean disableButtonWhileWorkInBackground;
		String prefix;
		
		tk = new CMyToken(getParameter(state), argSeparator);
		syn = CUtil.unwrap("SYN(", tk.GetNextToken(), ")");
		index = CUtil.StringToInt(tk.GetNextToken());			
		target = tk.GetNextToken();			
		// An empty PRJ() falls back to the sub-project prefix; the value CDadosCarregados.tempPath
		// means no prefix, and any other name gets a dot, so PRJ(ABC) queries ABC.MFSYN.
		prefix = CUtil.unwrap("PRJ(", tk.GetNextToken(), ")");			
		if (prefix.equals("")) {
			prefix = getSubProjectPrefix(state);
		} else {
			if (prefix.equals(CDadosCarregados.tempPath))
				prefix = "";
			else
				prefix = prefix + ".";
		}
		// For these indices SetTarget gets false as its fourth argument; indices 6 to 10 and 14
		// get true.
		disableButtonWhileWorkInBackground = 
				(index == 1 || index == 2 || index == 3 || index == 4 || index == 5 || index == 11 
				|| index == 12 || index == 13 || index == 15 || index == 16);
		if (index == 1) {
			tableName = "SYNPRT";
		} else if (index == 2) {
			tableName = "SYNBDR";
		} else if (index == 3) {
			tableName = "SYNPAR";
		} else if (index == 4) {
			tableName = "SYNDTB";
		} else if (index == 5) {
			tableName = "SYNSTB";
		} else if (index == 6) {
			tableName = "SYNSRV";
		} else if (index == 7) {
			tableName = "SYNNOM";
		} else if (index == 8) {
			tableName = "SYNTEL";
		} else if (index == 9) {
			tableName = "SYNUSR";
		} else if (index == 10) {
			tableName = "SYNPWD";
		} else if (index == 11) {
			tableName = "SYNTMO";
		} else if (index == 12) {
			tableName = "SYNTNT";
		} else if (index == 13) {
			tableName = "SYNTMW";
		} else if (index == 14) {
			tableName = "SYNMPW";
		} else if (index == 15) {
			tableName = "SYNCMG";
		} else if (index == 16) {
			tableName = "SYNENC";
		} else {
			tableName = "";
		}
		
		// Every exit path below calls freeTable, so the cursor is released on success and on both
		// error returns.
		final DbCursor cursor = new DbCursor(CDadosCarregados.mainDatabase);
		String select = "Select SYNDSC, " + tableName + " From " + prefix + "MFSYN Where SYNNUM = " + syn;
		if (!cursor.execute(select)) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -403, 
				"Error reading synchronization configuration!\r\n" + cursor.errorMessage, "1.1170", state.index);
			cursor.freeTable();
			return;
		}
		cursor.moveToFirst();
		if (cursor.isAtEnd()) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -404, 
				"Synchronization configuration not found on the data base!", "1.1171", state.index);
			cursor.freeTable();
			return;
		}
		// Read from column 1 of the cursor, which is the selected setting column after SYNDSC.
		entry = cursor.getString(1);
		// The settings stored for indices 10 and 14 are decrypted with the current user name
		// before being handed to the form.
		if (index == 10 || index == 14) {
			entry = CUtil.decrypt(entry, CDadosCarregados.userName, true);
		}
		form.SetTarget(target, entry, true, !disableButtonWhileWorkInBackground, getVars(state));
		CDadosCarregados.clearPrintCommand(getErrorState(state));
		cursor.freeTable();		
	}

	/**
	 * Plays a sound file a given number of times, or beeps with ToneGenerator when no file name is
	 * given, sleeping delay milliseconds between repeats but not after the last.
	 */
	void playSound (StateSnapshot state) {
		int i;
		CMyToken tk;
		MediaPlayer mediaPlayer;
		String fileName;
		String path;
		String fullPath;
		int times;
		int delay;	
		
		tk = new CMyToken(getParameter(state), argSeparator);
		fileName = evaluateString(tk.GetNextToken(), getVars(state));
		path = evaluateString(tk.GetNextToken(), getVars(state));
		times = CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(state)));
		delay = CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(state)));
		// A file name without a path is looked for in CDadosCarregados.logPath; an empty result
		// from normalizePath selects the tone branch further down.
		fullPath = CUtil.normalizePath(fileName);
		if (!fullPath.equals("")) {
			if (path.equals("")) {
				fullPath = CDadosCarregados.logPath + "/" + fullPath;
			} else {
				fullPath = CUtil.appendPathSeparator(path, false) + fullPath;
			}
		}
		if (!fullPath.equals("")) {
			if (!CUtil.fileExists(fullPath)) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -509, "Sound file not found!", "1.353", state.index);
				return;
			}
		}
		if (!fullPath.equals("")) {
			// Play the sound file
			for (i=0;i < times;i++) {
				if (i > 0) {
					CUtil.sleepMillis(delay);
				}
				// A new player is created on each pass, and each one releases itself in its
				// completion listener.
				mediaPlayer = MediaPlayer.create(form, Uri.fromFile(new File(fullPath)));
				if (mediaPlayer == null) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -1, 
						"Unable to play sound file!\r\nMediaPlayer not created!", "1.354", state.index);
					return;
				}
		        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener () {

		            @Override
		            public void onCompletion(MediaPlayer mp) {
		            	mp.release();
		            } 
		        });
		        mediaPlayer.start();
			}
		} else {
			// Any exception from building the tone generator or starting a tone is reported as -1
			// and leaves the error state set.
			try {
				ToneGenerator toneG = new ToneGenerator(1, 100);
				for (i=0;i < times;i++) {
					if (i > 0) {
						CUtil.sleepMillis(delay);
					}
					toneG.startTone(24);
				}
			} catch (Exception e) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1, 
					"Unable to generate tone!\r\n" + e.getMessage(), "1.1891", state.index);
				return;
			}
		}
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}
	
	/**
	 * Opens file slot FILE(n), where n runs from 1 to 10, and records its encoding. Encoding 1
	 * uses 16-bit characters, 2 uses single bytes and 3 uses UTF-8. Action 1 opens for reading, 2
	 * truncates and writes, and 3 appends.
	 */
	void openFile (StateSnapshot state) {
		int fileNumber;
		CMyToken tk;
		String fileName;
		int action;
		int encoding;
		RandomAccessFile stream;
		String accessModes;
		boolean isNeoFile;
		boolean unicodePresent;
		char c;
		File f;
		byte[] buffer;
		
		tk = new CMyToken(getParameter(state), argSeparator);
		
		fileNumber = CUtil.StringToInt(evaluateText(CUtil.unwrap("FILE(", tk.GetNextToken(), ")"), getVars(state)));
		fileName = evaluateString(tk.GetNextToken(), getVars(state));
		action = CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(state)));
		encoding = CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(state)));
		// Any encoding value other than 1 or 3, such as 0, is treated as single-byte encoding 2.
		if (encoding != 1 && encoding != 3)
			encoding = 2;
		fileName = fileName.replace('\\', '/');
		if (fileNumber < 1 || fileNumber > 10) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -510, "Invalid File Number!", "1.391", state.index);
			return;
		}
		// mkdirs creates missing parent folders. For a bare name getParentFile returns null, and
		// the empty catch absorbs the resulting exception.
		f = new File(fileName);
		try {
			f.getParentFile().mkdirs();
		} catch (Exception e) {
		}
		// Slots are stored zero-based, so FILE(3) uses index 2 of openFiles and fileEncodings.
		fileNumber--;
		CDadosCarregados.fileEncodings[fileNumber] = encoding;
		
		if (action == 1) {
			accessModes = "r";
		} else if (action == 2) {
			// "rws" opens for reading and writing, creates a missing file, and writes content and
			// metadata synchronously; only action 1 opens read-only.
			accessModes = "rws";
		} else if (action == 3) {
			accessModes = "rws";
		} else {
			accessModes = "rws";
		}
		
		// Checked before the RandomAccessFile is built, because "rws" creates the file and it
		// would always exist afterwards.
		isNeoFile = f.exists();
		try {
			stream = new RandomAccessFile(f, accessModes);
		} catch (Exception e) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -503, "Error opening file!\r\n" + e.getMessage(), "1.392", state.index);
			CDadosCarregados.openFiles[fileNumber] = null;
			return;
		}
		CDadosCarregados.openFiles[fileNumber] = stream;
		boolean ok;
		// When reading, a 16-bit file must start with the marker 65279 once passed through
		// swapBytes16. An empty file passes, because readChar throws and unicodePresent stays
		// false.
		if (action == 1) {
			unicodePresent = false;
			if (encoding == 1) {
				try {
					c = (char)CUtil.swapBytes16(CDadosCarregados.openFiles[fileNumber].readChar());
					unicodePresent = true;
				} catch (Exception e) {
					c = 0;
				}
				// Only a first character that was read and is not the byte order mark is rejected
				if (unicodePresent && c != 65279) {
					try {
						CDadosCarregados.openFiles[fileNumber].close();
					} catch (Exception e) {
					}
					CDadosCarregados.openFiles[fileNumber] = null;
					CDadosCarregados.setPrintCommand(getErrorState(state), -503, "The file is not unicode!", "1.393", state.index);
					return;
				}
			} else if (encoding == 3) {
				buffer = new byte[3];
				ok = true;
				try {
					if (CDadosCarregados.openFiles[fileNumber].read(buffer) != 3)
						ok = false;
				} catch (Exception e) {
					ok = false;
					try {
						CDadosCarregados.openFiles[fileNumber].seek(0);
					} catch (Exception e2) {
					}
				}
				if (ok) {
					if (buffer[0] != (byte)0xEF || buffer[1] != (byte)0xBB || buffer[2] != (byte)0xBF) {
						try {
							CDadosCarregados.openFiles[fileNumber].seek(0);
						} catch (Exception e) {
						}
					}
				}
			}
		} else if (action == 2 || action == 3 && !isNeoFile) {
			if (encoding == 1) {
				try {
					CDadosCarregados.openFiles[fileNumber].writeChar(CUtil.swapBytes16(65279));
				} catch (Exception e) {
					try {
						CDadosCarregados.openFiles[fileNumber].close();
					} catch (Exception e2) {
					}
					CDadosCarregados.openFiles[fileNumber] = null;
					CDadosCarregados.setPrintCommand(getErrorState(state), -508, "Error writing unicode marker in file!\r\n" + e.getMessage(), "1.394", state.index);
					return;
				}
			}
		}
		if (action == 2) {
			try {
				// Truncation keeps the 2-byte marker just written for encoding 1 and empties a
				// single-byte file completely.
				if (encoding == 1) {
					CDadosCarregados.openFiles[fileNumber].setLength(2);
				} else if (encoding == 2) {
					CDadosCarregados.openFiles[fileNumber].setLength(0);
				} else if (encoding == 3) {
					CDadosCarregados.openFiles[fileNumber].setLength(3);
				}
			} catch (Exception e) {
				try {
					CDadosCarregados.openFiles[fileNumber].close();
				} catch (Exception e2) {
				}
				CDadosCarregados.openFiles[fileNumber] = null;
				CDadosCarregados.setPrintCommand(getErrorState(state), -508, "Error truncating file!\r\n" + e.getMessage(), "1.1658", state.index);
				return;
			}
		} else {
			try {
				if (action == 3) {
					if (CDadosCarregados.openFiles[fileNumber].length() > 0) {
						CDadosCarregados.openFiles[fileNumber].seek(CDadosCarregados.openFiles[fileNumber].length());
					}
				}
			} catch (Exception e) {
				try {
					CDadosCarregados.openFiles[fileNumber].close();
				} catch (Exception e2) {
				}
				CDadosCarregados.openFiles[fileNumber] = null;
				CDadosCarregados.setPrintCommand(getErrorState(state), -508, "Error positioning at the end of the file!\r\n" + e.getMessage(), "1.1662", state.index);
				return;
			}
		}
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}
	
	/**
	 * Reads from an open slot into dstVar. If a length is given it reads that many characters;
	 * otherwise it reads up to a delimiter. Reaching end of file before any character is read
	 * empties dstVar and reports -512.
	 */
	void readFromFile (StateSnapshot state) {
		int fileNumber;
		CMyToken tk;
		String buffer;
		String bufferLenVar;
		String dstVar;
		long dataType;
		int byteCount;
		String tmp;
		char c;
		int i;
		boolean showCharCodes = false;
		StringBuilder s;
		String s2;
		String s3;
		StringHolder strH;
		
		tk = new CMyToken(getParameter(state), argSeparator);
		
		fileNumber = CUtil.StringToInt(evaluateText(CUtil.unwrap("FILE(", tk.GetNextToken(), ")"), getVars(state)));
		dstVar = tk.GetNextToken();
		bufferLenVar = tk.GetNextToken();
		buffer = evaluateString(tk.GetNextToken(), getVars(state));
		dataType = CUtil.StringToLong(evaluateText(tk.GetNextToken(), getVars(state)));

		// With data type 1, control characters, double quotes and '<' are written as their decimal
		// code in angle brackets, so a tab becomes <9>.
		if (dataType == 1) {
			showCharCodes = true;
		} else {
			showCharCodes = false;
		}
		if (!bufferLenVar.equals("")) {
			// Read a given number of characters
			byteCount = CUtil.StringToInt(evaluateText(bufferLenVar, getVars(state)));
		} else {
			// buffer = delimiter to search for
			byteCount = 0;
			// In delimiter mode the buffer token is the delimiter, with escaped control characters
			// turned into real ones.
			buffer = CUtil.unescapeControlChars(buffer);
		}
		
		if (fileNumber < 1 || fileNumber > 10) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -510, "Invalid File Number!", "1.395", state.index);
			return;
		}
		fileNumber--;
		if (CDadosCarregados.openFiles[fileNumber] == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -511, "The file is not open!", "1.396", state.index);
			return;
		}
		
		s = new StringBuilder("");
		if (!bufferLenVar.equals("")) {
			i = 0;
			c = 0;
			if (CDadosCarregados.fileEncodings[fileNumber] == 3) {
				strH = new StringHolder("");
				// UTF-8 files are read in one chunk of byteCount by readUtf8Chunk; an empty result
				// means end of file.
				if (!CUtil.readUtf8Chunk(CDadosCarregados.openFiles[fileNumber], strH, byteCount)) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -507, "Eror reading file!", "1.1972", state.index);
					return;
				}
				if (strH.value.length() == 0) {
					form.SetTarget(dstVar, "", true, true, getVars(state));
					CDadosCarregados.setPrintCommand(getErrorState(state), -512, "End of file reached!", "1.1973", state.index);
					return;
				}
				if (showCharCodes) {
					s.append(CUtil.escapeControlChars(strH.value, false));
				} else {
					s.append(strH.value);
				}
			} else {
				// A short read is not an error: end of file after at least one character simply
				// ends the loop with what was read.
				while (i < byteCount) {
					try {
						if (CDadosCarregados.fileEncodings[fileNumber] == 1) {
							c = (char)CUtil.swapBytes16(CDadosCarregados.openFiles[fileNumber].readChar());
						} else if (CDadosCarregados.fileEncodings[fileNumber] == 2) {
							c = (char)CDadosCarregados.openFiles[fileNumber].readUnsignedByte();
						}
					} catch (EOFException e) {
						if (i == 0) {
							form.SetTarget(dstVar, "", true, true, getVars(state));
							CDadosCarregados.setPrintCommand(getErrorState(state), -512, "End of file reached!", "1.397", state.index);
							return;
						}
						break;
					} catch (IOException e) {
						CDadosCarregados.setPrintCommand(getErrorState(state), -507, "Eror reading file!\r\n" + e.getMessage(), "1.1659", state.index);
						return;
					}
					if (showCharCodes) {
						if (c < 32 || c == '"' || c == '<') {
							s.append("<").append(CUtil.intToString((int)c)).append(">");
						} else {
							s.append(String.valueOf(c));
						}
					} else {
						s.append(String.valueOf(c));
					}
					i++;
				}
			}
		} else {
			tmp = "";
			i = 0;
			c = 0;
			strH = new StringHolder("");
			// i counts how many delimiter characters have matched so far and tmp holds them. For
			// delimiter CR LF and input AB CR LF C the result is AB; the delimiter is consumed but
			// not returned, and the next read starts at C.
			while (i < buffer.length()) {
				try {
					if (CDadosCarregados.fileEncodings[fileNumber] == 1) {
						c = (char)CUtil.swapBytes16(CDadosCarregados.openFiles[fileNumber].readChar());
					} else if (CDadosCarregados.fileEncodings[fileNumber] == 2) {
						c = (char)CDadosCarregados.openFiles[fileNumber].readUnsignedByte();
					} else if (CDadosCarregados.fileEncodings[fileNumber] == 3) {
						// In delimiter mode UTF-8 input is decoded one character at a time, and an
						// empty chunk is turned into EOFException so it takes the same end-of-file
						// path as the other encodings.
						if (!CUtil.readUtf8Chunk(CDadosCarregados.openFiles[fileNumber], strH, 1)) {
							CDadosCarregados.setPrintCommand(getErrorState(state), -507, "Eror reading file!", "1.1974", state.index);
							return;
						}
						if (strH.value.length() == 0) {
							throw(new EOFException(""));
						}
						c = strH.value.charAt(0);
					}
				} catch (EOFException e) {
					if (s.length() == 0) {
						form.SetTarget(dstVar, "", true, true, getVars(state));
						CDadosCarregados.setPrintCommand(getErrorState(state), -512, "End of file reached!", "1.398", state.index);
						return;
					}
					// A partly matched delimiter at end of file is kept as ordinary text.
					s.append(tmp);
					break;
				} catch (IOException e) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -507, "Eror reading file!\r\n" + e.getMessage(), "1.1660", state.index);
					return;
				}
				if (buffer.charAt(i) == c) {
					tmp = tmp + String.valueOf(buffer.charAt(i));
					i++;
				} else {
					// A mismatch returns the partly matched delimiter characters to the output
					// ahead of the character just read.
					s.append(tmp);
					tmp = "";
					if (showCharCodes) {
						if (c < 32 || c == '"' || c == '<') {
							s.append("<").append(CUtil.intToString((int)c)).append(">");
						} else {
							s.append(String.valueOf(c));
						}
					} else {
						s.append(String.valueOf(c));
					}
				}
			}
		}
		s2 = s.toString();
		s3 = s2;
		form.SetTarget(dstVar, s3, true, true, getVars(state));
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Writes the evaluated mode text followed by the buffer to an open slot, encoding them by the
	 * slot's recorded encoding. With command 1 the mode text has its escape sequences unescaped as
	 * well.
	 */
	void writeToFile (StateSnapshot state) {
		int fileNumber;
		CMyToken tk;
		String buffer;
		String mode;
		int cmd;
		String tmp;
		boolean fromHexCodes;
		
		tk = new CMyToken(getParameter(state), argSeparator);
		
		fileNumber = CUtil.StringToInt(evaluateText(CUtil.unwrap("FILE(", tk.GetNextToken(), ")"), getVars(state)));
		mode = evaluateString(tk.GetNextToken(), getVars(state));
		buffer = evaluateString(tk.GetNextToken(), getVars(state));
		buffer = CUtil.unescapeControlChars(buffer);
		cmd = CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(state)));
		fromHexCodes = (cmd == 1);
		if (fileNumber < 1 || fileNumber > 10) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -510, "Invalid File Number!", "1.399", state.index);
			return;
		}
		fileNumber--;
		if (CDadosCarregados.openFiles[fileNumber] == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -511, "The file is not open!", "1.400", state.index);
			return;
		}

		if (fromHexCodes) {
			tmp = CUtil.unescapeControlChars(mode);		
		} else {
			tmp = mode;
		}
		tmp = tmp + buffer;

		// writeChars writes each character as two bytes after swapStringBytes, while writeBytes
		// keeps only the low byte of each character.
		if (CDadosCarregados.fileEncodings[fileNumber] == 1) {
			try {
				CDadosCarregados.openFiles[fileNumber].writeChars(CUtil.swapStringBytes(tmp));
			} catch (Exception e) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -508, "Error writing to file!\r\n" + e.getMessage(), "1.401", state.index);
				return;
			}
		} else if (CDadosCarregados.fileEncodings[fileNumber] == 2) {
			try {
				CDadosCarregados.openFiles[fileNumber].writeBytes(tmp);
			} catch (Exception e) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -508, "Error writing to file!\r\n" + e.getMessage(), "1.402", state.index);
				return;
			}
		} else if (CDadosCarregados.fileEncodings[fileNumber] == 3) {
			try {
				byte[] fileByteCodes = CUtil.stringToUtf8Bytes(tmp);
				CDadosCarregados.openFiles[fileNumber].write(fileByteCodes);
			} catch (Exception e) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -508, "Error writing to file!\r\n" + e.getMessage(), "1.1971", state.index);
				return;
			}
		}
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Closes a slot and frees it for reuse.
	 */
	void closeFile (StateSnapshot state) {
		int fileNumber;
		
		fileNumber = CUtil.StringToInt(evaluateText(CUtil.unwrap("FILE(", getParameter(state), ")"), getVars(state)));
		if (fileNumber < 1 || fileNumber > 10) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -510, "Invalid File Number!", "1.403", state.index);
			return;
		}
		fileNumber--;
		if (CDadosCarregados.openFiles[fileNumber] == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -511, "The file is not open!", "1.404", state.index);
			return;
		}
		try {
			CDadosCarregados.openFiles[fileNumber].close();
		} catch (IOException e) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -504, "Error closing file!\r\n" + e.getMessage(), "1.405", state.index);
			// The slot is cleared even when close fails, so later calls on it report -511 instead
			// of retrying.
			CDadosCarregados.openFiles[fileNumber] = null;
			return;
		}
		CDadosCarregados.openFiles[fileNumber] = null;
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Deletes a file or directory; both branches call delete and differ only in their message.
	 * File.delete removes only an empty directory.
	 */
	void deleteFile (StateSnapshot state) {
		String fileName;
		File f;

		fileName = evaluateString(getParameter(state), getVars(state));
		fileName = fileName.replace('\\', '/');
		f = new File(fileName);
		if (f.isDirectory()) {
			if (!f.delete()) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -516, "Error deleting directory!", "1.406", state.index);
				return;
			}
		} else {
			if (!f.delete()) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -516, "Error deleting file!", "1.407", state.index);
				return;
			}
		}
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Backslashes in both names become forward slashes before renaming; renameTo returning false
	 * is reported as -514.
	 */
	void renameFile (StateSnapshot state) {
		CMyToken tk;
		String oldName;
		String newName;
		File f;
		
		tk = new CMyToken(getParameter(state), argSeparator);

		oldName = evaluateString(tk.GetNextToken(), getVars(state));
		newName = evaluateString(tk.GetNextToken(), getVars(state));
		oldName = oldName.replace('\\', '/');
		newName = newName.replace('\\', '/');
		f = new File(oldName);
		if (!f.renameTo(new File(newName))) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -514, "Error renaming file!", "1.408", state.index);
			return;
		}
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * mkdirs also returns false when the directory already exists, so that case is reported as
	 * -515.
	 */
	void createDirectory (StateSnapshot state) {
		String dirName;
		File dir;
		
		dirName = evaluateString(getParameter(state), getVars(state));
		dirName = dirName.replace('\\', '/');
		dir = new File(dirName);
		if (!dir.mkdirs()) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -515, "Error creating directory!", "1.446", state.index);
			return;
		}
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Splits path at its last '/' into a directory and a wildcard pattern and lists that
	 * directory. Names are appended to fileListH, prefixed with relPath, and the shared counter
	 * filesFound grows across all recursive calls. A directory that cannot be listed counts as
	 * empty.
	 */
	boolean listFilesRecursive (IntHolder filesFound, StringHolder fileListH, String path, String relPath, int filter, String separator, int stateIdx) {
		String dir;
		String filePat;
		String regex;
		File f;
		int i;
		int k;
		boolean match;
		
		k = path.lastIndexOf('/');
		if (k < 0) {
			dir = "";
			filePat = path;
		} else {
			dir = CUtil.left(path, k);
			filePat = CUtil.substringFrom(path, k + 1);
		}
		f = new File(dir);
		File[] files = f.listFiles();
		if (files == null) {
			return(true);
		}
		// Turn the wildcard pattern into a regular expression
		regex = filePat.replace("?", ".?");
		regex = regex.replace("*", ".*?");
		for (i=0;i < files.length;i++) {
			if (files[i].getName().equals(".") || files[i].getName().equals(".."))
				continue;
			try {
				// A pattern that is not a valid expression throws here, and the entry is skipped
				// instead of failing the listing.
				match = files[i].getName().matches(regex);
			} catch (Exception e) {
				continue;
			}
			if (match) {				
				match = false;
				if (files[i].isDirectory()) {
					// Filters 3 and 4 list only directories; every other value lists only files.
					if (filter == 3 || filter == 4) {
						match = true;
					}
				} else {
					if (!(filter == 3 || filter == 4)) {
						match = true;
					}
				}
				if (match) {
					filesFound.value++;
					// The separator goes only between entries, so one match yields its name alone.
					if (filesFound.value == 1) {
						fileListH.value = relPath + files[i].getName();
					} else {
						fileListH.value += separator + relPath + files[i].getName();
					}
				}
			}
		}
		// Filters 2 and 4 stay in the given directory. The others descend into every subdirectory,
		// matched or not, with the same pattern and a longer relative prefix.
		if (filter != 2 && filter != 4) {
			for (i=0;i < files.length;i++) {
				if (files[i].getName().equals(".") || files[i].getName().equals(".."))
					continue;
				if (files[i].isDirectory()) {
					if (!listFilesRecursive(filesFound, fileListH, dir + "/" + files[i].getName() + "/" + filePat, relPath + files[i].getName() + "/", filter, separator, stateIdx)) {
						return(false);
					}
				}
			}			
		}
		return(true);
	}
	
	/**
	 * Lists files or directories matching a wildcard path. It stores the names joined by a
	 * separator in one variable and their count in another, with a carriage return as the default
	 * separator.
	 */
	void listDirectory (StateSnapshot state) {
		String path;
		int filter;
		String targetStr;
		String targetInt;
		String separator;
		String tmp;
		StringHolder fileListH;
		CMyToken tk;
		IntHolder filesFound;
		
		tk = new CMyToken(getParameter(state), argSeparator);
		path = evaluateString(tk.GetNextToken(), getVars(state));
		filter = CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(state)));
		targetStr = tk.GetNextToken();
		targetInt = tk.GetNextToken();
		separator = CUtil.unescapeControlChars(evaluateString(tk.GetNextToken(), getVars(state)));
		if (separator.equals("")) {
			separator = "\r";
		}
		fileListH = new StringHolder("");
		filesFound = new IntHolder(0);
		tmp = path.replace('\\', '/');
		if (tmp.endsWith("/"))
			tmp = tmp + "*";
		if (!listFilesRecursive(filesFound, fileListH, tmp, "", filter, separator, state.index))
			return;
		// Forward slashes in the result become backslashes, so a match in subfolder sub is
		// returned as sub\a.txt.
		fileListH.value = fileListH.value.replace('/', '\\');
		form.SetTarget(targetStr, fileListH.value, true, true, getVars(state));
		form.SetTarget(targetInt, CUtil.intToString(filesFound.value), true, false, getVars(state));
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}
}
