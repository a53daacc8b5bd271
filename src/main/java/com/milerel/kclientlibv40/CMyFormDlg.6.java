package com.milerel.kclientlibv40;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;

/**
 * Activity for a script-driven form. Each command here reads positional parameters from the
 * command's field name, split by PARAM_SEPARATOR. Script rows and columns are 1-based and are
 * turned into 0-based indexes before calling a table or list.
 */
public class CMyFormDlg extends Activity {

    /**
     * These alias the CDadosCarregados separators, so commands built there split the same way
     * here.
     */
    static final String PARAM_SEPARATOR = CDadosCarregados.PARAM_SEP;
    static final String LIST_SEPARATOR = CDadosCarregados.LIST_SEP;
    static final String PAIR_SEPARATOR = CDadosCarregados.PAIR_SEP;
    boolean isLoaded;
    boolean isVisible;
    int[] controlIds;
    String formName;
    int formId;
    int resultCode;
    String resultText;
    int posX;
    int posY;
    int zOrder;
    volatile boolean stopRequested;
    ConnectionState connection;
    CMyFormDlg parentForm;
    PageLayout pageLayout;
    Runnable pendingTask;
    double scaleX;
    double scaleY;
    volatile Object lock;
    ControlBlock[] controlBlocks;
    final Handler handler;
    int subLevel;
    boolean isBusy;
    boolean isPaused;
    boolean isRunning;
    boolean isModal;
    boolean closing;
    boolean focused;

    /**
     * Sets the width of one column, or of every column when the column is 0. It can first wait for
     * a loading table to fill.
     */
    void setNumericCell(ScriptCommand command) {

        int ctrlId;
        int colIndex;
        int select;
        String expr;
        int timeout;
        int i;
        boolean updated;

        CMyToken valueToken = new CMyToken(getFieldName(command), PARAM_SEPARATOR);

        updated = true;
        // The control token is wrapped as CTRL(...) and converted directly. Column tokens are
        // instead evaluated through CalculaExpressaoNum as COL_IND(...).
        ctrlId = CUtil.StringToInt(CUtil.concat("CTRL(", valueToken.GetNextToken(), ")"));
        colIndex = CUtil.StringToInt(CalculaExpressaoNum(CUtil.concat("COL_IND(", valueToken.GetNextToken(), ")"), getVars(command)));
        select = CUtil.StringToInt(CalculaExpressaoNum(valueToken.GetNextToken(), getVars(command)));
        expr = valueToken.GetNextToken();
        timeout = CUtil.StringToInt(CalculaExpressaoNum(valueToken.GetNextToken(), getVars(command)));

        if (expr.equals("")) {

            // With no width expression, the sentinel -1 (select 1) or -2 (any other select) goes
            // to setColumnWidth instead of a number.
            if (select == 1) {
                i = -1;
            } else {
                i = -2;
            }

        } else {

            i = CUtil.StringToInt(CalculaExpressaoNum(expr, getVars(command)));
        }

        // Only the first table whose id matches ctrlId is changed; the loop breaks after it.
        for (int index = 0; index < pageLayout.tableCount; index++) {

            if (pageLayout.tables[index].id != ctrlId) {
                continue;
            }

            // Waiting happens only when no width expression was given.
            if (expr.equals("")) {

                // wait while the table is still loading its rows
                if (timeout == -1) {

                    while (pageLayout.tables[index].loading) {
                        CUtil.sleep(250);
                    }

                } else if (timeout > 0) {

                    // Here timeout is compared to loadedRows, so it is a row count rather than a
                    // duration. The wait stops when loading ends or that many rows have arrived,
                    // polling every 250 ms. Timeout 0 and negatives other than -1 skip the wait.
                    while (pageLayout.tables[index].loading && pageLayout.tables[index].loadedRows.get() < timeout) {
                        CUtil.sleep(250);
                    }
                }
            }

            if (colIndex != 0) {

                if (colIndex > 0 && colIndex <= pageLayout.tables[index].columnCount) {

                    pageLayout.tables[index].setColumnWidth(colIndex - 1, i);
                }

            } else {

                // With column 0 every column is set, and widths are applied only if the table has
                // at least one column. An out-of-range column number leaves updated true, so
                // applyColumnWidths still runs with nothing changed.
                updated = false;

                for (int col = 0; col < pageLayout.tables[index].columnCount; col += 1) {

                    pageLayout.tables[index].setColumnWidth(col, i);

                    updated = true;
                }
            }

            if (updated) {
                pageLayout.tables[index].applyColumnWidths();
            }

            break;
        }
    }

