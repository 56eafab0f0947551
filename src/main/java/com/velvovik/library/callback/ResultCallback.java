/*
 * Adds nothing; implementers get onResult(Object) from ListResultCallback.
 */
package com.velvovik.library.callback;

public interface ResultCallback extends ListResultCallback {
}
