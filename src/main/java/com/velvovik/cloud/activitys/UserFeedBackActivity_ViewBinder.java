/*
 * Binds views for UserFeedBackActivity: bind forwards to bindActivity, which returns a
 * UserFeedBackActivity_Unbinder created from the target, finder and source.
 */
package com.velvovik.cloud.activitys;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class UserFeedBackActivity_ViewBinder implements ViewBinder<UserFeedBackActivity> {
  @Override
  public Unbinder bind(Finder finder, UserFeedBackActivity target, Object source) {
    return bindActivity(finder, target, source);
  }

  public Unbinder bindActivity(Finder finder, UserFeedBackActivity target, Object context) {
    return new UserFeedBackActivity_Unbinder<>(target, finder, context);
  }
}
