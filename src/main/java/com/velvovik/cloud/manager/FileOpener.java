/*
 * Opens cloud files for preview or starts their download, each time after PermissionHelper grants
 * permission. openFile and openFileWithDialog go straight to openPreview when the file is cached
 * locally. Otherwise they go there only after DownloadNetworkHelper allows a download of that
 * size. openPreview picks a PreviewActivity mode from the file type, or else the download dialog
 * or a toast. cacheFile, cacheFiles and the three-argument open start background downloads through
 * downloadAndOpen and CloudHelper.startDownload. cacheFiles runs them in an AsyncTask and reports
 * through OpenCallback.
 */
package com.velvovik.cloud.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.PermissionTable;
import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.account.FileTypeUtils;
import com.velvovik.cloud.activitys.PreviewActivity;
import com.velvovik.cloud.data.DialogMessageData;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.database.DownloadContract;
import com.velvovik.cloud.helper2.DownloadProgressDialog;
import com.velvovik.library.callback.PermissionCallback;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;

public class FileOpener {
    private FileOpener() {
    }

    public static FileOpener getInstance() {
        return FileOpenerHolder.INSTANCE;
    }

    /**
     * The local-cache check uses server path, size and name together. A copy that fails it goes
     * through the network check first.
     */
    public void openFile(final Activity activity, final FileData3 fileData, final boolean isReadOnly, final int from, final int previewType, final boolean detail) {
        PermissionHelper.getInstance().checkPermission(activity, new PermissionCallback() {
            @Override
            public void onGranted() {
                if (CloudHelper.isFileCached(fileData.getServerPath(), fileData.getFileSize(), fileData.getFileName())) {
                    openPreview(activity, fileData, isReadOnly, from, previewType, detail, null);
                } else {
                    DownloadNetworkHelper.getInstance().checkDownloadAllowed(activity, fileData.getFileSize(), new DownloadNetworkHelper.TransformCallback() {
                        @Override
                        public void onAllowed() {
                            openPreview(activity, fileData, isReadOnly, from, previewType, detail, null);
                        }

                        // A refused download is dropped silently, and no preview opens.
                        @Override
                        public void onDenied() {
                        }
                    });
                }
            }
        });
    }

    /**
     * Same flow as openFile, but detail is always false and the dialog message is passed on for
     * previews of type 1.
     */
    public void openFileWithDialog(final Activity activity, final FileData3 fileData, final boolean isReadOnly, final int from, final int previewType, final DialogMessageData dialogMessageData) {
        PermissionHelper.getInstance().checkPermission(activity, new PermissionCallback() {
            @Override
            public void onGranted() {
                if (CloudHelper.isFileCached(fileData.getServerPath(), fileData.getFileSize(), fileData.getFileName())) {
                    openPreview(activity, fileData, isReadOnly, from, previewType, false, dialogMessageData);
                } else {
                    DownloadNetworkHelper.getInstance().checkDownloadAllowed(activity, fileData.getFileSize(), new DownloadNetworkHelper.TransformCallback() {
                        @Override
                        public void onAllowed() {
                            openPreview(activity, fileData, isReadOnly, from, previewType, false, dialogMessageData);
                        }

                        @Override
                        public void onDenied() {

                        }
                    });
                }
            }
        });
    }

