// Stand-in for android.support.v4.content.ContextCompat
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    public static int getColor(Context context, int id) {
        // Context.getColor exists only from API 23; the support library falls back to
        // Resources.getColor on older platforms.
        return context.getColor(id);
    }
}
