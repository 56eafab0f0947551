/*
 * Thin static wrappers over android.util.Log at debug, info, warn and error levels, several under
 * two or three names, plus createFile, which also appends the message to a file in the app's
 * private storage.
 */
package com.velvovik.library.util;

import android.content.Context;
import android.util.Log;

import com.velvovik.library.AppUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {
    /**
     * Tag used by debug(msg), log(msg) and createFile's own failure messages.
     */
    private static final String DEFAULT_TAG = "Logger";
    private static final String LOG_FILE = "error.log";

    /**
     * String.valueOf makes every method here log a null message as the text "null".
     */
    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String msg) {
        Log.d(DEFAULT_TAG, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void log(String msg) {
        Log.i(DEFAULT_TAG, String.valueOf(msg));
    }

    public static void log(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void logWithTag(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    /**
     * Logs the error and appends it, with the time and tag, to error.log in the app's files
     * directory, so it survives the process.
     */
    public static void createFile(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        // When AppUtils has no context, only the logcat line is written.
        Context context = AppUtils.getContext();
        if (context == null) {
            return;
        }
        File logFile = new File(context.getFilesDir(), LOG_FILE);
        FileWriter writer = null;
        try {
            // true opens the file in append mode, so it grows with each call and is never trimmed
            // here; FileWriter uses the platform default charset.
            writer = new FileWriter(logFile, true);
            // A new formatter on each call, since SimpleDateFormat is not thread-safe; the pattern
            // gives 24-hour local time to the second.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            writer.write(time + " " + tag + ": " + msg + "\n");
        } catch (IOException e) {
            // File failures go only to logcat, so recording an error does not throw an IOException
            // to the caller.
            Log.e(DEFAULT_TAG, "createFile(): " + e.toString());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Log.e(DEFAULT_TAG, "createFile(): " + e.toString());
                }
            }
        }
    }
}
