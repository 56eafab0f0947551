package com.velvovik.cloud.activitys;

import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.velvovik.cloud.R;

/**
 * Binds the fields of DialogPrivateSettingActivity for DialogPrivateSettingActivity_ViewBinder.
 */
public class DialogPrivateSettingActivityUnbinder<T extends DialogPrivateSettingActivity> implements Unbinder {
    protected T target;

    public DialogPrivateSettingActivityUnbinder(T target, Finder finder, Object source) {
        this.target = target;
        target.mRl_clearBtn = finder.findRequiredViewAsType(source, R.id.dialog_setting_clear_rl, "field 'mRl_clearBtn'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        target.mRl_clearBtn = null;
        this.target = null;
    }
}
