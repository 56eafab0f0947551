/*
 * Checks that a message Alice received can be forwarded from its detail screen into a newly
 * created conversation with a third member, Carol. It also checks that Carol's listener receives
 * the message with Alice as sender. The test first adds Carol to the server and links her to
 * enterprise 1, and waits for the incoming message to be stored locally so the detail screen can
 * be built from it. It then walks the detail screen, the forward choice, the dialog picker and the
 * create-dialog screen.
 */
package com.velvovik.cloud.fragmentitem;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.CreateDialogActivity;
import com.velvovik.cloud.activitys.DialogMessagePreferenceDetailActivity;
import com.velvovik.cloud.activitys.DialogSelectActivity;
import com.velvovik.cloud.data.DialogMessageData;
import com.velvovik.cloud.manager.ChatDataBaseManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;

import standin.State;

public class ChatForwardTest extends ChatTestBase {

    @Test
    public void messageForwardedToANewConversationReachesTheThirdMember() throws Exception {
        server.seed("{\"members\":[{\"id\":3,\"name\":\"Carol Example\",\"email\":\"carol@example.com\",\"plain_password\":\"carol-password\"}]}");
        State state = server.getState();
        // Links member 3 to enterprise 1, changed under the state's lock.
        synchronized (state) {
            State.EntMember carol = new State.EntMember();
            carol.ent = 1;
            carol.member = 3;
            state.entMembers.add(carol);
        }
        signInToChat("alice@example.com", "alice-password", 1);
        final String id = privateDialog();
        chat.injectMessage(id, 2, "message", "please pass this on", null);
        // The detail screen needs the stored DialogMessageData, so the test waits until exactly
        // one message is in the local database for this dialog.
        waitUntil("message stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ChatDataBaseManager.getInstance().getMessagesForDialog(id).size() == 1;
            }
        });
        final Map<String, List<JSONObject>> carol = listenAs(3);

        // The message's detail screen has no starter in the app; it is opened as a caller would.
        DialogMessageData message = ChatDataBaseManager.getInstance().getMessagesForDialog(id).get(0);
        Intent detailIntent = new Intent(app, DialogMessagePreferenceDetailActivity.class);
        detailIntent.putExtra("dialog_message_data", message);
        DialogMessagePreferenceDetailActivity detail = launch(DialogMessagePreferenceDetailActivity.class, detailIntent);
        click(detail, R.id.message_preference_act_send_rl);
        tap(dialog(), app.getString(R.string.message_preference_forward_to_dialog));
        DialogSelectActivity select = open(DialogSelectActivity.class);
        click(select, R.id.dialog_select_create_ll);
        Intent createIntent = waitForStart(CreateDialogActivity.class);
        CreateDialogActivity create = launch(CreateDialogActivity.class, createIntent);
        waitUntilShown(create, "Carol Example");
        tap(create, "Carol Example");
        // The created dialog goes back to the picker as the create screen's result; dialogOk then
        // confirms the forward.
        returnResult(select, createIntent, create);
        dialogOk();

        waitUntil("the message at Carol", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (carol) {
                    return !carol.get("message").isEmpty();
                }
            }
        });
        JSONObject forwarded = carol.get("message").get(0);
        assertEquals("please pass this on", forwarded.getString("content"));
        assertEquals(1, forwarded.getInt("sender"));
        // Content and sender are Alice's forwarded text and her id 1; the dialog id asserted is
        // that of the new conversation, not the one the message came from.
        assertEquals("private:1&3&1", forwarded.getString("dialog_id"));
    }
}
