package com.milerel.kclientlibv40;

import android.graphics.Color;

class StyleProvider extends com.a.e.c {

	ColumnData[] styles = null;
	
	
	public StyleProvider(com.a.e.r host, ColumnData[] styles) {
		super(host);
		
		this.styles = styles;
	}


	/**
	 * Matches data by reference. No match, or any exception such as a bad backColor index, gives
	 * blue on blue.
	 */
	public StyleFactory findStyle(int backColor, com.a.e.t data) {
		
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
	public com.a.e.b a(int param, com.a.e.t data) {
		return findStyle(param, data);
	}
}
