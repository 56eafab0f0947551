/*
 * Looks up download addresses for one file by hash and library id. It then passes exactly one
 * result, an address or an error text, to the callback, or none when the callback says to stop.
 */
package com.velvovik.cloud.manager;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.library.AppUtils;
import com.velvovik.library.util.Logger;

/**
 * Asks the server where the preview copy of a file can be fetched; runs on the caller's thread.
 */
public class PreviewFetcher {
    private final String fileName;
    private final String fileHash;
    private final int mountId;

    public PreviewFetcher(String fileName, String fileHash, int mountId) {
        this.fileName = fileName;
        this.fileHash = fileHash;
        this.mountId = mountId;
    }

    public void fetch(FetchCallback callback) {
        // Asked again after the request, since the blocking call can outlast the caller's
        // interest; a false answer means no callback at all.
        if (!callback.shouldContinue()) {
            return;
        }
        String[] urls;
        try {
            urls = CloudApi.getInstance().fetchDownloadUrls(mountId, fileHash);
        } catch (Exception e) {
            Logger.e("PreviewFetcher", fileName + ": " + e.getMessage());
            urls = null;
        }
        if (!callback.shouldContinue()) {
            return;
        }
        if (urls == null || urls.length == 0) {
            callback.onError(AppUtils.getContext().getString(R.string.tip_preview_file_download_failed));
            return;
        }
        // The first address not flagged by AppSettings.isUntrustedUrl wins. Example: [a flagged,
        // b] gives b.
        for (String url : urls) {
            if (!AppSettings.isUntrustedUrl(url)) {
                callback.onUrl(url);
                return;
            }
        }
        // When every address is flagged, the first is used anyway: [a flagged, b flagged] gives a.
        callback.onUrl(urls[0]);
    }

    public interface FetchCallback {
        boolean shouldContinue();

        void onUrl(String url);

        void onError(String error);
    }
}
