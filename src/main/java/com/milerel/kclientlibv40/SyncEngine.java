/*
 * Runs a device-side synchronization session and a set of single remote operations, and reports
 * progress through a SyncProgressDialog that is only touched while cancelled is false. runSync
 * opens the dialog and, by syncMode, either runs the file exchange (loadSyncConfig,
 * writeParameterFile, exportTableFile per export table, sendData, importSyncFile) or runTableSync,
 * which pushes and pulls each table directly over serverSettings slots. The configuration fields
 * loaded by loadSyncConfig, the delimiter characters set in the constructors, recordCount and the
 * errorCode/errorMessage/errorCodeText triple are shared instance state. Each step sets the triple
 * on failure and callers read it afterwards. The remaining methods each reload the configuration
 * and wrap one RemoteConnection call.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SyncEngine {
   String initialStatus;
   /**
    * Inserted unquoted into the MFSYN lookups as SYNNUM = syncNumber, so it must hold numeric
    * text. Neither constructor assigns it, so the caller must set it before loadSyncConfig or
    * runTableSync runs.
    */
   String syncNumber;
   /**
    * Selects the session path: 2 sends runSync to runTableSync, 3 makes runSyncSession keep the
    * configuration already loaded and skip sendData, and any other value runs the full file
    * exchange.
    */
   int syncMode;
   /**
    * Entries are separated by char code 4, and each entry splits again at char code 5 into the
    * table name and a second field. That field is the alias stored in the KDF header, or the
    * update-mode flag "1" in runTableSync.
    */
   String exportTables;
   /**
    * Same layout as exportTables plus a third char-5 subfield; when it is "1", the table's stored
    * filter expression becomes the WHERE of the remote select. In runTableSync a second subfield
    * of "1" empties the local table before importing.
    */
   String importTables;
   /**
    * Connection settings kept as text by loadSyncConfig. Each empty value from here through
    * writeTimeout is replaced by a pair of double quotes, and RemoteConnection receives most of
    * them through CUtil.StringToInt. Connection type "3" brackets every remote call with
    * isConnected and isReady.
    */
   String connectionType;
   String port;
   String bridgeType;
   String parameter;
   String dataDbName;
   String standardDatabase;
   String flexibleMode;
   String receiveTimeout;
   String transactionTimeout;
   String writeTimeout;
   /**
    * True unless SYNREC is "N" in either case, so an empty column counts as enabled; sendData
    * passes it to synchronize as 1 or 0.
    */
   boolean recordsEnabled;
   /**
    * True only when SYNALT is "S" or "s".
    */
   boolean alternateMode;
   /**
    * Appears in the connection error messages; runTableSync reloads it from its own query.
    */
   String serverName;
   String serverAddress;
   String telephone;
   String userName;
   /**
    * Both hold the value returned by CUtil.decode with the current user name. runTableSync
    * overwrites password with its own decoded value.
    */
   String password;
   String masterPassword;
   String commandGroup;
   /**
    * True only when SYNENC converts to the integer 1; it is passed to every RemoteConnection built
    * here.
    */
   boolean encrypted;
   ///////////////////////////////////////
   Handler handler;
   /**
    * Created by a post to the UI thread in runSync or a dialog-showing wrapper. showStatus and
    * setProgress post code that dereferences it, so a dialog must have been created first.
    */
   SyncProgressDialog progressDialog;
   /**
    * Checked before every dialog access: once it is true, showStatus and setProgress return at
    * once and no dialog is shown or dismissed. Its negation is also passed to each
    * RemoteConnection.
    */
   boolean cancelled;
   Context context;
   /**
    * Cached copies of both status lines, so updating one line redraws the dialog with the other
    * unchanged.
    */
   String statusLine1;
   String statusLine2;
   final int STATUS_LINE_1 = 1;
   final int STATUS_LINE_2 = 2;
   /**
    * Turns a table's stored filter expression into WHERE text for writeParameterFile and
    * importRemoteTable. It may also rewrite the FROM text handed to it in a StringHolder.
    */
   ExpressionEvaluator whereBuilder;
   /**
    * Set only by the CMyFormDlg constructor and null otherwise; the single-operation wrappers
    * build their dialog on it, while runSync uses context.
    */
   CMyFormDlg formDialog;
   ///////////////////////////////////////
   String lineSeparator;
   /**
    * Delimiters of the sync file formats. Each is kept as a char for byte comparisons in
    * readSyncField and importSyncFile, and as a one-character String for concatenation. Fields end
    * with fieldSeparator (code 8), records start with keyMarker (code 2) and end with endMarker
    * (code 3).
    */
   char fieldSeparator;
   String fieldSeparatorText;
   char keyMarker;
   String keyMarkerText;
   char endMarker;
   String endMarkerText;
   ///////////////////////////////////////
   int throttleCounter;
   /**
    * Rows processed by the current step; each export or import step resets it, and it is shown as
    * "Nº of records".
    */
   int recordCount;
   ///////////////////////////////////////
   String errorCodeText;
   int errorCode;
   String errorMessage;

   /***************************************************************************
    *  This constructor can be used if this object is used from an activity
    **************************************************************************/
   public SyncEngine(Context context, Handler handler) {
      // Activity variant: formDialog stays null, so the expression evaluator receives a null form
      // plus the handler, and the wrappers that build dialogs on formDialog have no form to use.
      formDialog = null;
      initialStatus = "";
      statusLine1 = "";
      statusLine2 = "";
      this.context=context;
      this.handler=handler;
      // Must follow the null assignment of formDialog, because the evaluator receives that field's
      // value.
      whereBuilder = new ExpressionEvaluator(formDialog, handler);
      lineSeparator = "\r\n";
      // Both constructors set the same three delimiters. The String copies are derived after the
      // chars so the two forms always match.
      fieldSeparator = 8;
      fieldSeparatorText = String.valueOf(fieldSeparator);
      keyMarker = 2;
      keyMarkerText = String.valueOf(keyMarker);
      endMarker = 3;
      endMarkerText = String.valueOf(endMarker);
   }

   /***************************************************************************
    *  This constructor can be used if this object is used from a CMyFormDlg
    **************************************************************************/
   public SyncEngine(CMyFormDlg formDialog, Handler handler) {
      // Form variant: the form doubles as the Android context, which compiles only because
      // CMyFormDlg is a Context. The evaluator is built from the form alone.
      initialStatus = "";
      statusLine1 = "";
      statusLine2 = "";
      this.formDialog=formDialog;
      this.context=formDialog;
      this.handler=handler;
      whereBuilder = new ExpressionEvaluator(formDialog);
      lineSeparator = "\r\n";
      fieldSeparator = 8;
      fieldSeparatorText = String.valueOf(fieldSeparator);
      keyMarker = 2;
      keyMarkerText = String.valueOf(keyMarker);
      endMarker = 3;
      endMarkerText = String.valueOf(endMarker);
   }

   /***************************************************************************
    *  Shows a status line in the SyncProgressDialog
    **************************************************************************/
   public void showStatus(int statusLine, final String text) {
      // Returns before caching the text, so lines written while cancelled are dropped rather than
      // shown later.
      if (cancelled) {
         return;
      }
      if (statusLine == STATUS_LINE_1) {
         statusLine1 = text;
      } else {
         statusLine2 = text;
      }
      CUtil.runOnUiThread(false, handler, new Refreshable() {
            @Override
            public void refresh() {
               progressDialog.setMessage(statusLine1 + "\r\n\r\n" + statusLine2 + "\r\n");
            }
         });
   }

   /***************************************************************************
    *  Updates the percentage bar
    **************************************************************************/
   public void setProgress(final int percent) {
      // Like showStatus, this is ignored once cancelled; the percentage is forwarded unchanged to
      // the dialog.
      if (cancelled) {
         return;
      }
      CUtil.runOnUiThread(false, handler, new Refreshable() {
            @Override
            public void refresh() {
               progressDialog.setPercent(percent);
            }
         });
   }

   /***************************************************************************
    *  Executes a synchronization session
    **************************************************************************/
   int runSync(final String tablePrefix, final String syncParameter) {
      // The result is always 0. Success or failure is read from errorCode, errorMessage and
      // errorCodeText, which are cleared here before any step can set them.
      errorCode = 0;
      errorMessage = "";
      errorCodeText = "";
      /************************************************************************/
      if (!cancelled) {
         // This creation is the only post in the class that passes true as the first flag. This
         // dialog gets a title and cannot be cancelled by the user.
         CUtil.runOnUiThread(true, handler, new Refreshable() {
               @Override
               public void refresh() {
                  progressDialog = new SyncProgressDialog(context);
                  progressDialog.setTitle("Synchronization");
                  progressDialog.setCancelable(false);
                  progressDialog.show();
               }
            });
      }
      /************************************************************************/
      errorCode = 0;
      errorMessage = "";
      errorCodeText = "";
      // Clearing both lines also resets the cached statusLine1 and statusLine2 left over from an
      // earlier run.
      showStatus(STATUS_LINE_1, "");
      showStatus(STATUS_LINE_2, "");
      //  Mode 2 synchronizes table by table over a remote database connection
      if (syncMode == 2) {
         runTableSync(tablePrefix);
      } else {
         runSyncSession(tablePrefix, syncParameter);
      }
      /************************************************************************/
      if (!cancelled) {
         // The dialog is dismissed whatever either path returned, so errors reach the caller only
         // through the error fields.
         CUtil.runOnUiThread(false, handler, new Refreshable() {
               @Override
               public void refresh() {
                  progressDialog.dismiss();
               }
            });
      }
      /************************************************************************/
      return 0;
   }

   /***************************************************************************
    *  Export a table to a kdf file and marks all records as synchronized
    **************************************************************************/
   boolean exportTableFile(String tableName, String tableAlias) {
      // Appends one table section to ToPC/<tempPath>.KDF: a header line describing the table, its
      // source connection and its columns, then one "A" record per local row whose M_SYN is 'N'.
      // Rows go out in blocks of 100, and each block's flag updates stay in the
      // _ZK_CriaFichEnv_KZ_ savepoint until the block has been written. Returns true when the
      // table has no exportable columns or all rows were written. On failure it sets the error
      // triple, closes the file and frees all three cursors.
      String fileHeader;
      int c, t, numFields;
      int[] exportTypes;
      String[] exportMasks;
      DbCursor cursor1, cursor2, cursor3;
      String sqlString;
      CDadosCarregados.DbDriver theDriver;
      int dbType;
      String dsnName, dbName, userName, password;
      int oleDbCurrentLocale, oleDbDbms;
      String oleDbProviderName, oleDbEncryptP;
      String s, recordSep, tp;
      String lastRecordCount;
      FileOutputStream fileHandle;
      /***********************************************************************/
      recordSep = String.valueOf((char)(4));
      // cursor1 reads metadata from the main database. cursor2 walks the selected rows, and
      // cursor3 runs the flag updates and the savepoint; both of these use the attachment
      // database. Keeping them apart means no update runs on the cursor that holds the row set.
      cursor1 = new DbCursor(CDadosCarregados.mainDatabase);
      cursor2 = new DbCursor(CDadosCarregados.attachmentDatabase);
      cursor3 = new DbCursor(CDadosCarregados.attachmentDatabase);
      /***********************************************************************/
      /*  Create the resulting file
      /***********************************************************************/
      CDadosCarregados.backupPath = CDadosCarregados.appDataPath;
      CDadosCarregados.backupPath += "\\ToPC\\" + CDadosCarregados.tempPath + ".KDF";
      CDadosCarregados.backupPath = CUtil.toForwardSlashes(CDadosCarregados.backupPath);
      try {
         // Append mode lets runSyncSession call this once per export table and collect every
         // section in the same KDF file.
         fileHandle = new FileOutputStream(CDadosCarregados.backupPath, true);
      } catch(Exception e2) {
         errorCode=-503;
         errorMessage="Error creating export file! Error opening file!\r\n"+e2.getMessage();
         errorCodeText="3.10";
         // Every exit frees all three cursors, including ones never executed; new exits should
         // keep this pattern.
         cursor1.freeTable(); cursor2.freeTable(); cursor3.freeTable();
         return(false);
      }
      /***********************************************************************/
      /*  Get information about the table
      /***********************************************************************/
      tp = OdbcConnection.findTablePrefix(tableName);
      // Only columns flagged TBCTPC=1 or TBCKEY=1 are taken, ordered by TBCORD, so exportTypes[c]
      // matches column c+1 of the row query. Each result row also repeats the table's MFODB
      // connection values, and the first row supplies them.
      if (!cursor1.execute("Select ODBTYP, ODBODB, ODBDBN, ODBOUS, ODBOPW, " +
          "ODBOLP, ODBPRT, ODBCST, ODBNUM, ODBLTM, ODBRTM, ODBUAQ, ODBNLO, " +
          "ODBPRF, ODBPTH, TBCTYP, TBCORD, TBCCOL, TBCKEY, TBCIMK, TBCTPC From "+
          tp+"MFTBC, "+tp+"MFTAB, "+tp+"MFODB Where TABTAB = '" + tableName +
          "' And TBCIDO = TABIDO And (TBCTPC=1 Or TBCKEY=1) And TABIDP=ODBIDP"+
          " Order By TBCORD Asc")) {
         try { fileHandle.close();    /*  Close the file                  */
         } catch(Exception e2) { }
         errorCode=-409;
         errorMessage="Error creating export file! Error reading the columns from " +
                      "the table " + tableName;
         errorCodeText="3.11";
         cursor1.freeTable(); cursor2.freeTable(); cursor3.freeTable();
         return(false);
      }
      // With zero matching columns the else branch below runs: the file is closed with nothing
      // added for this table and true is returned.
      numFields = cursor1.getRowCount();
      if (numFields > 0) {
         exportTypes=new int[numFields];
         exportMasks=new String[numFields];
         /********************************************************************/
         cursor1.moveToFirst();
         // Type 2 maps to OLEDB, 3 to SQLITE and every other number to ODBC; the same mapping
         // appears in writeParameterFile and runTableSync.
         dbType=CUtil.StringToInt(cursor1.getString(0));
         if (dbType == 2) {
            theDriver = CDadosCarregados.DbDriver.OLEDB;
         } else if (dbType == 3) {
            theDriver = CDadosCarregados.DbDriver.SQLITE;
         } else {
            theDriver = CDadosCarregados.DbDriver.ODBC;
         }
         // Java's definite-assignment rule needs these defaults, because each driver branch below
         // fills only its own connection fields.
         dsnName = "";
         oleDbProviderName = ""; oleDbEncryptP = "";
         oleDbCurrentLocale = 0; oleDbDbms = 0;
         if (theDriver == CDadosCarregados.DbDriver.OLEDB) {
            oleDbProviderName = cursor1.getString(1);
            dbName = cursor1.getString(2);
            userName = cursor1.getString(3);
            password = cursor1.getString(4);
            oleDbCurrentLocale = CUtil.StringToInt(cursor1.getString(5));
            oleDbDbms = CUtil.StringToInt(cursor1.getString(6));
            oleDbEncryptP = cursor1.getString(7);
         } else {
            dsnName=cursor1.getString(1);
            dbName=cursor1.getString(2);
            userName=cursor1.getString(3);
            password=cursor1.getString(4);
         }
         /********************************************************************/
         //  Write the file header
         /********************************************************************/
         fileHeader = keyMarkerText + "T" + fieldSeparatorText +
            tableName + fieldSeparatorText + tableAlias + fieldSeparatorText +
            CUtil.IntToString(theDriver.ordinal());
         // After the marker, op "T", table name, alias and driver ordinal, an OLEDB header carries
         // seven connection fields and other drivers carry four (DSN, database, user, password). A
         // reader must therefore branch on the ordinal to find the later fields.
         if (theDriver == CDadosCarregados.DbDriver.OLEDB) {
            fileHeader += fieldSeparatorText + CUtil.IntToString(oleDbCurrentLocale) +
                  fieldSeparatorText + oleDbProviderName + fieldSeparatorText +
                  CUtil.IntToString(oleDbDbms) + fieldSeparatorText + dbName +
                  fieldSeparatorText + userName + fieldSeparatorText + password +
                  fieldSeparatorText + oleDbEncryptP;
         } else {
            fileHeader += fieldSeparatorText + dsnName + fieldSeparatorText +
                  dbName + fieldSeparatorText + userName + fieldSeparatorText + password;
         }
         // Select columns 11, 13 and 12 follow, in that order. Then comes the number of column
         // entries, which equals numFields because each result row yields one entry.
         fileHeader += fieldSeparatorText + cursor1.getString(11) +
               fieldSeparatorText + cursor1.getString(13) + fieldSeparatorText +
               cursor1.getString(12) + fieldSeparatorText + CUtil.IntToString(cursor1.getRowCount());
         /********************************************************************/
         sqlString = "Select _ROWID_";
         c = 0;
         // Each column adds its quoted name to the row select, and a header entry of name, type,
         // key flag and TBCTPC joined by char 4. For example, column QTY of type 2, key 0, TBCTPC
         // 1 gives QTY, 2, 0 and 1 with char 4 between them.
         while (!cursor1.isAtEnd()) {
            sqlString += ", \"" + cursor1.getString(17) + "\"";
            exportTypes[c] = CUtil.StringToInt(cursor1.getString(15));
            exportMasks[c] = cursor1.getString(19);
            //
            fileHeader += fieldSeparatorText + cursor1.getString(17) + recordSep +
               cursor1.getString(15) + recordSep + cursor1.getString(18) +
               recordSep + cursor1.getString(20);
            //
            c++;
            cursor1.moveNext();
         }
         // The header line ends the same way as every record, with endMarker then CRLF.
         fileHeader += endMarkerText + lineSeparator;
         //
         if (!writeText(fileHandle, fileHeader)) {
            try { fileHandle.close();    /*  Close the file                  */
            } catch(Exception e2) { }
            errorCode=-508;
            errorMessage="Error creating export file! Error writing data to " +
                         "file :" + CDadosCarregados.backupPath;
            errorCodeText="3.13";
            cursor1.freeTable(); cursor2.freeTable(); cursor3.freeTable();
            return(false);
         }
         /********************************************************************/
         //  Get all records to export
         /********************************************************************/
         sqlString += ", M_SYN From \"" + tableName + "\" Where M_SYN = 'N'";
         if (!cursor2.execute(sqlString)) {
            try { fileHandle.close();    /*  Close the file                  */
            } catch(Exception e2) { }
            errorCode=-103;
            errorMessage="Error creating export file! Error reading the records from " +
                         "the table " + tableName;
            errorCodeText="3.14";
            cursor1.freeTable(); cursor2.freeTable(); cursor3.freeTable();
            return(false);
         }
         /********************************************************************/
         recordCount=0;
         // This total is shown after the slash in the progress text, e.g. "Nº of records: 37 /
         // 250".
         lastRecordCount=CUtil.LongToString(cursor2.getRowCount());
         // The same savepoint name is used for every begin, rollback and commit in this method.
         // The first block's transaction starts here; later ones start in the loop condition.
         if (!cursor3.beginTransaction("_ZK_CriaFichEnv_KZ_")) {
            try { fileHandle.close();    /*  Close the file                  */
            } catch(Exception e2) { }
            errorCode=-105;
            errorMessage="Error creating export file! Error in begin transaction!\r\n" +
                  cursor3.errorMessage;
            errorCodeText="3.15";
            cursor1.freeTable(); cursor2.freeTable(); cursor3.freeTable();
            return(false);
         }
         cursor2.moveToFirst();
         //  Process the records in blocks of 100, each block in its own transaction
         do {
            // fileHeader is reused as the text buffer for the current block.
            fileHeader = "";
            t = 0;
            do {
               // At end of rows, any partial block is written, its savepoint committed and the
               // file closed. With 250 rows, two blocks of 100 are committed in the loop and this
               // branch writes the last 50. With exactly 200 rows, a new transaction is begun, the
               // buffer here is empty, the write is skipped and an empty savepoint is committed.
               if (cursor2.isAtEnd()) {
                  //  Write the last block and close the file
                  if (!fileHeader.equals("") && !writeText(fileHandle, fileHeader)) {
                     try { fileHandle.close();    /*  Close the file                  */
                     } catch(Exception e2) { }
                     errorCode=-508;
                     errorMessage="Error creating export file! Error writing data to " +
                                  "file :" + CDadosCarregados.backupPath;
                     errorCodeText="3.20";
                     cursor3.rollbackSavepoint("_ZK_CriaFichEnv_KZ_");
                     cursor1.freeTable(); cursor2.freeTable(); cursor3.freeTable();
                     return(false);
                  }
                  if (!cursor3.commitSavepoint("_ZK_CriaFichEnv_KZ_")) {
                     try { fileHandle.close();    /*  Close the file                  */
                     } catch(Exception e2) { }
                     errorCode=-106;
                     errorMessage="Error creating export file! Error in commit transaction!\r\n" +
                        cursor3.errorMessage;
                     errorCodeText="3.21";
                     cursor1.freeTable(); cursor2.freeTable(); cursor3.freeTable();
                     return(false);
                  }
                  try { fileHandle.close();    /*  Close the file                  */
                  } catch(Exception e2) {
                     errorCode=-504;
                     errorMessage="Error creating export file! Error closing file!\r\n" +
                           e2.getMessage();
                     errorCodeText="3.22";
                     cursor1.freeTable(); cursor2.freeTable(); cursor3.freeTable();
                     return(false);
                  }
                  cursor1.freeTable(); cursor2.freeTable(); cursor3.freeTable();
                  return(true);
               }
               // Record layout: keyMarker, op "A" and the table name, then one field per exported
               // column, each preceded by fieldSeparator.
               fileHeader += keyMarkerText + "A" + fieldSeparatorText + tableName;
               for (c=0; c<numFields; c++) {
                  s = cursor2.getString(c+1);    //  Remember : The first one is a _ROWID_
                  // Empty values of column types 2 and 3 become "0". Types 4, 5 and 6 go through
                  // the date, time and date-time formatters with the column mask; everything else
                  // is written as stored.
                  if (s.equals("") && ((exportTypes[c] == 2) || (exportTypes[c] == 3))) {
                     fileHeader += fieldSeparatorText + "0";
                  } else {
                     if (exportTypes[c] == 4) {
                        s = CUtil.formatDate(s, exportMasks[c]);
                     } else if (exportTypes[c] == 5) {
                        s = CUtil.formatTime(s, exportMasks[c]);
                     } else if (exportTypes[c] == 6) {
                        s = CUtil.formatDateTime(s, exportMasks[c]);
                     }
                     fileHeader += fieldSeparatorText + s;
                  }
               }
               fileHeader += endMarkerText + lineSeparator;
               //  Update the MSYN Flag in a new cursor
               if (!cursor3.execute("Update \"" + tableName + "\" Set M_SYN = 'Y' " +
                  "Where _ROWID_ = " + cursor2.getString(0))) {
                  try { fileHandle.close();    /*  Close the file                  */
                  } catch(Exception e2) { }
                  cursor3.rollbackSavepoint("_ZK_CriaFichEnv_KZ_");
                  errorCode=-103;
                  errorMessage="Error creating export file! Error updating a record from " +
                     "the table " + tableName ;
                  errorCodeText="3.16";
                  cursor1.freeTable(); cursor2.freeTable(); cursor3.freeTable();
                  return(false);
               }
               recordCount++;
               if (!cancelled) {
                  showStatus(STATUS_LINE_2, "N\u00ba of records: " + CUtil.IntToString(recordCount) +
                        " / " + lastRecordCount);
               }
               cursor2.moveNext();
               t++;
            } while (t < 100);
            //  Put the records at the file
            if (!writeText(fileHandle, fileHeader)) {
               try { fileHandle.close();    /*  Close the file                  */
               } catch(Exception e2) { }
               cursor3.rollbackSavepoint("_ZK_CriaFichEnv_KZ_");
               errorCode=-508;
               errorMessage="Error creating export file! Error writing data to " +
                            "file :" + CDadosCarregados.backupPath;
               errorCodeText="3.17";
               cursor1.freeTable(); cursor2.freeTable(); cursor3.freeTable();
               return(false);
            }
            if (!cursor3.commitSavepoint("_ZK_CriaFichEnv_KZ_")) {
               try { fileHandle.close();    /*  Close the file                  */
               } catch(Exception e2) { }
               errorCode=-106;
               errorMessage="Error creating export file! Error in commit transaction!\r\n" +
                  cursor3.errorMessage;
               errorCodeText="3.18";
               cursor1.freeTable(); cursor2.freeTable(); cursor3.freeTable();
               return(false);
            }
         } while (cursor3.beginTransaction("_ZK_CriaFichEnv_KZ_"));
         // Reached only when beginTransaction for the next block returns false.
         try { fileHandle.close();    /*  Close the file                  */
         } catch(Exception e2) { }
         errorCode=-105;
         errorMessage="Error creating export file! Error in begin transaction!\r\n" +
               cursor3.errorMessage;
         errorCodeText="3.19";
         cursor1.freeTable(); cursor2.freeTable(); cursor3.freeTable();
         return(false);
      } else {
         //  Close the file
         try { fileHandle.close();    /*  Close the file                  */
         } catch(Exception e2) {
            errorCode=-504;
            errorMessage="Error creating export file! Error closing file!\r\n" +
                  e2.getMessage();
            errorCodeText="3.12";
            cursor1.freeTable(); cursor2.freeTable(); cursor3.freeTable();
            return(false);
         }
         // This table had no exportable columns, so the file gains nothing from this call.
         cursor1.freeTable(); cursor2.freeTable(); cursor3.freeTable();
         return(true);
      }
   }

   /***************************************************************************
    *  Write a String to a file
    **************************************************************************/
   boolean writeText(FileOutputStream fileHandle, String exportBuffer) {
      // Encodes with CUtil.toUtf8Bytes and flushes after every write. Any exception yields false
      // with no detail, so callers attach their own error code and the file path.
      boolean result;
      //////////////////////////////////////////////////
      result = false;
      /************************************************************************/
      try {
         fileHandle.write(CUtil.toUtf8Bytes(exportBuffer));
         fileHandle.flush();
         result = true;
      } catch (Exception e) {
         result = false;
      }
      return(result);
   }

   /***************************************************************************
    *  Activates the connection and sends the file
    **************************************************************************/
   boolean sendData(String syncParameter) {
      // Runs the network part of the file session. It builds a RemoteConnection from the
      // configuration loaded by loadSyncConfig, with ToPDA as the incoming and ToPC as the
      // outgoing folder, and calls synchronize. Received files are then moved by
      // renameIncomingFilesFolder whatever synchronize returned, and success is reported only for
      // a return value of 0.
      String strVal, terminalName;
      int retVal, connectType;
      RemoteConnection remoteConnection;
      /***********************************************************************/
      connectType = CUtil.StringToInt(connectionType);
      // recordsEnabled travels to synchronize as the integer 1 or 0.
      strVal = "0";
      if (recordsEnabled) {
         strVal = "1";
      }
      /***********************************************************************/
      //  Activate the RAS connection
      if (connectionType.equals("3")) {
         // Only connection type "3" is bracketed by isConnected before and isReady after the
         // remote call.
         if (!isConnected()) {
            errorCode=-18;
            errorMessage="Error activating connection: " + serverName;
            errorCodeText="3.23";
            return(false);
         }
      }
      //  Keep going...
      terminalName = CDadosCarregados.terminalDescription.replace(' ', '_');
      remoteConnection = new RemoteConnection(this, connectType,
         CUtil.StringToInt(port), serverAddress, telephone,
         CUtil.StringToInt(receiveTimeout), CUtil.StringToInt(transactionTimeout),
         CUtil.StringToInt(writeTimeout),
         CUtil.StringToInt(bridgeType), parameter, CUtil.StringToInt(dataDbName),
         CUtil.StringToInt(standardDatabase), "X",
         CUtil.toForwardSlashes(CDadosCarregados.appDataPath + "\\ToPDA"),
         CUtil.toForwardSlashes(CDadosCarregados.appDataPath + "\\ToPC"),
         CDadosCarregados.appPrefix, CUtil.StringToInt(CDadosCarregados.terminalCode),
         terminalName, CDadosCarregados.certifiedDocConfig, CDadosCarregados.syncMode,
         !cancelled, masterPassword, encrypted, syncParameter);
      retVal = remoteConnection.synchronize(CUtil.StringToInt(strVal));
      // Copied even on success, so errorMessage can hold text from RemoteConnection while
      // errorCode stays 0.
      errorMessage=remoteConnection.errorMessage;
      //  Disconnect
      if (connectionType.equals("3")) {
         isReady();
      }
      /***********************************************************************/
      //  Move the received files
      /***********************************************************************/
      renameIncomingFilesFolder();
      //  See the results
      if (retVal == 0) {
         return(true);
      }
      errorCode=-19;
      // The code returned by RemoteConnection is prefixed in parentheses; for example, 12 gives
      // "(12) " followed by its message.
      errorMessage="("+CUtil.LongToString(retVal)+") " + remoteConnection.errorMessage;
      errorCodeText="3.24";
      return(false);
   }

   /***************************************************************************
    *  Read the synchronization configuration
    **************************************************************************/
   boolean loadSyncConfig(String tablePrefix) {
      // Loads the twenty SYN columns of the row whose SYNNUM equals syncNumber into the connection
      // fields, by select position 0 to 19. A failed query gives -403 and a missing row -404; both
      // share one message and differ only in errorCodeText, 3.3 or 3.4.
      String sqlString;
      DbCursor cursor;
      //////////////////////////////////////////////////
      sqlString = "Select SYNTIP, SYNPRT, SYNBDR, SYNPAR, SYNDTB, SYNSTB, "+
            "SYNFLX, SYNTMO, SYNTNT, SYNTMW, SYNREC, SYNALT, SYNNOM, "+
            "SYNSRV, SYNTEL, SYNUSR, SYNPWD, SYNMPW, SYNCMG, SYNENC From "+
            tablePrefix+"MFSYN Where SYNNUM = " + syncNumber;
      cursor = new DbCursor(CDadosCarregados.mainDatabase);
      if (!cursor.execute(sqlString)) {
         errorCode=-403;
         errorMessage="Error reading synchronization configuration!";
         errorCodeText="3.3";
         cursor.freeTable();
         return(false);
      }
      cursor.moveToFirst();
      if (cursor.isAtEnd()) {
         errorCode=-404;
         errorMessage="Error reading synchronization configuration!";
         errorCodeText="3.4";
         cursor.freeTable();
         return(false);
      }
      connectionType = cursor.getString(0);
      port = cursor.getString(1);
      bridgeType = cursor.getString(2);
      parameter = cursor.getString(3);
      dataDbName = cursor.getString(4);
      standardDatabase = cursor.getString(5);
      flexibleMode = cursor.getString(6);
      receiveTimeout = cursor.getString(7);
      transactionTimeout = cursor.getString(8);
      writeTimeout = cursor.getString(9);
      recordsEnabled = !cursor.getString(10).toUpperCase().equals("N");
      alternateMode = cursor.getString(11).toUpperCase().equals("S");
      serverName = cursor.getString(12);
      serverAddress = cursor.getString(13);
      telephone = cursor.getString(14);
      userName = cursor.getString(15);
      // Both stored passwords pass through CUtil.decode together with the current user name before
      // use.
      password = CUtil.decode(cursor.getString(16), CDadosCarregados.userName, true);
      masterPassword = CUtil.decode(cursor.getString(17), CDadosCarregados.userName, true);
      commandGroup = cursor.getString(18);
      encrypted = (CUtil.StringToInt(cursor.getString(19)) == 1);
      ///////////////////////////////////////////////////////////////////////
      if (connectionType.equals("")) {
         connectionType = "\"\"";
      }
      if (port.equals("")) {
         port = "\"\"";
      }
      if (bridgeType.equals("")) {
         bridgeType = "\"\"";
      }
      if (parameter.equals("")) {
         parameter = "\"\"";
      }
      if (dataDbName.equals("")) {
         dataDbName = "\"\"";
      }
      if (standardDatabase.equals("")) {
         standardDatabase = "\"\"";
      }
      if (flexibleMode.equals("")) {
         flexibleMode = "\"\"";
      }
      if (receiveTimeout.equals("")) {
         receiveTimeout = "\"\"";
      }
      if (transactionTimeout.equals("")) {
         transactionTimeout = "\"\"";
      }
      if (writeTimeout.equals("")) {
         writeTimeout = "\"\"";
      }
      if (serverAddress.equals("")) {
         serverAddress = "\"\"";
      }
      if (telephone.equals("")) {
         telephone = "\"\"";
      }
      ///////////////////////////////////////////////////////////////////////
      cursor.freeTable();
      return(true);
   }

   /***************************************************************************
    *  Does nothing
    **************************************************************************/
   boolean isConnected() {
      // Returns true unconditionally, so every caller proceeds as if the connection were
      // available.
      return(true);
   }

   /***************************************************************************
    *  Does nothing
    **************************************************************************/
   boolean isReady() {
      // Returns true unconditionally; every caller discards the result.
      return(true);
   }

   /*********************************************************************
    *  Grows a byte buffer, keeping its contents
    ********************************************************************/
   void growByteBuffer(ByteArrayHolder inBuffer, IntHolder bufSize1) {
      // The new capacity is (old + 1000) * 2, so 1000 becomes 4000 and 4000 becomes 10000. The
      // first old-size bytes are copied, and both holders are updated in place so the caller sees
      // the new array and size.
      byte[] outBuffer = new byte[(bufSize1.value+1000)*2];
      System.arraycopy(inBuffer.value, 0/*srcPos*/, outBuffer, 0/*dstPos*/, bufSize1.value);
      inBuffer.value = outBuffer;
      bufSize1.value = (bufSize1.value+1000)*2;
   }

   /*********************************************************************
    *  Grows a char buffer, keeping its contents
    ********************************************************************/
   void growCharBuffer(CharArrayHolder inBuffer, IntHolder bufSize1) {
      // Same growth rule for chars: importSyncFile's 10000-char buffer grows to 22000, then to
      // 46000.
      char[] outBuffer = new char[(bufSize1.value+1000)*2];
      System.arraycopy(inBuffer.chars, 0/*srcPos*/, outBuffer, 0/*dstPos*/, bufSize1.value);
      inBuffer.chars = outBuffer;
      bufSize1.value = (bufSize1.value+1000)*2;
   }

   /***************************************************************************
    *  Reads a field from the incoming synchronization file
    **************************************************************************/
   boolean readSyncField(TextFileReader textFileReader, ByteArrayHolder fieldData,
               IntHolder fieldSize, StringHolder outText) {
      // Reads bytes up to and including the next fieldSeparator or endMarker, then decodes the
      // bytes before it as UTF-8 into outText, so the terminator is consumed but not returned.
      // Decoding the whole field at once keeps multibyte characters intact, and the single-byte
      // delimiters cannot occur inside a UTF-8 sequence, whose bytes are all 0x80 or above.
      // Returns false if the file ends before a terminator; the caller is not told which
      // terminator ended the field.
      ByteHolder readByte;
      int c;
      /***********************************************************************/
      readByte=new ByteHolder((byte)0);
      c=0;
      while (true) {
         // Growing before the store keeps index c inside the array. fieldData and fieldSize
         // persist across calls, so the buffer only ever grows.
         if (c >= fieldSize.value) {
            growByteBuffer(fieldData, fieldSize);
         }
         if (!textFileReader.readByte(readByte)) {
            return(false);
         }
         fieldData.value[c]=readByte.value;
         if ((readByte.value == fieldSeparator) ||
               (readByte.value == endMarker)) {
            // The length passed is c, which excludes the terminator stored at index c.
            outText.value = CUtil.decodeUtf8(fieldData.value, c);
            return(true);
         }
         c++;
      }
   }

   /***************************************************************************
    *  Reads the file to synchronize
    **************************************************************************/
   boolean importSyncFile() {
      // Imports ToPDA/<tempPath>.KDF into the local tables inside one _ZK_LeFichSinc_KZ_
      // savepoint, so a failure rolls back every change made from the file. It scans for
      // keyMarker, then reads the operation letter, a fieldSeparator and the table name. "K"
      // empties the table, and "A" reads one field per local TBCTPD=1 column and stores the row
      // with M_SYN 'Y'. Any other letter, such as the "T" header lines written by exportTableFile,
      // is skipped by resuming the scan. A file that cannot be opened counts as nothing to import
      // and returns true.
      TextFileReader textFileReader;
      CharHolder char1, char2;
      StringHolder tableName;
      String lastTableName, insertStatement, strVal;
      int[] tableFieldTypes = null;
      String[] tableFieldMasks = null;
      int t, numFields;
      char[] textBuffer;
      IntHolder textBufferSize1;
      DbCursor cursor1, cursor2;
      StringHolder outText;
      ByteArrayHolder fieldData;
      IntHolder fieldSize;
      /***********************************************************************/
      recordCount = 0;
      textFileReader = new TextFileReader(10000);
      /***********************************************************************/
      CDadosCarregados.pdaOutboxPath = CUtil.toForwardSlashes(CDadosCarregados.appDataPath +
            "\\ToPDA\\" + CDadosCarregados.tempPath + ".KDF");
      CDadosCarregados.pcInboxPath = "";
      if (!textFileReader.openDetectBom(CDadosCarregados.pdaOutboxPath)) {
         return(true);
      }
      char1 = new CharHolder(' ');
      char2 = new CharHolder(' ');
      tableName = new StringHolder("");
      insertStatement = "";
      // textBuffer's length and textBufferSize1 start equal, and growCharBuffer keeps them in
      // step.
      textBuffer = new char[10000];
      textBufferSize1 = new IntHolder(10000);
      outText = new StringHolder("");
      numFields = 0;
      // fieldData and fieldSize start at 1000 bytes, are reused for every field and grow when a
      // field is longer.
      fieldData = new ByteArrayHolder(new byte[1000]);
      fieldSize = new IntHolder(1000);

      /***********************************************************************/
      /*  Read all records from the import file                              */
      /***********************************************************************/
      cursor2 = new DbCursor(CDadosCarregados.attachmentDatabase);
      cursor1 = new DbCursor(CDadosCarregados.mainDatabase);
      if (!cursor2.beginTransaction("_ZK_LeFichSinc_KZ_")) {
         errorCode=-105;
         errorMessage="Error reading synchronization file! Error in begin transaction!\r\n" +
               cursor2.errorMessage;
         errorCodeText="3.25";
         cursor2.freeTable();
         cursor1.freeTable();
         return(false);
      }
      throttleCounter = 0;
      lastTableName = "";
      // continue nextMarker restarts this loop, which reads a fresh character. Whatever remains of
      // an unwanted record is then skipped by the marker scan below.
      nextMarker:
      while (true) {
         throttleCounter++;
         if (throttleCounter >= 23) {
            CUtil.keepScreenAwake(CDadosCarregados.currentForm);
            if (!cancelled) {
               showStatus(STATUS_LINE_2, "N\u00ba of records: " + CUtil.IntToString(recordCount));
            }
            throttleCounter=0;
         }
         /********************************************************************/
         if (!textFileReader.readChar(char1)) {
            break;
         }
         // Walks characters until one equals keyMarker; anything else, such as the CRLF between
         // records, is passed over.
         do {
            /*****************************************************************/
            if (char1.value == keyMarker) {
               if (!textFileReader.readChar(char2)) {
                  if (!cancelled) {
                     showStatus(STATUS_LINE_2, "N\u00ba of records: " + CUtil.IntToString(recordCount));
                  }
                  textFileReader.close2();
                  cursor2.rollbackSavepoint("_ZK_LeFichSinc_KZ_");
                  errorCode=-507;
                  errorMessage="Error reading synchronization file! Unable to read record " +
                        "operation!";
                  errorCodeText="3.27";
                  cursor2.freeTable();
                  cursor1.freeTable();
                  return(false);
               }
               /**************************************************************/
               if (!textFileReader.readChar(char1)) {
                  if (!cancelled) {
                     showStatus(STATUS_LINE_2, "N\u00ba of records: " + CUtil.IntToString(recordCount));
                  }
                  textFileReader.close2();
                  cursor2.rollbackSavepoint("_ZK_LeFichSinc_KZ_");
                  errorCode=-507;
                  errorMessage="Error reading synchronization file! Unable to read separator" +
                        " between the operation and the table name.";
                  errorCodeText="3.28";
                  cursor2.freeTable();
                  cursor1.freeTable();
                  return(false);
               }
               /**************************************************************/
               if (char1.value != fieldSeparator) {
                  continue nextMarker;
               }
               /************************************************************/
               if (!readSyncField(textFileReader, fieldData, fieldSize, tableName)) {
                  if (!cancelled) {
                     showStatus(STATUS_LINE_2, "N\u00ba of records: " + CUtil.IntToString(recordCount));
                  }
                  textFileReader.close2();
                  cursor2.rollbackSavepoint("_ZK_LeFichSinc_KZ_");
                  errorCode=-507;
                  errorMessage="Error reading synchronization file! Unable to read name of " +
                        "the table.";
                  errorCodeText="3.29";
                  cursor2.freeTable();
                  cursor1.freeTable();
                  return(false);
               }
               /************************************************************/
               if ((char2.value != 'A') && (char2.value != 'a')) {
                  // Operation letters are case-insensitive. "K" deletes every row of the named
                  // table inside the savepoint and counts as one record; unknown letters are
                  // ignored.
                  if ((char2.value != 'K') && (char2.value != 'k')) {
                     //  Unknown operation: look for the next marker
                     continue nextMarker;
                  }
                  //  Delete all records from the table
                  if (!deleteLocalRecords(CDadosCarregados.tempPath, tableName.value, cursor2)) {
                     errorCode=-103;
                     errorMessage="Error reading synchronization file! Error delleting all "+
                           "records from table " + tableName.value + "\r\n" +
                           cursor2.errorMessage;
                     errorCodeText="3.33";
                     if (!cancelled) {
                        showStatus(STATUS_LINE_2, "N\u00ba of records: " + CUtil.IntToString(recordCount));
                     }
                     textFileReader.close2();
                     cursor2.rollbackSavepoint("_ZK_LeFichSinc_KZ_");
                     cursor2.freeTable();
                     cursor1.freeTable();
                     return(false);
                  }
                  /*****************************************************/
                  recordCount++;
                  continue nextMarker;
               }
               //  Read all fields for this tag from the import file
               if (!lastTableName.equalsIgnoreCase(tableName.value)) {
                  if (!cancelled) {
                     showStatus(STATUS_LINE_1, "Importing " + tableName.value);
                  }
                  //  Remember last table, generate INSERT, and get attributes
                  if (!cursor1.execute("Select TBCTYP, TBCCOL, TBCKEY, TBCORD, TBCMSK From "
                        + OdbcConnection.findTablePrefix(tableName.value)
                        + "MFTBC, " + OdbcConnection.findTablePrefix(tableName.value)
                        + "MFTAB Where TABTAB = '"
                        + tableName.value + "' And TBCIDO = TABIDO And TBCTPD=1 " +
                        "Order By TBCORD Asc")) {
                     if (!cancelled) {
                        showStatus(STATUS_LINE_2, "N\u00ba of records: " + CUtil.IntToString(recordCount));
                     }
                     textFileReader.close2();
                     cursor2.rollbackSavepoint("_ZK_LeFichSinc_KZ_");
                     errorCode=-408;
                     errorMessage="Error reading synchronization file! Error reading the fields "+
                           "from the table " + tableName.value;
                     errorCodeText="3.30";
                     cursor2.freeTable();
                     cursor1.freeTable();
                     return(false);
                  }
                  numFields = cursor1.getRowCount();
                  tableFieldTypes=new int[numFields];
                  tableFieldMasks=new String[numFields];
                  // The column list comes from local metadata; for example, columns ID and NAME
                  // give ("ID", "NAME", M_SYN).
                  insertStatement="(";
                  //  Fetch all fields
                  cursor1.moveToFirst();
                  t=0;
                  while (!cursor1.isAtEnd()) {
                     insertStatement+="\"" + cursor1.getString(1) + "\", ";
                     tableFieldTypes[t] = CUtil.StringToInt(cursor1.getString(0));
                     tableFieldMasks[t] = cursor1.getString(4);
                     //
                     t++;
                     cursor1.moveNext();
                  }
                  insertStatement += "M_SYN)";
                  // Metadata is cached per table name, compared case-insensitively, so a run of
                  // records for one table queries it once. Records for ORDERS, ORDERS, ITEMS,
                  // ORDERS query it three times.
                  lastTableName = tableName.value;
               }
               // Values are assembled in a char array; t is the next free index and starts after
               // the opening parenthesis.
               textBuffer[0]='(';
               t=1;
               outText.value="";
               // The number of fields read per record comes from local metadata, not from the
               // file. Surplus fields in a record are passed over by the next marker scan.
               for (int c=0; c<numFields; c++) {
                  outText.value="";
                  if (!readSyncField(textFileReader, fieldData, fieldSize, outText)) {
                     if (!cancelled) {
                        showStatus(STATUS_LINE_2, "N\u00ba of records: " + CUtil.IntToString(recordCount));
                     }
                     textFileReader.close2();
                     cursor2.rollbackSavepoint("_ZK_LeFichSinc_KZ_");
                     errorCode=-507;
                     errorMessage="Error reading synchronization file! Unable to read the " +
                           "values of the fields.";
                     errorCodeText="3.31";
                     cursor2.freeTable();
                     cursor1.freeTable();
                     return(false);
                  }
                  // Types 1, 4, 5 and 6 are written in quotes after embedded single quotes are
                  // doubled. Types 4, 5 and 6 are also converted by the mask-driven parsers, which
                  // receive the already doubled text.
                  if ((tableFieldTypes[c] == 1) || (tableFieldTypes[c] == 4) ||
                      (tableFieldTypes[c] == 5) || (tableFieldTypes[c] == 6)) {
                     //  Create SQL Expresion for this field
                     outText.value = outText.value.replace("'", "''");
                     if (tableFieldTypes[c] == 4) {
                        outText.value = CUtil.parseDate(outText.value, tableFieldMasks[c]);
                     } else if (tableFieldTypes[c] == 5) {
                        outText.value = CUtil.parseTime(outText.value, tableFieldMasks[c]);
                     } else if (tableFieldTypes[c] == 6) {
                        outText.value = CUtil.parseDateTime(outText.value, tableFieldMasks[c]);
                     }
                     // Grows until the value plus the current position fits with 20 chars to
                     // spare, which covers the quotes, the comma and the closing 'Y'). For
                     // example, with 10000 chars, t = 9990 and a 5-char value, 9995 > 9980
                     // triggers growth to 22000.
                     while (outText.value.length()+t > textBufferSize1.value-20){
                        // The holder carries the array into growCharBuffer and back, because that
                        // method replaces it.
                        CharArrayHolder textBufferHolder = new CharArrayHolder(textBuffer);
                        growCharBuffer(textBufferHolder, textBufferSize1);
                        textBuffer = textBufferHolder.chars;
                     }
                     textBuffer[t] = '\'';
                     t++;
                     outText.value.getChars(0, outText.value.length(), textBuffer, t);
                     t+=outText.value.length();
                     textBuffer[t] = '\'';
                     t++;
                     textBuffer[t] = ',';
                     t++;
                  } else {
                     // For other types, an empty value becomes 0 and a leading dot gains a zero,
                     // e.g. ".5" becomes "0.5". The result is still quoted, with its quotes
                     // doubled.
                     if (outText.value.equals("")) {
                        outText.value = "0";
                     } else if (CUtil.left(outText.value, 1).equals(".")) {
                        outText.value = "0" + outText.value;
                     }
                     outText.value = "'" + outText.value.replace("'", "''") + "'";
                     while (outText.value.length()+t > textBufferSize1.value-20){
                        CharArrayHolder textBufferHolder = new CharArrayHolder(textBuffer);
                        growCharBuffer(textBufferHolder, textBufferSize1);
                        textBuffer = textBufferHolder.chars;
                     }
                     outText.value.getChars(0, outText.value.length(), textBuffer, t);
                     t+=outText.value.length();
                     textBuffer[t] = ',';
                     t++;
                  }
               }
               //  Add the tag
               textBuffer[t] = '\'';
               t++;
               // Every imported row is stored with M_SYN 'Y', so the export steps, which select
               // M_SYN = 'N', do not send it back.
               textBuffer[t] = 'Y';
               t++;
               textBuffer[t] = '\'';
               t++;
               textBuffer[t] = ')';
               t++;
               //  Write the record to the database
               strVal = String.valueOf(textBuffer, 0, t);
               // Insert Or Replace replaces a row that conflicts on a unique key instead of
               // failing the import.
               if (!insertOrReplace(CDadosCarregados.tempPath, tableName.value, strVal,
                     insertStatement, cursor2)) {
                  errorCode=-103;
                  errorMessage="Error reading synchronization file! Error inserting new"+
                        " record in database\r\n"+cursor2.errorMessage;
                  errorCodeText="3.32";
                  if (!cancelled) {
                     showStatus(STATUS_LINE_2, "N\u00ba of records: " + CUtil.IntToString(recordCount));
                  }
                  textFileReader.close2();
                  cursor2.rollbackSavepoint("_ZK_LeFichSinc_KZ_");
                  cursor2.freeTable();
                  cursor1.freeTable();
                  return(false);
               }
               recordCount++;
               //  Go to the next line
               continue nextMarker;
            }
         } while (textFileReader.readChar(char1));
         /*****************************************************************/
         //  End of file reached while looking for a marker
         if (!cancelled) {
            showStatus(STATUS_LINE_2, "N\u00ba of records: " + CUtil.IntToString(recordCount));
         }
         textFileReader.close2();
         // Commit after the last record; the reader is closed first, and a failed commit is
         // reported as 3.26.
         if (!cursor2.commitSavepoint("_ZK_LeFichSinc_KZ_")) {
            errorCode=-106;
            errorMessage="Error reading synchronization file! Error in commit transaction!\r\n" +
                  cursor2.errorMessage;
            errorCodeText="3.26";
            cursor2.freeTable();
            cursor1.freeTable();
            return(false);
         }
         cursor2.freeTable();
         cursor1.freeTable();
         return(true);
      }
      /***********************************************************************/
      //  Close file
      if (!cancelled) {
         showStatus(STATUS_LINE_2, "N\u00ba of records: " + CUtil.IntToString(recordCount));
      }
      textFileReader.close2();
      if (!cursor2.commitSavepoint("_ZK_LeFichSinc_KZ_")) {
         errorCode=-106;
         errorMessage="Error reading synchronization file! Error in commit transaction!\r\n" +
               cursor2.errorMessage;
         errorCodeText="3.34";
         cursor2.freeTable();
         cursor1.freeTable();
         return(false);
      }
      cursor2.freeTable();
      cursor1.freeTable();
      return(true);
   }

   /***************************************************************************
    *  Inserts a record to the database
    **************************************************************************/
   boolean insertOrReplace(String dataName, String tableName, String values,
         String insertStatement, DbCursor cursor1) {
      // Builds, for example, Insert Or Replace Into "ITEMS" ("ID", M_SYN) Values('7','Y') from the
      // column list and the values text.
      return(cursor1.execute("Insert Or Replace Into \"" + tableName + "\" " +
         insertStatement + " Values" + values));
   }

   /***************************************************************************
    *  Delete the outgoing parameter file
    **************************************************************************/
   void deleteExportFile() {
      // Removes ToPC/<tempPath>.KDD after a failed step. The result of delete is ignored, and the
      // KDF and KDR files are left in place.
      String fullPath;
      File ff;
      ///////////////////////////////////////////////////////////////////////
      fullPath = CUtil.toForwardSlashes(CDadosCarregados.appDataPath+"\\ToPC\\"+CDadosCarregados.tempPath+".KDD");
      ff = new File(fullPath);
      ff.delete();
   }

   /***************************************************************************
    *  Write the parameter file to the outbox
    **************************************************************************/
   boolean writeParameterFile(String importTableList) {
      // Writes two parameter files into ToPC: KDriverProject.KDR, which holds only tempPath, and
      // <tempPath>.KDD. The KDD file gets one line per import table that has TBCTPD=1 columns.
      // Each line holds the table name, alias, driver ordinal, connection fields, time modes,
      // column count and a Select for the source; the Select gets the filter expression as its
      // WHERE when the entry's filter flag is 1. The list parsed is the importTables field, and
      // both files are overwritten.
      FileOutputStream tempOut;
      byte[] outBuffer;
      String fromSql, whereSql;
      DbCursor cursor1;
      String outLine, qualifier;
      String oleDbProviderName;
      String dsnName;
      CDadosCarregados.DbDriver theDriver;
      int dbType;
      String dbName, userName, password;
      boolean noLockP, useQuotesP;
      int oleDbCurrentLocale, oleDbDbms, c, t;
      String oleDbEncryptP;
      String recordSep, tp, tableName;
      CMyToken tableList, tableXList;
      String tableXName, localTimeMode, remoteTimeMode;
      String filterFlag, expression, expressionVersion;
      StringHolder fromHolder;
      /***********************************************************************/
      recordSep = String.valueOf((char)(4));
      /***********************************************************************/
      //  Create the file KDriverProject.KDR
      try {
         // Opened with append false, so each session starts a fresh file.
         tempOut=new FileOutputStream(CUtil.toForwardSlashes(CDadosCarregados.appDataPath+"\\ToPC\\KDriverProject.KDR"), false/*append*/);
      } catch(Exception e) {
         errorCode=-503;
         errorMessage="Error creating parameter file! Unable to open file!\r\n"+e.getMessage();
         errorCodeText="3.5";
         return(false);
      }
      //  Write the name used for the data files
      outBuffer=CUtil.toUtf8Bytes(CDadosCarregados.tempPath);
      try {
         tempOut.write(outBuffer);
      } catch(Exception e) {
         errorCode=-508;
         errorMessage="Error creating parameter file! Error writing to file!\r\n"+e.getMessage();
         errorCodeText="3.96";
         try {
            tempOut.close();
         } catch(Exception e2) {}
         return(false);
      }
      //  Close the file
      try {
         // Close failures on the KDR file are ignored; only the KDD close is reported.
         tempOut.close();
      } catch(Exception e) {}
      /***********************************************************************/
      //  Create the .KDD parameter file
      try {
         tempOut=new FileOutputStream(CUtil.toForwardSlashes(CDadosCarregados.appDataPath + "\\ToPC\\" + CDadosCarregados.tempPath + ".KDD"), false/*append*/);
      } catch(Exception e) {
         errorCode=-503;
         errorMessage="Error creating parameter file! Unable to open file!\r\n"+e.getMessage();
         errorCodeText="3.6";
         return(false);
      }
      // The driver-specific locals are set once before the loop and reassigned only by tables of
      // the matching driver.
      cursor1 = new DbCursor(CDadosCarregados.mainDatabase);
      dsnName = "";
      oleDbProviderName = ""; oleDbEncryptP = "";
      oleDbCurrentLocale = 0; oleDbDbms = 0;
      /***********************************************************************/
      tableList = new CMyToken(importTables, recordSep);
      while (true) {
         if (!tableList.HasTokens()) {
            break;
         }
         /********************************************************************/
         tableXList = new CMyToken(tableList.GetNextToken(), "\005");
         // Each entry holds name, alias and filter flag separated by char code 5; an entry with an
         // empty name is skipped.
         tableName = tableXList.GetNextToken();
         tableXName = tableXList.GetNextToken();
         filterFlag = tableXList.GetNextToken();
         if (tableName.equals("")) {
            continue;
         }
         /********************************************************************/
         //  Get the parameters for the database
         tp = OdbcConnection.findTablePrefix(tableName);
         // cursor1 first returns the table's connection row and is then reused for the column
         // query, so every connection value must be read before that second execute.
         if (!cursor1.execute("Select ODBTYP, ODBODB, ODBDBN, ODBOUS, ODBOPW, "+
               "ODBOLP, ODBPRT, ODBCST, ODBNUM, ODBLTM, ODBRTM, ODBUAQ, " +
               "ODBNLO, ODBPRF, ODBPTH, TABFLT, TABFVR From "+tp+"MFTAB, " +
               ""+tp+"MFODB Where TABTAB = '" + tableName + "' And "+
               "TABIDP = ODBIDP")) {
            errorCode=-406;
            errorMessage="Error reading the tables from the Data Base!";
            errorCodeText="3.1";
            try {
               tempOut.close();
            } catch(Exception e2) {}
            cursor1.freeTable();
            return(false);
         }
         cursor1.moveToFirst();
         // A table with no connection row is an error (-407), not a skip.
         if (cursor1.isAtEnd()) {
            errorCode=-407;
            errorMessage="Error reading the tables from the Data Base!";
            errorCodeText="3.2";
            try {
               tempOut.close();
            } catch(Exception e2) {}
            cursor1.freeTable();
            return(false);
         }
         dbType=CUtil.StringToInt(cursor1.getString(0));
         if (dbType == 2) {
            theDriver = CDadosCarregados.DbDriver.OLEDB;
         } else if (dbType == 3) {
            theDriver = CDadosCarregados.DbDriver.SQLITE;
         } else {
            theDriver = CDadosCarregados.DbDriver.ODBC;
         }
         if (theDriver == CDadosCarregados.DbDriver.OLEDB) {
            oleDbProviderName = cursor1.getString(1);
            dbName = cursor1.getString(2);
            userName = cursor1.getString(3);
            password = cursor1.getString(4);
            oleDbCurrentLocale = CUtil.StringToInt(cursor1.getString(5));
            oleDbDbms = CUtil.StringToInt(cursor1.getString(6));
            oleDbEncryptP = cursor1.getString(7);
         } else {
            dsnName = cursor1.getString(1);
            dbName = cursor1.getString(2);
            userName = cursor1.getString(3);
            password = cursor1.getString(4);
         }
         ////////////////////////////////////////////////////////////////////
         localTimeMode = cursor1.getString(9);
         // Time modes are copied as text. Columns 11 and 12 become flags only when they are
         // exactly "1".
         remoteTimeMode = cursor1.getString(10);
         useQuotesP = cursor1.getString(11).equals("1");
         noLockP = cursor1.getString(12).equals("1");
         qualifier = cursor1.getString(13);
         // A non-empty qualifier gets a dot so it can prefix table names directly, e.g. SALES
         // gives SALES.CLIENTS.
         if (!qualifier.equals("")) {
            qualifier = qualifier + ".";
         }
         //  Filter expression and the version of its syntax
         if (filterFlag.equals("1")) {
            expression = cursor1.getString(15);
            expressionVersion = cursor1.getString(16);
         } else {
            // Without a filter the expression stays empty, so the version default never reaches
            // the evaluator.
            expression = "";
            expressionVersion = "3.0";
         }
         //  Get the table columns and other stuff
         if (!cursor1.execute("Select TBCTYP, TBCORD, TBCCOL, TBCKEY From " +
                              ""+tp+"MFTBC, "+tp+"MFTAB Where TABTAB = '" +
               tableName + "' And TBCIDO = TABIDO And TBCTPD=1 " +
               "Order By TBCORD Asc")) {
            errorCode=-408;
            errorMessage="Error creating parameter file! Error reading the columns from " +
               "the table " + tableName;
            errorCodeText="3.7";
            try {
               tempOut.close();
            } catch(Exception e2) {}
            cursor1.freeTable();
            return(false);
         }
         // t is the column count written into the line; a table with no columns produces no line
         // at all.
         t=cursor1.getRowCount();
         if (t == 0) {
            continue;
         }
         //  Create the Select
         cursor1.moveToFirst();
         c=0;
         // For example, columns ID and NAME with quoting, nolock and qualifier SALES give Select
         // "ID", "NAME" From SALES."CLIENTS"(nolock).
         fromSql = "Select ";
         while (!cursor1.isAtEnd()) {
            if (c > 0) {
               fromSql += ", ";
            }
            if (useQuotesP) {
               fromSql += "\"" + cursor1.getString(2) + "\"";
            } else {
               fromSql += cursor1.getString(2);
            }
            cursor1.moveNext();
            c++;
         }
         //  Get the table name
         if (noLockP) {
            if (useQuotesP) {
               fromSql += " From "+qualifier+"\"" + tableName + "\"(nolock)";
            } else {
               fromSql += " From "+qualifier+tableName + "(nolock)";
            }
         } else if (useQuotesP) {
            fromSql += " From "+qualifier+"\"" + tableName + "\"";
         } else {
            fromSql += " From "+qualifier+tableName;
         }
         //
         if (!expression.equals("")) {
            // The evaluator may rewrite the FROM text through the holder, which is read back
            // before the WHERE is appended; an empty result adds no WHERE. Version "2.4"
            // expressions use buildSqlExpression, and any other version uses evaluateString.
            fromHolder = new StringHolder(fromSql);
            if (expressionVersion.equals("2.4")) {
               whereSql=whereBuilder.buildSqlExpression(expression, fromHolder,
                     useQuotesP, noLockP, qualifier, null);
            } else {
               whereSql=whereBuilder.evaluateString(expression, null, 1, 1, fromHolder,
                     useQuotesP, noLockP, qualifier, null, 0, null, 0);
            }
            fromSql = fromHolder.value;
            if (!whereSql.equals("")) {
               fromSql += " Where " + whereSql;
            }
         }
         //  Generate the parameter file
         outLine = keyMarkerText + tableName + fieldSeparatorText + tableXName +
                  fieldSeparatorText + CUtil.IntToString(theDriver.ordinal());
         // Line layout: keyMarker followed directly by the table name, with no op letter unlike
         // the KDF header, then alias and driver ordinal. Next come seven OLEDB or four other
         // connection fields, the time modes, the column count and the Select, closed by endMarker
         // and CRLF.
         if (theDriver == CDadosCarregados.DbDriver.OLEDB) {
            outLine+=fieldSeparatorText+CUtil.IntToString(oleDbCurrentLocale)+
                  fieldSeparatorText+oleDbProviderName+fieldSeparatorText+
                  CUtil.IntToString(oleDbDbms)+fieldSeparatorText+dbName+
                  fieldSeparatorText+userName+fieldSeparatorText+password+
                  fieldSeparatorText+oleDbEncryptP;
         } else {
            outLine+=fieldSeparatorText+dsnName+fieldSeparatorText+dbName+
                  fieldSeparatorText+userName+fieldSeparatorText+password;
         }
         outLine += fieldSeparatorText + localTimeMode + fieldSeparatorText +
            remoteTimeMode + fieldSeparatorText + CUtil.IntToString(t) +
            fieldSeparatorText + fromSql + endMarkerText + lineSeparator;
         outBuffer = CUtil.toUtf8Bytes(outLine);
         try {
            tempOut.write(outBuffer);
         } catch(Exception e) {
            errorCode=-508;
            errorMessage="Error creating parameter file! Error writing to file!\r\n"+
                  e.getMessage();
            errorCodeText="3.8";
            try {
               tempOut.close();
            } catch(Exception e2) {}
            cursor1.freeTable();
            return(false);
         }
         /********************************************************************/
      }
      /***********************************************************************/
      //  Close the file
      try {
         tempOut.close();
      } catch(Exception e) {
         errorCode=-504;
         errorMessage="Error creating parameter file! Error closing file!\r\n" +
               e.getMessage();
         errorCodeText="3.9";
         cursor1.freeTable();
         return(false);
      }
      /***********************************************************************/
      cursor1.freeTable();
      return(true);
   }

   /***************************************************************************
    *  Moves the received files to the configured folders
    **************************************************************************/
   boolean renameIncomingFiles() {
      // Moves received files using the history entries. For each entry with both a form prefix and
      // a folder, every ToPDA file whose name starts with the prefix is copied into the normalized
      // folder with the prefix cut off, replacing any existing file. The source is deleted only
      // after a successful copy. A failed copy posts a message and returns false, leaving later
      // files unmoved.
      String destFilePath;
      File destFile;
      File[] commandPaths;
      String sourceFileName;
      StringHolder errorMessage1;
      /***********************************************************************/
      for (int c=0; c<CDadosCarregados.historyCount; c++) {
         if (!CDadosCarregados.historyForms[c].equals("") && !CDadosCarregados.historyParams[c].equals("")) {
            // The listing is re-read for every history entry, so files moved by an earlier entry
            // are not seen again. File.listFiles returns null when ToPDA is not a directory, so
            // that folder must exist.
            commandPaths=(new File(CUtil.toForwardSlashes(CDadosCarregados.appDataPath+"\\ToPDA"))).listFiles();
            for (int r=0; r<commandPaths.length; r++) {
               if (commandPaths[r].isFile()) {
                  sourceFileName=commandPaths[r].getName();
                  // For example, prefix RPT_ and file RPT_jan.pdf give jan.pdf inside the entry's
                  // folder.
                  if (sourceFileName.startsWith(CDadosCarregados.historyForms[c])) {
                     destFilePath=
                          CUtil.normalizeDirPath(CDadosCarregados.historyParams[c],false);
                     destFilePath=
                        CUtil.toForwardSlashes(destFilePath+CUtil.substringFrom(sourceFileName,
                        CDadosCarregados.historyForms[c].length()));
                     destFile=new File(destFilePath);
                     // Names that resolve outside the destination folder, such as ones containing
                     // .. segments, are skipped silently.
                     if (!isInsideFolder(CDadosCarregados.historyParams[c], destFile)) {
                        continue;
                     }
                     // Deleting first lets the copy replace an existing file; the delete result is
                     // not checked.
                     destFile.delete();
                     errorMessage1=new StringHolder("");
                     if (CUtil.copyFile(commandPaths[r].getAbsolutePath(),
                            destFile.getAbsolutePath(), false, errorMessage1,
                            null)) {
                        commandPaths[r].delete();
                     } else {
                        //  Get out!
                        CUtil.postMessage("", "Error renaming file \"" +
                              commandPaths[r].getAbsolutePath() + "\" to \"" +
                              destFile.getAbsolutePath() + "\"!\r\n" +
                              errorMessage1.value, context, handler);
                        return(false);
                     }
                  }
               }
            }
         }
      }
      /***********************************************************************/
      return(true);
   }

   /***************************************************************************
    *  Checks that a file lies inside the given folder
    **************************************************************************/
   private static boolean isInsideFolder(String baseFolder, File file) {
      // Compares canonical paths, which resolve . and .. segments and symbolic links, and requires
      // the target to start with the base plus a separator. Base /data/in accepts /data/in/a.txt
      // but rejects /data/inbox/a.txt and the base folder itself. Any IOException while resolving
      // counts as outside.
      try {
         String base = new File(CUtil.toForwardSlashes(baseFolder)).getCanonicalPath();
         String target = file.getCanonicalPath();
         if (!base.endsWith(File.separator)) {
            base += File.separator;
         }
         return(target.startsWith(base));
      } catch (IOException e) {
         return(false);
      }
   }

   /***************************************************************************
    *  Copies the received "#" prefixed files to their folders
    **************************************************************************/
   boolean renameIncomingFilesFolder() {
      // When history entries exist, only renameIncomingFiles runs. Otherwise two passes over ToPDA
      // copy files into appDataPath. Names starting with #01 go to the root with those three
      // characters removed. Names starting with # that contain at least two # characters go to the
      // subfolder given by one #-field, named by the next. Unlike renameIncomingFiles, the sources
      // are not deleted here.
      String destFilePath;
      File destFile;
      File[] commandPaths;
      String sourceFileName;
      StringHolder errorMessage1;
      String groupName, fileName;
      //////////////////////////////////////////////////
      if (CDadosCarregados.historyCount > 0) {
         return(renameIncomingFiles());
      }
      /***********************************************************************/
      commandPaths =(new File(CUtil.toForwardSlashes(CDadosCarregados.appDataPath+ "\\ToPDA"))).listFiles();
      for (int r=0; r<commandPaths.length; r++) {
         if (commandPaths[r].isFile()) {
            sourceFileName = commandPaths[r].getName();
            // For example, #01config.xml is copied to appDataPath with the name taken from
            // position 3 on. It is not handled by the second pass unless its name holds another #.
            if (sourceFileName.startsWith("#01")) {
               destFilePath = CUtil.normalizeDirPath(CDadosCarregados.appDataPath, false);
               destFilePath = CUtil.toForwardSlashes(destFilePath +
                                                  CUtil.substringFrom(sourceFileName, 3));
               destFile = new File(destFilePath);
               if (!isInsideFolder(CDadosCarregados.appDataPath, destFile)) {
                  continue;
               }
               destFile.delete();
               errorMessage1 = new StringHolder("");
               if (!CUtil.copyFile(commandPaths[r].getAbsolutePath(),
                                  destFile.getAbsolutePath(), false,
                                  errorMessage1, null)) {
                  //  Get out!
                  CUtil.postMessage("", "Error renaming file \"" +
                                  commandPaths[r].getAbsolutePath() + "\" to \"" +
                                  destFile.getAbsolutePath() + "\"!\r\n" +
                                  errorMessage1.value, context, handler);
                  return(false);
               }
            }
         }
      }
      /***********************************************************************/
      commandPaths = (new File(CUtil.toForwardSlashes(CDadosCarregados.appDataPath + "\\ToPDA"))).listFiles();
      for (int r=0; r<commandPaths.length; r++) {
         if (commandPaths[r].isFile()) {
            sourceFileName=commandPaths[r].getName();
            if ((sourceFileName.startsWith("#")) &&
                  (CUtil.countChar(sourceFileName,'#') > 1)) {
               // The two #-fields come from CUtil.getField with indexes 1 and 2. The destination
               // is appDataPath, the group name, a backslash and the file name, passed through
               // toForwardSlashes.
               groupName = CUtil.getField(sourceFileName, 1, '#');
               fileName = CUtil.getField(sourceFileName, 2, '#');
               destFilePath =
                    CUtil.normalizeDirPath(CDadosCarregados.appDataPath, false);
               destFilePath = CUtil.toForwardSlashes(destFilePath +
                     groupName + "\\" + fileName);
               destFile=new File(destFilePath);
               if (!isInsideFolder(CDadosCarregados.appDataPath, destFile)) {
                  continue;
               }
               destFile.delete();
               errorMessage1 = new StringHolder("");
               if (!CUtil.copyFile(commandPaths[r].getAbsolutePath(),
                                  destFile.getAbsolutePath(), false,
                                  errorMessage1, null)) {
                  //  Get out!
                  CUtil.postMessage("", "Error renaming file \"" +
                                  commandPaths[r].getAbsolutePath() + "\" to \"" +
                                  destFile.getAbsolutePath() + "\"!\r\n" +
                                  errorMessage1.value, context, handler);
                  return(false);
               }
            }
         }
      }
      /***********************************************************************/
      return(true);
   }

   /***************************************************************************
    *  Executes a synchronization session
    **************************************************************************/
   void runSyncSession(final String tablePrefix, final String syncParameter) {
      /***********************************************************************/
      //  Get this sync configuration (mode 3 keeps the current one)
      if (syncMode != 3) {
         // Runs the file exchange in a fixed order: configuration, parameter files, export of
         // every export table into one KDF, the remote exchange, then import and deletion of the
         // received KDF. A failure at any step stops the session with the error triple set.
         // Failures in the parameter, export and send steps also delete the outgoing KDD file.
         if (!cancelled) {
            showStatus(STATUS_LINE_1, "Reading synchronization configuration...");
         }
         if (!loadSyncConfig(tablePrefix)) {
            // The step code is prefixed to the one loadSyncConfig set, e.g. 3.4 becomes
            // "3.56;3.4".
            errorCodeText="3.56;"+errorCodeText;
            return;
         }
      }
      /***********************************************************************/
      if (!cancelled) {
         showStatus(STATUS_LINE_1, "Creating parameter file...");
      }
      if (!writeParameterFile(importTables)) {
         /*  Delete the outgoing files                                        */
         deleteExportFile();
         return;
      }
      /***********************************************************************/
      recordCount = 0;
      // Export entries are split by char code 4, then by char code 5 into table name and alias;
      // the alias is stored in the KDF header.
      String s = String.valueOf((char)(4));
      CMyToken tableList = new CMyToken(exportTables, s);
      while (true) {
         if (!tableList.HasTokens()) {
            break;
         }
         /********************************************************************/
         String tableXName = tableList.GetNextToken();
         CMyToken tableXList = new CMyToken(tableXName, "\005");
         String tableName = tableXList.GetNextToken();
         tableXName = tableXList.GetNextToken();
         /*  Export the records in KDF format                                 */
         if (!tableName.equals("")) {
            if (!cancelled) {
               showStatus(STATUS_LINE_1, "Exporting " + tableName);
               showStatus(STATUS_LINE_2, "");
            }
            // Each call appends another table section to the same KDF file.
            if (!exportTableFile(tableName, tableXName)) {
               //  Delete the outgoing files
               deleteExportFile();
               return;
            }
         }
      }
      /***********************************************************************/
      if (syncMode != 3) {
         // Mode 3 exports locally without contacting the server; the import below then reads
         // whatever received file already exists.
         if (!cancelled) {
            showStatus(STATUS_LINE_1, "Comunication");
            showStatus(STATUS_LINE_2, "");
         }
         if (!sendData(syncParameter)) {
            //  Delete the outgoing files
            deleteExportFile();
            return;
         }
      }
      /***********************************************************************/
      if (!importSyncFile()) {
         // A failed import leaves the received file in place, and its savepoint has already rolled
         // back the changes.
         return;
      }
      if (!cancelled) {
         showStatus(STATUS_LINE_2, "N\u00ba of records: " + CUtil.IntToString(recordCount));
         showStatus(STATUS_LINE_1, "");
         showStatus(STATUS_LINE_2, "");
      }
      //  Delete the imported file
      if (!(new File(CDadosCarregados.pdaOutboxPath)).delete()) {
         // A failed deletion ends the session without setting an error.
         return;
      }
      /***********************************************************************/
   }

   /***************************************************************************
    *  Executes a synchronization session table by table,
    *  reading and writing the remote database directly.
    **************************************************************************/
   void runTableSync(String tablePrefix) {
      // Mode 2 session. It reads server, port, timeouts, identity, passwords and tunnel flag from
      // MFSYN. It then pushes unsynchronized rows of every export entry with exportRemoteTable and
      // pulls rows of every import entry with importRemoteTable. Each table opens and closes its
      // own slot on CDadosCarregados.serverSettings, and the first failing table ends the run.
      DbCursor cursor1;
      boolean noLockP, useQuotesP, localTimeMode, remoteTimeMode;
      String tp, tableName, modeFlag, filterFlag, qualifier;
      String expression, expressionVersion;
      CMyToken tableList, tableXList;
      int timeout, numT, delayT, dbType;
      String server, remotePort, remotePassword;
      boolean encryptedTunnel;
      String dsnName, dbName, dbUserName, dbPassword;
      CDadosCarregados.DbDriver theDriver;
      int oleDbCurrentLocale, oleDbDbms;
      String oleDbProviderName, oleDbEncryptP;
      //////////////////////////////////////////////////
      showStatus(STATUS_LINE_1, "Reading synchronization configuration...");
      //  Get the synchronization configuration from the cursor
      cursor1 = new DbCursor(CDadosCarregados.mainDatabase);
      dsnName = "";
      oleDbProviderName = ""; oleDbEncryptP = "";
      oleDbCurrentLocale = 0; oleDbDbms = 0;
      // Only twelve SYN columns are read here; the file-exchange fields keep whatever values they
      // had.
      if (!cursor1.execute("Select SYNSRV, SYNPRT, SYNTMO, SYNTNT, SYNTMW, " +
            "SYNNOM, SYNTEL, SYNUSR, SYNPWD, SYNMPW, SYNCMG, SYNENC From "+
            tablePrefix+"MFSYN Where SYNNUM = " + syncNumber)) {
         errorCode=-403;
         errorMessage="Error reading synchronization configuration!";
         errorCodeText="3.35";
         cursor1.freeTable();
         return;
      }
      cursor1.moveToFirst();
      if (cursor1.isAtEnd()) {
         errorCode=-404;
         errorMessage="Error reading synchronization configuration!";
         errorCodeText="3.36";
         cursor1.freeTable();
         return;
      }
      // server and the three timing values feed openSlot directly: SYNTMO becomes the timeout,
      // SYNTNT the numT argument and SYNTMW the delayT argument.
      server=cursor1.getString(0);
      remotePort=cursor1.getString(1);
      timeout=CUtil.StringToInt(cursor1.getString(2));
      numT=CUtil.StringToInt(cursor1.getString(3));
      delayT=CUtil.StringToInt(cursor1.getString(4));
      //
      serverName = cursor1.getString(5);
      telephone = cursor1.getString(6);
      userName = cursor1.getString(7);
      // password is overwritten with this decoded value; remotePassword is the one passed as the
      // slot password.
      password = CUtil.decode(cursor1.getString(8), CDadosCarregados.userName, true);
      remotePassword = CUtil.decode(cursor1.getString(9), CDadosCarregados.userName, true);
      commandGroup = cursor1.getString(10);
      if (CUtil.StringToInt(cursor1.getString(11)) == 1) {
         encryptedTunnel = true;
      } else {
         encryptedTunnel = false;
      }
      /***********************************************************************/
      if (isConnected()) {
         // Export phase; recordCount is reset here and again by each exportRemoteTable call.
         recordCount = 0;
         tableList = new CMyToken(exportTables, String.valueOf((char)(4)));
         while (tableList.HasTokens()) {
            // Each export entry holds a table name and a mode flag; "1" selects update-by-key, and
            // anything else sends plain inserts.
            tableXList=new CMyToken(tableList.GetNextToken(),"\005");
            tableName=tableXList.GetNextToken();
            modeFlag=tableXList.GetNextToken();
            //
            showStatus(STATUS_LINE_1, "Exporting " + tableName);
            // The status is shown before the empty-name check, so a blank entry briefly displays
            // "Exporting ".
            showStatus(STATUS_LINE_2, "");
            //
            if (tableName.equals("")) {
               continue;
            }
            //
            tp = OdbcConnection.findTablePrefix(tableName);
            // Same connection lookup as writeParameterFile, without the filter columns.
            if (!cursor1.execute("Select ODBTYP, ODBODB, ODBDBN, ODBOUS, " +
                  "ODBOPW, ODBOLP, ODBPRT, ODBCST, ODBNUM, ODBLTM, ODBRTM, " +
                  "ODBUAQ, ODBNLO, ODBPRF, ODBPTH From "+tp+"MFTAB, " +
                  ""+tp+"MFODB Where TABTAB = '" + tableName + "' And "+
                  "TABIDP = ODBIDP")) {
               errorCode=-406;
               errorMessage="Error reading the tables information from the Data Base!";
               errorCodeText="3.38";
               isReady();
               cursor1.freeTable();
               return;
            }
            cursor1.moveToFirst();
            if (cursor1.isAtEnd()) {
               errorCode=-407;
               errorMessage="Error reading the tables information from the Data Base!";
               errorCodeText="3.39";
               isReady();
               cursor1.freeTable();
               return;
            }
            dbType=CUtil.StringToInt(cursor1.getString(0));
            if (dbType == 2) {
               theDriver = CDadosCarregados.DbDriver.OLEDB;
            } else if (dbType == 3) {
               theDriver = CDadosCarregados.DbDriver.SQLITE;
            } else {
               theDriver = CDadosCarregados.DbDriver.ODBC;
            }
            // Here the database password and the value at select position 7 pass through
            // CUtil.decode before use, while the file path copies them as stored.
            if (theDriver == CDadosCarregados.DbDriver.OLEDB) {
               oleDbProviderName = cursor1.getString(1);
               dbName = cursor1.getString(2);
               dbUserName = cursor1.getString(3);
               dbPassword = CUtil.decode(cursor1.getString(4), CDadosCarregados.userName, true);
               oleDbCurrentLocale = CUtil.StringToInt(cursor1.getString(5));
               oleDbDbms = CUtil.StringToInt(cursor1.getString(6));
               oleDbEncryptP = CUtil.decode(cursor1.getString(7), CDadosCarregados.userName, true);
            } else {
               dsnName = cursor1.getString(1);
               dbName = cursor1.getString(2);
               dbUserName = cursor1.getString(3);
               dbPassword = CUtil.decode(cursor1.getString(4), CDadosCarregados.userName, true);
            }
            ////////////////////////////////////////////////////////////////////
            localTimeMode = cursor1.getString(9).equals("1");
            // All four flags are true only for the text "1".
            remoteTimeMode = cursor1.getString(10).equals("1");
            useQuotesP = cursor1.getString(11).equals("1");
            noLockP = cursor1.getString(12).equals("1");
            qualifier = cursor1.getString(13);
            if (!qualifier.equals("")) {
               qualifier = qualifier + ".";
            }
            /***************************************************************/
            if (!exportRemoteTable(tableName, modeFlag.equals("1"), server,
               CUtil.StringToInt(remotePort), timeout, numT, delayT, remotePassword,
               encryptedTunnel, theDriver, dsnName, dbName, dbUserName,
               dbPassword, oleDbCurrentLocale, oleDbProviderName, oleDbDbms,
               oleDbEncryptP, localTimeMode, remoteTimeMode,
               useQuotesP, noLockP, qualifier)) {
               // exportRemoteTable has already closed its slot and freed its cursors; only this
               // method's cursor remains to free.
               isReady();
               cursor1.freeTable();
               return;
            }
         }
         /*  Import all to the device                                         */
         showStatus(STATUS_LINE_1, "");
         showStatus(STATUS_LINE_2, "");
         // Import phase; each entry holds name, recreate flag and filter flag separated by char
         // code 5.
         recordCount = 0;
         tableList = new CMyToken(importTables, String.valueOf((char)(4)));
         while (tableList.HasTokens()) {
            tableXList=new CMyToken(tableList.GetNextToken(),"\005");
            tableName=tableXList.GetNextToken();
            modeFlag=tableXList.GetNextToken();
            filterFlag=tableXList.GetNextToken();
            showStatus(STATUS_LINE_1, "Importing " + tableName);
            showStatus(STATUS_LINE_2, "");
            //
            if (tableName.equals("")) {
               continue;
            }
            tp = OdbcConnection.findTablePrefix(tableName);
            if (!cursor1.execute("Select ODBTYP, ODBODB, ODBDBN, ODBOUS, " +
                  "ODBOPW, ODBOLP, ODBPRT, ODBCST, ODBNUM, ODBLTM, ODBRTM, " +
                  "ODBUAQ, ODBNLO, ODBPRF, ODBPTH, TABFLT, TABFVR From "+tp+"MFTAB, " +
                  ""+tp+"MFODB Where TABTAB = '" + tableName + "' And" +
                  " TABIDP = ODBIDP")) {
               errorCode=-406;
               errorMessage="Error reading the tables information from the Data Base!";
               errorCodeText="3.47";
               isReady();
               cursor1.freeTable();
               return;
            }
            cursor1.moveToFirst();
            if (cursor1.isAtEnd()) {
               errorCode=-407;
               errorMessage="Error reading the tables information from the Data Base!";
               errorCodeText="3.48";
               isReady();
               cursor1.freeTable();
               return;
            }
            dbType=CUtil.StringToInt(cursor1.getString(0));
            if (dbType == 2) {
               theDriver = CDadosCarregados.DbDriver.OLEDB;
            } else if (dbType == 3) {
               theDriver = CDadosCarregados.DbDriver.SQLITE;
            } else {
               theDriver = CDadosCarregados.DbDriver.ODBC;
            }
            if (theDriver == CDadosCarregados.DbDriver.OLEDB) {
               oleDbProviderName = cursor1.getString(1);
               dbName = cursor1.getString(2);
               dbUserName = cursor1.getString(3);
               dbPassword = CUtil.decode(cursor1.getString(4), CDadosCarregados.userName, true);
               oleDbCurrentLocale = CUtil.StringToInt(cursor1.getString(5));
               oleDbDbms = CUtil.StringToInt(cursor1.getString(6));
               oleDbEncryptP = CUtil.decode(cursor1.getString(7), CDadosCarregados.userName, true);
            } else {
               dsnName = cursor1.getString(1);
               dbName = cursor1.getString(2);
               dbUserName = cursor1.getString(3);
               dbPassword = CUtil.decode(cursor1.getString(4), CDadosCarregados.userName, true);
            }
            ////////////////////////////////////////////////////////////////////
            localTimeMode = cursor1.getString(9).equals("1");
            remoteTimeMode = cursor1.getString(10).equals("1");
            useQuotesP = cursor1.getString(11).equals("1");
            noLockP = cursor1.getString(12).equals("1");
            qualifier = cursor1.getString(13);
            if (!qualifier.equals("")) {
               qualifier = qualifier + ".";
            }
            //  Filter expression and the version of its syntax
            if (filterFlag.equals("1")) {
               // Filter columns 15 and 16 are read only when the entry's filter flag is "1".
               expression = cursor1.getString(15);
               expressionVersion = cursor1.getString(16);
            } else {
               expressionVersion = "3.0";
               expression = "";
            }
            /*******************************************************************/
            if (!importRemoteTable(tableName, modeFlag.equals("1"), expressionVersion,
               expression, server, CUtil.StringToInt(remotePort), timeout, numT, delayT,
               remotePassword, encryptedTunnel, theDriver, dsnName, dbName,
               dbUserName, dbPassword, oleDbCurrentLocale, oleDbProviderName,
               oleDbDbms, oleDbEncryptP, localTimeMode,
               remoteTimeMode, useQuotesP, noLockP, qualifier)) {
               /*  Shutdown the remote connection                               */
               isReady();
               // Tables imported before this one stay committed; only the failing table's
               // savepoint was affected.
               cursor1.freeTable();
               return;
            }
         }
         /***********************************************************************/
      } else {
         errorCode=-18;
         errorMessage="Error connecting to: " + serverName;
         errorCodeText="3.37";
         cursor1.freeTable();
         return;
      }
      /***********************************************************************/
      /*  Shutdown the remote connection                                     */
      isReady();
      cursor1.freeTable();
      return;
   }

   /***************************************************************************
    *  Runs a query on the opened remote connection, returns the error text
    **************************************************************************/
   String getRemoteError(int remoteHandle, String sqlString) {
      // Sends the SQL on the given slot; a nonzero sendRequest result fetches the slot's text as
      // detail. An empty return means success, which every caller tests with equals(""), and
      // callers then query the slot with getSlotFlags or readSlotData.
      String errorText;
      StringHolder resultList = new StringHolder("");
      //////////////////////////////////////////////////
      if (CDadosCarregados.serverSettings.sendRequest(remoteHandle, sqlString) != 0) {
         CDadosCarregados.serverSettings.readSlotText(remoteHandle, resultList);
         errorText="Error executing an SQL query in a remote database!\r\n"+resultList.value;
      } else {
         errorText="";
      }
      return(errorText);
   }

   /***************************************************************************
    *  Exports a table to a remote site
    **************************************************************************/
   boolean exportRemoteTable(String tableName, boolean modeUpdate, String server,
      int port, int timeout, int numT, int delayT, String password, boolean encryptedTunnel,
      CDadosCarregados.DbDriver theDriver, String dsnName, String dbName, String userName, String password2,
      int oleDbCurrentLocale, String oleDbProviderName, int oleDbDbms, String oleDbEncryptP,
      boolean localTimeMode, boolean remoteTimeMode, boolean useQuotesP, boolean noLockP,
      String qualifier) {
      // Pushes local rows flagged M_SYN 'N' to the remote table through one serverSettings slot.
      // The statements are built once as templates holding placeholders keyMarker KEY#c# endMarker
      // and keyMarker FIELD#c# endMarker, then filled per row by text replacement. In update mode
      // with key columns, each row is looked up by key and then updated or inserted; otherwise
      // every row is inserted. After each remote write succeeds, the local row is flagged 'Y'
      // through cursor3.
      int[] tableFieldTypes;
      String[] tableFieldMasks;
      int[] tableFieldKeys;
      boolean[] exportedFields;
      int numFields, numKeys, c, remoteRecordFound, connectResult, remoteHandle;
      int firstUpdateField, firstInsertField;
      DbCursor cursor1, cursor2, cursor3;
      String tp, selectStatement, insertColumns, insertValues;
      String keySelectStatement, keyWhere, updateStatement, keyUpdateSql;
      String insertSql, keySelectSql, updateSql;
      String outLine, strVal, remoteError, lastRecordCount;
      IntHolder rValue=new IntHolder(0);
      StringHolder connectError = new StringHolder("");
      //////////////////////////////////////////////////
      connectResult = CDadosCarregados.serverSettings.openSlot(rValue, port, server, timeout,
            numT, delayT, password, encryptedTunnel, "",
            CUtil.StringToInt(CDadosCarregados.terminalCode), CDadosCarregados.terminalDescription,
            theDriver, dsnName, dbName, userName, password2,
            oleDbCurrentLocale, oleDbProviderName, oleDbDbms,
            oleDbEncryptP, localTimeMode, remoteTimeMode, connectError,
            CDadosCarregados.bluetoothEnabled);
      // openSlot returns the handle through rValue. On failure no cursor has been created yet, so
      // only the error triple is set.
      remoteHandle=rValue.value;
      if (connectResult != 0) {
         errorCode=-201;
         errorMessage="Error exporting table! Unable to connect to remote database\r\n"+
               connectError.value;
         errorCodeText="3.40";
         return(false);
      }
      /***********************************************************************/
      cursor1 = new DbCursor(CDadosCarregados.mainDatabase);
      cursor2 = new DbCursor(CDadosCarregados.attachmentDatabase);
      cursor3 = new DbCursor(CDadosCarregados.attachmentDatabase);
      tp = OdbcConnection.findTablePrefix(tableName);
      // Same column selection as exportTableFile: TBCTPC=1 or TBCKEY=1, ordered by TBCORD. Select
      // positions are 0 type, 1 order, 2 name, 3 key flag, 4 the mask column and 5 TBCTPC.
      if (!cursor1.execute("Select TBCTYP, TBCORD, TBCCOL, TBCKEY, TBCIMK," +
            " TBCTPC From "+tp+"MFTBC, "+tp+"MFTAB Where TABTAB = '" +
         tableName + "' And TBCIDO = TABIDO And (TBCTPC=1 Or TBCKEY=1) Order"+
            " By TBCORD Asc")) {
         CDadosCarregados.serverSettings.closeSlot(remoteHandle);
         errorCode=-408;
         errorMessage="Error exporting table! Error reading the columns from the table " + tableName;
         errorCodeText="3.41";
         cursor1.freeTable(); cursor2.freeTable(); cursor3.freeTable();
         return(false);
      }
      numFields = cursor1.getRowCount();
      // With no such columns, the slot is closed and the table counts as done.
      if (numFields == 0) {
         CDadosCarregados.serverSettings.closeSlot(remoteHandle);
         cursor1.freeTable(); cursor2.freeTable(); cursor3.freeTable();
         return(true);
      }
      //
      tableFieldTypes=new int[numFields];
      tableFieldMasks=new String[numFields];
      tableFieldKeys=new int[numFields];
      exportedFields=new boolean[numFields];
      //  Build the statements; values are placeholders replaced for each record
      cursor1.moveToFirst();
      selectStatement = "Select _ROWID_";
      if (useQuotesP) {
         insertColumns = "Insert Into " + qualifier + "\"" + tableName + "\"(";
      } else {
         insertColumns = "Insert Into " + qualifier + tableName + "(";
      }
      // keySelectStatement lists only the first key column, while keyWhere collects an equality
      // for every key. The nolock hint and qualifier are applied as in the parameter file's
      // Select.
      keySelectStatement = "Select ";
      if (noLockP) {
         if (useQuotesP) {
            keyWhere = " From "+qualifier+"\""+tableName+"\"(nolock) Where ";
         } else {
            keyWhere = " From "+qualifier+tableName+"(nolock) Where ";
         }
      } else if (useQuotesP) {
         keyWhere = " From "+qualifier+"\""+tableName+"\" Where ";
      } else {
         keyWhere = " From "+qualifier+tableName+" Where ";
      }
      if (useQuotesP) {
         updateStatement = "Update " + qualifier + "\"" + tableName + "\" Set ";
      } else {
         updateStatement = "Update " + qualifier + tableName + " Set ";
      }
      // These stay 1 until the first field is emitted, so a comma is added only before later
      // fields.
      firstUpdateField = 1;
      firstInsertField = 1;
      c = 0;
      numKeys = 0;
      keyUpdateSql = " Where ";
      insertValues = " Values(";
      while (!cursor1.isAtEnd()) {
         selectStatement += ", \"" + cursor1.getString(2) + "\"";
         tableFieldTypes[c]=CUtil.StringToInt(cursor1.getString(0));
         tableFieldMasks[c]=cursor1.getString(4);
         exportedFields[c]=(CUtil.StringToInt(cursor1.getString(5)) == 1);
         // The two key blocks below must stay in this order: numKeys is incremented only in the
         // second, so the first still sees 0 for the first key column. For example, with quoting,
         // keys ID (type 2) and CODE (type 1) give Select "ID" From "T" Where "ID"=<KEY#0> And
         // "CODE"='<KEY#1>'.
         if (modeUpdate) {
            //  Select by key
            if (cursor1.getString(3).equals("1")) {
               if (numKeys == 0) {
                  if (useQuotesP) {
                     keySelectStatement += "\"" + cursor1.getString(2) + "\"";
                  } else {
                     keySelectStatement += cursor1.getString(2);
                  }
               } else {
                  keyWhere += " And ";
               }
               if (useQuotesP) {
                  keyWhere += "\"" + cursor1.getString(2) + "\"=";
               } else {
                  keyWhere += cursor1.getString(2) + "=";
               }
               // A placeholder is quoted when the column is type 1, or type 4, 5 or 6 whose mask
               // lacks either parenthesis. A date-type mask holding both '(' and ')' therefore
               // produces an unquoted value.
               if ((tableFieldTypes[c] != 1) && (((tableFieldTypes[c] != 4) &&
                    (tableFieldTypes[c] != 5) && (tableFieldTypes[c] != 6)) ||
                     ((tableFieldMasks[c].indexOf('(') >= 0) &&
                     (tableFieldMasks[c].indexOf(')') >= 0)))) {
                  keyWhere += keyMarkerText + "KEY#" + CUtil.LongToString(c) +
                              "#" + endMarkerText;
               } else {
                  keyWhere += "'" + keyMarkerText + "KEY#" + CUtil.LongToString(c) +
                              "#" + endMarkerText + "'";
               }
            }
            //  Update by key
            if (cursor1.getString(3).equals("1")) {
               if (numKeys > 0) {
                  keyUpdateSql += " And ";
               }
               if (useQuotesP) {
                  keyUpdateSql += "\"" + cursor1.getString(2) + "\"=";
               } else {
                  keyUpdateSql += cursor1.getString(2) + "=";
               }
               if ((tableFieldTypes[c] != 1) && (((tableFieldTypes[c] != 4) &&
                    (tableFieldTypes[c] != 5) && (tableFieldTypes[c] != 6)) ||
                     ((tableFieldMasks[c].indexOf('(') >= 0) &&
                     (tableFieldMasks[c].indexOf(')') >= 0)))) {
                  keyUpdateSql += keyMarkerText + "KEY#" + CUtil.LongToString(c) +
                              "#" + endMarkerText;
               } else {
                  keyUpdateSql += "'" + keyMarkerText + "KEY#" + CUtil.LongToString(c) +
                              "#" + endMarkerText + "'";
               }
               tableFieldKeys[numKeys] = c;
               numKeys++;
            } else if (exportedFields[c]) {
               if (firstUpdateField == 0) {
                  updateStatement += ", ";
               }
               if (useQuotesP) {
                  updateStatement += "\"" + cursor1.getString(2) + "\"=";
               } else {
                  updateStatement += cursor1.getString(2) + "=";
               }
               if ((tableFieldTypes[c] != 1) && (((tableFieldTypes[c] != 4) &&
                    (tableFieldTypes[c] != 5) && (tableFieldTypes[c] != 6)) ||
                     ((tableFieldMasks[c].indexOf('(') >= 0) &&
                     (tableFieldMasks[c].indexOf(')') >= 0)))) {
                  updateStatement += keyMarkerText + "FIELD#" + CUtil.LongToString(c) +
                              "#" + endMarkerText;
               } else {
                  updateStatement += "'" + keyMarkerText + "FIELD#" + CUtil.LongToString(c) +
                              "#" + endMarkerText + "'";
               }
               firstUpdateField = 0;
            }
         }
         //  Insert
         if (exportedFields[c]) {
            // The insert uses every TBCTPC=1 column; key columns are included only if they carry
            // that flag too.
            if (firstInsertField == 0) {
               insertColumns += ", ";
               insertValues += ", ";
            }
            if (useQuotesP) {
               insertColumns += "\"" + cursor1.getString(2) + "\"";
            } else {
               insertColumns += cursor1.getString(2);
            }
            if ((tableFieldTypes[c] != 1) && (((tableFieldTypes[c] != 4) &&
                 (tableFieldTypes[c] != 5) && (tableFieldTypes[c] != 6)) ||
                  ((tableFieldMasks[c].indexOf('(') >= 0) &&
                  (tableFieldMasks[c].indexOf(')') >= 0)))) {
               insertValues += keyMarkerText + "FIELD#" + CUtil.LongToString(c) +
                           "#" + endMarkerText;
            } else {
               insertValues += "'" + keyMarkerText + "FIELD#" + CUtil.LongToString(c) +
                           "#" + endMarkerText + "'";
            }
            firstInsertField = 0;
         }
         cursor1.moveNext();
         c++;
      }
      selectStatement += ", M_SYN From \"" + tableName + "\" Where M_SYN = 'N'";
      // The templates are complete; for example, insertSql reads Insert Into SALES."T"("ID",
      // "NAME") Values(<FIELD#0>, '<FIELD#1>'), with each placeholder still in marker form.
      insertSql = insertColumns + ")" + insertValues + ")";
      keySelectSql = keySelectStatement + keyWhere;
      updateSql = updateStatement + keyUpdateSql;
      /***********************************************************************/
      //  Get all records to export
      if (!cursor2.execute(selectStatement)) {
         CDadosCarregados.serverSettings.closeSlot(remoteHandle);
         errorCode=-103;
         errorMessage="Error exporting table! Error reading the records from the table " + tableName + "\n" +
               cursor2.errorMessage;
         errorCodeText="3.42";
         cursor1.freeTable(); cursor2.freeTable(); cursor3.freeTable();
         return(false);
      }
      /***********************************************************************/
      recordCount = 0;
      lastRecordCount=CUtil.IntToString(cursor2.getRowCount());
      cursor2.moveToFirst();
      // Stays 0 in insert mode, which sends every row to the insert branch.
      remoteRecordFound = 0;
      while (!cursor2.isAtEnd()) {
         //  First, try to find the record on the server
         if (modeUpdate && (numKeys > 0)) {
            outLine=keySelectSql;
            for (c=0; c<numFields; c++) {
               strVal = cursor2.getString(c+1);
               // Values are prepared the same way in all three statements. Types other than 2 and
               // 3 are formatted by mask for 4, 5 and 6, or have their quotes doubled otherwise.
               // An empty type 2 or 3 value becomes 0 and a leading dot gains a zero, e.g. ".25"
               // becomes "0.25".
               if ((tableFieldTypes[c] != 2) && (tableFieldTypes[c] != 3)) {
                  if (tableFieldTypes[c] == 4) {
                     strVal=CUtil.formatDate(strVal, tableFieldMasks[c]);
                  } else if (tableFieldTypes[c] == 5) {
                     strVal=CUtil.formatTime(strVal, tableFieldMasks[c]);
                  } else if (tableFieldTypes[c] == 6) {
                     strVal=CUtil.formatDateTime(strVal, tableFieldMasks[c]);
                  } else {
                     strVal = strVal.replace("'", "''");
                  }
               } else if (strVal.equals("")) {
                  strVal = "0";
               } else if (CUtil.left(strVal, 1).equals(".")) {
                  strVal = "0"+strVal;
               }
               outLine=outLine.replace(keyMarkerText+"FIELD#"+
                  CUtil.LongToString(c) + "#"+endMarkerText,strVal);
            }
            // tableFieldKeys maps key number to column index, so the value for key c is read from
            // cursor2 column tableFieldKeys[c]+1.
            for (c=0; c<numKeys; c++) {
               strVal = cursor2.getString(tableFieldKeys[c]+1);
               if ((tableFieldTypes[tableFieldKeys[c]] != 2) &&
                   (tableFieldTypes[tableFieldKeys[c]] != 3)) {
                  if (tableFieldTypes[tableFieldKeys[c]] == 4) {
                     strVal=CUtil.formatDate(strVal, tableFieldMasks[tableFieldKeys[c]]);
                  } else if (tableFieldTypes[tableFieldKeys[c]] == 5) {
                     strVal=CUtil.formatTime(strVal, tableFieldMasks[tableFieldKeys[c]]);
                  } else if (tableFieldTypes[tableFieldKeys[c]] == 6) {
                     strVal=CUtil.formatDateTime(strVal, tableFieldMasks[tableFieldKeys[c]]);
                  } else {
                     strVal = strVal.replace("'", "''");
                  }
               } else if (strVal.equals("")) {
                  strVal = "0";
               } else if (CUtil.left(strVal, 1).equals(".")) {
                  strVal = "0"+strVal;
               }
               outLine=outLine.replace(keyMarkerText+"KEY#"+
                  CUtil.IntToString(tableFieldKeys[c])+
                  "#"+endMarkerText,strVal);
            }
            //  Query the remote database
            remoteError=getRemoteError(remoteHandle, outLine);
            // A remote error closes the slot and stops this table; rows already flagged 'Y' stay
            // flagged.
            if (!remoteError.equals("")) {
               CDadosCarregados.serverSettings.closeSlot(remoteHandle);
               errorCode=-202;
               errorMessage="Error exporting table! Error reading data from remote table " + tableName + "\n" +
                     remoteError;
               errorCodeText="3.43";
               cursor1.freeTable(); cursor2.freeTable(); cursor3.freeTable();
               return(false);
            }
            //  See if the record was found
            remoteRecordFound=(CDadosCarregados.serverSettings.getSlotFlags(remoteHandle) > 0) ? 1 : 0;
         }
         // The record counts as existing remotely when getSlotFlags returned more than 0 after the
         // key select.
         if ((numKeys != 0) && (remoteRecordFound != 0) && modeUpdate) {
            //  The record exists on the remote system: update the non key fields
            if (numFields > numKeys) {
               // Reached only when some column is not a key; with all columns as keys, a found row
               // needs no update and is simply flagged.
               outLine = updateSql;
               for (c=0; c<numFields; c++) {
                  if (exportedFields[c]) {
                     strVal = cursor2.getString(c+1);
                     if ((tableFieldTypes[c] != 2) && (tableFieldTypes[c] != 3)) {
                        if (tableFieldTypes[c] == 4) {
                           strVal=CUtil.formatDate(strVal, tableFieldMasks[c]);
                        } else if (tableFieldTypes[c] == 5) {
                           strVal=CUtil.formatTime(strVal, tableFieldMasks[c]);
                        } else if (tableFieldTypes[c] == 6) {
                           strVal=CUtil.formatDateTime(strVal, tableFieldMasks[c]);
                        } else {
                           strVal = strVal.replace("'", "''");
                        }
                     } else if (strVal.equals("")) {
                        strVal = "0";
                     } else if (CUtil.left(strVal, 1).equals(".")) {
                        strVal = "0"+strVal;
                     }
                     outLine=outLine.replace(keyMarkerText+"FIELD#"+CUtil.IntToString(c) +
                        "#"+endMarkerText,strVal);
                  }
               }
               for (c=0; c<numKeys; c++) {
                  strVal = cursor2.getString(tableFieldKeys[c]+1);
                  if ((tableFieldTypes[tableFieldKeys[c]] != 2) &&
                      (tableFieldTypes[tableFieldKeys[c]] != 3)) {
                     if (tableFieldTypes[tableFieldKeys[c]] == 4) {
                        strVal=CUtil.formatDate(strVal, tableFieldMasks[tableFieldKeys[c]]);
                     } else if (tableFieldTypes[tableFieldKeys[c]] == 5) {
                        strVal=CUtil.formatTime(strVal, tableFieldMasks[tableFieldKeys[c]]);
                     } else if (tableFieldTypes[tableFieldKeys[c]] == 6) {
                        strVal=CUtil.formatDateTime(strVal, tableFieldMasks[tableFieldKeys[c]]);
                     } else {
                        strVal = strVal.replace("'", "''");
                     }
                  } else if (strVal.equals("")) {
                     strVal = "0";
                  } else if (CUtil.left(strVal, 1).equals(".")) {
                     strVal = "0"+strVal;
                  }
                  outLine=outLine.replace(keyMarkerText+"KEY#"+
                     CUtil.IntToString(tableFieldKeys[c])+
                     "#"+endMarkerText,strVal);
               }
               remoteError=getRemoteError(remoteHandle, outLine);
               if (!remoteError.equals("")) {
                  CDadosCarregados.serverSettings.closeSlot(remoteHandle);
                  errorCode=-202;
                  errorMessage="Error exporting table! Error updating a record on the remote table " + tableName + "\n" +
                        remoteError;
                  errorCodeText="3.45";
                  cursor1.freeTable(); cursor2.freeTable(); cursor3.freeTable();
                  return(false);
               }
            }
         } else {
            //  The record was not found on the remote system or it is INSERT mode
            outLine=insertSql;
            for (c=0; c<numFields; c++) {
               if (exportedFields[c]) {
                  strVal = cursor2.getString(c+1);
                  if ((tableFieldTypes[c] != 2) && (tableFieldTypes[c] != 3)) {
                     if (tableFieldTypes[c] == 4) {
                        strVal=CUtil.formatDate(strVal, tableFieldMasks[c]);
                     } else if (tableFieldTypes[c] == 5) {
                        strVal=CUtil.formatTime(strVal, tableFieldMasks[c]);
                     } else if (tableFieldTypes[c] == 6) {
                        strVal=CUtil.formatDateTime(strVal, tableFieldMasks[c]);
                     } else {
                        strVal = strVal.replace("'", "''");
                     }
                  } else if (strVal.equals("")) {
                     strVal = "0";
                  } else if (CUtil.left(strVal, 1).equals(".")) {
                     strVal = "0"+strVal;
                  }
                  outLine=outLine.replace(keyMarkerText+"FIELD#"+
                     CUtil.IntToString(c) + "#"+endMarkerText,strVal);
               }
            }
            remoteError=getRemoteError(remoteHandle, outLine);
            if (!remoteError.equals("")) {
               CDadosCarregados.serverSettings.closeSlot(remoteHandle);
               errorCode=-202;
               errorMessage="Error exporting table! Error inserting a record on the remote table " + tableName + "\n" +
                  remoteError;
               errorCodeText="3.44";
               cursor1.freeTable(); cursor2.freeTable(); cursor3.freeTable();
               return(false);
            }
         }
         //  Update the MSYN Flag in a new cursor
         if (!cursor3.execute("Update \""+tableName+"\" Set M_SYN = 'Y' "+
               "Where _ROWID_ = "+cursor2.getString(0))) {
            // The remote write has already succeeded when this local update runs, so a failure
            // here leaves the row 'N' and it is sent again on the next run.
            CDadosCarregados.serverSettings.closeSlot(remoteHandle);
            errorCode=-103;
            errorMessage="Error exporting table! Error updating a record from the local table " + tableName+"\n"+
                  cursor3.errorMessage;
            errorCodeText="3.46";
            cursor1.freeTable(); cursor2.freeTable(); cursor3.freeTable();
            return(false);
         }
         recordCount++;
         showStatus(STATUS_LINE_2, "N\u00ba of records: " + CUtil.LongToString(recordCount) +
                             " / " + lastRecordCount);
         // keepScreenAwake runs every 10 records, while the status text updates on every record.
         if ((recordCount % 10) == 0) {
            CUtil.keepScreenAwake(CDadosCarregados.currentForm);
         }
         cursor2.moveNext();
      }
      /***********************************************************************/
      //  Close
      CDadosCarregados.serverSettings.closeSlot(remoteHandle);
      cursor1.freeTable(); cursor2.freeTable(); cursor3.freeTable();
      return(true);
   }

   /***************************************************************************
    *  Import a table from a remote site
    **************************************************************************/
   boolean importRemoteTable(String tableName, boolean recreateTable, String expressionVersion,
         String expression, String server, int port, int timeout, int numT, int delayT,
         String password, boolean encryptedTunnel, CDadosCarregados.DbDriver theDriver, String dsnName,
         String dbName, String userName, String password2, int oleDbCurrentLocale,
         String oleDbProviderName, int oleDbDbms, String oleDbEncryptP,
         boolean localTimeMode, boolean remoteTimeMode, boolean useQuotesP,
         boolean noLockP, String qualifier) {
      // Pulls the remote table's rows into the local table through one slot. It builds the local
      // insert from TBCTPD=1 columns and the remote Select with an optional filter, then sends the
      // Select. Inside the _ZK_ImportTableOnline_KZ_ savepoint it optionally empties the local
      // table and inserts each fetched row with M_SYN 'Y'. A delete or insert failure rolls the
      // savepoint back, leaving the local table as it was.
      int[] tableFieldTypes;
      String[] tableFieldMasks;
      int numFields, connectResult, remoteHandle;
      String outStr, insertFieldList;
      DbCursor cursor1, cursor2;
      String insertStatement, tp;
      String remoteError, fromSql, whereSql;
      String lastRecordCount;
      String[] insertStatement0;
      String s;
      int c, t;
      StringHolder fromHolder, fieldValue;
      IntHolder rValue=new IntHolder(0);
      StringHolder connectError = new StringHolder("");
      //////////////////////////////////////////////////
      connectResult = CDadosCarregados.serverSettings.openSlot(rValue, port, server, timeout,
               numT, delayT, password, encryptedTunnel, "",
               CUtil.StringToInt(CDadosCarregados.terminalCode), CDadosCarregados.terminalDescription,
               theDriver, dsnName, dbName, userName, password2,
               oleDbCurrentLocale, oleDbProviderName, oleDbDbms,
               oleDbEncryptP, localTimeMode, remoteTimeMode, connectError,
               CDadosCarregados.bluetoothEnabled);
      // A connection failure returns before any cursor exists.
      remoteHandle=rValue.value;
      if (connectResult != 0) {
         errorCode=-201;
         errorMessage="Error importing table! Unable to connect to remote database\r\n"+
               connectError.value;
         errorCodeText="3.49";
         return(false);
      }
      /***********************************************************************/
      cursor1 = new DbCursor(CDadosCarregados.mainDatabase);
      cursor2 = new DbCursor(CDadosCarregados.attachmentDatabase);
      /***********************************************************************/
      tp = OdbcConnection.findTablePrefix(tableName);
      if (!cursor1.execute("Select TBCTYP, TBCORD, TBCCOL, TBCKEY, TBCMSK From "
               +tp+"MFTBC, "+tp+"MFTAB Where TABTAB = '" + tableName +
            "' And TBCIDO = TABIDO And TBCTPD=1 Order By TBCORD Asc")) {
         CDadosCarregados.serverSettings.closeSlot(remoteHandle);
         errorCode=-408;
         errorMessage="Error importing table! Error reading the columns information from the table " + tableName;
         errorCodeText="3.50";
         cursor1.freeTable(); cursor2.freeTable();
         return(false);
      }
      numFields = cursor1.getRowCount();
      // With no local columns, the slot is closed and nothing is fetched.
      if (numFields == 0) {
         CDadosCarregados.serverSettings.closeSlot(remoteHandle);
         cursor1.freeTable(); cursor2.freeTable();
         return(true);
      }
      //
      tableFieldTypes=new int[numFields];
      tableFieldMasks=new String[numFields];
      //  insertStatement0[c] holds the text written before the value of field c
      cursor1.moveToFirst();
      // insertStatement0 holds numFields + 1 text pieces: piece c goes before value c, and the
      // last piece follows the final value. The pieces carry the quotes for types 1, 4, 5 and 6.
      // For example, ID (type 2) and NAME (type 1) give pieces "", ", '" and "', 'Y')", so row 7,
      // Bob yields Values(7, 'Bob', 'Y').
      insertStatement = "Insert Or Replace Into \"" + tableName + "\"(";
      insertStatement0 = new String[numFields+1];
      insertStatement0[0] = "";
      insertFieldList = "Select ";
      t=0;
      while (!cursor1.isAtEnd()) {
         //  Select
         if (t > 0) {
            insertFieldList += ", ";
         }
         if (useQuotesP) {
            insertFieldList += "\"" + cursor1.getString(2) + "\"";
         } else {
            insertFieldList += cursor1.getString(2);
         }
         tableFieldTypes[t]=CUtil.StringToInt(cursor1.getString(0));
         tableFieldMasks[t]=cursor1.getString(4);
         //
         if (t > 0) {
            insertStatement += ", ";
            insertStatement0[t] += ", ";
         }
         insertStatement+="\"" + cursor1.getString(2) + "\"";
         //
         if ((tableFieldTypes[t] != 1) && (tableFieldTypes[t] != 4) &&
             (tableFieldTypes[t] != 5) && (tableFieldTypes[t] != 6)) {
            // Piece t+1 is started here, so every piece exists before the next iteration appends
            // its comma to it.
            insertStatement0[t+1] = "";
         } else {
            insertStatement0[t] += "'";
            insertStatement0[t+1] = "'";
         }
         cursor1.moveNext();
         t++;
      }
      //
      insertStatement+=", M_SYN) Values(";
      // The final piece closes the M_SYN value and the parenthesis.
      insertStatement0[t] += ", 'Y')";
      //
      if (noLockP) {
         // The remote Select lists the columns in TBCORD order, the same order as the insert
         // pieces, and row values are read back by that index c.
         if (useQuotesP) {
            fromSql = insertFieldList + " From "+qualifier+"\"" + tableName + "\"(nolock)";
         } else {
            fromSql = insertFieldList + " From "+qualifier+tableName + "(nolock)";
         }
      } else if (useQuotesP) {
         fromSql = insertFieldList + " From "+qualifier+"\"" + tableName + "\"";
      } else {
         fromSql = insertFieldList + " From "+qualifier+tableName;
      }
      //
      if (!expression.equals("")) {
         // Filter handling is the same as in writeParameterFile.
         fromHolder = new StringHolder(fromSql);
         if (expressionVersion.equals("2.4")) {
            whereSql = whereBuilder.buildSqlExpression(expression, fromHolder,
                  useQuotesP, noLockP, qualifier, null);
         } else {
            whereSql = whereBuilder.evaluateString(expression, null, 1, 1, fromHolder,
                  useQuotesP, noLockP, qualifier, null, 0, null, 0);
         }
         fromSql = fromHolder.value;
         if (!whereSql.equals("")) {
            fromSql += " Where " + whereSql;
         }
      }
      //
      remoteError = getRemoteError(remoteHandle, fromSql);
      if (!remoteError.equals("")) {
         CDadosCarregados.serverSettings.closeSlot(remoteHandle);
         errorCode=-408;
         errorMessage="Error importing table! Error reading data from temote table " + tableName + "\n" +
               remoteError;
         errorCodeText="3.51";
         cursor1.freeTable(); cursor2.freeTable();
         return(false);
      }
      /***********************************************************************/
      recordCount = 0;
      // The slot's flag value after the Select is shown as the expected total.
      lastRecordCount=CUtil.IntToString(CDadosCarregados.serverSettings.getSlotFlags(remoteHandle));
      if (!cursor2.beginTransaction("_ZK_ImportTableOnline_KZ_")) {
         CDadosCarregados.serverSettings.closeSlot(remoteHandle);
         errorCode=-105;
         errorMessage="Error importing table! Error in begin transaction!\r\n" +
               cursor2.errorMessage;
         errorCodeText="3.52";
         cursor1.freeTable(); cursor2.freeTable();
         return(false);
      }
      /***********************************************************************/
      //  Delete all from the current table
      if (recreateTable) {
         // Clearing inside the savepoint means a failed insert later restores the deleted rows.
         if(!cursor2.execute("Delete From \"" + tableName + "\"")) {
            s = cursor2.errorMessage;
            cursor2.rollbackSavepoint("_ZK_ImportTableOnline_KZ_");
            CDadosCarregados.serverSettings.closeSlot(remoteHandle);
            errorCode=-103;
            errorMessage="Error importing table! Error deleting records from table: " +
               tableName + "!\r\n" + s;
            errorCodeText="3.53";
            cursor1.freeTable(); cursor2.freeTable();
            return(false);
         }
      }
      //
      if (CDadosCarregados.serverSettings.isSlotConnected(remoteHandle)) {
         // When the slot is not connected nothing is fetched, yet the savepoint, including any
         // delete, is committed below.
         t=0;
         // The body runs before isSlotOpen is tested, so one row is read and inserted as soon as
         // the slot is connected.
         do {
            outStr="";
            for (c=0; c<numFields; c++) {
               outStr+=insertStatement0[c];
               fieldValue = new StringHolder("");
               CDadosCarregados.serverSettings.readSlotData(remoteHandle, c, fieldValue);
               s = fieldValue.value;
               // Types other than 2 and 3 have quotes doubled, and types 4, 5 and 6 are then
               // parsed by mask. An empty type 2 or 3 value becomes 0 and a leading dot gains a
               // zero.
               if ((tableFieldTypes[c] != 2) && (tableFieldTypes[c] != 3)) {
                  s = s.replace("'", "''");
                  if (tableFieldTypes[c] == 4) {
                     s=CUtil.parseDate(s, tableFieldMasks[c]);
                  } else if (tableFieldTypes[c] == 5) {
                     s=CUtil.parseTime(s, tableFieldMasks[c]);
                  } else if (tableFieldTypes[c] == 6) {
                     s=CUtil.parseDateTime(s, tableFieldMasks[c]);
                  }
               } else if (s.equals("")) {
                  s = "0";
               } else if (CUtil.left(s, 1).equals(".")) {
                  s = "0"+s;
               }
               outStr+=s;
            }
            //  Insert the record
            if (!cursor2.execute(insertStatement + outStr + insertStatement0[c])) {
               // After the field loop c equals numFields, so insertStatement0[c] is the closing
               // piece.
               s = cursor2.errorMessage;
               cursor2.rollbackSavepoint("_ZK_ImportTableOnline_KZ_");
               CDadosCarregados.serverSettings.closeSlot(remoteHandle);
               errorCode=-103;
               errorMessage="Error importing table! Error inserting a record on the local table " + tableName +
                     "\n"+s;
               errorCodeText="3.54";
               cursor1.freeTable(); cursor2.freeTable();
               return(false);
            }
            recordCount++;
            t++;
            // Status and keep-awake run every 23 inserted records, with a final status update
            // after the loop.
            if (t >= 23) {
               showStatus(STATUS_LINE_2, "N\u00ba of records: " + CUtil.LongToString(recordCount) + " / " + lastRecordCount);
               t=0;
               CUtil.keepScreenAwake(CDadosCarregados.currentForm);
            }
         } while (CDadosCarregados.serverSettings.isSlotOpen(remoteHandle));
         showStatus(STATUS_LINE_2, "N\u00ba of records: " + CUtil.LongToString(recordCount) + " / " + lastRecordCount);
      }
      /***********************************************************************/
      //  Disconnect from the server
      CDadosCarregados.serverSettings.closeSlot(remoteHandle);
      // The slot is closed before the commit, so a failed commit reports only the local error.
      if(!cursor2.commitSavepoint("_ZK_ImportTableOnline_KZ_")) {
         errorCode=-106;
         errorMessage="Error importing table! Error in commit transaction!" +
               cursor2.errorMessage;
         errorCodeText="3.55";
         cursor1.freeTable(); cursor2.freeTable();
         return(false);
      }
      cursor1.freeTable(); cursor2.freeTable();
      return(true);
   }

   /***************************************************************************
    *  Deletes all records from a local table
    **************************************************************************/
   boolean deleteLocalRecords(String tp, String dd, DbCursor cursor1) {
      // For example, dd ORDERS runs Delete From "ORDERS" on the given cursor, inside whatever
      // savepoint that cursor holds.
      return(cursor1.execute("Delete From \"" + dd + "\""));
   }

   /***************************************************************************
    *  Sends records to a remote site
    **************************************************************************/
   boolean sendRemoteFile(String tableName, String queryName,
         int numT, boolean rasWasConnected, String tablePrefix) {
      /***********************************************************************/
      if (!cancelled) {
         // This and the other dialog-showing wrappers share one pattern. They show a dialog built
         // on formDialog, reload the configuration with loadSyncConfig and check connection type
         // "3". They build a RemoteConnection with the same arguments as sendData but an empty
         // sync parameter, run one operation and call isReady for type "3". Finally they dismiss
         // the dialog and map a nonzero result to errorCode -19. Every exit after the dialog is
         // shown dismisses it when not cancelled.
         CUtil.runOnUiThread(false, handler, new Refreshable() {
               @Override
               public void refresh() {
                  // Unlike the dialog in runSync, no title is set.
                  progressDialog = new SyncProgressDialog(formDialog);
                  progressDialog.setCancelable(false);
                  progressDialog.show();
               }
            });
      }
      /***********************************************************************/
      //  Get this sync configuration
      if (!loadSyncConfig(tablePrefix)) {
         // Step code 3.57 is prefixed to the one loadSyncConfig set.
         errorCodeText="3.57;"+errorCodeText;
         if (!cancelled) {
            CUtil.runOnUiThread(false, handler, new Refreshable() {
                  @Override
                  public void refresh() {
                     progressDialog.dismiss();
                  }
               });
         }
         return(false);
      }
      /***********************************************************************/
      String terminalName;
      int retVal, connectType;
      RemoteConnection remoteConnection;
      /***********************************************************************/
      connectType = CUtil.StringToInt(connectionType);
      //  Activate the RAS connection
      if (connectionType.equals("3")) {
         if (!isConnected()) {
            errorCode=-18;
            errorMessage="Error activating connection: " + serverName;
            errorCodeText="3.64";
            if (!cancelled) {
               CUtil.runOnUiThread(false, handler, new Refreshable() {
                     @Override
                     public void refresh() {
                        progressDialog.dismiss();
                     }
                  });
            }
            return(false);
         }
      }
      //  Keep going...
      terminalName = CDadosCarregados.terminalDescription.replace(' ', '_');
      // The fields loaded just above are read here, so each wrapper uses the MFSYN row as it is at
      // the time of the call.
      remoteConnection = new RemoteConnection(this,
         connectType, CUtil.StringToInt(port), serverAddress,
         telephone, CUtil.StringToInt(receiveTimeout),
         CUtil.StringToInt(transactionTimeout),
         CUtil.StringToInt(writeTimeout),
         CUtil.StringToInt(bridgeType),
         parameter, CUtil.StringToInt(dataDbName),
         CUtil.StringToInt(standardDatabase),
         "X", CUtil.toForwardSlashes(CDadosCarregados.appDataPath + "\\ToPDA"),
         CUtil.toForwardSlashes(CDadosCarregados.appDataPath + "\\ToPC"),
         CDadosCarregados.appPrefix, CUtil.StringToInt(CDadosCarregados.terminalCode), terminalName,
         CDadosCarregados.certifiedDocConfig, CDadosCarregados.syncMode, !cancelled,
         masterPassword, encrypted, "");
      // sendFile receives the table, query, numT and rasWasConnected unchanged, and its return
      // code decides the result.
      retVal = remoteConnection.sendFile(tableName, queryName, numT, rasWasConnected);
      errorMessage=remoteConnection.errorMessage;
      //  Disconnect
      if (connectionType.equals("3")) {
         isReady();
      }
      if (!cancelled) {
         CUtil.runOnUiThread(false, handler, new Refreshable() {
               @Override
               public void refresh() {
                  progressDialog.dismiss();
               }
            });
      }
      //  See the results
      if (retVal == 0) {
         return(true);
      }
      errorCode=-19;
      errorMessage="("+CUtil.LongToString(retVal)+") " + remoteConnection.errorMessage;
      errorCodeText="3.65";
      return(false);
   }

   /***************************************************************************
    *  Sends records to a remote site
    **************************************************************************/
   boolean receiveRemoteFile(String tableName, String queryName,
         int recordToSend, boolean rasWasConnected, String tablePrefix) {
      /***********************************************************************/
      if (!cancelled) {
         CUtil.runOnUiThread(false, handler, new Refreshable() {
               @Override
               public void refresh() {
                  progressDialog = new SyncProgressDialog(formDialog);
                  progressDialog.setCancelable(false);
                  progressDialog.show();
               }
            });
      }
      /***********************************************************************/
      //  Get this sync configuration
      if (!loadSyncConfig(tablePrefix)) {
         errorCodeText="3.58;"+errorCodeText;
         if (!cancelled) {
            CUtil.runOnUiThread(false, handler, new Refreshable() {
                  @Override
                  public void refresh() {
                     progressDialog.dismiss();
                  }
               });
         }
         return(false);
      }
      /***********************************************************************/
      String terminalName;
      int retVal, connectType;
      RemoteConnection remoteConnection;
      /***********************************************************************/
      connectType = CUtil.StringToInt(connectionType);
      //  Activate the RAS connection
      if (connectionType.equals("3")) {
         if (!isConnected()) {
            errorCode=-18;
            errorMessage="Error activating connection: " + serverName;
            errorCodeText="3.66";
            if (!cancelled) {
               CUtil.runOnUiThread(false, handler, new Refreshable() {
                     @Override
                     public void refresh() {
                        progressDialog.dismiss();
                     }
                  });
            }
            return(false);
         }
      }
      //  Keep going...
      terminalName = CDadosCarregados.terminalDescription.replace(' ', '_');
      remoteConnection = new RemoteConnection(
         this, connectType, CUtil.StringToInt(port), serverAddress,
         telephone, CUtil.StringToInt(receiveTimeout),
         CUtil.StringToInt(transactionTimeout),
         CUtil.StringToInt(writeTimeout),
         CUtil.StringToInt(bridgeType),
         parameter, CUtil.StringToInt(dataDbName),
         CUtil.StringToInt(standardDatabase), "X",
         CUtil.toForwardSlashes(CDadosCarregados.appDataPath + "\\ToPDA"),
         CUtil.toForwardSlashes(CDadosCarregados.appDataPath + "\\ToPC"),
         CDadosCarregados.appPrefix, CUtil.StringToInt(CDadosCarregados.terminalCode),
         terminalName, CDadosCarregados.certifiedDocConfig, CDadosCarregados.syncMode, !cancelled,
         masterPassword,
         encrypted,"");
      // Same flow as sendRemoteFile with step codes 3.58, 3.66 and 3.67; receiveFile gets
      // recordToSend where sendFile got numT.
      retVal = remoteConnection.receiveFile(tableName, queryName, recordToSend, rasWasConnected);
      errorMessage=remoteConnection.errorMessage;
      //  Disconnect
      if (connectionType.equals("3")) {
         isReady();
      }
      if (!cancelled) {
         CUtil.runOnUiThread(false, handler, new Refreshable() {
               @Override
               public void refresh() {
                  progressDialog.dismiss();
               }
            });
      }
      //  See the results
      if (retVal == 0) {
         return(true);
      }
      errorCode=-19;
      errorMessage="("+CUtil.LongToString(retVal)+") " + remoteConnection.errorMessage;
      errorCodeText="3.67";
      return(false);
   }

   /***************************************************************************
    *  Fetches records from a remote site
    **************************************************************************/
   boolean listRemoteFiles(String tableName, boolean rasWasConnected,
         StringHolder actualRecordsHolder, IntHolder maxRecordsHolder, String tablePrefix) {
      /***********************************************************************/
      if (!cancelled) {
         CUtil.runOnUiThread(false, handler, new Refreshable() {
               @Override
               public void refresh() {
                  progressDialog = new SyncProgressDialog(formDialog);
                  progressDialog.setCancelable(false);
                  progressDialog.show();
               }
            });
      }
      /***********************************************************************/
      //  Get this sync configuration
      if (!loadSyncConfig(tablePrefix)) {
         errorCodeText="3.59;"+errorCodeText;
         if (!cancelled) {
            CUtil.runOnUiThread(false, handler, new Refreshable() {
                  @Override
                  public void refresh() {
                     progressDialog.dismiss();
                  }
               });
         }
         return(false);
      }
      /***********************************************************************/
      String terminalName;
      int retVal, connectType;
      RemoteConnection remoteConnection;
      /***********************************************************************/
      connectType = CUtil.StringToInt(connectionType);
      //  Activate the RAS connection
      if (connectionType.equals("3")) {
         if (!isConnected()) {
            errorCode=-18;
            errorMessage="Error activating connection: " + serverName;
            errorCodeText="3.68";
            if (!cancelled) {
               CUtil.runOnUiThread(false, handler, new Refreshable() {
                     @Override
                     public void refresh() {
                        progressDialog.dismiss();
                     }
                  });
            }
            return(false);
         }
      }
      //  Keep going...
      terminalName = CDadosCarregados.terminalDescription.replace(' ', '_');
      remoteConnection = new RemoteConnection(
         this, connectType, CUtil.StringToInt(port), serverAddress,
         telephone, CUtil.StringToInt(receiveTimeout),
         CUtil.StringToInt(transactionTimeout),
         CUtil.StringToInt(writeTimeout),
         CUtil.StringToInt(bridgeType),
         parameter, CUtil.StringToInt(dataDbName),
         CUtil.StringToInt(standardDatabase), "X",
         CUtil.toForwardSlashes(CDadosCarregados.appDataPath + "\\ToPDA"),
         CUtil.toForwardSlashes(CDadosCarregados.appDataPath + "\\ToPC"),
         CDadosCarregados.appPrefix, CUtil.StringToInt(CDadosCarregados.terminalCode),
         terminalName, CDadosCarregados.certifiedDocConfig, CDadosCarregados.syncMode, !cancelled,
         masterPassword,
         encrypted,"");
      // The holders go straight to listFiles, which is responsible for filling them; this method
      // does not touch them.
      retVal = remoteConnection.listFiles(
         tableName, rasWasConnected, actualRecordsHolder, maxRecordsHolder);
      errorMessage=remoteConnection.errorMessage;
      //  Disconnect
      if (connectionType.equals("3")) {
         isReady();
      }
      if (!cancelled) {
         CUtil.runOnUiThread(false, handler, new Refreshable() {
               @Override
               public void refresh() {
                  progressDialog.dismiss();
               }
            });
      }
      //  See the results
      if (retVal == 0) {
         return(true);
      }
      errorCode=-19;
      errorMessage="("+CUtil.LongToString(retVal)+") " + remoteConnection.errorMessage;
      errorCodeText="3.69";
      return(false);
   }

   /***************************************************************************
    *  Runs a command on a remote site
    **************************************************************************/
   boolean runRemoteProgram(String tableName, String queryName, int timeout, String tablePrefix) {
      /***********************************************************************/
      if (!cancelled) {
         CUtil.runOnUiThread(false, handler, new Refreshable() {
               @Override
               public void refresh() {
                  progressDialog = new SyncProgressDialog(formDialog);
                  progressDialog.setCancelable(false);
                  progressDialog.show();
               }
            });
      }
      /***********************************************************************/
      //  Get this sync configuration
      if (!loadSyncConfig(tablePrefix)) {
         errorCodeText="3.60;"+errorCodeText;
         if (!cancelled) {
            CUtil.runOnUiThread(false, handler, new Refreshable() {
                  @Override
                  public void refresh() {
                     progressDialog.dismiss();
                  }
               });
         }
         return(false);
      }
      /***********************************************************************/
      String terminalName;
      int retVal, connectType;
      RemoteConnection remoteConnection;
      /***********************************************************************/
      connectType = CUtil.StringToInt(connectionType);
      //  Activate the RAS connection
      if (connectionType.equals("3")) {
         if (!isConnected()) {
            errorCode=-18;
            errorMessage="Error activating connection: " + serverName;
            errorCodeText="3.70";
            if (!cancelled) {
               CUtil.runOnUiThread(false, handler, new Refreshable() {
                     @Override
                     public void refresh() {
                        progressDialog.dismiss();
                     }
                  });
            }
            return(false);
         }
      }
      //  Keep going...
      terminalName = CDadosCarregados.terminalDescription.replace(' ', '_');
      remoteConnection = new RemoteConnection(
         this, connectType, CUtil.StringToInt(port), serverAddress,
         telephone, CUtil.StringToInt(receiveTimeout),
         CUtil.StringToInt(transactionTimeout),
         CUtil.StringToInt(writeTimeout),
         CUtil.StringToInt(bridgeType),
         parameter, CUtil.StringToInt(dataDbName),
         CUtil.StringToInt(standardDatabase), "X",
         CUtil.toForwardSlashes(CDadosCarregados.appDataPath + "\\ToPDA"),
         CUtil.toForwardSlashes(CDadosCarregados.appDataPath + "\\ToPC"),
         CDadosCarregados.appPrefix, CUtil.StringToInt(CDadosCarregados.terminalCode),
         terminalName, CDadosCarregados.certifiedDocConfig, CDadosCarregados.syncMode, !cancelled,
         masterPassword,
         encrypted,"");
      // The timeout is passed to runProgram as given; step codes here are 3.60, 3.70 and 3.71.
      retVal = remoteConnection.runProgram(tableName, queryName, timeout);
      errorMessage=remoteConnection.errorMessage;
      //  Disconnect
      if (connectionType.equals("3")) {
         isReady();
      }
      if (!cancelled) {
         CUtil.runOnUiThread(false, handler, new Refreshable() {
               @Override
               public void refresh() {
                  progressDialog.dismiss();
               }
            });
      }
      //  See the results
      if (retVal == 0) {
         return(true);
      }
      errorCode=-19;
      errorMessage="("+CUtil.LongToString(retVal)+") " + remoteConnection.errorMessage;
      errorCodeText="3.71";
      return(false);
   }

   /***************************************************************************
    *  Runs a remote command
    **************************************************************************/
   boolean checkRemoteFile(BoolResult rasWasConnected, String tablePrefix) {
      /***********************************************************************/
      if (!cancelled) {
         CUtil.runOnUiThread(false, handler, new Refreshable() {
               @Override
               public void refresh() {
                  progressDialog = new SyncProgressDialog(formDialog);
                  progressDialog.setCancelable(false);
                  progressDialog.show();
               }
            });
      }
      /***********************************************************************/
      //  Get this sync configuration
      if (!loadSyncConfig(tablePrefix)) {
         errorCodeText="3.61;"+errorCodeText;
         if (!cancelled) {
            CUtil.runOnUiThread(false, handler, new Refreshable() {
                  @Override
                  public void refresh() {
                     progressDialog.dismiss();
                  }
               });
         }
         return(false);
      }
      /***********************************************************************/
      String terminalName;
      int retVal, connectType;
      RemoteConnection remoteConnection;
      /***********************************************************************/
      connectType = CUtil.StringToInt(connectionType);
      //  Activate the RAS connection
      if (connectionType.equals("3")) {
         if (!isConnected()) {
            errorCode=-18;
            errorMessage="Error activating connection: " + serverName;
            errorCodeText="3.72";
            if (!cancelled) {
               CUtil.runOnUiThread(false, handler, new Refreshable() {
                     @Override
                     public void refresh() {
                        progressDialog.dismiss();
                     }
                  });
            }
            return(false);
         }
      }
      //
      terminalName = CDadosCarregados.terminalDescription.replace(' ', '_');
      remoteConnection = new RemoteConnection(
         this, connectType, CUtil.StringToInt(port), serverAddress,
         telephone, CUtil.StringToInt(receiveTimeout),
         CUtil.StringToInt(transactionTimeout),
         CUtil.StringToInt(writeTimeout),
         CUtil.StringToInt(bridgeType),
         parameter, CUtil.StringToInt(dataDbName),
         CUtil.StringToInt(standardDatabase), "X",
         CUtil.toForwardSlashes(CDadosCarregados.appDataPath + "\\ToPDA"),
         CUtil.toForwardSlashes(CDadosCarregados.appDataPath + "\\ToPC"),
         CDadosCarregados.appPrefix, CUtil.StringToInt(CDadosCarregados.terminalCode),
         terminalName, CDadosCarregados.certifiedDocConfig, CDadosCarregados.syncMode, !cancelled,
         masterPassword, encrypted,"");
      // checkFile receives the BoolResult holder itself. This wrapper formats the failure code
      // with IntToString rather than LongToString.
      retVal=remoteConnection.checkFile(rasWasConnected);
      errorMessage=remoteConnection.errorMessage;
      //  Disconnect
      if (connectionType.equals("3")) {
         isReady();
      }
      if (!cancelled) {
         CUtil.runOnUiThread(false, handler, new Refreshable() {
               @Override
               public void refresh() {
                  progressDialog.dismiss();
               }
            });
      }
      //  See the results
      if (retVal == 0) {
         return(true);
      }
      errorCode=-19;
      errorMessage="("+CUtil.IntToString(retVal)+") " + remoteConnection.errorMessage;
      errorCodeText="3.73";
      return(false);
   }

   /***************************************************************************
    *  Run a query on a remote database, this time get the results
    **************************************************************************/
   boolean readRemoteFileAttributes(StringHolder queryResults, StringHolder actualRecordsHolder,
            StringHolder columnNames, IntHolder numColsHolder, String tablePrefix) {
      /***********************************************************************/
      if (!cancelled) {
         CUtil.runOnUiThread(false, handler, new Refreshable() {
               @Override
               public void refresh() {
                  progressDialog = new SyncProgressDialog(formDialog);
                  progressDialog.setCancelable(false);
                  progressDialog.show();
               }
            });
      }
      /***********************************************************************/
      //  Get this sync configuration
      if (!loadSyncConfig(tablePrefix)) {
         errorCodeText="3.62;"+errorCodeText;
         if (!cancelled) {
            CUtil.runOnUiThread(false, handler, new Refreshable() {
                  @Override
                  public void refresh() {
                     progressDialog.dismiss();
                  }
               });
         }
         return(false);
      }
      /***********************************************************************/
      String terminalName;
      int retVal, connectType;
      RemoteConnection remoteConnection;
      /***********************************************************************/
      connectType = CUtil.StringToInt(connectionType);
      //  Activate the RAS connection
      if (connectionType.equals("3")) {
         if (!isConnected()) {
            errorCode=-18;
            errorMessage="Error activating connection: " + serverName;
            errorCodeText="3.74";
            if (!cancelled) {
               CUtil.runOnUiThread(false, handler, new Refreshable() {
                     @Override
                     public void refresh() {
                        progressDialog.dismiss();
                     }
                  });
            }
            return(false);
         }
      }
      //  Keep going...
      terminalName = CDadosCarregados.terminalDescription.replace(' ', '_');
      remoteConnection = new RemoteConnection(
         this, connectType, CUtil.StringToInt(port), serverAddress,
         telephone, CUtil.StringToInt(receiveTimeout),
         CUtil.StringToInt(transactionTimeout),
         CUtil.StringToInt(writeTimeout),
         CUtil.StringToInt(bridgeType),
         parameter, CUtil.StringToInt(dataDbName),
         CUtil.StringToInt(standardDatabase), "X",
         CUtil.toForwardSlashes(CDadosCarregados.appDataPath + "\\ToPDA"),
         CUtil.toForwardSlashes(CDadosCarregados.appDataPath + "\\ToPC"),
         CDadosCarregados.appPrefix, CUtil.StringToInt(CDadosCarregados.terminalCode),
         terminalName, CDadosCarregados.certifiedDocConfig, CDadosCarregados.syncMode, !cancelled,
         masterPassword,encrypted,"");
      // The four holders go to readFileAttributes in the caller's order; step codes here are 3.62,
      // 3.74 and 3.75.
      retVal=remoteConnection.readFileAttributes(
            queryResults,actualRecordsHolder,columnNames,numColsHolder);
      errorMessage=remoteConnection.errorMessage;
      //  Disconnect
      if (connectionType.equals("3")) {
         isReady();
      }
      if (!cancelled) {
         CUtil.runOnUiThread(false, handler, new Refreshable() {
               @Override
               public void refresh() {
                  progressDialog.dismiss();
               }
            });
      }
      //  See the results
      if (retVal == 0) {
         return(true);
      }
      errorCode=-19;
      errorMessage="("+CUtil.LongToString(retVal)+") " + remoteConnection.errorMessage;
      errorCodeText="3.75";
      return(false);
   }

   /***************************************************************************
    *  Performs a remote INSERT
    **************************************************************************/
   boolean countRemoteRecords(String tableName, String queryName, String formName,
              String fieldNameList, IntHolder countHolder, String tablePrefix) {
      /***********************************************************************/
      //  Get this sync configuration
      if (!loadSyncConfig(tablePrefix)) {
         // This wrapper shows no dialog, so a failure is reported only through the error triple,
         // with step codes 3.90, 3.91 and 3.92.
         errorCodeText="3.90;"+errorCodeText;
         return(false);
      }
      /***********************************************************************/
      String terminalName;
      int retVal, connectType;
      RemoteConnection remoteConnection;
      /***********************************************************************/
      connectType = CUtil.StringToInt(connectionType);
      //  Activate the RAS connection
      if (connectionType.equals("3")) {
         if (!isConnected()) {
            errorCode=-18;
            errorMessage="Error activating connection: " + serverName;
            errorCodeText="3.91";
            return(false);
         }
      }
      //  Keep going...
      terminalName = CDadosCarregados.terminalDescription.replace(' ', '_');
      remoteConnection = new RemoteConnection(
         this, connectType, CUtil.StringToInt(port), serverAddress,
         telephone, CUtil.StringToInt(receiveTimeout),
         CUtil.StringToInt(transactionTimeout),
         CUtil.StringToInt(writeTimeout),
         CUtil.StringToInt(bridgeType), parameter, CUtil.StringToInt(dataDbName),
         CUtil.StringToInt(standardDatabase), "X",
         CUtil.toForwardSlashes(CDadosCarregados.appDataPath + "\\ToPDA"),
         CUtil.toForwardSlashes(CDadosCarregados.appDataPath + "\\ToPC"),
         CDadosCarregados.appPrefix, CUtil.StringToInt(CDadosCarregados.terminalCode),
         terminalName, CDadosCarregados.certifiedDocConfig, CDadosCarregados.syncMode, !cancelled,
         masterPassword, encrypted,"");
      // countRecords receives the table, query, form and field list, and is responsible for
      // writing the result into countHolder.
      retVal=remoteConnection.countRecords(tableName,queryName,formName,fieldNameList,countHolder);
      errorMessage=remoteConnection.errorMessage;
      //  Disconnect
      if (connectionType.equals("3")) {
         isReady();
      }
      //  See the results
      if (retVal == 0) {
         return(true);
      }
      errorCode=-19;
      errorMessage="("+CUtil.LongToString(retVal)+") " + remoteConnection.errorMessage;
      errorCodeText="3.92";
      return(false);
   }

   /***************************************************************************
    *  Performs a remote update
    **************************************************************************/
   boolean runRemoteHttpRequest(String tableName, String queryName, int timeout,
            String server, String remotePort,
            String alias, String groupCommand, String encryptedTunnelS,
            int codeType, boolean rasWasConnected,
            int actualRecords, StringHolder queryResults,
            StringHolder actualRecordsHolder, IntHolder maxRecordsHolder,
            StringHolder pointerHolder, String tablePrefix) {
      /***********************************************************************/
      if (!cancelled) {
         CUtil.runOnUiThread(false, handler, new Refreshable() {
               @Override
               public void refresh() {
                  progressDialog = new SyncProgressDialog(formDialog);
                  progressDialog.setCancelable(false);
                  progressDialog.show();
               }
            });
      }
      /***********************************************************************/
      //  Get this sync configuration
      if (!loadSyncConfig(tablePrefix)) {
         errorCodeText="3.63;"+errorCodeText;
         if (!cancelled) {
            CUtil.runOnUiThread(false, handler, new Refreshable() {
                  @Override
                  public void refresh() {
                     progressDialog.dismiss();
                  }
               });
         }
         return(false);
      }
      /***********************************************************************/
      String terminalName;
      int retVal, connectType;
      RemoteConnection remoteConnection;
      /***********************************************************************/
      connectType = CUtil.StringToInt(connectionType);
      //  Activate the RAS connection
      if (connectionType.equals("3")) {
         if (!isConnected()) {
            errorCode=-18;
            errorMessage="Error activating connection: " + serverName;
            errorCodeText="3.76";
            if (!cancelled) {
               CUtil.runOnUiThread(false, handler, new Refreshable() {
                     @Override
                     public void refresh() {
                        progressDialog.dismiss();
                     }
                  });
            }
            return(false);
         }
      }
      //  Keep going...
      terminalName = CDadosCarregados.terminalDescription.replace(' ', '_');
      remoteConnection = new RemoteConnection(
         this, connectType, CUtil.StringToInt(port), serverAddress,
         telephone, CUtil.StringToInt(receiveTimeout),
         CUtil.StringToInt(transactionTimeout),
         CUtil.StringToInt(writeTimeout), CUtil.StringToInt(bridgeType),
         parameter, CUtil.StringToInt(dataDbName),
         CUtil.StringToInt(standardDatabase), "X",
         CUtil.toForwardSlashes(CDadosCarregados.appDataPath + "\\ToPDA"),
         CUtil.toForwardSlashes(CDadosCarregados.appDataPath + "\\ToPC"),
         CDadosCarregados.appPrefix, CUtil.StringToInt(CDadosCarregados.terminalCode),
         terminalName, CDadosCarregados.certifiedDocConfig, CDadosCarregados.syncMode, !cancelled,
         masterPassword,
         encrypted,"");
      // All request parameters and result holders pass through to httpRequest unchanged. The
      // server and remotePort here are the caller's values, separate from the loaded serverAddress
      // and port.
      retVal=remoteConnection.httpRequest(tableName, queryName, timeout,
         server, remotePort, alias, groupCommand, encryptedTunnelS,
         codeType, rasWasConnected, actualRecords, queryResults,
         actualRecordsHolder, maxRecordsHolder, pointerHolder);
      errorMessage=remoteConnection.errorMessage;
      //  Disconnect
      if (connectionType.equals("3")) {
         isReady();
      }
      if (!cancelled) {
         CUtil.runOnUiThread(false, handler, new Refreshable() {
               @Override
               public void refresh() {
                  progressDialog.dismiss();
               }
            });
      }
      //  See the results
      if (retVal == 0) {
         return(true);
      }
      errorCode=-19;
      errorMessage="("+CUtil.LongToString(retVal)+") " + remoteConnection.errorMessage;
      errorCodeText="3.77";
      return(false);
   }

   /***************************************************************************
    *  Runs a statement on a remote site without dialogs
    **************************************************************************/
   boolean runRemoteStatement(String statement, StringHolder resultHolder,
         IntHolder countHolder, String tablePrefix) {
      /***********************************************************************/
      //  Get this sync configuration
      if (!loadSyncConfig(tablePrefix)) {
         // No dialog is shown here; step codes are 3.81, 3.82 and 3.83.
         errorCodeText="3.81;"+errorCodeText;
         return(false);
      }
      /***********************************************************************/
      String terminalName;
      int retVal, connectType;
      RemoteConnection remoteConnection;
      /***********************************************************************/
      connectType = CUtil.StringToInt(connectionType);
      //  Activate the RAS connection
      if (connectionType.equals("3")) {
         if (!isConnected()) {
            errorCode=-18;
            errorMessage="Error activating connection: " + serverName;
            errorCodeText="3.82";
            return(false);
         }
      }
      //  Keep going...
      terminalName = CDadosCarregados.terminalDescription.replace(' ', '_');
      remoteConnection = new RemoteConnection(
         this, connectType, CUtil.StringToInt(port), serverAddress,
         telephone, CUtil.StringToInt(receiveTimeout),
         CUtil.StringToInt(transactionTimeout),
         CUtil.StringToInt(writeTimeout),
         CUtil.StringToInt(bridgeType), parameter, CUtil.StringToInt(dataDbName),
         CUtil.StringToInt(standardDatabase), "X",
         CUtil.toForwardSlashes(CDadosCarregados.appDataPath + "\\ToPDA"),
         CUtil.toForwardSlashes(CDadosCarregados.appDataPath + "\\ToPC"),
         CDadosCarregados.appPrefix, CUtil.StringToInt(CDadosCarregados.terminalCode),
         terminalName, CDadosCarregados.certifiedDocConfig, CDadosCarregados.syncMode, !cancelled,
         masterPassword, encrypted,"");
      // runStatement receives the statement text and is responsible for filling resultHolder and
      // countHolder.
      retVal=remoteConnection.runStatement(statement, resultHolder, countHolder);
      errorMessage=remoteConnection.errorMessage;
      //  Disconnect
      if (connectionType.equals("3")) {
         isReady();
      }
      //  See the results
      if (retVal == 0) {
         return(true);
      }
      errorCode=-19;
      errorMessage="("+CUtil.LongToString(retVal)+") " + remoteConnection.errorMessage;
      errorCodeText="3.83";
      return(false);
   }

   /***************************************************************************
    *  Performs a remote "SELECT *" statement
    **************************************************************************/
   boolean readRemoteRecord(String table, String query, StringHolder tableHolder,
         StringHolder exportNames, StringHolder exportTypes, StringHolder closeTransactions,
         StringHolder password, StringHolder codeType, StringHolder filter,
         StringHolder closeTransactionsHolder, StringHolder pointerHolder,
         StringHolder savepointName, StringHolder savepoint0,
         StringHolder finishTransaction, StringHolder query2,
         StringHolder table2, StringHolder commandName, StringHolder symbol,
         StringHolder status, String tablePrefix) {
      /***********************************************************************/
      //  Get this sync configuration
      if (!loadSyncConfig(tablePrefix)) {
         // No dialog is shown here. Inside this method the StringHolder parameter named password
         // hides the field of the same name.
         errorCodeText="3.84;"+errorCodeText;
         return(false);
      }
      /***********************************************************************/
      String terminalName;
      int retVal, connectType;
      RemoteConnection remoteConnection;
      /***********************************************************************/
      connectType = CUtil.StringToInt(connectionType);
      //  Activate the RAS connection
      if (connectionType.equals("3")) {
         if (!isConnected()) {
            errorCode=-18;
            errorMessage="Error activating connection: " + serverName;
            errorCodeText="3.85";
            return(false);
         }
      }
      //  Keep going...
      terminalName = CDadosCarregados.terminalDescription.replace(' ', '_');
      remoteConnection = new RemoteConnection(
         this, connectType, CUtil.StringToInt(port), serverAddress,
         telephone, CUtil.StringToInt(receiveTimeout),
         CUtil.StringToInt(transactionTimeout),
         CUtil.StringToInt(writeTimeout),
         CUtil.StringToInt(bridgeType), parameter,
         CUtil.StringToInt(dataDbName),
         CUtil.StringToInt(standardDatabase), "X",
         CUtil.toForwardSlashes(CDadosCarregados.appDataPath + "\\ToPDA"),
         CUtil.toForwardSlashes(CDadosCarregados.appDataPath + "\\ToPC"),
         CDadosCarregados.appPrefix, CUtil.StringToInt(CDadosCarregados.terminalCode), terminalName,
         CDadosCarregados.certifiedDocConfig, CDadosCarregados.syncMode, !cancelled, masterPassword,
         encrypted,"");
      // The seventeen holders are passed to readRecord in the order received.
      retVal=remoteConnection.readRecord(table, query, tableHolder, exportNames,
         exportTypes, closeTransactions, password, codeType, filter,
         closeTransactionsHolder, pointerHolder, savepointName,
         savepoint0, finishTransaction, query2, table2, commandName, symbol, status);
      errorMessage=remoteConnection.errorMessage;
      //  Disconnect
      if (connectionType.equals("3")) {
         isReady();
      }
      //  See the results
      if (retVal == 0) {
         return(true);
      }
      errorCode=-19;
      errorMessage="("+CUtil.LongToString(retVal)+") " + remoteConnection.errorMessage;
      errorCodeText="3.86";
      return(false);
   }

   /***************************************************************************
    *  Performs a remote SELECT
    **************************************************************************/
   boolean writeRemoteRecord(String tableName, String queryName,
         boolean tableP, String tableS, boolean exportNamesP,
         String exportNamesS, boolean exportTypesP, String exportTypesS,
         boolean closeTransactionsP, String closeTransactionsS,
         boolean passwordP, String passwordS, boolean codeTypeP,
         String codeTypeS, boolean filterP, String filterS,
         boolean closeTransactionsHolderP, String closeTransactionsHolderS,
         boolean pointerHolderP, String pointerHolderS,
         boolean savepointNameP, String savepointNameS,
         boolean savepoint0P, String savepoint0S,
         boolean finishTransactionP, String finishTransactionS,
         boolean query2P, String query2S,
         boolean table2P, String table2S,
         boolean commandNameP, String commandNameS,
         boolean symbolP, String symbolS,
         boolean statusP, String statusS, String tablePrefix) {
      /***********************************************************************/
      //  Get this sync configuration
      if (!loadSyncConfig(tablePrefix)) {
         // No dialog is shown here; step codes are 3.87, 3.88 and 3.89.
         errorCodeText="3.87;"+errorCodeText;
         return(false);
      }
      /***********************************************************************/
      String terminalName;
      int retVal, connectType;
      RemoteConnection remoteConnection;
      /***********************************************************************/
      connectType = CUtil.StringToInt(connectionType);
      //  Activate the RAS connection
      if (connectionType.equals("3")) {
         if (!isConnected()) {
            errorCode=-18;
            errorMessage="Error activating connection: " + serverName;
            errorCodeText="3.88";
            return(false);
         }
      }
      //  Keep going...
      terminalName = CDadosCarregados.terminalDescription.replace(' ', '_');
      remoteConnection = new RemoteConnection(
         this, connectType, CUtil.StringToInt(port), serverAddress, telephone,
         CUtil.StringToInt(receiveTimeout),
         CUtil.StringToInt(transactionTimeout),
         CUtil.StringToInt(writeTimeout),
         CUtil.StringToInt(bridgeType), parameter, CUtil.StringToInt(dataDbName),
         CUtil.StringToInt(standardDatabase), "X",
         CUtil.toForwardSlashes(CDadosCarregados.appDataPath + "\\ToPDA"),
         CUtil.toForwardSlashes(CDadosCarregados.appDataPath + "\\ToPC"),
         CDadosCarregados.appPrefix, CUtil.StringToInt(CDadosCarregados.terminalCode), terminalName,
         CDadosCarregados.certifiedDocConfig, CDadosCarregados.syncMode, !cancelled,
         masterPassword, encrypted,"");
      // Each value arrives paired with a boolean flag, and the seventeen pairs pass to writeRecord
      // in the order received.
      retVal=remoteConnection.writeRecord(tableName, queryName, tableP, tableS, exportNamesP,
         exportNamesS, exportTypesP, exportTypesS, closeTransactionsP,
         closeTransactionsS, passwordP, passwordS, codeTypeP, codeTypeS,
         filterP, filterS, closeTransactionsHolderP, closeTransactionsHolderS,
         pointerHolderP, pointerHolderS, savepointNameP, savepointNameS,
         savepoint0P, savepoint0S, finishTransactionP, finishTransactionS,
         query2P, query2S, table2P, table2S, commandNameP, commandNameS,
         symbolP, symbolS, statusP, statusS);
      errorMessage=remoteConnection.errorMessage;
      //  Disconnect
      if (connectionType.equals("3")) {
         isReady();
      }
      //  See the results
      if (retVal == 0) {
         return(true);
      }
      errorCode=-19;
      errorMessage="("+CUtil.LongToString(retVal)+") " + remoteConnection.errorMessage;
      errorCodeText="3.89";
      return(false);
   }

}
