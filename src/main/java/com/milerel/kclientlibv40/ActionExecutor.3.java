package com.milerel.kclientlibv40;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import java.util.concurrent.atomic.AtomicBoolean;

public class ActionExecutor
{
  // ---------------------------------------------------------------------------------
  // constants
  // ---------------------------------------------------------------------------------

  static final String argSeparator = CDadosCarregados.startOfTextChar;
  static final String itemSeparator = CDadosCarregados.endOfTransmitChar;
  static final String fieldSeparator = CDadosCarregados.enquiryChar;

  // ---------------------------------------------------------------------------------
  // members
  // ---------------------------------------------------------------------------------

  CMyFormDlg form;

  Handler handler;

  ExpressionEvaluator helper;

  boolean pending = false;

  void showDialog(ScriptCommand scriptCommand)
  {
    // show a dialog
    // -----------------

    // get initial values ...
    final CMyToken param = new CMyToken(getParameter(scriptCommand), argSeparator);

    // get initial values ...
    String title = evaluateString(param.GetNextToken(), getVars(scriptCommand));
    String icon = evaluateString(param.GetNextToken(), getVars(scriptCommand));
    int buttonSet = CUtil.StringToInt( evaluateText(param.GetNextToken(), getVars(scriptCommand)) );
    int defaultButton = CUtil.StringToInt( evaluateText(param.GetNextToken(), getVars(scriptCommand)) );
    CUtil.StringToInt( evaluateText(param.GetNextToken(), getVars(scriptCommand)) );
    String targetName = param.GetNextToken();

    // ----------------------------------
    // show dialog box and return result ...
    // ----------------------------------

    // declarations ...
    final AlertDialog.Builder builder;
    final IntHolder result = new IntHolder( 0 );
    final Object lock = new Object();
    final AtomicBoolean done = new AtomicBoolean(false);

    // build dialog object
    builder = new AlertDialog.Builder(CDadosCarregados.activeDialog);
    if(buttonSet == 1) {
      builder.setIcon(0);
    } else if(buttonSet == 2) {
      builder.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
    } else if(buttonSet == 3) {
      builder.setIcon(android.R.drawable.ic_menu_help);
    } else if(buttonSet == 4) {
      builder.setIcon(android.R.drawable.ic_dialog_alert);
    } else if(buttonSet == 5) {
      builder.setIcon(android.R.drawable.ic_dialog_info);
    } else {
      builder.setIcon(android.R.drawable.ic_dialog_info);
    }
    if(title.equals("") && buttonSet != 1) {
      builder.setTitle(" ");
    } else {
      builder.setTitle(title);
    }
    builder.setMessage(icon);
    builder.setCancelable(false);

    // prepare default button ...
    if(defaultButton != 2
       && defaultButton != 3
       && defaultButton != 4
       && defaultButton != 5
       && defaultButton != 6) {
      defaultButton = 1;
    }

    // prepare buttons ...
    if(defaultButton == 1
       || defaultButton == 3) {
      builder.setPositiveButton(CDadosCarregados.messages[48],
                                new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dialog, int id) {
                                    result.value = 1;
                                    done.set(true);
                                    synchronized (lock) { lock.notify(); }
                                  }
                                }
      );
    }
    if(defaultButton == 2) {
      builder.setNegativeButton(CDadosCarregados.messages[49],
                                new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dialog, int id) {
                                    result.value = 2;
                                    done.set(true);
                                    synchronized (lock) { lock.notify(); }
                                  }
                                }
      );
    }
    if(defaultButton == 3
       || defaultButton == 4
       || defaultButton == 6) {
      builder.setNeutralButton(CDadosCarregados.messages[50],
                               new DialogInterface.OnClickListener() {
                                 public void onClick(DialogInterface dialog, int id) {
                                   result.value = 3;
                                   done.set(true);
                                   synchronized (lock) { lock.notify(); }
                                 }
                               }
      );
    }
    if(defaultButton == 2) {
      builder.setNeutralButton(CDadosCarregados.messages[51],
                               new DialogInterface.OnClickListener() {
                                 public void onClick(DialogInterface dialog, int id) {
                                   result.value = 4;
                                   done.set(true);
                                   synchronized (lock) { lock.notify(); }
                                 }
                               }
      );
    }
    if(defaultButton == 5
       || defaultButton == 6) {
      builder.setNegativeButton(CDadosCarregados.messages[52],
                                new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dialog, int id) {
                                    result.value = 5;
                                    done.set(true);
                                    synchronized (lock) { lock.notify(); }
                                  }
                                }
      );
    }
    if(defaultButton == 2
       || defaultButton == 4) {
      builder.setPositiveButton(CDadosCarregados.messages[53],
                                new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dialog, int id) {
                                    result.value = 6;
                                    done.set(true);
                                    synchronized (lock) { lock.notify(); }
                                  }
                                }
      );
    }
    if(defaultButton == 5
       || defaultButton == 6) {
      builder.setPositiveButton(CDadosCarregados.messages[54],
                                new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dialog, int id) {
                                    result.value = 7;
                                    done.set(true);
                                    synchronized (lock) { lock.notify(); }
                                  }
                                }
      );
    }

    // show dialog box ...
    done.set(false);
    handler.post(new Runnable() {
      // this will run on the UI thread
      public void run() {
        builder.show();
      }
    }
    );

    // wait for result ...
    while(!done.get()) {
      synchronized (lock) {
        try {
          lock.wait(1000);
        }
        catch(InterruptedException e) { }
      }
    }

    // store result value
    form.SetTarget(targetName, CUtil.intToString(result.value), true, false, getVars(scriptCommand));
  }

  void pause(ScriptCommand scriptCommand)
  {
    // variables ...
    long endTime = 0, currentTime;

    // get parameters ...
    CMyToken param = new CMyToken(getParameter(scriptCommand), argSeparator);

    // get parameters ...
    int p1 = CUtil.StringToInt( evaluateText(param.GetNextToken(), getVars(scriptCommand)) );
    boolean busyPause = (CUtil.StringToInt( evaluateText(param.GetNextToken(), getVars(scriptCommand)) ) == 1);

    // --------------------------------------------------
    // wait ...
    // --------------------------------------------------

    // not a busy wait
    if(!busyPause) {
      CUtil.sleepMillis(p1);
      return;
    }

    // get current time
    endTime = CUtil.uptimeMillis();

    // set sleep time ...
    long sleepTime;
    if(p1 < 10) {
      sleepTime = 5;
    } else if(p1 < 100) {
      sleepTime = 10;
    } else if(p1 < 1000) {
      sleepTime = 100;
    } else {
      sleepTime = 250;
    }

    // sleep loop ...
    while(true) {

      // check if we finished ...
      currentTime = CUtil.uptimeMillis();
      if(currentTime < endTime) { // handle overflow
        break;
      }
      if((currentTime - endTime) >= p1) {
        break;
      }
      if((currentTime + sleepTime - endTime) > p1) {
        CUtil.sleepMillis((int)(p1 - (currentTime - endTime)));
        break;
      }

      // sleep
      CUtil.sleepMillis((int)sleepTime);

    }
  }

  void assignTargets(ScriptCommand scriptCommand, int ctrl_id)
  {
    // assign targets
    //------------------

    // get entire paramater ...
    CMyToken param = new CMyToken(getParameter(scriptCommand), argSeparator);

    // get target, literal flag and value ...
    String name = param.GetNextToken();
    boolean literal = (param.GetNextToken().compareToIgnoreCase("1") == 0);
    String value = param.GetNextToken();

    // get value to assign ...
    if(literal) {
      value = evaluateString(value, getVars(scriptCommand));
    } else {
      value = evaluateText(value, getVars(scriptCommand));
    }

    // one user target ...
    if(!name.contains(itemSeparator)) {

      if(name.equalsIgnoreCase("CURRENTCTRL")) {
        name = "CTRL(" + CUtil.intToString(ctrl_id) + ")";
      }
      form.SetTarget(name, value, true, literal, getVars(scriptCommand));

      // multiple user targets ...
    } else {

      CMyToken x = new CMyToken(name, itemSeparator);
      String y = x.GetNextToken();
      while(!y.equals("")) {
        if(y.equalsIgnoreCase("CURRENTCTRL")) {
          y = "CTRL(" + CUtil.intToString(ctrl_id) + ")";
        }
        form.SetTarget(y, value, true, literal, getVars(scriptCommand));
        y = x.GetNextToken();
      }
    }

  }

  boolean executeProcedure(ScriptCommand scriptCommand)
  {
    // get entire paramater ...
    CMyToken param = new CMyToken(getParameter(scriptCommand), argSeparator);

	String p1 = param.GetNextToken();
 
    // declarations
    String storedName;
    storedName = CUtil.extractBetween("SPRC(", p1, ")");

	// skip unused token
	param.GetNextToken();

	// get all the arguments and store in an array
	String js = param.GetNextToken();
	String ms = param.GetNextToken();

	// decode preparms
	boolean dateTrim = CUtil.StringToInt(param.GetNextToken()) == 1;
	boolean dateNoQuotes = CUtil.StringToInt(param.GetNextToken()) == 1;
	boolean pushDefault = CUtil.StringToInt(param.GetNextToken()) == 1;

	// get project name
	String path = CUtil.extractBetween("PRJ(", param.GetNextToken(), ")");

	// get proper path to resource ...
	if(!path.equals("")) {
	  if(path.equals(CDadosCarregados.tempPath)) {
		path = "";
	  } else {
		path = path + ".";
	  }
	} else {
	  path = getSubProjectPrefix(scriptCommand);
	}

	String[] odbcToVerifyVars = null;
	String[] columnToVerifyVars = null;
	String[] targetVariablesVerify = null;

	// do we have multiple targets ?
	int arraySize = 0;
	if(!ms.equals("")) {

	  // get array size
	  int pos = 0;
	  do {
		pos++;
		pos = ms.indexOf(itemSeparator, pos);
		arraySize++;
	  }
	  while(pos != -1);

	  // create arrays ...
	  odbcToVerifyVars = new String[arraySize];
	  columnToVerifyVars = new String[arraySize];
	  targetVariablesVerify = new String[arraySize];

	  // load arrays ...
	  CMyToken arrayPtr = new CMyToken(ms, itemSeparator);
	  int count = 0;
	  while(arrayPtr.HasTokens()) {
		CMyToken x = new CMyToken(arrayPtr.GetNextToken(), fieldSeparator);
		// read each entry: type, format and target
		targetVariablesVerify[count] = x.GetNextToken();
		odbcToVerifyVars[count] = x.GetNextToken();
		columnToVerifyVars[count] = x.GetNextToken();
		count++;
	  }
	}

	// do we have at least one field ?
	boolean singleField = !js.equals("");

	// create a temporary session
	OdbcConnection WO = new OdbcConnection();

	// alocate session ...
	if(!WO.loadStoredProcConfig(path, storedName, true)) {
	  CDadosCarregados.setPrintCommand(getErrorState(scriptCommand), WO.errorCode, WO.errorMessage, "1.142", scriptCommand.index);
	  WO.disconnect();
	  return(false);
	}

	// ----------------------------------------------------------------------

	// allocate message ...
	String text;
	if(WO.useAutoQuery) {
	  text = "{CALL " + WO.tablePrefix + "\"" + WO.procedureName + "\" ";
	} else {
	  text = "{CALL " + WO.tablePrefix + WO.procedureName + " ";
	}

	if(singleField) {

	  // get total of columns to load ...
	  int paramCount = CUtil.countChar(js, '\u0004');
	  paramCount += 1;

	  // create arrays ...
	  int[] fieldType = new int[paramCount];
	  String[] fieldParameter = new String[paramCount];
	  String[] fieldName = new String[paramCount];

	  // load field types, formats and values ...
	  int index = 0;
	  CMyToken param1 = new CMyToken(js, itemSeparator);
	  while(param1.HasTokens()) {
		CMyToken x1 = new CMyToken(param1.GetNextToken(), fieldSeparator);
		fieldType[index] = CUtil.StringToInt(x1.GetNextToken());
		fieldParameter[index] = x1.GetNextToken();
		fieldName[index] = x1.GetNextToken();

		// evaluate expressions ...
		if(fieldType[index] == 2) {
		  fieldName[index] = evaluateText(fieldName[index], getVars(scriptCommand));

		  // formatted fields, an empty value inside a function call becomes "null" ...
		} else if(!dateTrim && fieldType[index] == 3
				  && !fieldParameter[index].equals("")) {
		  fieldName[index] = CUtil.formatDateParam(
			evaluateString(fieldName[index], getVars(scriptCommand)), fieldParameter[index]);
		  if(fieldParameter[index].indexOf('(') < 0 || fieldParameter[index].indexOf(')') < 0) {
			fieldName[index] = fieldName[index].replace("'", "''");
			fieldName[index] = "'" + fieldName[index] + "'";
		  } else {
			if(fieldName[index].equals("")) {
			  fieldName[index] = "null";
			} else {
			  fieldName[index] = fieldName[index];
			}
		  }
		} else if(!dateTrim && fieldType[index] == 4
				  && !fieldParameter[index].equals("")) {
		  fieldName[index] = CUtil.formatTimeParam(
			evaluateString(fieldName[index], getVars(scriptCommand)), fieldParameter[index]);
		  if(fieldParameter[index].indexOf('(') < 0 || fieldParameter[index].indexOf(')') < 0) {
			fieldName[index] = fieldName[index].replace("'", "''");
			fieldName[index] = "'" + fieldName[index] + "'";
		  } else {
			if(fieldName[index].equals("")) {
			  fieldName[index] = "null";
			} else {
			  fieldName[index] = fieldName[index];
			}
		  }
		} else if(!dateTrim && fieldType[index] == 8
				  && !fieldParameter[index].equals("")) {
		  fieldName[index] = CUtil.formatTimestampParam(
			evaluateString(fieldName[index], getVars(scriptCommand)), fieldParameter[index]);
		  if(fieldParameter[index].indexOf('(') < 0 || fieldParameter[index].indexOf(')') < 0) {
			fieldName[index] = fieldName[index].replace("'", "''");
			fieldName[index] = "'" + fieldName[index] + "'";
		  } else {
			if(fieldName[index].equals("")) {
			  fieldName[index] = "null";
			} else {
			  fieldName[index] = fieldName[index];
			}
		  }
		} else {
		  fieldName[index] = evaluateString(fieldName[index], getVars(scriptCommand));
		  fieldName[index] = fieldName[index].replace("'", "''");
		  fieldName[index] = "'" + fieldName[index] + "'";
		}

		// next ...
		index++;
	  }

	  // build sector of query ....
	  if(paramCount > 0) {
		text += "(";
	  }

	  // append parameters ...
	  for(int n = 0; n < paramCount; n++) {
		if(n == 0) {
		  text += fieldName[n];
		} else {
		  text += ", " + fieldName[n];
		}
	  }

	  if(paramCount > 0) {
		text += ")";
	  }

	}

	// close it ...
	text += "}";

	// send command through odbc bridge ...
	if(!WO.executeQuery(text)) {

	  // abort ...
	  CDadosCarregados.setPrintCommand(getErrorState(scriptCommand), -203, "Error executing a procedure in a remote database!\r\n" + WO.errorMessage, "1.145", scriptCommand.index);
	  WO.disconnect();
	  return(false);
	}

	// set record count ...
	getVars(scriptCommand).recordCount.count = WO.getRecordCount();

	// rows returned or defaults must be pushed ...
	if(pushDefault || getVars(scriptCommand).recordCount.count > 0) {

	  // update each target one by one
	  for(int xIm = 0; xIm < arraySize; xIm++) {

		String x = "";

		if(getVars(scriptCommand).recordCount.count > 0) {
		  x = WO.getColumnValue(xIm);
		}

		if(!dateTrim && targetVariablesVerify[xIm].equals("3") && !odbcToVerifyVars[xIm].equals("")) {
		  x = CUtil.formatDateResult(x, odbcToVerifyVars[xIm]);
		} else if(!dateTrim && targetVariablesVerify[xIm].equals("4") && !odbcToVerifyVars[xIm].equals("")) {
		  x = CUtil.formatTimeResult(x, odbcToVerifyVars[xIm]);
		} else if(!dateTrim && targetVariablesVerify[xIm].equals("8") && !odbcToVerifyVars[xIm].equals("")) {
		  x = CUtil.formatTimestampResult(x, odbcToVerifyVars[xIm]);
		}

		form.SetTarget(columnToVerifyVars[xIm], x, !targetVariablesVerify[xIm].equals("0"), !targetVariablesVerify[xIm].equals("2"), getVars(scriptCommand));
	  }
	}

	// disconnect ...
	WO.disconnect();

	CDadosCarregados.clearPrintCommand(getErrorState(scriptCommand));

	return(true);
  }

  boolean executeQuery(ScriptCommand scriptCommand)
  {
    // declarations
    String s, s1, s2;

    // get entire paramater ...
    DelimitedTextReader param = new DelimitedTextReader(getParameter(scriptCommand));
    param.setDelimiter(argSeparator);

    // get database profile, query and targets ...
    s = CUtil.extractBetween("DBPRF(", param.nextItem(), ")");
    s1 = param.nextItem();
    s2 = param.nextItem();
    boolean update = CUtil.StringToLong(param.nextItem()) == 1;

    // get project ...
    String projectDatabase = CUtil.extractBetween("PRJ(", param.nextItem(), ")");

    // set project to use main or sub form ...
    if(!projectDatabase.equals("")) {
      if(projectDatabase.equals(CDadosCarregados.tempPath)) {
        projectDatabase = "";
      } else {
        projectDatabase = projectDatabase + ".";
      }
    } else {
      projectDatabase = getSubProjectPrefix(scriptCommand);
    }

    // create a temporary session
    OdbcConnection ODBCessao = new OdbcConnection();

    // alocate session ...
    if(!ODBCessao.loadOdbcConfig(projectDatabase, s, "", true)) {
      CDadosCarregados.setPrintCommand(getErrorState(scriptCommand), ODBCessao.errorCode, ODBCessao.errorMessage, "1.170", scriptCommand.index);
      return(false);
    }

    // ----------------------------------------------------------------------

    // allocate message ...
    s1 = CUtil.trimLeadingSpaces(evaluateString(s1, getVars(scriptCommand)));

    // send command through odbc bridge ...
    if(!ODBCessao.executeQuery(s1)) {

      // abort ...
      CDadosCarregados.setPrintCommand(getErrorState(scriptCommand), ODBCessao.errorCode, "Error executing an SQL query!\r\n" + ODBCessao.errorMessage, "1.174", scriptCommand.index);
      ODBCessao.disconnect();
      return(false);
    }

    // set record count ...
    getVars(scriptCommand).recordCount.count = ODBCessao.getRecordCount();

    ODBCessao.isEmpty();
    if(update || !ODBCessao.isEnd()) {

      // read each field and update it's value
      int count = 0;
      CMyToken x = new CMyToken(s2, itemSeparator);
      while(x.HasTokens()) {
        s = x.GetNextToken();
        if(!s.equals("")) {
          if(s.indexOf(fieldSeparator) >= 0) {
            s = CUtil.left(s, s.indexOf(fieldSeparator));
          }
          form.SetTarget(s, ODBCessao.getColumnValue(count), false, true,
                         getVars(scriptCommand));
          count++;
        }
      }
    }

    // disconnect ...
    ODBCessao.disconnect();

    CDadosCarregados.clearPrintCommand(getErrorState(scriptCommand));

    return(true);
  }

}
