package com.milerel.kclientlibv40;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;

/**
 * Form activity that hosts a script-driven screen: it moves and resizes the window or its
 * controls, writes values into variables and controls by target name, moves focus, and refills
 * controls from data and expressions.
 */
public class CMyFormDlg extends Activity
{
	static final String tokenDelimiter = CDadosCarregados.startOfTextChar;
	static final String argSeparator = CDadosCarregados.endOfTransmitChar;

	boolean debugMode;
	boolean editText;
	boolean isLocked;
	volatile int busyCount;
	public int formId;
	String title;
	int backgroundOffsetX;
	String lastResult;
	int backgroundMode;
	int errorCount;
	ConnectionState calculator;
	CMyFormDlg parentForm;
	ControlList controlList;
	String dbPrefix;
	volatile boolean cancelRequested;
	Runnable pendingAction;

	//Größenänderungsfaktoren (Breite bzw. Höhe) in Bezug auf die erstellte Fenstergröße
	double scaleFactor;
	double elapsedSeconds;
	volatile TempVars tempVars;
	volatile CommandResult currentResult;
	boolean dialogShown;

	int[] bufferP;        // Pos x
	int[] bufferQ;        // Pos y
	int[] widths;        // Width
	int[] heights;        // Height
	public double[] doubleBufferT;
	String[] fieldValues;
	boolean[] enabledFlags;
	int blockCount;
	ControlBlock[] bindings;
	boolean dataLoaded;
	final Handler uiHandler;
	int coordIndex;
	boolean showHints;
	boolean autoRefresh;
	boolean isVisibleOnStart;
	boolean adjustTop;
	boolean active2;
	boolean active3;
	boolean captureMedia;
	boolean autoSave;
	boolean menuEnabled;
	boolean finishing;

	//Position bzw. Größe des Dialogs oder eines Controls ändern (7 = X, 8 = Y, 9 = Breite, 10 = Höhe)
	void setLayoutParam(View control, int attr, int val, boolean isDialog, int type)
	{
		if (control != null)
		{
			if (isDialog)
			{
				View view2 = getWindow().getDecorView();    //Rahmen vom Dialog (inkl. TitleBar)
				WindowManager.LayoutParams wlp = (WindowManager.LayoutParams) view2.getLayoutParams();
				if (!(debugMode) && editText)
				{
					view2.setPadding(0, 0, 0, 0);
				}

				if (attr == 7)
				{
					wlp.x = scaleToScreen(val, 1);
					// Both slots of the position buffer get the same new value.
					bufferP[0] = bufferP[1] = wlp.x;
					getWindowManager().updateViewLayout(view2, wlp);
				}
				else if (attr == 8)
				{
					wlp.y = scaleToScreen(val, 2);
					bufferQ[0] = bufferQ[1] = wlp.y;
					getWindowManager().updateViewLayout(view2, wlp);
				}
				else if (attr == 9)
				{
					wlp.width = scaleToScreen(val, 1);
					widths[coordIndex] = wlp.width;
					int other = (coordIndex == 0 ? 1 : 0);
					if (debugMode)
					{
						heights[other] = widths[coordIndex];
					}
					else
					{
						controlList.rootView.getLayoutParams().width = widths[coordIndex];
					}
					// Each ratio is the current size over the created size, e.g. 480 / 320 = 1.5.
					// The cast to double keeps the fraction; integer division would give 1.
					scaleFactor = widths[1] / ((double) widths[0]);
					elapsedSeconds = heights[1] / ((double) heights[0]);
					getWindowManager().updateViewLayout(view2, wlp);
					applyLayout();
				}
				else if (attr == 10)
				{
					wlp.height = scaleToScreen(val, 2);
					// Width and height share one pattern: store the size at coordIndex, recompute
					// both scale ratios, update the window, then lay out again.
					heights[coordIndex] = wlp.height;
					int other = (coordIndex == 0 ? 1 : 0);
					if (debugMode)
					{
						widths[other] = heights[coordIndex];
					}
					else
					{
						controlList.rootView.getLayoutParams().height = heights[coordIndex];
					}
					scaleFactor = widths[1] / ((double) widths[0]);
					elapsedSeconds = heights[1] / ((double) heights[0]);
					getWindowManager().updateViewLayout(view2, wlp);
					applyLayout();
				}
			}
			else
			{
				//Control
				AbsoluteLayout.LayoutParams alp = (AbsoluteLayout.LayoutParams) control.getLayoutParams();
				if (attr == 7)
				{
					alp.x = scaleToScreen(val, 1);
				}
				else if (attr == 8)
				{
					alp.y = scaleToScreen(val, 2);
				}
				else if (attr == 9)
				{
					alp.width = scaleToScreen(val, 1);
				}
				else if (attr == 10)
				{
					alp.height = scaleToScreen(val, 2);
				}
				control.setLayoutParams(alp);
			}
		}
	}

