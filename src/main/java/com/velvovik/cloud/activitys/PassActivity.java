/*
 * A four-field PIN screen. Typing a digit moves focus to the next field, and a digit in the last
 * field runs checkPassword. checkPassword joins all four fields, passes the text through
 * DateUtil.encode and compares it with AppSettings.getPasswordLockWords. A match finishes the
 * activity; a mismatch shows a toast, empties every field and puts focus back on the first.
 * Because onBackPressed never finishes the screen, a correct code is the only way to close it.
 */
package com.velvovik.cloud.activitys;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.R;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.ToastUtils;

/**
 * Number lock shown when the app comes back to the foreground. The four digits are compared with
 * the stored lock words; only the right code closes the screen. Back sends the app away.
 */
public class PassActivity extends BaseActivity {

    /**
     * The four digit inputs in entry order. The loop index below is each field's position, and
     * checkPassword reads the fields in this order.
     */
    private EditText[] digitFields;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_lock);
        setTitle(R.string.title_input_password);

        TextView titleView = (TextView) findViewById(R.id.enter_password_tv);
        titleView.setText(R.string.title_input_password);

        digitFields = new EditText[]{
                (EditText) findViewById(R.id.pwd_et1),
                (EditText) findViewById(R.id.pwd_et2),
                (EditText) findViewById(R.id.pwd_et3),
                (EditText) findViewById(R.id.pwd_et4)};
        for (int i = 0; i < digitFields.length; i++) {
            final int index = i;
            digitFields[i].addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Clearing a field also fires this callback, including the setText("") calls
                    // after a wrong code. Returning on empty text stops that reset from moving
                    // focus or starting another check.
                    if (s.length() == 0) {
                        return;
                    }
                    // Example: a digit in field 0 focuses field 1. Only a digit in field 3 (index
                    // == length - 1) runs the check.
                    if (index < digitFields.length - 1) {
                        digitFields[index + 1].requestFocus();
                    } else {
                        checkPassword();
                    }
                }
            });
        }
        digitFields[0].requestFocus();
    }

    private void checkPassword() {
        // The fields are joined as typed: 1, 2, 3, 4 builds "1234", which is then encoded before
        // the comparison.
        StringBuilder password = new StringBuilder();
        for (EditText field : digitFields) {
            password.append(field.getText().toString());
        }
        if (AppSettings.getPasswordLockWords(this).equals(DateUtil.encode(password.toString()))) {
            finish();
        } else {
            // The wrong-code path resets everything, so the user always re-enters all four digits
            // from the first field.
            ToastUtils.showToast(this, R.string.tip_inccorect_password);
            for (EditText field : digitFields) {
                field.setText("");
            }
            digitFields[0].requestFocus();
        }
    }

    @Override
    public void onBackPressed() {
        // The lock can not be left with back; the app goes to the background instead.
        moveTaskToBack(true);
    }
}
