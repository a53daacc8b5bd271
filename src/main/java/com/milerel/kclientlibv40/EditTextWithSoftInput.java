package com.milerel.kclientlibv40;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.widget.EditText;

public class EditTextWithSoftInput extends EditText {

	boolean editable = true;
	
	CMyFormDlg dialog = null;
	
	public EditTextWithSoftInput(CMyFormDlg dialog, Context context) {
		super(context);
		
		this.dialog = dialog;
		
		// noSoftKeyboard is read once here on API 21 and up. Older versions check it on every
		// touch instead.
		if (Build.VERSION.SDK_INT >= 21) {
			setShowSoftInputOnFocus(this.dialog.fitToScreen ? false : true);
		}
	}
	

    /**
     * Returns false only while onTouchEvent hands a touch to the base class with no keyboard
     * wanted.
     */
    @Override
    public boolean onCheckIsTextEditor() {
    	return editable;
    }

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (dialog.cancelRequested) {
			return true;
		}
		else {
			if (Build.VERSION.SDK_INT >= 21) {
				//Soft keyboard is already controlled by setShowSoftInputOnFocus
				return super.onTouchEvent(event);
			}
			else {
				if (this.dialog.fitToScreen) {
					//onCheckIsTextEditor must return false while the base class handles the touch,
					//so that no soft keyboard is shown
					editable = false;
					boolean ret = super.onTouchEvent(event);
					editable = true;
					return ret;
				}
				else {
					return super.onTouchEvent(event);
				}
			}
		}
	}
}
