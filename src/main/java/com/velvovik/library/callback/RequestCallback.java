/*
 * Same shape as HttpCallback's method: a what code, a data object and an errorCode.
 */
package com.velvovik.library.callback;

public interface RequestCallback {
    void onResult(int what, Object data, int errorCode);
}
