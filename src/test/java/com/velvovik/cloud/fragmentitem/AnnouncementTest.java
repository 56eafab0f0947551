/*
 * Checks that a notice dialog's announcement is shown unread, and that opening it marks it read
 * both in the list and on the chat server. A notice dialog is created on the server and one
 * message with title and scope metadata is injected. The test waits for the local store to hold
 * it, opens the notices screen directly, walks into the announcement detail, and returns the
 * detail's result to the list.
 */
package com.velvovik.cloud.fragmentitem;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;
import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.AnnouncementActivity;
import com.velvovik.cloud.activitys.AnnouncementDetailActivity;
import com.velvovik.cloud.activitys.EntAnnouncementActivity;
import com.velvovik.cloud.manager.ChatDataBaseManager;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;

import standin.chat.ChatState;

public class AnnouncementTest extends ChatTestBase {

    @Test
    public void announcementShowsAsReadAfterItIsOpened() throws Exception {
        signInToChat("alice@example.com", "alice-password", 1);
        // Creates the notice dialog with members 1 and 2 and keeps its server id for the later
        // lookups.
        final String id = chat.createDialog("notice:1", "notice", "Example Corp", 1, "1", Arrays.asList(1, 2))
                .get("id").getAsString();
        JsonObject metadata = new JsonObject();
        metadata.addProperty("title", "Office closed on Friday");
        // The title is the row text searched for below; scope is the string of an empty JSON
        // array.
        metadata.addProperty("scope", "[]");
        chat.injectMessage(id, 2, "message", "The office is closed on Friday.", metadata);
        // Both the notice dialog and its single message must be stored before the notices screen
        // can list them.
        waitUntil("notice stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ChatDataBaseManager.getInstance().getNoticeDialogs().size() == 1
                        && ChatDataBaseManager.getInstance().getMessagesForDialog(id).size() == 1;
            }
        });

        // The Messages tab lists no notice dialogs (getChatDialogs leaves them out), so the
        // notices screen is opened as the tab's notice row would.
        AnnouncementActivity notices = launch(AnnouncementActivity.class, new Intent(app, AnnouncementActivity.class));
        tap(notices, "Example Corp");
        EntAnnouncementActivity list = open(EntAnnouncementActivity.class);
        waitUntilShown(list, "Office closed on Friday");
        View row = rowOf(list.findViewById(R.id.ent_announcement_lv), "Office closed on Friday");
        // Before opening, the row's unread marker is visible.
        assertEquals(View.VISIBLE, row.findViewById(R.id.ent_notice_unread_tv).getVisibility());

        tap(list, "Office closed on Friday");
        Intent detailIntent = waitForStart(AnnouncementDetailActivity.class);
        AnnouncementDetailActivity detail = launch(AnnouncementDetailActivity.class, detailIntent);
        // The detail is finished and its result returned to the list under the intent that started
        // it, as going back would.
        detail.finish();
        returnResult(list, detailIntent, detail);

        row = rowOf(list.findViewById(R.id.ent_announcement_lv), "Office closed on Friday");
        assertEquals(View.GONE, row.findViewById(R.id.ent_notice_unread_tv).getVisibility());
        // The read report reaches the server asynchronously, so member 1's unread count there is
        // polled until it is zero.
        waitUntil("read on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ChatState state = chat.getState();
                return state.unreadCount(state.dialog(id), 1) == 0;
            }
        });
    }
}
