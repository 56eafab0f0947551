/*
 * Shows one dialog's file attachments as a newest-first list that pages 20 rows at a time from
 * local storage and tops up short pages from the server. onCreate reads the dialog from the
 * intent, loads the first page and registers for message updates. An idle scroll that ends at the
 * bottom sends handler message 2, which runs loadMore, and a pushed file message adds a row and
 * sends handler message 1 to refresh and scroll to the top. Item clicks open, cache or save an
 * attachment depending on its FilePermission state. The scroll listener, loadMore, showMessages
 * and onMessageUpdate all share offset, loading and hasMore.
 */
package com.velvovik.cloud.activitys;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.velvovik.cloud.R;
import com.velvovik.cloud.TransferFlags;
import com.velvovik.cloud.adapter.FileMessageAdapter;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.data.DialogData;
import com.velvovik.cloud.data.DialogMessageData;
import com.velvovik.cloud.data.FileAttachment;
import com.velvovik.cloud.data.FilePermission;
import com.velvovik.cloud.data.MessageListResult;
import com.velvovik.cloud.helper.FileAccessChecker;
import com.velvovik.cloud.helper.NetTipHelper;
import com.velvovik.cloud.manager.CollectManager;
import com.velvovik.cloud.net.DialogDataManager;
import com.velvovik.cloud.manager.FileOpener;
import com.velvovik.cloud.session.SessionManager;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.callback.RequestCallback;
import com.velvovik.library.image.ImageUtils;
import com.velvovik.library.image.ImageFetcher;
import com.velvovik.library.util.FileUtil;
import com.velvovik.library.util.LogUtil;
import com.velvovik.library.util.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

public class ReceiveFileMessageActivity extends BaseActivity implements FileMessageAdapter.OnItemChildClickListener,DialogDataManager.MessageUpdateListener {

