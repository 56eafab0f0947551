/*
 * Fills the four view fields of a UserPasswordModifyActivity from the layout in the constructor
 * and sets them back to null in unbind, holding the target in between. unbind may run only once: a
 * second call finds target null and throws IllegalStateException.
 */
package com.velvovik.cloud.activitys;

import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.velvovik.cloud.R;

/**
 * Binds the fields of UserPasswordModifyActivity for UserPasswordModifyActivity_ViewBinder.
 */
public class UserPasswordModifyActivity_Unbinder<T extends UserPasswordModifyActivity> implements Unbinder {
    protected T target;

    public UserPasswordModifyActivity_Unbinder(T target, Finder finder, Object source) {
        this.target = target;
        // Each view is looked up by id in source and cast to the given class. The quoted string
        // names the field for the error raised when the lookup fails.
        target.mTv_Tip = finder.findRequiredViewAsType(source, R.id.user_password_modify_tip_tv, "field 'mTv_Tip'", TextView.class);
        target.mEt_OldPassword = finder.findRequiredViewAsType(source, R.id.user_password_modify_old_et, "field 'mEt_OldPassword'", EditText.class);
        target.mEt_NewPassword = finder.findRequiredViewAsType(source, R.id.user_password_modify_new_et, "field 'mEt_NewPassword'", EditText.class);
        target.mEt_ConfirmPassword = finder.findRequiredViewAsType(source, R.id.user_password_modify_confirm_et, "field 'mEt_ConfirmPassword'", EditText.class);
    }

    @Override
    public void unbind() {
        // Copied to a local so that the null check and the clearing work on the same reference.
        T target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        target.mTv_Tip = null;
        target.mEt_OldPassword = null;
        target.mEt_NewPassword = null;
        target.mEt_ConfirmPassword = null;
        this.target = null;
    }
}
