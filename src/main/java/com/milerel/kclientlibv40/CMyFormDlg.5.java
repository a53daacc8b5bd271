package com.milerel.kclientlibv40;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

/**
 * Form dialog activity. Loads the SQL columns of a page's tables, reads the values of
 * controls and applies expressions to controls and table cells.
 */
public class CMyFormDlg extends Activity {
    /**
     * Separates the tokens inside an instruction's field name.
     */
    static final String tokenDelimiter = CDadosCarregados.startOfTextChar;
    static final String argSeparator = CDadosCarregados.endOfTransmitChar;
    boolean active;
    boolean backgroundMode;
    volatile int resultCode;
    public int formId;
    String title;
    int errorState;
    String lastResult;
    int coordIndex;
    int backgroundOffsetX;
    ConnectionState connectionState;
    CMyFormDlg parentForm;
    PageLayout controlList;
    String dbPrefix;
    volatile boolean busy;
    Runnable pendingAction;
    double scaleFactor;
    double elapsedSeconds;
    int[] heights;
    int blockCount;
    ControlBlock[] bindings;
    volatile Intent resultIntent;
    boolean cancelRequested;
    final Handler uiHandler;
    int currentPage;
    boolean autoSave;
    boolean locked;
    boolean showHints;
    boolean initialized;
    boolean paused;
    boolean modal;
    boolean visible;
    boolean finishing;

