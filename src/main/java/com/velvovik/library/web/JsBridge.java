/*
 * @JavascriptInterface methods run on a WebView background thread, so postMessage only posts the
 * text to a main-looper Handler. The callback therefore always runs on the UI thread, in the order
 * the page posted.
 */
package com.velvovik.library.web;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * The object a page reaches as window.JsBridge: JsBridge.postMessage(text) hands text to the
 * callback on the main thread.
 */
public class JsBridge {

    public static final String NAME = "JsBridge";

    public interface JsCallback {
        void onJsCall(String message);
    }

    private final JsCallback callback;
    /**
     * Made on whichever thread builds the bridge, but always bound to the main looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public JsBridge(JsCallback callback) {
        this.callback = callback;
    }

    @JavascriptInterface
    public void postMessage(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onJsCall(message);
            }
        });
    }
}
