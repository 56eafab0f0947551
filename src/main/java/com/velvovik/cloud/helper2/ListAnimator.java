/*
 * Polls transfer records for list rows and dialog-hosted previews and mirrors their progress in
 * each row's views. A caller registers a row view with the ids of its progress bar, status text
 * and optional retry view, which creates a SyncTask keyed by that view. startTask posts the task
 * after 500 ms. Each run reads the Task stored as the progress bar's tag and queries
 * DownloadManager for its record, then updates the views. It reposts itself every 500 ms until the
 * record finishes, fails or stops, or no record is found. On success or failure it also updates
 * the row's data in the adapter and the database.
 */
package com.velvovik.cloud.helper2;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.PermissionTable;
import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.account.FileTypeUtils;
import com.velvovik.cloud.data.DialogMessageData;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.data.IndexedTask;
import com.velvovik.cloud.data.KeyedTask;
import com.velvovik.cloud.data.Task;
import com.velvovik.cloud.data.Task.TaskType;
import com.velvovik.cloud.database.DownloadContract.TransferState;
import com.velvovik.cloud.manager.ChatDataBaseManager;
import com.velvovik.cloud.manager.DownloadManager;
import com.velvovik.cloud.manager.FileDatabaseManager;
import com.velvovik.library.AppUtils;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.Logger;
import com.velvovik.library.util.ToastUtils;

import java.util.HashMap;

public class ListAnimator {

    private BaseAdapter mAdapter;
    /**
     * run holds this lock for its whole query and update; setPaused writes mPaused under it.
     */
    private final Object mLock = new Object();
    private boolean mPaused;
    private Dialog mDialog;
    private Object mFileItem;

    /**
     * One SyncTask per row view; registering the same view again replaces its task.
     */
    private HashMap<View, SyncTask> mTasks = new HashMap<>();

    /**
     * Created on the constructing thread's Looper, so every poll runs on that thread.
     */
    private Handler mHandler = new Handler();


    /**
     * Form for CACHE_SINGLE_PREVIEW_FILE_WITH_DIALOG: success marks mFileItem synced, and both
     * success and failure dismiss mDialog. mAdapter stays null, so list task types need the other
     * constructor.
     */
    public ListAnimator(Dialog dialog, Object fileItem) {
        mDialog = dialog;
        mFileItem = fileItem;
    }

