package com.velvovik.cloud.fragmentitem;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.content.ContextCompat;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.PermissionTable;
import com.velvovik.cloud.R;
import com.velvovik.cloud.account.AppDialogs;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.account.FileTypeUtils;
import com.velvovik.cloud.activitys.DialogMessageActivity;
import com.velvovik.cloud.activitys.DialogMessageFolderPreviewActivity;
import com.velvovik.cloud.activitys.DialogPrivateSettingActivity;
import com.velvovik.cloud.activitys.DialogSysSettingActivity;
import com.velvovik.cloud.activitys.DrawingBoardActivity;
import com.velvovik.cloud.activitys.EntLibrarySelectActivity;
import com.velvovik.cloud.activitys.FileListActivity;
import com.velvovik.cloud.activitys.FolderActivity;
import com.velvovik.cloud.activitys.FunctionExtendWebViewActivity;
import com.velvovik.cloud.activitys.PictureConfirmActivity;
import com.velvovik.cloud.activitys.PreviewActivity;
import com.velvovik.cloud.adapter.BaseMessageListAdapter;
import com.velvovik.cloud.adapter.DialogMessageNormalAdapter;
import com.velvovik.cloud.adapter.DialogMessageSysAdapter;
import com.velvovik.cloud.chat.SocketChatManager;
import com.velvovik.cloud.data.DialogData;
import com.velvovik.cloud.data.DialogMember;
import com.velvovik.cloud.data.DialogMessageData;
import com.velvovik.cloud.data.DialogMessageFileData;
import com.velvovik.cloud.data.DialogMessageList;
import com.velvovik.cloud.data.DirectoryData;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.data.FilePermission;
import com.velvovik.cloud.data.MountInfo2;
import com.velvovik.cloud.data.NamedEntity;
import com.velvovik.cloud.data.OperationLogData;
import com.velvovik.cloud.error.ChatOauthError;
import com.velvovik.cloud.helper.EmptyViewHelper;
import com.velvovik.cloud.helper.PhotoCapture;
import com.velvovik.cloud.manager.ChatDataBaseManager;
import com.velvovik.cloud.manager.FileOpener;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.views.MessageListView;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.ImageGridActivity;
import com.velvovik.library.adapter.StringListAdapter;
import com.velvovik.library.data.BaseResponse;
import com.velvovik.library.data.ImageItem;
import com.velvovik.library.dialog.AlertDialogBuilder;
import com.velvovik.library.fragment.BaseFragment;
import com.velvovik.library.picker.ImagePickerConfig;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.Logger;
import com.velvovik.library.util.ToastUtils;

