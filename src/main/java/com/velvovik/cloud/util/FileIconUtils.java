package com.velvovik.cloud.util;

import android.content.Context;

import com.velvovik.cloud.account.FileTypeUtils;

/**
 * File type icons by file name.
 */
public class FileIconUtils {

    public static int getIconResId(Context context, String fileName) {
        return FileTypeUtils.getIconResId(context, fileName);
    }
}
