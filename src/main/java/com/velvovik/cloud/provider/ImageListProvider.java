/*
 * Lists images from the device's external MediaStore as ImageInfo objects, newest first by capture
 * time, keeping only files inside a first-level folder under AppSettings.externalRoot that appears
 * in the separator-joined filterPath. It returns null when there is no context or the query yields
 * no cursor. Otherwise it returns a list, which may be empty, and the cursor is closed after the
 * loop ends.
 */
package com.velvovik.cloud.provider;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.velvovik.cloud.AppSettings;
import com.velvovik.library.data.ImageInfo;
import com.velvovik.library.provider.ListProvider;
import com.velvovik.library.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ImageListProvider implements ListProvider {

    private Context context;

    public ImageListProvider(Context context) {
        this.context = context;
    }

    @Override
    public List<?> getList(String filterPath, String split, long timeStamp) {
        if (context == null) {
            return null;
        }
        String where = null;
        // A timeStamp of -1 or lower leaves where null, so every image is returned; otherwise only
        // images taken strictly after it are kept, with the number written straight into the
        // selection text.
        if (timeStamp > -1) {
            where = MediaStore.Images.Media.DATE_TAKEN + ">" + timeStamp;
        }
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, where, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
        if (cursor == null) {
            return null;
        }
        List<ImageInfo> list = new ArrayList<ImageInfo>();
        String filePath;
        while (cursor.moveToNext()) {
            filePath = cursor.getString(cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            // indexOf must be exactly 0, so a path that only contains externalRoot further along,
            // or not at all, is skipped.
            if (filePath.indexOf(AppSettings.externalRoot) != 0) {
                continue;
            }
            // only images inside a first-level folder that is listed in filterPath
            String[] pathSplit = filePath.substring(AppSettings.externalRoot.length() + 1).split("/");
            // With externalRoot "/sdcard", "/sdcard/DCIM/a.jpg" gives ["DCIM", "a.jpg"] and is
            // kept, while "/sdcard/a.jpg" gives ["a.jpg"] and is skipped as a file sitting
            // directly in the root.
            if (pathSplit.length < 2) {
                continue;
            }
            // Wrapping filterPath in separators lets the first and last entries match whole. With
            // split ";" and filterPath "/sdcard/DCIM;/sdcard/Pictures", the text ";/sdcard/DCIM;"
            // is found, but a folder "DCIM2" would give ";/sdcard/DCIM2;", which is not.
            if ((split + filterPath + split).indexOf(split + AppSettings.externalRoot + "/"
                    + pathSplit[0] + split) == -1) {
                continue;
            }
            String title = cursor.getString(cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.TITLE));
            // Reads the same DATA column as filePath, so path and filePath hold the same value.
            String path = cursor.getString(cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            String displayName = cursor.getString(cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
            String mimeType = cursor.getString(cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE));
            // DATE_MODIFIED is read as a string, while DATE_TAKEN below is read as a long.
            String dateModified = cursor.getString(cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED));
            long size = cursor.getLong(cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
            long dateTaken = cursor.getLong(cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN));
            int mediaId = cursor.getInt(cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media._ID));


            ImageInfo data = new ImageInfo(mediaId, title, path, displayName,
                    mimeType, dateModified, size, dateTaken);

            Logger.log("getList add:" + filePath);
            list.add(data);
        }
        cursor.close();

        return list;
    }
}