    void loadPageTables() {
        // Grouping by PGDSID gives one row per table, and the row count sizes bindings.
        String query = "Select PGDSID, Count(*) From " + dbPrefix + "MFPGD, " + dbPrefix + "MFTAB Where PGDIDJ = " + CUtil.intToString(formId) + " And (PGDTIP = 2 OR PGDTIP = 3 OR PGDTIP = 12) And PGDSFD = '' And PGDSID <> '' And TABTAB = PGDSID Group By PGDSID";
        SqlResultSet cursor = new SqlResultSet(CDadosCarregados.mainDatabase);
        if (cursor.execute(query)) {
            int rows = cursor.getRowCount();
            if (rows > 0) {
                blockCount = rows;
                bindings = new ControlBlock[rows];
                cursor.moveToFirst();
                OdbcConnection db = new OdbcConnection();
                int i = 0;
                while (!cursor.isAtEnd()) {
                    // The same connection object is reused for every table. It is disconnected at
                    // the end of each pass. If this fails, the method returns at once, and entries
                    // from i onward stay null while blockCount already equals rows.
                    if (!db.loadOdbcConfig(dbPrefix, "", cursor.getString(0), false)) {
                        CUtil.showMessage("Error reading ODBC configuration from the database!\r\n" + db.errorMessage, this);
                        return;
                    }
                    bindings[i] = new ControlBlock();
                    bindings[i].loadedData = CDadosCarregados.DbDriver.ODBC;
                    bindings[i].name = cursor.getString(0);
                    bindings[i].isActive = false;
                    bindings[i].isVisible = false;
                    bindings[i].isLoaded = true;
                    bindings[i].isDirty = false;
                    bindings[i].title = "";
                    bindings[i].subtitle = "";
                    bindings[i].cellState = new CellState();
                    bindings[i].cellState.width = -1;
                    bindings[i].cellState.value = null;
                    bindings[i].cellState.top = 0;
                    bindings[i].cellState.left = 0;
                    bindings[i].cellState.isSet = false;
                    if (!db.isLocal) {
                        bindings[i].isActive = true;
                        bindings[i].cellState.isSet = true;
                        bindings[i].loadedData = db.connectionType;
                        bindings[i].code = db.odbcDsn;
                        bindings[i].label = db.databaseName;
                        bindings[i].format = db.userName;
                        bindings[i].unit = db.dbPassword;
                        bindings[i].copies = db.oledbLevel;
                        bindings[i].comment = db.oledbProvider;
                        bindings[i].pages = db.pageType;
                        bindings[i].status = db.oledbPassword;
                        bindings[i].isOnline = db.localTimeMode;
                        bindings[i].isPrinting = db.remoteTimeMode;
                        bindings[i].isLoaded = db.useAutoQuery;
                        bindings[i].isDirty = db.noLock;
                        bindings[i].title = db.tablePrefix;
                        bindings[i].model = db.server;
                        bindings[i].serial = db.port;
                        bindings[i].firmware = db.timeout;
                        bindings[i].location = db.tentatives;
                        bindings[i].owner = db.waitTime;
                        bindings[i].notes = db.syncPassword;
                        bindings[i].isLocked = db.encrypted;
                        // The remote settings must all be copied before this line, because
                        // isLoaded decides whether names are quoted and title is the table prefix
                        // for both the columns and the FROM clause.
                        String tableQuery = "Select " + buildSelectColumns(bindings[i].name, bindings[i].isLoaded, bindings[i].title);
                        if (bindings[i].isLoaded) {
                            tableQuery = tableQuery + " From " + bindings[i].title + "\"" + cursor.getString(0) + "\"";
                        } else {
                            tableQuery = tableQuery + " From " + bindings[i].title + cursor.getString(0);
                        }
                        if (bindings[i].isDirty) {
                            // A leading space separates the hint from the table name.
                            tableQuery = tableQuery + " (nolock)";
                        }
                        bindings[i].address = tableQuery;
                    } else {
                        bindings[i].unit = db.dbPassword;
                        bindings[i].loadedData = db.connectionType;
                        // Only SQLite qualifies names with the database name plus a dot. Other
                        // local drivers keep the empty title set above, so the names carry no
                        // prefix.
                        if (bindings[i].loadedData == CDadosCarregados.DbDriver.SQLITE) {
                            bindings[i].label = db.databaseName;
                            bindings[i].subtitle = db.sqliteKey;
                            bindings[i].title = bindings[i].label + ".";
                        }
                        // Local tables are always quoted, unlike remote ones, which follow
                        // useAutoQuery.
                        String columns = "Select " + buildSelectColumns(bindings[i].name, true, bindings[i].title);
                        String tableQuery = columns + " From " + bindings[i].title + "\"" + cursor.getString(0) + "\"";
                        bindings[i].address = tableQuery;
                    }
                    // These fields are set the same way for remote and local tables.
                    bindings[i].city = "3.0";
                    bindings[i].zipCode = "";
                    bindings[i].phone = "";
                    bindings[i].email = "";
                    bindings[i].website = "";
                    i++;
                    cursor.moveNext();
                    db.disconnect();
                }
                cursor.freeTable();
            } else {
                cursor.freeTable();
            }
        } else {
            CUtil.showMessage("Error reading the controls of the page!\r\n" + cursor.errorMessage, this);
            cursor.freeTable();
        }
    }

    /**
     * Builds the select list from every control bound to tableName (case-insensitive) that has no
     * formula. Each control contributes its unit as a column. Returns an empty string when nothing
     * matches. For example, with prefix "db.", table T and units A and B quoted, the result is
     * db."T"."A", db."T"."B".
     */
    String buildSelectColumns(String tableName, boolean useAutoQuote, String colPrefix) {
        int count = controlList.controlCount;
        FormControl[] controls = controlList.controls;
        String result = "";
        for (int i = 0; i < count; i++) {
            // The empty-dataField test keeps unbound controls out when tableName is itself empty.
            if (!controls[i].dataField.equals("") && controls[i].dataField.equalsIgnoreCase(tableName) && controls[i].formula.equals("")) {
                if (useAutoQuote) {
                    if (result.equals("")) {
                        result = colPrefix + "\"" + tableName + "\".\"" + controls[i].unit + "\"";
                    } else {
                        result = result + ", " + colPrefix + "\"" + tableName + "\".\"" + controls[i].unit + "\"";
                    }
                } else if (result.equals("")) {
                    result = colPrefix + tableName + "." + controls[i].unit;
                } else {
                    result = result + ", " + colPrefix + tableName + "." + controls[i].unit;
                }
            }
        }
        return result;
    }

