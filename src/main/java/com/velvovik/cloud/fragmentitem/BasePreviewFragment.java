/*
 * Drives a file preview screen hosted by PreviewActivity. Once the activity exists it reads the
 * file, the readOnly flag, the preview type and the detail flag from the launching intent, wires
 * four action buttons, and inflates a progress view that shows either a spinner or an error.
 * Subclasses supply retryLoad and getMaxPreviewSize, and setupProgressView calls retryLoad at once
 * unless the file is larger than that size. A subclass that fetches through requestDownloadUrl and
 * downloadByUrl receives the URL, progress and finished path only if it also implements
 * PreviewUrlListener or DownloadProgressListener. Errors go through showError, which picks the
 * detail reload area or the plain error view and refreshes the options menu, while the share
 * sheet, the more sheet and the options menu send file actions to other activities or to
 * DownloadProgressDialog.
 */
package com.velvovik.cloud.fragmentitem;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.PermissionTable;
import com.velvovik.cloud.R;
import com.velvovik.cloud.account.AppDialogs;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.account.FileTypeUtils;
import com.velvovik.cloud.activitys.FileRemarkActivity;
import com.velvovik.cloud.activitys.FolderActivity;
import com.velvovik.cloud.activitys.LinkSettingActivity;
import com.velvovik.cloud.activitys.MemberSelectActivity;
import com.velvovik.cloud.activitys.PreviewActivity;
import com.velvovik.cloud.data.DialogMessageData;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.data.FilePermission;
import com.velvovik.cloud.data.IndexedTask;
import com.velvovik.cloud.data.MountInfo2;
import com.velvovik.cloud.data.Task;
import com.velvovik.cloud.data.UrlListData;
import com.velvovik.cloud.database.DownloadContract;
import com.velvovik.cloud.manager.DownloadManager;
import com.velvovik.cloud.manager.FileDatabaseManager;
import com.velvovik.cloud.manager.FileOpener;
import com.velvovik.cloud.crypto.FileMover;
import com.velvovik.cloud.helper2.DownloadProgressDialog;
import com.velvovik.cloud.helper2.ListAnimator;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.dialog.DialogHelper;
import com.velvovik.library.fragment.BaseFragment;
import com.velvovik.library.net.HttpClientProvider;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.Logger;
import com.velvovik.library.util.MenuUtils;
import com.velvovik.library.util.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base for preview fragments. It reads the file and permission extras from the host intent, builds
 * the shared progress, error and action views, and leaves fetching to subclasses through
 * retryLoad and getMaxPreviewSize.
 */
public abstract class BasePreviewFragment extends BaseFragment implements View.OnClickListener{

    /**
     * Host activity, cast in onAttach; onClick uses it to leave the full preview and the
     * openWithDialog cancel button uses it to finish the preview.
     */
    protected PreviewActivity previewActivity;
    protected FileData3 fileData;
    /**
     * Read from the file_read extra. Every gated action in handleMenuItem runs only when this is
     * true, and onClick passes it to showMoreSheet as canOperate.
     */
    protected boolean readOnly;
    /**
     * Set from the first URL that requestDownloadUrl receives. It chooses which error message
     * downloadByUrl shows when the download fails.
     */
    private boolean isLocalCopy;
    /**
     * Read from the preview_type extra and used as the key into PermissionTable.mappedValues
     * whenever a download action is started.
     */
    protected int previewType;
    /**
     * Detail mode. It is forced off under fullscreen preview, and it decides which views
     * initProgressViews binds and where showError puts its message.
     */
    protected boolean fileDetail;

    protected TextView fileNameText;
    protected TextView fileSizeText;
    protected ImageView previewImage;
    protected ProgressBar convertProgress;
    protected View errorView;
    protected TextView errorDescText;
    protected Button retryButton;
    /**
     * Holds the fullscreen-preview setting read in initDetailMode.
     */
    protected boolean isRestricted;

