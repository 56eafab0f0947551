/*
 * Shows a modal progress dialog while a cloud file downloads, then opens, sends or saves the file
 * depending on the action type. open goes straight to the dialog when the local copy is already
 * complete; otherwise it first asks DownloadNetworkHelper whether the download may proceed.
 * openDialog then builds the dialog and starts the download with a progress callback. Progress
 * reaches the main-thread handler as message 6. Download status arrives as broadcasts, which
 * handleStatus matches by file hash. A finished download posts message 7, which hands the file to
 * CloudHelper.openFileInBackground and dismisses the dialog when that call reports back. Showing
 * the dialog registers the broadcast receiver, and dismissing it unregisters the receiver and
 * resets the flags.
 */
package com.velvovik.cloud.helper2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.account.AppDialogs;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.activitys.FileListActivity;
import com.velvovik.cloud.broadcast.AppBroadcastReceiver;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.manager.BroadcastActions;
import com.velvovik.cloud.manager.DownloadManager;
import com.velvovik.cloud.manager.DownloadNetworkHelper;
import com.velvovik.cloud.manager.DownloadTask;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.Logger;
import com.velvovik.library.util.ToastUtils;

import java.lang.ref.WeakReference;

public class DownloadProgressDialog implements DialogInterface.OnDismissListener, DialogInterface.OnShowListener {

    /**
     * True from openDialog until dismiss. handleStatus drops broadcasts while it is false.
     */
    private boolean running;
    /**
     * Set by the first progress message so the bar is switched to determinate with max 100 only
     * once per dialog. It is reset on dismiss.
     */
    private boolean progressStarted;

    private ProgressBar progressBar;
    private TextView countText;
    private TextView statusText;

    private Dialog dialog;
    private FileData3 file;

    /**
     * The activity the current dialog belongs to. The handler, the receiver and the show and
     * dismiss guards all read it, and each openDialog call replaces it.
     */
    private Activity activity;
    private int actionType;//0: view, otherwise send; 5: add cellphone photo; 6: add to download
    /**
     * Set by the first status broadcast that falls to the default branch. Nothing in this class
     * clears it.
     */
    private boolean indeterminate = false;

    private AppBroadcastReceiver receiver;
    /**
     * The thread returned by openFileInBackground, kept so that dismissing the dialog can
     * interrupt it.
     */
    private Thread openThread;
    private String logTag = DownloadProgressDialog.class.getSimpleName();

    /**
     * Receives a percentage from the download side and only posts message 6, so the views are
     * touched on the main thread.
     */
    private DownloadTask.ProgressListener progressCallback = new DownloadTask.ProgressListener() {
        @Override
        public void onProgress(int progress) {
            Message msg = new Message();
            msg.what = 6;
            msg.arg1 = progress;
            uiHandler.sendMessage(msg);
        }
    };

    private final Handler uiHandler = new DialogHandler(this);

    /**
     * Runs on the main looper and reaches the dialog through a weak reference, returning early
     * once the dialog is gone. Messages 6 and 13 update the bar and the percentage text; message 7
     * starts opening the downloaded file.
     */
    private static class DialogHandler extends Handler {
        private final WeakReference<DownloadProgressDialog> owner;

