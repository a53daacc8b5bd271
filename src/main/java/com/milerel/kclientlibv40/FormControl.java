package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AbsoluteLayout;

public abstract class FormControl {


	public static enum WrapMode {
		NONE,
		WRAP,
	}
	
	
	public static enum BorderStyle {
		NONE,
		STANDARD,
		CUSTOM,
	}

	
	public String name;  
	public CMyFormDlg dialog;
	public PageLayout page;
	public boolean enabled = true;
	public int tabOrder;
	public int pageIndex;
	public IntRect[] bounds;
	public String caption = "", value;
	public int colIndex;
	public boolean visible = true;
	public boolean defaultVisible = true;
	protected BorderStyle borderStyle = BorderStyle.NONE;
	public ShapeElement border = null; 
	public String fillColor = "255255255", borderColor = "000000000";
	public String[] texts = new String[2]; 
	public int delay, retryCount;
	public volatile boolean stopped, running = false, restartRequested;
	public int type = 1;
	public boolean readOnly = false;
	public int alignment = 0;
	public boolean resizable = true, focusable = true, selectable = false, multiline = false;
	public int maxLength = -1;
	public int[] margins = new int[2];
	public String format = "";
	public int startPos = -1, endPos = -1;
	public String link = "", script = "", expression = "";
	public int precision = -1;
	public String unit = "", formula = "";
	public int fontSize;
	protected String hint = "", label = "";
	public String dataField = "";

	
	public final String formatText(boolean fixCase) 
	{
		String str = getText();
		
		str = str.replace("'", "''");
		
		if (type != 2) {
			if (fixCase)
				str = "'" + str + "'";
		}
		else {
			if (str.equals(""))
				str = "0";
		}
		
		return str;
	}
	
	
	public abstract void refresh();

	
	public abstract void reset();

	
	public abstract View createView();

	
	public abstract boolean attachView(AbsoluteLayout layout, int zIndex, Context context, View viewRef);

	
	public abstract void setZOrder(int zIndex);
	
	
	public abstract void setEnabledFlag(boolean enabledFlag);
	
	
	public final void applyState(boolean keepScrolling, int wrapMode, int multiFlag, int dragFlag)
	{
		if (keepScrolling) 
			resizable = false;
		
		if (wrapMode == 1) {
            focusable = false;
            multiline = multiFlag == 1;
            selectable = dragFlag == 1;
		}				
		else if (wrapMode == 3) {
			
			int repeatCount;
			
			repeatCount = getRepeatCount();
			if (repeatCount <= 0) {
                focusable = false;
                multiline = multiFlag == 1;
                selectable = dragFlag == 1;
            }
			
		}
		
	}

	
	public abstract void setPattern(String pattern);
	
	
	public abstract void setFormat(String formatMask);
	
	
	public static BorderStyle borderStyleFromCode(int code)
	{
		BorderStyle style;

		if (code == 1)
			style = BorderStyle.STANDARD;
		else if (code == 2)
			style = BorderStyle.CUSTOM;
		else
			style = BorderStyle.NONE;
		
		return style;
	}
	

	public static WrapMode wrapModeFromCode(int code)
	{
		WrapMode mode;

		if (code == 1)
			mode = WrapMode.WRAP;
		else
			mode = WrapMode.NONE;
		
		return mode;
	}
	

