package com.velvovik.cloud.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ContentResolver;
import android.content.pm.ProviderInfo;
import android.database.ContentObserver;
import android.database.Cursor;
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

/** The system document picker browsing the app's enterprises, libraries and files (J47). */
public class DocumentsProviderTest extends ServerTestBase {

    private static final String AUTHORITY = "com.velvovik.yunku3.custom.documents";

    private ContentResolver resolver;

    @Before
    public void seedALibraryWithFilesAtItsRoot() {
        server.seed("{\"libraries\": [{\"org_id\": 7, \"mount_id\": 7, \"ent\": 1, \"name\": \"Design Library\","
                + " \"owner\": 1, \"members\": [{\"member\": 1, \"role_id\": 1}],"
                + " \"files\": [{\"path\": \"brief.txt\", \"content\": \"Design brief: blue and calm.\\n\"}]}]}");
        // As the manifest declares it; the system picker holds MANAGE_DOCUMENTS.
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(SAFDocumentsProvider.class).create(info);
        resolver = app.getContentResolver();
    }

    /** Document id to display name of the rows the picker gets for a folder. */
    private Map<String, String> children(String parent) {
        Cursor cursor = resolver.query(DocumentsContract.buildChildDocumentsUri(AUTHORITY, parent), null, (Bundle) null, null);
        Map<String, String> rows = new HashMap<String, String>();
        if (cursor == null) {
            return rows;
        }
        while (cursor.moveToNext()) {
            rows.put(cursor.getString(cursor.getColumnIndex(Document.COLUMN_DOCUMENT_ID)),
                    cursor.getString(cursor.getColumnIndex(Document.COLUMN_DISPLAY_NAME)));
        }
        cursor.close();
        return rows;
    }

    private static String idOf(Map<String, String> rows, String name) {
        for (Map.Entry<String, String> row : rows.entrySet()) {
            if (name.equals(row.getValue())) {
                return row.getKey();
            }
        }
        return null;
    }

    @Test
    public void pickerListsALibrarysFilesAndReadsOne() throws Exception {
        signIn("alice@example.com", "alice-password");

        Cursor roots = resolver.query(DocumentsContract.buildRootsUri(AUTHORITY), null, (Bundle) null, null);
        assertTrue(roots.moveToFirst());
        String rootDocument = roots.getString(roots.getColumnIndex(Root.COLUMN_DOCUMENT_ID));
        Cursor top = resolver.query(DocumentsContract.buildDocumentUri(AUTHORITY, rootDocument), null, (Bundle) null, null);
        assertTrue(top.moveToFirst());
        String enterprises = top.getString(top.getColumnIndex(Document.COLUMN_DOCUMENT_ID));

        String ent = idOf(children(enterprises), "Example Corp");
        assertEquals("1", ent);
        assertTrue(children(ent).containsKey("7"));

        // The first listing starts a load and is told when it is done, as the picker is.
        final boolean[] changed = new boolean[1];
        resolver.registerContentObserver(DocumentsContract.buildDocumentUri("refresh_list", "7"), false,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        changed[0] = true;
                    }
                });
        children("7");
        waitUntil("files of the library loaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return changed[0];
            }
        });
        Map<String, String>[] files = new Map[]{children("7")};
        assertTrue(files[0].toString(), files[0].containsValue("brief.txt"));
        String brief = idOf(files[0], "brief.txt");
        assertNotNull(brief);

        ParcelFileDescriptor fd = resolver.openFileDescriptor(DocumentsContract.buildDocumentUri(AUTHORITY, brief), "r");
        assertNotNull(fd);
        FileInputStream in = new FileInputStream(fd.getFileDescriptor());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        assertEquals("Design brief: blue and calm.\n", bytes.toString("UTF-8"));
    }
}
