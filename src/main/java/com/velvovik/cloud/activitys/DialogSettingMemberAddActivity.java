/*
 * Lets the user pick enabled library members to invite into a dialog. onCreate reads the mount id,
 * dialog id and current dialog members from the intent and looks up the library; initViews then
 * builds the selected-members bar, the paging footer and the scroll listener, and starts the first
 * page load. Pages are fetched in background AsyncTasks at offsets that step by 500, trimmed and
 * marked by filterMembers, and shown through MemberListAdapter2. Item taps, select-all and
 * removals from the bar all keep selectedMembers, the adapter and the select-all row in step, and
 * a confirm click hands selectedMembers to MemberInviter.
 */
package com.velvovik.cloud.activitys;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.MemberListAdapter2;
import com.velvovik.cloud.data.MountInfo2;
import com.velvovik.cloud.data.DialogMember;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.helper.MemberInviter;
import com.velvovik.cloud.net.DataClient;
import com.velvovik.cloud.net.MemberApi;
import com.velvovik.cloud.helper.FileAccessChecker;
import com.velvovik.cloud.helper.NetTipHelper;
import com.velvovik.cloud.views.SelectedMembersView;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.exception.RequestException;
import com.velvovik.library.listener.SearchViewListener;
import com.velvovik.library.util.ToastHelper;

import java.util.ArrayList;
import java.util.Iterator;

