/*
 * Screen-level tests of library management: creating libraries, editing settings, roles and
 * rights, and the members and departments of a library. Each test signs in, reaches the settings
 * screen through the Libraries tab and a library's file list, and drives the screens with the
 * ScreenTestBase helpers. Results are checked against the library objects in server.getState().
 * Role pickers are started for a result, so the test launches them from the captured intent and
 * hands the result back with returnResult. The last test checks LevelComparator directly, with no
 * screen.
 */
package com.velvovik.cloud.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.LevelComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.State;

public class LibraryManageTest extends ScreenTestBase {

    /**
     * Linear search of the server's libraries by exact name; returns null when none matches.
     */
    private State.Library library(String name) {
        for (State.Library lib : server.getState().libraries.values()) {
            if (lib.name.equals(name)) {
                return lib;
            }
        }
        return null;
    }

    @Test
    public void createsALibraryFromTheLibrariesTab() throws Exception {
        final MainViewActivity main = signIn("alice@example.com", "alice-password");
        openTab(main, 1);
        waitUntilShown(main, "Team Library");
        clickMenu(main, R.id.btn_lib_menu_create);
        CreateLibraryActivity create = open(CreateLibraryActivity.class);
        // OK with an empty name must leave the create screen open.
        clickMenu(create, R.id.btn_ok_menu);
        assertFalse(create.isFinishing());
        type(create, R.id.create_library_name_et, "Design");
        type(create, R.id.create_library_description_et, "Drawings");
        clickMenu(create, R.id.btn_ok_menu);
        waitUntilShown(main, "Design");
        State.Library lib = library("Design");
        assertEquals("Drawings", lib.description);
        assertEquals(1, lib.ent);
        // No logo was picked, so the library is created in enterprise 1 with logo "blue".
        assertEquals("blue", lib.logo);
    }

    /** Opens a library's settings from the Libraries tab, as a person does. */
    private LibSettingActivity openSettings(String user, String password, String library) throws Exception {
        MainViewActivity main = signIn(user, password);
        openTab(main, 1);
        waitUntilShown(main, library);
        return openSettings(main, library, LibSettingActivity.class);
    }

