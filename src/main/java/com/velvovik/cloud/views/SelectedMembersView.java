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
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.util.Logger;
import com.velvovik.library.views.HorizontalListView;

import java.util.ArrayList;

/**
 * The bar of picked members above a member list: one avatar per picked member and a confirm
 * button. A tap on an avatar asks the screen to drop that member.
 */
public class SelectedMembersView<T extends BaseData> implements AdapterView.OnItemClickListener {

    public interface OnRemoveListener {
        void onItemRemove(BaseData data);
    }

    public interface OnSearchListener {
        void onSearch(String query);

        void onSearchCleared();

        boolean onSearchClose();
    }

    private final Context context;
    private final View.OnClickListener confirmListener;
    private OnRemoveListener removeListener;
    private HorizontalListView selectedList;
    private Button confirmButton;
    private MembersAdapter adapter;
    private ArrayList<T> members = new ArrayList<>();

    public SelectedMembersView(Context context, View.OnClickListener confirmListener) {
        this.context = context;
        this.confirmListener = confirmListener;
    }

    public void setContainer(LinearLayout container) {
        View roleContainer = container.findViewById(R.id.select_container_role_ll);
        if (roleContainer != null) {
            roleContainer.setVisibility(View.GONE);
        }
        selectedList = (HorizontalListView) container.findViewById(R.id.select_container_member_selected_hls);
        confirmButton = (Button) container.findViewById(R.id.select_container_member_selected_confirm_btn);
        confirmButton.setOnClickListener(confirmListener);
        adapter = new MembersAdapter();
        selectedList.setAdapter(adapter);
        selectedList.setOnItemClickListener(this);
        show();
    }

    public void setOnRemoveListener(OnRemoveListener listener) {
        removeListener = listener;
    }

    public void bind(Context context, String owner) {
        Logger.d("SelectedMembersView", "bound to " + owner);
    }

    public void setMembers(ArrayList<T> members) {
        this.members = members != null ? members : new ArrayList<T>();
        show();
    }

    private void show() {
        if (selectedList == null) {
            return;
        }
        boolean empty = members.isEmpty();
        selectedList.setVisibility(empty ? View.GONE : View.VISIBLE);
        confirmButton.setVisibility(empty ? View.GONE : View.VISIBLE);
        confirmButton.setEnabled(!empty);
        adapter.notifyDataSetChanged();
        final int last = members.size() - 1;
        if (last > 0) {
            selectedList.post(new Runnable() {
                @Override
                public void run() {
                    selectedList.setSelection(last);
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (removeListener != null && position >= 0 && position < members.size()) {
            removeListener.onItemRemove(members.get(position));
        }
    }

    private class MembersAdapter extends BaseAdapter {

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
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.select_container_item, parent, false);
            }
            TextView nameView = (TextView) convertView.findViewById(R.id.select_container_item_group_tv);
            ImageView avatarView = (ImageView) convertView.findViewById(R.id.select_container_item_member_iv);
            T item = members.get(position);
            if (item instanceof MemberData) {
                AvatarLoader.getInstance().loadAvatar(context, (MemberData) item, avatarView);
                nameView.setVisibility(View.GONE);
                avatarView.setVisibility(View.VISIBLE);
            } else if (item instanceof GroupData) {
                nameView.setText(((GroupData) item).getName());
                nameView.setVisibility(View.VISIBLE);
                avatarView.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
}