    /**
     * Detail-mode views. They stay null when fileDetail is false, which is why showFileInfo checks
     * each view for null before using it.
     */
    protected View reloadLayout;
    protected ImageView reloadIcon;
    protected TextView detailErrorText;
    protected View progressView;
    protected View infoView;
    protected ImageView detailImage;
    protected ProgressBar detailProgress;
    protected View detailProgressLayout;
    /**
     * Checked on every read in downloadByUrl to stop the copy loop. This class never sets it, so
     * only a subclass can set it.
     */
    protected boolean isCancelled;
    /**
     * Pending URL request started by requestDownloadUrl; onDetach cancels it and clears it.
     */
    protected AsyncTask downloadTask;
    /**
     * Set by every showError call and never cleared in this class.
     */
    protected boolean hasError;

    protected View previewLayout;
    protected View shareLayout;
    protected View remarkLayout;
    protected View moreLayout;
    protected ImageView previewIcon;
    protected ImageView shareIcon;
    protected ImageView remarkIcon;
    protected ImageView moreIcon;
    protected TextView previewText;
    protected TextView shareText;
    protected TextView remarkText;
    protected TextView moreText;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast assumes the host is a PreviewActivity; any other host makes it throw
        // ClassCastException here.
        previewActivity = (PreviewActivity) getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // The extras are read here because this method needs both the host intent and the inflated
        // view from getView().
        Intent intent = getActivity().getIntent();
        fileData = intent.getParcelableExtra("filedata");
        readOnly = intent.getBooleanExtra("file_read", false);
        previewType = intent.getIntExtra("preview_type", 0);
        fileDetail = intent.getBooleanExtra("file_detail", false);

        // initDetailMode must run before setupProgressView, so that fileDetail has its final value
        // when the views are bound.
        initDetailMode();
        initActionViews();

