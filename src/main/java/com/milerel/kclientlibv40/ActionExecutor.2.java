/*
 * Runs a form script's loop, navigation, session and keyboard actions: it steps loop sources row
 * by row into variables, opens a child form and waits for its results, closes the current form
 * with return values, switches sessions and injects key events. Each action's parameter string is
 * split on argSeparator, then itemSeparator, then fieldSeparator. Each piece is evaluated against
 * the snapshot's variables before form.SetTarget assigns it. Anything that touches views or the
 * activity is posted to the UI thread through handler. Values pass between forms as the Intent
 * extras RESULT_COUNT, RESULT_VALUES and RESULT_IS_STRING.
 */
package com.milerel.kclientlibv40;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import org.json.JSONArray;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Bound to one form and the handler that reaches its UI thread; returnFromForm builds a fresh
 * instance against the active form when the call has to be redone there.
 */
public class ActionExecutor
{

	ConnectionState helper;
	
	// Assigns the current row of a loop source to its target variables and advances to the next row.
	boolean executeStep(DataRecord plStk, TempVars vars)
	{
		 ChartControl cc;
		 boolean moreRecs=true;
		 if (plStk == null)
			 return false;
		 else 
        if (plStk.payload == null)
        	return false;
        else
        if (plStk.columnIndex<plStk.maxValue) 
    	{
    		// endIndex selects the kind of loop source. payload holds that source: a chart
    		// control, a String array of rows, a result set, the remaining text, an XML Document
    		// or a JSONArray. columnIndex is the zero-based current row and is advanced by the
    		// common tail unless a case returns first.
    		switch (plStk.endIndex)
    		{
    		case 1:
    			cc=(ChartControl)(plStk.payload);
    			// The row is selected here, but the adapter refresh and scroll touch the list
    			// view, so they are posted to the UI thread.
    			cc.selectRow(plStk.columnIndex, false, false);
    			// Final copies so the anonymous Refreshable can capture them.
    			final DataRecord plStk2=plStk;
    			final ChartControl ccf=cc;
    	        CUtil.runOnHandler(false, handler,
        		new Refreshable()
        		{
    				@Override
    				public void refresh()
    				{
                        ResultGridAdapter vg = (ResultGridAdapter)ccf.listView.getAdapter();
					    if (vg != null)
					    	vg.notifyDataSetChanged();
					    ccf.listView.setSelection(plStk2.columnIndex);
    				};
        		});
    	         // Stores the one-based row number; columnIndex 0 gives "1".
    	         form.SetTarget(plStk.prefix, CUtil.intToString(plStk.columnIndex+1), true, false, vars);
    			break;
    			
    		case 2:
    		{
			   // prefix lists the target variables, defaultValue the parallel masks and
			   // description the parallel patterns; all three are consumed in step, and field j of
			   // the current row (fields separated by \005) goes to the j-th variable.
			   CMyToken tk=new CMyToken(plStk.prefix, itemSeparator);
	           CMyToken tTM=new CMyToken(plStk.defaultValue, itemSeparator);
			   CMyToken tTR=new CMyToken(plStk.description, itemSeparator);
			   int j=0;
			   while (tk.HasTokens())
			   {
				   String getstr=CUtil.nthFieldChar(((String[])(plStk.payload))[plStk.columnIndex], j, '\005');
				   String mask=tTM.GetNextToken();
				   String trTbl=tTR.GetNextToken();
				   // Masks 3, 4 and 8 reparse the field with the pattern as a date, a time or a
				   // date-time; an empty pattern leaves the raw text.
				   if (mask.equals("3") && !trTbl.equals(""))
				     getstr=CUtil.parseDateByPattern(getstr, trTbl);
				   else
				   if (mask.equals("4") && !trTbl.equals(""))
				     getstr=CUtil.parseTimeByPattern(getstr, trTbl);
				   else
				   if (mask.equals("8") && !trTbl.equals(""))
				     getstr=CUtil.parseDateTimeByPattern(getstr, trTbl);
				   String varName=tk.GetNextToken();
			       // Mask 0 clears the third flag and masks 2 and 3 clear the fourth; any other
			       // mask passes true for both.
			       form.SetTarget(varName, getstr, !mask.equals("0"), !mask.equals("2") && !mask.equals("3"), vars);
			       j++;
			   }
    		}
	   	  	    break;
    			
		    case 3:
		    case 4:
		       
			    CMyToken tk=new CMyToken(plStk.prefix, itemSeparator);
		        CMyToken tTM=new CMyToken(plStk.defaultValue, itemSeparator);
			    CMyToken tTR=new CMyToken(plStk.description, itemSeparator);
			    // mask stays GENERIC for type 4 because only type 3 reads masks, so both SetTarget
			    // flags are true there.
			    String mask="GENERIC";
			    String fieldStringVal="";
			    int j=0;
			    SqlResultSet tmpRS;
			    while (tk.HasTokens())
			    {
		    	   // With required the payload is a SqlResultSet read at column j of row
		    	   // columnIndex, and a null set or a failed move yields an empty string;
		    	   // otherwise it is a String array split as in type 2.
		    	   if (plStk.required)
		    	   {
			    	   	tmpRS=(SqlResultSet) (plStk.payload);
			    	   	if (tmpRS==null)
			    	   		fieldStringVal="";
			    	   	else
					    if (tmpRS.moveTo(plStk.columnIndex))
					     	fieldStringVal=tmpRS.getString(j);
					    else
			    	  	    fieldStringVal="";
		    	   }
		    	   else
		    	       fieldStringVal=CUtil.nthFieldChar(((String[])(plStk.payload))[plStk.columnIndex], j, '\005');
			       String fName=tk.GetNextToken();
			       // Only the text before fieldSeparator names the variable, so "A" +
			       // fieldSeparator + "B" targets A.
			       if (fName.indexOf(fieldSeparator)>=0)
			           fName=CUtil.left(fName, fName.indexOf(fieldSeparator));
			       // Only type 3 applies masks and patterns; type 4 assigns the raw values.
			       if (plStk.endIndex==3)
			       {
				       mask=tTM.GetNextToken();
				       String trTbl=tTR.GetNextToken();
				       if (mask.equals("3") && !trTbl.equals(""))
				         fieldStringVal=CUtil.parseDateByPattern(fieldStringVal, trTbl);
				       else
				       if (mask.equals("4") && !trTbl.equals(""))
				         fieldStringVal=CUtil.parseTimeByPattern(fieldStringVal, trTbl);
				       else
				       if (mask.equals("8") && !trTbl.equals(""))
				         fieldStringVal=CUtil.parseDateTimeByPattern(fieldStringVal, trTbl);
			       }
			       form.SetTarget(fName, fieldStringVal, !mask.equals("0"), !mask.equals("2") && !mask.equals("3"), vars);
			       j++;
			    }
			    break;
			    
		    case 5:  // split
		    	   // Split: payload is the unconsumed text and unit the delimiter. Each step
		    	   // assigns the text before the first delimiter and keeps the rest; for example
		    	   // "a,b" with "," assigns "a" and leaves "b".
		    	   int ssPos=((String)(plStk.payload)).indexOf(plStk.unit);
		    	   // Without a delimiter the whole remainder is the last piece, so payload becomes
		    	   // empty and columnIndex is set to 1.
		    	   if (ssPos<0)
		    	   {
			    	   form.SetTarget(plStk.prefix, (String)(plStk.payload), true, true, vars);
			    	   plStk.payload="";
			    	   plStk.columnIndex=1;
		    	   }
		    	   else
		    	   {
				    	   form.SetTarget(plStk.prefix, CUtil.left(((String)(plStk.payload)), ssPos), true, true, vars);
				    	   plStk.payload=CUtil.substringFrom(((String)(plStk.payload)), ssPos+plStk.unit.length());
		    	   }
		    	   // Returns directly, so the common tail does not advance columnIndex for splits.
		    	   return true;
			    	
		    case 6: // xml
		    	   // XML: the root's child chosen by columnIndex, unit and isValid supplies the
		    	   // text for prefix.
		    	   Document _dom=(Document)(plStk.payload);
		    	   Element root=_dom.getDocumentElement();
		    	   if (root == null)
		    	   {
	    			 // A missing root records error -1002 and pushes columnIndex to maxValue, so
	    			 // any later step returns false straight away.
	    			 CDadosCarregados.setPrintCommand(vars.errorState, -1002, "Error loading root element from XML structure!", "1.318", plStk.precision);
		    		 plStk.columnIndex=plStk.maxValue;
		    		 return false;
		    	   }
		    	   
		    	   Element ce=CUtil.findChildElement(root, plStk.columnIndex, plStk.unit, plStk.isValid, true);
		    	   if (ce==null)
		    	   {
		    		   // No matching child ends the loop the same way.
		    		   plStk.columnIndex=plStk.maxValue;
		    		   return false;
		    	   }
		    	   
			       form.SetTarget(plStk.prefix, CUtil.elementText(ce), true, true, vars);

		    	   
		    	   // label lists attribute mappings, each an attribute-name expression and a
		    	   // variable name joined by fieldSeparator. An entry with an empty name or
		    	   // variable is skipped, and an absent attribute sets its variable to an empty
		    	   // string.
		    	   if (!plStk.label.equals(""))
			       {
			           tk=new CMyToken(plStk.label, itemSeparator);
			       	   while (tk.HasTokens())
			       	   {
			       		   String fInfo=tk.GetNextToken();
			       		   if (!fInfo.equals(""))
			       		   {
						       CMyToken tt2=new CMyToken(fInfo, fieldSeparator);
						       String attName=evaluateString(tt2.GetNextToken(), vars);
						       String varName=tt2.GetNextToken();
						       if (!attName.equals("") && !varName.equals(""))
						       {
					    		   Attr att=CUtil.getAttributeNode(ce, attName);
					    		   if (att==null)
					   			      form.SetTarget(varName, "", true, true, vars);
					    		   else
							       form.SetTarget(varName, CUtil.attributeValue(att), true, true, vars);
						       }
			       		   }
			       	   }
			       }
		    	   break;
			    	
		    case 7:
		    	   // Conditional loop: the first call (columnIndex 0) only moves columnIndex to 1
		    	   // and assigns nothing. Later calls assign unit, evaluated as a string when
		    	   // defaultValue is "1" and as text otherwise.
		    	   if (plStk.columnIndex>0)
		    	   {
			    	   if (plStk.defaultValue.equals("1"))
				          form.SetTarget(plStk.prefix, evaluateString(plStk.unit, vars), true, true, vars); 
			    	   else
  				          form.SetTarget(plStk.prefix, evaluateText(plStk.unit, vars), true, false, vars); 
		    	   }
		    	   else
		    		   plStk.columnIndex++;
		    	   
		    	   // The loop continues while the format condition holds; this case returns
		    	   // directly, so columnIndex stays at 1 after the first call.
		    	   moreRecs=checkCondition(plStk.format, vars);
		    	   
		    	   return moreRecs;
		    	   
		    case 8:  // JSON
		    	   JSONArray jResp;
		    	   Object jObj=null;
                   // JSON: a null array ends the loop at once.
                   jResp=(JSONArray)(plStk.payload);
                   if (jResp==null)
                   {
  		    		   plStk.columnIndex=plStk.maxValue;
  		    		   return false;
                   }

                   // An index past the end, or any other exception from get, leaves jObj null,
                   // which ends the loop.
                   try
                   {
                      jObj=jResp.get(plStk.columnIndex);
                   } catch (Exception throwAway) { }
                   
    		      if (jObj==null)
    		      {
    		    	   plStk.columnIndex=plStk.maxValue;
    		           return false;
    		      }
    		      
    		      // jsonValueToString reports a type code in ih. Codes 2 and 5 clear the fourth
    		      // flag, and the code itself is stored in the variable named by defaultValue.
    		      IntHolder ih=new IntHolder(0);
    	          String jVal=CUtil.jsonValueToString(jObj, ih);
                  form.SetTarget(plStk.prefix, jVal, true, ih.value != 2 && ih.value != 5, vars);
                  form.SetTarget(plStk.defaultValue, CUtil.intToString(ih.value), true, false, vars);
		    }
    	}
        else
        	return false;
        // Common tail for types 1 to 4, 6 and 8, and for any unmatched endIndex: move to the next
        // row.
        plStk.columnIndex++;    	
        return true;		    
	}
	
