/*
 * Checks the chat socket's rules against the chat server through ChatTestBase, always signed in as
 * member 1. Tests use the server's controls, such as dropSockets, injectMessage, connectionCount
 * and socketCount, to make events happen, then poll the app's chat database through
 * ChatDataBaseManager or compare with the server's ChatState. waitForLastMessage and the two
 * contents helpers turn the database's view into values easy to compare.
 */
package com.velvovik.cloud.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.R;
import com.velvovik.cloud.account.OfflineCache;
import com.velvovik.cloud.activitys.DialogMessageActivity;
import com.velvovik.cloud.activitys.MainViewActivity;
import com.velvovik.cloud.data.DialogData;
import com.velvovik.cloud.data.DialogMessageData;
import com.velvovik.cloud.database.DatabaseHelper;
import com.velvovik.cloud.fragmentitem.ChatTestBase;
import com.velvovik.cloud.manager.ChatDataBaseManager;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;

import standin.State;

/** The socket's rules: reconnection, refused sends, and how received messages are kept and paged. */
public class SocketChatTest extends ChatTestBase {

    @Test
    public void reconnectsAfterTheServerDropsTheSocket() throws Exception {
        signInToChat("alice@example.com", "alice-password", 1);
        final String id = privateDialog();
        chat.dropSockets(1);
        waitUntil("reconnected", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A connection count of 2 means exactly one reconnect after the drop, and a socket
                // count of 1 that no duplicate socket stayed open; the connect state must also be
                // back to 3.
                return chat.connectionCount(1) == 2 && chat.socketCount(1) == 1
                        && SocketChatManager.getInstance().getConnectState() == 3;
            }
        });
        // A message sent after the drop is counted unread only if the new socket delivers it.
        chat.injectMessage(id, 2, "message", "after the drop", null);
        waitUntil("message after the drop", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ChatDataBaseManager.getInstance().getTotalUnreadCount() == 1;
            }
        });
    }

    @Test
    public void expiredTokenIsRefreshedAndTheSocketComesBack() throws Exception {
        signInToChat("alice@example.com", "alice-password", 1);
        final String oldToken = AppSettings.getAuthToken(app);
        server.expireTokens();
        // Tokens are expired before the drop, so the reconnect must fetch a new token; the
        // assertion below checks it changed.
        chat.dropSockets(1);
        waitUntil("reconnected with a new token", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chat.connectionCount(1) == 2 && chat.socketCount(1) == 1
                        && SocketChatManager.getInstance().getConnectState() == 3;
            }
        });
        assertNotEquals(oldToken, AppSettings.getAuthToken(app));
    }

    @Test
    public void sendToADisabledMemberFailsWithTheTip() throws Exception {
        MainViewActivity main = signInToChat("alice@example.com", "alice-password", 1);
        String id = privateDialog();
        chat.injectMessage(id, 2, "message", "bye for now", null);
        messagesTab(main, "bye for now");
        State state = server.getState();
        // Member 2's enterprise state is set to 0 under the State lock, so sends to that member
        // are refused.
        synchronized (state) {
            for (State.EntMember member : state.entMembers) {
                if (member.member == 2) {
                    member.state = 0;
                }
            }
        }
        tap(main, "bye for now");
        final DialogMessageActivity conversation = open(DialogMessageActivity.class);
        type(conversation, R.id.chat_edit, "still there?");
        click(conversation, R.id.chat_send_btn);
        waitUntilShown(conversation, app.getString(R.string.yk_dialog_message_ent_member_disable_tip));
        // The refused message keeps its failure icon, and the server's dialog still holds only the
        // one message sent to member 1.
        assertEquals(View.VISIBLE, rowOf(conversation.findViewById(R.id.message_list), "still there?")
                .findViewById(R.id.dialog_message_normal_item_fail_iv).getVisibility());
        assertEquals(1, chat.getState().dialog(id).messages.size());
    }

    @Test
    public void receivedMessagesAreKeptInOrderAndPagedNewestFirst() throws Exception {
        signInToChat("alice@example.com", "alice-password", 1);
        final String id = privateDialog();
        // The first message makes the dialog known to the app; the other 59 then arrive at once.
        chat.injectMessage(id, 2, "message", "number 1", null);
        waitForLastMessage("number 1");
        for (int i = 2; i <= 60; i++) {
            chat.injectMessage(id, 2, "message", "number " + i, null);
        }
        waitForLastMessage("number 60");
        // The newest page is 50 messages: of 60 sent, that is numbers 11 to 60, oldest first.
        ArrayList<DialogMessageData> latest = ChatDataBaseManager.getInstance().getMessagesForDialog(id);
        assertEquals(contents(11, 60), contents(latest));
        long first = chat.getState().dialog(id).messages.get(0).dateline;
        long last = chat.getState().dialog(id).messages.get(59).dateline;
        // Asked with the first and last datelines and 50, 50, the query returns the 10 messages
        // older than the first page: 60 - 50 leaves numbers 1 to 10.
        ArrayList<DialogMessageData> older = ChatDataBaseManager.getInstance().queryMessages(id, first, last, 50, 50);
        assertEquals(contents(1, 10), contents(older));
        assertTrue(ChatDataBaseManager.getInstance().hasDialog(id));
    }

    @Test
    public void conversationsComeBackWhenTheChatDatabaseIsGone() throws Exception {
        signInToChat("alice@example.com", "alice-password", 1);
        final String id = privateDialog();
        chat.injectMessage(id, 2, "message", "before the loss", null);
        waitForLastMessage("before the loss");
        // The database goes as on an organisation switch, the datelines stay; the app starts anew.
        DatabaseHelper.close();
        OfflineCache.clearChatDb();
        SocketChatManager.release();
        SocketChatManager.getInstance().tryConnect();
        waitUntil("synced again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SocketChatManager.getInstance().getConnectState() == 3;
            }
        });
        // The dialog and its last message can only come back by syncing from the server, since the
        // local database was cleared.
        waitForLastMessage("before the loss");
    }

    private void waitForLastMessage(final String text) throws Exception {
        waitUntil(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ArrayList<DialogData> dialogs = ChatDataBaseManager.getInstance().getChatDialogs();
                // Requires exactly one dialog, so a duplicate dialog for the same conversation
                // also fails the wait.
                return dialogs.size() == 1 && text.equals(dialogs.get(0).getLastMessage());
            }
        });
    }

    /**
     * Produces the same "number N," format as the list overload, trailing comma included;
     * contents(1, 3) gives "number 1,number 2,number 3,", so equal strings mean the same messages
     * in the same order.
     */
    private static String contents(int from, int to) {
        StringBuilder text = new StringBuilder();
        for (int i = from; i <= to; i++) {
            text.append("number ").append(i).append(',');
        }
        return text.toString();
    }

    private static String contents(ArrayList<DialogMessageData> messages) {
        StringBuilder text = new StringBuilder();
        for (DialogMessageData message : messages) {
            text.append(message.getContent()).append(',');
        }
        return text.toString();
    }
}
