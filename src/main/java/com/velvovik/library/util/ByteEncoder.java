/*
 * A wrapper around Android's Base64; CryptoUtils uses it for its output.
 */
package com.velvovik.library.util;

import android.util.Base64;

public class ByteEncoder {

    /**
     * Base64 without line breaks.
     */
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
