/*
 * Shows the media store's images, newest first, in a grid that may start with a camera tile and
 * may include videos, and returns the pick to the caller. onCreate reads ImagePickerConfig. It
 * then loads the media at once, or first asks for read permission and loads in
 * onRequestPermissionsResult. loadMedia queries on a background task and fills entries, which
 * GridAdapter shows with positions shifted by cameraOffset. Taps go through onItemClick to an
 * immediate video or single result, a preview, or a toggle in selected. The camera path runs
 * through startCamera, onActivityResult and queryCaptured, with captureUri kept across recreation.
 */
package com.velvovik.library.activitys;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvovik.library.R;
import com.velvovik.library.data.ImageItem;
import com.velvovik.library.picker.ImagePickerConfig;
import com.velvovik.library.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Picks photos (and, when the config allows, one video) from the device's media store, as
 * ImagePickerConfig says. Photos come back with result code 1004 as "extra_result_items" (a list of
 * ImageItem) and "extra_isOriginal"; a video comes back with result code 1006 as its path in
 * "extra_video_item".
 */
public class ImageGridActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = "ImageGridActivity";
    public static final int RESULT_CODE_ITEMS = 1004;
    public static final int RESULT_CODE_VIDEO = 1006;
    private static final int REQUEST_CAMERA = 1001;
    private static final int REQUEST_PERMISSION = 1002;
    private static final int REQUEST_CAMERA_PERMISSION = 1003;
    /**
     * Longest side, in pixels, of an image made by crop; decode reads the source at twice this.
     */
    private static final int CROP_SIZE = 800;

    private ImagePickerConfig config;
    private GridView gridView;
    private TextView emptyView;
    private CheckBox originalCheck;
    private Button doneButton;
    private GridAdapter adapter;
    /**
     * Filled only on the main thread, by loadMedia's onPostExecute; GridAdapter and onItemClick
     * read it with the camera offset removed.
     */
    private final ArrayList<MediaEntry> entries = new ArrayList<MediaEntry>();
    /**
     * Picks in multi mode, in the order made; ImageItem's equals decides whether an item is
     * already in it.
     */
    private final ArrayList<ImageItem> selected = new ArrayList<ImageItem>();
    /**
     * Media store row made for the camera shot; set by takePhoto and cleared once onActivityResult
     * handles it.
     */
    private Uri captureUri;
    /**
     * Kept so onDestroy can cancel a load that is still running.
     */
    private AsyncTask loadTask;

    /**
     * A row of the media store: an image or a video.
     */
    private static class MediaEntry {
        ImageItem item;
        boolean video;
        /**
         * The media store's DURATION value in milliseconds; GridAdapter divides it by 1000 to show
         * elapsed seconds.
         */
        long duration;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored first, so a camera result that arrives after the activity was recreated
            // still finds its row.
            captureUri = savedInstanceState.getParcelable("capture_uri");
        }
        setContentView(R.layout.activity_image_grid);
        config = ImagePickerConfig.getInstance();
        setTitle(config.isShowVideo() ? R.string.library_image_grid_title_video : R.string.library_image_grid_title);

        gridView = (GridView) findViewById(R.id.image_grid_gv);
        emptyView = (TextView) findViewById(R.id.image_grid_empty_tv);
        originalCheck = (CheckBox) findViewById(R.id.image_grid_original_cb);
        doneButton = (Button) findViewById(R.id.image_grid_done_btn);
        View bottomBar = findViewById(R.id.image_grid_bottom_ll);

        originalCheck.setVisibility(config.isShowOriginal() ? View.VISIBLE : View.GONE);
        // The bottom bar holds the original check box and the done button, so it is hidden only
        // when neither is used.
        bottomBar.setVisibility(config.isMultiMode() || config.isShowOriginal() ? View.VISIBLE : View.GONE);
        doneButton.setVisibility(config.isMultiMode() ? View.VISIBLE : View.GONE);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnItems(selected);
            }
        });
        // Starts as the plain, disabled done label, since nothing is picked yet.
        updateDoneButton();

        adapter = new GridAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);

        String[] permissions = getReadPermissions();
        if (hasPermissions(permissions)) {
            // Before M, hasPermissions always returns true, so requestPermissions is reached only
            // on releases with runtime permissions.
            loadMedia();
        } else {
            requestPermissions(permissions, REQUEST_PERMISSION);
        }
    }

    private String[] getReadPermissions() {
        // From Android 13, storage reading is split by media type, so the video permission is
        // asked for only when videos are shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return config.isShowVideo()
                    ? new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}
                    : new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    private boolean hasPermissions(String[] permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION) {
            // On refusal, the grid stays empty and the empty view shows the reason instead of the
            // usual empty text.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadMedia();
            } else {
                Toast.makeText(this, R.string.library_image_grid_no_permission, Toast.LENGTH_SHORT).show();
                emptyView.setText(R.string.library_image_grid_no_permission);
                emptyView.setVisibility(View.VISIBLE);
            }
        } else if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The camera was granted after the tile was tapped, so the photo starts now
                // without a second tap.
                takePhoto();
            } else {
                Toast.makeText(this, R.string.library_camera_unavailable, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void loadMedia() {
        loadTask = new AsyncTask<Void, Void, ArrayList<MediaEntry>>() {
            @Override
            protected ArrayList<MediaEntry> doInBackground(Void... params) {
                ArrayList<MediaEntry> result = new ArrayList<MediaEntry>();
                // This runs on a worker thread and touches only the local result list; entries is
                // swapped in later on the main thread.
                queryImages(result);
                if (config.isShowVideo()) {
                    queryVideos(result);
                }
                // Each query is already newest first, but images and videos are appended one after
                // the other. The merged list is therefore sorted again by time, descending because
                // b is compared with a.
                Collections.sort(result, new Comparator<MediaEntry>() {
                    @Override
                    public int compare(MediaEntry a, MediaEntry b) {
                        return Long.valueOf(b.item.time).compareTo(a.item.time);
                    }
                });
                return result;
            }

            @Override
            protected void onPostExecute(ArrayList<MediaEntry> result) {
                entries.clear();
                entries.addAll(result);
                adapter.notifyDataSetChanged();
                emptyView.setText(R.string.library_image_grid_empty);
                // Shown only when the queries found no usable row.
                emptyView.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }.execute();
    }

    private void queryImages(ArrayList<MediaEntry> result) {
        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.SIZE, MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.DATE_MODIFIED};
        // The query itself leaves out rows of zero size; rows whose file is gone are skipped
        // below.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Images.Media.SIZE + ">?", new String[]{"0"},
                MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                // The media store can list files already deleted from storage, which would give
                // blank tiles, so such rows are dropped.
                if (path == null || !new File(path).exists()) {
                    continue;
                }
                MediaEntry entry = new MediaEntry();
                // DATE_MODIFIED is in seconds; multiplying by 1000 gives milliseconds, the unit
                // File.lastModified uses for captured and cropped items.
                entry.item = new ImageItem(cursor.getString(1), path, cursor.getLong(2), cursor.getString(3),
                        cursor.getLong(4) * 1000);
                result.add(entry);
            }
        } finally {
            // Closed in finally, so a failure while reading rows does not leak the cursor.
            cursor.close();
        }
    }

    private void queryVideos(ArrayList<MediaEntry> result) {
        String[] projection = {MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.SIZE, MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Video.Media.DURATION};
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Video.Media.SIZE + ">?", new String[]{"0"},
                MediaStore.Video.Media.DATE_MODIFIED + " DESC");
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path == null || !new File(path).exists()) {
                    continue;
                }
                MediaEntry entry = new MediaEntry();
                // Built with the same fields as images, so photos and videos sort together on
                // item.time.
                entry.item = new ImageItem(cursor.getString(1), path, cursor.getLong(2), cursor.getString(3),
                        cursor.getLong(4) * 1000);
                entry.video = true;
                entry.duration = cursor.getLong(5);
                result.add(entry);
            }
        } finally {
            cursor.close();
        }
    }

    private int cameraOffset() {
        // 1 when the camera tile takes grid position 0, otherwise 0; every mapping from position
        // to entry subtracts this.
        return config.isShowCamera() ? 1 : 0;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < cameraOffset()) {
            int limit = config.getSelectLimit();
            // Only multi mode limits the camera, because a captured photo is added to selected.
            // For example, with a limit of 9 and nine photos picked, the tap only shows the limit
            // message.
            if (config.isMultiMode() && limit > 0 && selected.size() >= limit) {
                Toast.makeText(this, getString(R.string.library_image_grid_limit, limit), Toast.LENGTH_SHORT).show();
                return;
            }
            // The camera permission is checked on each tap rather than in onCreate, so it is asked
            // for only when the tile is used.
            if (hasPermissions(new String[]{Manifest.permission.CAMERA})) {
                takePhoto();
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            }
            return;
        }
        MediaEntry entry = entries.get(position - cameraOffset());
        // A video ends the pick at once with its path and never enters selected.
        if (entry.video) {
            Intent data = new Intent();
            data.putExtra("extra_video_item", entry.item.path);
            setResult(RESULT_CODE_VIDEO, data);
            finish();
        } else if (!config.isMultiMode()) {
            pickSingle(entry.item);
        } else if (config.isPreview()) {
            showPreview(entry.item);
        } else {
            toggle(entry.item);
        }
    }

    private void toggle(ImageItem item) {
        // Removing a pick is always allowed. Only adding checks the limit, and a limit of 0 or
        // less means no limit.
        if (selected.contains(item)) {
            selected.remove(item);
        } else {
            int limit = config.getSelectLimit();
            if (limit > 0 && selected.size() >= limit) {
                Toast.makeText(this, getString(R.string.library_image_grid_limit, limit), Toast.LENGTH_SHORT).show();
                return;
            }
            selected.add(item);
        }
        // The whole grid is rebound so every check box matches selected again.
        adapter.notifyDataSetChanged();
        updateDoneButton();
    }

    private void updateDoneButton() {
        int limit = config.getSelectLimit();
        if (selected.isEmpty()) {
            doneButton.setText(R.string.library_image_grid_done);
        } else if (limit > 0) {
            doneButton.setText(getString(R.string.library_image_grid_done_limit, selected.size(), limit));
        } else {
            doneButton.setText(getString(R.string.library_image_grid_done_count, selected.size()));
        }
        // Enabled only while something is picked, so this button never calls returnItems with an
        // empty list.
        doneButton.setEnabled(!selected.isEmpty());
    }

    private void showPreview(ImageItem item) {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Decoded for the longer screen side so the image keeps its detail in either orientation.
        // Decoding runs on the main thread, and a null bitmap leaves the dialog blank.
        int size = Math.max(getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels);
        imageView.setImageBitmap(decode(item.path, size));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(imageView);
        dialog.show();
    }

    private void pickSingle(ImageItem item) {
        ArrayList<ImageItem> items = new ArrayList<ImageItem>();
        // Cropping writes a new file, so the returned item points at the cached JPEG rather than
        // the original.
        if (config.isCrop()) {
            ImageItem cropped = crop(item);
            if (cropped == null) {
                Toast.makeText(this, R.string.library_image_grid_crop_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            item = cropped;
        }
        items.add(item);
        returnItems(items);
    }

    private void returnItems(ArrayList<ImageItem> items) {
        // An empty list returns nothing, and the screen stays open.
        if (items.isEmpty()) {
            return;
        }
        Intent data = new Intent();
        // A copy, so the extra is separate from later changes to selected.
        data.putExtra("extra_result_items", new ArrayList<ImageItem>(items));
        // True only when the config shows the box and it is ticked; otherwise always false.
        data.putExtra("extra_isOriginal", config.isShowOriginal() && originalCheck.isChecked());
        setResult(RESULT_CODE_ITEMS, data);
        finish();
    }

    /**
     * A centered square of the image (or the whole image when the config keeps rectangles and is
     * not square), at most CROP_SIZE pixels a side, saved as a new JPEG in the cache.
     */
    private ImageItem crop(ImageItem item) {
        // Reading at twice CROP_SIZE keeps enough pixels for an 800 px result while limiting
        // memory for large photos.
        Bitmap bitmap = decode(item.path, CROP_SIZE * 2);
        if (bitmap == null) {
            return null;
        }
        Bitmap result;
        if (config.isSquare() || !config.isSaveRectangle()) {
            // For example, a 3000 x 2000 bitmap gives side 2000, cut from x 500, y 0, then scaled
            // to 800 x 800.
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
                    (bitmap.getHeight() - side) / 2, side, side);
            int target = Math.min(side, CROP_SIZE);
            result = Bitmap.createScaledBitmap(square, target, target, true);
        } else {
            // For example, 3000 x 2000 gives a scale of 800 / 3000, so about 800 x 533. Images
            // already within 800 px keep their size, because the scale is capped at 1.
            float scale = Math.min(1f, (float) CROP_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            result = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
        }
        // The app's external cache is used when it exists; otherwise internal cache storage is
        // used.
        File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
        File file = new File(dir, "crop_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            result.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            Logger.e(TAG, "crop failed: " + e.getMessage());
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    Logger.e(TAG, e.getMessage());
                }
            }
        }
        // Built after finally, so the stream is closed and file.length reports the full written
        // size.
        return new ImageItem(file.getName(), file.getAbsolutePath(), file.length(), "image/jpeg",
                file.lastModified());
    }

    private static Bitmap decode(String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the bounds; the sample size is chosen from them, then the real
        // decode runs.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Picks the largest power of two that keeps the long side at or above maxSize. For 4000 px
        // and maxSize 1600, sample 1 gives 2000 ≥ 1600, so sample becomes 2; then 1000 < 1600
        // stops the loop, and the decode is 2000 px.
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSize) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    private void takePhoto() {
        // Stored in captureUri so onActivityResult can find the photo; onSaveInstanceState keeps
        // it across recreation.
        captureUri = startCamera(this, "IMG_", REQUEST_CAMERA);
    }

    /**
     * Starts the camera on a new MediaStore image named prefix + time; returns its uri, or shows
     * that no camera can be used.
     */
    static Uri startCamera(Activity activity, String prefix, int requestCode) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, prefix + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The row is made first so the camera writes its picture into it through EXTRA_OUTPUT; the
        // time in the name keeps names apart.
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // If there is no row, or no app answers ACTION_IMAGE_CAPTURE, only a message is shown.
        if (uri == null || intent.resolveActivity(activity.getPackageManager()) == null) {
            Toast.makeText(activity, R.string.library_camera_unavailable, Toast.LENGTH_SHORT).show();
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
        return uri;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, and a capture uri that was lost or already handled, are ignored.
        if (requestCode != REQUEST_CAMERA || captureUri == null) {
            return;
        }
        if (resultCode != RESULT_OK) {
            // The camera was cancelled, so the empty row made by startCamera is removed.
            getContentResolver().delete(captureUri, null, null);
            captureUri = null;
            return;
        }
        ImageItem item = queryCaptured(captureUri);
        // Cleared before the pick goes on, so the same uri is never handled twice.
        captureUri = null;
        if (item == null) {
            return;
        }
        if (config.isMultiMode()) {
            // The new photo joins what was picked so far and the pick ends.
            if (!selected.contains(item)) {
                selected.add(item);
            }
            // returnItems gets selected itself, then sends a copy and finishes.
            returnItems(selected);
        } else {
            pickSingle(item);
        }
    }

    private ImageItem queryCaptured(Uri uri) {
        // DATA gives the file path; size and time come from the file itself, not from the row.
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // An empty cursor or a row without a path gives null, and onActivityResult then ends
            // quietly.
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                File file = new File(cursor.getString(0));
                return new ImageItem(cursor.getString(1), file.getAbsolutePath(), file.length(), "image/jpeg",
                        file.lastModified());
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved because the activity may be destroyed while the camera app is in front.
        outState.putParcelable("capture_uri", captureUri);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            // Cancelling keeps onPostExecute from running on a destroyed screen.
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    private class GridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One extra cell at the front for the camera tile when it is shown.
            return entries.size() + cameraOffset();
        }

        @Override
        public Object getItem(int position) {
            // Null for the camera tile.
            return position < cameraOffset() ? null : entries.get(position - cameraOffset());
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(ImageGridActivity.this).inflate(R.layout.item_image_grid, parent, false);
            }
            ImageView imageView = (ImageView) convertView.findViewById(R.id.image_grid_item_iv);
            View cameraView = convertView.findViewById(R.id.image_grid_item_camera_tv);
            TextView videoView = (TextView) convertView.findViewById(R.id.image_grid_item_video_tv);
            final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.image_grid_item_cb);
            // Cells are loaded at a third of the grid's width; before layout the width is 0, so
            // 240 px is used.
            int size = parent.getWidth() > 0 ? parent.getWidth() / 3 : 240;

            // Recycled views carry state from another position, so every branch sets the
            // visibility of every child.
            if (position < cameraOffset()) {
                cameraView.setVisibility(View.VISIBLE);
                imageView.setImageDrawable(null);
                videoView.setVisibility(View.GONE);
                checkBox.setVisibility(View.GONE);
                return convertView;
            }
            cameraView.setVisibility(View.GONE);
            final MediaEntry entry = entries.get(position - cameraOffset());
            if (entry.video) {
                imageView.setImageResource(android.R.drawable.ic_media_play);
                // A reused cell may hold another scale type, so each branch sets its own.
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                videoView.setVisibility(View.VISIBLE);
                videoView.setText(DateUtils.formatElapsedTime(entry.duration / 1000));
                checkBox.setVisibility(View.GONE);
            } else {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Loading goes through the config's image loader, not the base class's fetcher.
                config.getImageLoader().displayImage(ImageGridActivity.this, entry.item.path, imageView, size, size);
                videoView.setVisibility(View.GONE);
                checkBox.setVisibility(config.isMultiMode() ? View.VISIBLE : View.GONE);
                checkBox.setChecked(selected.contains(entry.item));
                // A new listener is bound each time, because the recycled cell may now show a
                // different entry.
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggle(entry.item);
                    }
                });
            }
            return convertView;
        }
    }
}