        public DialogHandler(DownloadProgressDialog owner) {
            super(Looper.getMainLooper());
            this.owner = new WeakReference<DownloadProgressDialog>(owner);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            DownloadProgressDialog download = owner.get();
            if (download == null) {
                return;
            }

            switch (msg.what) {
                case 6:
                    if(!download.progressStarted) {
                        download.progressStarted = true;
                        download.progressBar.setIndeterminate(false);
                        download.progressBar.setMax(100);
                    }
                    download.progressBar.setProgress(msg.arg1);
                    download.countText.setText(msg.arg1 + " %");
                    break;
                // The callbacks go through runOnUiThread because they touch the dialog and show
                // toasts. On success only action types 5 and 6 get a toast. On error, types 5 and
                // 6 get their own failure text and every other type shows the message passed in.
                case 7:
                    download.openThread = CloudHelper.openFileInBackground(download.activity, new CloudHelper.TaskCallback() {
                        @Override
                        public void onComplete(int actionCode) {
                            download.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    download.dismissDialog(download.dialog);
                                    if (download.actionType == 5) {
                                        AppDialogs.sendToastRes(R.string.toast_add_cellphone_photo_success);
                                    } else if (download.actionType == 6) {
                                        AppDialogs.sendToastRes(R.string.toast_add_to_download_file_success);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(String message) {
                            download.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    download.dismissDialog(download.dialog);
                                    if (download.actionType == 5) {
                                        ToastUtils.showToastRes(R.string.toast_add_cellphone_photo_fail);
                                    } else if (download.actionType == 6) {
                                        ToastUtils.showToastRes(R.string.toast_add_to_download_file_fail);
                                    } else {
                                        ToastUtils.showToast(message);
                                    }
                                }
                            });
                        }
                    }, download.actionType, download.file);
                    break;
                // Unlike message 6, this sets the bar to determinate on every message and leaves
                // progressStarted untouched.
                case 13:
                    download.progressBar.setIndeterminate(false);
                    download.progressBar.setMax(100);
                    download.progressBar.setProgress(msg.arg1);
                    download.countText.setText(msg.arg1 + " %");
                    break;
            }
        }
    }

    protected DownloadProgressDialog() {}

    /**
     * Holder idiom: the single instance is created on the first getInstance call, so all callers
     * share one dialog state.
     */
    private static class SingletonHolder {
        private static final DownloadProgressDialog instance = new DownloadProgressDialog();
    }

    public static DownloadProgressDialog getInstance() {
        return SingletonHolder.instance;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        registerStatusReceiver(activity);
    }

    /**
     * Also called from the dismiss listener set in openDialog, which additionally interrupts
     * openThread.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        progressStarted = false;
        running = false;
        unregisterStatusReceiver(activity);
    }

    public void execute(Activity activity, FileData3 file, int type, int width) {
        open(activity, file, type, width);
    }

    public void sendFile(Activity activity, FileData3 file, int type, int width) {
        open(activity, file, type, width);
    }

    /**
     * If the file is already complete locally, no network check is made. When
     * DownloadNetworkHelper denies the download, nothing happens and no dialog appears.
     */
    public void open(final Activity activity, final FileData3 file, final int type, final int width) {

        if (CloudHelper.isFileComplete(file.getFilehash(), file.getFilesize())) {
            openDialog(activity, file, type, width);
        } else {
            DownloadNetworkHelper.getInstance().checkDownloadAllowed(activity, file.getFilesize(), new DownloadNetworkHelper.TransformCallback() {
                @Override
                public void onAllowed() {
                    openDialog(activity, file, type, width);
                }

                @Override
                public void onDenied() {

                }
            });
        }
    }

    /**
     * actionType and activity are written before showDialog because showDialog requires a non-null
     * activity and onShow registers the receiver with it. The negative button dismisses the dialog
     * and removes the download for this path and width.
     */
    private void openDialog(final Activity activity, final FileData3 file, final int type, final int width) {
        actionType = type;
        this.activity = activity;

        View customView = activity.getLayoutInflater().inflate(R.layout.dialog_progressbar, null);
        statusText = (TextView) customView.findViewById(R.id.dialog_status_tv);
        countText = (TextView) customView.findViewById(R.id.dialog_progress_bar_count_tv);
        progressBar = (ProgressBar) customView.findViewById(R.id.dialog_progress_pb);

        dialog = DialogBuilder.with(activity).setTitle(file.getFilename()).setCancelable(false)
                .setView(customView).setOnShowListener(this)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        DownloadProgressDialog.this.onDismiss(dialogInterface);
                        if (openThread != null) {
                            openThread.interrupt();
                        }
                    }
                })
                .setNegativeListener(new DialogBuilder.ButtonClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog) {
                        dialog.dismiss();
                        DownloadManager.getInstance().removeDownload(activity, file.getFullpath(), width);
                    }
                })
                .build();

        showDialog(dialog);

        running = true;
        this.file = file;

        statusText.setText(actionType == 0 ? R.string.opening : R.string.tip_is_downloading);

        // A complete local copy skips the download and posts message 7 at once. Otherwise the
        // download starts only when the network is available; if it isn't, a toast is shown and
        // the dialog stays open with its initial status.
        if (CloudHelper.isFileComplete(this.file.getFilehash(), this.file.getFilesize())) {
            progressBar.setIndeterminate(true);
            statusText.setText(actionType == 0 ? R.string.opening : R.string.sending);
            uiHandler.sendEmptyMessage(7);
        } else {
            if(DateUtil.isNetworkAvailable()) {
                String file_name = file.getDownloadName();
                // Runs before startDownload so the full path passed there is not empty, falling
                // back to the file name.
                ensureFileName(file);
                CloudHelper.startDownload(activity, file.getMountId(), file.getFullpath(), file.getFilehash(), file.getFilesize(), 0, file_name, width, progressCallback);
            }else{
                ToastUtils.showToastRes(R.string.tip_net_is_not_available);
            }
        }
    }

    /**
     * Ignores broadcasts while another activity owns the dialog, every broadcast after dismiss,
     * and rows of other files (column 7 holds the row's file hash). A missing "extra.id" queries
     * id -1.
     */
    private void handleStatus(Intent intent, Activity activity) {
        if (this.activity != null && this.activity != activity) {
            return;
        }
        if (!running) {
            return;
        }

        long id = intent.getLongExtra("extra.id", -1);
        Cursor c = DownloadManager.getInstance().queryById(id);

        // The status is read from column 5. The cursor is closed after the switch whether or not
        // the row matched.
        if (c.moveToFirst() && file.getFilehash().equals(c.getString(7))) {

            int status = c.getInt(5);
            switch (status) {
                case DownloadManager.STATUS_ERROR:
                case DownloadManager.STATUS_STOPPED:
                    dismissDialog(dialog);
                    // The column 22 text is shown when present; otherwise a generic download-error
                    // toast appears.
                    String errorMsg = c.getString(22);
                    if(TextUtils.isEmpty(errorMsg)){
                        ToastUtils.showToastRes(R.string.tip_download_occur_error);
                    }else{
                        ToastUtils.showToast(errorMsg);
                    }

                    break;
                case DownloadManager.STATUS_PENDING:
                    progressBar.setIndeterminate(true);
                    statusText.setText(R.string.connecting);
                    break;
                case DownloadManager.STATUS_FINISHED:
                    progressBar.setIndeterminate(true);
                    statusText.setText(actionType == 0 ? R.string.opening : R.string.sending);
                    countText.setVisibility(View.INVISIBLE);

                    // Any earlier pending message 7 is removed and a new one is posted after 100
                    // ms. As a result, several finished broadcasts arriving close together start
                    // only one open.
                    Message msg = new Message();
                    msg.obj = activity;
                    msg.what = 7;
                    uiHandler.removeMessages(7);
                    uiHandler.sendMessageDelayed(msg, 100);
                    break;
                default:
                    if (!indeterminate) {
                        indeterminate = true;
                        progressBar.setIndeterminate(false);
                    }
            }

        }
        c.close();
    }


    /**
     * A new receiver is created on each show and captures this activity. For a FileListActivity,
     * each broadcast also refreshes its download status. A registration failure is only logged.
     */
    private void registerStatusReceiver(final Activity activity) {
        if (activity == null) return;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastActions.ACTION_DOWNLOAD_CHANGED);
        receiver = new AppBroadcastReceiver() {
            @Override
            public void handleIntent(Intent intent) {
                super.handleIntent(intent);
                handleStatus(intent, activity);

                if(activity instanceof FileListActivity){
                    FileListActivity.refreshDownloadStatus();
                }
            }
        };
        try {
            activity.registerReceiver(receiver, intentFilter);
        } catch (IllegalArgumentException e) {
            Logger.error(logTag, "registerReceiver: " + e.getMessage());
        }
    }

    /**
     * Skips when no receiver was ever created. An IllegalArgumentException from unregistering is
     * logged rather than thrown.
     */
    private void unregisterStatusReceiver(final Activity activity) {
        if (activity == null || receiver == null) return;
        try {
            activity.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Logger.error(logTag, "unregisterReceiver: " + e.getMessage());
        }
    }

    /**
     * Shows the dialog only for a live activity and only when the dialog is not already showing.
     */
    private void showDialog(Dialog dialog) {
        if (dialog != null && activity != null && !activity.isFinishing() && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * When the activity is finishing, the dialog is not dismissed here, so onDismiss does not run
     * from this call.
     */
    private void dismissDialog(Dialog dialog) {
        if (dialog != null && activity != null && !activity.isFinishing()) {
            dialog.dismiss();
        }
    }

    private void ensureFileName(FileData3 file) {
        if (TextUtils.isEmpty(file.getFullpath())) {
            file.setFullpath(file.getFilename());
        }
    }
}