	/**
	 * Arguments in order: FORM(n), the input list, the output list, the starting plane (optionally
	 * wrapped in PLANE()) and PRJ(name). Returns the child's result code when it is 5 to 9, and 0
	 * otherwise, including for code 10.
	 */
	int launchForm(final StateSnapshot state)
	{
		CMyToken args=new CMyToken(getParameter(state), argSeparator);
		final String pagIdJ=args.GetNextToken();
		final String pars=args.GetNextToken();
		final String rets=args.GetNextToken();
		String planeCounter=args.GetNextToken();
		if (CUtil.left(planeCounter, 6).compareToIgnoreCase("PLANE(")==0)
			planeCounter=CUtil.extractBetween("PLANE(" , planeCounter , ")");
		int startingPlane=CUtil.StringToInt(evaluateText(planeCounter, getVars(state)));
		
		String sToken=args.GetNextToken();
		sToken=CUtil.extractBetween("PRJ(" , sToken , ")");
		// An empty PRJ keeps the caller's sub-project prefix, and the main project name maps to an
		// empty prefix. Any other name gets a trailing dot, so PRJ(abc) gives "abc.".
		String subProject=(sToken.length()>0 ? (sToken.equals(CDadosCarregados.mainProjectName) ? "" : sToken + ".") : getSubProjectPrefix(state));
		int _pagIndex=CUtil.StringToInt(CUtil.extractBetween("FORM(" , pagIdJ , ")"));
		
		final Intent a = new Intent(form, CMyFormDlg.class);
		a.putExtra("m_lauchTimeStamp", CDadosCarregados.launchTimeStamp);
		a.putExtra("PAGIDJ", _pagIndex);
		a.putExtra("START_PLANE", startingPlane);
		a.putExtra("SUB_PROJECT", subProject);
		if (!pars.equals(""))
		{
			// Inputs are stored in the slot numbered by LVAR(n), so unused slots stay null. Each
			// entry is LVAR(n), a string flag that counts only when it is "1", and an expression.
			String[] _reloadVarInputValues = new String [100];
			boolean[] _reloadVarInputIsString = new boolean [100];
			for (int i=0; i<100; i++)
				_reloadVarInputValues[i]=null;
			CMyToken rl=new CMyToken(pars, itemSeparator);
			String sp=rl.GetNextToken();
		    // The token loop stops at the first empty token.
		    while (!sp.equals(""))
		    {
				CMyToken tt=new CMyToken(sp, fieldSeparator);
				String varIndexToken=tt.GetNextToken();
				int vIndex=CUtil.StringToInt(CUtil.extractBetween("LVAR(" , varIndexToken , ")"));
				_reloadVarInputIsString[vIndex]=(tt.GetNextToken()).equals("1");
				if (_reloadVarInputIsString[vIndex])
			  	   _reloadVarInputValues[vIndex]=evaluateString(tt.GetNextToken(), getVars(state));
				else
				   _reloadVarInputValues[vIndex]=evaluateText(tt.GetNextToken(), getVars(state));
		        sp=rl.GetNextToken();
			}
			a.putExtra("VARS_VALUES", _reloadVarInputValues);
		    a.putExtra("VARS_IS_STRING", _reloadVarInputIsString);
		}
    	// Cleared before launching so the code and Intent read after the wait come from this child
    	// alone; the wait loop below exits only once layoutDone is true.
    	form.pendingCode = 0;
	    form.pendingIntent = null;
	    form.layoutDone = false;
    	Runnable runLayout=new Runnable()
		{
			@Override
			public void run()
			{
				try
				{                      
					form.startActivityForResult(a, 2);
				}
				catch (Exception e)
				{
					// On a failed launch the catch block sets layoutDone itself and notifies
					// waitLock, so the blocked caller is released.
					CUtil.showMessage(e.getMessage(), form);      
					form.layoutDone = true;
					synchronized (form.waitLock)
					{
						form.waitLock.notify();
					}  
				}
			}
		};      
		handler.post(runLayout);
		// Waits in one-second slices, so a missed notify only delays the next check; interrupts
		// are swallowed and the loop keeps waiting.
		while (!form.layoutDone)
		{
		   	synchronized (form.waitLock) {
		   		try
		   		{
				    form.waitLock.wait(1000);
		   		} catch (InterruptedException e)
		   		{
		       }
			}
		}
		final int retVal=form.pendingCode;
		final int resCount;
		final String[] _resultValues;
		final boolean[] _resultIsString;
 		// Without a result Intent resCount is 0, which makes every output variable empty below.
 		if (form.pendingIntent == null)
		{
 			resCount=0;
 			_resultValues=null;
 			_resultIsString=null;
 		}
		else
		{
			resCount=form.pendingIntent.getIntExtra("RESULT_COUNT", 0);
			if (resCount>0)
			{
 		        _resultValues=form.pendingIntent.getStringArrayExtra("RESULT_VALUES");
 		        _resultIsString=form.pendingIntent.getBooleanArrayExtra("RESULT_IS_STRING");
			} 
			else
			{
	 			_resultValues=null;
	 			_resultIsString=null;
			
			}
		}

		// Output variables take results by position; any output beyond resCount is set to an empty
		// string with the third flag false.
		if (!rets.equals(""))
		{
			CMyToken rl=new CMyToken(rets, itemSeparator);
			String sp=rl.GetNextToken();
			int index=0;
			while (!sp.equals(""))
			{
				if (index>=resCount)
				  form.SetTarget(sp, "", false, true, getVars(state));
				else
				  form.SetTarget(sp, _resultValues[index], true, _resultIsString[index], getVars(state));
			  sp=rl.GetNextToken();
	          index++;
			}
		}
        // Result 10 closes this form as well, with the same values, unless targetForm and
        // targetSubProject name this form; in that case the form stays open and 0 is returned.
        if (retVal == 10) {
        	if (CUtil.StringToInt(CDadosCarregados.targetForm) != form.formId || !CDadosCarregados.targetSubProject.equals(form.dbPrefix))
        		CUtil.runOnHandler(false, handler,
        			new Refreshable()
        			{
        				@Override
        				public void refresh() 
        				{ 
	                       endUpdateBlock();
      					   hideProgressDialog(0);
	                       Intent intent = new Intent();
	                       intent.putExtra("RESULT_COUNT", resCount);
						   if (resCount>0)
						   {
				             intent.putExtra("RESULT_VALUES", _resultValues);
	                         intent.putExtra("RESULT_IS_STRING", _resultIsString);
						   }
                           // A queued pendingAction is removed from uiHandler before the form
                           // finishes.
                           if (form.pendingAction != null)
                           {
                        	   form.uiHandler.removeCallbacks(form.pendingAction);
                        	   form.pendingAction = null;
                           }
                           form.setResult(10, intent);
                           form.closing=true;
                           form.cancelIdleTimeout();
		                   form.finish();
        				}            					
        			});
        }
        else
	    if (retVal == 5 || retVal == 6 || retVal == 7 || retVal == 8 ||
	    	retVal == 9 || retVal == 10)
        	return retVal;
        
        return 0;
	}
	