    /**
     * Writes the width of one table column into the target variable.
     */
    void copyCellToTarget(ScriptCommand command) {

        int ctrlId;
        int colIndex;
        int intValue;
        String value;
        String target;

        CMyToken valueToken = new CMyToken(getFieldName(command), PARAM_SEPARATOR);

        value = "0";
        ctrlId = CUtil.StringToInt(CUtil.concat("CTRL(", valueToken.GetNextToken(), ")"));
        colIndex = CUtil.StringToInt(CalculaExpressaoNum(CUtil.concat("COL_IND(", valueToken.GetNextToken(), ")"), getVars(command)));
        target = valueToken.GetNextToken();

        for (int index = 0; index < pageLayout.tableCount; index += 1) {

            if (pageLayout.tables[index].id != ctrlId) {
                continue;
            }

            if (colIndex > 0 && colIndex <= pageLayout.tables[index].columnCount) {

                // The width is passed through convertDimension before it is formatted. If no table
                // matches or the column is out of range, "0" is written.
                intValue = convertDimension(pageLayout.tables[index].columnWidths[colIndex - 1], 1);

                value = CUtil.formatInt(intValue);
            }

            break;
        }

        // The target is written even when no table has ctrlId.
        SetTarget(target, value, true, false, getVars(command));
    }

    /**
     * Reorders a table's columns from a list of 1-based column numbers.
     */
    void setColumnIndexes(ScriptCommand command) {

        CMyToken valueToken, colIndexToken;
        int ctrlId;
        int index;
        String colIndexes;

        valueToken = new CMyToken(getFieldName(command), PARAM_SEPARATOR);

        ctrlId = CUtil.StringToInt(CUtil.concat("CTRL(", valueToken.GetNextToken(), ")"));
        colIndexes = valueToken.GetNextToken();

        for (index = 0; index < pageLayout.tableCount; index += 1) {

            if (pageLayout.tables[index].id != ctrlId) {
                continue;
            }

            if (pageLayout.tables[index].columnCount > 0) {

                colIndexToken = new CMyToken(colIndexes, LIST_SEPARATOR);

                for (int col = 0; col < pageLayout.tables[index].columnCount; col++) {

                    if (colIndexToken.HasTokens()) {
                        // Script columns are 1-based and stored 0-based. With entries 3 and 1 on a
                        // three-column table, the order becomes {2, 0, 0}, because columns without
                        // an entry get 0.
                        pageLayout.tables[index].columnOrder[col] = CUtil.StringToInt(CUtil.concat("COL_IND(", colIndexToken.GetNextToken(), ")")) - 1;
                    } else {
                        pageLayout.tables[index].columnOrder[col] = 0;
                    }
                }

                pageLayout.tables[index].applyColumnOrder();
            }

            break;
        }
    }