    /**
     * Generic over the settings screen class, because a personal library opens LibPersonalActivity
     * rather than plain LibSettingActivity.
     */
    private <T extends LibSettingActivity> T openSettings(MainViewActivity main, String library, Class<T> screen)
            throws Exception {
        tap(main, library);
        final FileListActivity files = open(FileListActivity.class);
        // The settings item may be missing from the file list's menu right after it opens, so the
        // test polls for it before clicking.
        waitUntil("library menu", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return menuItem(files, R.id.btn_menu_library_setting) != null;
            }
        });
        clickMenu(files, R.id.btn_menu_library_setting);
        return open(screen);
    }

    @Test
    public void renamesALibraryAndChangesItsLogo() throws Exception {
        LibSettingActivity setting = openSettings("alice@example.com", "alice-password", "Team Library");
        assertTrue(setting.findViewById(R.id.lib_setting_name_rl).isShown());
        click(setting, R.id.lib_setting_name_rl);
        ((EditText) findEditText(dialog().findViewById(R.id.library_dialog_custom))).setText("Team Drive");
        // After the dialog's OK, the new name must appear in the settings row, and the server
        // library must hold it.
        dialogOk();
        final State.Library lib = server.getState().libraries.get(1);
        final TextView name = (TextView) setting.findViewById(R.id.lib_setting_name_tv);
        waitUntil("new name shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Team Drive".equals(name.getText().toString());
            }
        });
        assertEquals("Team Drive", lib.name);

        click(setting, R.id.lib_setting_logo_rl);
        // The logo choices appear in a dialog that may show later, so the test waits until the
        // latest dialog is showing and contains "Orange".
        waitUntil("logo list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog shown = ShadowDialog.getLatestDialog();
                return shown != null && shown.isShowing() && findText(shown.getWindow().getDecorView(), "Orange") != null;
            }
        });
        tap(dialog(), "Orange");
        waitUntil("logo changed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "orange".equals(lib.logo);
            }
        });
    }

    @Test
    public void aRenameThatFailedOfflineIsNotAppliedByALaterDescriptionChange() throws Exception {
        LibSettingActivity setting = openSettings("alice@example.com", "alice-password", "Team Library");
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = manager.getActiveNetworkInfo();
        ShadowConnectivityManager connectivity = shadowOf(manager);
        // Clearing the active network makes the rename happen offline. The network is restored
        // before the description change, so only the second edit can reach the server.
        connectivity.setActiveNetworkInfo(null);
        click(setting, R.id.lib_setting_name_rl);
        ((EditText) findEditText(dialog().findViewById(R.id.library_dialog_custom))).setText("Team Drive");
        dialogOk();
        connectivity.setActiveNetworkInfo(online);
        click(setting, R.id.lib_setting_description_rl);
        ((EditText) findEditText(dialog().findViewById(R.id.library_dialog_custom))).setText("Shared drawings");
        dialogOk();
        waitUntilShown(setting, "Shared drawings");
        assertEquals("Shared drawings", server.getState().libraries.get(1).description);
        // The failed rename must not reappear, either on screen or on the server, when the later
        // description save succeeds.
        assertEquals("Team Library", ((TextView) setting.findViewById(R.id.lib_setting_name_tv)).getText().toString());
        assertEquals("Team Library", server.getState().libraries.get(1).name);
        Intent result = shadowOf(setting).getResultIntent();
        // The settings result carries no "name" extra, or there is no result at all.
        assertTrue(result == null || !result.hasExtra("name"));
    }

    @Test
    public void aMemberWithoutManageRightsGetsOnlyQuitAndSeesTheirRole() throws Exception {
        MainViewActivity main = signIn("bob@example.com", "bob-password");
        openTab(main, 1);
        waitUntilShown(main, "Team Library");
        assertNull(menuItem(main, R.id.btn_lib_menu_create));
        LibSettingActivity setting = openSettings(main, "Team Library", LibSettingActivity.class);
        // Without manage rights the name, member and delete rows are hidden, and only quitting
        // remains. The rights screen still names the member's role.
        assertFalse(setting.findViewById(R.id.lib_setting_name_rl).isShown());
        assertFalse(setting.findViewById(R.id.lib_setting_member_rl).isShown());
        assertFalse(setting.findViewById(R.id.lib_setting_delete_btn).isShown());
        assertTrue(setting.findViewById(R.id.lib_setting_quit_btn).isShown());

        click(setting, R.id.lib_setting_permission_rl);
        LibPermissionActivity rights = open(LibPermissionActivity.class);
        assertTrue(shows(rights, "Editor"));
    }

    @Test
    public void aRoleThatOnlyDeletesCommentsIsNotShownAsDeletingFiles() throws Exception {
        State.Role editor = server.getState().roles.get(2);
        // Role 2 (Editor) loses file_delete and gains file_delete_com. The rights screen must then
        // show the editor mark but not the delete mark.
        editor.permissions.remove("file_delete");
        editor.permissions.add("file_delete_com");
        MainViewActivity main = signIn("bob@example.com", "bob-password");
        openTab(main, 1);
        waitUntilShown(main, "Team Library");
        LibSettingActivity setting = openSettings(main, "Team Library", LibSettingActivity.class);
        click(setting, R.id.lib_setting_permission_rl);
        LibPermissionActivity rights = open(LibPermissionActivity.class);
        assertTrue(shows(rights, "Editor"));
        assertTrue(rights.findViewById(R.id.iv_lib_setting_role_editor).isShown());
        assertFalse(rights.findViewById(R.id.iv_lib_setting_role_del).isShown());
    }

    @Test
    public void aMemberQuitsALibrary() throws Exception {
        final MainViewActivity main = signIn("bob@example.com", "bob-password");
        openTab(main, 1);
        waitUntilShown(main, "Team Library");
        LibSettingActivity setting = openSettings(main, "Team Library", LibSettingActivity.class);
        click(setting, R.id.lib_setting_quit_btn);
        dialogOk();
        waitUntil("library gone from the tab", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shows(main, "Team Library");
            }
        });
        // Bob's id, 2, must be gone from library 1's member map.
        assertFalse(server.getState().libraries.get(1).members.containsKey(2));
    }

    @Test
    public void theOwnerDeletesALibrary() throws Exception {
        final MainViewActivity main = signIn("alice@example.com", "alice-password");
        openTab(main, 1);
        waitUntilShown(main, "Team Library");
        LibSettingActivity setting = openSettings(main, "Team Library", LibSettingActivity.class);
        click(setting, R.id.lib_setting_delete_btn);
        dialogOk();
        waitUntil("library gone from the tab", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shows(main, "Team Library");
            }
        });
        // Deleting removes library 1 from the server state entirely.
        assertNull(server.getState().libraries.get(1));
    }

    @Test
    public void aPersonalLibraryHasOnlyItsOwnSettings() throws Exception {
        // org type 20 marks a personal library (MountInfo2.getOrgName, LibraryFileFragment).
        server.getState().libraries.get(2).type = 20;
        MainViewActivity main = signIn("alice@example.com", "alice-password");
        openTab(main, 1);
        waitUntilShown(main, "Personal library");
        LibPersonalActivity setting = openSettings(main, "Personal library", LibPersonalActivity.class);
        assertFalse(setting.findViewById(R.id.lib_setting_member_rl).isShown());
        assertFalse(setting.findViewById(R.id.lib_setting_quit_btn).isShown());
        assertFalse(setting.findViewById(R.id.lib_setting_delete_btn).isShown());
        assertTrue(setting.findViewById(R.id.lib_setting_description_rl).isShown());
        click(setting, R.id.lib_setting_description_rl);
        ((EditText) findEditText(dialog().findViewById(R.id.library_dialog_custom))).setText("Private notes");
        dialogOk();
        waitUntilShown(setting, "Private notes");
        assertEquals("Private notes", server.getState().libraries.get(2).description);
    }

    @Test
    public void addsAColleagueFromTheEnterpriseWithARole() throws Exception {
        colleague(3, "Carol Example", "carol@example.com");
        LibSettingActivity setting = openSettings("alice@example.com", "alice-password", "Team Library");
        click(setting, R.id.lib_setting_member_rl);
        final LibMemberActivity members = open(LibMemberActivity.class);
        waitUntilShown(members, "Bob Example");
        assertFalse(shows(members, "Carol Example"));
        ContactLibraryMemberSelectActivity select = pickCarolAsViewer(members);
        click(select, R.id.select_container_member_selected_confirm_btn);
        final Intent back = waitForStart(LibMemberActivity.class);
        State.LibMember carol = server.getState().libraries.get(1).members.get(3);
        // Picking Viewer gives Carol role id 3.
        assertEquals(3, carol.role_id);
        // The picker returns by starting the member screen again, and that intent is delivered to
        // the open screen's onNewIntent so it reloads.
        ReflectionHelpers.callInstanceMethod(members, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, back));
        waitUntilShown(members, "Carol Example");
    }

    @Test
    public void addingAColleagueCancelledWithBackIsNotFollowedUp() throws Exception {
        colleague(3, "Carol Example", "carol@example.com");
        LibSettingActivity setting = openSettings("alice@example.com", "alice-password", "Team Library");
        click(setting, R.id.lib_setting_member_rl);
        ContactLibraryMemberSelectActivity select = pickCarolAsViewer(open(LibMemberActivity.class));
        confirmAndCancel(select, "memberTask", LibMemberActivity.class);
        // A cancelled add must not be followed by the success toast.
        assertFalse(ShadowToast.showedToast(select.getString(R.string.contact_add_successful_toast)));
    }

    /** Opens the member screen's add menu and picks Carol Example with the Viewer role. */
    private ContactLibraryMemberSelectActivity pickCarolAsViewer(LibMemberActivity members) throws Exception {
        clickMenu(members, R.id.lib_member_add_menu);
        ContactLibraryMemberSelectActivity select = open(ContactLibraryMemberSelectActivity.class);
        waitUntilShown(select, "Carol Example");
        tap(select, "Carol Example");
        click(select, R.id.select_container_role_ll);
        // The role picker is started for a result; its choice is carried back to the picker screen
        // with returnResult.
        Intent pick = waitForStart(RoleSelectedActivity.class);
        RoleSelectedActivity roles = launch(RoleSelectedActivity.class, pick);
        tap(roles, "Viewer");
        clickMenu(roles, R.id.btn_menu_next);
        returnResult(select, pick, roles);
        return select;
    }

    @Test
    public void changesAMembersRoleAndStateAndRemovesThem() throws Exception {
        LibSettingActivity setting = openSettings("alice@example.com", "alice-password", "Team Library");
        click(setting, R.id.lib_setting_member_rl);
        LibMemberActivity members = open(LibMemberActivity.class);
        waitUntilShown(members, "Bob Example");

        tap(members, "Bob Example");
        // Tapping a member opens a dialog whose entries are matched by their text.
        tap(dialog(), "Change role");
        Intent pick = waitForStart(RoleSelectedActivity.class);
        RoleSelectedActivity roles = launch(RoleSelectedActivity.class, pick);
        tap(roles, "Viewer");
        clickMenu(roles, R.id.btn_menu_next);
        returnResult(members, pick, roles);
        waitUntilShown(members, "Viewer");
        final State.Library lib = server.getState().libraries.get(1);
        // Choosing Viewer changes Bob's (2) role id to 3 on the server.
        assertEquals(3, lib.members.get(2).role_id);

        tap(members, "Bob Example");
        tap(dialog(), "Disable in this library");
        waitUntil("member disabled", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return lib.members.get(2).state == 0;
            }
        });

        tap(members, "Bob Example");
        tap(dialog(), "Remove from library");
        waitUntil("member removed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !lib.members.containsKey(2) && !shows(members, "Bob Example");
            }
        });
    }

    @Test
    public void changesADepartmentsRoleAndTakesItOut() throws Exception {
        // Group 1 (Engineering) is attached to library 1 with role 2 before sign-in, so the detail
        // screen first shows Editor.
        State.LibGroup engineering = new State.LibGroup();
        engineering.group = 1;
        engineering.role_id = 2;
        final State.Library lib = server.getState().libraries.get(1);
        lib.groups.put(1, engineering);
        LibSettingActivity setting = openSettings("alice@example.com", "alice-password", "Team Library");
        click(setting, R.id.lib_setting_member_rl);
        LibMemberActivity members = open(LibMemberActivity.class);
        click(members, R.id.lib_member_department_tab_tv);
        waitUntilShown(members, "Engineering");
        tap(members, "Engineering");
        LibDepartmentDetailActivity department = open(LibDepartmentDetailActivity.class);
        assertTrue(shows(department, "Editor"));

        click(department, R.id.lib_department_role_rl);
        Intent pick = waitForStart(RoleSelectedActivity.class);
        RoleSelectedActivity roles = launch(RoleSelectedActivity.class, pick);
        tap(roles, "Viewer");
        clickMenu(roles, R.id.btn_menu_next);
        returnResult(department, pick, roles);
        waitUntilShown(department, "Viewer");
        assertEquals(3, lib.groups.get(1).role_id);

        click(department, R.id.lib_department_remove_btn);
        dialogOk();
        waitUntil("department taken out", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Taking out the only department leaves the library's group map empty.
                return lib.groups.isEmpty();
            }
        });
    }

    @Test
    public void permissionsSortFromFewestToMostRights() {
        ArrayList<String> levels = new ArrayList<String>(Arrays.asList("file_delete", "file_preview", "file_write",
                "file_read", "file_link", "file_upload"));
        Collections.sort(levels, new LevelComparator());
        // Sorted from fewest to most rights: preview, read, upload, write, link, delete.
        assertEquals(Arrays.asList("file_preview", "file_read", "file_upload", "file_write", "file_link", "file_delete"),
                levels);
    }

    /**
     * Returns the first view under root that is an EditText, as found by findView.
     */
    private static View findEditText(View root) {
        return findView(root, v -> v instanceof EditText);
    }
}
