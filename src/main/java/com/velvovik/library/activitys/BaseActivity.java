/*
 * Screens extend this activity to share a loading overlay, a back swipe from the left edge, a
 * collapsing search item and one thumbnail fetcher. Every touch passes through dispatchTouchEvent,
 * where a gesture detector made on first use looks for the back swipe before the views get the
 * event. The overlay and the fetcher are both built on first use and kept in fields. The fetcher's
 * cache is closed and its field cleared in onDestroy, so a call to getImageFetcher after that
 * builds a new one.
 */
package com.velvovik.library.activitys;

import android.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.velvovik.library.R;
import com.velvovik.library.image.ImageFetcher;

/**
 * Base of the app's screens: theme, a loading overlay, swipe from the left edge to go back, the
 * search view of the options menu and a thumbnail fetcher shared by the screen's lists.
 */
public class BaseActivity extends ActionBarActivity {

    /**
     * Made by getImageFetcher on its first call, and null again after onDestroy.
     */
    private ImageFetcher imageFetcher;
    /**
     * The overlay frame, built the first time showLoading(true) runs and after that only shown or
     * hidden.
     */
    private View loadingView;
    /**
     * On by default; while it is false, touches skip the swipe detector entirely.
     */
    private boolean swipeBackEnable = true;
    /**
     * Built on the first touch by getSwipeBackDetector, because it needs the display density.
     */
    private GestureDetector swipeBackDetector;

    /**
     * Must run before super.onCreate so the theme applies to the first layout.
     */
    protected void initTheme() {
        setTheme(R.style.AppTheme);
    }

    public ActionBar getTitleBar() {
        return getActionBar();
    }

    /**
     * Covers the content with a spinner that takes all touches, or takes it away again.
     */
    public void showLoading(boolean show) {
        // Hiding an overlay that was never built does nothing, so no view is made just to be
        // hidden.
        if (loadingView == null) {
            if (!show) {
                return;
            }
            // The content frame is where setContentView puts the layout; if it is missing, the
            // overlay is skipped and a later call tries again.
            ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
            if (content == null) {
                return;
            }
            FrameLayout layout = new FrameLayout(this);
            // A clickable frame takes the taps itself, so the views under the spinner cannot be
            // used while loading.
            layout.setClickable(true);
            ProgressBar progressBar = new ProgressBar(this);
            layout.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            content.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            loadingView = layout;
        }
        loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            // Views added to the content frame after the overlay would draw above it; bringing it
            // forward each time it is shown keeps it on top.
            loadingView.bringToFront();
        }
    }

    public void setSwipeBackEnable(boolean enable) {
        swipeBackEnable = enable;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (swipeBackEnable) {
            // The detector sees every event before the view tree does, so the swipe also works
            // over lists and buttons; the event is still passed on unchanged.
            getSwipeBackDetector().onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    private GestureDetector getSwipeBackDetector() {
        if (swipeBackDetector == null) {
            // The density turns the dp thresholds below into pixels once, when the detector is
            // built; at density 2 the fling must start within 48 px of the left edge.
            final float density = getResources().getDisplayMetrics().density;
            swipeBackDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // Only a fling that starts at the left edge and runs mostly to the right counts.
                    if (e1 == null || e1.getX() > 24 * density) {
                        return false;
                    }
                    float dx = e2.getX() - e1.getX();
                    float dy = Math.abs(e2.getY() - e1.getY());
                    // At density 2 this needs more than 200 px to the right, at least twice the
                    // vertical drift, and more than 1000 px/s. For example, a drag of 250 px right
                    // and 60 px down passes both distance tests, since 250 > 200 and 250 > 120.
                    if (dx > 100 * density && dx > dy * 2 && velocityX > 500 * density) {
                        onBackPressed();
                        return true;
                    }
                    return false;
                }
            });
        }
        return swipeBackDetector;
    }

    /**
     * Puts a collapsible search view on searchItem. While it is open the other items of menu are
     * hidden; closing it clears the query, which the listener sees as an empty text change.
     */
    protected void initSearchView(final MenuItem searchItem, final Menu menu, String hint,
                                  final SearchView.OnQueryTextListener listener,
                                  SearchView.OnCloseListener closeListener) {
        // A null item leaves the menu as it is, so screens whose menu has no search entry can
        // still call this.
        if (searchItem == null) {
            return;
        }
        final SearchView searchView = new SearchView(this);
        searchView.setQueryHint(hint);
        searchView.setOnQueryTextListener(listener);
        if (closeListener != null) {
            searchView.setOnCloseListener(closeListener);
        }
        searchItem.setActionView(searchView);
        // COLLAPSE_ACTION_VIEW makes a tap on the item expand it into the search view instead of
        // firing it.
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                setOtherItemsVisible(menu, searchItem, false);
                searchView.requestFocus();
                // Returning true from both callbacks lets the expand or collapse go ahead.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                setOtherItemsVisible(menu, searchItem, true);
                // Passing false clears the text without submitting it.
                searchView.setQuery("", false);
                return true;
            }
        });
    }

    private void setOtherItemsVisible(Menu menu, MenuItem searchItem, boolean visible) {
        if (menu == null) {
            return;
        }
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Items are compared by identity, so only that exact search item object keeps its
            // visibility.
            if (item != searchItem) {
                item.setVisible(visible);
            }
        }
    }

    /**
     * A new thumbnail fetcher with its disk cache and the type placeholders set.
     */
    protected ImageFetcher createIconHelper() {
        // Thumbnails are sized to the list item image dimension, so each fetched picture fits one
        // row's image slot.
        ImageFetcher fetcher = new ImageFetcher(this,
                getResources().getDimensionPixelSize(R.dimen.list_item_image_size));
        fetcher.addImageCache(this, ".thumbnail/");
        fetcher.setLoadingImages(R.drawable.ic_ai, R.drawable.ic_psd, R.drawable.ic_image);
        return fetcher;
    }

    /**
     * The screen's fetcher, made on first use and closed with the screen.
     */
    public ImageFetcher getImageFetcher() {
        if (imageFetcher == null) {
            imageFetcher = createIconHelper();
        }
        return imageFetcher;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (imageFetcher != null) {
            // This runs after super.onDestroy. Clearing the field makes a later getImageFetcher
            // call build a new fetcher instead of handing out a closed one.
            imageFetcher.closeCache();
            imageFetcher = null;
        }
    }
}
