/*
 * Queues local files for upload into one library folder on a background AsyncTask. start and
 * upload both go through run, which keeps the non-directory files of the list, shows a progress
 * indicator, registers each file with FileDatabaseManager and then asks it to begin uploading. The
 * result step refreshes file lists by broadcast and warns when some files failed. For upload, it
 * also closes the calling activity with RESULT_OK.
 */
package com.velvovik.cloud.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.FileData;
import com.velvovik.library.util.Logger;
import com.velvovik.library.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Adds local files to a library folder's upload list and starts the uploads in the background.
 * start() takes every file of the list; upload() takes the selected ones and closes the screen
 * that chose them when done.
 */
public class FileUploader<T extends FileData> {
    /**
     * Held by reference and only read when run starts, so changes made to the list before that
     * call are picked up.
     */
    private final ArrayList<T> files;
    private final Context context;
    /**
     * Holds only the task of the most recent run, so cancel() never reaches an earlier one.
     */
    private AsyncTask<Void, Void, Integer> task;

    public FileUploader(ArrayList<T> files, Context context) {
        this.files = files;
        this.context = context;
    }

    /**
     * @param compress upload a compressed copy of pictures instead of the original
     * @param path     the target folder, "" for the library root or ending with "/"
     */
    public void start(boolean compress, String path, int mountId) {
        run(compress, path, mountId, false);
    }

    public void upload(boolean compress, String path, int mountId) {
        run(compress, path, mountId, true);
    }

    public void cancel() {
        if (task != null) {
            task.cancel(true);
        }
    }

    private void run(final boolean compress, final String path, final int mountId, final boolean selectedOnly) {
        // Directories are always skipped. Example: two folders and three files, one of them
        // selected, give three entries for start and one for upload.
        final ArrayList<T> list = new ArrayList<>();
        for (T file : files) {
            if (!file.isDir() && (!selectedOnly || file.isSelected())) {
                list.add(file);
            }
        }
        // With nothing to send there is no progress indicator and no task, and the screen stays
        // open.
        if (list.isEmpty()) {
            return;
        }
        // Shown before the task starts and dismissed in both onPostExecute and onCancelled, so
        // every path that starts a task hides it again.
        ToastUtils.showProgress(context, context.getString(R.string.tip_is_preparing_for_uploading), null);
        task = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                int added = 0;
                for (T file : list) {
                    // Checked before each file, so a cancel stops at the next file; files already
                    // registered stay registered.
                    if (isCancelled()) {
                        break;
                    }
                    File local = new File(file.getPath());
                    // A null path is sent as "", which the start javadoc names as the library
                    // root.
                    boolean result = FileDatabaseManager.getInstance().addUploadFileWithPreview(context,
                            Uri.fromFile(local), mountId, path == null ? "" : path, false, local.lastModified(),
                            file.getFilename(), compress);
                    if (result) {
                        added++;
                    } else {
                        Logger.e("FileUploader", "not added: " + local.getPath());
                    }
                }
                // Uploading is kicked off once, after the whole batch is registered. It is skipped
                // when nothing was added or the task was cancelled.
                if (added > 0 && !isCancelled()) {
                    FileDatabaseManager.getInstance().addUploadingFiles();
                }
                return added;
            }

            @Override
            protected void onPostExecute(Integer added) {
                ToastUtils.dismissProgress(context);
                context.sendBroadcast(new Intent(BroadcastActions.ACTION_FILE_LIST_CHANGED));
                // Counts against the filtered list: 3 files with 2 added shows the failure toast,
                // yet the activity still closes.
                if (added < list.size()) {
                    ToastUtils.showToast(R.string.tip_upload_exception);
                }
                if (selectedOnly && context instanceof Activity) {
                    ((Activity) context).setResult(Activity.RESULT_OK);
                    ((Activity) context).finish();
                }
            }

            @Override
            protected void onCancelled(Integer added) {
                ToastUtils.dismissProgress(context);
            }
        };
        task.execute();
    }
}
