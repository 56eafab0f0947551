/*
 * Previews the first picture path from the intent and, when the send menu item is tapped, forwards
 * all the paths. If the intent carries "dialogId", the paths go to DialogMessageActivity.
 * Otherwise uploadToLibrary queues each file with FileDatabaseManager on a background AsyncTask,
 * shows a progress dialog meanwhile, then refreshes FileListActivity and closes. An intent with no
 * paths closes the screen in onCreate before any view is filled.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.R;
import com.velvovik.cloud.manager.FileDatabaseManager;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows a photo just taken ("pic_array_list") before it goes out: into the library folder
 * "mount_id"/"fullpath", or into the dialog "dialogId".
 */
public class PictureConfirmActivity extends BaseActivity {

    private ArrayList<String> picturePaths;
    /**
     * Kept so onDestroy can cancel it. A cancelled AsyncTask skips onPostExecute, so the progress
     * dismissal, failure toast and refresh there do not run.
     */
    private AsyncTask uploadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_confirm);
        setTitle(R.string.picture_confirm_title);

        picturePaths = getIntent().getStringArrayListExtra("pic_array_list");
        if (picturePaths == null || picturePaths.isEmpty()) {
            finish();
            return;
        }
        ImageView imageView = (ImageView) findViewById(R.id.picture_confirm_iv);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A camera photo is shown at a quarter of its size.
        options.inSampleSize = 4;
        // Example: a 4000x3000 photo decodes as 1000x750. Only the first path is previewed even
        // when several are passed, and a null bitmap leaves the image view empty.
        Bitmap bitmap = BitmapFactory.decodeFile(picturePaths.get(0), options);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_send_btn, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.send_btn) {
            // Only the presence of the extra is tested; its value is not read here.
            if (getIntent().hasExtra("dialogId")) {
                sendToDialog();
            } else {
                uploadToLibrary();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void sendToDialog() {
        Intent intent = new Intent(this, DialogMessageActivity.class);
        // With both flags, an existing DialogMessageActivity in the task is brought forward and
        // receives this intent through onNewIntent, instead of a second copy being started.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The compress flag is the inverse of the original-upload setting: original upload on
        // sends false.
        intent.putExtra("is_compress_upload", !AppSettings.isOriginalUpload(this));
        intent.putExtra("dialog_message_upload_localpaths", picturePaths);
        startActivity(intent);
        finish();
    }

    private void uploadToLibrary() {
        // A missing "mount_id" defaults to 0, and a missing "fullpath" is passed below as an empty
        // string.
        final int mountId = getIntent().getIntExtra("mount_id", 0);
        final String fullPath = getIntent().getStringExtra("fullpath");
        ToastUtils.showProgress(this, getString(R.string.tip_is_preparing_for_uploading), null);
        uploadTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean added = false;
                for (String path : picturePaths) {
                    File file = new File(path);
                    // The |= keeps the result true once any file was added. For example, three
                    // paths where only the second is accepted still return true.
                    added |= FileDatabaseManager.getInstance().addUploadFile(PictureConfirmActivity.this, Uri.fromFile(file),
                            mountId, fullPath == null ? "" : fullPath, false, file.lastModified(), "");
                }
                // Uploading is started only when at least one file was queued.
                if (added) {
                    FileDatabaseManager.getInstance().addUploadingFiles();
                }
                return added;
            }

            @Override
            protected void onPostExecute(Boolean added) {
                super.onPostExecute(added);
                ToastUtils.dismissProgress(PictureConfirmActivity.this);
                if (!added) {
                    ToastUtils.showToast(R.string.picture_confirm_upload_failed);
                }
                FileListActivity.refreshDownloadStatus();
                finish();
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (uploadTask != null) {
            uploadTask.cancel(false);
        }
    }
}
