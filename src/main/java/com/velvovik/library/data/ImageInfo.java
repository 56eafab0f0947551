/*
 * Describes an image on the device: title, display name and MIME type added to the path, text
 * modification time and size that LocalFileData keeps and converts.
 */
package com.velvovik.library.data;

public class ImageInfo extends LocalFileData {
    private int mediaId;
    private String title;
    private String displayName;
    private String mimeType;
    private long dateTaken;

    /**
     * dateModified is passed up as text and turned into milliseconds only by getTime.
     */
    public ImageInfo(int mediaId, String title, String path, String displayName, String mimeType,
                     String dateModified, long size, long dateTaken) {
        super(path, dateModified, size);
        this.mediaId = mediaId;
        this.title = title;
        this.displayName = displayName;
        this.mimeType = mimeType;
        this.dateTaken = dateTaken;
    }

    public String getTitle() {
        return title;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getMimeType() {
        return mimeType;
    }
}
