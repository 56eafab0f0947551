/*
 * Checks the rules that decide whether and how a file is previewed: the type lookup in
 * FileTypeUtils, size limits, text encodings, note locks, preview-only rights and download errors.
 * Most tests seed or adjust the server, sign in, open a library and tap a file through
 * PreviewTestBase helpers, then poll with waitUntil until the asynchronous load shows the expected
 * view. The size tests skip the list and start PreviewActivity directly through preview(), with an
 * intent built the way the file opener builds it. errorText reads the error view only while it is
 * shown, so a preview that is not refused compares as an empty string.
 */
package com.velvovik.cloud.fragmentitem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.account.FileTypeUtils;
import com.velvovik.cloud.activitys.FileListActivity;
import com.velvovik.cloud.activitys.PreviewActivity;
import com.velvovik.cloud.data.FileData3;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Resp;
import standin.State;

public class PreviewRulesTest extends PreviewTestBase {

    @Test
    public void fileTypesDecideThePreview() {
        // extensionMap is static and shared by every test, so it is saved here and restored in
        // finally, even if an assertion fails.
        HashMap<String, String[]> saved = FileTypeUtils.extensionMap;
        try {
            // Until the server's preview formats arrive, no type is known, not even pdf.
            FileTypeUtils.extensionMap = null;
            assertFalse(FileTypeUtils.isKnownType("report.pdf"));

            HashMap<String, String[]> formats = new HashMap<String, String[]>();
            formats.put("doc", new String[]{"pdf", "doc", "docx"});
            formats.put("xls", new String[]{"xls", "xlsx"});
            FileTypeUtils.extensionMap = formats;
            // The lookup ignores case: "PDF" falls under "doc" because that category's array lists
            // "pdf", and "XLSX" falls under "xls".
            assertEquals("doc", FileTypeUtils.getFileCategory("Report.PDF"));
            assertEquals("xls", FileTypeUtils.getFileCategory("sheet.XLSX"));
            // png and txt appear in no array of this map, so they are not known types.
            assertFalse(FileTypeUtils.isKnownType("logo.png"));
            assertFalse(FileTypeUtils.isKnownType("plan.txt"));
        } finally {
            FileTypeUtils.extensionMap = saved;
        }
        // The design, video, text and note checks below run with the saved map already restored.
        assertTrue(FileTypeUtils.isDesignFile("logo.png"));
        assertTrue(FileTypeUtils.isDesignFile("poster.PSD"));
        assertTrue(FileTypeUtils.isVideoFile("clip.mp4"));
        for (String name : new String[]{"plan.txt", "readme.md", "page.html", "note.gknote"}) {
            assertTrue(name, FileTypeUtils.isTextFile(name));
        }
        assertFalse(FileTypeUtils.isTextFile("archive.zip"));
        assertFalse(FileTypeUtils.isTextFile("noextension"));
        assertTrue(FileTypeUtils.isNoteFile("note.gknote"));
        assertFalse(FileTypeUtils.isNoteFile("plan.txt"));
        // A second argument of 1 makes any name a folder; with 0 the extension decides, and a name
        // with no extension gives "other".
        assertEquals("folder", FileTypeUtils.getFileType("archive.zip", 1));
        assertEquals("compress", FileTypeUtils.getFileType("archive.zip", 0));
        assertEquals("doc", FileTypeUtils.getFileType("letter.docx", 0));
        assertEquals("other", FileTypeUtils.getFileType("noextension", 0));
    }

    @Test
    public void previewsRefuseFilesAboveTheirSizeLimit() throws Exception {
        // Text previews stop above 10 MiB, documents above 100 MiB; the refusal offers no retry.
        PreviewActivity text = preview("big.txt", "txt", 10L * 1024 * 1024 + 1);
        assertEquals(text.getString(R.string.preview_file_too_large), errorText(text));
        assertFalse(text.findViewById(R.id.preview_retry_btn).isShown());

        PreviewActivity doc = preview("big.pdf", "doc", 10L * 1024 * 1024 + 1);
        // The same size as a document is below its limit, so the error text differs; errorText
        // returns "" whenever the error view is hidden.
        assertNotEquals(doc.getString(R.string.preview_file_too_large), errorText(doc));
        // 100 * 1024 * 1024 + 1 = 104857601 bytes, one byte above the document limit.
        PreviewActivity bigDoc = preview("huge.pdf", "doc", 100L * 1024 * 1024 + 1);
        assertEquals(bigDoc.getString(R.string.preview_file_too_large), errorText(bigDoc));
    }

