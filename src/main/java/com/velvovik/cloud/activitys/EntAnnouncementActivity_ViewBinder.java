/*
 * Implements ButterKnife's ViewBinder for EntAnnouncementActivity by constructing its Unbinder
 * from the target, finder and source.
 */
package com.velvovik.cloud.activitys;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class EntAnnouncementActivity_ViewBinder implements ViewBinder<EntAnnouncementActivity> {
  @Override
  public Unbinder bind(final Finder finder, final EntAnnouncementActivity target, Object source) {
    return createUnbinder(finder, target, source);
  }

  public Unbinder createUnbinder(final Finder finder, final EntAnnouncementActivity target, Object source) {
    // Arguments are passed to the Unbinder as target, finder, source, not in bind's order.
    return new EntAnnouncementActivityUnbinder<EntAnnouncementActivity>(target, finder, source);
  }
}
