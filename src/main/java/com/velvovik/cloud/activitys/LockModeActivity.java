/*
 * Offers the two ways to turn a lock on and closes itself once one is in place. The number path
 * goes through the adapter's password dialog, and the adapter's change notification triggers the
 * check. The pattern path starts LockPatternActivity in create mode and waits for its result.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.LockSettingAdapter;
import com.velvovik.library.activitys.BaseActivity;

/**
 * Chooses the kind of app lock to turn on: a four-digit number or a pattern. The screen closes
 * once a lock has been set.
 */
public class LockModeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Only one pattern request exists, but onActivityResult still checks the code before
     * finishing.
     */
    private static final int REQUEST_CREATE_PATTERN = 1;

    private LockSettingAdapter lockAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_mode);
        setTitle(R.string.lock_mode_title);

        // The adapter is never attached to a list here; it is used for its password dialog and its
        // change notifications.
        lockAdapter = new LockSettingAdapter(this);
        // The number dialog tells its adapter when it closes.
        lockAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // If the dialog closes without a password being saved, the test fails and the
                // chooser stays open for another try.
                if (AppSettings.hasPasswordLockWords(LockModeActivity.this)) {
                    finish();
                }
            }
        });

        findViewById(R.id.lock_mode_number_tv).setOnClickListener(this);
        findViewById(R.id.lock_mode_pattern_tv).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lock_mode_number_tv:
                lockAdapter.showPasswordDialog(2);
                break;
            case R.id.lock_mode_pattern_tv:
                // Create mode records a new pattern and returns RESULT_OK only after both entries
                // match.
                Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, this, LockPatternActivity.class);
                startActivityForResult(intent, REQUEST_CREATE_PATTERN);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Backing out of the pattern screen gives a non-OK result, so the chooser stays open.
        if (requestCode == REQUEST_CREATE_PATTERN && resultCode == RESULT_OK) {
            finish();
        }
    }
}