    /**
     * Inserts a row into a table and fills the listed columns.
     */
    void insertRowWithValues(ScriptCommand command) {

        int index;
        CMyToken valueToken, colSep;
        int offset, ctrlId;
        IntHolder io;
        String msg, colValues;
        int colIndex;
        String colValue;

        valueToken = new CMyToken(getFieldName(command), PARAM_SEPARATOR);

        ctrlId = CUtil.StringToInt(CUtil.concat("CTRL(", valueToken.GetNextToken(), ")"));
        offset = CUtil.StringToInt(CalculaExpressaoNum(valueToken.GetNextToken(), getVars(command)));
        colValues = valueToken.GetNextToken();

        // Negative positions are treated like 0, which appends.
        if (offset < 0) {
            offset = 0;
        }

        for (index = 0; index < pageLayout.tableCount; index += 1) {

            if (pageLayout.tables[index].id != ctrlId) {
                continue;
            }

            if (pageLayout.tables[index].columnCount > 0) {

                // 0 appends after the last row
                if (offset == 0) {
                    // Other positions are 1-based; position 1 inserts at index 0.
                    offset = pageLayout.tables[index].getRowCount();
                } else {
                    offset -= 1;
                }

                colSep = new CMyToken(colValues, LIST_SEPARATOR);

                // insertRow reports the row it actually used through io. Cells must be written at
                // io.value, not at offset.
                io = new IntHolder(offset);

                msg = pageLayout.tables[index].insertRow(offset, false, io);

                // A non-empty message means the insert failed. It is shown to the user, and no
                // cells are written or refreshed.
                if (!msg.equals("")) {
                    CUtil.showMessage(msg, this);
                } else {

                    while (colSep.HasTokens()) {

                        // Each list entry is a column/value pair split by PAIR_SEPARATOR. The
                        // column number is 1-based, and the value is evaluated as a string
                        // expression.
                        valueToken = new CMyToken(colSep.GetNextToken(), PAIR_SEPARATOR);

                        colIndex = CUtil.StringToInt(CUtil.concat("COL_IND(", valueToken.GetNextToken(), ")"));
                        colValue = CalculaExpressaoStr(valueToken.GetNextToken(), getVars(command));

                        pageLayout.tables[index].setCell(io.value, colIndex - 1, colValue, false, false);
                    }

                    // The loop index is not final, so a final copy is captured by the anonymous
                    // Action.
                    final int ctrlIdx = index;

                    // The adapter is told the data changed, and the current selection is reapplied
                    // so it matches the new rows.
                    CUtil.runOnHandler(true, this.handler, new Action() {
                        @Override
                        public void refresh() {

                            if (pageLayout.tables[ctrlIdx].listView != null) {
                                ResultGridAdapter adapt = (ResultGridAdapter) pageLayout.tables[ctrlIdx].listView.getAdapter();
                                if (adapt != null) {
                                    adapt.notifyDataSetChanged();
                                }
                            }

                            pageLayout.tables[ctrlIdx].selectRow(pageLayout.tables[ctrlIdx].getSelectedRow(), true, false);
                        }
                    });
                }
            }

            break;
        }
    }

    /**
     * Deletes a table row chosen by 1-based position, by 0 for the selected row, or by -1.
     */
    void deleteLine(ScriptCommand command) {

        int index, selected;
        CMyToken valueToken;
        int offset, ctrlId;

        valueToken = new CMyToken(getFieldName(command), PARAM_SEPARATOR);

        ctrlId = CUtil.StringToInt(CUtil.concat("CTRL(", valueToken.GetNextToken(), ")"));
        offset = CUtil.StringToInt(CalculaExpressaoNum(valueToken.GetNextToken(), getVars(command)));

        for (index = 0; index < pageLayout.tableCount; index += 1) {

            if (pageLayout.tables[index].id != ctrlId) {
                continue;
            }

            // -1 is passed to deleteRow unchanged and skips the selected-row and bounds checks
            // below.
            if (offset == -1) {
                pageLayout.tables[index].deleteRow(-1);
            } else {

                // 0 means the selected line
                if (offset == 0) {

                    selected = pageLayout.tables[index].getSelectedRow();
                    if (selected >= 0) {
                        offset = selected + 1;
                    }

                    if (offset == 0) {

                        CDadosCarregados.setPrintCommand(getErrorState(command), -1701, "Trying to delete selected line, but there is no selected line!", "1.778", command.index);
                        return;
                    }
                }

                offset -= 1;

                if (offset >= pageLayout.tables[index].getRowCount()) {

                    CDadosCarregados.setPrintCommand(getErrorState(command), -1702, "Trying to delete line " + CUtil.LongToString(offset + 1) + ", but this line does not exist!", "1.779", command.index);
                    return;
                }

                pageLayout.tables[index].deleteRow(offset);
            }

            break;
        }

        // Error paths return before this line, so the error state stays set for the script. It is
        // also cleared when no table has ctrlId.
        CDadosCarregados.clearPrintCommand(getErrorState(command));
    }

