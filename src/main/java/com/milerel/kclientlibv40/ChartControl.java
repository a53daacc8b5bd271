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
	/**
	 * Set once the rows have been loaded for the current screen.
	 */
	boolean refreshed = false;

	// Data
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
		rowHeight = rowsHeight > 0 ? dialog.scaleDimension(rowsHeight, 2) : 0;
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
		dat.moveFirst();
		while (!dat.isEof() && row < rows)
		{
			for (int c = 0; c < columns; c++)
				texts[c][row] = dat.getColumnValue(c);
			row++;
			dat.moveNext();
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
		refreshed = true;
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
			cellBackgroundSet = null;
			cellBackgroundColors = null;
			cellTextSet = null;
			cellTextColors = null;
			int width = count > 0 ? dialog.scaleDimension(bounds[dialog.screenIndex].getWidth(), 1) / count : 0;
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
		for (int i = 0; i < columnCount; i++)
		{
			TextView t = new TextView(dialog);
			t.setText(cellTexts[i]);
			t.setSingleLine(true);
			t.setPadding(PADDING_LEFT, 0, PADDING_RIGHT, 0);
			t.setTextColor(CUtil.parseColor(headerTextColor));
			t.setBackgroundColor(CUtil.parseColor(headerBackColor));
			t.setTypeface(CUtil.createTypeface(value == null ? "" : value, headerFontStyle));
			if (headerFontSize > 0)
				t.setTextSize(headerFontSize);
			header.addView(t, new LinearLayout.LayoutParams(columnWidth[i] * columnVisible[i], LinearLayout.LayoutParams.WRAP_CONTENT));
			cellViews[i] = t;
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

		int i = dialog.screenIndex;
		if (onResumeView == null)
		{
			container.setId(tabOrder);
			layout.addView(createView(), tabOrder,
					new AbsoluteLayout.LayoutParams(dialog.scaleDimension(bounds[i].getWidth(), 1), dialog.scaleDimension(bounds[i].getHeight(), 2),
							dialog.scaleDimension(bounds[i].getX(), 1), dialog.scaleDimension(bounds[i].getY(), 2)));
		}
		else
		{
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)container.getLayoutParams();
			layoutParams.x = dialog.scaleDimension(bounds[i].getX(), 1);
			layoutParams.y = dialog.scaleDimension(bounds[i].getY(), 2);
			layoutParams.width = dialog.scaleDimension(bounds[i].getWidth(), 1);
			layoutParams.height = dialog.scaleDimension(bounds[i].getHeight(), 2);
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
	 * The events to raise, separated by startOfTextChar.
	 */
	@Override
	public void setPattern(String value)
	{
		clickEnabled = false;
		changeEnabled = false;
		longClickEnabled = false;
		CMyToken tok = new CMyToken(value, CDadosCarregados.startOfTextChar);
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
	public String getText2()
	{
		if (selectedRow < 0 || selectedRow >= rowCount.get() || columnCount == 0)
			return "";
		String text = cellText[0][selectedRow];
		return text == null ? "" : text;
	}

	@Override
	public String getDisplayText()
	{
		return getText2();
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
		scrollDisabled = total <= dialog.scaleDimension(bounds[dialog.screenIndex].getWidth(), 1);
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
			int i = dialog.screenIndex;
			container.setLayoutParams(new AbsoluteLayout.LayoutParams(dialog.scaleDimension(bounds[i].getWidth(), 1), dialog.scaleDimension(bounds[i].getHeight(), 2),
					dialog.scaleDimension(bounds[i].getLeft(), 1), dialog.scaleDimension(bounds[i].getTop(), 2)));
		}
	}

	/**
	 * This and the next three setters write left, top, width and height of the current screen.
	 */
	@Override
	public void setZOrder(int x)
	{
		bounds[dialog.screenIndex].setLeft(x);
		if (container != null)
		{
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)container.getLayoutParams();
			layoutParams.x = dialog.scaleDimension(x, 1);
			container.setLayoutParams(layoutParams);
		}
	}

	@Override
	public void setAlignment(int y)
	{
		bounds[dialog.screenIndex].setTop(y);
		if (container != null)
		{
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)container.getLayoutParams();
			layoutParams.y = dialog.scaleDimension(y, 2);
			container.setLayoutParams(layoutParams);
		}
	}

	@Override
	public void setMaxLength(int cx)
	{
		bounds[dialog.screenIndex].setWidth(cx);
		if (container != null)
		{
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)container.getLayoutParams();
			layoutParams.width = dialog.scaleDimension(cx, 1);
			container.setLayoutParams(layoutParams);
		}
	}

	@Override
	public void setRowHeight2(int cy)
	{
		bounds[dialog.screenIndex].setHeight(cy);
		if (container != null)
		{
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)container.getLayoutParams();
			layoutParams.height = dialog.scaleDimension(cy, 2);
			container.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Returns the left edge; the next three getters return top, width and height.
	 */
	@Override
	public int getMaxLength()
	{
		return bounds[dialog.screenIndex].getLeft();
	}

	@Override
	public int getRowHeight()
	{
		return bounds[dialog.screenIndex].getTop();
	}

	@Override
	public int getSelectionStart()
	{
		return bounds[dialog.screenIndex].getWidth();
	}

	@Override
	public int getSelectionEnd()
	{
		return bounds[dialog.screenIndex].getHeight();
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
