/*
 * Shows libraries as rows of icon and name. setItems holds the list, and getView recycles rows
 * through ViewHolder, filling the name through the base adapter's formatName and the icon through
 * AvatarLoader. The constructor sets the items before the keyword, and neither step refreshes the
 * view.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.MountInfo2;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.library.adapter.ListBaseAdapter;

import java.util.ArrayList;

/**
 * Libraries found by a search, with the keyword marked in their names.
 */
public class MountAdapter extends ListBaseAdapter<MountInfo2> {
    private final Context context;
    private final LayoutInflater inflater;

    public MountAdapter(ArrayList<MountInfo2> items, Context context, String keyword) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        setItems(items);
        setKeyword(keyword);
    }

    /**
     * Keeps the given list object itself, and null gives an empty list. No refresh happens here.
     */
    public void setItems(ArrayList<MountInfo2> items) {
        list = items != null ? items : new ArrayList<MountInfo2>();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public MountInfo2 getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        return position >= 0 && position < list.size() ? list.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflating against the parent without attaching it lets the row take layout
            // parameters suited to the list.
            convertView = inflater.inflate(R.layout.search_mount_item, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.search_mount_img_iv);
            holder.name = (TextView) convertView.findViewById(R.id.search_mount_name_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MountInfo2 mount = list.get(position);
        // The library's org name is the row title, formatted with an empty second argument.
        holder.name.setText(formatName(context, mount.getOrgName(), ""));
        AvatarLoader.getInstance().loadAvatar(context, mount, holder.icon);
        return convertView;
    }

    static class ViewHolder {
        ImageView icon;
        TextView name;
    }
}
