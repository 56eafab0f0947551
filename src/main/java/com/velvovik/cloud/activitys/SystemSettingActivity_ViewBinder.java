/*
 * Binds views for SystemSettingActivity: bind forwards to bindActivity, which returns a
 * SystemSettingActivity_Unbinder created from the target, finder and source context.
 */
package com.velvovik.cloud.activitys;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class SystemSettingActivity_ViewBinder implements ViewBinder<SystemSettingActivity> {
  @Override
  public Unbinder bind(Finder finder, SystemSettingActivity target, Object source) {
    return bindActivity(finder, target, source);
  }

  public Unbinder bindActivity(Finder finder, SystemSettingActivity target, Object context) {
    return new SystemSettingActivity_Unbinder<>(target, finder, context);
  }
}
