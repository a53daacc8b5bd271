package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.webkit.WebView;

// This subclass of WebView draws a border around the control and allows touch input to be disabled.

public class LockableWebView extends WebView {

	Paint			borderPaint = new Paint();
	boolean			drawBorder = false;
	/**
	 * Public so callers can lock touch input without subclassing. Loading and scrolling by code
	 * still work.
	 */
	public boolean	touchEnabled = true;

    public LockableWebView(Context context) {
		super(context);
		borderPaint.setStyle( Paint.Style.STROKE );
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// call super's onDraw before drawing the border, so the border is drawn on top.

		super.onDraw( canvas );
		if( drawBorder ) canvas.drawRect(0, 0, getWidth()-1, getHeight()-1, borderPaint );
	}

	@Override
    public boolean onTouchEvent(MotionEvent ev)
    {
		// consume and ignore touches while touch input is disabled.

        if( !touchEnabled ) return true;
        return super.onTouchEvent(ev);
    }

}
