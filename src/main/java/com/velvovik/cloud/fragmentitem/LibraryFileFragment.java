/*
 * Shows the files of one cloud library, lets the user move between its folders, select entries for
 * batch actions, and add content. applyLibraryInfo must run before loadData, because loading uses
 * the mount id, root name, root permission and expiry state that it stores. Every navigation goes
 * through loadFolder: it records currentPath and mountId, cancels any pending TaskManager load,
 * and starts a new one with this fragment as callback. Results come back through onLocalLoaded and
 * onListLoaded on the main handler. The keyword stored by setSubtitle, together with pathStack,
 * decides which row is scrolled to and highlighted after a load.
 */
package com.velvovik.cloud.fragmentitem;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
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
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cocosw.bottomsheet.BottomSheet;
import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.R;
import com.velvovik.cloud.account.AppDialogs;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.account.FileTypeUtils;
import com.velvovik.cloud.account.OfflineCache;
import com.velvovik.cloud.activitys.FileUploadActivity;
import com.velvovik.cloud.activitys.LibPersonalActivity;
import com.velvovik.cloud.activitys.LibSettingActivity;
import com.velvovik.cloud.activitys.PictureConfirmActivity;
import com.velvovik.cloud.activitys.SearchActivity;
import com.velvovik.cloud.adapter.FileListAdapter2;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.data.FileOperationData;
import com.velvovik.cloud.data.FilePermission;
import com.velvovik.cloud.data.MountInfo2;
import com.velvovik.cloud.helper.EmptyViewHelper;
import com.velvovik.cloud.helper.PhotoCapture;
import com.velvovik.cloud.helper2.TaskManager;
import com.velvovik.cloud.manager.DownloadNetworkHelper;
import com.velvovik.cloud.manager.FileDatabaseManager;
import com.velvovik.cloud.manager.FileOpener;
import com.velvovik.cloud.manager.FileUploader;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.AudioRecordActivity;
import com.velvovik.library.activitys.ImageGridActivity;
import com.velvovik.library.activitys.ImageScannerActivity;
import com.velvovik.library.callback.ResultCallback;
import com.velvovik.library.data.ImageItem;
import com.velvovik.library.dialog.AlertDialogBuilder;
import com.velvovik.library.loader.ImagePickerLoader;
import com.velvovik.library.picker.ImagePickerConfig;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.Logger;
import com.velvovik.library.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements View.OnClickListener for the add button and the empty-folder return view; initViews
 * registers both.
 */
public class LibraryFileFragment extends BaseFileListFragment implements View.OnClickListener {

    /**
     * Holds the task reported by FileOpener.cacheFiles through onTaskStarted, so onDestroy can
     * cancel a batch cache still running.
     */
    private AsyncTask cacheTask;
    // list positions to restore when returning to a parent folder
    private final ArrayList<Integer> pathStack = new ArrayList<>();

    /**
     * Counts the rows selected in selection mode. It is reset to 0 when selection starts, set to
     * every row or to 0 by select-all, and moved up or down by each tap. updateSelectAllState
     * compares it with adapter.getCount().
     */
    private int selectedCount;
    /**
     * Holds EditMode.NORMAL or EditMode.SELECTION. Only clearSelection changes it, and reloadList
     * and item taps branch on it.
     */
    private int editMode;
    /**
     * These action-mode items are assigned in onCreateActionMode, so they stay null until the
     * first selection mode has been started.
     */
    private MenuItem deleteItem;
    private MenuItem copyItem;
    private MenuItem moveItem;
    private MenuItem selectAllItem;
    private MenuItem cacheItem;
    /**
     * The pending create-folder request, kept so the dialog's negative button can cancel it.
     */
    private AsyncTask createFolderTask;

    private FileUploader uploader;
    /**
     * The library being shown. loadFolder overwrites it with the mount of the folder it opens, and
     * uploadFiles does nothing while it is 0.
     */
    private int mountId;
    /**
     * When above 0, permission checks use the tapped item's own permission when it has one;
     * otherwise rootPermission is used.
     */
    private int groupId;
    private int orgId = 0;

    private String rootName;
    /**
     * A value of 20 sends the library-settings menu item to LibPersonalActivity instead of
     * LibSettingActivity.
     */
    private int libraryType;
    /**
     * Created only after permission request 1220 is granted. Result 1009 is handled only while it
     * is non-null.
     */
    private PhotoCapture photoHelper;
    /**
     * The new-folder dialog's positive button, captured in onShow. The text watcher and the create
     * callback both toggle it.
     */
    private View positiveButton2;

    /**
     * The library-wide permission, used for batch actions and as the fallback when an item has no
     * permission of its own.
     */
    private FilePermission rootPermission;
    /**
     * True while the fragment shows content reached through a redirect intent. It keeps the
     * keyword set after a local load and turns on the highlight flag in selectKeywordItem.
     */
    private boolean isRedirect;

    /**
     * Copies the mount's id, permission, name, org, group and type into fields, then loads the
     * expiry state for the group. setMountId calls it again when the shown library's record
     * changes.
     */
    public void applyLibraryInfo(MountInfo2 info) {
        mountId = info.getMountId();
        rootPermission = info.getPermission();
        rootName = info.getName();
        orgId = info.getOrgId();
        groupId = info.getGroupId();
        libraryType = info.getType();

        // The expiry state loaded here is what loadData and onCreateOptionsMenu later branch on.
        emptyViewState.loadExpiry(this.groupId);
    }

