package com.milerel.kclientlibv40;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Handler;
import android.text.ClipboardManager;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Calendar;

public class ViewUpdater {
	static final String argSeparator = CDadosCarregados.startOfTextChar;
	CMyFormDlg form;
	ConnectionState helper;
	boolean pending = false;
	Handler handler;
	
	void readFileIntoTarget(final ScriptCommand b)
	{
		CMyToken trd = new CMyToken(this.getParameter(b), argSeparator);
		String sArg = evaluateString(trd.GetNextToken(), getVars(b));
		String targetName = trd.GetNextToken();
		String sNumericEncoding = evaluateText(trd.GetNextToken(), getVars(b));
		int numericEncoding = CUtil.StringToInt(sNumericEncoding);
		String sRemoveControlChars = evaluateText(trd.GetNextToken(), getVars(b));
		int removeControlChars = CUtil.StringToInt(sRemoveControlChars);
		boolean doRemoveControlChars = (removeControlChars == 1);
		
		if  ((numericEncoding != 1) && (numericEncoding != 3))
			numericEncoding = 2;
		
		sArg = sArg.replace('\\', '/');
		
		long fileLen = CUtil.fileLength(sArg);
		RandomAccessFile rdaFile = null;
		
		try {
			rdaFile = new RandomAccessFile(sArg, "r");
		} catch (Exception err) {
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -503, "Error opening file!\r\n" + err.getMessage(), "1.1538", b.index);
			return;
		}
		
		char b_;
		int i;
		byte[] buf;
		String s = "";
		char[] ca;
		byte[] ba;
		char ch;
		
		if (numericEncoding == 1)
		{
			// UNICODE.
			try {
				ch = rdaFile.readChar();
				b_ = (char)CUtil.swapBytes16(ch);
				if (b_ != (char)0xfeff)
				{
					try {
						rdaFile.close();
					} catch (Exception err) {}
					CDadosCarregados.setPrintCommand(this.getErrorState(b), -503, "The file is not unicode!", "1.1539", b.index);
					return;
				}
			} catch (Exception err) {
				CDadosCarregados.setPrintCommand(this.getErrorState(b), -507, "Error reading data from file!\r\n" + err.getMessage(), "1.1888", b.index);
				return;
			}
			fileLen -= 2;
			if (fileLen > 1)
			{
				ca = new char[(int)fileLen / 2];
				for (i = 0; i < ca.length; i++)
				{
					try {
						char ch2 = rdaFile.readChar();
						ch2 = (char)CUtil.swapBytes16(ch2);
						ca[i] = ch2;
					} catch (Exception err) {
						try {
							rdaFile.close();
						} catch (Exception err2) {}
						CDadosCarregados.setPrintCommand(this.getErrorState(b), -507, "Error reading data from file!\r\n" + err.getMessage(), "1.1540", b.index);
						return;
					}
				}
				s = String.valueOf(ca);
			}
		}
		else if (numericEncoding == 2)
		{
			// ANSI.
			buf = new byte[(int)fileLen];
			try
			{
				rdaFile.readFully(buf, 0, (int)fileLen);
			}
			catch (Exception err)
			{
				try {
					rdaFile.close();
				}
				catch (Exception err2) {}
				CDadosCarregados.setPrintCommand(this.getErrorState(b), -507, "Error reading data from file!\r\n" + err.getMessage(), "1.1661", b.index);
				return;
			}
			s = CUtil.bytesToString(buf, (int)fileLen);
		}
		if (numericEncoding == 3)
		{
			// UTF-8.
			ba = new byte[3];
			try
			{
				// check if UTF-8 preamble present
				int bRead = rdaFile.read(ba);
				if ((bRead == 3) && (ba[0] == (byte)0xef) &&(ba[1] == (byte)0xbb) &&(ba[2] == (byte)0xbf)) {
					fileLen -= 3;
				}
				else {
					// seek back
					try {
						rdaFile.seek(0);
					}
					catch (Exception err) {}
				}
			}
			catch (Exception err)
			{
				CDadosCarregados.setPrintCommand(this.getErrorState(b), -507, "Error reading data from file!\r\n" + err.getMessage(), "1.1967", b.index);
				return;
			}

			if (fileLen > 1)
			{
				buf = new byte[(int)fileLen];
				try
				{
					rdaFile.readFully(buf, 0, (int)fileLen);
				}
				catch (Exception err)
				{
					try {
						rdaFile.close();
					}
					catch (Exception err2) {}
					CDadosCarregados.setPrintCommand(this.getErrorState(b), -507, "Error reading data from file!\r\n" + err.getMessage(), "1.1968", b.index);
					return;
				}
				s = CUtil.utf8BytesToStringLength(buf, (int)fileLen);
			}
		}
		try {
			rdaFile.close();
		} catch (Exception err) {}
		
