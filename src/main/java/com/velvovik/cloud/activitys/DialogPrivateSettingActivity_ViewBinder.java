/*
 * Hooks DialogPrivateSettingActivity into ButterKnife: bind passes the target, finder and source
 * to a new DialogPrivateSettingActivityUnbinder and returns it.
 */
package com.velvovik.cloud.activitys;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class DialogPrivateSettingActivity_ViewBinder
  implements ViewBinder<DialogPrivateSettingActivity> {
  @Override
  public Unbinder bind(Finder finder, DialogPrivateSettingActivity target, Object source) {
    return new DialogPrivateSettingActivityUnbinder<>(target, finder, source);
  }
}
