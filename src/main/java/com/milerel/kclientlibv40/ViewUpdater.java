package com.milerel.kclientlibv40;
import android.os.Handler;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;

public class ViewUpdater {
  static final String argSeparator = CDadosCarregados.startOfTextChar;
  static final String itemSeparator = CDadosCarregados.endOfTransmitChar;
  static final String fieldSeparator = CDadosCarregados.enquiryChar;

  boolean pending = false;
  Handler handler;
  CMyFormDlg form;
  ConnectionState helper;

  boolean executeCommand(StateSnapshot state, DataRecord r) {
    String values = "";
    DelimitedTextReader arg = new DelimitedTextReader(getParameter(state));
    arg.setDelimiter(argSeparator);

    // Get the version number and the data source type.
    String version = arg.nextItem();
    int dataType = CUtil.StringToInt(arg.nextItem());
    r.rowCount = 0;
    r.rowIndex = 0;

    if (dataType == 1) {
      // Find the control by its id.
      int controlId = CUtil.StringToInt(CUtil.extractBetween("CTRL(", arg.nextItem(), ")"));
      ChartControl control = null;
      for (int i = 0; i < form.controlList.controlCount; i++) {
        if (form.controlList.controls[i].id == controlId) {
          control = form.controlList.controls[i];
          break;
        }
      }

      // Write the reference to the control.
      r.type = 1;
      r.obj1 = control;
      r.rowCount = control.getItemCount();

      // Subtract 2 items if necessary.
      if ((r.rowCount > 0) && control.hasExtraItems) {
        r.rowCount -= 2;
      }
      r.nameList = arg.nextItem();
      r.rowIndex = 0;
    }
    else if (dataType == 2) {
      // Get the procedure name, its parameters, the field definitions and the subproject.
      String dataDefinition = CUtil.extractBetween("SPRC(", arg.nextItem(), ")");
      arg.nextItem();
      String params = arg.nextItem();
      String fieldDefs = arg.nextItem();
      boolean isLocal = (CUtil.StringToInt(arg.nextItem()) == 1);
      boolean isQuotedName = (CUtil.StringToInt(arg.nextItem()) == 1);
      arg.nextItem();
      String subProject = CUtil.extractBetween("PRJ(", arg.nextItem(), ")");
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
      if (!cn.loadProcedureConfig(subProject, dataDefinition, true)) {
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

          if ((paramType[intResp] == 2) || (paramType[intResp] == 3)) {
            paramValue[intResp] = evaluateText(paramValue[intResp], getVars(state));
          }
          else {
            if ((!isLocal) && (paramType[intResp] == 3) && (!paramName[intResp].equals(""))) {
              // Date definitions.
              paramValue[intResp] = CUtil.formatDateByPattern(evaluateString(paramValue[intResp], getVars(state)), paramName[intResp]);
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
              paramValue[intResp] = CUtil.formatTimeByPattern(evaluateString(paramValue[intResp], getVars(state)), paramName[intResp]);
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
              paramValue[intResp] = CUtil.formatDateTimeByPattern(evaluateString(paramValue[intResp], getVars(state)), paramName[intResp]);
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
      r.type = 2;
      r.obj1 = cn.getCursor();
      r.rowCount = cn.getRecordCount();
      r.rowIndex = 0;
      r.nameList = nameList;
      r.fieldList = fieldList;
      r.descList = descList;
      r.isDefinedRs = false;
      cn.disconnect();

      CDadosCarregados.clearPrintCommand(getErrorState(state));
      return true;
    }
    else if (dataType == 3) {
      // The following string contains the table name, field names and descriptions.
      String dataDefinition = arg.nextItem();

      // Identify database type and create a database connection.
      OdbcConnection cn = new OdbcConnection();
      String dbTableName = CUtil.extractBetween("TBL(", CUtil.substringBefore(dataDefinition, fieldSeparator), ")");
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
          String tableName = CUtil.extractBetween("TBL(", t2.nextItem(), ")");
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
            String fieldInfo = CUtil.extractBetween("COL(", columnReader.nextItem(), ")");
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
                if ((CUtil.trimLeadingSpaces(p.nextItem())).equalsIgnoreCase(description)) {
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
            if (CUtil.right(CUtil.trimTrailingSpaces(sql), 6).equalsIgnoreCase(" Where")) {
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
          String whereClause = helper.buildWhereClause(values, getVars(state), 1, 1, sqlOut,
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
      r.type = 3;
      r.rowCount = cn.getRecordCount();
      r.fieldCount = cn.getFieldCount();
      r.rowIndex = 0;  // fetch first row
      r.obj1 = cn.getCursor();
      r.nameList = nameList;
      r.fieldList = fieldList;
      if (noDescriptions) {
        r.descList = "";
      }
      else {
        r.descList = descList;
      }
      r.isDefinedRs = cn.isLocal;

      getVars(state).recordCount.value = cn.getRecordCount();
      cn.localCursor = null;  // do not automatically close the cursor
      cn.disconnect();
    }
    else if (dataType == 4) {
      // Get the data source prefix, SQL query string and the object name.
      String databaseName = CUtil.extractBetween("DBPRF(", arg.nextItem(), ")");
      String fieldName = arg.nextItem();
      String name = arg.nextItem();
      arg.nextItem();

      // Project from which this object is called.
      String projectName = CUtil.extractBetween("PRJ(", arg.nextItem(), ")");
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
      if (!cn.executeQuery(CUtil.trimLeadingSpaces(evaluateString(fieldName, getVars(state))))) {
        CDadosCarregados.setPrintCommand(getErrorState(state), cn.errorCode, "Error executing an SQL query!\r\n" + cn.errorMessage, "1.314", state.index);
        cn.disconnect();
        return false;
      }

      // Write the reference to the SQL query result rowset.
      r.type = 4;
      r.rowCount = cn.getRecordCount();
      r.fieldCount = cn.getFieldCount();
      r.rowIndex = 0;  // fetch first row
      r.obj1 = cn.getCursor();
      r.nameList = name;  // object name
      r.fieldList = "";
      r.descList = "";
      r.isDefinedRs = cn.isLocal;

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
      r.type = 5;
      r.rowCount = 1;
      r.fieldCount = 0;
      r.rowIndex = 0;  // fetch first row
      r.obj1 = fields;
      r.obj2 = second;
      r.nameList = name;
      r.fieldList = "";
      r.descList = "";
      r.isDefinedRs = true;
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
      Document h = CUtil.loadXmlDocument(xml, strErr);
      if (h == null) {
        CDadosCarregados.setPrintCommand(getErrorState(state), -1001, "Error loading XML structure!\r\n" + strErr.value, "1.317", state.index);
        return false;
      }

      // Initialize output parameters.
      r.type = 6;
      r.rowCount = Integer.MAX_VALUE;
      r.fieldCount = 0;
      r.rowIndex = 0;  // fetch first row
      r.obj1 = h;
      r.obj2 = fields;
      r.flag = flag1;
      r.nameList = name;
      r.extraName = extra;
      r.fieldList = "";
      r.descList = "";
      r.isDefinedRs = true;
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

      r.type = 7;
      r.rowCount = 2;
      r.fieldCount = 0;
      r.rowIndex = 0;
      r.obj1 = new String("");  // placeholder
      r.obj2 = name;
      r.nameList = whereClause;  // target
      r.fieldList = selectMode;
      r.propertyName = fields;  // property name
      r.descList = "";
      r.isDefinedRs = true;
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
                "Error loading JSON!\r\n" + CUtil.exceptionMessage(ex), "1.2041", state.index);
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
      r.type = 8;
      r.rowCount = Integer.MAX_VALUE;
      r.rowIndex = 0;
      r.obj1 = jarray;
      r.nameList = fields;  // object name
      r.fieldList = name;
      r.isDefinedRs = true;
    }

    // Terminate successfully.
    CDadosCarregados.clearPrintCommand(getErrorState(state));
    return true;
  }

}
