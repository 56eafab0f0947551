package com.velvovik.cloud.activitys;

import android.support.v7.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.velvovik.cloud.R;

/**
 * Binds the pin and mute switches that DialogBaseSettingActivity declares.
 */
public class DialogSysSettingActivityUnbinder<T extends DialogSysSettingActivity> implements Unbinder {
    protected T target;

    public DialogSysSettingActivityUnbinder(T target, Finder finder, Object source) {
        this.target = target;
        target.mStickBtn = finder.findRequiredViewAsType(source, R.id.btn_setting_chat_top, "field 'mStickBtn'", SwitchCompat.class);
        target.mMuteNotificationsBtn = finder.findRequiredViewAsType(source, R.id.btn_setting_mute_notifications, "field 'mMuteNotificationsBtn'", SwitchCompat.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        target.mStickBtn = null;
        target.mMuteNotificationsBtn = null;
        this.target = null;
    }
}
