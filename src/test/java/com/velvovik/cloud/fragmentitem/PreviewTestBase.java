/*
 * Base for preview tests: it seeds a library with one file of each kind the previews tell apart,
 * opens that library as a signed-in user and taps a file to start its preview screen. From there
 * it waits for a note's detail download before going to the full preview, drives the options menu,
 * finds the detail fragment and its views, and reaches a WebView's JavaScript bridge. It also
 * copies streams into byte arrays so tests can compare file contents.
 */
package com.velvovik.cloud.fragmentitem;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.FileListActivity;
import com.velvovik.cloud.activitys.PreviewActivity;
import com.velvovik.library.web.JsBridge;

import java.io.ByteArrayOutputStream;


/** Opens files of a seeded library in their previews and drives the preview screens. */
public abstract class PreviewTestBase extends LibraryTestBase {

    /** A library holding one file of each kind the previews tell apart. */
    protected static final String SEED = "{\"libraries\": [{\"org_id\": 3, \"mount_id\": 3, \"ent\": 1, \"name\": \"Preview Library\","
            + " \"owner\": 1, \"capacity\": 1073741824, \"members\": [{\"member\": 1, \"role_id\": 1}], \"files\": ["
            + "{\"path\": \"plan.txt\", \"content\": \"Plan for the week\\n\"},"
            + "{\"path\": \"readme.md\", \"content\": \"# Read me\\n\\nSome text\\n\"},"
            + "{\"path\": \"logo.png\", \"content_base64\": \"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==\"},"
            + "{\"path\": \"report.pdf\", \"content_base64\": \"JVBERi0xLjQKMSAwIG9iaiA8PCAvVHlwZSAvQ2F0YWxvZyAvUGFnZXMgMiAwIFIgPj4gZW5kb2JqCjIgMCBvYmogPDwgL1R5cGUgL1BhZ2VzIC9LaWRzIFszIDAgUiA0IDAgUl0gL0NvdW50IDIgL01lZGlhQm94IFswIDAgMjAwIDMwMF0gPj4gZW5kb2JqCjMgMCBvYmogPDwgL1R5cGUgL1BhZ2UgL1BhcmVudCAyIDAgUiA+PiBlbmRvYmoKNCAwIG9iaiA8PCAvVHlwZSAvUGFnZSAvUGFyZW50IDIgMCBSID4+IGVuZG9iagp0cmFpbGVyIDw8IC9Sb290IDEgMCBSID4+CiUlRU9GCg==\"},"
            + "{\"path\": \"note.gknote\", \"content_base64\": \"UEsDBBQAAAAAAKlMj10pSPkVDwAAAA8AAAAKAAAAaW5kZXguaHRtbDxwPk9sZCBub3RlPC9wPlBLAQIUAxQAAAAAAKlMj10pSPkVDwAAAA8AAAAKAAAAAAAAAAAAAACAAQAAAABpbmRleC5odG1sUEsFBgAAAAABAAEAOAAAADcAAAAAAA==\"},"
            + "{\"path\": \"clip.mp4\", \"content\": \"not really a video\"},"
            + "{\"path\": \"archive.zip\", \"content_base64\": \"UEsFBgAAAAAAAAAAAAAAAAAAAAAAAA==\"}]}]}";

    protected static JsBridge page(WebView web) {
        // Robolectric's shadow keeps the objects that were added with addJavascriptInterface, so
        // the bridge that the page calls is looked up by the same name it was registered under.
        return (JsBridge) shadowOf(web).getJavascriptInterface(JsBridge.NAME);
    }

    protected static byte[] readAll(java.io.InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Copies in 4096-byte chunks and stops once read returns no bytes (-1 at the end of the
        // stream); only the n bytes filled each time are written, so a short last chunk adds no
        // padding.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Leaves the detail view for the full preview, as the bottom bar's preview button does. */
    protected PreviewActivity openFullPreview(final PreviewActivity preview) throws Exception {
        final Fragment detail = fragment(preview);
        if (detail instanceof NotePreviewFragment2) {
            // The detail view's own download finishes first, as a person waits for the text.
            final java.lang.reflect.Field localPath = NotePreviewFragment2.class.getDeclaredField("localPath");
            localPath.setAccessible(true);
            waitUntil("detail download", new java.util.concurrent.Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return localPath.get(detail) != null;
                }
            });
        }
        // The button is tapped only after the wait, so a note's full preview never starts before
        // its local copy exists.
        click(preview, R.id.file_detail_preview_ll);
        return preview;
    }

    protected Menu menu(PreviewActivity preview) {
        return shadowOf(preview).getOptionsMenu();
    }

    protected void selectMenu(PreviewActivity preview, int id) {
        // findItem returns null for an id the menu lacks, and the isVisible assertion then fails
        // with a NullPointerException; a hidden item fails the assertion itself.
        MenuItem item = menu(preview).findItem(id);
        assertTrue(item.isVisible());
        preview.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        // Idling the main looper runs the work the menu handler posted, so callers see its effects
        // right after this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected FileListActivity openPreviewLibrary() throws Exception {
        // The seed goes in before sign-in, so the library already exists when the library list
        // loads.
        server.seed(SEED);
        main = signIn("alice@example.com", "alice-password");
        FileListActivity list = openLibrary("Preview Library");
        // Returns only once all seven seeded names are listed, so a following tapFile finds its
        // row.
        waitForNames(list, "archive.zip", "clip.mp4", "logo.png", "note.gknote", "plan.txt", "readme.md", "report.pdf");
        return list;
    }

    protected PreviewActivity tapFile(FileListActivity list, String name) throws Exception {
        clickInRow(list, name, R.id.file_item_rl);
        return open(PreviewActivity.class);
    }

    protected Fragment fragment(PreviewActivity preview) {
        // Null when no fragment is in the detail container yet.
        return preview.getSupportFragmentManager().findFragmentById(R.id.file_detail_fragment_container);
    }

    protected static <T> T find(View view, Class<T> cls) {
        // The isInstance predicate only matches views of cls, so the cast cannot fail; when no
        // view matches, the null result casts to null.
        return cls.cast(findView(view, cls::isInstance));
    }
}
