/*
 * A device video with only the path, time and size of LocalFileData.
 */
package com.velvovik.library.data;

public class VideoInfo extends LocalFileData {

    public VideoInfo(String path, String dateModified, long size) {
        super(path, dateModified, size);
    }
}
