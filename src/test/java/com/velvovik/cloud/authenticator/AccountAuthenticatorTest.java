/*
 * Exercises the app's system account authenticator through its binder interface after a normal
 * sign-in. The authenticator is obtained by binding AuthenticatorService with the authenticator
 * action. Every call reports through one shared response stub that stores the latest Bundle in
 * result, so each assertion reads the outcome of the call just before it.
 */
package com.velvovik.cloud.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.os.Bundle;

import com.velvovik.cloud.ServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AccountAuthenticatorTest extends ServerTestBase {

    /**
     * Last Bundle delivered to the response stub; every call overwrites it, so an assertion must
     * follow the call it checks.
     */
    private Bundle result;

    /**
     * Collects results and errors in one place; an error becomes a Bundle holding only
     * KEY_ERROR_MESSAGE, so getBoolean on it returns false.
     */
    private final IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
        @Override
        public void onResult(Bundle value) {
            result = value;
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, errorMessage);
        }
    };

    @Test
    public void systemAccountChecksThePasswordAndLeadsToTheSignInScreen() throws Exception {
        signIn("alice@example.com", "alice-password");
        // Takes the first account of the app's type, which the test expects the sign-in above to
        // have created.
        Account account = AccountManager.get(app).getAccountsByType("com.velvovik.yunku3.custom")[0];
        // Granted before the binder is called, ahead of all the calls below.
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        AuthenticatorService service = Robolectric.buildService(AuthenticatorService.class).create().get();
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                service.onBind(new Intent("android.accounts.AccountAuthenticator")));

        Bundle options = new Bundle();
        options.putString("password", "alice-password");
        // The right password must give booleanResult true and a wrong one false; the same options
        // Bundle is reused with the password replaced.
        authenticator.confirmCredentials(response, account, options);
        assertTrue(result.getBoolean("booleanResult"));
        options.putString("password", "wrong-password");
        authenticator.confirmCredentials(response, account, options);
        assertFalse(result.getBoolean("booleanResult"));

        // The token request answers with an intent for AuthenticatorActivity, prefilled with the
        // account's username, rather than a token.
        authenticator.getAuthToken(response, account, "com.velvovik.yunku3.custom", new Bundle());
        Intent intent = result.getParcelable("intent");
        assertEquals(AuthenticatorActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("alice@example.com", intent.getStringExtra("username"));

        // Adding an account likewise answers with an intent for the sign-in screen.
        authenticator.addAccount(response, "com.velvovik.yunku3.custom", "com.velvovik.yunku3.custom", null, new Bundle());
        intent = result.getParcelable("intent");
        assertEquals(AuthenticatorActivity.class.getName(), intent.getComponent().getClassName());
    }
}
