/*
 * Wraps common SQLite calls so that failures are logged rather than thrown. Each write and query
 * operation comes in two versions, one for the platform SQLiteDatabase and one for the SQLCipher
 * one. The caller always passes in an already open database; the class holds no state of its own
 * and is reached through one shared instance. The query methods return a cursor already placed on
 * its first row, and two helpers read sqlite_master to test for a table or list all tables.
 */
package com.velvovik.cloud.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velvovik.library.util.Logger;

import java.util.ArrayList;

public class DatabaseOperator {

    private DatabaseOperator() {
    }

    /**
     * The holder class is loaded on the first call here, so the instance is created at that point,
     * and the JVM's class initialisation makes this thread-safe without locking.
     */
    public static DatabaseOperator getInstance() {
        return DatabaseHelper.INSTANCE;
    }

    // Lazily initialised singleton holder
    private static class DatabaseHelper {
        private static final DatabaseOperator INSTANCE = new DatabaseOperator();
    }

    /**
     * Any exception, such as a syntax error, is logged at debug level under "SQLiteUtil" and
     * dropped, so the caller cannot tell whether the statement ran.
     */
    public void execQuery(String sql, SQLiteDatabase db) {
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            Logger.d("SQLiteUtil", "execQuery:" + e.getMessage());
        }
    }

    /**
     * The row id returned by insert is thrown away and failures are only logged, here and in the
     * SQLCipher version below, so callers get no sign of whether a row was added.
     */
    public void insert(String table, String nullColumnHack, ContentValues values, SQLiteDatabase db) {
        try {
            db.insert(table, nullColumnHack, values);
        } catch (Exception e) {
            Logger.d("SQLiteUtil", "insert:" + e.getMessage());
        }
    }

    public void insert(String table, String nullColumnHack, ContentValues values, net.sqlcipher.database.SQLiteDatabase db) {
        try {
            db.insert(table, nullColumnHack, values);
        } catch (Exception e) {
            Logger.d("SQLiteUtil", "insert:" + e.getMessage());
        }
    }

    /**
     * The count of deleted rows is thrown away and exceptions are only logged, in both versions.
     */
    public void delete(String table, String whereClause, String[] whereArgs, SQLiteDatabase db) {
        try {
            db.delete(table, whereClause, whereArgs);
        } catch (Exception e) {
            Logger.d("SQLiteUtil", "delete:" + e.getMessage());
        }
    }

    public void delete(String table, String whereClause, String[] whereArgs, net.sqlcipher.database.SQLiteDatabase db) {
        try {
            db.delete(table, whereClause, whereArgs);
        } catch (Exception e) {
            Logger.d("SQLiteUtil", "delete:" + e.getMessage());
        }
    }

    /**
     * As with delete, the count of updated rows is dropped and exceptions are only logged, in both
     * versions.
     */
    public void update(String table, ContentValues values, String whereClause, String[] whereArgs, SQLiteDatabase db) {

        try {
            db.update(table, values, whereClause, whereArgs);
        } catch (Exception e) {
            Logger.d("SQLiteUtil", "upate:" + e.getMessage());
        }
    }

    public void update(String table, ContentValues values, String whereClause, String[] whereArgs, net.sqlcipher.database.SQLiteDatabase db) {

        try {
            db.update(table, values, whereClause, whereArgs);
        } catch (Exception e) {
            Logger.d("SQLiteUtil", "upate:" + e.getMessage());
        }
    }


    /**
     * The parameter order differs from SQLiteDatabase.query: limit, db, orderBy and having come
     * last here and are put back in order in the call, with grouping always null. Returns null on
     * failure, and the caller must close the cursor. An empty result still returns a cursor, where
     * moveToFirst simply returns false.
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String limit, SQLiteDatabase db, String orderBy, String having) {
        Cursor c = null;
        try {
            c = db.query(table, columns, selection, selectionArgs, null, having, orderBy, limit);
            c.moveToFirst();
        } catch (Exception e) {
            Logger.d("SQLiteUtil", "openQuery:" + e.getMessage());
        }
        return c;
    }

    /**
     * Uses the same parameter mapping and contract as the platform version above, for an SQLCipher
     * database.
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String limit, net.sqlcipher.database.SQLiteDatabase db, String orderBy, String having) {
        Cursor c = null;
        try {
            c = db.query(table, columns, selection, selectionArgs, null, having, orderBy, limit);
            c.moveToFirst();
        } catch (Exception e) {
            Logger.d("SQLiteUtil", "openQuery:" + e.getMessage());
        }
        return c;
    }

    /**
     * Same contract as query: the cursor starts on its first row, a failure gives null, and
     * the caller closes it.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs, SQLiteDatabase db) {
        Cursor c = null;
        try {
            c = db.rawQuery(sql, selectionArgs);
            c.moveToFirst();
        } catch (Exception e) {
            Logger.d("SQLiteUtil", "openRawQuery:" + e.getMessage());
        }
        return c;
    }

    public Cursor rawQuery(String sql, String[] selectionArgs, net.sqlcipher.database.SQLiteDatabase db) {
        Cursor c = null;
        try {
            c = db.rawQuery(sql, selectionArgs);
            c.moveToFirst();
        } catch (Exception e) {
            Logger.d("SQLiteUtil", "openRawQuery:" + e.getMessage());
        }
        return c;
    }


    /**
     * Looks for a sqlite_master row whose tbl_name equals the name, limited to one row, so the
     * count is 0 or 1. When the wrapper returns null on failure, the result is reported as false.
     */
    public boolean tableExists(String tableName, net.sqlcipher.database.SQLiteDatabase database) {
        int count = 0;
        Cursor cursor = query("sqlite_master", null, "(tbl_name=?)", new String[]{tableName}, "1", database, null, null);

        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count > 0;
    }

    /**
     * This calls the database's rawQuery directly, not the wrapper above, so exceptions reach the caller. Internal
     * tables of type 'table' are listed too. With no tables the list is empty.
     */
    public ArrayList<String> getTables(net.sqlcipher.database.SQLiteDatabase database) {
        Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);

        ArrayList<String> tables = new ArrayList<>();

        if (cursor != null) {
            // The cursor is walked from its first row until it passes the last, taking column 0,
            // the name, from each row.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    tables.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        return tables;
    }


}
