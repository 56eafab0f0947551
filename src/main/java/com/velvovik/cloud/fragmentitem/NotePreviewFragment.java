/*
 * Previews, edits and creates notes stored as zipped HTML whose main page is index.html. retryLoad
 * uses a cached download or asks for a download URL, and onDownloaded then either opens an
 * existing note (copy, lock check, unzip, read) or starts an empty editor for a new note. The
 * editor page answers through onJsCall: "ready" makes the fragment inject htmlContent, and a later
 * reply with the edited HTML is saved and queued for upload, or, when closing is set, ends the
 * screen after an optional unlock request. htmlContent holds the last loaded or saved HTML,
 * closing decides what the next editor reply means, and serverRecordCreated records whether this
 * screen locked the note on the server.
 */
package com.velvovik.cloud.fragmentitem;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.PermissionTable;
import com.velvovik.cloud.R;
import com.velvovik.cloud.listener.SlidingPanelStateListener;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.account.FileTypeUtils;
import com.velvovik.cloud.account.OfflineCache;
import com.velvovik.cloud.activitys.FileListActivity;
import com.velvovik.cloud.data.DirectoryData;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.data.FilePermission;
import com.velvovik.cloud.data.MountInfo2;
import com.velvovik.cloud.manager.FileDatabaseManager;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.callback.CompleteCallback;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.dialog.DialogHelper;
import com.velvovik.library.exception.FileException;
import com.velvovik.library.exception.ApiException;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.Logger;
import com.velvovik.library.util.ToastUtils;
import com.velvovik.library.web.JsBridge;
import com.velvovik.library.web.WebViewFactory;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own download, URL, sliding-panel and JavaScript bridge listener, so download
 * progress, panel changes and editor messages all come back into this one instance.
 */
