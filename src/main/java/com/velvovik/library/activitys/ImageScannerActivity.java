/*
 * Turns a photo from the camera or an image from the gallery into a gray, high-contrast page and
 * saves it as a JPEG. Both sources reach scan through onActivityResult. scan decodes and filters
 * on a background task, keeps the result in scanned and enables the save button. save then writes
 * scanned under a free name and finishes. A camera shot goes into a MediaStore row made by
 * ImageGridActivity.startCamera; its uri is kept in captureUri across recreation and deleted once
 * the shot is scanned or cancelled.
 */
package com.velvovik.library.activitys;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvovik.library.R;
import com.velvovik.library.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

/**
 * Scans a paper document: a photo is taken (or an image chosen), turned into a high-contrast gray
 * page and saved as a JPEG under "extra_root_path", with a name none of "extra_scan_filename_list"
 * has. The saved file comes back as a file Uri in "scannedResult".
 */
public class ImageScannerActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "ImageScannerActivity";
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;
    private static final int REQUEST_CAMERA_PERMISSION = 3;
    private static final int MAX_SIZE = 2048;

    private ImageView previewView;
    private TextView hintView;
    private Button saveButton;
    private String rootPath;
    /**
     * File names only, taken from the paths the caller passed; save avoids these as well as names
     * already in the folder.
     */
    private final HashSet<String> takenNames = new HashSet<String>();
    private Uri captureUri;
    /**
     * The last processed page, which save writes out.
     */
    private Bitmap scanned;
    /**
     * Kept so onDestroy can cancel it.
     */
    private AsyncTask scanTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_scanner);
        setTitle(R.string.library_scan_title);
        if (savedInstanceState != null) {
            // Restored so a camera result that arrives after recreation still finds its row.
            captureUri = savedInstanceState.getParcelable("capture_uri");
        }

        rootPath = getIntent().getStringExtra("extra_root_path");
        ArrayList<String> paths = getIntent().getStringArrayListExtra("extra_scan_filename_list");
        if (paths != null) {
            for (String path : paths) {
                if (path != null) {
                    takenNames.add(new File(path).getName());
                }
            }
        }

        previewView = (ImageView) findViewById(R.id.image_scanner_preview_iv);
        hintView = (TextView) findViewById(R.id.image_scanner_hint_tv);
        saveButton = (Button) findViewById(R.id.image_scanner_save_btn);
        findViewById(R.id.image_scanner_camera_btn).setOnClickListener(this);
        findViewById(R.id.image_scanner_gallery_btn).setOnClickListener(this);
        saveButton.setOnClickListener(this);
        // Disabled until a scan has finished.
        saveButton.setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.image_scanner_camera_btn) {
            // Before M the camera permission is granted at install, so the shot starts at once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            }
        } else if (id == R.id.image_scanner_gallery_btn) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            // OPENABLE limits the choices to content that openInputStream can read.
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, REQUEST_GALLERY);
            } else {
                Toast.makeText(this, R.string.library_scan_no_gallery, Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.image_scanner_save_btn) {
            save();
        }
    }

    private void takePhoto() {
        captureUri = ImageGridActivity.startCamera(this, "SCAN_", REQUEST_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            } else {
                Toast.makeText(this, R.string.library_camera_unavailable, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAMERA) {
            if (resultCode == RESULT_OK && captureUri != null) {
                scan(captureUri, true);
            } else if (captureUri != null) {
                getContentResolver().delete(captureUri, null, null);
                captureUri = null;
            }
        } else if (requestCode == REQUEST_GALLERY && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // A gallery uri is never deleted, since the picked image is not a temporary row.
            scan(data.getData(), false);
        }
    }

    /**
     * Reads the image and makes the scanned page off the main thread. A camera photo is removed
     * from the media store afterwards, as only the scan is kept.
     */
    private void scan(final Uri source, final boolean temporary) {
        hintView.setText(R.string.library_scan_processing);
        // Saving is blocked while a new scan runs, so the older page cannot be saved
        // mid-processing.
        saveButton.setEnabled(false);
        scanTask = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    Bitmap bitmap = decode(source);
                    return bitmap == null ? null : toDocument(bitmap);
                } catch (Exception e) {
                    Logger.e(TAG, "scan failed: " + e.getMessage());
                    return null;
                } finally {
                    // Runs whether decoding worked or failed, so the camera's row is always
                    // removed.
                    if (temporary) {
                        getContentResolver().delete(source, null, null);
                    }
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (temporary) {
                    // Cleared on the main thread after the row is gone, so onSaveInstanceState no
                    // longer keeps a deleted uri.
                    captureUri = null;
                }
                if (bitmap == null) {
                    hintView.setText(R.string.library_scan_failed);
                    return;
                }
                scanned = bitmap;
                previewView.setImageBitmap(bitmap);
                hintView.setText(R.string.library_scan_ready);
                saveButton.setEnabled(true);
            }
        }.execute();
    }

    private Bitmap decode(Uri uri) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The stream is read twice: first only for the bounds, then, reopened, for the pixels.
        InputStream in = getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        int sample = 1;
        // Doubles the sample until the long side is at most 2048. A 4032 px photo gives sample 2
        // and about 2016 px; a 2048 px image stays at sample 1.
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIZE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        in = getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /**
     * Gray, with the contrast raised so the paper turns white and the writing dark.
     */
    private static Bitmap toDocument(Bitmap source) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 comes first; postConcat then applies the contrast to the gray result.
        matrix.setSaturation(0);
        float contrast = 1.6f;
        // Each channel v becomes 1.6 v − 56.8, with results clamped to 0 to 255. Gray 200 reaches
        // 255, gray 128 gives 148 and gray 40 about 7.
        float translate = (1 - contrast) * 128 + 20;
        ColorMatrix contrastMatrix = new ColorMatrix(new float[]{
                contrast, 0, 0, 0, translate,
                0, contrast, 0, 0, translate,
                0, 0, contrast, 0, translate,
                0, 0, 0, 1, 0});
        matrix.postConcat(contrastMatrix);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        // The decoded source is released here, so it must not be used after this call.
        source.recycle();
        return result;
    }

    private void save() {
        if (scanned == null) {
            return;
        }
        // Without extra_root_path, the app's external files folder is used. A null folder, or one
        // that cannot be created, ends with the failure message.
        File dir = rootPath != null ? new File(rootPath) : getExternalFilesDir(null);
        if (dir == null || (!dir.exists() && !dir.mkdirs())) {
            Toast.makeText(this, R.string.library_scan_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // Locale.US keeps the digits ASCII whatever the device language.
        String base = "Scan_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String name = base + ".jpg";
        // Names resolve only to the second, so clashes can happen. For example, if base.jpg and
        // base(1).jpg are taken, the file becomes base(2).jpg.
        for (int i = 1; takenNames.contains(name) || new File(dir, name).exists(); i++) {
            name = base + "(" + i + ").jpg";
        }
        File file = new File(dir, name);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            scanned.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            Logger.e(TAG, "save failed: " + e.getMessage());
            Toast.makeText(this, R.string.library_scan_failed, Toast.LENGTH_SHORT).show();
            return;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    Logger.e(TAG, e.getMessage());
                }
            }
        }
        Intent data = new Intent();
        data.putExtra("scannedResult", Uri.fromFile(file));
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("capture_uri", captureUri);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (scanTask != null) {
            scanTask.cancel(true);
            scanTask = null;
        }
    }
}
