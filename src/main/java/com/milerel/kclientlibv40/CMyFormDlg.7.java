package com.milerel.kclientlibv40;

import android.app.Activity;
import android.os.Handler;

public class CMyFormDlg extends Activity {
	final Handler uiHandler;
	CMyFormDlg parentForm;
	PageLayout controlList;
	int blockCount;
	ControlBlock bindings[];

	boolean editText;
	String lastResult;

	ConnectionState calculator;
	volatile TempVars tempVars;
	volatile CommandResult currentResult;

	boolean active;
	boolean busy;
	Runnable pendingAction;

	static final String tokenDelimiter = CDadosCarregados.startOfTextChar;
	static final String argSeparator = CDadosCarregados.endOfTransmitChar;

	void focusControl(final StateSnapshot snapshot) {
		final CMyToken myToken = new CMyToken(getFieldName(snapshot), tokenDelimiter);
		final String strArg = CUtil.extractBetween("CTRL(", myToken.GetNextToken(), ")");
		final int formIdValue = CUtil.StringToInt(strArg);
		final int selStart = CUtil.StringToInt(CalculaExpressaoNum(myToken.GetNextToken(), getVars(snapshot)));
		final int selEnd = CUtil.StringToInt(CalculaExpressaoNum(myToken.GetNextToken(), getVars(snapshot)));
		for (int i=0; i<controlList.textCount; i++) {
			if (controlList.textControls[i].tabOrder == formIdValue) {
				final int index = i;
				CUtil.runOnUiThread(true, uiHandler, new Refreshable() {
					@Override
					public void refresh() {
						controlList.textControls[index].editText.requestFocus();
						if (selStart==0 && selEnd==-1) { // default
							controlList.textControls[index].editText.selectAll();
						} else if (selStart==-1) {			// home
							controlList.textControls[index].editText.setSelection(0);
						} else {
							String control_caption = controlList.textControls[index].getCaption();
							int s = selStart;
							if (s<0) s = 0; else if (s>control_caption.length()) s = control_caption.length();
							int e = selEnd;
							if (e<0) e = 0; else if (e>control_caption.length()) e = control_caption.length();
							if (e<s) e = s;
							controlList.textControls[index].editText.setSelection(s, e);
						}
					}
				});
				break;
			}
		}
	}

	void setCurrentControl(final StateSnapshot snapshot, final int currentControlId) {
		final CMyToken myToken = new CMyToken(getFieldName(snapshot), tokenDelimiter);
		String control = myToken.GetNextToken();
		String value = myToken.GetNextToken();
		if (control.equalsIgnoreCase("CURRENTCTRL")) {
			control = "CTRL("+ CUtil.LongToString(currentControlId) +")";
		} else if (CUtil.left(control, 8).equalsIgnoreCase("DYN_CTRL")) {
			int pos = 9;
			String controlName = CUtil.mid(control, pos, (control.length()-9)-1);
			controlName = CalculaExpressaoStr(controlName, getVars(snapshot));
			int id = controlList.getControlIdByName(controlName);
			if (id < 0)	{
				CDadosCarregados.setPrintCommand (getErrorState(snapshot), -17, "Control \""+ controlName +"\"not found!", "1.1885", snapshot.index);
				return;
			} else {
				control = "CTRL("+ CUtil.intToString(id) +")";
			}
		}
		final String strArg = CUtil.extractBetween("CTRL(", control, ")");
		final int formIdValue = CUtil.StringToInt(strArg);
		int controlCount = controlList.controlCount;
		final FormControl[] controls = controlList.controls;
		for (int i=0; i<controlCount; i++) {
			if (controls[i].tabOrder == formIdValue) {
				SetTarget(value, controls[i].caption, true, true, getVars(snapshot));
				CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
				return;
			}
		}
		CDadosCarregados.setPrintCommand (getErrorState(snapshot), -17, "Control \""+control+"\"not found!", "1.1446", snapshot.index);
	}

