/*
 * Starts the camera app to take a photo into a new MediaStore image entry and remembers that
 * entry's Uri. The caller reads the Uri through getCaptureUri once the result for request code
 * 1009 returns.
 */
package com.velvovik.cloud.helper;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.library.StoragePaths;
import com.velvovik.library.util.DateUtil;

public class PhotoCapture {

    /**
     * Overwritten by each takePhoto call that passes the permission check; null before the first
     * such call.
     */
    private Uri captureUri;

    /**
     * Does nothing unless the camera permission check passes; 1220 is the request code handed to
     * that check. It inserts a row for a file under StoragePaths.dcimDir and passes the row's Uri
     * as EXTRA_OUTPUT, so the camera writes the photo there. If no activity can take the capture
     * intent, a long toast is shown, and the inserted row and captureUri remain.
     */
    public void takePhoto(final Activity activity) {
        if (DateUtil.checkPermission(activity, new String[]{Manifest.permission.CAMERA}
                , 1220)) {
            ContentValues values = new ContentValues();
            String fileName = CloudHelper.makeImageFileName();
            String fileAbsPath = StoragePaths.dcimDir + "/" + fileName;

            values.put(MediaStore.Images.Media.TITLE, "my image");
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.ImageColumns.DATA, fileAbsPath);
            values.put(MediaStore.Images.Media.DESCRIPTION, "image captured by camera");

            captureUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Intent intentCamera = new Intent("android.media.action.IMAGE_CAPTURE");
            intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
            try {
                activity.startActivityForResult(intentCamera, 1009);
            } catch (Exception e) {
                Toast.makeText(activity, R.string.tip_no_available_device_to_take_camera, Toast.LENGTH_LONG).show();
            }
        }
    }

    public Uri getCaptureUri() {
        return captureUri;
    }

}
