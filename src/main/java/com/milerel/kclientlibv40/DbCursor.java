/*
 * Runs SQL through native SQLite calls on a DatabaseConnection's handle and walks the result table
 * that SELECT returns. execute takes the SQL, optionally rejects statements that contain extra
 * ';'-separated commands, and connects if needed. It then fills the one-element tableHandle,
 * rowCount and columnCount arrays, which serve as out-parameters of the native calls. The move
 * methods and getString read that table through rowIndex and atEnd. Each new execute or freeTable
 * frees the previous native table. The transaction helpers build BEGIN, SAVEPOINT, RELEASE and
 * ROLLBACK statements and pass them to execute.
 */
package com.milerel.kclientlibv40;

public class DbCursor {
	//************************************************************************
	// Declarations
	//************************************************************************
	DatabaseConnection database;
	/**
	 * One-element arrays so the native calls can write handles and counts back into them.
	 */
	long[] dbHandle, tableHandle;
	/**
	 * rowIndex -1 means before the first row; moveNext then steps to row 0.
	 */
	int rowIndex, columnCount[], rowCount[];
	boolean atEnd;
	String errorMessage;

	//************************************************************************
	// Constructor
	//************************************************************************
	public DbCursor(DatabaseConnection cdb) {
		this.dbHandle = null; // Just in case!
		this.rowIndex = -1;
		this.columnCount = new int[1];
		this.rowCount = new int[1];
		this.tableHandle = new long[1];

		this.database = cdb;
		// Holds the same array object as database.dbHandle, not a copy.
		dbHandle = database.dbHandle;
		tableHandle[0] = 0;
		columnCount[0] = 0;
		rowCount[0] = 0;
		errorMessage = "";
	}

	//************************************************************************
	// FinalizeClass
	//************************************************************************
	protected void finalize() throws Throwable {
		try {
			// Frees the native table if the cursor is collected without a freeTable call.
			freeTable();
		} finally {
			super.finalize();
		}
	}

	//************************************************************************
	// ExecSql
	//************************************************************************
	public boolean execute(String sql, boolean queryOnly) {
		return execute(sql, queryOnly, null);
	}

	// args (null: none) are bound to the ?s of sql in turn: values, never read as SQL
	public boolean execute(String sql, boolean queryOnly, String[] args) {
		boolean result = false;

		errorMessage = "";

		// Check SQL for injection...
		int i;
		String s = sql;
		// Rejects any ';' that lies outside a quoted string. Example: "select 1; drop t" has no
		// quote before its ';' (an even count), so it fails. In "select 'a;b'" the ';' follows one
		// quote (odd), so scanning resumes after it. The next quote is then skipped and no ';' is
		// left.
		if (this.database.sqlInjectionCheck) {
			i = s.indexOf(';');
			while (i >= 0) {
				// A ';' preceded by an even number of quotes lies outside any string constant
				final String temp = s.substring(0, i + 1);
				final int n = CUtil.countChar(temp, '\'');
				if (n % 2 == 0) {
					errorMessage = "Unauthorized SQL Injection detected!";
					return result;
				}

				s = s.substring(i + 1); // Removes the ';'

				// Skip over string constants...
				i = s.indexOf('\'');
				if (i >= 0) {
					s = s.substring(i + 1);
					i = s.indexOf(';');
				}
			} // while i >= 0
		} // if check SQL

		// Must be connected at this point...
		if (!database.isConnected() && !database.connect()) {
			errorMessage = "Error connecting to database!\r\n" + sql;
		} else {
			sql = CUtil.trimLeft(sql);
			if (CUtil.left(sql, 6).equalsIgnoreCase("select")
					|| CUtil.left(sql, 6).equalsIgnoreCase("pragma")) {
				queryOnly = true;
			}

			long[] rc = new long[1];
			rc[0] = 0;
			rowCount[0] = 0;
			// The previous result table is freed before a new statement, so only one native table
			// is held at a time.
			if (tableHandle[0] != 0) {
				NativeSqlite3.sqlite3FreeTable(tableHandle[0]);
				rowIndex = 0;
				tableHandle[0] = 0;
			}

			if (queryOnly) {
				long[] errmsg = new long[1];
				errmsg[0] = 0;
				atEnd = false;
				rowIndex = -1;

				rc[0] = 0;
				// The native call fills tableHandle, rowCount and columnCount. A nonzero return
				// code goes into errorMessage with the SQL, and the native error text is freed.
				if ((rc[0] = NativeSqlite3.sqlite3GetTable(dbHandle[0], sql, args,
						tableHandle, rowCount, columnCount, errmsg)) != 0) {
					errorMessage = NativeSqlite3.GetErrorMsg(errmsg[0])
							+ "\r\n" + CUtil.IntToString((int) rc[0])
							+ "\r\n" + sql;
					NativeSqlite3.sqlite3Free(errmsg[0]);
				} else {
					result = true;
					// An empty result sets atEnd at once, so getString returns "".
					if (rowCount[0] == 0) {
						atEnd = true;
					}
				}
			} // if queryOnly

			// Statements that are not queries run through exec and leave no table behind.
			if (!queryOnly) {
				long[] errmsg = new long[1];
				errmsg[0] = 0;

				if ((rc[0] = NativeSqlite3.sqlite3Exec(dbHandle[0], sql, args,
						errmsg)) != 0) {
					errorMessage = NativeSqlite3.GetErrorMsg(errmsg[0])
							+ "\r\n" + CUtil.IntToString((int) rc[0])
							+ "\r\n" + sql;
					NativeSqlite3.sqlite3Free(errmsg[0]);
				} else {
					result = true;
				}
			} // if not queryOnly
		} // if connected

		return result;
	}