	void setControlValue(final StateSnapshot snapshot, final int currentControlId) {
		final CMyToken myToken = new CMyToken(getFieldName(snapshot), tokenDelimiter);
		String control = myToken.GetNextToken();
		String value = myToken.GetNextToken();
		if (control.equalsIgnoreCase("CURRENTCTRL")) {
			control = "CTRL("+ CUtil.intToString(currentControlId) +")";
		} else if (CUtil.left(control, 8).equalsIgnoreCase("DYN_CTRL")) {
			int pos = 9;
			String controlName = CUtil.mid(control, pos, (control.length()-9)-1);
			controlName = CalculaExpressaoStr(controlName, getVars(snapshot));
			int id = controlList.getControlIdByName(controlName);
			if (id < 0)	{
				CDadosCarregados.setPrintCommand (getErrorState(snapshot), -17, "Control \""+ controlName +"\"not found!", "1.1884", snapshot.index);
				return;
			} else {
				control = "CTRL("+ CUtil.intToString(id) +")";
			}
		}
		final String strArg = CUtil.extractBetween("CTRL(", control, ")");
		final int formIdValue = CUtil.StringToInt(strArg);
		value = CalculaExpressaoStr(value, getVars(snapshot));
		int controlCount = controlList.controlCount;
		final FormControl[] controls = controlList.controls;
		for (int i=0; i<controlCount; i++) {
			if (controls[i].tabOrder == formIdValue) {
				controls[i].caption = value;
				CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
				return;
			}
		}
		CDadosCarregados.setPrintCommand (getErrorState(snapshot), -17, "Control \""+control+"\"not found!", "1.1446", snapshot.index);
	}

