/*
 * Has only a granted notification; no method exists for a denial.
 */
package com.velvovik.library.callback;

public interface PermissionCallback {
    void onGranted();
}
