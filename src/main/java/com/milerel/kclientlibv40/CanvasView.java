/*
 * View that hands every draw pass to its ShapeElement, passing one shared anti-aliased Paint; the
 * renderer must be non-null before the first draw.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class CanvasView extends View {

	Paint paint = null;
	ShapeElement renderer = null;

    public CanvasView(ShapeElement renderer, Context context) {
        super(context);

        this.renderer = renderer;
		paint = new Paint();
		paint.setAntiAlias( true );
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
    	renderer.draw( canvas, paint );
    }
}
