package com.milerel.kclientlibv40;

/**
 * The name the CDadosCarregados databases (project, data, terminal) carry: a DatabaseConnection.
 */
public class SqlDatabase extends DatabaseConnection {
	//************************************************************************
	// CopyDatabase
	//************************************************************************
	// Backup copies the file of the database attached as dbName to fileName; restore copies
	// fileName over it. The file is the one SQLite lists for dbName.
	public boolean copyDatabase(String dbName, String fileName, boolean backup, boolean restore) {
		String dbFile = "";

		SqlResultSet databases = new SqlResultSet(this);
		if (!databases.execute("PRAGMA database_list")) {
			databases.freeTable();
			return false;
		}
		databases.moveToFirst();
		while (!databases.isAtEnd()) {
			if (databases.getString(1).equalsIgnoreCase(dbName)) {
				dbFile = databases.getString(2);
			}
			databases.moveNext();
		}
		databases.freeTable();

		if (dbFile.equals("")) {
			return false;
		}
		if (backup) {
			return CUtil.copyFile(dbFile, fileName, false, null, null);
		}
		if (restore) {
			return CUtil.copyFile(fileName, dbFile, false, null, null);
		}
		return false;
	}
}
