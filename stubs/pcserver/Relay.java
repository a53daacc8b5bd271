// Stands in for the PC server's HTTP relay: the request that a terminal sends through SYN(n) is
// made from the PC with java.net, and its answer goes back to the terminal.
package pcserver;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;

class Relay {

	/**
	 * 56: method, URL, headers (one a line, CR LF between them), timeout in seconds (0: none),
	 * then the body, sent with POST, PUT, DELETE and PATCH (which java.net refuses). Answers 57 OK,
	 * the status, its reason, the headers (the status line first) and the body.
	 */
	static void request(Session session, byte[] payload) throws Exception {
		Files.Fields fields = new Files.Fields(payload);
		String method = fields.next(), url = fields.next(), headers = fields.next();
		int timeout = Integer.parseInt(fields.next().trim()) * 1000;
		byte[] body = fields.rest();
		byte[] answer;
		String text;
		HttpURLConnection http;
		try {
			http = (HttpURLConnection) new URL(url).openConnection();
			http.setRequestMethod(method);
			http.setConnectTimeout(timeout);
			http.setReadTimeout(timeout);
			for (String line : headers.split("\r\n")) {
				if (line.indexOf(':') > 0)
					http.addRequestProperty(line.substring(0, line.indexOf(':')).trim(), line.substring(line.indexOf(':') + 1).trim());
			}
			if (body.length > 0 && method.matches("POST|PUT|DELETE|PATCH")) {
				http.setDoOutput(true);
				http.getOutputStream().write(body);
			}
			InputStream in = http.getResponseCode() >= 400 ? http.getErrorStream() : http.getInputStream();
			answer = in == null ? new byte[0] : in.readAllBytes();
			text = http.getHeaderField(0);
			for (int i = 1; http.getHeaderFieldKey(i) != null; i++)
				text += "\r\n" + http.getHeaderFieldKey(i) + ": " + http.getHeaderField(i);
		} catch (IOException e) {
			session.reply("57", "NOTOK" + e);
			return;
		}
		session.reply("57", Files.ok(answer, "" + http.getResponseCode(), Objects.toString(http.getResponseMessage(), ""), text));
	}
}
