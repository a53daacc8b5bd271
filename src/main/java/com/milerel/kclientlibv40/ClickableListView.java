/*
 * List for an AnswerListField that reports both taps and selection changes to the owner's
 * selectPosition with an empty second argument, so either route updates the owner the same way.
 * While the owner's dialog has cancelRequested set, touches are swallowed both here and at
 * interception, so rows never see them. Inside a looper section it asks ancestors not to intercept
 * the gesture. It can also draw a border whose paint is created lazily.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class ClickableListView extends ListView {

    AnswerListField owner = null;
	Paint borderPaint = null;
	boolean drawBorder = false;

    public ClickableListView( final AnswerListField owner, Context context ) {
        super( context );
        this.owner = owner;

		setOnItemClickListener(new OnItemClickListener() {
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ClickableListView.this.owner.selectPosition( position, "" );
                ClickableListView.this.requestFocus();
			}
        });

        setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ClickableListView.this.owner.selectPosition( position, "" );
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Returning true consumes the event, so no scrolling or row click happens while a cancel
		// is pending.
		if( owner.dialog.cancelRequested ) return true;

	    LooperControl looper = owner.page.parentSection;
		if( looper!=null )
		{
			// keep the parent from stealing the gesture unless the looper uses layout type 2
			if( looper.layoutTypes[looper.dialog.coordIndex]!=2 ) this.requestDisallowInterceptTouchEvent( true );
		}
		return super.onTouchEvent( ev );
	}

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Intercepting sends the rest of the gesture to onTouchEvent above, which discards it, and
        // the child rows receive a cancel.
        if( owner.dialog.cancelRequested ) return true;
        return super.onInterceptTouchEvent( ev );
    }

	@Override
	protected void onDraw(Canvas canvas)
	{
		if( drawBorder )
		{
            // The paint is built on the first bordered draw only, so lists without a border never
            // allocate it.
            if( borderPaint == null )
            {
                borderPaint = new Paint();
                borderPaint.setStyle( Paint.Style.STROKE );
            }
			// The rectangle runs from x 1 to width-1, so a 100-pixel-wide list gets 1 to 99. It is
			// drawn before super, so the rows paint over it.
			canvas.drawRect( 1, 1, getWidth()-1, getHeight()-1, borderPaint );
		}
		super.onDraw(canvas);
	}
}
