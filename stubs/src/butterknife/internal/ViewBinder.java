// Stand-in for butterknife.internal.ViewBinder (Butter Knife runtime)
package butterknife.internal;

import butterknife.Unbinder;

public interface ViewBinder<T> {
    Unbinder bind(Finder finder, T target, Object source);
}
