// Stands in for the PC server's own tables that RemoteConnection reads and writes (statements,
// records by their key, counts): the H2 database SERVER in the server's folder.
package pcserver;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * FOLDER/SERVER.mv.db, made when missing. A record's key is its table's first column, and its
 * values are the next 17 columns. Table and column names are plain names (letters, digits, _).
 */
class Records implements AutoCloseable {
	Connection connection;

	/** The session's connection to the server's database. */
	static Connection of(Session session) throws SQLException {
		Records records = session.state(Records.class, Records::new);
		if (records.connection == null)
			records.connection = DriverManager.getConnection("jdbc:h2:" + new File(session.server().folder, "SERVER").getPath(), "", "");
		return records.connection;
	}

	public void close() throws SQLException {
		if (connection != null)
			connection.close();
	}

	static String name(String name) throws SQLException {
		if (!name.matches("[A-Za-z_][A-Za-z0-9_]*"))
			throw new SQLException("Invalid name: " + name);
		return name;
	}

	/** The table's column names. */
	static List<String> columns(Connection connection, String table) throws SQLException {
		List<String> columns = new ArrayList<String>();
		try (Statement statement = connection.createStatement()) {
			ResultSetMetaData meta = statement.executeQuery("Select * From " + name(table) + " Where 1 = 0").getMetaData();
			for (int i = 1; i <= meta.getColumnCount(); i++)
				columns.add("\"" + meta.getColumnName(i) + "\"");
		}
		return columns;
	}

	/** 58: SQL. Answers 59 OK, the count and the rows (STX between rows, ENQ between columns), or the update count. */
	static void statement(Session session, byte[] payload) throws Exception {
		List<String> rows = new ArrayList<String>();
		int count;
		try {
			count = Database.run(of(session), new Files.Fields(payload).next(), rows, false);
		} catch (SQLException e) {
			session.reply("59", "NOTOK" + e.getMessage());
			return;
		}
		session.reply("59", Files.ok(new byte[0], "" + count, String.join("\u0002", rows)));
	}

	/** 60: table, key. Answers 61 OK and the record's next 17 columns ("" past the last). */
	static void read(Session session, byte[] payload) throws Exception {
		Files.Fields fields = new Files.Fields(payload);
		String table = fields.next(), key = fields.next();
		String[] values = new String[17];
		java.util.Arrays.fill(values, "");
		try {
			List<String> columns = columns(of(session), table);
			PreparedStatement select = of(session).prepareStatement("Select * From " + name(table) + " Where " + columns.get(0) + " = ?");
			select.setString(1, key);
			ResultSet record = select.executeQuery();
			if (!record.next())
				throw new SQLException("No record of " + table + " has the key " + key + "!");
			for (int i = 0; i < 17 && i + 1 < columns.size(); i++)
				values[i] = record.getString(i + 2) == null ? "" : record.getString(i + 2);
			select.close();
		} catch (SQLException e) {
			session.reply("61", "NOTOK" + e.getMessage());
			return;
		}
		session.reply("61", Files.ok(new byte[0], values));
	}

	/** 64: table, key, then 17 times a given flag (1) and a value. Writes the given values into the record, made when missing. Answers 65 OK. */
	static void write(Session session, byte[] payload) throws Exception {
		Files.Fields fields = new Files.Fields(payload);
		String table = fields.next(), key = fields.next();
		try {
			List<String> columns = columns(of(session), table), set = new ArrayList<String>(), values = new ArrayList<String>();
			for (int i = 0; i < 17; i++) {
				boolean given = fields.next().equals("1");
				String value = fields.next();
				if (given && i + 1 >= columns.size())
					throw new SQLException(table + " has no column " + (i + 2) + "!");
				if (given) {
					set.add(columns.get(i + 1));
					values.add(value);
				}
			}
			PreparedStatement count = of(session).prepareStatement("Select Count(*) From " + name(table) + " Where " + columns.get(0) + " = ?");
			count.setString(1, key);
			ResultSet found = count.executeQuery();
			found.next();
			String sql;
			if (found.getInt(1) == 0) {
				set.add(0, columns.get(0));
				sql = "Insert Into " + table + " (" + String.join(", ", set) + ") Values (" + "?, ".repeat(set.size() - 1) + "?)";
				values.add(0, key);
			} else {
				sql = "Update " + table + " Set " + String.join(" = ?, ", set) + " = ? Where " + columns.get(0) + " = ?";
				values.add(key);
			}
			count.close();
			if (set.size() > 0) {
				PreparedStatement statement = of(session).prepareStatement(sql);
				for (int i = 0; i < values.size(); i++)
					statement.setString(i + 1, values.get(i));
				statement.executeUpdate();
				statement.close();
			}
		} catch (SQLException e) {
			session.reply("65", "NOTOK" + e.getMessage());
			return;
		}
		session.reply("65", "OK");
	}

	/** 54: table, column, key type (S text, T number), key. Answers 55 OK and the count of the records whose column holds the key. */
	static void count(Session session, byte[] payload) throws Exception {
		Files.Fields fields = new Files.Fields(payload);
		String table = fields.next(), column = fields.next(), type = fields.next(), key = fields.next();
		int count;
		try (PreparedStatement select = of(session).prepareStatement("Select Count(*) From " + name(table) + " Where " + name(column) + " = ?")) {
			if (type.equals("T"))
				select.setBigDecimal(1, new BigDecimal(key.trim()));
			else
				select.setString(1, key);
			ResultSet result = select.executeQuery();
			result.next();
			count = result.getInt(1);
		} catch (SQLException | NumberFormatException e) {
			session.reply("55", "NOTOK" + e.getMessage());
			return;
		}
		session.reply("55", Files.ok(new byte[0], "" + count));
	}
}
