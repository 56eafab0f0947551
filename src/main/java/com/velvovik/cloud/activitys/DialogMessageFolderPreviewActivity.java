package com.velvovik.cloud.activitys;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.account.AppDialogs;
import com.velvovik.cloud.adapter.FileListAdapter;
import com.velvovik.cloud.data.DialogMessageData;
import com.velvovik.cloud.data.DialogMessageFileData;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.data.FilePermission;
import com.velvovik.cloud.data.OperationLogData;
import com.velvovik.cloud.manager.FileOpener;
import com.velvovik.cloud.helper2.TaskManager;
import com.velvovik.library.image.NetworkUtils;
import com.velvovik.library.image.ImageFetcher;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;

/**
 * Browses the folder attached to a chat message, starting at that folder. Below the root, a return
 * item and a back button are shown.
 */
public class DialogMessageFolderPreviewActivity extends com.velvovik.library.activitys.BaseActivity
        implements View.OnClickListener, AbsListView.OnScrollListener,
        FileListAdapter.FileClickListener, TaskManager.TaskListener {
    private ListView listView;
    private TextView emptyText;
    private FileListAdapter adapter;
    private View returnButton;

    private ImageFetcher thumbnailLoader;
    private FilePermission permission;
    private String currentPath;
    private String rootPath;

    private DialogMessageData dialogMessage;
    private DialogMessageFileData folder;
    private int requestId;

    private String pendingScrollPath; // folder to select after returning to its parent

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yk_activity_dialog_folder_preview);

        dialogMessage = getIntent().getParcelableExtra("dialog_message_data");
        // Only the message's first file is used, as the root folder. Its mount id becomes the
        // initial requestId.
        folder = dialogMessage.getFiles().get(0);
        permission = dialogMessage.getPermission();
        rootPath = folder.getFullPath();
        requestId = folder.getMountId();

        initViews();

        // An expired share shows a tip and never starts loading.
        if (isExpired()) {
            emptyText.setText(R.string.yk_dialog_message_folder_expire_tip);
            setTitle(DateUtil.getFileName(rootPath));
        } else {
            loadRootFolder();
        }

    }

    private void initViews() {
        thumbnailLoader = new ImageFetcher(this, getResources().getDimensionPixelSize(
                R.dimen.list_item_image_size));
        thumbnailLoader.initDiskCache(this, ".thumbnail/");
        listView = (ListView) findViewById(R.id.list);

        View emptyView = findViewById(R.id.empty_ll);
        listView.setEmptyView(emptyView);

        returnButton = findViewById(R.id.file_list_return);
        returnButton.setOnClickListener(this);
        returnButton.setVisibility(View.GONE);

        emptyText = (TextView) emptyView.findViewById(R.id.empty);
        emptyText.setText(R.string.tip_is_loading);
    }

    private boolean isExpired() {

        OperationLogData operationLog = dialogMessage.getMetadata();
        if (operationLog != null) {
            long deadline = operationLog.getDeadline();
            long currentTime = System.currentTimeMillis();
            // The deadline is in seconds, and -1 means it never expires. A deadline of 5 is
            // compared with 5000 ms, so the share is expired once the clock passes that.
            return deadline != -1 && deadline * 1000 < currentTime;
        } else {
            return false;
        }
    }

    private void loadRootFolder() {
        loadFolder(rootPath, requestId);
    }

    /**
     * requestId and currentPath are set before the sync starts, so onListLoaded can discard
     * replies for any earlier folder or request.
     */
    private void loadFolder(String fullPath, int newRequestId) {

        emptyText.setText(R.string.tip_is_loading);
        this.requestId = newRequestId;
        this.currentPath = fullPath;
        boolean isRootFolder = fullPath.equals(rootPath);
        setTitle(DateUtil.getFileName(fullPath));
        returnButton.setVisibility(isRootFolder ? View.GONE : View.VISIBLE);
        // Only one sync runs at a time. The previous sync is cancelled before the next one starts.
        cancelPendingRequests();

        TaskManager.getInstance().startSync(this, fullPath, newRequestId, dialogMessage.getDialogId(), dialogMessage.getMessageId(), this);
    }

    private void cancelPendingRequests() {
        TaskManager.getInstance().cancelSync();
    }

    public void navigateUp() {
        // The folder being left is remembered so it can be selected and highlighted in the parent
        // list.
        String fullPath = currentPath;
        setPendingScrollPath(fullPath);
        String newPath = DateUtil.getParentPath(fullPath);
        // A trailing slash is appended to a non-empty parent path. An empty parent stays empty.
        newPath = !TextUtils.isEmpty(newPath) ? newPath + "/" : newPath;
        // Going up keeps the current requestId, while entering a folder switches to that folder's
        // mount id.
        loadFolder(newPath, requestId);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.file_list_return:
                navigateUp();
                break;
        }
    }

    @Override
    public void onItemClick(FileListAdapter adapter, View view, int position) {
        FileData3 clickFile = (FileData3) adapter.getItem(position);

        switch (view.getId()) {
            case R.id.file_item_rl:
            case R.id.file_list_return: {
                // The return item behaves like the back button.
                if (clickFile.isReturnItem()) {
                    navigateUp();
                } else {
                    if (clickFile.getDirType() == 1) {
                        // A null permission means no restriction. Otherwise, opening a folder
                        // needs full access or preview rights.
                        boolean isPreview = permission == null || permission.canRead() || permission
                                .canPreview();
                        if (!isPreview) {
                            AppDialogs.showPermissionTip(getString(R.string.view_this_folder));
                        } else {
                            loadFolder(clickFile.getFullPath(), clickFile.getMountId());
                        }
                    } else {
                        // Download needs full access, and preview also accepts preview rights. A
                        // file opens if either is allowed, and isDownload tells the opener which
                        // one applies.
                        boolean isDownload = permission == null || permission.canRead();
                        boolean isPreview = permission == null || permission.canRead() || permission
                                .canPreview();
                        if (isDownload || isPreview) {
                            clickFile.setPermissionJson(dialogMessage.getPermissionJson());
                            FileOpener.getInstance().openFileWithDialog(this, clickFile, isDownload,
                                    2, 1, dialogMessage);

                        } else {
                            AppDialogs.showPermissionTip(getString(R.string.view_this_file));
                        }
                    }
                }

            }
            break;
        }

    }

    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
                || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            // Thumbnail work pauses during touch scrolls and flings only on Wi-Fi. Off Wi-Fi it
            // keeps loading while scrolling.
            if (NetworkUtils.isWifiConnected()) {
                thumbnailLoader.setPauseWork(true);
            }

        } else {
            thumbnailLoader.setPauseWork(false);
        }

    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem,
                         final int visibleItemCount, final int totalItemCount) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (thumbnailLoader != null) {
            thumbnailLoader.setExitTasksEarly(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (thumbnailLoader != null) {
            // Pending thumbnail tasks end early once the screen is paused.
            thumbnailLoader.setExitTasksEarly(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (thumbnailLoader != null) {
            thumbnailLoader.closeCache();
            thumbnailLoader = null;
        }
    }

    public boolean isRootFolder() {
        return currentPath.equals(rootPath);
    }

    public void setupAdapter(ArrayList<FileData3> files) {
        adapter = new FileListAdapter(this, files, thumbnailLoader, this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
    }

    public void setPendingScrollPath(String s) {
        pendingScrollPath = s;
    }

    public String getPendingScrollPath() {
        return pendingScrollPath;
    }

    @Override
    public void onLocalLoaded(final ArrayList<FileData3> files) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The return item goes at index 0 only below the root and only for a non-empty
                // list, so an empty folder still shows the empty view.
                if (!isRootFolder() && files.size() > 0) {
                    files.add(0, FileData3.createReturnItem());
                }

                // The first load creates the adapter, and later loads reuse it.
                if (adapter == null) {
                    setupAdapter(files);
                } else {
                    adapter.setFiles(files);
                    adapter.notifyDataSetChanged();

                    // After going up, the folder just left is selected and highlighted once, then
                    // the pending path is cleared. Without a pending path, the list scrolls to the
                    // top.
                    if (!TextUtils.isEmpty(getPendingScrollPath())) {
                        for (int index = 0; index < files.size(); index++) {
                            FileData3 file = files.get(index);
                            if (file.getFullPath().equals(getPendingScrollPath())) {
                                setPendingScrollPath("");
                                listView.setSelection(index);
                                adapter.setHighlightName(file.getFullPath());
                                break;
                            }
                        }
                    } else {
                        listView.setSelection(0);
                    }
                }
            }
        });
    }

    @Override
    public void onListLoaded(final ArrayList<FileData3> files, final String path,
                             final int requestId) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Replies for a path or request that is no longer current are dropped, such as a
                // slow reply for a folder already left.
                if (path.equals(currentPath) && DialogMessageFolderPreviewActivity.this.requestId ==
                        requestId) {
                    if (!isRootFolder() && files.size() > 0) {
                        files.add(0, FileData3.createReturnItem());
                    }

                    adapter.setFiles(files);
                    adapter.notifyDataSetChanged();
                }

                // The empty text is set on every reply, but it shows only when the list is empty.
                emptyText.setText(R.string.empty_folder);
            }
        });

    }

    @Override
    public void onError(final int errorCode, final String errorMsg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On error the list is emptied and the message appears both as a toast and in the
                // empty view.
                adapter.clear();
                ToastUtils.showToast(errorMsg);
                emptyText.setText(errorMsg);
            }
        });
    }

    @Override
    public void onNetworkUnavailable() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                emptyText.setText(getString(R.string.tip_net_is_not_available));
            }
        });
    }

    @Override
    public void onTimeout() {
        // On timeout the list is cleared and the empty text is left unchanged.
        if (adapter != null) {
            adapter.clear();
        }
    }
}
