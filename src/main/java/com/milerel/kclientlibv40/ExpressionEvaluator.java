/*
 * Evaluates the expression language used by a CMyFormDlg form and turns expression text into
 * result strings. Expressions arrive already split by separators, each built from the character
 * with code 17, a level digit and the nesting depth. evaluateLogical splits AND/OR chains,
 * evaluateComparison splits relational operators, and evaluateArithmetic and evaluateString split
 * arithmetic and "+" concatenation. evaluateOperand resolves a single operand or function call and
 * recurses at depth + 1 for its arguments, while isBooleanOperand tells comparisons and LOOKUP
 * whether an operand should be handled as a number or as text. Values are read from the dialog's
 * controls and local variables, the global CDadosCarregados state, an optional TempVars, row
 * values and exported cells; FIELD references and buildSqlExpression also append tables to a
 * caller's SQL FROM list through addTableToQuery. Intermediate values travel as strings, with
 * booleans written as "1" and "0".
 */
package com.milerel.kclientlibv40;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;

/**
 * Keeps no evaluation state of its own beyond the dialog and the handler. Each call receives the
 * variable sets and the row and cell context it needs, so one instance can serve nested and
 * repeated evaluations, and the recursion relies only on its parameters.
 */
public class ExpressionEvaluator {
	/**
	 * Separator marker, the control character with code 17. Each separator is this character
	 * followed by a level digit (1 for concatenation and arithmetic, 2 for function arguments, 3
	 * for comparisons, 4 for AND/OR) and the depth, so separators of different levels and depths
	 * never match each other.
	 */
	static final String tokenDelimiter = String.valueOf((char)17);

	/**
	 * Holds the form's controls, local variables, variable lookup, column sums and value checks.
	 * It is also the Android context used for app folders and for building the YESNO dialog.
	 */
	CMyFormDlg dialog;
	/**
	 * Passed to CUtil.postMessage for every error message and to CUtil.runOnUiThread for YESNO, so
	 * it must belong to a thread that can show UI.
	 */
	Handler handler;

    /**
     * Uses the dialog's own handler, so messages and YESNO dialogs are delivered through that
     * form.
     */
    public ExpressionEvaluator(CMyFormDlg dialog) {
		this.dialog = dialog;
		handler = dialog.handler;
	}

	/**
	 * Use this form when evaluation must post its messages and dialogs through a handler other
	 * than the dialog's own.
	 */
	public ExpressionEvaluator(CMyFormDlg dialog, Handler handler) {
		this.dialog = dialog;
		this.handler = handler;
	}
	
	/**
	 * Evaluates a concatenation chain of operands joined by "+" at this depth's level-1 separator
	 * and returns their texts joined together. The SQL arguments matter only to FIELD operands,
	 * which add their table to sqlStatement; cellValues and rowValues serve COL_EXPORT and RVAR.
	 * mode is handed on to evaluateOperand, where it decides how a parenthesized subexpression is
	 * read: 3 logical, 2 arithmetic, anything else as string.
	 */
	String evaluateString(String theString, TempVars tempVars, int depth, int mode, StringHolder sqlStatement,
			boolean quoteAll, boolean useNoLockSql, String tablePrefix,
			CellState[] cellValues, int cellCount, String[] rowValues, int rowValueCount) {										
		String evalString;

		// Empty input yields empty text at once, without tokenizing or evaluating anything.
		if (theString.equals("")) {
	    	return "";

		} else if (theString.contains(tokenDelimiter)) {
			// Deletes every delimiter, CR LF, delimiter sequence, so text broken across lines
			// between two separators is joined again before it is split into tokens.
			theString = theString.replace(tokenDelimiter + "\r\n" + tokenDelimiter, "");			
			
			String token;
			// Separator for this depth: the delimiter, the level digit 1, then the depth in two
			// digits. Depth 3 gives delimiter+"103" and depth 12 gives delimiter+"112". Only
			// separators of exactly this depth split the text, so deeper nested expressions stay
			// whole inside their tokens.
			if (depth < 10)
				 token = tokenDelimiter + "10" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "1" + CUtil.IntToString(depth);
			
			// The tokenizer is consumed from the left. token first holds the separator text and is
			// then reused as the running left operand.
			CMyToken tokenString = new CMyToken(theString, token);
			token = "";
			// Only the first pass reads a fresh left operand. Later passes keep the quoted result
			// of the previous "+" as the left side, which makes the chain fold left to right.
			boolean isNewToken = true;
			
			while (true) {
				// Get first token.

				if (isNewToken)
					token = tokenString.GetNextToken();
			
			    isNewToken = false;
			    
			    // When no operator follows, the single remaining token is the answer. For a chain
			    // this is the quoted accumulated text, and evaluateOperand strips its quotes.
			    if (!tokenString.HasTokens()) {
			        evalString = evaluateOperand(token, tempVars, depth, mode, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);
			    	break;
			    }
			     
				// Get next token.
				String operator = tokenString.GetNextToken();

				// A trailing operator with nothing after it pairs with an empty right operand,
				// which evaluates to empty text.
				String nextToken = "";
			    if (tokenString.HasTokens())
					nextToken = tokenString.GetNextToken();
			    else nextToken = "";
			     
			    if (operator.equals("+")) {
			         // Both sides are evaluated as operands with the same mode and context, so
			         // each may be a literal, a variable or a nested function call.
			         evalString = evaluateOperand(token, tempVars, depth, mode, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount) +
				        		  evaluateOperand(nextToken, tempVars, depth, mode, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);
			         

			         // Re-quoting turns the accumulated text into a string literal for the next
			         // pass, so text such as PI or TVAR(1) produced by a concatenation is not
			         // evaluated again as an operand. Example: "a"+"b"+"c" leaves the quoted "ab"
			         // after the first pass and the quoted "abc" after the second, and the final
			         // evaluateOperand returns abc.
			         token = '\"' + evalString + '\"';
			    
				} else {
					// Any operator other than "+" only posts an error. The operator and its right
					// operand have already been consumed, so they are skipped, and the chain
					// continues with the unchanged left token.
					CUtil.postMessage("Error", "Invalid string operation detected (" + operator + ")!\r\n" +
							 "Please contact your software vendor to solve this problem!", dialog, handler);
							
			    } // end if
					    
			} // end while and return evalString

		} else {			// if no operators/delimiters present just evaluate variables
			// With no separator in the text, the whole string is a single operand.
			evalString = evaluateOperand(theString, tempVars, depth, mode, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);
		} // end if 
		
		return evalString;
	}
	
