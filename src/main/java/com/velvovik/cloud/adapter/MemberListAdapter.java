/*
 * Lists members sorted by MemberComparator, each with name, avatar, a state marker and a
 * description line chosen by listType. The description holds role labels for 0, email for 1 and 2
 * (the same types that enable email filtering), and permission labels for 3. Role labels come from
 * roleNames, which setRoleId fills and setItems refreshes, so for listType 0 setRoleId has to run
 * before rows bind. Row clicks reach OnMemberClickListener with the row position read from the
 * clicked view's tag.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.PermissionTable;
import com.velvovik.cloud.R;
import com.velvovik.cloud.data.EntRoleListData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.cloud.manager.ContactCache;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.account.OfflineCache;
import com.velvovik.library.data.Avatar;
import com.velvovik.library.util.DateUtil;

import java.util.ArrayList;
import java.util.Collections;

public class MemberListAdapter extends FilterableMemberAdapter<MemberData> implements View.OnClickListener{
    private LayoutInflater inflater;
    private Context context;
    private int roleId;
    private SparseArray<String> roleNames;
    private int listType;
    private OnMemberClickListener clickListener;

    public MemberListAdapter(Context context, ArrayList<MemberData> items, int listType, OnMemberClickListener clickListener) {
        // Email filtering is on exactly for the list types whose rows show email.
        super((listType == 2 || listType == 1));
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.context = context;
        this.listType = listType;
        this.clickListener = clickListener;
        if (this.items != null) {
            // Collections.sort reorders the caller's list in place; originalItems stays null here
            // until the first filter snapshots items.
            Collections.sort(this.items, new ContactCache.MemberComparator());
        }
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            // The position was stored in the tag by the latest getView for this row.
            int position = (int) v.getTag();
            clickListener.onMemberClick(this, v, position);
        }
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MemberViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.yk_member_list_item, null);
            holder = new MemberViewHolder();
            holder.descView = (TextView) convertView.findViewById(R.id.yk_member_list_desc_tv);
            holder.avatarView = (ImageView) convertView.findViewById(R.id.yk_member_list_avatar_iv);
            holder.nameView = (TextView) convertView.findViewById(R.id.yk_member_list_name_tv);
            holder.statusView = (ImageView) convertView.findViewById(R.id.yk_member_status_iv);
            holder.inactiveView = (TextView) convertView.findViewById(R.id.yk_member_status_inactivated_tv);
            holder.itemView = convertView.findViewById(R.id.yk_member_list_item_ll);

            // The click listener is attached once per inflated row; the position it reports is
            // refreshed on each bind through the tag.
            if (clickListener != null) {
                holder.itemView.setOnClickListener(this);
            }

            convertView.setTag(holder);
        } else {
            holder = (MemberViewHolder) convertView.getTag();
        }

        holder.itemView.setTag(position);

        MemberData member = items.get(position);

        // Activation, status icon and inactive label are reset first because the row may be
        // recycled.
        holder.itemView.setActivated(false);
        holder.statusView.setVisibility(View.VISIBLE);
        holder.inactiveView.setVisibility(View.GONE);
        holder.statusView.setBackgroundResource(R.drawable.ic_right_nav);

        // Outside listType 3, a member that is not enabled is shown activated: an inactivated one
        // gets the text label instead of the icon, and any other gets the disabled icon.
        if (member.getState() != MemberData.MEMBER_STATE_ENABLE && listType != 3) {
            holder.itemView.setActivated(true);
            if (member.getState() == MemberData.MEMBER_STATE_INACTIVATED) {
                holder.statusView.setVisibility(View.GONE);
                holder.inactiveView.setVisibility(View.VISIBLE);
            } else {
                holder.statusView.setBackgroundResource(R.drawable.yk_member_state_ic_disable);
            }
        }

        holder.nameView.setText(formatName(context, member.getName(), member.getMemberLetter()));
        holder.descView.setVisibility(View.VISIBLE);

        if (listType == 0) {
            holder.descView.setText(getRoleLabel(member));
        } else if (listType == 2 || listType == 1) {
            holder.descView.setText(formatName(context, member.getEmail(), ""));
        } else if (listType == 3) {
            holder.descView.setText(formatPermissions(member.getPermissions()));
        }
        AvatarLoader.getInstance().loadAvatar(context, (Avatar) member, (View) holder.avatarView);
        return convertView;
    }

    private String formatPermissions(ArrayList<String> permissions) {
        return DateUtil.joinPermissions(context, permissions, PermissionTable.permissionLabels);
    }

    /**
     * 查看角色标签名称
     * */
    private String getRoleLabel(MemberData member) {
        SparseArray<String> map = roleNames;
        String roleStr = "";
        // With a role id, the labels of the member's roles are joined with commas and roles
        // without a label are skipped; e.g. roles [3, 7] with only 3 labelled "Admin" builds
        // ",Admin", trimmed to "Admin".
        if (roleId > 0) {
            for (Integer role : member.getRoleArr()) {
                String label = map.get(role.intValue());
                if (!TextUtils.isEmpty(label)) {
                    roleStr += "," + label;
                }
            }
            if (!TextUtils.isEmpty(roleStr)) {
                roleStr = roleStr.substring(1);
            }
        } else {
            // Without a role id the label is looked up by member type and may be null when the map
            // has no entry.
            roleStr = roleNames.get(member.getMemberType());
        }

        return roleStr;
    }

    @Override
    public ArrayList<MemberData> getItems() {
        return items;
    }

    @Override
    public void setItems(ArrayList<MemberData> items) {
        // The parent snapshots the list before sorting, so originalItems keeps the incoming order;
        // filter results are sorted again in publishResults.
        super.setItems(items);

        if (this.items != null) {
            Collections.sort(this.items, new ContactCache.MemberComparator());
        }

        // Reloads the role names for the current role id so the labels match the new members.
        if (listType == 0 && roleId > 0) {
            roleNames = MountDataBaseManager.getInstance().getEntRoleNames(roleId, context);
        }
    }

    /**
     * Only the new batch is sorted and it is appended after the existing rows, e.g. [A, C] plus
     * [B] gives [A, C, B]; nothing happens while items is null and the view is not notified.
     */
    public void appendMembers(ArrayList<MemberData> newMembers) {
        if (items != null) {
            Collections.sort(newMembers, new ContactCache.MemberComparator());
            items.addAll(newMembers);
        }
    }

    public void setRoleId(int roleId) {
        this.roleId = roleId;
        // A positive id loads that role set's names from MountDataBaseManager; otherwise the
        // cached role list is used, or an empty map when none is cached.
        if (this.roleId > 0) {
            roleNames = MountDataBaseManager.getInstance().getEntRoleNames(roleId, context);
        } else {
            EntRoleListData entRoleListData = OfflineCache.loadEntRoles();
            if (entRoleListData != null && entRoleListData.getList() != null) {
                roleNames = entRoleListData.generateRoleMapName();
            } else {
                roleNames = new SparseArray<>();
            }
        }
    }

    private static class MemberViewHolder{
        private TextView descView;
        private TextView nameView;
        private TextView inactiveView;
        private ImageView statusView;
        private ImageView avatarView;
        private View itemView;
    }

    public interface OnMemberClickListener {
        void onMemberClick(MemberListAdapter adapter, View view, int position);
    }
}
