package com.JOINRF.CODQTD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.milerel.kclientlibv40.CMyFormDlg;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class KClientDlgTest extends Scripts {

	@Test
	public void startShowsTheFirstFormWithItsControlsAndRunsItsStartActions() throws Exception {
		// After the sample's own row, a row that takes a moment and one that adds "!"
		StartDriver.startProject(SAMPLE, x4(127, "300" + ARG + "0"), set("CTRL(1)", "CTRL(1)" + PLUS + "\"!\""));
		Activity form = StartDriver.settleScripts();

		assertTrue(form instanceof CMyFormDlg);
		assertEquals("Type here", ((TextView) form.findViewById(1)).getText().toString());
		assertEquals("OK", ((TextView) form.findViewById(2)).getText().toString());
		// The start command shows the form once its X4 rows have ended: "Hello " + PRJ_NAME and "!".
		assertEquals("Hello SAMPLE!", ((TextView) form.findViewById(0)).getText().toString());
	}

	@Test
	public void startAttachesTheLinkedSubProjectsWhoseFormsOpenByTheirPrefix() throws Exception {
		StartDriver.build(SAMPLE, new File(RuntimeEnvironment.getApplication().getFilesDir(), "SUB.KDB"),
				"UPDATE MFPGD SET PGDTXT = 'Sub-project form' WHERE PGDIDC = '1'", "DELETE FROM MFACT");
		Activity form = StartDriver.startProject(SAMPLE,
				"INSERT INTO MFTER (TERPAR, TERVAL) VALUES ('LINKED_PROJECTS', 'SUB')",
				"DELETE FROM MFACT",
				x4(12, "FORM(1)" + ARG + "" + ARG + "" + ARG + "" + ARG + "PRJ(SUB)"));
		for (int i = 0; i < 1500 && !"SUB.".equals(form.getIntent().getStringExtra("SUB_PROJECT")); i++) {
			Thread.sleep(20);
			form = StartDriver.settle();
		}
		assertEquals("Sub-project form", ((TextView) form.findViewById(0)).getText().toString());
	}

	// The index definitions of the project's tables
	static final String MFIND = "CREATE TABLE MFIND (INDIDO NTEXT, INDIDI NTEXT, INDTBL NTEXT, INDCOL NTEXT, INDWAY NTEXT, INDORD NTEXT)";

	@Test
	public void aProjectPackageWaitingInToPdaIsInstalledWithItsDataTablesAndResources() throws Exception {
		File folder = RuntimeEnvironment.getApplication().getFilesDir();
		// The package defines the local table ITEMS (NAME, QTY) with an index on QTY, and the resource logo.txt.
		List<String> update = new ArrayList<String>(Arrays.asList(DataJobsTest.SOURCES));
		update.addAll(Arrays.asList(MFIND, "INSERT INTO MFIND VALUES ('1', '1', 'ITEMS', 'QTY', '2', '1')",
				"UPDATE MFPGD SET PGDTXT = 'Updated' WHERE PGDIDC = '1'", "DELETE FROM MFACT"));
		StartDriver.pack(SAMPLE, "SAMPLE", update.toArray(new String[0]));
		ZipOutputStream resources = new ZipOutputStream(new FileOutputStream(new File(folder, "ToPDA/SAMPLE.KIZ")));
		resources.putNextEntry(new ZipEntry("logo.txt"));
		resources.close();

		Activity form = StartDriver.startProject(SAMPLE);

		assertEquals("Updated", ((TextView) form.findViewById(0)).getText().toString());
		assertFalse(new File(folder, "ToPDA/SAMPLE.KZP").exists());
		assertTrue(new File(folder, "SAMPLE.KIU/logo.txt").exists());
		assertEquals("NAME;QTY;M_SYN", DataJobsTest.query("Select name From pragma_table_info('ITEMS')"));
		assertEquals("INDEX_ITEMS_1", DataJobsTest.query("Select name From sqlite_master Where type = 'index' And sql Not Null"));
	}

	@Test
	public void aPackageThatAddsAColumnToATableKeepsItsRows() throws Exception {
		// ITEMS (M_SYN, NAME, QTY) holds two rows; the package's ITEMS has the column PRICE too.
		List<String> update = new ArrayList<String>(DataJobsTest.items("('N', 'a', 1)", "('Y', 'b', 2)"));
		update.addAll(Arrays.asList(MFIND, "INSERT INTO MFTBC (TBCIDO, TBCCOL, TBCTYP, TBCKEY, TBCORD) VALUES ('1', 'PRICE', '2', '0', '3')"));
		StartDriver.pack(SAMPLE, "SAMPLE", update.toArray(new String[0]));

		assertTrue(StartDriver.startProject(SAMPLE) instanceof CMyFormDlg);

		assertEquals("a,1,0,N;b,2,0,Y", DataJobsTest.query("Select NAME, QTY, PRICE, M_SYN From ITEMS Order By NAME"));
	}

	@Test
	public void theInstallIntegratesTheReceivedSynchronizationFileAndLogsEachRecordItCannotInsert() throws Exception {
		File folder = RuntimeEnvironment.getApplication().getFilesDir();
		List<String> update = new ArrayList<String>(Arrays.asList(DataJobsTest.SOURCES));
		update.addAll(Arrays.asList(MFIND, "UPDATE MFTBC SET TBCTPD = '1'"));
		StartDriver.pack(SAMPLE, "SAMPLE", update.toArray(new String[0]));
		// The record b of ITEMS, and records of OLD and GONE, tables that this project has not
		Files.write(new File(folder, "ToPDA/SAMPLE.KDF").toPath(),
				"\u0002A\bITEMS\bb\b2\u0003\r\n\u0002A\bOLD\u0003\r\n\u0002A\bGONE\u0003\r\n".getBytes("UTF-8"));

		assertTrue(StartDriver.startProject(SAMPLE) instanceof CMyFormDlg);

		assertEquals("b,2,Y", DataJobsTest.query("Select NAME, QTY, M_SYN From ITEMS"));
		assertEquals(Arrays.asList("Error inserting record in OLD:('Y')", "Error inserting record in GONE:('Y')"),
				Files.readAllLines(new File(folder, "LogSinc.txt").toPath()));
	}

	@Test
	public void aDemoProjectClosesAfterTenMinutesAndTheAppEnds() throws Exception {
		StartDriver.iniLines = "DemoMode=Y\r\n";
		try {
			Activity form = StartDriver.startProject(SAMPLE);
			assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("You are running a demonstration project!"));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
			assertFalse(form.isFinishing());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
			StartDriver.settle();
			assertEquals(5, shadowOf(form).getResultCode());
			assertTrue(form.isFinishing() && StartDriver.stack.peek() instanceof KClientDlg && StartDriver.stack.peek().isFinishing());
		} finally {
			StartDriver.iniLines = "";
		}
	}
}
