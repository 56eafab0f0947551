/*
 * Searches from three places: the Libraries, Messages and Contacts tabs, and the inside of one
 * library. For each, the tests check which kinds of results appear and what each result opens.
 * Test data goes into the server state, or arrives as a chat message, before the search; the
 * keyword is then typed into the search screen's field. Result rows are counted by the data object
 * set as each row's tag. Taps are checked through the intents that waitForStart captures rather
 * than through the screens those intents would open. One test seeds an enterprise whose trial has
 * expired, to check that its results are refused while results from the open enterprise still
 * open.
 */
package com.velvovik.cloud.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.DialogData;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.fragmentitem.ChatTestBase;

import java.util.concurrent.Callable;

import org.junit.Test;

import standin.State;

/** Search from the Libraries, Messages and Contacts tabs and from inside a library. */
public class SearchTest extends ChatTestBase {

    /** Types the keyword into the search screen's field in its action bar. */
    private void search(SearchActivity search, String keyword) {
        // The field may sit in the window's view tree or only in the action bar's custom view, so
        // both places are searched before the test asserts it was found.
        View edit = search.getWindow().getDecorView().findViewById(R.id.search_stick_edit);
        if (edit == null) {
            edit = search.getSupportActionBar().getCustomView().findViewById(R.id.search_stick_edit);
        }
        assertNotNull(edit);
        ((EditText) edit).setText(keyword);
        // Idling runs the work posted by the text change before the test polls for results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The results of one kind the all-kinds search screen shows. */
    private static int rows(SearchActivity search, Class<?> kind) {
        // Each result row is a direct child of content_ll. Its tag is the data object behind it,
        // so counting tags of one class counts the results of that kind.
        ViewGroup content = (ViewGroup) search.findViewById(R.id.content_ll);
        int rows = 0;
        for (int i = 0; i < content.getChildCount(); i++) {
            if (kind.isInstance(content.getChildAt(i).getTag())) {
                rows++;
            }
        }
        return rows;
    }

    @Test
    public void oneWordFindsTheFileTheMessageAndTheMemberAndEachResultOpens() throws Exception {
        State state = server.getState();
        // The server state is changed under its own lock.
        synchronized (state) {
            byte[] plan = "Bob's plan\n".getBytes("UTF-8");
            // Commits a file to library 1 at Documents/bob-plan.txt with the blob just stored and
            // its byte length.
            state.commitFile(1, "Documents/bob-plan.txt", state.putBlob(plan), plan.length, 2, "create", 0);
        }
        MainViewActivity main = signInToChat("alice@example.com", "alice-password", 1);
        String dialog = privateDialog();
        // The message's dateline from the server's reply is kept, so the test can check that the
        // conversation opens at this message.
        long sent = chat.injectMessage(dialog, 2, "message", "bob has the plan ready", null).get("dateline").getAsLong();
        messagesTab(main, "bob has the plan ready");

        // The Messages tab searches messages and members, not files.
        clickMenu(main, R.id.btn_menu_search);
        SearchActivity messages = open(SearchActivity.class);
        search(messages, "bob");
        waitUntilShown(messages, "bob has the plan ready");
        final SearchActivity shown = messages;
        waitUntil("Bob among the members", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Exactly one member row must match the keyword.
                return rows(shown, MemberData.class) == 1;
            }
        });
        // The file holds the keyword in its name but must not appear here, since this tab does not
        // search files.
        assertFalse(shows(messages, "bob-plan.txt"));
        tap(messages, "bob has the plan ready");
        Intent conversation = waitForStart(DialogMessageActivity.class);
        assertEquals(dialog, ((DialogData) conversation.getParcelableExtra("dialog_data")).getId());
        // The conversation is opened at the found message and marked as a redirect.
        assertEquals(sent, conversation.getLongExtra("dateline", 0));
        assertEquals(true, conversation.getBooleanExtra("is_redirect", false));

        openTab(main, 1);
        clickMenu(main, R.id.btn_lib_menu_search);
        SearchActivity files = open(SearchActivity.class);
        search(files, "bob");
        waitUntilShown(files, "bob-plan.txt");
        tap(files, "bob-plan.txt");
        Intent location = waitForStart(FileListActivity.class);
        assertEquals(1, location.getIntExtra("mount_id", 0));
        // The file result opens the file list of library 1 at the file's full path.
        assertEquals("Documents/bob-plan.txt", location.getStringExtra("fullpath"));

