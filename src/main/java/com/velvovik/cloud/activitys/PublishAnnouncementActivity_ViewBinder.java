/*
 * Implements ButterKnife's ViewBinder for PublishAnnouncementActivity by constructing its Unbinder
 * from the target, finder and source.
 */
package com.velvovik.cloud.activitys;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class PublishAnnouncementActivity_ViewBinder implements ViewBinder<PublishAnnouncementActivity> {
  @Override
  public Unbinder bind(final Finder finder, final PublishAnnouncementActivity target, Object source) {
    return createUnbinder(finder, target, source);
  }

  public Unbinder createUnbinder(final Finder finder, final PublishAnnouncementActivity target, Object source) {
    // Arguments reach the Unbinder as target, finder, source, unlike bind's finder-first order.
    return new PublishAnnouncementActivityUnbinder<PublishAnnouncementActivity>(target, finder, source);
  }
}
