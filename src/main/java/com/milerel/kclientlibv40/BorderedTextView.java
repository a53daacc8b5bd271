/*
 * TextView that, when drawBorder is set, strokes a rectangle beneath its text, inset one pixel on
 * the left and top and two on the right and bottom.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.TextView;

public class BorderedTextView extends TextView {

	Paint			borderPaint = new Paint();
	boolean			drawBorder = false;

	public BorderedTextView(Context context)
	{
		super(context);
		borderPaint.setStyle( Paint.Style.STROKE );
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if( drawBorder ) canvas.drawRect(1, 1, getWidth()-2, getHeight()-2, borderPaint );
		super.onDraw( canvas );
	}

}
