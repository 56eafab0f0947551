/*
 * Puts the create row, the forward row and the dialog list of a dialog picker screen on the target
 * activity, then nulls them on unbind. unbind also drops the target, so a second call throws.
 */
package com.velvovik.cloud.activitys;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.velvovik.cloud.R;

/**
 * Binds the fields of DialogSelectActivity for DialogSelectActivity_ViewBinder.
 */
public class DialogSelectActivityUnbinder<T extends DialogSelectActivity> implements Unbinder {
    protected T target;

    public DialogSelectActivityUnbinder(T target, Finder finder, Object source) {
        this.target = target;
        target.mLl_CreateDialog = finder.findRequiredViewAsType(source, R.id.dialog_select_create_ll, "field 'mLl_CreateDialog'", View.class);
        target.mLl_ForwardMessage = finder.findRequiredViewAsType(source, R.id.dialog_select_forward_message_ll, "field 'mLl_ForwardMessage'", View.class);
        // The list is found under the id list and must be a ListView, or the required lookup fails
        // and names the field.
        target.mDialogList = finder.findRequiredViewAsType(source, R.id.list, "field 'mDialogList'", ListView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        target.mLl_CreateDialog = null;
        target.mLl_ForwardMessage = null;
        target.mDialogList = null;
        this.target = null;
    }
}
