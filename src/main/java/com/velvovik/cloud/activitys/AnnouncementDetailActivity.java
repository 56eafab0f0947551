/*
 * Shows one notice message and marks it read when the screen closes. The intent supplies the
 * message, its operation-log metadata and the dialog. With useWebView set, onCreate only loads a
 * web page for the message id. The other path inflates a layout, and bindData fills in the title,
 * scope, sender, time, content and attachment rows, then markAsRead sends a request through
 * SocketChatManager. On finish the message is marked read over the socket and in the local
 * database unless its flags are already 1, and onDestroy cancels any pending request.
 */
package com.velvovik.cloud.activitys;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.R;
import com.velvovik.cloud.chat.SocketChatManager;
import com.velvovik.cloud.data.DialogData;
import com.velvovik.cloud.data.DialogMember;
import com.velvovik.cloud.data.DialogMessageData;
import com.velvovik.cloud.data.DialogMessageFileData;
import com.velvovik.cloud.data.EnterpriseData;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.OperationLogData;
import com.velvovik.cloud.manager.ChatDataBaseManager;
import com.velvovik.cloud.manager.ContactCache;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.views.SearchItemViewFactory;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.data.BaseResponse;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.ToastUtils;
import com.velvovik.library.web.WebViewFactory;

import java.util.ArrayList;

public class AnnouncementDetailActivity extends BaseActivity implements View.OnClickListener {

    @BindView(R.id.notice_title_tv)
    TextView mTitle_tv;

    @BindView(R.id.notice_scope_tv)
    TextView mScope_tv;


    @BindView(R.id.notice_editor_tv)
    TextView mAnnouncer_tv;

    @BindView(R.id.notice_dateline_tv)
    TextView mTime_tv;

    @BindView(R.id.notice_unread_tv)
    TextView mUnread_tv;

    @BindView(R.id.notice_content_tv)
    TextView mContent_tv;

    @BindView(R.id.attachments_content_ll)
    LinearLayout mAttachments_ll;

    @BindView(R.id.notice_read_tv)
    TextView mRead_tv;

    /**
     * Passed under "dialog_message_data"; supplies the message and dialog ids, the sender, time,
     * content, files and flags.
     */
    private DialogMessageData messageData;

    /**
     * Passed under "message_metedata"; holds the notice title and the ids of the groups the notice
     * targets.
     */
    private OperationLogData metadata;

    /**
     * The notice dialog. Its creator is read as the enterprise id, and its dialog id is used when
     * marking the message read.
     */
    private DialogData announcement;

    /**
     * The request started by markAsRead, kept so that onDestroy can cancel it.
     */
    private AsyncTask loadTask;

