package com.milerel.kclientlibv40;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

/**
 * A form screen that runs script commands against its controls. Drawing and saving are sent to the
 * UI thread through uiHandler, and keyboard input is collected from child activities while the
 * calling thread waits.
 */
public class CMyFormDlg extends Activity
{
	
	/**
	 * Tokens in a command are split on this character.
	 */
	static final String tokenDelimiter = CDadosCarregados.startOfTextChar;
	static final String argSeparator=CDadosCarregados.endOfTransmitChar;

	ImageView backgroundView;
	
	CMyFormDlg parentForm;

	String[] fieldValues;
	
	PageLayout controlList;
	
	Bitmap backgroundBitmap;
	Bitmap scratchBitmap;
	
	ConnectionState calculator;
	
	public int formId;
	
	final Handler uiHandler;
	double[] doubleBufferT;
	double[] doubleBufferU;
	int[] bufferP;
	int[] bufferQ;
	int[] bufferR;
	int[] heights;

	boolean keyboardActive;
	
	boolean active2;

	boolean autoSave;
	
	boolean closing;
	volatile boolean resultDone;
	/**
	 * This is the monitor the input wait loop sleeps on between checks of resultDone.
	 */
	volatile Object lock2;
	volatile TempVars tempVars;
	volatile TextOptions currentResult;
	
	volatile boolean cancelRequested;
	
	boolean saveDraw(StateSnapshot command)
	{
		boolean saveOk=true;
		int fileType;
		CMyToken token=new CMyToken(getFieldName(command), tokenDelimiter);
		
		String baseStr=token.GetNextToken();
		String idStr=CUtil.extractBetween("CTRL(",baseStr,")");
		String fileName=CalculaExpressaoStr(token.GetNextToken(),getVars(command));
		int fileTypeStr=CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command)));
		
		// an explicit type 1-5 wins, otherwise the type comes from the file extension
		if (fileTypeStr==1 || 
				fileTypeStr==2 ||
				fileTypeStr==3 ||
				fileTypeStr==4 ||
				fileTypeStr==5)
			fileType=fileTypeStr;
		else if (CUtil.right(fileName,3).equalsIgnoreCase("JPG")
				|| CUtil.right(fileName,4).equalsIgnoreCase("JPEG"))
			fileType=2;
		else if (CUtil.right(fileName,3).equalsIgnoreCase("GIF"))
			fileType=3;
		else if (CUtil.right(fileName,3).equalsIgnoreCase("PCX"))
			fileType=4;
		else if (CUtil.right(fileName,3).equalsIgnoreCase("PNG"))
			fileType=5;
		else
			fileType=1;
		
		int controlID=CUtil.StringToInt(idStr);
		// The first chart with a matching id is saved and the method returns, so duplicate ids
		// after it are never reached.
		for (int i = 0; i < controlList.chartCount; i++) {
			if (controlList.chartControls[i].id == controlID) {
				TextOptions result=new TextOptions();
				if (!writeImageFile(fileName,fileType,controlList.chartControls[i],result))
				{
					// The reported code joins "1.2024;" with the suffix from the save, giving
					// "1.2024;1.2025".
					CDadosCarregados.setPrintCommand(getErrorState(command),result.align,result.prefix,"1.2024;"+result.suffix,command.index);
					saveOk=false;
				}
				else
					CDadosCarregados.clearPrintCommand(getErrorState(command));
				return saveOk;
			}
		}
		// This is reached only when no chart has the id. Its error code differs from the one
		// reported when the save itself fails.
		CDadosCarregados.setPrintCommand(getErrorState(command),-310,"Error saving draw!\r\nControl not found","1.2029",command.index);
		return false;	
	}

	boolean writeImageFile(final String fileName,final int fileType,final ChartPanel control,final TextOptions result) {
	  final BoolResult ok = new BoolResult(true);
	  // ok.value is read as soon as this call returns, so the save must have run by then. That
	  // holds only while the first argument keeps the call waiting for refresh.
	  CUtil.runOnUiThread(true,uiHandler,new Refreshable() {
	    
	    @Override
	    public void refresh() {
	      try {
          control.saveImage(CUtil.normalizePath(fileName), fileType);
        } catch (Exception e) {
          // A failed save fills in the caller's error text and its code suffix. The caller adds
          // its own prefix before reporting.
          result.align=-1;
          result.prefix="Error saving file!\r\n"+e.getMessage();
          result.suffix="1.2025";
          ok.value=false;
        }
	      
	    }
	  });
	  return ok.value;
	   
	}
	
	boolean saveDrawToControl(StateSnapshot command)
	{
		boolean saveOk=true;
		int fileType,controlID;
		CMyToken token=new CMyToken(getFieldName(command), tokenDelimiter);
		
		String baseStr=token.GetNextToken();
		String idStr=CUtil.extractBetween("CTRL(",baseStr,")");
		String fileName=CalculaExpressaoStr(token.GetNextToken(),getVars(command));
		int fileTypeStr=CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command)));
	
		// an explicit type 1-5 wins, otherwise the type comes from the file extension
		if (fileTypeStr==1 || 
				fileTypeStr==2 ||
				fileTypeStr==3 ||
				fileTypeStr==4 ||
				fileTypeStr==5)
			fileType=fileTypeStr;
		else if (CUtil.right(fileName,3).equalsIgnoreCase("JPG") || 
				CUtil.right(fileName,4).equalsIgnoreCase("JPEG"))
			fileType=2;
		else if (CUtil.right(fileName,3).equalsIgnoreCase("GIF"))
			fileType=3;
		else if (CUtil.right(fileName,3).equalsIgnoreCase("PCX"))
			fileType=4;
		else if (CUtil.right(fileName,3).equalsIgnoreCase("PNG"))
			fileType=5;
		else
			fileType=1;
		
		controlID=CUtil.StringToInt(idStr);
		BarcodeData graphControl=controlList.findGroupById(controlID);
		
		if (graphControl!=null)
		{
			TextOptions result=new TextOptions();
			if (!writeControlImage(fileName,fileType,graphControl,result))
			{
				// The error code joins "1.136;" with the suffix "1.138" set by writeControlImage.
				CDadosCarregados.setPrintCommand(getErrorState(command),result.align,result.prefix,"1.136;"+result.suffix,command.index);
				saveOk=false;
			}
			else
				CDadosCarregados.clearPrintCommand(getErrorState(command));
		}
		else
		{
			CDadosCarregados.setPrintCommand(getErrorState(command),-310,"Error saving draw!\r\nControl not found","1.137",command.index);
			saveOk=false;
		}
		return saveOk;
		
	}

