package com.JOINRF.CODQTD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.milerel.kclientlibv40.CDadosCarregados;
import com.milerel.kclientlibv40.CSincronizarDlg;
import com.milerel.kclientlibv40.CMyFormDlg;
import com.milerel.kclientlibv40.MyGcmListenerService;
import com.milerel.kclientlibv40.RegistrationIntentService;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import pcserver.PcServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The server-backed jobs (action codes 800 and up, and the remote data source), each driven from
 * the start by the sample form's X4 rows against a server that the test runs on loopback, pointed
 * at by the job's own settings (MFSYN, MFODB, the action's parameters). The rows write what the
 * job gave into the label CTRL(1).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ServerJobsTest extends Scripts {

	static final String BAR = PLUS + "\"|\"" + PLUS;

	/** Idles the main looper until the label shows the text, for up to 30 s. */
	static String waitForLabel(Activity form, String expected) throws InterruptedException {
		return waitForLabelMatching(form, Pattern.quote(expected));
	}

	/** Idles the main looper until the whole label matches the regular expression, for up to 30 s. */
	static String waitForLabelMatching(Activity form, String regex) throws InterruptedException {
		TextView label = (TextView) form.findViewById(0);
		for (int i = 0; i < 1500 && !label.getText().toString().matches(regex); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return label.getText().toString();
	}

	// The session key of the PC server, and the key of stored values that KClient.ini gives
	static final String KEY = "pa55word", USER = "Kiosk-7";

	/** The PC server stand-in (stubs/pcserver) on a new folder, keyed by KEY. */
	static PcServer pcServer() throws Exception {
		StartDriver.iniLines = "UserName=" + USER + "\r\n";
		return new PcServer(0, new File(RuntimeEnvironment.getApplication().getFilesDir(), "pc"), KEY).start();
	}

	/** The MFSYN row SYN(1) that points at the server, with the session key stored and SYNENC. */
	static String mfsyn(PcServer server, int encrypted) throws Exception {
		return "INSERT INTO MFSYN (SYNNUM, SYNDSC, SYNTIP, SYNPRT, SYNSRV, SYNTMO, SYNTNT, SYNTMW, SYNMPW, SYNENC) VALUES (1, 'PC', 3, "
				+ server.port() + ", '127.0.0.1', 5, 0, 0, '" + stored(KEY, USER) + "', " + encrypted + ")";
	}

	// The data source profile DBPRF(1) on SYN(1): the PC's database SALES as the user clerk
	static final String MFODB = "CREATE TABLE MFODB (ODBIDP INT, ODBTYP INT, ODBODB NTEXT, ODBDBN NTEXT, ODBOUS NTEXT, ODBOPW NTEXT, ODBOLP NTEXT, ODBPRT NTEXT, ODBCST NTEXT, ODBNUM INT, ODBLTM NTEXT, ODBRTM NTEXT, ODBUAQ NTEXT, ODBNLO NTEXT, ODBPRF NTEXT, ODBPTH NTEXT)",
			DBPRF1 = "INSERT INTO MFODB VALUES (1, 1, 'SALES', 'sales', 'clerk', '', '', '', '', 1, '0', '0', '1', '0', '', '')";

	/** Action 401 on DBPRF(1): the SQL, into the targets. */
	static String sql(String sql, String targets) {
		return x4(401, "DBPRF(1)" + ARG + "\"" + sql + "\"" + ARG + targets + ARG + "0" + ARG + "");
	}

	@After
	public void plainIni() {
		StartDriver.iniLines = "";
	}

	@Test
	public void remoteDataSourcesRunTheirSqlAndProceduresOnThePc() throws Exception {
		try (PcServer server = pcServer()) {
			String[] rows = {
					Loopback.MFSYN, mfsyn(server, 0), MFODB, DBPRF1,
					"CREATE TABLE MFSPH (SPHIDS INT, SPHIDP INT, SPHNOM NTEXT)",
					"INSERT INTO MFSPH VALUES (1, 1, 'PRICE')",
					sql("Create Table CUSTOMERS (NAME Varchar(20), CITY Varchar(20))", ""),
					sql("Insert Into CUSTOMERS Values ('Ann', 'Porto'), ('Bob', 'Braga')", ""),
					set("TVAR(4)", "RECORDCOUNT"),
					sql("Select NAME, CITY From CUSTOMERS Where CITY = 'Braga'", "TVAR(1)" + ITEM + "TVAR(2)"),
					// A procedure that the database holds: SPRC(1) of the same profile, with a text and a number
					sql("Create Alias PRICE As $$String price(String code, int n) { return code + '*' + n; }$$", ""),
					x4(402, "SPRC(1)" + ARG + "" + ARG + "1" + FIELD + "" + FIELD + "\"A-7\"" + ITEM + "2" + FIELD + "" + FIELD + "2" + ARG
							+ "1" + FIELD + "" + FIELD + "TVAR(3)" + ARG + "0" + ARG + "0" + ARG + "0" + ARG + ""),
					sql("Select X From NOPE", ""),
					set("CTRL(1)", "TVAR(1)" + BAR + "TVAR(2)" + BAR + "TVAR(4)" + BAR + "TVAR(3)" + BAR + "ERRORCODE" + BAR + "ERRORMSG")};
			Activity form = StartDriver.startProject(SAMPLE, rows);
			// The database's own message of the failed query
			String expected = Pattern.quote("Bob|Braga|2|A-7*2|-202|") + "(?s).*" + Pattern.quote("Table \"NOPE\" not found") + ".*";
			String label = waitForLabelMatching(form, expected);
			assertTrue(label, label.matches(expected));
		}
	}

	@Test
	public void programsRunListAndStopOnThePc() throws Exception {
		try (PcServer server = pcServer()) {
			// A program of the PC under a name of its own
			String name = "report" + System.nanoTime() % 100000;
			File program = new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), "pc"), name);
			Files.copy(new File("/bin/sleep").toPath(), program.toPath());
			program.setExecutable(true);
			String[] rows = {
					Loopback.MFSYN, mfsyn(server, 0),
					// Started with its output returned, then started and left running
					x4(807, "SYN(1)" + ARG + "\"echo\"" + ARG + "\"report done\"" + ARG + "1" + ARG + "0" + ARG + "TVAR(1)" + ARG + ""),
					x4(807, "SYN(1)" + ARG + "\"" + program.getPath() + "\"" + ARG + "\"30\"" + ARG + "0" + ARG + "0" + ARG + "" + ARG + ""),
					x4(808, "SYN(1)" + ARG + "\"" + name.substring(0, 8) + "*\"" + ARG + "TVAR(2)" + ARG + ""),
					x4(809, "SYN(1)" + ARG + "\"" + name + "\"" + ARG + "0" + ARG + ""),
					set("TVAR(3)", "ERRORCODE"),
					x4(808, "SYN(1)" + ARG + "\"" + name + "\"" + ARG + "TVAR(4)" + ARG + ""),
					// A shell command: verb, file, parameters, folder
					x4(810, "SYN(1)" + ARG + "\"open\"" + ARG + "\"touch\"" + ARG + "\"done.txt\"" + ARG + "\"\"" + ARG + ""),
					// A program run and waited for up to 5 s
					x4(806, "SYN(1)" + ARG + "\"touch\"" + ARG + "\"made.txt\"" + ARG + "5" + ARG + "0" + ARG + ""),
					set("TVAR(5)", "ERRORCODE"),
					x4(809, "SYN(1)" + ARG + "\"" + name + "\"" + ARG + "0" + ARG + ""),
					set("CTRL(1)", "TVAR(1)" + BAR + "TVAR(2)" + BAR + "TVAR(3)" + BAR + "TVAR(4)" + BAR + "TVAR(5)" + BAR + "ERRORCODE" + BAR + "ERRORMSG")};
			Activity form = StartDriver.startProject(SAMPLE, rows);
			String expected = "report done\n|" + name + "|0||0|-206|-4:Error terminating application!\r\n" + name + " is not running";
			assertEquals(expected, waitForLabel(form, expected));
			File done = new File(program.getParentFile(), "done.txt");
			for (int i = 0; i < 500 && !done.exists(); i++)
				Thread.sleep(20);
			assertTrue(done.exists() && new File(program.getParentFile(), "made.txt").exists());
		}
	}

	@Test
	public void theServerTimeIsSplitIntoDateAndTime() throws Exception {
		try (PcServer server = pcServer()) {
			String[] rows = {
					Loopback.MFSYN, mfsyn(server, 0),
					x4(432, "SYN(1)" + ARG + "TVAR(1)" + ARG + "TVAR(2)" + ARG + ""),
					set("CTRL(1)", "TVAR(1)" + BAR + "TVAR(2)")};
			Activity form = StartDriver.startProject(SAMPLE, rows);
			String label = waitForLabelMatching(form, "[0-9]{8}\\|[0-9]{6}");
			// This machine's date and time
			long seconds = Duration.between(LocalDateTime.parse(label, DateTimeFormatter.ofPattern("yyyyMMdd|HHmmss")), LocalDateTime.now()).getSeconds();
			assertTrue(label, seconds >= 0 && seconds < 60);
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aReportIsPrintedOnThePc() throws Exception {
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		Bitmap image = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.BLUE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, png);
		byte[] logo = png.toByteArray();
		Files.write(new File(files, "logo.png").toPath(), logo);
		Files.write(new File(files, "ORDER.RPT").toPath(), ("<PP 80 40 0 0 0 0><CT L 2 2 70>Order 7</CT><IM 2 10 20 10 0>"
				+ new File(files, "logo.png").getPath() + "</IM><EF>").getBytes(StandardCharsets.UTF_8));
		try (PcServer server = pcServer()) {
			String[] rows = {
					Loopback.MFSYN, mfsyn(server, 0),
					x4(800, "SYN(1)" + ARG + "\"ORDER.RPT\"" + ARG + "\"Order 7\"" + ARG + "" + ARG + ""),
					set("CTRL(1)", "\"printed \"" + PLUS + "ERRORCODE")};
			Activity form = StartDriver.startProject(SAMPLE, rows);
			assertEquals("printed 0", waitForLabel(form, "printed 0"));
			File pc = new File(files, "pc");
			assertEquals(Arrays.asList("START\tOrder 7", "TEXT\t20\t20\t720\t55\t32\tOrder 7", "IMAGE\tlogo.png\t20\t100\t200\t100", "END"),
					Files.readAllLines(new File(pc, "Order_7.txt").toPath()));
			assertTrue(Arrays.equals(logo, Files.readAllBytes(new File(pc, "logo.png").toPath())));
		}
	}

	@Test
	public void anEncryptedSessionRunsItsQueryOnThePc() throws Exception {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream out = System.out;
		try (PcServer server = pcServer()) {
			System.setOut(new PrintStream(log, true));
			String[] rows = {
					Loopback.MFSYN, mfsyn(server, 1), MFODB, DBPRF1,
					sql("Select Upper('porto'), 6 * 7", "TVAR(1)" + ITEM + "TVAR(2)"),
					set("CTRL(1)", "TVAR(1)" + BAR + "TVAR(2)" + BAR + "ERRORCODE")};
			Activity form = StartDriver.startProject(SAMPLE, rows);
			assertEquals("PORTO|42|0", waitForLabel(form, "PORTO|42|0"));
		} finally {
			System.setOut(out);
		}
		// The server identified the client in encrypted mode
		assertTrue(log.toString(), log.toString().contains(", encrypted)"));
	}

	/** A job's SYN(1), its arguments and its cancel flag 1 (no progress dialog). */
	static String syn(String... arguments) {
		return "SYN(1)" + ARG + String.join(ARG, arguments) + ARG + "1" + ARG + "";
	}

	@Test
	public void aSynchronizationSendsTheChangedRecordsAndIntegratesTheServersFile() throws Exception {
		File pc = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pc");
		try (PcServer server = pcServer()) {
			// The file that the PC holds for terminal 1: the record b of ITEMS
			new File(pc, "1/ToPDA").mkdirs();
			Files.write(new File(pc, "1/ToPDA/SAMPLE.KDF").toPath(), "\u0002A\bITEMS\bb\b2\u0003\r\n".getBytes(StandardCharsets.UTF_8));
			List<String> rows = DataJobsTest.items("('N', 'a', 1)");
			rows.addAll(Arrays.asList("UPDATE MFTBC SET TBCTPC = '1', TBCTPD = '1'", Loopback.MFSYN, mfsyn(server, 0),
					x4(801, "1" + ARG + "SYN(1)" + ARG + "1" + ARG + "ITEMS" + FIELD + "ITEMS" + ARG + "" + ARG + "" + ARG + "\"\""),
					set("CTRL(1)", "\"synchronized \"" + PLUS + "ERRORCODE")));
			Activity form = StartDriver.startProject(SAMPLE, rows.toArray(new String[0]));
			assertEquals("synchronized 0", waitForLabel(form, "synchronized 0"));
			assertEquals("a,1,Y;b,2,Y", DataJobsTest.query("Select NAME, QTY, M_SYN From ITEMS Order By NAME"));
			String sent = new String(Files.readAllBytes(new File(pc, "1/ToPC/SAMPLE.KDF").toPath()), StandardCharsets.UTF_8);
			assertTrue(sent, sent.contains("\u0002A\bITEMS\ba\b1\u0003"));
			assertEquals(Arrays.asList(), Arrays.asList(new File(pc, "1/ToPDA").list()));
		}
	}

	@Test
	public void aFileIsSentListedCheckedAndReadBackAndAnotherFetched() throws Exception {
		File files = RuntimeEnvironment.getApplication().getFilesDir(), pc = new File(files, "pc");
		Files.write(new File(files, "order.txt").toPath(), "Order 7\r\n2 boxes".getBytes(StandardCharsets.UTF_8));
		try (PcServer server = pcServer()) {
			Files.write(new File(pc, "price.txt").toPath(), "9.90".getBytes(StandardCharsets.UTF_8));
			String order = "\"" + new File(files, "order.txt").getPath() + "\"";
			String[] rows = {
					Loopback.MFSYN, mfsyn(server, 0),
					// Into the server's folder out, then again without overwriting
					x4(811, syn(order, "\"out\\\"", "0", "0")),
					x4(811, syn(order, "\"out\\\"", "0", "0")),
					set("TVAR(1)", "ERRORCODE"),
					x4(813, "SYN(1)" + ARG + "\"out\\*.TXT\"" + ARG + "1" + ARG + "TVAR(2)" + ARG + "TVAR(3)" + ARG + "\";\"" + ARG + "1" + ARG + ""),
					x4(814, "SYN(1)" + ARG + "TVAR(4)" + ARG + "1" + ARG + ""),
					x4(815, "SYN(1)" + ARG + "TVAR(5)" + ARG + "TVAR(6)" + ARG + "TVAR(7)" + ARG + "TVAR(8)" + ARG + "\"|\"" + ARG + "1" + ARG + ""),
					x4(812, syn("\"\\price.txt\"", "\"" + new File(files, "price.txt").getPath() + "\"", "0", "0")),
					set("CTRL(1)", "TVAR(1)" + BAR + "TVAR(2)" + BAR + "TVAR(3)" + BAR + "TVAR(4)" + BAR + "TVAR(5)" + BAR + "TVAR(6)" + BAR + "TVAR(7)" + BAR + "TVAR(8)" + BAR + "ERRORCODE")};
			Activity form = StartDriver.startProject(SAMPLE, rows);
			String expected = Pattern.quote("-19|order.txt|1|1|" + new File(pc, "out/order.txt").getCanonicalPath() + "|Order 7|2 boxes|16|") + "[0-9]+\\|0";
			String label = waitForLabelMatching(form, expected);
			assertTrue(label, label.matches(expected));
			assertEquals("9.90", new String(Files.readAllBytes(new File(files, "price.txt").toPath()), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void serverRecordsAreWrittenReadCountedAndQueried() throws Exception {
		try (PcServer server = pcServer()) {
			String customers = stored("\"CUSTOMERS\"", USER), empty = String.join(ARG, new String[15]).replace("null", "");
			String[] rows = {
					Loopback.MFSYN, mfsyn(server, 0),
					x4(802, "SYN(1)" + ARG + stored("\"Create Table CUSTOMERS (ID Varchar(9), NAME Varchar(20), CITY Varchar(20))\"", USER) + ARG + ARG + ARG + ARG),
					// The records of the keys 7 and 8, then 7's city alone
					x4(804, "SYN(1)" + ARG + customers + ARG + "\"7\"" + ARG + "\"Ann\"" + ARG + "\"Porto\"" + ARG + empty + ARG),
					x4(804, "SYN(1)" + ARG + customers + ARG + "\"8\"" + ARG + "\"Bob\"" + ARG + "\"Braga\"" + ARG + empty + ARG),
					x4(804, "SYN(1)" + ARG + customers + ARG + "\"7\"" + ARG + ARG + "\"Lisboa\"" + ARG + empty + ARG),
					x4(803, "SYN(1)" + ARG + customers + ARG + "\"7\"" + ARG + "TVAR(1)" + ARG + "TVAR(2)" + ARG + empty + ARG),
					x4(805, "SYN(1)" + ARG + customers + ARG + "\"CITY\"" + ARG + ARG + "\"Braga\"" + ARG + "TVAR(3)" + ARG),
					x4(802, "SYN(1)" + ARG + stored("\"Select NAME From CUSTOMERS Order By ID\"", USER) + ARG + "TVAR(4)" + ARG + "TVAR(5)" + ARG + "\";\"" + ARG),
					set("CTRL(1)", "TVAR(1)" + BAR + "TVAR(2)" + BAR + "TVAR(3)" + BAR + "TVAR(4)" + BAR + "TVAR(5)" + BAR + "ERRORCODE")};
			Activity form = StartDriver.startProject(SAMPLE, rows);
			assertEquals("Ann|Lisboa|1|Ann;Bob|2|0", waitForLabel(form, "Ann|Lisboa|1|Ann;Bob|2|0"));
		}
	}

	@Test
	public void aNewerProjectVersionOnTheServerIsDownloadedAndInstalled() throws Exception {
		// The server holds version 2.0, whose label says so
		theServersVersionIsInstalled("2.0", "INSERT INTO MFTER (TERPAR, TERVAL) VALUES ('PRJ_VERSION', '2.0')",
				"INSERT INTO MFTER (TERPAR, TERVAL) VALUES ('PRJ_VERSION', '1.10')");
	}

	@Test
	public void aServerVersionWithMoreComponentsIsNewer() throws Exception {
		// The server holds version 1.2.1, the device 1.2
		theServersVersionIsInstalled("1.2.1", "UPDATE MFTER SET TERVAL = '1.2.1' WHERE TERPAR = 'PRJ_VERSION'",
				"UPDATE MFTER SET TERVAL = '1.2' WHERE TERPAR = 'PRJ_VERSION'");
	}

	private void theServersVersionIsInstalled(String version, String serverRow, String deviceRow) throws Exception {
		File files = RuntimeEnvironment.getApplication().getFilesDir(), pc = new File(files, "pc");
		try (PcServer server = pcServer()) {
			List<String> update = new ArrayList<String>(Arrays.asList(DataJobsTest.SOURCES));
			update.addAll(Arrays.asList(KClientDlgTest.MFIND, "UPDATE MFPGD SET PGDTXT = 'Version " + version + "' WHERE PGDIDC = '1'", "DELETE FROM MFACT", serverRow));
			StartDriver.pack(SAMPLE, "SAMPLE", update.toArray(new String[0]));
			Files.move(new File(files, "ToPDA/SAMPLE.KZP").toPath(), new File(pc, "SAMPLE.KZP").toPath());
			Files.write(new File(pc, "SAMPLE.KPV").toPath(), version.getBytes(StandardCharsets.UTF_8));
			StartDriver.startProject(SAMPLE, Loopback.MFSYN, mfsyn(server, 0), deviceRow,
					x4(14, "1" + ARG + "SYN(1)" + ARG + "0" + ARG + "1" + ARG + "" + ARG + "2" + ARG + "2" + ARG + "" + ARG + ""));
			Activity form = StartDriver.settle();
			for (int i = 0; i < 1500 && !(form instanceof CMyFormDlg && ("Version " + version).equals(((TextView) form.findViewById(0)).getText().toString())); i++) {
				Thread.sleep(20);
				form = StartDriver.settle();
			}
			assertEquals("Version " + version, ((TextView) form.findViewById(0)).getText().toString());
		}
	}

	@Test
	public void aProjectMissingOnTheDeviceIsDownloadedFromThePcServerAndStarts() throws Exception {
		File files = RuntimeEnvironment.getApplication().getFilesDir(), pc = new File(files, "pc");
		try (PcServer server = pcServer()) {
			// The PC holds for terminal 1 the project SHOP, which has the local table ITEMS
			List<String> shop = new ArrayList<String>(Arrays.asList(DataJobsTest.SOURCES));
			shop.add(KClientDlgTest.MFIND);
			StartDriver.pack(SAMPLE, "SHOP", shop.toArray(new String[0]));
			new File(pc, "1/ToPDA").mkdirs();
			Files.move(new File(files, "ToPDA/SHOP.KZP").toPath(), new File(pc, "1/ToPDA/SHOP.KZP").toPath());
			// The first start makes the terminal database; with no server the error stays until Back
			// ends the app. Then the terminal's first MFSYN row points at the PC.
			Activity error = StartDriver.start("SHOP");
			assertTrue(error instanceof CSincronizarDlg && !error.isFinishing());
			error.onBackPressed();
			assertTrue(StartDriver.settle().isFinishing());
			CDadosCarregados.terminalDatabase.close();
			SQLiteDatabase terminal = SQLiteDatabase.openDatabase(new File(files, "Kalipso.KDB").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
			terminal.execSQL(mfsyn(server, 0));
			terminal.close();
			Activity form = StartDriver.start("SHOP");
			assertEquals("Hello SHOP", waitForLabel(form, "Hello SHOP"));
			SQLiteDatabase data = SQLiteDatabase.openDatabase(new File(files, "SHOP.KDT").getPath(), null, SQLiteDatabase.OPEN_READONLY);
			Cursor columns = data.rawQuery("Select name From pragma_table_info('ITEMS')", null);
			assertEquals(3, columns.getCount());
			columns.close();
			data.close();
			assertTrue(new File(pc, "1/ToPC/project.sinc").exists());
		}
	}

	/** An HTTP server on loopback that answers every request with the given status and body. */
	static HttpServer httpServer(final int status, final String answer, final List<String> requests) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			Headers headers = exchange.getRequestHeaders();
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + headers.getFirst("Authorization") + " "
					+ headers.getFirst("Content-Type") + " " + headers.getFirst("Accept") + " " + headers.getFirst("SOAPAction") + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("X-Id", "7");
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	@Test
	public void anHttpRequestSendsItsBodyAndReadsTheAnswer() throws Exception {
		List<String> requests = new ArrayList<String>();
		HttpServer ok = httpServer(201, "got café", requests);
		HttpServer missing = httpServer(404, "", requests);
		try {
			String[] rows = {
					x4(816, "\"http://127.0.0.1/\"" + ARG + "\"/items/1\"" + ARG + ok.getAddress().getPort() + ARG + "1" + ARG + "\"clerk\"" + ARG + ""
							+ ARG + "2" + ARG + "\"Content-Type: text/plain\"" + ARG + "\"café\"" + ARG + "TVAR(1)" + ARG + "" + ARG + "0"
							+ ARG + "TVAR(2)" + ARG + "TVAR(3)" + ARG + "TVAR(4)" + ARG + "1" + ARG + "0" + ARG + "0" + ARG + ""),
					set("TVAR(5)", "TVAR(1)" + BAR + "TVAR(3)" + BAR + "TVAR(4)" + BAR + "ERRORCODE"),
					// A status outside 2xx is an error when the request asks so
					x4(816, "\"127.0.0.1\"" + ARG + "\"gone\"" + ARG + missing.getAddress().getPort() + ARG + "1" + ARG + "" + ARG + ""
							+ ARG + "1" + ARG + "" + ARG + "" + ARG + "TVAR(1)" + ARG + "" + ARG + "0"
							+ ARG + "TVAR(2)" + ARG + "TVAR(3)" + ARG + "TVAR(4)" + ARG + "1" + ARG + "0" + ARG + "0" + ARG + ""),
					set("CTRL(1)", "TVAR(5)" + BAR + "TVAR(3)" + BAR + "ERRORCODE")};
			Activity form = StartDriver.startProject(SAMPLE, rows);
			String expected = "got café|201|Created|0|404|-1904";
			assertEquals(expected, waitForLabel(form, expected));
			assertEquals(Arrays.asList("POST /items/1 Basic Y2xlcms6 text/plain */* null café", "GET /gone null null */* null "), requests);
		} finally {
			ok.stop(0);
			missing.stop(0);
		}
	}

	@Test
	public void anHttpRequestIsRelayedThroughThePcServer() throws Exception {
		List<String> requests = new ArrayList<String>();
		HttpServer http = httpServer(201, "got café", requests);
		try (PcServer server = pcServer()) {
			String[] rows = {
					Loopback.MFSYN, mfsyn(server, 1),
					x4(816, "\"http://127.0.0.1/\"" + ARG + "\"/items/1\"" + ARG + http.getAddress().getPort() + ARG + "1" + ARG + "\"clerk\"" + ARG + ""
							+ ARG + "3" + ARG + "\"Content-Type: text/plain\"" + ARG + "\"café\"" + ARG + "TVAR(1)" + ARG + "SYN(1)" + ARG + "1"
							+ ARG + "TVAR(2)" + ARG + "TVAR(3)" + ARG + "TVAR(4)" + ARG + "1" + ARG + "0" + ARG + "0" + ARG + ""),
					set("CTRL(1)", "TVAR(1)" + BAR + "TVAR(3)" + BAR + "TVAR(4)" + BAR + "ERRORCODE" + BAR + "TVAR(2)")};
			Activity form = StartDriver.startProject(SAMPLE, rows);
			String expected = "(?is)" + Pattern.quote("got café|201|Created|0|HTTP/1.1 201 Created\r\n") + ".*X-Id: 7.*";
			String label = waitForLabelMatching(form, expected);
			assertTrue(label, label.matches(expected));
			assertEquals(Arrays.asList("PUT /items/1 Basic Y2xlcms6 text/plain */* null café"), requests);
		} finally {
			http.stop(0);
		}
	}

	@Test
	public void aSoapCallMapsTheEnvelopeIntoVariables() throws Exception {
		List<String> requests = new ArrayList<String>();
		HttpServer server = httpServer(200, "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<m:PriceResponse xmlns:m=\"urn:shop\"><m:Price currency=\"EUR\">12.50</m:Price></m:PriceResponse></soap:Body></soap:Envelope>", requests);
		try {
			String map = "WS_PARN(Body);1,WS_PARN(PriceResponse);1,WS_PARNC(Price);1" + FIELD + "TVAR(1)" + FIELD + "1" + ITEM
					+ "WS_PARN(Body);1,WS_PARN(PriceResponse);1,WS_PARN(Price);1,WS_ATTN(currency)" + FIELD + "TVAR(2)" + FIELD + "1" + ITEM
					+ "WS_PARN(Body);1,WS_PARNC(Missing);1" + FIELD + "TVAR(3)" + FIELD + "1";
			String[] rows = {
					x4(817, "" + ARG + "1" + ARG + "" + ARG + "\"http://127.0.0.1/shop\"" + ARG + server.getAddress().getPort() + ARG + "1" + ARG + "" + ARG + ""
							+ ARG + "\"Content-Type: text/xml\"" + PLUS + "ENTER" + PLUS + "\"SOAPAction: urn:shop#Price\"" + ARG + "\"<Price/>\"" + ARG + map + ARG + "TVAR(4)" + ARG + "\"none\""
							+ ARG + "" + ARG + "" + ARG + "" + ARG + "" + ARG + "0" + ARG + "TVAR(5)" + ARG + "TVAR(6)" + ARG + "TVAR(7)"
							+ ARG + "1" + ARG + "0" + ARG + "0" + ARG + "" + ARG + ""),
					set("CTRL(1)", "TVAR(1)" + BAR + "TVAR(2)" + BAR + "TVAR(3)" + BAR + "TVAR(6)")};
			Activity form = StartDriver.startProject(SAMPLE, rows);
			assertEquals("12.50|EUR|none|200", waitForLabel(form, "12.50|EUR|none|200"));
			assertEquals(Arrays.asList("POST /shop null text/xml null urn:shop#Price <Price/>"), requests);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aSoapCallAnsweredWithNoContentGivesAnEmptyBody() throws Exception {
		List<String> requests = new ArrayList<String>();
		HttpServer server = httpServer(204, "", requests);
		try {
			String[] rows = {
					x4(817, "" + ARG + "1" + ARG + "" + ARG + "\"http://127.0.0.1/shop\"" + ARG + server.getAddress().getPort() + ARG + "1" + ARG + "" + ARG + ""
							+ ARG + "\"Content-Type: text/xml\"" + ARG + "\"<Order/>\"" + ARG + "" + ARG + "TVAR(4)" + ARG + "\"none\""
							+ ARG + "" + ARG + "" + ARG + "" + ARG + "" + ARG + "0" + ARG + "TVAR(5)" + ARG + "TVAR(6)" + ARG + "TVAR(7)"
							+ ARG + "1" + ARG + "0" + ARG + "0" + ARG + "" + ARG + ""),
					set("CTRL(1)", "TVAR(4)" + BAR + "TVAR(6)" + BAR + "TVAR(7)" + BAR + "ERRORCODE")};
			Activity form = StartDriver.startProject(SAMPLE, rows);
			assertEquals("|204|No Content|0", waitForLabel(form, "|204|No Content|0"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void filesGoToAndComeFromAnFtpServer() throws Exception {
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		File root = new File(files, "ftproot");
		root.mkdirs();
		Files.write(new File(files, "local.txt").toPath(), "five\r\n".getBytes(StandardCharsets.UTF_8));
		try (Loopback.Ftp server = new Loopback.Ftp(root)) {
			String back = "\"" + new File(files, "back.txt").getPath() + "\"";
			String[] rows = {
					x4(818, "\"127.0.0.1\"" + ARG + server.port() + ARG + "\"ftp\"" + ARG + "" + ARG + "2" + ARG + "0" + ARG + "" + ARG + "0" + ARG + "" + ARG + ""),
					x4(823, "\"in\""),
					x4(819, "\"in\""),
					x4(821, "\"" + new File(files, "local.txt").getPath() + "\"" + ARG + "\"a.txt\"" + ARG + "0"),
					x4(825, "\"a.txt\"" + ARG + "\"b.txt\""),
					x4(822, "\"b.txt\"" + ARG + "TVAR(1)"),
					x4(826, "\"*.txt\"" + ARG + "0" + ARG + "TVAR(2)" + ARG + "TVAR(3)" + ARG + "\";\""),
					x4(820, "\"b.txt\"" + ARG + back + ARG + "0"),
					x4(824, "\"b.txt\""),
					x4(822, "\"b.txt\"" + ARG + "TVAR(4)"),
					set("TVAR(5)", "TVAR(1)" + BAR + "TVAR(2)" + BAR + "TVAR(3)" + BAR + "TVAR(4)" + BAR + "ERRORCODE"),
					// A download does not overwrite a local file unless asked to
					x4(820, "\"b.txt\"" + ARG + back + ARG + "0"),
					set("CTRL(1)", "TVAR(5)" + BAR + "ERRORCODE")};
			Activity form = StartDriver.startProject(SAMPLE, rows);
			assertEquals("1|b.txt|1|0|0|-1304", waitForLabel(form, "1|b.txt|1|0|0|-1304"));
			assertEquals("five\r\n", new String(Files.readAllBytes(new File(files, "back.txt").toPath()), StandardCharsets.UTF_8));
			assertEquals(Arrays.asList(), Arrays.asList(new File(root, "in").list()));
		}
	}

	@Test
	public void aMailGoesToTheSmtpServer() throws Exception {
		try (Loopback.Smtp server = new Loopback.Smtp()) {
			String[] rows = {
					x4(827, "\"127.0.0.1\"" + ARG + server.port() + ARG + "\"clerk\"" + ARG + "" + ARG + "0" + ARG + "0"),
					x4(828, "\"Shop\"" + ARG + "\"shop@example.com\"" + ARG + "1" + FIELD + "\"Ann\"" + FIELD + "\"ann@example.com\"" + ARG + ""
							+ ARG + "\"Order 7\"" + ARG + "\"Ready.\""),
					set("CTRL(1)", "\"sent \"" + PLUS + "ERRORCODE")};
			Activity form = StartDriver.startProject(SAMPLE, rows);
			assertEquals("sent 0", waitForLabel(form, "sent 0"));
			assertEquals(Arrays.asList("EHLO localhost", "AUTH LOGIN", "clerk:", "MAIL FROM:<shop@example.com>", "RCPT TO:<ann@example.com>", "DATA"),
					server.received);
			String message = server.messages.get(0);
			assertTrue(message, message.contains("To: \"Ann\" <ann@example.com>\r\n") && message.contains("Subject: Order 7\r\n")
					&& message.contains("\r\n\r\n" + Base64.getEncoder().encodeToString("Ready.".getBytes(StandardCharsets.UTF_8))));
		}
	}

	/** A value as the project stores it: CUtil.encode with the key, as the runtime writes it back. */
	static String stored(String value, String key) throws Exception {
		java.lang.reflect.Method encode = com.milerel.kclientlibv40.CUtil.class.getDeclaredMethod("encode", String.class, String.class, boolean.class);
		encode.setAccessible(true);
		return (String) encode.invoke(null, value, key, true);
	}

	@Test
	public void storedPasswordsUseTheKeyOfKClientIni() throws Exception {
		StartDriver.iniLines = "UserName=Kiosk-7\r\n";
		try (Loopback.Smtp server = new Loopback.Smtp()) {
			String[] rows = {
					Loopback.MFSYN, "INSERT INTO MFSYN (SYNNUM, SYNDSC) VALUES (1, 'Office')",
					// The session key (field 14, SYNMPW) is written and read back as it was given
					x4(430, "SYN(1)" + ARG + "14" + ARG + stored("\"pa55word\"", "Kiosk-7") + ARG + ""),
					x4(431, "SYN(1)" + ARG + "14" + ARG + "TVAR(1)" + ARG + ""),
					x4(827, "\"127.0.0.1\"" + ARG + server.port() + ARG + "\"clerk\"" + ARG + stored("\"s3cret\"", "Kiosk-7") + ARG + "0" + ARG + "0"),
					set("CTRL(1)", "TVAR(1)" + BAR + "ERRORCODE")};
			Activity form = StartDriver.startProject(SAMPLE, rows);
			assertEquals("pa55word|0", waitForLabel(form, "pa55word|0"));
			assertTrue(server.received + "", server.received.contains("clerk:s3cret"));
		} finally {
			StartDriver.iniLines = "";
		}
	}

	@Test
	public void mailIsReadFromAPop3Mailbox() throws Exception {
		try (Loopback.Pop3 server = new Loopback.Pop3("From: a@example.com\r\nSubject: first\r\n\r\nOne",
				"From: Ann <ann@example.com>\r\nSubject: second\r\n\r\nTwo")) {
			String[] rows = {
					x4(829, "\"127.0.0.1\"" + ARG + server.port() + ARG + "\"ann\"" + ARG + "" + ARG + "0" + ARG + "0"),
					x4(832, "TVAR(1)"),
					x4(833, "TVAR(2)" + ARG + "TVAR(3)" + ARG + "\";\""),
					// By unique id: the second message
					x4(830, "0" + ARG + "\"u2\"" + ARG + "TVAR(4)" + ARG + "" + ARG + "TVAR(5)" + ARG + "TVAR(6)" + ARG + "" + ARG + "" + ARG + "" + ARG + ""),
					x4(834, "0" + ARG + "\"u2\""),
					// By number, headers only, with the unique id asked of the server
					x4(831, "1" + ARG + "" + ARG + "TVAR(7)" + ARG + "" + ARG + "TVAR(8)" + ARG + "" + ARG + "TVAR(9)" + ARG + "0"),
					set("CTRL(1)", "TVAR(1)" + BAR + "TVAR(2)" + BAR + "TVAR(3)" + BAR + "TVAR(5)" + BAR + "TVAR(6)" + BAR + "TVAR(8)" + BAR + "TVAR(9)" + BAR + "ERRORCODE")};
			Activity form = StartDriver.startProject(SAMPLE, rows);
			String expected = "2|u1;u2|2|second|Two\r\n|first|u1|0";
			assertEquals(expected, waitForLabel(form, expected));
			assertTrue(server.received + "", server.received.contains("DELE 2"));
		}
	}

	// A push message as the push server hands it to the app's listener service; returns the service
	static MyGcmListenerService deliverPush(String from, String tag, String order) {
		Intent message = new Intent(RuntimeEnvironment.getApplication(), MyGcmListenerService.class);
		message.putExtra("from", from);
		message.putExtra("tag", tag);
		message.putExtra("order", order);
		return Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1).get();
	}

	@Test
	public void pushRegistersAndAMessageRunsTheFormsPushEvent() throws Exception {
		String[] rows = {
				"INSERT INTO MFTER (TERPAR, TERVAL) VALUES ('PUSH_NOTIFICATION_ENABLED', '1')",
				"UPDATE MFPAG SET PAGEVN = 'X4' || char(2) || 'S_(13)'",
				x4(836, "TVAR(1)"),
				set("CTRL(1)", "\"token \"" + PLUS + "TVAR(1)"),
				row("S_(13)", 837, "TVAR(1)" + ARG + "\"order\"" + FIELD + "100" + FIELD + "TVAR(2)" + ARG + "" + ARG + "" + ARG + "0"),
				row("S_(13)", 300, "CTRL(1)" + ARG + "1" + ARG + "TVAR(1)" + BAR + "TVAR(2)")};
		Activity form = StartDriver.startProject(SAMPLE, rows);
		// The host starts the registration service that the form asks for
		TextView label = (TextView) form.findViewById(0);
		for (int i = 0; i < 1500 && !label.getText().toString().startsWith("token "); i++) {
			Intent service;
			while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
				Robolectric.buildService(RegistrationIntentService.class, service).create().startCommand(0, 1);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		String token = RuntimeEnvironment.getApplication().getSharedPreferences("KClient", 0).getString("GMC_REGISTER_TOKEN", "");
		assertTrue(token.length() > 0);
		assertEquals("token " + token, label.getText().toString());
		deliverPush("sender-1", "t1", "A-7");
		assertEquals("sender-1|A-7", waitForLabel(form, "sender-1|A-7"));
	}

	@Test
	public void aPushMessageWithNoFormOpenIsKeptForTheNextStart() throws Exception {
		// The app is not running: no form is open
		CDadosCarregados.currentForm = null;
		MyGcmListenerService listener = deliverPush("sender-1", "t1", "A-7");
		for (int i = 0; i < 1500 && !shadowOf(listener).isStoppedBySelf(); i++)
			Thread.sleep(20);
		String[] rows = {
				"INSERT INTO MFTER (TERPAR, TERVAL) VALUES ('PUSH_NOTIFICATION_SAVE_LOST_MESSAGES', '1')",
				x4(840, "TVAR(1)" + ARG + "TVAR(2)" + ARG + "\";\""),
				x4(838, "\"t1\"" + ARG + "TVAR(3)" + ARG + "\"order\"" + FIELD + "100" + FIELD + "TVAR(4)" + ARG + "" + ARG + "" + ARG + "TVAR(5)" + ARG + "TVAR(6)"),
				x4(839, "2" + ARG + "\"t1\""),
				x4(840, "TVAR(7)" + ARG + "TVAR(8)" + ARG + ""),
				set("CTRL(1)", "TVAR(1)" + BAR + "TVAR(2)" + BAR + "TVAR(3)" + BAR + "TVAR(4)" + BAR + "TVAR(8)")};
		Activity form = StartDriver.startProject(SAMPLE, rows);
		assertEquals("t1|1|sender-1|A-7|0", waitForLabel(form, "t1|1|sender-1|A-7|0"));
	}

	@Test
	public void aReportIsPrintedOnANetworkPrinter() throws Exception {
		File report = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ORDER.RPT");
		Files.write(report.toPath(), "<CT L 0 0 10>Order 7</CT><EF>".getBytes(StandardCharsets.UTF_8));
		try (Loopback.Sink printer = new Loopback.Sink()) {
			String[] rows = {
					"CREATE TABLE MFPRT (PRTNUM INT, PRTPRT INT, PRTCTP INT, PRTCOM NTEXT, PRTBDR INT, PRTDTB INT, PRTSTB INT, PRTPAR INT, PRTSRV NTEXT, PRTTMW INT, PRTMIS INT, PRTACL NTEXT)",
					"INSERT INTO MFPRT VALUES (1, -1, 4, '" + printer.port() + "', 0, 0, 0, 0, '127.0.0.1', 0, 0, '')",
					x4(600, "PRT(1)" + ARG + "\"ORDER.RPT\"" + ARG + "" + ARG + "" + ARG + "0" + ARG + "" + ARG + "" + ARG + "0" + ARG + "" + ARG + "" + ARG + "0"),
					set("CTRL(1)", "\"printed \"" + PLUS + "ERRORCODE")};
			Activity form = StartDriver.startProject(SAMPLE, rows);
			assertEquals("printed 0", waitForLabel(form, "printed 0"));
			for (int i = 0; i < 1500 && printer.received.isEmpty(); i++)
				Thread.sleep(20);
			assertEquals(Arrays.asList("Order 7   "), printer.received);
		}
	}
}
