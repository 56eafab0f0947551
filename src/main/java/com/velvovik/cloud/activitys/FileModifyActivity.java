/*
 * Shows the name, size, modification time and type icon of the local file given by the
 * "filemodify_uri" extra, and lets the user upload it or discard the change. Tapping upload first
 * asks CloudApi for a listing of the target folder. onResponse then checks the response code, the
 * role and the write permission before it sets redirectAfterUpload and calls startUpload. That
 * method queues the file in FileDatabaseManager on a background thread and, on success, may open
 * FileListActivity. Discard clears the outside-opened flag and closes the screen.
 */
package com.velvovik.cloud.activitys;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.R;
import com.velvovik.cloud.account.AppDialogs;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.account.FileTypeUtils;
import com.velvovik.cloud.data.DirectoryData;
import com.velvovik.cloud.data.FilePermission;
import com.velvovik.cloud.manager.FileDatabaseManager;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.ToastUtils;

import java.io.File;

/**
 * 文件被修改后，选择上传或放弃修改
 * */
public class FileModifyActivity extends Activity implements View.OnClickListener, HttpEngine.ResponseCallback
{
    /**
     * Read from the intent in loadArguments; its path is used directly as a local file path, and
     * its last segment is the displayed name.
     */
    private Uri fileUri;

    private String fileName;
    private String filePath;
    private long fileModified;
    private String fileSizeText;

    private LinearLayout uploadLayout, discardLayout;

    private TextView nameView, sizeView, dateView;
    private ImageView iconView;

    private int mountId;
    private String parentPath;

    /**
     * Becomes true only in onResponse, after write permission is confirmed, and onPostExecute
     * reads it to decide whether to open the folder listing.
     */
    private boolean redirectAfterUpload = false;
    private AsyncTask pendingTask;
    public AsyncTask uploadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_modify);

        loadArguments();
        initViews();
    }

    public void loadArguments()
    {
        // The upload target comes from AppSettings, not from the intent, and the same mount id and
        // path serve both the listing request and the upload.
        mountId = AppSettings.getMountId(this);
        parentPath = AppSettings.getFullPath(this);
        fileUri = getIntent().getParcelableExtra("filemodify_uri");
        fileName = fileUri.getLastPathSegment();
        filePath = fileUri.getPath();

        // If the file is missing, length() and lastModified() return 0, so the screen then shows a
        // zero size and a zero time.
        File file = new File(filePath);
        fileModified = file.lastModified();
        fileSizeText = DateUtil.formatFileSize(this, file.length());
    }

    public void initViews()
    {
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Widens the window to the full display width.
        params.width = display.getWidth();
        getWindow().setAttributes(params);

        uploadLayout = (LinearLayout) findViewById(R.id.file_modify_upload_ll);
        discardLayout = (LinearLayout) findViewById(R.id.file_modify_discard_ll);

        nameView = (TextView) findViewById(R.id.file_moidfy_name);
        sizeView = (TextView) findViewById(R.id.file_modify_size);
        dateView = (TextView) findViewById(R.id.file_modify_dateline);
        iconView = (ImageView) findViewById(R.id.file_modify_pic);
        nameView.setText(fileName);
        // lastModified is in milliseconds and formatDate is given seconds, so 5000 ms becomes 5.
        dateView.setText(DateUtil.formatDate(fileModified / 1000));
        iconView.setImageResource(FileTypeUtils.getIconResId(this, fileName));
        sizeView.setText(fileSizeText);

        uploadLayout.setOnClickListener(this);
        discardLayout.setOnClickListener(this);
    }

    public void startUpload(final FilePermission permission)
    {
        // The result is kept in a public field and is never cancelled in this class.
        uploadTask = new AsyncTask<Void, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Void... params)
            {
                // Runs off the main thread, and its boolean alone decides between the success and
                // failure branches below.
                return FileDatabaseManager.getInstance().addUploadFile(FileModifyActivity.this, fileUri, mountId, parentPath, false, 0, "");
            }

            @Override
            protected void onPostExecute(Boolean aBoolean)
            {
                super.onPostExecute(aBoolean);
                if (aBoolean)
                {
                    // Cleared only on success; after a failed queueing the flag keeps its earlier
                    // value.
                    AppSettings.setOutsideOpened(FileModifyActivity.this, false);

                    if (redirectAfterUpload)
                    {
                        FileDatabaseManager.getInstance().addUploadingFiles();
                        if (permission.canRead() || permission.canPreview())
                        {
                            Intent intent = new Intent(FileModifyActivity.this, FileListActivity.class);
                            // Plain concatenation with no separator added, so with parentPath "a/"
                            // and name "b.txt" the extra becomes "a/b.txt".
                            intent.putExtra("fullpath", parentPath + FileTypeUtils.getFileName(FileModifyActivity.this, fileUri));
                            intent.putExtra("mount_id", mountId);
                            intent.putExtra("is_redirect", true);
                            startActivity(intent);
                        }
                        else
                        {
                            AppDialogs.showNoRightTo(getString(R.string.view_this_folder));
                        }
                    }
                    else
                    {
                        FileDatabaseManager.getInstance().addUploadingFiles();
                    }
                }
                else
                {
                    ToastUtils.showMessage(FileModifyActivity.this, R.string.tip_upload_exception);
                }
            }
        }.execute();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.file_modify_upload_ll:
                ToastUtils.showLoadingDialog(this, getString(R.string.tip_is_handling), pendingTask);
                // The upload does not start here; it waits until the listing reply reaches
                // onResponse.
                pendingTask = CloudApi.getInstance().listFilesAsync(this, mountId, parentPath, 1, 2, null);
                break;

            case R.id.file_modify_discard_ll:
                // Discarding clears the same flag that a successful upload clears, then closes
                // without uploading.
                AppSettings.setOutsideOpened(this, false);
                redirectAfterUpload = false;
                finish();
                break;
        }
    }

    /**
     * Empty on purpose, so the back key does nothing and the user must pick one of the two
     * actions.
     */
    @Override
    public void onBackPressed()
    {
    }

    @Override
    public void onResponse(int type, Object obj, int stateCode)
    {
        ToastUtils.dismissDialog(this);
        // A state code of 1 shows the network-unavailable toast and stops, whatever the response
        // type.
        if (stateCode == 1)
        {
            ToastUtils.showToast(R.string.tip_net_is_not_available);
            return;
        }

        // Replies of any other type are ignored once the dialog has been dismissed.
        if (type == 124)
        {
            ToastUtils.dismissDialog(FileModifyActivity.this);
            if (obj == null)
            {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
                return;
            }

            DirectoryData directoryData = (DirectoryData)obj;
            if (directoryData.getCode() == 200)
            {
                // Any role other than 2 returns silently, with no message to the user.
                if (directoryData.getRole() != 2)
                {
                    return;
                }

                FilePermission filePermission = directoryData.getPermissions();

                // Without write permission, a no-right dialog is shown and nothing is queued.
                if (!filePermission.canWrite())
                {
                    AppDialogs.showNoRightTo(getString(R.string.upload));
                    return;
                }

                redirectAfterUpload = true;

                // The folder permission is passed along so the redirect check can run after the
                // upload is queued.
                startUpload(filePermission);

            }
            else
            {
                ToastUtils.showToast(directoryData.getErrorMsg());
            }
        }
    }

    @Override
    public void finish()
    {
        super.finish();
        // Every close of this screen, including discard, uses the hold/fade-out transition.
        overridePendingTransition(R.anim.hold, R.anim.abc_fade_out);
    }
}
