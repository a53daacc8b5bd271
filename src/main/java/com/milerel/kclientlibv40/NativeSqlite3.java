package com.milerel.kclientlibv40;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The sqlite3 calls of DbCursor and DatabaseConnection, on android.database.sqlite. A handle is a
 * number that names an open database, a fetched result table or an error message; 0 names
 * nothing. The functions return SQLite's result code (0 = SQLITE_OK) and fill the one-element
 * arrays they are given.
 *
 * Android binds a transaction to the thread that began it, while these calls may come from any
 * thread and a transaction is the connection's. So each open database runs all its statements on
 * a thread of its own, one at a time, as the one connection of the native library would.
 */
final class NativeSqlite3 {
	//************************************************************************
	// Declarations
	//************************************************************************
	private static final AtomicLong lastHandle = new AtomicLong();
	private static final Map<Long, Object> handles = new ConcurrentHashMap<Long, Object>();

	// "no such table: X (code 1 SQLITE_ERROR): , while compiling: ..." -> text and code
	private static final Pattern androidMessage = Pattern.compile("^(.*?) \\(code (\\d+)[^)]*\\)(?:: ?(.*))?$", Pattern.DOTALL);

	private static final class Database {
		SQLiteDatabase db;
		ExecutorService thread;
		SQLiteStatement valueText;
	}

	private static long newHandle(Object item) {
		long handle = lastHandle.incrementAndGet();
		handles.put(handle, item);
		return handle;
	}

