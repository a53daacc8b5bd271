package com.JOINRF.CODQTD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.milerel.kclientlibv40.CDadosCarregados;
import com.milerel.kclientlibv40.CMyFormDlg;
import com.milerel.kclientlibv40.CTeclAlNum;
import com.milerel.kclientlibv40.CTeclDateTime;
import com.milerel.kclientlibv40.CTeclNum;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The form jobs (open and close forms, sessions, planes and focus, dialogs and input screens,
 * controls and variables, control events and timers), each driven from the start by MFACT rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class FormJobsTest extends Scripts {

	// The comparison "=" at depth 1
	static final String EQ = "\u0011301=\u0011301";

	/** Another form (not the first) handling X4 and X5, with a label CTRL(1) (view id 0). */
	static String[] form(String id) {
		return new String[] {
				"INSERT INTO MFPAG (PAGIDJ, PAGFSC, PAGWDT, PAGHGT, PAGFPG, PAGTIT, PAGPOS, PAGBCR, PAGHDD, PAGEVN) VALUES ('" + id + "', '1', '480', '800', '0', 'Form " + id + "', '0', '255255255', '1', 'X4' || char(2) || 'X5')",
				"INSERT INTO MFPLN (PLNIDJ, PLNIDV, PLNTIT) VALUES ('" + id + "', '0', 'Form " + id + "')",
				"INSERT INTO MFPGD (PGDIDJ, PGDPID, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFNT, PGDFNS, PGDFNC, PGDBCR, PGDFOR, PGDTXT, PGDPLN, PGDNOM)"
						+ " VALUES ('" + id + "', '0', '1', '1', '20', '20', '440', '60', '1', '1', 'Arial', '20', '000000000', '-1', '1', 'Form " + id + "', '0', 'LABEL" + id + "')"};
	}

	/** A row of a form's control (-2 for the form itself) for the event. */
	static String row(String form, int control, String event, int code, String parameter) {
		return row(event, code, parameter).replace("VALUES ('1', '-2'", "VALUES ('" + form + "', '" + control + "'");
	}

	/** Runs the host until the condition holds (scripts run on worker threads) and returns the top Activity. */
	static Activity settleUntil(Predicate<Activity> condition) throws InterruptedException {
		Activity top = StartDriver.settle();
		for (int i = 0; i < 1500 && !condition.test(top); i++) {
			Thread.sleep(20);
			top = StartDriver.settle();
		}
		return top;
	}

	/** Waits until the form's scripts have ended: a click while they run is dropped. */
	static void waitForScripts(Activity form) throws InterruptedException {
		for (int i = 0; i < 1500 && ReflectionHelpers.<Boolean>getField(form, "cancelRequested"); i++)
			Thread.sleep(20);
	}

	static String label(Activity form) {
		TextView view = (TextView) form.findViewById(0);
		return view == null ? "" : view.getText().toString();
	}

	static String[] rows(String[]... parts) {
		List<String> all = new ArrayList<String>();
		for (String[] part : parts)
			all.addAll(Arrays.asList(part));
		return all.toArray(new String[0]);
	}

	@Test
	public void openFormPassesItsInputsAndCollectsTheResultsOfClose() throws Exception {
		// Form 1 opens form 2 with LVAR(3) = "ping"; form 2 closes returning a string and a
		// number, after its X5 has run.
		String[] rows = rows(form("2"), new String[] {
				x4(12, "FORM(2)" + ARG + "LVAR(3)" + FIELD + "1" + FIELD + "\"ping\"" + ARG + "TVAR(1)" + ITEM + "TVAR(2)" + ARG + "" + ARG + ""),
				set("CTRL(1)", "TVAR(1)" + PLUS + "TVAR(2)" + PLUS + "VAR(1)"),
				row("2", -2, "X4", 13, "1" + FIELD + "LVAR(3)" + PLUS + "\"-pong\"" + ITEM + "0" + FIELD + "2"),
				row("2", -2, "X5", 300, "VAR(1)" + ARG + "1" + ARG + "\" closed\"")});
		StartDriver.startProject(SAMPLE, rows);
		Activity top = settleUntil(a -> label(a).equals("ping-pong2 closed"));
		assertEquals(1, ((CMyFormDlg) top).formId);
		assertEquals("ping-pong2 closed", label(top));
	}

	@Test
	public void goBackClosesTheFormsAboveTheTargetFormAndTheStartOpensOneNotOpen() throws Exception {
		// 1 opens 2, 2 opens 3, 3 goes back to 1 with a value: 2 closes and 1 gets the value.
		String[] rows = rows(form("2"), form("3"), new String[] {
				x4(12, "FORM(2)" + ARG + "" + ARG + "TVAR(1)" + ARG + "" + ARG + ""),
				set("CTRL(1)", "\"got \"" + PLUS + "TVAR(1)"),
				row("2", -2, "X4", 12, "FORM(3)" + ARG + "" + ARG + "TVAR(1)" + ARG + "" + ARG + ""),
				row("3", -2, "X4", 15, "FORM(1)" + ARG + "1" + FIELD + "\"back\"" + ARG + "")});
		StartDriver.startProject(SAMPLE, rows);
		Activity top = settleUntil(a -> label(a).equals("got back"));
		assertEquals(1, ((CMyFormDlg) top).formId);
		assertEquals("got back", label(top));
		assertEquals(2, StartDriver.stack.size());

		// 2 goes back to 3, which is not open: 1 closes as well and the start opens 3.
		rows = rows(form("2"), form("3"), new String[] {
				x4(12, "FORM(2)" + ARG + "" + ARG + "" + ARG + "" + ARG + ""),
				row("2", -2, "X4", 15, "FORM(3)" + ARG + "" + ARG + ""),
				row("3", -2, "X4", 300, "CTRL(1)" + ARG + "1" + ARG + "\"three\"")});
		StartDriver.startProject(SAMPLE, rows);
		top = settleUntil(a -> label(a).equals("three"));
		assertEquals(3, ((CMyFormDlg) top).formId);
		assertEquals("three", label(top));
		assertEquals(2, StartDriver.stack.size());
	}

	@Test
	public void newSessionAndSessionKeyStartTheFirstFormAgain() throws Exception {
		// RUNS counts the starts of form 1. On the first it opens form 2, which starts a new
		// session: both close with 8, the project variables are cleared and the start opens form 1
		// again. On the second it sets the session key (the variables are kept); the third shows
		// what is left.
		String data = new File(RuntimeEnvironment.getApplication().getFilesDir(), "SAMPLE.KDT").getPath();
		String[] rows = rows(form("2"), new String[] {
				"ATTACH DATABASE '" + data + "' AS DATA",
				"DROP TABLE IF EXISTS DATA.RUNS",
				"CREATE TABLE DATA.RUNS (N NTEXT)",
				"DETACH DATABASE DATA",
				x4(401, "DBPRF(0)" + ARG + "\"Select Count(*) From RUNS\"" + ARG + "TVAR(1)" + ARG + "0" + ARG + ""),
				x4(401, "DBPRF(0)" + ARG + "\"Insert Into RUNS Values (1)\"" + ARG + "" + ARG + "1" + ARG + ""),
				x4(1, "TVAR(1)" + EQ + "0"), set("VAR(1)", "\"a\""), x4(12, "FORM(2)" + ARG + "" + ARG + "" + ARG + "" + ARG + ""), x4(3, ""),
				x4(1, "TVAR(1)" + EQ + "1"), set("VAR(2)", "\"b\""), x4(17, "\"key2\""), x4(3, ""),
				set("CTRL(1)", "TVAR(1)" + PLUS + "VAR(1)" + PLUS + "VAR(2)"),
				row("2", -2, "X4", 16, "\"clerk\"" + ARG + "1" + ARG + "0")});
		StartDriver.startProject(SAMPLE, rows);
		Activity top = settleUntil(a -> label(a).equals("2b"));
		assertEquals("2b", label(top));
		assertEquals(1, ((CMyFormDlg) top).formId);
		assertEquals(2, StartDriver.stack.size());
		assertEquals("\u0002SAMPLE\u0002clerk", CDadosCarregados.sessionLabels);
		assertEquals("key2", CDadosCarregados.sessionKey);
	}

	/** Idles the main looper until a dialog other than previous shows, and returns it. */
	static AlertDialog waitForDialog(Dialog previous) throws InterruptedException {
		Dialog dialog = ShadowDialog.getLatestDialog();
		for (int i = 0; i < 1500 && (dialog == null || dialog == previous); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			dialog = ShadowDialog.getLatestDialog();
		}
		return (AlertDialog) dialog;
	}

	@Test
	public void dialogsPutTheAnswerIntoTheirTargets() throws Exception {
		// A message box with button set 2 (Abort 2, Ignore 4, Retry 6), then a choice list shown
		// by an action set, which returns the item picked (POPUP).
		String[] rows = {
				x4(117, "\"Printer\"" + ARG + "\"Paper jam\"" + ARG + "4" + ARG + "2" + ARG + "0" + ARG + "TVAR(1)"),
				x4(8, "ASET(pick)" + ARG + "0" + ARG + "" + ARG + "TVAR(2)" + ARG + ""),
				set("CTRL(1)", "TVAR(1)" + PLUS + "\"/\"" + PLUS + "TVAR(2)"),
				row("P_PICK", 118, "\"Red\"" + ITEM + "\"Green\""),
				row("P_PICK", 7, "0" + FIELD + "POPUP")};
		Activity form = StartDriver.startProject(SAMPLE, rows);
		AlertDialog message = waitForDialog(null);
		assertEquals("Paper jam", shadowOf(message).getMessage().toString());
		assertEquals("Retry", message.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		message.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AlertDialog choice = waitForDialog(message);
		shadowOf(choice).clickOnItem(1);
		assertEquals("4/2", waitForText((TextView) form.findViewById(0), "4/2"));
	}

	@Test
	public void progressDialogShowsUntilAClickHidesIt() throws Exception {
		// showProgress reads 17 tokens: the 6th is the title and the 12th the message.
		String[] tokens = {"0", "0", "0", "0", "\"\"", "\"Sync\"", "\"\"", "0", "0", "0", "\"\"", "\"Working\"", "\"\"", "0", "0", "0", "\"\""};
		String[] rows = {
				"UPDATE MFPGD SET PGDEVN = 'X1' WHERE PGDIDC = '3'",
				x4(119, String.join(ARG, tokens)),
				row("1", 3, "X1", 120, "0")};
		Activity form = StartDriver.startProject(SAMPLE, rows);
		AlertDialog progress = waitForDialog(null);
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		assertEquals("Working", ((TextView) progress.findViewById(android.R.id.message)).getText().toString());
		waitForScripts(form);
		form.findViewById(2).performClick();
		for (int i = 0; i < 1500 && progress.isShowing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(progress.isShowing());
	}

	/** The input screen's row: type, min, max, decimals, target, then flags, mask and title. */
	static String input(int type, String min, String max, String decimals, String target, String mask) {
		return x4(116, type + ARG + min + ARG + max + ARG + decimals + ARG + target + ARG + "0" + ARG + "0" + ARG + "0" + ARG + "0" + ARG + "0" + ARG + "0" + ARG + mask + ARG + "\"Enter\"" + ARG + "0");
	}

	@Test
	public void openInputScreenPutsTheAnswerIntoItsTarget() throws Exception {
		String[] rows = {
				input(2, "1", "100", "0", "TVAR(1)", ""),
				set("TVAR(2)", "\"31/12/2023\""),
				input(3, "", "", "", "TVAR(2)", "\"DD/MM/YYYY\""),
				input(1, "", "", "", "TVAR(3)", ""),
				set("CTRL(1)", "TVAR(1)" + PLUS + "\" \"" + PLUS + "TVAR(2)" + PLUS + "\" \"" + PLUS + "ERRORCODE")};
		StartDriver.startProject(SAMPLE, rows);

		// A number over the maximum comes back as the maximum.
		Activity screen = settleUntil(a -> a instanceof CTeclNum);
		((EditText) screen.findViewById(R.id.CTeclNum_Edit)).setText("250");
		screen.findViewById(R.id.CTeclNum_btnOK).performClick();
		// The date screen shows the target's date read through the mask, and writes it back so.
		screen = settleUntil(a -> a instanceof CTeclDateTime);
		DatePicker date = (DatePicker) screen.findViewById(R.id.CTeclDateTime_Date);
		assertEquals(2023 * 10000 + 1100 + 31, date.getYear() * 10000 + date.getMonth() * 100 + date.getDayOfMonth());
		date.updateDate(2024, 1, 29);
		screen.findViewById(R.id.CTeclDateTime_btnOK).performClick();
		// A text screen cancelled leaves the error "User canceled!" (-8).
		screen = settleUntil(a -> a instanceof CTeclAlNum);
		screen.findViewById(R.id.CTeclAlNum_btnCancel).performClick();

		Activity form = settleUntil(a -> label(a).endsWith("-8"));
		assertEquals("100 29/02/2024 -8", label(form));
	}

	@Test
	public void activatePlaneShowsItsControlsAndFocusControlSelectsText() throws Exception {
		String[] rows = {
				"INSERT INTO MFPLN (PLNIDJ, PLNIDV, PLNTIT) VALUES ('1', '1', 'Second')",
				"INSERT INTO MFPGD (PGDIDJ, PGDPID, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFNT, PGDFNS, PGDFNC, PGDBCR, PGDFOR, PGDDFV, PGDPLN, PGDNOM)"
						+ " VALUES ('1', '0', '4', '2', '20', '300', '440', '70', '1', '1', 'Arial', '20', '000000000', '255255255', '4', 'abcdef', '1', 'EDIT2')",
				x4(100, "PLANE(1)"),
				x4(102, "CTRL(4)" + ARG + "1" + ARG + "3"),
				set("CTRL(1)", "CURRENTPLANE" + PLUS + "\"/\"" + PLUS + "LASTPLANE")};
		Activity form = StartDriver.startProject(SAMPLE, rows);
		assertEquals("1/1", waitForText((TextView) form.findViewById(0), "1/1"));
		assertEquals("Second", form.getTitle().toString());
		EditText edit = (EditText) form.findViewById(3);
		assertTrue(edit.isShown() && edit.isFocused());
		assertEquals(1, edit.getSelectionStart());
		assertEquals(3, edit.getSelectionEnd());
	}

	/** Action 129 or 130: sets or reads a property of a control (or FORM). */
	static String property(int code, String target, int operation, String value) {
		return x4(code, target + ARG + operation + ARG + value + ARG + "" + ARG + "");
	}

	@Test
	public void setAndGetControlPropertiesAndVariables() throws Exception {
		String[] rows = {
				// A table CTRL(4) of two columns filled by a query
				"INSERT INTO MFPGD (PGDIDJ, PGDPID, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFNT, PGDFNS, PGDFNC, PGDBCR, PGDFOR, PGDPLN, PGDNOM, PGDTOS, PGDSQA)"
						+ " VALUES ('1', '0', '4', '9', '20', '300', '440', '200', '1', '1', 'Arial', '20', '000000000', '255255255', '4', '0', 'TABLE1', '2', 'Select ''a'', ''b''')",
				property(129, "CTRL(2)", 0, "\"typed\""),
				property(129, "CTRL(3)", 1, "0"),
				property(129, "CTRL(2)", 2, "3"),
				property(129, "FORM", 4, "\"Renamed\""),
				set("LVAR(4)", "\"l\""),
				set("VAR(9)", "\"v\""),
				property(130, "CTRL(2)", 0, "TVAR(1)"),
				property(130, "CTRL(3)", 1, "TVAR(2)"),
				property(130, "CTRL(2)", 2, "TVAR(3)"),
				// Column 1 100 units wide, the columns in the order 2, 1, then the width read back
				x4(203, "CTRL(4)" + ARG + "COL_IND(1)" + ARG + "0" + ARG + "100" + ARG + "0"),
				x4(205, "CTRL(4)" + ARG + "COL_IND(2)" + ITEM + "COL_IND(1)"),
				x4(204, "CTRL(4)" + ARG + "COL_IND(1)" + ARG + "TVAR(4)"),
				set("CTRL(1)", "TVAR(1)" + PLUS + "\"/\"" + PLUS + "TVAR(2)" + PLUS + "\"/\"" + PLUS + "TVAR(3)" + PLUS + "\"/\"" + PLUS + "LVAR(4)" + PLUS + "VAR(9)" + PLUS + "\"/\"" + PLUS + "TVAR(4)")};
		Activity form = StartDriver.startProject(SAMPLE, rows);
		assertEquals("typed/2/3/lv/100", waitForText((TextView) form.findViewById(0), "typed/2/3/lv/100"));
		ListView table = (ListView) ((ViewGroup) ((ViewGroup) form.findViewById(3)).getChildAt(0)).getChildAt(1);
		ViewGroup first = (ViewGroup) table.getAdapter().getView(0, null, table);
		assertEquals("b", ((TextView) first.getChildAt(0)).getText().toString());
		assertEquals("a", ((TextView) first.getChildAt(1)).getText().toString());
		assertEquals(75, first.getChildAt(1).getLayoutParams().width);
		assertEquals("Renamed", form.getTitle().toString());
		assertEquals("typed", ((TextView) form.findViewById(1)).getText().toString());
		assertFalse(form.findViewById(1).isFocusable());
		assertEquals(View.INVISIBLE, form.findViewById(2).getVisibility());
	}

	@Test
	public void setPropertyMovesASwitch() throws Exception {
		// A switch CTRL(4) (a check box of style 3, shown inside a wrapper) moved to x 100 of the
		// 480 wide design: 75 px on the 360 px wide screen.
		String[] rows = {
				"INSERT INTO MFPGD (PGDIDJ, PGDPID, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFNT, PGDFNS, PGDFNC, PGDBCR, PGDFOR, PGDSTP, PGDTXT, PGDPLN, PGDNOM)"
						+ " VALUES ('1', '0', '4', '3', '20', '300', '200', '60', '1', '1', 'Arial', '20', '000000000', '255255255', '4', '3', 'Light', '0', 'SWITCH1')",
				property(129, "CTRL(4)", 7, "100"),
				set("CTRL(1)", "\"moved\"")};
		Activity form = StartDriver.startProject(SAMPLE, rows);
		assertEquals("moved", waitForText((TextView) form.findViewById(0), "moved"));
		View wrapper = (View) form.findViewById(3).getParent();
		assertEquals(75, ((AbsoluteLayout.LayoutParams) wrapper.getLayoutParams()).x);
	}

	/** ITEMS (NAME a and b, QTY 1 and 2) and the radio group CTRL(4) of their names (the label field) and quantities (the value field), loaded by 104. */
	static List<String> radioGroupOfItems() {
		List<String> rows = DataJobsTest.items("('Y', 'a', 1)", "('Y', 'b', 2)");
		rows.add("INSERT INTO MFPGD (PGDIDJ, PGDPID, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFNT, PGDFNS, PGDFNC, PGDBCR, PGDFOR, PGDPLN, PGDNOM, PGDTOS, PGDCTB, PGDCCL, PGDSFD)"
				+ " VALUES ('1', '0', '4', '4', '20', '300', '440', '200', '1', '1', 'Arial', '20', '000000000', '255255255', '4', '0', 'RADIO1', '2', 'ITEMS', 'NAME', 'QTY')");
		rows.add(x4(104, "1" + ARG + "0" + ARG + "0"));
		return rows;
	}

	@Test
	public void aRadioGroupOfATableShowsTheLabelsAndKeepsTheValues() throws Exception {
		List<String> rows = radioGroupOfItems();
		rows.add(set("CTRL(4)", "\"2\""));
		rows.add(set("CTRL(1)", "CTRL(4)"));
		Activity form = StartDriver.startProject(SAMPLE, rows.toArray(new String[0]));
		assertEquals("2", waitForText((TextView) form.findViewById(0), "2"));
		ViewGroup buttons = (ViewGroup) form.findViewById(3);
		RadioButton b = (RadioButton) ((ViewGroup) buttons.getChildAt(1)).getChildAt(0);
		assertEquals("a", ((RadioButton) ((ViewGroup) buttons.getChildAt(0)).getChildAt(0)).getText().toString());
		assertEquals("b", b.getText().toString());
		assertTrue(b.isChecked());
	}

	@Test
	public void aRadioGroupOfATableWithoutAValueFieldKeepsTheLabels() throws Exception {
		List<String> rows = radioGroupOfItems();
		rows.set(rows.size() - 2, rows.get(rows.size() - 2).replace("'QTY')", "'')"));
		rows.add(set("CTRL(4)", "\"b\""));
		rows.add(set("CTRL(1)", "CTRL(4)"));
		Activity form = StartDriver.startProject(SAMPLE, rows.toArray(new String[0]));
		assertEquals("b", waitForText((TextView) form.findViewById(0), "b"));
	}

	@Test
	public void aValueOfNoOptionClearsTheRadioGroupsSelection() throws Exception {
		List<String> rows = radioGroupOfItems();
		rows.add(set("CTRL(4)", "\"2\""));
		rows.add(set("CTRL(4)", "\"9\""));
		rows.add(set("CTRL(1)", "\"[\"" + PLUS + "CTRL(4)" + PLUS + "\"]\""));
		Activity form = StartDriver.startProject(SAMPLE, rows.toArray(new String[0]));
		assertEquals("[]", waitForText((TextView) form.findViewById(0), "[]"));
	}

	@Test
	public void aRefreshReloadsATableWithCellColoursAndASeriesChartWithMoreRows() throws Exception {
		// The table CTRL(4) (advanced style, odd rows green) and the chart CTRL(5) (type 4, its
		// series from a query template) read PTS of the data database. Cell 1/1 gets a colour, a
		// row is added and the refresh reloads both; row 2 shows the odd rows' colour.
		String data = new File(RuntimeEnvironment.getApplication().getFilesDir(), "SAMPLE.KDT").getPath();
		String[] rows = {
				"ATTACH DATABASE '" + data + "' AS DATA",
				"DROP TABLE IF EXISTS DATA.PTS",
				"CREATE TABLE DATA.PTS (S NTEXT, L NTEXT, V NTEXT)",
				"INSERT INTO DATA.PTS VALUES ('A', 'x', '3')",
				"DETACH DATABASE DATA",
				"INSERT INTO MFPGD (PGDIDJ, PGDPID, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFOR, PGDPLN, PGDNOM, PGDTOS, PGDSQA, PGDADS, PGDORC, PGDERC)"
						+ " VALUES ('1', '0', '4', '9', '20', '300', '440', '200', '1', '1', '4', '0', 'TABLE1', '2', 'Select L From PTS', '1', '000255000', '255255255')",
				"INSERT INTO MFPGD (PGDIDJ, PGDPID, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFOR, PGDPLN, PGDNOM, PGDSTP, PGDTOS, PGDSQA, PGDIM2)"
						+ " VALUES ('1', '0', '5', '12', '20', '520', '440', '200', '1', '1', '5', '0', 'CHART1', '4', '3', 'Select S, L, V, '''' From PTS', '\"A\"' || char(2))",
				x4(213, "CTRL(4)" + ARG + "1" + ARG + "COL_IND(1)" + ARG + "\"255000000\"" + ARG + "\"\""),
				x4(401, "DBPRF(0)" + ARG + "\"Insert Into PTS Values ('A', 'y', '4')\"" + ARG + "" + ARG + "1" + ARG + ""),
				x4(104, "1" + ARG + "0" + ARG + "0"),
				x4(214, "CTRL(4)" + ARG + "2" + ARG + "COL_IND(1)" + ARG + "TVAR(1)" + ARG + ""),
				set("CTRL(1)", "TVAR(1)" + PLUS + "\" \"" + PLUS + "ERRORCODE")};
		Activity form = StartDriver.startProject(SAMPLE, rows);
		assertEquals("000255000 0", waitForText((TextView) form.findViewById(0), "000255000 0"));
	}

	@Test
	public void controlEventsAndTimersRunTheirRows() throws Exception {
		// X4 runs the edit field's X6 rows (EVENT); a change of the field raises its X6, a click
		// on the button its X1, which starts TIMER(1): its action set ticks every 100 ms until it
		// cancels the timer on the third. The click also loads a page into the web view CTRL(4),
		// whose X21 and X23 rows run as the page starts and finishes.
		String[] rows = {
				x4(9, "CTRL(2)" + ARG + "X6"),
				"UPDATE MFPGD SET PGDEVN = 'X6' WHERE PGDIDC = '2'",
				"UPDATE MFPGD SET PGDEVN = 'X1' WHERE PGDIDC = '3'",
				"INSERT INTO MFPGD (PGDIDJ, PGDPID, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFOR, PGDPLN, PGDNOM, PGDEVN)"
						+ " VALUES ('1', '0', '4', '14', '20', '300', '440', '300', '1', '1', '4', '0', 'WEB1', 'X21' || char(2) || 'X23')",
				row("1", 2, "X6", 300, "CTRL(1)" + ARG + "1" + ARG + "\"changed \"" + PLUS + "CTRL(2)"),
				row("1", 3, "X1", 114, "CTRL(4)" + ARG + "1" + ARG + "1" + ARG + "\"file:///page.html\"" + ARG + "\"\"" + ARG + "0" + ARG + "\"\""),
				row("1", 4, "X21", 300, "VAR(6)" + ARG + "1" + ARG + "\"s\""),
				row("1", 4, "X23", 300, "VAR(7)" + ARG + "1" + ARG + "\"f\""),
				row("1", 3, "X1", 10, "TIMER(1)" + ARG + "100" + ARG + "ASET(tick)" + ARG + "0" + ARG + ""),
				row("1", 0, "P_TICK", 300, "VAR(5)" + ARG + "1" + ARG + "VAR(5)" + PLUS + "\"x\""),
				row("1", 0, "P_TICK", 1, "VAR(5)" + EQ + "\"xxx\""),
				row("1", 0, "P_TICK", 11, "TIMER(1)"),
				row("1", 0, "P_TICK", 3, ""),
				row("1", 0, "P_TICK", 300, "CTRL(1)" + ARG + "1" + ARG + "VAR(5)" + PLUS + "VAR(6)" + PLUS + "VAR(7)")};
		Activity form = StartDriver.startProject(SAMPLE, rows);
		TextView label = (TextView) form.findViewById(0);
		assertEquals("changed Type here", waitForText(label, "changed Type here"));
		waitForScripts(form);
		((EditText) form.findViewById(1)).setText("abc");
		assertEquals("changed abc", waitForText(label, "changed abc"));
		waitForScripts(form);

		// The host loads the page (no network): the web view reports its start and finish
		shadowOf((WebView) form.findViewById(3)).performSuccessfulPageLoadClientCallbacks();
		form.findViewById(2).performClick();
		StartDriver.settleScripts();
		for (int i = 0; i < 100 && !label.getText().toString().equals("xxxsf"); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertEquals("xxxsf", waitForText(label, "xxxsf"));
	}

	@Test
	public void aTimerWithoutANumberIsSkippedAndTheRowsGoOn() throws Exception {
		String[] rows = {
				x4(10, "TIMER(0)" + ARG + "100" + ARG + "ASET(tick)" + ARG + "0" + ARG + ""),
				x4(11, "TIMER()"),
				set("CTRL(1)", "\"went on\"")};
		Activity form = StartDriver.startProject(SAMPLE, rows);
		assertEquals("went on", waitForText((TextView) form.findViewById(0), "went on"));
	}

	@Test
	public void keysAndTheTurnOfTheScreenRunTheirRows() throws Exception {
		// Keys run X15 and the rows of their code (mapped: Enter 13, A 65) on key down alone; the
		// first form's second layout (PAGXP2.., PGDXP2..) is used when the screen turns, and X14 runs.
		String[] rows = {
				"UPDATE MFPAG SET PAGEVN = 'X4' || char(2) || 'X14' || char(2) || 'X15', PAGXP2 = '0', PAGYP2 = '0', PAGWD2 = '800', PAGHG2 = '480'",
				"UPDATE MFPGD SET PGDXP2 = '500', PGDYP2 = PGDYPS, PGDWD2 = '280', PGDHG2 = PGDHGT",
				row("X15", 300, "VAR(1)" + ARG + "1" + ARG + "VAR(1)" + PLUS + "KEYPRESSED"),
				row("X15", 300, "CTRL(2)" + ARG + "1" + ARG + "VAR(1)"),
				row("13", 300, "CTRL(1)" + ARG + "1" + ARG + "\"enter\""),
				row("65", 300, "CTRL(1)" + ARG + "1" + ARG + "\"letter\""),
				row("X14", 300, "CTRL(1)" + ARG + "1" + ARG + "\"turned\"")};
		Activity form = StartDriver.startProject(SAMPLE, rows);
		TextView label = (TextView) form.findViewById(0);
		waitForText(label, "Hello SAMPLE");
		StartDriver.settleScripts();
		for (int code : new int[] {KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_A}) {
			form.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
			form.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
			waitForText(label, code == KeyEvent.KEYCODE_A ? "letter" : "enter");
			StartDriver.settleScripts();
		}
		assertEquals("letter", label.getText().toString());
		assertEquals("1365", waitForText((TextView) form.findViewById(1), "1365"));

		// The label at x 20 of the 480 wide design on the 360 px wide screen, then at x 500 of the
		// 800 wide second layout on the 640 px wide screen.
		assertEquals(15, label.getLeft());
		RuntimeEnvironment.setQualifiers("+land");
		form.onConfigurationChanged(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		assertEquals("turned", waitForText(label, "turned"));
		assertEquals(400, label.getLeft());
	}

	@Test
	public void criticalSectionsLockAndReportTheirState() throws Exception {
		String[] rows = {
				x4(317, "CRIT_SEC(3)" + ARG + "0"),
				x4(319, "CRIT_SEC(3)" + ARG + "TVAR(1)"),
				x4(318, "CRIT_SEC(3)"),
				x4(319, "CRIT_SEC(3)" + ARG + "TVAR(2)"),
				x4(317, "CRIT_SEC(11)" + ARG + "0"),
				set("CTRL(1)", "TVAR(1)" + PLUS + "TVAR(2)" + PLUS + "\" \"" + PLUS + "ERRORCODE")};
		Activity form = StartDriver.startProject(SAMPLE, rows);
		assertEquals("10 -6", waitForText((TextView) form.findViewById(0), "10 -6"));
	}

	/**
	 * The list CTRL(5) (its records from a query of two rows, loaded by 104), whose record page holds
	 * the control's row and the label CTRL(7), which shows the record's column, so that the rows are
	 * counted for display.
	 */
	static String[] listOfTwoRecords(String control) {
		return new String[] {
				"CREATE TABLE MFPTD (PTDIDC NTEXT, PTDTCT NTEXT, PTDTPR NTEXT, PTDIND NTEXT, PTDPAR NTEXT, PTDORD NTEXT)",
				"INSERT INTO MFPTD VALUES ('5', 'CTRL(7)', '0', '1', '0', '1')",
				"INSERT INTO MFPGD (PGDIDJ, PGDPID, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFOR, PGDPLN, PGDNOM)"
						+ " VALUES ('1', '5', '7', '1', '0', '0', '40', '20', '1', '1', '7', '0', 'LABEL7')",
				"INSERT INTO MFPGD (PGDIDJ, PGDPID, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFOR, PGDPLN, PGDNOM, PGDTOS, PGDSQA, PGDCWP, PGDCHP)"
						+ " VALUES ('1', '0', '5', '13', '20', '300', '440', '300', '1', '1', '5', '0', 'LIST1', '3', 'Select 1 Union All Select 2', '440', '100')",
				control,
				x4(104, "1" + ARG + "0" + ARG + "0")};
	}

	@Test
	public void aListShowsTheTableOnItsRecordPage() throws Exception {
		// The list's record page holds the table CTRL(6), filled by a query of one row.
		String[] rows = listOfTwoRecords("INSERT INTO MFPGD (PGDIDJ, PGDPID, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFOR, PGDPLN, PGDNOM, PGDTOS, PGDSQA)"
				+ " VALUES ('1', '5', '6', '9', '0', '0', '400', '100', '1', '1', '6', '0', 'TABLE1', '2', 'Select ''a''')");
		Activity form = StartDriver.startProject(SAMPLE, rows);
		ListView table = null;
		for (int i = 0; i < 1500 && (table == null || table.getAdapter().getCount() == 0); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			table = find(form.findViewById(3), ListView.class);
		}
		assertEquals(1, table.getAdapter().getCount());
	}

	@Test
	public void aListShowsTheImageFileOfItsImageControl() throws Exception {
		// The list's record page holds the image control CTRL(6) (stretched, PGDSTP 2) of the
		// file img.png of the project folder, which the image loader reads.
		FileOutputStream png = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "img.png"));
		Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		String[] rows = listOfTwoRecords("INSERT INTO MFPGD (PGDIDJ, PGDPID, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFOR, PGDPLN, PGDNOM, PGDSTP, PGDLEP)"
				+ " VALUES ('1', '5', '6', '11', '0', '0', '100', '100', '1', '1', '6', '0', 'IMG1', '2', '\"img.png\"')");
		Activity form = StartDriver.startProject(SAMPLE, rows);
		// The loader reads on its threads and hands the image to the main thread after its batch delay
		ImageView image = null;
		for (int i = 0; i < 1500 && (image == null || image.getDrawable() == null); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			image = find(form.findViewById(3), ImageView.class);
		}
		assertEquals("20x10", image.getDrawable().getIntrinsicWidth() + "x" + image.getDrawable().getIntrinsicHeight());
	}
}
