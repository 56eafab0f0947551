/*
 * Adds getAppVersion(), which is getVersionName(), to the helpers it inherits from DateUtil.
 */
package com.velvovik.library.util;

import android.content.Context;

public class AppUtil extends DateUtil {

    public static String getAppVersion(Context context) {
        return getVersionName(context);
    }
}
