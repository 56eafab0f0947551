/*
 * Support-library fragment base that offers load-state flags for subclasses and a toast helper
 * that checks its own attachment first.
 */
package com.velvovik.library.fragment;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.velvovik.library.util.ToastUtils;

/**
 * Base of the app's fragments. The subclasses keep their load state in these flags.
 */
public class BaseFragment extends Fragment {

    protected boolean loaded;
    protected boolean isLoaded;
    protected boolean mLoaded;
    protected boolean isLoading;
    protected boolean isReadonly;

    /**
     * Tells the level (the enterprise) that the shown item belongs to.
     */
    protected void showLevelTip(String levelName) {
        // Not attached means getActivity can be null, so nothing is shown then, and nothing is
        // shown for null or empty names either.
        if (!TextUtils.isEmpty(levelName) && isAdded()) {
            ToastUtils.showToast(getActivity(), levelName);
        }
    }
}