    /**
     * Reads one cell into a target variable.
     */
    void getCellValue(ScriptCommand command) {

        int index;
        CMyToken valueToken;
        int offset, ctrlId, colIndex;
        String targ;

        valueToken = new CMyToken(getFieldName(command), PARAM_SEPARATOR);

        ctrlId = CUtil.StringToInt(CUtil.concat("CTRL(", valueToken.GetNextToken(), ")"));
        offset = CUtil.StringToInt(CalculaExpressaoNum(valueToken.GetNextToken(), getVars(command)));
        colIndex = CUtil.StringToInt(CalculaExpressaoNum(CUtil.concat("COL_IND(", valueToken.GetNextToken(), ")"), getVars(command)));
        targ = valueToken.GetNextToken();

        for (index = 0; index < pageLayout.tableCount; index += 1) {

            if (pageLayout.tables[index].id != ctrlId) {
                continue;
            }

            if (offset == 0) {

                offset = pageLayout.tables[index].getSelectedRow();
                if (offset < 0) {
                    offset = 0;
                } else {
                    offset += 1;
                }

                if (offset == 0) {

                    CDadosCarregados.setPrintCommand(getErrorState(command), -1701, "Trying to get value from selected line, but there is no selected line!", "1.786", command.index);
                    return;
                }
            }

            offset -= 1;

            // A row is rejected only when the index is outside both the loaded rows and
            // getRowCount(). With 5 rows counted and 8 loaded, script row 8 (index 7) is still
            // read.
            if ((offset >= pageLayout.tables[index].loadedRows.get() || offset < 0) && (offset >= pageLayout.tables[index].getRowCount() || offset < 0)) {

                CDadosCarregados.setPrintCommand(getErrorState(command), -1702, "Trying to get value from line " + CUtil.LongToString(offset + 1) + ", but this line does not exist!", "1.787", command.index);
                return;
            }

            colIndex -= 1;

            if (colIndex >= pageLayout.tables[index].columnCount) {

                CDadosCarregados.setPrintCommand(getErrorState(command), -1703, "Trying to get value from column " + CUtil.LongToString(colIndex + 1) + ", but this column does not exist!", "1.788", command.index);
                return;
            }

            // The flag passed to SetTarget is false only for columns whose type is 2.
            SetTarget(targ, pageLayout.tables[index].getCell(offset, colIndex), true, pageLayout.tables[index].columnTypes[colIndex] != 2, getVars(command));

            break;
        }

        CDadosCarregados.clearPrintCommand(getErrorState(command));
    }

    /**
     * Writes one cell.
     */
    void setCellValue(ScriptCommand command) {

        int index, selected;
        CMyToken valueToken;
        int offset, ctrlId, colIndex;
        String targ;

        valueToken = new CMyToken(getFieldName(command), PARAM_SEPARATOR);

        ctrlId = CUtil.StringToInt(CUtil.concat("CTRL(", valueToken.GetNextToken(), ")"));
        offset = CUtil.StringToInt(CalculaExpressaoNum(valueToken.GetNextToken(), getVars(command)));
        colIndex = CUtil.StringToInt(CalculaExpressaoNum(CUtil.concat("COL_IND(", valueToken.GetNextToken(), ")"), getVars(command)));
        // The new cell value is evaluated as a string expression before the table is looked up.
        targ = CalculaExpressaoStr(valueToken.GetNextToken(), getVars(command));

        for (index = 0; index < pageLayout.tableCount; index += 1) {

            if (pageLayout.tables[index].id != ctrlId) {
                continue;
            }

            if (offset == 0) {

                selected = pageLayout.tables[index].getSelectedRow();
                if (selected >= 0) {
                    offset = selected + 1;
                }
                if (offset == 0) {

                    CDadosCarregados.setPrintCommand(getErrorState(command), -1701, "Trying to set value in selected line, but there is no selected line!", "1.789", command.index);
                    return;
                }
            }

            offset -= 1;

            // A row passes unless it lies outside both the loaded rows and getRowCount(). With 5
            // rows counted and 8 loaded, script row 8 (index 7) is accepted.
            if ((offset >= pageLayout.tables[index].loadedRows.get() || offset < 0) && (offset >= pageLayout.tables[index].getRowCount() || offset < 0)) {

                CDadosCarregados.setPrintCommand(getErrorState(command), -1702, "Trying to set value in line " + CUtil.LongToString(offset + 1) + ", but this line does not exist!", "1.790", command.index);
                return;
            }

            colIndex -= 1;

            if (colIndex >= pageLayout.tables[index].columnCount) {

                CDadosCarregados.setPrintCommand(getErrorState(command), -1703, "Trying to set value in column " + CUtil.LongToString(colIndex + 1) + ", but this column does not exist!", "1.791", command.index);
                return;
            }

            pageLayout.tables[index].setCell(offset, colIndex, targ, true, true);

            break;
        }

        CDadosCarregados.clearPrintCommand(getErrorState(command));
    }

