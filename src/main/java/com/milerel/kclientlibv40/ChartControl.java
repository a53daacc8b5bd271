package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Table of a page (MFPGD type 9): rows of a query shown in a LeanbackListView through a
 * ResultGridAdapter, under an optional header row, all inside a ScreenScrollView that scrolls
 * sideways when the columns are wider than the control. One column per column of the query.
 * Rows and columns are 0-based; -1 is no selection.
 */
public class ChartControl extends FormControl
{

	/**
	 * Selection types: a whole row, or one cell (PGDSLT 2).
	 */
	static final int SELECTION_ROW = 1;
	static final int SELECTION_CELL = 2;
	/**
	 * Horizontal padding of every cell, in pixels.
	 */
	static final int PADDING_LEFT = 4;
	static final int PADDING_RIGHT = 4;

	ScreenScrollView container = null;
	LinearLayout content = null;
	LinearLayout header = null;
	LeanbackListView listView = null;
	ResultGridAdapter adapter = null;

	// Data source
	int sourceType = 0;				// 2 runs sqlQuery; anything else reads tableName
	String sqlQuery = "";
	String tableName = "";
	String tablePrefix = "";
	String schemaName = "";
	String whereClause = "";
	String orderClause = "";

	// Data
	/**
	 * Set while loadData reads the rows.
	 */
	volatile boolean loading = false;
	AtomicInteger rowCount = new AtomicInteger(0);
	int columnCount = 0;
	/**
	 * cellText[column][row].
	 */
	String[][] cellText = new String[0][0];
	/**
	 * The data column shown at each display position.
	 */
	int[] columnIndexes = new int[0];
	int[] columnWidth = new int[0];
	/**
	 * 1 shown, 0 hidden; multiplies the width.
	 */
	int[] columnVisible = new int[0];
	/**
	 * 1 left, 2 centre, 3 right.
	 */
	int[] columnAlign = new int[0];
	boolean[] multiLine = new boolean[0];
	/**
	 * Type of each data column; 2 is a number, read back without quotes. Columns read from a
	 * query are text (0).
	 */
	int[] columnTypes = new int[0];
	/**
	 * Per-cell colours, [column][row]; each colour applies where its Set entry is true.
	 */
	boolean[][] cellBackgroundSet = null;
	int[][] cellBackgroundColors = null;
	boolean[][] cellTextSet = null;
	int[][] cellTextColors = null;
	/**
	 * Set when the row count includes two rows that are not data rows. All rows of this table are
	 * data rows.
	 */
	boolean hasExtraItems = false;

	// Header
	/**
	 * The header row is shown (PGDSHD); cellTexts are its column titles and cellViews its views.
	 */
	boolean hasViews = false;
	String[] cellTexts = new String[0];
	TextView[] cellViews = new TextView[0];
	int headerFontStyle = 0;
	int headerFontSize = 0;
	String headerTextColor = "000000000";
	String headerBackColor = "-1";

	// Style
	/**
	 * The advanced style (PGDADS): odd and even row colours, cell colours and cell selection.
	 */
	boolean alternateRows = false;
	boolean hidden = false;
	int oddBackground = 0;
	int evenBackground = 0;
	int plainBackground = 0;
	int selectedBackground = Color.rgb(0x33, 0x99, 0xFF);
	int selectedTextColor = Color.WHITE;
	int selectionType = SELECTION_ROW;
	/**
	 * 1 lines between columns, 2 lines between rows, 3 both.
	 */
	int layoutStyle = 0;
	int dividerColor = Color.argb(0xFF, 180, 180, 180);
	/**
	 * Row height in pixels; 0 until the adapter measures the first cell.
	 */
	int rowHeight = 0;
	int maxSeries = 0;
	Typeface typeface = Typeface.DEFAULT;
	int typefaceStyle = Typeface.NORMAL;
	int[] textSizes = new int[2];
	boolean scrollDisabled = false;

	// Selection
	int selectedRow = -1;
	int selectedColumn = -1;
	/**
	 * The display column last touched, taken as the selected column on the next row click.
	 */
	int touchedColumn = -1;

	// Events
	boolean clickEnabled = false;		// X1
	boolean changeEnabled = false;		// X6
	boolean longClickEnabled = false;	// X18

