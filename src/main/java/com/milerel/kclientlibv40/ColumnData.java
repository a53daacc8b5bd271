package com.milerel.kclientlibv40;

import com.androidplot.xy.XYSeries;

// Pairs a column object with an array of indices.

class ColumnData
{
	public XYSeries data = null;
	public int[] indices = null;

    /**
     * Both references are stored as given, and the array is not copied.
     */
    public ColumnData(XYSeries c, int[] i )
    {
        data = c;
        indices = i;
    }
}