    /**
     * Only evaluates the three parameters and clears the error state. No table is read or changed.
     */
    void validateCell(ScriptCommand command) {

        CMyToken valueToken = new CMyToken(getFieldName(command), PARAM_SEPARATOR);

        CUtil.StringToInt(CUtil.concat("CTRL(", valueToken.GetNextToken(), ")"));
        CUtil.StringToInt(CalculaExpressaoNum(valueToken.GetNextToken(), getVars(command)));
        CUtil.StringToInt(CalculaExpressaoNum(CUtil.concat("COL_IND(", valueToken.GetNextToken(), ")"), getVars(command)));

        CDadosCarregados.clearPrintCommand(getErrorState(command));
    }

    /**
     * Searches a column for a value and writes the 1-based row found.
     */
    void findRowIndex(ScriptCommand command) {

        int index;
        CMyToken valueToken;
        int ctrlId, colIndex, searchType;
        int startOffset;
        String targ;
        int offset;
        String value;

        valueToken = new CMyToken(getFieldName(command), PARAM_SEPARATOR);

        ctrlId = CUtil.StringToInt(CUtil.concat("CTRL(", valueToken.GetNextToken(), ")"));
        colIndex = CUtil.StringToInt(CalculaExpressaoNum(CUtil.concat("COL_IND(", valueToken.GetNextToken(), ")"), getVars(command)));
        searchType = CUtil.StringToInt(CalculaExpressaoNum(valueToken.GetNextToken(), getVars(command)));

        // search type 3 compares numerically
        if (searchType != 3) {
            // The value is evaluated as a string for text searches. For type 3 it is evaluated as
            // a number and parsed to double for findRowByNumber.
            value = CalculaExpressaoStr(valueToken.GetNextToken(), getVars(command));
        } else {
            value = CalculaExpressaoNum(valueToken.GetNextToken(), getVars(command));
        }

        startOffset = CUtil.StringToInt(CalculaExpressaoNum(valueToken.GetNextToken(), getVars(command)));
        targ = valueToken.GetNextToken();

        // The start row is 1-based. Values below 1 start the search at the first row.
        if (startOffset < 1) {
            startOffset = 1;
        }

        offset = -1;

        for (index = 0; index < pageLayout.tableCount; index += 1) {

            if (pageLayout.tables[index].id != ctrlId) {
                continue;
            }

            if (searchType != 3) {

                // Search type 2 is the only one that passes true to findRowByText.
                offset = pageLayout.tables[index].findRowByText(startOffset - 1, colIndex - 1, searchType == 2, value);

            } else {

                offset = pageLayout.tables[index].findRowByNumber(startOffset - 1, colIndex - 1, CUtil.StringToDouble(value));
            }
        }

        // A found 0-based row is returned 1-based, e.g. index 4 becomes "5". Negative results are
        // written unchanged, and -1 is written when no table has ctrlId.
        SetTarget(targ, CUtil.LongToString(offset >= 0 ? offset + 1 : offset), true, false, getVars(command));
    }

