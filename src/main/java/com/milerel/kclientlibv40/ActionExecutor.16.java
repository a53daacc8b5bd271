/*
 * Runs scripted form actions: printing a report, running a synchronization job over a remote
 * session, reading device information, backing up or restoring a local database, querying JSON,
 * and splitting a parameter into several entries. Each method tokenizes its snapshot's parameter
 * with argSeparator and reads the fields strictly in order, so a field added or missing shifts
 * every field after it. Field values are evaluated against getVars(state), and results are written
 * into named targets through form.SetTarget. Most actions end by calling
 * CDadosCarregados.reportSuccess or reportError with a negative code, a message, a reference
 * string and state.index.
 */
package com.milerel.kclientlibv40;

import android.os.Build;
import android.os.Handler;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ActionExecutor {
    /**
     * The three separators nest. argSeparator splits a parameter into fields, itemSeparator splits
     * a value-list field into items, and fieldSeparator splits an item into its slot, mode flag
     * and expression. They are copied from CDadosCarregados when the class is initialized, so
     * later reassignments there are not seen here.
     */
    static final String argSeparator;
    static final String itemSeparator;
    static final String fieldSeparator;
    boolean pending = false;
    ConnectionState helper;
    static {
        argSeparator = CDadosCarregados.paramSeparator;
        itemSeparator = CDadosCarregados.listSeparator;
        fieldSeparator = CDadosCarregados.valueSeparator;
    }
    Handler handler;
    /**
     * Receives outputs through SetTarget and is passed to PdfFormRenderer and CUtil.showMessage.
     * readDeviceInfo and the JSON actions dereference it directly, so it must be assigned before
     * they run.
     */
    CMyFormDlg form;

    /**
     * Parameter order is PRT(number), report path, data, then either one value list or ten plain
     * values, then a flag field, an encoded field, job text, print-to-file flag, file name,
     * PRJ(project) and test-mode flag. Returns false when print-to-file has no file name, or when
     * the printer row can't be read or found. The last two cases only show a message and report
     * nothing. Returns true once printJob has run, even if the engine left a message.
     */
    boolean printDocument(StateSnapshot state) {
        PdfFormRenderer renderer = new PdfFormRenderer(CDadosCarregados.appPath, false, null, form);
        // With 14 separators the first ten values are passed as plain fields instead of a variable list
        boolean fixedValues = CUtil.countOccurrences(getParameter(state), argSeparator) == 14;
        // This tokenizes the parameter again from the start. The branch below decides how many
        // tokens the value section uses, and the trailing fields are read from wherever that
        // leaves the tokenizer.
        CMyToken token = new CMyToken(getParameter(state), argSeparator);
        // The text inside PRT(...) is placed unchanged into the MFPRT query's WHERE clause.
        String printerNumber = CUtil.extractBetween("PRT(", token.GetNextToken(), ")");
        String reportPath = CUtil.normalizePath(evaluateString(token.GetNextToken(), getVars(state)));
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
                int slot = CUtil.StringToInt(CUtil.extractBetween("RVAR(", itemToken.GetNextToken(), ")"));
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
        String decodedParameter = evaluateString(CUtil.additiveDecode(token.GetNextToken(), CDadosCarregados.decodeKey, true), getVars(state));
        String jobText = evaluateString(token.GetNextToken(), getVars(state));
        // Only a field that evaluates to the number 1 selects printing to a file. Any other value
        // prints normally, and fileName is then cleared at the check below.
        boolean printToFile = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(state))) == 1;
        String fileName = evaluateString(token.GetNextToken(), getVars(state));
        // The table prefix is resolved here, and synchronize, backupDatabase and restoreDatabase
        // use the same rule. An empty PRJ() falls back to getSubProjectPrefix(state), and naming
        // the main project gives no prefix. Any other name, for example P2, gives "P2.", so the
        // query reads P2.MFPRT.
        String project = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");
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
            CDadosCarregados.reportError(getErrorState(state), -3, "Error printing!\r\nSelected print to file option but the file name was not specifyed.", "1.1451", state.index);
            return false;
        }
        SqlResultSet resultSet = new SqlResultSet(CDadosCarregados.database);
        boolean result;
        // The getString indices below follow this column list: index 0 is PRTPRT, 2 is PRTCOM, 7
        // is PRTSRV and 10 is PRTACL.
        if (!resultSet.execute("Select PRTPRT, PRTCTP, PRTCOM, PRTBDR, PRTDTB, PRTSTB, PRTPAR, PRTSRV, PRTTMW, PRTMIS, PRTACL From " + prefix + "MFPRT Where PRTNUM = " + printerNumber)) {
            CUtil.showMessage("Error reading printer configuration!", form);
            result = false;
        } else {
            // moveToFirst followed by isAtEnd separates "no row for this printer number" from a
            // failed query. Both paths show a message through the form and return false.
            resultSet.moveToFirst();
            if (resultSet.isAtEnd()) {
                CUtil.showMessage("Printer configuration not found!", form);
                result = false;
            } else {
                // Printer configuration is kept globally for the print engine
                CDadosCarregados.errorCode = CUtil.StringToInt(resultSet.getString(0));
                // The configuration is copied into CDadosCarregados fields before printing. Index
                // 2 (PRTCOM) is stored twice, as a number in processedCount and as raw text in
                // defaultValue.
                CDadosCarregados.statusCode = CUtil.StringToInt(resultSet.getString(6));
                CDadosCarregados.sentCount = CUtil.StringToInt(resultSet.getString(5));
                CDadosCarregados.receivedCount = CUtil.StringToInt(resultSet.getString(4));
                CDadosCarregados.fileCount = CUtil.StringToInt(resultSet.getString(3));
                CDadosCarregados.processedCount = CUtil.StringToInt(resultSet.getString(2));
                CDadosCarregados.timeoutCounter = CUtil.StringToInt(resultSet.getString(1));
                CDadosCarregados.defaultValue = resultSet.getString(2);
                CDadosCarregados.answerText = resultSet.getString(7);
                CDadosCarregados.bytesSent = CUtil.StringToInt(resultSet.getString(8));
                CDadosCarregados.bytesReceived = CUtil.StringToInt(resultSet.getString(9));
                CDadosCarregados.lastReceived = CUtil.nthFieldChar(resultSet.getString(10), 0, '\002');
                String path = CUtil.normalizePath(reportPath);
                String outputFile = CUtil.normalizePath(fileName);
                String fullPath;
                // A report path with no '/' is taken relative to CDadosCarregados.filesPath. For
                // example, "inv.rpt" becomes filesPath + "/inv.rpt", while "/sdcard/inv.rpt" is
                // used as given.
                if (path.indexOf('/') < 0)
                    fullPath = CDadosCarregados.filesPath + "/" + path;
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
                    CDadosCarregados.reportSuccess(getErrorState(state));
                else
                    CDadosCarregados.reportError(getErrorState(state), -3, "Error printing!\r\nPrint engine message:\r\n" + renderer.charSet, "1.146", state.index);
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
    void synchronize(StateSnapshot state) {
        if (CUtil.countOccurrences(getParameter(state), argSeparator) == 14) {
        }
        CMyToken token = new CMyToken(getParameter(state), argSeparator);
        String syncNumber = CUtil.extractBetween("SYN(", token.GetNextToken(), ")");
        String reportPath = CUtil.normalizePath(evaluateString(token.GetNextToken(), getVars(state)));
        String jobText = evaluateString(token.GetNextToken(), getVars(state));
        String valueList = token.GetNextToken();
        String project = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");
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
            fullPath = CDadosCarregados.filesPath + "/" + reportPath;
        else
            fullPath = reportPath;
        SqlResultSet resultSet = new SqlResultSet(CDadosCarregados.database);
        // The getString indices below follow this column list: index 0 is SYNTIP, 3 is SYNPAR, 12
        // is SYNMPW and 13 is SYNENC.
        if (!resultSet.execute("Select SYNTIP, SYNPRT, SYNBDR, SYNPAR, SYNDTB, SYNSTB, SYNFLX, SYNTMO, SYNTNT, SYNTMW, SYNSRV, SYNTEL, SYNMPW, SYNENC From " + prefix + "MFSYN Where SYNNUM = " + syncNumber)) {
            CDadosCarregados.reportError(getErrorState(state), -403, "Error reading synchronization configuration!", "1.1487", state.index);
            return;
        }
        if (!resultSet.moveToFirst()) {
            CDadosCarregados.reportError(getErrorState(state), -404, "Synchronization configuration not found on the data base!", "1.1488", state.index);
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
        int status = session.startSessionLegacy(CUtil.StringToInt(resultSet.getString(0)), CUtil.StringToInt(resultSet.getString(1)), resultSet.getString(10), resultSet.getString(11), CUtil.StringToInt(resultSet.getString(7)), CUtil.StringToInt(resultSet.getString(8)), CUtil.StringToInt(resultSet.getString(9)), CUtil.additiveDecode(resultSet.getString(12), CDadosCarregados.decodeKey, true), CUtil.StringToInt(resultSet.getString(13)) == 1, CUtil.StringToInt(resultSet.getString(2)), parity, CUtil.StringToInt(resultSet.getString(4)) == 1 ? 7 : 8, CUtil.StringToInt(resultSet.getString(5)), "", "KC40", CUtil.StringToInt(CDadosCarregados.deviceNumber), CDadosCarregados.deviceId, CDadosCarregados.deviceKey, message);
        // The result set is released once its columns have been passed to the call, before the
        // status is checked.
        resultSet.freeTable();
        if (status != 0) {
            CDadosCarregados.reportError(getErrorState(state), -206, CUtil.intToString(status) + ":Error connetcting tom MISCommunicator!\r\n" + message.value, "1.1489", state.index);
            return;
        }
        // The renderer receives the open session. Unlike printDocument, the four separate cells
        // passed to printJob are empty and data is null, so only cellTexts carries values.
        PdfFormRenderer renderer = new PdfFormRenderer(CDadosCarregados.appPath, false, session, form);
        // Items use the same format as list mode in printDocument: RVAR(slot), a mode flag with
        // "1" selecting evaluateString, and an expression. An empty item stops the loop, and slots
        // outside 0 to 99 are dropped.
        CMyToken listToken = new CMyToken(valueList, itemSeparator);
        while (listToken.HasTokens()) {
            String item = listToken.GetNextToken();
            if (item.equals(""))
                break;
            CMyToken itemToken = new CMyToken(item, fieldSeparator);
            int slot = CUtil.StringToInt(CUtil.extractBetween("RVAR(", itemToken.GetNextToken(), ")"));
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
            CDadosCarregados.reportSuccess(getErrorState(state));
        else
            CDadosCarregados.reportError(getErrorState(state), -3, "Error printing!\r\nPrint engine message:\r\n" + renderer.charSet, "1.1490", state.index);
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
        form.SetTarget(sdkTarget, CUtil.intToString(Build.VERSION.SDK_INT + 1000), true, false, getVars(state));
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
        CDadosCarregados.reportSuccess(getErrorState(state));
    }

    /**
     * The first field must evaluate to 1, or -6 is reported and nothing else is read. Next come
     * DBPRF(profile), the backup file path and PRJ(project). The profile's connection must load
     * and be local before copyDatabase runs with the flags true and false.
     */
    void backupDatabase(StateSnapshot state) {
        CMyToken token = new CMyToken(getParameter(state), argSeparator);
        if (CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(state))) == 1) {
            String profile = CUtil.extractBetween("DBPRF(", token.GetNextToken(), ")");
            String backupFile = CUtil.normalizePath(evaluateString(token.GetNextToken(), getVars(state)));
            String project = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");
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
                CDadosCarregados.reportError(getErrorState(state), connection.errorCode, "Error reading ODBC configuration from the database!\r\n" + connection.errorMessage, "1.1810", state.index);
            else if (!connection.isLocal)
                CDadosCarregados.reportError(getErrorState(state), -6, "Backup is only for local SQlite databases!", "1.1812", state.index);
            else if (!CDadosCarregados.databaseManager.copyDatabase(connection.databaseName, backupFile, true, false))
                CDadosCarregados.reportError(getErrorState(state), -103, "Error making database backup!", "1.1814", state.index);
            else
                CDadosCarregados.reportSuccess(getErrorState(state));
        } else {
            CDadosCarregados.reportError(getErrorState(state), -6, "Invalid parameter received in \"BackupType\"!", "1.1809", state.index);
        }
    }

    /**
     * Uses the same parameter layout and checks as backupDatabase. Only the copyDatabase flags
     * (false, true), the error message and the reference strings differ.
     */
    void restoreDatabase(StateSnapshot state) {
        CMyToken token = new CMyToken(getParameter(state), argSeparator);
        if (CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(state))) == 1) {
            String profile = CUtil.extractBetween("DBPRF(", token.GetNextToken(), ")");
            String backupFile = CUtil.normalizePath(evaluateString(token.GetNextToken(), getVars(state)));
            String project = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");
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
                CDadosCarregados.reportError(getErrorState(state), connection.errorCode, "Error reading ODBC configuration from the database!\r\n" + connection.errorMessage, "1.1816", state.index);
            else if (!connection.isLocal)
                CDadosCarregados.reportError(getErrorState(state), -6, "Backup is only for local SQlite databases!", "1.1818", state.index);
            else if (!CDadosCarregados.databaseManager.copyDatabase(connection.databaseName, backupFile, false, true))
                CDadosCarregados.reportError(getErrorState(state), -103, "Error restoring database backup!", "1.1820", state.index);
            else
                CDadosCarregados.reportSuccess(getErrorState(state));
        } else {
            CDadosCarregados.reportError(getErrorState(state), -6, "Invalid parameter received in \"BackupType\"!", "1.1815", state.index);
        }
    }

    /**
     * Fields are JSON text, item path, find flag, value target and type target. The path lookup is
     * delegated to CUtil.FindJsonValue with the flag set when its field evaluates to 1.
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
            CDadosCarregados.reportError(getErrorState(state), -2001, "Error loading JSON!\r\n" + CUtil.exceptionMessage(ex), "1.2031", state.index);
            return;
        }
        Object item;
        // A top-level JSON null is reported as "Item not found" (-2002), not as a type error.
        // Arrays, strings and numbers report -2005.
        if (parsed == JSONObject.NULL) {
            item = null;
        } else {
            if (!(parsed instanceof JSONObject)) {
                CDadosCarregados.reportError(getErrorState(state), -2005, "JSON is not an object!", "1.2040", state.index);
                return;
            }
            item = CUtil.FindJsonValue((JSONObject) parsed, itemPath, findFlag);
        }
        if (item == null) {
            CDadosCarregados.reportError(getErrorState(state), -2002, "Item not found!", "1.2032", state.index);
            return;
        }
        IntHolder valueType = new IntHolder(0);
        String value = CUtil.jsonValueToString(item, valueType);
        // Type codes 2 and 5 are written with the fourth SetTarget argument false and every other
        // type with true. The type code itself always goes to the type target.
        boolean numeric = valueType.value == 2 || valueType.value == 5;
        form.SetTarget(valueTarget, value, true, !numeric, getVars(state));
        form.SetTarget(typeTarget, CUtil.intToString(valueType.value), true, false, getVars(state));
        CDadosCarregados.reportSuccess(getErrorState(state));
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
            CDadosCarregados.reportError(getErrorState(state), -2001, "Error loading JSON!\r\n" + CUtil.exceptionMessage(ex), "1.2033", state.index);
            return;
        }
        int length;
        if (parsed == JSONObject.NULL) {
            length = 0;
        } else {
            if (!(parsed instanceof JSONArray)) {
                CDadosCarregados.reportError(getErrorState(state), -2003, "JSON is not an array!", "1.2034", state.index);
                return;
            }
            length = ((JSONArray) parsed).length();
        }
        form.SetTarget(lengthTarget, CUtil.intToString(length), true, false, getVars(state));
        CDadosCarregados.reportSuccess(getErrorState(state));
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
            CDadosCarregados.reportError(getErrorState(state), -2001, "Error loading JSON!\r\n" + CUtil.exceptionMessage(ex), "1.2035", state.index);
            return;
        }
        Object item;
        if (parsed == JSONObject.NULL) {
            item = null;
        } else {
            if (!(parsed instanceof JSONArray)) {
                CDadosCarregados.reportError(getErrorState(state), -2003, "JSON is not an array!", "1.2036", state.index);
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
            CDadosCarregados.reportError(getErrorState(state), -2004, "Index out of bounds!", "1.2037", state.index);
            return;
        }
        IntHolder valueType = new IntHolder(0);
        String value = CUtil.jsonValueToString(item, valueType);
        boolean numeric = valueType.value == 2 || valueType.value == 5;
        form.SetTarget(valueTarget, value, true, !numeric, getVars(state));
        form.SetTarget(typeTarget, CUtil.intToString(valueType.value), true, false, getVars(state));
        CDadosCarregados.reportSuccess(getErrorState(state));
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
            CDadosCarregados.reportError(getErrorState(state), -2001, "Error loading JSON!\r\n" + CUtil.exceptionMessage(ex), "1.2038", state.index);
            return;
        }
        String keys;
        int count;
        if (parsed == JSONObject.NULL) {
            keys = "";
            count = 0;
        } else {
            if (!(parsed instanceof JSONObject)) {
                CDadosCarregados.reportError(getErrorState(state), -2005, "JSON is not an object!", "1.2039", state.index);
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
        form.SetTarget(countTarget, CUtil.intToString(count), true, false, getVars(state));
        CDadosCarregados.reportSuccess(getErrorState(state));
    }

    /**
     * The parameter is split on \001 into one StateSnapshot per entry. Each entry gets
     * getOrderValue(state) as its index and getVars(state) as its vars, and all entries go to
     * importJsonRecords together with a ten-slot results array.
     */
    public void loadParameters(StateSnapshot state) {
        // The parameter holds several entries separated by \001
        int count = CUtil.countChar(getParameter(state), '\001') + 1;
        // The array is sized as the number of \001 characters plus one. For example, "a\001b\001c"
        // gives 3 entries with parameters a, b and c.
        StateSnapshot[] entries = new StateSnapshot[count];
        CMyToken token = new CMyToken(getParameter(state), String.valueOf('\001'));
        int position = 0;
        while (token.HasTokens()) {
            entries[position] = new StateSnapshot();
            entries[position].index = getOrderValue(state);
            entries[position].parameter = token.GetNextToken();
            entries[position].vars = getVars(state);
            position++;
        }
        Object[] results = new Object[10];
        // After the decrement, count is the last entry's position, so the example above passes 2
        // as the end of the range that starts at 0.
        count--;
        importJsonRecords(entries, 0, count, results, 0, false, null, null);
    }
}
