/*
 * Binds local files and directories to a ListView, optionally starting with a header row at the
 * top that shows a back icon and a hint. Rows show a type icon, and for design files an image
 * loaded from the file path by the ImageFetcher. Files also show size, time and, in select mode, a
 * checkbox. Callers change the data with updateData or addFileToTop and then call refreshData,
 * because those two methods do not redraw.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.account.FileTypeUtils;
import com.velvovik.library.image.ImageFetcher;
import com.velvovik.library.util.DateUtil;

import java.util.ArrayList;

public class LocalFileAdapter extends ImageListAdapter {

    private LayoutInflater inflater;
    private ArrayList<FileData> files;
    private ImageFetcher imageLoader;
    private ListView listView;
    private Context context;
    /**
     * 0 hides checkboxes; any other value shows them on ordinary file rows.
     */
    private int selectMode;

    public LocalFileAdapter(Context context, ArrayList<FileData> files, ListView listView, ImageFetcher imageLoader) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.files = files;
        this.listView = listView;
        this.context = context;
        this.imageLoader = imageLoader;
        // Shown in a thumbnail view until the fetcher delivers the real image.
        this.imageLoader.setLoadingImage(R.drawable.ic_image);
        // Gives the parent class the list and loader so image loading is tied to this list.
        setupScrollLoading(this.listView, this.imageLoader);
    }

    /**
     * Swaps the references only; call refreshData afterwards to redraw.
     */
    public void updateData(ArrayList<FileData> files, ListView listView) {
        this.files = files;
        this.listView = listView;
    }

    public void addFileToTop(FileData file) {
        if (files == null) {
            files = new ArrayList<>();
        }
        // Header rows render as the back row and hide size, time and checkbox; inserting at index
        // 0 shifts every other position by one.
        file.setHeader(true);
        files.add(0, file);
    }

    /**
     * With no list there is nothing to redraw, so no notification is sent.
     */
    public void refreshData() {
        if (files != null) {
            notifyDataSetChanged();
        }
    }

    public void setSelectMode(int selectMode) {
        this.selectMode = selectMode;
    }

    @Override
    public int getCount() {
        return files != null ? files.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return files != null ? files.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they change when addFileToTop inserts a row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LocalFileViewHolder mHolder;
        // Child views are looked up once per inflated row and cached in the tag, so recycled rows
        // skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.localfile_item, null);
            mHolder = new LocalFileViewHolder();
            mHolder.nameView = (TextView) convertView.findViewById(R.id.file_item_name);
            mHolder.sizeView = (TextView) convertView.findViewById(R.id.file_item_size);
            mHolder.picView = (ImageView) convertView.findViewById(R.id.file_item_pic);
            mHolder.selectedView = (ImageView) convertView.findViewById(R.id.file_item_selected);
            mHolder.timeView = (TextView) convertView.findViewById(R.id.file_item_time);
            mHolder.dividerView = convertView.findViewById(R.id.item_divider);
            convertView.setTag(mHolder);
        } else {
            mHolder = (LocalFileViewHolder) convertView.getTag();
        }

        FileData file = files.get(position);
        // Header and directory rows show the name only; file rows show size and time.
        setItemVisibility(mHolder.nameView, mHolder.sizeView, mHolder.timeView, file.isHeader() || file.isDirectory() ? View.GONE : View.VISIBLE);
        mHolder.selectedView.setVisibility(file.isHeader() || file.isDirectory() ? View.GONE : View.VISIBLE);
        if (file.isHeader()) {
            mHolder.nameView.setText(R.string.tip_file_list_header);
            mHolder.nameView.setTextColor(context.getResources().getColor(R.color.color_0));
            mHolder.picView.setImageResource(R.drawable.ic_back);
        } else {
            mHolder.nameView.setText(file.getName());
            if (file.isDirectory()) {
                mHolder.picView.setImageResource(R.drawable.yk_ic_dir);
            } else {
                // The type icon is set first so the row has an image even when the file is not a
                // design file or its image has not loaded yet.
                mHolder.picView.setImageResource(FileTypeUtils.getIconResId(context, file.getName()));
                String path = file.getPath();
                if (FileTypeUtils.isDesignFile(file.getName())) {
                    imageLoader.loadImage(path, mHolder.picView, false);
                }
                mHolder.sizeView.setText(DateUtil.formatFileSize(context, file.getSize()));
                mHolder.timeView.setText(DateUtil.formatTime(file.getTime()));
                // Overrides the visibility set above: in select mode 0 even file rows hide the
                // checkbox.
                mHolder.selectedView.setVisibility(selectMode == 0 ? View.GONE : View.VISIBLE);
                if (selectMode != 0) {
                    int actionMode = selectMode;
                    mHolder.selectedView.setImageResource(
                            file.isSelected() ? (actionMode == 1 ?
                                    R.drawable.checkbox_checked : R.drawable.checkbox_checked) :
                                    R.drawable.checkbox_normal);
                }
            }
        }

        // Only the last row hides its divider; the else branch restores it because recycled views
        // keep the earlier state.
        if (position == files.size() - 1) {
            mHolder.dividerView.setVisibility(View.GONE);
        } else {
            mHolder.dividerView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    private void setItemVisibility(TextView name, TextView message, TextView time, int visibility) {
        // The name gets the bottom padding from the dimension resource only while the size and
        // time lines are visible, and none otherwise.
        name.setPadding(0, 0, 0, visibility == View.VISIBLE ? context.getResources().getDimensionPixelOffset(R.dimen.list_view_offset_for_center_in_parent) : 0);
        message.setVisibility(visibility);
        time.setVisibility(visibility);
    }

    private static class LocalFileViewHolder {
        private TextView nameView;
        private TextView sizeView;
        private TextView timeView;
        private ImageView picView;
        private ImageView selectedView;
        private View dividerView;
    }
}
