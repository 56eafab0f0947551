/*
 * Encodes text for sending (URL encoding, HTML escapes) and undoes the escapes for display; null
 * always gives "".
 */
package com.velvovik.library.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StringUtil {

    /**
     * URL encoding of the UTF-8 bytes.
     */
    public static String encode(String text) {
        if (text == null) {
            return "";
        }
        try {
            // Spaces become "+" and other reserved bytes become %XX, which MessageFormatter.format
            // turns back.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    public static String join(String[] items, String separator) {
        return DateUtil.join(items, separator);
    }

    /**
     * Message text as it is sent: HTML's special characters are escaped.
     */
    public static String formatForSend(String text) {
        if (text == null) {
            return "";
        }
        // "&" is escaped first so the ampersands of the later escapes are not escaped again: "<"
        // gives "&lt;", not "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Message text as it is shown: the escapes of formatForSend, quotes, spaces and line breaks
     * written as HTML are turned back into plain text.
     */
    public static String formatForDisplay(String text) {
        if (text == null) {
            return "";
        }
        // "&amp;" is undone last so an escaped escape survives one pass: typed "&lt;" is sent as
        // "&amp;lt;" and shown as "&lt;" again, not "<".
        return text.replace("<br>", "\n").replace("<br/>", "\n").replace("<br />", "\n")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&nbsp;", " ").replace("&amp;", "&");
    }
}
