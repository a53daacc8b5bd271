/*
 * Robolectric tests that run the sample project's file jobs and check the values they leave
 * behind. Each test lists script rows, mostly X4 rows made by x4 with their arguments joined by
 * ARG. run adds one more row that writes the joined values into CTRL(1), starts the sample, and
 * waits for the view with id 0 to show the expected text, which the test then asserts. The last
 * test instead puts its rows on a button's click and checks the Intents the form started.
 */
package com.JOINRF.CODQTD;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * The file jobs (files, archives, hashes, ciphers, images, opening a file in another app), each
 * driven from the start by the sample form's X4 rows, which write their results into the label
 * CTRL(1), "|" between the values.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class FileJobsTest extends Scripts {

	// MFACT rows run in the text order of ACTORD: numbering them from 10 again keeps them at two
	// digits, in the order they are written
	@Before
	public void numberRowsFromTen() {
		// JUnit calls this before every test, so no test's rows continue from the number that an
		// earlier test's rows reached.
		order = 10;
	}

	// The path of a file in the app's files folder, as an expression
	static String file(String name) {
		// The name goes in double quotes after a slash and is joined to KFOLDER with PLUS, so
		// file("tree/sub") yields KFOLDER, PLUS, then "/tree/sub" quoted; subfolders and wildcards
		// in the name pass through unchanged.
		return "KFOLDER" + PLUS + "\"/" + name + "\"";
	}

	// A row of the button CTRL(3)'s click event X1
	static String click(int code, String parameter) {
		// row builds the X1 row with '-2' in its key text, and the replace puts '3' in its place;
		// if row's text ever stops containing exactly "'1', '-2', 'X1'", nothing is replaced and
		// the row stays on '-2'.
		return row("X1", code, parameter).replace("'1', '-2', 'X1'", "'1', '3', 'X1'");
	}

	// The expressions joined with "|"
	static String join(String... expressions) {
		// PLUS "|" PLUS goes between neighbours only, so join("TVAR(1)", "ERRORCODE") gives
		// TVAR(1), PLUS, "|", PLUS, ERRORCODE, and a single expression comes back unchanged.
		return String.join(PLUS + "\"|\"" + PLUS, expressions);
	}

	// Starts the sample with the rows, then the row that shows the values, and waits for them
	static String run(String expected, String shown, String... rows) throws Exception {
		// The display row goes in the last slot so that it runs after every row it reports on.
		String[] all = java.util.Arrays.copyOf(rows, rows.length + 1);
		all[rows.length] = set("CTRL(1)", shown);
		Activity form = StartDriver.startProject(SAMPLE, all);
		// The text returned here is what the caller asserts, so a wait that ends on other text
		// fails the assertEquals with both texts shown.
		return waitForText((TextView) form.findViewById(0), expected);
	}

	@Test
	public void numberedFileSlotsWriteAppendAndReadLines() throws Exception {
		// Slot 1 is written with "42", then reopened with 3 and given "café" after a CR LF, then
		// read line by line; the two lines fill TVAR(1) and TVAR(2), and the third read's code
		// goes to TVAR(3). The second close of a closed slot gives TVAR(4), and opening slot 11
		// leaves its code in ERRORCODE.
		String[] rows = {
				x4(500, "FILE(1)" + ARG + file("slot.txt") + ARG + "2" + ARG + "3"),
				x4(502, "FILE(1)" + ARG + "\"\"" + ARG + "\"42\"" + ARG + "0"),
				x4(503, "FILE(1)"),
				x4(500, "FILE(1)" + ARG + file("slot.txt") + ARG + "3" + ARG + "3"),
				x4(502, "FILE(1)" + ARG + "\"<13><10>\"" + ARG + "\"caf\u00e9\"" + ARG + "1"),
				x4(503, "FILE(1)"),
				x4(500, "FILE(1)" + ARG + file("slot.txt") + ARG + "1" + ARG + "3"),
				x4(501, "FILE(1)" + ARG + "TVAR(1)" + ARG + "" + ARG + "\"<13><10>\"" + ARG + "0"),
				x4(501, "FILE(1)" + ARG + "TVAR(2)" + ARG + "" + ARG + "\"<13><10>\"" + ARG + "0"),
				x4(501, "FILE(1)" + ARG + "TVAR(3)" + ARG + "" + ARG + "\"<13><10>\"" + ARG + "0"),
				set("TVAR(3)", "ERRORCODE"),
				x4(503, "FILE(1)"),
				x4(503, "FILE(1)"),
				set("TVAR(4)", "ERRORCODE"),
				x4(500, "FILE(11)" + ARG + file("slot.txt") + ARG + "1" + ARG + "3")};
		// Reading "42" back after the second open shows that opening with 3 kept the first line.
		String expected = "42|caf\u00e9|-512|-511|-510";
		assertEquals(expected, run(expected, join("TVAR(1)", "TVAR(2)", "TVAR(3)", "TVAR(4)", "ERRORCODE"), rows));
	}

	@Test
	public void wholeFilesAreWrittenReadAndChecked() throws Exception {
		// Written and read with the same flags, the text comes back with "<9>" as literal
		// characters. 510 gives 1 for whole.txt and 0 for none.txt, and reading none.txt leaves
		// -503.
		String[] rows = {
				x4(509, file("whole.txt") + ARG + "\"Ol\u00e1 <9>\"" + ARG + "1" + ARG + "1"),
				x4(508, file("whole.txt") + ARG + "TVAR(1)" + ARG + "1" + ARG + "1"),
				x4(510, file("whole.txt") + ARG + "TVAR(2)"),
				x4(510, file("none.txt") + ARG + "TVAR(3)"),
				x4(509, file("one.txt") + ARG + "\"7\"" + ARG + "3" + ARG + "0"),
				x4(508, file("one.txt") + ARG + "TVAR(4)" + ARG + "3" + ARG + "0"),
				x4(508, file("none.txt") + ARG + "TVAR(5)" + ARG + "1" + ARG + "0")};
		String expected = "Ol\u00e1 <9>|1|0|7|-503";
		assertEquals(expected, run(expected, join("TVAR(1)", "TVAR(2)", "TVAR(3)", "TVAR(4)", "ERRORCODE"), rows));
	}

	/**
	 * After the new key b is written, both reads find their keys, so neither falls back to "none"
	 * and ERRORCODE stays 0.
	 */
	@Test
	public void iniValuesAreWrittenAndReadBack() throws Exception {
		// The file's last line has no line end: a new key of that last section goes on a line of its own
		String[] rows = {
				x4(509, file("k.ini") + ARG + "\"[S]\"" + PLUS + "ENTER" + PLUS + "\"a=1\"" + ARG + "2" + ARG + "0"),
				x4(308, file("k.ini") + ARG + "\"S\"" + ARG + "\"b\"" + ARG + "\"2\""),
				x4(307, file("k.ini") + ARG + "\"S\"" + ARG + "\"a\"" + ARG + "TVAR(1)" + ARG + "\"none\""),
				x4(307, file("k.ini") + ARG + "\"S\"" + ARG + "\"b\"" + ARG + "TVAR(2)" + ARG + "\"none\"")};
		String expected = "1|2|0";
		assertEquals(expected, run(expected, join("TVAR(1)", "TVAR(2)", "ERRORCODE"), rows));
	}

	@Test
	public void foldersAreMadeListedAndFilesRenamedAndDeleted() throws Exception {
		// Making tree/sub a second time gives the -515 kept in TVAR(1). The listing with 0 also
		// finds sub/b.txt and writes it with a backslash, while c.log and atxt are left out.
		String[] rows = {
				x4(506, file("tree/sub")),
				x4(506, file("tree/sub")),
				set("TVAR(1)", "ERRORCODE"),
				x4(509, file("tree/a.txt") + ARG + "\"a\"" + ARG + "2" + ARG + "0"),
				x4(509, file("tree/sub/b.txt") + ARG + "\"b\"" + ARG + "2" + ARG + "0"),
				x4(509, file("tree/c.log") + ARG + "\"c\"" + ARG + "2" + ARG + "0"),
				// '.' matches only itself: "*.txt" and "a.*" leave "atxt" out
				x4(509, file("tree/atxt") + ARG + "\"d\"" + ARG + "2" + ARG + "0"),
				x4(507, file("tree/*.txt") + ARG + "0" + ARG + "TVAR(2)" + ARG + "TVAR(3)" + ARG + "\",\""),
				x4(505, file("tree/a.txt") + ARG + file("tree/a.bak")),
				x4(504, file("tree/sub/b.txt")),
				x4(504, file("tree/sub")),
				x4(507, file("tree/a.*") + ARG + "2" + ARG + "TVAR(4)" + ARG + "TVAR(5)" + ARG + "\"\""),
				x4(507, file("tree/*") + ARG + "4" + ARG + "TVAR(6)" + ARG + "TVAR(7)" + ARG + "\"\""),
				x4(504, file("tree/sub"))};
		// After the rename, "a.*" with 2 finds only a.bak, and the last delete of the already
		// removed sub gives -516.
		String expected = "-515|a.txt,sub\\b.txt|2|a.bak|1|0|-516";
		assertEquals(expected, run(expected, join("TVAR(1)", "TVAR(2)", "TVAR(3)", "TVAR(4)", "TVAR(5)", "TVAR(7)", "ERRORCODE"), rows));
	}

	@Test
	public void copyFilesByNamePatternAndFolder() throws Exception {
		// Copying onto the existing one.txt with 0 gives -501, and with 1 gives 0. The pattern
		// copy takes a.txt but not b.log or atxt. The folder copy keeps the in/ subfolder, and a
		// missing source gives -501 both as a folder and as a pattern.
		String[] rows = {
				x4(509, file("src/a.txt") + ARG + "\"A\"" + ARG + "2" + ARG + "0"),
				x4(509, file("src/b.log") + ARG + "\"B\"" + ARG + "2" + ARG + "0"),
				x4(509, file("src/in/c.txt") + ARG + "\"C\"" + ARG + "2" + ARG + "0"),
				x4(509, file("src/atxt") + ARG + "\"D\"" + ARG + "2" + ARG + "0"),
				x4(511, file("src/a.txt") + ARG + file("one.txt") + ARG + "0"),
				x4(511, file("src/a.txt") + ARG + file("one.txt") + ARG + "0"),
				set("TVAR(1)", "ERRORCODE"),
				x4(511, file("src/a.txt") + ARG + file("one.txt") + ARG + "1"),
				set("TVAR(2)", "ERRORCODE"),
				x4(511, file("src/*.txt") + ARG + file("some") + ARG + "0"),
				x4(511, file("src/") + ARG + file("all") + ARG + "0"),
				x4(510, file("some/a.txt") + ARG + "TVAR(3)"),
				x4(510, file("some/b.log") + ARG + "TVAR(4)"),
				x4(510, file("all/in/c.txt") + ARG + "TVAR(5)"),
				// '.' matches only itself: "*.txt" leaves "atxt" out
				x4(510, file("some/atxt") + ARG + "TVAR(6)"),
				// A folder that does not exist, whole or by pattern
				x4(511, file("none/") + ARG + file("all") + ARG + "0"),
				set("TVAR(7)", "ERRORCODE"),
				x4(511, file("none/*.txt") + ARG + file("all") + ARG + "0")};
		String expected = "-501|0|1|0|1|0|-501|-501";
		assertEquals(expected, run(expected, join("TVAR(1)", "TVAR(2)", "TVAR(3)", "TVAR(4)", "TVAR(5)", "TVAR(6)", "TVAR(7)", "ERRORCODE"), rows));
	}

	@Test
	public void zipAddsToAnArchiveListsAndUnzipsEntries() throws Exception {
		// The first 512 takes two paths separated by CR. The second adds z3.txt to the same
		// archive, since the listing shows all three entries and a count of 3.
		String[] rows = {
				x4(509, file("z1.txt") + ARG + "\"one\"" + ARG + "2" + ARG + "0"),
				x4(509, file("z2.txt") + ARG + "\"two\"" + ARG + "2" + ARG + "0"),
				x4(509, file("z3.txt") + ARG + "\"three\"" + ARG + "2" + ARG + "0"),
				x4(512, file("a.zip") + ARG + file("z1.txt") + PLUS + "CR" + PLUS + file("z2.txt")),
				x4(512, file("a.zip") + ARG + file("z3.txt")),
				x4(514, file("a.zip") + ARG + "TVAR(1)" + ARG + "TVAR(2)" + ARG + "\",\""),
				x4(513, file("a.zip") + ARG + "2" + ARG + "\"\"" + ARG + file("u2.txt")),
				x4(513, file("a.zip") + ARG + "0" + ARG + "\"Z3.TXT\"" + ARG + file("u3.txt")),
				x4(508, file("u2.txt") + ARG + "TVAR(3)" + ARG + "2" + ARG + "0"),
				x4(508, file("u3.txt") + ARG + "TVAR(4)" + ARG + "2" + ARG + "0"),
				x4(513, file("a.zip") + ARG + "9" + ARG + "\"\"" + ARG + file("u9.txt"))};
		String expected = "z1.txt,z2.txt,z3.txt|3|two|three|-509";
		assertEquals(expected, run(expected, join("TVAR(1)", "TVAR(2)", "TVAR(3)", "TVAR(4)", "ERRORCODE"), rows));
	}

	@Test
	public void hashesOfTextAndFile() throws Exception {
		// Rows 1 and 3 hash the text "abc", row 2 hashes h.txt with 1 in the second argument, and
		// row 4 passes "key" as its key.
		String[] rows = {
				x4(509, file("h.txt") + ARG + "\"abc\"" + ARG + "2" + ARG + "0"),
				x4(304, "1" + ARG + "0" + ARG + "0" + ARG + "\"abc\"" + ARG + "TVAR(1)" + ARG + "\"\"" + ARG + "0"),
				x4(304, "2" + ARG + "1" + ARG + "0" + ARG + file("h.txt") + ARG + "TVAR(2)" + ARG + "\"\"" + ARG + "0"),
				x4(304, "3" + ARG + "0" + ARG + "0" + ARG + "\"abc\"" + ARG + "TVAR(3)" + ARG + "\"\"" + ARG + "0"),
				x4(304, "4" + ARG + "0" + ARG + "0" + ARG + "\"abc\"" + ARG + "TVAR(4)" + ARG + "\"key\"" + ARG + "0")};
		// These are the standard CRC-32, MD5 and SHA-256 of "abc". The file's MD5 matches the
		// text's, so h.txt holds exactly "abc" with no line end. The keyed result differs from the
		// plain SHA-256.
		String expected = "352441C2|900150983CD24FB0D6963F7D28E17F72"
				+ "|BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD"
				+ "|9C196E32DC0175F86F4B1CB89289D6619DE6BEE699E4C378E68309ED97A1A6AB";
		assertEquals(expected, run(expected, join("TVAR(1)", "TVAR(2)", "TVAR(3)", "TVAR(4)"), rows));
	}

	// The key token stays empty: key tokens are decoded with CDadosCarregados.userName, which
	// nothing sets, and only the empty token decodes with it (to the empty key). The profile flag
	// goes into the cipher's key, so a different flag is a different key.
	@Test
	public void encryptAndDecryptTextAndFiles() throws Exception {
		// Decrypting with 0, as the text was encrypted, restores it; decrypting with 1 fails, and
		// its message is kept in TVAR(3).
		String[] rows = {
				x4(527, "0" + ARG + "" + ARG + "0" + ARG + "\"Caf\u00e9 12.50\"" + ARG + "TVAR(1)" + ARG + "0"),
				x4(528, "0" + ARG + "" + ARG + "0" + ARG + "TVAR(1)" + ARG + "TVAR(2)" + ARG + "0"),
				x4(528, "0" + ARG + "" + ARG + "0" + ARG + "TVAR(1)" + ARG + "TVAR(3)" + ARG + "1"),
				set("TVAR(3)", "ERRORMSG"),
				x4(509, file("sealed.txt") + ARG + "\"line 1<13><10>line 2\"" + ARG + "2" + ARG + "1"),
				x4(527, "1" + ARG + "" + ARG + "0" + ARG + file("sealed.txt") + ARG + file("sealed.txt") + ARG + "0"),
				x4(528, "1" + ARG + "" + ARG + "0" + ARG + file("sealed.txt") + ARG + file("opened.txt") + ARG + "0"),
				x4(508, file("opened.txt") + ARG + "TVAR(4)" + ARG + "2" + ARG + "1"),
				x4(527, "1" + ARG + "" + ARG + "0" + ARG + file("sealed.txt") + ARG + file("sealed.txt") + ARG + "0")};
		// ERRORMSG holds two lines joined by CR LF.
		String expected = "Caf\u00e9 12.50|Error decrypting buffer!\r\nUser signature doesn't match!|line 1<13><10>line 2|-1";
		assertEquals(expected, run(expected, join("TVAR(2)", "TVAR(3)", "TVAR(4)", "ERRORCODE"), rows));
	}

	@Test
	public void imagesAreRotatedResizedConvertedAndMeasured() throws Exception {
		// The rows reach this 40 by 20 image through file(), so it must be written into the same
		// files folder that KFOLDER names.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", new File(RuntimeEnvironment.getApplication().getFilesDir(), "pic.png"));
		// Turning by 90 swaps width and height to 20 by 40, 50 halves both to 20 by 10, and the
		// BMP keeps 40 by 20. The GIF conversion's -15 goes to TVAR(9), and measuring a missing
		// file leaves -14.
		String[] rows = {
				x4(532, file("pic.png") + ARG + "0" + ARG + "TVAR(1)" + ARG + "TVAR(2)"),
				x4(529, file("pic.png") + ARG + "0" + ARG + file("turned.png") + ARG + "0" + ARG + "90" + ARG + "0"),
				x4(532, file("turned.png") + ARG + "0" + ARG + "TVAR(3)" + ARG + "TVAR(4)"),
				x4(530, file("pic.png") + ARG + "0" + ARG + file("half.jpg") + ARG + "0" + ARG + "50" + ARG + "0" + ARG + "0" + ARG + "0"),
				x4(532, file("half.jpg") + ARG + "0" + ARG + "TVAR(5)" + ARG + "TVAR(6)"),
				x4(531, file("pic.png") + ARG + "0" + ARG + file("pic.bmp") + ARG + "0" + ARG + "0"),
				x4(532, file("pic.bmp") + ARG + "0" + ARG + "TVAR(7)" + ARG + "TVAR(8)"),
				x4(531, file("pic.png") + ARG + "0" + ARG + file("pic.gif") + ARG + "0" + ARG + "0"),
				set("TVAR(9)", "ERRORCODE"),
				x4(532, file("none.png") + ARG + "0" + ARG + "TVAR(10)" + ARG + "TVAR(11)")};
		String expected = "40|20|20|40|20|10|40|20|-15|-14";
		assertEquals(expected, run(expected, join("TVAR(1)", "TVAR(2)", "TVAR(3)", "TVAR(4)", "TVAR(5)", "TVAR(6)", "TVAR(7)", "TVAR(8)", "TVAR(9)", "ERRORCODE"), rows));
	}

	@Test
	public void openAFileOrUriInAnotherApp() throws Exception {
		// The type of report.pdf is looked up from its extension, so the mapping must be
		// registered before the click.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
		File report = new File(RuntimeEnvironment.getApplication().getFilesDir(), "report.pdf");
		Files.write(report.toPath(), "%PDF".getBytes(StandardCharsets.ISO_8859_1));
		// The button's click (X1) runs the rows, so that the host sees the Intents only after the start
		String[] rows = {
				"UPDATE MFPGD SET PGDEVN = 'X1' WHERE PGDIDC = '3'",
				click(771, file("report.pdf") + ARG + "\"\"" + ARG + "\"\"" + ARG + "\"\""),
				click(771, "\"geo:0,0?q=Lisboa\"" + ARG + "\"text/plain\"" + ARG + "\"edit\"" + ARG + "\"\""),
				click(300, "CTRL(1)" + ARG + "1" + ARG + "\"opened\"")};
		Activity form = StartDriver.startProject(SAMPLE, rows);
		// View ids run one below the CTRL number, as CTRL(1) is id 0, so id 2 is the button
		// CTRL(3).
		form.findViewById(2).performClick();
		// Once "opened" shows, both 771 rows, which come before it, have already run.
		waitForText((TextView) form.findViewById(0), "opened");
		// The last Intent started comes first
		Intent edit = shadowOf(form).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals("geo:0,0?q=Lisboa", edit.getData().toString());
		assertEquals("text/plain", edit.getType());
		Intent view = shadowOf(form).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// An empty type makes the file open with ACTION_VIEW, a file Uri and the type from its
		// extension.
		assertEquals(Uri.fromFile(report), view.getData());
		assertEquals("application/pdf", view.getType());
	}
}
