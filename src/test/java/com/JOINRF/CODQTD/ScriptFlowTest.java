/*
 * Each test builds MFACT rows for the sample form with the helpers of Scripts, whose shared
 * counter orders them as written, starts the project through StartDriver, and idles the main
 * looper until the label with view id 0 shows the expected text.
 */
package com.JOINRF.CODQTD;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The script flow of ActionSetExecutor, each case driven from the start by the sample form's X4
 * rows (MFACT), which write their result into the label CTRL(1).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ScriptFlowTest extends Scripts {

	@Test
	public void aFalseConditionSkipsItsBlockAndRunsTheElse() throws Exception {
		// The code-1 row with condition "1" and its code-3 row sit after the code-2 row, so the
		// label reads "else" only if the "0" block is skipped.
		String[] rows = {
				x4(1, "0"), set("CTRL(1)", "\"then\""),
				x4(2, ""), x4(1, "1"), set("CTRL(1)", "\"else\""), x4(3, ""),
				x4(3, "")};
		Activity form = StartDriver.startProject(SAMPLE, rows);
		assertEquals("else", waitForText((TextView) form.findViewById(0), "else"));
	}

	@Test
	public void aLoopStepsOverTheRowsOfAQuery() throws Exception {
		// The rows attach this file to create and fill ITEMS with b, a and c before the X4 actions
		// run.
		String data = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "SAMPLE.KDT").getPath();
		// Ordering by NAME makes TVAR(2) gather "abc"; the code-5 row closes the loop.
		String[] rows = {
				"ATTACH DATABASE '" + data + "' AS DATA",
				"CREATE TABLE DATA.ITEMS (NAME NTEXT)",
				"INSERT INTO DATA.ITEMS VALUES ('b'), ('a'), ('c')",
				"DETACH DATABASE DATA",
				x4(4, "1" + ARG + "4" + ARG + "DBPRF(0)" + ARG + "\"Select NAME From ITEMS Order By NAME\"" + ARG + "TVAR(1)" + ARG + "" + ARG + ""),
				set("TVAR(2)", "TVAR(2)" + PLUS + "TVAR(1)"),
				x4(5, ""),
				set("CTRL(1)", "TVAR(2)")};
		Activity form = StartDriver.startProject(SAMPLE, rows);
		assertEquals("abc", waitForText((TextView) form.findViewById(0), "abc"));
	}

	@Test
	public void anActionSetReturnsItsValuesToTheCaller() throws Exception {
		// The P_GREET code-7 row hands "from the set" back into TVAR(1), and its following
		// code-300 row must not overwrite the label.
		String[] rows = {
				x4(8, "ASET(greet)" + ARG + "0" + ARG + "" + ARG + "TVAR(1)" + ARG + ""),
				set("CTRL(1)", "TVAR(1)"),
				row("P_GREET", 7, "1" + FIELD + "\"from the set\""),
				row("P_GREET", 300, "CTRL(1)" + ARG + "1" + ARG + "\"not reached\"")};
		Activity form = StartDriver.startProject(SAMPLE, rows);
		assertEquals("from the set", waitForText((TextView) form.findViewById(0), "from the set"));
	}
}
