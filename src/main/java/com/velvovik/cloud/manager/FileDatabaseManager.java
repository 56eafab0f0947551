/*
 * Keeps a per-mount SQLite table named compare_sync in step with server listings and with local
 * upload, rename and delete actions, and reads its rows back as FileData3 objects. Server listings
 * come in through syncFileList, which compares them with the stored rows of one folder and then
 * inserts, updates or deletes rows in one transaction. Local files enter through addUploadFile as
 * UPLOADING rows; addUploadingFiles later pages through those rows and hands them to CloudApi, and
 * markSynced records the server's answer. Deletion only sets the DISKDELETE status, which the read
 * queries filter out. Most methods that touch a database hold the mount's SyncCache lock, and the
 * status column stores TransferState ordinals, so the enum order fixes what stored values mean.
 */
package com.velvovik.cloud.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.account.FileTypeUtils;
import com.velvovik.cloud.account.OfflineCache;
import com.velvovik.cloud.data.AccountInfoData;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.data.FileOperationData;
import com.velvovik.cloud.data.MountInfo2;
import com.velvovik.cloud.database.DataBaseHelper;
import com.velvovik.cloud.database.DatabaseOperator;
import com.velvovik.cloud.database.DownloadContract;
import com.velvovik.library.AppUtils;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.FileInfoUtil.FileInfo;
import com.velvovik.library.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class FileDatabaseManager {

    /**
     * Lazy holder: the JVM initialises this nested class, and so builds the single manager, only
     * on the first getInstance call.
     */
    private static class InstanceHolder {
        private static final FileDatabaseManager INSTANCE = new FileDatabaseManager();
    }

    private FileDatabaseManager() {
    }

    public static FileDatabaseManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Order matters: the read methods fetch columns by position, so index 0 is path, 2 dir, 3
     * filehash, 10 status, 14 filename, 15 type, 16 file_url, 17 photo_dateline, 18 lock and 19
     * property. Inserting or moving a name here shifts every cursor.getX index below.
     */
    private static final String[] COLUMNS = new String[]{
            "path", "parent", "dir", "filehash", "filesize",
            "uuidhash", "lasttime", "lastid", "lastname",
            "version", "status", "creatorid",
            "creatortime", "creatorname", "filename", "type",
            "file_url", "photo_dateline",
            "lock", "property"
    };

    /**
     * Lists the rows whose parent column equals parentPath, as the sync comparison and the folder
     * views see them. The flag decides whether rows still waiting in or running through the upload
     * queue are part of the result. The SQL has no sort order, so callers get rows in database
     * order. On a closed database or a null cursor the result is an empty list, never null.
     */
    public ArrayList<FileData3> queryFiles(String parentPath, int mountId, boolean isUploadingOrAddedUploadQueue) {
        synchronized (SyncCache.getInstance(mountId).getLock()) {
            int currentMemberId = CloudApi.getInstance().getMemberId();
            SQLiteDatabase db = DataBaseHelper.getCompareHelper(AppUtils.getInstance(), mountId).getReadableDatabase();

            ArrayList<FileData3> files = new ArrayList<>();
            if (db != null && db.isOpen()) {
                // DISKDELETE rows are always hidden. When the flag is false the ADDED_UPLOAD_QUEUE
                // and UPLOADING rows are hidden too. Only parentPath is bound as an argument; the
                // status numbers are enum ordinals joined into the text.
                String selection = "parent= ? AND status!=" + DownloadContract.TransferState.DISKDELETE.ordinal() +
                        (!isUploadingOrAddedUploadQueue ? " AND status!=" + DownloadContract.TransferState.ADDED_UPLOAD_QUEUE.ordinal() + " AND " +
                                "status!=" + DownloadContract.TransferState.UPLOADING.ordinal() : "");
                String[] selectionArgs = new String[]{parentPath};

                Cursor cursor = DatabaseOperator.getInstance().query("compare_sync", COLUMNS, selection,
                        selectionArgs, null, db, null, null);

                if (cursor == null) {
                    return files;
                }
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    FileData3 fileData = new FileData3();
                    fileData.setPath(cursor.getString(0));
                    fileData.setParent(cursor.getString(1));
                    fileData.setDir(cursor.getInt(2));
                    fileData.setFileHash(cursor.getString(3));
                    fileData.setFileSize(cursor.getLong(4));
                    fileData.setUuidHash(cursor.getString(5));
                    fileData.setLastTime(cursor.getLong(6));
                    fileData.setLastId(cursor.getInt(7));
                    // A row last changed by the signed-in member shows the localised "me" string
                    // instead of the stored name. The comparison uses the member id read once
                    // before the query.
                    fileData.setLastName(fileData.getLastId() == currentMemberId ? AppUtils.getInstance().getString(R.string.me) : cursor
                            .getString(8));
                    fileData.setCreatorId(cursor.getInt(11));
                    fileData.setCreatorName(cursor.getString(13));
                    fileData.setCreatorTime(cursor.getLong(12));
                    fileData.setFileName(cursor.getString(14));
                    fileData.setMountId(mountId);
                    fileData.setLock(cursor.getInt(18));
                    fileData.setStatus(cursor.getInt(10));
                    fileData.setProperty(cursor.getString(19));

                    files.add(fileData);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            Logger.debug("sql", "endgetFile");
            return files;
        }
    }


    /**
     * Thin wrapper that logs the path and then runs queryFiles with the same arguments.
     */
    public ArrayList<FileData3> queryFilesFromPath(String fullPath, int mountId, boolean isContainUpload) {
        Logger.debug("sql", "getFilesFromPath:" + fullPath);
        return queryFiles(fullPath, mountId, isContainUpload);
    }

    /**
     * Same filter and row mapping as queryFiles, but it reads the chat dialog database of the
     * mount instead of the compare database.
     */
    public ArrayList<FileData3> queryDialogFolderPreview(String folderPath, int mountId, boolean isContainUpload) {
        Logger.debug("sql", "getDialogFolderPreviewFromPath:" + folderPath);

        synchronized (SyncCache.getInstance(mountId).getLock()) {
            int currentMemberId = CloudApi.getInstance().getMemberId();
            SQLiteDatabase db = DataBaseHelper.getDialogMessageHelper(AppUtils.getInstance(), mountId).getReadableDatabase();

            ArrayList<FileData3> files = new ArrayList<>();
            if (db != null && db.isOpen()) {
                String selection = "parent= ? AND status!=" + DownloadContract.TransferState.DISKDELETE.ordinal() +
                        (!isContainUpload ? (" AND status!=" + DownloadContract.TransferState.ADDED_UPLOAD_QUEUE.ordinal() + " AND " +
                                "status!=" + DownloadContract.TransferState.UPLOADING.ordinal()) : "");
                String[] selectionArgs = new String[]{folderPath};
                // Folders (dir 1) come before files, and each group is ordered by path.
                String sortOrder = "dir DESC,path ASC";
                Cursor cursor = DatabaseOperator.getInstance().query("compare_sync", COLUMNS, selection,
                        selectionArgs, null, db, sortOrder, null);

                if (cursor == null) {
                    return files;
                }
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    FileData3 fileData = new FileData3();
                    fileData.setPath(cursor.getString(0));
                    fileData.setParent(cursor.getString(1));
                    fileData.setDir(cursor.getInt(2));
                    fileData.setFileHash(cursor.getString(3));
                    fileData.setFileSize(cursor.getLong(4));
                    fileData.setUuidHash(cursor.getString(5));
                    fileData.setLastTime(cursor.getLong(6));
                    fileData.setLastId(cursor.getInt(7));
                    fileData.setLastName(fileData.getLastId() == currentMemberId ? AppUtils.getInstance().getString(R.string.me) :
                            cursor.getString(8));
                    fileData.setCreatorId(cursor.getInt(11));
                    fileData.setCreatorName(cursor.getString(13));
                    fileData.setCreatorTime(cursor.getLong(12));
                    fileData.setFileName(cursor.getString(14));
                    fileData.setMountId(mountId);
                    fileData.setLock(cursor.getInt(18));
                    fileData.setStatus(cursor.getInt(10));
                    fileData.setProperty(cursor.getString(19));
                    files.add(fileData);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            Logger.debug("sql", "endgetDialogFolderPreview");
            return files;
        }
    }

    /**
     * Returns only folder rows (dir=1) under parentPath, sorted by path. Rows in the upload queue
     * or uploading are always excluded. Unlike queryFiles, the stored lastname is kept as it is,
     * and status and lock are not copied onto the objects.
     */
    public ArrayList<FileData3> queryFolders(String parentPath, int mountId) {
        synchronized (SyncCache.getInstance(mountId).getLock()) {
            SQLiteDatabase db = DataBaseHelper.getCompareHelper(AppUtils.getInstance(), mountId).getReadableDatabase();
            ArrayList<FileData3> files = new ArrayList<>();
            if (db != null && db.isOpen()) {
                String selection = "parent= ? AND status!=" + DownloadContract.TransferState.DISKDELETE.ordinal() +
                        " AND status!=" + DownloadContract.TransferState.ADDED_UPLOAD_QUEUE.ordinal() + " AND dir=1 AND status" +
                        "!=" + DownloadContract.TransferState.UPLOADING.ordinal();
                String[] selectionArgs = new String[]{parentPath};
                String sortOrder = "path ASC";

                Cursor cursor = DatabaseOperator.getInstance().query("compare_sync", COLUMNS, selection,
                        selectionArgs, null, db, sortOrder, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        FileData3 fileData = new FileData3();
                        fileData.setPath(cursor.getString(0));
                        fileData.setParent(cursor.getString(1));
                        fileData.setDir(cursor.getInt(2));
                        fileData.setFileHash(cursor.getString(3));
                        fileData.setFileSize(cursor.getLong(4));
                        fileData.setUuidHash(cursor.getString(5));
                        fileData.setLastTime(cursor.getLong(6));
                        fileData.setLastId(cursor.getInt(7));
                        fileData.setLastName(cursor.getString(8));
                        fileData.setCreatorId(cursor.getInt(11));
                        fileData.setCreatorName(cursor.getString(13));
                        fileData.setCreatorTime(cursor.getLong(12));
                        fileData.setFileName(cursor.getString(14));
                        fileData.setProperty(cursor.getString(19));
                        fileData.setMountId(mountId);
                        files.add(fileData);
                        cursor.moveToNext();
                    }
                    cursor.close();
                }
            }
            return files;
        }
    }

    /**
     * Merges a server listing of one folder into the stored rows, in three steps. Example: stored
     * rows a, b and c, and server rows b (unchanged), c (new hash) and d. The first loop leaves
     * lList = [a] and outdated = [b, c]. The second loop drops b from rList, so rList = [c, d].
     * The writes then update c, insert d and delete a, unless a is uploading, queued or failed to
     * upload. The caller's rList is changed in place.
     */
    public void syncFileList(final ArrayList<FileData3> rList, final int mountId, final String parentPath, final boolean showInChat) {
        synchronized (SyncCache.getInstance(mountId).getLock()) {
            ArrayList<FileData3> lList;
            if (showInChat) {
                // Upload rows are included here so that a queued or uploading local file gets
                // matched by path instead of being left in lList.
                lList = queryDialogFolderPreview(parentPath, mountId, true);
            } else {
                lList = queryFiles(parentPath, mountId, true);
            }
            Iterator<FileData3> lIterator = lList.iterator();
            ArrayList<FileData3> outdatedFileList = new ArrayList<>();

            // After this loop, lList holds only local rows whose path is missing from the server
            // list. outdatedFileList holds the local rows that the server still has.
            while (lIterator.hasNext()) {
                FileData3 lFileData3 = lIterator.next();
                for (FileData3 rFileData3 : rList) {
                    if (lFileData3.getPath().equals(rFileData3.getPath())) {
                        lIterator.remove();
                        outdatedFileList.add(lFileData3);
                        break;
                    }
                }
            }

            Iterator<FileData3> rIterator = rList.iterator();
            while (rIterator.hasNext()) {
                FileData3 rFileData3 = rIterator.next();
                for (FileData3 lFileData3 : outdatedFileList) {
                    // A server row is left out of the writes when path, hash, lock, uuid hash and
                    // property all equal the stored row. Size and lasttime are not compared, so a
                    // difference in those alone causes no write.
                    if (rFileData3.getPath().equals(lFileData3.getPath()) && rFileData3.getFileHash().equals(lFileData3.getFileHash())
                            && rFileData3.getLock() == lFileData3.getLock() && rFileData3.getUuidHash().equals(lFileData3.getUuidHash())
                            && rFileData3.getProperty().equals(lFileData3.getProperty())
                            ) {
                        rIterator.remove();
                        break;
                    }
                }
            }

            Logger.debug("sql", "check insert update delete size" + rList.size());
            // Writes go to the same database the local list was read from: the dialog database
            // when showInChat is set, otherwise the compare database.
            SQLiteDatabase db = (showInChat ? DataBaseHelper.getDialogMessageHelper(AppUtils.getInstance(), mountId) :
                    DataBaseHelper.getCompareHelper(AppUtils.getInstance(), mountId)).getWritableDatabase();
            if (db != null && db.isOpen()) {
                db.beginTransaction();
                try {
                    for (FileData3 fileData : rList) {
                        // Looks up the row by path alone, so a row with this path under any parent
                        // counts as existing.
                        Cursor cursor = db.query("compare_sync",
                                new String[]{"status", "lasttime", "filehash", "filesize", "lock"}, "path=?",
                                new String[]{fileData.getPath()}, null, null, null);
                        try {
                        // Path not stored yet: a new row is written with status REMOTE, its lock
                        // owner fields cleared and diskversion and actlast set to zero.
                        // photo_dateline takes the server's lasttime.
                        if (cursor == null || cursor.getCount() == 0) {
                            ContentValues values = new ContentValues();
                            values.put("path", fileData.getPath());
                            values.put("parent", fileData.getParent());
                            values.put("filename", fileData.getFileName());
                            values.put("dir", fileData.getDir());
                            values.put("filehash", fileData.getFileHash());
                            values.put("filesize", fileData.getFileSize());
                            values.put("uuidhash", fileData.getUuidHash());
                            values.put("lasttime", fileData.getLastTime());
                            values.put("lastid", fileData.getLastId());
                            values.put("lastname", fileData.getLastName());
                            values.put("creatortime", fileData.getCreatorTime());
                            values.put("creatorid", fileData.getCreatorId());
                            values.put("creatorname", fileData.getCreatorName());
                            values.put("lock", fileData.getLock());
                            values.put("locktime", 0);
                            values.put("lockid", 0);
                            values.put("lockname", "");

                            values.put("status", DownloadContract.TransferState.REMOTE.ordinal());

                            values.put("diskversion", 0);
                            values.put("actlast", 0);
                            values.put("photo_dateline", fileData.getLastTime());
                            values.put("property", fileData.getProperty());
                            db.insert("compare_sync", DateUtil.join(MountDataBaseManager.fileColumns, ","), values);
                        } else if (cursor.moveToFirst()) {
                            /**
                             * 查询一条
                             */
                            int status = cursor.getInt(0);
                            long oldVersion = cursor.getLong(1);
                            // Rows that are uploading or waiting in the upload queue are never
                            // overwritten by server data.
                            if (status != DownloadContract.TransferState.UPLOADING.ordinal() && status != DownloadContract
                                    .TransferState.ADDED_UPLOAD_QUEUE.ordinal()) {
                                // A file row is updated only when the server time is not older
                                // than the stored lasttime (equal counts). Folder rows are always
                                // updated.
                                if (fileData.getLastTime() >= oldVersion || fileData.getDir() == 1) {
                                    ContentValues values = new ContentValues();
                                    values.put("path", fileData.getPath());
                                    values.put("parent", fileData.getParent());
                                    values.put("filename", fileData.getFileName());
                                    values.put("dir", fileData.getDir());
                                    values.put("filehash", fileData.getFileHash());
                                    values.put("filesize", fileData.getFileSize());
                                    values.put("uuidhash", fileData.getUuidHash());
                                    values.put("lasttime", fileData.getLastTime());

                                    // A CACHING row keeps its status while its metadata is
                                    // refreshed. Any other status is reset to REMOTE.
                                    if (status != DownloadContract.TransferState.CACHING.ordinal()) {
                                        values.put("status", DownloadContract.TransferState.REMOTE.ordinal());
                                    }


                                    values.put("lastid", fileData.getLastId());
                                    values.put("lastname", fileData.getLastName());
                                    values.put("lockname", "");
                                    values.put("lock", fileData.getLock());
                                    values.put("property", fileData.getProperty());

                                    db.update("compare_sync", values, "path= ?", new String[]{fileData.getPath()});
                                }
                            }
                        }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }

                    // Local rows that are absent from the server are removed, except those that
                    // are uploading, queued, or in UPLOADING_ERROR. This keeps pending local work
                    // alive.
                    for (FileData3 fileData : lList) {
                        if (fileData.getStatus() != DownloadContract.TransferState.UPLOADING.ordinal() && fileData.getStatus() !=
                                DownloadContract.TransferState.ADDED_UPLOAD_QUEUE.ordinal() && fileData.getStatus() != DownloadContract
                                .TransferState.UPLOADING_ERROR.ordinal()) {
                            db.delete("compare_sync", "path= ?", new String[]{fileData.getPath()});
                        }
                    }
                    // The transaction commits only if no step threw. An exception is logged and
                    // swallowed, endTransaction then rolls back every insert, update and delete of
                    // this call, and the caller gets no signal.
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    Logger.error("FileDataBaseManager", "addFileList:" + e.getMessage());
                } finally {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * Writes the lock value for one path in the compare database. The existence check runs first,
     * so an unknown path leads to no update call.
     */
    public void updateLock(int mountId, String filePath, int lock) {
        synchronized (SyncCache.getInstance(mountId).getLock()) {
            SQLiteDatabase db = DataBaseHelper.getCompareHelper(AppUtils.getInstance(), mountId).getWritableDatabase();
            if (db != null && db.isOpen()) {
                ContentValues values = new ContentValues();
                values.put("lock", lock);

                Cursor cursor = DatabaseOperator.getInstance().query("compare_sync", COLUMNS, "path = ?",
                        new String[]{filePath}, null, db, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    DatabaseOperator.getInstance().update("compare_sync", values, "path = ?",
                            new String[]{filePath}, db);
                    cursor.close();
                }
            }
        }
    }

    /**
     * Stores the ordinal of status for one path. It follows the same check-then-update pattern as
     * updateLock.
     */
    public void updateStatus(int mountId, String filePath, DownloadContract.TransferState status) {
        synchronized (SyncCache.getInstance(mountId).getLock()) {
            SQLiteDatabase db = DataBaseHelper.getCompareHelper(AppUtils.getInstance(), mountId).getWritableDatabase();
            if (db != null && db.isOpen()) {
                ContentValues values = new ContentValues();
                values.put("status", status.ordinal());

                Cursor cursor = DatabaseOperator.getInstance().query("compare_sync", COLUMNS, "path = ?",
                        new String[]{filePath}, null, db, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    DatabaseOperator.getInstance().update("compare_sync", values, "path = ?",
                            new String[]{filePath}, db);
                    cursor.close();
                }
            }
        }

    }

    /**
     * Updates the in-memory object before the database, so the caller's object shows the new
     * status even when the database is not open.
     */
    public void setFileStatus(FileData3 fileData, DownloadContract.TransferState status) {
        fileData.setStatus(status.ordinal());
        updateStatus(fileData.getMountId(), fileData.getPath(), status);
    }

    /**
     * Records a locally added file or folder. Time and last-editor fields come from the signed-in
     * account and the current clock, not from fileData. Folders are stored as SYNCED and files as
     * UPLOADING, which is the state uploadPendingFiles selects. A new row also gets the current
     * member as creator. An existing file row is overwritten. An existing folder row is left
     * untouched.
     */
    public void insertOrUpdateFile(final FileData3 fileData) {
        synchronized (SyncCache.getInstance(fileData.getMountId()).getLock()) {
            AccountInfoData accountInfoData = CloudApi.getInstance().getAccountInfo();
            String memberName = accountInfoData.getMemberName();
            int memberId = accountInfoData.getMemberId();
            long nowTime = DateUtil.getCurrentTime();

            SQLiteDatabase db = DataBaseHelper.getCompareHelper(AppUtils.getInstance(), fileData.getMountId()).getWritableDatabase();
            if (db != null && db.isOpen()) {
                Cursor cursor = DatabaseOperator.getInstance().query("compare_sync", COLUMNS, "path = ?",
                        new String[]{fileData.getPath()}, null, db, null, null);

                if (cursor != null) {
                    ContentValues values = new ContentValues();
                    values.put("path", fileData.getPath());
                    values.put("parent", fileData.getParent());
                    values.put("filename", fileData.getFileName());
                    values.put("dir", fileData.getDir());
                    values.put("filehash", fileData.getFileHash());
                    values.put("filesize", fileData.getFileSize());
                    values.put("uuidhash", fileData.getUuidHash());
                    values.put("lasttime", nowTime);
                    values.put("lastid", memberId);
                    values.put("lastname", memberName);
                    values.put("type", fileData.isTypeFlag() ? 1 : 0);
                    values.put("file_url", fileData.getFileUrl());
                    values.put("status", fileData.getDir() == 1 ? DownloadContract.TransferState.SYNCED.ordinal() :
                            DownloadContract.TransferState.UPLOADING.ordinal());
                    values.put("property", fileData.getProperty());
                    values.put("photo_dateline", fileData.getPhotoDateline());

                    // The creator fields are added only for a new row, so an update keeps the
                    // original creator.
                    if (cursor.getCount() == 0) {
                        values.put("creatortime", nowTime);
                        values.put("creatorid", memberId);
                        values.put("creatorname", memberName);
                        DatabaseOperator.getInstance().insert("compare_sync", DateUtil.join(COLUMNS, ","), values
                                , db);
                    } else if (fileData.getDir() != 1) {
                        DatabaseOperator.getInstance().update("compare_sync", values, "path = ?",
                                new String[]{fileData.getPath()}, db);
                    }

                    cursor.close();
                }
            }
        }
    }

    /**
     * Writes server-confirmed metadata onto a row that already exists and marks it SYNCED. Nothing
     * is inserted when the path is absent. creatortime is filled from the file's lasttime, not
     * from its creator time.
     */
    public void updateRemoteFile(final FileData3 fileData) {
        synchronized (SyncCache.getInstance(fileData.getMountId()).getLock()) {
            SQLiteDatabase db = DataBaseHelper.getCompareHelper(AppUtils.getInstance(), fileData.getMountId()).getWritableDatabase();
            if (db != null && db.isOpen()) {
                Cursor cursor = DatabaseOperator.getInstance().query("compare_sync", COLUMNS, "path = ?",
                        new String[]{fileData.getPath()}, null, db, null, null);
                if (cursor != null) {
                    ContentValues values = new ContentValues();
                    values.put("path", fileData.getPath());
                    values.put("parent", fileData.getParent());
                    values.put("filename", fileData.getFileName());
                    values.put("dir", fileData.getDir());
                    values.put("filehash", fileData.getFileHash());
                    values.put("filesize", fileData.getFileSize());
                    values.put("uuidhash", fileData.getUuidHash());
                    values.put("lasttime", fileData.getLastTime());
                    values.put("lastid", fileData.getLastId());
                    values.put("lastname", fileData.getLastName());
                    values.put("creatortime", fileData.getLastTime());
                    values.put("creatorid", fileData.getCreatorId());
                    values.put("creatorname", fileData.getCreatorName());
                    values.put("type", fileData.isTypeFlag() ? 1 : 0);

                    values.put("status", DownloadContract.TransferState.SYNCED.ordinal());

                    if (cursor.getCount() != 0) {
                        DatabaseOperator.getInstance().update("compare_sync", values, "path = ?", new String[]{fileData
                                .getPath()}, db);
                    }
                    cursor.close();
                }
            }
        }
    }

    /**
     * Marks the upload as UPLOAD_CANCELING both on the object and in the table, then asks
     * DownloadManager to cancel the task keyed by mount and path. The object's status changes even
     * when the database is not open.
     */
    public void cancelUpload(FileData3 fileData) {
        synchronized (SyncCache.getInstance(fileData.getMountId()).getLock()) {
            SQLiteDatabase db = DataBaseHelper.getCompareHelper(AppUtils.getInstance(), fileData.getMountId()).getWritableDatabase();
            String fullPath = fileData.getPath();
            fileData.setStatus(DownloadContract.TransferState.UPLOAD_CANCELING.ordinal());
            if (db != null && db.isOpen()) {
                ContentValues values = new ContentValues();
                values.put("status", DownloadContract.TransferState.UPLOAD_CANCELING.ordinal());

                DatabaseOperator.getInstance().update("compare_sync", values, "path =  ?",
                        new String[]{fullPath}, db);
                DownloadManager.getInstance().cancelTask(AppUtils.getInstance(), fileData.getPath(), fileData.getMountId());
            }
        }

    }

    /**
     * Sets the row back to UPLOADING before DownloadManager restarts the task for this path, so
     * the stored state and the running task agree.
     */
    public void startUpload(FileData3 fileData) {
        synchronized (SyncCache.getInstance(fileData.getMountId()).getLock()) {
            SQLiteDatabase db = DataBaseHelper.getCompareHelper(AppUtils.getInstance(), fileData.getMountId()).getWritableDatabase();
            String fullPath = fileData.getPath();
            if (db != null && db.isOpen()) {
                ContentValues values = new ContentValues();
                values.put("status", DownloadContract.TransferState.UPLOADING.ordinal());
                DatabaseOperator.getInstance().update("compare_sync", values, "path =  ?",
                        new String[]{fullPath}, db);
                DownloadManager.getInstance().startTask(AppUtils.getInstance(), fileData.getPath(), fileData.getMountId());
            }
        }
    }

    /**
     * Soft delete: the row stays but gets DISKDELETE, which queryFiles, queryFolders, isFileExists
     * and the getFileBy lookups all filter out. Only files have a transfer task to cancel; folders
     * skip that step.
     */
    public void deleteFile2(FileData3 fileData) {
        synchronized (SyncCache.getInstance(fileData.getMountId()).getLock()) {
            Logger.debug("operation", "deleteFile(): mountId=>" + fileData.getMountId() + ":fullPath=>" + fileData.getPath());
            SQLiteDatabase db = DataBaseHelper.getCompareHelper(AppUtils.getInstance(), fileData.getMountId()).getWritableDatabase();
            String fullPath = fileData.getPath();
            if (db != null && db.isOpen()) {
                ContentValues values = new ContentValues();

                values.put("status", DownloadContract.TransferState.DISKDELETE.ordinal());

                DatabaseOperator.getInstance().update("compare_sync", values, "path =  ?",
                        new String[]{fullPath}, db);

                if (fileData.getDir() != 1) {
                    DownloadManager.getInstance().cancelTask(AppUtils.getInstance(), fileData.getPath(), fileData.getMountId());
                }
            }
        }
    }

    /**
     * Moves one row to reNamePath, with filename derived by DateUtil.getFileName. Only this row's
     * path and filename change. The parent column and any rows below a renamed folder are not
     * touched here.
     */
    public void renameFile2(FileData3 fileData, String reNamePath) {
        synchronized (SyncCache.getInstance(fileData.getMountId()).getLock()) {
            Logger.debug("opration", "renameFile(): mountId=>" + fileData.getMountId() + ":fullPath=>" + fileData.getPath() + "" +
                    ":renamepath=>" + reNamePath);
            SQLiteDatabase db = DataBaseHelper.getCompareHelper(AppUtils.getInstance(), fileData.getMountId()).getWritableDatabase();
            String fromPath = fileData.getPath();

            if (db != null && db.isOpen()) {
                ContentValues values = new ContentValues();

                reNamePath.replace("'", "''");
                // Single quotes in the old path are doubled because the path is written into the
                // where clause as a SQL string literal, not bound as an argument.
                String escapedFromPath = fromPath.replace("'", "''");

                values.put("path", reNamePath);
                values.put("filename", DateUtil.getFileName(reNamePath));

                db.update("compare_sync", values, "path='" + escapedFromPath + "'", null);
            }
        }
    }

    /**
     * Stamps actlast with the current time. Because uploadPendingFiles reads rows by ascending
     * actlast, a stamped row moves behind the untouched ones on the next page. It takes no lock
     * itself; callers in this class call it while holding the mount lock.
     */
    public void updateActLast(SQLiteDatabase db, String filePath) {
        ContentValues values = new ContentValues();
        values.put("actlast", DateUtil.getCurrentTime());
        DatabaseOperator.getInstance().update("compare_sync", values, "path= ?", new String[]{filePath}, db);
    }

    /**
     * Ends an upload: the row leaves the UPLOADING selection and takes the uuid hash the server
     * returned. Like updateActLast, it expects the caller to own db and the lock.
     */
    public void markSynced(SQLiteDatabase db, String fullPath, String uuidHash) {
        ContentValues values = new ContentValues();
        values.put("status", DownloadContract.TransferState.SYNCED.ordinal());
        values.put("uuidhash", uuidHash);
        DatabaseOperator.getInstance().update("compare_sync", values, "path= ?", new String[]{fullPath}, db);
    }

    /**
     * Takes the mount lock and opens the compare database for markSynced. The row is chosen by
     * path, and uuidHash is only the value written.
     */
    public void markSyncedByUuid(int mountId, String fullPath, String uuidHash) {
        synchronized (SyncCache.getInstance(mountId).getLock()) {
            SQLiteDatabase db = DataBaseHelper.getCompareHelper(GKApplication.getInstance(), mountId).getWritableDatabase();
            markSynced(db, fullPath, uuidHash);
        }
    }

    /**
     * Moves one row into the upload queue and mirrors the status on the object. The
     * ADDED_UPLOAD_QUEUE state hides the row from the default queryFiles and from the getFileBy
     * lookups.
     */
    public void markAddedUploadQueue(FileData3 fileData) {
        fileData.setStatus(DownloadContract.TransferState.ADDED_UPLOAD_QUEUE.ordinal());
        SQLiteDatabase db = DataBaseHelper.getCompareHelper(AppUtils.getInstance(), fileData.getMountId()).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", DownloadContract.TransferState.ADDED_UPLOAD_QUEUE.ordinal());
        DatabaseOperator.getInstance().update("compare_sync", values, "path= ?", new String[]{fileData.getPath()}, db);
    }

    /**
     * Same status change as markAddedUploadQueue for a caller that already holds an open database.
     */
    public void markAddedUploadQueueByDb(SQLiteDatabase db, String fullPath) {
        ContentValues values = new ContentValues();
        values.put("status", DownloadContract.TransferState.ADDED_UPLOAD_QUEUE.ordinal());
        DatabaseOperator.getInstance().update("compare_sync", values, "path= ?", new String[]{fullPath}, db);
    }

    /**
     * Runs one upload pass for each mount with a non-zero orgid whose member type is not BOOKER.
     * Each mount gets a fresh handled set, so paths seen on one mount never suppress paths on
     * another.
     */
    public void addUploadingFiles() {
        Logger.debug("upload", "addUploadingFiles");
        ArrayList<MountInfo2> mountListData = MountDataBaseManager.getInstance().queryMounts("orgid!=0 AND membertype!=" +
                MountInfo2.MemberRole.BOOKER.ordinal(), null);
        for (MountInfo2 mountInfo2 : mountListData) {
            uploadPendingFiles(mountInfo2.getMountId(), new HashSet<String>());
        }
    }

    /**
     * Sends every UPLOADING row of one mount to the server, oldest actlast first. Rows stay
     * UPLOADING while their upload runs, so handled keeps the paths this pass has taken and a row
     * read again is skipped. When exactly 50 rows were read and at least one was new, it calls
     * itself again for the rows that may remain.
     */
    private void uploadPendingFiles(int mountId, Set<String> handled) {

        synchronized (SyncCache.getInstance(mountId).getLock()) {
            SQLiteDatabase db = DataBaseHelper.getCompareHelper(AppUtils.getInstance(), mountId).getWritableDatabase();
            String selection = "status=" + DownloadContract.TransferState.UPLOADING.ordinal();
            int rowCount = 0;
            // Remembers the set size so the method can tell afterwards whether this page added any
            // path.
            int handledBefore = handled.size();
            // Reads at most one page of 50 UPLOADING rows, least recently tried first. Example
            // with 120 such rows that all get enqueued: call one takes 50 and stamps them. Call
            // two takes the next 50. Call three sees the 20 untouched rows plus the 30 oldest
            // stamped ones, adds 20 and recurses. Call four reads 50 rows that are all handled, so
            // it stops.
            Cursor cursor = DatabaseOperator.getInstance().query("compare_sync", COLUMNS, selection, null,
                    "50", db, "actlast ASC", null);
            if (db != null && db.isOpen()) {
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    rowCount = cursor.getCount();

                    while (!cursor.isAfterLast()) {
                        String filePath = cursor.getString(0);
                        if (!handled.add(filePath)) {
                            cursor.moveToNext();
                            continue;
                        }
                        String filehash = cursor.getString(3);
                        // lasttime is read from photo_dateline (index 17), and syn from the type
                        // column (index 15), which insertOrUpdateFile sets from isTypeFlag.
                        long lasttime = cursor.getLong(17);
                        long fileSize = cursor.getLong(4);
                        int syn = cursor.getInt(15);
                        AppUtils appUtils = AppUtils.getInstance();

                        boolean needsUpload = true;
                        // Folder rows need no data transfer. A 200 answer from createEntry marks
                        // the row SYNCED with the returned hash. Any other code only stamps
                        // actlast, so the row is retried later. A null answer leaves the row and
                        // its actlast unchanged.
                        if (cursor.getInt(2) == 1) {
                            Logger.debug("upload", "folder add");
                            FileOperationData fileOperationData = CloudApi.getInstance().createEntry(mountId, filePath, "", 0L);
                            if (fileOperationData != null) {
                                if (fileOperationData.getCode() == 200) {
                                    markSynced(db, filePath, fileOperationData.getHash());
                                } else {
                                    updateActLast(db, filePath);
                                }
                            }
                        } else {
                            String fileUrl = cursor.getString(16);
                            Logger.debug("upload", "uploadLibraryFile ,syn:" + syn + ",filehash:" + filehash + ",fileurl:" + fileUrl);

                            // For type 1 rows the source is the stored file_url, and they are sent
                            // only when the SyncWifi setting is on and Wi-Fi is connected.
                            // Otherwise needsUpload turns false and actlast is not stamped, so the
                            // row keeps its place at the front of later pages.
                            if (syn == 1) {
                                if (AppSettings.getSyncFlag(appUtils, "SyncWifi") && DateUtil.isWifiConnected(appUtils)) {
                                    needsUpload = true;
                                    Uri uri = Uri.parse("file://" + fileUrl);
                                    CloudApi.getInstance().enqueueUpload(mountId, filePath, uri, fileSize, syn, filehash, lasttime);
                                } else {
                                    needsUpload = false;
                                }
                            } else {
                                // Other rows are uploaded from a cached copy located by the file
                                // hash, with a modification time of 0.
                                Uri uploadUri = Uri.parse("file://" + AppSettings.getTempCacheDir(filehash));
                                CloudApi.getInstance().enqueueUpload(mountId, filePath, uploadUri, fileSize, syn, filehash, 0L);
                            }
                            if (needsUpload) {
                                updateActLast(db, filePath);
                            }
                        }
                        cursor.moveToNext();
                    }
                }

                if (cursor != null) {
                    cursor.close();
                }
                // a full page with new rows means more rows may be waiting
                if (rowCount == 50 && handled.size() > handledBefore) {
                    uploadPendingFiles(mountId, handled);
                }
            }
        }

    }

    /**
     * Convenience entry point. A preview image is made for design files unless the settings ask
     * for original uploads.
     */
    public boolean addUploadFile(Context context, Uri uri, int mountId, String upFullPath, boolean preFilter, long lastModified, String
            newDisplayName) {
        return getInstance().addUploadFileWithPreview(context, uri, mountId, upFullPath, preFilter, lastModified, newDisplayName, !AppSettings
                .isOriginalUpload(context));
    }

    /**
     * Adds one picked file to the upload flow and returns false when it is skipped or fails.
     * fullPath is upFullPath plus the display name, so upFullPath must already end with its
     * separator, or be empty for the mount root; for example "docs/" plus "a.psd" gives
     * "docs/a.psd". All nested calls take the same mount lock, which Java monitors allow the
     * holding thread to re-enter.
     */
    public boolean addUploadFileWithPreview(Context context, Uri uri, int mountId, String upFullPath, boolean preFilter, long lastModified,
                                            String newDisplayName, boolean showPreviewUpload) {
        synchronized (SyncCache.getInstance(mountId).getLock()) {
            Logger.debug("upload", "uri:" + uri.toString() + " upFullPath\uff1a" + upFullPath);

            boolean result = true;
            if (TextUtils.isEmpty(newDisplayName)) {
                newDisplayName = FileTypeUtils.getDisplayName(context, uri);
            }
            String fullPath = upFullPath + newDisplayName;
            // With preFilter set, an existing non-deleted row at fullPath makes the method return
            // false without writing anything.
            if (preFilter && isFileExists(fullPath, mountId)) {
                result = false;
            } else {
                // For design files, the image is decoded from the source, saved under the same
                // name in the offline temp directory, and that copy replaces uri, so hash, size
                // and localPath describe the copy. Any failure here returns false before a row is
                // written.
                if (FileTypeUtils.isDesignFile(newDisplayName) && showPreviewUpload) {
                    try {
                        String uriStr = uri.toString();

                        Bitmap bitmap = DateUtil.decodeBitmap(new File(URLUtil.isFileUrl(uriStr) ? uri.getPath() : DateUtil
                                .getRealPathFromUri(uri)));
                        String localpath = OfflineCache.getTempDir() + new File(newDisplayName).getName();
                        DateUtil.saveBitmap(bitmap, localpath);
                        uri = Uri.parse("file://" + localpath);
                    } catch (Exception e) {
                        Logger.error("FileDataBaseManager", "preUploadFile:" + e.getMessage());
                        return false;
                    }
                }

                FileInfo fileInfo = FileTypeUtils.getFileInfo(context, uri);
                String file_hash = fileInfo.fileHash;

                FileData3 fileData = new FileData3();
                fileData.setMountId(mountId);
                fileData.setParent(upFullPath);
                fileData.setFileName(newDisplayName);
                fileData.setPath(fullPath);
                fileData.setFileHash(file_hash);
                fileData.setFileSize(fileInfo.fileSize);
                fileData.setPreCheck(preFilter);
                fileData.setLocalPath(uri.getPath());
                // lastModified comes in milliseconds and is stored in seconds by integer division;
                // 5500 becomes 5.
                fileData.setUploadTime(lastModified / 1000);

                String property = "";
                // A file at the mount root takes the mount's property string, with every
                // "permissions" replaced by "permisson". A file in a folder takes the parent row's
                // property, or an empty string when the parent row is not found.
                if (TextUtils.isEmpty(upFullPath)) {
                    MountInfo2 mountInfo2 = MountDataBaseManager.getInstance().getMount(mountId);
                    property = mountInfo2.getProperty();
                    if (!TextUtils.isEmpty(property)) {
                        property = property.replace("permissions", "permisson");
                    }
                } else {
                    FileData3 parentFile = getInstance().getFileByPath(upFullPath, mountId);
                    if (parentFile != null) {
                        property = parentFile.getProperty();
                    }
                }
                fileData.setProperty(property);

                // With preFilter the row is recorded at once. Otherwise the source is first copied
                // under its hash, and a failed copy returns false with no row written.
                if (preFilter) {
                    FileDatabaseManager.getInstance().insertOrUpdateFile(fileData);
                } else {// copy the source under its hash before recording it
                    if (!CloudHelper.saveUriToFile(context, uri, file_hash)) {
                        return false;
                    }
                    FileDatabaseManager.getInstance().insertOrUpdateFile(fileData);
                }
            }
            return result;
        }

    }

    /**
     * Answers true for any stored row at fullPath that is not DISKDELETE. Rows that are queued or
     * uploading count as existing, unlike in getFileByPath.
     */
    public boolean isFileExists(String fullPath, int mountId) {
        synchronized (SyncCache.getInstance(mountId).getLock()) {
            SQLiteDatabase db = DataBaseHelper.getCompareHelper(AppUtils.getInstance(), mountId).getReadableDatabase();
            if (db != null && db.isOpen()) {
                Cursor cursor = db.query("compare_sync", COLUMNS, "path = ? AND status!=" + DownloadContract.TransferState
                        .DISKDELETE.ordinal(), new String[]{fullPath}, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.close();
                    return true;
                } else if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return false;
    }

    /**
     * Looks up one row by uuid hash, skipping deleted and queued rows. When several rows match,
     * the first in database order wins. It returns null when nothing matches or the database is
     * not open. Creator fields and status are not filled in.
     */
    public FileData3 getFileByUuid(int mountId, String uuid) {
        FileData3 fileData = null;
        synchronized (SyncCache.getInstance(mountId).getLock()) {
            SQLiteDatabase db = DataBaseHelper.getCompareHelper(AppUtils.getInstance(), mountId).getReadableDatabase();
            if (db != null && db.isOpen()) {
                Cursor cursor = db.query("compare_sync", COLUMNS, "uuidhash = ? AND status!=" +
                        DownloadContract.TransferState.DISKDELETE.ordinal() + " AND status!=" + DownloadContract.TransferState
                        .ADDED_UPLOAD_QUEUE.ordinal(), new String[]{uuid}, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    fileData = new FileData3();
                    if (cursor.moveToFirst()) {
                        fileData.setPath(cursor.getString(0));
                        fileData.setParent(cursor.getString(1));
                        fileData.setDir(cursor.getInt(2));
                        fileData.setFileHash(cursor.getString(3));
                        fileData.setFileSize(cursor.getLong(4));
                        fileData.setUuidHash(cursor.getString(5));
                        fileData.setLastTime(cursor.getLong(6));
                        fileData.setLastId(cursor.getInt(7));
                        fileData.setLastName(cursor.getString(8));
                        fileData.setLock(cursor.getInt(18));
                        fileData.setFileName(cursor.getString(14));
                        fileData.setProperty(cursor.getString(19));
                        fileData.setMountId(mountId);
                        cursor.close();
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return fileData;
    }

    /**
     * Despite the parameter name, the value is matched against the path column, so callers pass
     * the full path of the wanted row (addUploadFileWithPreview passes the parent folder's path to
     * find that folder). Deleted and queued rows are skipped, and null comes back when no row
     * matches.
     */
    public FileData3 getFileByPath(String parentPath, int mountId) {
        synchronized (SyncCache.getInstance(mountId).getLock()) {
            SQLiteDatabase db = DataBaseHelper.getCompareHelper(AppUtils.getInstance(), mountId).getReadableDatabase();
            Cursor cursor;

            if (db != null && db.isOpen()) {
                cursor = db.query("compare_sync", COLUMNS, "path = ? AND status!=" + DownloadContract.TransferState
                        .DISKDELETE.ordinal() + " AND status!=" + DownloadContract.TransferState.ADDED_UPLOAD_QUEUE.ordinal(),
                        new String[]{parentPath}, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        FileData3 fileData = new FileData3();
                        fileData.setPath(cursor.getString(0));
                        fileData.setParent(cursor.getString(1));
                        fileData.setDir(cursor.getInt(2));
                        fileData.setFileHash(cursor.getString(3));
                        fileData.setFileSize(cursor.getLong(4));
                        fileData.setUuidHash(cursor.getString(5));
                        fileData.setLastTime(cursor.getLong(6));
                        fileData.setLastId(cursor.getInt(7));
                        fileData.setLastName(cursor.getString(8));

                        fileData.setFileName(cursor.getString(14));
                        fileData.setProperty(cursor.getString(19));
                        fileData.setLock(cursor.getInt(18));
                        fileData.setMountId(mountId);

                        cursor.close();
                        return fileData;
                    } else {
                        cursor.close();
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
            }

            return null;
        }
    }
}
