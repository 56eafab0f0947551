/*
 * Binds a list of cloud file entries to a ListView, choosing one of six row layouts per entry from
 * its transfer state, the search keyword and whether selection mode is on. The entry list is
 * sorted on construction and on every replacement or sort-mode change, with a leading return row
 * kept at the top. Row clicks come back to onClick, which handles upload and cache controls in
 * place and forwards everything else to the ItemActionListener using the position stored in each
 * view's tag. The selection helpers read the entries' checked flags under dataLock, and the
 * permission-checked collectors pass the checked entries to a callback only if every one is
 * allowed. A scroll listener pauses image loading and row animations while the list moves.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.PermissionTable;
import com.velvovik.cloud.R;
import com.velvovik.cloud.account.AppDialogs;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.account.FileTypeUtils;
import com.velvovik.cloud.animation.AnimationFrameAdapter;
import com.velvovik.cloud.animation.AnimationFrameLayout;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.data.FilePermission;
import com.velvovik.cloud.data.IndexedTask;
import com.velvovik.cloud.data.Task;
import com.velvovik.cloud.database.DownloadContract;
import com.velvovik.cloud.manager.DownloadManager;
import com.velvovik.cloud.manager.FileDatabaseManager;
import com.velvovik.cloud.helper2.ListAnimator;
import com.velvovik.library.AppUtils;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.callback.ListResultCallback;
import com.velvovik.library.image.ImageUtils;
import com.velvovik.library.image.ImageFetcher;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.Logger;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

@SuppressWarnings("unchecked")
public class FileListAdapter2 extends AnimationFrameAdapter implements View.OnClickListener {

    /**
     * Used for inflation, resources, settings lookups and permission dialog texts; all rows are
     * bound against this context.
     */
    private Context context;
    private LayoutInflater inflater;
    /**
     * Loads thumbnails into row icons; it must be non-null because the constructor configures it
     * immediately.
     */
    private ImageFetcher imageLoader;

    /**
     * Guards the bulk reads and writes of files below (sorting, selection, collection), so a sort
     * cannot reorder the list while a selection pass iterates it.
     */
    private final Object dataLock = new Object();

    /**
     * Entries shown by the adapter, possibly headed by a return row; null after clearFiles, in
     * which case getCount reports zero.
     */
    private ArrayList<FileData3> files;

    /**
     * Receives every click that onClick does not handle itself; while it is null onClick ignores
     * all clicks, including the upload and cache buttons.
     */
    private ItemActionListener itemListener;

    /**
     * True while the list is in selection mode: non-transfer rows become check rows and the return
     * row's text is disabled.
     */
    private Boolean returnDisabled = false;

    /**
     * Cached copy of the full-name setting; it decides whether a row name may wrap to four lines
     * or is kept to one.
     */
    private boolean showFullName;

    /**
     * Full path of an entry to mark once when its row is next bound; cleared by getView right
     * after use.
     */
    private String highlightName;
    /**
     * When true the highlighted row gets the sticky background instead of the brief flash from
     * highlightItem.
     */
    private boolean highlightSticky;
    /**
     * Posts the delayed background reset used by highlightItem.
     */
    private Handler handler;

    /**
     * Drives the progress animations of upload and caching rows; rows are registered when inflated
     * and started or stopped on each bind.
     */
    private ListAnimator itemAnimator;

    /**
     * Reads the saved sort mode before sorting so the initial order matches the user's last
     * choice; sortFiles writes the same mode back to settings.
     */
    public FileListAdapter2(Context context, ArrayList<FileData3> files, ListView listView, ImageFetcher imageLoader,
                            ItemActionListener itemListener){
        super(listView);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        sortMode = AppSettings.getSortMode(context);
        this.files = files;
        sortFiles(sortMode);

        // listView is set by the base constructor, so this must follow super(listView).
        this.listView.setOnScrollListener(scrollListener);

        this.imageLoader = imageLoader;
        // The three drawables are the loading placeholders for ai, psd and other image thumbnails,
        // matching the icon tags set in getView.
        this.imageLoader.setLoadingImages(R.drawable.ic_ai, R.drawable.ic_psd, R.drawable.ic_image);

        this.itemListener = itemListener;

        handler = new Handler();
        itemAnimator = new ListAnimator(this);

        // Loads showFullName before any row is inflated, because the value is applied only at
        // inflation time.
        updateShowFullName();
    }

    /**
     * Changes the row types returned by getItemViewType; callers need notifyDataSetChanged
     * afterwards for existing rows to switch between normal and check layouts.
     */
    public void setReturnDisabled(Boolean returnDisabled) {
        this.returnDisabled = returnDisabled;
    }

    /**
     * Selection mode is the same flag that disables the return row.
     */
    public boolean isSelectionMode() {
        return returnDisabled;
    }

    /**
     * Only rows inflated after this call use the new setting; recycled rows keep the line count
     * they were created with.
     */
    public void updateShowFullName() {
        showFullName = AppSettings.isShowFullName(context);
    }

    /**
     * The next bind of the row whose full path equals highlightName shows the highlight, then the
     * name is cleared so later binds draw the row normally.
     */
    public void setHighlight(String highlightName, boolean highlightSticky) {
        this.highlightName = highlightName;
        this.highlightSticky = highlightSticky;
    }

    /**
     * Returns the live list, not a copy, so changes by the caller affect what the adapter shows.
     */
    public ArrayList<FileData3> getFiles() {
        return files;
    }

    /**
     * Gathers the checked entries for deletion: an entry's own permission wins when it has one,
     * otherwise the folder-wide permission passed in decides. The first checked entry that may not
     * be deleted shows the no-permission dialog and the method returns without calling the
     * callback, so the callback receives a list only when every checked entry passed.
     */
    public void collectSelectedForDelete(FilePermission permission, ListResultCallback callback) {
        synchronized (dataLock) {
            ArrayList<FileData3> list = new ArrayList<FileData3>();
            for (FileData3 file : files) {
                if (!file.isChecked()) continue;
                list.add(file);
                FilePermission privilege = file.getPermission();
                if (privilege != null) {
                    if (privilege.canDelete()) {
                        continue;
                    } else {
                        AppDialogs.showNoPermission(context.getString(R.string.delete));
                        return;
                    }
                } else {
                    if (permission.canDelete()) {
                        continue;
                    }else {
                        AppDialogs.showNoPermission(context.getString(R.string.delete));
                        return;
                    }
                }
            }

            // Reached only when no checked entry failed; an empty selection yields an empty list.
            callback.onResult(list);
        }
    }

    /**
     * Same pattern as collectSelectedForDelete, but a move needs delete rights and a copy needs
     * download rights. A move is refused with a toast, before the delete check, when the entry's
     * own permission names any collection type.
     */
    public void collectSelectedForMoveCopy(FilePermission permission, boolean isMove, ListResultCallback callback) {
        synchronized (dataLock) {
            ArrayList<FileData3> list = new ArrayList<FileData3>();
            for (FileData3 file : files) {
                if (!file.isChecked()) continue;
                list.add(file);
                FilePermission privilege = file.getPermission();
                if (privilege != null) {
                    if (isMove) {
                        // A non-empty collection type blocks a move even if the entry could
                        // otherwise be deleted.
                        if (!TextUtils.isEmpty(privilege.getCollectionType())) {
                            ToastUtils.show(R.string.tip_collection_folder_can_not_move);
                            return;
                        } else if (privilege.canDelete()) {
                            continue;
                        } else {
                            AppDialogs.showNoPermission(context.getString(R.string.move));
                            return;
                        }
                    } else if (privilege.canDownload()) {
                        continue;
                    } else {
                        AppDialogs.showNoPermission(context.getString(R.string.copy));
                        return;
                    }
                } else {
                    if (isMove) {
                        if (permission.canDelete()) {
                            continue;
                        }else {
                            AppDialogs.showNoPermission(context.getString(R.string.move));
                            return;
                        }
                    } else {
                        if (permission.canDownload()) {
                            continue;
                        }else {
                            AppDialogs.showNoPermission(context.getString(R.string.copy));
                            return;
                        }
                    }
                }

            }
            // Only reached after every checked entry passed its check.
            callback.onResult(list);
        }
    }

    /**
     * Picks checked files that still need caching: folders, unchecked entries and files already
     * cached (matched by hash, size and name) are skipped before any permission check. Each
     * remaining file needs download rights from its own permission or, lacking one, from the
     * folder permission; the first failure shows a dialog and returns without invoking the
     * callback.
     */
    public void collectSelectedForCache(FilePermission permission, ListResultCallback callback) {
        ArrayList<FileData3> list = new ArrayList<FileData3>();
        synchronized (dataLock) {
            for (FileData3 file : files) {
                if (file.getType() == FILE_TYPE_FOLDER || !file.isChecked()
                        || CloudHelper.isFileCached(file.getFilehash(), file.getFilesize(), file.getFilename())) continue;
                list.add(file);
                FilePermission privilege = file.getPermission();
                if (privilege != null) {
                    if (privilege.canDownload()) {
                        continue;
                    } else {
                        AppDialogs.showNoPermission(context.getString(R.string.cache));
                        return;
                    }
                } else {
                    if (permission.canDownload()) {
                        continue;
                    } else {
                        AppDialogs.showNoPermission(context.getString(R.string.cache));
                        return;
                    }
                }
            }
            callback.onResult(list);
        }
    }

    /**
     * Replaces the list and sorts it in place with the current mode; the caller's list object is
     * reordered and kept, not copied.
     */
    public void setFiles(ArrayList<FileData3> files_) {
        synchronized (dataLock) {
            files = files_;
            sortFiles(sortMode);
        }
    }

    /**
     * Dropping the list makes getCount return zero so the ListView empties on the refresh.
     */
    public void clearFiles() {
        synchronized (dataLock) {
            files = null;
            notifyDataSetChanged();
        }
    }

    /**
     * One of SORT_NAME, SORT_DATE or SORT_SIZE; other values leave the order unchanged apart from
     * moving the return row back to the top.
     */
    private int sortMode;

    /**
     * Sorting also persists the mode through sortFiles, and the refresh makes the new order
     * visible.
     */
    public void setSortMode(int sortMode) {
        this.sortMode = sortMode;
        sortFiles(sortMode);

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return files != null ? files.size() : 0;
    }

    /**
     * An out-of-range position is logged and yields null instead of throwing, as does a cleared
     * list.
     */
    @Override
    public Object getItem(int position) {
        if (files != null) {
            try {
                return files.get(position);
            } catch (IndexOutOfBoundsException e) {
                Logger.error("FileListAdapter", e.getMessage());
            }
        }
        return null;
    }

    /**
     * Unchecks every entry, including the return row, without refreshing the list; call
     * notifyDataSetChanged to redraw the check icons.
     */
    public void clearSelection() {
        synchronized (dataLock) {
            if (files != null) {
                for (FileData3 item : files) {
                    item.setChecked(false);
                }
            }
        }
    }

    /**
     * Ids are plain positions, so they change whenever the list is re-sorted.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses or inflates the layout for the row type, caches its child views in a ViewHolder, then
     * binds the entry at position i. Every clickable child gets the position as its tag so onClick
     * and the dropdown handler can find the entry later.
     */
    @Override
    public View getView(final int i, View convertView, ViewGroup parent) {
        ViewHolder holder;

        int type = getItemViewType(i);

        // A recycled view whose root id does not match the type's layout is discarded and a fresh
        // one inflated.
        convertView = validateItemView(convertView, type);

        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
                case TYPE_NORMAL:
                    convertView = inflater.inflate(R.layout.file_item_normal, null);

                    holder.dropdownBtn = (Button) convertView.findViewById(R.id.file_item_dropdown_btn);
                    holder.itemLayout = convertView.findViewById(R.id.file_item_rl);

                    holder.animationLayout = (AnimationFrameLayout) convertView.findViewById(R.id.animation_frame_layout);

                    holder.shareBtn = convertView.findViewById(R.id.file_item_drop_down_control_share);
                    holder.remarkBtn = convertView.findViewById(R.id.file_item_drop_down_control_remark);
                    holder.collectBtn = convertView.findViewById(R.id.file_item_drop_down_control_collect);
                    holder.moreBtn = convertView.findViewById(R.id.file_item_drop_down_control_more);
                    holder.lockIcon = (ImageView)convertView.findViewById(R.id.file_item_lock);
                    holder.lastMemberName = (TextView) convertView.findViewById(R.id.file_item_lastmembername);
                    holder.dateline = (TextView) convertView.findViewById(R.id.file_item_dateline);
                    holder.size = (TextView) convertView.findViewById(R.id.file_item_size);
                    holder.footOffset = convertView.findViewById(R.id.file_item_foot_offset_view);
                    // Both the frame layout and the row's buttons report to this adapter, so
                    // onClick must accept views from any of these ids.
                    holder.animationLayout.setListener(this);
                    holder.itemLayout.setOnClickListener(FileListAdapter2.this);
                    holder.shareBtn.setOnClickListener(FileListAdapter2.this);
                    holder.collectBtn.setOnClickListener(FileListAdapter2.this);
                    holder.remarkBtn.setOnClickListener(FileListAdapter2.this);
                    holder.moreBtn.setOnClickListener(FileListAdapter2.this);

                    // Captured per inflated row so the dropdown toggles this row's own animation
                    // frame, with the current position read from the button's tag at click time.
                    final AnimationFrameLayout animationLayout = holder.animationLayout;
                    holder.dropdownBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int position = (Integer) view.getTag();
                            toggleItem(animationLayout, position);
                        }
                    });
                    break;

                case TYPE_RETURN:
                    convertView = inflater.inflate(R.layout.file_item_header, null);
                    holder.returnView = convertView.findViewById(R.id.file_list_return);
                    holder.returnText = convertView.findViewById(R.id.file_list_return_text);
                    holder.returnView.setOnClickListener(this);
                    break;

                case TYPE_CHECK:
                    convertView = inflater.inflate(R.layout.file_item_check, null);
                    holder.checkIcon = (ImageView) convertView.findViewById(R.id.file_item_check);
                    holder.itemLayout = convertView.findViewById(R.id.file_item_rl);
                    holder.lockIcon = (ImageView) convertView.findViewById(R.id.file_item_lock);
                    holder.lastMemberName = (TextView) convertView.findViewById(R.id.file_item_lastmembername);
                    holder.dateline = (TextView) convertView.findViewById(R.id.file_item_dateline);
                    holder.size = (TextView) convertView.findViewById(R.id.file_item_size);
                    holder.itemLayout.setOnClickListener(FileListAdapter2.this);
                    break;

                case TYPE_UPLOAD:
                    convertView = inflater.inflate(R.layout.file_item_upload, null);

                    holder.lockIcon = (ImageView)convertView.findViewById(R.id.file_item_lock);

                    holder.itemLayout = convertView.findViewById(R.id.file_item_rl);
                    holder.cancelBtn = (ImageView) convertView.findViewById(R.id.file_item_uploading_cancel_imgbtn);
                    holder.reuploadBtn = (ImageView) convertView.findViewById(R.id.file_item_uploading_reupload_imgbtn);
                    holder.progressBar = (ProgressBar) convertView.findViewById(R.id.file_item_uploading_progress_pb);
                    holder.stateText = (TextView) convertView.findViewById(R.id.file_item_uploading_state_tv);
                    holder.cancelBtn.setOnClickListener(this);
                    holder.reuploadBtn.setOnClickListener(this);
                    holder.stateText.setOnClickListener(this);
                    holder.footOffset = convertView.findViewById(R.id.file_item_foot_offset_view);

                    // The animator learns which children of this row show progress, state and the
                    // reupload button so it can animate them on start and stop.
                    itemAnimator.register(holder.itemLayout, R.id.file_item_uploading_progress_pb,
                            R.id.file_item_uploading_state_tv, R.id.file_item_uploading_reupload_imgbtn);
                    break;

                case TYPE_CACHING:
                    convertView = inflater.inflate(R.layout.file_item_cache, null);
                    holder.lockIcon = (ImageView)convertView.findViewById(R.id.file_item_lock);
                    holder.itemLayout = convertView.findViewById(R.id.file_item_rl);
                    holder.progressBar = (ProgressBar) convertView.findViewById(R.id.file_item_cache_progress_pb);
                    holder.stateText = (TextView) convertView.findViewById(R.id.file_item_cache_state_tv);
                    holder.cancelBtn = (ImageView) convertView.findViewById(R.id.file_item_cache_cancel_imgbtn);
                    holder.cancelBtn.setOnClickListener(this);
                    holder.footOffset = convertView.findViewById(R.id.file_item_foot_offset_view);
                    // Caching rows have no reupload button, so that id is passed as 0.
                    itemAnimator.register(holder.itemLayout, R.id.file_item_cache_progress_pb,
                            R.id.file_item_cache_state_tv, 0);
                    break;

                case TYPE_SEARCH:
                    convertView = inflater.inflate(R.layout.search_file_item, null);

                    holder.lastMemberName = (TextView) convertView.findViewById(R.id.file_item_lastmembername);
                    holder.dateline = (TextView) convertView.findViewById(R.id.file_item_dateline);
                    holder.size = (TextView) convertView.findViewById(R.id.file_item_size);
                    // Search rows set no click listeners and have no lock icon, so later steps
                    // skip the lock logic for this type.
                    break;
            }

            // Icon, name and divider are looked up by shared ids in every layout; name is
            // null-checked because a layout may lack it.
            holder.icon = (ImageView) convertView.findViewById(R.id.file_item_pic);
            holder.name = (TextView) convertView.findViewById(R.id.file_item_name);
            if (holder.name != null) {
                // Full names may wrap to four lines; otherwise each name is kept to one line.
                holder.name.setMaxLines(showFullName ? 4 : 1);
            }
            holder.divider = convertView.findViewById(R.id.item_divider);


            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The entry is fetched for every type, including the return row, so the list must hold an
        // entry at i.
        FileData3 file = files.get(i);
        int size = files.size();
        switch (type) {
            case TYPE_NORMAL:
                holder.dropdownBtn.setTag(i);
                holder.itemLayout.setTag(i);
                holder.remarkBtn.setTag(i);
                holder.shareBtn.setTag(i);
                holder.collectBtn.setTag(i);
                holder.moreBtn.setTag(i);
                holder.animationLayout.setTag(i);

                // The row's own layouts take the clicks, not the list item itself.
                convertView.setClickable(false);
                if (highlightName != null && highlightName.equals(file.getFullpath())) {
                    if (highlightSticky) {
                        holder.itemLayout.setBackgroundResource(
                                R.drawable.sticky_item_selector);
                    } else {
                        highlightItem(holder.itemLayout);
                    }

                    // Cleared so the highlight appears on one bind only; later scrolling shows the
                    // row normally.
                    highlightName = null;
                } else {
                    holder.itemLayout.setBackgroundResource(R.drawable.listview_selector);
                }


                // Decrementing size compares i to the last index: with 5 entries, i of 4 matches,
                // so the last row hides its divider and shows the foot offset spacer.
                if (--size == i) {
                    holder.divider.setVisibility(View.INVISIBLE);
                    holder.footOffset.setVisibility(View.VISIBLE);
                } else {
                    holder.divider.setVisibility(View.VISIBLE);
                    holder.footOffset.setVisibility(View.GONE);
                }

                // Locally cached files are drawn in blue with the cache dropdown background; the
                // cache check uses hash, size and name.
                if (CloudHelper.isFileCached(file.getFilehash(), file.getFilesize(), file.getFilename())) {
                    holder.name.setTextColor(context.getResources().getColor(R.color.standard_text_blue_color));
                    holder.lastMemberName.setTextColor(context.getResources().getColor(R.color.standard_text_blue_color));
                    holder.size.setTextColor(context.getResources().getColor(R.color.standard_text_blue_color));
                    holder.dateline.setTextColor(context.getResources().getColor(R.color.standard_text_blue_color));
                    holder.dropdownBtn.setBackgroundResource(R.drawable.yk_dropdown_btn_cache_selector);
                } else {
                    holder.name.setTextColor(context.getResources().getColor(R.color.color_2));
                    holder.lastMemberName.setTextColor(context.getResources().getColor(R.color.color_9));
                    holder.size.setTextColor(context.getResources().getColor(R.color.color_9));
                    holder.dateline.setTextColor(context.getResources().getColor(R.color.color_9));
                    holder.dropdownBtn.setBackgroundResource(R.drawable.dropdown_btn_selector);
                }

                break;

            case TYPE_RETURN:
                convertView.setClickable(false);
                holder.returnView.setTag(i);
                // In selection mode the return text is disabled.
                holder.returnText.setEnabled(!returnDisabled);
                break;

            case TYPE_CHECK:
                holder.itemLayout.setTag(i);
                // Starts from the unchecked image so a recycled row never keeps a previous entry's
                // checked state.
                holder.checkIcon.setImageResource(R.drawable.checkbox_normal);

                // Files in an upload state cannot be selected, so their check icon is hidden.
                if (file.getState() == DownloadContract.TransferState.UPLOADING.ordinal()
                        || file.getState() == DownloadContract.TransferState.ADDED_UPLOAD_QUEUE.ordinal()
                        || file.getState() == DownloadContract.TransferState.UPLOAD_CANCELING.ordinal()) {
                    holder.checkIcon.setVisibility(View.INVISIBLE);
                } else if (file.isChecked()) {
                    holder.checkIcon.setImageResource(R.drawable.checkbox_checked);
                } else {
                    holder.checkIcon.setImageResource(R.drawable.checkbox_normal);
                }

                holder.dateline.setText(DateUtil.formatDate(file.getLastDateline() * 1000L, "yyyy-MM-dd HH:mm", context));
                holder.lastMemberName.setText(file.getLastMemberName());
                // Folders show no size; files get the formatted size followed by a comma that
                // separates it from the date text.
                holder.size.setText(file.getType() == FILE_TYPE_FOLDER ? "" : DateUtil.formatSize(context, file.getFilesize())+",");
                break;

            case TYPE_UPLOAD:
                holder.itemLayout.setTag(i);
                holder.cancelBtn.setTag(i);
                holder.reuploadBtn.setTag(i);
                holder.stateText.setTag(i);

                convertView.setClickable(false);
                // The progress bar is tagged with the file's mount, path, hash and upload task
                // type so progress updates can be matched to this row.
                final IndexedTask taskTag = new IndexedTask(file.getMountId(), file.getFullpath(), file.getFilehash(), Task.TaskType.UPLOAD_FILE_LIST);
                holder.progressBar.setTag(taskTag);

                // Uploading or queued files show progress and a cancel button and start the row
                // animation; the disabled layout keeps the row from being opened while
                // transferring.
                if ((file.getState() == DownloadContract.TransferState.UPLOADING.ordinal()
                        || file.getState() == DownloadContract.TransferState.ADDED_UPLOAD_QUEUE.ordinal())
                        && file.getType() != FILE_TYPE_FOLDER) {
                    holder.itemLayout.setEnabled(false);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.cancelBtn.setVisibility(View.VISIBLE);
                    holder.reuploadBtn.setVisibility(View.GONE);
                    holder.stateText.setVisibility(View.GONE);

                    itemAnimator.start(holder.itemLayout);
                } else if (file.getState() == DownloadContract.TransferState.UPLOAD_CANCELING.ordinal()
                        && file.getType() != FILE_TYPE_FOLDER) {
                    holder.itemLayout.setEnabled(false);

                    itemAnimator.stop(holder.itemLayout);

                    holder.progressBar.setVisibility(View.GONE);
                    holder.cancelBtn.setVisibility(View.GONE);
                    holder.reuploadBtn.setVisibility(View.GONE);
                    holder.stateText.setVisibility(View.VISIBLE);
                    holder.stateText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    holder.stateText.setText(R.string.tip_is_canceling);
                } else if (file.getState() == DownloadContract.TransferState.UPLOADING_ERROR.ordinal()) {
                    holder.itemLayout.setEnabled(false);

                    itemAnimator.stop(holder.itemLayout);

                    holder.progressBar.setVisibility(View.GONE);
                    holder.cancelBtn.setVisibility(View.VISIBLE);
                    holder.reuploadBtn.setVisibility(View.VISIBLE);
                    holder.stateText.setVisibility(View.GONE);

                    holder.stateText.setVisibility(View.VISIBLE);
                    holder.stateText.setText(R.string.upload_failed);
                    holder.stateText.setCompoundDrawablesWithIntrinsicBounds(null, null, GKApplication.getInstance().getResources().getDrawable(R.drawable.signup_error), null);
                }

                // Same last-row test as for normal rows.
                if (--size == i) {
                    holder.divider.setVisibility(View.INVISIBLE);
                    holder.footOffset.setVisibility(View.VISIBLE);
                } else {
                    holder.divider.setVisibility(View.VISIBLE);
                    holder.footOffset.setVisibility(View.GONE);
                }

                break;

            case TYPE_CACHING:
                holder.itemLayout.setTag(i);
                holder.cancelBtn.setTag(i);

                convertView.setClickable(false);


                // Tagged with the cache task type so caching progress updates find this row;
                // caching rows always show progress and cancel.
                final IndexedTask task = new IndexedTask(file.getMountId(), file.getFullpath(), file.getFilehash(), Task.TaskType.CACHE_FILE_LIST);
                holder.progressBar.setTag(task);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.stateText.setVisibility(View.GONE);
                holder.cancelBtn.setVisibility(View.VISIBLE);

                Logger.debug("caching:" + file.getFilename());

                itemAnimator.start(holder.itemLayout);


                if (--size == i) {
                    holder.divider.setVisibility(View.INVISIBLE);
                    holder.footOffset.setVisibility(View.VISIBLE);
                } else {
                    holder.divider.setVisibility(View.VISIBLE);
                    holder.footOffset.setVisibility(View.GONE);
                }

                break;

        }

        // Rows that show no transfer stop their animation so a recycled upload or caching layout
        // does not keep animating.
        if (type != TYPE_UPLOAD && type != TYPE_CACHING && type != TYPE_SEARCH) {
            itemAnimator.stop(holder.itemLayout);
        }

        // Every row except the return row gets its name and icon bound here; meta text is set for
        // search, check and normal rows.
        if (type != TYPE_RETURN) {
            if (type == TYPE_SEARCH || type == TYPE_CHECK || type == TYPE_NORMAL) {
                holder.lastMemberName.setText(file.getLastMemberName());
                holder.size.setText(file.getType() == FILE_TYPE_FOLDER ? ""
                        : DateUtil.formatSize(context, file.getFilesize())+",");
                holder.dateline.setText(DateUtil.formatDate(file.getLastDateline() * 1000L, "yyyy-MM-dd HH:mm", context));
            }

            if (type != TYPE_SEARCH) {
                if (file.getType() == FILE_TYPE_FOLDER) {
                    holder.lockIcon.setVisibility(View.GONE);
                } else {
                    // A lock state above 0 shows the lock icon; state 1 uses the locked-by-other
                    // image and any other positive value the locked-by-me image.
                    holder.lockIcon.setVisibility(file.getLockState() > 0 ? View.VISIBLE : View.GONE);
                    holder.lockIcon.setImageResource(file.getLockState() == 1 ? R.drawable.ic_lock_by_other : R.drawable.ic_lock_by_me);
                }
            }

            // The name passes through getHighlightedText, which receives the file name and an
            // empty string.
            holder.name.setText(getHighlightedText(context, file.getFilename(), ""));

            // Clears any background a recycled icon may carry before a new image is set.
            holder.icon.setBackgroundDrawable(null);

            // Folders take their icon from the collection type of their own permission: "private"
            // and "public" get their own images, anything else and folders without a permission
            // get the plain folder icon.
            if (file.getType() == FILE_TYPE_FOLDER) {
                FilePermission privilege = file.getPermission();
                if (privilege != null) {
                    if (privilege.getCollectionType().equals("private")) {
                        holder.icon.setImageResource(R.drawable.yk_ic_collection_folder);
                    } else if (privilege.getCollectionType().equals("public")) {
                        holder.icon.setImageResource(R.drawable.yk_ic_public_folder);
                    } else {
                        holder.icon.setImageResource(R.drawable.yk_ic_dir);
                    }
                } else {
                    holder.icon.setImageResource(R.drawable.yk_ic_dir);
                }

            }else {
                // The type icon is set first and stays visible until a thumbnail loads or when
                // preview is off.
                holder.icon.setImageResource(file.getIconRes(context));
                if (FileTypeUtils.hasThumbnail(file.getFilename())) {

                    // The tag marks the extension for the image loader: 2 for ai, 1 for psd, 0 for
                    // other thumbnail types.
                    if (FileTypeUtils.getExtension(file.getFilename()).equals("ai")) {
                        holder.icon.setTag(2);
                    } else if (FileTypeUtils.getExtension(file.getFilename()).equals("psd")) {
                        holder.icon.setTag(1);
                    } else {
                        holder.icon.setTag(0);
                    }

                    // Thumbnails are fetched only when preview is enabled in settings and the
                    // device is not on a mobile network.
                    if (AppSettings.isPreviewEnabled(context) && !DateUtil.isMobileNetwork(context)) {
                    String previewUrl = file.getThumbnail();
                    // Files still uploading, queued or failed load from
                    // AppSettings.getThumbnailPath for their hash instead of the entry's thumbnail
                    // value.
                    if (file.getState() == DownloadContract.TransferState.UPLOADING.ordinal()
                            || file.getState() == DownloadContract.TransferState.ADDED_UPLOAD_QUEUE.ordinal()
                            || file.getState() == DownloadContract.TransferState.UPLOADING_ERROR.ordinal()) {
                        previewUrl = AppSettings.getThumbnailPath(file.getFilehash());
                    }
                    imageLoader.loadImage(previewUrl, holder.icon, false);
                    }
                }
            }
        }

        // The bound view is returned through the base adapter's getView.
        return super.getView(i, convertView, parent);
    }

    /**
     * Returns null when the recycled view's root id does not belong to the layout for the type,
     * which makes getView inflate a new row. Check and search rows are passed through without a
     * check.
     */
    private View validateItemView(View convertView, int type) {
        if (convertView == null) {
            return null;
        }
        switch (type) {
            case TYPE_NORMAL:
                if (convertView.getId() != R.id.file_item_view_normal) {
                    Logger.debug("check item error normal");
                    convertView = null;
                }
                break;

            case TYPE_RETURN:
                if (convertView.getId() != R.id.file_item_view_header) {
                    Logger.debug("check item error header");
                    convertView = null;
                }
                break;

            case TYPE_UPLOAD:
                if (convertView.getId() != R.id.file_item_view_upload) {
                    Logger.debug("check item error upload");
                    convertView = null;
                }
                break;

            case TYPE_CACHING:
                if (convertView.getId() != R.id.file_item_view_cache) {
                    Logger.debug("check item error normal");
                    convertView = null;
                }
                break;
        }
        return convertView;
    }

    /**
     * Receives clicks on normal, return and check rows and on the dropdown action buttons, with
     * the position taken from the clicked view's tag.
     */
    public interface ItemActionListener {
        void onItemAction(FileListAdapter2 adapter, View view, int position);
    }


    /**
     * Every view reaching here carries its row position as a tag set in getView. Upload cancel,
     * reupload, upload state text and cache cancel are handled here; all other clicks go to
     * itemListener.
     */
    @Override
    public void onClick(View view) {
        if (itemListener != null) {
            final int position = (Integer) view.getTag();
            if (view.getId() == R.id.file_item_uploading_cancel_imgbtn) {
                final FileData3 file = files.get(position);
                // The database cancel and refresh happen at once; the server lookup that follows
                // decides whether the file is already synced, gone, or must be uploaded again.
                FileDatabaseManager.getInstance().cancelUpload(file);
                notifyDataSetChanged();
                CloudApi.getInstance().fetchFileInfoAsync(file.getFullpath(), file.getMountId(), "", new HttpEngine.ResponseCallback() {
                    @Override
                    public void onResponse(int tag, Object result, int status) {
                        boolean isHandled = false;
                        // A status of 1 shows the network-unavailable dialog and falls through to
                        // restart the upload.
                        if (status == 1) {
                            AppDialogs.showNetworkUnavailable();
                        } else if (result != null) {
                            // A 200 code means the file exists on the server, so it is marked
                            // synced in the database and in memory and its upload record is
                            // removed.
                            if (((FileData3)result).getCode() == 200) {
                                FileDatabaseManager.getInstance().setFileStatus(file, DownloadContract.TransferState.SYNCED);
                                file.setState(DownloadContract.TransferState.SYNCED.ordinal());
                                DownloadManager.getInstance().deleteUploadRecord(AppUtils.getAccountId(), file.getFullpath(), file.getMountId());
                                notifyDataSetChanged();
                                isHandled = true;
                            } else if(((FileData3)result).getErrorCode() == 40402) {
                                try {
                                    FileDatabaseManager.getInstance().deleteFile2(file);
                                    if (files.size() > 0 && position < files.size() && file.getFullpath().equals(files.get(position).getFullpath())) {
                                        files.remove(position);
                                    }
                                    // If only the return row remains, it is removed too, leaving
                                    // an empty list.
                                    if(files.size() > 0 && files.get(0).isReturnItem() && files.size() == 1){
                                        files.remove(0);
                                    }

                                    DownloadManager.getInstance().deleteUploadRecord(AppUtils.getAccountId(), file.getFullpath(), file.getMountId());
                                    notifyDataSetChanged();
                                    isHandled = true;
                                } catch (Exception e) {
                                    Logger.error(FileListAdapter2.class.getSimpleName(),e.getMessage());
                                    isHandled = true;
                                }
                            } else {
                                ToastUtils.showMessage(((FileData3) result).getErrorMsg());
                            }
                        } else {
                            ToastUtils.show(R.string.tip_connect_server_failed);
                        }

                        // Any case not handled above, including network errors, unknown error
                        // codes and a null result, restarts the upload so the cancel does not
                        // leave the file stranded.
                        if (!isHandled) {
                            FileDatabaseManager.getInstance().startUpload(file);
                            notifyDataSetChanged();
                        }

                    }
                });
            } else if(view.getId() == R.id.file_item_uploading_reupload_imgbtn){
                final FileData3 file = files.get(position);
                // The in-memory state is set to uploading so the refresh immediately shows the
                // progress layout instead of the failure layout.
                FileDatabaseManager.getInstance().startUpload(file);
                file.setState(DownloadContract.TransferState.UPLOADING.ordinal());
                notifyDataSetChanged();
            } else if(view.getId() == R.id.file_item_uploading_state_tv){
                FileData3 file = files.get(position);
                // The upload record is looked up by account, path, mount and hash; nothing is
                // shown when no record is found.
                Cursor lc = DownloadManager.getInstance().queryUploadRecord(AppUtils.getAccountId(),file.getFullpath(),file.getMountId(),file.getFilehash());
                if(lc!=null && lc.getCount() > 0 && lc.moveToFirst()){
                    // column 22 holds the upload error message
                    String error = lc.getString(22);
                    if(!TextUtils.isEmpty(error)){
                        ToastUtils.showMessage(error);
                    }else{
                        ToastUtils.show(R.string.tip_connect_server_failed);
                    }
                }

            } else if(view.getId() == R.id.file_item_cache_cancel_imgbtn){
                FileData3 file = files.get(position);
                // The local path is computed before the status change so the partly cached file
                // can be deleted after the database is updated.
                final String cacheFilePath = CloudHelper.getLocalPath(file.getFilehash(), file.getFilename());
                FileDatabaseManager.getInstance().setFileStatus(file, DownloadContract.TransferState.SYNCED);
                boolean canWrite = FileTypeUtils.isEditable(file.getFilename());
                // Editable files get cache type 2; other files get the first entry of
                // PermissionTable.levels.
                DownloadManager.getInstance().updateCacheType(context, file.getFullpath(), canWrite ? 2 : PermissionTable.levels.get(0));
                DateUtil.deleteFile(cacheFilePath);
                notifyDataSetChanged();
            }else {
                itemListener.onItemAction(this, view, position);
            }
        }
    }

    /**
     * Holds the child views of one inflated row so binds avoid repeated findViewById; fields
     * unused by a row type stay null.
     */
    private static class ViewHolder {
        private ImageView checkIcon;
        private ImageView icon;
        private TextView name;
        private TextView dateline;
        private TextView size;
        private Button dropdownBtn;
        private View divider;
        private AnimationFrameLayout animationLayout;
        private View returnView;
        private View returnText;
        private View itemLayout;
        private View collectBtn;
        private View shareBtn;
        private View remarkBtn;
        private View moreBtn;
        private View footOffset;
        private ImageView lockIcon;
        private TextView lastMemberName;
        private ProgressBar progressBar;
        private ImageView cancelBtn;
        private ImageView reuploadBtn;
        private TextView stateText;
    }

    /**
     * The six row types, 0 to 5, matching getViewTypeCount.
     */
    private static final int TYPE_NORMAL = 0;
    private static final int TYPE_UPLOAD = 1;
    private static final int TYPE_RETURN = 2;
    private static final int TYPE_CHECK = 3;
    private static final int TYPE_SEARCH = 4;
    private static final int TYPE_CACHING = 5;

    /**
     * Entry type value of folders; the comparators order by this type value.
     */
    private static final int FILE_TYPE_FOLDER = 1;

    private static final int SORT_NAME = 0;
    private static final int SORT_DATE = 1;
    private static final int SORT_SIZE = 2;

    /**
     * A non-empty inherited keyword makes every row a search row. Otherwise the checks go in
     * order: return row, then non-folder files in an upload state, then non-folder files caching,
     * then check rows in selection mode, and normal rows last. Upload and caching rows win over
     * selection mode, so transfers stay visible while selecting.
     */
    @Override
    public int getItemViewType(int position) {
        int type = TYPE_SEARCH;

        if (TextUtils.isEmpty(keyword)) {
            final FileData3 file = files.get(position);
            if (file.isReturnItem()) {
                type = TYPE_RETURN;
            } else if ((file.getState() == DownloadContract.TransferState.UPLOADING.ordinal()
                    || file.getState() == DownloadContract.TransferState.ADDED_UPLOAD_QUEUE.ordinal()
                    || file.getState() == DownloadContract.TransferState.UPLOADING_ERROR.ordinal()
                    || file.getState() == DownloadContract.TransferState.UPLOAD_CANCELING.ordinal())
                    && file.getType() != FILE_TYPE_FOLDER) {
                type = TYPE_UPLOAD;
            } else if (file.getState() == DownloadContract.TransferState.CACHING.ordinal()
                    && file.getType() != FILE_TYPE_FOLDER) {
                type = TYPE_CACHING;
            } else if (returnDisabled) {
                type = TYPE_CHECK;
            } else {
                type = TYPE_NORMAL;
            }
        }

        return type;
    }

    /**
     * Must cover every TYPE_ constant so the ListView keeps a recycle pool per layout.
     */
    @Override
    public int getViewTypeCount() {
        return 6;
    }

    /**
     * Persists the mode, takes a leading return row out, sorts the rest in place, then puts a
     * newly created return row back at index 0. Only index 0 is checked for a return row.
     */
    private void sortFiles(int sortMode) {
        synchronized (dataLock) {
            AppSettings.saveSortMode(context, sortMode);

            if (files != null && files.size() > 0) {
                boolean needAdd = false;
                if (files.get(0).isReturnItem()) {
                    files.remove(0);
                    needAdd = true;
                }

                switch (sortMode) {
                    case SORT_NAME:
                        FileListAdapter2.NameComparator nameComparator = new FileListAdapter2.NameComparator();
                        Collections.sort(files, nameComparator);
                        break;
                    case SORT_DATE:
                        FileListAdapter2.DateComparator dateComparator = new FileListAdapter2.DateComparator();
                        Collections.sort(files, dateComparator);
                        break;
                    case SORT_SIZE:
                        FileListAdapter2.SizeComparator sizeComparator = new FileListAdapter2.SizeComparator();
                        Collections.sort(files, sizeComparator);
                        break;
                }
                if (needAdd) {
                    files.add(0, FileData3.createReturnItem());
                }
            }
        }
    }

    /**
     * Higher type values sort first. Within one type, two pinned entries are ordered by pin order;
     * otherwise entries go by sort priority, then by sort key.
     */
    private class NameComparator implements Comparator {
        public int compare(Object object1, Object object2) {
            int ret = -1;
            final FileData3 file1 = (FileData3) object1;
            final FileData3 file2 = (FileData3) object2;
            if (file1.getType() > file2.getType()) {
                ret = -1;
            } else if (file1.getType() < file2.getType()) {
                ret = 1;
            } else {
                if (file1.isPinned() && file2.isPinned()) {
                    if (file1.getPinOrder() < file2.getPinOrder()) {
                        // ret still holds -1 here, so the lower pin order sorts first; equal pin
                        // orders fall through to the priority test.
                        return ret;
                    } else if (file1.getPinOrder() > file2.getPinOrder()) {
                        return 1;
                    }
                }

                if (file1.getSortPriority() < file2.getSortPriority()) {
                    ret = -1;
                } else if (file1.getSortPriority() > file2.getSortPriority()) {
                    ret = 1;
                } else {
                    ret = file1.getSortKey().compareTo(file2.getSortKey());
                }
            }
            return ret;
        }
    }

    /**
     * Lower type values sort first; within a type, larger files come first, then lower sort
     * priority, then sort key. For two files of 10 and 200 bytes, the 200-byte file is placed
     * first.
     */
    private class SizeComparator implements Comparator {
        public int compare(Object object1, Object object2) {
            int ret = -1;
            final FileData3 file1 = (FileData3) object1;
            final FileData3 file2 = (FileData3) object2;
            if (file1.getType() < file2.getType()) {
                ret = -1;
            } else if (file1.getType() > file2.getType()) {
                ret = 1;
            } else if (file1.getFilesize() > file2.getFilesize()) {
                ret = -1;
            } else if (file1.getFilesize() < file2.getFilesize()) {
                ret = 1;
            } else if (file1.getSortPriority() < file2.getSortPriority()) {
                ret = -1;
            } else if (file1.getSortPriority() > file2.getSortPriority()) {
                ret = 1;
            } else {
                ret = file1.getSortKey().compareTo(file2.getSortKey());
            }
            return ret;
        }
    }

    /**
     * Newest first with no grouping by type: a larger last dateline sorts earlier, then lower sort
     * priority, then sort key.
     */
    private class DateComparator implements Comparator {
        public int compare(Object object1, Object object2) {
            int ret = -1;

            final FileData3 file1 = (FileData3) object1;
            final FileData3 file2 = (FileData3) object2;
            if (file1.getLastDateline() > file2.getLastDateline()) {
                ret = -1;
            } else if (file1.getLastDateline() < file2.getLastDateline()) {
                ret = 1;
            } else if (file1.getSortPriority() < file2.getSortPriority()) {
                ret = -1;
            } else if (file1.getSortPriority() > file2.getSortPriority()) {
                ret = 1;
            } else {
                ret = file1.getSortKey().compareTo(file2.getSortKey());
            }
            return ret;
        }
    }

    /**
     * Flashes the selected color and restores the normal selector after 500 ms through the
     * handler.
     */
    private void highlightItem(final View item) {
        item.setBackgroundColor(item.getResources().getColor(R.color.list_item_selected));
        handler.postDelayed(new Runnable() {
            public void run() {
                item.setBackgroundResource(R.drawable.listview_selector);
            }
        }, 500L);
    }

    /**
     * The return row is skipped, so selecting all never checks it; the list refreshes to redraw
     * the check icons.
     */
    public void selectAll(boolean select) {
        synchronized (dataLock) {
            if (files != null) {
                for (FileData3 file : files) {
                    if (file.isReturnItem()) continue;
                    file.setChecked(select);
                }
                notifyDataSetChanged();
            }
        }
    }

    /**
     * True as soon as one checked folder is found; a cleared list gives false.
     */
    public boolean hasSelectedFolder() {
        synchronized (dataLock) {
            if (files != null) {
                for (FileData3 file : files) {
                    if (file.getType() == FILE_TYPE_FOLDER && file.isChecked()) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Counts checked entries that are not folders; folders and an empty or cleared list add
     * nothing.
     */
    public int countSelectedFiles() {
        synchronized (dataLock) {
            int count = 0;
            if (files != null) {
                for (FileData3 file : files) {
                    if (file.getType() != FILE_TYPE_FOLDER && file.isChecked()) {
                        ++count;
                    }
                }
            }
            return count;
        }
    }

    /**
     * Sums the sizes of checked non-folder entries: two checked files of 100 and 250 bytes give
     * 350, and checked folders add nothing.
     */
    public long totalSelectedSize() {
        synchronized (dataLock) {
            long size = 0;
            if (files != null) {
                for (FileData3 file : files) {
                    if (file.getType() != FILE_TYPE_FOLDER && file.isChecked()) {
                        size += file.getFilesize();
                    }
                }
            }
            return size;
        }
    }

    /**
     * Installed on the list by the constructor.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Fling and touch scrolling pause image loading and row animations only when
            // ImageUtils allows it. Going idle always resumes both.
            if (scrollState == SCROLL_STATE_FLING || scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                if (ImageUtils.canPauseOnScroll()) {
                    imageLoader.setPauseWork(true);
                    itemAnimator.setPaused(true);
                }
            } else {
                imageLoader.setPauseWork(false);
                itemAnimator.setPaused(false);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {

        }
    };
}
