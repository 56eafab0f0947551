/*
 * Has a single argument-less method, onLogout, with no result.
 */
package com.velvovik.library.callback;

public interface LogoutCallback {
    void onLogout();
}
