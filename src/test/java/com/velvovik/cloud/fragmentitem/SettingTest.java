/*
 * Robolectric tests that drive the settings tab and the screens it opens against a test server,
 * whose State holds members, blobs and files. Every test first stores the activity returned by
 * signIn in the base field main, because later steps (returnResult, receiveResult, formatting) act
 * on it. A typical test taps a row on the SettingFragment's view, drives the activity that row
 * starts, then checks both the tab's text and the server's member record. The two avatar tests
 * share pickAvatar, which hands a picker result straight to main and polls the server until an
 * avatar is stored.
 */
package com.velvovik.cloud.fragmentitem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import com.github.mikephil.charting.charts.PieChart;
import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.FileListActivity;
import com.velvovik.cloud.activitys.LockHandleActivity;
import com.velvovik.cloud.activitys.LockModeActivity;
import com.velvovik.cloud.activitys.LoginActivity;
import com.velvovik.cloud.activitys.PassActivity;
import com.velvovik.cloud.activitys.SettingActivity;
import com.velvovik.cloud.activitys.StartActivity;
import com.velvovik.cloud.activitys.SystemSettingActivity;
import com.velvovik.cloud.activitys.UsageStatisticsActivity;
import com.velvovik.cloud.activitys.UserFeedBackActivity;
import com.velvovik.cloud.activitys.UserNameModifyActivity;
import com.velvovik.cloud.activitys.UserPasswordModifyActivity;
import com.velvovik.cloud.activitys.UserPhoneModifyActivity;
import com.velvovik.cloud.activitys.UserSecurityActivity;
import com.velvovik.cloud.authenticator.AuthenticatorActivity;
import com.velvovik.library.activitys.ImageGridActivity;
import com.velvovik.library.data.ImageItem;
import com.velvovik.library.util.DateUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.State;

/**
 * Uses the shared fixture from SettingTestBase: the server, the application context app and the
 * signed-in activity main.
 */
public class SettingTest extends SettingTestBase {

    /**
     * Returns the member at index 1 of the server's member list, the account every test signs in
     * as; it is read again on each call, so assertions see the server's current values after a
     * change.
     */
    private State.Member alice() {
        return server.getState().members.get(1);
    }

    @Test
    public void renamesThemselfAndChangesThePhone() throws Exception {
        main = signIn("alice@example.com", "alice-password");
        SettingFragment tab = settingTab();
        assertEquals("Alice Example", text(tab.getView(), R.id.tv_setting_name));

        tap(tab.getView(), R.id.rl_setting_name);
        // The started intent is kept because returnResult needs that same intent to route the name
        // screen's result back to main.
        Intent started = waitForStart(UserNameModifyActivity.class);
        UserNameModifyActivity name = launch(UserNameModifyActivity.class, started);
        type(name, R.id.user_name_modify_et, "Alice Renamed");
        clickMenu(name, R.id.btn_menu_lib);
        waitUntilFinished(name);
        // Delivering the finished screen's result to main is what updates the tab's label; the
        // next assertion checks the tab and the one after it checks the server's record.
        returnResult(main, started, name);
        assertEquals("Alice Renamed", text(tab.getView(), R.id.tv_setting_name));
        assertEquals("Alice Renamed", alice().name);

        tap(tab.getView(), R.id.rl_setting_phone);
        started = waitForStart(UserPhoneModifyActivity.class);
        UserPhoneModifyActivity phone = launch(UserPhoneModifyActivity.class, started);
        type(phone, R.id.user_phone_modify_et, "5550199");
        clickMenu(phone, R.id.btn_menu_lib);
        waitUntilFinished(phone);
        returnResult(main, started, phone);
        assertEquals("5550199", text(tab.getView(), R.id.tv_setting_phone));
        assertEquals("5550199", alice().phone);

        // The tab reads the account again, as it does when the home screen refreshes it.
        tab.reloadData();
        // The new name is still shown after the reload, so it came from the server's record and
        // not only from the returned result.
        assertEquals("Alice Renamed", text(tab.getView(), R.id.tv_setting_name));
    }

    @Test
    public void uploadsAPickedPictureAsTheAvatar() throws Exception {
        main = signIn("alice@example.com", "alice-password");
        // There is no assertion here because pickAvatar does the check: the test passes only if
        // its wait for a stored avatar ends.
        pickAvatar();
    }

