/*
 * Test base that signs in through ServerTestBase and reaches a library's file list from the
 * Libraries tab, then reads and drives that list. libraryTab waits for the pager's second page,
 * and openLibrary clicks a library there and returns the FileListActivity it starts. The row
 * helpers (names, position, clickInRow) read that activity's LibraryFileFragment adapter.
 * chooseTarget and openCategory follow the list into child screens, and returnResult and
 * chooseTarget hand results back. Helpers that act idle the main looper afterwards, so callers see
 * the effects. A test must store its signed-in MainViewActivity in main before using the tab
 * helpers.
 */
package com.velvovik.cloud.fragmentitem;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velvovik.cloud.R;
import com.velvovik.cloud.ServerTestBase;
import com.velvovik.cloud.activitys.FileCollectActivity;
import com.velvovik.cloud.activitys.FileListActivity;
import com.velvovik.cloud.activitys.FolderActivity;
import com.velvovik.cloud.activitys.MainViewActivity;
import com.velvovik.cloud.adapter.CloudTreeAdapter;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.data.MountInfo2;
import com.velvovik.cloud.views.IphoneTreeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Signs in and opens a library from the Libraries tab; reads and drives the file list and its sheets. */
public abstract class LibraryTestBase extends ServerTestBase {

    /**
     * Assigned by each test from signIn. libraryTab, openLibrary and openCategory all read it, so
     * it must be set first.
     */
    protected MainViewActivity main;

    protected LibraryTestBase() {
        super(true);
    }

    @Before
    public void showLog() {
        // Sends Robolectric's log output to standard out for every test.
        ShadowLog.stream = System.out;
    }