	public ChartControl()
	{
		alignment = 9;
		pageIndex = 0;
		bounds = new IntRect[2];
		bounds[0] = new IntRect();
		bounds[1] = new IntRect();
		name = "";
	}

	/**
	 * The header row: shown or not, its font style and size, its text and background colours.
	 */
	void setSourceInfo(boolean showHeader, int fontStyle, String textColor, int fontSize, String backColor)
	{
		hasViews = showHeader;
		headerFontStyle = fontStyle;
		headerTextColor = textColor;
		headerFontSize = fontSize;
		headerBackColor = backColor;
	}

	/**
	 * The advanced style. rowsHeight is in layout units (0 measures the text); columnLines and
	 * rowLines draw dividers in dividerColor. lines, wrap and frame are not used by the table.
	 */
	void setSeriesStyle(boolean advanced, boolean lines, int rowsHeight, boolean wrap, int oddColor, int evenColor,
			int selectedBackColor, int selectedForeColor, int selection, boolean columnLines, boolean rowLines, boolean frame)
	{
		alternateRows = advanced;
		if (!advanced)
			return;
		rowHeight = rowsHeight > 0 ? dialog.scaleValueAt(rowsHeight, 2) : 0;
		oddBackground = oddColor;
		evenBackground = evenColor;
		selectedBackground = selectedBackColor;
		selectedTextColor = selectedForeColor;
		selectionType = selection;
		layoutStyle = (columnLines ? 1 : 0) + (rowLines ? 2 : 0);
	}

	/**
	 * Loads the rows from the data source, one column per query column, and shows them. Returns ""
	 * or the error message.
	 */
	String loadData()
	{
		OdbcConnection dat = new OdbcConnection();
		if (!dat.loadOdbcConfig(tablePrefix, "", tableName, true))
			return "Error reading the tables from the Data Base!\r\n" + dat.errorMessage;
		String sql;
		if (sourceType == 2)
			sql = sqlQuery;
		else
		{
			sql = "Select * From " + tablePrefix + tableName;
			if (!whereClause.equals(""))
				sql += " Where " + whereClause;
			if (!orderClause.equals(""))
				sql += " Order By " + orderClause;
		}
		if (!dat.executeQuery(sql))
		{
			String msg = "Error filling a table!\r\n" + dat.errorMessage;
			dat.disconnect();
			return msg;
		}
		final int columns = dat.getFieldCount();
		final int rows = dat.getRecordCount();
		final String[][] texts = new String[columns][rows];
		int row = 0;
		loading = true;
		dat.isEmpty();
		while (!dat.isEnd() && row < rows)
		{
			for (int c = 0; c < columns; c++)
				texts[c][row] = dat.getColumnValue(c);
			row++;
			dat.isBeginning();
		}
		dat.disconnect();
		CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable()
		{
			@Override
			public void refresh()
			{
				setColumns(columns);
				cellText = texts;
				rowCount.set(rows);
				if (selectedRow >= rows)
					selectedRow = -1;
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		});
		loading = false;
		focusable = true;
		return "";
	}

	/**
	 * Reloads the rows; sourceId names the data source being refreshed, and the table reloads from
	 * its own.
	 */
	String refreshRows(int sourceId)
	{
		return loadData();
	}

	void refreshRows()
	{
		loadData();
	}

	/**
	 * Sizes the column arrays for count columns of equal width, keeping the titles already set.
	 */
	private void setColumns(int count)
	{
		cellBackgroundSet = null;
		cellBackgroundColors = null;
		cellTextSet = null;
		cellTextColors = null;
		if (count != columnCount)
		{
			String[] titles = new String[count];
			for (int i = 0; i < count; i++)
				titles[i] = i < cellTexts.length ? cellTexts[i] : "";
			cellTexts = titles;
			columnCount = count;
			columnIndexes = new int[count];
			columnWidth = new int[count];
			columnVisible = new int[count];
			columnAlign = new int[count];
			multiLine = new boolean[count];
			columnTypes = new int[count];
			int width = count > 0 ? dialog.scaleValueAt(bounds[dialog.coordIndex].getWidth(), 1) / count : 0;
			for (int i = 0; i < count; i++)
			{
				columnIndexes[i] = i;
				columnWidth[i] = width;
				columnVisible[i] = 1;
				columnAlign[i] = 1;
			}
			buildHeader();
		}
	}

