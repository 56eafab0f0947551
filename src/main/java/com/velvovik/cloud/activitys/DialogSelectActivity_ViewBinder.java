package com.velvovik.cloud.activitys;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

/**
 * Hooks DialogSelectActivity into ButterKnife: bind passes the target, finder and source to a new
 * DialogSelectActivityUnbinder and returns it.
 */
public final class DialogSelectActivity_ViewBinder
  implements ViewBinder<DialogSelectActivity> {
  @Override
  public Unbinder bind(Finder finder, DialogSelectActivity target, Object source) {
    return new DialogSelectActivityUnbinder<>(target, finder, source);
  }
}
