/*
 * Covers the conversations that carry system, link and reminder feeds, and the screen listing
 * files received in a conversation, against the simulated chat and file servers. Each test signs
 * in through signInToChat or openConversation from ChatScreenTestBase, injects messages carrying
 * file or page metadata, and waits for their text to show. It then taps rows or dialog entries and
 * checks the intents started, or launches the started screens. File messages built with fileOf are
 * paired with permissions(...), which the received-files tests use to tell library files from
 * files sent straight into the chat.
 */
package com.velvovik.cloud.fragmentitem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.activitys.PreviewActivity;
import com.velvovik.cloud.data.DialogMessageData;
import com.velvovik.cloud.data.DialogMessageFileData;
import com.velvovik.cloud.data.FileAttachment;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.activitys.DialogMessageActivity;
import com.velvovik.cloud.activitys.FileListActivity;
import com.velvovik.cloud.activitys.FileRemarkActivity;
import com.velvovik.cloud.activitys.FileRemindActivity;
import com.velvovik.cloud.activitys.FunctionExtendWebViewActivity;
import com.velvovik.cloud.activitys.ReceiveFileMessageActivity;
import com.velvovik.cloud.activitys.RemindMemberListActivity;
import com.velvovik.cloud.manager.ChatDataBaseManager;
import com.velvovik.library.util.UrlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The system, link and reminder conversations, and the files received in a conversation. */
public class ChatFeedsTest extends ChatScreenTestBase {

