/*
 * Helpers for Robolectric tests of the settings screens, built on LibraryTestBase's main activity
 * and its waitUntil. Each step acts on real views or on the activity's own callbacks, then runs
 * the main looper until it is idle, so work the app posted in reply has run before the test checks
 * anything. settingTab comes first to reach the settings fragment; tap, clickMenu, typeCode,
 * waitUntilFinished and returnResult then drive the screens it opens.
 */
package com.velvovik.cloud.fragmentitem;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.velvovik.cloud.R;

import java.util.concurrent.Callable;

import org.robolectric.fakes.RoboMenu;

/** Opens the Settings tab, drives its screens, and sends the app to the background and back as the system does. */
public abstract class SettingTestBase extends LibraryTestBase {

    protected SettingFragment settingTab() throws Exception {
        // The tab strip is the first child of the indicator view; its fourth child (index 3) is
        // the settings tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(0);
        assertTrue(tabs.getChildAt(3).performClick());
        waitUntil("settings tab", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Looked up by the tag format FragmentPagerAdapter gives its pages,
                // android:switcher:<pager id>:<position>, so position 3 matches the tab clicked
                // above.
                SettingFragment tab = (SettingFragment) main.getSupportFragmentManager()
                        .findFragmentByTag("android:switcher:" + R.id.pager + ":3");
                // Ready only once the page is shown and the account line has text, so callers get
                // the loaded account rather than an empty layout.
                return tab != null && tab.getView() != null && tab.getView().isShown()
                        && ((TextView) tab.getView().findViewById(R.id.tv_setting_account)).length() > 0;
            }
        });
        return (SettingFragment) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3");
    }

    /** The first view under root that shows the text, or null. */
    protected static View findText(View root, String text) {
        return findView(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    protected static String text(View root, int id) {
        // Fails with ClassCastException when the id names a view that is not a TextView, and with
        // NullPointerException when no view has that id.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected void tap(View root, int id) {
        View view = root.findViewById(id);
        // The test fails when the id is absent or when no click listener handled the click; the
        // looper then runs so the click's follow-up work is done on return.
        assertNotNull(view);
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an options menu item of the screen, as a tap on the action bar does. */
    protected void clickMenu(Activity activity, int id) {
        // A fresh menu each call: the activity inflates its options into it and then prepares it,
        // as the system does before showing the action bar, so an item hidden in preparation is
        // not found and the assert fails.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem item = menu.findItem(id);
        assertNotNull("menu item offered", item);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void waitUntilFinished(final Activity activity) throws Exception {
        waitUntil(activity.getClass().getSimpleName() + " to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // isFinishing turns true as soon as finish() is called, before the activity is
                // destroyed.
                return activity.isFinishing();
            }
        });
    }

    /** Hands what a closed screen set as its result to the screen that started it. */
    protected void returnResult(Activity parent, Intent started, Activity child) {
        // The parent receives the child's result code and intent as if the child had returned
        // them; started must be the intent the parent launched so the result is matched to it. Use
        // it after waitUntilFinished, once the child has set its result.
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types a number lock code as the keyboard does: each digit goes into the field that has the focus. */
    protected void typeCode(View lockView, String code) {
        int[] ids = {R.id.pwd_et1, R.id.pwd_et2, R.id.pwd_et3, R.id.pwd_et4};
        for (char digit : code.toCharArray()) {
            EditText focused = null;
            for (int id : ids) {
                EditText field = (EditText) lockView.findViewById(id);
                // The focused field is looked up afresh for each digit, so after the looper runs
                // the next digit goes wherever the app moved the focus; "1234" fills the four
                // fields in turn only if the app moves the focus on.
                if (field.isFocused()) {
                    focused = field;
                }
            }
            assertNotNull("a code field has the focus", focused);
            focused.setText(String.valueOf(digit));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
