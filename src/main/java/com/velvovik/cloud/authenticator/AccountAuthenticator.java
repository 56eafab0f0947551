/*
 * Implements the system account authenticator for this app's account type. Adding or updating an
 * account returns a Bundle holding an intent for AuthenticatorActivity, so the account manager
 * launches that screen. Confirm and token requests do the same when they cannot be settled with a
 * password. confirmCredentials and getAuthToken log in synchronously through CloudApi with the
 * given or stored password and treat an OauthData code of 200 as success; getAuthToken then
 * returns the access token. Editing properties is unsupported, and feature queries always answer
 * false.
 */
package com.velvovik.cloud.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.data.OauthData;

class AccountAuthenticator extends AbstractAccountAuthenticator {

	private final Context	context;

	public AccountAuthenticator(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
			String authTokenType, String[] requiredFeatures, Bundle options) {

		/* Chain to the Activity that will take care of the flow. */
		final Intent intent = new Intent(context, AuthenticatorActivity.class);
		// The response is passed under the key AccountAuthenticatorActivity reads, so the launched
		// activity can report its result back to the caller.
		intent.putExtra("authtokenType", authTokenType);
		intent.putExtra("accountAuthenticatorResponse", response);

		final Bundle bundle = new Bundle();
		// Returning the intent under the "intent" key tells the account manager to start the
		// activity instead of taking a result directly.
		bundle.putParcelable("intent", intent);
		
		return bundle;
	}

	@Override
	public Bundle confirmCredentials(final AccountAuthenticatorResponse response, Account account,
			Bundle options) {
		/* Check for a specified Password. */
		if (options != null && options.containsKey("password")) {
			// The login blocks the calling thread until CloudApi answers; a null result or any
			// code other than 200 yields false.
			final String password = options.getString("password");
			/* using the given Password for authentication. */
			final OauthData data = login(account.name, password);
			final boolean verified = data != null && data.getCode() == 200;
			final Bundle bundle = new Bundle();
			bundle.putBoolean("booleanResult", verified);
			
			return bundle;
		}

		/* No Password was specified, so chain to the Activity. */
		final Intent intent = new Intent(context, AuthenticatorActivity.class);
		intent.putExtra("username", account.name);
		// Tells the activity to finish with a confirm result rather than by adding an account.
		intent.putExtra("confirmCredentials", true);
		intent.putExtra("accountAuthenticatorResponse", response);

		final Bundle resultBundle = new Bundle();
		resultBundle.putParcelable("intent", intent);
		return resultBundle;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options) {
		/* Check for a valid AuthTokenType. */
		if (!authTokenType.equals("com.velvovik.yunku3.custom")) {
			final Bundle result = new Bundle();
			result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
			return result;
		}

		final AccountManager accountManager = AccountManager.get(context);
		// The stored password may be null, in which case the method falls through to launching the
		// activity.
		final String password = accountManager.getPassword(account);

		if (password != null) {
			/* using the stored Password for authentication. */
			final OauthData data = login(account.name, password);
			final boolean verified = data != null && data.getCode() == 200;
			if (verified) {
				final Bundle result = new Bundle();
				result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
				result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.velvovik.yunku3.custom");
				// data is non-null here because verified required it.
				result.putString(AccountManager.KEY_AUTHTOKEN, data.getAccessToken());
				result.putString(AccountManager.KEY_PASSWORD, password);
				return result;
			}
		}

		/** The Password is missing or invalid, so chain to the Activity. */
		final Intent intent = new Intent(context, AuthenticatorActivity.class);
		intent.putExtra("username", account.name);
		intent.putExtra("authtokenType", authTokenType);
		intent.putExtra("accountAuthenticatorResponse", response);

		final Bundle resultBundle = new Bundle();
		resultBundle.putParcelable("intent", intent);
		return resultBundle;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		// The label shown for the app's token type is the app name; other types get null.
		if (authTokenType.equals("com.velvovik.yunku3.custom")) return context
				.getString(R.string.app_name);
		else
			return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
			String[] features) {
		final Bundle result = new Bundle();
		// Reports no features as supported, whatever is asked.
		result.putBoolean("booleanResult", false);
		return result;
	}

	/**
	 * Validates a Password for a specified username.
	 * 
	 * @param username The username for which the Password should be validated.
	 * @param password The Password that should be validated.
	 * @return An OauthData instance.
	 */
	private OauthData login(String username, String password) {
		// Delegates to the shared CloudApi instance; the result may be null, which the callers
		// above treat as failure.
		return CloudApi.getInstance().login(username, password);
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options) {
		/* Chain to the Activity that will take care of the flow. */
		final Intent intent = new Intent(context, AuthenticatorActivity.class);
		intent.putExtra("username", account.name);
		intent.putExtra("authtokenType", authTokenType);
		// No authenticator response is attached here, unlike in addAccount, confirmCredentials and
		// getAuthToken.
		intent.putExtra("confirmCredentials", false);

		final Bundle bundle = new Bundle();
		bundle.putParcelable("intent", intent);
		return bundle;
	}

}
