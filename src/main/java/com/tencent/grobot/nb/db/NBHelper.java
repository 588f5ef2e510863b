/*
 * Lazily creates one shared SQLite helper for the grobot_nb.db database, lists the table classes
 * it manages and reports version 1.
 */
package com.tencent.grobot.nb.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.tencent.grobot.db.SqliteHelper;

public class NBHelper extends SqliteHelper{
    public static final String DB_NAME = "grobot_nb.db";
    public static final int DB_VERSION = 1;

    public static volatile NBHelper instance;

    public static final Class<?>[] TABLESS = new Class[] {
            NBDataTabel.class
    };
    /**
     * The class-level lock lets only one instance be built. Later calls ignore the context they
     * pass.
     */
    public static synchronized SqliteHelper get(Context context) {
        if (instance == null) {
            instance = new NBHelper(context, DB_NAME, null, DB_VERSION);
        }
        return instance;
    }
    /**
     * The name and factory arguments are ignored; DB_NAME and a null factory are always used.
     */
    public NBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, DB_NAME, null, version);
    }

    @Override
    public Class<?>[] getTables() {
        return TABLESS;
    }

    @Override
    public int getDBVersion() {
        return DB_VERSION;
    }
}