	/**
	 * Stops every control and panel and cancels both panel tasks before clearing the control list.
	 * It then builds return values from the first argument's item list. Only when finishActivity
	 * is true does it finish the form, with result 0, on the UI thread.
	 */
	void finishWithResults(boolean finishActivity, final StateSnapshot state)
	{
	   int c;	
       form.prepareToClose();
       for (c=0; c<form.controlList.controlCount; c++)
       {
       	   // stopRequested is set even on controls that are not running; stop() is called only on
       	   // running ones.
       	   form.controlList.controls[c].stopRequested=true;
       	   if (form.controlList.controls[c].running)
       		  form.controlList.controls[c].stop();
       }
       
       for (c=0; c<form.controlList.panelCount; c++)
       {
       	  form.controlList.panels[c].stopRequested=true;
       	  if (form.controlList.panels[c].running)
       		form.controlList.panels[c].stop();
       	  if (form.controlList.panels[c].primaryTask!=null)
       	  {
       		  form.controlList.panels[c].primaryTask.cancel();
       		  form.controlList.panels[c].primaryTask=null;
       	  }
       	  if (form.controlList.panels[c].secondaryTask != null)
       	  {
       		  form.controlList.panels[c].secondaryTask.cancel();
       		  form.controlList.panels[c].secondaryTask = null;
       	  }
       }	       
		form.controlList.clear();
	  	
	  	form.keyboardActive=true;

       final int resCount;
		final String[] _resultValues;
		final boolean[] _resultIsString;
		String inRets=getParameter(state);
		if (inRets.equals(""))
		{
 			resCount=0;
 			_resultValues=null;
 			_resultIsString=null;
		}
		else
		{
           String sToken= (new CMyToken(inRets, argSeparator)).GetNextToken();
		   if (sToken.equals(""))
		   {
			   resCount=0;
			   _resultValues=null;
			   _resultIsString=null;
		   }
		   else
		   {
				// Two passes: the first counts items up to the first empty token to size the
				// arrays, and the second splits each item into a string flag and an expression and
				// evaluates it.
				CMyToken rl=new CMyToken(sToken, itemSeparator);
				String sp=rl.GetNextToken();
				c=0;
				while (!sp.equals(""))
				{
				  sp=rl.GetNextToken();
				  c++;
				}
				if (c>0)
				{
					resCount=c;
					_resultValues=new String [resCount];
					_resultIsString=new boolean [resCount];
					
					rl=new CMyToken(sToken, itemSeparator);
					sp=rl.GetNextToken();
					c=0;
					while (!sp.equals(""))
					{
       				    CMyToken tt=new CMyToken(sp, fieldSeparator);
		        		_resultIsString[c]=(tt.GetNextToken()).equals("1");
				        if (_resultIsString[c])
                           _resultValues[c]=evaluateString(tt.GetNextToken(), getVars(state));
				        else
                           _resultValues[c]=evaluateText(tt.GetNextToken(), getVars(state)); 
			            sp=rl.GetNextToken();
			            c++;
					}
				}
				else
				{
					resCount=0;
					_resultValues=null;
					_resultIsString=null;
				}
		   }
		}

		// With flagX set, event X5 of this form runs before the form closes.
		if (form.flagX)
			executeActionsForEvent(form.formId, -2, "X5", false, null);
       
	   if (finishActivity)
		   CUtil.runOnHandler(false, handler,
	          new Refreshable()
	          {
				@Override
				public void refresh() 
				{ 
                 endUpdateBlock();
				 hideProgressDialog(0);
				 Intent intent = new Intent();
                 intent.putExtra("RESULT_COUNT", resCount);
				 if (resCount>0)
				 {
                  intent.putExtra("RESULT_VALUES", _resultValues);
                  intent.putExtra("RESULT_IS_STRING", _resultIsString);
				 }
                  if (form.pendingAction != null){
                      form.uiHandler.removeCallbacks(form.pendingAction);
                      form.pendingAction = null;
                  }
			      form.setResult(0, intent);
                  form.closing=true;
                  form.cancelIdleTimeout();
			      form.finish(); 
				 
				};
	          });
	}
	

