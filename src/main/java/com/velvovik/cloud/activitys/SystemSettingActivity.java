/*
 * Settings screen with five switches: push messages, original-picture upload, thumbnails,
 * multi-line file names and full-screen preview. Each switch is loaded from AppSettings when the
 * screen is created and written back to AppSettings on every toggle. The switch fields are filled
 * by ButterKnife.bind, so they stay null until that call in onCreate.
 */
package com.velvovik.cloud.activitys;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velvovik.cloud.R;
import com.velvovik.cloud.AppSettings;
import com.velvovik.library.activitys.BaseActivity;

public class SystemSettingActivity extends BaseActivity {
    @BindView(R.id.system_setting_push_msg_sb)
    SwitchCompat mSB_PushMsg;
    @BindView(R.id.system_setting_wifi_thumbnails_sb)
    SwitchCompat mSB_Thumbnails;
    @BindView(R.id.system_setting_upload_pic_sb)
    SwitchCompat mSB_OriginalPic;
    @BindView(R.id.setting_multiline_filename_sb_btn)
    SwitchCompat mSB_MultilineFileName;
    @BindView(R.id.setting_full_screen_preview_sb_btn)
    SwitchCompat mSB_FullScreenPreview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_setting);
        // Binding must follow setContentView, because the views it looks up live in that layout.
        // It must also precede initSwitches, which uses every switch.
        ButterKnife.bind(this);
        setTitle(R.string.main_setting_system_setting_title);

        initSwitches();
    }

    private void initSwitches() {

        // Each switch is checked before its listener is attached, so loading the stored value does
        // not trigger a listener and write the same value back.
        mSB_PushMsg.setChecked(AppSettings.isAccessPushMessage(this));
        mSB_PushMsg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The new state is saved immediately on each toggle; there is no separate save
                // step when leaving the screen.
                AppSettings.setAccessPushMessage(SystemSettingActivity.this, isChecked);
            }
        });

        mSB_OriginalPic.setChecked(AppSettings.isOriginalUpload(this));
        mSB_OriginalPic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.setOriginalUpload(SystemSettingActivity.this, isChecked);
            }
        });

        mSB_Thumbnails.setChecked(AppSettings.isDisplaysThumbnails(this));
        mSB_Thumbnails.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.setDisplaysThumbnails(SystemSettingActivity.this, isChecked);
            }
        });

        mSB_MultilineFileName.setChecked(AppSettings.isMultilineFilename(this));
        mSB_MultilineFileName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.setMultilineFilename(SystemSettingActivity.this, isChecked);
            }
        });

        mSB_FullScreenPreview.setChecked(AppSettings.isFullscreenPreview(this));
        mSB_FullScreenPreview.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.setFullscreenPreview(SystemSettingActivity.this, isChecked);
            }
        });
    }

}
