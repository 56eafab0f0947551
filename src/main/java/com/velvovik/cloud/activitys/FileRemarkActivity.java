package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.account.FileTypeUtils;
import com.velvovik.cloud.account.OfflineCache;
import com.velvovik.cloud.adapter.RemarkAdapter;
import com.velvovik.cloud.data.ChatMessage;
import com.velvovik.cloud.data.DialogMessageData;
import com.velvovik.cloud.data.EnterpriseData;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.data.FilePermission;
import com.velvovik.cloud.data.ItemPageData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.data.CommonData;
import com.velvovik.library.image.ImageFetcher;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.InputHelper;
import com.velvovik.library.util.ToastUtils;

import io.github.rockerhieu.emojicon.EmojiconEditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class FileRemarkActivity extends BaseActivity implements AdapterView.OnItemClickListener, HttpEngine.ResponseCallback
{
    private static final int REQUEST_REMIND = 1013;
    private static final int LOAD_MORE = 1;

    private FileData3 fileData;

    private int mountId;
    private ArrayList<MemberData> remindMembers = new ArrayList<MemberData>();
    private boolean remindAll = false;
    private MemberData replyMember;
    private RemarkAdapter adapter;

    private AsyncTask listTask;
    private AsyncTask sendTask;
    private InputHelper inputHelper;
    private ImageFetcher imageLoader;

    private ListView listView;
    private TextView countView;
    private TextView emptyTextView;
    private View headerView;

    private EmojiconEditText editText;
    private ImageView iconView;
    private TextView nameView, sizeView;

    private Button sendButton;
    private Button remindButton;

    private int offset = 0;
    private boolean listReady;
    private boolean loadingMore;
    private boolean hasMore = true;
    private boolean hasReplyMember;

    private int messageCount = 0;
    private final Handler handler = new RemarkHandler(this);
    private int contextPosition = 0;

    private HashMap<String, Integer> mentionMap = new HashMap<String, Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.yk_activity_file_remark);
        setTitle(R.string.yk_activity_title_file_remark);

        fileData = getIntent().getParcelableExtra("filedata");
        mountId = MountDataBaseManager.getInstance().getEntIdByMountId(fileData.getMountId());
        replyMember = getIntent().getParcelableExtra("member_data");
        if (replyMember != null)
        {
            hasReplyMember = true;
        }
        initViews();

        bindData();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.yk_menu_file_remark_copy, menu);

        contextPosition = position;
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final ChatMessage targetPost = (ChatMessage) listView.getItemAtPosition(contextPosition);

        switch (item.getItemId())
        {
            case R.id.yk_file_remark_copy_menu:
                if (targetPost != null)
                {
                    copyComment(targetPost);
                }
                break;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    private void initViews()
    {
        imageLoader = new ImageFetcher(this, getResources().getDimensionPixelSize(R.dimen.list_item_image_size));
        imageLoader.setCacheDir(this, ".thumbnail/");
        imageLoader.setDefaultImages(R.drawable.ic_ai, R.drawable.ic_psd, R.drawable.ic_image);

        iconView = (ImageView) findViewById(R.id.remark_file_item_pic);
        nameView = (TextView) findViewById(R.id.remark_file_item_name);
        sizeView = (TextView) findViewById(R.id.remark_file_item_size);

        sendButton = (Button) findViewById(R.id.remark_send_btn);
        remindButton = (Button) findViewById(R.id.remark_remind_btn);
        editText = (EmojiconEditText) findViewById(R.id.remark_edit);
        listView = (ListView) findViewById(R.id.list);
        listView.setEmptyView(findViewById(R.id.empty_ll));
        emptyTextView = (TextView) findViewById(R.id.empty);
        countView = (TextView) findViewById(R.id.remark_message_count);
        headerView = getLayoutInflater().inflate(R.layout.yk_list_small_header_view, null);
        headerView.setVisibility(View.GONE);

        sendButton.setEnabled(false);
        editText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                sendButton.setEnabled(charSequence.length() > 0 && !TextUtils.isEmpty(charSequence.toString().trim()) && charSequence.length() <= 800);
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                if (editable.length() > 800)
                {
                    ToastUtils.showMessage(FileRemarkActivity.this, String.format(getString(R.string.tip_content_limit), 800));
                    editable.delete(800, editable.length());
                }
            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean b)
            {
                if (!b)
                {
                    DateUtil.hideSoftInput(FileRemarkActivity.this, editText);
                }
            }
        });

        editText.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                {
                    scrollToBottom();

                }
                return false;
            }
        });

        inputHelper = new InputHelper(this);
        inputHelper.attach(editText);

        remindButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(FileRemarkActivity.this, RemindMemberListActivity.class);
                intent.putExtra("mount_id", fileData.getMountId());
                intent.putExtra("remind_member_type", 0);
                startActivityForResult(intent, REQUEST_REMIND);
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String message = editText.getText().toString();
                ChatMessage chatMessage = new ChatMessage();
                int entId = MountDataBaseManager.getInstance().getEntIdByMountId(fileData.getMountId());
                EnterpriseData enterpriseData = MountDataBaseManager.getInstance().getEnt(entId);
                chatMessage.setDatelineMs(System.currentTimeMillis());
                chatMessage.setMemberName(enterpriseData.getMemberName());
                chatMessage.setMemberId(CloudApi.getInstance().getMemberId());
                chatMessage.setMessage(message);
                adapter.addItem(chatMessage);
                adapter.notifyDataSetChanged();
                editText.setText("");
                sendButton.setEnabled(false);

                //处理@All
                if(message.contains("@all\u0001"))
                {
                    if (remindAll)
                    {
                        message = message.replace("@all\u0001", "[@ id=all]@all[/@]" + " ").replaceAll("\u0001", " ");
                    }
                }else {
                    message = DialogMessageData.encodeMentions(message,remindMembers,mentionMap);
                }

                sendTask = CloudApi.getInstance().addFileRemark(fileData.getMountId(), fileData.getFileHash(), fileData.getFullpath(), fileData.getFilesize(), message, FileRemarkActivity.this);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            private boolean atTop;
            private int scrollState;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                this.scrollState = scrollState;
                maybeLoadMore();
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                if (firstVisibleItem == 0
                        && listReady && hasMore && !loadingMore)
                {
                    if (listView.getChildAt(0) != null)
                    {
                        atTop = listView.getChildAt(0).getTop() == 0;
                    }
                }
                else
                {
                    atTop = false;
                }
            }

            private void maybeLoadMore()
            {
                if (scrollState == SCROLL_STATE_IDLE
                        && atTop
                        )
                {
                    loadingMore = true;
                    headerView.setVisibility(View.VISIBLE);
                    handler.removeMessages(LOAD_MORE);
                    handler.sendEmptyMessage(LOAD_MORE);
                }
            }
        });

        listView.setOnItemClickListener(this);
        registerForContextMenu(listView);
    }

    private void bindData()
    {
        if (fileData != null)
        {
            nameView.setText(fileData.getFilename());
            if (fileData.getDir() == 1)
            {
                FilePermission filePermission = fileData.getPermission();
                if (filePermission != null && filePermission.getCollectionType().equals("private"))
                {
                    iconView.setImageResource(R.drawable.yk_ic_collection_folder);
                }
                else
                {
                    iconView.setImageResource(R.drawable.yk_ic_dir);
                }

                sizeView.setVisibility(View.GONE);
             }
            else
            {
                iconView.setImageResource(fileData.getIconResId(this));
                if(FileTypeUtils.isDesignFile(fileData.getFilename())){
                    if(FileTypeUtils.getExtension(fileData.getFilename()).equals("ai")){
                        iconView.setTag(2);
                    }else if(FileTypeUtils.getExtension(fileData.getFilename()).equals("psd")){
                        iconView.setTag(1);
                    }else {
                        iconView.setTag(0);
                    }
                    String previewUrl=fileData.getPreviewUrl();
                    imageLoader.loadImage(previewUrl, iconView, false);
                }
                sizeView.setVisibility(View.VISIBLE);
                sizeView.setText(DateUtil.formatFileSize(this, fileData.getFilesize()));
            }

            ItemPageData itemPageData = OfflineCache.loadFileRemarks();
            ArrayList<ChatMessage> postArrayList = itemPageData == null ? null : itemPageData.getItems();

            adapter = new RemarkAdapter(this, postArrayList);
            hasMore = adapter.getCount() == 20;
            if (hasMore)
            {
                listView.addHeaderView(headerView);
            }
            listView.setAdapter(adapter);
            scrollToBottom();
            emptyTextView.setText(R.string.tip_is_loading);
            offset = 0;
            listTask = CloudApi.getInstance().fetchFileRemarks(fileData.getMountId(), mountId, fileData.getFileHash(), offset, 20, this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        ChatMessage selectedPost = (ChatMessage) parent.getItemAtPosition(position);

        if (selectedPost != null && selectedPost.getMemberId() != CloudApi.getInstance().getMemberId())
        {
            scrollToBottom();
            EditText editText = FileRemarkActivity.this.editText;
            editText.setText("");
            String replyText = getString(R.string.yk_file_remark_reply) +"@" + selectedPost.getMemberName() + ":\u0001";
            editText.getText().insert(0, replyText);
            DateUtil.showSoftInput(this, editText);
            mentionMap.clear();
            mentionMap.put(selectedPost.getMemberName(), selectedPost.getMemberId());
        }
    }

    private void showComments(ArrayList<ChatMessage> comments)
    {
        if (offset > 0)
        {
            if (comments.size() < 20)
            {
                hasMore = false;
                listView.removeHeaderView(headerView);
            }
            if (comments.size() > 0)
            {
                adapter.prependList(comments);
                int padding = getResources().getDimensionPixelSize(R.dimen.loading_more_progress_bar_height);
                listView.setSelectionFromTop(listView.getHeaderViewsCount() > 0 ? comments.size() + 1 : comments.size(), padding);
            }
            loadingMore = false;
        }
        else
        {
            hasMore = comments.size() == 20;
            if (hasMore && listView.getHeaderViewsCount() == 0)
            {
                listView.addHeaderView(headerView);
            }
            adapter.setList(comments);
            adapter.notifyDataSetChanged();
            scrollToBottom();

            if (hasReplyMember)
            {
                EditText editText = FileRemarkActivity.this.editText;
                editText.setText("");
                String replyText = getString(R.string.yk_file_remark_reply) +"@" + replyMember.getName() + ":\u0001";
                editText.getText().insert(0, replyText);
                DateUtil.showSoftInput(this, editText);
                mentionMap.clear();
                mentionMap.put(replyMember.getName(), replyMember.getMemberId());
            }
        }
    }

    private void loadMore()
    {
        offset += 20;
        listTask = CloudApi.getInstance().fetchFileRemarks(fileData.getMountId(), mountId, fileData.getFileHash(), offset, 20, this);
    }

    private void resetLoadMore()
    {
        if (loadingMore && offset > 0)
        {
            offset -= 20;
            loadingMore = false;
            headerView.setVisibility(View.GONE);
        }
    }

    private void copyComment(ChatMessage comment)
    {
        String message = comment.getMessage();
        if (!TextUtils.isEmpty(message))
        {
            DateUtil.copyToClipboard(this, message);
            ToastUtils.showToast(R.string.tip_is_copyed_to_clipboard);
        }
    }

    @Override
    public void onResponse(int type, Object obj, int stateCode)
    {
        if (stateCode == 1)
        {
            ToastUtils.showToast(R.string.tip_net_is_not_available);
            if (type == 186)
            {
                resetLoadMore();
            }
        }
        else if (type == 185)
        {
            if (obj == null)
            {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
            else
            {
                CommonData response = (CommonData) obj;
                if (response.getCode() == 200)
                {
                    messageCount++;
                    countView.setText(String.format(getResources().getString(R.string.yk_file_remark_count), messageCount));
                    remindAll = false;
                }
                else
                {
                    ToastUtils.showToast(response.getErrorMsg());
                }
            }
        }
        else if (type == 186)
        {
            emptyTextView.setText(R.string.yk_file_remark_empty_view_text);
            if (obj == null)
            {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
                resetLoadMore();
            }
            else
            {
                ItemPageData responseData = (ItemPageData) obj;
                if (responseData.getCode() == 200)
                {
                    ArrayList<ChatMessage> comments = responseData.getItems();
                    messageCount = responseData.getCount();
                    countView.setText(String.format(getResources().getString(R.string.yk_file_remark_count), responseData.getCount()));
                    showComments(comments);
                }
                else
                {
                    ToastUtils.showToast(responseData.getErrorMsg());
                    resetLoadMore();
                }
            }
        }
    }

    private void scrollToBottom()
    {
        listView.post(new Runnable()
        {
            @Override
            public void run()
            {
                listView.setSelection(listView.getHeaderViewsCount() > 0 ? adapter.getCount() :
                        adapter.getCount() - 1);
                listReady = true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case REQUEST_REMIND:
                if (resultCode == RESULT_OK)
                {
                    remindAll = data.getBooleanExtra("remind_is_all", false);
                    remindMembers = data.getParcelableArrayListExtra("member_datas");
                    String persons = remindAll ? "@all\u0001" : data.getStringExtra("remind_persons");
                    if (editText != null)
                    {
                        int start = editText.getSelectionStart();
                        editText.getText().insert(start, persons);
                        DateUtil.showSoftInput(FileRemarkActivity.this, editText);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (imageLoader != null)
        {
            imageLoader.setPaused(true);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (imageLoader != null)
        {
            imageLoader.setPaused(false);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (imageLoader != null)
        {
            imageLoader.close();
            imageLoader = null;
        }
        if (null != listTask)
        {
            listTask.cancel(true);
        }
        if (null != sendTask)
        {
            sendTask.cancel(true);
        }

        if (inputHelper != null)
        {
            inputHelper.release();
        }
    }

    private static class RemarkHandler extends Handler
    {
        private final WeakReference<FileRemarkActivity> activityHolder;

        public RemarkHandler(FileRemarkActivity activity)
        {
            super(Looper.getMainLooper());
            activityHolder = new WeakReference<FileRemarkActivity>(activity);
        }

        @Override
        public void handleMessage(Message message)
        {
            FileRemarkActivity activity = activityHolder.get();
            if (activity != null)
            {
                switch (message.what)
                {
                    case LOAD_MORE:
                        activity.loadMore();

                        break;
                    default:
                        break;
                }
            }
        }
    }
}