	//Legt einen Wert bei einer Variable, einem Control bzw. einer lokalen Variable fest
	boolean SetTarget(final String target, String val, final boolean refresh,
					  final boolean noConvertCheckbox,
					  TempVars tempVars)
	{
		// The method returns true only when a target was recognised and a value was written.
		boolean r = false;
		// An empty target writes nothing and returns false.
		if (!target.equals(""))
		{
			if (val == null)
			{
				// A null value is written as an empty string.
				val = "";
			}

			//Wahrheitswerte in 1 bzw. 0 umwandeln
			if (!(noConvertCheckbox))
			{
				if (val.equalsIgnoreCase("true"))
				{
					val = "1";
				}
				else if (val.equalsIgnoreCase("false"))
				{
					val = "0";
				}
				else if (val.equalsIgnoreCase("yes"))
				{
					val = "1";
				}
				else if (val.equalsIgnoreCase("no"))
				{
					val = "0";
				}
			}

			//Temp-Variable:
			if (CUtil.startsWithIgnoreCase(target, "TVAR"))
			{
				// A TVAR target with no temp variables returns false.
				if (tempVars != null)
				{
					// The bracket content is cut out of the target, e.g. "TVAR(12)" has length 8,
					// so mid(target, 5, 2) gives "12". The VAR and DYN_ branches use offsets
					// matching the length of their own prefix plus "(".
					int index = CUtil.StringToInt(CUtil.mid(target, 5, target.length() - 6));
					// Temp and local variable indexes must be 0..99, and global ones 0..999.
					// Indexes outside the range are ignored and return false.
					if ((index >= 0) && (index < 100))
					{
						CDadosCarregados.setVariableValue(null, tempVars, index, val, refresh, noConvertCheckbox,
								(tempVars != null ? tempVars.subProjectPrefix : dbPrefix));
						r = true;
					}
				}
			}
			//Control:
			else if (CUtil.startsWithIgnoreCase(target, "CTRL"))
			{
				int index = CUtil.StringToInt(CUtil.mid(target, 5, target.length() - 6));
				// CTRL indexes are not range-checked here; the result depends on getControl
				// returning null.
				ColumnDef control = controlList.getControl(index);
				if (control != null)
				{
					control.setValue(val);
					r = true;
				}
			}
			//Variable:
			else if (CUtil.startsWithIgnoreCase(target, "VAR"))
			{
				int index = CUtil.StringToInt(CUtil.mid(target, 4, target.length() - 5));
				if ((index >= 0) && (index < 1000))
				{
					CDadosCarregados.setVariableValue(null, null, index, val, refresh, noConvertCheckbox,
							(tempVars != null ? tempVars.subProjectPrefix : dbPrefix));
					r = true;
				}
			}
			//Lokale Variable:
			else if (CUtil.startsWithIgnoreCase(target, "LVAR"))
			{
				int index = CUtil.StringToInt(CUtil.mid(target, 5, target.length() - 6));
				if ((index >= 0) && (index < 100))
				{
					CDadosCarregados.setVariableValue(this, null, index, val, refresh, noConvertCheckbox,
							(tempVars != null ? tempVars.subProjectPrefix : dbPrefix));
					r = true;
				}
			}
			//Dynamischer Control: DYN_CTRL(Ausdruck)
			else if (CUtil.startsWithIgnoreCase(target, "DYN_CTRL"))
			{
				// The bracket holds an expression. Its string result is the control name that gets
				// looked up.
				String s = CalculaExpressaoStr(CUtil.mid(target, 9, target.length() - 10), tempVars);

				int index = controlList.findControlIndex(s);
				if (index >= 0)
				{
					ColumnDef control = controlList.getControl(index);
					if (control != null)
					{
						control.setValue(val);
						r = true;
					}
				}
			}
			//Dynamische Variable: DYN_VAR(Ausdruck)
			else if (CUtil.startsWithIgnoreCase(target, "DYN_VAR"))
			{
				String s = CalculaExpressaoStr(CUtil.mid(target, 8, target.length() - 9), tempVars);

				// A dynamic variable's name is resolved to its id through the database, using the
				// sub-project prefix when temp variables are given.
				int index = findVarId(s, false, (tempVars != null ? tempVars.subProjectPrefix : dbPrefix));
				if ((index >= 0) && (index < 1000))
				{
					CDadosCarregados.setVariableValue(null, null, index, val, refresh, noConvertCheckbox,
							(tempVars != null ? tempVars.subProjectPrefix : dbPrefix));
					r = true;
				}
			}
			//Dynamische Lokale Variable: DYN_LVAR(Ausdruck)
			else if (CUtil.startsWithIgnoreCase(target, "DYN_LVAR"))
			{
				String s = CalculaExpressaoStr(CUtil.mid(target, 9, target.length() - 10), tempVars);

				int index = findVarId(s, true, (tempVars != null ? tempVars.subProjectPrefix : dbPrefix));
				if ((index >= 0) && (index < 100))
				{
					CDadosCarregados.setVariableValue(this, null, index, val, refresh, noConvertCheckbox,
							(tempVars != null ? tempVars.subProjectPrefix : dbPrefix));
					r = true;
				}
			}
		}

		return r;
	}

