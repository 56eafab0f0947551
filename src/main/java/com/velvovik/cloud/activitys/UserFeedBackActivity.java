/*
 * When the send menu item is tapped, the typed text is trimmed. Empty text only marks the field
 * with an error; otherwise an e-mail intent is built and handed to a chooser, and the screen
 * closes right away. The subject is format_advise_email_title filled with member name, version
 * name and app name in that order, so the format string's placeholders must follow the same order.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.util.DateUtil;

/**
 * Feedback: the text typed here goes out as an e-mail to the support address, with the member
 * name, app version and app name in the subject.
 */
public class UserFeedBackActivity extends BaseActivity {
    /**
     * Package-visible so UserFeedBackActivity_Unbinder can assign it.
     */
    @BindView(R.id.user_feedback_content_et)
    EditText mEt_Content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_feedback);
        ButterKnife.bind(this);
        setTitle(R.string.user_feedback_title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_send_btn, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.send_btn) {
            String content = mEt_Content.getText().toString().trim();
            // Whitespace-only input counts as empty because of the trim above.
            if (TextUtils.isEmpty(content)) {
                mEt_Content.setError(getString(R.string.user_feedback_empty_tip));
            } else {
                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mail.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:support@feedback.example"));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.format_advise_email_title),
                        CloudApi.getInstance().getMemberName(), DateUtil.getVersionName(this), getString(R.string.app_name)));
                emailIntent.putExtra(Intent.EXTRA_TEXT, content);
                // finish follows the chooser at once, so the typed text is discarded whether or
                // not the mail is actually sent.
                startActivity(Intent.createChooser(emailIntent, getString(R.string.title_send_email)));
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
