/*
 * Shows a set of mutually exclusive radio options in a table layout whose labels and values come
 * from fixed answers in the local MFPGR table, from an ODBC query, or from the control with the
 * same tabOrder on the record selected in the parent section. queryOptions fills the parallel
 * optionLabels/optionValues arrays, then posts buildButtons to the UI thread. buildButtons creates
 * one CustomRadioButton per option, columnCount per row, with listeners that set selectedIndex,
 * write the value through persistSelection and run the X2/X3/X6 actions. attachView creates or
 * reuses the container, reapplies the stored properties and places it from
 * bounds[dialog.coordIndex]. isAvailable saves the value into label so the next attachView can
 * restore it.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.CompoundButton;
import android.widget.TableRow;

public class RadioButtonGroup extends FormControl {
	/**
	 * Count of valid entries in optionValues, optionLabels and radioButtons; every loop uses it as
	 * the bound, so the arrays must be at least this long whenever it is positive.
	 */
	int optionCount = 0;
	String[] optionValues = null;
	String[] optionLabels = null;
	
	/**
	 * sourceType 2 or 3 adds the fixed MFPGR answers (2 before the ODBC rows, 3 after them);
	 * queryType 2 builds a select from tableName, labelField and valueField, and queryType 3
	 * evaluates sqlQuery.
	 */
	int sourceType = 0;
	int queryType = 0;
	
	// source is database	
	String parentTable = "";
	String parentAlias = "";
	String labelField = "";
	String valueField = "";
	String schemaVersion = "";
	String whereClause = "";
	String orderClause = "";
	String tableName = "";
	String sqlQuery = "";
	
	int columnCount;
	/**
	 * -1 means nothing is selected, and getText then returns an empty string.
	 */
	int selectedIndex = -1;
	int typefaceStyle;
	Typeface typeface;
	
	CustomRadioButton[] radioButtons = null;
	/**
	 * Set while setDataValue or selectIndex checks buttons from code, so the check listener skips
	 * the X6 action for those changes.
	 */
	boolean updatingSelection = false; 
	public FormTableLayout container = null;
	
	/**
	 * All three start true, but setPattern clears them and turns back on only the ones its tokens
	 * name.
	 */
	boolean focusLogEnabled = true;
	boolean blurLogEnabled = true;
	boolean checkLogEnabled = true;
	
	public RadioButtonGroup() {
		alignment = 4;
		pageIndex = 0;
		// One rectangle per value of dialog.coordIndex; every layout method indexes bounds with
		// it.
		bounds = new IntRect[2];
		bounds[0] = new IntRect();
		bounds[1] = new IntRect();
		name = "";
		updatingSelection = false;
	}
	
	@Override 
	public boolean attachView(AbsoluteLayout parent, int id, Context context, View view) {
		// A reused container already holds the buttons from an earlier buildButtons through its
		// rows field, so the loops below index real buttons.
		if(view == null) {
			container = new FormTableLayout(dialog, context);
		} else {
			container = (FormTableLayout)view;
			radioButtons = container.rows;
		}
		
		// Rebuilds the buttons while keeping the current value, which refresh2 reads before the
		// rebuild.
		if(optionCount > 0)
			this.refresh2();
		
		container.setFocusable(true);
		container.setFocusableInTouchMode(true);
		
		// Each setter is called with the field it stores into, so the saved state is applied again
		// to the new or reused view; setDataValue comes last so it checks the restored value once
		// the buttons exist.
		this.setActive(this.enabled);
		this.setFontSize(this.colIndex);
		this.setCaption(this.borderColor);
		this.setDisplayValue(this.fillColor);
		this.setVisibleFlag(this.visible);
		this.refresh();
		this.setBorderStyle(this.borderStyle);
		this.setDataValue(this.label);
		
		// A new container is given its id and added to the parent at the scaled bounds; a reused
		// one only has its layout params updated.
		if(view == null) {
			this.setViewId(id);
			parent.addView(this.createView(), id, new AbsoluteLayout.LayoutParams(dialog.scaleValueAt(bounds[dialog.coordIndex].getWidth(), 1), 
					dialog.scaleValueAt(bounds[dialog.coordIndex].getHeight(), 2), dialog.scaleValueAt(bounds[dialog.coordIndex].getX(), 1), 
					dialog.scaleValueAt(bounds[dialog.coordIndex].getY(), 2)));
		} else {
			AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)container.getLayoutParams();
			lp.x = dialog.scaleValueAt(bounds[dialog.coordIndex].getX(), 1);
			lp.y = dialog.scaleValueAt(bounds[dialog.coordIndex].getY(), 2);
			lp.width = dialog.scaleValueAt(bounds[dialog.coordIndex].getWidth(), 1);
			lp.height = dialog.scaleValueAt(bounds[dialog.coordIndex].getHeight(), 2);
			container.setLayoutParams(lp);
		}
		
		
		return true; 
	}
	
	@Override 
	public boolean isAvailable() {
		// Saves the selected value into label so that setDataValue(label) in a later attachView
		// restores it, then drops the view references.
		label = this.getText();
		
		
		container = null;
		radioButtons = null;
		
		return true; 
	}
	
	@Override 
	public void setEnabledFlag(boolean flag) {
		// INVISIBLE hides the group but keeps its space in the layout.
		if(this.container != null)
			this.container.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
		
		// force repaint
		this.page.linkFocusOrder();
	}
	
	@Override 
	public void setFontSize(int fontSize) {
		colIndex = fontSize;
	}
	
	@Override 
	public void setCaption(final String caption) {
		// borderColor holds the text color string; buildButtons also reads it for buttons it
		// creates later.
		borderColor = (caption); 
		if(this.container != null) {
			int color = CUtil.parseColor(caption);
			
			for(int i = 0; i < this.optionCount; i++)
				this.radioButtons[i].setTextColor(color);
		}
	}
	
	@Override 
	public void setDisplayValue(String displayValue) { 
		fillColor = (displayValue); 
		if(this.container != null) {
			int color = CUtil.parseColor(displayValue);

			for(int i = 0; i < this.optionCount; i++) {
				// An exception on one button is ignored so the rest still get the background.
				try { this.radioButtons[i].setBackgroundColor(color); } catch(Exception e) { }
			}
		}
	}
		
	void persistSelection(boolean store) {
		// Writes the current value to the variable at startPos when it is 0..999, and to the
		// variable at endPos, with the dialog, when it is 0..99.
		if(startPos >= 0 && startPos < 1000)
			CDadosCarregados.setVariableValue(null, null, startPos, this.getText(), true, type != 2, dialog.dbPrefix);
		if(endPos >= 0 && endPos < 100)
			CDadosCarregados.setVariableValue(dialog, null, endPos, this.getText(), true, type != 2, dialog.dbPrefix);
	}
	
	@Override
	public void refresh() {
		typefaceStyle = 0;
		
		// fontSize is a style code: 1, 4, 5, 6 add bold and 3, 4, 6, 7 add italic, so 4 or 6 gives
		// BOLD|ITALIC, and 2 or 0 gives a plain style.
		if(this.fontSize == 1 || this.fontSize == 4 || this.fontSize == 5 || this.fontSize == 6) typefaceStyle |= Typeface.BOLD;
		if(this.fontSize == 3 || this.fontSize == 4 || this.fontSize == 6 || this.fontSize == 7) typefaceStyle |= Typeface.ITALIC;
		
		this.typeface = CUtil.createTypeface(this.value, this.fontSize);
	}
	
	@Override 
	public void setVisibleFlag(final boolean visible) {
		// Enables or disables each button; when optionCount is positive, radioButtons must already
		// be built.
		for(int i = 0; i < this.optionCount; i++) 
			this.radioButtons[i].setEnabled(visible);
		
		this.visible = visible;
	}
	
	@Override 
	public void setBorderStyle(final BorderStyle wrapMode) {
		this.borderStyle = wrapMode;
		
		if(this.container != null) {
			// Only STANDARD draws the border, and it also makes the container background fully
			// transparent.
			this.container.drawBorder = (this.borderStyle == BorderStyle.STANDARD);
			if(this.borderStyle == BorderStyle.STANDARD)
				this.container.setBackgroundColor(Color.argb(0, 0, 0, 0));
		}
	}
	
	@Override 
	public void setPattern(String pattern) {
		// Logging is off unless the pattern turns it on; an empty pattern returns here with all
		// three flags false.
		this.focusLogEnabled = false;
		this.blurLogEnabled = false;
		this.checkLogEnabled = false;
		
		if(pattern.equals(""))
			return;
		
		// Tokens are split on CDadosCarregados.STX; X2 enables focus logging, X3 blur logging, X6
		// check logging, and any other token is ignored.
		CMyToken tokens = new CMyToken(pattern, CDadosCarregados.STX);
		while(tokens.HasTokens()) {
			String token = tokens.GetNextToken();
			
			if(token.equalsIgnoreCase("X2")) {
				this.focusLogEnabled = true;
				continue;
			}
			if(token.equalsIgnoreCase("X3")) {
				this.blurLogEnabled = true;
				continue;
			}
			if(token.equalsIgnoreCase("X6")) {
				this.checkLogEnabled = true;
				continue;
			}
		}
	};
	
	@Override 
	public void setFormat(String format) {
		this.hint = format;
	}
	
	@Override 
	public String getDisplayText() {
		// Returns the label of the selected button, or an empty string when nothing is selected or
		// that slot holds no button; the result is also stored in hint.
		if(this.selectedIndex < 0)
			this.hint = "";
		else {
			if(radioButtons[this.selectedIndex] != null) 
				this.hint = radioButtons[this.selectedIndex].getText().toString();
			else
				this.hint = "";
		}
		
		return this.hint;
	}
	
	@Override 
	public void setDataValue(final String value) {
		// The value goes into label at once; the buttons are updated on the UI thread only when
		// options exist.
		this.label = value;
		
		if(this.optionValues != null) {
			CUtil.runOnUiThread(true, this.dialog.uiHandler, new Refreshable() { public void refresh() { 
				updatingSelection = true;
				for(int i = 0; i < optionCount; i++) {
					// Checking a button fires its listener, which unchecks the others and sets
					// selectedIndex. With duplicate values, for example [A, B, A] and value A,
					// index 2 is checked last and wins.
					if(optionValues[i].equals(value))
						radioButtons[i].setChecked(true);
					else
						radioButtons[i].setChecked(false);
				}
				// Unchecking never resets selectedIndex, so when no option matched (options [A, B]
				// with B selected, value C), getText still returns B and the index is cleared
				// here.
				if(!getText().equals(value))
					selectedIndex = -1;
				updatingSelection = false;
			} });
		}
	}
	
	public void selectIndex(final int index) {
		// The index is 1-based: 0 clears the selection and 1..optionCount checks that option; with
		// 2 options, index 3 gives itemIndex 2 and returns without change.
		final int itemIndex = index - 1;
	
		if(itemIndex < -1 || itemIndex >= this.optionCount)
			return;
		
		CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable() { public void refresh() { 
			updatingSelection = true;
			
			if(itemIndex == -1) {
				// Cleared explicitly because the check listener reacts only to checks, not
				// unchecks.
				selectedIndex = -1;
				for(int i = 0; i < optionCount; i++)
					radioButtons[i].setChecked(false);
			} else {
				for(int i = 0; i < optionCount; i++) {
					if(i == itemIndex)
						radioButtons[i].setChecked(true);
					else
						radioButtons[i].setChecked(false);
				}
			}
			updatingSelection = false;
		} });
	}
	
	@Override 
	public String getText() {
		return (this.selectedIndex >= 0) && (this.selectedIndex < this.optionCount) ? this.optionValues[this.selectedIndex] : ""; 
	}
	
	/**
	 * Column 0 (PGRRSP) becomes the value and column 1 (PGRSCR) the label. Filling starts at
	 * pos.value and advances it, so the caller learns the next free slot; the arrays must have
	 * room for every row.
	 */
	void loadRows(SqlResultSet table, IntHolder pos) {
		table.moveToFirst();
		
		while(!table.isAtEnd()) {
			this.optionLabels[pos.value] = table.getString(1);
			this.optionValues[pos.value] = table.getString(0);
			pos.value++;
			
			table.moveNext();
		}
	}
	
	/**
	 * Copies the options of the control with the same tabOrder from the record selected in the
	 * parent section, whose index is 1-based. Returns true when one was found, so queryOptions
	 * skips the database.
	 */
	boolean runPolling() {
		boolean found = false;
		PageLayout sourcePage;
		RadioButtonGroup[] controls;
		int recordCount;
		
		if(this.page.parentSection != null) {
			int recNumber = this.page.parentSection.getSelectedIndex();
			
			if(recNumber > 0) {
				sourcePage = this.page.parentSection.getRecord(recNumber - 1);
				
				if(sourcePage != null) {
					recordCount = sourcePage.imageCount;
					controls = sourcePage.imageControls;

					for(int i = 0; i < recordCount; i++) {
						if(controls[i].tabOrder == this.tabOrder) {
							found = true;

							this.optionCount = controls[i].optionCount;
							
							this.optionValues = null;
							this.optionLabels = null;
							
							// A zero count leaves both arrays null, and the buttons are removed
							// instead of rebuilt.
							if(optionCount > 0) {
								this.optionValues = new String[this.optionCount];
								this.optionLabels = new String[this.optionCount];
							}
							for(int j = 0; j < this.optionCount; j++) {
								this.optionLabels[j] = controls[i].optionLabels[j];
								this.optionValues[j] = controls[i].optionValues[j];
							}
							
							if(this.container != null) {
								if(this.optionCount == 0) {
									CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable() { public void refresh() { container.removeAllViews(); } });
								} else {
									CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable() { public void refresh() { buildButtons(); } });
								}
							}
							break;
						}
					}
				}
			}
		}
		
		return found;
	}
	
	/**
	 * Returns an empty string on success or an error message. It first clears the buttons, the
	 * count and the selection, so a failure leaves the group empty.
	 */
	String queryOptions() {
		String result;
		TempVars tempVars;
		SqlResultSet table;
		OdbcConnection odbc;
		boolean flag2;
		ExpressionEvaluator expressionEvaluator;
		IntHolder currentRowIndex;
		
		if(this.container != null)
			CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable() { public void refresh() { container.removeAllViews(); } });
		this.optionCount = 0;
		this.selectedIndex = -1;
		
		// Only a selectable control tries the parent-section copy first.
		if(this.selectable && this.runPolling())
			return "";
		
		String expression;
		
		// Builds the evaluation context for the where, order and sqlQuery expressions: the
		// project's numeric and string variable arrays for dialog.dbPrefix.
		tempVars = new TempVars();
		tempVars.errorState = new TextOptions();
		tempVars.errorState.maxLength = 0;
		tempVars.errorState.align = 0;
		tempVars.errorState.prefix = "";
		tempVars.errorState.suffix = "";
		tempVars.recordCount = new IntHolder(0);
		tempVars.popup = new IntHolder(0);
		tempVars.subProjectPrefix = this.dialog.dbPrefix;
		
		VariableList refs = new VariableList(null);
		BarCanvas stringVars = new BarCanvas(null);
		
		CDadosCarregados.lookupVariableArrays(this.dialog.dbPrefix, refs, stringVars);
		
		tempVars.variaveisProject = refs.value;
		tempVars.variaveisStringProject = stringVars.value;
		
		table = new SqlResultSet(CDadosCarregados.mainDatabase);
		odbc = new OdbcConnection();
		flag2 = false;
		
		expressionEvaluator = new ExpressionEvaluator(dialog);
		
		if(this.sourceType == 2 || this.sourceType == 3) {
			if(!table.execute("Select PGRRSP, PGRSCR, PGRPOS From " + dialog.dbPrefix + "MFPGR Where PGRIDJ = " +
					dialog.formId + " And PGRIDC = " + CUtil.IntToString(this.tabOrder) + " Order By PGRPOS")) {
				table.freeTable();
				
				return "Error reading possible answers from the Data Base!\r\n" + table.errorMessage;
			}
			// Seeds optionCount with the fixed answers so the ODBC rows are added on top at the +=
			// below.
			this.optionCount = table.getRowCount();
		}
		
		if(this.queryType == 2 || this.queryType == 3) {
			// Stays 1 for queryType 3, so an sqlQuery result must give the label in column 0 and
			// the value in column 1.
			int localColumnCount = 1;
			
			if(this.queryType == 2 || this.queryType == 3) {
				// queryType 2 reads the connection settings for tableName under dbPrefix;
				// queryType 3 reads them from parentAlias and parentTable.
				if(this.queryType == 2)
					flag2 = odbc.loadOdbcConfig(this.dialog.dbPrefix, "", this.tableName, true);
				else
					flag2 = odbc.loadOdbcConfig(this.parentAlias, this.parentTable, "", true);
				
				if(!flag2) {
					table.freeTable();
					
					return "Error reading the tables from the Data Base!\r\n" + odbc.errorMessage;
				}
			}
			
			if(this.queryType == 2) {
				String field1 = this.valueField;
				
				// localColumnCount is 0 when there is no value field and 2 otherwise. With one
				// column, the same column feeds both label and value.
				if(field1.equals(""))
					localColumnCount = 0;
				else
					++localColumnCount;
				
				// With useAutoQuery, identifiers are double-quoted; labelField NAME, valueField ID
				// and tableName T with an empty tablePrefix give: Select "NAME", "ID" From "T".
				if(odbc.useAutoQuery) {
					if(localColumnCount != 0) {
						expression = "Select \"" + this.labelField + "\", \"" + this.valueField + "\"";
					} else {
						expression = "Select \"" + this.labelField + "\"";
					}
				} else {
					if(localColumnCount != 0) {
						expression = "Select " + this.labelField + ", " + this.valueField;
					} else {
						expression = "Select " + this.labelField;
					}
				}
				if(odbc.useAutoQuery) {
					expression += " From " + odbc.tablePrefix + "\"" + this.tableName + "\"";
				} else {
					expression += " From " + odbc.tablePrefix + this.tableName;
				}
				
				if(odbc.noLock) {
					expression += " (nolock)";
				}
				
				StringHolder anyRecordsDeleted = new StringHolder("");
				
				// For schema 2.4, both clauses go through buildSqlExpression with the same holder,
				// so any rewrite of the select by the order call is seen by the where call, and
				// the final text is read back from the holder.
				if(this.schemaVersion.equals("2.4")) {
					String orderClause2;
					String whereClause2; 
					
					anyRecordsDeleted.value = expression;
					orderClause2 = expressionEvaluator.buildSqlExpression(this.orderClause, anyRecordsDeleted, odbc.useAutoQuery, odbc.noLock, odbc.tablePrefix, tempVars);
					whereClause2 = expressionEvaluator.buildSqlExpression(this.whereClause, anyRecordsDeleted, odbc.useAutoQuery, odbc.noLock, odbc.tablePrefix, tempVars);
					expression = anyRecordsDeleted.value;
					
					if(!whereClause2.equals("")) {
						whereClause2 = whereClause2.trim();
						
						// A where result that already starts with ORDER BY or GROUP BY (one or two
						// spaces) is appended as is; "ORDER BY NAME" yields "... From T ORDER BY
						// NAME" instead of "Where ORDER BY NAME".
						if(CUtil.left(whereClause2, 8).equalsIgnoreCase("ORDER BY")
						|| CUtil.left(whereClause2, 8).equalsIgnoreCase("GROUP BY")
						|| CUtil.left(whereClause2, 9).equalsIgnoreCase("ORDER  BY")
						|| CUtil.left(whereClause2, 9).equalsIgnoreCase("GROUP  BY"))
						{
							expression += " " + whereClause2;
						} else {
							expression += " Where " + whereClause2;
						}
					}
					
					if(!orderClause2.equals("")) {
						orderClause2 = orderClause2.trim();
						expression += " Order By " + orderClause2;
					}
				} else {
					if(!this.whereClause.equals("")) {
						anyRecordsDeleted.value = expression;
						String whereClause2 = expressionEvaluator.evaluateString(this.whereClause, tempVars, 1, 1, anyRecordsDeleted, odbc.useAutoQuery, odbc.noLock, odbc.tablePrefix, null, 0, null, 0);
						expression = anyRecordsDeleted.value;
						if(!whereClause2.equals("")) {
							expression += " Where " + whereClause2;
						}
					}
					if(!this.orderClause.equals("")) {
						// The order clause is evaluated without the holder and with fixed quoting
						// arguments rather than the connection's settings.
						String orderClause2 = expressionEvaluator.evaluateString(this.orderClause, tempVars, 1, 1, (StringHolder)null, true, false, "", null, 0, null, 0);
						if(!orderClause2.equals("")) {
							expression += " Order By " + orderClause2;
						}
					}
				}
			} else {
				expression = expressionEvaluator.evaluateString(this.sqlQuery, tempVars, 1, 1, (StringHolder)null, true, false, "", null, 0, null, 0);
			}
			
			if(!odbc.executeQuery(expression)) {
				return "Error filling the radio button group!\r\n" + odbc.errorMessage;
			}
			
			// Example: 2 fixed answers plus 3 ODBC rows gives 5 options.
			this.optionCount += odbc.getRecordCount();
			
			if(this.optionCount > 0) {
				this.optionValues = new String[this.optionCount];
				this.optionLabels = new String[this.optionCount];
			}
			
			int rowIndex = 0;
			currentRowIndex = new IntHolder(0);
			
			// For sourceType 2 the fixed answers fill slots 0..n-1 first and the ODBC rows
			// continue from n; for sourceType 3 the ODBC rows come first and loadRows continues
			// after them.
			if(this.sourceType == 2) {
				this.loadRows(table, currentRowIndex);
				rowIndex = currentRowIndex.value;
			}
			
			odbc.isEmpty();
			while(!odbc.isEnd()) {
				this.optionLabels[rowIndex] = odbc.getColumnValue(0);
				
				// With one column the label doubles as the value.
				if(localColumnCount != 0)
					this.optionValues[rowIndex] = odbc.getColumnValue(1);
				else
					this.optionValues[rowIndex] = odbc.getColumnValue(0);
				
				rowIndex++;
				
				odbc.isBeginning();
			}
			
			if(this.sourceType == 3) {
				currentRowIndex.value = rowIndex;
				this.loadRows(table, currentRowIndex);
			}
			
			odbc.disconnect();
		} else if(this.sourceType == 2 || this.sourceType == 3) {
			if(this.optionCount > 0) {
				this.optionValues = new String[this.optionCount];
				this.optionLabels = new String[this.optionCount];
			}
			
			currentRowIndex = new IntHolder(0);
			this.loadRows(table, currentRowIndex);
		}
		
		// Every successful path ends with this rebuild on the UI thread, after the arrays are
		// filled.
		CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable() { public void refresh() { buildButtons(); } });
		
		table.freeTable();
		result = "";
		
		return result;
	}
	
	void refresh2() { 
		// Read before the rebuild because the new buttons start unchecked; setDataValue then
		// checks the option with the same value.
		String prevValue = this.getText();
		
		if(this.container != null)
			this.container.removeAllViews();
		
		this.buildButtons();
		this.setDataValue(prevValue);
	}

	void buildButtons() {
		if(this.container != null) {
			int buttonWidth;
			int buttonHeight;
			TableRow row;
			
			// Each button gets width divided by columnCount and height divided by the row count;
			// width 300, height 120, 5 options, 2 columns give 150 by 40 over 3 rows of 2, 2 and
			// 1.
			buttonWidth = this.dialog.scaleValueAt(bounds[this.dialog.coordIndex].getWidth(), 1);
			buttonHeight = this.dialog.scaleValueAt(bounds[this.dialog.coordIndex].getHeight(), 2);
			
			this.radioButtons = new CustomRadioButton[this.optionCount];
			// Shared with the container so attachView can take back the same buttons when it
			// reuses this view.
			this.container.rows = this.radioButtons;
			
			for(int i = 0; i < this.optionCount;) {
				row = new TableRow(this.dialog);
				
				for(int j = 0; j < this.columnCount; j++) {
					if(i >= this.optionCount)
						break;
					this.radioButtons[i] = new CustomRadioButton(this.dialog);
					// state holds the option index that the check listener copies into
					// selectedIndex.
					this.radioButtons[i].state = i;
					this.radioButtons[i].setText(this.optionLabels[i]);
					this.radioButtons[i].setWidth(buttonWidth / this.columnCount);
					this.radioButtons[i].setHeight(buttonHeight / (int)Math.ceil((double)this.optionCount / this.columnCount));
					this.radioButtons[i].setFocusable(true);
					this.radioButtons[i].setTypeface(this.typeface, this.typefaceStyle); 
					this.radioButtons[i].setTextSize(CDadosCarregados.printMode, this.dialog.scaleDimension(margins[this.dialog.coordIndex]));
					this.radioButtons[i].setTextColor(CUtil.parseColor(borderColor));
					
					try {
						// A fillColor that parses to a negative number gives a transparent
						// background; parse errors are ignored and keep the default.
						if(CUtil.StringToInt(this.fillColor) < 0)
							this.radioButtons[i].setBackgroundColor(0);
						else
							this.radioButtons[i].setBackgroundColor(CUtil.parseColor(this.fillColor));
					} catch(Exception e)
					{	
					} 
					
					this.radioButtons[i].setEnabled(this.visible);
					
					this.radioButtons[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton v, boolean isChecked) {
							// Only checks are handled, so selectedIndex changes here on a check
							// and never on an uncheck.
							if(isChecked) {
								// turn the other radio buttons off
								for(int i = 0; i < optionCount; i++) {
									if(v != radioButtons[i])
										radioButtons[i].setChecked(false);
									else
										selectedIndex = radioButtons[i].state;
								}
								// Runs for checks from code too, so setDataValue and selectIndex
								// also write the variables.
								persistSelection(true);
								
								// log the check
								if(checkLogEnabled && !updatingSelection)
									(new ActionExecutor(new Handler(), dialog)).runAction(dialog.formId, tabOrder, "X6");
							}
						
						}
			        });
					
					// The focus listener is attached only if a flag is on when the buttons are
					// built; the flags themselves are read when the event fires.
					if(focusLogEnabled || blurLogEnabled) {
						this.radioButtons[i].setOnFocusChangeListener(new View.OnFocusChangeListener() {
							public void onFocusChange(View v, boolean hasFocus) {
								if(hasFocus && focusLogEnabled) {
									// log the focus
									(new ActionExecutor(new Handler(), dialog)).runAction(dialog.formId, tabOrder, "X2");
								}
								
								if(!hasFocus && blurLogEnabled) {
									// log the blur
									(new ActionExecutor(new Handler(), dialog)).runAction(dialog.formId, tabOrder, "X3");
								}
							} // onFocusChange()
						});
					}
					
					row.addView(this.radioButtons[i]);
					i++;
				}
				
				if(this.container != null)
					this.container.addView(row);
			}
		}
	};
	
	@Override 
	public View createView() {
		// Null until attachView has created or received a container.
		return this.container;
	}
	
	@Override 
	public void reset() {
		// Recomputes the typeface, then reapplies the layout from the left and top of bounds
		// before rebuilding the buttons with their new sizes.
		if(this.container != null) {
			this.refresh();
			int orientation = this.dialog.coordIndex;
			this.container.setLayoutParams(new AbsoluteLayout.LayoutParams(dialog.scaleValueAt(bounds[orientation].getWidth(), 1), 
				dialog.scaleValueAt(bounds[orientation].getHeight(), 2), dialog.scaleValueAt(bounds[orientation].getLeft(), 1), 
				dialog.scaleValueAt(bounds[orientation].getTop(), 2)));
		}
		this.refresh2();
		
	}
	
	@Override 
	public void setZOrder(int position) { 
		// In coordIndex 1 with zoom level 2, the position is first rescaled by the dialog; the
		// unscaled-by-layout value is stored in bounds and the scaled one goes to the layout
		// params.
		if(this.dialog.coordIndex == 1 && CDadosCarregados.zoomLevel == 2)
			position = this.dialog.scaleX(position);
		this.bounds[this.dialog.coordIndex].setLeft(position);
		
		if(this.container != null) {
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)container.getLayoutParams();
			params.x = dialog.scaleValueAt(position, 1);
			this.container.setLayoutParams(params);
		}
	}
	
	@Override 
	public void setAlignment(int alignment) { 
		if(this.dialog.coordIndex == 1 && CDadosCarregados.zoomLevel == 2)
			alignment = this.dialog.scaleY(alignment);
		this.bounds[this.dialog.coordIndex].setTop(alignment);
		
		if(this.container != null) {
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)container.getLayoutParams();
			params.y = dialog.scaleValueAt(alignment, 2);
			this.container.setLayoutParams(params);
		}
	}
	
	@Override 
	public void setMaxLength(int maxLength) { 
		if(this.dialog.coordIndex == 1 && CDadosCarregados.zoomLevel == 2)
			maxLength = this.dialog.scaleX(maxLength);
		bounds[this.dialog.coordIndex].setWidth(maxLength);
		
		if(this.container != null) {
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)container.getLayoutParams();
			params.width = dialog.scaleValueAt(maxLength, 1);
			this.container.setLayoutParams(params);
		}
		
		// Rebuilt because each button's width is derived from the container width.
		this.refresh2();
	}
	
	@Override
	public void setRowHeight(int rowHeight) {
		if(this.dialog.coordIndex == 1 && CDadosCarregados.zoomLevel == 2)
			rowHeight = this.dialog.scaleY(rowHeight);
		
		bounds[this.dialog.coordIndex].setHeight(rowHeight);
		
		if(this.container != null) {
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)container.getLayoutParams();
			params.height = dialog.scaleValueAt(rowHeight, 2);
			this.container.setLayoutParams(params);
		}

		// Rebuilt because each button's height is derived from the container height.
		this.refresh2();
	}
	
	@Override 
	public int getMaxLength() { return bounds[this.dialog.coordIndex].getLeft(); }
	
	@Override 
	public int getRowHeight() { return bounds[this.dialog.coordIndex].getTop(); }
	
	@Override 
	public int getSelectionStart() {  return bounds[this.dialog.coordIndex].getWidth(); } // width;
	
	@Override 
	public int getSelectionEnd() { return bounds[this.dialog.coordIndex].getHeight(); } // height;
	
	@Override
	public int getRepeatCount() { return this.optionCount; }
	
	public void setViewId(int id) {
		// Stores the id in maxLength and gives it to the container, which must exist at this
		// point.
		this.maxLength = id;
		
		this.container.setId(maxLength);
	}
}
