/*
 * Wraps PreviewFetcher for screens. start first asks the callback whether it still needs a fetch.
 * If so, the fetch runs on a new thread, and onPathReady or onError is posted to the main thread
 * so the callback may touch views.
 */
package com.velvovik.cloud.manager;

import android.os.Handler;
import android.os.Looper;

/**
 * Loads the preview of a document: a copy cached on the device is used first (loadLocal), else the
 * address of the preview copy is fetched in the background and handed back on the main thread.
 */
public class PreviewFileLoader {
    private final PreviewFetcher fetcher;
    /**
     * Bound to the main looper when the loader is built, so the loader can be built on any thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public PreviewFileLoader(String fileName, String fileHash, int mountId) {
        fetcher = new PreviewFetcher(fileName, fileHash, mountId);
    }

    public void start(final PreviewCallback callback) {
        // A false answer ends start here, with no thread and no callback.
        if (!callback.loadLocal()) {
            return;
        }
        // Each start makes its own thread, so two calls fetch twice.
        new Thread() {
            @Override
            public void run() {
                fetcher.fetch(new PreviewFetcher.FetchCallback() {
                    @Override
                    public boolean shouldContinue() {
                        return true;
                    }

                    @Override
                    public void onUrl(final String url) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the main thread; the fetched address is handed over as
                                // the path.
                                callback.onPathReady(url);
                            }
                        });
                    }

                    @Override
                    public void onError(final String error) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(error);
                            }
                        });
                    }
                });
            }
        }.start();
    }

    public interface PreviewCallback {
        /**
         * True when the preview still has to be fetched.
         */
        boolean loadLocal();

        void onPathReady(String path);

        void onError(String message);
    }
}
