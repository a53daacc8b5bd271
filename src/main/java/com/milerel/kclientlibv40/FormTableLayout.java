/*
 * Table of form rows that goes inert while its dialog's cancelRequested flag is set. It can also
 * stroke a border behind its content, using a paint that is built lazily.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.TableLayout;

public class FormTableLayout extends TableLayout {

	CMyFormDlg dialog = null;
	CustomRadioButton[] rows = null;
	boolean drawBorder = false;
	Paint borderPaint = null;

	public FormTableLayout(CMyFormDlg dialog, Context context)
	{
		super( context );
		this.dialog = dialog;
	}

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Swallow touches while input is locked.
		if( dialog.cancelRequested ) return true;
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
		// Intercepting takes the gesture away from the child rows, which receive a cancel, so
		// during a cancel no row reacts even to a touch that started inside it.
		if( dialog.cancelRequested ) return true;
        return super.onInterceptTouchEvent( ev );
    }
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		if( drawBorder )
		{
            if( borderPaint == null )
            {
                // Created on the first bordered draw and reused afterwards.
                borderPaint = new Paint();
                borderPaint.setStyle( Paint.Style.STROKE );
            }
			// Drawn before super, so the table's own drawing lands over the border.
			canvas.drawRect(1, 1, getWidth()-1, getHeight()-1, borderPaint );
		}
		super.onDraw( canvas );
	}
	
	
}
