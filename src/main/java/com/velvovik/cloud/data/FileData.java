/*
 * Holds one local entry for a list row. Strings are never null, because the constructor and
 * setters turn null into an empty string, and setPath fills an empty name from the path's last
 * part. The header flag and the selection and pending marks are list state set by the screens.
 * Several getters are aliases for the same field.
 */
package com.velvovik.cloud.data;

import java.io.File;

/**
 * A file or folder on the device, as the upload and local-picture screens list it. Time is the
 * last-modified time in milliseconds.
 */
public class FileData {
    private String name = "";
    private long size;
    private String path = "";
    private boolean dir;
    private long time;
    private boolean header;
    private boolean selected;
    private boolean pending;

    public FileData() {
    }

    public FileData(String name, long size, String path, boolean dir, long time) {
        this.name = name == null ? "" : name;
        this.size = size;
        // The name is set first, so the path supplies it only when none was given: a null name
        // with path /sdcard/a.jpg gives a.jpg.
        setPath(path);
        this.dir = dir;
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public String getFilename() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public String getPath() {
        return path;
    }

    public String getFullpath() {
        return path;
    }

    public String getLocalPath() {
        return path;
    }

    /**
     * Also takes the name from the path when none was set.
     */
    public void setPath(String path) {
        this.path = path == null ? "" : path;
        // A later setPath keeps an existing name, so renaming needs setName as well.
        if (name.length() == 0) {
            name = new File(this.path).getName();
        }
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getTime() {
        return time;
    }

    /**
     * Stored in milliseconds, and read back through getTime.
     */
    public void setLastModified(long time) {
        this.time = time;
    }

    public boolean isDir() {
        return dir;
    }

    public boolean isDirectory() {
        return dir;
    }

    public boolean isHeader() {
        return header;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }

    /**
     * The header row is the ".." row that leads up to the parent folder.
     */
    public boolean isParentItem() {
        return header;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }
}
