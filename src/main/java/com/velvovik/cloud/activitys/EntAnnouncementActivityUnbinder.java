package com.velvovik.cloud.activitys;

import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.velvovik.cloud.R;

/**
 * Binds the fields of EntAnnouncementActivity for EntAnnouncementActivity_ViewBinder.
 */
public class EntAnnouncementActivityUnbinder<T extends EntAnnouncementActivity> implements Unbinder {
    protected T target;

    public EntAnnouncementActivityUnbinder(T target, Finder finder, Object source) {
        this.target = target;
        target.mLv_Announcement = finder.findRequiredViewAsType(source, R.id.ent_announcement_lv, "field 'mLv_Announcement'", ListView.class);
        target.mTv_Empty = finder.findRequiredViewAsType(source, R.id.ent_announcement_empty_tv, "field 'mTv_Empty'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        target.mLv_Announcement = null;
        target.mTv_Empty = null;
        this.target = null;
    }
}
