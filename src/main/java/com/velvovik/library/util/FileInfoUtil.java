/*
 * Holds the result of FileUtil.getFileInfo, a hex SHA-1 and a byte count, each stored under two
 * field names so either name can be read.
 */
package com.velvovik.library.util;

public class FileInfoUtil {

    /**
     * Content hash (SHA-1, lower-case hex) and size in bytes of a file. hash and fileHash, size
     * and fileSize hold the same values.
     */
    public static class FileInfo {
        public String hash;
        public String fileHash;
        public long size;
        public long fileSize;

        /**
         * The pairs are filled only here; the fields are public and not linked, so assigning one
         * later leaves its twin unchanged.
         */
        public FileInfo(String hash, long size) {
            this.hash = hash;
            this.fileHash = hash;
            this.size = size;
            this.fileSize = size;
        }
    }
}
