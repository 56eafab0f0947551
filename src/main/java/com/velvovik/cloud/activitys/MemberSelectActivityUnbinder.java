/*
 * Sets the activity's panel field when created and nulls it on unbind, which can run only once.
 */
package com.velvovik.cloud.activitys;

import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.velvovik.cloud.R;

/**
 * Binds the fields of MemberSelectActivity for MemberSelectActivity_ViewBinder.
 */
public class MemberSelectActivityUnbinder<T extends MemberSelectActivity> implements Unbinder {
    protected T target;

    public MemberSelectActivityUnbinder(T target, Finder finder, Object source) {
        this.target = target;
        // Fails at bind time if the layout has no select_container_ll.
        target.mLl_containerView = finder.findRequiredViewAsType(source, R.id.select_container_ll, "field 'mLl_containerView'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A second unbind throws, because target was cleared on the first one.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        target.mLl_containerView = null;
        this.target = null;
    }
}
