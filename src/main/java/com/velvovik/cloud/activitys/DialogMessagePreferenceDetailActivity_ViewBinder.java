/*
 * Hooks DialogMessagePreferenceDetailActivity into ButterKnife: bind passes the target, finder and
 * source to a new DialogMessagePreferenceDetailActivityUnbinder and returns it.
 */
package com.velvovik.cloud.activitys;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class DialogMessagePreferenceDetailActivity_ViewBinder
  implements ViewBinder<DialogMessagePreferenceDetailActivity> {
  @Override
  public Unbinder bind(Finder finder, DialogMessagePreferenceDetailActivity target, Object source) {
    return new DialogMessagePreferenceDetailActivityUnbinder<>(target, finder, source);
  }
}
