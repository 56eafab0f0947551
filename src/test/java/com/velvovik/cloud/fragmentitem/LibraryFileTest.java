/*
 * Exercises the library file screens end to end against the test server. Each test signs in, opens
 * a library or a favourite category through the UI, acts through row buttons, bottom sheets and
 * dialogs, then checks the names shown, the server's State and sometimes the local file database.
 * Server state is seeded before sign-in and read afterwards, always while synchronized on it.
 * Actions complete asynchronously, so results are awaited with waitForNames or waitUntil polls
 * rather than read at once. openReports is the shared path into the Reports folder of Team Library
 * that most file action tests start from.
 */
package com.velvovik.cloud.fragmentitem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.CloudTreeAdapter;
import com.velvovik.cloud.data.EnterpriseData;
import com.velvovik.cloud.data.MountInfo2;
import com.velvovik.cloud.manager.FileDatabaseManager;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.activitys.CollectNameModifyActivity;
import com.velvovik.cloud.activitys.CollectSettingActivity;
import com.velvovik.cloud.activitys.FileAttributeActivity;
import com.velvovik.cloud.activitys.FileCollectActivity;
import com.velvovik.cloud.activitys.FileListActivity;
import com.velvovik.cloud.activitys.HistoryActivity;

import com.velvovik.cloud.views.IphoneTreeView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.State;

public class LibraryFileTest extends LibraryTestBase {

    @Test
    public void opensFoldersAndGoesUp() throws Exception {
        synchronized (server.getState()) {
            // Adds Drafts inside Documents on mount 1 before sign-in, so the first listing already
            // has it and the test can go two levels down into an empty folder.
            server.getState().mkdirs(1, "Documents/Drafts", 1);
        }
        main = signIn("alice@example.com", "alice-password");
        FileListActivity list = openLibrary("Team Library");
        waitForNames(list, "Documents", "Reports");
        clickInRow(list, "Documents", R.id.file_item_rl);
        waitForNames(list, "Drafts", "notes.md", "welcome.txt");
        clickInRow(list, "Drafts", R.id.file_item_rl);
        // No names expected: Drafts is empty.
        waitForNames(list);
        // Back goes up one folder at a time inside the same activity, each step showing the
        // parent's listing again.
        list.onBackPressed();
        waitForNames(list, "Drafts", "notes.md", "welcome.txt");
        list.onBackPressed();
        waitForNames(list, "Documents", "Reports");
        clickInRow(list, "Reports", R.id.file_item_rl);
        waitForNames(list, "q1.txt");
    }

    @Test
    public void listsTheLibrariesOfEachEnterpriseAndThePersonalOnes() throws Exception {
        main = signIn("alice@example.com", "alice-password");
        LibraryFragment tab = libraryTab();
        CloudTreeAdapter tree = (CloudTreeAdapter) ((IphoneTreeView) tab.getView().findViewById(R.id.library_list_view)).getExpandableListAdapter();
        ArrayList<String> shown = new ArrayList<String>();
        for (int g = 0; g < tree.getGroupCount(); g++) {
            Object group = tree.getGroup(g);
            // Each group becomes one line: the enterprise name, or the group's string form for any
            // other group, then each child's org name after a slash, so one assertion checks both
            // order and grouping.
            StringBuilder line = new StringBuilder(group instanceof EnterpriseData ? ((EnterpriseData) group).getEntName() : String.valueOf(group));
            for (int c = 0; c < tree.getChildrenCount(g); c++) {
                line.append(" / ").append(((MountInfo2) tree.getChild(g, c)).getOrgName());
            }
            shown.add(line.toString());
        }
        // The personal group must come before the enterprise group, with one library in each.
        assertEquals(Arrays.asList("My cloud / Alice's Files", "Example Corp / Team Library"), shown);
    }

