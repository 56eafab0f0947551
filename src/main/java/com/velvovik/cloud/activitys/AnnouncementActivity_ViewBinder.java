package com.velvovik.cloud.activitys;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

/**
 * Butter Knife binder for this activity. bind delegates to createUnbinder, which builds the
 * unbinder from the given target, finder and source.
 */
public final class AnnouncementActivity_ViewBinder implements ViewBinder<AnnouncementActivity> {
  @Override
  public Unbinder bind(final Finder finder, final AnnouncementActivity target, Object source) {
    return createUnbinder(finder, target, source);
  }

  public Unbinder createUnbinder(final Finder finder, final AnnouncementActivity target, Object source) {
    return new AnnouncementActivityUnbinder<AnnouncementActivity>(target, finder, source);
  }
}
