/*
 * Lists the FileData3 items of one folder for a picker. Parent items, items of type 1 and items
 * with dir 1 count as folders, and only their inner body is clickable. Any other item is clickable
 * through the whole row, and only when selectFile is on. Both paths reach onClick, which recovers
 * the position from the clicked view's tag and passes it to OnFolderItemClickListener. The row
 * whose path equals selectedPath is drawn activated.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.FileData3;

import java.util.ArrayList;

/**
 * The folders (and, when files may be picked, the files) of one folder in the folder picker. A
 * tap on a folder or on the parent row reports the row body (folder_item_ll); a tap on a file
 * reports the row itself.
 */
public class FolderListAdapter extends BaseAdapter implements View.OnClickListener {
    private final Context context;
    private final LayoutInflater inflater;
    private final OnFolderItemClickListener listener;
    private final boolean selectFile;
    /**
     * May be null; getCount and getItem treat null as empty.
     */
    private ArrayList<FileData3> items;
    /**
     * Path of the row drawn activated; null or empty marks no row.
     */
    private String selectedPath;

    public FolderListAdapter(Context context, ArrayList<FileData3> items, OnFolderItemClickListener listener,
                             boolean selectFile) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.listener = listener;
        this.selectFile = selectFile;
    }

    public void setItems(ArrayList<FileData3> items) {
        // Unlike clearItems and selectItem, this does not notify the list.
        this.items = items;
    }

    public void clearItems() {
        // Clearing also drops the marked path, so the next list does not carry an old mark.
        items = null;
        selectedPath = null;
        notifyDataSetChanged();
    }

    /**
     * Marks the row of that path, e.g. the folder just left when going up.
     */
    public void selectItem(String path) {
        selectedPath = path;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items != null && position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.folder_list_item, parent, false);
            holder = new ViewHolder();
            holder.row = convertView;
            holder.body = convertView.findViewById(R.id.folder_item_ll);
            holder.icon = (ImageView) convertView.findViewById(R.id.folder_item_icon_iv);
            holder.name = (TextView) convertView.findViewById(R.id.folder_item_name_tv);
            holder.enter = convertView.findViewById(R.id.folder_item_enter_iv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        FileData3 file = items.get(position);
        boolean folder = file.isParentItem() || file.getItemType() == 1 || file.getDir() == 1;
        // The position is kept on the holder for row clicks, whose tag is the holder, and on the
        // body's tag for body clicks.
        holder.position = position;
        holder.body.setTag(position);
        if (folder) {
            holder.body.setOnClickListener(this);
            // Listener and clickable state are set both ways on every bind, because a recycled row
            // may have shown a folder before and a file now.
            holder.row.setOnClickListener(null);
            holder.row.setClickable(false);
        } else {
            holder.body.setOnClickListener(null);
            holder.body.setClickable(false);
            holder.row.setOnClickListener(selectFile ? this : null);
            // With selectFile off, a file row is not clickable at all, so files are shown but
            // cannot be picked.
            holder.row.setClickable(selectFile);
        }

        if (file.isParentItem()) {
            holder.icon.setImageResource(R.drawable.yk_ic_dir);
            // The parent item always shows as ".." with no enter arrow, whatever its filename.
            holder.name.setText("..");
            holder.enter.setVisibility(View.GONE);
        } else {
            holder.icon.setImageResource(folder ? R.drawable.yk_ic_dir : file.getIconResId(context));
            holder.name.setText(file.getFilename());
            holder.enter.setVisibility(folder ? View.VISIBLE : View.GONE);
        }
        // The path is compared on every bind so that a recycled row loses a mark belonging to its
        // earlier item.
        holder.row.setActivated(!TextUtils.isEmpty(selectedPath) && selectedPath.equals(file.getPath()));
        return convertView;
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }
        // The row's tag is its holder; the body's tag is the position.
        if (v.getTag() instanceof Integer) {
            listener.onFolderItemClick(this, v, (Integer) v.getTag());
        } else if (v.getTag() instanceof ViewHolder) {
            listener.onFolderItemClick(this, v, ((ViewHolder) v.getTag()).position);
        }
    }

    public interface OnFolderItemClickListener {
        void onFolderItemClick(FolderListAdapter adapter, View itemView, int position);
    }

    static class ViewHolder {
        int position;
        View row;
        View body;
        ImageView icon;
        TextView name;
        View enter;
    }
}
