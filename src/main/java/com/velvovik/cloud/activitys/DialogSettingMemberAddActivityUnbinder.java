/*
 * Puts the container, the list, the empty texts, the check row and the network empty view of a
 * member-adding screen onto the target activity, and nulls each on unbind. The constructor must
 * run before any of these fields is used. unbind also clears the target, so a second call throws.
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
 * Binds the fields of DialogSettingMemberAddActivity for DialogSettingMemberAddActivity_ViewBinder.
 */
public class DialogSettingMemberAddActivityUnbinder<T extends DialogSettingMemberAddActivity> implements Unbinder {
    protected T target;

    public DialogSettingMemberAddActivityUnbinder(T target, Finder finder, Object source) {
        this.target = target;
        // Every lookup is required: a missing id or a wrong type fails at binding time, and the
        // error names the field.
        target.mLl_container = finder.findRequiredViewAsType(source, R.id.select_container_ll, "field 'mLl_container'", LinearLayout.class);
        target.mLV_list = finder.findRequiredViewAsType(source, R.id.dialog_setting_member_add_list, "field 'mLV_list'", ListView.class);
        target.mTV_Empty = finder.findRequiredViewAsType(source, R.id.yk_common_empty_view_text_tv, "field 'mTV_Empty'", TextView.class);
        target.mTV_emptyTip = finder.findRequiredViewAsType(source, R.id.yk_common_empty_view_tip_tv, "field 'mTV_emptyTip'", TextView.class);
        target.mLL_checkItem = finder.findRequiredViewAsType(source, R.id.dialog_setting_member_add_check_ll, "field 'mLL_checkItem'", LinearLayout.class);
        // The network empty view is bound as a plain View, so only View methods apply to it
        // without a cast.
        target.mNetworkEmptyView = finder.findRequiredViewAsType(source, R.id.yk_internet_empty_view_rl, "field 'mNetworkEmptyView'", View.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        target.mLl_container = null;
        target.mLV_list = null;
        target.mTV_Empty = null;
        target.mTV_emptyTip = null;
        target.mLL_checkItem = null;
        target.mNetworkEmptyView = null;
        this.target = null;
    }
}
