/*
 * Converts text to and from Base64 with android.util.Base64; both directions treat null as empty
 * text, so neither returns null.
 */
package com.velvovik.library.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class EncodeUtil {

    /**
     * Base64 (no line breaks) of the UTF-8 bytes, safe to send in a header.
     */
    public static String encode(String text) {
        try {
            return Base64.encodeToString((text == null ? "" : text).getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * The bytes of a Base64 text.
     */
    public static byte[] decode(String text) {
        // DEFAULT also accepts input wrapped over several lines, as well as the NO_WRAP output of
        // encode.
        return Base64.decode(text == null ? "" : text, Base64.DEFAULT);
    }
}
