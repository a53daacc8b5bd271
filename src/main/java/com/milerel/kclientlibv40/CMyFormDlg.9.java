package com.milerel.kclientlibv40;

import android.app.Activity;
import android.os.Handler;
import android.text.InputFilter;
import android.view.WindowManager;

public class CMyFormDlg extends Activity {

	static final String tokenDelimiter = CDadosCarregados.startOfTextChar;
	static final String argSeparator = CDadosCarregados.endOfTransmitChar;
	boolean active;
	boolean logging;
	boolean debugMode;
	boolean adjustTop;
	boolean adjustBottom;
	boolean busy;
	volatile boolean cancelRequested;
	public int formId;
	String title;
	int errorCount;
	int backgroundColor;
	int backgroundOffsetY;
	ExpressionEvaluator calculator;
	CMyFormDlg parentForm;
	PageLayout controlList;
	String dbPrefix;
	volatile boolean layoutDone;
	Runnable pendingAction;
	double scaleFactor;
	volatile Object lock;
	volatile TempVars tempVars;
	boolean visible;
	final Handler uiHandler;
	int activePage;
	int coordIndex;
	boolean editing;
	boolean dialogLocked;
	boolean closing;
	boolean paused;
	boolean initialized;
	boolean modal;
	boolean fullScreen;
	boolean refreshing;
	public boolean keyboardVisible;
	boolean checkedState;
	boolean scrolling;
	boolean waiting;
	boolean finishing;
	boolean loading;
	boolean textEditing;

