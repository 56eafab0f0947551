/*
 * Static helpers shared across the app, grouped in sections: the clock, date formatting, sizes,
 * connectivity, URL and path strings, file deletion, zip and unzip, bitmaps, keyboard, clipboard,
 * runtime permissions, device identity, name checks, highlighting, hashing, byte encoding, and
 * account-file operations that delegate to CloudHelper, FileMover and OfflineCache. Methods that
 * take no Context get one from AppUtils.getContext(), and most return an empty result when it is
 * null. Many methods are aliases of one another, so changing the shared method changes every
 * alias. The only state is constants; each call builds its own formatters, streams and digests.
 */
package com.velvovik.library.util;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.account.FileTypeUtils;
import com.velvovik.cloud.account.OfflineCache;
import com.velvovik.cloud.crypto.FileMover;
import com.velvovik.library.StoragePaths;
import com.velvovik.library.AppUtils;
import com.velvovik.library.cache.DiskCache;
import com.velvovik.library.callback.LogoutCallback;
import com.velvovik.library.exception.ActionException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shared helpers: time, network state, paths and files, bitmaps, text checks and highlighting,
 * signing and encoding.
 */
public class DateUtil {
    private static final String TAG = "DateUtil";
    /**
     * Minute precision, shared by formatDate(long) and formatTime(long).
     */
    private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm";
    /**
     * The prefix crypt() puts before its Base64 output, and the one it looks for to decide which
     * way to run.
     */
    private static final String CRYPT_MARK = "crypt:";
    private static final String KEY_PREFIX = "VKEY";
    /**
     * The nine characters that containsSpecialChar() checks for and normalizeName() removes.
     */
    private static final String FILE_NAME_SPECIAL_CHARS = "\\/:*?\"<>|";
    /**
     * 8 KB read buffer for copy(), which zip() and unzip() both use.
     */
    private static final int BUFFER_SIZE = 8192;

    // ---------------------------------------------------------------- time

    /**
     * Milliseconds since the epoch.
     */
    public static long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * getCurrentTime() and getTimestamp() compute exactly the same value.
     */
    public static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Seconds since the epoch.
     */
    public static long getCurrentTime() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Seconds since the epoch.
     */
    public static long getTimestamp() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Today as a number, for example 20240131.
     */
    public static int getTodayKey() {
        Calendar calendar = Calendar.getInstance();
        // Calendar months are 0-based, hence the +1; the number sorts in date order because month
        // and day each take two decimal digits.
        return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100
                + calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * seconds is in seconds, shown as "yyyy-MM-dd HH:mm".
     */
    public static String formatDate(long seconds) {
        // A new SimpleDateFormat on every call, because the class is not thread-safe; the default
        // locale and time zone decide the output.
        return new SimpleDateFormat(DEFAULT_DATE_FORMAT, Locale.getDefault()).format(new Date(seconds * 1000L));
    }

    /**
     * millis is in milliseconds.
     */
    public static String formatDate(long millis, String pattern, Context context) {
        // context is not used; pattern is any SimpleDateFormat pattern, and an invalid one throws
        // IllegalArgumentException.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * millis is in milliseconds.
     */
    public static String formatTime(long millis, String pattern, Context context) {
        return formatDate(millis, pattern, context);
    }

    /**
     * millis is in milliseconds, shown as "yyyy-MM-dd HH:mm".
     */
    public static String formatTime(long millis) {
        return new SimpleDateFormat(DEFAULT_DATE_FORMAT, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * seconds is in seconds, shown as "yyyy-MM-dd HH:mm:ss".
     */
    public static String formatTimestamp(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(seconds * 1000L));
    }

    /**
     * A message time in milliseconds: the time of day when it is today, month and day plus time
     * within this year, and the full date before that.
     */
    public static String formatDateline(long millis, Context context) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        String pattern;
        // The year is compared first, because DAY_OF_YEAR alone would match the same date in
        // another year.
        if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
            pattern = "yyyy-MM-dd HH:mm";
        } else if (now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR)) {
            pattern = "MM-dd HH:mm";
        } else {
            pattern = "HH:mm";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(then.getTime());
    }

    /**
     * A list time in milliseconds: the time of day when it is today, the month and day within
     * this year, and the date before that. 0 gives "".
     */
    public static String formatFriendlyTime(long millis, Context context) {
        // Zero and negative times count as unset.
        if (millis <= 0) {
            return "";
        }
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        String pattern;
        // A later time on the same day still shows HH:mm, and a later day in the same year shows
        // MM-dd.
        if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
            pattern = "yyyy-MM-dd";
        } else if (now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR)) {
            pattern = "MM-dd";
        } else {
            pattern = "HH:mm";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(then.getTime());
    }

    // ---------------------------------------------------------------- sizes

    public static String formatFileSize(Context context, long size) {
        // The platform Formatter chooses the unit and formats the number for the current locale;
        // formatSize() is the same call.
        return Formatter.formatFileSize(context, size);
    }

    public static String formatSize(Context context, long size) {
        return Formatter.formatFileSize(context, size);
    }

