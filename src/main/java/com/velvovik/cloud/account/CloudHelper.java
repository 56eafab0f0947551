/*
 * Gathers static helpers for the app's cloud account: removing or checking the system account,
 * downloading an update package, logging out, copying cached files out to be opened or saved,
 * deciding whether a download must be restarted, sharing to WeChat and QQ, and formatting names
 * and times. Most methods are stateless and talk to app singletons (AppSettings, CloudApi,
 * DownloadManager, FileMover, MountDataBaseManager). The only shared state here is the lock that
 * serializes logOut. The file-opening path runs openFileInBackground, then copyCachedFile, then
 * openPath or openLocalFile, then openUri, then one of the type-specific open methods.
 */
package com.velvovik.cloud.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.crypto.FileMover;
import com.velvovik.cloud.activitys.MainViewActivity;
import com.velvovik.cloud.activitys.StartActivity;
import com.velvovik.cloud.chat.SocketChatManager;
import com.velvovik.cloud.data.EnterpriseData;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.data.UpdateInfo;
import com.velvovik.cloud.helper.UriHandler;
import com.velvovik.cloud.manager.BroadcastActions;
import com.velvovik.cloud.manager.ChatDataBaseManager;
import com.velvovik.cloud.manager.DownloadManager;
import com.velvovik.cloud.manager.DownloadTask;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.manager.SyncCache;
import com.velvovik.cloud.notification.NotificationHelper;
import com.velvovik.library.AppUtils;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.callback.LogoutCallback;
import com.velvovik.library.exception.ApiException;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.Logger;
import com.velvovik.library.util.ToastUtils;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudHelper extends DateUtil {

    /**
     * Monitor for logOut, so only one thread at a time runs the has-account check and the teardown
     * that follows it.
     */
    private static final Object lock = new Object();

    /**
     * Removes every system account of this app's custom type; it returns quietly when no
     * AccountManager is available. Called last in logOutWithAction.
     */
    public static void removeAccounts() {
        AccountManager accountManager = AccountManager.get(AppUtils.getAppContext());
        if (accountManager == null)
            return;

        // Only accounts of this exact type are fetched, so the loop's type check matches each one
        // returned.
        Account[] accounts = accountManager.getAccountsByType("com.velvovik.yunku3.custom");
        for (Account account : accounts) {
            if (account.type.intern().equals("com.velvovik.yunku3.custom")) {
                accountManager.removeAccount(account, null, null);
            }
        }
    }

    /**
     * Sends an empty broadcast with ACTION_BROADCAST through the application context; receivers of
     * that action decide what it means.
     */
    public static void sendBroadcastAction() {
        Intent intent = new Intent();
        intent.setAction(BroadcastActions.ACTION_BROADCAST);
        GKApplication.getInstance().sendBroadcast(intent);
    }

    /**
     * True when at least one system account of the custom type exists; a null AccountManager
     * counts as no account.
     */
    public static boolean hasAccount(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        if (null == accountManager) {
            return false;
        }
        Account[] accounts = accountManager.getAccountsByType("com.velvovik.yunku3.custom");
        return accounts.length > 0;
    }

    /**
     * Downloads an update package with CloudApi.download2 and reports through notifications. From
     * Android N on, the file goes to the private "apk" directory under getFilesDir(); on older
     * versions it goes to AppSettings.downloadDir. Both branches first make sure the resolved
     * target stays inside its directory, so a file name such as "../x" fails at once with a
     * failure notification.
     */
    public static void downloadApk(final Context context, final UpdateInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final File cacheDir = new File(context.getFilesDir(), "apk");
            File apkFile = new File(cacheDir, info.getFilename());
            // Canonical-path containment check; a name that escapes cacheDir never reaches the
            // network.
            if (!isInsideDir(cacheDir, apkFile)) {
                NotificationHelper.getInstance().showDownloadFailed(info);
                return;
            }
            String path = apkFile.getAbsolutePath();

            CloudApi.getInstance().download2(info.getUrl(), path, new HttpEngine.DownloadListener() {
                // Progress state lives in the listener instance, so each download throttles on its
                // own; lastUpdate starts at 0, so the first changed value is shown at once.
                long lastUpdate = 0;
                private int lastProgress = 0;

                @Override
                public void onFinished(boolean rlt, int errorCode) {
                    NotificationHelper.cancelDownloadNotification();
                    // Error code 1 is checked before rlt, so it shows the network dialog and no
                    // success or failure notification.
                    if (errorCode == 1) {
                        AppDialogs.showNetUnavailable();
                    } else if (rlt) {
                        // 下载成功
                        NotificationHelper.getInstance().showDownloadSucceeded(info);
                    } else {
                        // 下载失败
                        NotificationHelper.getInstance().showDownloadFailed(info);
                    }
                }

                @Override
                public void onProgress(int progress) {
                    // A notification is posted only when the percentage changed and more than 1500
                    // ms have passed since the last one; at 10% after 1.2 s nothing shows, and at
                    // 12% after 1.6 s the notification updates and the timer restarts.
                    if (lastProgress != progress) {
                        lastProgress = progress;

                        long now = System.currentTimeMillis();
                        long interval = now - lastUpdate;
                        if (interval > 1500) {
                            lastUpdate = now;
                            NotificationHelper.getInstance().showDownloadProgress(info.getFilename(), progress);
                        }
                    }
                }
            }, info.getFilesize());

        } else {
            // Pre-N path is built by string concatenation, then checked with the same containment
            // test as above.
            String path = AppSettings.downloadDir + "/" + info.getFilename();
            if (!isInsideDir(new File(String.valueOf(AppSettings.downloadDir)), new File(path))) {
                NotificationHelper.getInstance().showDownloadFailed(info);
                return;
            }

            // Same listener logic as the N branch: throttled progress, network dialog for error
            // code 1, success or failure notification otherwise.
            CloudApi.getInstance().download2(info.getUrl(), path, new HttpEngine.DownloadListener() {
                long lastUpdate = 0;
                private int lastProgress = 0;

                @Override
                public void onFinished(boolean rlt, int errorCode) {
                    NotificationHelper.cancelDownloadNotification();
                    if (errorCode == 1) {
                        AppDialogs.showNetUnavailable();
                    } else if (rlt) {
                        // 下载成功
                        NotificationHelper.getInstance().showDownloadSucceeded(info);
                    } else {
                        // 下载失败
                        NotificationHelper.getInstance().showDownloadFailed(info);
                    }
                }

                @Override
                public void onProgress(int progress) {
                    if (lastProgress != progress) {
                        lastProgress = progress;

                        long now = System.currentTimeMillis();
                        long interval = now - lastUpdate;
                        if (interval > 1500) {
                            lastUpdate = now;
                            NotificationHelper.getInstance().showDownloadProgress(info.getFilename(), progress);
                        }
                    }
                }
            }, info.getFilesize());
        }
    }

    /**
     * Tears down every piece of per-user state, then calls callback.onLogout() synchronously on
     * the caller's thread. The account data reset and system account removal come after the
     * services and caches are cleared, and removeAccounts runs last.
     */
    public static void logOutWithAction(Context context, LogoutCallback callback, boolean isChangeOrg) {
        Logger.e(CloudHelper.class.getSimpleName(), "logOutWithAction");
        // The logout request is started before CloudApi.resetApi. Moving it after the clear
        // would send it with no session.
        CloudApi.getInstance().logoutAsync(null);

        // Local files, encryption state and the chat database key are cleared before the chat
        // socket is released and the API is reset.
        CloudHelper.clearLocalData(context);
        FileMover.getInstance().clearAll();
        ChatDataBaseManager.getInstance().clearDatabaseKey();
        SocketChatManager.release();
        CloudApi.resetApi();
        UriHandler.reset();
        OfflineCache.clearUserInfo();
        SyncCache.clearInstances();
        GKApplication.stopChatService();
        GKApplication.stopBackgroundServices();
        // isChangeOrg is passed through so AppSettings can decide what account data to keep when
        // switching organization.
        AppSettings.resetAccountData(context, isChangeOrg);
        CloudHelper.removeAccounts();

        callback.onLogout();
    }

    /**
     * Logs out only when AppSettings reports an account; otherwise it does nothing and starts no
     * activity.
     */
    public static void logOut(final Context context, final boolean isChangeOrg) {
        // The check and teardown both run under lock, so two callers (for example a session expiry
        // and a user tap) cannot run the teardown at the same time.
        synchronized (lock) {
            if (AppSettings.hasAccount(context)) {
                Logger.e(CloudHelper.class.getSimpleName(), "logOut inner");

                // Pattern and screen locks are turned off so the login screen that follows is not
                // blocked by them.
                AppSettings.setLockPattern(context, false);
                AppSettings.setScreenLock(context, false);
                if (isChangeOrg) {
                    // The chat database is wiped only when changing organization; a plain logout
                    // keeps it.
                    OfflineCache.clearChatDb();
                }

                logOutWithAction(context, new LogoutCallback() {
                    @Override
                    public void onLogout() {
                        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context such
                        // as the application.
                        Intent intent = new Intent(context, StartActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        // Finishing the main screen, when one exists, leaves StartActivity as the
                        // visible screen.
                        if (null != MainViewActivity.getInstance()) {
                            MainViewActivity.getInstance().finish();
                        }
                    }
                }, isChangeOrg);
            }
        }
    }

    /**
     * Runs the copy and the chosen action on a new thread and returns it started. With an empty
     * file hash it returns null and calls onError at once on the caller's thread. Callbacks from
     * the thread arrive off the main thread. Action 0 opens via openPath, 2 via openLocalFile, 5
     * saves to the camera folder, 6 saves to Downloads; any other value only copies, then reports
     * completion.
     */
    public static Thread openFileInBackground(final Context context, final TaskCallback callback, final int action,
                                              final FileData3 fileData) {
        final Thread openTask;

        if (TextUtils.isEmpty(fileData.getFileHash())) {
            openTask = null;
            callback.onError(context.getString(R.string.tip_open_file_with_excepiton));
        } else {
            // Target path for the working copy, derived from both hash and file name.
            final String path = AppSettings.getCachedFilePath(fileData.getFileHash(), fileData.getFileName());
            openTask = new Thread() {
                @Override
                public void run() {
                    try {
                        // Every action first makes sure the working copy exists; an ApiException
                        // from it skips the action and goes to onError.
                        copyCachedFile(path, fileData.getFileHash(), fileData.getFileSize());

                        if (action == 0) {
                            // Actions 0 and 2 store the file's modify time, mount id and parent
                            // path before opening.
                            AppSettings.setModifyTime(context, fileData.getModifyTime());
                            AppSettings.setMountId(context, fileData.getMountId());
                            AppSettings.setFullPath(context, fileData.getParentPath());
                            openPath(context, path, fileData.getFileSize());
                        } else if (action == 2) {
                            AppSettings.setModifyTime(context, fileData.getModifyTime());
                            AppSettings.setMountId(context, fileData.getMountId());
                            AppSettings.setFullPath(context, fileData.getParentPath());
                            openLocalFile(context, path);
                        } else if (action == 5) {
                            // The cache path, not the working copy, is what the save methods
                            // receive; their first parameter is used as a path.
                            saveToCamera(AppSettings.getFileCacheDirFor(fileData.getFileHash()), fileData.getFileName());
                        } else if (action == 6) {
                            saveToDownloads(AppSettings.getFileCacheDirFor(fileData.getFileHash()), fileData.getFileName());
                        }
                    } catch (ApiException exception) {
                        callback.onError(exception.getErrorMessage());
                        return;
                    }

                    // Reached only when no ApiException was thrown, so onComplete and onError are
                    // never both called.
                    callback.onComplete(action);
                }
            };

            openTask.start();
        }

        return openTask;
    }

    /**
     * Copies the file at the first parameter (a path, despite its name) into external storage's
     * "Download" folder under fileName, then asks the media scanner to index it. Every failure
     * ends in an ApiException with the open-file error text.
     */
    public static void saveToDownloads(String fileHash, String fileName) throws ApiException {
        boolean result;

        File tempFile = new File(fileHash);

        String pathDownload = Environment.getExternalStorageDirectory().toString() + "/Download/";
        String docPath = pathDownload + fileName;
        File docFile = new File(docPath);
        // Rejects a fileName that resolves outside the Download folder, such as "../x", before
        // anything is written.
        if (!isInsideDir(new File(pathDownload), docFile)) {
            throw new ApiException(GKApplication.getInstance().getString(R.string.tip_open_file_with_excepiton));
        }

        if (tempFile.exists()) {
            // Encrypted sources are copied through FileMover; plain files use
            // FileTypeUtils.copyFile. An IOException from FileMover becomes a false result, not an
            // exception.
            if (FileMover.getInstance().isEncrypted(fileHash)) {
                try {
                    FileMover.getInstance().copyFile(tempFile, docFile);
                    result = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    result = false;
                }
            } else {
                result = FileTypeUtils.copyFile(tempFile, docFile);
            }

            if (result) {
                //通知图库更新
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(docPath)));
                AppUtils.getAppContext().sendBroadcast(intent);
            }
        } else {
            result = false;
            // When the source is missing, its parent directory is created, and the method still
            // throws below.
            File parent = tempFile.getParentFile();
            if (!parent.isDirectory()) {
                parent.mkdirs();
            }
        }
        if (!result) {
            throw new ApiException(GKApplication.getInstance().getString(R.string.tip_open_file_with_excepiton));
        }
    }

    /**
     * Same flow as saveToDownloads, but the target folder is "DCIM/Camera" on external storage.
     */
    public static void saveToCamera(String fileHash, String fileName) throws ApiException {
        boolean result;

        File tempFile = new File(fileHash);

        String pathDcim = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera/";
        String docPath = pathDcim + fileName;

        File docFile = new File(docPath);
        if (!isInsideDir(new File(pathDcim), docFile)) {
            throw new ApiException(GKApplication.getInstance().getString(R.string.tip_open_file_with_excepiton));
        }

        if (tempFile.exists()) {
            if (FileMover.getInstance().isEncrypted(fileHash)) {
                try {
                    FileMover.getInstance().copyFile(tempFile, docFile);
                    result = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    result = false;
                }
            } else {
                result = FileTypeUtils.copyFile(tempFile, docFile);
            }

            if (result) {
                //通知图库更新
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(docPath)));
                AppUtils.getAppContext().sendBroadcast(intent);
            }
        } else {
            result = false;
            File parent = tempFile.getParentFile();
            if (!parent.isDirectory()) {
                parent.mkdirs();
            }
        }
        if (!result) {
            throw new ApiException(GKApplication.getInstance().getString(R.string.tip_open_file_with_excepiton));
        }
    }

    /**
     * True when file resolves to a path under dir. Canonical paths resolve ".." and links first.
     * The separator appended to base stops "/data/apk" from matching "/data/apk2/x". An
     * IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Files of a type FileTypeUtils knows are kept in the PDF cache directory; all others are kept
     * in the general file cache.
     */
    public static String getLocalPath(String hash, String fileName) {
        return FileTypeUtils.isKnownType(fileName) ? AppSettings.getPdfCacheDir(hash) : AppSettings.getFileCacheDirFor(hash);
    }

    /**
     * Checks only the general file cache. A length equal to fileSize or exactly 32 bytes more both
     * count as complete; for fileSize 1000, lengths 1000 and 1032 pass and 1001 fails. An empty
     * hash gives false.
     */
    public static boolean isFileComplete(String fileHash, long fileSize) {
        boolean val = false;
        if (!TextUtils.isEmpty(fileHash)) {
            String path = AppSettings.getFileCacheDirFor(fileHash);
            File file = new File(path);
            if (file.exists()) {
                if (file.length() == fileSize || file.length() == fileSize + 32) {
                    val = true;
                }
            }
        }

        return val;
    }

    /**
     * Like isFileComplete but uses getLocalPath, so known types are looked up in the PDF cache and
     * accepted at any non-zero length.
     */
    public static boolean isFileCached(String fileHash, long fileSize, String fileName) {
        boolean val = false;
        if (!TextUtils.isEmpty(fileHash)) {
            String localPath = getLocalPath(fileHash, fileName);
            File file = new File(localPath);
            if (file.exists()) {
                if (file.length() == fileSize || file.length() == fileSize + 32 ||
                        (FileTypeUtils.isKnownType(fileName) && file.length() > 0)) {
                    val = true;
                }
            }
        }

        return val;
    }

    /**
     * Makes sure a download exists for localPath, after pausing any uploads. Returns true only
     * when an existing finished-but-broken or failed task was removed and enqueued again; creating
     * a task where none existed returns false.
     */
    public static boolean startDownload(Context context, int type, String localPath, String hash, long size, int orgId, String cloudPath, int mountId, DownloadTask.ProgressListener listener) {
        boolean startNew = false;

        // 自动暂停所有上传任务
        if (GKApplication.getInstance().hasUploadTasks()) {
            GKApplication.getInstance().pauseUploadTasks();
            ToastUtils.showToast(R.string.tip_downloading_is_resume);
        }

        // 查看是否存在下载任务，若存在的话看能否下载，若不能下载的话，清除后再开一个下载任务
        Cursor queryDownload = DownloadManager.getInstance().queryDownload(context, localPath, 0);
        // Columns read by index: 0 task id, 2 stored path, 5 status, 10 open flag. The cursor is
        // closed in both branches once read.
        if (null != queryDownload && queryDownload.moveToFirst()) {
            long taskId = queryDownload.getLong(0);
            int status = queryDownload.getInt(5);
            String path = queryDownload.getString(2);
            int open = queryDownload.getInt(10);
            queryDownload.close();

            if (status == DownloadManager.STATUS_FINISHED) {
                File file = new File(path);
                // A finished task is redone only when its file is gone or its length differs from
                // size; otherwise it is left as is.
                if (!file.exists() || file.length() != size) {
                    DownloadManager.getInstance().removeDownload(context, localPath, mountId);
                    DownloadManager.getInstance().enqueueDownload(context, type, localPath, hash, size, orgId, mountId, cloudPath, listener);
                    startNew = true;
                }
            } else if (status == DownloadManager.STATUS_ERROR) {
                DownloadManager.getInstance().removeDownload(context, localPath, mountId);
                DownloadManager.getInstance().enqueueDownload(context, type, localPath, hash, size, orgId, mountId, cloudPath, listener);
                startNew = true;
            } else if (open == 0) {
                DownloadManager.getInstance().setDownloadStatus(context, taskId, orgId);
            }
        } else {
            DownloadManager.getInstance().enqueueDownload(context, type, localPath, hash, size, orgId, mountId, cloudPath, listener);
            if (null != queryDownload) {
                queryDownload.close();
            }
        }

        return startNew;
    }

    /**
     * Ensures the file at path is a copy of the cached file for fileHash. An empty hash throws
     * ApiException(1) and a missing cache file throws ApiException(101).
     */
    public static void copyCachedFile(String path, String fileHash, long fileSize) throws ApiException {
        if (TextUtils.isEmpty(fileHash)) {
            throw new ApiException(1);
        }
        File file = new File(path);
        // An existing non-empty copy with exactly fileSize bytes is reused; any other non-empty
        // copy is deleted and redone.
        if (file.exists() && file.length() > 0) {
            if (file.length() == fileSize) {
                return;
            }

            deleteFile(path);
        }

        String filePath = AppSettings.getFileCacheDirFor(fileHash);
        File target = new File(filePath);
        if (!target.exists()) {
            throw new ApiException(101);
        }

        // The decision is made on the cache file; encrypted caches go through FileMover, whose
        // IOException is rethrown with its message.
        if (FileMover.getInstance().isEncrypted(filePath)) {
            try {
                FileMover.getInstance().copyFile(target, file);
            } catch (IOException e) {
                throw new ApiException(e.getMessage());
            }
        } else {
            FileTypeUtils.copyFile(target, file);
        }
    }

    /**
     * Returns true when the URI could be opened and the temp cache file for path exists or was
     * written from the stream. A null URI or an unopenable source gives false.
     */
    public static boolean saveUriToFile(Context context, Uri uri, String path) {
        boolean result = false;

        if (uri != null) {
            InputStream stream = null;
            if (URLUtil.isFileUrl(uri.toString())) {
                try {
                    // Stray '%' signs not followed by two hex digits become "%25" and '+' becomes
                    // "%2B" before decoding, since URLDecoder rejects bad escapes and turns '+'
                    // into a space; "/a/50%off+x" becomes "/a/50%25off%2Bx" and decodes back to
                    // "/a/50%off+x".
                    String encodedPath = uri.getEncodedPath().
                            replaceAll("%(?![0-9a-fA-F]{2})", "%25").
                            replaceAll("\\+", "%2B");

                    String path2 = URLDecoder.decode(encodedPath, "utf-8");
                    File file = new File(path2);
                    if (file.exists()) {
                        try {
                            stream = new FileInputStream(file);
                        } catch (Exception e) {
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                ContentResolver contentResolver = context.getContentResolver();
                try {
                    stream = contentResolver.openInputStream(uri);
                } catch (Exception e) {
                }
            }

            if (stream != null) {
                String filePath = AppSettings.getTempCacheDir(path);
                File f = new File(filePath);
                // An existing temp file counts as success without being overwritten.
                if (f.exists()) {
                    result = true;
                } else {
                    result = FileTypeUtils.copyStream(stream, f);
                }
            }
        }

        return result;
    }

    /** 用系统方法打开文件 */
    public static boolean openPath(Context context, String path, long fileSize){
        // A path without a scheme is treated as a local file: it fails when missing or when it has
        // zero bytes although fileSize is above 0. A path with a scheme is passed on as is. The
        // MIME type always comes from the path string.
        boolean val;
        Uri uri = Uri.parse(path);

        if (uri.getScheme() == null){
            File file = new File(path);
            if (file.exists()){
                if (file.length() == 0 && fileSize > 0) {
                    val = false;
                } else {
                    val = true;
                    uri = Uri.fromFile(file);
                }
            } else {
                val = false;
            }
        } else {
            val = true;
        }

        if (val) {
            openUri(context, uri, AppUtils.getAppContext().getMimeType(path));
        }

        return val;
    }

    /** 对打开uri做分类处理 */
    public static void openUri(Context context, Uri uri, String mimeType) {
        // Chooses by substring of the MIME type, so "image/png" opens as an image. A null type
        // becomes "" and falls to openOtherFile.
        if (uri == null) {
            return;
        }

        if (mimeType == null) {
            mimeType = "";
        }

        if (mimeType.contains("image/")) {
            openImage(context, uri);
        } else if(mimeType.contains("audio/")) {
            openAudio(context, uri);
        } else if (mimeType.contains("video/")) {
            openVideo(context, uri);
        } else {
            openOtherFile(context, uri, mimeType);
        }
    }

    /** 打开uri为图片类型 */
    private static void openImage(Context context, Uri uri) {
        // Shows a chooser for image viewers; with no matching app a short toast replaces the
        // crash. The new-task flag allows a non-activity context.
        if (uri == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uri, "image/*");
        try {
            context.startActivity(Intent.createChooser(intent, context.getText(R.string.title_open_image)));
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_way_to_open_image, Toast.LENGTH_SHORT).show();
        }
    }

    /** 打开uri为音频类型 */
    private static void openAudio(Context context, Uri uri) {
        // Same as openImage but for audio, with audio titles and messages.
        if (uri == null){
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uri, "audio/*");
        try {
            context.startActivity(Intent.createChooser(intent,context.getText(R.string.title_open_audio)));
        } catch (android.content.ActivityNotFoundException e){
            Toast.makeText(context, R.string.no_way_to_open_audio, Toast.LENGTH_SHORT).show();
        }
    }

    /** 打开uri为视频类型 */
    private static void openVideo(Context context, Uri uri) {
        // Same as openImage but for video, with video titles and messages.
        if (uri == null){
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uri, "video/*");
        try {
            context.startActivity(Intent.createChooser(intent, context.getText(R.string.title_open_video)));
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_way_to_open_video, Toast.LENGTH_SHORT).show();
        }
    }

    /** 其他文件类型以系统默认分类方式打开 */
    private static void openOtherFile(Context context, Uri uri, String mimeType) {
        // Before launching, stores the file's last-modified time and path and sets the
        // outside-opened flag in AppSettings. The URI path is used as a file path, so for a
        // content URI these values describe that path string.
        if (uri == null) {
            return;
        }
        String fileName = uri.getPath();
        File file = new File(fileName);
        AppSettings.setModifyTime(context, file.lastModified());
        AppSettings.setFilePath(context, fileName);
        AppSettings.setOutsideOpened(context, true);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The exact MIME type is used here, unlike the wildcard types of the other three open
        // methods.
        intent.setDataAndType(uri, mimeType);
        try {
            context.startActivity(Intent.createChooser(intent, context.getText(R.string.title_open_file)));
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_way_to_open_file, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a webpage message for the WeChat SDK with title, description and a compressed
     * thumbnail, and sends it. isTimeline picks scene 1, otherwise scene 0.
     */
    public static void shareWebpageToWeChat(Context context, String title, String description, Bitmap bitmap, String url, boolean isTimeline) {
        // 发送消息到微信聊天平台
        com.tencent.mm.sdk.openapi.IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
        api.registerApp("YOUR_WECHAT_APP_ID");

        // 初始化一个WXWebpageObject，填写url
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;

        // 用 WXWebpageObject 对象初始化一个 WXMediaMessage 对象
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;
        msg.thumbData = DateUtil.compressBitmap(bitmap, true);

        //构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Transaction id is "webpage" followed by the current time in milliseconds.
        req.transaction = createRequestId("webpage");
        req.message = msg;
        req.scene = isTimeline ? 1 : 0;

        // 调用api接口发送数据到微信
        api.sendReq(req);
    }

    /**
     * Prefix plus current milliseconds; a null name gives the milliseconds alone.
     */
    private static String createRequestId(String name){
        return name == null ? String.valueOf(System.currentTimeMillis()) : name + System.currentTimeMillis();
    }

    /**
     * Returns a buffer of newLen bytes laid out as key prefix, then the encoded account id, then
     * data. newLen must be at least the sum of the three lengths or arraycopy throws; any extra
     * bytes at the end stay zero.
     */
    public static byte[] prependKeyHeader(byte[] data, int newLen) {
        byte[] outArray = new byte[newLen];
        byte[] headerBytes = getKeyPrefix().getBytes();
        byte[] accountBytes = DateUtil.encodeBytes(AppSettings.getAccountId(GKApplication.getInstance()));

        System.arraycopy(headerBytes, 0, outArray, 0, headerBytes.length);
        System.arraycopy(accountBytes, 0, outArray, headerBytes.length, accountBytes.length);
        System.arraycopy(data, 0, outArray, headerBytes.length + accountBytes.length, data.length);
        return outArray;
    }

    /**
     * Opens the main screen with the "is_login" extra and finishes the calling activity, so back
     * does not return to it.
     */
    public static void startMainActivity(Activity activity,boolean isLogin){
        Intent intent = new Intent(activity, MainViewActivity.class);
        intent.putExtra("is_login",isLogin);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Looks up the enterprise id for the mount, then builds the same text as buildInfoText.
     */
    public static String getInfoText(int mountId) {
        MountDataBaseManager mountDb = MountDataBaseManager.getInstance();
        int entId = mountDb.getEntIdByMountId(mountId);
        return buildInfoText(entId);
    }

    /**
     * Returns lines ending in "\n": enterprise name if set, then the member name, then the current
     * time. Organization 0 takes the member name from CloudApi, others from the enterprise record.
     * getEnt must return a non-null record, since it is read without a check.
     */
    public static String buildInfoText(int orgId) {
        MountDataBaseManager mountDb = MountDataBaseManager.getInstance();
        EnterpriseData ent = mountDb.getEnt(orgId);
        String infoText = "";
        if (!TextUtils.isEmpty(ent.getEntName())) {
            infoText += ent.getEntName() + "\n";
        }
        if (orgId == 0) {
            infoText += CloudApi.getInstance().getMemberName() + "\n";
        } else if (!TextUtils.isEmpty(ent.getMemberName())) {
            infoText += ent.getMemberName() + "\n";
        }

        String time = formatTimestamp(currentTime());
        infoText += time + "\n";
        return infoText;
    }

    public static String makeImageFileName(){
        long dateTaken = System.currentTimeMillis();
        Date date = new Date(dateTaken);
        SimpleDateFormat dateFormat = new SimpleDateFormat(AppUtils.getAppContext().getString(R.string.image_file_name_format));

        return dateFormat.format(date) + ".jpg";
    }

    /**
     * Shortens name around a case-insensitive literal keyword so the keyword stays visible. A name
     * that does not match returns unchanged, including one with more than 18 characters on either
     * side of the keyword. The output uses keyword as passed, not its spelling in name.
     */
    public static String ellipsizeName(String keyword, String name) {
        String result = name;
        // 关键字按字面匹配
        Pattern pattern = Pattern.compile("(?i)^((.{0,18})" + Pattern.quote(keyword) + "(.{0,18}))$");
        Matcher matcher = pattern.matcher(name);

        if (matcher.find()) {
            String text = matcher.group(1);
            String before = matcher.group(2);
            String after = matcher.group(3);

            int keywordLength = keyword.length();
            if (keywordLength <= 18) {
                // Before plus keyword over 18 keeps only the last 18 - keywordLength characters of
                // before; with a 3-character keyword and 17 characters before, start is 2 and the
                // result is "..." plus 15 characters plus the keyword, with after dropped.
                if ((before + keyword).length() > 18) {
                    int start = before.length() - (18 - keywordLength);
                    result = "..." + before.substring(start, before.length()) + keyword;
                } else if ((before + keyword).length() == 18) {
                    result = before + keyword;
                } else {
                    // Below 18 in total the whole match is kept when it fits in 18 or when before
                    // has at most 9 characters; otherwise only the last 9 characters of before are
                    // kept and after is kept whole.
                    if (text.length() <= 18) {
                        result = text;
                    } else {
                        if (before.length() <= 9) {
                            result = text;
                        } else {
                            int start = before.length() - 9;
                            result = "..." + before.substring(start, before.length()) + keyword + after;
                        }
                    }
                }
            } else {
                // A keyword longer than 18 characters is returned alone.
                result = keyword;
            }
        }

        return result;
    }

    /**
     * Builds the share Bundle (title, summary, target URL, image URL, app name, request type and
     * flag values) and hands it to the QQ SDK, which reports through listener.
     */
    public static void shareToQq(Activity activity, String name, String desc, String imageUrl, String url, com.tencent.tauth.IUiListener listener) {
        com.tencent.tauth.Tencent qqAuth = com.tencent.tauth.Tencent.createInstance("YOUR_QQ_APP_ID", activity);

        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", name);
        params.putString("summary", desc);
        params.putString("targetUrl", url);
        params.putString("imageUrl", imageUrl);
        params.putString("appName", activity.getString(R.string.goukuai_yunku));
        params.putInt("cflag", 2);

        qqAuth.shareToQQ(activity, params, listener);
    }

    /**
     * Moves the current time by day whole days, formats it, replaces everything after the first
     * space with "23:59", and parses it back. With format "yyyy-MM-dd HH:mm", a text ending "
     * 14:05" becomes one ending " 23:59". The format must have a space before its time part.
     */
    public static String getDayEndTime(int day, SimpleDateFormat format, boolean isMillis) {
        long absoluteTime = System.currentTimeMillis() + (day * 24 * 3600 * 1000L);
        String currentTime = format.format(new Date(absoluteTime));

        return parseTime(currentTime.replaceAll(currentTime.substring(currentTime.indexOf(" ") + 1), "23:59"), format, isMillis);
    }

    /**
     * Returns the parsed time in milliseconds, or the first 10 characters of that number for
     * seconds, which for a 13-digit value equals dividing by 1000. A parse failure gives "".
     */
    public static String parseTime(String dateString, SimpleDateFormat format, boolean isMillis) {
        String res = "";

        try {
            long timestamp = format.parse(dateString).getTime();
            res = isMillis ? String.valueOf(timestamp) : String.valueOf(timestamp).substring(0, 10);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Reads the text as a number of milliseconds or seconds; seconds are multiplied by 1000.
     * Non-numeric text throws NumberFormatException.
     */
    public static String formatTime(String timestamp, SimpleDateFormat format, boolean isMillis) {
        long millis = Long.valueOf(timestamp);

        return format.format(new Date(isMillis ? millis : millis * 1000));
    }

    /**
     * Result of openFileInBackground: onComplete receives the action that ran, onError a message.
     * Apart from the empty-hash case, both are called on the worker thread.
     */
    public interface TaskCallback {
        void onComplete(int action);

        void onError(String err);
    }

    /**
     * The name shown with a file's access level: the enterprise the library belongs to, or ""
     * for a personal library.
     */
    public static String getLevelName(int entId) {
        // Ids of 0 or below skip the lookup; a missing record also gives "".
        EnterpriseData ent = entId > 0 ? MountDataBaseManager.getInstance().getEnt(entId) : null;
        return ent == null ? "" : ent.getEntName();
    }
}
