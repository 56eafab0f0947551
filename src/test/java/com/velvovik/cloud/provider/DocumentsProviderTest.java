/*
 * Drives the app's SAFDocumentsProvider through a ContentResolver the way the system document
 * picker does, against the server seeded with an extra library. The provider is created by hand
 * from a ProviderInfo. The roots lead to a root document whose row names the folder of
 * enterprises; an enterprise's children are its libraries, and a library's children its files. A
 * first listing of a library starts a load, so listed waits for the change notification and lists
 * again; files are read through descriptors the provider opens.
 */
package com.velvovik.cloud.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ContentResolver;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;

import com.velvovik.cloud.ServerTestBase;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.State;

/** The system document picker browsing the app's enterprises, libraries and files. */
public class DocumentsProviderTest extends ServerTestBase {

    /**
     * The authority the provider is created with below; every document Uri in these tests is built
     * with it.
     */
    private static final String AUTHORITY = "com.velvovik.yunku3.custom.documents";

    private ContentResolver resolver;

    @Before
    public void seedALibraryAndStartTheProvider() {
        // Adds library 7 with two files at its top, a folder Drafts and one file in it; member 1
        // is its owner and member.
        server.seed("{\"libraries\": [{\"org_id\": 7, \"mount_id\": 7, \"ent\": 1, \"name\": \"Design Library\","
                + " \"owner\": 1, \"members\": [{\"member\": 1, \"role_id\": 1}],"
                + " \"files\": [{\"path\": \"brief.txt\", \"content\": \"Design brief: blue and calm.\\n\"},"
                + " {\"path\": \"mood.png\", \"content\": \"a picture\"}, {\"path\": \"Drafts/\"},"
                + " {\"path\": \"Drafts/sketch.txt\", \"content\": \"First sketch.\\n\"}]}]}");
        // As the manifest declares it; the system picker holds MANAGE_DOCUMENTS.
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        // create(info) attaches the provider with this info, so resolver calls for AUTHORITY reach
        // it.
        Robolectric.buildContentProvider(SAFDocumentsProvider.class).create(info);
        resolver = app.getContentResolver();
    }

    /** Document id to display name of the rows the picker gets for a folder. */
    private Map<String, String> children(String parent) {
        // A null cursor gives an empty map, so callers see no rows instead of failing here.
        Cursor cursor = resolver.query(DocumentsContract.buildChildDocumentsUri(AUTHORITY, parent), null, (Bundle) null, null);
        Map<String, String> rows = new HashMap<String, String>();
        if (cursor == null) {
            return rows;
        }
        while (cursor.moveToNext()) {
            // Keyed by document id; the display name is the value idOf searches.
            rows.put(cursor.getString(cursor.getColumnIndex(Document.COLUMN_DOCUMENT_ID)),
                    cursor.getString(cursor.getColumnIndex(Document.COLUMN_DISPLAY_NAME)));
        }
        cursor.close();
        return rows;
    }

    private static String idOf(Map<String, String> rows, String name) {
        for (Map.Entry<String, String> row : rows.entrySet()) {
            // Iteration follows HashMap order, so with two rows of the same name either id may
            // come back.
            if (name.equals(row.getValue())) {
                return row.getKey();
            }
        }
        return null;
    }

    /** Walks the picker from the app's root to the enterprise's rows of libraries. */
    private Cursor libraries() {
        Cursor roots = resolver.query(DocumentsContract.buildRootsUri(AUTHORITY), null, (Bundle) null, null);
        assertTrue(roots.moveToFirst());
        String rootDocument = roots.getString(roots.getColumnIndex(Root.COLUMN_DOCUMENT_ID));
        // The root document's own row; its id names the folder of enterprises.
        Cursor top = resolver.query(DocumentsContract.buildDocumentUri(AUTHORITY, rootDocument), null, (Bundle) null, null);
        assertTrue(top.moveToFirst());
        String enterprises = top.getString(top.getColumnIndex(Document.COLUMN_DOCUMENT_ID));
        String ent = idOf(children(enterprises), "Example Corp");
        assertEquals("-1", ent);
        return resolver.query(DocumentsContract.buildChildDocumentsUri(AUTHORITY, ent), null, (Bundle) null, null);
    }