    /**
     * Returns the column type and mask through the holders. Type 1 with an empty mask is the
     * fallback for empty names, a failed query or a missing row. Only the first row is used.
     */
    void readColumnType(String tableName, String colName, IntHolder colType, StringHolder format) {
        if (tableName.equals("") || colName.equals("")) {
            colType.value = 1;
            format.value = "";
            return;
        }
        String dbPrefix2 = OdbcConnection.findTablePrefix(tableName);
        String query = "Select TBCTYP, TBCMSK From " + dbPrefix2 + "MFTBC, " + dbPrefix2 + "MFTAB Where TABTAB = '" + tableName + "' And TBCIDO = TABIDO And TBCCOL = '" + colName + "'";
        SqlResultSet cursor = new SqlResultSet(CDadosCarregados.mainDatabase);
        if (!cursor.execute(query)) {
            colType.value = 1;
            format.value = "";
        } else {
            cursor.moveToFirst();
            if (cursor.isAtEnd()) {
                colType.value = 1;
                format.value = "";
            } else {
                colType.value = CUtil.StringToInt(cursor.getString(0));
                format.value = cursor.getString(1);
            }
        }
        cursor.freeTable();
    }

    /**
     * Reads one column of a parent table's record whose key column equals the evaluated formula.
     * Returns the first column of the first row, or an empty string on a config error, a query
     * error or no row.
     */
    String readInputValue(String parentTableName, String formControl, String recordNumStr, String formula) {
        String result;
        OdbcConnection db2 = new OdbcConnection();
        String dbPrefix2 = OdbcConnection.findTablePrefix(parentTableName);
        if (!db2.loadOdbcConfig(dbPrefix2, "", parentTableName, true)) {
            CUtil.showMessage(db2.errorMessage, this);
            return "";
        }
        String query;
        if (db2.useAutoQuery) {
            query = "Select \"" + formControl + "\" From " + db2.tablePrefix + "\"" + parentTableName + "\"";
        } else {
            query = "Select " + formControl + " From " + db2.tablePrefix + parentTableName;
        }
        if (db2.noLock) {
            query = query + "(nolock)";
        }
        if (db2.useAutoQuery) {
            query = query + " Where \"" + recordNumStr + "\" = ";
        } else {
            query = query + " Where " + recordNumStr + " = ";
        }
        // The key column's type decides quoting. Codes 2 and 3 use the numeric expression
        // unquoted. Every other code, including -1 when the lookup fails, is quoted as a string.
        int ch = readColumnTypeCode(parentTableName, recordNumStr, dbPrefix2);
        if (ch == 2 || ch == 3) {
            query = query + CalculaExpressaoNum(formula, null);
        } else {
            String keyValue = CalculaExpressaoStr(formula, null);
            // Doubles single quotes so the value stays inside the SQL string literal
            if (keyValue != null) {
                keyValue = keyValue.replace("'", "''");
            }
            query = query + "'" + keyValue + "'";
        }
        if (!db2.executeQuery(query)) {
            CUtil.showMessage("Error filling an input box!\r\n" + db2.errorMessage, this);
            db2.disconnect();
            result = "";
        } else {
            db2.moveToFirst();
            if (!db2.isAtEnd()) {
                result = db2.getColumnValue(0);
                db2.disconnect();
            } else {
                db2.disconnect();
                result = "";
            }
        }
        return result;
    }

    /**
     * Returns -1 when the query fails or the column is not found, and shows a message in both
     * cases.
     */
    int readColumnTypeCode(String tableName, String colName, String dbPrefix2) {
        int result = -1;
        String query = "Select TBCTYP From " + dbPrefix2 + "MFTBC, " + dbPrefix2 + "MFTAB Where TABTAB = '" + tableName + "' And TABIDO = TBCIDO And TBCCOL = '" + colName + "'";
        SqlResultSet cursor = new SqlResultSet(CDadosCarregados.mainDatabase);
        if (!cursor.execute(query)) {
            CUtil.showMessage("Error reading the tables from the Data Base!\r\n" + cursor.errorMessage, this);
            cursor.freeTable();
        } else {
            cursor.moveToFirst();
            if (!cursor.isAtEnd()) {
                result = CUtil.StringToInt(cursor.getString(0));
                cursor.freeTable();
            } else {
                CUtil.showMessage("The table doesn’t exist in the Data Base!", this);
                cursor.freeTable();
            }
        }
        return result;
    }

