/*
 * Lets the user pick local files and either upload them to a cloud mount or hand them to a
 * dialog-message screen. Intent extras pick one of three sources: audio from a blocking MediaStore
 * query, documents from an asynchronous CursorLoader over MediaStore.Files, or a browsable
 * directory tree. All sources fill fileList, which LocalFileAdapter shows and whose FileData
 * selected flags drive both the menu actions and the upload. Directory browsing keeps a stack of
 * entered folders so the adapter can put a ".." entry on top. When a dialogId is present,
 * selection is capped at nine files through selectedCount.
 */
package com.velvovik.cloud.activitys;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.R;
import com.velvovik.cloud.account.AppDialogs;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.adapter.LocalFileAdapter;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.manager.FileDatabaseManager;
import com.velvovik.cloud.manager.FileUploader;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.callback.DialogCallback;
import com.velvovik.library.exception.LimitException;
import com.velvovik.library.image.ImageFetcher;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.Logger;
import com.velvovik.library.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileUploadActivity extends BaseActivity implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * View references below are only valid after setupListView has inflated the list layout;
     * before that the document mode shows the loading layout instead.
     */
    private LinearLayout includeOriginalLayout;
    private String[] fileTypeNames;
    private int uploadType;
    /**
     * List backing the adapter; for documents it is the same object as loadedFiles, so rows
     * appended by the loader land here too.
     */
    private ArrayList<FileData> fileList;
    private ArrayList<FileData> loadedFiles;
    private LocalFileAdapter adapter;
    private ImageFetcher iconHelper;
    private int mountId;
    private String path;

    private Menu optionsMenu;
    private FileUploader uploader;
    private ListView listView;
    private TextView emptyView;

    private String sdcardPath;

    private String selection;
    private String[] selectionArgs;
    private Uri contentUri;
    private AsyncTask task;
    private String dialogId;
    private CheckBox includeOriginalCheck;

    /**
     * Folders entered by tapping, most recent last; the top entry is re-added as the first row
     * after each directory change.
     */
    private ArrayList<FileData> dirStack = new ArrayList<>();
    /**
     * Counted only when dialogId is non-empty, since the nine-file cap applies only then.
     */
    private int selectedCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are read first because initData switches on uploadType set here.
        readIntentExtras();

        // The request code 1218 must match the case in onRequestPermissionsResult, which runs
        // initData once the read permission is granted.
        if (CloudHelper.checkPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1218)) {
            initData();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1218:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initData();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only types 1, 2 and 3 build a screen; fileTypeNames is indexed from zero, so type 1 takes
     * the first name.
     */
    private void initData() {
        iconHelper = createIconHelper();
        switch (uploadType) {
            case 1:// audio
                fileList = queryAudioFiles();
                setTitle(fileTypeNames[uploadType - 1]);
                setupListView();
                emptyView.setText(R.string.tip_audio_empty);
                break;
            case 2:// document
                loadedFiles = new ArrayList<>();
                // The loading layout stays up until onLoadFinished calls setupListView.
                setContentView(R.layout.loading_view);
                startMediaQuery();
                // The list is still empty here; sharing the reference means the loader's additions
                // need no copy.
                fileList = loadedFiles;
                setTitle(fileTypeNames[uploadType - 1]);
                break;
            case 3:// local file browser
                // Falls back to the app root when no sdcardPath extra was passed.
                fileList = listFiles(TextUtils.isEmpty(sdcardPath) ? AppSettings.ROOT_DIR
                        : sdcardPath);
                setTitle(AppSettings.ROOT_DIR);
                setupListView();
                emptyView.setText(R.string.tip_is_loading);
                break;
        }
    }

    /**
     * Matches four MIME types derived from the doc, pdf, xls and txt extensions, or paths ending
     * in .docx, .xlsx or .rtf, while leaving out anything under the app's own directory.
     */
    private void startMediaQuery() {
        contentUri = MediaStore.Files.getContentUri("external");
        selection = " ( mime_type=? OR mime_type=? OR mime_type=? OR mime_type=? OR "
                + "_data LIKE ? OR _data LIKE ? OR _data LIKE ?"
                + " )  "
                + " AND "
                + " _data NOT LIKE '%" + AppSettings.getAppDir() + "%'";
        selectionArgs = new String[]{
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("doc"),
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf"),
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("xls"),
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("txt"),
                "%.docx", "%.xlsx", "%.rtf"};
        // Loader id 0 is the only loader; the callbacks below get contentUri, selection and
        // selectionArgs from the fields just set.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        return new CursorLoader(this,
                contentUri, null, selection, selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // Each row becomes a FileData using the MediaStore size column, while name, directory flag
        // and modified time come from the file on disk.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                long size = cursor.getLong(cursor.getColumnIndexOrThrow("_size"));
                File file = new File(path);
                loadedFiles.add(new FileData(file.getName(), size, path,
                        file.isDirectory(), file.lastModified()));
                // Dropping any pending count message before posting keeps at most one update
                // queued, so a burst of rows redraws the counter once with the latest total.
                handler.removeMessages(FIND_MANY_FILE);
                handler.sendEmptyMessage(FIND_MANY_FILE);
            }
        }
        // The list layout is swapped in only while the activity is alive, so a finished activity
        // does not inflate views.
        if (!isFinishing()) {
            isFinishing();
            setupListView();
            emptyView.setText(R.string.tip_doc_empty);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private void readIntentExtras() {
        fileTypeNames = getResources().getStringArray(R.array.upload_file_type);
        Bundle bundle = getIntent().getExtras();
        // getExtras is used without a null check, so the starting intent must carry extras.
        mountId = bundle.getInt("mount_id");
        path = bundle.getString("path");
        sdcardPath = bundle.getString("sdcardPath");
        uploadType = bundle.getInt("uploadType");
        dialogId = bundle.getString("dialogId");
    }

    /**
     * Inflating replaces whatever layout was showing, so views found earlier, including the
     * loading counter, are gone afterwards.
     */
    private void setupListView() {
        setContentView(R.layout.yk_activity_file_upload);

        listView = (ListView) findViewById(R.id.list);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                FileData item = (FileData) parent.getItemAtPosition(position);
                // Only row 0 can be the parent entry, and only when it is flagged as such; any
                // other tap goes to handleItemClick.
                if (position == 0 && item.isParentItem()) {// ..
                    navigateUp(item);
                } else {
                    handleItemClick(item);
                }
            }
        });
        listView.setEmptyView(findViewById(R.id.empty_ll));
        emptyView = (TextView) findViewById(R.id.empty);

        adapter = new LocalFileAdapter(this, fileList, listView, iconHelper);
        // Select mode 2 is the same value showDirectory uses when it creates an adapter.
        adapter.setSelectMode(2);
        listView.setAdapter(adapter);

        includeOriginalCheck = (CheckBox) findViewById(R.id.include_original_check_cb);
        includeOriginalLayout = (LinearLayout) findViewById(R.id.include_original_check_ll);

        // The include-original checkbox starts from the saved setting; upload reads it later to
        // pick compressed or original files.
        includeOriginalCheck.setChecked(AppSettings.isIncludeOriginal(this));

        // Rebuilding the menu lets onCreateOptionsMenu recheck whether the new list has any real
        // file.
        supportInvalidateOptionsMenu();
    }

    public void showDirectory(String path) {

        fileList = listFiles(path);

        if (adapter == null) {
            adapter = new LocalFileAdapter(FileUploadActivity.this, fileList,
                    listView, iconHelper);
            adapter.setSelectMode(2);
            listView.setAdapter(adapter);
        } else {
            // The existing adapter is reused, and the folder on top of dirStack is pushed as the
            // first row so the click listener can go back up from it.
            adapter.updateData(fileList, listView);
            if (!dirStack.isEmpty()) {
                adapter.addFileToTop(dirStack.get(dirStack.size() - 1));
            }
            listView.setAdapter(adapter);
        }

        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Logger.debug("FileUploadActivity", "onKeyUp(): keyCode = " + keyCode
                + ", event = " + event.toString());

        // Back is handled on key release and closes the screen instead of walking up the folder
        // stack.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                finish();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    private void navigateUp(FileData item) {

        if (optionsMenu != null) {
            // Resets the first two menu items to the visibility the cancel action also restores,
            // since a fresh folder starts with nothing selected.
            optionsMenu.getItem(0).setVisible(true);
            optionsMenu.getItem(1).setVisible(false);
        }

        // The tapped ".." row holds the current folder's full path, so its parent is the folder to
        // show next.
        String dir = DateUtil.getParentPath(item.getFullpath());

        // Popping keeps dirStack in step with the folder being shown; at the root it is already
        // empty.
        if (!dirStack.isEmpty()) {
            dirStack.remove(dirStack.size() - 1);
        }

        if (dir.equals(AppSettings.ROOT_DIR)) {
            setTitle(dir);
        } else {
            // The first character of what getFolderName returns is dropped before it becomes the
            // title.
            setTitle(DateUtil.getFolderName(dir).substring(1));
        }

        showDirectory(dir);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_file_upload, menu);
        this.optionsMenu = menu;
        // Actions are enabled only when there is something besides the parent row; for example a
        // list holding just ".." gives size 1 with a parent item, so all three items are disabled.
        boolean isEnabled = fileList != null
                && fileList.size() > 0
                && ((fileList.size() == 1 && !fileList.get(0).isParentItem()) || fileList
                .size() > 1);

        menu.getItem(0).setEnabled(isEnabled);
        menu.getItem(1).setEnabled(isEnabled);
        menu.getItem(2).setEnabled(isEnabled);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.btn_menu_cancel:
                if (optionsMenu != null) {
                    optionsMenu.getItem(0).setVisible(true);
                    optionsMenu.getItem(1).setVisible(false);
                }
                setAllSelected(false);
                break;
            case R.id.btn_menu_all:
                if (optionsMenu != null) {
                    optionsMenu.getItem(0).setVisible(false);
                    optionsMenu.getItem(1).setVisible(true);
                }
                setAllSelected(true);
                break;
            // Nothing is uploaded unless at least one row is selected; a null list and an empty
            // selection show the same toast.
            case R.id.btn_menu_ok:
                if (fileList == null) {
                    ToastUtils.showToast(R.string.tip_upload_selected_file_list_error);
                } else if (!hasSelectedFile()) {
                    ToastUtils.showToast(R.string.tip_upload_selected_file_list_error);
                } else {

                    // ask before uploading a file that already exists at the target
                    for (FileData fileData : fileList) {
                        // The target key is path plus file name within mountId; the first selected
                        // file that already exists stops the loop and asks once, and confirming
                        // uploads the whole selection.
                        if (fileData.isSelected() && FileDatabaseManager.getInstance().isFileExists(path + fileData.getFilename(), mountId)) {
                            AppDialogs.showFileExistDialog(this, new DialogCallback() {
                                        @Override
                                        public void onConfirm() {
                                            upload();
                                        }
                                    },
                                    false
                            );
                            // Returning here keeps the upload below from running before the user
                            // answers the dialog.
                            return false;
                        }
                    }
                    upload();
                }
                break;
        }
        return false;
    }

    private void handleItemClick(FileData item) {

        if (optionsMenu != null) {
            optionsMenu.getItem(0).setVisible(true);
            optionsMenu.getItem(1).setVisible(false);
        }

        // Folders are entered rather than selected, so they never count toward the selection cap.
        if (item.isDir()) {
            dirStack.add(item);
            getTitleBar().setTitle(item.getFilename());
            showDirectory(item.getFullpath());
        } else if (adapter != null) {
            try {
                // The count is updated before the flag flips, so when the limit throws the row
                // stays unselected; the limit toast has already been shown by checkUploadLimit.
                updateSelectedCount(!item.isSelected());
                item.setSelected(!item.isSelected());
                adapter.refreshData();
            } catch (LimitException e) {
            }
        }
    }

    /**
     * Without a dialogId the count stays untouched; only selecting can throw, because the limit
     * check runs only on that branch.
     */
    private void updateSelectedCount(boolean selected) throws LimitException {
        if (!TextUtils.isEmpty(dialogId)) {
            if (selected) {
                checkUploadLimit();
                selectedCount++;
            } else {
                selectedCount--;
            }
        }
    }

    private boolean hasSelectedFile() {
        for (FileData fileData : fileList) {
            if (fileData.isSelected()) {
                return true;
            }
        }
        return false;
    }

    private void checkUploadLimit() throws LimitException {
        if (!TextUtils.isEmpty(dialogId)) {
            // Nine is the cap: with eight already chosen, adding one makes nine and passes, and
            // the tenth throws.
            if (selectedCount + 1 > 9) {
                ToastUtils.showMessage(getString(R.string.yk_tip_dialog_message_image_limit,
                        9));
                throw new LimitException("out of limit");
            }
        }
    }

    /**
     * File.list returns null when the path is not a readable directory, and this method then
     * returns null instead of an empty list.
     */
    private ArrayList<FileData> listFiles(String path) {
        ArrayList<FileData> fileArrayList;
        File myFile = new File(path);
        if (myFile.list() == null) {
            fileArrayList = null;
        } else {
            fileArrayList = new ArrayList<>();
            int allFile = myFile.list().length;
            for (int i = 0; i < allFile; i++) {
                File currentFile = new File(path, myFile.list()[i]);
                fileArrayList.add(new FileData(currentFile.getName(), currentFile.length(), currentFile
                        .getPath(), currentFile.isDirectory(), currentFile.lastModified()));
            }
            // Sorted with directories first and then by name.
            Collections.sort(fileArrayList, new FileComparator());
        }
        return fileArrayList;
    }

    /**
     * Runs the audio query on the calling thread, ordered by _id, and takes sizes from the files
     * on disk rather than the MediaStore row.
     */
    private ArrayList<FileData> queryAudioFiles() {
        String[] projection = new String[]{"_id", "_data"};
        Cursor cursor = getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null,
                null, "_id");

        ArrayList<FileData> items = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                String audioPath = cursor
                        .getString(cursor.getColumnIndex("_data"));

                File file = new File(audioPath);
                items.add(new FileData(file.getName(), file.length(), file
                        .getPath(), file.isDirectory(), file.lastModified()));

                cursor.moveToNext();
            }
            cursor.close();
        }
        return items;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Background work still running is stopped so it does not outlive the activity.
        if (task != null) {
            task.cancel(true);
        }
        if (uploader != null) {
            uploader.cancel();
        }
    }

    /**
     * Directories are skipped; only rows whose state actually changes adjust selectedCount, so
     * selecting all twice does not double count.
     */
    private void setAllSelected(boolean checked) {
        boolean isNewSelected;
        if (adapter != null) {
            ArrayList<FileData> fileList = this.fileList;
            for (FileData item : fileList) {
                if (!item.isDir()) {
                    isNewSelected = !item.isSelected();
                    if (checked) {
                        if (isNewSelected) {
                            try {
                                updateSelectedCount(true);
                            } catch (LimitException e) {
                                // On hitting the cap the loop stops, leaving earlier rows selected
                                // and later ones as they were; with eight chosen, only one more
                                // row gets selected.
                                break;
                            }
                        }
                    } else {
                        if (!isNewSelected) {
                            try {
                                updateSelectedCount(false);
                            } catch (LimitException e) {
                                break;
                            }
                        }
                    }
                    item.setSelected(checked);
                }
            }
            adapter.refreshData();
        }
    }

    /**
     * Directories first, then by name.
     */
    public static class FileComparator implements Comparator<Object> {

        @Override
        public int compare(Object object1, Object object2) {
            FileData file1 = (FileData) object1;
            FileData file2 = (FileData) object2;
            if (file1.isDir() != file2.isDir()) {
                return file1.isDir() ? -1 : 1;
            }
            return file1.getFilename().compareTo(file2.getFilename());
        }

    }

    /**
     * A nonzero mountId uploads to that mount; otherwise a non-empty dialogId passes the selected
     * paths on; with neither, nothing happens.
     */
    private void upload() {
        if (mountId != 0) {
            uploader = new FileUploader<>(fileList, this);
            // The first argument is true when the original checkbox is cleared, so unchecked means
            // upload without originals.
            uploader.upload(!includeOriginalCheck.isChecked(), path, mountId);
        } else if (!TextUtils.isEmpty(dialogId)) {
            ArrayList<String> imageLocalPath = new ArrayList<>();
            for (FileData fileData : fileList) {
                if (fileData.isSelected()) {
                    imageLocalPath.add(fileData.getFullpath());
                }
            }

            Intent intent = new Intent(this, DialogMessageActivity.class);
            // Like the mount upload, the flag is the inverse of the include-original checkbox.
            intent.putExtra("is_compress_upload", includeOriginalCheck.isChecked() ? false : true);
            intent.putExtra("dialog_message_upload_localpaths", imageLocalPath);
            startActivity(intent);
        }
    }

    /**
     * What code for the loader progress message, posted once per cursor row in onLoadFinished.
     */
    private static final int FIND_MANY_FILE = 0x1;

    /**
     * 更新文件查找数量
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FIND_MANY_FILE:
                    // Once setupListView has replaced the loading layout this view is absent, so
                    // late messages do nothing.
                    TextView loadingMsg = (TextView) findViewById(R.id.loading_view_progress_tv);
                    if (loadingMsg != null) {
                        loadingMsg.setVisibility(View.VISIBLE);
                        loadingMsg.setText(String.format(getResources()
                                        .getString(R.string.format_find_many_in_total),
                                loadedFiles.size()));
                    }
                    break;
            }
        }
    };
}
