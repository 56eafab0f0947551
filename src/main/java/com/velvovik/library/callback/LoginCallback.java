/*
 * Joins LogoutCallback to CompleteCallback: onLogout, like call(), ends in onComplete.
 */
package com.velvovik.library.callback;

/**
 * Completes after a logout that has to happen before a new login.
 */
public abstract class LoginCallback extends CompleteCallback implements LogoutCallback {

    @Override
    public void onLogout() {
        onComplete();
    }
}
