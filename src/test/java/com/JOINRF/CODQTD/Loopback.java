package com.JOINRF.CODQTD;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * Small servers on this machine's loopback for the server-backed jobs: each speaks only what the
 * project's clients send, and keeps what it received for the test to check.
 */
class Loopback {

	/** Accepts connections on a free loopback port and serves each on a thread of its own. */
	abstract static class Server implements Closeable {
		final ServerSocket socket;
		final List<String> received = Collections.synchronizedList(new ArrayList<String>());

		Server() throws IOException {
			socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			Thread acceptor = new Thread(() -> {
				while (true) {
					final Socket client;
					try {
						client = socket.accept();
					} catch (IOException e) {
						return;
					}
					Thread worker = new Thread(() -> {
						try {
							serve(client);
						} catch (IOException e) {
							// the client went away
						} finally {
							try {
								client.close();
							} catch (IOException e) {
							}
						}
					});
					worker.setDaemon(true);
					worker.start();
				}
			});
			acceptor.setDaemon(true);
			acceptor.start();
		}

		int port() {
			return socket.getLocalPort();
		}

		abstract void serve(Socket client) throws IOException;

		public void close() throws IOException {
			socket.close();
		}
	}

	/** Text servers: one command a line, one reply a line (CRLF, 8-bit). */
	abstract static class LineServer extends Server {
		LineServer() throws IOException {
			super();
		}

		// The connection being served (the tests talk to one client at a time)
		PrintWriter out;

		void serve(Socket client) throws IOException {
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
			out = new PrintWriter(new OutputStreamWriter(client.getOutputStream(), StandardCharsets.ISO_8859_1), true);
			reply(greeting());
			String line;
			while ((line = in.readLine()) != null) {
				received.add(line);
				reply(answer(line, in));
				if (line.toUpperCase().startsWith("QUIT"))
					return;
			}
		}

		void reply(String text) {
			out.print(text + "\r\n");
			out.flush();
		}

		abstract String greeting();

		abstract String answer(String line, BufferedReader in) throws IOException;
	}

	/** The MFSYN table as the terminal database has it (CDadosCarregados.openTerminalDatabase). */
	static final String MFSYN = "CREATE TABLE MFSYN (SYNNUM INT, SYNDSC NTEXT, SYNTIP SMALLINT, SYNPRT INT, SYNBDR SMALLINT, SYNPAR SMALLINT, SYNDTB SMALLINT, SYNSTB SMALLINT, SYNFLX SMALLINT, SYNTMO INT, SYNTNT INT, SYNTMW INT, SYNREC NTEXT, SYNALT NTEXT, SYNNOM NTEXT, SYNSRV NTEXT, SYNTEL NTEXT, SYNUSR NTEXT, SYNPWD NTEXT, SYNMPW NTEXT, SYNCMG INT, SYNENC INT, SYNACL NTEXT, SYNSYN NTEXT, Primary Key(SYNNUM))";

	/**
	 * An FTP server on a folder: USER/PASS (any), TYPE, SYST, PWD, CWD, PASV data connections for
	 * LIST, RETR and STOR, MKD, DELE, RMD, RNFR/RNTO.
	 */
	static class Ftp extends LineServer {
		final File root;
		File cwd;
		ServerSocket data;
		File renameFrom;

		Ftp(File root) throws IOException {
			super();
			this.root = root;
			this.cwd = root;
		}

		String greeting() {
			return "220 ready";
		}

		File file(String name) {
			return name.startsWith("/") ? new File(root, name) : new File(cwd, name);
		}

		String answer(String line, BufferedReader in) throws IOException {
			String verb = line.split(" ")[0].toUpperCase();
			String argument = line.length() > verb.length() ? line.substring(verb.length() + 1) : "";
			switch (verb) {
			case "USER": return "331 password";
			case "PASS": return "230 logged in";
			case "TYPE": return "200 type set";
			case "SYST": return "215 UNIX Type: L8";
			case "PWD": return "257 \"/\"";
			case "CWD":
				if (!file(argument).isDirectory())
					return "550 no such folder";
				cwd = file(argument);
				return "250 done";
			case "MKD": return file(argument).mkdir() ? "257 created" : "550 not created";
			case "RMD":
			case "DELE": return file(argument).delete() ? "250 deleted" : "550 not deleted";
			case "RNFR": renameFrom = file(argument); return renameFrom.exists() ? "350 go on" : "550 no such file";
			case "RNTO": return renameFrom.renameTo(file(argument)) ? "250 renamed" : "550 not renamed";
			case "PASV":
				data = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				return "227 Entering Passive Mode (127,0,0,1," + (data.getLocalPort() >> 8) + "," + (data.getLocalPort() & 255) + ")";
			case "LIST":
			case "RETR":
			case "STOR":
				return transfer(verb, argument);
			case "QUIT": return "221 bye";
			default: return "502 not implemented";
			}
		}

