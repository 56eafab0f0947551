/*
 * Binds views for UserPasswordModifyActivity: bind passes its source to bindActivity, which
 * returns a UserPasswordModifyActivity_Unbinder built from the target, finder and that context.
 */
package com.velvovik.cloud.activitys;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class UserPasswordModifyActivity_ViewBinder implements ViewBinder<UserPasswordModifyActivity> {
  @Override
  public Unbinder bind(Finder finder, UserPasswordModifyActivity target, Object source) {
    return bindActivity(finder, target, source);
  }

  public Unbinder bindActivity(Finder finder, UserPasswordModifyActivity target,
      Object context) {
    return new UserPasswordModifyActivity_Unbinder<>(target, finder, context);
  }
}
