/*
 * Exercises the local database layer on real SQLite files kept in a new folder for each test.
 * open() creates and registers every SqlDatabase so tearDown can close it, and rows() turns a
 * cursor into "a|b|c" strings for comparison. The tests cover the terminal database kept across a
 * close, a data database attached by name, SQLite's error text, walking a result set, and named
 * savepoints inside a connection opened in an exclusive transaction.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The local database layer on real SQLite files: the terminal database's creation, and the rules
 * the jobs rest on, through DbCursor/SqlResultSet as the code uses them.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    /**
     * Named with nanoTime, so no test finds another test's files.
     */
    private File dir;
    /**
     * Every connection opened through open(), closed after each test.
     */
    private final List<DatabaseConnection> opened = new ArrayList<>();

    @Before
    public void setUp() {
        dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "db" + System.nanoTime());
        dir.mkdirs();
    }

    @After
    public void tearDown() {
        for (DatabaseConnection db : opened) db.close();
    }

    /**
     * The open is asserted at once, so a database that cannot be opened fails here and not later
     * in a query.
     */
    private SqlDatabase open(String name, boolean exclusiveTransaction) {
        SqlDatabase db = new SqlDatabase();
        assertTrue(db.open(new File(dir, name).getPath(), "", 1000, exclusiveTransaction, false));
        opened.add(db);
        return db;
    }

    /**
     * Walks from where the cursor stands with moveNext until it returns false, leaving the cursor
     * at its end. A row of "A", NULL and 100.0 becomes "A||100.0".
     */
    private static List<String> rows(DbCursor cursor) {
        List<String> rows = new ArrayList<>();
        while (cursor.moveNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < cursor.getColumnCount(); i++) row.append(i == 0 ? "" : "|").append(cursor.getString(i));
            rows.add(row.toString());
        }
        return rows;
    }

    @Test
    public void openTerminalDatabaseCreatesTablesAndKeepsThem() {
        // These statics are shared by every test, so each test points them at its own context and
        // folder.
        CDadosCarregados.appContext = RuntimeEnvironment.getApplication();
        CDadosCarregados.appDataPath = dir.getPath();

        assertTrue(CDadosCarregados.openTerminalDatabase());
        // A terminal database that has just been created has terminal code "1".
        assertEquals("1", CDadosCarregados.terminalCode);
        SqlResultSet rs = new SqlResultSet(CDadosCarregados.terminalDatabase);
        assertTrue(rs.execute("Select name From sqlite_master Where type='table' Order By name"));
        assertEquals(List.of("MFSYN", "MFTER"), rows(rs));
        // The first-seen date is kept so that it can be compared after the reopen, showing that it
        // is not written again.
        String firstSeen = CUtil.getTerminalParameter(rs, "MIS-CBD", null);
        assertFalse(firstSeen.isEmpty());

        // The terminal database sits in an exclusive transaction; closing it keeps what was
        // written, so the next start finds the tables, the new code and the first-seen date.
        assertTrue(CUtil.setTerminalParameter(rs, "COD", "7", false));
        CDadosCarregados.terminalDatabase.close();
        assertTrue(CDadosCarregados.openTerminalDatabase());
        assertEquals("7", CDadosCarregados.terminalCode);
        rs = new SqlResultSet(CDadosCarregados.terminalDatabase);
        assertEquals(firstSeen, CUtil.getTerminalParameter(rs, "MIS-CBD", null));
        CDadosCarregados.terminalDatabase.close();
    }

    @Test
    public void attachedDataDatabaseIsReadByItsName() {
        // The STOCK rows are written through a separate connection before the file is attached to
        // the data connection.
        DbCursor stock = new DbCursor(open("stock.db", false));
        assertTrue(stock.execute("Create Table STOCK(CODE NTEXT)"));
        assertTrue(stock.execute("Insert Into STOCK Values('A')"));
        SqlDatabase data = open("data.db", false);
        // attachDatabase and detachDatabase act on this connection.
        CDadosCarregados.attachmentDatabase = data;

        // Plain SQLite accepts the KEY clause and has no encryption to apply it to.
        assertEquals("", CDadosCarregados.attachDatabase("STK", new File(dir, "stock.db").getPath(), "secret"));
        assertTrue(CDadosCarregados.isDatabaseAttached("STK"));
        DbCursor cursor = new DbCursor(data);
        assertTrue(cursor.execute("Select CODE From STK.STOCK"));
        assertEquals(List.of("A"), rows(cursor));

        assertEquals("", CDadosCarregados.detachDatabase("STK"));
        assertFalse(CDadosCarregados.isDatabaseAttached("STK"));
        // Once the database is detached, the same query fails because STK no longer resolves.
        assertFalse(cursor.execute("Select CODE From STK.STOCK"));
    }

    @Test
    public void failingStatementGivesSqliteErrorText() {
        DbCursor cursor = new DbCursor(open("data.db", false));

        assertFalse(cursor.execute("Select X From NOSUCH"));
        // SQLite's message, its result code and the statement, joined by CRLF: code 1 for the
        // missing table, 19 for the broken unique key.
        assertEquals("no such table: NOSUCH\r\n1\r\nSelect X From NOSUCH", cursor.errorMessage);

        assertTrue(cursor.execute("Create Table T(K INT, Primary Key(K))"));
        assertTrue(cursor.execute("Insert Into T Values(1)"));
        assertFalse(cursor.execute("Insert Into T Values(1)"));
        assertEquals("UNIQUE constraint failed: T.K\r\n19\r\nInsert Into T Values(1)", cursor.errorMessage);
        assertTrue(cursor.execute("Select K From T"));
        // A statement that succeeds clears the previous error.
        assertEquals("", cursor.errorMessage);
    }

    @Test
    public void queryRowsAndColumnsAsDbCursorWalksThem() {
        SqlResultSet rs = new SqlResultSet(open("data.db", false));
        assertTrue(rs.execute("Create Table ITEMS(CODE NTEXT, QTY INT, PRICE REAL)"));
        // Like sqlite3_exec, one call runs every statement it is given.
        assertTrue(rs.execute("Insert Into ITEMS Values('A', 2, 1234567.89); Insert Into ITEMS Values('B;', NULL, 100);"));

        assertTrue(rs.execute("Select CODE, QTY, PRICE From ITEMS Order By CODE"));
        // The row count is known right after execute, before any row is walked.
        assertEquals(2, rs.getRowCount());
        assertEquals(3, rs.getColumnCount());
        // Before the first row and past the last every field reads "", as does SQL NULL; a REAL
        // reads as SQLite's own text of it.
        assertEquals("", rs.getString(0));
        assertEquals(List.of("A|2|1234567.89", "B;||100.0"), rows(rs));
        assertTrue(rs.isAtEnd());
        assertEquals("", rs.getString(0));
        // After the end has been reached, moveTo still reaches a row by its zero-based index.
        assertTrue(rs.moveTo(1));
        assertEquals("B;", rs.getString(0));

        assertTrue(rs.execute("Select CODE From ITEMS Where CODE='Z'"));
        // An empty result is at its end at once, and moveToFirst reports false.
        assertFalse(rs.moveToFirst());
        assertTrue(rs.isAtEnd());
    }

    @Test
    public void savepointRollbackInsideTheConnectionsTransaction() throws Exception {
        SqlDatabase db = open("project.db", true);
        final SqlResultSet rs = new SqlResultSet(db);
        assertTrue(rs.execute("Create Table MFTER (TERPAR NTEXT, TERDSC NTEXT, TERVAL NTEXT, TERACL NTEXT, TERSYN NTEXT, Primary Key(TERPAR))"));

        // The named savepoint nests inside the connection's open transaction: the rollback undoes
        // only row A, and the commit keeps B.
        assertTrue(rs.beginTransaction("_ZK_Test_KZ_"));
        assertTrue(rs.execute("Insert Into MFTER(TERPAR, TERVAL) Values('A', '1')"));
        assertTrue(rs.rollbackSavepoint("_ZK_Test_KZ_"));
        assertTrue(rs.beginTransaction("_ZK_Test_KZ_"));
        assertTrue(rs.execute("Insert Into MFTER(TERPAR, TERVAL) Values('B', '2')"));
        assertTrue(rs.commitSavepoint("_ZK_Test_KZ_"));

        // The transaction is the connection's: a writer on another thread commits it and begins
        // the next one, as the script actions do from their worker threads.
        final boolean[] saved = new boolean[1];
        // The one-element array carries the lambda's result out, and the join waits at most 10 s
        // so that a stuck writer fails the test instead of hanging it.
        Thread writer = new Thread(() -> saved[0] = CUtil.setTerminalParameter(new DbCursor(db), "C", "3", true));
        writer.start();
        writer.join(10000);
        assertTrue(saved[0]);
        // A transaction is open again after the writer ran, so a plain Begin is refused.
        assertFalse(rs.execute("Begin Transaction"));
        assertTrue(rs.errorMessage.startsWith("cannot start a transaction within a transaction"));

        // After the reopen, B and C are read back and A is not.
        db.close();
        assertTrue(db.open(new File(dir, "project.db").getPath(), "", 1000, true, false));
        assertTrue(rs.execute("Select TERPAR, TERVAL From MFTER Order By TERPAR"));
        assertEquals(List.of("B|2", "C|3"), rows(rs));
    }
}
