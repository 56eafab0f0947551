/*
 * Assigns ten views of RemindMemberListActivity in its constructor and clears them in unbind. Each
 * view is looked up by id in source through the Finder and cast to the given class. The quoted
 * field name is used only in the error Butterknife raises when a required view is missing or of
 * the wrong type. unbind nulls the same ten fields and then its own target reference, which is
 * what makes a second call throw.
 */
package com.velvovik.cloud.activitys;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.velvovik.cloud.R;

/**
 * Binds the fields of RemindMemberListActivity for RemindMemberListActivity_ViewBinder.
 */
public class RemindMemberListActivity_Unbinder<T extends RemindMemberListActivity> implements Unbinder {
    /**
     * Set to null by unbind; the null check there uses this to detect a repeated call.
     */
    protected T target;

    public RemindMemberListActivity_Unbinder(T target, Finder finder, Object source) {
        this.target = target;
        // The target's fields are written directly, so they cannot be private in
        // RemindMemberListActivity.
        target.mLv_Members = finder.findRequiredViewAsType(source, R.id.list, "field 'mLv_Members'", ListView.class);
        target.mLl_checkAllItem = finder.findRequiredViewAsType(source, R.id.remind_all_member_ll, "field 'mLl_checkAllItem'", LinearLayout.class);
        target.mTv_normalEmpty = finder.findRequiredViewAsType(source, R.id.empty, "field 'mTv_normalEmpty'", TextView.class);
        target.mNetworkEmptyView = finder.findRequiredViewAsType(source, R.id.yk_internet_empty_view_rl, "field 'mNetworkEmptyView'", View.class);
        target.mLl_normalView = finder.findRequiredViewAsType(source, R.id.yk_member_remind_normal_ll, "field 'mLl_normalView'", View.class);
        target.mLl_searchView = finder.findRequiredViewAsType(source, R.id.yk_member_remind_search_ll, "field 'mLl_searchView'", View.class);
        target.mLv_search = finder.findRequiredViewAsType(source, R.id.yk_member_remind_search_lv, "field 'mLv_search'", ListView.class);
        target.mTv_searchEmpty = finder.findRequiredViewAsType(source, R.id.yk_common_empty_view_text_tv, "field 'mTv_searchEmpty'", TextView.class);
        target.mTv_searchEmptyTip = finder.findRequiredViewAsType(source, R.id.yk_common_empty_view_tip_tv, "field 'mTv_searchEmptyTip'", TextView.class);
        target.mLl_containerView = finder.findRequiredViewAsType(source, R.id.select_container_ll, "field 'mLl_containerView'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // After these assignments the activity no longer holds any of the bound views.
        target.mLv_Members = null;
        target.mLl_checkAllItem = null;
        target.mTv_normalEmpty = null;
        target.mNetworkEmptyView = null;
        target.mLl_normalView = null;
        target.mLl_searchView = null;
        target.mLv_search = null;
        target.mTv_searchEmpty = null;
        target.mTv_searchEmptyTip = null;
        target.mLl_containerView = null;
        this.target = null;
    }
}