    /**
     * Selects a row and column in a table in cell selection mode.
     */
    void selectRow(final ScriptCommand command) {

        CMyToken valueToken;
        final int ctrlId, rowIndex, colIndex;

        valueToken = new CMyToken(getFieldName(command), PARAM_SEPARATOR);

        ctrlId = CUtil.StringToInt(CUtil.concat("CTRL(", valueToken.GetNextToken(), ")"));
        rowIndex = CUtil.StringToInt(CalculaExpressaoNum(valueToken.GetNextToken(), getVars(command)));
        colIndex = CUtil.StringToInt(CalculaExpressaoNum(CUtil.concat("COL_IND(", valueToken.GetNextToken(), ")"), getVars(command)));

        // The lookup, the selection and the error-state update all happen inside the posted
        // Action, so the parameters are captured as finals.
        CUtil.runOnHandler(true, this.handler, new Action() {
            @Override
            public void refresh() {

                int index;

                for (index = 0; index < pageLayout.tableCount; index += 1) {

                    if (pageLayout.tables[index].id != ctrlId) {
                        continue;
                    }

                    // Only tables in cell selection mode accept this command, otherwise error
                    // -1704 is set.
                    if (pageLayout.tables[index].selectionMode != TableConstants.CELL_SELECTION) {

                        CDadosCarregados.setPrintCommand(getErrorState(command), -1704, "This table control does not have cell selection mode activated!", "1.785", command.index);
                        return;
                    }

                    // Row 0 leaves the row selection as it is and only moves the column.
                    if (rowIndex != 0) {
                        pageLayout.tables[index].selectRow(rowIndex - 1, true, true);
                    }

                    int col;

                    // 0 keeps the currently selected column
                    if (colIndex == 0) {
                        col = pageLayout.tables[index].selectedColumn;
                    } else {
                        col = colIndex - 1;
                    }

                    pageLayout.tables[index].selectColumn(col);

                    break;
                }

                CDadosCarregados.clearPrintCommand(getErrorState(command));
            }
        });
    }

    /**
     * Sets the background and text colors of one cell.
     */
    void setCellColor(ScriptCommand command) {

        int index;
        int rowIndex;
        CMyToken valueToken;
        int ctrlId, colIndex;
        String bgColor, txColor;

        valueToken = new CMyToken(getFieldName(command), PARAM_SEPARATOR);

        ctrlId = CUtil.StringToInt(CUtil.concat("CTRL(", valueToken.GetNextToken(), ")"));
        rowIndex = CUtil.StringToInt(CalculaExpressaoNum(valueToken.GetNextToken(), getVars(command)));
        colIndex = CUtil.StringToInt(CalculaExpressaoNum(CUtil.concat("COL_IND(", valueToken.GetNextToken(), ")"), getVars(command)));
        bgColor = CalculaExpressaoStr(valueToken.GetNextToken(), getVars(command));
        txColor = CalculaExpressaoStr(valueToken.GetNextToken(), getVars(command));

        for (index = 0; index < pageLayout.tableCount; index += 1) {

            if (pageLayout.tables[index].id != ctrlId) {
                continue;
            }

            // Colors need the table's advanced style, otherwise error -1706 is set.
            if (!pageLayout.tables[index].advancedStyle) {

                CDadosCarregados.setPrintCommand(getErrorState(command), -1706, "Trying to set color in table control, but the advanced style is not active!", "1.1365", command.index);
                return;
            }

            if (rowIndex == 0) {

                // Row 0 means the selected row, reported as error -1701 when nothing is selected.
                rowIndex = pageLayout.tables[index].getSelectedRow();
                if (rowIndex < 0) {
                    rowIndex = 0;
                } else {
                    rowIndex += 1;
                }
                if (rowIndex == 0) {

                    CDadosCarregados.setPrintCommand(getErrorState(command), -1701, "Trying to set color in selected line, but there is no selected line!", "1.1366", command.index);
                    return;
                }
            }

            rowIndex -= 1;

            // This check only rejects rows past both the loaded rows and getRowCount().
            if (rowIndex >= pageLayout.tables[index].loadedRows.get() && rowIndex >= pageLayout.tables[index].getRowCount()) {

                CDadosCarregados.setPrintCommand(getErrorState(command), -1702, "Trying to set color in line " + CUtil.LongToString(rowIndex + 1) + ", but this line does not exist!", "1.1367", command.index);
                return;
            }

            colIndex -= 1;

            if (colIndex >= pageLayout.tables[index].columnCount) {

                CDadosCarregados.setPrintCommand(getErrorState(command), -1703, "Trying to set color in column " + CUtil.LongToString(colIndex + 1) + ", but this column does not exist!", "1.1369", command.index);
                return;
            }

            // An empty color string sends false for that flag, together with black, to
            // setCellColors.
            pageLayout.tables[index].setCellColors(rowIndex, colIndex, !bgColor.equals("") ? true : false, !bgColor.equals("") ? CUtil.parseColor(bgColor) : Color.rgb(0, 0, 0), !txColor.equals("") ? true : false, !txColor.equals("") ? CUtil.parseColor(txColor) : Color.rgb(0, 0, 0), true);

            break;
        }

        CDadosCarregados.clearPrintCommand(getErrorState(command));

    }

