/*
 * Carries one picked image in public Serializable fields; its identity rests on path alone.
 */
package com.velvovik.library.data;

import java.io.Serializable;

/**
 * One picked image. time is the modification time in milliseconds.
 */
public class ImageItem implements Serializable {
    public String name;
    public String path;
    public long size;
    public String mimeType;
    public long time;

    public ImageItem() {
    }

    public ImageItem(String name, String path, long size, String mimeType, long time) {
        this.name = name;
        this.path = path;
        this.size = size;
        this.mimeType = mimeType;
        this.time = time;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ImageItem)) {
            return false;
        }
        ImageItem item = (ImageItem) o;
        // Only path is compared, so two items with the same path but different names or sizes are
        // equal and collapse to one in a set; two null paths are equal too.
        return path != null ? path.equals(item.path) : item.path == null;
    }

    @Override
    public int hashCode() {
        // Hashes path only, matching equals; a null path hashes to 0.
        return path != null ? path.hashCode() : 0;
    }
}
