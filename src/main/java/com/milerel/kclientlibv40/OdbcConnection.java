/*
 * Holds the settings for one database link and runs SQL over it, either on a local attached
 * database through a DbCursor or on a remote server slot opened through
 * CDadosCarregados.serverSettings. loadOdbcConfig or loadStoredProcConfig reads a configuration
 * row from the main database (MFODB, plus MFSYN for server parameters) into the fields, optionally
 * opening the link at once, and connect reopens from those fields. executeQuery, the row and
 * column accessors and the transaction methods then branch on isLocal, using localCursor or
 * remoteHandle. disconnect releases both and runs before each load or connect and from finalize.
 * Failures return false and leave text in errorMessage and a negative code in errorCode.
 */
package com.milerel.kclientlibv40;

public class OdbcConnection {

    //Error messages
    String errorMessage;
    //Error code
    int errorCode;

    /**
     * Read from column 5 (ODBOLP) only for the OLEDB driver, then passed to openSlot.
     */
    public int oledbLevel;

    /**
     * Read from column 6 (ODBPRT) only for the OLEDB driver, then passed to openSlot.
     */
    public int pageType;

    /**
     * Set to ODBC before each configuration is read, then changed to OLEDB for type code 2 or
     * SQLITE for type code 3.
     */
    public CDadosCarregados.DbDriver connectionType;

    /**
     * Filled from column 1 only for the ODBC driver; the OLEDB branch stores column 1 in
     * oledbProvider instead.
     */
    public String odbcDsn = "";
    public String databaseName = "";
    public String userName = "";
    /**
     * Kept in decoded form: each loader runs the stored column through CUtil.decode keyed on
     * CDadosCarregados.userName.
     */
    public String dbPassword = "";
    public String oledbProvider = "";
    public String oledbPassword = "";

    /**
     * Chooses between localCursor and remoteHandle in every query method; loadOdbcConfig clears it
     * when ODBNUM parses above zero, and loadStoredProcConfig always clears it.
     */
    boolean isLocal = true;
    boolean useAutoQuery = true;
    boolean noLock = false;
    /**
     * Each is true only when its column holds exactly "1"; both are passed to openSlot.
     */
    boolean localTimeMode;
    boolean remoteTimeMode;

    /**
     * Taken from column 14 (ODBPTH) for a local SQLite link and passed to attachDatabase with
     * dbPassword.
     */
    String sqliteKey;

    /**
     * Either empty or a schema name ending in a dot; a local SQLite link replaces it with
     * databaseName plus a dot.
     */
    String tablePrefix = "";

    /**
     * -1 means no remote slot is open; disconnect and both error paths of executeQuery put it back
     * to -1.
     */
    int remoteHandle = -1;
    /**
     * Cursor on CDadosCarregados.attachmentDatabase, null while no local link is open.
     */
    DbCursor localCursor = null;

    /**
     * Set once a configuration is loaded, even when connectNow is false; disconnect leaves it set,
     * so executeQuery can reopen the link lazily through connect.
     */
    boolean connected = false;

    /**
     * Server parameters from MFSYN, kept as text and converted with CUtil.StringToInt only when
     * openSlot is called.
     */
    String server;
    String port;
    String timeout;
    String tentatives;
    String waitTime;
    String syncPassword;
    boolean encrypted;

    /**
     * Filled from SPHNOM by loadStoredProcConfig only.
     */
    String procedureName;

    /**
     * Reused by every remote getColumnValue call to receive the column text.
     */
    private StringHolder valueBuffer = new StringHolder("");

