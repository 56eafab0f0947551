/*
 * Lets the user tap dots in order on a button grid. Each tap adds that dot's digit to a string. OK
 * submits the string, and Clear resets it. In create mode the first valid entry is held in
 * firstPattern until a matching second entry is saved in private preferences along with the
 * AppSettings flag. Compare mode checks the entry against the stored value. The static helpers let
 * other screens test for or remove the stored pattern without opening this one.
 */
package com.velvovik.cloud.activitys;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.R;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.ToastUtils;

/**
 * Pattern lock on a 3x3 grid of dots, touched one after another. ACTION_CREATE_PATTERN records a
 * new pattern (entered twice); ACTION_COMPARE_PATTERN checks the stored one and returns
 * RESULT_OK when it matches. Started as the app lock ("lock_pattern_no_title"), back sends the
 * app away instead of leaving the lock.
 */
public class LockPatternActivity extends BaseActivity implements View.OnClickListener {

    public static final String ACTION_CREATE_PATTERN = "com.velvovik.cloud.action.CREATE_PATTERN";
    public static final String ACTION_COMPARE_PATTERN = "com.velvovik.cloud.action.COMPARE_PATTERN";

    /**
     * Private preferences file and key holding the encoded pattern; hasPattern tests only whether
     * the key is present.
     */
    private static final String PREFS_NAME = "lock_pattern";
    private static final String KEY_PATTERN = "pattern";
    /**
     * Minimum length of an accepted pattern, counted in dots.
     */
    private static final int MIN_DOTS = 4;

    /**
     * Order matters: the dot at index i gets tag i + 1, so the grid's dots stand for digits 1 to
     * 9. For example, tapping dots 1, 5, 9 and 6 builds "1596".
     */
    private static final int[] DOT_IDS = {R.id.lock_pattern_dot1, R.id.lock_pattern_dot2,
            R.id.lock_pattern_dot3, R.id.lock_pattern_dot4, R.id.lock_pattern_dot5,
            R.id.lock_pattern_dot6, R.id.lock_pattern_dot7, R.id.lock_pattern_dot8,
            R.id.lock_pattern_dot9};

    private Button[] dots = new Button[9];
    private TextView tipView;
    /**
     * Digits tapped since the last submit or clear. Each digit is one character, so the length
     * equals the number of dots.
     */
    private StringBuilder pattern = new StringBuilder();
    /**
     * First entry in create mode; null means the next valid entry is the first one.
     */
    private String firstPattern;
    private boolean createMode;
    private boolean appLock;

    public static boolean hasPattern(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).contains(KEY_PATTERN);
    }

    /**
     * Removes the key and resets the AppSettings flag together, so the two never disagree after
     * clearing.
     */
    public static void clearPattern(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(KEY_PATTERN).apply();
        AppSettings.setLockPattern(context, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_pattern);

        createMode = ACTION_CREATE_PATTERN.equals(getIntent().getAction());
        appLock = getIntent().getBooleanExtra("lock_pattern_no_title", false);
        // Compare mode with no stored pattern succeeds at once and resets the flag, so callers
        // waiting on RESULT_OK are not locked out.
        if (!createMode && !hasPattern(this)) {
            // No pattern is stored (the lock was cleared), so there is nothing to compare with.
            AppSettings.setLockPattern(this, false);
            setResult(RESULT_OK);
            finish();
            return;
        }
        if (appLock) {
            // When it acts as the app lock, the screen shows no title.
            setTitle("");
        } else {
            setTitle(R.string.lock_mode_pattern_title);
        }

        tipView = (TextView) findViewById(R.id.lock_pattern_tip_tv);
        tipView.setText(createMode ? R.string.lock_pattern_draw_new : R.string.lock_pattern_draw);
        for (int i = 0; i < DOT_IDS.length; i++) {
            dots[i] = (Button) findViewById(DOT_IDS[i]);
            dots[i].setTag(i + 1);
            // Alpha 0.4 marks an unselected dot and 1 a selected one; clearDots restores 0.4.
            dots[i].setAlpha(0.4f);
            dots[i].setOnClickListener(this);
        }
        findViewById(R.id.lock_pattern_clear_btn).setOnClickListener(this);
        findViewById(R.id.lock_pattern_ok_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lock_pattern_clear_btn:
                clearDots();
                break;
            case R.id.lock_pattern_ok_btn:
                onPatternEntered();
                break;
            default:
                // A dot counts once per pattern.
                if (!v.isSelected()) {
                    v.setSelected(true);
                    v.setAlpha(1f);
                    // The tag is an Integer from 1 to 9, and append adds its decimal digit.
                    pattern.append(v.getTag());
                }
                break;
        }
    }

    private void clearDots() {
        pattern.setLength(0);
        for (Button dot : dots) {
            dot.setSelected(false);
            dot.setAlpha(0.4f);
        }
    }

    private void onPatternEntered() {
        String entered = pattern.toString();
        // The dots are reset before validation, so every attempt, accepted or rejected, starts
        // from an empty grid.
        clearDots();
        // For example, "159" has length 3, so it is rejected and the create-mode state is
        // unchanged.
        if (entered.length() < MIN_DOTS) {
            ToastUtils.showToast(this, R.string.lock_pattern_too_short);
            return;
        }
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (createMode) {
            if (firstPattern == null) {
                firstPattern = entered;
                tipView.setText(R.string.lock_pattern_draw_again);
            } else if (firstPattern.equals(entered)) {
                // The stored value is the output of DateUtil.encode. The compare branch encodes
                // the entry the same way, so both sides match only when the dot sequences are
                // equal.
                preferences.edit().putString(KEY_PATTERN, DateUtil.encode(entered)).apply();
                AppSettings.setLockPattern(this, true);
                ToastUtils.showToast(R.string.tip_set_successful);
                setResult(RESULT_OK);
                finish();
            } else {
                // On a mismatch the first entry is discarded, and the user starts over from the
                // first drawing.
                firstPattern = null;
                tipView.setText(R.string.lock_pattern_draw_new);
                ToastUtils.showToast(this, R.string.lock_pattern_different);
            }
        } else {
            String saved = preferences.getString(KEY_PATTERN, "");
            // The comparison is on the encoded strings, so the tap order must match exactly.
            if (saved.equals(DateUtil.encode(entered))) {
                setResult(RESULT_OK);
                finish();
            } else {
                ToastUtils.showToast(this, R.string.lock_pattern_wrong);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (appLock) {
            // As the app lock, back moves the whole task to the background instead of finishing,
            // so the protected screens stay covered.
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }
}
