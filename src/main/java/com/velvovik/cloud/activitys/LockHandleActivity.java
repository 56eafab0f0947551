/*
 * Shows the management screen for whichever app lock is set. In number mode the rows come from
 * LockSettingAdapter, and a data-set observer closes the screen once the number lock no longer
 * exists. In pattern mode, both pattern actions first launch LockPatternActivity to compare the
 * current pattern. onActivityResult then reads the request code to decide whether to start drawing
 * a new pattern or to clear the stored one. No state is shared with the pattern screen except
 * through its static helpers.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.LockSettingAdapter;
import com.velvovik.library.activitys.BaseActivity;

/**
 * Changes or turns off the app lock that is set: "lockmode" 1 is the number lock (its switch and
 * change rows come from LockSettingAdapter), -1 the pattern lock. Each pattern action asks for
 * the current pattern first.
 */
public class LockHandleActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These request codes let onActivityResult tell apart the two actions, because both launch the
     * same compare intent.
     */
    private static final int REQUEST_CHANGE_PATTERN = 1;
    private static final int REQUEST_TURN_OFF_PATTERN = 2;

    /**
     * Set only in number mode; pattern mode leaves it null.
     */
    private LockSettingAdapter lockAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_handle);

        // A missing extra defaults to 1, the number lock. Every other value, not only -1, takes
        // the pattern branch.
        int lockMode = getIntent().getIntExtra("lockmode", 1);
        ListView numberList = (ListView) findViewById(R.id.lock_handle_lv);
        View patternLayout = findViewById(R.id.lock_handle_pattern_ll);
        // Each branch hides the other mode's views, so only one set of controls is ever visible.
        if (lockMode == 1) {
            setTitle(R.string.lock_mode_number_title);
            patternLayout.setVisibility(View.GONE);
            lockAdapter = new LockSettingAdapter(this);
            // The adapter notifies observers after its own changes. Checking the stored words here
            // means the screen closes only when the lock was actually removed.
            lockAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    // The number lock has been turned off.
                    if (!AppSettings.hasPasswordLockWords(LockHandleActivity.this)) {
                        finish();
                    }
                }
            });
            numberList.setAdapter(lockAdapter);
            numberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only the row at position 1 is handled here; taps on other rows do nothing in
                    // this listener.
                    if (position == 1) {
                        lockAdapter.showPasswordDialog(1);
                    }
                }
            });
        } else {
            setTitle(R.string.lock_mode_pattern_title);
            numberList.setVisibility(View.GONE);
            findViewById(R.id.lock_handle_change_pattern_tv).setOnClickListener(this);
            findViewById(R.id.lock_handle_turn_off_pattern_tv).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // The compare intent is built before the switch and used for both buttons.
        Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, this, LockPatternActivity.class);
        switch (v.getId()) {
            case R.id.lock_handle_change_pattern_tv:
                startActivityForResult(intent, REQUEST_CHANGE_PATTERN);
                break;
            case R.id.lock_handle_turn_off_pattern_tv:
                startActivityForResult(intent, REQUEST_TURN_OFF_PATTERN);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed check ends the flow, so the pattern is neither changed nor
        // cleared.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CHANGE_PATTERN:
                // Started without a result: this screen stays open while the new pattern is drawn.
                startActivity(new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, this, LockPatternActivity.class));
                break;
            case REQUEST_TURN_OFF_PATTERN:
                // clearPattern removes the stored pattern and also turns off the pattern-lock
                // setting, so the screen has nothing left to manage and finishes.
                LockPatternActivity.clearPattern(this);
                finish();
                break;
        }
    }
}
