/*
 * Screen-level tests of the contacts tab and the screens it opens: enterprises, departments,
 * member cards, adding and removing members, and listing order. Each test prepares
 * server.getState() directly, seeding JSON or editing objects, before or during the flow. It then
 * drives the real activities through the ScreenTestBase helpers and checks both what is shown and
 * what the server state holds. Screens started for a result or through onNewIntent are continued
 * by hand: waitForStart captures the outgoing intent, and the test either launches its target or
 * feeds it back by reflection. Shared setup sits in small private helpers that several tests
 * reuse.
 */
package com.velvovik.cloud.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.R;
import com.velvovik.cloud.chat.SocketChatManager;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.manager.BroadcastActions;
import com.velvovik.cloud.manager.ContactMemberFetcher;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.Json;
import standin.State;

public class ContactsTest extends ScreenTestBase {

    /**
     * Common starting point: signs in as the account with manage rights, opens pager tab 2, and
     * waits until Bob Example appears, so the member list has loaded before the test acts.
     */
    private MainViewActivity contacts() throws Exception {
        MainViewActivity main = signIn("alice@example.com", "alice-password");
        openTab(main, 2);
        waitUntilShown(main, "Bob Example");
        return main;
    }

    /**
     * Finds a member the app created through its email, because the server assigns the id.
     */
    private State.Member member(String email) {
        return server.getState().memberByEmail(email);
    }

    @Test
    public void showsTheEnterprisesDepartmentsAndMembersAndSwitchesEnterprise() throws Exception {
        // Adds member 5 and a second enterprise in which member 1 is super admin and admin, with
        // members 1 and 5. Dana belongs only to that enterprise, so she must be absent until it is
        // picked.
        server.seed("{\"members\": [{\"id\": 5, \"name\": \"Dana Second\", \"email\": \"dana@example.com\","
                + " \"plain_password\": \"dana-password\"}],"
                + " \"enterprises\": [{\"id\": 2, \"name\": \"Second Co\", \"super_admin\": 1, \"admins\": [1],"
                + " \"members\": [{\"member\": 1}, {\"member\": 5}]}]}");
        MainViewActivity main = contacts();
        assertTrue(shows(main, "Engineering"));
        assertTrue(shows(main, "Alice Example"));
        assertFalse(shows(main, "Dana Second"));

        click(main, R.id.action_bar_ll);
        // The enterprise list is a PopupWindow held in a private field of the main activity, so
        // reflection is used to reach its content view and tap an entry.
        PopupWindow enterprises = ReflectionHelpers.getField(main, "contactPopup");
        tap(enterprises.getContentView(), "Second Co");
        waitUntilShown(main, "Dana Second");
        assertFalse(shows(main, "Bob Example"));
    }

