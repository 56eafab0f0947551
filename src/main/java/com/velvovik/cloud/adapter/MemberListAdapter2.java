/*
 * Shows a mixed list of department groups and members, filters it by typed text and tracks which
 * members are selected. The visible rows live in the inherited list field, while allItems holds
 * the unfiltered rows once filtering has run. The filter swaps list between allItems and new
 * matched lists, and addMembers writes to both so that added members remain when the filter is
 * cleared. Selection changes act on the MemberData objects in the visible list and then refresh
 * the view.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.cloud.manager.ContactCache;
import com.velvovik.library.adapter.ListBaseAdapter;
import com.velvovik.library.data.Avatar;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Adapter over a mixed list of GroupData and MemberData rows; it also acts as the click listener
 * for every row and forwards the row's position to the OnItemClickListener.
 */
public class MemberListAdapter2 extends ListBaseAdapter<Object> implements View.OnClickListener {
    private LayoutInflater inflater;
    private Context context;
    private OnItemClickListener itemClickListener;
    /**
     * Unfiltered rows, taken from list on the first filtering; null until then.
     */
    private ArrayList<Object> allItems;

    public MemberListAdapter2(Context context, ArrayList<?> groupData, OnItemClickListener itemClickListener) {
        super(true);

        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // Keeps the caller's list itself; getView and the filter treat every row that is not
        // GroupData as MemberData.
        list = (ArrayList<Object>) groupData;
        this.itemClickListener = itemClickListener;
    }

    public interface OnItemClickListener {
        public void onItemClick(MemberListAdapter2 adapter, View clickItem, int pos);
    }

