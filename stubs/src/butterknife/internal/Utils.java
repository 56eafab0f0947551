// Stand-in for butterknife.internal.Utils (Butter Knife runtime)
package butterknife.internal;

import android.view.View;

public final class Utils {

    /**
     * Empty here, whereas Butter Knife's own private constructor throws an AssertionError.
     */
    private Utils() {
    }

    public static <T> T findRequiredViewAsType(View source, int id, String who, Class<T> cls) {
        View view = source.findViewById(id);
        if (view == null) {
            throw new IllegalStateException("Required view '" + entryName(source, id) + "' with ID " + id
                    + " for " + who + " was not found.");
        }
        try {
            return cls.cast(view);
        } catch (ClassCastException e) {
            throw new IllegalStateException("View '" + entryName(source, id) + "' with ID " + id + " for "
                    + who + " was of the wrong type. See cause for more info.", e);
        }
    }

    static String entryName(View source, int id) {
        try {
            return source.getContext().getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return String.valueOf(id);
        }
    }
}
