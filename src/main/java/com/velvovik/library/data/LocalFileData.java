/*
 * Holds a device file's path, size and text modification time, and derives its name and its time
 * in milliseconds on demand.
 */
package com.velvovik.library.data;

import java.io.File;

/**
 * A file on the device. dateModified is the MediaStore value, in seconds, as text.
 */
public class LocalFileData {
    private String path;
    private String dateModified;
    private long size;

    public LocalFileData(String path, String dateModified, long size) {
        this.path = path;
        this.dateModified = dateModified;
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        // The name is the last path segment: "dir/a.jpg" gives "a.jpg".
        return new File(path).getName();
    }

    /**
     * The modification time in milliseconds, or 0 when the stored value is not a number.
     */
    public long getTime() {
        try {
            // "12" becomes 12000; a null or non-numeric text throws NumberFormatException, which
            // is caught below.
            return Long.parseLong(dateModified) * 1000L;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public long getSize() {
        return size;
    }
}
