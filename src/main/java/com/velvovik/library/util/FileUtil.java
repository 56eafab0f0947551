/*
 * Classifies files by the lower-cased text after the last dot, matched against fixed lists, and
 * reads, writes and copies files and content uris. Every I/O method catches the expected
 * exceptions, logs them through Logger under the tag FileUtil and reports failure by a return
 * value (false, null or "") instead of throwing. Several public methods are second names that
 * delegate to another (getFileName, copyFile for streams, writeStringToFile, writeString), so
 * changing the target changes them too. Closing, copying and deleting go through DateUtil.
 */
package com.velvovik.library.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * File names and types, and reading, writing and copying files.
 */
public class FileUtil {
    /**
     * Tag for every Logger.error call in this class.
     */
    private static final String TAG = "FileUtil";

    /**
     * All lists hold lower-case entries without the dot; hasExtension lower-cases the name's
     * extension before an exact match, so "PHOTO.JPG" matches "jpg", while an entry written in
     * upper case would never match.
     */
    protected static final String[] imageExtensions = {"jpg", "jpeg", "png", "gif", "bmp", "webp", "tif", "tiff",
            "ico", "heic"};
    protected static final String[] musicExtensions = {"mp3", "wav", "wma", "aac", "flac", "ogg", "m4a", "ape",
            "amr", "mid"};
    protected static final String[] movieExtensions = {"mp4", "avi", "mkv", "mov", "wmv", "flv", "rmvb", "rm",
            "3gp", "mpg", "mpeg", "m4v", "webm", "ts"};
    protected static final String[] compressExtensions = {"zip", "rar", "7z", "tar", "gz", "bz2", "xz", "iso"};
    protected static final String[] documentExtensions = {"txt", "md", "log", "csv", "epub", "chm", "gknote"};
    protected static final String[] specExtensions = {"doc", "docx", "wps", "rtf", "xls", "xlsx", "et", "ppt",
            "pptx", "dps", "pdf", "psd", "ai"};
    protected static final String[] codeExtensions = {"java", "c", "cpp", "h", "py", "js", "css", "php", "rb",
            "go", "sh", "sql", "xml", "json", "html", "htm"};
    protected static final String[] programExtensions = {"exe", "apk", "msi", "dmg", "ipa", "bat", "deb", "rpm",
            "jar"};
    /**
     * The office formats of specExtensions without pdf, psd and ai, the text formats of
     * documentExtensions without epub and chm, and all code formats; it is a separate list, so
     * adding a type to those lists does not make it editable.
     */
    private static final String[] editableExtensions = {"doc", "docx", "wps", "rtf", "xls", "xlsx", "et", "ppt",
            "pptx", "dps", "txt", "md", "log", "csv", "gknote", "java", "c", "cpp", "h", "py", "js", "css", "php",
            "rb", "go", "sh", "sql", "xml", "json", "html", "htm"};

