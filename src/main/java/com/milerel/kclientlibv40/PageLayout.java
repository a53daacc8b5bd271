/*
 * Builds the controls of one form page from two database queries and gives the rest of the form
 * access to them. validatePageQueries reads a per-type count of the page's controls and each
 * control's definition. loadPage sizes one array per type plus the flat controls array from those
 * counts, creates each control in cursor order, and lets FormControl.loadControl fill it in. It
 * also keeps the views of the focus-taking types so linkFocusOrder can chain them. Lookups match
 * an id against tabOrder, first on this page and then, recursively, in the selected record page of
 * each section. So loadPage must run before any lookup, property change, attach or reset.
 */
package com.milerel.kclientlibv40;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.InputFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

//------------------------------------------------------------------------------
// class: PageLayout
//------------------------------------------------------------------------------

public class PageLayout
{
	/**
	 * Views of the controls of types 2, 3, 4, 6, 8, 9 and 14, in cursor order; its length is
	 * viewCount, and it is left untouched when a page has no such controls.
	 */
	View[] controlViews;		
	/**
	 * Per-type counts taken from the grouped type query; each equals the length of the matching
	 * typed array built in loadPage.
	 */
	int choiceCount = 0;		int textCount = 0;		int labelCount = 0;		int dateCount = 0;		int buttonCount = 0;
	int imageCount = 0;			int checkCount = 0;		int listCount = 0;		int spinCount = 0;		int groupCount = 0;
	int tableCount = 0;			int chartCount = 0;		int sectionCount = 0;	int frameCount = 0;		int viewCount = 0;
	/**
	 * Every control of the page in PGDFOR order; the typed arrays below hold the same objects
	 * grouped by type.
	 */
	FormControl[] controls = null;						//array of all controls
	ButtonControl[] labels = null;					CheckBoxControl[] choiceControls = null;
	TextControl[] textControls = null;	
	ComboField[] dateControls = null;					ChartControl[] spinControls = null;		
	ShapeElement[] tableControls = null;			ActionItem[] listControls = null;		AbsoluteLayoutControl[] checkControls = null;
	AnswerListField[] buttonControls = null;		BarcodeData[] groupControls = null;		RadioButtonGroup[] imageControls = null;
	ChartPanel[] chartControls = null;				LooperControl[] sections = null;		HtmlViewControl[] frameControls = null;
	/**
	 * Total number of controls once loadPage returns; every other method uses it as the loop bound
	 * over controls.
	 */
	int controlCount = 0;		boolean initialized = false;
	/**
	 * In edit mode loadPage sets this to a touch-recording AbsoluteLayout; attachView replaces it
	 * with the FormLayout and detachView clears it.
	 */
	boolean editable = false;	AbsoluteLayout layout = null;
	CMyFormDlg dialog;			LooperControl parentSection;
	
	/**
	 * Running number handed to FormControl.loadControl, one per control loaded; loadPage never
	 * resets it, so a second load continues from where the first stopped.
	 */
	int nextIndex = 0;
	/**
	 * Views the form adds to layout ahead of the controls, such as its background image.
	 */
	int addedViewCount = 0;
	
	//--------------------------------------------------------------------------
	// PageLayout constructor
	public PageLayout()
	{
	}
	
