/*
 * Lets the user pick a destination folder in a cloud mount, or a file for select_file, and then
 * runs the chosen action: queuing local URIs for upload, copying or moving files, saving a file
 * from a dialog message, or returning the picked file. The Intent's folder_action extra chooses
 * the flow. The upload, copy, select and save flows start on a sectioned list of libraries, while
 * any other action opens the root of the given mount directly. Opening a folder records
 * currentPath and mountId and asks TaskManager to load it; results come back through
 * onLocalLoaded, onListLoaded and onError, which update the list on the UI thread. The OK menu
 * item checks write permission on the shown folder before dispatching, and server results arrive
 * in onResponse, which finishes with RESULT_OK on success.
 */
package com.velvovik.cloud.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.account.AppDialogs;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.account.FileTypeUtils;
import com.velvovik.cloud.adapter.FolderListAdapter;
import com.velvovik.cloud.adapter.LibrarySectionAdapter;
import com.velvovik.cloud.data.DialogMessageData;
import com.velvovik.cloud.data.DialogMessageFileData;
import com.velvovik.cloud.data.EnterpriseData;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.data.FilePermission;
import com.velvovik.cloud.data.MountInfo2;
import com.velvovik.cloud.helper2.TaskManager;
import com.velvovik.cloud.manager.FileDatabaseManager;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.callback.OnConfirmListener;
import com.velvovik.library.dialog.AlertDialogBuilder;
import com.velvovik.library.exception.ApiException;
import com.velvovik.library.data.BaseResponse;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.Logger;
import com.velvovik.library.util.ToastUtils;
import com.velvovik.library.pinnedlist.HeaderListView;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.cloud.PermissionTable;

import java.util.ArrayList;
import java.util.Iterator;

public class FolderActivity extends BaseActivity implements View.OnClickListener, LibrarySectionAdapter.OnChildClickListener, FolderListAdapter.OnFolderItemClickListener, TaskManager.TaskListener, HttpEngine.ResponseCallback {
    private final String tag = "FolderActivity";

    /**
     * Folder the copied or moved files come from; with originMountId it lets the OK handler reject
     * a destination equal to the source. It can be null when the extra is absent, which the OK
     * handler checks.
     */
    private String originPath = "";

    /**
     * Destination path of the last item checked. During upload it is overwritten for each URI, so
     * after the loop it holds the last URI's path, which becomes the redirect target.
     */
    private String targetPath = "";

    /**
     * Value of the folder_action extra, compared against "move", "copy", "upload_file",
     * "select_file" and "dialog_save_file"; any other value takes the direct-mount branch in
     * loadInitialFolder.
     */
    private String action;

    /**
     * Path of the folder on screen, where an empty string means the mount root. Names are appended
     * to it directly, so a non-root path needs a trailing slash, which navigateUp adds to parent
     * paths.
     */
    private String currentPath;

    private HeaderListView pinnedListView;

    private FolderListAdapter folderAdapter;

    private LibrarySectionAdapter libraryAdapter;

    private ArrayList<FileData3> fileDatas;

    /**
     * Mount id given at creation; it stays fixed while mountId follows the user, so copy and move
     * keep the right source mount.
     */
    private int originMountId;

    private String folderName;

    /**
     * Mount of the folder on screen, updated by loadFolder and compared in onListLoaded to drop
     * stale results.
     */
    private int mountId;

    /**
     * Set by navigateUp to the folder just left, so that onLocalLoaded can scroll to and select
     * that row in the parent; it is cleared once matched.
     */
    private String scrollToPath;

    private ArrayList<Uri> uploadUris = null;

    /**
     * Enterprise id; when greater than zero and an item carries its own permission, that
     * permission is used instead of mountProperty.
     */
    private int entId;

    /**
     * Mount-level permissions, used whenever the per-item permission is not used.
     */
    private FilePermission mountProperty;

    /**
     * One record per URI queued by the upload task, added whether or not the queue call succeeded;
     * the cancel button deletes these records from the local database.
     */
    private final ArrayList<FileData3> mUploadedFiles = new ArrayList<>();

    private ListView listView;

    private TextView pathTitle;

    private View returnButton;

    private TextView emptyText;

    private View loadingView;

    private TextView loadingProgressText;

    private ProgressBar loadingProgressBar;

    private Dialog dialog;

