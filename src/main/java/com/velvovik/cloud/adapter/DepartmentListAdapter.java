package com.velvovik.cloud.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.PermissionTable;
import com.velvovik.cloud.R;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.library.util.DateUtil;

import java.util.ArrayList;

/**
 * Lists departments. The description line depends on the view mode fixed at construction.
 */
public class DepartmentListAdapter extends ListBaseAdapter {
    private LayoutInflater inflater;

    private SparseArray<String> idNames;
    private int viewMode;
    private Context context;

    public DepartmentListAdapter(Context context, ArrayList<GroupData> members, SparseArray<String> idNames, int viewMode) {
        this.inflater = LayoutInflater.from(context);
        this.list = members;
        this.idNames = idNames;
        this.viewMode = viewMode;
        this.context=context;
    }

    public void updateData(ArrayList<GroupData> groupDataArrayList, SparseArray<String> idNames) {
        super.setList(groupDataArrayList);
        this.idNames = idNames;
    }

    @Override
    public int getCount() {
        // A null list shows as empty.
        return null == list ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {

        return list.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DepartmentListHolder holder;
        // Rows are recycled and the holder travels in the view's tag, so every field below is
        // bound again on each call.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.yk_department_list_item, null);
            holder = new DepartmentListHolder();
            holder.avatarView = (ImageView) convertView.findViewById(R.id.yk_department_list_avatar_iv);
            holder.nameView = (TextView) convertView.findViewById(R.id.yk_department_list_name_tv);
            holder.descView = (TextView) convertView.findViewById(R.id.yk_department_list_desc_tv);
            convertView.setTag(holder);
        } else {
            holder = (DepartmentListHolder) convertView.getTag();
        }

        GroupData data = list.get(position);
        com.d.b.t.a(context).a(R.drawable.department_head_icon).a(holder.avatarView);
        holder.nameView.setText(formatName(context,data.getName(),data.getInitials()));

        // Mode 0 shows the name mapped from the item's level, mode 1 the joined permission labels
        // and mode 2 the formatted count. Any other mode leaves the description as inflated.
        if (viewMode == 0) {
            // SparseArray.get returns null for a level with no entry, which leaves the description
            // empty.
            holder.descView.setText(idNames.get(data.getLevel()));

        } else if (viewMode == 1) {
            holder.descView.setText(this.joinNames(data.getPermissions()));
        } else if (viewMode == 2) {
            holder.descView.setText(String.format(context.getResources().getString(R.string.yk_contact_search_group_item_desc), data.getCount()));
        }

        return convertView;
    }

    private String joinNames(ArrayList<String> permissions) {
        return DateUtil.joinLabels(context, permissions, PermissionTable.permissionLabels);
    }

    private static class DepartmentListHolder {
        ImageView avatarView;
        TextView nameView;
        TextView descView;
    }

}
