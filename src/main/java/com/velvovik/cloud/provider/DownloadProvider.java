/*
 * Content provider over two SQLite tables, "account" and "netinfo". Each table is reached by a
 * collection URI or an item URI ending in a numeric row id. Item URIs add an "_id = n" clause,
 * joined with AND to any caller selection. Every delete, insert and update notifies observers of
 * the URI it was given, and query cursors register on their URI, so open cursors see those
 * changes. Rows written to netinfo get a "lastmodify" timestamp in milliseconds unless the caller
 * supplies one.
 */
package com.velvovik.cloud.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.velvovik.cloud.database.DataBaseHelper;
import com.velvovik.cloud.database.DownloadContract;

public class DownloadProvider extends ContentProvider {
    /**
     * Set in onCreate and reset to null there if opening the database throws.
     */
    private DataBaseHelper dbHelper;
    private static final int ACCOUNT = 1;
    private static final int ACCOUNT_ID = 2;
    private static final int NETINFO_ID = 28;
    private static final int NETINFO = 27;

    /**
     * Maps the provider authority plus "account", "account/#", "netinfo" or "netinfo/#" to the
     * codes above; anything else returns NO_MATCH and reaches the default branches.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI("com.velvovik.yunku3.custom.downloadprovider", "netinfo", NETINFO);
        URI_MATCHER.addURI("com.velvovik.yunku3.custom.downloadprovider", "netinfo/#", NETINFO_ID);
        URI_MATCHER.addURI("com.velvovik.yunku3.custom.downloadprovider", "account", ACCOUNT);
        URI_MATCHER.addURI("com.velvovik.yunku3.custom.downloadprovider", "account/#", ACCOUNT_ID);
    }

    @Override
    public boolean onCreate() {
        try {
            dbHelper = DataBaseHelper.getProviderHelper(getContext());
            // Opens the database at creation so that a failure to open or upgrade it shows up here
            // rather than in the first call.
            dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            e.printStackTrace();
            if (dbHelper != null) {
                dbHelper.close();
                dbHelper = null;
            }
        }
        // Reports success even when the database could not be opened.
        return true;
    }

    @Override
    public int delete(Uri uri, String where, String[] selectionsArgs) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        int affected = 0;
        switch (URI_MATCHER.match(uri)) {
            case ACCOUNT:
                affected = database.delete("account", where, selectionsArgs);
                break;
            case ACCOUNT_ID:
                // Builds the combined selection. For account/5 with where "name = ?", the result
                // is "name = ? AND _id = 5"; a null where becomes just "_id = 5". An empty where
                // skips the AND and yields "_id = 5" as well.
                if (!TextUtils.isEmpty(where)) {
                    where += " AND ";
                }
                // parseId reads the last path segment as a long.
                String whereId = "_id = " + ContentUris.parseId(uri);
                if (where != null) {
                    where += whereId;
                } else {
                    where = whereId;
                }
                affected = database.delete("account", where, selectionsArgs);
                break;
            case NETINFO:
                affected = database.delete("netinfo", where, selectionsArgs);
                break;
            case NETINFO_ID:
                if (!TextUtils.isEmpty(where)) {
                    where += " AND ";
                }
                String whereIds = "_id = " + ContentUris.parseId(uri);
                if (where != null) {
                    where += whereIds;
                } else {
                    where = whereIds;
                }
                affected = database.delete("netinfo", where, selectionsArgs);
                break;
            default:
                throw new UnsupportedOperationException("Cannot delete that URI: " + uri);
        }
        // Notifies even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return affected;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initials) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        long rowId = 0;
        switch (URI_MATCHER.match(uri)) {
            case ACCOUNT:
                rowId = database.insert("account", null, initials);
                break;
            case NETINFO:
                // Stamps the insert time in milliseconds only when the caller left it out, so
                // explicit values win.
                if (!initials.containsKey("lastmodify")) {
                    Long now = Long.valueOf(System.currentTimeMillis());
                    initials.put("lastmodify", now);
                }

                rowId = database.insert("netinfo", null, initials);
                break;
            default:
                throw new UnsupportedOperationException("Cannot insert that URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // Builds the result from NetInfo.contentUri plus the new row id for every table. A failed
        // insert returns -1 from SQLite, giving a URI ending in "/-1".
        return Uri.parse(DownloadContract.NetInfo.contentUri + "/" + rowId);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] selectionArgs,
                        String sortOrder) {

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        switch (URI_MATCHER.match(uri)) {
            case ACCOUNT:
                queryBuilder.setTables("account");
                break;
            case ACCOUNT_ID:
                if (!TextUtils.isEmpty(where)) {
                    where += " AND ";
                }
                // Here the id is taken as the raw text of path segment 1, unlike delete, which
                // parses it to a number.
                String whereId = "_id = " +
                        uri.getPathSegments().get(1);
                if (where != null) {
                    where += whereId;
                } else {
                    where = whereId;
                }
                queryBuilder.setTables("account");
                break;
            case NETINFO:
                queryBuilder.setTables("netinfo");
                break;
            case NETINFO_ID:
                if (!TextUtils.isEmpty(where)) {
                    where += " AND ";
                }
                String whereIds = "_id = " +
                        uri.getPathSegments().get(1);
                if (where != null) {
                    where += whereIds;
                } else {
                    where = whereIds;
                }
                queryBuilder.setTables("netinfo");
                break;
            default:
                throw new UnsupportedOperationException("Cannot query that URI: " + uri);
        }

        // Reads through the writable handle, the same one the write methods use.
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        Cursor cursor = queryBuilder.query(database, projection, where, selectionArgs, null, null,
                sortOrder);

        // Ties the cursor to this URI so notifyChange from the write methods makes it requery.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // The account cases update and return inside the switch. Both netinfo cases only build the
        // selection and fall through to the shared code after the switch.
        switch (URI_MATCHER.match(uri)) {
            case ACCOUNT:
                int rowId = database.update("account", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                return rowId;
            case ACCOUNT_ID:
                if (!TextUtils.isEmpty(selection)) {
                    selection += " AND ";
                }
                String whereId = "_id = " +
                        uri.getPathSegments().get(1);
                if (selection != null) {
                    selection += whereId;
                } else {
                    selection = whereId;
                }
                int _rowId = database.update("account", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                return _rowId;
            case NETINFO:
                // A collection update applies the caller's selection as given; with a null
                // selection, every netinfo row is updated.
                break;
            case NETINFO_ID:
                if (!TextUtils.isEmpty(selection)) {
                    selection += " AND ";
                }
                String whereIds = "_id = " +
                        uri.getPathSegments().get(1);
                if (selection != null) {
                    selection += whereIds;
                } else {
                    selection = whereIds;
                }
                break;
            default:
                throw new UnsupportedOperationException("Cannot update that URI: " + uri);
        }
        // Each netinfo update refreshes the timestamp unless the caller sets it.
        if (!values.containsKey("lastmodify")) {
            Long now = Long.valueOf(System.currentTimeMillis());
            values.put("lastmodify", now);
        }
        int rowId = database.update("netinfo", values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return rowId;
    }
}