    /**
     * Handles kept so the work can be cancelled from onDestroy, cancelTasks or the upload dialog's
     * cancel button.
     */
    private AsyncTask uploadTask;
    private AsyncTask loadTask;
    private AsyncTask saveTask;
    private AsyncTask copyOrMoveTask;
    private AsyncTask cancelTask;

    /**
     * Enabled state of the OK menu item, read by onCreateOptionsMenu; false while the library list
     * is shown or after a permission error.
     */
    private boolean okEnabled;
    /**
     * Set by abortLoading after a permission error, so the next loadFolder calls finishLoading and
     * re-enables OK.
     */
    private boolean needsReload;

    /**
     * Shows the folder path in mount mountId and starts its load; TaskManager gets flag 0 in
     * select_file mode and 1 otherwise, and reports back through the TaskListener callbacks below.
     */
    private void loadFolder(String path, int mountId) {
        TaskManager.TaskListener listener = this;
        int flag = action.equals("select_file") ? 0 : 1;

        // Re-enables OK if a previous permission error disabled it, since a new folder is being
        // opened.
        if (needsReload) {
            finishLoading();
        }

        setListVisible(true);
        emptyText.setText(R.string.tip_is_loading);

        // Without a folder adapter yet, any old adapter is detached so that nothing stale shows
        // before showFolderList builds one.
        if (folderAdapter == null) {
            listView.setAdapter(null);
        }

        // Below the root the title is the last path segment and the return button is shown. At the
        // root the title is the library name, and the button only appears in flows that started
        // from the library list, because only those have a level above the root.
        if (!TextUtils.isEmpty(path)) {
            setPathTitle(DateUtil.getPathName(path));
            returnButton.setVisibility(View.VISIBLE);
        } else {
            setPathTitle(folderName);
            returnButton.setVisibility(action.equals("upload_file") || action.equals("copy") || action.equals("select_file") || action.equals("dialog_save_file") ? View.VISIBLE : View.GONE);
        }

        // Location is stored before the load starts so that onListLoaded compares incoming results
        // against the new folder.
        this.mountId = mountId;
        currentPath = path;

        // Cancels any load still in flight so that it cannot overwrite the folder being opened.
        cancelTasks();

        TaskManager.getInstance().startFolderLoad(this, path, mountId, flag, listener);
    }

    public String getScrollToPath() {
        return scrollToPath;
    }

    private void setPathTitle(String title) {
        pathTitle.setText(title);
    }

    public void setScrollToPath(String path) {
        scrollToPath = path;
    }

    /**
     * Builds the folder adapter on the first load; later loads reuse it through setItems. The last
     * argument marks select_file mode.
     */
    public void showFolderList(ArrayList<FileData3> items) {
        folderAdapter = new FolderListAdapter(this, items, this, action.equals("select_file"));
        listView.setAdapter(folderAdapter);
    }

    /**
     * supportInvalidateOptionsMenu makes onCreateOptionsMenu run again, so the OK item takes on
     * the new state.
     */
    private void setOkEnabled(boolean enabled) {
        okEnabled = enabled;
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onDestroy() {
        // Stops the folder load and library refresh through cancelTasks, then the upload, its
        // clean-up task and the save request.
        super.onDestroy();

        cancelTasks();
        if (uploadTask != null) {
            uploadTask.cancel(true);
        }
        if (cancelTask != null) {
            cancelTask.cancel(true);
        }
        if (saveTask != null) {
            saveTask.cancel(true);
        }
    }

    /**
     * Cancels both the TaskManager folder load and the library refresh task, the two sources of
     * list content.
     */
    private void cancelTasks() {
        TaskManager.getInstance().cancelFileLoad();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.folder_view);

        Intent intent = getIntent();
        originPath = intent.getStringExtra("originPath");
        action = intent.getStringExtra("folder_action");
        folderName = intent.getStringExtra("name");
        mountId = intent.getIntExtra("mount_id", 0);
        originMountId = mountId;
        fileDatas = intent.getParcelableArrayListExtra("filedatas");
        entId = intent.getIntExtra("ent_id", 0);
        mountProperty = intent.getParcelableExtra("mount_property_data");
        uploadUris = intent.getParcelableArrayListExtra("upload_uris");

        updateTitle();

        initViews();
        loadInitialFolder();
    }

