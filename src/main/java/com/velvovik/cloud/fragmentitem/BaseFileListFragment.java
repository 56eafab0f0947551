/*
 * Shared base for screens that list the files of one mount: it builds the list, empty view,
 * pull-to-refresh and add button, and leaves loading, reloading, mount switching and subtitles to
 * subclasses through abstract methods. Data arrives through showFileList, which puts a new
 * FileListAdapter2 on the list. Per-file actions (rename, move, copy, delete, lock, cache, share,
 * favorites) start from bottom sheets and dialogs, check permissions first, then call CloudApi.
 * Network answers come back through HttpEngine.ResponseCallback, either this class's onResponse or
 * inline callbacks, and then update toasts, the local FileDatabaseManager records and the adapter.
 * Lifecycle methods register a broadcast receiver, pause and resume the thumbnail loader, and
 * cancel the favorite and delete tasks.
 */
package com.velvovik.cloud.fragmentitem;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cocosw.bottomsheet.BottomSheet;
import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.PermissionTable;
import com.velvovik.cloud.R;
import com.velvovik.cloud.account.AppDialogs;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.activitys.FileAttributeActivity;
import com.velvovik.cloud.activitys.FileRemarkActivity;
import com.velvovik.cloud.activitys.FolderActivity;
import com.velvovik.cloud.activitys.HistoryActivity;
import com.velvovik.cloud.activitys.LinkSettingActivity;
import com.velvovik.cloud.activitys.MemberSelectActivity;
import com.velvovik.cloud.activitys.PermissionSelectActivity;
import com.velvovik.cloud.adapter.CollectDialogAdapter;
import com.velvovik.cloud.adapter.FileListAdapter2;
import com.velvovik.cloud.broadcast.AppBroadcastReceiver;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.data.FileOperationData;
import com.velvovik.cloud.data.FilePermission;
import com.velvovik.cloud.data.MountInfo2;
import com.velvovik.cloud.database.DownloadContract;
import com.velvovik.cloud.helper.EmptyViewHelper;
import com.velvovik.cloud.manager.BroadcastActions;
import com.velvovik.cloud.manager.DownloadManager;
import com.velvovik.cloud.manager.DownloadNetworkHelper;
import com.velvovik.cloud.manager.FileDatabaseManager;
import com.velvovik.cloud.manager.FileOpener;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.helper2.DownloadProgressDialog;
import com.velvovik.cloud.helper2.TaskManager;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.dialog.DialogHelper;
import com.velvovik.library.fragment.BaseFragment;
import com.velvovik.library.image.ImageUtils;
import com.velvovik.library.image.ImageFetcher;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.DebugLog;
import com.velvovik.library.util.MenuUtil;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;

/**
 * Abstract fragment that is the list adapter's action listener, the scroll and refresh listener,
 * and the network callback, so all of these events come back to one instance.
 */
