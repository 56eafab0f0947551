/*
 * Uploads one queued file to the cloud in fixed-size parts and resumes from whatever offset the
 * server reports. run asks CloudApi to create the entry. Unless the server says the file already
 * exists, it opens an upload session, reads the source in chunks, sends each chunk with its byte
 * range and CRC32, and reacts to each response code before finishing the session. The uploadServer
 * and uploadSession fields are shared by every request helper, so initUpload has to succeed before
 * any part, status, finish or abort request. Progress and status go to the task's content provider
 * row, and outcomes go to DownloadManager.
 */
package com.velvovik.cloud.manager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.data.FileOperationData;
import com.velvovik.cloud.database.DownloadContract;
import com.velvovik.cloud.crypto.FileMover;
import com.velvovik.library.AppUtils;
import com.velvovik.library.net.HttpClientProvider;
import com.velvovik.library.net.PausableRunnable;
import com.velvovik.library.net.RequestMethod;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.EncodeUtil;
import com.velvovik.library.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.CRC32;

import org.json.JSONObject;

/**
 * Each runnable is identified by its task id: equals and hashCode compare only taskId, so two
 * runnables for the same task count as equal.
 */
public class UploadRunnable extends PausableRunnable {

    // Size of one uploaded part in bytes
    private static final int RANGE_LIMIT = 262144;

    /**
     * Base URL that every request helper appends its endpoint to. It starts as the entry's first
     * upload address and is replaced by fetchUploadServer after a 5xx response.
     */
    String uploadServer = "";
    /**
     * Session id returned by upload_init and sent as a header on part, status, finish and abort
     * requests. initUpload replaces it after a 401.
     */
    String uploadSession = "";
    DownloadTask2 task;
    Context context;
    /**
     * Created on first use by getHttpClient and reused for every part.
     */
    private OkHttpClient httpClient;

    public UploadRunnable(Context context, DownloadTask2 task) {
        this.context = context;
        this.task = task;
        Logger.info("UploadRunnable", "info is:" + task.toString());
    }

