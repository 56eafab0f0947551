/*
 * Maps file names to type keys used for icons and categories. Extension arrays inherited from
 * FileUtil are grouped into two maps filled by static initializers. commonTypeMap serves
 * getFileType, and previewTypeMap, which has program in place of code, serves getIconResId.
 * findType scans either map and folds spec extensions into doc, xls or ppt families. A separate
 * public extensionMap, assigned from outside, drives getFileCategory and isKnownType. Small
 * helpers check for notes, text and design files and build FileProvider URIs.
 */
package com.velvovik.cloud.account;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.library.util.FileUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class FileTypeUtils extends FileUtil {

    /**
     * Stays null until assigned elsewhere. While it is null, getFileCategory returns an empty
     * string and isKnownType returns false.
     */
    public static HashMap<String, String[]> extensionMap;

    /**
     * Keys are type names and values are FileUtil extension arrays. HashMap iteration order is
     * unspecified, so if one extension sits in two arrays, the key that wins is not fixed.
     */
    private static final HashMap<String, String[]> commonTypeMap = new HashMap<>();

    static {
        commonTypeMap.put("image", imageExtensions);
        commonTypeMap.put("compress", compressExtensions);
        commonTypeMap.put("code", codeExtensions);
        commonTypeMap.put("music", musicExtensions);
        commonTypeMap.put("movie", movieExtensions);
        commonTypeMap.put("document", documentExtensions);
        commonTypeMap.put("spec", specExtensions);
    }


    /**
     * Differs from commonTypeMap only by having program instead of code.
     */
    private static final HashMap<String, String[]> previewTypeMap = new HashMap<>();

    static {
        previewTypeMap.put("image", imageExtensions);
        previewTypeMap.put("compress", compressExtensions);
        previewTypeMap.put("music", musicExtensions);
        previewTypeMap.put("movie", movieExtensions);
        previewTypeMap.put("program", programExtensions);
        previewTypeMap.put("document", documentExtensions);
        previewTypeMap.put("spec", specExtensions);
    }

    /**
     * Looks up a drawable named ic_ plus the type, for example ic_image for an image or ic_doc for
     * docx. getIdentifier returns 0 when no drawable has that name, so the method falls back to
     * ic_other.
     */
    public static int getIconResId(Context context, String fileName) {
        String fileType = findType(previewTypeMap, fileName);
        String iconName = "ic_" + fileType;
        int rsId = context.getResources().getIdentifier(iconName,
                "drawable", context.getPackageName());

        if (rsId <= 0) {
            return R.drawable.ic_other;
        }

        return rsId;
    }

    /**
     * A type of 1 yields folder without looking at the name; any other type is resolved from the
     * extension.
     */
    public static String getFileType(String name, int type) {
        return type == 1 ? "folder" : FileTypeUtils.findType(commonTypeMap, name);
    }

    /**
     * Returns the first matching key during the scan. A name with an empty extension, or one found
     * in no array, yields other.
     */
    private static String findType(HashMap<String, String[]> types, String fileName) {
        String extName = getExtension(fileName);

        if (extName.length() > 0) {
            Set<Map.Entry<String, String[]>> entrys = types.entrySet();

            for (Iterator<Map.Entry<String, String[]>> iterator = entrys.iterator(); iterator.hasNext(); ) {
                Map.Entry<String, String[]> entry = iterator.next();
                String[] extensions = entry.getValue();

                for (String extension : extensions) {
                    if (extension.equals(extName)) {
                        // A spec match returns a family name, or the extension itself when it
                        // belongs to no family, so each remaining spec format gets its own key.
                        if (entry.getKey().equals("spec")) {
                            // Office formats are grouped by family
                            if (extName.equals("doc") || extName.equals("docx") || extName.equals("wps") || extName.equals("rtf")) {
                                return "doc";
                            }

                            if (extName.equals("xls") || extName.equals("xlsx") || extName.equals("et")) {
                                return "xls";
                            }

                            if (extName.equals("ppt") || extName.equals("pptx") || extName.equals("dps")) {
                                return "ppt";
                            }

                            return extName;
                        }

                        return entry.getKey();
                    }
                }
            }
        }

        return "other";
    }

    /**
     * Lowercases the extension first, so Logo.PSD counts. Otherwise it defers to isGraphicFile.
     */
    public static boolean isDesignFile(String fileName) {
        String extName = getExtension(fileName).toLowerCase();
        return extName.equals("ai") || extName.equals("psd") || isGraphicFile(fileName);
    }

    public static boolean isKnownType(String fileName) {
        return !TextUtils.isEmpty(getFileCategory(fileName));
    }

    /**
     * Lowercases the extension before comparing, so REPORT.PDF yields doc by the pdf shortcut.
     * That shortcut is applied only when extensionMap is set.
     */
    public static String getFileCategory(String fileName) {

        if (extensionMap != null) {
            String extName = getExtension(fileName).toLowerCase();
            if (extName.equals("pdf")) {
                return "doc";
            }

            Set<Map.Entry<String, String[]>> entrys = extensionMap.entrySet();
            for (Iterator<Map.Entry<String, String[]>> iter = entrys.iterator(); iter.hasNext(); ) {
                Map.Entry<String, String[]> entry = iter.next();
                String[] suffixArray = entry.getValue();
                for (String suffix : suffixArray) {
                    if (suffix.equals(extName)) {
                        return entry.getKey();
                    }
                }

            }
        }

        return "";
    }

    /**
     * Compares the extension exactly, without lowercasing.
     */
    public static boolean isNoteFile(String fileName) {
        String extName = getExtension(fileName);

        return extName.equals("gknote");
    }

    /**
     * Asks the application for the MIME type and treats any type containing text/ as text.
     */
    public static boolean isTextFile(String filename) {
        String mime = GKApplication.getInstance().getMimeType(filename);

        return mime.contains("text/");
    }

    /**
     * A content URI for a file of the app, served by the app's file provider.
     */
    public static Uri getUriForFile(File file) {
        Context context = GKApplication.getInstance();
        // FileProvider requires the authority, package name plus .fileprovider, to match a
        // provider declared in the manifest. It throws IllegalArgumentException for files outside
        // that provider's configured paths.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
