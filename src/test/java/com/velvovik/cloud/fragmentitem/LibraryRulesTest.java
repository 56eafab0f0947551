/*
 * Drives the library file list under Robolectric against an in-process server whose state each
 * test may change before signing in. Every change to that state is made while holding its monitor.
 * A test then signs in, opens a library with the base-class helpers and waits for row names to
 * appear. It works the screen by clicking rows, sheets and dialogs, and checks toasts, the empty
 * view and the server's tree. The cases cover role refusals, folder-name checks, sorting by size,
 * empty and vanished folders, an expired enterprise, and tearing down the home screen while a
 * refresh is still running.
 */
package com.velvovik.cloud.fragmentitem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.FileListActivity;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.State;

public class LibraryRulesTest extends LibraryTestBase {

    @Test
    public void aViewerIsRefusedWhatTheRoleDoesNotAllow() throws Exception {
        // Setting the role before sign-in means the very first listing already carries it.
        synchronized (server.getState()) {
            // Role 3 is given to member entry 2 of library entry 1; the test expects delete,
            // rename and move each to be refused with a toast.
            server.getState().libraries.get(1).members.get(2).role_id = 3;
        }
        main = signIn("bob@example.com", "bob-password");
        FileListActivity list = openLibrary("Team Library");
        waitForNames(list, "Documents", "Reports");
        clickInRow(list, "Reports", R.id.file_item_rl);
        waitForNames(list, "q1.txt");

        // The more button is clicked again before each action, so every refusal starts from a
        // freshly opened sheet.
        clickInRow(list, "q1.txt", R.id.file_item_drop_down_control_more);
        chooseInSheet(R.id.action_delete);
        // A refusal shows only as a toast; the check is that its text contains the refused
        // action's label.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(list.getString(R.string.delete)));
        clickInRow(list, "q1.txt", R.id.file_item_drop_down_control_more);
        chooseInSheet(R.id.action_rename);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(list.getString(R.string.rename)));
        clickInRow(list, "q1.txt", R.id.file_item_drop_down_control_more);
        chooseInSheet(R.id.action_move);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(list.getString(R.string.move)));
        // The file still sits at its old path after all three attempts, so neither the delete nor
        // the move reached the server.
        assertTrue(serverHas("Reports/q1.txt"));
    }

    @Test
    public void aNewFolderNeedsAValidUnusedName() throws Exception {
        main = signIn("alice@example.com", "alice-password");
        FileListActivity list = openLibrary("Team Library");
        waitForNames(list, "Documents", "Reports");
        click(list, R.id.filelist_add_btn);
        chooseInSheet(R.id.action_folder);
        EditText name = (EditText) dialog().findViewById(R.id.dialog_edit);
        View create = dialog().getActionButton(DialogAction.POSITIVE);
        TextView check = (TextView) dialog().findViewById(R.id.dialog_check);

        // A slash makes the name invalid, so the create button is disabled and the check line
        // becomes visible.
        name.setText("a/b");
        assertFalse(create.isEnabled());
        assertEquals(View.VISIBLE, check.getVisibility());
        // A name made only of spaces is refused as well.
        name.setText("   ");
        assertFalse(create.isEnabled());
        // An existing name passes the local checks and enables the button; the clash is reported
        // only after confirming, and the list still holds its two entries.
        name.setText("Reports");
        assertTrue(create.isEnabled());
        confirm();
        assertEquals(list.getString(R.string.same_file_name_exist), check.getText().toString());
        assertEquals(2, names(list).size());
    }

    @Test
    public void sortingBySizePutsTheLargestFileFirst() throws Exception {
        State st = server.getState();
        synchronized (st) {
            // The test relies on 100 bytes being larger than the seeded notes.md and welcome.txt,
            // so that zeta.txt becomes the largest file.
            byte[] data = new byte[100];
            Arrays.fill(data, (byte) 'z');
            // The bytes are stored as a blob first, then committed at Documents/zeta.txt in
            // library 1 with their length as the size.
            st.commitFile(1, "Documents/zeta.txt", st.putBlob(data), data.length, 1, "create", 0);
        }
        main = signIn("alice@example.com", "alice-password");
        FileListActivity list = openLibrary("Team Library");
        waitForNames(list, "Documents", "Reports");
        clickInRow(list, "Documents", R.id.file_item_rl);
        // Before sorting the names arrive in alphabetical order; after sort_size, zeta.txt moves
        // to the front and the other two keep their order.
        waitForNames(list, "notes.md", "welcome.txt", "zeta.txt");
        shadowOf(list).clickMenuItem(R.id.btn_menu_sort);
        chooseInSheet(R.id.sort_size);
        waitForNames(list, "zeta.txt", "notes.md", "welcome.txt");
    }

    @Test
    public void anEmptyFolderShowsTheEmptyView() throws Exception {
        State st = server.getState();
        synchronized (st) {
            // Archive is created at the top of library 1 with no children, so it lists first and
            // opens empty.
            st.mkdirs(1, "Archive", 1);
        }
        main = signIn("alice@example.com", "alice-password");
        final FileListActivity list = openLibrary("Team Library");
        waitForNames(list, "Archive", "Documents", "Reports");
        clickInRow(list, "Archive", R.id.file_item_rl);
        final TextView title = (TextView) list.findViewById(R.id.empty_view_title_tv);
        // The listing arrives asynchronously, so the test polls until the title is shown with the
        // folder-empty text.
        waitUntil("empty view", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return title.isShown() && title.getText().toString().equals(list.getString(R.string.yk_folder_empty_view_text));
            }
        });
        assertTrue(names(list).isEmpty());
    }

    @Test
    public void aFolderRemovedMeanwhileClearsTheListAndItsActions() throws Exception {
        main = signIn("alice@example.com", "alice-password");
        final FileListActivity list = openLibrary("Team Library");
        waitForNames(list, "Documents", "Reports");
        synchronized (server.getState()) {
            // The child is removed before its parent, so the folder is gone from the server while
            // its row is still on screen.
            server.getState().trees.get(1).remove("Reports/q1.txt");
            server.getState().trees.get(1).remove("Reports");
        }
        clickInRow(list, "Reports", R.id.file_item_rl);
        final View add = list.findViewById(R.id.filelist_add_btn);
        // Once the listing of the missing folder fails, the add button is expected to go GONE and
        // the list to be empty.
        waitUntil("add button hidden", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return add.getVisibility() == View.GONE;
            }
        });
        assertTrue(names(list).isEmpty());
    }

    @Test
    public void leavingTheHomeScreenBeforeTheLibrariesRefreshAnswersDoesNotCrash() throws Exception {
        main = signIn("alice@example.com", "alice-password");
        LibraryFragment tab = libraryTab();
        // The refresh's answer waits on the main looper until the screen is gone.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        tab.refreshFromServer();
        main.finish();
        // finish alone does not destroy the activity here, so performDestroy is invoked directly
        // to take the fragment down first.
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performDestroy");
        // Idling then delivers the refresh answer to a detached fragment; the test passes if
        // nothing throws and the tab reports that it is no longer added.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tab.isAdded());
    }

    @Test
    public void anExpiredEnterpriseShowsNoFiles() throws Exception {
        synchronized (server.getState()) {
            // Marking enterprise entry 1 expired makes the file list show the expiry text built
            // from the enterprise name instead of any rows.
            server.getState().ents.get(1).is_expired = 1;
        }
        main = signIn("alice@example.com", "alice-password");
        final FileListActivity list = openLibrary("Team Library");
        final TextView title = (TextView) list.findViewById(R.id.empty_view_title_tv);
        // The test first polls until the name appears, then compares the whole title with the
        // formatted string.
        waitUntil("expiry view", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return title.isShown() && title.getText().toString().contains("Example Corp");
            }
        });
        assertEquals(list.getString(R.string.yk_product_expired_empty_view_text, "Example Corp"), title.getText().toString());
        assertTrue(names(list).isEmpty());
    }
}
