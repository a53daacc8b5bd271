/*
 * Carries out a group of script commands for a form: attaching and detaching SQLite databases,
 * hashing or enciphering text and files, setting the screen orientation, reading screen, touch,
 * Wi-Fi and network details, and driving remote file copy, move, search, existence and attribute
 * queries through SyncEngine. Every command method takes a StateSnapshot, splits getParameter(b1)
 * on argSeparator and reads its arguments in a fixed order, evaluating expressions against
 * getVars(b1). Results go back into named target variables through form.SetTarget. A failure sets
 * an error with CDadosCarregados.setPrintCommand on getErrorState(b1) and returns at once. Success
 * usually ends with clearPrintCommand, so the error state reflects only the latest command.
 */
package com.milerel.kclientlibv40;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.view.Display;
import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import org.apache.http.conn.util.InetAddressUtils;

public class ViewUpdater {
 
	/**
	 * Handler passed to CUtil.runOnUiThread when changing orientation and to every SyncEngine
	 * built by the file commands.
	 */
	Handler handler;
	/**
	 * Form that receives every result through SetTarget and whose window supplies the display, the
	 * requested orientation and the content view used for touch coordinates.
	 */
	CMyFormDlg form;
	ConnectionState helper;
	boolean busy = false;
	
	/**
	 * Delimiter between the arguments packed into one command parameter; each method walks the
	 * tokens with GetNextToken in the exact order the arguments were packed.
	 */
	static final String argSeparator = CDadosCarregados.startOfTextChar;
	
	/**
	 * Wraps a name as an SQLite quoted identifier and doubles any embedded double quote, so the
	 * quote cannot end the identifier early; for example a"b becomes "a""b".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	
	/**
	 * Wraps a value as an SQL string literal and doubles embedded single quotes; for example it's
	 * becomes 'it''s'.
	 */
	private static String quoteLiteral(String value) {
		return "'" + value.replace("'", "''") + "'";
	}
	
