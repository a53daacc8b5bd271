package com.milerel.kclientlibv40;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.telephony.SmsManager;
import android.text.ClipboardManager;
import android.view.Display;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ViewUpdater {
  /**
   * Splits each action's parameter into its positional tokens.
   *
   * Marks the boundary between one command argument and the next in every tokenized parameter
   * string below.
   *
   * Splits a command's parameter string into positional arguments; the order of GetNextToken
   * calls in each method fixes which argument is which.
   *
   * Separator between the positional arguments of every command's parameter string.
   *
   * Delimiter between the arguments packed into one command parameter; each method walks the
   * tokens with GetNextToken in the exact order the arguments were packed.
   *
   * Separates the fields of one command parameter. Every field is read positionally with
   * GetNextToken, so the order of reads in each method must match the order the parameter was
   * written in.
   *
   * Every CMyToken in this class splits the command parameter with it.
   */
  static final String argSeparator = CDadosCarregados.STX;
  /**
   * In multi-mode INI writes, separates one section/key/value item from the next.
   */
  static final String itemSeparator = CDadosCarregados.EOT;
  /**
   * Separates section, key and value inside one INI item.
   */
  static final String fieldSeparator = CDadosCarregados.ENQ;

  /**
   * While true, enterBusyState and leaveBusyState return at once and change nothing.
   */
  boolean pending = false;
  /**
   * Used to run dialog and title updates through CUtil.runOnUiThread, and handed to each
   * SyncEngine.
   *
   * Carries the location setup onto the UI thread in startLocation.
   *
   * Handler that toggleProgressDialog passes to CUtil.runOnUiThread.
   *
   * Handler passed to CUtil.runOnUiThread when changing orientation and to every SyncEngine
   * built by the file commands.
   */
  Handler handler;
  /**
   * Dialog whose planes, controls, bindings and progress dialog every action here reads or
   * changes.
   *
   * Receives every result through SetTarget and serves as the context for MediaPlayer.create.
   *
   * Activity that owns the script variables written by SetTarget, registers the SMS receiver and
   * supplies the location service.
   *
   * Receives every result through SetTarget, and is also the Android context used for the
   * battery receiver, system services and the progress dialog.
   *
   * Form that receives every result through SetTarget and whose window supplies the display, the
   * requested orientation and the content view used for touch coordinates.
   *
   * Receives the results of listXmlElementNames through SetTarget.
   *
   * Receives every produced value through SetTarget, keyed by a target name taken from the
   * command parameter.
   */
  CMyFormDlg form;
  /**
   * Builds SQL or evaluated text from the delete action's parameter token.
   */
  ExpressionEvaluator helper;

  /**
   * The helper evaluator is bound to this form, so every evaluate method resolves against its
   * state.
   */
  public ViewUpdater(Handler handler, CMyFormDlg form) {
    this.handler = handler;
    this.form = form;
    pending = false;
    helper = new ExpressionEvaluator(form);
  }

  String getParameter(StateSnapshot state) { return CMyFormDlg.getLabel(state); }

  int getOrder(StateSnapshot state) { return CMyFormDlg.getIndex(state); }

  TempVars getVars(StateSnapshot state) { return CMyFormDlg.getVars(state); }

  String getSubProjectPrefix(StateSnapshot state) { return form.getSubProjectPrefix(state); }

  TextOptions getErrorState(StateSnapshot state) { return CMyFormDlg.getErrorState(state); }

  String evaluateString(String expression, TempVars vars) { return form.CalculaExpressaoStr(expression, vars); }

  String evaluateText(String expression, TempVars vars) { return form.CalculaExpressaoNum(expression, vars); }

  boolean executeCommand(StateSnapshot state, DataRecord r) {
    String values = "";
    DelimitedTextReader arg = new DelimitedTextReader(getParameter(state));
    arg.setDelimiter(argSeparator);

    // Get the version number and the data source type.
    String version = arg.nextItem();
    int dataType = CUtil.StringToInt(arg.nextItem());
    r.maxValue = 0;
    r.columnIndex = 0;

    if (dataType == 1) {
      // Find the control by its id.
      int controlId = CUtil.StringToInt(CUtil.extractEnclosed("CTRL(", arg.nextItem(), ")"));
      ChartControl control = null;
      for (int i = 0; i < form.controlList.controlCount; i++) {
        if (form.controlList.controls[i].tabOrder == controlId) {
          control = (ChartControl)form.controlList.controls[i];
          break;
        }
      }

      // Write the reference to the control.
      r.endIndex = 1;
      r.payload = control;
      r.maxValue = control.rowCount.get();

      // Subtract 2 items if necessary.
      if ((r.maxValue > 0) && control.hasExtraItems) {
        r.maxValue -= 2;
      }
      r.prefix = arg.nextItem();
      r.columnIndex = 0;
    }
    else if (dataType == 2) {
      // Get the procedure name, its parameters, the field definitions and the subproject.
      String dataDefinition = CUtil.extractEnclosed("SPRC(", arg.nextItem(), ")");
      arg.nextItem();
      String params = arg.nextItem();
      String fieldDefs = arg.nextItem();
      boolean isLocal = (CUtil.StringToInt(arg.nextItem()) == 1);
      boolean isQuotedName = (CUtil.StringToInt(arg.nextItem()) == 1);
      arg.nextItem();
      String subProject = CUtil.extractEnclosed("PRJ(", arg.nextItem(), ")");
      if (!subProject.equals("")) {
        if (subProject.equals(CDadosCarregados.tempPath)) {
          subProject = "";
        }
        else {
          subProject += ".";
        }
      }
      else {
        subProject = getSubProjectPrefix(state);
      }

      String[] dbFields = null;
      String[] fieldDescs = null;
      String[] fieldNames = null;
      int fieldCount = 0;
      if (!fieldDefs.equals("")) {
        // Count the items; the search starts after the first character.
        int pos = 0;
        fieldCount = 1;
        while (true) {
          pos++;
          pos = fieldDefs.indexOf(itemSeparator, pos);
          if (pos == -1) {
            break;
          }
          fieldCount++;
        }
        dbFields = new String[fieldCount];
        fieldDescs = new String[fieldCount];
        fieldNames = new String[fieldCount];
        CMyToken tk1 = new CMyToken(fieldDefs, itemSeparator);
        int n = 0;
        while (tk1.HasTokens()) {
          CMyToken tk2 = new CMyToken(tk1.GetNextToken(), fieldSeparator);
          dbFields[n] = tk2.GetNextToken();
          fieldDescs[n] = tk2.GetNextToken();
          fieldNames[n] = tk2.GetNextToken();
          n++;
        }
      }

      boolean hasParameters = !(params.equals(""));

      // Create an ODBC connection.
      OdbcConnection cn = new OdbcConnection();
      if (!cn.loadStoredProcConfig(subProject, dataDefinition, true)) {
        CDadosCarregados.setPrintCommand(getErrorState(state), cn.errorCode, cn.errorMessage, "1.299", state.index);
        return false;
      }

      // Create the SQL string.
      String connectionString;
      if (cn.useAutoQuery) {
        connectionString = "{CALL " + cn.tablePrefix + "\"" + cn.procedureName + "\" ";
      }
      else {
        connectionString = "{CALL " + cn.tablePrefix + cn.procedureName + " ";
      }

      if (hasParameters) {
        int paramCount = CUtil.countOccurrences(params, itemSeparator) + 1;
        int[] paramType = new int[paramCount];
        String[] paramName = new String[paramCount];
        String[] paramValue = new String[paramCount];

        // Get an array of parameter type, name, and value.
        int intResp = 0;
        CMyToken tk1 = new CMyToken(params, itemSeparator);
        while (tk1.HasTokens()) {
          CMyToken tk2 = new CMyToken(tk1.GetNextToken(), fieldSeparator);
          paramType[intResp] = CUtil.StringToInt(tk2.GetNextToken());
          paramName[intResp] = tk2.GetNextToken();
          paramValue[intResp] = tk2.GetNextToken();

          if (paramType[intResp] == 2) {
            paramValue[intResp] = evaluateText(paramValue[intResp], getVars(state));
          }
          else {
            if ((!isLocal) && (paramType[intResp] == 3) && (!paramName[intResp].equals(""))) {
              // Date definitions.
              paramValue[intResp] = CUtil.formatDate(evaluateString(paramValue[intResp], getVars(state)), paramName[intResp]);
              if ((paramName[intResp].indexOf('(') >= 0) && (paramName[intResp].indexOf(')') >= 0)) {
                if (paramValue[intResp].equals("")) {
                  paramValue[intResp] = "null";
                }
                else {
                  paramValue[intResp] = paramValue[intResp];
                }
              }
              else {
                if (isQuotedName) {
                  paramValue[intResp] = paramValue[intResp].replace("'", "''");
                }
                paramValue[intResp] = "'" + paramValue[intResp] + "'";
              }
            }
            else if ((!isLocal) && (paramType[intResp] == 4) && (!paramName[intResp].equals(""))) {
              // Time definitions.
              paramValue[intResp] = CUtil.formatTime(evaluateString(paramValue[intResp], getVars(state)), paramName[intResp]);
              if ((paramName[intResp].indexOf('(') >= 0) && (paramName[intResp].indexOf(')') >= 0)) {
                if (paramValue[intResp].equals("")) {
                  paramValue[intResp] = "null";
                }
                else {
                  paramValue[intResp] = paramValue[intResp];
                }
              }
              else {
                if (isQuotedName) {
                  paramValue[intResp] = paramValue[intResp].replace("'", "''");
                }
                paramValue[intResp] = "'" + paramValue[intResp] + "'";
              }
            }
            else if ((!isLocal) && (paramType[intResp] == 8) && (!paramName[intResp].equals(""))) {
              // DateTime definitions.
              paramValue[intResp] = CUtil.formatDateTime(evaluateString(paramValue[intResp], getVars(state)), paramName[intResp]);
              if ((paramName[intResp].indexOf('(') >= 0) && (paramName[intResp].indexOf(')') >= 0)) {
                if (paramValue[intResp].equals("")) {
                  paramValue[intResp] = "null";
                }
                else {
                  paramValue[intResp] = paramValue[intResp];
                }
              }
              else {
                if (isQuotedName) {
                  paramValue[intResp] = paramValue[intResp].replace("'", "''");
                }
                paramValue[intResp] = "'" + paramValue[intResp] + "'";
              }
            }
            else {
              // Other definitions.
              paramValue[intResp] = evaluateString(paramValue[intResp], getVars(state));
              if (isQuotedName) {
                paramValue[intResp] = paramValue[intResp].replace("'", "''");
              }
              paramValue[intResp] = "'" + paramValue[intResp] + "'";
            }
          }
          intResp++;
        }

        // Generate a comma-delimited list of parameter values.
        if (paramCount > 0) {
          connectionString += "(";
        }
        for (int i = 0; i < paramCount; i++) {
          if (i == 0) {
            connectionString += paramValue[i];
          }
          else {
            connectionString += ", " + paramValue[i];
          }
        }
        if (paramCount > 0) {
          connectionString += ")";
        }
      }
      connectionString += "}";

      if (!cn.executeQuery(connectionString)) {
        CDadosCarregados.setPrintCommand(getErrorState(state), -203, "Error executing a procedure in a remote database!\r\n" + cn.errorMessage, "1.302", state.index);
        cn.disconnect();
        return false;
      }

      String fieldList = "";
      String nameList = "";
      String descList = "";
      for (int i = 0; i < fieldCount; ++i) {
        if (i == 0) {
          nameList = fieldNames[i];
          fieldList = dbFields[i];
          if (isLocal) {
            descList = "";
          }
          else {
            descList = fieldDescs[i];
          }
        }
        else {
          nameList += itemSeparator + fieldNames[i];
          fieldList += itemSeparator + dbFields[i];
          if (isLocal) {
            descList += itemSeparator;
          }
          else {
            descList += itemSeparator + fieldDescs[i];
          }
        }
      }
      r.endIndex = 2;
      r.payload = cn.getCursor();
      r.maxValue = cn.getRecordCount();
      r.columnIndex = 0;
      r.prefix = nameList;
      r.defaultValue = fieldList;
      r.description = descList;
      r.required = false;
      cn.disconnect();

      CDadosCarregados.clearPrintCommand(getErrorState(state));
      return true;
    }
    else if (dataType == 3) {
      // The following string contains the table name, field names and descriptions.
      String dataDefinition = arg.nextItem();

      // Identify database type and create a database connection.
      OdbcConnection cn = new OdbcConnection();
      String dbTableName = CUtil.extractEnclosed("TBL(", CUtil.substringBefore(dataDefinition, fieldSeparator), ")");
      if (!cn.loadOdbcConfig(getSubProjectPrefix(state), "", dbTableName, true)) {
        CDadosCarregados.setPrintCommand(getErrorState(state), cn.errorCode, cn.errorMessage, "1.303", state.index);
        return false;
      }
      String selectFields = "";
      String tables;
      boolean noDescriptions;
      String descList;
      String fieldList;
      String nameList;

      // Create the SQL statement.
      if (dataType == 3) {
        // Get the arguments.
        values = arg.nextItem();
        noDescriptions = (CUtil.StringToLong(arg.nextItem()) == 1L) || cn.isLocal;
        int commaCounter = 1;
        for (int i = 0; i < dataDefinition.length(); i++) {
          if (dataDefinition.charAt(i) == itemSeparator.charAt(0)) {
            commaCounter++;
          }
        }

        DelimitedTextReader parser = new DelimitedTextReader(dataDefinition);
        parser.setDelimiter(itemSeparator);
        tables = "";
        selectFields = "";
        descList = "";
        fieldList = "";
        nameList = "";
        while (parser.hasNext()) {
          DelimitedTextReader t2 = new DelimitedTextReader(parser.nextItem());
          t2.setDelimiter(fieldSeparator);
          String tableName = CUtil.extractEnclosed("TBL(", t2.nextItem(), ")");
          String columns = t2.nextItem();
          String fieldNames = t2.nextItem();
          String fieldDescs = t2.nextItem();
          String functions = t2.nextItem();
          String names = t2.nextItem().replace(',', itemSeparator.charAt(0));
          String fieldNamesList = fieldNames.replace(',', itemSeparator.charAt(0));
          String fieldDescsList = fieldDescs.replace(',', itemSeparator.charAt(0));

          if (nameList.equals("")) {
            nameList = names;
          }
          else {
            nameList = new StringBuilder().append(nameList).append(itemSeparator).append(names).toString();
          }
          if (fieldList.equals("")) {
            fieldList = fieldNamesList;
          }
          else {
            fieldList = fieldList + itemSeparator + fieldNamesList;
          }
          if (descList.equals("")) {
            descList = fieldDescsList;
          }
          else {
            descList = descList + itemSeparator + fieldDescsList;
          }

          if (tables.equals("")) {
            if (cn.useAutoQuery) {
              if (cn.noLock) {
                tables = cn.tablePrefix + "\"" + tableName + "\"(nolock)";
              }
              else {
                tables = cn.tablePrefix + "\"" + tableName + "\"";
              }
            }
            else {
              if (cn.noLock) {
                tables = cn.tablePrefix + tableName + "(nolock)";
              }
              else {
                tables = cn.tablePrefix + tableName;
              }
            }
          }
          else {
            if (cn.useAutoQuery) {
              if (cn.noLock) {
                tables = tables + ", " + cn.tablePrefix + "\"" + tableName + "\"(nolock)";
              }
              else {
                tables = tables + ", " + cn.tablePrefix + "\"" + tableName + "\"";
              }
            }
            else {
              if (cn.noLock) {
                tables = tables + ", " + cn.tablePrefix + tableName + "(nolock)";
              }
              else {
                tables = tables + ", " + cn.tablePrefix + tableName;
              }
            }
          }

          // Build the select list; each column may be wrapped in a function.
          DelimitedTextReader columnReader = new DelimitedTextReader(columns);
          columnReader.setDelimiter(",");
          DelimitedTextReader functionReader = new DelimitedTextReader(functions);
          functionReader.setDelimiter(",");
          while (columnReader.hasNext()) {
            String fieldInfo = CUtil.extractEnclosed("COL(", columnReader.nextItem(), ")");
            String function = functionReader.nextItem();
            if (selectFields.equals("")) {
              String head = new StringBuilder().append(selectFields).append("Select ").append(function).toString();
              if (cn.useAutoQuery) {
                String table = new StringBuilder().append(cn.tablePrefix).append("\"").append(tableName).append("\"")
                        .toString();
                if (!function.equals("")) {
                  selectFields = head + "(" + table + ".\"" + fieldInfo + "\")";
                  continue;
                }
                selectFields = head + table + ".\"" + fieldInfo + "\"";
                continue;
              }
              String table = new StringBuilder().append(cn.tablePrefix).append(tableName).toString();
              if (!function.equals("")) {
                selectFields = head + "(" + table + "." + fieldInfo + ")";
                continue;
              }
              selectFields = head + table + "." + fieldInfo;
              continue;
            }
            String head = new StringBuilder().append(selectFields).append(", ").append(function).toString();
            if (cn.useAutoQuery) {
              String table = new StringBuilder().append("").append(cn.tablePrefix).append("\"").append(tableName)
                      .append("\"").toString();
              if (!function.equals("")) {
                selectFields = head + "(" + table + ".\"" + fieldInfo + "\")";
                continue;
              }
              selectFields = head + table + ".\"" + fieldInfo + "\"";
              continue;
            }
            String table = new StringBuilder().append(cn.tablePrefix).append(tableName).toString();
            if (!function.equals("")) {
              selectFields = head + "(" + table + "." + fieldInfo + ")";
              continue;
            }
            selectFields = head + table + "." + fieldInfo;
          }
        }
      }
      else {
        noDescriptions = true;
        tables = "";
        descList = "";
        fieldList = "";
        nameList = "";
      }

      // Add WHERE condition if any.
      String sql;
      if (!values.equals("")) {
        if (version.equals("2.4")) {
          // Parse the WHERE conditions and add the referenced tables to the table list.
          DelimitedTextReader t2 = new DelimitedTextReader(values);
          t2.setDelimiter(" ");
          t2.quotePrefix = "FIELD(";
          t2.quoteSuffix = ")";
          while (t2.hasNext()) {
            String item = t2.nextItem();

            // Process fields.
            if (CUtil.left(item, 5).equalsIgnoreCase("FIELD")) {
              String tableName = CUtil.mid(item, 6, item.indexOf(',') - 6);
              String description;
              if (cn.useAutoQuery) {
                if (cn.noLock) {
                  description = cn.tablePrefix + "\"" + tableName + "\"(nolock)";
                }
                else {
                  description = cn.tablePrefix + "\"" + tableName + "\"";
                }
              }
              else {
                if (cn.noLock) {
                  description = cn.tablePrefix + tableName + "(nolock)";
                }
                else {
                  description = cn.tablePrefix + tableName;
                }
              }

              if (tables.indexOf(',') == -1) {
                if (!tables.equalsIgnoreCase(description)) {
                  tables += ", " + description;
                }
                continue;
              }
              boolean notListed = true;
              DelimitedTextReader p = new DelimitedTextReader(tables);
              p.setDelimiter(",");
              while (p.hasNext()) {
                if ((CUtil.trimLeft(p.nextItem())).equalsIgnoreCase(description)) {
                  notListed = false;
                }
              }
              if (notListed) {
                tables += ", " + description;
              }
            }
          }

          // Construct the complete SQL statement.
          String fieldPrefix = selectFields + " From " + tables;
          if (!values.equals("")) {
            StringHolder sqlOut = new StringHolder(fieldPrefix + " Where ");
            sqlOut.value = sqlOut.value +
                    helper.buildSqlExpression(values, sqlOut, cn.useAutoQuery, cn.noLock, cn.tablePrefix, getVars(state));
            sql = sqlOut.value;
            if (CUtil.right(CUtil.trimRight(sql), 6).equalsIgnoreCase(" Where")) {
              sql = fieldPrefix;
            }
          }
          else {
            sql = fieldPrefix;
          }
        }
        else {
          String fieldPrefix = selectFields + " From " + tables;
          StringHolder sqlOut = new StringHolder(fieldPrefix);
          String whereClause = helper.evaluateString(values, getVars(state), 1, 1, sqlOut,
                  cn.useAutoQuery, cn.noLock, cn.tablePrefix, null, 0, null, 0);
          sql = sqlOut.value;
          if (!whereClause.equals("")) {
            sql = sql + " Where " + whereClause;
          }
        }
      }
      else {
        sql = selectFields + " From " + tables;
      }

      // Execute the SQL query.
      if (!cn.executeQuery(sql)) {
        CDadosCarregados.setPrintCommand(getErrorState(state), cn.errorCode, "Error executing an SQL query!\r\n" + cn.errorMessage, "1.307", state.index);
        cn.disconnect();
        return false;
      }

      // Write the reference to the SQL query result rowset.
      r.endIndex = 3;
      r.maxValue = cn.getRecordCount();
      r.fieldCount = cn.getFieldCount();
      r.columnIndex = 0;  // fetch first row
      r.payload = cn.getCursor();
      r.prefix = nameList;
      r.defaultValue = fieldList;
      if (noDescriptions) {
        r.description = "";
      }
      else {
        r.description = descList;
      }
      r.required = cn.isLocal;

      getVars(state).recordCount.value = cn.getRecordCount();
      cn.localCursor = null;  // do not automatically close the cursor
      cn.disconnect();
    }
    else if (dataType == 4) {
      // Get the data source prefix, SQL query string and the object name.
      String databaseName = CUtil.extractEnclosed("DBPRF(", arg.nextItem(), ")");
      String fieldName = arg.nextItem();
      String name = arg.nextItem();
      arg.nextItem();

      // Project from which this object is called.
      String projectName = CUtil.extractEnclosed("PRJ(", arg.nextItem(), ")");
      if (!projectName.equals("")) {
        if (projectName.equals(CDadosCarregados.tempPath)) {
          projectName = "";
        }
        else {
          projectName += ".";
        }
      }
      else {
        projectName = getSubProjectPrefix(state);
      }

      // Create an ODBC connection.
      OdbcConnection cn = new OdbcConnection();
      if (!cn.loadOdbcConfig(projectName, databaseName, "", true)) {
        CDadosCarregados.setPrintCommand(getErrorState(state), cn.errorCode, cn.errorMessage, "1.310", state.index);
        return false;
      }

      // Evaluate expressions in the SQL text and execute the query.
      if (!cn.executeQuery(CUtil.trimLeft(evaluateString(fieldName, getVars(state))))) {
        CDadosCarregados.setPrintCommand(getErrorState(state), cn.errorCode, "Error executing an SQL query!\r\n" + cn.errorMessage, "1.314", state.index);
        cn.disconnect();
        return false;
      }

      // Write the reference to the SQL query result rowset.
      r.endIndex = 4;
      r.maxValue = cn.getRecordCount();
      r.fieldCount = cn.getFieldCount();
      r.columnIndex = 0;  // fetch first row
      r.payload = cn.getCursor();
      r.prefix = name;  // object name
      r.defaultValue = "";
      r.description = "";
      r.required = cn.isLocal;

      getVars(state).recordCount.value = cn.getRecordCount();
      cn.localCursor = null;  // do not automatically close the cursor
      cn.disconnect();
    }
    else if (dataType == 5) {
      // Read string expressions.
      String fields = evaluateString(arg.nextItem(), getVars(state));
      String second = evaluateString(arg.nextItem(), getVars(state));
      String name = arg.nextItem();

      // Initialize output parameters.
      r.endIndex = 5;
      r.maxValue = 1;
      r.fieldCount = 0;
      r.columnIndex = 0;  // fetch first row
      r.payload = fields;
      r.unit = second;
      r.prefix = name;
      r.defaultValue = "";
      r.description = "";
      r.required = true;
    }
    else if (dataType == 6) {
      // Read an XML structure.
      String xml = evaluateString(arg.nextItem(), getVars(state));
      String fields = evaluateString(arg.nextItem(), getVars(state));
      boolean flag1 = (CUtil.StringToInt(evaluateText(arg.nextItem(), getVars(state))) == 1);
      String name = arg.nextItem();
      String extra = arg.nextItem();

      // Parse the XML string.
      StringHolder strErr = new StringHolder("");
      Document h = CUtil.parseXml(xml, strErr);
      if (h == null) {
        CDadosCarregados.setPrintCommand(getErrorState(state), -1001, "Error loading XML structure!\r\n" + strErr.value, "1.317", state.index);
        return false;
      }

      // Initialize output parameters.
      r.endIndex = 6;
      r.maxValue = Integer.MAX_VALUE;
      r.fieldCount = 0;
      r.columnIndex = 0;  // fetch first row
      r.payload = h;
      r.unit = fields;
      r.isValid = flag1;
      r.prefix = name;
      r.label = extra;
      r.defaultValue = "";
      r.description = "";
      r.required = true;
    }
    else if (dataType == 7) {
      // Get the list mode and target.
      String selectMode = arg.nextItem();
      String whereClause = arg.nextItem();
      String ctrl;
      if (selectMode.equals("1")) {
        ctrl = evaluateString(arg.nextItem(), getVars(state));
      }
      else {
        ctrl = evaluateText(arg.nextItem(), getVars(state));
      }

      String fields = arg.nextItem();
      String name = arg.nextItem();

      form.SetTarget(whereClause, ctrl, true, (selectMode.equals("1")), getVars(state));

      r.endIndex = 7;
      r.maxValue = 2;
      r.fieldCount = 0;
      r.columnIndex = 0;
      r.payload = new String("");  // placeholder
      r.unit = name;
      r.prefix = whereClause;  // target
      r.defaultValue = selectMode;
      r.format = fields;  // property name
      r.description = "";
      r.required = true;
    }
    else if (dataType == 8) {
      // Get JSON data in a string.
      String xml = evaluateString(arg.nextItem(), getVars(state));
      String fields = arg.nextItem();
      String name = arg.nextItem();

      // Parse the JSON string into a JSON array.
      Object obj;
      try {
        obj = new JSONTokener(xml).nextValue();
      } catch (Exception ex) {
        CDadosCarregados.setPrintCommand(getErrorState(state), -2001,
                "Error loading JSON!\r\n" + CUtil.describeException(ex), "1.2041", state.index);
        return false;
      }

      JSONArray jarray;
      if (obj == JSONObject.NULL) {
        jarray = null;
      }
      else {
        if (!(obj instanceof JSONArray)) {
          CDadosCarregados.setPrintCommand(getErrorState(state), -2003,
                  "JSON is not an array!", "1.2042", state.index);
          return false;
        }
        jarray = null;
        try {
          jarray = (JSONArray)obj;
        } catch (Exception ex) { }
      }

      // Initialize output parameters.
      r.endIndex = 8;
      r.maxValue = Integer.MAX_VALUE;
      r.columnIndex = 0;
      r.payload = jarray;
      r.prefix = fields;  // object name
      r.defaultValue = name;
      r.required = true;
    }

    // Terminate successfully.
    CDadosCarregados.clearPrintCommand(getErrorState(state));
    return true;
  }

	/*
	 * Runs form actions that each read one parameter string, split it by argSeparator and evaluate the
	 * tokens against the current state's variables. The actions update the project from the server,
	 * switch planes, move focus, refresh controls, show or hide a progress dialog, delete table rows
	 * and write INI values. Failures are reported through CDadosCarregados.setPrintCommand with a
	 * numeric code and a message; success clears that state. All UI changes are posted through
	 * handler, and the planes are switched through the shared form.activePage field. The busy helpers
	 * depend on the busy flag being set only after the monitor actually connects.
	 */
	// Action handlers that update the project, move between planes, manage busy and progress state,
	// delete table rows and write INI entries.
	/**
	 * Set only after clientControl.waitForTurn() returns without throwing, so stopBusy,
	 * suspendBusy and resumeBusy skip the turn gate when a wait failed.
	 */
	boolean busy = false;
	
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
		String syncNumber = CUtil.extractEnclosed("SYN(", tk.GetNextToken(), ")");
		
		int quitPlane = CUtil.StringToInt(tk.GetNextToken());
		
		boolean cancelSync = false;
		// The cancel flag is true only when its token evaluates to exactly 1.
		if (CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(aSS))) == 1)
			cancelSync = true;
		
		String subProjectName = CUtil.extractEnclosed("PRJ(", tk.GetNextToken(), ")");
		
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
			if (! rsDb.execute("PRAGMA database_list", true))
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
				if (! rs.execute("Select TABTAB, ODBNUM From " + dbNamePrefix + "MFTAB, " + dbNamePrefix + "MFODB Where TABIDP = ODBIDP And ODBTYP<>" + CUtil.IntToString(3)))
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
			if (! sync.listRemoteFiles(testFile, false, datReq, copyCount, fullPrefix))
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
				if (! sync.receiveRemoteFile(testFile, CUtil.toForwardSlashes( CDadosCarregados.appDataPath + "\\ToPDA\\" + CDadosCarregados.tempPath + ".KPV"), 1, (checkMode != 2), fullPrefix))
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
			
			String pdaVersion = CUtil.getTerminalParameter(rs, "PRJ_VERSION", null);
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
				if (CUtil.StringToInt(CUtil.getField(remoteVersion, idx, '.')) < CUtil.StringToInt(CUtil.getField(pdaVersion, idx, '.')))
				{
					newerVersion = "1";
					break;
				}
				else if (CUtil.StringToInt(CUtil.getField(remoteVersion, idx, '.')) > CUtil.StringToInt(CUtil.getField(pdaVersion, idx, '.')))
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
					
					if (! sync.listRemoteFiles(testFile, false, datReq, copyCount, fullPrefix))
					{
						CDadosCarregados.setPrintCommand(getErrorState(aSS), 
								sync.errorCode, 
								sync.errorMessage, 
								"1.2114;" + sync.errorCodeText, aSS.index);
						return false;
					}
					
					if (copyCount.value > 0)
					{
						if (! sync.receiveRemoteFile(testFile, CUtil.toForwardSlashes( CDadosCarregados.appDataPath + "\\ToPDA\\" + CDadosCarregados.tempPath + ".KPV"), 1, (checkMode != 2), fullPrefix))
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
							String pdaVersion = CUtil.getTerminalParameter(rs, "PRJ_VERSION", null);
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
									// The component count here is the larger of the two versions.
									int maxLen = Math.max(CUtil.countChar(testFileContent, '.'), CUtil.countChar(pdaVersion, '.'));
									for (int idx = 0; idx <= maxLen; idx++)
									{
										if (CUtil.StringToInt(CUtil.getField(testFileContent, idx, '.')) < CUtil.StringToInt(CUtil.getField(pdaVersion, idx, '.')))
											break;
										else if (CUtil.StringToInt(CUtil.getField(testFileContent, idx, '.')) > CUtil.StringToInt(CUtil.getField(pdaVersion, idx, '.')))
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
				if (! sync.listRemoteFiles(currentFile, false, datReq, copyCount, fullPrefix))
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
					if (! sync.receiveRemoteFile(currentFile, CUtil.toForwardSlashes( CDadosCarregados.appDataPath + "\\ToPDA\\" + CDadosCarregados.tempPath + ".KZP"), 1, (checkMode != 2), fullPrefix))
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
		if (CUtil.fileExists( CUtil.toForwardSlashes( CDadosCarregados.appDataPath + "\\ToPDA\\" + CDadosCarregados.tempPath + ".KZP")) ||
			CUtil.fileExists( CUtil.toForwardSlashes( CDadosCarregados.appDataPath + "\\ToPDA\\" + CDadosCarregados.tempPath + ".kzp")))
		{
			// project updated! Quit
			CDadosCarregados.clearPrintCommand(getErrorState(aSS));
			
			// quitPlane 2 returns with code 7; every other value returns with code 6.
			if (quitPlane == 2)
				new ActionExecutor(handler, form).returnFromForm(7, aSS);
			else
				new ActionExecutor(handler, form).returnFromForm(6, aSS);
			return true;
		}
		
		// if there are links to other projects, check if their files exist
		BoolResult isNull = new BoolResult(false);
		String links = CUtil.getTerminalParameter(rs, "LINKED_PROJECTS", isNull);
		// When LINKED_PROJECTS is null or empty, the linked-project scan is skipped and the method
		// ends with false.
		if (! isNull.value && ! links.equals(""))
		{
			File root = new File(CUtil.toForwardSlashes( CDadosCarregados.appDataPath + "\\ToPDA"));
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
					new ActionExecutor(handler, form).returnFromForm(7, aSS);
				else
					new ActionExecutor(handler, form).returnFromForm(6, aSS);
				return true;
			}
		}
		
		// Nothing was downloaded or found, so the error state is cleared and the form stays open.
		CDadosCarregados.clearPrintCommand(getErrorState(aSS));
		
		return false;
	}

	/// <summary>Sets focus on a control; its plane is not activated.</summary>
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
		
		String controlIndex = CUtil.extractEnclosed("CTRL(", controlId, ")");
		
		form.focusControl(3, CUtil.StringToInt(controlIndex));
	}
	
	/// <summary>Updates the title with the name set in the current plane.</summary>
	public void refreshTitle(boolean aSelectControl)
	{
		// Looks up the title of the active plane of this form.
		String sql = "Select PLNTIT From " + form.dbPrefix + "MFPLN Where PLNIDV=" + CUtil.IntToString(form.activePage) + " And PLNIDJ = " + form.formId;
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
		CUtil.runOnUiThread(true, handler, new Refreshable()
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
				new ActionExecutor(handler, form).executeActionsForEvent(form.formId, -2, "S_(14)", false, null);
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
		if (form.activePage == form.lastPlane)
			return;
		
		int lastActivePage = form.activePage;
		
		form.activePage = form.lastPlane;
		form.hideControlsByGroup(lastActivePage);
		form.showControlsByGroup(form.activePage);
		
		refreshTitle(true);
	}
	
	/// <summary>Moves to next plane.</summary>
	void goToNextPlane(int aPlane)
	{
		// Stops at the last plane (form.lastPlane) instead of moving past it.
		if (form.activePage == form.lastPlane)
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
		String planeId = CUtil.trimBoth(getParameter(aSS));
		
		int planeValue;
		// Accepts "PLANE(expr)" or a bare expression; for example, "PLANE(3)" activates plane 3.
		if (CUtil.left(planeId, 6).equalsIgnoreCase("PLANE("))
			planeValue = CUtil.StringToInt(evaluateText(CUtil.extractEnclosed("PLANE(", planeId, ")"), getVars(aSS)));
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
		String elementId = CUtil.extractEnclosed("CTRL(", tk.GetNextToken(), ")");
		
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
		
		int elementNumber = CUtil.StringToInt(CUtil.extractEnclosed("CTRL(", tk.GetNextToken(), ")"));
		
		String target = tk.GetNextToken();
		
		// Converts the element number into the control's position in the form, then writes it to
		// the target as text.
		int ctrlIndex = form.nextControlOrder(elementNumber);
		
		form.SetTarget(target, CUtil.IntToString(ctrlIndex), true, false, getVars(aSS));
	}
	
	/// <summary>Connects the busy monitor and sets the busy flag.</summary>
	void startBusy()
	{
		try
		{
			// If connect throws, busy stays false, so the later stop, suspend and resume calls
			// become no-ops.
			form.clientControl.waitForTurn();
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
		
		form.clientControl.advanceTurn();
		busy = false;
	}
	
	/// <summary>Disconnects the busy monitor without changing the busy flag.</summary>
	void suspendBusy()
	{
		if (! busy)
			return;
		
		// busy stays true after the disconnect, so resumeBusy can connect again afterwards.
		form.clientControl.advanceTurn();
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
			form.clientControl.waitForTurn();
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
		
		CUtil.runOnUiThread(true, handler, new Refreshable() {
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
			CUtil.runOnUiThread(true, handler, new Refreshable() {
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
		String desde2 = CUtil.extractEnclosed("TBL(", tk.GetNextToken(), ")");
		int desde3 = CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(aSS)));
		
		String parameters = tk.GetNextToken();
		String processedText = "";
		if (! parameters.equals(""))
		{
			if (desde1.equals("2.4"))
				processedText = helper.buildSqlExpression(parameters, null, true, false, "", getVars(aSS));
			else
				processedText = helper.evaluateString(parameters, getVars(aSS), 1, 1, null, true, false, "", null, 0, null, 0);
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
					if (! form.bindings[i].name.equalsIgnoreCase(desde2))
						continue;
					
					blocoIndex = i;
					break;
				}
				
				if (blocoIndex != -1)
				{
					// The value of cellState.width is saved before the requery and used as the row
					// to select afterwards.
					int registros = form.bindings[blocoIndex].cellState.width;
					
					// If the requery fails, the method returns without clearing the error state.
					if (! form.runTableQuery(blocoIndex, aSS))
						return;
					
					// If that row no longer exists after the deletion, the selection is reset
					// instead.
					if (! CUtil.moveToRow(form.bindings[blocoIndex].cellState, registros))
						CUtil.moveFirst(form.bindings[blocoIndex].cellState);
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
			recordValue = CUtil.StringToInt(evaluateText(CUtil.extractEnclosed("PLANE(", record, ")"), getVars(aSS)));
		else
			recordValue = CUtil.StringToInt( evaluateText(record, getVars(aSS)));
		
		form.resetControlsById(recordValue);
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
			grupoIndex = CUtil.StringToInt(evaluateText(CUtil.extractEnclosed("PLANE(", grupoId, ")"), getVars(aSS)));
		else
			grupoIndex = CUtil.StringToInt( evaluateText(grupoId, getVars(aSS)));
		
		form.updateControlsByGroup(grupoIndex, reselect, groupToActivate, 0, 0, form.controlList);
		
		form.refreshScreen(getErrorState(aSS), valor, aSS.index, form.controlList);
		return;
	}

	/// <summary>Selects a choice or row of a control.</summary>
	/// <param name="aSS">The current state.</param>
	boolean selectControlChoice(StateSnapshot aSS)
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
		String i1 = CUtil.extractEnclosed("CTRL(", CUtil.left(getParameter(aSS), ptr1), ")");
		String i2 = CUtil.mid(getParameter(aSS), ptr1 + 1, 1);
		String i3 = CUtil.right(getParameter(aSS), getParameter(aSS).length() - ptr2 - 1);
		
		return form.applyControlExpression(i1, i2, i3, getVars(aSS));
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
		
		String fileName = CUtil.toForwardSlashes( evaluateString(tk.GetNextToken(), getVars(aSS)));
		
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

	/*
	 * Carries out script commands against the device: it reads a sync setting from the database, plays
	 * a sound or tone, works with numbered files, and lists, deletes, renames or creates files and
	 * directories. Each command method splits its parameter string at argSeparator with CMyToken and
	 * evaluates the tokens against the state's variables. It writes results into the form through
	 * SetTarget. It reports failure with CDadosCarregados.setPrintCommand and success with
	 * clearPrintCommand on the same error state. openFile, readFromFile, writeToFile and closeFile
	 * share the static CDadosCarregados.openFiles and fileModes arrays, so a file must be opened
	 * before it is read, written or closed.
	 */
	/**
	 * Looks up one column of the MFSYN row numbered by SYN(n) and stores its value in the target
	 * variable; the second token picks the column.
	 */
	void loadSyncConfig (StateSnapshot state) {
		CMyToken tk;
		String entry;
		String target;
		int index;
		String syn;
		String tableName;
		boolean disableButtonWhileWorkInBackground;
		String prefix;
		
		tk = new CMyToken(getParameter(state), argSeparator);
		syn = CUtil.extractEnclosed("SYN(", tk.GetNextToken(), ")");
		index = CUtil.StringToInt(tk.GetNextToken());			
		target = tk.GetNextToken();			
		// An empty PRJ() falls back to the sub-project prefix; the value CDadosCarregados.tempPath
		// means no prefix, and any other name gets a dot, so PRJ(ABC) queries ABC.MFSYN.
		prefix = CUtil.extractEnclosed("PRJ(", tk.GetNextToken(), ")");			
		if (prefix.equals("")) {
			prefix = getSubProjectPrefix(state);
		} else {
			if (prefix.equals(CDadosCarregados.tempPath))
				prefix = "";
			else
				prefix = prefix + ".";
		}
		// For these indices SetTarget gets false as its fourth argument; indices 6 to 10 and 14
		// get true.
		disableButtonWhileWorkInBackground = 
				(index == 1 || index == 2 || index == 3 || index == 4 || index == 5 || index == 11 
				|| index == 12 || index == 13 || index == 15 || index == 16);
		if (index == 1) {
			tableName = "SYNPRT";
		} else if (index == 2) {
			tableName = "SYNBDR";
		} else if (index == 3) {
			tableName = "SYNPAR";
		} else if (index == 4) {
			tableName = "SYNDTB";
		} else if (index == 5) {
			tableName = "SYNSTB";
		} else if (index == 6) {
			tableName = "SYNSRV";
		} else if (index == 7) {
			tableName = "SYNNOM";
		} else if (index == 8) {
			tableName = "SYNTEL";
		} else if (index == 9) {
			tableName = "SYNUSR";
		} else if (index == 10) {
			tableName = "SYNPWD";
		} else if (index == 11) {
			tableName = "SYNTMO";
		} else if (index == 12) {
			tableName = "SYNTNT";
		} else if (index == 13) {
			tableName = "SYNTMW";
		} else if (index == 14) {
			tableName = "SYNMPW";
		} else if (index == 15) {
			tableName = "SYNCMG";
		} else if (index == 16) {
			tableName = "SYNENC";
		} else {
			tableName = "";
		}
		
		// Every exit path below calls freeTable, so the cursor is released on success and on both
		// error returns.
		final DbCursor cursor = new DbCursor(CDadosCarregados.mainDatabase);
		String select = "Select SYNDSC, " + tableName + " From " + prefix + "MFSYN Where SYNNUM = " + syn;
		if (!cursor.execute(select)) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -403, 
				"Error reading synchronization configuration!\r\n" + cursor.errorMessage, "1.1170", state.index);
			cursor.freeTable();
			return;
		}
		cursor.moveToFirst();
		if (cursor.isAtEnd()) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -404, 
				"Synchronization configuration not found on the data base!", "1.1171", state.index);
			cursor.freeTable();
			return;
		}
		// Read from column 1 of the cursor, which is the selected setting column after SYNDSC.
		entry = cursor.getString(1);
		// The settings stored for indices 10 and 14 are decrypted with the current user name
		// before being handed to the form.
		if (index == 10 || index == 14) {
			entry = CUtil.decode(entry, CDadosCarregados.userName, true);
		}
		form.SetTarget(target, entry, true, !disableButtonWhileWorkInBackground, getVars(state));
		CDadosCarregados.clearPrintCommand(getErrorState(state));
		cursor.freeTable();		
	}

	/**
	 * Plays a sound file a given number of times, or beeps with ToneGenerator when no file name is
	 * given, sleeping delay milliseconds between repeats but not after the last.
	 */
	void playSound (StateSnapshot state) {
		int i;
		CMyToken tk;
		MediaPlayer mediaPlayer;
		String fileName;
		String path;
		String fullPath;
		int times;
		int delay;	
		
		tk = new CMyToken(getParameter(state), argSeparator);
		fileName = evaluateString(tk.GetNextToken(), getVars(state));
		path = evaluateString(tk.GetNextToken(), getVars(state));
		times = CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(state)));
		delay = CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(state)));
		// A file name without a path is looked for in CDadosCarregados.logPath; an empty result
		// from toForwardSlashes selects the tone branch further down.
		fullPath = CUtil.toForwardSlashes(fileName);
		if (!fullPath.equals("")) {
			if (path.equals("")) {
				fullPath = CDadosCarregados.logPath + "/" + fullPath;
			} else {
				fullPath = CUtil.normalizeDirPath(path, false) + fullPath;
			}
		}
		if (!fullPath.equals("")) {
			if (!CUtil.fileExists(fullPath)) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -509, "Sound file not found!", "1.353", state.index);
				return;
			}
		}
		if (!fullPath.equals("")) {
			// Play the sound file
			for (i=0;i < times;i++) {
				if (i > 0) {
					CUtil.sleepMillis(delay);
				}
				// A new player is created on each pass, and each one releases itself in its
				// completion listener.
				mediaPlayer = MediaPlayer.create(form, Uri.fromFile(new File(fullPath)));
				if (mediaPlayer == null) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -1, 
						"Unable to play sound file!\r\nMediaPlayer not created!", "1.354", state.index);
					return;
				}
		        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener () {

		            @Override
		            public void onCompletion(MediaPlayer mp) {
		            	mp.release();
		            } 
		        });
		        mediaPlayer.start();
			}
		} else {
			// Any exception from building the tone generator or starting a tone is reported as -1
			// and leaves the error state set.
			try {
				ToneGenerator toneG = new ToneGenerator(1, 100);
				for (i=0;i < times;i++) {
					if (i > 0) {
						CUtil.sleepMillis(delay);
					}
					toneG.startTone(24);
				}
			} catch (Exception e) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1, 
					"Unable to generate tone!\r\n" + e.getMessage(), "1.1891", state.index);
				return;
			}
		}
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}
	
	/**
	 * Opens file slot FILE(n), where n runs from 1 to 10, and records its encoding. Encoding 1
	 * uses 16-bit characters, 2 uses single bytes and 3 uses UTF-8. Action 1 opens for reading, 2
	 * truncates and writes, and 3 appends.
	 */
	void openFile (StateSnapshot state) {
		int fileNumber;
		CMyToken tk;
		String fileName;
		int action;
		int encoding;
		RandomAccessFile stream;
		String accessModes;
		boolean isNeoFile;
		boolean unicodePresent;
		char c;
		File f;
		byte[] buffer;
		
		tk = new CMyToken(getParameter(state), argSeparator);
		
		fileNumber = CUtil.StringToInt(evaluateText(CUtil.extractEnclosed("FILE(", tk.GetNextToken(), ")"), getVars(state)));
		fileName = evaluateString(tk.GetNextToken(), getVars(state));
		action = CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(state)));
		encoding = CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(state)));
		// Any encoding value other than 1 or 3, such as 0, is treated as single-byte encoding 2.
		if (encoding != 1 && encoding != 3)
			encoding = 2;
		fileName = fileName.replace('\\', '/');
		if (fileNumber < 1 || fileNumber > 10) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -510, "Invalid File Number!", "1.391", state.index);
			return;
		}
		// mkdirs creates missing parent folders. For a bare name getParentFile returns null, and
		// the empty catch absorbs the resulting exception.
		f = new File(fileName);
		try {
			f.getParentFile().mkdirs();
		} catch (Exception e) {
		}
		// Slots are stored zero-based, so FILE(3) uses index 2 of openFiles and fileModes.
		fileNumber--;
		CDadosCarregados.fileModes[fileNumber] = encoding;
		
		if (action == 1) {
			accessModes = "r";
		} else if (action == 2) {
			// "rws" opens for reading and writing, creates a missing file, and writes content and
			// metadata synchronously; only action 1 opens read-only.
			accessModes = "rws";
		} else if (action == 3) {
			accessModes = "rws";
		} else {
			accessModes = "rws";
		}
		
		// Checked before the RandomAccessFile is built, because "rws" creates the file and it
		// would always exist afterwards.
		isNeoFile = f.exists();
		if (CDadosCarregados.openFiles[fileNumber] != null) {
			try {
				CDadosCarregados.openFiles[fileNumber].close();
			} catch (Exception e) {
			}
			CDadosCarregados.openFiles[fileNumber] = null;
		}
		try {
			stream = new RandomAccessFile(f, accessModes);
		} catch (Exception e) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -503, "Error opening file!\r\n" + e.getMessage(), "1.392", state.index);
			CDadosCarregados.openFiles[fileNumber] = null;
			return;
		}
		CDadosCarregados.openFiles[fileNumber] = stream;
		boolean ok;
		// When reading, a 16-bit file must start with the marker 65279 once passed through
		// swapBytes. An empty file passes, because readChar throws and unicodePresent stays
		// false.
		if (action == 1) {
			unicodePresent = false;
			if (encoding == 1) {
				try {
					c = (char)CUtil.swapBytes(CDadosCarregados.openFiles[fileNumber].readChar());
					unicodePresent = true;
				} catch (Exception e) {
					c = 0;
				}
				// Only a first character that was read and is not the byte order mark is rejected
				if (unicodePresent && c != 65279) {
					try {
						CDadosCarregados.openFiles[fileNumber].close();
					} catch (Exception e) {
					}
					CDadosCarregados.openFiles[fileNumber] = null;
					CDadosCarregados.setPrintCommand(getErrorState(state), -503, "The file is not unicode!", "1.393", state.index);
					return;
				}
			} else if (encoding == 3) {
				buffer = new byte[3];
				ok = true;
				try {
					if (CDadosCarregados.openFiles[fileNumber].read(buffer) != 3)
						ok = false;
				} catch (Exception e) {
					ok = false;
					try {
						CDadosCarregados.openFiles[fileNumber].seek(0);
					} catch (Exception e2) {
					}
				}
				if (ok) {
					if (buffer[0] != (byte)0xEF || buffer[1] != (byte)0xBB || buffer[2] != (byte)0xBF) {
						try {
							CDadosCarregados.openFiles[fileNumber].seek(0);
						} catch (Exception e) {
						}
					}
				}
			}
		} else if (action == 2 || action == 3 && !isNeoFile) {
			if (encoding == 1 || encoding == 3) {
				try {
					if (encoding == 1)
						CDadosCarregados.openFiles[fileNumber].writeChar(CUtil.swapBytes(65279));
					else
						CDadosCarregados.openFiles[fileNumber].write(new byte[] {(byte)0xEF, (byte)0xBB, (byte)0xBF});
				} catch (Exception e) {
					try {
						CDadosCarregados.openFiles[fileNumber].close();
					} catch (Exception e2) {
					}
					CDadosCarregados.openFiles[fileNumber] = null;
					CDadosCarregados.setPrintCommand(getErrorState(state), -508, "Error writing unicode marker in file!\r\n" + e.getMessage(), "1.394", state.index);
					return;
				}
			}
		}
		if (action == 2) {
			try {
				// Truncation keeps the 2-byte marker just written for encoding 1 and empties a
				// single-byte file completely.
				if (encoding == 1) {
					CDadosCarregados.openFiles[fileNumber].setLength(2);
				} else if (encoding == 2) {
					CDadosCarregados.openFiles[fileNumber].setLength(0);
				} else if (encoding == 3) {
					CDadosCarregados.openFiles[fileNumber].setLength(3);
				}
			} catch (Exception e) {
				try {
					CDadosCarregados.openFiles[fileNumber].close();
				} catch (Exception e2) {
				}
				CDadosCarregados.openFiles[fileNumber] = null;
				CDadosCarregados.setPrintCommand(getErrorState(state), -508, "Error truncating file!\r\n" + e.getMessage(), "1.1658", state.index);
				return;
			}
		} else {
			try {
				if (action == 3) {
					if (CDadosCarregados.openFiles[fileNumber].length() > 0) {
						CDadosCarregados.openFiles[fileNumber].seek(CDadosCarregados.openFiles[fileNumber].length());
					}
				}
			} catch (Exception e) {
				try {
					CDadosCarregados.openFiles[fileNumber].close();
				} catch (Exception e2) {
				}
				CDadosCarregados.openFiles[fileNumber] = null;
				CDadosCarregados.setPrintCommand(getErrorState(state), -508, "Error positioning at the end of the file!\r\n" + e.getMessage(), "1.1662", state.index);
				return;
			}
		}
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}
	
	/**
	 * Reads from an open slot into dstVar. If a length is given it reads that many characters;
	 * otherwise it reads up to a delimiter. Reaching end of file before any character is read
	 * empties dstVar and reports -512.
	 */
	void readFromFile (StateSnapshot state) {
		int fileNumber;
		CMyToken tk;
		String buffer;
		String bufferLenVar;
		String dstVar;
		long dataType;
		int byteCount;
		String tmp;
		char c;
		int i;
		boolean showCharCodes = false;
		StringBuilder s;
		String s2;
		String s3;
		StringHolder strH;
		
		tk = new CMyToken(getParameter(state), argSeparator);
		
		fileNumber = CUtil.StringToInt(evaluateText(CUtil.extractEnclosed("FILE(", tk.GetNextToken(), ")"), getVars(state)));
		dstVar = tk.GetNextToken();
		bufferLenVar = tk.GetNextToken();
		buffer = evaluateString(tk.GetNextToken(), getVars(state));
		dataType = CUtil.StringToLong(evaluateText(tk.GetNextToken(), getVars(state)));

		// With data type 1, control characters, double quotes and '<' are written as their decimal
		// code in angle brackets, so a tab becomes <9>.
		if (dataType == 1) {
			showCharCodes = true;
		} else {
			showCharCodes = false;
		}
		if (!bufferLenVar.equals("")) {
			// Read a given number of characters
			byteCount = CUtil.StringToInt(evaluateText(bufferLenVar, getVars(state)));
		} else {
			// buffer = delimiter to search for
			byteCount = 0;
			// In delimiter mode the buffer token is the delimiter, with escaped control characters
			// turned into real ones.
			buffer = CUtil.unescapeControlChars(buffer);
		}
		
		if (fileNumber < 1 || fileNumber > 10) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -510, "Invalid File Number!", "1.395", state.index);
			return;
		}
		fileNumber--;
		if (CDadosCarregados.openFiles[fileNumber] == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -511, "The file is not open!", "1.396", state.index);
			return;
		}
		
		s = new StringBuilder("");
		if (!bufferLenVar.equals("")) {
			i = 0;
			c = 0;
			if (CDadosCarregados.fileModes[fileNumber] == 3) {
				strH = new StringHolder("");
				// UTF-8 files are read in one chunk of byteCount by readUtf8; an empty result
				// means end of file.
				if (!CUtil.readUtf8(CDadosCarregados.openFiles[fileNumber], strH, byteCount)) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -507, "Eror reading file!", "1.1972", state.index);
					return;
				}
				if (strH.value.length() == 0) {
					form.SetTarget(dstVar, "", true, true, getVars(state));
					CDadosCarregados.setPrintCommand(getErrorState(state), -512, "End of file reached!", "1.1973", state.index);
					return;
				}
				if (showCharCodes) {
					s.append(CUtil.escapeControlChars(strH.value, false));
				} else {
					s.append(strH.value);
				}
			} else {
				// A short read is not an error: end of file after at least one character simply
				// ends the loop with what was read.
				while (i < byteCount) {
					try {
						if (CDadosCarregados.fileModes[fileNumber] == 1) {
							c = (char)CUtil.swapBytes(CDadosCarregados.openFiles[fileNumber].readChar());
						} else if (CDadosCarregados.fileModes[fileNumber] == 2) {
							c = (char)CDadosCarregados.openFiles[fileNumber].readUnsignedByte();
						}
					} catch (EOFException e) {
						if (i == 0) {
							form.SetTarget(dstVar, "", true, true, getVars(state));
							CDadosCarregados.setPrintCommand(getErrorState(state), -512, "End of file reached!", "1.397", state.index);
							return;
						}
						break;
					} catch (IOException e) {
						CDadosCarregados.setPrintCommand(getErrorState(state), -507, "Eror reading file!\r\n" + e.getMessage(), "1.1659", state.index);
						return;
					}
					if (showCharCodes) {
						if (c < 32 || c == '"' || c == '<') {
							s.append("<").append(CUtil.IntToString((int)c)).append(">");
						} else {
							s.append(String.valueOf(c));
						}
					} else {
						s.append(String.valueOf(c));
					}
					i++;
				}
			}
		} else {
			tmp = "";
			i = 0;
			c = 0;
			strH = new StringHolder("");
			// i counts how many delimiter characters have matched so far and tmp holds them. For
			// delimiter CR LF and input AB CR LF C the result is AB; the delimiter is consumed but
			// not returned, and the next read starts at C.
			while (i < buffer.length()) {
				try {
					if (CDadosCarregados.fileModes[fileNumber] == 1) {
						c = (char)CUtil.swapBytes(CDadosCarregados.openFiles[fileNumber].readChar());
					} else if (CDadosCarregados.fileModes[fileNumber] == 2) {
						c = (char)CDadosCarregados.openFiles[fileNumber].readUnsignedByte();
					} else if (CDadosCarregados.fileModes[fileNumber] == 3) {
						// In delimiter mode UTF-8 input is decoded one character at a time, and an
						// empty chunk is turned into EOFException so it takes the same end-of-file
						// path as the other encodings.
						if (!CUtil.readUtf8(CDadosCarregados.openFiles[fileNumber], strH, 1)) {
							CDadosCarregados.setPrintCommand(getErrorState(state), -507, "Eror reading file!", "1.1974", state.index);
							return;
						}
						if (strH.value.length() == 0) {
							throw(new EOFException(""));
						}
						c = strH.value.charAt(0);
					}
				} catch (EOFException e) {
					if (s.length() == 0) {
						form.SetTarget(dstVar, "", true, true, getVars(state));
						CDadosCarregados.setPrintCommand(getErrorState(state), -512, "End of file reached!", "1.398", state.index);
						return;
					}
					// A partly matched delimiter at end of file is kept as ordinary text.
					s.append(tmp);
					break;
				} catch (IOException e) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -507, "Eror reading file!\r\n" + e.getMessage(), "1.1660", state.index);
					return;
				}
				if (buffer.charAt(i) == c) {
					tmp = tmp + String.valueOf(buffer.charAt(i));
					i++;
				} else {
					// A mismatch returns the partly matched delimiter characters to the output
					// ahead of the character just read.
					s.append(tmp);
					tmp = "";
					if (showCharCodes) {
						if (c < 32 || c == '"' || c == '<') {
							s.append("<").append(CUtil.IntToString((int)c)).append(">");
						} else {
							s.append(String.valueOf(c));
						}
					} else {
						s.append(String.valueOf(c));
					}
				}
			}
		}
		s2 = s.toString();
		s3 = s2;
		form.SetTarget(dstVar, s3, true, true, getVars(state));
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Writes the evaluated mode text followed by the buffer to an open slot, encoding them by the
	 * slot's recorded encoding. With command 1 the mode text has its escape sequences unescaped as
	 * well.
	 */
	void writeToFile (StateSnapshot state) {
		int fileNumber;
		CMyToken tk;
		String buffer;
		String mode;
		int cmd;
		String tmp;
		boolean fromHexCodes;
		
		tk = new CMyToken(getParameter(state), argSeparator);
		
		fileNumber = CUtil.StringToInt(evaluateText(CUtil.extractEnclosed("FILE(", tk.GetNextToken(), ")"), getVars(state)));
		mode = evaluateString(tk.GetNextToken(), getVars(state));
		buffer = evaluateString(tk.GetNextToken(), getVars(state));
		buffer = CUtil.unescapeControlChars(buffer);
		cmd = CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(state)));
		fromHexCodes = (cmd == 1);
		if (fileNumber < 1 || fileNumber > 10) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -510, "Invalid File Number!", "1.399", state.index);
			return;
		}
		fileNumber--;
		if (CDadosCarregados.openFiles[fileNumber] == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -511, "The file is not open!", "1.400", state.index);
			return;
		}

		if (fromHexCodes) {
			tmp = CUtil.unescapeControlChars(mode);		
		} else {
			tmp = mode;
		}
		tmp = tmp + buffer;

		// writeChars writes each character as two bytes after swapStringBytes, while writeBytes
		// keeps only the low byte of each character.
		if (CDadosCarregados.fileModes[fileNumber] == 1) {
			try {
				CDadosCarregados.openFiles[fileNumber].writeChars(CUtil.swapStringBytes(tmp));
			} catch (Exception e) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -508, "Error writing to file!\r\n" + e.getMessage(), "1.401", state.index);
				return;
			}
		} else if (CDadosCarregados.fileModes[fileNumber] == 2) {
			try {
				CDadosCarregados.openFiles[fileNumber].writeBytes(tmp);
			} catch (Exception e) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -508, "Error writing to file!\r\n" + e.getMessage(), "1.402", state.index);
				return;
			}
		} else if (CDadosCarregados.fileModes[fileNumber] == 3) {
			try {
				byte[] fileByteCodes = CUtil.toUtf8Bytes(tmp);
				CDadosCarregados.openFiles[fileNumber].write(fileByteCodes);
			} catch (Exception e) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -508, "Error writing to file!\r\n" + e.getMessage(), "1.1971", state.index);
				return;
			}
		}
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Closes a slot and frees it for reuse.
	 */
	void closeFile (StateSnapshot state) {
		int fileNumber;
		
		fileNumber = CUtil.StringToInt(evaluateText(CUtil.extractEnclosed("FILE(", getParameter(state), ")"), getVars(state)));
		if (fileNumber < 1 || fileNumber > 10) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -510, "Invalid File Number!", "1.403", state.index);
			return;
		}
		fileNumber--;
		if (CDadosCarregados.openFiles[fileNumber] == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -511, "The file is not open!", "1.404", state.index);
			return;
		}
		try {
			CDadosCarregados.openFiles[fileNumber].close();
		} catch (IOException e) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -504, "Error closing file!\r\n" + e.getMessage(), "1.405", state.index);
			// The slot is cleared even when close fails, so later calls on it report -511 instead
			// of retrying.
			CDadosCarregados.openFiles[fileNumber] = null;
			return;
		}
		CDadosCarregados.openFiles[fileNumber] = null;
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Deletes a file or directory; both branches call delete and differ only in their message.
	 * File.delete removes only an empty directory.
	 */
	void deleteFile (StateSnapshot state) {
		String fileName;
		File f;

		fileName = evaluateString(getParameter(state), getVars(state));
		fileName = fileName.replace('\\', '/');
		f = new File(fileName);
		if (f.isDirectory()) {
			if (!f.delete()) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -516, "Error deleting directory!", "1.406", state.index);
				return;
			}
		} else {
			if (!f.delete()) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -516, "Error deleting file!", "1.407", state.index);
				return;
			}
		}
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Backslashes in both names become forward slashes before renaming; renameTo returning false
	 * is reported as -514.
	 */
	void renameFile (StateSnapshot state) {
		CMyToken tk;
		String oldName;
		String newName;
		File f;
		
		tk = new CMyToken(getParameter(state), argSeparator);

		oldName = evaluateString(tk.GetNextToken(), getVars(state));
		newName = evaluateString(tk.GetNextToken(), getVars(state));
		oldName = oldName.replace('\\', '/');
		newName = newName.replace('\\', '/');
		f = new File(oldName);
		if (!f.renameTo(new File(newName))) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -514, "Error renaming file!", "1.408", state.index);
			return;
		}
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * mkdirs also returns false when the directory already exists, so that case is reported as
	 * -515.
	 */
	void createDirectory (StateSnapshot state) {
		String dirName;
		File dir;
		
		dirName = evaluateString(getParameter(state), getVars(state));
		dirName = dirName.replace('\\', '/');
		dir = new File(dirName);
		if (!dir.mkdirs()) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -515, "Error creating directory!", "1.446", state.index);
			return;
		}
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Splits path at its last '/' into a directory and a wildcard pattern and lists that
	 * directory. Names are appended to fileListH, prefixed with relPath, and the shared counter
	 * filesFound grows across all recursive calls. A directory that cannot be listed counts as
	 * empty.
	 */
	boolean listFilesRecursive (IntHolder filesFound, StringHolder fileListH, String path, String relPath, int filter, String separator, int stateIdx) {
		String dir;
		String filePat;
		String regex;
		File f;
		int i;
		int k;
		boolean match;
		
		k = path.lastIndexOf('/');
		if (k < 0) {
			dir = "";
			filePat = path;
		} else {
			dir = CUtil.left(path, k);
			filePat = CUtil.substringFrom(path, k + 1);
		}
		f = new File(dir);
		File[] files = f.listFiles();
		if (files == null) {
			return(true);
		}
		// Turn the wildcard pattern into a regular expression
		regex = java.util.regex.Pattern.quote(filePat).replace("?", "\\E.?\\Q");
		regex = regex.replace("*", "\\E.*?\\Q");
		for (i=0;i < files.length;i++) {
			if (files[i].getName().equals(".") || files[i].getName().equals(".."))
				continue;
			try {
				match = files[i].getName().matches(regex);
			} catch (Exception e) {
				continue;
			}
			if (match) {				
				match = false;
				if (files[i].isDirectory()) {
					// Filters 3 and 4 list only directories; every other value lists only files.
					if (filter == 3 || filter == 4) {
						match = true;
					}
				} else {
					if (!(filter == 3 || filter == 4)) {
						match = true;
					}
				}
				if (match) {
					filesFound.value++;
					// The separator goes only between entries, so one match yields its name alone.
					if (filesFound.value == 1) {
						fileListH.value = relPath + files[i].getName();
					} else {
						fileListH.value += separator + relPath + files[i].getName();
					}
				}
			}
		}
		// Filters 2 and 4 stay in the given directory. The others descend into every subdirectory,
		// matched or not, with the same pattern and a longer relative prefix.
		if (filter != 2 && filter != 4) {
			for (i=0;i < files.length;i++) {
				if (files[i].getName().equals(".") || files[i].getName().equals(".."))
					continue;
				if (files[i].isDirectory()) {
					if (!listFilesRecursive(filesFound, fileListH, dir + "/" + files[i].getName() + "/" + filePat, relPath + files[i].getName() + "/", filter, separator, stateIdx)) {
						return(false);
					}
				}
			}			
		}
		return(true);
	}
	
	/**
	 * Lists files or directories matching a wildcard path. It stores the names joined by a
	 * separator in one variable and their count in another, with a carriage return as the default
	 * separator.
	 */
	void listDirectory (StateSnapshot state) {
		String path;
		int filter;
		String targetStr;
		String targetInt;
		String separator;
		String tmp;
		StringHolder fileListH;
		CMyToken tk;
		IntHolder filesFound;
		
		tk = new CMyToken(getParameter(state), argSeparator);
		path = evaluateString(tk.GetNextToken(), getVars(state));
		filter = CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(state)));
		targetStr = tk.GetNextToken();
		targetInt = tk.GetNextToken();
		separator = CUtil.unescapeControlChars(evaluateString(tk.GetNextToken(), getVars(state)));
		if (separator.equals("")) {
			separator = "\r";
		}
		fileListH = new StringHolder("");
		filesFound = new IntHolder(0);
		tmp = path.replace('\\', '/');
		if (tmp.endsWith("/"))
			tmp = tmp + "*";
		if (!listFilesRecursive(filesFound, fileListH, tmp, "", filter, separator, state.index))
			return;
		// Forward slashes in the result become backslashes, so a match in subfolder sub is
		// returned as sub\a.txt.
		fileListH.value = fileListH.value.replace('/', '\\');
		form.SetTarget(targetStr, fileListH.value, true, true, getVars(state));
		form.SetTarget(targetInt, CUtil.IntToString(filesFound.value), true, false, getVars(state));
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	void readFileIntoTarget(final StateSnapshot b)
	{
		CMyToken trd = new CMyToken(this.getParameter(b), argSeparator);
		String sArg = evaluateString(trd.GetNextToken(), getVars(b));
		String targetName = trd.GetNextToken();
		String sNumericEncoding = evaluateText(trd.GetNextToken(), getVars(b));
		int numericEncoding = CUtil.StringToInt(sNumericEncoding);
		String sRemoveControlChars = evaluateText(trd.GetNextToken(), getVars(b));
		int removeControlChars = CUtil.StringToInt(sRemoveControlChars);
		boolean doRemoveControlChars = (removeControlChars == 1);
		
		if  ((numericEncoding != 1) && (numericEncoding != 3))
			numericEncoding = 2;
		
		sArg = sArg.replace('\\', '/');
		
		long fileLen = CUtil.fileLength(sArg);
		RandomAccessFile rdaFile = null;
		
		try {
			rdaFile = new RandomAccessFile(sArg, "r");
		} catch (Exception err) {
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -503, "Error opening file!\r\n" + err.getMessage(), "1.1538", b.index);
			return;
		}
		
		char b_;
		int i;
		byte[] buf;
		String s = "";
		char[] ca;
		byte[] ba;
		char ch;
		
		if (numericEncoding == 1)
		{
			// UNICODE.
			try {
				ch = rdaFile.readChar();
				b_ = (char)CUtil.swapBytes(ch);
				if (b_ != (char)0xfeff)
				{
					try {
						rdaFile.close();
					} catch (Exception err) {}
					CDadosCarregados.setPrintCommand(this.getErrorState(b), -503, "The file is not unicode!", "1.1539", b.index);
					return;
				}
			} catch (Exception err) {
				try {
					rdaFile.close();
				} catch (Exception err2) {}
				CDadosCarregados.setPrintCommand(this.getErrorState(b), -507, "Error reading data from file!\r\n" + err.getMessage(), "1.1888", b.index);
				return;
			}
			fileLen -= 2;
			if (fileLen > 1)
			{
				ca = new char[(int)fileLen / 2];
				for (i = 0; i < ca.length; i++)
				{
					try {
						char ch2 = rdaFile.readChar();
						ch2 = (char)CUtil.swapBytes(ch2);
						ca[i] = ch2;
					} catch (Exception err) {
						try {
							rdaFile.close();
						} catch (Exception err2) {}
						CDadosCarregados.setPrintCommand(this.getErrorState(b), -507, "Error reading data from file!\r\n" + err.getMessage(), "1.1540", b.index);
						return;
					}
				}
				s = String.valueOf(ca);
			}
		}
		else if (numericEncoding == 2)
		{
			// ANSI.
			buf = new byte[(int)fileLen];
			try
			{
				rdaFile.readFully(buf, 0, (int)fileLen);
			}
			catch (Exception err)
			{
				try {
					rdaFile.close();
				}
				catch (Exception err2) {}
				CDadosCarregados.setPrintCommand(this.getErrorState(b), -507, "Error reading data from file!\r\n" + err.getMessage(), "1.1661", b.index);
				return;
			}
			s = CUtil.bytesToString(buf, (int)fileLen);
		}
		if (numericEncoding == 3)
		{
			// UTF-8.
			ba = new byte[3];
			try
			{
				// check if UTF-8 preamble present
				int bRead = rdaFile.read(ba);
				if ((bRead == 3) && (ba[0] == (byte)0xef) &&(ba[1] == (byte)0xbb) &&(ba[2] == (byte)0xbf)) {
					fileLen -= 3;
				}
				else {
					// seek back
					try {
						rdaFile.seek(0);
					}
					catch (Exception err) {}
				}
			}
			catch (Exception err)
			{
				try {
					rdaFile.close();
				} catch (Exception err2) {}
				CDadosCarregados.setPrintCommand(this.getErrorState(b), -507, "Error reading data from file!\r\n" + err.getMessage(), "1.1967", b.index);
				return;
			}

			if (fileLen > 0)
			{
				buf = new byte[(int)fileLen];
				try
				{
					rdaFile.readFully(buf, 0, (int)fileLen);
				}
				catch (Exception err)
				{
					try {
						rdaFile.close();
					}
					catch (Exception err2) {}
					CDadosCarregados.setPrintCommand(this.getErrorState(b), -507, "Error reading data from file!\r\n" + err.getMessage(), "1.1968", b.index);
					return;
				}
				s = CUtil.decodeUtf8(buf, (int)fileLen);
			}
		}
		try {
			rdaFile.close();
		} catch (Exception err) {}
		
		if (doRemoveControlChars) {
			s = CUtil.escapeControlChars(s, false);
		}
		this.form.SetTarget(targetName, s, true, true, getVars(b));
		
		CDadosCarregados.clearPrintCommand(this.getErrorState(b));
	}

	
	void writeFileFromSource(final StateSnapshot b)
	{
		CMyToken trd = new CMyToken(this.getParameter(b), argSeparator);
		String sArg = evaluateString(trd.GetNextToken(), getVars(b));
		String sSrc = evaluateString(trd.GetNextToken(), getVars(b));
		String sNumericEncoding = evaluateText(trd.GetNextToken(), getVars(b));
		int numericEncoding = CUtil.StringToInt(sNumericEncoding);
		String sAddControlChars = evaluateText(trd.GetNextToken(), getVars(b));
		int addControlChars = CUtil.StringToInt(sAddControlChars);
		boolean doAddControlChars = (addControlChars == 1);
		
		if  ((numericEncoding != 1) && (numericEncoding != 3))
			numericEncoding = 2;
		
		sArg = CUtil.toForwardSlashes(sArg);
		
		File fl = new File(sArg);
		try {
			fl.getParentFile().mkdirs();
		} catch (Exception err) {}
		try {
			fl.delete();
		} catch (Exception err) {}
		
		RandomAccessFile rdaFile = null;
		
		try {
			rdaFile = new RandomAccessFile(sArg, "rws");
		} catch (Exception err) {
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -503, "Error opening file!\r\n" + err.getMessage(), "1.1541", b.index);
			return;
		}
		
		if (doAddControlChars) {
			sSrc = CUtil.unescapeControlChars(sSrc);
		}

		if (numericEncoding == 1)
		{
			// UNICODE.
			try
			{
				rdaFile.writeChar(CUtil.swapBytes(0xfeff)); // L"\xfeff" is the byte order mark
			}
			catch (Exception err)
			{
				CDadosCarregados.setPrintCommand(this.getErrorState(b), -508, "Error writing unicode marker in file!\r\n" + err.getMessage(), "1.1542", b.index);
				try {
					rdaFile.close();
				} catch (Exception err2) {}
				return;
			}
			try
			{
				rdaFile.writeChars(CUtil.swapStringBytes(sSrc));
			}
			catch (Exception err)
			{
				CDadosCarregados.setPrintCommand(this.getErrorState(b), -508, "Error writing data to file!\r\n" + err.getMessage(), "1.1543", b.index);
				try {
					rdaFile.close();
				} catch (Exception err2) {}
				return;
			}
		}
		else if (numericEncoding == 2)
		{
			// ANSI.
			try
			{
				rdaFile.writeBytes(sSrc);
			}
			catch (Exception err)
			{
				CDadosCarregados.setPrintCommand(this.getErrorState(b), -508, "Error writing data to file!\r\n" + err.getMessage(), "1.1544", b.index);
				try {
					rdaFile.close();
				} catch (Exception err2) {}
				return;
			}
		}
		else if (numericEncoding == 3) {
			// UTF-8.
			try
			{
				rdaFile.write(CUtil.toUtf8Bytes(sSrc));
			}
			catch (Exception err)
			{
				CDadosCarregados.setPrintCommand(this.getErrorState(b), -508, "Error writing data to file!\r\n" + err.getMessage(), "1.1966", b.index);
				try {
					rdaFile.close();
				} catch (Exception err2) {}
				return;
			}
		}
		try {
			rdaFile.close();
		} catch (Exception err) {}
		
		CDadosCarregados.clearPrintCommand(this.getErrorState(b));
	}

	void checkFileExists(final StateSnapshot b)
	{
		CMyToken trd = new CMyToken(this.getParameter(b), argSeparator);
		String s = evaluateString(trd.GetNextToken(), getVars(b));
		s = CUtil.toForwardSlashes(s);
		String targetName = trd.GetNextToken();
		
		File fl = new File(s);
		this.form.SetTarget(targetName, (fl.exists() ? "1" : "0"), false, false, getVars(b));
	}
	
	void setSystemDate(final StateSnapshot b)
	{
		String dt = evaluateString(this.getParameter(b), getVars(b));

		try {
			Calendar c = Calendar.getInstance();
			// Calendar months are zero-based
			c.set(CUtil.StringToInt(CUtil.left(dt, 4)), CUtil.StringToInt(CUtil.mid(dt, 4, 2)) - 1, CUtil.StringToInt(CUtil.mid(dt, 6, 2)));
			AlarmManager am = (AlarmManager) form.getSystemService(Context.ALARM_SERVICE);
			if (am == null)
			{
				CDadosCarregados.setPrintCommand(this.getErrorState(b), -1, "Error retrieving AlarmManager from ALARM_SERVICE!", "1.433", b.index);
				return;
			}
			am.setTime(c.getTimeInMillis());
			
		} catch (Exception err) {
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -1, "Error setting system date!\r\n" + err.getMessage(), "1.1748", b.index);
			return;
		}

		CDadosCarregados.clearPrintCommand(this.getErrorState(b));
	}

	void setSystemTime(final StateSnapshot b)
	{
		String tm = evaluateString(this.getParameter(b), getVars(b));
		tm = CUtil.left(tm + "000000", 6);

		try {
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, CUtil.StringToInt(CUtil.left(tm, 2)));
			c.set(Calendar.MINUTE, CUtil.StringToInt(CUtil.mid(tm, 2, 2)));
			c.set(Calendar.SECOND, CUtil.StringToInt(CUtil.mid(tm, 4, 2)));
			AlarmManager am = (AlarmManager) form.getSystemService(Context.ALARM_SERVICE);
			if (am == null)
			{
				CDadosCarregados.setPrintCommand(this.getErrorState(b), -1, "Error retrieving AlarmManager from ALARM_SERVICE!", "1.434", b.index);
				return;
			}
			am.setTime(c.getTimeInMillis());
		} catch (Exception err) {
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -1, "Error setting system time!\r\n" + err.getMessage(), "1.1749", b.index);
			return;
		}

		CDadosCarregados.clearPrintCommand(this.getErrorState(b));
	}
	
	
	void updateDatabaseConnection(final StateSnapshot b)
	{
		CMyToken trd = new CMyToken(this.getParameter(b), argSeparator);
		String databaseConnectionID = CUtil.extractEnclosed("DBPRF(", trd.GetNextToken(), ")");
		String sDatabaseConnectionParameter = trd.GetNextToken();
		int databaseConnectionParameter = CUtil.StringToInt(sDatabaseConnectionParameter);
		String value = trd.GetNextToken();
		String projectID = CUtil.extractEnclosed("PRJ(", trd.GetNextToken(), ")");
		String pfx = "";
		if (!projectID.equals(""))
		{
			if (projectID.equals(CDadosCarregados.tempPath))
				pfx = "";
			else
				pfx = projectID + ".";
		}
		else {
			pfx = this.getSubProjectPrefix(b);
		}
		String columnName = "";
		
		if ((databaseConnectionParameter == 3) || (databaseConnectionParameter == 8))
			// stored encoded
			value = CUtil.decode(value, CDadosCarregados.userName, true);
		
		value = evaluateString(value, getVars(b));
		
		if ((databaseConnectionParameter == 3) || (databaseConnectionParameter == 8))
			// stored encoded
			value = CUtil.encode(value, CDadosCarregados.userName, true);
		
		String sql = "Select ODBNOM From " + pfx + "MFODB Where ODBIDP = " + databaseConnectionID;
		
		DbCursor topCursor = new DbCursor(CDadosCarregados.mainDatabase);
		if (!topCursor.execute(sql))
		{
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -401, "Error reading data base connection profile configuration!\r\n" + topCursor.errorMessage, "1.454", b.index);
			topCursor.freeTable();
			return;
		}
		
		topCursor.moveToFirst();
		if (topCursor.isAtEnd())
		{
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -402, "Data base connection profile configuration not found!", "1.455", b.index);
			topCursor.freeTable();
			return;
		}	
		
		if (databaseConnectionParameter == 1)
			// database connection ODBC name / server
			columnName = "ODBODB";
		else if (databaseConnectionParameter == 2)
			columnName = "ODBOUS";
		else if (databaseConnectionParameter == 3)
			columnName = "ODBOPW";
		else if (databaseConnectionParameter == 4)
			columnName = "ODBDBN";
		else if (databaseConnectionParameter == 5)
			columnName = "ODBPTH";
		else if (databaseConnectionParameter == 6)
			columnName = "ODBPRF";
		else if (databaseConnectionParameter == 7)
			columnName = "ODBPRT";
		else if (databaseConnectionParameter == 8)
			columnName = "ODBCST";
		else
		{
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -6, "Invalid Parameter Specified!", "1.456", b.index);
			topCursor.freeTable();
			return;
		}
		
		if ((databaseConnectionParameter == 1) && value.equals(""))
		{
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -6, "Invalid Parameter Specified! ODBC Name / Server can't be set to empty!", "1.1276", b.index);
			topCursor.freeTable();
			return;
		}
		
		sql = "Update " + pfx + "MFODB Set " + columnName + "='" + value.replace("'", "''") + "' Where ODBIDP = " + databaseConnectionID;
		if (!topCursor.execute(sql))
		{
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -103, "Error updating data base connection profile configuration!\r\n" + topCursor.errorMessage, "1.457", b.index);
			topCursor.freeTable();
			return;
		}
		
		if (!topCursor.commitTransaction())
		{
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -106, "Error commiting transaction!\r\n" + topCursor.errorMessage, "1.458", b.index);
			topCursor.freeTable();
			return;
		}
		
		if (!topCursor.beginExclusiveTransaction())
		{
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -105, "Error initializing exclusive transaction on project database!\r\n" + topCursor.errorMessage, "1.459", b.index);
			topCursor.freeTable();
			return;
		}
		
		StringHolder dt = new StringHolder("");
		StringHolder tm = new StringHolder("");
		CUtil.getNow(dt, tm);
		CDadosCarregados.dbConfigTimestamp = dt.value + tm.value;
		
		CDadosCarregados.clearPrintCommand(this.getErrorState(b));
		
		topCursor.freeTable();
	}
	
	void readDatabaseConnection(final StateSnapshot b)
	{
		CMyToken trd = new CMyToken(this.getParameter(b), argSeparator);
		String databaseConnectionID = CUtil.extractEnclosed("DBPRF(", trd.GetNextToken(), ")");
		String sDatabaseConnectionParameter = trd.GetNextToken();
		int databaseConnectionParameter = CUtil.StringToInt(sDatabaseConnectionParameter);
		String targetName = trd.GetNextToken();
		String projectID = CUtil.extractEnclosed("PRJ(", trd.GetNextToken(), ")");
		String pfx = "";
		if (!projectID.equals(""))
		{
			if (projectID.equals(CDadosCarregados.tempPath))
				pfx = "";
			else
				pfx = projectID + ".";
		}
		else {
			pfx = this.getSubProjectPrefix(b);
		}
		String columnName = "";
		
		if (databaseConnectionParameter == 1)
			// database connection ODBC name / server
			columnName = "ODBODB";
		else if (databaseConnectionParameter == 2)
			columnName = "ODBOUS";
		else if (databaseConnectionParameter == 3)
			columnName = "ODBOPW";
		else if (databaseConnectionParameter == 4)
			columnName = "ODBDBN";
		else if (databaseConnectionParameter == 5)
			columnName = "ODBPTH";
		else if (databaseConnectionParameter == 6)
			columnName = "ODBPRF";
		else if (databaseConnectionParameter == 7)
			columnName = "ODBPRT";
		else if (databaseConnectionParameter == 8)
			columnName = "ODBCST";
		else
		{
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -6, "Invalid Parameter Specified!", "1.1172", b.index);
			return;
		}
		
		String sql = "Select ODBNOM, " + columnName + " From " + pfx + "MFODB Where ODBIDP = " + databaseConnectionID;
		
		DbCursor topCursor = new DbCursor(CDadosCarregados.mainDatabase);
		if (!topCursor.execute(sql))
		{
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -401, "Error reading data base connection profile configuration!\r\n" + topCursor.errorMessage, "1.1173", b.index);
			topCursor.freeTable();
			return;
		}
		
		topCursor.moveToFirst();
		if (topCursor.isAtEnd())
		{
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -402, "Data base connection profile configuration not found!", "1.455", b.index);
			topCursor.freeTable();
			return;
		}	
		
		String value = topCursor.getString(1);
		if ((databaseConnectionParameter == 3) || (databaseConnectionParameter == 8))
			// stored encoded
			value = CUtil.decode(value, CDadosCarregados.userName, true);
		
		this.form.SetTarget(targetName, value, true, true, getVars(b));
		
		CDadosCarregados.clearPrintCommand(this.getErrorState(b));
		
		topCursor.freeTable();
	}
	
	void updatePrinterConfig(final StateSnapshot b)
	{
		CMyToken trd = new CMyToken(this.getParameter(b), argSeparator);
		String printerID = CUtil.extractEnclosed("PRT(", trd.GetNextToken(), ")");
		String sPrinterParameter = trd.GetNextToken();
		int printerParameter = CUtil.StringToInt(sPrinterParameter);
		String value = trd.GetNextToken();
		String projectID = CUtil.extractEnclosed("PRJ(", trd.GetNextToken(), ")");
		String pfx = "";
		if (!projectID.equals(""))
		{
			if (projectID.equals(CDadosCarregados.tempPath))
				pfx = "";
			else
				pfx = projectID + ".";
		}
		else {
			pfx = this.getSubProjectPrefix(b);
		}
		String columnName = "";
		boolean needEncode = printerParameter == 17 || printerParameter == 6;
		
		if (needEncode) {
			value = evaluateString(value, getVars(b));
		}
		else {
			value = evaluateText(value, getVars(b));
			if (value.equals(""))
				value = "0";
		}
		
		String sql = "Select PRTNOM From " + pfx + "MFPRT Where PRTNUM = " + printerID;
		
		DbCursor topCursor = new DbCursor(CDadosCarregados.mainDatabase);
		if (!topCursor.execute(sql))
		{
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -413, "Error reading printer configuration!\r\n" + topCursor.errorMessage, "1.509", b.index);
			topCursor.freeTable();
			return;
		}
		
		topCursor.moveToFirst();
		if (topCursor.isAtEnd())
		{
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -414, "Printer configuration not found on the data base!", "1.510", b.index);
			topCursor.freeTable();
			return;
		}
		
		if (printerParameter == 14)
			columnName = "PRTPRT";
		else if (printerParameter == 15)
			columnName = "PRTCTP";
		else if (printerParameter == 1)
			columnName = "PRTCOM";
		else if (printerParameter == 2)
			columnName = "PRTBDR";
		else if (printerParameter == 4)
			columnName = "PRTDTB";
		else if (printerParameter == 5)
			columnName = "PRTSTB";
		else if (printerParameter == 3)
			columnName = "PRTPAR";
		else if (printerParameter == 13)
			columnName = "PRTTMW";
		else if (printerParameter == 6)
			columnName = "PRTSRV";
		else if (printerParameter == 16)
			columnName = "PRTMIS";
		else if (printerParameter == 17)
			columnName = "PRTACL";

		// text columns are quoted; the ACL is written into its first two characters
		if ((printerParameter != 14) && (printerParameter != 6)) {
			if (printerParameter == 17) {
				value = "SetString(PRTACL,0,'" + value.replace("'", "''") + "',2)";
			}
			else if (!isNumericLiteral(value)) {
				CDadosCarregados.setPrintCommand(this.getErrorState(b), -103, "Error updating printer configuration!\r\nInvalid numeric value!", "1.511", b.index);
				topCursor.freeTable();
				return;
			}
		}
		else {
			value = "'" + value.replace("'", "''") + "'";
		}
			
		sql = "Update " + pfx + "MFPRT Set " + columnName + "=" + value + " Where PRTNUM = " + printerID;
		
		if (!topCursor.execute(sql))
		{
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -103, "Error updating printer configuration!\r\n" + topCursor.errorMessage, "1.511", b.index);
			topCursor.freeTable();
			return;
		}
		
		if (!topCursor.commitTransaction())
		{
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -106, "Error commiting transaction!\r\n" + topCursor.errorMessage, "1.512", b.index);
			topCursor.freeTable();
			return;
		}
		
		if (!topCursor.beginExclusiveTransaction())
		{
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -105, "Error initializing exclusive transaction on project database!\r\n" + topCursor.errorMessage, "1.513", b.index);
			topCursor.freeTable();
			return;
		}
		
		CDadosCarregados.clearPrintCommand(this.getErrorState(b));
		
		topCursor.freeTable();
	}
	
	private static boolean isNumericLiteral(String v)
	{
		return v != null && v.trim().matches("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)");
	}
	
	void readPrinterConfig(final StateSnapshot b)
	{
		CMyToken trd = new CMyToken(this.getParameter(b), argSeparator);
		String printerID = CUtil.extractEnclosed("PRT(", trd.GetNextToken(), ")");
		String sPrinterParameter = trd.GetNextToken();
		int printerParameter = CUtil.StringToInt(sPrinterParameter);
		String targetName = trd.GetNextToken();
		String projectID = CUtil.extractEnclosed("PRJ(", trd.GetNextToken(), ")");
		String pfx = "";
		if (!projectID.equals(""))
		{
			if (projectID.equals(CDadosCarregados.tempPath))
				pfx = "";
			else
				pfx = projectID + ".";
		}
		else {
			pfx = this.getSubProjectPrefix(b);
		}
		String columnName = "";
		boolean needEncode = printerParameter == 17 || printerParameter == 6;
		
		if (printerParameter == 14)
			columnName = "PRTPRT";
		else if (printerParameter == 15)
			columnName = "PRTCTP";
		else if (printerParameter == 1)
			columnName = "PRTCOM";
		else if (printerParameter == 2)
			columnName = "PRTBDR";
		else if (printerParameter == 4)
			columnName = "PRTDTB";
		else if (printerParameter == 5)
			columnName = "PRTSTB";
		else if (printerParameter == 3)
			columnName = "PRTPAR";
		else if (printerParameter == 13)
			columnName = "PRTTMW";
		else if (printerParameter == 6)
			columnName = "PRTSRV";
		else if (printerParameter == 16)
			columnName = "PRTMIS";
		else if (printerParameter == 17)
			columnName = "ExtractString(PRTACL,0,2)";
		
		String sql = "Select PRTNOM, " + columnName + " From " + pfx + "MFPRT Where PRTNUM = " + printerID;
		
		DbCursor topCursor = new DbCursor(CDadosCarregados.mainDatabase);
		if (!topCursor.execute(sql))
		{
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -413, "Error reading printer configuration!\r\n" + topCursor.errorMessage, "1.1174", b.index);
			topCursor.freeTable();
			return;
		}
		
		topCursor.moveToFirst();
		if (topCursor.isAtEnd())
		{
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -414, "Printer configuration not found on the data base!", "1.1175", b.index);
			topCursor.freeTable();
			return;
		}
		
		String value = topCursor.getString(1);
		
		this.form.SetTarget(targetName, value, true, needEncode, getVars(b));
		
		CDadosCarregados.clearPrintCommand(this.getErrorState(b));
		
		topCursor.freeTable();
	}
	
	void copyToClipboard(final StateSnapshot b)
	{
		CMyToken trd = new CMyToken(this.getParameter(b), argSeparator);
		final String s = this.evaluateString(trd.GetNextToken(), getVars(b));
		String sOption = evaluateText(trd.GetNextToken(), getVars(b));
		int option = CUtil.StringToInt(sOption);
		Refreshable upd = new Refreshable() {
			@Override
			public void refresh() {
				@SuppressWarnings("deprecation")
				final ClipboardManager cbm = (ClipboardManager)form.getSystemService(Context.CLIPBOARD_SERVICE);
				if (cbm == null) {
					CDadosCarregados.setPrintCommand(getErrorState(b), -1, "Error retrieving clipboard manager service!", "1.1101", b.index);
					return;
				}
				cbm.setText(s);
			}
		};
		CUtil.runOnUiThread(true, this.handler, upd);

		CDadosCarregados.clearPrintCommand(this.getErrorState(b));
	}
	
	void pasteFromClipboard(final StateSnapshot topCommand)
	{
		Refreshable upd = new Refreshable() {
			@Override
			public void refresh() {
				String s = "";
				String targetName = getParameter(topCommand);
				@SuppressWarnings("deprecation")
				final ClipboardManager cbm = (ClipboardManager)form.getSystemService(Context.CLIPBOARD_SERVICE);
				if (cbm == null) {
					CDadosCarregados.setPrintCommand(getErrorState(topCommand), -1, "Error retrieving clipboard manager service!", "1.1108", topCommand.index);
					return;
				}
				CharSequence cs = cbm.getText();
				if (cs != null)
					s = cs.toString();
				form.SetTarget(targetName, s, true, true, getVars(topCommand));
			}
		};
		CUtil.runOnUiThread(true, this.handler, upd);

		CDadosCarregados.clearPrintCommand(this.getErrorState(topCommand));
	}
	
	void writeDeviceId(final StateSnapshot b)
	{
		CMyToken trd = new CMyToken(this.getParameter(b), argSeparator);
		String targetName = trd.GetNextToken();
		String s = this.evaluateString(trd.GetNextToken(), getVars(b));
		s = CUtil.getDeviceId(s);
		this.form.SetTarget(targetName, s, true, true, getVars(b));
	}
	
	void executeSqlUpdate(final StateSnapshot b)
	{
		DbCursor cursor = new DbCursor(CDadosCarregados.attachmentDatabase);
		String sql = "";
		CMyToken trd = new CMyToken(this.getParameter(b), argSeparator);
		
		String formatVersion = trd.GetNextToken();
		String tableName = CUtil.extractEnclosed("TBL(", trd.GetNextToken(), ")");
		String syncFlag = trd.GetNextToken();
		String condExpr = CUtil.trimBoth(trd.GetNextToken());
		
		syncFlag = syncFlag.equals("1") ? "Y" : "N";
		
		sql = "Update  \"" + tableName + "\" Set M_SYN  = '" + syncFlag + "' ";
		
		if (!condExpr.equals(""))
		{
			if (formatVersion.equals("2.4"))
			{
				sql += " Where ";
				sql += this.helper.buildSqlExpression(condExpr, null, true, false, "", getVars(b));
			}
			else {
				condExpr = evaluateString(condExpr, getVars(b));
				if (!condExpr.equals(""))
					sql += " Where " + condExpr;
			}
		}
		
		if (!cursor.execute(sql))
		{
			CDadosCarregados.setPrintCommand(this.getErrorState(b), -103, "Error executing an SQL query!\r\n" + cursor.errorMessage, "1.460", b.index);
			cursor.freeTable();
			return;
		}
		
		CDadosCarregados.clearPrintCommand(this.getErrorState(b));
		
		cursor.freeTable();
	}

	void dispose(int kCode)
	{
		CUtil.keepScreenAwake(this.form);
	}

	/*
	 * Implements script commands that read, list and delete messages over the mail connection in
	 * CDadosCarregados.pop3Client, parse raw message text, send an SMS and start location updates.
	 * Every command splits its parameter string on argSeparator. It evaluates value arguments against
	 * the state's variables and keeps the other tokens as names of variables that form.SetTarget fills
	 * later. Each failure records a code and message through CDadosCarregados.setPrintCommand and
	 * returns at once, while success ends with clearPrintCommand. Server commands first require
	 * pop3Client to be non-null. A message looked up by unique ID is resolved to its message number
	 * before the index-based call.
	 */
	/**
	 * Fetches a whole message by index or unique ID, parses it and stores sender, date, subject,
	 * body, plain body and optionally the unique ID into the named variables, then may save the
	 * message to a file. Variables already written stay written when a later step fails.
	 */
	void readMessage(final StateSnapshot state) {
		CMyToken token = new CMyToken(getParameter(state), argSeparator);
		String idx = evaluateText(token.GetNextToken(), getVars(state));
		String uid = evaluateString(token.GetNextToken(), getVars(state));
		String fromVar = token.GetNextToken();
		String dateVar = token.GetNextToken();
		String subjectVar = token.GetNextToken();
		String bodyVar = token.GetNextToken();
		String uidVar = token.GetNextToken();
		String plainBodyVar = token.GetNextToken();
		// The media directory is passed to getBody; an empty saveFileName means the message is not
		// written to disk.
		String mediaDir = CUtil.unescapeControlChars(evaluateString(token.GetNextToken(),
				getVars(state)));
		String saveFileName = CUtil.unescapeControlChars(evaluateString(token.GetNextToken(),
				getVars(state)));

		// The connection check comes before any server call; -1502 marks the not-connected case
		// and -1503 every later server or parse failure.
		if (CDadosCarregados.pop3Client == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1502,
					"Not connected!", "1.540", state.index);
			return;
		}

		// A non-empty unique ID takes precedence: the index from the first argument is discarded
		// and replaced by the matching message number.
		if (!uid.equals("")) {
			// Parameter is a Unique ID.
			// Get the Unique IDs list.
			org.apache.commons.net.pop3.POP3MessageInfo[] uids;

			try {
				uids = CDadosCarregados.pop3Client.listUniqueIdentifiers();
			} catch (IOException e1) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1503,
						"Error retrieving messages unique id list!\r\n"
								+ (e1.getMessage()), "1.1709", state.index);
				return;
			}

			if (uids == null) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1503,
						"Error retrieving messages unique id list!\r\n"
								+ (CDadosCarregados.pop3Client.getReplyString()),
						"1.1710", state.index);
				return;
			}

			// Find message with supplied Unique ID.
			idx = "";

			// The linear scan keeps the first match, and idx becomes its message number, as the
			// server numbers it (from 1).
			for (int i = 0; i < uids.length; i++) {
				if (uids[i].identifier.equals(uid)) {
					idx = CUtil.IntToString(uids[i].number);
					break;
				}
			}

			if (idx.equals("")) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1503,
						"Message with Unique ID \"" + uid + "\" not found!",
						"1.1711", state.index);
				return;
			}
		}

		Reader rdr = null;

		try {
			rdr = CDadosCarregados.pop3Client.retrieveMessage(CUtil
					.StringToInt(idx));
		} catch (Exception e1) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1503,
					"Error retrieving message!\r\n" + (e1.getMessage()),
					"1.1712", state.index);
			return;
		}

		if (rdr == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1503,
					"Error retrieving message!\r\n"
							+ CDadosCarregados.pop3Client.getReplyString(),
					"1.541", state.index);
			return;
		}

		// Parse the message.
		MailMessage msg = new MailMessage();

		// readFromReader returns an empty string on success and an error text otherwise; the
		// reader is closed before that text is checked, so a parse failure still releases it.
		String error = msg.readFromReader(rdr);

		try {
			// The retrieved reader must be closed before the connection accepts its next command,
			// such as listUniqueIdentifier below; a close failure is ignored because the message
			// has already been read.
			rdr.close();
		} catch (Exception e) {
			// DoNothing.
		}

		if (!error.equals("")) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1503,
					"Error parsing message!\r\n" + error, "1.1713",
					state.index);
			return;
		}

		// Store results in supplied variables.
		form.SetTarget(fromVar, msg.getFrom(), true, true, getVars(state));
		form.SetTarget(dateVar, msg.getDate(), true, true, getVars(state));
		form.SetTarget(subjectVar, msg.getSubject(), true, true, getVars(state));

		// getBody fills plainBody.value as a second result, so plainBody must be read only after
		// this call.
		StringHolder plainBody = new StringHolder("");
		form.SetTarget(bodyVar, msg.getBody(plainBody, mediaDir), true, true,
				getVars(state));

		// An empty uidVar skips the unique ID output; when the ID came in as an argument it is
		// echoed back without another server round trip.
		if (!uidVar.equals("")) {
			// Should return the Unique ID.
			if (!uid.equals("")) {
				// Store the Unique ID supplied as the parameter.
				form.SetTarget(uidVar, uid, true, true, getVars(state));
			} else {
				org.apache.commons.net.pop3.POP3MessageInfo uid2;

				try {
					// Asked from the server for this one message when the caller gave only an
					// index.
					uid2 = CDadosCarregados.pop3Client.listUniqueIdentifier(CUtil
							.StringToInt(idx));
				} catch (Exception e) {
					CDadosCarregados.setPrintCommand(getErrorState(state),
							-1503, "Error reading message unique identifier!\r\n"
									+ (error), "1.1714", state.index);
					return;
				}

				if (uid2 == null) {
					CDadosCarregados.setPrintCommand(getErrorState(state),
							-1503, "Error reading message unique identifier!\r\n"
									+ (error), "1.1715", state.index);
					return;
				}

				// Store the Unique ID provided by the server.
				form.SetTarget(uidVar, uid2.identifier, true, true, getVars(state));
			}
		}

		// Written after the unique ID block, so a failure there leaves plainBodyVar unchanged
		// while the earlier variables are already set.
		form.SetTarget(plainBodyVar, plainBody.value, true, true, getVars(state));

		// The file save runs last; its failure is reported even though every variable has already
		// been filled.
		if (!saveFileName.equals("")) {
			String error2 = msg.saveMessageToFile(saveFileName);

			if (!error2.equals("")) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1503, error2,
						"1.1716", state.index);
				return;
			}
		}

		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Fetches only the headers and first lines of a message, chosen by index or unique ID as in
	 * readMessage, and stores the parsed fields; no plain body, media directory or file save is
	 * involved.
	 */
	void readMessagePart(final StateSnapshot state) {
		CMyToken token = new CMyToken(getParameter(state), argSeparator);
		String idx = evaluateText(token.GetNextToken(), getVars(state));
		String uid = evaluateString(token.GetNextToken(), getVars(state));
		String fromVar = token.GetNextToken();
		String ccVar = token.GetNextToken();
		String subjectVar = token.GetNextToken();
		String bodyVar = token.GetNextToken();
		String uidVar = token.GetNextToken();
		// Line count for the partial retrieval below.
		String sectionOffset = evaluateText(token.GetNextToken(), getVars(state));

		if (CDadosCarregados.pop3Client == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1502,
					"Not connected!", "1.1236", state.index);
			return;
		}

		if (!uid.equals("")) {
			// Parameter is a Unique ID.
			// Get the Unique IDs list.
			org.apache.commons.net.pop3.POP3MessageInfo[] uids;

			try {
				uids = CDadosCarregados.pop3Client.listUniqueIdentifiers();
			} catch (IOException e1) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1503,
						"Error retrieving messages unique id list!\r\n"
								+ (e1.getMessage()), "1.1702", state.index);
				return;
			}

			if (uids == null) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1503,
						"Error retrieving messages unique id list!\r\n"
								+ (CDadosCarregados.pop3Client.getReplyString()),
						"1.1703", state.index);
				return;
			}

			// Find message with supplied Unique ID.
			idx = "";

			for (int i = 0; i < uids.length; i++) {
				if (uids[i].identifier.equals(uid)) {
					idx = CUtil.IntToString(uids[i].number);
					break;
				}
			}

			if (idx.equals("")) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1503,
						"Message with Unique ID \"" + uid + "\" not found!",
						"1.1704", state.index);
				return;
			}
		}

		Reader rdr = null;

		try {
			// retrieveMessageTop returns the headers followed by the given number of body lines,
			// so a sectionOffset of 0 gives just the headers.
			rdr = CDadosCarregados.pop3Client.retrieveMessageTop(CUtil
					.StringToInt(idx), CUtil.StringToInt(sectionOffset));
		} catch (Exception e1) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1503,
					"Error retrieving message!\r\n" + (e1.getMessage()),
					"1.1705", state.index);
			return;
		}

		if (rdr == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1503,
					"Error retrieving message!\r\n"
							+ CDadosCarregados.pop3Client.getReplyString(),
					"1.1237", state.index);
			return;
		}

		// Parse the message.
		MailMessage msg = new MailMessage();

		String error = msg.readFromReader(rdr);

		try {
			rdr.close();
		} catch (Exception e) {
			// DoNothing.
		}

		if (!error.equals("")) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1503,
					"Error parsing message!\r\n" + error, "1.1706",
					state.index);
			return;
		}

		// Store results in supplied variables.
		form.SetTarget(fromVar, msg.getFrom(), true, true, getVars(state));
		form.SetTarget(ccVar, msg.getDate(), true, true, getVars(state));
		form.SetTarget(subjectVar, msg.getSubject(), true, true, getVars(state));
		// getBody gets no holder and an empty media directory here, so no plain body is collected.
		form.SetTarget(bodyVar, msg.getBody(null, ""), true, true, getVars(state));

		if (!uidVar.equals("")) {
			// Should return the Unique ID.
			if (!uid.equals("")) {
				// Store the Unique ID supplied as the parameter.
				form.SetTarget(uidVar, uid, true, true, getVars(state));
			} else {
				org.apache.commons.net.pop3.POP3MessageInfo uid2;

				try {
					uid2 = CDadosCarregados.pop3Client.listUniqueIdentifier(CUtil
							.StringToInt(idx));
				} catch (Exception e) {
					CDadosCarregados.setPrintCommand(getErrorState(state),
							-1503, "Error reading message unique identifier!\r\n"
									+ (error), "1.1707", state.index);
					return;
				}

				if (uid2 == null) {
					CDadosCarregados.setPrintCommand(getErrorState(state),
							-1503, "Error reading message unique identifier!\r\n"
									+ (error), "1.1708", state.index);
					return;
				}

				// Store the Unique ID provided by the server.
				form.SetTarget(uidVar, uid2.identifier, true, true, getVars(state));
			}
		}

		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Stores the mailbox message count from the server's status reply in the variable named by the
	 * only argument.
	 */
	void getMailboxStatus(final StateSnapshot state) {
		CMyToken token = new CMyToken(getParameter(state), argSeparator);
		String dstVar = token.GetNextToken();

		if (CDadosCarregados.pop3Client == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1502,
					"Not connected!", "1.542", state.index);
			return;
		}

		org.apache.commons.net.pop3.POP3MessageInfo status = null;

		try {
			status = CDadosCarregados.pop3Client.status();
		} catch (IOException e1) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1503,
					"Error retrieving mailbox status!\r\n" + e1.getMessage(),
					"1.1700", state.index);
			return;
		}

		if (status == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1503,
					"Error retrieving mailbox status!\r\n"
							+ CDadosCarregados.pop3Client.getReplyString(),
					"1.543", state.index);
			return;
		}

		// status.number is the message count; the size field of the same reply is not used.
		form.SetTarget(dstVar, CUtil.IntToString(status.number), true, false,
				getVars(state));
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Joins every message's unique ID with a separator and stores the list and the count; both
	 * variable names come before the separator argument.
	 */
	void listMessageIds(final StateSnapshot state) {
		CMyToken token = new CMyToken(getParameter(state), argSeparator);
		String dstVar = token.GetNextToken();
		String dstMsgCount = token.GetNextToken();
		String lineBreak = CUtil.unescapeControlChars(evaluateString(token.GetNextToken(),
				getVars(state)));

		// An empty separator falls back to a carriage return.
		if (lineBreak.equals("")) {
			lineBreak = "\r";
		}

		if (CDadosCarregados.pop3Client == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1502,
					"Not connected!", "1.1238", state.index);
			return;
		}

		// Get the Unique IDs list.
		org.apache.commons.net.pop3.POP3MessageInfo[] uids;

		try {
			uids = CDadosCarregados.pop3Client.listUniqueIdentifiers();
		} catch (IOException e1) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1503,
					"Error retrieving messages unique id list!\r\n"
							+ (e1.getMessage()), "1.1701", state.index);
			return;
		}

		if (uids == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1503,
					"Error retrieving messages unique id list!\r\n"
							+ (CDadosCarregados.pop3Client.getReplyString()),
					"1.1239", state.index);
			return;
		}

		// Build the structure.
		String list = "";

		// The separator goes only between entries: IDs A, B, C with "\r" give "A\rB\rC", and an
		// empty mailbox stores an empty string with count "0".
		for (int i = 0; i < uids.length; i++) {
			if (i == 0)
				list = uids[i].identifier;
			else
				list += lineBreak + uids[i].identifier;
		}

		// Store...
		form.SetTarget(dstVar, list, true, true, getVars(state));
		form.SetTarget(dstMsgCount, CUtil.IntToString(uids.length),
				true, false, getVars(state));
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Deletes one message chosen by index or unique ID; the unique ID lookup matches readMessage.
	 */
	void deleteMessage(final StateSnapshot state) {
		CMyToken token = new CMyToken(getParameter(state), argSeparator);
		String idx = evaluateText(token.GetNextToken(), getVars(state));
		String uid = evaluateString(token.GetNextToken(), getVars(state));

		if (CDadosCarregados.pop3Client == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1502,
					"Not connected!", "1.544", state.index);
			return;
		}

		if (!uid.equals("")) {
			// Parameter is a Unique ID.
			// Get the Unique IDs list.
			org.apache.commons.net.pop3.POP3MessageInfo[] uids;

			try {
				uids = CDadosCarregados.pop3Client.listUniqueIdentifiers();
			} catch (IOException e1) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1503,
						"Error retrieving messages unique id list!\r\n"
								+ (e1.getMessage()), "1.1717", state.index);
				return;
			}

			if (uids == null) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1503,
						"Error retrieving messages unique id list!\r\n"
								+ (CDadosCarregados.pop3Client.getReplyString()),
						"1.1718", state.index);
				return;
			}

			// Find message with supplied Unique ID.
			idx = "";

			for (int i = 0; i < uids.length; i++) {
				if (uids[i].identifier.equals(uid)) {
					idx = CUtil.IntToString(uids[i].number);
					break;
				}
			}

			if (idx.equals("")) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1503,
						"Message with Unique ID \"" + uid + "\" not found!",
						"1.1719", state.index);
				return;
			}
		}

		try {
			// A false return is a negative server reply, reported with the reply text, while an
			// exception is reported with its own message.
			if (!CDadosCarregados.pop3Client.deleteMessage(CUtil
					.StringToInt(idx))) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1503,
						"Error deleting message!\r\n"
								+ (CDadosCarregados.pop3Client.getReplyString()),
						"1.545", state.index);
				return;
			}
		} catch (Exception e) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1503,
					"Error deleting message!\r\n" + (e.getMessage()),
					"1.1720", state.index);
			return;
		}

		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Parses message text already held in a variable rather than fetched from the server, so no
	 * connection check is needed; stores the same fields as readMessage except the unique ID.
	 */
	void parseMessageText(final StateSnapshot state) {
		CMyToken token = new CMyToken(getParameter(state), argSeparator);
		String text = CUtil.unescapeControlChars(evaluateString(token.GetNextToken(),
				getVars(state)));
		String fromVar = token.GetNextToken();
		String dateVar = token.GetNextToken();
		String subjectVar = token.GetNextToken();
		String bodyVar = token.GetNextToken();
		String plainBodyVar = token.GetNextToken();
		String mediaDir = CUtil.unescapeControlChars(evaluateString(token.GetNextToken(),
				getVars(state)));

		// Parse the message.
		MailMessage msg = new MailMessage();

		// readFromReader returns an empty string on success; on failure its text becomes the
		// error message unchanged.
		String error = msg.readFromReader(new java.io.StringReader(text));

		if (!error.equals("")) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1503, error, "1.599",
					state.index);
			return;
		}

		// Store results in supplied variables.
		form.SetTarget(fromVar, msg.getFrom(), true, true, getVars(state));
		form.SetTarget(dateVar, msg.getDate(), true, true, getVars(state));
		form.SetTarget(subjectVar, msg.getSubject(), true, true, getVars(state));

		StringHolder plainBody = new StringHolder("");
		form.SetTarget(bodyVar, msg.getBody(plainBody, mediaDir), true, true,
				getVars(state));
		form.SetTarget(plainBodyVar, plainBody.value, true, true, getVars(state));

		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Sends one SMS and blocks until the system reports the send result or a timeout passes,
	 * reporting any failure with code -1.
	 */
	void sendSms(final StateSnapshot state) {
		CMyToken token = new CMyToken(getParameter(state), argSeparator);
		String number = evaluateString(token.GetNextToken(), getVars(state));
		CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(state)));
		String message = evaluateString(token.GetNextToken(), getVars(state));

		try {
			// The pending intent broadcasts the SMS_SENT action that the receiver registered below
			// filters on.
			Intent intent = new Intent("SMS_SENT");
			PendingIntent sentPI = PendingIntent.getBroadcast(form, 0, intent,
					0);

			// A receiver left from an earlier call is unregistered first, so this call does not
			// leave a second one registered through form.scanReceiver.
			if (form.scanReceiver != null) {
				try {
					form.unregisterReceiver(form.scanReceiver);
				} catch (Exception e) {
					// ignore.
				}
			}

			// Shared with the receiver: 0 means still waiting, 1 sent, -1 failed with error.value
			// set and -2 timed out.
			final AtomicInteger sentResult = new AtomicInteger(0);
			final StringHolder error = new StringHolder("");
			form.scanReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent1) {
					// getResultCode carries the outcome that was set on the sent broadcast.
					switch (getResultCode()) {
					case Activity.RESULT_OK:
						sentResult.set(1);
						return;
					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
						error.value = "Generic failure!";
						break;
					case SmsManager.RESULT_ERROR_RADIO_OFF:
						error.value = "Radio off.";
						break;
					case SmsManager.RESULT_ERROR_NULL_PDU:
						error.value = "Null PDU.";
						break;
					case SmsManager.RESULT_ERROR_NO_SERVICE:
						error.value = "No service.";
						break;
					default:
						error.value = "Unspecifyed error.";
					}

					sentResult.set(-1);
				}
			};

			// Registered before sending so the result broadcast cannot arrive unobserved. Without
			// a handler argument, onReceive runs on the main thread, so the wait below only sees a
			// result when this method runs on another thread.
			form.registerReceiver(form.scanReceiver, new IntentFilter("SMS_SENT"));

			SmsManager smsManager = SmsManager.getDefault();

			// Send SMS.
			smsManager.sendTextMessage(number, null, message, sentPI, null);

			// Wait for result.
			int cnt = 0;
			// Polls every 200 ms; cnt passes 100 after 100 sleeps, so the timeout is about 20
			// seconds.
			while (sentResult.get() == 0) {
				cnt++;

				if (cnt > 100) {
					error.value = "Timeout waiting for SMS sent result!";
					sentResult.set(-2);
					break;
				}

				CUtil.sleepMillis(200);
			}

			try {
				// The receiver is removed on every outcome, including timeout, and the field is
				// cleared so the next call does not unregister it again.
				form.unregisterReceiver(form.scanReceiver);
				form.scanReceiver = null;
			} catch (Exception e) {
				// ignore.
			}

			// Negative results become an exception so that failure and timeout share the catch
			// block's reporting.
			if (sentResult.get() < 0) {
				// Error.
				throw (new Exception(error.value));
			}
		} catch (Exception e) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1,
					"Unable to send SMS!\r\n" + e.getMessage(), "1.613",
					state.index);
			return;
		}

		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Starts location updates from GPS, the network provider or both, and publishes the listeners
	 * in CDadosCarregados once registration succeeds; errors are reported from the posted action.
	 */
	void startLocation(final StateSnapshot state) {
		CMyToken token = new CMyToken(getParameter(state), argSeparator);
		int updateTime = CUtil.StringToInt(evaluateText(token.GetNextToken(),
				getVars(state)));
		String minDistance = evaluateText(token.GetNextToken(), getVars(state));
		String minAngle = evaluateText(token.GetNextToken(), getVars(state));
		String minSpeed = evaluateText(token.GetNextToken(), getVars(state));
		int minAccuracy = CUtil.StringToInt(evaluateText(token.GetNextToken(),
				getVars(state)));
		String altRefresh = evaluateString(token.GetNextToken(), getVars(state));
		int mode = CUtil.StringToInt(evaluateText(token.GetNextToken(),
				getVars(state)));

		// Any mode other than 2 or 3 becomes 1, so 0 or 7 select GPS only; 2 is network only and 3
		// is both.
		mode = (mode == 2 || mode == 3) ? mode : 1;
		// Stored in a static before posting because the posted code reads the mode from
		// CDadosCarregados, not from this local.
		CDadosCarregados.gpsInterval = mode;

		// Do everything on the UI thread.
		CUtil.runOnUiThread(true, handler, new Refreshable() {
			@Override
			public void refresh() {
				LocationManager lm = (LocationManager) form
						.getSystemService(Context.LOCATION_SERVICE);

				if (lm == null) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -1,
							"LOCATION_SERVICE service not found!", "1.553",
							state.index);
					return;
				}

				GpsNmeaListener nmea = null;
				GpsLocationListener gpsListener = null;
				GpsLocationListener networkListener = null;

				// Modes 1 and 3 register the GPS and NMEA listeners.
				if (CDadosCarregados.gpsInterval == 1 || CDadosCarregados.gpsInterval == 3) {
					// Create listeners.
					gpsListener = new GpsLocationListener();
					nmea = new GpsNmeaListener();

					// Attempt to register listeners.
					try {
						lm.addNmeaListener(nmea);
						// 100 is the minimum time between updates in milliseconds and 0.0f the
						// minimum distance in metres, so updates are not filtered by movement.
						lm.requestLocationUpdates(
								LocationManager.GPS_PROVIDER, 100, 0.0f,
								gpsListener);

						// Only GPS-only mode fails on a disabled GPS provider; mode 3 checks both
						// providers together below.
						if (CDadosCarregados.gpsInterval == 1 && !lm.isProviderEnabled("gps")) {
							lm.removeUpdates(gpsListener);
							lm.removeNmeaListener(nmea);
							CDadosCarregados.setPrintCommand(getErrorState(state), -1,
							"GPS is disabled!", "1.554", state.index);
							return;
						}
					} catch (Exception e) {
						CDadosCarregados.setPrintCommand(getErrorState(state), -1,
								"Error connecting to GPS procider!\r\n"
										+ e.getMessage(), "1.555", state.index);
						return;
					}
				}

				// Modes 2 and 3 add a separate listener for the network provider.
				if (CDadosCarregados.gpsInterval == 2 || CDadosCarregados.gpsInterval == 3) {
					// Create listeners.
					networkListener = new GpsLocationListener();

					// Attempt to register listeners.
					try {
						lm.requestLocationUpdates(
								LocationManager.NETWORK_PROVIDER, 100, 0.0f,
								networkListener);

						if (CDadosCarregados.gpsInterval == 2 && !lm.isProviderEnabled("network")) {
							CDadosCarregados.setPrintCommand(getErrorState(state), -1,
									"Network location is disabled!", "1.2021", state.index);
							return;
						}
					} catch (Exception e) {
						CDadosCarregados.setPrintCommand(getErrorState(state), -1,
								"Error connecting to GPS procider!\r\n"
										+ e.getMessage(), "1.555", state.index);
						return;
					}
				}

				// In combined mode the command fails only when neither provider is enabled.
				if (CDadosCarregados.gpsInterval == 3) {
					if (!lm.isProviderEnabled("gps") && !lm.isProviderEnabled("network")) {
						CDadosCarregados.setPrintCommand(getErrorState(state), -1,
								"GPS and network location are disabled!", "1.2022", state.index);
						return;
					}
				}

				// Refresh the listeners reference.
				CDadosCarregados.locationManager = lm;
				CDadosCarregados.gpsListener = gpsListener;
				CDadosCarregados.networkLocationListener = networkListener;
				// nmeaListener holds the NMEA listener, which is null in network-only mode.
				CDadosCarregados.nmeaListener = nmea;

				CDadosCarregados.clearPrintCommand(getErrorState(state));
			}
		});
	}

    /*
     * Runs script commands for a form: each method reads its arguments from the snapshot's parameter
     * string, split on argSeparator and expanded against the snapshot's variables. It then queries an
     * Android service, the shared location listeners or a database, and writes the results back
     * through form.SetTarget. Most failures are reported through CDadosCarregados.setPrintCommand with
     * a negative code and a message, and success clears that error state. Location state lives in
     * static CDadosCarregados fields that fetchGpsFix needs set up beforehand and that
     * stopLocationUpdates tears down. saveTerminalCode stores a code that readTerminalCode later writes
     * to a target.
     */
    // Command handlers that read GPS, location, battery, memory and transaction data and write the results
    // back to form targets.
    /**
     * Expects 15 positional arguments: an unused number, then eight target names (lat, long, alt,
     * satellites, speed, accuracy, heading, vertical accuracy). These are followed by a timeout in
     * seconds, four array targets and a fix-timestamp target. It blocks in waitForLocation for up
     * to timeout*1000 ms, so a timeout of 30 waits 30000 ms.
     */
    void fetchGpsFix(StateSnapshot snapshot) {
        CMyToken token = new CMyToken(getParameter(snapshot), argSeparator);

        // The first argument is parsed but not used
        CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(snapshot)));
        String targetLat = token.GetNextToken();
        String targetLong = token.GetNextToken();
        String targetAlt = token.GetNextToken();
        String targetSats = token.GetNextToken();
        String targetSpeed = token.GetNextToken();
        String targetAccuracy = token.GetNextToken();
        String targetHeading = token.GetNextToken();
        String targetVerticalAccuracy = token.GetNextToken();
        // Only the timeout among these arguments is evaluated; the others are taken as literal
        // target names.
        int timeout = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(snapshot)));
        String targetPrnArr = token.GetNextToken();
        String targetElevArr = token.GetNextToken();
        String targetAzimuthArr = token.GetNextToken();
        String targetSnrArr = token.GetNextToken();
        String targetFixTimestamp = token.GetNextToken();

        // Holders start empty, so any value the chosen wait call does not fill is written to its
        // target as an empty string.
        StringHolder lat = new StringHolder("");
        StringHolder lon = new StringHolder("");
        StringHolder alt = new StringHolder("");
        StringHolder sats = new StringHolder("");
        StringHolder speed = new StringHolder("");
        StringHolder accuracy = new StringHolder("");
        StringHolder heading = new StringHolder("");
        StringHolder prn = new StringHolder("");
        StringHolder vertical = new StringHolder("");
        StringHolder elev = new StringHolder("");
        StringHolder azimuth = new StringHolder("");
        StringHolder fixTimestamp = new StringHolder("");
        int status;

        // Without a location manager from an earlier connect command there is nothing to wait on,
        // so this reports and returns before any listener is touched.
        if (CDadosCarregados.locationManager == null) {
            CDadosCarregados.setPrintCommand(
                    getErrorState(snapshot), -1, "Call GPSConnect first!", "1.1722", snapshot.index);
            return;
        }
        // cursorMode picks the source: 1 requires the GPS provider and 2 the network provider,
        // while any other value skips this check. isProviderEnabled can throw, which is reported
        // below as a separate error.
        try {
            if (CDadosCarregados.gpsInterval == 1
                    && !CDadosCarregados.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                CDadosCarregados.setPrintCommand(
                        getErrorState(snapshot), -1, "GPS is disabled!", "1.1723", snapshot.index);
                return;
            }
            if (CDadosCarregados.gpsInterval == 2
                    && !CDadosCarregados.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                CDadosCarregados.setPrintCommand(
                        getErrorState(snapshot), -1, "Network location is disabled!", "1.2021", snapshot.index);
                return;
            }
        } catch (Exception e) {
            CDadosCarregados.setPrintCommand(
                    getErrorState(snapshot), -1, "Error checking for GPS provider status!", "1.1724", snapshot.index);
            return;
        }

        // In GPS mode the lighter gpsListener wait is used unless the script named at least one
        // extended target (accuracy, heading, vertical accuracy, PRN, elevation or azimuth), which
        // only nmeaListener's wait fills. The SNR and timestamp targets do not affect this choice.
        if (CDadosCarregados.gpsInterval == 1) {
            if (targetAccuracy.equals("") && targetHeading.equals("") && targetVerticalAccuracy.equals("")
                    && targetPrnArr.equals("") && targetElevArr.equals("") && targetAzimuthArr.equals("")) {
                status = CDadosCarregados.gpsListener.waitForLocation(
                        timeout * 1000,
                        lat, lon, alt, sats, speed, fixTimestamp, null);
            } else {
                status = CDadosCarregados.nmeaListener.waitForFix(
                        timeout * 1000,
                        lat, lon, alt, sats, speed, accuracy, heading, prn, vertical, elev, azimuth, fixTimestamp, null);
            }
        } else if (CDadosCarregados.gpsInterval == 2) {
            // The network wait fills only the basic fields, so the extended outputs are set empty
            // here and later written as blanks.
            accuracy.value = "";
            heading.value = "";
            prn.value = "";
            vertical.value = "";
            elev.value = "";
            azimuth.value = "";
            status = CDadosCarregados.networkLocationListener.waitForLocation(
                    timeout * 1000,
                    lat, lon, alt, sats, speed, fixTimestamp, null);
        } else {
            // Any other mode uses the same split as mode 1, but also hands networkListener to the
            // wait call.
            if (targetAccuracy.equals("") && targetHeading.equals("") && targetVerticalAccuracy.equals("")
                    && targetPrnArr.equals("") && targetElevArr.equals("") && targetAzimuthArr.equals("")) {
                status = CDadosCarregados.gpsListener.waitForLocation(
                        timeout * 1000,
                        lat, lon, alt, sats, speed, fixTimestamp, CDadosCarregados.networkLocationListener);
            } else {
                status = CDadosCarregados.nmeaListener.waitForFix(
                        timeout * 1000,
                        lat, lon, alt, sats, speed, accuracy, heading, prn, vertical, elev, azimuth, fixTimestamp, CDadosCarregados.networkLocationListener);
            }
        }

        // No fix within the timeout
        if (status == 0) {
            // On timeout, only the four array-style targets are written, with whatever the wait
            // left in the holders, before the error is set; latitude, longitude and the rest keep
            // their previous values.
            form.SetTarget(targetVerticalAccuracy, vertical.value, true, true, getVars(snapshot));
            form.SetTarget(targetPrnArr, prn.value, true, true, getVars(snapshot));
            form.SetTarget(targetElevArr, elev.value, true, true, getVars(snapshot));
            form.SetTarget(targetAzimuthArr, azimuth.value, true, true, getVars(snapshot));
            CDadosCarregados.setPrintCommand(
                    getErrorState(snapshot), -1, "Timeout waiting for GPS coordinates!", "1.557", snapshot.index);
            // The satellite count from GpsStatus is written into the PRN target, replacing the
            // value just set. Any exception here is swallowed, so the timeout error stays the
            // reported result.
            try {
                GpsStatus gpsStatus = CDadosCarregados.locationManager.getGpsStatus(null);
                form.SetTarget(targetPrnArr, CUtil.IntToString(gpsStatus.getMaxSatellites()), true, true, getVars(snapshot));
            } catch (Exception error) {
                // ignore
            }
        } else {
            // Success path: every target is written, the non-zero status itself goes to the SNR
            // target, and the error state is cleared last.
            form.SetTarget(targetLat, lat.value, true, false, getVars(snapshot));
            form.SetTarget(targetLong, lon.value, true, false, getVars(snapshot));
            form.SetTarget(targetAlt, alt.value, true, true, getVars(snapshot));
            form.SetTarget(targetSats, sats.value, true, true, getVars(snapshot));
            form.SetTarget(targetSpeed, speed.value, true, false, getVars(snapshot));
            form.SetTarget(targetAccuracy, accuracy.value, false, true, getVars(snapshot));
            form.SetTarget(targetHeading, heading.value, false, true, getVars(snapshot));
            form.SetTarget(targetVerticalAccuracy, vertical.value, true, true, getVars(snapshot));
            form.SetTarget(targetPrnArr, prn.value, true, true, getVars(snapshot));
            form.SetTarget(targetElevArr, elev.value, true, true, getVars(snapshot));
            form.SetTarget(targetAzimuthArr, azimuth.value, true, true, getVars(snapshot));
            form.SetTarget(targetSnrArr, CUtil.IntToString(status), true, false, getVars(snapshot));
            form.SetTarget(targetFixTimestamp, fixTimestamp.value, true, false, getVars(snapshot));

            CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
        }
    }

    /**
     * Unregisters the GPS, NMEA and network listeners and nulls all four shared location fields,
     * so a later fetchGpsFix reports that a connect is required. Calling it when already stopped
     * only clears the error state.
     */
    void stopLocationUpdates(StateSnapshot snapshot) {
        if (CDadosCarregados.locationManager != null) {
            try {
                if (CDadosCarregados.gpsListener != null) {
                    CDadosCarregados.locationManager.removeUpdates(CDadosCarregados.gpsListener);
                }
                if (CDadosCarregados.nmeaListener != null) {
                    CDadosCarregados.locationManager.removeNmeaListener(CDadosCarregados.nmeaListener);
                }
                if (CDadosCarregados.networkLocationListener != null) {
                    CDadosCarregados.locationManager.removeUpdates(CDadosCarregados.networkLocationListener);
                }
                // Fields are cleared only after every removal succeeds. If one throws, they keep
                // their values and the error is reported with getOrder(snapshot) rather than
                // snapshot.index.
                CDadosCarregados.nmeaListener = null;
                CDadosCarregados.gpsListener = null;
                CDadosCarregados.networkLocationListener = null;
                CDadosCarregados.locationManager = null;
            } catch (Exception error) {
                CDadosCarregados.setPrintCommand(
                        getErrorState(snapshot), -1, "Error removing location listener!\r\n" + error.getMessage(),
                        "1.558", getOrder(snapshot));
                return;
            }
        }
        CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
    }

    /**
     * Takes lon1, lat1, lon2 and lat2 (longitude first) as evaluated expressions, plus distance
     * and bearing targets. Both results are formatted with DoubleToString(value, 15, 5), and the
     * error state is never touched.
     */
    void calculateDistanceAndBearing(StateSnapshot snapshot) {
        CMyToken token = new CMyToken(getParameter(snapshot), argSeparator);

        double lon1 = CUtil.StringToDouble(evaluateText(token.GetNextToken(), getVars(snapshot)));
        double lat1 = CUtil.StringToDouble(evaluateText(token.GetNextToken(), getVars(snapshot)));
        double lon2 = CUtil.StringToDouble(evaluateText(token.GetNextToken(), getVars(snapshot)));
        double lat2 = CUtil.StringToDouble(evaluateText(token.GetNextToken(), getVars(snapshot)));

        String targetDistance = token.GetNextToken();
        String targetBearing = token.GetNextToken();

        double value = 0, value1 = 0, bearing = 0;

        // Inputs are divided by gpsAccuracy, then converted from degrees to radians.
        lon1 = lon1 / CDadosCarregados.gpsAccuracy;
        lat1 = lat1 / CDadosCarregados.gpsAccuracy;
        lon2 = lon2 / CDadosCarregados.gpsAccuracy;
        lat2 = lat2 / CDadosCarregados.gpsAccuracy;

        lon1 = lon1 * Math.PI / 180;
        lat1 = lat1 * Math.PI / 180;
        lon2 = lon2 * Math.PI / 180;
        lat2 = lat2 * Math.PI / 180;

        // Spherical law of cosines: the cosine of the central angle between the two points.
        value1 = Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2)
                * Math.cos(lon1 - lon2);

        // Arc cosine through the identity acos(x) = π/2 − atan(x / sqrt(1 − x²)). For identical
        // points x is 1, the division gives +Infinity, atan returns π/2 and the angle is 0, so the
        // distance written is 0.
        value1 = (Math.PI / 2) - Math.atan(value1 / Math.sqrt((-value1 * value1) + 1));
        // The angle in radians is multiplied by fixed constant factors to give the written
        // distance.
        value1 = value1 * 3437.74677 * 1.1508 * 1.6093470878864446 * 1000;
        form.SetTarget(targetDistance, CUtil.DoubleToString(value1, 15, 5), true, false, getVars(snapshot));

        // The central angle is recomputed the same way for use in the bearing formula.
        value = Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2)
                * Math.cos(lon1 - lon2);
        value = (Math.PI / 2) - Math.atan(value / Math.sqrt((-value * value) + 1));
        // Cosine of the initial course from point 1 toward point 2, which the next step turns into
        // an angle with the same atan-based arc cosine.
        bearing = (Math.sin(lat2) - Math.sin(lat1) * Math.cos(value))
                / (Math.cos(lat1) * Math.sin(value));
        // The sign of sin(lon1 − lon2) picks the half circle (longitudes are east-positive): a
        // negative sign keeps acos in 0..π, otherwise the result becomes 2π − acos. Example with
        // both scaled latitudes 0 and the second longitude larger: the numerator is 0, acos gives
        // π/2, written as 90 degrees.
        if (Math.sin(lon1 - lon2) < 0)
            bearing = Math.atan(-bearing / Math.sqrt((-bearing * bearing) + 1))
                    + (Math.PI / 2);
        else
            bearing = ((2 * Math.PI) - (Math.atan(-bearing / Math.sqrt((-bearing * bearing) + 1)) + (Math.PI / 2)));

        bearing = bearing * 180 / Math.PI;
        form.SetTarget(targetBearing, CUtil.DoubleToString(bearing, 15, 5), true, false, getVars(snapshot));
    }

    /**
     * The parameter is evaluated once on the calling thread, and the dialog work is posted through
     * CUtil.runOnUiThread. Any existing dialog is dismissed first, so mode 1 replaces a dialog
     * rather than stacking one, and any other value just hides it.
     */
    void toggleProgressDialog(final StateSnapshot snapshot) {
        final int mode = CUtil.StringToInt(evaluateText(getParameter(snapshot), getVars(snapshot)));
        CUtil.runOnUiThread(true, handler, () -> {
            if (form.progressDialog != null) {
                form.progressDialog.dismiss();
                form.progressDialog = null;
            }
            // Mode 1 shows a dialog with an empty title and message, indeterminate and not
            // cancelable by the user.
            if (mode == 1)
                form.progressDialog = ProgressDialog.show(form, "", "", true, false);
            else {
                if (form.progressDialog != null) {
                    form.progressDialog.dismiss();
                    form.progressDialog = null;
                }
            }
        });
    }

    /**
     * Reads 17 positional target names, of which only positions 1, 2, 3, 6, 11 and 12 are used.
     * The rest are read and discarded to keep the later positions aligned.
     */
    void readBatteryStatus(StateSnapshot snapshot) {
        CMyToken token = new CMyToken(getParameter(snapshot), argSeparator);

        String targetACPlugged = token.GetNextToken();
        String targetBatteryHealth = token.GetNextToken();
        String targetLevel = token.GetNextToken();
        token.GetNextToken();
        token.GetNextToken();
        String targetVoltage = token.GetNextToken();
        token.GetNextToken();
        token.GetNextToken();
        token.GetNextToken();
        token.GetNextToken();
        String targetTemperature = token.GetNextToken();
        String targetTechnology = token.GetNextToken();
        token.GetNextToken();
        token.GetNextToken();
        token.GetNextToken();
        token.GetNextToken();
        token.GetNextToken();

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns the
        // last battery intent without listening for further updates.
        Intent batteryIntent = form.registerReceiver(null, intentFilter);

        // Plug state maps to 1 for AC, 2 for USB and 0 for unplugged; any other source or a
        // missing extra gives -1.
        int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        if (plugged == BatteryManager.BATTERY_PLUGGED_AC)
            form.SetTarget(targetACPlugged, "1", true, false, getVars(snapshot));
        else if (plugged == BatteryManager.BATTERY_PLUGGED_USB)
            form.SetTarget(targetACPlugged, "2", true, false, getVars(snapshot));
        else if (plugged == 0)
            form.SetTarget(targetACPlugged, "0", true, false, getVars(snapshot));
        else
            form.SetTarget(targetACPlugged, "-1", true, false, getVars(snapshot));

        boolean present = batteryIntent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);

        // The health target combines presence, charging and health. With no battery present it is
        // 128. While charging, good, cold and dead give 5, 6 and 7, and any other health gives 4;
        // otherwise they give 1, 2 and 3, and anything else gives -1.
        if (!present) {
            form.SetTarget(targetBatteryHealth, "128", true, false, getVars(snapshot));
        } else {
            int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            int health = batteryIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);

            if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                if (health == BatteryManager.BATTERY_HEALTH_GOOD)
                    form.SetTarget(targetBatteryHealth, "5", true, false, getVars(snapshot));
                else if (health == BatteryManager.BATTERY_HEALTH_COLD)
                    form.SetTarget(targetBatteryHealth, "6", true, false, getVars(snapshot));
                else if (health == BatteryManager.BATTERY_HEALTH_DEAD)
                    form.SetTarget(targetBatteryHealth, "7", true, false, getVars(snapshot));
                else
                    form.SetTarget(targetBatteryHealth, "4", true, false, getVars(snapshot));
            } else {
                if (health == BatteryManager.BATTERY_HEALTH_GOOD)
                    form.SetTarget(targetBatteryHealth, "1", true, false, getVars(snapshot));
                else if (health == BatteryManager.BATTERY_HEALTH_COLD)
                    form.SetTarget(targetBatteryHealth, "2", true, false, getVars(snapshot));
                else if (health == BatteryManager.BATTERY_HEALTH_DEAD)
                    form.SetTarget(targetBatteryHealth, "3", true, false, getVars(snapshot));
                else
                    form.SetTarget(targetBatteryHealth, "-1", true, false, getVars(snapshot));
            }
        }

        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int max = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The percentage uses integer division, so level 45 with scale 50 gives 90 and any
        // fraction is truncated.
        form.SetTarget(targetLevel, CUtil.IntToString(level * 100 / max), true, false, getVars(snapshot));

        int voltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        form.SetTarget(targetVoltage, CUtil.IntToString(voltage), true, false, getVars(snapshot));

        // Temperature is written raw from the "temperature" extra, or -1 if the extra is absent.
        form.SetTarget(targetTemperature, CUtil.IntToString(batteryIntent.getIntExtra("temperature", -1)), true, false, getVars(snapshot));
        form.SetTarget(targetTemperature, CUtil.IntToString(batteryIntent.getIntExtra("temperature", -1)), true, false, getVars(snapshot));
        // A missing technology string is reported as "-1", matching the numeric not-available
        // value used above.
        String technology = batteryIntent.getStringExtra("technology");
        if (technology == null)
            technology = "-1";

        form.SetTarget(targetTechnology, technology, true, true, getVars(snapshot));
    }

    /**
     * Takes seven positional arguments, of which only the third is a target. Writes
     * ActivityManager's availMem, the memory available on the system in bytes, as a decimal
     * string.
     */
    void readAvailableMemory(StateSnapshot snapshot) {
        CMyToken token = new CMyToken(getParameter(snapshot), argSeparator);

        token.GetNextToken();
        token.GetNextToken();
        String targetAvailMem = token.GetNextToken();
        token.GetNextToken();
        token.GetNextToken();
        token.GetNextToken();
        token.GetNextToken();

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) this.form.getSystemService(CMyFormDlg.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        form.SetTarget(targetAvailMem, CUtil.LongToString(mi.availMem), true, false, getVars(snapshot));
    }

    /**
     * Builds a throwaway DbCursor on the attachment database and passes it the evaluated
     * parameter. On failure it reports -105 with the cursor's message, and the cursor is freed on
     * both paths.
     */
    void beginTransaction(StateSnapshot snapshot) {
        String eval = evaluateString(getParameter(snapshot), getVars(snapshot));
        DbCursor newCursor = new DbCursor(CDadosCarregados.attachmentDatabase);

        if (!newCursor.beginTransaction(eval)) {
            CDadosCarregados.setPrintCommand(getErrorState(snapshot), -105,
                    "Error in begin transaction!\n" + newCursor.errorMessage, "1.775", snapshot.index);
        } else {
            CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
        }
        newCursor.freeTable();
    }

    /**
     * Same pattern as beginTransaction, using commitSavepoint and error -106.
     */
    void commitTransaction(StateSnapshot snapshot) {
        String eval = evaluateString(getParameter(snapshot), getVars(snapshot));
        DbCursor newCursor = new DbCursor(CDadosCarregados.attachmentDatabase);

        if (!newCursor.commitSavepoint(eval)) {
            CDadosCarregados.setPrintCommand(getErrorState(snapshot), -106,
                    "Error in commit transaction!\n" + newCursor.errorMessage, "1.776", snapshot.index);
        } else {
            CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
        }
        newCursor.freeTable();
    }

    /**
     * Same pattern as beginTransaction, using rollbackSavepoint and error -107.
     */
    void rollbackTransaction(StateSnapshot snapshot) {
        String eval = evaluateString(getParameter(snapshot), getVars(snapshot));
        DbCursor newCursor = new DbCursor(CDadosCarregados.attachmentDatabase);

        if (!newCursor.rollbackSavepoint(eval)) {
            CDadosCarregados.setPrintCommand(getErrorState(snapshot), -107,
                    "Error in rollback transaction!\n" + newCursor.errorMessage, "1.777", snapshot.index);
        } else {
            CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
        }
        newCursor.freeTable();
    }

    /**
     * Saves the evaluated code under the "COD" key in the terminal database. Only on success is it
     * also cached in CDadosCarregados.terminalCode, so a failed save leaves the previous code for
     * readTerminalCode.
     */
    void saveTerminalCode(StateSnapshot snapshot) {
        String terminalCode = evaluateText(getParameter(snapshot), getVars(snapshot));
        DbCursor newCursor = new DbCursor(CDadosCarregados.terminalDatabase);

        if (!CUtil.setTerminalParameter(newCursor, "COD", terminalCode, true)) {
            CDadosCarregados.setPrintCommand(
                    getErrorState(snapshot), -103, newCursor.errorMessage, "1.797", snapshot.index);
            newCursor.freeTable();
        } else {
            CDadosCarregados.terminalCode = terminalCode;
            CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
            newCursor.freeTable();
        }
    }

    /**
     * The raw, unevaluated parameter is the target name. An empty parameter writes nothing, and
     * the error state is never changed.
     */
    void readTerminalCode(StateSnapshot snapshot) {
        if (!getParameter(snapshot).equals("")) {
            form.SetTarget(
                    getParameter(snapshot),
                    CDadosCarregados.terminalCode, true, true, getVars(snapshot));
        }
    }

    /**
     * Takes eight arguments: an address (string), then device id, expected data type and read
     * timeout (numbers), then point-count, data-array and data-length targets, and finally an
     * evaluated separator.
     */
    void readTrackPoints(StateSnapshot snapshot) {
        CMyToken token = new CMyToken(getParameter(snapshot), argSeparator);
        String address = evaluateString(token.GetNextToken(), getVars(snapshot));
        int deviceId = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(snapshot)));
        int expectedDataType = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(snapshot)));
        int readTimeout = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(snapshot)));
        String targetPointCount = token.GetNextToken();
        String targetDataArray = token.GetNextToken();
        String targetDataLength = token.GetNextToken();
        String targetSeparator = evaluateString(token.GetNextToken(), getVars(snapshot));

        // Control-character escapes in the separator are unescaped, and an empty result falls back
        // to "\r".
        targetSeparator = CUtil.unescapeControlChars(targetSeparator);
        if (targetSeparator.equals(""))
            targetSeparator = "\r";

        // expectedDataType is raised to at least 8, and a non-positive timeout becomes 5000,
        // before both go into the builder with the address and device id.
        if (expectedDataType < 8)
            expectedDataType = 8;
        if (readTimeout <= 0)
            readTimeout = 5000;

        com.b.a.c coordinates = com.b.a.a_2.a(
                new com.b.a.b.a_2()
                        .a(address)
                        .a((long) readTimeout)
                        .a(deviceId)
                        .b(expectedDataType)
                        .a(),
                com.b.a.a_2.a_3.UNIX);
        // A null result counts as zero points.
        int qty = 0;
        if (coordinates != null) {
            qty = coordinates.a();
        }
        form.SetTarget(targetPointCount, CUtil.IntToString(qty), true, false, getVars(snapshot));

        if (qty == 0) {
            form.SetTarget(targetDataArray, "", true, true, getVars(snapshot));
            form.SetTarget(targetDataLength, "0", true, false, getVars(snapshot));
        } else {
            // Joins the first qty floats, each truncated toward zero by the int cast, with the
            // separator. Values 1.7, 2.2 and -3.9 with separator "\r" give "1\r2\r-3".
            float[] data = coordinates.c();
            String dataResult = CUtil.IntToString((int) data[0]);
            for (int i = 1; i < qty; i++) {
                dataResult = dataResult + targetSeparator + CUtil.IntToString((int) data[i]);
            }
            form.SetTarget(targetDataArray, dataResult, true, true, getVars(snapshot));
            // The length target comes from coordinates.b(), which is separate from the point count
            // written above.
            form.SetTarget(targetDataLength, CUtil.IntToString((int) coordinates.b()), true, false, getVars(snapshot));
        }
        // The error state is cleared on every path, including a null result with zero points.
        CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
    }

	/*
	 * Carries out a group of script commands for a form: attaching and detaching SQLite databases,
	 * hashing or enciphering text and files, setting the screen orientation, reading screen, touch,
	 * Wi-Fi and network details, and driving remote file copy, move, search, existence and attribute
	 * queries through SyncEngine. Every command method takes a StateSnapshot, splits getParameter(b1)
	 * on argSeparator and reads its arguments in a fixed order, evaluating expressions against
	 * getVars(b1). Results go back into named target variables through form.SetTarget. A failure sets
	 * an error with CDadosCarregados.setPrintCommand on getErrorState(b1) and returns at once. Success
	 * usually ends with clearPrintCommand, so the error state reflects only the latest command.
	 */
	/**
	 * Wraps a name as an SQLite quoted identifier and doubles any embedded double quote, so the
	 * quote cannot end the identifier early; for example a"b becomes "a""b".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	
	/**
	 * Wraps a value as an SQL string literal and doubles embedded single quotes; for example it's
	 * becomes 'it''s'.
	 */
	private static String quoteLiteral(String value) {
		return "'" + value.replace("'", "''") + "'";
	}
	
	/**
	 * Attaches a database in one of two modes. With a DBPRF(...) profile argument, a row of the
	 * MFODB table supplies name, file and encoded key, and CDadosCarregados.attachDatabase does
	 * the attach. Without one, the arguments themselves build an ATTACH statement run on
	 * CDadosCarregados.attachmentDatabase. Every failure sets its own error code and returns
	 * before clearPrintCommand is reached.
	 */
	void connectSqlite(final StateSnapshot b1) {

		SqlResultSet table;
		
		// Argument order is profile, database name, database file, connection key and project;
		// name and file are evaluated now, while the key is only touched later in direct mode.
		CMyToken token = new CMyToken(getParameter(b1), argSeparator);
		String profileIndex = token.GetNextToken();
		String databaseName = evaluateString(token.GetNextToken(), getVars(b1));
		String databaseFile = evaluateString(token.GetNextToken(), getVars(b1));
		// Kept raw here; in direct mode it is decoded and then evaluated, and in profile mode it
		// is replaced by the key stored in the profile row.
		String connKey = token.GetNextToken();
		
		// Check if we have a project specifier
		String projectId = CUtil.extractEnclosed("PRJ(", token.GetNextToken(), ")");
		// Prefix placed before MFODB: a PRJ(X) argument equal to CDadosCarregados.tempPath gives
		// plain MFODB, any other X gives X.MFODB, and no PRJ argument falls back to
		// getSubProjectPrefix(b1).
		String dbPrefix;
		
		// If a project was specified
		if (!projectId.equals(""))
		{
			// If it is the main project
			if (projectId.equals(CDadosCarregados.tempPath))
			{
				// Database prefix is "" (none) for main project (tables directly in main database)
				dbPrefix = "";
			}
			// If we have a sub project specified
            else
			{
				// Database prefix is project id (alias) plus "." to pick tables from project database
				dbPrefix = projectId + ".";
			}
		}
		// If no project was specified
		else
		{
			// Use project prefix of current (sub) project
			dbPrefix = getSubProjectPrefix(b1);
		}
		
		// Stays "0" in direct mode, where it is never read; in profile mode an id that evaluates
		// to empty also becomes "0".
		String profileIdParam = "0";
		
		// If no profile id was specified
		if (profileIndex.equals("")) {

			// Decode connection key
			connKey = CUtil.decode(connKey, CDadosCarregados.userName, true);
			// Decoding runs before evaluation, so the key text is decoded with
			// CDadosCarregados.userName first and whatever expression that yields is then
			// evaluated with the current variables.
			connKey = evaluateString(connKey, getVars(b1));

		}
		else {

			// Evaluate Profile Id parameter
			String connProfileIdStr = CUtil.extractEnclosed("DBPRF(", profileIndex, ")");
			// Only the text between DBPRF( and ) is evaluated as the profile id.
			String connProfileId = evaluateText(connProfileIdStr, getVars(b1));
			if (connProfileId.equals("")) connProfileId = "0";
			
			profileIdParam = connProfileId;
		}

		// Normalized for direct mode; profile mode overwrites it with the stored file path, which
		// is then used without toForwardSlashes.
		String databaseFileName = CUtil.toForwardSlashes(databaseFile);
		
		// If profile id was specified
		if (!profileIndex.equals("")) {
			
			// Connect to local database
			table = new SqlResultSet(CDadosCarregados.mainDatabase);
			
			// Get database information
			String sql;
			sql = "Select ODBODB, ODBDBN, ODBPTH, ODBOPW From " + dbPrefix + "MFODB ";
			// Passing the id through StringToInt and back through IntToString means the WHERE
			// clause receives an integer's text rather than the raw evaluated expression.
			sql += "Where ODBIDP=" + CUtil.IntToString(CUtil.StringToInt(profileIdParam));
			
			// Execute query
			if (!table.execute(sql)) {
				String errmsg = "Error connecting to SQLite Database";
				errmsg += "\r\n";
				errmsg += "Error reading connection profile!";
				errmsg += "\r\n";
				errmsg += table.errorMessage;
                // Every early exit in this method follows one pattern: report the error with its
                // code and tag, free the result set where one exists, then return, so the final
                // clearPrintCommand runs only after a successful attach.
                CDadosCarregados.setPrintCommand(getErrorState(b1), -401, errmsg, "1.1078", b1.index);
				
				table.freeTable();
				return;
			}
			
			// Move to first (and only) row
			table.moveToFirst();
			
			// If record was not found
			if (table.isAtEnd()) {
				String errmsg = "Error connecting to SQLite Database!";
				errmsg += "\r\n";
				errmsg += "The specified database connection profile was not found!";
                CDadosCarregados.setPrintCommand(getErrorState(b1), -402, errmsg, "1.1079", b1.index);
				
				table.freeTable();
				return;
			}
			
			// If it is not a SQLite profile type
			String profileType = table.getString(0);
			if (!profileType.equals("")) {
				String errmsg = "Error connecting to SQLite Database!";
				errmsg += "\r\n";
				errmsg += "The specified database connection profile is not a SQLite native access!";
                CDadosCarregados.setPrintCommand(getErrorState(b1), -110, errmsg, "1.1080", b1.index);
				
				table.freeTable();
				return;
			}
			
			// If no database name is set
			databaseName = table.getString(1);
			if (databaseName.equals("")) {
				String errmsg = "Error connecting to SQLite Database!";
				errmsg += "\r\n";
				errmsg += "The specified database connection profile does not have a database name configured!";
                CDadosCarregados.setPrintCommand(getErrorState(b1), -110, errmsg, "1.1081", b1.index);
				
				table.freeTable();
				return;
			}
			
			// If no database file is set
			databaseFileName = table.getString(2);
			if (databaseFileName.equals("")) {
				String errmsg = "Error connecting to SQLite Database!";
				errmsg += "\r\n";
				errmsg += "The specified database connection profile does not have a database file configured!";
                CDadosCarregados.setPrintCommand(getErrorState(b1), -110, errmsg, "1.1082", b1.index);
				
				table.freeTable();
				return;
			}
			
			// Decode connection key
			connKey = table.getString(3);
			// The stored key is decoded with CDadosCarregados.userName but, unlike the direct-mode
			// key, is not evaluated as an expression afterwards.
			connKey = CUtil.decode(connKey, CDadosCarregados.userName, true);

			// Attach remote database
			String errmsg = CDadosCarregados.attachDatabase(databaseName, databaseFileName, connKey);
			if (!errmsg.equals("")) {
				String errmsg2 = "Error connecting to SQLite Database";
				errmsg2 += "\r\n";
				errmsg2 += errmsg;
                CDadosCarregados.setPrintCommand(getErrorState(b1), -101, errmsg2, "1.1083", b1.index);
				
				table.freeTable();
				return;
			}
				
			table.freeTable();
			
		}
		else {
	
			// If database name not specified
			if (databaseName.equals("")) {
				String errmsg = "Error connecting to SQLite Database";
				errmsg += "\r\n";
				errmsg += "No database name specified!";
                CDadosCarregados.setPrintCommand(getErrorState(b1), -6, errmsg, "1.1074", b1.index);
				return;
			}
			
			// If database file not specified
			if (databaseFileName.equals("")) {
				String errmsg = "Error connecting to SQLite Database";
				errmsg += "\r\n";
				errmsg += "No database file specified!";
                CDadosCarregados.setPrintCommand(getErrorState(b1), -6, errmsg, "1.1075", b1.index);
				return;
			}
			
			// Init table
			table = new SqlResultSet(CDadosCarregados.attachmentDatabase);
			
			String sql;

			// If a key was defined
			if (!connKey.equals("")) {
				// Test for a MsSql database
				if (CUtil.left(connKey, 4).equals("MSS:"))
				{
					// Test connecting
		        	String errmsgStr = CDadosCarregados.testMssConnection(databaseFileName, CUtil.substringFrom(connKey, 4));
		        	
					// Show error message, if test connection failed
		        	if (!errmsgStr.equals("")) {
		                // The message from testMssConnection is reported as it comes, without the
		                // usual heading line.
		                CDadosCarregados.setPrintCommand(getErrorState(b1), -109, errmsgStr, "1.1076", b1.index);
		        		
		        		// Free resources used
		        		table.freeTable();
		        		
		        		return;
		        	}
		        	
					// Build sql
					sql = "Attach Database " + quoteIdentifier(databaseFileName);
					sql += " As " + quoteIdentifier(databaseName);
					sql += " KEY " + quoteLiteral(CDadosCarregados.databaseKey);
				}
				else {
					// Build sql
					sql = "Attach Database " + quoteIdentifier(databaseFileName);
					sql += " As " + quoteIdentifier(databaseName);
					sql += " KEY " + quoteLiteral(connKey);
				}
				
			} else {
				
				// Build sql
				sql = "Attach Database " + quoteIdentifier(databaseFileName);
				sql += " As " + quoteIdentifier(databaseName);
				
			}
			
			// Execute query
			if (!table.execute(sql)) {
				// A failed ATTACH reports both the alias and the file together with the SQLite
				// error text as -101.
				String errmsg = "Error connecting to SQLite Database";
				errmsg += "\r\n";
				errmsg += "Error attaching database \""+databaseName+"\" with file \""+databaseFileName+"\"!";
				errmsg += "\r\n";
				errmsg += table.errorMessage;
                CDadosCarregados.setPrintCommand(getErrorState(b1), -101, errmsg, "1.1077", b1.index);
				
				table.freeTable();
				return;
			}
			
			table.freeTable();

		}
		
		// Clear error information
        CDadosCarregados.clearPrintCommand(getErrorState(b1));
		
	}
	
	/**
	 * Detaches a database, mirroring connectSqlite with only profile, database name and project as
	 * arguments. In profile mode the alias comes from column 1 of the MFODB row and
	 * CDadosCarregados.detachDatabase does the work. Otherwise a DETACH statement runs on
	 * CDadosCarregados.attachmentDatabase.
	 */
	void disconnectSqlite(final StateSnapshot b1) {

		SqlResultSet table;
		
		CMyToken token = new CMyToken(getParameter(b1), argSeparator);
		String profileIndex = token.GetNextToken();
		// Only the name is evaluated; the profile and project arguments are unwrapped from
		// DBPRF(...) and PRJ(...).
		String databaseName = evaluateString(token.GetNextToken(), getVars(b1));

		// Check if we have a project specifier
		String projectId = CUtil.extractEnclosed("PRJ(", token.GetNextToken(), ")");
		String dbPrefix;
		
		// If a project was specified
		if (!projectId.equals(""))
		{
			// If it is the main project
			if (projectId.equals(CDadosCarregados.tempPath))
			{
				// Database prefix is "" (none) for main project (tables directly in main database)
				dbPrefix = "";
			}
			// If we have a sub project specified
            else
			{
				// Database prefix is project id (alias) plus "." to pick tables from project database
				dbPrefix = projectId + ".";
			}
		}
		// If no project was specified
		else
		{
			// Use project prefix of current (sub) project
			dbPrefix = getSubProjectPrefix(b1);
		}
		
		String profileIdParam = "0";
		
		// If a profile id was specified
		if (!profileIndex.equals("")) {

			// Evaluate Profile Id parameter
			String connProfileIdStr = CUtil.extractEnclosed("DBPRF(", profileIndex, ")");
			String connProfileId = evaluateText(connProfileIdStr, getVars(b1));
			if (connProfileId.equals("")) connProfileId = "0";
			
			profileIdParam = connProfileId;
		}
		
		// If profile id was specified
		if (!profileIndex.equals("")) {
			
			// Connect to local database
			table = new SqlResultSet(CDadosCarregados.mainDatabase);
			
			// Get database information
			String sql;
			// Reads only the type and name columns, since detaching needs no file or key; the type
			// must again be empty for SQLite native access.
			sql = "Select ODBODB, ODBDBN From " + dbPrefix + "MFODB ";
			sql += "Where ODBIDP=" + CUtil.IntToString(CUtil.StringToInt(profileIdParam));
			
			// Execute query
			if (!table.execute(sql)) {
				String errmsg = "Error disconnecting from SQLite Database!";
				errmsg += "\r\n";
				errmsg += table.errorMessage;
                CDadosCarregados.setPrintCommand(getErrorState(b1), -401, errmsg, "1.1086", b1.index);
				
				table.freeTable();
				return;
			}
			
			// Move to first (and only) row
			table.moveToFirst();
			
			// If record was not found
			if (table.isAtEnd()) {
				String errmsg = "Error disconnecting from SQLite Database!";
				errmsg += "\r\n";
				errmsg += "The specified database connection profile was not found!";
                CDadosCarregados.setPrintCommand(getErrorState(b1), -402, errmsg, "1.1087", b1.index);
				
				table.freeTable();
				return;
			}
			
			// If it is not a SQLite profile type
			String profileType = table.getString(0);
			if (!profileType.equals("")) {
				String errmsg = "Error disconnecting from SQLite Database!";
				errmsg += "\r\n";
				errmsg += "The specified database connection profile is not a SQLite native access!";
                CDadosCarregados.setPrintCommand(getErrorState(b1), -110, errmsg, "1.1088", b1.index);
				
				table.freeTable();
				return;
			}
			
			// If no database name is set
			databaseName = table.getString(1);
			if (databaseName.equals("")) {
				String errmsg = "Error disconnecting from SQLite Database!";
				errmsg += "\r\n";
				errmsg += "The specified database connection profile does not have a database name configured!";
                CDadosCarregados.setPrintCommand(getErrorState(b1), -110, errmsg, "1.1089", b1.index);
				table.freeTable();
				
				return;
			}
			
			// Detach remote database
			String errmsg = CDadosCarregados.detachDatabase(databaseName);
			if (!errmsg.equals("")) {
				String errmsg2 = "Error disconnecting from SQLite Database";
				errmsg2 += "\r\n";
				errmsg2 += errmsg;
                CDadosCarregados.setPrintCommand(getErrorState(b1), -102, errmsg2, "1.1090", b1.index);
				
				table.freeTable();
				return;
			}
				
			table.freeTable();
			
		}
		else {
	
			// If database name not specified
			if (databaseName.equals("")) {
				String errmsg = "Error disconnecting from SQLite Database";
				errmsg += "\r\n";
				errmsg += "No database name specified!";
                CDadosCarregados.setPrintCommand(getErrorState(b1), -6, errmsg, "1.1084", b1.index);
				return;
			}
			
			// Init table
			table = new SqlResultSet(CDadosCarregados.attachmentDatabase);
			
			// Example: a name of REM produces Detach Database "REM".
			String sql;

			// Build sql
			sql = "Detach Database " + quoteIdentifier(databaseName);
			
			// Execute query
			if (!table.execute(sql)) {
				String errmsg = "Error disconnecting from SQLite Database";
				errmsg += "\r\n";
				errmsg += "Error detaching database \""+databaseName+"\"!";
				errmsg += "\r\n";
				errmsg += table.errorMessage;
                CDadosCarregados.setPrintCommand(getErrorState(b1), -102, errmsg, "1.1085", b1.index);
				
				table.freeTable();
				return;
			}
			
			table.freeTable();

		}
		
		// Clear error information
        CDadosCarregados.clearPrintCommand(getErrorState(b1));
		
	}

	/**
	 * Computes a hex result over either a file or a text value and stores it in the target field.
	 * Arguments are algorithm id, source kind, text encoding flag, source expression, target
	 * field, seed and key size. Ids 1 to 5 pick CRC32, MD5, SHA-256, HMAC-SHA256 keyed by the
	 * seed, and the cipher helper that uses seed and key size. Any other id stores an empty
	 * string.
	 */
	void computeHash(final StateSnapshot b1) {
		
		CMyToken token = new CMyToken(getParameter(b1), argSeparator);
		
		int algorithmId  = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(b1)));
		int dataFrom  = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(b1)));
		// Only an evaluated value of exactly 1 selects UTF-16; 0, 2 or anything else falls back to
		// 8-bit bytes.
		int hashType  = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(b1))) == 1 ? 1 : 0;
		String sourceExpr  = evaluateString(token.GetNextToken(), getVars(b1));
		// The target field name is used raw and is not evaluated.
		String targetField  = token.GetNextToken();
		String cryptSeedParam  = evaluateString(token.GetNextToken(), getVars(b1));
		int cryptKeySize  = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(b1)));
		
		// A dataFrom of exactly 1 treats the source as a path and reads the file; every other
		// value processes the text itself.
		String result;
		
		// If the source is a path
		if (dataFrom == 1) {
			
            // Replace slashes
            String expression = sourceExpr.replace('\\', '/').replace('/', '/');
		
            // Get hash value
            if (algorithmId == 1) result = CUtil.crc32HexOfFile(expression);
            else if (algorithmId == 2) result = CUtil.md5HexOfFile(expression);
            else if (algorithmId == 3) result = CUtil.sha256HexOfFile(expression);
            else if (algorithmId == 4) result = CUtil.hmacSha256HexOfFile(expression, cryptSeedParam);
        	else if (algorithmId == 5) result = CUtil.pbkdf2HexOfFile(expression, cryptSeedParam, cryptKeySize);
            else result = "";
            
		}
		else {
        
	        // If data is unicode encoded
	        byte[] strValue;
	        // In UTF-16 mode a U+FEFF byte order mark is prepended, so the result covers the mark
	        // plus the text; even an empty source then yields the bytes of the mark alone.
	        if (hashType != 0) {
	            strValue = CUtil.toUtf16LeBytes(String.valueOf('\ufeff') + sourceExpr);
	        }
	        else {
	        	strValue = CUtil.stringToBytes(sourceExpr);
	        }
            // A null conversion result becomes an empty array, so the calls below always receive a
            // real array and a matching length.
            if (strValue == null) strValue = new byte[0]; 

            // Get hash value
            if (algorithmId == 1) result = CUtil.crc32Hex(strValue, strValue.length);
            else if (algorithmId == 2) result = CUtil.md5Hex(strValue, strValue.length);
            else if (algorithmId == 3) result = CUtil.sha256Hex(strValue, strValue.length);
            else if (algorithmId == 4) result = CUtil.hmacSha256Hex(strValue, strValue.length, cryptSeedParam);
        	else if (algorithmId == 5) result = CUtil.pbkdf2Hex(strValue, strValue.length, cryptSeedParam, cryptKeySize);
            else result = "";

		}
		
		form.SetTarget(targetField, result, true, true, getVars(b1));
		
	}
	
	/**
	 * Changes the requested screen orientation. The work is wrapped in a Refreshable and handed to
	 * CUtil.runOnUiThread with the handler, so the parameter is evaluated and
	 * setRequestedOrientation is called inside refresh, not directly by the caller.
	 */
	void setOrientation(final StateSnapshot b1) {

		CUtil.runOnUiThread(true, handler, new Refreshable() {
			
			@Override
			public void refresh() {

				// The whole parameter is the orientation expression
				String orientation = evaluateText(getParameter(b1), getVars(b1));
				// The two branches swap the meaning of the codes. When
				// CDadosCarregados.marginLeft is less than marginTop, 2 means landscape and the
				// default is portrait. Otherwise 2 means portrait and the default is landscape,
				// and 3 and 4 swap the same way. Any other number, including 0 and 1, takes the
				// final else.
				int orient = CUtil.StringToInt(orientation);
				
				// Init display control
				form.getWindowManager().getDefaultDisplay();
				
				// Mapping depends on the device's dimensions
				if (CDadosCarregados.marginLeft < CDadosCarregados.marginTop) {
					
					// If we must force it to landscape
					if (orient == 2) form.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					
					// Or force it to reverse portrait
					else if (orient == 3) form.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					
					// Or force it to reverse landscape
					else if (orient == 4) form.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					
					// Or force it to portrait
					else form.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					
				} else {
					
					// If we must force it to portrait
					if (orient == 2) form.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

					// Or force it to reverse landscape
					else if (orient == 3) form.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					
					// Or force it to reverse portrait
					else if (orient == 4) form.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					
					// Or force it to landscape
					else form.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					
				}
			}
		});
	}
	
	/**
	 * Writes the default display's width and height, then CDadosCarregados.selectedIndex and
	 * statusBarHeight, into the first four target names in that order, each converted with
	 * IntToString.
	 */
	void getScreenSize(final StateSnapshot b1) {
		
		CMyToken token = new CMyToken(getParameter(b1), argSeparator);
		String width = token.GetNextToken();
		String height = token.GetNextToken();
		String orientTarget = token.GetNextToken();
		String densScreenWidth = token.GetNextToken();
		token.GetNextToken();
		
		// Init display control
		Display display = form.getWindowManager().getDefaultDisplay();
		
	    form.SetTarget(width, CUtil.IntToString(display.getWidth()), true, false, getVars(b1));
	    form.SetTarget(height, CUtil.IntToString(display.getHeight()), true, false, getVars(b1));
	    form.SetTarget(orientTarget, CUtil.IntToString(CDadosCarregados.selectedIndex), true, false, getVars(b1));
	    form.SetTarget(densScreenWidth, CUtil.IntToString(CDadosCarregados.statusBarHeight), true, false, getVars(b1));
		
	}

	/**
	 * Reports the last touch position relative to the form's content view, scaled by
	 * form.adjustForDensity; when no touch has been recorded both targets receive 0.
	 */
	void getTouchPosition(final StateSnapshot b1)  {
		
		CMyToken token = new CMyToken(getParameter(b1), argSeparator);
		String xPos = token.GetNextToken();
		String yPos = token.GetNextToken();
		
		// If there was a touch event
		int x = 0, y = 0;
		if (CDadosCarregados.lastMotionEvent != null) {
			
			// Get absolute screen coordinates in relation to top left of screen
			x = (int)CDadosCarregados.lastMotionEvent.getRawX();
		    y = (int)CDadosCarregados.lastMotionEvent.getRawY();
			
		    // Get top left coordinates of control
		    int[] locationControl = new int[2];
			// getLocationOnScreen fills the view's top-left corner in screen pixels, the same
			// frame as getRawX and getRawY, so subtracting it gives view-relative pixels.
			form.controlList.layout.getLocationOnScreen(locationControl);
			
			// Get relative positions to control
			x -= locationControl[0];
			y -= locationControl[1];
			
			// Adjust for device density
			x = form.inverseScaleValueAt(x, 1);
			// Axis 1 is passed for x and 2 for y. Example: raw (300, 500) with the view at (0,
			// 100) gives (300, 400) before this adjustment.
			y = form.inverseScaleValueAt(y, 2);
			
		}
		
	    // Update target variables 
		form.SetTarget(xPos, CUtil.IntToString(x), true, false, getVars(b1));
		form.SetTarget(yPos, CUtil.IntToString(y), true, false, getVars(b1));

	}
	
	/**
	 * Reads the RSSI of the current Wi-Fi connection and stores the dBm value and a 0 to 5 level
	 * in the two targets.
	 */
	void getWifiSignal(final StateSnapshot b1)  {
		
		CMyToken token = new CMyToken(getParameter(b1), argSeparator);
		String signalLevelDbm = token.GetNextToken();
		String signalLevelIndex = token.GetNextToken();

		// Init wifi control
		WifiManager wifiManager;
		int signalLevel;
    	try {
			// Any exception from getting the service or its connection info, including calling
			// getRssi on a null WifiInfo, is caught below and reported as -1.
			wifiManager = (WifiManager)form.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifiManager == null)
			{
                CDadosCarregados.setPrintCommand(getErrorState(b1), -1, "Error retrieving Wifi service!", "1.1391", b1.index);
				return;
			}

	    	// Get signal strength
	    	WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	    	signalLevel = wifiInfo.getRssi();
		} catch (Exception e) {
            CDadosCarregados.setPrintCommand(getErrorState(b1), -1, "Error retrieving Wifi service information!" + "\r\n" + CUtil.describeException(e), "1.1392", b1.index);
			return;
		}

    	WifiManager.calculateSignalLevel(signalLevel, 6); 
    	
    	// Map RSSI to a level from 0 (weakest) to 5 (strongest)
    	int signalLevels;
    	// Bands: below -90 gives 0, -90 to -82 gives 1, -81 to -72 gives 2, -71 to -68 gives 3,
    	// -67 to -58 gives 4, and -57 to -1 gives 5. For example -75 gives 2 and -60 gives 4,
    	// while 0 or above counts as invalid and gives 0.
    	if (signalLevel < -90) signalLevels = 0;
    	else {
    		
    		if (signalLevel < -81) signalLevels = 1;
    		else if (signalLevel < -71) signalLevels = 2;
    		else if (signalLevel < -67) signalLevels = 3;
    		else if (signalLevel < -57) signalLevels = 4;
    		else if (signalLevel < 0) signalLevels = 5;
			// If we don't have valid RSSI
    		else  signalLevels = 0;
    		
    	}
    	
	    // Update target variables 
		form.SetTarget(signalLevelDbm, CUtil.IntToString(signalLevel), true, false, getVars(b1));
		form.SetTarget(signalLevelIndex, CUtil.IntToString(signalLevels), true, false, getVars(b1));

		// Clear error information
        CDadosCarregados.clearPrintCommand(getErrorState(b1));
        
	}
	
	/**
	 * Lists every network interface and builds parallel, separator-joined lists of MAC and IP
	 * addresses plus the interface count. Entry n of one list always belongs to the same interface
	 * as entry n of the other, because each pass appends a separator and an entry to both, even
	 * when an entry is empty.
	 */
	void getNetworkAddresses(final StateSnapshot b1)  {
		
		CMyToken token = new CMyToken(getParameter(b1), argSeparator);
		String interfaceMacAddress = token.GetNextToken();
		String interfaceIpAddress = token.GetNextToken();
		String interfaceCount = token.GetNextToken();
		String interfaceSeparatorStr = evaluateString(token.GetNextToken(), getVars(b1));
		interfaceSeparatorStr = CUtil.unescapeControlChars(interfaceSeparatorStr);
		// The separator may hold escaped control characters, which are turned into real ones; an
		// empty result falls back to a carriage return.
		if (interfaceSeparatorStr.equals("")) interfaceSeparatorStr = "\r";
		
		String macAddresses = "";
		String ipAddresses = "";
		int count = 0;
		
		 try {
			 
			 for (NetworkInterface netif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
					
					// Stays empty for an interface with no addresses. Each address is stored
					// before it is tested, so the loop stops on the first IPv4 address, and if
					// none is IPv4 the last address examined remains.
					String ipAddr = "";
					
					// Loop through available IP addresses
				    for (InetAddress inetAddress : Collections.list(netif.getInetAddresses())) { 
				    	
				    	// Get IP address as string
			    		ipAddr = inetAddress.getHostAddress();
				    	
				    	// If it is an IPV4 address
				        if (InetAddressUtils.isIPv4Address(ipAddr)) { 
				        	break;
				        }
                     }
				    
					// Get MAC Address
				    String macAddr = "";
				    try {
				    	
				    	// Any exception from reading or formatting the hardware address leaves an
				    	// empty MAC entry instead of aborting the whole listing.
				    	byte[] macBytes = netif.getHardwareAddress();
				    	macAddr = CUtil.bytesToHex(macBytes, ":");
				    	
				    }
				    catch (Exception e) {
				    	macAddr = "";
				    }

				    // If it is not the first entry
				    if (count > 0) {
				    	
				    	// Append separator to strings
				    	ipAddresses += interfaceSeparatorStr;
				    	// Example: two interfaces with separator ; give MAC text A;B and IP text
				    	// C;D, and a count of 2.
				    	macAddresses += interfaceSeparatorStr;
				    	
				    }
				    
				    // Append addresses and increment count
				    macAddresses += macAddr;
				    ipAddresses += ipAddr;
                    count += 1;
			 }
			
		 } catch (Exception e) {
             // An exception while enumerating interfaces aborts with -5 and leaves all three
             // targets unchanged.
             CDadosCarregados.setPrintCommand(getErrorState(b1), -5, "Error retrieving network interfaces list!" + "\r\n" + e.getMessage(), "1.1492", b1.index);
			return;
		 }

	    // Update target variables 
		form.SetTarget(interfaceMacAddress, macAddresses, true, true, getVars(b1));
		form.SetTarget(interfaceIpAddress, ipAddresses, true, true, getVars(b1));
		// The int count is widened and written through LongToString.
		form.SetTarget(interfaceCount, CUtil.LongToString(count), true, false, getVars(b1));

		// Clear error information
        CDadosCarregados.clearPrintCommand(getErrorState(b1));
        
	}

	/**
	 * Sends a local file to the remote side through SyncEngine.sendRemoteFile. Arguments are
	 * the SYN(...) sync number, source path, remote name, overwrite flag, error-logging flag,
	 * cancel flag and PRJ(...) project.
	 */
	void sendServerFile(final StateSnapshot b1) {

		CMyToken token = new CMyToken(getParameter(b1), argSeparator);
		String syncNumberStr = CUtil.extractEnclosed("SYN(", token.GetNextToken(), ")");
		String sourceFileName = evaluateString(token.GetNextToken(), getVars(b1));
		String remoteFileName = evaluateString(token.GetNextToken(), getVars(b1));
		int overwrite = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(b1)));
		int logErrors = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(b1)));
		int cancel = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(b1)));
		
	    // Check if we have a project specifier
        String usePrjStr = CUtil.extractEnclosed("PRJ(", token.GetNextToken(), ")");
        // Same prefix rule as the database commands: the main project gives an empty prefix,
        // another PRJ(X) gives X followed by a dot, and no PRJ argument uses
        // getSubProjectPrefix(b1).
        String projectId;

        // If we have a project specifier
        if (!usePrjStr.equals("")) {
            // If we need to use the main project
            if (usePrjStr.equals(CDadosCarregados.tempPath)) {
                projectId = "";
            }
            // Or if we need to use a sub-project
			else projectId = usePrjStr + ".";
        }
		// If we don't call from another project (nested)
        else {
        	// Use current project id
            projectId = getSubProjectPrefix(b1);
        }

        // If a filename was not specified
		if (sourceFileName.equals("")) {
			// An empty source sets error -6 without clearing the error state and without
			// contacting the remote side.
			String err = "Source file name is empty!";
            CDadosCarregados.setPrintCommand(getErrorState(b1), -6, err, "1.792", b1.index);
		}
		else {

			sourceFileName = CUtil.toForwardSlashes(sourceFileName);
			// A remote name ending in a backslash is treated as a folder and receives the source's
			// file name from File.getName. Example: source dir/a.txt and remote out\ give
			// out\a.txt.
			File sourceFile = new File(sourceFileName);
			
			// If only a remote folder was defined
			if (remoteFileName.endsWith("\\")) {
				
				// Append file name
				remoteFileName += sourceFile.getName();
			}
			
			// A new SyncEngine is built for each command, and syncNumber and cancelled are set on
			// it before the send call runs.
			SyncEngine syncEngine = new SyncEngine(form, handler);
			syncEngine.syncNumber = syncNumberStr;
			
			syncEngine.cancelled = (cancel == 1);
			if (!syncEngine.sendRemoteFile(sourceFileName, remoteFileName, overwrite, (logErrors == 1), projectId))
			{
				// On failure the engine's own code and message are reported, with its
				// errorCodeText appended to the tag after a semicolon.
				CDadosCarregados.setPrintCommand(getErrorState(b1), syncEngine.errorCode, syncEngine.errorMessage, "1.793;" + syncEngine.errorCodeText, b1.index);
			}
			else {
				// Clear any previous errors
				CDadosCarregados.clearPrintCommand(getErrorState(b1));
			}

		}

	}
	
	/**
	 * Works like sendServerFile but calls receiveRemoteFile and treats the remote name as a local
	 * path: it is normalized, and a trailing slash marks a folder.
	 */
	void receiveServerFile(final StateSnapshot b1) {

		CMyToken token = new CMyToken(getParameter(b1), argSeparator);
		String syncNumberStr = CUtil.extractEnclosed("SYN(", token.GetNextToken(), ")");
		String sourceFileName = evaluateString(token.GetNextToken(), getVars(b1));
		String remoteFileName = evaluateString(token.GetNextToken(), getVars(b1));
		int overwrite = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(b1)));
		int logErrors = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(b1)));
		int cancel = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(b1)));

	    // Check if we have a project specifier
        String usePrjStr = CUtil.extractEnclosed("PRJ(", token.GetNextToken(), ")");
        String projectId;

        // If we have a project specifier
        if (!usePrjStr.equals("")) {
            // If we need to use the main project
            if (usePrjStr.equals(CDadosCarregados.tempPath)) {
                projectId = "";
            }
            // Or if we need to use a sub-project
			else projectId = usePrjStr + ".";
        }
		// If we don't call from another project (nested)
        else {
        	// Use current project id
            projectId = getSubProjectPrefix(b1);
        }

        // If a filename was not specified
		if (sourceFileName.equals("")) {
			String err = "Source file name is empty!";
            CDadosCarregados.setPrintCommand(getErrorState(b1), -6, err, "1.794", b1.index);
		}
		else {

			// If only a local folder was defined
			remoteFileName = CUtil.toForwardSlashes(remoteFileName);
			// The file name is cut at the last backslash of the source as given, not normalized.
			// Example: source C:\in\a.txt with remote folder out/ gives out/a.txt, and a source
			// with no backslash is appended whole.
			if (remoteFileName.endsWith("/")) {

				// Get filename only, this time
				int lastSlash = sourceFileName.lastIndexOf("\\");
				
				// If we found no slashes
				if (lastSlash < 0) {
				 
					// The filename only is the whole name
					remoteFileName += sourceFileName;
				}
				else {
					
					// Append file name without path
					remoteFileName += CUtil.substringFrom(sourceFileName, lastSlash+1);
				}
				
			}
			
			SyncEngine syncEngine = new SyncEngine(form, handler);
			syncEngine.syncNumber = syncNumberStr;
			
			syncEngine.cancelled = (cancel == 1);
			if (!syncEngine.receiveRemoteFile(sourceFileName, remoteFileName, overwrite, (logErrors == 1), projectId))
			{
				CDadosCarregados.setPrintCommand(getErrorState(b1), syncEngine.errorCode, syncEngine.errorMessage, "1.795;" + syncEngine.errorCodeText, b1.index);
			}
			else {
				// Clear any previous errors
				CDadosCarregados.clearPrintCommand(getErrorState(b1));
			}

		}

	}

	/**
	 * Asks the remote side for files matching a mask through listRemoteFiles and returns the
	 * name list and the count. The engine joins names with *, and these are rejoined with the
	 * requested separator. Example: a.txt*b.txt with separator ; becomes a.txt;b.txt.
	 */
	void listServerFiles(final StateSnapshot b1) {

		CMyToken token = new CMyToken(getParameter(b1), argSeparator);
		String syncNumberStr = CUtil.extractEnclosed("SYN(", token.GetNextToken(), ")");
		String remoteFileExpr = evaluateString(token.GetNextToken(), getVars(b1));
		int listFlag = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(b1)));
		String fileListTarget = token.GetNextToken();
		String fileCountTarget = token.GetNextToken();
		// The separator is evaluated, its escaped control characters are turned into real ones,
		// and it defaults to a carriage return when empty.
		String separatorStr = token.GetNextToken();
		separatorStr = evaluateString(separatorStr, getVars(b1));
		separatorStr = CUtil.unescapeControlChars(separatorStr);
		if (separatorStr.equals("")) separatorStr = "\r";
		int cancel = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(b1)));

	    // Check if we have a project specifier
        String usePrjStr = CUtil.extractEnclosed("PRJ(", token.GetNextToken(), ")");
        String projectId;

        // If we have a project specifier
        if (!usePrjStr.equals("")) {
            // If we need to use the main project
            if (usePrjStr.equals(CDadosCarregados.tempPath)) {
                projectId = "";
            }
            // Or if we need to use a sub-project
			else projectId = usePrjStr + ".";
        }
		// If we don't call from another project (nested)
        else {
        	// Use current project id
            projectId = getSubProjectPrefix(b1);
        }

        // If a filename was not specified
		if (remoteFileExpr.equals("")) {
			// Query all files
			remoteFileExpr = "*.*";
		}
		else {

			// If only a remote folder was defined
			if (remoteFileExpr.endsWith("\\")) {
				
				// Append filemask
				remoteFileExpr += "*.*";
			}
			
		}
		
		// By this point the mask is never empty: an empty expression became *.* and a folder
		// ending in a backslash had *.* appended.
		SyncEngine so = new SyncEngine(form, handler);
		so.syncNumber = syncNumberStr;
		
		so.cancelled = (cancel == 1);
		// The holders receive the list and count from listRemoteFiles; only a listFlag of
		// exactly 1 is passed as true, and empty target names are skipped afterwards.
		StringHolder fileNamesList = new StringHolder("");
		IntHolder filesCount = new IntHolder(0);
		if (!so.listRemoteFiles(remoteFileExpr, (listFlag == 1), fileNamesList, filesCount, projectId))
		{
			CDadosCarregados.setPrintCommand(getErrorState(b1), so.errorCode, so.errorMessage, "1.796;" + so.errorCodeText, b1.index);
		}
		else {

			// Replace list separators with the requested separator
			fileNamesList.value = fileNamesList.value.replace("*", separatorStr);
			
			// Assign file list
			if (!fileListTarget.equals("")) form.SetTarget(fileListTarget, fileNamesList.value, true, true, getVars(b1));
			
			// Assign file count
			if (!fileCountTarget.equals("")) form.SetTarget(fileCountTarget, CUtil.IntToString(filesCount.value), true, false, getVars(b1));

			// Clear any previous errors
			CDadosCarregados.clearPrintCommand(getErrorState(b1));
		}

	}
	
	/**
	 * Runs checkRemoteFile for the given sync number and project and writes "1" or "0" into
	 * the target from the BoolResult it fills; on failure the target is left unchanged.
	 */
	void serverFileExists(final StateSnapshot b1) {

		CMyToken token = new CMyToken(getParameter(b1), argSeparator);
		String syncNumberStr = CUtil.extractEnclosed("SYN(", token.GetNextToken(), ")");
		String targetVar = token.GetNextToken();
		int cancel = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(b1)));

	    // Check if we have a project specifier
        String usePrjStr = CUtil.extractEnclosed("PRJ(", token.GetNextToken(), ")");
        String projectId;

        // If we have a project specifier
        if (!usePrjStr.equals("")) {
            // If we need to use the main project
            if (usePrjStr.equals(CDadosCarregados.tempPath)) {
                projectId = "";
            }
            // Or if we need to use a sub-project
			else projectId = usePrjStr + ".";
        }
		// If we don't call from another project (nested)
        else {
        	// Use current project id
            projectId = getSubProjectPrefix(b1);
        }

		SyncEngine so = new SyncEngine(form, handler);
		so.syncNumber = syncNumberStr;
		so.cancelled = (cancel == 1);

		// Starts false and is written to the target only when the remote command succeeds.
		BoolResult oldFileAttributeValid = new BoolResult(false);
		
		// Execute remote command
		if (!so.checkRemoteFile(oldFileAttributeValid, projectId))
		{
			CDadosCarregados.setPrintCommand(getErrorState(b1), so.errorCode, so.errorMessage, "1.1097;" + so.errorCodeText, b1.index);
		}
		else {

			// Retrieve and put in target variable
			form.SetTarget(targetVar, oldFileAttributeValid.value ? "1" : "0", true, false, getVars(b1));
			
			// Clear any previous errors
			CDadosCarregados.clearPrintCommand(getErrorState(b1));
		}

	}
	
	/**
	 * Queries the remote side through readRemoteFileAttributes for a full path, contents, size and timestamp
	 * and writes each to its own target. Contents and size come back separated by carriage returns
	 * and are rejoined with the requested separator, while the full path is written as returned.
	 */
	void getFileAttributes(final StateSnapshot b1) {

		CMyToken token = new CMyToken(getParameter(b1), argSeparator);
		String syncNumberStr = CUtil.extractEnclosed("SYN(", token.GetNextToken(), ")");
		String targetPath = token.GetNextToken();
		String targetContents = token.GetNextToken();
		String targetSize = token.GetNextToken();
		String targetTimestamp = token.GetNextToken();
		String separatorStr = token.GetNextToken();
		separatorStr = evaluateString(separatorStr, getVars(b1));
		separatorStr = CUtil.unescapeControlChars(separatorStr);
		if (separatorStr.equals("")) separatorStr = "\r";
		int cancel = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(b1)));

	    // Check if we have a project specifier
        String usePrjStr = CUtil.extractEnclosed("PRJ(", token.GetNextToken(), ")");
        String projectId;

        // If we have a project specifier
        if (!usePrjStr.equals("")) {
            // If we need to use the main project
            if (usePrjStr.equals(CDadosCarregados.tempPath)) {
                projectId = "";
            }
            // Or if we need to use a sub-project
			else projectId = usePrjStr + ".";
        }
		// If we don't call from another project (nested)
        else {
        	// Use current project id
            projectId = getSubProjectPrefix(b1);
        }

		SyncEngine so = new SyncEngine(form, handler);
		so.syncNumber = syncNumberStr;
		so.cancelled = (cancel == 1);

		// These holders are filled by readRemoteFileAttributes and read only when it succeeds.
		StringHolder fullPath = new StringHolder("");
		StringHolder contents = new StringHolder("");
		StringHolder fileSize = new StringHolder("");
		IntHolder timestamp = new IntHolder(0);
		
		// Execute remote command
		if (!so.readRemoteFileAttributes(fullPath, contents, fileSize, timestamp, projectId))
		{
			CDadosCarregados.setPrintCommand(getErrorState(b1), so.errorCode, so.errorMessage, "1.1098;" + so.errorCodeText, b1.index);
		}
		else {

			// If the separators are not the default
			if (!separatorStr.equals("\r")) {
				
				// Replace default separators with separator defined in call
				contents.value = contents.value.replace("\r", separatorStr);
				// The size list is rejoined the same way as contents. Example: a\rb with separator
				// ; becomes a;b, and the default carriage return skips both replacements because
				// they would change nothing.
				fileSize.value = fileSize.value.replace("\r", separatorStr);
				
			}
			

			// Retrieve and put in target variables
			form.SetTarget(targetPath, fullPath.value, true, true, getVars(b1));
			form.SetTarget(targetContents, contents.value, true, true, getVars(b1));
			form.SetTarget(targetSize, fileSize.value, true, true, getVars(b1));
			form.SetTarget(targetTimestamp, CUtil.IntToString(timestamp.value), true, false, getVars(b1));
			
			// Clear any previous errors
			CDadosCarregados.clearPrintCommand(getErrorState(b1));
		}

	}

	/*
	 * Runs two script commands that read XML: one lists the element names under the root into form
	 * targets, the other imports XML records into database tables. importXml splits its
	 * parameter on character 1 into a numbered list of action snapshots and starts importXmlNode on
	 * the first. importXmlNode parses its own fields, loads the XML, and walks the matching records,
	 * building one INSERT per record. Nested actions are reached by recursion: each level stores its
	 * current record in the shared xmlNode array so deeper levels can read ancestor values. A level
	 * without a table passes its columns up into its parent's statement through StringHolder
	 * arguments.
	 */
	/**
	 * Reads five fields in order: the XML text, an attribute flag, two target names and an output
	 * separator. The flag value 1 makes CUtil.getElementName name elements by attribute. The
	 * separator defaults to a carriage return when it evaluates to empty. A parse failure or a
	 * missing root reports an error and leaves both targets untouched.
	 */
	void listXmlElementNames(StateSnapshot argPtr)
	{
		CMyToken argToken=new CMyToken(getParameter(argPtr), argSeparator);
		String code=evaluateString(argToken.GetNextToken(), getVars(argPtr));
		String attrFlag=evaluateText(argToken.GetNextToken(), getVars(argPtr));
		boolean attribute;
		if(CUtil.StringToInt(attrFlag)==1)
		{
			attribute=true;
		}
		else
		{
			attribute=false;
		}
		
		String xPath=argToken.GetNextToken();
		String prefix=argToken.GetNextToken();
		String separator=CUtil.unescapeControlChars(evaluateString(argToken.GetNextToken(), getVars(argPtr)));
		if(separator.equals(""))
		{
			separator="\r";
		}
		
		// parseXml returns null and fills errmsg when the prepared text cannot be parsed, which is
		// reported as -1001.
		String lXMLString=CUtil.wrapXmlRoot(code);
		
		StringHolder errmsg=new StringHolder("");
		Document xmlDocument=CUtil.parseXml(lXMLString, errmsg);
		if(xmlDocument==null)
		{
			CDadosCarregados.setPrintCommand(getErrorState(argPtr), -1001, errmsg.value, "1.910", argPtr.index);
		}
		else
		{
			Element parentXmlNode=xmlDocument.getDocumentElement(); //Root
			if(parentXmlNode==null)
			{
				CDadosCarregados.setPrintCommand(getErrorState(argPtr), -1002, "Error loading root element from XML structure!", "1.911", argPtr.index);
			}
			else
			{
				// info is the number of element children and also the count written to the second
				// target. With no element children the loop is skipped, the names target gets an
				// empty string and the count target gets 0.
				int info=CUtil.countChildElements(parentXmlNode);
				String result="";
				if(info>0)
				{
					NodeList childNodes=parentXmlNode.getChildNodes();
					for(int i=0;i<childNodes.getLength();i++)
					{
						// The type check skips text, comment and other non-element children that
						// getChildNodes returns.
						if(childNodes.item(i).getNodeType()==Node.ELEMENT_NODE)
						{
							// The separator goes only between names, so children a, b and c with
							// separator ',' give a,b,c.
							if(result.equals(""))
							{
								result=CUtil.getElementName((Element)childNodes.item(i), attribute);
							}
							else
							{
								result=result+separator+CUtil.getElementName((Element)childNodes.item(i), attribute);
							}
						}
					}
				}
				
				// Names go to the first target, their count to the second
				form.SetTarget(xPath, result, true, true, getVars(argPtr));
				form.SetTarget(prefix, CUtil.IntToString(info), true, false, getVars(argPtr));
				// A successful listing clears any error state left by an earlier run of the
				// command.
				CDadosCarregados.clearPrintCommand(getErrorState(argPtr));
			}
		}
	}

	/**
	 * Each character-1-separated piece becomes one action snapshot. All of them share the caller's
	 * order value and variables. Their position in args is the action number that type 3 and 4 row
	 * columns refer to. Import always starts at action 0 on level 0, with no statement holders and
	 * argCount set to the last valid index.
	 */
	void importXml(StateSnapshot argPtr)
	{
		// Sized as separator count plus one: a parameter with two character-1 separators yields
		// three actions.
		StateSnapshot[] args = new StateSnapshot[CUtil.countChar(getParameter(argPtr), (char)1)+1];

		int count=0;
		CMyToken scriptToken=new CMyToken(getParameter(argPtr), String.valueOf((char)1));
		while(scriptToken.HasTokens())
		{
			args[count]=new StateSnapshot();
			args[count].index=getOrder(argPtr);
			args[count].label=scriptToken.GetNextToken();
			args[count].vars=getVars(argPtr);
			count++;
		}
		
		// One slot per nesting level. Slot n holds the record currently processed at level n, and
		// importXmlNode refuses levels of 10 or more.
		Element[] xmlNode=new Element[10];
		importXmlNode(args, 0, args.length-1, xmlNode, 0, false, null, null);
	}

	/**
	 * Imports one action at nesting level nLevel and returns true only when all its rows and
	 * sub-levels succeed. xmlNode carries the current record of every enclosing level. bAutoQuery
	 * is the caller's quoting mode and is replaced by the connection setting when this action has
	 * its own table. insStatement and insValues, when not null, receive the column and value text
	 * built by a level without a table.
	 */
	boolean importXmlNode(StateSnapshot[] args, int index, int argCount, Element[] xmlNode, int nLevel, boolean bAutoQuery, StringHolder insStatement, StringHolder insValues)
	{
		// The thirteen fields are consumed in this fixed order: source, XML, TBL(table), attribute
		// flag, parent path, row element, header columns, decimal separator, abort flag, trim
		// flag, replace flag, row columns, default columns.
		CMyToken argToken=new CMyToken(getParameter(args[index]), argSeparator);

		int source=CUtil.StringToInt(evaluateText(argToken.GetNextToken(), getVars(args[index])));
		String xml=evaluateString(argToken.GetNextToken(), getVars(args[index]));
		// An empty table name means this level builds no INSERT of its own and hands its columns
		// to the caller instead.
		String headerTableName=CUtil.extractEnclosed("TBL(", argToken.GetNextToken(), ")");
		boolean attribute;
		if(CUtil.StringToInt(evaluateText(argToken.GetNextToken(), getVars(args[index])))==1)
		{
			attribute=true;
		}
		else
		{
			attribute=false;
		}
		
		String parentList=argToken.GetNextToken();
		String rowList=evaluateString(argToken.GetNextToken(), getVars(args[index]));
		String headerColList=argToken.GetNextToken();
		
		// When not empty, this separator is replaced by '.' in numeric values before they go into
		// SQL.
		String decimalSeparator=CUtil.unescapeControlChars(evaluateString(argToken.GetNextToken(), getVars(args[index])));
		
		boolean abortOnError=false;
		if(CUtil.StringToInt(evaluateText(argToken.GetNextToken(), getVars(args[index])))==1)
		{
			abortOnError=true;
		}
		
		boolean trim=false;
		if(CUtil.StringToInt(evaluateText(argToken.GetNextToken(), getVars(args[index])))==1)
		{
			trim=true;
		}
		
		boolean replace=false;
		if(CUtil.StringToInt(evaluateText(argToken.GetNextToken(), getVars(args[index])))==1)
		{
			replace=true;
		}
		
		String rowColList=argToken.GetNextToken();
		String colList=argToken.GetNextToken();
		
		boolean result=false;
		
		// The limit matches the ten slots of xmlNode created in importXml. Deeper nesting
		// is reported and returns false without opening a connection.
		if(nLevel>=10)
		{
			CDadosCarregados.setPrintCommand(getErrorState(args[index]), -1, "Too many sublevels in export structure!\r\n", "1.1498", args[index].index);
		}
		else
		{
			if(nLevel>0)
			{
				// A nested level ignores its own source and XML fields and parses the text of the
				// record its parent stored in xmlNode[nLevel].
				xml=CUtil.innerXml(xmlNode[nLevel]);
			}
			else if(source==1)
			{
				// Read the XML from a file
				String normalizedPath=CUtil.toForwardSlashes(xml);
				int nBytesRead = (int)CUtil.fileLength(normalizedPath);
				// The encoding is chosen from the byte order mark: 1 for UTF-16, 3 for UTF-8, and
				// 2 when neither is found. With no mark, the whole file is read without skipping
				// anything.
				int fileType=2;
				if(CUtil.hasUnicodeBom(normalizedPath))
				{
					fileType=1;
				}
				else if(CUtil.hasUtf8Bom(normalizedPath))
				{
					fileType=3;
				}

				if(fileType==1)
				{
					// One char per two bytes, minus one for the mark: a 10-byte file gives
					// (10/2)-1 = 4 characters, read after skipping 2 bytes.
					char[] szBuffer=new char[(nBytesRead/2)-1];
					nBytesRead=(nBytesRead/2)-1;
					if(nBytesRead>0)
					{
						try
						{
							RandomAccessFile fRA=new RandomAccessFile(normalizedPath, "r");
							fRA.skipBytes(2); //Skip Unicode header		
							for(int byteCount=0;byteCount<nBytesRead;byteCount++)
							{
								// readChar reads big-endian pairs, so each value is passed through
								// swapBytes to reverse its two bytes before it is stored.
								szBuffer[byteCount]=(char)CUtil.swapBytes(fRA.readChar());
							}
							
							fRA.close();
						}
						catch(Exception ex)
						{
							CDadosCarregados.setPrintCommand(getErrorState(args[index]), -507, "Error reading source file!\r\n"+ex.getMessage(), "1.1500", args[index].index);
							return false;
						}
			
						xml=String.valueOf(szBuffer);
					}
					else
					{
						xml="";
					}
				}
				else if(fileType==3)
				{
					// The three mark bytes are skipped and left out of the buffer, so a 103-byte
					// file yields 100 bytes of UTF-8 text.
					byte[] bBuffer=new byte[nBytesRead-3];
					nBytesRead-=3;
					try
					{
						RandomAccessFile fRA=new RandomAccessFile(normalizedPath, "r");
						fRA.skipBytes(3); //Skip UTF8 BOM
						fRA.read(bBuffer, 0, nBytesRead);
						fRA.close();
					}
					catch(Exception ex)
					{
						CDadosCarregados.setPrintCommand(getErrorState(args[index]), -507, "Error reading source file!\r\n"+ex.getMessage(), "1.1980", args[index].index);
						return false;
					}
					
					String utf8Xml=CUtil.utf8BytesToString(bBuffer);
					xml=utf8Xml;
				}
				else
				{
					// The full file length is the byte count handed to bytesToString.
					byte[] bBuffer=new byte[nBytesRead];
					try
					{
						FileInputStream fis=new FileInputStream(normalizedPath);
						fis.read(bBuffer, 0, nBytesRead);
						fis.close();
					}
					catch(Exception ex)
					{
						CDadosCarregados.setPrintCommand(getErrorState(args[index]), -507, "Error reading source file!\r\n"+ex.getMessage(), "1.1501", args[index].index);
						return false;
					}
					
					String utf8Xml=CUtil.bytesToString(bBuffer, nBytesRead);
					xml=utf8Xml;
				}
			}
			else
			{
				// At level 0 with a source other than 1, the XML field itself is evaluated as the
				// XML text.
				xml=evaluateString(xml, getVars(args[index]));
			}

            String sqlQuery="";

            // A new connection is made on every call, so each nesting level loads the
            // configuration for its own table. It is disconnected on every return path once
            // loaded.
            OdbcConnection m_ODBC=new OdbcConnection();
			if(!m_ODBC.loadOdbcConfig(getSubProjectPrefix(args[index]), "", headerTableName, true))
			{
				CDadosCarregados.setPrintCommand(getErrorState(args[index]), m_ODBC.errorCode, m_ODBC.errorMessage, "1.1502", args[index].index);
			}
			else
			{
				if(!headerTableName.equals(""))
				{
					// Only the top level opens the local transaction and nested levels run inside
					// it. Every later exit at level 0 ends it through commitTransaction before
					// disconnecting, error exits included.
					if(m_ODBC.isLocal && nLevel==0)
					{
						boolean success=false;
						success=m_ODBC.beginTransaction("K_INTERNAL_XMLImportToTable");	
						if(!success)
						{
							CDadosCarregados.setPrintCommand(getErrorState(args[index]), -105, "Error begining transaction!\r\n"+m_ODBC.errorMessage, "1.1507", args[index].index);
							m_ODBC.disconnect();
							return false;
						}
					}
					// A level with a table takes its quoting mode from the connection and passes
					// it to its sub-levels. A level without one keeps the caller's mode, so the
					// text it hands upward matches the parent's statement.
					bAutoQuery=m_ODBC.useAutoQuery;
				}
				
				String lXMLString=CUtil.wrapXmlRoot(xml);
					
				StringHolder errmsg=new StringHolder("");
				Document xmlDocument=CUtil.parseXml(lXMLString, errmsg);
				
				if(xmlDocument==null)
				{
					CDadosCarregados.setPrintCommand(getErrorState(args[index]), -1001, errmsg.value, "1.1508", args[index].index);
					if(m_ODBC.isLocal && nLevel==0)
					{
						m_ODBC.commitTransaction("K_INTERNAL_XMLImportToTable");
					}
					m_ODBC.disconnect();
					return false;
				}
				else
				{
					Element nodeRoot=xmlDocument.getDocumentElement();
					if(nodeRoot==null)
					{
						CDadosCarregados.setPrintCommand(getErrorState(args[index]), -1002, "Error loading root element from XML structure!", "1.1509", args[index].index);
						if(m_ODBC.isLocal && nLevel==0)
						{
							m_ODBC.commitTransaction("K_INTERNAL_XMLImportToTable");
						}
						m_ODBC.disconnect();
						return false;
					}
					
					Element nodePlaceholder=null;
					
					// Separators for the column lists: character 4 between entries, 5 between the
					// parts of one entry, and 7 between the steps of a default column's path.
					String colSeparator=String.valueOf((char)4);
					String colItemSeparator=String.valueOf((char)5);
					String defaultSeparator=String.valueOf((char)7);
					CMyToken tokenParent=null;
					CMyToken tokenHeaderCol=null;
					CMyToken tokenRowCol=null; 
					CMyToken tokenDefCol=null;
					CMyToken tokenCol=null;  
					
					// Load top node if there is any
					if(!parentList.equals(""))
					{
						tokenParent=new CMyToken(parentList, colSeparator);
						
						// Each non-empty name moves the root one level down to its matching child.
						// A list a, b therefore makes the b child of a the new root, and a missing
						// name aborts with -1003.
						while(tokenParent.HasTokens())
						{	
							String parentName=evaluateString(tokenParent.GetNextToken(), getVars(args[index]));
							if(!parentName.equals(""))
							{
								nodePlaceholder=CUtil.findChildElement(nodeRoot, 0, parentName, attribute, false);
								if(nodePlaceholder==null)
								{
									CDadosCarregados.setPrintCommand(getErrorState(args[index]), -1003, "Parent element \""+parentName+"\"not found!", "1.1510", args[index].index);
									if(m_ODBC.isLocal && nLevel==0)
									{
										m_ODBC.commitTransaction("K_INTERNAL_XMLImportToTable");
									}
									m_ODBC.disconnect();
									return false;
								}
								nodeRoot=nodePlaceholder;
								nodePlaceholder=null;
							}
						}
					}
					nodePlaceholder=null;
					// Create a list of elements found at the root node
					int headerColsCount=CUtil.countOccurrences(headerColList, colSeparator)+1;
					String[] headerColsRootNode=new String[headerColsCount];  
					int[] headerType=new int[headerColsCount];
					int[] headerQuotes=new int[headerColsCount];
					String[] headerFields=new String[headerColsCount];
					int[] headerDecimals=new int[headerColsCount];
					String[] headerDateFormat= new String[headerColsCount];
					
					tokenHeaderCol=new CMyToken(headerColList, colSeparator);
					int nHeaderCols=0;
					String headerElement="";
					while(tokenHeaderCol.HasTokens())
					{
						headerElement=tokenHeaderCol.GetNextToken();
						if(!headerElement.equals(""))
						{
							// Each header entry has six parts: the attribute read from the record,
							// data type, quote mode, COL(...) target, maximum length and date
							// format.
							tokenCol=new CMyToken(headerElement, colItemSeparator);
							headerColsRootNode[nHeaderCols]=evaluateString(tokenCol.GetNextToken(), getVars(args[index]));
							headerType[nHeaderCols]=CUtil.StringToInt(tokenCol.GetNextToken());
							headerQuotes[nHeaderCols]=CUtil.StringToInt(tokenCol.GetNextToken());
							headerFields[nHeaderCols]=tokenCol.GetNextToken();
							headerDecimals[nHeaderCols]=CUtil.StringToInt(evaluateText(tokenCol.GetNextToken(), getVars(args[index])));
							headerDateFormat[nHeaderCols]=evaluateString(tokenCol.GetNextToken(), getVars(args[index]));
							nHeaderCols++;
						}
					}
					
					// Create the list of columns contained within ROW(...) elements
					int rowColsCount=CUtil.countOccurrences(rowColList, colSeparator)+1;
					
					int[] rowType=new int[rowColsCount];
					String[] rowElement=new String[rowColsCount];
					int[] rowLevel=new int[rowColsCount];
					int[] rowDataType=new int[rowColsCount];
					int[] rowQuotes=new int[rowColsCount];
					String[] rowFields=new String[rowColsCount];
					int[] rowDecimals=new int[rowColsCount];
					String[] rowDateFormat=new String[rowColsCount];
					
					tokenRowCol=new CMyToken(rowColList, colSeparator);
					String rowColumnDefinitions="";
					int nRowCols=0;
					while(tokenRowCol.HasTokens())
					{
						rowColumnDefinitions=tokenRowCol.GetNextToken();
						if(!rowColumnDefinitions.equals(""))
						{
							// Row entries have eight parts: kind, element name, level, data type,
							// quote mode, COL(...) target or action number, maximum length and
							// date format.
							tokenCol=new CMyToken(rowColumnDefinitions, colItemSeparator);
							rowType[nRowCols]=CUtil.StringToInt(tokenCol.GetNextToken());
							rowElement[nRowCols]=evaluateString(tokenCol.GetNextToken(), getVars(args[index]));
							rowLevel[nRowCols]=CUtil.StringToInt(evaluateText(tokenCol.GetNextToken(), getVars(args[index])));
							rowDataType[nRowCols]=CUtil.StringToInt(tokenCol.GetNextToken());
							rowQuotes[nRowCols]=CUtil.StringToInt(tokenCol.GetNextToken());
							rowFields[nRowCols]=tokenCol.GetNextToken();
							rowDecimals[nRowCols]=CUtil.StringToInt(evaluateText(tokenCol.GetNextToken(), getVars(args[index])));
							rowDateFormat[nRowCols]=evaluateString(tokenCol.GetNextToken(), getVars(args[index]));
							// Levels are written from 1 and stored from 0; a written 0 stays 0.
							if(rowLevel[nRowCols]>0)
							{
								rowLevel[nRowCols]--;
							}
							nRowCols++;
						}
					}
					
					// Create the list of columns contained within DEF(...) elements
					int defaultColsCount=CUtil.countOccurrences(colList, colSeparator)+1;
					
					int[] defColType=new int[defaultColsCount]; 
					int[] defColLevel=new int[defaultColsCount]; 
					String[] defColPath=new String[defaultColsCount]; 
					int[] defColOffset=new int[defaultColsCount]; 
					int[] defColDataType=new int[defaultColsCount]; 
					int[] defColQuotes=new int[defaultColsCount]; 
					String[] defColFields=new String[defaultColsCount]; 
					int[] defColDecimals=new int[defaultColsCount];
					String[] defColDateFormat=new String[defaultColsCount];
					
					tokenDefCol=new CMyToken(colList, colSeparator);
					String colParts="";
					int nDefCols=0;
					while(tokenDefCol.HasTokens())
					{
						colParts=tokenDefCol.GetNextToken();
						if(!colParts.equals(""))
						{
							// Default entries have nine parts: kind, table level, value or path,
							// offset, data type, quote mode, COL(...) target, maximum length and
							// date format.
							tokenCol=new CMyToken(colParts, colItemSeparator);
							defColType[nDefCols]=CUtil.StringToInt(tokenCol.GetNextToken());
							// Table levels are 1-based in the text, so 1 refers to xmlNode[0], the
							// top-level record. A written 0 becomes -1 and is rejected when the
							// column is a path column.
							defColLevel[nDefCols]=CUtil.StringToInt(tokenCol.GetNextToken())-1;
							defColPath[nDefCols]=tokenCol.GetNextToken();
							defColOffset[nDefCols]=CUtil.StringToInt(evaluateText(tokenCol.GetNextToken(), getVars(args[index])));
							defColDataType[nDefCols]=CUtil.StringToInt(tokenCol.GetNextToken());
							defColQuotes[nDefCols]=CUtil.StringToInt(tokenCol.GetNextToken());
							defColFields[nDefCols]=tokenCol.GetNextToken();
							defColDecimals[nDefCols]=CUtil.StringToInt(evaluateText(tokenCol.GetNextToken(), getVars(args[index])));
							defColDateFormat[nDefCols]=evaluateString(tokenCol.GetNextToken(), getVars(args[index]));
							// The offset is 1-based like row levels and is applied only to the
							// first step of the path.
							if(defColOffset[nDefCols]>0)
							{
								defColOffset[nDefCols]--;
							}
							nDefCols++;
						}
					}
					
					int errorCode=0;
					String currentElement="";
					String elementName="";
					// Both holders are passed to every findNextChildElement call of the
					// record loop, so the search for record n shares them with the search for
					// record n-1.
					IntHolder index1=new IntHolder(0);
					IntHolder index2=new IntHolder(0);
					String errorSection="";
					String errorMessage="";
					
					// Loop through each record in the xml (based on the HEADER area)
					if(rowList.equals(""))
					{
						nodePlaceholder=nodeRoot;
					}
					else
					{	// Get the first node within the root
						nodePlaceholder=CUtil.findNextChildElement(nodeRoot, 0, rowList, attribute, false, index1, index2);
					}
					
					int index2ForSpaces=0;
					boolean toCommit=true;
					// Record n is the n-th match of rowList under the root. The loop ends when no
					// further match is found, so no matching rows means no INSERT.
					for(int headerRow=0;nodePlaceholder!=null;headerRow++, nodePlaceholder=CUtil.findNextChildElement(nodeRoot, headerRow, rowList, attribute, false, index1, index2))
					{
						// Stored before any column is read, so sub-levels and default path columns
						// naming this level see the current record.
						xmlNode[nLevel]=nodePlaceholder;
						String sqlStatement;
						String sqlValueSection;
						// Build the INSERT INTO statement for the header table
						if(!headerTableName.equals(""))
						{
							// Local connections other than SQLite also set M_SYN to 'N' on every
							// inserted row. Auto-query mode puts table and column names in double
							// quotes. Or Replace is used only on local connections with the
							// replace flag.
							if(m_ODBC.isLocal && m_ODBC.connectionType!=CDadosCarregados.DbDriver.SQLITE)
							{
								if(bAutoQuery)
								{
									if(replace)
									{
										sqlStatement="Insert Or Replace Into "+m_ODBC.tablePrefix+"\""+headerTableName+"\"(M_SYN,";
									}
									else
									{
										sqlStatement="Insert Into "+m_ODBC.tablePrefix+"\""+headerTableName+"\"(M_SYN,";
									}  
								}
								else
								{
									if(replace)
									{
										sqlStatement="Insert Or Replace Into "+m_ODBC.tablePrefix+headerTableName+"(M_SYN,";
									}
									else
									{
										sqlStatement="Insert Into "+m_ODBC.tablePrefix+headerTableName+"(M_SYN,";
									}  
								}
								sqlValueSection="Values('N',";
							}
							else
							{
								if(bAutoQuery)
								{
									if(m_ODBC.isLocal && replace)
									{
										sqlStatement="Insert Or Replace Into "+m_ODBC.tablePrefix+"\""+headerTableName+"\"(";
									}
									else
									{
										sqlStatement="Insert Into "+m_ODBC.tablePrefix+"\""+headerTableName+"\"(";
									}  
								}
								else
								{
									if(m_ODBC.isLocal && replace)
									{
										sqlStatement="Insert Or Replace Into "+m_ODBC.tablePrefix+headerTableName+"(";
									}
									else
									{
										sqlStatement="Insert Into "+m_ODBC.tablePrefix+headerTableName+"(";
									}  
								}
								sqlValueSection="Values(";
							}
						}
						else
						{
							sqlStatement="";
							sqlValueSection="";
						}
						
						// Loop through the root columns
						for(int i=0;i<nHeaderCols;i++)
						{
							String headerValue="";
							if(!headerColsRootNode[i].equals(""))
							{
								elementName=CUtil.extractEnclosed("COL(", headerFields[i], ")");
								if(!elementName.equals(""))
								{
									Attr aux=CUtil.findAttribute(nodePlaceholder, headerColsRootNode[i]);
									if(aux!=null)
									{
										headerValue=CUtil.attributeValue(aux);
									}
									
									// Type 1 is text: optionally trimmed, then cut to its first
									// headerDecimals characters when that number is positive.
									if(headerType[i]==1)
									{
										if(trim)
										{
											headerValue=CUtil.trimBoth(headerValue);
										}
										if(headerDecimals[i]>0)
										{
											headerValue=CUtil.left(headerValue, headerDecimals[i]);
										}
									}
									else if(headerType[i]==2)  // Number
									{
										// Type 2 is numeric: an absent or empty attribute becomes
										// 0, and with decimal separator ',' the value 3,5 becomes
										// 3.5.
										if(headerValue.equals(""))
										{
											headerValue="0";
										}
										else if(!decimalSeparator.equals(""))
										{
											headerValue=headerValue.replace(decimalSeparator, ".");
										}
									}
									else if(headerType[i]==3)
									{
										// Types 3, 4 and 5 reformat a date, time or date-time with
										// the given format when one is set, then cut it to the
										// maximum length.
										if(!headerDateFormat[i].equals(""))
										{
											headerValue=CUtil.formatDate(headerValue, headerDateFormat[i]);
										}
										if(headerDecimals[i]>0)
										{
											headerValue=CUtil.left(headerValue, headerDecimals[i]);
										}
									}
									else if(headerType[i]==4)
									{
										if(!headerDateFormat[i].equals(""))
										{
											headerValue=CUtil.formatTime(headerValue, headerDateFormat[i]);
										}
										if(headerDecimals[i]>0)
										{
											headerValue=CUtil.left(headerValue, headerDecimals[i]);
										}
									}
									else if(headerType[i]==5)
									{
										if(!headerDateFormat[i].equals(""))
										{
											headerValue=CUtil.formatDateTime(headerValue, headerDateFormat[i]);
										}
										if(headerDecimals[i]>0)
										{
											headerValue=CUtil.left(headerValue, headerDecimals[i]);
										}
									}
									
									currentElement=headerValue.replace("'","''");
									if(bAutoQuery)
									{
										sqlStatement=sqlStatement+"\""+elementName+"\",";
									}
									else
									{
										sqlStatement=sqlStatement+elementName+",";
									}
									
									// Quote modes 2 and 3 leave numeric literals and NULL bare;
									// any other mode always wraps the value in quotes.
									if(headerQuotes[i]==2 || headerQuotes[i]==3)
									{
										sqlValueSection=sqlValueSection+unquotedSqlValue(currentElement)+",";
									}
									else
									{
										sqlValueSection=sqlValueSection+"'"+currentElement+"',";
									}  
									continue;
								}
							}
							currentElement="";
						}
						
						// Loop through the row columns
						Element childNode=null;
						for(int j=0;j<nRowCols;j++)
						{
							// Type 1 takes the text of the child that findChildElement finds with
							// this entry's level and name; a missing child gives an empty value.
							if(rowType[j]==1)
							{
								childNode=CUtil.findChildElement(nodePlaceholder, rowLevel[j], rowElement[j], attribute, false);
								currentElement="";
								if(childNode!=null)
								{
									elementName=CUtil.extractEnclosed("COL(", rowFields[j], ")");
									if(!elementName.equals(""))
									{
										currentElement=CUtil.innerXml(childNode);
									}
								}
							}          
							else if(rowType[j]==2)
							{
								currentElement="";
								if(childNode!=null)
								{
									elementName=CUtil.extractEnclosed("COL(", rowFields[j], ")");
									
									if(!elementName.equals(""))
									{
										Attr aux=CUtil.findAttribute(childNode, rowElement[j]);
										
										if(aux!=null)
										{
											currentElement=CUtil.attributeValue(aux);
										}
									}
									else
									{
										currentElement="";
									}
								}
								else
								{
									currentElement="";
								}
							}
							else if(rowType[j]==3)
							{
								// Type 3 runs the action numbered in the fields part as a separate
								// nested import with its own table. An empty element name hands it
								// the current record itself.
								if(rowElement[j].equals(""))
								{
									childNode=nodePlaceholder;
								}
								else
								{
									childNode=CUtil.findChildElement(nodePlaceholder, rowLevel[j], rowElement[j], attribute, false);
								}
								
								if(childNode!=null)
								{
									xmlNode[nLevel+1]=childNode;
									// Action numbers are 1-based: a fields part of 3 runs args[2],
									// and the number must lie between 1 and argCount+1.
									index2ForSpaces=CUtil.StringToInt(rowFields[j])-1;
									if(index2ForSpaces<0 || index2ForSpaces>argCount)
									{
										CDadosCarregados.setPrintCommand(getErrorState(args[index]), -1, "Error parsing action!\r\nAction index "+currentElement+" out of bounds."+errorMessage, "1.1511", args[index].index);
										if(m_ODBC.isLocal && nLevel==0)
										{
											m_ODBC.commitTransaction("K_INTERNAL_XMLImportToTable");
										}
										m_ODBC.disconnect();
										return false;
									}
									// No holders are passed, so this sub-level's columns never
									// join the current statement. Its failure still ends this
									// level.
									if(!importXmlNode(args, index2ForSpaces, argCount, xmlNode, nLevel+1, bAutoQuery, null, null))
									{
										if(m_ODBC.isLocal && nLevel==0)
										{
											m_ODBC.commitTransaction("K_INTERNAL_XMLImportToTable");
										}
										m_ODBC.disconnect();
										return false;
									}
								}
							}
							else if(rowType[j]==4)
							{
								// Type 4 also recurses, but it passes copies of the statement
								// built so far. A sub-level without a table appends its columns
								// and values to them, and the extended text then replaces this
								// record's statement.
								childNode=CUtil.findChildElement(nodePlaceholder, rowLevel[j], rowElement[j], attribute, false);
								
								if(childNode!=null)
								{
									xmlNode[nLevel+1]=childNode;
									index2ForSpaces=CUtil.StringToInt(rowFields[j])-1;
									if(index2ForSpaces<0 || index2ForSpaces>argCount)
									{
										CDadosCarregados.setPrintCommand(getErrorState(args[index]), -1, "Error parsing action!\r\nAction index "+currentElement+" out of bounds."+errorMessage, "1.1516", args[index].index);
										if(m_ODBC.isLocal && nLevel==0)
										{
											m_ODBC.commitTransaction("K_INTERNAL_XMLImportToTable");
										}
										m_ODBC.disconnect();
										return false;
									}
									// The sub-level appends its columns and values to this statement
									StringHolder locStatement=new StringHolder(sqlStatement);
									StringHolder locValues=new StringHolder(sqlValueSection);
									if(!importXmlNode(args, index2ForSpaces, argCount, xmlNode, nLevel+1, bAutoQuery, locStatement, locValues))
									{
										if(m_ODBC.isLocal && nLevel==0)
										{
											m_ODBC.commitTransaction("K_INTERNAL_XMLImportToTable");
										}
										m_ODBC.disconnect();
										return false;
									}
									sqlStatement=locStatement.value;
									sqlValueSection=locValues.value;
								}        
							}
							else if(rowType[j]==5)
							{
								// Type 5 takes the text of the record node itself.
								currentElement="";
								elementName=CUtil.extractEnclosed("COL(", rowFields[j], ")");
								
								if(nodePlaceholder!=null)
								{
									currentElement=CUtil.innerXml(nodePlaceholder);
								}
							}
							
							// Types 3 and 4 never add a column here. The other kinds are converted
							// by data type just as header columns are, then appended.
							if((rowType[j]==1 || rowType[j]==2 || rowType[j]==5) && !elementName.equals(""))
							{
								if(rowDataType[j]==1)
								{
									if(trim)
									{
										currentElement=CUtil.trimBoth(currentElement);
									}
									if(rowDecimals[j]>0)
									{
										currentElement=CUtil.left(currentElement, rowDecimals[j]);
									}
								}
								else if(rowDataType[j]==2)  // Number
								{
									// An empty numeric value becomes 0 so the statement still
									// carries a literal for the column.
									if(currentElement.equals(""))
									{
										currentElement="0";
									}
									else if(!decimalSeparator.equals(""))
									{
										currentElement=currentElement.replace(decimalSeparator, ".");
									}
								}
								else if(rowDataType[j]==3)
								{
									if(!rowDateFormat[j].equals(""))
									{
										currentElement=CUtil.formatDate(currentElement, rowDateFormat[j]);
									}
									if(rowDecimals[j]>0)
									{
										currentElement=CUtil.left(currentElement, rowDecimals[j]);
									}
								}
								else if(rowDataType[j]==4)
								{
									if(!rowDateFormat[j].equals(""))
									{
										currentElement=CUtil.formatTime(currentElement, rowDateFormat[j]);
									}
									if(rowDecimals[j]>0)
									{
										currentElement=CUtil.left(currentElement, rowDecimals[j]);
									}
								}
								else if(rowDataType[j]==5)
								{
									if(!rowDateFormat[j].equals(""))
									{
										currentElement=CUtil.formatDateTime(currentElement, rowDateFormat[j]);
									}
									if(rowDecimals[j]>0)
									{
										currentElement=CUtil.left(currentElement, rowDecimals[j]);
									}
								}
								currentElement=currentElement.replace("'", "''");
								
								if(bAutoQuery)
								{
									sqlStatement=sqlStatement+"\""+elementName+"\",";
								}
								else
								{
									sqlStatement=sqlStatement+elementName+",";
								}  
								
								if(rowQuotes[j]==2 || rowQuotes[j]==3)
								{
									sqlValueSection=sqlValueSection+unquotedSqlValue(currentElement)+",";
								}
								else
								{
									sqlValueSection=sqlValueSection+"'"+currentElement+"',";
								}  
							}
						}
						
						// Loop through default columns list
						for(int k=0;k<nDefCols;k++)
						{
							// Default columns add values that do not come from this record's own
							// elements. Type 1 evaluates its expression; type 2 follows a path
							// from the record of this or an enclosing level.
							if(defColType[k]==1)  // Default value
							{
								if(defColDataType[k]==2)  // Number
								{
									currentElement=evaluateText(defColPath[k], getVars(args[index]));
								}
								else
								{
									currentElement=evaluateString(defColPath[k], getVars(args[index]));
								}
							}
							else if(defColType[k]==2)  // xpath
							{
								// The level must name this level or an enclosing one, since only
								// xmlNode[0] to xmlNode[nLevel] hold records of the current
								// branch.
								if(defColLevel[k]<0 || defColLevel[k]>nLevel)
								{
									CDadosCarregados.setPrintCommand(getErrorState(args[index]), -1, "Error parsing default element!\r\nTable index "+CUtil.IntToString(defColLevel[k])+" out of bounds."+errorMessage, "1.1517", args[index].index);
									if(m_ODBC.isLocal && nLevel==0)
									{
										m_ODBC.commitTransaction("K_INTERNAL_XMLImportToTable");
									}
									m_ODBC.disconnect();
									return false;
								}
								
								Element defNode=xmlNode[defColLevel[k]];
								int offset=defColOffset[k]; 
								// Each step, separated by character 7, descends one child. A
								// missing step ends the walk and gives an empty value, and only
								// the first step uses the stored offset.
								CMyToken tokenPath=new CMyToken(defColPath[k], defaultSeparator);
								
								while(tokenPath.HasTokens())
								{	
									String pathElement=evaluateString(tokenPath.GetNextToken(), getVars(args[index]));
									if(!pathElement.equals(""))
									{
										defNode=CUtil.findChildElement(defNode, offset, pathElement, attribute, false);
										if(defNode==null)
										{
											break;
										}
									}
									offset=0; 
								}
								
								if(defNode!=null)
								{
									currentElement=CUtil.innerXml(defNode);
								}
								else
								{
									currentElement="";
								}
							}
							
							elementName=CUtil.extractEnclosed("COL(", defColFields[k], ")");
								
							if(!elementName.equals(""))
							{
								if(defColDataType[k]==1)
								{
									if(trim)
									{
										currentElement=CUtil.trimBoth(currentElement);
									}
									if(defColDecimals[k]>0)
									{
										currentElement=CUtil.left(currentElement, defColDecimals[k]);
									}
								}
								else if(defColDataType[k]==2)  // Number
								{
									if(currentElement.equals(""))
									{
										currentElement="0";
									}
									else if(!decimalSeparator.equals(""))
									{
										currentElement=currentElement.replace(decimalSeparator, ".");
									}
								}
								else if(defColDataType[k]==3)
								{
									if(!defColDateFormat[k].equals(""))
									{
										currentElement=CUtil.formatDate(currentElement, defColDateFormat[k]);
									}
									if(defColDecimals[k]>0)
									{
										currentElement=CUtil.left(currentElement, defColDecimals[k]);
									}
								}
								else if(defColDataType[k]==4)
								{
									if(!defColDateFormat[k].equals(""))
									{
										currentElement=CUtil.formatTime(currentElement, defColDateFormat[k]);
									}
									if(defColDecimals[k]>0)
									{
										currentElement=CUtil.left(currentElement, defColDecimals[k]);
									}
								}
								else if(defColDataType[k]==5)
								{
									if(!defColDateFormat[k].equals(""))
									{
										currentElement=CUtil.formatDateTime(currentElement, defColDateFormat[k]);
									}
									if(defColDecimals[k]>0)
									{
										currentElement=CUtil.left(currentElement, defColDecimals[k]);
									}
								}
								currentElement=currentElement.replace("'", "''");
								
								if(bAutoQuery)
								{
									sqlStatement=sqlStatement+"\""+elementName+"\",";
								}
								else
								{
									sqlStatement=sqlStatement+elementName+",";
								}
								
								// Under quote modes 2 and 3, type 1 expression results go in bare
								// exactly as evaluated, while path values pass through
								// unquotedSqlValue first.
								if(defColQuotes[k]==2 || defColQuotes[k]==3)
								{
									if(defColType[k]==2)
									{
										sqlValueSection=sqlValueSection+unquotedSqlValue(currentElement)+",";
									}
									else
									{
										sqlValueSection=sqlValueSection+currentElement+",";
									}
								}
								else
								{
									sqlValueSection=sqlValueSection+"'"+currentElement+"',";
								}  
							}
						}
						
						// Now add the record to the table (or insert statement depending on importSource)
						if(!headerTableName.equals(""))
						{
							// Both parts end with a comma, which is dropped before the closing
							// parenthesis: Insert Into T(A,B, and Values('x',1, give Insert Into
							// T(A,B) Values('x',1).
							sqlQuery=CUtil.left(sqlStatement, sqlStatement.length()-1)+") "+CUtil.left(sqlValueSection, sqlValueSection.length()-1)+")";
							toCommit=m_ODBC.executeQuery(sqlQuery);
	
							if(!toCommit)
							{
								// With abortOnError the first failed row ends the import.
								// Otherwise the failure is recorded and the remaining rows are
								// still inserted; the last error code and all collected messages
								// are reported at the end.
								if(abortOnError)
								{
									CDadosCarregados.setPrintCommand(getErrorState(args[index]), m_ODBC.errorCode, "Error inserting record into database!\r\n"+m_ODBC.errorMessage+"\r\n"+sqlQuery, "1.1518", args[index].index);
									if(m_ODBC.isLocal && nLevel==0)
									{
										m_ODBC.commitTransaction("K_INTERNAL_XMLImportToTable");
									}
									m_ODBC.disconnect();
									return false;
								}
								else
								{
									errorCode=m_ODBC.errorCode;
									errorMessage=errorMessage+"Error inserting record into database!\r\n"+m_ODBC.errorMessage+"\r\n"+sqlQuery+"\r\n\r\n";
									errorSection="1.1519";
								}
							}  
						}
						else
						{
							// Without a table, this level's column and value text is appended to
							// the caller's holders, once per record.
							if(insStatement!=null)
							{
								insStatement.value=insStatement.value+sqlStatement;
							}
							if(insValues!=null)
							{
								insValues.value=insValues.value+sqlValueSection;
							}
						}
						
						if(rowList.equals(""))
						{
							break;
						}
					}
					
					// Commits the transaction opened at the top level; a failed commit is reported
					// as -106.
					if(m_ODBC.isLocal && nLevel==0)
					{
						boolean success=false;
						success=m_ODBC.commitTransaction("K_INTERNAL_XMLImportToTable");
						if(!success)
						{
							CDadosCarregados.setPrintCommand(getErrorState(args[index]), -106, "Error commiting transaction!\r\n"+m_ODBC.errorMessage+"\r\n"+sqlQuery, "1.1522", args[index].index);
							m_ODBC.disconnect();
							return false;
						}
					}
					
					m_ODBC.disconnect();
					
					// Row errors collected without abortOnError make the call return false even
					// though the commit succeeded.
					if(errorCode==0)
					{
						CDadosCarregados.clearPrintCommand(getErrorState(args[index]));
						return true;
					}
					
					CDadosCarregados.setPrintCommand(getErrorState(args[index]), errorCode, errorMessage, errorSection, args[index].index);
					return false;
				}
			}
		}
		
		// Reached only when the level limit is hit or the configuration fails to load, so the
		// value returned here is always false.
		return result;
	}

	// Values read from the XML are written without quotes only when they are numeric literals or NULL
	private static String unquotedSqlValue(String value)
	{
		String v=value.trim();
		// Matches an optional sign, digits with an optional fraction or a fraction with a leading
		// dot, and an optional exponent. So 12, -3.5, .5, 7. and 1e-3 stay bare, while 12a is
		// quoted.
		if(v.matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?") || v.equalsIgnoreCase("null"))
		{
			// The untrimmed value is returned, so surrounding spaces reach the SQL text unchanged.
			return value;
		}
		return "'"+value+"'";
	}

    /*
     * Runs script commands that encrypt or decrypt files and strings, produce or check signatures,
     * convert image files between formats and read image dimensions. Each handler splits the command
     * parameter on argSeparator with CMyToken and evaluates the tokens against the command's
     * variables. It then does the work through NativeDCipher, SignatureGenerator, BitmapFactory or
     * CUtil and hands any result to form.SetTarget. Every exit path records the outcome in the
     * command's error state: clearPrintCommand on success, or setPrintCommand with a negative code, a
     * message, an identifier and the command origin on failure. Tokens are consumed strictly in order,
     * so each positional token, even an ignored one, must be read before the next.
     */
    // ENCRYPT "modo,senha,utf16,origem,destino,perfil"
    void handleEncryptCommand(StateSnapshot command) {
        // Tokens are read in the order of the parameter list. The key has escape sequences
        // replaced before evaluation. destino is left unevaluated here because in buffer mode it
        // names the target that receives the result; only in file mode is it evaluated as a path.
        CMyToken tok = new CMyToken(getParameter(command), argSeparator);
        // Only an operation of 1 selects file mode; any other value takes the in-memory buffer
        // path.
        int operation = CUtil.StringToInt( evaluateText(tok.GetNextToken(), getVars(command)) );
        String chave = evaluateString( CUtil.decode( tok.GetNextToken(), CDadosCarregados.userName, true), getVars(command));
        boolean source_is_utf16 = CUtil.StringToInt( evaluateText(tok.GetNextToken(), getVars(command)) ) == 1;
        String origem = evaluateString( tok.GetNextToken(), getVars(command));
        String destino = tok.GetNextToken();

        // Keys formed from reservedKeyPrefix plus a suffix do not encrypt at all. They select
        // signature helpers and return before the profile token is read or the key is trimmed, so
        // operation has no effect for them.
        if (chave.equals(CDadosCarregados.reservedKeyPrefix + ".1")) {
            CDadosCarregados.clearPrintCommand(getErrorState(command));
            // Suffix .1 stores the signature that signData makes of origem into the target
            // named by the raw destino token.
            form.SetTarget(destino,ActionExecutor.signData(origem ),
                    true, true, getVars(command));
            return;
        } else if (chave.equals(CDadosCarregados.reservedKeyPrefix + ".2")) {
            // Suffix .2 evaluates destino as a value rather than a target name and passes it with
            // origem to verifySignature; a false result is reported as code -1.
            boolean result = ActionExecutor.verifySignature(origem, evaluateString(destino, getVars(command)));
            if (result) {
                CDadosCarregados.clearPrintCommand(getErrorState(command));
                return;
            } else {
                CDadosCarregados.setPrintCommand(getErrorState(command),-1, "Error signing document!","0",command.index);
                return;
            }
        } else if (chave.equals(CDadosCarregados.reservedKeyPrefix + ".3")) {
            // Suffix .3 packs its arguments into origem as fields split by a backspace character.
            // Field 0 is a path passed through toForwardSlashes, and fields 1 and 2 go to the constructor.
            // Fields 3 to 5 and the integer field 6 go to generate, so a\bb\bc\bd\be\bf\b2 gives
            // generate(d, e, f, 2, errorMsg).
            SignatureGenerator rsa = new SignatureGenerator(CDadosCarregados.appContext,
                            CUtil.toForwardSlashes(CUtil.getField( origem, 0, '\b')),
                            CUtil.getField( origem, 1, '\b'),
                            CUtil.getField( origem, 2, '\b'));

            StringHolder errorMsg = new StringHolder("");
            String s;
            s = rsa.generate(
                    CUtil.getField( origem, 3, '\b'),
                    CUtil.getField( origem, 4, '\b'),
                    CUtil.getField( origem, 5, '\b'),
                    CUtil.StringToInt(CUtil.getField( origem, 6, '\b')),
                    errorMsg);
            // An empty string from generate is treated as failure, and the message reported is
            // whatever errorMsg holds after the call.
            if (!s.equals("")) {
                CDadosCarregados.clearPrintCommand(getErrorState(command));
                form.SetTarget(destino, s, true, true, getVars(command));
                return;
            } else {
                CDadosCarregados.setPrintCommand (getErrorState(command), -1,
                        errorMsg.value, "1.1825", command.index);
                return;
            }
        } else if (chave.equals(CDadosCarregados.reservedKeyPrefix + ".4")) {
            // Suffix .4 builds the generator with empty arguments only to read the country code;
            // an empty code falls back to PT.
            SignatureGenerator rsa = new SignatureGenerator(CDadosCarregados.appContext,"","","");
            String s = rsa.getCountryCode();
            if (s.equals("")) {
                s = "PT";
            }
            CDadosCarregados.clearPrintCommand(getErrorState(command));
            form.SetTarget(destino, s, true, true, getVars(command));
            return;
        }

        // In file mode both paths pass through toForwardSlashes, and destino is evaluated first because
        // here it is a file path rather than a target name.
        if (operation == 1) {
            origem = CUtil.toForwardSlashes(origem);
            destino = CUtil.toForwardSlashes(evaluateString( destino, getVars(command)));
        }

        // The profile flag is the last token and is read only after the reserved-key branches have
        // returned.
        boolean usar_perfil = CUtil.StringToInt( evaluateText(tok.GetNextToken(), getVars(command)) ) == 1;

        // chave de exemplo; configurar com a chave real do cifrador
        int[] nKey = new int[] {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
        int nErrorCode = 0;
        // Keys longer than 32 characters keep only their first 32, so a 40-character key loses its
        // last 8.
        if (chave.length() > 32)
            chave = CUtil.left(chave, 32);

        StringHolder sDataHora = new StringHolder("");
        StringHolder sMilissegundos = new StringHolder("");
        // The current date-time and milliseconds give both temporary names the same suffix within
        // one call: Temp_ for the new output and Temp2_ for the displaced original.
        CUtil.getNowWithMillis(sDataHora, sMilissegundos);
        String arquivo_usarPressionado = CUtil.toForwardSlashes(CDadosCarregados.tempDir + "\\" + "Temp_" + sDataHora.value + sMilissegundos.value);
        String arquivoAntigo = CUtil.toForwardSlashes(CDadosCarregados.tempDir + "\\" + "Temp2_" + sDataHora.value + sMilissegundos.value);

        // When source and destination differ, the cipher writes directly. When they are the same,
        // output goes to the Temp_ file and is swapped in by renames, so the source is not
        // overwritten while it is being read.
        if (operation == 1) {
            // Verifica se arquivo origem = destino
            if (!origem.equals(destino)) {
                nErrorCode = NativeDCipher.EncryptFile(origem, destino, chave, nKey, usar_perfil, true);
            } else {
                nErrorCode = NativeDCipher.EncryptFile(origem, arquivo_usarPressionado, chave, nKey, usar_perfil, true);
                if (nErrorCode == 0) {
                    File f3 = new File(origem);
                    File f4 = new File(arquivo_usarPressionado);
                    File f5 = new File(arquivoAntigo);
                    boolean b;
                    // The original is moved aside to Temp2_ first so that it still exists if the
                    // new file cannot take its name.
                    b = f3.renameTo(f5);
                    if (!b) {
                        CDadosCarregados.setPrintCommand(getErrorState(command),-514,
                                "Error encrypting file!\r\nUnable to move " + "\"" + origem + "\" to \"" + arquivoAntigo + "\"!","1.1022", command.index);
                        return;
                    }
                    // If the encrypted file cannot take the original name, the original is moved
                    // back. The message then says whether that restore worked or whether the
                    // original is left under the Temp2_ name.
                    b = f4.renameTo(f3);
                    if (!b) {
                        b = f5.renameTo(f3);
                        if (!b) {
                            CDadosCarregados.setPrintCommand(getErrorState(command),-514,
                                    "Error encrypting file!\r\nUnable to move " + "\"" + arquivo_usarPressionado + "\" to \"" + origem + "\"!\r\nThe original file was renamed to \"" +
                                            arquivoAntigo + "\".","1.1023", command.index);
                            return;
                        } else {
                            CDadosCarregados.setPrintCommand(getErrorState(command),-514,
                                    "Error encrypting file!\r\nUnable to move " + "\"" + arquivo_usarPressionado + "\" to \"" + origem + "\"!","1.1024", command.index);
                            return;
                        }
                    }
                    // Deleting the displaced original is the last step; a failure here is reported
                    // as -513 even though the source path already holds the encrypted output.
                    b = f5.delete();
                    if (!b) {
                        CDadosCarregados.setPrintCommand(getErrorState(command),-513,
                                "Error encrypting file!\r\nError deleting temporary source file \"" + arquivoAntigo + "\"!","1.1025", command.index);
                        return;
                    }
                }
            }
            // Cipher codes map to status codes: 1 to -503, 2 to -508 and 8 to -5, while 3, 4, 7, 9
            // and any unlisted code map to -1, each with its own message identifier. A zero code,
            // including after a completed swap, clears the status.
            if (nErrorCode == 0) {
                CDadosCarregados.clearPrintCommand(getErrorState(command));
            } else if (nErrorCode == 1) {
                CDadosCarregados.setPrintCommand(getErrorState(command),-503,"Error encrypting file!\r\nCan't open the source file!","1.1026", command.index);
                return;
            } else if (nErrorCode == 2) {
                CDadosCarregados.setPrintCommand(getErrorState(command),-508,"Error encrypting file!\r\nCan't create the new file!","1.1027", command.index);
                return;
            } else if (nErrorCode == 3) {
                CDadosCarregados.setPrintCommand(getErrorState(command),-1,"Error encrypting file!\r\nCan't encrypt the file (must be normal file)!","1.1028", command.index);
                return;
            }  else if (nErrorCode == 4) {
                CDadosCarregados.setPrintCommand(getErrorState(command),-1,"Error encrypting file!\r\nCan't decrypt the file (must be encrypted file)!","1.1029", command.index);
                return;
            } else if (nErrorCode == 7) {
                CDadosCarregados.setPrintCommand(getErrorState(command),-1,"Error encrypting file!\r\nError in encryption/decryption process!","1.1030", command.index);
                return;
            } else if (nErrorCode == 8) {
                CDadosCarregados.setPrintCommand(getErrorState(command),-5,"Error encrypting file!\r\nError allocating memory to buffers!","1.1031", command.index);
                return;
            } else if (nErrorCode == 9) {
                CDadosCarregados.setPrintCommand(getErrorState(command),-1,"Error encrypting file!\r\nUser signature doesn't match!","1.1032", command.index);
                return;
            } else {
                CDadosCarregados.setPrintCommand(getErrorState(command),-1,"Error encrypting file!","1.1033", command.index);
                return;
            }
        } else {
            byte dwOut[];
            byte[] bySource;
            int[] nDestSize = new int[1];
            int nBytesRead = 0;
            // In UTF-16 mode a U+FEFF mark is prepended so that decryption can tell the text was
            // encoded as UTF-16; nBytesRead is the byte length after encoding, mark included.
            if (source_is_utf16) {
                bySource = CUtil.toUtf16LeBytes(
                        String.valueOf('\uFEFF') + origem);
                nBytesRead = bySource.length;
            } else {
                bySource = CUtil.stringToBytes(origem);
                nBytesRead = bySource.length;
            }
            // Output capacity is the input length plus 50, tripled when the profile is used: for a
            // 10-byte input that is 60 bytes, or 180 with the profile.
            if (usar_perfil)
                dwOut = new byte[(nBytesRead + 50) * 3];
            else
                dwOut = new byte[nBytesRead + 50];

            // nDestSize is a one-element array so the native call can return how many bytes of
            // dwOut hold output; only that many bytes are converted below.
            nErrorCode = NativeDCipher.EncryptToFileOrBuffer(
                    bySource, nBytesRead, chave, nKey, null, dwOut, nDestSize,
                    usar_perfil, true);
            // Buffer failures use the same code mapping as file mode but with their own messages
            // and identifiers.
            if (nErrorCode != 0) {
                if (nErrorCode == 1) {
                    CDadosCarregados.setPrintCommand(getErrorState(command),-503,"Error encrypting buffer!\r\nCan't open the source file!","1.1034", command.index);
                    return;
                } else if (nErrorCode == 2) {
                    CDadosCarregados.setPrintCommand(getErrorState(command),-508,"Error encrypting buffer!\r\nCan't create the new file!","1.1035", command.index);
                    return;
                } else if (nErrorCode == 3) {
                    CDadosCarregados.setPrintCommand(getErrorState(command),-1,"Error encrypting buffer!\r\nCan't encrypt the file (must be normal file)!","1.1036", command.index);
                    return;
                }  else if (nErrorCode == 4) {
                    CDadosCarregados.setPrintCommand(getErrorState(command),-1,"Error encrypting buffer!\r\nCan't decrypt the file (must be encrypted file)!","1.1037", command.index);
                    return;
                } else if (nErrorCode == 7) {
                    CDadosCarregados.setPrintCommand(getErrorState(command),-1,"Error encrypting buffer!\r\nError in encryption/decryption process!","1.1038", command.index);
                    return;
                } else if (nErrorCode == 8) {
                    CDadosCarregados.setPrintCommand(getErrorState(command),-5,"Error encrypting buffer!\r\nError allocating memory to buffers!","1.1039", command.index);
                    return;
                } else if (nErrorCode == 9) {
                    CDadosCarregados.setPrintCommand(getErrorState(command),-1,"Error encrypting buffer!\r\nUser signature doesn't match!","1.1040", command.index);
                    return;
                } else {
                    CDadosCarregados.setPrintCommand(getErrorState(command),-1,"Error encrypting buffer!","1.1041", command.index);
                    return;
                }
            } else {
                // On success the encrypted bytes, limited to nDestSize[0], become a string stored
                // in the target named by the raw destino token.
                form.SetTarget(destino, CUtil.bytesToString(dwOut, nDestSize[0]),
                        true, true, getVars(command));
                CDadosCarregados.clearPrintCommand(getErrorState(command));
            }
        }
    }

    // DECRYPT "modo,senha,utf16,origem,destino,perfil"
    void handleDecryptCommand(StateSnapshot command) {
        // Parses the same six tokens as the encrypt handler but has no reserved-key branches, so
        // every key goes to the cipher. destino is evaluated and fixed as a path only in file
        // mode; otherwise it stays a target name.
        CMyToken tok = new CMyToken(getParameter(command), argSeparator);
        int operation = CUtil.StringToInt(evaluateText( tok.GetNextToken(), getVars(command)));
        String chave = evaluateString( CUtil.decode( tok.GetNextToken(), CDadosCarregados.userName, true), getVars(command));
        boolean source_is_utf16 = CUtil.StringToInt( evaluateText(tok.GetNextToken(), getVars(command)) ) == 1;
        String origem = evaluateString( tok.GetNextToken(), getVars(command));
        String destino = tok.GetNextToken();

        if (operation == 1) {
            origem = CUtil.toForwardSlashes(origem);
            destino = CUtil.toForwardSlashes(evaluateString( destino, getVars(command)));
        }

        boolean usar_perfil = CUtil.StringToInt( evaluateText(tok.GetNextToken(), getVars(command)) ) == 1;

        // chave de exemplo; configurar com a chave real do cifrador
        int[] nKey = new int[] {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
        int nErrorCode = 0;

        // As in encryption, keys beyond 32 characters are cut to 32, so a long key still matches
        // the first 32 characters that were used when encrypting.
        if (chave.length() > 32)
            chave = CUtil.left(chave, 32);

        StringHolder sDataHora = new StringHolder("");
        StringHolder sMilissegundos = new StringHolder("");
        CUtil.getNowWithMillis(sDataHora, sMilissegundos);
        String arquivo_usarPressionado = CUtil.toForwardSlashes(CDadosCarregados.tempDir + "\\" + "Temp_" + sDataHora.value + sMilissegundos.value);
        String arquivoAntigo = CUtil.toForwardSlashes(CDadosCarregados.tempDir + "\\" + "Temp2_" + sDataHora.value + sMilissegundos.value);

        // File mode mirrors encryption: output goes directly to a distinct destination, or to
        // Temp_ followed by a rename swap through Temp2_ when source equals destination.
        if (operation == 1) {
            // Verifica se arquivo origem = destino
            if (!origem.equals(destino)) {
                nErrorCode = NativeDCipher.DecryptFile(origem, destino, chave, nKey, usar_perfil, true);
            } else {
                nErrorCode = NativeDCipher.DecryptFile(origem, arquivo_usarPressionado, chave, nKey, usar_perfil, true);
                if (nErrorCode == 0) {
                    // Renomeia o arquivo origem para arquivoAntigo
                    File f3 = new File(origem);
                    File f4 = new File(arquivo_usarPressionado);
                    File f5 = new File(arquivoAntigo);
                    boolean b;
                    b = f3.renameTo(f5);
                    if (!b) {
                        CDadosCarregados.setPrintCommand(getErrorState(command),-514,
                                "Error decrypting file!\r\nUnable to move " + "\"" + origem + "\" to \"" + arquivoAntigo + "\"!",
                                "1.1042", command.index);
                        return;
                    }
                    // Renomeia o arquivo de usarPressionado para origem
                    b = f4.renameTo(f3);
                    if (!b) {
                        // Renomeia o arquivo de arquivoAntigo, para voltar para origem
                        b = f5.renameTo(f3);
                        if (!b) {
                            // Não conseguiu voltar, o original fica com o nome arquivoAntigo
                            CDadosCarregados.setPrintCommand(getErrorState(command),-514,
                                    "Error decrypting file!\r\nUnable to move " + "\"" + arquivo_usarPressionado + "\" to \"" + origem + "\"!\r\nThe original file was renamed to \"" + arquivoAntigo + "\".",
                                    "1.1043", command.index);
                            return;
                        } else {
                            CDadosCarregados.setPrintCommand(getErrorState(command),-514,
                                    "Error decrypting file!\r\nUnable to move " + "\"" + arquivo_usarPressionado + "\" to \"" + origem + "\"!",
                                    "1.1044", command.index);
                            return;
                        }
                    }
                    // A -513 here means the decrypted content is already at the source path and
                    // only the Temp2_ copy remains.
                    b = f5.delete();
                    if (!b) {
                        CDadosCarregados.setPrintCommand(getErrorState(command),-513,
                                "Error decrypting file!\r\nError deleting temporary source file \"" + arquivoAntigo + "\"!",
                                "1.1045", command.index);
                        return;
                    }
                }
            }
            // Error codes map to the same status codes as in encryption, with decrypt messages and
            // their own identifiers.
            if (nErrorCode == 0) {
                CDadosCarregados.clearPrintCommand(getErrorState(command));
            } else if (nErrorCode == 1) {
                CDadosCarregados.setPrintCommand(getErrorState(command),-503,"Error decrypting file!\r\nCan't open the source file!",
                        "1.1046", command.index);
                return;
            } else if (nErrorCode == 2) {
                CDadosCarregados.setPrintCommand(getErrorState(command),-508,"Error decrypting file!\r\nCan't create the new file!",
                        "1.1047", command.index);
                return;
            } else if (nErrorCode == 3) {
                CDadosCarregados.setPrintCommand(getErrorState(command),-1,"Error decrypting file!\r\nCan't encrypt the file (must be normal file)!",
                        "1.1048", command.index);
                return;
            }  else if (nErrorCode == 4) {
                CDadosCarregados.setPrintCommand(getErrorState(command),-1,"Error decrypting file!\r\nCan't decrypt the file (must be encrypted file)!",
                        "1.1049", command.index);
                return;
            } else if (nErrorCode == 7) {
                CDadosCarregados.setPrintCommand(getErrorState(command),-1,"Error decrypting file!\r\nError in encryption/decryption process!",
                        "1.1050", command.index);
                return;
            } else if (nErrorCode == 8) {
                CDadosCarregados.setPrintCommand(getErrorState(command),-5,"Error decrypting file!\r\nError allocating memory to buffers!",
                        "1.1051", command.index);
                return;
            } else if (nErrorCode == 9) {
                CDadosCarregados.setPrintCommand(getErrorState(command),-1,"Error decrypting file!\r\nUser signature doesn't match!",
                        "1.1052", command.index);
                return;
            } else {
                CDadosCarregados.setPrintCommand(getErrorState(command),-1,"Error decrypting file!",
                        "1.1053", command.index);
                return;
            }
        } else {
            // Decrypting to variable, Buffer <> String
            byte dwOut[];
            byte[] bySource;
            int[] nDestSize = new int[1];
            int nBytesRead;
            String conteudo2;

            // The input count is the character length of origem, and dwOut gets that same size, so
            // the decrypted output is bounded by the input size. An empty origem skips the native
            // call and stores an empty string.
            nBytesRead = origem.length();
            if (nBytesRead > 0) {
                bySource = CUtil.stringToBytes(origem);
                dwOut = new byte[nBytesRead];

                // nDestSize receives the count of bytes written to dwOut, and only that count is
                // used by the conversions below.
                nErrorCode = NativeDCipher.DecryptFromFileOrBuffer(
                        chave, nKey, null, bySource, nBytesRead, dwOut, nDestSize,
                        usar_perfil, true);
                if (nErrorCode == 0) {
                    // In UTF-16 mode the bytes are first read as UTF-16LE and kept that way only
                    // if the first character is the U+FEFF mark added at encryption, which is then
                    // dropped. Decrypting a value encrypted from AB with the mark yields U+FEFF A
                    // B and stores AB; without the mark the bytes are reread as plain text.
                    if (source_is_utf16) {
                        conteudo2 = CUtil.utf16LeToString(dwOut, 0, nDestSize[0]);
                        // An empty decrypted result has no first character to test and is stored
                        // as the empty string.
                        if (conteudo2.length() > 0) {
                            // Não veio o \uFEFF, veio normal
                            if ( conteudo2.charAt(0) != '\uFEFF'  ) {
                                conteudo2 = CUtil.bytesToString(dwOut, nDestSize[0]);
                            } else {
                                // Já transformou como utf16, agora retira o \uFEFF
                                conteudo2 = CUtil.substringFrom(conteudo2, 1);
                            }
                        }
                    } else
                        conteudo2 = CUtil.bytesToString(dwOut, nDestSize[0]);
                } else {
                    // Buffer errors follow the same mapping: 1 to -503, 2 to -508, 8 to -5 and the
                    // rest to -1.
                    if (nErrorCode == 1) {
                        CDadosCarregados.setPrintCommand(getErrorState(command),-503,"Error decrypting buffer!\r\nCan't open the source file!",
                                "1.1054", command.index);
                        return;
                    } else if (nErrorCode == 2) {
                        CDadosCarregados.setPrintCommand(getErrorState(command),-508,"Error decrypting buffer!\r\nCan't create the new file!",
                                "1.1055", command.index);
                        return;
                    } else if (nErrorCode == 3) {
                        CDadosCarregados.setPrintCommand(getErrorState(command),-1,"Error decrypting buffer!\r\nCan't encrypt the file (must be normal file)!",
                                "1.1056", command.index);
                        return;
                    }  else if (nErrorCode == 4) {
                        CDadosCarregados.setPrintCommand(getErrorState(command),-1,"Error decrypting buffer!\r\nCan't decrypt the file (must be encrypted file)!",
                                "1.1057", command.index);
                        return;
                    } else if (nErrorCode == 7) {
                        CDadosCarregados.setPrintCommand(getErrorState(command),-1,"Error decrypting buffer!\r\nError in encryption/decryption process!",
                                "1.1058", command.index);
                        return;
                    } else if (nErrorCode == 8) {
                        CDadosCarregados.setPrintCommand(getErrorState(command),-5,"Error decrypting buffer!\r\nError allocating memory to buffers!",
                                "1.1059", command.index);
                        return;
                    } else if (nErrorCode == 9) {
                        CDadosCarregados.setPrintCommand(getErrorState(command),-1,"Error decrypting buffer!\r\nUser signature doesn't match!",
                                "1.1060", command.index);
                        return;
                    } else {
                        CDadosCarregados.setPrintCommand(getErrorState(command),-1,"Error decrypting buffer!",
                                "1.1061", command.index);
                        return;
                    }
                }
            } else {
                conteudo2 = "";
            }
            // Both the decrypted text and the empty-input case arrive here and are stored under
            // the raw destino name.
            form.SetTarget(destino, conteudo2,
                    true, true, getVars(command));
            CDadosCarregados.clearPrintCommand(getErrorState(command));
        }
    }

    // CONVERTIMAGE "origem,formato origem (ignorado),destino,formato destino,qualidade"
    // Formatos: 1=BMP, 2=JPEG, 3=GIF, 4=PCX, 5=PNG
    void convertImageFormat(StateSnapshot command) {
        // Loads the source file into a Bitmap and chooses the output format from the numeric
        // token, or from the destination extension when that token is out of range. Load failures
        // report -14, write failures -15 and memory exhaustion -5.
        int formatoDestino;
        Bitmap origem = null;
        CMyToken tok = new CMyToken(getParameter(command),argSeparator);
        String arquivoOrigem = CUtil.toForwardSlashes(evaluateString(tok.GetNextToken(), getVars(command)));
        // The source-format token is parsed and discarded; reading it keeps the destination tokens
        // in their positions.
        CUtil.StringToInt( evaluateText(tok.GetNextToken(), getVars(command)) );
        String arquivoDestino = CUtil.toForwardSlashes(evaluateString(tok.GetNextToken(), getVars(command)));
        formatoDestino = CUtil.StringToInt( evaluateText(tok.GetNextToken(), getVars(command)) );
        int quality = CUtil.StringToInt( evaluateText(tok.GetNextToken(), getVars(command)) );

        try {
            // Quality outside 1 to 100 becomes 100, so 0 and 150 both give full quality.
            if (quality <= 0 || quality > 100)
                quality = 100;

            try {
                FileInputStream stream = new FileInputStream(arquivoOrigem);
                try {
                    // The whole image is decoded into memory, which is why the outer handler also
                    // catches OutOfMemoryError.
                    origem = BitmapFactory.decodeStream(stream);
                } finally {
                    try {
                        stream.close();
                    } catch (IOException closeErr) {
                    }
                }
            } catch (Exception e) {
                CDadosCarregados.setPrintCommand(getErrorState(command),-14,"Unable to load source file image!\r\n" + e.getMessage(),"1.603", command.index);
                return;
            }

            try {
                // The extension test runs only for format values outside 1 to 5. It matches
                // without regard to case, so photo.jpeg or PHOTO.JPG gives 2, and an unmatched
                // extension such as .tif falls back to 1, BMP.
                if (formatoDestino < 1 || formatoDestino > 5) {
                    // Extrair o formato destino da extensão do arquivo destino
                    if (CUtil.right( arquivoDestino, 3).equalsIgnoreCase("JPG") ||
                            CUtil.right( arquivoDestino, 4).equalsIgnoreCase("JPEG"))
                        formatoDestino = 2;
                    else if (CUtil.right( arquivoDestino, 3).equalsIgnoreCase("GIF"))
                        formatoDestino = 3;
                    else if (CUtil.right( arquivoDestino, 3).equalsIgnoreCase("PCX"))
                        formatoDestino = 4;
                    else if (CUtil.right( arquivoDestino, 3).equalsIgnoreCase("PNG"))
                        formatoDestino = 5;
                    else
                        formatoDestino = 1;
                }
                File f = new File(arquivoDestino);
                switch (formatoDestino) {
                    // BMP and PCX go through CUtil writers that take the path, while JPEG and PNG
                    // are written by Bitmap.compress into a stream on the created file.
                    case 1:
                        CUtil.saveBmp(origem, arquivoDestino, false, false);
                        break;
                    case 2: {
                        f.createNewFile();
                        FileOutputStream fos = new FileOutputStream(f);
                        // For JPEG, quality sets the compression level.
                        origem.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                        fos.flush();
                        fos.close();
                        break;
                    }
                    // GIF is reported as unsupported with -15, and nothing is written.
                    case 3:
                        CDadosCarregados.setPrintCommand(getErrorState(command),-15,
                                "Unable to save destination file image or conversion error!" +
                                        "\r\nUnsupported file format GIF on Android!","1.1755", command.index);
                        return;
                    case 4:
                        CUtil.savePcx(origem, arquivoDestino);
                        break;
                    case 5: {
                        f.createNewFile();
                        FileOutputStream fos = new FileOutputStream(f);
                        // Android's PNG encoder is lossless and ignores the quality value.
                        origem.compress(Bitmap.CompressFormat.PNG, quality, fos);
                        fos.flush();
                        fos.close();
                        break;
                    }
                    default:
                        break;
                }
            } catch (Exception e) {
                CDadosCarregados.setPrintCommand(getErrorState(command),-15,
                        "Unable to save destination file image or conversion error!\r\n" + e.getMessage(),"1.602", command.index);
                return;
            }
        } catch (OutOfMemoryError e) {
            CDadosCarregados.setPrintCommand(getErrorState(command),-5,"Out of memory!\r\n" + e.getMessage(),"1.1759", command.index);
            return;
        }

        // Reached only when no branch returned, so the status is cleared after every written
        // format.
        CDadosCarregados.clearPrintCommand(getErrorState(command));
    }

    // READIMAGESIZE "origem,formato origem (ignorado),lar,alt"
    void readImageSize(StateSnapshot command) {
        // Decodes only the header of the source image and stores its width and height into the
        // targets named by the raw lar and alt tokens. The second token is parsed and discarded so
        // that lar and alt stay in their positions.
        CMyToken tok = new CMyToken(getParameter(command),argSeparator);
        String arquivoOrigem = CUtil.toForwardSlashes(evaluateString(tok.GetNextToken(), getVars(command)));
        CUtil.StringToInt( evaluateText(tok.GetNextToken(), getVars(command)) );
        String lar = tok.GetNextToken();
        String alt = tok.GetNextToken();

        try {
            // With inJustDecodeBounds set, decodeStream allocates no pixels and fills only
            // outWidth and outHeight on o.
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Lê apenas as dimensões, sem carregar a imagem
            o.inJustDecodeBounds = true;

            try {
                FileInputStream stream = new FileInputStream(arquivoOrigem);
                try {
                    BitmapFactory.decodeStream(stream, null, o);
                } finally {
                    try {
                        stream.close();
                    } catch (IOException closeErr) {
                    }
                }
            } catch (Exception e) {
                CDadosCarregados.setPrintCommand(getErrorState(command), -14,
                        "Unable to load source file image!\r\n" + e.getMessage(),"1.604", command.index);
                return;
            }
            // Width and height are converted with CUtil.IntToString; a 640 by 480 image stores 640
            // in lar and 480 in alt.
            form.SetTarget(lar,CUtil.IntToString(o.outWidth),
                    true, false, getVars(command));
            form.SetTarget(alt,CUtil.IntToString(o.outHeight),
                    true, false, getVars(command));
        } catch (OutOfMemoryError e) {
            CDadosCarregados.setPrintCommand(getErrorState(command),-5,"Out of memory!\r\n" + e.getMessage(),"1.1758", command.index);
            return;
        }

        // The status is cleared only after both targets are set.
        CDadosCarregados.clearPrintCommand(getErrorState(command));
    }

}
