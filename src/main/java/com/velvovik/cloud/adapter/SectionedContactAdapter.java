/*
 * Lists MountInfo2 entries in pinned sections, one per EnterpriseData, with rows taken from the
 * members SparseArray by enterprise id. The constructor removes from the passed section list every
 * enterprise whose list is missing or empty. So each remaining section has at least one row, and
 * the item and header views read members.get(entId) without null checks. mode decides whether rows
 * show a member-count line.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.EnterpriseData;
import com.velvovik.cloud.data.MountInfo2;
import com.velvovik.cloud.manager.AvatarLoader;

import java.util.ArrayList;
import java.util.Iterator;

import za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter;

public class SectionedContactAdapter extends SectionedBaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Keyed by enterprise id; each list holds the rows of one section.
     */
    private SparseArray<ArrayList<MountInfo2>> members;
    private ArrayList<EnterpriseData> sections;
    /**
     * 0 hides the description line and 1 shows the child-member count. Any other value leaves
     * descView as the layout or a recycled row had it.
     */
    private int mode;

    public SectionedContactAdapter(Context context, SparseArray<ArrayList<MountInfo2>> members,
                                   ArrayList<EnterpriseData> sections, int mode) {
        this.context = context;
        // The string is the value of Context.LAYOUT_INFLATER_SERVICE, so this gets the same
        // inflater as LayoutInflater.from.
        this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        this.members = members;
        this.sections = sections;
        this.mode = mode;

        // Must run after both fields are set. It removes entries from the caller's section list
        // itself.
        removeEmptySections();
    }

    /**
     * Removes through the iterator, because removing from the list inside a for-each would throw
     * ConcurrentModificationException. For example, if A has three entries and B has none or an
     * empty list, only A stays.
     */
    private void removeEmptySections() {
        Iterator<EnterpriseData> iterator = sections.iterator();
        while (iterator.hasNext()) {
            EnterpriseData enterpriseData = iterator.next();
            if (members.get(enterpriseData.getEntId()) == null || members.get(enterpriseData.getEntId()).size() == 0) {
                iterator.remove();
            }
        }
    }

    @Override
    public Object getItem(int section, int position) {
        EnterpriseData enterpriseData = getSection(section);
        if (enterpriseData != null) {
            ArrayList<MountInfo2> membersList = getMembers(enterpriseData.getEntId());
            if (membersList != null) {
                return membersList.get(position);
            }
        }
        return null;
    }

    @Override
    public long getItemId(int section, int position) {
        return position;
    }

    @Override
    public int getSectionCount() {
        // Not null-checked: the constructor has already iterated sections, so it is non-null here.
        return this.sections.size();
    }

    @Override
    public int getCountForSection(int section) {
        EnterpriseData enterpriseData = getSection(section);
        if (enterpriseData == null) {
            return 0;
        }
        int entId = enterpriseData.getEntId();
        ArrayList<MountInfo2> membersList = getMembers(entId);

        // Returns the size of the list under entId, or 0 when there is none or the section index
        // is out of range.
        return membersList == null ? 0 : members.get(entId).size();
    }

    @Override
    public View getItemView(final int section, final int position, View convertView, ViewGroup parent) {
        ContactItemViewHolder groupMemberViewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.yk_contact_member_item, null);
            groupMemberViewHolder = new ContactItemViewHolder();
            groupMemberViewHolder.iconView = (ImageView) convertView.findViewById(R.id.item_icon_iv);
            groupMemberViewHolder.titleView = (TextView) convertView.findViewById(R.id.item_title_tv);
            groupMemberViewHolder.descView = (TextView) convertView.findViewById(R.id.item_desc_tv);
            convertView.setTag(groupMemberViewHolder);
        } else {
            groupMemberViewHolder = (ContactItemViewHolder) convertView.getTag();
        }

        int entId = sections.get(section).getEntId();
        MountInfo2 mountInfo2 = members.get(entId).get(position);

        groupMemberViewHolder.titleView.setText(mountInfo2.getOrgName());
        // Only modes 0 and 1 set the description's visibility.
        if (mode == 0) {
            groupMemberViewHolder.descView.setVisibility(View.GONE);
        } else if (mode == 1) {
            groupMemberViewHolder.descView.setVisibility(View.VISIBLE);
            groupMemberViewHolder.descView.setText(String.format(context.getResources().getString(R.string.library_child_member_count), mountInfo2.getMemberCount()));
        }

        // Passes the MountInfo2 itself to AvatarLoader to pick the row icon.
        AvatarLoader.getInstance().loadMemberAvatar(context, mountInfo2, groupMemberViewHolder.iconView);

        return convertView;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {

        SectionHeaderViewHolder sectionHeaderViewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.contact_header_item, null);
            sectionHeaderViewHolder = new SectionHeaderViewHolder();
            sectionHeaderViewHolder.nameView = (TextView) convertView.findViewById(R.id.contact_header_name);
            sectionHeaderViewHolder.countView = (TextView) convertView.findViewById(R.id.contact_header_count);
            convertView.setTag(sectionHeaderViewHolder);
        } else {
            sectionHeaderViewHolder = (SectionHeaderViewHolder) convertView.getTag();
        }

        // The header count is the real size of the section's list, which the constructor made at
        // least 1 for every section.
        int entId = this.sections.get(section).getEntId();
        int count = this.members.get(entId).size();

        sectionHeaderViewHolder.nameView.setText(this.sections.get(section).getEntName());
        sectionHeaderViewHolder.countView.setText("(" + count + ")");

        return convertView;
    }

    /**
     * Turns an out-of-range index into null, which getItem and getCountForSection map to null and
     * 0.
     */
    private EnterpriseData getSection(int section) {
        EnterpriseData section2 = null;
        try {
            section2 = this.sections.get(section);
        } catch (IndexOutOfBoundsException e) {
        }

        return section2;
    }

    private ArrayList<MountInfo2> getMembers(int entId) {
        return this.members.get(entId);
    }

    public static class SectionHeaderViewHolder {
        TextView nameView;
        TextView countView;
    }

    public static class ContactItemViewHolder {
        TextView titleView;
        ImageView iconView;
        TextView descView;
    }

}