    /** Lists a folder as the picker does: the first listing starts a load and is told when it is done. */
    private Map<String, String> listed(String parent) throws Exception {
        // A one-element array, so the anonymous observer can set a flag that this method reads.
        final boolean[] changed = new boolean[1];
        ContentObserver observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        };
        // Finished loads are announced on a Uri with authority refresh_list and the folder's id as
        // document id, not on AUTHORITY.
        resolver.registerContentObserver(DocumentsContract.buildDocumentUri("refresh_list", parent), false, observer);
        // This first listing may be empty or stale; it only starts the load.
        children(parent);
        waitUntil("files of " + parent + " loaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return changed[0];
            }
        });
        resolver.unregisterContentObserver(observer);
        // Listed again after the notification, so the rows include what the load brought.
        return children(parent);
    }

    private String read(String document) throws Exception {
        ParcelFileDescriptor fd = resolver.openFileDescriptor(DocumentsContract.buildDocumentUri(AUTHORITY, document), "r");
        assertNotNull(fd);
        FileInputStream in = new FileInputStream(fd.getFileDescriptor());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        // read returns -1 at the end of the stream; a read of 0 would also stop the loop.
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        // Decoded as UTF-8, the encoding of the seeded texts.
        return bytes.toString("UTF-8");
    }

    @Test
    public void pickerListsALibrarysFilesAndReadsOne() throws Exception {
        signIn("alice@example.com", "alice-password");

        Cursor libraries = libraries();
        do {
            assertTrue(libraries.moveToNext());
        } while (!"7".equals(libraries.getString(libraries.getColumnIndex(Document.COLUMN_DOCUMENT_ID))));
        assertEquals("Design Library", libraries.getString(libraries.getColumnIndex(Document.COLUMN_DISPLAY_NAME)));
        assertEquals(Document.MIME_TYPE_DIR, libraries.getString(libraries.getColumnIndex(Document.COLUMN_MIME_TYPE)));
        // The picker reads the flags as a number.
        libraries.getInt(libraries.getColumnIndex(Document.COLUMN_FLAGS));

        Map<String, String> files = listed("7");
        assertTrue(files.toString(), files.containsValue("brief.txt"));
        assertEquals("Design brief: blue and calm.\n", read(idOf(files, "brief.txt")));

        Bundle size = new Bundle();
        size.putParcelable(ContentResolver.EXTRA_SIZE, new Point(96, 96));
        AssetFileDescriptor thumbnail = resolver.openTypedAssetFileDescriptor(
                DocumentsContract.buildDocumentUri(AUTHORITY, idOf(files, "mood.png")), "image/*", size, null);
        assertNotNull(thumbnail);
        FileInputStream in = thumbnail.createInputStream();
        byte[] head = new byte[4];
        assertEquals(4, in.read(head));
        in.close();
        // ISO-8859-1 maps each byte to one char, so the four bytes compare with the PNG signature.
        assertEquals("\u0089PNG", new String(head, "ISO-8859-1"));
    }

    @Test
    public void libraryWithTheEnterprisesIdListsItsFiles() throws Exception {
        signIn("alice@example.com", "alice-password");
        // The walk from the root runs first, as in the picker, before any library is listed.
        libraries().close();
        // Id 1 is also the enterprise's id; listed as a folder it must give the library's folders
        // Documents and Reports, and no row named Team Library.
        Map<String, String> files = listed("1");
        assertTrue(files.toString(), files.containsValue("Documents") && files.containsValue("Reports"));
        assertFalse(files.toString(), files.containsValue("Team Library"));
    }

    @Test
    public void pickerOpensAFolderAndReadsAFileInIt() throws Exception {
        signIn("alice@example.com", "alice-password");
        libraries().close();
        String drafts = idOf(listed("7"), "Drafts");
        assertNotNull(drafts);

        Map<String, String> files = listed(drafts);
        // Drafts holds only sketch.txt, so exactly one row.
        assertEquals(files.toString(), 1, files.size());
        assertEquals("First sketch.\n", read(idOf(files, "sketch.txt")));
    }

    @Test
    public void pickerListsAFileWithoutAnExtensionAsAFileAndReadsIt() throws Exception {
        // Library 8 holds one file whose name has no extension.
        server.seed("{\"libraries\": [{\"org_id\": 8, \"mount_id\": 8, \"ent\": 1, \"name\": \"Notes Library\","
                + " \"owner\": 1, \"members\": [{\"member\": 1, \"role_id\": 1}],"
                + " \"files\": [{\"path\": \"README\", \"content\": \"Read me first.\\n\"}]}]}");
        signIn("alice@example.com", "alice-password");
        libraries().close();
        String readme = idOf(listed("8"), "README");
        assertNotNull(readme);

        Cursor rows = resolver.query(DocumentsContract.buildChildDocumentsUri(AUTHORITY, "8"), null, (Bundle) null, null);
        assertTrue(rows.moveToFirst());
        // The only row of library 8 is README, and its MIME type must not mark it as a folder.
        assertEquals(readme, rows.getString(rows.getColumnIndex(Document.COLUMN_DOCUMENT_ID)));
        assertFalse(Document.MIME_TYPE_DIR.equals(rows.getString(rows.getColumnIndex(Document.COLUMN_MIME_TYPE))));
        rows.close();
        assertEquals("Read me first.\n", read(readme));
    }

    @Test
    public void pickerFollowsAFileAddedOnTheServer() throws Exception {
        signIn("alice@example.com", "alice-password");
        libraries().close();
        assertTrue(listed("7").containsValue("brief.txt"));

        State state = server.getState();
        synchronized (state) {
            byte[] plan = "Plan: ship in May.\n".getBytes("UTF-8");
            // Committed straight into the server's state as member 2, so the app learns of it only
            // by loading the library again.
            state.commitFile(7, "plan.txt", state.putBlob(plan), plan.length, 2, "create", 0);
        }
        // Listed again, the library shows what it has while it loads, and the new file once it is told.
        Map<String, String> files = listed("7");
        assertTrue(files.toString(), files.containsValue("brief.txt") && files.containsValue("plan.txt"));
        assertEquals("Plan: ship in May.\n", read(idOf(files, "plan.txt")));
    }
}