	public abstract void setBorderStyle(BorderStyle value);

	
	public final void setActive(boolean active)
	{
		this.enabled = active;
		
		if (this.enabled && (this.pageIndex == dialog.activePage || this.pageIndex == 0))
			setEnabledFlag(true);
		else
			setEnabledFlag(false);
	}
	
	
	/**
	 	Sempre executada em thread de background.
	 */
	private final void runPolling()
	{
		running = true;
		final String origFillColor = fillColor;
		restartRequested = false;
		
		IntHolder pollIndex = new IntHolder(0); 
		int count = 0;
		
		while (!stopped) {
			CUtil.runOnUiThread(false, dialog.uiHandler, new Refreshable() {
				@Override
				public void refresh() {
					
					FormControl.this.setDisplayValue(texts[pollIndex.value]);
					
				}});
			
			count++;
			CUtil.sleepMillis(delay);
			
			if (restartRequested) {
				restartRequested = false;
				count = 0;
			}
			
			if (retryCount > 0 && count >= retryCount) 
				break;
			// alterna entre os dois textos
			pollIndex.value++;
			if (pollIndex.value > 1)
				pollIndex.value = 0;
		}

		CUtil.runOnUiThread(false, dialog.uiHandler, new Refreshable() {
			@Override
			public void refresh() {
				
				FormControl.this.setDisplayValue(origFillColor);
		        
			}});
		
		synchronized (this) {
			if (restartRequested && !stopped) {
				restartRequested = false;
				CDadosCarregados.threadPool.execute(new Runnable() {
					@Override
					public void run() {
						
						runPolling();
						
					}});
			}
			else
				running = false;
		}
	}

	
	public final void startPolling(boolean startNow, String firstValue, String secondValue, int pollDelay, int maxRetries)
	{
		if (startNow) {
			
			texts[0] = firstValue;
		    texts[1] = secondValue;
		    delay = pollDelay;
		    retryCount = maxRetries;
		    if (retryCount <= 0)
		    	retryCount = -1;
		    stopped = false;
		    
		    synchronized (this) {
		    if (running) // evita criar duas threads para o mesmo controle
		    	restartRequested = true;
		    else {
			    running = true;
			    CDadosCarregados.threadPool.execute(new Runnable() {
			        @Override
			        public void run() {
			            
			        	runPolling();
			        	
			        }});
			    
		    }
		    }
		    
		}
		else
			stopped = true;
	}

	
	public abstract String getText();
	
	
	public abstract void setCaption(String caption);

	
	public final void setCaptionBounds(String caption, int x, int y, int fontSize) 
	{
		this.value = caption;
		this.margins[0] = x;
		this.margins[1] = y;
		this.fontSize = fontSize;
		
		refresh();
	}
	
	
	public abstract void setDataValue(String dataValue);

	
	public abstract void setDisplayValue(String displayValue);

	
	public abstract void setVisibleFlag(boolean visible);

	
	public abstract void setAlignment(int alignment);

	
	public abstract void setFontSize(int sizeInDots);

	
	public abstract String getDisplayText();

	
	public abstract int getMaxLength();
	
	
	public abstract void setMaxLength(int maxLength);

	
	public abstract int getRowHeight();

	
	public abstract void setRowHeight(int rowHeight);

	
	public abstract int getSelectionStart();

	
	public abstract int getSelectionEnd();

	
	public abstract int getRepeatCount();
	
	
	public final void computeSpacing(IntHolder hSpacing, IntHolder vSpacing)
	{
		int screenIndex, len1, len2;
		
		if (borderStyle != BorderStyle.CUSTOM || border == null)
			return;

		screenIndex = dialog.coordIndex;
		
		if (border.shape == 4) {
			
			if (dialog.scaleValueAt(bounds[screenIndex].getWidth(), 1) > dialog.scaleValueAt(bounds[screenIndex].getHeight(), 2)) {
				
				len1 = (dialog.scaleValueAt(bounds[screenIndex].getWidth(), 1) - dialog.scaleValueAt(bounds[screenIndex].getHeight(), 2)) / 2;
				len2 = dialog.scaleValueAt(bounds[screenIndex].getHeight(), 2) / 2 - dialog.inverseScaleCurrent(border.thickness);
				if (len2 <= 0)
					len2 = 0;
				else 
					len2 = (int)((double)len2 - Math.sqrt((double)len2 * (double)len2 / 2.0)) + dialog.inverseScaleCurrent(border.thickness);

				hSpacing.value = len1 + len2;
				vSpacing.value = len2;
			}
			else { // a altura é maior ou igual à largura
				
				len1 = (dialog.scaleValueAt(bounds[screenIndex].getHeight(), 2) - dialog.scaleValueAt(bounds[screenIndex].getWidth(), 1)) / 2;
				len2 = dialog.scaleValueAt(bounds[screenIndex].getWidth(), 1) / 2 - dialog.inverseScaleCurrent(border.thickness);
				if (len2 <= 0)
					len2 = 0;
				else 
					len2 = (int)((double)len2 - Math.sqrt((double)len2 * (double)len2 / 2.0)) + dialog.inverseScaleCurrent(border.thickness);

				hSpacing.value = len2;
				vSpacing.value = len1 + len2;
			}
			
			hSpacing.value++;
			vSpacing.value++;
			
			if (hSpacing.value > 0 && hSpacing.value * 2 > dialog.scaleValueAt(bounds[screenIndex].getWidth(), 1)) 
				hSpacing.value = dialog.scaleValueAt(bounds[screenIndex].getWidth(), 1) / 2;
			if (vSpacing.value > 0 && vSpacing.value * 2 > dialog.scaleValueAt(bounds[screenIndex].getHeight(), 2)) 
				vSpacing.value = dialog.scaleValueAt(bounds[screenIndex].getHeight(), 2) / 2;
			
		}
		else {
			
			hSpacing.value = dialog.inverseScaleCurrent(border.thickness);
			if (border.rounded) 
				hSpacing.value = Math.max(hSpacing.value, dialog.inverseScaleCurrent(border.cornerRadii[screenIndex]));
			vSpacing.value = dialog.inverseScaleCurrent(border.thickness);

			if (hSpacing.value > 0 && hSpacing.value * 2 > dialog.scaleValueAt(bounds[screenIndex].getWidth(), 1)) 
				hSpacing.value = dialog.scaleValueAt(bounds[screenIndex].getWidth(), 1) / 2;
			if (vSpacing.value > 0 && vSpacing.value * 2 > dialog.scaleValueAt(bounds[screenIndex].getHeight(), 2)) 
				vSpacing.value = dialog.scaleValueAt(bounds[screenIndex].getHeight(), 2) / 2;
			
		}
		
	}

	
	public abstract boolean isAvailable();
	
	
	public static final void loadControl(FormControl ctrl, DbCursor cursor, CMyFormDlg dialog, PageLayout page, boolean create, 
			AbsoluteLayout layout, int index, ShapeElement tempBorder)
	{
		int clsId, left, top, width, height, left2, top2, width2, height2;
		IntHolder dotsPerUnit = new IntHolder(0);
		StringHolder parsedExpr = new StringHolder("");
		
		clsId = CUtil.StringToInt(cursor.getString(1));
		
		ctrl.name = cursor.getString(38);
		ctrl.dialog = dialog;
		ctrl.page = page;
		ctrl.tabOrder = CUtil.StringToInt(cursor.getString(0));
		
		left = CUtil.StringToInt(cursor.getString(2));
		top = CUtil.StringToInt(cursor.getString(3));
		width = CUtil.StringToInt(cursor.getString(4));
		height = CUtil.StringToInt(cursor.getString(5));
		left2 = CUtil.StringToInt(cursor.getString(60));
		top2 = CUtil.StringToInt(cursor.getString(61));
		width2 = CUtil.StringToInt(cursor.getString(62));
		height2 = CUtil.StringToInt(cursor.getString(63));
		
		ctrl.bounds[0].setBounds(left, top, left + width, top + height);
		
		if (CDadosCarregados.zoomLevel == 1 || CDadosCarregados.zoomLevel == 2) {
			
			ctrl.bounds[1].setBounds(dialog.scaleX(left), dialog.scaleY(top), 
					dialog.scaleX(left + width), dialog.scaleY(top + height));
			ctrl.setCaptionBounds(cursor.getString(9), CUtil.StringToInt(cursor.getString(10)), dialog.scaleY(CUtil.StringToInt(cursor.getString(10))), CUtil.StringToInt(cursor.getString(12)));
		
		}
		else if (CDadosCarregados.zoomLevel == 3) {
			
			ctrl.bounds[1].setBounds(left2, top2, left2 + width2, top2 + height2);
			ctrl.setCaptionBounds(cursor.getString(9), CUtil.StringToInt(cursor.getString(10)), CUtil.StringToInt(cursor.getString(105)), CUtil.StringToInt(cursor.getString(12)));
		
		}
		else {
			
			ctrl.setCaptionBounds(cursor.getString(9), CUtil.StringToInt(cursor.getString(10)), CUtil.StringToInt(cursor.getString(10)), CUtil.StringToInt(cursor.getString(12)));
		}
		
		ctrl.pageIndex = CUtil.StringToInt(cursor.getString(37));
		ctrl.defaultVisible = CUtil.StringToInt(cursor.getString(6)) == 1;
		if (ctrl.pageIndex > dialog.lastPlane)
			dialog.lastPlane = ctrl.pageIndex;
		
		ctrl.setPattern(cursor.getString(42));
		ctrl.setDisplayValue(cursor.getString(15));
		
		ctrl.setBorderStyle(borderStyleFromCode(CUtil.StringToInt(cursor.getString(52))));
		if (ctrl.borderStyle == BorderStyle.CUSTOM) {
			
			ctrl.border = tempBorder;
			if (tempBorder != null)
				tempBorder.locked = true;
				
		}
		else 
			ctrl.border = null;
		
		ctrl.setFontSize(CUtil.StringToInt(cursor.getString(13)));
		
		switch (clsId) {
			case 1: 
				CheckBoxControl checkCtrl;
				
				checkCtrl = (CheckBoxControl)ctrl;
				
				checkCtrl.setActive(CUtil.StringToInt(cursor.getString(6)) == 1);
				checkCtrl.setWrapMode(wrapModeFromCode(CUtil.StringToInt(cursor.getString(106))));
				checkCtrl.setCaption(cursor.getString(11));
				checkCtrl.setFormat(cursor.getString(27));
				checkCtrl.setVisibleFlag(CUtil.StringToInt(cursor.getString(7)) != 0);
				if (create) 
					checkCtrl.attachView(layout, index, dialog, null); 
				break;
				
			case 2:
				TextControl txtCtrl;
				
				txtCtrl = (TextControl)ctrl;
				
				txtCtrl.type = CUtil.StringToInt(cursor.getString(24));
				txtCtrl.numericOnly = (CUtil.StringToInt(cursor.getString(16)) == 1);
				if (txtCtrl.type == 2) {
					
					txtCtrl.useMask = (CUtil.StringToInt(cursor.getString(64)) != 0);
					if (cursor.getString(40).equals("")) 
						txtCtrl.hasDecimalPlaces = false;
					else {
						 txtCtrl.hasDecimalPlaces = true;
						 txtCtrl.decimalPlaces = CUtil.StringToInt(cursor.getString(40));
					}
					
				}
				
				txtCtrl.setActive(CUtil.StringToInt(cursor.getString(6)) == 1);
				boolean oldEnabled = txtCtrl.changeEnabled;
				txtCtrl.changeEnabled = false; // desativado durante a carga
				txtCtrl.mask = cursor.getString(17);
				txtCtrl.inputFormat = cursor.getString(66);
				txtCtrl.emptyText = cursor.getString(29);
				txtCtrl.resizable = true;
				txtCtrl.readOnly = (CUtil.StringToInt(cursor.getString(25)) == 1);
				txtCtrl.passwordMode = (CUtil.StringToInt(cursor.getString(65)) == 1);
				txtCtrl.setVisibleFlag(!cursor.getString(7).equals("0"));
				txtCtrl.setMultiline(cursor.getString(7).equals("2"));
				if (!cursor.getString(20).equals("") && txtCtrl.type == 1) {
					
					txtCtrl.hasMaxLength = true;
					txtCtrl.maxInputLength = CUtil.StringToInt(cursor.getString(20));
					
				}
				else 
					txtCtrl.hasMaxLength = false;
				if (!cursor.getString(21).equals("") && txtCtrl.type == 2) {
					
					txtCtrl.hasMinValue = true;
					txtCtrl.minValue = CUtil.StringToDouble(cursor.getString(21));
					
				}
				else 
					txtCtrl.hasMinValue = false;
				if (!cursor.getString(22).equals("") && txtCtrl.type == 2) {
					
					txtCtrl.hasMaxValue = true;
					txtCtrl.maxValue = CUtil.StringToDouble(cursor.getString(22));
					
				}
				else
					txtCtrl.hasMaxValue = false;
				txtCtrl.dataField = cursor.getString(31);
				txtCtrl.formula = cursor.getString(32);
				txtCtrl.unit = cursor.getString(33);
				dialog.readColumnType(txtCtrl.dataField, txtCtrl.unit, dotsPerUnit, parsedExpr);
				txtCtrl.precision = dotsPerUnit.value;
				txtCtrl.expression = parsedExpr.value;
				txtCtrl.script = cursor.getString(34);
				txtCtrl.link = cursor.getString(35);
				txtCtrl.setCaption(cursor.getString(11));
				txtCtrl.format = cursor.getString(50);
				txtCtrl.initialValue = cursor.getString(18);
				if (txtCtrl.type == 6)
					txtCtrl.initialValue = CDadosCarregados.specialInitialValue;
				if (txtCtrl.initialValue.equals("") && txtCtrl.passwordMode == false && txtCtrl.type != 5 && txtCtrl.type != 6)
					;
				else {
					txtCtrl.startPos = CUtil.StringToInt(cursor.getString(30));
					txtCtrl.endPos = CUtil.StringToInt(cursor.getString(41));
				}
				if (!txtCtrl.initialValue.equals("")) 
					txtCtrl.setDataValue(txtCtrl.initialValue);
				txtCtrl.refreshValue();
				txtCtrl.startPos = -1;
				txtCtrl.endPos = -1;
				txtCtrl.setHelpText(cursor.getString(104));
				if (create) 
					txtCtrl.attachView(layout, index, dialog, null);
				txtCtrl.startPos = CUtil.StringToInt(cursor.getString(30));
				txtCtrl.endPos = CUtil.StringToInt(cursor.getString(41));
				txtCtrl.changeEnabled = oldEnabled; // só depois de atribuir texto / valor
				break;

			case 3: 
				AbsoluteLayoutControl absLayoutCtrl;
				int ctrlType;

				absLayoutCtrl = (AbsoluteLayoutControl)ctrl;

				ctrlType = CUtil.StringToInt(cursor.getString(16));
				if (ctrlType == 2)
					absLayoutCtrl.controlType = AbsoluteLayoutControl.ControlType.TOGGLE;
				else if (ctrlType == 3)
					absLayoutCtrl.controlType = AbsoluteLayoutControl.ControlType.SWITCH;
				else
					absLayoutCtrl.controlType = AbsoluteLayoutControl.ControlType.NORMAL;
				absLayoutCtrl.setActive(CUtil.StringToInt(cursor.getString(6)) == 1);
				absLayoutCtrl.resizable = true;
				absLayoutCtrl.setCaption(cursor.getString(11));
				absLayoutCtrl.textOn = cursor.getString(98);
				absLayoutCtrl.textOff = cursor.getString(99);
				absLayoutCtrl.startPos = -1;
				absLayoutCtrl.endPos = -1;
				absLayoutCtrl.dataField = cursor.getString(31);
				absLayoutCtrl.formula = cursor.getString(32);
				absLayoutCtrl.unit = cursor.getString(33);
				dialog.readColumnType(absLayoutCtrl.dataField, absLayoutCtrl.unit, dotsPerUnit, parsedExpr);
				absLayoutCtrl.precision = dotsPerUnit.value;
				absLayoutCtrl.expression = parsedExpr.value;
				absLayoutCtrl.script = cursor.getString(34);
				absLayoutCtrl.link = cursor.getString(35);
				absLayoutCtrl.format = cursor.getString(50);
				absLayoutCtrl.type = (short)CUtil.StringToInt(cursor.getString(24));
				absLayoutCtrl.setVisibleFlag(CUtil.StringToInt(cursor.getString(7)) != 0);
				absLayoutCtrl.setFormat(cursor.getString(27));
				if (create) 
					absLayoutCtrl.attachView(layout, index, dialog, null);
				absLayoutCtrl.startPos = CUtil.StringToInt(cursor.getString(30));
				absLayoutCtrl.endPos = CUtil.StringToInt(cursor.getString(41));
				break;
				
				
			case 4: 
				RadioButtonGroup groupCtrl;
				boolean oldChangeEnabled;
				
				groupCtrl = (RadioButtonGroup)ctrl;

				groupCtrl.setActive(CUtil.StringToInt(cursor.getString(6)) == 1);
				oldChangeEnabled = groupCtrl.checkLogEnabled;
				groupCtrl.checkLogEnabled = false; // desativado durante a carga
				groupCtrl.sourceType = CUtil.StringToInt(cursor.getString(45));
				groupCtrl.queryType = CUtil.StringToInt(cursor.getString(43));
				groupCtrl.resizable = true;
				if (CDadosCarregados.restrictQueryFocus && groupCtrl.queryType == 1)
					groupCtrl.focusable = false;
				else 
					groupCtrl.focusable = true;
				groupCtrl.sqlQuery = cursor.getString(44);
				groupCtrl.parentTable = cursor.getString(51);
				groupCtrl.parentAlias = cursor.getString(97);
				if (!groupCtrl.parentAlias.equals("")) {
					
					if (groupCtrl.parentAlias.equals(CDadosCarregados.mainProjectName))
						groupCtrl.parentAlias = "";
					else
						groupCtrl.parentAlias += ".";
					
				}
				else
					groupCtrl.parentAlias = dialog.dbPrefix;
				groupCtrl.setCaption(cursor.getString(11));
				groupCtrl.startPos = -1;
				groupCtrl.endPos = -1;
				groupCtrl.format = cursor.getString(50);
				groupCtrl.dataField = cursor.getString(31);
				groupCtrl.unit = cursor.getString(33);
				dialog.readColumnType(groupCtrl.dataField, groupCtrl.unit, dotsPerUnit, parsedExpr);
				groupCtrl.precision = dotsPerUnit.value;
				groupCtrl.expression = parsedExpr.value;
				groupCtrl.tableName = cursor.getString(46);
				groupCtrl.labelField = cursor.getString(47);
				if (groupCtrl.labelField.equals("")) 
					groupCtrl.labelField = "''"; // campo vazio
				groupCtrl.valueField = cursor.getString(32);
				groupCtrl.script = cursor.getString(34);
				groupCtrl.link = cursor.getString(35);
				groupCtrl.schemaVersion = cursor.getString(67);
				groupCtrl.whereClause = cursor.getString(49);
				groupCtrl.orderClause = cursor.getString(48);
				groupCtrl.type = (short)CUtil.StringToInt(cursor.getString(24));
				groupCtrl.readOnly = (CUtil.StringToInt(cursor.getString(25)) == 1);
				groupCtrl.columnCount = (short)CUtil.StringToInt(cursor.getString(16));
				if (groupCtrl.columnCount <= 0)
					groupCtrl.columnCount = 1;
				groupCtrl.setVisibleFlag(CUtil.StringToInt(cursor.getString(7)) != 0);
				if (create) 
					groupCtrl.attachView(layout, index, dialog, null);
				groupCtrl.startPos = CUtil.StringToInt(cursor.getString(30));
				groupCtrl.endPos = CUtil.StringToInt(cursor.getString(41));
				groupCtrl.checkLogEnabled = oldChangeEnabled;
				break;
				
				
			case 5: 
				ButtonControl btnCtrl;
				
				btnCtrl = (ButtonControl)ctrl;
				
				btnCtrl.setActive(CUtil.StringToInt(cursor.getString(6)) == 1);
				btnCtrl.setCaption(cursor.getString(11));
				btnCtrl.setVisibleFlag(CUtil.StringToInt(cursor.getString(7)) != 0);
				btnCtrl.setFormat(cursor.getString(27));
				if (create) 
					btnCtrl.attachView(layout, index, dialog, null);
				break;

				
			case 6: 
				ComboField comboCtrl;
				boolean oldNotifyOnChange;
				
				comboCtrl = (ComboField)ctrl;
				
				comboCtrl.setActive(CUtil.StringToInt(cursor.getString(6)) == 1);
				oldNotifyOnChange = comboCtrl.notifyOnChange;
				comboCtrl.notifyOnChange = false; // desativado durante a carga
				comboCtrl.answerSource = CUtil.StringToInt(cursor.getString(45));
				comboCtrl.tableMode = CUtil.StringToInt(cursor.getString(43));
				comboCtrl.sqlText = cursor.getString(44);
				comboCtrl.resizable = true;
				if (CDadosCarregados.restrictQueryFocus && comboCtrl.tableMode == 1)
					comboCtrl.focusable = false;
				else 
					comboCtrl.focusable = true;
				comboCtrl.table1 = cursor.getString(51);
				comboCtrl.table2 = cursor.getString(97);
				if (!comboCtrl.table2.equals("")) {
					
					if (comboCtrl.table2.equals(CDadosCarregados.mainProjectName)) 
						comboCtrl.table2 = "";
					else
						comboCtrl.table2 += ".";
					
				}
				else
					comboCtrl.table2 = dialog.dbPrefix;
				comboCtrl.type = CUtil.StringToInt(cursor.getString(24));
				comboCtrl.startPos = -1;
				comboCtrl.endPos = -1;
				comboCtrl.format = cursor.getString(50);
				comboCtrl.dataField = cursor.getString(31);
				comboCtrl.unit = cursor.getString(33);
				dialog.readColumnType(comboCtrl.dataField, comboCtrl.unit, dotsPerUnit, parsedExpr);
				comboCtrl.precision = dotsPerUnit.value;
				comboCtrl.expression = parsedExpr.value;
				comboCtrl.tableName = cursor.getString(46);
				comboCtrl.field1 = cursor.getString(47);
				if (comboCtrl.field1.equals("")) 
					comboCtrl.field1 = "''"; // campo vazio
				comboCtrl.field2 = cursor.getString(32);
				comboCtrl.script = cursor.getString(34);
				comboCtrl.link = cursor.getString(35);
				comboCtrl.version = cursor.getString(67);
				comboCtrl.whereClause = cursor.getString(49);
				comboCtrl.orderClause = cursor.getString(48);
				comboCtrl.setCaption(cursor.getString(11));
				comboCtrl.readOnly = (CUtil.StringToInt(cursor.getString(25)) == 1);
				comboCtrl.setVisibleFlag(CUtil.StringToInt(cursor.getString(7)) != 0);
				if (create) 
					comboCtrl.attachView(layout, index, dialog, null);
				comboCtrl.startPos = CUtil.StringToInt(cursor.getString(30));
				comboCtrl.endPos = CUtil.StringToInt(cursor.getString(41));
				comboCtrl.notifyOnChange = oldNotifyOnChange;
				break;

				
			case 7: 
				BarcodeData barCtrl;
				
				barCtrl = (BarcodeData)ctrl;
				
				barCtrl.setActive(CUtil.StringToInt(cursor.getString(6)) == 1);
				barCtrl.setVisibleFlag(CUtil.StringToInt(cursor.getString(7)) != 0);
				if (create) 
					barCtrl.attachView(layout, index, dialog, null);
				break;

				
			case 8: 
				AnswerListField answerListCtrl;
				
				answerListCtrl = (AnswerListField)ctrl;
				answerListCtrl.setActive(CUtil.StringToInt(cursor.getString(6)) == 1);
				if (CUtil.StringToInt(cursor.getString(69)) == 1) {
					
					String str;
					int fillColor, headerColor;
					
					str = cursor.getString(74);
					if (!str.equals("") && CUtil.StringToInt(str) >= 0) 
						fillColor = CUtil.parseColor(str);
					else
						fillColor = Color.rgb(0x33, 0x99, 0xFF);
					str = cursor.getString(78);
					if (str.equals("")) 
						headerColor = CUtil.parseColor(cursor.getString(11));
					else if (CUtil.StringToInt(str) < 0)
						headerColor = Color.rgb(0xFF, 0xFF, 0xFF);
					else 
						headerColor = CUtil.parseColor(str);
					
					answerListCtrl.setColors(true, CUtil.StringToInt(cursor.getString(70)), 
							CUtil.parseColor(cursor.getString(72)), CUtil.parseColor(cursor.getString(73)), fillColor, headerColor, cursor.getString(16).equals("1"));
				
				}
				else
					answerListCtrl.setColors(false, 0, 0, 0, 0, 0, false);
				
				oldChangeEnabled = answerListCtrl.changeEnabled;
				answerListCtrl.changeEnabled = false; // desativado durante a carga
				answerListCtrl.sourceType = CUtil.StringToInt(cursor.getString(45));
				answerListCtrl.queryMode = CUtil.StringToInt(cursor.getString(43));
				answerListCtrl.comboSql = cursor.getString(44);
				answerListCtrl.resizable = true;
				if (CDadosCarregados.restrictQueryFocus && answerListCtrl.queryMode == 1)
					answerListCtrl.focusable = false;
				else 
					answerListCtrl.focusable = true;
				answerListCtrl.tableName = cursor.getString(51);
				answerListCtrl.tableAlias = cursor.getString(97);
				if (!answerListCtrl.tableAlias.equals("")) {
					
					if (answerListCtrl.tableAlias.equals(CDadosCarregados.mainProjectName))
						answerListCtrl.tableAlias = "";
					else
						answerListCtrl.tableAlias += ".";
					
				}
				else
					answerListCtrl.tableAlias = dialog.dbPrefix;
				answerListCtrl.type = (short)CUtil.StringToInt(cursor.getString(24));
				answerListCtrl.startPos = -1;
				answerListCtrl.endPos = -1;
				answerListCtrl.format = cursor.getString(50);
				answerListCtrl.dataField = cursor.getString(31);
				answerListCtrl.unit = cursor.getString(33);
				dialog.readColumnType(answerListCtrl.dataField, answerListCtrl.unit, dotsPerUnit, parsedExpr);
				answerListCtrl.precision = dotsPerUnit.value;
				answerListCtrl.expression = parsedExpr.value;
				answerListCtrl.tableSuffix = cursor.getString(46);
				answerListCtrl.keyColumn = cursor.getString(47);
				if (answerListCtrl.keyColumn.equals("")) 
					answerListCtrl.keyColumn = "''"; // campo vazio
				answerListCtrl.valueColumn = cursor.getString(32);
				answerListCtrl.script = cursor.getString(34);
				answerListCtrl.link = cursor.getString(35);
				answerListCtrl.versionText = cursor.getString(67);
				answerListCtrl.whereClause = cursor.getString(49);
				answerListCtrl.orderClause = cursor.getString(48);
				answerListCtrl.setCaption(cursor.getString(11));
				answerListCtrl.readOnly = CUtil.StringToInt(cursor.getString(25)) == 1;
				answerListCtrl.setVisibleFlag(CUtil.StringToInt(cursor.getString(7)) != 0);
				if (create) 
					answerListCtrl.attachView(layout, index, dialog, null); 
				answerListCtrl.startPos = CUtil.StringToInt(cursor.getString(30));
				answerListCtrl.endPos = CUtil.StringToInt(cursor.getString(41));
				answerListCtrl.changeEnabled = oldChangeEnabled;
				break;

				
			case 9: 
				ChartControl formChartCtrl;
				
				formChartCtrl = (ChartControl)ctrl;
				
				formChartCtrl.setActive(CUtil.StringToInt(cursor.getString(6)) == 1);
				formChartCtrl.setSourceInfo(CUtil.StringToInt(cursor.getString(39)) != 0, 
						CUtil.StringToInt(cursor.getString(96)), 
						cursor.getString(107), 
						CUtil.StringToInt(cursor.getString(108)), 
						cursor.getString(109));
				if (CUtil.StringToInt(cursor.getString(69)) == 1) {
					
					String str;
					int posBarColor, negBarColor;
					
					str = cursor.getString(74);
					if (!str.equals("") && CUtil.StringToInt(str) >= 0) 
						posBarColor = CUtil.parseColor(str);
					else
						posBarColor = Color.rgb(0, 0, 0xFF);
					str = cursor.getString(78);
					if (str.equals("")) 
						negBarColor = CUtil.parseColor(cursor.getString(11));
					else if (CUtil.StringToInt(str) < 0)
						negBarColor = Color.rgb(0xFF, 0xFF, 0xFF);
					else 
						negBarColor = CUtil.parseColor(str);
					
					formChartCtrl.setSeriesStyle(true, CUtil.StringToInt(cursor.getString(76)) > 1,
							CUtil.StringToInt(cursor.getString(70)), CUtil.StringToInt(cursor.getString(71)) == 1, 
							CUtil.parseColor(cursor.getString(72)), CUtil.parseColor(cursor.getString(73)), 
							posBarColor, negBarColor, 
							CUtil.StringToInt(cursor.getString(75)) == 2 ? ChartControl.SELECTION_CELL : ChartControl.SELECTION_ROW,
							CUtil.StringToInt(cursor.getString(76)) == 2 || CUtil.StringToInt(cursor.getString(76)) == 4, 
							CUtil.StringToInt(cursor.getString(76)) == 3 || CUtil.StringToInt(cursor.getString(76)) == 5, 
							CUtil.StringToInt(cursor.getString(76)) == 4 || CUtil.StringToInt(cursor.getString(76)) == 5 || CUtil.StringToInt(cursor.getString(76)) == 6);
					
					}
				else
					formChartCtrl.setSeriesStyle(false, false, 0 , false, 0, 0, 0, 0, 0, false, false, false);
				
				oldNotifyOnChange = formChartCtrl.changeEnabled;
				formChartCtrl.changeEnabled = false; // desativado durante a carga
				formChartCtrl.focusable = true;
				formChartCtrl.schemaName = cursor.getString(67);
				formChartCtrl.whereClause = cursor.getString(49);
				formChartCtrl.orderClause = cursor.getString(48);
				formChartCtrl.sourceType = CUtil.StringToInt(cursor.getString(43)); 
				formChartCtrl.sqlQuery = cursor.getString(44);
				
				formChartCtrl.tableName = cursor.getString(51);				
				formChartCtrl.tablePrefix = cursor.getString(97);
				if (!formChartCtrl.tablePrefix.equals("")) {
					
					if (formChartCtrl.tablePrefix.equals(CDadosCarregados.mainProjectName))
						formChartCtrl.tablePrefix = "";
					else
						formChartCtrl.tablePrefix += ".";
					
				}
				else
					formChartCtrl.tablePrefix = dialog.dbPrefix;

				formChartCtrl.setCaption(cursor.getString(11));
				formChartCtrl.setVisibleFlag(CUtil.StringToInt(cursor.getString(7)) != 0);
				formChartCtrl.maxSeries = CUtil.StringToInt(cursor.getString(68));
				String seriesColor = cursor.getString(77);
				if (seriesColor.equals("") || CUtil.StringToInt(seriesColor) < 0 || !formChartCtrl.alternateRows)
					formChartCtrl.dividerColor = Color.argb(0xFF, 180, 180, 180);
				else
					formChartCtrl.dividerColor = CUtil.parseColor(seriesColor); 
				if (create) 
					formChartCtrl.attachView(layout, index, dialog, null);
				formChartCtrl.loadData();
				formChartCtrl.changeEnabled = oldNotifyOnChange;
				break;
				
			case 10:
				ShapeElement shapeCtrl;
				
				shapeCtrl = (ShapeElement)ctrl;
				
				shapeCtrl.dirty = true;
				
				shapeCtrl.setActive(CUtil.StringToInt(cursor.getString(6)) == 1);
				shapeCtrl.left = shapeCtrl.bounds[dialog.coordIndex].getX();
				shapeCtrl.top = shapeCtrl.bounds[dialog.coordIndex].getY();
				shapeCtrl.width = shapeCtrl.bounds[dialog.coordIndex].getWidth();
				shapeCtrl.height = shapeCtrl.bounds[dialog.coordIndex].getHeight();
				shapeCtrl.borderColor = cursor.getString(14);
				shapeCtrl.shape = CUtil.StringToInt(cursor.getString(16));
				shapeCtrl.thickness = CUtil.StringToInt(cursor.getString(23));
				shapeCtrl.dashMode = CUtil.StringToInt(cursor.getString(57));
				shapeCtrl.rounded = CUtil.StringToInt(cursor.getString(86)) == 1;
				shapeCtrl.cornerRadii[0] = CUtil.StringToInt(cursor.getString(87));
				if (CDadosCarregados.zoomLevel == 2) 
					shapeCtrl.cornerRadii[1] = (int)Math.round(shapeCtrl.cornerRadii[0] * dialog.getScaleX());
				else if (CDadosCarregados.zoomLevel == 3) 
					shapeCtrl.cornerRadii[1] = CUtil.StringToInt(cursor.getString(88));
				else
					shapeCtrl.cornerRadii[1] = shapeCtrl.cornerRadii[0];
				shapeCtrl.borderMask = CUtil.getField(cursor.getString(110), 0, '\u0002');

				shapeCtrl.dirty = false; 
				
				if (shapeCtrl.shape == 1) {
					
					shapeCtrl.bounds[0].setHeight(shapeCtrl.thickness);
					shapeCtrl.bounds[1].setHeight((int)Math.round(shapeCtrl.thickness * dialog.getScaleX()));
				
				}

				if (create) 
					shapeCtrl.attachView(layout, index, dialog, null);
				break;

				
			case 11: 
				ActionItem actionItemCtrl;
				
				actionItemCtrl = (ActionItem)ctrl;

				if (CUtil.StringToInt(cursor.getString(69)) == 1) {
					
					actionItemCtrl.setRawBounds(true, CUtil.StringToInt(cursor.getString(58)), CUtil.StringToInt(cursor.getString(59)), 
							CUtil.StringToInt(cursor.getString(80)), CUtil.StringToInt(cursor.getString(81)), 
							CUtil.StringToInt(cursor.getString(82)), CUtil.StringToInt(cursor.getString(83)), 
							CUtil.StringToInt(cursor.getString(84)), CUtil.StringToInt(cursor.getString(85)));
					
					}
				else 
					actionItemCtrl.setRawBounds(false, 0, 0, width, height, 0, 0, width, height);
				actionItemCtrl.buttonMode = CUtil.StringToInt(cursor.getString(53));
				actionItemCtrl.setActive(CUtil.StringToInt(cursor.getString(6)) == 1);
				actionItemCtrl.resizable = true;
				actionItemCtrl.dataField = cursor.getString(31);
				actionItemCtrl.formula = cursor.getString(32);
				actionItemCtrl.unit = cursor.getString(33);
				dialog.readColumnType(actionItemCtrl.dataField, actionItemCtrl.unit, dotsPerUnit, parsedExpr);
				actionItemCtrl.precision = dotsPerUnit.value;
				actionItemCtrl.expression = parsedExpr.value;
				actionItemCtrl.format = cursor.getString(50);
				actionItemCtrl.setImageMode(CUtil.StringToInt(cursor.getString(16)));
				actionItemCtrl.setVisibleFlag(CUtil.StringToInt(cursor.getString(7)) != 0);
				actionItemCtrl.basePath = dialog.CalculaExpressaoStr(cursor.getString(36), null);
				actionItemCtrl.setPressedImagePath(cursor.getString(55));
				actionItemCtrl.setDataValue(dialog.CalculaExpressaoStr(actionItemCtrl.format, null));
				actionItemCtrl.setFormat(cursor.getString(27));
				actionItemCtrl.setCaption(cursor.getString(11));
				if (create) 
					actionItemCtrl.attachView(layout, index, dialog, null);
				break;

				
			case 12: 
				ChartPanel chartPanelCtrl;
				
				chartPanelCtrl = (ChartPanel)ctrl;

				chartPanelCtrl.chartType = CUtil.StringToInt(cursor.getString(16));
				chartPanelCtrl.setActive(CUtil.StringToInt(cursor.getString(6)) == 1);
				chartPanelCtrl.setCaption(cursor.getString(11));
				chartPanelCtrl.setFormat(cursor.getString(27));
				chartPanelCtrl.sourceType = CUtil.StringToInt(cursor.getString(43));
				chartPanelCtrl.queryTemplate = cursor.getString(44);
				chartPanelCtrl.resizable = true;
				if (CDadosCarregados.restrictQueryFocus && chartPanelCtrl.sourceType == 1)
					chartPanelCtrl.focusable = false;
				else 
					chartPanelCtrl.focusable = true;
				chartPanelCtrl.schemaName = cursor.getString(51);
				chartPanelCtrl.tableName = cursor.getString(97);
				if (!chartPanelCtrl.tableName.equals("")) {
					
					if (chartPanelCtrl.tableName.equals(CDadosCarregados.mainProjectName))
						chartPanelCtrl.tableName = "";
					else
						chartPanelCtrl.tableName += ".";
					
				}
				else
					chartPanelCtrl.tableName = dialog.dbPrefix;
				chartPanelCtrl.fromClause = cursor.getString(46);
				chartPanelCtrl.labelField = cursor.getString(47);
				chartPanelCtrl.valueField = cursor.getString(56);
				chartPanelCtrl.seriesValues = cursor.getString(55);
				if (chartPanelCtrl.chartType == 6 || chartPanelCtrl.chartType == 7) 
					;
				else {

					if (chartPanelCtrl.labelField.equals("")) 
						chartPanelCtrl.labelField = "''"; // campo vazio
					if (chartPanelCtrl.valueField.equals("")) 
						chartPanelCtrl.valueField = "''"; // campo vazio
					if (chartPanelCtrl.seriesValues.equals("")) 
						chartPanelCtrl.seriesValues = "''"; // campo vazio
					
				}
				chartPanelCtrl.seriesField = cursor.getString(32);
				chartPanelCtrl.sqlVersion = cursor.getString(67);
				chartPanelCtrl.whereClause = cursor.getString(49);
				chartPanelCtrl.orderClause = cursor.getString(48);
				chartPanelCtrl.setSelectedIndex(CUtil.StringToInt(cursor.getString(96)));
				chartPanelCtrl.setVisibleFlag(CUtil.StringToInt(cursor.getString(7)) != 0);
				chartPanelCtrl.fixedColor = cursor.getString(14);
				chartPanelCtrl.domainAxisLabel = cursor.getString(17);
				chartPanelCtrl.rangeAxisLabel = cursor.getString(18);
				chartPanelCtrl.rangeMinText = cursor.getString(21);
				chartPanelCtrl.rangeMaxText = cursor.getString(22);
				chartPanelCtrl.rangeStep = CUtil.StringToDouble(cursor.getString(70));
				chartPanelCtrl.gridMode = CUtil.StringToInt(cursor.getString(68));				
				if (create)
					chartPanelCtrl.attachView(layout, index, dialog, null);
				break;
				
				
			case 13: 
				LooperControl looperCtrl;
				
				looperCtrl = (LooperControl)ctrl;
				
				looperCtrl.layoutTypes[0] = CUtil.StringToInt(cursor.getString(90));
				looperCtrl.layoutSizes[0].width = CUtil.StringToInt(cursor.getString(92));
				looperCtrl.layoutSizes[0].height = CUtil.StringToInt(cursor.getString(94));
				looperCtrl.itemCounts[0] = CUtil.StringToInt(cursor.getString(102));
				if (looperCtrl.itemCounts[0] <= 0)
					looperCtrl.itemCounts[0] = 1;
				if (CDadosCarregados.zoomLevel == 2) {
					
					looperCtrl.layoutTypes[1] = CUtil.StringToInt(cursor.getString(90));
					looperCtrl.layoutSizes[1].width = dialog.scaleX(CUtil.StringToInt(cursor.getString(92)));
					looperCtrl.layoutSizes[1].height = dialog.scaleY(CUtil.StringToInt(cursor.getString(94)));
					looperCtrl.itemCounts[1] = looperCtrl.itemCounts[0];
				
				}
				else if (CDadosCarregados.zoomLevel == 3) {
					
					looperCtrl.layoutTypes[1] = CUtil.StringToInt(cursor.getString(91));
					looperCtrl.layoutSizes[1].width = CUtil.StringToInt(cursor.getString(93));
					looperCtrl.layoutSizes[1].height = CUtil.StringToInt(cursor.getString(95));
					looperCtrl.itemCounts[1] = CUtil.StringToInt(cursor.getString(103));
					if (looperCtrl.itemCounts[1] <= 0)
						looperCtrl.itemCounts[1] = 1;
					
				}
				
				looperCtrl.setActive(CUtil.StringToInt(cursor.getString(6)) == 1);
				looperCtrl.focusable = true;
				
				looperCtrl.dbVersion = cursor.getString(67);
				looperCtrl.filterSql = cursor.getString(49);
				looperCtrl.orderSql = cursor.getString(48);
				looperCtrl.dataSourceType = CUtil.StringToInt(cursor.getString(43)); 
				looperCtrl.sourceSchema = cursor.getString(51);
				looperCtrl.sourceTable = cursor.getString(97);
				if (!looperCtrl.sourceTable.equals("")) {
					
					if (looperCtrl.sourceTable.equals(CDadosCarregados.mainProjectName))
						looperCtrl.sourceTable = "";
					else
						looperCtrl.sourceTable += ".";
					
				}
				else
					looperCtrl.sourceTable = dialog.dbPrefix;
				looperCtrl.customQuery = cursor.getString(44);
				looperCtrl.borderColor = cursor.getString(11);
				looperCtrl.setCaption(looperCtrl.borderColor);
				looperCtrl.setVisibleFlag(CUtil.StringToInt(cursor.getString(7)) != 0);
				
				String str;
				
				str = cursor.getString(74);
				if (str.equals("-2"))
					looperCtrl.selectionColor = CUtil.parseBackgroundColor("041164204");
				else 
					looperCtrl.selectionColor = CUtil.parseBackgroundColor(str);
				looperCtrl.selectionMode = CUtil.StringToInt(cursor.getString(75));

				looperCtrl.loadColumns();

				if (create)
					looperCtrl.attachView(layout, index, dialog, null);
				break;
				
				
			case 14: 
				HtmlViewControl htmlViewCtrl;
				
				htmlViewCtrl = (HtmlViewControl)ctrl;

				htmlViewCtrl.setActive(CUtil.StringToInt(cursor.getString(6)) == 1);
				htmlViewCtrl.resizable = true;
				htmlViewCtrl.setVisibleFlag(!cursor.getString(7).equals("0"));
				htmlViewCtrl.dataField = cursor.getString(31);
				htmlViewCtrl.formula = cursor.getString(32);
				htmlViewCtrl.unit = cursor.getString(33);
				dialog.readColumnType(htmlViewCtrl.dataField, htmlViewCtrl.unit, dotsPerUnit, parsedExpr);
				htmlViewCtrl.precision = dotsPerUnit.value;
				htmlViewCtrl.expression = parsedExpr.value;
				htmlViewCtrl.script = cursor.getString(34);
				htmlViewCtrl.link = cursor.getString(35);
				htmlViewCtrl.setCaption(cursor.getString(11));
				htmlViewCtrl.format = cursor.getString(50);
				htmlViewCtrl.startPos = -1;
				htmlViewCtrl.endPos = -1;
				htmlViewCtrl.setDataValue(cursor.getString(18));
				htmlViewCtrl.setFormat(cursor.getString(27));
				if (create) 
					htmlViewCtrl.attachView(layout, index, dialog, null);
				htmlViewCtrl.startPos = CUtil.StringToInt(cursor.getString(30));
				htmlViewCtrl.endPos = CUtil.StringToInt(cursor.getString(41));
				break;
				
		}
		
	}
		
	
}