	/**
	 * Runs a set command. The field name holds, split by tokenDelimiter: the targets (split by
	 * argSeparator), the operation, the value expression, the control index (optionally as
	 * PLANE(...)) and the section. The value is evaluated here, then applied to each target on the
	 * UI thread.
	 */
	void executeSetCommand(final StateSnapshot command, final int currentIndex)
	{	String s;
        final CMyToken tokenTargets = new CMyToken(getFieldName(command), tokenDelimiter);
        final String targetList = tokenTargets.GetNextToken();
        final String operation = tokenTargets.GetNextToken();
        s = tokenTargets.GetNextToken();
        String controlIndexStr = tokenTargets.GetNextToken();
        int controlIndex;
        if (CUtil.left(controlIndexStr, 6).equalsIgnoreCase("PLANE("))
        	controlIndex = CUtil.StringToInt(CalculaExpressaoNum(CUtil.extractBetween("PLANE(", controlIndexStr, ")"), getVars(command)));
        else
        	controlIndex = CUtil.StringToInt(CalculaExpressaoNum(controlIndexStr, getVars(command)));
        int section = CUtil.StringToInt(CalculaExpressaoNum(tokenTargets.GetNextToken(), getVars(command)));

        // Evaluate operation to determine how to handle the set value
        switch (CUtil.StringToInt(operation)) {
	        // Operations not listed here (such as 21 to 48) keep the raw token text unevaluated.
	        case 0:
	        case 5:
	        	s = CalculaExpressaoStr(s, getVars(command));
	        	break;
	        case 1:
	        case 2:
	        case 3:
	        	s = CalculaExpressaoNum(s, getVars(command));
	        	break;
	        case 4:
	        case 6:
	        	s = CalculaExpressaoStr(s, getVars(command));
	        	break;
	        case 7:
	        case 8:
	        case 9:
	        case 10:
	        case 11:
	        case 12:
	        case 13:
	        	s = CalculaExpressaoNum(s, getVars(command));
	        	break;
	        case 14:
	        case 15:
	        	s = CalculaExpressaoStr(s, getVars(command));
	        	break;
	        case 16:
	        case 17:
	        	s = CalculaExpressaoNum(s, getVars(command));
	        	break;
	        case 20:
	        	s = CalculaExpressaoNum(s, getVars(command));
	        	break;
	        case 18:
	        	s = CalculaExpressaoStr(s, getVars(command));
	        	break;
	        case 19:
	        	s = CalculaExpressaoStr(s, getVars(command));
	        	break;
	        case 49:
	        case 50:
	        case 51:
	        case 52:
	        	// An empty value is kept empty rather than evaluated, so the apply step below
	        	// clears the limit for operations 49 to 52.
	        	if (!s.equals(""))
	        		s = CalculaExpressaoNum(s, getVars(command));
	        	break;
        }
        
    	final CMyToken targetTokens = new CMyToken(targetList, argSeparator);
    	final BoolResult found = new BoolResult(false);
    	final int controlId = controlIndex;
    	// The value and index are copied into finals so the UI-thread callback can capture them.
    	final String newValue = s;
    	CUtil.runOnUiThread(true, uiHandler, new Refreshable() {	@Override
    	public void refresh()
    	{	while (targetTokens.HasTokens())
    		{	found.value = false;
    			String currentTarget = targetTokens.GetNextToken();
    			if (currentTarget.equalsIgnoreCase("CURRENTCTRL"))
    			{	currentTarget = "CTRL(" + CUtil.LongToString(currentIndex) + ")";
    			}
    			else if (CUtil.left(currentTarget, 8).equalsIgnoreCase("DYN_CTRL"))
    			{	String s = currentTarget = CUtil.mid(currentTarget, 9, currentTarget.length() - 10);
    				s = CalculaExpressaoStr(s, getVars(command));
    				int id = controlList.getControlIdByName(s);
    				if (id < 0)
    					continue;
    				else
    					currentTarget = "CTRL(" + CUtil.intToString(id) + ")";
    			}

    			// page filter only applies to control-type targets
    			int formPageId = controlId;
    			// Only CTRL_TYP targets use the control index as a page filter. Every other
    			// target, and any negative index, gets -2, so the page check further down passes
    			// for every control.
    			if (!CUtil.left(currentTarget, 8).equalsIgnoreCase("CTRL_TYP"))
    				formPageId = -2;
    			if (formPageId < 0)
    				formPageId = -2;
    			
    			// FORM targets change the form itself and never reach the control search.
    			// Operations other than 1, 4, 6 and 7 to 10 are ignored for the form.
    			if (CUtil.left(currentTarget, 4).equalsIgnoreCase("FORM"))
    			{	if (operation.equals("1"))
    				{	if (newValue.equals("1"))
    					{	visible = true;
    						setVisible(visible);
    					}
    					else
    					{	visible = false;
    						setVisible(visible);
    					}
    				}
    				
    				else if (operation.equals("4"))
    				{	CMyFormDlg.this.title = newValue;
    					CMyFormDlg.this.setTitle(title);
    				}
    				
    				else if (operation.equals("6"))
    				{	backgroundColor = CUtil.parseColor(newValue);
    					applyLayout();
    				}
    				
    				else if (operation.equals("7"))
    				{	setFormGeometry(controlList.layout, 7, CUtil.StringToInt(newValue), true, 0);
    				}
    				
    				else if (operation.equals("8"))
    				{	setFormGeometry(controlList.layout, 8, CUtil.StringToInt(newValue), true, 0);
    				}
    				
    				else if (operation.equals("9"))
    				{	setFormGeometry(controlList.layout, 9, CUtil.StringToInt(newValue), true, 0);
    				}
    				
    				else if (operation.equals("10"))
    				{	setFormGeometry(controlList.layout, 10, CUtil.StringToInt(newValue), true, 0);
    				}
    				else if (operation.equals("12"))
    				{
    				}
    				
    				continue;
    			}

    			int targetId_;
    			int targetTypeId_;
    			// CTRL_TYP matches on the control's alignment and CTRL matches on tabOrder. The
    			// unused key is set to -1.
    			if (CUtil.left(currentTarget, 8).equalsIgnoreCase("CTRL_TYP"))
    			{	currentTarget = CUtil.extractBetween("CTRL_TYP(", currentTarget, ")");
    				targetTypeId_ = CUtil.StringToInt(currentTarget);
    				targetId_ = -1;
    			}
    			else
    			{	targetId_ = CUtil.StringToInt(CUtil.extractBetween("CTRL(", currentTarget, ")"));
    				targetTypeId_ = -1;
    			}

    			PageLayout currentLayout = controlList;
    			int sectionIndex = -1;
    			boolean newSection = true;
    			int rowIndex = 0;
    			while (currentLayout != null)
    			{	int controlCount = currentLayout.controlCount;
    				FormControl[] controls = currentLayout.controls;
    				for (int idx = 0; idx < controlCount; idx++)
    				{	if (controls[idx].alignment == 10 &&
    						((ShapeElement)controls[idx]).locked)
    						continue;
    					if (controls[idx].tabOrder == targetId_ || (controls[idx].alignment == targetTypeId_ && (formPageId < 0 || formPageId == controls[idx].pageIndex)))
    					{	if (operation.equals("0"))
    							controls[idx].setDataValue(newValue);
    						else if (operation.equals("1"))
    						{	controls[idx].setActive(newValue.equals("1"));
    							if (controls[idx].border != null)
									if (controls[idx].borderStyle == FormControl.BorderStyle.CUSTOM)
										controls[idx].border.setActive(newValue.equals("1"));
    						}
    						else if (operation.equals("2"))
    						{	if (newValue.equals("1") || newValue.equals("3"))
    								controls[idx].setVisibleFlag(true);
    							else
    								controls[idx].setVisibleFlag(false);
    							// For text controls (alignment 2), value "3" also turns on
    							// alternate visibility. Both "1" and "3" make the control visible.
    							if (controls[idx].alignment == 2)
    								((TextControl)controls[idx]).setAlternateVisible(newValue.equals("3"));
    						}
    						else if (operation.equals("3"))
    						{	if (newValue.equals("1"))
    								controls[idx].readOnly = true;
    							else
    								controls[idx].readOnly = false;
    						}
    						else if (operation.equals("4"))
    						{	controls[idx].setFormat(newValue);
    						}
    						else if (operation.equals("5"))
    						{	controls[idx].setCaption(newValue);
    						}
    						else if (operation.equals("6"))
    						{	if (controls[idx].border != null)
    								controls[idx].border.setDisplayValue(newValue);
    							else
    								controls[idx].setDisplayValue(newValue);
    						}
    						else if (operation.equals("7"))
    						{	controls[idx].setZOrder(CUtil.StringToInt(newValue));
    							if (controls[idx].border != null)
    								controls[idx].border.setZOrder(CUtil.StringToInt(newValue));
    						}
    						else if (operation.equals("8"))
    						{	controls[idx].setAlignment(CUtil.StringToInt(newValue));
    							if (controls[idx].border != null)
    								controls[idx].border.setAlignment(CUtil.StringToInt(newValue));
    						}
    						else if (operation.equals("9"))
    						{	controls[idx].setMaxLength(CUtil.StringToInt(newValue));
    							if (controls[idx].border != null)
    								controls[idx].border.setMaxLength(CUtil.StringToInt(newValue));
    						}
    						else if (operation.equals("10"))
    						{	controls[idx].setRowHeight2(CUtil.StringToInt(newValue));
    							if (controls[idx].border != null)
    								controls[idx].border.setRowHeight2(CUtil.StringToInt(newValue));
    						}
    						else if (operation.equals("11"))
    						{	if (newValue.equals("1"))
    							{	if (controls[idx].border != null)
    								{	if (controls[idx].enabled)
    										controls[idx].border.setActive(true);
    									// Switching the border on uses the custom style only when
    									// a border object exists, and enables it only for an
    									// enabled control. The display value is then reset to
    									// "-1".
    									controls[idx].setBorderStyle(FormControl.BorderStyle.CUSTOM);
    									controls[idx].setDisplayValue("-1");
    								}
    								else
    									controls[idx].setBorderStyle(FormControl.BorderStyle.STANDARD);
    							}
    							else
    							{	controls[idx].setBorderStyle(FormControl.BorderStyle.NONE);
    								if (controls[idx].border != null)
    								{	controls[idx].border.setActive(false);
    									// Turning the border off moves the border's fill colour
    									// onto the control itself.
    									controls[idx].setDisplayValue(controls[idx].border.fillColor);
    								}
    							}
    						}
    						else if (operation.equals("13"))
    						{	controls[idx].pageIndex = CUtil.StringToInt(newValue);
    							// Page numbers are clamped to 0..99. For example, 150 becomes 99
    							// and -3 becomes 0.
    							if (controls[idx].pageIndex < 0)
    								controls[idx].pageIndex = 0;
    							else if (controls[idx].pageIndex > 99)
    								controls[idx].pageIndex = 99;
    							if (controls[idx].border != null)
    								controls[idx].border.pageIndex = controls[idx].pageIndex;
    							// A control stays enabled only if it was enabled and sits on the
    							// active page or on page 0, which is shown on every page. Its
    							// border follows the same flag.
    							if ((controls[idx].pageIndex != activePage && controls[idx].pageIndex != 0) || !controls[idx].enabled)
    							{	controls[idx].setEnabledFlag(false);
    								if (controls[idx].border != null)
    									controls[idx].border.setEnabledFlag(false);
    							}
    							else
    							{	controls[idx].setEnabledFlag(true);
    								if (controls[idx].border != null)
    									controls[idx].border.setEnabledFlag(true);
    							}
    						}
    						else if (operation.equals("14"))
    						{	if (controls[idx].alignment == 2)
    							{	TextControl d = (TextControl)controls[idx];
    								d.setMaskFormat(newValue);
    							}
    						}
    						else if (operation.equals("15"))
    						{	controls[idx].setCaptionBounds(newValue, controls[idx].margins[0], controls[idx].margins[1], controls[idx].fontSize);
    						}
    						else if (operation.equals("16"))
    						{	int temp[] = {controls[idx].margins[0], controls[idx].margins[1]};
    							// coordIndex chooses which of the two margins the new value
    							// replaces. The other margin is kept.
    							temp[coordIndex] = CUtil.StringToInt(newValue);
    							controls[idx].setCaptionBounds(controls[idx].value, temp[0], temp[1], controls[idx].fontSize);
    						}
    						else if (operation.equals("17"))
    						{	controls[idx].setCaptionBounds(controls[idx].value, controls[idx].margins[0], controls[idx].margins[1], CUtil.StringToInt(newValue));
    						}
    						else if (operation.equals("18"))
    						{	if (controls[idx].alignment == 11)
    							{	ActionItem ai = (ActionItem)controls[idx];
    								ai.setPressedImagePath(newValue);
    							}
    						}
    						else if (operation.equals("19"))
    						{	controls[idx].caption = newValue;
    						}
    						else if (operation.equals("20"))
    						{	controls[idx].setFontSize(CUtil.StringToInt(newValue));
    						}
    						else if (operation.equals("49"))
    						{	if (controls[idx].alignment == 2)
    							{	TextControl t = (TextControl)controls[idx];
    								// The length limit applies only to dataType 1. Any other type,
    								// or an empty value, removes the limit and every input filter.
    								if (!newValue.equals("") && t.dataType == 1)
    								{	t.hasMaxLength = true;
    									t.maxLength = CUtil.StringToInt(newValue);
    									if (t.editText != null)
    									{	InputFilter.LengthFilter filter = new InputFilter.LengthFilter(t.maxLength);
    										t.editText.setFilters(new InputFilter[] { filter });
    									}
    								}
    								else
    								{	t.hasMaxLength = false;
    									if (t.editText != null)
    										t.editText.setFilters(new InputFilter[0]);
    								}
    								t.applyMask();
    							}
    						}
    						else if (operation.equals("50"))
    						{	if (controls[idx].alignment == 2)
    							{	TextControl t = (TextControl)controls[idx];
    								if (!newValue.equals("") && t.dataType == 2)
    								{	t.hasMinValue = true;
    									t.minValue = CUtil.StringToDouble(newValue);
    								}
    								else
    									t.hasMinValue = false;
    								t.applyMask();
    							}
    						}
    						else if (operation.equals("51"))
    						{	if (controls[idx].alignment == 2)
    							{	TextControl t = (TextControl)controls[idx];
    								if (!newValue.equals("") && t.dataType == 2)
    								{	t.hasMaxValue = true;
    									t.maxValue = CUtil.StringToDouble(newValue);
    								}
    								else
    									t.hasMaxValue = false;
    								t.applyMask();
    							}
    						}
    						else if (operation.equals("52"))
    						{	if (controls[idx].alignment == 2)
    							{	TextControl t = (TextControl)controls[idx];
    								if (!newValue.equals("") && t.dataType == 2)
    								{	t.hasDecimalPlaces = true;
    									t.decimalPlaces = CUtil.StringToInt(newValue);
    								}
    								else
    									t.hasDecimalPlaces = false;
    								// Decimal places are applied before the mask so the mask sees
    								// the new precision.
    								t.applyDecimalPlaces();
    								t.applyMask();
    							}
    						}
    						// A CTRL target stops scanning the current layout after its first
    						// match. The walk over later layouts still runs. CTRL_TYP targets keep
    						// going so every control of that type is updated.
    						if (controls[idx].tabOrder == targetId_)
    						{	found.value = true;
    							break;
    						}
    					}
    				}
    				
    				// move on to the next sub-layout: all rows of every section, or only the requested one
    				if (section < 0)
    				{	while (sectionIndex < controlList.sectionCount)
    				{	if (newSection)
    				{	sectionIndex++;
    				currentLayout = null;
    				rowIndex = -1;
    				newSection = false;
    				}
    				else
    				{	rowIndex++;
    					currentLayout = controlList.sections[sectionIndex].getSubLayout(rowIndex);
    					if (currentLayout != null)
    						break;
    					else
    						newSection = true;
    				}
    				}
    				}
    				else
    				{	for (sectionIndex++,currentLayout=null;
    				sectionIndex < controlList.sectionCount;
    				sectionIndex++)
    				{	if (section > 0)
    					currentLayout = controlList.sections[sectionIndex].getSubLayout(section-1);
    				else
    					currentLayout = controlList.sections[sectionIndex].getMainLayout();
    				if (currentLayout != null)
    					break;
    				}
    				}
    			}
    		}
    	}}
    	);
	}

