/*
 * Each test gets a fresh StandInServer with ChatServer attached, the app aimed at its port, and a
 * lifecycle hook that tracks resumed activities; @After undoes all of this. Tests drive the app
 * through helpers that play the system's part. launch and open start activities the app asked for,
 * and runStartedServices runs started services. waitUntil pumps the paused main looper and those
 * services until a condition holds or 20 seconds pass. sendToBackground and bringBack pause and
 * resume exactly the screens that were in front, and signIn chains these helpers through the real
 * login screens.
 */
package com.velvovik.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.velvovik.cloud.activitys.LoginActivity;
import com.velvovik.cloud.activitys.MainViewActivity;
import com.velvovik.cloud.activitys.StartActivity;
import com.velvovik.cloud.authenticator.AuthenticatorActivity;
import com.velvovik.cloud.database.DataBaseHelper;
import com.velvovik.cloud.database.DatabaseHelper;

import standin.StandInServer;
import standin.chat.ChatServer;

/**
 * Starts the stand-in servers with the example seed and points the app at them through its own
 * custom server setting, as the long press on the start screen's logo does.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class ServerTestBase {

    protected StandInServer server;
    protected ChatServer chat;
    protected GKApplication app;

    /** The activities now in front; the harness leaves each screen it opens resumed. */
    protected final Set<Activity> resumed = new LinkedHashSet<Activity>();
    /**
     * The screens the latest sendToBackground paused, kept so bringBack resumes exactly those,
     * even though pausing emptied resumed.
     */
    private final List<Activity> sentAway = new ArrayList<Activity>();

    /** Whether waitUntil also lets the main looper's clock run on, so delayed posts are delivered too. */
    private final boolean clockRuns;

    protected ServerTestBase() {
        // By default the clock stays still, so only posts that are already due run while waiting.
        this(false);
    }

    protected ServerTestBase(boolean clockRuns) {
        this.clockRuns = clockRuns;
    }

    @Before
    public void startServers() throws Exception {
        // Port 0 is passed, and the port actually used is read back through getPort below.
        server = new StandInServer(0, new File("stubs/server/seed.json"));
        server.start();
        chat = ChatServer.attach(server);
        app = (GKApplication) RuntimeEnvironment.getApplication();
        AppSettings.setIpHost(app, "127.0.0.1:" + server.getPort());
        AppSettings.setDeploy(app, false);
        AccountHelper.refreshAccount(app);
        // Only resume, pause and destroy change resumed; the other callbacks are left empty.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                resumed.add(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                resumed.remove(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                resumed.remove(activity);
            }
        });
    }

    @After
    public void stopServers() {
        // Destroys every service that runStartedServices made; the map is filled only by that
        // method.
        for (Service service : services.values()) {
            service.onDestroy();
        }
        // DataBaseHelper and DatabaseHelper are separate classes, and both are closed.
        DataBaseHelper.closeAll();
        // The chat database helper is static and bound to the user folder it first opened.
        DatabaseHelper.close();
        // The null checks cover a startServers that failed part way, since @After still runs then.
        if (chat != null) {
            chat.stop();
        }
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Keyed by class name, so each service class is created once per test and later intents reuse
     * that instance, as the system does.
     */
    private final Map<String, Service> services = new HashMap<String, Service>();

    /** Starts the services the app asked for, as the system would. */
    @SuppressWarnings("unchecked")
    protected void runStartedServices() throws Exception {
        Intent intent;
        // Drains the queue, including intents that the services themselves start while the loop
        // runs, until none are left.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Service service = services.get(name);
            if (service == null) {
                // create() runs onCreate once, before the first onStartCommand.
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().get();
                services.put(name, service);
            }
            // The start id is the number of services known so far, not a count kept for each
            // service.
            service.onStartCommand(intent, 0, services.size());
        }
    }

    /** Runs the main looper and the started services, letting background work finish, until the condition holds. */
    protected void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // The 20-second limit is wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // idle() runs only tasks already due; on a paused looper, delayed posts wait until the
            // clock moves.
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (clockRuns) {
                // Moves the looper clock 100 ms each round, so the app's timers and delayed posts
                // fire during the wait.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            // A short real sleep lets background threads, such as network calls to the server,
            // make progress between rounds.
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Waits until the app has written the file on the phone, then checks it holds the server's copy of mount's path. */
    protected void waitForCopyOf(int mount, String path, final File saved) throws Exception {
        waitUntil("saved " + saved, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A non-empty file ends the wait; the byte comparison below then needs the whole
                // file to be written already.
                return saved.length() > 0;
            }
        });
        // Compares with the server's stored blob for that node's filehash, so the app must have
        // fetched the current version.
        assertArrayEquals(server.getState().blob(server.getState().node(mount, path).filehash),
                Files.readAllBytes(saved.toPath()));
    }

    /** Waits for the app to start an activity of the given class and returns its intent. */
    protected Intent waitForStart(final Class<? extends Activity> cls) throws Exception {
        // An array lets the anonymous Callable hand the intent back to this method.
        final Intent[] found = new Intent[1];
        waitUntil("start of " + cls.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next;
                // Intents for other classes are taken off the queue and dropped while searching,
                // so a later waitForStart cannot see them.
                while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                    if (next.getComponent() != null && cls.getName().equals(next.getComponent().getClassName())) {
                        found[0] = next;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** Starts the activity that the app asked for, as the system would. */
    protected <T extends Activity> T open(Class<T> cls) throws Exception {
        return launch(cls, waitForStart(cls));
    }

    protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // setup() runs create, start, resume and makes the screen visible, leaving it resumed; the
        // idle lets the work it posted run.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Signs in as a person does: the start screen's sign-in button, the login form, then the
     * account step; returns the home screen once it has left its loading layout.
     */
    protected MainViewActivity signIn(String username, String password) throws Exception {
        // Storage permissions are granted up front so no permission request stops the flow.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        StartActivity start = launch(StartActivity.class, new Intent(app, StartActivity.class));
        click(start, R.id.start_layout_login_btn);
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.login_username_et, username);
        type(login, R.id.login_password_et, password);
        click(login, R.id.login_loginbtn);
        // This screen is only opened; nothing is typed or clicked in it before the home screen is
        // awaited.
        open(AuthenticatorActivity.class);
        final MainViewActivity main = open(MainViewActivity.class);
        waitUntil("home screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View pager = main.findViewById(R.id.pager);
                // isShown needs the pager and all its parents to be visible, so this waits out the
                // loading layout.
                return pager != null && pager.isShown();
            }
        });
        return main;
    }

    /** The home button: every screen shown is paused; then the given time passes. */
    protected void sendToBackground(long millis) {
        // Cleared first so bringBack resumes only the screens from the latest call.
        sentAway.clear();
        sentAway.addAll(resumed);
        for (Activity activity : sentAway) {
            // performPause is not public, so it is called by reflection; its pause goes through
            // the lifecycle hook, which removes the screen from resumed.
            ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performPause");
        }
        // idleFor moves the clock, so delayed work the app queued while paused runs as it would
        // over that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The app is picked again from the recent apps: its screens resume. */
    protected void bringBack() {
        for (Activity activity : sentAway) {
            // Calls the non-public performResume with the boolean and String parameters it takes;
            // the looper then runs what resuming posted.
            ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performResume",
                    ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "bringBack"));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the item of that id in the bottom sheet now shown. */
    protected void chooseInSheet(int itemId) {
        // Only the most recent dialog is searched; an older sheet still open is ignored.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertNotNull(sheet);
        AbsListView items = findList(sheet.getWindow().getDecorView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItemId(i) == itemId) {
                // The click passes a null view; the listener receives the position and id found
                // here.
                items.performItemClick(null, i, itemId);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("sheet has no item " + itemId);
    }

    protected AbsListView findList(View view) {
        return (AbsListView) findView(view, v -> v instanceof AbsListView);
    }

    /** The first view under root, root included, that the test accepts, or null. */
    protected static View findView(View root, Predicate<View> test) {
        // Searches depth first with the root before its children, so a match in an earlier branch
        // wins over any in a later one.
        if (test.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findView(group.getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view under root whose text holds the given text, or null. */
    protected static View findText(View root, String text) {
        // Matches on contains, so "Save" also finds "Saved"; buttons and edit texts count too,
        // since they are TextViews.
        return findView(root, v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text));
    }

    protected void type(Activity activity, int id, String text) {
        EditText edit = (EditText) activity.findViewById(id);
        assertNotNull(edit);
        // setText runs text watchers as typing would, but sends no key events.
        edit.setText(text);
    }

    protected void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        // performClick returns false when no click listener is set, so a button without one fails
        // the test here.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
