/*
 * Runs form actions that each read one parameter string, split it by argSeparator and evaluate the
 * tokens against the current state's variables. The actions update the project from the server,
 * switch planes, move focus, refresh controls, show or hide a progress dialog, delete table rows
 * and write INI values. Failures are reported through CDadosCarregados.setPrintCommand with a
 * numeric code and a message; success clears that state. All UI changes are posted through
 * handler, and the planes are switched through the shared form.activePage field. The busy helpers
 * depend on the busy flag being set only after the monitor actually connects.
 */
package com.milerel.kclientlibv40;

import android.app.ProgressDialog;
import android.os.Handler;
import java.io.File;

// Action handlers that update the project, move between planes, manage busy and progress state,
// delete table rows and write INI entries.
public class ViewUpdater
{
	/**
	 * Dialog whose planes, controls, bindings and progress dialog every action here reads or
	 * changes.
	 */
	CMyFormDlg form;
	
	/**
	 * Builds SQL or evaluated text from the delete action's parameter token.
	 */
	ExpressionEvaluator helper;
	
	/**
	 * While true, enterBusyState and leaveBusyState return at once and change nothing.
	 */
	boolean pending = false;
	
	/**
	 * Set only after busyMonitor.connect() returns without throwing, so stopBusy, suspendBusy and
	 * resumeBusy skip the monitor when a connect failed.
	 */
	boolean busy = false;
	
	/**
	 * Used to run dialog and title updates through CUtil.runOnHandler, and handed to each
	 * SyncEngine.
	 */
	Handler handler;
	
	/**
	 * Splits each action's parameter into its positional tokens.
	 */
	static final String argSeparator = CDadosCarregados.argSeparator;
	/**
	 * In multi-mode INI writes, separates one section/key/value item from the next.
	 */
	static final String itemSeparator = CDadosCarregados.itemSeparator;
	/**
	 * Separates section, key and value inside one INI item.
	 */
	static final String fieldSeparator = CDadosCarregados.fieldSeparator;
	
