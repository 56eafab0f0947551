package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.AnnouncementAdapter;
import com.velvovik.cloud.data.DialogData;
import com.velvovik.cloud.data.DialogMessageData;
import com.velvovik.cloud.manager.ChatDataBaseManager;
import com.velvovik.library.activitys.BaseActivity;

import java.util.ArrayList;

/**
 * The notices of one enterprise notice dialog ("dialog_data"). A tap opens the notice in
 * AnnouncementDetailActivity. Opening the list marks the dialog read, and the result is always
 * RESULT_OK so the notice list is rebuilt.
 */
public class EntAnnouncementActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    @BindView(R.id.ent_announcement_lv)
    ListView mLv_Announcement;
    @BindView(R.id.ent_announcement_empty_tv)
    TextView mTv_Empty;

    private static final int REQUEST_NOTICE_DETAIL = 1;

    private DialogData dialogData;
    private AnnouncementAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ent_announcement);
        ButterKnife.bind(this);

        dialogData = getIntent().getParcelableExtra("dialog_data");
        setTitle(dialogData.getDialogName());
        mLv_Announcement.setEmptyView(mTv_Empty);
        mLv_Announcement.setOnItemClickListener(this);
        loadNotices();
        ChatDataBaseManager.getInstance().markDialogRead(dialogData.getDialogId());
    }

    private void loadNotices() {
        ArrayList<DialogMessageData> notices = ChatDataBaseManager.getInstance().getMessagesForDialog(dialogData.getDialogId());
        if (adapter == null) {
            adapter = new AnnouncementAdapter(this, notices, dialogData);
            mLv_Announcement.setAdapter(adapter);
        } else {
            adapter.setNotices(notices);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DialogMessageData message = (DialogMessageData) adapter.getItem(position);
        Intent intent = new Intent(this, AnnouncementDetailActivity.class);
        intent.putExtra("dialog_message_data", message);
        intent.putExtra("message_metedata", message.getMetadata());
        intent.putExtra("dialog_data", dialogData);
        startActivityForResult(intent, REQUEST_NOTICE_DETAIL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_NOTICE_DETAIL) {
            loadNotices();
        }
    }

    @Override
    public void finish() {
        setResult(RESULT_OK);
        super.finish();
    }
}
