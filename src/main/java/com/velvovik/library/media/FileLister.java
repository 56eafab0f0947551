package com.velvovik.library.media;

import java.util.List;

/**
 * Lists the media files of one kind on the device.
 */
public interface FileLister {

    /**
     * @param webPath    the folders to list from, joined by sepRegex
     * @param sepRegex   the separator between the folders
     * @param lastModify only files taken after this time, or -1 for all
     */
    List<?> listFiles(String webPath, String sepRegex, long lastModify);
}
