/*
 * Lists group members, sorting the caller's list in place with ContactCache.MemberComparator at
 * construction and in setMembers. When mountId is in PermissionTable.typeCodes, rows act as a
 * selection list with checkboxes; otherwise they show a status icon and clicks are plain item
 * clicks. Each row layout is tagged with its position and itemClickListener reports clicks to the
 * SelectionListener. Selection lives in each MemberData's selected flag: clicks only report the
 * toggled value, and deselectMember is the only place here that changes it.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.cloud.PermissionTable;
import com.velvovik.cloud.R;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.cloud.manager.ContactCache;
import com.velvovik.library.data.Avatar;
import com.velvovik.library.data.SelectionListener;

import java.util.ArrayList;
import java.util.Collections;

public class MemberAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private ArrayList<MemberData> members;

    private SelectionListener listener;
    /**
     * Fixed at construction; setMembers does not change the mode.
     */
    private boolean selectable = false;

    public MemberAdapter(Context context, ArrayList<MemberData> members, int mountId,
                         SelectionListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.members = members;
        this.listener = listener;
        if (PermissionTable.typeCodes.contains(mountId)) {
            selectable = true;
        }
        // Sorts the passed list itself, so the caller sees the new order too.
        Collections.sort(this.members, new ContactCache.MemberComparator());
    }

    public void setMembers(ArrayList<MemberData> members) {
        this.members = members;
        Collections.sort(this.members, new ContactCache.MemberComparator());
    }

    public ArrayList<MemberData> getMembers() {
        return members;
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MemberViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.yk_contact_group_member_item, null);
            viewHolder = new MemberViewHolder();
            viewHolder.avatar =
                    (ImageView) convertView.findViewById(R.id.yk_contact_group_member_avatar_iv);
            viewHolder.name =
                    (TextView) convertView.findViewById(R.id.yk_contact_group_member_name_tv);
            viewHolder.desc =
                    (TextView) convertView.findViewById(R.id.yk_contact_group_member_desc_tv);
            viewHolder.checkbox =
                    (ImageView) convertView.findViewById(R.id.yk_contact_group_member_check_iv);
            viewHolder.itemLayout =
                    (LinearLayout) convertView.findViewById(R.id.yk_contact_group_member_item);
            viewHolder.status = (ImageView) convertView.findViewById(R.id.yk_member_status_iv);
            // The listener is attached once per inflated view; it finds the row through the
            // position tag set again on every bind.
            viewHolder.itemLayout.setOnClickListener(itemClickListener);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (MemberViewHolder) convertView.getTag();
        }
        MemberData member = members.get(position);
        viewHolder.itemLayout.setTag(position);
        // Enabled and activated are reset on each bind so state from a recycled row does not carry
        // over.
        viewHolder.itemLayout.setEnabled(true);
        viewHolder.itemLayout.setActivated(false);
        // state 1: active member
        if (selectable) {
            if (member.getState() == MemberData.MEMBER_STATE_ENABLE) {
                viewHolder.checkbox.setVisibility(View.VISIBLE);
                viewHolder.status.setVisibility(View.GONE);
                // A checked member shows a gray checkbox and its layout is disabled, so it takes
                // no clicks and its selected flag is not shown.
                if (member.isChecked()) {
                    viewHolder.checkbox.setBackgroundResource(R.drawable.checkbox_gray);
                    viewHolder.itemLayout.setEnabled(false);
                } else {
                    viewHolder.checkbox.setBackgroundResource(R.drawable.check_box_selector);
                    viewHolder.checkbox.setSelected(member.isSelected());
                }
            } else {
                // Members not in the enabled state show the disabled icon on an activated layout
                // but stay clickable.
                viewHolder.checkbox.setVisibility(View.GONE);
                viewHolder.status.setVisibility(View.VISIBLE);
                viewHolder.itemLayout.setActivated(true);
                viewHolder.status.setBackgroundResource(R.drawable.yk_member_state_ic_disable);
            }
        } else {
            viewHolder.checkbox.setVisibility(View.GONE);
            viewHolder.status.setVisibility(View.VISIBLE);
            if (member.getState() == MemberData.MEMBER_STATE_ENABLE) {
                viewHolder.status.setBackgroundResource(R.drawable.ic_right_nav);
            } else {
                viewHolder.itemLayout.setActivated(true);
                viewHolder.status.setBackgroundResource(R.drawable.yk_member_state_ic_disable);
            }
        }

        viewHolder.name.setText(member.getName());
        viewHolder.desc.setText(member.getEmail());
        // The cast needs MemberData to be an Avatar, or it throws at bind time.
        AvatarLoader.getInstance().loadAvatar(context, (Avatar) member, (View) viewHolder.avatar);
        return convertView;
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            if (selectable) {
                // Sends the opposite of the current flag, so tapping an unselected row reports
                // true with its position; the listener must not be null.
                listener.onItemSelected(!members.get(position).isSelected(), position);
            } else {
                listener.onItemClick(position);
            }
        }
    };

    public void deselectMember(MemberData member) {
        for (MemberData data : members) {
            // Matched by member id, not by object identity; only the first match is cleared, and
            // the list refreshes only when one is found.
            if (data.getMemberId() == member.getMemberId()) {
                data.setSelected(false);
                notifyDataSetChanged();
                break;
            }
        }
    }

    public static class MemberViewHolder {

        TextView name;
        ImageView avatar;
        TextView desc;
        ImageView status;
        ImageView checkbox;
        LinearLayout itemLayout;
    }
}
