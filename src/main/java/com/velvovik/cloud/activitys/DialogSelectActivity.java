/*
 * Lists the user's dialogs and acts on a tap in one of two modes, picked by the
 * INTENT_EXTRA_FORWARD_TYPE extra. With type 0 (also the value when the extra is absent), a tap
 * opens that dialog in DialogMessageActivity, sets RESULT_OK and closes. With any other type, the
 * tapped dialog and the message from the "dialog_message_data" extra go to
 * MemberInviter.forwardMessage. In forward mode, a create row launches CreateDialogActivity for a
 * result, and a newly created dialog is confirmed before the message is forwarded to it.
 */
package com.velvovik.cloud.activitys;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.DialogListAdapter;
import com.velvovik.cloud.data.DialogData;
import com.velvovik.cloud.data.DialogMessageData;
import com.velvovik.cloud.helper.MemberInviter;
import com.velvovik.cloud.net.DialogDataManager;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.dialog.DialogHelper;

import java.util.ArrayList;

/**
 * 消息一键转发 选择menu dialog的页面
 */
public class DialogSelectActivity extends BaseActionBarActivity implements View.OnClickListener {

    public static final String INTENT_EXTRA_FORWARD_TYPE = "dialog_select_type";
    public static final int TYPE_FORWARD_TO_DIALOG = 1;
    public static final int TYPE_FORWARD_TO_COLLEAGUE = 2;

    /**
     * Lets onActivityResult tell the create-dialog result apart.
     */
    private static final int REQUEST_CODE_CREATE_DIALOG = 1214;

    @BindView(R.id.dialog_select_create_ll)
    View mLl_CreateDialog;
    @BindView(R.id.dialog_select_forward_message_ll)
    View mLl_ForwardMessage;

    @BindView(R.id.list)
    ListView mDialogList;

    /**
     * Null in plain selection mode, where it is never read.
     */
    private DialogMessageData forwardMessage;
    private DialogListAdapter adapter;

    /**
     * Created at the end of onCreate, after the item listener is registered but before any tap can
     * reach it.
     */
    private MemberInviter forwarder;

    private int forwardType;

    @Override
    protected void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);

        setContentView(R.layout.dialog_select_activity);
        ButterKnife.bind(this);

        forwardType = getIntent().getIntExtra(INTENT_EXTRA_FORWARD_TYPE, 0);
        forwardMessage = getIntent().getParcelableExtra("dialog_message_data");
        // Only the forward modes attach a listener to the create row, so in mode 0 it shows no
        // forward header and the row ignores taps.
        if (forwardType == 0) {
            setTitle(R.string.select_dialog);
            mLl_ForwardMessage.setVisibility(View.GONE);
        } else {
            setTitle(R.string.send_to_dialog_title);
            mLl_ForwardMessage.setVisibility(View.VISIBLE);
            mLl_CreateDialog.setOnClickListener(this);
        }
        mDialogList.setEmptyView(findViewById(R.id.empty_ll));

        // The adapter is given the full dialog list from DialogDataManager.
        ArrayList<DialogData> dialogList = DialogDataManager.getInstance().getDialogList();
        adapter = new DialogListAdapter(this, dialogList);
        mDialogList.setAdapter(adapter);

        mDialogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final DialogData dialog = (DialogData) parent.getItemAtPosition(position);

                if (forwardType == 0) {
                    Intent intent = new Intent(DialogSelectActivity.this, DialogMessageActivity.class);
                    intent.putExtra("dialog_data", dialog);
                    startActivity(intent);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    forwarder.forwardMessage(DialogSelectActivity.this, dialog, forwardMessage);
                }
            }
        });

        forwarder = new MemberInviter();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_select_create_ll: {
                Intent intent = new Intent(DialogSelectActivity.this, CreateDialogActivity.class);
                int entId = 0;
                // For forward-to-dialog, entId comes from the original message's dialog, which
                // must be known to DialogDataManager. For forward-to-colleague it comes from the
                // "ent_id" extra, defaulting to 0. Any other type sends entId 0 and no create
                // type.
                if (forwardType == TYPE_FORWARD_TO_DIALOG) {
                    entId = DialogDataManager.getInstance().getDialogById(forwardMessage.getDialogId()).getEntId();
                    intent.putExtra("create_dialog_type", 2);
                } else if (forwardType == TYPE_FORWARD_TO_COLLEAGUE) {
                    entId = getIntent().getIntExtra("ent_id", 0);
                    intent.putExtra("create_dialog_type", 3);
                }
                intent.putExtra("ent_id", entId);
                startActivityForResult(intent, REQUEST_CODE_CREATE_DIALOG);
                break;
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_CREATE_DIALOG: {
                // Only a RESULT_OK result is handled, and it must carry the new dialog under
                // "dialog_data".
                if (resultCode == RESULT_OK) {
                    final DialogData dialog = data.getParcelableExtra("dialog_data");
                    DialogHelper builder = DialogHelper.build(this);
                    // The prompt cannot be cancelled, so only its buttons close it. Only the
                    // positive button forwards; no action is attached to the negative one.
                    builder.setMessage(String.format(getString(R.string.forward_message_dialog_text), dialog.getName())).setCancelable(false);
                    builder.setOnPositiveListener(new DialogHelper.OnDialogListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface) {
                            forwarder.forwardMessage(DialogSelectActivity.this, dialog, forwardMessage);
                        }
                    });
                    builder.setOnNegativeListener(null);
                    builder.create().show();
                }
                break;
            }
        }
    }
}
