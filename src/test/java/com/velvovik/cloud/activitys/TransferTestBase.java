/*
 * Gives the transfer tests shared navigation and list-reading helpers on top of ServerTestBase.
 * openLibrary signs in, picks a library from the expandable tree and returns the FileListActivity.
 * The other helpers then find rows by filename in that activity's LibraryFileFragment list, click
 * views inside them and wait for conditions. Every click these helpers make is followed by idling
 * the main looper, so work it posted runs before the next step.
 */
package com.velvovik.cloud.activitys;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.ServerTestBase;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.data.MountInfo2;
import com.velvovik.cloud.fragmentitem.LibraryFileFragment;

import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowDialog;

import standin.State;

/** Signs in, opens a library and its folders as a person does, and reads the file list. */
public abstract class TransferTestBase extends ServerTestBase {

    /**
     * Set by openLibrary and by tests that call signIn directly.
     */
    protected MainViewActivity main;

    protected TransferTestBase() {
        super(true);
    }

    @org.junit.Before
    public void showLog() {
        // Sends Robolectric's captured Log output to standard output before every test.
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    protected FileListActivity openLibrary(final String name) throws Exception {
        main = signIn("alice@example.com", "alice-password");
        main.setCurrentPage(1, true);
        shadowOf(Looper.getMainLooper()).idle();
        final ExpandableListView tree = (ExpandableListView) main.findViewById(R.id.library_list_view);
        waitUntil("library " + name, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // childPosition returns null until the tree has an adapter and a child with that
                // org name, so this waits for both.
                return childPosition(tree, name) != null;
            }
        });
        int[] pos = childPosition(tree, name);
        // The group is expanded first so the child has a row in the flat list; the packed child
        // position is then turned into that flat index for the click.
        tree.expandGroup(pos[0]);
        shadowOf(Looper.getMainLooper()).idle();
        tree.performItemClick(null, tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(pos[0], pos[1])), 0);
        shadowOf(Looper.getMainLooper()).idle();
        FileListActivity list = open(FileListActivity.class);
        // A null name matches any FileData3 row, so this waits until the library shows its first
        // item.
        waitForItem(list, null);
        return list;
    }

    /** Taps a folder row; the list shows that folder. */
    protected void openFolder(final FileListActivity list, final String name) throws Exception {
        clickInRow(list, name, R.id.file_item_rl);
        waitUntil("folder " + name, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListAdapter adapter = listView(list).getAdapter();
                for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                    Object item = adapter.getItem(i);
                    String path = item instanceof FileData3 ? ((FileData3) item).getFullpath() : "";
                    // The path must start with name/ and go past it. For Documents,
                    // Documents/welcome.txt counts but Documents/ alone does not; non-FileData3
                    // rows give an empty path and never match.
                    if (path.startsWith(name + "/") && path.length() > name.length() + 1) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private int[] childPosition(ExpandableListView tree, String name) {
        ExpandableListAdapter adapter = tree.getExpandableListAdapter();
        if (adapter == null) {
            return null;
        }
        // The search runs group by group, so the first child with that org name wins.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                Object child = adapter.getChild(g, c);
                if (child instanceof MountInfo2 && name.equals(((MountInfo2) child).getOrgName())) {
                    return new int[]{g, c};
                }
            }
        }
        return null;
    }

    protected LibraryFileFragment fragment(FileListActivity list) {
        // The cast passes null through when no fragment sits in that container, which item checks
        // for.
        return (LibraryFileFragment) list.getSupportFragmentManager().findFragmentById(R.id.file_list_fragment_container);
    }

    protected ListView listView(FileListActivity list) {
        return (ListView) fragment(list).getView().findViewById(R.id.list);
    }

    /** The item of that name shown in the list, or null. */
    protected FileData3 item(FileListActivity list, String name) {
        LibraryFileFragment f = fragment(list);
        // Each guard returns null instead of throwing, so item can be polled while the fragment or
        // its adapter is still being set up.
        if (f == null || f.getView() == null || listView(list).getAdapter() == null) {
            return null;
        }
        ListAdapter adapter = listView(list).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // A null name takes the first FileData3 row.
            if (item instanceof FileData3 && (name == null || name.equals(((FileData3) item).getFilename()))) {
                return (FileData3) item;
            }
        }
        return null;
    }

    protected int position(FileListActivity list, String name) {
        ListAdapter adapter = listView(list).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof FileData3 && name.equals(((FileData3) item).getFilename())) {
                return i;
            }
        }
        // Unlike item, a missing row fails the test at once.
        throw new AssertionError("no item " + name);
    }

    protected void waitForItem(final FileListActivity list, final String name) throws Exception {
        waitUntil("item " + name, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return item(list, name) != null;
            }
        });
    }

    /** Waits until the file list shows the file with the size the server holds. */
    protected FileData3 waitForUploaded(final FileListActivity list, final int mount, final String path) throws Exception {
        // The name is what follows the last slash: Documents/big.bin gives big.bin, and a path
        // with no slash is used whole, since lastIndexOf gives -1.
        final String name = path.substring(path.lastIndexOf('/') + 1);
        waitUntil("uploaded " + path, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                State.Node node;
                synchronized (server.getState()) {
                    node = server.getState().node(mount, path);
                }
                FileData3 shown = item(list, name);
                // The row must match the server node in both size and hash, so a row shown before
                // the upload finished does not pass.
                return node != null && shown != null && shown.getFilesize() == node.filesize
                        && node.filehash.equals(shown.getFilehash());
            }
        });
        // Reads the row again after the wait; this is the object the caller's assertions see.
        return item(list, name);
    }

    /** Clicks the view of that id in the row showing the named item. */
    protected void clickInRow(FileListActivity list, String name, int id) {
        ListView view = listView(list);
        View row = view.getAdapter().getView(position(list, name), null, view);
        // The row is freshly built from the adapter with no convertView, and the assertion
        // requires the click to have reached a listener.
        assertTrue(row.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a file row; the app opens its preview. */
    protected PreviewActivity tapFile(FileListActivity list, String name) throws Exception {
        clickInRow(list, name, R.id.file_item_rl);
        return open(PreviewActivity.class);
    }

    /** Picks the row at that position in the list dialog now shown. */
    protected void chooseInDialog(int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        AbsListView items = findList(dialog.getWindow().getDecorView());
        // The same position is passed as both row and id.
        assertTrue(items.performItemClick(null, position, position));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