    /**
     * Reads the background and text colors of one cell into variables.
     */
    void getCellColor(ScriptCommand command) {

        int index;
        int rowIndex;
        CMyToken valueToken;
        int ctrlId, colIndex;
        String bgVar, txVar;

        valueToken = new CMyToken(getFieldName(command), PARAM_SEPARATOR);

        ctrlId = CUtil.StringToInt(CUtil.concat("CTRL(", valueToken.GetNextToken(), ")"));
        rowIndex = CUtil.StringToInt(CalculaExpressaoNum(valueToken.GetNextToken(), getVars(command)));
        colIndex = CUtil.StringToInt(CalculaExpressaoNum(CUtil.concat("COL_IND(", valueToken.GetNextToken(), ")"), getVars(command)));
        bgVar = valueToken.GetNextToken();
        txVar = valueToken.GetNextToken();

        for (index = 0; index < pageLayout.tableCount; index += 1) {

            if (pageLayout.tables[index].id != ctrlId) {
                continue;
            }

            if (!pageLayout.tables[index].advancedStyle) {

                CDadosCarregados.setPrintCommand(getErrorState(command), -1706, "Trying to get color in table control, but the advanced style is not active!", "1.1370", command.index);
                return;
            }

            if (rowIndex == 0) {

                rowIndex = pageLayout.tables[index].getSelectedRow();
                if (rowIndex < 0) {
                    rowIndex = 0;
                } else {
                    rowIndex += 1;
                }
                if (rowIndex == 0) {

                    CDadosCarregados.setPrintCommand(getErrorState(command), -1701, "Trying to get color in selected line, but there is no selected line!", "1.1371", command.index);
                    return;
                }
            }

            rowIndex -= 1;

            if (rowIndex >= pageLayout.tables[index].loadedRows.get() && rowIndex >= pageLayout.tables[index].getRowCount()) {

                CDadosCarregados.setPrintCommand(getErrorState(command), -1702, "Trying to get color in line " + CUtil.LongToString(rowIndex + 1) + ", but this line does not exist!", "1.1373", command.index);
                return;
            }

            colIndex -= 1;

            if (colIndex >= pageLayout.tables[index].columnCount) {

                CDadosCarregados.setPrintCommand(getErrorState(command), -1703, "Trying to get color in column " + CUtil.LongToString(colIndex + 1) + ", but this column does not exist!", "1.1376", command.index);
                return;
            }

            IntHolder bgColorHolder = new IntHolder(0);
            IntHolder txColorHolder = new IntHolder(0);

            // A failed read sets error -1 and leaves both variables untouched.
            if (!pageLayout.tables[index].getCellColors(rowIndex, colIndex, bgColorHolder, txColorHolder)) {

                CDadosCarregados.setPrintCommand(getErrorState(command), -1, "Error retrieving color!", "1.1377", command.index);
                return;
            }

            // An empty variable name skips writing that color, so a script can ask for only one of
            // the two.
            if (!bgVar.equals("")) {
                SetTarget(bgVar, CUtil.colorToString(bgColorHolder.value), true, true, getVars(command));
            }

            if (!txVar.equals("")) {
                SetTarget(txVar, CUtil.colorToString(txColorHolder.value), true, true, getVars(command));
            }

            break;
        }

        CDadosCarregados.clearPrintCommand(getErrorState(command));
    }

