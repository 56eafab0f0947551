/*
 * Older names for helpers inherited from DateUtil. They forward to formatDateline and getFileName,
 * and openLocalFile uses the app context from AppUtils so callers need no context.
 */
package com.velvovik.library.util;

import android.content.Context;

import com.velvovik.library.AppUtils;

public class Util extends DateUtil {

    /**
     * millis is in milliseconds.
     */
    public static String formatTime(long millis, Context context) {
        return formatDateline(millis, context);
    }

    public static String getNameFromPath(String path) {
        return getFileName(path);
    }

    /**
     * Opens a file on the device with the app that handles its type.
     */
    public static void openLocalFile(String path) {
        openLocalFile(AppUtils.getContext(), path);
    }
}