	//Variable-Id über den Namen suchen (-1 wenn nicht gefunden)
	int findVarId(String varName, boolean isLocalVar, String prefix)
	{
		int r = -1;
		// Single quotes are doubled so the name can sit inside a SQL string literal, e.g. it's
		// becomes it''s. A null name is concatenated as the text null.
		String escapedName = (varName == null ? null : varName.replace("'", "''"));

		if (isLocalVar)    //lokale Variable
		{
			DbCursor cursor = new DbCursor(CDadosCarregados.mainDatabase);
			// Local variables are scoped to this form by formId.
			if (cursor.query("Select LVRIDV From " + prefix + "MFLVR Where LVRIDJ=" + formId + " And LVRNOM='" + escapedName + "'"))
			{
				cursor.moveFirst();
				if (!(cursor.isEof()))
				{
					r = CUtil.StringToInt(cursor.getString(0));
					cursor.close();
					return r;
				}
			}
			cursor.close();
		}
		else
		{
			DbCursor cursor = new DbCursor(CDadosCarregados.mainDatabase);
			if (cursor.query("Select VARIDV From " + prefix + "MFVAR Where VARNOM='" + escapedName + "'"))
			{
				cursor.moveFirst();
				if (!(cursor.isEof()))
				{
					r = CUtil.StringToInt(cursor.getString(0));
					cursor.close();
					return r;
				}
			}
			cursor.close();
		}

		return r;
	}

	//Wert eines Feldes bzw. einer Variable unter dem 'Index' holen (Strings in Hochkommas)
	String getVarValue(String index, boolean isField, boolean isTempVar, TempVars tempVars)
	{
		String r;
		int idx = CUtil.StringToInt(index);

		String[] vars = null;
		boolean[] varsString = null;

		if (isTempVar)    //Temp-Variablen
		{
			if (tempVars == null)
			{
				// With no temp variables, an empty string is returned.
				r = "";
			}
			else
			{
				vars = tempVars.m_variaveis;
				varsString = tempVars.m_variaveisString;

				// Values flagged as strings are returned quoted, e.g. abc becomes 'abc'. Other
				// values are returned as they are.
				if (varsString[idx])
				{
					r = "'" + vars[idx] + "'";
				}
				else
				{
					r = vars[idx];
				}
			}
		}
		else
		{
			//Fields und Variablen
			if (isField)
			{
				vars = fieldValues;
				varsString = enabledFlags;
			}
			else
			{
				// Temp variables given here switch the lookup from the global arrays to the
				// project's arrays.
				vars = (tempVars == null ? CDadosCarregados.variableValues : tempVars.variaveisProject);
				varsString = (tempVars == null ? CDadosCarregados.variableFlags : tempVars.variaveisStringProject);
			}

			if (varsString[idx])
			{
				r = "'" + vars[idx] + "'";
			}
			else
			{
				r = vars[idx];
			}
		}

		return r;
	}