    @Test
    public void jumpsToAFileAndToAFolder() throws Exception {
        main = signIn("alice@example.com", "alice-password");
        Intent toFile = new Intent(app, FileListActivity.class);
        toFile.putExtra("mount_id", 1);
        toFile.putExtra("fullpath", "Reports/q1.txt");
        // A redirect to a file path on mount 1 opens the folder holding the file, so only q1.txt
        // of Reports is listed.
        toFile.putExtra("is_redirect", true);
        FileListActivity list = launch(FileListActivity.class, toFile);
        waitForNames(list, "q1.txt");

        Intent toFolder = new Intent(app, FileListActivity.class);
        toFolder.putExtra("mount_id", 1);
        toFolder.putExtra("fullpath", "Documents/");
        // dir marks the path as a folder, so its own contents are listed rather than its parent's.
        toFolder.putExtra("dir", 1);
        toFolder.putExtra("is_redirect", true);
        list = launch(FileListActivity.class, toFolder);
        waitForNames(list, "notes.md", "welcome.txt");
        // Back from the redirected folder lands on the library root.
        list.onBackPressed();
        waitForNames(list, "Documents", "Reports");
    }

    @Test
    public void createsAFolder() throws Exception {
        main = signIn("alice@example.com", "alice-password");
        FileListActivity list = openLibrary("Team Library");
        waitForNames(list, "Documents", "Reports");
        click(list, R.id.filelist_add_btn);
        // The add button opens a sheet; choosing folder leads to a name prompt, which is then
        // given Plans.
        chooseInSheet(R.id.action_folder);
        enterName("Plans");
        // The new folder shows in sorted order between the existing ones and must also exist on
        // the server.
        waitForNames(list, "Documents", "Plans", "Reports");
        assertTrue(serverHas("Plans"));
    }

    @Test
    public void renamesAFile() throws Exception {
        FileListActivity list = openReports();
        clickInRow(list, "q1.txt", R.id.file_item_drop_down_control_more);
        chooseInSheet(R.id.action_rename);
        enterName("q2.txt");
        waitForNames(list, "q2.txt");
        assertTrue(serverHas("Reports/q2.txt"));
        assertFalse(serverHas("Reports/q1.txt"));
        // The rename must move the entry in the local file database for mount 1 as well as on the
        // server.
        assertTrue(FileDatabaseManager.getInstance().isFileExists("Reports/q2.txt", 1));
        assertFalse(FileDatabaseManager.getInstance().isFileExists("Reports/q1.txt", 1));
    }

    @Test
    public void movesAFileIntoAFolder() throws Exception {
        FileListActivity list = openReports();
        clickInRow(list, "q1.txt", R.id.file_item_drop_down_control_more);
        chooseInSheet(R.id.action_move);
        // Documents is picked as the destination; after the move the Reports listing is empty.
        chooseTarget(list, "Documents");
        waitForNames(list);
        assertTrue(serverHas("Documents/q1.txt"));
        assertFalse(serverHas("Reports/q1.txt"));
        // Going back and into Documents checks the moved file is listed beside the ones already
        // there.
        list.onBackPressed();
        waitForNames(list, "Documents", "Reports");
        clickInRow(list, "Documents", R.id.file_item_rl);
        waitForNames(list, "notes.md", "q1.txt", "welcome.txt");
    }

    @Test
    public void copiesAFile() throws Exception {
        FileListActivity list = openReports();
        clickInRow(list, "q1.txt", R.id.file_item_drop_down_control_more);
        chooseInSheet(R.id.action_copy);
        // The copy target is reached through the picker's Team Library entry and then Documents;
        // the source stays, so the current listing still shows q1.txt.
        chooseTarget(list, "library:Team Library", "Documents");
        assertTrue(serverHas("Documents/q1.txt"));
        assertTrue(serverHas("Reports/q1.txt"));
        waitForNames(list, "q1.txt");
    }

    @Test
    public void deletesAFile() throws Exception {
        FileListActivity list = openReports();
        clickInRow(list, "q1.txt", R.id.file_item_drop_down_control_more);
        chooseInSheet(R.id.action_delete);
        // Delete asks for confirmation first, and nothing is removed until it is given.
        confirm();
        waitForNames(list);
        assertFalse(serverHas("Reports/q1.txt"));
        assertFalse(FileDatabaseManager.getInstance().isFileExists("Reports/q1.txt", 1));
    }

