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

	@Test
	public void aProjectPackageWaitingInToPdaIsInstalledBeforeTheStart() throws Exception {
		File folder = RuntimeEnvironment.getApplication().getFilesDir();
		File update = new File(folder, "update.KDB");
		StartDriver.build(SAMPLE, update, "UPDATE MFPGD SET PGDTXT = 'Updated' WHERE PGDIDC = '1'", "DELETE FROM MFACT");
		new File(folder, "ToPDA").mkdirs();
		File waiting = new File(folder, "ToPDA/SAMPLE.KZP");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(waiting));
		zip.putNextEntry(new ZipEntry("SAMPLE.KDB"));
		zip.write(Files.readAllBytes(update.toPath()));
		zip.close();

		Activity form = StartDriver.startProject(SAMPLE);

		assertEquals("Updated", ((TextView) form.findViewById(0)).getText().toString());
		assertFalse(waiting.exists());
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
