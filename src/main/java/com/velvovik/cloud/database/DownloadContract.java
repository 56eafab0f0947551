/*
 * Defines constants for a transfer content provider: a set of transfer states and the netinfo
 * content URI, which NetInfo and Downloads share.
 */
package com.velvovik.cloud.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class DownloadContract {
    public enum TransferState {
        UPLOADING,
        ORG_FOLDER_CREATE,
        DOWNLOADING,
        NORMALLY,
        SYNCED,
        REMOTE,
        DELETED,
        DISKDELETE,
        ADDED_UPLOAD_QUEUE,
        UPLOAD_CANCELING,
        CACHING,
        UPLOADING_ERROR,
        CACHING_ERROR
    }

    public static final class NetInfo implements BaseColumns {
        public static Uri contentUri = Uri.parse("content://com.velvovik.yunku3.custom.downloadprovider/netinfo");

        /**
         * Treats codes from 400 to 599 as errors. For example, 404 and 500 return true, while 399
         * and 600 return false.
         */
        public static boolean isErrorStatus(int statusCode) {
            return statusCode >= 400 && statusCode < 600;
        }
    }

    /**
     * The transfer rows as observed by DownloadService; they live in the netinfo table.
     */
    public static final class Downloads implements BaseColumns {
        /**
         * Copied from NetInfo.contentUri when this class is initialised.
         */
        public static final Uri CONTENT_URI = NetInfo.contentUri;
    }
}
