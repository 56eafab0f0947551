/*
 * Plain record of one download task: file identity, byte progress, status, server location, mount,
 * dialog and enterprise ids, all in public mutable fields. Equality and hashing use taskId alone.
 * Two tasks with the same id count as equal in sets and maps, even when their progress or other
 * fields differ.
 */
package com.velvovik.cloud.manager;

public class DownloadTask2 {
    public long taskId;
    public String fileHash;
    public long totalBytes;
    public long currentBytes;
    public long lastModify;
    public int type;
    public int status;
    public String title;
    public String uri;
    public String mimeType;
    public String fileName;
    public int priority;
    public String serverPath;
    public int mountId;
    public int scanState;
    public String hid;
    public long serverTime;
    public int shareType;
    public String dialogId;
    public int entId;

    /**
     * Some arguments land under other names: progress is stored in type, description in title,
     * date in lastModify, hash in fileHash and name in fileName.
     */
    public DownloadTask2(long id, String uri, String name, String mimeType, String description, int status, int progress, long date, String hash, long currentBytes, long totalBytes, int priority, String serverPath, int mountId,
                         int scanState, String hid, long serverTime, int shareType, String dialogId, int entId) {
        taskId = id;
        fileHash = hash;
        this.totalBytes = totalBytes;
        this.currentBytes = currentBytes;
        lastModify = date;
        type = progress;
        this.status = status;
        title = description;
        this.uri = uri;
        this.mimeType = mimeType;
        fileName = name;
        this.priority = priority;
        this.serverPath = serverPath;
        this.mountId = mountId;
        this.scanState = scanState;
        this.hid = hid;
        this.serverTime = serverTime;
        this.shareType = shareType;
        this.dialogId = dialogId;
        this.entId = entId;
    }

    @Override
    public String toString() {
        String content = "";
        content += "mId is:" + taskId + "\n";
        content += "mFilehash is:" + fileHash + "\n";
        content += "mTotalBytes is:" + totalBytes + "\n";
        content += "mCurrentBytes is:" + currentBytes + "\n";
        content += "mLastModify is:" + lastModify + "\n";
        content += "mType is:" + type + "\n";
        content += "mStatus is:" + status + "\n";
        content += "mTitle is:" + title + "\n";
        content += "mUri is:" + uri + "\n";
        content += "mMimeType is:" + mimeType + "\n";
        content += "mFileName is:" + fileName + "\n";
        content += "mServerPath is:" + serverPath + "\n";
        content += "mMountId is:" + mountId + "\n";
        content += "mHid is:" + hid + "\n";
        content += "mDialogId is:" + dialogId + "\n";
        content += "mEntId is:" + entId + "\n";
        return content;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DownloadTask2 && ((DownloadTask2) o).taskId == taskId;
    }

    @Override
    public int hashCode() {
        // Long.hashCode folds the two halves of the id together with XOR, so a taskId of 5 hashes
        // to 5. This matches equals, which compares only taskId.
        return new Long(taskId).hashCode();
    }
}
