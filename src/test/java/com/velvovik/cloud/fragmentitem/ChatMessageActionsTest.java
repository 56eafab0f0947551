package com.velvovik.cloud.fragmentitem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;
import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.DialogMessageActivity;
import com.velvovik.cloud.activitys.DialogMessagePreferenceDetailActivity;
import com.velvovik.cloud.activitys.FileListActivity;
import com.velvovik.cloud.activitys.FolderActivity;
import com.velvovik.cloud.data.DialogMessageData;
import com.velvovik.cloud.manager.ChatDataBaseManager;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.chat.ChatState;

public class ChatMessageActionsTest extends ChatScreenTestBase {

    @Test
    public void textMessageIsCopiedAndDeleted() throws Exception {
        DialogMessageActivity conversation = openConversation("the door code is 4711");

        // The long-press menu offers copy; the clipboard's first item must then hold the message
        // text exactly.
        longPress(conversation, "the door code is 4711");
        tap(dialog(), app.getString(R.string.copy));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("the door code is 4711", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        longPress(conversation, "the door code is 4711");
        // Deleting removes the message from the screen and from the local store for this dialog at
        // once, with no wait.
        tap(dialog(), app.getString(R.string.delete));
        assertFalse(shows(conversation, "the door code is 4711"));
        assertTrue(ChatDataBaseManager.getInstance().getMessagesForDialog(dialogId).isEmpty());
    }

    @Test
    public void fileMessageIsSavedToALibraryAndFoundInItsOwn() throws Exception {
        DialogMessageActivity conversation = openConversation("here are the notes");
        // Bob shares Documents/notes.md with preview and read rights; the conversation shows the
        // file's name.
        chat.injectMessage(dialogId, 2, "message", "", fileOf(1, "Documents/notes.md"), "", new JsonObject(),
                permissions("file_preview", "file_read"));
        waitUntilShown(conversation, "notes.md");

        longPress(conversation, "notes.md");
        tap(dialog(), "Save to library");
        // Saving copies into Reports of the Team Library; waitForFile polls the library server
        // until that path exists.
        pickFolder(open(FolderActivity.class), "Team Library", "Reports");
        waitForFile(1, "Reports/notes.md");

        longPress(conversation, "notes.md");
        tap(dialog(), "Show location");
        Intent located = waitForStart(FileListActivity.class);
        // Show location points at the file's source, mount 1 and Documents/notes.md, not at the
        // copy just saved in Reports.
        assertEquals(1, located.getIntExtra("mount_id", 0));
        assertEquals("Documents/notes.md", located.getStringExtra("fullpath"));
    }

    @Test
    public void messageDetailCollectsAndSavesTheFile() throws Exception {
        openConversation("the report is in");
        chat.injectMessage(dialogId, 2, "message", "", fileOf(1, "Reports/q1.txt"), "", new JsonObject(),
                permissions("file_preview", "file_read"));
        // The detail screen is built from the stored message, so the test waits for the local copy
        // that holds q1.txt.
        final DialogMessageData message = storedFileMessage("q1.txt");

        // The detail screen has no starter in the app; it is opened as a caller would.
        Intent intent = new Intent(app, DialogMessagePreferenceDetailActivity.class);
        intent.putExtra("dialog_message_data", message);
        DialogMessagePreferenceDetailActivity detail = launch(DialogMessagePreferenceDetailActivity.class, intent);
        assertTrue(shows(detail, "q1.txt"));

        click(detail, R.id.message_preference_act_collect_add_rl);
        // Collecting marks the message as a favorite of member 1 on the chat server; the remove
        // row then becomes visible, and using it empties the set again.
        waitUntil("collected on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return favorite(message.getMessageId()).contains(1);
            }
        });
        assertEquals(View.VISIBLE, detail.findViewById(R.id.message_preference_act_collect_del_rl).getVisibility());
        click(detail, R.id.message_preference_act_collect_del_rl);
        waitUntil("uncollected on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return favorite(message.getMessageId()).isEmpty();
            }
        });

        click(detail, R.id.message_preference_act_more_rl);
        tap(dialog(), app.getString(R.string.message_preference_sendto_file));
        pickFolder(open(FolderActivity.class), "Team Library", "Documents");
        // Sending to a file saves the shared Reports/q1.txt into Documents, so the library gains
        // Documents/q1.txt.
        waitForFile(1, "Documents/q1.txt");
    }

    @Test
    public void fileWithoutTheDownloadRightIsNotSaved() throws Exception {
        DialogMessageActivity conversation = openConversation("only to look at");
        // Only file_preview is granted, without file_read, so both save paths must be refused.
        chat.injectMessage(dialogId, 2, "message", "", fileOf(1, "Reports/q1.txt"), "", new JsonObject(),
                permissions("file_preview"));
        waitUntilShown(conversation, "q1.txt");

        longPress(conversation, "q1.txt");
        tap(dialog(), "Save to library");
        // The refusal is a toast, read as the latest one shown.
        assertEquals(app.getString(R.string.yk_dialog_message_save_file_error_tip), ShadowToast.getTextOfLatestToast());

        Intent intent = new Intent(app, DialogMessagePreferenceDetailActivity.class);
        intent.putExtra("dialog_message_data", storedFileMessage("q1.txt"));
        DialogMessagePreferenceDetailActivity detail = launch(DialogMessagePreferenceDetailActivity.class, intent);
        click(detail, R.id.message_preference_act_more_rl);
        tap(dialog(), app.getString(R.string.message_preference_sendto_file));
        // The detail screen refuses with the formatted no-right message naming the action.
        assertEquals(String.format(app.getString(R.string.format_no_right_to), app.getString(R.string.message_preference_sendto_file)),
                ShadowToast.getTextOfLatestToast());

        Intent started;
        // Drains every activity started so far and checks that none was the folder picker, so
        // neither refusal went on to open it.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            assertFalse(started.getComponent() != null
                    && FolderActivity.class.getName().equals(started.getComponent().getClassName()));
        }
    }

    /**
     * Returns a copy of the members who marked the message as a favorite, taken under the chat
     * state's lock so callers can poll it without holding the lock; a message id not in the dialog
     * fails with an AssertionError.
     */
    private java.util.Set<Integer> favorite(String messageId) {
        ChatState state = chat.getState();
        synchronized (state) {
            for (ChatState.Message m : state.dialog(dialogId).messages) {
                if (m.id.equals(messageId)) {
                    return new java.util.TreeSet<Integer>(m.favorite);
                }
            }
        }
        throw new AssertionError("no message " + messageId);
    }
}
