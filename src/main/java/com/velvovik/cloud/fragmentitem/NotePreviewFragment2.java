/*
 * Shows a cloud file as a text, HTML or Markdown preview and lets the user edit and re-upload it.
 * retryLoad either reuses the cached copy of the file or asks for a download URL; onUrlReady
 * downloads into the same cache path. onDownloaded copies the cached file to localPath, and a
 * background task works out edit permissions, reads the bytes and detects their charset. rawBytes
 * and charset are the shared state: rendering, switching charset, entering edit mode and the
 * unsaved-change checks all decode rawBytes with charset. The edit, preview and save menu items
 * swap an EditText in and out of the same container and reattach the saved contentView.
 */
package com.velvovik.cloud.fragmentitem;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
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

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.PermissionTable;
import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.account.FileTypeUtils;
import com.velvovik.cloud.activitys.FileListActivity;
import com.velvovik.cloud.data.DirectoryData;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.data.MountInfo2;
import com.velvovik.cloud.listener.SlidingPanelStateListener;
import com.velvovik.cloud.manager.FileDatabaseManager;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.library.dialog.DialogHelper;
import com.velvovik.library.exception.DataException;
import com.velvovik.library.exception.ApiException;
import com.velvovik.library.util.CharsetDetector;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.Logger;
import com.velvovik.library.util.ToastUtils;
import com.velvovik.library.web.WebViewFactory;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Preview Fragment for HTML/TXT/Markdown files
 */

public class NotePreviewFragment2 extends BasePreviewFragment implements BasePreviewFragment.DownloadProgressListener, BasePreviewFragment.PreviewUrlListener, SlidingPanelStateListener {

    /**
     * Markdown HTML template, read from assets on first use and then reused for every later
     * render.
     */
    private String markdownTemplate = "";
    /**
     * Mirrors the sliding panel state; onCreateOptionsMenu reads it in file-detail mode to decide
     * whether any function items show.
     */
    private boolean isPanelCollapsed = true;
    private int mountId;
    private String parentPath;
    private View contentView, bottomBar;
    private WebView webView;
    private TextView plainTextView;
    private EditText editText;
    /**
     * Stays true until the edit item is chosen, and nothing sets it back; while true, leaving or
     * returning to preview skips the unsaved-change comparison.
     */
    private boolean isNewNote = true;
    /**
     * File content as read from disk; after editing and returning to preview it is replaced by the
     * edited text encoded with the current charset.
     */
    private byte[] rawBytes;
    private AsyncTask loadTask, downloadTask2;
    /**
     * isEditable is set by the background permission lookup and drives the edit item; isReadOnly
     * holds the negation of the inherited readOnly taken in retryLoad.
     */
    private boolean isEditable, isReadOnly;
    public AsyncTask saveTask;
    private int openMode;
    /**
     * charset is the encoding currently used to decode rawBytes and is never empty after loading;
     * detectedCharset keeps the raw detector result, which may be empty, for the auto menu choice.
     */
    private String charset, detectedCharset;
    /**
     * Set once the load task finishes, with or without an error; outside file-detail mode the menu
     * stays unconfigured until then.
     */
    private boolean isLoaded;

    private String fileName;
    /**
     * Path of the opened copy of the cached file; fileUri is the same path as a file URI and is
     * used for the size check and the upload.
     */
    private String localPath;
    private Uri fileUri;
    /**
     * Kept from onCreateOptionsMenu so item handlers can toggle the edit, preview, save and
     * charset items directly.
     */
    private Menu optionsMenu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The bottom bar is looked up here, so it exists before onActivityCreated and
        // onPanelStateChanged touch it.
        View view = inflater.inflate(R.layout.yk_fragment_preview_view_holder, container, false);
        initBottomBar(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // In file-detail mode the action bar starts visible; onPanelStateChanged later hides or
        // shows it as the panel moves.
        if (fileDetail) {
            bottomBar.setVisibility(View.VISIBLE);
        }
    }