    public static int dipToPx(Context context, float dip) {
        // Adding 0.5 before truncating rounds to the nearest pixel. Example: 10 dp at density 1.5
        // gives 15.0 + 0.5, so 15; 3 dp gives 4.5 + 0.5, so 5.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                context.getResources().getDisplayMetrics()) + 0.5f);
    }

    // ---------------------------------------------------------------- network

    private static NetworkInfo getActiveNetwork(Context context) {
        // A null context or a missing connectivity service gives null, which every caller reads as
        // offline.
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable() {
        // false when AppUtils.getContext() is null; isNetworkConnected() and isNetAvailable() are
        // this same check.
        NetworkInfo info = getActiveNetwork(AppUtils.getContext());
        return info != null && info.isConnected();
    }

    public static boolean isNetworkConnected() {
        return isNetworkAvailable();
    }

    public static boolean isNetAvailable() {
        return isNetworkAvailable();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Only the active, default network counts, so a connected but non-default Wi-Fi gives
        // false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isMobileNetwork(Context context) {
        return isMobileConnected(context);
    }

    /**
     * Avatars are fetched again while online, and taken from the cache offline.
     */
    public static boolean shouldSkipAvatarCache() {
        // Reflects connectivity only; the avatar cache itself is not consulted.
        return isNetworkAvailable();
    }

    // ---------------------------------------------------------------- urls

    /**
     * Adds params to url as an encoded query string.
     */
    public static String appendParams(String url, HashMap<String, Object> params) {
        // Null or empty params return url unchanged, with no '?' added.
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder builder = new StringBuilder(url);
        // An existing query gets '&'. Example: "/list?a=1" with {b: "x y"} becomes
        // "/list?a=1&b=x+y", since URLEncoder writes a space as '+'. Parameter order follows the
        // HashMap, so it is not fixed.
        builder.append(url.contains("?") ? "&" : "?");
        boolean first = true;
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (!first) {
                builder.append("&");
            }
            first = false;
            // A null value is sent as an empty value, as in "b=", not dropped.
            builder.append(urlEncode(entry.getKey())).append("=")
                    .append(urlEncode(entry.getValue() == null ? "" : entry.getValue().toString()));
        }
        return builder.toString();
    }

