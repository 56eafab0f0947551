// Stands in for SQLCipher's net.sqlcipher.database.SQLiteException: an android.database.sqlite.SQLiteException.
package net.sqlcipher.database;

public class SQLiteException extends android.database.sqlite.SQLiteException {

    public SQLiteException(String error) {
        super(error);
    }

    public SQLiteException(String error, Throwable cause) {
        super(error, cause);
    }
}
