package com.milerel.kclientlibv40;

/**
 * Keeps styles so each provider it creates shares the same array.
 */
class StyleFactory extends com.a.e.b {
	
	ColumnData[] styles = null;

	public StyleFactory(int foreground, int background, ColumnData[] styles) {
		super(foreground, background);
		
		this.styles = styles;
	}

	@Override
	public Class<? extends com.a.c.j> a() {
		return StyleProvider.class;
	}

	@Override
	public com.a.c.j a(com.a.e.r host) {
		return new StyleProvider(host, styles);
	}
}