    @Test
    public void systemMessagesOpenTheirPages() throws Exception {
        main = signInToChat("alice@example.com", "alice-password", 1);
        // The sys dialog has only the signed-in member; both system messages come from sender 0.
        String id = chat.createDialog("sys:1", "sys", "", 0, "1", Arrays.asList(1)).get("id").getAsString();
        JsonObject overdue = new JsonObject();
        overdue.addProperty("url", "https://example.com/renew");
        overdue.addProperty("product_name", "Team");
        overdue.addProperty("remain_days", 5);
        // A service_overdue message with empty text, built from its metadata; remain_days 5 is
        // what the "expires in 5 days" row below comes from.
        chat.injectMessage(id, 0, "service_overdue", "", overdue);
        JsonObject reply = new JsonObject();
        reply.addProperty("url", "/bbs/thread/7");
        reply.addProperty("bbstitle", "Sync question");
        // A bbs_reply with a relative url; its row shows the thread title that is awaited below.
        chat.injectMessage(id, 0, "bbs_reply", "Try signing in again.", reply);

        messagesTab(main, app.getString(R.string.yk_dialog_item_name_sys_message));
        tap(main, app.getString(R.string.yk_dialog_item_name_sys_message));
        DialogMessageActivity conversation = open(DialogMessageActivity.class);
        waitUntilShown(conversation, "Sync question");

        // System messages are copied, not deleted.
        longPress(conversation, "expires in 5 days");
        assertTrue(findText(dialog(), app.getString(R.string.copy)) != null);
        assertTrue(findText(dialog(), app.getString(R.string.delete)) == null);
        // The menu is dismissed so the next tap reaches the conversation, not the dialog.
        ShadowDialog.getLatestDialog().dismiss();

        tap(conversation, "expires in 5 days");
        Intent page = waitForStart(FunctionExtendWebViewActivity.class);
        // The overdue notice opens its absolute url unchanged.
        assertEquals("https://example.com/renew", page.getStringExtra("url"));
        tap(conversation, "Sync question");
        page = waitForStart(FunctionExtendWebViewActivity.class);
        // A relative url is prefixed: "/bbs/thread/7" becomes spaceQuota + clientId +
        // "/bbs/thread/7".
        assertEquals(AppSettings.spaceQuota + AppSettings.clientId + "/bbs/thread/7", page.getStringExtra("url"));
        // The app's own pages open through the signed address, which carries the page's address.
        final String url = page.getStringExtra("url");
        final FunctionExtendWebViewActivity web = launch(FunctionExtendWebViewActivity.class, page);
        // The web view loads asynchronously; the test waits until the last loaded address contains
        // the page address encoded by UrlUtils.encode plus a sign= parameter.
        waitUntil("page loaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String loaded = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
                return loaded != null && loaded.contains(UrlUtils.encode(url)) && loaded.contains("sign=");
            }
        });
    }

    @Test
    public void linkMessageOpensTheLinkOrTheFileItTellsOf() throws Exception {
        main = signInToChat("alice@example.com", "alice-password", 1);
        String id = chat.createDialog("link:1", "link", "", 1, "1", Arrays.asList(1)).get("id").getAsString();
        // The link metadata is the file entry for notes.md with the visited url and the visitor's
        // name added.
        JsonObject link = fileOf(1, "Documents/notes.md").get(0).getAsJsonObject();
        link.addProperty("url", "https://example.com/link/abc");
        link.addProperty("op_name", "Bob Example");
        chat.injectMessage(id, 2, "link_visit", "", link);

        messagesTab(main, app.getString(R.string.yk_dialog_title_message_file_link));
        tap(main, app.getString(R.string.yk_dialog_title_message_file_link));
        DialogMessageActivity conversation = open(DialogMessageActivity.class);
        waitUntilShown(conversation, "visited Documents/notes.md");

        tap(conversation, "visited Documents/notes.md");
        // Tapping the row offers a dialog: visit opens the link url in the web screen, and
        // position opens the file list at the file's full path.
        tap(dialog(), app.getString(R.string.yk_file_link_action_visit));
        assertEquals("https://example.com/link/abc", waitForStart(FunctionExtendWebViewActivity.class).getStringExtra("url"));
        tap(conversation, "visited Documents/notes.md");
        tap(dialog(), app.getString(R.string.yk_file_link_action_position));
        Intent located = waitForStart(FileListActivity.class);
        assertEquals("Documents/notes.md", located.getStringExtra("fullpath"));
    }

    @Test
    public void aRemarkMentioningEveryoneRemindsEachMemberInTheirFeed() throws Exception {
        main = signInToChat("alice@example.com", "alice-password", 1);
        // Starts listening to member 2's live socket events before the remark is sent, so the
        // reminder is captured; events are read back by name with first.
        Map<String, List<JSONObject>> bob = listenAs(2);
        // Alice mentions everyone in a remark on notes.md, from the file's remark screen.
        Intent intent = new Intent(app, FileRemarkActivity.class);
        // The remark screen is given the file info fetched from the server for notes.md.
        intent.putExtra("filedata", CloudApi.getInstance().fetchFileInfo("Documents/notes.md", 1, ""));
        FileRemarkActivity remarks = launch(FileRemarkActivity.class, intent);
        click(remarks, R.id.remark_remind_btn);
        Intent started = shadowOf(remarks).getNextStartedActivity();
        // The member picker is launched with the intent the remind button started; choosing
        // everyone and returning its result happens before the remark text is appended.
        RemindMemberListActivity remind = launch(RemindMemberListActivity.class, started);
        click(remind, R.id.remind_all_member_ll);
        returnResult(remarks, started, remind);
        ((TextView) remarks.findViewById(R.id.remark_edit)).append("please read");
        click(remarks, R.id.remark_send_btn);

        // Bob is reminded live, with the file; Alice's own feed has it too.
        JSONObject reminder = first(bob, "message");
        // The live reminder must arrive in dialog remind:2 and carry the file entry for notes.md.
        assertEquals("remind:2", reminder.getString("dialog_id"));
        assertEquals("notes.md", reminder.getJSONArray("file").getJSONObject(0).getString("filename"));
        // The remark screen is closed before the main screen's messages tab is used.
        remarks.finish();
        messagesTab(main, app.getString(R.string.yk_dialog_title_message_remind_me_with_file));
        tap(main, app.getString(R.string.yk_dialog_title_message_remind_me_with_file));
        FileRemindActivity feed = open(FileRemindActivity.class);
        waitUntilShown(feed, "notes.md");
    }

    @Test
    public void filesReceivedInAConversationAreListedOpenedAndCached() throws Exception {
        openConversation("two files for you");
        chat.injectMessage(dialogId, 2, "message", "", fileOf(1, "Documents/notes.md"), "", new JsonObject(),
                permissions("file_preview", "file_read"));
        // Waits until the message with notes.md is stored locally; the second wait keeps the
        // q1.txt message for the cache check.
        storedFileMessage("notes.md");
        // A file sent straight into the chat carries no library rights.
        chat.injectMessage(dialogId, 2, "message", "", fileOf(1, "Reports/q1.txt"), "", new JsonObject(), permissions());
        final DialogMessageData sent = storedFileMessage("q1.txt");

        // The screen has no starter in the app; it is opened as a caller would.
        Intent intent = new Intent(app, ReceiveFileMessageActivity.class);
        // The dialog record is read from the local store so the screen lists that conversation's
        // files.
        intent.putExtra("dialog_data", ChatDataBaseManager.getInstance().getDialogById(dialogId));
        ReceiveFileMessageActivity files = launch(ReceiveFileMessageActivity.class, intent);
        waitUntilShown(files, "notes.md");
        assertTrue(shows(files, "q1.txt"));

        tap(files, "notes.md");
        Intent preview = waitForStart(PreviewActivity.class);
        // Tapping a library file starts the preview with a FileData3 for that file.
        assertEquals("notes.md", ((FileData3) preview.getParcelableExtra("filedata")).getFilename());

        ListView list = (ListView) files.findViewById(R.id.list);
        // Each row's drop-down is clicked and the looper idled so its cache control exists before
        // that control is clicked.
        assertTrue(rowOf(list, "q1.txt").findViewById(R.id.receive_file_item_drop_down_iv).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rowOf(list, "q1.txt").findViewById(R.id.receive_file_item_drop_down_control_cache).performClick());
        // Caching runs in the background; success is judged by CloudHelper.isFileCached with the
        // stored message's hash, size and name.
        waitUntil("q1.txt cached", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                DialogMessageFileData file = sent.getFiles().get(0);
                return CloudHelper.isFileCached(file.getFileHash(), file.getFileSize(), file.getFilename());
            }
        });

        // Only a file sent straight into the chat is cached here; one from a library is not.
        assertTrue(rowOf(list, "notes.md").findViewById(R.id.receive_file_item_drop_down_iv).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rowOf(list, "notes.md").findViewById(R.id.receive_file_item_drop_down_control_cache).performClick());
        // For the library file, the expected toast is the format_no_right_to text filled with the
        // cache_file label.
        assertEquals(String.format(app.getString(R.string.format_no_right_to), app.getString(R.string.cache_file)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backLeavesSelectModeOfReceivedFilesBeforeClosingTheScreen() throws Exception {
        openConversation("a file for you");
        chat.injectMessage(dialogId, 2, "message", "", fileOf(1, "Reports/q1.txt"), "", new JsonObject(), permissions());
        storedFileMessage("q1.txt");
        Intent intent = new Intent(app, ReceiveFileMessageActivity.class);
        intent.putExtra("dialog_data", ChatDataBaseManager.getInstance().getDialogById(dialogId));
        ReceiveFileMessageActivity files = launch(ReceiveFileMessageActivity.class, intent);
        waitUntilShown(files, "q1.txt");
        ListView list = (ListView) files.findViewById(R.id.list);
        assertTrue(rowOf(list, "q1.txt").findViewById(R.id.receive_file_item_drop_down_iv).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        // Opening a row's drop-down puts the screen into select mode.
        assertTrue(files.isInSelectMode());

        // The first back leaves select mode and keeps the screen; the second closes it.
        for (int press = 1; press <= 2; press++) {
            // Each press sends key down and up, then idles, so the back handling completes before
            // the checks; press 1 must leave the screen open and press 2 must finish it.
            files.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            files.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(files.isInSelectMode());
            assertEquals(press == 2, files.isFinishing());
        }
    }

    @Test
    public void receivedFilesOlderThanTheLocalStoreComeFromTheServerOnceEachNewestFirst() throws Exception {
        // The dialog is created before sign-in so the first messages can be sent while the app has
        // no socket.
        dialogId = privateDialog();
        // Bob's first 5 files are sent before Alice signs in, so only the server holds them; the phone
        // stores the other 25, and its second page of 5 is topped up from the server.
        List<String> newestFirst = new ArrayList<String>();
        for (int i = 1; i <= 30; i++) {
            // Iterations 1 to 5 run before sign-in; from i == 6 the messages reach the phone live.
            if (i == 6) {
                main = signInToChat("alice@example.com", "alice-password", 1);
            }
            // Zero-padded names, report-01 to report-30, keep every file distinct.
            String name = String.format("report-%02d.txt", i);
            JsonArray file = fileOf(1, "Reports/q1.txt");
            file.get(0).getAsJsonObject().addProperty("filename", name);
            chat.injectMessage(dialogId, 2, "message", "", file, "", new JsonObject(), permissions());
            // Inserting at index 0 keeps the expected list newest first, report-30 down to
            // report-01.
            newestFirst.add(0, name);
            if (i > 5) {
                // each stored before the next arrives
                storedFileMessage(name);
            }
        }
        Intent intent = new Intent(app, ReceiveFileMessageActivity.class);
        intent.putExtra("dialog_data", ChatDataBaseManager.getInstance().getDialogById(dialogId));
        ReceiveFileMessageActivity files = launch(ReceiveFileMessageActivity.class, intent);
        waitUntilShown(files, "report-30.txt");

        // Scrolled to the end until the list has no more to load.
        final ListView list = (ListView) files.findViewById(R.id.list);
        // Each poll scrolls toward the last row; the loop ends once no footer view remains on the
        // list.
        waitUntil("every file loaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                list.smoothScrollToPosition(list.getCount() - 1);
                return list.getFooterViewsCount() == 0;
            }
        });
        List<String> shown = new ArrayList<String>();
        // With no footer left, the adapter count is the number of file rows, so equality with
        // newestFirst checks order and that each file appears exactly once.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(((FileAttachment) list.getAdapter().getItem(i)).getFilename());
        }
        assertEquals(newestFirst, shown);
    }
}
