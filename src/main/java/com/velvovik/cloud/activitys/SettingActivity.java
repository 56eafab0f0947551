/*
 * Shows user settings and acts on them. The push and push-sound switches write to AppSettings on
 * each toggle. The cache row shows a size computed through a callback and offers to clear the
 * cache, then computes the size again. The lock row opens lock handling when a password or pattern
 * is set, and otherwise opens mode selection. The feedback row opens an email chooser. The lock
 * status label is refreshed in onStart, so it matches changes made on the lock screens once the
 * user comes back.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.account.AppDialogs;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.callback.ActionCallback;
import com.velvovik.library.callback.ResultCallback;
import com.velvovik.library.util.AppUtil;
import com.velvovik.library.util.ToastUtil;

public class SettingActivity extends BaseActivity implements View.OnClickListener
{
	private TextView cacheSizeView;
	private TextView lockStatusView;
	private static SettingActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_layout);
		setTitle(R.string.title_setting);

		SwitchCompat pushBtn = (SwitchCompat) findViewById(R.id.setting_access_push_switch_btn);
		// The stored value is applied before the listener is attached, so setting the initial
		// state does not write it back to AppSettings.
		pushBtn.setChecked(AppSettings.isAccessPushMessage(this));
		pushBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				AppSettings.setAccessPushMessage(SettingActivity.this, isChecked);
			}
		});

		SwitchCompat pushSoundBtn = (SwitchCompat) findViewById(R.id.setting_access_push_sound_btn);
		pushSoundBtn.setChecked(AppSettings.isRingtone(this));
		pushSoundBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				AppSettings.setRingtone(SettingActivity.this, isChecked);
			}
		});

		findViewById(R.id.setting_clear_cache_ll).setOnClickListener(this);
		findViewById(R.id.setting_feedback_ll).setOnClickListener(this);
		findViewById(R.id.setting_lock_ll).setOnClickListener(this);
		cacheSizeView = (TextView) findViewById(R.id.setting_cache_size_tv);
		lockStatusView = (TextView) findViewById(R.id.setting_lock_status);
		instance = this;
		refreshCacheSize();
	}

	private void refreshCacheSize()
	{
		// Placeholder text stays up until the asynchronous calculation reports back.
		cacheSizeView.setText(R.string.computing);
		AppSettings.calculateCacheSize(new ResultCallback()
		{
			@Override
			public void onResult(Object object)
			{
				// The result arrives as a plain Object and is converted through its string form;
				// any value that is not numeric makes parseLong throw NumberFormatException.
				long cacheSize = Long.parseLong(object.toString());
				cacheSizeView.setText(AppUtil.formatSize(SettingActivity.this, cacheSize));
			}
		});
	}

	@Override
	public void onClick(View v)
	{
		Intent intent;
		switch (v.getId())
		{
			case R.id.setting_clear_cache_ll:
				AppDialogs.showClearCacheDialog(this, new ActionCallback()
				{
					@Override
					public void onComplete()
					{
						ToastUtil.show(String.format(getString(R.string.action_succuss), getString(R.string.clear_cache)));
						// The size is computed again after a clear so the label shows what is
						// left.
						refreshCacheSize();
					}
				});

				break;
			case R.id.setting_lock_ll:

				// A number password is checked before a pattern, so if both are set the number
				// mode wins. The lockmode extra, 1 or -1, tells LockHandleActivity which kind of
				// lock is in use.
				if (AppSettings.hasPasswordLockWords(this))
				{
					intent = new Intent(this, LockHandleActivity.class);
					intent.putExtra("lockmode", 1);
					startActivity(intent);
				}
				else if (AppSettings.isLockPattern(this))
				{
					intent = new Intent(this, LockHandleActivity.class);
					intent.putExtra("lockmode", -1);
					startActivity(intent);
				}
				else
				{
					// With no lock set, the user first has to choose a lock mode.
					intent = new Intent(this, LockModeActivity.class);
					startActivity(intent);
				}
				break;

			case R.id.setting_feedback_ll:
				// 反馈

				Intent emailIntet = new Intent(Intent.ACTION_SENDTO);
				emailIntet.setType("text/plain");
				emailIntet.setData(Uri.parse("mailto:support@feedback.example"));
				// The subject combines the member name, the app version and the app name, so a
				// feedback mail shows who sent it and from which build.
				emailIntet.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.format_advise_email_title), CloudApi.getInstance().getMemberName(), AppUtil.getAppVersion(this), getString(R.string.app_name)));
				startActivity(Intent.createChooser(emailIntet, getString(R.string.title_send_email)));
				break;

			default:
				break;
		}

	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Uses the same number-before-pattern order as the click handler, so the label always
		// names the mode that the lock row would open.
		if (AppSettings.hasPasswordLockWords(this))
		{
			lockStatusView.setText(R.string.lock_mode_number_title);
		}
		else if (AppSettings.isLockPattern(this))
		{
			lockStatusView.setText(R.string.lock_mode_pattern_title);
		}
		else
		{
			lockStatusView.setText(R.string.closed);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		instance = null;
	}
}
