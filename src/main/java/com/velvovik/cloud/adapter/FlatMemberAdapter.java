/*
 * Renders one mixed list of groups and members as rows of a single layout, and turns row clicks
 * into SelectionListener callbacks. getView fills each row from the item's runtime type and, when
 * the adapter is checkable, from the member's state and flags. It stores the row position on the
 * clickable layout so itemClickListener can fetch the same item again through getItem. The
 * inherited list is shared state: addMembers appends to it in place, clear swaps in a new empty
 * list, and deselectMember changes a member inside it before redrawing. Every item that is not a
 * GroupData is cast to MemberData, so the list may hold only these two types.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.cloud.PermissionTable;
import com.velvovik.cloud.R;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.cloud.manager.ContactCache;
import com.velvovik.library.adapter.ListBaseAdapter;
import com.velvovik.library.data.Avatar;
import com.velvovik.library.data.SelectionListener;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Flat, unsectioned variant of GroupMemberAdapter over the inherited list. Names, and member
 * emails, are passed through highlightText.
 */
public class FlatMemberAdapter extends ListBaseAdapter<Object> {

    /**
     * Used for inflating rows, reading string resources, and as the context for Picasso and
     * AvatarLoader.
     */
    private Context context;
    private LayoutInflater inflater;
    /**
     * Gets onClickItem for groups and for members in non-checkable mode, and onCheckItem for
     * members in checkable mode.
     */
    private SelectionListener listener;
    /**
     * Fixed in the constructor. It decides whether new rows look up the check image, which getView
     * branch binds the row, and which callback a member click triggers.
     */
    private boolean checkable = false;

    /**
     * The given list is stored by reference, so addMembers and deselectMember also change the
     * caller's list. The adapter is checkable only when mode is in
     * PermissionTable.MULTI_SELECT_MODES.
     */
    public FlatMemberAdapter(Context context, ArrayList<Object> items, int mode, SelectionListener listener) {
        super(true);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.list = items;
        this.listener = listener;
        if (PermissionTable.MULTI_SELECT_MODES.contains(mode))
            this.checkable = true;
    }

    /**
     * Sorts the incoming batch in place with ContactCache.MemberComparator, which also reorders
     * the caller's list, then appends it. Items already shown are not merged into the new order.
     * Nothing is added when the inherited list is null, and no redraw is requested, so the caller
     * must call notifyDataSetChanged.
     */
    public void addMembers(ArrayList<MemberData> list) {
        if (this.list != null) {
            Collections.sort(list, new ContactCache.MemberComparator());
            this.list.addAll(list);
        }
    }

