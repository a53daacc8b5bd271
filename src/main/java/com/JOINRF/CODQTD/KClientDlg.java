package com.JOINRF.CODQTD;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;

import com.milerel.kclientlibv40.CDadosCarregados;
import com.milerel.kclientlibv40.CMyFormDlg;
import com.milerel.kclientlibv40.CSincronizarDlg;
import com.milerel.kclientlibv40.CUtil;
import com.milerel.kclientlibv40.IniFile;
import com.milerel.kclientlibv40.ScannerPool;
import com.milerel.kclientlibv40.SqlDatabase;
import com.milerel.kclientlibv40.SqlResultSet;

import java.util.Arrays;

/**
 * The launcher. Sets up the runtime's state, opens the project named in KClient.ini
 * ([KConfig] Project, with the key of its stored values in UserName) and starts its first
 * form (the MFPAG row flagged PAGFPG = 1). A project that is not on the device is downloaded
 * first, and a package waiting in ToPDA is installed first, by CSincronizarDlg. It stays
 * under the forms and acts on the result codes they return: 0 and 5 end the app; 6 and 7
 * install the project package waiting in ToPDA and start again; 8 and 9 start the session
 * again; 10 starts the form that the unwinding forms were going back to.
 */
public class KClientDlg extends Activity {

	static final int FORM_REQUEST = 1;
	static final int SYNC_REQUEST = 2;

	// The MFSYN columns that CSincronizarDlg connects with, sent under their names
	static final String[] SYNC_SETTINGS = {"SYNTIP", "SYNPRT", "SYNSRV", "SYNTEL", "SYNTMO", "SYNTNT", "SYNTMW", "SYNBDR", "SYNPAR", "SYNDTB", "SYNSTB", "SYNMPW", "SYNENC"};

	String projectName = "";
	int firstForm = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The UI thread id must be known before anything calls CUtil.runOnUiThread.
		CDadosCarregados.uiThreadId = Process.myTid();
		CDadosCarregados.appContext = getApplicationContext();
		CDadosCarregados.appDataPath = getFilesDir().getPath();
		// The folder of temporary files (TFOLDER), e.g. of a file encrypted in place
		CDadosCarregados.tempDir = getCacheDir().getPath();
		CDadosCarregados.mainActivity = this;
		CDadosCarregados.m_androidMainActivity = this;
		CDadosCarregados.terminalDescription = Build.MODEL;
		CDadosCarregados.serverSettings = new ScannerPool();
		CDadosCarregados.setUpActivity(this);

