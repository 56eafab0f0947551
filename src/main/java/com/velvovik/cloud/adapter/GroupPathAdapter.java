/*
 * Shows a breadcrumb of names, one row per name, with " > " after each name except the last. The
 * last name is drawn in the selected text color. setNames swaps the list without redrawing, so
 * callers must call notifyDataSetChanged afterwards.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvovik.cloud.R;

import java.util.ArrayList;

public class GroupPathAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Path order: the last entry is the current location.
     */
    private ArrayList<String> names;

    public GroupPathAdapter(Context context, ArrayList<String> names) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.names = names;
    }

    public void setNames(ArrayList<String> names) {
        this.names = names;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PathViewHolder pathViewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.group_head_control_item, null);
            pathViewHolder = new PathViewHolder();
            pathViewHolder.nameView = (TextView) convertView.findViewById(R.id.head_control_name_tv);
            pathViewHolder.nameLayout = convertView.findViewById(R.id.head_control_name_ll);
            // The adapter itself is the click listener for every row's name layout.
            pathViewHolder.nameLayout.setOnClickListener(this);
            convertView.setTag(pathViewHolder);
        } else {
            pathViewHolder = (PathViewHolder) convertView.getTag();
        }

        String name = this.names.get(position);

        //如果是最后一项,使用选中状态的文字颜色
        if (position == this.names.size() - 1) {
            pathViewHolder.nameView.setTextColor(context.getResources().getColor(R.color.normal_text_selected));
            pathViewHolder.nameView.setText(name);
        } else {
            // For example, the names A, B, C render as "A > ", "B > " and "C", with C in the
            // selected color.
            pathViewHolder.nameView.setText(name + " > ");
        }

        return convertView;
    }

    private static class PathViewHolder {
        TextView nameView;
        View nameLayout;
    }

}