	/**
	 * Attaches a database in one of two modes. With a DBPRF(...) profile argument, a row of the
	 * MFODB table supplies name, file and encoded key, and CDadosCarregados.attachDatabase does
	 * the attach. Without one, the arguments themselves build an ATTACH statement run on
	 * CDadosCarregados.attachmentDatabase. Every failure sets its own error code and returns
	 * before clearPrintCommand is reached.
	 */
	void connectSqlite(final StateSnapshot b1) {

		SqlResultSet table;
		
		// Argument order is profile, database name, database file, connection key and project;
		// name and file are evaluated now, while the key is only touched later in direct mode.
		CMyToken token = new CMyToken(getParameter(b1), argSeparator);
		String profileIndex = token.GetNextToken();
		String databaseName = evaluateString(token.GetNextToken(), getVars(b1));
		String databaseFile = evaluateString(token.GetNextToken(), getVars(b1));
		// Kept raw here; in direct mode it is decoded and then evaluated, and in profile mode it
		// is replaced by the key stored in the profile row.
		String connKey = token.GetNextToken();
		
		// Check if we have a project specifier
		String projectId = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");
		// Prefix placed before MFODB: a PRJ(X) argument equal to CDadosCarregados.tempPath gives
		// plain MFODB, any other X gives X.MFODB, and no PRJ argument falls back to
		// getSubProjectPrefix(b1).
		String dbPrefix;
		
		// If a project was specified
		if (!projectId.equals(""))
		{
			// If it is the main project
			if (projectId.equals(CDadosCarregados.tempPath))
			{
				// Database prefix is "" (none) for main project (tables directly in main database)
				dbPrefix = "";
			}
			// If we have a sub project specified
            else
			{
				// Database prefix is project id (alias) plus "." to pick tables from project database
				dbPrefix = projectId + ".";
			}
		}
		// If no project was specified
		else
		{
			// Use project prefix of current (sub) project
			dbPrefix = getSubProjectPrefix(b1);
		}
		
		// Stays "0" in direct mode, where it is never read; in profile mode an id that evaluates
		// to empty also becomes "0".
		String profileIdParam = "0";
		
		// If no profile id was specified
		if (profileIndex.equals("")) {

			// Decode connection key
			connKey = CUtil.additiveDecode(connKey, CDadosCarregados.userName, true);
			// Decoding runs before evaluation, so the key text is decoded with
			// CDadosCarregados.userName first and whatever expression that yields is then
			// evaluated with the current variables.
			connKey = evaluateString(connKey, getVars(b1));

		}
		else {

			// Evaluate Profile Id parameter
			String connProfileIdStr = CUtil.extractBetween("DBPRF(", profileIndex, ")");
			// Only the text between DBPRF( and ) is evaluated as the profile id.
			String connProfileId = evaluateText(connProfileIdStr, getVars(b1));
			if (connProfileId.equals("")) connProfileId = "0";
			
			profileIdParam = connProfileId;
		}

		// Normalized for direct mode; profile mode overwrites it with the stored file path, which
		// is then used without normalizePath.
		String databaseFileName = CUtil.normalizePath(databaseFile);
		
		// If profile id was specified
		if (!profileIndex.equals("")) {
			
			// Connect to local database
			table = new SqlResultSet(CDadosCarregados.mainDatabase);
			
			// Get database information
			String sql;
			sql = "Select ODBODB, ODBDBN, ODBPTH, ODBOPW From " + dbPrefix + "MFODB ";
			// Passing the id through StringToInt and back through intToString means the WHERE
			// clause receives an integer's text rather than the raw evaluated expression.
			sql += "Where ODBIDP=" + CUtil.intToString(CUtil.StringToInt(profileIdParam));
			
			// Execute query
			if (!table.execute(sql)) {
				String errmsg = "Error connecting to SQLite Database";
				errmsg += "\r\n";
				errmsg += "Error reading connection profile!";
				errmsg += "\r\n";
				errmsg += table.errorMessage;
                // Every early exit in this method follows one pattern: report the error with its
                // code and tag, free the result set where one exists, then return, so the final
                // clearPrintCommand runs only after a successful attach.
                CDadosCarregados.setPrintCommand(getErrorState(b1), -401, errmsg, "1.1078", b1.index);
				
				table.freeTable();
				return;
			}
			
			// Move to first (and only) row
			table.moveToFirst();
			
			// If record was not found
			if (table.isAtEnd()) {
				String errmsg = "Error connecting to SQLite Database!";
				errmsg += "\r\n";
				errmsg += "The specified database connection profile was not found!";
                CDadosCarregados.setPrintCommand(getErrorState(b1), -402, errmsg, "1.1079", b1.index);
				
				table.freeTable();
				return;
			}
			
			// If it is not a SQLite profile type
			String profileType = table.getString(0);
			if (!profileType.equals("")) {
				String errmsg = "Error connecting to SQLite Database!";
				errmsg += "\r\n";
				errmsg += "The specified database connection profile is not a SQLite native access!";
                CDadosCarregados.setPrintCommand(getErrorState(b1), -110, errmsg, "1.1080", b1.index);
				
				table.freeTable();
				return;
			}
			
			// If no database name is set
			databaseName = table.getString(1);
			if (databaseName.equals("")) {
				String errmsg = "Error connecting to SQLite Database!";
				errmsg += "\r\n";
				errmsg += "The specified database connection profile does not have a database name configured!";
                CDadosCarregados.setPrintCommand(getErrorState(b1), -110, errmsg, "1.1081", b1.index);
				
				table.freeTable();
				return;
			}
			
			// If no database file is set
			databaseFileName = table.getString(2);
			if (databaseFileName.equals("")) {
				String errmsg = "Error connecting to SQLite Database!";
				errmsg += "\r\n";
				errmsg += "The specified database connection profile does not have a database file configured!";
                CDadosCarregados.setPrintCommand(getErrorState(b1), -110, errmsg, "1.1082", b1.index);
				
				table.freeTable();
				return;
			}
			
			// Decode connection key
			connKey = table.getString(3);
			// The stored key is decoded with CDadosCarregados.userName but, unlike the direct-mode
			// key, is not evaluated as an expression afterwards.
			connKey = CUtil.additiveDecode(connKey, CDadosCarregados.userName, true);

			// Attach remote database
			String errmsg = CDadosCarregados.attachDatabase(databaseName, databaseFileName, connKey);
			if (!errmsg.equals("")) {
				String errmsg2 = "Error connecting to SQLite Database";
				errmsg2 += "\r\n";
				errmsg2 += errmsg;
                CDadosCarregados.setPrintCommand(getErrorState(b1), -101, errmsg2, "1.1083", b1.index);
				
				table.freeTable();
				return;
			}
				
			table.freeTable();
			
		}
		else {
	
			// If database name not specified
			if (databaseName.equals("")) {
				String errmsg = "Error connecting to SQLite Database";
				errmsg += "\r\n";
				errmsg += "No database name specified!";
                CDadosCarregados.setPrintCommand(getErrorState(b1), -6, errmsg, "1.1074", b1.index);
				return;
			}
			
			// If database file not specified
			if (databaseFileName.equals("")) {
				String errmsg = "Error connecting to SQLite Database";
				errmsg += "\r\n";
				errmsg += "No database file specified!";
                CDadosCarregados.setPrintCommand(getErrorState(b1), -6, errmsg, "1.1075", b1.index);
				return;
			}
			
			// Init table
			table = new SqlResultSet(CDadosCarregados.attachmentDatabase);
			
			String sql;

			// If a key was defined
			if (!connKey.equals("")) {
				// Test for a MsSql database
				if (CUtil.left(connKey, 4).equals("MSS:"))
				{
					// Test connecting
		        	String errmsgStr = CDadosCarregados.testMssConnection(databaseFileName, CUtil.substringFrom(connKey, 4));
		        	
					// Show error message, if test connection failed
		        	if (!errmsgStr.equals("")) {
		                // The message from testMssConnection is reported as it comes, without the
		                // usual heading line.
		                CDadosCarregados.setPrintCommand(getErrorState(b1), -109, errmsgStr, "1.1076", b1.index);
		        		
		        		// Free resources used
		        		table.freeTable();
		        		
		        		return;
		        	}
		        	
					// Build sql
					sql = "Attach Database " + quoteIdentifier(databaseFileName);
					sql += " As " + quoteIdentifier(databaseName);
					sql += " KEY " + quoteLiteral(CDadosCarregados.databaseKey);
				}
				else {
					// Build sql
					sql = "Attach Database " + quoteIdentifier(databaseFileName);
					sql += " As " + quoteIdentifier(databaseName);
					sql += " KEY " + quoteLiteral(connKey);
				}
				
			} else {
				
				// Build sql
				sql = "Attach Database " + quoteIdentifier(databaseFileName);
				sql += " As " + quoteIdentifier(databaseName);
				
			}
			
			// Execute query
			if (!table.execute(sql)) {
				// A failed ATTACH reports both the alias and the file together with the SQLite
				// error text as -101.
				String errmsg = "Error connecting to SQLite Database";
				errmsg += "\r\n";
				errmsg += "Error attaching database \""+databaseName+"\" with file \""+databaseFileName+"\"!";
				errmsg += "\r\n";
				errmsg += table.errorMessage;
                CDadosCarregados.setPrintCommand(getErrorState(b1), -101, errmsg, "1.1077", b1.index);
				
				table.freeTable();
				return;
			}
			
			table.freeTable();

		}
		
		// Clear error information
        CDadosCarregados.clearPrintCommand(getErrorState(b1));
		
	}
	