	// Builds the insert, update and where SQL fragments from the controls linked to the table's fields.
	boolean buildSqlClauses(String myTablePrefix, String myTableId, boolean myLocal, CDadosCarregados.DbDriver connectionType, boolean useAutoQuery, StringHolder InsertFieldList, StringHolder InsertValueList, StringHolder UpdateSetList, StringHolder WhereClause, IntHolder count, IntHolder keyFieldCount, StateSnapshot snapshot)  {
		DbCursor myTable = new DbCursor(CDadosCarregados.mainDatabase);
		count.value = 0;
		keyFieldCount.value = 0;
		if (InsertFieldList != null) InsertFieldList.value = "";
		if (InsertValueList != null) InsertValueList.value = "";
		if (UpdateSetList != null) UpdateSetList.value = "";
		if (WhereClause != null) WhereClause.value = "";

		if (myLocal && connectionType != CDadosCarregados.DbDriver.SQLITE) {
				if (InsertFieldList != null) InsertFieldList.value = "Insert Into "+ myTablePrefix +"\""+ myTableId +"\" (M_SYN";
				if (InsertValueList != null) InsertValueList.value = " Values('N'";
				if (UpdateSetList != null) UpdateSetList.value = "Update "+ myTablePrefix +"\""+ myTableId +"\" Set M_SYN = 'N'";
		} else {
				if (InsertFieldList != null) {
					if (useAutoQuery)
						InsertFieldList.value = "Insert Into "+ myTablePrefix +"\""+ myTableId +"\" (";
					else
						InsertFieldList.value = "Insert Into "+ myTablePrefix + myTableId +" (";
				}
				if (InsertValueList != null) InsertValueList.value = " Values(";
				if (UpdateSetList != null) {
					if (useAutoQuery)
						UpdateSetList.value = "Update "+ myTablePrefix +"\""+ myTableId +"\" Set ";
					else
						UpdateSetList.value = "Update "+ myTablePrefix + myTableId +" Set ";
				}
		}
		String myTabidoTemp = OdbcConnection.findTablePrefix(myTableId);
		int controlCount = controlList.controlCount;
		final FormControl[] controls = controlList.controls;
		String myFormat = "";
		for (int i=0; i<controlCount; i++) {
			if (controls[i].script.equalsIgnoreCase(myTableId)) {
				if (!controls[i].link.equals("")) {
					if (!myTable.execute("Select TBCTYP, TBCKEY, TBCIMK From "+ myTabidoTemp +"MFTBC, "+ myTabidoTemp +"MFTAB Where TABTAB = '"+ myTableId +"' And TBCIDO = TABIDO And TBCCOL = '"+ controls[i].link +"'")) {
						CDadosCarregados.setPrintCommand (getErrorState(snapshot), -408, "Error reading the fields from the table "+ myTableId, "1.14", getIndex(snapshot));
						myTable.freeTable();
						return false;
					}
					myTable.moveToFirst();
					if (myTable.isAtEnd()) {
						CDadosCarregados.setPrintCommand (getErrorState(snapshot), -409, "There is no field "+ controls[i].link +" on the table "+ myTableId, "1.16", getIndex(snapshot));
						myTable.freeTable();
						return false;
					}
					if (myLocal && connectionType != CDadosCarregados.DbDriver.SQLITE) {
						if (InsertFieldList != null) InsertFieldList.value += ", ";
						if (InsertValueList != null) InsertValueList.value += ", ";
						if (UpdateSetList != null) UpdateSetList.value += ", ";
					} else {
						if (count.value != 0) {
							if (InsertFieldList != null) InsertFieldList.value += ", ";
							if (InsertValueList != null) InsertValueList.value += ", ";
							if (UpdateSetList != null) UpdateSetList.value += ", ";
						}
					}
					if (useAutoQuery) {
						if (InsertFieldList != null) InsertFieldList.value += "\""+ controls[i].link +"\"";
						if (UpdateSetList != null) UpdateSetList.value += "\""+ controls[i].link +"\" = ";
					} else {
						if (InsertFieldList != null) InsertFieldList.value += controls[i].link;
						if (UpdateSetList != null) UpdateSetList.value += controls[i].link +" = ";
					}
					int fieldType = CUtil.StringToInt(myTable.getString(0));
					String valueText;
					if (fieldType == 1 || fieldType == 4 || fieldType == 5 || fieldType == 6) {
						valueText = controls[i].formatText(false);
						if (valueText.equals("") && controls[i].readOnly) {
							CDadosCarregados.setPrintCommand (getErrorState(snapshot), -302, "It is necessary to fill the control linked to the field "+
							controls[i].link +" of the table "+ controls[i].script, "1.15", getIndex(snapshot));
							myTable.freeTable();
							return false;
						}
						if (!myLocal) {
							myFormat = myTable.getString(2);
							if (fieldType == 4) {
								valueText = CUtil.formatDateByPattern(valueText, myFormat);
							} else if (fieldType == 5) {
								valueText = CUtil.formatTimeByPattern(valueText, myFormat);
							} else if (fieldType == 6) {
								valueText = CUtil.formatDateTimeByPattern(valueText, myFormat);
							}
						}
						if (fieldType == 1 || ((fieldType == 4 || fieldType == 5 || fieldType == 6) && (myLocal || (myFormat.indexOf('(') < 0 || myFormat.indexOf(')') < 0)))) {
							if (InsertValueList != null) InsertValueList.value += "'"+ valueText.replace("'", "''") +"'";
							if (UpdateSetList != null) UpdateSetList.value += "'"+ valueText.replace("'", "''") +"'";
						} else {
							if (InsertValueList != null) InsertValueList.value += valueText;
							if (UpdateSetList != null) UpdateSetList.value += valueText;
						}
						if (myTable.getString(1).equals("1")) {
							if (WhereClause != null) {
								if (keyFieldCount.value != 0) WhereClause.value += " And ";
								if (fieldType == 1 || ((fieldType == 4 || fieldType == 5 || fieldType == 6) && (myLocal || (myFormat.indexOf('(') < 0 || myFormat.indexOf(')') < 0)))) {
									if (useAutoQuery) {
										WhereClause.value += " \""+ controls[i].link +"\" = '"+ valueText.replace("'", "''") +"'";
									} else {
										WhereClause.value += " "+ controls[i].link +" = '"+ valueText.replace("'", "''") +"'";
									}
								} else {
									if (useAutoQuery) {
										WhereClause.value += " \""+ controls[i].link +"\" = "+ valueText;
									} else {
										WhereClause.value += " "+ controls[i].link +" = "+ valueText;
									}
								}
							}
							keyFieldCount.value++;
						}
					} else {
						valueText = controls[i].getText2();
						if (valueText.equals("")) {
							valueText = "0";
						} else if (valueText.startsWith(".")) {
							valueText = "0"+ valueText;
						}
						if (InsertValueList != null) InsertValueList.value += valueText;
						if (UpdateSetList != null) UpdateSetList.value += valueText;
						if (myTable.getString(1).equals("1")) {
							if (WhereClause != null) {
								if (keyFieldCount.value != 0) WhereClause.value += " And ";
								if (useAutoQuery) {
									WhereClause.value += " \""+ controls[i].link +"\" = "+ valueText;
								} else {
									WhereClause.value += " "+ controls[i].link +" = "+ valueText;
								}
							}
							keyFieldCount.value++;
						}
					}
					count.value++;
				}
			}
		}
		myTable.freeTable();
		return true;
	}