    /**
     * Returns the selected position of the control with this tab order as a 1-based number, or 0
     * when nothing is selected. For example, index 2 gives 3 and -1 gives 0. Every control kind is
     * scanned, so the last match wins, and -1 is returned when none matches.
     */
    int nextControlOrder(int controlNum) {
        // A holder is used because the anonymous Runnable cannot assign a captured local.
        final IntHolder result = new IntHolder(-1);
        int j = 0;
        while (j < controlList.buttonCount) {
            if (controlList.buttonControls[j].tabOrder == controlNum) {
                final int autoKey = j;
                CUtil.runOnUiThread(true, uiHandler, new Refreshable() {
                    @Override
                    public void refresh() {
                        result.value = controlList.buttonControls[autoKey].getSelectedIndex();
                    }
                });
                if (result.value < 0) {
                    result.value = 0;
                } else {
                    result.value++;
                }
            }
            j++;
        }
        int j2 = 0;
        while (j2 < controlList.dateCount) {
            if (controlList.dateControls[j2].tabOrder == controlNum) {
                result.value = controlList.dateControls[j2].getSelectedPosition();
                if (result.value < 0) {
                    result.value = 0;
                } else {
                    result.value++;
                }
            }
            j2++;
        }
        int j3 = 0;
        while (j3 < controlList.imageCount) {
            if (controlList.imageControls[j3].tabOrder == controlNum) {
                result.value = controlList.imageControls[j3].afterCount;
                if (result.value < 0) {
                    result.value = 0;
                } else {
                    result.value++;
                }
            }
            j3++;
        }
        int j4 = 0;
        while (j4 < controlList.spinCount) {
            if (controlList.spinControls[j4].tabOrder == controlNum) {
                result.value = controlList.spinControls[j4].getSelectedRow();
                if (result.value < 0) {
                    result.value = 0;
                } else {
                    result.value++;
                }
            }
            j4++;
        }
        int j5 = 0;
        while (j5 < controlList.sectionCount) {
            if (controlList.sections[j5].tabOrder == controlNum) {
                result.value = controlList.sections[j5].getSelectedIndex();
                if (result.value < 0) {
                    result.value = 0;
                } else {
                    result.value++;
                }
            }
            j5++;
        }
        return result.value;
    }

    /**
     * The field name holds "CTRL(n)" and a target variable, separated by tokenDelimiter. The count
     * from the last matching control is written to the target, or -1 when none matches.
     */
    int assignControlTarget(StateSnapshot instr, boolean getActualValue) {
        CMyToken parser = new CMyToken(getFieldName(instr), tokenDelimiter);
        int ctrlNum = CUtil.StringToInt(CUtil.extractBetween("CTRL(", parser.GetNextToken(), ")"));
        String targetField = parser.GetNextToken();
        int ctrlValue = -1;
        int j = 0;
        while (j < controlList.buttonCount) {
            if (controlList.buttonControls[j].tabOrder == ctrlNum) {
                ctrlValue = controlList.buttonControls[j].getRepeatCount();
            }
            j++;
        }
        int j2 = 0;
        while (j2 < controlList.dateCount) {
            if (controlList.dateControls[j2].tabOrder == ctrlNum) {
                ctrlValue = controlList.dateControls[j2].getRepeatCount();
            }
            j2++;
        }
        int j3 = 0;
        while (j3 < controlList.imageCount) {
            if (controlList.imageControls[j3].tabOrder == ctrlNum) {
                ctrlValue = controlList.imageControls[j3].getRepeatCount();
            }
            j3++;
        }
        int j4 = 0;
        while (j4 < controlList.spinCount) {
            if (controlList.spinControls[j4].tabOrder == ctrlNum) {
                // A read-only spin control returns 1 without writing the target when the actual
                // value is asked for. Every other path returns 0.
                if (getActualValue && controlList.spinControls[j4].readOnly) {
                    return 1;
                }
                ctrlValue = controlList.spinControls[j4].getRowIndex();
            }
            j4++;
        }
        int j5 = 0;
        while (j5 < controlList.sectionCount) {
            if (controlList.sections[j5].tabOrder == ctrlNum) {
                ctrlValue = controlList.sections[j5].runPolling();
            }
            j5++;
        }
        SetTarget(targetField, CUtil.intToString(ctrlValue), true, false, getVars(instr));
        return 0;
    }

