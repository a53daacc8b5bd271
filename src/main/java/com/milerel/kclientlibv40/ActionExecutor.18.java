/*
 * Runs script actions for the client form: building JSON exports from data fields and record sets,
 * driving a navigation app through a shared navigator client, and sending text to the scanner
 * handler's output. Each action reads its arguments from the command's parameter string, split on
 * argSeparator, and evaluates them against the command's variables. It reports through
 * CDadosCarregados, setting an error with a code on failure and clearing it on success.
 * executeExport calls itself for nested export actions, passes their results back through a
 * StringHolder, and uses exportDataFields as one slot per nesting level. initTomTom must succeed
 * before the navigation methods, which all need CDadosCarregados.navigator to be non-null.
 */
package com.milerel.kclientlibv40;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

/**
 * Holds the collaborators the actions need; the methods keep no state of their own between calls,
 * apart from the static navigator in CDadosCarregados.
 */
public class ActionExecutor {

	/**
	 * Evaluates the string and arithmetic expressions used by executeExport, using the command's
	 * variables and the data fields of a given level.
	 */
	ConnectionState helper;
	/**
	 * Passed to CUtil.runOnUiThread so that the navigator calls are made on the UI thread.
	 */
	Handler handler;
	/**
	 * Receives results through SetTarget and supplies the package manager and activity start used
	 * to launch the navigation app.
	 */
	CMyFormDlg form;
	boolean pending = false;
	/**
	 * Separates the arguments of a command's parameter string; each GetNextToken call yields the
	 * next argument in order.
	 */
	static final String argSeparator = CDadosCarregados.startOfTextChar;