    /**
     * Inserts a row into a list control and fills the listed columns.
     */
    void insertListRow(ScriptCommand command) {

        int index;
        CMyToken valueToken, colSep;
        int offset, ctrlId;
        IntHolder io;
        String msg;
        int colIndex;
        String colValue;
        String colValues;

        valueToken = new CMyToken(getFieldName(command), PARAM_SEPARATOR);

        ctrlId = CUtil.StringToInt(CUtil.concat("CTRL(", valueToken.GetNextToken(), ")"));
        offset = CUtil.StringToInt(CalculaExpressaoNum(valueToken.GetNextToken(), getVars(command)));
        colValues = valueToken.GetNextToken();

        if (offset < 0) {
            offset = 0;
        }

        for (index = 0; index < pageLayout.listCount; index += 1) {

            if (pageLayout.lists[index].id != ctrlId) {
                continue;
            }

            // 0 appends after the last row
            if (offset == 0) {
                offset = pageLayout.lists[index].getRowCount();
            } else {
                offset -= 1;
            }

            colSep = new CMyToken(colValues, LIST_SEPARATOR);

            io = new IntHolder(offset);

            // Unlike tables, lists have no column-count check before inserting.
            msg = pageLayout.lists[index].insertRow(offset, io);

            if (!msg.equals("")) {
                CUtil.showMessage(msg, this);
            } else {

                while (colSep.HasTokens()) {

                    valueToken = new CMyToken(colSep.GetNextToken(), PAIR_SEPARATOR);

                    colIndex = CUtil.StringToInt(CUtil.concat("COL_IND(", valueToken.GetNextToken(), ")"));
                    colValue = CalculaExpressaoStr(valueToken.GetNextToken(), getVars(command));

                    pageLayout.lists[index].setCell(io.value, colIndex - 1, colValue);
                }

                final int ctrlIdx = index;

                // The list adapter reloads its data after the cells are set.
                CUtil.runOnHandler(true, this.handler, new Action() {
                    @Override
                    public void refresh() {

                        if (pageLayout.lists[ctrlIdx].listView != null) {

                            RowListAdapter adapt = (RowListAdapter) pageLayout.lists[ctrlIdx].listView.getAdapter();
                            if (adapt != null) {
                                adapt.reload();
                            }
                        }
                    }
                });
            }

            break;
        }
    }

    /**
     * Deletes a list row. It follows the same rules as deleteLine.
     */
    void deleteListLine(ScriptCommand command) {

        int index, selected;
        CMyToken valueToken;
        int offset, ctrlId;

        valueToken = new CMyToken(getFieldName(command), PARAM_SEPARATOR);

        ctrlId = CUtil.StringToInt(CUtil.concat("CTRL(", valueToken.GetNextToken(), ")"));
        offset = CUtil.StringToInt(CalculaExpressaoNum(valueToken.GetNextToken(), getVars(command)));

        for (index = 0; index < pageLayout.listCount; index += 1) {

            if (pageLayout.lists[index].id != ctrlId) {
                continue;
            }

            // As with tables, -1 goes straight to deleteRow. Other positions are 1-based, and 0
            // means the selected line.
            if (offset == -1) {

                pageLayout.lists[index].deleteRow(-1);

            } else {

                // 0 means the selected line
                if (offset == 0) {

                    selected = pageLayout.lists[index].getSelectedRow();
                    if (selected >= 0) {
                        offset = selected + 1;
                    }

                    if (offset == 0) {

                        CDadosCarregados.setPrintCommand(getErrorState(command), -1701, "Trying to delete selected line, but there is no selected line!", "1.778", command.index);
                        return;
                    }
                }

                offset -= 1;

                if (offset >= pageLayout.lists[index].getRowCount()) {

                    CDadosCarregados.setPrintCommand(getErrorState(command), -1702, "Trying to delete line " + CUtil.LongToString(offset + 1) + ", but this line does not exist!", "1.779", command.index);
                    return;
                }

                pageLayout.lists[index].deleteRow(offset);
            }

            break;
        }

        CDadosCarregados.clearPrintCommand(getErrorState(command));
    }
}
