/*
 * Lists videos from the external MediaStore as VideoInfo objects holding only path, modification
 * date and size. It uses the same timestamp condition and first-level folder filter as the image
 * provider. It returns null when there is no context or no cursor, and otherwise a list that may
 * be empty.
 */
package com.velvovik.cloud.provider;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.velvovik.cloud.AppSettings;
import com.velvovik.library.data.VideoInfo;
import com.velvovik.library.provider.ListProvider;

import java.util.ArrayList;
import java.util.List;

public class VideoListProvider implements ListProvider {
    private Context context;

    public VideoListProvider(Context context) {
        this.context = context;
    }

    @Override
    public List<?> getList(String filterPath, String split, long timeStamp) {
        if (context == null) {
            return null;
        }
        String where = null;
        // Values of -1 or lower mean no date condition; anything higher keeps only videos taken
        // strictly after it.
        if (timeStamp > -1) {
            where = MediaStore.Video.Media.DATE_TAKEN + ">" + timeStamp;
        }
        // No sort order is passed, so rows come in whatever order the provider returns them.
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, where, null, null);
        if (cursor == null) {
            return null;
        }
        List<VideoInfo> list = new ArrayList<VideoInfo>();
        String path;
        while (cursor.moveToNext()) {
            path = cursor.getString(cursor
                    .getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA));
            // Only paths that start with externalRoot go on.
            if (path.indexOf(AppSettings.externalRoot) != 0) {
                continue;
            }
            // only videos inside a first-level folder that is listed in filterPath
            String[] pathSplit = path.substring(AppSettings.externalRoot.length() + 1).split("/");
            // A file directly under externalRoot splits into one part and is skipped.
            if (pathSplit.length < 2) {
                continue;
            }
            // The listed folder must match a whole separator-bounded entry, so ";/sdcard/Movies;"
            // does not match an entry "/sdcard/Movies2".
            if ((split + filterPath + split).indexOf(split + AppSettings.externalRoot + "/"
                    + pathSplit[0] + split) == -1) {
                continue;
            }
            String date_modified = cursor.getString(cursor
                    .getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATE_MODIFIED));
            long size = cursor.getLong(cursor
                    .getColumnIndexOrThrow(MediaStore.Video.VideoColumns.SIZE));
            // Only these three columns are read for each kept row.
            VideoInfo data = new VideoInfo(path, date_modified, size);
            list.add(data);
        }
        cursor.close();

        return list;
    }
}
