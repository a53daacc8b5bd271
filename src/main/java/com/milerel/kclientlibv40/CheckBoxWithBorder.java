/*
 * CheckBox that, while drawBorder is true, strokes a rectangle with borderPaint before its normal
 * drawing. Ending the rectangle at width-1 and height-1 keeps its right and bottom edges inside
 * the view.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.CheckBox;

//Checkbox that can draw a rectangle around itself
public class CheckBoxWithBorder extends CheckBox {

	Paint borderPaint = new Paint();
	
	boolean drawBorder = false;

	public CheckBoxWithBorder(Context context) {
		super(context);
		
	    borderPaint.setStyle(Paint.Style.STROKE);
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
		
		if(drawBorder) {
			canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, borderPaint);
		}	
		
		super.onDraw(canvas);
    }
}