		IniFile ini = new IniFile();
		ini.setFilePath(CUtil.toForwardSlashes(CDadosCarregados.appDataPath + "\\KClient.ini"));
		projectName = ini.getValue("KConfig", "Project", "");
		// The key of the stored passwords, keys and commands (CUtil.decode and CUtil.encode)
		CDadosCarregados.userName = ini.getValue("KConfig", "UserName", "");
		if (projectName.equals("")) {
			CUtil.showMessageNoTitle("No project defined in KClient.ini!", this);
			return;
		}
		if (!installProject() && openProject())
			startForm(firstForm, "");
	}

	/**
	 * Starts CSincronizarDlg when the project is not on the device, to download it with the
	 * first MFSYN row of the terminal database, or when its package (.KZP) waits in ToPDA, to
	 * install it; its result comes back to onActivityResult. Returns whether it was started.
	 */
	boolean installProject() {
		String folder = CDadosCarregados.appDataPath;
		boolean missing = !CUtil.fileExists(CUtil.toForwardSlashes(folder + "\\" + projectName + ".KDB"));
		if (!missing && !CUtil.fileExists(CUtil.toForwardSlashes(folder + "\\ToPDA\\" + projectName + ".KZP")))
			return false;
		Intent intent = new Intent(this, CSincronizarDlg.class);
		intent.putExtra("PROJECT", projectName);
		if (missing) {
			SqlResultSet sync = new SqlResultSet(CDadosCarregados.terminalDatabase);
			if (sync.execute("Select " + TextUtils.join(", ", SYNC_SETTINGS) + " From MFSYN Order By SYNNUM") && sync.getRowCount() > 0) {
				sync.moveToFirst();
				for (int i = 0; i < SYNC_SETTINGS.length; i++)
					intent.putExtra(SYNC_SETTINGS[i], sync.getString(i));
			}
			sync.freeTable();
			intent.putExtra("FULL_SYNCHRONIZATION", true);
		}
		startActivityForResult(intent, SYNC_REQUEST);
		return true;
	}

	/**
	 * Opens the project database (its MF* tables, kept inside an exclusive transaction as its
	 * writers expect) and the data database, and loads what the forms read from the project.
	 */
	boolean openProject() {
		String folder = CDadosCarregados.appDataPath;
		CDadosCarregados.tempPath = projectName;
		CDadosCarregados.mainProjectName = projectName;
		CDadosCarregados.logPath = folder;

		CDadosCarregados.mainDatabase = new SqlDatabase();
		CDadosCarregados.attachmentDatabase = new SqlDatabase();
		if (!CDadosCarregados.mainDatabase.open(CUtil.toForwardSlashes(folder + "\\" + projectName + ".KDB"), "", 1000, false, false)
				|| !CDadosCarregados.attachmentDatabase.open(CUtil.toForwardSlashes(folder + "\\" + projectName + ".KDT"), "", 1000, false, false)) {
			CUtil.showMessageNoTitle("Error opening the project " + projectName + "!", this);
			return false;
		}

		SqlResultSet project = new SqlResultSet(CDadosCarregados.mainDatabase);
		if (!project.execute("Select PAGIDJ, PAGWDT, PAGHGT, PAGWD2, PAGHG2 From MFPAG Where PAGFPG = 1 Order By PAGIDJ") || project.getRowCount() == 0) {
			CUtil.showMessageNoTitle("The project " + projectName + " has no first form!", this);
			project.freeTable();
			CDadosCarregados.releaseResources();
			return false;
		}
		project.moveToFirst();
		firstForm = CUtil.StringToInt(project.getString(0));
		// The first form's size is the project's design size; the forms scale it to the screen.
		CDadosCarregados.marginLeft = CUtil.StringToInt(project.getString(1));
		CDadosCarregados.marginTop = CUtil.StringToInt(project.getString(2));
		// A first form with a second layout (PAGXP2..PAGHG2, the controls' PGDXP2..) turns with
		// the screen into it (3); otherwise the design's orientation stays (1).
		CDadosCarregados.zoomLevel = CUtil.StringToInt(project.getString(3)) > 0 && CUtil.StringToInt(project.getString(4)) > 0 ? 3 : 1;
		CDadosCarregados.printerRetries = 3;
		CDadosCarregados.fontScale = 1;

		// The project parameters that the scripts keep in memory.
		CDadosCarregados.decimalSeparator = CUtil.getTerminalParameter(project, "DECIMAL_SEPARATOR", null);
		if (CDadosCarregados.decimalSeparator.equals(""))
			CDadosCarregados.decimalSeparator = ".";
		CDadosCarregados.thousandsSeparator = CUtil.getTerminalParameter(project, "THOUSAND_SEPARATOR", null);
		CDadosCarregados.currencySymbol = CUtil.getTerminalParameter(project, "CURRENCY_SYMBOL", null);
		CDadosCarregados.currencyDecimalPlaces = CUtil.StringToInt(CUtil.getTerminalParameter(project, "CURRENCY_DECIMAL_PLACES", null));
		CDadosCarregados.projectIdleTime = CUtil.StringToInt(CUtil.getTerminalParameter(project, "PRJ_IDLE_TIME", null));
		// The hardware keys run the form's key rows and X15 on key down (1), key up (2) or both (3).
		String keyEvents = CUtil.getTerminalParameter(project, "PRJ_KEY_EVENTS", null);
		CDadosCarregados.displayMode = keyEvents.equals("") ? 1 : CUtil.StringToInt(keyEvents);
		CDadosCarregados.appPrefix = CUtil.getTerminalParameter(project, "MIS_PRODUCT_CODE", null);
		if (CDadosCarregados.appPrefix.equals(""))
			CDadosCarregados.appPrefix = "KC40";

		// The linked sub-projects (LINKED_PROJECTS, names separated by ';') are attached to the
		// project database under their names, with their own project variables; then the project
		// database goes into the exclusive transaction that its writers commit and begin again.
		CDadosCarregados.tokenList = CUtil.getTerminalParameter(project, "LINKED_PROJECTS", null);
		String[] linked = CDadosCarregados.tokenList.equals("") ? new String[0] : CDadosCarregados.tokenList.split(";");
		CDadosCarregados.assignListValues = new String[linked.length][1000];
		CDadosCarregados.assignListFlags = new boolean[linked.length][1000];
		for (int i = 0; i < linked.length; i++) {
			if (!CDadosCarregados.mainDatabase.attach(CUtil.toForwardSlashes(folder + "\\" + linked[i] + ".KDB"), linked[i]))
				CUtil.showMessageNoTitle("Error opening the linked project " + linked[i] + "!", this);
			Arrays.fill(CDadosCarregados.assignListValues[i], "");
			Arrays.fill(CDadosCarregados.assignListFlags[i], true);
		}
		project.beginExclusiveTransaction();
		project.freeTable();

		for (int i = 0; i < 1000; i++) {
			CDadosCarregados.variableValues[i] = "";
			CDadosCarregados.variableFlags[i] = true;
		}
		return true;
	}

	/**
	 * Starts a form as the first one of a session, with a new launch stamp: forms started
	 * under an earlier stamp close as soon as they come back.
	 */
	void startForm(int formId, String subProject) {
		CDadosCarregados.launchTimeStamp = System.currentTimeMillis();
		Intent intent = new Intent(this, CMyFormDlg.class);
		intent.putExtra("m_lauchTimeStamp", CDadosCarregados.launchTimeStamp);
		intent.putExtra("PAGIDJ", formId);
		intent.putExtra("SUB_PROJECT", subProject);
		intent.putExtra("FIRST_FORM", true);
		intent.putExtra("START_PLANE", 0);
		startActivityForResult(intent, FORM_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SYNC_REQUEST) {
			// Without the project installed the app ends.
			if (resultCode == RESULT_OK && openProject())
				startForm(firstForm, "");
			else
				finish();
			return;
		}
		if (requestCode != FORM_REQUEST)
			return;
		if (resultCode == 6 || resultCode == 7) {
			CDadosCarregados.releaseResources();
			if (!installProject()) {
				if (openProject())
					startForm(firstForm, "");
				else
					finish();
			}
		} else if (resultCode == 8 || resultCode == 9) {
			startForm(firstForm, "");
		} else if (resultCode == 10 && !CDadosCarregados.targetForm.equals("")) {
			startForm(CUtil.StringToInt(CDadosCarregados.targetForm), CDadosCarregados.targetSubProject);
		} else {
			CDadosCarregados.releaseResources();
			finish();
		}
	}
}
