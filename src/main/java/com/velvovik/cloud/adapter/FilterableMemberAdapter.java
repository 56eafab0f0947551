/*
 * Keeps an unfiltered snapshot of the members and a visible list that the filter replaces. A query
 * matches, ignoring case, on name, member letter, and email only when filterByEmail is set.
 * Matches are computed in performFiltering and then become the visible items in publishResults.
 * There they are sorted with MemberComparator if they hold MemberData, and the view is refreshed.
 * The snapshot comes from setItems or, failing that, from items on the first filter run.
 */
package com.velvovik.cloud.adapter;

import android.widget.Filter;
import android.widget.Filterable;

import com.velvovik.cloud.data.AbstractMember;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.manager.ContactCache;
import com.velvovik.library.adapter.ListBaseAdapter;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 有Filter功能的Adapter
 * */
public abstract class FilterableMemberAdapter<T extends AbstractMember> extends ListBaseAdapter implements Filterable {
    /**
     * Visible rows; every filter result replaces this reference.
     */
    protected ArrayList<T> items;
    /**
     * Source that every filter pass searches, so narrowing the query again does not search only
     * the previous result.
     */
    protected ArrayList<T> originalItems;
    protected boolean filterByEmail;

    public FilterableMemberAdapter(boolean filterByEmail) {
        this.filterByEmail = filterByEmail;
    }

    public void setItems(ArrayList<T> items) {
        this.items = items;

        if (this.items == null) {
            originalItems = new ArrayList<>();
        } else {
            // ArrayList.clone copies the list, not the members, so reassigning items to filter
            // results never shrinks this snapshot.
            originalItems = (ArrayList<T>) this.items.clone();
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                items = (ArrayList<T>) results.values;
                // The size check guards get(0) on an empty result, and sorting happens only when
                // the elements are MemberData.
                if (items.size() >0 && items.get(0) instanceof MemberData) {
                    Collections.sort(items, new ContactCache.MemberComparator());
                }
                notifyDataSetChanged();
            }

            @SuppressWarnings("unchecked")
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                Filter.FilterResults results = new Filter.FilterResults();

                ArrayList<T> filterList = new ArrayList<>();

                // Subclasses that assign items directly instead of calling setItems leave this
                // null, so the first filter snapshots items here; items must then be non-null.
                if (originalItems == null) {
                    originalItems = (ArrayList<T>) items.clone();
                }


                // A null or empty query publishes the whole snapshot.
                if (constraint == null || constraint.length() == 0) {
                    results.count = originalItems.size();
                    results.values = originalItems;

                } else {
                    // Lowercasing the query once, and each field below, makes matching
                    // case-insensitive; for example "ann" matches the name "JOANNA".
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < originalItems.size(); i++) {
                        T m = originalItems.get(i);
                        // A member is kept if any of its name, member letter or, when
                        // filterByEmail is true, email contains the query.
                        if (m.getName().toLowerCase().contains(constraint) || m.getMemberLetter().toLowerCase().contains(constraint)
                                || (m.getEmail().toLowerCase().contains(constraint) && filterByEmail)) {
                            filterList.add(m);
                        }
                    }
                    results.count = filterList.size();
                    results.values = filterList;
                }

                return results;
            }
        };
    }

    public ArrayList<T> getItems() {
        return items;
    }
}