    /**
     * Releases the slot and cursor when the object is collected; the finally block makes
     * super.finalize run even if disconnect throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            disconnect();
        }
        finally {
            super.finalize();
        }
    }

    // Looks through the extra schemas in tokenList for the one whose MFTAB defines the table
    static String findTablePrefix(String tabela) {
        String result;

        // With no extra schemas listed there is nowhere else to search, so the table is addressed
        // without a prefix.
        if(CDadosCarregados.tokenList.length() == 0) {
            result = "";
        } else {
            DbCursor cursor = new DbCursor(CDadosCarregados.mainDatabase);

            // A failed read of the main MFTAB also yields the empty prefix.
            if (!cursor.execute("Select TABTAB From MFTAB Where TABTAB='" + tabela + "'")) {
                result = "";
                cursor.freeTable();
            } else {
                // Tables defined in the main MFTAB need no prefix.
                if (cursor.getRowCount() > 0) {
                    result = "";
                    cursor.freeTable();
                } else {
                    // Schemas are separated by ";" and tried in order; the first whose MFTAB lists
                    // the table wins. For example, tokenList "A;;B" with the table only in B tries
                    // A, skips the empty token and returns "B.".
                    CMyToken token = new CMyToken(CDadosCarregados.tokenList, ";");
                    while (token.HasTokens()) {
                        String schema = token.GetNextToken();
                        if (schema.length() > 0) {
                            // A query failure in any schema ends the search at once with the empty
                            // prefix, without trying later schemas.
                            if (!cursor.execute("Select TABTAB From " + schema + ".MFTAB Where TABTAB='" + tabela + "'")) {
                                cursor.freeTable();
                                return "";
                            }
                            if (cursor.getRowCount() > 0) {
                                cursor.freeTable();
                                return schema + ".";
                            }
                        }
                    }
                    // No schema defines the table.
                    result = "";
                    cursor.freeTable();
                }
            }
        }
        return result;
    }

    /**
     * Picks the MFODB row one of three ways: by odbcConfigId when tableName is empty, by joining
     * MFTAB and MFODB when no extra schemas exist, or else by looking up TABIDP under
     * alternativePrefix and falling back to findTablePrefix. It then fills the fields for the
     * chosen driver and, if connectNow, opens the link; false means errorMessage and errorCode
     * were set.
     */
    boolean loadOdbcConfig(String alternativePrefix, String odbcConfigId, String tableName, boolean connectNow) {
        String sql;
        String value, result;
        DbCursor odbcCursor;
        DbCursor syncCursor;
        StringHolder remoteErrorMessage;

        // The previous slot and cursor are released before the fields that describe them are
        // overwritten.
        disconnect();

        odbcCursor = new DbCursor(CDadosCarregados.mainDatabase);

        if (tableName.length() == 0) {
            // An id of "", "0" or "-1" means no external configuration, so sql stays empty and the
            // local attachment database is used with defaults.
            if (odbcConfigId.equals("") || odbcConfigId.equals("0") || odbcConfigId.equals("-1")) {
                sql = "";
            } else {
                sql = "Select ODBTYP, ODBODB, ODBDBN, ODBOUS, ODBOPW, ODBOLP, ODBPRT, ODBCST, ODBNUM, ODBLTM, ODBRTM, ODBUAQ, ODBNLO, ODBPRF, ODBPTH" +
                        " From " + alternativePrefix + "MFODB" +
                        " Where ODBIDP = " + odbcConfigId;
            }

        } else {
            if (CDadosCarregados.tokenList.length() == 0) {
                sql = "Select ODBTYP, ODBODB, ODBDBN, ODBOUS, ODBOPW, ODBOLP, ODBPRT, ODBCST, ODBNUM, ODBLTM, ODBRTM, ODBUAQ, ODBNLO, ODBPRF, ODBPTH" +
                        " From MFTAB, MFODB" +
                        " Where TABTAB = '" + tableName + "'" +
                        " And TABIDP = ODBIDP";
            } else {
                if (!odbcCursor.execute("Select TABIDP" +
                        " From " + alternativePrefix + "MFTAB" +
                        " Where TABTAB = '" + tableName + "'")) {
                    errorMessage = "Error reading ODBC configuration from the database!\r\n" + odbcCursor.errorMessage;
                    errorCode = -401;
                    odbcCursor.freeTable();
                    return false;
                }
                odbcCursor.moveToFirst();
                // The table is not in the alternativePrefix MFTAB, so alternativePrefix is
                // replaced by the schema that defines it; the MFSYN read further down also uses
                // this new prefix.
                if (odbcCursor.isAtEnd()) {
                    alternativePrefix = findTablePrefix(tableName);
                    sql = "Select ODBTYP, ODBODB, ODBDBN, ODBOUS, ODBOPW, ODBOLP, ODBPRT, ODBCST, ODBNUM, ODBLTM, ODBRTM, ODBUAQ, ODBNLO, ODBPRF, ODBPTH" +
                            " From " + alternativePrefix + "MFTAB, " + alternativePrefix + "MFODB" +
                            " Where TABTAB = '" + tableName + "'" +
                            " And TABIDP = ODBIDP";
                } else {
                    sql = "Select ODBTYP, ODBODB, ODBDBN, ODBOUS, ODBOPW, ODBOLP, ODBPRT, ODBCST, ODBNUM, ODBLTM, ODBRTM, ODBUAQ, ODBNLO, ODBPRF, ODBPTH" +
                            " From " + alternativePrefix + "MFODB" +
                            " Where ODBIDP=" + odbcCursor.getString(0);
                }
            }
        }
        // Default driver, also left in place on the empty-sql path and when no MFODB row matches.
        connectionType = CDadosCarregados.DbDriver.ODBC;
        if (sql.equals("")) {
            isLocal = true;
            useAutoQuery = true;
            noLock = false;
            tablePrefix = "";
            odbcCursor.freeTable();
            if (connectNow) {
                // The cursor is created only when connectNow is set; connected is set either way,
                // so the first executeQuery opens it through connect.
                localCursor = new DbCursor(CDadosCarregados.attachmentDatabase);
            }
            connected = true;

        } else if (!odbcCursor.execute(sql)) {
            errorMessage = "Error reading ODBC configuration from the database!\r\n" + odbcCursor.errorMessage;
            errorCode = -401;
            odbcCursor.freeTable();
            return false;

        } else {
            odbcCursor.moveToFirst();

            // No matching MFODB row is not an error: the link becomes local with default flags and
            // is marked connected.
            if (odbcCursor.isAtEnd()) {
                isLocal = true;
                odbcDsn = "";
                userName = "";
                dbPassword = "";

                useAutoQuery = true;
                noLock = false;
                tablePrefix = "";
            } else {
                value = odbcCursor.getString(0);

                // Column 0 is the driver code: 2 gives OLEDB, 3 gives SQLITE, any other value
                // gives ODBC.
                if(CUtil.StringToInt(value) == 2)
                    connectionType = CDadosCarregados.DbDriver.OLEDB;
                else
                if(CUtil.StringToInt(value) == 3)
                    connectionType = CDadosCarregados.DbDriver.SQLITE;
                else
                    connectionType = CDadosCarregados.DbDriver.ODBC;

                // The column meanings differ per driver; SQLite reads only the database name (2)
                // and password (4).
                if(connectionType == CDadosCarregados.DbDriver.OLEDB){
                    //OLEDB driver
                    oledbProvider = odbcCursor.getString(1);
                    databaseName = odbcCursor.getString(2);
                    userName = odbcCursor.getString(3);
                    value = odbcCursor.getString(4);
                    dbPassword = CUtil.decode(value, CDadosCarregados.userName, true);

                    oledbLevel = CUtil.StringToInt(odbcCursor.getString(5));
                    pageType = CUtil.StringToInt(odbcCursor.getString(6));

                    value = odbcCursor.getString(7);
                    oledbPassword = CUtil.decode(value, CDadosCarregados.userName, true);
                } else

                if(connectionType == CDadosCarregados.DbDriver.SQLITE){
                    //Sqlite driver
                    databaseName = odbcCursor.getString(2);
                    dbPassword = odbcCursor.getString(4);
                    dbPassword = CUtil.decode(dbPassword, CDadosCarregados.userName, true);
                } else {
                    //ODBC driver
                    odbcDsn = odbcCursor.getString(1);
                    databaseName = odbcCursor.getString(2);
                    userName = odbcCursor.getString(3);
                    value = odbcCursor.getString(4);
                    dbPassword = CUtil.decode(value, CDadosCarregados.userName, true);
                }
                value = odbcCursor.getString(8);
                // Column 8 is ODBNUM: "3" makes the link remote and later selects MFSYN row 3,
                // while "0" keeps it local.
                isLocal = !(CUtil.StringToInt(value) > 0);

                value = odbcCursor.getString(9);
                localTimeMode = value.equals("1");

                value = odbcCursor.getString(10);
                remoteTimeMode = value.equals("1");


                value = odbcCursor.getString(11);
                useAutoQuery = value.equals("1");

                value = odbcCursor.getString(12);
                noLock = value.equals("1");

                value = odbcCursor.getString(13);
                tablePrefix = value;
                // A stored prefix such as "sales" becomes "sales." so it can be put straight
                // before table names.
                if (!tablePrefix.equals("")) {
                    tablePrefix = tablePrefix + ".";
                }
                if (!isLocal) {
                    syncCursor = new DbCursor(CDadosCarregados.mainDatabase);
                    // The server parameters come from the MFSYN row whose SYNNUM equals this
                    // configuration's ODBNUM.
                    if (!syncCursor.execute("Select SYNSRV, SYNPRT, SYNTMO, SYNTNT, SYNTMW, SYNMPW, SYNENC" + //0..6
                            " From " + alternativePrefix + "MFSYN" +
                            " Where SYNNUM = " + odbcCursor.getString(8))) {
                        errorMessage = "Error reading communication parameters from the project!\r\n" + syncCursor.errorMessage;
                        errorCode = -403;
                        syncCursor.freeTable();
                        odbcCursor.freeTable();
                        return false;
                    }
                    // The query ran but returned no row, reported with its own code -404.
                    if (!syncCursor.moveToFirst()) {
                        errorMessage = "Error reading communication parameters from the project!\r\nSettings not found!";
                        errorCode = -404;
                        syncCursor.freeTable();
                        odbcCursor.freeTable();
                        return false;
                    }

                    server = syncCursor.getString(0);
                    port = syncCursor.getString(1);
                    timeout = syncCursor.getString(2);
                    tentatives = syncCursor.getString(3);
                    waitTime = syncCursor.getString(4);
                    value = syncCursor.getString(5);
                    syncPassword = CUtil.decode(value, CDadosCarregados.userName, true);
                    value = syncCursor.getString(6);
                    // Only the value 1 turns encryption on.
                    encrypted = CUtil.StringToInt(value) == 1;
                    syncCursor.freeTable();

                    if (connectNow) {
                        remoteErrorMessage = new StringHolder("");
                        IntHolder newHandle = new IntHolder(0);
                        // openSlot returns 0 on success and writes the new slot number into
                        // newHandle; any other result is reported as -201 with the server's
                        // message text.
                        int result1 = CDadosCarregados.serverSettings.openSlot(newHandle, CUtil.StringToInt(port), server,
                                CUtil.StringToInt(timeout), CUtil.StringToInt(tentatives), CUtil.StringToInt(waitTime),
                                syncPassword, encrypted, "", CUtil.StringToInt(CDadosCarregados.terminalCode),
                                CDadosCarregados.terminalDescription, connectionType,
                                odbcDsn, databaseName, userName, dbPassword,
                                oledbLevel, oledbProvider, pageType, oledbPassword,
                                localTimeMode, remoteTimeMode, remoteErrorMessage,
                                CDadosCarregados.bluetoothEnabled
                        );
                        remoteHandle = newHandle.value;
                        if (result1 != 0) {
                            errorMessage = "Error connecting to remote database!\r\n" + remoteErrorMessage.value;
                            errorCode = -201;
                            odbcCursor.freeTable();
                            return false;
                        }
                    }
                } else {
                    // A local link always runs with useAutoQuery true and noLock false, whatever
                    // columns 11 and 12 hold.
                    useAutoQuery = true;
                    noLock = false;
                    if(connectionType == CDadosCarregados.DbDriver.SQLITE){
                        //Sqlite driver
                        sqliteKey = odbcCursor.getString(14);
                        // SQLite tables are reached through the attached database name, so this
                        // prefix replaces the one read from column 13.
                        tablePrefix = databaseName + ".";

                        if(connectNow){
                            // The database is attached only once; attachDatabase returns an empty
                            // string on success and error text otherwise.
                            if (!CDadosCarregados.isDatabaseAttached(databaseName)) {
                                result = CDadosCarregados.attachDatabase(databaseName, sqliteKey, dbPassword);
                                if (!result.equals("")) {
                                    errorMessage = "Error connecting to SQLite Database\r\n" + result;
                                    errorCode = -101;
                                    odbcCursor.freeTable();
                                    return false;
                                }
                            }
                        }
                    } else {
                        // Local ODBC and OLEDB links use unqualified table names.
                        tablePrefix = "";
                    }
                }
            }
            // Every local driver, SQLite included, queries through a cursor on the attachment
            // database.
            if (connectNow && isLocal) {
                localCursor = new DbCursor(CDadosCarregados.attachmentDatabase);
            }

            connected = true;
            // The configuration cursor is freed on success as on every failure path.
            odbcCursor.freeTable();
        }
        return true;
    }

