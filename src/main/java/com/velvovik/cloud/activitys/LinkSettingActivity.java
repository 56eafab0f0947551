package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.data.FilePermission;
import com.velvovik.cloud.data.ShareLinkData;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.ToastUtils;

import java.text.SimpleDateFormat;

/**
 * Options of a share link for "filedata" (validity, download right, password), then the link is
 * made and handed to the channel chosen before ("shareAction"): 1 copy the link, 2 SMS, 3 e-mail,
 * 4 WeChat, 5 WeChat Moments, 8 QQ. Download can be allowed only where the library
 * ("mount_property_data") allows reading.
 */
public class LinkSettingActivity extends BaseActivity implements HttpEngine.ResponseCallback {

    private int shareAction;
    private FileData3 fileData;
    private RadioGroup deadlineGroup;
    private CheckBox downloadCheck;
    private EditText passwordEdit;
    private AsyncTask linkTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link_setting);

        shareAction = getIntent().getIntExtra("shareAction", 1);
        fileData = getIntent().getParcelableExtra("filedata");
        String shareTitle = getIntent().getStringExtra("shareTitle");
        setTitle(TextUtils.isEmpty(shareTitle) ? getString(R.string.share) : shareTitle);

        deadlineGroup = (RadioGroup) findViewById(R.id.link_setting_deadline_rg);
        downloadCheck = (CheckBox) findViewById(R.id.link_setting_download_cb);
        passwordEdit = (EditText) findViewById(R.id.link_setting_password_et);

        FilePermission permission = getIntent().getParcelableExtra("mount_property_data");
        boolean canDownload = permission == null || permission.canRead();
        downloadCheck.setEnabled(canDownload);
        downloadCheck.setChecked(canDownload);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ok_btn, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.btn_ok_menu) {
            createLink();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void createLink() {
        if (!CloudHelper.isNetworkAvailable()) {
            ToastUtils.showToast(R.string.tip_net_is_not_available);
            return;
        }
        int days;
        switch (deadlineGroup.getCheckedRadioButtonId()) {
            case R.id.link_setting_deadline_1_rb:
                days = 1;
                break;
            case R.id.link_setting_deadline_7_rb:
                days = 7;
                break;
            case R.id.link_setting_deadline_30_rb:
                days = 30;
                break;
            default:
                days = 0;
                break;
        }
        // No deadline means the link does not expire.
        String deadline = days > 0 ? CloudHelper.getDayEndTime(days, new SimpleDateFormat("yyyy/MM/dd HH:mm"), false) : "";
        String auth = downloadCheck.isChecked() ? "file_read" : "file_preview";
        String password = passwordEdit.getText().toString().trim();
        linkTask = CloudApi.getInstance().createFileLink(this, fileData.getMountId(), fileData, deadline, auth,
                password, "", String.valueOf(days));
        if (linkTask != null) {
            ToastUtils.showLoadingDialog(this, getString(R.string.lib_setting_dialog_loading), linkTask);
        }
    }

    @Override
    public void onResponse(int id, Object result, int errorCode) {
        ToastUtils.dismissLoadingDialog(this);
        if (errorCode == 1) {
            ToastUtils.showToast(R.string.tip_net_is_not_available);
        } else if (id == 118) {
            if (result == null) {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            } else if (((BaseData) result).getCode() == 200) {
                shareLink(((ShareLinkData) result).getLink());
            } else {
                ToastUtils.showToastText(((BaseData) result).getErrorMsg());
            }
        }
    }

    private void shareLink(String link) {
        String name = fileData.getFilename();
        String text = String.format(getString(R.string.link_setting_share_text), name, link);
        switch (shareAction) {
            case 2: {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
                intent.putExtra("sms_body", text);
                startActivity(intent);
                break;
            }
            case 3: {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_SUBJECT, name);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(Intent.createChooser(intent, getString(R.string.title_send_email)));
                break;
            }
            case 4:
            case 5:
                CloudHelper.shareWebpageToWeChat(this, name, text,
                        BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_logo), link, shareAction == 5);
                break;
            case 8:
                CloudHelper.shareToQq(this, name, text, "", link, null);
                break;
            default:
                DateUtil.copyToClipboard(this, link);
                ToastUtils.showToast(R.string.link_setting_link_copied);
                break;
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (linkTask != null) {
            linkTask.cancel(true);
        }
    }
}
