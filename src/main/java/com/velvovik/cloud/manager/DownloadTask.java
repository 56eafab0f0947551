/*
 * Runs one download as a network task. It resolves source URLs by shareType, streams the response
 * into a per-hash temp file, and moves that file to the task's target name when the stream ends.
 * Progress is written to the content-provider row for taskId and reported to a ProgressListener as
 * a percentage. notifyFinished, notifyError and notifyPending update DownloadManager and send
 * broadcasts according to priority. A non-empty temp file is resumed with an HTTP Range request.
 * Reading honours the cancel flag and the pause lock inherited from BaseNetTask, and a partial
 * wake lock keeps the CPU running during the transfer.
 */
package com.velvovik.cloud.manager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.text.TextUtils;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.database.DownloadContract;
import com.velvovik.cloud.crypto.FileMover;
import com.velvovik.library.AppUtils;
import com.velvovik.library.net.BaseNetTask;
import com.velvovik.library.net.HttpClientProvider;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DownloadTask extends BaseNetTask {
    private DownloadTask2 mInfo;
    private Context mContext;
    public ProgressListener mListener;
    /**
     * Holds the last percentage sent to the listener, so each integer percent is reported once.
     */
    private int lastProgress = 0;

    public DownloadTask(Context context, DownloadTask2 info, ProgressListener listener) {
        this.mContext = context;
        this.mInfo = info;
        this.mListener = listener;

        Logger.debug("NetThread", "mInfo is:" + mInfo.toString());
    }

    @Override
    public void run() {
        // An empty target name fails the task before any URL is fetched, since the finished file
        // is moved to that name.
        if (TextUtils.isEmpty(mInfo.fileName)) {
            notifyError();
        } else {
            startDownload();
        }
    }

    private void startDownload() {
        // shareType 1 and 0 obtain URLs synchronously from CloudApi, while 2 resolves a preview
        // URL and downloads from the fetcher's callback. Any other shareType does nothing and
        // leaves the task's state unchanged.
        if (mInfo.shareType == 1) {
            download(CloudApi.getInstance().fetchDownloadUrls(mInfo.mountId, mInfo.fileHash));
        } else if (mInfo.shareType == 0) {
            download(CloudApi.getInstance().openFile(mInfo.mountId, mInfo.uri, mInfo.hid));
        } else if (mInfo.shareType == 2) {
            PreviewFetcher previewFetcher = new PreviewFetcher(
                    mInfo.title,
                    mInfo.fileHash,
                    mInfo.mountId);

            previewFetcher.fetch(new PreviewFetcher.FetchCallback() {
                @Override
                public boolean shouldContinue() {
                    // Always true, so this task never abandons the preview fetch.
                    return true;
                }

                @Override
                public void onUrl(String url) {
                    download(new String[]{url});
                }

                @Override
                public void onError(String error) {
                    // On preview failure the task is marked failed, the PDF cache for this hash is
                    // removed, and the fetcher's message is stored in error_description.
                    notifyError();
                    DateUtil.deleteFile(AppSettings.getPdfCacheDir(mInfo.fileHash));
                    updateErrorDescription(error);
                }
            });
        }
    }

    private void updateErrorDescription(String errorDescription) {
        // Appending taskId to the NetInfo content URI targets this task's single row; download
        // writes every status update to the same URI.
        Uri uri = Uri.parse(DownloadContract.NetInfo.contentUri + "/" + mInfo.taskId);
        ContentValues values = new ContentValues();
        values.put("error_description", errorDescription);

        AppUtils.getAppContext().getContentResolver().update(uri, values, null, null);
    }

    private void download(String[] urls) {
        PowerManager.WakeLock wakeLock = null;
        FileOutputStream local = null;
        // Data goes to a per-hash temp path and is moved to mInfo.fileName only after the stream
        // ends, so a partial file never sits at the final name.
        String pathName = AppSettings.getTempCacheDir(mInfo.fileHash);
        File pathFile = new File(pathName);

        try {
            byte[] buffer = new byte[1024];
            Uri updateUri = Uri.parse(DownloadContract.NetInfo.contentUri + "/" + mInfo.taskId);

            /* cpu 一直自旋 不受息屏影响*/
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            // The lock is acquired before any network I/O and released in finally, on every exit
            // path including the early returns.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NetThread");
            wakeLock.acquire();

            long current = 0l;
            boolean isRangeMode = false;
            // There are three starting states. With no temp file, one is created and the whole
            // file is downloaded. A non-empty file is appended to, asking only for the missing
            // tail. An existing empty file is handled below.
            if (!pathFile.exists()) {
                pathFile.createNewFile();
                local = null;
            } else {
                current = pathFile.length();
                if (current > 0) {
                    local = new FileOutputStream(pathFile, true);
                    isRangeMode = true;
                } else {
                    // An existing empty temp file with totalBytes 0 counts as a finished zero-byte
                    // download, and no request is made. With a non-zero total the code falls
                    // through and downloads from offset 0.
                    if (mInfo.totalBytes == 0) {
                        ContentValues updateValues = new ContentValues();
                        updateValues.put("current", 0l);
                        updateValues.put("lastmodify", System.currentTimeMillis());
                        updateValues.put("total", 0l);
                        updateValues.put("status", DownloadManager.STATUS_FINISHED);
                        mContext.getContentResolver().update(updateUri, updateValues, null, null);
                        notifyFinished();
                        pathFile.createNewFile();
                        return;
                    }
                }
            }

            // This check runs after the temp-file setup, so a zero-byte task finishes even without
            // URLs. Otherwise the temp file is deleted and the task fails.
            if (urls == null || urls.length <= 0) {
                notifyError();
                pathFile.delete();
                return;
            }

            long lastTime = 0l;
            long lastSize = current;
            // URLs are tried in order. A request failure, an error status or a cancelled read
            // moves on to the next URL, while end of stream returns from the method.
            for (String url : urls) {
                // For an untrusted URL a connection failure is final: the row gets the
                // inner-server error text and later URLs are not tried.
                boolean isUntrustedUrl = AppSettings.isUntrustedUrl(url);

                OkHttpClient client = HttpClientProvider.getClient();
                Headers.Builder builder = new Headers.Builder();
                if (isRangeMode) {
                    // For example, 300,000 bytes already in the temp file gives the header Range:
                    // bytes=300000-.
                    builder.add("Range", "bytes=" + current + "-");
                }

                Request request = new Request.Builder().headers(builder.build()).url(url).get().build();
                Response response;
                try {
                    response = client.newCall(request).execute();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (isUntrustedUrl) {
                        updateErrorDescription(mContext.getString(R.string.yk_file_preview_error_inner_server));
                        notifyError();
                        return;
                    }

                    notifyPending();
                    continue;
                }

                int statusCode = response.code();

                // Expected replies are 200 for a fresh download and 206 for a ranged one. A status
                // not handled below falls through and its body is written as received.
                if (!((!isRangeMode && statusCode == 200) || (isRangeMode && statusCode == 206))) {

                    // A 200 reply to a resumed request carries the whole file. So when an append
                    // stream is open, the partial temp file is truncated, current is reset to 0,
                    // and range mode is dropped before writing.
                    if (statusCode == 200) {
                        Logger.e("NetThread", "onResponse StatusCode == 200");

                        //Server not support Range Mode
                        Logger.e("NetThread", "Server not support  StatusCode == 200");
                        if (local != null) {
                            local.close();
                            new File(pathName).delete();
                            new File(pathName).createNewFile();
                            local = new FileOutputStream(pathName);
                            current = 0;
                            isRangeMode = false;
                        }

                        Logger.e("NetThread", "entryStream Length is:" + response.body().byteStream().available());
                    } else if (DownloadContract.NetInfo.isErrorStatus(statusCode)) {
                        notifyPending();
                        response.body().close();
                        continue;
                    }
                }

                String contentLength = null;

                // In range mode a missing Content-Length stops the task as pending. Otherwise
                // contentLength stays null, which makes the end-of-stream write use current as the
                // total.
                if (isRangeMode) {
                    String acceptRanges = response.header("Accept-Ranges");
                    if (acceptRanges != null) {
                        Logger.e("NetThread", "AcceptRange header is:" + acceptRanges.toString());
                    }

                    contentLength = response.header("Content-Length");
                    Logger.e("NetThread", "Context Length header is:" + contentLength);

                    if (contentLength == null) {
                        notifyPending();
                        return;
                    }

                    if (local == null) {
                        local = new FileOutputStream(new File(pathName), true);
                    }
                }

                InputStream is = null;
                try {
                    is = response.body().byteStream();
                } catch (IOException e) {
                    notifyPending();
                    break;
                }

                int length = 0;

                // Runs until cancellation or end of stream; after a cancel, the loop exits, this
                // response is closed and the next URL is tried.
                while (!isCancelled()) {

                    //暂停时在此等待恢复
                    lock.lock();

                    // Blocks while the inherited paused flag is set, waiting on pauseCondition
                    // under the lock until the task is resumed.
                    try {
                        while (paused) {
                            pauseCondition.await();
                        }
                    } catch (InterruptedException e) {

                    } finally {
                        lock.unlock();
                    }

                    try {
                        length = is.read(buffer);
                    } catch (IOException e) {
                        // A read failure saves the byte count reached and marks the task pending;
                        // the temp file keeps those bytes, so a later run resumes from its length.
                        ContentValues updateValues = new ContentValues();
                        updateValues.put("current", current);
                        updateValues.put("status", DownloadManager.STATUS_PENDING);
                        mContext.getContentResolver().update(updateUri, updateValues, null, null);
                        notifyPending();
                        return;
                    }

                    // End of stream marks the row finished, setting total to the downloaded count
                    // when no Content-Length was read. The temp file is then moved to fileName and
                    // deleted.
                    if (length == -1) {
                        ContentValues updateValues = new ContentValues();
                        updateValues.put("current", current);
                        if (contentLength == null) {
                            updateValues.put("total", current);
                        }
                        updateValues.put("lastmodify", System.currentTimeMillis());
                        updateValues.put("status", DownloadManager.STATUS_FINISHED);
                        mContext.getContentResolver().update(updateUri, updateValues, null, null);
                        FileMover.getInstance().moveFile(new File(pathName), new File(mInfo.fileName));
                        new File(pathName).delete();
                        notifyFinished();
                        Logger.e("DownloadRunnable", "DownLoad Success");
                        return;
                    }

                    try {
                        if (local == null) {
                            local = new FileOutputStream(pathName, true);
                        }
                        local.write(buffer, 0, length);
                    } catch (IOException e) {
                        e.printStackTrace();
                        notifyPending();
                        return;
                    }
                    current += length;

                    long nowTime = System.currentTimeMillis();
                    // Provider writes and progress callbacks are throttled: they need more than
                    // 4096 new bytes and more than 1500 ms since the last write. For example,
                    // 10,000 bytes after 2 s triggers an update, but the same bytes after 1 s do
                    // not.
                    if ((current - lastSize) > 4096 && (nowTime - lastTime) > 1500) {
                        ContentValues updateValues = new ContentValues();
                        updateValues.put("current", current);
                        updateValues.put("status", DownloadManager.STATUS_RUNNING);
                        updateValues.put("lastmodify", System.currentTimeMillis());
                        mContext.getContentResolver().update(updateUri, updateValues, null, null);
                        // Progress is reported only for a known size, which keeps reportProgress
                        // from dividing by zero.
                        if (mInfo.totalBytes > 0) {
                            reportProgress(mInfo.totalBytes, current);
                        }
                        lastTime = nowTime;
                        lastSize = current;
                    }

                    if (mInfo.status == DownloadManager.STATUS_STOPPED) {
                    }
                }

                // 已取消，关闭响应后尝试下一个地址
                response.body().close();
            }

        } catch (Exception e) {
            // Any other exception, such as a failed createNewFile or close, fails the task.
            e.printStackTrace();
            notifyError();
        } finally {
            // The output stream is closed on every path, including the early returns after a
            // finished move.
            if (local != null) {
                try {
                    local.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (wakeLock != null) {
                wakeLock.release();
            }
        }
    }

    private void reportProgress(long total, long current) {
        if (mListener != null) {
            // Integer percent: 2,500,000 of 10,000,000 bytes gives 25, and only a change from the
            // last value reaches the listener.
            int process = (int) ((current * 100) / total);
            if (lastProgress != process) {
                lastProgress = process;
                mListener.onProgress(process);
            }
        }
    }

    private void notifyFinished() {
        // Marks the task finished with totalBytes, then picks the broadcast by priority: 0 task, 1
        // finished, 2 open, 4 link. Other priorities send nothing.
        DownloadManager.getInstance().markFinished(mContext, mInfo.taskId, mInfo.totalBytes, "");
        if (mInfo.priority == 0) {
            mContext.sendBroadcast(BroadcastActions.buildTaskIntent(mInfo));
        } else if (mInfo.priority == 1) {
            mContext.sendBroadcast(BroadcastActions.buildFinishedIntent(mInfo));
        } else if (mInfo.priority == 2) {
            Intent intent = BroadcastActions.buildOpenIntent(mInfo);
            mContext.sendBroadcast(intent);
        } else if (mInfo.priority == 4) {
            mContext.sendBroadcast(BroadcastActions.buildLinkIntent(mInfo));
        }
    }

    /**
     * Error and pending both update DownloadManager, but broadcast only for priority 0.
     */
    void notifyError() {
        Logger.e("NetThread", "notifyError");
        DownloadManager.getInstance().markError(mContext, mInfo.taskId);
        if (mInfo.priority == 0) {
            mContext.sendBroadcast(BroadcastActions.buildTaskIntent(mInfo));
        }
    }

    void notifyPending() {
        Logger.e("NetThread", "notifyPending");
        DownloadManager.getInstance().markPending(mContext, mInfo.taskId);
        if (mInfo.priority == 0) {
            mContext.sendBroadcast(BroadcastActions.buildTaskIntent(mInfo));
        }
    }

    @Override
    public int hashCode() {
        // Identity depends only on taskId, so tasks with the same id are equal; the long id is
        // narrowed to int for the hash.
        return (int) mInfo.taskId;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof DownloadTask)
                && mInfo.taskId == ((DownloadTask) obj).mInfo.taskId;
    }

    public interface ProgressListener {
        public void onProgress(int progress);
    }
}