	/**
	 * Detaches a database, mirroring connectSqlite with only profile, database name and project as
	 * arguments. In profile mode the alias comes from column 1 of the MFODB row and
	 * CDadosCarregados.detachDatabase does the work. Otherwise a DETACH statement runs on
	 * CDadosCarregados.attachmentDatabase.
	 */
	void disconnectSqlite(final StateSnapshot b1) {

		SqlResultSet table;
		
		CMyToken token = new CMyToken(getParameter(b1), argSeparator);
		String profileIndex = token.GetNextToken();
		// Only the name is evaluated; the profile and project arguments are unwrapped from
		// DBPRF(...) and PRJ(...).
		String databaseName = evaluateString(token.GetNextToken(), getVars(b1));

		// Check if we have a project specifier
		String projectId = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");
		String dbPrefix;
		
		// If a project was specified
		if (!projectId.equals(""))
		{
			// If it is the main project
			if (projectId.equals(CDadosCarregados.tempPath))
			{
				// Database prefix is "" (none) for main project (tables directly in main database)
				dbPrefix = "";
			}
			// If we have a sub project specified
            else
			{
				// Database prefix is project id (alias) plus "." to pick tables from project database
				dbPrefix = projectId + ".";
			}
		}
		// If no project was specified
		else
		{
			// Use project prefix of current (sub) project
			dbPrefix = getSubProjectPrefix(b1);
		}
		
		String profileIdParam = "0";
		
		// If a profile id was specified
		if (!profileIndex.equals("")) {

			// Evaluate Profile Id parameter
			String connProfileIdStr = CUtil.extractBetween("DBPRF(", profileIndex, ")");
			String connProfileId = evaluateText(connProfileIdStr, getVars(b1));
			if (connProfileId.equals("")) connProfileId = "0";
			
			profileIdParam = connProfileId;
		}
		
		// If profile id was specified
		if (!profileIndex.equals("")) {
			
			// Connect to local database
			table = new SqlResultSet(CDadosCarregados.mainDatabase);
			
			// Get database information
			String sql;
			// Reads only the type and name columns, since detaching needs no file or key; the type
			// must again be empty for SQLite native access.
			sql = "Select ODBODB, ODBDBN From " + dbPrefix + "MFODB ";
			sql += "Where ODBIDP=" + CUtil.intToString(CUtil.StringToInt(profileIdParam));
			
			// Execute query
			if (!table.execute(sql)) {
				String errmsg = "Error disconnecting from SQLite Database!";
				errmsg += "\r\n";
				errmsg += table.errorMessage;
                CDadosCarregados.setPrintCommand(getErrorState(b1), -401, errmsg, "1.1086", b1.index);
				
				table.freeTable();
				return;
			}
			
			// Move to first (and only) row
			table.moveToFirst();
			
			// If record was not found
			if (table.isAtEnd()) {
				String errmsg = "Error disconnecting from SQLite Database!";
				errmsg += "\r\n";
				errmsg += "The specified database connection profile was not found!";
                CDadosCarregados.setPrintCommand(getErrorState(b1), -402, errmsg, "1.1087", b1.index);
				
				table.freeTable();
				return;
			}
			
			// If it is not a SQLite profile type
			String profileType = table.getString(0);
			if (!profileType.equals("")) {
				String errmsg = "Error disconnecting from SQLite Database!";
				errmsg += "\r\n";
				errmsg += "The specified database connection profile is not a SQLite native access!";
                CDadosCarregados.setPrintCommand(getErrorState(b1), -110, errmsg, "1.1088", b1.index);
				
				table.freeTable();
				return;
			}
			
			// If no database name is set
			databaseName = table.getString(1);
			if (databaseName.equals("")) {
				String errmsg = "Error disconnecting from SQLite Database!";
				errmsg += "\r\n";
				errmsg += "The specified database connection profile does not have a database name configured!";
                CDadosCarregados.setPrintCommand(getErrorState(b1), -110, errmsg, "1.1089", b1.index);
				
				return;
			}
			
			// Detach remote database
			String errmsg = CDadosCarregados.detachDatabase(databaseName);
			if (!errmsg.equals("")) {
				String errmsg2 = "Error disconnecting from SQLite Database";
				errmsg2 += "\r\n";
				errmsg2 += errmsg;
                CDadosCarregados.setPrintCommand(getErrorState(b1), -102, errmsg2, "1.1090", b1.index);
				
				table.freeTable();
				return;
			}
				
			table.freeTable();
			
		}
		else {
	
			// If database name not specified
			if (databaseName.equals("")) {
				String errmsg = "Error disconnecting from SQLite Database";
				errmsg += "\r\n";
				errmsg += "No database name specified!";
                CDadosCarregados.setPrintCommand(getErrorState(b1), -6, errmsg, "1.1084", b1.index);
				return;
			}
			
			// Init table
			table = new SqlResultSet(CDadosCarregados.attachmentDatabase);
			
			// Example: a name of REM produces Detach Database "REM".
			String sql;

			// Build sql
			sql = "Detach Database " + quoteIdentifier(databaseName);
			
			// Execute query
			if (!table.execute(sql)) {
				String errmsg = "Error disconnecting from SQLite Database";
				errmsg += "\r\n";
				errmsg += "Error detaching database \""+databaseName+"\"!";
				errmsg += "\r\n";
				errmsg += table.errorMessage;
                CDadosCarregados.setPrintCommand(getErrorState(b1), -102, errmsg, "1.1085", b1.index);
				
				table.freeTable();
				return;
			}
			
			table.freeTable();

		}
		
		// Clear error information
        CDadosCarregados.clearPrintCommand(getErrorState(b1));
		
	}

