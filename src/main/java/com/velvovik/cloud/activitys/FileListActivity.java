package com.velvovik.cloud.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.data.MountInfo2;
import com.velvovik.cloud.fragmentitem.LibraryFileFragment;
import com.velvovik.cloud.manager.BroadcastActions;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.util.ToastUtils;

/**
 * Browses one library. The folder list itself is LibraryFileFragment, which reads "mount_id",
 * "is_redirect", "fullpath" and "dir" from this activity's intent.
 */
public class FileListActivity extends BaseActivity {

    private LibraryFileFragment fileFragment;
    private int mountId;

    /**
     * Tells the file lists on screen to redraw, so download states are shown as they are now.
     */
    public static void refreshDownloadStatus() {
        GKApplication.getInstance().sendBroadcast(new Intent(BroadcastActions.ACTION_FILE_LIST_CHANGED));
    }

    /**
     * Tells the file lists showing this mount to reload its library info.
     */
    public static void sendMountUpdateBroadcast(Context context, int mountId) {
        Intent intent = new Intent(BroadcastActions.ACTION_MOUNT_CHANGED);
        intent.putExtra("mount_id", mountId);
        context.sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_list);

        mountId = getIntent().getIntExtra("mount_id", 0);
        MountInfo2 info = MountDataBaseManager.getInstance().getMount(mountId);
        if (info == null) {
            ToastUtils.showToast(R.string.tip_library_not_found);
            finish();
            return;
        }
        setTitle(info.getOrgName());

        fileFragment = new LibraryFileFragment();
        fileFragment.applyLibraryInfo(info);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.file_list_fragment_container, fileFragment).commit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (fileFragment == null) {
            return;
        }
        if (intent.getBooleanExtra("refresh_view", false)) {
            // A saved note comes back here; its file is shown selected in its folder.
            String path = intent.getStringExtra("redirect_file_path");
            if (!TextUtils.isEmpty(path)) {
                fileFragment.redirectToFile(path, mountId);
            } else {
                fileFragment.reload();
            }
        } else if (intent.getBooleanExtra("is_redirect", false)) {
            int newMountId = intent.getIntExtra("mount_id", mountId);
            if (newMountId != mountId) {
                MountInfo2 info = MountDataBaseManager.getInstance().getMount(newMountId);
                if (info == null) {
                    return;
                }
                mountId = newMountId;
                fileFragment.applyLibraryInfo(info);
            }
            fileFragment.handleRedirect(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back goes up one folder until the library root is shown.
        if (fileFragment != null && fileFragment.isAdded() && !fileFragment.isRootDirectory()) {
            fileFragment.hideActions();
        } else {
            super.onBackPressed();
        }
    }
}