    /**
     * Text controls follow their own rule. Locked ones are reset. Type 5 is left as it is. Type 6
     * gets the terminal code, and the rest get their default value. The other kinds go back to
     * their first or empty selection.
     */
    void resetAllControls(int mode) {
        CUtil.runOnUiThread(true, uiHandler, new Refreshable() {
            @Override
            public void refresh() {
                for (int j = 0; j < controlList.textCount; j++) {
                    if (controlList.textControls[j].locked) {
                        controlList.textControls[j].resetValue();
                    } else if (controlList.textControls[j].type != 5) {
                        if (controlList.textControls[j].type == 6) {
                            controlList.textControls[j].setDataValue(CDadosCarregados.terminalCode);
                        } else {
                            controlList.textControls[j].setDataValue(controlList.textControls[j].defaultValue);
                        }
                    }
                }
                for (int j2 = 0; j2 < controlList.dateCount; j2++) {
                    controlList.dateControls[j2].selectIndex(0);
                }
                for (int j3 = 0; j3 < controlList.buttonCount; j3++) {
                    controlList.buttonControls[j3].selectOneBased(0);
                }
                for (int j4 = 0; j4 < controlList.spinCount; j4++) {
                    // The selection is cleared before the rows are refreshed, so the refresh draws
                    // no selected row.
                    controlList.spinControls[j4].setSelectedRow(-1);
                    controlList.spinControls[j4].refreshRows();
                }
                for (int j5 = 0; j5 < controlList.sectionCount; j5++) {
                    controlList.sections[j5].removeRecord(-1);
                }
                for (int j6 = 0; j6 < controlList.checkCount; j6++) {
                    controlList.checkControls[j6].setChecked(0);
                }
                for (int j7 = 0; j7 < controlList.imageCount; j7++) {
                    controlList.imageControls[j7].selectIndex(0);
                }
            }
        });
    }

