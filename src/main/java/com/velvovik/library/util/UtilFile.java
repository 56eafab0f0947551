/*
 * File-type checks built on FileUtil's inherited tests; isMediaFile is true as soon as any one of
 * the three checks matches.
 */
package com.velvovik.library.util;

public class UtilFile extends FileUtil {

    public static boolean isImageFile(String fileName) {
        return isImage(fileName);
    }

    /**
     * Images, audio and video.
     */
    public static boolean isMediaFile(String fileName) {
        return isImage(fileName) || isAudioFile(fileName) || isVideoFile(fileName);
    }
}
