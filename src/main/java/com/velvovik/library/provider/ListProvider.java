package com.velvovik.library.provider;

import java.util.List;

/**
 * Provides the media items of one kind found on the device.
 */
public interface ListProvider {

    /**
     * @param filterPath the folders to list from, joined by split
     * @param split      the separator between the folders
     * @param timeStamp  only items taken after this time, or -1 for all
     */
    List<?> getList(String filterPath, String split, long timeStamp);
}