    /**
     * Every failure ends in the single catch below, which reports an error only when the task was
     * not stopped.
     */
    @Override
    public void run() {

        Bundle bundle;
        long serverOffset = 0;

        String serverPath;
        BufferedInputStream bis = null;

        serverPath = task.serverPath;

        FileOperationData fileOperationData;

        try {
            String fileName = task.fileName;
            long fileSize = task.totalBytes;
            String fileHash = task.fileHash;

            // Row keyed by task id. All total, progress, status and error updates for this task
            // are written to it.
            Uri resourceUri = Uri.parse(DownloadContract.NetInfo.contentUri + "/" + task.taskId);

            ContentValues values = new ContentValues();
            values.put("total", fileSize);
            AppUtils.getContext().getContentResolver().update(resourceUri, values, null, null);

            // The returned data supplies the code, the state, the entry hash used as path hash,
            // and the first upload address.
            fileOperationData = CloudApi.getInstance().createEntryWithOptions(task.mountId, serverPath, fileHash,
                                                                    fileSize, task.serverTime, task.dialogId,task.entId);

            if (fileOperationData == null) {
                throw new Exception();
            }

            int code = fileOperationData.getCode();
            if (code != 200) {
                // The server message is stored only when it is not blank. The following throw then
                // leads to onUploadError.
                if (!TextUtils.isEmpty(fileOperationData.getErrorMsg().trim())) {
                    values.put("error_description", fileOperationData.getErrorMsg());
                    AppUtils.getContext().getContentResolver().update(resourceUri, values, null, null);
                }
                throw new Exception();
            }

            int state = fileOperationData.getState();
            //State 1 means the file has already been uploaded, go straight to success
            if (state != 1) {//Partial file or not uploading
                // This must be assigned before initUpload, because the init URL is built from
                // uploadServer.
                uploadServer = fileOperationData.getFirstUpload();

                initUpload(fileOperationData.getHash(), fileName, serverPath, fileHash, fileSize, task.mountId);

                values.clear();
                values.put("status", DownloadManager.STATUS_RUNNING);
                values.put("upload_server", uploadServer);
                values.put("upload_session", uploadSession);
                AppUtils.getContext().getContentResolver().update(resourceUri, values, null, null);

                // The source is checked only after the session is opened and RUNNING is written.
                // If it is missing, remote info is refreshed unless the code is 40402, the missing
                // source is reported, and the method returns with neither the success nor the
                // error callback.
                boolean fileExist = new File(Uri.parse(task.uri).getPath()).exists();

                if (!fileExist) {
                    FileData3 file = CloudApi.getInstance().fetchFileInfo(
                            serverPath, task.mountId, "");

                    if (file.getCode() != 40402) {
                        FileDatabaseManager.getInstance().updateRemoteFile(file);
                    }

                    DownloadManager.getInstance().onSourceMissing(context, task.taskId);

                    return;
                }

                // When the status request is not 200, or its body is not numeric, serverOffset
                // stays 0 and the upload starts from the beginning.
                bundle = requestUploadStatus();
                if (bundle.getInt("code") == 200) {
                    String offsetServerStr = bundle.getString("response");
                    try {
                        serverOffset = Integer.parseInt(offsetServerStr);
                    } catch (NumberFormatException e) {
                        Logger.warn("UploadRunnable", "req NumberFormatException");
                        serverOffset = 0;
                    }
                }

                InputStream is = null;
                if (URLUtil.isFileUrl(task.uri)) {
                    is = new FileInputStream(Uri.parse(task.uri).getPath());
                } else {
                    is = DateUtil.openInputStream(context, Uri.parse(task.uri));
                }

                if (is == null) {
                    is = context.getContentResolver().openInputStream(Uri.parse(task.uri));
                }

                bis = new BufferedInputStream(is);

                byte[] buff = new byte[RANGE_LIMIT];

                long currentLen;
                // The part index comes from the offset. For example, serverOffset 524288 gives
                // index 2, so the first range starts at 524288.
                int index = serverOffset == 0 ? 0 : (int) (serverOffset / RANGE_LIMIT);
                CRC32 crc32 = new CRC32();

                //If this "serverOffset" is not equal to zero, then restore the breakpoint
                if (serverOffset > 0) {
                    bis.skip(serverOffset);
                }
                // The mark lets bis.reset() rewind to the start of the current part when a part
                // must be resent. It is moved forward only after a part is accepted.
                bis.mark(RANGE_LIMIT);

                //Start uploading
                while ((currentLen = bis.read(buff)) != -1) {

                    // Blocks while paused. An interrupt ends the wait silently and the upload
                    // continues.
                    pauseLock.lock();
                    try {
                        while (paused) {
                            pauseCondition.await();
                        }
                    } catch (InterruptedException ie) {
                    } finally {
                        pauseLock.unlock();
                    }

                    //Stopped: abort the upload session on the server
                    if (isStopped()) {
                        // Tells the server to drop the session and reports the task as stopped.
                        // The throw skips finishUpload, and the catch stays silent because
                        // isStopped is true.
                        abortUpload();
                        throw new Exception();
                    }

                    // Inclusive end byte of this part, computed in long through 1L so large
                    // indexes cannot overflow int. For example, index 0 gives 262143.
                    long endRange = (index + 1) * 1L * RANGE_LIMIT - 1;
                    long crc = 0;

                    //Alignment operation for the last paragraph
                    if (endRange >= fileSize) {
                        // Example: fileSize 600000 at index 2 gives endRange 786431, which is at
                        // least 600000. So tmpLen = 600000 - 524288 = 75712, the CRC covers only
                        // those bytes, and endRange becomes 599999.
                        int tmpLen = (int) (fileSize - index * 1L * RANGE_LIMIT);
                        byte[] tmpBuff = new byte[tmpLen];
                        System.arraycopy(buff, 0, tmpBuff, 0, tmpLen);

                        crc32.update(tmpBuff);
                        crc = crc32.getValue();

                        endRange = fileSize - 1; //>>The last paragraph is up
                    } else {
                        crc32.update(buff);
                        crc = crc32.getValue();
                    }

                    // Resetting means each part's CRC covers only that part's bytes.
                    crc32.reset();

                    // The range header takes the form start-end, for example "0-262143". Only
                    // currentLen bytes of buff are sent.
                    bundle = uploadPart(
                            index * (long)RANGE_LIMIT + "-" + endRange,
                            buff, (int) currentLen, crc);

                    int responseCode = bundle.getInt("code");

                    //Server receives part of success
                    if (responseCode == 200) {
                        // After a 200, the mark moves to the start of the next part and progress
                        // is written before index advances.
                        bis.mark(RANGE_LIMIT);
                        serverOffset = endRange;

                        values.clear();
                        values.put("current", serverOffset);
                        values.put("status", DownloadManager.STATUS_RUNNING);
                        AppUtils.getContext().getContentResolver().update(resourceUri, values, null, null);

                        System.gc();

                        index++;
                    } else if (responseCode == 202) { //Upload completed
                        // A 202 means the server already holds the whole file, so the loop ends
                        // and the session is finished.
                        break;
                    } else if (responseCode >= 500) { // Server error, fetch the upload server again
                        // Rewinds to the part start and gets a new upload server. The next
                        // iteration rereads and resends the same index.
                        bis.reset();
                        fetchUploadServer(fileSize, serverPath, fileHash);
                    } else if (responseCode == 401) { // There is a problem with the current upload session
                        // Rewinds and opens a new session, then retries the same part.
                        bis.reset();
                        initUpload(fileOperationData.getHash(), fileName, serverPath, fileHash, fileSize, task.mountId);
                    }else if(responseCode == 409){//Offset mismatch, continue from response.expect
                        // The 409 body is JSON whose expect field is the byte offset the server
                        // wants next. For example, at index 1 (start 262144) with expect 524288,
                        // the stream skips 262144 bytes and index becomes 2.
                        JSONObject json = new JSONObject(bundle.getString("response"));
                        String expectStr = json.optString("expect");
                        long expect = Long.parseLong(expectStr);

                        bis.reset();
                        bis.skip(expect - index * (long) RANGE_LIMIT);

                        index = (int) (expect / RANGE_LIMIT);
                    } else {
                        // Any other code lands here. That includes 0, which is what getInt returns
                        // when uploadPart failed and left the bundle empty.
                        throw new Exception();
                    }
                }

                // Any upload_finish reply other than 200 throws and is reported as an error.
                finishUpload();
            }

            // Also reached directly when state is 1, with no transfer. After success, the source
            // file is moved to the local path derived from the file hash and name.
            DownloadManager.getInstance().onUploadSuccess(context, task.taskId, fileSize, fileOperationData.getHash());
            String tmpPath = Uri.parse(task.uri).getPath();

            FileMover.getInstance().move(new File(tmpPath), new File(CloudHelper.getLocalFilePath(task.fileHash, task.fileName)));

            // The upload broadcast is sent only when scanState is 0.
            if (task.scanState == 0) {
                Intent intent = BroadcastActions.buildUploadIntent(task);
                AppUtils.getContext().sendBroadcast(intent);
            }
        } catch (Exception e) {
            // Stopped tasks were already reported by abortUpload, so the error callback is
            // suppressed for them.
            if (!isStopped()) {
                DownloadManager.getInstance().onUploadError(context, task.taskId);
            }
        } finally {
            if (bis != null) {
                try {
                    bis.close(); //Close data stream file
                } catch (IOException e) {
                }
            }

            System.gc();
        }
    }