	void insertRecord(StateSnapshot snapshot) {
		String myTableId = CUtil.extractBetween("TBL(", getFieldName(snapshot), ")");
		IntHolder count = new IntHolder(0);
		DbCursor myTable = new DbCursor(CDadosCarregados.mainDatabase);
		OdbcConnection odbcConnection = new OdbcConnection();
		StringHolder insertFieldList = new StringHolder("");
		StringHolder InsertValueList = new StringHolder("");
		StringHolder WhereClause = new StringHolder("");
		StringHolder UpdateSetList = new StringHolder("");
		IntHolder keyFieldCount = new IntHolder(0);

		if (!odbcConnection.loadOdbcConfig(getPrefix(snapshot), "", myTableId, true)) {
			CDadosCarregados.setPrintCommand (getErrorState(snapshot), odbcConnection.errorCode, odbcConnection.errorMessage, "1.84", snapshot.index);
			myTable.freeTable();
			return;
		}
		if (!buildSqlClauses(odbcConnection.tablePrefix, myTableId, odbcConnection.isLocal, odbcConnection.connectionType, odbcConnection.useAutoQuery, insertFieldList, InsertValueList, UpdateSetList, WhereClause, count, keyFieldCount, snapshot)) {
			myTable.freeTable();
			odbcConnection.disconnect();
			return;
		}
		if (count.value == 0) {
			CDadosCarregados.setPrintCommand (getErrorState(snapshot), -303, "There are no fields to insert on the table "+ myTableId, "1.102", snapshot.index);
			myTable.freeTable();
			odbcConnection.disconnect();
			return;
		}

		String myTabidoTemp = OdbcConnection.findTablePrefix(myTableId);
		if (!myTable.execute("Select Count(*) From "+ myTabidoTemp +"MFTBC, "+ myTabidoTemp +"MFTAB Where TABTAB = '"+ myTableId +"' And TBCIDO = TABIDO And TBCKEY = 1")) {
			CDadosCarregados.setPrintCommand (getErrorState(snapshot), -408, "Error reading the fields from the table "+ myTableId, "1.517", snapshot.index);
			myTable.freeTable();
			odbcConnection.disconnect();
			return;
		}
		myTable.moveToFirst();
		if (!myTable.isAtEnd() && keyFieldCount.value<CUtil.StringToInt(myTable.getString(0))) {
			CDadosCarregados.setPrintCommand (getErrorState(snapshot), -7, "Primary key for table \""+ myTableId +"\" not specified!", "1.518", snapshot.index);
			myTable.freeTable();
			odbcConnection.disconnect();
			return;
		}

		String selectClause;
		if (keyFieldCount.value != 0) {
			if (odbcConnection.useAutoQuery) {
				if (odbcConnection.noLock) {
					selectClause = "Select * From "+ odbcConnection.tablePrefix +"\""+ myTableId +"\"(nolock)";
				} else {
					selectClause = "Select * From "+ odbcConnection.tablePrefix +"\""+ myTableId +"\"";
				}
			} else {
				if (odbcConnection.noLock) {
					selectClause = "Select * From "+ odbcConnection.tablePrefix + myTableId +"(nolock)";
				} else {
					selectClause = "Select * From "+ odbcConnection.tablePrefix + myTableId;
				}
			}
			selectClause += " Where "+ WhereClause.value;
			if (!odbcConnection.executeQuery(selectClause)) {
				CDadosCarregados.setPrintCommand (getErrorState(snapshot), -304, "Error reading the records from the table "+ myTableId +"\n"+ odbcConnection.errorMessage, "1.103", snapshot.index);
				myTable.freeTable();
				odbcConnection.disconnect();
				return;
			}
			odbcConnection.moveToFirst();
			if (odbcConnection.isEmpty()) {
				InsertValueList.value += ")";
				insertFieldList.value += ")";
				if (!odbcConnection.executeQuery(insertFieldList.value + InsertValueList.value)) {
					CDadosCarregados.setPrintCommand (getErrorState(snapshot), -305, "Error inserting a record on the table "+ myTableId +"\n"+ odbcConnection.errorMessage, "1.104", snapshot.index);
					myTable.freeTable();
					odbcConnection.disconnect();
					return;
				}
			} else {
				if (!odbcConnection.executeQuery(UpdateSetList.value + " Where "+ WhereClause.value)) {
					CDadosCarregados.setPrintCommand (getErrorState(snapshot), -309, "Error updating a record from the table "+ myTableId +"\n"+ odbcConnection.errorMessage, "1.105", snapshot.index);
					myTable.freeTable();
					odbcConnection.disconnect();
					return;
				}
			}
		} else {
			InsertValueList.value += ")";
			insertFieldList.value += ")";
			if (!odbcConnection.executeQuery(insertFieldList.value + InsertValueList.value)) {
				CDadosCarregados.setPrintCommand (getErrorState(snapshot), -305, "Error inserting a record on the table "+ myTableId +"\n"+ odbcConnection.errorMessage, "1.106", snapshot.index);
				myTable.freeTable();
				odbcConnection.disconnect();
				return;
			}
		}
		odbcConnection.disconnect();

		for (int i=0; i<blockCount; i++) {
			if (bindings[i].name.equalsIgnoreCase(myTableId)) {
				int currentPosition = bindings[i].cellState.position;
				if (!runTableQuery(i, snapshot)) {
					myTable.freeTable();
					return;
				}
				if (!CUtil.seekRecord(bindings[i].cellState, currentPosition)) {
					CUtil.moveRecordFirst(bindings[i].cellState);
				}
				break;
			}
		}
		CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
		myTable.freeTable();
	}