	private void buildHeader()
	{
		if (header == null)
			return;
		header.removeAllViews();
		cellViews = new TextView[columnCount];
		// Titles follow the display order of the rows; cellViews is indexed by data column.
		for (int i = 0; i < columnCount; i++)
		{
			int column = columnIndexes[i];
			TextView t = new TextView(dialog);
			t.setText(cellTexts[column]);
			t.setSingleLine(true);
			t.setPadding(PADDING_LEFT, 0, PADDING_RIGHT, 0);
			t.setTextColor(CUtil.parseColor(headerTextColor));
			t.setBackgroundColor(CUtil.parseColor(headerBackColor));
			t.setTypeface(CUtil.createTypeface(value == null ? "" : value, headerFontStyle));
			if (headerFontSize > 0)
				t.setTextSize(headerFontSize);
			header.addView(t, new LinearLayout.LayoutParams(columnWidth[column] * columnVisible[column], LinearLayout.LayoutParams.WRAP_CONTENT));
			cellViews[column] = t;
		}
	}

	/**
	 * The text a cell shows.
	 */
	String formatCell(int row, int column, String text)
	{
		return text == null ? "" : text;
	}

	int getSelectedRow()
	{
		return selectedRow;
	}

	void setSelectedRow(int row)
	{
		selectedRow = row;
	}

	/**
	 * Selects the row; updateView redraws the rows and scrollTo brings the row into view. Both
	 * touch the list view, so they are for the UI thread.
	 */
	void selectRow(int row, boolean updateView, boolean scrollTo)
	{
		selectedRow = row;
		if (listView != null)
		{
			if (updateView && adapter != null)
				adapter.notifyDataSetChanged();
			if (scrollTo && row >= 0)
				listView.setSelection(row);
		}
	}

