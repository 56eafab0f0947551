/*
 * Binds views for RemindMemberListActivity: bind passes its source to bindActivity, which returns
 * a RemindMemberListActivity_Unbinder built from the target, finder and that context.
 */
package com.velvovik.cloud.activitys;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class RemindMemberListActivity_ViewBinder implements ViewBinder<RemindMemberListActivity> {
  @Override
  public Unbinder bind(Finder finder, RemindMemberListActivity target, Object source) {
    return bindActivity(finder, target, source);
  }

  public Unbinder bindActivity(Finder finder, RemindMemberListActivity target,
      Object context) {
    return new RemindMemberListActivity_Unbinder<>(target, finder, context);
  }
}