	//Control fokussieren / Fokus ändern (1 = nächstes, 2 = vorheriges Feld)
	void focusControl(final int attr, final int index)
	{
		// Modes 1 and 2 cycle through focusable views with wrap-around. With 5 views, "next" from
		// index 4 goes to 0 and "previous" from 0 goes to 4. Nothing happens if no view has focus.
		if ((attr == 1) || (attr == 2))
		{
			final CMyFormDlg form = this;
			CUtil.runOnUiThread(true, uiHandler, new Action()
			{
				@Override
				public void refresh()
				{
					View v = form.getCurrentFocus();
					if (v != null)
					{
						for (int i = 0; i < controlList.focusableCount; i++)
						{
							if (v == controlList.focusableViews[i])
							{
								if (attr == 1)
								{
									if (i == (controlList.focusableCount - 1))
									{
										controlList.focusableViews[0].requestFocus();
									}
									else
									{
										controlList.focusableViews[i + 1].requestFocus();
									}
								}
								else
								{
									if (i == 0)
									{
										controlList.focusableViews[controlList.focusableCount - 1].requestFocus();
									}
									else
									{
										controlList.focusableViews[i - 1].requestFocus();
									}
								}
							}
						}
					}
				}
			});
		}
		else
		{
			// Any other mode treats index as a control id. Control kinds are searched in a fixed
			// order, only the first match gets focus, and the request runs on the UI thread.
			for (int i = 0; i < controlList.textBoxCount; i++)
			{
				if (controlList.textBoxes[i].controlId == index)
				{
					final int index2 = i;
					CUtil.runOnUiThread(true, uiHandler, new Action()
					{
						@Override
						public void refresh()
						{
							controlList.textBoxes[index2].view.requestFocus();
						}
					});
					return;
				}
			}
			for (int i = 0; i < controlList.labelCount; i++)
			{
				if (controlList.labels[i].controlId == index)
				{
					final int index2 = i;
					CUtil.runOnUiThread(true, uiHandler, new Action()
					{
						@Override
						public void refresh()
						{
							controlList.labels[index2].view.requestFocus();
						}
					});
					return;
				}
			}
			for (int i = 0; i < controlList.checkBoxCount; i++)
			{
				if (controlList.checkBoxes[i].controlId == index)
				{
					final int index2 = i;
					CUtil.runOnUiThread(true, uiHandler, new Action()
					{
						@Override
						public void refresh()
						{
							controlList.checkBoxes[index2].view.requestFocus();
						}
					});
					return;
				}
			}
			//ComboBox
			for (int i = 0; i < controlList.comboBoxCount; i++)
			{
				if (controlList.comboBoxes[i].controlId == index)
				{
					final int index2 = i;
					CUtil.runOnUiThread(true, uiHandler, new Action()
					{
						@Override
						public void refresh()
						{
							controlList.comboBoxes[index2].view.requestFocus();
						}
					});
					return;
				}
			}
			//ListBox
			for (int i = 0; i < controlList.listBoxCount; i++)
			{
				if (controlList.listBoxes[i].controlId == index)
				{
					final int index2 = i;
					CUtil.runOnUiThread(true, uiHandler, new Action()
					{
						@Override
						public void refresh()
						{
							controlList.listBoxes[index2].view.requestFocus();
						}
					});
					return;
				}
			}
			//Table
			for (int i = 0; i < controlList.tableCount; i++)
			{
				if (controlList.tables[i].controlId == index)
				{
					final int index2 = i;
					CUtil.runOnUiThread(true, uiHandler, new Action()
					{
						@Override
						public void refresh()
						{
							controlList.tables[index2].view.requestFocus();
						}
					});
					return;
				}
			}
			//RadioGroup
			for (int i = 0; i < controlList.radioGroupCount; i++)
			{
				if (controlList.radioGroups[i].controlId == index)
				{
					final int index2 = i;
					CUtil.runOnUiThread(true, uiHandler, new Action()
					{
						@Override
						public void refresh()
						{
							controlList.radioGroups[index2].view.requestFocus();
						}
					});
					return;
				}
			}
			//Chart
			for (int i = 0; i < controlList.chartCount; i++)
			{
				if (controlList.charts[i].controlId == index)
				{
					final int index2 = i;
					CUtil.runOnUiThread(true, uiHandler, new Action()
					{
						@Override
						public void refresh()
						{
							controlList.charts[index2].view.requestFocus();
						}
					});
					return;
				}
			}
			for (int i = 0; i < controlList.panelCount; i++)
			{
				if (controlList.panels[i].controlId == index)
				{
					final int index2 = i;
					CUtil.runOnUiThread(true, uiHandler, new Action()
					{
						@Override
						public void refresh()
						{
							controlList.panels[index2].view.requestFocus();
						}
					});
					return;
				}
			}
		}
	}