    private void initBottomBar(View view) {
        bottomBar = view.findViewById(R.id.file_detail_action_bottom_ll);
    }

    @Override
    protected void retryLoad() {
        // Fields are refreshed from fileData on every retry, so a retry after an error picks up
        // the current mount, path and preview type.
        mountId = fileData.getMountId();
        parentPath = fileData.getParentPath();
        // The background permission lookup in onDownloaded runs only when this value is false.
        isReadOnly = !readOnly;
        openMode = PermissionTable.mappedValues.get(previewType);
        fileName = fileData.getFileName();

        getActivity().setTitle(fileName);

        // The cache file is keyed by content hash, so any earlier download of identical content is
        // reused without a network request.
        String fullPath = AppSettings.getFileCacheDirFor(fileData.getFileHash());

        File file = new File(fullPath);
        if (file.exists()) {
            onDownloaded(fullPath);
        } else {
            requestDownloadUrl();
        }
    }

    private void showLoading() {
        // Replaces whatever is in the preview container with a loading view; onDownloaded calls it
        // before the background read starts.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        RelativeLayout relativeLayout = (RelativeLayout) getView().findViewById(R.id.preview_convert_content_ll);
        relativeLayout.removeAllViews();
        inflater.inflate(R.layout.loading_view, relativeLayout);
    }

    private void showDownloadError2() {
        showErrorRes(R.string.tip_download_occur_error);
    }

    private void showWebView() {
        // The new layout is also stored in contentView, so edit mode can later reattach exactly
        // this view when returning to preview.
        contentView = WebViewFactory.createWebViewLayout(getActivity(), null);
        webView = (WebView) contentView.findViewById(R.id.webview);
        RelativeLayout relativeLayout = (RelativeLayout) getView().findViewById(R.id.preview_convert_content_ll);
        relativeLayout.removeAllViews();
        relativeLayout.addView(contentView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    }

    private void showPlainTextView() {
        // Sets contentView for the plain-text case, just as showWebView does for the web case;
        // only one of webView and plainTextView is created per load.
        contentView = LayoutInflater.from(getActivity()).inflate(R.layout.activity_note_plain_text, null);
        RelativeLayout relativeLayout = (RelativeLayout) getView().findViewById(R.id.preview_convert_content_ll);
        relativeLayout.removeAllViews();
        relativeLayout.addView(contentView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // Looked up through the fragment root, which works because the inflated layout has just
        // been added to the container.
        plainTextView = (TextView) getView().findViewById(R.id.note_plain_text_tv);
    }

    public void checkDetailMode() {
        // Replaces the preview with the editor layout but leaves contentView alone, so the preview
        // view can be put back unchanged later.
        RelativeLayout relativeLayout = (RelativeLayout) getView().findViewById(R.id.preview_convert_content_ll);
        relativeLayout.removeAllViews();
        getActivity().getLayoutInflater().inflate(R.layout.activity_note_editor, relativeLayout);
        editText = (EditText) getView().findViewById(R.id.md_editor_et);
    }

    public void initActionViews() {
        // Reads the editor text on the UI thread before the background task starts, so the task
        // works on a fixed snapshot.
        final String content = editText.getText().toString();
        ToastUtils.showProgressDialog(getActivity(), getString(R.string.tip_is_handling), false);
        saveTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                // The file is always rewritten as UTF-8, whatever charset was used to display it,
                // and it overwrites localPath, the opened copy.
                boolean success = FileTypeUtils.writeStringToFile(localPath, content, "UTF-8");
                if (success) {
                    // The upload is queued only if the local write succeeded; either failure makes
                    // the task return false and shows the upload error tip.
                    success = (FileDatabaseManager.getInstance()).addUploadFile(getActivity(), fileUri, mountId, parentPath, false, 0L, "");
                }
                return success;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                ToastUtils.dismissProgressDialog(getActivity());
                if (!success) {
                    ToastUtils.showTip(getActivity(), R.string.tip_upload_exception);
                } else {
                    (FileDatabaseManager.getInstance()).addUploadingFiles();
                    Intent intent = new Intent(getActivity(), FileListActivity.class);
                    // The redirect path joins parentPath and the file name without adding a
                    // separator, and passes the mount id so the list screen can show the uploaded
                    // file.
                    intent.putExtra("fullpath", parentPath + (FileTypeUtils.getFileName(getActivity(), fileUri)));
                    intent.putExtra("mount_id", mountId);
                    intent.putExtra("is_redirect", true);
                    startActivity(intent);
                }
            }
        }.execute();

    }