    /**
     * Splits "a=1&amp;b=2" into its decoded names and values. A name without "=" gets "".
     */
    public static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (TextUtils.isEmpty(query)) {
            return map;
        }
        if (query.startsWith("?")) {
            query = query.substring(1);
        }
        // Example: "?a=1&&b&c=x%20y" gives a → "1", b → "" and c → "x y". Empty pairs are skipped,
        // and a repeated name keeps its first position but takes its last value.
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            // Only the first '=' splits, so "k=a=b" gives k → "a=b".
            int eq = pair.indexOf('=');
            String name = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            map.put(urlDecode(name), urlDecode(value));
        }
        return map;
    }

    private static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    private static String urlDecode(String text) {
        try {
            // URLDecoder also turns '+' into a space.
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    public static boolean isUrl(String text) {
        // Trimmed before matching, so surrounding spaces do not make it fail.
        return !TextUtils.isEmpty(text) && Patterns.WEB_URL.matcher(text.trim()).matches();
    }

    /**
     * A domain name or an IPv4 address, optionally with a port, for example "files.example.com"
     * or "10.0.0.2:8080".
     */
    public static boolean isValidHost(String host) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        String name = host.trim();
        int colon = name.lastIndexOf(':');
        if (colon >= 0) {
            String port = name.substring(colon + 1);
            // The port must be 1 to 5 digits and at most 65535; an empty port after a trailing
            // colon fails the regex, so "host:" is rejected.
            if (!port.matches("\\d{1,5}") || Integer.parseInt(port) > 65535) {
                return false;
            }
            name = name.substring(0, colon);
        }
        // What remains before the port must match the platform's IP address or domain name
        // pattern.
        return Patterns.IP_ADDRESS.matcher(name).matches() || Patterns.DOMAIN_NAME.matcher(name).matches();
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-Activity context, such as the application or a service,
        // needs FLAG_ACTIVITY_NEW_TASK or the platform throws. With no handler,
        // ActivityNotFoundException reaches the caller.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void openActivity(Context context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    // ---------------------------------------------------------------- paths

    private static String trimEndSlash(String path) {
        String result = path;
        // length() > 1 keeps a lone "/" as the root. Example: "a/b//" becomes "a/b".
        while (result.length() > 1 && result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * The path without its last part and without a trailing slash: "a/b/c.txt" and "a/b/c/" give
     * "a/b", "a" gives "".
     */
    public static String getParentPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        String trimmed = trimEndSlash(path);
        int index = trimmed.lastIndexOf('/');
        // index 0 means the only slash is the leading one, so "/a" also has parent ""; "/" gives
        // "" as well.
        return index <= 0 ? "" : trimmed.substring(0, index);
    }

    /**
     * The last part of a path: "a/b/c.txt" gives "c.txt", "a/b/" gives "b".
     */
    public static String getFileName(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        String trimmed = trimEndSlash(path);
        // With no slash, lastIndexOf returns -1 and the whole name is kept; "/" trims to "/" and
        // gives "".
        return trimmed.substring(trimmed.lastIndexOf('/') + 1);
    }

    /**
     * The last part of a path with a leading slash: "a/b" gives "/b", "a" gives "/a".
     */
    public static String getFolderName(String path) {
        // An empty path gives just "/".
        return "/" + getFileName(path);
    }

    /**
     * The name shown for a folder path; "" for the root.
     */
    public static String getPathName(String path) {
        return getFileName(path);
    }

    /**
     * The file path of a file or media content uri, or null when it has none.
     */
    public static String getPath(Uri uri) {
        if (uri == null) {
            return null;
        }
        // A uri with no scheme is read as a plain file path.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        Context context = AppUtils.getContext();
        if (context == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            // Asks the content resolver for the DATA column; null comes back when the provider has
            // no such column, returns no row, or throws.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (RuntimeException e) {
            Logger.error(TAG, "getPath(): " + e.toString());
        } finally {
            // The cursor is closed on every path, including the return from inside the try.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * getPathFromUri(), toFilePath() and getRealPathFromUri() are all getPath().
     */
    public static String getPathFromUri(Uri uri) {
        return getPath(uri);
    }

    public static String toFilePath(Uri uri) {
        return getPath(uri);
    }

    public static String getRealPathFromUri(Uri uri) {
        return getPath(uri);
    }

    /**
     * Null when the uri cannot be opened.
     */
    public static InputStream openInputStream(Context context, Uri uri) {
        try {
            // The caller owns the returned stream and must close it.
            return context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            Logger.error(TAG, "openInputStream(): " + e.toString());
        } catch (SecurityException e) {
            Logger.error(TAG, "openInputStream(): " + e.toString());
        }
        return null;
    }

    // ---------------------------------------------------------------- files

    /**
     * Deletes one file. A directory is deleted only when it is empty.
     */
    public static void deleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File file = new File(path);
        // A missing file is not an error; a failed delete is only logged.
        if (file.exists() && !file.delete()) {
            Logger.warn(TAG, "deleteFile(): could not delete " + path);
        }
    }

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static void deletePath(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        deleteRecursively(new File(path));
    }

    private static void deleteRecursively(File file) {
        // Children are removed first, so each directory is empty by the time delete() runs on it.
        // listFiles() returns null for an unreadable directory, which is then left in place with a
        // warning.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        if (file.exists() && !file.delete()) {
            Logger.warn(TAG, "deletePath(): could not delete " + file.getPath());
        }
    }

    /**
     * Lets the media store know of a file saved to shared storage.
     */
    public static void notifyFileCached(String path) {
        Context context = AppUtils.getContext();
        // Does nothing when there is no context or no path.
        if (context == null || TextUtils.isEmpty(path)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(new File(path)));
        context.sendBroadcast(intent);
    }

    public static String readAssetFile(Context context, String name, String charset) {
        InputStream is = null;
        try {
            is = context.getAssets().open(name);
            // The whole asset is read into one String; any IOException, a missing asset included,
            // gives "".
            return readStream(is, charset);
        } catch (IOException e) {
            Logger.error(TAG, "readAssetFile(): " + e.toString());
            return "";
        } finally {
            // Runs after the result is computed, and also when open() failed and is is still null.
            closeQuietly(is);
        }
    }

    /**
     * Does not close the stream; the caller does.
     */
    static String readStream(InputStream is, String charset) throws IOException {
        InputStreamReader reader = new InputStreamReader(is, Charset.forName(charset));
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[4096];
        int len;
        while ((len = reader.read(buffer)) != -1) {
            builder.append(buffer, 0, len);
        }
        return builder.toString();
    }

    /**
     * Close failures are logged rather than thrown, so the call can sit in a finally without
     * replacing an exception already in flight.
     */
    static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Logger.error(TAG, "close: " + e.toString());
            }
        }
    }

    /**
     * Packs the given files and directories into one zip file. Each entry is named by its path
     * below the parent of the item that was given.
     */
    public static void zip(String[] paths, String zipPath) throws IOException {
        ZipOutputStream zos = null;
        try {
            File zipFile = new File(zipPath);
            // The archive's parent directories are created first; if mkdirs() fails, it shows up
            // as a FileNotFoundException from the stream below.
            if (zipFile.getParentFile() != null) {
                zipFile.getParentFile().mkdirs();
            }
            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
            for (String path : paths) {
                File file = new File(path);
                // Missing paths are skipped silently. Example: "/x/docs" holding "a.txt" yields
                // the entries "docs/" and "docs/a.txt".
                if (file.exists()) {
                    zipEntry(zos, file, file.getName());
                }
            }
        } finally {
            closeQuietly(zos);
        }
    }

    private static void zipEntry(ZipOutputStream zos, File file, String name) throws IOException {
        if (file.isDirectory()) {
            // A directory gets its own entry ending in "/", which keeps empty directories in the
            // archive.
            zos.putNextEntry(new ZipEntry(name + "/"));
            zos.closeEntry();
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    zipEntry(zos, child, name + "/" + child.getName());
                }
            }
            return;
        }
        zos.putNextEntry(new ZipEntry(name));
        InputStream is = new BufferedInputStream(new FileInputStream(file));
        try {
            // copy() leaves zos open for the next entries; only the file's own stream is closed
            // here.
            copy(is, zos);
        } finally {
            is.close();
        }
        zos.closeEntry();
    }

    /**
     * Unpacks a zip file into a directory. Entries that would land outside it are skipped.
     */
    public static void unzip(String zipPath, String targetDir) throws IOException {
        ZipInputStream zis = null;
        try {
            File target = new File(targetDir);
            target.mkdirs();
            // The separator is appended so that a sibling such as "out2" does not pass the prefix
            // test against "out".
            String targetCanonical = target.getCanonicalPath() + File.separator;
            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath)));
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File out = new File(target, entry.getName());
                // Canonical paths resolve ".." parts and links, so an entry named "../x" resolves
                // outside the target and is skipped.
                if (!out.getCanonicalPath().startsWith(targetCanonical)) {
                    Logger.warn(TAG, "unzip(): skipped " + entry.getName());
                    continue;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parents are created because an archive may list a file before its directory
                // entry, or without one.
                if (out.getParentFile() != null) {
                    out.getParentFile().mkdirs();
                }
                OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
                try {
                    // Reads the current entry only; zis stays open for getNextEntry().
                    copy(zis, os);
                } finally {
                    os.close();
                }
            }
        } finally {
            closeQuietly(zis);
        }
    }

    static void copy(InputStream is, OutputStream os) throws IOException {
        // Neither stream is closed or flushed here; the callers own both.
        byte[] buffer = new byte[BUFFER_SIZE];
        int len;
        while ((len = is.read(buffer)) != -1) {
            os.write(buffer, 0, len);
        }
    }

    // ---------------------------------------------------------------- bitmaps

    /**
     * Reads only the size of the image.
     */
    public static BitmapFactory.Options getBitmapOptions(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds the decode returns no bitmap and only fills outWidth and
        // outHeight, which are -1 when the file cannot be read as an image.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options;
    }

    /**
     * Decodes an image, scaled down by powers of two so that neither side exceeds 2048 pixels.
     * Null when the file is not an image.
     */
    public static Bitmap decodeBitmap(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        BitmapFactory.Options options = getBitmapOptions(file);
        int sampleSize = 1;
        // Example: 5000 x 3000 goes from 1 to 2 (2500 is still too wide) to 4, giving 1250 x 750.
        // A file that is not an image leaves sizes of -1, so sampleSize stays 1 and the second
        // decode returns null.
        while (options.outWidth / sampleSize > 2048 || options.outHeight / sampleSize > 2048) {
            sampleSize *= 2;
        }
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), decodeOptions);
    }

    /**
     * Saves the bitmap as JPEG (quality 90), or as PNG when the path ends with ".png".
     */
    public static void saveBitmap(Bitmap bitmap, String path) {
        if (bitmap == null || TextUtils.isEmpty(path)) {
            return;
        }
        OutputStream os = null;
        try {
            File file = new File(path);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            os = new BufferedOutputStream(new FileOutputStream(file));
            // Case-insensitive, so ".PNG" also gives PNG; the 100 passed for PNG has no effect,
            // because PNG is lossless.
            boolean png = path.toLowerCase(Locale.US).endsWith(".png");
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, png ? 100 : 90, os);
        } catch (IOException e) {
            Logger.error(TAG, "saveBitmap(): " + e.toString());
        } finally {
            // The stream is closed on every path, including when compress() fails partway.
            closeQuietly(os);
        }
    }

    /**
     * JPEG bytes of the bitmap, lowering the quality until they fit in 32 KB (the limit of a
     * share thumbnail). recycle frees the bitmap afterwards.
     */
    public static byte[] compressBitmap(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
        // Quality steps down 100, 90, ... to 10. At 10 the loop stops even if the bytes are still
        // over 32 KB, so callers can get a larger array.
        while (os.size() > 32 * 1024 && quality > 10) {
            quality -= 10;
            // reset() empties the buffer, so each attempt starts from zero bytes.
            os.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
        }
        // Recycling comes after the last compress(), because a recycled bitmap cannot be drawn
        // from.
        if (recycle) {
            bitmap.recycle();
        }
        return os.toByteArray();
    }

    /**
     * The bitmap cut to a circle of its shorter side, for avatars. recycle frees the source.
     */
    public static Bitmap convertBitmap(Bitmap bitmap, Context context, boolean recycle) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        // Shifts the source so its center lands on the circle's center. Example: 300 x 200 gives
        // size 200 and an offset of -50, 0.
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        // Only pixels inside the circle are painted; the corners of the ARGB_8888 output stay
        // transparent.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // The source is recycled only here, after drawCircle() has read it through the shader.
        if (recycle && output != bitmap) {
            bitmap.recycle();
        }
        return output;
    }

    // ---------------------------------------------------------------- input and clipboard

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (manager != null) {
            manager.setPrimaryClip(ClipData.newPlainText("text", text));
        }
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            // With no focused view, the decor view still supplies a window token for hiding.
            view = activity.getWindow().getDecorView();
        }
        hideSoftInput(activity, view);
    }

    public static void hideSoftInput(Context context, View view) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null && view != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showSoftInput(Context context, View view) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null && view != null) {
            // Focus is requested first, because the input method only shows for the focused view.
            view.requestFocus();
            manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    // ---------------------------------------------------------------- permissions

    /**
     * True when every permission is granted; otherwise asks for the missing ones with
     * requestCode and returns false.
     */
    public static boolean checkPermission(Activity activity, String[] permissions, int requestCode) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            // Each permission is checked on its own, so only the missing ones are requested; the
            // answer arrives later in the activity's onRequestPermissionsResult() with
            // requestCode.
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        activity.requestPermissions(missing.toArray(new String[missing.size()]), requestCode);
        return false;
    }

    /**
     * checkPermissions() and requestPermission() return the same result;
     * requestRuntimePermissions() discards it.
     */
    public static boolean checkPermissions(Activity activity, String[] permissions, int requestCode) {
        return checkPermission(activity, permissions, requestCode);
    }

    public static boolean requestPermission(Activity activity, String[] permissions, int requestCode) {
        return checkPermission(activity, permissions, requestCode);
    }

    public static void requestRuntimePermissions(Activity activity, String[] permissions, int requestCode) {
        checkPermission(activity, permissions, requestCode);
    }

    // ---------------------------------------------------------------- app and device

    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // "" when the package has no version name or cannot be found.
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The device name sent when signing in, for example "Google Pixel 7".
     */
    public static String getDeviceInfo() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        // The maker is not repeated when the model already starts with it, ignoring case. Example:
        // "Maker" with "X1" gives "Maker X1", and with "MAKER X1" gives "MAKER X1".
        if (model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
            return model;
        }
        // trim() drops the leading space when the manufacturer is empty.
        return (manufacturer + " " + model).trim();
    }

    /**
     * The client information sent with a sign-in: client id, system and app version.
     */
    public static String getInfo(String clientId) {
        Context context = AppUtils.getContext();
        // The form is "client=<id>;os=Android <release>;version=<name>", with an empty version
        // when there is no context.
        return "client=" + clientId + ";os=Android " + Build.VERSION.RELEASE
                + ";version=" + (context == null ? "" : getVersionName(context));
    }

    /**
     * A stable id of this installation: the Android id as text.
     */
    public static String getDeviceId() {
        Context context = AppUtils.getContext();
        // The ANDROID_ID secure setting; "" when there is no context or no id.
        String id = context == null ? null
                : android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * The package of the app, which identifies this client to login pages.
     */
    public static String getClientId() {
        Context context = AppUtils.getContext();
        return context == null ? "" : context.getPackageName();
    }

    // ---------------------------------------------------------------- names

    /**
     * Emoji and other characters outside the basic plane, and the common symbol blocks.
     */
    public static boolean containsEmoji(CharSequence text) {
        if (text == null) {
            return false;
        }
        String s = text.toString();
        // Steps by code point, so a surrogate pair is tested once, as the character it encodes.
        for (int i = 0; i < s.length(); ) {
            int codePoint = s.codePointAt(i);
            if (isEmoji(codePoint)) {
                return true;
            }
            i += Character.charCount(codePoint);
        }
        return false;
    }

    private static boolean isEmoji(int codePoint) {
        // Everything from U+1F000 up, the blocks U+2600 to U+27BF and U+2B00 to U+2BFF, the emoji
        // variation selector U+FE0F, and the zero-width joiner U+200D.
        return codePoint >= 0x1F000
                || (codePoint >= 0x2600 && codePoint <= 0x27BF)
                || (codePoint >= 0x2B00 && codePoint <= 0x2BFF)
                || codePoint == 0xFE0F || codePoint == 0x200D;
    }

    /**
     * Control characters and emoji.
     */
    public static boolean containsInvalidChar(CharSequence text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            // ISO control characters are U+0000 to U+001F and U+007F to U+009F, which includes tab
            // and line breaks.
            if (Character.isISOControl(text.charAt(i))) {
                return true;
            }
        }
        return containsEmoji(text);
    }

    /**
     * One of the characters a file name cannot hold: \ / : * ? " &lt; &gt; |
     */
    public static boolean containsSpecialChar(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (FILE_NAME_SPECIAL_CHARS.indexOf(text.charAt(i)) >= 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsSpecialChars(CharSequence text) {
        // True for either a forbidden file-name character or an invalid character.
        return text != null && (containsSpecialChar(text.toString()) || containsInvalidChar(text));
    }

    public static boolean containsSlash(String text) {
        return text != null && (text.contains("/") || text.contains("\\"));
    }

    /**
     * "." and ".." and names made only of dots.
     */
    public static boolean isInvalidDotName(String name) {
        return name != null && name.length() > 0 && name.matches("\\.+");
    }

    /**
     * A name that cannot be used for a file: blank, only dots, ending with a dot or a space, or
     * longer than 255 characters.
     */
    public static boolean isInvalidFileName(String name) {
        if (name == null) {
            return true;
        }
        if (name.length() == 0) {
            return false;
        }
        // Example: "report." and "a " are invalid for their endings, ".." for being only dots, and
        // a 256-character name for its length; null counts as invalid.
        return name.trim().length() == 0 || isInvalidDotName(name) || name.endsWith(".")
                || name.endsWith(" ") || name.length() > 255;
    }

    /**
     * Letters, digits, spaces, "_" and "-" only.
     */
    public static boolean isNameLegal(String name) {
        // \p{L} and \p{N} accept letters and digits of any script; because of *, the empty string
        // also passes.
        return name != null && name.matches("[\\p{L}\\p{N} _\\-]*");
    }

    /**
     * A name that holds characters allowed in a name and is not made only of digits.
     */
    public static boolean isValidName(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        // A name made only of digits, such as "2048", is rejected before the character checks.
        if (name.matches("\\d+")) {
            return false;
        }
        return !containsSpecialChar(name) && !containsInvalidChar(name);
    }

    /**
     * The name trimmed, with the characters a file name cannot hold removed.
     */
    public static String normalizeName(String name) {
        if (name == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        String trimmed = name.trim();
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            // Example: "  a:b?.txt " becomes "ab.txt".
            if (FILE_NAME_SPECIAL_CHARS.indexOf(c) < 0 && !Character.isISOControl(c)) {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    // ---------------------------------------------------------------- joining

    public static String join(String[] items, String separator) {
        if (items == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            // StringBuilder appends a null item as "null".
            builder.append(items[i]);
        }
        return builder.toString();
    }

    /**
     * The labels of the permissions, joined with ", ". Permissions without a label are left out.
     */
    public static String joinLabels(Context context, ArrayList<String> permissions, Map<String, Integer> labels) {
        if (permissions == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (String permission : permissions) {
            // labels maps a permission to a string resource id; a missing map or entry skips that
            // permission instead of failing.
            Integer resId = labels == null ? null : labels.get(permission);
            if (resId == null) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(context.getString(resId));
        }
        return builder.toString();
    }

    public static String joinPermissions(Context context, ArrayList<String> permissions, Map<String, Integer> labels) {
        return joinLabels(context, permissions, labels);
    }

    // ---------------------------------------------------------------- highlighting

    /**
     * The text in normalColor with every case-insensitive occurrence of keyword in
     * highlightColor (both color resources).
     */
    public static SpannableStringBuilder highlightKeyword(Context context, String text, String keyword,
                                                          int normalColor, int highlightColor) {
        ArrayList<String> keywords = new ArrayList<>();
        if (!TextUtils.isEmpty(keyword)) {
            keywords.add(keyword);
        }
        return highlightKeywords(context, text, keywords, normalColor, highlightColor);
    }

    public static SpannableStringBuilder highlightText(Context context, String text, String keyword,
                                                       int normalColor, int highlightColor) {
        return highlightKeyword(context, text, keyword, normalColor, highlightColor);
    }

    public static SpannableStringBuilder highlightKeywords(Context context, String text, ArrayList<String> keywords,
                                                           int normalColor, int highlightColor) {
        String source = text == null ? "" : text;
        SpannableStringBuilder builder = new SpannableStringBuilder(source);
        // The whole text first gets normalColor; each match then gets its own span on top.
        builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(normalColor)), 0, source.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (keywords == null) {
            return builder;
        }
        int color = context.getResources().getColor(highlightColor);
        for (String keyword : keywords) {
            if (TextUtils.isEmpty(keyword)) {
                continue;
            }
            // Pattern.quote() makes the keyword match literally, so "." or "(" are not read as
            // regex syntax. Each keyword is searched on its own, and its matches do not overlap.
            Matcher matcher = Pattern.compile(Pattern.quote(keyword), Pattern.CASE_INSENSITIVE).matcher(source);
            while (matcher.find()) {
                builder.setSpan(new ForegroundColorSpan(color), matcher.start(), matcher.end(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }

    /**
     * Like highlightKeyword; when the name does not hold the keyword but the member's letter
     * starts with it, the first character of the name is highlighted.
     */
    public static SpannableStringBuilder highlightKeywordWithLetter(Context context, String text, String letter,
                                                                    String keyword, int normalColor, int highlightColor) {
        String source = text == null ? "" : text;
        // Example: text "Ann", letter "B", keyword "b": the text lacks "b" but the letter starts
        // with it, so only "A" is highlighted.
        if (!TextUtils.isEmpty(keyword) && !TextUtils.isEmpty(letter) && source.length() > 0
                && !source.toLowerCase(Locale.getDefault()).contains(keyword.toLowerCase(Locale.getDefault()))
                && letter.toLowerCase(Locale.US).startsWith(keyword.toLowerCase(Locale.US))) {
            // A null keyword gives the text in normalColor only, ready for the one-character span.
            SpannableStringBuilder builder = highlightKeyword(context, source, null, normalColor, highlightColor);
            builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(highlightColor)), 0, 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return builder;
        }
        return highlightKeyword(context, source, keyword, normalColor, highlightColor);
    }

    /**
     * The part of text from up to 10 characters before the first case-insensitive match of
     * keyword to the end, with "..." in front when the start was cut. text itself when it does not
     * hold the keyword.
     */
    public static String getMatchedSubstring(String keyword, String text) {
        if (text == null) {
            return "";
        }
        if (TextUtils.isEmpty(keyword)) {
            return text;
        }
        int index = text.toLowerCase(Locale.getDefault()).indexOf(keyword.toLowerCase(Locale.getDefault()));
        // Covers both a match within the first ten characters and no match at all, since indexOf()
        // returns -1.
        if (index <= 10) {
            return text;
        }
        // Example: a match at index 15 keeps the text from index 5 on, shown as "..." followed by
        // that part.
        return "..." + text.substring(index - 10);
    }

    // ---------------------------------------------------------------- signing and encoding

    /**
     * The request sign: HMAC-SHA1 of the UTF-8 bytes of seed, keyed with the UTF-8 bytes of
     * secret, in Base64 without line breaks.
     */
    public static String computeSign(String seed, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            // A null seed or secret counts as ""; any failure, such as a missing algorithm, gives
            // "" instead of throwing.
            mac.init(new SecretKeySpec((secret == null ? "" : secret).getBytes("UTF-8"), "HmacSHA1"));
            byte[] digest = mac.doFinal((seed == null ? "" : seed).getBytes("UTF-8"));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.error(TAG, "computeSign(): " + e.toString());
            return "";
        }
    }

    /**
     * Encrypts plain text and decrypts text this method encrypted, with the same key: the UTF-8
     * bytes are XORed with the key's bytes and kept in Base64 behind a mark. null gives "".
     */
    public static String crypt(String text, String key) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        try {
            byte[] keyBytes = key.getBytes("UTF-8");
            // The direction is chosen by the mark alone, so any text that already begins with
            // "crypt:" is decoded rather than encrypted.
            if (text.startsWith(CRYPT_MARK)) {
                // Invalid Base64 throws IllegalArgumentException, which the catch below turns into
                // "".
                byte[] data = Base64.decode(text.substring(CRYPT_MARK.length()), Base64.NO_WRAP);
                return new String(xor(data, keyBytes), "UTF-8");
            }
            // XOR is its own inverse, so the same key applied to the stored bytes restores the
            // text.
            byte[] data = xor(text.getBytes("UTF-8"), keyBytes);
            return CRYPT_MARK + Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            return "";
        } catch (IllegalArgumentException e) {
            Logger.error(TAG, "crypt(): " + e.toString());
            return "";
        }
    }

    private static byte[] xor(byte[] data, byte[] key) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // The key is reused cyclically; an empty key makes i % key.length throw
            // ArithmeticException, which crypt() does not catch.
            out[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return out;
    }

    /**
     * MD5 of the UTF-8 bytes, in lower-case hex.
     */
    public static String encode(String text) {
        // encode() and encodePassword() give identical results.
        return md5Hex(text == null ? "" : text);
    }

    /**
     * The password as it is sent when signing in: MD5 of its UTF-8 bytes, in lower-case hex.
     */
    public static String encodePassword(String password) {
        return md5Hex(password == null ? "" : password);
    }

    private static String md5Hex(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return HashUtil.toHex(digest.digest(text.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            return "";
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * The four bytes of value, high byte first.
     */
    public static byte[] encodeBytes(int value) {
        // >>> shifts without sign extension, and the byte cast keeps the low 8 bits. Example:
        // 0x01020304 gives 1, 2, 3, 4.
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /**
     * The eight bytes of value, high byte first.
     */
    public static byte[] longToBytes(long value) {
        byte[] bytes = new byte[8];
        for (int i = 7; i >= 0; i--) {
            // Filled from the last index back, taking the low byte each time. Example: 258 ends
            // with the bytes 1, 2.
            bytes[i] = (byte) value;
            value >>>= 8;
        }
        return bytes;
    }

    /**
     * A key of length bytes made from seed: SHA-256 of seed followed by a one-byte block counter,
     * block after block, cut to length.
     */
    public static byte[] deriveKey(byte[] seed, int length) {
        // Example: a length of 40 takes all 32 bytes of block 1 and the first 8 of block 2.
        byte[] key = new byte[length];
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            int offset = 0;
            int counter = 1;
            while (offset < length) {
                digest.reset();
                digest.update(seed);
                // Each block hashes seed followed by its counter as one byte, starting at 1.
                digest.update((byte) counter);
                byte[] block = digest.digest();
                int count = Math.min(block.length, length - offset);
                System.arraycopy(block, 0, key, offset, count);
                offset += count;
                counter++;
            }
        } catch (NoSuchAlgorithmException e) {
            Logger.error(TAG, "deriveKey(): " + e.toString());
        }
        return key;
    }

    /**
     * The fixed text that starts a key header.
     */
    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

    // ---------------------------------------------------------------- account files

    /**
     * Where the file of this hash is kept in the local cache.
     */
    public static String getCachePath(String fileHash, String fileName) {
        // getCachePath() and getLocalFilePath() make the same call.
        return CloudHelper.getLocalPath(fileHash, fileName);
    }

    public static String getLocalFilePath(String fileHash, String fileName) {
        return CloudHelper.getLocalPath(fileHash, fileName);
    }

    /**
     * Copies the content behind uri into the local cache under fileHash.
     */
    public static boolean cacheFile(Context context, Uri uri, String fileHash) {
        // An empty hash returns false without touching uri.
        if (TextUtils.isEmpty(fileHash)) {
            return false;
        }
        return CloudHelper.saveUriToFile(context, uri, AppSettings.getFileCacheDirFor(fileHash));
    }

    /**
     * A library path in the form the server lists by: without leading or trailing "/", "" for the
     * root.
     */
    public static String toLocalPath(String fullPath) {
        if (fullPath == null) {
            return "";
        }
        String path = fullPath;
        // Example: "/a/b/" gives "a/b", and "/" gives "".
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * The text shown for an error: 1 is no network, 404 and 40402 a missing file, 403 and 403xx
     * a missing permission; anything else a failed connection.
     */
    public static String getErrorMessage(int errorCode) {
        Context context = AppUtils.getContext();
        int resId;
        if (errorCode == 1) {
            resId = R.string.tip_net_is_not_available;
        } else if (errorCode == 404 || errorCode == 40402) {
            resId = R.string.tip_file_not_exist;
        } else if (errorCode == 403 || errorCode / 100 == 403) {
            resId = R.string.yk_no_right_to_operate;
        } else {
            resId = R.string.tip_connect_server_failed;
        }
        // The string is looked up only after the choice, so with no context every code gives "".
        return context == null ? "" : context.getString(resId);
    }

    /**
     * Removes what this session kept only for itself: the temporary files and the cached images.
     * Downloaded files stay.
     */
    public static void clearLocalData(Context context) {
        // Each location is removed whole, directory and all, through deletePath().
        deletePath(OfflineCache.getTempDir());
        deletePath(OfflineCache.getOpenTempDir());
        deletePath(DiskCache.getDirectory(context).getPath());
    }

    /**
     * Gives up this device's sign-in. clearChat also removes the chat database.
     */
    public static void releaseAccount(Context context, boolean clearChat) {
        CloudHelper.logOut(context, clearChat);
    }

    /**
     * Signs out right away, whether or not an account is stored; the caller then shows the start
     * screen.
     */
    public static void logOutAndRestart(Context context) {
        // The callback does nothing, so whatever follows the sign-out is left to the caller.
        CloudHelper.logOutWithAction(context, new LogoutCallback() {
            @Override
            public void onLogout() {
            }
        }, false);
    }

    /**
     * Opens a file on the device with the app that handles its type, letting the user choose.
     */
    public static void openLocalFile(Context context, String path) {
        if (context == null || TextUtils.isEmpty(path)) {
            return;
        }
        AppUtils app = AppUtils.getAppContext();
        String mimeType = app == null ? "*/*" : app.getMimeType(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileTypeUtils.getUriForFile(new File(path)), mimeType);
        // The grant flags let the chosen app open the uri from FileTypeUtils with this app's
        // access.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, null);
        // NEW_TASK lets this start from a non-Activity context.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Logger.error(TAG, "openLocalFile(): " + e.toString());
        }
    }

    /**
     * A new picture path in the camera folder of the device, for example
     * ".../DCIM/Camera/IMG_20240131_120000.jpg".
     */
    public static String getCellphonePhotoPath() {
        // Each call asks CloudHelper for a new file name under the Camera folder of DCIM.
        return StoragePaths.dcimDir + "/Camera/" + CloudHelper.makeImageFileName();
    }

    /**
     * Copies a cached picture into the device's photos at targetPath, decrypting it when the
     * cache holds it encrypted, and lets the gallery know of it.
     */
    public static void addCellphonePhoto(String localPath, String targetPath) throws ActionException {
        File source = new File(localPath);
        if (!source.exists()) {
            // A missing source fails at once, with the same message as a failed copy.
            throw new ActionException(AppUtils.getContext().getString(R.string.toast_add_cellphone_photo_fail));
        }
        File target = new File(targetPath);
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        boolean copied;
        // Encrypted cache files go through FileMover's decryptFile(); all others are copied as
        // they are by FileUtil.copyFile().
        if (FileMover.getInstance().isEncrypted(localPath)) {
            try {
                FileMover.getInstance().decryptFile(source, target);
                copied = true;
            } catch (IOException e) {
                Logger.error(TAG, "addCellphonePhoto(): " + e.toString());
                copied = false;
            }
        } else {
            copied = FileUtil.copyFile(source, target);
        }
        if (!copied) {
            // A partly written target is deleted before the error, so nothing half-copied is left
            // behind.
            target.delete();
            throw new ActionException(AppUtils.getContext().getString(R.string.toast_add_cellphone_photo_fail));
        }
        // The media scanner is told only after a successful copy.
        notifyFileCached(targetPath);
    }
}