    @Test
    public void encodingIsDetectedAndCanBeChanged() throws Exception {
        // The seeded file holds bytes that automatic detection has to read as GBK, as the checked
        // menu item below confirms.
        server.seed("{\"libraries\": [{\"org_id\": 4, \"mount_id\": 4, \"ent\": 1, \"name\": \"Encodings\", \"owner\": 1,"
                + " \"members\": [{\"member\": 1, \"role_id\": 1}], \"files\": [{\"path\": \"gbk.txt\", \"content_base64\": \"1tDOxMTayN0K\"}]}]}");
        main = signIn("alice@example.com", "alice-password");
        FileListActivity list = openLibrary("Encodings");
        waitForNames(list, "gbk.txt");
        final PreviewActivity preview = openFullPreview(tapFile(list, "gbk.txt"));
        // A one-element array lets the anonymous Callable hand the view it finds back to the test
        // body.
        final TextView[] text = new TextView[1];
        waitUntil("text shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                text[0] = (TextView) preview.findViewById(R.id.note_plain_text_tv);
                return text[0] != null && text[0].isShown() && text[0].getText().length() > 0;
            }
        });
        assertEquals("\u4e2d\u6587\u5185\u5bb9\n", text[0].getText().toString());
        assertTrue(menu(preview).findItem(R.id.menu_code_gbk).isChecked());

        // Forcing UTF-8 makes the same bytes decode to different text, and going back to automatic
        // detection restores the GBK reading.
        selectMenu(preview, R.id.menu_code_utf8);
        assertNotEquals("\u4e2d\u6587\u5185\u5bb9\n", text[0].getText().toString());
        selectMenu(preview, R.id.menu_code_auto);
        assertEquals("\u4e2d\u6587\u5185\u5bb9\n", text[0].getText().toString());
    }

    @Test
    public void aNoteLockedBySomeoneElseOpensReadOnly() throws Exception {
        server.seed(SEED);
        // The node is locked by member 2 before sign-in, so the signed-in user meets a lock that
        // someone else holds.
        State.Node node = server.getState().node(3, "note.gknote");
        node.lock = 1;
        node.lock_member = 2;
        main = signIn("alice@example.com", "alice-password");
        FileListActivity list = openLibrary("Preview Library");
        waitForNames(list, "archive.zip", "clip.mp4", "logo.png", "note.gknote", "plan.txt", "readme.md", "report.pdf");
        final PreviewActivity preview = tapFile(list, "note.gknote");
        // A read-only note is loaded as data with a base URL rather than as the editor page, so
        // the test waits for that load.
        waitUntil("note shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                WebView web = find(preview.findViewById(R.id.preview_convert_content_ll), WebView.class);
                return web != null && shadowOf(web).getLastLoadDataWithBaseURL() != null;
            }
        });
        WebView web = find(preview.findViewById(R.id.preview_convert_content_ll), WebView.class);
        assertEquals("<p>Old note</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        // Opening the note leaves the lock with member 2 and does not take it over.
        assertEquals(2, server.getState().node(3, "note.gknote").lock_member);
    }

    @Test
    public void closingAnEditedNoteWithoutSavingReleasesItsLock() throws Exception {
        FileListActivity list = openPreviewLibrary();
        final PreviewActivity preview = tapFile(list, "note.gknote");
        final State state = server.getState();
        // Opening the note locks it on the server and builds the editor WebView; the test waits
        // for both.
        waitUntil("note locked in the editor", () -> state.node(3, "note.gknote").lock == 1
                && find(preview.findViewById(R.id.preview_convert_content_ll), WebView.class) != null);
        WebView editor = find(preview.findViewById(R.id.preview_convert_content_ll), WebView.class);
        // Pressing home asks the page for its content, and the posted message answers with changed
        // HTML.
        shadowOf(preview).clickMenuItem(android.R.id.home);
        page(editor).postMessage("<p>Unsaved note</p>");
        // Idling delivers that answer, which raises the unsaved-changes dialog.
        shadowOf(Looper.getMainLooper()).idle();
        View discard = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(findText(discard, app.getString(R.string.tip_content_has_change)));
        // Choosing to discard finishes the preview and releases the lock without writing anything,
        // so the note keeps its single version.
        assertTrue(discard.findViewById(R.id.library_dialog_positive).performClick());
        waitUntil("note unlocked", () -> state.node(3, "note.gknote").lock == 0 && preview.isFinishing());
        assertEquals(1, state.node(3, "note.gknote").versions.size());
    }

    @Test
    public void aPictureSeenWithPreviewRightsOnlyIsNotSaved() throws Exception {
        // Member 2 is added with role 2, and an ACL grants that member only file_preview on
        // logo.png; both edits depend on SEED containing those exact substrings, since otherwise
        // replace changes nothing.
        server.seed(SEED.replace("{\"member\": 1, \"role_id\": 1}]", "{\"member\": 1, \"role_id\": 1}, {\"member\": 2, \"role_id\": 2}]")
                .replace("]}]}", "], \"acls\": [{\"path\": \"logo.png\", \"member\": 2, \"permissions\": [\"file_preview\"]}]}]}"));
        main = signIn("bob@example.com", "bob-password");
        FileListActivity list = openLibrary("Preview Library");
        waitForNames(list, "archive.zip", "clip.mp4", "logo.png", "note.gknote", "plan.txt", "readme.md", "report.pdf");
        PreviewActivity preview = tapFile(list, "logo.png");
        click(preview, R.id.file_detail_more_ll);
        chooseInSheet(R.id.action_file_detail_save_album);
        // Without download rights, Save to album only shows the no-right toast and writes no file
        // to the camera folder.
        assertEquals(app.getString(R.string.yk_no_right_to_operate), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/logo.png").exists());
    }

    @Test
    public void aDownloadAnsweredWithAnErrorShowsTheDownloadError() throws Exception {
        FileListActivity list = openPreviewLibrary();
        // Every request under /blob/ now gets error 50300, so fetching the text fails.
        server.addPrefix("/blob/", req -> Resp.error(50300, "Service unavailable"));
        PreviewActivity preview = tapFile(list, "plan.txt");
        final TextView error = (TextView) preview.findViewById(R.id.preview_detail_error_msg_tv);
        waitUntil("download error", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return error.isShown() && app.getString(R.string.tip_download_occur_error).equals(error.getText().toString());
            }
        });
        // On a failed download the preview shows the download error and never builds the text
        // view.
        assertNull(preview.findViewById(R.id.note_plain_text_tv));
    }

    /** Opens the preview as FileOpener does for a file of that name and size. */
    private PreviewActivity preview(String name, String type, long size) {
        // Only the name, path, size, mount 3 and the two hash fields are set; the size is the
        // value the limits are checked against.
        FileData3 file = new FileData3();
        file.setFileName(name);
        file.setFullPath(name);
        file.setFileSize(size);
        file.setMountId(3);
        // Both hashes are the literal "not-cached".
        file.setFileHash("not-cached");
        file.setUuidHash("not-cached");
        Intent intent = new Intent(app, PreviewActivity.class);
        intent.putExtra("filedata", file);
        // These extras are the keys PreviewActivity reads to choose its preview path.
        intent.putExtra("file_read", true);
        intent.putExtra("preview_type", 0);
        intent.putExtra("preview_file_type", type);
        intent.putExtra("file_detail", false);
        return launch(PreviewActivity.class, intent);
    }

    private static String errorText(PreviewActivity preview) {
        View error = preview.findViewById(R.id.preview_error_view);
        // Returning "" while the error view is hidden lets callers compare the result directly
        // with the too-large message.
        return error.isShown() ? ((TextView) preview.findViewById(R.id.preview_error_description_tv)).getText().toString() : "";
    }
}
