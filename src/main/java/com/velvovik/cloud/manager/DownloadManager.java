/*
 * Stores each download and upload as a row of the netinfo table through the content resolver,
 * moves rows between statuses, and hands downloads to the application's download queue as
 * DownloadTask and uploads to its upload queue as UploadRunnable, keyed by row id and ordered by
 * the row's priority. Every insert, update and delete synchronizes on the inherited lock; reads go
 * through query without it. A null Context falls back to the application context. Cursors returned
 * by public query methods belong to the caller, who must close them; the private helpers close the
 * cursors they consume.
 */
package com.velvovik.cloud.manager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.database.DownloadContract;
import com.velvovik.library.AppUtils;
import com.velvovik.library.util.Logger;

import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Keeps the transfer tasks (downloads and uploads) in the netinfo table of the download provider
 * and hands them to the application's queues. Every query returns the table's columns in their
 * table order: 0 _id, 1 uri, 2 _data, 3 lastmodify, 4 mimetype, 5 status, 6 title, 7 filehash,
 * 8 current, 9 total, 10 operation, 11 mount_id, 12 server_path, 13 type, 14 visible, 15 sync,
 * 16 account, 17 upload_server, 18 upload_session, 19 data_type, 20 file_version,
 * 21 createdateline, 22 error_description, 23 dialogid, 24 entid.
 * type is 1 for a download and 2 for an upload; status is 1 waiting, 2 queued, 3 running,
 * 4 finished, 5 failed, 6 stopped.
 */
public class DownloadManager extends AbstractChatManager {
    private static final String TAG = "DownloadManager";

    public static final int TYPE_DOWNLOAD = 1;
    public static final int TYPE_UPLOAD = 2;

    public static final int STATUS_PENDING = 1;
    public static final int STATUS_QUEUED = 2;
    public static final int STATUS_RUNNING = 3;
    public static final int STATUS_FINISHED = 4;
    public static final int STATUS_ERROR = 5;
    public static final int STATUS_STOPPED = 6;

    /**
     * Created on first use; volatile so a thread that reads a non-null reference also sees the
     * writes of the finished constructor.
     */
    private static volatile DownloadManager instance;

    private DownloadManager() {
    }

    /**
     * Double-checked: the outer test skips the lock once the instance exists, and the inner test
     * stops two threads that both saw null from each creating a manager.
     */
    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    private static Uri tableUri() {
        return DownloadContract.NetInfo.contentUri;
    }

    /**
     * Single-row URI, e.g. id 42 gives the table URI followed by /42; single-task updates and
     * deletes go through it with no selection.
     */
    private static Uri rowUri(long id) {
        return Uri.parse(DownloadContract.NetInfo.contentUri + "/" + id);
    }

    /**
     * A null context falls back to the application context, which lets callers without one, such
     * as queryById, still reach the provider.
     */
    private static ContentResolver resolver(Context context) {
        return (context != null ? context : AppUtils.getContext()).getContentResolver();
    }

    /**
     * The account id is stored as text so it can be bound as a selection argument in the account
     * filters.
     */
    private static String account(Context context) {
        return String.valueOf(AppSettings.getAccountId(context != null ? context : AppUtils.getContext()));
    }

    /**
     * A null projection returns every column, which keeps the fixed indexes read elsewhere in line
     * with table order; rows come newest id first, and the caller closes the cursor.
     */
    private Cursor query(Context context, String selection, String[] args) {
        return resolver(context).query(tableUri(), null, selection, args, "_id DESC");
    }

    /**
     * Bulk update by selection under the lock; returns the row count the resolver reports.
     */
    private int update(Context context, String selection, String[] args, ContentValues values) {
        synchronized (lock) {
            return resolver(context).update(tableUri(), values, selection, args);
        }
    }

    /**
     * Every status change also stamps lastmodify with the current time in milliseconds.
     */
    private void setStatus(Context context, long id, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("lastmodify", System.currentTimeMillis());
        synchronized (lock) {
            resolver(context).update(rowUri(id), values, null, null);
        }
    }

    // ---------------------------------------------------------------- downloads