    /**
     * Form for list rows, whose data is fetched from the adapter by getPosition; mDialog stays
     * null here.
     */
    public ListAnimator(BaseAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * Child views are looked up once at registration, so the ids must exist in the given view.
     */
    public void registerTask(View view, int progressBarId, int tvId, int btnRetryId) {
        SyncTask task = new SyncTask(view, progressBarId, tvId, btnRetryId);
        mTasks.put(view, task);
    }

    public void startTask(View view) {
        // The view must have been registered first, since the task is used without a null check.
        SyncTask task = mTasks.get(view);
        if (!task.isRunning()) {
            // mRunning turns true only when run starts, not when it is posted.
            mHandler.postDelayed(task, 500);
        }
    }

    public void stopTask(View view) {
        // Unregistered views are ignored here, unlike in startTask.
        SyncTask task = mTasks.get(view);
        if (task != null) {
            if (task.isRunning()) {
                task.stop();
            }
        }
    }

    /**
     * register and bindProgressViews both just call registerTask, and start and stop just call
     * startTask and stopTask.
     */
    public void register(View view, int progressBarId, int tvId, int btnRetryId) {
        registerTask(view, progressBarId, tvId, btnRetryId);
    }

    public void bindProgressViews(View view, int progressBarId, int tvId, int btnRetryId) {
        registerTask(view, progressBarId, tvId, btnRetryId);
    }

    public void start(View view) {
        startTask(view);
    }

    public void stop(View view) {
        stopTask(view);
    }

    public void setPaused(boolean paused) {
        synchronized (mLock) {
            // Becoming unpaused wakes every thread waiting on mLock.
            mPaused = paused;

            if (!mPaused) {
                mLock.notifyAll();
            }
        }
    }

    /**
     * Holds one row's views; mRunning is set by run and cleared by stop, while mDone decides
     * whether run reposts itself.
     */
    public class SyncTask implements Runnable {

        private boolean mRunning = false;
        private boolean mDone;
        private ProgressBar mProgressBar;
        private TextView mStatusView;
        private View mItemView;
        private View mExtraView;


        public SyncTask(View view, int progressBarId, int tvId, int btnRetryId) {
            mItemView = view;
            mProgressBar = (ProgressBar) view.findViewById(progressBarId);
            mStatusView = (TextView) view.findViewById(tvId);
            // A retry id of 0 means the row has no retry view, and showError then skips it.
            if (btnRetryId != 0) {
                mExtraView = view.findViewById(btnRetryId);
            }
        }

        /**
         * The row view's tag is taken as its adapter position; a missing view or tag gives -1. A
         * tag of 4 makes getItem read item 4.
         */
        public int getPosition() {
            if (mItemView == null) {
                return -1;
            }
            if (mItemView.getTag() == null) {
                return -1;
            }
            int index = -1;
            try {
                index = (int) mItemView.getTag();
            } catch (NumberFormatException e) {
            }
            return index;
        }

        // Polls the transfer record of the task every 500 ms and updates the item's views
        @Override
        public void run() {
            synchronized (mLock) {
                mRunning = true;
                mDone = false;

                // The task's type picks the query. Cache and preview tasks query by label and
                // index, list uploads also pass the value, and message uploads pass key and value.
                // Any other type leaves c null, which ends polling.
                Task task = (Task) mProgressBar.getTag();
                Cursor c = null;
                if (task.getType().equals(TaskType.CACHE_FILE_LIST)) {
                    IndexedTask t = (IndexedTask) task;
                    c = DownloadManager.getInstance().queryCacheTask(AppUtils.getContext(), t.getLabel(), t.getIndex());
                } else if (task.getType().equals(TaskType.UPLOAD_FILE_LIST)) {
                    IndexedTask t = (IndexedTask) task;
                    c = DownloadManager.getInstance().queryUploadTask(AppUtils.getContext(), t.getLabel(), t.getIndex(), task.getValue());
                } else if (task.getType().equals(TaskType.UPLOAD_DIALOG_MESSAGE)) {
                    KeyedTask t = (KeyedTask) task;
                    c = DownloadManager.getInstance().queryMessageUploadTask(GKApplication.getInstance(), t.getKey(), task.getValue());
                } else if (task.getType().equals(TaskType.CACHE_SINGLE_PREVIEW_FILE_WITH_DIALOG)) {
                    IndexedTask t = (IndexedTask) task;
                    c = DownloadManager.getInstance().queryCacheTask(AppUtils.getContext(), t.getLabel(), t.getIndex());
                }

                if (c == null) {
                    mDone = true;
                } else {
                    if (c.getCount() > 0) {
                        // Only the first row of the cursor is read.
                        if (c.moveToNext()) {
                            int status = c.getInt(5);
                            long total = c.getLong(9);
                            long current = c.getLong(8);
                            if (status == DownloadManager.STATUS_FINISHED) {
                                handleSuccess(task);
                                stop();
                            } else if (status == DownloadManager.STATUS_ERROR) {
                                int position = getPosition();
                                // Failure ends polling before the error is shown and the item's
                                // state is changed.
                                stop();
                                showError(task.getType());
                                // A message upload that has a message id gets flag 3 on both the
                                // adapter item and the database record. A list upload is marked
                                // UPLOADING_ERROR in both places.
                                if (task.getType().equals(TaskType.UPLOAD_DIALOG_MESSAGE)) {
                                    String messageId = c.getString(23);
                                    if (!TextUtils.isEmpty(messageId)) {
                                        DialogMessageData data = (DialogMessageData) mAdapter.getItem(position);
                                        if (data != null) {
                                            long dialogId = c.getLong(21);
                                            data.setFlags(3);
                                            ChatDataBaseManager.getInstance().updateMessageStat(messageId, dialogId, 3);
                                        }
                                    }
                                } else if (task.getType().equals(TaskType.UPLOAD_FILE_LIST)) {
                                    FileData3 data = (FileData3) mAdapter.getItem(position);
                                    if (data != null) {
                                        int orgId = c.getInt(11);
                                        String path = c.getString(12);
                                        data.setTransferState(TransferState.UPLOADING_ERROR.ordinal());
                                        FileDatabaseManager.getInstance().updateStatus(orgId, path, TransferState.UPLOADING_ERROR);
                                    }
                                }
                            } else if (status == DownloadManager.STATUS_RUNNING) {
                                // The float division keeps the fraction, where integer division
                                // would give 0 until the transfer is complete: 300 of 1200 gives
                                // 25.
                                int progress = (int) (((float) current / total) * 100);
                                updateProgress(progress, task);
                            } else if (status == DownloadManager.STATUS_STOPPED) {
                                // A stopped record ends polling; markSynced acts only on list
                                // cache tasks.
                                markSynced(task);
                                stop();
                            } else {
                                // Any other status shows an indeterminate bar, with the status
                                // text visible only for the preview type.
                                mProgressBar.setIndeterminate(true);
                                if (mStatusView != null) {
                                    if (task.getType().equals(TaskType.CACHE_SINGLE_PREVIEW_FILE_WITH_DIALOG)) {
                                        mStatusView.setVisibility(View.VISIBLE);
                                    } else {
                                        mStatusView.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    } else {
                        mDone = true;
                    }
                    // The cursor is closed on every non-null path before the lock is released.
                    c.close();
                }
            }

            // Reposting happens outside the lock, and stop sets mDone, so a finished, failed or
            // stopped record is not polled again.
            if (!mDone) {
                mHandler.postDelayed(this, 500);
            }
        }

        /**
         * Removing callbacks cancels any pending post; mDone also stops a run that is still in
         * progress from reposting.
         */
        public void stop() {
            Logger.e("ProgressSyncManager", "stop");
            mRunning = false;
            mHandler.removeCallbacks(this);
            mDone = true;
        }

        public boolean isRunning() {
            return mRunning;
        }

        /**
         * List uploads show upload_failed and list caches keep the cache-failed text. The preview
         * type dismisses the dialog, shows a toast and returns without touching the row views.
         * Message uploads show the fail icon, and every other type sets resId to 0.
         */
        private void showError(TaskType taskType) {
            int resId = R.string.yk_file_list_item_cache_failed;
            if (taskType.equals(TaskType.UPLOAD_FILE_LIST)) {
                resId = R.string.upload_failed;
            } else if (!taskType.equals(TaskType.CACHE_FILE_LIST)) {
                if (taskType.equals(TaskType.CACHE_SINGLE_PREVIEW_FILE_WITH_DIALOG)) {
                    mDialog.dismiss();
                    ToastUtils.showToast(R.string.yk_file_list_item_cache_failed);
                    return;
                }
                if (taskType.equals(TaskType.UPLOAD_DIALOG_MESSAGE)) {
                    mItemView.findViewById(R.id.dialog_message_normal_item_fail_iv).setVisibility(View.VISIBLE);
                }
                resId = 0;
            }

            mProgressBar.setIndeterminate(false);
            mProgressBar.setVisibility(View.GONE);
            if (mStatusView != null) {
                mStatusView.setVisibility(View.VISIBLE);
                mStatusView.setText(resId);
                mStatusView.setCompoundDrawablesWithIntrinsicBounds(null, null, GKApplication.getInstance().getResources().getDrawable(R.drawable.signup_error), null);
            }
            if (mExtraView != null) {
                mExtraView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Makes the bar determinate and visible on each poll; the status text is shown only for
         * the preview type.
         */
        private void updateProgress(int progress, Task task) {
            mProgressBar.setIndeterminate(false);
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.setProgress(progress);
            if (mStatusView != null) {
                if (task.getType().equals(TaskType.CACHE_SINGLE_PREVIEW_FILE_WITH_DIALOG)) {
                    mStatusView.setVisibility(View.VISIBLE);
                } else {
                    mStatusView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Acts only on list cache tasks. It marks the file synced and sets the mount's cache type
         * to 2 for known file types, using PermissionTable.mappedValues.get(0) otherwise. It then
         * announces the file at its local path, built from hash and name, and redraws the list.
         */
        private void markSynced(Task task) {
            if (task.getType().equals(TaskType.CACHE_FILE_LIST)) {
                int position = getPosition();
                FileData3 fileData = (FileData3) mAdapter.getItem(position);
                if (fileData != null) {
                    String savedPath = CloudHelper.getLocalPath(fileData.getFileHash(), fileData.getFileName());
                    FileDatabaseManager.getInstance().setFileStatus(fileData, TransferState.SYNCED);
                    boolean isKownType = FileTypeUtils.isKnownType(fileData.getFileName());
                    DownloadManager.getInstance().updateCacheType(GKApplication.getInstance(), fileData.getMountId(), isKownType ? 2 : PermissionTable.mappedValues.get(0));
                    DateUtil.notifyFileCached(savedPath);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * List caches are marked synced in the database. List uploads take the remote hash of the
         * database record at the same path and mount, when one is found. Message uploads get flag
         * 5. The preview type uses mFileItem instead of an adapter row and closes the dialog with
         * a success toast.
         */
        private void handleSuccess(Task task) {
            if (task.getType().equals(TaskType.CACHE_FILE_LIST)) {
                int position = getPosition();
                FileData3 fileData = (FileData3) mAdapter.getItem(position);
                if (fileData != null) {
                    FileDatabaseManager.getInstance().setFileStatus(fileData, TransferState.SYNCED);
                    mAdapter.notifyDataSetChanged();
                }
            } else if (task.getType().equals(TaskType.UPLOAD_FILE_LIST)) {
                int position = getPosition();
                FileData3 fileData = (FileData3) mAdapter.getItem(position);
                if (fileData != null) {
                    FileData3 uploadedFile = FileDatabaseManager.getInstance().getFileByPath(fileData.getFullPath(), fileData.getMountId());
                    fileData.setTransferState(TransferState.SYNCED.ordinal());
                    if (uploadedFile != null) {
                        fileData.setFileHash(uploadedFile.getRemoteHash());
                    }
                    mAdapter.notifyDataSetChanged();
                }
            } else if (task.getType().equals(TaskType.UPLOAD_DIALOG_MESSAGE)) {
                int position = getPosition();
                DialogMessageData data = (DialogMessageData) mAdapter.getItem(position);
                if (data != null) {
                    data.setFlags(5);
                }
                mAdapter.notifyDataSetChanged();
            } else if (task.getType().equals(TaskType.CACHE_SINGLE_PREVIEW_FILE_WITH_DIALOG)) {
                FileData3 file = (FileData3) mFileItem;
                if (file != null) {
                    FileDatabaseManager.getInstance().setFileStatus(file, TransferState.SYNCED);
                    mDialog.dismiss();
                    ToastUtils.showToast(R.string.cache_success_toast);
                }
            }
        }

    }

}
