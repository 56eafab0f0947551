/*
 * A bound service that creates an AccountAuthenticator in onCreate and returns that
 * authenticator's binder to every client that binds.
 */
package com.velvovik.cloud.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the system account manager the app's account authenticator.
 */
public class AuthenticatorService extends Service {
    private AccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any bind, so onBind can rely on it being set.
        authenticator = new AccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