    /**
     * Caches a row's child views so a recycled row skips findViewById. checkView stays null in
     * rows built while the adapter is not checkable.
     */
    public static class FlatMemberViewHolder {
        TextView nameView;
        ImageView avatarView;
        TextView descView;
        ImageView checkView;
        LinearLayout itemLayout;
        ImageView statusView;
        TextView inactivatedView;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    /**
     * The position doubles as the id, so ids change when items are inserted before a row.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Binds the item at position into a new or recycled row. Each branch sets the visibility of
     * the status views it uses, because a recycled row may still carry settings from an item of
     * another type or state.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FlatMemberViewHolder groupMemberViewHolder = null;
        if (convertView == null) {
            // Inflated with a null parent, so the row is not attached here; the list attaches the
            // returned view.
            convertView = inflater.inflate(R.layout.yk_contact_group_member_item, null);
            groupMemberViewHolder = new FlatMemberViewHolder();
            groupMemberViewHolder.avatarView = (ImageView) convertView.findViewById(R.id.yk_contact_group_member_avatar_iv);
            groupMemberViewHolder.nameView = (TextView) convertView.findViewById(R.id.yk_contact_group_member_name_tv);
            groupMemberViewHolder.descView = (TextView) convertView.findViewById(R.id.yk_contact_group_member_desc_tv);
            groupMemberViewHolder.statusView = (ImageView) convertView.findViewById(R.id.yk_member_status_iv);
            groupMemberViewHolder.inactivatedView = (TextView)convertView.findViewById(R.id.yk_member_status_inactivated_tv);
            groupMemberViewHolder.itemLayout = (LinearLayout) convertView.findViewById(R.id.yk_contact_group_member_item);
            // All rows share one listener, which tells them apart only by the position tag set on
            // every bind below.
            groupMemberViewHolder.itemLayout.setOnClickListener(itemClickListener);
            if (this.checkable) {
                groupMemberViewHolder.checkView = (ImageView) convertView.findViewById(R.id.yk_contact_group_member_check_iv);
            }

            convertView.setTag(groupMemberViewHolder);
        } else {
            groupMemberViewHolder = (FlatMemberViewHolder) convertView.getTag();
        }

        Object data = this.list.get(position);
        // read back by itemClickListener
        groupMemberViewHolder.itemLayout.setTag(position);
        if (this.checkable) {
            // Enabled and activated are reset first on every bind. Only a checked member disables
            // the row, and only a non-enabled member activates it.
            groupMemberViewHolder.itemLayout.setEnabled(true);
            groupMemberViewHolder.itemLayout.setActivated(false);
            if (data instanceof GroupData) {
                groupMemberViewHolder.checkView.setVisibility(View.GONE);
                groupMemberViewHolder.statusView.setVisibility(View.VISIBLE);
                groupMemberViewHolder.inactivatedView.setVisibility(View.GONE);
                GroupData groupData = (GroupData) data;
                groupMemberViewHolder.nameView.setText(highlightText(context, groupData.getName(), groupData.getInitials()));
                // The child-count resource is a format pattern filled with groupData.getCount().
                groupMemberViewHolder.descView.setText(String.format(context.getResources().getString(R.string.library_child_member_count), groupData.getCount()));
                com.squareup.picasso.Picasso.with(context).load(R.drawable.department_head_icon).into(groupMemberViewHolder.avatarView);
                groupMemberViewHolder.statusView.setBackgroundResource(R.drawable.ic_right_nav);
            } else {
                MemberData member = (MemberData) data;
                groupMemberViewHolder.nameView.setText(highlightText(context, member.getName(), member.getMemberLetter()));
                groupMemberViewHolder.descView.setText(highlightText(context, member.getEmail(), ""));
                AvatarLoader.getInstance().loadAvatar(context, (Avatar) member, (View) groupMemberViewHolder.avatarView);
                // In checkable mode only enabled members show a check box. Members in any other
                // state get an activated row and a status indicator instead.
                if (member.getState() == MemberData.MEMBER_STATE_ENABLE) {
                    groupMemberViewHolder.statusView.setVisibility(View.GONE);
                    groupMemberViewHolder.inactivatedView.setVisibility(View.GONE);
                    groupMemberViewHolder.checkView.setVisibility(View.VISIBLE);
                    // A checked member gets the gray box and a disabled layout, so a tap does not
                    // reach itemClickListener. An unchecked member gets the selector drawable,
                    // whose selected state follows isSelected.
                    if (member.isChecked()) {
                        groupMemberViewHolder.checkView.setBackgroundResource(R.drawable.checkbox_gray);
                        groupMemberViewHolder.itemLayout.setEnabled(false);
                    } else {
                        groupMemberViewHolder.checkView.setBackgroundResource(R.drawable.check_box_selector);
                        groupMemberViewHolder.itemLayout.setEnabled(true);
                        groupMemberViewHolder.checkView.setSelected(member.isSelected());
                    }
                } else {
                    // For example, a MEMBER_STATE_INACTIVATED member shows the inactivated text
                    // and no check box. Any other non-enabled state shows the disable icon.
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
            // Enabled is not reset here, because this mode never disables a row. checkView is
            // never touched, since it was not looked up.
            groupMemberViewHolder.itemLayout.setActivated(false);
            if (data instanceof GroupData) {
                groupMemberViewHolder.statusView.setVisibility(View.VISIBLE);
                groupMemberViewHolder.inactivatedView.setVisibility(View.GONE);
                groupMemberViewHolder.statusView.setBackgroundResource(R.drawable.ic_right_nav);
                GroupData groupData = (GroupData) data;
                com.squareup.picasso.Picasso.with(context).load(R.drawable.department_head_icon).into(groupMemberViewHolder.avatarView);
                groupMemberViewHolder.nameView.setText(highlightText(context, groupData.getName(), groupData.getInitials()));
                groupMemberViewHolder.descView.setText(String.format(context.getResources().getString(R.string.library_child_member_count), groupData.getCount()));
            } else {
                MemberData member = (MemberData) data;
                groupMemberViewHolder.nameView.setText(highlightText(context, member.getName(), member.getMemberLetter()));
                groupMemberViewHolder.descView.setText(highlightText(context, member.getEmail(), ""));
                AvatarLoader.getInstance().loadAvatar(context, (Avatar) member, (View) groupMemberViewHolder.avatarView);
                // An enabled member shows the navigation arrow. An inactivated member shows the
                // text instead, and any other state shows the disable icon; both of these mark the
                // row activated.
                if (member.getState() == MemberData.MEMBER_STATE_ENABLE) {
                    groupMemberViewHolder.statusView.setVisibility(View.VISIBLE);
                    groupMemberViewHolder.inactivatedView.setVisibility(View.GONE);
                    groupMemberViewHolder.statusView.setBackgroundResource(R.drawable.ic_right_nav);
                }else if (member.getState() == MemberData.MEMBER_STATE_INACTIVATED){
                    groupMemberViewHolder.inactivatedView.setVisibility(View.VISIBLE);
                    groupMemberViewHolder.statusView.setVisibility(View.GONE);
                    groupMemberViewHolder.itemLayout.setActivated(true);
                }else {
                    groupMemberViewHolder.itemLayout.setActivated(true);
                    groupMemberViewHolder.statusView.setVisibility(View.VISIBLE);
                    groupMemberViewHolder.inactivatedView.setVisibility(View.GONE);
                    groupMemberViewHolder.statusView.setBackgroundResource(R.drawable.yk_member_state_ic_disable);
                }
            }
        }

        return convertView;
    }

    /**
     * Reads the Integer position tag and reloads the item through getItem, so it acts on whatever
     * the list holds at that position now. Groups always go to onClickItem. In checkable mode a
     * member goes to onCheckItem with its selection negated: an unselected member yields true. The
     * adapter does not change isSelected itself.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            Object data = getItem(position);

            if (data instanceof GroupData) {
                listener.onClickItem(position);

            }else {
                MemberData member = (MemberData) data;
                if (checkable){
                    listener.onCheckItem(!member.isSelected(), position);
                }else{
                    listener.onClickItem(position);
                }
            }
        }
    };

    /**
     * Replaces the list instead of emptying it, so the list passed to the constructor keeps its
     * items. The redraw is requested at once.
     */
    public void clear() {
        list = new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * Finds the first MemberData with the same member id, clears its selection and redraws. Groups
     * are skipped, and when nothing matches, no change or redraw happens.
     */
    public void deselectMember(MemberData member) {
        for (Object object : list) {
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