    /**
     * Same reset as resetAllControls, limited to controls on pageNum. Controls with pageIndex 0
     * are reset for every page.
     */
    void resetControlsById(int pageNum) {
        CUtil.runOnUiThread(true, uiHandler, new Refreshable() {
            @Override
            public void refresh() {
                int j = controlList.textCount;
                TextControl[] controlArray = controlList.textControls;
                for (int j2 = 0; j2 < j; j2++) {
                    if (controlArray[j2].pageIndex == pageNum || controlArray[j2].pageIndex == 0) {
                        if (controlArray[j2].locked) {
                            controlArray[j2].resetValue();
                        } else if (controlArray[j2].type != 5) {
                            if (controlArray[j2].type == 6) {
                                controlArray[j2].setDataValue(CDadosCarregados.terminalCode);
                            } else {
                                controlArray[j2].setDataValue(controlArray[j2].defaultValue);
                            }
                        }
                    }
                }
                int j3 = controlList.dateCount;
                ComboField[] controlArray2 = controlList.dateControls;
                for (int j4 = 0; j4 < j3; j4++) {
                    if (controlArray2[j4].pageIndex == pageNum || controlArray2[j4].pageIndex == 0) {
                        controlArray2[j4].selectIndex(0);
                    }
                }
                int j5 = controlList.buttonCount;
                AnswerListField[] controlArray3 = controlList.buttonControls;
                for (int j6 = 0; j6 < j5; j6++) {
                    if (controlArray3[j6].pageIndex == pageNum || controlArray3[j6].pageIndex == 0) {
                        controlArray3[j6].selectOneBased(0);
                    }
                }
                int j7 = controlList.spinCount;
                ChartControl[] controlArray4 = controlList.spinControls;
                for (int j8 = 0; j8 < j7; j8++) {
                    if (controlArray4[j8].pageIndex == pageNum || controlArray4[j8].pageIndex == 0) {
                        controlArray4[j8].setSelectedRow(-1);
                        controlArray4[j8].refreshRows();
                    }
                }
                int j9 = controlList.sectionCount;
                LooperControl[] controlArray5 = controlList.sections;
                for (int j10 = 0; j10 < j9; j10++) {
                    if (controlArray5[j10].pageIndex == pageNum || controlArray5[j10].pageIndex == 0) {
                        controlArray5[j10].removeRecord(-1);
                    }
                }
                int j11 = controlList.checkCount;
                AbsoluteLayoutControl[] controlArray6 = controlList.checkControls;
                for (int j12 = 0; j12 < j11; j12++) {
                    if (controlArray6[j12].pageIndex == pageNum || controlArray6[j12].pageIndex == 0) {
                        controlArray6[j12].setChecked(0);
                    }
                }
                int j13 = controlList.imageCount;
                RadioButtonGroup[] controlArray7 = controlList.imageControls;
                for (int j14 = 0; j14 < j13; j14++) {
                    if (controlArray7[j14].pageIndex == pageNum || controlArray7[j14].pageIndex == 0) {
                        controlArray7[j14].selectIndex(0);
                    }
                }
            }
        });
    }