    /**
     * The type checks run in order, so a name that isKnownType accepts never reaches the design,
     * video or text checks. Every preview starts PreviewActivity with request code 1204, and its
     * result comes back to the activity under that code.
     */
    private void openPreview(Activity activity, FileData3 fileData, boolean isReadOnly, int from, int previewType, boolean detail, DialogMessageData dialogMessageData) {

        Intent intent;
        if (FileTypeUtils.isKnownType(fileData.getFileName())) {
            intent = new Intent(activity, PreviewActivity.class);
            intent.putExtra("filedata", fileData);
            intent.putExtra("file_read", isReadOnly);
            intent.putExtra("preview_type", previewType);
            intent.putExtra("preview_file_type", "doc");
            intent.putExtra("file_detail", detail);
            if (previewType == 1) {
                intent.putExtra("dialog_message_data", dialogMessageData);
            }
            activity.startActivityForResult(intent, 1204);
        } else if (FileTypeUtils.isDesignFile(fileData.getFileName())) {
            // Design files open as images. No dialog message is attached for from 1, only for from
            // 2 with previewType 1.
            intent = new Intent(activity, PreviewActivity.class);
            intent.putExtra("file_read", isReadOnly);
            // Design files open only when from is 1 or 2. Any other value falls through and
            // nothing happens.
            if (from == 1) {
                // From 1 opens gallery mode 1 with the local path and mount id added.
                intent.putExtra("localFilePath", fileData.getLocalPath());
                intent.putExtra("gallery_mode", 1);
                intent.putExtra("mount_id", fileData.getMountId());
                intent.putExtra("filedata", fileData);
                intent.putExtra("preview_type", previewType);
                intent.putExtra("preview_file_type", "image");
                intent.putExtra("file_detail", detail);
                activity.startActivityForResult(intent, 1204);
            } else if (from == 2) {
                // From 2 opens gallery mode 0 without a local path or mount id.
                intent.putExtra("gallery_mode", 0);
                intent.putExtra("filedata", fileData);
                intent.putExtra("preview_type", previewType);
                intent.putExtra("file_detail", detail);
                intent.putExtra("preview_file_type", "image");
                if (previewType == 1) {
                    intent.putExtra("dialog_message_data", dialogMessageData);
                }
                activity.startActivityForResult(intent, 1204);
            }
        } else if (FileTypeUtils.isVideoFile(fileData.getFileName())) {
            // Video files open in the video preview, with the dialog message added only when
            // previewType is 1.
            intent = new Intent(activity, PreviewActivity.class);
            intent.putExtra("filedata", fileData);
            intent.putExtra("file_read", isReadOnly);
            intent.putExtra("preview_type", previewType);
            intent.putExtra("preview_file_type", "video");
            intent.putExtra("file_detail", detail);
            if (previewType == 1) {
                intent.putExtra("dialog_message_data", dialogMessageData);
            }
            activity.startActivityForResult(intent, 1204);
        } else if (FileTypeUtils.isTextFile(fileData.getFileName())) {
            intent = new Intent(activity, PreviewActivity.class);
            intent.putExtra("filedata", fileData);
            intent.putExtra("file_read", isReadOnly);
            intent.putExtra("preview_type", previewType);
            // A note file is a text file that opens in the note preview with editing turned on.
            // Other text files use the plain txt preview.
            if (FileTypeUtils.isNoteFile(fileData.getFileName())) {
                intent.putExtra("preview_file_type", "gknote");
                intent.putExtra("gknote_edit", true);
            } else {
                intent.putExtra("preview_file_type", "txt");
            }
            intent.putExtra("file_detail", detail);
            if (previewType == 1) {
                intent.putExtra("dialog_message_data", dialogMessageData);
            }
            activity.startActivityForResult(intent, 1204);
        } else if (detail) {
            // With detail set, a file of no previewable type still opens the detail screen as
            // "other", and no dialog message is passed.
            intent = new Intent(activity, PreviewActivity.class);
            intent.putExtra("filedata", fileData);
            intent.putExtra("file_read", isReadOnly);
            intent.putExtra("preview_type", previewType);
            intent.putExtra("preview_file_type", "other");
            intent.putExtra("file_detail", detail);
            activity.startActivityForResult(intent, 1204);
        } else {
            // Reached for a name of no previewable type when detail is false. A read-only file
            // goes to the download dialog with mode 0 and the value mapped from previewType.
            // Otherwise a toast says it cannot be previewed.
            if (isReadOnly || FileTypeUtils.isKnownType(fileData.getFileName()) || FileTypeUtils.isTextFile(fileData.getFileName())) {
                DownloadProgressDialog.getInstance().open(activity, fileData, 0, PermissionTable.mappedValues.get(previewType));
            } else {
                ToastUtils.showToast(R.string.unsupported_to_preview);
            }
        }
    }

