/*
 * Strokes a hairline rectangle around a LinearLayout before its children draw. Unlike the other
 * bordered widgets here, the border is on by default.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.LinearLayout;

// This subclass of LinearLayout draws a border around the control.

public class BorderedLinearLayout extends LinearLayout {

	Paint			borderPaint = new Paint();
	boolean			drawBorder = true;

    public BorderedLinearLayout(Context context) {
		super(context);
		// ViewGroups skip onDraw by default, so without this call the border would never be drawn.
		setWillNotDraw(false);
		borderPaint.setStyle( Paint.Style.STROKE );
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if( drawBorder )
			canvas.drawRect(1, 0, getWidth()-1, getHeight()-1, borderPaint );
		super.onDraw( canvas );
	}
}