    public void leaveEditMode() {
        boolean hasChanged = false;

        // With no edit session started, the screen closes at once; otherwise the editor text is
        // compared with rawBytes decoded by the current charset.
        if (isNewNote) {
            getActivity().finish();
        } else {
            // convert raw bytes by given charset in order to compare with EditText's content
            try {
                // Decoding uses the same charset the editor was filled with, so unedited text
                // compares equal; if the charset is unsupported, hasChanged stays false and the
                // screen closes without asking.
                String tempContent = new String(rawBytes, charset);
                if (!tempContent.equals(editText.getText().toString())) {
                    hasChanged = true;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (hasChanged) {
                // Positive closes the screen and loses the edits; the negative button has no
                // listener, so the dialog just closes and editing continues.
                DialogHelper.build(getActivity())
                        .setTitle(getString(R.string.tip))
                        .setMessage(getString(R.string.tip_content_has_change))
                        .setOnPositiveListener(new DialogHelper.OnDialogClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog) {
                                getActivity().finish();
                            }
                        }).setOnNegativeListener(null).create().show();
            } else {
                getActivity().finish();
            }
        }
    }

    public void backToPreview() {
        boolean hasChanged = false;
        // Same change check as leaveEditMode, but confirming returns to the preview and throws the
        // edits away instead of closing the screen.
        if (isNewNote) {
            previewActivity.setPreviewMode(true);
            restoreEditorText();
        } else {
            // convert raw bytes by given charset in order to compare with EditText's content
            try {
                String tempContent = new String(rawBytes, charset);
                if (!tempContent.equals(editText.getText().toString())) {
                    hasChanged = true;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (hasChanged) {
                DialogHelper.build(getActivity())
                        .setTitle(getString(R.string.tip))
                        .setMessage(getString(R.string.tip_content_has_change))
                        .setOnPositiveListener(new DialogHelper.OnDialogClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog) {
                                previewActivity.setPreviewMode(true);
                                restoreEditorText();
                            }
                        }).setOnNegativeListener(null).create().show();
            } else {
                previewActivity.setPreviewMode(true);
                restoreEditorText();
            }
        }
    }


