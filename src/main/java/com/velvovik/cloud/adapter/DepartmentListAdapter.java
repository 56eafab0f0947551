/*
 * Shows a list of GroupData departments that can be narrowed by a name or initials filter, with a
 * second text line chosen by viewMode. The visible rows are always the inherited list field. The
 * first filter run saves the unfiltered list in allDepartments, and each published result replaces
 * list. getDataList returns that saved copy while it exists. updateData installs new data and
 * drops the saved copy, so later filtering starts from the new list.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Filter;
import android.widget.TextView;

import com.velvovik.cloud.PermissionTable;
import com.velvovik.cloud.R;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.library.adapter.ListBaseAdapter;
import com.velvovik.library.util.DateUtil;

import java.util.ArrayList;

public class DepartmentListAdapter extends ListBaseAdapter<GroupData> {
    private LayoutInflater inflater;

    /**
     * Maps a department level to the label shown in viewMode 0; replaced by updateData.
     */
    private SparseArray<String> idNames;
    /**
     * 0 shows the level label, 1 the joined permission labels and 2 the member-count text; any
     * other value leaves descView as it was before.
     */
    private int viewMode;
    private Context context;
    /**
     * Unfiltered list saved by the first filter run; null until then and again after updateData.
     */
    private ArrayList<GroupData> allDepartments;

    public DepartmentListAdapter(Context context, ArrayList<GroupData> members, SparseArray<String> idNames, int viewMode) {
        this.inflater = LayoutInflater.from(context);
        this.list = members;
        this.idNames = idNames;
        this.viewMode = viewMode;
        this.context=context;
    }

    public void updateData(ArrayList<GroupData> groupDataArrayList, SparseArray<String> idNames) {
        super.setList(groupDataArrayList);
        // Clearing the saved copy makes the next filter run snapshot the new list instead of the
        // old departments.
        allDepartments = null;
        this.idNames = idNames;
    }

    public ArrayList<GroupData> getDataList() {
        // While a filter is applied, list holds only the matches, so the full set must come from
        // the snapshot.
        return allDepartments != null ? allDepartments : list;
    }

    /**
     * Keeps the departments whose name or initials contain the text, ignoring case; an empty text
     * shows them all again.
     */
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The snapshot is taken once, before any published result has replaced list, so it
                // holds the unfiltered data.
                if (allDepartments == null) {
                    allDepartments = list != null ? list : new ArrayList<GroupData>();
                }
                FilterResults results = new FilterResults();
                // A null or empty constraint restores the whole snapshot.
                if (constraint == null || constraint.length() == 0) {
                    results.values = allDepartments;
                    results.count = allDepartments.size();
                    return results;
                }
                // Example: constraint "Dev" becomes "dev" and matches a department named
                // "Development" or one whose initials contain "dev"; a null name or null initials
                // never match.
                String text = constraint.toString().toLowerCase();
                ArrayList<GroupData> matched = new ArrayList<>();
                for (GroupData data : allDepartments) {
                    if ((data.getName() != null && data.getName().toLowerCase().contains(text))
                            || (data.getInitials() != null && data.getInitials().toLowerCase().contains(text))) {
                        matched.add(data);
                    }
                }
                results.values = matched;
                results.count = matched.size();
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread; list now points at the snapshot itself or at the new
                // matches list until the next filter or updateData.
                list = (ArrayList<GroupData>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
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
        if (convertView == null) {
            // The three child views are cached in a holder tag, so recycled rows skip the
            // findViewById lookups.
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
        // Every row loads the same department drawable as its avatar.
        com.squareup.picasso.Picasso.with(context).load(R.drawable.department_head_icon).into(holder.avatarView);
        holder.nameView.setText(formatName(context,data.getName(),data.getInitials()));

        if (viewMode == 0) {
            // A level missing from idNames gives null, which the TextView shows as empty text.
            holder.descView.setText(idNames.get(data.getLevel()));

        } else if (viewMode == 1) {
            holder.descView.setText(this.joinNames(data.getPermissions()));
        } else if (viewMode == 2) {
            // The format string receives the department's count as its only argument.
            holder.descView.setText(String.format(context.getResources().getString(R.string.yk_contact_search_group_item_desc), data.getCount()));
        }

        return convertView;
    }

    private String joinNames(ArrayList<String> permissions) {
        // Builds one display string from the permission list using
        // PermissionTable.permissionLabels.
        return DateUtil.joinLabels(context, permissions, PermissionTable.permissionLabels);
    }

    private static class DepartmentListHolder {
        ImageView avatarView;
        TextView nameView;
        TextView descView;
    }

}
