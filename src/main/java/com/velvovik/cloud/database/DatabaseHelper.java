/*
 * Keeps one process-wide SQLCipher open helper for the chat database. getInstance creates it
 * lazily under the class lock, callers open the database by passing the key, and close() shuts the
 * open database and drops the singleton.
 */
package com.velvovik.cloud.database;

import android.content.Context;

import com.velvovik.cloud.AppSettings;
import com.velvovik.library.util.Logger;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * The encrypted chat database of the signed-in account (cipher_chat.db in the user folder). It
 * creates the dialog tables that ChatDataBaseManager reads and writes; the per-dialog message and
 * dateline tables are created by ChatDataBaseManager itself.
 */
public class DatabaseHelper {
    /**
     * The name is appended directly to AppSettings.getUserDir(), so that string must already end
     * with a path separator.
     */
    private static final String DATABASE_NAME = "cipher_chat.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file to choose between
     * onCreate and onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;

    private static DatabaseHelper instance;

    private final OpenHelper openHelper;

    private DatabaseHelper(Context context, String path) {
        openHelper = new OpenHelper(context, path);
    }

    /**
     * The helper is bound to the user folder at the first call; close() lets the next call bind to
     * the folder of the account then signed in.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // Taking the application context keeps the static instance from holding an Activity
            // alive.
            instance = new DatabaseHelper(context.getApplicationContext(), AppSettings.getUserDir() + DATABASE_NAME);
        }
        return instance;
    }

    /**
     * Shares the class lock with getInstance, so creating and tearing down the singleton never
     * interleave.
     */
    public static synchronized void close() {
        if (instance != null) {
            instance.openHelper.close();
            instance = null;
        }
    }

    /**
     * Every call must pass the same key, because the file is encrypted with the key given when it
     * was first created.
     */
    public SQLiteDatabase getWritableDatabase(String key) {
        return openHelper.getWritableDatabase(key);
    }

    public SQLiteDatabase getReadableDatabase(String key) {
        return openHelper.getReadableDatabase(key);
    }

    private static class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context, String path) {
            super(context, path, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.d("DatabaseHelper", "onCreate");
            // onCreate runs only when the file is new, and IF NOT EXISTS keeps the statements
            // harmless if they run again. dialog_list holds one row per dialog keyed by dialogid,
            // with its dateline and counter columns defaulting to 0.
            db.execSQL("CREATE TABLE IF NOT EXISTS dialog_list ("
                    + "dialogid VARCHAR[100] PRIMARY KEY, "
                    + "dateline BIGINT DEFAULT 0, "
                    + "lastmessage TEXT, "
                    + "name VARCHAR[200], "
                    + "createdateline BIGINT DEFAULT 0, "
                    + "type VARCHAR[20], "
                    + "creator INTEGER DEFAULT 0, "
                    + "sticky INTEGER DEFAULT 0, "
                    + "entid INTEGER DEFAULT 0, "
                    + "file TEXT, "
                    + "setting TEXT, "
                    + "mountid INTEGER DEFAULT 0, "
                    + "unreadcoount INTEGER DEFAULT 0, "
                    + "getmessagedateline BIGINT DEFAULT 0, "
                    + "readmessagedateline BIGINT DEFAULT 0, "
                    + "getsettingdateline BIGINT DEFAULT 0, "
                    + "nodisturb INTEGER DEFAULT 0)");
            // Members are keyed by the pair of member id and enterprise id, so the same member id
            // may appear once per enterprise.
            db.execSQL("CREATE TABLE IF NOT EXISTS dialog_member ("
                    + "memberid INTEGER, "
                    + "entid INTEGER DEFAULT 0, "
                    + "membername VARCHAR[100], "
                    + "PRIMARY KEY (memberid, entid))");
            // Links members to dialogs with one row per member and dialog. Inserting the same pair
            // twice collides on the composite key.
            db.execSQL("CREATE TABLE IF NOT EXISTS dialog_member_relative ("
                    + "memberid INTEGER, "
                    + "dialogid VARCHAR[100], "
                    + "joindateline BIGINT DEFAULT 0, "
                    + "PRIMARY KEY (memberid, dialogid))");
            db.execSQL("CREATE TABLE IF NOT EXISTS dialog_pieces ("
                    + "dialogid VARCHAR[100] PRIMARY KEY, "
                    + "pieces TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
