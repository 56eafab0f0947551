package com.velvovik.cloud.activitys;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.data.FileActivityData;
import com.velvovik.cloud.data.FileActivityListData;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.dialog.DialogHelper;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;

/**
 * Version history of one file ("filedata"), newest first. Tapping an older version offers to
 * make it the current one again.
 */
public class HistoryActivity extends BaseActivity implements HttpEngine.ResponseCallback,
        AdapterView.OnItemClickListener {

    private FileData3 fileData;
    private ListView historyList;
    private TextView emptyText;
    private HistoryAdapter adapter;
    private AsyncTask loadTask;
    private AsyncTask revertTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        fileData = getIntent().getParcelableExtra("filedata");
        setTitle(fileData.getFilename());

        historyList = (ListView) findViewById(R.id.history_lv);
        emptyText = (TextView) findViewById(R.id.history_empty_tv);
        historyList.setEmptyView(emptyText);
        historyList.setOnItemClickListener(this);
        adapter = new HistoryAdapter(this);
        historyList.setAdapter(adapter);
        loadHistory();
    }

    private void loadHistory() {
        emptyText.setText(R.string.tip_is_loading);
        int entId = MountDataBaseManager.getInstance().getEntIdByMountId(fileData.getMountId());
        loadTask = CloudApi.getInstance().fetchHistory(this, fileData.getMountId(), entId, fileData.getFullpath());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The first row is the current version.
        if (position == 0) {
            return;
        }
        final FileActivityData version = adapter.getItem(position);
        DialogHelper.build(this)
                .setMessage(String.format(getString(R.string.history_revert_confirm), version.getVersion()))
                .setOnPositiveListener(new DialogHelper.OnDialogListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface) {
                        revertTask = CloudApi.getInstance().revertFile(fileData.getFullpath(), fileData.getMountId(),
                                version.getHid(), HistoryActivity.this);
                        ToastUtils.showLoadingDialog(HistoryActivity.this, getString(R.string.lib_setting_dialog_loading), revertTask);
                    }
                })
                .setOnNegativeListener(null)
                .create()
                .show();
    }

    @Override
    public void onResponse(int id, Object result, int errorCode) {
        ToastUtils.dismissLoadingDialog(this);
        if (errorCode == 1) {
            emptyText.setText(R.string.tip_net_is_not_available);
            ToastUtils.showToast(R.string.tip_net_is_not_available);
            return;
        }
        if (result == null) {
            emptyText.setText(R.string.tip_connect_server_failed);
            ToastUtils.showToast(R.string.tip_connect_server_failed);
            return;
        }
        BaseData data = (BaseData) result;
        if (data.getCode() != 200) {
            emptyText.setText(data.getErrorMsg());
            ToastUtils.showToastText(data.getErrorMsg());
            return;
        }
        switch (id) {
            case 117:
                adapter.setItems(((FileActivityListData) result).getList());
                emptyText.setText(R.string.history_empty);
                break;
            case 121:
                ToastUtils.showToast(R.string.history_revert_done);
                setResult(RESULT_OK);
                loadHistory();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (revertTask != null) {
            revertTask.cancel(true);
        }
    }

    private static class HistoryAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;
        private ArrayList<FileActivityData> items = new ArrayList<>();

        HistoryAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        void setItems(ArrayList<FileActivityData> items) {
            this.items = items != null ? items : new ArrayList<FileActivityData>();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public FileActivityData getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.activity_history_item, parent, false);
            }
            FileActivityData item = items.get(position);
            TextView titleView = (TextView) convertView.findViewById(R.id.history_item_title_tv);
            TextView descView = (TextView) convertView.findViewById(R.id.history_item_desc_tv);
            titleView.setText(String.format(context.getString(R.string.history_item_title), item.getVersion(), item.getActName()));
            // The dateline is in seconds.
            descView.setText(item.getMemberName() + "  "
                    + DateUtil.formatDate(item.getDateline() * 1000L, "yyyy-MM-dd HH:mm", context) + "  "
                    + DateUtil.formatFileSize(context, item.getFileSize()));
            return convertView;
        }
    }
}
