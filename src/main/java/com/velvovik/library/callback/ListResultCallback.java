/*
 * Receives one result as an untyped Object, so implementers must cast it.
 */
package com.velvovik.library.callback;

public interface ListResultCallback {
    void onResult(Object result);
}
