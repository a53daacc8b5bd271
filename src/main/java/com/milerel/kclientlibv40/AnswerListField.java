/*
 * Shows a list of key/label options in an Android ListView on a form, loads them from the MFPGR
 * table and optionally an ODBC query, and turns taps, focus changes and selection changes into the
 * form's X-coded actions. The shared state is optionValues, optionLabels, optionCount and
 * selectedIndex: loaders and row edits rewrite it, AnswerListAdapter draws from it, and getText
 * and fireChange publish the selected key. attachView binds the view and listeners, and
 * isAvailable saves the key into label and unbinds them. pendingChanges counts programmatic
 * changes whose X6 action a later user change skips.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.concurrent.atomic.AtomicInteger;

//---------------------------------------------------------------------

public class AnswerListField extends FormControl {

  //Data Source
  int optionCount = 0;                     //Number of loaded option values
  /**
   * optionValues and optionLabels are parallel, so index i holds a key and its label. Only the
   * first optionCount entries are in use, because deleteRow lowers the count without shrinking the
   * arrays.
   */
  String[] optionValues = null;            //Variable array with option values (Keys)
  String[] optionLabels = null;            //Variable array with option labels (values)
  int sourceType = 0;                      //Where the data is retrieved from (2 = Pre defined, 3 = Group)
  /**
   * Any value other than 2 or 3 makes loadOptions fill the list from MFPGR rows alone.
   */
  int queryMode = 0;                       //2 = Override query, 3 = Group query

  //Group query
  String tableName = "";
  String tableAlias = "";

  //Override query
  String valueColumn = "";
  /**
   * keyColumn is selected first and becomes each row's label. A non-empty valueColumn is selected
   * second and becomes the key; an empty one makes column 0 serve as both.
   */
  String keyColumn = "";
  String versionText = "";                 //"2.4" builds each clause separately
  String whereClause = "";                 //WHERE clause
  String orderClause = "";                 //ORDER BY clause
  /**
   * An override query uses tableSuffix both to load its connection settings and as the table in
   * its From clause.
   */
  String tableSuffix = "";

  //Group query
  String comboSql = "";                    //An SQL statement to fill the list

  /**
   * -1 means no selection; getText then returns an empty string, or 0 when type is 2.
   */
  int selectedIndex = -1;

  int backgroundColor = 0;                 //Background color
  AtomicInteger pendingChanges = new AtomicInteger(0);      //Programmatic changes for which the X6 event is skipped
  ClickableListView listView = null;       //Associated Android list view
  AnswerListAdapter adapter = null;        //Adapter to provide data to list view

    //Custom list view (color) properties
    boolean useCustomColors = false;       //Should we use the colors below
    int evenRowColor = 0;                  //Even row background
    int oddRowColor = 0;                   //Odd row background
    int selectedBackColor = 0;             //Selected row background
    int selectedTextColor = 0;             //Selected row text

    int rowHeight = 0;                     //Row height (0 = auto)
    boolean multiLine = false;             //Word wrap (only applies with custom colors)

    //Events
    boolean singleTapEnabled = true;       //X1
    /**
     * All six flags start true; setPattern clears them and turns back on only the ones named in
     * its event list.
     */
    boolean focusEnabled = true;           //X2
    boolean blurEnabled = true;            //X3
    boolean changeEnabled = true;          //X6
    boolean doubleTapEnabled = true;       //X7
    boolean longPressEnabled = true;       //X18

  public AnswerListField() {

    alignment = 0x08;

    pageIndex = 0;
    bounds = new IntRect[2];
    bounds[0] = new IntRect();
    bounds[1] = new IntRect();
    name = "";

  }

  //-------------------------------------------------------------------

  @Override
  public boolean attachView(AbsoluteLayout absLayout, int index, Context context, View view) {

    // A null view creates a new list. Otherwise the given view is reused, and below only its
    // layout parameters are updated.
    if(view == null) {  //New

      listView = new ClickableListView(this, context);

    } else {  //Reload

      listView = (ClickableListView)view;  //Associated Android list view control

    }

    //Configure list view
    listView.setFocusable(true);
    listView.setFocusableInTouchMode(true);
    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

    // Each stored property is pushed back through its setter so that the view, new or reused,
    // matches the field. refresh must build typeface and styleFlags before the adapter draws rows
    // with them.
    setActive(enabled);
    setFontSize(colIndex);
    setCaption(borderColor);
    setDisplayValue(fillColor);
    setVisibleFlag(visible);
    refresh();
    setBorderStyle(borderStyle);
    adapter = new AnswerListAdapter(this);
    listView.setAdapter(adapter);
    adapter.notifyDataSetChanged();
    // label holds the key saved by isAvailable or set earlier. setDataValue selects the row with
    // that key and leaves the selection unchanged when no row matches.
    setDataValue(label);          //Set selected index

    if(view == null) { //New

      //Set id and position
      setViewId(index);
      // createView returns listView, so the id from setViewId is in place before the view is
      // added. The second argument to scaleValueAt is 1 for horizontal values and 2 for vertical
      // ones.
      absLayout.addView(createView(), index, new AbsoluteLayout.LayoutParams(
        dialog.scaleValueAt(bounds[dialog.coordIndex].getWidth(), 1),
        dialog.scaleValueAt(bounds[dialog.coordIndex].getHeight(), 2),
        dialog.scaleValueAt(bounds[dialog.coordIndex].getLeft(), 1),
        dialog.scaleValueAt(bounds[dialog.coordIndex].getTop(), 2)));

    } else { //Reload

      AbsoluteLayout.LayoutParams absParams = (AbsoluteLayout.LayoutParams)listView.getLayoutParams();

      absParams.x = dialog.scaleValueAt(bounds[dialog.coordIndex].getLeft(), 1);
      absParams.y = dialog.scaleValueAt(bounds[dialog.coordIndex].getTop(), 2);
      absParams.width = dialog.scaleValueAt(bounds[dialog.coordIndex].getWidth(), 1);
      absParams.height = dialog.scaleValueAt(bounds[dialog.coordIndex].getHeight(), 2);

      listView.setLayoutParams(absParams);

    }

    // The focus listener is installed only when X2 or X3 is enabled. Gaining focus runs X2 and
    // losing it runs X3, both for this control's tabOrder.
    if((focusEnabled) || (blurEnabled)) listView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

      @Override
      public void onFocusChange(View v, boolean hasFocus) {

        if((hasFocus) && (focusEnabled)) {

          ActionExecutor vu = new ActionExecutor(new Handler(), dialog);
          vu.runAction(dialog.formId, tabOrder, "X2");

        }

        if((!hasFocus) && (blurEnabled)) {

          ActionExecutor vu = new ActionExecutor(new Handler(), dialog);
          vu.runAction(dialog.formId, tabOrder, "X3");

        }

      }

    });

    if((doubleTapEnabled) || (singleTapEnabled) || (longPressEnabled)) {

      // onDown returns true so that the detector goes on to report taps, double taps and long
      // presses for the same gesture.
      final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {

          return true;

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

          if(singleTapEnabled) {

            // pointToPosition turns the touch point into a row index. A tap outside every row runs
            // X1 without changing the selection; double tap and long press below follow the same
            // pattern.
            int position = listView.pointToPosition((int)e.getX(), (int)e.getY());

            if(position != AdapterView.INVALID_POSITION) {

              selectPosition(position, "X1");

            } else {

              ActionExecutor vu = new ActionExecutor(new Handler(), dialog);
              vu.runAction(dialog.formId, tabOrder, "X1");

            }

            return(true);

          }

          return(false);

        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {

          if(doubleTapEnabled) {

            int position = listView.pointToPosition((int)e.getX(), (int)e.getY());

            if(position != AdapterView.INVALID_POSITION) {

              selectPosition(position, "X7");

            } else {

              ActionExecutor vu = new ActionExecutor(new Handler(), dialog);
              vu.runAction(dialog.formId, tabOrder, "X7");

            }

            return(true);

          }

          return(false);

        }

        @Override
        public void onLongPress(MotionEvent e) {

          // The parent section's record for this page is selected first, even when X18 is
          // disabled.
          if(page.parentSection != null) page.parentSection.selectRecord(page, false);

          if(longPressEnabled) {

            int position = listView.pointToPosition((int)e.getX(), (int)e.getY());

            if(position != AdapterView.INVALID_POSITION) {

              selectPosition(position, "X18");

            } else {

              ActionExecutor vu = new ActionExecutor(new Handler(), dialog);
              vu.runAction(dialog.formId, tabOrder, "X18");

            }

          }

        }

      });

      // onTouch returns the detector's result, so events that the detector reports as handled do
      // not reach the list view's own touch handling.
      listView.setOnTouchListener(new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

          return gestureDetector.onTouchEvent(event);

        }

      });

    }

    return(true);

  }

  //-------------------------------------------------------------------

  @Override
  public boolean isAvailable() { //Detach this control from the list view

    // The selected key is saved into label before the view is dropped, so the next attachView can
    // reselect it through setDataValue.
    label = getText();

    if(listView != null) {

      // Listeners are cleared under the same flags that installed them in attachView.
      if((focusEnabled) || (blurEnabled)) listView.setOnFocusChangeListener(null);

      if((doubleTapEnabled) || (singleTapEnabled) || (longPressEnabled)) listView.setOnTouchListener(null);

    }

    listView = null;

    return(true);

  }

  //-------------------------------------------------------------------

  public void setColors(boolean useCustomColors, int rowHeight, int evenRowColor, int oddRowColor, int selectedBackColor, int selectedTextColor, boolean multiLine) {

    //Custom list view (color) properties
    this.useCustomColors = useCustomColors;
    this.evenRowColor = evenRowColor;
    this.oddRowColor = oddRowColor;
    this.selectedBackColor = selectedBackColor;
    this.selectedTextColor = selectedTextColor;

    // rowHeight is scaled vertically and stored only when custom colors are on and the value is
    // positive; otherwise the previous value stays. Only in that case is dialog dereferenced.
    if((this.useCustomColors) && (rowHeight > 0)) this.rowHeight = dialog.scaleValueAt(rowHeight, 2);
    this.multiLine = multiLine;

  }

  //-------------------------------------------------------------------

  @Override
  public void setEnabledFlag(boolean visible) {                  //Visible setter

    // The parameter sets visibility: false makes the list invisible but keeps its layout space.
    // linkFocusOrder runs even when no view is attached.
    if(listView != null) listView.setVisibility(((visible) ? View.VISIBLE : View.INVISIBLE)); //Use visibility instead of view group add/remove
    page.linkFocusOrder();

  }

  //-------------------------------------------------------------------

  @Override
  public void setFontSize(int colIndex) {

    this.colIndex = colIndex;

  }

  //-------------------------------------------------------------------

  void selectPosition(int position, String token) {

    // The gesture handlers call this with the tapped row and its action token. previous lets X6
    // run only when the row actually changes.
    int previous = selectedIndex;

    selectedIndex = position;
    if(adapter != null) adapter.notifyDataSetChanged();

    fireChange(true);

    boolean fireX6 = false;
    if((changeEnabled) && (previous != position)) {

      // Each pending programmatic change absorbs one user change: the counter is decremented and
      // X6 is skipped. Example: after loadOptions raises the counter to 1, the first tap onto a
      // different row runs only its own token, and the next such tap also runs X6.
      if(pendingChanges.get() <= 0) {

        fireX6 = true;

        ActionExecutor vu = new ActionExecutor(new Handler(), dialog);

        if(token.equals("")) {

          vu.runAction(dialog.formId, tabOrder, "X6");

        } else {

          // With a token, X6 and the token both go to runActionWithFallback, and the token is not
          // run again below.
          vu.runActionWithFallback(dialog.formId, tabOrder, "X6", token);

        }

      } else {

        pendingChanges.decrementAndGet();
        fireX6 = false;

      }

    }

    // The token runs alone when the row did not change, X6 is disabled, or a pending change
    // absorbed X6. Example: tapping the already selected row with X1 runs only X1.
    if((!fireX6) && (!token.equals(""))) {

      ActionExecutor vu = new ActionExecutor(new Handler(), dialog);
      vu.runAction(dialog.formId, tabOrder, token);

    }

  }

