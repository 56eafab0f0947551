/*
 * Shows the account's lock settings as a list whose rows come from LockSettingAdapter. The
 * activity listens for row taps and hands a tap on row 1 to the adapter's password dialog; taps on
 * other rows are ignored here.
 */
package com.velvovik.cloud.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.LockSettingAdapter;
import com.velvovik.library.activitys.BaseActivity;

/**
 * Account security: the password lock switch and the password change row of LockSettingAdapter.
 */
public class UserSecurityActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    @BindView(R.id.user_security_lock_lv)
    ListView mLv_Lock;

    private LockSettingAdapter lockAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_security);
        // Binding must follow setContentView so that mLv_Lock exists before the adapter is set on
        // it.
        ButterKnife.bind(this);
        setTitle(R.string.user_security_title);

        // Kept in a field because onItemClick calls it later.
        lockAdapter = new LockSettingAdapter(this);
        mLv_Lock.setAdapter(lockAdapter);
        mLv_Lock.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row 0 is driven by its switch; row 1 changes the password.
        if (position == 1) {
            lockAdapter.showPasswordDialog(1);
        }
    }
}
