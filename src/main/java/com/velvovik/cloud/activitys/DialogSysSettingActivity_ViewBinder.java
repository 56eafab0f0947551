package com.velvovik.cloud.activitys;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

/**
 * ButterKnife entry point; bind delegates to this activity's matching Unbinder.
 */
public final class DialogSysSettingActivity_ViewBinder
  implements ViewBinder<DialogSysSettingActivity> {
  @Override
  public Unbinder bind(Finder finder, DialogSysSettingActivity target, Object source) {
    return new DialogSysSettingActivityUnbinder<>(target, finder, source);
  }
}
