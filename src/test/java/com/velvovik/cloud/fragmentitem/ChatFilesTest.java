package com.velvovik.cloud.fragmentitem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.GridView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.DialogMessageActivity;
import com.velvovik.cloud.activitys.EntLibraryFilePermissionsActivity;
import com.velvovik.cloud.activitys.EntLibrarySelectActivity;
import com.velvovik.cloud.activitys.MainViewActivity;
import com.velvovik.library.activitys.ImageGridActivity;
import com.velvovik.library.data.ImageItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;

public class ChatFilesTest extends ChatTestBase {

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
        shadowOf(conversation).receiveResult(picker, 1004, result);
        new Instrumentation().callActivityOnNewIntent(conversation, waitForStart(DialogMessageActivity.class));

        waitUntil("the picture at Bob", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (bob) {
                    return !bob.get("message").isEmpty();
                }
            }
        });
        JSONObject file = bob.get("message").get(0).getJSONArray("file").getJSONObject(0);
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
        functions.performItemClick(functions, 0, 0);
        EntLibrarySelectActivity select = open(EntLibrarySelectActivity.class);
        tap(select, "Team Library");
        waitUntilShown(select, "Documents");
        tap(select, "Documents");
        waitUntilShown(select, "notes.md");
        tap(select, "notes.md");
        EntLibraryFilePermissionsActivity send = open(EntLibraryFilePermissionsActivity.class);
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
        assertEquals("Documents/notes.md", message.getJSONArray("file").getJSONObject(0).getString("fullpath"));
    }
}
