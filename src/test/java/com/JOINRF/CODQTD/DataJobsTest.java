/*
 * Robolectric tests that seed the sample project and its data file SAMPLE.KDT with SQL statements,
 * add script rows built by x4 and set, and start the project through run. Each test then checks
 * the text of the view with id 0, which run waits for and returns, and often also the rows that
 * query reads back from SAMPLE.KDT after the project wrote them. The builders put the setup in a
 * set order: data statements wrapped in ATTACH and DETACH, then the data source rows of SOURCES,
 * then any control or profile rows, and the script rows last through rows. Files in the
 * application's files directory (SAMPLE.KDT, OTHER.db, OTHER.bak, ITEMS.txt) are shared by the
 * setup, the running project and the assertions.
 */
package com.JOINRF.CODQTD;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The data jobs on the local data database SAMPLE.KDT, each driven from the start by the sample
 * form's X4 rows (MFACT), which write what the job did or its error into the label CTRL(1).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class DataJobsTest extends Scripts {

	// The data sources of the project: table ITEMS (key NAME, number QTY) on the local profile 1
	static final String[] SOURCES = {
			"CREATE TABLE MFODB (ODBIDP NTEXT, ODBNOM NTEXT, ODBTYP NTEXT, ODBODB NTEXT, ODBDBN NTEXT, ODBOUS NTEXT, ODBOPW NTEXT, ODBOLP NTEXT, ODBPRT NTEXT, ODBCST NTEXT, ODBNUM NTEXT, ODBLTM NTEXT, ODBRTM NTEXT, ODBUAQ NTEXT, ODBNLO NTEXT, ODBPRF NTEXT, ODBPTH NTEXT)",
			"CREATE TABLE MFTBC (TBCIDO NTEXT, TBCCOL NTEXT, TBCTYP NTEXT, TBCKEY NTEXT, TBCIMK NTEXT, TBCMSK NTEXT, TBCORD NTEXT, TBCDEC NTEXT, TBCSIZ NTEXT, TBCSYN NTEXT, TBCTPC NTEXT, TBCTPD NTEXT)",
			"INSERT INTO MFODB (ODBIDP, ODBNOM, ODBTYP, ODBNUM) VALUES ('1', 'LOCAL', '1', '0')",
			"INSERT INTO MFTAB (TABIDO, TABTAB, TABIDP) VALUES ('1', 'ITEMS', '1')",
			"INSERT INTO MFTBC (TBCIDO, TBCCOL, TBCTYP, TBCKEY, TBCORD) VALUES ('1', 'NAME', '1', '1', '1'), ('1', 'QTY', '2', '0', '2')"};

	// ACTORD is text: the rows of a test keep their order only while their numbers have as many digits
	@Before
	public void firstRow() {
		// Starting at 10 gives two-digit numbers, so while they stay below 100 their order as text
		// matches their order as numbers; starting at 1 would sort "10" before "2".
		order = 10;
	}

	/**
	 * The same file is attached by the setup rows and opened by query, so what the project writes
	 * can be read back after the run.
	 */
	static File data() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "SAMPLE.KDT");
	}

	/** Statements run on the data database SAMPLE.KDT before the start. */
	static List<String> data(String... statements) {
		List<String> rows = new ArrayList<String>();
		// SQLite creates a file named in ATTACH DATABASE if none exists, so the statements can
		// build SAMPLE.KDT from nothing; they must name their tables DATA.x to reach it.
		rows.add("ATTACH DATABASE '" + data().getPath() + "' AS DATA");
		rows.addAll(Arrays.asList(statements));
		// DETACH must stay the last element: items inserts its rows just before it, and rows added
		// after it run on the main database only.
		rows.add("DETACH DATABASE DATA");
		return rows;
	}

	/** The data sources, and ITEMS (M_SYN, NAME, QTY) in SAMPLE.KDT with the rows given. */
	static List<String> items(String... values) {
		// The table starts empty, so items() with no arguments gives an ITEMS table with no rows.
		List<String> rows = data("CREATE TABLE DATA.ITEMS (M_SYN NTEXT, NAME NTEXT, QTY NUMERIC)");
		for (String row : values)
			rows.add(rows.size() - 1, "INSERT INTO DATA.ITEMS VALUES " + row);
		// SOURCES comes after DETACH because its tables MFODB, MFTBC and MFTAB belong to the
		// project database, not to SAMPLE.KDT.
		rows.addAll(Arrays.asList(SOURCES));
		return rows;
	}

	/** ITEMS with the rows, shown and written by CTRL(2) (NAME) and a second edit field CTRL(4) (QTY). */
	static List<String> formBoundItems(String values) {
		List<String> rows = items(values);
		rows.add("UPDATE MFPGD SET PGDSID = 'ITEMS', PGDSFD = '', PGDDFD = 'NAME', PGDTID = 'ITEMS', PGDTFD = 'NAME' WHERE PGDIDC = '2'");
		// The new control row is control 4 of form 1, bound through the same source, display and
		// target columns that the UPDATE above sets for CTRL(2), with QTY in place of NAME.
		rows.add("INSERT INTO MFPGD (PGDIDJ, PGDPID, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFNT, PGDFNS, PGDFNC, PGDBCR, PGDFOR, PGDPLN, PGDNOM, PGDSID, PGDSFD, PGDDFD, PGDTID, PGDTFD)"
				+ " VALUES ('1', '0', '4', '2', '20', '300', '440', '70', '1', '1', 'Arial', '20', '000000000', '255255255', '4', '0', 'EDIT2', 'ITEMS', '', 'QTY', 'ITEMS', 'QTY')");
		return rows;
	}

	/** The rows of the query on SAMPLE.KDT, columns split by ",", rows by ";". */
	static String query(String sql) {
		// Opened read-only after the run, so the check cannot change the data it inspects.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(data().getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery(sql, null);
		StringBuilder rows = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++)
				rows.append(i == 0 ? (rows.length() == 0 ? "" : ";") : ",").append(c.getString(i));
		}
		c.close();
		db.close();
		return rows.toString();
	}

	/** The SQLite database OTHER.db with the table PRICES: ('a', 7). */
	static File other() {
		File other = new File(RuntimeEnvironment.getApplication().getFilesDir(), "OTHER.db");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(other, null);
		// The test profile reads PRICE 7 from this row; other assertions add 1 to it or expect it
		// back after a restore.
		db.execSQL("CREATE TABLE PRICES (NAME NTEXT, PRICE NUMERIC)");
		db.execSQL("INSERT INTO PRICES VALUES ('a', 7)");
		db.close();
		return other;
	}

	/** The data sources with profile 2: the SQLite database OTHER in its file, holding PRICES. */
	static List<String> otherProfile(File other) {
		// A new list, so SOURCES itself is never changed; no ITEMS rows are made, so tests using
		// this profile leave SAMPLE.KDT without ITEMS.
		List<String> rows = new ArrayList<String>(Arrays.asList(SOURCES));
		// Profile 2 points at the file by its full path, with OTHER as its database name, and
		// MFTAB places PRICES in that profile.
		rows.add("INSERT INTO MFODB (ODBIDP, ODBNOM, ODBTYP, ODBODB, ODBDBN, ODBNUM, ODBPTH) VALUES ('2', 'OTHER', '3', '', 'OTHER', '0', '" + other.getPath() + "')");
		rows.add("INSERT INTO MFTAB (TABIDO, TABTAB, TABIDP) VALUES ('2', 'PRICES', '2')");
		return rows;
	}

	static String run(String expected, List<String> rows) throws Exception {
		// The view with id 0 is taken as the label the script writes its result to; the tests
		// assert that the returned text equals the text waited for.
		Activity form = StartDriver.startProject(SAMPLE, rows.toArray(new String[0]));
		return waitForText((TextView) form.findViewById(0), expected);
	}

	static List<String> rows(List<String> first, String... more) {
		// Copies first, so a caller's list is not changed; setup rows come first, then the script
		// rows in the order given.
		List<String> rows = new ArrayList<String>(first);
		rows.addAll(Arrays.asList(more));
		return rows;
	}

	@Test
	public void formBoundRecordEditing() throws Exception {
		List<String> rows = items("('Y', 'a', 1), ('Y', 'b', 2)");
		// The edit field CTRL(2) shows and writes ITEMS.NAME
		rows.add("UPDATE MFPGD SET PGDSID = 'ITEMS', PGDSFD = '', PGDDFD = 'NAME', PGDTID = 'ITEMS', PGDTFD = 'NAME' WHERE PGDIDC = '2'");
		// TVAR(1) takes ERRORCODE right after the second 406, so the calls after it cannot change
		// the code shown in the label.
		String result = run("-306 b", rows(rows,
				set("CTRL(2)", "\"c\""),
				x4(406, "TBL(ITEMS)"),
				x4(406, "TBL(ITEMS)"),
				set("TVAR(1)", "ERRORCODE"),
				x4(409, "TBL(ITEMS)"),
				x4(410, "TBL(ITEMS)"),
				x4(104, "0" + ARG + "1" + ARG + "0"),
				x4(408, "TBL(ITEMS)"),
				set("CTRL(1)", "TVAR(1)" + PLUS + "\" \"" + PLUS + "CTRL(2)")));
		assertEquals("-306 b", result);
		// After the run b is gone and c present, so the value set into CTRL(2) reached the table;
		// ORDER BY NAME keeps the comparison free of row order.
		assertEquals("a;c", query("SELECT NAME FROM ITEMS ORDER BY NAME"));
	}

	@Test
	public void formBoundRecordLookupUpdateAndFilter() throws Exception {
		List<String> rows = formBoundItems("('Y', 'a', 1), ('Y', 'b', 2), ('Y', 'c', 3)");
		// After b's QTY becomes 20 the filter QTY > 2 keeps b (20) and c (3), and NAME Desc puts c
		// first, which is why CTRL(2) reads c; a has QTY 1, outside the filter, and the lookup of
		// a is the last call before ERRORCODE is read, giving -301.
		String result = run("b2 c -301", rows(rows,
				x4(413, "TBL(ITEMS)" + ARG + "NAME" + FIELD + "1" + FIELD + "\"b\""),
				x4(104, "0" + ARG + "1" + ARG + "0"),
				set("TVAR(1)", "CTRL(2)" + PLUS + "CTRL(4)"),
				set("CTRL(4)", "\"20\""),
				x4(407, "TBL(ITEMS)"),
				// only QTY > 2, the last NAME first
				x4(415, "3.0" + ARG + "TBL(ITEMS)" + ARG + "0" + ARG + "\"QTY > 2\"" + ARG + "0" + ARG + "\"NAME Desc\""),
				x4(414, "TBL(ITEMS)"),
				x4(409, "TBL(ITEMS)"),
				x4(104, "0" + ARG + "1" + ARG + "0"),
				x4(413, "TBL(ITEMS)" + ARG + "NAME" + FIELD + "1" + FIELD + "\"a\""),
				set("CTRL(1)", "TVAR(1)" + PLUS + "\" \"" + PLUS + "CTRL(2)" + PLUS + "\" \"" + PLUS + "ERRORCODE")));
		assertEquals("b2 c -301", result);
		// Only b changed: its QTY from 2 to 20 and its M_SYN from Y to N; a and c keep Y.
		assertEquals("Y,a,1;N,b,20;Y,c,3", query("SELECT M_SYN, NAME, QTY FROM ITEMS ORDER BY NAME"));
	}

	@Test
	public void formBoundNumberFieldsTextIsStoredAsTyped() throws Exception {
		List<String> rows = formBoundItems("('Y', 'a', 1)");
		// CTRL(4) still holds "555-1234" when CTRL(2) becomes a, so both the new row b and the
		// updated row a get that text.
		String result = run("0", rows(rows,
				set("CTRL(2)", "\"b\""),
				set("CTRL(4)", "\"555-1234\""),
				x4(405, "TBL(ITEMS)"),
				set("CTRL(2)", "\"a\""),
				x4(407, "TBL(ITEMS)"),
				set("CTRL(1)", "ERRORCODE")));
		assertEquals("0", result);
		// SQLite keeps text that is not a well-formed number as text in a NUMERIC column, so QTY
		// holds the string as typed.
		assertEquals("a,555-1234;b,555-1234", query("SELECT NAME, QTY FROM ITEMS ORDER BY NAME"));
	}

	@Test
	public void aFormWhoseTableHasNoDataSourceStillRuns() throws Exception {
		// ITEMS is on a remote profile whose MFSYN row is missing
		List<String> rows = formBoundItems("('Y', 'a', 1)");
		// The UPDATE has no WHERE, so it changes every MFODB row.
		String result = run("0", rows(rows, "UPDATE MFODB SET ODBNUM = '9'",
				x4(409, "TBL(ITEMS)"),
				set("CTRL(1)", "ERRORCODE")));
		assertEquals("0", result);
	}

	@Test
	public void sqlBuiltFromParameters() throws Exception {
		List<String> rows = items("('Y', 'a', 1), ('Y', 'b', 2)");
		// The sum covers b (2) and the inserted c (3): 2 + 3 = 5, while a (1) fails QTY > 1; the
		// delete of a runs after the sum.
		String result = run("5", rows(rows,
				// insert NAME (text) 'c', QTY (number) 3
				x4(400, "3.0" + ARG + "1" + ARG + "TBL(ITEMS)" + ARG + "COL(NAME)" + FIELD + "1" + FIELD + FIELD + "\"c\"" + ITEM
						+ "COL(QTY)" + FIELD + "2" + FIELD + FIELD + "3" + ARG + "0" + ARG + "1"),
				// select Sum(QTY) Where QTY > 1 into TVAR(1)
				x4(400, "3.0" + ARG + "3" + ARG + "TBL(ITEMS)" + FIELD + "COL(QTY)" + FIELD + "2" + FIELD + FIELD + "Sum" + FIELD + "TVAR(1)"
						+ ARG + "\"QTY > 1\"" + ARG + "0" + ARG + "1"),
				// delete Where NAME = 'a'
				x4(400, "3.0" + ARG + "4" + ARG + "TBL(ITEMS)" + ARG + "\"NAME = 'a'\""),
				set("CTRL(1)", "TVAR(1)")));
		assertEquals("5", result);
		// The inserted row c carries M_SYN N, the seeded row b keeps Y.
		assertEquals("Y,b,2;N,c,3", query("SELECT M_SYN, NAME, QTY FROM ITEMS ORDER BY NAME"));
	}

	@Test
	public void freeSqlOnAProfile() throws Exception {
		List<String> rows = items("('Y', 'a', 1), ('Y', 'b', 2)");
		// The update turns a and b into 10 and 20, so the sum is 30 and Max(NAME) is b; the
		// failing query on NOWHERE leaves TVAR(1) at 30 and sets ERRORCODE to -103.
		String result = run("30 b -103", rows(rows,
				x4(401, "DBPRF(1)" + ARG + "\"Update ITEMS Set QTY = QTY * 10\"" + ARG + "" + ARG + "1" + ARG + ""),
				x4(401, "DBPRF(1)" + ARG + "\"Select Sum(QTY), Max(NAME) From ITEMS\"" + ARG + "TVAR(1)" + ITEM + "TVAR(2)" + ARG + "0" + ARG + ""),
				x4(401, "DBPRF(1)" + ARG + "\"Select X From NOWHERE\"" + ARG + "TVAR(1)" + ARG + "0" + ARG + ""),
				set("CTRL(1)", "TVAR(1)" + PLUS + "\" \"" + PLUS + "TVAR(2)" + PLUS + "\" \"" + PLUS + "ERRORCODE")));
		assertEquals("30 b -103", result);
	}

	@Test
	public void otherLocalSqlJobs() throws Exception {
		List<String> rows = items("('Y', 'a', 1), ('N', 'b', 2), ('N', 'c', 3)");
		// The rollback to S1 brings back all three rows; b, now marked Y, survives the delete of
		// rows not synchronized, so only c goes; committing the unknown S2 sets -106.
		String result = run("-106", rows(rows,
				// mark b synchronized
				x4(403, "3.0" + ARG + "TBL(ITEMS)" + ARG + "1" + ARG + "\"NAME = 'b'\""),
				// a delete of every row, rolled back
				x4(416, "\"S1\""),
				x4(404, "3.0" + ARG + "TBL(ITEMS)" + ARG + "0" + ARG + ""),
				x4(418, "\"S1\""),
				// delete the rows not synchronized
				x4(404, "3.0" + ARG + "TBL(ITEMS)" + ARG + "3" + ARG + ""),
				// no such savepoint to commit
				x4(417, "\"S2\""),
				set("CTRL(1)", "ERRORCODE")));
		assertEquals("-106", result);
		assertEquals("Y,a;Y,b", query("SELECT M_SYN, NAME FROM ITEMS ORDER BY NAME"));
	}

	@Test
	public void attachAndDetachAnotherDatabase() throws Exception {
		File other = other();
		List<String> rows = otherProfile(other);
		// 7 is PRICE as read through profile 2 and 8 is PRICE + 1 read through the file attached
		// as OTHER; once OTHER is detached the same kind of select on OTHER.PRICES fails with
		// -103.
		String result = run("7 8 -103", rows(rows,
				// a table of the profile attaches its database
				x4(400, "3.0" + ARG + "3" + ARG + "TBL(PRICES)" + FIELD + "COL(PRICE)" + FIELD + "2" + FIELD + FIELD + FIELD + "TVAR(1)" + ARG + "" + ARG + "0" + ARG + "1"),
				x4(420, "DBPRF(2)" + ARG + "" + ARG + ""),
				// attached again by its file
				x4(419, "" + ARG + "\"OTHER\"" + ARG + "\"" + other.getPath() + "\"" + ARG + "" + ARG + ""),
				x4(401, "DBPRF(1)" + ARG + "\"Select PRICE + 1 From OTHER.PRICES\"" + ARG + "TVAR(2)" + ARG + "0" + ARG + ""),
				x4(420, "" + ARG + "\"OTHER\"" + ARG + ""),
				x4(401, "DBPRF(1)" + ARG + "\"Select PRICE From OTHER.PRICES\"" + ARG + "TVAR(3)" + ARG + "0" + ARG + ""),
				set("CTRL(1)", "TVAR(1)" + PLUS + "\" \"" + PLUS + "TVAR(2)" + PLUS + "\" \"" + PLUS + "ERRORCODE")));
		assertEquals("7 8 -103", result);
	}

	@Test
	public void backupAndRestore() throws Exception {
		File backup = new File(RuntimeEnvironment.getApplication().getFilesDir(), "OTHER.bak");
		// The restore undoes the update that set PRICE to 0, so TVAR(1) reads 7; after profile 2
		// is detached the second backup fails with -103.
		String result = run("7 -103", rows(otherProfile(other()),
				x4(419, "DBPRF(2)" + ARG + "" + ARG + "" + ARG + "" + ARG + ""),
				x4(421, "1" + ARG + "DBPRF(2)" + ARG + "\"" + backup.getPath() + "\"" + ARG + ""),
				x4(401, "DBPRF(1)" + ARG + "\"Update OTHER.PRICES Set PRICE = 0\"" + ARG + "" + ARG + "1" + ARG + ""),
				x4(422, "1" + ARG + "DBPRF(2)" + ARG + "\"" + backup.getPath() + "\"" + ARG + ""),
				x4(401, "DBPRF(1)" + ARG + "\"Select PRICE From OTHER.PRICES\"" + ARG + "TVAR(1)" + ARG + "0" + ARG + ""),
				// a database not attached has no file to back up
				x4(420, "DBPRF(2)" + ARG + "" + ARG + ""),
				x4(421, "1" + ARG + "DBPRF(2)" + ARG + "\"" + backup.getPath() + "\"" + ARG + ""),
				set("CTRL(1)", "TVAR(1)" + PLUS + "\" \"" + PLUS + "ERRORCODE")));
		assertEquals("7 -103", result);
	}

	@Test
	public void exportAndImportFixedWidthText() throws Exception {
		File text = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ITEMS.txt");
		String file = "\"" + text.getPath() + "\"";
		List<String> rows = items("('Y', 'a', 1), ('Y', 'b', 22)");
		// Export pads NAME with spaces to 4 characters and QTY with zeros to 3 digits, so 1
		// becomes 001 and 22 becomes 022; after the delete the import reads both lines back,
		// RECORDCOUNT 2, and the import of the .none file sets -503.
		String result = run("2 -503", rows(rows,
				// NAME in 4 characters, QTY in 3 digits, one record a line
				x4(426, file + ARG + "2" + ARG + "\"Select NAME, QTY From ITEMS Order By NAME\"" + ARG + "DBPRF(1)" + ARG + "" + ARG + "\"<13><10>\"" + ARG + "" + ARG + ""
						+ ARG + "COL(NAME)" + FIELD + "1" + FIELD + "4" + FIELD + "0" + FIELD + "0" + FIELD + "" + ITEM
						+ "COL(QTY)" + FIELD + "2" + FIELD + "3" + FIELD + "0" + FIELD + "0" + FIELD + "" + ARG + "1" + ARG + ""),
				x4(404, "3.0" + ARG + "TBL(ITEMS)" + ARG + "0" + ARG + ""),
				x4(425, file + ARG + "TBL(ITEMS)" + ARG + "" + ARG + "\"<13><10>\"" + ARG + "" + ARG + "" + ARG + "1" + ARG + "1"
						+ ARG + "COL(NAME)" + FIELD + "1" + FIELD + "4" + FIELD + "0" + FIELD + "0" + FIELD + "1" + FIELD + "" + ITEM
						+ "COL(QTY)" + FIELD + "2" + FIELD + "3" + FIELD + "0" + FIELD + "0" + FIELD + "2" + FIELD + "" + ARG + "" + ARG + "0" + ARG + "0"),
				set("TVAR(1)", "RECORDCOUNT"),
				x4(425, "\"" + text.getPath() + ".none\"" + ARG + "TBL(ITEMS)" + ARG + "" + ARG + "\"<13><10>\"" + ARG + "" + ARG + "" + ARG + "1" + ARG + "1"
						+ ARG + "COL(NAME)" + FIELD + "1" + FIELD + "4" + FIELD + "0" + FIELD + "0" + FIELD + "1" + FIELD + "" + ARG + "" + ARG + "0" + ARG + "0"),
				set("CTRL(1)", "TVAR(1)" + PLUS + "\" \"" + PLUS + "ERRORCODE")));
		assertEquals("2 -503", result);
		assertEquals("a   001\r\nb   022\r\n", new String(java.nio.file.Files.readAllBytes(text.toPath()), "UTF-8"));
		// The imported rows carry M_SYN N, and SQLite stores the numeric texts 001 and 022 in the
		// NUMERIC column as 1 and 22.
		assertEquals("N,a,1;N,b,22", query("SELECT M_SYN, NAME, QTY FROM ITEMS ORDER BY NAME"));
	}

	@Test
	public void importedUnquotedColumnIsStoredAsInTheFile() throws Exception {
		File text = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ITEMS.txt");
		java.nio.file.Files.write(text.toPath(), "a   555-1234\r\n".getBytes("UTF-8"));
		// The QTY field is 8 characters wide, the whole of 555-1234; the 4-character NAME field "a
		// " is stored as a.
		String result = run("1 0", rows(items(),
				x4(425, "\"" + text.getPath() + "\"" + ARG + "TBL(ITEMS)" + ARG + "" + ARG + "\"<13><10>\"" + ARG + "" + ARG + "" + ARG + "1" + ARG + "1"
						+ ARG + "COL(NAME)" + FIELD + "1" + FIELD + "4" + FIELD + "0" + FIELD + "0" + FIELD + "1" + FIELD + "" + ITEM
						+ "COL(QTY)" + FIELD + "2" + FIELD + "8" + FIELD + "0" + FIELD + "0" + FIELD + "2" + FIELD + "" + ARG + "" + ARG + "0" + ARG + "0"),
				set("CTRL(1)", "RECORDCOUNT" + PLUS + "\" \"" + PLUS + "ERRORCODE")));
		assertEquals("1 0", result);
		assertEquals("a,555-1234", query("SELECT NAME, QTY FROM ITEMS"));
	}

	@Test
	public void importOfAUtf8FileWhoseFourByteCharacterStartsAtTheLastByteOfARead() throws Exception {
		// After the marker, 1111 records of 9 bytes fill the reader's 10000 bytes but one, where the
		// first byte of the character U+1F600 stands
		File text = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ITEMS.txt");
		String records = "\uFEFF" + "a   001\r\n".repeat(1111) + "\uD83D\uDE00  002\r\nb   003\r\n";
		java.nio.file.Files.write(text.toPath(), records.getBytes("UTF-8"));
		// 1113 is the 1111 a rows plus the emoji row and the b row; the query keeps only QTY > 1,
		// so the a rows with QTY 1 drop out.
		String result = run("1113 0", rows(items(),
				x4(425, "\"" + text.getPath() + "\"" + ARG + "TBL(ITEMS)" + ARG + "" + ARG + "\"<13><10>\"" + ARG + "" + ARG + "" + ARG + "1" + ARG + "1"
						+ ARG + "COL(NAME)" + FIELD + "1" + FIELD + "4" + FIELD + "0" + FIELD + "0" + FIELD + "1" + FIELD + "" + ITEM
						+ "COL(QTY)" + FIELD + "2" + FIELD + "3" + FIELD + "0" + FIELD + "0" + FIELD + "2" + FIELD + "" + ARG + "" + ARG + "0" + ARG + "0"),
				set("CTRL(1)", "RECORDCOUNT" + PLUS + "\" \"" + PLUS + "ERRORCODE")));
		assertEquals("1113 0", result);
		assertEquals("\uD83D\uDE00,2;b,3", query("SELECT NAME, QTY FROM ITEMS WHERE QTY > 1 ORDER BY QTY"));
	}

	@Test
	public void xmlImportExportAndElementNames() throws Exception {
		List<String> rows = items();
		// The expected text holds the exported XML, then "b,c 2" and "a,b 2" from the two element
		// calls, and -1003 from the import of text without items elements.
		String expected = "<item qty=\"5\">x</item><item qty=\"6\">y</item> b,c 2 a,b 2 -1003";
		String items = "\"<items><item name='x' qty='5'/><item name='y' qty='6'/></items>\"";
		String columns = "\"name\"" + FIELD + "1" + FIELD + "1" + FIELD + "COL(NAME)" + FIELD + "0" + FIELD + "" + ITEM
				+ "\"qty\"" + FIELD + "2" + FIELD + "2" + FIELD + "COL(QTY)" + FIELD + "0" + FIELD + "";
		// The rows read from the XML carry M_SYN N, as the final query checks.
		String result = run(expected, rows(rows,
				// the attributes of each items/item element into a row of ITEMS
				x4(312, "0" + ARG + items + ARG + "TBL(ITEMS)" + ARG + "0" + ARG + "\"items\"" + ARG + "\"item\"" + ARG + columns
						+ ARG + "" + ARG + "1" + ARG + "0" + ARG + "0" + ARG + "" + ARG + ""),
				// each row of the query as an element item with the text NAME and the attribute qty
				x4(428, "2" + ARG + "3" + ARG + "TVAR(1)" + ARG + "\"Select NAME, QTY From ITEMS Order By NAME\"" + ARG + "DBPRF(1)" + ARG + "" + ARG + "" + ARG + ""
						+ ARG + "" + ARG + "" + ARG + "1" + FIELD + "\"item\"" + FIELD + "1" + FIELD + "COL_EXPORT(1\u00112011)" + FIELD + "-1" + FIELD + "" + ITEM
						+ "2" + FIELD + "\"qty\"" + FIELD + "2" + FIELD + "COL_EXPORT(1\u00112012)" + FIELD + "-1" + FIELD + "" + ARG + ""),
				x4(522, "\"<b/><c/>\"" + ARG + "0" + ARG + "TVAR(2)" + ARG + "TVAR(3)" + ARG + "\",\""),
				// the root's child elements, with text nodes between them
				x4(517, "\"<r> <a/> <b/> </r>\"" + ARG + "0" + ARG + "TVAR(4)" + ARG + "TVAR(5)" + ARG + "\",\""),
				// no element items in the text
				x4(312, "0" + ARG + "\"<other/>\"" + ARG + "TBL(ITEMS)" + ARG + "0" + ARG + "\"items\"" + ARG + "\"item\"" + ARG + columns
						+ ARG + "" + ARG + "1" + ARG + "0" + ARG + "0" + ARG + "" + ARG + ""),
				set("CTRL(1)", "TVAR(1)" + PLUS + "\" \"" + PLUS + "TVAR(2)" + PLUS + "\" \"" + PLUS + "TVAR(3)" + PLUS + "\" \"" + PLUS + "TVAR(4)" + PLUS + "\" \"" + PLUS + "TVAR(5)" + PLUS + "\" \"" + PLUS + "ERRORCODE")));
		assertEquals(expected, result);
		assertEquals("N,x,5;N,y,6", query("SELECT M_SYN, NAME, QTY FROM ITEMS ORDER BY NAME"));
	}

	@Test
	public void jsonImportExportAndQuery() throws Exception {
		List<String> rows = items();
		// The export writes q as the JSON number 5, not as a string; TVAR(2) is replaced by q of
		// the second item, 6, and asking the array for q sets -2005.
		String expected = "[{\"n\":\"x\",\"q\":5},{\"n\":\"y\",\"q\":6}] 6 -2005";
		String items = "1" + FIELD + "\"n\"" + FIELD + "0" + FIELD + "1" + FIELD + "1" + FIELD + "COL(NAME)" + FIELD + "0" + FIELD + "" + ITEM
				+ "1" + FIELD + "\"q\"" + FIELD + "0" + FIELD + "2" + FIELD + "2" + FIELD + "COL(QTY)" + FIELD + "0" + FIELD + "";
		String result = run(expected, rows(rows,
				// each object {n, q} of the array into a row of ITEMS
				x4(306, "0" + ARG + "\"[{\"n\": \"x\", \"q\": 5}, {\"n\": \"y\", \"q\": 6}]\"" + ARG + "TBL(ITEMS)" + ARG + "" + ARG + "" + ARG + "" + ARG + "1" + ARG + "0" + ARG + "0"
						+ ARG + items + ARG + ""),
				// the rows of the query as an array of objects {n, q}
				x4(427, "2" + ARG + "3" + ARG + "TVAR(1)" + ARG + "\"Select NAME, QTY From ITEMS Order By NAME\"" + ARG + "DBPRF(1)" + ARG + "" + ARG + "" + ARG + "1" + ARG + ""
						+ ARG + "1" + FIELD + "\"n\"" + FIELD + "1" + FIELD + "COL_EXPORT(1\u00112011)" + FIELD + "-1" + FIELD + "" + FIELD + "1" + ITEM
						+ "1" + FIELD + "\"q\"" + FIELD + "2" + FIELD + "COL_EXPORT(1\u00112012)" + FIELD + "-1" + FIELD + "" + FIELD + "2" + ARG + ""),
				// q of the second item
				x4(525, "TVAR(1)" + ARG + "2" + ARG + "TVAR(2)" + ARG + "TVAR(3)"),
				x4(523, "TVAR(2)" + ARG + "\"q\"" + ARG + "0" + ARG + "TVAR(2)" + ARG + "TVAR(3)"),
				// an array has no named items
				x4(523, "TVAR(1)" + ARG + "\"q\"" + ARG + "0" + ARG + "TVAR(4)" + ARG + "TVAR(3)"),
				set("CTRL(1)", "TVAR(1)" + PLUS + "\" \"" + PLUS + "TVAR(2)" + PLUS + "\" \"" + PLUS + "ERRORCODE")));
		assertEquals(expected, result);
		assertEquals("N,x,5;N,y,6", query("SELECT M_SYN, NAME, QTY FROM ITEMS ORDER BY NAME"));
	}

	@Test
	public void jsonValueOfANumberColumnIsStoredAsInTheJson() throws Exception {
		String items = "1" + FIELD + "\"n\"" + FIELD + "0" + FIELD + "1" + FIELD + "1" + FIELD + "COL(NAME)" + FIELD + "0" + FIELD + "" + ITEM
				+ "1" + FIELD + "\"q\"" + FIELD + "0" + FIELD + "2" + FIELD + "2" + FIELD + "COL(QTY)" + FIELD + "0" + FIELD + "";
		// The JSON string "555-1234" is not a well-formed number, so the NUMERIC column keeps it
		// as text.
		String result = run("0", rows(items(),
				x4(306, "0" + ARG + "\"[{\"n\": \"x\", \"q\": \"555-1234\"}]\"" + ARG + "TBL(ITEMS)" + ARG + "" + ARG + "" + ARG + "" + ARG + "1" + ARG + "0" + ARG + "0"
						+ ARG + items + ARG + ""),
				set("CTRL(1)", "ERRORCODE")));
		assertEquals("0", result);
		assertEquals("x,555-1234", query("SELECT NAME, QTY FROM ITEMS"));
	}

	@Test
	public void composeAndSplitRecords() throws Exception {
		// GTIN 01 (14 digits), price 392 with 2 decimals (variable: a separator follows), lot 10
		String expected = "010950123456789039221250\u001d10LOT7 09501234567890 12.50 LOT7";
		String result = run(expected, Arrays.asList(
				x4(310, "01" + FIELD + "\"9501234567890\"" + FIELD + "14" + ITEM + "3922" + FIELD + "\"1250\"" + FIELD + "0" + ITEM
						+ "10" + FIELD + "\"LOT7\"" + FIELD + "0" + ARG + "TVAR(1)" + ARG + "29"),
				x4(309, "TVAR(1)" + ARG + "TVAR(2)" + FIELD + "01" + ITEM + "TVAR(3)" + FIELD + "392" + ITEM + "TVAR(4)" + FIELD + "10" + ARG + "29"),
				set("CTRL(1)", "TVAR(1)" + PLUS + "\" \"" + PLUS + "TVAR(2)" + PLUS + "\" \"" + PLUS + "TVAR(3)" + PLUS + "\" \"" + PLUS + "TVAR(4)")));
		assertEquals(expected, result);
	}

	@Test
	public void configurationInTheProjectAndTerminalDatabases() throws Exception {
		List<String> rows = new ArrayList<String>(Arrays.asList(SOURCES));
		rows.add("CREATE TABLE MFSYN (SYNNUM INT, SYNDSC NTEXT, SYNPRT INT, SYNBDR SMALLINT, SYNPAR SMALLINT, SYNDTB SMALLINT, SYNSTB SMALLINT, SYNTMO INT, SYNTNT INT, SYNTMW INT, SYNNOM NTEXT, SYNSRV NTEXT, SYNTEL NTEXT, SYNUSR NTEXT, SYNPWD NTEXT, SYNMPW NTEXT, SYNCMG INT, SYNENC INT)");
		rows.add("INSERT INTO MFSYN (SYNNUM, SYNDSC, SYNSRV) VALUES (1, 'Office', 'old')");
		// Language 2 names the label CTRL(1) of form 1
		rows.add("CREATE TABLE MFLBL (LBLIDL NTEXT, LBLIDJ NTEXT, LBLIDC NTEXT, LBLPLN NTEXT, LBLPTD NTEXT, LBLPGR NTEXT, LBLVAL NTEXT, LBLFLD NTEXT)");
		rows.add("INSERT INTO MFLBL VALUES ('2', '1', '1', '-1', '0', '0', 'Nome', 'PGDTXT')");
		rows.add("CREATE TABLE MFPRT (PRTNUM INT, PRTNOM NTEXT, PRTPRT NTEXT, PRTCTP INT, PRTCOM INT, PRTBDR INT, PRTDTB INT, PRTSTB INT, PRTPAR INT, PRTTMW INT, PRTSRV NTEXT, PRTMIS INT, PRTACL NTEXT)");
		rows.add("INSERT INTO MFPRT (PRTNUM, PRTNOM, PRTBDR) VALUES (1, 'Labels', 4800)");
		// Each value read back differs from the seeded one (server old, baud 4800), so the text
		// shows both the write and the read.
		String expected = "EUR localhost LOCALDB 2 42 9600 -404";
		String result = run(expected, rows(rows,
				x4(305, "CURRENCY_SYMBOL" + ARG + "\"EUR\""),
				x4(429, "CURRENCY_SYMBOL" + ARG + "TVAR(1)" + ARG + ""),
				// field 6 of MFSYN row 1 is the server
				x4(430, "SYN(1)" + ARG + "6" + ARG + "\"localhost\"" + ARG + ""),
				x4(431, "SYN(1)" + ARG + "6" + ARG + "TVAR(2)" + ARG + ""),
				// field 4 of MFODB row 1 is the database name
				x4(423, "DBPRF(1)" + ARG + "4" + ARG + "\"LOCALDB\"" + ARG + ""),
				x4(424, "DBPRF(1)" + ARG + "4" + ARG + "TVAR(3)" + ARG + ""),
				x4(314, "2"),
				x4(313, "TVAR(4)"),
				x4(315, "42"),
				x4(316, "TVAR(5)"),
				// field 2 of MFPRT row 1 is the baud rate
				x4(601, "PRT(1)" + ARG + "2" + ARG + "9600" + ARG + ""),
				x4(602, "PRT(1)" + ARG + "2" + ARG + "TVAR(6)" + ARG + ""),
				// no MFSYN row 9
				x4(430, "SYN(9)" + ARG + "6" + ARG + "\"x\"" + ARG + ""),
				set("CTRL(1)", "TVAR(1)" + PLUS + "\" \"" + PLUS + "TVAR(2)" + PLUS + "\" \"" + PLUS + "TVAR(3)" + PLUS + "\" \"" + PLUS + "TVAR(4)"
						+ PLUS + "\" \"" + PLUS + "TVAR(5)" + PLUS + "\" \"" + PLUS + "TVAR(6)" + PLUS + "\" \"" + PLUS + "ERRORCODE")));
		assertEquals(expected, result);
	}

	@Test
	public void barChartOfATable() throws Exception {
		List<String> rows = items("('Y', 'a', 1), ('Y', 'b', 2)");
		// CTRL(4): a bar chart (PGDSTP 2) titled Stock of the rows of ITEMS (PGDTOS 2): NAME and its QTY
		rows.add("INSERT INTO MFPGD (PGDIDJ, PGDPID, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFNT, PGDFNS, PGDFNC, PGDBCR, PGDFOR, PGDPLN, PGDNOM, PGDSTP, PGDTOS, PGDCTB, PGDCCL, PGDSFD, PGDTXT)"
				+ " VALUES ('1', '0', '4', '12', '20', '300', '440', '300', '1', '1', 'Arial', '20', '000000000', '255255255', '4', '0', 'CHART1', '2', '2', 'ITEMS', 'NAME', 'QTY', 'Stock')");
		// 104 with 1 loads the data controls again
		String result = run("Stock", rows(rows, x4(104, "1" + ARG + "0" + ARG + "0"), set("CTRL(1)", "CTRL(4)")));
		assertEquals("Stock", result);
		// The chart lives in the form on top of StartDriver.stack, which is already shown once the
		// label reads Stock.
		XYPlot chart = find(StartDriver.stack.peek().getWindow().getDecorView(), XYPlot.class);
		XYSeries bars = chart.getSeriesSet().iterator().next();
		assertEquals(2, bars.size());
		// Index 0 and 1 follow the table rows: labels a and b from NAME, values 1.0 and 2.0 from
		// QTY.
		assertEquals("a 1.0 b 2.0", chart.getDomainValueFormat().format(0) + " " + bars.getY(0) + " " + chart.getDomainValueFormat().format(1) + " " + bars.getY(1));
	}
}
