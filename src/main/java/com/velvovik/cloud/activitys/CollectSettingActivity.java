/*
 * Settings screen for one collection that shows its name and lets the user pin it to the top or
 * unpin it. Tapping the name opens CollectNameModifyActivity with request code 0, and a confirmed
 * new name is shown here and passed back to this screen's caller. Tapping the pin row shows a
 * loading dialog and starts an add or delete shortcut request through CloudApi. The result comes
 * back in onResponse under request id 130 or 131: on success the local MountDataBaseManager store
 * is updated, a library refresh broadcast is sent, and the screen closes. Any request still held
 * is cancelled in onDestroy.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.data.ShortCutsData;
import com.velvovik.cloud.fragmentitem.LibraryFragment;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.util.ToastUtils;

public class CollectSettingActivity extends BaseActivity implements View.OnClickListener, HttpEngine.ResponseCallback {

    private RelativeLayout nameLayout, topLayout;
    private TextView nameText, topText;
    private String collectName;
    /**
     * Defaults to 1 when the launching intent has no "collect_type" extra; it is the key for both
     * the local pin lookup and the shortcut requests.
     */
    private int collectType;
    /**
     * Read once in onCreate and never updated afterwards, because a successful toggle finishes the
     * activity.
     */
    private boolean isTop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect_setting);

        collectName = getIntent().getStringExtra("collect_name");
        collectType = getIntent().getIntExtra("collect_type", 1);
        isTop = MountDataBaseManager.getInstance().isEntShortCut(collectType);

        nameLayout = (RelativeLayout) findViewById(R.id.rl_collect_setting_name);
        nameText = (TextView) findViewById(R.id.tv_collect_setting_name);
        topLayout = (RelativeLayout) findViewById(R.id.rl_collect_setting_top);
        topText = (TextView) findViewById(R.id.tv_collect_setting_top);

        setTitle(R.string.title_setting);

        nameText.setText(collectName);
        // The label names the action a tap will perform, so a pinned collection shows the cancel
        // text.
        if (isTop) {
            topText.setText(R.string.lib_setting_to_top_cancel);
        } else {
            topText.setText(R.string.lib_setting_to_top);
        }


        nameLayout.setOnClickListener(this);
        topLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_collect_setting_name:
                Intent intent = new Intent(this, CollectNameModifyActivity.class);
                intent.putExtra("collect_name", collectName);
                intent.putExtra("collect_type", collectType);
                // Request code 0 is the only case handled in onActivityResult.
                startActivityForResult(intent, 0);
                break;

            case R.id.rl_collect_setting_top:
                // Whether to delete or add the shortcut is decided from isTop as read at creation.
                if (isTop) {
                    ToastUtils.showLoadingDialog(this, getString(R.string.lib_setting_dialog_loading), cancelTopTask);
                    cancelTopTask = com.velvovik.cloud.account.CloudApi.getInstance().deleteShortcut(this, collectType, 1);
                } else {
                    ToastUtils.showLoadingDialog(this, getString(R.string.lib_setting_dialog_loading), setTopTask);
                    setTopTask = com.velvovik.cloud.account.CloudApi.getInstance().addShortcut(this, collectType, 1);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    // With RESULT_OK, data is expected to be non-null and to carry the new name.
                    collectName = data.getStringExtra("collect_name");
                    nameText.setText(collectName);

                    Intent intent = new Intent();
                    intent.putExtra("collect_name", collectName);
                    // Sets this screen's own result so its caller also receives the renamed
                    // collection, even though this screen stays open.
                    setResult(RESULT_OK, intent);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels any shortcut request started here when the screen is destroyed.
        if (setTopTask != null) {
            setTopTask.cancel(true);
        }

        if (cancelTopTask != null) {
            cancelTopTask.cancel(true);
        }
    }

    /**
     * Each field holds the task returned by the most recent add or delete call and is replaced on
     * every tap.
     */
    private AsyncTask setTopTask, cancelTopTask;

    @Override
    public void onResponse(int requestId, Object result, int statusCode) {
        // Runs for every response, so the loading dialog is dismissed on success and on failure
        // alike.
        ToastUtils.dismissDialog(CollectSettingActivity.this);

        // status 1: network not available
        if (statusCode == 1) {
            // Handling continues after this toast, so a null result with status 1 also shows the
            // connect-failed toast below.
            ToastUtils.showToast(R.string.tip_net_is_not_available);
        }

        // 130: set to top, 131: cancel top
        if (requestId == 130) {
            if (result != null) {
                ShortCutsData shortCutsData = (ShortCutsData) result;

                // Only code 200 counts as success; any other code shows the server's error message
                // and keeps the screen open.
                if (shortCutsData.getCode() == 200) {
                    MountDataBaseManager.getInstance().addShortCut(shortCutsData);
                    LibraryFragment.sendRefreshBroadcast(CollectSettingActivity.this, true);
                    ToastUtils.showToast(R.string.collect_setting_to_top_toast);
                    finish();
                } else {
                    ToastUtils.showErrorToast(shortCutsData.getErrorMsg());
                }
            } else {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        } else if (requestId == 131) {
            if (result != null) {
                ShortCutsData shortCutsData = (ShortCutsData) result;

                if (shortCutsData.getCode() == 200) {
                    // Mirrors the 130 branch but removes the shortcut from the local store.
                    MountDataBaseManager.getInstance().removeShortCut(shortCutsData);
                    LibraryFragment.sendRefreshBroadcast(CollectSettingActivity.this, true);
                    ToastUtils.showToast(R.string.collect_setting_to_top_cancel_toast);
                    finish();
                } else {
                    ToastUtils.showErrorToast(shortCutsData.getErrorMsg());
                }
            } else {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        }
    }
}
