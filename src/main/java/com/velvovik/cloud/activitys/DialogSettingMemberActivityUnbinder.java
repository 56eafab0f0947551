/*
 * Puts the member list and the two empty-view texts of a dialog member screen on the target
 * activity, and nulls them on unbind. The target is dropped too, so unbind works only once.
 */
package com.velvovik.cloud.activitys;

import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.velvovik.cloud.R;

/**
 * Binds the fields of DialogSettingMemberActivity for DialogSettingMemberActivity_ViewBinder.
 */
public class DialogSettingMemberActivityUnbinder<T extends DialogSettingMemberActivity> implements Unbinder {
    protected T target;

    public DialogSettingMemberActivityUnbinder(T target, Finder finder, Object source) {
        this.target = target;
        target.mListView = finder.findRequiredViewAsType(source, R.id.list, "field 'mListView'", ListView.class);
        // Both empty-view texts use the shared yk_common ids, so the layout must include views
        // with those ids.
        target.mTV_Empty = finder.findRequiredViewAsType(source, R.id.yk_common_empty_view_text_tv, "field 'mTV_Empty'", TextView.class);
        target.mTV_emptyTip = finder.findRequiredViewAsType(source, R.id.yk_common_empty_view_tip_tv, "field 'mTV_emptyTip'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        target.mListView = null;
        target.mTV_Empty = null;
        target.mTV_emptyTip = null;
        this.target = null;
    }
}