	//Versteckt alle Controls mit einer bestimmten Gruppe
	void hideControlsByGroup(int group)
	{
		final int groupId = group;
		CUtil.runOnUiThread(true, uiHandler, new Action()
		{
			@Override
			public void refresh()
			{
				int count = controlList.controlCount;
				ColumnDef[] controlDefs = controlList.controls;

				for (int i = 0; i < count; i++)
				{
					// Group 0 means no group, so hiding group 0 affects nothing.
					if ((controlDefs[i].group != 0) && (controlDefs[i].group == groupId))
					{
						controlDefs[i].setVisible(false);
					}
				}

				// Tab order is rebuilt after visibility changes so hidden controls drop out of
				// focus traversal.
				controlList.updateTabOrder();
			}
		});
	}

	//Zeigt alle Controls mit einer bestimmten Gruppe
	void showControlsByGroup(int group)
	{
		final int groupId = group;
		CUtil.runOnUiThread(true, uiHandler, new Action()
		{
			@Override
			public void refresh()
			{
				int count = controlList.controlCount;
				ColumnDef[] controlDefs = controlList.controls;

				for (int i = 0; i < count; i++)
				{
					// Only controls that are visible by default are shown again. Controls hidden
					// from the start stay hidden.
					if ((controlDefs[i].group != 0) && (controlDefs[i].group == groupId) &&
							(controlDefs[i].defaultVisible))
					{
						controlDefs[i].setVisible(true);
					}
				}

				controlList.updateTabOrder();
			}
		});
	}

	//Sucht ein Control nach der ID
	ColumnDef findControlById(int controlId)
	{
		// Searches this screen first, then one level of sub-screens only; returns null if not
		// found.
		int count = controlList.controlCount;
		ColumnDef[] controlDefs = controlList.controls;

		//Suche über Controls des aktuellen Screens
		for (int i = 0; i < count; i++)
		{
			if (controlDefs[i].controlId == controlId)
			{
				return controlDefs[i];
			}
		}

		//Suche über Controls aller Sub-Screens
		int sectionCount = controlList.subSectionCount;
		FormButton[] btn = controlList.subSections;

		for (int i = 0; i < sectionCount; i++)
		{
			ControlList screenList = btn[i].getControlList();
			if (screenList != null)
			{
				int subCount = screenList.controlCount;
				ColumnDef[] subDefs = screenList.controls;

				for (int j = 0; j < subCount; j++)
				{
					if (subDefs[j].controlId == controlId)
					{
						return subDefs[j];
					}
				}
			}
		}

		return null;
	}

	//Control nach der ID ändern, anschließend den ganzen Screen refreshen
	void updateControl(int controlId, int valType, boolean isHtml, int sourceId, int fontIndex, int color, ScriptCommand command)
	{
		ColumnDef control = findControlById(controlId);
		if (control != null)
		{
			control.applyAttributes(isHtml, valType, fontIndex, color);
		}
		// The screen is refreshed even when no control has the id.
		refreshScreen(getErrorState(command), sourceId, getIndex(command), controlList);
	}