import io.github.rockerhieu.emojicon.EmojiconEditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ChatMessageHandler extends BaseFragment implements AdapterView.OnItemClickListener, BaseMessageListAdapter.OnStringResultListener, BaseMessageListAdapter.OnItemActionListener, ChatDataBaseManager.MessageReceiver, SocketChatManager.ResultCallback, HttpEngine.ResponseCallback, io.github.rockerhieu.emojicon.EmojiconGridFragment.OnEmojiconClickedListener, io.github.rockerhieu.emojicon.EmojiconsFragment.OnEmojiconBackspaceClickedListener {
    private static final int MSG_LOAD_OLDER_MESSAGES = 5;
    private static final int MSG_MESSAGES_UPDATE = 6;
    private static final int MSG_SEND_NEW_MESSAGE = 7;
    private static final int MSG_REFRESH_MEMBER_CACHE = 8;

    private MessageListView messageList;
    private View headerView, inputControl, functionLayout, emojiView;
    //文件概览进度条
    private ProgressBar loadingBar;
    //文件信息对象
    private ImageView fileImage;
    private TextView fileName;
    private TextView fileLocation;
    private Button sendButton, addButton, keyboardButton, expressionButton;
    //输入框
    private EmojiconEditText inputEdit;
    private GridView functionGrid;
    private PhotoCapture cameraHelper;
    //List集合数据对象
    private ArrayList<DialogMessageData> messages;
    private DialogData dialogData;
    private BaseMessageListAdapter messageAdapter;
    //记录滑动位置
    private HashMap<Integer, Integer> scrollPosition;
    private TextView emptyViewText;
    private GestureDetectorCompat gestureDetector;
    //能否还有需要加载的记录与滑动状态
    private boolean loadingMore, initialLoaded;
    private boolean hasMore = true;
    //偏移量
    private int loadOffset;
    //请求数量
    private static final int REQUEST_COUNT = 50;
    //选中记录
    private int lastSelectedCount;
    private long jumpTime;
    private String errorTip;
    private boolean settingVisible = true;
    private EmptyViewHelper productStatus = new EmptyViewHelper();
    private boolean firstLoad = true;
    private final Handler handler = new MessageHandler(this);
    private AsyncTask messagesTask;
    private AsyncTask membersTask;
    private AsyncTask actionTask;
    private AsyncTask updateTask;
    private AsyncTask pendingTask;
    private AsyncTask historyTask;

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Intent intent = new Intent();
        switch (position) {
            case 0:
                int memberId = 0;
                String[] stringIds = dialogData.getCreator().split("&");
                if (!stringIds[0].equals(stringIds[1])) {
                    for (String temp_id : stringIds) {
                        if (Integer.parseInt(temp_id) != CloudApi.getInstance().getMemberId()) {
                            memberId = Integer.parseInt(temp_id);
                            break;
                        }
                    }
                } else {
                    memberId = Integer.parseInt(stringIds[0]);
                }
                intent = new Intent(getActivity(), EntLibrarySelectActivity.class);
                intent.putExtra("ent_id", dialogData.getEntId());
                intent.putExtra("member_id", memberId);
                intent.putExtra("select_library_file_type", 0);
                startActivity(intent);
                break;
            case 1:
                int accountId = AppSettings.getAccountId(getActivity());
                ImagePickerConfig config = ImagePickerConfig.getInstance();
                config.setShowCamera(true);
                config.setMultiSelect(true);
                config.setMaxCount(9);
                config.setCrop(false);
                config.setPreview(false);
                config.setOriginal(false);

                intent.setClass(getActivity(), ImageGridActivity.class);
                intent.putExtra("extra_imagepikcer_accountid", accountId);
                startActivityForResult(intent, 4);
                break;
            case 2:
                intent.setClass(getActivity(), DrawingBoardActivity.class);
                startActivity(intent);
                break;
        }
    }

    private void initCameraHelper() {
        cameraHelper = new PhotoCapture();
        cameraHelper.takePhoto(getActivity());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case 1220:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    initCameraHelper();
                }
                break;
        }
    }

    @Override
    public void onEmojiconBackspaceClicked(View view) {
        io.github.rockerhieu.emojicon.EmojiconsFragment.backspace(inputEdit);
    }

    @Override
    public void onEmojiconClicked(io.github.rockerhieu.emojicon.emoji.Emojicon emojicon) {
        io.github.rockerhieu.emojicon.EmojiconsFragment.input(inputEdit, emojicon);
    }

    private void initViews() {
        if (dialogData.getType().equals("private")) {
            productStatus.loadExpiry(dialogData.getEntId());
        }

        messageList = (MessageListView) getView().findViewById(R.id.message_list);
        View emptyView = getView().findViewById(R.id.empty_rl);
        messageList.setEmptyView(emptyView);
        productStatus.bind(emptyView, getActivity());

        View headerView = new View(getActivity());
        headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DateUtil.dipToPx(getActivity(), 24.0f)));
        messageList.addHeaderView(headerView);

        inputControl = getView().findViewById(R.id.chat_input_control_ll);
        inputControl.setVisibility(View.GONE);

        this.headerView = getView().findViewById(R.id.chat_header_view);
        this.headerView.setVisibility(View.GONE);

        inputEdit = (EmojiconEditText) getView().findViewById(R.id.chat_edit);
        sendButton = (Button) getView().findViewById(R.id.chat_send_btn);
        sendButton.setEnabled(false);
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                sendButton.setEnabled(charSequence.length() > 0 && !TextUtils.isEmpty(charSequence.toString().trim()) && charSequence.length() <= 800);
                sendButton.setVisibility(charSequence.length() > 0 ? View.VISIBLE : View.GONE);
                addButton.setVisibility(charSequence.length() > 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 800){
                    ToastUtils.showText(getActivity(), String.format(getString(R.string.tip_content_limit), 800));
                    editable.delete(800, editable.length());
                }
            }
        });

        functionLayout = getView().findViewById(R.id.chat_function_btn_fl);
        functionGrid = (GridView) getView().findViewById(R.id.gridview);
        functionGrid.setOnItemClickListener(ChatMessageHandler.this);
        functionGrid.setAdapter(new StringListAdapter(getActivity(), PermissionTable.toolIconIds, getResources().getStringArray(R.array.chat_add_function_type)));
        functionGrid.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.yk_dialog_message_keyboard_color));
        emojiView = getView().findViewById(R.id.chat_emoji_view_fr);

        addButton = (Button) getView().findViewById(R.id.chat_add_btn);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateUtil.hideSoftInput(getActivity(), inputEdit);
                functionLayout.postDelayed(new Runnable() {
                    public void run() {
                        emojiView.setVisibility(View.GONE);
                        functionLayout.setVisibility(View.VISIBLE);
                        expressionButton.setVisibility(View.VISIBLE);
                        keyboardButton.setVisibility(View.GONE);
                    }
                }, 100);
            }
        });
        keyboardButton = (Button) getView().findViewById(R.id.chat_keyboard_btn);
        keyboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateUtil.showSoftInput(getActivity(), inputEdit);
                functionLayout.postDelayed(new Runnable() {
                    public void run() {
                        functionLayout.setVisibility(View.GONE);
                        emojiView.setVisibility(View.GONE);
                        expressionButton.setVisibility(View.VISIBLE);
                        keyboardButton.setVisibility(View.GONE);
                    }
                }, 100);
            }
        });
        expressionButton = (Button) getView().findViewById(R.id.chat_expression_btn);
        expressionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateUtil.hideSoftInput(getActivity(), inputEdit);
                functionLayout.postDelayed(new Runnable() {
                    public void run() {
                        functionLayout.setVisibility(View.VISIBLE);
                        emojiView.setVisibility(View.VISIBLE);
                        expressionButton.setVisibility(View.GONE);
                        keyboardButton.setVisibility(View.VISIBLE);
                    }
                }, 100);
            }
        });
        inputEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    DateUtil.hideSoftInput(getActivity(), inputEdit);
                }
            }
        });
        inputEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    scrollToLatest();
                    functionLayout.postDelayed(new Runnable() {
                        public void run() {
                            functionLayout.setVisibility(View.GONE);
                            emojiView.setVisibility(View.GONE);
                            expressionButton.setVisibility(View.VISIBLE);
                            keyboardButton.setVisibility(View.GONE);
                        }
                    }, 100);
                }
                return false;
            }
        });

        messageList.setOnScrollListener(new AbsListView.OnScrollListener() {
            boolean atTop;
            private int mScrollState;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mScrollState = scrollState;
                checkLoadMore();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem == 0) {
                    if (initialLoaded && hasMore && !loadingMore) {
                        if (messageList.getChildAt(0) != null)
                            atTop = messageList.getChildAt(0).getTop() <= 0;
                        return;
                    }
                }
                atTop = false;
            }

            private void checkLoadMore() {
                if (mScrollState == SCROLL_STATE_IDLE && atTop) {
                    requestLoadMore();
                }
            }
        });
        gestureDetector = new GestureDetectorCompat(getActivity(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (Math.abs(distanceY) - Math.abs(distanceX) > 0) {
                    if (distanceY < 0)
                        requestLoadMore();
                }

                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });

        emptyViewText = (TextView) emptyView.findViewById(R.id.empty_view_tv);
        emptyViewText.setMovementMethod(new ScrollingMovementMethod());
        emptyViewText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                gestureDetector.onTouchEvent(motionEvent);
                return false;
            }
        });
        emptyViewText.setText(R.string.tip_is_loading);

        messageList.setOnSizeChangedListener(new MessageListView.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int w, int h, int oldw, int oldh) {
                scrollToBottom(false, h - oldh);
            }
        });

        showEmojiFragment(false);

        fileImage = (ImageView) getView().findViewById(R.id.dialog_message_file_img_iv);
        fileName = (TextView) getView().findViewById(R.id.dialog_message_file_name_tv);
        fileLocation = (TextView) getView().findViewById(R.id.dialog_message_file_location_tv);
        loadingBar = (ProgressBar) getView().findViewById(R.id.dialog_message_file_loading_pb);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogMessageData messageData = new DialogMessageData();
                messageData.setDateline(System.currentTimeMillis());
                messageData.setDialogId(dialogData.getDialogId());
                messageData.setContent(inputEdit.getText().toString());
                messageData.setFlags(2);
                messageData.setSenderId(CloudApi.getInstance().getMemberId());
                messageData.setAct("message");

                inputEdit.setText("");
                sendMessage(messageData);
                sendButton.setVisibility(View.GONE);
            }
        });
    }

    private void scrollToLatest() {
        messageList.post(new Runnable() {
            public void run() {
                messageList.setSelection(messageList.getHeaderViewsCount() > 0 ? messageAdapter.getCount() : messageAdapter.getCount() - 1);
            }
        });
    }

    private void requestLoadMore() {
        if (hasMore) {
            loadingMore = true;
            headerView.setVisibility(View.VISIBLE);
            handler.removeMessages(MSG_LOAD_OLDER_MESSAGES);
            handler.sendEmptyMessageDelayed(MSG_LOAD_OLDER_MESSAGES, 800);
        }
    }

    private void showEmojiFragment(boolean show) {
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.chat_emoji_holder, io.github.rockerhieu.emojicon.EmojiconsFragment.newInstance(show))
                .commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            dialogData = bundle.getParcelable("dialog_data");
        }
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.chat_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateTitle();
        initViews();
        loadDialogMembers(dialogData.getDialogId());
    }

    private void resetLoadState() {
        isLoaded = false;
        loadingMore = false;
        hasMore = true;
        lastSelectedCount = 0;
    }

    public void setJumpTime(long jumpTimeTemp) {
        if (isLoaded) {
            resetLoadState();
        }

        jumpTime = jumpTimeTemp;
    }

    public void refreshAdapterData() {
        if (messageAdapter != null) {
            messages = ChatDataBaseManager.getInstance().getMessagesForDialog(dialogData.getDialogId());

            messageAdapter.setItems(messages);
            messageAdapter.notifyDataSetChanged();
        } else {
            reloadMessages();
        }
    }

    public void refreshMessages() {
        if (messageAdapter != null && messageAdapter instanceof DialogMessageNormalAdapter) {
            ((DialogMessageNormalAdapter) messageAdapter).refreshMemberCache();
        }
    }

    private void reloadMessages() {
        if (isLoaded) {
            resetLoadState();
        }

        showMessages();
    }

    private void updateTitle() {
        if (dialogData.getType().equals("link")) {
            getActivity().setTitle(R.string.yk_dialog_title_message_file_link);
        } else if (dialogData.getType().equals("sys")) {
            getActivity().setTitle(R.string.yk_dialog_item_name_sys_message);
        } else if (dialogData.getType().equals("admin")) {
            getActivity().setTitle(R.string.yk_dialog_item_name_admin_message);
        } else {
            getActivity().setTitle(dialogData.getDialogName());
        }
    }

    //显示群聊内容
    public void showMessages(){
        //判断对象是否为空
        if ( null != dialogData){
            //判断产品状态
            if(productStatus.getExpiredType().equals(EmptyViewHelper.ExpiredType.PRODUCT_EXPIRED)) {
                //显示过期产品状态
                productStatus.show(EmptyViewHelper.EmptyType.EXPIRED_PRODUCT);
                inputControl.setVisibility(View.GONE);
            }else if(productStatus.getExpiredType().equals(EmptyViewHelper.ExpiredType.TRAIL_EXPIRED)){
                //显示试用到期产品状态
                productStatus.show(EmptyViewHelper.EmptyType.EXPIRED_TRIAL);
                inputControl.setVisibility(View.GONE);
            }else if (!isLoaded){
                if(isAdded()){
                    emptyViewText.setText(R.string.tip_is_loading);
                    ChatDataBaseManager.getInstance().markDialogRead(dialogData.getDialogId());
                    //载入消息
                    if(jumpTime > 0){
                        messages = new ArrayList<>();
                        scrollPosition = ChatDataBaseManager.getInstance().loadMessagesWithOffset(messages, dialogData.getDialogId(), jumpTime);
                    }else{
                        messages = ChatDataBaseManager.getInstance().getMessagesForDialog(dialogData.getDialogId());
                    }
                    int memberId = CloudApi.getInstance().getMemberId();
                    //初始化adapter
                    if(!dialogData.getType().equals("link") && !dialogData.getType().equals("sys") && !dialogData.getType().equals("admin")){
                        messageAdapter = new DialogMessageNormalAdapter(getActivity(), messages, memberId, dialogData.getDialogId(), this, this, this);
                    }else{
                        messageAdapter = new DialogMessageSysAdapter(getActivity(), messages, this);
                    }
                    messageList.setAdapter(messageAdapter);
                    //滑动至底部
                    if(jumpTime == 0){
                        scrollToLatest();
                    }else{
                        loadOffset = scrollPosition.get(1);
                        messageList.setSelection(scrollPosition.get(0));
                    }

                    if(dialogData.getType().equals("private")){
                        inputControl.setVisibility(View.VISIBLE);
                    }

                    jumpTime = 0;
                    initialLoaded = true;
                    if(TextUtils.isEmpty(errorTip)){
                        emptyViewText.setText(R.string.tip_no_message);
                    }else{
                        emptyViewText.setText(errorTip);
                        errorTip = "";
                    }

                    //判断群聊类型
                    if(dialogData.getType().equals("sys")){
                        productStatus.show(EmptyViewHelper.EmptyType.DIALOG_SYSTEM);
                    }else if(dialogData.getType().equals("link")){
                        productStatus.show(EmptyViewHelper.EmptyType.DIALOG_LINK);
                    }

                    ChatDataBaseManager.getInstance().registerMessageReceiver(this, getClass().getSimpleName());
                }
                isLoaded = true;
                getActivity().supportInvalidateOptionsMenu();
            }
        }
    }

    private void scrollToBottom(boolean immediate, int height) {
        int lastVisiblePosition = messageList.getLastVisiblePosition();
        int lastItemPosition = messageList.getHeaderViewsCount() > 0 ? messageAdapter.getCount() : messageAdapter.getCount() - 1;

        if (lastVisiblePosition < 0 || lastItemPosition < 0) {
            return;
        }

        int lastVisibleItemHeight = 0;
        int lastVisibleItemBottom = 0;
        View lastVisibleChild = messageList.getChildAt(lastVisiblePosition - messageList.getFirstVisiblePosition());
        if (lastVisibleChild != null) {
            lastVisibleItemBottom = lastVisibleChild.getBottom();
            lastVisibleItemHeight = lastVisibleChild.getHeight();
        }

        int currentFrameHeight = messageList.getHeight();
        int currentHeaderViewHeight = lastVisibleItemHeight;
        boolean currentFrameHeightLessThanHeaderViewHeight = currentHeaderViewHeight > currentFrameHeight;

        boolean shouldSmoothScroll = false;
        if (immediate) {
            shouldSmoothScroll = true;
        } else {
            if ((height != 0 || lastItemPosition != lastSelectedCount) && (lastVisibleItemBottom + height) <= (currentFrameHeight - messageList.getPaddingBottom())) {
                shouldSmoothScroll = true;
            }
        }

        if (shouldSmoothScroll || (currentFrameHeightLessThanHeaderViewHeight && lastItemPosition == lastVisiblePosition)) {
            if (Math.abs(height) > 200) {
                if (currentFrameHeightLessThanHeaderViewHeight) {
                    int leavedHeight = currentFrameHeight - lastVisibleItemHeight;
                    messageList.setSelectionFromTop(lastItemPosition, leavedHeight);
                } else {
                    messageList.setSelection(lastItemPosition);
                }
                return;
            }

            if ((lastItemPosition - lastVisiblePosition) > 20) {
                messageList.setSelection(lastItemPosition);
                return;
            }

            if (currentFrameHeightLessThanHeaderViewHeight) {
                int leavedHeight = currentFrameHeight - lastVisibleItemHeight;
                messageList.setSelectionFromTop(lastItemPosition, leavedHeight);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    messageList.smoothScrollToPosition(lastItemPosition);
                } else {
                    messageList.setSelection(lastItemPosition);
                }
            }
            lastSelectedCount = lastItemPosition;
        }
    }

    //聊天方法
    public void sendMessage(DialogMessageData messageData) {
        // 如果会话窗口中途新建，则把新建的会话加入到本地数据库
        Intent intentData = getActivity().getIntent();
        if (intentData.getBooleanExtra("will_create_if_not_exist", false)) {
            //获取用户列表
            ArrayList<DialogMember> dialogMembers = intentData.getParcelableArrayListExtra("member_datas");
            dialogData.setMemberList(dialogMembers);
            if (!ChatDataBaseManager.getInstance().hasDialog(dialogData.getDialogId())) {
                //创建聊天
                ChatDataBaseManager.getInstance().saveDialog(dialogData);
                //添加用户列表
                ChatDataBaseManager.getInstance().addDialogMembers(dialogData.getDialogId(), dialogData.getMemberList());
                dialogData.setChecked(true);
            }
            ((DialogMessageNormalAdapter) messageAdapter).refreshMemberCache();
        }

        OperationLogData metadata = new OperationLogData();
        metadata.setSenderName(MountDataBaseManager.getInstance().getEnt(dialogData.getEntId()).getMemberName());
        messageData.setMetadata(metadata);

        messageAdapter.updateItem(messageData);
        messageAdapter.notifyDataSetChanged();
        scrollToLatest();

        new Thread() {
            public void run() {
                ChatDataBaseManager.getInstance().saveMessage(messageData);
                SocketChatManager.getInstance().sendMessage(messageData, ChatMessageHandler.this, dialogData);
            }
        }.start();
    }

    //加载会话成员
    private void loadDialogMembers(final String dialogId) {
        //数据库获取会话成员
        SparseArray<DialogMember> members = ChatDataBaseManager.getInstance().getDialogMembers(dialogId);
        String[] ids = dialogData.getCreator().split("&");

        boolean isMissing = false;
        for (int index = 0; index < ids.length - 1; ++index) {
            int memberId = Integer.parseInt(ids[index]);
            DialogMember member = members.get(memberId);
            if (member == null) {
                isMissing = true;
                break;
            }
        }

        if (isMissing) {
            membersTask = new AsyncTask<Void, Void, Void>() {
                protected Void doInBackground(Void... params) {
                    try {
                        String[] memberIds = dialogData.getCreator().split("&");
                        ArrayList<DialogMember> memberArrayList = new ArrayList<DialogMember>();
                        for (int index = 0; index < memberIds.length - 1; ++index) {
                            DialogMember member = new DialogMember();
                            member.setMemberId(Integer.parseInt(memberIds[index]));
                            memberArrayList.add(member);
                        }
                        dialogData.setMemberList(memberArrayList);

                        SocketChatManager.getInstance().syncDialogMembers(dialogData);
                    } catch (ChatOauthError e) {
                        Logger.error("DialogMessageFragment", "getDialogMembersFromNet:" + e.getErrorMessage());
                    }

                    return null;
                }

                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    loadMessages(dialogId);
                }
            }.execute();
        } else {
            //否则直接加载消息
            loadMessages(dialogId);
        }
    }

    //加载消息
    private void loadMessages(final String dialogId) {
        if (!ChatDataBaseManager.getInstance().isDialogPiecesExist(dialogId)) {
            ChatDataBaseManager.getInstance().initDialogPieces(dialogId);
        }
        ArrayList<Long> range = null;
        //获取群聊信息
        String json = ChatDataBaseManager.getInstance().getDialogPieces(dialogId);
        if (!json.isEmpty()) {
            //解析字符串,获取dialogId关联的日期点
            range = ChatDataBaseManager.getInstance().parseDatelineRange(json);
            long beginAt = range.get(0);
            long endAt = range.get(1);

            if (ChatDataBaseManager.getInstance().queryMessages(dialogId, beginAt, endAt, 0, REQUEST_COUNT).size() < REQUEST_COUNT && beginAt > 0) {
                fetchMessages(dialogId, beginAt);
            } else {
                showMessages();
            }
        } else {
            //从服务器获取消息
            fetchMessages(dialogId, System.currentTimeMillis());
        }
    }

    //获取消息
    private void fetchMessages(final String dialogId, final long time) {
        messagesTask = SocketChatManager.getInstance().fetchUpMessages(dialogId, REQUEST_COUNT, time, new HttpEngine.ResponseCallback() {
                @Override
                public void onResponse(int requestCode, Object response, int statusCode) {
                    if (statusCode == 1) {
                        AppDialogs.showNetUnavailable();
                        errorTip = getActivity().getString(R.string.tip_net_is_not_available);
                        showMessages();
                    } else {
                        if (response != null) {
                            DialogMessageList messageList = (DialogMessageList) response;
                            if (messageList.getCode() == 200) {
                                ArrayList<DialogMessageData> messageDatas = messageList.getMessages();
                                if (messageDatas.size() > 0) {
                                    boolean isEmpty = messageDatas.size() < REQUEST_COUNT;
                                    ChatDataBaseManager.getInstance().sortMessagesByDateline(messageDatas);
                                    ChatDataBaseManager.getInstance().saveDialogMessages(messageDatas, dialogData.getDialogId());
                                    ChatDataBaseManager.getInstance().combineDialogPieces(dialogData.getDialogId(), (isEmpty ? 0 : messageDatas.get(0).getDateline()), time);
                                } else {
                                    ChatDataBaseManager.getInstance().combineDialogPieces(dialogData.getDialogId(), 0, time);
                                }
                            } else {
                                errorTip = messageList.getErrorMsg();
                                ToastUtils.showError(messageList.getErrorMsg());
                            }
                        } else {
                            errorTip = getActivity().getString(R.string.tip_connect_server_failed);
                            ToastUtils.showToast(R.string.tip_connect_server_failed);
                        }
                        showMessages();
                    }
                }
            }
        );

    }

    //加载更早的消息
    private void fetchOlderMessages() {
        String json = ChatDataBaseManager.getInstance().getDialogPieces(dialogData.getDialogId());

        if (!json.isEmpty()) {
            ArrayList<Long> range = ChatDataBaseManager.getInstance().parseDatelineRange(json);
            final long beginAt = range.get(0);
            long endAt = range.get(1);

            if (firstLoad) {
                loadOffset = loadOffset + REQUEST_COUNT;
                firstLoad = false;
            }

            final ArrayList<DialogMessageData> cached = ChatDataBaseManager.getInstance().queryMessages(dialogData.getDialogId(),
                    beginAt, endAt, loadOffset, REQUEST_COUNT);

            if (cached.size() < REQUEST_COUNT && beginAt > 0) {
                messagesTask = SocketChatManager.getInstance().fetchUpMessages(dialogData.getDialogId(), REQUEST_COUNT, beginAt,
                        new HttpEngine.ResponseCallback() {
                            @Override
                            public void onResponse(int requestCode, Object response, int statusCode) {
                                boolean succeed = false;

                                if (statusCode == 1) {
                                    AppDialogs.showNetUnavailable();
                                    succeed = false;
                                } else {
                                    if (response != null) {
                                        DialogMessageList messageList = (DialogMessageList) response;
                                        if (messageList.getCode() == 200) {
                                            ArrayList<DialogMessageData> messageDatas = messageList.getMessages();
                                            int curSize = messageDatas.size();
                                            boolean isEmpty = curSize < REQUEST_COUNT;
                                            if (isEmpty)
                                                hasMore = false;
                                            if (curSize > 0) {
                                                ChatDataBaseManager.getInstance().sortMessagesByDateline(messageDatas);
                                                cached.addAll(0, messageDatas);

                                                ChatDataBaseManager.getInstance().saveDialogMessages(messageDatas, dialogData.getDialogId());
                                                ChatDataBaseManager.getInstance().combineDialogPieces(dialogData.getDialogId(),
                                                        isEmpty ? 0 : messageDatas.get(0).getDateline(), beginAt);
                                            } else {
                                                ChatDataBaseManager.getInstance().combineDialogPieces(dialogData.getDialogId(), 0, beginAt);
                                            }
                                            succeed = true;
                                        } else {
                                            succeed = false;
                                            ToastUtils.showError(messageList.getErrorMsg());
                                        }
                                    } else {
                                        succeed = false;
                                        ToastUtils.showToast(R.string.tip_connect_server_failed);
                                    }
                                }
                                loadOffset = loadOffset + (succeed ? REQUEST_COUNT : cached.size());
                                appendMessages(cached);
                            }
                        }
                );
            } else {
                loadOffset = loadOffset + REQUEST_COUNT;

                if (beginAt == 0) {
                    hasMore = false;
                    headerView.setVisibility(View.GONE);
                }
                appendMessages(cached);
            }
        } else {
            hasMore = false;
            headerView.setVisibility(View.GONE);
        }
    }

    private void appendMessages(ArrayList<DialogMessageData> items) {
        if (!isAdded())
            return;
        // 如果消息列表有添加，则把MessageListView最顶部显示为之前的row
        if (items.size() > 0) {
            messageAdapter.prependItems(items);

            int offsetHeight = getResources().getDimensionPixelSize(R.dimen.loading_more_progress_bar_height);

            messageList.setSelectionFromTop(messageList.getHeaderViewsCount() > 0 ? items.size() + 1 : items.size(), offsetHeight);
        }

        loadingMore = false;
        headerView.setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (dialogData != null) {
            if (dialogData.getType().equals("private") && !productStatus.getExpiredType().equals(EmptyViewHelper.ExpiredType.NO_EXPIRED)) {
                return;
            }
            inflater.inflate(R.menu.menu_chat, menu);
            MenuItem settingMenuItem = menu.findItem(R.id.btn_menu_dialog_setting);
            settingMenuItem.setVisible(settingVisible);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.btn_menu_dialog_setting:
                Intent intent;
                switch (dialogData.getType()) {
                    case "private":
                        intent = new Intent(getActivity(), DialogPrivateSettingActivity.class);
                        intent.putExtra("dialogId", dialogData.getDialogId());
                        startActivityForResult(intent, 1213);
                        break;
                    case "sys":
                    case "admin":
                    case "link":
                        intent = new Intent(getActivity(), DialogSysSettingActivity.class);
                        intent.putExtra("dialogId", dialogData.getDialogId());
                        startActivity(intent);
                        break;
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResult(int taskType, Object taskData, boolean isSuccessful, int errorCode) {
        switch (taskType) {
            case 2:
                DialogMessageData messageData = (DialogMessageData) taskData;

                if (isSuccessful) {
                    messageData.setFlags(3);
                    ChatDataBaseManager.getInstance().saveMessageAndNotify(messageData, true);

                    DialogMessageData errorMessage = new DialogMessageData();
                    errorMessage.setDateline(System.currentTimeMillis());
                    errorMessage.setDialogId(dialogData.getDialogId());
                    errorMessage.setFlags(0);
                    errorMessage.setSenderId(CloudApi.getInstance().getMemberId());
                    errorMessage.setMessageId("error_message_" + messageData.getDateline());

                    if (errorCode == 40314) {
                        if (!ChatDataBaseManager.getInstance().hasMessage(errorMessage)) {
                            errorMessage.setContent(getString(R.string.yk_dialog_message_ent_member_disable_tip));
                            errorMessage.setAct("message_ent_member_disable");
                            ChatDataBaseManager.getInstance().saveMessageAndNotify(errorMessage, true);
                        }
                    } else if (errorCode == 40315) {
                        if (!ChatDataBaseManager.getInstance().hasMessage(errorMessage)) {
                            errorMessage.setContent(getString(R.string.yk_dialog_message_ent_member_quit_tip));
                            errorMessage.setAct("message_ent_member_quit");
                            ChatDataBaseManager.getInstance().saveMessageAndNotify(errorMessage, true);
                        }
                    } else {
                        ToastUtils.showToast(R.string.tip_is_connecting_chat_service);
                    }
                } else {
                    messageData.setFlags(0);

                    ChatDataBaseManager.getInstance().saveMessageAndNotify(messageData, true);

                    ChatDataBaseManager.getInstance().deleteFailedMessages(messageData);
                }
                break;
        }
    }

    @Override
    public void onResponse(int requestCode, Object response, int statusCode) {
        if (statusCode == 1) {
            ToastUtils.showToast(R.string.tip_net_is_not_available);
            ToastUtils.dismissProgress(getActivity());

            if (requestCode == 50 || requestCode == 165) {
                if (loadingBar != null) {
                    loadingBar.setVisibility(View.GONE);
                }
            }
        } else {
            if (requestCode == 124) {
                ToastUtils.dismissProgress(getActivity());
                if (response != null) {
                    DirectoryData directoryData = (DirectoryData) response;
                    if (directoryData.getCode() == 200) {
                        if (directoryData.getType() == 2) {
                            //权限判断
                            if (directoryData.getPermission().canDownload() || directoryData.getPermission().canPreview()) {
                                Intent intent = new Intent(getActivity(), FileListActivity.class);
                                intent.putExtra("fullpath", directoryData.getFullpath());
                                intent.putExtra("mount_id", directoryData.getMountId());
                                intent.putExtra("dir", directoryData.getDir());
                                intent.putExtra("is_redirect", true);
                                startActivity(intent);
                            } else {
                                AppDialogs.showNoRightTo(getString(directoryData.getDir() == 1 ? R.string.view_this_folder : R.string.view_this_file));
                            }
                        }
                    } else {
                        ToastUtils.showError(directoryData.getErrorMsg());
                    }
                } else {
                    ToastUtils.showToast(R.string.tip_connect_server_failed);
                }
            } else if (requestCode == 169) {
                if (response != null) {
                    BaseResponse favoriteData = (BaseResponse) response;
                    if (favoriteData.getCode() == 200) {
                        AppDialogs.showActionSuccess(getString(R.string.successfully_collected));
                    } else {
                        ToastUtils.showError(favoriteData.getErrorMsg());
                    }
                } else {
                    ToastUtils.showToast(R.string.tip_connect_server_failed);
                }
            } else if (requestCode == 170) {
                if (response != null) {
                    BaseResponse favoriteData = (BaseResponse) response;
                    if (favoriteData.getCode() == 200) {
                        AppDialogs.showActionSuccess(getString(R.string.successfully_canceled));
                    } else {
                        ToastUtils.showError(favoriteData.getErrorMsg());
                    }
                } else {
                    ToastUtils.showToast(R.string.tip_connect_server_failed);
                }
            } else if (requestCode == 50) {
                if (response != null) {
                    FileData3 fileInfo = (FileData3) response;
                    if (fileInfo.getCode() == 200) {
                        updateDialogInfo(DialogMessageFileData.fromFileInfo(fileInfo), fileInfo);
                    } else {
                        if (loadingBar != null) {
                            loadingBar.setVisibility(View.GONE);
                        }
                    }
                } else {
                    if (loadingBar != null) {
                        loadingBar.setVisibility(View.GONE);
                    }
                    ToastUtils.showToast(R.string.tip_connect_server_failed);
                }
            }
        }
    }

    //对话框信息
    private void updateDialogInfo(final DialogMessageFileData file, final FileData3 fileData) {
        actionTask = SocketChatManager.getInstance().renameDialog(dialogData.getDialogId(), file.getName(), new HttpEngine.ResponseCallback() {
            @Override
            public void onResponse(int requestCode, Object response, int statusCode) {
                if (loadingBar != null) {
                    loadingBar.setVisibility(View.GONE);
                }

                if (statusCode == 1) {
                    ToastUtils.showToast(R.string.tip_net_is_not_available);
                } else {
                    if (response != null) {
                        BaseResponse fileInfo = (BaseResponse) response;
                        if (fileInfo.getCode() == 200) {
                            updateFileHeader(file);
                            getActivity().setTitle(file.getName());

                            dialogData.setDialogName(file.getName());

                            ArrayList<String> fileJson = new ArrayList<>();
                            fileJson.add(fileData.getFileUrl());
                            dialogData.setFileJson(new com.google.gson.Gson().toJson(fileJson));

                            ChatDataBaseManager.getInstance().saveDialog(dialogData);
                        } else {
                            ToastUtils.showError(fileInfo.getErrorMsg());
                        }
                    } else {
                        ToastUtils.showToast(R.string.tip_connect_server_failed);
                    }
                }
            }
        });
    }

    @Override
    public void onMessageReceived(DialogMessageData messageData) {
        if (messageAdapter != null) {
            Logger.debug("DialogMessageFragment", "onMessageReceived: dialogId:" + messageData.getDialogId()
                    + ",messageId:" + messageData.getMessageId());

            if (!TextUtils.isEmpty(messageData.getDialogId()) && messageData.getDialogId().equals(dialogData.getDialogId())) {
                if (messageData.getFlags() == 0 || messageData.getFlags() == 3) {
                    messageAdapter.updateItem(messageData);

                    handler.removeMessages(MSG_MESSAGES_UPDATE);
                    handler.sendEmptyMessageDelayed(MSG_MESSAGES_UPDATE, 200);
                }
            }
        }
    }

    @Override
    public void onResult(String name) {
        if (!TextUtils.isEmpty(name)) {
            scrollToLatest();

            EditText editText = inputEdit;
            int index = editText.getSelectionStart();
            Editable editable = editText.getText();
            String text = "@" + name + "\u0001";
            editable.insert(index, text);
            DateUtil.showSoftInput(getActivity(), editText);
        }
    }

    @Override
    public void onMessageClick(DialogMessageData messageData) {
        if (messageData != null) {
            if (messageData.getDialogId().startsWith("sys:")) {
                if (messageData.getAct().equals("bbs_reply")) {
                    FunctionExtendWebViewActivity.open(getActivity(), true, messageData.getMetadata().getAbsoluteUrl());
                }else if (messageData.getAct().equals("service_overdue")) {
                    FunctionExtendWebViewActivity.open(getActivity(), true, messageData.getMetadata().getUrl());
                } else if (messageData.getAct().equals("tutorial")) {
                    FunctionExtendWebViewActivity.open(getActivity(), true, messageData.getMetadata().getAbsoluteUrl());
                }
            } else if (messageData.getDialogId().startsWith("link:")) {
                String[] links = {getResources().getString(R.string.yk_file_link_action_position), getResources().getString(R.string.yk_file_link_action_visit)};
                AlertDialogBuilder.getInstance(getActivity())
                        .setItems(links)
                        .setOnItemSelectListener(new AlertDialogBuilder.OnItemSelectListener() {
                            @Override
                            public void onItemSelected(int which) {
                                switch (which) {
                                    case 0:
                                        OperationLogData operationLogData = messageData.getMetadata();
                                        DialogMessageFileData fileData = new DialogMessageFileData();
                                        fileData.setMountId(operationLogData.getMountId());
                                        fileData.setFileHash(operationLogData.getFileHash());
                                        fileData.setFullPath(operationLogData.getFullPath());
                                        fileData.setDir(operationLogData.getDir());
                                        fileData.setHash(operationLogData.getHash());

                                        if (MountDataBaseManager.getInstance().hasMount(fileData.getMountId())) {
                                            int entId = MountDataBaseManager.getInstance().getEntIdByMountId(fileData.getMountId());
                                            if (MountDataBaseManager.getInstance().getEnt(entId).getState() == 1) {
                                                handleAction(fileData, 2);
                                            } else {
                                                ToastUtils.showToast(R.string.yk_file_remind_error_tip_no_ent);
                                            }
                                        } else {
                                            ToastUtils.showToast(R.string.yk_file_remind_error_tip_no_library);
                                        }
                                        break;
                                    case 1:
                                        FunctionExtendWebViewActivity.open(getActivity(), true, messageData.getMetadata().getLinkUrl());
                                        break;
                                }
                            }
                        })
                        .create()
                        .show();
            } else if (messageData.getHasImage()) {
                Intent intent = new Intent(getActivity(), PreviewActivity.class);
                intent.putExtra("gallery_mode", 4);
                intent.putExtra("localFilePath", messageData.getImageUrl());
                intent.putExtra("preview_file_type", "image");
                startActivity(intent);
            } else if (messageData.getFiles() != null && messageData.getFiles().size() > 0 && messageData.getFiles().size() == 1) {
                DialogMessageFileData object = messageData.getFiles().get(0);
                if (object.getDir() == 1) {
                    Intent intent = new Intent(getActivity(), DialogMessageFolderPreviewActivity.class);
                    intent.putExtra("dialog_message_data", messageData);
                    startActivity(intent);
                } else {
                    openMessageFile(messageData);
                }
            }
        }
    }

    @Override
    public void onMessageLongClick(final DialogMessageData messageData) {
        if (messageData != null && !dialogData.getType().equals("notice") && !messageData.getAct().equals("tutorial")) {
            String[] items;
            final boolean isFileMessage = messageData.getFiles() != null && messageData.getFiles().size() > 0;

            if (isFileMessage) {
                String[] actions = getActivity().getResources().getStringArray(R.array.dialog_message_long_press_actions);
                ArrayList<String> actionArray = new ArrayList<String>(Arrays.asList(actions));
                items = actionArray.toArray(new String[actionArray.size() - 1]);
            } else {
                if (messageData.getHasImage()) {
                    items = new String[]{getString(R.string.delete)};
                } else {
                    if (dialogData.getType().equals("link") || dialogData.getType().equals("sys") || dialogData.getType().equals("admin")) {
                        items = new String[]{getString(R.string.copy)};
                    } else {
                        items = new String[]{getString(R.string.delete), getString(R.string.copy)};
                    }
                }
            }

            final String[] itemsCopy = items;
            AlertDialogBuilder.getInstance(getActivity())
                    .setItems(items)
                    .setOnItemSelectListener(new AlertDialogBuilder.OnItemSelectListener() {
                        @Override
                        public void onItemSelected(int which) {
                            if (isFileMessage) {
                                switch (which) {
                                    case 0:
                                        deleteMessage(messageData);
                                        break;
                                    case 1:
                                        FilePermission permission = messageData.getPermission();

                                        if (permission.canDownload()) {
                                            saveToFolder(messageData);
                                        } else {
                                            ToastUtils.showToast(R.string.yk_dialog_message_save_file_error_tip);
                                        }
                                        break;
                                    case 2:
                                        saveMessageFile(messageData);
                                        break;
                                }
                            } else {
                                //群聊删除和复制
                                if (itemsCopy[which].equals(getString(R.string.delete))) {
                                    deleteMessage(messageData);
                                } else if (itemsCopy[which].equals(getString(R.string.copy))) {
                                    copyMessageText(messageData);
                                }
                            }
                        }
                    })
                    .create()
                    .show();
        }
    }

    //保存文件
    private void saveToFolder(DialogMessageData messageData) {
        Intent intent = new Intent(getActivity(), FolderActivity.class);
        intent.putExtra("folder_action", "dialog_save_file");
        intent.putExtra("dialog_message_data", messageData);
        startActivity(intent);
    }

    private void copyMessageText(DialogMessageData messageData) {
        String text = messageData.getContent();
        if (!TextUtils.isEmpty(text)) {
            DateUtil.copyToClipboard(getActivity(), text);
            ToastUtils.showToast(R.string.tip_is_copyed_to_clipboard);
        }
    }

    private void saveMessageFile(DialogMessageData messageData) {
        handleAction(messageData.getFiles().get(0), 2);
    }

    private void deleteMessage(DialogMessageData messageData) {
        ChatDataBaseManager.getInstance().deleteMessage(messageData);
        ChatDataBaseManager.getInstance().refreshLastMessage(messageData.getDialogId());
        messageAdapter.removeItem(messageData);
        if (messageAdapter != null)
            messageAdapter.notifyDataSetChanged();
    }

    public void postNewMessage(DialogMessageData messageData) {
        Message msg = new Message();
        msg.what = MSG_SEND_NEW_MESSAGE;
        msg.obj = messageData;
        handler.sendMessage(msg);
    }

    public boolean hideInputPanelIfShown() {
        boolean isShown = false;
        if (emojiView != null && functionLayout != null) {
            isShown = emojiView.getVisibility() == View.VISIBLE || functionLayout.getVisibility() == View.VISIBLE;
        }

        if (isShown) {
            emojiView.setVisibility(View.GONE);
            functionLayout.setVisibility(View.GONE);
            expressionButton.setVisibility(View.VISIBLE);
            keyboardButton.setVisibility(View.GONE);
        }

        return isShown;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 4:
                if (data != null && resultCode == ImageGridActivity.RESULT_CODE_ITEMS) {
                    ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");
                    //获取原图或压缩
                    boolean isOriginalPhoto = data.getBooleanExtra("extra_isOriginal", false);

                    int imageSize = images.size();
                    ArrayList<String> filePaths = new ArrayList<>();
                    for (int i = 0; i < imageSize; i++) {
                        filePaths.add(images.get(i).path);
                    }

                    //上传文件,跳转
                    Intent newIntent = new Intent(getActivity(), DialogMessageActivity.class);
                    newIntent.putExtra("is_compress_upload", !isOriginalPhoto);
                    newIntent.putExtra("dialog_message_upload_localpaths", filePaths);
                    startActivity(newIntent);
                }
                break;
            case 1009:
                if (resultCode == Activity.RESULT_OK && cameraHelper != null) {
                    Intent pictureConfIntent = new Intent(getActivity(), PictureConfirmActivity.class);
                    ArrayList<String> pictureStringList = new ArrayList<String>();
                    pictureStringList.add(DateUtil.toFilePath(cameraHelper.getCaptureUri()));
                    pictureConfIntent.putExtra("pic_array_list", pictureStringList);
                    pictureConfIntent.putExtra("dialogId", dialogData.getDialogId());
                    startActivity(pictureConfIntent);
                }
                break;
            case 1213:
                if (resultCode == Activity.RESULT_OK) {
                    refreshAdapterData();
                }
                break;
        }
    }

    private void handleAction(final DialogMessageFileData entity, final int action) {
        ToastUtils.showProgress(getActivity(), getString(R.string.tip_is_handling), pendingTask);

        pendingTask = CloudApi.getInstance().checkFileExistAsync(entity.getFileHash(), entity.getMountId(), entity.getDir(),
                new HttpEngine.ResponseCallback() {
                    @Override
                    public void onResponse(int requestCode, Object response, int statusCode) {
                        if (statusCode == 1) {
                            ToastUtils.dismissProgress(getActivity());
                            ToastUtils.showToast(R.string.tip_net_is_not_available);
                        } else {
                            if (response != null) {
                                DirectoryData directoryData = (DirectoryData) response;
                                if (directoryData.getCode() == 200) {
                                    switch (action) {
                                        case 2:
                                            pendingTask = CloudApi.getInstance().listFilesAsync(ChatMessageHandler.this, entity.getMountId(), directoryData.getFullpath(), entity.getDir(), action, null);
                                            break;
                                    }
                                } else {
                                    ToastUtils.dismissProgress(getActivity());
                                    ToastUtils.showError(directoryData.getErrorMsg());
                                }
                            } else {
                                ToastUtils.dismissProgress(getActivity());
                                ToastUtils.showToast(R.string.tip_connect_server_failed);
                            }
                        }
                    }
                });
    }

    private void openMessageFile(DialogMessageData messageData) {
        DialogMessageFileData object = messageData.getFiles().get(0);
        FilePermission fileState = messageData.getPermission();
        if (fileState != null) {
            if (fileState.canDownload() || fileState.canPreview()) {
                FileData3 fileInfo = new FileData3();
                fileInfo.setMountId(object.getMountId());
                fileInfo.setFilename(object.getFilename());
                fileInfo.setFileHash(object.getFileHash());
                fileInfo.setFullPath(object.getFullPath());
                fileInfo.setFileSize(object.getFileSize());
                fileInfo.setHid(object.getHid());
                fileInfo.setDir(object.getDir());
                fileInfo.setHash(object.getHash());
                fileInfo.setPermissionJson(messageData.getPermissionJson());
                FileOpener.getInstance().openFileWithDialog(getActivity(), fileInfo, fileState.canDownload(), 2, 1, messageData);
            } else {
                AppDialogs.showNoRightTo(getString(R.string.view_file));
            }
        }
    }

    public void locateMessage(long dateline) {
        setJumpTime(dateline);
    }

    public void uploadFile(String filePath, boolean isCompressUpload, int fileSize) {
        fetchDialogFiles(filePath, isCompressUpload, fileSize);
    }

    public void uploadFiles(ArrayList<String> filePaths, boolean isCompressUpload, int fileSize) {
        sendFiles(filePaths, isCompressUpload, fileSize);
    }

    public void clearReplyState() {
        refreshAdapterData();
    }

    public boolean handleBackKey() {
        return hideInputPanelIfShown();
    }

    public void insertEmojicon(io.github.rockerhieu.emojicon.emoji.Emojicon emojicon) {
        onEmojiconClicked(emojicon);
    }

    /**
     * Sends a failed message again.
     */
    public void resendMessage(DialogMessageData messageData) {
        ChatDataBaseManager.getInstance().resendMessage(messageData.getDialogId(), messageData.getDateline());
    }

    public void fetchDialogFiles(String filePath, boolean isCompressUpload, int fileSize) {
        ArrayList<String> filePaths = new ArrayList<String>();
        filePaths.add(filePath);
        sendFiles(filePaths, isCompressUpload, fileSize);
    }

    public void sendFiles(ArrayList<String> filePaths, boolean isCompressUpload, int fileSize) {
        int i = 0;
        long baseTime = System.currentTimeMillis();
        int memberId = CloudApi.getInstance().getMemberId();
        for (String filePath : filePaths) {
            ++i;
            DialogMessageData messageData = new DialogMessageData();
            //发送图片为上传状态
            messageData.setFlags(4);
            messageData.setDateline(baseTime + i);
            messageData.setDialogId(dialogData.getDialogId());
            messageData.setSenderId(memberId);
            messageData.setAct("message");
            messageData.setLevel(fileSize);

            messageAdapter.updateItem(messageData);

            ChatDataBaseManager.getInstance().uploadFile(getActivity(), Uri.parse("file://" + filePath), isCompressUpload, messageData);
        }
        functionLayout.setVisibility(View.GONE);
        emojiView.setVisibility(View.GONE);
        expressionButton.setVisibility(View.VISIBLE);
        keyboardButton.setVisibility(View.GONE);
        messageAdapter.notifyDataSetChanged();
        scrollToLatest();
    }

    private void updateFileHeader(DialogMessageFileData file) {
        if (file.getType() == 1) {
            fileImage.setImageResource(R.drawable.yk_ic_dir);
        } else {
            fileImage.setImageResource(FileTypeUtils.getIconResId(getActivity(), file.getName()));
        }

        fileName.setText(file.getName());

        MountInfo2 mountInfo = MountDataBaseManager.getInstance().getMount(file.getMountId());
        fileLocation.setText(String.format(getString(R.string.yk_dialog_message_file_location_format), mountInfo.getOrgName()));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ChatDataBaseManager.getInstance().unregisterMessageReceiver(getClass().getSimpleName());
        if (updateTask != null) {
            updateTask.cancel(true);
            updateTask = null;
        }

        if (actionTask != null) {
            actionTask.cancel(true);
            actionTask = null;
        }

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        if (historyTask != null) {
            historyTask.cancel(true);
            historyTask = null;
        }

        if (messagesTask != null) {
            messagesTask.cancel(true);
            messagesTask = null;
        }

        if (membersTask != null) {
            membersTask.cancel(true);
            membersTask = null;
        }
    }

    private static class MessageHandler extends Handler {
        private final WeakReference<ChatMessageHandler> fragmentRef;

        public MessageHandler(ChatMessageHandler fragment) {
            super(Looper.getMainLooper());
            fragmentRef = new WeakReference<ChatMessageHandler>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final ChatMessageHandler fragment = fragmentRef.get();
            if (fragment != null) {
                switch (msg.what) {
                    case MSG_SEND_NEW_MESSAGE:
                        final DialogMessageData messageData = (DialogMessageData) msg.obj;
                        fragment.sendMessage(messageData);
                        break;
                    case MSG_MESSAGES_UPDATE:
                        if (fragment.messageAdapter != null) {
                            fragment.messageAdapter.notifyDataSetChanged();

                            if (!fragment.loadingMore) {
                                fragment.messageList.post(new Runnable() {
                                    public void run() {
                                        fragment.scrollToBottom(false, 0);
                                    }
                                });
                            }
                        }
                        break;
                    case MSG_LOAD_OLDER_MESSAGES:
                        fragment.fetchOlderMessages();
                        break;
                    case MSG_REFRESH_MEMBER_CACHE:
                        if (fragment.messageAdapter != null) {
                            ((DialogMessageNormalAdapter) fragment.messageAdapter).refreshMemberCache();
                        }
                        break;
                }
            }
        }
    }
}
