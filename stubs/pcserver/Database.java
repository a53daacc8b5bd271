// Stands in for the PC server's remote data sources (the ODBC/OLE DB databases of the PC): each
// data source is an H2 database in the server's folder, and the client's SQL runs on it.
package pcserver;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/** The session's open data source. */
class Database implements AutoCloseable {
	Connection connection;

	static Database of(Session session) {
		return session.state(Database.class, Database::new);
	}

	/**
	 * 19: ODBC "1\bDSN\bcatalog\buser\bpassword\b..." or OLE DB "2\b...\b...\b...\bcatalog\buser\b...".
	 * Opens the database named by the DSN (or, without one, the catalog) in the server's folder
	 * (FOLDER/NAME.mv.db, made when missing) as the user. Answers 12 OK, or NOTOK and the
	 * database's message.
	 */
	static void open(Session session, byte[] payload) throws Exception {
		String[] fields = Session.text(payload).split("\b", -1);
		boolean oledb = fields[0].equals("2");
		String name = oledb ? field(fields, 4) : field(fields, 1).isEmpty() ? field(fields, 2) : field(fields, 1);
		String user = field(fields, oledb ? 5 : 3);
		Database database = of(session);
		database.close();
		if (name.isEmpty()) {
			session.reply("12", "NOTOKNo data source is named!");
			return;
		}
		try {
			File file = new File(session.server().folder, new File(name.replace('\\', '/')).getName());
			database.connection = DriverManager.getConnection("jdbc:h2:" + file.getPath(), user, "");
			session.reply("12", "OK");
		} catch (SQLException e) {
			session.reply("12", "NOTOK" + e.getMessage());
		}
	}

	/**
	 * 13: runs the SQL (JDBC hands "{CALL p(a, b)}" to the database's procedure p). A result set
	 * answers 15 OK and its row count, a 14 with the column names, a 14 a row (columns separated by
	 * 0x05) and 17; an update answers 15 OK and its count, then 17; an error answers 15 NOTOK and
	 * the database's message.
	 */
	static void execute(Session session, byte[] payload) throws Exception {
		Database database = of(session);
		if (database.connection == null) {
			session.reply("15", "NOTOKNo data source is open!");
			return;
		}
		List<String> rows = new ArrayList<String>();
		int count;
		try {
			count = run(database.connection, Session.text(payload), rows, true);
		} catch (SQLException e) {
			session.reply("15", "NOTOK" + e.getMessage());
			return;
		}
		session.reply("15", "OK" + count);
		for (String row : rows)
			session.reply("14", row);
		session.reply("17", "");
	}

	/**
	 * Runs the SQL: a result set's rows go into rows (columns separated by 0x05, after a row of
	 * the column names when header is true) and their count is returned, else the update count.
	 */
	static int run(Connection connection, String sql, List<String> rows, boolean header) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			if (!statement.execute(sql))
				return Math.max(0, statement.getUpdateCount());
			ResultSet result = statement.getResultSet();
			int columns = result.getMetaData().getColumnCount(), count = 0;
			String names = "";
			for (int i = 1; i <= columns; i++)
				names += (i > 1 ? "\u0005" : "") + result.getMetaData().getColumnLabel(i);
			if (header)
				rows.add(names);
			for (; result.next(); count++) {
				String row = "";
				for (int i = 1; i <= columns; i++)
					row += (i > 1 ? "\u0005" : "") + (result.getString(i) == null ? "" : result.getString(i));
				rows.add(row);
			}
			return count;
		}
	}

	/** 16: closes the data source (no answer). */
	static void close(Session session, byte[] payload) throws SQLException {
		of(session).close();
	}

	public void close() throws SQLException {
		if (connection != null)
			connection.close();
		connection = null;
	}

	static String field(String[] fields, int index) {
		return index < fields.length ? fields[index].trim() : "";
	}
}
