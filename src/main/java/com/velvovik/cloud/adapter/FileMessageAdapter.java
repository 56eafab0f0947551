/*
 * Lists FileAttachment rows showing the name, the size with a time, and a folder or type icon. All
 * clicks land in this adapter's onClick. The drop-down arrow toggles select mode for its own row
 * and shows that row's control bar. Taps on the row, cache or save are handed to the
 * OnItemChildClickListener with the row position. selectedPosition follows its row through
 * setItems, addItem and setSelectMode, and controls appear only on the matching row while
 * selectMode is on.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.account.FileTypeUtils;
import com.velvovik.cloud.data.FileAttachment;
import com.velvovik.library.image.ImageFetcher;
import com.velvovik.library.util.DateUtil;

import java.util.ArrayList;

/**
 * The files received in a dialog. A tap on a row opens the file; the arrow of a row turns on the
 * select mode for that row, which shows its cache and save actions.
 */
public class FileMessageAdapter extends BaseAdapter implements View.OnClickListener {
    private final Context context;
    private final LayoutInflater inflater;
    private final OnItemChildClickListener listener;
    private final ImageFetcher imageFetcher;
    private final ListView listView;
    /**
     * Held as given; getMessages returns this same list, so changes made through it show in the
     * adapter.
     */
    private ArrayList<FileAttachment> items;
    private boolean selectMode;
    /**
     * Index of the row whose controls are open, or -1 for none.
     */
    private int selectedPosition = -1;

    public FileMessageAdapter(Context context, ArrayList<FileAttachment> items, OnItemChildClickListener listener,
                              ImageFetcher imageFetcher, ListView listView) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items != null ? items : new ArrayList<FileAttachment>();
        this.listener = listener;
        this.imageFetcher = imageFetcher;
        this.listView = listView;
    }

    public void setItems(ArrayList<FileAttachment> items) {
        this.items = items != null ? items : new ArrayList<FileAttachment>();
        // A new list resets the open row, since the old index no longer refers to the same file.
        selectedPosition = -1;
    }

    public void appendItems(ArrayList<FileAttachment> more) {
        // Appended rows come after the open row, so its index stays valid.
        items.addAll(more);
    }

    public void addItem(FileAttachment item) {
        // Inserting at the front shifts every row down by one, so an open row's index moves with
        // it: open row 2 becomes 3, while -1 stays -1.
        items.add(0, item);
        if (selectedPosition >= 0) {
            selectedPosition++;
        }
    }

    public ArrayList<FileAttachment> getMessages() {
        return items;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        // Turning select mode off also forgets the open row, so turning it back on shows no
        // controls until an arrow is tapped.
        if (!selectMode) {
            selectedPosition = -1;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public FileAttachment getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.receive_file_item, parent, false);
            holder = new ViewHolder();
            holder.row = convertView.findViewById(R.id.file_item_rl);
            holder.icon = (ImageView) convertView.findViewById(R.id.file_item_pic);
            holder.name = (TextView) convertView.findViewById(R.id.file_item_name);
            holder.size = (TextView) convertView.findViewById(R.id.file_item_size);
            holder.dropDown = convertView.findViewById(R.id.receive_file_item_drop_down_iv);
            holder.controls = convertView.findViewById(R.id.receive_file_item_drop_down_control_ll);
            holder.cache = convertView.findViewById(R.id.receive_file_item_drop_down_control_cache);
            holder.save = convertView.findViewById(R.id.receive_file_item_drop_down_control_save);
            holder.row.setOnClickListener(this);
            holder.dropDown.setOnClickListener(this);
            holder.cache.setOnClickListener(this);
            holder.save.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        FileAttachment item = items.get(position);
        // Every clickable child carries the current position as its tag. The tags are reset on
        // each bind because a recycled row may now sit at another position.
        holder.row.setTag(position);
        holder.dropDown.setTag(position);
        holder.cache.setTag(position);
        holder.save.setTag(position);
        holder.name.setText(item.getFilename());
        holder.size.setText(DateUtil.formatFileSize(context, item.getFilesize()) + "  "
                + DateUtil.formatFriendlyTime(item.getTimestamp(), context));
        // dir 1 gets the folder icon; any other item gets the icon FileTypeUtils picks from its
        // file name.
        holder.icon.setImageResource(item.getDir() == 1 ? R.drawable.yk_ic_dir
                : FileTypeUtils.getIconResId(context, item.getFilename()));
        holder.controls.setVisibility(selectMode && position == selectedPosition ? View.VISIBLE : View.GONE);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The tag set in getView gives the row position for any of the four clickable views.
        int position = (Integer) v.getTag();
        if (v.getId() == R.id.receive_file_item_drop_down_iv) {
            // Tapping the arrow of the open row closes it and leaves select mode; tapping another
            // row's arrow opens that row instead. For example, with row 3 open, the arrow of row 3
            // gives open false, so selectedPosition becomes -1 and selectMode false. The arrow of
            // row 5 sets selectedPosition to 5.
            boolean open = !(selectMode && selectedPosition == position);
            selectedPosition = open ? position : -1;
            selectMode = open;
            notifyDataSetChanged();
        } else if (listener != null) {
            listener.onItemChildClick(this, v, position);
        }
    }

    public interface OnItemChildClickListener {
        void onItemChildClick(FileMessageAdapter adapter, View view, int position);
    }

    static class ViewHolder {
        View row;
        ImageView icon;
        TextView name;
        TextView size;
        View dropDown;
        View controls;
        View cache;
        View save;
    }
}
