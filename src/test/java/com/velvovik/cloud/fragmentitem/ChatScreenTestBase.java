/*
 * Shared setup and polling helpers for the chat screen tests. openConversation signs Alice in, has
 * Bob write in their private dialog and opens it, recording the main activity and dialog id in
 * fields that storedFileMessage and the subclasses rely on afterwards. The other helpers build
 * file and permission JSON as the chat server sends it, and wait for listener events, library
 * files or stored messages. They also drive views by the text they show: long presses, list rows
 * found by text, and the two-step library folder picker.
 */
package com.velvovik.cloud.fragmentitem;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.DialogMessageActivity;
import com.velvovik.cloud.activitys.FolderActivity;
import com.velvovik.cloud.data.DialogMessageData;
import com.velvovik.cloud.manager.ChatDataBaseManager;
import com.velvovik.cloud.activitys.MainViewActivity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import standin.State;
import standin.chat.ChatServer;

/** Opens a conversation of Alice and Bob as Alice does, and makes file messages from the library's files. */
public abstract class ChatScreenTestBase extends ChatTestBase {

    /**
     * Set by openConversation; null until it runs.
     */
    protected MainViewActivity main;
    /**
     * Set by openConversation; storedFileMessage and the subclasses' dialog lookups read it, so
     * openConversation must run first.
     */
    protected String dialogId;

    /** Signs in as Alice, lets Bob write the text in their private dialog, and opens it from the Messages tab. */
    protected DialogMessageActivity openConversation(String text) throws Exception {
        main = signInToChat("alice@example.com", "alice-password", 1);
        dialogId = privateDialog();
        chat.injectMessage(dialogId, 2, "message", text, null);
        messagesTab(main, text);
        tap(main, text);
        DialogMessageActivity conversation = open(DialogMessageActivity.class);
        waitUntilShown(conversation, text);
        // The conversation's first history fetch is through when its pieces reach back to 0.
        waitUntil("history loaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ChatDataBaseManager.getInstance().getDialogPieces(dialogId).startsWith("0-");
            }
        });
        return conversation;
    }

    /** A message's file entry for a file of the library, as the chat server sends it. */
    protected JsonArray fileOf(int mount, String fullpath) {
        // Looks the node up under the state's lock and fails with its path when the library has no
        // such node.
        State state = server.getState();
        synchronized (state) {
            State.Node n = state.node(mount, fullpath);
            assertNotNull(fullpath, n);
            return ChatServer.fileJson(n);
        }
    }

    protected static JsonArray permissions(String... names) {
        JsonArray array = new JsonArray();
        for (String name : names) {
            // Each name becomes one string element, in order; no names give an empty array.
            array.add(name);
        }
        return array;
    }

    /** Waits for the first event of the kind a listening member receives, and returns it. */
    protected JSONObject first(final Map<String, List<JSONObject>> received, final String event) throws Exception {
        // Polls until the listener has at least one event of this kind, then returns the earliest;
        // both reads are taken under the map's lock.
        waitUntil(event, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (received) {
                    return !received.get(event).isEmpty();
                }
            }
        });
        synchronized (received) {
            return received.get(event).get(0);
        }
    }

    /** Long-presses what shows the text: the nearest view that takes a long press. */
    protected void longPress(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        assertNotNull("\"" + text + "\" shown", view);
        // Climbs from the view showing the text toward the root until a view is long-clickable and
        // handles the long click. The short-circuit means performLongClick is only tried on
        // long-clickable views. Reaching the window root, whose parent is no View, fails the
        // assertion.
        while (!(view.isLongClickable() && view.performLongClick())) {
            assertTrue("a view that takes a long press", view.getParent() instanceof View);
            view = (View) view.getParent();
        }
        // Idling the main looper lets the menu that the long press opens appear before the caller
        // taps it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The position in the list of the row that shows the text, or -1. */
    protected static int position(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter with no recycled view, so rows scrolled off
            // screen are found too; the first match wins.
            if (findText(list.getAdapter().getView(i, null, list), text) != null) {
                return i;
            }
        }
        return -1;
    }

    /** In the folder picker: picks the library, then the folder in it, then OK. */
    protected void pickFolder(FolderActivity folder, final String library, final String name) throws Exception {
        final ListView libraries = (ListView) folder.findViewById(R.id.pinned_list);
        // The library row is waited for before it is built and clicked; performClick returns true
        // only when the row has a click listener.
        waitUntil("library " + library, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return position(libraries, library) >= 0;
            }
        });
        assertTrue(libraries.getAdapter().getView(position(libraries, library), null, libraries).performClick());
        final ListView folders = (ListView) folder.findViewById(R.id.list);
        waitUntil("folder " + name, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The folder list may have no adapter yet, and that counts as not found.
                return folders.getAdapter() != null && position(folders, name) >= 0;
            }
        });
        View row = folders.getAdapter().getView(position(folders, name), null, folders);
        assertTrue(row.findViewById(R.id.folder_item_ll).performClick());
        // The picker has entered the folder once that folder's own row is no longer listed; only
        // then is OK pressed, so the chosen destination is that folder.
        waitUntil("in " + name, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return position(folders, name) < 0;
            }
        });
        shadowOf(folder).clickMenuItem(R.id.btn_ok_menu);
        // Runs what the OK press posted to the main thread before the caller starts waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the library holds a file at the path. */
    protected void waitForFile(final int mount, final String fullpath) throws Exception {
        waitUntil(fullpath + " in the library", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                State state = server.getState();
                synchronized (state) {
                    return state.node(mount, fullpath) != null;
                }
            }
        });
    }

    /** Waits until the conversation holds a file message of the file name, and returns it. */
    protected DialogMessageData storedFileMessage(final String filename) throws Exception {
        // A one-element array lets the anonymous Callable hand the match back, since it cannot
        // assign a local.
        final DialogMessageData[] found = new DialogMessageData[1];
        waitUntil(filename + " stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (DialogMessageData m : ChatDataBaseManager.getInstance().getMessagesForDialog(dialogId)) {
                    // Only the first file of each message is compared, and messages without files
                    // are skipped.
                    if (m.getFiles() != null && !m.getFiles().isEmpty() && filename.equals(m.getFiles().get(0).getFilename())) {
                        found[0] = m;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }
}
