package com.milerel.kclientlibv40;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

/**
 * The project download dialog: it holds the connection settings and the project that DatabaseSync
 * transfers and integrates, and shows DatabaseSync's status. Back cancels the integration.
 */
public class CSincronizarDlg extends Activity
	{
	// Handler of the dialog's UI thread
	Handler activity;

	// Connection settings, as the MFSYN texts (SYNTIP, SYNPRT, SYNSRV, SYNTEL, SYNTMO, SYNTNT,
	// SYNTMW, SYNBDR, SYNPAR, SYNDTB, SYNSTB) and the decoded session password (SYNMPW)
	String connectionType="";
	String port="";
	String computerName="";
	String workingDirectory="";
	String timeoutSeconds="";
	String longTimeoutSeconds="";
	String receivePackageSize="";
	String apiMode="";
	String mobileDevices="";
	String apiPort="";
	String apiSecondaryPort="";
	String connectionUser="";
	// Goes to the connection's encryption flag (SYNENC 1)
	boolean connectionPassword;
	// Sends all the records, not only the changed ones
	boolean fullSynchronization;

	// The downloaded project
	String projectDirectory="";
	String projectName="";
	String projectFile="";

	TextView statusView;
	volatile boolean cancelled;

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		activity=new Handler();
		statusView=new TextView(this);
		setContentView(statusView);
		}

	// Called from the worker thread
	void setStatusText(final String text)
		{
		activity.post(new Runnable()
			{
			@Override
			public void run()
				{
				statusView.setText(text);
				}
			});
		}

	boolean isCancelled()
		{
		return cancelled;
		}

	@Override
	public void onBackPressed()
		{
		cancelled=true;
		}
	}