	void insertUniqueRecord(StateSnapshot snapshot) {
		String myTableId = CUtil.extractBetween("TBL(", getFieldName(snapshot), ")");
		IntHolder count = new IntHolder(0);
		DbCursor myTable = new DbCursor(CDadosCarregados.mainDatabase);
		OdbcConnection odbcConnection = new OdbcConnection();
		StringHolder insertFieldList = new StringHolder("");
		StringHolder InsertValueList = new StringHolder("");
		StringHolder WhereClause = new StringHolder("");
		IntHolder keyFieldCount = new IntHolder(0);
		if (!odbcConnection.loadOdbcConfig(getPrefix(snapshot), "", myTableId, true)) {
			CDadosCarregados.setPrintCommand (getErrorState(snapshot), odbcConnection.errorCode, odbcConnection.errorMessage, "1.10", snapshot.index);
			myTable.freeTable();
			return;
		}
		if (!buildSqlClauses(odbcConnection.tablePrefix, myTableId, odbcConnection.isLocal, odbcConnection.connectionType, odbcConnection.useAutoQuery, insertFieldList, InsertValueList, null, WhereClause, count, keyFieldCount, snapshot)) {
			myTable.freeTable();
			odbcConnection.disconnect();
			return;
		}
		if (count.value == 0) {
			CDadosCarregados.setPrintCommand (getErrorState(snapshot), -303, "There are no fields to insert on the table "+ myTableId, "1.28", snapshot.index);
			myTable.freeTable();
			odbcConnection.disconnect();
			return;
		}

		String myTabidoTemp = OdbcConnection.findTablePrefix(myTableId);
		if (!myTable.execute("Select Count(*) From "+ myTabidoTemp +"MFTBC, "+ myTabidoTemp +"MFTAB Where TABTAB = '"+ myTableId +"' And TBCIDO = TABIDO And TBCKEY = 1")) {
			CDadosCarregados.setPrintCommand (getErrorState(snapshot), -408, "Error reading the fields from the table "+ myTableId, "1.523", snapshot.index);
			myTable.freeTable();
			odbcConnection.disconnect();
			return;
		}
		myTable.moveToFirst();
		// An incomplete key is not checked for duplicates: the record is simply inserted
		if (!myTable.isAtEnd() && keyFieldCount.value<CUtil.StringToInt(myTable.getString(0))) {
			keyFieldCount.value = 0;
		}
		String selectClause;
		if (keyFieldCount.value != 0) {
			if (odbcConnection.useAutoQuery) {
				if (odbcConnection.noLock) {
					selectClause = "Select * From "+ odbcConnection.tablePrefix +"\""+ myTableId +"\"(nolock)";
				} else {
					selectClause = "Select * From "+ odbcConnection.tablePrefix +"\""+ myTableId +"\"";
				}
			} else {
				if (odbcConnection.noLock) {
					selectClause = "Select * From "+ odbcConnection.tablePrefix + myTableId +"(nolock)";
				} else {
					selectClause = "Select * From "+ odbcConnection.tablePrefix + myTableId;
				}
			}
			selectClause += " Where "+ WhereClause.value;
			if (!odbcConnection.executeQuery(selectClause)) {
				CDadosCarregados.setPrintCommand (getErrorState(snapshot), -304, "Error reading the records from the table "+ myTableId +"\n"+ odbcConnection.errorMessage, "1.29", snapshot.index);
				myTable.freeTable();
				odbcConnection.disconnect();
				return;
			}
			odbcConnection.moveToFirst();
			if (!odbcConnection.isEmpty()) {
				CDadosCarregados.setPrintCommand (getErrorState(snapshot), -306, "It's not possible to insert a record in the table \""+ myTableId +"\". It would create duplicate records on primary key!", "1.31", snapshot.index);
				myTable.freeTable();
				odbcConnection.disconnect();
				return;
			}
			InsertValueList.value += ")";
			insertFieldList.value += ")";
			if (!odbcConnection.executeQuery(insertFieldList.value + InsertValueList.value)) {
				CDadosCarregados.setPrintCommand (getErrorState(snapshot), -305, "Error inserting a record on the table "+ myTableId +"\n"+ odbcConnection.errorMessage, "1.30", snapshot.index);
				myTable.freeTable();
				odbcConnection.disconnect();
				return;
			}
		} else {
			InsertValueList.value += ")";
			insertFieldList.value += ")";
			if (!odbcConnection.executeQuery(insertFieldList.value + InsertValueList.value)) {
				CDadosCarregados.setPrintCommand (getErrorState(snapshot), -305, "Error inserting a record on the table "+ myTableId +"\n"+ odbcConnection.errorMessage, "1.32", snapshot.index);
				myTable.freeTable();
				odbcConnection.disconnect();
				return;
			}
		}
		odbcConnection.disconnect();

		for (int i=0; i<blockCount; i++) {
			if (bindings[i].name.equalsIgnoreCase(myTableId)) {
				int currentPosition = bindings[i].cellState.position;
				if (!runTableQuery(i, snapshot)) {
					myTable.freeTable();
					return;
				}
				if (!CUtil.seekRecord(bindings[i].cellState, currentPosition)) {
					CUtil.moveRecordFirst(bindings[i].cellState);
				}
				break;
			}
		}
		CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
		myTable.freeTable();
	}

