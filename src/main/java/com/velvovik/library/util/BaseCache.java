/*
 * Serializes objects to JSON with Gson; saveObject() passes the text to FileUtil.writeFile() as
 * UTF-8 and returns its result.
 */
package com.velvovik.library.util;

import com.google.gson.Gson;

/**
 * Keeps objects as JSON files.
 */
public class BaseCache {

    public static String saveObjectToString(Object object) {
        return new Gson().toJson(object);
    }

    /**
     * Writes the object as JSON to fileName, replacing the file.
     */
    public static boolean saveObject(String fileName, Object object) {
        return FileUtil.writeFile(fileName, saveObjectToString(object), "UTF-8");
    }
}
