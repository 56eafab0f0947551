/*
 * An account-manager screen with no UI of its own that completes sign-in from intent extras or
 * from a pending login request. onCreate reads the extras, then loginWithExtras and autoLogin may
 * each register the account and start the main activity. Registration stores an empty password,
 * saves the login key and the current CloudApi token as user data, and reports the account back
 * through setAccountAuthenticatorResult. Lifecycle and touch events are forwarded to Bugtags.
 */
package com.velvovik.cloud.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;

import com.bugtags.library.Bugtags;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.helper.LoginHandler;

public class AuthenticatorActivity extends AccountAuthenticatorActivity {

	private AccountManager		accountManager;
	private String				authToken;
	private String				authTokenType;
	private Boolean				confirmCredentials	= false;
	protected boolean			newAccount			= false;
	private String				username;
	private String				password;
	private String				loginKey;

	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.accountManager = AccountManager.get(this);
		final Intent intent = getIntent();
		// loginWithExtras overwrites this with the "login_username" extra, so this value is not
		// the one used later.
		username = intent.getStringExtra("username");
		this.authTokenType = intent.getStringExtra("authtokenType");
		loginKey = intent.getStringExtra("login_key");
		// Set to true before any finish call, so in this class finishAddAccount takes the
		// addAccountExplicitly branch.
		newAccount = true;
		confirmCredentials = intent.getBooleanExtra("confirmCredentials", false);
		loginWithExtras();
		autoLogin();
	}

	private void loginWithExtras() {
		username = getIntent().getStringExtra("login_username");
		password = getIntent().getStringExtra("login_password");
		// A username plus either a password or a login key is required; for example, a username
		// with only a key still proceeds.
		if (!TextUtils.isEmpty(username) && (!TextUtils.isEmpty(password) || !TextUtils.isEmpty(loginKey))) {
			if (!confirmCredentials) {
				finishAddAccount();
			} else {
				finishConfirmCredentials2(true);
			}
			// The main activity is started after the result is set; this method does not call
			// finish itself.
			CloudHelper.startMainActivity(this, true);
		}
	}

	private void autoLogin(){
		// LoginHandler's state decides whether to register the account, using the username read
		// from the extras.
		if(LoginHandler.getInstance().isLoginRequested())
		{
			finishAddAccount();
			CloudHelper.startMainActivity(this, true);
		}
	}
	
	protected void finishConfirmCredentials2(boolean result) {
		Log.i("AuthenticatorActivity", "finishConfirmCredentials()");
		final Account account = new Account(username, "com.velvovik.yunku3.custom");
		// Stores an empty password, so the real password is not kept with the account.
		accountManager.setPassword(account, "");

		final Intent intent = new Intent();
		intent.putExtra("booleanResult", result);
		// These extras become the authenticator result returned to the account manager when the
		// activity finishes.
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);

	}

	protected void finishAddAccount() {
		final Account account = new Account(username, "com.velvovik.yunku3.custom");
		if (newAccount) {
			// The account is added with an empty password and no user data, and sync for the
			// contacts authority is turned on.
			accountManager.addAccountExplicitly(account, "", null);
			ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
		} else {
			accountManager.setPassword(account, "");
		}
		if (!TextUtils.isEmpty(loginKey)) {
			accountManager.setUserData(account, "key", loginKey);
		}
		final Intent intent = new Intent();
		// The token is read from CloudApi at this point, so it reflects whatever login CloudApi
		// last completed.
		authToken = CloudApi.getInstance().getToken();
		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, username);
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.velvovik.yunku3.custom");
		intent.putExtra(AccountManager.KEY_PASSWORD, "");
		// The token is returned and saved only when the caller asked for the app's own token type.
		if (authTokenType != null && authTokenType.equals("com.velvovik.yunku3.custom")) {
			intent.putExtra(AccountManager.KEY_AUTHTOKEN, authToken);
			accountManager.setUserData(account, "authtoken", authToken);
		}
		
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);
	}

	
	public void finish() {
		super.finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Bugtags.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Bugtags.onResume(this);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		Bugtags.onDispatchTouchEvent(this, ev);
		return super.dispatchTouchEvent(ev);
	}
	
}