	/**
	 * Resolves one operand: a quoted literal, a number, a keyword, a variable or control
	 * reference, a parenthesized subexpression or a function call. Branches are tried in order by
	 * case-insensitive prefix, so a new name must not be hidden by an earlier matching prefix.
	 * Arguments are split at this depth's level-2 separator and each is evaluated at depth + 1, as
	 * text with evaluateString or as a number with evaluateArithmetic. Text that matches nothing
	 * is returned unchanged.
	 */
	String evaluateOperand(String theOperand, TempVars tempVars, int depth, int mode, StringHolder sqlStatement,
						   boolean quoteAll, boolean useNoLockSql, String tablePrefix,
						   CellState[] cellValues, int cellCount, String[] rowValues, int rowValueCount) {
		String evalString;
		String param;
		
		// Checks only the leading quote. The first and last characters are then dropped, so the
		// last character is removed whatever it is, and inner quotes are kept: a quoted abc gives
		// abc.
		if (CUtil.startsWithIgnoreCase(theOperand, "\"")) {
			evalString = CUtil.mid(theOperand, 1, theOperand.length() - 2);

		} else if (CUtil.isNumeric(theOperand, theOperand.length())) {	// If number, just output it
			// A number is returned exactly as written, without reformatting, so leading zeros and
			// the decimal form survive.
			evalString = theOperand;
			
		// Parse functions for String and/or Numeric values
		} else if (CUtil.startsWithIgnoreCase(theOperand, "TVAR(")) {   // Temporary String Variable
			// Without TempVars a temporary variable reads as empty text.
			if (tempVars == null) {
				evalString = "";
			} else {
				// The index is the text between TVAR( and the closing parenthesis. Unlike RVAR it
				// is used without a range check, so it must lie within m_variaveis.
				int index = CUtil.StringToInt(CUtil.extractEnclosed("TVAR(", theOperand, ")"));
				evalString = tempVars.m_variaveis[index];
			} // end if
			
		} else if (CUtil.startsWithIgnoreCase(theOperand, "CTRL(")) {
		    // The text inside CTRL( ) is not evaluated; it is passed as the control key to
		    // getControlValue.
		    evalString = dialog.controlList.getControlValue(CUtil.extractEnclosed("CTRL(", theOperand, ")"));
		    
		} else if (CUtil.startsWithIgnoreCase(theOperand, "DYN_CTRL(")) {	// Control that auto-detects name
			// The argument is itself an expression, evaluated in string mode at depth + 1 to
			// produce a control name. The name is mapped to an id, and the id's decimal text
			// becomes the same kind of key that CTRL passes to getControlValue.
			String fieldName = evaluateString(CUtil.extractEnclosed("DYN_CTRL(", theOperand, ")"), tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);
			int index = dialog.controlList.getControlIdByName(fieldName);
			
			if (index < 0) {
				// An unknown name posts an error and yields empty text, so the surrounding
				// expression still completes.
				CUtil.postMessage("Error", "Trying to dynamically access control with name \"" + fieldName + "\", but no control with that name was found!\r\n" +
						 			 "Please contact your software vendor to solve this problem.", dialog, handler);
			    evalString = "";
			    
			} else {
			    evalString = dialog.controlList.getControlValue(CUtil.IntToString(index));
			} // end if
			
		} else if (CUtil.startsWithIgnoreCase(theOperand, "VAR(")) {		// Project Variable
			// Project variables are read from TempVars when one is supplied, otherwise from the
			// global CDadosCarregados.variableValues. The same numeric index addresses either
			// array.
			if (tempVars == null) {
				param = CUtil.extractEnclosed("VAR(", theOperand, ")");
				evalString = CDadosCarregados.variableValues[CUtil.StringToInt(param)];
			} else {
				param = CUtil.extractEnclosed("VAR(", theOperand, ")");
				evalString = tempVars.variaveisProject[CUtil.StringToInt(param)];
			} // end if
			
		} else if (CUtil.startsWithIgnoreCase(theOperand, "DYN_VAR(")) {	// Variable that auto-detects name
			// The name is evaluated like DYN_CTRL's. findVarId searches under the TempVars
			// sub-project prefix when there is one and under the dialog's dbPrefix otherwise;
			// false asks for a project variable, true in DYN_LVAR for a local one.
			String fieldName = evaluateString(CUtil.extractEnclosed("DYN_VAR(", theOperand, ")"), tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);
			int index = dialog.findVarId(fieldName, false, (tempVars != null)? tempVars.subProjectPrefix : dialog.dbPrefix);
			
			if (index < 0) {
				CUtil.postMessage("Error", "Trying to dynamically access variable with name \"" + fieldName + "\", but no variable with that name was found!\r\n" +
							 			 "Please contact your software vendor to solve this problem.", dialog, handler);
				evalString = "";
			} else {
				if (tempVars == null) {
				     // The id found is read from the same store VAR would use for this call,
				     // global or TempVars.
				     evalString = CDadosCarregados.variableValues[index];
				} else {
				     evalString = tempVars.variaveisProject[index];
				} // end if
			
			} // end if
						
		} else if (CUtil.startsWithIgnoreCase(theOperand, "LVAR(")) {		// Local Variable
			param = CUtil.extractEnclosed("LVAR(", theOperand, ")");
			// Local variables live in the dialog's fieldValues, whether or not TempVars is
			// supplied, and the index is used without a range check.
			evalString = dialog.fieldValues[CUtil.StringToInt(param)];
			
		} else if (CUtil.startsWithIgnoreCase(theOperand, "DYN_LVAR(")) {	// Local Variable that auto-detects name
			String fieldName = evaluateString(CUtil.extractEnclosed("DYN_LVAR(", theOperand, ")"), tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);
			// Same name resolution as DYN_VAR, with true to search local variables; the found id
			// indexes the dialog's fieldValues.
			int index = dialog.findVarId(fieldName, true, (tempVars != null)? tempVars.subProjectPrefix : dialog.dbPrefix);
			
			if (index < 0) {
				CUtil.postMessage("Error", "Trying to dynamically access local variable with name \"" + fieldName + "\", but no local variable with that name was found!\r\n" +
							 			 "Please contact your software vendor to solve this problem.", dialog, handler);
				evalString = "";
			} else {
				evalString = dialog.fieldValues[index];
			} // end if
			
		} else if (CUtil.startsWithIgnoreCase(theOperand, "RVAR(")) {		// Row value
			// Row values use a 0-based index checked against rowValueCount rather than against the
			// array length. A missing array, or an index outside 0 to rowValueCount - 1, gives
			// empty text.
			if (rowValues == null) {
				evalString = "";
		    } else {
			     param = CUtil.extractEnclosed("RVAR(", theOperand, ")");
			     int index = CUtil.StringToInt(param);
			     if (index < 0 || index >= rowValueCount)
			    	 evalString = "";
			     else evalString = rowValues[index];
			} // end if
			
		} else if (CUtil.startsWithIgnoreCase(theOperand, "(")) {			// Subexpression
			// The mode picks how the inner text is evaluated: 3 as AND/OR logic giving "1" or "0",
			// 2 as arithmetic, anything else as concatenation in string mode. extractEnclosed
			// supplies the text between the opening and the closing parenthesis.
			if (mode == 3) {
			    if (this.evaluateLogical(CUtil.extractEnclosed("(", theOperand, ")"), tempVars, depth + 1, cellValues, cellCount, rowValues, rowValueCount))
			         evalString = "1";
			    else evalString = "0";
				
		    } else {
			    if (mode == 2)
			         evalString = evaluateArithmetic(CUtil.extractEnclosed("(", theOperand, ")"), tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount);
			    else evalString = evaluateString(CUtil.extractEnclosed("(", theOperand, ")"), tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);
			} // end if
		 
		} else if (theOperand.equalsIgnoreCase("TRUE")) {					// Boolean values
			// TRUE and YES map to "1", and FALSE and NO to "0", so boolean words compare and
			// compute as numbers.
			evalString = "1";

		} else if (theOperand.equalsIgnoreCase("FALSE")) {
			evalString = "0";

	    } else if (theOperand.equalsIgnoreCase("YES")) {
			evalString = "1";

		} else if (theOperand.equalsIgnoreCase("NO")) {
			evalString = "0";

		} else if (theOperand.equals("1")) {
			evalString = "1";

		} else if (theOperand.equals("0")) {
			evalString = "0";

		} else if (theOperand.equalsIgnoreCase("ERRORCODE")) {				// Error return values
			// The error keywords read TempVars.errorState. With no TempVars or no error state,
			// ERRORCODE and ERRORACTIONID give "0" and the two text keywords give empty text.
			// ERRORCODE reads the align field, ERRORMSG prefix, IERRORCODE suffix and
			// ERRORACTIONID maxLength.
			if (tempVars == null)
				 evalString = "0";
			else if (tempVars.errorState == null)
				 evalString = "0";
			else evalString = CUtil.IntToString(tempVars.errorState.align);
			
		} else if (theOperand.equalsIgnoreCase("ERRORMSG")) {
			if (tempVars == null)
				 evalString = "";
			else if (tempVars.errorState == null)
				 evalString = "";
			else evalString = tempVars.errorState.prefix;
			
		} else if (theOperand.equalsIgnoreCase("IERRORCODE")) {
			if (tempVars == null)
				 evalString = "";
			else if (tempVars.errorState == null)
				 evalString = "";
			else evalString = tempVars.errorState.suffix;
	       
		} else if (theOperand.equalsIgnoreCase("ERRORACTIONID")) {
			if (tempVars == null)
				 evalString = "0";
			else if (tempVars.errorState == null)
				 evalString = "0";
			else evalString = CUtil.IntToString(tempVars.errorState.maxLength);
		
		} else if (theOperand.equalsIgnoreCase("ENTER")) {					// Special values
			// ENTER gives the two characters CR LF, while CR and LF below give one character each.
			evalString = "\r\n";
		
		} else if (theOperand.equalsIgnoreCase("PI")) {
			// PI is written with 20 decimals in a width of 25, more precision than the 10 decimals
			// the math functions use.
			evalString = CUtil.DoubleToString(CDadosCarregados.PI, 25, 20);

		} else if (theOperand.equalsIgnoreCase("CR")) {
	    	evalString = String.valueOf((char)13);
	    	
		} else if (theOperand.equalsIgnoreCase("LF")) {
	    	evalString = String.valueOf((char)10);
	    	
		} else if (theOperand.equalsIgnoreCase("TAB")) {
	    	evalString = String.valueOf((char)9);
	    	
		} else if (theOperand.equalsIgnoreCase("DQUOTE")) {
	    	evalString = String.valueOf('"');
	    	
	    } else if (theOperand.equalsIgnoreCase("RECORDCOUNT")) {			// Temporary row counters
	    	// Reads the shared recordCount holder in TempVars, so the value reflects its latest
	    	// update; without TempVars it is "0".
	    	if (tempVars == null)
	    		 evalString = "0";
	    	else evalString = CUtil.IntToString(tempVars.recordCount.value);

		} else if (theOperand.equalsIgnoreCase("CURRENTPLANE")) {			// Special counters
			// The page counters are read from the dialog, so they follow its current navigation
			// state at the time of evaluation.
			evalString = CUtil.IntToString(dialog.activePage);
			
		} else if (theOperand.equalsIgnoreCase("LASTPLANE")) {
			evalString = CUtil.IntToString(dialog.lastPlane);
			
		} else if (theOperand.equalsIgnoreCase("KFOLDER")) {				// Special values
			// KFOLDER and PFOLDER return paths kept in CDadosCarregados, appDataPath and logPath.
			evalString = CDadosCarregados.appDataPath;
			
		} else if (theOperand.equalsIgnoreCase("PFOLDER")) {
			evalString = CDadosCarregados.logPath;
			
		} else if (theOperand.equalsIgnoreCase("SDFOLDER")) {
			// SDFOLDER and DFOLDER use the shared external storage paths from Environment;
			// PSDFOLDER and TFOLDER use the dialog's app-specific external files and cache
			// directories.
			evalString = Environment.getExternalStorageDirectory().getAbsolutePath();
			
		} else if (theOperand.equalsIgnoreCase("PSDFOLDER")) {
			evalString = dialog.getExternalFilesDir(null).getAbsolutePath();
			
		} else if (theOperand.equalsIgnoreCase("DFOLDER")) {
			evalString = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
			
		} else if (theOperand.equalsIgnoreCase("TFOLDER")) {
			evalString = dialog.getCacheDir().getAbsolutePath();
			
	    } else if (theOperand.equalsIgnoreCase("TSEPARATOR")) {
	    	// The separators and currency settings come from global CDadosCarregados values, so
	    	// every form sees the same ones.
	    	evalString = CDadosCarregados.thousandsSeparator;
	    	
	    } else if (theOperand.equalsIgnoreCase("DSEPARATOR")) {
	    	evalString = CDadosCarregados.decimalSeparator;

	    } else if (theOperand.equalsIgnoreCase("CCY_DPLACES")) {
	    	evalString = CUtil.IntToString(CDadosCarregados.currencyDecimalPlaces);

	    } else if (theOperand.equalsIgnoreCase("CCY_SYMBOL")) {
	    	evalString = CDadosCarregados.currencySymbol;
	    	
	    } else if (theOperand.equalsIgnoreCase("COMMANDLINE")) {
	    	evalString = CDadosCarregados.launchParameter;
	    
		} else if (theOperand.equalsIgnoreCase("KEYPRESSED")) {
	    	// KEYPRESSED and CLICKEDCOLUMN read the CDadosCarregados fields totalPages and
	    	// currentPage.
	    	evalString = CUtil.IntToString(CDadosCarregados.totalPages);
	    
		} else if (theOperand.equalsIgnoreCase("CLICKEDCOLUMN")) {
	    	evalString = CUtil.IntToString(CDadosCarregados.currentPage);
	
		} else if (theOperand.equalsIgnoreCase("PRJ_VERSION")) {
			// Each call opens a result set on the main database, reads the named terminal
			// parameter and frees the table before the value is returned.
			SqlResultSet rs = new SqlResultSet(CDadosCarregados.mainDatabase);
			evalString = CUtil.getTerminalParameter(rs, "PRJ_VERSION", null);
			rs.freeTable();
		   
		} else if (theOperand.equalsIgnoreCase("PRJ_NAME")) {
			evalString = CDadosCarregados.tempPath;
		  			
		} else if (theOperand.equalsIgnoreCase("DB_VERSION")) {
			SqlResultSet rs = new SqlResultSet(CDadosCarregados.mainDatabase);
			// Read like PRJ_VERSION, with its own result set freed straight after the read.
			evalString = CUtil.getTerminalParameter(rs, "DB_VERSION", null);
			rs.freeTable();
		    
	    } else if (theOperand.equalsIgnoreCase("K_VERSION")) {
	    	evalString = "V4.0.0 2018-01-18";
	    	
	    } else if (theOperand.equalsIgnoreCase("K_SIMULATOR")) {
	    	evalString = "0";

		// Now check for String functions	
		} else if (CUtil.startsWithIgnoreCase(theOperand, "FIELD(")) {
		    // Unlike the other functions, FIELD does not evaluate its arguments: table and column
		    // names are taken as written and become a SQL column reference. The table is also
		    // appended to the FROM list in sqlStatement when it is not already there. For table
		    // ORDERS and column ID, quoteAll gives tablePrefix"ORDERS"."ID", otherwise
		    // tablePrefixORDERS.ID.
		    param = CUtil.extractEnclosed("FIELD(", theOperand, ")");
		    
		    String token;
		    // Function arguments are split at level 2 for this depth, such as delimiter+"203" at
		    // depth 3. Arguments of nested calls use deeper separators, so each nested call stays
		    // inside one token.
		    if (depth < 10)
		    	 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
		    else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
		    
		    CMyToken tokenString = new CMyToken(param, token);

		    String tableName = tokenString.GetNextToken();
			String fieldName = tokenString.GetNextToken();			
			
			// Runs before the reference is built; addTableToQuery returns at once when
			// sqlStatement is null, as it is whenever the call comes from the arithmetic or
			// comparison evaluators.
			this.addTableToQuery(sqlStatement, tableName, quoteAll, useNoLockSql, tablePrefix);			

			if (quoteAll) {
				 evalString = tablePrefix + "\"" + tableName + "\".\"" + fieldName + "\"";
			} else evalString = tablePrefix + tableName + '.' + fieldName;
			
		} else if (CUtil.startsWithIgnoreCase(theOperand, "COL_EXPORT(")) {
			// Without cell data, COL_EXPORT is empty text.
			if (cellValues == null) {
				 evalString = "";
			} else {
				param = CUtil.extractEnclosed("COL_EXPORT(", theOperand, ")");

			    String token;
			    if (depth < 10)
			    	 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
			    else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
			    
			    CMyToken tokenString = new CMyToken(param, token);
			    
			    // Row and column are 1-based. The row is checked against cellCount, while the
			    // column goes to CUtil.getCell as col - 1 with no check here. Row 1, column 3
			    // reads cellValues[0] at index 2.
			    int row = CUtil.StringToInt(tokenString.GetNextToken());
			    int col = CUtil.StringToInt(tokenString.GetNextToken());
			    
			    if (row < 1 || row > cellCount) {
					 evalString = "";
			    } else {
				     CellState cell = cellValues[row - 1];
				     
				     evalString = CUtil.getCell(cell, col - 1);
			    } // end if
			} // end if
			
		} else if (CUtil.startsWithIgnoreCase(theOperand, "LEFT(")) {
			param = CUtil.extractEnclosed("LEFT(", theOperand, ")");			
			
			String token;
			if (depth < 10)
				 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
			
			CMyToken tokenString = new CMyToken(param, token);

			String stringToCut = tokenString.GetNextToken();
			// The first argument is evaluated as text and the second as an arithmetic count, so
			// expressions such as LENGTH(...) - 1 can serve as the count.
			String value = evaluateString(stringToCut, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);
						
			stringToCut = tokenString.GetNextToken();
			int position = CUtil.StringToInt(evaluateArithmetic(stringToCut, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount));
						
			evalString = CUtil.left(value, position);	

		} else if (CUtil.startsWithIgnoreCase(theOperand, "MID(")){
			// Start is 1-based and converted to 0-based for CUtil.mid, and a negative count takes
			// everything from the start. MID of abcdef with 2 and 3 cuts 3 characters from index
			// 1, giving bcd; with count -1 it gives bcdef.
			param = CUtil.extractEnclosed("MID(", theOperand, ")");
			
			String token;
			if (depth < 10)
				 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
			
			CMyToken tokenString = new CMyToken(param, token);
			
			String stringToCut = tokenString.GetNextToken();			
			String value = evaluateString(stringToCut, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);
			stringToCut = tokenString.GetNextToken();
			
			int startPosition = CUtil.StringToInt(evaluateArithmetic(stringToCut, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount));
			stringToCut = tokenString.GetNextToken();
			
			int numberOfCharacters = CUtil.StringToInt(evaluateArithmetic(stringToCut, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount));						
			
			if (numberOfCharacters < 0){
				 evalString = CUtil.substringFrom(value, startPosition - 1);			
			} else evalString = CUtil.mid(value, startPosition - 1, numberOfCharacters);
			
		} else if (CUtil.startsWithIgnoreCase(theOperand, "RIGHT(")) {
			param = CUtil.extractEnclosed("RIGHT(", theOperand, ")");

			String token;
			if (depth < 10)
				 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
			
			CMyToken tokenString = new CMyToken(param, token);
			
			String stringToCut = tokenString.GetNextToken();
			String value = evaluateString(stringToCut, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);
			stringToCut = tokenString.GetNextToken();
			
			int position = CUtil.StringToInt(evaluateArithmetic(stringToCut, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount));						
			
			// The count is evaluated arithmetically like LEFT's, and CUtil.right takes that many
			// characters from the end.
			evalString = CUtil.right(value, position);			
			
		} else if (CUtil.startsWithIgnoreCase(theOperand, "REPLACE(")) {
		    // All three arguments are evaluated as text before any replacement is done.
		    param = CUtil.extractEnclosed("REPLACE(", theOperand, ")");
		    
		    String token;
		    if (depth < 10)
		    	 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
		    else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
		    
		    CMyToken tokenString = new CMyToken(param, token);
			
			// First token has the full string
			String fullName = tokenString.GetNextToken();
			String aFullString = evaluateString(fullName, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);

			// Second token has the character(s) to be replaced
			fullName = tokenString.GetNextToken();
			String string1 = evaluateString(fullName, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);

			// Third token has the replacement(s)
			fullName = tokenString.GetNextToken();
			String string2 = evaluateString(fullName, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);
			
			// Now do the replacement based on three cases 
			// - replacing a character by another character
			// - replacing a character by a string
			// - replacing a string by another string
			
		    if (string1.length() == 1) {
				// A one-character target with an empty replacement removes every occurrence, and
				// one character for one character uses char replacement. Every other case replaces
				// all occurrences of the text. With an empty target, Java's String.replace inserts
				// the replacement around every character, so ab with a dash becomes -a-b-.
				if (string2.equals(""))
					 evalString = aFullString.replace(CUtil.left(string1, 1), "");
				else if (string2.length() == 1)
					 evalString = aFullString.replace(string1.charAt(0), string2.charAt(0));
				else evalString = aFullString.replace(string1, string2);
		    } else {		    
				evalString = aFullString.replace(string1, string2);
		    } // end if		    
		    
		} else if (CUtil.startsWithIgnoreCase(theOperand, "UPPERCASE(")) {
			param = CUtil.extractEnclosed("UPPERCASE(", theOperand, ")");
			
			// Evaluate parameter
			String stringToUpperCase = evaluateString(param, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);
			// toUpperCase and toLowerCase use the default locale, so a few letters can map
			// differently depending on the device language.
			evalString = stringToUpperCase.toUpperCase();

		} else if (CUtil.startsWithIgnoreCase(theOperand, "LOWERCASE(")) {
			param = CUtil.extractEnclosed("LOWERCASE(", theOperand, ")");
			
			// Evaluate parameter
			String stringToUpperCase = evaluateString(param, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);
			evalString = stringToUpperCase.toLowerCase();	
	        	    	  	    
		} else if (CUtil.startsWithIgnoreCase(theOperand, "EXTRACTSTRING(")) {
		    // Field numbers are 1-based and passed to getFieldBySeparator as fieldNumber - 1. The
		    // third argument is a set of delimiter characters, and an empty or null set falls back
		    // to a single space.
		    param = CUtil.extractEnclosed("EXTRACTSTRING(", theOperand, ")");
		    
		    String token;
		    if (depth < 10)
		    	 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
		    else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
		    
		    CMyToken tokenString = new CMyToken(param, token);
			
			// First token has the full string
			String fullName = tokenString.GetNextToken();
			String aFullString = evaluateString(fullName, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);

			// Second token has the field number to be extracted						
			fullName = tokenString.GetNextToken();
			// The field number is evaluated arithmetically, so it may be a computed value.
			int fieldNumber = CUtil.StringToInt(evaluateArithmetic(fullName, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount));

			// Third token has the delimiter characters
			fullName = tokenString.GetNextToken();
			String delimiterChars = evaluateString(fullName, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);
			
		    if (aFullString == null)
		    	 evalString = "";
		    else {
		    	
		    	// Initialize delimiterChars if none specified.
		        if (delimiterChars == null)
		        	 delimiterChars = " "; 
		        else if (delimiterChars.equals("")) 
		        	 delimiterChars = " ";
		        
		    	evalString = CUtil.getFieldBySeparator(aFullString, fieldNumber - 1, delimiterChars);
		    }
		    
		} else if (CUtil.startsWithIgnoreCase(theOperand, "SETSTRING(")) {
		    // Four arguments: the text, a 1-based field number, the delimiter set and the new
		    // value. The field is replaced through CUtil.setField at index fieldNumber - 1, and a
		    // space is the default delimiter.
		    param = CUtil.extractEnclosed("SETSTRING(", theOperand, ")");
		    
		    String token;
		    if (depth < 10)
		    	 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
		    else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
		    
		    CMyToken tokenString = new CMyToken(param, token);
			
			// First token has the full string
			String fullName = tokenString.GetNextToken();
			String aFullString = evaluateString(fullName, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);

			// Second token has the field number to be replaced
			fullName = tokenString.GetNextToken();
			int fieldNumber = CUtil.StringToInt(evaluateArithmetic(fullName, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount));

			// Third token has the possible delimiter characters
			fullName = tokenString.GetNextToken();
			String delimiterChars = evaluateString(fullName, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);
			
			// Fourth token has the new value
			fullName = tokenString.GetNextToken();
			String newValue = evaluateString(fullName, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);

			// Default for no delimiter characters
			if (delimiterChars == null)	
		        delimiterChars = " ";
			else if (delimiterChars.equals(""))
				delimiterChars = " ";
		    					    	
		    if (aFullString == null)
		    	 evalString = "";
		    else evalString = CUtil.setField(aFullString, fieldNumber - 1, delimiterChars, newValue);
		    		     
		} else if (CUtil.startsWithIgnoreCase(theOperand, "STRINGCOUNT(")) {
		    param = CUtil.extractEnclosed("STRINGCOUNT(", theOperand, ")");
		    
		    String token;
		    if (depth < 10)
		    	 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
		    else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
		    
		    CMyToken tokenString = new CMyToken(param, token);
			
			// First token has the full string
			String fullName = tokenString.GetNextToken();
			String aFullString = evaluateString(fullName, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);

			// Second token has the substring to search for
			fullName = tokenString.GetNextToken();
			String subString = evaluateString(fullName, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);

			// Now search
		    int foundString = CUtil.countOccurrences(aFullString, subString);
			evalString = CUtil.IntToString(foundString);
			
		} else if (CUtil.startsWithIgnoreCase(theOperand, "COMPLETE(")) {
			// Pads text to a length. The arguments are the text, a pad string, the target size and
			// optional left and right flags.
			param = CUtil.extractEnclosed("COMPLETE(", theOperand, ")");
			
			String token;
			if (depth < 10)
				 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
			
			CMyToken tokenString = new CMyToken(param, token);

			// First token has the full string
			String value = tokenString.GetNextToken();
			String aFullString = evaluateString(value, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);
			
			// Second token has the completing string
			value = tokenString.GetNextToken();
			String completeString = evaluateString(value, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);						
			
			// Third token has the size of the final string
			value = tokenString.GetNextToken();
			int desiredSize = CUtil.StringToInt(evaluateArithmetic(value, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount));
						
			// Fourth token may have If Left
			value = tokenString.GetNextToken();
			
			int completeLeft, completeRight;
			
			// When the fourth token is empty the text is padded on the right only, and the fifth
			// token is not read.
			if (value.equals("")) {
				completeLeft = 0;
				completeRight = 1;
			} else {
				completeLeft = CUtil.StringToInt(evaluateArithmetic(value, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount));
				
				// Fifth token may have If Right
				value = tokenString.GetNextToken();
				// A nonzero flag means pad on that side; both flags are evaluated arithmetically.
				completeRight = CUtil.StringToInt(evaluateArithmetic(value, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount));
			} // end if

			// Complete in the desired way and with desired string
		    if (completeString.length() == 0)
		    	completeString = " ";
		    
			// Text already at or over the target size is returned unchanged and never cut. Left
			// only prepends and right only appends; with both flags the pad alternates, starting
			// on the left. Both flags zero adds nothing.
			if (aFullString.length() < desiredSize) {
			    if ((completeLeft != 0) && (completeRight == 0)) {
			        while (aFullString.length() < desiredSize)
			        	aFullString = completeString + aFullString; 			        
			    } else if ((completeLeft == 0) && (completeRight != 0)) {
					while (aFullString.length() < desiredSize)
						aFullString = aFullString + completeString;
						
			    } else if ((completeLeft != 0) && (completeRight != 0)) {
			        // Example: ab padded with * to size 5 with both flags goes to *ab, then *ab*,
			        // then **ab*, where the length check ends the loop before a fourth pad.
			        while (aFullString.length() < desiredSize) {
			        	aFullString = completeString + aFullString;
			        	if (aFullString.length() >= desiredSize)
			        		break;
			        	aFullString = aFullString + completeString;
			        } // end while			        
			    } // end if

			    // Cuts the overshoot of a multi-character pad: ab padded right with xy to 5 grows
			    // to abxyxy and is cut to abxyx.
			    aFullString = CUtil.left(aFullString, desiredSize);
			} // end if
		    
			evalString = aFullString;	

		} else if (CUtil.startsWithIgnoreCase(theOperand, "TRIM(")) {
			// The second and third arguments are flags for the left and right sides. Each is on
			// only for TRUE or YES in any case, or for 1.
			param = CUtil.extractEnclosed("TRIM(", theOperand, ")");			
			
			String token;
			if (depth < 10)
				 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
			
			CMyToken tokenString = new CMyToken(param, token);

			String value = tokenString.GetNextToken();
			String stringToTrim = evaluateString(value, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);						

			value = tokenString.GetNextToken();
			String leftString = evaluateString(value, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);						

			value = tokenString.GetNextToken();
			String rightString = evaluateString(value, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);						
			
			if (leftString.equalsIgnoreCase("TRUE") || leftString.equalsIgnoreCase("YES") || leftString.equals("1"))
				 stringToTrim = CUtil.trimLeft(stringToTrim);			
			
			if (rightString.equalsIgnoreCase("TRUE") || rightString.equalsIgnoreCase("YES") || rightString.equals("1"))
				 stringToTrim = CUtil.trimRight(stringToTrim);									
			
			evalString = stringToTrim;
			
		// Now check for Date functions					
		} else if (CUtil.startsWithIgnoreCase(theOperand, "YEAR(")) {
			param = CUtil.extractEnclosed("YEAR(", theOperand, ")");		
			
			String token;
			if (depth < 10)
				 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
			
			CMyToken tokenString = new CMyToken(param, token);

			String value = tokenString.GetNextToken();			
			String desiredDate = evaluateString(value, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);
			// The fixed offsets used by the date functions expect fixDate to put the year in
			// characters 0–3, the month in 4–5 and the day in 6–7.
			desiredDate = CUtil.fixDate(desiredDate);
			
			value = tokenString.GetNextToken();
			// The second argument is how many year digits to keep, counted from the right of the
			// four: 4 takes characters 0 to 3, and 2 takes characters 2 to 3.
			int yearSize = CUtil.StringToInt(evaluateArithmetic(value, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount));												
			evalString = CUtil.mid(desiredDate, 4 - yearSize, yearSize);
			
		} else if (CUtil.startsWithIgnoreCase(theOperand, "MONTH(")) {
			param = CUtil.extractEnclosed("MONTH(", theOperand, ")");			
			// The month is the two characters at offset 4 of the fixDate result.
			evalString = CUtil.fixDate(evaluateString(param, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount));		
			evalString = CUtil.mid(evalString, 4, 2);
			
		} else if (CUtil.startsWithIgnoreCase(theOperand, "DAY(")) {
			param = CUtil.extractEnclosed("DAY(", theOperand, ")");			
			// The day is the two characters at offset 6 of the fixDate result.
			evalString = CUtil.fixDate(evaluateString(param, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount));		
			evalString = CUtil.mid(evalString, 6, 2);

	    } else if (CUtil.startsWithIgnoreCase(theOperand, "WDAY(")) {
			param = CUtil.extractEnclosed("WDAY(", theOperand, ")");			
			evalString = CUtil.fixDate(evaluateString(param, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount));		
			// Day of week and week of year come from CUtil helpers applied to the normalized date,
			// and those helpers decide the numbering.
			evalString = CUtil.IntToString(CUtil.dayOfWeek(evalString));

		} else if (CUtil.startsWithIgnoreCase(theOperand, "WNUMBER(")) {
			param = CUtil.extractEnclosed("WNUMBER(", theOperand, ")");			
			evalString = CUtil.fixDate(evaluateString(param, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount));				    	
			evalString = CUtil.IntToString(CUtil.weekOfYear(evalString));
				            
	    } else if (CUtil.startsWithIgnoreCase(theOperand, "ADDDAYS(")) {
			param = CUtil.extractEnclosed("ADDDAYS(", theOperand, ")");			
			
			String token;
			if (depth < 10)
				 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
			
			CMyToken tokenString = new CMyToken(param, token);
			
			String value = tokenString.GetNextToken();			
			String desiredDate = evaluateString(value, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);
			desiredDate = CUtil.fixDate(desiredDate);
			
			value = tokenString.GetNextToken();			
			// The day count is an arithmetic argument and may be negative, which moves the date
			// backwards.
			int daysToAdd = CUtil.StringToInt(evaluateArithmetic(value, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount));												
			evalString = CUtil.addDays(desiredDate, daysToAdd);
			
	    } else if (CUtil.startsWithIgnoreCase(theOperand, "SUBDAYS(")) {
			param = CUtil.extractEnclosed("SUBDAYS(", theOperand, ")");			
			
			String token;
			if (depth < 10)
				 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
			
			CMyToken tokenString = new CMyToken(param, token);
			
			String value = tokenString.GetNextToken();			
			String desiredDate = evaluateString(value, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);
			desiredDate = CUtil.fixDate(desiredDate);
			
			value = tokenString.GetNextToken();			
			int daysToSubtract = CUtil.StringToInt(evaluateArithmetic(value, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount));
			// SUBDAYS negates the count and reuses addDays, so SUBDAYS with 3 and ADDDAYS with -3
			// give the same date.
			daysToSubtract *= -1;

			evalString = CUtil.addDays(desiredDate, daysToSubtract);
	    					
	    } else if (CUtil.startsWithIgnoreCase(theOperand, "DATEDIFF(")) {
			param = CUtil.extractEnclosed("DATEDIFF(", theOperand, ")");			

			String token;
			if (depth < 10)
				 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
			
			CMyToken tokenString = new CMyToken(param, token);
			
			String date1 = tokenString.GetNextToken();
			date1 = evaluateString(date1, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);						

			String date2 = tokenString.GetNextToken();
			date2 = evaluateString(date2, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);						
						
			// Both dates are evaluated first and normalized afterwards; daysBetween returns the
			// difference as text, and its sign convention is defined there.
			date1 = CUtil.fixDate(date1);
			date2 = CUtil.fixDate(date2);
			
			evalString = CUtil.daysBetween(date1, date2);
	        
		} else if (CUtil.startsWithIgnoreCase(theOperand, "JULIAN(")) {
			param = CUtil.extractEnclosed("JULIAN(", theOperand, ")");			
			evalString = CUtil.fixDate(evaluateString(param, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount));				    	
			evalString = CUtil.IntToString(CUtil.dayOfYear(evalString));

		} else if (CUtil.startsWithIgnoreCase(theOperand, "DATESYS()")) {
		    StringHolder dateSys = new StringHolder("");
		    StringHolder timeSys = null;
		    // Only the date holder is supplied; the time holder is passed as null, so only the
		    // date is produced.
		    CUtil.getNow(dateSys, timeSys);
			
		    evalString = dateSys.value;		    

	    } else if (CUtil.startsWithIgnoreCase(theOperand, "DATETIMEDIFF(")) {
			// Takes two datetimes and a unit. Each datetime is read as eight date characters
			// followed by six time characters, normalized by fixDate and fixTime, and joined again
			// before the Calendar fields are read from fixed offsets.
			param = CUtil.extractEnclosed("DATETIMEDIFF(", theOperand, ")");			

			String token;
			if (depth < 10)
				 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
			
			CMyToken tokenString = new CMyToken(param, token);
			
			String datetime1 = tokenString.GetNextToken();
			datetime1 = evaluateString(datetime1, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);						

			String datetime2 = tokenString.GetNextToken();
			datetime2 = evaluateString(datetime2, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);						
			
			String unitOfTime = tokenString.GetNextToken();
			unitOfTime = evaluateString(unitOfTime, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);			

			String date1 = CUtil.left(datetime1, 8);
			date1 = CUtil.fixDate(date1);
			String time1 = CUtil.mid(datetime1, 8, 6);
			time1 = CUtil.fixTime(time1);
			datetime1 = date1 + time1;
			
			String date2 = CUtil.left(datetime2, 8);
			date2 = CUtil.fixDate(date2);			
			String time2 = CUtil.mid(datetime2, 8, 6);
			time2 = CUtil.fixTime(time2);
			datetime2 = date2 + time2;			
			
			java.util.Calendar calendar1 = java.util.Calendar.getInstance();
			// Calendar months are 0-based, hence the -1.
			calendar1.set(
					CUtil.StringToInt(CUtil.left(datetime1, 4)),
					CUtil.StringToInt(CUtil.mid(datetime1, 4, 2))-1, 
					CUtil.StringToInt(CUtil.mid(datetime1, 6, 2)),
					CUtil.StringToInt(CUtil.mid(datetime1, 8, 2)),
					CUtil.StringToInt(CUtil.mid(datetime1, 10, 2)),
					CUtil.StringToInt(CUtil.mid(datetime1, 12, 2)));
		    // Calendar.getInstance starts from the current time and set() leaves its milliseconds
		    // in place. Clearing them keeps the difference in whole seconds.
		    calendar1.set(Calendar.MILLISECOND, 0);
		    			    
		    java.util.Calendar calendar2 = java.util.Calendar.getInstance();
		    calendar2.set(
					CUtil.StringToInt(CUtil.left(datetime2, 4)),
					CUtil.StringToInt(CUtil.mid(datetime2, 4, 2))-1, 
					CUtil.StringToInt(CUtil.mid(datetime2, 6, 2)),
					CUtil.StringToInt(CUtil.mid(datetime2, 8, 2)),
					CUtil.StringToInt(CUtil.mid(datetime2, 10, 2)),
					CUtil.StringToInt(CUtil.mid(datetime2, 12, 2)));
		    calendar2.set(Calendar.MILLISECOND, 0);
			
			long diff;
			
		    // The earlier time is subtracted from the later one, so the difference is never
		    // negative and the order of the arguments does not matter.
		    if (calendar1.after(calendar2))
		    	 diff = calendar1.getTimeInMillis() - calendar2.getTimeInMillis();
			else diff = calendar2.getTimeInMillis() - calendar1.getTimeInMillis();
		    			
		    // Integer division drops the remainder, so only whole units are returned: 119 seconds
		    // with unit M gives 1.
		    if (unitOfTime.equalsIgnoreCase("S") || unitOfTime.equalsIgnoreCase("SS"))
		    	  evalString = CUtil.LongToString(diff / (1000));
		    else if (unitOfTime.equalsIgnoreCase("M") || unitOfTime.equalsIgnoreCase("MM") || unitOfTime.equalsIgnoreCase("MI"))
		    	  evalString = CUtil.LongToString(diff / (1000*60));
		    else if (unitOfTime.equalsIgnoreCase("H") || unitOfTime.equalsIgnoreCase("HH"))
		    	  evalString = CUtil.LongToString(diff / (1000*60*60));
			else if (unitOfTime.equalsIgnoreCase("D") || unitOfTime.equalsIgnoreCase("DD"))
		          evalString = CUtil.LongToString(diff / (1000*60*60*24));
			else if (unitOfTime.equalsIgnoreCase("Time") || unitOfTime.equalsIgnoreCase("HHMMSS")) {
				// Gives hhmmss with hours not wrapped at 24. For a difference of 90,061,000 ms,
				// hours are 25, leaving 61,000 ms, which is 1 minute and 1 second, so the result
				// is 250101.
				long hours, minutes, seconds;
				hours = diff / (1000 * 60 * 60);
				diff -= hours * 1000 * 60 * 60;
			    minutes = diff / (1000 * 60);
			    diff -= minutes * 1000 * 60;
			    seconds = diff / 1000;
				evalString = CUtil.padNumber((int)hours, 2) + CUtil.padNumber((int)minutes, 2) + CUtil.padNumber((int)seconds, 2);
		    } else {
		    	// Any other unit gives ddhhmmss. The same 90,061,000 ms is 1 day, 1 hour, 1 minute
		    	// and 1 second, giving 01010101.
		    	long days, hours, minutes, seconds;
		    	days = diff / (1000 * 60 * 60 * 24);
				diff -= days * 1000 * 60 * 60 * 24;
		    	hours = diff / (1000 * 60 * 60);
				diff -= hours * 1000 * 60 * 60;
			    minutes = diff / (1000 * 60);
			    diff -= minutes * 1000 * 60;
			    seconds = diff / 1000;			    
			    evalString = CUtil.padNumber((int)days, 2) + CUtil.padNumber((int)hours, 2) + CUtil.padNumber((int)minutes, 2) + CUtil.padNumber((int)seconds, 2);			   
			} // end if		    
		    
	    } else if (CUtil.startsWithIgnoreCase(theOperand, "DATETIMEADD(") ||
	    		   CUtil.startsWithIgnoreCase(theOperand, "DATETIMESUB(")) {
	    	
	    	// Both functions share this branch; the first 12 characters, DATETIMEADD( in any case,
	    	// select adding over subtracting.
	    	boolean addOperator;

	    	if (CUtil.left(theOperand, 12).equalsIgnoreCase("DATETIMEADD(")) 
	    		 addOperator = true;
	    	else addOperator = false;
				    	
	    	if (addOperator)
	    	     param = CUtil.extractEnclosed("DATETIMEADD(", theOperand, ")");
	    	else param = CUtil.extractEnclosed("DATETIMESUB(", theOperand, ")");
			
			String token;
			if (depth < 10)
				 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
			
			CMyToken tokenString = new CMyToken(param, token);
			
			String datetime = tokenString.GetNextToken();			
			datetime = evaluateString(datetime, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);			

			String unitOfTime = tokenString.GetNextToken();			
			unitOfTime = evaluateString(unitOfTime, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);			

			String desiredTime = tokenString.GetNextToken();
			desiredTime = evaluateString(desiredTime, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);						

			// Milliseconds of the original datetime, appended to the result
			String milliseconds = CUtil.padNumberString(CUtil.mid(datetime, 14, 3), 3);
			
			// Normalize datetime
			String date = CUtil.left(datetime, 8);
			// The original milliseconds at offsets 14 to 16 were set aside above, because the
			// Calendar arithmetic below works in whole seconds.
			date = CUtil.fixDate(date);
			String time = CUtil.mid(datetime, 8, 6);
			time = CUtil.fixTime(time);
			datetime = date + time;
			
			java.util.Calendar calendar = java.util.Calendar.getInstance();
			// Fields are read exactly as in DATETIMEDIFF: the month is made 0-based and the
			// milliseconds are cleared next.
			calendar.set(
					CUtil.StringToInt(CUtil.left(datetime, 4)),
					CUtil.StringToInt(CUtil.mid(datetime, 4, 2))-1, 
					CUtil.StringToInt(CUtil.mid(datetime, 6, 2)),
					CUtil.StringToInt(CUtil.mid(datetime, 8, 2)),
					CUtil.StringToInt(CUtil.mid(datetime, 10, 2)),
					CUtil.StringToInt(CUtil.mid(datetime, 12, 2)));
		    calendar.set(Calendar.MILLISECOND, 0);
		    			    
			// Calculate how much to add or subtract to datetime
		    long diff = 0;
		    // Each cast to long happens before the multiplying, so large amounts do not overflow
		    // int: 30 days is 2,592,000,000 ms, above the int maximum.
		    if (unitOfTime.equalsIgnoreCase("S") || unitOfTime.equalsIgnoreCase("SS"))
		    	  diff = (long) CUtil.StringToInt(desiredTime) * 1000;
		    else if (unitOfTime.equalsIgnoreCase("M") || unitOfTime.equalsIgnoreCase("MM") || unitOfTime.equalsIgnoreCase("MI"))
		    	  diff = (long) CUtil.StringToInt(desiredTime) * 1000 * 60;
		    else if (unitOfTime.equalsIgnoreCase("H") || unitOfTime.equalsIgnoreCase("HH"))
		    	  diff = (long) CUtil.StringToInt(desiredTime) * 1000 * 60 * 60;
			else if (unitOfTime.equalsIgnoreCase("D") || unitOfTime.equalsIgnoreCase("DD"))
				  diff = (long) CUtil.StringToInt(desiredTime) * 1000 * 60 * 60 * 24;				
			else if (unitOfTime.equalsIgnoreCase("TIME") || unitOfTime.equalsIgnoreCase("HHMMSS")) {
				// TIME or HHMMSS reads the amount as hhmmss, so 013000 adds 1 hour 30 minutes,
				// which is 5,400,000 ms.
				diff = CUtil.StringToLong(CUtil.left(desiredTime, 2)) * 1000 * 60 * 60 +
				       CUtil.StringToLong(CUtil.mid(desiredTime, 2, 2)) * 1000 * 60 +
				       CUtil.StringToLong(CUtil.mid(desiredTime, 4, 2)) * 1000;
			} else {
				// Any other unit reads ddhhmmss: two day digits, then hhmmss taken from offset 2.
				String timePart = CUtil.mid(desiredTime, 2, 6);
				diff = CUtil.StringToLong(CUtil.left(desiredTime, 2)) * 1000 * 60 * 60 * 24 +
					   CUtil.StringToLong(CUtil.left(timePart, 2)) * 1000 * 60 * 60 +
				       CUtil.StringToLong(CUtil.mid(timePart, 2, 2)) * 1000 * 60 +
				       CUtil.StringToLong(CUtil.mid(timePart, 4, 2)) * 1000;
			} // end if		    
			
			// Now calculate the datetime result.
			if (addOperator)
				 calendar.setTimeInMillis(calendar.getTimeInMillis() + diff);
			else calendar.setTimeInMillis(calendar.getTimeInMillis() - diff);
						
			// The Calendar result is turned back into a timestamp, and the saved milliseconds are
			// added to its end unchanged.
			evalString = CUtil.calendarToTimestamp(calendar, false);
			evalString += milliseconds;
	    					
	    } else if (CUtil.startsWithIgnoreCase(theOperand, "TIMEDIFF(")) {
			param = CUtil.extractEnclosed("TIMEDIFF(", theOperand, ")");			

			String token;
			if (depth < 10)
				 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
			
			CMyToken tokenString = new CMyToken(param, token);
			
			String time1 = tokenString.GetNextToken();
			time1 = evaluateString(time1, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);						

			String time2 = tokenString.GetNextToken();
			time2 = evaluateString(time2, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);						
									
			// Both times are normalized before they are compared, so inputs written in different
			// forms compare on equal terms.
			time1 = CUtil.fixTime(time1);
			time2 = CUtil.fixTime(time2);
			
			// The swap leaves time2 as the later value by string order, which matches time order
			// when fixTime returns digit strings of equal width. timeDifference then receives the
			// later time first.
			if (time1.compareTo(time2) >= 0) {
				String aux = time1;
				time1 = time2;
				time2 = aux;
			} // end if
			
			evalString = CUtil.timeDifference(time2, time1);

	    } else if (CUtil.startsWithIgnoreCase(theOperand, "HOUR(")) {
			param = CUtil.extractEnclosed("HOUR(", theOperand, ")");			
			evalString = CUtil.fixTime(evaluateString(param, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount));		
			// HOUR, MINUTE and SECOND take two characters at offsets 0, 2 and 4 of the fixTime
			// result.
			evalString = CUtil.left(evalString, 2);

	    } else if (CUtil.startsWithIgnoreCase(theOperand, "MINUTE(")) {
			param = CUtil.extractEnclosed("MINUTE(", theOperand, ")");			
			evalString = CUtil.fixTime(evaluateString(param, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount));		
			evalString = CUtil.mid(evalString, 2, 2);

	    } else if (CUtil.startsWithIgnoreCase(theOperand, "SECOND(")) {
			param = CUtil.extractEnclosed("SECOND(", theOperand, ")");			
			evalString = CUtil.fixTime(evaluateString(param, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount));		
			evalString = CUtil.mid(evalString, 4, 2);

	    } else if (CUtil.startsWithIgnoreCase(theOperand, "TIMESYS()")) {
		    StringHolder dateSys = null;
		    StringHolder timeSys = new StringHolder("");
		    // Only the time holder is filled, and getNowWithMillis includes milliseconds in it.
		    CUtil.getNowWithMillis(dateSys, timeSys);
			
		    evalString = timeSys.value;
		    
	    } else if (CUtil.startsWithIgnoreCase(theOperand, "UTCTOLOCALTIME(")) {
			param = CUtil.extractEnclosed("UTCTOLOCALTIME(", theOperand, ")");			
			String datetime = evaluateString(param, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);
			// The input is split into eight date and six time characters for the conversion.
			// Characters 14 to 16 are added back untouched, so any milliseconds survive.
			String utcDate = CUtil.left(datetime, 8);
			String utcTime = CUtil.mid(datetime, 8, 6);

		    StringHolder localDate = new StringHolder("");
		    StringHolder localTime = new StringHolder("");
		    CUtil.utcToLocal(utcDate, utcTime, localDate, localTime);
			
		    evalString = localDate.value + localTime.value;

		    // Append the milliseconds part
		    evalString += CUtil.mid(datetime, 14, 3);
	    	
	    } else if (CUtil.startsWithIgnoreCase(theOperand, "LOCALTOUTCTIME(")) {
			param = CUtil.extractEnclosed("LOCALTOUTCTIME(", theOperand, ")");						
			String datetime = evaluateString(param, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);			
			// Mirrors UTCTOLOCALTIME in the other direction, with the same split and the same
			// re-appended milliseconds.
			String localDate = CUtil.left(datetime, 8);
			String localTime = CUtil.mid(datetime, 8, 6);

		    StringHolder utcDate = new StringHolder("");
		    StringHolder utcTime = new StringHolder("");
		    CUtil.localToUtc(localDate, localTime, utcDate, utcTime);
	    	
		    evalString = utcDate.value + utcTime.value;
		    
		    // Append the milliseconds part
		    evalString += CUtil.mid(datetime, 14, 3);
	    	
	    } else if (CUtil.startsWithIgnoreCase(theOperand, "TICKCOUNT()")) {
			// uptimeMillis gives elapsed milliseconds as a long, which suits measuring intervals
			// between two calls.
			evalString = CUtil.LongToString(CUtil.uptimeMillis());
	    
	    } else if (CUtil.startsWithIgnoreCase(theOperand, "GETGUID()")) {
	    	evalString = CUtil.newUuid();
	    	    				
	    // Now check for number functions
	    } else if (CUtil.startsWithIgnoreCase(theOperand, "ROUND(")) {
			param = CUtil.extractEnclosed("ROUND(", theOperand, ")");		    
	        String rounded;

		    String token;
		    if (depth < 10)
		    	 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
		    else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
		    
		    CMyToken tokenString = new CMyToken(param, token);

	    	String firstToken = tokenString.GetNextToken();									
	        // The value to round is evaluated arithmetically, and the second argument gives the
	        // number of decimals handed to DoubleToString.
	        rounded = evaluateArithmetic(firstToken, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount);

			firstToken = tokenString.GetNextToken();
	        int size = CUtil.StringToInt(evaluateArithmetic(firstToken, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount));
	     
		    double desiredNumber = CUtil.StringToDouble(rounded);
		
		    evalString = CUtil.DoubleToString(desiredNumber, 25, size);
			
		} else if (CUtil.startsWithIgnoreCase(theOperand, "FLOOR(")) {
			param = CUtil.extractEnclosed("FLOOR(", theOperand, ")");			

			String token;
			if (depth < 10)
				 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
			
			CMyToken tokenString = new CMyToken(param, token);

	    	String firstToken = tokenString.GetNextToken();									
	        String floored = evaluateArithmetic(firstToken, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount);
		    double desiredNumber = CUtil.StringToDouble(floored);
		    // Math.floor rounds toward negative infinity and Math.ceil toward positive, so -2.5
		    // gives -3 and -2 respectively; both are printed with no decimals.
		    desiredNumber = Math.floor(desiredNumber);
			evalString = CUtil.DoubleToString(desiredNumber, 25, 0);
	        
		} else if (CUtil.startsWithIgnoreCase(theOperand, "CEILING(")) {
			param = CUtil.extractEnclosed("CEILING(", theOperand, ")");			

			String token;
			if (depth < 10)
				 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
			
			CMyToken tokenString = new CMyToken(param, token);

	    	String firstToken = tokenString.GetNextToken();									
	        String ceilinged = evaluateArithmetic(firstToken, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount);
		    double desiredNumber = CUtil.StringToDouble(ceilinged);
		    desiredNumber = Math.ceil(desiredNumber);
			evalString = CUtil.DoubleToString(desiredNumber, 25, 0);
	        
		} else if (CUtil.startsWithIgnoreCase(theOperand, "DECPART(")) {
			param = CUtil.extractEnclosed("DECPART(", theOperand, ")");			

			String token;
			if (depth < 10)
				 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
			
			CMyToken tokenString = new CMyToken(param, token);
			
			String firstToken = tokenString.GetNextToken();									
			evalString = evaluateArithmetic(firstToken, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount);

			// Works on the text: everything after the first '.', or "0" when there is none or
			// nothing follows it. The sign is dropped, so -3.25 gives 25, and trailing zeros
			// present in the text are kept.
			int dotPos = evalString.indexOf('.');			
			if (dotPos < 0) {
				evalString = "0";
			} else {
				evalString = CUtil.substringFrom(evalString, dotPos + 1);
			} // end if	

			if (evalString.equals(""))
				evalString = "0";
		    			
		} else if (CUtil.startsWithIgnoreCase(theOperand, "INTPART(")) {
			param = CUtil.extractEnclosed("INTPART(", theOperand, ")");			

			String token;
			if (depth < 10)
				 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
			
			CMyToken tokenString = new CMyToken(param, token);
			
			String firstToken = tokenString.GetNextToken();									
			evalString = evaluateArithmetic(firstToken, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount);

			// Cuts the text at the first '.' and keeps the sign: -3.25 gives -3, and .5 leaves
			// empty text, which becomes "0".
			int dotPos = evalString.indexOf('.');
			if (dotPos >= 0)
				evalString = CUtil.left(evalString, dotPos);
			
			if (evalString.equals(""))
				evalString = "0";
			
		} else if (CUtil.startsWithIgnoreCase(theOperand, "POWER(")) {
			param = CUtil.extractEnclosed("POWER(", theOperand, ")");			
	        String theBases = "";

		    String token;
		    if (depth < 10)
		    	 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
		    else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
		    
		    CMyToken tokenString = new CMyToken(param, token);
			
	        String firstToken = tokenString.GetNextToken();									
	        theBases = evaluateArithmetic(firstToken, tempVars, depth + 1,2, cellValues, cellCount, rowValues, rowValueCount);
	        double base = CUtil.StringToDouble(theBases);
	        firstToken = tokenString.GetNextToken();
    		theBases = evaluateArithmetic(firstToken, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount);
    		double exp = CUtil.StringToDouble(theBases);	        
    		// Base and exponent are both doubles, so fractional exponents work; results are
    		// printed with 10 decimals.
    		evalString = CUtil.DoubleToString(Math.pow(base, exp), 25, 10);
        	
		} else if (CUtil.startsWithIgnoreCase(theOperand, "NROOT(")) {
			param = CUtil.extractEnclosed("NROOT(", theOperand, ")");			
	        double base;
	        int exp;

		    String token;
		    if (depth < 10)
		    	 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
		    else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
		    
		    CMyToken tokenString = new CMyToken(param, token);
			
	        String firstToken = tokenString.GetNextToken();									
	        String theBases = evaluateArithmetic(firstToken, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount);
	        base = CUtil.StringToDouble(theBases);
			firstToken = tokenString.GetNextToken();
	        theBases = evaluateArithmetic(firstToken, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount);
	        // The root degree is read as an int, unlike POWER's exponent, and CUtil.nthRoot
	        // computes the root.
	        exp = CUtil.StringToInt(theBases);
	        
	        evalString = CUtil.DoubleToString(CUtil.nthRoot(base, exp), 25, 10);

		} else if (CUtil.startsWithIgnoreCase(theOperand, "EXP(")) {
			param = CUtil.extractEnclosed("EXP(", theOperand, ")");			

			String token;
			if (depth < 10)
				 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
			
			CMyToken tokenString = new CMyToken(param, token);
			
	        String firstToken = tokenString.GetNextToken();									
	        String exponential = evaluateArithmetic(firstToken, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount);
	        double valor = CUtil.StringToDouble(exponential);
	        
	        // EXP and the logarithms use java.lang.Math; Math.log is the natural logarithm.
	        evalString = CUtil.DoubleToString(Math.exp(valor), 25, 10);
	        
		} else if (CUtil.startsWithIgnoreCase(theOperand, "LOG(")) {
			param = CUtil.extractEnclosed("LOG(", theOperand, ")");			

			String token;
			if (depth < 10)
				 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
			
			CMyToken tokenString = new CMyToken(param, token);
			
			String firstToken = tokenString.GetNextToken();									
			evalString = evaluateArithmetic(firstToken, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount);
			double value = CUtil.StringToDouble(evalString);
			
			// For zero Math.log gives -Infinity, and for a negative input NaN; either value then
			// goes to DoubleToString.
			evalString = CUtil.DoubleToString(Math.log(value), 25, 10);
        
		} else if (CUtil.startsWithIgnoreCase(theOperand, "LOG10(")) {
			param = CUtil.extractEnclosed("LOG10(", theOperand, ")");			

			String token;
			if (depth < 10)
				 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
			
			CMyToken tokenString = new CMyToken(param, token);
			
			String firstToken = tokenString.GetNextToken();									
			evalString = evaluateArithmetic(firstToken, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount);
			double value = CUtil.StringToDouble(evalString);
			
			evalString = CUtil.DoubleToString(Math.log10(value), 25, 10);
        
		} else if (CUtil.startsWithIgnoreCase(theOperand, "COS(")) {
			param = CUtil.extractEnclosed("COS(", theOperand, ")");			

			String token;
			if (depth < 10)
				 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
			
			CMyToken tokenString = new CMyToken(param, token);

	    	String firstToken = tokenString.GetNextToken();									
	        evalString = evaluateArithmetic(firstToken, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount);
		    double valor = CUtil.StringToDouble(evalString);
		    
		    // Angles are in radians, as java.lang.Math expects; degree values need DEGREETORADIAN
		    // first.
		    evalString = CUtil.DoubleToString(Math.cos(valor), 25, 10);
		    
		} else if (CUtil.startsWithIgnoreCase(theOperand, "SIN(")) {
			param = CUtil.extractEnclosed("SIN(", theOperand, ")");			

			String token;
			if (depth < 10)
				 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
			
			CMyToken tokenString = new CMyToken(param, token);

	    	String firstToken = tokenString.GetNextToken();									
	        evalString = evaluateArithmetic(firstToken, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount);
		    double valor = CUtil.StringToDouble(evalString);
		    
		    evalString = CUtil.DoubleToString(Math.sin(valor), 25, 10);
        
		} else if (CUtil.startsWithIgnoreCase(theOperand, "TAN(")) {
			param = CUtil.extractEnclosed("TAN(", theOperand, ")");			

			String token;
			if (depth < 10)
				 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
			
			CMyToken tokenString = new CMyToken(param, token);

	    	String firstToken = tokenString.GetNextToken();									
	        evalString = evaluateArithmetic(firstToken, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount);
		    double valor = CUtil.StringToDouble(evalString);
		    
		    evalString = CUtil.DoubleToString(Math.tan(valor), 25, 10);
        
		} else if (CUtil.startsWithIgnoreCase(theOperand, "ACOS(")) {
			param = CUtil.extractEnclosed("ACOS(", theOperand, ")");			

			String token;
			if (depth < 10)
				 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
			
			CMyToken tokenString = new CMyToken(param, token);

	    	String firstToken = tokenString.GetNextToken();									
	        evalString = evaluateArithmetic(firstToken, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount);
		    double valor = CUtil.StringToDouble(evalString);
		    
		    // The inverse functions return radians, and ACOS and ASIN give NaN for inputs outside
		    // -1 to 1.
		    evalString = CUtil.DoubleToString(Math.acos(valor), 25, 10);
		    
		} else if (CUtil.startsWithIgnoreCase(theOperand, "ASIN(")) {
			param = CUtil.extractEnclosed("ASIN(", theOperand, ")");			

			String token;
			if (depth < 10)
				 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
			
			CMyToken tokenString = new CMyToken(param, token);

	    	String firstToken = tokenString.GetNextToken();									
	        evalString = evaluateArithmetic(firstToken, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount);
		    double valor = CUtil.StringToDouble(evalString);
		    
		    evalString = CUtil.DoubleToString(Math.asin(valor), 25, 10);
		    
		} else if (CUtil.startsWithIgnoreCase(theOperand, "ATAN(")) {
			param = CUtil.extractEnclosed("ATAN(", theOperand, ")");			

			String token;
			if (depth < 10)
				 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
			
			CMyToken tokenString = new CMyToken(param, token);
			
	    	String firstToken = tokenString.GetNextToken();									
	        evalString = evaluateArithmetic(firstToken, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount);
		    double valor = CUtil.StringToDouble(evalString);
		    
		    evalString = CUtil.DoubleToString(Math.atan(valor), 25, 10);
	        
		} else if (CUtil.startsWithIgnoreCase(theOperand, "ABS(")) {
			param = CUtil.extractEnclosed("ABS(", theOperand, ")");			

			String token;
			if (depth < 10)
				 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
			
			CMyToken tokenString = new CMyToken(param, token);

			String firstToken = tokenString.GetNextToken();									
			evalString = evaluateArithmetic(firstToken, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount);
			double value = CUtil.StringToDouble(evalString);
	     
			// The sign is flipped by hand; the value is then printed with 10 decimals like the
			// other math functions.
			if (value < 0)
				 value *= -1;
			  
			evalString = CUtil.DoubleToString(value, 25, 10);
		 
		} else if (CUtil.startsWithIgnoreCase(theOperand, "DEGREETORADIAN(")) {
			param = CUtil.extractEnclosed("DEGREETORADIAN(", theOperand, ")");			

			String token;
			if (depth < 10)
				 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
			
			CMyToken tokenString = new CMyToken(param, token);
			
			String firstToken = tokenString.GetNextToken();									
			evalString = evaluateArithmetic(firstToken, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount);
			double value = CUtil.StringToDouble(evalString);
			
			// Uses the project's PI, so conversions agree with what PI returns.
			value = (value * CDadosCarregados.PI) / 180.0;

			evalString = CUtil.DoubleToString(value, 25, 10);
		    
		} else if (CUtil.startsWithIgnoreCase(theOperand, "RADIANTODEGREE(")) {
			param = CUtil.extractEnclosed("RADIANTODEGREE(", theOperand, ")");			

			String token;
			if (depth < 10)
				 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
			
			CMyToken tokenString = new CMyToken(param, token);

			String firstToken = tokenString.GetNextToken();									
			evalString = evaluateArithmetic(firstToken, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount);
			double value = CUtil.StringToDouble(evalString);
			
			value = value * 180.0 / CDadosCarregados.PI;

			evalString = CUtil.DoubleToString(value, 25, 10);
			
		} else if (CUtil.startsWithIgnoreCase(theOperand, "RANDOM(")) {
			param = CUtil.extractEnclosed("RANDOM(", theOperand, ")");			

			String token;
			if (depth < 10)
				 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
			
			CMyToken tokenString = new CMyToken(param, token);

			String firstToken = tokenString.GetNextToken();									
			evalString = evaluateArithmetic(firstToken, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount);
			long value1 = CUtil.StringToLong(evalString);
			
			firstToken = tokenString.GetNextToken();									
			evalString = evaluateArithmetic(firstToken, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount);

			long value2 = CUtil.StringToLong(evalString);
			
			// Both bounds are read as longs; randomBetween decides whether they are inclusive.
			long randomNumber = CUtil.randomBetween(value1, value2);

			evalString = CUtil.LongToString(randomNumber);
	        
	    } else if (CUtil.startsWithIgnoreCase(theOperand, "SUM(")) {
			param = CUtil.extractEnclosed("SUM(", theOperand, ")");			

			String token;
			if (depth < 10)
				 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
			
			CMyToken tokenString = new CMyToken(param, token);

			String firstToken = tokenString.GetNextToken();									
			// The first argument must be written as CTRL(name), and the name is taken literally
			// rather than evaluated.
			String controlName = CUtil.extractEnclosed("CTRL(", firstToken, ")");
			
			firstToken = tokenString.GetNextToken();
			
			String rowIndString = CUtil.extractEnclosed("COL_IND(", firstToken, ")");	
			// The second argument must be COL_IND(expr); its inside is evaluated arithmetically to
			// choose the column summed by sumColumnValues.
			rowIndString = evaluateArithmetic(rowIndString, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount);
			int rowInd = CUtil.StringToInt(rowIndString);
			
			double totalValue = dialog.sumColumnValues(controlName, rowInd);
			evalString = CUtil.DoubleToString(totalValue, 25, 10);
		
	    // Now check for Text Functions
	    } else if (CUtil.startsWithIgnoreCase(theOperand, "LENGTH(")) {
			param = CUtil.extractEnclosed("LENGTH(", theOperand, ")");			
			param = evaluateString(param, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);

			// Counts UTF-16 units of the evaluated text, so a character outside the basic plane
			// counts as 2.
			int size = param.length();		    
		    evalString = CUtil.IntToString(size);
	    	
	    } else if (CUtil.startsWithIgnoreCase(theOperand, "FIND(")) {
			param = CUtil.extractEnclosed("FIND(", theOperand, ")");			

			String token;
			if (depth < 10)
				 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
			
			CMyToken tokenString = new CMyToken(param, token);

			String firstToken = tokenString.GetNextToken();									
			String aFullString = evaluateString(firstToken, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);

			firstToken = tokenString.GetNextToken();			
			String aValue = evaluateString(firstToken, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);
			
			firstToken = tokenString.GetNextToken();			
			// The start is 1-based and so is the result, with 0 meaning not found. FIND of banana,
			// an, 3 searches from index 2, finds index 3 and returns 4. A start of 0 or below
			// searches from the beginning, since String.indexOf treats a negative start as 0.
			int startPos = CUtil.StringToInt(evaluateArithmetic(firstToken, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount));
			
			// A lone NUL character is searched with the char overload, and an empty search text
			// gives "0" instead of the start position that indexOf would return.
			if ((aValue.length() == 1) && (aValue.charAt(0) == '\0'))
			     evalString = CUtil.IntToString(aFullString.indexOf(0, startPos - 1) + 1);
			else if (aValue.equals(""))
			     evalString = "0";					
			else evalString = CUtil.IntToString(aFullString.indexOf(aValue, startPos - 1) + 1);			
	    	
	    } else if (CUtil.startsWithIgnoreCase(theOperand, "CHARACT(")) {
			param = CUtil.extractEnclosed("CHARACT(", theOperand, ")");			
			String charNumber = evaluateArithmetic(param, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount);
			int number = CUtil.StringToInt(charNumber);		

			// Codes outside 0 to 255 become 0, so the result is then a NUL character.
			if ((number < 0) || (number > 255))
			     number = 0;
			
			evalString = String.valueOf((char)number);					
	    	
	    } else if (CUtil.startsWithIgnoreCase(theOperand, "ASCII(")) {
			param = CUtil.extractEnclosed("ASCII(", theOperand, ")");			

			String aValue = evaluateString(param, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);			
			// Gives the UTF-16 code of the first character, so values above 255 are possible even
			// though CHARACT accepts only 0 to 255.
			if (aValue.length() <= 0)
				 evalString = "0";			
			else evalString = CUtil.IntToString((int)aValue.charAt(0));					
	    	
	    } else if (CUtil.startsWithIgnoreCase(theOperand, "HEXTOSTRING(")) {
			param = CUtil.extractEnclosed("HEXTOSTRING(", theOperand, ")");			
			evalString = evaluateString(param, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);			
			// HEXTOSTRING and STRINGTOHEX are the paired text conversions in CUtil.
			evalString = CUtil.hexToString(evalString, false);											
        	
	    } else if (CUtil.startsWithIgnoreCase(theOperand, "STRINGTOHEX(")) {
			param = CUtil.extractEnclosed("STRINGTOHEX(", theOperand, ")");			
			evalString = evaluateString(param, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);			
			evalString = CUtil.stringToHex(evalString);											
            
	    } else if (CUtil.startsWithIgnoreCase(theOperand, "HEXTODECIMAL(")) {
			param = CUtil.extractEnclosed("HEXTODECIMAL(", theOperand, ")");			
			evalString = evaluateString(param, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);			
			// HEXTODECIMAL and BINTODECIMAL return the decimal text of a long.
			evalString = CUtil.LongToString(CUtil.hexToLong(evalString));						
            
	    } else if (CUtil.startsWithIgnoreCase(theOperand, "DECIMALTOHEX(")) {
			param = CUtil.extractEnclosed("DECIMALTOHEX(", theOperand, ")");						
			param = evaluateArithmetic(param, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount);					
			// Reads the number as a long.
			evalString = CUtil.longToHex(CUtil.StringToLong(param));

		} else if (CUtil.startsWithIgnoreCase(theOperand, "BINTODECIMAL(")) {
			param = CUtil.extractEnclosed("BINTODECIMAL(", theOperand, ")");			
			evalString = evaluateString(param, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);			
			evalString = CUtil.LongToString(CUtil.binaryToLong(evalString));						
            
	    } else if (CUtil.startsWithIgnoreCase(theOperand, "DECIMALTOBIN(")) {
			param = CUtil.extractEnclosed("DECIMALTOBIN(", theOperand, ")");						
			param = evaluateArithmetic(param, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount);					
			// Reads the number through StringToInt before widening it, so its range is that of an
			// int, unlike DECIMALTOHEX.
			evalString = CUtil.longToBinary((long) CUtil.StringToInt(param));

		} else if (CUtil.startsWithIgnoreCase(theOperand, "BINTOHEX(")) {
			param = CUtil.extractEnclosed("BINTOHEX(", theOperand, ")");			
			evalString = evaluateString(param, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);			
			evalString = CUtil.binaryToHex(evalString);						
            
	    } else if (CUtil.startsWithIgnoreCase(theOperand, "HEXTOBIN(")) {
			param = CUtil.extractEnclosed("HEXTOBIN(", theOperand, ")");			
			evalString = evaluateString(param, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);			
			evalString = CUtil.hexToBinary(evalString);						
            
	    } else if (CUtil.startsWithIgnoreCase(theOperand, "BITAND(")) {
			param = CUtil.extractEnclosed("BITAND(", theOperand, ")");			

			String token;
			if (depth < 10)
				 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
			
			CMyToken tokenString = new CMyToken(param, token);

			String firstToken = tokenString.GetNextToken();									
			firstToken = evaluateArithmetic(firstToken, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount);
			int value1 = CUtil.StringToInt(firstToken);

			firstToken = tokenString.GetNextToken();
			firstToken = evaluateArithmetic(firstToken, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount);
			int value2 = CUtil.StringToInt(firstToken);
						
			// Operands are read as int, so bit operations work on 32-bit values; swapping the two
			// operands does not change the result.
			evalString = CUtil.IntToString(value2 & value1);
		    
	    } else if (CUtil.startsWithIgnoreCase(theOperand, "BITOR(")) {
			param = CUtil.extractEnclosed("BITOR(", theOperand, ")");			

			String token;
			if (depth < 10)
				 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
			
			CMyToken tokenString = new CMyToken(param, token);

			String firstToken = tokenString.GetNextToken();									
			firstToken = evaluateArithmetic(firstToken, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount);
			int value1 = CUtil.StringToInt(firstToken);

			firstToken = tokenString.GetNextToken();
			firstToken = evaluateArithmetic(firstToken, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount);
			int value2 = CUtil.StringToInt(firstToken);
						
			evalString = CUtil.IntToString(value2 | value1);

	    } else if (CUtil.startsWithIgnoreCase(theOperand, "BITXOR(")) {
			param = CUtil.extractEnclosed("BITXOR(", theOperand, ")");			

			String token;
			if (depth < 10)
				 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
			
			CMyToken tokenString = new CMyToken(param, token);

			String firstToken = tokenString.GetNextToken();									
			firstToken = evaluateArithmetic(firstToken, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount);
			int value1 = CUtil.StringToInt(firstToken);

			firstToken = tokenString.GetNextToken();
			firstToken = evaluateArithmetic(firstToken, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount);
			int value2 = CUtil.StringToInt(firstToken);
						
			evalString = CUtil.IntToString(value2 ^ value1);
			
		} else if (CUtil.startsWithIgnoreCase(theOperand, "UTF8TOSTRING(")) {
			param = CUtil.extractEnclosed("UTF8TOSTRING(", theOperand, ")");			
			evalString = evaluateString(param, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);			
			// The UTF-8, UTF-7 and ANSI functions are paired conversions done by CUtil helpers, in
			// the direction their names give.
			evalString = CUtil.utf8ToString(evalString);						

	    } else if (CUtil.startsWithIgnoreCase(theOperand, "STRINGTOUTF8(")) {
			param = CUtil.extractEnclosed("STRINGTOUTF8(", theOperand, ")");			
			evalString = evaluateString(param, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);			
			evalString = CUtil.stringToUtf8(evalString);						

	    } else if (CUtil.startsWithIgnoreCase(theOperand, "UTF7TOSTRING(")) {
			param = CUtil.extractEnclosed("UTF7TOSTRING(", theOperand, ")");			
			evalString = evaluateString(param, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);			
			evalString = CUtil.utf7ToString(evalString);						

	    } else if (CUtil.startsWithIgnoreCase(theOperand, "STRINGTOUTF7(")) {
			param = CUtil.extractEnclosed("STRINGTOUTF7(", theOperand, ")");			
			evalString = evaluateString(param, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);			
			evalString = CUtil.stringToUtf7(evalString);						

	    } else if (CUtil.startsWithIgnoreCase(theOperand, "ANSITOSTRING(")) {
			param = CUtil.extractEnclosed("ANSITOSTRING(", theOperand, ")");			
			evalString = evaluateString(param, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);			
			evalString = CUtil.latin1ToString(evalString);						

	    } else if (CUtil.startsWithIgnoreCase(theOperand, "STRINGTOANSI(")) {
			param = CUtil.extractEnclosed("STRINGTOANSI(", theOperand, ")");			
			evalString = evaluateString(param, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);			
			evalString = CUtil.stringToLatin1(evalString);						

	    } else if (CUtil.startsWithIgnoreCase(theOperand, "ENCODE(")) {
			param = CUtil.extractEnclosed("ENCODE(", theOperand, ")");			
			evalString = evaluateString(param, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);			
			// ENCODE and FULLENCODE call escapeControlChars with false and true, and DECODE
			// reverses both through unescapeControlChars.
			evalString = CUtil.escapeControlChars(evalString, false);									
			
	    } else if (CUtil.startsWithIgnoreCase(theOperand, "FULLENCODE(")) {
			param = CUtil.extractEnclosed("FULLENCODE(", theOperand, ")");			
			evalString = evaluateString(param, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);			
			evalString = CUtil.escapeControlChars(evalString, true);									
	        														
	    } else if (CUtil.startsWithIgnoreCase(theOperand, "DECODE(")) {
			param = CUtil.extractEnclosed("DECODE(", theOperand, ")");			
			evalString = evaluateString(param, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);			
			evalString = CUtil.unescapeControlChars(evalString);									
	        														

	    } else if (CUtil.startsWithIgnoreCase(theOperand, "BASE64ENCODE(")) {
			param = CUtil.extractEnclosed("BASE64ENCODE(", theOperand, ")");
			String value = evaluateString(param, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);

			// Empty input gives empty output without calling the encoder; NO_WRAP keeps the output
			// on one line.
			if (value.equals(""))
				 evalString = "";
			else evalString = Base64.encodeToString(CUtil.stringToBytes(value), Base64.NO_WRAP);

	    } else if (CUtil.startsWithIgnoreCase(theOperand, "BASE64DECODE(")) {
			param = CUtil.extractEnclosed("BASE64DECODE(", theOperand, ")");
			String value = evaluateString(param, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);

			evalString = "";
			
			byte[] bytes;
			
			// Android's Base64.decode throws IllegalArgumentException on malformed input. The
			// catch returns empty text directly from evaluateOperand.
			try {
			    bytes = Base64.decode(value, Base64.DEFAULT);
			} catch (Exception ee) {
				return evalString;
			} // end try/catch
			
			// The decoded bytes are turned into text by CUtil.bytesToString over their full
			// length.
			evalString = CUtil.bytesToString(bytes, bytes.length);

	    } else if (CUtil.startsWithIgnoreCase(theOperand, "NUMTOSTRING(")) {
			param = CUtil.extractEnclosed("NUMTOSTRING(", theOperand, ")");			
			evalString = evaluateArithmetic(param, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount);			
			// An empty arithmetic result is returned as "0", so NUMTOSTRING always yields some
			// number text.
			if (evalString.equals(""))
				evalString = "0";
	       
	    } else if (CUtil.startsWithIgnoreCase(theOperand, "MASKNUMBER(")) {		
			// Eight arguments in order: the number, the sign mode, the thousands flag, the
			// thousands separator, the rounding flag, the decimal count, the decimal separator and
			// the zero-fill flag. The examples below assume the number text is 1234567.5.
			param = CUtil.extractEnclosed("MASKNUMBER(", theOperand, ")");
			
			String token;
			if (depth < 10)
 				 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
			
			CMyToken tokenString = new CMyToken(param, token);

			String value = tokenString.GetNextToken();			
			String number = evaluateArithmetic(value, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount);
			
			value = tokenString.GetNextToken();
			String sinalr = evaluateString(value, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);						
			
			value = tokenString.GetNextToken();			
			int useThousandsSep = CUtil.StringToInt(evaluateArithmetic(value, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount));

			value = tokenString.GetNextToken();
			String thousandsSep = evaluateString(value, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);						

			value = tokenString.GetNextToken();			
			int useDecimals = CUtil.StringToInt(evaluateArithmetic(value, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount));			

			value = tokenString.GetNextToken();			
			int numDec = CUtil.StringToInt(evaluateArithmetic(value, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount));			

			value = tokenString.GetNextToken();
			String decSep = evaluateString(value, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);
			
			value = tokenString.GetNextToken();			
			int fillDecimals = CUtil.StringToInt(evaluateArithmetic(value, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount));						

			// Spaces around the sign mode are ignored before it is compared.
			sinalr = CUtil.trimBoth(sinalr);

			double theValue;
			
			// When useDecimals is nonzero, the number is rounded to numDec places before it is
			// formatted.
			if (useDecimals != 0)
				 theValue = CUtil.roundTo(CUtil.StringToDouble(number), numDec);
			else theValue = CUtil.StringToDouble(number);
			
			evalString = CUtil.DoubleToString(theValue, 30, 10);
			
			// Allways adds '+' only to values above zero, so zero stays unsigned; Never removes a
			// leading '-'. Any other mode leaves the sign as formatted.
			if (sinalr.equalsIgnoreCase("Allways")) {
			    if (theValue > 0)
			        evalString = '+' + evalString;
			} else if (sinalr.equalsIgnoreCase("Never")) {
			    if (CUtil.left(evalString, 1).equals("-"))
			        evalString = CUtil.substringFrom(evalString, 1);
			} // end if
			    		
			// Pads the decimal part with zeros up to numDec: with 2, 3.5 becomes 3.50 and 3
			// becomes 3.00. The fill never shortens a longer decimal part.
			if ((fillDecimals != 0) && (numDec > 0)) {				
				String parteDec;				
				if (evalString.indexOf('.') < 0)
					 parteDec = "";
				else parteDec = CUtil.getField(evalString, 1, '.');				
				while (parteDec.length() < numDec)
					parteDec += '0';
				if (evalString.indexOf('.') < 0)
				     evalString += ('.' + parteDec);
				else evalString = CUtil.getField(evalString, 0, '.') + '.' + parteDec;
			} // end if

			// The sign is taken off and put back afterwards, so it is not counted as a digit when
			// grouping.
			if (useThousandsSep != 0) {
				String parteDec;
				String sinal;
				
			    if (CUtil.left(evalString, 1).equals("-") || CUtil.left(evalString, 1).equals("+")) {
			    	sinal = CUtil.left(evalString, 1);
					evalString = CUtil.substringFrom(evalString, 1);
			    } else {
				    sinal = "";
			    } // end if			    
			    
				if (evalString.indexOf('.') < 0) {
				    parteDec = "";
				} else {
				    parteDec = CUtil.getField(evalString, 1, '.');
					evalString = CUtil.getField(evalString, 0, '.');
				} // end if

				String parteInt = "";				
				// Groups the integer digits from the right in threes. With separator . and decimal
				// separator , the number -1234567.5 becomes -1.234.567,5.
				while (!evalString.equals("")) {					
						 if (parteInt.equals(""))
				             parteInt = CUtil.right(evalString, 3);
						 else parteInt = CUtil.right(evalString, 3) + thousandsSep + parteInt;
						 evalString = CUtil.left(evalString, evalString.length() - 3);
				} // end while
				 
				// The decimal separator appears only when a decimal part exists.
				if (parteDec.equals(""))
					 evalString = sinal + parteInt;
				else evalString = sinal + parteInt + decSep + parteDec;

			} else {
				// Without grouping, only the '.' is swapped for the decimal separator.
				if (decSep != null)
					evalString = evalString.replace(".", decSep);
			} // end if

		} else if (CUtil.startsWithIgnoreCase(theOperand, "VAL(")) {
			param = CUtil.extractEnclosed("VAL(", theOperand, ")");			
			evalString = evaluateString(param, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);			
			// CUtil.normalizeNumber turns the evaluated text into number text, which
			// isBooleanOperand treats as numeric.
			evalString = CUtil.normalizeNumber(evalString);
			
			// Now check for Date/Time/Number Conversions	
	    } else if (CUtil.startsWithIgnoreCase(theOperand, "DATETOSTRING(")) {
			param = CUtil.extractEnclosed("DATETOSTRING(", theOperand, ")");			

			String token;
			if (depth < 10)
				 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
			
			CMyToken tokenString = new CMyToken(param, token);			
			
			String date = tokenString.GetNextToken();
			date = evaluateString(date, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);

		    String sqlString = tokenString.GetNextToken();
			sqlString = evaluateString(sqlString, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);

			// An empty format returns the date text as evaluated, without formatting.
			if (sqlString.equals("")) {
			    evalString = date;
			} else {
			    evalString = CUtil.formatDate(date, sqlString);
			} // end if
	       
	    } else if (CUtil.startsWithIgnoreCase(theOperand, "TIMETOSTRING(")) {
			param = CUtil.extractEnclosed("TIMETOSTRING(", theOperand, ")");			

			String token;
			if (depth < 10)
				 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
			
			CMyToken tokenString = new CMyToken(param, token);			
			
			String time = tokenString.GetNextToken();
			time = evaluateString(time, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);			

		    String sqlString = tokenString.GetNextToken();			
			sqlString = evaluateString(sqlString, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);

			// An empty format returns the time text as evaluated; otherwise CUtil.formatTime
			// applies the format.
			if (sqlString.equals("")) {
			    evalString = time;
			} else {
			    evalString = CUtil.formatTime(time, sqlString);
			} // end if
			
	    } else if (CUtil.startsWithIgnoreCase(theOperand, "MLTEXT(")) {
			param = CUtil.extractEnclosed("MLTEXT(", theOperand, ")");			
			// The label id is evaluated arithmetically, and empty becomes "0".
			String labelID = evaluateArithmetic(param, tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount);
									
			if (labelID.equals(""))
				 labelID = "0";
			
			// Labels are read under the TempVars sub-project prefix when present, else under the
			// dialog's dbPrefix.
			evalString = getMultiLanguageText(labelID, (tempVars == null)? dialog.dbPrefix : tempVars.subProjectPrefix);	        
			        
	    } else if (CUtil.startsWithIgnoreCase(theOperand, "LOOKUP(")) {
			// Expects TBL(table) followed by triples of COL(column), name and value, and returns
			// "1" when a matching row exists, else "0".
			param = CUtil.extractEnclosed("LOOKUP(", theOperand, ")");

			String token;
			if (depth < 10)
				 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
					
			// Counts tokens from the separators. Four tokens hold one triple and seven hold two,
			// so (7 - 1) % 3 is 0 and number is 2. Five tokens leave a remainder and give empty
			// text.
			int tokenNumber = CUtil.countOccurrences(param, token) + 1;
			
			if (tokenNumber < 4) {
				evalString = "";
			} else {
				int quotient = (tokenNumber - 1) % 3;			
				tokenNumber--;			
				int number = tokenNumber / 3;
				
				if (quotient != 0) {
					evalString = "";
				} else {
					String[] tabelas = new String[number];
					String[] names = new String[number];
					boolean[] isString = new boolean[number];
					String[] values = new String[number];
					
					String value;
					
					CMyToken tokenString = new CMyToken(param, token);
					
					String tableName = tokenString.GetNextToken();
					tableName = CUtil.extractEnclosed("TBL(", tableName, ")");
					
					for (int i = 0; i < number; i++) {
						value = tokenString.GetNextToken();
						tabelas[i] = CUtil.extractEnclosed("COL(", value, ")");			
						names[i] = tokenString.GetNextToken();
						values[i] = tokenString.GetNextToken();
						
					    // isString[i] holds the isBooleanOperand result, which is true for values
					    // classed as numeric; those are evaluated arithmetically and the rest as
					    // text.
					    isString[i] = isBooleanOperand(values[i], tempVars, depth + 1);					
						if (isString[i])	    	
							 values[i] = evaluateArithmetic(values[i], tempVars, depth + 1, 2, cellValues, cellCount, rowValues, rowValueCount);	
						else values[i] = evaluateString(values[i], tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);
					} // end for
					
						
				    // The check runs under the TempVars sub-project prefix when present, else
				    // under the dialog's dbPrefix.
				    boolean premissaVerdadeira = dialog.checkValueExists(tableName, number, tabelas, names, isString, values, (tempVars == null)? dialog.dbPrefix : tempVars.subProjectPrefix);
				    
				    if (premissaVerdadeira)
				         evalString = "1";
				    else evalString = "0";
				} // end if
					
			} // end if
						
		} else if (CUtil.startsWithIgnoreCase(theOperand, "YESNO(")) {
			// Shows a modal Yes/No question and returns "1" for Yes or "0" for No; the calling
			// thread waits until the user answers.
			param = CUtil.extractEnclosed("YESNO(", theOperand, ")");			
			
			String token;
			if (depth < 10)
				 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
			
			CMyToken tokenString = new CMyToken(param, token);
			
			String enunciado = tokenString.GetNextToken();
			evaluateString(enunciado, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);			
			
			String titulo = tokenString.GetNextToken();
			titulo = evaluateString(titulo, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);

			String textoComentario = tokenString.GetNextToken();
			textoComentario = evaluateString(textoComentario, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);

		    // The dialog serves as the context for the builder.
		    AlertDialog.Builder builder = new AlertDialog.Builder(dialog);
			builder.setIcon(android.R.drawable.ic_menu_help);		    
			
			if (titulo.equals(""))
				 builder.setTitle(" ");
			else builder.setTitle(titulo);
			
			builder.setMessage(textoComentario);
			// Not cancelable, so only the Yes or No button can end the wait below.
			builder.setCancelable(false);
			
			// Now show it and wait for the answer
			final IntHolder result = new IntHolder(-1);

			// Buttons are set and the dialog shown inside the posted block, which runOnUiThread
			// runs through the handler.
			CUtil.runOnUiThread(false, handler, new Refreshable() {
				@Override
				public void refresh() {
		    		// Set Yes Button			
					builder.setPositiveButton(CDadosCarregados.connectionMessages[54], new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface paramDialogInterface, int paramInt) {
							// The button handlers only set result.value, and that change ends the
							// polling loop below.
							result.value = 1;
						}							
					});
		
					// Set a No Button
					builder.setNegativeButton(CDadosCarregados.connectionMessages[52], new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface paramDialogInterface, int paramInt) {
							result.value = 0;
						}							
					});							

				    builder.show();										
				} // end refresh()
			});
			
			// Polls every 100 ms while the value is still -1; the evaluating thread stays blocked
			// until a button sets 0 or 1.
			while (result.value < 0)
					CUtil.sleepMillis(100);
			   			
		    evalString = CUtil.IntToString(result.value);
		    
	    } else if (theOperand.equalsIgnoreCase("POPUP")) {
	    	// Reads the popup holder in TempVars; without TempVars it is "0".
	    	if (tempVars == null)
	    		 evalString = "0";
	    	else evalString = CUtil.IntToString(tempVars.popup.value);
	    	
	    } else if (CUtil.startsWithIgnoreCase(theOperand, "FILEEXTRACTPART(")) {
			param = CUtil.extractEnclosed("FILEEXTRACTPART(", theOperand, ")");			

			String token;
			if (depth < 10)
				 token = tokenDelimiter + "20" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "2" + CUtil.IntToString(depth);
			
			CMyToken tokenString = new CMyToken(param, token);
			
			String firstToken = tokenString.GetNextToken();									
			String filename = evaluateString(firstToken, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);

			firstToken = tokenString.GetNextToken();			
			String linhaAExtrair = evaluateString(firstToken, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);						
				
			filename = CUtil.toForwardSlashes(filename);
			// Spaces around the part name are removed before it is matched.
			linhaAExtrair = CUtil.trimBoth(linhaAExtrair);
			
			// Splits on '/' only, after toForwardSlashes. For "/a/b/c.tar.gz", PARENT_FOLDER gives
			// "/a/b", FILE_FULL_NAME "c.tar.gz", FILE_NAME "c.tar" and FILE_EXTENSION "gz". Any
			// other keyword gives the full name. A path without '/' has an empty parent.
			if (linhaAExtrair.equalsIgnoreCase("PARENT_FOLDER")) {
				int pos = filename.lastIndexOf('/');
				if (pos < 0)
					 evalString = "";
				else evalString = CUtil.left(filename, pos);
			} else {
			    int pos = filename.lastIndexOf('/');			    
			    if (pos >= 0) {
			    	filename = CUtil.substringFrom(filename, pos + 1);
			    } // end if
			    
			    if (linhaAExtrair.equalsIgnoreCase("FILE_FULL_NAME")) {
			    	evalString = filename;
			    } else {
			        pos = filename.lastIndexOf('.');
			    
			        if (linhaAExtrair.equalsIgnoreCase("FILE_NAME")) {
			        	if (pos < 0)
				             evalString = filename;
				        else evalString = CUtil.left(filename, pos);
			        	
			        } else if (linhaAExtrair.equalsIgnoreCase("FILE_EXTENSION")) {
			        	if (pos < 0)
				             evalString = "";
				        else evalString = CUtil.substringFrom(filename, pos + 1); // +1 to strip the '.'

			        } else {
			        	evalString = filename; 
				    } // end if

			    } // end if
			    
			} // end if
	    	   				
		} else if (CUtil.startsWithIgnoreCase(theOperand, "URLENCODE(")) {
			param = CUtil.extractEnclosed("URLENCODE(", theOperand, ")");			
			evalString = evaluateString(param, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);	
			
			try {
				// URLEncoder does form encoding, which writes spaces as '+' and '/' as %2F. The
				// replacements restore '/' and change spaces to %20. A literal '+' is already
				// encoded as %2B, so only spaces are affected.
				evalString = URLEncoder.encode(evalString, "UTF-8");
				evalString = evalString.replace("%2F", "/");
				evalString = evalString.replace("+", "%20");
			} catch (Exception ee) { }
			
	    } else if (CUtil.startsWithIgnoreCase(theOperand, "URLDECODE(")) {
			param = CUtil.extractEnclosed("URLDECODE(", theOperand, ")");			
			evalString = evaluateString(param, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);			
			
			try {
				// URLDecoder also turns '+' into a space. A malformed escape throws and is caught,
				// which leaves the text undecoded.
				evalString = URLDecoder.decode(evalString, "UTF-8");
			} catch (Exception ee) { }
			
	    } else if (CUtil.startsWithIgnoreCase(theOperand, "XMLENCODE(")) {
			param = CUtil.extractEnclosed("XMLENCODE(", theOperand, ")");			
			evalString = evaluateString(param, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);	
			
			// Apache Commons Text's escapeXml10 escapes the XML special characters and drops
			// characters not allowed in XML 1.0.
			evalString = org.apache.commons.text.StringEscapeUtils.escapeXml10(evalString);
						
	    } else if (CUtil.startsWithIgnoreCase(theOperand, "XMLDECODE(")) {
			param = CUtil.extractEnclosed("XMLDECODE(", theOperand, ")");			
			evalString = evaluateString(param, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);			
			
			evalString = org.apache.commons.text.StringEscapeUtils.unescapeXml(evalString);
			
	    } else if (CUtil.startsWithIgnoreCase(theOperand, "JSONENCODE(")) {
			param = CUtil.extractEnclosed("JSONENCODE(", theOperand, ")");			
			evalString = evaluateString(param, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);			
			
			// JSON escaping and unescaping are done by the CUtil helpers.
			evalString = CUtil.jsonEscape(evalString);
						
	    } else if (CUtil.startsWithIgnoreCase(theOperand, "JSONDECODE(")) {
			param = CUtil.extractEnclosed("JSONDECODE(", theOperand, ")");			
			evalString = evaluateString(param, tempVars, depth + 1, 1, sqlStatement, quoteAll, useNoLockSql, tablePrefix, cellValues, cellCount, rowValues, rowValueCount);			
			
			evalString = CUtil.jsonUnescape(evalString);

	    } else {
	    	// Unrecognized text, such as a bare word, is returned as written.
	    	evalString = theOperand;	    	
	    } // end if
			
		return evalString;
	}
		
	/**
	 * Evaluates an AND/OR chain at this depth's level-4 separator and returns its truth value.
	 * Operators apply left to right without precedence, so A OR B AND C means (A OR B) AND C. Each
	 * operand goes to evaluateComparison at the same depth, and empty text is false.
	 */
	boolean evaluateLogical(String theString, TempVars tempVars, int depth, CellState[] cellValues, int cellCount, String[] rowValues, int rowValueCount) {
		if (!theString.equals("")) {
			boolean boolValue;
								
			theString = theString.replace(tokenDelimiter + "\r\n" + tokenDelimiter, "");			
			
			String token;
			// Level 4 separators: depth 2 gives delimiter+"402".
			if (depth < 10)
				 token = tokenDelimiter + "40" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "4" + CUtil.IntToString(depth);
			
		    String firstToken = "";
			boolean isNewToken = true;
		     
		    CMyToken tokenString = new CMyToken(theString, token);
		     
		     while (true) {			    
		        // Get first token.
		   	    if (isNewToken)		   	    	
		   	    	firstToken = tokenString.GetNextToken();

		   	    isNewToken = false;
			
		        if (!tokenString.HasTokens()) {
		        	// The last remaining token decides the result: it is evaluated as a
		        	// comparison, and any nonzero integer counts as true.
		        	boolValue = CUtil.StringToInt(evaluateComparison(firstToken, tempVars, depth, cellValues, cellCount, rowValues, rowValueCount)) != 0;		                
		            break; // quit if there are no tokens
		        } // end if
		        
			     // Get next token.
			     String operator = tokenString.GetNextToken();
			     String nextToken;

			     if (tokenString.HasTokens())
			          nextToken = tokenString.GetNextToken();
			     else nextToken = "";	
			     
			     // Both sides are evaluated before the operator is applied, so no side is skipped;
			     // side effects such as a YESNO prompt happen for both.
			     boolean token1IsTrue = CUtil.StringToInt(evaluateComparison(firstToken, tempVars, depth, cellValues, cellCount, rowValues, rowValueCount)) != 0;			     
			     boolean token2IsTrue = CUtil.StringToInt(evaluateComparison(nextToken, tempVars, depth, cellValues, cellCount, rowValues, rowValueCount)) != 0;			     
			     
				 // Now apply the boolean operator
			     if (operator.equalsIgnoreCase("AND")) {
			    	 // The result is kept as "1" or "0", which evaluateComparison reads back as a
			    	 // number on the next pass.
			    	 firstToken = (token1IsTrue && token2IsTrue)? "1" : "0";
			    	 
			     } else if (operator.equalsIgnoreCase("OR")) {
			    	 firstToken = (token1IsTrue || token2IsTrue)? "1" : "0";
			    	 
			     } // end boolean operator
			     
			} // end while
		     
		     return boolValue;
		} else {	     
			return false;
		} // end if
	}		

	/**
	 * Evaluates an arithmetic chain at level 1 of this depth, strictly left to right with no
	 * precedence: 2 + 3 * 4 gives 20. Parenthesized parts are evaluated by evaluateOperand
	 * according to mode. Operands are resolved without a SQL statement, so FIELD inside arithmetic
	 * registers no table.
	 */
	String evaluateArithmetic(String theString, TempVars tempVars, int depth, int mode, CellState[] cellValues, int cellCount, String[] rowValues, int rowValueCount) {

		String evalString;
		
		// Empty text is 0, and the literals 0, 1 and 2 return at once without any evaluation.
		if (theString.equals("")) {
	    	return "0";

		} else if (theString.equals("0")) {
			return "0";

		} else if (theString.equals("1")) {
			return "1";

		} else if (theString.equals("2")) {
			return "2";
		
		} else if (theString.contains(tokenDelimiter)) {
			theString = theString.replace(tokenDelimiter + "\r\n" + tokenDelimiter, "");			
			
			String token;
			if (depth < 10)
				 token = tokenDelimiter + "10" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "1" + CUtil.IntToString(depth);

			CMyToken tokenString = new CMyToken(theString, token);
			token = "";
			boolean isNewToken = true;
			
			while (true) {
				// Get first token.
				if (isNewToken)
					token = tokenString.GetNextToken();
			
			    isNewToken = false;
				 
				if (!tokenString.HasTokens()) {
					// Only the outermost call normalizes its result: empty becomes "0",
					// well-formed number text is kept, and anything else, such as 5. or text, is
					// parsed and rewritten with 10 decimals.
					if (depth == 1) {
						String result = evaluateOperand(token, tempVars, depth, mode, null, true, false,  "", cellValues, cellCount, rowValues, rowValueCount);	
					
					    if (result.equals(""))
					    	 return "0";
					    else if (CUtil.isNumeric(result, result.length()) && !CUtil.left(result, 1).equals(".") && !CUtil.right(result, 1).equals("."))
					    	 return result;
					    else return CUtil.DoubleToString(CUtil.StringToDouble(result), 30, 10);
					} else {
						// Deeper calls return the raw operand value, and their caller normalizes.
						return evaluateOperand(token, tempVars, depth, mode, null, true, false,  "", cellValues, cellCount, rowValues, rowValueCount);
					} // end if
				
			    } else {
				    String operator = tokenString.GetNextToken();
			
				    String nextToken;
				    
			        if (tokenString.HasTokens())		     
				         nextToken = tokenString.GetNextToken();			     
			        else nextToken = "";
				    		    
				    if (operator.equals("+")) {
					    String token1 = evaluateOperand(token, tempVars, depth, mode, null, true, false,  "", cellValues, cellCount, rowValues, rowValueCount);
					    String token2 = evaluateOperand(nextToken, tempVars, depth, mode, null, true, false,  "", cellValues, cellCount, rowValues, rowValueCount);
			
					    // Uses int arithmetic only when neither side has a '.', 'e' or 'E' and
					    // both have at most 4 characters, which keeps even a product such as 9999
					    // * 9999 = 99,980,001 within int. 12 + 30 gives 42; 70000 + 1 goes through
					    // doubles.
					    if ((token1.indexOf('.') < 0) && (token1.indexOf('e') < 0) && (token1.indexOf('E') < 0) && (token2.indexOf('.') < 0) && (token2.indexOf('e') < 0) && (token2.indexOf('E') < 0) && (token1.length() < 5) && (token2.length() < 5))
					    	 token = CUtil.IntToString(CUtil.StringToInt(token1) + CUtil.StringToInt(token2));
					    else token = CUtil.DoubleToString((CUtil.StringToDouble(token1) + CUtil.StringToDouble(token2)), 30, 10);
			
					} else if (operator.equals("-")) {
					    String token1 = evaluateOperand(token, tempVars, depth, mode, null, true, false,  "", cellValues, cellCount, rowValues, rowValueCount);
					    String token2 = evaluateOperand(nextToken, tempVars, depth, mode, null, true, false,  "", cellValues, cellCount, rowValues, rowValueCount);
					    
					    if ((token1.indexOf('.') < 0) && (token1.indexOf('e') < 0) && (token1.indexOf('E') < 0) && (token2.indexOf('.') < 0) && (token2.indexOf('e') < 0) && (token2.indexOf('E') < 0) && (token1.length() < 5) && (token2.length() < 5))
					    	 token = CUtil.IntToString(CUtil.StringToInt(token1) - CUtil.StringToInt(token2));
					    else token = CUtil.DoubleToString(CUtil.StringToDouble(token1) - CUtil.StringToDouble(token2), 30, 10);					    	
					} else if (operator.equals("*")) {
					    String token1 = evaluateOperand(token, tempVars, depth, mode, null, true, false,  "", cellValues, cellCount, rowValues, rowValueCount);
					    String token2 = evaluateOperand(nextToken, tempVars, depth, mode, null, true, false,  "", cellValues, cellCount, rowValues, rowValueCount);
			
					    if ((token1.indexOf('.') < 0) && (token1.indexOf('e') < 0) && (token1.indexOf('E') < 0) && (token2.indexOf('.') < 0) && (token2.indexOf('e') < 0) && (token2.indexOf('E') < 0) && (token1.length() < 5) && (token2.length() < 5))
					    	token = CUtil.IntToString(CUtil.StringToInt(token1) * CUtil.StringToInt(token2));
					    else token = CUtil.DoubleToString((CUtil.StringToDouble(token1) * CUtil.StringToDouble(token2)), 30, 10);
			
					} else if (operator.equals("/")) {
					    // The divisor is evaluated first, so a zero divisor posts its message
					    // before the dividend is evaluated.
					    String token1 = evaluateOperand(nextToken, tempVars, depth, mode, null, true, false,  "", cellValues, cellCount, rowValues, rowValueCount);
			
					    if (CUtil.StringToDouble(token1) == 0) {
							// Division by zero
							CUtil.postMessage("Error", "Division By Zero Detected!\r\nPlease contact your software vendor to solve this problem!", dialog, handler);								
					        // The marker is returned at once and ends the whole chain, so callers
					        // see it as the result text.
					        return "#K_DIVISON_BY_ZERO_K#";						
					    } else {
					        String token2 = evaluateOperand(token, tempVars, depth, mode, null, true, false,  "", cellValues, cellCount, rowValues, rowValueCount);
					        token = CUtil.DoubleToString((CUtil.StringToDouble(token2) / CUtil.StringToDouble(token1)), 30, 10);
						} // end if
			
					} else if (operator.equals("%")) {
					    // Remainder works on ints, and its divisor is tested for zero as an int.
					    String token1 = evaluateOperand(nextToken, tempVars, depth, mode, null, true, false,  "", cellValues, cellCount, rowValues, rowValueCount);
			
					    if (CUtil.StringToInt(token1) == 0) {
							// Division by zero
							CUtil.postMessage("Error", "Division By Zero Detected!\r\nPlease contact your software vendor to solve this problem!", dialog, handler);								
					        return "#K_DIVISON_BY_ZERO_K#";						
					    } else {
					        String token2 = evaluateOperand(token, tempVars, depth, mode, null, true, false,  "", cellValues, cellCount, rowValues, rowValueCount);
					        token = CUtil.IntToString(CUtil.StringToInt(token2) % CUtil.StringToInt(token1));
						} // end if
			
				    } else {
						// Any other operator posts an error; its right operand is dropped and the
						// left value carries on.
						CUtil.postMessage("Error", "Invalid numeric operation detected (" + operator + ")!\r\n" +
								 "Please contact your software vendor to solve this problem!", dialog, handler);
				    } // end if	
				    
				} // end if and while
			 
			} // end while
			
		} else {			// if no operators/delimiters present just evaluate variables
			// A single operand without separators is normalized at depth 1 as in the chain case
			// above.
			if (depth == 1) {
				String result = evaluateOperand(theString, tempVars, depth, mode, null, true, false,  "", cellValues, cellCount, rowValues, rowValueCount);	
			
				if (result.equals(""))
					evalString = "0";
				else if (CUtil.isNumeric(result, result.length()) && !CUtil.left(result, 1).equals(".") && !CUtil.right(result, 1).equals("."))
					evalString = result;
				else evalString = CUtil.DoubleToString(CUtil.StringToDouble(result), 30, 10);
			} else {
				String result = evaluateOperand(theString, tempVars, depth, mode, null, true, false,  "", cellValues, cellCount, rowValues, rowValueCount);	
			
				evalString = result;			
			} // end if

		} // end if
		
		return evalString;
	}
		
	/**
	 * Evaluates a relational chain at level 3 of this depth and returns "1" or "0", or the
	 * operand's own value when there is no operator. The left operand decides numeric or text
	 * comparison through isBooleanOperand, and the right side is converted to match. Chains fold
	 * left to right, so a < b < c compares the 0/1 result with c.
	 */
	String evaluateComparison(String theString, TempVars tempVars, int depth, CellState[] cellValues, int cellCount, String[] rowValues, int rowValueCount) {
		if (!theString.equals("")) {
			String token;
			if (depth < 10)
				 token = tokenDelimiter + "30" + CUtil.IntToString(depth);
			else token = tokenDelimiter + "3" + CUtil.IntToString(depth);

		    CMyToken tokenString = new CMyToken(theString, token);

		    String firstToken = "";
		    String stringToken1 = "";
		    String stringToken2 = "";
			double numericToken1 = 0;
			double numericToken2 = 0;
			
		    boolean isFirstTime = true;
		    boolean isNumeric;

		    while (true) {			    
		        // Get first token.
		   	    if (isFirstTime)		    
		    		firstToken = tokenString.GetNextToken();

		    	isFirstTime = false;
		    
			     // Check whether the first token is numeric or a character value.
		    	 isNumeric = isBooleanOperand(firstToken, tempVars, depth);
		    		    	
				if (!tokenString.HasTokens()) {
					// A lone operand is evaluated with mode 3, so a parenthesized operand is
					// evaluated as an AND/OR expression.
					if (isNumeric)
						 return evaluateArithmetic(firstToken, tempVars, depth, 3, cellValues, cellCount, rowValues, rowValueCount);
					else return evaluateString(firstToken, tempVars, depth, 3, null, true, false,  "", cellValues, cellCount, rowValues, rowValueCount);
				} // end if
							
				// Get operator and next token.
				String operator = tokenString.GetNextToken();
		    	
		    	String nextToken;

				if (tokenString.HasTokens())		     
					nextToken = tokenString.GetNextToken();			     
				else nextToken = "";

				if (isNumeric) {					
					// Numeric sides are evaluated in mode 2 and compared as doubles.
					numericToken1 = CUtil.StringToDouble(evaluateArithmetic(firstToken, tempVars, depth, 2, cellValues, cellCount, rowValues, rowValueCount));
					numericToken2 = CUtil.StringToDouble(evaluateArithmetic(nextToken, tempVars, depth, 2, cellValues, cellCount, rowValues, rowValueCount));
				} else {			
					stringToken1 = evaluateString(firstToken, tempVars, depth, 1, null, true, false,  "", cellValues, cellCount, rowValues, rowValueCount);
					stringToken2 = evaluateString(nextToken, tempVars, depth, 1, null, true, false,  "", cellValues, cellCount, rowValues, rowValueCount);
				} // end if
			     
		    	if (operator.equals(">")) {
		    		if (isNumeric) {
		    			if (numericToken1 > numericToken2)
		    				firstToken = "1";
		    			else firstToken = "0";
		    		} else {
		        		// Text comparison uses String.compareTo, which is case-sensitive by UTF-16
		        		// value, so Zebra sorts before apple.
		        		if (stringToken1.compareTo(stringToken2) > 0)
		        			firstToken = "1";
		        		else firstToken = "0";
		    		} // end if
		    		
		    	} else if (operator.equals("<")) {
		    		if (isNumeric) {
		    			if (numericToken1 < numericToken2)
		    				firstToken = "1";
		    			else firstToken = "0";
		    		} else {
		    			if (stringToken1.compareTo(stringToken2) < 0)
		        			firstToken = "1";
		        		else firstToken = "0";
		    		} // end if
		    		
		    	} else if (operator.equals(">=")) {
		    		if (isNumeric) {
		    			if (numericToken1 >= numericToken2)
		    				firstToken = "1";
		    			else firstToken = "0";
		    		} else {		    			
		    			if (stringToken1.compareTo(stringToken2) >= 0)
		        			firstToken = "1";
		        		else firstToken = "0";
		    		} // end if
		    		
		    	} else if (operator.equals("<=")) {
		    		if (isNumeric) {
		    			if (numericToken1 <= numericToken2)
		    				firstToken = "1";
		    			else firstToken = "0";
		    		} else {		    			
		    			if (stringToken1.compareTo(stringToken2) <= 0)
		        			firstToken = "1";
		        		else firstToken = "0";
		    		} // end if
		    		
		    	} else if (operator.equals("=")) {
		    		if (isNumeric) {
		    			// Equality of numbers is exact double equality.
		    			if (numericToken1 == numericToken2)
		    				firstToken = "1";
		    			else firstToken = "0";
		    		} else {		    			
		    			if (stringToken1.compareTo(stringToken2) == 0)
		        			firstToken = "1";
		        		else firstToken = "0";
		    		} // end if
		    		
		    	} else if (operator.equals("<>")) {
		    		if (isNumeric) {
		    			if (numericToken1 != numericToken2)
		    				firstToken = "1";
		    			else firstToken = "0";
		    		} else {		    			
		    			if (stringToken1.compareTo(stringToken2) != 0)
		        			firstToken = "1";
		        		else firstToken = "0";
		    		} // end if
		    		
			    } else {
			    	// Any other operator posts an error, and the loop continues with firstToken
			    	// unchanged.
			    	CUtil.postMessage("Error", "Invalid boolean operation detected (" + operator + ")!\r\n" +
			    				 		     "Please contact your software vendor to solve this problem!", dialog, handler);
			    } // end if
		    
		    } // end while
	    
		} else {
	    	// Empty text compares as empty text, not as "0".
	    	return "";
	    
		} // end if

	}
	
	/**
	 * Despite its name, returns true when the operand should be handled as a number and false for
	 * text. Every function handled by evaluateOperand needs a branch here, since any name not
	 * listed falls to the default and is treated as numeric.
	 */
	boolean isBooleanOperand(String operand, TempVars tempVars, int depth) {
		boolean bResult;
		
		if (CUtil.startsWithIgnoreCase(operand, "(")) {
			// Drops only the opening parenthesis and classifies what follows, so (LEFT(...)) is
			// text and (3) is a number.
			bResult = isBooleanOperand(CUtil.substringFrom(operand, 1), tempVars, depth + 1); 
		} else if (CUtil.startsWithIgnoreCase(operand, "\"")) {   // String
			bResult = false;
		} else if (CUtil.isNumeric(operand, operand.length())) {
			bResult = true;
		} else if (CUtil.startsWithIgnoreCase(operand, "TVAR(")) {   // Temporary variables
			// A temporary variable is numeric unless its m_variaveisString flag is set; without
			// TempVars it counts as text.
			if (tempVars == null)
				 bResult = false;
			else bResult = !tempVars.m_variaveisString[CUtil.StringToInt(CUtil.extractBetween("TVAR(", operand, ")", false))];
			
		} else if (CUtil.startsWithIgnoreCase(operand, "CTRL(")) {
		     // A control counts as numeric only when its type is 2.
		     bResult = dialog.controlList.getControlType(CUtil.extractBetween("CTRL(", operand, ")", false)) == 2;
		    
		} else if (CUtil.startsWithIgnoreCase(operand, "DYN_CTRL(")) {	// Control that auto-detects name
			// The operand may be the first term of a longer chain at this depth, so it is cut at
			// the first level-1 separator for this depth before the name is taken. The name is
			// evaluated without SQL, cell or row context.
			String extract = CUtil.substringBefore(operand, tokenDelimiter + "1" + CUtil.padNumber(depth, 2));				
			String fieldName = evaluateString(CUtil.extractBetween("DYN_CTRL(", extract, ")", true), tempVars, depth + 1, 1, null, true, false, "", null, 0, null, 0);
			int index = dialog.controlList.getControlIdByName(fieldName);
			
			if (index < 0)
			     bResult = false;
			else bResult = dialog.controlList.getControlType(CUtil.IntToString(index)) == 2;
			
		} else if (CUtil.startsWithIgnoreCase(operand, "VAR(")) {   	// Project variables
			// Project variables are numeric unless their flag is set, read from TempVars when
			// present and from CDadosCarregados.variableFlags otherwise.
			if (tempVars == null)
			     bResult = !CDadosCarregados.variableFlags[CUtil.StringToInt(CUtil.extractBetween("VAR(", operand, ")", false))];
			else bResult = !tempVars.variaveisStringProject[CUtil.StringToInt(CUtil.extractBetween("VAR(", operand, ")", false))];
			
		} else if (CUtil.startsWithIgnoreCase(operand, "DYN_VAR(")) {	// Variable that auto-detects name
			String extract = CUtil.substringBefore(operand, tokenDelimiter + "1" + CUtil.padNumber(depth, 2));				
			String fieldName = evaluateString(CUtil.extractBetween("DYN_VAR(", extract, ")", true), tempVars, depth + 1, 1, null, true, false, "", null, 0, null, 0);
			int index = dialog.findVarId(fieldName, false, (tempVars != null)? tempVars.subProjectPrefix : dialog.dbPrefix);
			
			if (index < 0)
			     bResult = false;
			else bResult = (tempVars == null)? !CDadosCarregados.variableFlags[index] : !tempVars.variaveisStringProject[index];
	    						
		} else if (CUtil.startsWithIgnoreCase(operand, "LVAR(")) {  	// Local Variables
			// Local variables use the dialog's enabledFlags array, numeric when the flag is false.
			bResult = !dialog.enabledFlags[CUtil.StringToInt(CUtil.extractBetween("LVAR(", operand, ")", false))];
			
		} else if (CUtil.startsWithIgnoreCase(operand, "DYN_LVAR(")) {	// Local Variable that auto-detects name
			String extract = CUtil.substringBefore(operand, tokenDelimiter + "1" + CUtil.padNumber(depth, 2));				
			String fieldName = evaluateString(CUtil.extractBetween("DYN_LVAR(", extract, ")", true), tempVars, depth + 1, 1, null, true, false, "", null, 0, null, 0);
			int index = dialog.findVarId(fieldName, true, (tempVars != null)? tempVars.subProjectPrefix : dialog.dbPrefix);
			
			if (index < 0)
			     bResult = false;
			else bResult = !dialog.enabledFlags[index];
	    						
		} else if (CUtil.startsWithIgnoreCase(operand, "RVAR(")) {  	// Row value
			// Row values always count as text.
			bResult = false;
			
	    // Values
		} else if (operand.equalsIgnoreCase("TRUE")) {
			// Boolean words and the error and counter keywords that evaluate to numbers count as
			// numeric.
			bResult = true;
		
		} else if (operand.equalsIgnoreCase("FALSE")) {
			bResult = true;
	    
		} else if (operand.equalsIgnoreCase("YES")) {
			bResult = true;
		
		} else if (operand.equalsIgnoreCase("NO")) {
			bResult = true;
	    
		} else if (operand.equals("1")) {
			bResult = true;

		} else if (operand.equals("0")) {
			bResult = true;
	    
		} else if (operand.equalsIgnoreCase("ERRORCODE")) {
			bResult = true;
			
		} else if (operand.equalsIgnoreCase("ERRORMSG")) {
			bResult = false;
			
		} else if (operand.equalsIgnoreCase("IERRORCODE")) {
			bResult = false;
			
		} else if (operand.equalsIgnoreCase("ERRORACTIONID")) {
			bResult = true;
			
		} else if (operand.equalsIgnoreCase("ENTER")) {
			bResult = false;
			
		} else if (operand.equalsIgnoreCase("PI")) {
			bResult = true;
	    	
		} else if (operand.equalsIgnoreCase("CR")) {
	    	bResult = false;
	    	
		} else if (operand.equalsIgnoreCase("LF")) {
	    	bResult = false;
	    	
		} else if (operand.equalsIgnoreCase("TAB")) {
	    	bResult = false;

		} else if (operand.equalsIgnoreCase("DQUOTE")) {
	    	bResult = false;
	    	
	    } else if (operand.equalsIgnoreCase("RECCONFIDENCE")) {
	    	bResult = true;
	    	
	    } else if (operand.equalsIgnoreCase("RECACCURACY")) {
	    	bResult = true;
	    	
	    } else if (operand.equalsIgnoreCase("RECORDCOUNT")) {
	    	bResult = true;
			
		} else if (operand.equalsIgnoreCase("CURRENTPLANE")) {
			bResult = true;

		} else if (operand.equalsIgnoreCase("LASTPLANE")) {
			bResult = true;
			
		} else if (operand.equalsIgnoreCase("KFOLDER")) {
			bResult = false;
			
		} else if (operand.equalsIgnoreCase("PFOLDER")) {
			bResult = false;
			
		} else if (operand.equalsIgnoreCase("SDFOLDER")) {
			bResult = false;
			
		} else if (operand.equalsIgnoreCase("PSDFOLDER")) {
			bResult = false;
			
		} else if (operand.equalsIgnoreCase("DFOLDER")) {
			bResult = false;
			
		} else if (operand.equalsIgnoreCase("TFOLDER")) {
			bResult = false;
			
		} else if (operand.equalsIgnoreCase("KEYPRESSED")) {
			bResult = true;
		
		} else if (operand.equalsIgnoreCase("CLICKEDCOLUMN")) {
			bResult = true;
			
		} else if (operand.equalsIgnoreCase("PRJ_VERSION")) {
			bResult = false;
			
		} else if (operand.equalsIgnoreCase("PRJ_NAME")) {
			bResult = false;
			
		} else if (operand.equalsIgnoreCase("DB_VERSION")) {
			bResult = false;

		} else if (operand.equalsIgnoreCase("K_VERSION")) {
			bResult = false;

		} else if (operand.equalsIgnoreCase("K_SIMULATOR")) {
			bResult = true;
			
		} else if (operand.equalsIgnoreCase("POPUP")) {
			bResult = true;
			
	    } else if (operand.equalsIgnoreCase("TSEPARATOR")) {
			bResult = false;
			
	    } else if (operand.equalsIgnoreCase("DSEPARATOR")) {
			bResult = false;
			
	    } else if (operand.equalsIgnoreCase("CCY_DPLACES")) {
			bResult = true;
			
	    } else if (operand.equalsIgnoreCase("CCY_SYMBOL")) {
			bResult = false;
			
	    } else if (operand.equalsIgnoreCase("COMMANDLINE")) {
			bResult = false;
			
		// Now parse functions
		} else if (CUtil.startsWithIgnoreCase(operand, "FIELD(")) {
			bResult = false;
			
		} else if (CUtil.startsWithIgnoreCase(operand, "COL_EXPORT(")) {
			bResult = false;
	        
		} else if (CUtil.startsWithIgnoreCase(operand, "LEFT(")) {
	    	bResult = false;	        
	    
		} else if (CUtil.startsWithIgnoreCase(operand, "MID(")){
			bResult = false;	    
			
		} else if (CUtil.startsWithIgnoreCase(operand, "RIGHT(")) {
			bResult = false;
		
		} else if (CUtil.startsWithIgnoreCase(operand, "REPLACE(")) {
	    	bResult = false;	    	
	    
		} else if (CUtil.startsWithIgnoreCase(operand, "UPPERCASE(")) {
	    	bResult = false;   	
		
		} else if (CUtil.startsWithIgnoreCase(operand, "LOWERCASE(")) {
	    	bResult = false;         
		
		} else if (CUtil.startsWithIgnoreCase(operand, "EXTRACTSTRING(")) {
	    	bResult = false;
			
		} else if (CUtil.startsWithIgnoreCase(operand, "SETSTRING(")) {
	    	bResult = false;
			
	    } else if (CUtil.startsWithIgnoreCase(operand, "STRINGCOUNT(")) {
	    	bResult = true;
	    	
	    } else if (CUtil.startsWithIgnoreCase(operand, "COMPLETE(")) {
	    	bResult = false;       
	    
		} else if (CUtil.startsWithIgnoreCase(operand, "TRIM(")) {
			bResult = false;

		} else if (CUtil.startsWithIgnoreCase(operand, "YEAR(")) {			
			bResult = false;
	        
		} else if (CUtil.startsWithIgnoreCase(operand, "MONTH(")) {
			bResult = false;	    
	    
		} else if (CUtil.startsWithIgnoreCase(operand, "DAY(")) {
			bResult = false;	    
	
	    } else if (CUtil.startsWithIgnoreCase(operand, "WDAY(")) {
			bResult = true;

		} else if (CUtil.startsWithIgnoreCase(operand, "WNUMBER(")) {
			bResult = true;
			
	    } else if (CUtil.startsWithIgnoreCase(operand, "ADDDAYS(")) {
			bResult = false;	    
	    
	    } else if (CUtil.startsWithIgnoreCase(operand, "SUBDAYS(")) {
			bResult = false;
	    	    					
	    } else if (CUtil.startsWithIgnoreCase(operand, "DATEDIFF(")) {
			bResult = true;
			
		} else if (CUtil.startsWithIgnoreCase(operand, "DATESYS()")) {		
			bResult = false;		

	    } else if (CUtil.startsWithIgnoreCase(operand, "DATETIMEDIFF(")) {
			bResult = false;			
			
	    } else if (CUtil.startsWithIgnoreCase(operand, "DATETIMEADD(")) {
			bResult = false;	    
			
	    } else if (CUtil.startsWithIgnoreCase(operand, "DATETIMESUB(")) {
			bResult = false;	    
	    	    		    
	    } else if (CUtil.startsWithIgnoreCase(operand, "TIMEDIFF(")) {
			bResult = false;
						        				
	    } else if (CUtil.startsWithIgnoreCase(operand, "HOUR(")) {
			bResult = false;	    
			
	    } else if (CUtil.startsWithIgnoreCase(operand, "MINUTE(")) {
			bResult = false;	    	
			
	    } else if (CUtil.startsWithIgnoreCase(operand, "SECOND(")) {
			bResult = false;	    
			
		} else if (CUtil.startsWithIgnoreCase(operand, "TIMESYS()")) {
			bResult = false;
	    
		} else if (CUtil.startsWithIgnoreCase(operand, "UTCTOLOCALTIME(")) {
			bResult = false;
			
		} else if (CUtil.startsWithIgnoreCase(operand, "LOCALTOUTCTIME(")) {
			bResult = false;
			
		} else if (CUtil.startsWithIgnoreCase(operand, "TICKCOUNT()")) {
	    	bResult = true;
	    	
	    } else if (CUtil.startsWithIgnoreCase(operand, "GETGUID()")) {
	    	bResult = false;
	    	
		} else if (CUtil.startsWithIgnoreCase(operand, "ROUND(")) {
			bResult = true;
			          
		} else if (CUtil.startsWithIgnoreCase(operand, "FLOOR(")) {
			bResult = true;
			
		} else if (CUtil.startsWithIgnoreCase(operand, "CEILING(")) {
			bResult = true;
	        
		} else if (CUtil.startsWithIgnoreCase(operand, "DECPART(")) {
			bResult = true;
			
		} else if (CUtil.startsWithIgnoreCase(operand, "INTPART(")) {
			bResult = true;
	        
		} else if (CUtil.startsWithIgnoreCase(operand, "POWER(")) {
			bResult = true;
		    
	    } else if (CUtil.startsWithIgnoreCase(operand, "NROOT(")) {
			bResult = true;
			    
	    } else if (CUtil.startsWithIgnoreCase(operand, "EXP(")) {
			bResult = true;
	        
		} else if (CUtil.startsWithIgnoreCase(operand, "LOG(")) {
			bResult = true;

		} else if (CUtil.startsWithIgnoreCase(operand, "LOG10(")) {
			bResult = true;
			    
		} else if (CUtil.startsWithIgnoreCase(operand, "COS(")) {
			bResult = true;
			    
		} else if (CUtil.startsWithIgnoreCase(operand, "SIN(")) {
			bResult = true;
			    
		} else if (CUtil.startsWithIgnoreCase(operand, "TAN(")) {
			bResult = true;
			    
		} else if (CUtil.startsWithIgnoreCase(operand, "ACOS(")) {
			bResult = true;
			    
		} else if (CUtil.startsWithIgnoreCase(operand, "ASIN(")) {
			bResult = true;
			    
		} else if (CUtil.startsWithIgnoreCase(operand, "ATAN(")) {
			bResult = true;
	       
		} else if (CUtil.startsWithIgnoreCase(operand, "ABS(")) {
			bResult = true;
			    
		} else if (CUtil.startsWithIgnoreCase(operand, "DEGREETORADIAN(")) {
			bResult = true;
			    
		} else if (CUtil.startsWithIgnoreCase(operand, "RADIANTODEGREE(")) {
			bResult = true;
			
		} else if (CUtil.startsWithIgnoreCase(operand, "RANDOM(")) {
			bResult = true;
			
	    } else if (CUtil.startsWithIgnoreCase(operand, "SUM(")) {
			bResult = true;

		} else if (CUtil.startsWithIgnoreCase(operand, "LENGTH(")) {
			bResult = true;
	    	
		} else if (CUtil.startsWithIgnoreCase(operand, "FIND(")) {
			bResult = true;	    	
        			
		} else if (CUtil.startsWithIgnoreCase(operand, "CHARACT(")) {
			bResult = false;
			
		} else if (CUtil.startsWithIgnoreCase(operand, "ASCII(")) {
			bResult = true;
			
		} else if (CUtil.startsWithIgnoreCase(operand, "HEXTOSTRING(")) {
			bResult = false;
        	
	    } else if (CUtil.startsWithIgnoreCase(operand, "STRINGTOHEX(")) {
	    	bResult = false;
            
	    } else if (CUtil.startsWithIgnoreCase(operand, "HEXTODECIMAL(")) {
			bResult = true;
	    	
	    } else if (CUtil.startsWithIgnoreCase(operand, "DECIMALTOHEX(")) {
	    	bResult = false;

	    } else if (CUtil.startsWithIgnoreCase(operand, "BINTODECIMAL(")) {
			bResult = true;
            
	    } else if (CUtil.startsWithIgnoreCase(operand, "DECIMALTOBIN(")) {
	    	bResult = false;

	    } else if (CUtil.startsWithIgnoreCase(operand, "BINTOHEX(")) {
	    	bResult = false;
        	
	    } else if (CUtil.startsWithIgnoreCase(operand, "HEXTOBIN(")) {
	    	bResult = false;
	    	
	    } else if (CUtil.startsWithIgnoreCase(operand, "BITAND(")) {
			bResult = true;
            
	    } else if (CUtil.startsWithIgnoreCase(operand, "BITOR(")) {
			bResult = true;

	    } else if (CUtil.startsWithIgnoreCase(operand, "BITXOR(")) {
			bResult = true;

	    } else if (CUtil.startsWithIgnoreCase(operand, "UTF8TOSTRING(")) {
	    	bResult = false;
            
	    } else if (CUtil.startsWithIgnoreCase(operand, "STRINGTOUTF8(")) {
	    	bResult = false;

	    } else if (CUtil.startsWithIgnoreCase(operand, "UTF7TOSTRING(")) {
	    	bResult = false;
            
	    } else if (CUtil.startsWithIgnoreCase(operand, "STRINGTOUTF7(")) {
	    	bResult = false;

	    } else if (CUtil.startsWithIgnoreCase(operand, "ANSITOSTRING(")) {
	    	bResult = false;
	    	
	    } else if (CUtil.startsWithIgnoreCase(operand, "STRINGTOANSI(")) {
	    	bResult = false;
	    	            	        
	    } else if (CUtil.startsWithIgnoreCase(operand, "ENCODE(")) {
	    	bResult = false;
	    	
	    } else if (CUtil.startsWithIgnoreCase(operand, "FULLENCODE(")) {
	    	bResult = false;
	        												
	    } else if (CUtil.startsWithIgnoreCase(operand, "DECODE(")) {
	    	bResult = false;

	    } else if (CUtil.startsWithIgnoreCase(operand, "BASE64ENCODE(")) {
	    	bResult = false;

	    } else if (CUtil.startsWithIgnoreCase(operand, "BASE64DECODE(")) {
	    	bResult = false;

	    } else if (CUtil.startsWithIgnoreCase(operand, "NUMTOSTRING(")) {
	    	bResult = false;

	    } else if (CUtil.startsWithIgnoreCase(operand, "MASKNUMBER(")) {
	    	bResult = false;
	        
		} else if (CUtil.startsWithIgnoreCase(operand, "VAL(")) {
			bResult = true;
					
	    } else if (CUtil.startsWithIgnoreCase(operand, "DATETOSTRING(")) {			
	    	bResult = false;	       
	       
	    } else if (CUtil.startsWithIgnoreCase(operand, "TIMETOSTRING(")) {
	    	bResult = false;
	      
	    } else if (CUtil.startsWithIgnoreCase(operand, "MLTEXT(")) {
	    	bResult = false;        
	    		
		} else if (CUtil.startsWithIgnoreCase(operand, "LOOKUP(")) {
			bResult = true;
			
		} else if (CUtil.startsWithIgnoreCase(operand, "YESNO(")) {
			bResult = true;
			
		} else if (CUtil.startsWithIgnoreCase(operand, "FILEEXTRACTPART(")) {
			bResult = false;			
			
		} else if (CUtil.startsWithIgnoreCase(operand, "URLENCODE(")) {
			bResult = false;			
				            
		} else if (CUtil.startsWithIgnoreCase(operand, "URLDECODE(")) {
			bResult = false;

		} else if (CUtil.startsWithIgnoreCase(operand, "XMLENCODE(")) {
			bResult = false;			
				            
		} else if (CUtil.startsWithIgnoreCase(operand, "XMLDECODE(")) {
			bResult = false;

		} else if (CUtil.startsWithIgnoreCase(operand, "JSONENCODE(")) {
			bResult = false;			
				            
		} else if (CUtil.startsWithIgnoreCase(operand, "JSONDECODE(")) {
			bResult = false;
	            
		} else { // constant string or invalid keyword
			// Anything not recognized, including a bare word, is treated as numeric.
			bResult = true;
	    } // end if
			
		return bResult;
	}	

	/**
	 * Appends a table to the FROM list held in strHolder unless it already appears there. Matching
	 * is case-insensitive on upper-cased copies, while the original text and table name are
	 * appended. With SELECT A FROM ORDERS and table items, unquoted and without nolock, the value
	 * becomes SELECT A FROM ORDERS, items.
	 */
	void addTableToQuery(StringHolder strHolder, String table, boolean useQuotes, boolean useNoLock, String tablePrefix) {
		if (strHolder == null)
			return;
		
		String sql = strHolder.value.toUpperCase();
		String temp = table.toUpperCase();
		
		// Finds the last " FROM ", so only the text after it is searched and earlier FROM clauses,
		// such as in subqueries, are ignored. With no FROM the search starts at index 1.
		int lastTable = 0, nextTable = sql.indexOf(" FROM ");
		
		while (nextTable >= 0) {
			lastTable = nextTable;
			nextTable = sql.indexOf(" FROM ", lastTable + 1);
		} // end while
		
		if (useQuotes) {
			// In quoted mode a table counts as present only when its quoted name appears.
			if (sql.indexOf('\"' + temp + '\"', lastTable + 1) < 0) {	
				if (useNoLock)
					 strHolder.value += (", " + tablePrefix + '\"' + table + "\"(nolock)");
				else strHolder.value += (", " + tablePrefix + '\"' + table + '\"');
			} // end if 
	
		} else {
			// Unquoted, a table counts as present when its name follows a space, a comma or a dot.
			if ((sql.indexOf(" " + temp, lastTable + 1) < 0) && (sql.indexOf("," + temp, lastTable + 1) < 0) && (sql.indexOf("." + temp, lastTable + 1) < 0)) {						
				if (useNoLock)
					 strHolder.value += (", " + tablePrefix + table + "(nolock)");
				else strHolder.value += (", " + tablePrefix + table);
			} // end if		
		} // end if		
	}
	
	/**
	 * Builds SQL text from a condition that holds variable references and FIELD(table,column)
	 * words, adding any tables it uses to outString. Empty or blank input gives empty text.
	 */
	String buildSqlExpression(String string, StringHolder outString, boolean useQuotes, boolean useNoLock, 
							  String tablePrefix, TempVars tempVars) {
	    String sqlPart;
	    sqlPart = CUtil.trimBoth(string);
	      
	    if (sqlPart.equals("")) {
	    	return "";
	    } else {
	    	// Every character with code 5 becomes a single quote before anything else is parsed.
	    	sqlPart = sqlPart.replace((char)0x05, '\'');

	    	// A single word that is exactly one VAR, LVAR or TVAR reference, ending at its first
	    	// ')', returns the raw value directly.
	    	if (sqlPart.indexOf(' ') < 0) {
	    		if (CUtil.startsWithIgnoreCase(sqlPart, "VAR")) {
			        int length = sqlPart.indexOf(")");
			        
			        if (length == sqlPart.length() - 1) { 
						// The index sits between the opening parenthesis and the closing one: for
						// VAR(12), ')' is at 6, so mid(4, 2) gives 12.
						int index = CUtil.StringToInt(CUtil.mid(sqlPart, 4, length - 4));
						
						if (tempVars == null)
							 return CDadosCarregados.variableValues[index];
						else return tempVars.variaveisProject[index];
			        } // end if
	    		} // end if

	    		else if (CUtil.startsWithIgnoreCase(sqlPart, "LVAR")) {
			        int length = sqlPart.indexOf(")");
			        
			        if (length == sqlPart.length() - 1) {
						// LVAR and TVAR are one character longer, so LVAR(3) has ')' at 6 and
						// mid(5, 1) gives 3.
						int index = CUtil.StringToInt(CUtil.mid(sqlPart, 5, length - 5));
						return dialog.fieldValues[index];
			        } // end if
	    		} // end if
	    		
	    		else if (CUtil.startsWithIgnoreCase(sqlPart, "TVAR")) {
			        int length = sqlPart.indexOf(")");
			        
			        if (length == sqlPart.length() - 1) { 
						int index = CUtil.StringToInt(CUtil.mid(sqlPart, 5, length - 5));

						if (tempVars == null)
							 return "";
						else return tempVars.m_variaveis[index];
			        } // end if
	    		} // end if	    		
	    	} // end if
	       
			// Split the string on spaces, keeping FIELD(...) parts together
			DelimitedTextReader dtr = new DelimitedTextReader(sqlPart);				
			// Splits on spaces, while quotePrefix and quoteSuffix keep each FIELD(...) whole even
			// when it contains spaces.
			dtr.setDelimiter(" ");					
			dtr.quotePrefix = "FIELD(";
			dtr.quoteSuffix = ")";
			
			String sqlString = "";
			while (dtr.hasNext()) {
				String word = dtr.nextItem();
				// Words are joined with no separator added here; buildSqlOperand pads plain words
				// with spaces itself.
				sqlString += buildSqlOperand(word, outString, useQuotes, useNoLock, tablePrefix, tempVars);
	    	} // end while
			
	    	return sqlString;
	    } // end if
	}
	
	/**
	 * Converts one word of a SQL condition: FIELD becomes a column reference, VAR, LVAR and TVAR
	 * become variable values, CTRL becomes a control label, and anything else is kept with a space
	 * on each side.
	 */
	String buildSqlOperand(String sqlPart, StringHolder outString, boolean useQuotes, boolean useNoLock, String tablePrefix, TempVars tempVars) {
		if (sqlPart.equals("")) {
			return "";
		} else if (CUtil.startsWithIgnoreCase(sqlPart, "FIELD")) {
			int length = sqlPart.indexOf(",");
			// The table runs from offset 6 to the comma and the column from after the comma to
			// ')'. For FIELD(ORD,ID) the comma is at 9 and ')' at 12, giving ORD and ID.
			String table = CUtil.mid(sqlPart, 6, length-6);			
			
			String field = CUtil.mid(sqlPart, length + 1, sqlPart.indexOf(")") - length-1);
			
			return buildFieldReference(table, field, outString, useQuotes, useNoLock, tablePrefix);
		} else if (CUtil.startsWithIgnoreCase(sqlPart, "VAR")) {
			int length = sqlPart.indexOf(")");
			String temp = CUtil.mid(sqlPart, 4, length-4);						
			
			// The text inside the parentheses goes to getVarValue, whose two flags differ per
			// kind: false,false here, true,false for LVAR and false,true for TVAR.
			return dialog.getVarValue(temp, false, false, tempVars);
		} else if (CUtil.startsWithIgnoreCase(sqlPart, "LVAR")) {  	// Local Variables
			int length = sqlPart.indexOf(")");
			String temp = CUtil.mid(sqlPart, 5, length-5);					

		    return dialog.getVarValue(temp, true, false, tempVars);
		} else if (CUtil.startsWithIgnoreCase(sqlPart, "TVAR")) {  	// Temporary Variables
			int length = sqlPart.indexOf(")");
			String temp = CUtil.mid(sqlPart, 5, length-5);					

		    return dialog.getVarValue(temp, false, true, tempVars);
		} else if (CUtil.startsWithIgnoreCase(sqlPart, "CTRL")) {
			int length = sqlPart.indexOf(")");
			String temp = CUtil.mid(sqlPart, 5, length-5);
			
			// Returns the control's label rather than its value, unlike CTRL in evaluateOperand.
			return dialog.controlList.getControlLabel(temp);
		} else {
	        // The spaces keep adjacent words apart once the expression words are concatenated.
	        return " " + sqlPart + " ";
		} // end if
	}
	
	/**
	 * Builds a table.column reference, quoting both names when useQuotes is set, and registers the
	 * table in outString when one is supplied.
	 */
	String buildFieldReference(String tableName, String fieldName, StringHolder outString, boolean useQuotes,
							 boolean useNoLock, String tablePrefix) {
		String temp;
		if (useQuotes)
			 temp = tablePrefix + '\"' + tableName + "\".\"" + fieldName + '\"';
		else temp = tablePrefix + tableName + '.' + fieldName;
		
		if (outString != null)
			addTableToQuery(outString, tableName, useQuotes, useNoLock, tablePrefix);
		
		return temp;
	}

	/**
	 * Looks up the label for CDadosCarregados.userLanguage and textID in the prefixed MFLBL table.
	 * A failed query yields the marker "#MultiLanguageText(id)#" rather than empty text; a query
	 * with no row yields "".
	 */
	String getMultiLanguageText(String textID, String databasePrefix) {
		SqlResultSet sql = new SqlResultSet(CDadosCarregados.mainDatabase);		
		String text;
		
	    // textID reaches here from MLTEXT as arithmetic text, defaulting to "0".
	    if (!sql.execute("Select LBLVAL From " + databasePrefix + "MFLBL Where LBLIDL=" + CDadosCarregados.userLanguage + " And LBLIDR=" + textID)) {
	        text = "#MultiLanguageText(" + textID + ")#";
	    } else {
	    	// Only the first row is read; isAtEnd right after moveToFirst means the query returned
	    	// no rows.
	    	sql.moveToFirst();
	    	if (sql.isAtEnd())
	    		 text = "";
	    	else text = sql.getString(0);
	    } // end if
	         
	    // The table is freed on both the success and the failure paths before returning.
	    sql.freeTable();
	    return text;
	}
}
