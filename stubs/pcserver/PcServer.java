// Stands in for the PC server ("the communicator") that RemoteSessionClient talks to: it listens
// on this machine, serves each connection as a Session, and runs each command the client sends
// through the handler of its code in COMMANDS.
package pcserver;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * java pcserver.PcServer PORT FOLDER [SESSION-KEY] (port 0 takes a free one). FOLDER holds the
 * databases, the programs' working folder and the printed documents; SESSION-KEY is the session
 * key that the client uses (MFSYN's SYNMPW as the client decodes it; none when SYNMPW is empty).
 */
public class PcServer implements Closeable {

	/** A command's handler: it gets the session and the command's payload, decrypted. */
	public interface Command {
		void run(Session session, byte[] payload) throws Exception;
	}

	/** The command codes the client sends and their handlers: a new command is one line here. */
	static final Map<String, Command> COMMANDS = new HashMap<String, Command>();
	static {
		COMMANDS.put("01", Session::identify);
		COMMANDS.put("90", Session::end);
		COMMANDS.put("96", (session, payload) -> { });
		COMMANDS.put("97", Printer::cancel);
		COMMANDS.put("32", (session, payload) -> session.reply("33", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())));
		COMMANDS.put("19", Database::open);
		COMMANDS.put("13", Database::execute);
		COMMANDS.put("16", Database::close);
		COMMANDS.put("20", Programs::start);
		COMMANDS.put("24", Programs::stop);
		COMMANDS.put("26", Programs::list);
		COMMANDS.put("28", Programs::shell);
		COMMANDS.put("62", Printer::draw);
		COMMANDS.put("04", Printer::block);
		COMMANDS.put("05", Printer::upload);
		COMMANDS.put("40", Files::synchronize);
		COMMANDS.put("42", Files::receive);
		COMMANDS.put("44", Files::send);
		COMMANDS.put("46", Files::list);
		COMMANDS.put("48", Programs::run);
		COMMANDS.put("50", Files::check);
		COMMANDS.put("52", Files::attributes);
		COMMANDS.put("54", Records::count);
		COMMANDS.put("56", Relay::request);
		COMMANDS.put("58", Records::statement);
		COMMANDS.put("60", Records::read);
		COMMANDS.put("64", Records::write);
	}

	final ServerSocket socket;
	final File folder;
	final String key;
	// The file that each terminal (by its code) last sent or received (Files)
	final Map<String, File> lastFiles = new java.util.concurrent.ConcurrentHashMap<String, File>();

	public PcServer(int port, File folder, String key) throws IOException {
		this.folder = folder.getAbsoluteFile();
		this.key = key;
		this.folder.mkdirs();
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int port() {
		return socket.getLocalPort();
	}

	/** Accepts connections until the server is closed, each served on a thread of its own. */
	public void serve() {
		while (true) {
			Socket client;
			try {
				client = socket.accept();
			} catch (IOException e) {
				return;
			}
			Thread thread = new Thread(new Session(this, client));
			thread.setDaemon(true);
			thread.start();
		}
	}

	/** Serves on a thread of its own and returns at once. */
	public PcServer start() {
		Thread thread = new Thread(this::serve);
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	public void close() throws IOException {
		socket.close();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2 || args.length > 3) {
			System.err.println("usage: PcServer PORT FOLDER [SESSION-KEY]");
			System.exit(2);
		}
		PcServer server = new PcServer(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? args[2] : "");
		System.out.println("PC server stand-in on 127.0.0.1:" + server.port() + ", folder " + server.folder);
		server.serve();
	}
}
