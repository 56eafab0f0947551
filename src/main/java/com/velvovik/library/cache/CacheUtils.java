/*
 * Gives the path of the cached file for a key: a file inside the DiskCache directory, named by
 * HashUtil.getHash of the key.
 */
package com.velvovik.library.cache;

import android.content.Context;

import com.velvovik.library.util.HashUtil;

import java.io.File;

public class CacheUtils {

    /**
     * Where the file for key (for example an image URL) is kept in the app's cache directory:
     * named by the hash of the key.
     */
    public static String getCachePath(Context context, String key) {
        File dir = DiskCache.getDirectory(context);
        return new File(dir, HashUtil.getHash(key)).getPath();
    }
}