	/**
	 * Runs a get command. The tokens give the target, the operation, the field that receives the
	 * result and the row. The value is read on the UI thread and written with SetTarget.
	 */
	void executeGetCommand(final StateSnapshot command, final int currentIndex)
	{	String s;
		final CMyToken tokenTargets = new CMyToken(getFieldName(command), tokenDelimiter);
		final String target = tokenTargets.GetNextToken();
		final String operation = tokenTargets.GetNextToken();
		final String targetField = tokenTargets.GetNextToken();
		final String targetName;
		if (target.equalsIgnoreCase("CURRENTCTRL"))
			targetName = "CTRL(" + CUtil.LongToString(currentIndex) + ")";
		else if (CUtil.left(target, 8).equalsIgnoreCase("DYN_CTRL"))
		{	s = CUtil.mid(target, 9, target.length() - 10);
			s = CalculaExpressaoStr(s, getVars(command));
			int cid = controlList.getControlIdByName(s);
			// An unknown dynamic control name returns without writing the target field.
			if (cid < 0)
				return;
			else
				targetName = "CTRL(" + CUtil.intToString(cid) + ")";
		}
		else
			targetName = target;	// CTRL ou FORM
		String targetSection = tokenTargets.GetNextToken();
		final int rowNo = CUtil.StringToInt(CalculaExpressaoNum(targetSection, getVars(command)));
		// isText tells SetTarget whether the result is stored as text or as a number. Unknown
		// operations default to text.
		final boolean isText;
		switch (CUtil.StringToInt(operation)) {
			case 0:
				isText = true;
				break;
			case 1:
			case 2:
			case 3:
				isText = false;
				break;
			case 4:
				isText = true;
				break;
			case 5:
				isText = true;
				break;
			case 6:
				isText = true;
				break;
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 13:
				isText = false;
				break;
			case 14:
				isText = true;
				break;
			case 15:
				isText = true;
				break;
			case 16:
			case 17:
				isText = false;
				break;
			case 18:
				isText = true;
				break;
			case 19:
				isText = true;
				break;
			case 20:
               isText = false;
               break;
			case 49:
			case 50:
			case 51:
			case 52:
				isText = true;
				break;
			default:
				isText = true;
		}
		
		CUtil.runOnUiThread(true, uiHandler, new Refreshable() {	@Override
		public void refresh()
		{	String s = "";
			if (CUtil.left(targetName, 4).equalsIgnoreCase("FORM"))
			{	if (operation.equals("1"))
			{	if (visible)
			s = "1";
			else
				s = "2";
			}
			else if (operation.equals("6"))
				s = CUtil.colorToString(backgroundColor);
			else if (operation.equals("7"))
				{	WindowManager.LayoutParams lp = (WindowManager.LayoutParams) getWindow().getDecorView().getLayoutParams();
				int l = toFormUnits(lp.x, 1);
				s = CUtil.intToString(l);
				}
			else if (operation.equals("8"))
				{	WindowManager.LayoutParams lp = (WindowManager.LayoutParams) getWindow().getDecorView().getLayoutParams();
				int l = toFormUnits(lp.y, 2);
				s = CUtil.intToString(l);
				}
			else if (operation.equals("9"))
				{	WindowManager.LayoutParams lp = (WindowManager.LayoutParams) getWindow().getDecorView().getLayoutParams();
				int l = toFormUnits(lp.width, 1);
				s = CUtil.intToString(l);
				}
			else if (operation.equals("10"))
				{	WindowManager.LayoutParams lp = (WindowManager.LayoutParams) getWindow().getDecorView().getLayoutParams();
				int l = toFormUnits(lp.height, 2);
				s = CUtil.intToString(l);
				}
			// FORM operations not handled above write an empty string.
			SetTarget(targetField, s, true, isText, getVars(command));
			return;
			}
			
			int controlIndex = CUtil.StringToInt(CUtil.extractBetween("CTRL(", targetName, ")"));
			// Row numbers are passed one lower, so row 1 maps to index 0, mirroring the set
			// command's section n to sub-layout n-1.
			FormControl c = controlList.findControlInSection(controlIndex, rowNo-1);
			// If no control is found, the target field is left unchanged.
			if (c == null)
				return;
			
			if (operation.equals("0"))
			{	s = c.getText2();
			}
			else if (operation.equals("1"))
			{	if (c.enabled)
				s = "1";
			else
				s = "2";
			}
			else if (operation.equals("2"))
			{	if (c.visible)
			{	s = "1";
				// A visible text control with alternate visibility reports "3", matching the value
				// the set command accepts.
				if (c.alignment == 2 && ((TextControl)c).alternateVisible)
					s = "3";
			}
			else
				s = "2";
			}
			else if (operation.equals("3"))
			{	if (c.readOnly)
				s = "1";
			else
				s = "2";
			}
			else if (operation.equals("4"))
			{	s = c.getCaption();
			}
			else if (operation.equals("5"))
			{	s = c.borderColor;
			}
			else if (operation.equals("6"))
			{	if (c.border != null)
				s = c.border.fillColor;
			else
				s = c.fillColor;
			}
			else if (operation.equals("7"))
			{	s = CUtil.intToString(c.getSelectionStart());
			}
			else if (operation.equals("8"))
			{	s = CUtil.intToString(c.getSelectionEnd());
			}
			else if (operation.equals("9"))
			{
				s = CUtil.intToString(c.getMaxLength());
			}
			else if (operation.equals("10"))
			{	s = CUtil.intToString(c.getRowHeight());
			}
			else if (operation.equals("11"))
			{	if (c.borderStyle == FormControl.BorderStyle.STANDARD || c.borderStyle == FormControl.BorderStyle.CUSTOM)
				s = "1";
			else
				s = "2";
			}
			else if (operation.equals("13"))
			{	s = CUtil.intToString(c.pageIndex);
			}
			else if (operation.equals("14"))
			{	if (c.alignment == 2)
			s = ((TextControl)c).getMaskFormat();
			else
				s = "";
			}
			else if (operation.equals("15"))
			{	s = c.value;
			}
			else if (operation.equals("16"))
			{	s = CUtil.intToString(c.margins[coordIndex]);
			}
			else if (operation.equals("17"))
			{	s = CUtil.intToString(c.fontSize);
			}
			else if (operation.equals("18"))
			{	if (c.alignment == 11)
				s = ((ActionItem)c).pressedImagePath;
			else
				s = "";
			}
			else if (operation.equals("19"))
			{	s = c.caption;
			}
			else if (operation.equals("20"))
				s = CUtil.intToString(c.colIndex);
			else if (operation.equals("49"))
			{	if (c.alignment == 2)
				{	TextControl t = (TextControl)c;
					if (t.hasMaxLength)
						s = CUtil.intToString(t.maxLength);
					else
						s = "";
				}
			else
				s = "";
			}
			else if (operation.equals("50"))
			{	if (c.alignment == 2)
				{	TextControl t = (TextControl)c;
					if (t.hasMinValue)
						s = CUtil.DoubleToString(t.minValue, 30, 10);
					else
						s = "";
				}
			else
				s = "";
			}
			else if (operation.equals("51"))
			{	if (c.alignment == 2)
				{	TextControl t = (TextControl)c;
					if (t.hasMaxValue)
						s = CUtil.DoubleToString(t.maxValue, 30, 10);
					else
						s = "";
				}
			else
				s = "";
			}
			else if (operation.equals("52"))
			{	if (c.alignment == 2)
				{	TextControl t = (TextControl)c;
					if (t.hasDecimalPlaces)
						s = CUtil.intToString(t.decimalPlaces);
					else
						s = "";
				}
			else
				s = "";
			}
			SetTarget(targetField, s, true, isText, getVars(command));
		}}
		);
	}

}
