/*
 * Backs a list of members. setMembers and addMembers load rows sorted by
 * ContactCache.MemberComparator, and getView draws each row in one of three modes, chosen by the
 * member's state and by checkable. Taps on every row go through one shared click listener, which
 * finds the row by the position tag that getView renews on each bind and reports it to the
 * SelectionListener. In check mode the adapter never stores a toggle itself: it only reports the
 * proposed state, and deselect is the one place it clears a selection. Only deselect refreshes the
 * view, so callers call notifyDataSetChanged after loading rows.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.cloud.manager.ContactCache;
import com.velvovik.library.adapter.ListBaseAdapter;
import com.velvovik.library.data.Avatar;
import com.velvovik.library.data.SelectionListener;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists members for picking; the search keyword is marked in names and emails. With checkable set,
 * active members get a check box and a tap toggles it; otherwise a tap opens the member.
 */
public class MemberAdapter2 extends ListBaseAdapter<MemberData> {
    private final LayoutInflater inflater;
    private final Context context;
    /**
     * May be null, and then taps are ignored.
     */
    private final SelectionListener listener;
    /**
     * Fixed at construction. It chooses check boxes over the forward arrow for active members and
     * decides which listener method a tap calls.
     */
    private final boolean checkable;

    public MemberAdapter2(Context context, ArrayList<MemberData> members, SelectionListener listener, boolean checkable) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.checkable = checkable;
        setMembers(members);
    }

    /**
     * The given list becomes the adapter's own list and is sorted in place, so the caller's list
     * changes order too. A null list gives an empty one.
     */
    public void setMembers(ArrayList<MemberData> members) {
        list = members != null ? members : new ArrayList<MemberData>();
        Collections.sort(list, new ContactCache.MemberComparator());
    }

    public void setData(ArrayList<MemberData> members) {
        setMembers(members);
    }

    /**
     * Returns the live list, not a copy, so changes to it show up on the next refresh.
     */
    public ArrayList<MemberData> getMembers() {
        return list;
    }

    public ArrayList<MemberData> getData() {
        return list;
    }

    /**
     * Appends a page of members; only the new page is sorted.
     */
    public void addMembers(ArrayList<MemberData> members) {
        // Example: list [A, C] plus page [D, B] gives [A, C, B, D]. The whole list stays in order
        // only when each page sorts after the rows already held.
        Collections.sort(members, new ContactCache.MemberComparator());
        list.addAll(members);
    }

    public void addData(ArrayList<MemberData> members) {
        addMembers(members);
    }

    /**
     * Clears the check of the member with the same id and refreshes the list.
     */
    public void deselect(MemberData member) {
        // Matches by member id, not by object, so a different instance of the same member works.
        // Only the first match is cleared and refreshed, and with no match nothing is refreshed.
        for (MemberData data : list) {
            if (data.getMemberId() == member.getMemberId()) {
                data.setSelected(false);
                notifyDataSetChanged();
                break;
            }
        }
    }

    public void unselectItem(MemberData member) {
        deselect(member);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public MemberData getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        return position >= 0 && position < list.size() ? list.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes when rows are added or sorted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.yk_contact_group_member_item, null);
            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.yk_contact_group_member_avatar_iv);
            holder.name = (TextView) convertView.findViewById(R.id.yk_contact_group_member_name_tv);
            holder.desc = (TextView) convertView.findViewById(R.id.yk_contact_group_member_desc_tv);
            holder.checkbox = (ImageView) convertView.findViewById(R.id.yk_contact_group_member_check_iv);
            holder.status = (ImageView) convertView.findViewById(R.id.yk_member_status_iv);
            holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.yk_contact_group_member_item);
            // Set once per inflated row; recycled rows keep it and only their position tag is
            // renewed below.
            holder.itemLayout.setOnClickListener(itemClickListener);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MemberData member = list.get(position);
        // Rows are recycled, so the tag must be rewritten on every bind, or a tap would report the
        // row's earlier position.
        holder.itemLayout.setTag(position);
        // Both flags are reset because a recycled row may still carry the disabled or activated
        // look of the member it showed before.
        holder.itemLayout.setEnabled(true);
        holder.itemLayout.setActivated(false);
        // Any state other than enabled wins over checkable: no check box, the disabled icon, and
        // the row marked activated.
        if (member.getState() != MemberData.MEMBER_STATE_ENABLE) {
            holder.checkbox.setVisibility(View.GONE);
            holder.status.setVisibility(View.VISIBLE);
            holder.itemLayout.setActivated(true);
            holder.status.setBackgroundResource(R.drawable.yk_member_state_ic_disable);
        } else if (checkable) {
            holder.checkbox.setVisibility(View.VISIBLE);
            holder.status.setVisibility(View.GONE);
            // A checked member shows the gray box and its row is disabled, so it takes no taps.
            // Otherwise the selector box mirrors isSelected.
            if (member.isChecked()) {
                holder.checkbox.setBackgroundResource(R.drawable.checkbox_gray);
                holder.itemLayout.setEnabled(false);
            } else {
                holder.checkbox.setBackgroundResource(R.drawable.check_box_selector);
                holder.checkbox.setSelected(member.isSelected());
            }
        } else {
            holder.checkbox.setVisibility(View.GONE);
            holder.status.setVisibility(View.VISIBLE);
            holder.status.setBackgroundResource(R.drawable.ic_right_nav);
        }
        holder.name.setText(formatName(context, member.getName(), member.getMemberLetter()));
        holder.desc.setText(formatName(context, member.getEmail(), ""));
        // The member is passed as an Avatar so the loader can fetch its picture into the avatar
        // view.
        AvatarLoader.getInstance().loadAvatar(context, (Avatar) member, (View) holder.avatar);
        return convertView;
    }

    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            if (listener == null) {
                return;
            }
            if (checkable) {
                // Sends the opposite of the current selection together with the position; the
                // member's own flag is left unchanged here.
                listener.onItemSelected(!list.get(position).isSelected(), position);
            } else {
                listener.onItemClick(position);
            }
        }
    };

    static class ViewHolder {
        ImageView avatar;
        TextView name;
        TextView desc;
        ImageView checkbox;
        ImageView status;
        LinearLayout itemLayout;
    }
}