	/**
	 * Computes a hex result over either a file or a text value and stores it in the target field.
	 * Arguments are algorithm id, source kind, text encoding flag, source expression, target
	 * field, seed and key size. Ids 1 to 5 pick CRC32, MD5, SHA-256, HMAC-SHA256 keyed by the
	 * seed, and the cipher helper that uses seed and key size. Any other id stores an empty
	 * string.
	 */
	void setTargetText(final StateSnapshot b1) {
		
		CMyToken token = new CMyToken(getParameter(b1), argSeparator);
		
		int algorithmId  = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(b1)));
		int dataFrom  = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(b1)));
		// Only an evaluated value of exactly 1 selects UTF-16; 0, 2 or anything else falls back to
		// 8-bit bytes.
		int hashType  = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(b1))) == 1 ? 1 : 0;
		String sourceExpr  = evaluateString(token.GetNextToken(), getVars(b1));
		// The target field name is used raw and is not evaluated.
		String targetField  = token.GetNextToken();
		String cryptSeedParam  = evaluateString(token.GetNextToken(), getVars(b1));
		int cryptKeySize  = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(b1)));
		
		// A dataFrom of exactly 1 treats the source as a path and reads the file; every other
		// value processes the text itself.
		String result;
		
		// If the source is a path
		if (dataFrom == 1) {
			
            // Replace slashes
            String expression = sourceExpr.replace('\\', '/').replace('/', '/');
		
            // Get hash value
            if (algorithmId == 1) result = CUtil.crc32FileHex(expression);
            else if (algorithmId == 2) result = CUtil.md5FileHex(expression);
            else if (algorithmId == 3) result = CUtil.sha256FileHex(expression);
            else if (algorithmId == 4) result = CUtil.hmacSha256FileHex(expression, cryptSeedParam);
        	else if (algorithmId == 5) result = CUtil.cipherFileHex(expression, cryptSeedParam, cryptKeySize);
            else result = "";
            
		}
		else {
        
	        // If data is unicode encoded
	        byte[] strValue;
	        // In UTF-16 mode a U+FEFF byte order mark is prepended, so the result covers the mark
	        // plus the text; even an empty source then yields the bytes of the mark alone.
	        if (hashType != 0) {
	            strValue = CUtil.stringToUtf16Bytes(String.valueOf('\ufeff') + sourceExpr);
	        }
	        else {
	        	strValue = CUtil.stringToBytes8Bit(sourceExpr);
	        }
            // A null conversion result becomes an empty array, so the calls below always receive a
            // real array and a matching length.
            if (strValue == null) strValue = new byte[0]; 

            // Get hash value
            if (algorithmId == 1) result = CUtil.crc32Hex(strValue, strValue.length);
            else if (algorithmId == 2) result = CUtil.md5Hex(strValue, strValue.length);
            else if (algorithmId == 3) result = CUtil.sha256Hex(strValue, strValue.length);
            else if (algorithmId == 4) result = CUtil.hmacSha256Hex(strValue, strValue.length, cryptSeedParam);
        	else if (algorithmId == 5) result = CUtil.cipherBytesHex(strValue, strValue.length, cryptSeedParam, cryptKeySize);
            else result = "";

		}
		
		form.SetTarget(targetField, result, true, true, getVars(b1));
		
	}
	
	/**
	 * Changes the requested screen orientation. The work is wrapped in a Refreshable and handed to
	 * CUtil.runOnUiThread with the handler, so the parameter is evaluated and
	 * setRequestedOrientation is called inside refresh, not directly by the caller.
	 */
	void setOrientation(final StateSnapshot b1) {

		CUtil.runOnUiThread(true, handler, new Refreshable() {
			
			@Override
			public void refresh() {

				// The whole parameter is the orientation expression
				String orientation = evaluateText(getParameter(b1), getVars(b1));
				// The two branches swap the meaning of the codes. When
				// CDadosCarregados.paddingLeft is less than paddingTop, 2 means landscape and the
				// default is portrait. Otherwise 2 means portrait and the default is landscape,
				// and 3 and 4 swap the same way. Any other number, including 0 and 1, takes the
				// final else.
				int orient = CUtil.StringToInt(orientation);
				
				// Init display control
				form.getWindowManager().getDefaultDisplay();
				
				// Mapping depends on the device's dimensions
				if (CDadosCarregados.paddingLeft < CDadosCarregados.paddingTop) {
					
					// If we must force it to landscape
					if (orient == 2) form.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					
					// Or force it to reverse portrait
					else if (orient == 3) form.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					
					// Or force it to reverse landscape
					else if (orient == 4) form.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					
					// Or force it to portrait
					else form.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					
				} else {
					
					// If we must force it to portrait
					if (orient == 2) form.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

					// Or force it to reverse landscape
					else if (orient == 3) form.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					
					// Or force it to reverse portrait
					else if (orient == 4) form.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					
					// Or force it to landscape
					else form.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					
				}
			}
		});
	}
	
	/**
	 * Writes the default display's width and height, then CDadosCarregados.selectedIndex and
	 * statusBarHeight, into the first four target names in that order, each converted with
	 * intToString.
	 */
	void getScreenSize(final StateSnapshot b1) {
		
		CMyToken token = new CMyToken(getParameter(b1), argSeparator);
		String width = token.GetNextToken();
		String height = token.GetNextToken();
		String orientTarget = token.GetNextToken();
		String densScreenWidth = token.GetNextToken();
		token.GetNextToken();
		
		// Init display control
		Display display = form.getWindowManager().getDefaultDisplay();
		
	    form.SetTarget(width, CUtil.intToString(display.getWidth()), true, false, getVars(b1));
	    form.SetTarget(height, CUtil.intToString(display.getHeight()), true, false, getVars(b1));
	    form.SetTarget(orientTarget, CUtil.intToString(CDadosCarregados.selectedIndex), true, false, getVars(b1));
	    form.SetTarget(densScreenWidth, CUtil.intToString(CDadosCarregados.statusBarHeight), true, false, getVars(b1));
		
	}

	/**
	 * Reports the last touch position relative to the form's content view, scaled by
	 * form.adjustForDensity; when no touch has been recorded both targets receive 0.
	 */
	void getTouchPosition(final StateSnapshot b1)  {
		
		CMyToken token = new CMyToken(getParameter(b1), argSeparator);
		String xPos = token.GetNextToken();
		String yPos = token.GetNextToken();
		
		// If there was a touch event
		int x = 0, y = 0;
		if (CDadosCarregados.lastTouchEvent != null) {
			
			// Get absolute screen coordinates in relation to top left of screen
			x = (int)CDadosCarregados.lastTouchEvent.getRawX();
		    y = (int)CDadosCarregados.lastTouchEvent.getRawY();
			
		    // Get top left coordinates of control
		    int[] locationControl = new int[2];
			// getLocationOnScreen fills the view's top-left corner in screen pixels, the same
			// frame as getRawX and getRawY, so subtracting it gives view-relative pixels.
			form.controlList.contentView.getLocationOnScreen(locationControl);
			
			// Get relative positions to control
			x -= locationControl[0];
			y -= locationControl[1];
			
			// Adjust for device density
			x = form.adjustForDensity(x, 1);
			// Axis 1 is passed for x and 2 for y. Example: raw (300, 500) with the view at (0,
			// 100) gives (300, 400) before this adjustment.
			y = form.adjustForDensity(y, 2);
			
		}
		
	    // Update target variables 
		form.SetTarget(xPos, CUtil.intToString(x), true, false, getVars(b1));
		form.SetTarget(yPos, CUtil.intToString(y), true, false, getVars(b1));

	}
	
	/**
	 * Reads the RSSI of the current Wi-Fi connection and stores the dBm value and a 0 to 5 level
	 * in the two targets.
	 */
	void getWifiSignal(final StateSnapshot b1)  {
		
		CMyToken token = new CMyToken(getParameter(b1), argSeparator);
		String signalLevelDbm = token.GetNextToken();
		String signalLevelIndex = token.GetNextToken();

		// Init wifi control
		WifiManager wifiManager;
		int signalLevel;
    	try {
			// Any exception from getting the service or its connection info, including calling
			// getRssi on a null WifiInfo, is caught below and reported as -1.
			wifiManager = (WifiManager)form.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifiManager == null)
			{
                CDadosCarregados.setPrintCommand(getErrorState(b1), -1, "Error retrieving Wifi service!", "1.1391", b1.index);
				return;
			}

	    	// Get signal strength
	    	WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	    	signalLevel = wifiInfo.getRssi();
		} catch (Exception e) {
            CDadosCarregados.setPrintCommand(getErrorState(b1), -1, "Error retrieving Wifi service information!" + "\r\n" + CUtil.exceptionMessage(e), "1.1392", b1.index);
			return;
		}

    	WifiManager.calculateSignalLevel(signalLevel, 6); 
    	
    	// Map RSSI to a level from 0 (weakest) to 5 (strongest)
    	int signalLevels;
    	// Bands: below -90 gives 0, -90 to -82 gives 1, -81 to -72 gives 2, -71 to -68 gives 3,
    	// -67 to -58 gives 4, and -57 to -1 gives 5. For example -75 gives 2 and -60 gives 4,
    	// while 0 or above counts as invalid and gives 0.
    	if (signalLevel < -90) signalLevels = 0;
    	else {
    		
    		if (signalLevel < -81) signalLevels = 1;
    		else if (signalLevel < -71) signalLevels = 2;
    		else if (signalLevel < -67) signalLevels = 3;
    		else if (signalLevel < -57) signalLevels = 4;
    		else if (signalLevel < 0) signalLevels = 5;
			// If we don't have valid RSSI
    		else  signalLevels = 0;
    		
    	}
    	
	    // Update target variables 
		form.SetTarget(signalLevelDbm, CUtil.intToString(signalLevel), true, false, getVars(b1));
		form.SetTarget(signalLevelIndex, CUtil.intToString(signalLevels), true, false, getVars(b1));

		// Clear error information
        CDadosCarregados.clearPrintCommand(getErrorState(b1));
        
	}
	
	/**
	 * Lists every network interface and builds parallel, separator-joined lists of MAC and IP
	 * addresses plus the interface count. Entry n of one list always belongs to the same interface
	 * as entry n of the other, because each pass appends a separator and an entry to both, even
	 * when an entry is empty.
	 */
	void getNetworkAddresses(final StateSnapshot b1)  {
		
		CMyToken token = new CMyToken(getParameter(b1), argSeparator);
		String interfaceMacAddress = token.GetNextToken();
		String interfaceIpAddress = token.GetNextToken();
		String interfaceCount = token.GetNextToken();
		String interfaceSeparatorStr = evaluateString(token.GetNextToken(), getVars(b1));
		interfaceSeparatorStr = CUtil.unescapeControlChars(interfaceSeparatorStr);
		// The separator may hold escaped control characters, which are turned into real ones; an
		// empty result falls back to a carriage return.
		if (interfaceSeparatorStr.equals("")) interfaceSeparatorStr = "\r";
		
		String macAddresses = "";
		String ipAddresses = "";
		int count = 0;
		
		 try {
			 
			 for (NetworkInterface netif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
					
					// Stays empty for an interface with no addresses. Each address is stored
					// before it is tested, so the loop stops on the first IPv4 address, and if
					// none is IPv4 the last address examined remains.
					String ipAddr = "";
					
					// Loop through available IP addresses
				    for (InetAddress inetAddress : Collections.list(netif.getInetAddresses())) { 
				    	
				    	// Get IP address as string
			    		ipAddr = inetAddress.getHostAddress();
				    	
				    	// If it is an IPV4 address
				        if (InetAddressUtils.isIPv4Address(ipAddr)) { 
				        	break;
				        }
                     }
				    
					// Get MAC Address
				    String macAddr = "";
				    try {
				    	
				    	// Any exception from reading or formatting the hardware address leaves an
				    	// empty MAC entry instead of aborting the whole listing.
				    	byte[] macBytes = netif.getHardwareAddress();
				    	macAddr = CUtil.bytesToHex(macBytes, ":");
				    	
				    }
				    catch (Exception e) {
				    	macAddr = "";
				    }

				    // If it is not the first entry
				    if (count > 0) {
				    	
				    	// Append separator to strings
				    	ipAddresses += interfaceSeparatorStr;
				    	// Example: two interfaces with separator ; give MAC text A;B and IP text
				    	// C;D, and a count of 2.
				    	macAddresses += interfaceSeparatorStr;
				    	
				    }
				    
				    // Append addresses and increment count
				    macAddresses += macAddr;
				    ipAddresses += ipAddr;
                    count += 1;
			 }
			
		 } catch (Exception e) {
             // An exception while enumerating interfaces aborts with -5 and leaves all three
             // targets unchanged.
             CDadosCarregados.setPrintCommand(getErrorState(b1), -5, "Error retrieving network interfaces list!" + "\r\n" + e.getMessage(), "1.1492", b1.index);
			return;
		 }

	    // Update target variables 
		form.SetTarget(interfaceMacAddress, macAddresses, true, true, getVars(b1));
		form.SetTarget(interfaceIpAddress, ipAddresses, true, true, getVars(b1));
		// The int count is widened and written through LongToString.
		form.SetTarget(interfaceCount, CUtil.LongToString(count), true, false, getVars(b1));

		// Clear error information
        CDadosCarregados.clearPrintCommand(getErrorState(b1));
        
	}

	/**
	 * Sends a local file to the remote side through SyncEngine.sendRemoteRecords. Arguments are
	 * the SYN(...) sync number, source path, remote name, overwrite flag, error-logging flag,
	 * cancel flag and PRJ(...) project.
	 */
	void copyFile(final StateSnapshot b1) {

		CMyToken token = new CMyToken(getParameter(b1), argSeparator);
		String syncNumberStr = CUtil.extractBetween("SYN(", token.GetNextToken(), ")");
		String sourceFileName = evaluateString(token.GetNextToken(), getVars(b1));
		String remoteFileName = evaluateString(token.GetNextToken(), getVars(b1));
		int overwrite = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(b1)));
		int logErrors = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(b1)));
		int cancel = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(b1)));
		
	    // Check if we have a project specifier
        String usePrjStr = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");
        // Same prefix rule as the database commands: the main project gives an empty prefix,
        // another PRJ(X) gives X followed by a dot, and no PRJ argument uses
        // getSubProjectPrefix(b1).
        String projectId;

        // If we have a project specifier
        if (!usePrjStr.equals("")) {
            // If we need to use the main project
            if (usePrjStr.equals(CDadosCarregados.tempPath)) {
                projectId = "";
            }
            // Or if we need to use a sub-project
			else projectId = usePrjStr + ".";
        }
		// If we don't call from another project (nested)
        else {
        	// Use current project id
            projectId = getSubProjectPrefix(b1);
        }

        // If a filename was not specified
		if (sourceFileName.equals("")) {
			// An empty source sets error -6 without clearing the error state and without
			// contacting the remote side.
			String err = "Source file name is empty!";
            CDadosCarregados.setPrintCommand(getErrorState(b1), -6, err, "1.792", b1.index);
		}
		else {

			sourceFileName = CUtil.normalizePath(sourceFileName);
			// A remote name ending in a backslash is treated as a folder and receives the source's
			// file name from File.getName. Example: source dir/a.txt and remote out\ give
			// out\a.txt.
			File sourceFile = new File(sourceFileName);
			
			// If only a remote folder was defined
			if (remoteFileName.endsWith("\\")) {
				
				// Append file name
				remoteFileName += sourceFile.getName();
			}
			
			// A new SyncEngine is built for each command, and syncNumber and cancelled are set on
			// it before the send call runs.
			SyncEngine syncEngine = new SyncEngine(form, handler);
			syncEngine.syncNumber = syncNumberStr;
			
			syncEngine.cancelled = (cancel == 1);
			if (!syncEngine.sendRemoteRecords(sourceFileName, remoteFileName, overwrite, (logErrors == 1), projectId))
			{
				// On failure the engine's own code and message are reported, with its
				// errorCodeText appended to the tag after a semicolon.
				CDadosCarregados.setPrintCommand(getErrorState(b1), syncEngine.errorCode, syncEngine.errorMessage, "1.793;" + syncEngine.errorCodeText, b1.index);
			}
			else {
				// Clear any previous errors
				CDadosCarregados.clearPrintCommand(getErrorState(b1));
			}

		}

	}
	
	/**
	 * Works like copyFile but calls sendRemoteRecordsAlt and treats the remote name as a local
	 * path: it is normalized, and a trailing slash marks a folder.
	 */
	void moveFile(final StateSnapshot b1) {

		CMyToken token = new CMyToken(getParameter(b1), argSeparator);
		String syncNumberStr = CUtil.extractBetween("SYN(", token.GetNextToken(), ")");
		String sourceFileName = evaluateString(token.GetNextToken(), getVars(b1));
		String remoteFileName = evaluateString(token.GetNextToken(), getVars(b1));
		int overwrite = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(b1)));
		int logErrors = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(b1)));
		int cancel = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(b1)));

	    // Check if we have a project specifier
        String usePrjStr = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");
        String projectId;

        // If we have a project specifier
        if (!usePrjStr.equals("")) {
            // If we need to use the main project
            if (usePrjStr.equals(CDadosCarregados.tempPath)) {
                projectId = "";
            }
            // Or if we need to use a sub-project
			else projectId = usePrjStr + ".";
        }
		// If we don't call from another project (nested)
        else {
        	// Use current project id
            projectId = getSubProjectPrefix(b1);
        }

        // If a filename was not specified
		if (sourceFileName.equals("")) {
			String err = "Source file name is empty!";
            CDadosCarregados.setPrintCommand(getErrorState(b1), -6, err, "1.794", b1.index);
		}
		else {

			// If only a local folder was defined
			remoteFileName = CUtil.normalizePath(remoteFileName);
			// The file name is cut at the last backslash of the source as given, not normalized.
			// Example: source C:\in\a.txt with remote folder out/ gives out/a.txt, and a source
			// with no backslash is appended whole.
			if (remoteFileName.endsWith("/")) {

				// Get filename only, this time
				int lastSlash = sourceFileName.lastIndexOf("\\");
				
				// If we found no slashes
				if (lastSlash < 0) {
				 
					// The filename only is the whole name
					remoteFileName += sourceFileName;
				}
				else {
					
					// Append file name without path
					remoteFileName += CUtil.substringFrom(sourceFileName, lastSlash+1);
				}
				
			}
			
			SyncEngine syncEngine = new SyncEngine(form, handler);
			syncEngine.syncNumber = syncNumberStr;
			
			syncEngine.cancelled = (cancel == 1);
			if (!syncEngine.sendRemoteRecordsAlt(sourceFileName, remoteFileName, overwrite, (logErrors == 1), projectId))
			{
				CDadosCarregados.setPrintCommand(getErrorState(b1), syncEngine.errorCode, syncEngine.errorMessage, "1.795;" + syncEngine.errorCodeText, b1.index);
			}
			else {
				// Clear any previous errors
				CDadosCarregados.clearPrintCommand(getErrorState(b1));
			}

		}

	}

	/**
	 * Asks the remote side for files matching a mask through fetchRemoteRecords and returns the
	 * name list and the count. The engine joins names with *, and these are rejoined with the
	 * requested separator. Example: a.txt*b.txt with separator ; becomes a.txt;b.txt.
	 */
	void findFiles(final StateSnapshot b1) {

		CMyToken token = new CMyToken(getParameter(b1), argSeparator);
		String syncNumberStr = CUtil.extractBetween("SYN(", token.GetNextToken(), ")");
		String remoteFileExpr = evaluateString(token.GetNextToken(), getVars(b1));
		int listFlag = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(b1)));
		String fileListTarget = token.GetNextToken();
		String fileCountTarget = token.GetNextToken();
		// The separator is evaluated, its escaped control characters are turned into real ones,
		// and it defaults to a carriage return when empty.
		String separatorStr = token.GetNextToken();
		separatorStr = evaluateString(separatorStr, getVars(b1));
		separatorStr = CUtil.unescapeControlChars(separatorStr);
		if (separatorStr.equals("")) separatorStr = "\r";
		int cancel = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(b1)));

	    // Check if we have a project specifier
        String usePrjStr = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");
        String projectId;

        // If we have a project specifier
        if (!usePrjStr.equals("")) {
            // If we need to use the main project
            if (usePrjStr.equals(CDadosCarregados.tempPath)) {
                projectId = "";
            }
            // Or if we need to use a sub-project
			else projectId = usePrjStr + ".";
        }
		// If we don't call from another project (nested)
        else {
        	// Use current project id
            projectId = getSubProjectPrefix(b1);
        }

        // If a filename was not specified
		if (remoteFileExpr.equals("")) {
			// Query all files
			remoteFileExpr = "*.*";
		}
		else {

			// If only a remote folder was defined
			if (remoteFileExpr.endsWith("\\")) {
				
				// Append filemask
				remoteFileExpr += "*.*";
			}
			
		}
		
		// By this point the mask is never empty: an empty expression became *.* and a folder
		// ending in a backslash had *.* appended.
		SyncEngine so = new SyncEngine(form, handler);
		so.syncNumber = syncNumberStr;
		
		so.cancelled = (cancel == 1);
		// The holders receive the list and count from fetchRemoteRecords; only a listFlag of
		// exactly 1 is passed as true, and empty target names are skipped afterwards.
		StringHolder fileNamesList = new StringHolder("");
		IntHolder filesCount = new IntHolder(0);
		if (!so.fetchRemoteRecords(remoteFileExpr, (listFlag == 1), fileNamesList, filesCount, projectId))
		{
			CDadosCarregados.setPrintCommand(getErrorState(b1), so.errorCode, so.errorMessage, "1.796;" + so.errorCodeText, b1.index);
		}
		else {

			// Replace list separators with the requested separator
			fileNamesList.value = fileNamesList.value.replace("*", separatorStr);
			
			// Assign file list
			if (!fileListTarget.equals("")) form.SetTarget(fileListTarget, fileNamesList.value, true, true, getVars(b1));
			
			// Assign file count
			if (!fileCountTarget.equals("")) form.SetTarget(fileCountTarget, CUtil.intToString(filesCount.value), true, false, getVars(b1));

			// Clear any previous errors
			CDadosCarregados.clearPrintCommand(getErrorState(b1));
		}

	}
	
	/**
	 * Runs runRemoteCommandRaw for the given sync number and project and writes "1" or "0" into
	 * the target from the BoolResult it fills; on failure the target is left unchanged.
	 */
	void fileExists2(final StateSnapshot b1) {

		CMyToken token = new CMyToken(getParameter(b1), argSeparator);
		String syncNumberStr = CUtil.extractBetween("SYN(", token.GetNextToken(), ")");
		String targetVar = token.GetNextToken();
		int cancel = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(b1)));

	    // Check if we have a project specifier
        String usePrjStr = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");
        String projectId;

        // If we have a project specifier
        if (!usePrjStr.equals("")) {
            // If we need to use the main project
            if (usePrjStr.equals(CDadosCarregados.tempPath)) {
                projectId = "";
            }
            // Or if we need to use a sub-project
			else projectId = usePrjStr + ".";
        }
		// If we don't call from another project (nested)
        else {
        	// Use current project id
            projectId = getSubProjectPrefix(b1);
        }

		SyncEngine so = new SyncEngine(form, handler);
		so.syncNumber = syncNumberStr;
		so.cancelled = (cancel == 1);

		// Starts false and is written to the target only when the remote command succeeds.
		BoolResult oldFileAttributeValid = new BoolResult(false);
		
		// Execute remote command
		if (!so.runRemoteCommandRaw(oldFileAttributeValid, projectId))
		{
			CDadosCarregados.setPrintCommand(getErrorState(b1), so.errorCode, so.errorMessage, "1.1097;" + so.errorCodeText, b1.index);
		}
		else {

			// Retrieve and put in target variable
			form.SetTarget(targetVar, oldFileAttributeValid.value ? "1" : "0", true, false, getVars(b1));
			
			// Clear any previous errors
			CDadosCarregados.clearPrintCommand(getErrorState(b1));
		}

	}
	
	/**
	 * Queries the remote side through runRemoteQuery for a full path, contents, size and timestamp
	 * and writes each to its own target. Contents and size come back separated by carriage returns
	 * and are rejoined with the requested separator, while the full path is written as returned.
	 */
	void getFileAttributes(final StateSnapshot b1) {

		CMyToken token = new CMyToken(getParameter(b1), argSeparator);
		String syncNumberStr = CUtil.extractBetween("SYN(", token.GetNextToken(), ")");
		String targetPath = token.GetNextToken();
		String targetContents = token.GetNextToken();
		String targetSize = token.GetNextToken();
		String targetTimestamp = token.GetNextToken();
		String separatorStr = token.GetNextToken();
		separatorStr = evaluateString(separatorStr, getVars(b1));
		separatorStr = CUtil.unescapeControlChars(separatorStr);
		if (separatorStr.equals("")) separatorStr = "\r";
		int cancel = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(b1)));

	    // Check if we have a project specifier
        String usePrjStr = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");
        String projectId;

        // If we have a project specifier
        if (!usePrjStr.equals("")) {
            // If we need to use the main project
            if (usePrjStr.equals(CDadosCarregados.tempPath)) {
                projectId = "";
            }
            // Or if we need to use a sub-project
			else projectId = usePrjStr + ".";
        }
		// If we don't call from another project (nested)
        else {
        	// Use current project id
            projectId = getSubProjectPrefix(b1);
        }

		SyncEngine so = new SyncEngine(form, handler);
		so.syncNumber = syncNumberStr;
		so.cancelled = (cancel == 1);

		// These holders are filled by runRemoteQuery and read only when it succeeds.
		StringHolder fullPath = new StringHolder("");
		StringHolder contents = new StringHolder("");
		StringHolder fileSize = new StringHolder("");
		IntHolder timestamp = new IntHolder(0);
		
		// Execute remote command
		if (!so.runRemoteQuery(fullPath, contents, fileSize, timestamp, projectId))
		{
			CDadosCarregados.setPrintCommand(getErrorState(b1), so.errorCode, so.errorMessage, "1.1098" + so.errorCodeText, b1.index);
		}
		else {

			// If the separators are not the default
			if (!separatorStr.equals("\r")) {
				
				// Replace default separators with separator defined in call
				contents.value = contents.value.replace("\r", separatorStr);
				// The size list is rejoined the same way as contents. Example: a\rb with separator
				// ; becomes a;b, and the default carriage return skips both replacements because
				// they would change nothing.
				fileSize.value = fileSize.value.replace("\r", separatorStr);
				
			}
			

			// Retrieve and put in target variables
			form.SetTarget(targetPath, fullPath.value, true, true, getVars(b1));
			form.SetTarget(targetContents, contents.value, true, true, getVars(b1));
			form.SetTarget(targetSize, fileSize.value, true, true, getVars(b1));
			form.SetTarget(targetTimestamp, CUtil.intToString(timestamp.value), true, false, getVars(b1));
			
			// Clear any previous errors
			CDadosCarregados.clearPrintCommand(getErrorState(b1));
		}

	}

}
