/*
 * Shows an enterprise's members in a paged list with a selection panel, a search list and a
 * confirm button. onCreate reads the intent extras and fills the library record. In mode 1 it also
 * loads the roles, and it seeds selectedMembers from the caller before building the list and
 * loading the first page. Each page is fetched on a background task and marked against preselected
 * or in-dialog members by markSelectedMembers, then appended when the user scrolls to the bottom.
 * Search swaps in a second list and adapter, and currentAdapter decides which one item callbacks
 * act on. selectedMembers is the shared selection: SelectContainer mirrors it, and finish returns
 * it to the caller.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velvovik.cloud.PermissionTable;
import com.velvovik.cloud.R;
import com.velvovik.cloud.account.AppDialogs;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.adapter.MemberAdapter2;
import com.velvovik.cloud.data.EntRoleData;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.data.MemberInfo2;
import com.velvovik.cloud.data.MemberListData;
import com.velvovik.cloud.data.MemberListData2;
import com.velvovik.cloud.data.MountInfo2;
import com.velvovik.cloud.helper.LibMemberAdder;
import com.velvovik.cloud.manager.ContactMemberFetcher;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.views.SelectContainer;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.data.SelectableData;
import com.velvovik.library.data.SelectionListener;
import com.velvovik.library.exception.ApiException;
import com.velvovik.library.exception.DataException;
import com.velvovik.library.listener.SearchFilterable;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;

/**
 * Member picker over the members of the enterprise "ent_id". checkMode decides what confirm does:
 * 1 adds to the library with a role, 2 adds to a department, 3 shares a file, 15 opens a member
 * transfer.
 */
