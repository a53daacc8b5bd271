// Stands in for one session of the PC server ("the communicator") with a RemoteSessionClient:
// the frames, the identification (01) with its token, the encrypted mode (SYNENC=1) and the end
// (90).
package pcserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import com.milerel.kclientlibv40.NativeDCipher;

/**
 * A frame is 0x16, the 2-character command, the payload's length in 4 digits (or 0x05 and 9
 * digits from 10000 bytes on), the payload and 0x17. Payloads are UTF-8 text but those of 01 and
 * 32 (8-bit) and of 04 (file data). In an encrypted session every payload that is not empty is
 * encrypted with the client's own cipher (NativeDCipher, no key table, no passphrase).
 */
public class Session implements Runnable {
	final PcServer server;
	final Socket socket;
	InputStream in;
	OutputStream out;
	boolean identified, ended;
	// The terminal code that the client identified with
	String terminal = "";
	// Set once the client identified in encrypted mode; the keys of each direction
	boolean encrypted;
	String sendKey, receiveKey;
	// Each handler's own state in this session (the open database, the document being printed, ...)
	final Map<Class<?>, Object> states = new HashMap<Class<?>, Object>();

	Session(PcServer server, Socket socket) {
		this.server = server;
		this.socket = socket;
	}

	public void run() {
		try {
			in = socket.getInputStream();
			out = socket.getOutputStream();
			while (!ended) {
				int b;
				while ((b = in.read()) != 0x16) {
					if (b < 0)
						return;
				}
				byte[] code = read(2);
				if (code[0] == 0)
					return;
				byte[] length = read(4);
				if (length[0] == 5)
					length = Arrays.copyOfRange(concat(length, read(6)), 1, 10);
				byte[] payload = read(Integer.parseInt(new String(length, StandardCharsets.ISO_8859_1).trim()));
				while ((b = in.read()) != 0x17) {
					if (b < 0)
						return;
				}
				if (encrypted && payload.length > 0)
					payload = decrypt(receiveKey, payload);
				dispatch(new String(code, StandardCharsets.ISO_8859_1), payload);
			}
		} catch (Exception e) {
			System.err.println("session ended: " + e);
		} finally {
			for (Object state : states.values()) {
				try {
					if (state instanceof AutoCloseable)
						((AutoCloseable) state).close();
				} catch (Exception e) {
				}
			}
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	void dispatch(String code, byte[] payload) throws Exception {
		PcServer.Command command = PcServer.COMMANDS.get(code);
		if (!code.equals("96") && !code.equals("01"))
			System.out.println(socket.getPort() + " " + code + " " + (code.equals("04") ? payload.length + " bytes" : abbreviated(text(payload))));
		// Only the time (32) and the keep-alive (96) are served before the client identified
		if (command == null || !identified && !code.equals("01") && !code.equals("32") && !code.equals("96")) {
			System.err.println("command " + code + " refused");
			ended = true;
			return;
		}
		command.run(this, payload);
	}

	/** The handler's state in this session, made on first use; closed at the end if it is AutoCloseable. */
	@SuppressWarnings("unchecked")
	public <T> T state(Class<T> kind, Supplier<T> make) {
		return (T) states.computeIfAbsent(kind, k -> make.get());
	}

	public PcServer server() {
		return server;
	}

	/** The text cut at 200 characters (a file's data). */
	static String abbreviated(String text) {
		return text.length() > 200 ? text.substring(0, 200) + "..." : text;
	}

	public static String text(byte[] payload) {
		return new String(payload, StandardCharsets.UTF_8);
	}

	/** Sends a frame with the text as its payload (UTF-8). */
	public void reply(String code, String text) throws Exception {
		reply(code, text.getBytes(StandardCharsets.UTF_8));
	}

	public void reply(String code, byte[] payload) throws Exception {
		if (encrypted && payload.length > 0)
			payload = encrypt(sendKey, payload);
		String length = payload.length < 10000 ? String.format("%04d", payload.length) : "\u0005" + String.format("%09d", payload.length);
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0x16);
		frame.write((code + length).getBytes(StandardCharsets.ISO_8859_1));
		frame.write(payload);
		frame.write(0x17);
		out.write(frame.toByteArray());
		out.flush();
	}

	/**
	 * 01: "\b2\b" and the fields in plain mode, or "\b3\b" and the fields encrypted with the
	 * session key: client version, terminal code, device id, terminal name, token, "2", timeout,
	 * retries. The token is six digits d, then for each character i of the session key the number
	 * d[i % 6] * key[i] (character codes). Answers 02 OK; in encrypted mode OK is followed by
	 * random text x (sent encrypted with the session key), and from then on the client sends with
	 * the key right16(key) + right16(x) and receives with left16(key) + left16(x).
	 */
	static void identify(Session session, byte[] payload) throws Exception {
		String key = session.server.key;
		boolean encrypt = payload.length > 3 && payload[1] == '3';
		byte[] data = Arrays.copyOfRange(payload, 3, payload.length);
		if (encrypt) {
			data = decrypt(key, data);
			session.encrypted = true;
			session.sendKey = key;
		}
		String[] fields = new String(data, StandardCharsets.ISO_8859_1).split("\b", -1);
		String token = fields.length > 4 ? fields[4] : "";
		StringBuilder expected = new StringBuilder(token.length() >= 6 ? token.substring(0, 6) : "??????");
		for (int i = 0; i < key.length(); i++)
			expected.append(expected.charAt(i % 6) * key.charAt(i));
		if (!token.equals(expected.toString())) {
			System.err.println(session.socket.getPort() + " identification refused: the session key does not match");
			session.reply("02", "NOTOKThe session key does not match this server's!");
			session.ended = true;
			return;
		}
		session.terminal = fields[1];
		System.out.println(session.socket.getPort() + " identified: " + fields[3] + " (terminal " + fields[1] + ", client " + fields[0] + (encrypt ? ", encrypted)" : ")"));
		String x = "";
		if (encrypt) {
			SecureRandom random = new SecureRandom();
			for (int i = 0; i < 32; i++)
				x += (char) ('A' + random.nextInt(26));
		}
		session.reply("02", "OK" + x);
		if (encrypt) {
			session.sendKey = key.substring(0, Math.min(16, key.length())) + x.substring(0, 16);
			session.receiveKey = key.substring(Math.max(0, key.length() - 16)) + x.substring(16);
		}
		session.identified = true;
	}

	/** 90: the client ends the session (no answer). */
	static void end(Session session, byte[] payload) {
		session.ended = true;
	}

	byte[] read(int count) throws IOException {
		byte[] data = in.readNBytes(count);
		if (data.length != count)
			throw new IOException("the client closed the connection");
		return data;
	}

	static byte[] encrypt(String key, byte[] data) throws IOException {
		byte[] out = new byte[data.length + 64];
		int[] length = new int[1];
		if (!NativeDCipher.Encrypt(key, data, data.length, out, length, false, true))
			throw new IOException("the data can't be encrypted");
		return Arrays.copyOf(out, length[0]);
	}

	/** The data, or an IOException when it is not encrypted with this key. */
	static byte[] decrypt(String key, byte[] data) throws IOException {
		byte[] out = new byte[data.length];
		int[] length = new int[1];
		if (!NativeDCipher.Decrypt(key, data, data.length, out, length, false, true))
			throw new IOException("the data is not encrypted with the session's key");
		return Arrays.copyOf(out, length[0]);
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}
}
