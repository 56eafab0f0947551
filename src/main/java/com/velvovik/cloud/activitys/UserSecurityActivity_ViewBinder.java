/*
 * Binds views for UserSecurityActivity: bind forwards to bindActivity, which returns a
 * UserSecurityActivity_Unbinder created from the target, finder and source.
 */
package com.velvovik.cloud.activitys;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class UserSecurityActivity_ViewBinder implements ViewBinder<UserSecurityActivity> {
  @Override
  public Unbinder bind(Finder finder, UserSecurityActivity target, Object source) {
    return bindActivity(finder, target, source);
  }

  public Unbinder bindActivity(Finder finder, UserSecurityActivity target, Object context) {
    return new UserSecurityActivity_Unbinder<>(target, finder, context);
  }
}
