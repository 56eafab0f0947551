/*
 * End-to-end sign-in tests that drive the app's screens under Robolectric against the test server
 * inherited from ServerTestBase, whose State each test seeds from JSON or edits directly. A test
 * launches or opens a screen and acts on it by typing, clicking or posting a message through a web
 * page's JavaScript bridge. It then either runs the main looper or polls with waitUntil until the
 * answer has come back. Finally it checks the stored account, which member the stored auth token
 * belongs to on the server, and which screen was started next. Direct edits to server state are
 * made while holding the state object's lock.
 */
package com.velvovik.cloud.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.AccountHelper;
import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.R;
import com.velvovik.cloud.ServerTestBase;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.authenticator.AuthenticatorActivity;
import com.velvovik.cloud.authenticator.AuthenticatorWebActivity;
import com.velvovik.cloud.data.OauthData;
import com.velvovik.cloud.data.UpdateInfo;
import com.velvovik.cloud.helper.QuotaChecker;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.web.JsBridge;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.State;

public class SignInTest extends ServerTestBase {

    /**
     * Accounts are looked up in AccountManager under this type. Tests expect exactly one after a
     * successful sign-in and none after a refused one or a sign-out.
     */
    private static final String ACCOUNT_TYPE = "com.velvovik.yunku3.custom";

    @Before
    public void mountStorage() {
        // Runs before every test, so each flow starts with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void firstStartAsksForStorageAndOpensTheLoginScreen() throws Exception {
        // firstStart grants the storage permission and idles past the splash, after which the
        // start screen must route to the login screen and finish itself.
        StartActivity start = firstStart(new Intent(app, StartActivity.class));
        open(LoginActivity.class);
        assertTrue(start.isFinishing());
    }

    @Test
    public void signsInAndShowsTheHomeScreen() throws Exception {
        MainViewActivity main = signIn("alice@example.com", "alice-password");
        // The titles come from each tab's first child, in tab order.
        assertEquals("[Messages, Libraries, Contacts, Settings]", tabTitles(main).toString());
        // The home screen opens on the tab at index 1, not the first one.
        assertEquals(1, selectedTab(main));
        // The stored token must map to member 1 on the server; 0 would mean the server does not
        // know it.
        assertEquals(1, server.memberOfToken(AppSettings.getAuthToken(app)));
        Account[] accounts = AccountManager.get(app).getAccountsByType(ACCOUNT_TYPE);
        assertEquals(1, accounts.length);
        assertEquals("alice@example.com", accounts[0].name);
    }

    @Test
    public void wrongPasswordAndEmptyFieldsAreRefusedWithAMessage() throws Exception {
        LoginActivity login = launch(LoginActivity.class, new Intent(app, LoginActivity.class));
        // With both fields empty only the username tip is shown, so the username is checked before
        // the password.
        click(login, R.id.login_loginbtn);
        assertEquals(app.getString(R.string.tip_input_username), ShadowToast.getTextOfLatestToast());
        type(login, R.id.login_username_et, "alice@example.com");
        click(login, R.id.login_loginbtn);
        assertEquals(app.getString(R.string.tip_input_password), ShadowToast.getTextOfLatestToast());

        type(login, R.id.login_password_et, "not-her-password");
        click(login, R.id.login_loginbtn);
        // Wrong credentials pass the local checks and go to the server. waitForLoginAnswer waits
        // for the button to become enabled again.
        waitForLoginAnswer(login);
        String toast = ShadowToast.getTextOfLatestToast().toString();
        // endsWith allows any prefix the app puts before the server's message.
        assertTrue(toast, toast.endsWith("Wrong account or password"));
        // A refused sign-in must neither start another screen nor store an account.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(AppSettings.hasAccount(app));
    }

    @Test
    public void startRoutesASignedInPersonToTheHomeScreen() throws Exception {
        signIn("alice@example.com", "alice-password");
        launch(StartActivity.class, new Intent(app, StartActivity.class));
        passSplash();
        // The start screen must route straight to the home screen because an account is already
        // stored.
        Intent main = waitForStart(MainViewActivity.class);
        // The default of true means a missing extra also fails this check.
        assertFalse(main.getBooleanExtra("is_login", true));
    }

