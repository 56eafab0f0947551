/*
 * Binds the single feedback EditText of UserFeedBackActivity by id in its constructor and nulls it
 * in unbind. A missing or wrongly typed view fails the lookup, and a second unbind throws.
 */
package com.velvovik.cloud.activitys;

import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.velvovik.cloud.R;

/**
 * Binds the fields of UserFeedBackActivity for UserFeedBackActivity_ViewBinder.
 */
public class UserFeedBackActivity_Unbinder<T extends UserFeedBackActivity> implements Unbinder {
    protected T target;

    public UserFeedBackActivity_Unbinder(T target, Finder finder, Object source) {
        this.target = target;
        target.mEt_Content = finder.findRequiredViewAsType(source, R.id.user_feedback_content_et, "field 'mEt_Content'", EditText.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        target.mEt_Content = null;
        this.target = null;
    }
}