	public boolean execute(String sql) {
		return execute(sql, false);
	}

	//************************************************************************
	// FreeTable
	//************************************************************************
	public void freeTable() {
		if (tableHandle[0] != 0) {
			NativeSqlite3.sqlite3FreeTable(tableHandle[0]);
			rowIndex = 0;
			tableHandle[0] = 0;
		}
	}

	//************************************************************************
	// GetRowCount
	//************************************************************************
	public int getRowCount() {
		return rowCount[0];
	}

	//************************************************************************
	// GetColCount
	//************************************************************************
	public int getColumnCount() {
		return columnCount[0];
	}

	//************************************************************************
	// MoveFirst
	//************************************************************************
	public boolean moveToFirst() {
		boolean result = false;

		if (tableHandle[0] == 0) {
			atEnd = true;
		} else if (rowCount[0] <= 0) {
			atEnd = true;
		} else {
			atEnd = false;
			rowIndex = 0;
		}

		if (!atEnd) {
			result = true;
		}

		return result;
	}

	//************************************************************************
	// MoveNext
	//************************************************************************
	public boolean moveNext() {
		// Advances one row and returns false once the index reaches rowCount. Example with 2 rows
		// just after execute: -1→0 true, 0→1 true, 1→2 false with atEnd set.
		boolean result = false;

		if (tableHandle[0] == 0) {
			atEnd = true;
		} else if (rowIndex == rowCount[0]) {
			atEnd = true;
		} else {
			rowIndex++;
			if (rowIndex == rowCount[0]) {
				atEnd = true;
			} else {
				atEnd = false;
			}
		}

		if (!atEnd) {
			result = true;
		}

		return result;
	}

	//************************************************************************
	// MoveTo
	//************************************************************************
	public boolean moveTo(int index) {
		boolean result = false;

		if (tableHandle[0] == 0) {
			atEnd = true;
		} else {
			// Accepts an index below rowCount and fails, setting atEnd, on an empty table.
			if (rowCount[0] > 0 && index < rowCount[0]) {
				atEnd = false;
				rowIndex = index;
			} else {
				atEnd = true;
			}
		}

		if (!atEnd) {
			result = true;
		}

		return result;
	}

	//************************************************************************
	// GetFieldStr
	//************************************************************************
	public String getString(int index) {
		String result = "";
		// Returns "" when there is no table, the cursor is past the end or before the first row,
		// or the index is out of range; null from the native side also becomes "".
		if (tableHandle[0] == 0) {
			result = "";
		} else if (atEnd) {
			result = "";
		} else if (rowIndex == -1) {
			result = "";
		} else if (rowIndex >= rowCount[0]) {
			result = "";
		} else if (index >= columnCount[0]) {
			result = "";
		} else {
			// Row 0 of the native table holds the column names
			if ((result = NativeSqlite3.GetRowString(tableHandle[0],
					rowIndex + 1, index, columnCount[0])) == null) {
				result = "";
			}
		}

		return result;
	}

	//************************************************************************
	// AtEOF
	//************************************************************************
	public boolean isAtEnd() {
		return atEnd;
	}

	//************************************************************************
	// BeginTransaction
	//************************************************************************
	public boolean beginTransaction(String name) {
		String sql;

		// An empty name starts a plain transaction. Any other name becomes a savepoint, with
		// embedded double quotes doubled so the name stays one quoted identifier.
		if (name.equals("")) {
			sql = "Begin Transaction";
		} else {
			sql = "Savepoint \"" + name.replace("\"", "\"\"") + "\"";
		}

		boolean result = execute(sql);
		return result;
	}

	//************************************************************************
	// CommitTransaction
	//************************************************************************
	public boolean commitSavepoint(String name) {
		String sql;

		if (name.equals("")) {
			sql = "Commit Transaction";
		} else {
			sql = "Release Savepoint \"" + name.replace("\"", "\"\"") + "\"";
		}

		boolean result = execute(sql);
		return result;
	}

	//************************************************************************
	// RollbackTransaction
	//************************************************************************
	public boolean rollbackSavepoint(String name) {
		String sql;
		boolean result = true;

		// A named rollback rolls back to the savepoint and then releases it, because ROLLBACK TO
		// leaves the savepoint open. If the rollback fails, the release is not attempted.
		if (name.equals("")) {
			sql = "Rollback Transaction";
			result = execute(sql);
		} else {
			sql = "Rollback To Savepoint \"" + name.replace("\"", "\"\"") + "\"";
			result = execute(sql);
			if (!result) {
				return result;
			}

			sql = "Release Savepoint \"" + name.replace("\"", "\"\"") + "\"";
			result = execute(sql);
		}

		return result;
	}

	//************************************************************************
	// BeginExclusiveTransaction
	//************************************************************************
	public boolean beginExclusiveTransaction() {
		String sql;

		// Takes an exclusive lock at the start instead of waiting for the first write.
		sql = "Begin Exclusive Transaction";
		boolean result = execute(sql);

		return result;
	}

	//************************************************************************
	// CommitTransaction
	//************************************************************************
	public boolean commitTransaction() {
		String sql;

		// Ends the transaction opened by beginExclusiveTransaction or by beginTransaction with an
		// empty name.
		sql = "Commit Transaction";
		boolean result = execute(sql);

		return result;
	}

}
