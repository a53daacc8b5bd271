/*
 * Bar renderer that picks each series' formatter from the ColumnData entry whose data is that same
 * series object, using indices[param] as both colors. With no match, a null array or any
 * exception, such as param outside indices, it falls back to blue.
 */
package com.milerel.kclientlibv40;

import android.graphics.Color;

import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;

class StyleProvider extends BarRenderer {

	ColumnData[] styles = null;
	
	
	public StyleProvider(XYPlot host, ColumnData[] styles) {
		super(host);
		
		this.styles = styles;
	}


	public StyleFactory findStyle(int backColor, XYSeries data) {
		
		try {
			for(int i = 0; i < this.styles.length; i++) {
				if(this.styles[i].data == data) {
					return new StyleFactory(this.styles[i].indices[backColor], this.styles[i].indices[backColor], styles);
				}
			}
	
			return new StyleFactory(Color.BLUE, Color.BLUE, null);
		}
		catch (Exception e) {
			return new StyleFactory(Color.BLUE, Color.BLUE, null);
		}
	}
	@Override
	public BarFormatter getFormatter(int param, XYSeries data) {
		return findStyle(param, data);
	}
}
