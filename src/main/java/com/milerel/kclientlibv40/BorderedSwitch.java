package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.Switch;

import com.JOINRF.CODQTD.R;

// This subclass of Switch draws a border around the control.

public class BorderedSwitch extends Switch {

	Paint			borderPaint = new Paint();
	boolean			drawBorder = false;
	
    public BorderedSwitch(Context context) {
		super(context);
		borderPaint.setStyle( Paint.Style.STROKE );

		// use the app's own thumb and track drawables

		setThumbResource( R.drawable.switch_thumb );
		setTrackResource( R.drawable.switch_bg );
		// Thumb text padding in pixels.
		setThumbTextPadding( 5 );
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// The border is drawn before super, so the switch paints over it where they overlap.
		if( drawBorder )
			canvas.drawRect(0, 0, getWidth()-1, getHeight()-1, borderPaint );
		super.onDraw( canvas );
	}

}