        openTab(main, 2);
        final MainViewActivity home = main;
        // The contacts search item is not offered as soon as the tab opens, so the test polls the
        // rebuilt menu until it appears.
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
        // The member result opens the member card of member 2.
        assertEquals(2, ((MemberData) card.getParcelableExtra("member_data")).getMemberId());

        // The same search screen is reused with a new keyword; departments are found as well as
        // members.
        search(contacts, "engineering");
        waitUntilShown(contacts, "Engineering");
        tap(contacts, "Engineering");
        Intent department = waitForStart(EntDepartmentActivity.class);
        assertEquals(1, ((GroupData) department.getParcelableExtra("group_data")).getId());
        assertEquals(1, department.getIntExtra("ent_id", 0));
    }

    @Test
    public void theLibrariesTabSearchesAllLibrariesAndALibraryOnlyItself() throws Exception {
        MainViewActivity main = signIn("alice@example.com", "alice-password");
        openTab(main, 1);
        clickMenu(main, R.id.btn_lib_menu_search);
        SearchActivity all = open(SearchActivity.class);

        // Four files hold a dot: three are shown, with a link to the list of all of them.
        search(all, ".");
        waitUntilShown(all, "More Files");
        assertEquals(3, rows(all, FileData3.class));
        tap(all, "More Files");
        final SearchActivity files = open(SearchActivity.class);
        waitUntil("all four files listed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = (ListView) files.findViewById(R.id.list);
                // The full list must hold all four files plus its header rows. With one header
                // view, for example, the count is 5.
                return list.getAdapter() != null && list.getAdapter().getCount() == 4 + list.getHeaderViewsCount();
            }
        });

        // The first search screen is still open, so it is searched again, now for libraries by
        // name.
        search(all, "library");
        waitUntilShown(all, "Team Library");
        tap(all, "Team Library");
        final FileListActivity library = open(FileListActivity.class);
        // The library result opens the file list of library 1.
        assertEquals(1, library.getIntent().getIntExtra("mount_id", 0));
        waitUntil("search offered in the library", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return menuItem(library, R.id.btn_menu_search) != null;
            }
        });
        clickMenu(library, R.id.btn_menu_search);
        SearchActivity inside = open(SearchActivity.class);

        search(inside, ".");
        waitUntilShown(inside, "welcome.txt");
        assertEquals(3, rows(inside, FileData3.class));
        assertFalse(shows(inside, "todo.txt"));
        assertFalse(shows(inside, "More Files"));

        search(inside, "library");
        // Library names are not searched from inside a library, so this keyword finds nothing.
        waitUntilShown(inside, "Nothing found");
        assertFalse(shows(inside, "Team Library"));
    }

    @Test
    public void resultsOfAnOverdueEnterpriseStayClosed() throws Exception {
        // Seeds enterprise 9, an expired trial that account 1 belongs to, with library Archive
        // holding welcome-2019.txt, so the search finds a file from each enterprise.
        server.seed("{\"enterprises\": [{\"id\": 9, \"name\": \"Old Corp\", \"trial\": 1, \"is_expired\": 1, \"state\": 1,"
                + " \"super_admin\": 1, \"members\": [{\"member\": 1, \"role_ids\": [1]}]}],"
                + " \"libraries\": [{\"org_id\": 9, \"mount_id\": 9, \"ent\": 9, \"name\": \"Archive\", \"owner\": 1,"
                + " \"members\": [{\"member\": 1, \"role_id\": 1}], \"files\": [{\"path\": \"welcome-2019.txt\", \"content\": \"2019\"}]}]}");
        MainViewActivity main = signIn("alice@example.com", "alice-password");
        openTab(main, 1);
        clickMenu(main, R.id.btn_lib_menu_search);
        SearchActivity search = open(SearchActivity.class);

        search(search, "welcome");
        waitUntilShown(search, "welcome-2019.txt");
        waitUntilShown(search, "welcome.txt");
        tap(search, "welcome-2019.txt");
        // The expired enterprise's file does not open; a dialog names the expired trial instead.
        assertNotNull(findText(dialog(), "The trial of Old Corp has expired"));
        // Requests go out one after another: the location the app opens next is the one of the open enterprise.
        tap(search, "welcome.txt");
        assertEquals(1, waitForStart(FileListActivity.class).getIntExtra("mount_id", 0));
    }
}