    /**
     * Opens a file received in a dialog; the dialog owner does not change how it opens.
     */
    public void open(Activity activity, FileData3 fileData, boolean isReadOnly, int from, int previewType, String ownerId) {
        // ownerId is ignored, and detail is always false.
        openFile(activity, fileData, isReadOnly, from, previewType, false);
    }

    /**
     * Downloads the file with the given resource value, then opens it.
     */
    public void open(Activity activity, FileData3 fileData, int openType) {
        downloadAndOpen(activity, fileData, openType);
    }

    /**
     * Downloads the file to the phone.
     */
    public void save(FileData3 fileData, Activity activity) {
        // Mode 6 with the value mapped from 0 runs through the download dialog, not through
        // openPreview.
        DownloadProgressDialog.getInstance().execute(activity, fileData, 6, PermissionTable.mappedValues.get(0));
    }

    public void cacheFile(Context context, FileData3 fileData3) {
        // The file is marked CACHING in the database before any permission check or download, so
        // the state is set even if permission is then refused.
        FileDatabaseManager.getInstance().setFileStatus(fileData3, DownloadContract.TransferState.CACHING);
        downloadAndOpen(context, fileData3, PermissionTable.mappedValues.get(0));
    }

    /**
     * The transfer value passed to startDownload is 2 for any known type, whatever downRes says.
     * Only other files keep downRes, for example the value mapped from 0 that cacheFile passes.
     */
    private void downloadAndOpen(final Context context, final FileData3 fileData3, final int downRes) {
        PermissionHelper.getInstance().checkPermission(context, new PermissionCallback() {
            @Override
            public void onGranted() {
                // The hash is read before ensureTitle runs, which changes only the local path.
                String filehash = fileData3.getFileHash();
                // An empty local path is replaced by the file name, and this changes the passed
                // object itself.
                ensureTitle(fileData3);
                boolean known = FileTypeUtils.isKnownType(fileData3.getFileName());
                CloudHelper.startDownload(context, fileData3.getMountId(), fileData3.getFullpath(), fileData3.getServerPath(), fileData3.getFileSize(),
                        0, filehash, known ? 2 : downRes, null);
            }
        });
    }

    /**
     * Permission is checked once here, and each cacheFile inside the task runs its own check again
     * through downloadAndOpen.
     */
    public void cacheFiles(final Context context, final ArrayList<FileData3> fileDatas, final OpenCallback callback) {
        PermissionHelper.getInstance().checkPermission(context, new PermissionCallback() {
            @Override
            public void onGranted() {
                AsyncTask<Void, Void, Void> openTask = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        // An empty list pauses nothing and starts no download, yet onReady still
                        // fires.
                        if (fileDatas.size() > 0) {
                            // Running uploads are paused before the downloads start.
                            if (GKApplication.getInstance().hasUploadTasks()) {
                                GKApplication.getInstance().pauseUploadTasks();
                            }
                            for (FileData3 fileData3 : fileDatas) {
                                cacheFile(context, fileData3);
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        // onPostExecute runs on the main thread once every cacheFile call has
                        // returned. Those calls only start the downloads, so onReady does not mean
                        // the files are on disk.
                        callback.onReady();
                    }
                }.execute();

                // The callback gets the task right after execute, so the caller can hold on to it,
                // for example to cancel it, while it runs.
                callback.onTaskStarted(openTask);
            }
        });

    }

    /**
     * Fills an empty local path with the bare file name, changing the passed object itself.
     */
    private void ensureTitle(FileData3 fileData) {
        if (TextUtils.isEmpty(fileData.getLocalPath())) {
            fileData.setLocalPath(fileData.getFileName());
        }
    }

    /**
     * onTaskStarted fires first with the running task, then onReady once the cacheFiles loop is
     * done.
     */
    public interface OpenCallback {
        void onReady();

        void onTaskStarted(AsyncTask task);
    }

    private static class FileOpenerHolder {
        private static final FileOpener INSTANCE = new FileOpener();
    }
}
