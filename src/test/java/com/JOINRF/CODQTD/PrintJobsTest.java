package com.JOINRF.CODQTD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code128Reader;
import com.google.zxing.oned.Code39Reader;
import com.google.zxing.oned.Code93Reader;
import com.google.zxing.oned.ITFReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Printing and barcodes from the start: the sample form's X4 rows print a report (action 600) on
 * the printer of an MFPRT row, or draw a barcode (action 603), and write the error code into the
 * label CTRL(1).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class PrintJobsTest extends Scripts {

	static final File FILES = RuntimeEnvironment.getApplication().getFilesDir();

	/** The printer table with printer 1 of the type, connection type, port and address. */
	static String[] printer(int type, int connection, String port, String address) {
		return new String[] {
				"CREATE TABLE MFPRT (PRTNUM NTEXT, PRTPRT NTEXT, PRTCTP NTEXT, PRTCOM NTEXT, PRTBDR NTEXT, PRTDTB NTEXT, PRTSTB NTEXT, PRTPAR NTEXT, PRTSRV NTEXT, PRTTMW NTEXT, PRTMIS NTEXT, PRTACL NTEXT)",
				"INSERT INTO MFPRT (PRTNUM, PRTPRT, PRTCTP, PRTCOM, PRTSRV) VALUES ('1', '" + type + "', '" + connection + "', '" + port + "', '" + address + "')"};
	}

	/**
	 * Action 600: prints the report on PRT(1) with the data and RVAR(1) = name; to the file when
	 * toFile is not null, then keeps ERRORCODE in the variable.
	 */
	static String[] print(String report, String data, String name, String toFile, String error) {
		return new String[] {
				x4(600, "PRT(1)" + ARG + "\"" + report + "\"" + ARG + "\"" + data + "\"" + ARG + "RVAR(1)" + FIELD + "1" + FIELD + "\"" + name + "\""
						+ ARG + "0" + ARG + "" + ARG + "\"\"" + ARG + (toFile == null ? "0" : "1") + ARG + "\"" + (toFile == null ? "" : toFile) + "\""
						+ ARG + "PRJ()" + ARG + "0"),
				set(error, "ERRORCODE")};
	}

	/** Shows the values in the label, one space between each two. */
	static String show(String... values) {
		String expression = values[0];
		for (int i = 1; i < values.length; i++)
			expression += PLUS + "\" \"" + PLUS + values[i];
		return set("CTRL(1)", expression);
	}

	static String[] join(String[]... parts) {
		List<String> all = new ArrayList<String>();
		for (String[] part : parts)
			all.addAll(Arrays.asList(part));
		return all.toArray(new String[0]);
	}

	/** Writes the report template into the app's folder and returns its path. */
	static String report(String name, String text) throws Exception {
		File file = new File(FILES, name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	@Test
	public void printAReportOnATextPrinter() throws Exception {
		String report = report("TICKET.FRM", "<CT L 0 0 8>Invoice</CT><CA 0 1 N L 0 -2 8 -1><EF>");
		File out = new File(FILES, "TICKET.TXT");
		try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			CompletableFuture<byte[]> received = receive(printer);
			Activity form = StartDriver.startProject(SAMPLE, join(
					printer(-1, 4, "" + printer.getLocalPort(), "127.0.0.1"),
					print(report, "", "Ada", null, "TVAR(1)"),
					print(report, "", "Bob", out.getPath(), "TVAR(2)"),
					// Print to file without a file name
					print(report, "", "Cy", "", "TVAR(3)"),
					new String[] {show("TVAR(1)", "TVAR(2)", "TVAR(3)")}));
			assertEquals("0 0 -3", waitForText((TextView) form.findViewById(0), "0 0 -3"));
			assertEquals("Invoice \r\nAda     ", new String(received.get(10, TimeUnit.SECONDS), StandardCharsets.ISO_8859_1));
			assertEquals("Invoice \r\nBob     ", new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1));
		}
	}

	/** Prints the report on a printer of the type into the file and returns the file's text. */
	static String printToFile(int type, String report, String file) throws Exception {
		File out = new File(FILES, file);
		Activity form = StartDriver.startProject(SAMPLE, join(printer(type, 0, "", ""), print(report, "", "", out.getPath(), "CTRL(1)")));
		assertEquals("0", waitForText((TextView) form.findViewById(0), "0"));
		return new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void alignTextOnTheSecondTextPrinterAndOnALabelPrinter() throws Exception {
		String fields = "<CT R 0 0 6>Ab</CT><CT C 0 -2 6>Cd</CT>";
		assertEquals("    Ab\r\n  Cd  ", printToFile(-21, report("FIELDS.FRM", fields + "<EF>"), "FIELDS.TXT"));
		// The label printer's TEXT commands carry the padded texts
		String label = printToFile(-5, report("FIELDS.LBL", "<PP 80 40 0 0 0 0>" + fields + "<EF>"), "FIELDS.CMD");
		assertTrue(label, label.contains(" 0 0     Ab\r\n") && label.contains("   Cd  \r\n"));
	}

	@Test
	public void endALabelPageWithItsFooter() throws Exception {
		String label = printToFile(-5, report("PAGES.LBL", "<PP 80 40 0 0 0 0><CT L 0 2 6>One</CT><EP><CT L 0 2 6>Two</CT>"
				+ "<PF 30><CT L 0 32 6>Foot</CT></PF><EF>"), "PAGES.CMD");
		// Each page ends with its footer and PRINT, each command with CR LF
		String page = "! 0 200 200 320 1\r\nTEXT 0 3 0 16 %s\r\nTEXT 0 3 0 256 Foot\r\nPRINT\r\n";
		assertEquals(String.format(page, "One") + String.format(page, "Two"), label);
	}

	@Test
	public void drawAFilledCircleOnAZplLabel() throws Exception {
		// The circle's thickness is its fourth field, not the right margin of PP
		String label = printToFile(-4, report("CIRCLE.LBL", "<PP 80 40 0 0 2 0><CF 20 20 5 1><EF>"), "CIRCLE.ZPL");
		assertTrue(label, label.contains("^GC80,8,B^FS"));
	}

	@Test
	public void padToTheLineBeforeTheEndOfAPageWithMargins() throws Exception {
		// 10 lines, 1 of top and 1 of bottom margin: TP 1 goes to line 7 of the 8 between them
		String text = printToFile(-1, report("TP.FRM", "<PP 40 10 0 1 0 1><CT L 0 0 4>Head</CT><TP 1><CT L 0 0 4>Foot</CT><EF>"), "TP.TXT");
		assertEquals(" \r\nHead\r\n\r\n\r\n\r\n\r\n\r\nFoot\r\n\r\n", text);
	}

	@Test
	public void mapACharacterOnAScriptPrinter() throws Exception {
		String text = printToFile(-30, report("MAP.FRM", "<CR 65 66><CT L 0 0 6>Ab</CT><EF>"), "MAP.TXT");
		assertTrue(text, text.contains("Bb"));
	}

	/** Prints the report with RVAR(1) = name on a printer of the type over TCP and returns what it received. */
	static byte[] printOn(int type, String report, String name) throws Exception {
		try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			CompletableFuture<byte[]> received = receive(printer);
			Activity form = StartDriver.startProject(SAMPLE, join(printer(type, 4, "" + printer.getLocalPort(), "127.0.0.1"), print(report, "", name, null, "CTRL(1)")));
			byte[] data = received.get(20, TimeUnit.SECONDS);
			assertEquals("0", waitForText((TextView) form.findViewById(0), "0"));
			return data;
		}
	}

	/** The lines, width bytes each, as a picture with the set bits black. */
	static Bitmap picture(byte[] lines, int width) {
		Bitmap page = Bitmap.createBitmap(width * 8, lines.length / width, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < page.getHeight(); y++)
			for (int x = 0; x < width * 8; x++)
				page.setPixel(x, y, (lines[y * width + x / 8] & (0x80 >> (x % 8))) != 0 ? Color.BLACK : Color.WHITE);
		return page;
	}

	/** Unpacks the ESC v groups: lines, line width, then runs (257 - n copies) and literals (n + 1 bytes) that go on across lines. */
	static Bitmap unpackGroups(byte[] data) {
		ByteArrayOutputStream lines = new ByteArrayOutputStream();
		int width = 0;
		for (int p = 0; p + 3 < data.length; ) {
			if (data[p] != 27 || data[p + 1] != 'v') {
				p++;
				continue;
			}
			int end = lines.size() + (data[p + 2] & 0xFF) * (width = data[p + 3] & 0xFF);
			for (p += 4; lines.size() < end; p++) {
				int n = data[p] & 0xFF;
				if (n < 128) {
					lines.write(data, p + 1, n + 1);
					p += n + 1;
				} else {
					for (int i = 0; i < 257 - n; i++) lines.write(data[p + 1]);
					p++;
				}
			}
		}
		return picture(lines.toByteArray(), width);
	}

	@Test
	public void printAPageWhoseLinesAreNotAMultipleOfFourBytesOnABitmapPrinter() throws Exception {
		// 81 mm at 8 pixels a millimetre: 81 bytes a line, which the page's bitmap pads to 84
		Bitmap page = unpackGroups(printOn(-31, report("WIDE.FRM", "<PP 81 40 0 0 0 0><IB 0 1 1 2 10 0 20 0 2 3 0 0 0 0><EF>"), "PR-44"));
		assertEquals("PR-44", decode(page));
		// The bars stand straight: each line that holds black is the same
		Set<String> lines = new HashSet<String>();
		int[] line = new int[page.getWidth()];
		for (int y = 0; y < page.getHeight(); y++) {
			page.getPixels(line, 0, line.length, 0, y, line.length, 1);
			if (Arrays.stream(line).anyMatch(pixel -> pixel == Color.BLACK))
				lines.add(Arrays.toString(line));
		}
		assertEquals(1, lines.size());
	}

	@Test
	public void printAReportAsAnImageToAFileAndToARasterPrinter() throws Exception {
		// The pages are 80 x 40 mm; IB draws RVAR(1) as a Code 128 symbol, 2 pixels a module.
		String pages = report("PAGES.FRM", "<PP 80 40 0 0 0 0><CT L 2 2 70>Invoice</CT><EP><IB 0 1 1 2 10 0 20 0 2 3 0 0 0 0><EF>");
		String image = new File(FILES, "LABEL.BMP").getPath();
		Activity form = StartDriver.startProject(SAMPLE, join(printer(-11, 0, "", ""), print(pages, image, "PR-42", null, "CTRL(1)")));
		assertEquals("0", waitForText((TextView) form.findViewById(0), "0"));
		// 4 pixels a millimetre; a file a page, numbered from 1
		Bitmap page = BitmapFactory.decodeStream(new FileInputStream(new File(FILES, "LABEL_001.BMP")));
		assertEquals(320, page.getWidth());
		page = BitmapFactory.decodeStream(new FileInputStream(new File(FILES, "LABEL_002.BMP")));
		assertEquals("PR-42", decode(page));

		// ESC/POS raster over TCP: ESC @, then GS v 0 with the page at 8 pixels a millimetre
		String report = report("LABEL.FRM", "<PP 80 40 0 0 0 0><CT L 2 2 70>Invoice</CT><IB 0 1 1 2 10 0 20 0 2 3 0 0 0 0><EF>");
		ByteBuffer data = ByteBuffer.wrap(printOn(-25, report, "PR-43")).order(ByteOrder.LITTLE_ENDIAN);
		byte[] head = new byte[4];
		data.get(head);
		assertEquals("\u001b@\u001dv", new String(head, StandardCharsets.ISO_8859_1));
		assertEquals(0x0030, data.getShort());
		int widthBytes = data.getShort(), height = data.getShort();
		assertEquals(80, widthBytes);
		assertEquals(320, height);
		byte[] lines = new byte[widthBytes * height];
		data.get(lines);
		assertEquals("PR-43", decode(picture(lines, widthBytes)));
	}

	/** Action 603: draws the text as the symbology (module, wide ratio, bar height) on the control or into the file. */
	static String barcode(String text, int symbology, double module, double ratio, int barHeight, String control, String file, String result) {
		return x4(603, "\"" + text + "\"" + ARG + symbology + ARG + module + ARG + ratio + ARG + "10" + ARG + "0" + ARG + barHeight + ARG
				+ control + ARG + (file.isEmpty() ? "\"\"" : "\"" + new File(FILES, file).getPath() + "\"") + ARG + "0" + ARG + "0" + ARG + "0" + ARG + result);
	}

	@Test
	public void drawABarcodeOnADrawingControl() throws Exception {
		String[] rows = {
				"INSERT INTO MFPGD (PGDIDJ, PGDPID, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDBCR, PGDFOR, PGDPLN, PGDNOM)"
						+ " VALUES ('1', '0', '4', '7', '20', '300', '200', '200', '1', '0', '255255255', '4', '0', 'DRAW1')",
				barcode("WT-1", 99, 1, 3, 20, "CTRL(99)", "", ""),
				set("TVAR(1)", "ERRORCODE"),
				barcode("https://example.org/item/42", 8, 4, 3, 20, "CTRL(4)", "", ""),
				// Text on a drawing control whose font is 30 points, style bold: in blue at the
				// control's size (109), then in green (220)
				"INSERT INTO MFPGD (PGDIDJ, PGDPID, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDBCR, PGDFOR, PGDPLN, PGDNOM, PGDFNT, PGDFNS, PGDFNP)"
						+ " VALUES ('1', '0', '5', '7', '20', '520', '440', '260', '1', '0', '255255255', '5', '0', 'DRAW2', 'Arial', '30', '1')",
				x4(109, "CTRL(5)" + ARG + "2" + ARG + "\"Ab\"" + ARG + "000000200" + ARG + "0" + ARG + "0" + ARG + "\"255255255\""),
				x4(220, "CTRL(5)" + ARG + "0" + ARG + "100" + ARG + "400" + ARG + "250" + ARG + "\"Ab\"" + ARG + "000128000" + ARG + "1"),
				show("TVAR(1)", "ERRORCODE")};
		Activity form = StartDriver.startProject(SAMPLE, rows);
		// An unknown drawing control is -416; the QR code is drawn on the control
		assertEquals("-416 0", waitForText((TextView) form.findViewById(0), "-416 0"));
		// The drawing control draws on a canvas of its own too, as a hardware-accelerated window has it draw
		View drawing = form.findViewById(3);
		drawing.draw(new Canvas(Bitmap.createBitmap(drawing.getWidth(), drawing.getHeight(), Bitmap.Config.ARGB_8888)));
		View screen = form.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		assertEquals("https://example.org/item/42", decode(shot));
		// "Ab" at 30 points stands more than 18 pixels tall (mdpi), in its colour
		assertTrue(rowsIn(shot, Color.rgb(0, 0, 200)) > 18);
		assertTrue(rowsIn(shot, Color.rgb(0, 128, 0)) > 18);
	}

	/** The number of pixel rows of the picture that hold the colour. */
	static int rowsIn(Bitmap bitmap, int color) {
		int rows = 0;
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				if (bitmap.getPixel(x, y) == color) {
					rows++;
					break;
				}
			}
		}
		return rows;
	}

	@Test
	public void drawBarcodesIntoImageFiles() throws Exception {
		String[] rows = {
				// Code 39, wide = 3 narrow: every character is 7 narrow + 3 wide = 16 pixels
				barcode("CODE-39 $1", 2, 1, 3, 20, "", "C39.BMP", "TVAR(1)"),
				// Lower case needs Full ASCII: "a" is drawn as "+A"
				barcode("Ab", 2, 1, 2, 20, "", "C39A.BMP", ""),
				// Code 93 "TEST93": the check characters are C = "+" and K = "6"
				barcode("TEST93", 3, 1, 3, 20, "", "C93.BMP", "TVAR(2)"),
				// Code 128 "1234" in code set C: start C (105), 12, 34, check (105 + 12 + 2 * 34) % 103 = 82, stop
				barcode("1234", 1, 1, 3, 20, "", "C128.BMP", "TVAR(3)"),
				// GS stands for FNC1, which a GS1 reader gives back as GS
				barcode("12\u001d34", 1, 1, 3, 20, "", "GS1.BMP", ""),
				// Interleaved 2 of 5 draws its wide elements ratio times the module
				barcode("123456", 4, 1, 3, 20, "", "ITF.BMP", ""),
				show("TVAR(1)", "TVAR(2)", "TVAR(3)", "ERRORCODE")};
		Activity form = StartDriver.startProject(SAMPLE, rows);
		assertEquals((12 * 16) + " " + (10 * 9 + 1) + " 57 0", waitForText((TextView) form.findViewById(0), "192 91 57 0"));

		assertEquals("CODE-39 $1", new Code39Reader().decodeRow(0, row("C39.BMP"), null).getText());
		assertEquals("Ab", new Code39Reader(false, true).decodeRow(0, row("C39A.BMP"), null).getText());
		BitArray row = row("C93.BMP");
		assertEquals("TEST93", new Code93Reader().decodeRow(0, row, null).getText());
		assertEquals("101110110" + "100100010", modules(row, 10 + 7 * 9, 18));
		row = row("C128.BMP");
		assertEquals("1234", new Code128Reader().decodeRow(0, row, null).getText());
		assertEquals("10010011110", modules(row, 10 + 33, 11));
		assertEquals("12\u001d34", new Code128Reader().decodeRow(0, row("GS1.BMP"),
				Collections.singletonMap(DecodeHintType.ASSUME_GS1, true)).getText());
		assertEquals("123456", new ITFReader().decodeRow(0, row("ITF.BMP"), null).getText());
	}

	/** The middle row of the image file's 20 pixel tall bars. */
	static BitArray row(String file) throws Exception {
		Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(new File(FILES, file)));
		BitArray row = new BitArray(bitmap.getWidth());
		for (int x = 0; x < bitmap.getWidth(); x++) {
			if (bitmap.getPixel(x, 10) == Color.BLACK) row.set(x);
		}
		return row;
	}

	static String modules(BitArray row, int from, int count) {
		StringBuilder s = new StringBuilder();
		for (int x = from; x < from + count; x++) s.append(row.get(x) ? '1' : '0');
		return s.toString();
	}

	/** Accepts one client on the server and returns what it sent until it closed. */
	static CompletableFuture<byte[]> receive(ServerSocket server) {
		return CompletableFuture.supplyAsync(() -> {
			try (Socket client = server.accept(); InputStream in = client.getInputStream()) {
				return in.readAllBytes();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** Reads the one symbol in the picture. */
	static String decode(Bitmap bitmap) throws Exception {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
		return new MultiFormatReader().decode(binary, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
	}
}
