/*
 * ToggleButton with an optional stroked border drawn before the button paints itself, so the
 * button's own drawing lands on top; it stays off until drawBorder is set.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ToggleButton;

// This subclass of ToggleButton draws a border around the control.

public class BorderedToggleButton extends ToggleButton {

	Paint			borderPaint = new Paint();
	boolean			drawBorder = false;

    public BorderedToggleButton(Context context) {
		super(context);
		borderPaint.setStyle( Paint.Style.STROKE );
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if( drawBorder )
			canvas.drawRect(0, 0, getWidth()-1, getHeight()-1, borderPaint );
		super.onDraw( canvas );
	}

}
