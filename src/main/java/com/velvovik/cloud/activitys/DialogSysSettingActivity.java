package com.velvovik.cloud.activitys;

import com.velvovik.cloud.R;

/**
 * Settings of a system, admin or file-link dialog: only the shared pin and mute switches.
 */
public class DialogSysSettingActivity extends DialogBaseSettingActivity {

    @Override
    public int getLayoutResId() {
        return R.layout.activity_dialog_sys_setting;
    }
}