	/**
	 * Selects the column of the selected row; updateView redraws the rows on the UI thread.
	 */
	void selectColumn(int column, boolean updateView)
	{
		selectedColumn = column;
		if (updateView && adapter != null)
		{
			CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable()
			{
				@Override
				public void refresh()
				{
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Sets the width of a data column, in layout units. A negative width (-1 or -2) fits the
	 * column to its widest text, title included. applyColumnWidths shows the new widths.
	 */
	void setColumnWidth(int column, int width)
	{
		if (width >= 0)
		{
			columnWidth[column] = dialog.scaleValueAt(width, 1);
			return;
		}
		android.graphics.Paint paint = new android.graphics.Paint();
		paint.setTypeface(Typeface.create(typeface, typefaceStyle));
		paint.setTextSize(android.util.TypedValue.applyDimension(CDadosCarregados.printMode,
				dialog.scaleDimension(textSizes[dialog.coordIndex]), dialog.getResources().getDisplayMetrics()));
		float widest = paint.measureText(cellTexts[column]);
		for (int row = 0; row < rowCount.get(); row++)
			widest = Math.max(widest, paint.measureText(getCell(row, column)));
		columnWidth[column] = (int)Math.ceil(widest) + PADDING_LEFT + PADDING_RIGHT;
	}

	/**
	 * Redraws the header and the rows with the current column widths, on the UI thread.
	 */
	void applyColumnWidths()
	{
		CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable()
		{
			@Override
			public void refresh()
			{
				buildHeader();
				ChartControl.this.refresh();
			}
		});
	}

	/**
	 * Shows the data columns in the order columnIndexes gives, on the UI thread.
	 */
	void applyColumnOrder()
	{
		applyColumnWidths();
	}

	/**
	 * The text of a cell, "" when it has none.
	 */
	String getCell(int row, int column)
	{
		String text = cellText[column][row];
		return text == null ? "" : text;
	}

	/**
	 * Writes a cell; updateView redraws the rows and scrollTo brings the row into view, on the UI
	 * thread.
	 */
	void setCell(final int row, int column, String text, final boolean updateView, final boolean scrollTo)
	{
		cellText[column][row] = text;
		if (updateView || scrollTo)
		{
			CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable()
			{
				@Override
				public void refresh()
				{
					if (updateView && adapter != null)
						adapter.notifyDataSetChanged();
					if (scrollTo && listView != null)
						listView.setSelection(row);
				}
			});
		}
	}

	/**
	 * Inserts an empty row at row (past the end appends) and reports the row used in inserted;
	 * the selection moves with the row it was on. Returns "" or the error message.
	 */
	String insertRow(int row, boolean updateView, IntHolder inserted)
	{
		int rows = rowCount.get();
		if (row < 0 || row > rows)
			row = rows;
		for (int c = 0; c < columnCount; c++)
		{
			cellText[c] = insertAt(cellText[c], row, rows);
			if (cellBackgroundSet != null && cellBackgroundSet[c] != null)
			{
				cellBackgroundSet[c] = insertAt(cellBackgroundSet[c], row, rows);
				cellBackgroundColors[c] = insertAt(cellBackgroundColors[c], row, rows);
			}
			if (cellTextSet != null && cellTextSet[c] != null)
			{
				cellTextSet[c] = insertAt(cellTextSet[c], row, rows);
				cellTextColors[c] = insertAt(cellTextColors[c], row, rows);
			}
		}
		if (selectedRow >= row)
			selectedRow++;
		rowCount.incrementAndGet();
		inserted.value = row;
		if (updateView)
		{
			CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable()
			{
				@Override
				public void refresh()
				{
					selectRow(selectedRow, true, false);
				}
			});
		}
		return "";
	}

	private static String[] insertAt(String[] values, int row, int count)
	{
		String[] result = new String[count + 1];
		System.arraycopy(values, 0, result, 0, row);
		result[row] = "";
		System.arraycopy(values, row, result, row + 1, count - row);
		return result;
	}

	private static boolean[] insertAt(boolean[] values, int row, int count)
	{
		boolean[] result = new boolean[count + 1];
		System.arraycopy(values, 0, result, 0, row);
		System.arraycopy(values, row, result, row + 1, count - row);
		return result;
	}

	private static int[] insertAt(int[] values, int row, int count)
	{
		int[] result = new int[count + 1];
		System.arraycopy(values, 0, result, 0, row);
		System.arraycopy(values, row, result, row + 1, count - row);
		return result;
	}

	/**
	 * Deletes a row, or every row for -1, and redraws the rows on the UI thread. Deleting the
	 * selected row clears the selection; deleting one before it moves it up.
	 */
	void deleteRow(int row)
	{
		int rows = rowCount.get();
		if (row == -1)
		{
			for (int c = 0; c < columnCount; c++)
				cellText[c] = new String[0];
			cellBackgroundSet = null;
			cellBackgroundColors = null;
			cellTextSet = null;
			cellTextColors = null;
			selectedRow = -1;
			rowCount.set(0);
		}
		else
		{
			for (int c = 0; c < columnCount; c++)
			{
				cellText[c] = removeAt(cellText[c], row, rows);
				if (cellBackgroundSet != null && cellBackgroundSet[c] != null)
				{
					cellBackgroundSet[c] = removeAt(cellBackgroundSet[c], row, rows);
					cellBackgroundColors[c] = removeAt(cellBackgroundColors[c], row, rows);
				}
				if (cellTextSet != null && cellTextSet[c] != null)
				{
					cellTextSet[c] = removeAt(cellTextSet[c], row, rows);
					cellTextColors[c] = removeAt(cellTextColors[c], row, rows);
				}
			}
			if (selectedRow == row)
				selectedRow = -1;
			else if (selectedRow > row)
				selectedRow--;
			rowCount.decrementAndGet();
		}
		CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable()
		{
			@Override
			public void refresh()
			{
				selectRow(selectedRow, true, false);
			}
		});
	}

	private static String[] removeAt(String[] values, int row, int count)
	{
		String[] result = new String[count - 1];
		System.arraycopy(values, 0, result, 0, row);
		System.arraycopy(values, row + 1, result, row, count - row - 1);
		return result;
	}

	private static boolean[] removeAt(boolean[] values, int row, int count)
	{
		boolean[] result = new boolean[count - 1];
		System.arraycopy(values, 0, result, 0, row);
		System.arraycopy(values, row + 1, result, row, count - row - 1);
		return result;
	}

