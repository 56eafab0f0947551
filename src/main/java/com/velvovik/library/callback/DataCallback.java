/*
 * Declares nothing of its own; it inherits onResult(Object) through ResultCallback.
 */
package com.velvovik.library.callback;

public interface DataCallback extends ResultCallback {
}