    @Override
    public void onClick(View v) {
        // The position comes from the tag set on the row layout in getView, so it matches the row
        // as last bound.
        int position = (Integer) v.getTag();
        this.itemClickListener.onItemClick(this, v, position);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int arg0) {
        // Returns null instead of throwing for out-of-range positions.
        Object object = null;
        try {
            object = list.get(arg0);
        } catch (IndexOutOfBoundsException e) {
        }
        return object;
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    /**
     * Collects members from the visible list only, so while a filter is active, this and
     * getMemberCount cover just the matching rows.
     */
    public ArrayList<MemberData> getMembers() {
        ArrayList<MemberData> memberList = new ArrayList<>();
        for (Object item : list) {
            if (item instanceof MemberData) {
                memberList.add((MemberData) item);
            }
        }
        return memberList;
    }

    /**
     * Incoming members are sorted with ContactCache.MemberComparator and appended after the
     * existing rows, not merged into them. The identity check stops a double add when no filter
     * has replaced list, since allItems is then the same object. The view is not refreshed here.
     */
    public void addMembers(ArrayList<MemberData> memberDataList) {
        if (list != null) {
            Collections.sort(memberDataList, new ContactCache.MemberComparator());
            list.addAll(memberDataList);
            if (allItems != null && allItems != list) {
                allItems.addAll(memberDataList);
            }
        }
    }


    /**
     * Selects or clears every member row, except members already in the dialog (checked).
     */
    public void selectAll(boolean select) {
        // Works on the visible list, so under a filter only matching members change; since
        // filtered rows are the same objects as in allItems, the change stays after the filter is
        // cleared.
        for (Object item : list) {
            if (item instanceof MemberData && !((MemberData) item).isChecked()) {
                ((MemberData) item).setSelected(select);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Matches by member id, so a different object for the same member still clears the row, and
     * every row with that id is cleared.
     */
    public void unselect(MemberData member) {
        for (Object item : list) {
            if (item instanceof MemberData && ((MemberData) item).getMemberId() == member.getMemberId()) {
                ((MemberData) item).setSelected(false);
            }
        }
        notifyDataSetChanged();
    }

    public int getMemberCount() {
        return getMembers().size();
    }

    /**
     * Keeps the rows whose name, initials or email contain the text, ignoring case; an empty text
     * shows every row again.
     */
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The first filtering stores the current list as the full set, so each later run
                // filters from it and never from an earlier result.
                if (allItems == null) {
                    allItems = list;
                }
                FilterResults results = new FilterResults();
                // Null or empty text restores the full set.
                if (constraint == null || constraint.length() == 0) {
                    results.values = allItems;
                    results.count = allItems.size();
                    return results;
                }
                // Matching is a lower-case substring test, e.g. "an" matches a member named Ann.
                // Group rows keep an empty email, so only their name and initials can match.
                String text = constraint.toString().toLowerCase();
                ArrayList<Object> matched = new ArrayList<>();
                for (Object item : allItems) {
                    String name;
                    String letters;
                    String email = "";
                    if (item instanceof GroupData) {
                        name = ((GroupData) item).getName();
                        letters = ((GroupData) item).getInitials();
                    } else {
                        name = ((MemberData) item).getName();
                        letters = ((MemberData) item).getMemberLetter();
                        email = ((MemberData) item).getEmail();
                    }
                    if ((name != null && name.toLowerCase().contains(text))
                            || (letters != null && letters.toLowerCase().contains(text))
                            || (email != null && email.toLowerCase().contains(text))) {
                        matched.add(item);
                    }
                }
                results.values = matched;
                results.count = matched.size();
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The visible list becomes the result; with empty text that is allItems itself, so
                // list and allItems are the same object again.
                list = (ArrayList<Object>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    public void clear() {
        // Only the visible list is emptied; allItems keeps the full set, so a later filter with
        // empty text brings the rows back.
        list = new ArrayList<>();
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MemberViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.yk_contact_group_member_item, null);

            viewHolder = new MemberViewHolder();
            viewHolder.avatarView = (ImageView) convertView.findViewById(R.id.yk_contact_group_member_avatar_iv);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.yk_contact_group_member_name_tv);
            viewHolder.descView = (TextView) convertView.findViewById(R.id.yk_contact_group_member_desc_tv);
            viewHolder.statusView = (ImageView) convertView.findViewById(R.id.yk_member_status_iv);
            viewHolder.inactivatedView= (TextView) convertView.findViewById(R.id.yk_member_status_inactivated_tv);
            viewHolder.itemLayout = (LinearLayout)convertView.findViewById(R.id.yk_contact_group_member_item);
            convertView.setTag(viewHolder);
            // The click listener is attached once per inflated row; the adapter serves every row
            // and reads the position from the tag.
            viewHolder.itemLayout.setOnClickListener(this);
        } else {
            viewHolder = (MemberViewHolder) convertView.getTag();
        }

        Object object = list.get(position);
        // The tag and default look are reset on every bind, because a recycled row may have shown
        // a disabled or inactivated member.
        viewHolder.itemLayout.setTag(position);
        viewHolder.statusView.setVisibility(View.VISIBLE);
        viewHolder.inactivatedView.setVisibility(View.GONE);
        viewHolder.itemLayout.setActivated(false);
        viewHolder.statusView.setBackgroundResource(R.drawable.ic_right_nav);
        if (object instanceof GroupData) {
            GroupData dialogMember = (GroupData) object;

            // Group rows use a fixed department icon and show their member count instead of an
            // email.
            com.squareup.picasso.Picasso.with(context).load(R.drawable.department_head_icon).into(viewHolder.avatarView);
            viewHolder.nameView.setText(getDisplayText(context, ((GroupData) object).getName(), ((GroupData) object).getInitials()));
            viewHolder.descView.setText(String.format(context.getResources().getString(R.string.library_child_member_count), dialogMember.getCount()));
        } else {
            MemberData dialogMember = (MemberData) object;
            viewHolder.nameView.setText(getDisplayText(context, (dialogMember).getName(), ((MemberData) object).getMemberLetter()));
            viewHolder.descView.setText(getDisplayText(context, (dialogMember).getEmail(), ""));
            AvatarLoader.getInstance().loadAvatar(context, (Avatar) dialogMember, (View) viewHolder.avatarView);
            // Any state other than enabled activates the row; inactivated members show a text
            // label in place of the status icon, and other states show a disabled icon.
            if(dialogMember.getState()!=MemberData.MEMBER_STATE_ENABLE) {
                viewHolder.itemLayout.setActivated(true);
                if(dialogMember.getState()==MemberData.MEMBER_STATE_INACTIVATED){
                    viewHolder.statusView.setVisibility(View.GONE);
                    viewHolder.inactivatedView.setVisibility(View.VISIBLE);
                }else {
                    viewHolder.statusView.setBackgroundResource(R.drawable.yk_member_state_ic_disable);
                }
            }
        }

        return convertView;
    }

    public static class MemberViewHolder {
        ImageView avatarView;
        TextView nameView;
        TextView descView;
        ImageView statusView;
        TextView inactivatedView;
        LinearLayout itemLayout;
    }

}
