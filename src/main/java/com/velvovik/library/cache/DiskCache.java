/*
 * Resolves the image cache directory, using external cache storage and falling back to internal
 * storage when getExternalCacheDir returns null.
 */
package com.velvovik.library.cache;

import android.content.Context;

import java.io.File;

public class DiskCache {

    /**
     * The directory of cached images and thumbnails, made when missing: "images" in the external
     * cache directory, or in the internal one when there is no external storage.
     */
    public static File getDirectory(Context context) {
        File base = context.getExternalCacheDir();
        if (base == null) {
            base = context.getCacheDir();
        }
        File dir = new File(base, "images");
        // The directory is made on first use, so callers can build file paths inside it without
        // checking.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