    /**
     * In normal mode, moves up one level. It first stores the current folder path as the keyword,
     * so that selectKeywordItem can find the folder just left in the parent's list and restore the
     * scroll position from pathStack.
     */
    public void hideActions() {
        if (editMode == EditMode.NORMAL) {
            isRedirect = false;
            String currentPath = this.currentPath;
            setSubtitle(currentPath);
            currentPath = DateUtil.getParentPath(currentPath);
            // Adds a trailing slash unless the parent path is empty or already ends in one. For
            // example, "a" becomes "a/", while "" stays "" and so loads the root.
            loadFolder(currentPath + ((TextUtils.isEmpty(currentPath) || currentPath.endsWith("/")) ? "" : "/"), mountId);
        }
    }

    /**
     * Opens the folder that contains fullPath and keeps fullPath as the keyword. Clearing
     * pathStack makes selectKeywordItem scroll to the file's own row and highlight it.
     */
    public void redirectToFile(String fullPath, int mountId) {
        Logger.debug("-------->redirectToFile");
        pathStack.clear();
        setSubtitle(fullPath);
        fullPath = DateUtil.getParentPath(fullPath);
        // The same slash rule as in hideActions: an empty parent stays empty (root), and any other
        // parent ends with "/".
        loadFolder((fullPath.equals("") || fullPath.endsWith("/")) ? fullPath : fullPath + "/", mountId);
    }

    /**
     * Opens fullPath itself rather than its parent. The keyword is the folder path, so only a row
     * whose full path equals it would be highlighted.
     */
    public void navigateToFolder(String fullPath, int mountId) {
        pathStack.clear();
        setSubtitle(fullPath);
        loadFolder(fullPath, mountId);
    }

    @Override
    public void loadData() {
        pathStack.clear();

        Intent intent;
        // When detached there is no host intent, so an empty Intent is used and its extras read as
        // defaults, which means no redirect.
        if (getActivity() != null) {
            intent = getActivity().getIntent();
        } else {
            intent = new Intent();
        }

        // An expired product or trial shows the matching empty view and hides the add button
        // without loading any folder.
        switch (emptyViewState.getExpiredType()) {
            case NO_EXPIRED:
                isRedirect = intent.getBooleanExtra("is_redirect", false);
                if (isRedirect) {
                    handleRedirect(intent);
                } else {
                    loadFolder("", mountId);
                }
                break;
            case PRODUCT_EXPIRED:
                emptyViewState.show(EmptyViewHelper.EmptyType.EXPIRED_PRODUCT);
                addButton.hide();
                break;
            case TRAIL_EXPIRED:
                emptyViewState.show(EmptyViewHelper.EmptyType.EXPIRED_TRIAL);
                addButton.hide();
                break;
        }
    }

    /**
     * An int extra "dir" equal to 1 opens the "fullpath" folder itself. Any other value opens the
     * folder that contains that path.
     */
    public void handleRedirect(Intent intent) {
        isRedirect = true;
        String fullPath = intent.getStringExtra("fullpath");
        boolean isDownload = intent.getIntExtra("dir", 0) == 1;

        if (isDownload) {
            navigateToFolder(fullPath, mountId);
        } else {
            redirectToFile(fullPath, mountId);
        }
    }

    /**
     * The two values stored in editMode. registerReceiver2 returns them as 0 or 1.
     */
    private class EditMode {
        public static final int NORMAL = 0;
        public static final int SELECTION = 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
        // be invoked.
        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void loadFolder(String fullPath, int mountId) {
        // Stops navigation once the fragment is detached, since the string resources and
        // getActivity() used below need an attached fragment.
        if (!isAdded()) {
            return;
        }

        if (fabHidden) {
            showActions();
        }

        emptyText.setText(R.string.tip_is_loading);
        emptyViewState.hide();

        this.mountId = mountId;
        // currentPath and mountId are set before the request starts, so onListLoaded can drop
        // results that belong to another folder or mount.
        currentPath = fullPath;
        setSelectionMode(false);

        // An empty path means the library root. There the title is rootName and the return view is
        // hidden; deeper folders show their own name.
        boolean isRoot = TextUtils.isEmpty(currentPath);
        String name = DateUtil.getFileName(currentPath);
        setTitle2(isRoot ? rootName : name);
        emptyReturnView.setVisibility(isRoot ? View.GONE : View.VISIBLE);

        // Only one folder load is kept outstanding. Any earlier request is cancelled before the
        // new one starts.
        cancelFolderRequest();
        // TaskManager reports back through onLocalLoaded and onListLoaded on this fragment.
        TaskManager.getInstance().startFolderLoad(getActivity(), fullPath, mountId, 0, this);
    }

    private void cancelFolderRequest() {
        TaskManager.getInstance().cancelFolderLoad();
    }

    /**
     * Switches between normal and selection mode; a call with the current mode does nothing.
     * Entering selection resets the count, starts the action mode and hides the add button.
     * Leaving clears the adapter's selection. Finishing the action mode calls back here with
     * NORMAL, and the equality check makes that call harmless once the mode has already changed.
     */
    @Override
    public void clearSelection(int mode) {
        if (editMode != mode) {
            editMode = mode;

            // Without an adapter only editMode changes; the list, the buttons and the action mode
            // are left untouched.
            if (adapter != null) {
                if (mode == EditMode.SELECTION) {
                    selectedCount = 0;
                    ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
                    addButton.hide();
                } else {
                    addButton.show();
                }
                // During selection the return row is disabled and pull-to-refresh is turned off,
                // so the selection cannot be lost to navigation or a reload.
                adapter.setReturnDisabled(mode == EditMode.SELECTION);
                if (mode == EditMode.NORMAL) {
                    adapter.clearSelection();
                }
                adapter.notifyDataSetChanged();
                refreshLayout.setEnabled(mode == EditMode.NORMAL);
                if (isSelectionMode()) {
                    setSelectionMode(true);
                }
            }
        }
    }

