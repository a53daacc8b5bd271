package com.milerel.kclientlibv40;

/**
 * The name most callers give a query result: a DbCursor.
 */
public class SqlResultSet extends DbCursor {
	public SqlResultSet(DatabaseConnection cdb) {
		super(cdb);
	}
}