    @Test
    public void deletesSeveralFilesInEditMode() throws Exception {
        main = signIn("alice@example.com", "alice-password");
        FileListActivity list = openLibrary("Team Library");
        waitForNames(list, "Documents", "Reports");
        clickInRow(list, "Documents", R.id.file_item_rl);
        waitForNames(list, "notes.md", "welcome.txt");
        // Edit mode is entered through the options menu; row clicks after that select rows instead
        // of opening them.
        shadowOf(list).clickMenuItem(R.id.btn_menu_edit_mode);
        clickInRow(list, "notes.md", R.id.file_item_rl);
        clickInRow(list, "welcome.txt", R.id.file_item_rl);
        // The action mode is read through reflection from the decor view's private
        // mPrimaryActionMode field, so its menu can be checked and used.
        android.view.ActionMode mode = ReflectionHelpers.getField(list.getWindow().getDecorView(), "mPrimaryActionMode");
        Menu actions = mode.getMenu();
        assertTrue(actions.findItem(R.id.btn_menu_delete).isEnabled());
        actions.performIdentifierAction(R.id.btn_menu_delete, 0);
        // Idles the main looper so the confirmation dialog posted by the delete action exists
        // before confirm.
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        waitForNames(list);
        assertFalse(serverHas("Documents/notes.md"));
        assertFalse(serverHas("Documents/welcome.txt"));
    }

