/*
 * Wraps HashUtil.digestHex with SHA-256, so a null text is hashed as an empty one and a failure
 * gives "".
 */
package com.velvovik.library.util;

public class DigestUtil {

    /**
     * SHA-256 of the UTF-8 bytes, in lower-case hex.
     */
    public static String digest(String text) {
        return HashUtil.digestHex("SHA-256", text);
    }
}
