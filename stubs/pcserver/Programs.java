// Stands in for the PC server's programs: it starts, stops and lists programs and runs commands
// as processes of the machine it runs on, the PC that the client commands.
package pcserver;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Programs run in the server's folder; a command line is split into words at spaces ("..."
 * keeps spaces); a program is named by its file's name, and names match case-insensitively with
 * the wildcards * and ?.
 */
class Programs {

	/**
	 * 20: a flag (1: wait for the program and answer its output), a 10-digit number and the
	 * command line. Answers 21 with 1 and the output (nothing when not waited for), or 0 and the
	 * error.
	 */
	static void start(Session session, byte[] payload) throws Exception {
		String text = Session.text(payload);
		boolean wait = text.startsWith("1");
		ProcessBuilder builder = new ProcessBuilder(words(text.substring(Math.min(11, text.length()))));
		builder.directory(session.server().folder).redirectErrorStream(true);
		if (!wait)
			builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		String output = "";
		try {
			Process process = builder.start();
			if (wait) {
				output = new String(process.getInputStream().readAllBytes(), Charset.defaultCharset());
				process.waitFor();
			}
		} catch (Exception e) {
			session.reply("21", "0" + e.getMessage());
			return;
		}
		session.reply("21", "1" + output);
	}

	/** 24: the program's name; ends its processes (waiting up to 5 s for each). Answers 25 1, or 0 and the error. */
	static void stop(Session session, byte[] payload) throws Exception {
		String name = Session.text(payload);
		List<ProcessHandle> running = running(name);
		for (ProcessHandle process : running) {
			process.destroy();
			try {
				process.onExit().get(5, TimeUnit.SECONDS);
			} catch (TimeoutException e) {
			}
		}
		session.reply("25", running.isEmpty() ? "0" + name + " is not running" : "1");
	}

	/** 26: a filter; answers 27 1 and the names of the running programs that match, one a line. */
	static void list(Session session, byte[] payload) throws Exception {
		List<String> names = running(Session.text(payload)).stream().map(Programs::name).sorted().collect(Collectors.toList());
		session.reply("27", "1" + String.join("\r\n", names));
	}

	/**
	 * 28: "verb\bfile\bparameters\bfolder", as the PC's shell opens a file: runs the file with the
	 * parameters in the folder (the server's folder when empty; every verb opens) and does not
	 * wait. Answers 29 OK, or NOTOK\b and the error.
	 */
	static void shell(Session session, byte[] payload) throws Exception {
		String[] fields = (Session.text(payload) + "\b\b\b").split("\b", -1);
		List<String> command = words(fields[2]);
		command.add(0, fields[1]);
		File folder = fields[3].isEmpty() ? session.server().folder : new File(session.server().folder, fields[3]);
		try {
			new ProcessBuilder(command).directory(folder).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		} catch (Exception e) {
			session.reply("29", "NOTOK\b" + e.getMessage());
			return;
		}
		session.reply("29", "OK");
	}

	/**
	 * 48: program, parameters, seconds to wait for its end (0: none). Answers 49 OK when it
	 * started and, waited for, ended in time with exit code 0; else NOTOK and the error.
	 */
	static void run(Session session, byte[] payload) throws Exception {
		Files.Fields fields = new Files.Fields(payload);
		List<String> command = words(fields.next());
		command.addAll(words(fields.next()));
		int seconds = Integer.parseInt(fields.next().trim());
		String error = "";
		try {
			Process process = new ProcessBuilder(command).directory(session.server().folder).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (seconds > 0 && !process.waitFor(seconds, TimeUnit.SECONDS))
				error = command.get(0) + " did not end in " + seconds + " s";
			else if (seconds > 0 && process.exitValue() != 0)
				error = command.get(0) + " ended with exit code " + process.exitValue();
		} catch (Exception e) {
			error = e.getMessage();
		}
		session.reply("49", error.isEmpty() ? "OK" : "NOTOK" + error);
	}

	static List<String> words(String line) {
		List<String> words = new ArrayList<String>();
		Matcher word = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
		while (word.find())
			words.add(word.group(1) != null ? word.group(1) : word.group(2));
		return words;
	}

	static String name(ProcessHandle process) {
		return new File(process.info().command().orElse("")).getName();
	}

	/** The machine's processes whose program's name matches the filter (all for an empty one). */
	static List<ProcessHandle> running(String filter) {
		String pattern = filter.isEmpty() ? ".*" : Pattern.quote(new File(filter).getName()).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q");
		Pattern match = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
		return ProcessHandle.allProcesses().filter(p -> !name(p).isEmpty() && match.matcher(name(p)).matches()).collect(Collectors.toList());
	}
}