	//--------------------------------------------------------------------------
	// static Method: validatePageQueries
	// purpose: run the queries that read the control types and the control definitions of a page
	static String validatePageQueries(CMyFormDlg dialog, int pageId, DbCursor typeCursor, DbCursor controlCursor)
	{
		// Returns one row per control type on the page, with column 0 the type and column 1 how
		// many controls of that type there are; loadPage sizes its arrays from these rows.
		if (!typeCursor.execute("Select PGDTIP, Count(*) From " + dialog.dbPrefix + "MFPGD Where PGDIDJ = " + 
				dialog.formId + " And PGDPID=" + CUtil.IntToString(pageId) + " Group By PGDTIP"))
		{
			return "Error reading the controls of the page!\r\n" + typeCursor.errorMessage; 
		}		
		// Rows come back in PGDFOR ascending order, which becomes the order of controls and of the
		// focus chain; column 1 is the type read by loadPage, and the cursor is passed on whole to
		// FormControl.loadControl, so column positions matter.
		if (!controlCursor.execute("Select PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDIM1, PGDFNT, " +
				"PGDFNS, PGDFNC, PGDFNP, PGDJTF, PGDFCR, PGDBCR, PGDSTP, PGDMSK, PGDDFV, PGDMNL, PGDMXL, PGDMNV, PGDMXV, " +
				"PGDLHG, PGDIPT, PGDMND, PGDFOR, PGDTXT, PGDDSC, PGDFCE, PGDSVR, PGDSID, PGDSFD, PGDDFD, PGDTID, " +
				"PGDTFD, PGDPTH, PGDPLN, PGDNOM, PGDSHD, PGDDEC, PGDSLV, PGDEVN, PGDTOS, PGDSQA, PGDOPT, PGDCTB, " +
				"PGDCCL, PGDORB, PGDFLT, PGDLEP, PGDIDP, PGDBDR, PGDBDE, PGDTPM, PGDIM2, PGDTPC, PGDLNS, PGDIMX, " +
				"PGDIMY, PGDXP2, PGDYP2, PGDWD2, PGDHG2, PGDANE, PGDATF, PGDMKV, PGDFVR, PGDSGL, PGDADS, PGDRHT, " + 
				"PGDTPB, PGDORC, PGDERC, PGDSRB, PGDSLT, PGDDET, PGDLCR, PGDSTC, PGDELH, PGDIMW, PGDIMH, PGDITX, " +
				"PGDITY, PGDITW, PGDITH, PGDRDC, PGDCRP, PGDCRL, PGDPID, PGDLOP, PGDLOL, PGDCWP, PGDCWL, PGDCHP, " +
				"PGDCHL, PGDSFS, PGDDBP, PGDTX1, PGDTX0, PGDBDC, PGDBSH, PGDNCP, PGDNCL, PGDHTX, PGDFS2, PGDWRP, " +
				"PGDSFC, PGDSFP, PGDSBC, PGDACL From " +
				dialog.dbPrefix + "MFPGD Where PGDIDJ = " + dialog.formId + " And PGDPID=" + CUtil.IntToString(pageId) + 
				" Order By PGDFOR Asc"))
		{
			return "Error reading the controls of the page!\r\n" + controlCursor.errorMessage; 
		}
		// An empty string means both queries succeeded; callers test for it with equals("").
		return "";
	}
	//--------------------------------------------------------------------------
	// method: loadPage
	// purpose: create the controls of the page from the cursors; missing cursors are created and queried here
	String loadPage(CMyFormDlg dialog, int pageIndex, boolean editMode, DbCursor typeCursor, DbCursor controlCursor)
	{
		// Only edit mode gets a new layout; otherwise the field keeps its current value, which is
		// null on a new page.
		if (editMode)
		{	
			layout = new AbsoluteLayout(dialog)		
			{
		        @SuppressWarnings("deprecation")
				public boolean onInterceptTouchEvent(MotionEvent event)
				{
					// Records every touch passing through the layout before normal handling;
					// returning the superclass result leaves children receiving touches as usual.
					CDadosCarregados.lastMotionEvent = event;
					return super.onInterceptTouchEvent(event);
				}				
			};
		}
		this.dialog = dialog;
		this.editable = editMode;
		// A null cursor means this method creates it, queries it and frees it; a cursor supplied
		// by the caller is never freed here.
		boolean ownTypeCursor = typeCursor == null;
		boolean ownControlCursor = controlCursor == null;
		if (ownTypeCursor)
			typeCursor = new DbCursor(CDadosCarregados.mainDatabase);
		if (ownControlCursor)
			controlCursor = new DbCursor(CDadosCarregados.mainDatabase);
		String errorMessage;
		
		//run the queries unless both cursors were supplied by the caller
		if (ownTypeCursor || ownControlCursor)
		{
			errorMessage = validatePageQueries(dialog, pageIndex, typeCursor, controlCursor);
			if (!errorMessage.equals(""))
			{
				// Only the cursors this method created are freed before the error is returned.
				if (ownTypeCursor)
					typeCursor.freeTable();
				if (ownControlCursor)
					controlCursor.freeTable();
				return errorMessage;
			}
		}
		// First pass, sizing only. For example, rows (2, 3) and (5, 1) give textControls of length
		// 3, labels of length 1 and viewCount 3.
		typeCursor.moveToFirst();
		viewCount = 0;
		while (!typeCursor.isAtEnd())
		{
			int controlType = CUtil.StringToInt(typeCursor.getString(0));
			int controlCount = CUtil.StringToInt(typeCursor.getString(1));
			// Only types 2, 3, 4, 6, 8, 9 and 14 add to viewCount, the same set whose views are
			// kept in the second pass, so viewIndex cannot run past controlViews.
			switch (controlType)
			{
			case 2:		//character entry controls
				textControls = new TextControl[controlCount];
				textCount = controlCount;
				viewCount += controlCount;
				break;
			case 6:		//date entry controls
				dateControls = new ComboField[controlCount];
				dateCount = controlCount;
				viewCount += controlCount;
				break;
			case 9:
				spinControls = new ChartControl[controlCount];
				spinCount = controlCount;
				viewCount += controlCount;
				break;
			case 3:
				checkControls = new AbsoluteLayoutControl[controlCount];
				checkCount = controlCount;
				viewCount += controlCount;
				break;
			case 4:
				imageControls = new RadioButtonGroup[controlCount];
				imageCount = controlCount;
				viewCount += controlCount;
				break;
			case 1:
				choiceControls = new CheckBoxControl[controlCount];
				choiceCount = controlCount;
				break;
			case 13:
				sections = new LooperControl[controlCount];
				sectionCount = controlCount;
				break;
			case 5:
				labels = new ButtonControl[controlCount];
				labelCount = controlCount;
				break;
			case 12:
				chartControls = new ChartPanel[controlCount];
				chartCount = controlCount;
				break;
			case 10:
				tableControls = new ShapeElement[controlCount];
				tableCount = controlCount;
				break;
			case 14:
				frameControls = new HtmlViewControl[controlCount];
				frameCount = controlCount;
				viewCount += controlCount;
				break;
			case 8:
				buttonControls = new AnswerListField[controlCount];
				buttonCount = controlCount;
				viewCount += controlCount;
				break;
			case 11:
				listControls = new ActionItem[controlCount];
				listCount = controlCount;
				break;
			case 7:
				groupControls = new BarcodeData[controlCount];
				groupCount = controlCount;
				break;
			}
			typeCursor.moveNext();
		}
		// Sum of all typed counts, which sizes the flat array; with the example above this is 4.
		controlCount = choiceCount + textCount + checkCount + imageCount + labelCount + dateCount + groupCount + 
				buttonCount + spinCount + tableCount + listCount + chartCount + sectionCount + frameCount;
		controls = new FormControl[controlCount];
		//create a structure to store the control views
		if (viewCount > 0)
			controlViews = new View[viewCount];
		for (int i = 0; i < viewCount; i++)
			controlViews[i] = null;	
		// When the page holds type-14 controls, hardware acceleration is switched on for the
		// dialog window through the dialog's UI handler.
		if (frameCount > 0)
		{
			CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable()
			{									
				@SuppressLint("NewApi")
				@Override
				public void refresh()
				{
					dialog.getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
						android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED); 
				}
			});
		}
		// Reused from here on as the write position in controls; after the loop it again equals
		// the total, provided the rows match the counts.
		controlCount = 0;
		int viewIndex = 0;
		int currentType = 0;
		int typeIndex = 0;
		int controlTypeIndex = 0;
		// Next free slot for each type, indexed by type minus one, so its 14 entries cover types 1
		// to 14.
		short[] controlTypeCounts = new short[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		// Latest type-10 control seen so far in cursor order; it is passed to loadControl for
		// every control after it, and stays null until the first one.
		ShapeElement previousTable = null;
		controlCursor.moveToFirst();
		//read the control data and apply it to each control
		while (!controlCursor.isAtEnd())
		{
			currentType = CUtil.StringToInt(controlCursor.getString(1));
			// For example, type 6 maps to entry 5; if two date controls came before,
			// controlTypeIndex is 2 and this one goes in dateControls[2].
			typeIndex = (short)(currentType - 1);
			controlTypeIndex = controlTypeCounts[typeIndex];
			switch (currentType)
			{
			case 2:		//character entry controls
				textControls[controlTypeIndex] = new TextControl();
				controls[controlCount] = textControls[controlTypeIndex];
				break;
			case 6:		//date entry controls
				dateControls[controlTypeIndex] = new ComboField();
				controls[controlCount] = dateControls[controlTypeIndex];
				break;
			case 9:
				spinControls[controlTypeIndex] = new ChartControl();
				controls[controlCount] = spinControls[controlTypeIndex];
				break;
			case 3:
				checkControls[controlTypeIndex] = new AbsoluteLayoutControl();
				controls[controlCount] = checkControls[controlTypeIndex];
				break;
			case 4:
				imageControls[controlTypeIndex] = new RadioButtonGroup();
				controls[controlCount] = imageControls[controlTypeIndex];
				break;
			case 1:
				choiceControls[controlTypeIndex] = new CheckBoxControl();
				controls[controlCount] = choiceControls[controlTypeIndex];
				break;
			case 13:
				sections[controlTypeIndex] = new LooperControl();
				controls[controlCount] = sections[controlTypeIndex];
				break;
			case 5:
				labels[controlTypeIndex] = new ButtonControl();
				controls[controlCount] = labels[controlTypeIndex];
				break;
			case 12:
				chartControls[controlTypeIndex] = new ChartPanel();
				controls[controlCount] = chartControls[controlTypeIndex];
				break;
			case 10:
				tableControls[controlTypeIndex] = new ShapeElement();
				controls[controlCount] = tableControls[controlTypeIndex];
				previousTable = tableControls[controlTypeIndex];
				break;
			case 14:
				frameControls[controlTypeIndex] = new HtmlViewControl();
				controls[controlCount] = frameControls[controlTypeIndex];
				break;
			case 8:
				buttonControls[controlTypeIndex] = new AnswerListField();
				controls[controlCount] = buttonControls[controlTypeIndex];
				break;
			case 11:
				listControls[controlTypeIndex] = new ActionItem();
				controls[controlCount] = listControls[controlTypeIndex];
				break;
			case 7:
				groupControls[controlTypeIndex] = new BarcodeData();
				controls[controlCount] = groupControls[controlTypeIndex];
				break;
			}
			//load the control properties
			FormControl.loadControl(controls[controlCount], controlCursor, dialog, this, editMode, layout, nextIndex++, previousTable);
			//keep the views of the focusable controls
			if (currentType == 2 || currentType == 3 || currentType == 4 || currentType == 6 || currentType == 8 ||
					currentType == 9 || currentType == 14)
			{
				// The view is created after loadControl so it reflects the loaded properties.
				controlViews[viewIndex] = controls[controlCount].createView();
				viewIndex++;
			}
			// Advanced only after the control is stored, so the next control of the same type
			// takes the following slot.
			controlTypeCounts[typeIndex]++;
			controlCount++;
			controlCursor.moveNext();
		}
		// Own cursors are freed only after both passes, since the second pass reads controlCursor
		// to the end.
		if (ownTypeCursor)
			typeCursor.freeTable();
		if (ownControlCursor)
			controlCursor.freeTable();
		
		// The focus chain is built only in edit mode.
		if (editMode)
		{	
			linkFocusOrder();
		}
		return "";
	}
	//--------------------------------------------------------------------------
	// method: linkFocusOrder
	// purpose: chain the focus of the visible control views, the last one back to the first
	@SuppressLint("NewApi")
	public void linkFocusOrder()
	{
		// Local copy that shadows the field and holds only the non-null views that are currently
		// VISIBLE, in their original order. For example, A visible, B gone and C visible gives A,
		// C, so A moves down to C and C moves back to A.
		View[] controlViews = new View[viewCount];
		int visibleIndex = 0;
		for (int i = 0; i < viewCount; i++)
		{
			if (this.controlViews[i] != null && this.controlViews[i].getVisibility() == View.VISIBLE)
			{
				controlViews[visibleIndex] = this.controlViews[i];
				visibleIndex++;
			}
		}
		// A single visible view gets no next-focus target, so focus stays on it; with no visible
		// views the loops below do nothing.
		if (visibleIndex == 1)
		{
			controlViews[0].setNextFocusDownId(View.NO_ID);
			// setNextFocusForwardId exists only from API level 11, hence the version check.
			if (Build.VERSION.SDK_INT >= 11)
				controlViews[0].setNextFocusForwardId(View.NO_ID);
		}
		else
		{
			for (int j= 0; j < visibleIndex - 1; j++)
			{
				// An exception on one view is ignored so the rest of the chain is still linked.
				try
				{
					controlViews[j].setNextFocusDownId(controlViews[j+1].getId());
					if (Build.VERSION.SDK_INT >= 11)
						controlViews[j].setNextFocusForwardId(controlViews[j+1].getId());
				}
				catch (Exception e)
				{
					
				}
			}
			// Closes the ring by sending focus from the last visible view back to the first.
			if (visibleIndex > 1)
			{
				try
				{
					controlViews[visibleIndex-1].setNextFocusDownId(controlViews[0].getId());
					if (Build.VERSION.SDK_INT >= 11)
						controlViews[visibleIndex - 1].setNextFocusForwardId(controlViews[0].getId());
				}
				catch (Exception e)
				{
					
				}
			}
		}
	}
	
	//--------------------------------------------------------------------------
	// method: updateControls
	void updateControls()
	{
		// Resets only this page's own controls; controls inside section records are not visited.
		for (int i = 0; i < controlCount; i++)
			controls[i].reset();
	}
	
	//--------------------------------------------------------------------------
	// method: getControlValue
	String getControlValue(String id)
	{
		// The id string is parsed to an int and matched against tabOrder, including controls in
		// the selected section records; an unknown id gives an empty string.
		int controlIndex = CUtil.StringToInt(id);
		FormControl control = findControlById(controlIndex);
		if (control != null)
			return control.getText();
		return "";
	}

	//--------------------------------------------------------------------------
	// method: getControlLabel
	String getControlLabel(String id)
	{
		// Returns the control's formatText(true) result, or an empty string when no control has
		// that id.
		int controlIndex = CUtil.StringToInt(id);
		FormControl control = findControlById(controlIndex);
		if (control != null)
			return control.formatText(true);
		return "";
	}
	
	//--------------------------------------------------------------------------
	// method: getControlType
	int getControlType(String id)
	{
		// Returns 0 when no control matches the id.
		int controlIndex = CUtil.StringToInt(id);
		FormControl control = findControlById(controlIndex);
		if (control != null)
			return control.type;
		return 0;
	}

	//--------------------------------------------------------------------------
	// method: getControlIdByName		
	int getControlIdByName(String controlName)
	{
		// Names match case-insensitively, and the first match wins; the result is the matching
		// control's tabOrder, or -1 when neither this page nor any selected section record has the
		// name.
		int controlId;
		for (int i = 0; i < controlCount; i++)
		{
			if (controlName.equalsIgnoreCase(controls[i].name))
			{
				controlId = controls[i].tabOrder;
				return controlId;
			}
		}
		for (int i = 0; i < sectionCount; i++)
		{
			PageLayout page = sections[i].getSelectedRecord();
			if (page != null)
			{
				controlId = page.getControlIdByName(controlName);
				if (controlId != -1)
					return controlId;
			}
		}
		return -1;
	}
	//--------------------------------------------------------------------------
	// method: findGroupById
	public BarcodeData findGroupById(int groupId)
	{
		// Only type-7 controls are searched here, then recursively the selected record of each
		// section; null if none match.
		for (int i = 0; i < groupCount; i++)
		{
			if (groupControls[i].tabOrder == groupId)
				return groupControls[i];
		}
		for (int i = 0; i < sectionCount; i++)
		{
			PageLayout page = sections[i].getSelectedRecord();
			if (page != null)
			{
				BarcodeData group = page.findGroupById(groupId);
				if (group != null)
					return group;
			}
		}
		return null;
	}
	//--------------------------------------------------------------------------
	// method: findControlById
	FormControl findControlById(int id)
	{
		// tabOrder serves as the id, and the first match wins; nested pages are searched
		// depth-first through each section's selected record.
		for (int i = 0; i < controlCount; i++)
			if (controls[i].tabOrder == id)
				return controls[i];

		for (int i = 0; i < sectionCount; i++)
		{
			PageLayout page = sections[i].getSelectedRecord();
			if (page != null)
			{
				FormControl control = page.findControlById(id);
				if (control != null)
					return control;
			}
		}
		return null;
	}
	//--------------------------------------------------------------------------
	// method: findControlInSection
	// purpose: a negative section index searches the selected record of each section
	FormControl findControlInSection(int id, int sectionIndex)
	{
		// This page's own controls are checked first, ignoring sectionIndex.
		for (int i = 0; i < controlCount; i++)
			if (controls[i].tabOrder == id)
				return controls[i];

		// A non-negative sectionIndex picks that record in every section, but the search inside it
		// uses findControlById, so any deeper sections use their selected records.
		for (int i = 0; i < sectionCount; i++)
		{
			PageLayout page;
			if (sectionIndex < 0)
				page = sections[i].getSelectedRecord();
			else
				page = sections[i].getRecord(sectionIndex);
			if (page != null)
			{
				FormControl control = page.findControlById(id);
				if (control != null)
					return control;
			}
		}
		return null;
		
	}
	
	//--------------------------------------------------------------------------
	// method: setControlValue
	void setControlValue(int id, String value)
	{
		// An unknown id is silently ignored.
		FormControl control = findControlById(id);
		if (control != null) 
			control.setDataValue(value);
	}
	
	//--------------------------------------------------------------------------
	// method: applyControlProperty
	// purpose: apply the specified property to the control
	void applyControlProperty(int id, int propertyIndex, String value)
	{
		// Numbered property codes: only 0 to 11, 13 to 20 and 49 to 52 act, and any other index,
		// or an id with no control, changes nothing.
		FormControl control = findControlById(id);
		if (control != null)
		{
			if (propertyIndex == 0)
				control.setDataValue(value);
			else if (propertyIndex == 1)
			{
				// "1" activates and any other value deactivates; the border follows only when the
				// control uses the CUSTOM border style.
				control.setActive(value.equals("1"));
				if (control.border != null && control.borderStyle == FormControl.BorderStyle.CUSTOM)
					control.border.setActive(value.equals("1"));
			}
			else if (propertyIndex == 2)
			{
				// "1" and "3" show the control and anything else hides it; for alignment 2, which
				// is cast to TextControl, "3" also makes it read-only and any other value clears
				// that.
				if (value.equals("1") || value.equals("3"))
					control.setVisibleFlag(true);
				else
					control.setVisibleFlag(false);
				if (control.alignment == 2)
					((TextControl)control).setReadOnlyFlag(value.equals("3"));
			}
			else if (propertyIndex == 3)
			{
				// Sets the field directly, with no setter call.
				if (value.equals("1"))
					control.readOnly = true;
				else
					control.readOnly = false;
			}
			else if (propertyIndex == 4)
				control.setFormat(value);
			else if (propertyIndex == 5)
				control.setCaption(value);
			else if (propertyIndex == 6)
			{
				// When a border object exists it receives the display value instead of the
				// control.
				if (control.border != null)
					control.border.setDisplayValue(value);
				else control.setDisplayValue(value);
			}
			else if (propertyIndex == 7)
			{
				// Z order, alignment, maximum length and row height are each parsed as ints and
				// applied to the control and to its border when there is one.
				control.setZOrder(CUtil.StringToInt(value));
				if (control.border != null)
					control.border.setZOrder(CUtil.StringToInt(value));	
			}
			else if (propertyIndex == 8)
			{
				control.setAlignment(CUtil.StringToInt(value));
				if (control.border != null)
					control.border.setAlignment(CUtil.StringToInt(value));					
			}	
			else if (propertyIndex == 9)
			{
				control.setMaxLength(CUtil.StringToInt(value));
				if (control.border != null)
					control.border.setMaxLength(CUtil.StringToInt(value));
			}
			else if (propertyIndex == 10)
			{
				control.setRowHeight(CUtil.StringToInt(value));
				if (control.border != null)
					control.border.setRowHeight(CUtil.StringToInt(value));
			}
			else if (propertyIndex == 11)
			{
				// "1" gives CUSTOM style when a border object exists, activating it only if the
				// control is enabled, and STANDARD style otherwise; any other value removes the
				// border and deactivates the border object.
				if (value.equals("1"))
				{
					if (control.border != null)
					{
						if (control.enabled == true)
							control.border.setActive(true);
						control.setBorderStyle(FormControl.BorderStyle.CUSTOM);
					}
					else
						control.setBorderStyle(FormControl.BorderStyle.STANDARD);
				}
				else
				{
					control.setBorderStyle(FormControl.BorderStyle.NONE);
					if (control.border != null)
						control.border.setActive(false);
				}
			}
			else if (propertyIndex == 13) 
			{
				// Clamped to the range 0 to 99, so "150" becomes 99 and "-3" becomes 0.
				control.pageIndex = CUtil.StringToInt(value);
				if (control.pageIndex < 0)								
					control.pageIndex = 0;									
				else if (control.pageIndex > 99)								
					control.pageIndex = 99;	
				if (control.border != null)
					control.border.pageIndex = control.pageIndex;
				// Enabled only when the control is on page 0 or on the dialog's active page and
				// its enabled field is true; in every other case the control and its border are
				// disabled.
				if (control.pageIndex == dialog.activePage || control.pageIndex == 0) 
					if (control.enabled == true)
					{
						control.setEnabledFlag(true);
						if (control.border != null)
							control.border.setEnabledFlag(true);
					}
					else
					{
						control.setEnabledFlag(false);
						if (control.border != null)
							control.border.setEnabledFlag(false);
					}
				else
				{
					control.setEnabledFlag(false);
					if (control.border != null)
						control.border.setEnabledFlag(false);
				}
			}
			else if (propertyIndex == 14)
			{
				// An input mask applies only to alignment-2 controls.
				if (control.alignment == 2)
					((TextControl)control).setInputMask(value);
			}
			else if (propertyIndex == 15)
				control.setCaptionBounds(value, control.margins[0], control.margins[1], control.fontSize);
			else if (propertyIndex == 16)
			{
				// Copies both caption margins and replaces the one chosen by dialog.coordIndex,
				// which must be 0 or 1. For example, coordIndex 1 and "40" give (margins[0], 40).
				int[] positions = new int[] { control.margins[0], control.margins[1] };
				positions[dialog.coordIndex] = CUtil.StringToInt(value);
				control.setCaptionBounds(control.value, positions[0], positions[1], control.fontSize);
			}
			else if (propertyIndex == 17)
			{
				// Only the font size changes; the caption text and margins are passed through
				// unchanged.
				control.setCaptionBounds(control.value, control.margins[0], control.margins[1], CUtil.StringToInt(value));
			}
			else if (propertyIndex == 18)
			{
				// Only alignment-11 controls, cast to ActionItem, take a pressed image path.
				if (control.alignment == 11)
					((ActionItem)control).setPressedImagePath(value);
			}
			else if (propertyIndex == 19)
			{
				// Assigns the field directly, without any call to refresh the view.
				control.caption = value;
			}
			else if (propertyIndex == 20)
				control.setFontSize(CUtil.StringToInt(value));
			else if (propertyIndex == 49)
			{
				if (control.alignment == 2)
				{
					TextControl control2 = (TextControl)control;
					// A maximum length is kept only for a non-empty value on a TextControl whose
					// type is 1. The new LengthFilter replaces every existing filter on editText,
					// and any other case removes all filters; refreshInputFilter runs in both
					// cases.
					if (value.equals("") == false && control2.type == 1)
					{
						control2.hasMaxLength = true;
						control2.maxInputLength = CUtil.StringToInt(value);
						if (control2.editText != null)
						{
							InputFilter filter = new InputFilter.LengthFilter(control2.maxInputLength);
							control2.editText.setFilters(new InputFilter[] { filter });
						}
					}
					else
					{
						control2.hasMaxLength = false;
						if (control2.editText != null)
							control2.editText.setFilters(new InputFilter[0]);
					}
					control2.refreshInputFilter();
				}
			}
			else if (propertyIndex == 50)
			{
				if (control.alignment == 2)
				{
					TextControl control2 = (TextControl)control;
					// Minimum, maximum and decimal places apply only to type-2 TextControls with a
					// non-empty value; the limits are parsed as doubles, and anything else clears
					// the flag.
					if (value.equals("") == false && control2.type == 2)
					{
						control2.hasMinValue = true;
						control2.minValue = CUtil.StringToDouble(value);
					}
					else
						control2.hasMinValue = false;
					control2.refreshInputFilter();
				}
			}
			else if (propertyIndex == 51)
			{
				if (control.alignment == 2)
				{
					TextControl control2 = (TextControl)control;
					if (value.equals("") == false && control2.type == 2)
					{
						control2.hasMaxValue = true;
						control2.maxValue = CUtil.StringToDouble(value);
					}
					else
						control2.hasMaxValue = false;
					control2.refreshInputFilter();
				}
			}
			else if (propertyIndex == 52)
			{
				if (control.alignment == 2)
				{
					TextControl control2 = (TextControl)control;
					if (value.equals("") == false && control2.type == 2)
					{
						// The decimal setting is applied before the input filter is refreshed.
						control2.hasDecimalPlaces = true;
						control2.decimalPlaces = CUtil.StringToInt(value);
					}
					else
						control2.hasDecimalPlaces = false;	
					control2.applyDecimalPlaces();
					control2.refreshInputFilter();	
				}	
			}
		}
	}
	//--------------------------------------------------------------------------
	// method: attachView
	// purpose: attaches the page controls to the given layout
	boolean attachView(FormLayout layout) 
	{
		// controlIndex2 always equals i, so control i is paired with child i of the layout; this
		// relies on the layout's children being in the same order as controls.
		int controlIndex2 = 0;      
		for (int i = 0; i < controlCount; i++)
		{
			controls[i].attachView(layout, i, dialog, layout.getChildAt(controlIndex2));
			controlIndex2++;
		}
		// Links the layout back to this page and makes it the page's current layout; the method
		// always returns true.
		layout.group = this;
		this.layout = layout;
		return true;
	}
	//--------------------------------------------------------------------------
	// method: detachView
	// purpose: detaches the page controls from the layout
	boolean detachView()
	{
		for (int i = 0; i < controlCount; i++)
		{
			// isAvailable is called on each control and its result is not used; the layout
			// reference is cleared afterwards.
			controls[i].isAvailable();
		}
		layout = null;
		return true;
	}
	//--------------------------------------------------------------------------
	// method: resetControls
	void resetControls()
	{
		for (int i = 0; i < controlCount; i++)
		{
			// Stops each control with startPolling(false, ...) and pauses section records before
			// the wait below.
			controls[i].startPolling(false, "", "", 0, 0);
		}
		for (int i = 0; i < sectionCount; i++)
		{
			sections[i].pauseRecords();
		}
		//wait until every control has stopped running
		for (int i = 0; i < controlCount; i++)
			while (controls[i].running)			
				CUtil.sleepMillis(100);
	}
	//--------------------------------------------------------------------------
	// method: finishControls
	void finishControls()
	{
		// Deletes the temporary file of each type-14 control, then resumes the section records
		// paused in resetControls.
		for (int i = 0; i < frameCount; i++)
		{
			frameControls[i].deleteTempFile();
		}
		for (int i = 0; i < sectionCount; i++)
		{
			sections[i].resumeRecords();
		}
	}
}
