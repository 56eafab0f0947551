package com.velvovik.cloud.activitys;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.BindView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.fragmentitem.DialogFragment;
import com.velvovik.cloud.manager.ChatDataBaseManager;
import com.velvovik.library.dialog.ConfirmDialog;
import com.velvovik.library.util.ToastUtils;

/**
 * Private dialog settings. Adds clearing the local message history to the shared pin and mute
 * switches.
 */
public class DialogPrivateSettingActivity extends DialogBaseSettingActivity implements View
        .OnClickListener {

    @BindView(R.id.dialog_setting_clear_rl) RelativeLayout mRl_clearBtn;
    private AsyncTask clearTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRl_clearBtn.setOnClickListener(this);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.yk_activity_private_dialog_setting;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_setting_clear_rl:
                // Clearing needs confirmation, and the negative button does nothing.
                ConfirmDialog.with(this)
                        .setMessage(R.string.dialog_setting_clear_message_tip)
                        .setNegativeListener(null)
                        .setPositiveListener(new ConfirmDialog.OnConfirmListener() {
                            @Override
                            public void onConfirm(DialogInterface dialog) {
                                clearMessages();
                            }
                        })
                        .create()
                        .show();
                break;
        }


    }

    private void clearMessages() {
        ToastUtils.showProgressDialog(this, getString(R.string.tip_is_deleting), clearTask);
        // Messages are deleted from the local database off the main thread. On completion the
        // dialog list is notified and the progress dialog is dismissed.
        clearTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                ChatDataBaseManager.getInstance()
                        .clearDialogMessages(dialog.getDialogId());
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                DialogFragment.sendRefreshBroadcast(
                        DialogPrivateSettingActivity.this);

                Intent intent = new Intent();
                // RESULT_OK tells the caller that the messages were cleared. The intent carries no
                // extras.
                setResult(RESULT_OK, intent);
                ToastUtils.dismissProgressDialog(DialogPrivateSettingActivity.this);
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the clear task if it is still running when the screen is destroyed.
        if (clearTask != null) {
            clearTask.cancel(true);
        }
    }

}
