/*
 * Lists enterprise notices and rebuilds the list after one is edited. loadAnnouncements reads the
 * notice dialogs from ChatDataBaseManager and adds one row per dialog through
 * SearchItemViewFactory. Clicking a row whose tag is a DialogData opens EntAnnouncementActivity
 * for a result. When that returns RESULT_OK, the rows are cleared and built again, and finish
 * always reports RESULT_OK to this activity's caller.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.DialogData;
import com.velvovik.cloud.manager.ChatDataBaseManager;
import com.velvovik.cloud.views.SearchItemViewFactory;
import com.velvovik.library.activitys.BaseActivity;

import java.util.ArrayList;

public class AnnouncementActivity extends BaseActivity implements View.OnClickListener {

    @BindView(R.id.notice_ll)
    LinearLayout mContent_ll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.announcement_activity);
        ButterKnife.bind(this);
        setTitle(R.string.ent_default_name);
        loadAnnouncements();
    }

    private void loadAnnouncements() {
        SearchItemViewFactory searchItemViewFactory = new SearchItemViewFactory();
        ArrayList<DialogData> announcements_arr = ChatDataBaseManager.getInstance().getNoticeDialogs();
        if (announcements_arr.size() > 0) {
            for (int i = 0; i < announcements_arr.size(); i++) {
                // Uses view type 8 with the list index as the position. This activity is each
                // row's click listener, so onClick acts only on rows whose tag is a DialogData.
                View itemView = searchItemViewFactory.createItemView(AnnouncementActivity.this,
                        8, i, announcements_arr.get(i), null);
                itemView.setOnClickListener(this);
                mContent_ll.addView(itemView);
            }
        }
    }

    @Override
    public void onClick(View view) {
        Object metadata = view.getTag();
        if (metadata instanceof DialogData) {
            DialogData dialogData = (DialogData) metadata;
            Intent intent = new Intent(this, EntAnnouncementActivity.class);
            intent.putExtra("dialog_data", dialogData);
            // REQUEST_EDIT_NOTICE (1209) is the request code that onActivityResult matches to
            // refresh the list.
            startActivityForResult(intent, REQUEST_EDIT_NOTICE);
        }
    }

    private static final int REQUEST_EDIT_NOTICE = 1209;

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
        switch (requestCode) {
            case REQUEST_EDIT_NOTICE:
                if (responseCode == RESULT_OK) {
                    // Removing the existing rows first keeps a reload from appending a second copy
                    // of every notice.
                    mContent_ll.removeAllViews();
                    loadAnnouncements();
                }
                break;
        }
    }

    @Override
    public void finish() {
        // Sets RESULT_OK on every exit, whether or not any notice changed.
        setResult(RESULT_OK);
        super.finish();
    }
}
