/*
 * Static helper that decides whether image loading should pause during scrolling from the running
 * SDK level alone.
 */
package com.velvovik.library.image;

import android.os.Build;

public class ImageUtils {

    /**
     * Whether image work should wait while a list scrolls. Only devices before Honeycomb need it;
     * later ones decode fast enough to keep loading.
     */
    public static boolean canPauseOnScroll() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    }
}
