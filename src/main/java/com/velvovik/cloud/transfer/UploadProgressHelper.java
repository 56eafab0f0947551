package com.velvovik.cloud.transfer;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;

import java.util.WeakHashMap;

/**
 * Keeps, for each chat image row, which progress bar shows its upload, and shows it running while
 * the image is being sent.
 */
public class UploadProgressHelper {
    private final BaseAdapter adapter;
    private final WeakHashMap<View, ProgressBar> progressViews = new WeakHashMap<>();

    public UploadProgressHelper(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Remembers the progress bar of a newly inflated row by its container view. A max above 0
     * also sets the bar's range and value.
     */
    public void registerProgressView(View container, int progressBarId, int progress, int max) {
        if (container == null) {
            return;
        }
        View view = container.findViewById(progressBarId);
        if (view instanceof ProgressBar) {
            ProgressBar progressBar = (ProgressBar) view;
            if (max > 0) {
                progressBar.setMax(max);
                progressBar.setProgress(progress);
            }
            progressViews.put(container, progressBar);
        }
    }

    /**
     * Shows the row's progress bar as running; the adapter hides it when it redraws the row as
     * sent.
     */
    public void trackProgress(View container) {
        ProgressBar progressBar = container == null ? null : progressViews.get(container);
        if (progressBar != null) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
