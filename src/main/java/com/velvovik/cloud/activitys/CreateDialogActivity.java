/*
 * Lists the colleagues of one enterprise and turns a tap on one of them into a private dialog
 * handed back to the caller. onCreate reads the enterprise id and starts loadMembers, whose
 * background task fills the list. The adapter calls back onMemberClick, which reuses the stored
 * dialog with the derived id or builds a new DialogData holding both members, then sets it as the
 * result and finishes. The loading task is kept in loadTask so onDestroy can cancel it.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.adapter.MemberListAdapter;
import com.velvovik.cloud.data.DialogData;
import com.velvovik.cloud.data.DialogMember;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.data.MemberListData;
import com.velvovik.cloud.manager.ChatDataBaseManager;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.library.activitys.BaseActivity;

import java.util.ArrayList;

/**
 * Starts a conversation with a colleague of the enterprise "ent_id" ("create_dialog_type" 2 when
 * forwarding to a dialog, 3 to a colleague). The private dialog goes back as "dialog_data"; one
 * that does not exist yet is made by the server with the first message sent to it.
 */
public class CreateDialogActivity extends BaseActivity implements MemberListAdapter.OnMemberClickListener {

    private int entId;
    private ListView memberList;
    private TextView emptyText;
    private AsyncTask loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_dialog);
        setTitle(R.string.create_dialog_title);

        // A missing extra gives enterprise id 0, which is passed unchanged to the server and into
        // the dialog id.
        entId = getIntent().getIntExtra("ent_id", 0);
        memberList = (ListView) findViewById(R.id.create_dialog_lv);
        emptyText = (TextView) findViewById(R.id.create_dialog_empty_tv);
        // The empty view doubles as the status line: it shows the loading text, an error, or the
        // no-member text when the filtered list is empty.
        memberList.setEmptyView(emptyText);
        loadMembers();
    }

    private void loadMembers() {
        emptyText.setText(R.string.tip_is_loading);
        loadTask = new AsyncTask<Void, Void, MemberListData>() {
            @Override
            protected MemberListData doInBackground(Void... params) {
                // Runs off the main thread. onPostExecute reads a null result as a failed
                // connection, and any code other than 200 shows the server's error message instead
                // of a list.
                return CloudApi.getInstance().fetchEntMembers(entId, 0, "");
            }

            @Override
            protected void onPostExecute(MemberListData data) {
                super.onPostExecute(data);
                if (data == null) {
                    emptyText.setText(R.string.tip_connect_server_failed);
                } else if (data.getCode() != 200) {
                    emptyText.setText(data.getErrorMsg());
                } else {
                    // The user can not start a conversation with himself.
                    ArrayList<MemberData> members = new ArrayList<>();
                    int myId = CloudApi.getInstance().getMemberId();
                    // A success with a null list still installs an empty adapter, so the empty
                    // view shows the no-member text.
                    if (data.getList() != null) {
                        for (MemberData member : data.getList()) {
                            if (member.getMemberId() != myId) {
                                members.add(member);
                            }
                        }
                    }
                    // This activity is passed as the click listener, so taps reach onMemberClick.
                    memberList.setAdapter(new MemberListAdapter(CreateDialogActivity.this, members, 1, CreateDialogActivity.this));
                    emptyText.setText(R.string.yk_empty_view_no_member_text);
                }
            }
        }.execute();
    }

    @Override
    public void onMemberClick(MemberListAdapter adapter, View view, int position) {
        MemberData member = (MemberData) adapter.getItem(position);
        int myId = CloudApi.getInstance().getMemberId();
        // The creator is both member ids, smaller first, then the enterprise id.
        String creator = Math.min(myId, member.getMemberId()) + "&" + Math.max(myId, member.getMemberId()) + "&" + entId;
        // With my id 42, member 17 and enterprise 3 the id is "private:17&42&3". It is the same
        // whichever of the two computes it, so hasDialog finds a stored dialog either way.
        String dialogId = "private:" + creator;

        DialogData dialogData;
        if (ChatDataBaseManager.getInstance().hasDialog(dialogId)) {
            dialogData = ChatDataBaseManager.getInstance().getDialogById(dialogId);
        } else {
            dialogData = new DialogData();
            dialogData.setDialogId(dialogId);
            dialogData.setType("private");
            dialogData.setDialogName(member.getName());
            dialogData.setCreator(creator);
            dialogData.setEntId(entId);
            // A new dialog lists the tapped colleague first and then the current user, whose name
            // comes from the mount database for this enterprise.
            ArrayList<DialogMember> members = new ArrayList<>();
            members.add(new DialogMember(member));
            DialogMember me = new DialogMember();
            me.setMemberId(myId);
            me.setName(MountDataBaseManager.getInstance().getEntMemberName(entId));
            members.add(me);
            dialogData.setMemberList(members);
        }
        Intent data = new Intent();
        data.putExtra("dialog_data", dialogData);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) keeps onPostExecute from running, so a late result does not touch the views
        // of a finished activity.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }
}
