/*
 * Tests the app lock: when it is asked for after the app comes back from the background, how a
 * numeric code is set and turned off in the security settings, and how a pattern lock is drawn,
 * stored and checked. lockAsked reads the queue of started activities to see whether the lock
 * screen was opened. lockSwitchRow rebuilds the switch row so its current state can be read.
 * drawPattern taps the nine pattern dots and then the OK button.
 */
package com.velvovik.cloud.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.R;
import com.velvovik.cloud.fragmentitem.SettingTestBase;
import com.velvovik.library.util.DateUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AppLockTest extends SettingTestBase {

    /**
     * Drains the whole queue of started activities, not just the first entry, so intents from one
     * step never count toward the next check; the result is true if any of them targeted
     * PassActivity.
     */
    private boolean lockAsked() {
        Intent next;
        boolean asked = false;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            asked |= next.getComponent() != null && PassActivity.class.getName().equals(next.getComponent().getClassName());
        }
        return asked;
    }

    @Test
    public void comingBackAsksForTheLockOnlyWhenOneIsSetAndTheAppWasAwayOverASecond() throws Exception {
        main = signIn("alice@example.com", "alice-password");
        lockAsked();
        sendToBackground(5000);
        bringBack();
        assertFalse(lockAsked());

        AppSettings.setPasswordLockWords(app, DateUtil.encode("1357"));
        // With no code set, even 5000 ms away asks nothing; once a code is set, 1000 ms away still
        // asks nothing but 1600 ms does, so the cut-off lies above one second.
        sendToBackground(1000);
        bringBack();
        assertFalse(lockAsked());

        sendToBackground(1600);
        bringBack();
        assertTrue(lockAsked());
    }

    private View lockSwitchRow(UserSecurityActivity security) {
        ListView rows = (ListView) security.findViewById(R.id.user_security_lock_lv);
        // Builds a fresh view for row 0 from the adapter instead of reading a laid-out child, so
        // each call reflects the current setting, as the later isChecked check relies on.
        return rows.getAdapter().getView(0, null, rows);
    }

    @Test
    public void aCodeIsSetOnlyWhenConfirmedAndTurnedOffOnlyWithItself() throws Exception {
        main = signIn("alice@example.com", "alice-password");
        UserSecurityActivity security = launch(UserSecurityActivity.class, new Intent(app, UserSecurityActivity.class));
        ((Switch) lockSwitchRow(security).findViewById(R.id.switch_btn)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        typeCode(dialog.getWindow().getDecorView(), "1357");
        // A different confirmation code leaves nothing stored and keeps the dialog open; repeating
        // the first code then closes it and stores the lock.
        typeCode(dialog.getWindow().getDecorView(), "2468");
        assertFalse(AppSettings.hasPasswordLockWords(app));
        assertTrue(dialog.isShowing());
        typeCode(dialog.getWindow().getDecorView(), "1357");
        assertFalse(dialog.isShowing());
        assertTrue(AppSettings.hasPasswordLockWords(app));

        Switch lockSwitch = (Switch) lockSwitchRow(security).findViewById(R.id.switch_btn);
        assertTrue(lockSwitch.isChecked());
        lockSwitch.setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowDialog.getLatestDialog();
        // Turning the lock off needs the stored code: a wrong one leaves the lock in place, and
        // only the right one clears it.
        typeCode(dialog.getWindow().getDecorView(), "2468");
        assertTrue(AppSettings.hasPasswordLockWords(app));
        typeCode(dialog.getWindow().getDecorView(), "1357");
        assertFalse(AppSettings.hasPasswordLockWords(app));
    }

    /**
     * Dots are numbered 1 to 9 and mapped to the ids array by dot - 1, so 1, 2, 3, 6 taps indexes
     * 0, 1, 2 and 5; any value outside 1..9 throws ArrayIndexOutOfBoundsException.
     */
    private void drawPattern(LockPatternActivity screen, int... dots) {
        int[] ids = {R.id.lock_pattern_dot1, R.id.lock_pattern_dot2, R.id.lock_pattern_dot3, R.id.lock_pattern_dot4,
                R.id.lock_pattern_dot5, R.id.lock_pattern_dot6, R.id.lock_pattern_dot7, R.id.lock_pattern_dot8,
                R.id.lock_pattern_dot9};
        for (int dot : dots) {
            click(screen, ids[dot - 1]);
        }
        click(screen, R.id.lock_pattern_ok_btn);
    }

    @Test
    public void aPatternLockIsAskedForOnTheWayBackAndOnlyTheSamePatternOpensIt() throws Exception {
        main = signIn("alice@example.com", "alice-password");
        LockModeActivity mode = launch(LockModeActivity.class, new Intent(app, LockModeActivity.class));
        click(mode, R.id.lock_mode_pattern_tv);
        LockPatternActivity create = open(LockPatternActivity.class);
        // The pattern is drawn twice, the second time as confirmation; only after both does the
        // screen finish and the setting report a pattern lock.
        drawPattern(create, 1, 2, 3, 6);
        drawPattern(create, 1, 2, 3, 6);
        assertTrue(create.isFinishing());
        assertTrue(AppSettings.isLockPattern(app));
        mode.finish();

        // Two seconds away is past the one-second limit, so coming back must start
        // LockPatternActivity with the compare action; the test launches that captured intent
        // itself.
        sendToBackground(2000);
        bringBack();
        Intent started = waitForStart(LockPatternActivity.class);
        assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, started.getAction());
        LockPatternActivity lock = launch(LockPatternActivity.class, started);
        // A pattern that differs only in its last dot leaves the lock screen open; only the stored
        // pattern finishes it.
        drawPattern(lock, 1, 2, 3, 9);
        assertFalse(lock.isFinishing());
        drawPattern(lock, 1, 2, 3, 6);
        assertTrue(lock.isFinishing());
    }
}
