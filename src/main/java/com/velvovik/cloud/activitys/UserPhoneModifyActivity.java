/*
 * Reuses the single-field edit screen of UserNameModifyActivity for the mobile number. It passes
 * that class its layout, title, field, empty-field tip, result key and 157, and sends the entered
 * value through CloudApi.updateMobile.
 */
package com.velvovik.cloud.activitys;

import android.os.AsyncTask;

import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudApi;

/**
 * Changes the account's mobile number. The new number goes back as "member_phone" with RESULT_OK.
 */
public class UserPhoneModifyActivity extends UserNameModifyActivity {

    public UserPhoneModifyActivity() {
        super(R.layout.activity_user_phone_modify, R.string.user_phone_modify_title, R.id.user_phone_modify_et,
                R.string.user_phone_empty_tip, "member_phone", 157);
    }

    @Override
    protected AsyncTask save(String value) {
        return CloudApi.getInstance().updateMobile(this, value);
    }
}
