package com.milerel.kclientlibv40;

// Pairs a column object with an array of indices.

class ColumnData
{
	public com.a.e.t data = null;
	public int[] indices = null;

    /**
     * Both references are stored as given, and the array is not copied.
     */
    public ColumnData(com.a.e.t c, int[] i )
    {
        data = c;
        indices = i;
    }
}
