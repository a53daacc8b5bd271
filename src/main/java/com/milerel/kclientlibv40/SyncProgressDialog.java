package com.milerel.kclientlibv40;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Progress window of a synchronization: the status lines go in the message and the progress in a
 * percentage bar.
 */
public class SyncProgressDialog extends ProgressDialog {

	public SyncProgressDialog(Context context) {
		super(context);
		setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		setMax(100);
	}

	public void setPercent(int percent) {
		setProgress(percent);
	}
}
