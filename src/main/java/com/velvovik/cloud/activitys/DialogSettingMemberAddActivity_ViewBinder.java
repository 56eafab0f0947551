/*
 * Implements ButterKnife's ViewBinder for DialogSettingMemberAddActivity by constructing its
 * Unbinder from the target, finder and source.
 */
package com.velvovik.cloud.activitys;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class DialogSettingMemberAddActivity_ViewBinder implements ViewBinder<DialogSettingMemberAddActivity> {
  @Override
  public Unbinder bind(final Finder finder, final DialogSettingMemberAddActivity target, Object source) {
    return createUnbinder(finder, target, source);
  }

  public Unbinder createUnbinder(final Finder finder, final DialogSettingMemberAddActivity target, Object source) {
    // The Unbinder constructor takes target first, then finder, which is not the order that bind
    // receives them in.
    return new DialogSettingMemberAddActivityUnbinder<DialogSettingMemberAddActivity>(target, finder, source);
  }
}
