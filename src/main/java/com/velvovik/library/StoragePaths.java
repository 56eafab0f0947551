/*
 * Holds paths read once from Environment when the class loads; downloadRoot starts empty and is
 * the only one that can be reassigned.
 */
package com.velvovik.library;

import android.os.Environment;

public class StoragePaths {
    public static final String externalStorageDir = Environment.getExternalStorageDirectory().toString();
    public static final String dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
    public static String downloadRoot = "";
}