	//Alle Controls auf dem Screen ändern
	void updateScreenControls(boolean isHtml, int valType, int fontIndex, int color, ControlList controlList)
	{
		int count = controlList.controlCount;
		ColumnDef[] controldefs = controlList.controls;

		for (int i = 0; i < count; i++)
		{
			controldefs[i].applyAttributes(isHtml, valType, fontIndex, color);
		}

		//Alle Controls von Sub-Screens ändern
		int sectionCount = controlList.subSectionCount;
		FormButton[] btn = controlList.subSections;

		for (int i = 0; i < sectionCount; i++)
		{
			ControlList btnScreen = btn[i].getControlList();
			if (btnScreen != null)
			{
				// Recurses through every level of nested sub-screens.
				updateScreenControls(isHtml, valType, fontIndex, color, btnScreen);
			}
		}
	}

	//Controls auf dem Screen mit einer bestimmten Gruppen-Nummer (oder ohne Gruppe) ändern
	void updateControlsByGroup(int groupNo, boolean isHtml, int valType, int fontIndex, int color, ControlList controlList)
	{
		int count = controlList.controlCount;
		ColumnDef[] controlDefs = controlList.controls;

		for (int i = 0; i < count; i++)
		{
			// Controls without a group (0) are always included. A sub-screen is entered only if
			// its own group matches or is 0.
			if ((controlDefs[i].group == groupNo) || (controlDefs[i].group == 0))
			{
				controlDefs[i].applyAttributes(isHtml, valType, fontIndex, color);
			}
		}

		//Controls von Sub-Screens der Gruppe ändern
		int sectionCount = controlList.subSectionCount;
		FormButton[] btns = controlList.subSections;

		for (int i = 0; i < sectionCount; i++)
		{
			if ((btns[i].group == groupNo) || (btns[i].group == 0))
			{
				ControlList screenList = btns[i].getControlList();
				if (screenList != null)
				{
					updateControlsByGroup(groupNo, isHtml, valType, fontIndex, color, screenList);
				}
			}
		}
	}

