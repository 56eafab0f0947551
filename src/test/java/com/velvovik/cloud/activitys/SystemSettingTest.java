/*
 * Toggles each switch on the system settings screen once, then checks two things: that the stored
 * setting flips under the getter the rest of the app reads, and that both settings screens show
 * the stored value.
 */
package com.velvovik.cloud.activitys;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.CompoundButton;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.R;
import com.velvovik.cloud.ServerTestBase;

import org.junit.Test;

public class SystemSettingTest extends ServerTestBase {

    @Test
    public void eachSwitchIsReadUnderTheNameItIsWrittenWith() throws Exception {
        // Values are captured before any click, so each assertion expects the opposite of whatever
        // was stored, whatever the defaults are.
        boolean thumbnails = AppSettings.isPreviewEnabled(app);
        boolean fullNames = AppSettings.isShowFullName(app);
        boolean original = AppSettings.isOriginalUpload(app);
        boolean fullScreen = AppSettings.isFullscreenPreview(app);
        boolean push = AppSettings.isAccessPushMessage(app);

        SystemSettingActivity system = launch(SystemSettingActivity.class, new Intent(app, SystemSettingActivity.class));
        system.findViewById(R.id.system_setting_wifi_thumbnails_sb).performClick();
        system.findViewById(R.id.setting_multiline_filename_sb_btn).performClick();
        system.findViewById(R.id.system_setting_upload_pic_sb).performClick();
        system.findViewById(R.id.setting_full_screen_preview_sb_btn).performClick();
        system.findViewById(R.id.system_setting_push_msg_sb).performClick();

        // The names the file list, the upload screens, the preview and the chat read them by.
        assertEquals(!thumbnails, AppSettings.isPreviewEnabled(app));
        assertEquals(!fullNames, AppSettings.isShowFullName(app));
        // One switch is expected to drive two getters: the single upload-original click must flip
        // both isIncludeOriginal and isOriginalUpload.
        assertEquals(!original, AppSettings.isIncludeOriginal(app));
        assertEquals(!original, AppSettings.isOriginalUpload(app));
        assertEquals(!fullScreen, AppSettings.isFullscreenPreview(app));
        assertEquals(!push, AppSettings.isAccessPushMessage(app));

        // The old settings screen shows the same push switch.
        SettingActivity old = launch(SettingActivity.class, new Intent(app, SettingActivity.class));
        assertEquals(!push, ((CompoundButton) old.findViewById(R.id.setting_access_push_switch_btn)).isChecked());
        // A fresh launch has to read the switch state back from storage, so a checked thumbnails
        // switch here shows the value was kept, not only drawn.
        SystemSettingActivity again = launch(SystemSettingActivity.class, new Intent(app, SystemSettingActivity.class));
        assertEquals(!thumbnails, ((CompoundButton) again.findViewById(R.id.system_setting_wifi_thumbnails_sb)).isChecked());
    }
}
