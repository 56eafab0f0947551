/*
 * Decodes remarks that arrive URL-encoded, falling back to the raw text when decoding fails.
 */
package com.velvovik.library.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class MessageFormatter {

    /**
     * A remark as it is shown: remarks are sent URL-encoded (StringUtil.encode), so they are
     * decoded here. Text that is not valid encoding is shown as it is.
     */
    public static String format(String message) {
        if (message == null) {
            return "";
        }
        try {
            // "+" becomes a space and "%2F" becomes "/".
            return URLDecoder.decode(message, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return message;
        } catch (IllegalArgumentException e) {
            return message;
        }
    }
}
