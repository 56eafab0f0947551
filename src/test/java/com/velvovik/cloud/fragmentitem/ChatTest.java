/*
 * Tests chat and live updates through the app's screens and notifications, signed in as member 1
 * or member 2 through ChatTestBase. Events come from the chat server's injectMessage or from
 * asMember, which posts signed form requests to the main or chat server as another member would.
 * Results are polled from the UI, the chat database, the shadow NotificationManager or the
 * server's ChatState. Helpers aliceRemarksToBob and shareFromBob set up remarks and shared files,
 * and waitForNotifications waits on the exact number of posted notifications.
 */
package com.velvovik.cloud.fragmentitem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.DialogMessageActivity;
import com.velvovik.cloud.activitys.DialogMessageFolderPreviewActivity;
import com.velvovik.cloud.activitys.DialogPrivateSettingActivity;
import com.velvovik.cloud.activitys.FileRemindActivity;
import com.velvovik.cloud.activitys.MainViewActivity;
import com.velvovik.cloud.activitys.PreviewActivity;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.manager.ChatDataBaseManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;

import standin.Sign;
import standin.State;
import standin.chat.ChatServer;
import standin.chat.ChatState;

public class ChatTest extends ChatTestBase {

    @Test
    public void messageFromAnotherMemberArrivesLiveAndIsReadWhenOpened() throws Exception {
        MainViewActivity main = signInToChat("alice@example.com", "alice-password", 1);
        final String id = privateDialog();
        chat.injectMessage(id, 2, "message", "hi alice", null);

        // The sender is member 2, shown by display name, and the unread badge and the database
        // both count the one message.
        View row = rowOf(messagesTab(main, "hi alice"), "hi alice");
        assertEquals("Bob Example", ((TextView) row.findViewById(R.id.message_dialog_title_tv)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.message_dialog_red_message_count_tv)).getText().toString());
        assertEquals(1, ChatDataBaseManager.getInstance().getTotalUnreadCount());
        // In the foreground the list shows it; no notification.
        assertEquals(0, notifications().size());