	private static int[] removeAt(int[] values, int row, int count)
	{
		int[] result = new int[count - 1];
		System.arraycopy(values, 0, result, 0, row);
		System.arraycopy(values, row + 1, result, row, count - row - 1);
		return result;
	}

	/**
	 * The first row from startRow whose cell in the column holds the text, -1 when none;
	 * startsWith matches the start of the cell instead of all of it.
	 */
	int findRowByText(int startRow, int column, boolean startsWith, String text)
	{
		for (int row = startRow; row < rowCount.get(); row++)
		{
			String cell = getCell(row, column);
			if (startsWith ? cell.startsWith(text) : cell.equals(text))
				return row;
		}
		return -1;
	}

	/**
	 * The first row from startRow whose cell in the column holds the number, -1 when none.
	 */
	int findRowByNumber(int startRow, int column, double number)
	{
		for (int row = startRow; row < rowCount.get(); row++)
			if (CUtil.StringToDouble(getCell(row, column)) == number)
				return row;
		return -1;
	}

	/**
	 * Gives a cell its own background and text colours (advanced style); a colour whose flag is
	 * false goes back to the row's. updateView redraws the rows on the UI thread.
	 */
	void setCellColors(int row, int column, boolean backgroundSet, int background, boolean textSet, int textColor, boolean updateView)
	{
		if (cellBackgroundSet == null)
		{
			cellBackgroundSet = new boolean[columnCount][];
			cellBackgroundColors = new int[columnCount][];
			cellTextSet = new boolean[columnCount][];
			cellTextColors = new int[columnCount][];
		}
		if (cellBackgroundSet[column] == null)
		{
			cellBackgroundSet[column] = new boolean[rowCount.get()];
			cellBackgroundColors[column] = new int[rowCount.get()];
			cellTextSet[column] = new boolean[rowCount.get()];
			cellTextColors[column] = new int[rowCount.get()];
		}
		cellBackgroundSet[column][row] = backgroundSet;
		cellBackgroundColors[column][row] = background;
		cellTextSet[column][row] = textSet;
		cellTextColors[column][row] = textColor;
		if (updateView && adapter != null)
		{
			CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable()
			{
				@Override
				public void refresh()
				{
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * The background and text colours a cell shows apart from the selection: its own, or else
	 * those of its row. False when the cell does not exist.
	 */
	boolean getCellColors(int row, int column, IntHolder background, IntHolder textColor)
	{
		if (row < 0 || row >= rowCount.get() || column < 0 || column >= columnCount)
			return false;
		background.value = (row % 2) != 0 ? oddBackground : evenBackground;
		textColor.value = CUtil.parseColor(borderColor);
		if (cellBackgroundSet != null && cellBackgroundSet[column] != null && cellBackgroundSet[column][row])
			background.value = cellBackgroundColors[column][row];
		if (cellTextSet != null && cellTextSet[column] != null && cellTextSet[column][row])
			textColor.value = cellTextColors[column][row];
		return true;
	}

	@Override
	public boolean attachView(AbsoluteLayout layout, int tabOrder, Context context, View onResumeView)
	{
		if (onResumeView == null)
		{
			container = new ScreenScrollView(this, context);
			content = new LinearLayout(context);
			content.setOrientation(LinearLayout.VERTICAL);
			header = new LinearLayout(context);
			header.setOrientation(LinearLayout.HORIZONTAL);
			listView = new LeanbackListView(this, context);
			content.addView(header);
			content.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
			container.addView(content);
		}
		else
		{
			container = (ScreenScrollView)onResumeView;
			content = (LinearLayout)container.getChildAt(0);
			header = (LinearLayout)content.getChildAt(0);
			listView = (LeanbackListView)content.getChildAt(1);
		}
		header.setVisibility(hasViews ? View.VISIBLE : View.GONE);
		buildHeader();

		listView.setFocusable(true);
		listView.setFocusableInTouchMode(true);
		if ((layoutStyle & 2) != 0)
		{
			listView.setDivider(new ColorDrawable(dividerColor));
			listView.setDividerHeight(1);
		}
		else
			listView.setDivider(null);

		setActive(enabled);
		setCaption(borderColor);
		setDisplayValue(fillColor);
		setVisibleFlag(visible);
		refresh();
		setBorderStyle(borderStyle);

		adapter = new ResultGridAdapter(this);
		listView.setAdapter(adapter);

		int i = dialog.coordIndex;
		if (onResumeView == null)
		{
			container.setId(tabOrder);
			layout.addView(createView(), tabOrder,
					new AbsoluteLayout.LayoutParams(dialog.scaleValueAt(bounds[i].getWidth(), 1), dialog.scaleValueAt(bounds[i].getHeight(), 2),
							dialog.scaleValueAt(bounds[i].getX(), 1), dialog.scaleValueAt(bounds[i].getY(), 2)));
		}
		else
		{
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)container.getLayoutParams();
			layoutParams.x = dialog.scaleValueAt(bounds[i].getX(), 1);
			layoutParams.y = dialog.scaleValueAt(bounds[i].getY(), 2);
			layoutParams.width = dialog.scaleValueAt(bounds[i].getWidth(), 1);
			layoutParams.height = dialog.scaleValueAt(bounds[i].getHeight(), 2);
			container.setLayoutParams(layoutParams);
		}

		// A click selects the row and, with cell selection, the touched column; X6 runs when the
		// selection changes and X1 on every click.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				boolean changed = position != selectedRow || (selectionType == SELECTION_CELL && touchedColumn != selectedColumn);
				if (selectionType == SELECTION_CELL)
					selectedColumn = touchedColumn;
				selectRow(position, true, false);
				if (changed && changeEnabled)
					new ActionExecutor(new Handler(), dialog).runAction(dialog.formId, ChartControl.this.tabOrder, "X6");
				if (clickEnabled)
					new ActionExecutor(new Handler(), dialog).runAction(dialog.formId, ChartControl.this.tabOrder, "X1");
			}
		});
		if (longClickEnabled)
		{
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id)
				{
					new ActionExecutor(new Handler(), dialog).runAction(dialog.formId, ChartControl.this.tabOrder, "X18");
					return true;
				}
			});
		}
		return true;
	}

	@Override
	public boolean isAvailable()
	{
		if (listView != null)
		{
			listView.setOnItemClickListener(null);
			listView.setOnItemLongClickListener(null);
			listView.setAdapter(null);
		}
		container = null;
		content = null;
		header = null;
		listView = null;
		adapter = null;
		return true;
	}

	/**
	 * The events to raise, separated by CDadosCarregados.STX.
	 */
	@Override
	public void setPattern(String value)
	{
		clickEnabled = false;
		changeEnabled = false;
		longClickEnabled = false;
		CMyToken tok = new CMyToken(value, CDadosCarregados.STX);
		while (tok.HasTokens())
		{
			String event = tok.GetNextToken();
			if (event.equalsIgnoreCase("X1")) clickEnabled = true;
			else if (event.equalsIgnoreCase("X6")) changeEnabled = true;
			else if (event.equalsIgnoreCase("X18")) longClickEnabled = true;
		}
	}

	/**
	 * The text of the selected cell of the first column, "" with no selection.
	 */
	@Override
	public String getText()
	{
		if (selectedRow < 0 || selectedRow >= rowCount.get() || columnCount == 0)
			return "";
		String text = cellText[0][selectedRow];
		return text == null ? "" : text;
	}

	@Override
	public String getDisplayText()
	{
		return getText();
	}

	/**
	 * Selects the first row whose first column holds the value; no row matches clears the
	 * selection.
	 */
	@Override
	public void setDataValue(final String value)
	{
		int row = -1;
		for (int i = 0; i < rowCount.get() && columnCount > 0; i++)
			if (value.equals(cellText[0][i]))
			{
				row = i;
				break;
			}
		final int found = row;
		CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable()
		{
			@Override
			public void refresh()
			{
				selectRow(found, true, true);
			}
		});
	}

	@Override
	public void setFormat(String value)
	{
		hint = value;
	}

	@Override
	public void setEnabledFlag(boolean value)
	{
		if (container != null) container.setVisibility((value) ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void setVisibleFlag(boolean value)
	{
		visible = value;
		if (listView != null) listView.setEnabled(value);
	}

	@Override
	public void setFontSize(int value)
	{
		colIndex = value;
	}

	/**
	 * The text colour of the rows, read by the adapter.
	 */
	@Override
	public void setCaption(String value)
	{
		borderColor = value;
		if (adapter != null) adapter.notifyDataSetChanged();
	}

	/**
	 * The background of rows without the advanced style; -1 is transparent.
	 */
	@Override
	public void setDisplayValue(String value)
	{
		fillColor = value;
		plainBackground = CUtil.StringToInt(value) == -1 ? Color.TRANSPARENT : CUtil.parseColor(value);
		if (adapter != null) adapter.notifyDataSetChanged();
	}

	@Override
	public void setBorderStyle(BorderStyle value)
	{
		borderStyle = value;
	}

	/**
	 * Takes the font of the control (name in value, sizes in margins, style in fontSize) for the
	 * rows, and lets the rows scroll sideways only when the columns are wider than the control.
	 */
	@Override
	public void refresh()
	{
		typeface = CUtil.createTypeface(value == null ? "" : value, fontSize);
		boolean bold = (fontSize == 1 || fontSize == 4 || fontSize == 5 || fontSize == 6);
		boolean italic = (fontSize == 3 || fontSize == 4 || fontSize == 6 || fontSize == 7);
		typefaceStyle = (bold ? Typeface.BOLD : Typeface.NORMAL) | (italic ? Typeface.ITALIC : Typeface.NORMAL);
		textSizes = margins;
		int total = 0;
		for (int i = 0; i < columnCount; i++)
			total += columnWidth[i] * columnVisible[i];
		scrollDisabled = total <= dialog.scaleValueAt(bounds[dialog.coordIndex].getWidth(), 1);
		if (adapter != null) adapter.notifyDataSetChanged();
	}

	@Override
	public View createView()
	{
		return container;
	}

	@Override
	public void reset()
	{
		if (container != null)
		{
			refresh();
			int i = dialog.coordIndex;
			container.setLayoutParams(new AbsoluteLayout.LayoutParams(dialog.scaleValueAt(bounds[i].getWidth(), 1), dialog.scaleValueAt(bounds[i].getHeight(), 2),
					dialog.scaleValueAt(bounds[i].getLeft(), 1), dialog.scaleValueAt(bounds[i].getTop(), 2)));
		}
	}

	/**
	 * This and the next three setters write left, top, width and height of the current screen.
	 */
	@Override
	public void setZOrder(int x)
	{
		bounds[dialog.coordIndex].setLeft(x);
		if (container != null)
		{
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)container.getLayoutParams();
			layoutParams.x = dialog.scaleValueAt(x, 1);
			container.setLayoutParams(layoutParams);
		}
	}

	@Override
	public void setAlignment(int y)
	{
		bounds[dialog.coordIndex].setTop(y);
		if (container != null)
		{
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)container.getLayoutParams();
			layoutParams.y = dialog.scaleValueAt(y, 2);
			container.setLayoutParams(layoutParams);
		}
	}

	@Override
	public void setMaxLength(int cx)
	{
		bounds[dialog.coordIndex].setWidth(cx);
		if (container != null)
		{
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)container.getLayoutParams();
			layoutParams.width = dialog.scaleValueAt(cx, 1);
			container.setLayoutParams(layoutParams);
		}
	}

	@Override
	public void setRowHeight(int cy)
	{
		bounds[dialog.coordIndex].setHeight(cy);
		if (container != null)
		{
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)container.getLayoutParams();
			layoutParams.height = dialog.scaleValueAt(cy, 2);
			container.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Returns the left edge; the next three getters return top, width and height.
	 */
	@Override
	public int getMaxLength()
	{
		return bounds[dialog.coordIndex].getLeft();
	}

	@Override
	public int getRowHeight()
	{
		return bounds[dialog.coordIndex].getTop();
	}

	@Override
	public int getSelectionStart()
	{
		return bounds[dialog.coordIndex].getWidth();
	}

	@Override
	public int getSelectionEnd()
	{
		return bounds[dialog.coordIndex].getHeight();
	}

	/**
	 * The number of rows.
	 */
	@Override
	public int getRepeatCount()
	{
		return rowCount.get();
	}
}
