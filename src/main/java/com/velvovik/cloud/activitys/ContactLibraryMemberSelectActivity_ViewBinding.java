package com.velvovik.cloud.activitys;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velvovik.cloud.R;

public class ContactLibraryMemberSelectActivity_ViewBinding implements Unbinder {
  private ContactLibraryMemberSelectActivity target;

  public ContactLibraryMemberSelectActivity_ViewBinding(ContactLibraryMemberSelectActivity target, View source) {
    this.target = target;

    target.mLl_normalView = Utils.findRequiredViewAsType(source, R.id.yk_contact_library_member_select_normal_ll, "field 'mLl_normalView'", View.class);
    target.mLl_searchView = Utils.findRequiredViewAsType(source, R.id.yk_contact_library_member_select_search_ll, "field 'mLl_searchView'", View.class);
    target.mNetworkEmptyView = Utils.findRequiredViewAsType(source, R.id.yk_internet_empty_view_rl, "field 'mNetworkEmptyView'", View.class);
    target.mLv_search = Utils.findRequiredViewAsType(source, R.id.yk_contact_library_member_select_search_lv, "field 'mLv_search'", ListView.class);
    target.mTv_searchEmpty = Utils.findRequiredViewAsType(source, R.id.yk_common_empty_view_text_tv, "field 'mTv_searchEmpty'", TextView.class);
    target.mTv_searchEmptyTip = Utils.findRequiredViewAsType(source, R.id.yk_common_empty_view_tip_tv, "field 'mTv_searchEmptyTip'", TextView.class);
    target.mLl_containerView = Utils.findRequiredViewAsType(source, R.id.select_container_ll, "field 'mLl_containerView'", LinearLayout.class);
    target.mTv_normalEmpty = Utils.findRequiredViewAsType(source, R.id.empty, "field 'mTv_normalEmpty'", TextView.class);
    target.mLv_Members = Utils.findRequiredViewAsType(source, R.id.list, "field 'mLv_Members'", ListView.class);
  }

  @Override
  public void unbind() {
    ContactLibraryMemberSelectActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLl_normalView = null;
    target.mLl_searchView = null;
    target.mNetworkEmptyView = null;
    target.mLv_search = null;
    target.mTv_searchEmpty = null;
    target.mTv_searchEmptyTip = null;
    target.mLl_containerView = null;
    target.mTv_normalEmpty = null;
    target.mLv_Members = null;
  }
}
