/*
 * Drives three upload routes from a folder's add sheet under Robolectric and checks that each file
 * they produce is uploaded into Documents. Every test opens the sheet through openDocuments, picks
 * an action, waits for the expected activity to be started, then hands that start's own Intent
 * back to the file list with receiveResult, so the list handles the reply as a real return. The
 * photo route is answered with a hand-built result. The scan and audio routes run the real screens
 * and pass on their result intent and code. Arrival is confirmed through waitForUploaded from the
 * base class.
 */
package com.velvovik.cloud.activitys;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.velvovik.cloud.R;
import com.velvovik.library.activitys.AudioRecordActivity;
import com.velvovik.library.activitys.ImageGridActivity;
import com.velvovik.library.activitys.ImageScannerActivity;
import com.velvovik.library.data.ImageItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;

/** The add sheet's other upload routes: photos, a document scan and an audio recording land in the folder. */
public class UploadRoutesTest extends TransferTestBase {

    /**
     * Leaves the add sheet open on the Documents folder of the named library, so callers can go
     * straight to chooseInSheet; the returned list is the activity that later receives each
     * route's result.
     */
    private FileListActivity openDocuments() throws Exception {
        FileListActivity list = openLibrary("Team Library");
        openFolder(list, "Documents");
        click(list, R.id.filelist_add_btn);
        return list;
    }

    /**
     * Writes a 16x16 PNG filled with one colour to the given path, creating parent folders first,
     * and returns the same File so its path and length can go into the picker result.
     */
    private static File picture(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    @Test
    public void uploadsPhotosChosenInThePicker() throws Exception {
        FileListActivity list = openDocuments();
        chooseInSheet(R.id.action_photo);
        Intent picker = waitForStart(ImageGridActivity.class);
        File photo = picture(new File(app.getExternalCacheDir(), "beach.png"), 0xff3366cc);
        ArrayList<ImageItem> items = new ArrayList<ImageItem>();
        // The picker result carries a list of ImageItem under the extras the list reads; size and
        // date come from the file just written, so the upload sees a real file.
        items.add(new ImageItem("beach.png", photo.getPath(), photo.length(), "image/png", photo.lastModified()));
        // The reply is keyed to the picker intent that was actually started, so the list matches
        // it to its own request.
        shadowOf(list).receiveResult(picker, ImageGridActivity.RESULT_CODE_ITEMS,
                new Intent().putExtra("extra_result_items", items).putExtra("extra_isOriginal", true));

        // Passes only if the uploaded entry's size equals the local PNG's byte length.
        assertTrue(waitForUploaded(list, 1, "Documents/beach.png").getFilesize() == photo.length());
    }

    @Test
    public void uploadsAScannedPage() throws Exception {
        FileListActivity list = openDocuments();
        chooseInSheet(R.id.action_scan);
        Intent started = waitForStart(ImageScannerActivity.class);
        // Unlike the photo route, the scanner really runs, launched with the intent the list
        // started, so the list receives the scanner's own result.
        ImageScannerActivity scanner = launch(ImageScannerActivity.class, started);
        // A gallery app to choose the photographed page from.
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "gallery";
        info.activityInfo.name = "gallery.Pick";
        // Registers a matching activity with the shadow package manager so a gallery pick intent
        // resolves in the test.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(gallery, info);

        click(scanner, R.id.image_scanner_gallery_btn);
        // Captures the pick intent that the gallery button started, so the reply below is matched
        // to it.
        Intent pick = shadowOf(scanner).getNextStartedActivity();
        File page = picture(new File(app.getExternalCacheDir(), "page.png"), 0xffeeeeee);
        // -1 is Activity.RESULT_OK; the data Uri points at the page image just written.
        shadowOf(scanner).receiveResult(pick, -1, new Intent().setData(Uri.fromFile(page)));
        final android.view.View save = scanner.findViewById(R.id.image_scanner_save_btn);
        // The save button is polled until enabled, so the click below is not made on a disabled
        // button.
        waitUntil("the scanned page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return save.isEnabled();
            }
        });
        click(scanner, R.id.image_scanner_save_btn);
        Intent result = shadowOf(scanner).getResultIntent();
        // Hands the scanner's result and code back to the list under the original start intent, as
        // the system would on return.
        shadowOf(list).receiveResult(started, shadowOf(scanner).getResultCode(), result);

        // The scanned file's name comes from the scannedResult Uri; it must begin with Scan_ and
        // then appear under Documents with that name.
        String name = ((Uri) result.getExtras().get("scannedResult")).getLastPathSegment();
        assertTrue(name.startsWith("Scan_"));
        waitForUploaded(list, 1, "Documents/" + name);
    }

    @Test
    public void uploadsAnAudioRecording() throws Exception {
        FileListActivity list = openDocuments();
        chooseInSheet(R.id.action_audio);
        Intent started = waitForStart(AudioRecordActivity.class);
        // Record permission is granted before the recorder screen is launched.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AudioRecordActivity recorder = launch(AudioRecordActivity.class, started);
        // The record button is pressed twice and then save, giving a result intent that carries
        // the recording's path.
        click(recorder, R.id.audio_record_btn);
        click(recorder, R.id.audio_record_btn);
        click(recorder, R.id.audio_record_save_btn);
        Intent result = shadowOf(recorder).getResultIntent();
        // The microphone is a device: what it recorded is written here.
        File recording = new File(result.getStringExtra("extra_audio_path"));
        // Writes 4096 zero bytes to the returned path so a non-empty file exists to upload.
        FileOutputStream out = new FileOutputStream(recording);
        out.write(new byte[4096]);
        out.close();
        shadowOf(list).receiveResult(started, shadowOf(recorder).getResultCode(), result);
        // Runs queued main-looper work so the list acts on the result before the upload is
        // awaited.
        shadowOf(Looper.getMainLooper()).idle();

        waitForUploaded(list, 1, "Documents/" + recording.getName());
    }
}
