// Stands in for the PC's printer that the PC server draws on (command 62, the report printing of
// action 800): each document's drawing operations are kept, one a line, in the text file
// NAME.txt of the server's folder, and images sent with 04/05 are saved into that folder.
package pcserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The printer has one A4 page at 254 dots per inch (10 a millimetre) that it can print on
 * whole, and one fixed-pitch font whose characters are 3/5 of its height wide (10 points, 35
 * dots, until the client sets another). Answers 63 OK (and the values asked), or NOTOK\b and
 * the error. The operations that the client sends (fields after the operation, separated by \b),
 * and the lines they write:
 * 1 name: starts the document NAME (START name); 2: ends it (END); 3: the device capabilities,
 * answered as OK, the page's width in dots, the dots per inch and the printable area's left and
 * top offsets (the report renderer takes the second as its resolution and subtracts the last two
 * from its margins); 4: a new page (PAGE); 5 height bold italic underline name: the font, its
 * height in dots (FONT ...); 6 text: the client's colour "RRRGGGBBB" (FONTNAME text); 7 and 8
 * left top right bottom: a frame and an ellipse (RECT ..., ELLIPSE ...); 9 left top right bottom
 * pen: a line (LINE ...); 10 text format and 13 text format: the text's height and width in
 * dots, answered as OK and the number (the format holds DrawText flags); 11 text left top right
 * bottom format: text (TEXT left top right bottom format text); 12 file size left top width
 * height: an image, whose file then comes LZMA-compressed in 04 blocks and a 05 with their count
 * (answered 06 OK or 37 and the error, then 63) and is saved under its own name (IMAGE name left
 * top width height); 0: closes (no answer).
 */
class Printer implements AutoCloseable {
	static final int PAGE_WIDTH = 2100, DPI = 254;

	PrintWriter document;
	double fontHeight = 10 * DPI / 72;
	// The image announced by operation 12 and the blocks of its file received so far
	String[] image;
	ByteArrayOutputStream upload;
	int blocks;

	static Printer of(Session session) {
		return session.state(Printer.class, Printer::new);
	}

	/** 62: an operation on the printer. */
	static void draw(Session session, byte[] payload) throws Exception {
		Printer printer = of(session);
		String[] fields = Session.text(payload).split("\b", -1);
		String operation = fields[0];
		String rest = String.join("\t", Arrays.copyOfRange(fields, 1, fields.length));
		if (operation.equals("0")) {
			printer.close();
			return;
		}
		if (operation.equals("1")) {
			printer.close();
			String name = fields.length > 1 ? fields[1].replaceAll("[^A-Za-z0-9._-]", "_") : "";
			printer.document = new PrintWriter(new File(session.server().folder, name + ".txt"), "UTF-8");
			printer.write("START\t" + rest);
		} else if (printer.document == null) {
			session.reply("63", "NOTOK\bNo document is started!");
			return;
		} else if (operation.equals("3")) {
			session.reply("63", "OK\b" + PAGE_WIDTH + "\b" + DPI + "\b0\b0");
			return;
		} else if (operation.equals("10") || operation.equals("13")) {
			String text = fields.length > 1 ? fields[1] : "";
			long size = operation.equals("10") ? Math.round(text.split("\n", -1).length * printer.fontHeight)
					: Math.round(text.length() * printer.fontHeight * 3 / 5);
			session.reply("63", "OK\b" + size);
			return;
		} else if (operation.equals("12")) {
			printer.image = fields;
			printer.upload = new ByteArrayOutputStream();
			printer.blocks = 0;
			return;
		} else if (operation.equals("5")) {
			printer.fontHeight = Double.parseDouble(fields[1].trim());
			printer.write("FONT\t" + rest);
		} else if (operation.equals("11")) {
			printer.write("TEXT\t" + String.join("\t", Arrays.copyOfRange(fields, 2, fields.length)) + "\t" + fields[1]);
		} else {
			String[] names = {"", "", "END", "", "PAGE", "", "FONTNAME", "RECT", "ELLIPSE", "LINE"};
			int index = Integer.parseInt(operation);
			if (index >= names.length || names[index].isEmpty()) {
				session.reply("63", "NOTOK\bUnknown operation " + operation + "!");
				return;
			}
			printer.write(names[index] + (rest.isEmpty() ? "" : "\t" + rest));
			if (index == 2)
				printer.close();
		}
		session.reply("63", "OK");
	}

	/** 04: a block of the image's compressed file (no answer). */
	static void block(Session session, byte[] payload) throws Exception {
		Printer printer = of(session);
		if (printer.upload != null) {
			printer.upload.write(payload);
			printer.blocks++;
		}
	}

	/** 05: the count of blocks sent; saves the image and answers 06 and 63. */
	static void upload(Session session, byte[] payload) throws Exception {
		Printer printer = of(session);
		String count = Session.text(payload);
		if (printer.image == null || !count.equals("" + printer.blocks)) {
			session.reply("37", printer.image == null ? "No image was announced!" : "Received " + printer.blocks + " blocks of " + count + "!");
			printer.image = null;
			return;
		}
		String name = new File(printer.image[1].replace('\\', '/')).getName();
		try (ByteArrayInputStream in = new ByteArrayInputStream(printer.upload.toByteArray());
				OutputStream out = new FileOutputStream(new File(session.server().folder, name))) {
			// LZMA properties (5 bytes), the size (8 bytes, little-endian), then the data
			byte[] properties = in.readNBytes(5);
			long size = 0;
			for (int i = 0; i < 8; i++)
				size |= (long) in.read() << (8 * i);
			SevenZip.Compression.LZMA.Decoder decoder = new SevenZip.Compression.LZMA.Decoder();
			if (!decoder.SetDecoderProperties(properties) || !decoder.Code(in, out, size))
				throw new java.io.IOException("the file is not LZMA data");
		} catch (Exception e) {
			session.reply("37", e.getMessage());
			printer.image = null;
			return;
		}
		session.reply("06", "OK");
		String[] at = Arrays.copyOfRange(printer.image, 3, printer.image.length);
		printer.write("IMAGE\t" + name + "\t" + String.join("\t", at));
		printer.image = null;
		session.reply("63", "OK");
	}

	/** 97: the client reports its own error; drops the image being received. */
	static void cancel(Session session, byte[] payload) {
		of(session).image = null;
	}

	void write(String line) {
		document.println(line);
		document.flush();
	}

	public void close() {
		if (document != null)
			document.close();
		document = null;
	}
}
