/*
 * Tests each kind of preview from start to finish: text, markdown, images, PDF, notes, video, and
 * files handed to other apps. Nearly every test opens the seeded preview library through
 * PreviewTestBase and taps a file, checks which fragment PreviewActivity chose, then polls until
 * the content loads. Shadows stand in for what the tests cannot run: WebView loads and evaluated
 * scripts, MediaPlayer state, started intents and toasts. Edits are traced all the way to the
 * server state, where new blobs, version counts and lock flags are read back. The helpers
 * showSurface and handedToAnotherApp wait for the video surface and for the chooser intent the app
 * starts.
 */
package com.velvovik.cloud.fragmentitem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFReaderView;
import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.activitys.FileListActivity;
import com.velvovik.cloud.activitys.FileModifyActivity;
import com.velvovik.cloud.activitys.FileRemarkActivity;
import com.velvovik.cloud.activitys.LinkSettingActivity;
import com.velvovik.cloud.activitys.MemberSelectActivity;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.activitys.PreviewActivity;
import com.velvovik.cloud.gallery.touchwedgit.GalleryViewPager;
import com.velvovik.cloud.gallery.widget.ImageLoadLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipInputStream;

import standin.State;

import org.json.JSONTokener;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class PreviewTest extends PreviewTestBase {

    @Test
    public void opensEachFileInItsPreview() throws Exception {
        // Each file below is tapped in turn from the same list, and its preview is finished before
        // the next one opens.
        FileListActivity list = openPreviewLibrary();

        final PreviewActivity text = tapFile(list, "plan.txt");
        // The fragment follows the file type: text and markdown use NotePreviewFragment2, the
        // image FileDetailFragment, the PDF DocumentPreviewFragment, and the zip
        // OtherFileDetailFragment.
        assertTrue(fragment(text) instanceof NotePreviewFragment2);
        waitUntil("text shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView view = (TextView) text.findViewById(R.id.note_plain_text_tv);
                return view != null && view.isShown() && view.getText().toString().equals("Plan for the week\n");
            }
        });
        text.finish();

        final PreviewActivity markdown = tapFile(list, "readme.md");
        assertTrue(fragment(markdown) instanceof NotePreviewFragment2);
        waitUntil("markdown shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                WebView web = find(markdown.findViewById(R.id.preview_convert_content_ll), WebView.class);
                // Markdown is shown as data loaded into a WebView, and the check is that this data
                // contains the file's heading.
                return web != null && shadowOf(web).getLastLoadDataWithBaseURL() != null
                        && shadowOf(web).getLastLoadDataWithBaseURL().data.contains("# Read me");
            }
        });
        markdown.finish();

        final PreviewActivity image = tapFile(list, "logo.png");
        assertTrue(fragment(image) instanceof FileDetailFragment);
        waitUntil("image shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ImageLoadLayout page = find(image.findViewById(R.id.viewer), ImageLoadLayout.class);
                // The image counts as shown once it decodes to a bitmap that is 1 pixel wide.
                return page != null && page.getImageView().getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) page.getImageView().getDrawable()).getBitmap().getWidth() == 1;
            }
        });
        image.finish();

        final PreviewActivity pdf = tapFile(list, "report.pdf");
        assertTrue(fragment(pdf) instanceof DocumentPreviewFragment);
        waitUntil("document shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                MuPDFReaderView reader = find(pdf.findViewById(R.id.preview_convert_content_ll), MuPDFReaderView.class);
                // The PDF counts as shown once the MuPDF reader's adapter reports both of its
                // pages.
                return reader != null && reader.getAdapter().getCount() == 2;
            }
        });
        pdf.finish();

        PreviewActivity other = tapFile(list, "archive.zip");
        assertTrue(fragment(other) instanceof OtherFileDetailFragment);
        assertEquals("archive.zip", other.getTitle().toString());
        // A zip file has no preview, so the screen shows only the title and the file-type icon.
        assertTrue(other.findViewById(R.id.file_type_iv).isShown());
    }

    @Test
    public void aPictureInAFolderOpensAsItselfAmongItsNeighbours() throws Exception {
        String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";
        // Both pictures are seeded with the same PNG bytes inside a trip folder of library 5.
        server.seed("{\"libraries\": [{\"org_id\": 5, \"mount_id\": 5, \"ent\": 1, \"name\": \"Pictures\", \"owner\": 1,"
                + " \"members\": [{\"member\": 1, \"role_id\": 1}], \"files\": [{\"path\": \"trip/\"},"
                + " {\"path\": \"trip/a.png\", \"content_base64\": \"" + png + "\"}, {\"path\": \"trip/b.png\", \"content_base64\": \"" + png + "\"}]}]}");
        main = signIn("alice@example.com", "alice-password");
        FileListActivity list = openLibrary("Pictures");
        waitForNames(list, "trip");
        clickInRow(list, "trip", R.id.file_item_rl);
        waitForNames(list, "a.png", "b.png");
        PreviewActivity preview = tapFile(list, "b.png");
        GalleryViewPager pager = (GalleryViewPager) preview.findViewById(R.id.viewer);
        // The pager holds both pictures of the folder and opens on index 1, which is b.png in the
        // order a.png, b.png.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        // An owner may download, so More ► Save to album copies the server's bytes to the camera folder.
        click(preview, R.id.file_detail_more_ll);
        chooseInSheet(R.id.action_file_detail_save_album);
        // The copy in the camera folder is compared with the server's bytes for trip/b.png in
        // library 5.
        waitForCopyOf(5, "trip/b.png", new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/b.png"));
        waitUntil("success toast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getString(R.string.toast_add_cellphone_photo_success).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void aPreviewedDocumentIsSentFromTheFileItself() throws Exception {
        FileListActivity list = openPreviewLibrary();
        final PreviewActivity pdf = tapFile(list, "report.pdf");
        waitUntil("document shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                MuPDFReaderView reader = find(pdf.findViewById(R.id.preview_convert_content_ll), MuPDFReaderView.class);
                return reader != null && reader.getAdapter().getCount() == 2;
            }
        });
        click(pdf, R.id.file_detail_more_ll);
        chooseInSheet(R.id.action_file_detail_send);
        // The chooser carries the real send intent in EXTRA_INTENT, and that intent's data is the
        // URI of the shared file.
        Uri sent = ((Intent) handedToAnotherApp().getParcelableExtra(Intent.EXTRA_INTENT)).getData();
        assertEquals("content", sent.getScheme());
        // The bytes read through the content resolver must equal the server blob named by the
        // node's current filehash.
        assertArrayEquals(server.getState().blob(server.getState().node(3, "report.pdf").filehash),
                readAll(app.getContentResolver().openInputStream(sent)));
    }

    @Test
    public void editsATextFileAndUploadsTheNewVersion() throws Exception {
        FileListActivity list = openPreviewLibrary();
        final PreviewActivity preview = openFullPreview(tapFile(list, "plan.txt"));
        waitUntil("text loaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView view = (TextView) preview.findViewById(R.id.note_plain_text_tv);
                return view != null && view.isShown() && menu(preview).findItem(R.id.menu_btn_edit).isVisible();
            }
        });
        // The version count is taken before editing, so the check after saving can require exactly
        // one more.
        int versions = server.getState().node(3, "plan.txt").versions.size();

        selectMenu(preview, R.id.menu_btn_edit);
        type(preview, R.id.md_editor_et, "Plan for next week\n");
        selectMenu(preview, R.id.menu_btn_save);
        // Returning to the list before waiting means the upload has to finish after the preview
        // has been left.
        open(FileListActivity.class);

        final State state = server.getState();
        waitUntil("new version on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                State.Node node = state.node(3, "plan.txt");
                return new String(state.blob(node.filehash), "UTF-8").equals("Plan for next week\n");
            }
        });
        assertEquals(versions + 1, state.node(3, "plan.txt").versions.size());
    }

    @Test
    public void editsANoteUnderALock() throws Exception {
        FileListActivity list = openPreviewLibrary();
        final PreviewActivity preview = tapFile(list, "note.gknote");
        assertTrue(fragment(preview) instanceof NotePreviewFragment);
        final State state = server.getState();
        final WebView[] editor = new WebView[1];
        waitUntil("editor with the note locked", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                editor[0] = find(preview.findViewById(R.id.preview_convert_content_ll), WebView.class);
                // The editor counts as ready once it has loaded the bundled editor page and the
                // server shows the note as locked.
                return editor[0] != null && "file:///android_asset/ueditor/index.html".equals(shadowOf(editor[0]).getLastLoadedUrl())
                        && state.node(3, "note.gknote").lock == 1;
            }
        });
        int versions = state.node(3, "note.gknote").versions.size();

        // The editor page reports that it is ready, gets the note, and hands back the edited text on save.
        page(editor[0]).postMessage("ready");
        shadowOf(Looper.getMainLooper()).idle();
        // The note reaches the page as a JavaScript string literal, with the slash of the closing
        // tag escaped as <\/p>.
        assertEquals("setContent(\"<p>Old note<\\/p>\");", shadowOf(editor[0]).getLastEvaluatedJavascript());
        selectMenu(preview, R.id.menu_btn_save);
        // Saving asks the page for its content through getContent(), and the message posted next
        // is taken as the new note.
        assertEquals("javascript:getContent()", shadowOf(editor[0]).getLastLoadedUrl());
        page(editor[0]).postMessage("<p>New note</p>");
        open(FileListActivity.class);

        // A successful save adds one version and releases the lock.
        waitUntil("new version on the server, unlocked", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                State.Node node = state.node(3, "note.gknote");
                return node.versions.size() == versions + 1 && node.lock == 0;
            }
        });
        // A saved note is stored as a zip whose first entry, index.html, holds exactly the HTML
        // the page posted.
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(state.blob(state.node(3, "note.gknote").filehash)));
        assertEquals("index.html", zip.getNextEntry().getName());
        assertEquals("<p>New note</p>", new String(readAll(zip), "UTF-8"));
    }

    @Test
    public void aNoteWithQuotesAndLineBreaksReachesTheEditorAsOneString() throws Exception {
        // The note's index.html: <p>Bob's "final" plan</p>, a line break, <p>Done</p>.
        server.seed("{\"libraries\": [{\"org_id\": 6, \"mount_id\": 6, \"ent\": 1, \"name\": \"Notes\", \"owner\": 1,"
                + " \"members\": [{\"member\": 1, \"role_id\": 1}], \"files\": [{\"path\": \"plan.gknote\", \"content_base64\":"
                + " \"UEsDBBQAAAAAAAAAIVh2NCZGJQAAACUAAAAKAAAAaW5kZXguaHRtbDxwPkJvYidzICJmaW5hbCIgcGxhbjwvcD4KPHA+RG9uZTwvcD5QSwECFAMUAAAAAAAAACFYdjQmRiUAAAAlAAAACgAAAAAAAAAAAAAAgAEAAAAAaW5kZXguaHRtbFBLBQYAAAAAAQABADgAAABNAAAAAAA=\"}]}]}");
        main = signIn("alice@example.com", "alice-password");
        FileListActivity list = openLibrary("Notes");
        waitForNames(list, "plan.gknote");
        final PreviewActivity preview = tapFile(list, "plan.gknote");
        final WebView[] editor = new WebView[1];
        waitUntil("editor", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                editor[0] = find(preview.findViewById(R.id.preview_convert_content_ll), WebView.class);
                return editor[0] != null && "file:///android_asset/ueditor/index.html".equals(shadowOf(editor[0]).getLastLoadedUrl());
            }
        });
        page(editor[0]).postMessage("ready");
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(editor[0]).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("setContent(") && script.endsWith(");"));
        // The script is stripped of "setContent(" and the closing ");" and the rest is parsed as
        // one JSON value.
        JSONTokener argument = new JSONTokener(script.substring("setContent(".length(), script.length() - 2));
        assertEquals("<p>Bob's \"final\" plan</p>\n<p>Done</p>", argument.nextValue());
        // Exactly one string value and nothing after it shows that the quotes and the line break
        // were escaped without breaking the call.
        assertFalse(argument.more());
    }

    @Test
    public void playsAVideoFromItsStreamUrl() throws Exception {
        FileListActivity list = openPreviewLibrary();
        final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // The create listener records the shadow of whichever player the preview creates.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) {
                player[0] = shadow;
            }
        });
        final PreviewActivity preview = tapFile(list, "clip.mp4");
        assertTrue(fragment(preview) instanceof VideoPreviewFragment);
        // The player takes the stream once the surface is up and plays on the play button.
        showSurface(preview);
        // The URLs are fetched for mount 3 and the clip's filehash, and the player's data source
        // must be the first of them.
        String[] urls = CloudApi.getInstance().fetchDownloadUrls(3, server.getState().node(3, "clip.mp4").filehash);
        assertEquals(DataSource.toDataSource(preview, Uri.parse(urls[0])), player[0].getDataSource());
        click(preview, R.id.video_preview_detail_play_tv);
        waitUntil("playing", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Clicking play is expected to move the player to STARTED.
                return player[0].getState() == ShadowMediaPlayer.State.STARTED;
            }
        });
    }

    @Test
    public void uploadsTheChangeMadeInAnotherApp() throws Exception {
        FileListActivity list = openPreviewLibrary();
        PreviewActivity preview = tapFile(list, "archive.zip");
        click(preview, R.id.file_detail_more_ll);
        chooseInSheet(R.id.action_file_detail_open_in_other_app);
        // Opening in another app goes through a chooser whose inner intent carries the zip MIME
        // type.
        Intent view = handedToAnotherApp().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", view.getType());

        // The other app changes the file; then the app comes back to the foreground.
        File file = new File(view.getData().getPath());
        FileOutputStream out = new FileOutputStream(file);
        out.write("changed elsewhere".getBytes("UTF-8"));
        out.close();
        file.setLastModified(file.lastModified() + 60000);
        int versions = server.getState().node(3, "archive.zip").versions.size();
        // The app spends 5000 ms in the background and then resumes, which is expected to bring up
        // FileModifyActivity for the changed file.
        sendToBackground(5000);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(preview);

        FileModifyActivity modify = open(FileModifyActivity.class);
        assertEquals("archive.zip", ((TextView) modify.findViewById(R.id.file_moidfy_name)).getText().toString());
        // Uploading from the modify screen stores the new bytes on the server as exactly one more
        // version.
        click(modify, R.id.file_modify_upload_ll);
        final State state = server.getState();
        waitUntil("new version on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                State.Node node = state.node(3, "archive.zip");
                return new String(state.blob(node.filehash), "UTF-8").equals("changed elsewhere");
            }
        });
        assertEquals(versions + 1, state.node(3, "archive.zip").versions.size());
    }

    @Test
    public void aNewSurfaceLetsTheOldPlayerGo() throws Exception {
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Every player the preview creates is recorded, so that a second surface can be seen to
        // create a second player.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(shadow));
        TextureView texture = showSurface(tapFile(openPreviewLibrary(), "clip.mp4"));
        // The view is drawn again after its surface went away, so a new surface comes up.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        assertEquals(2, players.size());
        // The first player has reached END, so it is released rather than left running beside the
        // new one.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void leavingAVideoPreviewAtOnceDoesNotCrash() throws Exception {
        PreviewActivity preview = openFullPreview(tapFile(openPreviewLibrary(), "clip.mp4"));
        // Back before the first load, due 300 ms after opening, has begun; when it is due the preview is gone.
        preview.onBackPressed();
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(preview);
        // Idling 300 ms runs the delayed first load after the preview has been destroyed; the test
        // passes if nothing throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    @Config(qualifiers = "land")
    public void tapsOnAVideoInLandscapeHideThenShowTheBars() throws Exception {
        PreviewActivity preview = openFullPreview(tapFile(openPreviewLibrary(), "clip.mp4"));
        // The window reports its landscape configuration to the screen, which is not rebuilt.
        preview.onConfigurationChanged(new Configuration(preview.getResources().getConfiguration()));
        TextureView texture = showSurface(preview);
        shadowOf(Looper.getMainLooper()).idle();
        View decor = preview.getWindow().getDecorView();

        // A tap reaches the video as its down event; the view takes no more of it.
        texture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The first tap sets the fullscreen flag on the decor view, hiding the bars.
        assertTrue("hidden", (decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        texture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The second tap clears the fullscreen flag again.
        assertEquals("shown", 0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /** Waits for the video's stream address, then brings up the surface the player draws on, as drawing the view does. */
    private TextureView showSurface(PreviewActivity preview) throws Exception {
        // Every data source is reported with a 1000 ms duration and no preparation delay, so the
        // player can prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        final TextureView texture = (TextureView) preview.findViewById(R.id.video_preview_content_texture_view);
        waitUntil("stream address", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The surface listener is installed only after the stream address arrives, so the
                // test waits for it along with visibility.
                return texture.isShown() && texture.getSurfaceTextureListener() != null;
            }
        });
        // Calling the listener directly does what drawing the view would do: it hands the player a
        // 320 by 240 surface.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        return texture;
    }

    /** Waits for the chooser the app starts to hand a file to another app. */
    private Intent handedToAnotherApp() throws Exception {
        final Intent[] chooser = new Intent[1];
        waitUntil("file handed to another app", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity takes intents one at a time, so any start that is not a
                // chooser is skipped while the test polls.
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null && Intent.ACTION_CHOOSER.equals(next.getAction())) {
                    chooser[0] = next;
                }
                return chooser[0] != null;
            }
        });
        return chooser[0];
    }

    @Test
    public void sheetsReachTheirScreens() throws Exception {
        FileListActivity list = openPreviewLibrary();
        PreviewActivity preview = tapFile(list, "plan.txt");

        click(preview, R.id.file_detail_share_ll);
        chooseInSheet(R.id.action_link);
        Intent link = waitForStart(LinkSettingActivity.class);
        // The link sheet starts LinkSettingActivity with shareAction 1 and the previewed file.
        assertEquals(1, link.getIntExtra("shareAction", 0));
        assertEquals("plan.txt", ((FileData3) link.getParcelableExtra("filedata")).getFilename());

        click(preview, R.id.file_detail_share_ll);
        chooseInSheet(R.id.action_colleagues);
        // The colleagues sheet starts MemberSelectActivity with check_mode 3.
        assertEquals(3, waitForStart(MemberSelectActivity.class).getIntExtra("check_mode", 0));

        click(preview, R.id.file_detail_remark_ll);
        // The remark button starts FileRemarkActivity with the same file data.
        Intent remark = waitForStart(FileRemarkActivity.class);
        assertEquals("plan.txt", ((FileData3) remark.getParcelableExtra("filedata")).getFilename());
    }

}