boolean writeControlImage(final String fileName,final int fileType,final BarcodeData control,final TextOptions result) {
      final BoolResult ok = new BoolResult(true);
      // As in writeImageFile, ok.value is read right after the call, so the save must have run
      // before it returns.
      CUtil.runOnUiThread(true,uiHandler,new Refreshable() {
        
        @Override
        public void refresh() {
          try {
  	        control.saveImage(CUtil.normalizePath(fileName), fileType);
          } catch (Exception e) {
            result.align=-1;
            result.prefix="Error saving file!\r\n"+e.getMessage();
            result.suffix="1.138";
            ok.value=false;
          }       
        }
      });
      return ok.value;
  	}
	
	boolean drawRectangle(StateSnapshot command)
	{
		CMyToken token=new CMyToken(getFieldName(command), tokenDelimiter);
		String baseStr=token.GetNextToken();		
		String idStr=CUtil.extractBetween("CTRL(",baseStr,")");

		final int x1=scaleCoordinate(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),1);
		final int y1=scaleCoordinate(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),2);	
	  final int x2=scaleCoordinate(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),1);
		final int y2=scaleCoordinate(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),2);

		
		int controlID=CUtil.StringToInt(idStr);
		final BarcodeData graphControl=controlList.findGroupById(controlID);
		if (graphControl!=null)
		{
	    CUtil.runOnUiThread(true,uiHandler,new Refreshable() {

        @Override
        public void refresh() {
          
          graphControl.drawRectangle(x1, y1, x2, y2);
        }
      });
			// A missing control returns false without touching the error state.
			return true;
		}
		return false;	
	}
	
  void drawFormattedText(StateSnapshot command)
  {
    CMyToken token=new CMyToken(getFieldName(command), tokenDelimiter);
    String baseStr=token.GetNextToken();
    
    String idStr=CUtil.extractBetween("CTRL(",baseStr,")");

    final int x1=scaleCoordinate(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),1);
    final int y1=scaleCoordinate(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),2);   
    final int x2=scaleCoordinate(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),1);
    final int y2=scaleCoordinate(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),2);
    final String text=CalculaExpressaoStr(token.GetNextToken(),getVars(command));
    final String fontColorStr = CalculaExpressaoNum(token.GetNextToken(),getVars(command));
    // bold is true only when the value is exactly 1.
    final boolean bold = CUtil.StringToLong(CalculaExpressaoNum(token.GetNextToken(),getVars(command)))==1;
    final String bgColorStr = CalculaExpressaoStr(token.GetNextToken(),getVars(command));
    
    int controlID=CUtil.StringToInt(idStr);
    final BarcodeData graphControl=controlList.findGroupById(controlID);
    if (graphControl!=null)
    {
    CUtil.runOnUiThread(true,uiHandler,new Refreshable() {

  @Override
  public void refresh() {
  
	  graphControl.drawFormattedText(x1, y1, x2, y2,CUtil.parseColor(text),CUtil.StringToInt(fontColorStr),bold,CUtil.parseColor(bgColorStr));
 
			
		}
	});
    }
 
  }

  void drawStyledText(StateSnapshot command)
  {
    CMyToken token=new CMyToken(getFieldName(command), tokenDelimiter);
    String baseStr=token.GetNextToken();
    
    String idStr=CUtil.extractBetween("CTRL(",baseStr,")");

    final int x1=scaleCoordinate(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),1);
    final int y1=scaleCoordinate(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),2);   
    final int x2=scaleCoordinate(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),1);
    final int y2=scaleCoordinate(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),2);
    final String text=CalculaExpressaoStr(token.GetNextToken(),getVars(command));
    final String fontColorStr = CalculaExpressaoNum(token.GetNextToken(),getVars(command));
    final boolean bold = CUtil.StringToLong(CalculaExpressaoNum(token.GetNextToken(),getVars(command)))==1;
    final String bgColorStr = CalculaExpressaoStr(token.GetNextToken(),getVars(command));
    
    int controlID=CUtil.StringToInt(idStr);
    final BarcodeData graphControl=controlList.findGroupById(controlID);
    if (graphControl!=null)
    {
      CUtil.runOnUiThread(true,uiHandler,new Refreshable() {

        @Override
        public void refresh() {
        
          graphControl.drawStyledText(x1, y1, x2, y2,CUtil.parseColor(text),CUtil.StringToInt(fontColorStr),bold,CUtil.parseColor(bgColorStr));
       
            
          }
        });
    }
 
  }
	
	void drawTextLine(StateSnapshot command)
	{
		CMyToken token=new CMyToken(getFieldName(command), tokenDelimiter);
		String baseStr=token.GetNextToken();
		
		String idStr=CUtil.extractBetween("CTRL(",baseStr,")");
    final int x1=scaleCoordinate(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),1);
    final int y1=scaleCoordinate(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),2);   
    final int x2=scaleCoordinate(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),1);
    final int y2=scaleCoordinate(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),2);
		final String text=CalculaExpressaoStr(token.GetNextToken(),getVars(command));
		final int fontColor = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command)));
		final int transparentText = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command)));				
		int controlID=CUtil.StringToInt(idStr);
		final BarcodeData graphControl=controlList.findGroupById(controlID);
		if (graphControl!=null)
		{
		  CUtil.runOnUiThread(true,uiHandler,new Refreshable() {
        
        @Override
        public void refresh() {
          
          graphControl.drawTextLine(x1, y1, x2, y2,CUtil.parseColor(text),fontColor,transparentText);
          
        }
      });
			
		}
	}
	
		
	void drawLabel(StateSnapshot command)
	{
		
		CMyToken token=new CMyToken(getFieldName(command), tokenDelimiter);
		String baseStr=token.GetNextToken();
		String idStr=CUtil.extractBetween("CTRL(",baseStr,")");
		final int x1=scaleCoordinate(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),1);
		final int y1=scaleCoordinate(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),2);
    final int x2=scaleCoordinate(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),1);
    final int y2=scaleCoordinate(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),2);
    final String text=CalculaExpressaoStr(token.GetNextToken(),getVars(command));
		int controlID=CUtil.StringToInt(idStr);
		final BarcodeData graphControl=controlList.findGroupById(controlID);
		if (graphControl!=null)
		{
		  CUtil.runOnUiThread(true,uiHandler,new Refreshable() {
        
        @Override
        public void refresh() {
          graphControl.drawLabel(text, x1, y1, x2, y2);
          
        }
      });
			
		}
	}
	
	void setControlContent(StateSnapshot command)
	{
		String idStr;
		CMyToken token=new CMyToken(getFieldName(command), tokenDelimiter);
		String baseStr=token.GetNextToken();		
		idStr=CUtil.extractBetween("CTRL(",baseStr,")");
		
		int action=CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command)));
		final String text;
		final String fontColor;
		final int fontSize;
		final int fontFormat;
		final String backColor;
		final int printImage;
		
		// action 2 sets formatted text, action 3 an image, anything else the content alone
		if (action==2)
		{
			text=CalculaExpressaoStr(token.GetNextToken(),getVars(command));
			fontColor = CalculaExpressaoNum(token.GetNextToken(),getVars(command));
			fontSize = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command)));
			fontFormat = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command)));
			backColor = CalculaExpressaoStr(token.GetNextToken(),getVars(command));
			printImage=1;
		}
		else if (action==3)
		{
		  text="";
			fontColor = "";
			fontSize=0;
			fontFormat=0;
			backColor="";
			// Action 3 leaves the text fields empty and reads only the image index.
			printImage=CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command)));

		}
		else
		{
			text=CalculaExpressaoStr(token.GetNextToken(),getVars(command));
			fontColor = "";
			fontSize=0;
			fontFormat=0;
			backColor="";
      printImage=1;

		}
		
		int controlID=CUtil.StringToInt(idStr);
		final BarcodeData graphControl=controlList.findGroupById(controlID);
		if (graphControl!=null)
		{
			if (action==2)
				graphControl.setText(text, CUtil.StringToInt(fontColor), fontSize, fontFormat, CUtil.parseColor(backColor));
			else if (action==3)
				graphControl.setImageIndex(printImage);
			else
				graphControl.setBackground(CUtil.parseColor(text));
		}
	}
	
	void executeControlCommand(StateSnapshot command)
	{
		CMyToken token=new CMyToken(getFieldName(command), tokenDelimiter);
		String baseStr=token.GetNextToken();
		
		String idStr=CUtil.extractBetween("CTRL(",baseStr,")");
		
		// Coordinates go through scaleCoordinate with 1 for x values and 2 for y values.
		final int x1=scaleCoordinate(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),1);
		final int y1=scaleCoordinate(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),2);	
      final int x2=scaleCoordinate(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(command))), 1);
      final int y2=scaleCoordinate(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(command))), 2);	
		
		// The tokens are read in a fixed order. Each GetNextToken consumes one position, so
		// reordering these reads shifts every later argument.
		final String text=CalculaExpressaoNum(token.GetNextToken(),getVars(command));
		final int imageNumber=CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command)));
		final String primaryFile=CUtil.normalizePath(CalculaExpressaoStr(token.GetNextToken(),getVars(command)));
		final int animationControl=CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command)));
		final String backColor = CalculaExpressaoStr(token.GetNextToken(),getVars(command));
		
		int controlID=CUtil.StringToInt(idStr);
		final BarcodeData graphControl=controlList.findGroupById(controlID);
		if (graphControl!=null)
		{
		  final StringHolder result=new StringHolder("");
		  CUtil.runOnUiThread(true,uiHandler,new Refreshable() {
	      
	      @Override
	      public void refresh() {
	        result.value=graphControl.drawImage(x1, y1, x2, y2,
	            CUtil.StringToInt(text), 
	            primaryFile, imageNumber, animationControl, CUtil.parseColor(backColor));
	        
	      }
	    });
			// An empty string from drawImage means success. Any other text is the error message
			// reported under code -14.
			if (!result.value.equals(""))
			{
				CDadosCarregados.setPrintCommand(getErrorState(command),-14,result.value,"1.601",command.index);
				return;
			}
		}
		// This also runs when no control has the id, so a missing control clears the error state
		// rather than setting one.
		CDadosCarregados.clearPrintCommand(getErrorState(command));
		
	}

	void setTargetEnabled(StateSnapshot command) {
		CMyToken token=new CMyToken(getFieldName(command),tokenDelimiter);
		String baseStr=token.GetNextToken();
		String idStr=CUtil.extractBetween("CTRL(",baseStr,")");
		String r=token.GetNextToken();
		
		int controlId=CUtil.StringToInt(idStr);
		
		BarcodeData control=controlList.findGroupById(controlId);
    if (control!=null)
    {
      // The target token is passed unevaluated and receives "1" or "0" from the control's enabled
      // flag.
      SetTarget(r, (control.settings.enabled ? "1" : "0"),false,false,getVars(command));
    }
  
	}

	// input types: 2 numeric, 3 date, 4 time, 5 date and time, anything else text
	void openInputScreen(final StateSnapshot command)
	{
		CMyToken token=new CMyToken(getFieldName(command),tokenDelimiter);
		int inputType=CUtil.StringToInt(token.GetNextToken());
		String minLength=token.GetNextToken();
		String maxLength=token.GetNextToken();
		String decimals=token.GetNextToken();
		String destination=token.GetNextToken();
		// inputType, the length limits, decimals and destination stay raw tokens here. The length
		// limits and decimals are evaluated later, and only when not empty.
		int password=CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command)));
		int upperCase=CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command)));
		int setFocus=CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command)));
		int xPercent=CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command)));
		int yPercent=CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command)));
		int allowNegative=CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command)));

		String mask=CalculaExpressaoStr(token.GetNextToken(),getVars(command));
		String title=CalculaExpressaoStr(token.GetNextToken(),getVars(command));
		int multiLine=CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command)));
		
		Intent intent;
		String currentText="";
		if (CUtil.left(destination,4).equalsIgnoreCase("CTRL"))
		{
			// This takes length-6 characters, the digits between "CTRL(" and ")". For "CTRL(12)"
			// that is 8-6=2.
			int controlId=CUtil.StringToInt(CUtil.mid(destination,5,destination.length()-6));
			
			FormControl control=findControlById(controlId);
			// Only a control with alignment 2 is cast to TextControl. Any other control leaves
			// currentText empty and the screen still opens.
			if (control!=null && control.alignment==2)
			{
				TextControl textControl=(TextControl)control;
				currentText=textControl.getText2();
				if (textControl.readOnly)
					return;
			}
		}
		else if (CUtil.left(destination,3).equalsIgnoreCase("VAR"))
		{
			// The count is length-5 for the shorter "VAR(" prefix, so "VAR(7)" gives 6-5=1.
			// Indexes outside 0..999 give empty text instead of an array error.
			int varNumber=CUtil.StringToInt(CUtil.mid(destination,4,destination.length()-5));
			
			if (varNumber<0 || varNumber>=1000)
				currentText="";
			else
				currentText=getVars(command).variaveisProject[varNumber];
		}
		else if (CUtil.left(destination,4).equalsIgnoreCase("LVAR"))
		{
			// Local and temporary variables allow only indexes 0..99. Anything else starts the
			// screen with empty text.
			int varNumber=CUtil.StringToInt(CUtil.mid(destination,5,destination.length()-6));
			
			if (varNumber<0 || varNumber>=100)
				currentText="";
			else
				currentText=fieldValues[varNumber];
		}
		else if (CUtil.left(destination,4).equalsIgnoreCase("TVAR"))
		{
			int varNumber=CUtil.StringToInt(CUtil.mid(destination,5,destination.length()-6));
			
			if (varNumber<0 || varNumber>=100)
				currentText="";
			else
				currentText=command.vars.m_variaveis[varNumber];
		}
		switch(inputType)
		{
			case 2:
				intent=new Intent(this,CTeclNum.class);
				break;

			case 3:
			case 4:
			case 5:
				intent=new Intent(this,CTeclDateTime.class);
				break;

			default:
				intent=new Intent(this,CTeclAlNum.class);
				break;
		}
		intent.putExtra("m_kbTranslationOk",CalculaExpressaoStr(CDadosCarregados.okLabel,getVars(command)));
		intent.putExtra("m_kbTranslationCancel",CalculaExpressaoStr(CDadosCarregados.cancelLabel,getVars(command)));
		intent.putExtra("m_kbTranslationSpace",CalculaExpressaoStr(CDadosCarregados.spaceLabel,getVars(command)));
		intent.putExtra("m_kbTranslationCapsLock",CalculaExpressaoStr(CDadosCarregados.capsLockLabel,getVars(command)));
		intent.putExtra("m_kbTranslationShift",CalculaExpressaoStr(CDadosCarregados.shiftLabel,getVars(command)));
		intent.putExtra("m_kbTranslationClear",CalculaExpressaoStr(CDadosCarregados.clearLabel,getVars(command)));
		intent.putExtra("m_kbTranslationEnter",CalculaExpressaoStr(CDadosCarregados.enterLabel,getVars(command)));
		
		intent.putExtra("m_title",title);
		intent.putExtra("m_type",inputType);
		intent.putExtra("subProjectPrefix", getPrefix(command));
		// resultDone, tempVars and currentResult must be set before startActivityForResult, so the
		// result handler finds the variables and error state of this command. They are volatile so
		// the waiting loop sees the handler's change.
		resultDone=false;
		tempVars=getVars(command);
		currentResult=getErrorState(command);

		
		if (inputType==2)
		{
			intent.putExtra("m_password",password==1);
			// With no decimals token the number may hold up to 6 decimals. A value of 0 means an
			// integer, and any other value is the decimal limit.
			if (decimals.equals(""))
			{
				intent.putExtra("m_inteiro", false);
				intent.putExtra("m_maxDecimais", 6);
			}
			else
			{
				int m=CUtil.StringToInt(CalculaExpressaoNum(decimals,getVars(command)));
				intent.putExtra("m_inteiro", m==0);
				intent.putExtra("m_maxDecimais", m);
			}	
			intent.putExtra("m_valor",currentText);
			// The percentages become ratios, so 50 gives 0.5.
			intent.putExtra("m_xRatio", xPercent/100.0);
			intent.putExtra("m_yRatio", yPercent/100.0);
			intent.putExtra("m_allowNegative", allowNegative==1);
			if (!minLength.equals(""))
				intent.putExtra("m_minVal", CalculaExpressaoNum(minLength,getVars(command)));
			else
				intent.putExtra("m_minVal", "");

			if (!maxLength.equals(""))
				intent.putExtra("m_maxVal", CalculaExpressaoNum(maxLength,getVars(command)));
			else
				intent.putExtra("m_maxVal", "");				
			intent.putExtra("destination", destination);
			intent.putExtra("setFocus", setFocus);
			intent.putExtra("actionID", command.index);
			 // Request codes 5, 6 and 7 tell the result handler which screen answered: text,
			 // numeric, or date/time.
			 startActivityForResult(intent, 6);
		}
		else if (inputType==3 || inputType==5 || 
			inputType==4)
		{
			intent.putExtra("m_xRatio", xPercent/100.0);
			intent.putExtra("m_yRatio", yPercent/100.0);
			intent.putExtra("m_useDate", inputType==3 || inputType==5);
			intent.putExtra("m_useTime", inputType==4|| inputType==5);
			if (inputType==3)
				intent.putExtra("m_dateVal",CUtil.parseDateByPattern(currentText,mask));
			else if (inputType==4)
				intent.putExtra("m_timeVal",CUtil.parseTimeByPattern(currentText,mask));
			else
			{
				// For a combined date and time, the first 8 characters of the parsed value go in
				// as the date and the 6 from offset 8 as the time.
				intent.putExtra("m_dateVal", CUtil.left(CUtil.parseDateTimeByPattern(currentText,mask),8));
				intent.putExtra("m_timeVal", CUtil.mid(CUtil.parseDateTimeByPattern(currentText,mask),8,6));
			}
			intent.putExtra("m_mask", mask);
			intent.putExtra("destination", destination);
			intent.putExtra("setFocus", setFocus);
			intent.putExtra("actionID", command.index);
 	    	startActivityForResult(intent, 7);
		}
		else
		{
			
			intent.putExtra("m_password",password==1);
			intent.putExtra("m_multiLine",multiLine==1);
			// With no length token the text limit is 10000 characters.
			if (maxLength.equals(""))
				intent.putExtra("m_maxCar", 10000);
			else
				intent.putExtra("m_maxCar", CUtil.StringToInt(CalculaExpressaoNum(maxLength,getVars(command))));
			intent.putExtra("m_texto", currentText);
			// upperCase 1 sets caps, 3 sets shift, and 4 sets both.
			intent.putExtra("m_checkCaps", upperCase==1 || upperCase==4);
			intent.putExtra("m_checkShift", upperCase==3 || upperCase==4);
			intent.putExtra("m_xRatio", xPercent/100.0);
			intent.putExtra("m_yRatio", yPercent/100.0);
			intent.putExtra("destination", destination);
			intent.putExtra("setFocus", setFocus);
			intent.putExtra("actionID", command.index);
			 startActivityForResult(intent, 5);
		}
		// block until the keyboard activity reports its result
		while (!resultDone)
		{
			
			synchronized(lock2)
			{	    
	    	try {
	    		lock2.wait(1000L);
	    	}
	    	catch (InterruptedException ex)
	    	{}
			}
		}
		// These are cleared only after a result arrives. A read-only control returns earlier
		// without touching them or starting any screen.
		tempVars=null;
		currentResult=null;
	}

}
