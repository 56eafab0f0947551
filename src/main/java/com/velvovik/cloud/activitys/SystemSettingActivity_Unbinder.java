/*
 * Assigns the five SwitchCompat fields of SystemSettingActivity from the view tree in its
 * constructor and clears them again in unbind. Lookups go through Finder.findRequiredViewAsType,
 * which fails the bind when an id is absent or is not a SwitchCompat. unbind may be called only
 * once: a second call finds target null and throws.
 */
package com.velvovik.cloud.activitys;

import android.support.v7.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.velvovik.cloud.R;

/**
 * Binds the fields of SystemSettingActivity for SystemSettingActivity_ViewBinder.
 */
public class SystemSettingActivity_Unbinder<T extends SystemSettingActivity> implements Unbinder {
    protected T target;

    public SystemSettingActivity_Unbinder(T target, Finder finder, Object source) {
        this.target = target;
        // Each quoted field name appears only in the error message of a failed lookup.
        target.mSB_PushMsg = finder.findRequiredViewAsType(source, R.id.system_setting_push_msg_sb, "field 'mSB_PushMsg'", SwitchCompat.class);
        target.mSB_Thumbnails = finder.findRequiredViewAsType(source, R.id.system_setting_wifi_thumbnails_sb, "field 'mSB_Thumbnails'", SwitchCompat.class);
        target.mSB_OriginalPic = finder.findRequiredViewAsType(source, R.id.system_setting_upload_pic_sb, "field 'mSB_OriginalPic'", SwitchCompat.class);
        target.mSB_MultilineFileName = finder.findRequiredViewAsType(source, R.id.setting_multiline_filename_sb_btn, "field 'mSB_MultilineFileName'", SwitchCompat.class);
        target.mSB_FullScreenPreview = finder.findRequiredViewAsType(source, R.id.setting_full_screen_preview_sb_btn, "field 'mSB_FullScreenPreview'", SwitchCompat.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        target.mSB_PushMsg = null;
        target.mSB_Thumbnails = null;
        target.mSB_OriginalPic = null;
        target.mSB_MultilineFileName = null;
        target.mSB_FullScreenPreview = null;
        this.target = null;
    }
}
