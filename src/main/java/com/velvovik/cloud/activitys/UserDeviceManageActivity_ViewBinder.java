/*
 * Binds views for UserDeviceManageActivity: bind passes its source to bindActivity, which returns
 * a UserDeviceManageActivity_Unbinder built from the target, finder and that context.
 */
package com.velvovik.cloud.activitys;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class UserDeviceManageActivity_ViewBinder implements ViewBinder<UserDeviceManageActivity> {
  @Override
  public Unbinder bind(Finder finder, UserDeviceManageActivity target, Object source) {
    return bindActivity(finder, target, source);
  }

  public Unbinder bindActivity(Finder finder, UserDeviceManageActivity target,
      Object context) {
    return new UserDeviceManageActivity_Unbinder<>(target, finder, context);
  }
}
