/*
 * Horizontal scroller for a ChartControl that obeys its dialog's cancel flag and the
 * scrollDisabled flag. While cancelRequested is set, both hooks return true and consume events.
 * While scrollDisabled is set, both return false, so touches are neither handled nor taken from
 * children.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class ScreenScrollView extends HorizontalScrollView {

	ChartControl screen = null;

	public ScreenScrollView(ChartControl screen, Context context) {
		super(context);
		this.screen = screen;
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (this.screen.dialog.cancelRequested) {
			return true;
		}
		else {
			// Inside a LooperControl, a touch-down calls the recyclerView method with false, and a
			// lift or cancel calls it with true. The cast is chosen by whether
			// layoutTypes[dialog.coordIndex] is 2, and this runs even with scrolling disabled.
			LooperControl looper = this.screen.page.parentSection;
			if(looper != null){
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					if(looper.recyclerView != null) {
						if(looper.layoutTypes[looper.dialog.coordIndex] == 2) {
							((android.support.v17.leanback.widget.e)looper.recyclerView).b(false);	
						}
						else {
							((android.support.v17.leanback.widget.o)looper.recyclerView).a(false);
						}
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if(looper.recyclerView != null) {
						if (looper.layoutTypes[looper.dialog.coordIndex] == 2) {
							((android.support.v17.leanback.widget.e)looper.recyclerView).b(true);
						}
						else {
							((android.support.v17.leanback.widget.o)looper.recyclerView).a(true);
						}
					}
					break;
				}
			}
			
			if(this.screen.scrollDisabled) {
				//Scrolling disabled: leave the event unhandled
				return false;
			}
			else {
				boolean ret = false;

				// An exception from the base class's scroll handling is dropped, and the event is
				// reported as unhandled.
				try { ret = super.onTouchEvent(event); } catch(Exception e){}
				
				return ret;
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (this.screen.dialog.cancelRequested) {
			return true;
		}
		else {
			if(this.screen.scrollDisabled) {
				//Scrolling disabled: leave the event unhandled
				return false;
			}
			else {
		        return super.onInterceptTouchEvent(event);
			}
		}
	}

}