    @Test
    public void anAvatarSentAgainAfterAnExpiredTokenIsTheWholePicture() throws Exception {
        main = signIn("alice@example.com", "alice-password");
        // The tab loads first, so the upload is the first call that meets the expired token.
        settingTab();
        // With tokens expired on the server, the avatar upload is the request that has to be sent
        // again.
        server.expireTokens();
        pickAvatar();
        // The blob is looked up by the member's avatar key; decoding it back to a width of 8 shows
        // that the resent upload carried the whole 8x8 PNG.
        byte[] stored = server.getState().blob(alice().avatar);
        assertEquals(8, BitmapFactory.decodeByteArray(stored, 0, stored.length).getWidth());
    }

    /**
     * Taps the avatar row, hands back an 8x8 picture as the picker does for one chosen photo, and waits until the
     * server stores it.
     */
    private void pickAvatar() throws Exception {
        SettingFragment tab = settingTab();
        tap(tab.getView(), R.id.rl_setting_head);
        Intent started = waitForStart(ImageGridActivity.class);

        // The picture is written to the app's cache directory, so the path and length given to the
        // ImageItem belong to a real file.
        File picture = new File(app.getCacheDir(), "me.png");
        FileOutputStream out = new FileOutputStream(picture);
        // PNG is lossless, so the quality argument of 100 has no effect on the bytes written.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ArrayList<ImageItem> picked = new ArrayList<ImageItem>();
        picked.add(new ImageItem("me.png", picture.getPath(), picture.length(), "image/png", 0));
        // receiveResult hands the list to main as if the picker had returned it, using the
        // picker's result code and the "extra_result_items" key, so no picker screen ever runs.
        shadowOf(main).receiveResult(started, ImageGridActivity.RESULT_CODE_ITEMS,
                new Intent().putExtra("extra_result_items", picked));
        waitUntil("avatar stored on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The member's avatar is an empty string until the server stores an upload, so
                // this polls the server state rather than the UI.
                return !alice().avatar.isEmpty();
            }
        });
    }

    @Test
    public void changesThePasswordAndSignsInWithTheNewOneOnly() throws Exception {
        main = signIn("alice@example.com", "alice-password");
        SettingFragment tab = settingTab();
        tap(tab.getView(), R.id.rl_setting_password);
        UserPasswordModifyActivity change = open(UserPasswordModifyActivity.class);
        type(change, R.id.user_password_modify_old_et, "alice-password");
        type(change, R.id.user_password_modify_new_et, "new-secret");
        type(change, R.id.user_password_modify_confirm_et, "new-secret");
        clickMenu(change, R.id.btn_menu_lib);
        waitUntilFinished(change);

        // Logging out raises a confirmation dialog; clicking its positive button and idling the
        // main looper lets the logout finish before the start screen is launched.
        tap(tab.getView(), R.id.setting_logout_rl);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        shadowOf(Looper.getMainLooper()).idle();

        // The start screen is launched directly, as it would appear after logging out, and the
        // login screen is reached from its login button.
        StartActivity start = launch(StartActivity.class, new Intent(app, StartActivity.class));
        click(start, R.id.start_layout_login_btn);
        final LoginActivity login = open(LoginActivity.class);
        type(login, R.id.login_username_et, "alice@example.com");
        type(login, R.id.login_password_et, "alice-password");
        click(login, R.id.login_loginbtn);
        // A refused sign-in shows up only as a toast whose text begins with the failed-login tip.
        waitUntil("the old password refused", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null
                        && ShadowToast.getTextOfLatestToast().startsWith(login.getString(R.string.tip_login_failed));
            }
        });
        // Drains every activity started so far and asserts that none targets
        // AuthenticatorActivity, which shows the old password never got past login.
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            assertFalse(next.getComponent() != null
                    && AuthenticatorActivity.class.getName().equals(next.getComponent().getClassName()));
        }

        type(login, R.id.login_password_et, "new-secret");
        click(login, R.id.login_loginbtn);
        // With the new password, the test passes once AuthenticatorActivity is started.
        waitForStart(AuthenticatorActivity.class);
    }

    @Test
    public void anAccountThatMustChangeItsPasswordIsSentToDoSoAfterSignIn() throws Exception {
        // The flag is set on the server record before sign-in; confirm() then accepts the dialog
        // that follows sign-in, which leads to the password screen.
        alice().edit_password = 1;
        main = signIn("alice@example.com", "alice-password");
        confirm();
        UserPasswordModifyActivity change = open(UserPasswordModifyActivity.class);
        // The tip view is visible on this screen when the change is forced.
        assertTrue(change.findViewById(R.id.user_password_modify_tip_tv).isShown());
        type(change, R.id.user_password_modify_old_et, "alice-password");
        type(change, R.id.user_password_modify_new_et, "new-secret");
        type(change, R.id.user_password_modify_confirm_et, "new-secret");
        clickMenu(change, R.id.btn_menu_lib);
        waitUntilFinished(change);
        // After the change succeeds, the server's record has the flag cleared back to 0.
        assertEquals(0, alice().edit_password);
    }

    @Test
    public void aNumberLockLetsTheUserBackInOnlyWithTheRightCode() throws Exception {
        main = signIn("alice@example.com", "alice-password");
        SettingFragment tab = settingTab();
        tap(tab.getView(), R.id.rl_setting_security);
        UserSecurityActivity security = open(UserSecurityActivity.class);
        ListView rows = (ListView) security.findViewById(R.id.user_security_lock_lv);
        // Row 0 is built from the adapter rather than taken from the on-screen list; checking its
        // switch, then idling the looper, is what brings up the code dialog.
        View lockRow = rows.getAdapter().getView(0, null, rows);
        ((Switch) lockRow.findViewById(R.id.switch_btn)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The code is typed twice, once to enter it and once to confirm it, and only then does
        // AppSettings report lock words.
        typeCode(dialog, "1357");
        typeCode(dialog, "1357");
        assertTrue(AppSettings.hasPasswordLockWords(app));
        security.finish();

        // Leaving the app and bringing it back is what puts the PassActivity lock screen in front.
        sendToBackground(2000);
        bringBack();
        PassActivity lock = open(PassActivity.class);
        // A wrong code leaves the lock screen open; only the code set above finishes it.
        typeCode(lock.getWindow().getDecorView(), "2468");
        assertFalse(lock.isFinishing());
        typeCode(lock.getWindow().getDecorView(), "1357");
        assertTrue(lock.isFinishing());
    }

    @Test
    public void turningThumbnailsOffLeavesThemOutOfTheFileList() throws Exception {
        State st = server.getState();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // A small PNG is committed into the server state before sign-in, so the library listing
        // holds a picture that could get a thumbnail.
        st.commitFile(1, "photo.png", st.putBlob(png.toByteArray()), png.size(), 1, "create", 0);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active, connected Wi-Fi network is reported because the option toggled below is the
        // Wi-Fi thumbnails switch.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        main = signIn("alice@example.com", "alice-password");
        final FileListActivity list = openLibrary("Team Library");
        // Scans the visible rows for the photo's row and waits until its icon is a bitmap loaded
        // from bytes.
        waitUntil("the picture's thumbnail", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView rows = listView(list);
                for (int i = 0; i < rows.getChildCount(); i++) {
                    View row = rows.getChildAt(i);
                    if (findText(row, "photo.png") != null) {
                        return isThumbnail(((ImageView) row.findViewById(R.id.file_item_pic)).getDrawable());
                    }
                }
                return false;
            }
        });

        SettingFragment tab = settingTab();
        tap(tab.getView(), R.id.rl_setting_system);
        SystemSettingActivity system = open(SystemSettingActivity.class);
        // Thumbnails were shown above, so this single click turns the option off.
        system.findViewById(R.id.system_setting_wifi_thumbnails_sb).performClick();

        ListView rows = listView(list);
        // A fresh row view built by the adapter reflects the new setting without waiting for the
        // list to redraw, and its icon must no longer be a thumbnail.
        View row = rows.getAdapter().getView(position(list, "photo.png"), null, rows);
        assertFalse(isThumbnail(((ImageView) row.findViewById(R.id.file_item_pic)).getDrawable()));
    }

    /** A picture drawn from loaded bytes, not one of the app's own file type icons. */
    private static boolean isThumbnail(Drawable drawable) {
        // A shadow reports -1 as the resource id for a drawable that was not created from a
        // resource, so this excludes the app's icon drawables.
        return drawable instanceof BitmapDrawable && shadowOf(drawable).getCreatedFromResId() == -1;
    }

    @Test
    public void clearsTheLocalCache() throws Exception {
        main = signIn("alice@example.com", "alice-password");
        // A 2048-byte file under the app's file root gives the cache something to clear.
        File cached = new File(AppSettings.getFileRootDir(), "cached.bin");
        cached.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(cached);
        out.write(new byte[2048]);
        out.close();
        SettingFragment tab = settingTab();
        tap(tab.getView(), R.id.rl_setting_cache);
        confirm();
        assertFalse(cached.exists());
        // After clearing, the cache label shows exactly what the size formatter produces for 0
        // bytes.
        assertEquals(DateUtil.formatSize(main, 0), text(tab.getView(), R.id.setting_cache_tv));
    }

    @Test
    public void sendsFeedbackByMail() throws Exception {
        main = signIn("alice@example.com", "alice-password");
        SettingFragment tab = settingTab();
        tap(tab.getView(), R.id.rl_setting_feedback);
        UserFeedBackActivity feedback = open(UserFeedBackActivity.class);
        type(feedback, R.id.user_feedback_content_et, "The lock works well.");
        clickMenu(feedback, R.id.send_btn);
        // The feedback screen starts a chooser, and the mail intent itself is carried inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("The lock works well.", mail.getStringExtra(Intent.EXTRA_TEXT));
        // The subject includes the signed-in account's display name.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("Alice Example"));
    }

    @Test
    public void showsTheUsageOfTheEnterprise() throws Exception {
        main = signIn("alice@example.com", "alice-password");
        SettingFragment tab = settingTab();
        tap(tab.getView(), R.id.content_usage_ll);
        UsageStatisticsActivity usage = open(UsageStatisticsActivity.class);
        // The seeded state has one library with two members.
        assertEquals("1", text(usage.getWindow().getDecorView(), R.id.usage_lib_count_tv));
        assertEquals("2", text(usage.getWindow().getDecorView(), R.id.usage_lib_member_tv));

        // Only Alice's role created files in the example seed: the pie is its one slice, and a tap tells them.
        PieChart pie = (PieChart) usage.findViewById(R.id.pie_chart);
        // The chart is drawn once onto an offscreen bitmap before it is touched, so the tap below
        // lands on drawn slices.
        pie.draw(new Canvas(Bitmap.createBitmap(pie.getWidth(), pie.getHeight(), Bitmap.Config.ARGB_8888)));
        float x = pie.getWidth() / 2f;
        float y = pie.getHeight() / 2f;
        // A down event followed by an up event 10 ms later at the chart's center acts as a tap.
        pie.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        pie.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        // welcome.txt, notes.md and q1.txt: 29 + 54 + 28 bytes.
        assertEquals("Administrator: 3 files, " + DateUtil.formatSize(usage, 111), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theOldSettingsScreenSetsANumberLock() throws Exception {
        main = signIn("alice@example.com", "alice-password");
        SettingActivity settings = launch(SettingActivity.class, new Intent(app, SettingActivity.class));
        // Before any lock is set, the lock row reads closed.
        assertEquals(main.getString(R.string.closed), text(settings.getWindow().getDecorView(), R.id.setting_lock_status));
        click(settings, R.id.setting_lock_ll);
        LockModeActivity mode = open(LockModeActivity.class);
        click(mode, R.id.lock_mode_number_tv);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        typeCode(dialog, "2580");
        typeCode(dialog, "2580");
        // The mode screen finishes once the code has been entered and confirmed.
        assertTrue(mode.isFinishing());
        // Back from the lock screens, the old settings screen starts again.
        ReflectionHelpers.callInstanceMethod(Activity.class, settings, "performStart",
                ReflectionHelpers.ClassParameter.from(String.class, "back"));
        // After the screen starts again, the lock row shows the number lock's title.
        assertEquals(main.getString(R.string.lock_mode_number_title), text(settings.getWindow().getDecorView(), R.id.setting_lock_status));

        // With a number lock set, the same row leads to changing or turning off that lock.
        click(settings, R.id.setting_lock_ll);
        LockHandleActivity handle = open(LockHandleActivity.class);
        // For a number lock the handle screen shows its option list and hides the pattern section.
        assertTrue(handle.findViewById(R.id.lock_handle_lv).isShown());
        assertFalse(handle.findViewById(R.id.lock_handle_pattern_ll).isShown());
    }
}
