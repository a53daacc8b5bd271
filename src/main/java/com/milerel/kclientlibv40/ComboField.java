/*
 * Drives a form's drop-down answer field. loadAnswers fills the parallel answerLabels and
 * answerValues arrays from fixed answers, a table or SQL query, or a matching field in the parent
 * section's selected record, then installs a ComboAdapter on the UI thread. attachView creates or
 * adopts the spinner, reapplies the stored properties and installs listeners that write the
 * selected value to variables and run the form actions X2, X3 and X6; isAvailable saves the value
 * and detaches. The adapter reads answerCount, answerLabels and nothingSelected from this field,
 * and the blank row at index answerCount means no selection.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.util.StateSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;

import com.JOINRF.CODQTD.R;

public class ComboField extends FormControl {

    /**
     * Number of real answers, not counting the blank row; answerLabels and answerValues hold that
     * many entries at matching indexes, the label shown and the value stored.
     */
    int answerCount;
    String[] answerValues;
    String[] answerLabels;

    Typeface typeface;

    int styleFlags;
    /**
     * 2 reads answers from a table query and 3 from the SQL in sqlText; any other value uses only
     * fixed answers.
     */
    int answerSource;
    /**
     * 2 or 3 also reads the fixed answers stored for this field; 2 puts them before the query
     * rows, 3 after them.
     */
    int tableMode;
    String table1;
    String table2;
    String field2;
    String field1;
    /**
     * Exactly "2.4" builds the where and order clauses with buildSqlExpression; any other value
     * uses evaluateString.
     */
    String version;
    String whereClause;
    String orderClause;
    String tableName;
    String sqlText;
    /**
     * While true, the adapter adds a blank row at index answerCount, which the spinner shows as
     * the selection, and getText returns an empty value.
     */
    boolean nothingSelected;
    /**
     * Last selected position, or -1 for none. The listeners compare against it so that X6 runs
     * only when the position really changes.
     */
    int selectedIndex;
    boolean notifyOnFocus;
    boolean notifyOnBlur;
    boolean notifyOnChange;
    public FormSpinner view;
    ComboAdapter adapter;

    /**
     * Built once and kept, so later attaches reuse the decoded nine-patch states.
     */
    StateListDrawable backgroundDrawable;

    public ComboField() {
        this.answerCount = 0;
        this.answerValues = null;
        this.answerLabels = null;
        this.answerSource = 0;
        this.tableMode = 0;
        this.table1 = "";
        this.table2 = "";
        this.field2 = "";
        this.field1 = "";
        this.version = "";
        this.whereClause = "";
        this.orderClause = "";
        this.tableName = "";
        this.sqlText = "";
        this.nothingSelected = false;
        this.selectedIndex = -1;
        this.notifyOnFocus = true;
        this.notifyOnBlur = true;
        this.notifyOnChange = true;
        this.view = null;
        this.adapter = null;
        this.backgroundDrawable = null;
        this.alignment = 6;
        this.pageIndex = 0;
        // One rectangle for each layout, indexed by dialog.coordIndex.
        this.bounds = new IntRect[2];
        this.bounds[0] = new IntRect();
        this.bounds[1] = new IntRect();
        this.name = "";
    }

    @Override
    public boolean attachView(AbsoluteLayout parent, int id, Context ctx, View view) {
        if (view == null) {
            this.view = new FormSpinner(this.dialog, ctx);
            if (this.backgroundDrawable == null) {
                this.backgroundDrawable = new StateListDrawable();
                Resources r = this.view.getResources();
                Bitmap btnDropdownPressed = BitmapFactory.decodeResource(r, R.drawable.my_btn_dropdown_pressed);
                this.backgroundDrawable.addState(new int[] {16842919}, new NinePatchDrawable(r, new NinePatch(btnDropdownPressed, btnDropdownPressed.getNinePatchChunk(), null)));
                Bitmap btnDropdownSelected = BitmapFactory.decodeResource(r, R.drawable.my_btn_dropdown_selected);
                this.backgroundDrawable.addState(new int[] {16842913}, new NinePatchDrawable(r, new NinePatch(btnDropdownSelected, btnDropdownSelected.getNinePatchChunk(), null)));
                Bitmap btnDropdownDisabledFocused = BitmapFactory.decodeResource(r, R.drawable.my_btn_dropdown_disabled_focused);
                this.backgroundDrawable.addState(new int[] {16842908, -16842910}, new NinePatchDrawable(r, new NinePatch(btnDropdownDisabledFocused, btnDropdownDisabledFocused.getNinePatchChunk(), null)));
                Bitmap btnDropdownDisabled = BitmapFactory.decodeResource(r, R.drawable.my_btn_dropdown_disabled);
                this.backgroundDrawable.addState(new int[] {-16842910}, new NinePatchDrawable(r, new NinePatch(btnDropdownDisabled, btnDropdownDisabled.getNinePatchChunk(), null)));
                Bitmap btnDropdownNormal = BitmapFactory.decodeResource(r, R.drawable.my_btn_dropdown_normal);
                // StateListDrawable uses the first state that matches, so the wildcard normal
                // image must be added last.
                this.backgroundDrawable.addState(StateSet.WILD_CARD, new NinePatchDrawable(r, new NinePatch(btnDropdownNormal, btnDropdownNormal.getNinePatchChunk(), null)));
            }
            this.view.setBackgroundDrawable(this.backgroundDrawable);
            this.view.setPadding(5, 0, 33, 0);
        } else {
            this.view = (FormSpinner) view;
        }
        this.view.setFocusable(true);
        this.view.setFocusableInTouchMode(true);
        // These replay values kept in inherited fields, so a recreated spinner looks like the one
        // it replaces.
        setActive(this.enabled);
        setCaption(this.borderColor);
        setDisplayValue(this.fillColor);
        setFontSize(this.colIndex);
        setVisibleFlag(this.visible);
        refresh();
        setBorderStyle(this.borderStyle);
        // loadAnswers may have built the adapter before any spinner existed; notifyDataSetChanged
        // rebinds the rows with the colors just applied.
        if (this.adapter != null) {
            this.view.setAdapter(this.adapter);
            this.adapter.notifyDataSetChanged();
        }
        // label holds the value saved by isAvailable and is matched against answerValues; no match
        // selects the blank row.
        setDataValue(this.label);
        if (view == null) {
            // setViewId must come after the spinner exists because it calls setId on it.
            setViewId(id);
            parent.addView(createView(), id, new AbsoluteLayout.LayoutParams(this.dialog.scaleValueAt(this.bounds[this.dialog.coordIndex].getWidth(), 1), this.dialog.scaleValueAt(this.bounds[this.dialog.coordIndex].getHeight(), 2), this.dialog.scaleValueAt(this.bounds[this.dialog.coordIndex].getX(), 1), this.dialog.scaleValueAt(this.bounds[this.dialog.coordIndex].getY(), 2)));
        } else {
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) this.view.getLayoutParams();
            layoutParams.x = this.dialog.scaleValueAt(this.bounds[this.dialog.coordIndex].getX(), 1);
            layoutParams.y = this.dialog.scaleValueAt(this.bounds[this.dialog.coordIndex].getY(), 2);
            layoutParams.width = this.dialog.scaleValueAt(this.bounds[this.dialog.coordIndex].getWidth(), 1);
            layoutParams.height = this.dialog.scaleValueAt(this.bounds[this.dialog.coordIndex].getHeight(), 2);
            this.view.setLayoutParams(layoutParams);
        }
        this.view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                try {
                    // Returning false leaves the event to the spinner as well. performClick is
                    // skipped while the dialog has cancelRequested set, and any exception is
                    // dropped so a touch never fails.
                    if (!ComboField.this.dialog.cancelRequested && event.getAction() == 1) {
                        ComboField.this.view.performClick();
                    }
                } catch (Exception e) {
                }
                return false;
            }
        });
        // Installed only when one of the focus events is wanted; isAvailable removes it under the
        // same condition.
        if (this.notifyOnFocus || this.notifyOnBlur) {
            this.view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View vv, boolean hasFocus) {
                    if (hasFocus && ComboField.this.notifyOnFocus) {
                        new ActionExecutor(new Handler(), ComboField.this.dialog).runAction(ComboField.this.dialog.formId, ComboField.this.tabOrder, "X2");
                    }
                    if (!hasFocus && ComboField.this.notifyOnBlur) {
                        new ActionExecutor(new Handler(), ComboField.this.dialog).runAction(ComboField.this.dialog.formId, ComboField.this.tabOrder, "X3");
                    }
                }
            });
        }
        this.view.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View vv, int position, long id) {
                // The position past the answers is the blank row: it leaves nothingSelected as it
                // is and is reported as -1. Variables are written on every call, but X6 runs only
                // when the position differs from selectedIndex.
                if (position < ComboField.this.answerCount) {
                    ComboField.this.nothingSelected = false;
                } else if (position == ComboField.this.answerCount) {
                    // the extra blank entry stands for "no selection"
                    position = -1;
                }
                ComboField.this.notifyValueChanged(true);
                if (ComboField.this.selectedIndex != position) {
                    ComboField.this.selectedIndex = position;
                    if (ComboField.this.notifyOnChange) {
                        new ActionExecutor(new Handler(), ComboField.this.dialog).runAction(ComboField.this.dialog.formId, ComboField.this.tabOrder, "X6");
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Marks no selection and writes the empty value; X6 runs only if a position had
                // been selected before.
                ComboField.this.nothingSelected = true;
                ComboField.this.notifyValueChanged(true);
                if (ComboField.this.selectedIndex != -1) {
                    ComboField.this.selectedIndex = -1;
                    if (ComboField.this.notifyOnChange) {
                        new ActionExecutor(new Handler(), ComboField.this.dialog).runAction(ComboField.this.dialog.formId, ComboField.this.tabOrder, "X6");
                    }
                }
            }
        });
        return true;
    }

    /**
     * Detaches the field from its spinner. The current value is saved into label first, because
     * getText needs the view, and the listeners are removed so the old spinner can no longer call
     * back into this field.
     */
    @Override
    public boolean isAvailable() {
        this.label = getText();
        if (this.view != null) {
            this.view.setOnTouchListener(null);
            // Matches the condition under which attachView installed the focus listener.
            if (this.notifyOnFocus || this.notifyOnBlur) {
                this.view.setOnFocusChangeListener(null);
            }
            this.view.setOnItemSelectedListener(null);
        }
        this.view = null;
        return true;
    }

    @Override
    public void setFontSize(int value) {
        this.colIndex = value;
    }

    /**
     * The pattern lists the events to raise, separated by CDadosCarregados.STX and matched without
     * regard to case. All flags are cleared first, so an empty pattern raises nothing, and unknown
     * tokens are ignored.
     */
    @Override
    public void setPattern(String pattern) {
        this.notifyOnFocus = false;
        this.notifyOnBlur = false;
        this.notifyOnChange = false;
        CMyToken tok = new CMyToken(pattern, CDadosCarregados.STX);
        while (tok.HasTokens()) {
            String event = tok.GetNextToken();
            if (event.equalsIgnoreCase("X2")) {
                this.notifyOnFocus = true;
            } else if (event.equalsIgnoreCase("X3")) {
                this.notifyOnBlur = true;
            } else if (event.equalsIgnoreCase("X6")) {
                this.notifyOnChange = true;
            }
        }
    }

    @Override
    public void setVisibleFlag(boolean b) {
        if (this.view != null) {
            this.view.setEnabled(b);
        }
        this.visible = b;
    }

    @Override
    public void setBorderStyle(FormControl.BorderStyle bs) {
        this.borderStyle = bs;
    }

    @Override
    public void setCaption(String color) {
        this.borderColor = color;
        if (this.view != null && this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setDisplayValue(String color) {
        this.fillColor = color;
        if (CUtil.StringToInt(color) >= 0 && this.view != null) {
            this.view.getBackground().setColorFilter(CUtil.parseColor(color), PorterDuff.Mode.MULTIPLY);
        }
    }

    @Override
    public void refresh() {
        this.styleFlags = 0;
        if (this.fontSize == 1 || this.fontSize == 4 || this.fontSize == 5 || this.fontSize == 6) {
            this.styleFlags |= 1;
        }
        if (this.fontSize == 3 || this.fontSize == 4 || this.fontSize == 6 || this.fontSize == 7) {
            this.styleFlags |= 2;
        }
        this.typeface = CUtil.createTypeface(this.value, this.fontSize);
    }

    /**
     * Installs, on the UI thread, an adapter with a single blank label. getCount still follows
     * answerCount, so the spinner shows one blank row while nothingSelected is set and none
     * otherwise. nothingSelected and selectedIndex are left unchanged. Used when there are no
     * answers and on each error path of loadAnswers.
     */
    void runPolling() {
        CUtil.runOnUiThread(true, this.dialog.uiHandler, new Refreshable() {
            @Override
            public void refresh() {
                String[] labels = {""};
                ComboField.this.adapter = new ComboAdapter(ComboField.this, ComboField.this.dialog, android.R.layout.simple_spinner_item, labels);
                ComboField.this.adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                if (ComboField.this.view != null) {
                    ComboField.this.view.setAdapter(ComboField.this.adapter);
                }
            }
        });
    }

    /**
     * Copies the answers of the field with the same tabOrder from the record selected in the
     * parent section. Here the section's selected index is one-based, so 0 means no record and
     * index 3 reads record 2. Returns true once a matching field is found, even with zero answers,
     * so loadAnswers then skips the database. Returns false when there is no parent, no selected
     * record or no match. New arrays are made so the two fields do not share them.
     */
    boolean loadAnswersFromParent() {
        if (this.page.parentSection != null) {
            int index = this.page.parentSection.getSelectedIndex();
            if (index > 0) {
                PageLayout rec = this.page.parentSection.getRecord(index - 1);
                if (rec != null) {
                    int ncomboboxes = rec.dateCount;
                    ComboField[] cb = rec.dateControls;
                    for (int i = 0; i < ncomboboxes; i++) {
                        if (cb[i].tabOrder == this.tabOrder) {
                            this.answerCount = cb[i].answerCount;
                            this.answerValues = null;
                            this.answerLabels = null;
                            if (this.answerCount > 0) {
                                this.answerValues = new String[this.answerCount];
                                this.answerLabels = new String[this.answerCount];
                            }
                            for (int j = 0; j < this.answerCount; j++) {
                                this.answerLabels[j] = cb[i].answerLabels[j];
                                this.answerValues[j] = cb[i].answerValues[j];
                            }
                            if (this.answerCount == 0) {
                                runPolling();
                            } else {
                                // Same setup as the end of loadAnswers: the field starts with no
                                // selection, showing the blank row.
                                CUtil.runOnUiThread(true, this.dialog.uiHandler, new Refreshable() {
                                    @Override
                                    public void refresh() {
                                        ComboField.this.adapter = new ComboAdapter(ComboField.this, ComboField.this.dialog, R.layout.spinner_item, ComboField.this.answerLabels);
                                        ComboField.this.adapter.setDropDownViewResource(R.layout.spinner_item);
                                        ComboField.this.nothingSelected = true;
                                        ComboField.this.selectedIndex = -1;
                                        if (ComboField.this.view != null) {
                                            ComboField.this.view.setAdapter(ComboField.this.adapter);
                                            ComboField.this.view.setSelection(ComboField.this.answerCount, false);
                                        }
                                    }
                                });
                            }
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reloads answers and returns "" on success or an error text. Fixed answers come from the
     * form's answer table when tableMode is 2 or 3, and query rows from the source chosen by
     * answerSource are added to the same arrays. Every error path frees rsTmp and installs the
     * blank adapter through runPolling before returning.
     */
    String loadAnswers() {
        this.answerCount = 0;
        // Only a selectable field may copy its answers from the parent section.
        if (this.selectable && loadAnswersFromParent()) {
            return "";
        }
        // The evaluator receives these variables, including the project variable arrays for
        // dbPrefix, when expanding the where, order and SQL text.
        TempVars variables = new TempVars();
        variables.errorState = new TextOptions();
        variables.errorState.maxLength = 0;
        variables.errorState.align = 0;
        variables.errorState.prefix = "";
        variables.errorState.suffix = "";
        variables.recordCount = new IntHolder(0);
        variables.popup = new IntHolder(0);
        variables.subProjectPrefix = this.dialog.dbPrefix;
        VariableList projectVars = new VariableList(null);
        BarCanvas projectStringVars = new BarCanvas(null);
        CDadosCarregados.lookupVariableArrays(this.dialog.dbPrefix, projectVars, projectStringVars);
        variables.variaveisProject = projectVars.value;
        variables.variaveisStringProject = projectStringVars.value;
        DbCursor rsTmp = new DbCursor(CDadosCarregados.mainDatabase);
        OdbcConnection dat = new OdbcConnection();
        ExpressionEvaluator cState = new ExpressionEvaluator(this.dialog);
        if (this.tableMode == 2 || this.tableMode == 3) {
            // Fixed answers for this form and field, in position order; readRows takes column 1 as
            // the label and column 0 as the value.
            if (!rsTmp.execute("Select PGRRSP, PGRSCR, PGRPOS From " + this.dialog.dbPrefix + "MFPGR Where PGRIDJ = " + this.dialog.formId + " And PGRIDC = " + CUtil.LongToString(this.tabOrder) + " Order By PGRPOS")) {
                rsTmp.freeTable();
                runPolling();
                return "Error reading possible answers from the Data Base!\r\n" + rsTmp.errorMessage;
            }
            // Counting the fixed rows first lets the query count be added to it below.
            this.answerCount = rsTmp.getRowCount();
        }
        // With no query source only fixed answers load; if tableMode is neither 2 nor 3,
        // answerCount stays 0 and the blank adapter is installed.
        if (this.answerSource != 2 && this.answerSource != 3) {
            if (this.tableMode == 2 || this.tableMode == 3) {
                if (this.answerCount > 0) {
                    this.answerValues = new String[this.answerCount];
                    this.answerLabels = new String[this.answerCount];
                }
                IntHolder theRecord = new IntHolder(0);
                readRows(rsTmp, theRecord);
            }
        } else {
            boolean hasSecondField = true;
            boolean loaded;
            boolean bSuccess;
            // A table query loads its connection settings by dbPrefix and tableName, and free SQL
            // by table2 and table1.
            if (this.answerSource == 2) {
                loaded = dat.loadOdbcConfig(this.dialog.dbPrefix, "", this.tableName, true);
            } else {
                loaded = dat.loadOdbcConfig(this.table2, this.table1, "", true);
            }
            if (!loaded) {
                rsTmp.freeTable();
                runPolling();
                return "Error reading the tables from the Data Base!\r\n" + dat.errorMessage;
            }
            if (this.answerSource == 2) {
                // Without field2, one column serves as both label and value.
                hasSecondField = !this.field2.equals("");
                String sql = "";
                // With useAutoQuery, field and table names are wrapped in double quotes. For
                // example, field1 COD, field2 NAME, tableName T, an empty tablePrefix and neither
                // flag give Select COD, NAME From T.
                if (dat.useAutoQuery) {
                    if (hasSecondField) {
                        sql = sql + "Select \"" + this.field1 + "\", \"" + this.field2 + "\" ";
                    } else {
                        sql = sql + "Select \"" + this.field1 + "\" ";
                    }
                } else if (hasSecondField) {
                    sql = sql + "Select " + this.field1 + ", " + this.field2 + " ";
                } else {
                    sql = sql + "Select " + this.field1 + " ";
                }
                if (dat.useAutoQuery) {
                    sql = sql + "From " + dat.tablePrefix + "\"" + this.tableName + "\"";
                } else {
                    sql = sql + "From " + dat.tablePrefix + this.tableName;
                }
                if (dat.noLock) {
                    sql = sql + " (nolock)";
                }
                StringHolder sqlText = new StringHolder("");
                // buildSqlExpression may rewrite sqlText.value, the select built so far, so sql2
                // is read back after both calls. A where result that begins with ORDER BY or GROUP
                // BY, with one or two spaces, is appended as it is rather than after Where, so
                // "order by NAME" yields "... From T order by NAME".
                if (this.version.equals("2.4")) {
                    sqlText.value = sql;
                    String sOrderBy = cState.buildSqlExpression(this.orderClause, sqlText, dat.useAutoQuery, dat.noLock, dat.tablePrefix, variables);
                    String sWhere = cState.buildSqlExpression(this.whereClause, sqlText, dat.useAutoQuery, dat.noLock, dat.tablePrefix, variables);
                    String sql2 = sqlText.value;
                    if (!sWhere.equals("")) {
                        String sWhereTmp = sWhere.trim();
                        if (CUtil.left(sWhereTmp, 8).equalsIgnoreCase("ORDER BY") || CUtil.left(sWhereTmp, 8).equalsIgnoreCase("GROUP BY") || CUtil.left(sWhereTmp, 9).equalsIgnoreCase("ORDER  BY") || CUtil.left(sWhereTmp, 9).equalsIgnoreCase("GROUP  BY")) {
                            sql2 = sql2 + " " + sWhereTmp;
                        } else {
                            sql2 = sql2 + " Where " + sWhereTmp;
                        }
                    }
                    if (!sOrderBy.equals("")) {
                        sql2 = sql2 + " Order By " + sOrderBy.trim();
                    }
                    sql = sql2;
                } else {
                    if (!this.whereClause.equals("")) {
                        sqlText.value = sql;
                        // evaluateString may also rewrite the select through sqlText; the order
                        // clause is evaluated separately, without it.
                        String sWhere2 = cState.evaluateString(this.whereClause, variables, 1, 1, sqlText, dat.useAutoQuery, dat.noLock, dat.tablePrefix, null, 0, null, 0);
                        String sql3 = sqlText.value;
                        if (!sWhere2.equals("")) {
                            sql3 = sql3 + " Where " + sWhere2;
                        }
                        sql = sql3;
                    }
                    if (!this.orderClause.equals("")) {
                        String sOrderBy2 = cState.evaluateString(this.orderClause, variables, 1, 1, null, true, false, "", null, 0, null, 0);
                        if (!sOrderBy2.equals("")) {
                            sql = sql + " Order By " + sOrderBy2;
                        }
                    }
                }
                bSuccess = dat.executeQuery(sql);
            } else {
                // hasSecondField stays true here, so the free SQL must return the label in its
                // first column and the value in its second.
                bSuccess = dat.executeQuery(cState.evaluateString(this.sqlText, variables, 1, 1, null, true, false, "", null, 0, null, 0));
            }
            if (bSuccess) {
                // Adds to the fixed count, so the arrays hold both kinds. For example, 2 fixed
                // rows and 5 query rows give 7 entries. With tableMode 2 the fixed rows take
                // indexes 0 and 1 and the query rows 2 to 6; with tableMode 3 the query rows take
                // 0 to 4 and the fixed rows 5 and 6.
                this.answerCount += dat.getRecordCount();
                if (this.answerCount > 0) {
                    this.answerValues = new String[this.answerCount];
                    this.answerLabels = new String[this.answerCount];
                }
                int i = 0;
                IntHolder theRecord = new IntHolder(0);
                // fixed answers come before the query rows
                if (this.tableMode == 2) {
                    readRows(rsTmp, theRecord);
                    i = theRecord.value;
                }
                dat.isEmpty();
                while (!dat.isEnd()) {
                    this.answerLabels[i] = dat.getColumnValue(0);
                    if (hasSecondField) {
                        this.answerValues[i] = dat.getColumnValue(1);
                    } else {
                        this.answerValues[i] = dat.getColumnValue(0);
                    }
                    i++;
                    dat.isBeginning();
                }
                // fixed answers come after the query rows
                if (this.tableMode == 3) {
                    theRecord.value = i;
                    readRows(rsTmp, theRecord);
                }
                dat.disconnect();
            } else {
                rsTmp.freeTable();
                dat.disconnect();
                runPolling();
                return "Error filling a combo box!\r\n" + dat.errorMessage;
            }
        }
        // A new adapter starts with no selection: nothingSelected makes row answerCount the blank
        // row, and the spinner moves to it without animation.
        if (this.answerCount > 0) {
            CUtil.runOnUiThread(true, this.dialog.uiHandler, new Refreshable() {
                @Override
                public void refresh() {
                    ComboField.this.adapter = new ComboAdapter(ComboField.this, ComboField.this.dialog, R.layout.spinner_item, ComboField.this.answerLabels);
                    ComboField.this.adapter.setDropDownViewResource(R.layout.spinner_item);
                    ComboField.this.nothingSelected = true;
                    ComboField.this.selectedIndex = -1;
                    if (ComboField.this.view != null) {
                        ComboField.this.view.setAdapter(ComboField.this.adapter);
                        ComboField.this.view.setSelection(ComboField.this.answerCount, false);
                    }
                }
            });
        } else {
            runPolling();
        }
        rsTmp.freeTable();
        return "";
    }

    /**
     * Rewinds rsTmp and writes each row at intRecord.value onward, leaving intRecord at the next
     * free index; the arrays must already have room for every row.
     */
    void readRows(DbCursor rsTmp, IntHolder intRecord) {
        rsTmp.moveToFirst();
        while (!rsTmp.isAtEnd()) {
            this.answerLabels[intRecord.value] = rsTmp.getString(1);
            this.answerValues[intRecord.value] = rsTmp.getString(0);
            intRecord.value++;
            rsTmp.moveNext();
        }
    }

    @Override
    public void setFormat(String format) {
        this.hint = format;
    }

    @Override
    public String getDisplayText() {
        if (this.view != null) {
            IntHolder selpos = new IntHolder(0);
            selpos.value = getSelectedPosition();
            if (selpos.value < 0 || this.nothingSelected) {
                this.hint = "";
            } else if (this.answerCount == 0 || this.answerLabels == null) {
                this.hint = "";
            } else {
                this.hint = this.answerLabels[selpos.value];
            }
        }
        return this.hint;
    }

    @Override
    public void setDataValue(String value) {
        for (int i = 0; i < this.answerCount; i++) {
            if (this.answerValues[i].equals(value)) {
                setSelectedPosition(i);
                return;
            }
        }
        setSelectedPosition(-1);
    }

    /**
     * Takes a one-based index. With answerCount 3, selectIndex(3) selects position 2,
     * selectIndex(0) clears the selection, and 4 or a negative index is ignored.
     */
    public void selectIndex(int index) {
        if (index > this.answerCount || index < 0) {
            return;
        }
        setSelectedPosition(index - 1);
    }

    @Override
    public String getText() {
        final IntHolder holder = new IntHolder(-1);
        if (!this.nothingSelected) {
            CUtil.runOnUiThread(true, this.dialog.uiHandler, new Refreshable() {
                @Override
                public void refresh() {
                    if (ComboField.this.view != null) {
                        holder.value = ComboField.this.view.getSelectedItemPosition();
                    }
                }
            });
        }
        if (holder.value == -1 || this.nothingSelected) {
            if (this.type != 2) {
                return "";
            }
            return "0";
        } else if (this.answerCount == 0 || this.answerValues == null) {
            return "";
        } else {
            return this.answerValues[holder.value];
        }
    }

    /**
     * Writes getText to variables. A startPos from 0 to 999 selects one written without a dialog,
     * an endPos from 0 to 99 selects one written with this dialog, and an index outside those
     * ranges skips that write.
     */
    void notifyValueChanged(boolean allowCopy) {
        if (this.startPos >= 0 && this.startPos < 1000) {
            CDadosCarregados.setVariableValue(null, null, this.startPos, getText(), true, this.type != 2, this.dialog.dbPrefix);
        }
        if (this.endPos >= 0 && this.endPos < 100) {
            CDadosCarregados.setVariableValue(this.dialog, null, this.endPos, getText(), true, this.type != 2, this.dialog.dbPrefix);
        }
    }

    /**
     * Returns -1 with no selection or no spinner; otherwise returns the spinner's position, read
     * on the UI thread.
     */
    int getSelectedPosition() {
        if (this.nothingSelected) {
            return -1;
        }
        final IntHolder holder = new IntHolder(-1);
        if (this.view != null) {
            CUtil.runOnUiThread(true, this.dialog.uiHandler, new Refreshable() {
                @Override
                public void refresh() {
                    holder.value = ComboField.this.view.getSelectedItemPosition();
                }
            });
        }
        return holder.value;
    }

    /**
     * Runs on the UI thread; -1 means no selection and moves the spinner to the blank row at
     * answerCount. selectedIndex is set before setSelection, so if the spinner then reports the
     * selection, onItemSelected sees no change and runs no X6, though variables are written both
     * here and there.
     */
    private void setSelectedPosition(final int position) {
        CUtil.runOnUiThread(true, this.dialog.uiHandler, new Refreshable() {
            @Override
            public void refresh() {
                boolean wasNothingSelected = ComboField.this.nothingSelected;
                ComboField.this.selectedIndex = position;
                if (position == -1) {
                    ComboField.this.nothingSelected = true;
                    if (ComboField.this.view != null) {
                        ComboField.this.view.setSelection(ComboField.this.answerCount, false);
                    }
                } else {
                    ComboField.this.nothingSelected = false;
                    if (ComboField.this.view != null) {
                        ComboField.this.view.setSelection(position, false);
                    }
                }
                // getCount grows or shrinks by the blank row when nothingSelected flips, so the
                // adapter must be told.
                if (wasNothingSelected != ComboField.this.nothingSelected && ComboField.this.view != null && ComboField.this.adapter != null) {
                    ComboField.this.adapter.notifyDataSetChanged();
                }
                ComboField.this.notifyValueChanged(true);
            }
        });
    }

    @Override
    public void setEnabledFlag(boolean bEnabled) {
        if (this.view != null) {
            this.view.setVisibility(bEnabled ? 0 : 4/*View.INVISIBLE*/);
        }
        this.page.linkFocusOrder();
    }

    @Override
    public View createView() {
        return this.view;
    }

    @Override
    public void reset() {
        if (this.view != null) {
            refresh();
            int i = this.dialog.coordIndex;
            this.view.setLayoutParams(new AbsoluteLayout.LayoutParams(this.dialog.scaleValueAt(this.bounds[i].getWidth(), 1), this.dialog.scaleValueAt(this.bounds[i].getHeight(), 2), this.dialog.scaleValueAt(this.bounds[i].getLeft(), 1), this.dialog.scaleValueAt(this.bounds[i].getTop(), 2)));
        }
    }

    /**
     * This and the next three setters write left, top, width and height for the current layout. In
     * layout 1 with zoomLevel 2, the value is converted first.
     */
    @Override
    public void setZOrder(int order) {
        if (this.dialog.coordIndex == 1 && CDadosCarregados.zoomLevel == 2) {
            order = this.dialog.scaleX(order);
        }
        // bounds keeps unscaled values. scaleValueAt converts them, with 1 used for horizontal
        // values and 2 for vertical ones throughout.
        this.bounds[this.dialog.coordIndex].setLeft(order);
        if (this.view != null) {
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) this.view.getLayoutParams();
            layoutParams.x = this.dialog.scaleValueAt(order, 1);
            this.view.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void setAlignment(int align) {
        if (this.dialog.coordIndex == 1 && CDadosCarregados.zoomLevel == 2) {
            align = this.dialog.scaleY(align);
        }
        this.bounds[this.dialog.coordIndex].setTop(align);
        if (this.view != null) {
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) this.view.getLayoutParams();
            layoutParams.y = this.dialog.scaleValueAt(align, 2);
            this.view.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void setMaxLength(int length) {
        if (this.dialog.coordIndex == 1 && CDadosCarregados.zoomLevel == 2) {
            length = this.dialog.scaleX(length);
        }
        this.bounds[this.dialog.coordIndex].setWidth(length);
        if (this.view != null) {
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) this.view.getLayoutParams();
            layoutParams.width = this.dialog.scaleValueAt(length, 1);
            this.view.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void setRowHeight(int height) {
        if (this.dialog.coordIndex == 1 && CDadosCarregados.zoomLevel == 2) {
            height = this.dialog.scaleY(height);
        }
        this.bounds[this.dialog.coordIndex].setHeight(height);
        if (this.view != null) {
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) this.view.getLayoutParams();
            layoutParams.height = this.dialog.scaleValueAt(height, 2);
            this.view.setLayoutParams(layoutParams);
        }
    }

    @Override
    public int getMaxLength() {
        return this.bounds[this.dialog.coordIndex].getLeft();
    }

    @Override
    public int getRowHeight() {
        return this.bounds[this.dialog.coordIndex].getTop();
    }

    @Override
    public int getSelectionStart() {
        return this.bounds[this.dialog.coordIndex].getWidth();
    }

    @Override
    public int getSelectionEnd() {
        return this.bounds[this.dialog.coordIndex].getHeight();
    }

    @Override
    public int getRepeatCount() {
        return this.answerCount;
    }

    /**
     * Also records the id in maxLength; the spinner must already exist.
     */
    public void setViewId(int id) {
        this.maxLength = id;
        this.view.setId(id);
    }
}