	/**
	 * Expects the tokens syncType, SYN(number), quitPlane, cancel flag, PRJ(name), checkMode,
	 * versionPolicy, reference target and result target, in that order. Returns true only after
	 * returnFromForm was called, or when a linked-projects check cannot list the folder; errors
	 * and verify mode (syncType 3) return false so the form stays open.
	 */
	boolean updateProject(StateSnapshot aSS)
	{
		CMyToken tk = new CMyToken(getParameter(aSS), argSeparator);
		
		int syncType = CUtil.StringToInt(tk.GetNextToken());
		String syncNumber = CUtil.unwrap("SYN(", tk.GetNextToken(), ")");
		
		int quitPlane = CUtil.StringToInt(tk.GetNextToken());
		
		boolean cancelSync = false;
		// The cancel flag is true only when its token evaluates to exactly 1.
		if (CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(aSS))) == 1)
			cancelSync = true;
		
		String subProjectName = CUtil.unwrap("PRJ(", tk.GetNextToken(), ")");
		
		// An empty PRJ name uses the current sub-project prefix, a name equal to tempPath leaves
		// the prefix empty, and any other name gets a dot, so "Sales" becomes "Sales.".
		String fullPrefix = "";
		if (subProjectName.equals(""))
			fullPrefix = getSubProjectPrefix(aSS);
		else if (! subProjectName.equals(CDadosCarregados.tempPath))
			fullPrefix = subProjectName + ".";
		
		int checkMode = CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(aSS)));
		int versionPolicy = CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(aSS)));
		
		String controlRefName = tk.GetNextToken();
		String controlResultName = tk.GetNextToken();
		
		// Reused later to read PRJ_VERSION and LINKED_PROJECTS from the project properties.
		SqlResultSet rs = new SqlResultSet(CDadosCarregados.mainDatabase);
		
		// refuse the update while there is unsynchronized offline data
		if ((syncType != 3) && CDadosCarregados.gpsEnabled)
		{
			// This check runs only when syncType is not 3 and gpsEnabled is set. It scans the main
			// database and every attached one for tables that still hold rows with M_SYN='N',
			// because an update must not replace the project while such rows exist.
			SqlResultSet rsProj = new SqlResultSet(CDadosCarregados.attachmentDatabase);
			
			// get list of attached databases
			SqlResultSet rsDb = new SqlResultSet(CDadosCarregados.mainDatabase);
			
			// SQLite's database_list returns one row per database, with the schema name in column
			// 1.
			if (! rsDb.executeRaw("PRAGMA database_list", true))
			{
				CDadosCarregados.setPrintCommand(getErrorState(aSS), 
						-417, 
						"Error reading project configuration from the database!\r\n" + rsDb.errorMessage, 
						"1.2110", aSS.index);
				return false;
			}
			
			rsDb.moveToFirst();
			while (!rsDb.isAtEnd())
			{
				String dbName = rsDb.getString(1);
				String dbNamePrefix;
				// The main schema needs no prefix, while attached schemas are qualified as
				// "name.".
				if (dbName.equalsIgnoreCase("main"))
					dbNamePrefix = "";
				else
					dbNamePrefix = dbName + ".";
				
				// Joins each table with its ODBC configuration and skips configurations of type 3.
				// Column 0 is the table name and column 1 is ODBNUM.
				if (! rs.execute("Select TABTAB, ODBNUM From " + dbNamePrefix + "MFTAB, " + dbNamePrefix + "MFODB Where TABIDP = ODBIDP And ODBTYP<>" + CUtil.intToString(3)))
				{
					CDadosCarregados.setPrintCommand(getErrorState(aSS), 
							-406, 
							"Error reading ODBC configuration from the database!\r\n" + rs.errorMessage, 
							"1.2111", aSS.index);
					return false;
				}
				
				rs.moveToFirst();
				while (!rs.isAtEnd())
				{
					// Only tables whose ODBNUM is "-1" are checked for pending rows.
					if (rs.getString(1).equalsIgnoreCase("-1"))
					{
						String tableName = rs.getString(0);
						
						// Limit 1 is enough because the existence of one row decides the outcome.
						if (! rsProj.execute("Select * From \"" + tableName + "\" Where M_SYN='N' Limit 1"))
						{
							CDadosCarregados.setPrintCommand(getErrorState(aSS), 
									-103, 
									"Error reading table \"" +tableName + "\" data!\r\n" + rsProj.errorMessage, 
									"1.2112", aSS.index);
							return false;
						}
						
						// Any returned row aborts the whole update with code -111, before anything
						// is fetched.
						if (! rsProj.isAtEnd())
						{
							// Cannot update project!
							CDadosCarregados.setPrintCommand(getErrorState(aSS), 
									-111, 
									"Error updating project!\r\nThis is a safety feature from Kalipso to prevent a project update when there is unsynchronized offline data!\r\nPlease contact your software vendor!", 
									"1.2113", aSS.index);
							return false;
						}
					}
					
					rs.moveNext();
				}
				rsDb.moveNext();
			}
		}
		
		// verify
		if (syncType == 3)
		{
			// Verify mode downloads only the version file and reports the comparison; it never
			// fetches the project file.
			SyncEngine sync = new SyncEngine(form, handler);
			sync.syncNumber = syncNumber;
			sync.cancelled = cancelSync;
			
			StringHolder datReq = new StringHolder("");
			IntHolder copyCount = new IntHolder(0);
			
			String testFile = "\\" + CDadosCarregados.tempPath + ".KPV";
			
			// copyCount reports how many records the fetch found; with zero, nothing is sent and
			// remoteVersion stays empty.
			if (! sync.fetchRemoteRecords(testFile, false, datReq, copyCount, fullPrefix))
			{
				CDadosCarregados.setPrintCommand(getErrorState(aSS), 
						sync.errorCode, 
						sync.errorMessage, 
						"1.2116;" + sync.errorCodeText, aSS.index);
				return false;
			}
			
			String remoteVersion = "";
			if (copyCount.value > 0)
			{
				if (! sync.sendRemoteRecordsAlt(testFile, CUtil.fixPath( CDadosCarregados.appDataPath + "\\ToPDA\\" + CDadosCarregados.tempPath + ".KPV"), 1, (checkMode != 2), fullPrefix))
				{
					CDadosCarregados.setPrintCommand(getErrorState(aSS), 
							sync.errorCode, 
							sync.errorMessage, 
							"1.2117;" + sync.errorCodeText, aSS.index);
					return false;
				}
				
				IntHolder byteCount = new IntHolder(0);
				// The downloaded file's full byte content is the server version string.
				byte[] file = CUtil.readFileBytes( CDadosCarregados.appDataPath + "\\ToPDA\\" + CDadosCarregados.tempPath + ".KPV", byteCount);
				if (file == null)
					remoteVersion = "";
				else
					remoteVersion = CUtil.bytesToString(file, byteCount.value);
			}
			
			// A missing or empty version file is an error, so the result target is never written
			// with a stale value.
			if (remoteVersion.equals(""))
			{
				CDadosCarregados.setPrintCommand(getErrorState(aSS), 
						-1, 
						"No version found on server", 
						"1.2118", aSS.index);
				return false;
			}
			
			// The raw server version is written to the reference target before the comparison.
			form.SetTarget(controlRefName, remoteVersion, true, true, getVars(aSS));
			
			String pdaVersion = CUtil.getProjectProperty(rs, "PRJ_VERSION", null);
			// The loop bound is the larger dot count, so both versions are walked over their
			// longer length.
			int maxLen = Math.max(CUtil.countChar(remoteVersion, '.'), CUtil.countChar(pdaVersion, '.'));
			// "1": the project is newer, "2": same version, "3": the server is newer
			String newerVersion = "2";
			// Compares component by component as integers, and the first difference decides. For
			// example, remote "1.4.2" against local "1.4.10" gives 2 < 10 at index 2, so the
			// result is "1"; a plain string compare would rank these the other way.
			for (int idx = 0; idx <= maxLen; idx++)
			{
				if (CUtil.StringToInt(CUtil.getToken(remoteVersion, idx, '.')) < CUtil.StringToInt(CUtil.getToken(pdaVersion, idx, '.')))
				{
					newerVersion = "1";
					break;
				}
				else if (CUtil.StringToInt(CUtil.getToken(remoteVersion, idx, '.')) > CUtil.StringToInt(CUtil.getToken(pdaVersion, idx, '.')))
				{
					newerVersion = "3";
					break;
				}
			}
			
			// as a convenience, also send the checked value
			form.SetTarget(controlResultName, newerVersion, true, false, getVars(aSS));
			
			CDadosCarregados.clearPrintCommand(getErrorState(aSS));
			
			// Returns false even on success, so the caller does not leave the form after a verify.
			return false;	// do not quit
		}
		else if (syncType != 2)
		{
			// Any syncType other than 2 and 3 downloads the project file. syncType 2 skips all
			// transfers and only checks below for a file that is already present.
			SyncEngine sync = new SyncEngine(form, handler);
			sync.syncNumber = syncNumber;
			sync.cancelled = cancelSync;
			
			StringHolder datReq = new StringHolder("");
			IntHolder copyCount = new IntHolder(0);
			
			String currentFile;
			
			// check first if the project file is really needed
			if (checkMode == 2)
			{
				// With checkMode 2, versionPolicy 3 fetches the project file without checking the
				// version; other policies first download the version file to decide.
				if (versionPolicy == 3)
					currentFile = "\\" + CDadosCarregados.tempPath + ".KZP";
				else
				{
					String testFile = "\\" + CDadosCarregados.tempPath + ".KPV";
					
					if (! sync.fetchRemoteRecords(testFile, false, datReq, copyCount, fullPrefix))
					{
						CDadosCarregados.setPrintCommand(getErrorState(aSS), 
								sync.errorCode, 
								sync.errorMessage, 
								"1.2114;" + sync.errorCodeText, aSS.index);
						return false;
					}
					
					if (copyCount.value > 0)
					{
						if (! sync.sendRemoteRecordsAlt(testFile, CUtil.fixPath( CDadosCarregados.appDataPath + "\\ToPDA\\" + CDadosCarregados.tempPath + ".KPV"), 1, (checkMode != 2), fullPrefix))
						{
							CDadosCarregados.setPrintCommand(getErrorState(aSS), 
									sync.errorCode, 
									sync.errorMessage, 
									"1.2115;" + sync.errorCodeText, aSS.index);
							return false;
						}
						
						IntHolder byteCount = new IntHolder(0);
						byte[] file = CUtil.readFileBytes( CDadosCarregados.appDataPath + "\\ToPDA\\" + CDadosCarregados.tempPath + ".KPV", byteCount);
						String testFileContent;
						if (file == null)
							testFileContent = "";
						else
							testFileContent = CUtil.bytesToString(file, byteCount.value);
						
						// An empty version file means there is nothing to fetch, so currentFile
						// stays empty and the fetch below is skipped.
						if (testFileContent.equals(""))
							currentFile = "";
						else
						{
							String pdaVersion = CUtil.getProjectProperty(rs, "PRJ_VERSION", null);
							// Policy 2 downloads only when the server is newer. For example, local
							// "1.2" against server "1.3" finds 3 > 2 at index 1 and selects the
							// .KZP file, while server "1.1" stops the loop at 1 < 2 and selects
							// nothing.
							if (versionPolicy == 2)
							{
								// only take the server file when its version is newer
								currentFile = "";
								if (! pdaVersion.equals(testFileContent))
								{
									// The component count here comes from the local version only.
									int maxLen = CUtil.countChar(pdaVersion, '.');
									for (int idx = 0; idx <= maxLen; idx++)
									{
										if (CUtil.StringToInt(CUtil.getToken(testFileContent, idx, '.')) < CUtil.StringToInt(CUtil.getToken(pdaVersion, idx, '.')))
											break;
										else if (CUtil.StringToInt(CUtil.getToken(testFileContent, idx, '.')) > CUtil.StringToInt(CUtil.getToken(pdaVersion, idx, '.')))
										{
											currentFile = "\\" + CDadosCarregados.tempPath + ".KZP";
											break;
										}
									}
								}
							}
							else if (! pdaVersion.equals(testFileContent))
								currentFile = "\\" + CDadosCarregados.tempPath + ".KZP";
							else
								currentFile = "";	// same version
						}
					}
					else
						currentFile = "";
				}
			}
			else
				currentFile = CDadosCarregados.tempPath + ".KZP";
			
			// An empty currentFile means the version check found no reason to download.
			if (! currentFile.equals(""))
			{
				// Any fetch or send failure records the SyncEngine's code and message and returns
				// false, so the form is not left.
				if (! sync.fetchRemoteRecords(currentFile, false, datReq, copyCount, fullPrefix))
				{
					CDadosCarregados.setPrintCommand(getErrorState(aSS), 
							sync.errorCode, 
							sync.errorMessage, 
							"1.118;" + sync.errorCodeText, aSS.index);
					return false;
				}
				if (copyCount.value > 0)
				{
					// send files
					if (! sync.sendRemoteRecordsAlt(currentFile, CUtil.fixPath( CDadosCarregados.appDataPath + "\\ToPDA\\" + CDadosCarregados.tempPath + ".KZP"), 1, (checkMode != 2), fullPrefix))
					{
						CDadosCarregados.setPrintCommand(getErrorState(aSS), 
								sync.errorCode, 
								sync.errorMessage, 
								"1.119;" + sync.errorCodeText, aSS.index);
						return false;
					}
				}
			}
		}
		
		// Both extension spellings are checked, so a project file saved as lowercase ".kzp" also
		// counts as an update. A file already in ToPDA triggers this path even when syncType is 2.
		if (CUtil.fileExists( CUtil.fixPath( CDadosCarregados.appDataPath + "\\ToPDA\\" + CDadosCarregados.tempPath + ".KZP")) ||
			CUtil.fileExists( CUtil.fixPath( CDadosCarregados.appDataPath + "\\ToPDA\\" + CDadosCarregados.tempPath + ".kzp")))
		{
			// project updated! Quit
			CDadosCarregados.clearPrintCommand(getErrorState(aSS));
			
			// quitPlane 2 returns with code 7; every other value returns with code 6.
			if (quitPlane == 2)
				returnFromForm(7, aSS);
			else
				returnFromForm(6, aSS);
			return true;
		}
		
		// if there are links to other projects, check if their files exist
		BoolResult isNull = new BoolResult(false);
		String links = CUtil.getProjectProperty(rs, "LINKED_PROJECTS", isNull);
		// When LINKED_PROJECTS is null or empty, the linked-project scan is skipped and the method
		// ends with false.
		if (! isNull.value && ! links.equals(""))
		{
			File root = new File(CUtil.fixPath( CDadosCarregados.appDataPath + "\\ToPDA"));
			File[] filesArray = root.listFiles();
			// If the folder cannot be listed, this returns true without clearing the error state
			// and without calling returnFromForm.
			if (filesArray == null)
				return true;
			
			String argumentos = "*.KZP";
			
			boolean linksVerified = false;
			// turn the wildcards into a regular expression
			String criterio = argumentos.replace("?", ".?");
			// The wildcard becomes the regex ".*?.KZP". matches() tests the whole name and is
			// case-sensitive, so "A.KZP" matches and "a.kzp" does not.
			criterio = criterio.replace("*", ".*?");
			for (int i = 0; i < filesArray.length; i++)
			{
				String objectName = filesArray[i].getName();
				if ((objectName.equals(".")) || (objectName.equals("..")))
					continue;
				
				try
				{
					if (objectName.matches(criterio))
						if (! filesArray[i].isDirectory())
						{
							linksVerified = true;
							break;
						}
				}
				catch (Exception e)
				{
					// A name whose match test throws is skipped, and the scan continues.
					continue;
				}
			}
			
			// Any non-directory .KZP file in ToPDA quits the form the same way a downloaded
			// project does.
			if (linksVerified)
			{
				CDadosCarregados.clearPrintCommand(getErrorState(aSS));
				
				if (quitPlane == 2)
					returnFromForm(7, aSS);
				else
					returnFromForm(6, aSS);
				return true;
			}
		}
		
		// Nothing was downloaded or found, so the error state is cleared and the form stays open.
		CDadosCarregados.clearPrintCommand(getErrorState(aSS));
		
		return false;
	}

	/// <summary>Sets focus on a control and activates a plane (if needed) for it.</summary>
	/// <param name="aSS">The current state.</param>
	void setFocus(StateSnapshot aSS)
	{
		// The values "1" and "2" go to focusControl unchanged with index 0; any other value is
		// read as CTRL(n) and sent as kind 3. For example, "CTRL(12)" calls focusControl(3, 12).
		String controlId = getParameter(aSS);
		
		// Pass target elements unchanged
		if (controlId.equals("1") || (controlId.equals("2")))
		{
			form.focusControl(CUtil.StringToInt(controlId), 0);
			return;
		}
		
		String controlIndex = CUtil.unwrap("CTRL(", controlId, ")");
		
		form.focusControl(3, CUtil.StringToInt(controlIndex));
	}
	
	/// <summary>Updates the title with the name set in the current plane.</summary>
	public void refreshTitle(boolean aSelectControl)
	{
		// Looks up the title of the active plane of this form.
		String sql = "Select PLNTIT From " + form.dbPrefix + "MFPLN Where PLNIDV=" + CUtil.intToString(form.activePage) + " And PLNIDJ = " + form.formId;
		SqlResultSet rs = new SqlResultSet(CDadosCarregados.mainDatabase);
		
		// If the query fails, the method returns without changing the title and without running
		// the selection action.
		if (! rs.execute(sql))
			return;
		
		rs.moveToFirst();
		String title = "";
		if (! rs.isAtEnd())
			title = rs.getString(0);
		
		// When there is no row or the stored title is empty, the form's own title is used.
		if (title.equals(""))
			title = form.title;
		
		// The anonymous Refreshable needs a final copy of the title, because it runs later on the
		// handler.
		final String constTitle = title;
		
		// update title
		CUtil.runOnHandler(true, handler, new Refreshable()
		{
			@Override
			public void refresh()
			{
				form.setTitle(constTitle);
			}
		});
		
		// The selection action runs only when the caller asks for it and the form is in
		// cell-selection mode.
		if (aSelectControl)
			if (form.cellSelectionMode)
				executeActionsForEvent(form.formId, -2, "S_(14)", false, null);
	}
	
	/// <summary>Moves to plane 0.</summary>
	void goToFirstPlane(int aPlane)
	{
		// Returns at once when the form is already on plane 0, so the title query and the
		// selection action are not repeated.
		if (form.activePage == 0)
			return;
		
		int lastActivePage = form.activePage;
		
		// activePage is updated before the groups change. The old group is hidden first and the
		// new one shown, so the two never appear together.
		form.activePage = 0;
		form.hideControlsByGroup(lastActivePage);
		form.showControlsByGroup(form.activePage);
		
		refreshTitle(true);
	}
	
	/// <summary>Moves to the last plane.</summary>
	void goToLastPlane(int aPlane)
	{
		// form.errorCount is used as the index of the last plane.
		if (form.activePage == form.errorCount)
			return;
		
		int lastActivePage = form.activePage;
		
		form.activePage = form.errorCount;
		form.hideControlsByGroup(lastActivePage);
		form.showControlsByGroup(form.activePage);
		
		refreshTitle(true);
	}
	
	/// <summary>Moves to next plane.</summary>
	void goToNextPlane(int aPlane)
	{
		// Stops at the last plane (form.errorCount) instead of moving past it.
		if (form.activePage == form.errorCount)
			return;
		
		form.activePage++;
		// The previous plane is activePage - 1, because activePage was already incremented.
		form.hideControlsByGroup(form.activePage - 1);
		form.showControlsByGroup(form.activePage);
		
		refreshTitle(true);
	}

	/// <summary>Moves to previous plane.</summary>
	void goToPreviousPlane(int aPlane)
	{
		// Stops at plane 0, so activePage never goes below zero.
		if (form.activePage == 0)
			return;
		
		form.activePage--;
		// The previous plane is activePage + 1, because activePage was already decremented.
		form.hideControlsByGroup(form.activePage + 1);
		form.showControlsByGroup(form.activePage);
		
		refreshTitle(true);
	}
	
	/// <summary>Activates the plane.</summary>
	/// <param name="aSS">The current state.</param>
	void activatePlane(StateSnapshot aSS)
	{
		String planeId = CUtil.normalize(getParameter(aSS));
		
		int planeValue;
		// Accepts "PLANE(expr)" or a bare expression; for example, "PLANE(3)" activates plane 3.
		if (CUtil.left(planeId, 6).equalsIgnoreCase("PLANE("))
			planeValue = CUtil.StringToInt(evaluateText(CUtil.unwrap("PLANE(", planeId, ")"), getVars(aSS)));
		else
			planeValue = CUtil.StringToInt(evaluateText(planeId, getVars(aSS)));
		
		// Selecting the plane that is already active does nothing, so the title and selection
		// action are not rerun.
		if (form.activePage == planeValue)
			return;
		
		int lastActivePage = form.activePage;
		form.activePage = planeValue;
		form.hideControlsByGroup(lastActivePage);
		form.showControlsByGroup(form.activePage);
		
		refreshTitle(true);
	}

	/// <summary>Updates and refreshes the screen controls.</summary>
	/// <param name="aSS">The current state.</param>
	void refreshControls(StateSnapshot aSS)
	{
		CMyToken tk = new CMyToken(getParameter(aSS), argSeparator);
		
		// Tokens are the page to activate, a reselect flag (true only for 1), and a value passed
		// on to refreshScreen.
		int pageToActivate = CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(aSS)));
		boolean reselect = (CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(aSS))) == 1);
		
		int valor = CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(aSS)));
		
		// Controls are updated first so that refreshScreen draws the new values.
		form.updateScreenControls(reselect, pageToActivate, 0, 0, form.controlList);
		
		form.refreshScreen(getErrorState(aSS), valor, aSS.index, form.controlList);
	}

	/// <summary>Activates a control.</summary>
	/// <param name="aSS">The current state.</param>
	void activateControl(StateSnapshot aSS)
	{
		CMyToken tk = new CMyToken(getParameter(aSS), argSeparator);
		
		// Tokens are CTRL(id), page, reselect flag, cursor start and end columns, and an
		// auto-select value, in that order.
		String elementId = CUtil.unwrap("CTRL(", tk.GetNextToken(), ")");
		
		int pageToActivate = CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(aSS)));
		boolean reselect = (CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(aSS))) == 1);
		
		int cursorStartColumn = CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(aSS)));
		int cursorEndColumn = CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(aSS)));
		int autoSelect = CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(aSS)));
		
		form.updateControl(CUtil.StringToInt(elementId), pageToActivate, reselect, cursorStartColumn, cursorEndColumn, autoSelect, aSS);
	}
	
	/// <summary>Stores the index of a control in a target.</summary>
	/// <param name="aSS">The current state.</param>
	void storeControlIndex(StateSnapshot aSS)
	{
		CMyToken tk = new CMyToken(getParameter(aSS), argSeparator);
		
		int elementNumber = CUtil.StringToInt(CUtil.unwrap("CTRL(", tk.GetNextToken(), ")"));
		
		String target = tk.GetNextToken();
		
		// Converts the element number into the control's position in the form, then writes it to
		// the target as text.
		int ctrlIndex = form.getControlIndex(elementNumber);
		
		form.SetTarget(target, CUtil.intToString(ctrlIndex), true, false, getVars(aSS));
	}
	
	/// <summary>Connects the busy monitor and sets the busy flag.</summary>
	void startBusy()
	{
		try
		{
			// If connect throws, busy stays false, so the later stop, suspend and resume calls
			// become no-ops.
			form.busyMonitor.connect();
			busy = true;
		}
		catch (Exception e)
		{
			// ignore
		}
	}
	
	/// <summary>Disconnects the busy monitor and clears the busy flag.</summary>
	void stopBusy()
	{
		if (! busy)
			return;
		
		form.busyMonitor.disconnect();
		busy = false;
	}
	
	/// <summary>Disconnects the busy monitor without changing the busy flag.</summary>
	void suspendBusy()
	{
		if (! busy)
			return;
		
		// busy stays true after the disconnect, so resumeBusy can connect again afterwards.
		form.busyMonitor.disconnect();
		// do not stop busy state!
	}
	
	/// <summary>Reconnects the busy monitor while busy.</summary>
	void resumeBusy()
	{
		// do not change busy state
		if (! busy)
			return;
		
		try
		{
			// A failed reconnect is ignored, and busy stays true.
			form.busyMonitor.connect();
		}
		catch (Exception e)
		{
			// ignore
		}
		
		// do not start busy state!
	}
	
	/// <summary>Enters the busy state.</summary>
	void enterBusyState(boolean aAllowCancel)
	{
		// The monitor starts only when aAllowCancel is true, but form.cancelRequested is set in
		// either case.
		if (pending)
			return;
		
		if (aAllowCancel)
			startBusy();
		
		form.cancelRequested = true;
	}
	
	/**
	 * Undoes enterBusyState by clearing form.cancelRequested and stopping the monitor; it does
	 * nothing while pending is set.
	 */
	void leaveBusyState()
	{
		if (pending)
			return;
		
		form.cancelRequested = false;
		stopBusy();
	}
	
	/**
	 * Reads seventeen tokens in a fixed order, and every one must be consumed so that the later
	 * tokens land at their positions. The dialog shows the sixth token as its title and the
	 * twelfth as its message. An open dialog has its texts replaced; otherwise a new
	 * indeterminate, non-cancelable dialog is created on the handler.
	 */
	void showProgress(StateSnapshot aSS)
	{
		CMyToken tk = new CMyToken(getParameter(aSS), argSeparator);
		
		String reference = evaluateText(tk.GetNextToken(), getVars(aSS));
		String user = evaluateText(tk.GetNextToken(), getVars(aSS));
		String pwd = evaluateText(tk.GetNextToken(), getVars(aSS));
		String pwd2 = evaluateText(tk.GetNextToken(), getVars(aSS));
		String language = evaluateString(tk.GetNextToken(), getVars(aSS));
		final String title = evaluateString(tk.GetNextToken(), getVars(aSS));
		String format = evaluateString(tk.GetNextToken(), getVars(aSS));
		int tamanho1 = CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(aSS)));
		int tamanho2 = CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(aSS)));
		int tamanho3 = CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(aSS)));
		String message = evaluateString(tk.GetNextToken(), getVars(aSS));
		
		final String constMessage = evaluateString(tk.GetNextToken(), getVars(aSS));
		String mediaUrl = evaluateString(tk.GetNextToken(), getVars(aSS));
		int progressType = CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(aSS)));
		int minValue = CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(aSS)));
		int maxValue = CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(aSS)));
		String value = evaluateString(tk.GetNextToken(), getVars(aSS));
		
		CUtil.runOnHandler(true, handler, new Refreshable() {
			@Override
			public void refresh()
			{
				if (form.progressDialog != null)
				{
					form.progressDialog.setTitle(title);
					form.progressDialog.setMessage(constMessage);
				}
				else
					form.progressDialog = ProgressDialog.show( form, 
							title, 
							constMessage, 
							true, 
							false);
			}
		});
	}
	
	/**
	 * Only dismisses the dialog and leaves the busy state alone; the next showProgress then
	 * creates a new dialog.
	 */
	void hideProgress(int design)
	{
		// do not disconnect busy state!
		// just dismiss the progress box
		if (form.progressDialog != null)
		{
			CUtil.runOnHandler(true, handler, new Refreshable() {
				@Override
				public void refresh()
				{
					// Checked again inside the posted block, because the dialog may already have
					// been dismissed between posting and running.
					if (form.progressDialog != null)
					{
						form.progressDialog.dismiss();
						form.progressDialog = null;
					}
				}
			});
		}
	}
	
	/**
	 * Tokens are the expression mode ("2.4" builds SQL, anything else evaluates the text),
	 * TBL(name), a sync filter, and an optional WHERE expression. Deletion is allowed only on a
	 * local ODBC configuration. For example, with table Orders, no expression and filter 2, the
	 * statement is Delete From "Orders" with Where M_SYN = 'Y'.
	 */
	void deleteTableRows(StateSnapshot aSS)
	{
		CMyToken tk = new CMyToken(getParameter(aSS), argSeparator);
		
		String desde1 = tk.GetNextToken();
		String desde2 = CUtil.unwrap("TBL(", tk.GetNextToken(), ")");
		int desde3 = CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(aSS)));
		
		String parameters = tk.GetNextToken();
		String processedText = "";
		if (! parameters.equals(""))
		{
			if (desde1.equals("2.4"))
				processedText = helper.buildSqlExpression(parameters, null, true, false, "", getVars(aSS));
			else
				processedText = helper.evaluateExpression(parameters, getVars(aSS), 1, 1, null, true, false, "", null, 0, null, 0);
		}
		
		OdbcConnection odbc = new OdbcConnection();
		
		// The configuration is looked up under the current sub-project prefix for this table.
		boolean ok = odbc.loadOdbcConfig(getSubProjectPrefix(aSS), "", desde2, true);
		
		if (! ok)
		{
			CDadosCarregados.setPrintCommand(getErrorState(aSS), 
					odbc.errorCode, 
					odbc.errorMessage, 
					"1.113", aSS.index);
		}
		else if (! odbc.isLocal)
		{
			// A remote configuration is rejected with -205 and disconnected before any SQL runs.
			CDadosCarregados.setPrintCommand(getErrorState(aSS), 
					-205, 
					"Operation not allowed on remote database!", 
					"1.114", aSS.index);
			odbc.disconnect();
		}
		else
		{
			String sql;
			if (processedText.equals(""))
			{
				sql = "Delete From " + "\"" + desde2 + "\"" + " ";
				
				// Filter 2 keeps only rows with M_SYN = 'Y' and filter 3 only rows with 'N'; any
				// other value deletes every row.
				if (desde3 == 2)
					sql += " Where M_SYN = 'Y'";	// only SYN records
				else if (desde3 == 3)				// only not SYN records (new records not exported)
					sql += " Where M_SYN = 'N'";
			}
			else
			{
				// The expression and the sync filter are joined with And, so "Qty=0" with filter 3
				// becomes Where Qty=0 And M_SYN = 'N'.
				sql = "Delete From " + "\"" + desde2 + "\"" + " Where " + processedText;
				
				if (desde3 == 2)
					sql += " And M_SYN = 'Y'";	// only SYN records
				else if (desde3 == 3)				// only not SYN records (new records not exported)
					sql += " And M_SYN = 'N'";
			}
			
			if (! odbc.executeQuery(sql))
			{
				CDadosCarregados.setPrintCommand(getErrorState(aSS), 
						odbc.errorCode, 
						"Error deleting table " + desde2 + "\n" + odbc.errorMessage, 
						"1.115", aSS.index);
				odbc.disconnect();
			}
			else
			{
				odbc.disconnect();
				
				// if table is in databinding, rerun query
				int blocoIndex = -1;
				// Finds the first data-bound block whose table name matches, ignoring case, so
				// that its grid reflects the deletion.
				for (int i = 0; i < form.blockCount; i++)
				{
					if (! form.bindings[i].tableName.equalsIgnoreCase(desde2))
						continue;
					
					blocoIndex = i;
					break;
				}
				
				if (blocoIndex != -1)
				{
					// The value of dataField.width is saved before the requery and used as the row
					// to select afterwards.
					int registros = form.bindings[blocoIndex].dataField.width;
					
					// If the requery fails, the method returns without clearing the error state.
					if (! form.runTableQuery(blocoIndex, aSS))
						return;
					
					// If that row no longer exists after the deletion, the selection is reset
					// instead.
					if (! CUtil.selectRow(form.bindings[blocoIndex].dataField, registros))
						CUtil.resetSelection(form.bindings[blocoIndex].dataField);
				}
				
				CDadosCarregados.clearPrintCommand(getErrorState(aSS));
			}
		}
		
		return;
	}

	/// <summary>Activates the record.</summary>
	/// <param name="aSS">The current state.</param>
	void selectRecord(StateSnapshot aSS)
	{
		String record = getParameter(aSS);
		
		int recordValue;
		// Uses the same "PLANE(expr)" or bare-expression form as activatePlane, passing the value
		// to selectRecordIndex.
		if (CUtil.left(record, 6).equalsIgnoreCase("PLANE("))
			recordValue = CUtil.StringToInt(evaluateText(CUtil.unwrap("PLANE(", record, ")"), getVars(aSS)));
		else
			recordValue = CUtil.StringToInt( evaluateText(record, getVars(aSS)));
		
		form.selectRecordIndex(recordValue);
		return;
	}

	/// <summary>Activates a control group.</summary>
	/// <param name="aSS">The current state.</param>
	void refreshGroupControls(StateSnapshot aSS)
	{
		CMyToken tk = new CMyToken(getParameter(aSS), argSeparator);
		
		String grupoId = tk.GetNextToken();
		int grupoIndex;
		
		// The group id is read first but evaluated after the other tokens; each token's position
		// in the parameter stays fixed.
		int groupToActivate = CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(aSS)));
		
		boolean reselect = (CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(aSS))) == 1);
		
		int valor = CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(aSS)));
		
		if (CUtil.left(grupoId, 6).equalsIgnoreCase("PLANE("))
			grupoIndex = CUtil.StringToInt(evaluateText(CUtil.unwrap("PLANE(", grupoId, ")"), getVars(aSS)));
		else
			grupoIndex = CUtil.StringToInt( evaluateText(grupoId, getVars(aSS)));
		
		form.updateControlsByGroup(grupoIndex, reselect, groupToActivate, 0, 0, form.controlList);
		
		form.refreshScreen(getErrorState(aSS), valor, aSS.index, form.controlList);
		return;
	}

	/// <summary>Sets a variable value.</summary>
	/// <param name="aSS">The current state.</param>
	boolean setVariable(StateSnapshot aSS)
	{
		// Both separators must be present: ptr2 is searched after ptr1, so a parameter with only
		// one separator returns false.
		int ptr1 = getParameter(aSS).indexOf(argSeparator);
		// check for command format
		int ptr2 = getParameter(aSS).indexOf(argSeparator, ptr1 + 1);
		
		if ((ptr1 == -1) || (ptr2 == -1))
			return false;
		
		// i1 is the text before the first separator with CTRL() removed, i2 is one character taken
		// at ptr1 + 1, and i3 is everything after the second separator.
		String i1 = CUtil.unwrap("CTRL(", CUtil.left(getParameter(aSS), ptr1), ")");
		String i2 = CUtil.mid(getParameter(aSS), ptr1 + 1, 1);
		String i3 = CUtil.right(getParameter(aSS), getParameter(aSS).length() - ptr2 - 1);
		
		return form.setVariableValue(i1, i2, i3, getVars(aSS));
	}
	
	/// <summary>Writes a value to an ini file.</summary>
	/// <param name="aSS">The current state.</param>
	boolean writeIniFile(StateSnapshot aSS)
	{
		boolean ok = false;
		CMyToken tk = new CMyToken(getParameter(aSS), argSeparator);
		
		// indexOf(5) looks for the character with code 5, not the digit; when it is absent, the
		// parameter holds a single section, key and value.
		boolean singleMode = (getParameter(aSS).indexOf(5) < 0);
		
		String fileName = CUtil.fixPath( evaluateString(tk.GetNextToken(), getVars(aSS)));
		
		// Single mode
		if (singleMode)
		{
			String section = evaluateString(tk.GetNextToken(), getVars(aSS));
			String key = evaluateString(tk.GetNextToken(), getVars(aSS));
			String value = evaluateString(tk.GetNextToken(), getVars(aSS));
			
			IniFile ini = new IniFile();
			ini.setFilePath(fileName);
			// The writeUnicode setting follows CDadosCarregados.renderEnabled for every write.
			ini.writeUnicode = CDadosCarregados.renderEnabled;
			
			ok = ini.setValue(section, key, value);
			if (! ok)
				CDadosCarregados.setPrintCommand(getErrorState(aSS), 
						-508, 
						"Error writing to INI file!", 
						"1.169", aSS.index);
			else
				CDadosCarregados.clearPrintCommand(getErrorState(aSS));
			return ok;
		}
		
		// Multi mode
		String pairs = tk.GetNextToken();
		
		// In multi mode, one token holds every item; an empty item ends the loop early.
		CMyToken ctk = new CMyToken(pairs, itemSeparator);
		while (ctk.HasTokens())
		{
			String pair = ctk.GetNextToken();
			if (pair.equals(""))
				break;
			
			CMyToken ptk = new CMyToken(pair, fieldSeparator);
			
			String section = evaluateString(ptk.GetNextToken(), getVars(aSS));
			String key = evaluateString(ptk.GetNextToken(), getVars(aSS));
			String value = evaluateString(ptk.GetNextToken(), getVars(aSS));
			
			// A new IniFile is created for each item, all pointing at the same path.
			IniFile ini = new IniFile();
			ini.setFilePath(fileName);
			ini.writeUnicode = CDadosCarregados.renderEnabled;
			
			if (! ini.setValue(section, key, value))
			{
				CDadosCarregados.setPrintCommand(getErrorState(aSS), 
						-508, 
						"Error writing to INI file!", 
						"1.1484", aSS.index);
				// Returns false, because ok is never set in multi mode; items written before the
				// failure stay in the file.
				return ok;
			}
		}
		
		CDadosCarregados.clearPrintCommand(getErrorState(aSS));
		return true;
	}
}
