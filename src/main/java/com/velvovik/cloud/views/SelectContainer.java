/*
 * Shows the items picked so far in a horizontal strip, with a role row and a confirm button, and
 * reports taps on that strip. bindView must run first to find the child views; setMembers then
 * toggles their visibility from the list size and creates or refreshes the adapter. Members appear
 * as avatars and groups as name text. A tap on an item passes it to every listener registered
 * under a string key.
 */
package com.velvovik.cloud.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.library.data.SelectableData;
import com.velvovik.library.views.HorizontalListView;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectContainer<T extends SelectableData> implements AdapterView.OnItemClickListener {

    public interface SelectContainerHost<V extends SelectableData> {

        void addListener(SelectListener listener, String key);

        void setItems(ArrayList<V> items);

        int getMode();

        int getMaxCount();

        int getLimit();

        ArrayList<V> getSelectedItems();

        ArrayList<MemberData> getMemberList();

        FileData3 getCurrentFolder();
    }

    public interface SelectListener<M extends SelectableData> {

        void onSelected(M member);
    }

    public interface RoleVisibilityChecker {

        boolean isRoleVisible();
    }

    /**
     * Caches the two child views on the row's tag, so a recycled row skips findViewById.
     */
    private static class ViewHolder {
        public TextView nameView;
        public ImageView avatarView;
    }

    private static class SelectAdapter<E extends SelectableData> extends BaseAdapter {

        /**
         * Holds the caller's list reference, not a copy; setItems only swaps the reference, and
         * the list must be re-shown with notifyDataSetChanged.
         */
        private ArrayList<E> items;
        private Context context;
        private LayoutInflater inflater;

        public SelectAdapter(
                Context context,
                ArrayList<E> items) {

            this.context = context;
            this.items = items;
            inflater = LayoutInflater.from(context);
        }

        public void setItems(ArrayList<E> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return items != null ? items.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.select_container_item, null);
                viewHolder = new ViewHolder();
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.select_container_item_group_tv);
                viewHolder.avatarView = (ImageView) convertView.findViewById(R.id.select_container_item_member_iv);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            E item = items.get(position);
            // Only a member whose isChecked() is false enters the binding block; a checked member
            // leaves the row's views as they were. Items that are neither MemberData nor GroupData
            // are also left unbound.
            if (item instanceof MemberData) {
                MemberData memberData = (MemberData) item;
                if (!memberData.isChecked()) {
                    AvatarLoader.getInstance().loadAvatar(context, memberData, viewHolder.avatarView);
                    viewHolder.nameView.setVisibility(View.GONE);
                    viewHolder.avatarView.setVisibility(View.VISIBLE);
                    viewHolder.avatarView.setSelected(true);
                }

            } else if (item instanceof GroupData) {
                GroupData groupData = (GroupData) item;
                viewHolder.nameView.setText(groupData.getName());
                viewHolder.nameView.setVisibility(View.VISIBLE);
                viewHolder.avatarView.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    private Context context;
    private LinearLayout container;
    private TextView roleNameView;
    private HorizontalListView selectedList;
    private Button confirmButton;
    private LinearLayout roleContainer;
    private SelectAdapter<T> adapter;
    private RoleVisibilityChecker roleChecker;

    /**
     * One listener per key: adding under an existing key replaces the earlier listener, and
     * HashMap iteration gives no fixed notification order.
     */
    private HashMap<String, SelectListener<T>> listeners = new HashMap<String, SelectListener<T>>();

    public void addListener(SelectListener listener, String key) {

        this.listeners.put(key, listener);
    }

    public SelectContainer(Context context, RoleVisibilityChecker roleChecker) {
        this.context = context;
        this.roleChecker = roleChecker;
    }

    /**
     * Both the selected strip and the role row start hidden; they appear only after setMembers
     * receives a non-empty list.
     */
    public void bindView(LinearLayout view) {

        container = view;
        roleContainer = (LinearLayout) container.findViewById(R.id.select_container_role_ll);

        selectedList = (HorizontalListView) container.findViewById(R.id.select_container_member_selected_hls);
        selectedList.setVisibility(View.GONE);

        roleNameView = (TextView) container.findViewById(R.id.select_container_member_role_name_tv);

        roleContainer.setVisibility(View.GONE);

        confirmButton = (Button) container.findViewById(R.id.select_container_member_selected_confirm_btn);
    }

    /**
     * Does nothing before bindView has found the role name view.
     */
    public void setRoleName(String roleName) {
        if (roleNameView != null) {
            roleNameView.setText(roleName);
        }
    }

    /**
     * Does nothing until bindView has run. The role row is toggled only while the checker reports
     * roles visible; otherwise it keeps its current visibility. The first call creates the adapter
     * and click listener, and later calls reuse it.
     */
    public void setMembers(final ArrayList<T> members) {
        if (selectedList != null) {
            selectedList.setVisibility(members.size() == 0 ? View.GONE : View.VISIBLE);
            if (roleContainer != null && roleChecker.isRoleVisible())
                roleContainer.setVisibility(members.size() == 0 ? View.GONE : View.VISIBLE);
            if (adapter == null) {
                adapter = new SelectAdapter<>(context, members);
                selectedList.setAdapter(adapter);
                selectedList.setOnItemClickListener(this);
            } else {
                adapter.setItems(members);
                adapter.notifyDataSetChanged();
            }

            // Scrolling happens only with two or more items; for 3 members lastIndex is 2. post()
            // runs setSelection after the queued layout pass.
            final int lastIndex = members.size() - 1;
            if (lastIndex > 0) {
                selectedList.post(new Runnable() {

                    @Override
                    public void run() {
                        selectedList.setSelection(lastIndex);
                    }
                });
            }

            confirmButton.setVisibility(members.size() == 0 ? View.GONE : View.VISIBLE);
            // The button is enabled exactly when the list is non-empty, matching its visibility.
            confirmButton.setEnabled(members.size() > 0 ? true : false);
        }
    }

    /**
     * Must be called after bindView, since confirmButton is assigned there.
     */
    public void setConfirmListener(View.OnClickListener listener) {

        confirmButton.setOnClickListener(listener);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The unchecked cast assumes the adapter holds only T items; every registered listener
        // receives the same item.
        T object = (T) parent.getItemAtPosition(position);
        for (HashMap.Entry<String, SelectListener<T>> listener : listeners.entrySet()) {
            listener.getValue().onSelected(object);
        }
    }
}
