/*
 * Guesses a text charset from raw bytes, checking byte order marks first and then whether the
 * bytes are well-formed UTF-8.
 */
package com.velvovik.library.util;

public class CharsetDetector {

    /**
     * The charset of a text file: taken from its byte order mark when there is one, "UTF-8" when
     * the bytes are valid UTF-8, and "GBK" otherwise. "" for no bytes.
     */
    public static String detect(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        if (bytes.length >= 3 && (bytes[0] & 0xff) == 0xef && (bytes[1] & 0xff) == 0xbb && (bytes[2] & 0xff) == 0xbf) {
            return "UTF-8";
        }
        if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xfe) {
            return "UTF-16LE";
        }
        if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xfe && (bytes[1] & 0xff) == 0xff) {
            return "UTF-16BE";
        }
        // Any byte sequence that is not valid UTF-8 is reported as GBK; no other charset is tried.
        return isUtf8(bytes) ? "UTF-8" : "GBK";
    }

    private static boolean isUtf8(byte[] bytes) {
        int i = 0;
        while (i < bytes.length) {
            int b = bytes[i] & 0xff;
            int follow;
            // Bare continuation bytes 0x80 to 0xbf, the lead bytes 0xc0 and 0xc1, and bytes above
            // 0xf4 all fall to the final else and reject the buffer.
            if (b < 0x80) {
                follow = 0;
            } else if (b >= 0xc2 && b <= 0xdf) {
                follow = 1;
            } else if (b >= 0xe0 && b <= 0xef) {
                follow = 2;
            } else if (b >= 0xf0 && b <= 0xf4) {
                follow = 3;
            } else {
                return false;
            }
            // a sequence cut off by the end of the buffer still counts
            for (int k = 1; k <= follow && i + k < bytes.length; k++) {
                // Each following byte must have the form 10xxxxxx. Example: C3 28 fails here,
                // because 0x28 & 0xc0 is 0.
                if ((bytes[i + k] & 0xc0) != 0x80) {
                    return false;
                }
            }
            i += follow + 1;
        }
        return true;
    }
}
