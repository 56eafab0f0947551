/*
 * Flattens sections of MountInfo2 into one list, where each section is a header row followed by
 * its libraries. build fills the parallel lists sectionNames and sections: pinned shortcuts first,
 * then enterprises in the order of ents. For every adapter call, locate maps a flat position back
 * to a section and an index inside it. Headers are disabled, so only library rows can be tapped,
 * and each tap reports the section, the index in the section and the flat position.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.EnterpriseData;
import com.velvovik.cloud.data.MountInfo2;
import com.velvovik.cloud.manager.AvatarLoader;

import java.util.ArrayList;

/**
 * The libraries to choose from, in sections: the pinned libraries first, then one section per
 * enterprise. Enterprises without libraries get no section. A tap on a library reports its
 * section and its position in the section.
 */
public class LibrarySectionAdapter extends BaseAdapter {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_CHILD = 1;

    private final Context context;
    private final LayoutInflater inflater;
    private final OnChildClickListener listener;
    /**
     * sectionNames and sections share indices: name i heads list i.
     */
    private final ArrayList<String> sectionNames = new ArrayList<>();
    private final ArrayList<ArrayList<MountInfo2>> sections = new ArrayList<>();

    public LibrarySectionAdapter(Context context, SparseArray<ArrayList<MountInfo2>> mountsByEnt,
                                 ArrayList<EnterpriseData> ents, ArrayList<MountInfo2> shortcuts,
                                 OnChildClickListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        build(mountsByEnt, ents, shortcuts);
    }

    public void setData(SparseArray<ArrayList<MountInfo2>> mountsByEnt, ArrayList<EnterpriseData> ents,
                        ArrayList<MountInfo2> shortcuts) {
        build(mountsByEnt, ents, shortcuts);
        notifyDataSetChanged();
    }

    private void build(SparseArray<ArrayList<MountInfo2>> mountsByEnt, ArrayList<EnterpriseData> ents,
                       ArrayList<MountInfo2> shortcuts) {
        sectionNames.clear();
        sections.clear();
        // The pinned section exists only when there are shortcuts; when shortcuts are null or
        // empty, section 0 is the first enterprise with libraries.
        if (shortcuts != null && shortcuts.size() > 0) {
            sectionNames.add(context.getString(R.string.lib_setting_to_top));
            sections.add(shortcuts);
        }
        if (ents != null && mountsByEnt != null) {
            for (EnterpriseData ent : ents) {
                // Libraries are looked up by enterprise id. An enterprise that is absent from the
                // map or has no libraries adds no section.
                ArrayList<MountInfo2> mounts = mountsByEnt.get(ent.getEntId());
                if (mounts != null && mounts.size() > 0) {
                    sectionNames.add(ent.getEntName());
                    sections.add(mounts);
                }
            }
        }
    }

    public MountInfo2 getChild(int section, int position) {
        return sections.get(section).get(position);
    }

    /**
     * {section, position in section}; position -1 for a section header.
     */
    private int[] locate(int position) {
        // Walks the sections, subtracting one for each header and the section size for its
        // children. With sections of sizes 2 and 3: position 0 gives {0,-1}, 2 gives {0,1}, 3
        // gives {1,-1}, 6 gives {1,2}, and 7 falls past the end as {-1,-1}.
        int index = position;
        for (int section = 0; section < sections.size(); section++) {
            if (index == 0) {
                return new int[]{section, -1};
            }
            index--;
            int size = sections.get(section).size();
            if (index < size) {
                return new int[]{section, index};
            }
            index -= size;
        }
        return new int[]{-1, -1};
    }

    @Override
    public int getCount() {
        int count = 0;
        for (ArrayList<MountInfo2> section : sections) {
            // Each section adds its size plus one for its header.
            count += section.size() + 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int[] at = locate(position);
        if (at[0] < 0) {
            return null;
        }
        // A header position yields the section name, a child position its MountInfo2, and a
        // position past the end null.
        return at[1] < 0 ? sectionNames.get(at[0]) : getChild(at[0], at[1]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Any position that locate gives child index -1 counts as a header, including one past the
        // end.
        return locate(position)[1] < 0 ? TYPE_HEADER : TYPE_CHILD;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers are not enabled, so the list does not report taps on them.
        return getItemViewType(position) == TYPE_CHILD;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final int[] at = locate(position);
        // Headers and children use different layouts; the two view types keep a recycled header
        // view from being reused for a child.
        if (at[1] < 0) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.contact_header_item, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.contact_header_name)).setText(sectionNames.get(at[0]));
            ((TextView) convertView.findViewById(R.id.contact_header_count))
                    .setText("(" + sections.get(at[0]).size() + ")");
            return convertView;
        }
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.search_mount_item, parent, false);
        }
        MountInfo2 mount = getChild(at[0], at[1]);
        ((TextView) convertView.findViewById(R.id.search_mount_name_tv)).setText(mount.getOrgName());
        AvatarLoader.getInstance().loadAvatar(context, mount, convertView.findViewById(R.id.search_mount_img_iv));
        // A new listener is set on each bind so that a recycled view reports its current section,
        // index and position, captured in at and position. The parent is passed on only when it is
        // an AdapterView.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onChildClick(parent instanceof AdapterView ? (AdapterView<?>) parent : null, v,
                            at[0], at[1], position);
                }
            }
        });
        return convertView;
    }

    public interface OnChildClickListener {
        void onChildClick(AdapterView<?> parent, View v, int groupPosition, int childPosition, long id);
    }
}