public class DialogSettingMemberAddActivity extends BaseActionBarActivity implements SearchView.OnQueryTextListener,
        View.OnClickListener, MemberListAdapter2.OnItemClickListener, SelectedMembersView.OnRemoveListener,
        SelectedMembersView.OnSearchListener, SearchViewListener {
    @BindView(R.id.select_container_ll)
    protected LinearLayout mLl_container;
    @BindView(R.id.dialog_setting_member_add_list)
    protected ListView mLV_list;
    @BindView(R.id.yk_common_empty_view_text_tv)
    protected TextView mTV_Empty;
    @BindView(R.id.yk_common_empty_view_tip_tv)
    protected TextView mTV_emptyTip;
    @BindView(R.id.dialog_setting_member_add_check_ll)
    protected LinearLayout mLL_checkItem;
    @BindView(R.id.yk_internet_empty_view_rl)
    View mNetworkEmptyView;
    private MemberListAdapter2 adapter;
    private SelectedMembersView<MemberData> selectedView;
    /**
     * The same list instance is handed to SelectedMembersView on every change, so it is only ever
     * mutated in place.
     */
    private final ArrayList<MemberData> selectedMembers = new ArrayList<>();
    private String dialogId;
    private MemberInviter inviter;
    /**
     * Set once the first page arrives; onCreateOptionsMenu inflates the search menu only when it
     * is true.
     */
    private boolean membersLoaded;
    /**
     * True while a non-empty query is active, which keeps the select-all row from showing as
     * selected.
     */
    private boolean searching = false;
    private AsyncTask loadTask, loadMoreTask;
    private View footerView;
    private int mountId;
    private MountInfo2 libraryData;
    private ArrayList<DialogMember> existingMembers;
    /**
     * Starts at 0 for the first page; loadNextPage adds 500 before each further request, so
     * requests go out at 0, 500, 1000 and so on.
     */
    private int offset = 0;
    /**
     * loadingMore stops onScroll from reporting the bottom while a page is in flight; hasMore is
     * cleared once a page comes back shorter than 500.
     */
    private boolean loadingMore = false;
    private boolean hasMore = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yk_activity_dialog_setting_member_add);
        setTitle(R.string.yk_dialog_member_add_member);
        ButterKnife.bind(this);
        // Defaults to 0 when the intent has no mount id.
        mountId = getIntent().getIntExtra("mount_id", 0);
        dialogId = getIntent().getStringExtra("dialogId");
        // May be null; every later use checks for that.
        existingMembers = getIntent().getParcelableArrayListExtra("member_in_dialog");
        libraryData = DataClient.getInstance().getLibrary(mountId);
        inviter = new MemberInviter();
        initViews();
    }

    private void initViews() {
        selectedView = new SelectedMembersView<>(this, this);
        selectedView.setContainer(mLl_container);
        selectedView.setMembers(selectedMembers);
        selectedView.setOnRemoveListener(this);
        selectedView.bind(this, DialogSettingMemberAddActivity.class.getSimpleName());
        mNetworkEmptyView.setVisibility(View.GONE);
        // The empty view shows the loading text until loadMembers replaces it.
        mLV_list.setEmptyView(findViewById(R.id.yk_dialog_setting_member_add_empty_view_rl));
        mTV_Empty.setText(R.string.tip_is_loading);
        footerView = getLayoutInflater().inflate(R.layout.message_footer, null);
        // The footer is added here, before loadMembers sets any adapter, and stays hidden until
        // loadMore shows it.
        mLV_list.addFooterView(footerView);
        footerView.setVisibility(View.GONE);
        mLL_checkItem.setOnClickListener(this);
        mLV_list.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int scrollState;
            private boolean atBottom;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.scrollState = scrollState;
                checkLoadMore();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Paging is only considered when the list overflows the screen; if all rows fit,
                // atBottom stays false.
                boolean needScroll = totalItemCount > visibleItemCount;
                if (!loadingMore && needScroll && hasMore) {
                    if (mLV_list != null && mLV_list.getAdapter() != null) {
                        // getAdapter returns the footer-wrapping adapter, so the count includes
                        // the footer row: with 500 members plus the footer, the bottom is reached
                        // when position 500 is visible.
                        atBottom = mLV_list.getLastVisiblePosition() == mLV_list.getAdapter().getCount() - 1;
                    }
                } else {
                    atBottom = false;
                }

            }

            // Runs only on a scroll-state change, so a page loads when a drag or fling comes to
            // rest at the bottom, not during the scroll.
            private void checkLoadMore() {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && atBottom) {
                    loadMore();
                }
            }
        });
        loadMembers();
    }

    private void loadMembers() {
        // When offline, no task starts and membersLoaded stays false, so neither the list nor the
        // search menu appear.
        if (!FileAccessChecker.isNetworkAvailable()) {
            mTV_Empty.setText(R.string.tip_net_is_not_available);
            mNetworkEmptyView.setVisibility(View.VISIBLE);
            NetTipHelper.showNetworkUnavailable();
        } else {
            loadTask = new AsyncTask<Void, Void, Object>() {
                @Override
                protected Object doInBackground(Void... voids) {
                    // If getMembers throws, this empty list is returned; if it returns null, null
                    // is passed on and onPostExecute skips the adapter.
                    ArrayList<MemberData> memberDatas = new ArrayList<>();
                    try {
                        memberDatas = MemberApi.getInstance().getMembers(libraryData, offset);
                        if (memberDatas != null) {
                            // Filtering runs on the background thread, before the page reaches the
                            // UI.
                            filterMembers(memberDatas);
                        }
                    } catch (RequestException e) {
                        e.printStackTrace();
                    }
                    return memberDatas;
                }

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);
                    if (o != null) {
                        ArrayList<MemberData> memberDatas = (ArrayList<MemberData>) o;
                        // Each first-page load creates a new adapter that replaces any earlier
                        // one.
                        adapter = new MemberListAdapter2(DialogSettingMemberAddActivity.this, memberDatas, DialogSettingMemberAddActivity.this);
                        mLV_list.setAdapter(adapter);
                        membersLoaded = true;
                        // The select-all row is hidden when no members remain after filtering.
                        mLL_checkItem.setVisibility(memberDatas.size() > 0 ? View.VISIBLE : View.GONE);
                        // Recreates the options menu now that membersLoaded is true.
                        supportInvalidateOptionsMenu();
                    }
                    // Replaces the loading text whether or not the load succeeded.
                    mTV_Empty.setText(R.string.yk_empty_view_no_member_text);
                }
            }.execute();
        }
    }

    private void removeFooter() {
        // Checking the footer count keeps a second call from removing a footer that is already
        // gone.
        if (mLV_list != null && mLV_list.getFooterViewsCount() > 0) {
            mLV_list.removeFooterView(footerView);
        }
    }

    private void loadMore() {
        if (hasMore) {
            // Set before the request so onScroll stops setting atBottom until this page has been
            // applied.
            loadingMore = true;
            footerView.setVisibility(View.VISIBLE);
            loadNextPage();
        }
    }

    private void loadNextPage() {
        // The offset moves forward before the request: after the first page, this call fetches
        // from 500.
        offset = offset + 500;
        loadMoreTask = new AsyncTask<Void, Void, Object>() {
            // Holds the page size before filtering, so removing disabled members cannot end paging
            // early; it stays 0 if the request throws or returns null.
            private int pageSize;

            @Override
            protected Object doInBackground(Void... voids) {
                ArrayList<MemberData> memberDatas = new ArrayList<>();
                try {
                    memberDatas = MemberApi.getInstance().getMembers(libraryData, offset);
                    if (memberDatas != null) {
                        pageSize = memberDatas.size();
                        filterMembers(memberDatas);
                    }
                } catch (RequestException e) {
                    e.printStackTrace();
                }
                return memberDatas;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                if (o != null) {
                    ArrayList<MemberData> memberDatas = (ArrayList<MemberData>) o;
                    // A page is only appended once the first load has created the adapter.
                    if (adapter != null) {
                        // a page shorter than the page size is the last one
                        if (pageSize < 500) {
                            // For example, a page of 320 rows clears hasMore, so onScroll never
                            // sets atBottom again.
                            hasMore = false;
                            removeFooter();
                        }
                        adapter.addMembers(memberDatas);
                        adapter.notifyDataSetChanged();
                        // Clearing the flag lets the next scroll to the bottom request the
                        // following page.
                        loadingMore = false;
                        footerView.setVisibility(View.GONE);
                    }
                }
            }
        }.execute();
    }

    /**
     * Removes every member whose state is not enabled, using the iterator so the list can shrink
     * during the loop. It then sets the checked flag on members already in the dialog or already
     * selected, matched by member id. select-all later skips checked rows.
     */
    private void filterMembers(ArrayList<MemberData> memberDatas) {
        Iterator<MemberData> iterator = memberDatas.iterator();
        while (iterator.hasNext()) {
            MemberData data = iterator.next();
            if (data.getState() != MemberData.MEMBER_STATE_ENABLE) {
                iterator.remove();
            }
        }
        if (existingMembers != null && existingMembers.size() > 0) {
            for (DialogMember existingMember : existingMembers) {
                for (MemberData memberData : memberDatas) {
                    if (existingMember.getMemberId() == memberData.getMemberId()) {
                        memberData.setChecked(true);
                        break;
                    }
                }
            }
        }
        // This keeps members selected earlier marked as checked when they show up again in a later
        // page.
        for (MemberData data : selectedMembers) {
            for (MemberData memberData : memberDatas) {
                if (data.getMemberId() == memberData.getMemberId()) {
                    memberData.setChecked(true);
                    break;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Until the first page loads, only the base class menu is built.
        if (membersLoaded) {
            getMenuInflater().inflate(R.menu.yk_menu_dialog_setting_member_add, menu);
            initSearchView(
                    menu.findItem(R.id.menu_dialog_setting_member_add_search),
                    menu,
                    getString(R.string.yk_library_search_members_hint),
                    this,
                    null
            );
        }
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void onItemClick(MemberListAdapter2 adapter, View view, int position) {
        MemberData item = (MemberData) adapter.getItem(position);
        // The tapped item flips its selected flag, and selectedMembers follows it by adding or
        // removing the same object.
        item.setSelected(!item.isSelected());
        if (item.isSelected()) {
            selectedMembers.add(item);
        } else {
            selectedMembers.remove(item);
        }
        selectedView.setMembers(selectedMembers);
        this.adapter.notifyDataSetChanged();
        updateCheckAllState();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.select_container_member_selected_confirm_btn) {
            int selectedCount = selectedMembers.size();
            int existCount = existingMembers != null ? existingMembers.size() : 0;
            // Existing dialog members count toward the 1000 limit: with 990 already in the dialog,
            // 10 selected are allowed, but 11 show the toast instead.
            if (selectedCount + existCount <= 1000) {
                inviter.inviteMembers(this, dialogId, selectedMembers);
            } else {
                ToastHelper.showToast(getString(R.string.yk_format_tip_max_invite_dialog_member, 1000));
            }
        } else if (v.getId() == R.id.dialog_setting_member_add_check_ll) {
            // Flips the row's own selected state, then applies it to every row through the
            // adapter.
            v.setSelected(!v.isSelected());
            adapter.selectAll(v.isSelected());
            // Collects the adapter's members whose checked flag is false, which leaves out those
            // marked by filterMembers.
            ArrayList<MemberData> checkedList = new ArrayList<>();
            for (MemberData memberData : adapter.getMembers()) {
                if (!memberData.isChecked()) {
                    checkedList.add(memberData);
                }
            }
            if (v.isSelected()) {
                // Selecting all replaces the whole selection with the unchecked members;
                // deselecting removes only those members.
                selectedMembers.clear();
                selectedMembers.addAll(checkedList);
            } else {
                selectedMembers.removeAll(checkedList);
            }
            selectedView.setMembers(selectedMembers);
        }
    }

    @Override
    public void onItemRemove(BaseData data) {
        // A removal from the bar is undone in the adapter, the list and the select-all row, and
        // the menu is rebuilt.
        adapter.unselect((MemberData) data);
        selectedMembers.remove(data);
        selectedView.setMembers(selectedMembers);
        updateCheckAllState();
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onSearch(String query) {
        if (adapter != null) {
            // The select-all row only shows for an empty query.
            mLL_checkItem.setVisibility(TextUtils.isEmpty(query) ? View.VISIBLE : View.GONE);
            // searching is set before updateCheckAllState so the row is unselected while a filter
            // is active.
            searching = !TextUtils.isEmpty(query);
            updateCheckAllState();
            adapter.setKeyword(query);
            adapter.getFilter().filter(query);
            mTV_Empty.setText(TextUtils.isEmpty(query) ? R.string.yk_empty_view_no_member_text : R.string.yk_search_empty_view_text);
            mTV_emptyTip.setVisibility(TextUtils.isEmpty(query) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onSearchCleared() {
        // Clearing the search runs an empty query, which restores the full list and the select-all
        // row.
        onSearch("");
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        onSearch(query);
        // Returning false leaves the SearchView to its default handling of the submit.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        onSearch(query);
        return false;
    }

    @Override
    public boolean onSearchClose() {
        return false;
    }

    private void updateCheckAllState() {
        int existCount = existingMembers != null ? existingMembers.size() : 0;
        // The row shows as selected when every member not already in the dialog is selected: for
        // example, 50 members with 5 in the dialog and 45 selected, provided no search is active.
        mLL_checkItem.setSelected(adapter.getMemberCount() - existCount == selectedMembers.size() && !searching);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling both tasks on destroy means AsyncTask does not call onPostExecute for them
        // afterwards, so they no longer touch this activity's views.
        if (loadMoreTask != null) {
            loadMoreTask.cancel(true);
        }
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }
}
