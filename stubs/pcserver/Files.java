// Stands in for the PC server's files that RemoteConnection reaches: each terminal's
// synchronization folders (the files the PC sends it, the files it received from it) and the files
// of the server's folder that terminals send, fetch, list and check.
package pcserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A terminal's synchronization folders are FOLDER/CODE/ToPDA (the files sent to it at its next
 * synchronization, which then leave the folder) and FOLDER/CODE/ToPC (the files it sent), CODE
 * being the terminal code it identified with. A server file is named by its path in FOLDER ('\'
 * or '/'). A payload's text fields are UTF-8, each one ended by BS, and data follows them; an
 * answer is OK and its fields and data, or NOTOK and the error.
 */
class Files {

	/** A payload's fields, read one by one, and the data after them. */
	static class Fields {
		final byte[] payload;
		int at;

		Fields(byte[] payload) {
			this.payload = payload;
		}

		String next() {
			int end = at;
			while (end < payload.length && payload[end] != 8)
				end++;
			String text = new String(payload, at, end - at, StandardCharsets.UTF_8);
			at = Math.min(end + 1, payload.length);
			return text;
		}

		byte[] data(int length) {
			at += length;
			return Arrays.copyOfRange(payload, at - length, at);
		}

		byte[] rest() {
			return data(payload.length - at);
		}
	}

	/** OK, the fields each ended by BS, then the data. */
	static byte[] ok(byte[] data, String... fields) throws IOException {
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		answer.write("OK".getBytes(StandardCharsets.UTF_8));
		for (String field : fields)
			answer.write((field + "\b").getBytes(StandardCharsets.UTF_8));
		answer.write(data);
		return answer.toByteArray();
	}

	/** The file of a name in the server's folder, or null outside it. */
	static File file(Session session, String name) throws IOException {
		File folder = session.server().folder.getCanonicalFile();
		File file = new File(folder, name.replace('\\', '/')).getCanonicalFile();
		return file.toPath().startsWith(folder.toPath()) ? file : null;
	}

	/**
	 * 40: records flag, sync parameter, then each file as its name, its size and its data: they
	 * go into the terminal's ToPC. Answers 41 with the files of its ToPDA in the same way, which
	 * then leave it.
	 */
	static void synchronize(Session session, byte[] payload) throws Exception {
		Fields fields = new Fields(payload);
		fields.next();
		fields.next();
		File terminal = new File(session.server().folder, session.terminal);
		new File(terminal, "ToPC").mkdirs();
		while (fields.at < payload.length) {
			String name = new File(fields.next()).getName();
			java.nio.file.Files.write(new File(terminal, "ToPC/" + name).toPath(), fields.data(Integer.parseInt(fields.next())));
		}
		File[] outgoing = new File(terminal, "ToPDA").listFiles(File::isFile);
		outgoing = outgoing == null ? new File[0] : outgoing;
		ByteArrayOutputStream files = new ByteArrayOutputStream();
		for (File file : outgoing) {
			byte[] data = java.nio.file.Files.readAllBytes(file.toPath());
			files.write((file.getName() + "\b" + data.length + "\b").getBytes(StandardCharsets.UTF_8));
			files.write(data);
		}
		session.reply("41", ok(files.toByteArray()));
		for (File file : outgoing)
			file.delete();
	}

	/** 42: server file, overwrite flag (1), then the data. Answers 43 OK. */
	static void receive(Session session, byte[] payload) throws Exception {
		Fields fields = new Fields(payload);
		String name = fields.next();
		File file = file(session, name);
		boolean overwrite = fields.next().equals("1");
		if (file == null || file.exists() && !overwrite) {
			session.reply("43", "NOTOK" + (file == null ? "The name " + name + " is outside the server's folder!" : "The file " + name + " already exists on the server!"));
			return;
		}
		file.getParentFile().mkdirs();
		java.nio.file.Files.write(file.toPath(), fields.rest());
		session.server().lastFiles.put(session.terminal, file);
		session.reply("43", "OK");
	}

	/** 44: server file. Answers 45 OK and its data. */
	static void send(Session session, byte[] payload) throws Exception {
		String name = new Fields(payload).next();
		File file = file(session, name);
		if (file == null || !file.isFile()) {
			session.reply("45", "NOTOK" + "The file " + name + " is not on the server!");
			return;
		}
		session.server().lastFiles.put(session.terminal, file);
		session.reply("45", ok(java.nio.file.Files.readAllBytes(file.toPath())));
	}

	/**
	 * 46: mask (a folder of the server's and a name with the wildcards * and ?, case-insensitive;
	 * *.* is every name), list flag (1). Answers 47 OK, the count of the files that match and,
	 * when the list is asked for, their names joined with '*'.
	 */
	static void list(Session session, byte[] payload) throws Exception {
		Fields fields = new Fields(payload);
		String mask = fields.next().replace('\\', '/');
		boolean names = fields.next().equals("1");
		File folder = file(session, mask.substring(0, mask.lastIndexOf('/') + 1));
		String name = mask.substring(mask.lastIndexOf('/') + 1).replace("*.*", "*");
		Pattern match = Pattern.compile(Pattern.quote(name).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"), Pattern.CASE_INSENSITIVE);
		List<String> found = new ArrayList<String>();
		File[] files = folder == null ? null : folder.listFiles(File::isFile);
		for (File file : files == null ? new File[0] : files) {
			if (match.matcher(file.getName()).matches())
				found.add(file.getName());
		}
		found.sort(null);
		session.reply("47", ok(new byte[0], "" + found.size(), names ? String.join("*", found) : ""));
	}

	/** 50: answers 51 OK and 1 when the file that the terminal last sent or received is still on the server, else 0. */
	static void check(Session session, byte[] payload) throws Exception {
		File file = session.server().lastFiles.get(session.terminal);
		session.reply("51", ok(new byte[0], file != null && file.isFile() ? "1" : "0"));
	}

	/** 52: answers 53 OK and that file's path, its text (lines ended by CR), its size and its time (seconds since 1970). */
	static void attributes(Session session, byte[] payload) throws Exception {
		File file = session.server().lastFiles.get(session.terminal);
		if (file == null || !file.isFile()) {
			session.reply("53", "NOTOK" + (file == null ? "No file was sent or received!" : "The file " + file + " is not on the server!"));
			return;
		}
		String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("\r\n", "\r").replace('\n', '\r');
		session.reply("53", ok(new byte[0], file.getPath(), text, "" + file.length(), "" + file.lastModified() / 1000));
	}
}