public class ContactLibraryMemberSelectActivity extends BaseActivity implements SearchView.OnQueryTextListener,
    View.OnClickListener, SelectContainer.SelectListener, SelectContainer.RoleVisibilityChecker,
    SelectionListener, SearchFilterable {
  /**
   * Read from "check_mode" (default 0); it drives the marking, the adapter's last constructor
   * argument, the confirm action and isRoleVisible.
   */
  private int checkMode;
  private int mountId;
  /**
   * Filled in place by fillMount; it supplies the title and the entId used for roles and for the
   * mode 1 add.
   */
  private MountInfo2 library;
  @BindView(R.id.yk_contact_library_member_select_normal_ll)
  View mLl_normalView;
  private MemberAdapter2 memberAdapter;
  @BindView(R.id.yk_contact_library_member_select_search_ll)
  View mLl_searchView;
  @BindView(R.id.yk_internet_empty_view_rl)
  View mNetworkEmptyView;
  @BindView(R.id.yk_contact_library_member_select_search_lv)
  ListView mLv_search;
  @BindView(R.id.yk_common_empty_view_text_tv)
  TextView mTv_searchEmpty;
  @BindView(R.id.yk_common_empty_view_tip_tv)
  TextView mTv_searchEmptyTip;
  private SelectContainer<MemberData> selectPanel;
  @BindView(R.id.select_container_ll)
  LinearLayout mLl_containerView;
  private AsyncTask loadTask;
  private AsyncTask loadMoreTask;
  /**
   * roles and roleNames are parallel lists with the same index, and selectedRole indexes into
   * both.
   */
  private ArrayList<EntRoleData> roles;
  private ArrayList<String> roleNames;
  /**
   * -1 means no role chosen; -2 makes isRoleVisible return false.
   */
  private int selectedRole;
  private AsyncTask searchTask;
  private String searchKeyword;
  /**
   * Created on the first search result and reused for later searches, so its keyword and data are
   * replaced rather than rebuilt.
   */
  private MemberAdapter2 searchAdapter;
  private LibMemberAdder memberOperator;
  @BindView(R.id.empty)
  TextView mTv_normalEmpty;
  @BindView(R.id.list)
  ListView mLv_Members;
  private View footerView;
  private ArrayList<MemberData> selectedMembers;
  /**
   * Gates the options menu, so search is offered only after the first page arrives, and stops
   * startLoad from loading twice.
   */
  private boolean loaded;
  /**
   * Start index of the page last requested: 0 for the first load, then raised by 500 on each
   * loadNextPage.
   */
  private int offset;
  /**
   * Stops the scroll listener from starting a second page load while one is running.
   */
  private boolean loadingMore;
  /**
   * Cleared once a page shorter than 500 arrives, which ends paging.
   */
  private boolean hasMore;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.yk_contact_library_member_select);
    ButterKnife.bind(this);
    selectedRole = -1;
    selectedMembers = new ArrayList<>();
    offset = 0;
    loadingMore = false;
    hasMore = true;
    mountId = getIntent().getIntExtra("mount_id", 0);
    checkMode = getIntent().getIntExtra("check_mode", 0);
    library = new MountInfo2();
    MountDataBaseManager.getInstance().fillMount(mountId, library);
    setTitle(library.getOrgName());
    // check mode 1: adding members to the enterprise, a role has to be chosen
    if (checkMode == 1) {
      // loadRoles must run before setupListView, because setupListView reads roleNames when a role
      // index was passed in.
      selectedRole = getIntent().getIntExtra("role_selected_item", -1);
      loadRoles(library.getEntId());
    }

    // Same key that finish returns, so a caller can reopen the picker with its earlier selection.
    ArrayList<MemberData> data = getIntent().getParcelableArrayListExtra("member_datas");
    if (data != null) {
      selectedMembers.addAll(data);
    }
    setupListView();
    startLoad();


    memberOperator = new LibMemberAdder();
  }

  private void setupListView() {
    selectPanel = new SelectContainer<MemberData>(this, this);
    selectPanel.bindView(mLl_containerView);
    selectPanel.setMembers(selectedMembers);
    selectPanel.setConfirmListener(this);
    selectPanel.addListener(this, ContactLibraryMemberSelectActivity.class.getSimpleName());

    // The role row opens RoleSelectedActivity through onClick.
    mLl_containerView.findViewById(R.id.select_container_role_ll).setOnClickListener(this);
    if (selectedRole > -1) {
      selectPanel.setRoleName(roleNames.get(selectedRole));
    }


    mLv_Members.setEmptyView(findViewById(R.id.yk_contact_library_member_select_empty_view_rl));
    mNetworkEmptyView.setVisibility(View.GONE);
    // The footer is added before any adapter is set, shown only while a further page loads, and
    // removed when paging ends.
    footerView = getLayoutInflater().inflate(R.layout.message_footer, null);
    mLv_Members.addFooterView(footerView);
    footerView.setVisibility(View.GONE);
    mLv_Members.setOnScrollListener(new AbsListView.OnScrollListener() {
      private int scrollState = 0;
      private boolean atBottom = false;

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                           int totalItemCount) {
        // atBottom is recomputed on every scroll. It is true only when the list overflows the
        // screen, no page is loading, more pages are expected, and the last visible position is
        // the adapter's last index. That adapter count includes the footer.
        boolean hasHiddenItem = totalItemCount > visibleItemCount;
        if (!loadingMore
            && hasHiddenItem
            && hasMore) {
          if (mLv_Members != null && mLv_Members.getAdapter() != null) {
            atBottom = mLv_Members.getLastVisiblePosition()
                == mLv_Members.getAdapter().getCount() - 1;
          }
        } else {
          atBottom = false;
        }
      }

      private void loadMoreIfAtBottom() {
        // Loading starts only when scrolling settles at the bottom, so a fling passing the end
        // does not fire repeated loads.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && atBottom) {
          loadMore();
        }
      }

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
        loadMoreIfAtBottom();
      }
    });
  }

  private void startLoad() {
    if (!loaded) {
      mTv_normalEmpty.setText(R.string.tip_is_loading);
      loadMembers();
    }
  }

  private void loadMembers() {
    // Without a network, only the empty view and a dialog are shown and no task starts; loaded
    // stays false.
    if (!CloudHelper.isNetworkAvailable()) {
      mTv_normalEmpty.setText(R.string.tip_net_is_not_available);
      mNetworkEmptyView.setVisibility(View.VISIBLE);
      AppDialogs.showNetUnavailable();
    } else {
      loadTask = new AsyncTask<Void, Void, Object>() {
        @Override
        protected Object doInBackground(Void... params) {
          ArrayList<MemberData> memberDatas = new ArrayList<MemberData>();
          try {
            // With offset still 0, this fetches the first page for the "ent_id" extra, which is
            // read separately from library.getEntId().
            memberDatas = ContactMemberFetcher.getInstance().getGroupMembers(0, getIntent().getIntExtra("ent_id", 0), offset);
            if (memberDatas != null) {
              markSelectedMembers(memberDatas);
            }
          } catch (DataException e) {
            e.printStackTrace();
          }
          // On DataException the empty list is returned rather than null, so an empty adapter is
          // still set and loaded becomes true.
          return memberDatas;
        }

        @Override
        protected void onPostExecute(Object obj) {
          super.onPostExecute(obj);
          // The last argument is false only in transfer mode 15.
          if (obj != null) {
            ArrayList<MemberData> memberDatas = (ArrayList<MemberData>) obj;
            memberAdapter = new MemberAdapter2(ContactLibraryMemberSelectActivity.this,
                    memberDatas, ContactLibraryMemberSelectActivity.this,
                    checkMode != 15);
            mLv_Members.setAdapter(memberAdapter);
            loaded = true;
            // Rebuilds the menu so onCreateOptionsMenu, now seeing loaded as true, adds the search
            // item.
            supportInvalidateOptionsMenu();
          }
          mTv_normalEmpty.setText(R.string.yk_empty_view_no_member_text);
          selectPanel.setMembers(selectedMembers);
        }
      }.execute();
    }
  }

  private void removeFooter() {
    // Does nothing once the footer is gone, so a second call has no effect.
    if (mLv_Members != null && mLv_Members.getFooterViewsCount() > 0) {
      mLv_Members.removeFooterView(footerView);

    }
  }

  private void loadMore() {
    // Once hasMore is false, the scroll listener can still call this, but nothing happens.
    if (hasMore) {
      loadingMore = true;
      footerView.setVisibility(View.VISIBLE);
      loadNextPage();
    }
  }

  // members are fetched in pages of 500
  private void loadNextPage(){
    // The offset is advanced before the fetch: the second page starts at 500 and the third at
    // 1000.
    offset += 500;
    loadMoreTask = new AsyncTask<Void, Void, Object>() {
      @Override
      protected Object doInBackground(Void... params) {
        ArrayList<MemberData> memberDatas = new ArrayList<MemberData>();
        try {
          memberDatas = ContactMemberFetcher.getInstance().getGroupMembers(0, getIntent().getIntExtra("ent_id", 0), offset);
          if (memberDatas != null) {
            markSelectedMembers(memberDatas);
          }
        } catch (DataException e) {
          e.printStackTrace();
        }
        return memberDatas;
      }

      @Override
      protected void onPostExecute(Object obj) {
        super.onPostExecute(obj);
        if (obj != null) {
          ArrayList<MemberData> memberDatas = (ArrayList<MemberData>) obj;
          if (memberAdapter != null) {
            // A page shorter than 500 is the last one. For example, 1230 members arrive as 500,
            // 500 and 230, and the third page stops paging.
            if (memberDatas.size() < 500) {
              hasMore = false;
              removeFooter();
            }
            memberAdapter.addData(memberDatas);
            memberAdapter.notifyDataSetChanged();
            loadingMore = false;
            footerView.setVisibility(View.GONE);
          }
        }
      }
    }.execute();
  }

  /**
   * Marks fetched members by memberId. Mode 15 disables members listed in "member_in_dialog".
   * Modes in PermissionTable.typeCodes set checked from that extra and selected from
   * selectedMembers. Other modes leave the list untouched.
   */
  private void markSelectedMembers(ArrayList<MemberData> memberDatas) {
    // check mode 15: transferring, members already in the dialog are disabled
    if (checkMode == 15) {
      ArrayList<MemberData> inDialog = getIntent().getParcelableArrayListExtra("member_in_dialog");
      for (MemberData data1 : inDialog) {
        for (MemberData data : memberDatas) {
          if (data1.getMemberId() == data.getMemberId()) {
            // The inner loop breaks at the first match, so each in-dialog member disables at most
            // one row.
            data.setState(MemberData.MEMBER_STATE_DISABLE);
            break;
          }
        }
      }

    } else if (PermissionTable.typeCodes.contains(checkMode) ) {
      ArrayList<MemberData> selectedInList = getIntent().getParcelableArrayListExtra
          ("member_in_dialog");
      if (selectedInList != null && selectedInList.size() > 0) {
        for (MemberData data : selectedInList) {
          for (MemberData data2 : memberDatas) {
            if (data.getMemberId() == data2.getMemberId()) {
              // The checked flag comes from the caller's dialog list, while the selected flag
              // below mirrors this screen's selectedMembers.
              data2.setChecked(true);
              break;
            }
          }
        }
      }
      if (selectedMembers.size() > 0) {
        for (MemberData data1 : memberDatas) {
          for (MemberData data : selectedMembers) {
            if (data1.getMemberId() == data.getMemberId()) {
              data1.setSelected(true);
            }
          }
        }
      }
    }
  }

  private void loadRoles(int entId) {
    roleNames = new ArrayList<String>();
    // An entId of 0 or less leaves roleNames empty and roles unset.
    if (entId > 0) {
      roles = MountDataBaseManager.getInstance().getEntRoles(entId);
      for (int i = 0; i < roles.size(); i++) {
        roleNames.add(roles.get(i).getName());
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    if (loaded) {
      getMenuInflater().inflate(R.menu.yk_menu_contact_lib_member_select, menu);
      initSearchView(menu.findItem(R.id.yk_contact_lib_member_select_search_menu),
              menu, getString(R.string.yk_library_search_members_hint), this, null);
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onItemCheck(boolean isChecked, int position) {
    // Acts on whichever list is visible, so a position from the search list reads from
    // searchAdapter.
    MemberData data = currentAdapter().getItem(position);

    // member states: 1 normal, 0 disabled, 2 inactive
    if (data.getState() == MemberData.MEMBER_STATE_ENABLE) {
      // check mode 3: sharing a file, at most 9 members
      if (checkMode == 3 && isChecked && selectedMembers
          .size() >= 9) {
        ToastUtils.showToast(R.string.yk_share_file_max_tip);
      } else {
        data.setSelected(isChecked);
        if (data.isSelected()) {
          selectedMembers.add(data);
        } else {
          selectedMembers.remove(data);
        }
        currentAdapter().notifyDataSetChanged();
        // The panel is refreshed after each change so it always shows selectedMembers.
        selectPanel.setMembers(selectedMembers);
      }
    } else if (data.getState() == MemberData.MEMBER_STATE_DISABLE) {
      String s = String.format(getString(R.string.yk_contact_disable_member_select_tip),
              data.getName());
      ToastUtils.showToastText(s);
    }else if(data.getState() == MemberData.MEMBER_STATE_INACTIVATED){
      String s = String.format(getString(R.string.yk_contact_inactivited_member_select_tip),
          data.getName());
      ToastUtils.showToastText(s);
    }
  }

  @Override
  public void onEnterClick(int position) {
    MemberData data = currentAdapter().getItem(position);
    if (data.getState() == MemberData.MEMBER_STATE_ENABLE) {
      // Tapping into a member does something only in mode 15; the flags reuse an existing
      // TransferMemberActivity instance above this one instead of stacking a new one.
      if (checkMode == 15) {
        Intent intent = new Intent(this, TransferMemberActivity.class);
        intent.putExtra("member_data", data);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
      }
    } else if (data.getState() == MemberData.MEMBER_STATE_DISABLE) {
      String s = String.format(getString(R.string.yk_contact_disable_member_select_tip),
              data.getName());
      ToastUtils.showToastText(s);
    }else if(data.getState() == MemberData.MEMBER_STATE_INACTIVATED){
      String s = String.format(getString(R.string.yk_contact_inactivited_member_select_tip),
          data.getName());
      ToastUtils.showToastText(s);
    }
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.select_container_role_ll:
        Intent roleIntent = new Intent(this, RoleSelectedActivity.class);
        roleIntent.putExtra("role_datas", roles);
        // The chosen index comes back to onActivityResult under request code 1016.
        startActivityForResult(roleIntent, 1016);
        break;
      case R.id.select_container_member_selected_confirm_btn:
        switch (checkMode) {
          case 1:
            // A role is required only while the role row is visible.
            if (!isRoleVisible() || selectedRole >= 0) {
              String memberIds = "";
              // Joins the ids with commas and no trailing comma: members 3, 7 and 9 give "3,7,9".
              for (int i = 0; i < selectedMembers.size(); i++) {
                if (i == selectedMembers.size() - 1) {
                  memberIds += selectedMembers.get(i).getMemberId();
                } else {
                  memberIds += selectedMembers.get(i).getMemberId() + ",";
                }
              }
              int roleid = roles.get(selectedRole).getId();
              int orgid = getIntent().getIntExtra("org_id", 0);
              memberOperator.addMembers(this, library.getEntId(), orgid, memberIds, roleid);
            } else {
              ToastUtils.showToast(R.string.tip_select_a_role);
            }
            break;
          case 3:
            // Mode 3 forwards the file, send type and id list to the permissions screen and leaves
            // this picker open.
            FileData3 fileData3 = getIntent().getParcelableExtra("filedata");
            ArrayList<Integer> memberIds1 = new ArrayList<>();
            for (int i = 0; i < selectedMembers.size(); i++) {
              memberIds1.add(selectedMembers.get(i).getMemberId());
            }
            int sendType = getIntent().getIntExtra("send_file_type", 0);
            Intent intent = new Intent(this, EntLibraryFilePermissionsActivity.class);
            intent.putExtra("filedata", fileData3);
            intent.putExtra("send_file_type", sendType);
            intent.putExtra("member_ids", memberIds1);
            startActivity(intent);
            break;
          case 2:
            String selectIds = "";
            // Builds the same comma-joined id string as mode 1, for the department named by
            // "add_group_member_group_id".
            for (int i = 0; i < selectedMembers.size(); i++) {
              if (i == selectedMembers.size() - 1) {
                selectIds += selectedMembers.get(i).getMemberId();
              } else {
                selectIds += selectedMembers.get(i).getMemberId() + ",";
              }
            }
            int groupId = getIntent().getIntExtra("add_group_member_group_id", 0);
            int entId = getIntent().getIntExtra("ent_id", 0);
            memberOperator.addToDepartment(this, entId, groupId, selectIds);
            break;
          // Other modes, including 15, do nothing on confirm.
          default:
            break;
        }
        break;
    }
  }

  @Override
  public void onSelected(SelectableData data) {
    // Called when a member is removed from the panel; it unselects the row in the visible list and
    // then refreshes the panel.
    currentAdapter().unselectItem((MemberData) data);
    selectedMembers.remove(data);
    selectPanel.setMembers(selectedMembers);
  }

  @Override
  public void finish() {
    // Every finish returns RESULT_OK with the current selection and role index, so the caller
    // always gets the latest state.
    Intent intent = new Intent();
    intent.putExtra("member_datas", selectedMembers);
    intent.putExtra("role_selected_item", selectedRole);
    setResult(RESULT_OK, intent);
    super.finish();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case 1016:
        if (resultCode == RESULT_OK) {
          selectedRole = data.getIntExtra("role_selected_item", -1);
          // An index of -1 keeps the previous role label.
          if (selectedRole > -1) {
            selectPanel.setRoleName(roleNames.get(selectedRole));
          }
        }
        break;
      default:
        break;
    }
  }

  @Override
  public boolean isRoleVisible() {
    if (checkMode == 1) {
      // Outside mode 1 the role row is never shown; inside it, only -2 hides it.
      return selectedRole != -2;
    }
    return false;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Cancels the adder's tasks and all three background tasks, so none of them outlives the
    // screen.
    if (memberOperator != null) {
      memberOperator.cancelTasks();
    }
    if (loadTask != null) {
      loadTask.cancel(true);
    }
    if (loadMoreTask != null) {
      loadMoreTask.cancel(true);
    }
    if (searchTask != null) {
      searchTask.cancel(true);
    }
  }

  @Override
  public void search(String word) {
    // An empty word restores the normal list; clearSearch relies on this.
    if (word.isEmpty()) {
      mLl_normalView.setVisibility(View.VISIBLE);
      mLl_searchView.setVisibility(View.GONE);
    } else {
      mLl_normalView.setVisibility(View.GONE);
      mLl_searchView.setVisibility(View.VISIBLE);
      mLv_search.setEmptyView(findViewById(R.id.yk_common_empty_view_rl));
      mTv_searchEmpty.setText(R.string.tip_is_loading);
      // The keyword is kept in a field that the background task reads, so a newer query overwrites
      // it for any task still running.
      searchKeyword = word;
      if (!CloudHelper.isNetworkAvailable()) {
        mTv_searchEmpty.setText(R.string.tip_net_is_not_available);
      } else {
        searchTask = new AsyncTask<Void, Void, Object>() {
          @Override
          protected Object doInBackground(Void... params) {
            return searchInBackground(params);
          }

          protected Object searchInBackground(Void... voids) {
            ArrayList<MemberData> memberDatas = new ArrayList<MemberData>();
            // Searches by keyword in a single call, with no offset paging.
            MemberListData membersData = CloudApi.getInstance().fetchGroupMembers
                    (getIntent().getIntExtra("ent_id", 0), 0, 0, 0, searchKeyword, 0);
            // A null response still returns an empty list, so the search list shows its empty text
            // rather than staying on loading.
            if (membersData != null) {
              memberDatas = membersData.getList();
              markSelectedMembers(memberDatas);
            }
            return memberDatas;
          }

          @Override
          protected void onPostExecute(Object obj) {
            super.onPostExecute(obj);
            ArrayList<MemberData> memberDatas;
            if (obj != null) {
              memberDatas = (ArrayList<MemberData>) obj;
              if (searchAdapter == null) {
                searchAdapter = new MemberAdapter2(
                        ContactLibraryMemberSelectActivity.this, memberDatas,
                        ContactLibraryMemberSelectActivity.this, checkMode !=
                        15);
                searchAdapter.setKeyword(searchKeyword);
                mLv_search.setAdapter(searchAdapter);
              } else {
                searchAdapter.setKeyword(searchKeyword);
                searchAdapter.setData(memberDatas);
                searchAdapter.notifyDataSetChanged();
              }
              mTv_searchEmpty.setText(R.string.yk_search_empty_view_text);
              mTv_searchEmptyTip.setVisibility(View.VISIBLE);
            }
          }
        }.execute();
      }
    }

  }

  @Override
  public void clearSearch() {
    // After leaving search, the normal list's selected flags are resynced, because selections may
    // have changed in the search list.
    search("");
    syncSelectionState();
  }

  @Override
  public boolean onQueryTextSubmit(String s) {
    search(s);
    return false;
  }

  @Override
  public boolean onQueryTextChange(String s) {
    search(s);
    return false;
  }

  private boolean isNormalViewShown() {
    return mLl_normalView.getVisibility() == View.VISIBLE;
  }

  private MemberAdapter2 currentAdapter() {
    return isNormalViewShown() ? memberAdapter : searchAdapter;
  }


  private void syncSelectionState() {
    if (PermissionTable.typeCodes.contains(checkMode)) {
      // Each entry ends up selected only if some member in selectedMembers has its id: a
      // non-matching comparison sets false and a match sets true and breaks. For example, with
      // selection [A, B], entry B is set false by A, then true by B. An empty selection leaves
      // every flag as it was.
      for (MemberData data : memberAdapter.getData()) {
        for (MemberData theData : selectedMembers) {
          if (data.getMemberId() == theData.getMemberId()) {
            data.setSelected(true);
            break;
          }
          data.setSelected(false);
        }
      }
    }
    // Runs in every mode, even when no flags were changed.
    memberAdapter.notifyDataSetChanged();
  }
}