	//Noch nicht aktualisierte Controls des Screens (und der Sub-Screens) neu befüllen, Fehler sammeln
	void refreshScreen(CommandResult errorState, int sourceId, int umbrellaIndex, ControlList controlList)
	{
		// Refills only controls whose refreshed/filled flag is not yet set. Errors from all
		// controls are collected into one message, each indented after its line breaks, e.g.
		// "a\r\nb" becomes "a\r\n\tb".
		String errMsg = "";

		DbCursor dataCursor = new DbCursor(CDadosCarregados.mainDatabase);
		DbCursor dataSelect = new DbCursor(CDadosCarregados.mainDatabase);
		DbCursor keyCursor = new DbCursor(CDadosCarregados.attachmentDatabase);

		int ctrlCount = controlList.controlCount;
		ColumnDef[] ctrls = controlList.controls;
		int comboCount = controlList.comboBoxCount;
		FormEdit[] combos = controlList.comboBoxes;
		int listBoxCount = controlList.listBoxCount;
		FormCheckBox[] listBoxes = controlList.listBoxes;
		int radioCount = controlList.radioGroupCount;
		FormSpinner[] radios = controlList.radioGroups;
		int tableCount = controlList.tableCount;
		FormTable[] tables = controlList.tables;
		int chartCount = controlList.chartCount;
		ChartPanel[] charts = controlList.charts;
		int sectionCount = controlList.subSectionCount;
		FormButton[] subSections = controlList.subSections;
		int textBoxCount = controlList.textBoxCount;
		FormControl[] textboxes = controlList.textBoxes;

		for (int i = 0; i < comboCount; i++)
		{
			if (!combos[i].refreshed)
			{
				String msg = combos[i].refreshItems();
				if (!msg.equals(""))
				{
					// The \r\n\t replacement makes multi-line errors line up under their header.
					msg = msg.replace("\r\n", "\r\n\t");
					errMsg = errMsg + "\r\nError refreshing ComboBox(" + combos[i].name + ")!\r\n\t" + msg;
				}
				combos[i].refreshed = true;
			}
		}

		for (int i = 0; i < listBoxCount; i++)
		{
			if (!listBoxes[i].refreshed)
			{
				String s = listBoxes[i].refreshItems();
				if (!s.equals(""))
				{
					s = s.replace("\r\n", "\r\n\t");
					errMsg = errMsg + "\r\nError refreshing ListBox(" + listBoxes[i].name + ")!\r\n\t" + s;
				}
				listBoxes[i].refreshed = true;
			}
		}

		for (int i = 0; i < radioCount; i++)
		{
			if (!radios[i].refreshed)
			{
				String s = radios[i].refreshItems();
				if (!s.equals(""))
				{
					s = s.replace("\r\n", "\r\n\t");
					errMsg = errMsg + "\r\nError refreshing RadioGroup(" + radios[i].name + ")!\r\n\t" + s;
				}
				radios[i].refreshed = true;
			}
		}

		for (int i = 0; i < tableCount; i++)
		{
			if (!tables[i].refreshed)
			{
				String msg = tables[i].refreshRows(sourceId);
				if (!msg.equals(""))
				{
					msg = msg.replace("\r\n", "\r\n\t");
					errMsg = errMsg + "\r\nError refreshing Table(" + tables[i].name + ")!\r\n\t" + msg;
				}
				tables[i].refreshed = true;
			}
		}

		for (int i = 0; i < chartCount; i++)
		{
			if (!charts[i].refreshed)
			{
				String s = charts[i].refreshItems();
				if (!s.equals(""))
				{
					s = s.replace("\r\n", "\r\n\t");
					errMsg = errMsg + "\r\nError refreshing Chart(" + charts[i].name + ")!\r\n\t" + s;
				}
				charts[i].refreshed = true;
			}
		}

		for (int i = 0; i < sectionCount; i++)
		{
			ControlList btnScreen = subSections[i].getControlList();
			if (btnScreen != null)
			{
				// Sub-screens are refreshed recursively before their own section data is loaded.
				refreshScreen(errorState, sourceId, umbrellaIndex, btnScreen);
			}

			if (!subSections[i].refreshed)
			{
				// The flag is set before refreshData runs, so the section is marked even if the
				// call throws.
				subSections[i].refreshed = true;
				String msg = subSections[i].refreshData(sourceId);
				if (msg.length() != 0)
				{
					msg = msg.replace("\r\n", "\r\n\t");
					errMsg = errMsg + "\r\nError refreshing Looper(" + subSections[i].name + ")!\r\n\t" + msg;
				}
			}
		}

		//Gebundene Controls ohne Formel spaltenweise aus den Datenblöcken befüllen
		if (blockCount > 0)
		{
			int block, column, c;
			String s1;

			for (block = 0; block < blockCount; block++)
			{
				// The column counter starts again for each block. It counts every matching
				// control, even ones already filled, so each later control still lines up with its
				// own cell.
				column = 0;

				for (c = 0; c < ctrlCount; c++)
				{
					if ((!ctrls[c].dataField.equals("")) &&
							(ctrls[c].dataField.equalsIgnoreCase(bindings[block].name)) &&
							(ctrls[c].formula.equals("")))
					{
						if (ctrls[c].resizable)
						{
							column++;
						}
						else
						{
							if (bindings[block].isVisible)
							{
								s1 = CUtil.left(bindings[block].cellState, column);
								// Precision 4, 5 and 6 parse the cell as a date, a time or a
								// date-time, using the control's pattern.
								if (ctrls[c].precision == 4)
								{
									s1 = CUtil.parseDateByPattern(s1, ctrls[c].expression);
								}
								else if (ctrls[c].precision == 5)
								{
									s1 = CUtil.parseTimeByPattern(s1, ctrls[c].expression);
								}
								else if (ctrls[c].precision == 6)
								{
									s1 = CUtil.parseDateTimeByPattern(s1, ctrls[c].expression);
								}
								ctrls[c].setValue(s1);
							}
							else
							{
								ctrls[c].setValue("");
							}
							column++;
							// Here resizable marks a control as filled. The formula and expression
							// passes below skip controls with this flag, so each control gets its
							// value from one pass only.
							ctrls[c].resizable = true;
						}
					}
				}
			}
		}

		// Bound controls with a formula that were not filled by the block pass take their value
		// from a variable.
		for (int c = 0; c < ctrlCount; c++)
		{
			//Gebundene Controls mit Formel über den Variablenwert befüllen
			if ((!ctrls[c].resizable) && (!ctrls[c].dataField.equals("")) && (!ctrls[c].formula.equals("")))
			{
				String s2 = getVarValue(ctrls[c].dataField, ctrls[c].unit,
						ctrls[c].formula, ctrls[c].format);
				if (ctrls[c].precision == 4)
				{
					s2 = CUtil.parseDateByPattern(s2, ctrls[c].expression);
				}
				else if (ctrls[c].precision == 5)
				{
					s2 = CUtil.parseTimeByPattern(s2, ctrls[c].expression);
				}
				else if (ctrls[c].precision == 6)
				{
					s2 = CUtil.parseDateTimeByPattern(s2, ctrls[c].expression);
				}
				ctrls[c].setValue(s2);
				ctrls[c].resizable = true;
			}
		}

		for (int i = 0; i < textBoxCount; i++)
		{
			if (!textboxes[i].done)
			{
				// Types 3, 4 and 8 are refreshed only when enabled, and type 5 is always reset.
				// Other types stay not done.
				if ((textboxes[i].enabled) &&
						((textboxes[i].type == 3) || (textboxes[i].type == 4) || (textboxes[i].type == 8)))
				{
					textboxes[i].refresh();
					textboxes[i].done = true;
				}
				else if (textboxes[i].type == 5)
				{
					textboxes[i].reset();
					textboxes[i].done = true;
				}
			}
		}

		//Nicht gebundene Controls über ihren Ausdruck befüllen (Typ 2 numerisch)
		for (int c = 0; c < ctrlCount; c++)
		{
			// Only unbound controls with an expression are filled here; type 2 is evaluated as a
			// number.
			if ((!ctrls[c].resizable) && (!ctrls[c].format.equals("")) && (ctrls[c].dataField.equals("")))
			{
				if (ctrls[c].type == 2)
				{
					ctrls[c].setValue(CalculaExpressaoNum(ctrls[c].format, null));
				}
				else
				{
					ctrls[c].setValue(CalculaExpressaoStr(ctrls[c].format, null));
				}
				ctrls[c].resizable = true;
			}
		}

		// Any collected error sets one print command with code -2; otherwise the error state is
		// cleared.
		if (!errMsg.equals(""))
		{
			CDadosCarregados.setPrintCommand(errorState, -2, "Error refreshing controls!" + errMsg, "1.1", umbrellaIndex);
		}
		else
		{
			CDadosCarregados.clearPrintCommand(errorState);
		}

		dataCursor.close();
		dataSelect.close();
		keyCursor.close();
	}

	//Markiert die Tabelle bzw. den Sub-Screen mit der Control-ID aus dem Befehl (Syntax: CTRL(id))
	void hideControl(final ScriptCommand command)
	{
		// The command's field name is split on tokenDelimiter, and the id is read from "CTRL(id)"
		// in the first token, e.g. "CTRL(15)" gives 15. Tables are searched before sub-sections,
		// and only the first match is marked.
		int controlId = CUtil.StringToInt(CUtil.extractBetween("CTRL(", new CMyToken(getFieldName(command), tokenDelimiter).GetNextToken(), ")"));
		int count = controlList.tableCount;
		FormTable[] tables = controlList.tables;
		int i = 0;

		for (i = 0; i < count; i++)
		{
			if (tables[i].controlId == controlId)
			{
				tables[i].hidden = true;
				return;
			}
		}

		count = controlList.subSectionCount;
		FormButton[] subSections = controlList.subSections;

		for (i = 0; i < count; i++)
		{
			if (subSections[i].controlId == controlId)
			{
				subSections[i].cancelLoad = true;
				return;
			}
		}
	}
}
