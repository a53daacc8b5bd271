package com.milerel.kclientlibv40;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.Spinner;

public class FormSpinner extends Spinner {

	CMyFormDlg dialog = null;

	public FormSpinner(CMyFormDlg dialog, Context context) {
		super(context);

		this.dialog = dialog;
	}
	
    /**
     * Consumes touches while input is locked.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // While input is locked we don't want the spinner to display the pop-up list.  We
    	// do this by simply intercepting the event.
    	
		if( dialog.cancelRequested ) return true;
        return super.onTouchEvent(ev);
    }

 	@Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
		// Intercepting while locked also keeps touches from reaching child views.
		if( dialog.cancelRequested ) return true;
        return super.onInterceptTouchEvent(ev);
    }

}
