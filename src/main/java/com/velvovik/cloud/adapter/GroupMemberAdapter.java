/*
 * Shows group and member rows under pinned section headers, one section per EnterpriseData. Each
 * section's rows come from the members SparseArray, keyed by that enterprise's getEntId. Groups
 * show a child-count line and an arrow; members show name, email, avatar and a check box or status
 * that depends on their state. Each row stores its section and position in keyed tags, so the
 * shared click listener can look the item up again and forward it to OnGroupMemberClickListener.
 * addMembers, getCurrentMembers and deselectMember all work only on the list under the first
 * section's enterprise id.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.EnterpriseData;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.cloud.manager.ContactCache;
import com.velvovik.library.data.Avatar;

import java.util.ArrayList;
import java.util.Collections;

import za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter;

public class GroupMemberAdapter extends SectionedBaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * List order sets the section indexes, and each entry's getEntId is the key into members. The
     * field may be null: getSectionCount, getCurrentMembers and the header view check for that.
     */
    private ArrayList<EnterpriseData> sections;
    /**
     * Keyed by enterprise id. Each value mixes GroupData and MemberData, and anything that is not
     * a GroupData is cast to MemberData.
     */
    private SparseArray<ArrayList<Object>> members;
    private OnGroupMemberClickListener listener;
    private int mode;
    /**
     * True for modes 1, 2 and 3. Any other mode gives plain navigation rows without check boxes.
     */
    private boolean checkable = false;

    /**
     * Stores the section list and the member array by reference, so changes made through
     * addMembers and deselectMember reach the caller's objects.
     */
    public GroupMemberAdapter(Context context, ArrayList<EnterpriseData> sections,
                              SparseArray<ArrayList<Object>> members, int mode, OnGroupMemberClickListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.sections = sections;
        this.members = members;
        this.listener = listener;
        this.mode = mode;
        if (mode == 1)
            this.checkable = true;
        if (mode == 3) {
            this.checkable = true;
        }
        if (mode == 2)
            this.checkable = true;
    }

    /**
     * Replaces only the section list. It does not redraw or touch members, so each new section's
     * id should already have a list in members.
     */
    public void setSections(ArrayList<EnterpriseData> sections) {
        this.sections = sections;
    }

    /**
     * Swaps in new empty containers and redraws. The caller's original list and array keep their
     * contents.
     */
    public void clear() {
        sections = new ArrayList<>();
        members = new SparseArray<>();
        notifyDataSetChanged();
    }

    /**
     * Sorts the batch in place with MemberComparator, then appends it to the list stored under the
     * first section's enterprise id. Putting the same list object back under the same key leaves
     * the array unchanged. Nothing is added when there are no sections, and no redraw is
     * requested. A list must already exist under that id.
     */
    public void addMembers(ArrayList<MemberData> list) {
        Collections.sort(list, new ContactCache.MemberComparator());
        if (sections.size() > 0) {
            int entId = sections.get(0).getEntId();
            ArrayList<Object> objects = members.get(entId);
            objects.addAll(list);
            members.put(entId, objects);
        }
    }

    /**
     * Returns the live list of the first section. It returns null when sections or members is
     * null, sections is empty or its first entry is null. It can also return null when no list is
     * stored for that id.
     */
    public ArrayList<Object> getCurrentMembers() {
        if (sections != null && members != null && !sections.isEmpty() && sections.get(0) != null) {
            int entId = sections.get(0).getEntId();
            return members.get(entId);
        } else {
            return null;
        }
    }

    /**
     * Returns null for an unknown section index or a missing list. The position is not
     * range-checked here.
     */
    @Override
    public Object getItem(int section, int position) {
        EnterpriseData enterpriseData = getSection(section);
        if (enterpriseData != null) {
            ArrayList<Object> membersList = getMembers(enterpriseData.getEntId());
            if (membersList != null) {
                return membersList.get(position);
            }
        }
        return null;
    }

    @Override
    public long getItemId(int section, int position) {
        // Ids are positions within a section, so rows in different sections can share an id.
        return position;
    }

    @Override
    public int getSectionCount() {
        return sections == null ? 0 : sections.size();
    }

    /**
     * Returns 0 for an unknown section index or when no list is stored for its enterprise id.
     */
    @Override
    public int getCountForSection(int section) {
        EnterpriseData enterpriseData = getSection(section);
        if (enterpriseData != null) {
            ArrayList<Object> membersList = getMembers(enterpriseData.getEntId());
            if (membersList != null) {
                return membersList.size();
            }
        }

        return 0;
    }

    /**
     * Unlike getItem, this reads sections and members directly, so it relies on being asked only
     * for section and position pairs that getSectionCount and getCountForSection allow.
     */
    @Override
    public View getItemView(final int section, final int position, View convertView, ViewGroup parent) {
        GroupMemberViewHolder groupMemberViewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.yk_contact_group_member_item, null);
            groupMemberViewHolder = new GroupMemberViewHolder();
            groupMemberViewHolder.avatarView = (ImageView) convertView.findViewById(R.id.yk_contact_group_member_avatar_iv);
            groupMemberViewHolder.nameView = (TextView) convertView.findViewById(R.id.yk_contact_group_member_name_tv);
            groupMemberViewHolder.descView = (TextView) convertView.findViewById(R.id.yk_contact_group_member_desc_tv);
            groupMemberViewHolder.statusView = (ImageView) convertView.findViewById(R.id.yk_member_status_iv);
            groupMemberViewHolder.inactivatedView = (TextView)convertView.findViewById(R.id.yk_member_status_inactivated_tv);
            groupMemberViewHolder.itemLayout = (LinearLayout) convertView.findViewById(R.id.yk_contact_group_member_item);
            // All rows share one listener, which tells them apart only by the section and position
            // tags set on every bind.
            groupMemberViewHolder.itemLayout.setOnClickListener(itemClickListener);
            if (this.checkable) {
                groupMemberViewHolder.checkView = (ImageView) convertView.findViewById(R.id.yk_contact_group_member_check_iv);
            }

            convertView.setTag(groupMemberViewHolder);
        } else {
            groupMemberViewHolder = (GroupMemberViewHolder) convertView.getTag();
        }

        int entId = sections.get(section).getEntId();
        Object data = members.get(entId).get(position);

        // read back by itemClickListener
        groupMemberViewHolder.itemLayout.setTag(R.id.tag_position, position);
        // Both tags are keyed by resource ids, so section and position can sit on the same view.
        groupMemberViewHolder.itemLayout.setTag(R.id.tag_section, section);
        // Reset on every bind because a recycled row may have been disabled or activated for an
        // earlier item.
        groupMemberViewHolder.itemLayout.setEnabled(true);
        groupMemberViewHolder.itemLayout.setActivated(false);
        if (this.checkable) {
            if (data instanceof GroupData) {
                groupMemberViewHolder.checkView.setVisibility(View.GONE);
                groupMemberViewHolder.statusView.setVisibility(View.VISIBLE);
                groupMemberViewHolder.inactivatedView.setVisibility(View.GONE);
                GroupData groupData = ((GroupData) data);
                // Names and emails are shown as plain text here, with no highlighting.
                groupMemberViewHolder.nameView.setText(groupData.getName());
                groupMemberViewHolder.descView.setText(String.format(context.getResources().getString(R.string.library_child_member_count), groupData.getCount()));
                com.squareup.picasso.Picasso.with(context).load(R.drawable.department_head_icon).into(groupMemberViewHolder.avatarView);
                groupMemberViewHolder.statusView.setBackgroundResource(R.drawable.ic_right_nav);
            } else {
                MemberData member = (MemberData) data;
                groupMemberViewHolder.nameView.setText(member.getName());
                groupMemberViewHolder.descView.setText(member.getEmail());
                AvatarLoader.getInstance().loadAvatar(context, (Avatar) member, (View) groupMemberViewHolder.avatarView);
                if (member.getState() == MemberData.MEMBER_STATE_ENABLE) {
                    groupMemberViewHolder.statusView.setVisibility(View.GONE);
                    groupMemberViewHolder.inactivatedView.setVisibility(View.GONE);
                    groupMemberViewHolder.checkView.setVisibility(View.VISIBLE);
                    // A checked member gets the gray box and a disabled layout, so taps do not
                    // reach itemClickListener. Otherwise the selector drawable's selected state
                    // follows isSelected, and the row stays enabled from the reset above.
                    if (member.isChecked()) {
                        groupMemberViewHolder.checkView.setBackgroundResource(R.drawable.checkbox_gray);
                        groupMemberViewHolder.itemLayout.setEnabled(false);
                    } else {
                        groupMemberViewHolder.checkView.setBackgroundResource(R.drawable.check_box_selector);
                        groupMemberViewHolder.checkView.setSelected(member.isSelected());
                    }
                } else {
                    // Non-enabled members lose the check box. An inactivated member shows the
                    // text, and any other state shows the disable icon.
                    groupMemberViewHolder.itemLayout.setActivated(true);
                    groupMemberViewHolder.checkView.setVisibility(View.GONE);
                    if (member.getState() == MemberData.MEMBER_STATE_INACTIVATED){
                        groupMemberViewHolder.statusView.setVisibility(View.GONE);
                        groupMemberViewHolder.inactivatedView.setVisibility(View.VISIBLE);
                    }else{
                        groupMemberViewHolder.statusView.setVisibility(View.VISIBLE);
                        groupMemberViewHolder.inactivatedView.setVisibility(View.GONE);
                        groupMemberViewHolder.statusView.setBackgroundResource(R.drawable.yk_member_state_ic_disable);
                    }
                }
            }
        } else {
            // In non-checkable mode every row starts with the visible arrow, and only non-enabled
            // members change it. For example, a member in a state that is neither enabled nor
            // inactivated keeps statusView visible but with the disable icon. An inactivated
            // member hides statusView and shows the text.
            groupMemberViewHolder.statusView.setVisibility(View.VISIBLE);
            groupMemberViewHolder.inactivatedView.setVisibility(View.GONE);
            groupMemberViewHolder.statusView.setBackgroundResource(R.drawable.ic_right_nav);
            if (data instanceof GroupData) {
                GroupData groupData = ((GroupData) data);
                groupMemberViewHolder.nameView.setText(groupData.getName());
                groupMemberViewHolder.descView.setText(String.format(context.getResources().getString(R.string.library_child_member_count), groupData.getCount()));
                com.squareup.picasso.Picasso.with(context).load(R.drawable.department_head_icon).into(groupMemberViewHolder.avatarView);
            }else {
                MemberData member = (MemberData) data;
                groupMemberViewHolder.nameView.setText(member.getName());
                groupMemberViewHolder.descView.setText(member.getEmail());
                AvatarLoader.getInstance().loadAvatar(context, (Avatar) member, (View) groupMemberViewHolder.avatarView);
                if (member.getState() != MemberData.MEMBER_STATE_ENABLE) {
                    groupMemberViewHolder.itemLayout.setActivated(true);
                    if (member.getState() == MemberData.MEMBER_STATE_INACTIVATED){
                        groupMemberViewHolder.statusView.setVisibility(View.GONE);
                        groupMemberViewHolder.inactivatedView.setVisibility(View.VISIBLE);
                    }else{
                        groupMemberViewHolder.statusView.setBackgroundResource(R.drawable.yk_member_state_ic_disable);
                    }
                }
            }
        }


        return convertView;
    }

    /**
     * Shows the enterprise name and its getMemberCount in parentheses. The count comes from
     * EnterpriseData, not from the size of the section's list. When sections is null, the recycled
     * view is returned without filling it.
     */
    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {

        GroupHeaderViewHolder groupHeaderViewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.contact_header_item, null);
            groupHeaderViewHolder = new GroupHeaderViewHolder();
            groupHeaderViewHolder.nameView = (TextView) convertView.findViewById(R.id.contact_header_name);
            groupHeaderViewHolder.countView = (TextView) convertView.findViewById(R.id.contact_header_count);
            convertView.setTag(groupHeaderViewHolder);
        } else {
            groupHeaderViewHolder = (GroupHeaderViewHolder) convertView.getTag();
        }

        if (this.sections == null) return convertView;
        EnterpriseData data = this.sections.get(section);
        if (data != null) {
            groupHeaderViewHolder.nameView.setText(data.getEntName());
            groupHeaderViewHolder.countView.setText("(" + data.getMemberCount() + ")");
        }

        return convertView;
    }

    /**
     * Turns an out-of-range index, including a negative one, into null instead of an exception.
     * getItem and getCountForSection then map that null to null and 0.
     */
    private EnterpriseData getSection(int section) {
        EnterpriseData section2 = null;
        try {
            section2 = this.sections.get(section);
        } catch (IndexOutOfBoundsException e) {
        }

        return section2;
    }

    /**
     * Returns null when no list is stored under entId.
     */
    private ArrayList<Object> getMembers(int entId) {
        return members.get(entId);
    }

    /**
     * Caches a member row's child views. checkView stays null in rows built while not checkable.
     */
    public static class GroupMemberViewHolder {
        TextView nameView;
        ImageView avatarView;
        TextView descView;
        ImageView checkView;
        LinearLayout itemLayout;
        ImageView statusView;
        TextView inactivatedView;
    }

    public static class GroupHeaderViewHolder {
        TextView nameView;
        TextView countView;
    }

    /**
     * onItemClick gets position and section for groups, and for members in non-checkable mode.
     * onItemCheck gets only the position within the section and the requested new selection state.
     */
    public interface OnGroupMemberClickListener {
        void onItemClick(GroupMemberAdapter adapter, View view, int position, int section);

        void onItemCheck(boolean yes, int position);
    }

    /**
     * Reads both keyed tags and reloads the item through getItem, so it acts on the current
     * content. Groups always go to onItemClick. In checkable mode a member goes to onItemCheck
     * with its selection negated: a selected member yields false. The adapter does not change
     * isSelected itself.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag(R.id.tag_position);
            int section = (Integer) v.getTag(R.id.tag_section);
            Object data = getItem(section, position);

            if (data instanceof GroupData) {
                listener.onItemClick(GroupMemberAdapter.this, v, position, section);
            }else{
                MemberData member = (MemberData) data;
                if (checkable){
                    listener.onItemCheck(!member.isSelected(), position);
                }else{
                    listener.onItemClick(GroupMemberAdapter.this, v, position, section);
                }
            }

        }
    };

    /**
     * Searches only the first section's list. It clears the first member with the same id and
     * redraws, and does nothing when none matches. There must be at least one section, with a list
     * stored under its id.
     */
    public void deselectMember(MemberData member) {
        int entId = sections.get(0).getEntId();
        for (Object object : members.get(entId)) {
            if(!(object instanceof MemberData))
                continue;
            MemberData data = (MemberData) object;
            if (data.getMemberId() == member.getMemberId()) {
                data.setSelected(false);
                notifyDataSetChanged();
                break;
            }
        }
    }
}