		// Sends 150 at once, moves the data, then answers 226
		String transfer(String verb, String argument) throws IOException {
			File file = file(argument.startsWith("-") ? "" : argument);
			if (verb.equals("RETR") && !file.isFile())
				return "550 no such file";
			try (ServerSocket listener = data; Socket channel = listener.accept()) {
				reply("150 opening data connection");
				if (verb.equals("STOR")) {
					Files.write(file.toPath(), channel.getInputStream().readAllBytes());
				} else if (verb.equals("RETR")) {
					channel.getOutputStream().write(Files.readAllBytes(file.toPath()));
				} else {
					File[] entries = file.isDirectory() ? file.listFiles() : file.exists() ? new File[] {file} : new File[0];
					StringBuilder listing = new StringBuilder();
					for (File entry : entries)
						listing.append(entry.isDirectory() ? "drwxr-xr-x" : "-rw-r--r--").append(" 1 ftp ftp ").append(entry.length())
								.append(" Jan 01 00:00 ").append(entry.getName()).append("\r\n");
					channel.getOutputStream().write(listing.toString().getBytes(StandardCharsets.ISO_8859_1));
				}
			}
			return "226 done";
		}
	}

	/**
	 * An SMTP server: HELO/EHLO (offering AUTH LOGIN), AUTH LOGIN (received gets "user:password"),
	 * MAIL, RCPT, DATA (the message, without its final dot, goes into messages), RSET, QUIT.
	 */
	static class Smtp extends LineServer {
		final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

		Smtp() throws IOException {
			super();
		}

		String greeting() {
			return "220 loopback";
		}

		String answer(String line, BufferedReader in) throws IOException {
			String verb = line.split(" ")[0].toUpperCase();
			switch (verb) {
			case "EHLO": return "250-loopback\r\n250 AUTH LOGIN";
			case "AUTH":
				reply("334 VXNlcm5hbWU6");
				String user = new String(Base64.getDecoder().decode(in.readLine()), StandardCharsets.UTF_8);
				reply("334 UGFzc3dvcmQ6");
				received.add(user + ":" + new String(Base64.getDecoder().decode(in.readLine()), StandardCharsets.UTF_8));
				return "235 accepted";
			case "DATA":
				reply("354 go on");
				StringBuilder message = new StringBuilder();
				String text;
				while ((text = in.readLine()) != null && !text.equals("."))
					message.append(text.startsWith(".") ? text.substring(1) : text).append("\r\n");
				messages.add(message.toString());
				return "250 queued";
			case "QUIT": return "221 bye";
			default: return "250 ok";
			}
		}
	}

	/**
	 * A POP3 mailbox holding the given messages (numbered from 1, unique ids "u1", "u2", ...):
	 * USER, PASS, STAT, UIDL, RETR, TOP, DELE, NOOP, QUIT.
	 */
	static class Pop3 extends LineServer {
		final String[] messages;

		Pop3(String... messages) throws IOException {
			super();
			this.messages = messages;
		}

		String greeting() {
			return "+OK loopback";
		}

		String answer(String line, BufferedReader in) {
			String[] words = line.split(" ");
			int number = words.length > 1 && words[1].matches("[0-9]+") ? Integer.parseInt(words[1]) : 0;
			switch (words[0].toUpperCase()) {
			case "STAT": return "+OK " + messages.length + " " + String.join("", messages).length();
			case "UIDL":
				if (number > 0)
					return "+OK " + number + " u" + number;
				StringBuilder list = new StringBuilder("+OK");
				for (int i = 1; i <= messages.length; i++)
					list.append("\r\n").append(i).append(" u").append(i);
				return list + "\r\n.";
			case "RETR": return "+OK\r\n" + messages[number - 1] + "\r\n.";
			case "TOP":
				String message = messages[number - 1];
				return "+OK\r\n" + message.substring(0, message.indexOf("\r\n\r\n") + 2) + "\r\n.";
			default: return "+OK";
			}
		}
	}

	/** A raw printer port (as port 9100 printers have): received gets all a connection sent. */
	static class Sink extends Server {
		Sink() throws IOException {
			super();
		}

		void serve(Socket client) throws IOException {
			received.add(new String(client.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1));
		}
	}
}
