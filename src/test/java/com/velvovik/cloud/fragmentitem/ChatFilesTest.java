/*
 * Drives each way the chat screen sends a file and checks what Bob's listener receives. The ways
 * covered are a camera photo taken from the image picker, a photo confirmed on the picture screen,
 * a drawing, a picker result delivered by hand, and a file chosen from a library. Each test opens
 * Alice's private conversation, starts listening as member 2 and walks the screens. It then hands
 * the DialogMessageActivity start that the sending screen issued to the conversation's
 * onNewIntent. The nested provider answers the media store authority, so the picker and camera
 * flow can insert and find image rows.
 */
package com.velvovik.cloud.fragmentitem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.DialogMessageActivity;
import com.velvovik.cloud.activitys.DrawingBoardActivity;
import com.velvovik.cloud.activitys.PictureConfirmActivity;
import com.velvovik.cloud.activitys.EntLibraryFilePermissionsActivity;
import com.velvovik.cloud.activitys.EntLibrarySelectActivity;
import com.velvovik.cloud.activitys.MainViewActivity;
import com.velvovik.library.activitys.ImageGridActivity;
import com.velvovik.library.data.ImageItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class ChatFilesTest extends ChatScreenTestBase {

    /** The system's media store as far as the picker and the camera use it: rows of image files. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Rows in insertion order; a row's id in its Uri is its index plus one, so the first
         * inserted row is addressed as .../1.
         */
        private final List<ContentValues> rows = new ArrayList<ContentValues>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Copies the caller's values. When no DATA path is given, it derives one as the public
            // Pictures directory plus DISPLAY_NAME, so a DISPLAY_NAME of a.jpg gives
            // Pictures/a.jpg, the path the camera test later writes to.
            ContentValues row = new ContentValues(values);
            if (!row.containsKey(MediaStore.MediaColumns.DATA)) {
                File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                row.put(MediaStore.MediaColumns.DATA, new File(pictures, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath());
            }
            rows.add(row);
            // The id is the list size after the add, so ids run 1, 2, 3 and never repeat, since
            // rows are never removed.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < rows.size(); i++) {
                ContentValues row = rows.get(i);
                // A row is returned when the Uri names it by id, or when its file already exists
                // with content. So the row Uri handed to the camera resolves before any photo is
                // written, while a query on the collection lists only photos actually written
                // (File.length is 0 for a missing file).
                if (uri.getLastPathSegment().equals(String.valueOf(i + 1)) || new File(row.getAsString(MediaStore.MediaColumns.DATA)).length() > 0) {
                    Object[] values = new Object[projection.length];
                    for (int c = 0; c < projection.length; c++) {
                        // Columns the row lacks come back as null in the cursor.
                        values[c] = row.get(projection[c]);
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Nothing is ever deleted or updated; both methods report 0 rows touched.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Test
    public void photoFromTheCameraArrivesAsAFileMessage() throws Exception {
        // Registered under the media store authority before the conversation opens, so the
        // picker's queries and the capture row's insert reach this provider.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Camera";
        // Gives the capture intent an activity to resolve to, and the grant below gives the app
        // both camera and image-read permissions up front.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        DialogMessageActivity conversation = openConversation("take a picture of the board");
        Map<String, List<JSONObject>> bob = listenAs(2);

        GridView functions = (GridView) conversation.findViewById(R.id.gridview);
        // Position 1 of the function grid opens the image picker, as the wait for
        // ImageGridActivity shows.
        functions.performItemClick(functions, 1, 1);
        Intent pickerIntent = waitForStart(ImageGridActivity.class);
        ImageGridActivity picker = launch(ImageGridActivity.class, pickerIntent);
        GridView grid = (GridView) picker.findViewById(R.id.image_grid_gv);
        // Position 0 of the picker grid starts the camera for a result rather than picking an
        // image; the next assertion checks the action.
        grid.performItemClick(grid, 0, 0);
        ShadowActivity.IntentForResult capture = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The camera writes the photo where the media store row it was given points.
        Cursor row = app.getContentResolver().query((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        // The DATA of the EXTRA_OUTPUT row is the path the app expects the photo at; the row
        // resolves by its id even though no file exists there yet.
        assertTrue(row.moveToFirst());
        File photo = new File(row.getString(0));
        row.close();
        photo.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(photo);
        // An 8x8 JPEG makes the file non-empty, which is what lets the provider list it and lets
        // the message carry a positive filesize.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The capture result goes to the picker first, and idling the main looper lets the picker
        // handle it before its own result is returned to the conversation.
        shadowOf(picker).receiveResult(capture.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        returnResult(conversation, pickerIntent, picker);
        new Instrumentation().callActivityOnNewIntent(conversation, waitForStart(DialogMessageActivity.class));

        JSONObject file = first(bob, "message").getJSONArray("file").getJSONObject(0);
        assertEquals(photo.getName(), file.getString("filename"));
        assertTrue(file.getLong("filesize") > 0);
    }

    @Test
    public void confirmedCameraPhotoArrivesAsAFileMessage() throws Exception {
        DialogMessageActivity conversation = openConversation("show me the whiteboard");
        Map<String, List<JSONObject>> bob = listenAs(2);
        // The photo lives in the app's external cache, and the confirm screen gets its absolute
        // path in a one-element list.
        File photo = new File(app.getExternalCacheDir(), "IMG_board.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();

        // Nothing in the chat starts its own camera (PhotoCapture, request 1009); the confirm
        // screen is opened as that request's result would open it.
        Intent intent = new Intent(app, PictureConfirmActivity.class);
        intent.putExtra("pic_array_list", new ArrayList<String>(Arrays.asList(photo.getAbsolutePath())));
        intent.putExtra("dialogId", dialogId);
        PictureConfirmActivity confirm = launch(PictureConfirmActivity.class, intent);
        // Sending finishes the confirm screen and starts the conversation, whose start intent is
        // handed over below.
        clickMenu(confirm, R.id.send_btn);
        assertTrue(confirm.isFinishing());
        new Instrumentation().callActivityOnNewIntent(conversation, waitForStart(DialogMessageActivity.class));

        JSONObject message = first(bob, "message");
        assertEquals(dialogId, message.getString("dialog_id"));
        assertEquals("IMG_board.jpg", message.getJSONArray("file").getJSONObject(0).getString("filename"));
    }

    @Test
    public void drawingArrivesAsAFileMessage() throws Exception {
        DialogMessageActivity conversation = openConversation("draw me the route");
        Map<String, List<JSONObject>> bob = listenAs(2);

        GridView functions = (GridView) conversation.findViewById(R.id.gridview);
        // Position 2 of the function grid opens the drawing board.
        functions.performItemClick(functions, 2, 2);
        DrawingBoardActivity board = open(DrawingBoardActivity.class);
        // The drawing surface is the first child of the board's frame. A down, move and up
        // sequence draws one stroke from (10,10) through (60,40) to (90,80), so the saved image
        // has content and a positive size.
        View canvas = ((ViewGroup) board.findViewById(R.id.drawing_board_fl)).getChildAt(0);
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 90, 80, 0));
        clickMenu(board, R.id.send_btn);
        assertTrue(board.isFinishing());
        new Instrumentation().callActivityOnNewIntent(conversation, waitForStart(DialogMessageActivity.class));

        JSONObject file = first(bob, "message").getJSONArray("file").getJSONObject(0);
        // The filename must be drawing_ followed by digits and .png; it is also the failure
        // message, so a mismatch shows the name received.
        assertTrue(file.getString("filename"), file.getString("filename").matches("drawing_\\d+\\.png"));
        assertTrue(file.getLong("filesize") > 0);
    }

    @Test
    public void pictureFromThePickerArrivesAsAFileMessage() throws Exception {
        MainViewActivity main = signInToChat("alice@example.com", "alice-password", 1);
        String id = privateDialog();
        chat.injectMessage(id, 2, "message", "send me the photo", null);
        final Map<String, List<JSONObject>> bob = listenAs(2);
        messagesTab(main, "send me the photo");
        tap(main, "send me the photo");
        DialogMessageActivity conversation = open(DialogMessageActivity.class);
        waitUntilShown(conversation, "send me the photo");

        // No picker screen is run here: the test only waits for its start and then delivers a
        // result by hand with request code 1004, carrying one ImageItem for this PNG and the
        // original-size flag.
        File photo = new File(app.getExternalCacheDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        GridView functions = (GridView) conversation.findViewById(R.id.gridview);
        functions.performItemClick(functions, 1, 1);
        Intent picker = waitForStart(ImageGridActivity.class);
        ImageItem item = new ImageItem();
        item.path = photo.getAbsolutePath();
        ArrayList<ImageItem> items = new ArrayList<ImageItem>();
        items.add(item);
        Intent result = new Intent();
        result.putExtra("extra_result_items", items);
        result.putExtra("extra_isOriginal", true);
        // The picker's start intent is passed as the request this result answers.
        shadowOf(conversation).receiveResult(picker, 1004, result);
        new Instrumentation().callActivityOnNewIntent(conversation, waitForStart(DialogMessageActivity.class));

        // The listener's map is read under its own lock, as first() in the base class does.
        waitUntil("the picture at Bob", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (bob) {
                    return !bob.get("message").isEmpty();
                }
            }
        });
        JSONObject file = bob.get("message").get(0).getJSONArray("file").getJSONObject(0);
        // The filename is the last segment of the picked path, photo.png.
        assertEquals("photo.png", file.getString("filename"));
    }

    @Test
    public void libraryFileArrivesAsAFileMessage() throws Exception {
        MainViewActivity main = signInToChat("alice@example.com", "alice-password", 1);
        String id = privateDialog();
        chat.injectMessage(id, 2, "message", "where are the notes?", null);
        final Map<String, List<JSONObject>> bob = listenAs(2);
        messagesTab(main, "where are the notes?");
        tap(main, "where are the notes?");
        DialogMessageActivity conversation = open(DialogMessageActivity.class);
        waitUntilShown(conversation, "where are the notes?");

        GridView functions = (GridView) conversation.findViewById(R.id.gridview);
        // Position 0 of the function grid opens the library file picker; the walk goes library,
        // then folder, then file, then the send screen.
        functions.performItemClick(functions, 0, 0);
        EntLibrarySelectActivity select = open(EntLibrarySelectActivity.class);
        tap(select, "Team Library");
        waitUntilShown(select, "Documents");
        tap(select, "Documents");
        waitUntilShown(select, "notes.md");
        tap(select, "notes.md");
        EntLibraryFilePermissionsActivity send = open(EntLibraryFilePermissionsActivity.class);
        // Sending from the permissions screen is what posts the file message.
        clickMenu(send, R.id.send_btn);

        waitUntil("the file at Bob", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (bob) {
                    return !bob.get("message").isEmpty();
                }
            }
        });
        JSONObject message = bob.get("message").get(0);
        assertEquals(id, message.getString("dialog_id"));
        // The message goes to the same private dialog, and its file entry keeps the path within
        // the library, Documents/notes.md.
        assertEquals("Documents/notes.md", message.getJSONArray("file").getJSONObject(0).getString("fullpath"));
    }
}
