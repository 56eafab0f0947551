package com.velvovik.cloud.activitys;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.ToastUtils;

/**
 * Properties of one file or folder ("filedata"): name, location, size, creator and last change.
 * The values shown first come from the list; they are then replaced by the server's attributes.
 */
public class FileAttributeActivity extends BaseActivity {

    private FileData3 fileData;
    private AsyncTask loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_attribute);
        setTitle(R.string.file_attribute_title);

        fileData = getIntent().getParcelableExtra("filedata");
        showAttributes(fileData);
        loadAttributes();
    }

    private void loadAttributes() {
        if (!CloudHelper.isNetworkAvailable()) {
            ToastUtils.showToast(R.string.tip_net_is_not_available);
            return;
        }
        loadTask = new AsyncTask<Void, Void, FileData3>() {
            @Override
            protected FileData3 doInBackground(Void... params) {
                return CloudApi.getInstance().fetchFileAttribute(fileData.getMountId(), fileData.getFullpath(), fileData.getHash());
            }

            @Override
            protected void onPostExecute(FileData3 result) {
                super.onPostExecute(result);
                if (result == null) {
                    ToastUtils.showToast(R.string.tip_connect_server_failed);
                } else if (result.getCode() == 200) {
                    showAttributes(result);
                } else {
                    ToastUtils.showToastText(result.getErrorMsg());
                }
            }
        }.execute();
    }

    private void showAttributes(FileData3 data) {
        ((TextView) findViewById(R.id.file_attribute_name_tv)).setText(data.getFilename());
        ((TextView) findViewById(R.id.file_attribute_path_tv)).setText(data.getFullpath());
        View sizeRow = findViewById(R.id.file_attribute_size_ll);
        if (data.getDir() == 1) {
            sizeRow.setVisibility(View.GONE);
        } else {
            sizeRow.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.file_attribute_size_tv)).setText(DateUtil.formatFileSize(this, data.getFilesize()));
        }
        ((TextView) findViewById(R.id.file_attribute_creator_tv)).setText(data.getCreatorName());
        ((TextView) findViewById(R.id.file_attribute_create_time_tv)).setText(
                DateUtil.formatDate(data.getCreatorTime() * 1000L, "yyyy-MM-dd HH:mm", this));
        ((TextView) findViewById(R.id.file_attribute_modifier_tv)).setText(data.getLastMemberName());
        // The dateline is in seconds.
        ((TextView) findViewById(R.id.file_attribute_modify_time_tv)).setText(
                DateUtil.formatDate(data.getLastDateline() * 1000L, "yyyy-MM-dd HH:mm", this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }
}
