/*
 * Bar formatter that makes androidplot render its series through StyleProvider, handing each new
 * renderer this formatter's ColumnData array so bar colors follow per-series settings.
 */
package com.milerel.kclientlibv40;

import com.androidplot.ui.SeriesRenderer;
import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.XYPlot;

class StyleFactory extends BarFormatter {
	
	ColumnData[] styles = null;

	public StyleFactory(int foreground, int background, ColumnData[] styles) {
		super(foreground, background);
		
		this.styles = styles;
	}

	@Override
	public Class<? extends SeriesRenderer> getRendererClass() {
		return StyleProvider.class;
	}

	@Override
	public SeriesRenderer getRendererInstance(XYPlot host) {
		return new StyleProvider(host, styles);
	}
}
