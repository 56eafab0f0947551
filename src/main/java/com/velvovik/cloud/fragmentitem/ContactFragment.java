/*
 * Shows one mounted enterprise's contacts in a pinned-header list: its root departments first,
 * then its members sorted by the member comparator, with more members fetched in pages of 500 as
 * the user scrolls to the end. loadContent chooses between an expiry message, a no-enterprise
 * message and a background fetch through loadContacts. That fetch builds the adapter, sets
 * isLoaded, rebuilds the options menu and then asks the server for enterprise info to refresh the
 * member count in the header. The scroll listener, loadMore and loadNextPage share pageOffset,
 * loadingMore and hasMore, which showLoadError resets before reloading from the first page.
 */
package com.velvovik.cloud.fragmentitem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.ContactDepartmentAddActivity;
import com.velvovik.cloud.activitys.ContactMemberAddEmailActivity;
import com.velvovik.cloud.activitys.EntDepartmentActivity;
import com.velvovik.cloud.activitys.MemberDetailActivity;
import com.velvovik.cloud.activitys.SearchActivity;
import com.velvovik.cloud.account.AppDialogs;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.adapter.GroupMemberAdapter;
import com.velvovik.cloud.data.EnterpriseData;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.data.PropertyInfo;
import com.velvovik.cloud.helper.EmptyViewHelper;
import com.velvovik.cloud.manager.BroadcastActions;
import com.velvovik.cloud.manager.ContactCache;
import com.velvovik.cloud.manager.ContactMemberFetcher;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.exception.ApiException;
import com.velvovik.library.exception.DataException;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;

import za.co.immedia.pinnedheaderlistview.PinnedHeaderListView;

/**
 * Registers itself as the adapter's click listener, so taps on department and member rows come
 * back to onItemClick.
 */
public class ContactFragment extends LoadableFragment implements GroupMemberAdapter.OnGroupMemberClickListener{

    private ListView listView;
    private TextView emptyText;
    private View footerView;
    private GroupMemberAdapter adapter;

    /**
     * Enterprise whose contacts are shown; 0 means none is mounted, which loadContent turns into
     * the no-enterprise message and which hides the search item.
     */
    private int entId;
    /**
     * Member offset passed to the fetcher: the first page uses 0 and each later page adds 500, so
     * the third page asks from 1000.
     */
    private int pageOffset = 0;

    /**
     * True while a next-page task runs; the scroll listener then never reports the bottom, so a
     * second page request cannot start on top of it.
     */
    private boolean loadingMore = false;
    /**
     * Cleared once a page returns fewer than 500 members, after which loadMore does nothing until
     * showLoadError sets it back.
     */
    private boolean hasMore = true;

    /**
     * Both task references are kept so onDetach can cancel them.
     */
    private AsyncTask memberTask;
    private AsyncTask departmentTask;
    /**
     * Holds the enterprise's expiry state and drives the empty view; loadExpiry must run for entId
     * before loadContent reads getExpiredType.
     */
    private EmptyViewHelper stateHolder = new EmptyViewHelper();