    /**
     * Stores a download of the file at fullPath and queues it. On completion the task broadcasts
     * according to its priority (see DownloadTask); shareType chooses how its address is fetched
     * (0 by path and version, 1 by hash, 2 the preview copy, which goes to the preview cache; the
     * others go to the file cache).
     */
    public long enqueueDownload(Context context, int mountId, String fullPath, String fileHash, long fileSize,
                                int priority, int shareType, String hid, DownloadTask.ProgressListener listener) {
        // The title is the text after the last slash, e.g. docs/a.txt gives a.txt; a path with no
        // slash is kept whole, since lastIndexOf gives -1 and substring then starts at 0.
        String name = fullPath == null ? "" : fullPath.substring(fullPath.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        values.put("uri", fullPath == null ? "" : fullPath);
        // _data holds the local target: the preview cache for share type 2, the file cache
        // otherwise, both derived from the hash.
        values.put("_data", shareType == 2 ? AppSettings.getPdfCacheDir(fileHash) : AppSettings.getFileCacheDirFor(fileHash));
        values.put("title", name);
        values.put("filehash", fileHash);
        values.put("current", 0L);
        values.put("total", fileSize);
        values.put("operation", priority);
        values.put("mount_id", mountId);
        values.put("server_path", fullPath);
        values.put("type", TYPE_DOWNLOAD);
        // A new download is stored as queued, not waiting, because it is handed to the queue right
        // after the insert.
        values.put("status", STATUS_QUEUED);
        values.put("account", account(context));
        values.put("data_type", shareType);
        values.put("file_version", hid);
        values.put("createdateline", System.currentTimeMillis());
        long id;
        // The new row id is the last segment of the URI the insert returns; insert and parse stay
        // together under the lock.
        synchronized (lock) {
            Uri uri = resolver(context).insert(tableUri(), values);
            id = Long.parseLong(uri.getLastPathSegment());
        }
        // The queued task is built from the row read back, so it carries exactly the stored
        // values.
        startDownloadTask(context, id, listener);
        return id;
    }

    public long addDownloadTask(Context context, int mountId, String fullPath, String fileHash, long fileSize,
                                int priority, int shareType, String hid, DownloadTask.ProgressListener listener) {
        return enqueueDownload(context, mountId, fullPath, fileHash, fileSize, priority, shareType, hid, listener);
    }

    /**
     * Reads the row back and does nothing when it is gone; the task keeps the application context
     * rather than the caller's.
     */
    private void startDownloadTask(Context context, long id, DownloadTask.ProgressListener listener) {
        DownloadTask2 item = getDownloadItem(id);
        if (item == null) {
            return;
        }
        Context ctx = context != null ? context.getApplicationContext() : AppUtils.getContext();
        // Queues are keyed by row id, which is how deleteTask and the cancel methods find a task
        // later; the stored priority orders it.
        GKApplication.getInstance().getDownloadQueue().addTask(id, new DownloadTask(ctx, item, listener), item.priority);
    }

    private void startUploadTask(Context context, long id) {
        DownloadTask2 item = getDownloadItem(id);
        if (item == null) {
            return;
        }
        Context ctx = context != null ? context.getApplicationContext() : AppUtils.getContext();
        GKApplication.getInstance().getUploadQueue().addTask(id, new UploadRunnable(ctx, item), item.priority);
    }

    /**
     * With a mountId of 0 or less the mount is left out of the filter, so the path matches in any
     * mount.
     */
    public Cursor queryDownload(Context context, String fullPath, int mountId) {
        if (mountId > 0) {
            return query(context, "type = ? AND uri = ? AND mount_id = ?",
                    new String[]{String.valueOf(TYPE_DOWNLOAD), fullPath, String.valueOf(mountId)});
        }
        return query(context, "type = ? AND uri = ?", new String[]{String.valueOf(TYPE_DOWNLOAD), fullPath});
    }

    /**
     * Removes the downloads of fullPath, stopping any that are queued or running.
     */
    public void removeDownload(Context context, String fullPath, int mountId) {
        // Every matching row goes through deleteTask, which cancels it in both queues before
        // deleting it.
        Cursor cursor = query(context, "type = ? AND uri = ?", new String[]{String.valueOf(TYPE_DOWNLOAD), fullPath});
        deleteRows(context, cursor);
    }

    /**
     * Gives a waiting download a new priority and queues it again.
     */
    public void setDownloadStatus(Context context, long id, int priority) {
        // Unlike restartTask, progress and error text are kept; only priority and status change,
        // and the task is queued again with no listener.
        ContentValues values = new ContentValues();
        values.put("operation", priority);
        values.put("status", STATUS_QUEUED);
        synchronized (lock) {
            resolver(context).update(rowUri(id), values, null, null);
        }
        startDownloadTask(context, id, null);
    }

    /**
     * Downloads waiting to be queued again, e.g. after a network error.
     */
    public Cursor getPendingCursor(Context context) {
        return resolver(context).query(tableUri(), null, "type = ? AND status = ?",
                new String[]{String.valueOf(TYPE_DOWNLOAD), String.valueOf(STATUS_PENDING)}, "_id ASC");
    }

    /**
     * Relabels every waiting download as queued in one update; nothing is handed to a queue here.
     */
    public void clearPending(Context context) {
        ContentValues values = new ContentValues();
        values.put("status", STATUS_QUEUED);
        update(context, "type = ? AND status = ?",
                new String[]{String.valueOf(TYPE_DOWNLOAD), String.valueOf(STATUS_PENDING)}, values);
    }

    /**
     * Same rows as getPendingCursor, but newest first through the shared query.
     */
    public Cursor queryNetworkErrorFiles(Context context) {
        return query(context, "type = ? AND status = ?",
                new String[]{String.valueOf(TYPE_DOWNLOAD), String.valueOf(STATUS_PENDING)});
    }

    /**
     * Every transfer of the signed-in account, newest first.
     */
    public Cursor queryTransfers(Context context) {
        // Type is not in the filter, so downloads and uploads both come back.
        return query(context, "account = ?", new String[]{account(context)});
    }

    /**
     * Downloads still in progress: waiting, queued or running.
     */
    public Cursor queryActiveFiles(Context context) {
        return query(context, "type = ? AND status IN (?, ?, ?)",
                new String[]{String.valueOf(TYPE_DOWNLOAD), String.valueOf(STATUS_PENDING),
                        String.valueOf(STATUS_QUEUED), String.valueOf(STATUS_RUNNING)});
    }

    /**
     * The download of a file in a library; the key is its full path or its hash.
     */
    public Cursor queryCacheTask(Context context, String key, int mountId) {
        // The key is bound twice so one value can match either column, e.g. a hash finds the row
        // through filehash while uri holds a path.
        return query(context, "type = ? AND mount_id = ? AND (uri = ? OR filehash = ?)",
                new String[]{String.valueOf(TYPE_DOWNLOAD), String.valueOf(mountId), key, key});
    }

    public void updateDownloadType(Context context, String fullPath, int shareType) {
        ContentValues values = new ContentValues();
        values.put("data_type", shareType);
        update(context, "type = ? AND uri = ?", new String[]{String.valueOf(TYPE_DOWNLOAD), fullPath}, values);
    }

    public void updateCacheType(Context context, String fullPath, int shareType) {
        updateDownloadType(context, fullPath, shareType);
    }

    /**
     * Changes the share type of every download in the mount at once.
     */
    public void updateCacheType(Context context, int mountId, int shareType) {
        ContentValues values = new ContentValues();
        values.put("data_type", shareType);
        update(context, "type = ? AND mount_id = ?",
                new String[]{String.valueOf(TYPE_DOWNLOAD), String.valueOf(mountId)}, values);
    }

    /**
     * Stops and removes the downloads of a file fetched with the given share type.
     */
    public void cancel(Context context, String fileHash, int shareType) {
        // Hash and share type must both match, so a preview download (type 2) of the same file is
        // left alone when a type 0 download is cancelled.
        Cursor cursor = query(context, "type = ? AND filehash = ? AND data_type = ?",
                new String[]{String.valueOf(TYPE_DOWNLOAD), fileHash, String.valueOf(shareType)});
        deleteRows(context, cursor);
    }

    // ---------------------------------------------------------------- uploads

    /**
     * Stores an upload of the content at uri to fullPath in the mount and queues it; a message
     * upload names its dialog as body. Without a hash the content's SHA-1 is used. An upload of
     * the same content to the same name that is still waiting or running is not stored twice.
     */
    public long enqueue(Context context, Uri uri, int mountId, String fullPath, long fileSize, int entId,
                        String fileHash, long createDateline, String body, int level) {
        // The hash is computed from the content only when the caller gives none.
        if (TextUtils.isEmpty(fileHash)) {
            fileHash = computeHash(context, uri);
        }
        // An empty body is stored as a null dialogid, so only message uploads carry a dialog.
        String dialogId = TextUtils.isEmpty(body) ? null : body;
        String name = fullPath == null ? "" : fullPath.substring(fullPath.lastIndexOf('/') + 1);
        // For uploads _data holds the file name, so the duplicate test is same source uri and same
        // name among waiting, queued or running uploads; the target mount and path are not
        // compared.
        Cursor existing = query(context, "type = ? AND uri = ? AND _data = ? AND status IN (?, ?, ?)",
                new String[]{String.valueOf(TYPE_UPLOAD), uri.toString(), name, String.valueOf(STATUS_PENDING),
                        String.valueOf(STATUS_QUEUED), String.valueOf(STATUS_RUNNING)});
        if (existing != null) {
            // -1 stands for no match; otherwise the newest matching id is returned and nothing is
            // inserted or queued.
            long existingId = existing.moveToFirst() ? existing.getLong(0) : -1;
            existing.close();
            if (existingId != -1) {
                return existingId;
            }
        }
        ContentValues values = new ContentValues();
        values.put("uri", uri.toString());
        values.put("_data", name);
        values.put("title", name);
        values.put("filehash", fileHash);
        values.put("current", 0L);
        values.put("total", fileSize);
        values.put("operation", level);
        values.put("mount_id", mountId);
        values.put("server_path", fullPath);
        values.put("type", TYPE_UPLOAD);
        // Uploads start as waiting, unlike downloads which start queued, and take their creation
        // time from the caller rather than the clock.
        values.put("status", STATUS_PENDING);
        values.put("account", account(context));
        values.put("createdateline", createDateline);
        values.put("dialogid", dialogId);
        values.put("entid", entId);
        long id;
        synchronized (lock) {
            Uri row = resolver(context).insert(tableUri(), values);
            id = Long.parseLong(row.getLastPathSegment());
        }
        startUploadTask(context, id);
        return id;
    }

    /**
     * Streams the content through SHA-1 in 8 KB chunks and writes the 20-byte digest as 40
     * lowercase hex characters; b & 0xff turns a negative byte such as -1 into 255, printed as ff.
     */
    private static String computeHash(Context context, Uri uri) {
        InputStream in = null;
        try {
            in = resolver(context).openInputStream(uri);
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder builder = new StringBuilder();
            for (byte b : digest.digest()) {
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            // Any failure, including a null stream from the resolver, is logged and yields an
            // empty string.
            Logger.e(TAG, "computeHash: " + e.getMessage());
            return "";
        } finally {
            // Close errors are ignored so they cannot replace the returned hash.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public Cursor queryUploadTask(Context context, String fullPath, int mountId, String fileHash) {
        return query(context, "type = ? AND mount_id = ? AND server_path = ?",
                new String[]{String.valueOf(TYPE_UPLOAD), String.valueOf(mountId), fullPath});
    }

    public Cursor queryMessageUploadTask(Context context, String dialogId, String fileHash) {
        return query(context, "type = ? AND dialogid = ? AND filehash = ?",
                new String[]{String.valueOf(TYPE_UPLOAD), dialogId, fileHash});
    }

    /**
     * Runs with a null context, so the application context's resolver is used; the account is
     * matched as the text of accountId.
     */
    public Cursor queryUploadRecord(int accountId, String fullPath, int mountId, String fileHash) {
        return query(null, "type = ? AND account = ? AND mount_id = ? AND server_path = ?",
                new String[]{String.valueOf(TYPE_UPLOAD), String.valueOf(accountId), String.valueOf(mountId), fullPath});
    }

    public void deleteUploadRecord(int accountId, String fullPath, int mountId) {
        // Each matching record goes through deleteTask, which also cancels it in both queues.
        Cursor cursor = queryUploadRecord(accountId, fullPath, mountId, null);
        deleteRows(null, cursor);
    }

    /**
     * Stops the uploads to fullPath in the mount; their rows stay, marked stopped.
     */
    public void cancelTask(Context context, String fullPath, int mountId) {
        Cursor cursor = query(context, "type = ? AND mount_id = ? AND server_path = ?",
                new String[]{String.valueOf(TYPE_UPLOAD), String.valueOf(mountId), fullPath});
        if (cursor == null) {
            return;
        }
        // Each row leaves the upload queue before its status is written; the cursor is closed
        // here.
        while (cursor.moveToNext()) {
            long id = cursor.getLong(0);
            GKApplication.getInstance().getUploadQueue().cancelTask(id);
            setStatus(context, id, STATUS_STOPPED);
        }
        cursor.close();
    }

    /**
     * Queues the uploads to fullPath in the mount again.
     */
    public void startTask(Context context, String fullPath, int mountId) {
        Cursor cursor = query(context, "type = ? AND mount_id = ? AND server_path = ?",
                new String[]{String.valueOf(TYPE_UPLOAD), String.valueOf(mountId), fullPath});
        restartRows(context, cursor);
    }

    /**
     * Queues the upload of a chat message's file again.
     */
    public void resendUpload(Context context, String dialogId, String fileHash) {
        restartRows(context, queryMessageUploadTask(context, dialogId, fileHash));
    }

    /**
     * A missing source marks the upload stopped, not failed, with the modify time stamped.
     */
    public void onSourceMissing(Context context, long id) {
        ContentValues values = new ContentValues();
        values.put("status", STATUS_STOPPED);
        values.put("lastmodify", System.currentTimeMillis());
        synchronized (lock) {
            resolver(context).update(rowUri(id), values, null, null);
        }
    }

    public void onUploadError(Context context, long id) {
        setStatus(context, id, STATUS_ERROR);
    }

    public void onUploadStopped(Context context, long id) {
        setStatus(context, id, STATUS_STOPPED);
    }

    /**
     * The reported size becomes both progress and total, and a non-empty hash replaces the stored
     * one.
     */
    public void onUploadSuccess(Context context, long id, long fileSize, String fileHash) {
        markFinished(context, id, fileSize, fileHash);
    }

    // ---------------------------------------------------------------- any task

    public Cursor queryById(long id) {
        // A broadcast without a row id asks for -1, which no row URI matches; the table is queried
        // by id instead, which gives an empty cursor.
        return resolver(null).query(DownloadContract.NetInfo.contentUri, null, "_id = ?", new String[]{String.valueOf(id)}, null);
    }

    /**
     * The stored task as a record, or null when the row is gone.
     */
    public DownloadTask2 getDownloadItem(long id) {
        // Builds the record from fixed column indexes in the constructor's argument order, which
        // is not table order (status 5 precedes type 13, lastmodify 3 follows them), so any change
        // to the table's columns must be matched here. The cursor is closed whether or not a row
        // was found.
        Cursor c = queryById(id);
        if (c == null) {
            return null;
        }
        DownloadTask2 item = null;
        if (c.moveToFirst()) {
            item = new DownloadTask2(c.getLong(0), c.getString(1), c.getString(2), c.getString(4), c.getString(6),
                    c.getInt(5), c.getInt(13), c.getLong(3), c.getString(7), c.getLong(8), c.getLong(9),
                    c.getInt(10), c.getString(12), c.getInt(11), c.getInt(14), c.getString(20), c.getLong(21),
                    c.getInt(19), c.getString(23), c.getInt(24));
        }
        c.close();
        return item;
    }

    /**
     * current equals total afterwards, so the task reads as complete; an empty or null hash leaves
     * the stored one in place.
     */
    public void markFinished(Context context, long id, long total, String fileHash) {
        ContentValues values = new ContentValues();
        values.put("status", STATUS_FINISHED);
        values.put("current", total);
        values.put("total", total);
        values.put("lastmodify", System.currentTimeMillis());
        if (!TextUtils.isEmpty(fileHash)) {
            values.put("filehash", fileHash);
        }
        synchronized (lock) {
            resolver(context).update(rowUri(id), values, null, null);
        }
    }

    public void markError(Context context, long id) {
        setStatus(context, id, STATUS_ERROR);
    }

    /**
     * The task waits for the network; DownloadService queues it again on the next net broadcast.
     */
    public void markPending(Context context, long id) {
        setStatus(context, id, STATUS_PENDING);
    }

    public void deleteTask(Context context, long id) {
        // Cancels in both queues because a row id alone does not say whether it is a download or
        // an upload; the row is deleted afterwards.
        GKApplication.getInstance().getDownloadQueue().cancelTask(id);
        GKApplication.getInstance().getUploadQueue().cancelTask(id);
        synchronized (lock) {
            resolver(context).delete(rowUri(id), null, null);
        }
    }

    /**
     * Starts a failed or stopped task again from the beginning.
     */
    public void restartTask(Context context, long id) {
        restartRows(context, queryById(id));
    }

    /**
     * Each row is reset to no progress and empty error text, then an upload goes back to waiting
     * (1) and a download to queued (2), and each is handed to its own queue; e.g. a failed upload
     * with status 5 ends as 1 in the upload queue. The cursor is consumed and closed.
     */
    private void restartRows(Context context, Cursor cursor) {
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            long id = cursor.getLong(0);
            int type = cursor.getInt(13);
            ContentValues values = new ContentValues();
            values.put("current", 0L);
            values.put("error_description", "");
            values.put("status", type == TYPE_UPLOAD ? STATUS_PENDING : STATUS_QUEUED);
            synchronized (lock) {
                resolver(context).update(rowUri(id), values, null, null);
            }
            if (type == TYPE_UPLOAD) {
                startUploadTask(context, id);
            } else {
                startDownloadTask(context, id, null);
            }
        }
        cursor.close();
    }

    /**
     * Deletes every row of the cursor through deleteTask and closes it; a null cursor does
     * nothing.
     */
    private void deleteRows(Context context, Cursor cursor) {
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            deleteTask(context, cursor.getLong(0));
        }
        cursor.close();
    }

}
