package com.velvovik.cloud.activitys;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

/**
 * Hooks DialogSettingMemberActivity into ButterKnife: bind passes the target, finder and source to
 * a new DialogSettingMemberActivityUnbinder and returns it.
 */
public final class DialogSettingMemberActivity_ViewBinder
  implements ViewBinder<DialogSettingMemberActivity> {
  @Override
  public Unbinder bind(Finder finder, DialogSettingMemberActivity target, Object source) {
    return new DialogSettingMemberActivityUnbinder<>(target, finder, source);
  }
}
