/*
 * Lists audio files from the device media store that sit inside one of the allowed top-level
 * folders of external storage. It returns them as LocalFileData rows, optionally limited to files
 * changed after a given time.
 */
package com.velvovik.cloud.provider;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.velvovik.cloud.AppSettings;
import com.velvovik.library.data.LocalFileData;
import com.velvovik.library.media.FileLister;

import java.util.ArrayList;
import java.util.List;

public class AudioFileLister implements FileLister {

    private Context context;

    public AudioFileLister(Context context) {
        this.context = context;
    }

    @Override
    public List<?> listFiles(String webPath, String sepRegex, long lastModify) {
        // Returns null rather than an empty list when there is no context or the query yields no
        // cursor.
        if (context == null) {
            return null;
        }

        String where = null;
        // lastModify is in milliseconds but DATE_MODIFIED is in seconds. For example, 1500000
        // becomes "date_modified>1500"; any negative value means no filter.
        if (lastModify > -1) {
            where = MediaStore.Audio.Media.DATE_MODIFIED + ">" + (lastModify / 1000);
        }

        Cursor c = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, where, null,
                null);

        if (c == null) {
            return null;
        }

        List<LocalFileData> listReturn = new ArrayList<LocalFileData>();

        while (c.moveToNext()) {
            String path = c.getString(c
                    .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

            if (path.indexOf(AppSettings.externalStorageDir) != 0) {
                continue;
            }

            // Drops the storage root and its following slash. "/sd/Music/a.mp3" under root "/sd"
            // gives "Music/a.mp3".
            String relativePath = path.substring(AppSettings.externalStorageDir.length() + 1);

            String[] subPaths = relativePath.split("/");

            // Needs at least a folder and a name, so files directly in the storage root are
            // skipped.
            if (subPaths.length < 2) {
                continue;
            }

            // webPath is a list of folder paths joined by sepRegex. Wrapping both sides in the
            // separator makes only whole entries match: "|/sd/Music|/sd/Pod|" contains
            // "|/sd/Music|". sepRegex is used as literal text here.
            if ((sepRegex + webPath + sepRegex).indexOf(sepRegex + AppSettings.externalStorageDir + "/" + subPaths[0] + sepRegex) == -1) {
                continue;
            }

            String dateModifyInSecond = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED));

            long size = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));

            listReturn.add(new LocalFileData(path, dateModifyInSecond, size));
        }
        c.close();
        return listReturn;
    }
}
