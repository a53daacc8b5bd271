/*
 * Builds each row of a list-style grid for a ChartControl as an AbsoluteLayout holding one
 * TextView per displayed column. Layout styles 1 and 3 also place a one-pixel divider between
 * columns. When the list hands back a convertView, its children are found by index rather than
 * created, so the child order laid down on first build must not change. Colors are applied in a
 * fixed order: row selection, hidden, odd/even, plain, per-cell overrides, and finally single-cell
 * selection. The row height is measured once from the text paint and stored back into the
 * ChartControl.
 */
package com.milerel.kclientlibv40;

import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class ResultGridAdapter extends BaseAdapter
{
    private final ChartControl state;

    @Override
    public Object getItem(int position)
    {
        // getItemText returns an empty string for any position.
        return getItemText(position);
    }

    public ResultGridAdapter(ChartControl state)
    {
        this.state = state;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A convertView is assumed to be a row this method built earlier, with the same column
        // count and layout style.
        AbsoluteLayout row = (AbsoluteLayout) convertView;
        boolean reuse = false;
        if (row == null)
        {
            row = new AbsoluteLayout(state.dialog);
        }
        else
        {
            reuse = true;
        }

        // The whole row shows as selected unless alternating rows are combined with cell
        // selection. In that combination only the selected column's TextView is highlighted,
        // further down.
        if (position == state.getSelectedRow() && (!state.alternateRows || state.selectionType != ChartControl.SELECTION_CELL))
        {
            // selected
            row.setBackgroundColor(state.selectedBackground);
        }
        else if (state.hidden)
        {
            // 0 makes a hidden row's background transparent.
            row.setBackgroundColor(0);
        }
        else if (state.alternateRows)
        {
            if ((position % 2) != 0)
            {
                // odd
                row.setBackgroundColor(state.oddBackground);
            }
            else
            {
                // even
                row.setBackgroundColor(state.evenBackground);
            }
        }
        else
        // no alternate
        {
            row.setBackgroundColor(state.plainBackground);
        }


        int left = 0;
        for (int i = 0; i < state.columnCount; i++)
        {
            int column = state.columnIndexes[i];

            // layout styles 1 and 3 put a divider view after each column
            int boxIdx;
            // boxIdx is the stride between TextViews in the child list. With dividers the children
            // alternate text and divider, so column slot 2's text is child 4 and its divider is
            // child 5.
            if (state.layoutStyle != 1 && state.layoutStyle != 3)
            {
                boxIdx = 1;
            }
            else
            {
                boxIdx = 2;
            }

            TextView b;
            if (reuse)
            {
                b = (TextView) row.getChildAt(i*boxIdx);
            }
            else
            {
                b = new TextView(state.dialog);
            }

            b.setText(state.formatCell(position, column, state.cellText[column][position]));
            b.setSingleLine(!state.multiLine[column]);
            if (!state.multiLine[column])
            {
                b.setEllipsize(TextUtils.TruncateAt.END);
            }
            else
            {
                b.setEllipsize(null);
            }

            // Every view is reset to borderColor text on a transparent background, so a reused
            // view carries no colors from its previous position.
            b.setTextColor(CUtil.parseColor(state.borderColor));
            b.setBackgroundColor(0);

            // columnVisible also serves as a 0/1 width multiplier further down, so a hidden column
            // gets zero width as well as INVISIBLE.
            if (state.columnVisible[column] == 0)
            {
                b.setVisibility(View.INVISIBLE);
            }
            else
            {
                b.setVisibility(View.VISIBLE);
            }

            // 2 = center, 3 = right, anything else = left
            if (state.columnAlign[column] == 2)
            {
                b.setGravity(Gravity.CENTER);
            }
            else if (state.columnAlign[column] == 3)
            {
                b.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }
            else
            {
                b.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            }

            if (position == state.getSelectedRow() && (!state.alternateRows || state.selectionType != ChartControl.SELECTION_CELL))
            {
                b.setTextColor(state.selectedTextColor);
                b.setBackgroundColor(state.selectedBackground);
            }

            if (state.alternateRows)
            {
                // Odd/even and per-cell backgrounds apply unless the row is hidden or selected as
                // a whole row. A per-cell background in column 0 also paints the entire row.
                if (!(position == state.getSelectedRow() && state.selectionType != ChartControl.SELECTION_CELL) && !state.hidden)
                {
                    if ((position % 2) != 0)
                    {
                        // odd
                        b.setBackgroundColor(state.oddBackground);
                    }
                    else
                    {
                        // even
                        b.setBackgroundColor(state.evenBackground);
                    }

                    if (state.cellBackgroundSet != null && state.cellBackgroundSet[column] != null && state.cellBackgroundSet[column][position])
                    {
                        b.setBackgroundColor(state.cellBackgroundColors[column][position]);
                        if (column == 0)
                        {
                            row.setBackgroundColor(state.cellBackgroundColors[column][position]);
                        }
                    }
                }

                // Per-cell text colors apply even on a selected row and override the selected text
                // color set above.
                if (state.cellTextSet != null && state.cellTextSet[column] != null && state.cellTextSet[column][position])
                {
                    b.setTextColor(state.cellTextColors[column][position]);
                }

            }

            // selectedColumn is compared with the display slot i, not the data column;
            // touchedColumn below also records i.
            if (position == state.getSelectedRow() && state.alternateRows && state.selectionType == ChartControl.SELECTION_CELL && state.selectedColumn == i)
            {
                b.setTextColor(state.selectedTextColor);
                b.setBackgroundColor(state.selectedBackground);
            }

            b.setTypeface(state.typeface, state.typefaceStyle);
            b.setTextSize(CDadosCarregados.printMode, state.dialog.scaleDimension(state.textSizes[state.dialog.coordIndex]));

            // A rowHeight of zero or less means not yet measured. It is set to 1.6 times the
            // sample text's bound height, so 20 gives 32, and it is stored in state for every
            // later column and row.
            if (state.rowHeight <= 0)
            {
                Rect rect = new Rect();
                Paint paint = b.getPaint();
                String t = "XIJPxijp09";
                paint.getTextBounds(t, 0, t.length(), rect);
                state.rowHeight = (int)(rect.height() * 1.6);
            }

            if (!reuse)
            {
                b.setPadding(ChartControl.PADDING_LEFT, b.getPaddingTop(), ChartControl.PADDING_RIGHT, b.getPaddingBottom());
                row.addView(b, i*boxIdx, new AbsoluteLayout.LayoutParams(state.columnWidth[column] * state.columnVisible[column], state.rowHeight, left, 0));
            }
            else
            {
                b.setLayoutParams(new AbsoluteLayout.LayoutParams(state.columnWidth[column] * state.columnVisible[column], state.rowHeight, left, 0));
            }

            // Dividers go only between columns, so n columns get n-1. Each sits on the column's
            // right edge minus one, clamped to 0: with left 0 and width 100 it is at x 99.
            if (i + 1 < state.columnCount && (state.layoutStyle == 1 || state.layoutStyle == 3))
            {
                if (!reuse)
                {
                    View divider = new View(state.dialog);
                    divider.setBackgroundColor(state.dividerColor);
                    row.addView(divider, i * 2 + 1, new AbsoluteLayout.LayoutParams(1, state.rowHeight, Math.max(left + state.columnWidth[column] * state.columnVisible[column] - 1, 0), 0));
                }
                else
                {
                    row.getChildAt(i * 2 + 1).setLayoutParams(new AbsoluteLayout.LayoutParams(1, state.rowHeight, Math.max(left + state.columnWidth[column] * state.columnVisible[column] - 1, 0), 0));
                }
            }

            // Advancing by the displayed width means invisible columns take no horizontal space.
            left += state.columnWidth[column] * state.columnVisible[column];

            if (state.alternateRows && state.selectionType == ChartControl.SELECTION_CELL)
            {
                final int column2 = i;
                // The listener only records which slot was touched; returning false lets the list
                // still handle the touch.
                b.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        state.touchedColumn = column2;
                        return false;
                    }
                });
            }

            if (state.multiLine[column])
            {
                // As many lines as fit the row are allowed: a rowHeight of 32 with a line height
                // of 15 gives 2, and if one line exceeds the row, 1 is used.
                int mLines = state.rowHeight / b.getLineHeight();
                if (mLines > 0)
                    b.setLines(mLines);
                else
                    b.setLines(1);
            }
        }

        return row;
    }

    public String getItemText(int i)
    {
        return "";
    }

    @Override
    public int getCount() {
        // Read from rowCount on every call.
        return state.rowCount.get();
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the item id.
        return position;
    }

}