    /**
     * Selects the web page path in onCreate. While it is true, the ButterKnife views stay unbound
     * and bindData never runs.
     */
    private boolean useWebView = true;
    private WebView webView;
    private View contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.notice_details_title);
        messageData = getIntent().getParcelableExtra("dialog_message_data");
        metadata = getIntent().getParcelableExtra("message_metedata");
        announcement = getIntent().getParcelableExtra("dialog_data");

        if (useWebView) {
            contentView = WebViewFactory.createWebViewLayout(this, null);
            webView = (WebView) contentView.findViewById(R.id.webview);
            setContentView(contentView);
            // The URL is built by formatting AppSettings.sessionCookie with the message id as its
            // argument.
            String url = String.format(AppSettings.sessionCookie, messageData.getMessageId());
            webView.loadUrl(url);
        } else {
            setContentView(R.layout.activity_announcement_detail);
            ButterKnife.bind(this);
            bindData();
        }
    }

    private void bindData() {
        // The dialog's creator must be a numeric string, since it is parsed as the enterprise id
        // used for both the enterprise lookup and the group lookups.
        int companyId = Integer.parseInt(announcement.getCreator());
        EnterpriseData entData = MountDataBaseManager.getInstance().getEnt(companyId);
        DialogMember dialogMember = ChatDataBaseManager.getInstance().getDialogMember(messageData.getDialogId(), messageData.getSenderId());
        ArrayList<Integer> groupIds = metadata.getScopeIds();

        String scopeName;
        // Scope text joins the group names with a full-width comma, with none after the last name;
        // for example, groups named Sales and Support give "Sales，Support". A null or empty id
        // list means the whole enterprise, and the enterprise name is used instead.
        if (groupIds != null) {
            if (groupIds.size() > 0) {
                scopeName = "";
                for (int i = 0; i < groupIds.size(); i++) {
                    int groupId = groupIds.get(i);
                    GroupData groupData = ContactCache.getInstance().getGroupById(groupId, companyId);
                    if (i == groupIds.size() - 1) {
                        scopeName += groupData.getName();
                    } else {
                        scopeName += groupData.getName() + "，";
                    }
                }
            } else {
                scopeName = String.format(getString(R.string.ent_notice_scope_name), entData.getEntName());
            }
        } else {
            scopeName = String.format(getString(R.string.ent_notice_scope_name), entData.getEntName());
        }
        mTitle_tv.setText(metadata.getTitle());
        mScope_tv.setText(String.format(getString(R.string.ent_notice_scope_text), scopeName));
        mAnnouncer_tv.setText(dialogMember.getName());
        mTime_tv.setText(DateUtil.formatTime(messageData.getDateline(), "yyyy/MM/dd HH:mm", AnnouncementDetailActivity.this));
        // Empty content hides the text view rather than leaving a blank block.
        if (TextUtils.isEmpty(messageData.getContent())) {
            mContent_tv.setVisibility(View.GONE);
        } else {
            mContent_tv.setText(messageData.getContent());
        }

        // Attachment rows are built only when the message carries at least one file.
        if (messageData.getFiles() != null && messageData.getFiles().size() > 0) {
            addAttachments();
        }

        markAsRead();
    }

    private void addAttachments() {
        SearchItemViewFactory searchItemViewFactory = new SearchItemViewFactory();
        ArrayList<DialogMessageFileData> attachments_arr = messageData.getFiles();
        if (attachments_arr.size() > 0) {
            for (int i = 0; i < attachments_arr.size(); i++) {
                View itemView = searchItemViewFactory.createItemView(AnnouncementDetailActivity.this,
                        11, i, attachments_arr.get(i), null);
                itemView.setOnClickListener(this);
                mAttachments_ll.addView(itemView);
            }
        }
    }

    private void markAsRead() {
        showLoading(true);
        // The callback hides the loading indicator first. errorCode 1 means no network, and only
        // httpCode 175 is inspected: a body code other than 200 shows the server's message, and a
        // null body shows a connection failure.
        loadTask = SocketChatManager.getInstance().requestUnreadCount(messageData.getMessageId(), new HttpEngine.ResponseCallback() {
            @Override
            public void onResponse(int httpCode, Object object, int errorCode) {
                showLoading(false);
                if (errorCode == 1) {
                    ToastUtils.showToast(R.string.tip_net_is_not_available);
                } else {
                    switch (httpCode) {
                        case 175:
                            if (object != null) {

                                BaseResponse baseResponse = (BaseResponse) object;
                                if (baseResponse.getCode() != 200) {
                                    ToastUtils.showMessage(baseResponse.getErrorMsg());
                                }
                            } else {
                                ToastUtils.showToast(R.string.tip_connect_server_failed);
                            }
                            break;
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        Object metadata = view.getTag();
        if (metadata instanceof DialogMessageFileData) {
            DialogMessageFileData attachment = (DialogMessageFileData) metadata;
        }

        switch (view.getId()) {

        }
    }

    @Override
    public void finish() {
        // Messages whose flags are already 1 are skipped. Otherwise the read state is sent over
        // the socket and stored locally as 1, and RESULT_OK is set only when the local update
        // reports success. This runs on both display paths, so the web page path is also marked
        // read here.
        if (messageData.getFlags() != 1) {
            SocketChatManager.getInstance().markMessageRead(announcement.getDialogId(), messageData.getMessageId());

            if (ChatDataBaseManager.getInstance().updateMessageStatById(announcement.getDialogId(), messageData.getMessageId(), 1)) {
                setResult(RESULT_OK);
            }
        }
        super.finish();
    }


    @Override
    protected void onDestroy() {
        // Cancels with interrupt so a request still running is stopped once the screen is gone.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroy();
    }
}
