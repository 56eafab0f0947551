/*
 * Static checks run before a chat file is opened. getCachePath and canCache both find the file by
 * scanning the dialog's loaded messages for its file id, then ask the cloud helper about the
 * attachment's hash, size and name; checkDownload asks the same helper directly.
 */
package com.velvovik.cloud.helper;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.account.AppDialogs;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.data.FileAttachment;
import com.velvovik.cloud.net.DialogDataManager;
import com.velvovik.library.util.DateUtil;

import java.util.ArrayList;

/**
 * Checks before a chat file is opened from or kept in the local cache.
 */
public class FileAccessChecker {

    public static boolean isNetworkAvailable() {
        return DateUtil.isNetworkAvailable();
    }

    /**
     * True when the file is in the cache; otherwise the network must be up, or a tip is shown
     * and false returned.
     */
    public static boolean checkDownload(String fileHash, long fileSize, String fileName) {
        if (CloudHelper.isFileCached(fileHash, fileSize, fileName)) {
            return true;
        }
        // Offline with no cached copy: the dialog is shown here, so callers need not show their
        // own.
        if (!isNetworkAvailable()) {
            AppDialogs.showNetUnavailable();
            return false;
        }
        return true;
    }

    /**
     * Where the file of the chat message is kept once cached: the same place a file opened or
     * cached from a message goes.
     */
    public static String getCachePath(String fileId, String dialogId) {
        FileAttachment attachment = findAttachment(fileId, dialogId);
        // A file not found in the dialog gets a temp cache path keyed by dialog and file id, e.g.
        // dialog d1 and file f9 give d1_f9.
        if (attachment == null) {
            return AppSettings.getTempCacheDir(dialogId + "_" + fileId);
        }
        return CloudHelper.getLocalPath(attachment.getFileHash(), attachment.getFilename());
    }

    /**
     * True when the file of that version of the message is already complete in the cache.
     */
    public static boolean canCache(String fileId, long version, String dialogId) {
        FileAttachment attachment = findAttachment(fileId, dialogId);
        // The null test comes first so getVersion is never called on null, and the cache lookup
        // runs only after the version matches.
        return attachment != null && attachment.getVersion() == version
                && CloudHelper.isFileCached(attachment.getFileHash(), attachment.getFilesize(), attachment.getFilename());
    }

    private static FileAttachment findAttachment(String fileId, String dialogId) {
        ArrayList<FileAttachment> attachments = DialogDataManager.getInstance().loadMessages(dialogId, -1L, 0L, 0, Integer.MAX_VALUE);
        // The list is scanned in the order it is returned and the first attachment with an equal
        // file id wins; no match gives null.
        for (FileAttachment attachment : attachments) {
            if (attachment.getFileId().equals(fileId)) {
                return attachment;
            }
        }
        return null;
    }
}
