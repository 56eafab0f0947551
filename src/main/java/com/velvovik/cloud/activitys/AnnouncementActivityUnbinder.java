package com.velvovik.cloud.activitys;

import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.velvovik.cloud.R;

/**
 * Binds the fields of AnnouncementActivity for AnnouncementActivity_ViewBinder.
 */
public class AnnouncementActivityUnbinder<T extends AnnouncementActivity> implements Unbinder {
    protected T target;

    public AnnouncementActivityUnbinder(T target, Finder finder, Object source) {
        this.target = target;
        target.mContent_ll = finder.findRequiredViewAsType(source, R.id.notice_ll, "field 'mContent_ll'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        target.mContent_ll = null;
        this.target = null;
    }
}