    /**
     * Turns a non-200 reply from upload_finish into an exception, so run's catch reports it.
     */
    private void finishUpload() throws Exception {
        Bundle bundle = requestFinish();
        int responseCode = bundle.getInt("code");
        if (responseCode != 200) {
            throw new Exception();
        }
    }

    /**
     * Repeats the entry creation only to obtain a fresh upload address. The rest of the result is
     * ignored.
     */
    private void fetchUploadServer(long fileSize, String serverPath, String fileHash) {
        uploadServer = CloudApi.getInstance().createEntryWithOptions(task.mountId, serverPath, fileHash,
                                            fileSize, task.serverTime, task.dialogId,task.entId).getFirstUpload();
    }

    /**
     * Opens an upload session and stores its id on 200. Codes below 500 throw. On 5xx it refreshes
     * the upload server and calls itself again, repeating until a code below 500 arrives.
     */
    private void initUpload(String pathHash, String fileName, String serverPath,
                            String fileHash, long fileSize, int mountId) throws Exception {
        String url = uploadServer + "/upload_init";
        HashMap<String, String> header = new HashMap<>();
        header.put("x-gk-upload-pathhash", pathHash);
        header.put("x-gk-upload-filename", EncodeUtil.encode(fileName));
        header.put("x-gk-upload-filehash", fileHash);
        header.put("x-gk-upload-filesize", String.valueOf(fileSize));
        header.put("x-gk-upload-mountid", String.valueOf(mountId));
        header.put("x-gk-token", CloudApi.getInstance().getToken());

        Bundle bundle = HttpClientProvider.request(url, RequestMethod.POST, null, header);
        int responseCode = bundle.getInt("code");
        if (responseCode == 200) {
            JSONObject json = new JSONObject(bundle.getString("response"));
            uploadSession = json.optString("session");
        } else if (responseCode < 500) {
            throw new Exception();
        } else { //Server error: refresh upload_server and retry
            fetchUploadServer(fileSize, serverPath, fileHash);
            initUpload(pathHash, fileName, serverPath, fileHash, fileSize, mountId);
        }
    }