    public static void broadcastUpdate(Context context) {
        // Only sends the contact-update action; whichever receivers are registered for it decide
        // what to refresh.
        context.sendBroadcast(new Intent(BroadcastActions.ACTION_CONTACT_UPDATE));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.yk_ent_contact_fragment, null);
        initView(rootView);
        // Required for onCreateOptionsMenu to run; the menu is rebuilt later through
        // supportInvalidateOptionsMenu whenever the loading state changes.
        setHasOptionsMenu(true);
        return rootView;
    }

    private void initView(View view) {

        listView = (PinnedHeaderListView) view.findViewById(R.id.ent_contact_list);

        View emptyView = view.findViewById(R.id.empty_rl);
        // The list shows this view whenever it has no adapter or no rows, which is how
        // setAdapter(null) in loadContent reveals the no-enterprise text.
        listView.setEmptyView(emptyView);

        emptyText = (TextView) emptyView.findViewById(R.id.empty);

        footerView = getActivity().getLayoutInflater().inflate(R.layout.message_footer, null);

        // The footer is added before any adapter is set; removeFooter takes it off when paging
        // ends and addFooter puts it back on reload.
        listView.addFooterView(footerView);
        footerView.setVisibility(View.GONE);

        stateHolder.bind(emptyView, getActivity());

        emptyText.setText(R.string.tip_is_loading);

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            private int scrollState;
            private boolean atBottom;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                this.scrollState = scrollState;
                this.checkLoadMore();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A list that fits on one screen never counts as at the bottom, so a short first
                // page cannot trigger paging.
                boolean totalMoreThanVisible = totalItemCount > visibleItemCount;

                if (loadingMore || !totalMoreThanVisible || !hasMore) {
                    atBottom = false;
                } else if (listView != null && listView.getAdapter() != null) {
                    // With a footer attached the list's adapter count includes the footer row: for
                    // 120 rows plus the footer the count is 121, so atBottom turns true when
                    // position 120 is the last visible.
                    atBottom = listView.getLastVisiblePosition() ==  listView.getAdapter().getCount() - 1;
                }
            }

            private void checkLoadMore() {
                // Paging starts only once scrolling comes to rest at the bottom, not on each
                // onScroll call while the list is still moving.
                if (scrollState == SCROLL_STATE_IDLE && atBottom) {
                    loadMore();
                }
            }
        });

        // Chosen once here; showLoadError chooses again before each reload.
        entId = mountedEntId();

        stateHolder.loadExpiry(entId);
    }

    /** The stored enterprise id when it is mounted, else the first mounted one, else 0. */
    private int mountedEntId() {
        // For example, a stored id 7 with mounted ids [3, 9] yields 3, a stored 9 stays 9, and
        // with no mounted ids the result is 0 whatever is stored.
        int entId = AppSettings.getEntId(getActivity());

        ArrayList<Integer> entIds = MountDataBaseManager.getInstance().getEntIds();

        if(entIds.size() > 0) {

            if(!entIds.contains(entId)){

                entId = entIds.get(0);
            }

        }else{

            entId = 0;
        }
        return entId;
    }

    @Override
    public void loadContent() {

        // isLoaded stops a shown list from being fetched again until showLoadError clears it; the
        // isAdded check keeps getActivity calls away from a detached fragment.
        if (isLoaded || !isAdded()) {
            return;
        }

        emptyText.setText(R.string.tip_is_loading);

        stateHolder.hide();

        // On a reload the old rows are cleared and the paging footer hidden before the new fetch
        // starts.
        if (adapter != null) {
            adapter.clear();
            footerView.setVisibility(View.GONE);
        }

        // Expired states show their message without fetching and rebuild the menu, which
        // onCreateOptionsMenu leaves empty unless the state is NO_EXPIRED.
        switch (stateHolder.getExpiredType()) {
            case PRODUCT_EXPIRED:
                stateHolder.show(EmptyViewHelper.EmptyType.EXPIRED_PRODUCT);
                getActivity().supportInvalidateOptionsMenu();
                break;
            case TRAIL_EXPIRED:
                stateHolder.show(EmptyViewHelper.EmptyType.EXPIRED_TRIAL);
                getActivity().supportInvalidateOptionsMenu();
                break;
            case NO_EXPIRED:
                if (entId != 0) {
                    // Parent id 0 asks for the enterprise's root level, both departments and the
                    // first page of members.
                    loadContacts(0,entId);
                }else {
                    // Dropping the adapter empties the list so the empty view with the
                    // no-enterprise text becomes visible.
                    listView.setAdapter(null);
                    emptyText.setText(R.string.yk_contact_no_ent_tip);
                    stateHolder.show(EmptyViewHelper.EmptyType.CONTACT_MEMBER);
                    getActivity().supportInvalidateOptionsMenu();
                }
                break;
        }
    }

    public void loadContacts(final int parentId,final int entId) {

        if(CloudHelper.isNetworkAvailable()){
            memberTask = new AsyncTask<Void,Void,Object>(){

                @Override
                protected Object doInBackground(Void... params) {

                    return loadInBackground(params);
                }

                protected Object loadInBackground(Void... params) {

                    // Section rows keyed by enterprise id; the adapter receives this map with a
                    // single key, entId, or empty.
                    SparseArray<ArrayList<Object>> sectionData = new SparseArray<ArrayList<Object>>();

                    try{
                        ArrayList<GroupData> groupDatas = ContactMemberFetcher.getInstance().getRootGroups(parentId,entId);
                        ArrayList<MemberData> memberDatas = ContactMemberFetcher.getInstance().getGroupMembers(parentId,entId,pageOffset);

                        // If either fetch returns null the map stays empty, so an empty list is
                        // shown rather than the network error.
                        if(groupDatas!=null && memberDatas!=null){
                            ArrayList<Object> dataBaseDatas = new ArrayList<Object>();
                            // Only members are sorted; departments keep the fetcher's order and
                            // always come before members.
                            Collections.sort(memberDatas, new ContactCache.MemberComparator());
                            dataBaseDatas.addAll(groupDatas);
                            dataBaseDatas.addAll(memberDatas);

                            ArrayList<Object> exist = sectionData.get(entId);
                            if(exist == null){
                                sectionData.put(entId, dataBaseDatas);
                            }
                        }
                    }catch(DataException e){
                        e.printStackTrace();
                        return null;
                    }

                    if(isCancelled()){
                        return null;
                    }

                    return sectionData;
                }

                @Override
                protected void onPostExecute(Object result) {

                    super.onPostExecute(result);

                    // AsyncTask calls onCancelled rather than this method for a cancelled task;
                    // the check also keeps such a task away from the views.
                    if(isCancelled()){
                        return;
                    }

                    if(result == null){
                        // Left unloaded so a later loadContent can try again.
                        emptyText.setText(R.string.tip_net_is_not_available);
                        stateHolder.show(EmptyViewHelper.EmptyType.NO_INTERNET);
                        return;
                    }

                    SparseArray sparseArray = (SparseArray) result;

                    ArrayList<EnterpriseData> enterpriseDatas = new ArrayList<EnterpriseData>();

                    EnterpriseData enterpriseData = MountDataBaseManager.getInstance().getEnt(ContactFragment.this.entId);
                    enterpriseDatas.add(enterpriseData);

                    // A fresh adapter replaces any old one on every full load, so members appended
                    // by loadNextPage are discarded on reload.
                    adapter = new GroupMemberAdapter(getActivity(), enterpriseDatas, sparseArray,0,ContactFragment.this);
                    listView.setAdapter(adapter);

                    isLoaded = true;
                    // The text and CONTACT_MEMBER state only appear if the loaded list turns out
                    // to have no rows, since the list shows its empty view only then.
                    emptyText.setText(R.string.yk_contact_no_ent_tip);
                    stateHolder.show(EmptyViewHelper.EmptyType.CONTACT_MEMBER);
                    getActivity().supportInvalidateOptionsMenu();

                    // Runs after the adapter exists so the callback can rebuild the header section
                    // with the updated member count.
                    loadEntInfo();
                }

            }.execute();
        }else{
            emptyText.setText(R.string.tip_net_is_not_available);
            stateHolder.show(EmptyViewHelper.EmptyType.NO_INTERNET);
            AppDialogs.showNetUnavailable();
        }
    }

    private void loadEntInfo() {

        CloudApi.getInstance().fetchEntInfoAsync(entId,new HttpEngine.ResponseCallback() {
            @Override
            public void onResponse(int requestCode, Object response, int resultCode) {

                if (resultCode == 1) {
                    ToastUtils.showToast(R.string.tip_net_is_not_available);
                }else if(requestCode == 156 && response != null){
                    EnterpriseData enterpriseData = (EnterpriseData)response;

                    // The count is saved to the mount database first and the header is then
                    // rebuilt from that saved record, so list and database agree.
                    if(enterpriseData.getCode() == 200){
                        MountDataBaseManager.getInstance().updateEntMemberCount(entId,enterpriseData.getMemberCount());

                        // The count is stored even without an adapter; only the on-screen refresh
                        // is skipped.
                        if(adapter != null){
                            ArrayList<EnterpriseData> groupArray = new ArrayList<EnterpriseData>();
                            EnterpriseData data = MountDataBaseManager.getInstance().getEnt(entId);
                            groupArray.add(data);

                            adapter.setSections(groupArray);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });
    }

    private void removeFooter() {
        // Guarded by the footer count so the footer is removed at most once until addFooter
        // restores it.
        if (listView != null && listView.getFooterViewsCount() > 0) {
            listView.removeFooterView(footerView);
        }
    }

    private void addFooter() {
        // Adds the footer back, hidden, only when removeFooter took it off, so it is never
        // attached twice.
        if (listView != null && listView.getFooterViewsCount() == 0) {
            listView.addFooterView(footerView);
            footerView.setVisibility(View.GONE);
        }
    }

    private void loadMore() {

        if(!hasMore){
            return;
        }

        // Set before the task starts so onScroll stops reporting the bottom while the page is in
        // flight.
        loadingMore = true;
        footerView.setVisibility(View.VISIBLE);

        loadNextPage();
    }

    private void loadNextPage() {

        // members are fetched in pages of 500
        pageOffset += 500;

        // Assigned to departmentTask so onDetach cancels this member page as well.
        departmentTask = new AsyncTask<Void,Void,Object>(){

            @Override
            protected Object doInBackground(Void... params) {

                return loadMembersInBackground(params);
            }

            protected Object loadMembersInBackground(Void... params) {

                // Replaced by the fetcher's result; a DataException returns null instead.
                ArrayList<MemberData> memberDatas = new ArrayList<MemberData>();

                try{
                    // Paging always reads the root group (parent 0), matching the first page from
                    // loadContent. An ApiException yields null, and the page is asked for again.
                    memberDatas = ContactMemberFetcher.getInstance().getGroupMembers(0,entId, pageOffset);
                }catch(DataException e){
                    e.printStackTrace();
                    return null;
                }

                return memberDatas;
            }

            @Override
            protected void onPostExecute(Object result) {

                super.onPostExecute(result);

                if(result == null){
                    // The failed page is requested again on the next scroll to the end.
                    pageOffset -= 500;
                    loadingMore = false;
                    footerView.setVisibility(View.GONE);
                    return;
                }

                @SuppressWarnings("unchecked")
                ArrayList<MemberData> memberDatas = (ArrayList<MemberData>)result;

                if(adapter != null){

                    // A short page ends paging: 320 members at offset 1000 means 1320 in all, so
                    // hasMore is cleared and the footer removed; a full page of 500 keeps hasMore
                    // true and the following empty page ends it.
                    if(memberDatas.size() < 500){
                        hasMore = false;
                        removeFooter();
                    }

                    // New members are appended after the rows already shown and are not re-sorted
                    // with them.
                    adapter.addMembers(memberDatas);
                    adapter.notifyDataSetChanged();

                    loadingMore = false;
                    footerView.setVisibility(View.GONE);
                }
            }
        }.execute();
    }

    private boolean canAddMember(){

        // True only when the enterprise record has property info whose role ids include 0; a
        // missing record, missing info or empty list gives false, so roles [2, 0] show the add
        // item and [2] hides it.
        boolean bResult = false;

        if(entId > 0){
            EnterpriseData enterpriseData = MountDataBaseManager.getInstance().getEnt(entId);

            if(enterpriseData != null){
                PropertyInfo propertyInfo = enterpriseData.getPropertyInfo();

                if(propertyInfo != null){
                    ArrayList<Integer> roleIds = propertyInfo.getRoleIds();

                    if(roleIds != null&& roleIds.size()>0){
                        if(roleIds.contains(0)){
                            bResult = true;
                        }
                    }
                }
            }
        }

        return bResult;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Nothing is inflated while loading or when expired; each supportInvalidateOptionsMenu
        // call runs this check again.
        if(stateHolder.getExpiredType().equals(EmptyViewHelper.ExpiredType.NO_EXPIRED)
                && isLoaded){

            inflater.inflate(R.menu.menu_contacts, menu);

            MenuItem addItem = menu.findItem(R.id.btn_menu_add);
            MenuItem searchItem = menu.findItem(R.id.btn_contacts_search);

            // The add item depends on role id 0 and search on a mounted enterprise, so with entId
            // 0 both stay hidden.
            addItem.setVisible(canAddMember());
            searchItem.setVisible(entId > 0);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case R.id.btn_contacts_search:

                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("search_limits", 3);
                // Every launched screen receives the current enterprise under ent_id.
                intent.putExtra("ent_id",entId);
                startActivity(intent);
                break;
            case R.id.btn_menu_add_member:

                Intent intent_member = new Intent(getActivity(), ContactMemberAddEmailActivity.class);
                intent_member.putExtra("ent_id",entId);
                startActivity(intent_member);
                break;
            case R.id.btn_menu_add_department:

                Intent intent_department = new Intent(getActivity(), ContactDepartmentAddActivity.class);
                intent_department.putExtra("ent_id",entId);
                startActivity(intent_department);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showLoadError() {

        // Paging state is reset only after a successful load, and the footer is restored so the
        // new list can page again.
        if(isLoaded){
            isLoaded = false;
            pageOffset = 0;
            loadingMore = false;
            hasMore = true;

            addFooter();
        }

        // The enterprise is chosen again and its expiry reloaded before loadContent, which reads
        // both, since the mounts may have changed.
        entId = mountedEntId();

        stateHolder.loadExpiry(entId);
        loadContent();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cancelling keeps running fetches from updating views after the fragment has left its
        // activity.
        if(memberTask != null){
            memberTask.cancel(true);
        }

        if(departmentTask != null){
            departmentTask.cancel(true);
        }
    }

    @Override
    public void onItemClick(GroupMemberAdapter expandableListAdapter, View v, int childPosition, int groupPosition) {

        // getItem takes the group position first, the reverse of the callback's parameter order.
        Object object = adapter.getItem(groupPosition,childPosition);

        if(object==null){
            return;
        }

        // Any row that is not a GroupData is treated as a MemberData.
        if(object instanceof GroupData){
            GroupData groupData = (GroupData)object;
            Intent intent = new Intent(getActivity(),EntDepartmentActivity.class);
            intent.putExtra("group_data",groupData);
            intent.putExtra("ent_id",entId);

            startActivity(intent);
        }else{
            MemberData memberData = (MemberData) object;
            Intent intent = new Intent(getActivity(),MemberDetailActivity.class);
            intent.putExtra("member_data",memberData);
            intent.putExtra("ent_id",entId);
            // Group id 0 matches the root level that loadContacts and loadNextPage read.
            intent.putExtra("group_id",0);
            // onActivityResult matches this request code when the detail screen returns.
            startActivityForResult(intent,1217);
        }
    }

    @Override
    public void onItemCheck(boolean isCheck, int position) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case 1217:
                if(resultCode == Activity.RESULT_OK){
                    // A RESULT_OK from member detail reloads the whole list from the first page
                    // through showLoadError.
                    showLoadError();
                }
                break;
        }
    }
}
