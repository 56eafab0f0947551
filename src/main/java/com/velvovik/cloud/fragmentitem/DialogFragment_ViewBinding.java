/*
 * Binds and clears the two views of DialogFragment. The constructor finds the list and empty-state
 * views in the given root and stores them in the fragment, and unbind nulls them again.
 */
package com.velvovik.cloud.fragmentitem;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velvovik.cloud.R;

public class DialogFragment_ViewBinding implements Unbinder {
  private DialogFragment target;

  public DialogFragment_ViewBinding(DialogFragment target, View source) {
    this.target = target;

    target.mListView = Utils.findRequiredViewAsType(source, R.id.list, "field 'mListView'", ListView.class);
    target.mEmptyView = Utils.findRequiredViewAsType(source, R.id.empty, "field 'mEmptyView'", TextView.class);
  }

  @Override
  public void unbind() {
    DialogFragment target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mListView = null;
    target.mEmptyView = null;
  }
}
