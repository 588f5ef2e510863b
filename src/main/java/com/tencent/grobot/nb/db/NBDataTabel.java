/*
 * Stores timestamped text records per account in one SQLite table and reads them back in pages
 * before or after a given timestamp. Every method goes through the shared NBHelper database. Each
 * data method is synchronized on the table instance, so calls made on one instance do not
 * interleave.
 */
package com.tencent.grobot.nb.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.tencent.grobot.db.IBaseTable;
import com.tencent.grobot.db.SQLiteDatabaseWrapper;
import com.tencent.grobot.db.SqliteHelper;
import com.tencent.grobot.nb.model.NBStoreModel;
import com.tencent.grobot.system.AppContexts;

import java.util.ArrayList;
import java.util.List;

public class NBDataTabel implements IBaseTable{

    public static final String TABLE_NAME = "nb_data_table";


    /**
     * Each row holds an autoincrement id, the record timestamp, the owning account string and the
     * record text. Nothing enforces unique timestamps, so duplicate timestamps are stored side by
     * side.
     */
    public static final String SQL_CREATE = "CREATE TABLE if not exists " + TABLE_NAME + "(" +
            BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + ","
            + "timestamp INTEGER" + ","
            + "accountinfo TEXT" + ","
            + "data TEXT" +
            ");";

    /**
     * Inserts each model as its own row tagged with accountinfo and adds up the insert return
     * values. An empty list inserts nothing and returns 0. No transaction groups the rows, so an
     * exception partway through leaves the earlier rows stored.
     */
    public synchronized int saveDatasToDB(String accountinfo, List<NBStoreModel> datas) {
        ContentValues cv;
        int result = 0;
        SQLiteDatabaseWrapper writableDatabaseWrapper = getHelper().getWritableDatabaseWrapper();
        for (NBStoreModel md : datas) {
            cv = new ContentValues();
            cv.put("timestamp", md.timestamp);
            cv.put("accountinfo", accountinfo);
            cv.put("data", md.value);
            result += writableDatabaseWrapper.insert(TABLE_NAME, null, cv);
        }

        return result;
    }

    /**
     * Removes the account's rows whose timestamp is strictly below the given one, so a row equal
     * to it survives. The timestamp is bound as text and compared numerically because the column
     * has INTEGER affinity.
     */
    public synchronized int deleteData(String accountinfo, long timestamp) {
        SQLiteDatabaseWrapper writableDatabaseWrapper = getHelper().getWritableDatabaseWrapper();
        int result = writableDatabaseWrapper.delete(TABLE_NAME, "accountinfo=? and timestamp < ?", new String[] {
                accountinfo, String.valueOf(timestamp)
        });
        return result;
    }

    /**
     * Picks the count newest rows older than startTimestamp, or with direction 1 the count oldest
     * rows newer than it, and reads them newest last, so the result is oldest first. With stored
     * 10, 20, 30, 40, start = 15 and count = 2, direction 0 returns [10] and direction 1 [20, 30].
     */
    public synchronized ArrayList<NBStoreModel> getDatasFromDB(String accountinfo, long startTimestamp, int count, int direction) {
        ArrayList<NBStoreModel> result = new ArrayList<>();
        SQLiteDatabaseWrapper writableDatabaseWrapper = getHelper().getWritableDatabaseWrapper();
        Cursor cursor = null;
        try {
            // Any direction other than 1 uses this query.
            String query = "select * from " + TABLE_NAME + " where accountinfo=? and timestamp<? order by timestamp desc limit ?";
            if (direction == 1) {
                // The inner query picks the count oldest rows after the start, and the outer query
                // re-sorts them newest first. The backward read below then still yields ascending
                // order.
                query = "select * from (select * from " + TABLE_NAME + " where accountinfo=? and timestamp>? order by timestamp asc limit ?) order by timestamp desc";
            }
            cursor = writableDatabaseWrapper.rawQuery(query, new String[]{
                    accountinfo, String.valueOf(startTimestamp), String.valueOf(count)
            });
            // Reading from the last row backwards turns the descending cursor into an oldest-first
            // list. An empty cursor leaves the result empty.
            if (cursor != null && cursor.moveToLast()) {
                do {
                    long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                    String value = cursor.getString(cursor.getColumnIndex("data"));
                    NBStoreModel mst = new NBStoreModel();
                    mst.timestamp = timestamp;
                    mst.value = value;
                    result.add(mst);
                } while (cursor.moveToPrevious());
            }
        } catch (Exception e) {
            // Errors are only printed, so a failed read returns whatever rows were collected
            // before it, possibly none.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (writableDatabaseWrapper != null) {
                writableDatabaseWrapper.close();
            }

        }
        return result;

    }
    @Override
    public String tableName() {
        return TABLE_NAME;
    }

    @Override
    public int tableVersion() {
        // Version 1, together with no alter statements, means no migration steps run for this
        // table.
        return 1;
    }

    @Override
    public String createTableSQL() {
        return SQL_CREATE;
    }

    @Override
    public String[] getAlterSQL(int oldVersion, int newVersion) {
        // Null stands for having no alter statements for any version pair.
        return null;
    }

    @Override
    public SqliteHelper getHelper() {
        // Resolves the process-wide helper from the host context on each call.
        return NBHelper.get(AppContexts.host());
    }

    @Override
    public void beforeTableAlter(int oldVersion, int newVersion, SQLiteDatabase database) {

    }

    @Override
    public void afterTableAlter(int oldVersion, int newVersion, SQLiteDatabase database) {

    }
}
