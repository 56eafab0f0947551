/*
 * Exposes the cloud account's enterprises, mounts, folders and files to the system document
 * picker. Document ids form a chain: the single root shows one "enterprise" document, whose
 * children are enterprises with negated ids; an enterprise's children are its mounts by mount id.
 * Mount and folder children are read from the local file database, where files are keyed by uuid
 * and folders by full path. A listing first returns the cached rows, marks the cursor as loading
 * and starts a background folder load through TaskManager. The TaskListener callbacks then notify
 * the cursor's "refresh_list" URI, and refreshRequested and awaitingRefresh decide what the
 * requery returns. fileList, mountId, currentFolderId and canAccess are shared instance state set
 * while listing. queryDocument, openDocument and openDocumentThumbnail search that state, so they
 * see only the most recently listed folder.
 */
package com.velvovik.cloud.provider;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Point;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.account.FileTypeUtils;
import com.velvovik.cloud.cursor.ExtendedMatrixCursor;
import com.velvovik.cloud.data.EnterpriseData;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.data.FilePermission;
import com.velvovik.cloud.data.MountInfo2;
import com.velvovik.cloud.crypto.FileMover;
import com.velvovik.cloud.manager.FileDatabaseManager;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.helper2.TaskManager;
import com.velvovik.library.cache.CacheUtils;
import com.velvovik.library.exception.ApiException;
import com.velvovik.library.net.HttpClientProvider;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class SAFDocumentsProvider extends DocumentsProvider implements TaskManager.TaskListener {
    /**
     * Mount of the folder last listed by id; loadFolder sets it from the first file. It feeds path
     * queries and canAccessFile.
     */
    private int mountId;
    /**
     * Holds the numeric id of the last enterprise listed, for example -12. Permission checks treat
     * 0 as having no folder-level context.
     */
    private int currentFolderId;
    /**
     * Negated enterprise ids as strings, filled when "enterprise" is listed. While it is null,
     * every other parent id returns a null cursor.
     */
    private ArrayList<String> enterpriseIds;
    /**
     * Document id placed in the "refresh_list" notification URI, shared between the listing and
     * the callbacks so both use the same URI.
     */
    private String lastPath = null;
    private FilePermission rootPermission;//最根目录的ent下的权限
    /**
     * Rows of the last folder read from the database; lookups by document id search only this
     * list.
     */
    private ArrayList<FileData3> fileList;
    /**
     * Set by callbacks when the remote load returned nothing or failed. The next listing returns
     * one empty cursor and clears it.
     */
    private boolean refreshRequested = false;
    /**
     * Result of the last permission check. addFileRows uses it to add a no-access summary to every
     * row it writes.
     */
    private boolean canAccess = false;
    /**
     * True between starting a background load and the requery that follows. That requery shows the
     * refreshed database rows instead of starting another load.
     */
    private boolean awaitingRefresh = false;

    // The columns returned with information about a root.
    private final static String[] DEFAULT_ROOT_PROJECTION = new String[]{
            Root.COLUMN_ROOT_ID,
            Root.COLUMN_DOCUMENT_ID,
            Root.COLUMN_FLAGS,
            Root.COLUMN_TITLE,
            Root.COLUMN_ICON, // optional
    };

    /**
     * Column order here is the order of every Object[] row added below: id, name, MIME type,
     * flags, size, last modified in milliseconds, summary, icon.
     */
    private final static String[] DEFAULT_DOCUMENT_PROJECTION = new String[]{
            Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE,
            Document.COLUMN_FLAGS,
            Document.COLUMN_SIZE,
            Document.COLUMN_LAST_MODIFIED,
            Document.COLUMN_SUMMARY, // optional
            Document.COLUMN_ICON, // optional
    };

    // The initial "real" document of this root for building a query.
    private static final String ROOT = "gokuaicloud";

    /**
     * Set in onCreate and again in queryDocument; used for strings, the content resolver and task
     * callbacks.
     */
    private Context appContext;

    @Override
    public Cursor queryRoots(String[] projection) {
        // Offers exactly one root when an account exists. Without one, the empty cursor hides the
        // provider from the picker.
        MatrixCursor cursor =
                new MatrixCursor(DEFAULT_ROOT_PROJECTION);
        if (AppSettings.hasAccount(getContext())) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            row.add(Root.COLUMN_ROOT_ID, ROOT);
            row.add(Root.COLUMN_DOCUMENT_ID, ROOT);
            row.add(Root.COLUMN_TITLE, getContext().getString(R.string.app_name));
            row.add(Root.COLUMN_FLAGS, Root.FLAG_LOCAL_ONLY);
            row.add(Root.COLUMN_ICON, R.drawable.icon);
        }
        return cursor;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        appContext = getContext().getApplicationContext();

        ArrayList<EnterpriseData> entDataList = MountDataBaseManager.getInstance().queryEnts(true);

        MatrixCursor cursor =
                new MatrixCursor(DEFAULT_DOCUMENT_PROJECTION);
        Logger.debug("SAFDocumentsProvider", "queryDocument isAccountBind:" + AppSettings.hasAccount(getContext()));
        Logger.debug("SAFDocumentsProvider", "queryDocument s:" + documentId);
        Logger.debug("SAFDocumentsProvider", "filesFromDataBase:" + fileList);
        Logger.debug("SAFDocumentsProvider", "entDataList size:" + entDataList.size());
        if (AppSettings.hasAccount(getContext())) {
            // The root document shows only the first enterprise returned, as the "enterprise"
            // folder. With no enterprises, the cursor stays empty.
            if (documentId.equals(ROOT)) {
                if (entDataList.isEmpty()) {
                    return cursor;
                }
                EnterpriseData rootData = entDataList.get(0);
                MatrixCursor.RowBuilder row = cursor.newRow();
                row.add(Root.COLUMN_DOCUMENT_ID, "enterprise");
                row.add(Document.COLUMN_DISPLAY_NAME, rootData.getEntName());
                row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
                row.add(Document.COLUMN_SIZE, rootData.getUsedSpace());
                row.add(Root.COLUMN_FLAGS, Root.FLAG_LOCAL_ONLY);
            } else if (fileList != null) {
                int size = fileList.size();
                for (int i = 0; i < size; i++) {
                    FileData3 fd = fileList.get(i);
                    if (fd.getUuid().equals(documentId)) {
                        canAccess = canAccessFile(fd);
                        if (!canAccess) {
                            return cursor;
                        }
                        String mimeType = mimeTypeOf(fd.getName());
                        cursor.addRow(new Object[]{
                                fd.getUuid(), fd.getName(), mimeType, Document.FLAG_SUPPORTS_WRITE, fd.getSize(),
                                fd.getModifyTime() * 1000L,
                                null,
                                null});
                        return cursor;
                    }
                }
            }
        }
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        ExtendedMatrixCursor cursor =
                new ExtendedMatrixCursor(DEFAULT_DOCUMENT_PROJECTION);

        //根文件夹

        if (parentDocumentId.equals("enterprise")) {
            // Rebuilds enterpriseIds on each listing. Enterprise 12 gets document id "-12", and
            // addMountRows negates that back to 12.
            ArrayList<EnterpriseData> entDataList = MountDataBaseManager.getInstance().queryEnts(true);
            int size = entDataList.size();
            enterpriseIds = new ArrayList<>();
            for (int k = 0; k < size; k++) {
                EnterpriseData ed = entDataList.get(k);
                int entId = ed.getEntId();
                enterpriseIds.add(-entId + "");
                cursor.addRow(new Object[]{
                        -entId, ed.getEntName(), Document.MIME_TYPE_DIR, Document.FLAG_SUPPORTS_WRITE, ed.getUsedSpace(), null, null, R.drawable.ic_saf_default_ent
                });
            }

        } else if (enterpriseIds != null && enterpriseIds.contains(parentDocumentId)) {//企业id目录
            // Remembers the enterprise being opened, so a later query for the same id can list its
            // mounts again.
            currentFolderId = Integer.valueOf(parentDocumentId);
            addMountRows(parentDocumentId, cursor);

        } else if (enterpriseIds != null && (!enterpriseIds.contains(parentDocumentId)) && !parentDocumentId.equals("enterprise")) {
                // Ids ending in "/" are folder paths; any other id must parse as an integer, so
                // non-numeric ids without a slash throw NumberFormatException here. The right-hand
                // test only runs for ids that do not end in "/".
                if (parentDocumentId.endsWith("/") || (Integer.valueOf(parentDocumentId) == currentFolderId)) {//当前文件夹
                    if (parentDocumentId.contains("/")) {//文件夹
                        // Checks the folder against the previous fileList, which still holds the
                        // parent's rows, before it is replaced below.
                        canAccess = canAccessPath(parentDocumentId);//当前位置的权限
                        if (!canAccess) {
                            cursor.setErrorMessage(appContext.getString(R.string.no_right_to_view_this_folder));
                            return cursor;
                        }
                        // Path listings use mountId from the last loadFolder call, so a mount must
                        // have been opened first.
                        fileList = FileDatabaseManager.getInstance().queryFilesFromPath(parentDocumentId, mountId, true);
                        // The background load signalled no data or an error, so this requery
                        // returns an empty cursor and ends the loading state.
                        if (refreshRequested) {
                            refreshRequested = false;
                            return cursor;
                        } else if (awaitingRefresh) {
                            awaitingRefresh = false;
                            int size = fileList.size();
                            if (size > 0) {
                                addFileRows(cursor, size);
                            }
                        } else {
                            if (fileList.size() > 0) {
                                addFileRows(cursor, fileList.size());
                            }
                            // First pass: cached rows are shown with a loading indicator. The
                            // cursor watches the same "refresh_list" URI that the callbacks
                            // notify.
                            cursor.setLoading(true);
                            lastPath = parentDocumentId + "";
                            cursor.setNotificationUri(appContext.getContentResolver(), DocumentsContract.buildDocumentUri("refresh_list", lastPath));
                            TaskManager.getInstance().startFolderLoad(appContext, parentDocumentId, mountId, 0, this);//获取文件夹列表
                            awaitingRefresh = true;

                        }
                    } else {
                        // A numeric id equal to the current enterprise lists its mounts again.
                        if (Integer.valueOf(parentDocumentId) == currentFolderId) {//根文件夹
                            addMountRows(parentDocumentId, cursor);
                        }
                    }
                } else {//文件夹id

                    // The parent is a mount id; an empty path asks for the mount's top level.
                    fileList = FileDatabaseManager.getInstance().queryFiles("", Integer.valueOf(parentDocumentId), true);

                    if (refreshRequested) {
                        refreshRequested = false;
                        return cursor;
                    } else if (awaitingRefresh) {
                        // loadFolder re-reads the list and also updates mountId and canAccess
                        // before adding rows.
                        loadFolder(parentDocumentId, cursor);
                        awaitingRefresh = false;
                    } else {
                        if (fileList.size() > 0) {
                            loadFolder(parentDocumentId, cursor);
                        }

                        cursor.setLoading(true);
                        // Normalises the id through Integer, so "007" becomes "7" in the
                        // notification URI.
                        lastPath = "" + Integer.valueOf(parentDocumentId);
                        cursor.setNotificationUri(appContext.getContentResolver(), DocumentsContract.buildDocumentUri("refresh_list", lastPath));
                        TaskManager.getInstance().startFolderLoad(appContext, "", Integer.valueOf(parentDocumentId), 0, this);
                        awaitingRefresh = true;
                    }
                }
        }else{
            // No branch applies, for example before "enterprise" has been listed.
            return null;
        }

        return cursor;
    }

    /**
     * Picks the entry whose uuid or full path equals the id, or the first entry when none match.
     * With an empty list, a blank FileData3 is used. Folders (file type 1) need read or preview
     * rights on both the item and its mount when currentFolderId is non-zero and the item has its
     * own permission; otherwise they pass. Other entries go through canAccessFile. It also
     * overwrites rootPermission.
     */
    private boolean canAccessPath(String parentDocumentId) {
        int len = fileList.size();
        boolean canAccess = false;
        FileData3 tools = new FileData3();
        if (len > 0) {
            tools = fileList.get(0);
            for (int i = 0; i < len; i++) {
                FileData3 item = fileList.get(i);
                if (item.getUuid().equals(parentDocumentId) || item.getFullPath().equals(parentDocumentId)) {
                    tools = item;
                    break;
                }
            }
        }
        MountInfo2 mountInfo = tools.getMountInfo();
        FilePermission permission = tools.getPermission();
        rootPermission = mountInfo.getMountProperty();
        if (tools.getFileType() == 1) {
            if (currentFolderId != 0 && permission != null) {
                if (permission.canRead() || permission.canPreview()) {
                    if (rootPermission.canRead() || rootPermission.canPreview()) {
                        canAccess = true;
                    }
                }
            } else {
                canAccess = true;
            }
        } else {
            canAccess = canAccessFile(tools);
        }
        return canAccess;
    }

    /**
     * Uses the item's own read right when there is a folder context and the item carries a
     * permission. Otherwise it uses the read right of the mount looked up by mountId.
     */
    private boolean canAccessFile(FileData3 tools) {
        rootPermission = MountDataBaseManager.getInstance().getMount(mountId).getMountProperty();
        boolean canAccess = false;
        FilePermission permission = tools.getPermission();
        if (currentFolderId != 0 && permission != null) {
            canAccess = permission.canRead();
        } else {
            canAccess = rootPermission.canRead();
        }
        return canAccess;
    }

    @Override
    public AssetFileDescriptor openDocumentThumbnail(String documentId, Point sizeHint, CancellationSignal signal) throws FileNotFoundException {
        FileData3 file = new FileData3();
        // Only entries of the last listed folder can be found; images get FLAG_SUPPORTS_THUMBNAIL
        // in addFileRows, which leads the picker here.
        int size = fileList.size();
        for (int i = 0; i < size; i++) {
            FileData3 item = fileList.get(i);
            if (item.getUuid().equals(documentId)) {
                file = item;
                break;
            }
        }
        // The cache path is derived from the thumbnail URL, so a thumbnail downloaded once is
        // reused on later calls.
        String path = CacheUtils.getCachePath(getContext(), file.getThumbnailUrl());
        File mFile = new File(path);
        if (!mFile.exists()) {
            downloadFile(file.getThumbnailUrl(), path);
        }
        // Length is left unknown because the file is passed whole from offset 0.
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY);

        return new AssetFileDescriptor(pfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    // Adds a row for each mount of the given enterprise.
    private void addMountRows(String parentDocumentId, ExtendedMatrixCursor cursor) {
        // Mounts are grouped by positive enterprise id, so "-12" is parsed and negated to 12 for
        // the lookup.
        ArrayList<MountInfo2> mounts = MountDataBaseManager.getInstance().getMountsByEnt().get(-Integer.valueOf(parentDocumentId).intValue());
        int size = mounts.size();
        for (int m = 0; m < size; m++) {
            MountInfo2 mi = mounts.get(m);
            cursor.addRow(new Object[]{
                    mi.getMountId(), mi.getOrgName(), Document.MIME_TYPE_DIR, Document.FLAG_SUPPORTS_WRITE, mi.getSizeTotal(),
                    null, null, R.drawable.ic_saf_default_mount
            });
        }
    }

    /**
     * path here is a mount id string. mountId keeps its old value when the folder is empty.
     */
    private void loadFolder(String path, ExtendedMatrixCursor cursor) {
        fileList = FileDatabaseManager.getInstance().queryFiles("", Integer.valueOf(path), true);
        int size = fileList.size();
        if (size != 0) {
            mountId = fileList.get(0).getMountId();
        }
        canAccess = canAccessPath(path);
        addFileRows(cursor, size);
    }

    private void addFileRows(ExtendedMatrixCursor cursor, int size) {
        for (int i = 0; i < size; i++) {
            FileData3 fd = fileList.get(i);
            String mimeType = "";
            // File type 1 marks a folder; other entries get a type from their extension.
            if (fd.getFileType() != 1) {
                mimeType = mimeTypeOf(fd.getName());
            } else {
                mimeType = Document.MIME_TYPE_DIR;
            }
            // Images other than Photoshop types advertise thumbnails.
            if (mimeType.startsWith("image/") && !mimeType.contains("photoshop")) {
                if (!canAccess) {
                    cursor.addRow(new Object[]{
                            fd.getUuid(), fd.getName(), mimeType, Document.FLAG_SUPPORTS_THUMBNAIL | Document.FLAG_SUPPORTS_WRITE, fd.getSize(),
                            fd.getModifyTime() * 1000L, appContext.getString(R.string.saf_file_no_access), R.drawable.ic_image});
                } else {
                    cursor.addRow(new Object[]{
                            fd.getUuid(), fd.getName(), mimeType, Document.FLAG_SUPPORTS_THUMBNAIL | Document.FLAG_SUPPORTS_WRITE, fd.getSize(),
                            fd.getModifyTime() * 1000L, null, R.drawable.ic_image});
                }
            } else if (mimeType.equals(Document.MIME_TYPE_DIR)) {
                if (!canAccess) {
                    // Folder rows use the full path as document id, so opening them goes through
                    // the path branch of queryChildDocuments rather than the numeric one.
                    cursor.addRow(new Object[]{
                            fd.getFullPath(), fd.getName(), mimeType, Document.FLAG_SUPPORTS_WRITE, fd.getSize(),
                            fd.getModifyTime() * 1000L, appContext.getString(R.string.saf_file_no_access), R.drawable.yk_ic_dir});
                } else {
                    cursor.addRow(new Object[]{
                            fd.getFullPath(), fd.getName(), mimeType, Document.FLAG_SUPPORTS_WRITE, fd.getSize(),
                            fd.getModifyTime() * 1000L, null, R.drawable.yk_ic_dir});
                }

            } else {
                int iconResId = FileTypeUtils.getIconResId(appContext, fd.getName());
                // Rows are still listed without access; only the summary text shows the
                // restriction.
                if (!canAccess) {
                    cursor.addRow(new Object[]{
                            fd.getUuid(), fd.getName(), mimeType, Document.FLAG_SUPPORTS_WRITE, fd.getSize(),
                            fd.getModifyTime() * 1000L, appContext.getString(R.string.saf_file_no_access), iconResId});
                } else {
                    cursor.addRow(new Object[]{
                            fd.getUuid(), fd.getName(), mimeType, Document.FLAG_SUPPORTS_WRITE, fd.getSize(),
                            fd.getModifyTime() * 1000L, null, iconResId});
                }
            }
        }
    }


    /**
     * Finds file's mime type by its extension.
     *
     * @param filename file name.
     * @return mime type.
     */
    private String mimeTypeOf(String filename) {
        String mimeType;
        // Uses the text after the last dot, lower-cased. "Report.PDF" looks up "pdf", a name with
        // no dot gets the generic type, and an extension MimeTypeMap does not know also falls back
        // to it.
        int lastDotPos = filename.lastIndexOf(".");
        if (lastDotPos >= 0) {
            String ext = filename.substring(lastDotPos + 1).toLowerCase();
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (mimeType == null) {
                mimeType = "application/octet-stream";
            }
        } else {
            mimeType = "application/octet-stream";
        }

        return mimeType;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode,
                                             CancellationSignal signal)
            throws FileNotFoundException {
        // Looks the document up by uuid in the last listed folder. If it is not there, a blank
        // FileData3 is used for the download steps below.
        int len = fileList.size();
        FileData3 tools = new FileData3();
        for (int i = 0; i < len; i++) {
            FileData3 item = fileList.get(i);
            if (item.getUuid().equals(documentId)) {
                tools = item;
                break;
            }
        }
        if (!canAccessPath(documentId)) {
            return null;
        }
        ParcelFileDescriptor parcelFile = null;
        // The network request and the download run on the calling thread before a descriptor is
        // returned.
        String[] downloadUrls = CloudApi.getInstance().fetchDownloadUrls(tools.getMountId(), tools.getFileHash());
        if (downloadUrls.length != 0) {
            String cacheDir = AppSettings.getFileCacheDirFor(tools.getFileHash());
            // Downloads the first URL into the cache location for this file hash, through a
            // temporary file.
            downloadViaTempFile(downloadUrls[0], cacheDir);
        }
        String path = AppSettings.getCachedFilePath(tools.getFileHash(), tools.getName());
        try {
            // Copies the cached data to a path built from hash and name. A failure is only logged,
            // and the file at that path is opened as it is.
            CloudHelper.copyCachedFile(path, tools.getFileHash(), tools.getSize());
        } catch (ApiException e) {
            Logger.error("SAFDocumentsProvider", "copy open temp exception:" + e.getMessage());
        }
        File file = new File(path);
        // Any mode containing 'w', such as "w", "rw" or "wt", opens the file read-write; all
        // others open it read-only.
        final boolean isWrite = (mode.indexOf('w') != -1);
        if (isWrite) {
            parcelFile = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        } else {
            parcelFile = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        return parcelFile;
    }

    /**
     * Creates missing parent folders, then streams the response body to path in 4096-byte blocks.
     * On an I/O error it deletes whatever part was written.
     */
    protected void downloadFile(String url, String path) {
        File file = new File(path);

        if (!file.exists()) {
            if (!file.getParentFile().isDirectory()) {
                file.getParentFile().mkdirs();
            }
        }

        OkHttpClient client = HttpClientProvider.getClient();
        Request get = new Request.Builder().url(url).build();

        try {
            Response response = client.newCall(get).execute();

            long totalSize = response.header("Content-Length") != null ? Long.parseLong(response.header("Content-Length")) : -1;

            InputStream input = response.body().byteStream();
            FileOutputStream output = new FileOutputStream(new File(path));

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) > 0) {
                output.write(data, 0, count);

                total += count;
            }
            output.close();

            response.body().close();
        } catch (IOException e) {
            Logger.error("SAFDocumentsProvider", "downloadByUrl:" + e.getMessage());
            new File(path).delete();
        }
    }

    /**
     * Writes to path + "_temp" and only moves the data onto path after the whole body has arrived,
     * so path never holds a partial download. On an I/O error it returns early and path is left
     * untouched.
     */
    protected void downloadViaTempFile(String url, String path) {
        String tempPath = path + "_temp";

        File file = new File(tempPath);

        if (!file.exists()) {
            if (!file.getParentFile().isDirectory()) {
                file.getParentFile().mkdirs();
            }
        }

        OkHttpClient client = HttpClientProvider.getClient();
        Request get = new Request.Builder().url(url).build();

        try {
            Response response = client.newCall(get).execute();

            long totalSize = response.header("Content-Length") != null ? Long.parseLong(response.header("Content-Length")) : -1;

            InputStream input = response.body().byteStream();
            FileOutputStream output = new FileOutputStream(new File(tempPath));

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) > 0) {
                output.write(data, 0, count);

                total += count;
            }
            output.close();

            response.body().close();
        } catch (IOException e) {
            Logger.error("SAFDocumentsProvider", "downloadByUrl:" + e.getMessage());
            return;
        }
        FileMover.getInstance().moveFile(new File(tempPath), new File(path));
        DateUtil.deleteFile(tempPath);
    }

    @Override
    public boolean onCreate() {
        // Stores the application context used by listing and by the task callbacks.
        appContext = getContext().getApplicationContext();
        return true;
    }

    @Override
    public void onLocalLoaded(ArrayList<FileData3> arrayList) {

    }

    @Override
    public void onListLoaded(ArrayList<FileData3> arrayList, String recycleId, int mountId) {
        // An empty result sets refreshRequested, so the requery returns an empty cursor. Otherwise
        // the requery sees awaitingRefresh and shows the stored rows. Both paths notify lastPath's
        // URI to trigger that requery.
        if (arrayList.size() == 0) {
            refreshRequested = true;
            appContext.getContentResolver().notifyChange(DocumentsContract.buildDocumentUri("refresh_list", lastPath), null);
        } else {
            appContext.getContentResolver().notifyChange(DocumentsContract.buildDocumentUri("refresh_list", lastPath), null);
        }

    }

    @Override
    public void onTimeout() {

    }

    @Override
    public void onError(int i, String s) {
        // Makes the pending loading cursor requery into an empty one.
        refreshRequested = true;
        appContext.getContentResolver().notifyChange(DocumentsContract.buildDocumentUri("refresh_list", lastPath), null);
    }

    @Override
    public void onNetworkUnavailable() {
        // Same as onError: the next requery returns an empty cursor and ends the loading state.
        refreshRequested = true;

        appContext.getContentResolver().notifyChange(DocumentsContract.buildDocumentUri("refresh_list", lastPath), null);
    }

}
