package com.milerel.kclientlibv40;

/**
 * One SQLite database file. dbHandle[0] is its NativeSqlite3 handle, 0 while closed; every
 * DbCursor on the connection keeps this same array, so it sees each open and close.
 */
public class DatabaseConnection {
	//************************************************************************
	// Declarations
	//************************************************************************
	long[] dbHandle = new long[1];
	// When set, DbCursor refuses SQL with a ';' outside quotes
	boolean sqlInjectionCheck = false;

	String path = null;
	// Plain SQLite has no encryption: the key is kept as given and the file is opened as it is
	String key = "";
	boolean exclusiveTransaction = false;

	//************************************************************************
	// Open
	//************************************************************************
	// exclusiveTransaction: the connection stays inside an exclusive transaction, begun here and
	// committed by close(); its writers commit and begin it again. option and flag: every caller
	// passes 1000 and false, and what they select is not shown by the code, so they are not used.
	public boolean open(String path, String key, int option, boolean exclusiveTransaction, boolean flag) {
		close();

		this.path = path;
		this.key = key;
		this.exclusiveTransaction = exclusiveTransaction;

		return connect();
	}

	//************************************************************************
	// Connect
	//************************************************************************
	public boolean connect() {
		long[] handle = new long[1];
		long[] errmsg = new long[1];

		if (path == null) {
			return false;
		}
		if (NativeSqlite3.sqlite3Open(path, handle) != 0) {
			return false;
		}
		if (exclusiveTransaction
				&& NativeSqlite3.sqlite3Exec(handle[0], "Begin Exclusive Transaction", errmsg) != 0) {
			NativeSqlite3.sqlite3Free(errmsg[0]);
			NativeSqlite3.sqlite3Close(handle[0]);
			return false;
		}

		dbHandle[0] = handle[0];
		return true;
	}

	//************************************************************************
	// Attach
	//************************************************************************
	// Attaches the database file as the schema name (a sub-project), outside a transaction
	public boolean attach(String path, String name) {
		long[] errmsg = new long[1];
		boolean attached = true;

		if (exclusiveTransaction
				&& NativeSqlite3.sqlite3Exec(dbHandle[0], "Commit Transaction", errmsg) != 0) {
			NativeSqlite3.sqlite3Free(errmsg[0]);
			return false;
		}
		if (NativeSqlite3.sqlite3Attach(dbHandle[0], path, name, errmsg) != 0) {
			NativeSqlite3.sqlite3Free(errmsg[0]);
			attached = false;
		}
		if (exclusiveTransaction
				&& NativeSqlite3.sqlite3Exec(dbHandle[0], "Begin Exclusive Transaction", errmsg) != 0) {
			NativeSqlite3.sqlite3Free(errmsg[0]);
			return false;
		}
		return attached;
	}

	//************************************************************************
	// IsConnected
	//************************************************************************
	public boolean isConnected() {
		return dbHandle[0] != 0;
	}

	//************************************************************************
	// Close
	//************************************************************************
	public void close() {
		long[] errmsg = new long[1];

		if (dbHandle[0] != 0) {
			if (exclusiveTransaction
					&& NativeSqlite3.sqlite3Exec(dbHandle[0], "Commit Transaction", errmsg) != 0) {
				NativeSqlite3.sqlite3Free(errmsg[0]);
			}
			NativeSqlite3.sqlite3Close(dbHandle[0]);
			dbHandle[0] = 0;
		}
	}
}
