/*
 * Receives progress as an untyped Object, which the listener must cast.
 */
package com.velvovik.library.callback;

public interface ProgressListener {
    void onProgress(Object progress);
}
