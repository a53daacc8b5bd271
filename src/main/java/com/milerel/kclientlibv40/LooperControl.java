/*
 * Shows a scrolling list of repeated form records in a leanback grid and fills that list from a
 * database query. loadColumns maps each query column to the record control it feeds. buildQuery
 * opens the connection and assembles the select, from and join clauses. reloadRecords evaluates
 * the filter and order expressions, runs the query and passes the rows to fillRows, either inline
 * or on the shared thread pool. fillRows builds one PageLayout per row through addRecord and
 * reports batches to the CellAdapter through flushRows, which posts to the UI thread. The loader
 * and UI threads share records, recordCount and displayedCount, and readers wait on the volatile
 * loading flag through runPolling before reading past the rows already loaded.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.util.concurrent.atomic.AtomicInteger;

public class LooperControl extends FormControl {
    /**
     * The coordIndex (0 or 1) that the grid was last built or laid out for; reset compares it with
     * the current one to decide whether the grid needs rebuilding.
     */
    int layoutIndex;
    boolean flagX1, flagX6, flagX18, flagX20;
    /**
     * Length of the records array, which can exceed recordCount; addRecord grows the array through
     * growRecords once recordCount reaches this value.
     */
    int recordCapacity;
    /**
     * Resolved colour from fillColor; 0 when fillColor parses to a negative number. selectIndex
     * uses it to restore a row that loses mode 3 highlighting.
     */
    int backgroundColor;
    /**
     * Each of these arrays and layoutSizes has two slots, one per coordIndex. A layoutTypes value
     * of 2 selects a horizontal grid, any other value a vertical grid, and itemCounts gives the
     * number of rows or columns.
     */
    int layoutTypes[], itemCounts[];
    IntPair layoutSizes[];
    /**
     * attachView replaces cacheSize with four times the item count. pageOffset is the OFFSET used
     * when a local database is read in pages.
     */
    int cacheSize, pageOffset;
    String dbVersion, filterSql, orderSql, sourceTable, sourceSchema, customQuery;
    /**
     * 0 and 1 make reloadRecords a no-op, 2 builds the query from the MFPTD table definitions, and
     * any other value evaluates customQuery; 3 also reorders columns through ctrlOrders.
     */
    int dataSourceType;
    /**
     * recordCount is the number of usable entries in records and is updated by the loader.
     * displayedCount is the number the adapter has been told about, and it changes only inside
     * UI-thread runnables.
     */
    AtomicInteger recordCount, displayedCount;
    int selectedIndex, lastIndex;
    PageLayout records[];
    /**
     * Created by loadColumns and passed to every PageLayout.loadPage call, so each record is built
     * from the same page definition results.
     */
    SqlResultSet cursorA, cursorB;
    /**
     * Parallel arrays of length columnsCount, one entry per query column: the target control id,
     * its property type (0 or less means a plain value) and the result column index to read.
     */
    int columnsCount, ctrlTypes[], ctrlIds[];
    int ctrlOrders[];
    /**
     * loading is true while a background fillRows runs, cancelLoad asks it to stop early, and busy
     * serialises reloadRecords calls; all three are read across threads, hence volatile.
     */
    volatile boolean loading, cancelLoad, busy;
    OdbcConnection dbQuery;
    /**
     * queryPrepared marks the clauses built by buildQuery as reusable, and preparedFor holds the
     * configuration timestamp they were built against.
     */
    boolean queryPrepared;
    String preparedFor;
    /**
     * baseSql is the full evaluated query; pagedSql adds LIMIT pageLimit OFFSET pageOffset for
     * local databases; pageLimit is the text form of 200.
     */
    String baseSql, whereClause, fromClause, selectList, pagedSql, pageLimit;
    public RecyclerView recyclerView;
    public int selectionColor;
    public int selectionMode;
    /**
     * Border-only FormLayout that is created lazily and moved onto the selected row when
     * selectionMode is 2.
     */
    FormLayout selectionOverlay;

    /**
     * Sets defaults for both coordinate sets: two empty bounds rectangles, all four pattern flags
     * on, no data source, no records and no selection (-1). The selection colour comes from
     * CUtil.parseBackgroundColor on a fixed string.
     */
    public LooperControl() {
        this.alignment = 13;
        this.pageIndex = 0;
        this.bounds = new IntRect[2];
        this.bounds[0] = new IntRect();
        this.bounds[1] = new IntRect();
        this.name = "";
        this.flagX1 = true;
        this.flagX6 = true;
        this.flagX18 = true;
        this.flagX20 = true;
        this.layoutTypes = new int[2];
        this.itemCounts = new int[2];
        this.layoutSizes = new IntPair[2];
        this.cacheSize = 10;
        this.dbVersion = "";
        this.filterSql = "";
        this.orderSql = "";
        this.dataSourceType = 0;
        this.sourceSchema = "";
        this.sourceTable = "";
        this.customQuery = "";
        this.recordCount = new AtomicInteger(0);
        this.displayedCount = new AtomicInteger(0);
        this.selectedIndex = -1;
        this.lastIndex = -1;
        this.records = null;
        this.columnsCount = 0;
        this.ctrlIds = null;
        this.ctrlTypes = null;
        this.ctrlOrders = null;
        this.loading = false;
        this.cancelLoad = false;
        this.busy = false;
        this.dbQuery = null;
        this.queryPrepared = false;
        this.preparedFor = "";
        this.pageOffset = 0;
        this.baseSql = "";
        this.whereClause = "";
        this.fromClause = "";
        this.selectList = "";
        this.pagedSql = "";
        this.pageLimit = CUtil.IntToString(200);
        this.recyclerView = null;
        this.selectionColor = CUtil.parseBackgroundColor("041164204");
        this.selectionMode = 1;
        this.selectionOverlay = null;
        this.cursorA = null;
        this.cursorB = null;
        // layoutSizes is a fresh array of nulls, so each slot needs its own IntPair before
        // attachView reads width or height.
        for (int index = 0; index < 2; ++index) {
            this.layoutSizes[index] = new IntPair();
        }
    }

    /**
     * Builds or adopts the grid view for the current coordIndex and adds it to parent at controlId
     * with scaled bounds. A layout type of 2 gives a HorizontalGridView with itemCount rows of the
     * configured height; any other type gives a VerticalGridView with itemCount columns of the
     * configured width. For example, 3 items make cacheSize 12. A reused view is only cast, so it
     * must already match the layout type. setDisplayValue, setActive and setControlId must run
     * after recyclerView is assigned, because setControlId dereferences it.
     */
    @Override
    public boolean attachView(AbsoluteLayout parent, int controlId, Context ctx, View reused) {

        layoutIndex = dialog.coordIndex;
        int itemCount = itemCounts[dialog.coordIndex];
        cacheSize = itemCount * 4;
        if (layoutTypes[dialog.coordIndex] == 2) {
            if (reused == null) {
                android.support.v17.leanback.widget.HorizontalGridView rowGrid =
                        new android.support.v17.leanback.widget.HorizontalGridView(ctx);
                rowGrid.setNumRows(itemCount);
                rowGrid.setRowHeight(dialog.scaleValueAt(layoutSizes[dialog.coordIndex].height, 2));
                rowGrid.a(false);
                rowGrid.setHasFixedSize(true);
                rowGrid.setSaveChildrenPolicy(1);
                rowGrid.setItemViewCacheSize(cacheSize);
                rowGrid.setFocusSearchDisabled(true);
                rowGrid.setFocusScrollStrategy(2);
                recyclerView = rowGrid;
            } else
                recyclerView = (android.support.v17.leanback.widget.HorizontalGridView) reused;
        } else {
            if (reused == null) {
                android.support.v17.leanback.widget.VerticalGridView columnGrid =
                        new android.support.v17.leanback.widget.VerticalGridView(ctx);
                columnGrid.setNumColumns(itemCount);
                columnGrid.setColumnWidth(dialog.scaleValueAt(layoutSizes[dialog.coordIndex].width, 1));
                columnGrid.b(false);
                columnGrid.setHasFixedSize(true);
                columnGrid.setSaveChildrenPolicy(1);
                columnGrid.setItemViewCacheSize(cacheSize);
                columnGrid.setFocusSearchDisabled(true);
                columnGrid.setFocusScrollStrategy(2);
                recyclerView = columnGrid;
            } else
                recyclerView = (android.support.v17.leanback.widget.VerticalGridView) reused;
        }

        recyclerView.setFocusable(true);
        recyclerView.setFocusableInTouchMode(true);

        // Reapplies the stored colour so the new view gets its background and any existing adapter
        // is refreshed.
        setDisplayValue(fillColor);
        setActive(enabled);
        setControlId(controlId);
        // Width and x are scaled on axis 1 and height and y on axis 2, the same convention as the
        // setters further down.
        parent.addView(createView(), controlId,
                new AbsoluteLayout.LayoutParams(
                        dialog.scaleValueAt(bounds[dialog.coordIndex].getWidth(), 1),
                        dialog.scaleValueAt(bounds[dialog.coordIndex].getHeight(), 2),
                        dialog.scaleValueAt(bounds[dialog.coordIndex].getX(), 1),
                        dialog.scaleValueAt(bounds[dialog.coordIndex].getY(), 2)));
        return true;
    }

    /**
     * Drops the reference to the grid view and returns true; reset calls it before removing the
     * old view and attaching a new one.
     */
    @Override
    public boolean isAvailable() {
        recyclerView = null;
        return true;
    }

    /**
     * Switches the grid between VISIBLE and INVISIBLE, so the control keeps its layout space while
     * hidden. Nothing happens before a view is attached.
     */
    @Override
    public void setEnabledFlag(boolean value) {
        if (recyclerView != null) recyclerView.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void refresh() {
    }

    /**
     * These setters only store the value in an inherited field; none of them touches the view.
     */
    @Override
    public void setCaption(String value) {
        borderColor = value;
    }

    @Override
    public void setFontSize(int value) {
        colIndex = value;
    }

    /**
     * A value that parses to a negative number gives a transparent background (0), otherwise
     * parseColor is used. Every cell is then notified so rows redraw with the new colour.
     * Exceptions from the view or adapter cast are swallowed.
     */
    @Override
    public void setDisplayValue(String value) {
        fillColor = value;
        if (CUtil.StringToInt(fillColor) < 0)
            backgroundColor = 0;
        else
            backgroundColor = CUtil.parseColor(fillColor);
        try {
            if (recyclerView != null) {
                recyclerView.setBackgroundColor(backgroundColor);
                CellAdapter adapter = (CellAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.notifyAllChanged();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void setBorderStyle(FormControl.BorderStyle value) {
        borderStyle = value;
    }

    /**
     * Enables or disables the grid. When disabling, it installs a touch interceptor that returns
     * true for every event so no touch reaches the rows; when enabling, it passes null to remove
     * the interceptor. The cast follows the current coordIndex's layout type, so that type must
     * match the view actually attached.
     */
    @Override
    public void setVisibleFlag(boolean value) {
        android.support.v17.leanback.widget.BaseGridView.OnTouchInterceptListener listener = null;
        visible = value;
        if (recyclerView != null) {
            if (layoutTypes[dialog.coordIndex] == 2) {
                android.support.v17.leanback.widget.HorizontalGridView rowGrid =
                        (android.support.v17.leanback.widget.HorizontalGridView) recyclerView;
                rowGrid.setEnabled(value);
                // Swallow every touch while the control is disabled
                if (!value) listener = new android.support.v17.leanback.widget.BaseGridView.OnTouchInterceptListener() {
                    @Override
                    public boolean onInterceptTouchEvent(MotionEvent event) {
                        return true;
                    }
                };
                rowGrid.setOnTouchInterceptListener(listener);
            } else {
                android.support.v17.leanback.widget.VerticalGridView columnGrid =
                        (android.support.v17.leanback.widget.VerticalGridView) recyclerView;
                columnGrid.setEnabled(value);
                if (!value) listener = new android.support.v17.leanback.widget.BaseGridView.OnTouchInterceptListener() {
                    @Override
                    public boolean onInterceptTouchEvent(MotionEvent event) {
                        return true;
                    }
                };
                columnGrid.setOnTouchInterceptListener(listener);
            }
        }
    }

    /**
     * Rebuilds the four event flags from a list separated by CDadosCarregados.STX. Every flag is
     * cleared first, so an empty pattern leaves all of them off, although the constructor starts
     * them on. Matching ignores case, and unknown tokens are ignored; for example, "X6" STX "x20"
     * turns on only flagX6 and flagX20.
     */
    @Override
    public void setPattern(String value) {
        flagX20 = flagX18 = flagX6 = flagX1 = false;
        if (!value.equals("")) {
            CMyToken tokens = new CMyToken(value, CDadosCarregados.STX);
            while (tokens.HasTokens()) {
                String token = tokens.GetNextToken();
                if (token.equalsIgnoreCase("X1"))
                    flagX1 = true;
                else if (token.equalsIgnoreCase("X6"))
                    flagX6 = true;
                else if (token.equalsIgnoreCase("X18"))
                    flagX18 = true;
                else if (token.equalsIgnoreCase("X20"))
                    flagX20 = true;
            }
        }
    }

    @Override
    public View createView() {
        return recyclerView;
    }

    /**
     * Adapts the control after the dialog switches coordIndex. If the two layouts differ in grid
     * type or item count, the view is rebuilt with a new adapter. Otherwise the existing grid only
     * gets a new row height or column width and a new adapter. In every case except a rebuild, the
     * layout params are recomputed from the current bounds, and finally each loaded record updates
     * its controls.
     */
    @Override
    public void reset() {
        boolean rebuilt = false;
        if (recyclerView != null) {
            if (layoutIndex != dialog.coordIndex) {
                if (layoutTypes[0] != layoutTypes[1] || itemCounts[0] != itemCounts[1]) {
                    View view = createView();
                    AbsoluteLayout parent = (AbsoluteLayout) view.getParent();
                    // maxLength holds the id given to setControlId, so the rebuilt view is added
                    // back at the same id. isAvailable clears recyclerView so that createView can
                    // no longer return the removed view.
                    int savedId = maxLength;
                    isAvailable();
                    parent.removeView(view);
                    // A null reused view forces attachView to create a grid of the new type.
                    attachView(parent, savedId, dialog, null);
                    CellAdapter adapter = new CellAdapter(this);
                    recyclerView.setAdapter(adapter);
                    rebuilt = true;
                } else {
                    if (layoutTypes[dialog.coordIndex] == 2)
                        ((android.support.v17.leanback.widget.HorizontalGridView) recyclerView)
                                .setRowHeight(dialog.scaleValueAt(layoutSizes[dialog.coordIndex].height, 2));
                    else
                        ((android.support.v17.leanback.widget.VerticalGridView) recyclerView)
                                .setColumnWidth(dialog.scaleValueAt(layoutSizes[dialog.coordIndex].width, 1));
                    CellAdapter adapter = new CellAdapter(this);
                    recyclerView.setAdapter(adapter);
                }
            }
            // attachView has already placed a rebuilt view with fresh layout params, so only the
            // non-rebuilt path needs them set here.
            if (!rebuilt) {
                refresh();
                int mode = dialog.coordIndex;
                recyclerView.setLayoutParams(new AbsoluteLayout.LayoutParams(
                        dialog.scaleValueAt(bounds[mode].getWidth(), 1),
                        dialog.scaleValueAt(bounds[mode].getHeight(), 2),
                        dialog.scaleValueAt(bounds[mode].getLeft(), 1),
                        dialog.scaleValueAt(bounds[mode].getTop(), 2)));
            }
        }
        // Recorded before the record loop so that a later reset with the same coordIndex skips the
        // rebuild branch.
        this.layoutIndex = dialog.coordIndex;
        for (int ii = 0; ii < getRecordCount(); ++ii)
            records[ii].updateControls();
    }

    @Override
    public void setDataValue(String value) {
        label = value;
    }

    @Override
    public String getText() {
        return label;
    }

    @Override
    public void setFormat(String value) {
        hint = value;
    }

    @Override
    public String getDisplayText() {
        return hint;
    }

    /**
     * Stores the left coordinate for the current coordIndex. In coordIndex 1 with zoomLevel 2, the
     * value is first converted with dialog.scaleX and then scaled again with scaleValueAt for the
     * live layout params. The three setters that follow do the same for top, width and height on
     * their own axes.
     */
    @Override
    public void setZOrder(int value) {
        if (dialog.coordIndex == 1 && CDadosCarregados.zoomLevel == 2) value = dialog.scaleX(value);
        bounds[dialog.coordIndex].setLeft(value);
        if (recyclerView != null) {
            AbsoluteLayout.LayoutParams layout =
                    (AbsoluteLayout.LayoutParams) recyclerView.getLayoutParams();
            layout.x = dialog.scaleValueAt(value, 1);
            recyclerView.setLayoutParams(layout);
        }
    }

    @Override
    public void setAlignment(int value) {
        if (dialog.coordIndex == 1 && CDadosCarregados.zoomLevel == 2) value = dialog.scaleY(value);
        bounds[dialog.coordIndex].setTop(value);
        if (recyclerView != null) {
            AbsoluteLayout.LayoutParams layout =
                    (AbsoluteLayout.LayoutParams) recyclerView.getLayoutParams();
            layout.y = dialog.scaleValueAt(value, 2);
            recyclerView.setLayoutParams(layout);
        }
    }

    @Override
    public void setMaxLength(int value) {
        if (dialog.coordIndex == 1 && CDadosCarregados.zoomLevel == 2) value = dialog.scaleX(value);
        bounds[dialog.coordIndex].setWidth(value);
        if (recyclerView != null) {
            AbsoluteLayout.LayoutParams layout =
                    (AbsoluteLayout.LayoutParams) recyclerView.getLayoutParams();
            layout.width = dialog.scaleValueAt(value, 1);
            recyclerView.setLayoutParams(layout);
        }
    }

    @Override
    public void setRowHeight(int value) {
        if (dialog.coordIndex == 1 && CDadosCarregados.zoomLevel == 2) value = dialog.scaleY(value);
        bounds[dialog.coordIndex].setHeight(value);
        if (recyclerView != null) {
            AbsoluteLayout.LayoutParams layout =
                    (AbsoluteLayout.LayoutParams) recyclerView.getLayoutParams();
            layout.height = dialog.scaleValueAt(value, 2);
            recyclerView.setLayoutParams(layout);
        }
    }

    /**
     * These four getters return the stored left, top, width and height of the current bounds,
     * unscaled.
     */
    @Override
    public int getMaxLength() {
        return bounds[dialog.coordIndex].getLeft();
    }

    @Override
    public int getRowHeight() {
        return bounds[dialog.coordIndex].getTop();
    }

    @Override
    public int getSelectionStart() {
        return bounds[dialog.coordIndex].getWidth();
    }

    @Override
    public int getSelectionEnd() {
        return bounds[dialog.coordIndex].getHeight();
    }

    /**
     * Blocks until any background load finishes, so callers get the final row count rather than a
     * partial one.
     */
    @Override
    public int getRepeatCount() {
        return runPolling();
    }

    // Waits until a background load has finished, then returns the record count
    int runPolling() {
        while (loading) CUtil.sleepMillis(250);
        return recordCount.get();
    }

    /**
     * Returns the count loaded so far without waiting, which can be lower than the final count
     * during a background load.
     */
    public int getRecordCount() {
        return recordCount.get();
    }

    /**
     * Waits while a load is running until at least 11 rows exist past targetIndex-1; for example,
     * targetIndex 45 waits until recordCount reaches 56 or loading ends. Returns at once when
     * enough rows are already loaded.
     */
    public void waitForRows(int targetIndex) {
        if (targetIndex + 10 >= recordCount.get())
            while (loading && targetIndex + 10 >= recordCount.get()) CUtil.sleepMillis(250);
    }

    int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Checks the selection against the live count first and falls back to runPolling only when the
     * index is not yet loaded, so a selection past the loaded rows blocks until the load
     * completes.
     */
    PageLayout getSelectedRecord() {
        PageLayout result = null;
        int selected = getSelectedIndex();
        if (selected >= 0
                && (selected < recordCount.get() || selected < runPolling())
                && records != null)
            result = records[selected];
        return result;
    }

    /**
     * Returns null for negative indexes or a null array. An index beyond the rows loaded so far
     * waits through runPolling for the load to end before being accepted.
     */
    PageLayout getRecord(int index) {
        PageLayout result = null;
        if (records != null) {
            if (index >= 0 && index < recordCount.get())
                result = records[index];
            else if (index >= 0 && index < runPolling())
                result = records[index];
        }
        return result;
    }

    /**
     * The id is also stored in maxLength so that reset can reattach a rebuilt view under the same
     * id. recyclerView must be non-null here.
     */
    public void setControlId(int value) {
        maxLength = value;
        recyclerView.setId(value);
    }

    /**
     * Prepares the column mapping needed before any rows can be filled. It first validates the
     * page queries into cursorA and cursorB; on error it frees both and posts the message. It then
     * reads the top-level (PTDPAR = 0) definition rows in PTDORD order and returns true only after
     * they are read.
     */
    public boolean loadColumns() {
        boolean success = false;

        cursorA = new SqlResultSet(CDadosCarregados.mainDatabase);
        cursorB = new SqlResultSet(CDadosCarregados.mainDatabase);
        String error = PageLayout
                .validatePageQueries(dialog, tabOrder, cursorA, cursorB);
        if (error.length() != 0) {
            cursorA.freeTable();
            cursorA = null;
            cursorB.freeTable();
            cursorB = null;
            CUtil.postMessage("Error", error, dialog, dialog.handler);
        }
        else {
            String query = "Select PTDTCT, PTDTPR, PTDIND" + " From " + dialog.dbPrefix + "MFPTD" +
                    " Where PTDIDC = " + CUtil.LongToString(tabOrder) + " And PTDPAR = 0" +
                    " Order By PTDORD Asc";
            SqlResultSet cursor = new SqlResultSet(CDadosCarregados.mainDatabase);
            if (!cursor.execute(query)) {
                CUtil.postMessage("Error", "Error reading the columns from the Looper!", dialog, dialog.handler);
                cursor.freeTable();
            }
            else {
                int index = 0;
                // When there are no rows, the arrays stay unallocated, but the loop below then has
                // nothing to write.
                this.columnsCount = cursor.getRowCount();
                if (this.columnsCount > 0) {
                    this.ctrlIds = new int[this.columnsCount];
                    this.ctrlTypes = new int[this.columnsCount];
                    this.ctrlOrders = new int[this.columnsCount];
                }
                for (cursor.moveToFirst(); !cursor.isAtEnd(); cursor.moveNext()) {
                    // The control id is the number enclosed between "CTRL(" and ")" in the first
                    // column.
                    this.ctrlIds[index] =
                            CUtil.StringToInt(CUtil.extractEnclosed("CTRL(", cursor.getString(0), ")"));
                    this.ctrlTypes[index] = CUtil.StringToInt(cursor.getString(1));
                    // Type 3 sources take the result column from the third field, converting it
                    // from 1-based to 0-based (a stored 3 reads column 2); other sources read
                    // columns in definition order.
                    if (this.dataSourceType == 3) {
                        this.ctrlOrders[index] = CUtil.StringToInt(cursor.getString(2)) - 1;
                    } else
                        this.ctrlOrders[index] = index;
                    ++index;
                }
                cursor.freeTable();
                success = true;
            }
        }
        return success;
    }

    // Opens the data connection and builds the select, from and join clauses once per database
    String buildQuery() {
        String error = "";

        // A cached preparation is discarded when the database configuration has changed since it
        // was built.
        if (queryPrepared && !preparedFor.equals(CDadosCarregados.dbConfigTimestamp)) queryPrepared = false;

        if (queryPrepared) {
            error = "";
        } else if (this.dataSourceType == 1) {
            error = "";
        } else {
            boolean success = false;

            // Any earlier connection is closed before it is replaced, and the three clauses are
            // cleared so no stale parts carry over.
            if (dbQuery != null) dbQuery.disconnect();
            dbQuery = new OdbcConnection();
            whereClause = "";
            fromClause = "";
            selectList = "";
            SqlResultSet cursor = new SqlResultSet(CDadosCarregados.mainDatabase);

            if (this.dataSourceType == 2) {
                String query = "Select PTDIDP" + " From " +
                        dialog.dbPrefix + "MFPTD" + " Where PTDIDC = " +
                        CUtil.longToHex(tabOrder) + " And PTDPAR=0";
                if (!cursor.execute(query)) {
                    error = "Error reading the columns from the Looper!";
                    error = error + "\r\n" + cursor.errorMessage;
                    cursor.freeTable();
                    dbQuery = null;
                } else {
                    cursor.moveToFirst();
                    if (cursor.isAtEnd()) {
                        cursor.freeTable();
                        dbQuery = null;
                        error = "Error reading the columns from the Looper!" + "\r\n" +
                                "No table to use was found!";
                    } else {
                        success = dbQuery.loadOdbcConfig(dialog.dbPrefix, "", cursor.getString(0), false);
                    }
                }
            } else {
                success = dbQuery.loadOdbcConfig(this.sourceTable, this.sourceSchema, "", false);
            }
            if (error.equals("")) {
                if (!success) {
                    error = dbQuery.errorMessage;
                    cursor.freeTable();
                    dbQuery = null;
                } else {
                    if (this.dataSourceType == 2) {
                        String query = "Select PTDIDP, PTDSCI" + " From " +
                                dialog.dbPrefix + "MFPTD" + " Where PTDIDC = " +
                                CUtil.longToHex(tabOrder) + " And PTDPAR = 0" +
                                " Order By PTDORD Asc";
                        if (!cursor.execute(query)) {
                            error = "Error reading the columns from the Looper!";
                            error = error + "\r\n" + cursor.errorMessage;
                            cursor.freeTable();
                            dbQuery.disconnect();
                            dbQuery = null;
                            return error;
                        } else {
                            int ii = 0;
                            for (cursor.moveToFirst(); !cursor.isAtEnd(); cursor.moveNext()) {
                                if (ii != 0) this.selectList = this.selectList + ", ";
                                // A column with no field name is selected as an empty string
                                // literal so that the column positions still line up with
                                // ctrlOrders. When useAutoQuery is set, table and field names are
                                // double-quoted.
                                if (cursor.getString(1).equals(""))
                                    this.selectList = this.selectList + "''";
                                else if (dbQuery.useAutoQuery)
                                    this.selectList = this.selectList +
                                            dbQuery.tablePrefix + "\"" +
                                            cursor.getString(0) + "\".\"" +
                                            cursor.getString(1) + "\"";
                                else
                                    this.selectList = this.selectList +
                                            dbQuery.tablePrefix +
                                            cursor.getString(0) + "." +
                                            cursor.getString(1);
                                ++ii;
                            }
                            // Each distinct table named in the definitions appears once in the
                            // from list, with a (nolock) hint when the connection asks for one.
                            query = "Select PTDIDP" + " From " + dialog.dbPrefix + "MFPTD" +
                                    " Where PTDIDC = " +
                                    CUtil.longToHex(tabOrder) +
                                    " And PTDIDP<>'' Group By PTDIDP";
                            if (!cursor.execute(query)) {
                                error = "Error reading the columns from the Looper!";
                                error = error + "\r\n" + cursor.errorMessage;
                                cursor.freeTable();
                                dbQuery.disconnect();
                                dbQuery = null;
                                return error;
                            } else {
                                ii = 0;
                                for (cursor.moveToFirst(); !cursor.isAtEnd(); cursor.moveNext()) {
                                    if (ii != 0) this.fromClause = this.fromClause + ", ";
                                    if (dbQuery.useAutoQuery) {
                                        if (dbQuery.noLock)
                                            this.fromClause = this.fromClause +
                                                    dbQuery.tablePrefix + "\"" +
                                                    cursor.getString(0) + "\"(nolock)";
                                        else
                                            this.fromClause = this.fromClause +
                                                    dbQuery.tablePrefix + "\"" +
                                                    cursor.getString(0) + "\"";
                                    } else if (dbQuery.noLock)
                                        this.fromClause = this.fromClause +
                                                dbQuery.tablePrefix +
                                                cursor.getString(0) + "(nolock)";
                                    else
                                        this.fromClause = this.fromClause +
                                                dbQuery.tablePrefix + cursor.getString(0);
                                    ++ii;
                                }
                                // Join conditions come from child rows (PTDPAR > 0) sorted by
                                // parent and order. Within a run of rows that share a PTDPAR
                                // value, each row after the first is equated to the previous row's
                                // field. For example, rows A.x and B.y under parent 1 followed by
                                // C.z and D.w under parent 2 give "B.y = A.x And D.w = C.z".
                                // lastParent starts at 0, so the first row of each run only sets
                                // parentField.
                                query = "Select PTDIDP, PTDSCI, PTDPAR, PTDORD" +
                                        " From " + dialog.dbPrefix + "MFPTD" +
                                        " Where PTDIDC = " +
                                        CUtil.longToHex(tabOrder) +
                                        " And PTDPAR > 0" +
                                        " Order By PTDPAR, PTDORD";
                                if (!cursor.execute(query)) {
                                    error = "Error reading the columns from the Looper!";
                                    error = error + "\r\n" + cursor.errorMessage;
                                    cursor.freeTable();
                                    dbQuery.disconnect();
                                    dbQuery = null;
                                    return error;
                                } else {
                                    ii = 0;
                                    int lastParent = 0;
                                    String parentField = "";
                                    for (cursor.moveToFirst(); !cursor.isAtEnd(); cursor.moveNext()) {
                                        if (lastParent == CUtil.StringToInt(cursor.getString(2))) {
                                            if (ii != 0) this.whereClause = this.whereClause + " And ";
                                            if (dbQuery.useAutoQuery) {
                                                this.whereClause = this.whereClause +
                                                        dbQuery.tablePrefix + "\"" +
                                                        cursor.getString(0) + "\".\"" +
                                                        cursor.getString(1) + "\"" +
                                                        " = " + parentField;
                                            } else {
                                                this.whereClause = this.whereClause +
                                                        dbQuery.tablePrefix +
                                                        cursor.getString(0) + "." +
                                                        cursor.getString(1) +
                                                        " = " + parentField;
                                            }
                                            ii++;
                                        }
                                        lastParent = CUtil.StringToInt(cursor.getString(2));
                                        if (dbQuery.useAutoQuery) {
                                            parentField = dbQuery.tablePrefix + "\"" +
                                                    cursor.getString(0) + "\".\"" +
                                                    cursor.getString(1) + "\"";
                                        } else {
                                            parentField = dbQuery.tablePrefix +
                                                    cursor.getString(0) + "." +
                                                    cursor.getString(1);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Only the successful path reaches here, so the cache flag is set only for a
                    // usable connection and clause set.
                    queryPrepared = true;
                    preparedFor = CDadosCarregados.dbConfigTimestamp;
                    cursor.freeTable();
                    error = "";
                }
            }
        }
        return error;
    }

    /**
     * Clears all records and reruns the query. Type 0 and 1 sources return at once. Any running
     * load is cancelled and awaited, records are reset or finished, and the adapter is detached on
     * the UI thread. The SQL is then built, paged for local databases, connected and executed.
     * Mode 1 fills rows on the thread pool and returns while loading continues; other modes fill
     * inline and return an error if that fails. Returns an empty string on success.
     */
    String reloadRecords(final int mode) {
        String error = "";

        while (busy) CUtil.sleepMillis(100);
        // busy keeps a second reload waiting in the loop above until this one finishes; every
        // return path resets it.
        busy = true;

        if (this.dataSourceType == 1 || this.dataSourceType == 0) {
            error = "";
            busy = false;
        } else {
            this.baseSql = "";
            // Asks a running fill to stop and waits for it, so the arrays are not replaced while
            // the worker is still writing to them.
            if (loading) cancelLoad = true;
            while (loading) CUtil.sleepMillis(100);
            if (dialog.cancelled)
                pauseRecords();
            resumeRecords();
            cancelLoad = false;
            recordCount.set(0);

            CUtil.runOnUiThread(true, dialog.handler, new Refreshable() {
                @Override
                public void refresh() {
                    displayedCount.set(0);
                    recyclerView.setAdapter(null);
                }
            });

            lastIndex = -1;
            selectedIndex = -1;
            records = null;

            // Temporary variable context for expression evaluation, preloaded with the project's
            // variable arrays for dialog.dbPrefix.
            TempVars vars = new TempVars();
            vars.errorState = new TextOptions();
            vars.errorState.maxLength = 0;
            vars.errorState.align = 0;
            vars.errorState.prefix = "";
            vars.errorState.suffix = "";
            vars.recordCount = new IntHolder(0);
            vars.popup = new IntHolder(0);
            vars.subProjectPrefix = dialog.dbPrefix;
            VariableList var = new VariableList(null);
            BarCanvas bar = new BarCanvas(null);
            CDadosCarregados.lookupVariableArrays(dialog.dbPrefix, var, bar);
            vars.variaveisProject = var.value;
            vars.variaveisStringProject = bar.value;

            error = buildQuery();
            if (!error.equals("")) {
                busy = false;
            } else {
                ExpressionEvaluator worker = new ExpressionEvaluator(dialog);
                String sql = "";
                StringHolder fromClause = new StringHolder("");

                if (this.dataSourceType == 2) {
                    sql = "Select " + selectList + " From " + this.fromClause;

                    if (!this.whereClause.equals("")) {
                        // Version "2.4" definitions translate filter and order with
                        // buildSqlExpression. A filter that itself begins with ORDER BY or GROUP
                        // BY (with one or two spaces) is appended as is instead of joined with
                        // And, for example "Where B.y = A.x Group By A.x".
                        if (this.dbVersion.equals("2.4")) {
                            sql = sql + " Where " + this.whereClause;

                            String orderBy = worker.buildSqlExpression(this.orderSql, null, this.dbQuery.useAutoQuery,
                                    false, this.dbQuery.tablePrefix, vars);
                            String criteria = worker.buildSqlExpression(this.filterSql, null, this.dbQuery.useAutoQuery,
                                    false, this.dbQuery.tablePrefix, vars);
                            if (!criteria.equals("")) {
                                criteria = criteria.trim();
                                if (CUtil.left(criteria, 8).equalsIgnoreCase("ORDER BY") ||
                                        CUtil.left(criteria, 8).equalsIgnoreCase("GROUP BY") ||
                                        CUtil.left(criteria, 9).equalsIgnoreCase("ORDER  BY") ||
                                        CUtil.left(criteria, 9).equalsIgnoreCase("GROUP  BY"))
                                    sql = sql + " " + criteria;
                                else
                                    sql = sql + " And " + criteria;
                            }
                            if (!orderBy.equals(""))
                                sql = sql + " Order By " + orderBy.trim();

                        } else {
                            // evaluateString receives the query built so far through the holder
                            // and may return a changed statement, which replaces sql before the
                            // join condition and filter are added.
                            fromClause.value = sql;

                            String criteria = worker.evaluateString(this.filterSql, vars, 1, 1, fromClause,
                                    this.dbQuery.useAutoQuery, this.dbQuery.noLock, this.dbQuery.tablePrefix, null, 0, null, 0);
                            sql = fromClause.value;

                            criteria = criteria.trim();
                            sql = sql + " Where " + this.whereClause;
                            if (!criteria.equals(""))
                                sql = sql + " And " + criteria;

                            String orderBy = worker.evaluateString(this.orderSql, vars, 1, 1, null, true,
                                    false, "", null, 0, null, 0).trim();
                            if (!orderBy.equals(""))
                                sql = sql + " Order By " + orderBy;
                        }

                    } else if (this.dbVersion.equals("2.4")) {
                        String orderBy = worker.buildSqlExpression(this.orderSql, null,
                                this.dbQuery.useAutoQuery, false, this.dbQuery.tablePrefix, vars);
                        String criteria = worker.buildSqlExpression(this.filterSql, null,
                                this.dbQuery.useAutoQuery, false, this.dbQuery.tablePrefix, vars);
                        if (!criteria.equals("")) {
                            criteria = criteria.trim();
                            if (CUtil.left(criteria, 8).equalsIgnoreCase("ORDER BY") ||
                                    CUtil.left(criteria, 8).equalsIgnoreCase("GROUP BY") ||
                                    CUtil.left(criteria, 9).equalsIgnoreCase("ORDER  BY") ||
                                    CUtil.left(criteria, 9).equalsIgnoreCase("GROUP  BY"))
                                sql = sql + " " + criteria;
                            else
                                sql = sql + " Where " + criteria;
                        }
                        if (!orderBy.equals(""))
                            sql = sql + " Order By " + orderBy.trim();

                    } else {
                        fromClause.value = sql;
                        String criteria = worker.evaluateString(this.filterSql,
                                vars, 1, 1, fromClause,
                                this.dbQuery.useAutoQuery, this.dbQuery.noLock,
                                this.dbQuery.tablePrefix,
                                null, 0, null, 0);
                        sql = fromClause.value;

                        criteria = criteria.trim();
                        if (!criteria.equals(""))
                            sql = sql + " Where " + criteria;

                        String orderBy = worker.evaluateString(this.orderSql, vars, 1, 1,
                                null, true, false, "", null, 0, null, 0).trim();
                        if (!orderBy.equals(""))
                            sql = sql + " Order By " + orderBy;
                    }

                } else {
                    // Data source types other than 2 run the evaluated custom query as it stands.
                    sql = worker.evaluateString(this.customQuery, vars, 1, 1,
                            null, true, false, "", null, 0, null, 0);
                }

                recordCapacity = 0;
                this.baseSql = sql;
                if (this.dbQuery.isLocal) {
                    pageOffset = 0;
                    if (!CUtil.left(this.baseSql, 6).equalsIgnoreCase("pragma"))
                        this.pagedSql = this.baseSql + " LIMIT " +
                                this.pageLimit + " OFFSET " + CUtil.IntToString(this.pageOffset);
                    else
                        this.pagedSql = this.baseSql;
                }

                if (!dbQuery.connect()) {
                    error = "Error connecting to database!";
                    error = error + "\r\n" + this.dbQuery.errorMessage;
                    busy = false;
                } else if (!this.dbQuery.executeQuery(this.dbQuery.isLocal ? this.pagedSql : this.baseSql)) {
                    error = "Error executing query!";
                    error = error + "\r\n" + this.dbQuery.errorMessage;
                    busy = false;
                    this.dbQuery.disconnect();
                } else {
                    // loading is set true before the task is queued so runPolling and waitForRows
                    // block from the moment this method returns. The worker clears loading when
                    // fillRows ends.
                    if (mode == 1) {
                        Runnable worker2 = new Runnable() {
                            @Override
                            public void run() {
                                fillRows(mode);
                                loading = false;
                            }
                        };

                        loading = true;
                        cancelLoad = false;
                        CDadosCarregados.threadPool.execute(worker2);
                        // loading is set before the worker is queued. This pause gives the worker
                        // time to start before this method returns.
                        CUtil.sleepMillis(50);
                    } else {
                        if (!fillRows(mode)) {
                            busy = false;
                            return "Error adding records to table control!";
                        }
                    }
                    busy = false;
                    error = "";
                }
            }
        }
        return error;
    }

    // Mode 1 runs on a worker thread; mode 3 defers the adapter updates until all rows are read
    boolean fillRows(final int mode) {
        boolean success = true;
        int index = 0, ii = 0, columnIndex = 0;
        int pendingCount = 0;

        int total = this.dbQuery.getRecordCount();
        this.recordCapacity = total + 25;
        this.records = new PageLayout[this.recordCapacity];

        CUtil.runOnUiThread(false, dialog.handler, new Refreshable() {
            @Override
            public void refresh() {
                CellAdapter adapter = new CellAdapter(LooperControl.this);
                recyclerView.setAdapter(adapter);
            }
        });

        while (total > 0 && !this.cancelLoad) {
            for (this.dbQuery.isEmpty(); !this.dbQuery.isEnd() &&
                    !this.cancelLoad; this.dbQuery.isBeginning()) {
                // Pending rows are reported before addRecord may grow and replace the array.
                if (ii >= this.recordCapacity) {
                    flushRows(pendingCount);
                    pendingCount = 0;
                }

                PageLayout record = addRecord(ii);
                for (index = 0; index < this.columnsCount; ++index) {
                    // Type 3 reads columns in the stored order; other types read them in
                    // definition order.
                    if (this.dataSourceType == 3) {
                        columnIndex = this.ctrlOrders[index];
                    } else
                        columnIndex = index;

                    // A positive control type sets a property of the control; otherwise the raw
                    // value becomes the control's value.
                    if (ctrlTypes[index] > 0) {
                        record.applyControlProperty(
                                ctrlIds[index], ctrlTypes[index],
                                this.dbQuery.getColumnValue(columnIndex));
                    } else {
                        record.setControlValue(ctrlIds[index],
                                this.dbQuery.getColumnValue(columnIndex));
                    }
                    // Counted inside the column loop so that each row adds 1 exactly once.
                    if (index == 0) ++pendingCount;
                }

                // Row events run as each row is loaded, while selectedIndex is briefly pointed at
                // that row.
                if (this.flagX20 || this.multiline)
                    fireRowEvents(ii);

                if (this.cancelLoad) break;

                if (++ii < 10 || ii % 10 == 0) {
                    if (mode != 3) {
                        flushRows(pendingCount);
                        pendingCount = 0;
                    }
                }
            }
            if (this.cancelLoad) {
                total = 0;
            } else {
                // Local databases are read in pages of 200 rows
                if (this.dbQuery.isLocal) {
                    // A page shorter than 200 rows is the last one; otherwise the offset advances
                    // by 200 and the next page is queried. For example, pages of 200 and then 57
                    // rows stop after the second query.
                    if (total < 200) {
                        total = 0;
                    } else {
                        this.pageOffset += 200;
                        if (!CUtil.left(this.baseSql, 6).equalsIgnoreCase("pragma"))
                            this.pagedSql = this.baseSql + " LIMIT " +
                                    this.pageLimit + " OFFSET " + CUtil.LongToString(this.pageOffset);
                        else
                            this.pagedSql = this.baseSql;

                        if (!this.dbQuery.executeQuery(this.pagedSql)) {
                            CUtil.postMessage("Error", "Error filling a ListView!", dialog, dialog.handler);
                            this.dbQuery.disconnect();
                            success = false;
                            return success;
                        } else
                            total = this.dbQuery.getRecordCount();
                    }
                } else {
                    // Non-local connections return the whole result at once, so one pass is
                    // enough.
                    total = 0;
                }
            }
        }

        // Outside mode 3, any remainder is flushed here, and the second flushRows below then does
        // nothing because its count is 0.
        if (mode != 3) {
            flushRows(pendingCount);
            pendingCount = 0;
        }
        this.dbQuery.disconnect();
        flushRows(pendingCount);
        return success;
    }

    /**
     * Inserts a new, loaded PageLayout at index, shifting later entries up by one. For example,
     * with 3 records and index 1, records[3] takes records[2], records[2] takes records[1], and
     * slot 1 gets the new record. It grows the array first when recordCount has reached capacity,
     * and returns null after posting an error if growing fails.
     */
    PageLayout addRecord(int index) {
        if (this.recordCount.get() >= this.recordCapacity) {
            String error = growRecords(true);
            if (!error.equals("")) {
                CUtil.postMessage("Error", "Error filling a Looper!" + "\r\n" + error, dialog, dialog.handler);
                return null;
            }
        }

        if (index < this.recordCount.get()) {
            int ii = this.recordCount.get();
            while (ii > index) {
                this.records[ii] = this.records[ii - 1];
                --ii;
            }
        }

        this.records[index] = new PageLayout();
        this.records[index].parentSection = this;
        // Every record shares the control's tabOrder and the two page cursors prepared by
        // loadColumns.
        this.records[index].loadPage(this.dialog, this.tabOrder,
                false, this.cursorA, this.cursorB);
        this.recordCount.incrementAndGet();
        return this.records[index];
    }

    /**
     * Fires per-row work for the row at index. multiline is switched off for good if the first
     * record has no date, button, image or spin controls. Otherwise, selectedIndex is pointed at
     * the row while the screen update (action 1 when selectable, else 2) and the X20 actions run,
     * and is then restored.
     */
    void fireRowEvents(int index) {
        if (this.multiline && index == 0 &&
                this.records[0].dateCount + this.records[0].buttonCount +
                        this.records[0].imageCount + this.records[0].spinCount == 0) {
            this.multiline = false;
        }

        if (this.flagX20 || this.multiline) {
            int actualIndex = this.selectedIndex;
            this.selectedIndex = index;
            if (this.multiline) {
                int action = this.selectable ? 1 : 2;
                this.dialog.updateScreenControls(false,
                        1, 0, action,
                        this.records[index]);
                this.dialog.refreshScreen(null, 0, 0,
                        this.records[index]);
            }
            if (this.flagX20) {
                ActionExecutor worker = new ActionExecutor(this.dialog.handler, this.dialog);
                worker.executeActionsForEvent(this.dialog.formId,
                        tabOrder, "X20", false, (TempVars) null);
            }
            this.selectedIndex = actualIndex;
        }
    }

    /**
     * Replaces the records array with one of capacity times two plus 100 (225 becomes 550). It
     * copies the current records and fills every remaining slot with an empty PageLayout owned by
     * this control. A refresh uses the live count; other callers wait for loading to finish first.
     * Any exception or Error is returned as text, and on failure the old array stays in place.
     */
    String growRecords(boolean isRefresh) {
        String error;
        try {
            int capacity = this.recordCapacity * 2 + 100;
            PageLayout temp[] = new PageLayout[capacity];

            int index = 0;
            if (isRefresh)
                index = this.recordCount.get();
            else
                index = runPolling();

            int ii = 0;
            for (ii = 0; ii < index; ++ii)
                temp[ii] = this.records[ii];

            while (ii < capacity) {
                temp[ii] = new PageLayout();
                temp[ii].parentSection = this;
                ++ii;
            }

            this.records = temp;
            this.recordCapacity = capacity;
            error = "";
        } catch (Exception ex) {
            error = ex.toString();
        } catch (Error err) {
            error = err.toString();
        }
        return error;
    }

    void waitForLoad() {
        while (this.loading) CUtil.sleepMillis(100);
    }

    /**
     * Tells the adapter that count more rows exist. The UI thread reserves the next positions by
     * adding count to displayedCount and notifies from the old value onwards; for example, 40
     * shown plus 10 notifies positions 40 to 49. A zero count posts nothing.
     */
    void flushRows(final int count) {
        if (count == 0) return;
        CUtil.runOnUiThread(false, dialog.handler, new Refreshable() {
            @Override
            public void refresh() {
                int startIndex = displayedCount.getAndAdd(count);

                CellAdapter adapter = (CellAdapter) recyclerView.getAdapter();
                if (adapter == null)
                    return;

                adapter.notifyRange(startIndex, count);
                adapter.notifyRange(--startIndex, 0);
            }
        });
    }

    /**
     * Inserts an empty record and reports the index actually used. A negative or too-large index
     * appends at the end (count 5, index 9 gives 5). A selection at or after the insert point
     * moves down by one so it keeps pointing at the same record. If no adapter exists yet, one is
     * created on the UI thread.
     */
    String insertRecord(int index, IntHolder indexHolder) {
        String error = "";

        int count = runPolling();
        if (index < 0 || index >= count)
            index = count;
        if (this.selectedIndex >= index)
            this.selectedIndex++;

        addRecord(index);

        final int position = index;
        CUtil.runOnUiThread(true, dialog.handler, new Refreshable() {
            @Override
            public void refresh() {
                displayedCount.incrementAndGet();

                CellAdapter adapter = (CellAdapter) recyclerView.getAdapter();
                if (adapter == null) {
                    adapter = new CellAdapter(LooperControl.this);
                    recyclerView.setAdapter(adapter);
                } else
                    adapter.notifyRange(position, 1);
            }
        });

        indexHolder.value = index;
        return error;
    }

    // An index of -1 removes every record
    void removeRecord(final int index) {
        int count = 0;

        if (index == -1) {
            if (this.loading) this.cancelLoad = true;
            while (this.loading) CUtil.sleepMillis(100);
            if (this.dialog.cancelled)
                pauseRecords();
            resumeRecords();
            this.recordCount.set(0);

            CUtil.runOnUiThread(true, dialog.handler, new Refreshable() {
                @Override
                public void refresh() {
                    displayedCount.set(0);
                    recyclerView.setAdapter(null);
                }
            });

            lastIndex = -1;
            selectedIndex = -1;
            records = null;
            recordCapacity = 0;
        } else {
            if (index < 0)
                return;
            count = runPolling();
            if (index >= count)
                return;

            if (this.selectedIndex == index)
                this.selectedIndex = -1;
            else if (this.selectedIndex > index)
                this.selectedIndex--;

            if (this.dialog.cancelled)
                records[index].resetControls();
            records[index].finishControls();

            // With 5 records and index 1, slots 1 to 3 take the records from 2 to 4; slot 4 keeps
            // its old reference but lies outside recordCount.
            int ii = index;
            while (ii < count - 1) {
                records[ii] = records[ii + 1];
                ++ii;
            }

            this.recordCount.decrementAndGet();

            CUtil.runOnUiThread(false, dialog.handler, new Refreshable() {
                @Override
                public void refresh() {
                    displayedCount.decrementAndGet();

                    CellAdapter adapter = (CellAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyRemoved(index);
                }
            });
        }
    }

    /**
     * Writes value into the control mapped to colIndex of record recIndex, as a property when the
     * type is positive and as the value otherwise. Returns false when either index is out of
     * range; a record index not yet loaded waits for the load to end.
     */
    boolean setFieldValue(int recIndex, int colIndex, String value) {
        boolean success = false;

        if (recIndex >= 0 &&
                (recIndex < this.recordCount.get() ||
                        recIndex < runPolling())) {
            if (colIndex >= 0 && colIndex < this.columnsCount) {
                if (ctrlTypes[colIndex] > 0)
                    records[recIndex].applyControlProperty(
                            ctrlIds[colIndex],
                            ctrlTypes[colIndex], value);
                else
                    records[recIndex].setControlValue(ctrlIds[colIndex], value);
                success = true;
            }
        }
        return success;
    }

    /**
     * Records are matched by reference, and the first match is selected. A record not in the
     * loaded range changes nothing.
     */
    public void selectRecord(PageLayout record, boolean wheelScroll) {
        for (int index = 0; index < this.recordCount.get(); ++index) {
            if (this.records[index] == record) {
                selectIndex(index, wheelScroll);
                break;
            }
        }
    }

    // Selection mode 2 draws a border overlay on the selected row, mode 3 fills its background
    public void selectIndex(final int index, boolean wheelScroll) {

        if (this.selectionMode == 2) {
            if (this.selectionOverlay == null) {
                this.selectionOverlay = new FormLayout(this.dialog, null, this.dialog);
                this.selectionOverlay.drawBorder = true;
                this.selectionOverlay.setClickable(false);
                this.selectionOverlay.setBackgroundColor(0);
                this.selectionOverlay.setBorderColor(this.selectionColor);
            } else {
                FormLayout parent = (FormLayout) this.selectionOverlay.getParent();
                if (parent != null) parent.removeView(this.selectionOverlay);
            }
        }

        // A row whose layout has not been created yet is left alone, since it has no view to
        // recolour.
        if (this.selectedIndex >= 0 && this.selectionMode == 3
                && this.records[this.selectedIndex].layout != null) {
            this.records[this.selectedIndex].layout.setBackgroundColor(this.backgroundColor);
        }

        int selected = this.selectedIndex;
        if (index >= this.recordCount.get()) this.selectedIndex = -1;
        else this.selectedIndex = index;

        if (this.selectedIndex >= 0) {
            if (wheelScroll) {
                try {
                    if (this.layoutTypes[this.dialog.coordIndex] == 2) {
                        android.support.v17.leanback.widget.HorizontalGridView rowGrid =
                                (android.support.v17.leanback.widget.HorizontalGridView) this.recyclerView;
                        if (rowGrid != null) {
                            // With a single record only the position is set; with more than one, a
                            // second call follows on the grid.
                            if (this.recordCount.get() > 1) {
                                rowGrid.setSelectedPosition(this.selectedIndex);
                                rowGrid.a(1, 0);
                            } else
                                rowGrid.setSelectedPosition(this.selectedIndex);
                        }
                    } else {
                        android.support.v17.leanback.widget.VerticalGridView columnGrid =
                                (android.support.v17.leanback.widget.VerticalGridView) this.recyclerView;
                        if (columnGrid != null) {
                            if (this.recordCount.get() > 1) {
                                columnGrid.setSelectedPosition(this.selectedIndex);
                                columnGrid.a(0, 1);
                            } else
                                columnGrid.setSelectedPosition(this.selectedIndex);
                        }
                    }
                } catch (Exception ex) {
                }
            }

            if (this.records[this.selectedIndex].layout != null) {
                if (this.selectionMode == 2) {
                    // The overlay takes the row's fixed size and is added as the last child, so it
                    // sits on top of the row's controls.
                    FormLayout formLayout = (FormLayout) this.records[this.selectedIndex].layout;
                    this.selectionOverlay.fixedWidth = formLayout.fixedWidth;
                    this.selectionOverlay.fixedHeight = formLayout.fixedHeight;
                    formLayout.addView(this.selectionOverlay,
                            formLayout.getChildCount(),
                            new AbsoluteLayout.LayoutParams(
                                    formLayout.fixedWidth,
                                    formLayout.fixedHeight,
                                    0, 0));
                } else if (this.selectionMode == 3) {
                    FormLayout formLayout = (FormLayout) this.records[this.selectedIndex].layout;
                    formLayout.setBackgroundColor(this.selectionColor);
                }
            }
        }

        if (this.selectedIndex != selected) {
            if (this.flagX6) {
                // A new Handler binds to the calling thread's looper, so the X6 actions are posted
                // to whichever thread called selectIndex.
                ActionExecutor worker = new ActionExecutor(new Handler(), dialog);
                worker.runAction(dialog.formId, tabOrder, "X6");
            }
        }
    }

    /**
     * Calls resetControls on every loaded, non-null record; it does nothing when no array exists.
     * reloadRecords and removeRecord call this only when the dialog was cancelled, before
     * resumeRecords.
     */
    public void pauseRecords() {
        if (this.records == null)
            return;
        int count = getRecordCount(), ii = 0;
        for (ii = 0; ii < count; ++ii) {
            if (this.records[ii] != null) this.records[ii].resetControls();
        }
    }

    /**
     * Calls finishControls on every loaded, non-null record. Clearing paths run it before the
     * array is dropped.
     */
    public void resumeRecords() {
        if (this.records == null)
            return;
        int count = getRecordCount(), ii = 0;
        for (ii = 0; ii < count; ++ii) {
            if (this.records[ii] != null) this.records[ii].finishControls();
        }
    }
}
