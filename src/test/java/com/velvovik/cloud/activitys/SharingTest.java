package com.velvovik.cloud.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.CloudTreeAdapter;
import com.velvovik.cloud.chat.SocketChatManager;
import com.velvovik.cloud.data.ChatMessage;
import com.velvovik.cloud.data.MountInfo2;
import com.velvovik.cloud.fragmentitem.LibraryTestBase;
import com.velvovik.cloud.views.IphoneTreeView;
import com.velvovik.cloud.wxapi.WXEntryActivity;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.State;
import standin.chat.ChatState;

/** Remarks with mentions, share links and their channels, sending to colleagues and folder permissions. */
public class SharingTest extends LibraryTestBase {

    /** Team Library's Documents folder, opened from the Libraries tab. */
    private FileListActivity openDocuments() throws Exception {
        FileListActivity list = openLibrary("Team Library");
        waitForNames(list, "Documents", "Reports");
        clickInRow(list, "Documents", R.id.file_item_rl);
        waitForNames(list, "notes.md", "welcome.txt");
        return list;
    }

    @Test
    public void remarkWithMentionShowsInTheList() throws Exception {
        main = signIn("alice@example.com", "alice-password");
        FileListActivity list = openDocuments();
        clickInRow(list, "welcome.txt", R.id.file_item_drop_down_control_remark);
        final FileRemarkActivity remarks = open(FileRemarkActivity.class);

        click(remarks, R.id.remark_remind_btn);
        Intent started = shadowOf(remarks).getNextStartedActivity();
        final RemindMemberListActivity remind = launch(RemindMemberListActivity.class, started);
        waitUntil("members to remind", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(remind.getWindow().getDecorView(), "Bob Example") != null;
            }
        });
        ListView members = (ListView) remind.findViewById(R.id.list);
        View row = members.getAdapter().getView(0, null, members);
        assertTrue(row.findViewById(R.id.yk_contact_group_member_item).performClick());
        click(remind, R.id.select_container_member_selected_confirm_btn);
        assertTrue(remind.isFinishing());
        shadowOf(remarks).receiveResult(started, shadowOf(remind).getResultCode(), shadowOf(remind).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        TextView edit = (TextView) remarks.findViewById(R.id.remark_edit);
        edit.append("please read");
        click(remarks, R.id.remark_send_btn);
        final State st = server.getState();
        waitUntil("remark stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return st.remarks.size() == 1;
            }
        });
        assertEquals("[@ id=2]@Bob Example[/@] please read", st.remarks.get(0).message);

        final FileRemarkActivity again = launch(FileRemarkActivity.class, remarks.getIntent());
        waitUntil("remark listed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View shown = findText(again.findViewById(R.id.list), "please read");
                return shown != null && ((TextView) shown).getText().toString().startsWith("@Bob Example");
            }
        });
    }

    @Test
    public void olderRemarksLoadAndTappingAColleaguesRemarkRepliesToThem() throws Exception {
        State st = server.getState();
        State.Member carol = new State.Member();
        carol.id = 3;
        carol.name = "Carol Example";
        st.members.put(3, carol);
        for (int i = 1; i <= 25; i++) {
            State.Remark remark = new State.Remark();
            remark.mount = 1;
            remark.fullpath = st.node(1, "Documents/welcome.txt").filehash;
            remark.member = new int[] {3, 2, 1}[i % 3];
            remark.message = String.format("remark %02d", i);
            remark.datelinems = System.currentTimeMillis() - (25 - i) * 60000L;
            st.remarks.add(remark);
        }
        main = signIn("alice@example.com", "alice-password");
        clickInRow(openDocuments(), "welcome.txt", R.id.file_item_drop_down_control_remark);
        final FileRemarkActivity remarks = open(FileRemarkActivity.class);
        final ListView rows = (ListView) remarks.findViewById(R.id.list);
        waitUntil("the newest 20 remarks", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(rows, "remark 07") != null;
            }
        });
        // Bob wrote remark 07, Carol the one below it.
        tapRow(rows, "remark 07");
        assertEquals("Reply @Bob Example:\u0001", ((TextView) remarks.findViewById(R.id.remark_edit)).getText().toString());

        // A slow drag down to the top of the list.
        long t = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int i = 1; i <= 40; i++) {
            rows.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, 100, 10 + i * 100, 0));
        }
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 4200, MotionEvent.ACTION_UP, 100, 4010, 0));
        waitUntil("the 5 older remarks", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows.getCount() == 25;
            }
        });
        assertEquals("remark 05", ((ChatMessage) rows.getItemAtPosition(0)).getMessage());
    }

    @Test
    public void linkWithPasswordAndDeadlineIsMadeAndCopied() throws Exception {
        main = signIn("alice@example.com", "alice-password");
        FileListActivity list = openDocuments();
        clickInRow(list, "welcome.txt", R.id.file_item_drop_down_control_share);
        chooseInSheet(R.id.action_link);
        LinkSettingActivity settings = open(LinkSettingActivity.class);
        ((RadioButton) settings.findViewById(R.id.link_setting_deadline_7_rb)).setChecked(true);
        type(settings, R.id.link_setting_password_et, "secret1");
        shadowOf(settings).clickMenuItem(R.id.btn_ok_menu);

        final State st = server.getState();
        waitUntil("link made", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return st.links.size() == 1;
            }
        });
        waitUntil("link copied", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
                return clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemAt(0).getText().toString()
                        .contains("/link/" + st.links.get(0).code);
            }
        });
        State.Link link = st.links.get(0);
        assertEquals("Documents/welcome.txt", link.fullpath);
        assertEquals("secret1", link.password);
        assertEquals("7", link.day);
        long days = (Long.parseLong(link.deadline) * 1000 - System.currentTimeMillis()) / (24 * 3600 * 1000L);
        assertEquals(link.deadline, 7, days);
        assertEquals("The link has been copied", ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void folderRightGivenToAColleagueIsListed() throws Exception {
        final PermissionSelectActivity select = openDocumentsPermissions();
        waitUntil("members of the folder", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(select.findViewById(R.id.permission_select_fragment_container), "Bob Example") != null;
            }
        });
        tapRow(select.findViewById(R.id.permission_select_fragment_container), "Bob Example");
        Fragment fragment = select.getSupportFragmentManager().findFragmentById(R.id.permission_select_fragment_container);
        Intent started = shadowOf(select).getNextStartedActivity();
        final FolderPermissionsActivity rights = launch(FolderPermissionsActivity.class, started);
        tapRow(rights.getWindow().getDecorView(), "Preview");
        tapRow(rights.getWindow().getDecorView(), "Download");
        shadowOf(rights).clickMenuItem(R.id.btn_menu_lib);
        final State st = server.getState();
        waitUntil("right stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return st.acls.size() == 1;
            }
        });
        assertEquals(2, st.acls.get(0).id);
        assertEquals("Documents", st.acls.get(0).fullpath);
        assertEquals(Arrays.asList("file_preview", "file_read"), st.acls.get(0).permissions);
        waitUntil("rights screen closed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rights.isFinishing();
            }
        });
        fragment.onActivityResult(1207, shadowOf(rights).getResultCode(), shadowOf(rights).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        View bob = findText(select.findViewById(R.id.permission_select_fragment_container), "Preview");
        assertNotNull("Bob's rights listed", bob);
        assertEquals("Preview, Download", ((TextView) bob).getText().toString());
    }

    private PermissionSelectActivity openDocumentsPermissions() throws Exception {
        main = signIn("alice@example.com", "alice-password");
        FileListActivity list = openLibrary("Team Library");
        waitForNames(list, "Documents", "Reports");
        clickInRow(list, "Documents", R.id.file_item_drop_down_control_more);
        chooseInSheet(R.id.action_permissions);
        return open(PermissionSelectActivity.class);
    }

    @Test
    public void folderDepartmentsTabListsTheDepartments() throws Exception {
        final PermissionSelectActivity select = openDocumentsPermissions();
        click(select, R.id.permission_select_department_tab_tv);
        waitUntil("departments of the folder", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(select.findViewById(R.id.permission_select_fragment_container), "Engineering") != null;
            }
        });
    }

    @Test
    public void folderRightsDecideTheColleaguesFileSheet() throws Exception {
        State.Acl acl = new State.Acl();
        acl.mount = 1;
        acl.fullpath = "Documents";
        acl.id = 2;
        acl.permissions.add("file_preview");
        acl.permissions.add("file_read");
        server.getState().acls.add(acl);
        main = signIn("bob@example.com", "bob-password");
        FileListActivity list = openDocuments();
        clickInRow(list, "welcome.txt", R.id.file_item_drop_down_control_more);
        chooseInSheet(R.id.action_delete);
        assertEquals("No permission: Delete", ShadowToast.getTextOfLatestToast());
        clickInRow(list, "welcome.txt", R.id.file_item_drop_down_control_more);
        chooseInSheet(R.id.action_rename);
        assertEquals("No permission: Rename", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileSentToAColleagueArrivesInTheirConversation() throws Exception {
        main = signIn("alice@example.com", "alice-password");
        waitUntil("chat connected", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SocketChatManager.getInstance().getConnectState() == 3;
            }
        });
        FileListActivity list = openDocuments();
        clickInRow(list, "welcome.txt", R.id.file_item_drop_down_control_share);
        chooseInSheet(R.id.action_colleagues);
        final MemberSelectActivity select = open(MemberSelectActivity.class);
        waitUntil("colleagues listed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(select.findViewById(R.id.member_select_fragment_container), "Bob Example") != null;
            }
        });
        tapRow(select.findViewById(R.id.member_select_fragment_container), "Bob Example");
        click(select, R.id.select_container_member_selected_confirm_btn);
        EntLibraryFilePermissionsActivity rights = open(EntLibraryFilePermissionsActivity.class);
        // Preview and download are on as the library allows; upload is switched on too.
        assertTrue(((CompoundButton) rights.findViewById(R.id.btn_download_permission)).isChecked());
        rights.findViewById(R.id.btn_upload_permission).performClick();
        type(rights, R.id.yk_send_file_postscript_et, "have a look");
        shadowOf(rights).clickMenuItem(R.id.send_btn);

        final ChatState chatState = chat.getState();
        final String dialogId = "private:" + ChatState.privateCreator(1, 2, 1);
        waitUntil("file message in Bob's conversation", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ChatState.Dialog dialog = chatState.dialog(dialogId);
                return dialog != null && dialog.messages.size() == 1;
            }
        });
        ChatState.Message message = chatState.dialog(dialogId).messages.get(0);
        assertEquals(1, message.sender);
        assertEquals("have a look", message.content);
        assertEquals("Documents/welcome.txt", message.file.getAsJsonArray().get(0).getAsJsonObject().get("fullpath").getAsString());
        assertEquals("[\"file_preview\",\"file_read\",\"file_write\"]", message.permission.toString());
        assertTrue(chatState.dialog(dialogId).members.containsKey(2));
        waitUntil("sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Sent".equals(ShadowToast.getTextOfLatestToast());
            }
        });

        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(0);
        assertTrue(tabs.getChildAt(0).performClick());
        waitUntil("conversation listed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(main.findViewById(R.id.pager), "have a look") != null;
            }
        });
        tapRow(main.findViewById(R.id.pager), "have a look");
        final DialogMessageActivity conversation = open(DialogMessageActivity.class);
        waitUntil("file message shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(conversation.findViewById(R.id.message_list), "welcome.txt") != null;
            }
        });
    }

    @Test
    public void linkSharedToWeChatIsAnsweredThroughTheEntryScreen() throws Exception {
        main = signIn("alice@example.com", "alice-password");
        FileListActivity list = openDocuments();
        clickInRow(list, "welcome.txt", R.id.file_item_drop_down_control_share);
        chooseInSheet(R.id.action_wechat);
        LinkSettingActivity settings = open(LinkSettingActivity.class);
        shadowOf(settings).clickMenuItem(R.id.btn_ok_menu);

        WXEntryActivity answer = open(WXEntryActivity.class);
        assertEquals(1, server.getState().links.size());
        assertEquals("Shared", ShadowToast.getTextOfLatestToast());
        assertTrue(answer.isFinishing());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void linkFromAPersonalLibraryWithoutLinkRightsAsksToPay() throws Exception {
        State st = server.getState();
        synchronized (st) {
            State.LibMember viewer = new State.LibMember();
            viewer.member = 2;
            viewer.role_id = 3;
            st.libraries.get(2).members.put(2, viewer);
        }
        main = signIn("bob@example.com", "bob-password");
        waitUntil("the personal library listed", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                CloudTreeAdapter tree = (CloudTreeAdapter) ((IphoneTreeView) libraryTab().getView()
                        .findViewById(R.id.library_list_view)).getExpandableListAdapter();
                for (int g = 0; g < tree.getGroupCount(); g++) {
                    for (int c = 0; c < tree.getChildrenCount(g); c++) {
                        if ("Alice's Files".equals(((MountInfo2) tree.getChild(g, c)).getOrgName())) {
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        FileListActivity list = openLibrary("Alice's Files");
        waitForNames(list, "todo.txt");
        clickInRow(list, "todo.txt", R.id.file_item_drop_down_control_share);
        assertFalse(sheetHas(R.id.action_colleagues));
        chooseInSheet(R.id.action_link);
        assertEquals("Sharing is available in paid plans only", ShadowToast.getTextOfLatestToast());
        assertEquals(0, st.links.size());
    }

    /** Taps the row (or check box) that shows the text. */
    protected void tapRow(View root, String text) {
        View view = findText(root, text);
        assertNotNull("\"" + text + "\" shown", view);
        View row = view;
        while (!row.hasOnClickListeners() && !(row instanceof CompoundButton) && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        if (row instanceof CompoundButton) {
            row.performClick();
        } else if (row.hasOnClickListeners()) {
            assertTrue(row.performClick());
        } else {
            AdapterView<?> adapterView = (AdapterView<?>) row.getParent();
            int position = adapterView.getPositionForView(row);
            assertTrue(adapterView.performItemClick(row, position, adapterView.getItemIdAtPosition(position)));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
