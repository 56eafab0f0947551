/*
 * Reads a whole file or stream into one String through DateUtil.readStream. Any IOException is
 * logged and turned into a null result rather than thrown. The stream is always handed to
 * DateUtil.closeQuietly, whether reading worked or not.
 */
package com.velvovik.library.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TextFileUtil {

    /**
     * The text of a file, or null when it cannot be read.
     */
    public static String readFile(String path, String charset) {
        // Declared before the try so the finally block can reach it; it is still null there if
        // opening the file throws.
        InputStream is = null;
        try {
            is = new FileInputStream(path);
            return DateUtil.readStream(is, charset);
        } catch (IOException e) {
            Logger.error("TextFileUtil", "readFile(): " + e.toString());
            return null;
        } finally {
            DateUtil.closeQuietly(is);
        }
    }

    /**
     * The UTF-8 text of a stream, which is closed afterwards; null when it cannot be read.
     */
    public static String readStream(InputStream is) {
        try {
            // The charset is always UTF-8 here; readFile is the one that takes a charset.
            return DateUtil.readStream(is, "UTF-8");
        } catch (IOException e) {
            Logger.error("TextFileUtil", "readStream(): " + e.toString());
            return null;
        } finally {
            DateUtil.closeQuietly(is);
        }
    }
}