    /**
     * Data type "1" applies a string expression, and "2" applies a numeric index. An empty string
     * resets the control to its first entry, and a negative index is ignored. Only the first
     * control kind with this id is changed in the UI block.
     */
    boolean applyControlExpression(String targetField, String dataType, String dataValue, TempVars vars) {
        boolean success = false;
        final int controlId = CUtil.StringToInt(targetField);
        final String str = dataType;
        final String str2 = dataValue;
        final TempVars tempVars = vars;
        CUtil.runOnUiThread(true, uiHandler, new Refreshable() {
            @Override
            public void refresh() {
                int j = 0;
                while (j < controlList.buttonCount) {
                    if (controlList.buttonControls[j].tabOrder != controlId) {
                        j++;
                        continue;
                    }
                    if (str.equals("1")) {
                        String result = CalculaExpressaoStr(str2, tempVars);
                        if (result.equals("")) {
                            controlList.buttonControls[j].selectOneBased(0);
                        } else {
                            controlList.buttonControls[j].setDataValue(result);
                        }
                    } else if (str.equals("2")) {
                        int autoKey = CUtil.StringToInt(CalculaExpressaoNum(str2, tempVars));
                        if (autoKey >= 0) {
                            controlList.buttonControls[j].selectOneBased(autoKey);
                        }
                    }
                    return;
                }
                for (int j2 = 0; j2 < controlList.dateCount; j2++) {
                    if (controlList.dateControls[j2].tabOrder == controlId) {
                        if (str.equals("1")) {
                            String result2 = CalculaExpressaoStr(str2, tempVars);
                            if (result2.equals("")) {
                                controlList.dateControls[j2].selectIndex(0);
                            } else {
                                controlList.dateControls[j2].setDataValue(result2);
                            }
                        } else if (str.equals("2")) {
                            int autoKey2 = CUtil.StringToInt(CalculaExpressaoNum(str2, tempVars));
                            if (autoKey2 >= 0) {
                                controlList.dateControls[j2].selectIndex(autoKey2);
                            }
                        }
                        return;
                    }
                }
                for (int j3 = 0; j3 < controlList.checkCount; j3++) {
                    if (controlList.checkControls[j3].tabOrder == controlId) {
                        if (str.equals("1")) {
                            String result3 = CalculaExpressaoStr(str2, tempVars);
                            if (result3.equals("")) {
                                controlList.checkControls[j3].setChecked(0);
                            } else {
                                controlList.checkControls[j3].setDataValue(result3);
                            }
                        } else if (str.equals("2")) {
                            int autoKey3 = CUtil.StringToInt(CalculaExpressaoNum(str2, tempVars));
                            if (autoKey3 >= 0) {
                                controlList.checkControls[j3].setChecked(autoKey3);
                            }
                        }
                        return;
                    }
                }
                for (int j4 = 0; j4 < controlList.imageCount; j4++) {
                    if (controlList.imageControls[j4].tabOrder == controlId) {
                        if (str.equals("1")) {
                            String result4 = CalculaExpressaoStr(str2, tempVars);
                            if (result4.equals("")) {
                                controlList.imageControls[j4].selectIndex(0);
                            } else {
                                controlList.imageControls[j4].setDataValue(result4);
                            }
                        } else if (str.equals("2")) {
                            int autoKey4 = CUtil.StringToInt(CalculaExpressaoNum(str2, tempVars));
                            if (autoKey4 >= 0) {
                                controlList.imageControls[j4].selectIndex(autoKey4);
                            }
                        }
                        return;
                    }
                }
            }
        });
        // Spin and section controls return false when the data type is "1", because strings are
        // not applied to them. Any other type returns true, even one that is neither "1" nor "2".
        for (int j = 0; j < controlList.spinCount; j++) {
            if (controlList.spinControls[j].tabOrder == controlId) {
                if (!dataType.equals("1")) {
                    if (dataType.equals("2")) {
                        // The expression gives a 1-based row, so 1 selects row 0. A result of 0
                        // becomes -1 and is still passed on; anything below 0 is ignored. For
                        // example, 3 gives row 2.
                        final int rowNum = CUtil.StringToInt(CalculaExpressaoNum(dataValue, vars)) - 1;
                        if (rowNum >= -1) {
                            // The row is set on the calling thread first, and only the visible
                            // selection is posted to the UI thread.
                            controlList.spinControls[j].setRowIndex(rowNum);
                            final int autoKey = j;
                            CUtil.runOnUiThread(true, uiHandler, new Refreshable() {
                                @Override
                                public void refresh() {
                                    controlList.spinControls[autoKey].selectRow(rowNum, true, true);
                                }
                            });
                        }
                    }
                    success = true;
                }
                return success;
            }
        }
        for (int j2 = 0; j2 < controlList.sectionCount; j2++) {
            if (controlList.sections[j2].tabOrder == controlId) {
                if (!dataType.equals("1")) {
                    if (dataType.equals("2")) {
                        // This is the same 1-based conversion as for spin controls. A result of 0
                        // becomes -1, and values below 0 are not applied.
                        final int rowNum2 = CUtil.StringToInt(CalculaExpressaoNum(dataValue, vars)) - 1;
                        if (rowNum2 >= -1) {
                            controlList.sections[j2].waitForRows(rowNum2);
                            final int autoKey2 = j2;
                            CUtil.runOnUiThread(true, uiHandler, new Refreshable() {
                                @Override
                                public void refresh() {
                                    controlList.sections[autoKey2].selectIndex(rowNum2, true);
                                }
                            });
                        }
                    }
                    success = true;
                }
                return success;
            }
        }
        // The UI block above returns only from its own Runnable. A button, date, check or image
        // match still reaches this line, so the method returns true unless a spin or section
        // control has the same id.
        return true;
    }