    private void initViews() {
        pathTitle = (TextView) findViewById(R.id.folder_path_title_tv);

        listView = (ListView) findViewById(R.id.list);
        pinnedListView = (HeaderListView) findViewById(R.id.pinned_list);

        View emptyView = findViewById(R.id.empty_ll);
        listView.setEmptyView(emptyView);
        returnButton = findViewById(R.id.file_list_return);
        returnButton.setOnClickListener(this);
        returnButton.setVisibility(View.GONE);
        emptyText = (TextView) emptyView.findViewById(R.id.empty);
        emptyText.setText(R.string.tip_is_loading);
    }

    /**
     * The four library-based flows begin with the library list and OK disabled. Any other action,
     * such as move, opens the root of the given mount with OK enabled.
     */
    private void loadInitialFolder() {
        if (action.equals("upload_file") || action.equals("copy") || action.equals("select_file") || action.equals("dialog_save_file")) {
            loadLibraries();
        } else {
            setOkEnabled(true);
            loadFolder("", mountId);
        }
    }


    /**
     * Shows the libraries from the local mount database at once, then refreshes them from the
     * server in the background and swaps the new data into the same adapter.
     */
    private void loadLibraries() {
        cancelTasks();

        switch(action) {
            case "upload_file":
                setPathTitle(getString(R.string.select_library_to_upload));
                break;
            case "select_file":
                setPathTitle(getString(R.string.select_library_to_select_file));
                break;
            case "copy":
                setPathTitle(getString(R.string.select_library_to_copy));
                break;
            case "dialog_save_file":
                setPathTitle(getString(R.string.select_library_to_save));
                break;
        }

        // OK stays disabled until a library is chosen; onChildClick enables it again.
        setOkEnabled(false);
        emptyText.setText(R.string.tip_is_loading);

        SparseArray<ArrayList<MountInfo2>> mountsByEnt = MountDataBaseManager.getInstance().getMountsByEnt();
        ArrayList<MountInfo2> shortCutMounts = MountDataBaseManager.getInstance().getShortCutMounts();
        ArrayList<EnterpriseData> ents = MountDataBaseManager.getInstance().queryEnts(true);

        libraryAdapter = new LibrarySectionAdapter(this, mountsByEnt, ents, shortCutMounts, this);
        pinnedListView.setAdapter(libraryAdapter);

        // false shows the pinned library list and hides the folder list.
        setListVisible(false);
        emptyText.setText("");

        // Refresh the library lists from the server, then update the adapter
        loadTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Boolean doInBackground(Void... v) {
                // success stays true unless one of the three calls throws ApiException. The calls
                // run in order, so a failure in initEnterprise also skips the mount and shortcut
                // refresh.
                boolean success = true;
                try {
                    CloudApi.getInstance().initEnterprise();
                    CloudApi.getInstance().initMount();
                    CloudApi.getInstance().initShortCuts();
                } catch (ApiException e) {
                    success = false;
                }

                return success;
            }

            @Override
            protected void onPostExecute(Object object) {
                // The cast holds because doInBackground returns a Boolean. On failure the adapter
                // keeps the cached data shown earlier.
                boolean success = (Boolean) object;

                if (success) {
                    SparseArray<ArrayList<MountInfo2>> mountsByEnt = MountDataBaseManager.getInstance().getMountsByEnt();
                    ArrayList<MountInfo2> shortCutMounts = MountDataBaseManager.getInstance().getShortCutMounts();
                    ArrayList<EnterpriseData> ents = MountDataBaseManager.getInstance().queryEnts(true);

                    libraryAdapter.setData(mountsByEnt, ents, shortCutMounts);
                }
            }
        }.execute();
    }

    @Override
    public void onResponse(int requestId, Object responseData, final int errorCode) {
        ToastUtils.dismissDialog(this);
        if (errorCode == 1) {
            ToastUtils.showToast(R.string.tip_net_is_not_available);
        } else if (requestId == 112) {
            if (responseData != null) {
                BaseResponse data = (BaseResponse) responseData;
                if (data.getCode() == 200) {
                    ToastUtils.showToast(R.string.successfully_copied);
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    ToastUtils.showMessage(data.getErrorMsg());
                }
            } else {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        } else if (requestId == 113) {
            if (responseData != null) {
                BaseResponse data = (BaseResponse) responseData;
                if (data.getCode() == 200) {
                    ToastUtils.showToast(R.string.successfully_moved);
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    ToastUtils.showMessage(data.getErrorMsg());
                }
            } else {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        } else if (requestId == 11) {
            if (responseData != null) {
                com.velvovik.cloud.data.FileOperationData data = (com.velvovik.cloud.data.FileOperationData) responseData;
                if (data.getCode() == 200) {
                    // A state other than 1 shows a message instead of the success dialog, but the
                    // screen still finishes with RESULT_OK.
                    if (data.getState() != 1) {
                        ToastUtils.showMessage("此文件的服务器缓存已被清理");
                    } else {
                        AppDialogs.showActionSuccess(getString(R.string.text_save));
                    }

                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    ToastUtils.showMessage(data.getErrorMsg());
                }
            } else {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        } else if (requestId == 205) {
            if (responseData != null) {
                BaseResponse data = (BaseResponse) responseData;
                if (data.getCode() == 200) {
                    AppDialogs.showActionSuccess(getString(R.string.text_save));
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    ToastUtils.showMessage(data.getErrorMsg());
                }
            } else {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        }
    }

    /**
     * An action not listed here leaves the activity's default title.
     */
    public void updateTitle() {
        if (action.equals("move")) {
            setTitle(R.string.tip_where_move_to);
        } else if (action.equals("copy")) {
            setTitle(R.string.tip_where_copy_to);
        } else if (this.action.equals("upload_file")) {
            setTitle(R.string.tip_where_upload_to);
        } else if (this.action.equals("select_file")) {
            setTitle(R.string.select_file);
        } else if (this.action.equals("dialog_save_file")) {
            setTitle(R.string.yk_folder_title_save_to);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_ok_btn, menu);
        menu.findItem(R.id.btn_ok_menu).setEnabled(okEnabled);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.btn_ok_menu:
                boolean canWrite;

                // Looks up the record for the shown folder in the local database. If none is
                // found, or entId is not positive, or the record has no permission, the
                // mount-level permission decides.
                FileData3 file = FileDatabaseManager.getInstance().getFileByPath(currentPath, mountId);
                if (file != null) {
                    FilePermission permission = file.getPermission();
                    canWrite = entId > 0 && permission != null ? permission.canWrite() : mountProperty.canWrite();
                } else {
                    canWrite = mountProperty.canWrite();
                }

                if (!canWrite) {
                    // The action name shown in the denial stays empty for select_file and
                    // dialog_save_file.
                    String actionName = "";
                    if (action.equals("move")) {
                        actionName = getString(R.string.move);
                    } else if (action.equals("copy")) {
                        actionName = getString(R.string.copy);
                    } else if (action.equals("upload_file")) {
                        actionName = getString(R.string.upload);
                    }
                    AppDialogs.showNoRightToThisFolder(actionName);
                    return true;
                }

                if (this.action.equals("upload_file")) {
                    // Checks each URI's destination name in turn. The first name that already
                    // exists brings up a replace prompt, and confirming it uploads every URI. If
                    // no name exists, the upload starts at once.
                    for (Uri uri : uploadUris) {
                        targetPath = currentPath + FileTypeUtils.getDisplayName(this, uri);
                        if (FileDatabaseManager.getInstance().isFileExists(targetPath, mountId)) {
                            AppDialogs.showReplaceConfirm(this, new OnConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    startUpload();
                                }
                            }, true);
                            return true;
                        }
                    }

                    startUpload();
                } else if (this.action.equals("dialog_save_file")) {
                    final DialogMessageData data = getIntent().getParcelableExtra("dialog_message_data");
                    DialogMessageFileData fileData = data.getFiles().get(0);

                    // A directory entry gets a trailing slash so that the existence check uses the
                    // folder path form; for example, a folder "docs" saved into "a/" is checked as
                    // "a/docs/".
                    targetPath = currentPath + fileData.getFilename() + (fileData.getDir() == 1 ? "/" : "");

                    if (FileDatabaseManager.getInstance().isFileExists(targetPath, mountId)) {
                        AppDialogs.showReplaceConfirm(this, new OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                startSave(data);
                            }
                        }, true);
                        return true;
                    } else {
                        startSave(data);
                    }

                } else {
                    String path = currentPath;
                    // A copy or move into the very folder and mount it came from is refused with a
                    // toast; the break skips startCopyOrMove.
                    if (this.originPath != null && this.originPath.equals(path) && originMountId == mountId) {
                        ToastUtils.showToast(R.string.tip_target_path_is_same_with_orginpath);
                        break;
                    }

                    startCopyOrMove();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // The return button does the same as tapping the parent row.
        switch (v.getId()) {
            case R.id.file_list_return:
                navigateUp();
                break;
        }
    }

    /**
     * Shows a non-cancellable progress dialog and queues every URI in the background under
     * currentPath in the current mount. When it finishes, the user is sent to the file list, or
     * the screen just closes if nothing was queued.
     */
    private void startUpload() {
        if (!GKApplication.getInstance().hasActiveTasks()) {
            GKApplication.getInstance().cancelAllTasks();
        }

        loadingView = getLayoutInflater().inflate(R.layout.loading_view, null);

        dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.upload_handler))
                .setView(loadingView)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling pauses running app tasks, cancels the upload task, and starts
                        // cancelTask to delete the records in mUploadedFiles, with a blocking
                        // loading dialog until that deletion completes.
                        if (GKApplication.getInstance().hasActiveTasks()) {
                            GKApplication.getInstance().pauseAllTasks();
                        }

                        if (uploadTask != null) {
                            uploadTask.cancel(true);

                            // Remove the entries already queued by the cancelled upload
                            cancelTask = new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... voids) {
                                    for (FileData3 file : mUploadedFiles) {
                                        FileDatabaseManager.getInstance().deleteFile2(file);
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    ToastUtils.dismissDialog(FolderActivity.this);
                                }
                            }.execute();
                            ToastUtils.showLoadingDialog(FolderActivity.this, getString(R.string.tip_is_canceling), false);
                        }
                    }
                })
                .setCancelable(false)
                .create();

        loadingProgressText = (TextView) loadingView.findViewById(R.id.loading_view_progress_tv);
        loadingProgressText.setVisibility(View.VISIBLE);
        loadingProgressBar = (ProgressBar) loadingView.findViewById(R.id.progress_bar);
        loadingProgressBar.setVisibility(View.VISIBLE);

        dialog.show();

        uploadTask = new AsyncTask<Void, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                // Cleared so the cancel clean-up only sees records from this run.
                mUploadedFiles.clear();

                int count = 0;

                for (Uri uri : uploadUris) {
                    // addUploadFile reports whether the URI was queued, and only successes are
                    // counted and published. For example, with three URIs where the second fails,
                    // progress shows 1 and then 2, and 2 is returned. Each URI still gets a record
                    // in mUploadedFiles.
                    boolean added = FileDatabaseManager.getInstance().addUploadFile(FolderActivity.this, uri, mountId, currentPath, false, DateUtil.getCurrentTime(), "");
                    targetPath = currentPath + FileTypeUtils.getDisplayName(FolderActivity.this, uri);

                    FileData3 uploadedFile = new FileData3();
                    uploadedFile.setMountId(mountId);
                    uploadedFile.setParentPath(currentPath);
                    uploadedFile.setPath(targetPath);
                    mUploadedFiles.add(uploadedFile);

                    if (added) {
                        publishProgress(++count);
                    }
                }

                return count;
            }

            @Override
            protected void onPostExecute(Integer totalAdded) {
                super.onPostExecute(totalAdded);

                // After queuing, running tasks are paused and addUploadingFiles is called before
                // the count toast is shown and the dialog is closed.
                if (GKApplication.getInstance().hasActiveTasks()) {
                    GKApplication.getInstance().pauseAllTasks();
                }

                FileDatabaseManager.getInstance().addUploadingFiles();
                ToastUtils.showMessage(String.format(getString(R.string.tip_upload_selected_file_list), totalAdded));

                dialog.dismiss();

                // At least one queued file opens FileListActivity at targetPath, which holds the
                // last URI's path. The screen finishes either way, and finish also clears the
                // pending URIs in upload mode.
                if (totalAdded > 0) {
                    Intent intent = new Intent(FolderActivity.this, FileListActivity.class);
                    intent.putExtra("fullpath", targetPath);
                    intent.putExtra("mount_id", mountId);
                    intent.putExtra("is_redirect", true);
                    startActivity(intent);
                    Logger.log("-------->Loop to MainViewActivity");
                }

                finish();
            }

            @Override
            protected void onProgressUpdate(Integer... counts) {
                super.onProgressUpdate(counts);
                // Publishes the running count of queued files into the dialog's progress text.
                if (dialog != null) {
                    loadingProgressText.setText(String.format(getString(R.string.format_files_in_upload_queue), counts[0]));
                }
            }
        }.execute();
    }

    /**
     * Only the first file of the dialog message is saved. The server is given its source mount,
     * path, name, hash and size, together with the chosen mount and folder, and the result arrives
     * in onResponse.
     */
    private void startSave(DialogMessageData data) {
        DialogMessageFileData fileData = data.getFiles().get(0);

        ToastUtils.showTaskLoadingDialog(this, getString(R.string.tip_is_handling), saveTask);

        saveTask = CloudApi.getInstance().saveUploadedFile(fileData.getMountId(),
                fileData.getFullPath(),
                fileData.getFilename(),
                fileData.getFileHash(),
                fileData.getFileSize(),
                mountId,
                currentPath,
                data.getDialogId(),
                this);
    }

    /**
     * Copies or moves fileDatas from originMountId into the shown folder; onResponse handles the
     * result.
     */
    private void startCopyOrMove() {
        ToastUtils.showTaskLoadingDialog(this, action.equals("copy") ? getString(R.string.tip_is_copying) : getString(R.string.tip_is_moving), copyOrMoveTask);

        if (action.equals("copy")) {
            copyOrMoveTask = CloudApi.getInstance().copyFiles(this, originMountId, fileDatas, mountId, currentPath);
        } else if (action.equals("move")) {
            copyOrMoveTask = CloudApi.getInstance().moveFiles(this, originMountId, fileDatas, mountId, currentPath);
        }
    }


    /**
     * A path made only of slashes, or an empty one, is the mount root, so going up returns to the
     * library list, hides the return button and clears the folder rows. Otherwise the current
     * folder is remembered for scrolling back, and the parent is loaded with a trailing slash
     * added unless it is empty, which loads the root.
     */
    private void navigateUp() {
        if (currentPath.replace("/", "").equals("")) {
            loadLibraries();
            returnButton.setVisibility(View.GONE);
            if (folderAdapter != null) {
                folderAdapter.clearItems();
            }
        } else {
            setScrollToPath(currentPath);
            String parentPath = DateUtil.getParentPath(currentPath);
            loadFolder(!TextUtils.isEmpty(parentPath) ? parentPath + "/" : parentPath, mountId);
        }
    }

    @Override
    public void finish() {
        if (this.action.equals("upload_file")) {
            GKApplication.getInstance().clearPendingUris();
        }
        super.finish();
    }

    /**
     * True below the root, or at the root in the flows that began at the library list, where the
     * parent row leads back to that list.
     */
    public boolean shouldShowParentItem() {
        return !TextUtils.isEmpty(currentPath.replace("/", "")) ||
                action.equals("upload_file") ||
                action.equals("copy") ||
                action.equals("select_file") ||
                action.equals("dialog_save_file");
    }


    /**
     * App tasks are resumed while this screen is visible and paused when it is not.
     */
    @Override
    protected void onResume() {
        super.onResume();
        GKApplication.getInstance().resumeTasks();
    }

    @Override
    protected void onPause() {
        super.onPause();
        GKApplication.getInstance().pauseTasks();
    }

    @Override
    public void onFolderItemClick(FolderListAdapter adapter, View itemView, int position) {
        final Object item = adapter.getItem(position);

        if (itemView.getId() == R.id.folder_item_ll) {
            if (item instanceof FileData3) {
                final FileData3 file = (FileData3) item;

                if (file.isParentItem()) {
                    navigateUp();
                } else if (file.getItemType() == 1) {
                    // A folder cannot be copied or moved into itself
                    if (action.equals("copy") || action.equals("move")) {
                        // Only exact path matches against the items being copied or moved are
                        // refused; the method returns without opening the folder.
                        for (FileData3 f : fileDatas) {
                            if (f.getPath().equals(file.getPath())) {
                                if (action.equals("copy")) {
                                    ToastUtils.showToast(R.string.tip_cant_copy_to_son_folder);
                                } else if (action.equals("move")) {
                                    ToastUtils.showToast(R.string.tip_cant_move_to_son_folder);
                                }
                                return;
                            }
                        }
                    }

                    // This local mountId shadows the field; loadFolder then stores it in the
                    // field.
                    final String path = file.getPath();
                    final int mountId = file.getMountId();
                    boolean b = false;
                    FilePermission permission = file.getPermission();
                    // A folder can be opened if the user may read or preview it, using the same
                    // rule as the OK handler for choosing between item and mount permission.
                    if (entId > 0 && permission != null) {
                        b = permission.canRead() || permission.canPreview();
                    } else {
                        b = mountProperty.canRead() || mountProperty.canPreview();
                    }

                    if (b) {
                        loadFolder(path, mountId);
                    } else {
                        AppDialogs.showNoRightTo(getString(R.string.view_this_folder));
                    }
                }
            }
        } else {
            // Any tap outside the row body is treated as picking this item as a file.
            final FileData3 file = (FileData3) item;
            AlertDialogBuilder.with(this)
                    .setTitle(getString(R.string.tip))
                    .setMessage(String.format(getString(R.string.tip_sure_to_send_this_file_format), file.getName()))
                    .setPositiveButton(new AlertDialogBuilder.OnDialogClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog) {
                            Intent intent = new Intent();
                            intent.putExtra("filedata", file);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    })
                    .setNegativeButton(null)
                    .create()
                    .show();
        }
    }

    /**
     * true shows the folder list and hides the pinned library list, and false does the reverse; a
     * null view is skipped.
     */
    private void setListVisible(boolean b) {
        if (pinnedListView != null) {
            pinnedListView.setVisibility(b ? View.GONE : View.VISIBLE);
        }

        if (listView != null) {
            listView.setVisibility(b ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onChildClick(AdapterView<?> parent, View v, int groupPosition, int childPosition, long id) {
        final MountInfo2 item = libraryAdapter.getChild(groupPosition, childPosition);

        if (item != null) {
            folderName = item.getOrgName();
            entId = item.getEntId();
            mountProperty = item.getMountProperty();
            setOkEnabled(true);

            loadFolder("", item.getMountId());
        }
    }

    @Override
    public void onLocalLoaded(final ArrayList<FileData3> folderFds) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Prepend an entry that leads back to the parent folder
                if (shouldShowParentItem()) {
                    if (folderFds.size() > 0) {
                        folderFds.add(0, FileData3.createParentItem());
                    }
                }

                if (folderAdapter == null) {
                    showFolderList(folderFds);
                } else {
                    folderAdapter.setItems(folderFds);
                    folderAdapter.notifyDataSetChanged();

                    if (!TextUtils.isEmpty(getScrollToPath())) {
                        for (int i = 0; i < folderFds.size(); i++) {
                            FileData3 data = folderFds.get(i);
                            if (data.getPath().equals(getScrollToPath())) {
                                setScrollToPath("");
                                listView.setSelection(i);
                                folderAdapter.selectItem(data.getPath());
                                break;
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onListLoaded(final ArrayList<FileData3> folderFds, final String path, final int mountId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (path.equals(currentPath) && FolderActivity.this.mountId == mountId) {
                    if (shouldShowParentItem()) {
                        if (folderFds.size() > 0) {
                            folderFds.add(0, FileData3.createParentItem());
                        }
                    }
                    folderAdapter.setItems(folderFds);
                    folderAdapter.notifyDataSetChanged();
                }

                // While the folder list is showing, the empty view switches from the loading tip
                // to the empty-folder message.
                if (pinnedListView != null && pinnedListView.getVisibility() == View.GONE) {
                    emptyText.setText(action.equals("select_file") ? R.string.empty_folder : R.string.no_more_folder);
                }
            }
        });
    }

    @Override
    public void onError(final int errorCode, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (PermissionTable.errorCodes.contains(errorCode)) {
                    abortLoading();
                }

                ToastUtils.showMessage(message);

                emptyText.setText(message);
            }
        });
    }

    /**
     * Only takes effect once a folder adapter exists; needsReload makes the next loadFolder
     * re-enable OK.
     */
    private void abortLoading() {
        if (folderAdapter != null) {
            folderAdapter.clearItems();

            setOkEnabled(false);

            needsReload = true;
        }
    }

    /**
     * Undoes abortLoading by enabling OK and clearing needsReload.
     */
    public void finishLoading() {
        setOkEnabled(true);
        needsReload = false;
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
        if (folderAdapter != null) {
            folderAdapter.clearItems();
        }
    }

}