		if (doRemoveControlChars) {
			s = CUtil.escapeControlChars(s, false);
		}
		this.form.SetTarget(targetName, s, true, true, getVars(b));
		
		CDadosCarregados.clearPrintCommand(this.getErrorState(b));
	}

	
	void writeFileFromSource(final ScriptCommand b)
	{
		CMyToken trd = new CMyToken(this.getParameter(b), argSeparator);
		String sArg = evaluateString(trd.GetNextToken(), getVars(b));
		String sSrc = evaluateString(trd.GetNextToken(), getVars(b));
		String sNumericEncoding = evaluateText(trd.GetNextToken(), getVars(b));
		int numericEncoding = CUtil.StringToInt(sNumericEncoding);
		String sAddControlChars = evaluateText(trd.GetNextToken(), getVars(b));
		int addControlChars = CUtil.StringToInt(sAddControlChars);
		boolean doAddControlChars = (addControlChars == 1);
		
		if  ((numericEncoding != 1) && (numericEncoding != 3))
			numericEncoding = 2;
		
		sArg = CUtil.normalizePath(sArg);
		
		File fl = new File(sArg);
		try {
			fl.getParentFile().mkdirs();
		} catch (Exception err) {}
		try {
			fl.delete();
		} catch (Exception err) {}
		
		RandomAccessFile rdaFile = null;
		
		try {
			rdaFile = new RandomAccessFile(sArg, "rws");
		} catch (Exception err) {
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -503, "Error opening file!\r\n" + err.getMessage(), "1.1541", b.index);
			return;
		}
		
		if (doAddControlChars) {
			sSrc = CUtil.unescapeControlChars(sSrc);
		}

		if (numericEncoding == 1)
		{
			// UNICODE.
			try
			{
				rdaFile.writeChar(CUtil.swapBytes16(0xfeff)); // L"\xfeff" is the byte order mark
			}
			catch (Exception err)
			{
				CDadosCarregados.setPrintCommand(this.getErrorState(b), -508, "Error writing unicode marker in file!\r\n" + err.getMessage(), "1.1542", b.index);
				try {
					rdaFile.close();
				} catch (Exception err2) {}
				return;
			}
			try
			{
				rdaFile.writeChars(CUtil.swapStringBytes(sSrc));
			}
			catch (Exception err)
			{
				CDadosCarregados.setPrintCommand(this.getErrorState(b), -508, "Error writing data to file!\r\n" + err.getMessage(), "1.1543", b.index);
				try {
					rdaFile.close();
				} catch (Exception err2) {}
				return;
			}
		}
		else if (numericEncoding == 2)
		{
			// ANSI.
			try
			{
				rdaFile.writeBytes(sSrc);
			}
			catch (Exception err)
			{
				CDadosCarregados.setPrintCommand(this.getErrorState(b), -508, "Error writing data to file!\r\n" + err.getMessage(), "1.1544", b.index);
				try {
					rdaFile.close();
				} catch (Exception err2) {}
				return;
			}
		}
		else if (numericEncoding == 3) {
			// UTF-8.
			try
			{
				rdaFile.write(CUtil.stringToUtf8Bytes(sSrc));
			}
			catch (Exception err)
			{
				CDadosCarregados.setPrintCommand(this.getErrorState(b), -508, "Error writing data to file!\r\n" + err.getMessage(), "1.1966", b.index);
				try {
					rdaFile.close();
				} catch (Exception err2) {}
				return;
			}
		}
		try {
			rdaFile.close();
		} catch (Exception err) {}
		
		CDadosCarregados.clearPrintCommand(this.getErrorState(b));
	}

	void checkFileExists(final ScriptCommand b)
	{
		CMyToken trd = new CMyToken(this.getParameter(b), argSeparator);
		String s = evaluateString(trd.GetNextToken(), getVars(b));
		s = CUtil.normalizePath(s);
		String targetName = trd.GetNextToken();
		
		File fl = new File(s);
		this.form.SetTarget(targetName, (fl.exists() ? "1" : "0"), false, false, getVars(b));
	}
	
	void setSystemDate(final ScriptCommand b)
	{
		String dt = evaluateString(this.getParameter(b), getVars(b));

		try {
			Calendar c = Calendar.getInstance();
			// Calendar months are zero-based
			c.set(CUtil.StringToInt(CUtil.left(dt, 4)), CUtil.StringToInt(CUtil.mid(dt, 4, 2)) - 1, CUtil.StringToInt(CUtil.mid(dt, 6, 2)));
			AlarmManager am = (AlarmManager) form.getSystemService(Context.ALARM_SERVICE);
			if (am == null)
			{
				CDadosCarregados.setPrintCommand(this.getErrorState(b), -1, "Error retrieving AlarmManager from ALARM_SERVICE!", "1.433", b.index);
				return;
			}
			am.setTime(c.getTimeInMillis());
			
		} catch (Exception err) {
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -1, "Error setting system date!\r\n" + err.getMessage(), "1.1748", b.index);
			return;
		}

		CDadosCarregados.clearPrintCommand(this.getErrorState(b));
	}

	void setSystemTime(final ScriptCommand b)
	{
		String tm = evaluateString(this.getParameter(b), getVars(b));
		tm = CUtil.left(tm + "000000", 6);

		try {
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, CUtil.StringToInt(CUtil.left(tm, 2)));
			c.set(Calendar.MINUTE, CUtil.StringToInt(CUtil.mid(tm, 2, 2)));
			c.set(Calendar.SECOND, CUtil.StringToInt(CUtil.mid(tm, 4, 2)));
			AlarmManager am = (AlarmManager) form.getSystemService(Context.ALARM_SERVICE);
			if (am == null)
			{
				CDadosCarregados.setPrintCommand(this.getErrorState(b), -1, "Error retrieving AlarmManager from ALARM_SERVICE!", "1.434", b.index);
				return;
			}
			am.setTime(c.getTimeInMillis());
		} catch (Exception err) {
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -1, "Error setting system time!\r\n" + err.getMessage(), "1.1749", b.index);
			return;
		}

		CDadosCarregados.clearPrintCommand(this.getErrorState(b));
	}
	
	
	void updateDatabaseConnection(final ScriptCommand b)
	{
		CMyToken trd = new CMyToken(this.getParameter(b), argSeparator);
		String databaseConnectionID = CUtil.extractBetween("DBPRF(", trd.GetNextToken(), ")");
		String sDatabaseConnectionParameter = trd.GetNextToken();
		int databaseConnectionParameter = CUtil.StringToInt(sDatabaseConnectionParameter);
		String value = trd.GetNextToken();
		String projectID = CUtil.extractBetween("PRJ(", trd.GetNextToken(), ")");
		String pfx = "";
		if (!projectID.equals(""))
		{
			if (projectID.equals(CDadosCarregados.tempPath))
				pfx = "";
			else
				pfx = projectID + ".";
		}
		else {
			pfx = this.getSubProjectPrefix(b);
		}
		String columnName = "";
		
		if ((databaseConnectionParameter == 3) || (databaseConnectionParameter == 8))
			// stored encoded
			value = CUtil.additiveDecode(value, CDadosCarregados.userName, true);
		
		value = evaluateString(value, getVars(b));
		
		if ((databaseConnectionParameter == 3) || (databaseConnectionParameter == 8))
			// stored encoded
			value = CUtil.additiveEncode(value, CDadosCarregados.userName, true);
		
		String sql = "Select ODBNOM From " + pfx + "MFODB Where ODBIDP = " + databaseConnectionID;
		
		DbCursor topCursor = new DbCursor(CDadosCarregados.mainDatabase);
		if (!topCursor.execute(sql))
		{
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -401, "Error reading data base connection profile configuration!\r\n" + topCursor.errorMessage, "1.454", b.index);
			topCursor.freeTable();
			return;
		}
		
		topCursor.moveToFirst();
		if (topCursor.isAtEnd())
		{
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -402, "Data base connection profile configuration not found!", "1.455", b.index);
			topCursor.freeTable();
			return;
		}	
		
		if (databaseConnectionParameter == 1)
			// database connection ODBC name / server
			columnName = "ODBODB";
		else if (databaseConnectionParameter == 2)
			columnName = "ODBOUS";
		else if (databaseConnectionParameter == 3)
			columnName = "ODBOPW";
		else if (databaseConnectionParameter == 4)
			columnName = "ODBDBN";
		else if (databaseConnectionParameter == 5)
			columnName = "ODBPTH";
		else if (databaseConnectionParameter == 6)
			columnName = "ODBPRF";
		else if (databaseConnectionParameter == 7)
			columnName = "ODBPRT";
		else if (databaseConnectionParameter == 8)
			columnName = "ODBCST";
		else
		{
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -6, "Invalid Parameter Specified!", "1.456", b.index);
		}
		
		if ((databaseConnectionParameter == 1) && value.equals(""))
		{
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -6, "Invalid Parameter Specified! ODBC Name / Server can't be set to empty!", "1.1276", b.index);
			topCursor.freeTable();
			return;
		}
		
		sql = "Update " + pfx + "MFODB Set " + columnName + "='" + value.replace("'", "''") + "' Where ODBIDP = " + databaseConnectionID;
		if (!topCursor.execute(sql))
		{
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -103, "Error updating data base connection profile configuration!\r\n" + topCursor.errorMessage, "1.457", b.index);
			topCursor.freeTable();
			return;
		}
		
		if (!topCursor.commitTransaction())
		{
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -106, "Error commiting transaction!\r\n" + topCursor.errorMessage, "1.458", b.index);
			topCursor.freeTable();
			return;
		}
		
		if (!topCursor.beginExclusiveTransaction())
		{
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -105, "Error initializing exclusive transaction on project database!\r\n" + topCursor.errorMessage, "1.459", b.index);
			topCursor.freeTable();
			return;
		}
		
		StringHolder dt = new StringHolder("");
		StringHolder tm = new StringHolder("");
		CUtil.fillNowDateTime(dt, tm);
		CDadosCarregados.dbConfigTimestamp = dt.value + tm.value;
		
		CDadosCarregados.clearPrintCommand(this.getErrorState(b));
		
		topCursor.freeTable();
	}
	
	void readDatabaseConnection(final ScriptCommand b)
	{
		CMyToken trd = new CMyToken(this.getParameter(b), argSeparator);
		String databaseConnectionID = CUtil.extractBetween("DBPRF(", trd.GetNextToken(), ")");
		String sDatabaseConnectionParameter = trd.GetNextToken();
		int databaseConnectionParameter = CUtil.StringToInt(sDatabaseConnectionParameter);
		String targetName = trd.GetNextToken();
		String projectID = CUtil.extractBetween("PRJ(", trd.GetNextToken(), ")");
		String pfx = "";
		if (!projectID.equals(""))
		{
			if (projectID.equals(CDadosCarregados.tempPath))
				pfx = "";
			else
				pfx = projectID + ".";
		}
		else {
			pfx = this.getSubProjectPrefix(b);
		}
		String columnName = "";
		
		if (databaseConnectionParameter == 1)
			// database connection ODBC name / server
			columnName = "ODBODB";
		else if (databaseConnectionParameter == 2)
			columnName = "ODBOUS";
		else if (databaseConnectionParameter == 3)
			columnName = "ODBOPW";
		else if (databaseConnectionParameter == 4)
			columnName = "ODBDBN";
		else if (databaseConnectionParameter == 5)
			columnName = "ODBPTH";
		else if (databaseConnectionParameter == 6)
			columnName = "ODBPRF";
		else if (databaseConnectionParameter == 7)
			columnName = "ODBPRT";
		else if (databaseConnectionParameter == 8)
			columnName = "ODBCST";
		else
		{
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -6, "Invalid Parameter Specified!", "1.1172", b.index);
		}
		
		String sql = "Select ODBNOM, " + columnName + " From " + pfx + "MFODB Where ODBIDP = " + databaseConnectionID;
		
		DbCursor topCursor = new DbCursor(CDadosCarregados.mainDatabase);
		if (!topCursor.execute(sql))
		{
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -401, "Error reading data base connection profile configuration!\r\n" + topCursor.errorMessage, "1.1173", b.index);
			topCursor.freeTable();
			return;
		}
		
		topCursor.moveToFirst();
		if (topCursor.isAtEnd())
		{
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -402, "Data base connection profile configuration not found!", "1.455", b.index);
			topCursor.freeTable();
			return;
		}	
		
		String value = topCursor.getString(1);
		if ((databaseConnectionParameter == 3) || (databaseConnectionParameter == 8))
			// stored encoded
			value = CUtil.additiveDecode(value, CDadosCarregados.userName, true);
		
		this.form.SetTarget(targetName, value, true, true, getVars(b));
		
		CDadosCarregados.clearPrintCommand(this.getErrorState(b));
		
		topCursor.freeTable();
	}
	
	void updatePrinterConfig(final ScriptCommand b)
	{
		CMyToken trd = new CMyToken(this.getParameter(b), argSeparator);
		String printerID = CUtil.extractBetween("PRT(", trd.GetNextToken(), ")");
		String sPrinterParameter = trd.GetNextToken();
		int printerParameter = CUtil.StringToInt(sPrinterParameter);
		String value = trd.GetNextToken();
		String projectID = CUtil.extractBetween("PRJ(", trd.GetNextToken(), ")");
		String pfx = "";
		if (!projectID.equals(""))
		{
			if (projectID.equals(CDadosCarregados.tempPath))
				pfx = "";
			else
				pfx = projectID + ".";
		}
		else {
			pfx = this.getSubProjectPrefix(b);
		}
		String columnName = "";
		boolean needEncode = printerParameter == 17 || printerParameter == 6;
		
		if (needEncode) {
			value = evaluateString(value, getVars(b));
		}
		else {
			value = evaluateText(value, getVars(b));
			if (value.equals(""))
				value = "0";
		}
		
		String sql = "Select PRTNOM From " + pfx + "MFPRT Where PRTNUM = " + printerID;
		
		DbCursor topCursor = new DbCursor(CDadosCarregados.mainDatabase);
		if (!topCursor.execute(sql))
		{
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -413, "Error reading printer configuration!\r\n" + topCursor.errorMessage, "1.509", b.index);
			topCursor.freeTable();
			return;
		}
		
		topCursor.moveToFirst();
		if (topCursor.isAtEnd())
		{
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -414, "Printer configuration not found on the data base!", "1.510", b.index);
			topCursor.freeTable();
			return;
		}
		
		if (printerParameter == 14)
			columnName = "PRTPRT";
		else if (printerParameter == 15)
			columnName = "PRTCTP";
		else if (printerParameter == 1)
			columnName = "PRTCOM";
		else if (printerParameter == 2)
			columnName = "PRTBDR";
		else if (printerParameter == 4)
			columnName = "PRTDTB";
		else if (printerParameter == 5)
			columnName = "PRTSTB";
		else if (printerParameter == 3)
			columnName = "PRTPAR";
		else if (printerParameter == 13)
			columnName = "PRTTMW";
		else if (printerParameter == 6)
			columnName = "PRTSRV";
		else if (printerParameter == 16)
			columnName = "PRTMIS";
		else if (printerParameter == 17)
			columnName = "PRTACL";

		// text columns are quoted; the ACL is written into its first two characters
		if ((printerParameter != 14) && (printerParameter != 6)) {
			if (printerParameter == 17) {
				value = "SetString(PRTACL,0,'" + value.replace("'", "''") + "',2)";
			}
			else if (!isNumericLiteral(value)) {
				CDadosCarregados.setPrintCommand(this.getErrorState(b), -103, "Error updating printer configuration!\r\nInvalid numeric value!", "1.511", b.index);
				topCursor.freeTable();
				return;
			}
		}
		else {
			value = "'" + value.replace("'", "''") + "'";
		}
			
		sql = "Update " + pfx + "MFPRT Set " + columnName + "=" + value + " Where PRTNUM = " + printerID;
		
		if (!topCursor.execute(sql))
		{
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -103, "Error updating printer configuration!\r\n" + topCursor.errorMessage, "1.511", b.index);
			topCursor.freeTable();
			return;
		}
		
		if (!topCursor.commitTransaction())
		{
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -106, "Error commiting transaction!\r\n" + topCursor.errorMessage, "1.512", b.index);
			topCursor.freeTable();
			return;
		}
		
		if (!topCursor.beginExclusiveTransaction())
		{
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -105, "Error initializing exclusive transaction on project database!\r\n" + topCursor.errorMessage, "1.513", b.index);
			topCursor.freeTable();
			return;
		}
		
		CDadosCarregados.clearPrintCommand(this.getErrorState(b));
		
		topCursor.freeTable();
	}
	
	private static boolean isNumericLiteral(String v)
	{
		return v != null && v.trim().matches("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)");
	}
	
	void readPrinterConfig(final ScriptCommand b)
	{
		CMyToken trd = new CMyToken(this.getParameter(b), argSeparator);
		String printerID = CUtil.extractBetween("PRT(", trd.GetNextToken(), ")");
		String sPrinterParameter = trd.GetNextToken();
		int printerParameter = CUtil.StringToInt(sPrinterParameter);
		String targetName = trd.GetNextToken();
		String projectID = CUtil.extractBetween("PRJ(", trd.GetNextToken(), ")");
		String pfx = "";
		if (!projectID.equals(""))
		{
			if (projectID.equals(CDadosCarregados.tempPath))
				pfx = "";
			else
				pfx = projectID + ".";
		}
		else {
			pfx = this.getSubProjectPrefix(b);
		}
		String columnName = "";
		boolean needEncode = printerParameter == 17 || printerParameter == 6;
		
		if (printerParameter == 14)
			columnName = "PRTPRT";
		else if (printerParameter == 15)
			columnName = "PRTCTP";
		else if (printerParameter == 1)
			columnName = "PRTCOM";
		else if (printerParameter == 2)
			columnName = "PRTBDR";
		else if (printerParameter == 4)
			columnName = "PRTDTB";
		else if (printerParameter == 5)
			columnName = "PRTSTB";
		else if (printerParameter == 3)
			columnName = "PRTPAR";
		else if (printerParameter == 13)
			columnName = "PRTTMW";
		else if (printerParameter == 6)
			columnName = "PRTSRV";
		else if (printerParameter == 16)
			columnName = "PRTMIS";
		else if (printerParameter == 17)
			columnName = "ExtractString(PRTACL,0,2)";
		
		String sql = "Select PRTNOM, " + columnName + " From " + pfx + "MFPRT Where PRTNUM = " + printerID;
		
		DbCursor topCursor = new DbCursor(CDadosCarregados.mainDatabase);
		if (!topCursor.execute(sql))
		{
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -413, "Error reading printer configuration!\r\n" + topCursor.errorMessage, "1.1174", b.index);
			topCursor.freeTable();
			return;
		}
		
		topCursor.moveToFirst();
		if (topCursor.isAtEnd())
		{
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -414, "Printer configuration not found on the data base!", "1.1175", b.index);
			topCursor.freeTable();
			return;
		}
		
		String value = topCursor.getString(1);
		
		this.form.SetTarget(targetName, value, true, needEncode, getVars(b));
		
		CDadosCarregados.clearPrintCommand(this.getErrorState(b));
		
		topCursor.freeTable();
	}
	
	void copyToClipboard(final ScriptCommand b)
	{
		CMyToken trd = new CMyToken(this.getParameter(b), argSeparator);
		final String s = this.evaluateString(trd.GetNextToken(), getVars(b));
		String sOption = evaluateText(trd.GetNextToken(), getVars(b));
		int option = CUtil.StringToInt(sOption);
		Refreshable upd = new Refreshable() {
			@Override
			public void refresh() {
				@SuppressWarnings("deprecation")
				final ClipboardManager cbm = (ClipboardManager)form.getSystemService(Context.CLIPBOARD_SERVICE);
				if (cbm == null) {
					CDadosCarregados.setPrintCommand(getErrorState(b), -1, "Error retrieving clipboard manager service!", "1.1101", b.index);
					return;
				}
				cbm.setText(s);
			}
		};
		CUtil.runOnUiThread(true, this.handler, upd);

		CDadosCarregados.clearPrintCommand(this.getErrorState(b));
	}
	
	void pasteFromClipboard(final ScriptCommand topCommand)
	{
		Refreshable upd = new Refreshable() {
			@Override
			public void refresh() {
				String s = "";
				String targetName = getParameter(topCommand);
				@SuppressWarnings("deprecation")
				final ClipboardManager cbm = (ClipboardManager)form.getSystemService(Context.CLIPBOARD_SERVICE);
				if (cbm == null) {
					CDadosCarregados.setPrintCommand(getErrorState(topCommand), -1, "Error retrieving clipboard manager service!", "1.1108", topCommand.index);
					return;
				}
				CharSequence cs = cbm.getText();
				if (cs != null)
					s = cs.toString();
				form.SetTarget(targetName, s, true, true, getVars(topCommand));
			}
		};
		CUtil.runOnUiThread(true, this.handler, upd);

		CDadosCarregados.clearPrintCommand(this.getErrorState(topCommand));
	}
	
	void setTargetDecoded(final ScriptCommand b)
	{
		CMyToken trd = new CMyToken(this.getParameter(b), argSeparator);
		String targetName = trd.GetNextToken();
		String s = this.evaluateString(trd.GetNextToken(), getVars(b));
		s = CUtil.deviceIdChecksum(s);
		this.form.SetTarget(targetName, s, true, true, getVars(b));
	}
	
	void executeSqlUpdate(final ScriptCommand b)
	{
		DbCursor cursor = new DbCursor(CDadosCarregados.attachmentDatabase);
		String sql = "";
		CMyToken trd = new CMyToken(this.getParameter(b), argSeparator);
		
		String formatVersion = trd.GetNextToken();
		String tableName = CUtil.extractBetween("TBL(", trd.GetNextToken(), ")");
		String syncFlag = trd.GetNextToken();
		String condExpr = CUtil.trimSpaces(trd.GetNextToken());
		
		syncFlag = syncFlag.equals("1") ? "Y" : "N";
		
		sql = "Update  \"" + tableName + "\" Set M_SYN  = '" + syncFlag + "' ";
		
		if (!condExpr.equals(""))
		{
			if (formatVersion.equals("2.4"))
			{
				sql += " Where ";
				sql += this.helper.toSqlCondition(condExpr, null, true, false, "", getVars(b));
			}
			else {
				condExpr = evaluateString(condExpr, getVars(b));
				if (!condExpr.equals(""))
					sql += " Where " + condExpr;
			}
		}
		
		if (!cursor.execute(sql))
		{
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -103, "Error executing an SQL query!\r\n" + cursor.errorMessage, "1.460", b.index);
			cursor.freeTable();
			return;
		}
		
		CDadosCarregados.clearPrintCommand(this.getErrorState(b));
		
		cursor.freeTable();
	}

	void dispose(int kCode)
	{
		CUtil.keepScreenAwake(this.form);
	}
}