    /**
     * The column is 1-based and checked against columnCount. Out-of-range columns and unmatched
     * ids change nothing, and only the first control with the id is used. The text is evaluated
     * before the lookup.
     */
    void setCellText(StateSnapshot instr) {
        CMyToken parser = new CMyToken(getFieldName(instr), tokenDelimiter);
        int ctrlNum = CUtil.StringToInt(CUtil.extractBetween("CTRL(", parser.GetNextToken(), ")"));
        int columnIndex = CUtil.StringToInt(CalculaExpressaoNum(CUtil.extractBetween("COL_IND(", parser.GetNextToken(), ")"), getVars(instr)));
        String newText = CalculaExpressaoStr(parser.GetNextToken(), getVars(instr));
        int j = 0;
        while (true) {
            if (j >= controlList.spinCount) {
                return;
            }
            if (controlList.spinControls[j].tabOrder != ctrlNum) {
                j++;
            } else if (columnIndex > 0 && columnIndex <= controlList.spinControls[j].columnCount) {
                // The text is stored even when the control has no views, and the view is updated
                // only when it has them.
                controlList.spinControls[j].cellTexts[columnIndex - 1] = newText;
                if (controlList.spinControls[j].hasViews) {
                    final int columnNum = columnIndex;
                    final int autoKey = j;
                    CUtil.runOnUiThread(true, uiHandler, new Refreshable() {
                        @Override
                        public void refresh() {
                            controlList.spinControls[autoKey].cellViews[columnNum - 1].setText(newText);
                        }
                    });
                    return;
                }
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Writes the selected cell as 1-based row and column numbers, so no selection gives 0. Without
     * cell selection mode it raises error -1704 and returns before the error is cleared. Otherwise
     * the error is cleared, even when no control matches.
     */
    void assignCellCoordinates(StateSnapshot instr) {
        CMyToken parser = new CMyToken(getFieldName(instr), tokenDelimiter);
        int ctrlNum = CUtil.StringToInt(CUtil.extractBetween("CTRL(", parser.GetNextToken(), ")"));
        String rowVar = parser.GetNextToken();
        String colVar = parser.GetNextToken();
        int j = 0;
        while (j < controlList.spinCount) {
            if (controlList.spinControls[j].tabOrder != ctrlNum) {
                j++;
                continue;
            }
            if (controlList.spinControls[j].cellSelectionMode != ChartControl.CELL_SELECTION_MODE) {
                CDadosCarregados.setPrintCommand(getErrorState(instr), -1704, "This table control does not have cell selection mode activated!", "1.784", instr.index);
                return;
            }
            SetTarget(rowVar, CUtil.intToString(controlList.spinControls[j].getSelectedRow() + 1), true, false, getVars(instr));
            SetTarget(colVar, CUtil.intToString(controlList.spinControls[j].selectedColumn + 1), true, false, getVars(instr));
            break;
        }
        CDadosCarregados.clearPrintCommand(getErrorState(instr));
    }

    /**
     * The second token is a 1-based column, bounded by columnCount. Nothing happens unless the
     * third value evaluates to 1.
     */
    void selectCellRow(StateSnapshot instr) {
        CMyToken parser = new CMyToken(getFieldName(instr), tokenDelimiter);
        int ctrlNum = CUtil.StringToInt(CUtil.extractBetween("CTRL(", parser.GetNextToken(), ")"));
        int rowIndex = CUtil.StringToInt(CalculaExpressaoNum(CUtil.extractBetween("COL_IND(", parser.GetNextToken(), ")"), getVars(instr)));
        int keepVisible = CUtil.StringToInt(CalculaExpressaoNum(parser.GetNextToken(), getVars(instr)));
        // This token is parsed directly, not evaluated as an expression.
        String isSelected = parser.GetNextToken();
        // True only when both the third value and this token equal 1.
        boolean autoKey = keepVisible == 1 && CUtil.StringToInt(isSelected) == 1;
        int j = 0;
        while (true) {
            if (j >= controlList.spinCount) {
                return;
            }
            if (controlList.spinControls[j].tabOrder != ctrlNum) {
                j++;
            } else if (rowIndex > 0 && rowIndex <= controlList.spinControls[j].columnCount && keepVisible == 1) {
                controlList.spinControls[j].selectColumn(rowIndex - 1, autoKey);
                return;
            } else {
                return;
            }
        }
    }
}