    /**
     * The text after the last dot of the name, as written; "" when there is none.
     */
    public static String getExtension(String fileName) {
        // Null and "" both give "".
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }
        // Only the part after the last slash is searched, so a dot in a directory does not count:
        // "a.b/readme" gives "", "archive.tar.gz" gives "gz", ".bashrc" gives "bashrc" and "name."
        // gives "".
        String name = fileName.substring(fileName.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    private static boolean hasExtension(String fileName, String[] extensions) {
        String ext = getExtension(fileName).toLowerCase(Locale.US);
        // A name without an extension is never in any list.
        if (ext.length() == 0) {
            return false;
        }
        for (String extension : extensions) {
            if (extension.equals(ext)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isImage(String fileName) {
        return hasExtension(fileName, imageExtensions);
    }

    /**
     * Images that can be decoded into a picture.
     */
    public static boolean isGraphicFile(String fileName) {
        // Uses the same image list as isImage, so both give the same answer for every name.
        return hasExtension(fileName, imageExtensions);
    }

    public static boolean isVideoFile(String fileName) {
        return hasExtension(fileName, movieExtensions);
    }

    public static boolean isAudioFile(String fileName) {
        return hasExtension(fileName, musicExtensions);
    }

    /**
     * Images and the design files (ai, psd) the server makes thumbnails of.
     */
    public static boolean hasThumbnail(String fileName) {
        // ai and psd are in specExtensions, not in the image list, so they are checked here by
        // name besides isImage.
        String ext = getExtension(fileName).toLowerCase(Locale.US);
        return isImage(fileName) || ext.equals("ai") || ext.equals("psd");
    }

    /**
     * Office documents, text and source files, which can be edited and saved back.
     */
    public static boolean isEditable(String fileName) {
        return hasExtension(fileName, editableExtensions);
    }

    /**
     * The type part of a preview address: the lower-case extension.
     */
    public static String getTypeLabel(String fileName) {
        // Unlike getExtension the result is lower-case: "Report.PDF" gives "pdf".
        return getExtension(fileName).toLowerCase(Locale.US);
    }

    /**
     * The name of the file behind a uri: the display name a content provider gives, else the last
     * part of its path.
     */
    public static String getDisplayName(Context context, Uri uri) {
        String name = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                // A provider may return a null or empty cursor; both leave name null and fall
                // through to the path segment.
                cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    // getColumnIndex gives -1 when the provider leaves the column out.
                    if (index >= 0) {
                        name = cursor.getString(index);
                    }
                }
            } catch (RuntimeException e) {
                Logger.error(TAG, "getDisplayName(): " + e.toString());
            } finally {
                // Closed in finally so the cursor is released on every path, including an
                // exception after moveToFirst.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // Also covers a provider that returns an empty name.
        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        // getLastPathSegment is null for a uri without a path; the method then returns "" and
        // never null.
        return name == null ? "" : name;
    }

    public static String getFileName(Context context, Uri uri) {
        return getDisplayName(context, uri);
    }

    /**
     * SHA-1 and size of the content behind a uri; null when it cannot be read.
     */
    public static FileInfoUtil.FileInfo getFileInfo(Context context, Uri uri) {
        InputStream is = null;
        try {
            // A file uri, or a bare path parsed as a uri with no scheme, is opened directly by its
            // path; every other scheme goes through the content resolver.
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
                is = new FileInputStream(uri.getPath());
            } else {
                is = context.getContentResolver().openInputStream(uri);
            }
            // openInputStream can return null, which is treated as unreadable.
            if (is == null) {
                return null;
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // The content is hashed in chunks of up to 8 KiB, so a large file is never held whole
            // in memory, and the size is counted from the bytes actually read, so it works even
            // when a provider reports no length.
            byte[] buffer = new byte[8192];
            long size = 0;
            int len;
            InputStream bis = new BufferedInputStream(is);
            while ((len = bis.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
                size += len;
            }
            // SHA-1 yields 20 bytes, which toHex turns into 40 lower-case hex characters.
            return new FileInfoUtil.FileInfo(HashUtil.toHex(digest.digest()), size);
        } catch (IOException e) {
            Logger.error(TAG, "getFileInfo(): " + e.toString());
        } catch (NoSuchAlgorithmException e) {
            Logger.error(TAG, "getFileInfo(): " + e.toString());
        } catch (SecurityException e) {
            Logger.error(TAG, "getFileInfo(): " + e.toString());
        } finally {
            DateUtil.closeQuietly(is);
        }
        return null;
    }

    public static void deleteFile(String path) {
        DateUtil.deleteFile(path);
    }

    public static boolean copyFile(File source, File target) {
        InputStream is = null;
        // A missing or unreadable source throws FileNotFoundException, which is an IOException, so
        // the method returns false instead of throwing.
        try {
            is = new FileInputStream(source);
            return copyStream(is, target);
        } catch (IOException e) {
            Logger.error(TAG, "copyFile(): " + e.toString());
            return false;
        } finally {
            DateUtil.closeQuietly(is);
        }
    }

    /**
     * Writes the stream into target, making its directory when needed. The stream is closed.
     */
    public static boolean copyFile(InputStream is, File target) {
        return copyStream(is, target);
    }

    public static boolean copyStream(InputStream is, File target) {
        OutputStream os = null;
        try {
            // getParentFile is null for a bare relative name such as "out.bin". The result of
            // mkdirs is not checked; if the directory cannot be made, opening the file throws and
            // the method returns false.
            if (target.getParentFile() != null) {
                target.getParentFile().mkdirs();
            }
            // The target is truncated and overwritten, not appended to; after a failure midway the
            // bytes already written stay in it.
            os = new FileOutputStream(target);
            DateUtil.copy(is, os);
            os.flush();
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "copyStream(): " + e.toString());
            return false;
        } finally {
            // Both streams are closed on every path, so the caller's input stream is closed even
            // when the copy fails and cannot be reused.
            DateUtil.closeQuietly(os);
            DateUtil.closeQuietly(is);
        }
    }

    /**
     * The text of a file, or "" when it cannot be read.
     */
    public static String readFile(String path, String charset) {
        // A null from TextFileUtil becomes "", so an empty file and an unreadable one give the
        // same result here.
        String text = TextFileUtil.readFile(path, charset);
        return text == null ? "" : text;
    }

    /**
     * The bytes of a file, or null when it cannot be read.
     */
    public static byte[] readFileBytes(String path) {
        InputStream is = null;
        try {
            is = new FileInputStream(path);
            // The whole file is held in memory, so this suits only files small enough for the
            // heap.
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DateUtil.copy(is, os);
            return os.toByteArray();
        } catch (IOException e) {
            Logger.error(TAG, "readFileBytes(): " + e.toString());
            return null;
        } finally {
            DateUtil.closeQuietly(is);
        }
    }

    /**
     * Replaces the file's content with text, making its directory when needed.
     */
    public static boolean writeFile(String path, String text, String charset) {
        Writer writer = null;
        try {
            // As in copyStream, missing parent directories are made first and a failure there
            // surfaces when the file is opened.
            File file = new File(path);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            // An unknown charset name throws UnsupportedEncodingException, an IOException, so the
            // method returns false.
            writer = new OutputStreamWriter(new FileOutputStream(file), charset);
            // Null text writes an empty file.
            writer.write(text == null ? "" : text);
            writer.flush();
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "writeFile(): " + e.toString());
            return false;
        } finally {
            DateUtil.closeQuietly(writer);
        }
    }

    public static boolean writeStringToFile(String path, String text, String charset) {
        return writeFile(path, text, charset);
    }

    /**
     * Same as writeFile, but the result is dropped, so callers cannot learn of a failure.
     */
    public static void writeString(String path, String text, String charset) {
        writeFile(path, text, charset);
    }
}