	/**
	 * Arguments: FORM(expr), the value list and PRJ(name). The target form and sub-project go into
	 * globals, and finishWithResults runs with an empty snapshot to clean up without returning
	 * values or finishing. The form then finishes with result 10 carrying this method's own
	 * values.
	 */
	void finishWithProjectVars(final StateSnapshot state)
	{
	   int c;	
       form.prepareToClose();
	   
       final int resCount;
		final String[] _resultValues;
		final boolean[] _resultIsString;
	    CMyToken args=new CMyToken(getParameter(state), argSeparator);
	    final String form2Invoke=evaluateText(CUtil.extractBetween("FORM(" , args.GetNextToken() , ")"), getVars(state));
        String pars=args.GetNextToken();
	    boolean _isVarString;
	    String sToken=args.GetNextToken();
		sToken=CUtil.extractBetween("PRJ(" , sToken , ")");
	    String subProject=(sToken.length()>0 ? (sToken.equals(CDadosCarregados.mainProjectName) ? "" : sToken + ".") : getSubProjectPrefix(state));	        
	        
		if (pars.equals(""))
		{
			resCount=0;
			_resultValues=null;
			_resultIsString=null;
		}
		else
		{
			CMyToken rl=new CMyToken(pars, itemSeparator);
			String sp=rl.GetNextToken();
			c=0;
			while (!sp.equals(""))
			{
			  sp=rl.GetNextToken();
			  c++;
			}
			if (c>0)
			{
				resCount=c;
				_resultValues=new String [c];
				_resultIsString=new boolean [c];
				
				rl=new CMyToken(pars, itemSeparator);
				sp=rl.GetNextToken();
				c=0;
				while (!sp.equals(""))
				{
   				    CMyToken tt=new CMyToken(sp, fieldSeparator);
	        		_isVarString=_resultIsString[c]=(tt.GetNextToken()).equals("1");
                    if (_isVarString)
                       _resultValues[c]=evaluateString(tt.GetNextToken(), getVars(state));
                    else
                       _resultValues[c]=evaluateText(tt.GetNextToken(), getVars(state));
                    sp=rl.GetNextToken();
		            c++;
				}
			}
			else
			{
				resCount=0;
				_resultValues=null;
				_resultIsString=null;
			}
		}
				
   		StateSnapshot ss=new StateSnapshot();
   		ss.opCode=0;
   		ss.params="";
   		ss.data=null;
        // A launchForm that receives result 10 reads these two globals to decide whether its own
        // form closes too.
        CDadosCarregados.targetSubProject=subProject;
        CDadosCarregados.targetForm=form2Invoke;
        finishWithResults(false, ss);
   		
        CUtil.runOnHandler(false, handler,
               new Refreshable()
               {
        		@Override
        		public void refresh() 
        		{ 
                  endUpdateBlock();
				  hideProgressDialog(0);
                  Intent intent = new Intent();
                  intent.putExtra("RESULT_COUNT", resCount);
    			  if (resCount>0)
    			  {
                  intent.putExtra("RESULT_VALUES", _resultValues);
                  intent.putExtra("RESULT_IS_STRING", _resultIsString);
    			  }
                  if (form.pendingAction != null)
                  {
                	   form.uiHandler.removeCallbacks(form.pendingAction);
                	   form.pendingAction = null;
                  }
                  form.setResult(10, intent);
                  form.closing=true;
                  form.cancelIdleTimeout();
    			  form.finish(); 
        		};
               });
	}

	
	/**
	 * Fills _vba from the first argument's item list with the same count-then-evaluate passes as
	 * finishWithResults. It returns without touching _vba when the parameter, the list or _vba
	 * itself is empty or null.
	 */
	void loadResultVars(final StateSnapshot state, ArrayBundle _vba)
	{
	   int c;	
       
		if (getParameter(state).equals(""))
 			return;
           String sToken= (new CMyToken(getParameter(state), argSeparator)).GetNextToken();
		   if (sToken.equals("") || _vba==null)
			   return ;
		   
		    // count is reset before counting; when it ends at 0, the previous values and flags
		    // arrays are left in place.
		    _vba.count=0;
				CMyToken rl=new CMyToken(sToken, itemSeparator);
				String sp=rl.GetNextToken();
				c=0;
				while (!sp.equals(""))
				{
					_vba.count++;
					sp=rl.GetNextToken();
				}
				if (_vba.count>0)
				{
					_vba.values=new String [_vba.count];
					_vba.flags=new boolean [_vba.count];
					
					rl=new CMyToken(sToken, itemSeparator);
					sp=rl.GetNextToken();
					c=0;
					while (!sp.equals(""))
					{
       				    CMyToken tt=new CMyToken(sp, fieldSeparator);
		        		_vba.flags[c]=(tt.GetNextToken()).equals("1");
			            if (_vba.flags[c])
                          _vba.values[c]=evaluateString(tt.GetNextToken(), getVars(state));
			            else
                          _vba.values[c]=evaluateText(tt.GetNextToken(), getVars(state)); 
			            sp=rl.GetNextToken();
			            c++;
					}
				}
	}
	
	
	void returnFromForm(final int code, final StateSnapshot state)
	{
		
		// Only the active form finishes itself. For any other form, the call is repeated on the UI
		// thread by a new executor bound to the active form, with the same code and state.
		if (form == CDadosCarregados.activeForm)
		{
			// An empty snapshot makes finishWithResults return no values and leaves finishing to
			// the Refreshable below.
			StateSnapshot ss=new StateSnapshot();
			ss.opCode=0;
			ss.params="";
		    ss.data=null;
			finishWithResults(false, ss);
			
			
            CUtil.runOnHandler(false, handler,
                   new Refreshable()
                   {
            	    @Override
            	    public void refresh() 
            	    { 
            	      endUpdateBlock();
    				  hideProgressDialog(0);
                      Intent intent = new Intent();
                      intent.putExtra("RESULT_COUNT", 0);
                      
                      if (form.pendingAction != null)
                      {
                   	      form.uiHandler.removeCallbacks(form.pendingAction);
                   	      form.pendingAction = null;
                      }
                      form.setResult(code, intent);
                      form.closing=true;
                      form.cancelIdleTimeout();
            	      form.finish(); 
            	    };
                   });
		}
		else
		{
            CUtil.runOnHandler(true, handler,
                    new Refreshable()
                    {
     				   @Override
     				   public void refresh() 
     				   { 
      				     new ActionExecutor(new Handler(),CDadosCarregados.activeForm).returnFromForm(code, state); 
     				   };
                    });
		}
	}
	

