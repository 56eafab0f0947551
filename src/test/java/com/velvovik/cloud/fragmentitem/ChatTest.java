package com.velvovik.cloud.fragmentitem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.DialogMessageActivity;
import com.velvovik.cloud.activitys.DialogPrivateSettingActivity;
import com.velvovik.cloud.activitys.MainViewActivity;
import com.velvovik.cloud.manager.ChatDataBaseManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;

import standin.chat.ChatState;

public class ChatTest extends ChatTestBase {

    @Test
    public void messageFromAnotherMemberArrivesLiveAndIsReadWhenOpened() throws Exception {
        MainViewActivity main = signInToChat("alice@example.com", "alice-password", 1);
        final String id = privateDialog();
        chat.injectMessage(id, 2, "message", "hi alice", null);

        View row = rowOf(messagesTab(main, "hi alice"), "hi alice");
        assertEquals("Bob Example", ((TextView) row.findViewById(R.id.message_dialog_title_tv)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.message_dialog_red_message_count_tv)).getText().toString());
        assertEquals(1, ChatDataBaseManager.getInstance().getTotalUnreadCount());

        tap(main, "hi alice");
        DialogMessageActivity conversation = open(DialogMessageActivity.class);
        waitUntilShown(conversation, "hi alice");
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
    public void textAndMentionSentFromTheAppReachTheOtherMemberLive() throws Exception {
        MainViewActivity main = signInToChat("alice@example.com", "alice-password", 1);
        String id = privateDialog();
        chat.injectMessage(id, 2, "message", "are you there?", null);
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
        assertTrue(avatar.performLongClick());
        EditText edit = (EditText) conversation.findViewById(R.id.chat_edit);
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
        assertEquals("hello", bob.get("message").get(0).getString("content"));
        assertEquals(1, bob.get("message").get(0).getInt("sender"));
        assertTrue(bob.get("message").get(1).getString("content"), bob.get("message").get(1).getString("content").startsWith("@Bob Example"));
        ChatState.Dialog dialog = chat.getState().dialog(id);
        assertEquals(3, dialog.messages.size());
        waitUntilShown(conversation, "see you");
    }

    @Test
    public void conversationIsPinnedOnTheServerAndDeletedFromTheList() throws Exception {
        MainViewActivity main = signInToChat("alice@example.com", "alice-password", 1);
        final String id = privateDialog();
        chat.injectMessage(id, 2, "message", "pin me", null);
        ListView list = messagesTab(main, "pin me");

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
        assertTrue(!ChatDataBaseManager.getInstance().hasDialog(id));
        assertEquals(0, ChatDataBaseManager.getInstance().getChatDialogs().size());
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
