/*
 * encrypt() Base64-encodes through ByteEncoder; no key or cipher is involved.
 */
package com.velvovik.library.util;

public class CryptoUtils {

    /**
     * The form a password is sent in with a token request: Base64 without line breaks.
     */
    public static String encrypt(byte[] data) {
        return ByteEncoder.encode(data);
    }
}