	/**
	 * Arguments: a session label, a keep flag and a preferExt flag. Labels are appended to
	 * sessionLabels, the error state is cleared, variables may be blanked, and the form closes
	 * with code 8.
	 */
	void startSession(StateSnapshot state)
	{
		CMyToken args=new CMyToken(getParameter(state), argSeparator);
		
		  String uSessionLabel=evaluateString(args.GetNextToken(), getVars(state));
	      boolean keepSess=CUtil.StringToInt(evaluateText(args.GetNextToken(), getVars(state))) == 1;
	      boolean preferExt=CUtil.StringToInt(evaluateText(args.GetNextToken(), getVars(state))) == 1;
	      
	      // With keepSess 1 the main project name is appended before the new label, each preceded
	      // by argSeparator.
	      if (keepSess)
	    	  CDadosCarregados.sessionLabels=CDadosCarregados.sessionLabels+argSeparator+CDadosCarregados.mainProjectName;
	      CDadosCarregados.sessionLabels=CDadosCarregados.sessionLabels+argSeparator+uSessionLabel;
	      CDadosCarregados.clearPrintCommand(getErrorState(state));
	      
	      // Unless preferExt is 1, variables 0 to 999 of the current sub-project are reset to
	      // empty strings.
	      if (!preferExt)
	      {
	    	  for (int i=0; i<1000; i++)
	    		  CDadosCarregados.setVariableValue(null, null, i, "", true, true, getSubProjectPrefix(state));
	      }
	    
          returnFromForm(8, state);
	}
	
	
	/**
	 * Stores the evaluated parameter as the global sessionKey and closes the form with code 9.
	 */
	void  setSessionKey(StateSnapshot state)
	{
		  String code=evaluateString(getParameter(state), getVars(state));
	      CDadosCarregados.sessionKey=code;
          returnFromForm(9, state);
	}
	