    private static final String TAG = ReceiveFileMessageActivity.class.getSimpleName();
    /**
     * Holds the activity weakly and runs on the main looper, so delayed load and refresh messages
     * touch views on the UI thread.
     */
    private final Handler handler=new ReceiveFileMessageHandler(this);
    private DialogData dialogData;
    /**
     * initData replaces this empty list with the first loaded page before the adapter is built.
     */
    private ArrayList<FileAttachment> messages =  new ArrayList<>();
    /**
     * Counts the local rows already paged in. It grows by 20 for each loadMore call and by one for
     * each pushed row, and it is passed as the skip count of the next local query.
     */
    private int offset = 0;
    /**
     * Set when a page is scheduled and cleared in showMessages; while it is set, onScroll never
     * marks the list as at the bottom.
     */
    private boolean loading = false;
    /**
     * Cleared once the server returns fewer rows than were asked for, after which scheduleLoadMore
     * does nothing.
     */
    private boolean hasMore = true;
    private View footerView;
    private ListView listView;
    private TextView emptyView;
    FileMessageAdapter adapter;
    /**
     * Last server fetch started by loadMore, cancelled in onDestroy.
     */
    private AsyncTask loadTask;
    protected ImageFetcher loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yk_activity_receive_file_message);
        SessionManager.getInstance().clear();
        // Every later step reads this dialog's id, so the intent must carry the "dialog_data"
        // extra.
        dialogData = getIntent().getParcelableExtra("dialog_data");
        updateTitle();
        initViews();
        initData();
    }

    private void updateTitle(){
        try {
            // Puts the dialog name into the title format; any exception is only logged and the
            // default title stays.
            this.setTitle(String.format(this.getString(R.string.receive_file_message_title),dialogData.getName()));
        } catch (Exception e) {
            LogUtil.e(TAG,"ReceiveFileMessageActivity Title"+e.getMessage());
        }
    }

    private void initViews(){
        loader = getImageFetcher();
        listView = (ListView) findViewById(R.id.list);
        listView.setEmptyView(findViewById(R.id.empty_ll));
        emptyView = (TextView)findViewById(R.id.empty);
        // Inflated without a parent, added as a footer, then hidden; it is shown only while a page
        // is pending.
        footerView = getLayoutInflater().inflate(R.layout.message_footer, null);
        listView.addFooterView(footerView);
        footerView.setVisibility(View.GONE);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int scrollState;
            private boolean atBottom;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Image fetching pauses during a fling or touch scroll only if ImageUtils allows
                // it; any other state resumes it.
                if(scrollState == OnScrollListener.SCROLL_STATE_FLING || scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    if(ImageUtils.canPauseOnScroll()) {
                        loader.setPauseWork(true);
                    }
                } else {
                    loader.setPauseWork(false);
                }
                this.scrollState = scrollState;
                // Runs after the new state is stored, so the check sees the idle state that ends a
                // scroll.
                checkLoadMore();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // totalItemCount includes the footer. With 25 rows and 8 visible this is true, and
                // with 5 rows and 8 visible it is false unless the count is exactly 11.
                boolean loadReached = totalItemCount == 11 || totalItemCount > visibleItemCount;
                if (!loading && loadReached && hasMore) {
                    // keeps the previous state while the list has no adapter yet
                    if (listView != null && listView.getAdapter() != null) {
                        // getAdapter returns the footer-wrapping adapter, so its last index is the
                        // footer: atBottom means the footer row is visible.
                        atBottom = listView.getLastVisiblePosition() == listView.getAdapter().getCount() - 1;
                    }
                } else {
                    // A pending load, a short list or no further pages clears atBottom, so the
                    // next idle state does not schedule a load.
                    atBottom = false;
                }
            }

            private void checkLoadMore(){
                // Requires both conditions, so a fling that stops at the bottom triggers only when
                // its state turns idle.
                if(scrollState == OnScrollListener.SCROLL_STATE_IDLE && atBottom){
                    scheduleLoadMore();
                }
            }
        });
    }

    private void initData(){
        // First page: skip 0 rows, take 20.
        messages = DialogDataManager.getInstance().loadMessages(dialogData.getId(), -1L, 0L, 0, 20);
        adapter   = new FileMessageAdapter(this, messages,this,loader,listView);
        listView.setAdapter(adapter);
        // Registered under the class simple name; onDestroy unregisters with the same key.
        DialogDataManager.getInstance().register(this, getClass().getSimpleName());
    }

    /**
     * A positive offset means a later page, which is appended; offset 0 replaces the items.
     * Clearing loading and hiding the footer re-enables the scroll trigger.
     */
    private void showMessages(ArrayList<FileAttachment> newMessages){
        if (offset > 0) {
            adapter.appendItems(newMessages);
        } else {
            adapter.setItems(newMessages);
        }
        adapter.notifyDataSetChanged();
        loading = false;
        footerView.setVisibility(View.GONE);
    }

    /**
     * Sets loading and shows the footer before the delay. Removing any queued message 2 merges
     * repeated triggers within 500 ms into one load.
     */
    private void scheduleLoadMore() {
        if(hasMore) {
            loading = true;
            footerView.setVisibility(View.VISIBLE);
            // message 2: load the next page
            handler.removeMessages(2);
            handler.sendEmptyMessageDelayed(2,500);
        }
    }

    /**
     * Advances the offset by 20 and reads the next local page. A full page is shown at once, and a
     * short page is topped up from the server with rows older than the last known timestamp.
     */
    private void loadMore(){
        offset += 20;
        final ArrayList<FileAttachment> newMessages = DialogDataManager.getInstance().loadMessages(dialogData.getId(), -1l, 0, offset,
                20);
        // For example, 7 local rows give offsetMoreMessage 13, so the server is asked for 13 rows
        // older than the 7th row's timestamp.
        if(newMessages.size() < 20) {
            long timestamp;
            if(newMessages.size() == 0) {
                ArrayList<FileAttachment> lastItems = adapter.getMessages();
                // With an empty local page, the timestamp comes from the adapter's last row, so
                // the adapter must hold at least one row here.
                timestamp = lastItems.get(lastItems.size() - 1).getTimestamp();
            } else {
                timestamp = newMessages.get(newMessages.size() - 1).getTimestamp();
            }
            final int offsetMoreMessage = 20 - newMessages.size();
            loadTask = CollectManager.getInstance().fetchMessages(dialogData.getId(),offsetMoreMessage, timestamp, new RequestCallback() {
                @Override
                public void onResult(int reqNum, Object resultObj, int statusCode) {
                    // On status code 1 the tip is dismissed and only the local rows are shown.
                    if(statusCode == 1){
                        NetTipHelper.dismiss();
                        showMessages(newMessages);
                    }else{
                        final MessageListResult result = (MessageListResult)resultObj;
                        if(result != null) {
                            if (result.getCode() == 200) {
                                // Getting fewer rows than requested ends paging: hasMore is
                                // cleared and the footer is removed, so it never shows again.
                                if(result.getMessages().size() < offsetMoreMessage) {
                                    hasMore = false;
                                    if(listView != null && listView.getFooterViewsCount() > 0) {
                                        listView.removeFooterView(footerView);
                                    }
                                }

                                // Server rows come oldest first; the list runs newest first.
                                ArrayList<FileAttachment> older = MessageListResult.toAttachments(result.getMessages());
                                // For example, server rows A, B, C (oldest first) are appended as
                                // C, B, A after the local rows.
                                Collections.reverse(older);
                                newMessages.addAll(older);
                                DialogDataManager.getInstance().updateMessages(result.getMessages(), dialogData.getId());

                            }else{
                                ToastUtil.showToast(result.getErrorMsg());
                            }
                        } else {
                            // 这种情况是网络请求失败
                            ToastUtil.showToastRes(R.string.tip_connect_server_failed);
                        }
                        // Every non-1 branch ends here, so loading resets and the footer hides
                        // even after an error code or a null result.
                        showMessages(newMessages);
                    }
                }
            });
        } else {
            showMessages(newMessages);
        }
    }

    private void scrollToTop(){
        listView.setSelection(0);
    }
    @Override
    public void onItemChildClick(FileMessageAdapter clickedAdapter, View view, int position) {
        // The attachment's FilePermission state decides what each click is allowed to do.
        final FileAttachment attachment = clickedAdapter.getItem(position);
        FilePermission state = attachment.getState();
        FileData3 cloudFile = FileData3.fromAttachment(attachment);
        // File row: a null or local state opens the file read-only, a non-local state that is not
        // available shows a tip, and any other state opens it normally.
        if(view.getId() == R.id.file_item_rl) {
            boolean readOnly = false;
            boolean supportView = true;
            if(state == null || state.isLocal()) {
                readOnly = true;
            } else if(!state.isAvailable()) {
                supportView = false;
            }

            // The tip branch is reached only for a non-null, non-local, unavailable state.
            if(readOnly || supportView) {
                // 只读或可以显示、打开
                FileOpener.getInstance().openFileWithDialog(this, cloudFile, readOnly, 2, 1, attachment.getMessage());
            } else {
                NetTipHelper.showTip(getString(R.string.view_this_file));
            }


        }else if (view.getId() == R.id.receive_file_item_drop_down_control_cache) {
            // 缓存到本地
            boolean supportCache = state != null && !state.isLocal() ? false : true;
            // True only for a null or local state, the same rule the save branch uses.
            if(supportCache) {
                // When FileAccessChecker reports that a cache is possible, a sheet is shown;
                // otherwise the cache state is set to 1 and the file is opened with open type
                // entry 1.
                boolean canCache = FileAccessChecker.canCache(attachment.getFileId(), attachment.getVersion(), attachment.getDialogId());
                if (canCache) {
                    new BottomSheet.Builder(this)
                            .title(R.string.cache)
                            .sheet(R.menu.menu_sheet_receive_file_cache)
                            .listener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case R.id.cache_cancel:
                                            // The cancel item deletes the cached copy, sets the
                                            // cache state to 0, refreshes the list and leaves
                                            // select mode; every other item does nothing.
                                            FileUtil.deleteFile(FileAccessChecker.getCachePath(attachment.getFileId(), attachment.getDialogId()));
                                            ToastUtil.showToastRes(R.string.sheet_cache_cancel);
                                            DialogDataManager.getInstance().setCacheState(attachment, 0);
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                            }
                                            setSelectMode(false);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }).show();
                } else {
                    DialogDataManager.getInstance().setCacheState(attachment, 1);
                    FileOpener.getInstance().open(this, cloudFile, TransferFlags.OPEN_TYPES.get(1).intValue());
                    setSelectMode(false);
                }
                // Runs right after the sheet is shown, before any choice is made; the cancel item
                // refreshes again on its own.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }else {
                NetTipHelper.showTip(getString(R.string.cache_file));
            }
        }else if (view.getId()==R.id.receive_file_item_drop_down_control_save){
            // Saving is allowed only for a null or local state; otherwise a tip is shown.
            boolean canSave = state == null || state.isLocal();
            if (canSave) {
                FileOpener.getInstance().save(cloudFile, this);
            }else {
                NetTipHelper.showTip(getString(R.string.message_preference_sendto_file));
    }
        }
    }

    @Override
    public void finish() {
        // Cancels this dialog's server fetches first. If DialogDataManager asks for it,
        // MainViewActivity is started with CLEAR_TOP and back_message_view before the activity
        // closes.
        CollectManager.getInstance().cancel(dialogData.getId());
        if(DialogDataManager.getInstance().needBackToMain(dialogData.getId())) {
            Intent backMainIntent = new Intent(this, MainViewActivity.class);
            backMainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            backMainIntent.putExtra("back_message_view", true);
            startActivity(backMainIntent);
        }
        super.finish();
    }

    /**
     * Static with a weak reference so queued messages do not keep a closed activity; messages that
     * arrive after it is collected are dropped.
     */
    private static class ReceiveFileMessageHandler extends Handler {
        private final WeakReference<ReceiveFileMessageActivity> activityRef;
        public ReceiveFileMessageHandler(ReceiveFileMessageActivity activity) {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<ReceiveFileMessageActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final ReceiveFileMessageActivity activity = activityRef.get();
            if (activity != null) {
                // what 1 refreshes the list and scrolls to the top; what 2 loads the next page.
                switch (msg.what) {
                    case 1:
                        // new message arrived: refresh and scroll to the top
                        if(activity.adapter != null ) {
                            activity.adapter.notifyDataSetChanged();
                            // Posted to the list so the scroll runs after the list has taken the
                            // new data.
                            activity.listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    activity.scrollToTop();
                                }
                            });
                        }
                        break;
                    case 2:
                        activity.loadMore();
                        break;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters with the same key used in initData, then cancels any server fetch still
        // running with interruption allowed.
        DialogDataManager.getInstance().unregister(getClass().getSimpleName());
        if(loadTask != null) {
            loadTask.cancel(true);
        }
    }

    public boolean isInSelectMode() {
        // False while no adapter exists.
        return adapter != null? adapter.isSelectMode() : false;
    }

    public void setSelectMode(boolean enable) {
        if(adapter != null) {
            adapter.setSelectMode(enable);
        }
    }

    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event) {
        // In select mode, releasing back leaves select mode and consumes the key instead of
        // closing the screen.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && isInSelectMode()) {
            setSelectMode(false);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
    @Override
    public void onMessageUpdate(DialogMessageData message) {
        // Only messages with files are handled; the first attachment takes the message's file id
        // and version, and only type 0 messages for this dialog are added.
        if(message.getFiles() !=null) {
            FileAttachment fileAttachment = message.getAttachments().get(0);
            if (fileAttachment!=null) {
                fileAttachment.setFileId(message.getFileId());
                fileAttachment.setVersion(message.getVersion());
            }
            if(adapter != null && message.getDialogId().equals(dialogData.getId())) {
                if(message.getType() == 0) {
                    adapter.addItem(fileAttachment);
                    // The offset counts each added row, so the next local page skips it too.
                    offset++;
                    // Replacing any queued message 1 with a 200 ms delay merges bursts of arrivals
                    // into one refresh and scroll.
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 200);
                }
    }
}
    }

}