    private void restoreEditorText() {
        // Hides the keyboard, puts the saved preview view back, resets the editor to the stored
        // content and renders it again, so discarded edits never reach the preview.
        DateUtil.hideSoftInput(getActivity(), editText);
        RelativeLayout relativeLayout = (RelativeLayout) getView().findViewById(R.id.preview_convert_content_ll);
        relativeLayout.removeAllViews();
        relativeLayout.addView(contentView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        String content = null;
        try {
            content = new String(rawBytes, charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // editText is only created on entering edit mode, so it can still be null here.
        if (editText != null) {
            editText.setText(content);
        }
        renderContent(content);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Menu items start from the XML defaults on every rebuild; the code below only hides items
        // or sets check marks depending on mode and load state.
        optionsMenu = menu;
        inflater.inflate(R.menu.yk_menu_note_preview, menu);
        if (fileDetail) {
            // While the panel is collapsed in file-detail mode the whole function menu is hidden,
            // even after loading.
            if (isPanelCollapsed) {
                menu.findItem(R.id.menu_btn_function).setVisible(false);
            } else {
                menu.findItem(R.id.menu_btn_function).setVisible(!hasError);
                menu.findItem(R.id.menu_btn_save_to_library).setVisible(false);
                menu.findItem(R.id.menu_btn_edit).setVisible(isEditable && !hasError);
                menu.findItem(R.id.menu_btn_change_code).setVisible(!isMarkdownFile(localPath));
                // Marks the menu entry matching the current charset; for example a detected "GBK"
                // checks the GBK item, while any charset not listed, such as "ISO-8859-1", checks
                // auto.
                if (!TextUtils.isEmpty(this.charset)) {
                    switch (this.charset) {
                        case "UTF-8":
                            menu.findItem(R.id.menu_code_utf8).setChecked(true);
                            break;
                        case "GBK":
                            menu.findItem(R.id.menu_code_gbk).setChecked(true);
                            break;
                        case "Unicode":
                            menu.findItem(R.id.menu_code_unicode).setChecked(true);
                            break;
                        case "Big5":
                            menu.findItem(R.id.menu_code_big5).setChecked(true);
                            break;
                        default:
                            menu.findItem(R.id.menu_code_auto).setChecked(true);
                            break;
                    }
                }
            }
        } else {
            // Before loading finishes, no item here is changed, because permissions and charset
            // are not known yet.
            if (isLoaded) {
                menu.findItem(R.id.menu_btn_function).setVisible(!hasError);
                // previewType 1 hides share and edit and keeps save-to-library; every other type
                // hides save-to-library instead.
                if (previewType == 1) {
                    menu.findItem(R.id.menu_btn_share).setVisible(false);
                    menu.findItem(R.id.menu_btn_edit).setVisible(false);
                } else {
                    menu.findItem(R.id.menu_btn_save_to_library).setVisible(false);
                }
                menu.findItem(R.id.menu_btn_change_code).setVisible(!isMarkdownFile(localPath));
                /*加入更换编码功能*/
                if (!TextUtils.isEmpty(this.charset)) {
                    switch (this.charset) {
                        case "UTF-8":
                            menu.findItem(R.id.menu_code_utf8).setChecked(true);
                            break;
                        case "GBK":
                            menu.findItem(R.id.menu_code_gbk).setChecked(true);
                            break;
                        case "Unicode":
                            menu.findItem(R.id.menu_code_unicode).setChecked(true);
                            break;
                        case "Big5":
                            menu.findItem(R.id.menu_code_big5).setChecked(true);
                            break;
                        default:
                            menu.findItem(R.id.menu_code_auto).setChecked(true);
                            break;
                    }
                }
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class gets every item first; the switch below then handles the items specific
        // to this fragment, and most cases still fall through to the super call.
        handleMenuItem(item);
        switch (item.getItemId()) {
            // Home goes through the unsaved-change check instead of the default up navigation, and
            // returns early so the base handler never sees it.
            case android.R.id.home:
                leaveEditMode();
                return true;
            case R.id.menu_btn_save:
                initActionViews();
                break;
            case R.id.menu_code_auto:
            case R.id.menu_code_utf8:
            case R.id.menu_code_gbk:
            case R.id.menu_code_unicode:
            case R.id.menu_code_big5:
                if (item.getItemId() == R.id.menu_code_unicode) {
                    charset = "Unicode";
                } else if (item.getItemId() == R.id.menu_code_utf8) {
                    charset = "UTF-8";
                } else if (item.getItemId() == R.id.menu_code_gbk) {
                    charset = "GBK";
                } else if (item.getItemId() == R.id.menu_code_big5) {
                    charset = "Big5";
                } else if (item.getItemId() == R.id.menu_code_auto) {
                    // Auto goes back to the detected charset, or to UTF-8 when detection returned
                    // nothing, the same fallback used at load time.
                    charset = TextUtils.isEmpty(detectedCharset) ? "UTF-8" : detectedCharset;
                }
                item.setChecked(true);
                try {
                    // Only the decoding changes; rawBytes stays as it is, so the user can switch
                    // between charsets repeatedly without losing any data.
                    renderContent(new String(rawBytes, charset));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.menu_btn_edit:
                // Editing is allowed only for files up to 262,144 bytes (256 KiB); a 300,000-byte
                // file only shows the too-large toast.
                if (new File(fileUri.getPath()).length() <= 1024 * 256) {
                    // From here on, leaving or returning to preview compares the editor text with
                    // rawBytes before discarding anything.
                    isNewNote = false;
                    optionsMenu.findItem(R.id.menu_btn_preview).setVisible(true);
                    optionsMenu.findItem(R.id.menu_btn_save).setVisible(true);
                    optionsMenu.findItem(R.id.menu_btn_edit).setVisible(false);
                    optionsMenu.findItem(R.id.menu_btn_change_code).setVisible(false);
                    // The charset item is hidden while editing because the editor text is fixed at
                    // the moment it is decoded here.
                    checkDetailMode();
                    try {
                        editText.setText(new String(rawBytes, charset));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    DateUtil.showSoftInput(getActivity(), editText);
                } else {
                    ToastUtils.showToast(R.string.tip_is_file_is_too_large);
                }
                break;
            case R.id.menu_btn_preview:
                optionsMenu.findItem(R.id.menu_btn_edit).setVisible(true);
                optionsMenu.findItem(R.id.menu_btn_preview).setVisible(false);
                optionsMenu.findItem(R.id.menu_btn_change_code).setVisible(true);
                DateUtil.hideSoftInput(getActivity(), editText);
                // Reattaches the preview view kept in contentView, replacing the editor layout
                // that checkDetailMode put in the container.
                RelativeLayout relativeLayout = (RelativeLayout) getView().findViewById(R.id.preview_convert_content_ll);
                relativeLayout.removeAllViews();
                relativeLayout.addView(contentView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                String tempContent = editText.getText().toString();
                try {
                    String sTemp = new String(rawBytes, charset);
                    if (!sTemp.equals(tempContent)) {
                        // Edited text becomes the new rawBytes in the current charset, so later
                        // charset switches and change checks start from the edited content;
                        // nothing is written to disk until save.
                        rawBytes = tempContent.getBytes(Charset.forName(charset));
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                renderContent(tempContent);
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    private void loadMarkdown(String markdownContent) {
        // An empty template means it has not been read yet, so the asset file is read only once
        // per fragment.
        if (TextUtils.isEmpty(markdownTemplate)) {
            markdownTemplate = DateUtil.readAssetFile(getActivity(), "markdown/index.html", "UTF-8");
        }

        // The content is put into the template as it is, with no escaping; the page always
        // declares UTF-8 because the content is already a decoded Java string.
        String html = markdownTemplate.replace("$charset", "UTF-8").replace("$content", markdownContent);
        // The asset base URL lets relative scripts and styles in the template resolve from the
        // markdown asset folder.
        webView.loadDataWithBaseURL("file:///android_asset/markdown/", html, "text/html", "UTF-8", null);
    }

    private void loadRichText(String rawContent) {
        // The type comes from the file name, not the content, and the same test decides in
        // onPostExecute which view was created.
        String mimeType = GKApplication.getInstance().getMimeType(fileName);
        if (mimeType.equals("text/plain")) { //txt
            plainTextView.setText(rawContent);
        } else { //html
            // HTML is loaded with the ueditor assets as base URL and the current charset as
            // encoding; the zoom and font settings are applied to the same WebView afterwards.
            webView.loadDataWithBaseURL("file:///android_asset/ueditor/", rawContent, mimeType, charset, null);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setDisplayZoomControls(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDefaultFontSize(getResources().getDimensionPixelSize(R.dimen.text_medium));
        }
    }

    private void renderContent(String content) {
        // Markdown is chosen by the .md extension of localPath alone, ignoring case, and
        // everything else goes through the MIME check.
        if (isMarkdownFile(localPath)) {
            loadMarkdown(content);
        } else {
            loadRichText(content);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels the load and download tasks when the fragment detaches so they do not keep
        // running for a detached fragment; the save task is left running.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (downloadTask2 != null) {
            downloadTask2.cancel(true);
        }
    }

    private boolean isMarkdownFile(String filePath) {
        // Compares the lowercased extension with "md", so "NOTE.MD" counts as Markdown.
        return FileTypeUtils.getExtension(filePath).toLowerCase().equals("md");
    }

    @Override
    public void onDownloaded(final String fullPath) {
        Activity activity = getActivity();
        // The callback can run on a download thread and after the fragment has detached, so it
        // returns without an activity and otherwise moves all work onto the UI thread.
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                showLoading();

                // The hash-keyed cache file is copied to a path built from the hash and the real
                // file name, so type checks by extension work on localPath.
                final String openFullPath = AppSettings.getCachedFilePath(fileData.getFileHash(), fileData.getFileName());
                try {
                    CloudHelper.copyCachedFile(openFullPath, fileData.getFileHash(), fileData.getFileSize());
                } catch (ApiException dataException) {
                    // A failed copy is only logged; the flow still goes on and reads from
                    // openFullPath.
                    Logger.error("NotePreviewFragment", "copy open temp exception:" + dataException.getMessage());
                }

                localPath = openFullPath;
                // The file URI is built from the same path, which the edit size check and the
                // upload then use.
                fileUri = Uri.parse("file://" + localPath);

                loadTask = new AsyncTask<Void, Void, byte[]>() {
                    @Override
                    protected byte[] doInBackground(Void... params) {
                        // Permission lookup runs only when isReadOnly is false; mode 0 asks the
                        // local database or the server, mode 1 just forces readOnly.
                        if (!isReadOnly) {
                            if (openMode == 0) {
                                MountInfo2 mountInfo = MountDataBaseManager.getInstance().getMount(mountId);
                                // The local record is looked up by uuid first; only if it is
                                // missing does the code call the server and list the parent
                                // directory.
                                FileData3 fileData = FileDatabaseManager.getInstance().getFileByUuid(mountId, NotePreviewFragment2.this.fileData.getUuid());
                                if (fileData == null) {
                                    fileData = CloudApi.getInstance().fetchFileInfoByHash(NotePreviewFragment2.this.fileData.getUuid(), mountId);
                                    if (fileData == null) {
                                        // Any missing response or code other than 200 returns
                                        // null, which onPostExecute shows as a download error.
                                        return null;
                                    }

                                    if (fileData.getCode() != 200) {
                                        return null;
                                    }
                                    // A lock state of 1 turns editing off whatever the permissions
                                    // allow.
                                    boolean deviceEditable = (fileData.getLockState() != 1);
                                    DirectoryData directoryData = CloudApi.getInstance().listFiles(mountId, parentPath);
                                    if (directoryData == null) {
                                        return null;
                                    }

                                    if (directoryData.getCode() != 200) {
                                        return null;
                                    }
                                    // Directory permissions win when the listing has them;
                                    // otherwise the mount's own properties decide edit and preview
                                    // rights.
                                    if (directoryData.getPermissions() != null) {
                                        isEditable = directoryData.getPermissions().canEdit() && deviceEditable;
                                        readOnly = directoryData.getPermissions().canPreview();
                                    } else {
                                        isEditable = mountInfo.getMountProperty().canEdit() && deviceEditable;
                                        readOnly = mountInfo.getMountProperty().canPreview();
                                    }
                                } else {
                                    boolean deviceEditable = (fileData.getLockState() != 1);
                                    if (fileData.getFilePermission() != null) {
                                        isEditable = fileData.getFilePermission().canEdit() && deviceEditable;
                                        readOnly = fileData.getFilePermission().canPreview();
                                    } else {
                                        isEditable = mountInfo.getMountProperty().canEdit() && deviceEditable;
                                        readOnly = mountInfo.getMountProperty().canPreview();
                                    }
                                }
                            } else if (openMode == 1) {
                                // Mode 1 skips all lookups, and isEditable keeps its default of
                                // false.
                                readOnly = true;
                            }
                        }

                        byte[] bytes = FileTypeUtils.readFileBytes(localPath);
                        // The raw detection result is kept in detectedCharset, and charset falls
                        // back to UTF-8 when detection gives an empty result.
                        charset = CharsetDetector.detect(bytes);
                        detectedCharset = charset;
                        if (TextUtils.isEmpty(charset)) {
                            charset = "UTF-8";
                        }

                        return bytes;
                    }

                    @Override
                    protected void onPostExecute(byte[] bytes) {
                        super.onPostExecute(bytes);
                        // A null result means a permission step failed; the content views are not
                        // built and isLoaded is still set below.
                        if (bytes == null) {
                            showDownloadError2();
                        } else {
                            rawBytes = bytes; // save just fetched bytes
                            // The container gets a plain TextView for text/plain and a WebView for
                            // every other type, matching how loadRichText and loadMarkdown render.
                            if (GKApplication.getInstance().getMimeType(fileName).equals("text/plain")) { // PlainText
                                showPlainTextView();
                            } else {
                                showWebView();
                            }
                            try {
                                renderContent(new String(rawBytes, charset));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            // After rendering, showErrorCode is called with the mount id when
                            // readOnly is false and no earlier error was recorded.
                            if (!readOnly && !hasError) {
                                showErrorCode(mountId);
                            }
                        }

                        // The menu is rebuilt on both success and failure so the items reflect the
                        // new permissions, the error state and the charset.
                        isLoaded = true;
                        getActivity().supportInvalidateOptionsMenu();
                    }
                }.execute();
            }
        });
    }

    @Override
    public void onProgress(final int progress) {
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                convertProgress.setIndeterminate(false);
                // The reported value is doubled before it is set, so progress 30 shows as 60 on
                // the bar.
                convertProgress.setProgress(progress * 2);
            }
        });
    }

    @Override
    public void onUrlReady(final String url) {
        downloadTask2 = new AsyncTask<Void, Void, Object>() {

            @Override
            protected Object doInBackground(Void... params) {
                // Downloads into the same hash-keyed cache path that retryLoad checks, so a later
                // retry finds the file without a network request.
                downloadByUrl(url, AppSettings.getFileCacheDirFor(fileData.getFileHash()));
                return null;
            }
        }.execute();
    }

    @Override
    protected long getMaxPreviewSize() {
        // 10,485,760 bytes (10 MiB) is the preview limit this fragment reports; the edit limit of
        // 256 KiB is separate and stricter.
        return 1024 * 1024 * 10;
    }

    @Override
    public void onPanelStateChanged(SlidingUpPanelLayout.PanelState currentState) {
        // Collapsed shows the bottom bar and the progress layout (unless there is an error) and
        // hides the info view; other panel states change nothing.
        if (currentState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            bottomBar.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
            bottomBar.setVisibility(View.VISIBLE);
            if (!hasError) {
                detailProgressLayout.setVisibility(View.VISIBLE);
                infoView.setVisibility(View.GONE);
            }
            isPanelCollapsed = true;
            getActivity().supportInvalidateOptionsMenu();
        } else if (currentState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            bottomBar.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
            // Expanded reverses the collapsed layout and sets isPanelCollapsed false, so the
            // rebuilt menu shows the function items.
            bottomBar.setVisibility(View.INVISIBLE);
            detailProgressLayout.setVisibility(View.GONE);
            infoView.setVisibility(View.VISIBLE);
            isPanelCollapsed = false;
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are passed straight to the base class, which handles every one of them.
        super.onClick(v);
    }
}
