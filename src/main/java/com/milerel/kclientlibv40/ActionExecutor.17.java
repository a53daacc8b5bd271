package com.milerel.kclientlibv40;
import android.os.Handler;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ActionExecutor
{

  ConnectionState helper;
  CMyFormDlg form;
  Handler handler;
  boolean pending = false;
  final static String argSeparator = CDadosCarregados.startOfTextChar;


  boolean importJsonRecords(StateSnapshot[] states, int curState, int stateCount, Object[] structures, int curStruct, boolean quoteNames, StringHolder tableFields,
                             StringHolder tableValues)
  {
    Object elem,child;
    int code;
    int i;


    CMyToken token = new CMyToken(getParameter(states[curState]), argSeparator);
    int type = CUtil.StringToInt(evaluateText(token.GetNextToken(),getVars(states[curState])));
    String structure = token.GetNextToken();
    structure = evaluateString(structure,getVars(states[curState]));
    String table = CUtil.unwrap("TBL(", token.GetNextToken(), ")");
    String parents = token.GetNextToken();
    String itemRoot = token.GetNextToken();
    itemRoot = evaluateString(itemRoot,getVars(states[curState]));
    String decimalSeparator = CUtil.decodeSeparator(evaluateString(token.GetNextToken(),getVars(states[curState])));
    boolean errorAbort = (CUtil.StringToInt(evaluateText(token.GetNextToken(),getVars(states[curState])))==1);
    boolean emptyIsNull = (CUtil.StringToInt(evaluateText(token.GetNextToken(),getVars(states[curState])))==1);
    boolean replaceExisting = (CUtil.StringToInt(evaluateText(token.GetNextToken(),getVars(states[curState])))==1);
    String itemList = token.GetNextToken();
    String defaultList = token.GetNextToken();


    if (curStruct>=10)
    {
      CDadosCarregados.setError(getErrorState(states[curState]), -1, "Too many sublevels in import structure!\r\n", "1.2130", states[curState].index);
      return false;
    }


    IntHolder type2=new IntHolder(0);

    if (curStruct>0)
    {
      structure=CUtil.jsonToString(structures[curStruct], type2);
    }
    else
    {


      if (type==1)
      {
        String filename;
        byte bytes[];
        char chars[];
        int size;
        int binary, skip, j2;

        filename = CUtil.resolvePath(structure);
        size =  (int)CUtil.getFileSize(filename);

        binary = 2;
        if (CUtil.isUtf16File(filename))
          binary = 1;
        else
        if (CUtil.isUtf8File(filename))
          binary = 3;

        if (binary==1)
        {
          chars = new char[(size / 2) - 1];
          if (chars.length > 0)
          {
            try
            {
              RandomAccessFile raf = new RandomAccessFile(filename, "r");
              raf.skipBytes(2);
              for (j2 = 0; j2 < chars.length; j2++)
              {
                chars[j2] =(char) CUtil.swapBytes(raf.readChar());
              }

              raf.close();
            }

            catch (Exception err)
            {
              CDadosCarregados.setError(getErrorState(states[curState]), -507,
                      "Error reading source file!\r\n" + err.getMessage(), "1.2132", states[curState].index);
              return false;
            }

            structure=String.valueOf(chars);
          }
          else
            structure="";

        }
        else if (binary==3)
        {
          skip = 3;
          bytes = new byte[size - skip];
          try
          {
            RandomAccessFile raf = new RandomAccessFile(filename, "r");
            raf.skipBytes(skip);
            raf.read(bytes, 0, bytes.length);

            raf.close();
          }

          catch (Exception err)
          {
            CDadosCarregados.setError(getErrorState(states[curState]), -507,
                    "Error reading source file!\r\n" + err.getMessage(), "1.2133", states[curState].index);
            return false;
          }

          structure=CUtil.utf8BytesToString(bytes);
        }
        else
        {
          bytes = new byte[size];
          try
          {
            FileInputStream fis = new FileInputStream(filename);
            fis.read(bytes, 0, bytes.length);
            fis.close();
          }

          catch (Exception err)
          {
            CDadosCarregados.setError(getErrorState(states[curState]), -507,
                    "Error reading source file!\r\n" + err.getMessage(), "1.2134", states[curState].index);
            return false;
          }

          structure=CUtil.bytesToString(bytes,bytes.length);
        }

      }
      else
      {
        structure=evaluateString(structure,getVars(states[curState]));

      }
    }

    OdbcConnection con = new OdbcConnection();

    code=0;

    if (!con.open(getSubProjectPrefix(states[curState]), "", table, true))
    {
      CDadosCarregados.setError(getErrorState(states[curState]), con.errorCode,
              con.errorMessage, "1.2135", states[curState].index);
      return false;
    }

    if ((con.isLocal)&&(curStruct==0))
    {
      if (!con.beginTransaction("K_INTERNAL_JSONImportToTable"))
      {
        CDadosCarregados.setError(getErrorState(states[curState]), -105,
                "Error beggining transaction!\r\n" + con.errorMessage, "1.2136", states[curState].index);
        con.close();
        return false;
      }

    }

    if (!table.equals(""))
      quoteNames=con.useAutoQuery;

    if ((curStruct!=0)&&(structure.equals("")))
      structure="null";

    JSONTokener tokener;
    try
    {
      tokener = new JSONTokener(structure);
      elem=tokener.nextValue();
    }
    catch (Exception err)
    {
      CDadosCarregados.setError(getErrorState(states[curState]), -2001,
              "Error loading JSON structure!\r\n" + CUtil.exceptionText(err), "1.2137", states[curState].index);

      if ((con.isLocal)&&(curStruct==0))
        con.endTransaction("K_INTERNAL_JSONImportToTable");
      con.close();
      return false;
    }

    String tabSeparator=String.valueOf('\u0004');
    String colSeparator=String.valueOf('\u0005');
    String itemSep=String.valueOf('\u0007');

    if (!parents.equals(""))
    {
      CMyToken parentsToken = new CMyToken(parents,tabSeparator);
      while (parentsToken.HasTokens())
      {
        String parent=evaluateString(parentsToken.GetNextToken(),getVars(states[curState]));
        if (!parent.equals(""))
        {
          elem=CUtil.findJsonChild(elem,  parent, false);
          if (elem==null)
          {
            CDadosCarregados.setError(getErrorState(states[curState]), -2002,
                    "Parent item \"" + parent + "\"" + "not found!", "1.2139", states[curState].index);

            if ((con.isLocal)&&(curStruct==0))
              con.endTransaction("K_INTERNAL_JSONImportToTable");
            con.close();
            return false;
          }

        }

      }

    }


    int itemCount=CUtil.countOccurrences(itemList,tabSeparator)+1;
    int itemTypes[]=new int[itemCount];
    String itemValue[]=new String[itemCount];
    int itemIndex[]=new int[itemCount];
    int itemFormat[]=new int[itemCount];
    int itemTarget[]=new int[itemCount];
    String itemColumn[]=new String[itemCount];
    int itemLength[]=new int[itemCount];
    String itemSourceType[]=new String[itemCount];

    token = new CMyToken(itemList,tabSeparator);
    itemCount=0;
    while (token.HasTokens())
    {
      String item=token.GetNextToken();
      if (!item.equals(""))
      {
        CMyToken itemToken = new CMyToken(item, colSeparator);
        itemTypes[itemCount] = CUtil.StringToInt(itemToken.GetNextToken());
        itemValue[itemCount] = evaluateString(itemToken.GetNextToken(),getVars(states[curState]));
        itemIndex[itemCount] = CUtil.StringToInt(evaluateText(itemToken.GetNextToken(),getVars(states[curState])));
        itemFormat[itemCount] = CUtil.StringToInt(itemToken.GetNextToken());
        itemTarget[itemCount] = CUtil.StringToInt(itemToken.GetNextToken());
        itemColumn[itemCount] = itemToken.GetNextToken();
        itemLength[itemCount] = CUtil.StringToInt(evaluateText(itemToken.GetNextToken(),getVars(states[curState])));
        itemSourceType[itemCount] = evaluateString(itemToken.GetNextToken(),getVars(states[curState]));

        if (itemIndex[itemCount] > 0)
          itemIndex[itemCount]--;

        itemCount++;
      }
    }


    int defaultCount=CUtil.countOccurrences(defaultList,tabSeparator)+1;
    int defTypes[]=new int[defaultCount];
    int defSource[]=new int[defaultCount];
    String defSrcString[]=new String[defaultCount];
    int defIndex[]=new int[defaultCount];
    int defFormat[]=new int[defaultCount];
    int defTarget[]=new int[defaultCount];
    String defDestColumn[]=new String[defaultCount];
    int defLength[]=new int[defaultCount];
    String defSourceType[]=new String[defaultCount];



    token = new CMyToken(defaultList,tabSeparator);
    defaultCount=0;
    while (token.HasTokens())
    {
      String item=token.GetNextToken();
      if (!item.equals(""))
      {
        CMyToken itemToken = new CMyToken(item, colSeparator);
        defTypes[defaultCount] = CUtil.StringToInt(itemToken.GetNextToken());
        defSource[defaultCount] = CUtil.StringToInt(itemToken.GetNextToken())-1;
        defSrcString[defaultCount] = itemToken.GetNextToken();
        defIndex[defaultCount] = CUtil.StringToInt(evaluateText(itemToken.GetNextToken(),getVars(states[curState])));
        defFormat[defaultCount] = CUtil.StringToInt(itemToken.GetNextToken());
        defTarget[defaultCount] = CUtil.StringToInt(itemToken.GetNextToken());
        defDestColumn[defaultCount] = itemToken.GetNextToken();
        defLength[defaultCount] = CUtil.StringToInt(evaluateText(itemToken.GetNextToken(),getVars(states[curState])));
        defSourceType[defaultCount] = evaluateString(itemToken.GetNextToken(),getVars(states[curState]));

        if (defIndex[defaultCount] > 0)
          defIndex[defaultCount]--;

        defaultCount++;
      }
    }


    int contIndex = 0;
    int targValue;
    String fieldValue;
    String errMessage = "";
    String errorPosition = "";


    Object data;

    if (!itemRoot.equals(""))
    {
      elem=CUtil.findJsonChild(elem,itemRoot,false);
    }


    if (elem==JSONObject.NULL)
    {
      data=null;
    } else if (elem instanceof JSONArray)
    {
      try
      {
        data=((JSONArray)elem).get(contIndex);
      }
      catch (Exception err)
      {
        data=null;
      }
    }
    else
    {
      data=elem;
    }

    while (data!=null)
    {
      structures[curStruct]=data;

      String script="",scriptAux="";
      if (!table.equals(""))
      {
        if ((con.isLocal) && (con.connectionType != CDadosCarregados.DatabaseType.SQLITE))
        {
          if (quoteNames)
          {
            if (replaceExisting)
            {
              script = "Insert Or Replace Into " + con.tablePrefix + "\"" + table + "\"(M_SYN,";
              scriptAux = "Values('N',";
            }
            else
            {
              script = "Insert Into " + con.tablePrefix + "\"" + table + "\"(M_SYN,";
              scriptAux = "Values('N',";
            }

          }
          else
          {
            if (replaceExisting)
            {
              script = "Insert Or Replace Into " + con.tablePrefix + table + "(M_SYN,";
              scriptAux = "Values('N',";
            }
            else
            {
              script = "Insert Into " + con.tablePrefix + table + "(M_SYN,";
              scriptAux = "Values('N',";
            }

          }

        }
        else
        {
          if (quoteNames)
          {
            if (con.isLocal&&replaceExisting)
            {
              script = "Insert Or Replace Into " + con.tablePrefix + "\"" + table + "\"(";
              scriptAux = "Values(";
            }
            else
            {
              script = "Insert Into " + con.tablePrefix + "\"" + table + "\"(";
              scriptAux = "Values(";
            }
          }
          else
          {
            if (con.isLocal&&replaceExisting)
            {
              script = "Insert Or Replace Into " + con.tablePrefix + table + "(";
              scriptAux = "Values(";
            }
            else
            {
              script = "Insert Into " + con.tablePrefix + table + "(";
              scriptAux = "Values(";
            }

          }

        }
      }



      String tmp;


      for (i = 0; i < itemCount; i++)
      {
        if (itemTypes[i] == 1)
        {
          child = CUtil.findJsonChildAt(data, itemIndex[i], itemValue[i], false);
          fieldValue = "";

          if (child != null)
          {
            tmp = CUtil.unwrap("COL(", itemColumn[i], ")");
            if (!tmp.equals(""))
            {
              fieldValue = CUtil.jsonToString(child, type2);
            }
          }
          else
            tmp = "";
        }
        else
        if (itemTypes[i] == 3)
        {
          // Nested structure imported by the referenced action
          child = data;
          if (!itemValue[i].equals(""))
          {
            child = CUtil.findJsonChildAt(data, itemIndex[i], itemValue[i], false);
          }

          if (child != null)
          {
            structures[curStruct + 1] = child;
            int actionIndex = CUtil.StringToInt(itemColumn[i]) - 1;
            if ((actionIndex < 0) || (actionIndex > stateCount))
            {
              CDadosCarregados.setError(getErrorState(states[curState]), -1,
                      "Error parsing action!\r\nAction index  out of bounds." + errMessage,
                      "1.2140", states[curState].index);

              if ((con.isLocal)&&(curStruct==0))
                con.endTransaction("K_INTERNAL_JSONImportToTable");
              con.close();
              return false;
            }

              if (!importJsonRecords(states, actionIndex, stateCount, structures, curStruct + 1, quoteNames, null, null))
              {
                if ((con.isLocal)&&(curStruct==0))
                  con.endTransaction("K_INTERNAL_JSONImportToTable");
                con.close();
                return false;
              }
              tmp = "";
          }
          else
            tmp = "";
          fieldValue = "";
        }
        else
        if (itemTypes[i] == 4)
        {
          // Nested structure whose columns are added to this record
          child = CUtil.findJsonChildAt(data, itemIndex[i], itemValue[i], false);
          if (child != null)
          {
            structures[curStruct + 1] = child;
            int actionIndex = CUtil.StringToInt(itemColumn[i]) - 1;
            if ((actionIndex < 0) || (actionIndex > stateCount))
            {
              CDadosCarregados.setError(getErrorState(states[curState]), -1,
                      "Error parsing action!\r\nAction index  out of bounds." + errMessage,
                      "1.2141", states[curState].index);


              if ((con.isLocal)&&(curStruct==0))
                con.endTransaction("K_INTERNAL_JSONImportToTable");
              con.close();
              return false;
            }


            StringHolder fieldsHolder = new StringHolder(script);

            StringHolder valuesHolder = new StringHolder(scriptAux);
            if (!importJsonRecords(states, actionIndex, stateCount, structures, curStruct + 1,  quoteNames, fieldsHolder, valuesHolder))
            {
              if ((con.isLocal)&&(curStruct==0))
                con.endTransaction("K_INTERNAL_JSONImportToTable");
              con.close();
              return false;
            }

            script = fieldsHolder.value;
            scriptAux = valuesHolder.value;
            tmp = "";

          }
          else
            tmp = "";
          fieldValue = "";
        }
        else
        if (itemTypes[i] == 5)
        {
          tmp = CUtil.unwrap("COL(", itemColumn[i], ")");

          if (data != null)
          {
            fieldValue = CUtil.jsonToString(data, type2);
          }
          else
            fieldValue = "";
        }
        else
        {

          tmp = "";
          fieldValue = "";
        }

        if (
                (
                        (itemTypes[i] == 1) ||
                                (itemTypes[i] == 2)
                                || (itemTypes[i] == 5)
                ) && (!tmp.equals("")))
        {
          switch (itemFormat[i])
          {
            case 1: // Text
              if (emptyIsNull)
              {
                fieldValue = CUtil.emptyToNull(fieldValue);
              }
              if (itemLength[i] > 0)
              {

                fieldValue = CUtil.left(fieldValue, itemLength[i]);
              }
              break;

            case 2: // Number
              if (fieldValue.equals(""))
                fieldValue = "0";
              else if (!decimalSeparator.equals(""))
                fieldValue = fieldValue.replace(decimalSeparator, ".");
              break;

            case 3: // Date


              if (!itemSourceType[i].equals(""))
                fieldValue = CUtil.convertDate(fieldValue, itemSourceType[i]);

              if (itemLength[i] > 0)
                fieldValue = CUtil.left(fieldValue, itemLength[i]);

              break;

            case 4: // Time


              if (!itemSourceType[i].equals(""))
                fieldValue = CUtil.convertTime(fieldValue, itemSourceType[i]);

              if (itemLength[i] > 0)
                fieldValue = CUtil.left(fieldValue, itemLength[i]);

              break;

            case 5: // Date/time


              if (!itemSourceType[i].equals(""))
                fieldValue = CUtil.convertDateTime(fieldValue, itemSourceType[i]);

              if (itemLength[i] > 0)
                fieldValue = CUtil.left(fieldValue, itemLength[i]);

              break;
          }

          fieldValue = fieldValue.replace("'", "''");

              if (quoteNames)
                script = script + "\"" + tmp + "\"" + ",";
              else
                script = script + tmp + ",";


              if ((itemTarget[i] == 2) || (itemTarget[i] == 3))
                scriptAux = scriptAux + fieldValue + ",";
              else
                scriptAux = scriptAux + "'" + fieldValue + "',";

        }

      }

      for (i = 0; i < defaultCount; i++)
      {
        fieldValue = "";

        if (defTypes[i] == 1)
        {
          if (defFormat[i] == 2)
            fieldValue=evaluateText(defSrcString[i],getVars(states[curState]));
          else
            fieldValue=evaluateString(defSrcString[i],getVars(states[curState]));
        }
        else if (defTypes[i] == 2)
        {
          if (defSource[i] < 0 || defSource[i] > curStruct)
          {
            CDadosCarregados.setError(getErrorState(states[curState]), -1,
                    "Error parsing default item!\r\nTable index " + CUtil.intToString(defSource[i]) +
                            " out of bounds." + errMessage,
                    "1.2142", states[curState].index);


            if ((con.isLocal)&&(curStruct==0))
              con.endTransaction("K_INTERNAL_JSONImportToTable");
            con.close();
            return false;
          }

          child = structures[defSource[i]];
          targValue = defIndex[i];
          CMyToken valueToken= new CMyToken(defSrcString[i], itemSep);

          while (valueToken.HasTokens())
          {
            String fromJson=evaluateString(valueToken.GetNextToken(),getVars(states[curState]));
            if (!fromJson.equals(""))
            {
              child = CUtil.findJsonChildAt(child, targValue, fromJson, false);
              if (child == null)
                break;
            }

            targValue = 0;
          }

          if (child != null)
            fieldValue = CUtil.jsonToString(child, type2);
          else
            fieldValue= "";
        }


        tmp = CUtil.unwrap("COL(", defDestColumn[i], ")");
        if (!tmp.equals(""))
        {
          switch (defFormat[i])
          {

            case 1:
              if (emptyIsNull)
                fieldValue = CUtil.emptyToNull(fieldValue);
              if (defLength[i] > 0)
                fieldValue = CUtil.left(fieldValue, defLength[i]);
              break;

            case 2:
              if (fieldValue.equals(""))
                fieldValue="0";
              else if (!decimalSeparator.equals(""))
                fieldValue = fieldValue.replace(decimalSeparator, ".");
              break;

            case 3: // Date


              if (!defSourceType[i].equals(""))
                fieldValue = CUtil.convertDate(fieldValue, defSourceType[i]);

              if (defLength[i] > 0)
                fieldValue = CUtil.left(fieldValue, defLength[i]);

              break;

            case 4: // Time


              if (!defSourceType[i].equals(""))
                fieldValue = CUtil.convertTime(fieldValue, defSourceType[i]);

              if (defLength[i] > 0)
                fieldValue = CUtil.left(fieldValue, defLength[i]);

              break;

            case 5: // Date/time


              if (!defSourceType[i].equals(""))
                fieldValue = CUtil.convertDateTime(fieldValue, defSourceType[i]);

              if (defLength[i] > 0)
                fieldValue = CUtil.left(fieldValue, defLength[i]);

              break;
          }

          fieldValue = fieldValue.replace("'", "''");

              if (quoteNames)
               script = script + "\"" + tmp + "\"" + ",";
            else
                script = script + tmp + ",";


            if ((defTarget[i] == 2) || (defTarget[i] == 3))
              scriptAux = scriptAux + fieldValue + ",";
            else
              scriptAux = scriptAux + "'" + fieldValue + "',";

        }


      }

      if (!table.equals(""))
      {

        String sql = CUtil.left(script, script.length() - 1) + ") "
                + CUtil.left(scriptAux, scriptAux.length() - 1) + ")";

        if (!con.executeSql(sql))
        {
          if (errorAbort)
          {
            CDadosCarregados.setError(getErrorState(states[curState]), -103,
                    "Error inserting record into database!\r\n" + con.errorMessage + "\r\n" +
                            sql, "1.2143", states[curState].index);
            if ((con.isLocal)&&(curStruct==0))
              con.endTransaction("K_INTERNAL_JSONImportToTable");
            con.close();
            return false;

          }
          else
          {

            errMessage += "Error inserting record into database!\r\n" + con.errorMessage +
                    "\r\n" + sql + "\r\n\r\n";
            code = -103;
            errorPosition = "1.2145";
          }
        }
      }
      else
      {
        if (tableFields!=null)
        {
          tableFields.value+=script;
        }
        if (tableValues!=null)
        {
          tableValues.value+=scriptAux;
        }

      }




      contIndex++;

      if ((elem==JSONObject.NULL)||(!(elem instanceof JSONArray)))
        break;

      data=null;
      try
      {
        data=((JSONArray)elem).get(contIndex);
      }
      catch (Exception err)
      {
      }


    }

    if ((con.isLocal) && (curStruct == 0) && !con.endTransaction("K_INTERNAL_JSONImportToTable"))
    {
      CDadosCarregados.setError(getErrorState(states[curState]), -106,
              "Error commiting transaction!\r\n" + con.errorMessage, "1.2144", states[curState].index);
      con.close();
      return false;
    }




  con.close();

    if (code==0)
    {
      CDadosCarregados.clearError(getErrorState(states[curState]));
      return true;
    }
    else
    {
      CDadosCarregados.setError(getErrorState(states[curState]), code, errMessage,
              errorPosition, states[curState].index);
      return false;
    }
  }

  public void importFromDefinition(StateSnapshot state)
  {
    StateSnapshot[] states = new StateSnapshot[CUtil.countChar(
            getParameter(state), (char) 1) + 1];
    CMyToken token = new CMyToken(getParameter(state),
            String.valueOf((char) 1));
    int i = 0;
    while (token.HasTokens())
    {
      states[i] = new StateSnapshot();
      states[i].index = getOrder(state);
      states[i].label = token.GetNextToken();
      states[i].vars = getVars(state);
      i++;
    }

    CellState values[] = new CellState[10];
    for (i = 0; i < 10; i++)
    {
      values[i] = new CellState();
      values[i].value = null;
    }

    executeExport(states, 0, states.length - 1, values, 0, null);
  }

}
