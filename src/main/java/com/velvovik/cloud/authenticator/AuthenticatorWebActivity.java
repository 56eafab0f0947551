/*
 * An account-manager screen that shows a web login page and completes sign-in when the page posts
 * messages through the JavaScript bridge. onJsCall starts a password or key login through
 * CloudApi, and onResponse receives the result. On code 200 it registers the account or confirms
 * credentials, opens MainViewActivity and finishes. loggingIn and loginTask let the back button
 * cancel a running login instead of leaving the screen. Only one account of this type is allowed,
 * so a new-account request is refused when one already exists.
 */
package com.velvovik.cloud.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.activitys.MainViewActivity;
import com.velvovik.cloud.activitys.StartActivity;
import com.velvovik.cloud.data.OauthData;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.ToastUtils;
import com.velvovik.library.web.JsBridge;
import com.velvovik.library.web.WebViewFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticatorWebActivity extends AccountAuthenticatorActivity
		implements HttpEngine.ResponseCallback, JsBridge.JsCallback {

	private AccountManager		accountManager;
	private String				authToken;
	private String				authTokenType;
	private Boolean				confirmCredentials	= false;
	protected boolean			newAccount			= false;
	private String				username;
	private String				password;
	private String				loginKey;
	private boolean				loggingIn;
	private AsyncTask			loginTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_NoTitle);
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.gk_push_left_in, R.anim.gk_push_left_out);
		this.accountManager = AccountManager.get(this);
		Intent intent = getIntent();
		username = intent.getStringExtra("username");
		this.authTokenType = intent.getStringExtra("authtokenType");
		// No username extra means an account is being added rather than updated.
		newAccount = username == null;
		// When an account already exists and this is a new account, the screen finishes before any
		// web view is set up.
		if (accountManager.getAccountsByType("com.velvovik.yunku3.custom").length > 0 && newAccount) {
			ToastUtils.logError("only one account allowed");
			finish();
		} else {
			confirmCredentials = intent.getBooleanExtra("confirmCredentials", false);
			setupWebView();
		}
	}

	private void setupWebView() {
		View view = WebViewFactory.createView(this, this);
		setContentView(view);
		WebView webView = (WebView) view.findViewById(R.id.webview);
		// Loads the page address held in AppSettings.lastUrl.
		webView.loadUrl(AppSettings.lastUrl);
	}

	private void beginLogin() {
		loggingIn = true;
	}

	protected void finishConfirmCredentials3(boolean result) {
		Log.i("AuthenticatorActivity", "finishConfirmCredentials()");
		final Account account = new Account(username, "com.velvovik.yunku3.custom");
		// Unlike AuthenticatorActivity, this stores the password received from the web page.
		accountManager.setPassword(account, password);

		final Intent intent = new Intent();
		intent.putExtra("booleanResult", result);
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);

	}

	protected void finishAddAccount() {
		final Account account = new Account(username, "com.velvovik.yunku3.custom");
		if (newAccount) {
			// The password from the page is saved with the new account, and sync for the contacts
			// authority is turned on.
			accountManager.addAccountExplicitly(account, password, null);
			ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
		} else {
			accountManager.setPassword(account, password);
		}
		if (!TextUtils.isEmpty(loginKey)) {
			// The login key from a gLoginByKey message is kept as user data under "key".
			accountManager.setUserData(account, "key", loginKey);
		}
		final Intent intent = new Intent();
		// The token is read from CloudApi after the asynchronous login has reported success.
		authToken = CloudApi.getInstance().getToken();
		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, username);
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.velvovik.yunku3.custom");
		intent.putExtra(AccountManager.KEY_PASSWORD, password);
		if (authTokenType != null && authTokenType.equals("com.velvovik.yunku3.custom")) {
			intent.putExtra(AccountManager.KEY_AUTHTOKEN, authToken);
			accountManager.setUserData(account, "authtoken", authToken);
		}

		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);
	}

	private void endLogin() {
		loggingIn = false;
	}

	@Override
	public void onResponse(int id, Object result, int options) {
		// options equal to 1 is checked before the request id, so it shows the network-unavailable
		// dialog for any request.
		if (options == 1) {
			com.velvovik.cloud.account.AppDialogs.showNetUnavailable();
			endLogin();
		} else if (id == 1) {
			if (result != null) {
				OauthData data = (OauthData) result;
				if (data.getCode() == 200) {
					if (!confirmCredentials) {
						finishAddAccount();
					} else {
						finishConfirmCredentials3(true);
					}

					Intent intent = new Intent(this, MainViewActivity.class);
					intent.putExtra("is_login", true);
					startActivity(intent);
					finish();
				} else {
					// On failure loggingIn is cleared so back leaves the screen again, and the
					// page stays open for another attempt.
					endLogin();
					ToastUtils.showToast(this,
							getString(R.string.tip_login_failed) + data.getErrorDescription());
				}
			} else {
				endLogin();
				ToastUtils.showToast(this, getString(R.string.tip_connect_server_failed));
			}
		} else if (id == 51) {
			if (result != null) {
				OauthData data = (OauthData) result;
				if (data.getCode() == 200) {
					if (!confirmCredentials) {
						finishAddAccount();
					} else {
						finishConfirmCredentials3(true);
					}

					Intent intent = new Intent(this, MainViewActivity.class);
					intent.putExtra("is_login", true);
					startActivity(intent);
					finish();
				} else {
					endLogin();
					ToastUtils.showToast(this, getString(R.string.tip_other_method_login_failed)
							+ data.getErrorDescription());
					// For id 51, a failed code logs out and restarts at StartActivity instead of
					// staying on the page.
					CloudHelper.logOutAndRestart(this);
					startActivity(new Intent(this, StartActivity.class));
					finish();
				}
			} else {
				endLogin();
				ToastUtils.showToast(this, getString(R.string.tip_connect_server_failed));
			}
		}
	}

	@Override
	public void onBackPressed() {
		// While a login runs, back cancels the task and clears the flag instead of closing; a
		// second back then leaves.
		if (loggingIn) {
			if (loginTask != null) {
				loginTask.cancel(true);
			}
			endLogin();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void finish() {
		super.finish();
		// The exit transition is set right after super.finish so it applies to this close.
		overridePendingTransition(R.anim.hold, R.anim.fade_out);
	}

	/* Handles JSON messages posted by the login web page. */
	@Override
	public void onJsCall(String params) {
		// Malformed JSON is only printed, and the message is otherwise ignored.
		try {
			JSONObject json = new JSONObject(params);
			String method = json.optString("method");
			// optString gives an empty string for a missing method, which matches none of the
			// branches.
			if (method.equals("gAlert")) {
				ToastUtils.showToast(AuthenticatorWebActivity.this, json.optString("message"));
			} else if (method.equals("gLogin")) {
				username = json.optString("username");
				password = json.optString("password");
				beginLogin();
				// The returned task is kept so onBackPressed can cancel it; the result arrives
				// through onResponse.
				loginTask = CloudApi.getInstance().loginAsync(username, password, this);
			} else if (method.equals("gLoginByKey")) {
				beginLogin();
				username = json.optString("username");
				if (TextUtils.isEmpty(username)) {
					// A key login without a username uses a localized placeholder string as the
					// account name.
					username = getString(R.string.other_method_account);
				}
				loginKey = json.optString("key");
				loginTask = CloudApi.getInstance().loginByKeyAsync(loginKey, this);
			} else if (method.equals("gPlay")) {
				String url = json.optString("url");
				DateUtil.openUrl(this, url);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
