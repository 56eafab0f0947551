/*
 * Turns text into lower-case hex digests: hash and getHash give SHA-1 and DigestUtil reuses
 * digestHex for SHA-256, while toHex also serves FileUtil's file hashing.
 */
package com.velvovik.library.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * SHA-1 of the UTF-8 bytes, in lower-case hex.
     */
    public static String hash(String text) {
        return digestHex("SHA-1", text);
    }

    /**
     * A file-name-safe key for text (for example a URL): its SHA-1 in lower-case hex.
     */
    public static String getHash(String text) {
        return digestHex("SHA-1", text);
    }

    /**
     * Null text is hashed as empty, and an unknown algorithm or encoding gives "" instead of an
     * exception, so callers must read "" as failure.
     */
    static String digestHex(String algorithm, String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            return toHex(digest.digest((text == null ? "" : text).getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            Logger.error("HashUtil", "digest(): " + e.toString());
            return "";
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        // Each byte gives two characters, high nibble first; & 0x0f drops the sign bits the shift
        // carries in, so byte 0xAB (-85) gives -6 & 15 = 10 and 11, that is "ab".
        for (int i = 0; i < bytes.length; i++) {
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(chars);
    }
}