    @Test
    public void refusedTokenRefreshSignsOut() throws Exception {
        signIn("alice@example.com", "alice-password");
        State state = server.getState();
        synchronized (state) {
            // Clearing every token on the server makes both the stored access token and the stored
            // refresh token unknown.
            state.tokens.clear();
        }
        // The app starts again: the home screen restores the session with the stored refresh token.
        Intent intent = new Intent(app, MainViewActivity.class);
        // With is_login false the home screen restores the session instead of treating this as a
        // fresh sign-in.
        intent.putExtra("is_login", false);
        launch(MainViewActivity.class, intent);
        // The refused refresh must send the app back to the start screen and remove the account.
        waitForStart(StartActivity.class);
        assertFalse(AppSettings.hasAccount(app));
        assertEquals(0, AccountManager.get(app).getAccountsByType(ACCOUNT_TYPE).length);
    }

    @Test
    public void privateServerAddressFromTheLogoTakesEffect() throws Exception {
        // The host is emptied and the account refreshed first, so the address typed below is the
        // only one configured.
        AppSettings.setIpHost(app, "");
        AccountHelper.refreshAccount(app);
        // The authority is the host and port of the test server, with no scheme.
        String address = Uri.parse(server.getBaseUrl()).getAuthority();
        StartActivity start = launch(StartActivity.class, new Intent(app, StartActivity.class));
        // The custom address dialog is reached by a long press on the logo.
        assertTrue(start.findViewById(R.id.start_logo_img).performLongClick());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.alert_dialog_custom_host_et)).setText(address);
        assertTrue(dialog.findViewById(R.id.library_dialog_positive).performClick());
        assertEquals(address, AppSettings.getIpHost(app));
        assertEquals("http://" + address, AppSettings.spaceQuota);
        // The sign-in goes through the new address, so it only succeeds if the setting took
        // effect.
        signIn("bob@example.com", "bob-password");
    }

    @Test
    public void linkFromAnotherAppSignsIn() throws Exception {
        // The seeded exchange key belongs to member 2. The link hands it over as its rtp_token
        // parameter.
        server.seed("{\"exchange_tokens\":[{\"key\":\"link-key\",\"member\":2}]}");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("yk3p-custom://login?rtp_token=link-key&type=ent"));
        link.setClass(app, StartActivity.class);
        // The link is the intent of the first start, so the permission step runs before the link
        // is handled.
        firstStart(link);
        open(AuthenticatorActivity.class);
        waitForHome(open(MainViewActivity.class));
        // An account created from a link is named by the member's display name, not by an email.
        assertEquals("Bob Example", AccountManager.get(app).getAccountsByType(ACCOUNT_TYPE)[0].name);
    }

    @Test
    public void aPageFromAnotherSiteCannotSignIn() throws Exception {
        // A link in a chat message to another site opens in the same web screen as the login pages.
        FunctionExtendWebViewActivity.start(app, false, "https://example.com/page");
        FunctionExtendWebViewActivity web = open(FunctionExtendWebViewActivity.class);
        // The message and password encoding match the ones that sign in on the custom login page.
        // Only the page's origin differs from that test.
        postFromPage((WebView) web.findViewById(R.id.webview), "{\"method\":\"gLogin\",\"username\":\"bob@example.com\","
                + "\"password\":\"" + DateUtil.encodePassword("bob-password") + "\"}");
        // No screen may start and the web screen stays open, so the message had no effect.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(web.isFinishing());
    }

    @Test
    public void customLoginPageSignsIn() throws Exception {
        String page = server.getBaseUrl() + "/login";
        // With use_custom_login_url set to 1, the login page is a web page served by the test
        // server.
        server.seed("{\"config_source\":{\"client_setting\":{\"use_custom_login_url\":1,\"custom_login_url\":\"" + page + "\"}}}");
        firstStart(new Intent(app, StartActivity.class));
        AuthenticatorWebActivity web = open(AuthenticatorWebActivity.class);
        WebView webView = (WebView) web.findViewById(R.id.webview);
        // The page is loaded with logout=1 appended to the configured address.
        assertEquals(page + "?logout=1", shadowOf(webView).getLastLoadedUrl());
        postFromPage(webView, "{\"method\":\"gLogin\",\"username\":\"bob@example.com\",\"password\":\""
                + DateUtil.encodePassword("bob-password") + "\"}");
        waitForHome(open(MainViewActivity.class));
        assertEquals(2, server.memberOfToken(AppSettings.getAuthToken(app)));
    }

    @Test
    public void keyLoginFromTheThirdPartyPageSignsIn() throws Exception {
        server.seed("{\"gkkeys\":[{\"key\":\"page-key\",\"member\":2}]}");
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app, LoginActivity.class)).setup();
        // The other-account row has to be opened before its login_other_account_sina_iv icon can
        // be clicked.
        click(login.get(), R.id.login_other_account_open_ll);
        click(login.get(), R.id.login_other_account_sina_iv);
        FunctionExtendWebViewActivity web = open(FunctionExtendWebViewActivity.class);
        WebView webView = (WebView) web.findViewById(R.id.webview);
        // The web page gets a key appended to AppSettings.sinaLoginUrl.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(AppSettings.sinaLoginUrl + "&key="));
        // gLoginByKey carries a key that the server knows from the seeded gkkeys instead of a
        // password.
        postFromPage(webView, "{\"method\":\"gLoginByKey\",\"username\":\"bob@example.com\",\"key\":\"page-key\"}");
        // The controller keeps the original login screen, so the started intent is delivered to it
        // as a new intent rather than launching a second one.
        login.newIntent(waitForStart(LoginActivity.class));
        open(AuthenticatorActivity.class);
        waitForHome(open(MainViewActivity.class));
        // The server marks the key as used once the sign-in exchanged it.
        assertTrue(server.getState().gkkeys.get("page-key").used);
    }

    @Test
    public void registerPageSignsInTheNewAccount() throws Exception {
        server.seed("{\"members\":[{\"id\":3,\"name\":\"Carol Example\",\"email\":\"carol@example.com\",\"plain_password\":\"carol-password\"}]}");
        StartActivity start = launch(StartActivity.class, new Intent(app, StartActivity.class));
        click(start, R.id.start_layout_register_btn);
        FunctionExtendWebViewActivity web = open(FunctionExtendWebViewActivity.class);
        WebView webView = (WebView) web.findViewById(R.id.webview);
        // The register page is AppSettings.statusText with client=yk appended. The next check ties
        // it to the test server.
        assertEquals(AppSettings.statusText + "&client=yk", shadowOf(webView).getLastLoadedUrl());
        assertTrue(AppSettings.statusText.startsWith(server.getBaseUrl()));
        // The new member signs in from the register page through the same gLogin message as a
        // login page.
        postFromPage(webView, "{\"method\":\"gLogin\",\"username\":\"carol@example.com\",\"password\":\""
                + DateUtil.encodePassword("carol-password") + "\"}");
        open(LoginActivity.class);
        open(AuthenticatorActivity.class);
        waitForHome(open(MainViewActivity.class));
        // Member 3 is the one seeded by this test, so the token belongs to the new account.
        assertEquals(3, server.memberOfToken(AppSettings.getAuthToken(app)));
    }

    @Test
    public void signOutFromSettingsReturnsToTheLoginScreen() throws Exception {
        MainViewActivity main = signIn("alice@example.com", "alice-password");
        String token = AppSettings.getAuthToken(app);
        // Index 3 is the Settings tab, as listed in the titles checked by
        // signsInAndShowsTheHomeScreen.
        assertTrue(tabs(main).getChildAt(3).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        click(main, R.id.setting_logout_rl);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Signing out needs a confirmation in an alert dialog.
        assertTrue(confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        launch(StartActivity.class, waitForStart(StartActivity.class));
        passSplash();
        open(LoginActivity.class);
        assertFalse(AppSettings.hasAccount(app));
        assertEquals(0, AccountManager.get(app).getAccountsByType(ACCOUNT_TYPE).length);
        // After sign-out the old token maps to no member, so it was revoked on the server and not
        // only dropped locally.
        assertEquals(0, server.memberOfToken(token));
    }

    @Test
    public void deviceLimitOpensTheDevicesAndDisablingOneSignsIn() throws Exception {
        int[] others = seedDaveWithTwoOtherDevices();
        LoginActivity login = launch(LoginActivity.class, new Intent(app, LoginActivity.class));
        type(login, R.id.login_username_et, "dave@example.com");
        type(login, R.id.login_password_et, "dave-password");
        click(login, R.id.login_loginbtn);
        // Over the device limit, the login answer opens the device manager instead of signing in.
        UserDeviceManageActivity devices = open(UserDeviceManageActivity.class);
        final ListView list = (ListView) devices.findViewById(R.id.user_device_manage_lv);
        waitUntil("device list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Three rows: the two seeded devices plus this one.
                return list.getAdapter().getCount() == 3;
            }
        });
        // No account is stored while the limit is still exceeded.
        assertEquals(0, AccountManager.get(app).getAccountsByType(ACCOUNT_TYPE).length);
        // The first row's view is built through the adapter and its more button is clicked there.
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(row.findViewById(R.id.yk_device_more_ll).performClick());
        AbsListView actions = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals("Disable", actions.getAdapter().getItem(0).toString());
        // Picking Disable in the actions dialog disables that device and the sign-in continues to
        // the home screen.
        actions.performItemClick(null, 0, 0);
        open(AuthenticatorActivity.class);
        waitForHome(open(MainViewActivity.class));
        // State 0 on the server is the disabled state for the first seeded device.
        assertEquals(0, server.getState().devices.get(others[0]).state);
        assertEquals(4, server.memberOfToken(AppSettings.getAuthToken(app)));
    }

    @Test
    public void aDisabledDeviceNoLongerCountsTowardsTheLimit() throws Exception {
        int[] others = seedDaveWithTwoOtherDevices();
        String password = DateUtil.encodePassword("dave-password");
        // Signing in directly through CloudApi gives the same OauthData the app checks. Three
        // devices are over the limit.
        assertFalse(QuotaChecker.getInstance().isWithinLimit(CloudApi.getInstance().login("dave@example.com", password)));
        // The one-element array lets the anonymous callback hand its result out to the polling
        // check below.
        final Object[] answer = new Object[1];
        CloudApi.getInstance().toggleDevice(new HttpEngine.ResponseCallback() {
            @Override
            public void onResponse(int id, Object result, int errorCode) {
                answer[0] = result;
            }
        }, others[1], 0);
        waitUntil("device disabled", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answer[0] != null;
            }
        });
        OauthData again = CloudApi.getInstance().login("dave@example.com", password);
        // Only two devices are counted once one is disabled, which brings the account back within
        // the limit.
        assertEquals(2, again.getDeviceCount());
        assertTrue(QuotaChecker.getInstance().isWithinLimit(again));
    }

    @Test
    public void secondVerificationSignsInAfterThePage() throws Exception {
        // second_verify set to 1 makes the password sign-in require a verification page first.
        server.seed("{\"members\":[{\"id\":5,\"name\":\"Erin Example\",\"email\":\"erin@example.com\","
                + "\"plain_password\":\"erin-password\",\"second_verify\":1}]}");
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app, LoginActivity.class)).setup();
        type(login.get(), R.id.login_username_et, "erin@example.com");
        type(login.get(), R.id.login_password_et, "erin-password");
        click(login.get(), R.id.login_loginbtn);
        FunctionExtendWebViewActivity web = open(FunctionExtendWebViewActivity.class);
        WebView webView = (WebView) web.findViewById(R.id.webview);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The verification page's address is AppSettings.secondVerifyUrl followed by the key.
        assertTrue(url, url.startsWith(AppSettings.secondVerifyUrl));
        // The key is cut from the loaded URL after the prefix and posted back, as the page would
        // after verification.
        postFromPage(webView, "{\"method\":\"gLoginByKey\",\"username\":\"erin@example.com\",\"key\":\""
                + url.substring(AppSettings.secondVerifyUrl.length()) + "\"}");
        login.newIntent(waitForStart(LoginActivity.class));
        open(AuthenticatorActivity.class);
        waitForHome(open(MainViewActivity.class));
        assertEquals(5, server.memberOfToken(AppSettings.getAuthToken(app)));
    }

    @Test
    public void newVersionIsAnnouncedAndARetiredVersionMustUpdate() throws Exception {
        // The server offers version 9.0 as an update without a minimum version yet.
        server.seed("{\"update\":{\"version\":\"9.0\",\"filename\":\"app.apk\",\"content\":\"apk\"}}");
        launch(StartActivity.class, new Intent(app, StartActivity.class));
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil("update notification", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Starting the app announces the offered update with exactly one notification.
                return shadowOf(notifications).getAllNotifications().size() == 1;
            }
        });

        // With a minimum version of 2.0 set, the login answer starts the update dialog instead of
        // signing in.
        server.getState().update.min_version = "2.0";
        LoginActivity login = launch(LoginActivity.class, new Intent(app, LoginActivity.class));
        type(login, R.id.login_username_et, "alice@example.com");
        type(login, R.id.login_password_et, "alice-password");
        click(login, R.id.login_loginbtn);
        Intent dialog = waitForStart(ApkUpdateDialogActivity.class);
        // The dialog receives the offered UpdateInfo as a parcelable extra.
        assertEquals("9.0", ((UpdateInfo) dialog.getParcelableExtra("extra_apk_update_version_data")).getVersion());
        // The account is not stored while an update is forced.
        assertFalse(AppSettings.hasAccount(app));
    }

    /** Starts the app the first time: it asks for storage, the person allows it. */
    private StartActivity firstStart(Intent intent) {
        StartActivity start = launch(StartActivity.class, intent);
        // The first permission requested must be write access to external storage.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(start).getLastRequestedPermission().requestedPermissions[0]);
        // Both storage permissions are granted before the result arrives, so any later permission
        // check sees them as held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The result is delivered by calling the callback directly, since no system dialog runs
        // under Robolectric.
        start.onRequestPermissionsResult(1219, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        passSplash();
        return start;
    }

    /** Dave, whose account already has two other devices: this one makes three. Returns their ids. */
    private int[] seedDaveWithTwoOtherDevices() {
        // Member 4 is seeded first; the two devices below are added to that member.
        server.seed("{\"members\":[{\"id\":4,\"name\":\"Dave Example\",\"email\":\"dave@example.com\",\"plain_password\":\"dave-password\"}]}");
        State state = server.getState();
        int[] ids = new int[2];
        synchronized (state) {
            for (int i = 0; i < 2; i++) {
                State.Device device = new State.Device();
                // Ids come from the state's own counter, so they cannot clash with devices the
                // server creates on sign-in.
                device.id = state.nextId("device");
                device.member = 4;
                device.device = "other phone " + i;
                state.devices.put(device.id, device);
                ids[i] = device.id;
            }
        }
        return ids;
    }

    /** The start screen routes after its splash delay. */
    private static void passSplash() {
        // idleFor moves the looper's clock 400 ms ahead and runs every task posted with a delay up
        // to that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** What a page's script does: JsBridge.postMessage(text). */
    private static void postFromPage(WebView webView, String message) {
        // The bridge must be registered under JsBridge.NAME, or the screen gives pages no way to
        // post.
        JsBridge bridge = (JsBridge) shadowOf(webView).getJavascriptInterface(JsBridge.NAME);
        assertNotNull(bridge);
        bridge.postMessage(message);
        // Idling runs whatever the message posted to the main thread, such as starting the next
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitForLoginAnswer(LoginActivity login) throws Exception {
        final TextView button = (TextView) login.findViewById(R.id.login_loginbtn);
        waitUntil("login answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The button serves as the signal that the request is over.
                return button.isEnabled();
            }
        });
    }

    private void waitForHome(final MainViewActivity main) throws Exception {
        waitUntil("home screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View pager = main.findViewById(R.id.pager);
                // The pager may not exist yet or may still be hidden while the session is being
                // set up.
                return pager != null && pager.isShown();
            }
        });
    }

    private static ViewGroup tabs(MainViewActivity main) {
        // The indicator's first child holds one view per tab.
        return (ViewGroup) ((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(0);
    }

    private static List<String> tabTitles(MainViewActivity main) {
        ViewGroup tabs = tabs(main);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Each tab is a ViewGroup whose first child is the TextView with its title.
            titles.add(((TextView) ((ViewGroup) tabs.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        return titles;
    }

    private static int selectedTab(MainViewActivity main) {
        ViewGroup tabs = tabs(main);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (tabs.getChildAt(i).isSelected()) {
                return i;
            }
        }
        // -1 means no tab is selected, which fails any check against a real index.
        return -1;
    }
}
