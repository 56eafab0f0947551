/*
 * Looks up the two switches and the clear row of a private dialog settings screen, puts them on
 * the target activity, and nulls them again on unbind. The constructor must run first. unbind
 * clears the target too, so calling it twice throws.
 */
package com.velvovik.cloud.activitys;

import android.support.v7.widget.SwitchCompat;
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
        // The switches must be SwitchCompat at these ids, or the required lookup fails.
        target.mStickBtn = finder.findRequiredViewAsType(source, R.id.btn_setting_chat_top, "field 'mStickBtn'", SwitchCompat.class);
        target.mMuteNotificationsBtn = finder.findRequiredViewAsType(source, R.id.btn_setting_mute_notifications, "field 'mMuteNotificationsBtn'", SwitchCompat.class);
        target.mRl_clearBtn = finder.findRequiredViewAsType(source, R.id.dialog_setting_clear_rl, "field 'mRl_clearBtn'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        target.mStickBtn = null;
        target.mMuteNotificationsBtn = null;
        target.mRl_clearBtn = null;
        this.target = null;
    }
}
