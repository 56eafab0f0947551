package com.velvovik.cloud;

/**
 * Local cache paths of files by their hash.
 */
public class PathUtils {

    public static String getCachePath(String fileHash) {
        return AppSettings.getCachePath(fileHash);
    }

    public static String getMediaCachePath(String fileHash) {
        return AppSettings.getImageCachePath(fileHash);
    }
}
