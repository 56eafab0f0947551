/*
 * Feeds a two-level expandable tree of enterprises and their libraries, with a pinned group header
 * that stays on top while scrolling. When headerItems is non-empty, an extra top group sits at
 * position 0 listing those items, and every enterprise group shifts down by one. Every method that
 * maps a group position to data applies that offset; e.g. with two header items and enterprises A
 * and B, position 0 is the top group with two children and position 2 is B. Enterprises whose
 * child list in childrenMap is missing or empty are dropped on construction and on updateData. The
 * chosen child of each group is remembered per enterprise id in selectedPositions.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.EnterpriseData;
import com.velvovik.cloud.data.MountInfo2;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.cloud.views.IphoneTreeView;
import com.velvovik.library.util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class CloudTreeAdapter extends BaseExpandableListAdapter implements IphoneTreeView.HeaderAdapter {
    /**
     * Enterprise groups, pruned in place by removeEmptyGroups, so the caller's list loses the
     * empty ones too.
     */
    private ArrayList<EnterpriseData> groups;
    /**
     * Child lists keyed by enterprise id.
     */
    private SparseArray<ArrayList<MountInfo2>> childrenMap;
    private Context context;
    private IphoneTreeView treeView;
    /**
     * Names for Integer header items; item i uses entry i-1.
     */
    private ArrayList<String> headerNames;
    /**
     * Holds a single entry, the label of the top group.
     */
    private ArrayList<String> topGroupNames;
    /**
     * Rows of the top group, either MountInfo2 objects or Integer indexes into headerNames and
     * circleColors; an empty list means there is no top group.
     */
    private ArrayList<Object> headerItems;
    /**
     * Remembered child position per enterprise id, with key -1 for the top group.
     */
    private HashMap<Integer, Integer> selectedPositions;
    /**
     * Icons for Integer header items, picked by the same i-1 index as headerNames.
     */
    final int[] circleColors = {R.drawable.circle_orange, R.drawable.circle_yellow, R.drawable.circle_red, R.drawable.circle_green, R.drawable.circle_blue, R.drawable.circle_purple};

    public CloudTreeAdapter(Context context,
                            IphoneTreeView treeView,
                            SparseArray<ArrayList<MountInfo2>> childrenMap,
                            ArrayList<EnterpriseData> groups,
                            ArrayList<Object> headerItems,
                            ArrayList<String> headerNames) {
        this.context = context;
        this.treeView = treeView;
        this.childrenMap = childrenMap;
        this.groups = groups;
        this.headerItems = headerItems;
        this.headerNames = headerNames;
        this.selectedPositions = new HashMap<>();
        this.topGroupNames = new ArrayList<>();
        topGroupNames.add(context.getResources().getString(R.string.lib_setting_to_top));
        removeEmptyGroups();
    }

    /**
     * Removes through the iterator so the list can be pruned while it is walked; calling remove on
     * the list inside the loop would throw ConcurrentModificationException.
     */
    private void removeEmptyGroups() {
        Iterator<EnterpriseData> iterator = groups.iterator();
        while (iterator.hasNext()) {
            EnterpriseData data = iterator.next();
            if (childrenMap.get(data.getEntId()) == null || childrenMap.get(data.getEntId()).size() == 0) {
                iterator.remove();
            }
        }
    }

    /**
     * Replaces all data and prunes again; selectedPositions is kept, and because it is keyed by
     * enterprise id, saved positions stay with their enterprise even if group positions move.
     */
    public void updateData(SparseArray<ArrayList<MountInfo2>> childrenMap, ArrayList<EnterpriseData> groups, ArrayList<Object> headerItems, ArrayList<String> headerNames) {
        this.childrenMap = childrenMap;
        this.groups = groups;
        this.headerItems = headerItems;
        this.headerNames = headerNames;
        removeEmptyGroups();
    }

    /**
     * Returns the live map, so callers can keep it and hand it back later through
     * setSelectedPositions.
     */
    public HashMap<Integer, Integer> getSelectedPositions() {
        return selectedPositions;
    }

    public void setSelectedPositions(HashMap<Integer, Integer> selectedPositions) {
        this.selectedPositions = selectedPositions;
    }

    @Override
    public int getGroupCount() {
        int count = groups.size();

        // One extra group for the top group when there are header items.
        return headerItems.size() != 0 ? count + 1 : count;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int count = 0;

        // Without header items the position indexes groups directly; otherwise position 0 is the
        // top group and the rest shift by one. An out-of-range position makes getGroupLibrary
        // return null, which leaves the count at 0.
        if (headerItems.size() == 0) {
            EnterpriseData library = getGroupLibrary(groupPosition);
            if (library != null) {
                if (getChildList(library.getEntId()) != null) {
                    count = childrenMap.get(library.getEntId()).size();
                }
            }
        } else {
            if (groupPosition != 0) {
                EnterpriseData library = getGroupLibrary(groupPosition - 1);
                if (library != null) {
                    if (getChildList(library.getEntId()) != null) {
                        count = childrenMap.get(library.getEntId()).size();
                    }
                }
            } else {
                count = headerItems.size();
            }
        }


        return count;
    }

    /**
     * Returns the top group's label String at position 0 when header items exist, otherwise an
     * EnterpriseData; the selection methods rely on that type to choose their key.
     */
    @Override
    public Object getGroup(int groupPosition) {
        Object object = null;
        if (headerItems.size() == 0) {
            object = groups.get(groupPosition);
        } else {
            if (groupPosition == 0) {
                object = topGroupNames.get(groupPosition);
            } else {
                object = groups.get(groupPosition - 1);
            }
        }

        return object;
    }

    /**
     * Returns a MountInfo2, an Integer header item, or null when the position is out of range or
     * the enterprise has no child list.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Object object = null;
        if (headerItems.size() == 0) {
            EnterpriseData library = getGroupLibrary(groupPosition);
            if (library != null) {
                ArrayList<MountInfo2> mountInfo2s = getChildList(library.getEntId());
                if (mountInfo2s != null) {
                    object = mountInfo2s.get(childPosition);
                }
            }
        } else {
            if (groupPosition == 0) {
                object = headerItems.get(childPosition);
            } else {
                EnterpriseData library = getGroupLibrary(groupPosition - 1);
                if (library != null) {
                    ArrayList<MountInfo2> mountInfo2s = getChildList(library.getEntId());
                    if (mountInfo2s != null) {
                        object = mountInfo2s.get(childPosition);
                    }
                }
            }
        }

        return object;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.cloud_fragment_group, null);

            holder = new GroupViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.group_name);
            holder.countView = (TextView) convertView.findViewById(R.id.group_count);
            holder.indicatorView = (ImageView) convertView.findViewById(R.id.group_indicator);

            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }


        // Each case shows the name and the count in "(n)" form, and the arrow follows the expanded
        // flag.
        if (headerItems.size() == 0) {
            holder.nameView.setText(groups.get(groupPosition).getEntName());
            holder.countView.setText("(" + getChildrenCount(groupPosition) + ")");
            if (isExpanded) {
                holder.indicatorView.setImageResource(R.drawable.item_down);
            } else {
                holder.indicatorView.setImageResource(R.drawable.item_right);
            }
        } else {
            if (groupPosition == 0) {
                holder.nameView.setText(topGroupNames.get(groupPosition));
                holder.countView.setText("(" + getChildrenCount(groupPosition) + ")");
                if (isExpanded) {
                    holder.indicatorView.setImageResource(R.drawable.item_down);
                } else {
                    holder.indicatorView.setImageResource(R.drawable.item_right);
                }
            } else {
                holder.nameView.setText(groups.get(groupPosition - 1).getEntName());
                holder.countView.setText("(" + getChildrenCount(groupPosition) + ")");
                if (isExpanded) {
                    holder.indicatorView.setImageResource(R.drawable.item_down);
                } else {
                    holder.indicatorView.setImageResource(R.drawable.item_right);
                }
            }
        }


        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.cloud_fragment_child, null);

            holder = new ChildViewHolder();
            holder.iconView = (ImageView) convertView.findViewById(R.id.item_icon_iv);
            holder.titleView = (TextView) convertView.findViewById(R.id.item_title_tv);
            holder.capacityView = (TextView) convertView.findViewById(R.id.tv_child_item_capacity);
            holder.descView = (TextView) convertView.findViewById(R.id.item_desc_tv);

            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        // Enterprise rows show library name, used size and member count; the size is the
        // organisation figure when the library's entId is positive and the plain used size
        // otherwise.
        if (headerItems.size() == 0) {
            int entId = groups.get(groupPosition).getEntId();
            // removeEmptyGroups keeps only enterprises with a non-empty list, so this lookup finds
            // one as long as childrenMap has not changed since the last prune.
            MountInfo2 mountInfo2 = childrenMap.get(entId).get(childPosition);
            holder.titleView.setText(mountInfo2.getOrgName());
            holder.capacityView.setText(DateUtil.formatFileSize(context, mountInfo2.getEntId() > 0 ? mountInfo2.getSizeOrgUse() : mountInfo2.getSizeUse()));
            holder.descView.setText(String.format(context.getResources().getString(R.string.library_child_member_count), mountInfo2.getMemberCount()));

            AvatarLoader.getInstance().loadMemberAvatar(context, mountInfo2, holder.iconView);
        } else {
            // Visibility is reset first because Integer header rows hide these two views, and this
            // row view may be reused for a different kind of row.
            holder.capacityView.setVisibility(View.VISIBLE);
            holder.descView.setVisibility(View.VISIBLE);
            if (groupPosition == 0) {
                Object object = headerItems.get(childPosition);
                if(object instanceof MountInfo2) {
                    MountInfo2 mountInfo2 = (MountInfo2) object;
                    holder.titleView.setText(mountInfo2.getOrgName());
                    holder.capacityView.setText(DateUtil.formatFileSize(context, mountInfo2.getEntId() > 0 ? mountInfo2.getSizeOrgUse() : mountInfo2.getSizeUse()));
                    holder.descView.setText(String.format(context.getResources().getString(R.string.library_child_member_count), mountInfo2.getMemberCount()));

                    AvatarLoader.getInstance().loadMemberAvatar(context, mountInfo2, holder.iconView);
                }else {
                    // An Integer item i is shown only if it lies from 1 to headerNames.size(); it
                    // picks the name and icon at i-1 and hides size and member count, e.g. i = 2
                    // uses headerNames[1] and circleColors[1].
                    int i = (Integer)object;
                    if(i>0&& i<=headerNames.size()){
                        holder.titleView.setText(headerNames.get(i-1));
                        holder.iconView.setImageResource(circleColors[i-1]);
                        holder.capacityView.setVisibility(View.GONE);
                        holder.descView.setVisibility(View.GONE);
                    }
                }
            } else {
                int entId = groups.get(groupPosition - 1).getEntId();

                MountInfo2 mountInfo2 = childrenMap.get(entId).get(childPosition);

                holder.titleView.setText(mountInfo2.getOrgName());
                holder.capacityView.setText(DateUtil.formatFileSize(context, mountInfo2.getEntId() > 0 ? mountInfo2.getSizeOrgUse() : mountInfo2.getSizeUse()));
                holder.descView.setText(String.format(context.getResources().getString(R.string.library_child_member_count), mountInfo2.getMemberCount()));

                AvatarLoader.getInstance().loadMemberAvatar(context, mountInfo2, holder.iconView);
            }
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    // State of the pinned group header for the given position
    @Override
    public int getHeaderState(int groupPosition, int childPosition) {
        // Pushed up when on the last child of the group; gone when on a collapsed group's own row,
        // where childPosition is -1; visible in every other case.
        return childPosition == getChildrenCount(groupPosition) - 1 ? PINNED_HEADER_PUSHED_UP :
                (childPosition == -1 && (!treeView.isGroupExpanded(groupPosition)) ? PINNED_HEADER_GONE :
                        PINNED_HEADER_VISIBLE);
    }

    @Override
    public void updateGroupHeader(View header, int groupPosition, int childPosition, int alpha) {
        // Gives the pinned header the same name and "(n)" count as getGroupView, with the same
        // position offset.
        if (headerItems.size() == 0) {
            ((TextView) header.findViewById(R.id.head_group_name)).setText(groups
                    .get(groupPosition).getEntName());
            ((TextView) header.findViewById(R.id.head_group_count)).setText("(" + getChildrenCount(groupPosition) + ")");
        } else {
            if (groupPosition == 0) {
                ((TextView) header.findViewById(R.id.head_group_name)).setText(topGroupNames.get(groupPosition));
                ((TextView) header.findViewById(R.id.head_group_count)).setText("(" + getChildrenCount(groupPosition) + ")");
            } else {
                ((TextView) header.findViewById(R.id.head_group_name)).setText(groups
                        .get(groupPosition - 1).getEntName());
                ((TextView) header.findViewById(R.id.head_group_count)).setText("(" + getChildrenCount(groupPosition) + ")");
            }
        }

    }

    @Override
    public void setGroupSelection(int groupPosition, int childPosition) {
        // The top group, whose getGroup value is a String, is stored under key -1; enterprises are
        // stored under their entId.
        Object object = getGroup(groupPosition);
        if(object instanceof EnterpriseData){
            EnterpriseData data = (EnterpriseData) object;
            selectedPositions.put(data.getEntId(),childPosition);
        }else {
            selectedPositions.put(-1,childPosition);
        }
    }

    @Override
    public int getGroupSelection(int groupPosition) {
        // Falls back to child position 0 when nothing has been saved for the group.
        int selectedPosition = 0;
        Object object = getGroup(groupPosition);
        int key = -1;
        if(object instanceof EnterpriseData){
            EnterpriseData data = (EnterpriseData) object;
            key = data.getEntId();
        }

        if (selectedPositions.containsKey(key)) {
            selectedPosition = selectedPositions.get(key);
        }

        return selectedPosition;
    }

    /**
     * Returns null instead of throwing for positions outside groups; callers treat that as an
     * empty group.
     */
    private EnterpriseData getGroupLibrary(int position) {
        EnterpriseData library = null;
        try {
            library = groups.get(position);
        } catch (IndexOutOfBoundsException e) {
        }
        return library;
    }

    private ArrayList<MountInfo2> getChildList(int entId) {
        return childrenMap.get(entId);
    }


    /**
     * Views of one group row, kept in the row's tag.
     */
    public static class GroupViewHolder {
        TextView nameView;
        TextView countView;
        ImageView indicatorView;
    }

    /**
     * Views of one child row, kept in the row's tag; capacityView and descView are hidden for
     * Integer header items.
     */
    public static class ChildViewHolder {
        ImageView iconView;
        TextView titleView;
        TextView descView;
        TextView capacityView;
    }
}
