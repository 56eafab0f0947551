/*
 * Assigns the device list and the new-device switch of UserDeviceManageActivity in the constructor
 * and clears both in unbind. A lookup fails when an id is missing or has the wrong view class, and
 * a second unbind throws because target is already null.
 */
package com.velvovik.cloud.activitys;

import android.support.v7.widget.SwitchCompat;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.velvovik.cloud.R;

/**
 * Binds the fields of UserDeviceManageActivity for UserDeviceManageActivity_ViewBinder.
 */
public class UserDeviceManageActivity_Unbinder<T extends UserDeviceManageActivity> implements Unbinder {
    protected T target;

    public UserDeviceManageActivity_Unbinder(T target, Finder finder, Object source) {
        this.target = target;
        // The quoted field names appear only in the message of a failed lookup.
        target.mLv_Devices = finder.findRequiredViewAsType(source, R.id.user_device_manage_lv, "field 'mLv_Devices'", ListView.class);
        target.mSB_DisableNewDevice = finder.findRequiredViewAsType(source, R.id.user_device_manage_new_device_sb, "field 'mSB_DisableNewDevice'", SwitchCompat.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        target.mLv_Devices = null;
        target.mSB_DisableNewDevice = null;
        this.target = null;
    }
}