	// Runs work on the database's own thread and waits for it
	private static <T> T run(Database database, Callable<T> work) throws Exception {
		try {
			return database.thread.submit(work).get();
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof Exception) {
				throw (Exception) cause;
			}
			throw new RuntimeException(cause);
		}
	}

	// Stores the error text for the caller (GetErrorMsg/sqlite3Free) and returns the result code
	private static long error(Exception e, long[] errmsg) {
		String text = e.getMessage() == null ? e.toString() : e.getMessage();
		long rc = 1; // SQLITE_ERROR
		Matcher m = androidMessage.matcher(text);
		if (e instanceof SQLiteException && m.matches()) {
			rc = Long.parseLong(m.group(2)) & 0xff; // primary result code
			// Android reports some refusals as "unknown error (code 0 ...): reason"
			if (rc == 0) {
				rc = 1;
				text = m.group(3) == null ? m.group(1) : m.group(3);
			} else {
				text = m.group(1);
			}
		}
		errmsg[0] = newHandle(text);
		return rc;
	}

	//************************************************************************
	// sqlite3_open / sqlite3_close
	//************************************************************************
	static long sqlite3Open(String path, long[] db) {
		db[0] = 0;
		final Database database = new Database();
		database.thread = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "sqlite3 " + path);
			t.setDaemon(true);
			return t;
		});
		try {
			run(database, () -> {
				// Like sqlite3_open: creates a missing file and adds no table of its own
				database.db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE
						| SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				database.valueText = database.db.compileStatement("Select Cast(? As Text)");
				return null;
			});
		} catch (Exception e) {
			database.thread.shutdown();
			return 14; // SQLITE_CANTOPEN
		}
		db[0] = newHandle(database);
		return 0;
	}

	static long sqlite3Close(long db) {
		final Database database = (Database) handles.remove(db);
		if (database == null) {
			return 0; // like sqlite3_close(NULL): nothing to close
		}
		try {
			run(database, () -> {
				// sqlite3_close rolls back a transaction still open
				while (database.db.inTransaction()) {
					database.db.endTransaction();
				}
				database.valueText.close();
				database.db.close();
				return null;
			});
		} catch (Exception e) {
			return 1;
		} finally {
			database.thread.shutdown();
		}
		return 0;
	}

	//************************************************************************
	// sqlite3_get_table
	//************************************************************************
	static long sqlite3GetTable(long db, final String sql, long[] table, int[] rows, int[] cols, long[] errmsg) {
		return sqlite3GetTable(db, sql, null, table, rows, cols, errmsg);
	}

	// args (null: none) are bound to the ?s of sql in turn
	static long sqlite3GetTable(long db, final String sql, final String[] args, long[] table, int[] rows, int[] cols, long[] errmsg) {
		final Database database = (Database) handles.get(db);
		final ArrayList<String> values = new ArrayList<String>();
		final int[] columns = new int[1];
		table[0] = 0;
		rows[0] = 0;
		cols[0] = 0;
		try {
			run(database, () -> {
				Cursor cursor = database.db.rawQuery(sql, args);
				try {
					// Row 0 holds the column names, as sqlite3_get_table returns them
					String[] names = cursor.getColumnNames();
					columns[0] = names.length;
					for (String name : names) {
						values.add(name);
					}
					while (cursor.moveToNext()) {
						for (int i = 0; i < columns[0]; i++) {
							values.add(valueText(database, cursor, i));
						}
					}
				} finally {
					cursor.close();
				}
				return null;
			});
		} catch (Exception e) {
			return error(e, errmsg);
		}
		cols[0] = columns[0];
		rows[0] = columns[0] == 0 ? 0 : values.size() / columns[0] - 1;
		table[0] = newHandle(values.toArray(new String[0]));
		return 0;
	}

	// The value as sqlite3_get_table gives it: text, or null for NULL. Android's window keeps REAL
	// and BLOB values in binary form, so SQLite itself turns those into text.
	private static String valueText(Database database, Cursor cursor, int column) {
		switch (cursor.getType(column)) {
			case Cursor.FIELD_TYPE_NULL:
				return null;
			case Cursor.FIELD_TYPE_FLOAT:
				database.valueText.bindDouble(1, cursor.getDouble(column));
				return database.valueText.simpleQueryForString();
			case Cursor.FIELD_TYPE_BLOB:
				database.valueText.bindBlob(1, cursor.getBlob(column));
				return database.valueText.simpleQueryForString();
			default:
				return cursor.getString(column);
		}
	}

	//************************************************************************
	// sqlite3_exec
	//************************************************************************
	static long sqlite3Exec(long db, final String sql, long[] errmsg) {
		return sqlite3Exec(db, sql, null, errmsg);
	}

	// args (null: none) are bound to the ?s of sql, which is then one statement
	static long sqlite3Exec(long db, final String sql, final String[] args, long[] errmsg) {
		final Database database = (Database) handles.get(db);
		try {
			run(database, () -> {
				// One statement after another, stopping at the first that fails
				for (String statement : statements(sql)) {
					// Android would nest a second BEGIN inside the first; SQLite refuses it
					if (DatabaseUtils.getSqlStatementType(statement) == DatabaseUtils.STATEMENT_BEGIN
							&& database.db.inTransaction()) {
						throw new IllegalStateException("cannot start a transaction within a transaction");
					}
					if (args == null) {
						database.db.execSQL(statement);
					} else {
						database.db.execSQL(statement, args);
					}
				}
				return null;
			});
		} catch (Exception e) {
			return error(e, errmsg);
		}
		return 0;
	}

	// ATTACH of the file (bound as a parameter) as the schema name
	static long sqlite3Attach(long db, final String path, final String name, long[] errmsg) {
		final Database database = (Database) handles.get(db);
		try {
			run(database, () -> {
				database.db.execSQL("Attach Database ? As \"" + name.replace("\"", "\"\"") + "\"", new Object[] { path });
				return null;
			});
		} catch (Exception e) {
			return error(e, errmsg);
		}
		return 0;
	}

	// The statements of sql as sqlite3_exec runs them (Android's execSQL runs only the first): each
	// ends at a ';' outside quotes, brackets and comments, a CREATE TRIGGER only at "END;".
	private static ArrayList<String> statements(String sql) {
		ArrayList<String> list = new ArrayList<String>();
		ArrayList<String> words = new ArrayList<String>();
		int start = 0, i = 0, n = sql.length();
		while (i < n) {
			char c = sql.charAt(i);
			int next = i + 1;
			if (c == '\'' || c == '"' || c == '`' || c == '[') {
				int j = sql.indexOf(c == '[' ? ']' : c, i + 1);
				next = j < 0 ? n : j + 1;
				words.add("");
			} else if (sql.startsWith("--", i)) {
				int j = sql.indexOf('\n', i);
				next = j < 0 ? n : j + 1;
			} else if (sql.startsWith("/*", i)) {
				int j = sql.indexOf("*/", i + 2);
				next = j < 0 ? n : j + 2;
			} else if (Character.isLetterOrDigit(c) || c == '_') {
				while (next < n && (Character.isLetterOrDigit(sql.charAt(next)) || sql.charAt(next) == '_')) {
					next++;
				}
				words.add(sql.substring(i, next).toUpperCase(java.util.Locale.ROOT));
			} else if (c == ';') {
				int w = words.size() > 1 && words.get(1).startsWith("TEMP") ? 2 : 1;
				boolean trigger = words.size() > w && words.get(0).equals("CREATE") && words.get(w).equals("TRIGGER");
				if (!trigger || words.get(words.size() - 1).equals("END")) {
					if (!words.isEmpty()) {
						list.add(sql.substring(start, next));
					}
					start = next;
					words.clear();
				}
			} else if (!Character.isWhitespace(c)) {
				words.add("");
			}
			i = next;
		}
		if (!words.isEmpty()) {
			list.add(sql.substring(start));
		}
		return list;
	}

	//************************************************************************
	// sqlite3_free_table / sqlite3_free
	//************************************************************************
	static void sqlite3FreeTable(long table) {
		handles.remove(table);
	}

	static void sqlite3Free(long p) {
		handles.remove(p);
	}

	//************************************************************************
	// Reading a result
	//************************************************************************
	static String GetErrorMsg(long errmsg) {
		return (String) handles.get(errmsg);
	}

	static String GetRowString(long table, int row, int col, int colCount) {
		return ((String[]) handles.get(table))[row * colCount + col];
	}
}