        tap(main, "hi alice");
        DialogMessageActivity conversation = open(DialogMessageActivity.class);
        waitUntilShown(conversation, "hi alice");
        // Opening the conversation clears the local unread count; finishing it then lets the read
        // mark reach the server, which the poll below waits for.
        assertEquals(0, ChatDataBaseManager.getInstance().getTotalUnreadCount());
        conversation.finish();
        waitUntil("read on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ChatState state = chat.getState();
                return state.unreadCount(state.dialog(id), 1) == 0;
            }
        });
    }

    @Test
    public void messageArrivingInTheBackgroundPostsANotification() throws Exception {
        signInToChat("alice@example.com", "alice-password", 1);
        String id = privateDialog();
        // Sent to the background first, so the incoming message posts a notification instead of
        // only updating the list.
        sendToBackground(1000);
        chat.injectMessage(id, 2, "message", "are you awake?", null);

        waitForNotifications(1);
        Notification notification = notifications().get(0);
        assertEquals("Bob Example", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The text is built as the sender's name, a colon and the message, and the content intent
        // carries the dialog id under "dialogId".
        assertEquals("Bob Example: are you awake?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(id, shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("dialogId"));
    }

    @Test
    public void aRemarkMentioningAMemberNotifiesThemInTheBackground() throws Exception {
        MainViewActivity main = signInToChat("bob@example.com", "bob-password", 2);
        sendToBackground(1000);
        aliceRemarksToBob();


        waitForNotifications(1);
        Notification notification = notifications().get(0);
        assertEquals(app.getString(R.string.yk_notify_title_remind), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification's saved Intent is delivered to the main activity through onNewIntent,
        // as tapping it would, and must lead to the reminder feed listing notes.md.
        new Instrumentation().callActivityOnNewIntent(main, shadowOf(notification.contentIntent).getSavedIntent());
        waitUntilShown(open(FileRemindActivity.class), "notes.md");
    }

    @Test
    public void tappingAnOlderReminderNotificationOpensTheReminderFeedNotTheLatestChat() throws Exception {
        MainViewActivity main = signInToChat("bob@example.com", "bob-password", 2);
        String id = privateDialog();
        sendToBackground(1000);
        aliceRemarksToBob();
        waitForNotifications(1);
        Notification reminder = notifications().get(0);
        // A newer chat notification arrives from member 1 after the reminder; tapping the older
        // one must still open the reminders, so each notification keeps its own Intent.
        chat.injectMessage(id, 1, "message", "lunch?", null);
        waitForNotifications(2);

        new Instrumentation().callActivityOnNewIntent(main, shadowOf(reminder.contentIntent).getSavedIntent());
        waitUntilShown(open(FileRemindActivity.class), "notes.md");
    }

    /** Alice remarks on Documents/notes.md, mentioning Bob. */
    private void aliceRemarksToBob() throws Exception {
        String hash;
        // The file hash is read under the State lock because server threads may change the tree.
        synchronized (server.getState()) {
            hash = server.getState().node(1, "Documents/notes.md").filehash;
        }
        // Alice's app sends the hash as fullpath and the path as filehash, and the message encoded.
        asMember(1, server.getBaseUrl() + "/2/file/add_remark", "mount_id", "1", "fullpath", hash,
                "filehash", "Documents/notes.md", "message", URLEncoder.encode("[@ id=2]@Bob Example[/@] please read", "UTF-8"));
    }

    private void waitForNotifications(final int count) throws Exception {
        waitUntil(count + " notifications", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for exactly the given count, so an extra notification also keeps the wait
                // from passing.
                return notifications().size() == count;
            }
        });
    }

    private List<Notification> notifications() {
        // Robolectric's shadow lists every notification the app has posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void libraryChangesMadeByTheAdminReachTheLibrariesTabLive() throws Exception {
        final MainViewActivity main = signInToChat("bob@example.com", "bob-password", 2);
        openTab(main, 1);
        waitUntilShown(main, "Team Library");

        // Member 1 renames library 1; the tab must show the new name and drop the old one without
        // a manual refresh.
        asMember(1, server.getBaseUrl() + "/1/library/update", "org_id", "1", "name", "Team Archive");
        waitUntilShown(main, "Team Archive");
        assertTrue(!shows(main, "Team Library"));

        // The create call answers with JSON holding the new org_id, which is then used to add
        // member 2 to it.
        String orgId = new JSONObject(asMember(1, server.getBaseUrl() + "/1/library/create", "ent_id", "1", "name", "Plans"))
                .getString("org_id");
        asMember(1, server.getBaseUrl() + "/1/library/add_member", "org_id", orgId, "_member_ids", "2", "role_id", "3");
        waitUntilShown(main, "Plans");

        // Removed from the enterprise, Bob no longer sees its libraries.
        asMember(1, server.getBaseUrl() + "/1/contact/remove_member", "ent_id", "1", "_member_ids", "2");
        waitUntil("libraries gone", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shows(main, "Plans") && !shows(main, "Team Archive");
            }
        });
    }

    @Test
    public void deletedLibraryAndRemovedMembershipLeaveTheLibrariesTabLive() throws Exception {
        final MainViewActivity main = signInToChat("bob@example.com", "bob-password", 2);
        String orgId = new JSONObject(asMember(1, server.getBaseUrl() + "/1/library/create", "ent_id", "1", "name", "Plans"))
                .getString("org_id");
        asMember(1, server.getBaseUrl() + "/1/library/add_member", "org_id", orgId, "_member_ids", "2", "role_id", "3");
        openTab(main, 1);
        waitUntilShown(main, "Plans");
        waitUntilShown(main, "Team Library");

        // Member 2 leaves the new library and the original library is deleted; both must vanish
        // from the open tab.
        asMember(1, server.getBaseUrl() + "/1/library/remove_member", "org_id", orgId, "_member_ids", "2");
        asMember(1, server.getBaseUrl() + "/1/library/delete", "org_id", "1");
        waitUntil("libraries gone", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shows(main, "Plans") && !shows(main, "Team Library");
            }
        });
    }

    /** Calls the servers as another member, as that member's own app would; returns the answer. */
    private String asMember(int member, String url, String... keysAndValues) throws Exception {
        State state = server.getState();
        Map<String, String> params = new HashMap<String, String>();
        synchronized (state) {
            // A fresh token for the given member is issued under the State lock, so the request is
            // made as that member and not as the signed-in user.
            params.put("token", state.issueToken(member, 0).access);
        }
        // Arguments are read as key, value pairs in order.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // The signature covers every parameter added so far and is computed before "sign" itself
        // is put in the map.
        params.put("sign", Sign.sign(params, new ArrayList<String>(), server.getSecret()));
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Each value is URL-encoded into an application/x-www-form-urlencoded body, so a
            // message already encoded by the caller is encoded once more.
            form.append(form.length() == 0 ? "" : "&").append(param.getKey()).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write(form.toString().getBytes("UTF-8"));
        // Anything but 200 fails the test before the body is read.
        assertEquals(200, connection.getResponseCode());
        // The "\\A" delimiter makes the Scanner return the whole body as one token; an empty body
        // gives an empty string.
        Scanner body = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
        String answer = body.hasNext() ? body.next() : "";
        connection.disconnect();
        return answer;
    }

    @Test
    public void fileAndFolderOfAMessageOpenWhenTapped() throws Exception {
        MainViewActivity main = signInToChat("alice@example.com", "alice-password", 1);
        String id = privateDialog();
        chat.injectMessage(id, 2, "message", "two for you", null);
        messagesTab(main, "two for you");
        tap(main, "two for you");
        DialogMessageActivity conversation = open(DialogMessageActivity.class);
        waitUntilShown(conversation, "two for you");
        shareFromBob("Documents/welcome.txt");
        shareFromBob("Reports");
        waitUntilShown(conversation, "Reports");

        tap(conversation, "welcome.txt");
        // The tapped file opens a preview with type "txt" and the FileData3 for its full path.
        Intent preview = waitForStart(PreviewActivity.class);
        assertEquals("txt", preview.getStringExtra("preview_file_type"));
        assertEquals("Documents/welcome.txt", ((FileData3) preview.getParcelableExtra("filedata")).getFullPath());

        tap(conversation, "Reports");
        // A shared folder opens its own preview listing the folder's contents, whose files open
        // the same file preview.
        DialogMessageFolderPreviewActivity folder = open(DialogMessageFolderPreviewActivity.class);
        waitUntilShown(folder, "q1.txt");
        tap(folder, "q1.txt");
        preview = waitForStart(PreviewActivity.class);
        assertEquals("Reports/q1.txt", ((FileData3) preview.getParcelableExtra("filedata")).getFullPath());
    }

    /** Bob shares a node of the Team Library with Alice through the chat server, as his app does. */
    private void shareFromBob(String path) throws Exception {
        JsonArray files = ChatServer.fileJson(server.getState().node(1, path));
        // The deadline is in seconds since the epoch, 7 * 24 * 3600 = 604800 seconds, or seven
        // days, ahead.
        long deadline = System.currentTimeMillis() / 1000 + 7 * 24 * 3600;
        // The share goes to member 1 through the chat server's /chat/file endpoint with preview
        // and read permission, as member 2's app would send it.
        asMember(2, chat.getBaseUrl() + "/chat/file", "ent_id", "1", "receiver", "[1]", "file", files.toString(),
                "permission", "[\"file_preview\",\"file_read\"]", "content", "", "deadline", String.valueOf(deadline));
    }

    @Test
    public void textAndMentionSentFromTheAppReachTheOtherMemberLive() throws Exception {
        MainViewActivity main = signInToChat("alice@example.com", "alice-password", 1);
        String id = privateDialog();
        chat.injectMessage(id, 2, "message", "are you there?", null);
        // Collects what the chat server pushes to member 2 by message type; the map is read under
        // its own lock in the wait below.
        final Map<String, List<JSONObject>> bob = listenAs(2);
        messagesTab(main, "are you there?");
        tap(main, "are you there?");
        DialogMessageActivity conversation = open(DialogMessageActivity.class);
        waitUntilShown(conversation, "are you there?");

        // Nothing typed: the send button stays off.
        assertTrue(!conversation.findViewById(R.id.chat_send_btn).isEnabled());
        type(conversation, R.id.chat_edit, "hello");
        click(conversation, R.id.chat_send_btn);
        // A long press on Bob's avatar mentions him.
        View avatar = rowOf(conversation.findViewById(R.id.message_list), "are you there?")
                .findViewById(R.id.dialog_message_normal_item_avatar_iv);
        // performLongClick returns true only when a long-click listener handled it, here inserting
        // the mention into the edit field.
        assertTrue(avatar.performLongClick());
        EditText edit = (EditText) conversation.findViewById(R.id.chat_edit);
        // The text is appended after the mention already in the field, so the second message
        // starts with "@Bob Example".
        edit.append("see you");
        click(conversation, R.id.chat_send_btn);

        waitUntil("both messages at Bob", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (bob) {
                    return bob.get("message").size() == 2;
                }
            }
        });
        // The first message reaches member 2 with member 1 as sender, in send order.
        assertEquals("hello", bob.get("message").get(0).getString("content"));
        assertEquals(1, bob.get("message").get(0).getInt("sender"));
        assertTrue(bob.get("message").get(1).getString("content"), bob.get("message").get(1).getString("content").startsWith("@Bob Example"));
        ChatState.Dialog dialog = chat.getState().dialog(id);
        // The server holds three messages: the injected one plus the two sent from the app.
        assertEquals(3, dialog.messages.size());
        waitUntilShown(conversation, "see you");
    }

    @Test
    public void conversationIsPinnedOnTheServerAndDeletedFromTheList() throws Exception {
        MainViewActivity main = signInToChat("alice@example.com", "alice-password", 1);
        final String id = privateDialog();
        chat.injectMessage(id, 2, "message", "pin me", null);
        ListView list = messagesTab(main, "pin me");

        // Pinning through the context menu must set the server's top value for member 1, raise the
        // local sort index and show the sticky marker on the row.
        contextMenu(main, list, "pin me", R.id.btn_menu_toggle_sticky);
        waitUntil("pinned on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ChatState.Setting setting = chat.getState().setting(id, 1, false);
                return setting != null && setting.top > 0;
            }
        });
        assertTrue(ChatDataBaseManager.getInstance().getDialogById(id).getSortIndex() > 0);
        assertEquals(View.VISIBLE, rowOf(list, "pin me").findViewById(R.id.message_dialog_sticky_select_view_rl).getVisibility());

        contextMenu(main, list, "pin me", R.id.btn_menu_delete);
        // Deleting removes the dialog from the local database, leaving the dialog list empty.
        assertTrue(!ChatDataBaseManager.getInstance().hasDialog(id));
        assertEquals(0, ChatDataBaseManager.getInstance().getChatDialogs().size());
    }

    @Test
    public void deletingTheOnlyConversationEmptiesTheList() throws Exception {
        MainViewActivity main = signInToChat("alice@example.com", "alice-password", 1);
        chat.injectMessage(privateDialog(), 2, "message", "delete me", null);
        ListView list = messagesTab(main, "delete me");
        contextMenu(main, list, "delete me", R.id.btn_menu_delete);
        // The list adapter empties at once after the only conversation is deleted.
        assertEquals(0, list.getCount());
    }

    @Test
    public void conversationSettingsMuteOnTheServerAndClearTheHistory() throws Exception {
        MainViewActivity main = signInToChat("alice@example.com", "alice-password", 1);
        final String id = privateDialog();
        chat.injectMessage(id, 2, "message", "too many messages", null);
        messagesTab(main, "too many messages");
        tap(main, "too many messages");
        DialogMessageActivity conversation = open(DialogMessageActivity.class);
        waitUntilShown(conversation, "too many messages");
        clickMenu(conversation, R.id.btn_menu_dialog_setting);
        DialogPrivateSettingActivity settings = open(DialogPrivateSettingActivity.class);

        // A switch toggles on a tap; it has no click listener of its own.
        settings.findViewById(R.id.btn_setting_mute_notifications).performClick();
        waitUntil("muted on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ChatState.Setting setting = chat.getState().setting(id, 1, false);
                return setting != null && setting.notDisturb == 1;
            }
        });
        // Clearing the history needs the confirmation dialog; it empties only the local messages,
        // so the server still holds its one message.
        click(settings, R.id.dialog_setting_clear_rl);
        dialogOk();
        waitUntil("history cleared", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ChatDataBaseManager.getInstance().getMessagesForDialog(id).isEmpty();
            }
        });
        assertEquals(1, chat.getState().dialog(id).messages.size());
    }
}
