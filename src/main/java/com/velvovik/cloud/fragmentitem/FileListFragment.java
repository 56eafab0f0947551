/*
 * Shows a file list whose loading is handed to TaskManager, then fills the adapter when results
 * come back through onLocalLoaded and onListLoaded. Both loadData and reloadList go through
 * registerReceiver2, which shows a loading message, starts the load with sortType and hides the
 * add button. reloadList also sets pendingRefresh so that the next local result keeps the scroll
 * position instead of jumping to the top. Tapping a row opens a folder in a new FileListActivity
 * when rights allow, or passes a file to viewFile, while the more and share buttons go to the menu
 * and share flows.
 */
package com.velvovik.cloud.fragmentitem;

import android.content.Intent;
import android.view.View;

import com.velvovik.cloud.R;
import com.velvovik.cloud.account.AppDialogs;
import com.velvovik.cloud.activitys.FileListActivity;
import com.velvovik.cloud.adapter.FileListAdapter2;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.data.FilePermission;
import com.velvovik.cloud.data.MountInfo2;
import com.velvovik.cloud.helper.EmptyViewHelper;
import com.velvovik.cloud.helper2.TaskManager;

import java.util.ArrayList;

public class FileListFragment extends BaseFileListFragment {

    /**
     * Passed unchanged to TaskManager.startLoad and showFileMenu, and stays -1 until setSortType
     * is called, so it must be set before loadData to affect the first load.
     */
    private int sortType = -1;

    public static synchronized FileListFragment newInstance() {
        return new FileListFragment();
    }


    public void setSortType(int sortType) {
        this.sortType = sortType;
    }

    /**
     * Overridden with an empty body, so base-class calls that pass a mount id have no effect here.
     */
    @Override
    protected void setMountId(final int mountId) {

    }

    @Override
    public void reloadList() {
        // Does nothing before the adapter exists; otherwise it leaves selection mode and reloads
        // with pendingRefresh set.
        if (adapter != null) {
            pendingRefresh = true;
            setSelectionMode(false);
            registerReceiver2();
        }
    }

    @Override
    protected void setSubtitle(String subtitle) {
    }

    @Override
    public void loadData() {
        // The load is started with getActivity(), which is null while the fragment is detached.
        if (isAdded()) {
            registerReceiver2();
        }
    }

    private void registerReceiver2() {
        emptyText.setText(R.string.tip_is_loading);
        // This fragment is passed in alongside sortType.
        TaskManager.getInstance().startLoad(getActivity(), FileListFragment.this, sortType);

        addButton.hide();
    }

    @Override
    public void onItemAction(FileListAdapter2 adapter, View view, int position) {
        FileData3 fileData = (FileData3) adapter.getItem(position);
        MountInfo2 mountInfo = fileData.getMountInfo();
        final int entId = mountInfo.getEntId();
        final FilePermission mountPermission = mountInfo.getMountProperty();

        // The row itself and the return view both open the item.
        if (view.getId() == R.id.file_item_rl || view.getId() == R.id.file_list_return) {
            final FilePermission itemPermission = fileData.getFilePermission();
            // Only getDir() == 1 counts as a folder; any other value is opened as a file.
            if (fileData.getDir() == 1) {

                if (fabHidden) {
                    showActions();
                }

                // A folder opens only with read or preview right; inside an enterprise the item's own right counts
                boolean hasRight = false;
                // With entId 5 and an item right that allows preview, the folder opens even if the
                // mount denies it; with entId 0, or no item right, the mount right decides.
                if (entId > 0 && itemPermission != null) {
                    if (itemPermission.canRead() || itemPermission.canPreview()) {
                        hasRight = true;
                    }
                } else if (mountPermission.canRead() || mountPermission.canPreview()) {
                    hasRight = true;
                }

                if (hasRight) {
                    Intent intent = new Intent(getActivity(), FileListActivity.class);
                    intent.putExtra("fullpath", fileData.getFullpath());
                    intent.putExtra("mount_id", fileData.getMountId());
                    intent.putExtra("dir", fileData.getDir());
                    intent.putExtra("is_redirect", true);
                    startActivity(intent);
                } else {
                    AppDialogs.showNoRightTo(getString(R.string.view_this_folder));
                }
            } else {
                // Files are checked against the mount right here, not the item's own right.
                viewFile(fileData, entId, mountPermission);
            }
        } else if (view.getId() == R.id.file_item_drop_down_control_more) {
            showFileMenu(fileData, entId, sortType);
        } else if (view.getId() == R.id.file_item_drop_down_control_share) {
            requestShare(fileData, entId, mountPermission, 1);
        } else {
            super.onItemAction(adapter, view, position);
        }
    }

    @Override
    public void onListLoaded(final ArrayList<FileData3> files, final String fullPath, final int sort) {
        // Adapter and view changes are posted to mainHandler so they run on that handler's thread,
        // whatever thread delivers the result.
        mainHandler.post(new Runnable() {
            public void run() {
                adapter.setFiles(files);
                adapter.notifyDataSetChanged();
                // Replaces the loading tip, so an empty result now reads as an empty folder.
                emptyText.setText(R.string.empty_folder);
                emptyViewState.show(EmptyViewHelper.EmptyType.FILE_FAVOR);
                stopRefreshing();
            }
        });
    }

    @Override
    public void onLocalLoaded(final ArrayList<FileData3> files) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The first result builds the list through showFileList; later ones only swap the
                // adapter's data.
                if (adapter == null) {
                    showFileList(files);
                } else {
                    adapter.setFiles(files);
                    adapter.notifyDataSetChanged();
                }
                needsRefresh = true;

                // After reloadList the flag is true, so this run keeps the position and clears it;
                // a load from loadData leaves it false and scrolls to the first row.
                if (!pendingRefresh) {
                    listView.setSelection(0);
                } else {
                    pendingRefresh = false;
                }
            }
        });
    }
}