        // Without file data no title is set, no progress view is built and no load starts.
        if (fileData != null) {
            getActivity().setTitle(fileData.getFilename());
            setupProgressView();
        }
    }

    /**
     * Example: file_detail=true with fullscreen preview on gives fileDetail=false, so the plain
     * error view is used and no detail views are bound.
     */
    private void initDetailMode() {
        isRestricted = AppSettings.isFullscreenPreview(getActivity());
        if (fileDetail && isRestricted) {
            fileDetail = false;
        }
    }

    /**
     * Assumes the fragment layout contains all four action containers; a missing id would make the
     * setOnClickListener calls below throw.
     */
    private void initActionViews() {
        previewLayout = getView().findViewById(R.id.file_detail_preview_ll);
        shareLayout = getView().findViewById(R.id.file_detail_share_ll);
        remarkLayout = getView().findViewById(R.id.file_detail_remark_ll);
        moreLayout = getView().findViewById(R.id.file_detail_more_ll);
        previewIcon = (ImageView) getView().findViewById(R.id.action_preview_iv);
        shareIcon = (ImageView) getView().findViewById(R.id.action_share_iv);
        remarkIcon = (ImageView) getView().findViewById(R.id.action_remark_iv);
        moreIcon = (ImageView) getView().findViewById(R.id.action_more_iv);
        previewText = (TextView) getView().findViewById(R.id.action_preview_tv);
        shareText = (TextView) getView().findViewById(R.id.action_share_tv);
        remarkText = (TextView) getView().findViewById(R.id.action_remark_tv);
        moreText = (TextView) getView().findViewById(R.id.action_more_tv);

        // All four containers lead to onClick, which tells them apart by view id.
        previewLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        remarkLayout.setOnClickListener(this);
        moreLayout.setOnClickListener(this);
    }

    /**
     * Replaces whatever the container held with a fresh progress layout, then binds the views and
     * starts loading, so calling it again restarts the whole load.
     */
    protected void setupProgressView() {
        RelativeLayout parentLayout = (RelativeLayout) getView().findViewById(R.id.preview_convert_content_ll);
        // Clearing the container first keeps repeated calls from stacking several inflated
        // layouts.
        parentLayout.removeAllViews();

        // Passing the parent attaches the inflated layout to it, so the lookups in
        // initProgressViews can find its views through getView().
        progressView = getActivity().getLayoutInflater().inflate(R.layout.yk_fragment_preview_view_progress_content,
                parentLayout);

        initProgressViews();
    }

    /**
     * Needs fileData to be non-null; onActivityCreated checks this before calling
     * setupProgressView.
     */
    private void initProgressViews() {
        fileNameText = (TextView) getView().findViewById(R.id.preview_file_name_tv);
        fileSizeText = (TextView) getView().findViewById(R.id.preview_file_size_tv);
        previewImage = (ImageView) getView().findViewById(R.id.preview_image_iv);
        convertProgress = (ProgressBar) getView().findViewById(R.id.preview_convert_progress_pb);
        errorView = getView().findViewById(R.id.preview_error_view);
        infoView = getView().findViewById(R.id.preview_info_view);
        errorDescText = (TextView) getView().findViewById(R.id.preview_error_description_tv);
        retryButton = (Button) getView().findViewById(R.id.preview_retry_btn);

        // In detail mode the info block is made invisible, and the detail progress area with its
        // reload control is used instead.
        if (fileDetail) {
            reloadLayout = getView().findViewById(R.id.preview_detail_reload_ll);
            reloadIcon = (ImageView) getView().findViewById(R.id.preview_detail_reload_iv);
            detailErrorText = (TextView) getView().findViewById(R.id.preview_detail_error_msg_tv);
            detailProgressLayout = getView().findViewById(R.id.preview_file_detail_progress_rl);
            detailImage = (ImageView) getView().findViewById(R.id.preview_file_detail_image_iv);
            detailProgress = (ProgressBar) getView().findViewById(R.id.preview_file_detail_progress_pb);
            detailProgressLayout.setVisibility(View.VISIBLE);

            infoView.setVisibility(View.INVISIBLE);
            detailImage.setImageResource(fileData.getIconResId(getActivity()));
            detailProgress.setIndeterminate(true);
            // Reload hides the reload area, puts the spinner back and asks the subclass to fetch
            // again.
            reloadIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    reloadLayout.setVisibility(View.GONE);
                    showErrorView(false);
                    retryLoad();
                }
            });
        }
        long fileSize = fileData.getFilesize();
        fileNameText.setText(fileData.getFilename());
        fileSizeText.setText(DateUtil.formatFileSize(getActivity(), fileSize));

        previewImage.setImageResource(fileData.getIconResId(getActivity()));
        convertProgress.setIndeterminate(true);

        // Retry brings back the spinner before reloading, so a quick failure can show the error
        // view again.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showErrorView(false);
                retryLoad();
            }
        });

        // Size gate. Example: if getMaxPreviewSize() returns 10 MB, a 12 MB file shows the
        // too-large error with the retry button hidden, while a 3 MB file shows the spinner and
        // starts retryLoad at once.
        if (fileSize > getMaxPreviewSize()) {
            retryButton.setVisibility(View.GONE);
            showErrorRes(R.string.preview_file_too_large);
        } else {
            showErrorView(false);
            retryLoad();
        }
    }

    /**
     * Without network it only shows the network error dialog. Otherwise it opens a grid sheet: the
     * colleagues entry opens member selection, and every other entry opens link settings, but only
     * if linking is allowed.
     */
    protected void showShareSheet(final FileData3 fileData, final int sendType) {
        if (!DateUtil.isNetworkAvailable()) {
            AppDialogs.showNetworkError();
            return;
        }

        final MountInfo2 mountInfo = fileData.getMountInfo();
        // An entId of 0 hides the colleagues entry, and a refused link then shows the payment
        // toast rather than the no-permission dialog.
        final int entId = mountInfo.getEntId();

        BottomSheet shareSheet = new BottomSheet.Builder(getActivity())
                .title(R.string.share)
                .sheet(R.menu.menu_sheet_share)
                .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == R.id.action_colleagues) {
                            Intent intent = new Intent(getActivity(), MemberSelectActivity.class);
                            intent.putExtra("filedata", fileData);
                            intent.putExtra("ent_id", entId);
                            intent.putExtra("send_file_type", sendType);
                            intent.putExtra("check_mode", 3);
                            startActivity(intent);

                        } else {
                            String[] share_titles = getResources().
                                    getStringArray(R.array.filedetail_share_items);

                            boolean canLink;
                            FilePermission shareMountProperty = mountInfo.getMountProperty();
                            FilePermission filePermission = fileData.getFilePermission();
                            // When entId is positive and the file has its own permission, that
                            // permission decides; otherwise the mount property decides.
                            if (entId > 0 && filePermission != null) {
                                canLink = filePermission.canLink();
                            } else {
                                canLink = shareMountProperty.canLink();
                            }

                            // A refusal ends the handler here, before any activity is started.
                            if (!canLink) {
                                if (entId == 0) {
                                    ToastUtils.showToastText(getString(R.string.need_pay_for_sharing_function));
                                } else {
                                    AppDialogs.showNoPermission(getString(R.string.share));
                                }
                                return;
                            }

                            // share action, also a 1-based index into the share titles
                            int action = 1;
                            // Maps the tapped item to an action number. Example: action_sms gives
                            // 2, so shareTitle is share_titles[1].
                            switch (which) {
                                case R.id.action_friend:
                                    action = 5;
                                    break;
                                case R.id.action_wechat:
                                    action = 4;
                                    break;
                                case R.id.action_qq:
                                    action = 8;
                                    break;
                                case R.id.action_link:
                                    action = 1;
                                    break;
                                case R.id.action_sms:
                                    action = 2;
                                    break;
                                case R.id.action_email:
                                    action = 3;
                                    break;
                                default:
                                    action = 0;
                                    break;
                            }

                            String shareTitle = share_titles[action-1];
                            Intent intent = new Intent(getActivity(), LinkSettingActivity.class);
                            intent.putExtra("shareAction", action);
                            intent.putExtra("shareTitle", shareTitle);
                            intent.putExtra("filedata", fileData);
                            intent.putExtra("mount_property_data", mountInfo.getMountProperty());
                            intent.putExtra("org_id", mountInfo.getOrgId());
                            intent.putExtra("ent_id", mountInfo.getEntId());
                            startActivity(intent);
                        }
                    }
                }).grid().build();

        // The colleagues entry is hidden after build and before show.
        Menu menu = shareSheet.getMenu();
        if (mountInfo.getEntId() == 0) {
            menu.findItem(R.id.action_colleagues).setVisible(false);
        }
        shareSheet.show();
    }

    /**
     * canOperate gates every action in this sheet, and permissionIndex picks the
     * PermissionTable.mappedValues entry passed to DownloadProgressDialog.
     */
    protected void showMoreSheet(final FileData3 fileData, final boolean canOperate, final int permissionIndex) {
        BottomSheet.Builder moreSheetBuilder = new BottomSheet.Builder(getActivity())
                .sheet(R.menu.menu_sheet_more_file_detail);

        final Menu menu = moreSheetBuilder.build().getMenu();
        MenuUtils.tintMenuIcons(getActivity(), menu, R.color.theme_main_color);
        // When a FileDetailFragment is in the container, the sheet offers save-to-album instead of
        // download; any other fragment gets download instead.
        if (getActivity().getSupportFragmentManager().findFragmentById(R.id.file_detail_fragment_container)
                instanceof FileDetailFragment) {
            menu.findItem(R.id.action_file_detail_download).setVisible(false);
        } else {
            menu.findItem(R.id.action_file_detail_save_album).setVisible(false);
        }
        // Share and remark are removed here because the action bar already has its own buttons for
        // them.
        menu.findItem(R.id.action_file_detail_share).setVisible(false);
        menu.findItem(R.id.action_file_detail_remark).setVisible(false);

        moreSheetBuilder.build().show();
        moreSheetBuilder.listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each entry passes a different mode number to DownloadProgressDialog, together
                // with the same permission value.
                switch (which) {

                    case R.id.action_file_detail_send:
                        if (canOperate) {
                            DownloadProgressDialog.getInstance().execute(getActivity(), fileData,
                                    2,
                                    PermissionTable.mappedValues.get(permissionIndex));
                        } else {
                            ToastUtils.showToast(R.string.yk_no_right_to_operate);
                        }
                        break;
                    case R.id.action_file_detail_download:
                        if (canOperate) {
                            DownloadProgressDialog.getInstance().execute(getActivity(), fileData,
                                    6,
                                    PermissionTable.mappedValues.get(permissionIndex));
                        } else {
                            ToastUtils.showToast(R.string.yk_no_right_to_operate);
                        }
                        break;
                    case R.id.action_file_detail_save_album:
                        if (canOperate) {
                            DownloadProgressDialog.getInstance().execute(getActivity(), fileData,
                                    5,
                                    PermissionTable.mappedValues.get(permissionIndex));
                        } else {
                            ToastUtils.showToast(R.string.yk_no_right_to_operate);
                        }
                        break;
                    case R.id.action_file_detail_open_in_other_app:
                        if (canOperate) {
                            DownloadProgressDialog.getInstance().execute(getActivity(), fileData,
                                    0,
                                    PermissionTable.mappedValues.get(permissionIndex));
                        } else {
                            // Without permission, a video preview gets a hint about the download
                            // permission; other previews get the general no-right toast.
                            if (getActivity().getSupportFragmentManager().findFragmentById(R.id.file_detail_fragment_container)
                                    instanceof VideoPreviewFragment) {
                                ToastUtils.showToast(R.string.tip_you_need_to_have_download_permission);
                            } else {
                                ToastUtils.showToast(R.string.yk_no_right_to_operate);
                            }
                        }
                        break;
                }
            }
        });
    }

    /**
     * Subclass hook that starts or restarts fetching. setupProgressView, the retry button and the
     * detail reload icon all call it after restoring the spinner.
     */
    protected abstract void retryLoad();

    /**
     * Passes the host intent's dialog_message_data on to FolderActivity in save mode. Without
     * network it only shows the network error dialog.
     */
    public void saveToLibrary() {
        if (!DateUtil.isNetworkAvailable()) {
            AppDialogs.showNetworkError();
            return;
        }

        DialogMessageData dmd = (DialogMessageData) getActivity().getIntent().getParcelableExtra("dialog_message_data");

        Intent intent = new Intent(getActivity(), FolderActivity.class);
        intent.putExtra("folder_action", "dialog_save_file");
        intent.putExtra("dialog_message_data", dmd);
        getActivity().startActivity(intent);
    }

    /**
     * Share always opens the share sheet. Every other item runs only when readOnly is true and
     * otherwise shows the no-right toast; previewType selects the permission value that is passed
     * on.
     */
    public void handleMenuItem(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_btn_share:
                showShareSheet(fileData, 3);
                break;
            case R.id.menu_btn_save_to_library:
                if (readOnly) {
                    saveToLibrary();
                } else {
                    ToastUtils.showToast(R.string.yk_no_right_to_operate);
                }
                break;
            case R.id.menu_btn_download:
                if (readOnly) {
                    DownloadProgressDialog.getInstance().execute(getActivity(), fileData, 6,
                            PermissionTable.mappedValues.get(previewType));
                } else {
                    ToastUtils.showToast(R.string.yk_no_right_to_operate);
                }
                break;
            case R.id.menu_btn_send_another:
                if (readOnly) {
                    DownloadProgressDialog.getInstance().execute(getActivity(), fileData, 2,
                            PermissionTable.mappedValues.get(previewType));
                } else {
                    ToastUtils.showToast(R.string.yk_no_right_to_operate);
                }
                break;
            case R.id.menu_btn_use_another:
                if (readOnly) {
                    DownloadProgressDialog.getInstance().execute(getActivity(), fileData, 0,
                            PermissionTable.mappedValues.get(previewType));
                } else {
                    ToastUtils.showToast(R.string.yk_no_right_to_operate);
                }
                break;
            case R.id.menu_btn_add_cellphone_photo:
                if (readOnly) {
                    DownloadProgressDialog.getInstance().execute(getActivity(), fileData, 5,
                            PermissionTable.mappedValues.get(previewType));
                } else {
                    ToastUtils.showToast(R.string.yk_no_right_to_operate);
                }
                break;
        }
    }

    /**
     * Upper limit in the same units as getFilesize(). setupProgressView never starts a load for a
     * file above it.
     */
    protected abstract long getMaxPreviewSize();

    /**
     * Asks the server for the file's URLs. On success the first URL is passed to the subclass; a
     * network failure, a null result, a non-200 code or an empty list each show an error instead.
     */
    protected void requestDownloadUrl() {
        downloadTask = CloudApi.getInstance().getFileUrls(fileData.getMountId(), fileData.getFilehash(), "",
                false, new HttpEngine.ResponseCallback() {
                    @Override
                    public void onResponse(int action, Object result, int errorCode) {
                        // errorCode 1 is checked before the result, so a network failure shows the
                        // no-network message and never reads the result.
                        if (errorCode == 1) {
                            showErrorRes(R.string.tip_net_is_not_available);
                            return;
                        }

                        if (result != null) {
                            UrlListData urlListData = (UrlListData) result;

                            if (urlListData.getCode() == 200) {
                                String[] filePaths = urlListData.getUrls();
                                // A null or empty URL list is shown as a server connection
                                // failure.
                                if (filePaths == null || urlListData.getUrls().length <= 0) {
                                    showErrorRes(R.string.tip_connect_server_failed);
                                } else {
                                    String downloadUrl = filePaths[0];
                                    // Recorded before the URL is passed on, so a later failure in
                                    // downloadByUrl can choose the inner-server message.
                                    isLocalCopy = AppSettings.isInnerServerUrl(downloadUrl);

                                    // A subclass that does not implement PreviewUrlListener gets
                                    // no URL, and the view stays on the spinner.
                                    if (BasePreviewFragment.this instanceof PreviewUrlListener) {
                                        ((PreviewUrlListener) BasePreviewFragment.this).
                                                onUrlReady(downloadUrl);
                                    }
                                }
                            } else {
                                showError(urlListData.getErrorMsg());
                            }

                        } else {
                            showErrorRes(R.string.tip_connect_server_failed);
                        }
                    }
                });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only the URL request is cancelled here; a running downloadByUrl stops only through
        // isCancelled.
        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloadTask = null;
        }
    }

    /**
     * Does nothing once the fragment is detached. Otherwise it sets hasError, shows the message in
     * the detail reload area or in the plain error view depending on fileDetail, and invalidates
     * the options menu.
     */
    protected void showError(String errorMessage) {
        if (!isAdded()) {
            return;
        }

        hasError = true;
        // showFileInfo(false) hides the basic file info and shows the reload area that holds
        // detailErrorText.
        if (fileDetail) {
            showFileInfo(false);
            detailErrorText.setText(errorMessage);
        } else {
            showErrorView(true);
            errorDescText.setText(errorMessage);
        }
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Passing true shows the file info, progress and error views and hides the reload area; false
     * does the opposite. The null checks cover views that were never bound, such as the detail
     * views outside detail mode.
     */
    private void showFileInfo(boolean fileBaseInfo) {
        if (isAdded()) {
            if (fileNameText != null) fileNameText.setVisibility(fileBaseInfo ? View.VISIBLE : View.GONE);
            if (previewImage != null) previewImage.setVisibility(fileBaseInfo ? View.VISIBLE : View.GONE);
            if (fileSizeText != null) fileSizeText.setVisibility(fileBaseInfo ? View.VISIBLE : View.GONE);
            if (convertProgress != null) convertProgress.setVisibility(fileBaseInfo ? View.VISIBLE : View.GONE);
            if (errorView != null) errorView.setVisibility(fileBaseInfo ? View.VISIBLE : View.GONE);
            if (detailProgressLayout != null) detailProgressLayout.setVisibility(fileBaseInfo ? View.VISIBLE : View.GONE);
            if (reloadLayout != null) reloadLayout.setVisibility(fileBaseInfo ? View.GONE : View.VISIBLE);
        }
    }

    protected void showErrorRes(int errorMessage) {
        // The activity is checked as well because getString needs an attached context.
        if (getActivity() == null || !isAdded()) return;

        showError(getString(errorMessage));
    }

    /**
     * Passing true shows the error view and hides the spinner; false hides the error and shows the
     * spinner again.
     */
    protected void showErrorView(boolean connectError) {
        if (!isAdded()) return;

        if (errorView != null) errorView.setVisibility(connectError ? View.VISIBLE : View.GONE);
        if (convertProgress != null) convertProgress.setVisibility(connectError ? View.GONE : View.VISIBLE);
    }

    protected void showErrorCode(int errorCode) {
        // Turns a server error code into text through CloudHelper and shows it like any other
        // error.
        showError(CloudHelper.getErrorMessage(errorCode));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.file_detail_preview_ll:
                // previewActivity is null only until onAttach has run.
                if (previewActivity != null) {
                    previewActivity.showFullPreview(false);
                }
                break;
            case R.id.file_detail_share_ll:
                showShareSheet(fileData, 3);
                break;
            case R.id.file_detail_remark_ll:
                Intent intent = new Intent(getActivity(), FileRemarkActivity.class);
                intent.putExtra("filedata", fileData);
                startActivity(intent);
                break;
            case R.id.file_detail_more_ll:
                showMoreSheet(fileData, readOnly, previewType);
                break;
        }
    }

    // Downloads into a "_temp" file first and moves it to localPath when done
    protected void downloadByUrl(String url, String localPath) {
        // Example: a localPath of /x/a.pdf is downloaded to /x/a.pdf_temp first.
        String tempFilePath = localPath + "_temp";
        File file2Check = new File(tempFilePath);
        // Creates any missing parent folders so the temp file can be opened.
        if (!file2Check.exists() && !file2Check.getParentFile().isDirectory()) {
            file2Check.getParentFile().mkdirs();
        }

        InputStream is;
        FileOutputStream os;
        int count;
        com.squareup.okhttp.Response response;
        com.squareup.okhttp.OkHttpClient client = HttpClientProvider.getClient();
        com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder().url(url).get().build();

        long total = 0;
        long fileLength;
        try {
            // The call is synchronous, so this method blocks its caller. Failures are shown
            // through showInnerServerError and showDownloadError, which post to the UI thread.
            response = client.newCall(request).execute();
            // An error answer's body is not the file, so it counts as a failed download.
            if (!response.isSuccessful()) {
                response.body().close();
                throw new IOException("HTTP " + response.code());
            }
            // Content-Length is needed to work out the percentage; a value that is not a number is
            // caught below as NumberFormatException.
            String resultLength = response.header("Content-Length");
            if (resultLength != null) {
                fileLength = Long.parseLong(resultLength);
                is = response.body().byteStream();

                os = new FileOutputStream(new File(tempFilePath));

                byte data[] = new byte[1024 * 4];
                // The loop ends at the end of the stream or as soon as isCancelled becomes true.
                while ((count = is.read(data)) > 0 && !isCancelled) {
                    total += count;
                    os.write(data, 0, count);

                    if (this instanceof DownloadProgressListener) {
                        // Percentage of bytes read so far. Example: 2,048 of 8,192 bytes gives
                        // 0.25 × 100 = 25.
                        int progress = (int) ((total * 1f / fileLength) * 100);
                        ((DownloadProgressListener)this).onProgress(progress);
                    }
                }
                response.body().close();
                os.close();

                // After a cancel, an incomplete temp file is deleted, and nothing is moved or
                // reported.
                if (isCancelled) {
                    if (total != fileLength) {
                        DateUtil.deleteFile(tempFilePath);
                    }
                    return;
                }
            }
        } catch (IOException | NumberFormatException e) {
            // A failure while downloading from an inner-server URL gets its own message.
            if (isLocalCopy) {
                showInnerServerError();
            } else {
                showDownloadError();
            }
            // The error is logged after the message is posted, and the method returns before any
            // move, so localPath is left untouched.
            Logger.error("PreviewFragment", "downloadByUrl:" + e.getMessage());
            return;
        }

        // The move to the final path happens only after the stream has been read without an
        // exception.
        FileMover.getInstance().move(new File(tempFilePath) , new File(localPath));
        DateUtil.deleteFile(tempFilePath);

        // onDownloaded receives the final path, not the temp path.
        if (this instanceof DownloadProgressListener) {
            ((DownloadProgressListener)this).onDownloaded(localPath);
        }
    }

    /**
     * Deletes any cached copy, shows a progress dialog that cannot be dismissed by the back
     * button, and starts a new cache download whose progress ListAnimator shows in the dialog's
     * views.
     */
    public void openWithDialog(final FileData3 fileData3) {
        // A cached copy is deleted first, so the file is always fetched again.
        if (CloudHelper.isFileCached(fileData3.getFullpath(), fileData3.getFilesize(), fileData3.getFilename())) {
            DateUtil.deleteFile(CloudHelper.getLocalPath(fileData3.getFullpath(), fileData3.getFilename()));
        }

        View progressView = getActivity().getLayoutInflater().inflate(R.layout.dialog_progressbar, null);
        TextView statusText = (TextView) progressView.findViewById(R.id.dialog_status_tv);
        TextView countText = (TextView) progressView.findViewById(R.id.dialog_progress_bar_count_tv);
        ProgressBar progressBar = (ProgressBar) progressView.findViewById(R.id.dialog_progress_pb);
        countText.setVisibility(View.GONE);
        progressBar.setIndeterminate(true);

        final Dialog dialog = DialogHelper.with(getActivity())
                .setCancelable(false)
                .setView(progressView)
                .setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                })
                .setNegativeListener(new DialogHelper.OnDialogClickListener() {
                    // Cancel stops the transfer, marks the file SYNCED, deletes the local file and
                    // finishes the preview.
                    @Override
                    public void onClick(DialogInterface dialogInterface) {
                        dialogInterface.dismiss();
                        // Files of a known type are cancelled with the value 2; others use the
                        // permission value looked up by previewType.
                        DownloadManager.getInstance().cancel(getActivity(), fileData3.getFilehash(),
                                FileTypeUtils.isKnownType(fileData3.getFilename()) ?
                                        2 :
                                        PermissionTable.mappedValues.get(previewType));

                        String srcPath = CloudHelper.getLocalPath(fileData3.getFullpath(), fileData3.getFilename());
                        FileDatabaseManager.getInstance().setFileStatus(fileData3, DownloadContract.TransferState.SYNCED);
                        DateUtil.deleteFile(srcPath);

                        previewActivity.finishPreview(false);
                    }
                })
                .create();
        dialog.show();
        // The status text is set after show, once the dialog holding progressView is on screen.
        statusText.setText(R.string.dialog_loading);

        FileOpener.getInstance().cacheFile(getActivity(), fileData3);
        Task.TaskType type = Task.TaskType.CACHE_SINGLE_PREVIEW_FILE_WITH_DIALOG;
        ListAnimator listAnimator = new ListAnimator(dialog, fileData3);
        listAnimator.bindProgressViews(progressView,
                R.id.dialog_progress_pb,
                R.id.dialog_status_tv,
                0);
        // The IndexedTask tag holds the mount id, hash, path and task type of this cache download.
        progressBar.setTag(new IndexedTask(fileData3.getMountId(), fileData3.getFilehash(), fileData3.getFullpath(), type));
        // Started only after the tag is set on the progress bar.
        listAnimator.start(progressView);
    }

    /**
     * Posts to the UI thread, so it can be called from the thread running downloadByUrl.
     */
    protected void showInnerServerError() {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showErrorRes(R.string.yk_file_preview_error_inner_server);
                }
            });
        }
    }

    protected void showDownloadError() {
        // The activity is read once into a local, so the null check and the post use the same
        // reference.
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showErrorRes(R.string.tip_download_occur_error);
            }
        });
    }

    /**
     * Implemented by subclasses that want the first URL found by requestDownloadUrl.
     */
    interface PreviewUrlListener {
        void onUrlReady(String url);
    }

    /**
     * Implemented by subclasses that want percentage updates and the final path from
     * downloadByUrl; both are called on the thread that runs the download.
     */
    interface DownloadProgressListener {
        void onProgress(int progress);
        void onDownloaded(String path);
    }
}