    /**
     * 批量缓存给出提示
     */
    private void showActionDialog(final ActionMode actionMode, String tip) {
        // The positive button runs startCacheDownload with the same action mode, so the selection
        // mode ends only after caching has been started and reported ready.
        AlertDialogBuilder.with(getActivity())
                .setMessage(tip)
                .setNegativeListener(null)
                .setPositiveListener(new AlertDialogBuilder.OnDialogClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog) {
                        startCacheDownload(actionMode);
                    }
                })
                .create().show();
    }

    /**
     * 开始下载缓存
     */
    private void startCacheDownload(final ActionMode actionMode) {
        // Checked first, so no selection is collected and no progress is shown while offline.
        if (!DateUtil.isNetworkAvailable()) {
            AppDialogs.showNetworkUnavailable();
            return;
        }

        // The adapter gathers the selected entries under the root permission and passes them to
        // the callback as an ArrayList of FileData3.
        adapter.collectSelectedForCache(rootPermission, new ResultCallback() {
            @Override
            public void onResult(Object result) {
                final ArrayList<FileData3> selectedList = (ArrayList<FileData3>) result;
                ToastUtils.showProgress(getActivity(), getString(R.string.tip_is_handling), cacheTask);

                // onTaskStarted keeps the task for cancellation in onDestroy. onReady dismisses
                // the progress, warns once if any folder was among the selection, and finishes the
                // action mode, which leads back to clearSelection(NORMAL).
                FileOpener.getInstance().cacheFiles(getActivity(), selectedList, new FileOpener.OpenCallback() {
                    @Override
                    public void onTaskStarted(AsyncTask task) {
                        cacheTask = task;
                    }

                    @Override
                    public void onReady() {
                        ToastUtils.dismissProgress(getActivity());

                        if (adapter.hasSelectedFolder()) {
                            AppDialogs.showToastRes(R.string.yk_library_file_multi_cache_folder_tip);
                        }

                        actionMode.finish();
                    }
                });
            }
        });
    }

    /**
     * 全选状态的更新
     */
    private void updateSelectAllState() {
        // Checked only when every adapter row is counted. For example, with 5 rows and 5 selected
        // it is checked; deselecting one leaves 4 and unchecks it.
        selectAllItem.setChecked(adapter.getCount() == selectedCount);
    }

    /**
     * Drives the batch-action bar. Every action except select-all starts from the adapter's
     * current selection.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            // The batch actions start disabled until something is selected. Select-all is enabled
            // only if the list has rows.
            getActivity().getMenuInflater().inflate(R.menu.menu_file_list_edit_mode, menu);
            copyItem = menu.findItem(R.id.btn_menu_copy);
            deleteItem = menu.findItem(R.id.btn_menu_delete);
            moveItem = menu.findItem(R.id.btn_menu_move);
            selectAllItem = menu.findItem(R.id.btn_menu_all);
            cacheItem = menu.findItem(R.id.btn_menu_cache);
            deleteItem.setEnabled(false);
            moveItem.setEnabled(false);
            copyItem.setEnabled(false);
            cacheItem.setEnabled(false);
            selectAllItem.setEnabled(adapter.getCount() > 0);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            deleteItem.setEnabled(false);
            copyItem.setEnabled(false);
            moveItem.setEnabled(false);
            cacheItem.setEnabled(false);
            selectAllItem.setEnabled(adapter.getCount() > 0);
            return true;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode actionMode, MenuItem menuItem) {
            // Batch operations are always checked against the library root permission, not against
            // each item's permission.
            FilePermission permission = rootPermission;

            switch (menuItem.getItemId()) {
                // The checkbox is flipped by hand, and the adapter's selection, selectedCount and
                // the four action items are all set from its new state.
                case R.id.btn_menu_all:
                    selectAllItem.setChecked(!selectAllItem.isChecked());
                    adapter.selectAll(selectAllItem.isChecked());

                    if (selectAllItem.isChecked()) {
                        selectedCount = adapter.getCount();
                        deleteItem.setEnabled(true);
                        moveItem.setEnabled(true);
                        copyItem.setEnabled(true);
                        cacheItem.setEnabled(true);
                    } else {
                        selectedCount = 0;
                        deleteItem.setEnabled(false);
                        moveItem.setEnabled(false);
                        copyItem.setEnabled(false);
                        cacheItem.setEnabled(false);
                    }
                    break;
                case R.id.btn_menu_delete:
                    // The confirmation and the final delete happen in confirmDeleteFiles, which
                    // receives the action mode so it can close the mode itself.
                    adapter.collectSelectedForDelete(permission, new ResultCallback() {
                        @Override
                        public void onResult(Object result) {
                            confirmDeleteFiles((ArrayList<FileData3>) result, actionMode, mountId);
                        }
                    });
                    break;
                case R.id.btn_menu_move:
                    // Move passes true to the adapter and operation 1 to moveOrCopyFile; copy
                    // passes false and operation 2. In both cases the current mount and folder are
                    // passed, and the action mode ends as soon as the list is handed over.
                    adapter.collectSelectedForMoveCopy(permission, true, new ResultCallback() {
                        @Override
                        public void onResult(Object result) {
                            moveOrCopyFile(1, (ArrayList<FileData3>) result, mountId, currentPath);
                            actionMode.finish();
                        }
                    });
                    break;
                case R.id.btn_menu_copy:
                    adapter.collectSelectedForMoveCopy(permission, false, new ResultCallback() {
                        @Override
                        public void onResult(Object result) {
                            moveOrCopyFile(2, (ArrayList<FileData3>) result, mountId, currentPath);
                            actionMode.finish();
                        }
                    });
                    break;
                case R.id.btn_menu_cache:
                    // The total selected size goes to DownloadNetworkHelper, which calls onAllowed
                    // or onDenied. onDenied does nothing, so the selection stays in place.
                    final long totalSize = adapter.totalSelectedSize();
                    DownloadNetworkHelper.getInstance().checkDownloadAllowed(getActivity(), totalSize,
                            new DownloadNetworkHelper.TransformCallback() {
                                @Override
                                public void onAllowed() {
                                    final int count = adapter.countSelectedFiles();
                                    // More than 50 files, or more than 104857600 bytes (100 × 1024
                                    // × 1024), asks for confirmation first. The count is checked
                                    // first: 60 files always get the count message, 30 files of
                                    // 120 MB get the size message, and 30 files of 10 MB start
                                    // caching at once.
                                    if (count > 50) {
                                        showActionDialog(actionMode,
                                                getString(R.string.yk_library_file_multi_cache_count_tip, count));
                                    } else if (totalSize > 104857600L) {
                                        showActionDialog(actionMode,
                                                getString(R.string.yk_library_file_multi_cache_size_tip,
                                                        DateUtil.formatFileSize(getActivity(), totalSize)));
                                    } else {
                                        startCacheDownload(actionMode);
                                    }
                                }

                                @Override
                                public void onDenied() {}
                            });
                    break;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Runs however the action mode ends, whether by back, close or finish(), and returns
            // the list to normal mode.
            clearSelection(EditMode.NORMAL);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelFolderRequest();
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
    }

    /**
     * Returns the current edit mode: 0 for normal, 1 for selection.
     */
    public int registerReceiver2() {
        return editMode;
    }

    /**
     * Requires network, then shows the add sheet as a grid. It offers a new folder, a file upload,
     * photos, a scan or an audio recording, each leading to its own dialog or activity.
     */
    protected void unregisterReceiver2() {
        if (!DateUtil.isNetworkAvailable()) {
            AppDialogs.showNetworkUnavailable();
            return;
        }

        new BottomSheet.Builder(getActivity())
                .title(R.string.add)
                .sheet(R.menu.menu_sheet_add)
                .listener(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case R.id.action_folder:
                                showNewFolderDialog();
                                break;
                            case R.id.action_file:
                                showUploadTypeDialog();
                                break;
                            case R.id.action_photo:
                                openImagePicker();
                                break;
                            case R.id.action_scan:
                                // The scanner receives the local paths of the rows now listed and
                                // a root folder. Its result returns as request 1007.
                                Intent scanIntent = new Intent(getActivity(), ImageScannerActivity.class);
                                scanIntent.putStringArrayListExtra("extra_scan_filename_list", getSelectedFilePaths());
                                scanIntent.putExtra("extra_root_path", OfflineCache.getScanRootPath());
                                startActivityForResult(scanIntent, 1007);
                                break;
                            case R.id.action_audio:
                                // The recorder receives the same list of local paths. Its result
                                // returns as request 1008.
                                ArrayList<String> selectPaths = getSelectedFilePaths();
                                Intent audioIntent = new Intent(getActivity(), AudioRecordActivity.class);
                                audioIntent.putStringArrayListExtra("extra_audio_filename_list", selectPaths);
                                audioIntent.putExtra("extra_aduio_root_path", OfflineCache.getAudioRootPath());
                                startActivityForResult(audioIntent, 1008);
                                break;
                            default:
                                break;
                        }
                    }
                }).grid().show();
    }

    /**
     * Collects the local path of every row the adapter holds, selected or not, in list order.
     * Returns null when the adapter has no list.
     */
    private ArrayList<String> getSelectedFilePaths() {
        ArrayList<FileData3> datas = adapter.getFiles();

        if (datas != null) {
            int size = datas.size();
            ArrayList<String> paths = new ArrayList<>();

            for (int i = 0; i < size; i++) {
                paths.add(datas.get(i).getLocalPath());
            }

            return paths;
        }

        return null;
    }

    /**
     * Ignored in selection mode, so a refresh cannot wipe the selection. pendingRefresh tells
     * onLocalLoaded to keep the current scroll position instead of jumping to the top.
     */
    @Override
    public void reloadList() {
        if (adapter != null && editMode != EditMode.SELECTION) {
            pendingRefresh = true;
            loadFolder(currentPath, mountId);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        addButton.setOnClickListener(this);
        emptyReturnView.setOnClickListener(this);
    }

    @Override
    public void onItemAction(final FileListAdapter2 fitler, final View v, final int index) {
        final FileData3 data = (FileData3) fitler.getItem(index);

        // A null item is logged and the tap is ignored.
        if (data == null) {
            Logger.e("LibraryFileFragment", "onItemClick: file data is null");
            return;
        }

        if (v.getId() == R.id.file_item_rl || v.getId() == R.id.file_list_return) {
            // In normal mode, an item that reports isFolder leads to the parent folder through
            // hideActions. In selection mode such taps are ignored.
            if (data.isFolder()) {

                if (editMode == EditMode.NORMAL) {
                    hideActions();
                }
            } else {
                // Toggles the row and adjusts selectedCount. The four batch actions are enabled
                // exactly while the count is above zero, and the select-all check is then
                // recomputed.
                if (editMode == EditMode.SELECTION) {
                    data.setSelected(!data.isSelected());
                    adapter.notifyDataSetChanged();
                    if (data.isSelected()) {
                        selectedCount++;
                    } else {
                        selectedCount--;
                    }
                    if (selectedCount > 0) {
                        deleteItem.setEnabled(true);
                        moveItem.setEnabled(true);
                        copyItem.setEnabled(true);
                        cacheItem.setEnabled(true);
                    } else {
                        deleteItem.setEnabled(false);
                        moveItem.setEnabled(false);
                        copyItem.setEnabled(false);
                        cacheItem.setEnabled(false);
                    }
                    updateSelectAllState();
                } else {

                    FilePermission permission = data.getPermission();

                    // Type 1 opens a folder, which needs read or preview rights. The item's own
                    // permission is used when groupId is above 0 and the item has one; otherwise
                    // rootPermission decides.
                    if (data.getType() == 1) {
                        boolean hasRight = groupId > 0 && permission != null ?
                                permission.canRead() || permission.canPreview() : rootPermission.canRead()
                                || rootPermission.canPreview();

                        if (!hasRight) {
                            AppDialogs.showNoRightTo(getString(R.string.view_this_folder));
                        } else {
                            // Saves the current scroll position before entering. When this folder
                            // is left again, selectKeywordItem pops it to restore the parent's
                            // position.
                            pathStack.add(this.scrollPosition);
                            adapter.setReturnDisabled(false);
                            loadFolder(data.getFullPath(), data.getMountId());
                        }
                    } else {
                        // Every other type is opened through the base class viewFile with the
                        // library's group and root permission.
                        viewFile(data, this.groupId, this.rootPermission);
                    }
                }
            }
        } else if (v.getId() == R.id.file_item_drop_down_control_share) {
            requestShare(data, this.groupId, this.rootPermission, 0);
        } else if (v.getId() == R.id.file_item_drop_down_control_more) {
            showFileMenu(data, this.groupId, 0);
        } else {
            super.onItemAction(fitler, v, index);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // One list shared by the cases. Each case that uploads fills it and passes it to
        // uploadFiles.
        ArrayList<FileData> customList = new ArrayList<>();
        switch (requestCode) {
            // Request 4 comes from openImagePicker. Picked images become pending FileData entries
            // with name, path, size and time. The isOriginal flag reaches FileUploader.start
            // negated, while a picked video always passes false here.
            case 4:
                if (data != null) {
                    if (resultCode == ImageGridActivity.RESULT_CODE_ITEMS) {
                        ArrayList<ImageItem> imageList = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");
                        boolean isOriginal = data.getBooleanExtra("extra_isOriginal", false);

                        for (int i = 0, j = imageList.size(); i < j; i++) {
                            FileData imageData = new FileData();
                            imageData.setName(imageList.get(i).name);
                            imageData.setPath(imageList.get(i).path);
                            imageData.setSize(imageList.get(i).size);
                            imageData.setLastModified(imageList.get(i).time);
                            imageData.setPending(true);

                            customList.add(imageData);
                        }
                        uploadFiles(customList, isOriginal);

                    } else if (resultCode == ImageGridActivity.RESULT_CODE_VIDEO) {
                        String videoPath = data.getStringExtra("extra_video_item");
                        if (videoPath != null) {
                            File videoFile = new File(videoPath);
                            FileData videoData = new FileData();
                            videoData.setName(videoFile.getName());
                            videoData.setPath(videoFile.getAbsolutePath());
                            videoData.setSize(videoFile.length());
                            videoData.setLastModified(videoFile.lastModified());
                            videoData.setPending(true);

                            customList.add(videoData);
                            uploadFiles(customList, false);
                        }
                    }
                }
                break;
            // Request 1007 comes from the scanner. The scanned file's Uri path becomes one pending
            // upload, and no size is set on this entry.
            case 1007:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri result = (Uri) data.getExtras().get("scannedResult");
                    if (result != null) {
                        String resultPath = result.getPath();
                        File resultFile = new File(resultPath);
                        FileData scanData = new FileData();
                        scanData.setName(resultFile.getName());
                        scanData.setPath(resultFile.getAbsolutePath());
                        scanData.setLastModified(resultFile.lastModified());
                        scanData.setPending(true);

                        customList.add(scanData);
                        uploadFiles(customList, false);
                    }
                }

                break;
            // Request 1008 comes from the recorder. The file is registered for upload on a
            // background thread while a progress dialog shows.
            case 1008:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    ToastUtils.showProgress(getActivity(), getString(R.string.tip_is_preparing_for_uploading),
                            null);
                    new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Void... params) {
                            String filePath = data.getStringExtra("extra_audio_path");
                            Uri uri = FileTypeUtils.getUriForFile(new File(filePath));

                            boolean isSuccessful = FileDatabaseManager.getInstance().addUploadFile(getActivity(), uri,
                                    mountId, currentPath, false, 0L, "");
                            if (isSuccessful) {
                                FileDatabaseManager.getInstance().addUploadingFiles();
                            }
                            return isSuccessful;
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            super.onPostExecute(result);
                            ToastUtils.dismissProgress(getActivity());
                            if (result) {
                                String filePath = data.getStringExtra("extra_audio_path");
                                Uri uri = FileTypeUtils.getUriForFile(new File(filePath));
                                String fileName = FileTypeUtils.getDisplayName(getActivity(), uri);
                                setSubtitle(currentPath + fileName);
                                reloadList();
                            }
                        }
                    }.execute();
                }

                break;
            // Sends the captured photo's path, the mount and the current folder to
            // PictureConfirmActivity. That activity's result is not awaited.
            case 1009:
                if (resultCode == Activity.RESULT_OK && photoHelper != null) {

                    Intent intent = new Intent(getActivity(), PictureConfirmActivity.class);
                    ArrayList<String> arrayList = new ArrayList<>();
                    arrayList.add(DateUtil.getPathFromUri(photoHelper.getCaptureUri()));
                    intent.putExtra("pic_array_list", arrayList);
                    intent.putExtra("mount_id", mountId);
                    intent.putExtra("fullpath", currentPath);
                    startActivity(intent);
                }
                break;
            // Leaves selection mode before reloadList, because reloadList does nothing while
            // selection is active.
            case 1013:
                if (resultCode == Activity.RESULT_OK) {
                    clearSelection(EditMode.NORMAL);
                    reloadList();
                }
                break;
            // Request 1015 comes from LibSettingActivity. A returned non-empty name becomes the
            // title, and the library list is asked to refresh.
            case 1015:
                if (resultCode == Activity.RESULT_OK) {
                    String name = data.getStringExtra("name");
                    if (!TextUtils.isEmpty(name)) {
                        setTitle2(name);
                    }
                    LibraryFragment.sendRefreshBroadcast(getActivity(), false);
                }
                break;
        }
    }

    /**
     * With mountId 0 nothing is uploaded. Otherwise a new FileUploader targets the current folder
     * of this mount, replacing the previous uploader reference.
     */
    private void uploadFiles(ArrayList<FileData> list, Boolean isOriginal) {
        if (mountId != 0) {
            uploader = new FileUploader<>(list, getActivity());
            uploader.start(!isOriginal, currentPath, this.mountId);
        }
    }

    private void initPhotoHelper() {
        photoHelper = new PhotoCapture();
        photoHelper.takePhoto(getActivity());
    }

    /**
     * Request 1220 starts the camera only when the first result is a grant; a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1220:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initPhotoHelper();
                }

                break;
        }
    }

    /**
     * ImagePickerConfig is a shared instance, so clear() runs first to drop settings left by any
     * other caller. The options allow multiple images, the camera, video and the original-size
     * choice, with a select limit of 0 and no cropping.
     */
    private void openImagePicker() {
        int accountId = AppSettings.getAccountId(getActivity());

        ImagePickerConfig options = ImagePickerConfig.getInstance();
        options.clear();
        options.setImageLoader(new ImagePickerLoader());
        options.setMultiMode(true);
        options.setShowCamera(true);
        options.setShowVideo(true);
        options.setSelectLimit(0);
        options.setShowOriginal(true);
        options.setCrop(false);
        options.setSaveRectangle(false);

        Intent intent1 = new Intent(getActivity(), ImageGridActivity.class);
        intent1.putExtra("extra_imagepikcer_accountid", accountId);
        startActivityForResult(intent1, 4);
    }

    /**
     * List positions 0, 1 and 2 map to uploadType 1, 2 and 3. Any other position opens
     * FileUploadActivity without an uploadType extra.
     */
    private void showUploadTypeDialog() {
        AlertDialogBuilder builder = AlertDialogBuilder.with(getActivity());
        builder.setItems(R.array.upload_file_type).setOnItemClickListener(new AlertDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(int which) {
                Intent intent = new Intent(getActivity(), FileUploadActivity.class);
                intent.putExtra("mount_id", mountId);
                intent.putExtra("path", currentPath);
                intent.putExtra("org_id", orgId);
                switch (which) {
                    case 0:
                        intent.putExtra("uploadType", 1);
                        break;
                    case 1:
                        intent.putExtra("uploadType", 2);
                        break;
                    case 2:
                        intent.putExtra("uploadType", 3);
                        break;
                    default:
                        break;
                }
                startActivity(intent);
            }
        });
        builder.create().show();
    }

    /**
     * Builds the new-folder dialog from an edit field, an error line and a progress line. The name
     * is checked on every keystroke, while the duplicate check and creation happen on confirm.
     */
    private void showNewFolderDialog() {
        View inputView = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_edit_with_check, null);
        final EditText dialInput = (EditText) inputView.findViewById(R.id.dialog_edit);
        dialInput.setHint(R.string.dialog_new_folder_hint);
        final TextView errorStatus = (TextView) inputView.findViewById(R.id.dialog_check);
        final TextView doingText = (TextView) inputView.findViewById(R.id.dialog_doing);

        AlertDialogBuilder builder = AlertDialogBuilder.with(getActivity())
                .setTitle(getResources().getString(R.string.new_folder))
                .setView(inputView);

        builder.setNegativeListener(new AlertDialogBuilder.OnDialogClickListener() {
            @Override
            public void onClick(DialogInterface dialog) {
                // Closing the dialog cancels a create request still in flight and forgets it.
                if (createFolderTask != null) {
                    createFolderTask.cancel(true);
                    createFolderTask = null;
                }
            }
        }).setCancelable(false);

        builder.setPositiveListener(new AlertDialogBuilder.OnDialogClickListener() {
            @Override
            public void onClick(final DialogInterface dialog) {
                doingText.setText(R.string.tip_is_creating);
                doingText.setVisibility(View.VISIBLE);
                // The new folder's path is currentPath plus the normalized name plus "/". For
                // example, "docs/" with "x" gives "docs/x/", and the root "" gives "x/".
                final String folderName = DateUtil.normalizeName(dialInput.getText().toString());
                final String fullPath = currentPath + folderName + "/";
                final int currentMountId = mountId;
                // A name already known to the local database is rejected before any network call,
                // and the dialog stays open with an error.
                if (FileDatabaseManager.getInstance().isFileExists(fullPath, currentMountId)) {
                    doingText.setVisibility(View.GONE);
                    errorStatus.setVisibility(View.VISIBLE);
                    errorStatus.setText(R.string.same_file_name_exist);
                } else {
                    // The positive button stays disabled while the request runs and is re-enabled
                    // by any response.
                    positiveButton2.setEnabled(false);
                    createFolderTask = CloudApi.getInstance().createEntryAsync(
                            currentMountId,
                            fullPath,
                            "",
                            0L,
                            new HttpEngine.ResponseCallback() {
                                @Override
                                public void onResponse(int requestCode, Object result, int flag) {
                                    positiveButton2.setEnabled(true);
                                    // A flag of 1 reports no network. Request code 11 carries the
                                    // result. Code 200 closes the dialog, stores the folder
                                    // locally with the server's hash, and sets the keyword to the
                                    // returned path so the reload highlights it. Other codes show
                                    // the server's message.
                                    if (flag == 1) {
                                        doingText.setText(R.string.tip_net_is_not_available);
                                    } else if (requestCode == 11) {
                                        if (result != null) {
                                            FileOperationData operationData = (FileOperationData) result;
                                            if (operationData.getCode() == 200) {
                                                dialog.dismiss();

                                                FileData3 fileData = new FileData3();
                                                fileData.setFullPath(fullPath);
                                                fileData.setParentPath(DateUtil.getParentPath(fullPath));
                                                fileData.setType(1);
                                                fileData.setMountId(currentMountId);
                                                fileData.setName(folderName);
                                                fileData.setHash(operationData.getHash());

                                                FileDatabaseManager.getInstance().insertOrUpdateFile(fileData);

                                                setSubtitle(operationData.getFullPath());
                                                reloadList();
                                            } else {
                                                doingText.setText(operationData.getErrorMsg());
                                            }
                                        } else {
                                            doingText.setText(R.string.tip_connect_server_failed);
                                        }
                                    }
                                }
                            },
                            getActivity());
                }
            }
        });

        builder.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {
                // Confirm stays disabled until the text watcher accepts a name, so an empty dialog
                // cannot submit.
                positiveButton2 = ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE);
                positiveButton2.setEnabled(false);

                dialInput.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The special-character message takes priority over the invalid-name
                        // message. The button is enabled only when neither applies and the trimmed
                        // text is non-empty. For example, "   " shows no error but keeps the
                        // button disabled.
                        boolean isContainsSpecialMark = DateUtil.containsSpecialChar(s.toString());
                        boolean isContainsInvalid = DateUtil.containsInvalidChar(s);
                        boolean isInvalidName = DateUtil.isInvalidFileName(s.toString());

                        if (isContainsSpecialMark || isContainsInvalid) {
                            errorStatus.setText(R.string.tip_name_contain_special_char);
                        } else if (isInvalidName) {
                            errorStatus.setText(R.string.name_invalid_file_name);
                        }
                        errorStatus.setVisibility(isContainsSpecialMark || isInvalidName || isContainsInvalid ? View.VISIBLE : View.GONE);

                        positiveButton2.setEnabled(!isContainsSpecialMark && !isContainsInvalid &&
                                !TextUtils.isEmpty(s.toString().trim()) && !isInvalidName && s.length() > 0);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
            }
        });

        builder.create().show();
        // Opens the keyboard on the name field right after the dialog is shown.
        DateUtil.showSoftInput(getActivity(), dialInput);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While the library is expired the base menu is not inflated, so search, edit, sort and
        // settings are unavailable.
        if (emptyViewState.getExpiredType().equals(EmptyViewHelper.ExpiredType.NO_EXPIRED)) {
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.btn_menu_search:
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("mount_id", mountId);
                intent.putExtra("search_limits", 1);

                startActivity(intent);
                break;
            case R.id.btn_menu_edit_mode:
                clearSelection(EditMode.SELECTION);
                break;
            case R.id.btn_menu_library_setting:

                // A library of type 20 opens LibPersonalActivity without awaiting a result. Other
                // types open LibSettingActivity with request 1015 so a rename can update the
                // title.
                if (libraryType == 20) {
                    Intent personalIntent = new Intent(getActivity(), LibPersonalActivity.class);
                    personalIntent.putExtra("mount_id", mountId);
                    startActivity(personalIntent);
                } else {
                    Intent maintenanceIntent = new Intent(getActivity(), LibSettingActivity.class);
                    maintenanceIntent.putExtra("mount_id", mountId);
                    startActivityForResult(maintenanceIntent, 1015);
                }

                break;
            case R.id.btn_menu_cancel:
                clearSelection(EditMode.NORMAL);
                break;
            case R.id.btn_menu_sort:

                // Size maps to 2, time to 1, and any other entry to 0. Only the 0 case reloads the
                // folder; the other two rely on adapter.setSortMode alone.
                new BottomSheet.Builder(getActivity()).title(R.string.popupmenu_sort).sheet(R.menu.menu_sheet_sort)
                        .listener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                int sortType = 0;

                                switch (which) {
                                    case R.id.sort_size:
                                        sortType = 2;
                                        break;
                                    case R.id.sort_time:
                                        sortType = 1;
                                        break;
                                }

                                adapter.setSortMode(sortType);
                                if (sortType == 0) {
                                    loadFolder(currentPath, mountId);
                                }
                            }
                        }).show();

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.file_list_return:
                hideActions();
                break;
            case R.id.filelist_add_btn:

                boolean hasRight;
                // The current folder's local record decides the permission, just as for opening
                // folders. Without a record, or outside a group, rootPermission.canWrite()
                // decides.
                FileData3 fileInfo = FileDatabaseManager.getInstance().getFileByPath(currentPath, mountId);

                if (fileInfo != null) {
                    FilePermission permission = fileInfo.getPermission();
                    hasRight = groupId > 0 && permission != null ? permission.canWrite() : rootPermission.canWrite();
                } else {
                    hasRight = rootPermission.canWrite();
                }

                if (!hasRight) {
                    AppDialogs.showNoRightTo(getString(R.string.add_file));
                } else {
                    unregisterReceiver2();
                }
                break;
        }
    }

    /**
     * Returns the value last stored by setSubtitle.
     */
    public String getKeyword() {
        return this.searchKeyword;
    }

    /**
     * Scans for the row whose full path equals the keyword; with no match nothing changes. If
     * pathStack holds a saved position, the list returns there, pops it and highlights without the
     * flag. Otherwise it scrolls to the matched index and highlights with isRedirect.
     */
    public void selectKeywordItem(ArrayList<FileData3> data) {
        int index;
        for (index = 0; index < data.size(); index++) {
            FileData3 fd = data.get(index);
            if (fd.getFullPath().equals(getKeyword())) {
                // Outside a redirect the keyword is used once and cleared, so later loads do not
                // jump to it again.
                if (!isRedirect) {
                    setSubtitle("");
                }
                if (pathStack.size() > 0) {
                    int lastIndex = pathStack.size() - 1;
                    int lastSelected = pathStack.get(lastIndex);
                    listView.setSelection(lastSelected);
                    pathStack.remove(lastIndex);
                    adapter.setHighlight(fd.getFullPath(), false);

                } else {
                    listView.setSelection(index);
                    adapter.setHighlight(fd.getFullPath(), isRedirect);
                }
                break;
            }
        }
    }

    @Override
    public void setSubtitle(String subtitle) {
        this.searchKeyword = subtitle;
    }

    @Override
    public void onPathChanged(String currentPath) {
        if (currentPath.equals(this.currentPath)) {
            reloadList();
        }
    }

    @Override
    public void onLocalLoaded(final ArrayList<FileData3> list) {
        mainHandler.post(new Runnable() {
            public void run() {
                // A return row goes first in any non-root folder whose list is non-empty. An empty
                // subfolder instead relies on emptyReturnView, which loadFolder shows.
                if (!isRootDirectory() && list.size() > 0) {
                    list.add(0, FileData3.createReturnItem());
                }

                // The first result builds the adapter through showFileList; later results replace
                // the adapter's list.
                if (adapter == null) {
                    showFileList(list);
                } else {
                    adapter.setFiles(list);
                    adapter.notifyDataSetChanged();
                }

                needsRefresh = true;

                // A pending keyword takes priority. Otherwise a normal load scrolls to the top,
                // while a load started by reloadList keeps its position and consumes the
                // pendingRefresh flag.
                if (!TextUtils.isEmpty(getKeyword())) {
                    selectKeywordItem(list);
                } else if (!pendingRefresh) {
                    listView.setSelection(0);
                } else {
                    pendingRefresh = false;
                }
            }
        });
    }

    @Override
    public void onListLoaded(final ArrayList<FileData3> datas, final String fullPath, final int mountId) {
        mainHandler.post(new Runnable() {
            public void run() {
                // Results for a path or mount that is no longer current are dropped, but
                // stopRefreshing still runs for them.
                if (fullPath.equals(currentPath) && LibraryFileFragment.this.mountId == mountId) {
                    if (!isRootDirectory() && datas.size() > 0) {
                        datas.add(0, FileData3.createReturnItem());
                    }

                    adapter.setFiles(datas);
                    adapter.notifyDataSetChanged();
                    emptyText.setText(R.string.empty_folder);
                    // The empty-state type depends only on whether the folder is the root.
                    if (!isRootDirectory()) {
                        emptyViewState.show(EmptyViewHelper.EmptyType.FILE_FOLDER);
                    } else {
                        emptyViewState.show(EmptyViewHelper.EmptyType.FILE_LIBRARY);
                    }

                    // After the remote list the keyword is applied once and then cleared, even
                    // during a redirect.
                    if (!TextUtils.isEmpty(getKeyword())) {
                        selectKeywordItem(datas);
                        setSubtitle("");
                    }
                }

                stopRefreshing();
            }
        });
    }

    @Override
    protected void setMountId(int mountId) {
        // Reapplies the stored mount record only when the id is positive and matches the library
        // now shown.
        if (mountId > 0 && LibraryFileFragment.this.mountId == mountId) {
            MountInfo2 libInfo = MountDataBaseManager.getInstance().getMount(mountId);
            applyLibraryInfo(libInfo);
        }
    }
}