    @Test
    public void favouritesAFileFindsItInItsCategoryAndRemovesIt() throws Exception {
        FileListActivity list = openReports();
        // The collect button opens a dialog of categories; the wait lasts until that dialog's list
        // view exists.
        clickInRow(list, "q1.txt", R.id.file_item_drop_down_control_collect);
        waitUntil("categories", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list) != null;
            }
        });
        ListView categories = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        // Six categories are offered; item 0 is picked, and the category opened at 0 later is
        // titled Important.
        assertEquals(6, categories.getAdapter().getCount());
        categories.performItemClick(null, 0, 0);
        waitUntil("favourite stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (server.getState()) {
                    return server.getState().favorites.size() == 1;
                }
            }
        });
        // Finishing the file list leaves the category screen as the one under test.
        list.finish();

        final FileCollectActivity category = openCategory(0);
        assertEquals("Important", category.getTitle().toString());
        waitUntil("favourite in its category", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView files = (ListView) category.findViewById(R.id.list);
                // The view and adapter may still be null while the category loads, so each is
                // checked before reading the single expected file.
                return files != null && files.getAdapter() != null && files.getAdapter().getCount() == 1
                        && "q1.txt".equals(((com.velvovik.cloud.data.FileData3) files.getAdapter().getItem(0)).getFilename());
            }
        });

        ListView files = (ListView) category.findViewById(R.id.list);
        // Builds row 0 from the adapter and clicks its more button; performClick returns true only
        // when a click listener handled it.
        assertTrue(files.getAdapter().getView(0, null, files).findViewById(R.id.file_item_drop_down_control_more).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        // Inside a category the favour action removes the favourite, shown by the server's list
        // going empty.
        chooseInSheet(R.id.action_favor);
        waitUntil("favourite removed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (server.getState()) {
                    return server.getState().favorites.isEmpty();
                }
            }
        });
    }

    @Test
    public void showsAFilesAttributes() throws Exception {
        FileListActivity list = openReports();
        clickInRow(list, "q1.txt", R.id.file_item_drop_down_control_more);
        chooseInSheet(R.id.action_attribute);
        final FileAttributeActivity attributes = open(FileAttributeActivity.class);
        waitUntil("attributes", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Alice Example".equals(((TextView) attributes.findViewById(R.id.file_attribute_creator_tv)).getText().toString());
            }
        });
        assertEquals("q1.txt", ((TextView) attributes.findViewById(R.id.file_attribute_name_tv)).getText().toString());
        assertEquals("Reports/q1.txt", ((TextView) attributes.findViewById(R.id.file_attribute_path_tv)).getText().toString());
    }

    @Test
    public void revertsAFileToAnEarlierVersion() throws Exception {
        State st = server.getState();
        final String firstHash;
        synchronized (st) {
            // The first version's hash is kept so the revert can be checked against it.
            firstHash = st.trees.get(1).get("Reports/q1.txt").filehash;
            byte[] data = "Q1 report, revised.\n".getBytes(StandardCharsets.UTF_8);
            // Commits a second revision of q1.txt before sign-in, so the history screen lists two
            // versions.
            st.commitFile(1, "Reports/q1.txt", st.putBlob(data), data.length, 2, "edit", 0);
        }
        FileListActivity list = openReports();
        clickInRow(list, "q1.txt", R.id.file_item_drop_down_control_more);
        chooseInSheet(R.id.action_history);
        final HistoryActivity history = open(HistoryActivity.class);
        final ListView versions = (ListView) history.findViewById(R.id.history_lv);
        waitUntil("two versions", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return versions.getAdapter().getCount() == 2;
            }
        });
        // Position 1 is the earlier version, as the final check requires: reverting to it must
        // restore the saved hash.
        versions.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        waitUntil("reverted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (server.getState()) {
                    return firstHash.equals(server.getState().trees.get(1).get("Reports/q1.txt").filehash);
                }
            }
        });
    }

    @Test
    public void renamesAFavouriteCategoryAndPinsIt() throws Exception {
        main = signIn("alice@example.com", "alice-password");
        FileCollectActivity category = openCategory(1);
        assertEquals("Later", category.getTitle().toString());
        shadowOf(category).clickMenuItem(R.id.file_collect_setting_menu);
        // Robolectric records started activities instead of running them, so waitForStart returns
        // the requested intent and launch runs the screen from it.
        Intent settingsRequest = waitForStart(CollectSettingActivity.class);
        CollectSettingActivity settings = launch(CollectSettingActivity.class, settingsRequest);
        click(settings, R.id.rl_collect_setting_name);
        Intent nameRequest = waitForStart(CollectNameModifyActivity.class);
        final CollectNameModifyActivity name = launch(CollectNameModifyActivity.class, nameRequest);
        type(name, R.id.et_collect_name, "Someday");
        shadowOf(name).clickMenuItem(R.id.btn_menu_lib);
        waitUntil("name saved", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return name.isFinishing();
            }
        });
        synchronized (server.getState()) {
            // The new name is stored for member 1 under favourite key "2", the category opened at
            // position 1.
            assertEquals("Someday", server.getState().members.get(1).favorite_names.get("2"));
        }
        // Hands the name screen's result back to settings, which then shows the new name.
        returnResult(settings, nameRequest, name);
        assertEquals("Someday", ((TextView) settings.findViewById(R.id.tv_collect_setting_name)).getText().toString());

        // Pinning finishes the settings screen; its result goes back to the category, whose title
        // takes the new name too.
        click(settings, R.id.rl_collect_setting_top);
        final CollectSettingActivity pinning = settings;
        waitUntil("pinned", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pinning.isFinishing();
            }
        });
        returnResult(category, settingsRequest, settings);
        assertEquals("Someday", category.getTitle().toString());
        synchronized (server.getState()) {
            // Pinning adds exactly one shortcut on the server and marks 2 as a shortcut in the
            // local mount database.
            assertEquals(1, server.getState().shortcuts.size());
        }
        assertTrue(MountDataBaseManager.getInstance().isEntShortCut(2));
        category.finish();
        final LibraryFragment tab = libraryTab();
        waitUntil("category among the shortcuts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                CloudTreeAdapter tree = (CloudTreeAdapter) ((IphoneTreeView) tab.getView().findViewById(R.id.library_list_view)).getExpandableListAdapter();
                for (int g = 0; g < tree.getGroupCount(); g++) {
                    for (int c = 0; c < tree.getChildrenCount(g); c++) {
                        // Shortcut children are compared with the Integer 2 directly, so a
                        // shortcut's child object here is the category number, not a MountInfo2.
                        if (Integer.valueOf(2).equals(tree.getChild(g, c))) {
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * Signs in and walks into Team Library's Reports folder, returning the list once it shows only
     * q1.txt.
     */
    private FileListActivity openReports() throws Exception {
        main = signIn("alice@example.com", "alice-password");
        FileListActivity list = openLibrary("Team Library");
        waitForNames(list, "Documents", "Reports");
        clickInRow(list, "Reports", R.id.file_item_rl);
        waitForNames(list, "q1.txt");
        return list;
    }
}
