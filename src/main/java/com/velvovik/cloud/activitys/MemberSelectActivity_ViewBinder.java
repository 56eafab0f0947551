/*
 * Implements ButterKnife's ViewBinder for MemberSelectActivity by constructing its Unbinder from
 * the target, finder and source.
 */
package com.velvovik.cloud.activitys;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class MemberSelectActivity_ViewBinder implements ViewBinder<MemberSelectActivity> {
  @Override
  public Unbinder bind(final Finder finder, final MemberSelectActivity target, Object source) {
    return createUnbinder(finder, target, source);
  }

  public Unbinder createUnbinder(final Finder finder, final MemberSelectActivity target, Object source) {
    // The Unbinder receives target first, then finder, which is the reverse of bind's order.
    return new MemberSelectActivityUnbinder<MemberSelectActivity>(target, finder, source);
  }
}
