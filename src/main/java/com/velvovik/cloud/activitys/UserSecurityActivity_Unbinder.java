/*
 * Looks up the lock ListView of a UserSecurityActivity into mLv_Lock on construction and clears it
 * in unbind. The target is held until then and set to null afterwards, so a second unbind throws
 * IllegalStateException.
 */
package com.velvovik.cloud.activitys;

import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.velvovik.cloud.R;

/**
 * Binds the fields of UserSecurityActivity for UserSecurityActivity_ViewBinder.
 */
public class UserSecurityActivity_Unbinder<T extends UserSecurityActivity> implements Unbinder {
    protected T target;

    public UserSecurityActivity_Unbinder(T target, Finder finder, Object source) {
        this.target = target;
        target.mLv_Lock = finder.findRequiredViewAsType(source, R.id.user_security_lock_lv, "field 'mLv_Lock'", ListView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        target.mLv_Lock = null;
        this.target = null;
    }
}
