package com.velvovik.cloud.activitys;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;

import com.android.internal.view.menu.MenuBuilder;

import com.velvovik.cloud.R;
import com.velvovik.cloud.ServerTestBase;

import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.State;

/** Helpers for driving the tabs, menus and lists of the screens as a person does. */
public abstract class ScreenTestBase extends ServerTestBase {

    protected ScreenTestBase() {
        this(false);
    }

    protected ScreenTestBase(boolean clockRuns) {
        super(clockRuns);
    }

    /** A colleague in Example Corp, added on the server before anyone signs in. */
    protected State.Member colleague(int id, String name, String email) {
        State st = server.getState();
        State.Member m = new State.Member();
        m.id = id;
        m.name = name;
        m.email = email;
        st.members.put(id, m);
        st.seenId("member", id);
        State.EntMember em = new State.EntMember();
        em.ent = 1;
        em.member = id;
        st.entMembers.add(em);
        return m;
    }

    /** Clicks the home screen's tab at the given position. */
    protected void openTab(MainViewActivity main, int position) {
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(0);
        assertTrue(tabs.getChildAt(position).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The options menu item as the screen builds it now, or null when the screen does not offer it. */
    protected MenuItem menuItem(Activity activity, int id) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem item = menu.findItem(id);
        return item != null && item.isVisible() ? item : null;
    }

    /** Picks an options menu item; it must be offered. */
    protected void clickMenu(Activity activity, int id) {
        MenuItem item = menuItem(activity, id);
        assertNotNull("menu item offered", item);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of a sub-menu; the sub-menu's item must be offered. */
    protected void clickSubMenu(Activity activity, int parentId, int id) {
        assertNotNull("menu item offered", menuItem(activity, parentId));
        clickMenu(activity, id);
    }

    protected static boolean shows(Activity activity, String text) {
        View found = findText(activity.getWindow().getDecorView(), text);
        return found != null && found.isShown();
    }

    protected void waitUntilShown(final Activity activity, final String text) throws Exception {
        waitUntil("\"" + text + "\" on " + activity.getClass().getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shows(activity, text);
            }
        });
    }

    /**
     * Taps what shows the text: the nearest view with a click listener, or the row of the list
     * that holds it.
     */
    protected void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    protected void tap(View root, String text) {
        View view = findText(root, text);
        assertNotNull("\"" + text + "\" shown", view);
        View row = view;
        while (!row.hasOnClickListeners() && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        if (row.hasOnClickListeners()) {
            assertTrue(row.performClick());
        } else {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            assertTrue(list.performItemClick(row, position, list.getItemIdAtPosition(position)));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog shown last; it must be showing. */
    protected static View dialog() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog", dialog);
        assertTrue("dialog showing", dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    /** Presses the shown dialog's confirm button. */
    protected static void dialogOk() {
        assertTrue(dialog().findViewById(R.id.library_dialog_positive).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Hands the result of a finished screen back to the screen that started it for a result, as
     * the system does.
     */
    protected void returnResult(Activity caller, Intent started, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Confirms the picked members while the server holds its answer, closes the loading dialog with back, waits
     * until the answer of the select screen's request (its adder's task field) has come back, and checks that the
     * app did not go back to the screen that opened the select screen.
     */
    protected void confirmAndCancel(ContactLibraryMemberSelectActivity select, String task,
                                    Class<? extends Activity> opener) throws Exception {
        synchronized (server.getState()) {
            click(select, R.id.select_container_member_selected_confirm_btn);
            ShadowDialog.getLatestDialog().onBackPressed();
        }
        Object adder = ReflectionHelpers.getField(select, "memberOperator");
        final AsyncTask<?, ?, ?> request = ReflectionHelpers.getField(adder, task);
        waitUntil("the answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return request.getStatus() == AsyncTask.Status.FINISHED;
            }
        });
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            assertFalse(next.getComponent() != null && opener.getName().equals(next.getComponent().getClassName()));
        }
    }
}
