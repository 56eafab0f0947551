/*
 * Inflates the library layout, turns on JavaScript and DOM storage, and ties the progress bar to
 * page loading. Only when a callback is given does it expose a JsBridge to page scripts. The other
 * two create methods are further names for the same call.
 */
package com.velvovik.library.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.velvovik.library.R;

/**
 * Makes the web page layout: a WebView (id webview) with a progress bar over it. Links open in the
 * same WebView; with a callback the page can post messages to it through JsBridge.
 */
public class WebViewFactory {

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public static View createWebView(Context context, JsBridge.JsCallback callback) {
        // Inflated without a parent, so the root's layout params are dropped; the caller adds the
        // returned view to its own container.
        View view = LayoutInflater.from(context).inflate(R.layout.library_web_view, null);
        WebView webView = (WebView) view.findViewById(R.id.webview);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.library_web_progress);

        WebSettings settings = webView.getSettings();
        // Pages cannot call JsBridge.postMessage at all unless JavaScript is on.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setAllowFileAccess(true);

        // Setting any WebViewClient makes link clicks load inside this WebView rather than in
        // another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Shown at the start of each page and hidden when it finishes; onProgressChanged
                // fills it in between.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // newProgress runs from 0 to 100.
                progressBar.setProgress(newProgress);
            }
        });
        if (callback != null) {
            // Added before any page loads; an interface added after a page has loaded only shows
            // up from the next load.
            webView.addJavascriptInterface(new JsBridge(callback), JsBridge.NAME);
        }
        return view;
    }

    public static View createView(Context context, JsBridge.JsCallback callback) {
        return createWebView(context, callback);
    }

    public static View createWebViewLayout(Context context, JsBridge.JsCallback callback) {
        return createWebView(context, callback);
    }
}