    /**
     * Sends one part as a PUT of raw bytes and returns the status code and body. On any exception
     * it logs and returns an empty Bundle, which run reads as code 0.
     */
    private Bundle uploadPart(String range, byte[] buff, int len, long crc) {
        Bundle bundle = new Bundle();
        String url = uploadServer + "/upload_part";

        Request.Builder request;
        Headers.Builder builder;
        RequestBody body;

        try {
            builder = new Headers.Builder();
            builder.add("Connection", "Keep-Alive");
            builder.add("x-gk-upload-session", uploadSession);
            builder.add("x-gk-upload-range", range);
            builder.add("x-gk-upload-crc", String.valueOf(crc));

            request = new Request.Builder();
            // Restricting the body to len bytes keeps a short final read from sending leftover
            // bytes from an earlier chunk.
            body = RequestBody.create(MediaType.parse("application/octet-stream"), buff, 0, len);
            request = request.url(url).put(body);
            request = request.headers(builder.build());
            Response response = getHttpClient().newCall(request.build()).execute();

            bundle.putInt("code", response.code());
            // The body is read into a string before the close below.
            bundle.putString("response", response.body().string());

            response.body().close();
        } catch (Exception e) {
            Logger.error("UploadRunnable", "upload_part(): Exception is: " + e.toString());
        }

        return bundle;
    }

    /**
     * Lazily fetches the shared client once per runnable.
     */
    private OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = HttpClientProvider.getClient();
        }

        return httpClient;
    }

    private Bundle requestFinish() {
        String url = uploadServer + "/upload_finish";

        HashMap<String, String> header = new HashMap<>();
        header.put("x-gk-upload-session", uploadSession);

        return HttpClientProvider.request(url, RequestMethod.POST, null, header);
    }

    /**
     * GET to upload_req. run parses the response body as the byte offset the server already holds.
     */
    private Bundle requestUploadStatus() {
        String url = uploadServer + "/upload_req";

        HashMap<String, String> header = new HashMap<>();
        header.put("x-gk-upload-session", uploadSession);

        return HttpClientProvider.request(url, RequestMethod.GET, null, header);
    }

    /**
     * Public and also called from run on stop. The stopped callback is sent whatever the server
     * replies to the abort request.
     */
    public void abortUpload() {
        String url = uploadServer + "/upload_abort";

        HashMap<String, String> header = new HashMap<>();
        header.put("x-gk-upload-session", uploadSession);

        HttpClientProvider.request(url, RequestMethod.POST, null, header);

        DownloadManager.getInstance().onUploadStopped(context, task.taskId);
    }

    /**
     * Uses only taskId, to stay consistent with equals.
     */
    @Override
    public int hashCode() {
        return (int) task.taskId;
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof UploadRunnable
                && task.taskId == ((UploadRunnable) object).task.taskId;
    }

}
