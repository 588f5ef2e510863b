/*
 * Wraps an Android SQLiteDatabase so each operation catches any Throwable, prints its stack trace
 * and returns a fallback instead of throwing. On failure, insert gives -1, delete and update give
 * 0, and the queries and compileStatement give null. Callers must therefore check results rather
 * than rely on exceptions. The transaction methods must still be called in SQLiteDatabase's own
 * order: begin, setTransactionSuccessful, then endTransaction.
 */
package com.tencent.grobot.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class SQLiteDatabaseWrapper{
    /**
     * Public, so callers can reach the database directly and bypass the catch-all handling.
     */
    public SQLiteDatabase sqLiteDatabase;

    public SQLiteDatabaseWrapper(SQLiteDatabase sqLiteDatabase){
        this.sqLiteDatabase = sqLiteDatabase;
    }

    public long insert(String table, String nullColumnHack, ContentValues values){
        // -1 matches what SQLiteDatabase.insert itself returns on error, so both failure paths
        // look the same to callers.
        long value = -1;
        try {
            value = sqLiteDatabase.insert(table, nullColumnHack, values);
        }catch (Throwable e){
            e.printStackTrace();
            return value;
        }

        return value;
    }

    public Cursor rawQuery(String sql, String[] selectionArgs){
        Cursor value = null;
        try {
            value = sqLiteDatabase.rawQuery(sql, selectionArgs);
        }catch (Throwable e){
            e.printStackTrace();
            return value;
        }
        return value;
    }

    public int delete(String table, String whereClause, String[] whereArgs){
        // 0 is returned on failure, which callers cannot tell apart from a delete that matched no
        // rows.
        int value = 0;
        try {
            value = sqLiteDatabase.delete(table, whereClause, whereArgs);
        }catch (Throwable e){
            e.printStackTrace();
            return value;
        }
        return value;
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy){
        Cursor value = null;
        try {
            value = sqLiteDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        }catch (Throwable e){
            e.printStackTrace();
            return value;
        }
        return value;
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs){
        int value = 0;
        try {
            value = sqLiteDatabase.update(table, values, whereClause, whereArgs);
        }catch (Throwable e){
            e.printStackTrace();
            return value;
        }
        return value;
    }

    /**
     * Failure here is only logged, so the caller cannot learn that no transaction was opened.
     */
    public void beginTransaction(){
        try {
            sqLiteDatabase.beginTransaction();
        }catch (Throwable e){
            e.printStackTrace();
            return;
        }
    }

    public SQLiteStatement compileStatement(String sql){
        // Null on failure; check it before binding or executing.
        SQLiteStatement sqLiteStatement = null;
        try {
            sqLiteStatement = sqLiteDatabase.compileStatement(sql);
        }catch (Throwable e){
            e.printStackTrace();
        }

        return sqLiteStatement;
    }

    public void setTransactionSuccessful(){
        try {
            sqLiteDatabase.setTransactionSuccessful();
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    public void endTransaction(){
        try {
            sqLiteDatabase.endTransaction();
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    public void close(){
        try {
            sqLiteDatabase.close();
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * Same as the seven-argument query, but also passes limit, a LIMIT clause without the keyword:
     * for example, "10" returns at most ten rows.
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit){
        Cursor cursor = null;
        try {
            cursor = sqLiteDatabase.query(table,  columns,  selection,  selectionArgs,
                    groupBy,  having,  orderBy,  limit);
        }catch (Throwable e){
            e.printStackTrace();
        }
        return cursor;
    }


}
