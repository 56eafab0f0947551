/*
 * Implements ButterKnife's ViewBinder for EntLibraryFilePermissionsActivity by constructing its
 * Unbinder from the target, finder and source that bind receives.
 */
package com.velvovik.cloud.activitys;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class EntLibraryFilePermissionsActivity_ViewBinder implements ViewBinder<EntLibraryFilePermissionsActivity> {
  @Override
  public Unbinder bind(final Finder finder, final EntLibraryFilePermissionsActivity target, Object source) {
    return createUnbinder(finder, target, source);
  }

  public Unbinder createUnbinder(final Finder finder, final EntLibraryFilePermissionsActivity target, Object source) {
    // The Unbinder takes target before finder, which differs from the order of bind's parameters.
    return new EntLibraryFilePermissionsActivityUnbinder<EntLibraryFilePermissionsActivity>(target, finder, source);
  }
}