//-------------------------------------------------------------------

  @Override
  public void setPattern(String events) {  //Events setter

    // Every event flag is cleared first, so an event missing from the list stays disabled.
    singleTapEnabled = false;
    focusEnabled = false;
    blurEnabled = false;
    changeEnabled = false;
    doubleTapEnabled = false;
    longPressEnabled = false;

    // Tokens are split on CDadosCarregados.STX and compared ignoring case, and unknown tokens are
    // ignored. Example: X1 followed by x6 enables single tap and change only.
    CMyToken tokenizer = new CMyToken(events, CDadosCarregados.STX);
    String event;

    while(tokenizer.HasTokens()) {

      event = tokenizer.GetNextToken();

      if(event.equalsIgnoreCase("X1")) singleTapEnabled = true;
      else if(event.equalsIgnoreCase("X2")) focusEnabled = true;
      else if(event.equalsIgnoreCase("X3")) blurEnabled = true;
      else if(event.equalsIgnoreCase("X6")) changeEnabled = true;
      else if(event.equalsIgnoreCase("X7")) doubleTapEnabled = true;
      else if(event.equalsIgnoreCase("X18")) longPressEnabled = true;

    }

  }

//-------------------------------------------------------------------

  @Override
  public void setVisibleFlag(boolean enabled) {                //Enabled setter

    // The parameter is stored in visible and enables or disables the list view, so a disabled list
    // is still shown.
    this.visible = enabled;

    if(listView != null) listView.setEnabled(enabled);

  }

  //-------------------------------------------------------------------

  @Override
  public void setBorderStyle(FormControl.BorderStyle border) {  //Border style setter

    borderStyle = border;

    if(listView != null) {

      // Only STANDARD turns on drawBorder and gives padding of 1 on each side; any other style
      // clears both. invalidate then redraws with the new setting.
      listView.drawBorder = (borderStyle == FormControl.BorderStyle.STANDARD);
      if(borderStyle == FormControl.BorderStyle.STANDARD) listView.setPadding(1, 1, 1, 1); else listView.setPadding(0, 0, 0, 0);

      listView.invalidate();

    }

  }

  //-------------------------------------------------------------------

  @Override
  public void setCaption(String color) {                    //Border color setter

    // borderColor is the adapter's text color for unselected rows, so the adapter is told to
    // redraw.
    borderColor = color;

    if((listView != null) && (adapter != null)) adapter.notifyDataSetChanged();

  }

  //-------------------------------------------------------------------

  @Override
  public void setDisplayValue(String color) {                    //Background color setter

    fillColor = color;

    // A color string that converts to a negative number means transparent; any other string is
    // parsed by CUtil.parseColor.
    if(CUtil.StringToInt(color) < 0) {

      backgroundColor = Color.TRANSPARENT;

    } else {

      backgroundColor = CUtil.parseColor(color);

    }

    if(listView != null) {

      try {

        listView.setBackgroundColor(backgroundColor);

        // For a transparent background the cache color hint becomes transparent and the scrolling
        // cache is turned off; a later opaque color does not turn them back on.
        if(CUtil.StringToInt(color) < 0) {  //Clear text area cache = none

          listView.setCacheColorHint(Color.TRANSPARENT);
          listView.setScrollingCacheEnabled(false);

        }

      } catch(Exception ex) {
      }

      if(adapter != null) adapter.notifyDataSetChanged();

    }

  }

  //------------------------------------------------------------------

  Typeface typeface;
  /**
   * typeface and styleFlags are set by refresh and read by AnswerListAdapter.getView for every
   * row.
   */
  int styleFlags;

  @Override
  public void refresh() {

    //Font style
    styleFlags = Typeface.NORMAL;

    // fontSize codes map to style bits: 1 and 5 give bold, 3 and 7 give italic, 4 and 6 give both,
    // and any other value stays normal. Example: fontSize 4 gives BOLD combined with ITALIC.
    if((fontSize == 1) || (fontSize == 4) || (fontSize == 5) || (fontSize == 6)) styleFlags |= Typeface.BOLD;
    if((fontSize == 3) || (fontSize == 4) || (fontSize == 6) || (fontSize == 7)) styleFlags |= Typeface.ITALIC;

    typeface = CUtil.createTypeface(value, fontSize);

  }

  //------------------------------------------------------------------

  void runPolling() { //Detaches the adapter from the list view

    // Detaching the adapter on the UI thread empties the visible list. loadOptions does this on
    // each error, and restoreFromCache does it when the copied list is empty.
    if(listView != null) {

      CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable() {

        public void refresh() {

          listView.setAdapter(null);

        }

      });

    }

  }

  //------------------------------------------------------------------

  boolean restoreFromCache() {

    int activeRecordIndex;
    PageLayout pageControls;
    int buttonCount;
    AnswerListField[] controlArray;
    boolean restoreOK = false;

    // A restore happens only when the page has a parent section whose selected index is above 0.
    // That index minus one picks the page record to copy from.
    if(page.parentSection != null) {

      activeRecordIndex = page.parentSection.getSelectedIndex(); //Selected index

      if(activeRecordIndex > 0) {

        pageControls = page.parentSection.getRecord(activeRecordIndex - 1); //Get the page

        if(pageControls != null) {

          buttonCount = pageControls.buttonCount;
          controlArray = pageControls.buttonControls;

          // The match is the control among the first buttonCount entries with the same tabOrder.
          // The method returns true only when a match is found, even one with no options.
          for(int i = 0; i < buttonCount; i++) {

            //Find this item
            if(controlArray[i].tabOrder == tabOrder) {

              optionCount = controlArray[i].optionCount;              //Number of loaded option values

              optionValues = null;                                    //Variable array with option values (Keys)
              optionLabels = null;                                    //Variable array with option labels (values)

              if(optionCount > 0) {

                // New arrays are allocated and filled element by element, so later edits here do
                // not touch the source control's arrays. With zero options both arrays stay null.
                optionValues = new String[optionCount];
                optionLabels = new String[optionCount];

              }

              for(int j = 0; j < optionCount; j++) {

                optionLabels[j] = controlArray[i].optionLabels[j];
                optionValues[j] = controlArray[i].optionValues[j];

              }

              // No options detaches the adapter; otherwise a new adapter is bound on the UI
              // thread.
              if(optionCount == 0) {

                runPolling();

              } else {

                if(listView != null) {

                  CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable() {

                    public void refresh() {

                      adapter = new AnswerListAdapter(AnswerListField.this);
                      listView.setAdapter(adapter);

                    }

                  });

                }

              }

              restoreOK = true;
              break;

            }

          }

        }

      }

    }

    return(restoreOK);

  }

  //-------------------------------------------------------------------

  String loadOptions() { //Returns an error message, or "" on success

    DbCursor mainCursor;
    String sql;

    // The counter rises on every call, including the cache and error returns, so one later user
    // change skips X6.
    pendingChanges.incrementAndGet(); //Sets a pending X6 to be ignored on first change since it is programmatic

    //reset
    selectedIndex = -1; //Reset index
    // optionCount restarts at 0 but the arrays are not cleared. They are replaced below only when
    // the new count is positive, and a zero count keeps old entries out of the adapter.
    optionCount = 0;

    // For a selectable control, a successful cache restore ends the load without touching the
    // database.
    if((selectable) && (restoreFromCache())) return(""); //Have restore point

    TempVars tempVars = new TempVars(); //Parameters to be sent to evaluateString

    tempVars.errorState = new TextOptions();
    tempVars.errorState.maxLength = 0;
    tempVars.errorState.align = 0;
    tempVars.errorState.prefix = "";
    tempVars.errorState.suffix = "";

    tempVars.recordCount = new IntHolder(0);
    tempVars.popup = new IntHolder(0);

    tempVars.subProjectPrefix = dialog.dbPrefix;

    VariableList variableList = new VariableList(null);
    BarCanvas variableStringList = new BarCanvas(null);
    CDadosCarregados.lookupVariableArrays(dialog.dbPrefix, variableList, variableStringList);

    tempVars.variaveisProject = variableList.value;
    tempVars.variaveisStringProject = variableStringList.value;

    mainCursor = new DbCursor(CDadosCarregados.mainDatabase); //Cursor for the Fill script

    OdbcConnection con = new OdbcConnection(); //Only used for override and group queries

    //Evaluate expressions
    ExpressionEvaluator expressionEvaluator = new ExpressionEvaluator(dialog);

    //Count options first (from MFPGR)
    if((sourceType == 2) || (sourceType == 3)) { //Pre Defined or Group

      // Reads this control's MFPGR rows by form id and tabOrder, ordered by PGRPOS. In
      // fillFromCursor, PGRRSP becomes the key and PGRSCR the label. This row count is the first
      // part of optionCount.
      sql = "Select PGRRSP, PGRSCR, PGRPOS From ";
      sql += dialog.dbPrefix + "MFPGR Where PGRIDJ = " + dialog.formId + " And ";
      sql += "PGRIDC = " + CUtil.LongToString(tabOrder) + " Order By PGRPOS";

      if(!mainCursor.execute(sql)) {

        mainCursor.freeTable();
        runPolling();

        // On any failure the cursor is freed, the adapter detached and a message returned;
        // selectedIndex is already -1 at that point.
        return("Error reading possible answers from the Data Base!\r\n" + mainCursor.errorMessage);

      } else {

        optionCount = mainCursor.getRowCount();

      }

    }

    // Without an override or group query only MFPGR rows are used, and only for sourceType 2 or 3;
    // other combinations leave optionCount at 0.
    if((queryMode != 2) && (queryMode != 3)) {

      //Add options from MFPGR only
      if((sourceType == 2) || (sourceType == 3)) {

        if(optionCount > 0) {

          optionValues = new String[optionCount];
          optionLabels = new String[optionCount];

        }

        IntHolder holder = new IntHolder(0);

        fillFromCursor(mainCursor, holder);

      }

    } else { //Override and Group

      String columns = "", table = "";
      boolean hasValue = true;

      if(queryMode == 2) { //Override

        // An override query loads its connection settings from the project prefix and tableSuffix,
        // and a group query from tableAlias and tableName.
        if(!con.loadOdbcConfig(dialog.dbPrefix, "", tableSuffix, true)) {

          mainCursor.freeTable();
          runPolling();

          return("Error reading the tables from the Data Base!\r\n" + con.errorMessage);

        }

      } else { //Group

        if(!con.loadOdbcConfig(tableAlias, tableName, "", true)) {

          mainCursor.freeTable();
          runPolling();

          return("Error reading the tables from the Data Base!\r\n" + con.errorMessage);

        }

      }

      if(queryMode == 2) { //Override

        //Columns

        if(valueColumn.equals("")) hasValue = false;

        // With useAutoQuery the column and table names are double-quoted. Example: keyColumn K,
        // valueColumn V and tableSuffix T with an empty tablePrefix give Select "K", "V" From "T".
        if(con.useAutoQuery) {

          if(hasValue) {

            columns = "Select \"" + keyColumn + "\", \"" + valueColumn + "\"";

          } else {

            columns = "Select \"" + keyColumn + "\"";

          }

        } else {

          if(hasValue) {

            columns = "Select " + keyColumn + ", " + valueColumn;

          } else {

            columns = "Select " + keyColumn;

          }

        }

        //From clause

        if(con.useAutoQuery) {

          table = " From " + con.tablePrefix + "\"" + tableSuffix + "\"";

        } else {

          table = " From " + con.tablePrefix + tableSuffix;

        }

        if(con.noLock) table += " (nolock)";

        sql = columns + table;

        StringHolder sqlHolder = new StringHolder("");

        // Version 2.4 builds Order By and Where separately. Both calls may rewrite the base
        // statement held in sqlHolder, so sql is read back from it afterwards.
        if(versionText.equals("2.4")) { //Each clause is built separately

          sqlHolder.value = sql;

          String order = expressionEvaluator.buildSqlExpression(orderClause, sqlHolder, con.useAutoQuery, con.noLock, con.tablePrefix, tempVars);
          String where = expressionEvaluator.buildSqlExpression(whereClause, sqlHolder, con.useAutoQuery, con.noLock, con.tablePrefix, tempVars);
          sql = sqlHolder.value;

          if(!where.equals("")) {

            where = where.trim();

            // A where part that already starts with ORDER BY or GROUP BY, with one or two spaces,
            // is appended as it is; anything else gets a Where prefix. Example: GROUP BY K yields
            // Select K From T GROUP BY K.
            if((CUtil.left(where, 8).equalsIgnoreCase("ORDER BY")) || (CUtil.left(where, 8).equalsIgnoreCase("GROUP BY")) || (CUtil.left(where, 9).equalsIgnoreCase("ORDER  BY")) || (CUtil.left(where, 9).equalsIgnoreCase("GROUP  BY"))) {

              sql += " " + where;

            } else {

              sql += " Where " + where;

            }

          }

          if(!order.equals("")) sql += " Order By " + order.trim();

        } else { //Traditional, so use a full SQL clause

          if(!whereClause.equals("")) {

            sqlHolder.value = sql;

            // The traditional path evaluates whereClause with sqlHolder, which may rewrite the
            // base statement; orderClause is evaluated without it.
            String whereStr = expressionEvaluator.evaluateString(
              whereClause, tempVars, 1, 1, sqlHolder, con.useAutoQuery, con.noLock, con.tablePrefix, null, 0, null, 0);

            sql = sqlHolder.value;

            if(!whereStr.equals("")) {

              sql += " Where " + whereStr;

            }

          }

          if(!orderClause.equals("")) {

            String order = expressionEvaluator.evaluateString(
              orderClause, tempVars, 1, 1, null, true, false,
                "", null, 0, null, 0);

            if(!order.equals("")) sql += " Order By " + order;

          }

        }

      } else { //Group

        sql = expressionEvaluator.evaluateString(
          comboSql, tempVars, 1, 1, null, true, false,
            "", null, 0, null, 0);

      }

      if(!con.executeQuery(sql)) {

        mainCursor.freeTable();
        con.disconnect();
        runPolling();

        return("Error filling a combo box!\r\n" + con.errorMessage);

      } else {

        // Query rows are added to the MFPGR count so that one pair of arrays holds both. Example:
        // 2 MFPGR rows and 5 query rows give optionCount 7.
        optionCount += con.getRecordCount();

      }

      //Create arrays
      if(optionCount > 0) {

        optionValues = new String[optionCount];
        optionLabels = new String[optionCount];

      }

      int recordNumber = 0;
      IntHolder holder = new IntHolder(0);

      //Add options from MFPGR before the query results
      if(sourceType == 2) { //Pre Defined

        // Pre-defined puts the MFPGR rows first, from index 0, and the query rows after them.
        // Group, below, writes the query rows first.
        fillFromCursor(mainCursor, holder);

        recordNumber = holder.value;

      }

      //Fill from ODBC
      con.isEmpty();

      // Each query row puts column 0 into the label and column 1 into the key, or column 0 into
      // both when no value column was set. hasValue stays true for group queries, so they always
      // read column 1.
      while(!con.isEnd()) {

        optionLabels[recordNumber] = con.getColumnValue(0);

        if(hasValue) {
          optionValues[recordNumber] = con.getColumnValue(1);
        } else {
          optionValues[recordNumber] = con.getColumnValue(0);
        }

        recordNumber++;
        con.isBeginning();

      }

      //Add options from MFPGR after the query results
      if(sourceType == 3) { //Group

        holder.value = recordNumber;

        fillFromCursor(mainCursor, holder);

        recordNumber = holder.value;

      }

      con.disconnect();

    }

    //Populate list view widget
    if(listView != null) {

      // The new adapter is bound on the UI thread, after the arrays above are complete.
      CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable() {

        public void refresh() {

          adapter = new AnswerListAdapter(AnswerListField.this);
          listView.setAdapter(adapter);

        }

      });

    }

    mainCursor.freeTable();

    return("");

  }

  //-------------------------------------------------------------------

  void fillFromCursor(DbCursor cursor,  IntHolder recordNumber) {

    // Copies every row from the first one, writing column 1 as the label and column 0 as the key
    // at recordNumber and advancing it, so the caller can go on filling after the last row. The
    // arrays need room for every row from the starting index.
    cursor.moveToFirst();

    while(!cursor.isAtEnd()) {

      optionLabels[recordNumber.value] = cursor.getString(1);
      optionValues[recordNumber.value] = cursor.getString(0);

      recordNumber.value++;
      cursor.moveNext();

    }

  }

  //---------------------------------------------------------------------

  String insertRow(int row, IntHolder inserted) { //Inserts an empty option at row (past the end appends); returns "" or an error message

    // A row outside 0..optionCount appends. Example: with 3 options, row 1 gives keys k0, "", k1,
    // k2 and moves a selection at 1 to 2; row -5 appends at index 3.
    if((row < 0) || (row > optionCount)) row = optionCount;

    String[] values = new String[optionCount + 1];
    String[] labels = new String[optionCount + 1];

    if(optionCount > 0) {

      System.arraycopy(optionValues, 0, values, 0, row);
      System.arraycopy(optionValues, row, values, row + 1, optionCount - row);
      System.arraycopy(optionLabels, 0, labels, 0, row);
      System.arraycopy(optionLabels, row, labels, row + 1, optionCount - row);

    }

    values[row] = "";
    labels[row] = "";
    optionValues = values;
    optionLabels = labels;
    optionCount++;

    // The selection moves with the option it was on.
    if(selectedIndex >= row) selectedIndex++;

    // inserted reports the index actually used. The adapter is not notified here.
    inserted.value = row;
    return("");

  }

  //---------------------------------------------------------------------

  void setCell(int row, int column, String value) { //Column 0 is the key, column 1 the label

    // Any other column is ignored, and the adapter is not notified.
    if(column == 0) optionValues[row] = value;
    else if(column == 1) optionLabels[row] = value;

  }

  //---------------------------------------------------------------------

  void deleteRow(int row) { //Deletes one option, or every option for -1

    // -1 only sets optionCount to 0 and clears the selection; the arrays keep their contents.
    if(row == -1) {

      optionCount = 0;
      selectedIndex = -1;

    } else {

      // Entries after row shift down one place. Example: with 4 options, deleting row 1 moves rows
      // 2 and 3 to 1 and 2, and a selection at 3 becomes 2; the old last slot stays past the new
      // count.
      System.arraycopy(optionValues, row + 1, optionValues, row, optionCount - row - 1);
      System.arraycopy(optionLabels, row + 1, optionLabels, row, optionCount - row - 1);
      optionCount--;

      // Deleting the selected option clears the selection; deleting one before it moves it up.
      if(selectedIndex == row) selectedIndex = -1;
      else if(selectedIndex > row) selectedIndex--;

    }

    if(adapter != null) {

      CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable() {

        public void refresh() {

          adapter.notifyDataSetChanged();

        }

      });

    }

  }

  //---------------------------------------------------------------------

  int getSelectedIndex() {

    return(selectedIndex);

  }

  //---------------------------------------------------------------------

  private void selectIndex(final int position) {

    selectedIndex = position;

    final AnswerListField item = this;

    if(listView != null) {

      CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable() {

        public void refresh() {

          // When the view's selected position differs, the change counts as programmatic:
          // pendingChanges rises, so the next tap that changes the row skips X6.
          if(listView.getSelectedItemPosition() != position) {

            item.pendingChanges.incrementAndGet();

          }

          listView.setSelection(position);
          fireChange(true);

        }

      });

      if(adapter != null) adapter.notifyDataSetChanged();

    }

  }

  //---------------------------------------------------------------------

  @Override
  public void setDataValue(String value) {                    //Set by key, not first valid label!

    int i;

    // Matches by key with equals and selects the first match; with no match the selection stays as
    // it is.
    for(i = 0; i < optionCount; i++) {

      if(optionValues[i].equals(value)) {

        selectIndex(i);
        break;

      }

    }

  }

  //---------------------------------------------------------------------

  public void selectOneBased(int index) {

    // Accepts 0..optionCount and subtracts one. Example: with 3 options, 1 selects row 0 and 3
    // selects row 2, while 0 passes the check and sets the selection to -1.
    if((index <= optionCount) && (index >= 0)) selectIndex(index - 1);

  }

  //-------------------------------------------------------------------

  @Override
  public String getText() {                    //Returns data value, example, option key, not visible label

    int index = selectedIndex;

    // Returns the selected key. With no selection, type 2 gives 0 and any other type an empty
    // string.
    if(index == -1) return((type != 2) ? "" : "0");

    if((optionCount == 0) || (optionValues == null)) return("");
    return(optionValues[index]);

  }

  //-------------------------------------------------------------------

  @Override
  public void setFormat(String caption) {                  //Caption setter

    hint = caption;

  }

  //-------------------------------------------------------------------

  @Override
  public String getDisplayText() {                    //Caption getter

    int index = getSelectedIndex();

    // Returns the selected row's label, or empty text when nothing is selected or there are no
    // options, and stores the result in hint as well.
    if(index < 0) {

      hint = "";

    } else {

      if((optionCount == 0) || (optionValues == null)) hint = ""; else hint = optionLabels[index];

    }

    return(hint);

  }

  //-------------------------------------------------------------------

  void fireChange(boolean restoreButtonCaptions) {

    // Writes the selected key into variable slot startPos without a dialog when startPos is
    // 0..999, and into slot endPos with this dialog when endPos is 0..99. A slot outside its range
    // is skipped.
    if((startPos >= 0) && (startPos < 1000)) {

      CDadosCarregados.setVariableValue(null, null, startPos, getText(), true, (type != 2), dialog.dbPrefix);

    }

    if((endPos >= 0) && (endPos < 100)) {

      CDadosCarregados.setVariableValue(dialog, null, endPos, getText(), true, (type != 2), dialog.dbPrefix);

    }

  }

  //-------------------------------------------------------------------

  @Override
  public View createView() {

    return(listView);

  }

  //-------------------------------------------------------------------

  @Override
  public void reset() {

    if(listView != null) {

      // Rebuilds the typeface and replaces the layout parameters from the current coordinate set;
      // nothing happens when no view is attached.
      refresh();

      int index = dialog.coordIndex;

      listView.setLayoutParams(new AbsoluteLayout.LayoutParams(
        dialog.scaleValueAt(bounds[index].getWidth(), 1),
        dialog.scaleValueAt(bounds[index].getHeight(), 2),
        dialog.scaleValueAt(bounds[index].getLeft(), 1),
        dialog.scaleValueAt(bounds[index].getTop(), 2)));

    }

  }

  //-------------------------------------------------------------------

  @Override
  public void setZOrder(int x) {

    // In coordinate set 1 at zoomLevel 2 the value goes through scaleX before it is stored, and
    // scaleValueAt then scales the stored value for layout. The next three setters follow the same
    // steps on top, width and height.
    if((dialog.coordIndex == 1) && (CDadosCarregados.zoomLevel == 2)) x = dialog.scaleX(x);

    bounds[dialog.coordIndex].setLeft(x);

    if(listView != null) {

      AbsoluteLayout.LayoutParams absParams = (AbsoluteLayout.LayoutParams)listView.getLayoutParams();

      absParams.x = dialog.scaleValueAt(x, 1);
      listView.setLayoutParams(absParams);

    }

  }

  //-------------------------------------------------------------------

  @Override
  public void setAlignment(int y) {

    if((dialog.coordIndex == 1) && (CDadosCarregados.zoomLevel == 2)) y = dialog.scaleY(y);

    bounds[dialog.coordIndex].setTop(y);

    if(listView != null) {

      AbsoluteLayout.LayoutParams absParams = (AbsoluteLayout.LayoutParams)listView.getLayoutParams();

      absParams.y = dialog.scaleValueAt(y, 2);
      listView.setLayoutParams(absParams);

    }

  }

  //-------------------------------------------------------------------

  @Override
  public void setMaxLength(int width) {

    if((dialog.coordIndex == 1) && (CDadosCarregados.zoomLevel == 2)) width = dialog.scaleX(width);

    bounds[dialog.coordIndex].setWidth(width);

    if(listView != null) {

      AbsoluteLayout.LayoutParams absParams = (AbsoluteLayout.LayoutParams)listView.getLayoutParams();

      absParams.width = dialog.scaleValueAt(width, 1);
      listView.setLayoutParams(absParams);

    }

  }

  //-------------------------------------------------------------------

  @Override
  public void setRowHeight(int height) {

    if((dialog.coordIndex == 1) && (CDadosCarregados.zoomLevel == 2)) height = dialog.scaleY(height);

    bounds[dialog.coordIndex].setHeight(height);

    if(listView != null) {

      AbsoluteLayout.LayoutParams absParams = (AbsoluteLayout.LayoutParams)listView.getLayoutParams();

      absParams.height = dialog.scaleValueAt(height, 2);
      listView.setLayoutParams(absParams);

    }

  }

  //-------------------------------------------------------------------

  @Override
  public int getMaxLength() {

    // Returns the stored left coordinate of the current coordinate set; the next three getters
    // return top, width and height.
    return(bounds[dialog.coordIndex].getLeft());

  }

  //-------------------------------------------------------------------

  @Override
  public int getRowHeight() {

    return(bounds[dialog.coordIndex].getTop());

  }

  //-------------------------------------------------------------------

  @Override
  public int getSelectionStart() {

    return(bounds[dialog.coordIndex].getWidth());

  }

  //-------------------------------------------------------------------

  @Override
  public int getSelectionEnd() {

    return(bounds[dialog.coordIndex].getHeight());

  }

  //-------------------------------------------------------------------

  @Override
  public int getRepeatCount() {

    return(optionCount);

  }

  //-------------------------------------------------------------------

  public void setViewId(int id) {

    // The id is stored in maxLength as well. listView must already exist when this is called.
    maxLength = id;
    listView.setId(id);

  }

}

//-------------------------------------------------------------------