	/**
	 * Arguments: the mapped flag, isVirtual text, keyText and the event type, all sent to the
	 * active form's focused view. Each keyText character is pressed in order, then the isVirtual
	 * keys are sent, then the keyText keys are released in reverse order, so they stay down around
	 * the others.
	 */
	void sendKeyEvents(final StateSnapshot state)
	{
		CMyToken args=new CMyToken(getParameter(state), argSeparator);
		
		boolean mapped=evaluateText(args.GetNextToken(), getVars(state)).equals("1");
		String isVirtual=evaluateString(args.GetNextToken(), getVars(state));
		String keyText=evaluateString(args.GetNextToken(), getVars(state));
		final int eventType=CUtil.StringToInt(evaluateText(args.GetNextToken(), getVars(state)));
		
		if (mapped)
		{ 
		   // With mapped "1", both texts are passed through unescapeControlChars before any key is
		   // sent.
		   isVirtual=CUtil.unescapeControlChars(isVirtual);
		   keyText=CUtil.unescapeControlChars(keyText);
		}
		
		View focusedField=null;
		// Any exception while reading the focus, such as no active form, drops the whole request.
		try
		{
		    focusedField = CDadosCarregados.activeForm.getWindow().getCurrentFocus();
		}
		catch (Exception e)
		{
			return;
		}
		// Only type 3 falls back to the decor view when nothing has focus; other types then send
		// nothing.
		if (focusedField==null && eventType == 3)
		     focusedField = CDadosCarregados.activeForm.getWindow().getDecorView();
        if (focusedField != null)
        {

          // event type 3 sends the characters as raw key codes, the others map them through KeyCodeTable
          final BaseInputConnection inConn=new BaseInputConnection(focusedField, false);
          for (int i=0; i<keyText.length(); i++)
          {
        	  final char code=keyText.charAt(i);

        	  inConn.sendKeyEvent(eventType == 3 ? new KeyEvent(0,0,KeyEvent.ACTION_DOWN,code,0,0,0,0,KeyEvent.FLAG_VIRTUAL_HARD_KEY):       	  
        	      new KeyEvent(0,0,KeyEvent.ACTION_DOWN,KeyCodeTable.mapKey(code),0,0,0,0,KeyEvent.FLAG_VIRTUAL_HARD_KEY));       	  
          }
          // Type 2 sends isVirtual as one multi-character KeyEvent; other types press and release
          // each character and skip those whose code is 0.
          if (eventType != 2)
          {
              for (int i=0; i<isVirtual.length(); i++)
              {
            	  int code;
            	  // Type 3 uses the character itself as the key code; other types look it up with
            	  // unmapKey.
            	  if (eventType == 3)
            		  code=isVirtual.charAt(i);
            	  else
            		  code=KeyCodeTable.unmapKey(isVirtual.charAt(i));
            	  
            	  if (code!=0)
            	  {
	            	  inConn.sendKeyEvent(
	            			  new KeyEvent(0,0,KeyEvent.ACTION_DOWN,code,0,0,0,0,KeyEvent.FLAG_VIRTUAL_HARD_KEY));
	            	  inConn.sendKeyEvent(
	            			  new KeyEvent(0,0,KeyEvent.ACTION_UP,code,0,0,0,0,KeyEvent.FLAG_VIRTUAL_HARD_KEY)); 
            	  }
              }
          }      
          else
        	  inConn.sendKeyEvent(new KeyEvent(0,isVirtual,0,KeyEvent.FLAG_SOFT_KEYBOARD));       	  
          
          for (int i=keyText.length()-1; i>=0; i--)
          {
        	  final char code=keyText.charAt(i);
        	  
        	  inConn.sendKeyEvent(eventType == 3 ? new KeyEvent(0,0,KeyEvent.ACTION_UP,code,0,0,0,0,KeyEvent.FLAG_VIRTUAL_HARD_KEY):       	  
        		  new KeyEvent(0,0,KeyEvent.ACTION_UP,KeyCodeTable.mapKey(code),0,0,0,0,KeyEvent.FLAG_VIRTUAL_HARD_KEY));       	  
          }

        }
	}


	/**
	 * Shared with CDadosCarregados: argSeparator splits action arguments, itemSeparator splits
	 * list entries and fieldSeparator splits the parts of one entry.
	 */
	static final String argSeparator=CDadosCarregados.argSeparator;
	static final String itemSeparator=CDadosCarregados.itemSeparator;
	static final String fieldSeparator=CDadosCarregados.fieldSeparator;
	/**
	 * Posts UI-thread work for the form this executor acts on.
	 */
	Handler handler;
	CMyFormDlg form;

	boolean pending=false;

}