    @Test
    public void removalFromAnotherEnterpriseKeepsThePickedOneCurrent() throws Exception {
        // Member 1 is a plain member of Second Co, where member 5 is super admin, and an admin of
        // Third Co. The removal below therefore hits an enterprise other than the one being shown.
        server.seed("{\"members\": [{\"id\": 5, \"name\": \"Dana Second\", \"email\": \"dana@example.com\"},"
                + " {\"id\": 6, \"name\": \"Erin Third\", \"email\": \"erin@example.com\"}],"
                + " \"enterprises\": [{\"id\": 2, \"name\": \"Second Co\", \"super_admin\": 5,"
                + " \"members\": [{\"member\": 1}, {\"member\": 5}]},"
                + " {\"id\": 3, \"name\": \"Third Co\", \"super_admin\": 1, \"admins\": [1],"
                + " \"members\": [{\"member\": 1}, {\"member\": 6}]}]}");
        final MainViewActivity main = contacts();
        click(main, R.id.action_bar_ll);
        PopupWindow enterprises = ReflectionHelpers.getField(main, "contactPopup");
        tap(enterprises.getContentView(), "Third Co");
        waitUntilShown(main, "Erin Third");

        // Waits until member 1 has a chat socket and the manager's connect state equals 3 before
        // pushing the event. Otherwise the event could be pushed with no live connection to carry
        // it.
        waitUntil("chat connected", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chat.socketCount(1) > 0 && SocketChatManager.getInstance().getConnectState() == 3;
            }
        });

        // Dana, Second Co's super admin, takes Alice out of it, as the remove-member route does.
        shadowOf(app).clearBroadcastIntents();
        // Both edits happen under the state's lock, so a request handled meanwhile sees either
        // neither change or both.
        synchronized (server.getState()) {
            server.getState().entMembers.removeIf(em -> em.ent == 2 && em.member == 1);
            server.getState().pushEvent(1, "quit_ent", Json.obj("ent_id", 2, "ent_name", "Second Co"));
        }
        waitUntil("contacts told of the removal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                    if (BroadcastActions.ACTION_CONTACT_UPDATE.equals(sent.getAction())) {
                        return true;
                    }
                }
                return false;
            }
        });
        // Losing Second Co must not change the current enterprise: it stays 3, and its member list
        // stays on screen.
        assertEquals(3, AppSettings.getEntId(app));
        waitUntilShown(main, "Erin Third");
        assertFalse(shows(main, "Bob Example"));
    }

    @Test
    public void addsAMemberByEmail() throws Exception {
        final MainViewActivity main = contacts();
        clickSubMenu(main, R.id.btn_menu_add, R.id.btn_menu_add_member);
        ContactMemberAddEmailActivity add = open(ContactMemberAddEmailActivity.class);
        type(add, R.id.contact_member_add_name_et, "Carol Example");
        type(add, R.id.contact_member_add_email_et, "carol@example.com");
        type(add, R.id.contact_member_add_password_et, "carol-password");
        clickMenu(add, R.id.btn_ok_menu);
        waitUntilShown(main, "Carol Example");
        State.Member carol = member("carol@example.com");
        // The new member must be linked to enterprise 1, not merely exist on the server.
        assertNotNull(server.getState().entMember(1, carol.id));
    }

    @Test
    public void anExistingAddressIsReported() throws Exception {
        MainViewActivity main = contacts();
        clickSubMenu(main, R.id.btn_menu_add, R.id.btn_menu_add_member);
        final ContactMemberAddEmailActivity add = open(ContactMemberAddEmailActivity.class);
        type(add, R.id.contact_member_add_name_et, "Bob Again");
        type(add, R.id.contact_member_add_email_et, "bob@example.com");
        type(add, R.id.contact_member_add_password_et, "secret");
        clickMenu(add, R.id.btn_ok_menu);
        waitUntil("error shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((EditText) add.findViewById(R.id.contact_member_add_email_et)).getError() != null;
            }
        });
        // The email field shows an error, and enterprise 1 still has its two seeded members, so
        // nothing was added.
        assertEquals(2, server.getState().entMembersOf(1).size());
    }

    @Test
    public void createsADepartment() throws Exception {
        MainViewActivity main = contacts();
        clickSubMenu(main, R.id.btn_menu_add, R.id.btn_menu_add_department);
        ContactDepartmentAddActivity add = open(ContactDepartmentAddActivity.class);
        // The OK item stays disabled until a name is typed. The test then fires it through
        // onMenuItemSelected, as the options menu would.
        MenuItem ok = menuItem(add, R.id.yk_contact_department_ok_menu);
        assertFalse(ok.isEnabled());
        type(add, R.id.yk_contact_add_department_name_et, "Sales");
        assertTrue(ok.isEnabled());
        add.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, ok);
        waitUntilShown(main, "Sales");
        boolean found = false;
        // Looks for a top-level (parent 0) group named Sales in enterprise 1.
        for (State.Group g : server.getState().groups.values()) {
            found |= g.ent == 1 && g.parent == 0 && g.name.equals("Sales");
        }
        assertTrue(found);
    }

    @Test
    public void renamesAndDeletesADepartment() throws Exception {
        MainViewActivity main = contacts();
        tap(main, "Engineering");
        EntDepartmentActivity department = open(EntDepartmentActivity.class);
        waitUntilShown(department, "Bob Example");
        clickMenu(department, R.id.ent_department_rename_menu);
        // The rename dialog's text field is the first child of its library_dialog_custom
        // container.
        EditText name = (EditText) ((ViewGroup) dialog().findViewById(R.id.library_dialog_custom)).getChildAt(0);
        name.setText("Research");
        dialogOk();
        // Group 1 is the department opened as Engineering. The wait polls this same object until
        // the server renames it.
        final State.Group group = server.getState().groups.get(1);
        waitUntil("department renamed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Research".equals(group.name);
            }
        });
        waitUntilShown(main, "Research");

        clickMenu(department, R.id.ent_department_delete_menu);
        dialogOk();
        final EntDepartmentActivity deleted = department;
        waitUntil("department deleted and its screen closed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Deletion must both remove group 1 on the server and close the department screen.
                return server.getState().groups.get(1) == null && deleted.isFinishing();
            }
        });
    }

    @Test
    public void addsAColleagueToADepartment() throws Exception {
        colleague(3, "Carol Example", "carol@example.com");
        MainViewActivity main = contacts();
        tap(main, "Engineering");
        EntDepartmentActivity department = open(EntDepartmentActivity.class);
        waitUntilShown(department, "Bob Example");
        assertFalse(shows(department, "Carol Example"));
        click(pickCarol(department), R.id.select_container_member_selected_confirm_btn);
        // By the time the picker has started its way back to the department screen, Carol is
        // already in group 1 on the server. Feeding that intent to onNewIntent makes the open
        // screen refresh and show her.
        Intent back = waitForStart(EntDepartmentActivity.class);
        assertTrue(server.getState().groups.get(1).members.contains(3));
        ReflectionHelpers.callInstanceMethod(department, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, back));
        waitUntilShown(department, "Carol Example");
    }

    @Test
    public void addingAColleagueToADepartmentCancelledWithBackIsNotFollowedUp() throws Exception {
        colleague(3, "Carol Example", "carol@example.com");
        tap(contacts(), "Engineering");
        confirmAndCancel(pickCarol(open(EntDepartmentActivity.class)), "departmentTask", EntDepartmentActivity.class);
    }

    /** Opens the department's add menu and picks Carol Example. */
    private ContactLibraryMemberSelectActivity pickCarol(EntDepartmentActivity department) throws Exception {
        clickMenu(department, R.id.ent_department_add_member_menu);
        ContactLibraryMemberSelectActivity select = open(ContactLibraryMemberSelectActivity.class);
        waitUntilShown(select, "Carol Example");
        tap(select, "Carol Example");
        return select;
    }

    @Test
    public void tappingADisabledColleagueWithAPercentInTheNameTellsTheyAreDisabled() throws Exception {
        colleague(3, "Carol 100%", "carol@example.com");
        // State 0 is what a disabled enterprise membership holds; see the disable step in
        // editsAMembersPhoneAndDisablesThem.
        server.getState().entMember(1, 3).state = 0;
        MainViewActivity main = contacts();
        tap(main, "Engineering");
        EntDepartmentActivity department = open(EntDepartmentActivity.class);
        waitUntilShown(department, "Bob Example");
        clickMenu(department, R.id.ent_department_add_member_menu);
        ContactLibraryMemberSelectActivity select = open(ContactLibraryMemberSelectActivity.class);
        waitUntilShown(select, "Carol 100%");
        tap(select, "Carol 100%");
        // The percent sign in the name must appear literally in the toast, and the picker must
        // stay open.
        assertEquals("Carol 100% is disabled and cannot be selected", ShadowToast.getTextOfLatestToast());
        assertFalse(select.isFinishing());
    }

    /** A second top-level department of Example Corp, made on the server before anyone signs in. */
    private void salesDepartment() {
        // Group 2, a top-level group of enterprise 1, set directly in the state before sign-in.
        State.Group sales = new State.Group();
        sales.id = 2;
        sales.ent = 1;
        sales.name = "Sales";
        server.getState().groups.put(2, sales);
        server.getState().seenId("group", 2);
    }

    /** Ticks the department shown with the name in the department picker. */
    private static void checkDepartment(DepartmentSelectActivity select, String name) {
        View row = findText(select.getWindow().getDecorView(), name);
        // Climbs from the matching text view to the row that is a direct child of the ListView,
        // since the check area belongs to the row. A name that is not shown makes findText return
        // null and the test fail.
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        // performClick returns true only when a click listener is attached. Idling the main looper
        // then runs the work that the click posted.
        assertTrue(row.findViewById(R.id.department_select_item_check_ll).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void createsADepartmentUnderAnother() throws Exception {
        MainViewActivity main = contacts();
        clickSubMenu(main, R.id.btn_menu_add, R.id.btn_menu_add_department);
        ContactDepartmentAddActivity add = open(ContactDepartmentAddActivity.class);
        type(add, R.id.yk_contact_add_department_name_et, "Backend");
        click(add, R.id.yk_contact_add_department_superior_rl);
        // The parent picker is started for a result. The test launches it from the captured
        // intent, ticks Engineering, and passes its result back to the add screen.
        Intent pick = waitForStart(DepartmentSelectActivity.class);
        DepartmentSelectActivity select = launch(DepartmentSelectActivity.class, pick);
        waitUntilShown(select, "Engineering");
        checkDepartment(select, "Engineering");
        clickMenu(select, R.id.btn_ok_menu);
        returnResult(add, pick, select);
        assertTrue(shows(add, "Engineering"));
        clickMenu(add, R.id.yk_contact_department_ok_menu);
        waitUntil("department made under Engineering", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (State.Group g : server.getState().groups.values()) {
                    if (g.name.equals("Backend")) {
                        // Decided by the first group named Backend; its parent must be group 1,
                        // Engineering.
                        return g.parent == 1;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void handsTheSuperAdminToAnotherMember() throws Exception {
        MainViewActivity main = contacts();
        tap(main, "Bob Example");
        MemberDetailActivity card = open(MemberDetailActivity.class);
        assertTrue(card.findViewById(R.id.member_detail_super_admin_btn).isShown());
        click(card, R.id.member_detail_super_admin_btn);
        dialogOk();
        waitUntil("super admin handed over", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Super admin of enterprise 1 moves from the signed-in member to Bob, member 2.
                return server.getState().ents.get(1).super_admin == 2;
            }
        });
    }

    @Test
    public void anExpiredEnterpriseShowsTheExpiryViewInsteadOfContacts() throws Exception {
        server.getState().ents.get(1).is_expired = 1;
        final MainViewActivity main = signIn("alice@example.com", "alice-password");
        openTab(main, 2);
        View contacts = main.findViewById(R.id.ent_contact_list);
        // Climbs to the direct child of the pager, the contacts tab's own page, so the expiry text
        // is searched for only within that tab.
        while (((View) contacts.getParent()).getId() != R.id.pager) {
            contacts = (View) contacts.getParent();
        }
        final View tab = contacts;
        final String expired = main.getString(R.string.yk_product_expired_empty_view_text, "Example Corp");
        waitUntil("expiry view", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View shown = findText(tab, expired);
                return shown != null && shown.isShown();
            }
        });
        assertNull(findText(tab, "Bob Example"));
        // An expired enterprise also offers no add menu.
        assertNull(menuItem(main, R.id.btn_menu_add));
    }

    @Test
    public void editsAMembersPhoneAndDisablesThem() throws Exception {
        salesDepartment();
        MainViewActivity main = contacts();
        tap(main, "Bob Example");
        final MemberDetailActivity card = open(MemberDetailActivity.class);
        waitUntilShown(card, "Engineering");

        click(card, R.id.member_detail_modify_btn);
        Intent modifyIntent = waitForStart(MemberDetailModifyActivity.class);
        MemberDetailModifyActivity modify = launch(MemberDetailModifyActivity.class, modifyIntent);
        type(modify, R.id.member_detail_modify_ent_phone_et, "13800138000");
        click(modify, R.id.rl_member_detail_department);
        DepartmentSelectActivity departments = open(DepartmentSelectActivity.class);
        waitUntilShown(departments, "Sales");
        checkDepartment(departments, "Sales");
        clickMenu(departments, R.id.btn_ok_menu);
        // The department picker returns through a new intent to the modify screen, which the test
        // delivers to onNewIntent by reflection.
        ReflectionHelpers.callInstanceMethod(modify, "onNewIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, waitForStart(MemberDetailModifyActivity.class)));
        clickMenu(modify, R.id.menu_save);
        waitUntil("phone saved", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "13800138000".equals(server.getState().entMember(1, 2).phone);
            }
        });
        // Saving must also place Bob (2) in the Sales group (2). The card then shows both the
        // phone number and the department after the result comes back.
        assertTrue(server.getState().groups.get(2).members.contains(2));
        returnResult(card, modifyIntent, modify);
        waitUntilShown(card, "13800138000");
        waitUntilShown(card, "Sales");

        click(card, R.id.member_detail_state_btn);
        waitUntil("member disabled", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.getState().entMember(1, 2).state == 0;
            }
        });
        // After disabling, the card's state button offers to enable the member again.
        waitUntilShown(card, card.getString(R.string.member_detail_enable));
    }

    @Test
    public void removesAMemberAndHandsTheirDataToAnother() throws Exception {
        colleague(3, "Carol Example", "carol@example.com");
        // Bob is made owner of library 1, so removing him must move his data. Picking Carol as the
        // receiver should leave her, member 3, as owner.
        server.getState().libraries.get(1).owner = 2;
        MainViewActivity main = contacts();
        tap(main, "Bob Example");
        MemberDetailActivity card = open(MemberDetailActivity.class);
        click(card, R.id.member_detail_remove_btn);
        TransferMemberActivity transfer = open(TransferMemberActivity.class);
        click(transfer, R.id.transfer_member_select_rl);
        MemberSelectActivity select = open(MemberSelectActivity.class);
        waitUntilShown(select, "Carol Example");
        tap(select, "Carol Example");
        ReflectionHelpers.callInstanceMethod(transfer, "onNewIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, waitForStart(TransferMemberActivity.class)));
        assertTrue(shows(transfer, "Carol Example"));
        click(transfer, R.id.transfer_member_ok_rl);
        dialogOk();
        waitUntil("member removed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.getState().entMember(1, 2) == null;
            }
        });
        assertEquals(3, server.getState().libraries.get(1).owner);
    }

    /** The row of the contact list that shows the text. */
    private static int row(MainViewActivity main, String text) {
        // getChildCount counts only the rows currently laid out. A row that is scrolled off screen
        // is not found, and an AssertionError is thrown.
        ListView list = (ListView) main.findViewById(R.id.ent_contact_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), text) != null) {
                return i;
            }
        }
        throw new AssertionError(text + " not in the list");
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void listsMeFirstThenActiveMembersByLetterThenDisabledOnes() throws Exception {
        colleague(3, "Zed Active", "zed@example.com");
        colleague(4, "Adam Disabled", "adam@example.com");
        server.getState().entMember(1, 4).state = 0;
        MainViewActivity main = contacts();
        waitUntilShown(main, "Adam Disabled");
        // Expected order: the signed-in member first, then active members alphabetically (Bob
        // before Zed), then disabled members, even when their names sort earlier.
        assertTrue(row(main, "Alice Example") < row(main, "Bob Example"));
        assertTrue(row(main, "Bob Example") < row(main, "Zed Active"));
        assertTrue(row(main, "Zed Active") < row(main, "Adam Disabled"));
    }

    @Test
    public void membersComeInPagesOf500() throws Exception {
        // Ids 10 to 529 add 520 colleagues. Together with the two seeded members that makes 522,
        // so a first page of 500 leaves 22 for the second.
        for (int id = 10; id < 530; id++) {
            colleague(id, "Member " + id, "m" + id + "@example.com");
        }
        signIn("alice@example.com", "alice-password");
        ArrayList<MemberData> first = ContactMemberFetcher.getInstance().getGroupMembers(0, 1, 0);
        ArrayList<MemberData> second = ContactMemberFetcher.getInstance().getGroupMembers(0, 1, 500);
        assertEquals(500, first.size());
        assertEquals(22, second.size());
        HashSet<Integer> ids = new HashSet<Integer>();
        for (MemberData m : first) {
            ids.add(m.getMemberId());
        }
        for (MemberData m : second) {
            // HashSet.add returns false for an id already seen, so this fails if any member
            // appears on both pages.
            assertTrue(ids.add(m.getMemberId()));
        }
    }

    @Test
    public void aMemberWithoutManageRightsGetsNoManageActions() throws Exception {
        // Bob has no manage rights, so the add menu, the department's add and delete items, and
        // every management button on a member card must be missing or hidden.
        MainViewActivity main = signIn("bob@example.com", "bob-password");
        openTab(main, 2);
        waitUntilShown(main, "Alice Example");
        assertNull(menuItem(main, R.id.btn_menu_add));
        tap(main, "Engineering");
        EntDepartmentActivity department = open(EntDepartmentActivity.class);
        assertNull(menuItem(department, R.id.ent_department_add_member_menu));
        assertNull(menuItem(department, R.id.ent_department_delete_menu));
        tap(main, "Alice Example");
        MemberDetailActivity card = open(MemberDetailActivity.class);
        assertFalse(card.findViewById(R.id.member_detail_modify_btn).isShown());
        assertFalse(card.findViewById(R.id.member_detail_state_btn).isShown());
        assertFalse(card.findViewById(R.id.member_detail_remove_btn).isShown());
        assertFalse(card.findViewById(R.id.member_detail_super_admin_btn).isShown());
    }
}