public class NotePreviewFragment extends BasePreviewFragment implements BasePreviewFragment.DownloadProgressListener,
        BasePreviewFragment.PreviewUrlListener, SlidingPanelStateListener, JsBridge.JsCallback {

    private WebView webView;
    /**
     * useEditor picks the editable page over the read-only viewer, editMode means an existing note
     * was opened for editing, serverRecordCreated is set only after a lock request returned 200,
     * closing marks the next editor reply as a close request, and contentLoaded is set once
     * loading ends either way.
     */
    private boolean useEditor, editMode, serverRecordCreated, closing, contentLoaded;
    /**
     * htmlContent starts empty, so a new note opens with an empty editor, and a close with no
     * typing counts as unchanged.
     */
    private String fileName, parentPath, htmlContent = "";
    private int entryId;
    private Uri contentUri;
    /**
     * The tasks are kept in fields so onDetach can cancel them; uploadTask is held here but
     * onDetach does not cancel it.
     */
    private AsyncTask<Void, ?, ?> loadTask, uploadTask, saveTask, syncTask;

    private boolean isPanelCollapsed = true;
    private View bottomActionLayout;
    /**
     * Set in retryLoad as !readOnly, so the server permission and lock check in loadContent runs
     * only when the preview was opened read-only.
     */
    private boolean skipPermissionCheck;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.yk_fragment_preview_view_holder, container, false);

        bindView(rootView);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // In file-detail mode the bottom action bar starts visible, and onPanelStateChanged later
        // toggles it as the panel moves.
        if (fileDetail) {
            bottomActionLayout.setVisibility(View.VISIBLE);
        }
    }

    private void bindView(View parentView) {
        bottomActionLayout = parentView.findViewById(R.id.file_detail_action_bottom_ll);
    }

    @Override
    protected void retryLoad() {
        entryId = fileData.getMountId();
        parentPath = fileData.getParentPath();
        // A preview that is already writable skips the permission lookup later, and onJsCall uses
        // the same flag to decide whether to show the error code once the editor is ready.
        skipPermissionCheck = !readOnly;
        editMode = getActivity().getIntent().getBooleanExtra("gknote_edit", false);
        String cachedPath = AppSettings.getFileCacheDirFor(fileData.getFileHash());
        // A file already in the hash-keyed cache is opened at once; otherwise a download URL is
        // requested, and onUrlReady downloads into this same cache location.
        if (new File(cachedPath).exists()) {
            onDownloaded(cachedPath);
        } else {
            requestDownloadUrl();
        }
    }

    @Override
    public void onDownloaded(String filePath) {
        Activity activity = getActivity();
        // Downloads can finish after the fragment has left its activity, so a null activity ends
        // the callback before any view work.
        if (activity == null) return;
        // The view changes below must run on the UI thread, while this callback can arrive from
        // the download task.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A loading view fills the content area until loadContent or showEditor replaces
                // it.
                initPreviewViews();

                // The "gknote_edit" intent extra decides between opening the downloaded note
                // (true) and starting a new empty note (false, also the default).
                editMode = getActivity().getIntent().getBooleanExtra("gknote_edit", false);
                if (editMode) {
                    String filePath = AppSettings.getCachedFilePath(fileData.getFileHash(), fileData.getFileName());
                    try {
                        // The cached download is copied to a path built from the hash and file
                        // name, and that copy is what gets unzipped; a failed copy is only logged,
                        // and loading goes on.
                        CloudHelper.copyCachedFile(filePath, fileData.getFileHash(), fileData.getFileSize());
                    } catch (ApiException e) {
                        Logger.error("GKNotePreviewFragment", "copy open temp exception:" + e.getMessage());
                    }

                    // The copy's path becomes contentUri, which loadContent unzips and saveContent
                    // later zips back into.
                    contentUri = Uri.parse("file://" + filePath);
                    String fileName = contentUri.getLastPathSegment();
                    NotePreviewFragment.this.getActivity().setTitle(fileName);

                    NotePreviewFragment.this.fileName = fileName;

                    loadContent(new CompleteCallback() {
                        @Override
                        public void onComplete() {
                            getActivity().supportInvalidateOptionsMenu();
                        }
                    });
                } else {
                    // A new note always gets the editor, with no permission check, and the title
                    // shows the upload-notes label in place of a file name.
                    useEditor = true;
                    getActivity().supportInvalidateOptionsMenu();
                    getActivity().setTitle(R.string.popupmenu_notes_upload);
                    showEditor();
                }
            }
        });
    }

    private void loadContent(final CompleteCallback callback) {
        loadTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                // With the check skipped, useEditor keeps its current value (false unless set
                // elsewhere), so an opened note then goes to the viewer.
                if (!skipPermissionCheck) {
                    // Only a mapped value of 0 for previewType runs the full lock and permission
                    // check; a value of 1 just forces read-only, and any other value changes
                    // nothing.
                    if (PermissionTable.mappedValues.get(previewType) == 0) {

                        // The server path for lock calls is parentPath and fileName joined with no
                        // separator added.
                        String syncName = parentPath + fileName;
                        MountInfo2 mount = MountDataBaseManager.getInstance().getMount(entryId);
                        // The local database is tried first; the server is queried only when the
                        // note has no local record, and a null reply or non-200 code there ends
                        // the task with null, which shows the download error.
                        FileData3 file = FileDatabaseManager.getInstance().getFileByUuid(entryId, fileData.getUuid());

                        if (file == null) {
                            file = CloudApi.getInstance().fetchFileInfoByHash(fileData.getUuid(), entryId);
                            if (file == null) {
                                return null;
                            } else if (file.getCode() != 200) {
                                return null;
                            }

                            // A lock value of 1 blocks editing, and then no lock is requested; any
                            // other value lets the code try to lock the note.
                            boolean canEdit = file.getLock() != 1;
                            if (canEdit) {
                                BaseData apiResult = CloudApi.getInstance().lockFile(syncName, entryId, file);
                                // Only a 200 lock reply marks the note as locked locally (value 2)
                                // and sets serverRecordCreated, so syncToServer sends the unlock
                                // request later.
                                if (apiResult.getCode() == 200) {
                                    FileDatabaseManager.getInstance().updateLock(file.getMountId(), file.getFullPath(), 2);
                                    serverRecordCreated = true;
                                }
                            }

                            // The parent directory listing supplies the folder's permission for a
                            // note found only on the server; a failed listing ends the load as an
                            // error even after a lock was taken.
                            DirectoryData result = CloudApi.getInstance().listFiles(entryId, parentPath);
                            if (result == null) {
                                return null;
                            } else if (result.getCode() != 200) {
                                return null;
                            }

                            FilePermission permission = result.getPermission();
                            // The file's or folder's own permission wins; without one the mount's
                            // permission applies, and editing also needs canEdit, so a locked note
                            // never opens in the editor.
                            if (permission != null) {
                                useEditor = permission.isEditable() && canEdit;
                                readOnly = permission.isReadOnly();
                            } else {
                                useEditor = mount.getPermission().isEditable() && canEdit;
                                readOnly = mount.getPermission().isReadOnly();
                            }

                        } else {
                            // Same lock handling as above, but the permission comes from the local
                            // file record, with no directory request.
                            boolean canEdit = file.getLock() != 1;
                            if (canEdit) {
                                BaseData apiResult = CloudApi.getInstance().lockFile(syncName, entryId, file);
                                if (apiResult.getCode() == 200) {
                                    FileDatabaseManager.getInstance().updateLock(file.getMountId(), file.getFullPath(), 2);
                                    serverRecordCreated = true;
                                }
                            }

                            FilePermission permission = file.getPermission();
                            if (permission != null) {
                                useEditor = permission.isEditable() && canEdit;
                                readOnly = permission.isReadOnly();
                            } else {
                                useEditor = mount.getPermission().isEditable() && canEdit;
                                readOnly = mount.getPermission().isReadOnly();
                            }
                        }
                    } else if (PermissionTable.mappedValues.get(previewType) == 1) {
                        readOnly = true;
                    }
                }

                String path = OfflineCache.getTempDir();
                try {
                    // A failed unzip is only printed; the read below then decides the outcome, and
                    // a null result shows the download error.
                    DateUtil.unzip(contentUri.getPath(), path);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return FileTypeUtils.readFile(path + File.separator + "index.html", "UTF-8");
            }

            @Override
            protected void onPostExecute(String content) {
                super.onPostExecute(content);

                // Both branches set contentLoaded and refresh the menu, so the menu is rebuilt
                // after success and after failure alike.
                if (content != null) {
                    htmlContent = content;
                    if (useEditor) {
                        showEditor();
                    } else {
                        showViewer();
                        // In the viewer, a note that is writable and has no earlier error still
                        // shows the error code for the mount, since useEditor was false.
                        if (!readOnly && !hasError) {
                            showErrorCode(entryId);
                        }
                    }
                    // The callback runs only after content is shown; on failure it is never
                    // called.
                    callback.onComplete();
                } else {
                    initActionViews();
                }

                contentLoaded = true;
                getActivity().supportInvalidateOptionsMenu();
            }
        };
        loadTask.execute();
    }

    private void initActionViews() {
        showErrorRes(R.string.tip_download_occur_error);
    }

    public void checkDetailMode() {
        // While editing, leaving first asks the page for its content, and the reply reaches
        // onJsCall with closing set, which compares it to htmlContent and unlocks before
        // finishing.
        if (this.useEditor) {
            closing = true;
            if (webView != null) {
                webView.loadUrl("javascript:getContent()");
            } else {
                // Without a WebView there is no content to ask for, so the note is unlocked
                // directly and the activity finishes.
                syncToServer(new CompleteCallback() {
                    @Override
                    public void onComplete() {
                        NotePreviewFragment.this.getActivity().finish();
                    }
                });
            }
        } else {
            getActivity().finish();
        }
    }

    private void initPreviewViews() {
        LayoutInflater inflater = LayoutInflater.from(this.getActivity());
        RelativeLayout containerLayout = (RelativeLayout) getView().findViewById(R.id.preview_convert_content_ll);
        // Any earlier content view is removed, so the loading view is the only child.
        containerLayout.removeAllViews();
        inflater.inflate(R.layout.loading_view, containerLayout);
    }

    private void showEditor() {
        // The editor page does not get content here; once loaded it sends "ready", and onJsCall
        // then injects htmlContent.
        View view = WebViewFactory.createWebView(getActivity(), this);
        webView = (WebView) view.findViewById(R.id.webview);

        RelativeLayout containerLayout = (RelativeLayout) getView().findViewById(R.id.preview_convert_content_ll);
        containerLayout.removeAllViews();
        containerLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        webView.loadUrl("file:///android_asset/ueditor/index.html");
    }

    private void showViewer() {
        View view = WebViewFactory.createWebView(getActivity(), this);

        webView = (WebView) view.findViewById(R.id.webview);

        RelativeLayout containerLayout = (RelativeLayout) getView().findViewById(R.id.preview_convert_content_ll);
        containerLayout.removeAllViews();
        containerLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The asset folder is used as the base URL, so relative links in the note HTML resolve
        // against the editor's asset directory.
        webView.loadDataWithBaseURL("file:///android_asset/ueditor/", htmlContent, "text/html", "utf-8", null);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDisplayZoomControls(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // getDimensionPixelSize turns the dimension into pixels, and that number is passed as the
        // WebView's default font size.
        webView.getSettings().setDefaultFontSize(getResources().getDimensionPixelSize(R.dimen.text_medium));
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.yk_menu_gknote_preview, menu);

        // In detail mode the function button shows only while the panel is expanded, where
        // save-to-library is hidden; outside detail mode, previewType 1 hides share and save, and
        // any other type hides save-to-library.
        if (fileDetail) {
            if (isPanelCollapsed) {
                menu.findItem(R.id.menu_btn_function).setVisible(false);
            } else {
                menu.findItem(R.id.menu_btn_function).setVisible(true);
                menu.findItem(R.id.menu_btn_save_to_library).setVisible(false);
            }
        } else {
            if (previewType == 1) {
                menu.findItem(R.id.menu_btn_share).setVisible(false);
                menu.findItem(R.id.menu_btn_save).setVisible(false);
            } else {
                menu.findItem(R.id.menu_btn_save_to_library).setVisible(false);
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // handleMenuItem sees every item before the switch, including home and save.
        handleMenuItem(item);

        switch (item.getItemId()) {
            case android.R.id.home:
                checkDetailMode();
                break;
            case R.id.menu_btn_save:
                // Save only asks the page for its HTML; the reply comes back through onJsCall with
                // closing false and follows the save path.
                webView.loadUrl("javascript:getContent()");
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    // The editor page sends "ready" once loaded; any other message is the edited content
    @Override
    public void onJsCall(final String content) {
        if (content.equals("ready")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // JSONObject.quote turns the HTML into a quoted, escaped JavaScript string, so
                    // quotes or line breaks in the note do not break the setContent call; WebView
                    // methods must run on the UI thread, so the call is posted there.
                    webView.evaluateJavascript("setContent(" + JSONObject.quote(htmlContent) + ");", null);
                    // For a preview that opened writable the error code is shown here once the
                    // editor is ready, since loadContent skipped the check that would set it.
                    if (skipPermissionCheck && !hasError) {
                        showErrorCode(entryId);
                    }
                }
            });
        } else {
            if (!closing) {
                if (TextUtils.isEmpty(content)) {
                    ToastUtils.showToast(R.string.tip_content_must_not_be_empty);
                } else {
                    // An opened note is written back to its own contentUri; a new note first needs
                    // a name from the dialog below.
                    if (editMode) {
                        saveContent(content);
                    } else {
                        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_edit_with_check, null);
                        final EditText editText = (EditText) dialogView.findViewById(R.id.dialog_edit);
                        // The hint carries the current time in the yyyyMMdd_hhmmss pattern, and it
                        // becomes the name when the field is left empty.
                        editText.setHint(String.format(getString(R.string.gknote_name_format), DateUtil.formatDate(System.currentTimeMillis(), "yyyyMMdd_hhmmss",
                                getActivity())));
                        final TextView checkText = (TextView) dialogView.findViewById(R.id.dialog_check);

                        DialogHelper dialog = DialogHelper.build(getActivity())
                                .setTitle(getResources().getString(R.string.name_a_file)).setView(dialogView);
                        dialog.setNegativeListener(null)
                                .setPositiveListener(new DialogHelper.DialogClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog) {
                                        String name;
                                        if (TextUtils.isEmpty(editText.getText().toString())) {
                                            name = editText.getHint().toString();
                                        } else {
                                            name = editText.getText().toString() + ".gknote";
                                        }

                                        // The duplicate check uses only the local file database
                                        // for the same parentPath plus name on this mount; a clash
                                        // shows a message and keeps the dialog open.
                                        if (FileDatabaseManager.getInstance().isFileExists(parentPath + name, entryId)) {
                                            checkText.setVisibility(View.VISIBLE);
                                            checkText.setText(R.string.same_file_name_exist);
                                        } else {
                                            String path = OfflineCache.getTempDir() + name;
                                            // The new note's zip target is the temp directory plus
                                            // the name, and saveContent writes there.
                                            contentUri = Uri.fromFile(new File(path));
                                            saveContent(content);

                                            dialog.dismiss();
                                        }
                                    }
                                }).setAutoDismiss(false);

                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface dialogInterface) {
                                        // The positive button exists only once the dialog is
                                        // shown, so the name checker is attached in onShow.
                                        final View positiveAction = ((MaterialDialog) dialogInterface)
                                                .getActionButton(DialogAction.POSITIVE);
                                        editText.addTextChangedListener(new TextWatcher() {
                                            @Override
                                            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                                            }

                                            @Override
                                            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                                                boolean isInvalidSlash = DateUtil.containsSlash(charSequence.toString());
                                                boolean hasSpecialCharacters = DateUtil.containsSpecialChars(charSequence);
                                                boolean isPoint = DateUtil.isInvalidDotName(charSequence.toString());
                                                // A slash or special character wins the message over
                                                // an invalid dot name, while any of the three checks
                                                // shows the warning and disables the positive
                                                // button.
                                                if (isInvalidSlash || hasSpecialCharacters) {
                                                    checkText.setText(R.string.tip_name_contain_special_char);
                                                } else if (isPoint){
                                                    checkText.setText(R.string.name_invalid_file_name);
                                                }
                                                checkText.setVisibility(isInvalidSlash || isPoint || hasSpecialCharacters ? View.VISIBLE : View.GONE);
                                                positiveAction.setEnabled(!isInvalidSlash && !hasSpecialCharacters && !isPoint);
                                            }

                                            @Override
                                            public void afterTextChanged(Editable editable) {

                                            }
                                        });
                                    }
                                }

                        );
                        dialog.create().show();
                    }
                }

            } else {
                // The content is compared with htmlContent, the last loaded or saved HTML, so a
                // note that was saved and then closed counts as unchanged.
                boolean htmlChanged = !content.equals(htmlContent);
                // Discarded or unchanged, the note's lock is released before the editor closes.
                final CompleteCallback finishing = new CompleteCallback() {
                    @Override
                    public void onComplete() {
                        if (isAdded()) {
                            NotePreviewFragment.this.getActivity().finish();
                        }
                    }
                };
                // Confirming a change calls syncToServer and finishes without writing the edits;
                // the negative choice has no listener, so the editor stays open.
                if (htmlChanged) {
                    DialogHelper.build(getActivity())
                            .setTitle(getString(R.string.tip)).setContent(getString(R.string.tip_content_has_change))
                            .setPositiveListener(new DialogHelper.DialogClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog) {
                                    syncToServer(finishing);
                                }
                            }).setNegativeListener(null)
                            .create().show();
                } else {
                    syncToServer(finishing);
                }
                // closing is reset right after the dialog is shown or the sync starts, so a later
                // getContent reply is treated as a save unless the user leaves again.
                closing = false;
            }
        }
    }

    private void saveContent(final String content) {
        // The progress dialog is shown before the new task is created, so it gets the task field's
        // value from before this call.
        ToastUtils.showProgressDialog(getActivity(), getString(R.string.tip_is_handling), saveTask);
        saveTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                String path = OfflineCache.getTempDir();
                // The note HTML and the resource folder in the temp directory make the zip; the
                // HTML goes to path plus "index.html" with no separator added, so the temp
                // directory path supplies its own trailing separator.
                String target = path + "index.html";
                String resourceDir = path + "resource";

                boolean isOk = FileTypeUtils.writeFile(target, content, "UTF-8");
                if (isOk) {
                    try {
                        // Zipping overwrites the file at contentUri, the same copy that was
                        // unzipped, or the new named file for a new note.
                        DateUtil.zip(new String[]{target, resourceDir}, contentUri.getPath());
                    } catch (IOException e) {
                        e.printStackTrace();
                        isOk = false;
                    }

                    if (isOk) {
                        isOk = FileDatabaseManager.getInstance().addUploadFile(getActivity(), contentUri, entryId, parentPath,
                                false, 0, "");
                        // htmlContent is updated only after the zip and upload queueing succeed,
                        // so a later close compares against the saved HTML.
                        htmlContent = content;
                    }
                }

                return isOk;
            }

            @Override
            protected void onPostExecute(Boolean isOk) {
                super.onPostExecute(isOk);

                ToastUtils.dismissProgressDialog(getActivity());
                if (isOk) {
                    // After a successful save the upload is started, the lock is released, and the
                    // file list is opened on the saved file.
                    FileDatabaseManager.getInstance().addUploadingFiles();
                    syncToServer(new CompleteCallback() {
                        @Override
                        public void onComplete() {
                            Intent intent = new Intent(getActivity(), FileListActivity.class);
                            intent.putExtra("refresh_view", true);
                            intent.putExtra("redirect_file_path",
                                    parentPath + FileTypeUtils.getFileName(getActivity(), contentUri));
                            // CLEAR_TOP with SINGLE_TOP brings back an existing file list activity
                            // and closes the screens above it.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                            getActivity().finish();
                        }
                    });
                } else {
                    ToastUtils.showMessage(getActivity(), R.string.tip_upload_exception);
                }
            }
        };
        saveTask.execute();
    }

    private void syncToServer(final CompleteCallback callback) {
        // Only a lock this screen took is released; otherwise the callback runs right away.
        if (serverRecordCreated) {
            final FileData3 file = new FileData3();
            file.setFullPath(parentPath + fileName);
            file.setMountId(entryId);
            file.setDir(0);
            file.setLock(2);
            ToastUtils.showProgressDialog(getActivity(), getString(R.string.tip_is_handling), uploadTask);
            // The unlock request is sent with a freshly built record holding just the path, mount,
            // file flag and lock value 2.
            uploadTask = CloudApi.getInstance().lockFileAsync(file.getFullPath(), file.getMountId(), file, new HttpEngine.ResponseCallback() {
                @Override
                public void onResponse(int method, Object response, int errorType) {
                    ToastUtils.dismissProgressDialog(getActivity());

                    // A network error (errorType 1) shows a toast and skips the callback, so the
                    // screen does not finish; a null reply or non-200 code still runs the
                    // callback, with the local lock left as it was.
                    if (errorType == 1) {
                        ToastUtils.showToast(R.string.tip_net_is_not_available);
                    } else {
                        BaseData result = (BaseData) response;
                        if (result != null) {
                            if (result.getCode() == 200) {
                                // Only a 200 reply clears the local lock value to 0.
                                FileDatabaseManager.getInstance().updateLock(file.getMountId(), file.getFullPath(), 0);
                            }
                        }
                        callback.onComplete();
                    }
                }
            });
        } else {
            callback.onComplete();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Tasks are cancelled with interruption so a detached fragment does not go on loading,
        // saving or downloading.
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        if (saveTask != null) {
            saveTask.cancel(true);
        }

        if (syncTask != null) {
            syncTask.cancel(true);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    @Override
    public void onProgress(final int progress) {
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                convertProgress.setIndeterminate(false);
                // The reported progress is doubled before it is shown, so 30 becomes 60 on the
                // bar.
                convertProgress.setProgress(progress * 2);
            }
        });
    }

    @Override
    public void onUrlReady(final String url) {
        syncTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... voids) {
                // The download goes to the same hash-keyed cache location that retryLoad checks,
                // so a later open can use it without downloading again.
                downloadByUrl(url, AppSettings.getFileCacheDirFor(fileData.getFileHash()));
                return null;
            }
        };
        syncTask.execute();
    }

    @Override
    protected long getMaxPreviewSize() {
        // 10 × 1024 × 1024 = 10,485,760 bytes is the limit returned for this preview type.
        return 10 * 1024 * 1024;
    }

    @Override
    public void onPanelStateChanged(SlidingUpPanelLayout.PanelState newState) {
        // The panel state is stored and the menu rebuilt, so onCreateOptionsMenu shows the
        // function button only while the panel is expanded.
        if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            bottomActionLayout.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
            bottomActionLayout.setVisibility(View.VISIBLE);

            if (!hasError) {
                // Unless an error is showing, collapsing brings back the detail progress area and
                // hides the info view.
                detailProgressLayout.setVisibility(View.VISIBLE);
                infoView.setVisibility(View.GONE);
            }
            isPanelCollapsed = true;
            getActivity().supportInvalidateOptionsMenu();
        } else if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            bottomActionLayout.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
            // INVISIBLE keeps the bar's space in the layout while it fades out.
            bottomActionLayout.setVisibility(View.INVISIBLE);

            isPanelCollapsed = false;
            getActivity().supportInvalidateOptionsMenu();
        }

    }
}
