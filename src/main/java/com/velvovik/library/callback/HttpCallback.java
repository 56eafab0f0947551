/*
 * Receives an HTTP reply as what, a data object and an errorCode.
 */
package com.velvovik.library.callback;

public interface HttpCallback {
    void onReceiveHttpResponse(int what, Object data, int errorCode);
}