    /**
     * Reopens the link from the fields a loader already filled, without reading any configuration,
     * so a load must come first.
     */
    boolean connect() {
        int result;
        String message;
        StringHolder remoteErrorMessage;
        IntHolder newHandle;

        // Clears any open slot or cursor so only one link is live.
        disconnect();

        if (isLocal) {
            localCursor = new DbCursor(CDadosCarregados.attachmentDatabase);

            if(connectionType == CDadosCarregados.DbDriver.SQLITE){
                //Sqlite driver
                if (!CDadosCarregados.isDatabaseAttached(databaseName)) {
                    message = CDadosCarregados.attachDatabase(databaseName, sqliteKey, dbPassword);
                    if (!message.equals("")) {
                        errorMessage = "Error connecting to SQLite Database\r\n" + message;
                        errorCode = -101;
                        return false;
                    }
                }
            }
        } else {
            remoteErrorMessage = new StringHolder("");
            newHandle = new IntHolder(0);

            // Same argument list as in loadOdbcConfig, built from the stored fields.
            result = CDadosCarregados.serverSettings.openSlot(newHandle, CUtil.StringToInt(port), server,
                    CUtil.StringToInt(timeout), CUtil.StringToInt(tentatives), CUtil.StringToInt(waitTime),
                    syncPassword, encrypted, "", CUtil.StringToInt(CDadosCarregados.terminalCode),
                    CDadosCarregados.terminalDescription, connectionType,
                    odbcDsn, databaseName, userName, dbPassword,
                    oledbLevel, oledbProvider, pageType, oledbPassword,
                    localTimeMode, remoteTimeMode, remoteErrorMessage,
                    CDadosCarregados.bluetoothEnabled
            );

            remoteHandle = newHandle.value;
            if (result != 0) {
                errorMessage = "Error connecting to remote database!\r\n" + remoteErrorMessage.value;
                errorCode = -201;
                return false;
            }
        }
        return true;
    }

