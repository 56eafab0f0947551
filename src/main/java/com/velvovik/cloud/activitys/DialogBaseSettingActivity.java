package com.velvovik.cloud.activitys;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.velvovik.cloud.R;
import com.velvovik.cloud.chat.SocketChatManager;
import com.velvovik.cloud.data.DialogData;
import com.velvovik.cloud.data.DialogSetting;
import com.velvovik.cloud.fragmentitem.DialogFragment;
import com.velvovik.cloud.manager.ChatDataBaseManager;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Base for dialog setting screens. Subclasses supply the layout, and this class binds the pin and
 * mute switches. Every change sends both flags together, and the reply comes back through
 * onResponse.
 */
public abstract class DialogBaseSettingActivity extends BaseActivity implements
        HttpEngine.ResponseCallback {
    @BindView(R.id.btn_setting_chat_top) SwitchCompat mStickBtn;
    @BindView(R.id.btn_setting_mute_notifications)
    SwitchCompat mMuteNotificationsBtn;
    private AsyncTask stickTask;
    private AsyncTask muteTask;
    protected DialogData dialog;
    /**
     * 1 when the dialog is pinned, 0 otherwise. It goes out as the "top" value with every update,
     * so a mute change keeps the current pin state.
     */
    private int topState;

    public abstract int getLayoutResId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        ButterKnife.bind(this);

        setTitle(R.string.dialog_setting_private_title);

        String dialogId = getIntent().getStringExtra("dialogId");
        dialog = ChatDataBaseManager.getInstance()
                .getDialogById(dialogId);

        // A positive sort index means pinned: an index of 3 gives 1, and an index of 0 gives 0.
        topState = dialog.getSortIndex() > 0 ? 1 : 0;
        // The switch is set before its listener is attached, so showing the stored state sends no
        // request.
        mStickBtn.setChecked(dialog.getSortIndex() > 0);
        mStickBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                ChatDataBaseManager.getInstance().updateDialogSticky(dialog);
                DialogFragment.sendRefreshBroadcast(DialogBaseSettingActivity.this);
                topState = isChecked ? 1 : 0;
                // Each request carries both flags, so the current mute switch is sent along with
                // the new pin state.
                stickTask = SocketChatManager.getInstance().setDialogSetting(dialog
                                .getDialogId(), topState,
                        mMuteNotificationsBtn.isChecked() ? 1 : 0, DialogBaseSettingActivity.this);

            }
        });

        DialogSetting setting = dialog.getFileInfo();
        // With no stored setting, the mute switch starts off.
        if (setting == null) {
            mMuteNotificationsBtn.setChecked(false);
        } else {
            mMuteNotificationsBtn.setChecked(setting.getNotDisturb());

        }

        mMuteNotificationsBtn.setOnCheckedChangeListener(new CompoundButton
                .OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                muteTask = SocketChatManager.getInstance().setDialogSetting(dialog.getDialogId(),
                        topState, isChecked ? 1 : 0,
                        DialogBaseSettingActivity.this);
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Stops any pending request when the screen is destroyed.
        if (stickTask != null) {
            stickTask.cancel(true);
        }
        if (muteTask != null) {
            muteTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onResponse(int type, Object object, int errorCode) {
        // network unavailable
        if (errorCode == 1) {
            ToastUtils.showToast(R.string.tip_net_is_not_available);
            return;
        }

        // response to the dialog setting update
        if (type == 176) {
            if (object != null) {
                ResponseData responseData = (ResponseData) object;
                // The setting is saved locally only on code 200. The saved values are read from
                // the switch and topState at reply time, not from the request.
                if (responseData.getCode() == 200) {

                    Map<String, Object> data = new HashMap<>();

                    // The same two flags are kept as a map under "not_disturb" and "top", and
                    // stored as the setting value alongside the typed fields.
                    data.put("not_disturb", mMuteNotificationsBtn.isChecked()?1:0);
                    data.put("top", topState);

                    DialogSetting dialogSetting = new DialogSetting();
                    dialogSetting.setDialogId(dialog.getDialogId());
                    dialogSetting.setSetting(new Gson().toJson(data));
                    dialogSetting.setTop(topState);
                    dialogSetting.setNotDisturb(mMuteNotificationsBtn.isChecked());
                    // The dateline is in milliseconds.
                    dialogSetting.setDateline(System.currentTimeMillis());

                    ChatDataBaseManager.getInstance()
                            .saveDialogSetting(dialogSetting);

                } else {
                    ToastUtils.showToast(responseData.getErrorMsg());
                }

            } else {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        }
    }
}