public abstract class BaseFileListFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener,
        FileListAdapter2.ItemActionListener,
        TaskManager.TaskListener, HttpEngine.ResponseCallback {

    /**
     * Bound to the main looper so network callbacks can post view updates, as onError and
     * onNetworkUnavailable do, onto the UI thread.
     */
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Switches the empty view between states such as NO_INTERNET; it is bound to the empty layout
     * in initViews, so calls before that have no view to act on.
     */
    protected final EmptyViewHelper emptyViewState = new EmptyViewHelper();

    /**
     * These view fields stay null until initViews runs from onActivityCreated, so anything that
     * touches them must run after that point.
     */
    protected View emptyReturnView;
    protected TextView emptyText;
    protected FloatingActionButton addButton;
    protected ListView listView;
    protected SwipeRefreshLayout refreshLayout;

    /**
     * Folder path inside the mount; the empty string, or a path of slashes only, counts as the
     * root in isRootDirectory.
     */
    protected String currentPath = "";
    /**
     * First visible list position, updated by onScroll.
     */
    protected int scrollPosition;
    /**
     * True while the add button is hidden; onCreateOptionsMenu reads it to decide whether the
     * file-list menu is inflated at all.
     */
    protected boolean fabHidden;

    /**
     * Read in onResume: when it is set and the wake-up refresh setting is on, the adapter is told
     * its data changed.
     */
    protected boolean needsRefresh = false;
    protected ImageFetcher thumbnailLoader;
    protected FileListAdapter2 adapter;

    protected String searchKeyword;
    protected AsyncTask addFavoriteTask;
    protected AsyncTask removeFavoriteTask;
    protected AsyncTask favoriteListTask;
    /**
     * The AsyncTask fields keep running requests so that onDestroy, or the rename dialog's cancel
     * button, can cancel them.
     */
    protected boolean pendingRefresh;
    private AsyncTask renameTask, renameFinishTask;
    private AsyncTask lockTask;
    /**
     * The rename dialog's confirm button, saved when the dialog shows so that the text watcher and
     * the rename callback can enable or disable it.
     */
    private View positiveButton;
    /**
     * Non-null only between registerReceiver2 and unregisterReceiver2, which lets the unregister
     * call skip a receiver that was never registered or is already gone.
     */
    private AppBroadcastReceiver receiver;
    private AsyncTask deleteTask;

    /**
     * Pauses thumbnail loading during flings and touch scrolls when ImageUtils allows it, and
     * resumes loading in every other scroll state, including idle.
     */
    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
        switch (i) {
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                if (ImageUtils.canPauseOnScroll()) {
                    thumbnailLoader.setScrollPaused(true);
                }
                break;
            default:
                thumbnailLoader.setScrollPaused(false);
                break;
        }
    }

    /**
     * Records the first visible item index, the second argument, each time the list scrolls.
     */
    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {
        if (scrollPosition != i) {
            scrollPosition = i;
        }
    }

    /**
     * Runs on the main thread through mainHandler: stops the refresh spinner, shows the server
     * message both in the empty view and as a toast, and when the code is in
     * PermissionTable.errorCodes also clears the list and hides the add actions.
     */
    @Override
    public void onError(final int code,final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stopRefreshing();
                if (PermissionTable.errorCodes.contains(code)) {
                    hideActions();
                }
                emptyText.setText(message);
                ToastUtils.toast(message);
            }
        });
    }

    /**
     * Does nothing when no adapter exists yet; otherwise empties the list, hides the add button,
     * sets fabHidden and invalidates the options menu, so the rebuilt menu drops the file-list
     * items.
     */
    private void hideActions() {
        if (adapter != null) {
            adapter.clearFiles();
            addButton.setVisibility(View.GONE);
            fabHidden = true;
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    public abstract void loadData();

    /**
     * Reverses hideActions: shows the add button, clears fabHidden and rebuilds the menu so the
     * file-list items come back.
     */
    public void showActions() {
        addButton.setVisibility(View.VISIBLE);
        fabHidden = false;
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Derives two flags from one permission: the folder permission when fid is positive and the
     * file has one, otherwise the permission passed in. Download rights give read and write;
     * preview without download gives read only; neither gives no access and a no-permission
     * dialog. For example, a preview-only folder opens the file with isAllowWrite false.
     */
    protected void viewFile(FileData3 file, int fid, FilePermission permission) {
        boolean isAllowRead = false;
        boolean isAllowWrite = true;

        FilePermission folderPermission = file.getFolderPermission();
        if (fid > 0 && folderPermission != null) {
            if (folderPermission.canDownload()) {
                isAllowRead = true;
            } else if (!folderPermission.canPreview()) {
                isAllowWrite = false;
            } else {
                isAllowWrite = false;
                isAllowRead = true;
            }
        } else {
            if (permission.canDownload()) {
                isAllowRead = true;
            } else if (!permission.canPreview()) {
                isAllowWrite = false;
            } else {
                isAllowWrite = false;
                isAllowRead = true;
            }
        }

        if (!isAllowWrite && !isAllowRead) {
            AppDialogs.showNoPermission(getString(R.string.view_this_file));
        } else {
            openFile(file, isAllowWrite);
        }
    }

    /**
     * The write flag from viewFile is passed to the opener as its check-out argument, so only
     * files that allow download are opened with it set.
     */
    private void openFile(FileData3 file, boolean isNeedCheckedOut) {
        FileOpener.getInstance().openFile(getActivity(), file, isNeedCheckedOut, 1, 0, true);
    }

    /**
     * Posted to the main thread. The toast appears only when a pull-to-refresh was running; after
     * that the spinner is stopped and the empty view shows the no-network state either way.
     */
    @Override
    public void onNetworkUnavailable() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (refreshLayout != null && refreshLayout.isRefreshing()) {
                    ToastUtils.toastRes(R.string.tip_net_is_not_available);
                }
                stopRefreshing();
                emptyText.setText(getString(R.string.tip_net_is_not_available));
                emptyViewState.show(EmptyViewHelper.EmptyType.NO_INTERNET);
            }
        });
    }

    /**
     * Clears any loaded files so the list falls back to its empty view.
     */
    @Override
    public void onTimeout() {
        if (adapter != null) {
            adapter.clearFiles();
        }
    }

    /**
     * A pull-to-refresh gesture goes straight to the subclass's reloadList.
     */
    @Override
    public void onRefresh() {
        reloadList();
    }

    protected abstract void setMountId(int mountId);

    /**
     * Listens for mount changes and file-list changes. The receiver is registered on the host
     * activity, so unregisterReceiver2 must run before the fragment is gone.
     */
    private void registerReceiver2() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastActions.ACTION_MOUNT_CHANGED);
        intentFilter.addAction(BroadcastActions.ACTION_FILE_LIST_CHANGED);
        receiver = new AppBroadcastReceiver() {
            @Override
            public void onBroadcast(Intent intent) {
                super.onBroadcast(intent);
                // Reads the download row id, defaulting to -1 when the extra is missing, and looks
                // up that row in the download database.
                long downlaodRow = intent.getLongExtra("extra.id", -1);

                Cursor cursor = DownloadManager.getInstance().queryById(downlaodRow);
                if (cursor.moveToFirst()) {
                    // column 12 holds the full path of the downloaded file
                    String fullpath = DateUtil.getParentPath(cursor.getString(12)) + "/";
                    if (fullpath.length() == 1) {
                        fullpath = "";
                    }
                    onPathChanged(fullpath);
                }
                // The cursor is closed whether or not a row was found.
                cursor.close();
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                // A mount change passes the new mount id to the subclass, defaulting to 0 when the
                // extra is absent.
                if (intent.getAction().equals(BroadcastActions.ACTION_MOUNT_CHANGED)) {
                    setMountId(intent.getIntExtra("mount_id", 0));
                }else if (intent.getAction().equals(BroadcastActions.ACTION_FILE_LIST_CHANGED)) {
                    // A file-list change before initViews has run or before any adapter exists is
                    // ignored.
                    if (listView == null || adapter == null) {
                        return;
                    }
                    // The refresh is posted to the list view so the adapter is notified on the UI
                    // thread.
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                            DebugLog.logWithTag("FileFragment", "FileFragment FileAdapter refresh");
                        }
                    });
                }
            }
        };

        getActivity().registerReceiver(receiver, intentFilter);
    }

    /**
     * Clearing the field after unregistering makes a second call a no-op instead of an unregister
     * of an unknown receiver.
     */
    private void unregisterReceiver2() {
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.filelist_fragment, container, false);
    }

    /**
     * Order matters: views are created first so that loadData and the receiver callbacks find
     * them. loadData runs 100 ms later through a handler on the current thread's looper, and the
     * receiver is registered right away.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        }, 100);

        registerReceiver2();
    }

    /**
     * Creates the thumbnail fetcher with the list item image size and a ".thumbnail/" disk cache,
     * then looks up the views. The empty view starts with its return link hidden and a loading
     * message, and it is set as the list's empty view, so it shows whenever the adapter has no
     * rows.
     */
    protected void initViews() {
        thumbnailLoader = new ImageFetcher(getActivity(), getResources().getDimensionPixelSize(R.dimen.list_item_image_size));
        thumbnailLoader.addDiskCache(getActivity(), ".thumbnail/");

        View view = getView();
        View emptyView = view.findViewById(R.id.empty_rl);
        emptyReturnView = emptyView.findViewById(R.id.file_list_return);
        emptyReturnView.setVisibility(View.GONE);
        emptyViewState.bind(emptyView, getActivity());
        emptyText = (TextView) emptyView.findViewById(R.id.empty);
        emptyText.setText(R.string.tip_is_loading);
        addButton = (FloatingActionButton) view.findViewById(R.id.filelist_add_btn);

        listView = (ListView) view.findViewById(R.id.list);
        listView.setEmptyView(emptyView);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
        refreshLayout.setOnRefreshListener(this);
    }

    /**
     * Hook for subclasses, called by the broadcast receiver with the parent folder of a finished
     * download; the base class does nothing with it.
     */
    protected void onPathChanged(String fullPath) {

    }

    protected abstract void setSubtitle(String s);

    /**
     * Skipped when the fragment is detached, since getActivity would have no activity to give.
     * Each call makes a new adapter that replaces the old one, along with its selection state, and
     * sets this fragment as scroll listener so thumbnails pause while scrolling.
     */
    protected void showFileList(ArrayList<FileData3> list) {
        if (!isAdded()) {
            return;
        }

        adapter = new FileListAdapter2(getActivity(), list, listView, thumbnailLoader, this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
    }

    /**
     * Strips every slash before testing for emptiness: "" and "/" are root, while "docs/" becomes
     * "docs" and is not.
     */
    public boolean isRootDirectory() {
        return TextUtils.isEmpty(currentPath.replace("/", ""));
    }

    /**
     * The file-list menu is inflated only while the add actions are shown; hideActions and
     * showActions invalidate the menu so this runs again.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (!fabHidden) {
            inflater.inflate(R.menu.menu_file_list, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * When the adapter is in selection mode, any menu choice first disables its return control
     * through setSelectionMode(true).
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (isSelectionMode()) {
            setSelectionMode(true);
        }
        return super.onOptionsItemSelected(item);
    }

    // 118/120: lock requests, 134: favorite removed, 133: favorite added
    @Override
    public void onResponse(final int fid,final Object obj,final int error) {
        // Error 1 stops processing for every request; only the lock requests must also close their
        // progress dialog and show a toast.
        if (error == 1) {
            if (fid == 118 || fid == 120) {
                ToastUtils.dismissProgress(getActivity());
                ToastUtils.toastRes(R.string.tip_net_is_not_available);
            }
            return;
        }

        // On a successful lock request the toast is built from the old lock state before it is
        // flipped: lock 2 reads as "unlock" and becomes 0, lock 0 reads as "lock" and becomes 2.
        // The new value is then stored for that mount and path, and the list is redrawn.
        if (fid == 120) {
            ToastUtils.dismissProgress(getActivity());
            if (obj != null) {
                BaseData data = (BaseData) obj;
                if (data.getCode() == 200) {
                    FileData3 fileData = (FileData3) data.getObj();
                    ToastUtils.toast(String.format(getString(R.string.action_succuss),
                            getString(fileData.getLock() > 0 ? R.string.unlock : R.string.lock)));

                    fileData.setLock(fileData.getLock() > 0 ? 0 : 2);
                    FileDatabaseManager.getInstance()
                            .updateLock(fileData.getMountId(), fileData.getFullpath(), fileData.getLock());
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    ToastUtils.toast(data.getErrorMsg());
                }
            }
        } else if (fid == 134) {
            if (obj != null) {
                BaseData data = (BaseData) obj;
                if (data.getCode() == 200) {
                    ToastUtils.toastRes(R.string.successfully_canceled);
                } else {
                    ToastUtils.toast(data.getErrorMsg());
                }
            } else {
                ToastUtils.toastRes(R.string.tip_connect_server_failed);
            }
        } else if (fid == 133) {
            if (obj != null) {
                BaseData data = (BaseData) obj;
                if (data.getCode() == 200) {
                    ToastUtils.toastRes(R.string.successfully_collected);
                } else {
                    ToastUtils.toast(data.getErrorMsg());
                }
            } else {
                ToastUtils.toastRes(R.string.tip_connect_server_failed);
            }
        }
    }

    /**
     * Opens a rename dialog that checks names as they are typed, rejects a name that already
     * exists locally, sends the rename, and on success updates the local database and reloads the
     * list. It stops at once with a dialog when there is no network.
     */
    protected void renameFile(final FileData3 file) {
        if (!DateUtil.isNetworkConnected()) {
            AppDialogs.showNetworkUnavailable();
            return;
        }

        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_edit_with_check, null);
        final EditText nameEditText = (EditText) dialogView.findViewById(R.id.dialog_edit);
        final String originName = file.getFilename();
        nameEditText.setText(originName);
        nameEditText.setHint(R.string.dialog_rename_hint);

        final TextView checkTV = (TextView) dialogView.findViewById(R.id.dialog_check);
        final TextView loadingTV = (TextView) dialogView.findViewById(R.id.dialog_doing);

        // Only the base name is preselected so typing keeps the extension: "report.pdf" has its
        // dot at index 6, so characters 0 to 6 are selected. A name such as ".profile" has its dot
        // at index 0, so the whole name is selected instead.
        int index = file.getFilename().lastIndexOf(".");
        if (index > 0) {
            nameEditText.setSelection(0, index);
        } else {
            nameEditText.setSelection(0, file.getFilename().length());
        }
        final DialogHelper dialogBuilder = DialogHelper.with(getActivity());

        dialogBuilder
                .setTitle((CharSequence) getString(R.string.rename))
                .setView(dialogView)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {

                    }
                }).setCancelable(false).setNegativeCallback(new DialogHelper.DialogCallback() {
            // Cancelling stops both the server request and the local database update, if either
            // has been started.
            @Override
            public void onClick(DialogInterface dialog) {
                if (renameTask != null) {
                    renameTask.cancel(true);
                    renameTask = null;
                }
                if (renameFinishTask != null) {
                    renameFinishTask.cancel(true);
                    renameFinishTask = null;
                }
            }
        }).setPositiveCallback(new DialogHelper.DialogCallback() {
            @Override
            public void onClick(final DialogInterface dialog) {
                loadingTV.setText(R.string.tip_is_renaming);
                loadingTV.setVisibility(View.VISIBLE);
                final String newName = nameEditText.getText().toString();//新的文件名
                // Folders keep a trailing slash: renaming folder "a" under "docs/" to "b" gives
                // "docs/b/", and a file gives "docs/b".
                final String newFullPath = file.getParentPath() + newName + (file.getDir() == 1 ? "/" : "");

                // The duplicate-name check looks only at the local file database for this mount,
                // before any network call is made.
                if (FileDatabaseManager.getInstance().isFileExists(newFullPath, file.getMountId())) {
                    loadingTV.setVisibility(View.GONE);
                    checkTV.setVisibility(View.VISIBLE);
                    checkTV.setText(R.string.same_file_name_exist);
                } else {
                    // The confirm button stays disabled while the request runs, so it cannot be
                    // sent twice; the callback turns it back on whatever the result.
                    positiveButton.setEnabled(false);

                    renameTask = CloudApi.getInstance().renameFile(file, newName, new HttpEngine.ResponseCallback() {
                        @Override
                        public void onResponse(int fid, Object obj, int error) {
                            positiveButton.setEnabled(true);

                            if (error == 1) {
                                loadingTV.setText(R.string.tip_net_is_not_available);
                                return;
                            }

                            // Only an answer with fid 12 is acted on; any other fid leaves the
                            // dialog open without feedback.
                            if (fid == 12) {
                                if (obj != null) {
                                    FileOperationData data = (FileOperationData) obj;
                                    if (data.getCode() == 200) {
                                        // The local record is renamed in the background; only
                                        // after that does the UI dismiss the dialog, update the
                                        // subtitle and the file object, leave selection mode and
                                        // reload, so the reload reads the new path.
                                        renameFinishTask = new AsyncTask<Void, Void, Void>() {
                                            @Override
                                            protected Void doInBackground(Void... voids) {
                                                FileDatabaseManager.getInstance().renameFile2(file, newFullPath);
                                                return null;
                                            }

                                            @Override
                                            protected void onPostExecute(Void aVoid) {
                                                dialog.dismiss();
                                                setSubtitle(newFullPath);
                                                file.setFullpath(newFullPath);
                                                file.setFilename(newName);
                                                setSelectionMode(false);
                                                reloadList();
                                            }
                                        }.execute();
                                    } else {
                                        loadingTV.setText(data.getErrorMsg());
                                    }
                                } else {
                                    loadingTV.setText(R.string.tip_connect_server_failed);
                                }
                            }
                        }
                    });
                }
            }
        });
        // The confirm button can be found only once the dialog is showing, so it is saved here and
        // starts disabled, which prevents confirming the unchanged original name.
        dialogBuilder.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                positiveButton = ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE);
                positiveButton.setEnabled(false);
                nameEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        boolean hasInvalidChar = DateUtil.containsSpecialChar(charSequence.toString());
                        boolean isInvalidFileName = DateUtil.isInvalidFileName(charSequence.toString());
                        // A case-insensitive match with the original blocks renames that only
                        // change letter case: "Report.pdf" for "report.pdf" keeps the button
                        // disabled, though no error text is shown.
                        boolean isNameInUse = charSequence.toString().toLowerCase().equals(originName.toLowerCase());
                        boolean hasEmotion = DateUtil.containsEmoji(charSequence);
                        // Special characters and emoji take the message over an invalid file name;
                        // the message is shown whenever any of those three checks fails.
                        if (hasInvalidChar || hasEmotion) {
                            checkTV.setText(R.string.tip_name_contain_special_char);
                        } else if (isInvalidFileName) {
                            checkTV.setText(R.string.name_invalid_file_name);
                        }
                        checkTV.setVisibility(hasInvalidChar || isInvalidFileName || hasEmotion ? View.VISIBLE : View.GONE);

                        // The button is enabled only when the text is non-empty, not whitespace
                        // only, differs from the original name even in case, and passes all
                        // character and file-name checks.
                        positiveButton.setEnabled(!(originName.equals(charSequence.toString())
                                || hasInvalidChar || hasEmotion
                                || (charSequence.length() <= 0) || isInvalidFileName
                                || isNameInUse || TextUtils.isEmpty(charSequence.toString().trim())
                        ));
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                    }
                });
            }
        });
        dialogBuilder.create().show();

        // Brings up the keyboard on the name field right after the dialog is shown.
        DateUtil.showSoftInput(getActivity(), nameEditText);
    }

    /**
     * Builds the per-file action sheet. Files get a lock or unlock title based on their current
     * lock state and never the permissions item. Folders lose send, history, lock and cache, and
     * also permissions when fID is 0. The favor item appears only for a positive showType, as a
     * cancel-collection entry.
     */
    protected void showFileMenu(final FileData3 file, final int fID, final int showType) {
        BottomSheet.Builder bottomSheet = new BottomSheet.Builder(getActivity()).sheet(R.menu.menu_sheet_file);
        Menu popupMenu = bottomSheet.build().getMenu();

        MenuUtil.tintMenuIcons(getActivity(), popupMenu, R.color.theme_main_color);
        if (file.getDir() != 1) {
            bottomSheet.title(R.string.popupmenu_upload);
            MenuItem item = popupMenu.findItem(R.id.action_permissions);
            item.setVisible(false);
            if (file.getLock() > 0) {
                item = popupMenu.findItem(R.id.action_lock);
                item.setTitle(R.string.unlock);
            } else {
                item = popupMenu.findItem(R.id.action_lock);
                item.setTitle(R.string.lock);
            }
        } else {
            bottomSheet.title(R.string.popupmenu_new_folder);
            MenuItem item = popupMenu.findItem(R.id.action_permissions);
            if (fID == 0) {
                item.setVisible(false);
            }
            item = popupMenu.findItem(R.id.action_send);
            item.setVisible(false);
            item = popupMenu.findItem(R.id.action_history);
            item.setVisible(false);
            item = popupMenu.findItem(R.id.action_lock);
            item.setVisible(false);
            item = popupMenu.findItem(R.id.action_cache);
            item.setVisible(false);
        }
        if (showType > 0) {
            popupMenu.findItem(R.id.action_favor).setVisible(true);
            popupMenu.findItem(R.id.action_favor).setEnabled(true);
            popupMenu.findItem(R.id.action_favor).setTitle(R.string.yk_menu_cancel_collection);
        } else {
            popupMenu.findItem(R.id.action_favor).setVisible(false);
        }
        bottomSheet.build().show();
        // Every action resolves rights the same way: the folder permission when the mount's entId
        // is positive and the file has one, otherwise the mount's property data. A failed check
        // shows a no-permission dialog or toast instead of starting the action.
        bottomSheet.listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                MountInfo2 mountInfo = file.getMountInfo();

                final FilePermission permission = mountInfo.getPropertyData();
                final int entId = mountInfo.getEntId();
                FilePermission folderPermission = file.getFolderPermission();
                switch (i) {
                    case R.id.action_move:
                        boolean isCanMove = false;
                        // A folder permission with a non-empty collection value blocks moves
                        // outright, before delete rights are checked.
                        if (entId > 0 && folderPermission != null) {
                            if (!TextUtils.isEmpty(folderPermission.getCollection())) {
                                ToastUtils.toastRes(R.string.tip_collection_folder_can_not_move);
                                return;
                            }
                            isCanMove = folderPermission.canDelete();
                        } else if (permission.canDelete()) {
                            isCanMove = true;
                        }
                        if (isCanMove) {
                            ArrayList<FileData3> array = new ArrayList<>();
                            array.add(file);
                            // Move uses delete rights and action 1; copy below uses download
                            // rights and action 2. Both open the folder picker for this file
                            // alone, starting from its parent folder.
                            moveOrCopyFile(1, array, file.getMountId(), file.getParentPath());
                        } else {
                            AppDialogs.showNoPermission(getString(R.string.move));
                        }
                        break;
                    case R.id.action_copy:
                        boolean isCancopy = false;
                        if ((entId > 0 && folderPermission != null) ? folderPermission.canDownload() : permission.canDownload()) {
                            isCancopy = true;
                        }
                        if (isCancopy) {
                            ArrayList<FileData3> array = new ArrayList<>();
                            array.add(file);
                            moveOrCopyFile(2, array, file.getMountId(), file.getParentPath());
                        } else {
                            AppDialogs.showNoPermission(getString(R.string.copy));
                        }
                        break;
                    case R.id.action_delete:
                        boolean isCanDelete = false;
                        if ((entId > 0 && folderPermission != null) ? folderPermission.canDelete() : permission.canDelete()) {
                            isCanDelete = true;
                        }
                        if (isCanDelete) {
                            ArrayList<FileData3> array = new ArrayList<>();
                            array.add(file);
                            deleteFiles(array, mountInfo.getMountId());
                        } else {
                            AppDialogs.showNoPermission(getString(R.string.delete));
                        }
                        break;
                    case R.id.action_rename:
                        boolean isCanRename = false;
                        if ((entId > 0 && folderPermission != null) ? folderPermission.canWrite() : permission.canWrite()) {
                            isCanRename = true;
                        }
                        if (isCanRename) {
                            renameFile(file);
                        } else {
                            AppDialogs.showNoPermission(getString(R.string.rename));
                        }
                        break;
                    case R.id.action_permissions:
                        Intent intent = new Intent(getActivity(), PermissionSelectActivity.class);
                        intent.putExtra("mount_id", mountInfo.getMountId());
                        intent.putExtra("filedata", file);
                        startActivity(intent);
                        break;
                    case R.id.action_send:
                        boolean isAllowRead = false;
                        if (entId > 0 && folderPermission != null) {
                            isAllowRead = folderPermission.canDownload();
                        } else {
                            isAllowRead = permission.canDownload();
                        }
                        if (!isAllowRead) {
                            ToastUtils.toastRes(R.string.tip_you_need_to_have_download_permission);
                            return;
                        }
                        // Sending needs download rights, and the first entry of
                        // PermissionTable.mappedValues is passed to the send dialog.
                        DownloadProgressDialog.getInstance().sendFile(getActivity(), file, 2, PermissionTable.mappedValues.get(0));
                        break;
                    case R.id.action_attribute:
                        Intent intent3 = new Intent(getActivity(), FileAttributeActivity.class);
                        intent3.putExtra("filedata", file);
                        startActivity(intent3);
                        break;
                    case R.id.action_history:
                        boolean isCanView = false;
                        if ((entId > 0 && folderPermission != null) ? folderPermission.canViewHistory() : permission.canViewHistory()) {
                            isCanView = true;
                        }
                        if (isCanView) {
                            openHistory(file);
                        } else {
                            AppDialogs.showNoPermission(getString(R.string.view_history));
                        }
                        break;
                    case R.id.action_lock:
                        // an already locked file may always be unlocked
                        boolean isCanLock = true;
                        // The write check applies only to unlocked files (lock 0); a file that is
                        // locked passes no matter what rights are held.
                        if (entId > 0 && folderPermission != null) {
                            if (file.getLock() == 0 && !folderPermission.canWrite()) {
                                isCanLock = false;
                            }
                        } else if (file.getLock() == 0 && !permission.canWrite()) {
                            isCanLock = false;
                        }

                        if (isCanLock) {
                            ToastUtils.showProgress(getActivity(), getString(R.string.sending), lockTask);
                            // The lock request's answer goes to this fragment's onResponse, which
                            // closes the progress dialog and toggles the local lock value.
                            lockTask = CloudApi.getInstance().lockFileAsync(file.getFullpath(), file.getMountId(), file, BaseFileListFragment.this);
                        } else {
                            AppDialogs.showNoPermission(getString(R.string.lock));
                        }
                        break;
                    case R.id.action_cache:
                        // The network helper decides from the file size whether the download may
                        // go ahead; only onAllowed continues to cacheFile. Selection mode is
                        // turned off at once, without waiting for that answer.
                        DownloadNetworkHelper.getInstance().checkDownloadAllowed(getActivity(), file.getFilesize(), new DownloadNetworkHelper.TransformCallback() {
                            @Override
                            public void onAllowed() {
                                cacheFile(file, entId, permission);
                            }

                            @Override
                            public void onDenied() {
                            }
                        });
                        setSelectionMode(false);
                        break;
                    case R.id.action_favor:
                        // The favor item exists only when showType is positive; that value is
                        // passed on as the favorite id to remove.
                        if (showType > 0) {
                            collectFile(file, showType);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Fetches current file info in the background to learn which favorite ids the file already
     * has, then opens the favorite picker with them. A null result shows a connection-failed
     * toast.
     */
    protected void favoriteFile(final FileData3 file) {
        if (!CloudHelper.isNetworkAvailable()) {
            ToastUtils.toastRes(R.string.tip_net_is_not_available);
            return;
        }
        ToastUtils.showProgress(getActivity(), getString(R.string.favorite_dialog), favoriteListTask);
        favoriteListTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                return CloudApi.getInstance().fetchFileInfo(file.getFullpath(), file.getMountId(), "");
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                ToastUtils.dismissProgress(getActivity());
                if (o != null) {
                    FileData3 favoriteFileData = (FileData3) o;
                    int[] favors = favoriteFileData.getFavorites();
                    showFavoriteDialog(file ,favors);
                } else {
                    ToastUtils.toastRes(R.string.tip_connect_server_failed);
                }
            }
        }.execute();
    }

    /**
     * Shows the account's favorite lists with one colored circle per row. The two color arrays are
     * parallel, index for index, giving the unselected and selected look for the same list.
     */
    protected void showFavoriteDialog(final FileData3 file, final int[] favors) {
        if (!DateUtil.isNetworkConnected()) {
            AppDialogs.showNetworkUnavailable();
            return;
        }
        final ArrayList<String> favoritList = CloudApi.getInstance().getAccountInfo().getFavourList();
        final int[] unselectedArrayColors = new int[]{R.drawable.circle_orange, R.drawable.circle_yellow, R.drawable.circle_red, R.drawable.circle_green, R.drawable.circle_blue, R.drawable.circle_purple};
        final int[] selectedArrayColors = new int[]{R.drawable.circle_orange_selected, R.drawable.circle_yellow_selected, R.drawable.circle_red_selected, R.drawable.circle_green_selected, R.drawable.circle_blue_selected, R.drawable.circle_purple_selected};
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_list, null);
        final ListView dialogList = (ListView) view.findViewById(R.id.dialog_list);
        dialogList.setAdapter(new CollectDialogAdapter(getActivity(), favoritList, unselectedArrayColors, selectedArrayColors, favors));
        final DialogHelper dialog = DialogHelper.with(getActivity())
                .setTitleRes(R.string.lib_menu_favorite)
                .setView(view);
        dialog.create().show();
        dialogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Rows are 0-based while favorite ids start at 1: row 0 is id 1. An id already in
                // favors is removed, any other id is added, and either way the dialog closes and
                // the answer comes back to onResponse.
                int paramId = i + 1;
                boolean isCancel = false;
                for (int favor : favors) {
                    if (favor == paramId) {
                        isCancel = true;
                        break;
                    }
                }
                if (isCancel) {
                    addFavoriteTask = CloudApi.getInstance().deleteFavorite(BaseFileListFragment.this, file.getMountId(), file.getFullpath(), paramId);
                    dialog.getDialog().dismiss();
                } else {
                    removeFavoriteTask = CloudApi.getInstance().addFavorite(BaseFileListFragment.this, file.getMountId(), file.getFullpath(), paramId);
                    dialog.getDialog().dismiss();
                }
            }
        });
    }

    /**
     * The second argument is used as the favorite id to remove from this file; the result arrives
     * in onResponse.
     */
    protected void collectFile(final FileData3 file, int fID) {
        addFavoriteTask = CloudApi.getInstance().deleteFavorite(this, file.getMountId(), file.getFullpath(), fID);
    }

    /**
     * Single-file and menu deletes have no action mode to finish, so null is passed.
     */
    protected void deleteFiles(final ArrayList<FileData3> list,int mountID) {
        confirmDeleteFiles(list, null, mountID);
    }

    /**
     * Asks for confirmation, then deletes the files on the server in one request and removes their
     * local records. Dismissing the dialog, for any reason, finishes the action mode when one was
     * given and clears the selection.
     */
    protected void confirmDeleteFiles(final ArrayList<FileData3> list, final ActionMode actionMode,final int mountId) {
        if (!DateUtil.isNetworkConnected()) {
            AppDialogs.showNetworkUnavailable();
            return;
        }

        DialogHelper.with(getActivity())
                .setTitle((CharSequence) getString(R.string.app_name))
                .setMessage((CharSequence) getString(R.string.tip_confirm_to_delete_selected))
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (actionMode != null) {
                            actionMode.finish();
                        }
                        clearSelection(0);
                    }
                }).setNegativeCallback(null).setPositiveCallback(new DialogHelper.DialogCallback() {
            @Override
            public void onClick(final DialogInterface dialog) {
                // Full paths are joined with "|" and the last separator is cut off: "a/x" and
                // "a/y" give "a/x|a/y|" and then "a/x|a/y". All files must belong to the given
                // mount.
                String linkIds = "";
                for (FileData3 data : list) {
                    linkIds += data.getFullpath() + "|";
                }
                ToastUtils.showProgress(getActivity(), getString(R.string.tip_is_deleting), deleteTask);
                deleteTask = CloudApi.getInstance().deleteFiles(
                        mountId,
                        linkIds.substring(0, linkIds.length() - 1),
                        new HttpEngine.ResponseCallback() {
                            @Override
                            public void onResponse(int fid, Object obj, int error) {
                                ToastUtils.dismissProgress(getActivity());
                                if (error == 1) {
                                    ToastUtils.toastRes(R.string.tip_net_is_not_available);
                                    return;
                                }

                                // Only an answer with fid 34 is handled. On code 200 the local
                                // records are removed in the background first; the dialog is
                                // dismissed and the list reloaded only afterwards.
                                if (fid == 34) {
                                    if (obj != null) {
                                        BaseData data = (BaseData) obj;
                                        if (data.getCode() == 200) {
                                            new AsyncTask<Void, Void, Void>() {

                                                @Override
                                                protected Void doInBackground(Void... params) {
                                                    int size = list.size();
                                                    for (int i = 0; i < size; i++) {
                                                        FileData3 deleteData = list.get(i);
                                                        FileDatabaseManager.getInstance().deleteFile2(deleteData);
                                                    }
                                                    return null;
                                                }

                                                @Override
                                                protected void onPostExecute(Void aVoid) {
                                                    dialog.dismiss();
                                                    setSelectionMode(false);
                                                    clearSelection(0);
                                                    reloadList();
                                                }

                                            }.execute();

                                        } else {
                                            ToastUtils.toast(data.getErrorMsg());
                                        }
                                    } else {
                                        ToastUtils.toastRes(R.string.tip_connect_server_failed);
                                    }
                                }
                            }
                        }
                );
            }
        }).create().show();
    }

    /**
     * Opens the folder picker with the mount's name, rights and entId plus the files and their
     * source path; action 1 means move and any other value means copy. The result comes back under
     * request code 1013.
     */
    protected void moveOrCopyFile(int action, ArrayList<FileData3> files, int mountId, String originPath) {
        if (!DateUtil.isNetworkConnected()) {
            AppDialogs.showNetworkUnavailable();
            return;
        }
        // The mount is read from the local mount database, not from the files.
        MountInfo2 mountInfo = MountDataBaseManager.getInstance().getMount(mountId);

        Intent intent = new Intent(getActivity(), FolderActivity.class);
        intent.putExtra("folder_action", action == 1 ? "move" : "copy");
        intent.putExtra("name", mountInfo.getName());
        intent.putExtra("originPath", originPath);
        intent.putExtra("mount_id", mountId);
        intent.putExtra("mount_property_data", mountInfo.getPropertyData());
        intent.putExtra("ent_id", mountInfo.getEntId());
        intent.putExtra("filedatas", files);
        startActivityForResult(intent, 1013);
    }

    /**
     * Hook for subclasses to reset their selection; confirmDeleteFiles calls it with position 0.
     * The base class does nothing.
     */
    protected void clearSelection(int position) {

    }

    /**
     * Thumbnail loading is paused while the fragment is not visible and resumed in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (thumbnailLoader != null) {
            thumbnailLoader.setPaused(true);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (thumbnailLoader != null) {
            thumbnailLoader.setPaused(false);
        }
        // The wake-up flag is read once and then cleared, so a later resume refreshes again only
        // if the setting is set again. The adapter is notified only when needsRefresh is also set.
        if (AppSettings.isWakeUpRefresh(getActivity())) {
            if (needsRefresh) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    DebugLog.log("notifyDataSetChanged when wake up");
                }
            }
            AppSettings.setWakeUpRefresh(getActivity(), false);
        }
    }

    /**
     * The receiver is unregistered before the parent teardown, while getActivity still returns the
     * host. After that the delete and favorite tasks are cancelled and the thumbnail loader is
     * released.
     */
    @Override
    public void onDestroy() {
        unregisterReceiver2();
        super.onDestroy();
        if (deleteTask != null) {
            deleteTask.cancel(true);
            deleteTask = null;
        }
        if (thumbnailLoader != null) {
            thumbnailLoader.release();
            thumbnailLoader = null;
        }

        if (removeFavoriteTask != null) {
            removeFavoriteTask.cancel(true);
            removeFavoriteTask = null;
        }

        if (addFavoriteTask != null) {
            addFavoriteTask.cancel(true);
            addFavoriteTask = null;
        }

        if (favoriteListTask != null) {
            favoriteListTask.cancel(true);
            favoriteListTask = null;
        }

    }


    /**
     * Ignores a null title and does nothing once the fragment is detached.
     */
    protected void setTitle2(String title) {
        if (title != null && isAdded()) {
            getActivity().setTitle(title);
        }
    }

    public void reload() {
        reloadList();
    }

    /**
     * Stops the spinner only when a refresh is showing, so it is safe to call from any callback.
     */
    public void stopRefreshing() {
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    public abstract void reloadList();

    /**
     * False when no adapter has been set yet.
     */
    public boolean isSelectionMode() {
        return adapter != null ? adapter.isSelectionMode() : false;
    }

    /**
     * Selection mode is shown only through the adapter's return control: true disables it and
     * false enables it again.
     */
    public void setSelectionMode(boolean selectionMode) {
        if (adapter != null) {
            adapter.setReturnDisabled(selectionMode);
        }
    }

    /**
     * Only the remark and collect controls in an item's drop-down are handled here; other views
     * are ignored.
     */
    @Override
    public void onItemAction(FileListAdapter2 adapter, View view, int position) {
        FileData3 file = (FileData3) adapter.getItem(position);
        if (view.getId() == R.id.file_item_drop_down_control_remark) {
            openRemark(file);
        } else if (view.getId() == R.id.file_item_drop_down_control_collect) {
            favoriteFile(file);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1204 with RESULT_OK reloads the list here; other codes, including the
        // 1013 sent by moveOrCopyFile, fall through to the default case.
        switch (requestCode) {
            case 1204:
                if (resultCode == Activity.RESULT_OK) {
                    reload();
                }
                break;
            default:
                break;
        }
    }

    protected void openRemark(FileData3 file) {
        Intent remarkIntent = new Intent(getActivity(), FileRemarkActivity.class);
        remarkIntent.putExtra("filedata", file);
        startActivity(remarkIntent);
    }

    /**
     * Shows the share sheet for a file; it returns at once when there is no network or the file
     * has no mount info. Sharing with colleagues needs preview rights; every other target needs
     * link rights and opens link settings.
     */
    protected void shareFile(final FileData3 file,final int mount_id) {
        if (!DateUtil.isNetworkConnected()) {
            AppDialogs.showNetworkUnavailable();
            return;

        }
        final MountInfo2 mountInfo =file.getMountInfo();
        if (mountInfo == null) {
            return;
        }

        final int entId = mountInfo.getEntId();
        final BottomSheet sheet = new BottomSheet.Builder(getActivity()).title(R.string.share)
                .sheet(R.menu.menu_sheet_share)
                .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        int shareAction = 1;
                        FilePermission permission = mountInfo.getPropertyData();
                        FilePermission folderPermission = file.getFolderPermission();
                        if (i == R.id.action_colleagues) {
                            // Unlike the other checks, this one uses the folder permission
                            // whenever it exists, whatever the entId is.
                            if (folderPermission != null ? folderPermission.canPreview() : permission.canPreview()) {
                                Intent intent = new Intent(getActivity(), MemberSelectActivity.class);
                                intent.putExtra("filedata", file);
                                intent.putExtra("ent_id",entId);
                                intent.putExtra("send_file_type", mount_id);
                                intent.putExtra("check_mode", 3);
                                startActivity(intent);
                            } else {
                                AppDialogs.showNoPermission(getString(R.string.share));
                            }
                        } else {
                            String[] shareTitles = getResources().getStringArray(R.array.filedetail_share_items);
                            boolean isCanShare = false;
                            if (entId > 0 && folderPermission != null) {
                                isCanShare = folderPermission.canLink();
                            } else {
                                isCanShare = permission.canLink();
                            }
                            // A missing link right with entId 0 shows the paid-feature toast; with
                            // a non-zero entId it shows a no-permission dialog.
                            if (!isCanShare) {
                                if (entId == 0) {
                                    ToastUtils.toast(getString(R.string.need_pay_for_sharing_function));
                                } else {
                                    AppDialogs.showNoPermission(getString(R.string.share));
                                }
                            } else {
                                // The chosen target becomes a share action number that also picks
                                // the share title: email gives 3 and reads title index 2, while
                                // the link item keeps the starting value 1 and reads index 0.
                                switch (i) {
                                    case R.id.action_email:
                                        shareAction = 3;
                                        break;
                                    case R.id.action_sms:
                                        shareAction = 2;
                                        break;
                                    case R.id.action_link:
                                        break;
                                    case R.id.action_wechat:
                                        shareAction = 4;
                                        break;
                                    case R.id.action_friend:
                                        shareAction = 5;
                                        break;
                                    case R.id.action_qq:
                                        shareAction = 8;
                                        break;
                                    default:
                                        shareAction = 0;
                                        break;
                                }
                                String shareTitle = shareTitles[shareAction - 1];

                                Intent intent = new Intent(getActivity(), LinkSettingActivity.class);
                                intent.putExtra("shareAction", shareAction);
                                intent.putExtra("shareTitle", shareTitle);
                                intent.putExtra("filedata", file);
                                intent.putExtra("mount_property_data", mountInfo.getPropertyData());
                                intent.putExtra("org_id", mountInfo.getOrgId());
                                intent.putExtra("ent_id",entId);
                                startActivity(intent);
                            }
                        }
                    }
                }).grid().build();
        // The colleagues item is hidden when the mount has entId 0, since that choice passes the
        // enterprise id to member selection.
        Menu menu = sheet.getMenu();
        if (mountInfo.getEntId() == 0) {
            menu.findItem(R.id.action_colleagues).setVisible(false);
        }

        sheet.show();
    }

    protected void openHistory(FileData3 file) {
        Intent historyIntent = new Intent(getActivity(), HistoryActivity.class);
        historyIntent.putExtra("filedata", file);
        startActivity(historyIntent);
    }

    /**
     * Caches a file locally after a download-rights check. When a complete cached copy already
     * exists, a sheet offers a refresh (delete and download again) or a cancel (delete, then mark
     * the file as synced). Otherwise caching starts at once.
     */
    protected void cacheFile(final FileData3 file, final int fID, FilePermission permission ){
        FilePermission folderPermission = file.getFolderPermission();
        boolean isAllowRead = false;
        if (fID > 0 && folderPermission != null) {
            isAllowRead = folderPermission.canDownload();
        } else {
            isAllowRead = permission.canDownload();
        }
        if (!isAllowRead) {
            AppDialogs.showNoPermission(getString(R.string.view_this_file));
            return;
        }
        // Whether a copy is cached is decided from the file hash, size and name.
        if (CloudHelper.isFileCached(file.getFilehash(), file.getFilesize(), file.getFilename())) {
            new BottomSheet.Builder(getActivity()).title(R.string.cache)
                    .sheet(R.menu.menu_sheet_cache)
                    .listener(new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case R.id.cache_refresh:
                                    DateUtil.deleteFile(CloudHelper.getLocalPath(file.getFilehash(), file.getFilename()));
                                    FileOpener.getInstance().cacheFile(getActivity(), file);
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                    break;
                                case R.id.cache_cancel:
                                    DateUtil.deleteFile(CloudHelper.getLocalPath(file.getFilehash(), file.getFilename()));
                                    ToastUtils.toastRes(R.string.sheet_cache_cancel);
                                    FileDatabaseManager.getInstance().setFileStatus(file, DownloadContract.TransferState.SYNCED);
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    })
                    .show();
        } else {
            FileOpener.getInstance().cacheFile(getActivity(), file);
        }
        // The list is redrawn as soon as caching starts or the sheet appears, before any choice is
        // made; each sheet choice redraws it again.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only the file and send type are used: the share rights are checked later inside shareFile,
     * so fid and permission are ignored.
     */
    protected void requestShare(FileData3 file, int fid, FilePermission permission, int sendFileType) {
        shareFile(file, sendFileType);
    }
}