    /**
     * The tag is the one FragmentPagerAdapter gives the page at position 1 of R.id.pager. The wait
     * needs the fragment, its view and the tree's adapter, because openLibrary reads all three.
     * The fragment is then looked up again, since the Callable cannot return it.
     */
    protected LibraryFragment libraryTab() throws Exception {
        waitUntil("libraries tab", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                LibraryFragment tab = (LibraryFragment) main.getSupportFragmentManager()
                        .findFragmentByTag("android:switcher:" + R.id.pager + ":1");
                return tab != null && tab.getView() != null
                        && ((IphoneTreeView) tab.getView().findViewById(R.id.library_list_view)).getExpandableListAdapter() != null;
            }
        });
        return (LibraryFragment) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
    }

    /** Taps the library of that name in the Libraries tab and opens the file list it starts. */
    protected FileListActivity openLibrary(String name) throws Exception {
        LibraryFragment tab = libraryTab();
        IphoneTreeView tree = (IphoneTreeView) tab.getView().findViewById(R.id.library_list_view);
        CloudTreeAdapter adapter = (CloudTreeAdapter) tree.getExpandableListAdapter();
        // Scans every child of every group and stops at the first MountInfo2 whose org name
        // matches, so with duplicate names the first one opens.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                Object child = adapter.getChild(g, c);
                if (child instanceof MountInfo2 && name.equals(((MountInfo2) child).getOrgName())) {
                    // Calls the tab's child click handler directly, with a new View and id 0,
                    // rather than clicking a row. open then takes the FileListActivity that click
                    // started.
                    tab.onChildClick(tree, new View(main), g, c, 0);
                    FileListActivity list = open(FileListActivity.class);
                    return list;
                }
            }
        }
        // Reached only when no child matches; the name goes into the failure.
        throw new AssertionError("no library " + name);
    }

    protected LibraryFileFragment fileFragment(FileListActivity activity) {
        return (LibraryFileFragment) activity.getSupportFragmentManager().findFragmentById(R.id.file_list_fragment_container);
    }

    protected ListView listView(FileListActivity activity) {
        // Dereferences the fragment and its view with no null check, so code that can run before
        // the fragment is attached must test fileFragment first.
        return (ListView) fileFragment(activity).getView().findViewById(R.id.list);
    }

    /** Waits until the file list shows exactly these names, in this order. */
    protected void waitForNames(final FileListActivity activity, String... expected) throws Exception {
        // List equality means the same names in the same order and nothing extra. For example,
        // expecting (Documents, Reports) fails while the list shows (Reports, Documents) or only
        // (Documents).
        final List<String> want = Arrays.asList(expected);
        try {
            waitUntil("list " + want, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    LibraryFileFragment f = fileFragment(activity);
                    // The fragment and its view are checked first because names goes through
                    // listView, which dereferences both.
                    return f != null && f.getView() != null && names(activity).equals(want);
                }
            });
        } catch (AssertionError e) {
            // Replaces waitUntil's failure with one stating what the list finally held, e.g. "list
            // shows [Documents], not [Documents, Reports]".
            throw new AssertionError("list shows " + names(activity) + ", not " + want);
        }
    }

    private String pickerNames(ListView items) {
        ArrayList<String> names = new ArrayList<String>();
        // A null adapter ends the loop at once and gives "[]". FileData3 rows contribute their
        // filename, other rows their string form.
        for (int i = 0; items.getAdapter() != null && i < items.getAdapter().getCount(); i++) {
            Object item = items.getAdapter().getItem(i);
            names.add(item instanceof FileData3 ? ((FileData3) item).getFilename() : String.valueOf(item));
        }
        return names.toString();
    }

    /** Names shown in the file list, in order. */
    protected ArrayList<String> names(FileListActivity activity) {
        ArrayList<String> names = new ArrayList<String>();
        ListAdapter adapter = listView(activity).getAdapter();
        // No adapter yet gives an empty list, which waitForNames treats as a mismatch rather than
        // an error.
        if (adapter == null) {
            return names;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof FileData3 && !((FileData3) item).isFolder()) {
                names.add(((FileData3) item).getFilename());
            }
        }
        return names;
    }

    protected int position(FileListActivity activity, String name) {
        ListAdapter adapter = listView(activity).getAdapter();
        // Returns the first row whose filename matches, or fails listing the current names. An
        // adapter must already be set.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof FileData3 && name.equals(((FileData3) item).getFilename())) {
                return i;
            }
        }
        throw new AssertionError("no item " + name + " in " + names(activity));
    }

    /** Clicks the view of that id in the row showing the named item. */
    protected void clickInRow(FileListActivity activity, String name, int id) {
        ListView list = listView(activity);
        // The row is built fresh by getView with no recycled view, so the click reaches the
        // listeners getView attaches, not the row on screen. performClick must return true,
        // meaning a listener took it. Idling the main looper then runs the work the click posted.
        View row = list.getAdapter().getView(position(activity, name), null, list);
        View target = row.findViewById(id);
        assertNotNull(target);
        assertTrue(target.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected boolean sheetHas(int itemId) {
        // findList searches the latest dialog's window for its list. Matches are by adapter item
        // id, so this finds a sheet entry only where the adapter reports the menu id as the item
        // id.
        AbsListView items = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItemId(i) == itemId) {
                return true;
            }
        }
        return false;
    }

    /** Opens the folder picker the list started, enters the named folders in turn and presses OK; the result goes back to the list. */
    protected void chooseTarget(FileListActivity list, String... path) throws Exception {
        // The intent the list started is kept so receiveResult can answer that same request.
        Intent request = waitForStart(FolderActivity.class);
        final FolderActivity folder = launch(FolderActivity.class, request);
        for (final String name : path) {
            // Entries starting with "library:" pick a library in the picker's pinned list, and
            // other entries pick a folder in its file list. For example, ("library:Team Library",
            // "Documents") enters the library and then its Documents folder.
            if (name.startsWith("library:")) {
                final ListView libraries = (ListView) folder.findViewById(R.id.pinned_list);
                final String library = name.substring("library:".length());
                waitUntil("library " + library + " in the picker", new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        // A result of -1 means not shown yet, so the wait goes on.
                        return libraryRow(libraries, library) >= 0;
                    }
                });
                // The row index is looked up again after the wait, and the click goes to a freshly
                // built row.
                assertTrue(libraries.getAdapter().getView(libraryRow(libraries, library), null, libraries).performClick());
                continue;
            }
            final ListView items = (ListView) folder.findViewById(R.id.list);
            try {
                waitUntil("folder " + name + " in the picker", new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return folderRow(items, name) >= 0;
                    }
                });
            } catch (AssertionError e) {
                // As in waitForNames, the failure lists what the picker showed at the end.
                throw new AssertionError("picker shows " + pickerNames(items) + ", not " + name);
            }
            View row = items.getAdapter().getView(folderRow(items, name), null, items);
            // The click goes to folder_item_ll inside the row, not to the row itself.
            assertTrue(row.findViewById(R.id.folder_item_ll).performClick());
        }
        shadowOf(Looper.getMainLooper()).idle();
        // OK is pressed only after idling, so the last folder click has been handled. The picker
        // must then be finishing before its result code and intent are read.
        shadowOf(folder).clickMenuItem(R.id.btn_ok_menu);
        waitUntil("picker done", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return folder.isFinishing();
            }
        });
        // The picker's result code and intent go to the list as the answer to the original
        // request. Idling lets the list act on them before the caller checks anything.
        shadowOf(list).receiveResult(request, shadowOf(folder).getResultCode(), shadowOf(folder).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int libraryRow(ListView libraries, String name) {
        ListAdapter adapter = libraries.getAdapter();
        // Gives -1 for a null adapter or no match; the first match wins. folderRow follows the
        // same rule.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof MountInfo2 && name.equals(((MountInfo2) item).getOrgName())) {
                return i;
            }
        }
        return -1;
    }

    private int folderRow(ListView items, String name) {
        ListAdapter adapter = items.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof FileData3 && name.equals(((FileData3) item).getFilename())) {
                return i;
            }
        }
        return -1;
    }

    /** Opens the favourite category at that position from the Libraries tab's title drop-down. */
    protected FileCollectActivity openCategory(int position) throws Exception {
        click(main, R.id.action_bar_ll);
        // Reads the latest popup window the app showed. The position counts child views of
        // library_popup_items, not adapter rows.
        ViewGroup items = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.library_popup_items);
        assertTrue(items.getChildAt(position).performClick());
        return open(FileCollectActivity.class);
    }

    /** Hands the result of a finished child screen back to the screen that started it. */
    protected void returnResult(Activity parent, Intent request, Activity child) {
        // Fails unless the child has already called finish, before its result is read.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** True when the stand-in server's Team Library (mount 1) holds that path. */
    protected boolean serverHas(String path) {
        // Holds the State monitor like the tests that edit it. trees is keyed by mount, and each
        // tree by path such as "Reports/q1.txt".
        synchronized (server.getState()) {
            return server.getState().trees.get(1).containsKey(path);
        }
    }

    /** Types a name into the edit field of the dialog now shown and presses its positive button. */
    protected void enterName(String name) {
        // Works on the latest dialog, so one must be showing. confirm asserts that the positive
        // button's click was handled and then idles the main looper.
        EditText edit = (EditText) dialog().findViewById(R.id.dialog_edit);
        edit.setText(name);
        confirm();
    }

    protected MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    protected void confirm() {
        assertTrue(dialog().getActionButton(DialogAction.POSITIVE).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
