/*
 * Lists EntRoleData rows with name and description so one role can be chosen. The chosen row is
 * the one whose index equals selectedPosition, and its check image is put in the selected state.
 * setSelectedPosition does not notify the list, so rows redraw only after notifyDataSetChanged.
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
import com.velvovik.cloud.data.EntRoleData;

import java.util.ArrayList;

/**
 * The roles of an enterprise to pick one from; the picked row shows a checked box.
 */
public class EntRoleAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final ArrayList<EntRoleData> roles;
    /**
     * -1 means no role is chosen; no row index can match it.
     */
    private int selectedPosition = -1;

    public EntRoleAdapter(Context context, ArrayList<EntRoleData> roles) {
        this.inflater = LayoutInflater.from(context);
        this.roles = roles;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public int getCount() {
        // A null role list counts as empty.
        return roles != null ? roles.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return roles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ent_role_item, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.ent_role_item_name_tv);
            holder.desc = (TextView) convertView.findViewById(R.id.ent_role_item_desc_tv);
            holder.check = (ImageView) convertView.findViewById(R.id.ent_role_item_check_iv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        EntRoleData role = roles.get(position);
        holder.name.setText(role.getName());
        String description = role.getDescription();
        holder.desc.setText(description);
        // An empty or null description hides its line. Visibility is set on every bind because a
        // recycled row keeps its last state.
        holder.desc.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        // The check uses the selected state, so its drawable decides what a checked row looks
        // like.
        holder.check.setSelected(position == selectedPosition);
        return convertView;
    }

    static class ViewHolder {
        TextView name;
        TextView desc;
        ImageView check;
    }
}
