/*
 * Gives list adapters a helper that pauses an ImageFetcher while the list is flung and lets it
 * work again in any other scroll state.
 */
package com.velvovik.cloud.adapter;

import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.velvovik.library.image.ImageFetcher;

/**
 * Base of lists that show loaded images: loading waits while the list is flung and resumes when
 * it settles.
 */
public abstract class ImageListAdapter extends BaseAdapter {

    protected void setupScrollLoading(ListView listView, final ImageFetcher imageFetcher) {
        // With no list or no fetcher there is nothing to wire, so the call does nothing.
        if (listView == null || imageFetcher == null) {
            return;
        }
        // A ListView holds a single scroll listener, so this replaces any listener the list
        // already had.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                imageFetcher.setPauseWork(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }
}
