package com.tencent.grobot.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens a database whose tables are the IBaseTable classes of getTables(): each table's create SQL
 * runs on create, its alter SQL between its hooks on upgrade.
 */
public abstract class SqliteHelper extends SQLiteOpenHelper {

    public SqliteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public abstract Class<?>[] getTables();

    public abstract int getDBVersion();

    /**
     * Reopens the database when a caller closed the last wrapper.
     */
    public SQLiteDatabaseWrapper getWritableDatabaseWrapper() {
        return new SQLiteDatabaseWrapper(getWritableDatabase());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (IBaseTable table : tables()) {
            db.execSQL(table.createTableSQL());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (IBaseTable table : tables()) {
            table.beforeTableAlter(oldVersion, newVersion, db);
            String[] sqls = table.getAlterSQL(oldVersion, newVersion);
            if (sqls != null) {
                for (String sql : sqls) {
                    db.execSQL(sql);
                }
            }
            table.afterTableAlter(oldVersion, newVersion, db);
        }
    }

    private List<IBaseTable> tables() {
        List<IBaseTable> tables = new ArrayList<>();
        for (Class<?> clazz : getTables()) {
            try {
                tables.add((IBaseTable) clazz.newInstance());
            } catch (Exception e) {
                throw new IllegalStateException("table " + clazz, e);
            }
        }
        return tables;
    }
}
