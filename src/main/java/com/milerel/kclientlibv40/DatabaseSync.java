/*
 * Keeps a local SQLite database in line with a project: it exchanges sync files with a remote
 * computer, rebuilds tables and indexes from the metadata tables MFTAB, MFTBC and MFIND, and
 * applies a delimited sync file of inserts and table clears. The CSincronizarDlg passed to the
 * constructor supplies connection settings, the activity and cancel state, and receives status
 * text and messages throughout. rebuildTables drives the schema helpers: tableStructureChanged and
 * indexStructureChanged compare generated SQL with sqlite_master, moveTableToTemp and
 * copyTableData carry rows across a rebuild, and dropOldIndexes and dropIndex remove indexes.
 * integrateSyncFile parses the outbox file inside one named transaction and logs per-record
 * failures, setting failed. unzipProject unpacks a project archive into a freshly recreated
 * directory.
 */
package com.milerel.kclientlibv40;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DatabaseSync
    {
    // Set when a record of the synchronization file could not be integrated
    boolean failed=false;
    // Progress of the transaction
    int progressCounter=0;

    /**
     * Delimiters of the sync file read by integrateSyncFile, fixed by the constructor.
     * nameSeparator (character code 8) follows the operation and the table name and separates
     * field values, recordStart (code 2) opens a record, and fieldEnd (code 3) closes one. Each
     * has a one-character String form alongside.
     */
    char nameSeparator;
    String nameSeparatorText;
    /**
     * Owning dialog: source of connection settings, activity and cancel state, and target of the
     * status text and posted messages produced by the methods here.
     */
    CSincronizarDlg dialog;
    char recordStart;
    String recordStartText;
    char fieldEnd;
    String fieldEndText;

    public DatabaseSync(CSincronizarDlg caller)
        {
        failed=false;
		nameSeparator=8;
        nameSeparatorText=String.valueOf(nameSeparator);
        dialog=caller;
		recordStart=2;
        recordStartText=String.valueOf(recordStart);
		fieldEnd=3;
        fieldEndText=String.valueOf(fieldEnd);
        }

    /************************************************/
	/************************************************/
	/********* SHOW STATUS.                 *********/
	/************************************************/
	/************************************************/
	void showStatus(final String msg)
		{
		dialog.setStatusText(msg);
		}

    /************************************************/
	/************************************************/
	/********* TRANSFER FILES               *********/
	/************************************************/
    /************************************************/
    boolean transferFiles(final String ownerName)
        {
        // Runs one exchange through RemoteConnection and returns true only when synchronize
        // reports 0; any other code is posted to the user together with the connection's
        // errorMessage.
        showStatus("Transfering files...");
		// Kept as text and converted with StringToInt for synchronize: 1 when the dialog asks for
		// a full synchronization, 0 otherwise.
		String synchronizeFlag = "0";
		if (dialog.fullSynchronization)
			synchronizeFlag = "1";

        // Write the Kalipso's receiving file
        String fullPDAReceivingFileName=CUtil.toForwardSlashes(CDadosCarregados.appDataPath+"\\ToPC\\project.sinc");
		// project.sinc in the ToPC folder is overwritten with empty content before the transfer
		// starts; the backslashed path is converted to forward slashes first.
		writeTextFile(fullPDAReceivingFileName, "");

		boolean result;

		// For connection type "3", acceptAll is consulted before the transfer and acceptName after
		// it; both return true for any input, so the transfer proceeds.
		if(dialog.connectionType.equals("3") && ! acceptAll(dialog.projectDirectory,dialog.workingDirectory,dialog.projectName,dialog.projectFile)){
			result=false;
		}else {

			String terminalDesc = CDadosCarregados.terminalDescription;
			// Spaces become underscores before the description is passed on, e.g. "Van 3" becomes
			// "Van_3".
			terminalDesc = terminalDesc.replace(' ', '_');

			final SyncEngine engine = new SyncEngine(dialog, dialog.activity);

			// The progress dialog is built and shown inside a UI-thread callback and stored on the
			// engine, so that the second callback after synchronize can dismiss it; it is not
			// cancelable while synchronize runs.
			CUtil.runOnUiThread(true, dialog.activity, new Refreshable() {

				@Override
				public void refresh() {
					engine.progressDialog = new SyncProgressDialog(dialog);
					engine.progressDialog.setCancelable(false);
					engine.progressDialog.show();
				}
			});


			// The dialog's settings are held as strings and converted with CUtil.StringToInt; the
			// ToPDA and ToPC folders under appDataPath are passed with forward slashes.
			RemoteConnection connection = new RemoteConnection(
					engine
					, CUtil.StringToInt(dialog.connectionType)
					, CUtil.StringToInt(dialog.port)
					, dialog.computerName
					, dialog.workingDirectory
					, CUtil.StringToInt(dialog.timeoutSeconds)
					, CUtil.StringToInt(dialog.longTimeoutSeconds)
					, CUtil.StringToInt(dialog.receivePackageSize)
					, CUtil.StringToInt(dialog.apiMode)
					, dialog.mobileDevices
					, CUtil.StringToInt(dialog.apiPort)
					, CUtil.StringToInt(dialog.apiSecondaryPort)
					, "X"
					, CUtil.toForwardSlashes(CDadosCarregados.appDataPath+"\\ToPDA")
					, CUtil.toForwardSlashes(CDadosCarregados.appDataPath+"\\ToPC")
					, CDadosCarregados.appPrefix
					, CUtil.StringToInt(CDadosCarregados.terminalCode)
					, terminalDesc
					, CDadosCarregados.certifiedDocConfig
					, CDadosCarregados.syncMode
					, true
					, dialog.connectionUser
					, dialog.connectionPassword
					, ownerName
			);

			int r = connection.synchronize(CUtil.StringToInt(synchronizeFlag));

			CUtil.runOnUiThread(true, dialog.activity, new Refreshable() {

				@Override
				public void refresh() {
					engine.progressDialog.dismiss();
				}
			});

			if (dialog.connectionType.equals("3"))
				acceptName(dialog.projectDirectory);

			// Zero from synchronize means success; any other value is shown in parentheses before
			// the connection's error text.
			result = r==0;
			if (!result)
				CUtil.postMessage("", "Error transfering files!\r\n("+CUtil.IntToString(r)+") "+connection.errorMessage, dialog, dialog.activity);
		}
		return(result);
        }

	/**
	 * Returns true whatever the arguments; transferFiles calls it only for connection type "3".
	 */
	static boolean acceptAll(String projectDirectory, String workingDirectory, String projectName, String projectFile)
		{
		return(true);
		}

	/**
	 * Returns true for any directory; transferFiles calls it after the transfer for connection
	 * type "3".
	 */
	static boolean acceptName(String unpackedProjectDirectory)
		{
		return(true);
		}

    /************************************************/
	/************************************************/
	/********* REBUILD TABLES               *********/
	/************************************************/
    /************************************************/
	boolean rebuildTables(DatabaseConnection pdaConnection,
		DatabaseConnection dataConnection, boolean forceRecreateTables)
		{
		// Shared by every helper called in the loop; each helper resets it to empty on entry, so a
		// non-empty value after a call always comes from that call.
		StringHolder errorMessage=new StringHolder("");

		// Variables to connect to the database:
		SqlResultSet tablesCursor=new SqlResultSet(pdaConnection);

        // Each row is one table: column 0 is its MFTAB key, 2 its name, 3 its TABIDP value, and 4
        // and 5 the number and driver type from MFODB; column 1 is an empty placeholder. The Left
        // Join keeps tables that have no matching MFODB row.
        if (!tablesCursor.execute("Select TABIDO, '', TABTAB, TABIDP, ODBNUM, ODBTYP"
			+" From MFTAB Left Join MFODB On (TABIDP=ODBIDP)"))
		{
			CUtil.postMessage("", "Error reading the tables from the Data Base!\r\n"
				+tablesCursor.errorMessage, dialog, dialog.activity);
            tablesCursor.freeTable();
			return(false);
			}

		// Variables to connect to the database:
		SqlResultSet columnsCursor=new SqlResultSet(pdaConnection);
        SqlResultSet indexesCursor=new SqlResultSet(pdaConnection);
		SqlResultSet dataCursor=new SqlResultSet(dataConnection);

        // Begin the database transaction
        if(!dataCursor.beginTransaction("_ZK_CarregaTabelas_KZ_")){
            CUtil.postMessage("", "Error initialing transaction!\r\n"
                +dataCursor.errorMessage, dialog, dialog.activity);
            tablesCursor.freeTable();
            columnsCursor.freeTable();
            indexesCursor.freeTable();
            dataCursor.freeTable();
            return(false);
			}

		java.lang.String tableKey;
		java.lang.String tableName;
		int rowTypeDescriptor;
		String rowSize;
		// Holds the id of the index whose statement was just built, used to name it for the
		// comparison and the drop.
		java.lang.String previousIndexKey="";

		java.lang.String sqlCreate;
		java.lang.String sqlCreatePK="";
		int createTable;
		int transferData;
		int createIndex;

        sqlCreate="";
        tablesCursor.moveToFirst();
    	while(!tablesCursor.isAtEnd())
    		{
    		// Get Table properties
    		tableKey=tablesCursor.getString(0);
    		tableName=tablesCursor.getString(2);

            // Skip tables without a database, in a numbered (remote) database or in an SQLite one:
            // the local tables are the data database's
            int tableDatabaseNumberDescriptor=CUtil.StringToInt(tablesCursor.getString(3));
            if(tableDatabaseNumberDescriptor<1){
                tablesCursor.moveNext();
                continue;
                }
            else{
                int tableDatabaseNumber=CUtil.StringToInt(tablesCursor.getString(4));
                int tableDatabaseDriverType=CUtil.StringToInt(tablesCursor.getString(5));
                // Driver type 2 maps to OLEDB, 3 to SQLITE and any other value to ODBC; only
                // tables with a number below 1 and a non-SQLite driver go on to be rebuilt.
                CDadosCarregados.DbDriver tableDriver=tableDatabaseDriverType==2 ? CDadosCarregados.DbDriver.OLEDB
                    : tableDatabaseDriverType==3 ? CDadosCarregados.DbDriver.SQLITE : CDadosCarregados.DbDriver.ODBC;
				if(tableDatabaseNumber>=1 || tableDriver==CDadosCarregados.DbDriver.SQLITE){
					tablesCursor.moveNext();
					continue;
					}
				}

			// This text is later compared, ignoring case, with the sql column of sqlite_master,
			// which holds the statement that created the table, so any change to spacing, quoting
			// or type names in this builder makes every existing table compare as changed and be
			// rebuilt.
			sqlCreate="Create Table \""+tableName+"\" (";
			sqlCreatePK="";
            // Columns come in TBCORD order: 0 is the name, 1 the type code, 2 the size, 3 the
            // decimals and 4 the key flag.
            if(!columnsCursor.execute("Select TBCCOL, TBCTYP, TBCSIZ, TBCDEC, TBCKEY"
                    +", TBCORD"
            		+" From MFTBC Where TBCIDO = "+tableKey+" Order By TBCORD"))
                {
                CUtil.postMessage("", "Error reading the tables from the Data Base!\r\n"
					+columnsCursor.errorMessage, dialog, dialog.activity);
                dataCursor.rollbackSavepoint("_ZK_CarregaTabelas_KZ_");
                tablesCursor.freeTable();
                columnsCursor.freeTable();
                indexesCursor.freeTable();
                dataCursor.freeTable();
                return(false);
                }

            columnsCursor.moveToFirst();
            boolean first=true;
            while(!columnsCursor.isAtEnd())
                {
                // Get field properties
                rowTypeDescriptor=CUtil.StringToInt(columnsCursor.getString(1));
				if(!first)
					sqlCreate+=", ";
				sqlCreate+="\""+columnsCursor.getString(0)+"\"";

                // Type 1 becomes NVARCHAR(size) for sizes 0 to 255 and NTEXT otherwise (40 gives
                // NVARCHAR(40), 300 gives NTEXT); 2 becomes INT; 3 becomes NUMERIC(size,decimals);
                // 4, 5 and 6 become NTEXT; any other code aborts the whole rebuild.
                switch(rowTypeDescriptor)
					{
					case 1://typString:
						rowSize=columnsCursor.getString(2);
						if(CUtil.StringToInt(rowSize)<=255
							&& CUtil.StringToInt(rowSize)>=0)
                            sqlCreate+=" NVARCHAR("+CUtil.IntToString(CUtil.StringToInt(rowSize))+")";
                        else
							sqlCreate+=" NTEXT";
						break;
					case 2://typNumber:
						sqlCreate+=" INT";
                        break;
					case 3://typDecimal:
						sqlCreate+=" NUMERIC("+columnsCursor.getString(2)+","+columnsCursor.getString(3)+")";
						break;
					case 4://typDate:
						sqlCreate+=" NTEXT";
						break;
					case 5://typTime:
						sqlCreate+=" NTEXT";
						break;
					case 6://typTimestamp:
						sqlCreate+=" NTEXT";
						break;
					default:
						CUtil.postMessage("", "Invalid column type!", dialog, dialog.activity);
                        dataCursor.rollbackSavepoint("_ZK_CarregaTabelas_KZ_");
                        tablesCursor.freeTable();
                        columnsCursor.freeTable();
                        indexesCursor.freeTable();
                        dataCursor.freeTable();
                        return(false);
					}

				// Key columns accumulate in TBCORD order into one composite PRIMARY KEY clause.
				if(CUtil.StringToInt(columnsCursor.getString(4))==1)
					{
					// Is key
					if(sqlCreatePK.equals(""))
						sqlCreatePK="PRIMARY KEY (\""+columnsCursor.getString(0)+"\"";
					else
						sqlCreatePK+=",\""+columnsCursor.getString(0)+"\"";
					}
				columnsCursor.moveNext();
				first=false;
                }

			// Example: key columns A and C give PRIMARY KEY ("A","C"), given a leading comma so
			// that it follows the M_SYN column: ..., M_SYN NVARCHAR(1),PRIMARY KEY ("A","C")).
			if(!sqlCreatePK.equals(""))
				sqlCreatePK=","+sqlCreatePK+")";
			// Every rebuilt table gets an extra M_SYN NVARCHAR(1) column, which integrateSyncFile
			// fills with 'Y' on each insert.
			sqlCreate+=", M_SYN NVARCHAR(1)"+sqlCreatePK+")";

            // Set when the old table was moved aside and its data can be copied back
            boolean canTransferData=false;
            // Forced recreation issues Create Table without moving or copying any existing data.
            if(forceRecreateTables)
				// Need to create table
				{
				createTable=1;
				transferData=0;
				}
			else if(tableStructureChanged(dataConnection, tableName, sqlCreate, errorMessage)){
				// The table's structure changed, we need to rebuild it
				if(!errorMessage.value.equals("")){
					CUtil.postMessage("", "Error comparing table \""+tableName+"\" structure!\r\n"+
						errorMessage.value, dialog, dialog.activity);
                    dataCursor.rollbackSavepoint("_ZK_CarregaTabelas_KZ_");
                    tablesCursor.freeTable();
                    columnsCursor.freeTable();
                    indexesCursor.freeTable();
                    dataCursor.freeTable();
                    return(false);
				    }

				// Move this table to a temporary table
				canTransferData=moveTableToTemp(dataConnection, pdaConnection, tableName, errorMessage);
				// moveTableToTemp returns false with no error when the table does not exist yet,
				// so a new table is simply created with nothing to copy; when it did exist, its
				// rows now sit in the temporary transfer table.
				if(!errorMessage.value.equals("")){
					CUtil.postMessage("", "Error renaming old table \""+tableName+"\"!\r\n"+
						errorMessage.value, dialog, dialog.activity);
                    dataCursor.rollbackSavepoint("_ZK_CarregaTabelas_KZ_");
                    tablesCursor.freeTable();
                    columnsCursor.freeTable();
                    indexesCursor.freeTable();
                    dataCursor.freeTable();
				    return(false);
				    }

				// A changed or missing table is created fresh and, if moveTableToTemp moved the
				// old one aside, refilled from it.
				createTable=1;
				transferData=1;
				}
			else
				{
				// tableStructureChanged returns false both for an unchanged table and when its
				// lookup fails, so only the error text tells the two cases apart.
				if(!errorMessage.value.equals("")){
					CUtil.postMessage("", "Error comparing table \""+tableName+"\" structure!\r\n"+
						errorMessage.value, dialog, dialog.activity);
                    dataCursor.rollbackSavepoint("_ZK_CarregaTabelas_KZ_");
                    tablesCursor.freeTable();
                    columnsCursor.freeTable();
                    indexesCursor.freeTable();
                    dataCursor.freeTable();
                    return(false);
				    }
				// The table exists with the same structure as before
				createTable=0;
				transferData=0;
				}

			if(createTable!=0)
				{
                // Need to create table
				if(!dataCursor.execute(sqlCreate))
					{
					CUtil.postMessage("", "Error creating table "+tableName+"!\r\n"
						+dataCursor.errorMessage, dialog, dialog.activity);
                    dataCursor.rollbackSavepoint("_ZK_CarregaTabelas_KZ_");
                    tablesCursor.freeTable();
                    columnsCursor.freeTable();
                    indexesCursor.freeTable();
                    dataCursor.freeTable();
					return(false);
   					}
				}

			if(transferData!=0)
				{
				// Transfer the data from the old table
				if(canTransferData && !copyTableData(dataConnection, tableName, errorMessage))
					{
					CUtil.postMessage("", "Error transfering data from old table \""+tableName+
						"\"!\r\n"+errorMessage.value, dialog, dialog.activity);
                    dataCursor.rollbackSavepoint("_ZK_CarregaTabelas_KZ_");
                    tablesCursor.freeTable();
                    columnsCursor.freeTable();
                    indexesCursor.freeTable();
                    dataCursor.freeTable();
					return(false);
					}
                }

			// The columns cursor is reused, its column loop being finished, to list the distinct
			// index ids defined for this table.
			if(!columnsCursor.execute("Select INDIDI From MFIND Where INDIDO = "+tableKey+" Group By INDIDI"))
                {
                CUtil.postMessage("", "Error reading the tables from the Data Base!\r\n"
					+columnsCursor.errorMessage, dialog, dialog.activity);
                dataCursor.rollbackSavepoint("_ZK_CarregaTabelas_KZ_");
                tablesCursor.freeTable();
                columnsCursor.freeTable();
                indexesCursor.freeTable();
                dataCursor.freeTable();
                return(false);
                }
            columnsCursor.moveToFirst();
            while(!columnsCursor.isAtEnd())
                {
                // Each index's rows, in INDORD order, give the target table (column 1), a column
                // name (2) and a direction (3), from which a single Create Index statement is
                // assembled.
                if(!indexesCursor.execute("Select INDIDI, INDTBL, INDCOL, INDWAY, INDORD From MFIND"+
						" Where INDIDI = "+columnsCursor.getString(0)+" Order By INDORD"))
                    {
                    CUtil.postMessage("", "Error reading the tables from the Data Base!\r\n"
						+indexesCursor.errorMessage, dialog, dialog.activity);
                    dataCursor.rollbackSavepoint("_ZK_CarregaTabelas_KZ_");
                    tablesCursor.freeTable();
                    columnsCursor.freeTable();
                    indexesCursor.freeTable();
                    dataCursor.freeTable();
                    return(false);
                    }
                indexesCursor.moveToFirst();
                sqlCreate="";
                while(!indexesCursor.isAtEnd())
                    {
                    // Get index properties
                    if(sqlCreate.equals(""))
						{
                        // Indexes are named INDEX_<table>_<id>, and dropOldIndexes relies on the
                        // id after the last underscore. Example: id 7 on T with A at direction 1
                        // and B at direction 2 gives Create Index "INDEX_T_7" On "T" ("A" Asc, "B"
                        // Desc).
                        sqlCreate="Create Index \"INDEX_"+tableName+"_"+indexesCursor.getString(0)+"\""
								+" On \""+indexesCursor.getString(1)+"\" (\""+indexesCursor.getString(2)+"\" ";
						previousIndexKey=indexesCursor.getString(0);
                        }
                    else
                        sqlCreate+=", \""+indexesCursor.getString(2)+"\" ";
                    // Direction 2 sorts descending; every other value sorts ascending.
                    if(CUtil.StringToInt(indexesCursor.getString(3))==2)
                        sqlCreate+="Desc";
                    else
                        sqlCreate+="Asc";
                    indexesCursor.moveNext();
                    }
				sqlCreate+=")";

                // A freshly created table has no indexes yet, so each index is created without
                // comparing.
                if(createTable!=0)
                    // Need to create index, because table did not exist
    				createIndex=1;
				else if (indexStructureChanged(dataConnection, tableName, "INDEX_"+tableName
					+"_"+previousIndexKey, sqlCreate, errorMessage))
                    {
                    // The index exists but is different than the previous information
					if(!errorMessage.value.equals(""))
						{
						CUtil.postMessage("", "Error comparing table \""+tableName+"\" index structure!\r\n"+
							errorMessage.value, dialog, dialog.activity);
                        dataCursor.rollbackSavepoint("_ZK_CarregaTabelas_KZ_");
                        tablesCursor.freeTable();
                        columnsCursor.freeTable();
                        indexesCursor.freeTable();
                        dataCursor.freeTable();
                        return(false);
                        }
					// The index differs or does not exist, so it is dropped and then recreated;
					// the drop's result is not checked, so a missing index does not stop the
					// create.
					createIndex=1;
					dropIndex(dataConnection, "INDEX_"+tableName+"_"+previousIndexKey, errorMessage);
					}
				else
					{
					// As with the table check, a false result with a non-empty error means the
					// sqlite_master lookup failed rather than that the index matched.
					if(!errorMessage.value.equals("")){
						CUtil.postMessage("", "Error comparing table \""+tableName+
							"\" index structure!\r\n"+errorMessage.value, dialog, dialog.activity);
                        dataCursor.rollbackSavepoint("_ZK_CarregaTabelas_KZ_");
                        tablesCursor.freeTable();
                        columnsCursor.freeTable();
                        indexesCursor.freeTable();
                        dataCursor.freeTable();
                        return(false);
					    }

                    // The index exists with the same information
					createIndex=0;
					}

				if(createIndex!=0 && !dataCursor.execute(sqlCreate))
					{
                    CUtil.postMessage("", "Error creating index on table \""+tableName+"\"!\r\n"
						+dataCursor.errorMessage, dialog, dialog.activity);
                    dataCursor.rollbackSavepoint("_ZK_CarregaTabelas_KZ_");
                    tablesCursor.freeTable();
                    columnsCursor.freeTable();
                    indexesCursor.freeTable();
                    dataCursor.freeTable();
                    return(false);
					}

				columnsCursor.moveNext();
                }

			// Only tables that were not recreated are checked here, so that an index whose id has
			// left MFIND does not linger.
			if(createTable==0)
				// Old indexes were maybe not deleted
				{
				// Drop old indexes from the table
				if (!dropOldIndexes(dataConnection, pdaConnection, tableName, tableKey,
					false, errorMessage))
					{
					CUtil.postMessage("", "Error deleting old indexes on table \""+tableName+"\"!\r\n"
						+errorMessage.value, dialog, dialog.activity);
					dataCursor.rollbackSavepoint("_ZK_CarregaTabelas_KZ_");
					tablesCursor.freeTable();
					columnsCursor.freeTable();
					indexesCursor.freeTable();
					dataCursor.freeTable();
					return(false);				}
				}

            tablesCursor.moveNext();
			}

		// Mark the structure as synchronized:
		if(!tablesCursor.execute("Update MFTAB Set TABSYN = 'Y'"))
    		{
            CUtil.postMessage("", "Error updating tables!\r\n"+tablesCursor.errorMessage, dialog, dialog.activity);
            dataCursor.rollbackSavepoint("_ZK_CarregaTabelas_KZ_");
            tablesCursor.freeTable();
            columnsCursor.freeTable();
            indexesCursor.freeTable();
            dataCursor.freeTable();
    		return(false);
	    	}

		// Mark the columns structure as synchronized:
		if(!tablesCursor.execute("Update MFTBC Set TBCSYN = 'Y'"))
    		{
            CUtil.postMessage("", "Error updating tables!\r\n"+tablesCursor.errorMessage,
                dialog, dialog.activity);
            dataCursor.rollbackSavepoint("_ZK_CarregaTabelas_KZ_");
            tablesCursor.freeTable();
            columnsCursor.freeTable();
            indexesCursor.freeTable();
            dataCursor.freeTable();
            return(false);
    		}

        // The sync flags in MFTAB and MFTBC are set on the metadata connection before the
        // savepoint on the data connection commits; only after that commit does the method report
        // success.
        if(!dataCursor.commitSavepoint("_ZK_CarregaTabelas_KZ_"))
            {
            CUtil.postMessage("", "Error commiting transaction!\r\n"+dataCursor.errorMessage,
                dialog, dialog.activity);
            tablesCursor.freeTable();
            columnsCursor.freeTable();
            indexesCursor.freeTable();
            dataCursor.freeTable();
            return(false);
            }
		tablesCursor.freeTable();
        columnsCursor.freeTable();
        indexesCursor.freeTable();
        dataCursor.freeTable();
        return(true);
        }

	/************************************************/
	/************************************************/
	/********* INTEGRATE A SYNC FILE        *********/
	/************************************************/
	/************************************************/

    boolean integrateSyncFile(DatabaseConnection pdaConnection,
		DatabaseConnection pcConnection)
        {
        // Applies the outbox file to pcConnection record by record in one transaction; a file that
        // cannot be opened counts as success with nothing to do.
        long t=CUtil.uptimeMillis();

        TextFileReader reader=new TextFileReader(10000);

		if(!reader.openDetectBom(CDadosCarregados.pdaOutboxPath))
			return(true);
		else{
            showStatus("Integrating second synchronization file ...");

			CharHolder readChar=new CharHolder(' ');
			CharHolder operation=new CharHolder(' ');

			// syncCursor writes rows through pcConnection inside the transaction, while
			// queryCursor reads column metadata through pdaConnection.
			SqlResultSet syncCursor=new SqlResultSet(pcConnection);
			SqlResultSet queryCursor=new SqlResultSet(pdaConnection);

			if(!syncCursor.beginTransaction("_ZK_LeFichSinc2_KZ_")){
				CUtil.postMessage("", "Error in begin transaction!\r\n"
					+syncCursor.errorMessage, dialog, dialog.activity);
                reader.close2();
                syncCursor.freeTable();
                queryCursor.freeTable();
                return(false);
				}

            // The column types, masks and quoted column list of the last ADD table are cached, and
            // reused while consecutive records name the same table, compared ignoring case.
            progressCounter=0;
            String tableName;
            int loopCount=0;
            int recordsProcessed=0;
            boolean recordsProcessedFlag=false;
            int[] fieldTypes=null;
            String[] fieldMasks=null;
            int fieldsCount=0;
            String stmtFields="";
			String previousTableName="";

            // Record layout: characters up to recordStart are skipped, then come one operation
            // character, nameSeparator, the table name ended by nameSeparator or fieldEnd, and for
            // ADD the values separated by nameSeparator and ended by fieldEnd. Example: A,
            // separator, ORDERS, separator, 12, separator, 3.5, fieldEnd.
            while(true)
                {
                loopCount++;
                progressCounter++;
                recordsProcessed++;

                // Cancellation is checked every fifth pass; the counter resets at 50, a multiple
                // of 5, so the cadence holds. A cancel rolls back every record applied so far.
                if((progressCounter%5)==0 && dialog.isCancelled()){
                    CUtil.postMessage("", "Data importation canceled!", dialog, dialog.activity);
                    reader.close2();
                    syncCursor.rollbackSavepoint("_ZK_LeFichSinc2_KZ_");
                    syncCursor.freeTable();
                    queryCursor.freeTable();
                    return(false);
                    }

                // Update interface visual update
                if(progressCounter>=50)
                    {
                    // Refresh the dialog
                    CUtil.keepScreenAwake(dialog);
                    // The flag alternates, so the count appears on every second refresh: at pass
                    // 50 nothing is shown, at pass 100 the status reads "100 ...". The count
                    // includes skipped records.
                    progressCounter=0;
                    if(recordsProcessedFlag)
                        showStatus(CUtil.IntToString(recordsProcessed)+" ...");
                    recordsProcessedFlag=!recordsProcessedFlag;
                    }

				// End of file right where a record would start breaks the loop and commits below;
				// end of file while scanning toward recordStart commits in the block that follows.
				if(!reader.readChar(readChar))
					break;

                // Skip the characters up to the start of the next record
                while(readChar.value!=recordStart)
					{
					if(!reader.readChar(readChar))
						{
						// End of file reached outside of a record
						String tempoDecorrido=CUtil.LongToString(CUtil.uptimeMillis()-t)+"ms";

						reader.close2();

						showStatus("File successfully read");

						if(!syncCursor.commitSavepoint("_ZK_LeFichSinc2_KZ_"))
							{
							CUtil.postMessage("", "Error in commit transaction!\r\n"+syncCursor.errorMessage,
								dialog, dialog.activity);
							syncCursor.freeTable();
							queryCursor.freeTable();
							return(false);
							}
						syncCursor.freeTable();
						queryCursor.freeTable();
						return(true);
						}
					}

				// Read the operation
                if(!reader.readChar(operation))
					{
                    CUtil.postMessage("","Error reading file. Unable to read operation.",dialog,dialog.activity);
					writeErrorFile("Error reading file. Unable to read operation.");
					reader.close2();
                    showStatus("Error reading file. Unable to read operation.");
					syncCursor.rollbackSavepoint("_ZK_LeFichSinc2_KZ_");
					syncCursor.freeTable();
					queryCursor.freeTable();
					return(false);
					}

				//Read separator
				if(!reader.readChar(readChar))
					{
                    CUtil.postMessage("","Error reading file. Unable to read separator "
						+"between the operation and the table name.",dialog,dialog.activity);
					writeErrorFile("Error reading file. Unable to read separator "
						+"between the operation and the table name.");
					reader.close2();
                    showStatus("Error reading file. Unable to read separator "
						+"between the operation and the table name.");
					syncCursor.rollbackSavepoint("_ZK_LeFichSinc2_KZ_");
					syncCursor.freeTable();
					queryCursor.freeTable();
					return(false);
					}

				// A wrong character after the operation only skips this record: it is logged,
				// failed is set, and the next pass resumes the scan for recordStart.
				if(readChar.value!=nameSeparator)
					{
					writeErrorFile("Error reading file. Unable to read separator "
						+"between the operation and the table name.");
            		showStatus("Error reading file. Unable to read separator "
						+"between the operation and the table name.");
					failed=true;
					continue;
					}

				if(!reader.readChar(readChar))
					{
  	                CUtil.postMessage("","Error reading file. Unable to read name of the table.",
						dialog,dialog.activity);
					writeErrorFile("Error reading file. Unable to read name of the table.");
					reader.close2();
                    showStatus("Error reading file. Unable to read name of the table.");
					syncCursor.rollbackSavepoint("_ZK_LeFichSinc2_KZ_");
					syncCursor.freeTable();
					queryCursor.freeTable();
					return(false);
					}
				// Read table's name
				tableName=String.valueOf(readChar.value);
				// The first character is taken into the name before any check; later ones are
				// added until nameSeparator or fieldEnd, and readChar keeps that terminator, which
				// the DELETE branch tests.
				while(readChar.value!=nameSeparator && readChar.value!=fieldEnd)
					{
					if(!reader.readChar(readChar))
						{
                        CUtil.postMessage("","Error reading file. Unable to finish reading name of the table.",
							dialog,dialog.activity);
						writeErrorFile("Error reading file. Unable to finish reading name of the table.");
						reader.close2();
                        showStatus("Error reading file. Unable to finish reading name of the table.");
						syncCursor.rollbackSavepoint("_ZK_LeFichSinc2_KZ_");
						syncCursor.freeTable();
						queryCursor.freeTable();
						return(false);
						}
					if(readChar.value!=nameSeparator && readChar.value!=fieldEnd)
						tableName+=String.valueOf(readChar.value);
					}
				// The collected characters are converted in one step with CUtil.stringToBytes and
				// utf8BytesToString once the whole name has been read, not per character.
				tableName=CUtil.utf8BytesToString(CUtil.stringToBytes(tableName));

				if(operation.value=='A' || operation.value=='a')
					//"ADD"
					{
					if(!tableName.equalsIgnoreCase(previousTableName))
						{
						previousTableName=tableName;
						// Only columns with TBCTPD=1 are listed, in TBCORD order, so the values in
						// the file must follow that order and count; single quotes in the table
						// name are doubled.
						if(!queryCursor.execute(
							"Select TBCTYP, TBCCOL, TBCKEY, TBCORD, TBCMSK From MFTBC, MFTAB"+
							" Where TABTAB = '"+tableName.replace("'","''")+"'"+
							" And TBCIDO = TABIDO"+
							" And TBCTPD=1"+
							" Order By TBCORD Asc"))
							{
							CUtil.postMessage("","Error reading the fields from the table "+tableName,
								dialog,dialog.activity);
							writeErrorFile("Error reading the fields from the table "+tableName+"\r\n");
							reader.close2();
                            showStatus("Error reading the fields from the table "+tableName);
							syncCursor.rollbackSavepoint("_ZK_LeFichSinc2_KZ_");
							syncCursor.freeTable();
							queryCursor.freeTable();
							return(false);
							}
						// With no matching columns fieldsCount is 0, the column list becomes
						// (M_SYN) and each record inserts only the 'Y' marker.
						fieldsCount=queryCursor.getRowCount();
						fieldTypes=new int[fieldsCount];
						fieldMasks=new String[fieldsCount];
						stmtFields="(";
						queryCursor.moveToFirst();
        				int fieldPos=0;
						while(!queryCursor.isAtEnd())
							{
							stmtFields+="\""+queryCursor.getString(1)+"\", ";
							fieldTypes[fieldPos]=CUtil.StringToInt(queryCursor.getString(0));
							fieldMasks[fieldPos]=queryCursor.getString(4);
							fieldPos++;
    						queryCursor.moveNext();
							}
						// M_SYN closes the column list to match the 'Y' appended last to every
						// value list.
						stmtFields+="M_SYN)";
						}
					//Read and import fields' values
					String recordValues="(";
					// Each value runs until nameSeparator or fieldEnd. fieldEnd before the last
					// field is an error: with 3 fields, fieldEnd while reading index 1 aborts
					// since 2<3, while at index 2 it ends the record normally.
					for(int fieldPos=0;fieldPos<fieldsCount;fieldPos++)
						{
						String componentValue="";
						while(true)
							{
							if(!reader.readChar(readChar))
								{
								CUtil.postMessage("","Error reading file. Unable to read the values of the fields!",
									dialog,dialog.activity);
								writeErrorFile("Error reading file. Unable to read the values of the fields!");
								reader.close2();
                                showStatus("Error reading file. Unable to read the values of the fields!");
								syncCursor.rollbackSavepoint("_ZK_LeFichSinc2_KZ_");
								syncCursor.freeTable();
								queryCursor.freeTable();
								return(false);
								}
							if(readChar.value==fieldEnd)
								{
								// The line ended before all the fields were read
								if(fieldPos+1<fieldsCount)
									{
									CUtil.postMessage("","Error reading file. Unable to read the values of the fields!",
										dialog,dialog.activity);
									writeErrorFile("Error reading file. Unable to read the values of the fields!");
									reader.close2();
                                    showStatus("Error reading file. Unable to read the values of the fields!");
									syncCursor.rollbackSavepoint("_ZK_LeFichSinc2_KZ_");
									syncCursor.freeTable();
									queryCursor.freeTable();
									return(false);
									}
								break;
								}
							else if(readChar.value==nameSeparator)
								break;
							componentValue+=String.valueOf(readChar.value);
							}
						componentValue=CUtil.utf8BytesToString(CUtil.stringToBytes(componentValue));
						// Types 1, 4, 5 and 6 are written as text with quotes doubled; 4, 5 and 6
						// are first reformatted by CUtil.parseDate, parseTime and parseDateTime
						// using the column's TBCMSK mask.
						if(fieldTypes[fieldPos]==1 || fieldTypes[fieldPos]==4 || fieldTypes[fieldPos]==5
							 || fieldTypes[fieldPos]==6)
							{
                            //String
							componentValue=componentValue.replace("'","''");
							if(fieldTypes[fieldPos]==4)
								componentValue=CUtil.parseDate(componentValue,fieldMasks[fieldPos]);
							else if(fieldTypes[fieldPos]==5)
								componentValue=CUtil.parseTime(componentValue,fieldMasks[fieldPos]);
							else if(fieldTypes[fieldPos]==6)
								componentValue=CUtil.parseDateTime(componentValue, fieldMasks[fieldPos]);
							recordValues+="'"+componentValue+"', ";
							}
						else
							{
                            // Numeric
							if(componentValue.equals(""))
								componentValue="0";
							else{
								// An empty number becomes 0 and a leading dot is padded, so ".5"
								// becomes "0.5"; numbers are still written as quoted literals.
								if(componentValue.startsWith("."))
									componentValue="0"+componentValue;
								}
							recordValues+="'"+componentValue.replace("'","''")+"', ";
							}
						}
                    // Marks as used
					recordValues+="'Y'";
					recordValues+=")";
					// Insert Or Replace lets a record whose primary key already exists overwrite
					// that row. A failed insert is logged with its values and sets failed, but the
					// loop goes on and the transaction is still committed.
					if(!insertRecord(tableName, recordValues, stmtFields, syncCursor))
						{
						writeErrorFile("Error inserting record in "
							+tableName+":"+recordValues+"\r\n");
            			showStatus("Error inserting record in "+tableName);
						failed=true;
						continue;
						}
					continue;
					}
				else if(operation.value=='K' || operation.value=='k')
				    // Delete
					{
					// Read the end of the line
					if(readChar.value!=fieldEnd)
						{
						// DELETE needs the table name to have ended with fieldEnd; otherwise only
						// a message is posted and the record is skipped without setting failed.
						showStatus("Error ...");
						CUtil.postMessage("","Unable to find the character of the end of the line.",dialog,dialog.activity);
						}
					else
						deleteRecord(tableName,syncCursor);
					// deleteRecord empties the whole table and its result is not checked.
					// Operation characters other than A and K fall through, and that record is
					// ignored.
					continue;
					}
                }

			// Reached only through the break above, when the file ends right where a new record
			// would start.
			reader.close2();

            showStatus("File successfully integrated ");

            if(!syncCursor.commitSavepoint("_ZK_LeFichSinc2_KZ_"))
                {
                CUtil.postMessage("", "Error in commit transaction!\r\n"+syncCursor.errorMessage,
                    dialog, dialog.activity);
                syncCursor.freeTable();
                queryCursor.freeTable();
                return(false);
                }
            syncCursor.freeTable();
            queryCursor.freeTable();
            return(true);
			}
		}

	/************************************************/
	/************************************************/
	/********* DELETE SYNCHRONIZED  FILES   *********/
	/************************************************/
	/************************************************/
	boolean deleteSyncFiles()
        {
		// Deletes the outbox and inbox files when their paths are set; the delete results are not
		// checked, so true is returned in every case.
		showStatus("Deleting synchronized files!");

        // Delete the previous synchronization file:
        if(!CDadosCarregados.pdaOutboxPath.equals("")){
			File outBoxFile=new File(CDadosCarregados.pdaOutboxPath);
			outBoxFile.delete();
            }

        // Delete the next synchronization file
        if(!CDadosCarregados.pcInboxPath.equals("")){
            File pcInboxFile=new File(CDadosCarregados.pcInboxPath);
            pcInboxFile.delete();
            }

		return(true);
		}

	/************************************************/
	/************************************************/
	/********* INT: WRITE TEXT FILE         *********/
	/************************************************/
	/************************************************/
	boolean writeTextFile(String fileName, final String text)
		{
        // With renderEnabled the text goes through FileWriter in the platform default charset,
        // otherwise CUtil.toLatin1Bytes encodes it. Either way the file is truncated rather than
        // appended, and any exception closes the stream and returns false.
        if(CDadosCarregados.renderEnabled){
			FileWriter recordsFileWriter=null;
			try{
				recordsFileWriter = new FileWriter(fileName, false);
				recordsFileWriter.write(text);
				recordsFileWriter.close();
				}
			catch(Exception e)
				{
				if(recordsFileWriter!=null)
					{try{recordsFileWriter.close();}
					catch(Exception e2){}}
				return(false);
            	}
			}
		else{
            FileOutputStream out=null;
			try{
				out=new FileOutputStream(fileName,false);
				out.write(CUtil.toLatin1Bytes(text));
				out.close();
				}
			catch(Exception e)
				{
				if(out!=null)
					{try{out.close();}
					catch(Exception e2){}}
				return(false);
				}
            }
		return(true);
        }

	/*************************************************/
	/*************************************************/
	/********** INT: TABLE STRUCTURE CHANGE **********/
	/*************************************************/
	/*************************************************/
	boolean tableStructureChanged(DatabaseConnection Kdata, String tableName,
		String sqlStatement, StringHolder errorMessage)
		{
		// Returns true when the table is missing or its stored statement differs from sqlStatement
		// ignoring case, and false when it matches or the lookup fails; in the failing case
		// errorMessage holds the query and the cursor error.
		errorMessage.value="";

		SqlResultSet CursorDados=new SqlResultSet(Kdata);
		// Check if the table we are rebuilding exists
		String query="Select sql from sqlite_master"
			+" Where type='table' COLLATE NOCASE And name='"+tableName
			+"' COLLATE NOCASE And tbl_name='"+tableName+"' COLLATE NOCASE";
		if(!CursorDados.execute(query)){
			errorMessage.value=query+"\r\n"+CursorDados.errorMessage;
			CursorDados.freeTable();
			// Assume that table structure did not changed
			return(false);
			}

		CursorDados.moveToFirst();
        if(CursorDados.isAtEnd()){
			// The table did not exist
			CursorDados.freeTable();
			return(true);
        	}

        // The table exists
		if(sqlStatement.equalsIgnoreCase(CursorDados.getString(0))){
			// Table structure did not change
			CursorDados.freeTable();
			return(false);
			}

        // The structure changed
        CursorDados.freeTable();
        return(true);
        }

	/*************************************************/
	/*************************************************/
	/********** INT: MOVE TABLE TO TEMP      *********/
	/*************************************************/
	/*************************************************/
	boolean moveTableToTemp(DatabaseConnection RePDASoConnection,
		DatabaseConnection DataConnection, String tableName, StringHolder errorMessage)
		{
		/*
		Returns:
		- false if should not transfer data from old to new
		- true if should try to transfer (will perform a specific operation)
		*/
        boolean transferData=true;

		// Renames an existing table to a fixed temporary name so its rows survive while the new
		// definition is created under the old name. The table lives on RePDASoConnection
		// (rebuildTables passes its data connection), and DataConnection is only handed on to
		// dropOldIndexes.
		errorMessage.value="";

		SqlResultSet CursorRePDASo=new SqlResultSet(RePDASoConnection);
		// Check if the table we are rebuilding exists
		String query="Select sql from sqlite_master Where type='table' COLLATE NOCASE And name='"
			+tableName
			+"' COLLATE NOCASE And tbl_name='"+tableName+"' COLLATE NOCASE";
		if(!CursorRePDASo.execute(query))
			{
			errorMessage.value=query+"\r\n"+CursorRePDASo.errorMessage;
			CursorRePDASo.freeTable();
			return(false);
			}

		CursorRePDASo.moveToFirst();
        if(CursorRePDASo.isAtEnd())
			{
			// The table did not exist
			CursorRePDASo.freeTable();
			return(false);
			}

		// Drop any leftover temporary table
		CursorRePDASo.execute("Drop Table _Kalipso_Temp_Table_For_Data_Transfer_");

		// Rename the table
		query="Alter Table \""+tableName+"\" Rename To _Kalipso_Temp_Table_For_Data_Transfer_";
		// The preceding drop of a leftover temporary table is not checked, since it fails when
		// none exists; without it the rename would collide with a table left by an earlier
		// rebuild.
		if(!CursorRePDASo.execute(query))
			{
			errorMessage.value=query+"\r\n"+CursorRePDASo.errorMessage;
			CursorRePDASo.freeTable();
			// On rename failure true is returned together with an error message; rebuildTables
			// checks the message first and aborts.
			return(transferData);
			}

		// Drop all indexes
		dropOldIndexes(RePDASoConnection, DataConnection, "_Kalipso_Temp_Table_For_Data_Transfer_",
			"", true, errorMessage);

		// The renamed table keeps its indexes under their old names, so dropOldIndexes has just
		// removed all of them except SQLite's automatic ones, letting the new table reuse those
		// names; a failure there reaches the caller only through errorMessage.
		CursorRePDASo.freeTable();
		return(transferData);
		}

	/****************************************************/
	/****************************************************/
	/********** INT: COPY TABLE DATA           **********/
	/****************************************************/
	/****************************************************/
	boolean copyTableData(DatabaseConnection RePDASoConnection,
		String tableName, StringHolder errorMessage)
        {
		// Refills the rebuilt table from the temporary transfer table with one Insert ... Select,
		// matching columns by name.
		errorMessage.value="";

		SqlResultSet CursorRePDASo=new SqlResultSet(RePDASoConnection);

		// Create a list of columns from the rebuilt table
		String query="Pragma Table_Info(\""+tableName+"\")";
		if(!CursorRePDASo.execute(query,true))
			{
			errorMessage.value=query+"\r\n"+CursorRePDASo.errorMessage;
			CursorRePDASo.freeTable();
			return(false);
			}

		int oldNamesCount=CursorRePDASo.getRowCount();
		if(oldNamesCount==0)
			{
			errorMessage.value=query+"\r\n"+"No columns found!";
			return(false);
			}
		String[] oldNames=new String[oldNamesCount];
		String[] oldTypes=new String[oldNamesCount];

		int oldNamesPos=0;
		CursorRePDASo.moveToFirst();
		while(!CursorRePDASo.isAtEnd())
			{
			oldNames[oldNamesPos]=CursorRePDASo.getString(1);
			oldTypes[oldNamesPos]=CursorRePDASo.getString(2);
			oldNamesPos++;
			CursorRePDASo.moveNext();
			}

		// Create a list of columns from the temporary table
		query="Pragma Table_Info(_Kalipso_Temp_Table_For_Data_Transfer_)";

		// The second list, held in the newNames arrays, belongs to the temporary table, the source
		// of the select.
		if(!CursorRePDASo.execute(query,true))
			{
			errorMessage.value=query+"\r\n"+CursorRePDASo.errorMessage;
			CursorRePDASo.freeTable();
			return(false);
			}

		int newNamesCount=CursorRePDASo.getRowCount();
		if(newNamesCount==0)
			{
			errorMessage.value=query+"\r\n"+"No columns found!";
			CursorRePDASo.freeTable();
			return(false);
			}
		String[] newNames=new String[newNamesCount];
		String[] newTypes=new String[newNamesCount];

		int newNamesPos=0;
		CursorRePDASo.moveToFirst();
		while(!CursorRePDASo.isAtEnd())
			{
			newNames[newNamesPos]=CursorRePDASo.getString(1);
			newTypes[newNamesPos]=CursorRePDASo.getString(2);
			newNamesPos++;
			CursorRePDASo.moveNext();
			}

		// Create an sql statement in the form:
		//    Insert Into <new table>
		//            (<list1 of columns>)
		//            Select
		//            <list2 of columns>
		//            From <temp table>

		query="Insert Into \""+tableName+"\" (";
		String field="Select ";
		int fieldPos=0;
		// Example: target columns A, B (NVARCHAR(10)) and M_SYN with source columns A and M_SYN
		// give Insert Into "T" ("A", "B", "M_SYN") Select "A", '', "M_SYN" From the temporary
		// table; source columns missing from the target are left out.
		while(fieldPos<oldNamesCount)
			{
			if(fieldPos>0)
				{
				query+=", ";
				field+=", ";
				}
			query+="\""+oldNames[fieldPos]+"\"";
			field+=columnValueExpr(newNamesCount, newNames, newTypes,
				oldNames[fieldPos], oldTypes[fieldPos]);
			fieldPos++;
			}
		query+=") "+field+" From _Kalipso_Temp_Table_For_Data_Transfer_";
		if(!CursorRePDASo.execute(query)){
			errorMessage.value=query+"\r\n"+CursorRePDASo.errorMessage;
			CursorRePDASo.freeTable();
			return(false);
			}
		CursorRePDASo.freeTable();

		// Data transfered successfully
		return(true);
		}

	/****************************************************/
	/****************************************************/
	/********** INT: DATA TRANSFER VALUE EXPR   *********/
	/****************************************************/
	/****************************************************/
	String columnValueExpr(int newNamesCount, String[] newNames, String[] newTypes,
		String columnName, String columnType)
		{
		// Returns the matching source column name, quoted, when one matches the target column
		// ignoring case; otherwise it returns a literal default chosen from the target's declared
		// type.
		for(int fieldPos=0;fieldPos<newNamesCount;fieldPos++)
			if(columnName.equalsIgnoreCase(newNames[fieldPos]))
				return("\""+newNames[fieldPos]+"\"");

		// The column does not exist in the other table: use a default value
		// Check if it is numeric or not:
		boolean isNumeric=false;
		// A declared type that begins with INT, NUMERIC, REAL or DECIMAL, ignoring case, gets 0,
		// so INTEGER and NUMERIC(10,2) both give 0; any other type, such as NVARCHAR or NTEXT,
		// gets an empty string literal.
		if(CUtil.left(columnType, 3).equalsIgnoreCase("INT"))
			isNumeric=true;
		if(CUtil.left(columnType, 7).equalsIgnoreCase("NUMERIC"))
			isNumeric=true;
		if(CUtil.left(columnType, 4).equalsIgnoreCase("REAL"))
			isNumeric=true;
		if(CUtil.left(columnType, 7).equalsIgnoreCase("DECIMAL"))
			isNumeric=true;

		if(isNumeric)
			return("0");

		return("''");
		}

	/*************************************************/
	/*************************************************/
	/********** INT: INDEX STRUCTURE CHANGE **********/
	/*************************************************/
	/*************************************************/
	boolean indexStructureChanged(DatabaseConnection RePDASoConnection, String tableName,
		String indexName, String sqlStatement, StringHolder errorMessage)
		{
		/*
		Returns:
		- true if should create index
		- false if should not create index
		*/

		errorMessage.value="";

		// Follows the same rule as tableStructureChanged, applied to an index name on a table:
		// true when the index is missing or its stored sql differs ignoring case, false when equal
		// or when the lookup fails with errorMessage set.
		SqlResultSet CursorRePDASo=new SqlResultSet(RePDASoConnection);
		// Check if the index we are rebuilding exists
		String query="Select sql from sqlite_master Where type='index' COLLATE NOCASE And name='"
			+indexName+"' COLLATE NOCASE And tbl_name='"+tableName+"' COLLATE NOCASE";
		if(!CursorRePDASo.execute(query))
    		{
			errorMessage.value=query+"\r\n"+CursorRePDASo.errorMessage;
    		CursorRePDASo.freeTable();
			// Assume that index structure did not changed
			return(false);
    		}

		CursorRePDASo.moveToFirst();
        if(CursorRePDASo.isAtEnd())
			{
			// The index did not exist
			CursorRePDASo.freeTable();
			return(true);
        	}

        // The index exists
		if(sqlStatement.equalsIgnoreCase(CursorRePDASo.getString(0)))
		{
			// Index structure did not change
			CursorRePDASo.freeTable();
			return(false);
		}

		// The structure changed
		CursorRePDASo.freeTable();
		return(true);
        }

	/*************************************************/
	/*************************************************/
	/********** INT: DROP INDEX       ****************/
	/*************************************************/
	/*************************************************/
	boolean dropIndex(DatabaseConnection RePDASoConnection, String indexName, StringHolder errorMessage)
		{
		errorMessage.value="";

		SqlResultSet CursorRePDASo=new SqlResultSet(RePDASoConnection);

		// On failure errorMessage holds the statement followed by the cursor's error text.
		String query="Drop Index \""+indexName+"\"";
		if(!CursorRePDASo.execute(query))
			{
			errorMessage.value=query+"\r\n"+CursorRePDASo.errorMessage;
			CursorRePDASo.freeTable();
			return(false);
			}

		CursorRePDASo.freeTable();
		return(true);
		}

	/*************************************************/
	/*************************************************/
	/********** INT: DROP OLD INDEX   ****************/
	/*************************************************/
	/*************************************************/
	boolean dropOldIndexes(DatabaseConnection RePDASoConnection, DatabaseConnection DataConnection,
		String tableName, String tableKey, boolean dropAll, StringHolder errorMessage)
		{
		errorMessage.value="";

		String query;
		// RePDASoConnection holds the indexes being listed and dropped; DataConnection is where
		// MFIND is read, and rebuildTables supplies its pda connection here.
		SqlResultSet CursorRePDASo=new SqlResultSet(RePDASoConnection);
		SqlResultSet CursorData=new SqlResultSet(DataConnection);

		// With dropAll every index on the table except the sqlite_autoindex ones is listed, since
		// SQLite creates those for key constraints and does not allow dropping them directly;
		// otherwise only indexes named INDEX_<table>_... are listed.
		if(dropAll)
			query="Select name from sqlite_master Where type='index' COLLATE NOCASE"
				+" And tbl_name='"+tableName+"' COLLATE NOCASE"
				+" And name Not Like 'sqlite_autoindex%'";
		else
			query="Select name from sqlite_master Where type='index' COLLATE NOCASE"
				+" And tbl_name='"+tableName+"' COLLATE NOCASE And name Like 'INDEX_"+tableName
				+"_%' COLLATE NOCASE";

		if(!CursorRePDASo.execute(query))
			{
			errorMessage.value=query+"\r\n"+CursorRePDASo.errorMessage;
			CursorRePDASo.freeTable();
			CursorData.freeTable();
			return(false);
			}

		CursorRePDASo.moveToFirst();
		while(!CursorRePDASo.isAtEnd())
			{
			if(dropAll)
				{
				if(!dropIndex(RePDASoConnection, CursorRePDASo.getString(0), errorMessage))
					{
					CursorRePDASo.freeTable();
					CursorData.freeTable();
					return(false);
					}
				}
			else
				{
				// Check if index is on the current database model
				String indexName=CursorRePDASo.getString(0);
				// The id is the text after the last underscore: for INDEX_ORDERS_12 it is 12,
				// looked up in MFIND together with tableKey; when no row comes back the index is
				// no longer described and is dropped.
				int sepPos=indexName.lastIndexOf('_');
				if(sepPos>=0)
					{
					String indexQuery="Select INDIDI"
						+" From MFIND Where INDIDO = "+tableKey+" And INDIDI="
						+CUtil.substringFrom(indexName, sepPos+1);

					if(!CursorData.execute(indexQuery))
						{
						errorMessage.value=indexQuery+"\r\n"+CursorData.errorMessage;
						CursorRePDASo.freeTable();
						CursorData.freeTable();
						return(false);
						}

					CursorData.moveToFirst();
					if(CursorData.isAtEnd())
						{
						// Delete the index
						if(!dropIndex(RePDASoConnection, CursorRePDASo.getString(0), errorMessage))
							{
							CursorRePDASo.freeTable();
							CursorData.freeTable();
							return(false);
							}
						}
					}
				}
			CursorRePDASo.moveNext();
			}

		CursorRePDASo.freeTable();
		CursorData.freeTable();
		return(true);
		}

	void writeErrorFile(String erro)
		{
		// Appends the text to CDadosCarregados.syncLogPath with no line break added, so callers
		// that want one include \r\n in the message; any write error is ignored.
		FileWriter txtWriter=null;
		try
			{
			txtWriter=new FileWriter(CDadosCarregados.syncLogPath, true);
			txtWriter.write(erro);
			txtWriter.close();
			}
		catch(Exception e)
			{
			if(txtWriter!=null)
				{try{txtWriter.close();}
				catch(Exception e2){}}
			}
		}

	/****************************************************/
	/****************************************************/
	/********** INT: INSERT RECORD             **********/
	/****************************************************/
	/****************************************************/
	boolean insertRecord(String tableName, String value, String fields, SqlResultSet syncCursor)
		{
		// Double quotes in the table name are doubled for the quoted identifier; fields and value
		// arrive already parenthesised from integrateSyncFile, e.g. ("A", "B", M_SYN) Values('1',
		// 'x', 'Y').
		String query="Insert Or Replace Into \""+tableName.replace("\"","\"\"")+"\" "+fields+" Values"+value;
		if(!syncCursor.execute(query))
			return(false);

		return(true);
		}

	/****************************************************/
	/****************************************************/
	/********** INT: DELETE RECORD             **********/
	/****************************************************/
	/****************************************************/
	boolean deleteRecord(String tableName, SqlResultSet syncCursor)
		{
		// There is no Where clause, so every row of the table is removed.
		String query="Delete From \""+tableName.replace("\"","\"\"")+"\" ";
		return(syncCursor.execute(query));
	}


	/****************************************************/
	/********** INT: UNZIP PROJECT             **********/
	/****************************************************/
	/* Returns the error message or "" if unzipped sucesfully */
	public static String unzipProject(String pcInboxFileName, String projectName)
		{
		// Extracts <appDataPath>\<pcInboxFileName>\<projectName>.KIZ into a sibling .KIU directory
		// that is first deleted and recreated, then deletes the archive. Returns "" on success and
		// when there is no archive, otherwise the error text.
		File f=new File(CUtil.toForwardSlashes(CDadosCarregados.appDataPath+"\\"+pcInboxFileName+"\\"
			+projectName+".KIZ"));
		if(!f.exists())
            // The KIZ does not exists
            return("");

		// Delete the KIU directory
		File f2=new File(CUtil.toForwardSlashes(CDadosCarregados.appDataPath+"\\"+pcInboxFileName+"\\"
			+projectName+".KIU"));
		CUtil.deleteDirectory(f2.getAbsolutePath(),true);
		f2.mkdir();

        // Open the zip file
        byte[] buffer=new byte[1024];
        ZipInputStream zis=null;
		ZipEntry entry;
        BufferedOutputStream bis=null;
		try{zis=new ZipInputStream(new FileInputStream(f));}
		catch(Exception e){return("Error opening project KIZ file!\r\n"+e.getMessage());}
		try{
			// Each entry's canonical path must start with the KIU directory's canonical path plus
			// a separator, so a name such as ../x, which resolves outside it, stops the extraction
			// with an error.
			String baseCanonicalPath=f2.getCanonicalPath()+File.separator;
			entry=zis.getNextEntry();
	        while(entry!=null){
	            File outFile=new File(CUtil.normalizeDirPath(f2.getAbsolutePath(),false)+entry.getName());
	            if(!outFile.getCanonicalPath().startsWith(baseCanonicalPath))
	                throw new IOException("Invalid entry name: "+entry.getName());
	            // Each entry is written as a file under the KIU directory path; no parent
	            // directories are created here.
	            bis=new BufferedOutputStream(new FileOutputStream(outFile));
	            int lidos;
	            // read returns -1 at the end of the current entry, which ends this copy;
	            // getNextEntry then moves on to the next entry.
	            while((lidos=zis.read(buffer)) > 0)
	                bis.write(buffer,0,lidos);
	            bis.flush();
	            bis.close();
	            entry=zis.getNextEntry();
	            }
	        zis.close();
			}
		catch(Exception e)
			{
			if(bis!=null)
				try{bis.close();}
				catch(Exception e2){}
			if(zis!=null)
				try{zis.close();}
				catch(Exception e2){}
			return("Error unzipping project KIZ file!\r\n"+e.getMessage());
			}
        // The archive is deleted only after every entry was extracted; on failure it stays, along
        // with whatever was already written to the KIU directory.
        f.delete();

		return("");
		}

    }
