/*
 * Splits a chat message into one record per attached file. fromMessage copies the message-level
 * fields (dialog, id, revision, dateline, sender, permission) into every record, and the
 * file-level fields from each file. Each record also keeps the message it came from. Only the file
 * id and the version can be changed afterwards.
 */
package com.velvovik.cloud.data;

import java.util.ArrayList;

/**
 * A file sent in a chat message, as the received-files screen lists it. The file id is the id of
 * the message that carries it and the version its revision.
 */
public class FileAttachment {
    private String dialogId = "";
    private String fileId = "";
    private long version;
    private long timestamp;
    private int senderId;
    private int mountId;
    private String filename = "";
    private String fileHash = "";
    private String hash = "";
    private String fullPath = "";
    private long filesize;
    /**
     * Copied from the file; FileData3 reads 1 as a folder.
     */
    private int dir;
    private FilePermission state;
    private DialogMessageData message;

    /**
     * One attachment per file of the message; a message without files gives an empty list.
     */
    public static ArrayList<FileAttachment> fromMessage(DialogMessageData message) {
        ArrayList<FileAttachment> attachments = new ArrayList<>();
        if (message == null || message.getFiles() == null) {
            return attachments;
        }
        // Files of one message share the file id, version, time, sender and permission. A message
        // with two files gives two records with the same file id, told apart only by their file
        // fields.
        for (DialogMessageFileData file : message.getFiles()) {
            FileAttachment attachment = new FileAttachment();
            attachment.dialogId = message.getDialogId();
            attachment.fileId = message.getMessageId();
            attachment.version = message.getRevision();
            // Taken as given from the message; FileData3.fromAttachment divides it by 1000 to get
            // seconds.
            attachment.timestamp = message.getDateline();
            attachment.senderId = message.getSenderId();
            // Every record of the message holds the same permission object.
            attachment.state = message.getPermission();
            attachment.mountId = file.getMountId();
            attachment.filename = file.getFilename();
            attachment.fileHash = file.getFileHash();
            attachment.hash = file.getHash();
            attachment.fullPath = file.getFullPath();
            attachment.filesize = file.getFileSize();
            attachment.dir = file.getDir();
            attachment.message = message;
            attachments.add(attachment);
        }
        return attachments;
    }

    public String getDialogId() {
        return dialogId;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getSenderId() {
        return senderId;
    }

    public int getMountId() {
        return mountId;
    }

    public String getFilename() {
        return filename;
    }

    public String getFileHash() {
        return fileHash;
    }

    public String getHash() {
        return hash;
    }

    public String getFullPath() {
        return fullPath;
    }

    public long getFilesize() {
        return filesize;
    }

    public int getDir() {
        return dir;
    }

    /**
     * The permission the member has on the file; null when the message carries none.
     */
    public FilePermission getState() {
        return state;
    }

    /**
     * The message that carries the file.
     */
    public DialogMessageData getMessage() {
        return message;
    }
}
