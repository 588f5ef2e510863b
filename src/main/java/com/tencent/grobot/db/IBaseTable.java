package com.tencent.grobot.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * A table of a SqliteHelper database: its create SQL, and the alter SQL with hooks run on upgrade.
 */
public interface IBaseTable {
    String tableName();

    int tableVersion();

    String createTableSQL();

    String[] getAlterSQL(int oldVersion, int newVersion);

    SqliteHelper getHelper();

    void beforeTableAlter(int oldVersion, int newVersion, SQLiteDatabase database);

    void afterTableAlter(int oldVersion, int newVersion, SQLiteDatabase database);
}
