package com.milerel.kclientlibv40;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import java.io.File;

/**
 * The project download dialog: it holds the connection settings and the project that DatabaseSync
 * transfers and integrates, and shows DatabaseSync's status. Back cancels the integration.
 * Its starter gives the project (PROJECT), whether all the records are sent (FULL_SYNCHRONIZATION)
 * and the MFSYN columns under their names. On a worker thread it downloads the project when a
 * server (SYNSRV) is set, installs the package waiting in ToPDA, makes the data tables, integrates
 * the received synchronization file, and finishes with RESULT_OK, or RESULT_CANCELED after an
 * error that it showed.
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

	// The downloaded project: its folder, its name and its package
	String projectDirectory="";
	String projectName="";
	String projectFile="";

	TextView statusView;
	volatile boolean cancelled;
	// The work ended with an error that is shown
	boolean failed;

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		activity=new Handler();
		statusView=new TextView(this);
		setContentView(statusView);

		connectionType=extra("SYNTIP");
		port=extra("SYNPRT");
		computerName=extra("SYNSRV");
		workingDirectory=extra("SYNTEL");
		timeoutSeconds=extra("SYNTMO");
		longTimeoutSeconds=extra("SYNTNT");
		receivePackageSize=extra("SYNTMW");
		apiMode=extra("SYNBDR");
		mobileDevices=extra("SYNPAR");
		apiPort=extra("SYNDTB");
		apiSecondaryPort=extra("SYNSTB");
		connectionUser=CUtil.decode(extra("SYNMPW"), CDadosCarregados.userName, true);
		connectionPassword=CUtil.StringToInt(extra("SYNENC"))==1;
		fullSynchronization=getIntent().getBooleanExtra("FULL_SYNCHRONIZATION", false);
		projectName=extra("PROJECT");
		projectDirectory=CDadosCarregados.appDataPath;
		projectFile=CUtil.toForwardSlashes(projectDirectory+"\\ToPDA\\"+projectName+".KZP");

		new Thread(new Runnable()
			{
			@Override
			public void run()
				{
				final boolean done=synchronize();
				activity.post(new Runnable()
					{
					@Override
					public void run()
						{
						// A failed step's message stays on the screen until Back ends the dialog
						failed=!done;
						if(done || cancelled)
							{
							setResult(done ? RESULT_OK : RESULT_CANCELED);
							finish();
							}
						}
					});
				}
			}).start();
		}

	String extra(String name)
		{
		String value=getIntent().getStringExtra(name);
		return(value==null ? "" : value);
		}

	// Runs on the worker thread; each step shows its own error
	boolean synchronize()
		{
		DatabaseSync sync=new DatabaseSync(this);
		if(!computerName.equals("") && !sync.transferFiles(projectName))
			return(false);
		if(!installPackage())
			return(false);

		String project=CUtil.toForwardSlashes(projectDirectory+"\\"+projectName+".KDB");
		if(!CUtil.fileExists(project))
			{
			CUtil.postMessage("", "The project "+projectName+" is not on this device!", this, activity);
			return(false);
			}
		// The synchronization file received for the project
		CDadosCarregados.pdaOutboxPath=CUtil.toForwardSlashes(projectDirectory+"\\ToPDA\\"+projectName+".KDF");
		SqlDatabase pdaConnection=new SqlDatabase();
		SqlDatabase dataConnection=new SqlDatabase();
		boolean done=pdaConnection.open(project, "", 1000, false, false)
			&& dataConnection.open(CUtil.toForwardSlashes(projectDirectory+"\\"+projectName+".KDT"), "", 1000, false, false);
		if(!done)
			CUtil.postMessage("", "Error opening the project "+projectName+"!", this, activity);
		done=done && sync.rebuildTables(pdaConnection, dataConnection, false)
			&& sync.integrateSyncFile(pdaConnection, dataConnection) && sync.deleteSyncFiles();
		pdaConnection.close();
		dataConnection.close();
		return(done);
		}

	/**
	 * A project package (.KZP, the zipped project database) waiting in ToPDA replaces the
	 * project database; its resources (.KIZ) are unzipped into the project's .KIU folder.
	 */
	boolean installPackage()
		{
		if(!CUtil.fileExists(projectFile))
			return(true);
		setStatusText("Installing the project...");
		String error=CUtil.decompressFile(1, projectFile, CUtil.toForwardSlashes(projectDirectory+"\\"+projectName+".KDB"));
		if(error.equals(""))
			{
			// The resources go beside the project database, where the forms read them
			new File(CUtil.toForwardSlashes(projectDirectory+"\\ToPDA\\"+projectName+".KIZ"))
				.renameTo(new File(CUtil.toForwardSlashes(projectDirectory+"\\"+projectName+".KIZ")));
			error=DatabaseSync.unzipProject("", projectName);
			}
		new File(projectFile).delete();
		if(!error.equals(""))
			CUtil.postMessage("", "Error installing the project!\r\n"+error, this, activity);
		return(error.equals(""));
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
		if(failed)
			{
			setResult(RESULT_CANCELED);
			finish();
			}
		}
	}
