/*
 * List inside a ChartControl that swallows touches while the dialog is cancelling. When it is
 * nested in a looper section, it turns a flag on the looper's recyclerView off at touch down and
 * back on at touch up or cancel.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ListView;

public class LeanbackListView extends ListView {

	ChartControl owner = null;

	public LeanbackListView(final ChartControl owner, Context context)
	{
		super( context );
		this.owner = owner;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if( owner.dialog.cancelRequested ) return true;
		LooperControl looper = owner.page.parentSection;
		if( looper!=null )
		{
			switch( ev.getAction() )
			{
				case MotionEvent.ACTION_DOWN:
					requestFocus();
					if( looper.recyclerView!=null )
					{
						// Layout type 2 decides which of the two recycler types the view is cast
						// to, and so which call flips the flag. It is set to false here and to
						// true again on release.
						if( looper.layoutTypes[looper.dialog.coordIndex]==2 )
							((android.support.v17.leanback.widget.e)looper.recyclerView).b( false );
						else
							((android.support.v17.leanback.widget.o)looper.recyclerView).a( false );
					}
					break;

				case MotionEvent.ACTION_UP:
				// A cancel restores the flag just as a release does, so an interrupted gesture
				// does not leave it off.
				case MotionEvent.ACTION_CANCEL:
					if( looper.recyclerView!=null )
					{
						if( looper.layoutTypes[looper.dialog.coordIndex]==2 )
							((android.support.v17.leanback.widget.e)looper.recyclerView).b( true );
						else
							((android.support.v17.leanback.widget.o)looper.recyclerView).a( true );
					}
					break;
			}
		}

		// Call super's onTouchEvent and return that result; report false if it throws.

		try {
			return super.onTouchEvent( ev );
		}
		catch( Exception e) {
			return false;
		}
	}

}