    /**
     * Reads one stored procedure's driver settings, name and server parameters in a single join
     * and always sets up a remote link; with connectNow it opens the slot at once.
     */
    boolean loadStoredProcConfig(String alternativePrefix, String spId, boolean connectNow) {
        String value;
        DbCursor odbcCursor;

        disconnect();

        odbcCursor = new DbCursor(CDadosCarregados.mainDatabase);

        // MFSPH links to MFODB on SPHIDP and MFODB links to MFSYN on ODBNUM; columns 0..13 match
        // the loadOdbcConfig layout, 14 is the procedure name and 15..21 the server parameters.
        if (!odbcCursor.execute("Select ODBTYP, ODBODB, ODBDBN, ODBOUS, ODBOPW, ODBOLP, ODBPRT, ODBCST, ODBNUM, ODBLTM, ODBRTM, ODBUAQ, ODBNLO, ODBPRF, SPHNOM, SYNSRV, SYNPRT, SYNTMO, SYNTNT, SYNTMW, SYNMPW, SYNENC" + //0..21
                " From " + alternativePrefix + "MFSPH, " + alternativePrefix + "MFODB, " + alternativePrefix + "MFSYN" +
                " Where SPHIDS = " + spId +
                " And SPHIDP = ODBIDP" +
                " And ODBNUM = SYNNUM")) {
            errorMessage = "Error reading ODBC configuration from the database!\r\n" + odbcCursor.errorMessage;
            errorCode = -410;
            odbcCursor.freeTable();
            return false;
        }
        odbcCursor.moveToFirst();

        connectionType = CDadosCarregados.DbDriver.ODBC;
        // Both a failed query and a missing row report -410.
        if (odbcCursor.isAtEnd()) {
            errorMessage = "Stored Procedure configuration not found or invalid!";
            errorCode = -410;
            odbcCursor.freeTable();
            return false;

        }
        value = odbcCursor.getString(0);
        if (CUtil.StringToInt(value) == 2) {
            connectionType = CDadosCarregados.DbDriver.OLEDB;
        } else if (CUtil.StringToInt(value) == 3) {
            connectionType = CDadosCarregados.DbDriver.SQLITE;
        } else {
            connectionType = CDadosCarregados.DbDriver.ODBC;
        }

        if (connectionType == CDadosCarregados.DbDriver.OLEDB) {
            //OLEDB driver
            oledbProvider = odbcCursor.getString(1);
            databaseName = odbcCursor.getString(2);
            userName = odbcCursor.getString(3);
            value = odbcCursor.getString(4);
            dbPassword = CUtil.decode(value, CDadosCarregados.userName, true);

            oledbLevel = CUtil.StringToInt(odbcCursor.getString(5));
            pageType = CUtil.StringToInt(odbcCursor.getString(6));

            value = odbcCursor.getString(7);
            oledbPassword = CUtil.decode(value, CDadosCarregados.userName, true);
        } else if (connectionType == CDadosCarregados.DbDriver.SQLITE) {
            //Sqlite driver
            databaseName = odbcCursor.getString(2);
            dbPassword = odbcCursor.getString(4);
            dbPassword = CUtil.decode(dbPassword, CDadosCarregados.userName, true);
        } else {
            //ODBC driver
            odbcDsn = odbcCursor.getString(1);
            databaseName = odbcCursor.getString(2);
            userName = odbcCursor.getString(3);
            value = odbcCursor.getString(4);
            dbPassword = CUtil.decode(value, CDadosCarregados.userName, true);
        }
        // Column 8 is not read here, and unlike a local link, useAutoQuery and noLock are taken
        // from columns 11 and 12.
        isLocal = false;

        value = odbcCursor.getString(9);
        localTimeMode = value.equals("1");

        value = odbcCursor.getString(10);
        remoteTimeMode = value.equals("1");

        value = odbcCursor.getString(11);
        useAutoQuery = value.equals("1");

        value = odbcCursor.getString(12);
        noLock = value.equals("1");

        value = odbcCursor.getString(13);
        tablePrefix = value;
        if (!tablePrefix.equals("")) {
            tablePrefix = tablePrefix + ".";
        }

        procedureName = odbcCursor.getString(14);

        server = odbcCursor.getString(15);
        port = odbcCursor.getString(16);
        timeout = odbcCursor.getString(17);
        tentatives = odbcCursor.getString(18);
        waitTime = odbcCursor.getString(19);
        value = odbcCursor.getString(20);
        syncPassword = CUtil.decode(value, CDadosCarregados.userName, true);
        value = odbcCursor.getString(21);
        encrypted = CUtil.StringToInt(value) == 1;

        // Without connectNow, connected is still set and executeQuery opens the slot on first use.
        if (connectNow) {
            StringHolder remoteErrorMessage = new StringHolder("");
            IntHolder newHandle = new IntHolder(0);
            int i = CDadosCarregados.serverSettings.openSlot(newHandle, CUtil.StringToInt(port), server,
                    CUtil.StringToInt(timeout), CUtil.StringToInt(tentatives), CUtil.StringToInt(waitTime),
                    syncPassword, encrypted, "",
                    CUtil.StringToInt(CDadosCarregados.terminalCode), CDadosCarregados.terminalDescription, connectionType,
                    odbcDsn, databaseName, userName, dbPassword, oledbLevel, oledbProvider, pageType, oledbPassword,
                    localTimeMode, remoteTimeMode, remoteErrorMessage,
                    CDadosCarregados.bluetoothEnabled
            );
            remoteHandle = newHandle.value;

            if (i != 0) {
                errorMessage = "Error connecting to remote database!\r\n" + remoteErrorMessage.value;
                errorCode = -201;
                odbcCursor.freeTable();
                return false;
            }
        }
        connected = true;
        odbcCursor.freeTable();
        return true;
    }

