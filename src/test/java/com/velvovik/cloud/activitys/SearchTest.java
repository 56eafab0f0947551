package com.velvovik.cloud.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.DialogData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.fragmentitem.ChatTestBase;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Search from the Libraries, Messages and Contacts tabs (J46). */
public class SearchTest extends ChatTestBase {

    /** Types the keyword into the search screen's field in its action bar. */
    private void search(SearchActivity search, String keyword) {
        View edit = search.getWindow().getDecorView().findViewById(R.id.search_stick_edit);
        if (edit == null) {
            edit = search.getSupportActionBar().a().findViewById(R.id.search_stick_edit);
        }
        assertNotNull(edit);
        ((EditText) edit).setText(keyword);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void searchFindsTheFileTheMessageAndTheMemberAndOpensThem() throws Exception {
        MainViewActivity main = signInToChat("alice@example.com", "alice-password", 1);
        String dialog = privateDialog();
        chat.injectMessage(dialog, 2, "message", "the welcome note is ready", null);
        messagesTab(main, "the welcome note is ready");

        clickMenu(main, R.id.btn_menu_search);
        SearchActivity messages = open(SearchActivity.class);
        search(messages, "welcome");
        waitUntilShown(messages, "the welcome note is ready");
        tap(messages, "the welcome note is ready");
        Intent conversation = waitForStart(DialogMessageActivity.class);
        assertEquals(dialog, ((DialogData) conversation.getParcelableExtra("dialog_data")).getId());
        assertEquals(true, conversation.getBooleanExtra("is_redirect", false));

        openTab(main, 1);
        clickMenu(main, R.id.btn_lib_menu_search);
        SearchActivity files = open(SearchActivity.class);
        search(files, "welcome");
        waitUntilShown(files, "welcome.txt");
        tap(files, "welcome.txt");
        Intent location = waitForStart(FileListActivity.class);
        assertEquals(1, location.getIntExtra("mount_id", 0));
        assertEquals("Documents/welcome.txt", location.getStringExtra("fullpath"));

        openTab(main, 2);
        final MainViewActivity home = main;
        waitUntil("contacts search offered", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return menuItem(home, R.id.btn_contacts_search) != null;
            }
        });
        clickMenu(main, R.id.btn_contacts_search);
        SearchActivity contacts = open(SearchActivity.class);
        search(contacts, "bob");
        waitUntilShown(contacts, "Bob Example");
        tap(contacts, "Bob Example");
        Intent card = waitForStart(MemberDetailActivity.class);
        assertEquals(2, ((MemberData) card.getParcelableExtra("member_data")).getMemberId());
    }
}