    // Builds the JSON output of an export action; nested export actions are run recursively.
    // When directOutput is set, the output is returned there instead of being written to a file or variable.
	boolean executeExport(ScriptCommand[] scripts, int index, int scriptLength, DataField[] exportDataFields, int level, StringHolder directOutput)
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
        tempDbNumber = CUtil.extractBetween("DBPRF(", tempDbNumber, ")");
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
        tempProjectNumber = CUtil.extractBetween("PRJ(", tempProjectNumber, ")");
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
			openSqlErr = CUtil.openRecordSet(exportDataFields[level], CUtil.StringToInt(tempDbNumber), conditionExpression, tempSubProject);
			if (!openSqlErr.equals("")) // openSqlErr empty means success
			{
	            CDadosCarregados.setPrintCommand(getErrorState(scripts[index]), -1, "Error executing sql query!\r\n" + openSqlErr, "1.2147", scripts[index].index);
	            return false;
			}
			// Positions on the first record so that the first loop pass reads it.
			CUtil.moveRecordFirst(exportDataFields[level]);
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
        	        			temp = CUtil.formatDateByPattern(temp, fieldFormat);
        		        	}
        	        	} else if (objType == 4) // Time; pattern is stored in fieldFormat
        	        	{
        		        	if (!fieldFormat.equals("")) // Format pattern is set
        		        	{
        	        			temp = CUtil.formatTimeByPattern(temp, fieldFormat);
        		        	}
        	        	} else if (objType == 5) // DateTime; pattern is stored in fieldFormat
        	        	{
        		        	if (!fieldFormat.equals("")) // Format pattern is set
        		        	{
        	        			temp = CUtil.formatDateTimeByPattern(temp, fieldFormat);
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
	    		                // Only the content goes through jsonQuote; the surrounding quotes
	    		                // are added here, the same way field names are wrapped below.
	    		                temp = nameQuote + CUtil.jsonQuote(temp) + nameQuote;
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
        	        temp = nameQuote + CUtil.jsonQuote(fieldName) + nameQuote + ":" + temp;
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
        	CUtil.moveRecordNext(exportDataFields[level]);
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
			dataList = nameQuote + CUtil.jsonQuote(name) + nameQuote + ":" + dataList;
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
	            exportFile = CUtil.normalizePath(exportFile);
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
		                f.writeChar(CUtil.swapBytes16(0xFEFF)); // Write utf-16 BOM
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
		                f.write(CUtil.stringToUtf8Bytes(exportString));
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
		                f.write(CUtil.stringToIso8859Bytes(exportString));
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
    public void initTomTom(ScriptCommand scr)
    {
        try
        {
            // Creates the navigator client from the form with an empty callback. The result is
            // kept in the static CDadosCarregados.navigator, which every other navigation method
            // reads.
            com.obsatro.a.e client = com.obsatro.a.e.a_2.a(form, new com.obsatro.a.b() {});

            if (client != null)
            {
                CDadosCarregados.navigator = client;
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
            CDadosCarregados.setPrintCommand(getErrorState(scr), -1, CUtil.exceptionMessage(e), "1.549", getOrder(scr));
            return;
        }

        CDadosCarregados.clearPrintCommand(getErrorState(scr));
    }

    /// <summary>
    /// Launch Navigation Application.
    /// </summary>
    public void navigateTo(ScriptCommand scr)
    {
        // Arguments are the destination type, followed by one of three sets: text, address, city
        // and post code for type 2; text, address and city for type 3; or latitude, longitude and
        // description for any other type.
        CMyToken tokens = new CMyToken(getParameter(scr), argSeparator);
        String type = evaluateText(tokens.GetNextToken(), getVars(scr));

        try
        {
            if (CDadosCarregados.navigator != null)
            {
                //Prepare Route Request.
                ObjectHolder point = new ObjectHolder(null);
                com.obsatro.a.f destinationPoint;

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
                            CDadosCarregados.navigator.c().a(destination, 1, new com.obsatro.a.f.a_2() {});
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
                    destinationPoint = (com.obsatro.a.f) point.value;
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
                            CDadosCarregados.navigator.c().a(destination, 1, new com.obsatro.a.f.a_2() {});
                        }
                    });

                    //Wait up to 30 seconds for the response.
                    for (int i = 0; i < 300 && flag.value == 0; i++)
                    {
                        CUtil.sleepMillis(100);
                    }

                    //Get the result.
                    destinationPoint = (com.obsatro.a.f) point.value;
                }
                else
                {
                    // Coordinates arrive scaled by pixelRatio and are divided back, the inverse of
                    // the multiplication in getCurrentLocation. The client call below takes
                    // longitude before latitude.
                    double lat = CUtil.StringToDouble(evaluateText(tokens.GetNextToken(), getVars(scr))) / CDadosCarregados.pixelRatio;
                    double lng = CUtil.StringToDouble(evaluateText(tokens.GetNextToken(), getVars(scr))) / CDadosCarregados.pixelRatio;
                    String description = evaluateString(tokens.GetNextToken(), getVars(scr));

                    destinationPoint = CDadosCarregados.navigator.a(lng, lat);
                }

                //if there is valid geoPoint object.
                if (destinationPoint != null)
                {
                    //Request for calculation of a route.
                    CDadosCarregados.navigator.a().a(destinationPoint, new com.obsatro.a.g.a_2() {});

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
            CDadosCarregados.setPrintCommand(getErrorState(scr), -1, CUtil.exceptionMessage(e), "1.441", scr.index);
            return;
        }

        CDadosCarregados.clearPrintCommand(getErrorState(scr));
    }

    /// <summary>
    /// Calculate Route to the destination.
    /// </summary>
    public void routeTo(ScriptCommand scr)
    {
        // Takes the same arguments as navigateTo, except that the coordinate form has no
        // description. Only the request made once a point is found differs.
        CMyToken tokens = new CMyToken(getParameter(scr), argSeparator);
        String type = evaluateText(tokens.GetNextToken(), getVars(scr));

        try
        {
            if (CDadosCarregados.navigator != null)
            {
                //Prepare Route Request.
                ObjectHolder point = new ObjectHolder(null);
                com.obsatro.a.f destinationPoint;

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
                            CDadosCarregados.navigator.c().a(destination, 1, new com.obsatro.a.f.a_2() {});
                        }
                    });

                    //Wait up to 30 seconds for the response.
                    for (int i = 0; i < 300 && flag.value == 0; i++)
                    {
                        // Uses the same 300 rounds of 100 ms as the address lookup in type 2.
                        CUtil.sleepMillis(100);
                    }

                    //Get the result.
                    destinationPoint = (com.obsatro.a.f) point.value;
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
                            CDadosCarregados.navigator.c().a(destination, 1, new com.obsatro.a.f.a_2() {});
                        }
                    });

                    //Wait up to 30 seconds for the response.
                    for (int i = 0; i < 300 && flag.value == 0; i++)
                    {
                        CUtil.sleepMillis(100);
    	            }

                    //Get the result.
                    destinationPoint = (com.obsatro.a.f) point.value;
                }
                else
                {
                    // Uses the same scaling as navigateTo: values are divided by pixelRatio before
                    // the client call, which takes longitude first.
                    double lat = CUtil.StringToDouble(evaluateText(tokens.GetNextToken(), getVars(scr))) / CDadosCarregados.pixelRatio;
                    double lng = CUtil.StringToDouble(evaluateText(tokens.GetNextToken(), getVars(scr))) / CDadosCarregados.pixelRatio;

                    destinationPoint = CDadosCarregados.navigator.a(lng, lat);
                }

                //if there is valid geoPoint object.
                if (destinationPoint != null)
                {
                    //Request for calculation of a route.
                    CDadosCarregados.navigator.b().a(destinationPoint, "", new com.obsatro.a.d.a_2() {});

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
            CDadosCarregados.setPrintCommand(getErrorState(scr), -1, CUtil.exceptionMessage(e), "1.442", scr.index);
            return;
        }

        CDadosCarregados.clearPrintCommand(getErrorState(scr));
    }

    /// <summary>
    /// Launch Navigation Application.
    /// </summary>
    public void launchNavApp(ScriptCommand scr)
    {
        try
        {
            // The navigator must be set up even though only the package launch is used here, so
            // calling this before initTomTom always reports an error.
            if (CDadosCarregados.navigator != null)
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
            CDadosCarregados.setPrintCommand(getErrorState(scr), -1, CUtil.exceptionMessage(e), "1.551", scr.index);
            return;
        }

        CDadosCarregados.clearPrintCommand(getErrorState(scr));
    }

    /// <summary>
    /// Get Current Location.
    /// </summary>
    public void getCurrentLocation(ScriptCommand scr)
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
            if (CDadosCarregados.navigator != null)
            {
                final IntHolder flag = new IntHolder(0);
                ObjectHolder point = new ObjectHolder(null);
                
                // The position request is made on the UI thread; point and flag are then read by
                // the polling loop.
                CUtil.runOnUiThread(false, handler, new Refreshable() {
                    @Override
                    public void refresh() {
		                //Get application's current position.
                        CDadosCarregados.navigator.b().a(new com.obsatro.a.f.b() {});
                    }
                });
                //Wait up to 30 seconds for the response.
                for (int i = 0; i < 300 && flag.value == 0; i++)
                {
                    // Polls every 100 ms for up to 300 rounds, about 30 seconds.
                    CUtil.sleepMillis(100);
                }

                //Get the result.
                com.obsatro.a.f location = (com.obsatro.a.f) point.value;

                //if there is valid geoPoint object.
                if (location != null)
                {
                    // Multiplying by pixelRatio gives the scaled form that navigateTo and routeTo
                    // divide back.
                    String lng = CUtil.DoubleToString(location.b() * CDadosCarregados.pixelRatio, 15, 8);
                    String lat = CUtil.DoubleToString(location.a() * CDadosCarregados.pixelRatio, 15, 8);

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
            CDadosCarregados.setPrintCommand(getErrorState(scr), -1, CUtil.exceptionMessage(e), "1.551", scr.index);
            return;
        }
    }

    public void setOutput(ScriptCommand scr)
	{
        // Arguments in order are text, output method, flush flag, beep flag and target path. The
        // path is normalised every time but used only when methodId is 2.
        CMyToken tokens = new CMyToken(getParameter(scr), argSeparator);
        String text = evaluateString(tokens.GetNextToken(), getVars(scr));
        int methodId = CUtil.StringToInt(evaluateText(tokens.GetNextToken(), getVars(scr)));

        boolean flushTts = (CUtil.StringToInt(evaluateText(tokens.GetNextToken(), getVars(scr))) == 1);
        boolean beep = (CUtil.StringToInt(evaluateText(tokens.GetNextToken(), getVars(scr))) == 1);
        String target = CUtil.normalizePath(evaluateString(tokens.GetNextToken(), getVars(scr)));

        // A beep is only possible together with a flush, so a beep requested without a flush is
        // dropped.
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

	        // A methodId of 2 writes the text to the target file; every other value sends it to
	        // outputText with the flush and beep flags.
	        if (methodId == 2) // output to the target file
	        {
		        // An empty string means success, and any other text is reported as the error, as
		        // with outputText below.
		        String ss = CDadosCarregados.scannerHandler.outputTextToFile(text, target);
		        if (!ss.equals(""))
		        {
		            CDadosCarregados.setPrintCommand(getErrorState(scr), -1, ss, "1.2245", scr.index);
		            return;
		        }
	        } else {
		        String ss = CDadosCarregados.scannerHandler.outputText(text, flushTts, beep);
		        if (!ss.equals(""))
		        {
		            CDadosCarregados.setPrintCommand(getErrorState(scr), -1, ss, "1.2159", scr.index);
		            return;
		        }

		        //gerar bip.
		        if (beep)
		        {
		            // The tone plays only after outputText succeeds. Volume 100 is the top of
		            // ToneGenerator's 0 to 100 range, on the system stream.
		            ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
		            toneG.startTone(ToneGenerator.TONE_PROP_BEEP);
		        }
        	}
        }

        CDadosCarregados.clearPrintCommand(getErrorState(scr));
	}
}