	void updateRecord(StateSnapshot snapshot) {
		String myTableId = CUtil.extractBetween("TBL(", getFieldName(snapshot), ")");
		IntHolder count = new IntHolder(0);
		DbCursor myTable = new DbCursor(CDadosCarregados.mainDatabase);
		OdbcConnection odbcConnection = new OdbcConnection();
		StringHolder UpdateSetList = new StringHolder("");
		StringHolder WhereClause = new StringHolder("");
		IntHolder keyFieldCount = new IntHolder(0);
		if (!odbcConnection.loadOdbcConfig(getPrefix(snapshot), "", myTableId, true)) {
			CDadosCarregados.setPrintCommand (getErrorState(snapshot), odbcConnection.errorCode, odbcConnection.errorMessage, "1.59", snapshot.index);
			myTable.freeTable();
			return;
		}
		if (!buildSqlClauses(odbcConnection.tablePrefix, myTableId, odbcConnection.isLocal, odbcConnection.connectionType, odbcConnection.useAutoQuery, null, null, UpdateSetList, WhereClause, count, keyFieldCount, snapshot)) {
			myTable.freeTable();
			odbcConnection.disconnect();
			return;
		}
		if (count.value == 0) {
			CDadosCarregados.setPrintCommand (getErrorState(snapshot), -303, "There are no fields to update on the table "+ myTableId, "1.77", snapshot.index);
			myTable.freeTable();
			odbcConnection.disconnect();
			return;
		}

		String myTabidoTemp = OdbcConnection.findTablePrefix(myTableId);
		if (!myTable.execute("Select Count(*) From "+ myTabidoTemp +"MFTBC, "+ myTabidoTemp +"MFTAB Where TABTAB = '"+ myTableId +"' And TBCIDO = TABIDO And TBCKEY = 1")) {
			CDadosCarregados.setPrintCommand (getErrorState(snapshot), -408, "Error reading the fields from the table "+ myTableId, "1.519", snapshot.index);
			myTable.freeTable();
			odbcConnection.disconnect();
			return;
		}
		myTable.moveToFirst();
		if (!myTable.isAtEnd() && keyFieldCount.value<CUtil.StringToInt(myTable.getString(0))) {
			CDadosCarregados.setPrintCommand (getErrorState(snapshot), -7, "Primary key for table \""+ myTableId +"\" not specified!", "1.520", snapshot.index);
			myTable.freeTable();
			odbcConnection.disconnect();
			return;
		}

		if (keyFieldCount.value != 0) {
			if (!odbcConnection.executeQuery(UpdateSetList.value + " Where "+ WhereClause.value)) {
				CDadosCarregados.setPrintCommand (getErrorState(snapshot), -309, "Error updating a record from the table "+ myTableId +"\n"+ odbcConnection.errorMessage, "1.78", snapshot.index);
				myTable.freeTable();
				odbcConnection.disconnect();
				return;
			}
			odbcConnection.disconnect();
			for (int i=0; i<blockCount; i++) {
				if (bindings[i].name.equalsIgnoreCase(myTableId)) {
					int currentPosition = bindings[i].cellState.position;
					if (!runTableQuery(i, snapshot)) {
						myTable.freeTable();
						return;
					}
					if (!CUtil.seekRecord(bindings[i].cellState, currentPosition)) {
						CUtil.moveRecordFirst(bindings[i].cellState);
					}
					break;
				}
			}
			CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
			myTable.freeTable();
		} else {
			CDadosCarregados.setPrintCommand (getErrorState(snapshot), -308, "Not possible to update a record from the table \""+ myTableId +"\". No key found or incomplete key!", "1.79", snapshot.index);
			myTable.freeTable();
			odbcConnection.disconnect();
		}
	}
}