    /**
     * Safe to call repeatedly: both handles are reset, so a second call does nothing; connected is
     * left as it was.
     */
    void disconnect() {
        if (remoteHandle >= 0) {
            CDadosCarregados.serverSettings.closeSlot(remoteHandle);
            remoteHandle = -1;
        }
        if (localCursor != null) {
            localCursor.freeTable();
            localCursor = null;
        }
    }

    /**
     * Runs sql with no bound arguments.
     */
    boolean executeQuery(String sql) {
        return executeQuery(sql, null);
    }

    /**
     * args (null: none) are bound to the ?s of a local statement. The PC server takes SQL text
     * alone, so a remote statement is given none.
     */
    boolean executeQuery(String sql, java.util.List<String> args) {
        int result;
        StringHolder remoteErrorMessage;

        if (isLocal) {
            // A configuration was loaded but the link is not open (connectNow was false or an
            // earlier error closed it), so it is opened now.
            if (localCursor == null) {
                if (!connected) {
                    errorMessage = "Not connected to local database!";
                    errorCode = -101;
                    return false;
                }
                if (!connect()) {
                    return false;
                }
            }

            if (!localCursor.execute(sql, false, args == null ? null : args.toArray(new String[0]))) {
                errorMessage = "Error executing an SQL query!\r\n" + localCursor.errorMessage;
                errorCode = -103;
                return false;
            }

        } else {
            // Same lazy reopening as the local branch, keyed on the slot handle.
            if (remoteHandle < 0) {
                if (!connected) {
                    errorMessage = "Not connected to remote database!";
                    errorCode = -201;
                    return false;
                }
                if (!connect()) {
                    return false;
                }
            }

            // sendRequest returns 0 on success, a negative value for a connection failure (-201)
            // and a positive one for an SQL failure (-202).
            result = CDadosCarregados.serverSettings.sendRequest(remoteHandle, sql);

            if (result < 0) {
                remoteErrorMessage = new StringHolder("");
                CDadosCarregados.serverSettings.readSlotText(remoteHandle, remoteErrorMessage);

                errorMessage = "Error connecting to remote database!\r\n" + remoteErrorMessage.value;
                errorCode = -201;

                // The slot is closed after its error text is read, so the next executeQuery opens
                // a new one through connect.
                CDadosCarregados.serverSettings.closeSlot(remoteHandle);
                remoteHandle = -1;
                return false;
            }
            if (result > 0) {
                remoteErrorMessage = new StringHolder("");
                CDadosCarregados.serverSettings.readSlotText(remoteHandle, remoteErrorMessage);

                errorMessage = "Error executing an SQL query in a remote database!\r\n" + remoteErrorMessage.value;
                errorCode = -202;
                // The failed slot is closed here too, so the next query starts on a fresh slot.
                CDadosCarregados.serverSettings.closeSlot(remoteHandle);
                remoteHandle = -1;
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the text of column col in the current row, or "" when no cursor or slot is open.
     */
    String getColumnValue(int col) {
        String result;

        if (isLocal) {
            if (localCursor == null) {
                result = "";
            } else {
                result = localCursor.getString(col);
            }
        } else {
            if (remoteHandle < 0) {
                result = "";
            } else {
                // Cleared first so a read that writes nothing returns "" rather than the previous
                // column's value.
                valueBuffer.value = "";
                CDadosCarregados.serverSettings.readSlotData(remoteHandle, col, valueBuffer);
                result = valueBuffer.value;
            }
        }
        return result;
    }

    /**
     * Locally the cursor's row count; remotely the value of getSlotFlags; 0 when nothing is open.
     */
    int getRecordCount() {
        int rows = 0;
        if (isLocal) {
            if (localCursor != null) {
               rows = localCursor.getRowCount();
            }
        } else {
            if (remoteHandle < 0) {
                rows = 0;
            } else {
                rows = CDadosCarregados.serverSettings.getSlotFlags(remoteHandle);
            }
        }
        return rows;
    }

    /**
     * Locally the cursor's column count; remotely the value of getSlotState; 0 when nothing is
     * open.
     */
    int getFieldCount() {
        int cols = 0;
        if (isLocal) {
            if (localCursor != null) {
                cols = localCursor.getColumnCount();
            }
        } else {
            if (remoteHandle < 0) {
                cols = 0;
            } else {
                cols = CDadosCarregados.serverSettings.getSlotState(remoteHandle);
            }
        }
        return cols;
    }

    /**
     * Returns the DbCursor for a local link or the object from getSlotLines for a remote one, so
     * callers must check the type; null when nothing is open.
     */
    Object getCursor() {
        Object cursor = null;
        if (isLocal) {
            if (localCursor != null) {
                cursor = localCursor;
            }
        } else {
            if (remoteHandle >= 0) {
                cursor = CDadosCarregados.serverSettings.getSlotLines(remoteHandle);
            }
        }
        return cursor;
    }

    /**
     * Locally this moves the cursor to the first row and returns moveToFirst's result, so calling
     * it repositions the cursor; remotely it returns isSlotConnected; false when nothing is open.
     */
    boolean isEmpty() {
        boolean result;

        result = false;
        if (isLocal) {
            if (localCursor != null) {
                result = localCursor.moveToFirst();
            }
        } else {
            if (remoteHandle >= 0) {
                result = CDadosCarregados.serverSettings.isSlotConnected(remoteHandle);
            }
        }
        return result;
    }

    /**
     * Locally each call advances the cursor one row and returns moveNext's result; remotely it
     * returns isSlotOpen; false when nothing is open.
     */
    boolean isBeginning() {
        boolean result;

        result = false;
        if (isLocal) {
            if (localCursor != null) {
                result = localCursor.moveNext();
            }
        } else {
            if (remoteHandle >= 0) {
                result = CDadosCarregados.serverSettings.isSlotOpen(remoteHandle);
            }
        }
        return result;
    }

    /**
     * Defaults to true when nothing is open, so a read loop over a closed link stops at once.
     */
    boolean isEnd() {
        boolean result;

        result = true;
        if (isLocal) {
            if (localCursor != null) {
                result = localCursor.isAtEnd();
            }
        } else {
            if (remoteHandle >= 0) {
                result = CDadosCarregados.serverSettings.isSlotReady(remoteHandle);
            }
        }
        return result;
    }

    // Named transactions map to savepoints on the local database
    boolean beginTransaction(String trans_id) {
        // An empty id starts a plain transaction on either kind of link.
        if (trans_id.equals("")) {
            return executeQuery("Begin Transaction");
        } else {
            if (isLocal) {
                // The id is wrapped in double quotes, so "t1" sends Savepoint "t1".
                return executeQuery("Savepoint \"" + trans_id + "\"");
            } else {
                // A remote link gets the id unquoted after Begin Transaction.
                return executeQuery("Begin Transaction " + trans_id);
            }
        }
    }

    /**
     * Ends the transaction that beginTransaction opened with the same id: a plain commit, a
     * savepoint release locally, or a named commit remotely.
     */
    boolean commitTransaction(String trans_id) {
        if (trans_id.equals("")) {
            return executeQuery("Commit Transaction");
        } else {
            if (isLocal) {
                return executeQuery("Release Savepoint \"" + trans_id + "\"");
            } else {
                return executeQuery("Commit Transaction " + trans_id);
            }
        }
    }

    /**
     * Undoes the work since the matching beginTransaction with the same id.
     */
    boolean rollbackTransaction(String trans_id) {
        if (trans_id.equals("")) {
            return executeQuery("Rollback Transaction");
        } else {
            if (isLocal) {
                // Rolling back to a savepoint leaves it in place, so it is then released; if the
                // rollback fails, the release is skipped.
                if (!executeQuery("Rollback To Savepoint \"" + trans_id + "\"")) {
                    return false;
                } else {
                    return executeQuery("Release Savepoint \"" + trans_id + "\"");
                }
            } else {
                return executeQuery("Rollback Transaction " + trans_id);
            }
        }
    }
}
