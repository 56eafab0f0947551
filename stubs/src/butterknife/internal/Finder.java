// Stand-in for butterknife.internal.Finder (Butter Knife runtime)
package butterknife.internal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

public enum Finder {
    VIEW {
        @Override
        protected View findView(Object source, int id) {
            return ((View) source).findViewById(id);
        }

        @Override
        public Context getContext(Object source) {
            return ((View) source).getContext();
        }
    },
    ACTIVITY {
        @Override
        protected View findView(Object source, int id) {
            return ((Activity) source).findViewById(id);
        }

        @Override
        public Context getContext(Object source) {
            return (Activity) source;
        }
    },
    DIALOG {
        @Override
        protected View findView(Object source, int id) {
            return ((Dialog) source).findViewById(id);
        }

        @Override
        public Context getContext(Object source) {
            return ((Dialog) source).getContext();
        }
    };

    protected abstract View findView(Object source, int id);

    public abstract Context getContext(Object source);

    public final View findRequiredView(Object source, int id, String who) {
        View view = findView(source, id);
        if (view == null) {
            throw new IllegalStateException("Required view '" + entryName(source, id) + "' with ID " + id
                    + " for " + who + " was not found. If this view is optional add '@Nullable' annotation.");
        }
        return view;
    }

    public final View findOptionalView(Object source, int id, String who) {
        return findView(source, id);
    }

    public final <T> T findRequiredViewAsType(Object source, int id, String who, Class<T> cls) {
        return castView(findRequiredView(source, id, who), id, who, cls);
    }

    @SuppressWarnings("unchecked")
    public final <T> T castView(View view, int id, String who) {
        return (T) view;
    }

    public final <T> T castView(View view, int id, String who, Class<T> cls) {
        try {
            return cls.cast(view);
        } catch (ClassCastException e) {
            throw new IllegalStateException("View '" + (view != null ? Utils.entryName(view, id) : String.valueOf(id))
                    + "' with ID " + id + " for " + who + " was of the wrong type. See cause for more info.", e);
        }
    }

    private String entryName(Object source, int id) {
        try {
            return getContext(source).getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return String.valueOf(id);
        }
    }
}
