/*
 * Base class for network engines: subclasses supply getToken and share the timeout, URL, token and
 * secret fields. Parameter maps are signed by joining their values in sorted key order and passing
 * that seed with a secret to DateUtil.computeSign. A download runs in the one AsyncTask held in
 * downloadTask. While that field is set, download2 starts nothing; onPostExecute or cancelDownload
 * clears it.
 */
package com.velvovik.library;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.velvovik.library.net.HttpClientProvider;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public abstract class HttpEngine {
    protected long timeoutMillis;
    protected String apiUrl;
    protected String accessToken;
    protected String secret;

    protected HttpEngine() {
    }

    /**
     * addTokenAndSign stores this value under "token" before signing, so it becomes part of the
     * signed seed.
     */
    public abstract String getToken();

    /**
     * onProgress gets a whole-number percentage of bytes read. onFinished gets (false, 1) when
     * there is no network and (result, -1) when the task completes.
     */
    public interface DownloadListener {
        void onProgress(int progress);

        void onFinished(boolean ret, int errorCode);
    }

    public interface ResponseCallback {
        void onResponse(int what, Object md5, int errorCode);
    }

    public boolean hasAccessToken() {
        return !TextUtils.isEmpty(accessToken);
    }

    /**
     * Uses plain String.compareTo order, which is case-sensitive by UTF-16 code unit, so key "Z"
     * sorts before "a".
     */
    private Comparator<String> keyComparator = new Comparator() {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareStrings((String) lhs, (String) rhs);
        }

        public int compareStrings(String lhs, String rhs) {
            return lhs.compareTo(rhs);
        }
    };

    public String buildSign(HashMap<String, String> params, String secret) {
        return buildSignExcluding(params, secret, new ArrayList<String>());
    }

    /**
     * The seed is the values in sorted key order joined by newlines, e.g. {b=2, a=1, c=3} gives
     * "1\n2\n3". The loop skips excluded keys and null values; the last key is appended after the
     * loop with no separator.
     */
    protected String buildSignExcluding(HashMap<String, String> params, String secret, ArrayList<String> excludeKey) {
        ArrayList<String> keyList = new ArrayList<>(params.keySet());
        Collections.sort(keyList, keyComparator);
        int count = keyList.size();
        String seeds = "";
        // Needed because with an empty map count - 1 is -1 and keyList.get would throw; the seed
        // then stays empty.
        if (count > 0) {
            for (int i = 0; i < count - 1; ++i) {
                String key = keyList.get(i);
                if (excludeKey == null || !excludeKey.contains(key)) {
                    String value = params.get(key);
                    if (value != null) {
                        seeds = seeds + value + "\n";
                    }
                }
            }
            seeds += params.get(keyList.get(count - 1));
        }

        return DateUtil.computeSign(seeds, secret);
    }

    /**
     * Changes the caller's map. The old sign is removed so it never enters the new seed. The token
     * is put before signing so the sign covers it, and sign itself is added last.
     */
    protected void addTokenAndSign(HashMap<String, String> params, String secret, ArrayList<String> excluedeKey) {
        params.remove("token");
        params.remove("sign");
        params.put("token", getToken());
        params.put("sign", buildSignExcluding(params, secret, excluedeKey));
    }

    private AsyncTask downloadTask;

    /**
     * With no network, the listener gets (false, 1) at once on the calling thread. If a download
     * is already running, the call is ignored and this listener is never called.
     */
    public void download2(final String url, final String saveFilePath, final DownloadListener listener, final long size) {
        if (!DateUtil.isNetworkConnected()) {
            if (listener != null) {
                listener.onFinished(false, 1);
            }
        } else {
            if (downloadTask == null) {
                downloadTask = new AsyncTask<String, Integer, Boolean>() {

                    @Override
                    protected Boolean doInBackground(String... params) {
                        boolean ret = false;
                        FileOutputStream outputStream = null;
                        InputStream is = null;
                        String requestUrl = url;
                        File saveFile = new File(saveFilePath);
                        // A missing parent is created. If the parent exists on Android 7.0 (API
                        // 24) or later, its path is passed to DateUtil.deleteFile and the
                        // directory is recreated.
                        if (!saveFile.getParentFile().exists()) {
                            saveFile.getParentFile().mkdirs();
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                DateUtil.deleteFile(saveFile.getParentFile().getAbsolutePath());
                                saveFile.getParentFile().mkdirs();
                            }
                        }
                        // Any earlier file at the path is replaced by an empty one; if creating it
                        // fails, false is returned before any request is made.
                        if (saveFile.exists()) {
                            saveFile.delete();
                        }
                        if (!saveFile.exists()) {
                            try {
                                saveFile.createNewFile();
                            } catch (IOException e) {
                                Logger.error("HttpEngine", "download(): Exception is: " + e.toString());
                                return ret;
                            }
                        }

                        OkHttpClient httpClient = HttpClientProvider.getClient();
                        Request request = new Request.Builder().url(requestUrl).get().build();
                        // The request is resent up to 3 more times, 4 attempts in all, while
                        // response.isSuccessful() stays false.
                        httpClient.interceptors().add(new Interceptor() {
                            @Override
                            public Response intercept(Chain chain) throws IOException {
                                Request request = chain.request();
                                Response response = chain.proceed(request);
                                int tryCount = 0;
                                while (!response.isSuccessful() && tryCount < 3) {
                                    tryCount++;
                                    response = chain.proceed(request);
                                }
                                return response;
                            }
                        });
                        try {
                            Response response = httpClient.newCall(request).execute();
                            // Only status 200 is accepted; any other code, including other 2xx
                            // codes, deletes the empty file and reports false.
                            if (response.code() != 200) {
                                saveFile.delete();
                                return ret;
                            }
                            if (response.body() == null) {
                                saveFile.delete();
                                return ret;
                            }

                            is = response.body().byteStream();
                            byte[] buffer = new byte[2048];
                            // A positive size from the caller replaces the body's Content-Length
                            // as the divisor for progress.
                            long totalSize = response.body().contentLength();
                            if (size > 0) {
                                totalSize = size;
                            }
                            long totalRead = 0; // 已下载的总大小
                            int len = 0;

                            if (listener != null) {
                                // totalRead is 0 here, so this reports 0. A totalSize of 0 throws
                                // ArithmeticException, and the catch below then deletes the file
                                // and returns false.
                                listener.onProgress((int) (totalRead / totalSize));
                            }
                            outputStream = new FileOutputStream(saveFilePath);
                            // Reads in 2048-byte chunks until read returns -1 or the task is
                            // cancelled. Multiplying by 100 before dividing keeps the integer
                            // percentage: 2048 of 5000 bytes gives 204800 / 5000 = 40.
                            while ((len = is.read(buffer)) > 0 && !isCancelled()) {
                                totalRead += len;
                                outputStream.write(buffer, 0, len);
                                if (listener != null) {
                                    listener.onProgress((int) (totalRead * 100 / totalSize));
                                }
                            }
                            ret = true;
                            response.body().close();
                        } catch (Exception e) {
                            Logger.error("HttpEngine", "download(): Exception is: " + e.toString());
                            saveFile.delete();
                        } finally {
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                    Logger.error("HttpEngine", "download(): Exception is: " + e.toString());
                                }
                            }
                            if (outputStream != null) {
                                try {
                                    outputStream.close();
                                } catch (IOException e) {
                                    Logger.error("HttpEngine", "download(): Exception is: " + e.toString());
                                }
                            }
                        }
                        return ret;
                    }

                    @Override
                    protected void onPostExecute(Boolean aBoolean) {
                        super.onPostExecute(aBoolean);
                        if (listener != null) {
                            listener.onFinished(aBoolean, -1);
                        }
                        downloadTask = null;
                    }
                }.execute("");
            }
        }
    }

    /**
     * cancel(true) may interrupt the worker and stops the read loop at its next check; the
     * listener gets no onFinished. The field is cleared at once, so a new download can begin
     * before the old thread ends.
     */
    public void cancelDownload() {
        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloadTask = null;
        }
    }
}
